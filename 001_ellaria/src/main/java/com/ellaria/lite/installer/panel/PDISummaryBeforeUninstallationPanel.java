/*
 * Before the uninstall welcome page appears, compares the installed SafeNet SAC version with the
 * version recorded by the installer. Unless both are present and compare equal, it stores "false"
 * under "safenet.install", then continues with the base panel's own enter check.
 */
package com.ellaria.lite.installer.panel;

import com.ellaria.installation.gui.DeinstallWelcomePanel;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.lite.installer.test.CheckSacInstalled;
import com.ellaria.lite.installer.util.InitState;
import com.ellaria.util.Version;

import java.text.ParseException;

public class PDISummaryBeforeUninstallationPanel extends DeinstallWelcomePanel {

    public PDISummaryBeforeUninstallationPanel() {
    }

    @Override
    public boolean queryEnter() {
        try {
            String sacInstalled = CheckSacInstalled.sacVersionInstalled();
            // Either value may be null, and null skips parsing below.
            String sacInstaller = InitState.dataRegistry.retrieveValue("installer.sac.install.version");
            SwLogger.fine("Installed SafeNet SAC version " + sacInstalled + ", Installer has version " + sacInstaller);
            InstallationLog.info("Installed SafeNet SAC version " + sacInstalled + ", Installer has version " + sacInstaller);
            Version installed = null;
            if (sacInstalled != null) {
                // Versions are split on "."; a ParseException skips the comparison, so the flag is
                // not stored in that case.
                installed = Version.createVersion(sacInstalled, ".");
            }
            Version my = null;
            if (sacInstaller != null) {
                my = Version.createVersion(sacInstaller, ".");
            }
            // For example, 8.3 installed and 8.3 recorded compare as 0, so the flag is left alone;
            // 8.2 against 8.3, or either value missing, stores "false".
            if ((installed == null) || (my == null) || (installed.compareAll(my) != 0)) {
                // we will not uninstall SAC
                storeValue("safenet.install", "false");
                SwLogger.fine("SafeNet SAC version " + sacInstalled + " will not be uninstalled.");
                InstallationLog.info("SafeNet SAC version "+sacInstalled + " will not be uninstalled.");
            }
        }
        catch (ParseException e) {
            InstallationLog.warning("PDISummaryBeforeUninstallationPanel:queryEnter: Parse error: " + e);
        }
        // Runs whether or not the versions parsed.
        return super.queryEnter();
    }
}
