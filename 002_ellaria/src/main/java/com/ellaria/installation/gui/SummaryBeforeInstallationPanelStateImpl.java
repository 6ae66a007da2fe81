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
	 * Nothing is chosen on this panel, so nothing is done in silent mode.
	 *
	 * @see CustomPanelState#execute()
	 */
	public void execute() {
		return;
	}

	/**
	 * @see CustomPanelState#queryExit()
	 */
	public boolean queryExit() {
		return true;
	}
}
