/*
 * Works out the final outcome of the installation from registry values and reports it. queryEnter
 * chooses a title and description for the summary panel, while execute logs the outcome; both set
 * the process return code. The checks run in a fixed order: system.errorLevel "error", then
 * system.installOption "cancelled", then errorLevel "warning", and otherwise success.
 * setCustomPanelUIImpl separately asks the reboot service whether a reboot is needed and passes
 * that flag to the UI as the "reboot" input.
 */
package com.ellaria.installation.gui;

import com.ellaria.installation.base.BaseCustomPanelStateImpl;
import com.ellaria.installation.base.CustomPanelUIImpl;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.RebootServiceFactory;
import com.ellaria.installation.util.BootstrapUtilities;

import java.io.File;

/** 
 * State class for the InstallationSummaryPanel.  This class is responsible for reviewing
 * any errors encountered during the installation and determine any appropriate results and 
 * return codes that need to be set
 */
public class InstallationSummaryPanelStateImpl extends BaseCustomPanelStateImpl {

	/**
	 * Keys resolved through resolveApplicationMessage; each title key matches one of the four
	 * outcomes chosen in queryEnter.
	 */
	private static final String SUCCESS_TITLE = "installationSummaryPanel.successTitle";
	private static final String WARNING_TITLE = "installationSummaryPanel.warningTitle";
	private static final String ERROR_TITLE = "installationSummaryPanel.errorTitle";
	private static final String CANCELLED_TITLE = "installationSummaryPanel.cancelledTitle";

	private static final String INSTALL_SUCCESS = "installationSummaryPanel.installSuccess";
	private static final String UPGRADE_SUCCESS = "installationSummaryPanel.upgradeSuccess";
	private static final String REINSTALL_SUCCESS = "installationSummaryPanel.reinstallSuccess";
	
	/**
	 * Closing text for one platform, appended only on a successful installation.
	 */
	private static final String ADDN_SUCCESS_WIN32 = "installationSummaryPanel.success.win32";
	private static final String ADDN_SUCCESS_SUNOS = "installationSummaryPanel.success.sunOS";
	private static final String ADDN_SUCCESS_RHEL = "installationSummaryPanel.success.RHEL";
	private static final String ADDN_SUCCESS_RHEL32 = "installationSummaryPanel.success.RHEL32";
	private static final String ADDN_SUCCESS_AIX = "installationSummaryPanel.success.aix";

	/**
	 * The install-type message keys follow system.installOption: "base" for install, "delta" for
	 * upgrade, "rerun" for reinstall.
	 */
	private static final String INSTALL_ERROR = "installationSummaryPanel.installError";
	private static final String UPGRADE_ERROR = "installationSummaryPanel.upgradeError";
	private static final String REINSTALL_ERROR = "installationSummaryPanel.reinstallError";
	
	private static final String INSTALL_WARNING = "installationSummaryPanel.installWarning";
	private static final String UPGRADE_WARNING = "installationSummaryPanel.upgradeWarning";
	private static final String REINSTALL_WARNING = "installationSummaryPanel.reinstallWarning";
	
	private static final String ERROR_DETAILS = "installationSummaryPanel.errorDetails";
	private static final String CANCELLED_DETAILS = "installationSummaryPanel.cancelledDetails";
	private static final String MISSING_KEY = "installationSummaryPanel.missingKey";

	
	/**
	 * Adds nothing; the panel's text is set later in queryEnter.
	 */
	public void build() {		
	}

