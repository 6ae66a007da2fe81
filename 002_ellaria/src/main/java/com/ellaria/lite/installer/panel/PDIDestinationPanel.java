/*
 * Destination panel that seeds its Swing implementation with the default install location once,
 * and makes that implementation set its properties before the base exit check.
 */
package com.ellaria.lite.installer.panel;

import com.ellaria.installation.base.CustomPanelUIImpl;
import com.ellaria.installation.gui.DestinationPanel;
import com.ellaria.lite.installer.util.InitState;

/**
 * Destination panel for PDI Installation.
 */
public class PDIDestinationPanel extends DestinationPanel {

    /** Flag for whether initialized. */
    private boolean initialized = false;

    /**
     * Constructor for panel.
     * 
     */
    public PDIDestinationPanel() {
        super();
    }

    /** @see com.ellaria.installation.base.AbstractCustomPanel */
    public void initialize() {
        super.initialize();
        // The flag is set only once a PDIDestinationPanelSwingImpl is found. The default is then
        // seeded a single time, so later initialize calls keep what the user entered. If no such
        // implementation exists yet, the next call tries again.
        if (!initialized) {
            CustomPanelUIImpl cp = super.getSwingImplementation();
            if (cp != null && cp instanceof PDIDestinationPanelSwingImpl) {
            	PDIDestinationPanelSwingImpl dsi =
            		(PDIDestinationPanelSwingImpl)cp;
            	dsi.setUserInput("directoryName", InitState.getDefaultInstallLoc());
                initialized = true;
            }
        }
    }
    
    /** @see com.ellaria.installation.base.BaseCustomPanel */
    public boolean queryExit() {
    	CustomPanelUIImpl cp = super.getSwingImplementation();
        if (cp != null && cp instanceof PDIDestinationPanelSwingImpl) {
        	PDIDestinationPanelSwingImpl swimp =
        		(PDIDestinationPanelSwingImpl)cp;
        	// Properties are set before the base queryExit runs.
        	swimp.setProperties();
        }
    	return super.queryExit();
    }
}
