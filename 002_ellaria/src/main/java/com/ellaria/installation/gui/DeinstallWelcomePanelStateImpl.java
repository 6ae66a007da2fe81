package com.ellaria.installation.gui;

import com.ellaria.installation.base.BaseCustomPanelStateImpl;
import com.ellaria.installation.base.CustomPanelUIImpl;
import com.ellaria.installation.base.ServiceException;
import com.ellaria.installation.base.ServiceType;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.productregistry.ProductUtilities;
import com.ellaria.installation.services.InteractionService;
import com.ellaria.installation.services.SecurityServiceFactory;
import com.ellaria.installation.services.WizardService;

/**
 * State implementation for a flexible de-install panel.
 * 
 */
public class DeinstallWelcomePanelStateImpl extends BaseCustomPanelStateImpl {

	/*
	 * Whether the last installed patch can be de-installed
	 */
	private boolean lastPatchDeinstallable = false;
	
	/*
	 * Options for display purpose
	 */
	private String[] options;

	/*
	 * Option registry
	 */
	private String[] regOptions = { "base", "delta" };

	/*
	 * Installed deltas
	 */
	private String[] installedDeltas;

	// Description
	private static final String DEINSTALL_BASE_DESC = "deinstallWelcomePanel.deinstallBase.description";
	private static final String DEINSTALL_PATCH_DESC = "deinstallWelcomePanel.deinstallPatch.description";
	private static final String DEINSTALL_ONLY_PATCH_DESC = "deinstallWelcomePanel.deinstallOnlyPatch.description";
	
	// Option List and resource keys
	private static final String DEINSTALL_BASE_OPTION = "deinstallWelcomePanel.baseOption";
	private static final String DEINSTALL_PATCH_OPTION = "deinstallWelcomePanel.patchOption";
	private static final String DEINSTALL_PATCH_AND_TITLE_OPTION = "deinstallWelcomePanel.patchAndTitleOption";

	// Confirmation dialog
	private static final String CONFIRM_DEINSTALL_TITLE = "deinstallWelcomePanel.confirm.title";
	private static final String CONFIRM_DEINSTALL_MESSAGE = "deinstallWelcomePanel.confirm.message";

	// Error message
	private static final String DEINSTALL_WRONG_OWNER_DESC = "deinstallWelcomePanel.wrongOwner.description";

	// Constructor
	public DeinstallWelcomePanelStateImpl() {
	}

	/**
	 * Initialize the panel:
	 * <ul>
	 * <li>Find if there are any installed patches.</li>
	 * <li>Set description and options as appropriate.</li>
	 * </ul>
	 * 
	 * @see com.ellaria.installation.base.CustomPanelState#queryEnter()
	 */
	@Override
	public boolean queryEnter() {
		// Determines if the last patch can be de-installed
		lastPatchDeinstallable = ProductUtilities.lastPatchDeinstallable(getCustomPanel().getAllValues());
		SwLogger.fine("lastPatchDeinstallable="	+ lastPatchDeinstallable);
		
		String description;
		String patchVersion = ProductUtilities.getLastPatchVersion(getCustomPanel().getAllValues());
		SwLogger.fine("patchVersion=" + patchVersion);
		installedDeltas = ProductUtilities.getInstalledPatches(getCustomPanel().getAllValues());
		for (int i = 0; i < installedDeltas.length; i++) {
			SwLogger.fine("installedDeltas[" + i + "]="	+ installedDeltas[i]);
		}

		if (installedDeltas.length > 0) {// Patched installation
			SwLogger.fine("isOnlyDisplayDelta=" + ((DeinstallWelcomePanel) getCustomPanel()).isOnlyDisplayDelta());
			if (((DeinstallWelcomePanel) getCustomPanel()).isOnlyDisplayDelta()) {		// Only last delta
				// In this mode there is a single option, the last patch, at position 0.
				description = getCustomPanel().resolveApplicationMessage(DEINSTALL_ONLY_PATCH_DESC,	patchVersion);
				options = new String[] {
					getCustomPanel().resolveApplicationMessage(DEINSTALL_PATCH_OPTION, patchVersion)
				};
				for (int i=0; i < options.length; i++) {
					SwLogger.fine("options[" + i + "]="	+ options[i]);
				}
			} else {// De-install any delta
				description = getCustomPanel().resolveApplicationMessage(DEINSTALL_PATCH_DESC);
				// There is one slot per installed delta plus the base option at position 0.
				// processUserOption relies on this layout.
				options = new String[installedDeltas.length + 1];
				options[0] = getCustomPanel().resolveApplicationMessage(DEINSTALL_BASE_OPTION);
				for (int i = 1; i <= installedDeltas.length; i++) {
					// Patch property indexes are zero-based, so list position i reads patch i - 1.
					String titleKey = "application.patches[" + (i - 1) + "].title";
					if (getCustomPanel().isValueStored(titleKey)) {
						options[i] = getCustomPanel().resolveApplicationMessage(DEINSTALL_PATCH_AND_TITLE_OPTION,
							installedDeltas[i - 1],
							getCustomPanel().retrieveValue(titleKey));
					} else {
						options[i] = getCustomPanel().resolveApplicationMessage(DEINSTALL_PATCH_OPTION,
							installedDeltas[i - 1]);
					}
				}
				for (int i = 0; i < options.length; i++) {
					SwLogger.fine("options[" + i + "]="	+ options[i]);
				}
			}
		} else {
			SwLogger.fine("Base only");
			description = getCustomPanel().resolveApplicationMessage(DEINSTALL_BASE_DESC);
			options = new String[] {
				getCustomPanel().resolveApplicationMessage(DEINSTALL_BASE_OPTION)
			};
		}
		
		// Check ownership
		if (!checkOwner()) {
			// A non-owner gets no options at all; entered() also disables Next for the same check.
			description = getCustomPanel().resolveApplicationMessage(DEINSTALL_WRONG_OWNER_DESC);
			options = new String[] {};
		}
		
		// The options array is handed to the UI later, in setCustomPanelUIImpl.
		getCustomPanel().setDescription(description);

		return true;
	}

