package com.ellaria.lite.installer.panel;

import com.ellaria.installation.gui.InstallationSummaryPanelSwingImpl;

public class PDISummaryAfterInstallationPanelSwingImpl extends InstallationSummaryPanelSwingImpl {
    // We don't need to override anything.
}
