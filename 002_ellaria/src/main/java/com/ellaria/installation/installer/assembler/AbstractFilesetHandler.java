package com.ellaria.installation.installer.assembler;

import java.io.IOException;
import java.util.List;

/**
 * An abstract processor for filesets in a project.
 */
public abstract class AbstractFilesetHandler {
  
  /**
   * The list of patterns covered by this fileset.
   */
  protected List<String> mIncludes;
  
  /**
   * The list of patterns to be excluded from this fileset.
   */
  protected List<String> mExcludes;
  
  /**
   * A file helper providing basic installer-related file manipulation operations.
   */
  protected Helper mHelper;
  
  /**
   * The ID of the fileset.
   */
  protected String mFilesetID;
  
  /**
   * The directory where the fileset is to be installed. The value can be <code>null</code>, 
   * and it should be handled accordingly.
   */
  protected String mDirectory;
  
  /**
   * The location of the resource to be processed.
   */
  protected String mResourcePath;
  
  /**
   * Indicates whether the resource to be processed was meant for the uninstaller.
   */
  protected boolean mUninstallerResource;
  
  /**
   * Processes the resource passed through the setters of this handler.
   * @throws IOException on I/O problems
   */
  public abstract void process() throws IOException;
  
  /**
   * Pass includes for the fileset.
   * @param pIncludes the list of patterns to be included in the fileset.
   */
  public void setIncludes(final List<String> pIncludes) {
    mIncludes = pIncludes;
  }
  
  /**
   * Pass excludes for the fileset.
   * @param pExcludes the list of patterns to be excluded from the fileset.
   */
  public void setExcludes(final List<String> pExcludes) {
    mExcludes = pExcludes;
  }
  
  /**
   * Pass the file helper.
   * @param pHelper a file helper providing basic installer-related file manipulation operations.
   */
  public void setHelper(final Helper pHelper) {
    mHelper = pHelper;
  }
  
  /**
   * Pass the ID of the fileset.
   * @param pFilesetID the ID of the fileset.
   */
  public void setFilesetID(final String pFilesetID) {
    mFilesetID = pFilesetID;
  }
  
  /**
   * Pass the directory where the fileset is to be installed. 
   * @param pDirectory the directory where the fileset is to be installed. The value can be <code>null</code>, 
   * and it should be handled accordingly.
   */
  public void setDirectory(final String pDirectory) {
    mDirectory = pDirectory;
  }
  
  /**
   * Pass the location of the resource to be processed.
   * @param pResourcePath the location of the resource to be processed.
   */
  public void setResourcePath(final String pResourcePath) {
    mResourcePath = pResourcePath;
  }

  /**
   * Pass <code>true</code> if the resource to be processed was meant for the uninstaller.
   * @param pUninstallerResource <code>true</code> if the resource to be processed was meant for the uninstaller,
   * <code>false</code> otherwise.
   */
  public void setUninstallerResource(boolean pUninstallerResource) {
    mUninstallerResource = pUninstallerResource;
  }
}