	/**
	 * Execution: First check any uninstallability:
	 * <ul>
	 * <li>Fail if don't have privileges (if necessary) for selected delta</li>
	 * </ul>
	 */
	@Override
	public void execute() {
		// This check must run before the equals calls below, which would fail on a null option.
		if (getCustomPanel().retrieveValue("system.deinstallOption") == null) {
			getCustomPanel().abortInstallationAndLog(
					"The property system.deinstallOption must be defined");
			return;
		}

		// De-install base
		if (getCustomPanel().retrieveValue("system.deinstallOption").equals("base")) {
			// Check if can be removed with current user
			if (!checkAdminRights(-1)) {
				getCustomPanel().abortInstallationAndLog("Not enough privileges : You need administrative"
					+ " privileges to uninstall the software completely");
				return;
			}
			// Removing the base records the base version as the version to remove.
			getCustomPanel().storeValue("system.deinstallVersion",
					getCustomPanel().retrieveValue("application.base.version"));
			return;
		}

		// De-install delta
		if (getCustomPanel().retrieveValue("system.deinstallOption").equals("delta")) {

			if (ProductUtilities.isPatched(getCustomPanel().getAllValues())) {
				// Get de-installable delta
				String patch = getCustomPanel().retrieveValue("system.deinstallVersion");
				if (patch != null) {
					String lastPatchVersion = ProductUtilities.getLastPatchVersion(getCustomPanel().getAllValues()).trim();
					// Only the most recent patch may be removed here, and only if it is flagged as
					// removable.
					if (ProductUtilities.lastPatchDeinstallable(getCustomPanel().getAllValues())) {
						// Both sides are trimmed, so surrounding spaces in the stored version do
						// not cause a mismatch.
						if (lastPatchVersion.equals(patch.trim())) {
							// Check if can be removed with current user
							if (!checkAdminRights(ProductUtilities.findDeltaIndex(getCustomPanel().getAllValues(), patch))) {
								getCustomPanel().abortInstallationAndLog("Not enough privileges : You need administrative"
									+ " privileges to uninstall " + patch);
								return;
							}
							// Store the version to de-install
							getCustomPanel().storeValue("system.deinstallVersion", patch.trim());
							return;
						} else {
							getCustomPanel().abortInstallationAndLog("Property key "
								+ "system.deinstallVersion"
								+ " is not valid ! \n");
							return;
						}
					} else {
						getCustomPanel().abortInstallationAndLog("The last installed patch ("
								+ lastPatchVersion
								+ ") cannot be removed. You can only remove the complete software.\n"
						);
						return;
					}
				} else {
					getCustomPanel()
							.abortInstallationAndLog(
								"Property key system.deinstallVersion"
										+ " not set ! \n");
					return;
				}
			} else {
				getCustomPanel()
						.abortInstallationAndLog(
							"No patch is currently installed. You can only "
									+ "remove the complete software.\n");
				return;
			}
		}

		// Otherwise invalid property
		getCustomPanel().abortInstallationAndLog("Property key "
				+ "system.deinstallOption"
				+ " is invalid ! \n");
	}

	/**
	 * Disables the Next button if the current user is not the owner
	 */
	@Override
	public void entered() {
		if (!checkOwner()) {
			try {
				WizardService ws = (WizardService) getCustomPanel().getInstallerProxy()
						.getService(ServiceType.WIZARD_SERVICE);
				// If the wizard service cannot be reached, the error is only logged and entering
				// the panel continues.
				ws.setNextButtonEnabled(false);
			} catch (ServiceException e) {
				SwLogger.severe("An error occured while disabling the button <Next>.", e);
			}

		}
	}

