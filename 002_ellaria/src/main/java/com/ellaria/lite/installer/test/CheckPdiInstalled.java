/*
 * Decides whether the SWIFT Token Client installation may go ahead, and records any refusal
 * through storeValue under system.errorMessage and system.errorLevel. execute first requires
 * administrator rights, then follows the PDI_HOME path and the pdi.ini name from
 * CreatePdiIniActions. A pdi.ini whose version is above 3.0.0 is reported as already installed; an
 * older one leads to a check that the files under it are not in use. A missing PDI_HOME, folder or
 * file falls back to the product registry lookup. The static isPreviousVersion overloads use the
 * same version rule and need no instance.
 */
package com.ellaria.lite.installer.test;

import com.ellaria.installation.base.ConfigFileDrivenAction;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.productregistry.InstalledProduct;
import com.ellaria.installation.services.SecurityService;
import com.ellaria.installation.services.SecurityServiceFactory;
import com.ellaria.installation.util.Version;
import com.ellaria.lite.installer.action.CreatePdiIniActions;
import com.ellaria.lite.installer.util.InitState;
import com.ellaria.util.FileUtils;
import com.ellaria.util.GenUtil;

import java.io.File;
import java.io.IOException;

public class CheckPdiInstalled extends ConfigFileDrivenAction {

    /**
     * Constructor.
     */
    public CheckPdiInstalled() {
        SwLogger.fine("CheckPdiInstalled");
    }

    /**
     * Executing the action...
     */
    public void execute() {
        super.execute();
        setTitle(resolveApplicationMessage("systemTest.title"));

        // Without admin rights the checks stop here. isUserAdmin stores a user-facing error only
        // when the security service reports a non-admin user, not when the factory or the service
        // is missing.
        if (!isUserAdmin()) {
            InstallationLog.error("User does not have administrative rights");
            return;
        }

        try {
            String pdiHomePath = CreatePdiIniActions.getPdi_home();
            // Each missing step (PDI_HOME unset or its folder absent) ends in
            // checkIfAlreadyInstalled, so a registered product is still detected when pdi.ini
            // cannot be found. A null pdi.ini name skips every further check.
            if (pdiHomePath != null) {
                File pdiFolder = new File(pdiHomePath);
                if (pdiFolder.exists()) {
                    final String pdiIniFileName = CreatePdiIniActions.pdiIniFileName();
                    if (null != pdiIniFileName) {
                        final File pdiFile = new File(pdiIniFileName);
                        if (pdiFile.exists()) {
                            InstallationLog.info("pdi.ini file (" + pdiIniFileName + ") exists");
                            // A false result means the version line is above 3.0.0, no Version
                            // line was read, or the file could not be read, so the client counts
                            // as already installed. For example, Version=3.1 lands here, while
                            // Version=3.0.0 goes to the in-use check.
                            if (!isPreviousVersion(pdiIniFileName)) {
                                // The latest version installed
                                InstallationLog.info("SWIFT Token Client is already installed.");
                                storeValue("system.errorMessage", "<br><br><b>SWIFT Token Client is already installed.</b> Please uninstall it and try again.");
                                storeValue("system.errorLevel", "error");
                            } else {
                                checkIfPreviousVersionInUse(pdiHomePath);
                            }
                        } else {
                            InstallationLog.info("pdi.ini file (" + pdiIniFileName + ") does not exist");
                            checkIfAlreadyInstalled();
                        }
                    }
                } else {
                    InstallationLog.info("pdi.ini folder (" + pdiHomePath + ") does not exist");
                    checkIfAlreadyInstalled();
                }
            } else {
                InstallationLog.info("Env variable PDI_HOME is not defined or empty");
                checkIfAlreadyInstalled();
            }
        } catch (Exception e) {
            // Any exception ends the checks with only a log entry, and no error value is stored
            // for it.
            SwLogger.severe("Exception in execute()", e);
        }
    }

