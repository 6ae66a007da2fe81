package com.ellaria.installation.gui;

import com.ellaria.installation.base.BaseCustomPanelStateImpl;

/**
 * State class for the SummaryBeforeInstallationPanel.  The panel only shows a
 * summary: it is always entered and always left.
 */
public class SummaryBeforeInstallationPanelStateImpl extends BaseCustomPanelStateImpl {

	/**
	 * @see CustomPanelState#queryEnter()
	 */
	public boolean queryEnter() {
		return true;
	}

	/**
	 * @see CustomPanelState#queryExit()
	 */
	public boolean queryExit() {
		return true;
	}
}
