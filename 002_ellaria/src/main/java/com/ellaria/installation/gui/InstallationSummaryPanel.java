package com.ellaria.installation.gui;

import com.ellaria.installation.base.BaseCustomPanel;
import com.ellaria.installation.base.DataRegistry;

/**
 * The InstallationSummaryPanel is the last panel shown to the user and provides
 * information on the status and results of the installation
 */
public class InstallationSummaryPanel extends BaseCustomPanel {	
	public InstallationSummaryPanel() {}
	/**
	 * Constructs a new summary panel with the specified data registry
	 *
	 * @param pDataRegistry A DataRegistry defining any properties required for building the panel
	 * @param pPlatform The platform on this panel will be displayed
	 */
	public InstallationSummaryPanel(DataRegistry pDataRegistry, int pPlatform) {
		super(pDataRegistry,pPlatform);
	
	}
}