	/**
	 * This method is called when the user clicks through to this panel.
	 * 
	 * 
	 * @see CustomPanelState#queryEnter()
	 */
	public boolean queryEnter() {				
		
		String title;
		String description;
		
		// Error takes priority: inError and inWarning read the same key and cannot both hold, but
		// wasCancelled reads system.installOption, so a cancelled run whose errorLevel is "error"
		// is still reported as an error.
		if (inError()) {						
			BootstrapUtilities.setReturnCode(BootstrapUtilities.EXIT_ERROR);
			InstallationLog.info("Installation failed to complete because of errors");
			title = getCustomPanel().resolveApplicationMessage(ERROR_TITLE); 
			StringBuffer desc = new StringBuffer();
			
			// A missing installOption, or "base", gives the install-error line; any value other
			// than base, delta or rerun adds no first line at all.
			if (!getCustomPanel().isValueStored("system.installOption") || getCustomPanel().retrieveValue("system.installOption").equals("base") ) {
				desc.append(getCustomPanel().resolveApplicationMessage(INSTALL_ERROR)).append("\n");
			} else if (getCustomPanel().retrieveValue("system.installOption").equals("delta")) {
				desc.append(getCustomPanel().resolveApplicationMessage(UPGRADE_ERROR)).append("\n");
			} else if (getCustomPanel().retrieveValue("system.installOption").equals("rerun")) {
				desc.append(getCustomPanel().resolveApplicationMessage(REINSTALL_ERROR)).append("\n");
			}
			
			// Details are appended only when an error message is stored, and that message is
			// resolved so any placeholders in it are expanded.
			if (getCustomPanel().isValueStored("system.errorMessage")) {
				desc.append(getCustomPanel().resolveApplicationMessage(ERROR_DETAILS)).append("\n");					
				desc.append(getCustomPanel().resolve(getCustomPanel().retrieveValue("system.errorMessage")));					
			}
			description = desc.toString();

		} else if (wasCancelled()) {
			BootstrapUtilities.setReturnCode(BootstrapUtilities.EXIT_CANCELED);
			InstallationLog.info("Installation was cancelled");		
			title = getCustomPanel().resolveApplicationMessage(CANCELLED_TITLE); 			
			// When no install location is stored, the cancelled text is resolved while
			// application.installLocation briefly holds the parent of the temp directory (for
			// example /tmp/inst gives /tmp), and the key is removed afterwards so the registry
			// keeps no such value.
			if (getCustomPanel().isValueStored("application.installLocation")) {
				description = getCustomPanel().resolveApplicationMessage(CANCELLED_DETAILS);
			} else {
				File f = new File (BootstrapUtilities.getTempDir());
				getCustomPanel().storeValue("application.installLocation",f.getParent());
				description = getCustomPanel().resolveApplicationMessage(CANCELLED_DETAILS);
				getCustomPanel().removeValue("application.installLocation");
			}
		} else if (inWarning())		{
			BootstrapUtilities.setReturnCode(BootstrapUtilities.EXIT_WARNING);
			InstallationLog.warning("Installation completed but all of the actions could not be performed successfully");
			title = getCustomPanel().resolveApplicationMessage(WARNING_TITLE);
			StringBuffer desc = new StringBuffer();
			// A null or unrecognised install type leaves the warning description empty.
			String installType = getCustomPanel().retrieveValue("system.installOption");
			if (installType != null) {
				if (installType.equals("base")) {
					desc.append(getCustomPanel().resolveApplicationMessage(INSTALL_WARNING)).append("\n");
				}
				else if (installType.equals("delta")){
					desc.append(getCustomPanel().resolveApplicationMessage(UPGRADE_WARNING)).append("\n");					
				}
				else if (installType.equals("rerun")){
					desc.append(getCustomPanel().resolveApplicationMessage(REINSTALL_WARNING)).append("\n");
					
				}
			}
			
			description = desc.toString();

		}
		else {			
			BootstrapUtilities.setReturnCode(BootstrapUtilities.EXIT_SUCCESS);
			InstallationLog.info("Installation completed successfully");		
			title = getCustomPanel().resolveApplicationMessage(SUCCESS_TITLE);
			StringBuffer desc = new StringBuffer();
			String installType = getCustomPanel().retrieveValue("system.installOption");
			// A success without any stored install type shows the missing-key text in place of an
			// install-type line.
			if(installType == null){
				desc.append(getCustomPanel().resolveApplicationMessage(MISSING_KEY)).append("\n");
			}
			else if (installType.equals("base")) {
				desc.append(getCustomPanel().resolveApplicationMessage(INSTALL_SUCCESS)).append("\n");				
			}
			else if (installType.equals("delta")){
				// report the version of the most recent patch, falling back to the base version
				String version = getCustomPanel().retrieveValue("application.base.version");
				// The count is parsed as an integer, and a non-numeric value throws a
				// NumberFormatException out of queryEnter. For example, a count of "3" gives
				// maxPatch 2 and reads application.patches[2].version, while "0" keeps the base
				// version.
				if (getCustomPanel().isValueStored("application.patches.count")) {
	    			int n = (new Integer(getCustomPanel().retrieveValue("application.patches.count"))).intValue();
	    			if (n > 0) {
	    				int maxPatch = n - 1;
	    				version = getCustomPanel().retrieveValue("application.patches[" + maxPatch + "].version");
	    			}
				}
				
				desc.append(getCustomPanel().resolveApplicationMessage(UPGRADE_SUCCESS,version)).append("\n");				
			}
			else if (getCustomPanel().retrieveValue("system.installOption").equals("rerun")){
				desc.append(getCustomPanel().resolveApplicationMessage(REINSTALL_SUCCESS)).append("\n");				
			}			
			
			// platform codes: 1 Windows, 2 SunOS, 5 RHEL, 6 RHEL32, otherwise AIX
			if (getCustomPanel().getPlatform() == 1) {
				desc.append(getCustomPanel().resolveApplicationMessage(ADDN_SUCCESS_WIN32));
			} else if (getCustomPanel().getPlatform() == 2) {
				desc.append(getCustomPanel().resolveApplicationMessage(ADDN_SUCCESS_SUNOS));	
			} else if (getCustomPanel().getPlatform() == 5) {
				desc.append(getCustomPanel().resolveApplicationMessage(ADDN_SUCCESS_RHEL));	
			} else if (getCustomPanel().getPlatform() == 6) {
				desc.append(getCustomPanel().resolveApplicationMessage(ADDN_SUCCESS_RHEL32));		                            
			} else {
				desc.append(getCustomPanel().resolveApplicationMessage(ADDN_SUCCESS_AIX));
			} 
			
			description = desc.toString();						
		} 
		
		// Both values are set on every path, and the method returns true, so the summary panel is
		// always shown.
		getCustomPanel().setTitle(title); 
		getCustomPanel().setDescription(description);
		
		return true;
	}

	

