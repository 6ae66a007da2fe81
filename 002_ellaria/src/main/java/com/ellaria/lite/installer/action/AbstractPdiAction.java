/*
 * Base for installer actions working in the pdi data folder, which initFolders derives from the
 * resolved install location; both getters return null before that call.
 */
package com.ellaria.lite.installer.action;

import com.ellaria.installation.base.BaseCustomAction;
import com.ellaria.installation.logging.SwLogger;

import java.io.File;

public abstract class AbstractPdiAction extends BaseCustomAction {

  /** location of base pdi data directory */
  private File pdiFolder;

  private File pdiFileSetFolder;

  private boolean hasSpecialCharacters;

  public File getPdiFolder() {
    return pdiFolder;
  }

  protected void setPdiFolder(File aPdiFolder) {
    pdiFolder = aPdiFolder;
  }

  /**
   * Both fields get the same File, e.g. <install location>/pdi.
   */
  protected void initFolders() {

    String installationLocation = resolve("?{application.installLocation}?");
    setPdiFileSetFolder(new File(installationLocation, "pdi"));

    // Directly change to pdi install location
    setPdiFolder(getPdiFileSetFolder());
  }

  /**
   * Deletes only the folder's direct entries; a failed delete, as for a non-empty subfolder, is
   * logged and the loop goes on.
   */
  protected void removeAllFiles(File pFolder) {
    for (File f : pFolder.listFiles()) {
      if (null != f) {
        boolean isDeleted = f.delete();
        if (!isDeleted) {
          SwLogger.severe("Unable to delete file: " + f.getName());
        }
      }
    }
  }

  protected File getPdiFileSetFolder() {
    return pdiFileSetFolder;
  }

  protected void setPdiFileSetFolder(File aPdiFileSetFolder) {
    pdiFileSetFolder = aPdiFileSetFolder;
  }

}
