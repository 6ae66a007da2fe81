/*
 * Runs the inherited execution, then reads the installer's UTF-16 log to decide whether the
 * installation succeeded, and on failure aborts with an HTML message quoting the first "MSI (s)"
 * line. successful() fills mOutput and mLogFound, and execute() reads both right after it to
 * choose between a message that includes the log path and one that does not. After the check,
 * execute() writes registry settings through WinUtil in a fixed order: access-control and
 * certificate-store values, then the support URL policy, then the Crypto value. Each writer
 * chooses between the 64-bit and the plain WinUtil calls from the platform name.
 */
package com.ellaria.lite.installer.action;

import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.lite.installer.util.WinUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class MsiInstallAction extends LiteScriptExecutionAction {

    /**
     * Error line read from the inspected log file.
     */
    protected String mOutput;
    /**
     * MSI log file existence status.
     */
    protected boolean mLogFound = true;
    /**
     * Value name under the CertStore subkey, which updateRegistryAccessControl sets to 00000001.
     */
    public static final String REMOVE_USER_CERT_KEY = "RemoveUserCertsOnTokenRemove";

    /**
     * Base key for the WinUtil writes in this class; the support URL policy is the exception and
     * goes under SOFTWARE\Policies instead.
     */
    public static final String SAC_REG_PATH = "SOFTWARE\\SafeNet\\Authentication\\SAC";
    public static final String CERT_STORE_REG_NAME = "CertStore";

    /**
     * Looks up the error in the MSI log, if successful, returns; aborts installation otherwise.
     */
    @Override
    public void execute() {
        // The inherited execution completes before the log is looked up or any registry value is
        // written.
        super.execute();

        try {
            // The placeholder resolves to the install location, so an install location of C:\App
            // gives C:\App/logs/ followed by the log name; java.io.File on Windows accepts the
            // mixed separators.
            File safenetLog = new File(resolve("?{application.installLocation}?/logs/safenet-install.log"));
            InstallationLog.debug("Swift_install_Product_Version 4.1.0");
             String message = null;
            // successful() must run before mLogFound and mOutput are read, because it resets
            // mOutput and clears mLogFound when the log is missing or too short.
            if (!successful(safenetLog)) {
                // When the log was found, the message points the user to its absolute path; when
                // it was not, mOutput already names the missing file, so the path is not added
                // again.
                if (mLogFound) {
                    message = "<br/><br/>"
                        + mOutput
                        + "<br/><br/>For more details see <br/>"
                        + safenetLog.getAbsolutePath();
                } else {
                    message = "<br/><br/>" + mOutput;
                }
                InstallationLog.error("SafeNet installation failed: " + message);

                abortInstallation(message);
            }
            
            // Execution reaches here only if the log check passed or abortInstallation returned.
            updateRegistryAccessControl();
            updateSupportUrl();
            updateCrypto();
        } catch (IOException e) {
            String message = "SafeNet installation failed: " + e.getMessage();
            InstallationLog.error(message);
            abortInstallation(message);
        }
    }
    /**
     * Creates the AccessControl and CertStore subkeys under SAC_REG_PATH, each before its values,
     * with the 64-bit WinUtil calls used when the platform name equals WIN64. Values are passed as
     * eight-digit strings: the three AccessControl entries get 00000000 and the CertStore entry
     * gets 00000001.
     */
    protected void updateRegistryAccessControl() {
        
        if (WIN64.equals(LiteScriptExecutionAction.getWindowsPlatformName())) {
            WinUtil.SetRegistryKey64(1, SAC_REG_PATH, "AccessControl");
            WinUtil.SetRegistryValue64(1, SAC_REG_PATH, "AccessControl", "UnlockEtoken", "00000000");
            WinUtil.SetRegistryValue64(1, SAC_REG_PATH, "AccessControl", "TrayIconUnlockEtoken", "00000000");
            WinUtil.SetRegistryValue64(1, SAC_REG_PATH, "AccessControl", "ClearEToken", "00000000");
        
            WinUtil.SetRegistryKey64(1, SAC_REG_PATH, "CertStore");
            WinUtil.SetRegistryValue64(1, SAC_REG_PATH, "CertStore", REMOVE_USER_CERT_KEY, "00000001");
        } else {
            WinUtil.SetRegistryKey(1, SAC_REG_PATH, "AccessControl");
            WinUtil.SetRegistryValue(1, SAC_REG_PATH, "AccessControl", "UnlockEtoken", "00000000");
            WinUtil.SetRegistryValue(1, SAC_REG_PATH, "AccessControl", "TrayIconUnlockEtoken", "00000000");
            WinUtil.SetRegistryValue(1, SAC_REG_PATH, "AccessControl", "ClearEToken", "00000000");
        
            WinUtil.SetRegistryKey(1, SAC_REG_PATH, "CertStore");
            WinUtil.SetRegistryValue(1, SAC_REG_PATH, "CertStore", REMOVE_USER_CERT_KEY, "00000001");
        }
    }
    
    /**
     * Follows the same pattern for the Crypto subkey, creating it and then setting HashOffBoard to
     * 00000001; RemovePdiIniActions.removeSacRegistry deletes this value again.
     */
    protected void updateCrypto() {
        final String HASH_KEY = "HashOffBoard";
        
        if (WIN64.equals(LiteScriptExecutionAction.getWindowsPlatformName())) {
            WinUtil.SetRegistryKey64(1, SAC_REG_PATH, "Crypto");
            WinUtil.SetRegistryValue64(1, SAC_REG_PATH, "Crypto", HASH_KEY, "00000001");
        } else {
            WinUtil.SetRegistryKey(1, SAC_REG_PATH, "Crypto");
            WinUtil.SetRegistryValue(1, SAC_REG_PATH, "Crypto", HASH_KEY, "00000001");
        }
    }
    
    /**
     * Builds SOFTWARE\Policies\...\Authentication\SAC\UI one level per call, each call naming the
     * parent and the child to create, so these calls must stay in this order. HomeUrl is then
     * written into UI as a string, using the resolved supporturl property.
     */
    protected void updateSupportUrl() {
        final String POLICIES_KEY = "SOFTWARE\\Policies";
        final String SAFENET_POLICY_KEY = "SOFTWARE\\Policies\\SafeNet";        
        final String SUPPORT_URL_KEY = "HomeUrl";        
        
        if (WIN64.equals(LiteScriptExecutionAction.getWindowsPlatformName())) {
            WinUtil.SetRegistryKey64(1, POLICIES_KEY, "SafeNet");
            WinUtil.SetRegistryKey64(1, SAFENET_POLICY_KEY, "Authentication");
            WinUtil.SetRegistryKey64(1, SAFENET_POLICY_KEY + "\\Authentication", "SAC");
            WinUtil.SetRegistryKey64(1, SAFENET_POLICY_KEY + "\\Authentication\\SAC", "UI");
            WinUtil.SetRegistryStrValue64(1, SAFENET_POLICY_KEY + "\\Authentication\\SAC", "UI", SUPPORT_URL_KEY, resolve("?{safenet.supporturl}?"));
        } else {
            WinUtil.SetRegistryKey(1, POLICIES_KEY, "SafeNet");
            WinUtil.SetRegistryKey(1, SAFENET_POLICY_KEY, "Authentication");
            WinUtil.SetRegistryKey(1, SAFENET_POLICY_KEY + "\\Authentication", "SAC");
            WinUtil.SetRegistryKey(1, SAFENET_POLICY_KEY + "\\Authentication\\SAC", "UI");
            WinUtil.SetRegistryStrValue(1, SAFENET_POLICY_KEY + "\\Authentication\\SAC", "UI", SUPPORT_URL_KEY, resolve("?{safenet.supporturl}?"));
        }
    }
    
    /**
     * Writes nine PQ values under SAC_REG_PATH, with the same split between 64-bit and plain
     * WinUtil calls as the other writers.
     */
    protected void updateRegistryPoliciesDONOTUSE() {           
        if (WIN64.equals(LiteScriptExecutionAction.getWindowsPlatformName())) {
            WinUtil.SetRegistryKey64(1, SAC_REG_PATH, "PQ");
            WinUtil.SetRegistryValue64(1, SAC_REG_PATH, "PQ", "pqMinLen", "00000004");
            WinUtil.SetRegistryValue64(1, SAC_REG_PATH, "PQ", "pqMixLevel", "00000002");
            WinUtil.SetRegistryValue64(1, SAC_REG_PATH, "PQ", "pqLowerCase", "00000000");
            WinUtil.SetRegistryValue64(1, SAC_REG_PATH, "PQ", "pqMixChars", "00000001");
            WinUtil.SetRegistryValue64(1, SAC_REG_PATH, "PQ", "pqNumbers", "00000000");
            WinUtil.SetRegistryValue64(1, SAC_REG_PATH, "PQ", "pqSpecial", "00000000");
            WinUtil.SetRegistryValue64(1, SAC_REG_PATH, "PQ", "pqUpperCase", "00000000");
            WinUtil.SetRegistryValue64(1, SAC_REG_PATH, "PQ", "pqHistorySize", "00000001");
            WinUtil.SetRegistryValue64(1, SAC_REG_PATH, "PQ", "pqMaxAge", "00000000");
        } else {
            WinUtil.SetRegistryKey(1, SAC_REG_PATH, "PQ");
            WinUtil.SetRegistryValue(1, SAC_REG_PATH, "PQ", "pqMinLen", "00000004");
            WinUtil.SetRegistryValue(1, SAC_REG_PATH, "PQ", "pqMixLevel", "00000002");
            WinUtil.SetRegistryValue(1, SAC_REG_PATH, "PQ", "pqLowerCase", "00000000");
            WinUtil.SetRegistryValue(1, SAC_REG_PATH, "PQ", "pqMixChars", "00000001");
            WinUtil.SetRegistryValue(1, SAC_REG_PATH, "PQ", "pqNumbers", "00000000");
            WinUtil.SetRegistryValue(1, SAC_REG_PATH, "PQ", "pqSpecial", "00000000");
            WinUtil.SetRegistryValue(1, SAC_REG_PATH, "PQ", "pqUpperCase", "00000000");
            WinUtil.SetRegistryValue(1, SAC_REG_PATH, "PQ", "pqHistorySize", "00000001");
            WinUtil.SetRegistryValue(1, SAC_REG_PATH, "PQ", "pqMaxAge", "00000000");
        }
    }

    /**
     * Reads the <code>pFile</code> and tries to find out whether the installation succeeded or not. This is
     * based on Windows MSI installer behaviour.
     *
     * @param pFile safenet installation log
     * @return <code>true</code> if the safenet installation was successful, <code>false</code> otherwise.
     * @throws IOException
     */
    protected boolean successful(File pFile) throws IOException {
        // success only ever moves from false to true: once a line has set it, later INSTALL. lines
        // are no longer checked.
        boolean success = false;
        // Cleared on each call so that an earlier result cannot appear in this call's message.
        mOutput = null;

        // a missing or nearly empty log file is treated as not found
        if (pFile.exists() && pFile.length() >= 10) {
            BufferedReader reader = null;
            try {
                // The log is decoded as UTF-16, so the 10-byte minimum checked above amounts to
                // only a few characters.
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(pFile), "UTF-16"));
                String line = reader.readLine();
                while (line != null) {
                    // lines stating whether the installation succeeded, succeeded with errors or failed
                    if (!success && line.contains("INSTALL.")) {
                        // Example: an INSTALL. line ending in 0. leaves success false and the scan
                        // continues; a later INSTALL. line ending in 1. then sets it true.
                        success = line.endsWith("1.");
                    }

                    // the first line describing an error or return code different than 0.
                    // if more than one lines match, the first one is displayed to the user.
                    if (line.startsWith("MSI (s)") && mOutput == null) {
                        mOutput = line;
                    }

                    line = reader.readLine();
                }
            } finally {
                // The catch also absorbs the null reader left when opening the file failed, so the
                // original IOException is what propagates to execute().
                try { reader.close(); } catch (Exception ignoreException) {/* ignore **/}
            }
        } else {
            // Because success stays false, execute() aborts; the text is followed directly by the
            // path as given, with no space after the colon.
            mOutput = "Log file could not be found:" + pFile;
            mLogFound = false;
        }

        return success;
    }
}
