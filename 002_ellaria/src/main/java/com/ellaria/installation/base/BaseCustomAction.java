package com.ellaria.installation.base;

import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.ProgressService;
import com.ellaria.installation.services.WizardService;
import com.ellaria.installation.util.BootstrapUtilities;

/**
 * The base class for all custom actions.
 * Provides the following additional functionality. 
 *  Progress
 *  Title updates
 */ 
public abstract class BaseCustomAction extends BaseInstallationComponent implements CustomAction {
	//----------------------------------------------------------------------------------------------------
	//----------------------------------------------------------------------------------------------------
	/**
	 * Creates an empty custom action with default data registry.
	 */
	public BaseCustomAction() {
		super();
	}

	//----------------------------------------------------------------------------------------------------
	/**
	 * Creates an empty custom action with specified data registry.
	 * @param pDataRegistry The data registry to use.
	 */
	public BaseCustomAction(DataRegistry pDataRegistry, int pPlatform) {
		super(pDataRegistry, pPlatform);
	}

	//----------------------------------------------------------------------------------------------------
	/**
	 * Execute this custom action
	 */
	
	public abstract void execute();

	//----------------------------------------------------------------------------------------------------
	/**
	 * Runs execute(), recording any failure as an installation error.
	 */

	protected void callExecute()
	{
		if (consoleDebuggingOn()) {
			System.out.println(getClass().getName()+".execute() : starting");
		}
		try {
            execute();
        } catch (Throwable t) {
        	SwLogger.severe("Exception in execute()", t);
        	storeValue("system.errorLevel", "error");
        	storeValue("system.errorMessage", t.getMessage());
			InstallationLog.error(t);
        }
		if (consoleDebuggingOn()) {
			System.out.println(getClass().getName()+".execute() : finished");
		}
	}

	//----------------------------------------------------------------------------------------------------
	/**
	 * Always returns -1 as no progress will be tracked.
	 * @return -1.
	 */
	public int getEstimatedTimeToComplete()
	{
		return -1;
	}
	
	//----------------------------------------------------------------------------------------------------
	/**
	 * Called to determine percentage busy with action.
	 * Always returns 0 as progress is not tracked.
	 * @return 0.
	 */

	public int getPercentageComplete()
	{
		return 0;
	}

	//----------------------------------------------------------------------------------------------------
	/**
	 * Returns false, signifying UI mode.
	 *
	 * @return False, signifying UI mode.
	 */
	public boolean isSilentMode()
	{
		return false;
	}
    
    // Updates the progress/details messages displayed by the installer
    // according to the provided values.
    
    public void updateProgress(int pPercentage, String pDetails) {
        try{
            ProgressService ps = (ProgressService)getInstallerProxy().getService(ServiceType.PROGRESS_SERVICE);
            ps.setDetails(pDetails);
            ps.setProgress(pPercentage);
        } catch (ServiceException e) {
            SwLogger.warning("Service exception while setting progress",e);
        } 
    }
    
    public void updateTitle(String pTitle) {
        this.setTitle(pTitle);
		if(!InstallationMode.SILENT.equals(BootstrapUtilities.getInstallationMode())){
            try{
                WizardService ws = (WizardService)getInstallerProxy().getService(ServiceType.WIZARD_SERVICE);
                ws.updateTitle(pTitle);
            } catch (Exception e) {
                SwLogger.warning("Service exception while updating title",e);
            }
		}
    }
}
