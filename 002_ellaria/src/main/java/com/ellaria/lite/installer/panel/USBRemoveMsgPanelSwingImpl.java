/*
 * Shows a wizard panel whose content pane is a new PDIImageLoader, built in initialize. Each time
 * the wizard enters the panel, it looks up the wizard service through the custom panel's installer
 * proxy and turns off the Previous button, so the user cannot step back from here.
 * getWelcomeStateImpl casts the panel's state implementation to USBRemoveMsgPanelStateImpl, and
 * any other type throws ClassCastException.
 */
package com.ellaria.lite.installer.panel;

import com.ellaria.installation.base.BaseCustomPanelSwingImpl;
import com.ellaria.installation.base.CustomPanel;
import com.ellaria.installation.base.ServiceException;
import com.ellaria.installation.base.ServiceType;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.WizardService;

public class USBRemoveMsgPanelSwingImpl extends BaseCustomPanelSwingImpl {

    public void setProperties() {
    }

    public void setCustomPanel(CustomPanel pCustomPanel) {
        super.setCustomPanel(pCustomPanel);
    }

    public USBRemoveMsgPanelStateImpl getWelcomeStateImpl() {
        return (USBRemoveMsgPanelStateImpl) getCustomPanel().getStateImplementation();
    }

    public void initialize() {
        // create GUI
        // Create the image panel
        PDIImageLoader aImagePanel = new PDIImageLoader();

        setContentPane(aImagePanel);
    }

    public void entered() {
        CustomPanel cp = getCustomPanel();
        // With no custom panel attached, entering does nothing. A ServiceException from the lookup
        // is only printed, and the Previous button keeps whatever state it had.
        if (cp != null) {
            try {
                WizardService ws =
                    (WizardService) cp.getInstallerProxy().getService(ServiceType.WIZARD_SERVICE);
                ws.setPrevButtonEnabled(false);
                SwLogger.fine("Previous button will be disabled.");
            } catch (ServiceException e) {
                e.printStackTrace();
            }
        }
    }
}
