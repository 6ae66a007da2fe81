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
 * Welcome panel; stores system folders in the data registry and shows the
 * installed state of SafeNet SAC and SwiftToken.
 * 
 */
public class PDIWelcomePanel extends BaseCustomPanel {

	private boolean initialized = false;
	private static PDIWelcomePanel instance = null;

	/**
	 * default constructor
	 */
	public PDIWelcomePanel() {
		init();

		if (instance == null) {
			instance = this;
		}
	}

	/**
	 * Constructor
	 * 
	 * @param pDataRegistry
	 *            The data registry for this panel.
	 * @param pPlatform
	 *            The platform for this panel.
	 */
	public PDIWelcomePanel(DataRegistry pDataRegistry, int pPlatform) {
		super(pDataRegistry, pPlatform);
		init();
	}

	public String resolveApplicationMessage(String pS) {
		return (super.resolveApplicationMessage(resolve((super.resolveApplicationMessage(pS)))));
	}

	/**
	 * Initialise the class
	 */
	private void init() {

		RegistryService registryService = RegistryServiceFactory.getInstance().getRegistryService();
		String commonMenu = registryService.getStringValue(1,
				"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders", "Common Programs");
		SwLogger.info(commonMenu);
		storeValue("system.commonMenu", commonMenu);

		setTitle(InitState.dataRegistry.resolveApplicationMessage("welcomePanel.title"));

		ShortCutService service = ShortCutServiceFactory.getInstance().getShortCutService();
		storeValue("system.programFiles", System.getenv("ProgramFiles"));
		storeValue("system.desktop", service.getDesktopFolder());
		storeValue("system.allUsersStartMenu", service.getAllUserStartMenuFolder());
		storeValue("system.allUsersStartupMenu", service.getAllUserStartupMenuFolder());
		storeValue("system.startMenu", service.getStartMenuFolder());
		storeValue("os.name", System.getProperty("os.name"));
		storeValue("os.version", System.getProperty("os.version"));
	}

	public void initialize() {
		super.initialize();
		if (!initialized) {
			CustomPanelUIImpl cp = super.getSwingImplementation();
			if (cp != null && cp instanceof PDIWelcomePanelSwingImpl) {
				PDIWelcomePanelSwingImpl swimp = (PDIWelcomePanelSwingImpl) cp;

				swimp.setStrings(needToInstallSac(), isSwiftTokenInstalled());
				initialized = true;
			}
		}
	}

	/**
	 * Is SwiftToken installed.
	 * 
	 * @return true if SwiftToken is installed. false otherwise
	 */
	protected boolean isSwiftTokenInstalled() {
		return (CheckPdiInstalled.isPreviousVersion());
	}

	/**
	 * Needs us to install SafeNet ? NOTE: This will store value
	 * installed.sac.version within the DataRegistry
	 */
	private CheckSacInstalled.sacState needToInstallSac() {
		String sacInstalled = CheckSacInstalled.sacVersionInstalled();
		CheckSacInstalled.sacState installSac = CheckSacInstalled.getSacInstalledState(sacInstalled);

		if (sacInstalled == null) {
			sacInstalled = "";
		}
		storeValue("installed.sac.version", sacInstalled);
		return installSac;
	}

	public boolean queryEnter() {
		return super.queryEnter();
	}

	/**
	 * Refresh the values for installation
	 * 
	 * @return the result of query exit in super class
	 */
	public boolean queryExit() {
		// Call setProperties on swing impl, if we have it
		CustomPanelUIImpl cp = super.getSwingImplementation();
		if (cp != null && cp instanceof PDIWelcomePanelSwingImpl) {
			PDIWelcomePanelSwingImpl swimp = (PDIWelcomePanelSwingImpl) cp;
			swimp.setProperties();
		}

		// Proceed with install
		return super.queryExit();
	}

	public String getApplicationNameKey() {
		InstallationLog.debug("getApplicationNameKey: ");
		return "true";
	}
}
