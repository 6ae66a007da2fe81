package com.ellaria.installation.logging;

import com.ellaria.installation.base.BaseCustomAction;

/**
 * Custom action that allows the customization of the installation log. The
 * action is essentially a conduit for logging an action to the
 * installation log. A typical use of the action is to get more detailed
 * information into the log based on user choices in the installer or
 * to log some information about the current state of the installation
 * from data in the registry.
 *
 *
 */
public class LogMessageAction extends BaseCustomAction {
    private String debugMessage = "";
    private String infoMessage = "";
    private String warningMessage = "";
    private String errorMessage = "";
    private String fatalMessage = "";
    private int blankLines = 0;

    public void setBlankLines(int n) {
        blankLines = n;
    }

    public int getBlankLines() {
        return blankLines;
    }

    public void setDebugMessage(String s) {
        debugMessage = s;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    public void setInfoMessage(String s) {
        infoMessage = s;
    }

    public String getInfoMessage() {
        return infoMessage;
    }

    public void setWarningMessage(String s) {
        warningMessage = s;
    }

    public String getWarningMessage() {
        return warningMessage;
    }

    public void setErrorMessage(String s) {
        errorMessage = s;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setFatalMessage(String s) {
        fatalMessage = s;
    }

    public String getFatalMessage() {
        return fatalMessage;
    }

    public void execute() {
        if (!debugMessage.equals("")) {
            for (int i = 0; i < blankLines; i++) {
                InstallationLog.debug("");
            }
            InstallationLog.debug(resolve(debugMessage));
        }

        if (!infoMessage.equals("")) {
            for (int i = 0; i < blankLines; i++) {
                InstallationLog.info("");
            }
            InstallationLog.info(resolve(infoMessage));
        }

        if (!warningMessage.equals("")) {
            for (int i = 0; i < blankLines; i++) {
                InstallationLog.warning("");
            }
            InstallationLog.warning(resolve(warningMessage));
        }

        if (!errorMessage.equals("")) {
            for (int i = 0; i < blankLines; i++) {
                InstallationLog.error("");
            }
            InstallationLog.error(resolve(errorMessage));
        }

        if (!fatalMessage.equals("")) {
            for (int i = 0; i < blankLines; i++) {
                InstallationLog.fatal("");
            }
            InstallationLog.fatal(resolve(fatalMessage));
        }
    }
}