    /**
     * Check if the user has administrative rights
     *
     * @return true if the user has administrative privileges
     */
    public boolean isUserAdmin() {
        InstallationLog.info("Checking administrative privileges for user.");
        // Setting BYPASS_ADMINCHECK to yes, in any letter case, skips the security service
        // entirely.
        if ("yes".equalsIgnoreCase(System.getenv("BYPASS_ADMINCHECK"))) {
            InstallationLog.info("administrative check bypassed");
            return true;
        } else {
            final SecurityServiceFactory ssf = SecurityServiceFactory.newInstance();
            // A missing factory or service returns false without storing an error message, so
            // execute stops with only log entries.
            if (ssf == null) {
                InstallationLog.error("Unable to obtain an instance of SecurityServiceFactory");
                return false;
            } else {
                final SecurityService ss = ssf.getSecurityService();
                if (ss == null) {
                    InstallationLog.error("Unable to obtain an instance of SecurityService");
                    return false;
                } else {
                    if (!ss.isCurrentUserAdmin()) {
                        InstallationLog.error("User does not have administrative rights");
                        storeValue("system.errorMessage", "<br><br><b>You need administrative privileges to run the installer.</b>");
                        storeValue("system.errorLevel", "error");
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Check if there is a pdi.ini file in the PDI_HOME folder.
     * If there is one, checks if the PDI.ini version is compatible with this version.
     *
     * @return true if there is a previous, incompatible(by version) pdi.ini, or else false
     */
    public static boolean isPreviousVersion() {
        // Walks the same path as execute but stores nothing. It returns false for a missing
        // PDI_HOME, folder or file, and for any exception.
        boolean rc = false;
        try {
            final String pdiHomePath = CreatePdiIniActions.getPdi_home();
            if (pdiHomePath != null) {
                File pdiFolder = new File(pdiHomePath);
                if (pdiFolder.exists()) {
                    final String pdiIniFileName = CreatePdiIniActions.pdiIniFileName();
                    if (null != pdiIniFileName) {
                        final File pdiFile = new File(pdiIniFileName);
                        if (pdiFile.exists()) {
                            InstallationLog.debug("pdi.ini file (" + pdiIniFileName + ") exists");
                            rc = isPreviousVersion(pdiIniFileName);
                        } else {
                            InstallationLog.debug("pdi.ini file (" + pdiIniFileName + ") does not exist");
                        }
                    }
                } else {
                    InstallationLog.debug("pdi.ini folder (" + pdiHomePath + ") does not exist");
                }
            } else {
                InstallationLog.debug("Environment variable PDI_HOME is not defined or empty");
            }
        } catch (Exception e) {
            InstallationLog.debug("Exception in execute() : " + e);
        }
        return rc;
    }

    /**
     * Check if the pdi.ini file(argument string) is compatible by version
     *
     * @param pdiIniFileName
     * @return true if the file is not compatible
     */
    public static boolean isPreviousVersion(String pdiIniFileName) {
        boolean rc = false;
        try {
            final String[] lines = FileUtils.readAsciiFile(pdiIniFileName);
            // The loop starts at index 1, so the first line of pdi.ini is never examined. Every
            // later line containing Version is parsed, and the last one found decides rc.
            for (int i = 1; i != lines.length; i++) {
                final String s = lines[i].trim();
                // The key match is a substring search, so any line that mentions Version counts as
                // a version line. Its value is whatever follows the first = after that match,
                // trimmed.
                int iKey = s.indexOf("Version"); // NOi18n
                if (iKey != -1) {
                    int iValueBegin = s.indexOf("=", iKey); // NOi18n
                    if (iValueBegin != -1) {
                        final String sValue = s.substring(iValueBegin + 1).trim();
                        final Version vi = new Version(sValue);
                        // Versions above 3.0.0 count as current. For example, 3.0.1 and 3.1.0 give
                        // false, while 3.0.0 and 2.9.9 give true, which marks an older pdi.ini.
                        if ((vi.getMajor() > 3) || ((vi.getMajor() == 3) && ((vi.getMinor() > 0) || (vi.getPatch() > 0)))) {
                            rc = false;
                            InstallationLog.debug("pdi.ini Version tag : " + sValue + ", version: " + vi.getMajor() + ", " + vi.getMinor() + ", " + vi.getPatch());
                        } else {
                            rc = true;
                            InstallationLog.debug("pdi.ini Version tag : " + sValue + ", version: " + vi.getMajor() + ", " + vi.getMinor() + ", " + vi.getPatch());
                        }

                    }
                }
            }
        } catch (IOException xerr) {
            // After a read failure rc stays false, which execute treats as the current version
            // being installed.
            InstallationLog.error("IOException in isPreviousVersion() : " + xerr);
        }
        InstallationLog.debug("CreatePdiIniActions.isPreviousVersion -- is previous version : " + rc);
        return rc;
    }

    /**
     * Check if there are any the previous version files are in use.
     *
     * @param pdiHomePath A directory where the previous version of swift token client is installed..
     */
    protected void checkIfPreviousVersionInUse(String pdiHomePath) {
        InstallationLog.debug("CheckPdiInstalled -- previous version is installed. Should be removed later");
        // When getSwiftTokenClient20Directory returns null, the folder two levels above PDI_HOME
        // is checked instead. For PDI_HOME C:\a\b\c this gives C:\a\b\c\..\.., which the canonical
        // path in checkIfFileInUse resolves to C:\a.
        File swiftTokenDir = CreatePdiIniActions.getSwiftTokenClient20Directory(pdiHomePath);
        if (swiftTokenDir != null) {
            checkIfFileInUse(swiftTokenDir.getAbsolutePath());
        } else {
            checkIfFileInUse(GenUtil.removeTrailingFileSeparator(pdiHomePath) + "\\.." + "\\..");
        }
    }

    /**
     * Check if any files in the directory are in use and report an error if they are.
     *
     * @param swiftTokenClientDirRootName The directory to check.
     */
    protected void checkIfFileInUse(String swiftTokenClientDirRootName) {
        File swiftTokenClientDirRoot = new File(swiftTokenClientDirRootName);
        // A path that is not a directory is skipped, and no error is stored.
        if (swiftTokenClientDirRoot.isDirectory()) {
            boolean rc = false;
            try {
                rc = FileUtils.checkIfFileInUse(swiftTokenClientDirRoot.getCanonicalPath());
            } catch (IOException xerr) {
                // If the in-use check throws, rc stays false, so no error is stored and
                // installation proceeds as the log message says.
                InstallationLog.error("Could not validate if previous installed files is in use. Will try to install. " + xerr);
            }
            if (rc) {
                storeValue("system.errorMessage", "<br><br><b>Some of the previously installed SWIFT Token Client files are in use.</b> Please check the files in the folder " + swiftTokenClientDirRoot.getAbsolutePath() + " and try again.");
                storeValue("system.errorLevel", "error");
            }
        }
    }

    /**
     * (Re)try on Exception to check if file in use. Note: The exception is thrown only if it fails after 5 attempts.
     *
     * @param fileName The file to check.
     * @return true if the file is used, othewise - false.
     * @throws IOException if it fails after 5 attempts.
     */
    protected boolean checkFilesInUse(String fileName) throws IOException {
        // Makes up to five attempts with a one-second pause after each failure, and the first
        // attempt that returns decides the result. Only after five failures is an IOException
        // thrown, so the worst case waits about five seconds. An interrupted sleep is ignored, and
        // the next attempt runs at once.
        boolean rc = false;
        for (int i = 0; i < 5; i++) {
            try {
                rc = FileUtils.checkIfFileInUse(fileName);
                InstallationLog.debug("The checking file in use returned: " + rc);
                return rc;
            } catch (IOException xerr) {
                // try again after some delay
                try {
                    Thread.sleep(1000, 0);
                } catch (Exception ignore) {
                }
            }
        }
        throw new IOException("Internal error. The checking file in use could not create temporary file");
    }

    private void checkIfAlreadyInstalled() {
        // Any entry registered as swifttokenclient7, whatever its version, stores the
        // already-installed error together with that entry's location.
        InstalledProduct product = InitState.getInstalledProduct("swifttokenclient7");
        if (product != null) {
            // The same, maybe later version installed
            InstallationLog.info("SWIFT Token Client is already installed.");
            storeValue("system.errorMessage", "<br><br><b>SWIFT Token Client is already installed.</b> <br/>Installed Location=" + product.getLocation() + "<br/>Please uninstall it and try again.");
            storeValue("system.errorLevel", "error");
        }
    }
}
