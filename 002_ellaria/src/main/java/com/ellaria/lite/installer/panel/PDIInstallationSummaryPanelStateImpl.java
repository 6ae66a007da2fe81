/*
 * Installation summary panel state whose constructor and queryEnter only delegate to
 * InstallationSummaryPanelStateImpl.
 */
package com.ellaria.lite.installer.panel;

import com.ellaria.installation.gui.InstallationSummaryPanelStateImpl;

public class PDIInstallationSummaryPanelStateImpl extends InstallationSummaryPanelStateImpl {
    public PDIInstallationSummaryPanelStateImpl() {
        super();
    }

    @Override
    public boolean queryEnter() {
        boolean rc = super.queryEnter();
        return rc;
    }
}
