package com.ellaria.lite.installer.panel;

import com.ellaria.installation.gui.DeinstallSummaryPanel;

public class PDISummaryAfterUnInstallationPanel extends DeinstallSummaryPanel {
    // We don't need to override anything.
}
