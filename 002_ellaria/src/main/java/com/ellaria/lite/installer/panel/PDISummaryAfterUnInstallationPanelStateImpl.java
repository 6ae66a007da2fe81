/*
 * Adjusts the summary shown after uninstallation. On entry, a run whose error level is error has
 * its description wrapped in the red tags defined by PDISummaryAfterInstallationPanelStateImpl. On
 * exit, the user is asked about a reboot before the parent's exit handling runs. Both steps read
 * system.errorLevel from the panel's value store.
 */
package com.ellaria.lite.installer.panel;

import com.ellaria.installation.gui.DeinstallSummaryPanelStateImpl;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.services.RebootService;
import com.ellaria.installation.services.RebootServiceFactory;
import com.ellaria.lite.installer.util.InitState;

import java.awt.Component;

import javax.swing.JOptionPane;

public class PDISummaryAfterUnInstallationPanelStateImpl extends DeinstallSummaryPanelStateImpl {
    @Override
    public boolean queryEnter() {
        boolean rc = super.queryEnter();
        InstallationLog.debug("super.queryEnter() = " + rc);
        // isError needs the exact lower-case value "error", while sendRebootRequest compares
        // ignoring case.
        if (isError()) {
            String description = getCustomPanel().getDescription();
            if (description != null) {
                getCustomPanel().setDescription(
                        PDISummaryAfterInstallationPanelStateImpl.RED_COLOR_START_TAG + description
                                + PDISummaryAfterInstallationPanelStateImpl.RED_COLOR_END_TAG);
            }
        }
        return rc;
    }

    @Override
    public boolean queryExit() {
        sendRebootRequest();
        boolean rc = super.queryExit();
        return rc;
    }
    
    protected void sendRebootRequest(){
        String userMsg = getCustomPanel().resolveApplicationMessage("installationSummaryPanel.reboot.message");
        String yes = getCustomPanel().resolveApplicationMessage("installationSummaryPanel.reboot.yes");
        String no = getCustomPanel().resolveApplicationMessage("installationSummaryPanel.reboot.no");
        String errorLevel = getCustomPanel().retrieveValue("system.errorLevel");
        // A null or non-error level shows the prompt. Picking the first choice, yes, marks a
        // reboot as required. A closed dialog returns null, which counts as postponed.
        if((!"error".equalsIgnoreCase(errorLevel))){
            String[] choices = {yes, no};
            if(choices[0].equalsIgnoreCase(PopUpChoice("Reboot notice", userMsg, choices, choices[0]))){
                InstallationLog.info("Set Reboot Required");
                RebootService rebootService = RebootServiceFactory.getInstance().getRebootService();
                rebootService.setRebootRequired(true);
            }else {
                InstallationLog.info("Set Reboot Posponed");
            }
        }
    }
    
    public String PopUpChoice (String title, String message, String[] choices, String selected) {
        // Silent mode returns the first choice without a dialog, so a silent run with no error
        // always requests a reboot.
        if(InitState.isSilent())
            return choices[0];
        
        // The dialog's parent is the outermost container of the content pane, which findTopLevel
        // reaches by following getParent to the root.
        Component window = findTopLevel (getCustomPanelUIImpl().getContentPane());

        int result = JOptionPane.showOptionDialog (window, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, choices, selected);
        
        // showOptionDialog returns the clicked option's index, 0 for yes and 1 for no here, or -1
        // when the dialog is closed.
        if (result != -1) {
            return choices[result];
        }
        else
            return null;
    }

    protected Component findTopLevel(Component pComponent) {
        Component c = pComponent;
        while (c.getParent() != null) {
            c = c.getParent();
        }
        return c;
    }
    
    protected boolean isError() {
        String errorLevel = getCustomPanel().retrieveValue("system.errorLevel");
        return ((errorLevel != null) && (errorLevel.equals("error")));
    }
}
