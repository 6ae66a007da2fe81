/*
 * Extends the summary panel's message lookup so two summary keys get a suffix chosen by the
 * "safenet.install" value. It also stores the SafeNet install location before the panel is entered
 * and before it executes.
 */
package com.ellaria.lite.installer.panel;

import com.ellaria.installation.gui.SummaryBeforeInstallationPanel;
import com.ellaria.util.GenUtil;

/**
 * Panel to wrap the summary before installation.
 * Chooses the summary messages depending on whether the token driver is installed.
 */
public class PDI3SKeySummaryBeforeInstallationPanel extends SummaryBeforeInstallationPanel {

    @Override
    public String resolveApplicationMessage(String pString) {
        if ("summaryBeforeInstallationPanel.summary".equals(pString) ||
        		"logInstallationFolder.summary".equals(pString)) {
            // For example, "logInstallationFolder.summary" with safenet.install "true" becomes
            // "logInstallationFolder.summary.withTokenDriver". A null value, or any value other
            // than a case-insensitive "true", gives ".withoutTokenDriver".
            pString += Boolean.parseBoolean(retrieveValue("safenet.install"))?".withTokenDriver":".withoutTokenDriver";
        }
        String ret = super.resolveApplicationMessage(pString);
        // If the base lookup returns the key unchanged, the lookup is retried with the key wrapped
        // as "?{key}?".
        if (ret.compareTo(pString) == 0) {
            ret = super.resolveApplicationMessage("?{" + pString + "}?");
        }

        return ret;
    }

    /**
     * @see com.ellaria.installation.gui.SummaryBeforeInstallationPanel#queryEnter
     */
    public boolean queryEnter() {
    	// The location is stored before the base queryEnter runs.
    	storeValue("safeNet.installLocation", GenUtil.getSafenetLocation());
    	return super.queryEnter();
    }
    
    /**
     * @see com.ellaria.installation.gui.SummaryBeforeInstallationPanel#execute
     */
    public void execute() {
    	// The location is stored again right before the base execute.
    	storeValue("safeNet.installLocation", GenUtil.getSafenetLocation());
    	super.execute();
    }

}
