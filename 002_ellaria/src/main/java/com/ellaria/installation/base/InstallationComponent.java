package com.ellaria.installation.base;

import java.util.Map;

/**
 * The minimum operations that an installation component must provide in order
 * to complete its task of helping to install and configure the target appliance.
 * 
 * <p>
 * Installation components are one or more of the associated classes:
 * </p>
 * <ul>
 *   <li><code>CustomAction</code></li>
 *   <li><code>CustomCondition</code></li>
 *   <li><code>CustomPanel</code></li>
 * </ul>
 *
 * @see CustomAction
 * @see CustomCondition
 * @see CustomPanel
 */
public interface InstallationComponent extends DataRegistry {
    /** The platform that isn't anything known to the custom action framework. */
    static final int UNKNOWN_OS = 0;
    /** The platform that we're running on is Windows. */
    static final int WINDOWS = 1;
    /** The platform that we're running on is Solaris. */
    static final int SOLARIS = 2;
    /** The platform that we're running on is Aix. */
    static final int AIX = 3;
    /** The platform that we're running on is HP-UX. */
    static final int HPUX = 4;
    /** The platform that we're running on is RHEL (64-bit). */
    static final int RHEL = 5;
    /** The platform that we're running on is RHEL (32-bit). */
    static final int RHEL32 = 6;

    /**
     * Determines whether we're running in automatic mode.
     * 
     * @return <code>true</code> - indicating automatic mode -or-
     *         <code>false</code> - otherwise.
     */
    boolean isAutoMode();

    /**
     * Store a data element. This method will overwrite any existing value prior to
     * setting the new value into the storage hub.
     *
     * @param key the key identifying the data.
     * @param value the value of the element in the storage hub.
     * @return The previously existing value, or <code>null</code> if none.
     */
    String storeValue(String key, String value);

    /**
     * Store a data element if no matching element is already stored.
     * This method will determine if a key is stored prior to storing the new
     * value into the storage hub.
     *
     * @param key the key identifying the data.
     * @param value the value of the element in the storage hub.
     * @param force if <code>true</code>, replace any existing value. If
     *        <code>false</code>, store the value only if none is stored yet.
     * 
     * @return The previously existing value, or <code>null</code> if none.
     */
    String storeValue(String key, String value, boolean force);
    
    /**
     * Obtain a data element value.
     *
     * @param key the key identifying the data.
     * @return The value of the data, or <code>null</code> if the value was not found.
     */
    String retrieveValue(String key);

    /**
     * Obtain a data element value.
     *
     * @param key the key identifying the data.
     * @param defaultValue if the value is not found in the datastore, use this as the default.
     * @return The value of the data, or <code>defaultValue</code> if the value was not found.
     */
    String retrieveValue(String key, String defaultValue);

    /**
     * Remove a data element from the storage hub.
     *
     * @param key the key identifying the data.
     * @return The value of the data, or <code>null</code> if the value was not found.
     */
    String removeValue(String key);

    /**
     * Remove all data elements from the storage hub.  
     */
    void clear();
    
    /**
     * Is the value known within the storage hub?.
     *
     * @param key the key identifying the required data.
     * @return <code>true</code> if the value is known, otherwise <code>false</code>.
     */
    boolean isValueStored(String key);

    /**
     * Is the value known within the storage hub and equals 'true'?.
     *
     * @param key the key identifying the required data.
     * @return <code>true</code> if the value is known and is 'true', otherwise <code>false</code>.
     */
    boolean isValueTrue(String key);

    /**
     * Resolve any embedded substitution sequences in the string via the
     * DataRegistry.
     *
     * @param text that is to be resolved.
     * @return the <code>resolved</code> value.
     */
    String resolve(String text);

    /**
     * Obtain an internationalized application message.
     * 
     * @param pMessageKey
     *            message key that identifies an internationalized message in
     *            the application's message resource bundle.
     * @return internationalized message from associated resource bundle.
     */
    public String resolveApplicationMessage(String pMessageKey);

    /**
     * Obtain an internationalized application message that needs one arguments.
     * 
     * @param pMessageKey
     *            message key that identifies an internationalized message in
     *            the application's message resource bundle.
     * @param pArg1
     *            first argument value for any substitution place holders.
     * @return internationalized message from associated resource bundle.
     */
    public String resolveApplicationMessage(String pMessageKey, String pArg1);

    /**
     * Obtain an internationalized application message that needs two arguments.
     * 
     * @param pMessageKey
     *            message key that identifies an internationalized message in
     *            the application's message resource bundle.
     * @param pArg1
     *            first argument value for any substitution place holders.
     * @param pArg2
     *            second argument value for any substitution place holders.
     * @return internationalized message from associated resource bundle.
     */
    public String resolveApplicationMessage(String pMessageKey, String pArg1, String pArg2);

    /**
     * Obtain an internationalized application message that needs multiple
     * arguments.
     * 
     * @param pMessageKey
     *            message key that identifies an internationalized message in
     *            the application's message resource bundle.
     * @param pArgs
     *            array of argument values for any substitution place holders.
     * @return internationalized message from associated resource bundle.
     */
    public String resolveApplicationMessage(String pMessageKey, String[] pArgs);

    /**
     * Retrieve the identity of the platform that we're running on. See the
     * static properties of this class to determine what this value means!!
     *
     * @return the value of the platform that we're running on.
     */
    int getPlatform();

    /**
     * Obtain an unmodifiable view of all the key-value pairs being maintained by this DataRegistry.
     *
     * @return the whole data registry's contents.
     */
    Map<String, String> getAllValues();

    /**
     * Calling this method will cause the entire installation process to be aborted.
     *
     * @param msg A message reported to the implementation system to indicate that the
     *        installation process is aborting; some or all of the msg may be shown to
     *        the user for informational purposes.
     */
    void abortInstallation(String msg);

    /**
     * Calling this method will cause the entire installation process to be aborted. The
     * message will also be added to the log files and written to the screen.
     *
     * @param msg A message reported to the implementation system to indicate that the
     *        installation process is aborting; some or all of the msg may be shown to
     *        the user for informational purposes.
     */
    void abortInstallationAndLog(String msg);

    /**
     * Calling this method will cause the entire installation process to be exited
     * with the exit code.
     * 
     * @param exitCode the code that the frame will exit with.
     * 
     * @param what A message reported to the implementation system to indicate that the
     *        installation process is exiting; some or all of the msg may be shown to
     *        the user for informational purposes.
     */
    void exit(int exitCode, String what);

    /**
     * Set the <code>InstallerProxy</code> instance using this component.
     *
     * @param instance the <code>InstallerProxy</code> instance to use.
     */
    void injectInstallerProxy(InstallerProxy instance);

    /**
     * Retrieve a hook back to the <code>InstallerProxy</code> that is using this component.
     *
     * @return the <code>InstallerProxy</code> that is using this component.
     */
    InstallerProxy getInstallerProxy();
}
