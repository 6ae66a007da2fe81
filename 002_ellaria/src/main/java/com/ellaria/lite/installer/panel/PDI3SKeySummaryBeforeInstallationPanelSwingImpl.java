/*
 * Rebuilds the summary label from resolved messages each time the panel is entered. The text joins
 * the summary, optional info, CA-certificate and browser lines, then an install or upgrade part,
 * as HTML separated by breaks.
 */
package com.ellaria.lite.installer.panel;

import com.ellaria.installation.base.MultiLineLabel;
import com.ellaria.installation.gui.SummaryBeforeInstallationPanelSwingImpl;

import javax.swing.BorderFactory;

/**
 * Implementing the screen panel specific actions of the panel.
 */
public class PDI3SKeySummaryBeforeInstallationPanelSwingImpl extends
        SummaryBeforeInstallationPanelSwingImpl {
	
	/**
	 * @see com.ellaria.installation.gui.SummaryBeforeInstallationPanelSwingImpl#entering
	 */
	@Override
	public void entering() {
		// The label is rebuilt before the base entering runs, so it reflects the values current at
		// that moment.
		updateUI();
		super.entering();
	}
    
    /**
     * @see com.ellaria.installation.gui.SummaryBeforeInstallationPanelSwingImpl#updateUI
     */
	@Override
    public void updateUI() {
        // The custom panel must be a PDI3SKeySummaryBeforeInstallationPanel, or the cast throws.
        PDI3SKeySummaryBeforeInstallationPanel parent =
            (PDI3SKeySummaryBeforeInstallationPanel)getCustomPanel();
        
        // Get info text
        String info = parent.resolveApplicationMessage(parent.resolve(parent.getInfoText()));
        String infoConcat = "";
        // An empty info text adds nothing; a non-empty one is prefixed with a break.
        if (info.length() > 0) {
            infoConcat = "<br>" + info;
        }
        
        // Import CA certificate
        String saImport = "";
        // The comparison ignores case, so "TRUE" also adds the certificate line.
        if (parent.resolveApplicationMessage("import.ca.cert").compareToIgnoreCase("true") == 0) {
            saImport = "<br>" +
            parent.resolveApplicationMessage("summary3SKeyBeforeInstallationPanel.caCertificateWillBeInstalled");
        }
        
        // Configure browser
        String browserSetup = "";
        if (parent.resolveApplicationMessage("configure.browser").compareToIgnoreCase("true") == 0) {
            browserSetup = "<br>" + parent.resolveApplicationMessage("summaryBeforeInstallationPanel.browser.setup");
        }
        
        // Summary and install or upgrade messages
        String msg1 = parent.resolveApplicationMessage("summaryBeforeInstallationPanel.summary");
        String msg2 = null;
        // Only "delta" selects the upgrade part; any other value, including null, selects the
        // install part.
        if ("delta".equals(parent.retrieveValue("system.installOption"))) {
            msg2 = parent.resolveApplicationMessage("summaryBeforeInstallationPanel.upgradePart");
        } else {
            msg2 = parent.resolveApplicationMessage("summaryBeforeInstallationPanel.installPart");
        }
        
        // For example, summary "A", empty info, no certificate line, browser line "B" and install
        // part "C" give "A<br>B<br><br>C".
        String initText = msg1 + infoConcat + saImport + 
        browserSetup + "<br><br>" +
        msg2;

        // Create and change the text
        MultiLineLabel label = new MultiLineLabel(initText);
        label.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // A new label replaces the content pane on every call.
        setContentPane(label);

    }
}
