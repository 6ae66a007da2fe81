package com.ellaria.installation.services.impl;

import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.RebootService;

/**
 * UNIX implementation of the <code>RebootService</code>.
 * <p>
 * UNIX needs no reboot to finish an installation: nothing is stored
 * and the machine is never rebooted.
 */
public class RebootServiceImplUnix extends BaseRebootService implements RebootService {

	public RebootServiceImplUnix() {
		super(); // no op
	}

	/**
	 * @return 0, nothing is stored: this platform needs no reboot
	 */
	public int storeCommand(String key, String command, boolean scope) {
		SwLogger.info("No reboot is needed on this platform; " + key + " is not stored");
		return 0;
	}

	/**
	 * @return 0, nothing is stored and the machine is not rebooted
	 */
	public int storeCommandAndReboot(String key, String command, boolean scope) {
		return storeCommand(key, command, scope);
	}

	/**
	 * @return 0, the machine is not rebooted: this platform needs no reboot
	 */
	public int rebootLocalMachine() {
		SwLogger.info("No reboot is needed on this platform; the machine is not rebooted");
		return 0;
	}
}
