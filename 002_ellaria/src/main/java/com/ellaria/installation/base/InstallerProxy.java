package com.ellaria.installation.base;

/**
 * The interface that custom actions use to access the installer that uses them.
 * The custom action can pass substitution strings to the installer via this
 * proxy object.
 *
 * Registry variables are resolved by simple ?{<varname>}? substitution.
 */
public interface InstallerProxy {

    /**
     * Substitute registry values within a string with values from our local cache(s).
     *
     * @param what the string to be substituted.
     * @return the edited string, if it was substituted.
     */
    String substitute(String what);

    /**
     * Abort the installation, reporting the passed message.
     *
     * @param msg A message to be displayed to the user if a UI has been
     *        launched.
     */
    void abortInstallation(String msg);

    /**
     * Report the passed message as an installation warning.
     *
     * @param msg A message to be displayed to the user if a UI has been
     *        launched.
     */
    void warningInstallation(String msg);

    /**
     * Obtain a service from the <code>InstallerProxy</code>.
     *
     * @param service the interface definition of the required service.
     *
     * @return an instance that implements the specified service interface.
     *
     * @throws ServiceException if the service cannot be obtained.
     */
    Object getService(ServiceType service) throws ServiceException;

    /**
     * Is this installer operating in GUI, console or Silent mode?
     * 
     * @return {@code InstallationMode} mode this installer is running in.
     */
    InstallationMode getInstallationMode();
}
