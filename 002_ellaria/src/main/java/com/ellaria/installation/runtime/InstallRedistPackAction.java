/*
 * Installs the Visual C++ runtime on Windows by running a bundled or externally supplied installer
 * quietly, and optionally a 64-bit installer afterwards. Each run maps the installer's launch
 * result and exit code to success or to a failure message. A failure either aborts the
 * installation or logs a warning, after showing a dialog when not in silent mode. The firstTime
 * flag makes repeated execute calls on the same instance skip once an installer has succeeded.
 */
package com.ellaria.installation.runtime;

import com.ellaria.installation.base.BaseCustomAction;
import com.ellaria.installation.base.InstallationMode;
import com.ellaria.installation.base.ServiceException;
import com.ellaria.installation.base.ServiceType;
import com.ellaria.installation.executor.Executor;
import com.ellaria.installation.executor.SimpleCommand;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.services.InteractionService;
import com.ellaria.installation.services.ResourceService;
import com.ellaria.installation.services.ResourceServiceFactory;
import com.ellaria.installation.util.BootstrapUtilities;

import java.io.File;
import java.io.IOException;

public class InstallRedistPackAction extends BaseCustomAction {
	/**
	 * Resource path of the 32-bit installer; ignored when SWINS_REDIST_PACKAGE is set.
	 */
	private String mCustomPackage = "_internal_/vcredist_x86.exe";
	private String mCustomPackage64bits = "_internal_/vcredist_x64.exe";
	private boolean mAbortOnError = false;
	/**
	 * Cleared when either installer exits with 0 or 3010, so later execute calls skip all work. A
	 * failure leaves it true, so a later call retries.
	 */
	private boolean firstTime = true;
	private boolean mIs64bitsRequested = false;
	
