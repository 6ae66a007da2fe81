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
    public static List<String> PDIINSTALL_PROPERTIES = new ArrayList<String>();
    // store variable names of choices made by user; used for logging purpose

    static {
        PDIINSTALL_PROPERTIES.add("application.installLocation");
        PDIINSTALL_PROPERTIES.add("safenet.install");
        PDIINSTALL_PROPERTIES.add("swift.install");
        PDIINSTALL_PROPERTIES.add("configure.browser");
        PDIINSTALL_PROPERTIES.add("import.ca.cert");
    }

    private boolean validateDestination = !"false".equalsIgnoreCase(System.getenv("STC_VALIDATE_DESTINATION"));

    @Override
    public void execute() {
        String location = getCustomPanel().resolve(getCustomPanel().retrieveValue("application.installLocation"));
        if (location != null && !location.trim().isEmpty()) {
            if (location.endsWith("/") || location.endsWith("\\")) {
                location = location.substring(0, location.length() - 1);
            }
            getCustomPanel().storeValue("application.installLocation", location.trim());
        }
        else {
            getCustomPanel().storeValue("application.installLocation", InitState.getDefaultInstallLoc());
        }
        performAction();
        super.execute();
    }

    @Override
    public boolean queryExit() {
        boolean returnValue = super.queryEnter();
        if (returnValue) {
            return performAction();
        }
        return returnValue;
    }

    private void logUserSelectedValues() {
        String EOL = System.getProperty("line.separator");

        try {
            StringBuffer sb = new StringBuffer();
            for (String key : PDIINSTALL_PROPERTIES) {
                sb.append(key);
                sb.append("=");
                sb.append(getCustomPanel().retrieveValue(key));
                sb.append(EOL);
            }
            InstallationLog.info("User selected values:" + EOL + sb);
        }
        catch (Exception e) {
        }
    }

    private boolean performAction() {
        logUserSelectedValues();
        if (validateDestination) {
            boolean destinationValid = validateDestination(getCustomPanel().retrieveValue("application.installLocation"));
            if (!destinationValid) {
                InstallationLog.error("Destination is invalid.");
                return destinationValid;
            }
        }
        return createLogFolder();
    }

    /**
     * Creates logs subfolder of installation folder
     * 
     * @return true if we were able to create a logs subfolder, false otherwise
     */
    private boolean createLogFolder() {
        String location = getCustomPanel().resolve(getCustomPanel().retrieveValue("application.installLocation"));
        File logsDir = new File(location + File.separator + "logs");
        if (!logsDir.mkdirs()) {
            SwLogger.warning("Unable to create logs directory=" + logsDir);
        }
        if (!logsDir.isDirectory()) {
            SwLogger.warning("Unable to create logs directory=" + logsDir);
            getCustomPanel().abortInstallation(
                getCustomPanel().resolveApplicationMessage("destinationPanel.permissionDenied.message",
                    "application.installLocation"));
            return false;
        }
        return true;
    }

    @Override
    protected boolean validateDestination(String pLocation) {

        if (!isFixedDisk(pLocation)) {
            String error =
                "Installation can only be made on fixed disks. Please choose a local directory.";

            if (BootstrapUtilities.getInstallationMode().equals(InstallationMode.SILENT)) {
                getCustomPanel()
                    .abortInstallationAndLog(
                        "Installation can only be made on fixed disks. Please choose a local directory.");
            }
            else {
                getCustomPanel().setExecutionError(
                    getCustomPanel().resolveApplicationMessage("destinationPanel.invalidLocation.title"),
                    "Installation can only be made on fixed disks. Please choose a local directory.");
            }
            return false;
        }
        if (!isAbsolute(pLocation)) {
            String error =
                "Installation directory should be an absolute path starting with a drive letter.\nPlease specify an absolute path.";
            if (BootstrapUtilities.getInstallationMode().equals(InstallationMode.SILENT)) {
                getCustomPanel()
                    .abortInstallationAndLog(
                        "Installation directory should be an absolute path starting with a drive letter.\nPlease specify an absolute path.");
            }
            else {
                getCustomPanel()
                    .setExecutionError(
                        getCustomPanel().resolveApplicationMessage("destinationPanel.invalidLocation.title"),
                        "Installation directory should be an absolute path starting with a drive letter.\nPlease specify an absolute path.");
            }
            return false;
        }

        if (!isRootDir(pLocation)) {
            String error =
                "Installation directory cannot be root directory.\nPlease specify a subdirectory under root.";
            if (BootstrapUtilities.getInstallationMode().equals(InstallationMode.SILENT)) {
                getCustomPanel().abortInstallationAndLog(
                    "Installation directory cannot be root directory.\nPlease specify a subdirectory under root.");
            }
            else {
                getCustomPanel()
                    .setExecutionError(
                        getCustomPanel().resolveApplicationMessage("destinationPanel.invalidLocation.title"),
                        "Installation directory cannot be root directory.\nPlease specify a subdirectory under root.");
            }
            return false;
        }

        if (!containsValidChars(pLocation)) {
            String error = "Installation directory contains invalid characters";

            if (BootstrapUtilities.getInstallationMode().equals(InstallationMode.SILENT)) {
                getCustomPanel().abortInstallationAndLog("Installation directory contains invalid characters");
            }
            else {
                getCustomPanel().setExecutionError(
                    getCustomPanel().resolveApplicationMessage("destinationPanel.invalidLocation.title"),
                    "Installation directory contains invalid characters");
            }
            return false;
        }

        if (super.validateDestination(pLocation)) {
            // now check for non-ISO-8859-1 characters
            if (!isLatin1(pLocation)) {
                String error =
                    "Paths containing non-ISO-8859-1 characters are not supported. Please choose a different directory.";
                if (BootstrapUtilities.getInstallationMode().equals(InstallationMode.SILENT)) {
                    getCustomPanel().abortInstallationAndLog(
                        "Paths containing non-ISO-8859-1 characters are not supported. Please choose a different directory.");
                }
                else {
                    getCustomPanel().setExecutionError(
                        getCustomPanel().resolveApplicationMessage("destinationPanel.invalidLocation.title"),
                        "Paths containing non-ISO-8859-1 characters are not supported. Please choose a different directory.");
                }
                return false;
            }
            return true;
        }
        return false;

    }

    /**
     * Treats every path as a fixed disk unless it starts with a backslash
     * (e.g. a UNC network path).
     * 
     * @param pLocation
     * @return false if the path starts with a backslash, true otherwise
     */
    protected boolean isFixedDisk(String pLocation) {

        if (pLocation.startsWith("\\")) {
            return false;
        }
        return true;
    }

    /**
     * Returns true iff user specified path is an absolute path. E.g "c:\foo"
     * 
     * @param pLocation
     * @return true iff pLocation is an absolute path.
     */
    protected boolean isAbsolute(String pLocation) {
        File f = new File(pLocation);
        while (!f.exists()) {
            if (f.getParentFile() == null) { // no more parents
                return false;
            }
            f = f.getParentFile();
        }
        // if absolute, then we should find "c:\" if we start walking up.
        // however paths like .\ or foo would mean we'd find .\ or foo as a
        // parent
        FileService fs = FileServiceFactory.newInstance().getFileService();
        // drive type 3 = fixed disk
        return fs.getDriveType(f.getAbsolutePath()) == 3;
    }

    protected boolean isRootDir(String pLocation) {
        File f = new File(pLocation);
        return f.getParent() != null;
    }

    protected boolean containsValidChars(String pLocation) {
        // disallow ; and %
        if (pLocation.contains(";") || pLocation.contains("%")) {
            return false;
        }
        return true;

    }

    /**
     * Tests if the specified location string contains chars other than those in
     * ISO-8859-1.
     * 
     * This does not include foreign language letters, but only extended
     * western-latin alphabet.
     * <p>For the goal here, it is simple to test that all chars <= 00FF.
     * If not, the caller of this routine will see that advanced scripts are
     * not accepted.
     * 
     * @param pLocation
     *            an install dir
     * @return true all characters are either ASCII or ISO-8859-1
     */
    protected boolean isLatin1(String pLocation) {
        for (char c : pLocation.toCharArray()) {
            if (c > 0x00FF) {
                return false;
            }
        }
        return true;
    }

}
