/*
 * Swing view that rebuilds its content each time the panel is entered. updateUI assembles an
 * HTML-style text from application messages and registry values and sets it as the content pane,
 * and entering calls it before the inherited entering step.
 */
package com.ellaria.lite.installer.panel;

import com.ellaria.installation.base.DataRegistry;
import com.ellaria.installation.base.MultiLineLabel;
import com.ellaria.installation.gui.SummaryBeforeInstallationPanelSwingImpl;
import com.ellaria.lite.installer.util.InitState;

import javax.swing.BorderFactory;

/**
 * Swing view of the summary shown before installation.
 * 
 */
public class PDISummaryBeforeInstallationPanelSwingImpl extends SummaryBeforeInstallationPanelSwingImpl {

	/* (non-Javadoc)
	 * @see com.ellaria.installation.base.BaseCustomPanelSwingImpl#entering()
	 */
	public void entering() {
		updateUI();
		super.entering();
	}

	/**
	 * updates the UI before entering
	 */
	public void updateUI() {
		PDISummaryBeforeInstallationPanel parent = (PDISummaryBeforeInstallationPanel) getCustomPanel();

		// Info Message concat
		String info = parent.resolveApplicationMessage(parent.resolve(parent.getInfoText()));

		DataRegistry dr = InitState.dataRegistry;

		String infoConcat = "";
		// The resolved info text must not be null. When empty it adds nothing; otherwise it
		// follows a line break.
		if (info.length() > 0) {
			infoConcat = "<br>" + info;
		}

		// SA import cert
		String saImport = "";
		// The comparison ignores case, so a message resolving to TRUE or True also adds the CA
		// certificate line.
		if (parent.resolveApplicationMessage("import.ca.cert").compareToIgnoreCase("true") == 0) {
			saImport = "<br>" + parent.resolveApplicationMessage("summaryBeforeInstallationPanel.caCertificateWillBeInstalled");
		}

		// Configure Browser
		String browserSetup = "";
		if (parent.resolveApplicationMessage("configure.browser").compareToIgnoreCase("true") == 0) {
			browserSetup = "<br>" + parent.resolveApplicationMessage("summaryBeforeInstallationPanel.browser.setup");
		}

		String msg1 = parent.resolveApplicationMessage("summaryBeforeInstallationPanel.summary");
		String msg2 = null;
		// An install option of delta selects the upgrade wording; any other value, null included,
		// selects the install wording.
		if ("delta".equals(parent.retrieveValue("system.installOption"))) {
			msg2 = parent.resolveApplicationMessage("summaryBeforeInstallationPanel.upgradePart");
		} else {
			msg2 = parent.resolveApplicationMessage("summaryBeforeInstallationPanel.installPart");
		}

		// With info empty and both flags true, the text is the summary, certificate line and
		// browser line, then a blank line and the install or upgrade part, joined by br tags.
		String initText = msg1 + infoConcat + saImport + browserSetup + "<br><br>" + msg2;

		MultiLineLabel label = new MultiLineLabel(initText);
		label.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		this.setContentPane(label);
	}

}
