package com.ellaria.lite.installer.panel;

import com.ellaria.installation.base.BaseCustomPanel;
import com.ellaria.installation.base.CustomPanelUIImpl;
import com.ellaria.installation.base.DataRegistry;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.RegistryService;
import com.ellaria.installation.services.RegistryServiceFactory;
import com.ellaria.installation.services.ShortCutService;
import com.ellaria.installation.services.ShortCutServiceFactory;
import com.ellaria.lite.installer.test.CheckPdiInstalled;
import com.ellaria.lite.installer.test.CheckSacInstalled;
import com.ellaria.lite.installer.util.InitState;

/**
 * Welcome panel for SACIntegration.
 */
public class PDI3SKeyWelcomePanel extends BaseCustomPanel {

    /** Flag for whether initialized. */
    private boolean initialized = false;
    /**
     * Static reference to the first instance created.
     */
    private static PDI3SKeyWelcomePanel instance = null;
    
    /**
     * Constructor for the panel.
     *
     */
    public PDI3SKeyWelcomePanel() {
        super();
        init();
        if (instance == null) {
            instance = this;
        }
    }

    /**
     * Constructor passing data registry.
     *
     * @param pDataRegistry the data registry
     * @param pPlatform     the platform
     */
    public PDI3SKeyWelcomePanel(DataRegistry pDataRegistry,
                                int pPlatform) {
        super(pDataRegistry, pPlatform);
        init();
    }

    /**
     * Replace all occurrences of system properties found in the message.
     *
     * @param pS the key, whose value will be extracted from the properties
     *
     * @return the message with the substitutions made.
     *
     * @see com.ellaria.installation.base.BaseCustomPanel#resolveApplicationMessage
     */
    public String resolveApplicationMessage(String pS) {
    	return super.resolveApplicationMessage(resolve(super.resolveApplicationMessage(pS)));
    }
    
    private void init() {

        RegistryService registryService = RegistryServiceFactory.getInstance().getRegistryService();
        // Registry root 1
        String commonMenu = registryService.getStringValue(1,
        								"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders", 
        								"Common Programs");
        SwLogger.info(commonMenu);
        storeValue("system.commonMenu", commonMenu);
        
        // Set the localized title.
        this.setTitle(InitState.dataRegistry.resolveApplicationMessage("welcomePanel.title"));
        
        ShortCutService service =
            ShortCutServiceFactory.getInstance().getShortCutService();
       
        storeValue("system.programFiles", System.getenv("ProgramFiles"));
        storeValue("system.desktop", service.getDesktopFolder());
        storeValue("system.allUsersStartMenu", service.getAllUserStartMenuFolder());
        storeValue("system.allUsersStartupMenu", service.getAllUserStartupMenuFolder());
        storeValue("system.startMenu", service.getStartMenuFolder());
        
    	storeValue("os.name", System.getProperty("os.name"));
    	storeValue("os.version", System.getProperty("os.version"));
    
    }

    /** @see com.ellaria.installation.base.AbstractCustomPanel */
    public void initialize() {
        super.initialize();
        if (!initialized) {
            CustomPanelUIImpl cp = super.getSwingImplementation();
            if (cp != null && cp instanceof PDI3SKeyWelcomePanelSwingImpl) {
            	PDI3SKeyWelcomePanelSwingImpl swimp =
            		(PDI3SKeyWelcomePanelSwingImpl)cp;
            	swimp.setStrings(needToInstallSac(), isSwiftTokenInstalled());
                initialized = true;
            }
        }
    }
    
    /**
     * Determines whether a previous version of the Swift token is installed
     * @return boolean true if installed
     */
    protected boolean isSwiftTokenInstalled() {
    	return CheckPdiInstalled.isPreviousVersion();
    }
    
	/**
	 * Tests if the user needs to install SafeNet Authentication client
	 * based on whether it's needed and whether it's already installed.
	 * @return sacState
	 */ 
    private CheckSacInstalled.sacState needToInstallSac() {
    	String sacInstalled = CheckSacInstalled.sacVersionInstalled();
    	CheckSacInstalled.sacState installSac =
    		CheckSacInstalled.getSacInstalledState(sacInstalled);
    	if (sacInstalled == null) {
    		sacInstalled = "";
    	}
    	// Store in properties for reference later
    	storeValue("installed.sac.version", sacInstalled);
    	return installSac;
    }

    /**
     * @see com.ellaria.installation.base.AbstractCustomPanel#queryEnter
     */
    public boolean queryEnter() {
        boolean ret = super.queryEnter();
        
        return ret;
    }

    /** @see com.ellaria.installation.base.BaseCustomPanel */
    public boolean queryExit() {
    	CustomPanelUIImpl cp = super.getSwingImplementation();
        if (cp != null && cp instanceof PDI3SKeyWelcomePanelSwingImpl) {
        	PDI3SKeyWelcomePanelSwingImpl swimp =
        		(PDI3SKeyWelcomePanelSwingImpl)cp;
        	swimp.setProperties();
        }
        
        return super.queryExit();
    }
    
    /*
     * @see com.ellaria.installation.base.BaseCustomPanel#getApplicationNameKey()
     */
    public String getApplicationNameKey() {
        InstallationLog.debug("getApplicationNameKey: ");
        return "true";
    }
}