	/**
	 * Processes the selected option, asking the user for confirmation.
	 * 
	 */
	@Override
	public boolean queryExit() {
		// Leaving the panel always asks the user to confirm; a refusal or a missing right keeps
		// the wizard here.
		return processUserOption(true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ellaria.installation.base.CustomPanelState#setCustomPanelUIImpl(com.ellaria.installation.base.CustomPanelUIImpl)
	 */
	@Override
	public void setCustomPanelUIImpl(CustomPanelUIImpl uiImpl) {
		super.setCustomPanelUIImpl(uiImpl);
		DeinstallWelcomePanel parent = (DeinstallWelcomePanel) getCustomPanel();
		// If the default uninstall option is not base (which is always executable)
		// then select last
		if (!parent.isDefaultIsBase() && lastPatchDeinstallable) {
			// options must already be filled by queryEnter. This preselects the last entry; for
			// example, two deltas give three options and "chosen" becomes "2", the newest delta.
			uiImpl.setUserInput("chosen", options.length - 1 + "");
		}
		uiImpl.setUserInput("options", options);
	}

	/**
	 * Process option after user selection or initial guess, and return a
	 * boolean so that exit may be forbidden using the return value.
	 */
	private boolean processUserOption(boolean askForConfirmation) {
		// Result of the user confirmation, true when no confirmation is asked
		boolean cont = true;
		String patchVersion;
		// The stored "chosen" input must be an Integer. In the full list, 0 is the base and
		// position i is installedDeltas[i - 1]; when only the last delta is displayed, position 0
		// is that delta.
		int chosen = ((Integer) getCustomPanelUIImpl().getUserInput("chosen")).intValue();
		// If the only displayed option is the last delta
		if ((chosen <= 0) && ((DeinstallWelcomePanel) getCustomPanel()).isOnlyDisplayDelta()&& lastPatchDeinstallable) {// Last delta
			patchVersion = ProductUtilities.getLastPatchVersion(getCustomPanel().getAllValues());
			// Check does not need system permission and continue if possible
			if (!checkAdminRights(ProductUtilities.findDeltaIndex(getCustomPanel().getAllValues(), patchVersion))) {
				getCustomPanel().setExecutionError("Not enough privileges",
						"You need administrative privileges to uninstall "+ patchVersion);
				return false;// Cannot exit
			}
			if (askForConfirmation) {
				cont = userConfirmsDeinstall("patch " + patchVersion);
				if (cont) {
					InstallationLog.info("Deinstalling patch " + patchVersion);
					getCustomPanel().storeValue("system.deinstallVersion", patchVersion);
				}
			} else {
				InstallationLog.info("Deinstalling patch " + patchVersion);
				getCustomPanel().storeValue("system.deinstallVersion",patchVersion);
			}
			// The option is stored even if the user declines; returning false for cont still keeps
			// the wizard on this panel.
			getCustomPanel().storeValue("system.deinstallOption",regOptions[1]);
		} else if ((chosen <= 0)) {// Base
			// Check does not need system permission and continue if possible
			if (!checkAdminRights(-1)) {
				getCustomPanel().setExecutionError("Not enough privileges",
						"You need administrative privileges to uninstall "
								+ "the software completely");
				return false;// Cannot exit because permission needed
			}
			if (askForConfirmation) {
				cont = userConfirmsDeinstall(getCustomPanel().retrieveValue("application.name"));
				if (cont) {
					InstallationLog.info("Deinstalling base version");
				}
			} else {
				InstallationLog.info("Deinstalling base version");
			}
			// Both values are written whether or not the user confirmed; cont alone decides
			// whether exit is allowed.
			getCustomPanel().storeValue("system.deinstallOption", regOptions[0]);
			getCustomPanel().storeValue("system.deinstallVersion",getCustomPanel().retrieveValue("application.base.version"));
		} else {// Delta
			// Get version and check permission rights
			if (((DeinstallWelcomePanel) getCustomPanel()).isOnlyDisplayDelta()) {
				patchVersion = ProductUtilities.getLastPatchVersion(getCustomPanel().getAllValues());
			} else {
				// Converts the list position to a delta index. For example, with deltas {"1.1",
				// "1.2"}, chosen 2 gives "1.2".
				patchVersion = installedDeltas[chosen - 1];
			}
			if (!checkAdminRights(ProductUtilities.findDeltaIndex(
					getCustomPanel().getAllValues(), patchVersion))) {
				getCustomPanel().setExecutionError("Not enough privileges",
						"You need administrative privileges to uninstall "
								+ patchVersion);
				return false;// Cannot exit
			}
			if (askForConfirmation) {
				cont = userConfirmsDeinstall("patch " + patchVersion);
				if (cont) {
					InstallationLog.info("Deinstalling patch " + patchVersion);
					getCustomPanel().storeValue("system.deinstallVersion",
							patchVersion);
				}
			} else {
				InstallationLog.info("Deinstalling patch " + patchVersion);
				getCustomPanel().storeValue("system.deinstallVersion",
						patchVersion);
			}
			getCustomPanel().storeValue(
					"system.deinstallOption",
					regOptions[1]);
		}
		return cont;
	}

	/**
	 * Asks user for confirmation of de-installation
	 * 
	 * @param pWhat
	 *            The version as a short description.
	 */
	protected boolean userConfirmsDeinstall(String pWhat) {
		try {
			InteractionService is = (InteractionService) getCustomPanel()
					.getInstallerProxy()
					.getService(ServiceType.INTERACTION_SERVICE);
			// A ServiceException counts as consent, so de-installation goes ahead without asking.
			return is.getConfirmation(getCustomPanel().resolveApplicationMessage(CONFIRM_DEINSTALL_TITLE),
					getCustomPanel().resolveApplicationMessage(CONFIRM_DEINSTALL_MESSAGE,pWhat));
		} catch (ServiceException e) {
			// If any service error occured, continue anyway
			return true;
		}
	}

	/**
	 * Check if we have the rights to approve uninstallation. It may be ok if we
	 * have admin user or if the uninstallNeedAdmin to false
	 * 
	 * @param deltaIndex
	 *            The index of the delta to check or -1 for checking the base :
	 *            uses base if the delta index is not valid
	 */
	protected boolean checkAdminRights(final int deltaIndex) {
		DeinstallWelcomePanel parent = (DeinstallWelcomePanel) getCustomPanel();
		// An admin may remove anything, so no flags are read.
		if (SecurityServiceFactory.newInstance().getSecurityService()
				.isCurrentUserAdmin())
			return true; // OK if we are simply admins

		String key;
		if (deltaIndex >= 0) {// need to check the rights for this delta
			key = "application.patches[" + deltaIndex + "].uninstallNeedAdmin";
			// A non-admin may remove this delta only if its flag resolves to "false", compared
			// without case. Any other value requires admin.
			return "false".equalsIgnoreCase(parent.resolve(parent.retrieveValue(key)));
		} else {// need to check the rights for all patches and base
			key = "application.base.uninstallNeedAdmin";
			// Removing the base needs the base flag and every patch flag to be "false".
			if (!"false".equalsIgnoreCase(parent.resolve(parent.retrieveValue(key)))) return false;
			// Check deltas if base is allowed to be uninstalled
			int n = 0;
			if (parent.isValueStored("application.patches.count")) {
				try {
					// If the count is unparsable, n stays 0, so only the base flag decides.
					n = new Integer(parent.retrieveValue("application.patches.count"))
							.intValue();
				} catch (NumberFormatException nfe) {
					SwLogger.severe( "Invalid value for application.patches.count "
									+ parent.retrieveValue("application.patches.count"));
				}
			}
			// Check delta
			for (int i = 0; i < n; i++) {
				key = "application.patches[" + i + "].uninstallNeedAdmin";
				if (!"false".equalsIgnoreCase(parent.resolve(parent.retrieveValue(key))))
					return false;
			}
		}
		return true;
	}

	/**
	 * Check if we are the owner of the installation, taking into account the
	 * current user and platform
	 * 
	 */
	protected boolean checkOwner() {
		DeinstallWelcomePanel parent = (DeinstallWelcomePanel) getCustomPanel();
		
		// Check ownership for current platform (1 is Windows)
		boolean isWindows = (parent.getPlatform() == 1);

		// An administrator always has the permission on non-Windows platforms
		if (SecurityServiceFactory.newInstance().getSecurityService().isCurrentUserAdmin() && !isWindows) return true;

		// On Windows, admins also go through this owner comparison.
		if (parent.isValueStored("application.owner")) {
			// We have an owner defined, so ownership depends on platform
			String owner = parent.resolve(parent.retrieveValue("application.owner"));
			String currentUser = SecurityServiceFactory.newInstance().getSecurityService()
					.getCurrentUserName();
			if (isWindows) {
				// On windows : drop the domain of the current user if the owner has none
				if((owner.indexOf("\\") <= 0) && (currentUser.indexOf("\\") > 0)) {
					currentUser = currentUser.substring(currentUser.indexOf("\\")+1);
				}
				return currentUser.equalsIgnoreCase(owner);
			} else {
				// On Unix : just check for login
				return currentUser.equals(owner);
			}
		}
		return true; // no owner defined ==> everyone will do
	}

}