	/** 
	 * This method is called after the user has clicked "next" in this panel, and
	 * the execute call on all of the actions is complete.  It sets the return code
	 * and logs the final state of the installation.
	 * 
	 * @see CustomPanelState#execute()
	 */
	public void execute() {
		
		// Repeats the outcome order from queryEnter, so the return code reflects the registry
		// state when execute runs. On error, the stored error message is also logged, even when
		// none is stored.
		if (inError()) {			
			BootstrapUtilities.setReturnCode(BootstrapUtilities.EXIT_ERROR);
			InstallationLog.error("Installation failed to complete because of errors");	
			InstallationLog.error(getCustomPanel().retrieveValue("system.errorMessage"));						
		} else if (wasCancelled()) {
			BootstrapUtilities.setReturnCode(BootstrapUtilities.EXIT_CANCELED);
			InstallationLog.info("Installation was cancelled");		
		} else if (inWarning()){
			BootstrapUtilities.setReturnCode(BootstrapUtilities.EXIT_WARNING);
			InstallationLog.warning("Installation completed but all of the actions could not be performed successfully");	
		} else {
			BootstrapUtilities.setReturnCode(BootstrapUtilities.EXIT_SUCCESS);
			InstallationLog.info("Installation completed successfully");		
		}
		
		return;
	}
	/**
	 * Nothing special is required when the user finally clicks done, so this method always returns true.
	 * 
	 * @see CustomPanelState#queryExit()
	 */
	public boolean queryExit() {
		return true;
	}
	
	/** 
	 * This panel does nothing special when the user is finished with it
	 * @see CustomPanelState#exited()
	 */
	public void exited() {
		return;
	}
	
	/**
	 * Overrides the superclass setCustomPanelUIImpl method, adding logic to determine if a reboot is required or not
	 * 
	 * @param uiImpl the CustomPanelUIImpl for this panel
	 */
	public void setCustomPanelUIImpl(CustomPanelUIImpl uiImpl) {
		
		// The superclass call comes first so that the UI is attached before the reboot flag is
		// pushed into it.
		super.setCustomPanelUIImpl(uiImpl);			
		
		// the reboot option follows the reboot service
		try {
			// The reboot service is queried twice, once for the log line and once for the UI. Any
			// exception is logged and leaves the "reboot" input unset.
			SwLogger.info("Setting rebootOption to : " + new Boolean(RebootServiceFactory.getInstance().getRebootService().isRebootRequired()));
			uiImpl.setUserInput("reboot",new Boolean(RebootServiceFactory.getInstance().getRebootService().isRebootRequired()));
		} catch (Exception e) {
			InstallationLog.error(e.getClass().getName() + " in InstallSummary");
			InstallationLog.debug(e);
		}
	}
	
	/**
	 * inError and inWarning test for exact, case-sensitive matches on system.errorLevel; a missing
	 * key makes both return false.
	 */
	private boolean inError() {
		String errorState = getCustomPanel().retrieveValue("system.errorLevel");		
		return (errorState != null && errorState.equals("error"));
	}

	private boolean inWarning() {
		String errorState = getCustomPanel().retrieveValue("system.errorLevel");		
		return (errorState != null && errorState.equals("warning"));
	}

	/**
	 * Cancellation is recorded as a value of system.installOption, not of system.errorLevel.
	 */
	private boolean wasCancelled() {
		String cancelledState = getCustomPanel().retrieveValue("system.installOption");
		return (cancelledState != null && cancelledState.equals("cancelled"));
	}
}
