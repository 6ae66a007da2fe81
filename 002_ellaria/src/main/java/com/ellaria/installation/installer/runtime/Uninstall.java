package com.ellaria.installation.installer.runtime;

import com.ellaria.installation.base.DataRegistryFactory;
import com.ellaria.installation.base.InstallationMode;
import com.ellaria.installation.installer.model.project.Project;
import com.ellaria.installation.installer.model.project.ProjectFactory;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.util.BootstrapUtilities;

import java.io.InputStream;
import java.util.Properties;

/**
 * The Uninstall class is the entry point of the uninstaller.
 */
public class Uninstall
{
    /**
     * Load the project model and the stored install location, then create and
     * start an uninstallation runtime.
     * @param pArgs A String array containing all of the arguments provided to the runtime;
     */
    public static void main(String[] pArgs)
    {
        if(InstallationMode.GUI.equals(BootstrapUtilities.getInstallationMode()))
        {
            InstallationLog.info("Uninstaller started by " + System.getProperty("user.name"));
        }
        else
        {
            InstallationLog.info("Uninstaller started silently by " + System.getProperty("user.name"));
        }
        
        if(SwLogger.getEncryptedOutputFilename() != null)
        {
            InstallationLog.info("Debugging information will be stored in [" + SwLogger.getEncryptedOutputFilename() + "]");
        }
        
        /* Turn off command echoing on Windows */
        if(BootstrapUtilities.Platform.WINDOWS.equals(BootstrapUtilities.getPlatform()))
        {
            BootstrapUtilities.addExecutionCommand("@echo off");
        }
        
        ClassLoader ccl = Thread.currentThread().getContextClassLoader();
        InputStream in = ccl.getResourceAsStream("_internal_/project");
        if(in == null)
        {
            SwLogger.severe("No installation data model found. Uninstaller archive is corrupt.");
            BootstrapUtilities.exit(1);
        }
        
        // Create the model and load data
        try
        {
            Project p = new ProjectFactory().createProject(in);
            Properties prop = new Properties();
            prop.load(ccl.getResourceAsStream("_internal_/dataRegistry"));
            DataRegistryFactory.getDataRegistry().storeValue("application.installLocation",
                                                             prop.getProperty("application.installLocation"));
            Runtime r = new UninstallationRuntime(p, BootstrapUtilities.getInstallationMode());
            r.start();
            
            if(BootstrapUtilities.getInstallationMode() == InstallationMode.SILENT)
            {
                BootstrapUtilities.exit();
            }
        }
        catch(Exception e)
        {
            SwLogger.severe("Exception in main()", e);
            SwLogger.severe(e.getMessage());
            // The exception has been logged, so just exit
            BootstrapUtilities.exit(1);
        }
    }
}
