/*
 * Drives the welcome panel of a deinstallation. queryEnter reads the installed patches from the
 * stored values and builds the description and the option labels. setCustomPanelUIImpl passes
 * those labels to the UI and may preselect the last one. On exit, processUserOption turns the
 * chosen index into a base or patch removal, checks rights, asks for confirmation and stores
 * system.deinstallOption and system.deinstallVersion. execute checks those same stored values when
 * they were set without the UI. The options, installedDeltas and lastPatchDeinstallable fields are
 * filled by queryEnter and read by the later calls.
 */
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

public class DeinstallWelcomePanelStateImpl extends BaseCustomPanelStateImpl {

  /**
   * Cached by queryEnter; setCustomPanelUIImpl uses it to choose the preselection and
   * processUserOption uses it to decide between base and patch removal.
   */
  private boolean lastPatchDeinstallable = false;

  /**
   * Labels shown to the user; in full mode index 0 is the base option. In only-delta mode it holds
   * a single patch label, and for a wrong owner it is empty.
   */
  private String[] options;
  /**
   * Values stored in system.deinstallOption; execute compares the stored value against these same
   * literals.
   */
  private String[] regOptions = {"base",
                                  "delta"};
  /**
   * Installed patch versions; in full mode installedDeltas[i] belongs to options[i+1].
   */
  private String[] installedDeltas;

  private static final String DEINSTALL_BASE_DESC = "deinstallWelcomePanel.deinstallBase.description";
  private static final String DEINSTALL_PATCH_DESC = "deinstallWelcomePanel.deinstallPatch.description";
  private static final String DEINSTALL_ONLY_PATCH_DESC = "deinstallWelcomePanel.deinstallOnlyPatch.description";
  private static final String DEINSTALL_BASE_OPTION = "deinstallWelcomePanel.baseOption";
  private static final String DEINSTALL_PATCH_OPTION = "deinstallWelcomePanel.patchOption";
  private static final String DEINSTALL_PATCH_AND_TITLE_OPTION = "deinstallWelcomePanel.patchAndTitleOption";
  private static final String CONFIRM_DEINSTALL_TITLE = "deinstallWelcomePanel.confirm.title";
  private static final String CONFIRM_DEINSTALL_MESSAGE = "deinstallWelcomePanel.confirm.message";
  private static final String DEINSTALL_WRONG_OWNER_DESC = "deinstallWelcomePanel.wrongOwner.description";

