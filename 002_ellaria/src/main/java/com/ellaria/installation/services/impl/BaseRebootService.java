package com.ellaria.installation.services.impl;

public class BaseRebootService {
	/**
	 * To check for reboot has been initiated or not.
	 */
	static boolean rebootRequired = false;

	protected BaseRebootService() {
		// no op
	}
	
	/**
	 * Check for if the restart has been initiated or not.
	 */
	public boolean isRebootRequired() {
		return rebootRequired;
	}
	
	/**
	 * Set the boolean specifying if the reboot has been initiated or not.
	 */
	public void setRebootRequired(boolean rebootReq) {
		rebootRequired = rebootReq;
	}

}
