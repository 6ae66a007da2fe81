/*
 * Installs the 64-bit Visual C++ runtime on Windows by running a redistributable installer
 * silently. The installer path comes from the SWINS_REDIST_PACKAGE environment variable when it is
 * set; otherwise the bundled resource is written to a temp file. Exit codes 0, 1638 and 3010 count
 * as success and clear firstTime. Any other outcome is reported in the finally block, either by
 * aborting or by logging a warning with an optional dialog.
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

public class InstallRedistPackAction extends BaseCustomAction
{
    /**
     * Resource path given to writeResourceToTempFile. It can be replaced through setCustomPackage
     * and is ignored whenever the environment variable is set.
     */
    private String mCustomPackage = "_internal_/vcredist_x64.exe";
    
    /**
     * When true, a failure aborts the installation instead of producing a warning.
     */
    private boolean mAbortOnError = false;
    
    /**
     * Stays true until an accepted exit code is seen. A later call after a failure retries the
     * install, while a call after success returns at once.
     */
    private boolean firstTime = true;
    
    public void execute()
    {
        // Other platforms return before any work, so firstTime stays true and no title update
        // happens.
        if (!BootstrapUtilities.Platform.WINDOWS.equals(BootstrapUtilities.getPlatform()))
        {
            return;
        }

        if (!firstTime)
        {
            return;
        }

        updateTitle("Installing Microsoft Visual C++ Runtime Libraries 64-bit");
        
        //install visual C++ runtime...
        boolean inError = false;
        boolean failedToLaunch = false;
        boolean failedToLoad = false;
        // Only set in the branch for an unaccepted exit code. The launch and load failures replace
        // the message text, so the generic message only ever shows a real installer code.
        int exitCode = 0;
            
        try
        {
            // check if SWINS_REDIST_PACKAGE is set and use it instead of the custom package
            File vcredist;
            // The environment value takes precedence, and in that case mCustomPackage is never
            // extracted.
            if (System.getenv("SWINS_REDIST_PACKAGE") != null)
            {
                vcredist = new File( System.getenv("SWINS_REDIST_PACKAGE"));
            }
            else
            {
                ResourceService rs = ResourceServiceFactory.getResourceService();
                vcredist = rs.writeResourceToTempFile(mCustomPackage);
            }
            Executor exec = new Executor();
            
            // The path is quoted so spaces in it stay one argument. A false return is treated as a
            // launch failure, which is separate from a nonzero exit code.
            if (!exec.execute(new SimpleCommand("\"" + vcredist.getAbsolutePath() + "\" /install /quiet /norestart")))
            {
                inError = true;
                failedToLaunch = true;
            }
            else if (exec.getExitCode() == 0)
            {
                firstTime = false;
                InstallationLog.info("Successfully installed Microsoft Visual C++ Runtime Libraries (64-bit)");
            }
            else if (exec.getExitCode() == 1638)
            {
                // a newer version is already installed
                firstTime = false;
                InstallationLog.info("Skipped installation of Microsoft Visual C++ Runtime Libraries (64-bit) : newer version already present");
            }
            else if (exec.getExitCode() == 3010)
            {
                // installed, a reboot is required
                firstTime = false;
                InstallationLog.info("Successfully installed Microsoft Visual C++ Runtime Libraries (64-bit) : reboot required");
            }
            else
            {
                exitCode = exec.getExitCode();
                inError = true;
            }
        }
        catch (IOException e)
        {
            InstallationLog.debug(e);
            inError = true;
            failedToLoad = true;
        }
        finally
        {
            // Runs after the IOException handler too, which has set failedToLoad. The three
            // failure kinds are mutually exclusive, so at most one message override applies.
            if (inError)
            {
                //there was an error, report it
                String message = "Failed to install the Visual C++ Runtime Libraries 64-bit(" + exitCode + ").";
                if (failedToLaunch)
                {
                    message = "Failed to start the installation of the Visual C++ Runtime Libraries 64-bit.";
                }
                if (failedToLoad)
                {
                    message = "Failed to load resource for Microsoft Visual C++ Runtime Libraries 64-bit";
                }
                
                if (mAbortOnError)
                {
                    abortInstallationAndLog(message);
                }
                else
                {
                    // The dialog appears only outside silent mode. A ServiceException while
                    // fetching the interaction service is only logged, and the warning below is
                    // still recorded.
                    if (!InstallationMode.SILENT.equals(BootstrapUtilities.getInstallationMode()))
                    {
                        try
                        {
                            InteractionService is = (InteractionService) getInstallerProxy().getService(ServiceType.INTERACTION_SERVICE);
                            is.showMessage("Failed to Install Visual C++ Runtime Libraries 64-bit", "This may prevent the installation from behaving correctly.");
                        }
                        catch (ServiceException se)
                        {
                            InstallationLog.debug(se);
                        }
                    }
                    warningInstallationAndLog(message);
                }
            }
        }
    }

    /**
     * @return Returns the customPackage.
     */
    public String getCustomPackage()
    {
        return mCustomPackage;
    }

    /**
     * @param pCustomPackage
     *            The customPackage to set.
     */
    public void setCustomPackage(String pCustomPackage)
    {
        mCustomPackage = pCustomPackage;
    }
}
