/*
 * Summary panel shown before installation. On entry and on execute it stores the token driver
 * location under safeNet.installLocation before the parent runs. It also picks summary texts by
 * whether safenet.install is true.
 */
package com.ellaria.lite.installer.panel;

import com.ellaria.installation.gui.SummaryBeforeInstallationPanel;
import com.ellaria.util.GenUtil;

public class PDISummaryBeforeInstallationPanel extends SummaryBeforeInstallationPanel {

    @Override
    public String resolveApplicationMessage(String pString) {
	// Pick the summary text variant matching the token driver selection
	if ("summaryBeforeInstallationPanel.summary".equals(pString)
	    || "logInstallationFolder.summary".equals(pString)) {
	    // With safenet.install set to "true", "logInstallationFolder.summary" is looked up as
	    // "logInstallationFolder.summary.withTokenDriver".
	    pString += (Boolean.parseBoolean(retrieveValue("safenet.install")
                    ) ? ".withTokenDriver"
                : ".withoutTokenDriver");
	}
	String ret = super.resolveApplicationMessage(pString);
	// An unchanged result means the key came back as is, so the lookup is retried in the "?{...}?"
	// wrapped form.
	if (ret.compareTo(pString) == 0) {
	    // nothing found try direct call
	    ret = super.resolveApplicationMessage("?{" + pString + "}?");
	}
	return ret;
    }

    @Override
    public boolean queryEnter() {
	storeValue("safeNet.installLocation", GenUtil.getSafenetLocation());
	return super.queryEnter();
    }

    @Override
    public void execute() {
	storeValue("safeNet.installLocation", GenUtil.getSafenetLocation());
	super.execute();
    }

}
