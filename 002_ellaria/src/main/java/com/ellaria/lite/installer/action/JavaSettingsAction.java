/*
 * Runs JavaSettings to update the Java security settings, and logs the error and aborts the
 * installation if that step throws an IOException.
 */
package com.ellaria.lite.installer.action;

import com.ellaria.installation.base.BaseCustomAction;
import com.ellaria.installation.logging.InstallationLog;

import java.io.IOException;

@Deprecated
public class JavaSettingsAction extends BaseCustomAction {

  @Override
  public void execute() {
    try {
      JavaSettings set = new JavaSettings();
      set.run();
    } catch (IOException e) {
      InstallationLog.error(e);
      abortInstallation("Could not update the Java security settings");
    }
  }
}
