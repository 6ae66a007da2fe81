package com.ellaria.lite.installer.panel;

import com.ellaria.installation.executor.Executor;
import com.ellaria.installation.executor.SimpleCommand;
import com.ellaria.installation.gui.SummaryBeforeInstallationPanelStateImpl;
import com.ellaria.installation.logging.InstallationLog;

import java.awt.Component;
import java.io.File;

/**
 * Implementing the state specific actions of the panel.
 */
public class PDI3SKeySummaryBeforeInstallationPanelStateImpl extends SummaryBeforeInstallationPanelStateImpl {

    /**
     * @see com.ellaria.installation.gui.SummaryBeforeInstallationPanelStateImpl#execute
     */
    @Override
    public void execute() {
        super.execute();
        InstallationLog.info(getCustomPanel().resolveApplicationMessage("logInstallationFolder.summary"));

    }
    
    /**
     * @see com.ellaria.installation.gui.SummaryBeforeInstallationPanelStateImpl#queryExit
     */
    @Override
    public boolean queryExit() {
    	return true;
    }

    // Find the top level component
    protected Component findTopLevel(Component pComponent) {
        Component c = pComponent;
        while (c.getParent() != null) {
            c = c.getParent();
        }
        
        return c;
    }
    
    /**
     * Runs the token check executable to see if there is a token present
     * @return true if token present or check not presently operational
     */
	protected boolean tokenPresent() {
		// Check for a token
    	String exe = getCustomPanel().resolve("?{application.installLocation}?/tmpresources/TokenPresent.exe");
    	if (new File(exe).exists()) {
	        Executor e = new Executor();
	        e.execute(new SimpleCommand(exe));
	        int rc = e.getExitCode();
	        // Exit codes 0, 1 and 2 are expected
	        if (rc != 1 && rc != 2 && rc != 0) {
	        	InstallationLog.warning("Unknown error from TokenPresent.exe " + rc);
	        }
	        return e.getExitCode() != 0;
    	}
    	else {
	        InstallationLog.warning("TokenPresent.exe not present (" + exe + ") - token check not run");
	        return true;
    	}		
	}
	
	protected boolean tokenCheckBypassed() {
        String bypass = getCustomPanel().retrieveValue("installer.lite.bypassTokenCheck");
        
        // Move the bypass value to a private store. Treat as valid if set to true,
        // otherwise 'safenet.install' must be false to bypass the token check
        if (bypass != null) {
        	getCustomPanel().removeValue("installer.lite.bypassTokenCheck");
        	getCustomPanel().storePrivateValue("installer.lite.bypassTokenCheck", bypass);
        }
        boolean ret = getCustomPanel().isValueTrue("installer.lite.bypassTokenCheck");
        
    	if (!ret) {
    		ret = ! getCustomPanel().isValueTrue("safenet.install");
    	}
    	
    	return ret;
	}
}
