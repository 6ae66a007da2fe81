package com.ellaria.installation.systemtest;

import com.ellaria.installation.base.ServiceException;
import com.ellaria.installation.base.ServiceType;
import com.ellaria.installation.gui.BrowserPanelStateImpl;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.WizardService;

public class SystemTestDisplayPanelStateImpl extends BrowserPanelStateImpl {
    /**
     * No-Arg Constructor.
     */
    public SystemTestDisplayPanelStateImpl() {
        super();
    }

    /**
     * Provides stateful "on entry logic".
     */
    @Override
    public void entered() {
        super.entered();

        try {
            updateNextButtonState();
        } catch (Exception e) {
            SwLogger.severe("Exception in entered()", e);
        }
    }

    @Override
    public void execute() {
        super.execute();

        try {
            if (!getCustomPanel().isValueTrue("systemTest.blockingFailed")) {
                return;
            }
        } catch (Exception e) {
            InstallationLog.debug(e);
        }

        getCustomPanel().abortInstallation("Blocking system test result");
    }

    /**
     * Actually does the enabling/disabling of the "next" button.
     * 
     * @return a boolean value indicating whether or not the next action should proceed. Always true in this case but
     * could be used to display an error message or something if this panel should not be exited this time around.
     */
    @Override
    public boolean queryEnter() {
        super.queryEnter();

        try {
            updateNextButtonState();
        } catch (Exception e) {
            SwLogger.severe("Exception in queryEnter()", e);
        }

        return true;
    }

    protected void updateNextButtonState() throws ServiceException {
        WizardService ws = (WizardService) getCustomPanel().getInstallerProxy().getService(ServiceType.WIZARD_SERVICE);

        SwLogger.info("Blocking problems : "
                + (getCustomPanel().isValueTrue("systemTest.blockingFailed") ? "Yes" : "No"));
        if (getCustomPanel().isValueTrue("systemTest.blockingFailed")) {
            ws.setNextButtonEnabled(false);
        } else {
            ws.setNextButtonEnabled(true);
        }
    }
}
