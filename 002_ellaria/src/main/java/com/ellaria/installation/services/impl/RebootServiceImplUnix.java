package com.ellaria.installation.services.impl;

import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.RebootService;
import com.ellaria.installation.util.BootstrapUtilities;

import java.io.File;

/**
 * UNIX implementation of the <code>RebootService</code>.
 * <p>
 * UNIX needs no reboot to finish an installation, so this never reboots.
 * Where Windows keeps a command in RunOnce for the next start, this
 * appends it to the script the bootstrap launcher runs once the
 * installer has exited (<code>SWINS_BOOTSTRAP_ONEXIT_SCRIPT</code>).
 */
public class RebootServiceImplUnix extends BaseRebootService implements RebootService {

	public RebootServiceImplUnix() {
		super(); // no op
	}

	/**
	 * Appends the command, under a comment naming its key, to the
	 * launcher's on-exit script. The scope does not apply: the script
	 * runs as the user who ran the installer.
	 *
	 * @return 1 if the command was stored, 0 if not (no launcher, so no on-exit script)
	 */
	public int storeCommand(String key, String command, boolean scope) {
		String script = System.getenv("SWINS_BOOTSTRAP_ONEXIT_SCRIPT");
		if (script == null) {
			SwLogger.warning("No on-exit script (SWINS_BOOTSTRAP_ONEXIT_SCRIPT): the command " + key
					+ " is not stored: " + command);
			return 0;
		}
		File f = new File(script);
		long before = f.length();
		BootstrapUtilities.addExecutionCommand("# " + key + "\n" + command);
		return f.length() > before ? 1 : 0;
	}

	/**
	 * Stores the command as <code>storeCommand</code> does; no reboot follows.
	 */
	public int storeCommandAndReboot(String key, String command, boolean scope) {
		SwLogger.info("No reboot is needed on this platform; " + key + " runs when the installer exits");
		return storeCommand(key, command, scope);
	}

	/**
	 * Does not reboot: this platform needs no reboot.
	 *
	 * @return 0, the machine is not rebooted
	 */
	public int rebootLocalMachine() {
		SwLogger.info("No reboot is needed on this platform; the machine is not rebooted");
		return 0;
	}
}
