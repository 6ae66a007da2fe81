package com.ellaria.installation.installer.assembler;

import java.io.IOException;
import java.io.InputStream;

/**
 * A helper providing basic resource manipulation operations to the installer assembler.
 */
public interface Helper {

  /**
   * Add a directory to the installer.
   * @param pLocation the location of the directory.
   * @param pUninstaller <code>true</code> if the directory should be added to the uninstaller stub,
   * <code>false</code> if it's meant for the installer.
   * @param pAttributes the file attributes of the directory in the installation package.
   * @throws IOException on I/O problems.
   */
  public void addDirectory(String pLocation, 
        boolean pUninstaller, int pAttributes) throws IOException;
  
  /**
   * Add a file to the installer.
   * @param pLocation the location of the file.
   * @param pUninstaller <code>true</code> if the file should be added to the uninstaller stub,
   * <code>false</code> if it's meant for the installer.
   * @param pAttributes the file attributes of the file in the installation package.
   * @param pSource the content of the file to be added to the installation package.
   * @throws IOException on I/O problems.
   */
  public void addFile(String pLocation, 
      boolean pUninstaller, int pAttributes, InputStream pSource) throws IOException;
}
