package com.ellaria.lite.installer.panel;

import com.ellaria.installation.gui.InstallationSummaryPanel;

public class PDISummaryAfterInstallationPanel extends InstallationSummaryPanel {
    // We don't need to override anything.
}
