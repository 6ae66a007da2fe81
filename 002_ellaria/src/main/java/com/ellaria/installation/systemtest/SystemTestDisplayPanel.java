/*
 * A BrowserPanel subclass that adds nothing; its empty constructor just runs BrowserPanel's no-arg
 * constructor.
 */
package com.ellaria.installation.systemtest;

import com.ellaria.installation.gui.BrowserPanel;

public class SystemTestDisplayPanel extends BrowserPanel {
    /**
     * No-Arg Constructor.
     */
    public SystemTestDisplayPanel() {
    }
}
