/*
 * Reads the SAC revision ID from the registry and turns it into an install decision. execute
 * stores the found version, or an empty string, under "installed.sac.version", and sets error keys
 * if the lookup throws. getSacInstalledState compares a version string against SAC_10_9, and it
 * checks for Aladdin middleware when no SAC version was found. Both registry lookups read the
 * 32-bit view first and, on 64-bit Windows, try the 64-bit view, then switch the shared service
 * back to 32-bit mode.
 */
package com.ellaria.lite.installer.test;

import com.ellaria.installation.base.ConfigFileDrivenAction;
import com.ellaria.installation.base.DataRegistry;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.RegistryService;
import com.ellaria.installation.services.RegistryServiceFactory;
import com.ellaria.installation.util.Version;

/**
 * Action that checks which SAC version is installed.
 */
public class CheckSacInstalled extends ConfigFileDrivenAction
{
	/**
	 * Registry key whose "RevisionID" value sacVersionInstalled reads as the installed SAC
	 * version.
	 */
	public static final String ETOKEN_KEY = "SOFTWARE\\SafeNet\\Authentication\\SAC";
	/**
	 * Registry key that isAladdinInstalled probes for a "RevisionID" value.
	 */
	public static final String ALADDIN_KEY  = "SOFTWARE\\Aladdin\\eToken\\MIDDLEWARE";
	public static final String SAC_81_SP1  = "8.1.245.0";
	public static final String SAC_81_SP2  = "8.1.425.0";
	public static final String SAC_82  = "8.2.85.0";
	public static final String SAC_9  = "9.0.43.0";
	public static final String SAC_10  = "10.4.26.0";
	public static final String SAC_10_7  = "10.7.167.0";
	/**
	 * The only version constant used in a comparison, as the target version in
	 * getSacInstalledState.
	 */
	public static final String SAC_10_9  = "10.9.4482.0";

	/**
	 * Static and shared across instances; only getSacInstalledState writes it, setting "true" when
	 * an older SAC is found, and nothing here sets it back to "false".
	 */
	public static String upgradeFlag = "false";	

	public static enum sacState
	{
		// installed SAC VERSION is lower than SAC_10_9 EX: 10.7.167 or any other version below this
		sacOldVersionInstalled,	
		// installed SAC VERSION is SAC_10_9 
		sacCurrentVersionInstalled,
		// installed SAC VERSION is greater than SAC_10_9 
		sacNewerVersionInstalled,		
		// some required aladdin etc are installed that's why SAC is not install.
		aladdinInstalled,
		// SAC or Aladdin / ETOKEN drivers are not installed. the SAC current version will be installed.
		sacNotInstalled
	}
	
    public CheckSacInstalled()
    {
        SwLogger.fine("CheckSacInstalled");
    }

    public CheckSacInstalled(DataRegistry pDataRegistry, int pPlatform)
    {
        super(pDataRegistry, pPlatform);
    }

	public void execute()
	{
	    // The base class runs first so that its setup comes before the title and the stored
	    // values.
	    super.execute();
	    setTitle(resolveApplicationMessage("systemTest.title"));

	    try {
	        String sacInstalled = sacVersionInstalled();
	        
	        // Null means neither registry view held a RevisionID; storing "" ensures the key is
	        // always written.
	        if (sacInstalled == null) {
	            InstallationLog.info("No SAC installed");
                sacInstalled = "";
	        } else {
	            Version vi = new Version(SAC_81_SP1);
	            Version vInstalled = new Version(sacInstalled);
	        }

            storeValue("installed.sac.version", sacInstalled);
            InstallationLog.info("SAC installed " + sacInstalled);
	    }
	    catch(Exception e) {
	        SwLogger.severe("Exception in execute()", e);

	        // On failure the version key is not stored; the error message and level keys are set
	        // instead.
	        storeValue("system.errorMessage", 
	                "<br><br><b>Installer internal error</b> during checking installed SAC version.");
            storeValue("system.errorLevel", "error");
	    }
	}

    public static sacState getSacInstalledState(String sacInstalled)
    {
        boolean isInstalled = (sacInstalled != null);

        sacState installSac = sacState.sacNotInstalled;
        // Read on every call, but the result only changes the state when sacInstalled is null.
        boolean aladdinInstalled = isAladdinInstalled();
        if (!isInstalled) {
            if (aladdinInstalled) {
                installSac = sacState.aladdinInstalled;
            }
        }
        else {

            String sacToInstallVersion = SAC_10_9;
            Version vi = new Version(sacToInstallVersion);
            Version vInstalled = new Version(sacInstalled);

            if (vInstalled.compareTo(vi) > 0) {
                installSac = sacState.sacNewerVersionInstalled;
            }
            else if (vInstalled.compareTo(vi) == 0) {
                installSac = sacState.sacCurrentVersionInstalled;
            }
            else {
                installSac = sacState.sacOldVersionInstalled;
                InstallationLog.info("sacOldVersionInstalled detected");
                // Side effect seen by any code that reads the static flag, not only by this call's
                // caller.
                upgradeFlag = "true";
            }
        }
        return installSac; 
    }

    /**
     * Returns the installed SAC revision ID, looking in the 32-bit registry view first
     * and then, on 64-bit Windows, in the 64-bit view.
     *  
     * @return the revision ID, or null if none is found
     */
    public static String sacVersionInstalled()
    {
        RegistryService rs = RegistryServiceFactory.getInstance().getRegistryService();

        // Checks the 32-bit view first; a non-null value there is returned without a 64-bit check.
        String ret = rs.getStringValue(1, 
                ETOKEN_KEY, "RevisionID");

        if (ret != null) {
            InstallationLog.info("registry contains " + ret);
            return ret;
        } else {
            InstallationLog.info("32 bit registry loc is empty. " + ETOKEN_KEY);
        }

        try {
            if (rs.runningOnWindows64()) {
                InstallationLog.info("Checking the 64 bit registry loc " + ETOKEN_KEY);
                // Switches the shared service to the 64-bit view only for this one read.
                rs.setMode(RegistryService.Mode.b64_bit);
                ret = rs.getStringValue(1, 
                        ETOKEN_KEY, "RevisionID");
                InstallationLog.info("Registry loc " + ETOKEN_KEY + " contains: " + ret);
                // Puts the service back in 32-bit mode so later lookups start from the 32-bit view
                // again.
                rs.setMode(RegistryService.Mode.b32_bit);
            }
        } catch (Throwable t) {
            // Ignore...
        }

        // Holds the 64-bit result, or null if that read was skipped, found nothing, or threw.
        return ret;
    }

    public static boolean isAladdinInstalled()
    {
        RegistryService rs = RegistryServiceFactory.getInstance().getRegistryService();

        String revisionId = rs.getStringValue(1, 
                ALADDIN_KEY, "RevisionID");

        SwLogger.fine("Aladdin revisionID = " + revisionId);
        // Any non-null RevisionID, whatever its value, counts as installed.
        if (revisionId != null) {
            InstallationLog.info("registry contains " + revisionId);
            return true;
        }

        try {
            if (rs.runningOnWindows64()) {
                rs.setMode(RegistryService.Mode.b64_bit);
                revisionId = rs.getStringValue(
                        1, ALADDIN_KEY, "RevisionID");
                SwLogger.fine("Aladdin revisionID on Win64 = " + revisionId);
                rs.setMode(RegistryService.Mode.b32_bit);
            }
        } catch (Throwable t) {
            // ignore...
        }

        // True only if the 64-bit read ran and found a value; a caught error leaves revisionId
        // null.
        return (revisionId != null);
    }
}
