package com.ellaria.lite.installer.action;

import com.ellaria.installation.base.BaseCustomAction;
import com.ellaria.installation.base.DataRegistryFactory;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.services.ResourceService;
import com.ellaria.installation.services.ResourceServiceFactory;

import java.io.File;
import java.io.IOException;

/**
 * RestoreCommonResources class extracts common resources
 * that are being used during installation.
 */
public class RestoreCommonResources extends BaseCustomAction {

    /**
     * A flag to indicate if whitelist need to be installed or not.
     */
    private boolean mInstallWhitelist = false;

    /**
     * getInstallWhitelist method returns boolean value which indicates to install 
     * whitelist file.
     * @return flag to indicate reply on whitelist   
     */
    public boolean getInstallWhitelist() {
        return mInstallWhitelist;
    }

    /**
     * setInstallWhitelist method sets boolean value which indicates to install 
     * whitelist file.
     * @param pValue a flag to indicate if whitelist need to be installed or not.
     */
    public void setInstallWhitelist(boolean pValue) {
        mInstallWhitelist = pValue;
    }

    /**
     * Extracts the whitelist file (if requested) and, on Windows, the user group tool
     * to a temporary file.
     */
    @Override
    public void execute() {
        ResourceService resourceService = ResourceServiceFactory.getResourceService();
        String resource = null;
        try {
            if (mInstallWhitelist) {
                resource = "environment whitelist";
                String whiteList = DataRegistryFactory.getDataRegistry().retrieveValue(
                        "system.execution.whitelist");
                if (whiteList != null) {
                    File f = new File(resolve(whiteList));
                    resourceService.writeResourceToFile(
                            "_resources_/orains_inst_env.lst", f);
                }
            }
            if (getPlatform() == 1) {
                resource = "winusergrouptool";
                resourceService
                        .writeResourceToTempFile("_resources_/winusergrouptool.exe");
            }
        } catch (IOException ignore) {
            InstallationLog.warning("Failed to extract resource " + resource);
            InstallationLog.warning(ignore);
        }
    }
}
