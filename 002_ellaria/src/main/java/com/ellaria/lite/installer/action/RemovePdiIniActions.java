/*
 * Removes installation traces in a fixed order: the PDI folder, the U2A_TLS_PROTOCOL and PDI_HOME
 * environment variables, the HashOffBoard value under the SAC Crypto key, and a start menu folder.
 * Each step catches and logs its own exceptions, so a failure in one step does not stop the later
 * ones. The registry and shortcut services are kept in static fields and created on first use. The
 * registry service exists only when GenUtil.os() returns 1, and every registry step skips its
 * registry work when it is null.
 */
package com.ellaria.lite.installer.action;

import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.EnvVariableService;
import com.ellaria.installation.services.EnvVariableServiceFactory;
import com.ellaria.installation.services.RegistryService;
import com.ellaria.installation.services.RegistryServiceFactory;
import com.ellaria.installation.services.ShortCutService;
import com.ellaria.installation.services.ShortCutServiceFactory;
import com.ellaria.util.FileUtils;
import com.ellaria.util.GenUtil;

import java.io.File;

/**
 * Action to remove the PDI folders, environment variables, registry values and start menu entries.
 * 
 */
public class RemovePdiIniActions extends AbstractPdiAction {

    /**
     * Shared by every call through win32RegSvc(); removeSacRegistry changes its mode, so the mode
     * has to be restored after that use.
     */
    private static RegistryService win32RegService = null;
    private static ShortCutService shortcutService = null;

    @Override
    public void execute() {

        // removeSacRegistry runs before removePdiHome, and its finally block returns the shared
        // registry service to 32-bit mode, so the later lookups use the same view that
        // removeU2ATlsEnv used.
        removePdiFolders();
        removeU2ATlsEnv();
        removeSacRegistry();
        removePdiHome();
        removeStartMenu();
    }

    /**
     * Remove PDI folders.
     */
    public void removePdiFolders() {
        try {
            initFolders();

            if (getPdiFolder() != null && getPdiFolder().exists()) {
                InstallationLog.warning("PDI files are deleted from " + getPdiFolder());
                // The folder is emptied first because File.delete() fails on a non-empty
                // directory; a failed delete is only logged.
                removeAllFiles(getPdiFolder());
                final boolean isDeleted = getPdiFolder().delete();
                if (!isDeleted && null != getPdiFolder()) {
                    SwLogger.severe("Unable to delete file: " + getPdiFolder().getName());
                }
            }
        } catch (Exception ex) {
            InstallationLog.error("Exception occurred while removing pdi directory."
                + " Exception=" + ex);
        }
    }

    /**
     * removing env variable
     */
    public void removePdiHome() {
        try {
            EnvVariableService envVariableService =
                EnvVariableServiceFactory.getInstance().getEnvVariableService();
            InstallationLog.info("Removing env variable PDI_HOME");
            envVariableService.removeEnvVariable("PDI_HOME");
            // The environment-service removal always runs. The Session Manager\Environment value
            // is deleted as well only when a registry service exists and valueExists returns
            // exactly 1; otherwise a warning is logged.
            if (null != win32RegSvc() && win32RegSvc().valueExists(1,
                    "SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment", "PDI_HOME") == 1) {
                InstallationLog.info("Removing PDI_HOME from registry");
                
                win32RegSvc().deleteValue(1,
                    "SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment", "PDI_HOME");
            } else {
                InstallationLog.warning("PDI_HOME is unset");
            }
        } catch (Exception ex) {
            InstallationLog.error("Exception occurred while removing PDI_HOME env variable."
                + " Exception=" + ex);
        }
    }

