/*
 * Swing view of the uninstall entry panel. displayOptions redraws the option list as plain labels,
 * and entered turns off the wizard's previous button once the panel is shown.
 */
package com.ellaria.lite.installer.panel;

import com.ellaria.installation.base.CustomPanel;
import com.ellaria.installation.base.ServiceException;
import com.ellaria.installation.base.ServiceType;
import com.ellaria.installation.gui.DeinstallWelcomePanelSwingImpl;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.WizardService;

import javax.swing.Box;
import javax.swing.JLabel;

/**
 * Swing view of the panel shown before uninstallation; lists the options and
 * disables the previous button.
 * 
 */
public class PDISummaryBeforeUninstallationPanelSwingImpl extends DeinstallWelcomePanelSwingImpl {

	/* (non-Javadoc)
	 * @see com.ellaria.installation.gui.DeinstallWelcomePanelSwingImpl#displayOptions(java.lang.String[])
	 */
	protected void displayOptions(String[] options) {
		// Show each option as a label
		if (box == null) {
			// The box is created once and reused. Later calls clear and refill it, so repeated
			// calls do not pile up labels.
			box = Box.createVerticalBox();
		}

		box.removeAll();
		box.add(Box.createVerticalStrut(32));

		for (int i = 0; i < options.length; i++) {
			box.add(new JLabel(options[i]));
			SwLogger.fine("displayOptions: " + "i = " + i + ", option = " + options[i]);
		}
	}

	public void entered() {
		CustomPanel cp = getCustomPanel();
		if (cp != null) {
			try {
				// If the wizard service cannot be obtained, the stack trace is printed and the
				// previous button keeps its state. A null custom panel skips this step.
				WizardService ws = (WizardService) cp.getInstallerProxy().getService(ServiceType.WIZARD_SERVICE);

				ws.setPrevButtonEnabled(false);
			} catch (ServiceException e) {
				e.printStackTrace();
			}
		}
	}

}
