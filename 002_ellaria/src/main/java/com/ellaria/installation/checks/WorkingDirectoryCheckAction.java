/*
 * Aborts the installation with a resolved application message when the JVM working directory path
 * contains a '#' character.
 */
package com.ellaria.installation.checks;

import com.ellaria.installation.base.BaseCustomAction;

public class WorkingDirectoryCheckAction extends BaseCustomAction {

    /**
     * Runs the action
     */
    @Override
    public void execute() {
        String workingDir = System.getProperty("user.dir");
        if (workingDir.indexOf("#") >= 0) {
            // The abort is skipped only when system.checkWorkingDir is stored with exactly the
            // value false; if the key is absent or holds any other value, including FALSE, the
            // installation aborts.
            if (!isValueStored("system.checkWorkingDir") ||
                    (isValueStored("system.checkWorkingDir") && !retrieveValue("system.checkWorkingDir").equals("false"))) {
                abortInstallation(resolveApplicationMessage("workingDirectoryCheckAction.invalidDirectory"));
            }
        }
    }

}
