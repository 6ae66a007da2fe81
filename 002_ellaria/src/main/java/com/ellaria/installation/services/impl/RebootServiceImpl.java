/*
 * Windows reboot service that extends BaseRebootService and declares its three operations as
 * native methods in libwin_services, loaded by the static initializer. storeCommand and
 * storeCommandAndReboot take a command line, a unique id and a run-once flag, and each returns an
 * int.
 */
package com.ellaria.installation.services.impl;

import com.ellaria.installation.services.RebootService;
import com.ellaria.installation.services.ResourceServiceFactory;

public class RebootServiceImpl extends BaseRebootService implements RebootService {
	static {
		ResourceServiceFactory.getResourceService().loadLibrary("libwin_services");
	}

	protected RebootServiceImpl() {
		super(); // no op
	}

	public native int storeCommand(String cmdLine, String uniqueId, boolean addRunOnce);
	
	public native int storeCommandAndReboot(String cmdLine, String uniqueId, boolean addRunOnce);
	
	/**
	 * Reboots the current machine.
	 */
	public native int rebootLocalMachine();
}