  public boolean queryEnter() {
    lastPatchDeinstallable = ProductUtilities.lastPatchDeinstallable(getCustomPanel().getAllValues());
    SwLogger.fine("lastPatchDeinstallable=" + lastPatchDeinstallable);
    String patchVersion = ProductUtilities.getLastPatchVersion(getCustomPanel().getAllValues());
    SwLogger.fine("patchVersion=" + patchVersion);
    installedDeltas = ProductUtilities.getInstalledPatches(getCustomPanel().getAllValues());
    for(int i=0;i<installedDeltas.length;i++){
      SwLogger.fine("installedDeltas["+i+"]="+installedDeltas[i]);
    }

    String description;

    if (installedDeltas.length > 0) {
      SwLogger.fine("isOnlyDisplayDelta="+((DeinstallWelcomePanel) getCustomPanel()).isOnlyDisplayDelta());
      // Only-delta mode offers one option, for the last patch, so index 0 then means that patch
      // rather than the base.
      if(((DeinstallWelcomePanel) getCustomPanel()).isOnlyDisplayDelta()){
        description = getCustomPanel().resolveApplicationMessage(DEINSTALL_ONLY_PATCH_DESC, patchVersion);
        options = new String[1];
        options[0] = getCustomPanel().resolveApplicationMessage(DEINSTALL_PATCH_OPTION, patchVersion);
        for(int i=0;i<options.length;i++){
          SwLogger.fine("options["+i+"]="+options[i]);
        }
      } else {
        description = getCustomPanel().resolveApplicationMessage(DEINSTALL_PATCH_DESC);
        // One slot for the base plus one per patch; with patches "1.1" and "1.2" this gives a
        // length of 3, and the title key for "1.1" is application.patches[0].title.
        options = new String[installedDeltas.length+1];
        options[0] = getCustomPanel().resolveApplicationMessage(DEINSTALL_BASE_OPTION);
        for(int i=1;i<=installedDeltas.length;i++){
          String titleKey = "application.patches["+(i-1)+"].title";
          if(getCustomPanel().isValueStored(titleKey)){
            options[i] = getCustomPanel().resolveApplicationMessage(DEINSTALL_PATCH_AND_TITLE_OPTION, installedDeltas[i-1], getCustomPanel().retrieveValue(titleKey));
          } else {
            options[i] = getCustomPanel().resolveApplicationMessage(DEINSTALL_PATCH_OPTION, installedDeltas[i-1]);
          }
        }
        for(int i=0;i<options.length;i++){
          SwLogger.fine("options["+i+"]="+options[i]);
        }
      }

    } else {
      SwLogger.fine("Base only");
      description = getCustomPanel().resolveApplicationMessage(DEINSTALL_BASE_DESC);
      options = new String[1];
      options[0] = getCustomPanel().resolveApplicationMessage(DEINSTALL_BASE_OPTION);
    }
    // The owner check overrides every branch above, and the empty option array leaves nothing to
    // choose.
    if (!checkOwner()) {
      description = getCustomPanel().resolveApplicationMessage(DEINSTALL_WRONG_OWNER_DESC);
      options = new String[0];
    }
    getCustomPanel().setDescription(description);
    return true;
  }

  public void execute() {

    // Silent path: the values come from stored properties, not the UI, and each check aborts the
    // installation with its own message.
    if (getCustomPanel().retrieveValue("system.deinstallOption") == null) {
      getCustomPanel().abortInstallationAndLog("The property system.deinstallOption must be defined");
      return;
    }


    //------------------------------------------
    // DEINSTALL_BASE
    //------------------------------------------

    if (getCustomPanel().retrieveValue("system.deinstallOption").equals("base")) {
      // Index -1 asks checkAdminRights for the base rule, where a non-admin passes only if the
      // base and every patch have uninstallNeedAdmin set to false.
      if (!checkAdminRights(-1)) {
        getCustomPanel().abortInstallationAndLog("Not enough privileges : You need administrative privileges to uninstall the software completely");
        return;
      }

      getCustomPanel().storeValue("system.deinstallVersion", getCustomPanel().retrieveValue("application.base.version"));

    }

    //------------------------------------------
    // DEINSTALL_PATCH
    //------------------------------------------

    else if (getCustomPanel().retrieveValue("system.deinstallOption").equals("delta")) {
      if (ProductUtilities.isPatched(getCustomPanel().getAllValues())) {
        String patch = getCustomPanel().retrieveValue("system.deinstallVersion");
        if (patch != null) {
          // Only the latest patch can be removed, so the requested version, trimmed, must equal
          // the last patch version.
          String lastPatchVersion = ProductUtilities.getLastPatchVersion(getCustomPanel().getAllValues()).trim();
          if (ProductUtilities.lastPatchDeinstallable(getCustomPanel().getAllValues())) {
            if (lastPatchVersion.equals(patch.trim())) {
              // findDeltaIndex gives the patch index used to look up that patch's own
              // uninstallNeedAdmin value.
              if (!checkAdminRights(ProductUtilities.findDeltaIndex(getCustomPanel().getAllValues(), patch))) {
                getCustomPanel().abortInstallationAndLog("Not enough privileges : You need administrative privileges to uninstall " + patch);
                return;
              }
              // HERE WE COMMIT THE PATCH FOR THE NON-INTERRACTIVE MODE
              getCustomPanel().storeValue("system.deinstallVersion", patch.trim());
            }
            else {
              getCustomPanel().abortInstallationAndLog("Property key system.deinstallVersion is not valid ! \n");
            }
          }
          else {
            getCustomPanel().abortInstallationAndLog("The last installed patch (" + lastPatchVersion + ") cannot be removed. You can only remove the complete software.\n");
          }
        }
        else {
          getCustomPanel().abortInstallationAndLog("Property key system.deinstallVersion not set ! \n");
        }
      }
      else {
        getCustomPanel().abortInstallationAndLog("No patch is currently installed. You can only remove the complete software.\n");
      }
    }
    else {
      getCustomPanel().abortInstallationAndLog("Property key system.deinstallOption is invalid ! \n");
    }

  }