	@Override
	public void execute() {
		if (!BootstrapUtilities.Platform.WINDOWS.equals(BootstrapUtilities.getPlatform())) {
			// Install redist pack is a Windows function only, skip it
			return;
		}

		if (!firstTime) {
			//Already installed successfully by an earlier run
			return;
		}
		
		updateTitle("Installing Microsoft Visual C++ Runtime Libraries");
		
		// inError marks any failure; failedToLaunch and failedToLoad pick which message is
		// reported in the finally block.
		boolean inError = false;
		boolean failedToLaunch = false;
		boolean failedToLoad = false;
		File vcredist;
		int exitCode = 0;
		try
		{
			// The variable names an existing installer that is run in place, with no resource
			// extraction; only the 32-bit step honours it.
			if (System.getenv("SWINS_REDIST_PACKAGE") != null) {
				vcredist = new File(System.getenv("SWINS_REDIST_PACKAGE"));
			} else {
				ResourceService rs = ResourceServiceFactory.getResourceService();			
				vcredist = rs.writeResourceToTempFile(mCustomPackage);
			}				
			Executor exec = new Executor();
			// The path is quoted so spaces in the temp or override path survive the command line,
			// and /q asks the installer to run quietly.
			if (!exec.execute(new SimpleCommand("\"" + vcredist.getAbsolutePath() + "\" /q"))) {
				//Failed to execute
				inError = true;
				failedToLaunch = true;
			} else {
				int exit = exec.getExitCode();
				if (exit == 0) { //Successfully installed
					firstTime = false;
					InstallationLog.info("Successfully installed Microsoft Visual C++ Runtime Libraries");					
				}
				else if (exit == 3010) //Successfully installed but reboot required
				{
					firstTime = false;
					InstallationLog.info("Successfully installed Microsoft Visual C++ Runtime Libraries; reboot required");
				}	
				else
				{
					// Only this branch sets exitCode, so for example an exit of 1 reports "Failed
					// to install the Visual C++ Runtime Libraries (1).".
					exitCode = exit;
					inError = true;
				}
			}			
		} 
		catch (IOException e) {
			InstallationLog.debug(e);
			inError = true;
			// Covers failure to write the bundled resource to a temp file.
			failedToLoad = true;
		} finally {
			// The default message carries the exit code; a launch or load failure replaces it with
			// a fixed text.
			if (inError) {
				String message = "Failed to install the Visual C++ Runtime Libraries (" + exitCode + ").";
				if (failedToLaunch) {
					message = "Failed to start the installation of the Visual C++ Runtime Libraries.";
				}
				if (failedToLoad) {
					message = "Failed to load resource for Microsoft Visual C++ Runtime Libraries";
				}
				// Aborting stops the installation; otherwise the failure is only a warning and
				// execution continues to the 64-bit step.
				if (mAbortOnError) {
					abortInstallationAndLog(message);					
				} else {
					// A ServiceException from the dialog is swallowed so the warning below is
					// still logged.
					if (!InstallationMode.SILENT.equals(BootstrapUtilities.getInstallationMode())) {
						try {
							InteractionService is = 
								(InteractionService) getInstallerProxy().getService(ServiceType.INTERACTION_SERVICE);
							is.showMessage("Failed to Install Visual C++ Runtime Libraries", "This may prevent the installation from behaving correctly.");
						} catch (ServiceException se) { //NOPMD
							//Swallow exception and allow the show to continue 
						}
					}
					warningInstallationAndLog(message);
				}
			}
		}

		// Runs regardless of whether the 32-bit step succeeded, and always uses the bundled
		// resource.
		if (mIs64bitsRequested) {
			updateTitle("Installing Microsoft Visual C++ Runtime Libraries 64-bit");
			
		    // Reset so flags and the exit code from the 32-bit step cannot leak into the 64-bit
		    // message.
		    inError = false;
		    failedToLaunch = false;
		    failedToLoad = false;
		    exitCode = 0;
		    try {
		        ResourceService rs = ResourceServiceFactory.getResourceService();          
		        vcredist = rs.writeResourceToTempFile(mCustomPackage64bits);                
		        Executor exec = new Executor();
		        if (!exec.execute(new SimpleCommand("\"" + vcredist.getAbsolutePath() + "\" /q"))) {
					//Failed to execute
					inError = true;
					failedToLaunch = true;
		        } else {
		        	int exit = exec.getExitCode();
		        	if (exit == 0) { //Successfully installed
						// A 64-bit success also clears firstTime, even if the 32-bit step failed.
						firstTime = false;
						InstallationLog.info("Successfully installed Microsoft Visual C++ Runtime Libraries 64-bit");          	
		        	}
		        	else if (exit == 3010) //Successfully installed but reboot required
		        	{
						firstTime = false;
						InstallationLog.info("Successfully installed Microsoft Visual C++ Runtime Libraries 64-bit; reboot required");
		        	}	
		        	else
		        	{
		        		exitCode = exit;
		        		inError = true;
		        	}		
		        }	
		    } catch (IOException e) {
		    	InstallationLog.debug(e);
		    	inError = true;
		    	failedToLoad = true;
		    } finally {
				if (inError) {
					String message = "Failed to install the Visual C++ Runtime Libraries 64-bit (" + exitCode + ").";
					if (failedToLaunch) {
						message = "Failed to start the installation of the Visual C++ Runtime Libraries 64-bit.";
					}
					if (failedToLoad) {
						message = "Failed to load resource for Microsoft Visual C++ Runtime Libraries 64-bit";
					}
					if (mAbortOnError) {
						abortInstallationAndLog(message);					
					} else {
						if (!InstallationMode.SILENT.equals(BootstrapUtilities.getInstallationMode())) {
							try {
								InteractionService is = 
									(InteractionService) getInstallerProxy().getService(ServiceType.INTERACTION_SERVICE);
								is.showMessage("Failed to Install Visual C++ Runtime Libraries 64-bit", "This may prevent the installation from behaving correctly.");
							} catch (ServiceException se) { //NOPMD
								//Swallow exception and allow the show to continue 
							}
						}
						warningInstallationAndLog(message);
					}
				} 
		    }
		}
	}

	public void setIs64bitsRequested(boolean is64bitsRequested) {
		mIs64bitsRequested = is64bitsRequested;
	}
	
	public String getCustomPackage() {
		return mCustomPackage;
	}
	/**
	 * Takes effect only when SWINS_REDIST_PACKAGE is unset, because the override path bypasses the
	 * resource.
	 */
	public void setCustomPackage(String pCustomPackage) {
		mCustomPackage = pCustomPackage;
	}
}
