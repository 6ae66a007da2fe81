package com.ellaria.lite.installer.panel;

import com.ellaria.installation.systemtest.SystemTestDisplayPanelStateImpl;

/**
 * State implementation for interactive system test panel.
 */
public class InteractiveSystemTestDisplayPanelStateImpl extends
        SystemTestDisplayPanelStateImpl {

}
