/*
 * Runs installer pre-checks before an install or upgrade. execute first requires administrative
 * rights, then reads the DisplayVersion of a fixed Windows registry uninstall entry and compares
 * it with 4.2.0. Static helpers decide whether an existing pdi.ini under the PDI home describes an
 * older release by parsing its Version entry, and other helpers check whether files of a previous
 * install are in use. Problems are reported by storing system.errorMessage and system.errorLevel
 * through storeValue rather than by throwing.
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

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Action class that checks if pdi is installed.
 */
public class CheckPdiInstalled extends ConfigFileDrivenAction
{
    public CheckPdiInstalled()
    {
        SwLogger.fine("CheckPdiInstalled");
    }

    public void execute()
    {
        super.execute();
        setTitle(resolveApplicationMessage("systemTest.title"));

        // A non-admin stops the action here. isUserAdmin stores the error message and level only
        // when the security service reports a non-admin, not when the factory or service is
        // missing.
        if (!isUserAdmin()) {
            InstallationLog.error("User does not have administrative rights");
            return;
        }

        try {
            // The returned PDI home is not kept; any exception it throws skips the registry
            // version check and lands in the catch below.
            CreatePdiIniActions.getPdi_home();
            InstallationLog.info("ignore even if directory or files exists or installed");
           // check for version before upgrade.
            VersionCheckForUpgrade();
        }
        catch (Exception e) {
            // Failures inside the try are logged at severe level and swallowed, and no error value
            // is stored for them.
            SwLogger.severe("Exception in execute()", e);
        }
    }
    /**
     * Checks if the user has administrative privileges.
     * 
     * if user does not have administrative rights he cannot install or uninstall the software of store
     * the required profile information.
     *
     * @return true or false
     */
    public boolean isUserAdmin()
    {
        InstallationLog.info("Checking administrative privileges for user.");

        // Setting the environment variable BYPASS_ADMINCHECK to yes, in any letter case, skips the
        // security service entirely and reports admin.
        if ("yes".equalsIgnoreCase(System.getenv("BYPASS_ADMINCHECK"))) {
            InstallationLog.info("administrative check bypassed");
            return true;
        }

        // A missing factory or service counts as non-admin, but only the log records it;
        // system.errorMessage is left untouched in those two cases.
        SecurityServiceFactory ssf = SecurityServiceFactory.newInstance();
        if (ssf == null) {
            InstallationLog.error("Unable to obtain an instance of SecurityServiceFactory");
            return false;
        }
        SecurityService ss = ssf.getSecurityService();
        
        if (ss == null) {
            InstallationLog.error("Unable to obtain an instance of SecurityService");
            return false;
        }
        
        if (!ss.isCurrentUserAdmin()) {
            InstallationLog.error("User does not have administrative rights");

            // The stored message is HTML markup, with line breaks and bold text.
            storeValue("system.errorMessage", "<br><br><b>You need administrative privileges to run the installer.</b>");
            storeValue("system.errorLevel", "error");

            return false;
        }
        return true;
    }

    /**
     * Chains its checks: the PDI home must be non-null, that folder must exist, the ini file name
     * must be non-null and that file must exist, and only then is the file parsed. Any failed
     * step, or any exception, yields false.
     */
    public static boolean isPreviousVersion()
    {
        boolean rc = false;       
        try {
            String pdiHomePath = CreatePdiIniActions.getPdi_home();
            // check if pdi.home exists.
            if (pdiHomePath != null) {
                File pdiFolder = new File(pdiHomePath);
                if (pdiFolder.exists()) {
                    String pdiIniFileName = CreatePdiIniActions.pdiIniFileName();
                    if (null != pdiIniFileName) {
                        File pdiFile = new File(pdiIniFileName);
                        if (pdiFile.exists()) {
                            InstallationLog.debug("pdi.ini file (" + pdiIniFileName + ") exists");
                            rc = isPreviousVersion(pdiIniFileName);
                        }
                        else {
                            InstallationLog.debug("pdi.ini file (" + pdiIniFileName + ") does not exist");
                        }
                    }
                }
                else {
                    InstallationLog.debug("pdi.ini folder (" + pdiHomePath + ") does not exist");
                }
            }
            else {
                InstallationLog.debug("Environment variable PDI_HOME is not defined or empty");
            }
        }
        catch (Exception e) {
            InstallationLog.debug("Exception in execute() : " + e);
        }

        return rc;
    }


