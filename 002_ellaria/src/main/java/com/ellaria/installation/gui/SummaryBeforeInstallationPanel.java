package com.ellaria.installation.gui;

import com.ellaria.installation.base.BaseCustomPanel;
import com.ellaria.installation.base.DataRegistry;

/**
 * The SummaryBeforeInstallationPanel is shown just before the installation starts
 * and summarizes what is going to be done.
 */
public class SummaryBeforeInstallationPanel extends BaseCustomPanel {

	private String infoText = "summaryBeforeInstallationPanel.info";

	public SummaryBeforeInstallationPanel() {
		setup();
	}

	/**
	 * Constructs a new summary panel with the specified data registry
	 *
	 * @param pDataRegistry A DataRegistry defining any properties required for building the panel
	 * @param pPlatform The platform on this panel will be displayed
	 */
	public SummaryBeforeInstallationPanel(DataRegistry pDataRegistry, int pPlatform) {
		super(pDataRegistry, pPlatform);
		setup();
	}

	/**
	 * Sets up the title of the panel.
	 */
	protected void setup() {
		setTitle("summaryBeforeInstallationPanel.title");
	}

	/**
	 * Accessor for the additional information shown below the summary
	 * @return the message key (or text) of the information
	 */
	public String getInfoText() {
		return infoText;
	}

	/**
	 * Mutator for the additional information shown below the summary
	 * @param infoText the message key (or text) of the information
	 */
	public void setInfoText(String infoText) {
		this.infoText = infoText;
	}
}
