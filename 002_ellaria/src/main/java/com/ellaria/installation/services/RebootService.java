package com.ellaria.installation.services;

/**
 * This interface handles logging a reboot without
 * an immediate shutdown.
 * <p>
 * This is key for installation and deploying cross-OS
 * as most operating systems will force a reboot
 * immediately or will force a controlled user termination.
 * <p>
 * So the idea here is to use platform specific
 * features, such as the Windows Runonce key to
 * set a command to be run when the user logs back on.
 * <p>
 * As with all services, the service is instantiated by
 * its factory.
 *
 * @see     com.ellaria.installation.services.RebootServiceFactory
 */
public interface RebootService {

	/**
	 * Stores a command to be run when the user/machine
	 * starts up again.
	 * Does not trigger a reboot, <code>storeCommandAndReboot</code>
	 * should be used for this.
	 * Key should be unique for different installation tasks
	 * i.e. DefRebootInstall for default policy installation.
	 *
	 * @param key the reg entry key lookup
	 * @param commmand the command to run
	 * @param scope whether it should be for 'SCOPE_USER' or 'SCOPE_MACHINE'
	 * @return int status of operation (0 for failure, 1 for success)
	 * @see com.ellaria.installation.services.RebootServiceFactory
	 */
	public int storeCommand(String key, String commmand, boolean scope);

	/**
	 * Stores a command to be run when the user/machine
	 * starts up again and immediately starts a reboot.
	 * <p>
	 * Key should be unique for different installation tasks
	 * i.e. DefRebootInstall for default policy installation.
	 *
	 * @param key the reg entry key lookup
	 * @param commmand the command to run
	 * @param scope whether it should be for 'SCOPE_USER' or 'SCOPE_MACHINE'
	 * @return int status of operation (0 for failure, 1 for success)
	 * @see com.ellaria.installation.services.RebootServiceFactory
	 */
	public int storeCommandAndReboot(String key, String commmand, boolean scope);

	/**
	 * Initiate a reboot of the local machine immediately.
	 *
	 * @return int status of operation (0 for failure, 1 for success)
	 * @see com.ellaria.installation.services.RebootServiceFactory
	 */
	public int rebootLocalMachine();

	/**
	 * Returns whether a reboot is required at some point
	 * in the installation
	 *
	 * @return boolean rebootRequired or not
	 * @see com.ellaria.installation.services.RebootServiceFactory
	 */
	public boolean isRebootRequired();

	/**
	 * Set the reboot required flag - used to log if a
	 * reboot is required at some point in the installation.
	 *
	 * @param rebootRequired whether a reboot is required
	 * @see com.ellaria.installation.services.RebootServiceFactory
	 */
	public void setRebootRequired(boolean rebootRequired);
}