    /**
     * Reads the Version entry of the given pdi.ini file (the first line is skipped).
     *
     * @param pdiIniFileName
     * @return true if the version found is an old one
     */
    public static boolean isPreviousVersion(String pdiIniFileName)
    {
        // rc reflects the last Version line found, since the loop does not stop at the first
        // match; with no such line it stays false.
        boolean rc = false;

        try {
            String[] lines = FileUtils.readAsciiFile(pdiIniFileName);

            // Starting at index 1 skips the first line of the file, so an empty or one-line file
            // yields false.
            for (int i = 1; i < lines.length; i++) 
            {

                String s = lines[i].trim();
                // Any line containing Version anywhere is parsed. The value is the trimmed text
                // after the first equals sign that follows that word.
                int iKey = s.indexOf("Version");
                if (iKey != -1) 
                {
                    int iValueBegin = s.indexOf("=", iKey);
                    if (iValueBegin != -1) 
                    {
                        String sValue = s.substring(iValueBegin + 1).trim();
                        Version vi = new Version(sValue);
                        // True for any major below 3, or for major 3 with minor and patch both at
                        // most 0. Example: 2.9.9 and 3.0.0 give true; 3.0.1 and 3.1.0 give false
                        // because the inner test fails; 4.0.0 gives false because the major
                        // exceeds 3.
                        if (vi.getMajor() <= 3 && (vi.getMajor() != 3 || (vi.getMinor() <= 0 && vi.getPatch() <= 0))) 
                        {
                            rc = true;
                            InstallationLog.debug("pdi.ini Version tag : " + sValue + ", version: " + vi.getMajor() + ", "
                                    + vi.getMinor() + ", " + vi.getPatch());
                        }
                        else 
                        {
                            rc = false;
                            InstallationLog.debug("pdi.ini Version tag : " + sValue + ", version: " + vi.getMajor() + ", "
                                    + vi.getMinor() + ", " + vi.getPatch());
                        }
                    }
                }
            }
        }
        catch (IOException xerr) {
            InstallationLog.error("IOException in isPreviousVersion() : " + xerr);
        }

        InstallationLog.debug("CreatePdiIniActions.isPreviousVersion -- is previous version : " + rc);


        return rc;
    }


    /**
     * Picks the directory to check for locked files. It uses the client directory derived from the
     * PDI home, or, when that lookup returns null, the folder two levels above the PDI home,
     * written with Windows separators.
     */
    protected void checkIfPreviousVersionInUse(String pdiHomePath) 
    {
        InstallationLog.debug("CheckPdiInstalled -- previous version is installed. Should be removed later");
        File swiftTokenDir = CreatePdiIniActions.getSwiftTokenClient20Directory(pdiHomePath);

        if (swiftTokenDir != null) 
        {
            checkIfFileInUse(swiftTokenDir.getAbsolutePath());  
        }
        else 
        {
            // The trailing separator is removed first so the path gets no doubled separator.
            // Example: C:\a\b\c\ becomes C:\a\b\c\..\.., which resolves to C:\a.
            checkIfFileInUse(GenUtil.removeTrailingFileSeparator(pdiHomePath) + "\\..\\..");
        }
    }

    /**
     * Does nothing when the path is not an existing directory. Otherwise its canonical path goes
     * to FileUtils, and when that reports files in use, the error message and level are stored.
     */
    protected void checkIfFileInUse(String swiftTokenClientDirRootName) 
    {
        File swiftTokenClientDirRoot = new File(swiftTokenClientDirRootName);

        if (swiftTokenClientDirRoot.isDirectory()) 
        {
            boolean rc = false;
            try 
            {
                rc = FileUtils.checkIfFileInUse(swiftTokenClientDirRoot.getCanonicalPath()); 
            }
            catch (IOException xerr) 
            {
                // If the check itself fails, rc stays false, so no error is stored and
                // installation continues.
                InstallationLog.error("Could not validate if previous installed files is in use. Will try to install. " + xerr);
            }

            if (rc) 
            {
                storeValue("system.errorMessage", "<br><br><b>Some of the previously installed SWIFT Token Client files are in use.</b> Please check the files in the folder "
                        + swiftTokenClientDirRoot.getAbsolutePath() + " and try again.");
                storeValue("system.errorLevel", "error");
            }
        }
    }

    /**
     * Retries the in-use check up to 5 times, pausing one second after each IOException, and
     * returns the first result that succeeds. After the fifth failure a new IOException is thrown,
     * roughly five seconds after the first attempt.
     */
    protected boolean checkFilesInUse(String fileName) throws IOException {
        boolean rc = false;
        int i=0;
        while (i<5) {
            try {
                rc = FileUtils.checkIfFileInUse(fileName);
                InstallationLog.debug("The checking file in use returned: " + rc);
                return rc;
            } catch (IOException xerr) {
                try {
                    Thread.sleep(1000L, 0);
                } catch (Exception e) {}
                
                i++;
            }    
        }
        throw new IOException("Internal error. The checking file in use could not create temporary file");
    }