  public void entered(){
    // Repeats the owner test from queryEnter and disables Next; if the wizard service fails, this
    // is only logged and the button stays as it was.
    if (!checkOwner()) {
      try {
        WizardService ws = (WizardService) getCustomPanel().getInstallerProxy().getService(ServiceType.WIZARD_SERVICE);
        ws.setNextButtonEnabled(false);
      } catch (ServiceException e) {
        SwLogger.severe("An error occured while disabling the button <Next>." , e);
      }
    }
  }

  public boolean queryExit() {
		// Interactive exit always asks for confirmation; the returned flag decides whether the
		// panel may be left.
		return processUserOption(true);
  }

  public void setCustomPanelUIImpl(CustomPanelUIImpl uiImpl) {
    super.setCustomPanelUIImpl(uiImpl);
    DeinstallWelcomePanel parent = (DeinstallWelcomePanel) getCustomPanel();
    // Preselects the last label when base is not the default and the last patch can be removed;
    // with three options, chosen is set to "2".
    if (!parent.isDefaultIsBase() && lastPatchDeinstallable) {
      uiImpl.setUserInput("chosen", (options.length - 1) + "");
    }
    uiImpl.setUserInput("options", options);
  }

  private boolean processUserOption(boolean askForConfirmation) {
    boolean cont = true;
    // The UI returns the selection as an Integer index into options.
    int chosen = ((Integer )getCustomPanelUIImpl().getUserInput("chosen")).intValue();

		//------------------------------------------
		// DEINSTALL_BASE
		//------------------------------------------

		if (chosen <= 0 && (!((DeinstallWelcomePanel) getCustomPanel()).isOnlyDisplayDelta() || lastPatchDeinstallable == false)) {
			if (!checkAdminRights(-1)) {
				getCustomPanel().setExecutionError("Not enough privileges", "You need administrative privileges to uninstall the software completely");
				return false;
			}
      if(askForConfirmation){
  			cont = userConfirmsDeinstall(getCustomPanel().retrieveValue("application.name"));
  			if(cont){
  	      InstallationLog.info("Deinstalling base version");
  			}
      } else {
        InstallationLog.info("Deinstalling base version");
      }

			getCustomPanel().storeValue("system.deinstallOption", regOptions[0]);
			getCustomPanel().storeValue("system.deinstallVersion", getCustomPanel().retrieveValue("application.base.version"));

		}

		//------------------------------------------
		// DEINSTALL_PATCH
		//------------------------------------------

		else {

      String patchVersion;
      // In full mode the index is shifted by one for the base slot; chosen 2 with deltas
      // ["1.1","1.2"] gives "1.2".
      if(((DeinstallWelcomePanel) getCustomPanel()).isOnlyDisplayDelta()){
        patchVersion = ProductUtilities.getLastPatchVersion(getCustomPanel().getAllValues());
      } else {
        patchVersion = installedDeltas[chosen - 1];
      }
      if (patchVersion == null) {
        SwLogger.severe("Patch version is null.");
      }
      assert (patchVersion != null);

			if (!checkAdminRights(ProductUtilities.findDeltaIndex(getCustomPanel().getAllValues(), patchVersion))) {
				getCustomPanel().setExecutionError("Not enough privileges", "You need administrative privileges to uninstall " + patchVersion);
				return false;
			}

      if(askForConfirmation) {
  			cont = userConfirmsDeinstall("patch " +patchVersion);
  			if(cont){
  	      InstallationLog.info("Deinstalling patch " + patchVersion);
  	      getCustomPanel().storeValue("system.deinstallVersion", patchVersion);
  			}
      } else {
        InstallationLog.info("Deinstalling patch " + patchVersion);
        getCustomPanel().storeValue("system.deinstallVersion", patchVersion);
      }
			// The option is stored as delta on both paths, while the version is stored only after
			// confirmation or when no confirmation is asked.
			getCustomPanel().storeValue("system.deinstallOption", regOptions[1]);
		}
    return cont;
  }