    /**
     * Removing U2A TLS Protocol Version
     */
    public void removeU2ATlsEnv() {
        try {
            EnvVariableService envVariableService =
                EnvVariableServiceFactory.getInstance().getEnvVariableService();
            InstallationLog.info("Removing env variable U2A_TLS_PROTOCOL");
            // Uses the same two-stage removal as removePdiHome, here for U2A_TLS_PROTOCOL.
            envVariableService.removeEnvVariable("U2A_TLS_PROTOCOL");
            if (null != win32RegSvc() && win32RegSvc().valueExists(1,
                    "SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment", "U2A_TLS_PROTOCOL") == 1) {
                InstallationLog.info("Removing PDI_HOME from registry");
                
                win32RegSvc().deleteValue(1,
                    "SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment", "U2A_TLS_PROTOCOL");
            } else {
                InstallationLog.warning("U2A_TLS_PROTOCOL is unset");
            }
        } catch (Exception ex) {
            InstallationLog.error("Exception occurred while removing U2A_TLS_PROTOCOL env variable."
                + " Exception=" + ex);
        }
    }
    
    /**
     * Created on the first call and reused afterwards; unlike win32RegSvc, this getter is not
     * synchronized.
     */
    public static ShortCutService shortcutSvc() {
        if (shortcutService == null) {
            shortcutService = ShortCutServiceFactory.getInstance().getShortCutService();
        }
        return shortcutService;
    }
    
    public void removeStartMenu() {
        try {
        File programFolderF = new File(shortcutSvc().getAllUserStartupMenuFolder());
        // The target is a sibling of the all-users startup folder, made from that folder's parent
        // plus a fixed folder name.
        String programFolder = programFolderF.getParent();
        String swiftFolder = programFolder + File.separator + "Swift Token Client";
        FileUtils.deleteDirectory(swiftFolder, true);
        
        } catch (Exception e) {
            InstallationLog.error("Exception occurred while removing start menu"
                    + " Exception=" + e);
        }
    }
    
    public void removeSacRegistry() {
        try {
            InstallationLog.info("Removing reg variable HashOffBoard");
            if (null != win32RegSvc()) {
                InstallationLog.info("Removing HashOffBoard from registry start");
                // The default 32-bit view is checked first; only when the value is absent there is
                // the service switched to the 64-bit view and checked again.
                if (win32RegSvc().valueExists(1,
                        "SOFTWARE\\SafeNet\\Authentication\\SAC\\Crypto", "HashOffBoard") == 1) {
                    InstallationLog.info("Removing HashOffBoard from registry32bit");
                    win32RegSvc().deleteValue(1,
                            "SOFTWARE\\SafeNet\\Authentication\\SAC\\Crypto", "HashOffBoard"); 
                } else {
                    win32RegSvc().setMode(RegistryService.Mode.b64_bit);
                    if (win32RegSvc().valueExists(1,
                            "SOFTWARE\\SafeNet\\Authentication\\SAC\\Crypto", "HashOffBoard") == 1) {
                        InstallationLog.info("Removing HashOffBoard from registry64bit");
                        win32RegSvc().deleteValue(1,
                            "SOFTWARE\\SafeNet\\Authentication\\SAC\\Crypto", "HashOffBoard"); 
                    } else{
                        InstallationLog.info("Removing HashOffBoard failed");
                    }
                }  
            }
            InstallationLog.warning("HashOffBoard is unset");
        } catch (Exception ex) {
            InstallationLog.error("Exception occurred while removing HashOffBoard env variable."
                + " Exception=" + ex);
        } finally {
            // Restores 32-bit mode even after an exception, because the service instance is static
            // and shared with the other steps.
            if (null != win32RegSvc()) {
                win32RegSvc().setMode(RegistryService.Mode.b32_bit);
            }
        }
    }
    /**
    *
    * @return registry service for Win32
    */
   public static synchronized RegistryService win32RegSvc() {
       // On any OS type other than 1 no service is created and null is returned, and each caller
       // in this class checks for that before use.
       if (GenUtil.os() != 1) {
           return null;
       }

       // The method is synchronized, so concurrent first calls still create a single shared
       // instance.
       if (win32RegService == null) {
           win32RegService = RegistryServiceFactory.getInstance().getRegistryService();
       }
       return win32RegService;
   }
}
