package com.ellaria.lite.installer.panel;

import com.ellaria.installation.base.BaseCustomPanelSwingImpl;
import com.ellaria.installation.base.CustomPanel;
import com.ellaria.installation.base.ServiceException;
import com.ellaria.installation.base.ServiceType;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.WizardService;
import com.ellaria.lite.installer.test.CheckSacInstalled;

import java.awt.Color;

import javax.swing.JComponent;

/**
 * Shows whether a suitable version of SafeNet is installed and whether
 * SwiftToken is installed
 * 
 */
public class PDIWelcomePanelSwingImpl extends BaseCustomPanelSwingImpl {

	private Boolean mInstallTokenDriver;
	private WelcomeJPAnel welcomeJPanel = null;

	/**
	 * sets the strings for this panel
	 * 
	 * @param sacInstalled
	 * @param swiftTokenInstalled
	 */
	public void setStrings(CheckSacInstalled.sacState sacInstalled, boolean swiftTokenInstalled) {
		if (welcomeJPanel != null) {
			JComponent jc = getContentPane();
			Color bc = jc.getBackground();
			welcomeJPanel.setTextAndBackground(bc, sacInstalled, swiftTokenInstalled);
		}
	}

	/**
	 * Write out choices into the DataRegistry
	 */
	public void setProperties() {
		welcomeJPanel.setProperties();
	}

	/**
	 * Stores user input; handles "installTokenDriver" itself.
	 * 
	 * @param pKey
	 *            The key for the user input
	 * @param pValue
	 *            The value entered by the user
	 */
	public void setUserInput(String pKey, Object pValue) {
		if ("installTokenDriver".equals(pKey)) {
			mInstallTokenDriver = (Boolean) pValue;
		} else {
			super.setUserInput(pKey, pValue);
		}
	}

	/**
	 * Returns user input; handles "installTokenDriver" itself.
	 * 
	 * @param pKey
	 *            The key for the user input.
	 */
	public Object getUserInput(String pKey) {
		if ("installTokenDriver".equals(pKey)) {
			return mInstallTokenDriver;
		} else {
			return super.getUserInput(pKey);
		}
	}

	@Override
	public void setCustomPanel(CustomPanel pCustomPanel) {
		super.setCustomPanel(pCustomPanel);
	}

	public PDIWelcomePanelStateImpl getWelcomeStateImpl() {
		return (PDIWelcomePanelStateImpl) getCustomPanel().getStateImplementation();
	}

	public void initialize() {
		// build swing ui
		welcomeJPanel = new WelcomeJPAnel();
		this.setContentPane(welcomeJPanel);
	}

	public void entered() {
		CustomPanel cp = getCustomPanel();
		if (cp != null) {
			try {
				WizardService ws = (WizardService) cp.getInstallerProxy().getService(ServiceType.WIZARD_SERVICE);
				ws.setPrevButtonEnabled(true);
				SwLogger.fine("Previous button will be enabled.");
			} catch (ServiceException e) {
				e.printStackTrace();
			}
		}
	}

}
