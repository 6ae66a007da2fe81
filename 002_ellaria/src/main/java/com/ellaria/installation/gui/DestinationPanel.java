package com.ellaria.installation.gui;

import com.ellaria.installation.base.BaseCustomPanel;
import com.ellaria.installation.base.DataRegistry;

public class DestinationPanel extends BaseCustomPanel {

	private String applicationOwner = null;

	private boolean mSpacesAllowed = false;

	/**
	 * Default constructor with no argument that sets the title and
	 * description.
	 */
	public DestinationPanel() {
		setup();
	}

	/**
	 * Constructor with the DataRegistry being the registry containing your
	 * product related information.
	 *
	 * @param pDataRegistry the product registry
	 *
	 * @param pPlatform the platform
	 */
	public DestinationPanel(DataRegistry pDataRegistry, int pPlatform) {
		super(pDataRegistry, pPlatform);
		setup();
	}

	/**
	 * Sets up the title and description of the destination panel.
	 */
	protected void setup() {
		// Default setup
		setTitle("destinationPanel.title");
		setDescription("destinationPanel.guiDescription");

	}

	public String getApplicationOwner() {
		return resolve(applicationOwner);
	}

	public void setApplicationOwner(String applicationOwner) {
		this.applicationOwner = applicationOwner;
	}


	public boolean isSpacesAllowed() {
		return this.mSpacesAllowed;
	}

	public void setSpacesAllowed(boolean spacesAllowed) {
		this.mSpacesAllowed = spacesAllowed;
	}
}
