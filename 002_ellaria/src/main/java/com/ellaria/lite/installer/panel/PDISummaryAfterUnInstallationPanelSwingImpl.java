package com.ellaria.lite.installer.panel;

import com.ellaria.installation.gui.DeinstallSummaryPanelSwingImpl;

public class PDISummaryAfterUnInstallationPanelSwingImpl extends DeinstallSummaryPanelSwingImpl {
    // We don't need to override anything.
}