  /**
   * Returns the user's answer; if the interaction service is not available, the removal counts as
   * confirmed.
   */
  protected boolean userConfirmsDeinstall(String pWhat){
    try{
      InteractionService is = (InteractionService)getCustomPanel().getInstallerProxy().getService(ServiceType.INTERACTION_SERVICE);
      return is.getConfirmation(
        getCustomPanel().resolveApplicationMessage(CONFIRM_DEINSTALL_TITLE),
        getCustomPanel().resolveApplicationMessage(CONFIRM_DEINSTALL_MESSAGE, pWhat)
      );
    }catch(ServiceException e){
      // Validated by default
      return true;
    }
  }

  /**
   * An admin always passes. For index 0 or more, that patch's resolved uninstallNeedAdmin must
   * equal "false", ignoring case. For -1, the base and each of the application.patches.count
   * patches must all be "false".
   */
  protected boolean checkAdminRights(int index) {
    DeinstallWelcomePanel parent = (DeinstallWelcomePanel) getCustomPanel();

    if(SecurityServiceFactory.newInstance().getSecurityService().isCurrentUserAdmin()){
      return true;
    }
    if (index >=0) {
      String key = "application.patches[" + index + "].uninstallNeedAdmin";

      return "false".equalsIgnoreCase(parent.resolve(parent.retrieveValue(key)));
    }

    String key = "application.base.uninstallNeedAdmin";
    if (!"false".equalsIgnoreCase(parent.resolve(parent.retrieveValue(key)))) {
      return false;
    }

    int n = 0;
    if (parent.isValueStored("application.patches.count")) {
      try {
        // An unparsable count is logged and leaves n at 0, so no patch flags are checked.
        n = new Integer(parent.retrieveValue("application.patches.count"));
      }
      catch (NumberFormatException nfe) {
        SwLogger.severe("Invalid value for application.patches.count " + parent.retrieveValue("application.patches.count"));
      }
    }
    for (int i = 0; i < n; i++) {
      key = "application.patches[" + i + "].uninstallNeedAdmin";
      if (!"false".equalsIgnoreCase(parent.resolve(parent.retrieveValue(key)))) {
        return false;
      }
    }
    return true;

  }

  protected boolean checkOwner() {
    DeinstallWelcomePanel parent = (DeinstallWelcomePanel) getCustomPanel();
    // Platform value 1 is the Windows case, the same value the panel's other platform checks use.
    boolean isWindows = parent.getPlatform() == 1;

    // The admin bypass applies only outside Windows; on Windows even an admin must match the
    // owner.
    if(SecurityServiceFactory.newInstance().getSecurityService().isCurrentUserAdmin() && !isWindows){
      return true;
    }
    if (parent.isValueStored("application.owner")) {
      String owner = parent.resolve(parent.retrieveValue("application.owner"));
      String currentUser = SecurityServiceFactory.newInstance().getSecurityService().getCurrentUserName();
      if(isWindows){
        // Ignore domain/workgroup if not defined in the related datum
        if(owner.indexOf("\\")<=0 && currentUser.indexOf("\\")>0){
          currentUser = currentUser.substring(currentUser.indexOf("\\")+1);
        }
        return currentUser.equalsIgnoreCase(owner) ;
      }else{
        // Outside Windows the user names must match exactly, case included.
        return currentUser.equals(owner);
      }
    }
    // When no application.owner is stored, any user is accepted.
    return true;
  }
}
