/*
 * Writes 256 random bytes to config/random.seed under the install location and marks the file
 * read-only; generation happens only when the file is absent, and failures are logged as warnings
 * instead of stopping installation.
 */
package com.ellaria.lite.installer.action;

import com.ellaria.installation.base.BaseCustomAction;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.security.SecureRandom;

public class GenRandomSeedAction extends BaseCustomAction {

  private static final int DATALENGTH = 256;

  private static final String ALG = "SHA1PRNG";

  @Override
  public void execute() {
    File f = new File(resolve("?{application.installLocation}?/config/random.seed"));
    // An existing seed is kept, so rerunning the action never replaces it.
    if (!f.exists()) {
      try {
        generateRandom(f);
        boolean isReadOnly = f.setReadOnly();
        if (!isReadOnly && null != f) {
          SwLogger.severe("Unable to set to file read only: " + f.getName());
        }
      } catch (Exception e) {
        InstallationLog.warning(
          "Failed to generate random seed: " + e.getMessage()
        );
        InstallationLog.debug(e);
      }
    }
  }

  /**
   * The stream is closed in finally even when writing fails; exceptions, including an unavailable
   * algorithm, reach execute.
   */
  protected void generateRandom(File pFile) throws Exception {
    byte[] data = new byte[DATALENGTH];
    FileOutputStream out = null;
    try {
      SecureRandom sr = SecureRandom.getInstance(ALG);
      sr.nextBytes(data);
      out = new FileOutputStream(pFile);
      out.write(data);
    } finally {
      if (out != null) {
        out.close();
      }
    }
  }
}
