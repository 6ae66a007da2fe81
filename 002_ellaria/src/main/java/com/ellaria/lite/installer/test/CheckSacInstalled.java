/*
 * Finds which SAC version is installed by reading the RevisionID value under ETOKEN_KEY in the
 * registry, trying the service's default view first and the 64-bit view on 64-bit Windows. execute
 * stores that version under installed.sac.version, or stores error keys if anything throws.
 * getSacInstalledState compares a version string against the SAC_10_7 target and, when no SAC
 * version is given, falls back to a RevisionID check under ALADDIN_KEY.
 */
package com.ellaria.lite.installer.test;

import com.ellaria.installation.base.ConfigFileDrivenAction;
import com.ellaria.installation.base.DataRegistry;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.RegistryService;
import com.ellaria.installation.services.RegistryServiceFactory;
import com.ellaria.installation.util.Version;

public class CheckSacInstalled extends ConfigFileDrivenAction {

    public static final String ETOKEN_KEY = "SOFTWARE\\SafeNet\\Authentication\\SAC"; // NOi18n

    public static final String ALADDIN_KEY = "SOFTWARE\\Aladdin\\eToken\\MIDDLEWARE"; // NOi18n
    public static final String SAC_81_SP1 = "8.1.245.0";
    public static final String SAC_81_SP2 = "8.1.425.0";
    public static final String SAC_82 = "8.2.85.0";
    public static final String SAC_9 = "9.0.43.0";
    public static final String SAC_10 = "10.4.26.0";
    public static final String SAC_10_7 = "10.7.167.0";

    /**
     * Result of getSacInstalledState; aladdinInstalled and sacNotInstalled are the only possible
     * results when the passed version is null.
     */
    public enum sacState {

        sacOldVersionInstalled, sacCurrentVersionInstalled, sacNewerVersionInstalled, aladdinInstalled, sacNotInstalled
    }

    /**
     * Constructor.
     */
    public CheckSacInstalled() {
        super();
        SwLogger.fine("CheckSacInstalled");
    }

    public CheckSacInstalled(final DataRegistry pDataRegistry, final int pPlatform) {
        super(pDataRegistry, pPlatform);
    }

    /**
     * Executing the action...
     */
    public void execute() {
        super.execute();
        setTitle(resolveApplicationMessage("systemTest.title"));

        try {
            String sacInstalled = sacVersionInstalled();

            if (sacInstalled == null) {
                InstallationLog.info("No SAC installed");
                // Stored as an empty string rather than null, so a value is still written under
                // installed.sac.version when nothing is found.
                sacInstalled = "";
            } else {
                // Parsing validates the installed version string
                Version curSac = new Version(SAC_81_SP1);
                Version installedSac = new Version(sacInstalled);
            }
            storeValue("installed.sac.version", sacInstalled);
            InstallationLog.info("SAC installed " + sacInstalled);
        } catch (Exception e) {
            SwLogger.severe("Exception in execute()", e);
            storeValue("system.errorMessage", "<br><br><b>Installer internal error</b> during checking installed SAC version.");
            storeValue("system.errorLevel", "error");
        }
    }

    public static sacState getSacInstalledState(String sacInstalled) {
        sacState installSac = sacState.sacNotInstalled;
        // The Aladdin registry lookup runs on every call, even when a SAC version is passed and
        // the result is not used.
        boolean aladdinInstalled = isAladdinInstalled();

        if (sacInstalled == null) {
            if (aladdinInstalled) {
                installSac = sacState.aladdinInstalled;
            }
        } else {
            String sacToInstallVersion = SAC_10_7;
            Version vi = new Version(sacToInstallVersion);
            Version vInstalled = new Version(sacInstalled);
            // A positive compareTo against the SAC_10_7 target means a newer install, zero means
            // the same version, and negative means an older one.
            if (vInstalled.compareTo(vi) > 0) {
                installSac = sacState.sacNewerVersionInstalled;
            } else if (vInstalled.compareTo(vi) == 0) {
                installSac = sacState.sacCurrentVersionInstalled;
            } else {
                installSac = sacState.sacOldVersionInstalled;
            }
        }
        return installSac;
    }

    public static String sacVersionInstalled() {
        String ret = null;
        final RegistryService rs = RegistryServiceFactory.getInstance().getRegistryService();
        // The first read uses whatever mode the registry service from the factory is currently in.
        ret = rs.getStringValue(1, ETOKEN_KEY, "RevisionID"); // NOi18n
        if (ret != null) {
            InstallationLog.info("registry contains " + ret);
        } else {
            InstallationLog.info("32 bit registry loc is empty. " + ETOKEN_KEY);
            try {
                if (rs.runningOnWindows64()) {
                    InstallationLog.info("Checking the 64 bit registry loc " + ETOKEN_KEY);
                    // Switches to the 64-bit view only for this read and then sets the mode to
                    // 32-bit, so later users of the same service get the 32-bit view.
                    rs.setMode(RegistryService.Mode.b64_bit);
                    ret = rs.getStringValue(1, ETOKEN_KEY, "RevisionID");
                    InstallationLog.info("Registry loc " + ETOKEN_KEY + " contains: " + ret);
                    rs.setMode(RegistryService.Mode.b32_bit);
                }
            } catch (Throwable t) {
// do nothing
            }
        }
        return ret;
    }

    /**
     * Uses the same two-step lookup as sacVersionInstalled but against ALADDIN_KEY, and returns
     * true when either view has a RevisionID.
     */
    public static boolean isAladdinInstalled() {
        String str = null;
        final RegistryService rs = RegistryServiceFactory.getInstance().getRegistryService();

        str = rs.getStringValue(1, ALADDIN_KEY, "RevisionID");
        SwLogger.fine("Aladdin revisionID = " + str);
        if (str != null) {
            InstallationLog.info("registry contains " + str);
            // Returning early skips the 64-bit check and its mode switch.
            return true;
        }
        try {
            if (rs.runningOnWindows64()) {
                rs.setMode(RegistryService.Mode.b64_bit);
                str = rs.getStringValue(1, ALADDIN_KEY, "RevisionID");
                SwLogger.fine("Aladdin revisionID on Win64 = " + str);
                rs.setMode(RegistryService.Mode.b32_bit);
            }
        } catch (Throwable t) {
// do nothing
        }
        return (str != null);
    }
}
