package com.ellaria.installation.gui;

import com.ellaria.installation.base.BaseCustomPanelSwingImpl;
import com.ellaria.installation.base.MultiLineLabel;
import com.ellaria.installation.base.ServiceType;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.WizardService;

import javax.swing.BorderFactory;

/**
 * Swing implementation of the SummaryBeforeInstallationPanel UI: the summary
 * text, followed by the panel's information text.
 */
public class SummaryBeforeInstallationPanelSwingImpl extends BaseCustomPanelSwingImpl {
	private static final String SUMMARY = "summaryBeforeInstallationPanel.summary";
	private static final String RERUN_BUTTON = "summaryBeforeInstallationPanel.rerun.buttonName";

	/**
	 * Initialize the panel.
	 */
	public void initialize() {
		updateUI();
	}

	/**
	 * Rebuild the content each time the panel is shown: initialize() runs only the first
	 * time, and a user who went back may have changed what the summary names.
	 */
	public void entering() {
		updateUI();
	}

	/**
	 * When the application is reinstalled, the next button is renamed.
	 */
	public void entered() {
		if ("rerun".equals(getCustomPanel().retrieveValue("system.installOption"))) {
			try {
				WizardService w = (WizardService)getCustomPanel().getInstallerProxy().getService(ServiceType.WIZARD_SERVICE);
				w.changeNextButton(getCustomPanel().resolveApplicationMessage(RERUN_BUTTON));
			} catch (Exception e) {
				SwLogger.warning("An error occured while renaming the button <Next>", e);
			}
		}
	}

	/**
	 * Builds the summary text and sets it as the content of the panel.
	 */
	public void updateUI() {
		SummaryBeforeInstallationPanel parent = (SummaryBeforeInstallationPanel) getCustomPanel();

		String text = parent.resolveApplicationMessage(SUMMARY);
		String info = parent.resolveApplicationMessage(parent.resolve(parent.getInfoText()));
		if (info.length() > 0) {
			text += "<br>" + info;
		}

		MultiLineLabel label = new MultiLineLabel(text);
		label.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		setContentPane(label);
	}
}
