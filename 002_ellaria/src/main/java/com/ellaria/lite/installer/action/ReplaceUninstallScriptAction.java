/*
 * Replaces the silent uninstall script in the application's install location with a bundled copy,
 * but only when the installed base version starts with one of the configured comma-separated
 * prefixes. The bundled resource is written to a temp file, the existing script is renamed to a
 * .bak backup, and the temp file is then moved into its place. I/O failures are logged as warnings
 * rather than thrown.
 */
package com.ellaria.lite.installer.action;

import com.ellaria.installation.base.BaseCustomAction;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.services.ResourceService;
import com.ellaria.installation.services.ResourceServiceFactory;

import java.io.File;
import java.io.IOException;

public class ReplaceUninstallScriptAction extends BaseCustomAction {
    private String mBaseVersions;
	private static final String UNINSTALL_SCRIPT = "_filesets_/Lite/silent-uninstall.cmd";

	@Override
	public void execute() {
        if (checkBaseVersion()) {
            try {
                ResourceService rs = ResourceServiceFactory.getResourceService();
                File newScript = rs.writeResourceToTempFile(UNINSTALL_SCRIPT);

                String oldScriptLocation = resolve("?{application.installLocation}?/" + "_uninst/silent-uninstall.cmd");
                File oldScript = new File(oldScriptLocation);
                InstallationLog.info("Replace uninstall script: old = " +
                    oldScript.getAbsolutePath() + ", new = " + newScript.getAbsolutePath());
                // If no old script exists, nothing is replaced and the temp copy is left where it
                // was written.
                if (oldScript.exists()) {
                    File backup = new File(oldScriptLocation + ".bak");
                    if (new File(oldScriptLocation).renameTo(backup)) {
                        // The backup is deleted when the JVM exits, so it lasts only as long as
                        // the installer process.
                        backup.deleteOnExit();
                        if (!newScript.renameTo(oldScript)) {
                            InstallationLog.warning("Failed to replace " +
                                oldScript);
                            // Rolls back by moving the backup into place, so the location is not
                            // left without a script.
                            if (!backup.renameTo(oldScript)) {
                                InstallationLog.warning("Failed to restore script " + oldScript);
                            }
                        }
                    } else {
                        InstallationLog.warning("Failed to backup script " + oldScript);
                    }
                }
            } catch (IOException e) {
                InstallationLog.warning("Failed to replace uninstall script: " + e.getMessage());
            }
        }
	}

    private boolean checkBaseVersion() {
        String thisBase = retrieveValue("application.base.version");
        if (mBaseVersions != null) {
            // With baseVersions "1.2,1.3" and base version "1.3.4", the second prefix matches and
            // true is returned. Entries are not trimmed, so "1.2, 1.3" would test " 1.3".
            for (String version: mBaseVersions.split(",")) {
                if (thisBase.startsWith(version)) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getBaseVersions() {
        return mBaseVersions;
    }

    public void setBaseVersions(String pBaseVersions) {
        mBaseVersions = pBaseVersions;
    }
}
