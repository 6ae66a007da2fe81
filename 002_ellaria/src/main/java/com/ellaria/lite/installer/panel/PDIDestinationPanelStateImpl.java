/*
 * Validates and normalises the chosen installation directory, then makes sure a logs folder exists
 * under it. Both execute and queryExit go through performAction. performAction logs the values of
 * the keys in PDIINSTALL_PROPERTIES, runs validateDestination unless the environment turns
 * validation off, and then calls createLogFolder. validateDestination stops at the first failed
 * check. In silent mode it aborts with a logged message; otherwise it sets an on-screen error. The
 * location is read from and written to the panel's value store under application.installLocation.
 */
package com.ellaria.lite.installer.panel;

import com.ellaria.installation.base.InstallationMode;
import com.ellaria.installation.gui.DestinationPanelStateImpl;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.FileService;
import com.ellaria.installation.services.FileServiceFactory;
import com.ellaria.installation.util.BootstrapUtilities;
import com.ellaria.lite.installer.util.InitState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PDIDestinationPanelStateImpl extends DestinationPanelStateImpl {
    /**
     * Keys whose current values logUserSelectedValues writes to the log, in this order. The list
     * is static, so every instance shares it.
     */
    public static List<String> PDIINSTALL_PROPERTIES = new ArrayList<String>();
    
    static {
        PDIINSTALL_PROPERTIES.add("application.installLocation");
        PDIINSTALL_PROPERTIES.add("safenet.install");
        PDIINSTALL_PROPERTIES.add("swift.install");
        PDIINSTALL_PROPERTIES.add("configure.browser");
        PDIINSTALL_PROPERTIES.add("import.ca.cert");
    }

    /**
     * Validation stays on unless STC_VALIDATE_DESTINATION equals "false" in any letter case. An
     * unset variable gives null, which does not match, so validation is on.
     */
    private boolean validateDestination = !"false".equalsIgnoreCase(System.getenv("STC_VALIDATE_DESTINATION"));
    
    @Override
    public void execute() {
        // The stored location is resolved first. A null or blank result falls back to the default
        // from InitState. Otherwise one trailing separator is cut and the rest is trimmed, so
        // "C:\App\" becomes "C:\App".
        String location = getCustomPanel().resolve(getCustomPanel().retrieveValue("application.installLocation"));
        if (location == null || location.trim().isEmpty()) {
            getCustomPanel().storeValue("application.installLocation", InitState.getDefaultInstallLoc());
        } else {
            if (location.endsWith("/") || location.endsWith("\\")) {
                location = location.substring(0, location.length() - 1);
            }
            getCustomPanel().storeValue("application.installLocation", location.trim());
        }

        // The result of performAction is ignored here, so the parent's execute runs even after a
        // failed check. Failures surface only through the panel's error or abort calls.
        performAction();
        super.execute(); 
    }

    @Override
    public boolean queryExit() {
        // The parent's queryEnter result acts as the gate. Only when it is true are the
        // destination validated and the logs folder created, and that outcome decides whether the
        // panel may be left.
        boolean returnValue = super.queryEnter();
        if (returnValue) {
            return performAction();
        }
        return returnValue;
    }

    private void logUserSelectedValues() {
        String EOL = System.getProperty("line.separator");
        // An exception while reading or logging values is swallowed, so it cannot stop the panel.
        try {
            StringBuffer sb = new StringBuffer();
            for (String key : PDIINSTALL_PROPERTIES) {
                sb.append(key).append("=").append(getCustomPanel().retrieveValue(key)).append(EOL);
            }
            InstallationLog.info("User selected values:" + EOL + sb);
        } catch (Exception ex) {
        }
    }

    private boolean performAction() {
        logUserSelectedValues();
        boolean destinationValid = true;
        if (validateDestination) {
            destinationValid = validateDestination(getCustomPanel().retrieveValue("application.installLocation"));
            if (!destinationValid) {
                InstallationLog.error("Destination is invalid.");
                return destinationValid;
            }
        }
        boolean returnValue = createLogFolder();
        return returnValue;
    }

    private boolean createLogFolder() {
        String location = getCustomPanel().resolve(getCustomPanel().retrieveValue("application.installLocation"));
        File logsDir = new File(location + File.separator + "logs");
        // mkdirs also returns false when the folder already exists, so this warning alone is not
        // fatal. The isDirectory check below decides.
        if (!logsDir.mkdirs()) {
            SwLogger.warning("Unable to create logs directory=" + logsDir);
        }
        if (!logsDir.isDirectory()) {
            SwLogger.warning("Unable to create logs directory=" + logsDir);
            // If no logs directory exists afterwards, the installation is aborted with the
            // permission-denied message.
            getCustomPanel().abortInstallation(getCustomPanel().resolveApplicationMessage("destinationPanel.permissionDenied.message", "application.installLocation"));
            return false;
        }
        return true;
    }

    /**
     * The checks run in this order: no leading backslash, an existing ancestor on a drive of type
     * 3, not a root directory, no ';' or '%', the parent's validation, and only ISO-8859-1
     * characters. The first check that fails returns false.
     */
    @Override
    protected boolean validateDestination(String pLocation) {
        if (!isFixedDisk(pLocation)) {
            String error = "Installation can only be made on fixed disks. Please choose a local directory.";
            if (BootstrapUtilities.getInstallationMode().equals(InstallationMode.SILENT)) {
                getCustomPanel().abortInstallationAndLog(error);
            } else {
                getCustomPanel().setExecutionError(
                        getCustomPanel().resolveApplicationMessage("destinationPanel.invalidLocation.title"), error);
            }
            return false;
        }

        if (!isAbsolute(pLocation)) {
            String error = "Installation directory should be an absolute path starting with a drive letter.\n"
                    + "Please specify an absolute path.";
            if (BootstrapUtilities.getInstallationMode().equals(InstallationMode.SILENT)) {
                getCustomPanel().abortInstallationAndLog(error);
            } else {
                getCustomPanel().setExecutionError(
                        getCustomPanel().resolveApplicationMessage("destinationPanel.invalidLocation.title"), error);
            }
            return false;
        }

        if (!isRootDir(pLocation)) {
            String error = "Installation directory cannot be root directory.\n"
                    + "Please specify a subdirectory under root.";
            if (BootstrapUtilities.getInstallationMode().equals(InstallationMode.SILENT)) {
                getCustomPanel().abortInstallationAndLog(error);
            } else {
                getCustomPanel().setExecutionError(
                        getCustomPanel().resolveApplicationMessage("destinationPanel.invalidLocation.title"), error);
            }
            return false;
        }

        if (!containsValidChars(pLocation)) {
            String error = "Installation directory contains invalid characters";

            if (BootstrapUtilities.getInstallationMode().equals(InstallationMode.SILENT)) {
                getCustomPanel().abortInstallationAndLog(error);
            } else {
                getCustomPanel().setExecutionError(
                        getCustomPanel().resolveApplicationMessage("destinationPanel.invalidLocation.title"), error);
            }
            return false;
        }
        
        // The Latin-1 check runs only after the parent's validation passes. A path the parent
        // rejects returns false with no message from this class.
        if (super.validateDestination(pLocation)) {
            if (!isLatin1(pLocation)) {
                String error = "Paths containing non-ISO-8859-1 characters are not supported. Please choose a different directory.";
                if (BootstrapUtilities.getInstallationMode().equals(InstallationMode.SILENT)) {
                    getCustomPanel().abortInstallationAndLog(error);
                } else {
                    getCustomPanel().setExecutionError(
                            getCustomPanel().resolveApplicationMessage("destinationPanel.invalidLocation.title"), error);
                }
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Rejects a location beginning with a backslash, such as "\\server\share\app". Every other
     * string passes, including a relative one.
     */
    protected boolean isFixedDisk(String pLocation) {
        if (pLocation.startsWith("\\")) {
            return false;
        }
        return true;
    }

    protected boolean isAbsolute(String pLocation) {
        File f = new File(pLocation);
        // For "D:\new\app" where only "D:\" exists, the loop climbs to "D:\" and that folder's
        // drive type is checked. A path with no existing ancestor returns false.
        while (!f.exists()) {
            // Walk up to the nearest existing directory; fail if none exists
            if (f.getParentFile() == null) {
                return false;
            }
            f = f.getParentFile();
        }

        FileService fs = FileServiceFactory.newInstance().getFileService();
        int dwDrive = fs.getDriveType(f.getAbsolutePath());
        // drive type 3 denotes a fixed disk
        return dwDrive == 3;
    }

    /**
     * Returns false for a path with no parent, such as "C:\" or "/", and true for "C:\App". This
     * is how validateDestination rejects a root directory.
     */
    protected boolean isRootDir(String pLocation) {
        File f = new File(pLocation);
        if (f.getParent() == null) {
            return false;
        }
        return true;
    }

    protected boolean containsValidChars(String pLocation) {
        if (pLocation.contains(";") || pLocation.contains("%"))
            return false;
        return true;
    }

    /**
     * Checks whether the location string contains only ISO-8859-1 chars
     * @param pLocation 
     * @return true if location returns only chars containing ISO-8859-1 chars
     */
    protected boolean isLatin1(String pLocation) {
          // A char above 255 lies outside ISO-8859-1: 'é' (233) passes, while '€' (8364) fails, as
          // do surrogate chars.
          for (char c : pLocation.toCharArray()) {
            if (c > 255) {
              return false;
            }
          }
          return true;
    }
}
