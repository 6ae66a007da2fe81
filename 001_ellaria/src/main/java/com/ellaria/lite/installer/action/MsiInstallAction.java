/*
 * Runs after the inherited script step to check an installer log and finish setup on Windows.
 * execute first has successful parse a UTF-16 log under the install location; that call fills the
 * shared mOutput and mLogFound fields, which execute then uses to build the abort message. It next
 * writes registry keys and values through WinUtil, choosing the 64-bit calls when the platform
 * name is "win64". Finally it deletes a fixed directory under Program Files, and when the upgrade
 * flag read from CheckSacInstalled is "true" it first runs a quiet msiexec repair of a bundled
 * package.
 */
package com.ellaria.lite.installer.action;

import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.lite.installer.test.CheckSacInstalled;
import com.ellaria.lite.installer.util.WinUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class MsiInstallAction extends LiteScriptExecutionAction
{
	/**
	 * Holds the first log line starting with "MSI (s)", or a not-found note; successful sets it
	 * and execute reads it for the failure message.
	 */
	protected String  mOutput;
	/**
	 * Stays true unless successful finds the log missing or shorter than 10 bytes; execute then
	 * leaves the log path out of the message.
	 */
	protected boolean mLogFound = true;
	public static final String REMOVE_USER_CERT_KEY = "RemoveUserCertsOnTokenRemove";
	public static final String SAC_REG_PATH = "SOFTWARE\\SafeNet\\Authentication\\SAC";
	public static final String CERT_STORE_REG_NAME = "CertStore";
	private final static String Application_dir = "?{application.installLocation}?";
	
	@Override
	public void execute()
	{
		// Runs the inherited script execution before any log parsing or registry work below.
		super.execute();
		try
		{
			File safenetLog = new File(resolve(Application_dir+"/logs/safenet-install.log"));
			InstallationLog.debug("Swift_install_Product_Version 4.2.1");
			InstallationLog.debug("Executing MsiInstallAction with upgradeFlag=" + CheckSacInstalled.upgradeFlag);

			String message = null;
			// successful must run before mOutput and mLogFound are read, because it resets and
			// fills them.
			if (!successful(safenetLog))
			{
				if (mLogFound)
				{
					message =  "<br/><br/>" + mOutput + "<br/><br/>For more details see <br/>" + safenetLog.getAbsolutePath();
				}
				else
				{
					message =  "<br/><br/>" + mOutput;
				}
				InstallationLog.error("SafeNet installation failed: " + message);
				this.abortInstallation(message);
			}
			updateRegistryAccessControl();
			updateSupportUrl();
			updateCrypto();
			// equalsIgnoreCase also matches "TRUE"; both branches end with the same directory
			// deletion, and the upgrade branch only adds the repair before it.
			if (CheckSacInstalled.upgradeFlag.equalsIgnoreCase("true"))
			{
				InstallationLog.info("Upgrade flag detected. Proceeding with msiexec command ");
				repairSAC();
				InstallationLog.info("Upgrade flag detected. Proceeding with directory deletion.");
				deleteGemaltoDirectory();
			}
			else
			{
				InstallationLog.info("Upgrade flag not detected. Skipping msiexec command and directory deletion.");
				InstallationLog.info("Upgrade flag detected. Proceeding with directory deletion.");
				deleteGemaltoDirectory();
			}
		}
		catch (IOException e)
		{
			// Only reading the log can raise an IOException here; the repair and deletion steps
			// catch their own errors.
			String message = "SafeNet installation failed: " + e.getMessage();
			InstallationLog.error(message);
			this.abortInstallation(message);
		}
	}


	private void repairSAC() {

		InstallationLog.debug("Verifying application dir path: " + resolve(Application_dir));
		String SAC_MSI_DIRECTORY = resolve(Application_dir) + "/_uninst/SafeNet/x64/";
		InstallationLog.debug("Verifying MSI file path: " + SAC_MSI_DIRECTORY);
		// /f asks msiexec to repair the package and /qn suppresses its UI; forward slashes are
		// swapped so the quoted path uses Windows separators, e.g. "a/b/" becomes "a\b\".
		String msiexecCommand = "msiexec /qn /f \"" + SAC_MSI_DIRECTORY.replace("/", "\\") + "SafeNetAuthenticationClient-x64-10.9.msi\"";
		try {
			InstallationLog.debug("Executing msiexec command: " + msiexecCommand);
			Process process = Runtime.getRuntime().exec(msiexecCommand);
			// waitFor blocks this install step until msiexec exits; a nonzero exit code is only
			// logged and does not abort.
			int exitCode = process.waitFor();

			if (exitCode == 0) {
				InstallationLog.info("msiexec command executed successfully.");
			} else {
				InstallationLog.error("msiexec command failed with exit code: " + exitCode);
			}
		} catch (IOException | InterruptedException e) {
			InstallationLog.error("Error executing msiexec command: " + e.getMessage());
		}
	}

	private void deleteGemaltoDirectory() {
		// The path is fixed and absolute; the outcome is only logged, so a failed deletion never
		// stops the installation.
		String gemaltoDirPath = "C:\\Program Files\\Gemalto\\Classic Client";
		File gemaltoDir = new File(gemaltoDirPath);

		try {
			// Attempt to delete the directory and its contents
			if (deleteDirectory(gemaltoDir)) {
				InstallationLog.info("Successfully deleted Gemalto Classic Client directory: " + gemaltoDirPath);
			} else {
				InstallationLog.error("Failed to delete Gemalto Classic Client directory: " + gemaltoDirPath);
			}
		} catch (Exception e) {
			InstallationLog.error("Error deleting Gemalto Classic Client directory: " + e.getMessage());
		}
	}

	/**
	 * Deletes depth first, removing children before their parent because File.delete removes a
	 * directory only when it is empty. The first failure returns false at once, and whatever was
	 * already removed stays removed.
	 */
	private boolean deleteDirectory(File dir) {
		if (dir.isDirectory()) {
			for (File file : dir.listFiles()) {
				if (!deleteDirectory(file)) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	
	protected void updateRegistryAccessControl(){
		// The 64-bit WinUtil calls are used only when the platform name is exactly "win64"; every
		// other value uses the plain calls with the same arguments.
		if("win64".equals(getWindowsPlatformName())){
			WinUtil.SetRegistryKey64(1, SAC_REG_PATH, "AccessControl");
			WinUtil.SetRegistryValue64(1, SAC_REG_PATH, "AccessControl", "UnlockEtoken", "00000000");
			WinUtil.SetRegistryValue64(1, SAC_REG_PATH, "AccessControl", "TrayIconUnlockEtoken", "00000000");
			WinUtil.SetRegistryValue64(1, SAC_REG_PATH, "AccessControl", "ClearEToken", "00000000");

			// The key is set before its value, in the same order used for AccessControl above.
			WinUtil.SetRegistryKey64(1, SAC_REG_PATH, CERT_STORE_REG_NAME);
			WinUtil.SetRegistryValue64(1, SAC_REG_PATH, CERT_STORE_REG_NAME, REMOVE_USER_CERT_KEY, "00000001");
		} else {
			WinUtil.SetRegistryKey(1, SAC_REG_PATH, "AccessControl");
			WinUtil.SetRegistryValue(1, SAC_REG_PATH, "AccessControl", "UnlockEtoken", "00000000");
			WinUtil.SetRegistryValue(1, SAC_REG_PATH, "AccessControl", "TrayIconUnlockEtoken", "00000000");
			WinUtil.SetRegistryValue(1, SAC_REG_PATH, "AccessControl", "ClearEToken", "00000000");

			WinUtil.SetRegistryKey(1, SAC_REG_PATH, CERT_STORE_REG_NAME);
			WinUtil.SetRegistryValue(1, SAC_REG_PATH, CERT_STORE_REG_NAME, REMOVE_USER_CERT_KEY, "00000001");
		}
	}

	protected void updateCrypto()
	{
		if("win64".equals(getWindowsPlatformName())){
			WinUtil.SetRegistryKey64(1, SAC_REG_PATH, "Crypto");
			WinUtil.SetRegistryValue64(1, SAC_REG_PATH, "Crypto", "HashOffBoard", "00000001");
		} else {
			WinUtil.SetRegistryKey(1, SAC_REG_PATH, "Crypto");
			WinUtil.SetRegistryValue(1, SAC_REG_PATH, "Crypto", "HashOffBoard", "00000001");
		}
	}
	
	protected void updateSupportUrl()
	{
		if("win64".equals(getWindowsPlatformName())){
			// Each call names one child under the path of the previous call, so the chain is built
			// from the top down before HomeUrl is written under UI.
			WinUtil.SetRegistryKey64(1, "SOFTWARE\\Policies", "SafeNet");
			WinUtil.SetRegistryKey64(1, "SOFTWARE\\Policies\\SafeNet", "Authentication");
			WinUtil.SetRegistryKey64(1, "SOFTWARE\\Policies\\SafeNet\\Authentication", "SAC");
			WinUtil.SetRegistryKey64(1, "SOFTWARE\\Policies\\SafeNet\\Authentication\\SAC", "UI");
			// HomeUrl is written with the string-value call, and its text is whatever the
			// placeholder resolves to at run time.
			WinUtil.SetRegistryStrValue64(1, "SOFTWARE\\Policies\\SafeNet\\Authentication\\SAC", "UI", "HomeUrl", resolve("?{safenet.supporturl}?"));
		} else {
			WinUtil.SetRegistryKey(1, "SOFTWARE\\Policies", "SafeNet");
			WinUtil.SetRegistryKey(1, "SOFTWARE\\Policies\\SafeNet", "Authentication");
			WinUtil.SetRegistryKey(1, "SOFTWARE\\Policies\\SafeNet\\Authentication", "SAC");
			WinUtil.SetRegistryKey(1, "SOFTWARE\\Policies\\SafeNet\\Authentication\\SAC", "UI");
			WinUtil.SetRegistryStrValue(1, "SOFTWARE\\Policies\\SafeNet\\Authentication\\SAC", "UI", "HomeUrl", resolve("?{safenet.supporturl}?"));
		}
	}
	
	protected void updateRegistryPoliciesDONOTUSE()
	{
		if("win64".equals(getWindowsPlatformName())){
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
	
	protected boolean successful(File pFile) throws IOException
	{
		// Starts false, so a log with no matching line counts as a failure.
		boolean success = false;
		mOutput = null;
		// A missing file, or one under 10 bytes, is treated as absent, and execute then reports no
		// log path.
		if (!pFile.exists() || pFile.length() < 10) {
			mOutput = "Log file could not be found:" + pFile;
			mLogFound = false;
			return success;
		}

		BufferedReader reader = null;
		try {
			// The log is decoded as UTF-16; with another charset the text checks below would not
			// match.
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(pFile), "UTF-16"));
			for (String line = reader.readLine(); line != null; line = reader.readLine())
			{
				// Only lines containing "INSTALL." are tested, and once one ends with "1." later
				// lines cannot undo it. E.g. a line ending "value 3." leaves success false, and a
				// later one ending "value 1." sets it true.
				if (!success && line.contains("INSTALL."))
				{
					success = line.endsWith("1.");
				}
				if (line.startsWith("MSI (s)"))
				{
					// Keeps only the first "MSI (s)" line as the summary shown on failure; if no
					// such line appears, mOutput stays null.
					if (mOutput == null)
					{
						mOutput = line;
					}
				}
			}
		} finally { 
			if (reader != null)  {
				try {
					// Close errors are ignored, so they cannot replace the result or an exception
					// from the read loop.
					reader.close();
				} catch (Exception e) {
					
				}
			}
		}
		return success;
	}
	
}
