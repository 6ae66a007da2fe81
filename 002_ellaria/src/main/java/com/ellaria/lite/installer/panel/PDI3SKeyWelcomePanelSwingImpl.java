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
 * Implementing the screen panel specific actions of the panel.
 */
public class PDI3SKeyWelcomePanelSwingImpl extends BaseCustomPanelSwingImpl {
    private Boolean mInstallTokenDriver;
	/**
	 * the Welcome JPanel.
	 */
	private Welcome3SKeyJPanel welcomeJPanel = null;
	
	/**
	 * Sets strings in the panel to text returned based on whether
	 * the safenet stuff needs installing.
	 * @param sacInstalled determines what text to get.
	 * @param swiftTokenInstalled determines what text to get.
	 */
	public void setStrings(CheckSacInstalled.sacState sacInstalled, boolean swiftTokenInstalled) {
		if (welcomeJPanel != null) {
			JComponent jc =	getContentPane();
			Color bc = jc.getBackground();
			welcomeJPanel.setTextAndBackground(bc, sacInstalled, swiftTokenInstalled);
		}
	}
	
	 /**
     * Set properties.
     * 
     */
    public void setProperties() {
    	welcomeJPanel.setProperties();
    }
    
    /**
     * @see com.ellaria.installation.base.BaseCustomPanelSwingImpl
     */
    public void setUserInput(String pKey, Object pValue) {
        if("installTokenDriver".equals(pKey)) {
            mInstallTokenDriver = (Boolean)pValue;
        } else {
            super.setUserInput(pKey, pValue);
        }
    }
    
    /**
     * @see com.ellaria.installation.base.BaseCustomPanelSwingImpl
     */
    public Object getUserInput(String pKey) {
        if("installTokenDriver".equals(pKey)) {
            return mInstallTokenDriver;
        } else {
            return super.getUserInput(pKey);
        }
    }

    /**
     * @see com.ellaria.installation.base.BaseCustomPanelSwingImpl
     */
    public void setCustomPanel(CustomPanel pCustomPanel) {
        super.setCustomPanel(pCustomPanel);
    }
    
    /**
     * Returns the state implementation of the welcome panel.
     */
    public PDI3SKeyWelcomePanelStateImpl getWelcomeStateImpl() {
        return (PDI3SKeyWelcomePanelStateImpl)getCustomPanel().
                getStateImplementation();
    }
    
	/** @see com.ellaria.installation.base.CustomPanelUIImpl#initialize */
	public void initialize() {
		welcomeJPanel = new Welcome3SKeyJPanel();
		setContentPane(welcomeJPanel);
	}
    
    /** @see com.ellaria.installation.base.AbstractCustomPanelSwingImpl#entered */
    public void entered() {
        CustomPanel cp = getCustomPanel();
        if (cp != null) {
            try {
                // Enable the previous button
                WizardService ws = (WizardService) cp.getInstallerProxy().getService(ServiceType.WIZARD_SERVICE);
                ws.setPrevButtonEnabled(true);
                SwLogger.fine("Previous button will be enabled.");
            } catch (ServiceException e) {
                e.printStackTrace();
            }
            
        }
    }
}
