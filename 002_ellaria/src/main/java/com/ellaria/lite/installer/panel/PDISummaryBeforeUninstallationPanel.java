/*
 * Uninstall entry panel that decides whether SafeNet SAC stays installed. queryEnter reads the
 * installed SAC version and the version the installer carries, and logs both. It stores
 * safenet.install as false unless both are present and compareAll finds them equal. The inherited
 * queryEnter result is returned whatever the comparison gives.
 */
package com.ellaria.lite.installer.panel;

import com.ellaria.installation.gui.DeinstallWelcomePanel;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.lite.installer.test.CheckSacInstalled;
import com.ellaria.lite.installer.util.InitState;
import com.ellaria.util.Version;

import java.text.ParseException;

/**
 * Panel shown before uninstallation. Compares the installed SafeNet SAC
 * version with the installer's version and sets safenet.install=false when
 * they differ, so that SAC is not uninstalled.
 * 
 */
public class PDISummaryBeforeUninstallationPanel extends DeinstallWelcomePanel {
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ellaria.installation.gui.DeinstallWelcomePanel#queryEnter()
	 */
	public boolean queryEnter() {
		try {
			String sacInstalled = CheckSacInstalled.sacVersionInstalled();
			String sacInstaller = InitState.dataRegistry.retrieveValue("installer.sac.install.version");

			SwLogger.fine("Installed SafeNet SAC version " + sacInstalled + ", Installer has version " + sacInstaller);
			InstallationLog.info("Installed SafeNet SAC version " + sacInstalled + ", Installer has version " + sacInstaller);

			Version installed = null;
			if (sacInstalled != null)
				installed = new Version(sacInstalled, ".");

			Version my = null;
			if (sacInstaller != null)
				my = new Version(sacInstaller, ".");

			// A missing version on either side counts as a mismatch, so SAC is kept.
			if (installed == null || my == null || installed.compareAll(my) != 0) {
				storeValue("safenet.install", "false");
				SwLogger.fine("SafeNet SAC version " + sacInstalled + " will not be uninstalled.");
				InstallationLog.info("SafeNet SAC version " + sacInstalled + " will not be uninstalled.");
			}
		}

		catch (ParseException e) {
			// A version string that fails to parse only logs a warning and leaves safenet.install
			// as it was.
			InstallationLog.warning("PDISummaryBeforeUninstallationPanel:queryEnter: Parse error: " + e);
		}

		return super.queryEnter();
	}
}
