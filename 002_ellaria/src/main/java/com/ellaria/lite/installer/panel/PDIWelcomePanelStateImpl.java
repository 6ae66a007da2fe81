/*
 * Welcome step that seeds the data registry. execute fixes the application key, the install option
 * and swift.install. It sets safenet.install, configure.browser and import.ca.cert to true only
 * when they resolve to null or blank, runs the inherited step, and then turns on silent mode.
 */
package com.ellaria.lite.installer.panel;

import com.ellaria.installation.base.BaseCustomPanelStateImpl;
import com.ellaria.installation.base.CustomPanelUIImpl;

/**
 * Initialises critical keys in the DataRegistry.
 */
public class PDIWelcomePanelStateImpl extends BaseCustomPanelStateImpl {

	private static final String IKEY_KEY = "SOFTWARE\\Rainbow Technologies\\iKey\\iKey Installed Packages\\iKey Driver";

	public void execute() {
		getCustomPanel().storeValue("application.key", "swifttokenclient7");
		getCustomPanel().storeValue("system.installOption", "base");
		String safeNetInstall = getCustomPanel().resolve(getCustomPanel().retrieveValue("safenet.install"));
		// A value already present, such as false, is kept, so only unset flags default to true.
		if (safeNetInstall == null || safeNetInstall.trim().isEmpty()) {
			getCustomPanel().storeValue("safenet.install", "true");
		}

		getCustomPanel().storeValue("swift.install", "true");

		String configureBrowzer = getCustomPanel().resolve(getCustomPanel().retrieveValue("configure.browser"));
		if (configureBrowzer == null || configureBrowzer.trim().isEmpty()) {
			getCustomPanel().storeValue("configure.browser", "true");
		}
		String importCaCert = getCustomPanel().resolve(getCustomPanel().retrieveValue("import.ca.cert"));
		if (importCaCert == null || importCaCert.trim().isEmpty()) {
			getCustomPanel().storeValue("import.ca.cert", "true");
		}
		// The silent-mode flag is stored privately only after the inherited execute returns, so
		// that step does not yet see it.
		super.execute();

		// switch to silent mode
		getCustomPanel().storePrivateValue("installer.silentMode", "true");
	}

	public boolean queryEnter() {
		return true;
	}

	public void setCustomPanelUIImpl(CustomPanelUIImpl uiImpl) {
		super.setCustomPanelUIImpl(uiImpl);
	}

	public boolean queryExit() {
		return true;
	}

}
