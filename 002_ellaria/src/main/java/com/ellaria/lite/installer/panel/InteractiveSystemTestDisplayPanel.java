package com.ellaria.lite.installer.panel;

import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.systemtest.SystemTestDisplayPanel;

/**
 * Interactive system test panel.
 */
public class InteractiveSystemTestDisplayPanel extends SystemTestDisplayPanel {

    private boolean postinstall = false;

    /**
     * Retrieve the postinstall.
     *
     * @return the postinstall
     */
    public boolean isPostinstall() {
        return postinstall;
    }

    /** Marks the panel as post-installation when the place is "postinstall". */
    public void setPlace(String str) {
        SwLogger.fine("setPlace str = " + str);
        if ("postinstall".compareToIgnoreCase(str) == 0) {
            postinstall = true;
        }
    }
}
