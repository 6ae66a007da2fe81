package com.ellaria.lite.installer.panel;

import com.ellaria.installation.base.BaseCustomPanelStateImpl;
import com.ellaria.installation.base.CustomPanelUIImpl;

/**
 * Implements state specific implementation of the panel.
 */
public class PDI3SKeyWelcomePanelStateImpl extends BaseCustomPanelStateImpl {

    private static final String IKEY_KEY = "SOFTWARE\\Rainbow Technologies\\iKey\\iKey Installed Packages\\iKey Driver";
    
    /**
     * Constructor for state implementation.
     */
    public PDI3SKeyWelcomePanelStateImpl() {
        super();
    }

    /**
     * @see com.ellaria.installation.base.BaseCustomPanelStateImpl#execute
     */
    public void execute() {
    	
		// Always set application key to swifttokenclient7
    	getCustomPanel().storeValue("application.key", "swifttokenclient7");
    	getCustomPanel().storeValue("system.installOption", "base");
    	
    	// If SafeNet hasn't explicitly been referenced in the static
    	// properties used for this installation then store as true.
    	String safeNetInstall = getCustomPanel().resolve(getCustomPanel().retrieveValue("safenet.install"));
    	if (safeNetInstall == null || safeNetInstall.trim().isEmpty()) {
    		getCustomPanel().storeValue("safenet.install", "true");
    	}
    	// Swift client is always installed.
    	getCustomPanel().storeValue("swift.install", "true");

        // If configure.browser hasn't explicitly been referenced in the static
    	// properties, then store as true.
        String configureBrowzer = getCustomPanel().resolve(getCustomPanel().retrieveValue("configure.browser"));
    	if (configureBrowzer == null || configureBrowzer.trim().isEmpty()) {
    	    getCustomPanel().storeValue("configure.browser", "true");
    	}
        
        // If import.ca.cert hasn't explicitly been referenced in the static
    	// properties, then store as true.
        String importCaCert = getCustomPanel().resolve(getCustomPanel().retrieveValue("import.ca.cert"));
    	if (importCaCert == null || importCaCert.trim().isEmpty()) {
    	    getCustomPanel().storeValue("import.ca.cert", "true");
    	}
    	
        super.execute();
        
        // Make the installation run in silent mode.
        getCustomPanel().storePrivateValue("installer.silentMode", "true");
    }

    /** @see com.ellaria.installation.base.BaseCustomPanelStateImpl#queryEnter */
    public boolean queryEnter() {
        return true;
    }

    /** 
     * @see com.ellaria.installation.base.BaseCustomPanelStateImpl#setCustomPanelUIImpl 
     */
    public void setCustomPanelUIImpl(CustomPanelUIImpl pImpl) {
        super.setCustomPanelUIImpl(pImpl);
    }
    
    /**
     * @see com.ellaria.installation.base.BaseCustomPanelStateImpl#queryExit
     */
    public boolean queryExit() {
    	
    	return true;
    }
}
