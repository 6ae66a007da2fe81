package com.ellaria.lite.installer.util;

import com.ellaria.util.FileUtils;
import com.ellaria.util.NameValueFile;

import java.io.IOException;

/**
 * Utility class to access the registry file in the installer. The registry
 * file contains various installation values from previous or current
 * installs.
 */

public final class RegistryFile extends NameValueFile
{
  // The only instance
  private static RegistryFile instance = null;

  private RegistryFile(String aFile) throws IOException
  {
    super(aFile);
  }

  /**
   * Returns the single instance, creating an empty registry file first if
   * it does not exist yet.
   */
  public static RegistryFile instance() throws IOException
  {
    if (instance == null)
    {
      String file = InitState.getRegistryFile();

      if (!FileUtils.fileExists(file))
      {
        String[] contents = new String[0];
        FileUtils.createAsciiFile(file, contents);
      }
      instance = new RegistryFile(file);
    }
    return instance;
  }

}