    /**
     * method to check for version before upgrade of PDI.
     */
    public void VersionCheckForUpgrade() {
        InstallationLog.info("VersionCheckForUpgrade: Process started after upgrade.");
        // WOW6432Node is the 32-bit registry view on 64-bit Windows; the key path is fixed.
        String registryPath = "HKEY_LOCAL_MACHINE\\SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\swifttokenclient7.0";
        
        String expectedVersion = "4.2.0";

        try {
            // Perform the registry operation and check the result
            VersionCheckStatus versionStatus = checkIfVersionExists(registryPath, expectedVersion);
        
            // FOUND and EMPTY store nothing. NOT_FOUND means a different version is registered,
            // and it stores an error message and level.
            switch (versionStatus) {
            case FOUND:
                InstallationLog.info("VersionCheckForUpgrade: Expected version (" + expectedVersion + ") found. Proceeding with the next steps.");
                break;
        
            case NOT_FOUND:
                InstallationLog.info("VersionCheckForUpgrade: Expected version (" + expectedVersion + ") not found. Taking alternative action.");
                // The version does not match: report an error
                InstallationLog.info("SWIFT Token Client is already installed.");
                storeValue("system.errorMessage",
                        "<br><br><b>SWIFT Token Client is already installed.</b> <br/>Please uninstall it and try again.");
                storeValue("system.errorLevel", "error");
                break;
        
            case EMPTY:
                InstallationLog.info("VersionCheckForUpgrade: Registry key not found or empty. Proceeding with fresh installation.");
                break;
            }
        
        } catch (IOException e) {
            // Handle version check error
            InstallationLog.error("VersionCheckForUpgrade: Error during registry operation");
        }
    }
    public enum VersionCheckStatus {
        FOUND,      // DisplayVersion matches the expected version
        NOT_FOUND,  // DisplayVersion differs from the expected version
        EMPTY       // Registry key not found or empty
    }

    /**
     * Runs reg query through cmd.exe and scans standard output for the first line that starts with
     * DisplayVersion, ignoring case and leading spaces. The data after the REG_SZ type column is
     * compared with the expected value.
     */
    public  VersionCheckStatus checkIfVersionExists(String registryPath, String expectedDisplayVersion) throws IOException {
        String queryCommand = String.format("reg query \"%s\" /v DisplayVersion", registryPath);
        InstallationLog.info("checkIfVersionExists:: queryCommand: " + queryCommand);
        Process queryProcess = new ProcessBuilder("cmd.exe", "/c", queryCommand).start();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(queryProcess.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                InstallationLog.info("checkIfVersionExists:: Query Output Line: " + line);

                // Handle case-sensitivity and spacing in the output
                if (line.trim().toLowerCase().startsWith("displayversion")) {
                    InstallationLog.info("checkIfVersionExists:: DisplayVersion detected in output.");
                    // The regex removes everything through REG_SZ plus the whitespace after it.
                    // Example: '    DisplayVersion    REG_SZ    4.2.0' becomes '4.2.0'. A line
                    // without REG_SZ is left whole, so it is non-empty and returns NOT_FOUND.
                    String actualDisplayVersion = line.replaceAll(".*\\sREG_SZ\\s+", "").trim();

                    InstallationLog.info("checkIfVersionExists:: Actual DisplayVersion: '" + actualDisplayVersion + "'");

                    // Compare the full version string
                    if (actualDisplayVersion.equals(expectedDisplayVersion)) {
                        InstallationLog.info("checkIfVersionExists:: DisplayVersion matches the expected version: " + expectedDisplayVersion);
                        return VersionCheckStatus.FOUND;
                    } 
                    else if (actualDisplayVersion.isEmpty()) {
                        InstallationLog.info("checkIfVersionExists:: DisplayVersion is empty. Proceeding with fresh installation.");
                        return VersionCheckStatus.EMPTY;
                    } 
                    else {
                        InstallationLog.info("checkIfVersionExists:: DisplayVersion does not match the expected version.");
                        return VersionCheckStatus.NOT_FOUND;
                    }
                }
            }
        } catch (IOException e) {
            InstallationLog.error("checkIfVersionExists:: Error occurred during registry operation");
            // Read errors are logged and rethrown; VersionCheckForUpgrade then logs them and
            // stores no error.
            throw e;
        }

        // Reached when no output line starts with DisplayVersion, for whatever reason, and this
        // case is treated the same as an empty value.
        InstallationLog.info("checkIfVersionExists:: Registry key not found or does not contain the expected DisplayVersion.");
        return VersionCheckStatus.EMPTY;
    }

    //method to check for installed product.
    private void checkIfAlreadyInstalled()
    {
        // A non-null record for this fixed product id stores an error that includes the installed
        // location.
        InstalledProduct product = InitState.getInstalledProduct("swifttokenclient7");
        if (null != product) {
            InstallationLog.info("SWIFT Token Client is already installed.");
            storeValue("system.errorMessage",
                    "<br><br><b>SWIFT Token Client is already installed.</b> <br/>Installed Location=" + product.getLocation() + "<br/>Please uninstall it and try again.");
            storeValue("system.errorLevel", "error");
        }
    }
}
