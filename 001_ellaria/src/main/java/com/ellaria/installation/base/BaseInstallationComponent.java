package com.ellaria.installation.base;

import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.util.BootstrapUtilities;

import java.util.Collections;
import java.util.Map;

/**
 * 
 * All components of installer's installation classes, are derived from this base class. This class provides
 * methods to store and retrieve internal application values from the internal Data Registry. It provides functions to
 * access public and private data as well as utility functions like abort, exit and calculating the platform on install.
 * 
 */

public abstract class BaseInstallationComponent implements InstallationComponent {
    private DataRegistry dataRegistry;
    private String title;
    private int platform;

    private InstallerProxy mInstallerProxy;

    // activated with the SWIFT_CONSOLE_DEBUG env variable being set to true
    private static String consoleDebugSetting = null;

    /**
     * The value is cached in a static field, so every component reads the environment once. An
     * unset variable leaves the cache null and is looked up again on each call. Any value other
     * than "true", in any letter case, leaves debugging off.
     */
    protected boolean consoleDebuggingOn() {
        if (consoleDebugSetting == null) {
            consoleDebugSetting = System.getenv().get("SWIFT_CONSOLE_DEBUG");
        }

        return "true".equalsIgnoreCase(consoleDebugSetting);
    }

    /**
     * Default constructor, using the shared data registry and the detected platform.
     */
    public BaseInstallationComponent() {
        // The platform is detected here at construction time. The two-argument constructor instead
        // keeps the caller's value without checking it.
        dataRegistry = DataRegistryFactory.getDataRegistry();
        platform = calculatePlatform();
    }

    /**
     * Constructor to initialize the data registry and the platform. 
     * 
     * @param pDataRegistry the data structure that holds all previously loaded data and state regarding the 
     * 						installation.
     * 
     * @param pPlatform the integer ID for the operating system identification.
     */						
    public BaseInstallationComponent(DataRegistry pDataRegistry, int pPlatform) {
        // No detection runs in this form, and getPlatform returns pPlatform exactly as passed.
        dataRegistry = pDataRegistry;
        platform = pPlatform;
    }

    /**
     * Calculate the local OS platform using the system calls.
     * 
     * @return the integer flag representing the operating system, or 0 if it is not recognized.
     */
    protected int calculatePlatform() {
        String osName = null;
        int iSwPlat = 0;

        // Only a prefix of the lower-cased os.name is tested, so every Windows release falls into
        // the same branch. Linux alone is split further, by JVM data model: "32" gives one value
        // and any other model gives another.
        osName = System.getProperty("os.name").toLowerCase();
        if (osName.startsWith("aix")) {
            iSwPlat = 3;
        } else if (osName.startsWith("sunos")) {
            iSwPlat = 2;
        } else if (osName.startsWith("linux")) {
            String JVMBitVersion = System.getProperty("sun.arch.data.model").toLowerCase();
            if (JVMBitVersion.equals("32")) {
                iSwPlat = 6;
            } else
                iSwPlat = 5;
        } else if (osName.startsWith("windows")) {
            iSwPlat = 1;
        } else if (osName.startsWith("hp-ux")) {
            iSwPlat = 4;
        } else {
            iSwPlat = 0;
        }
        return iSwPlat;
    }

    /**
     * Set the display title for this component.
     * 
     * @param pTitle the title to be displayed.
     */
    public void setTitle(String pTitle) {
        this.title = pTitle;
    }

    /**
     * Retrieve the display title for this component.
     * 
     * @return the title previously set for this component. If the label 
     * was not specified, the return value will be null.
     */
    public String getTitle() {
        // A null title returns at once instead of being passed on. Any other title is treated as a
        // message ID and is not returned as literal text.
        if (title == null) {
            return null;
        }
        return resolveApplicationMessage(title);
    }

    /**
     * Store a new public value to the data registry.
     * 
     * @param pKey the key to be used to store (and retrieve) the value from the data registry.
     * 
     * @param pValue the value to be stored in the data registry.
     * 
     * @return the value returned by the data registry.
     */
    @Override
    public String storeValue(String pKey, String pValue) {
        // Key and value are written to the log at FINER. storePrivateValue has no such call, so
        // private values stay out of this log.
        SwLogger.log(SwLogger.Level.FINER, 1, pKey + "=" + pValue);
        return dataRegistry.storeValue(pKey, pValue);
    }

    @Override
    public String storeValue(String pKey, String pValue, boolean pForce) {
        SwLogger.log(SwLogger.Level.FINER, 1, pKey + "=" + pValue);
        return dataRegistry.storeValue(pKey, pValue, pForce);
    }

    /**
     * Store a new private value to the data registry.
     * 
     * @param pKey the key to be used to store (and retrieve) the value from the data registry.
     * 
     * @param pValue the value to be stored in the data registry.
     * 
     * @return the value returned by the data registry.
     */
    @Override
    public String storePrivateValue(String pKey, String pValue) {
        return dataRegistry.storePrivateValue(pKey, pValue);
    }

    /**
     * Resolve the given string, substituting any known values from 
     * the data registry map, into the given string.
     * 
     * @param pText the string to be substituted for known data values, 
     * for example "My install dir is ${application.installLocation}". 
     * 
     * @return the string passed in with all known replaced values. 
     * Values that are not found will not have been replaced. 
     */
    @Override
    public final String resolve(String pText) {
        // Registry placeholders are replaced first and the proxy substitutes on that result, so it
        // also sees text brought in by registry values. Without an injected proxy only registry
        // values are replaced.
        String sRet = dataRegistry.resolve(pText);
        if (mInstallerProxy != null) {
            sRet = mInstallerProxy.substitute(sRet);
        }
        return sRet;
    }

    /**
     * Retrieve a public value from the data registry based 
     * on the given key.
     * 
     * @param pKey the key to use for the retrieval of the value.
     * 
     * @return the value from the data registry, or null if the
     * value was not found.
     */
    @Override
    public String retrieveValue(String pKey) {
        return dataRegistry.retrieveValue(pKey);
    }

    /**
     * Retrieve a value from the data registry based 
     * on the given key.
     * 
     * @param pKey the key to use for the retrieval of the value.
     * @param pDefaultValue default value to return in case the 
     * 						key is not found in the registry.
     * 
     * @return the value from the data registry.
     */
    @Override
    public String retrieveValue(String pKey, String pDefaultValue) {
        return dataRegistry.retrieveValue(pKey, pDefaultValue);
    }

    /**
     * Remove a value from the data registry. Public and private maps are cleansed of the 
     * key and the value.
     * 
     * @param pKey the public key to remove.
     * 
     * @return the value retrieved for that key prior to the removal, 
     * or null if the key was not found.
     */
    @Override
    public String removeValue(String pKey) {
        return dataRegistry.removeValue(pKey);
    }

    /**
     * Clear the entire data registry: Remove everything from the public 
     * and private maps. Callers exercising this method should know what 
     * they are doing.
     */
    @Override
    public void clear() {
        dataRegistry.clear();
    }

    /**
     * Clear the internal public map. This is a dangerous method and 
     * callers should know what they are doing.
     */
    @Override
    public void clearInternalMap() {
        dataRegistry.clearInternalMap();
    }

    /**
     * Clear the private map. This is a dangerous method and 
     * callers should know what they are doing.
     */
    @Override
    public void clearPrivateMap() {
        dataRegistry.clearPrivateMap();
    }

    /**
     * Check if the data registry contains the given key.
     * 
     * @param pKey the key to check for.
     * 
     * @return true if the key is found and false otherwise.
     */
    @Override
    public boolean isValueStored(String pKey) {
        return dataRegistry.isValueStored(pKey);
    }

    /**
     * Check if the value associated to the given key is equal to 'true'.
     * 
     * @param pKey the key to check for.
     * 
     * @return true if the registry contains the key and the associated value 
     * is equal to string "true" and false otherwise.
     */
    @Override
    public boolean isValueTrue(String pKey) {
        boolean valuePresent = isValueStored(pKey);
        if (valuePresent) {
            String value = retrieveValue(pKey);
            // The comparison ignores case, so "TRUE" and "True" count as true, while "yes" or "1"
            // do not.
            return "true".equals(value.toLowerCase());
        }
        return false;
    }

    /**
     * Resolve a message ID from the application resources.
     * 
     * @param pResourceID the ID of the literal (from the messages file) to be resolved.
     * 
     * @return the localized (or default locale) literal associated 
     * to the given ID.
     */
    @Override
    public String resolveApplicationMessage(String pResourceID) {
        return dataRegistry.resolveApplicationMessage(pResourceID);
    }

    /**
     * Resolve a message ID from the application resources, substituting one 
     * parameter into the literal. 
     * 
     * @param pResourceID the ID of the literal (from the messages file) to be resolved.
     * 
     * @param pArg0 the substitution parameter 0 (eg, {0}).
     * 
     * @return the localized (or default locale) literal associated 
     * to the given ID.
     */
    @Override
    public String resolveApplicationMessage(String pResourceID, String pArg0) {
        return dataRegistry.resolveApplicationMessage(pResourceID, pArg0);
    }

    /**
     * Resolve a message ID from the application resources, substituting two 
     * parameter into the literal.
     * 
     * @param pResourceID the ID of the literal (from the messages file) to be resolved.
     * 
     * @param pArg0 the substitution parameter 0 (eg, {0}).
     * @param pArg1 the substitution parameter 1 (eg, {1}).
     * 
     * @return the localized (or default locale) literal associated 
     * to the given ID.
     */
    @Override
    public String resolveApplicationMessage(String pResourceID, String pArg0, String pArg1) {
        return dataRegistry.resolveApplicationMessage(pResourceID, pArg0, pArg1);

    }

    /**
     * Resolve a message ID from the application resources, substituting an array of
     * parameters into the literal.
     * 
     * @param pResourceID the ID of the literal (from the messages file) to be resolved.
     * 
     * @param pArgs an array of values for the literal's substitution parameters.
     * 
     * @return the localized (or default locale) literal associated 
     * to the given ID.
     */
    @Override
    public String resolveApplicationMessage(String pResourceID, String[] pArgs) {
        return dataRegistry.resolveApplicationMessage(pResourceID, pArgs);
    }

    @Override
    public int getPlatform() {
        return platform;
    }

    public String getPlatformName() {
        String platformName = null;

        // Unlike calculatePlatform, this also reads os.version. Every Windows system maps to
        // "win64" whatever its bit width. A system not matched by name gets a name only for
        // version B.11.23 or B.11.31; otherwise null is returned.
        String osName = System.getProperty("os.name").toLowerCase();
        String osVersion = System.getProperty("os.version").toLowerCase();

        if (osName.startsWith("aix")) {
            platformName = "AIX64";
        } else if (osName.startsWith("sunos")) {
            platformName = "SunOS64";
        } else if (osName.startsWith("linux")) {
            String JVMBitVersion = System.getProperty("sun.arch.data.model").toLowerCase();
            if (JVMBitVersion.equals("32")) {
                platformName = "RHEL32";
            } else
                platformName = "RHEL";
        } else if (osName.startsWith("windows")) {
            platformName = "win64";
        } else if (osVersion.equalsIgnoreCase("B.11.23")) {
            platformName = "HPUX_IA";
        } else if (osVersion.equalsIgnoreCase("B.11.31")) {
            platformName = "HPUX64_1131";
        }

        return platformName;
    }

    /**
     * Return all public values stored in the Data Registry
     * as an unmodifiable map.
     * 
     * @return all public values as an unmodifiable map.
     */
    @Override
    public Map<String, String> getAllValues() {
        // Callers cannot change the registry through the returned map, because put and remove on
        // it throw UnsupportedOperationException.
        return Collections.unmodifiableMap(dataRegistry.getAllValues());
    }

    /**
     * Abort the current installation with the given value.
     * 
     * @param pMessage the message to be provided to the installer proxy 
     * when requesting an abort.
     */
    @Override
    public void abortInstallation(String pMessage) {
        // This log entry is written before the proxy check, so it appears even when the call then
        // throws.
        if (consoleDebuggingOn()) {
            SwLogger.info("aborting: " + pMessage);
        }


        // Without an injected proxy the call throws a RuntimeException rather than returning as if
        // the abort had been requested.
        if (mInstallerProxy != null) {

            System.out.println("Aborting with message: " + pMessage);
            mInstallerProxy.abortInstallation(pMessage);
        } else {
            throw new RuntimeException("Cannot abortInstallation when not installing");
        }
    }

    @Override
    public void abortInstallationAndLog(String pMessage) {
        // The error is logged first, so it is recorded even if abortInstallation throws for lack
        // of a proxy.
        InstallationLog.error(pMessage);
        abortInstallation(pMessage);
    }

    /**
     * Same rules as abortInstallation: an injected proxy is required, otherwise a RuntimeException
     * is thrown.
     */
    public void warningInstallation(String pMessage) {
        if (consoleDebuggingOn()) {
            SwLogger.warning(pMessage);
        }
        if (mInstallerProxy != null) {
            System.out.println("Warning: " + pMessage);
            mInstallerProxy.warningInstallation(pMessage);
        } else {
            throw new RuntimeException("Cannot warningInstallation when not installing");
        }
    }

    public void warningInstallationAndLog(String pMessage) {
        InstallationLog.warning(pMessage);
        warningInstallation(pMessage);
    }

    @Override
    public void exit(int pExitCode, String pExitMessage) {
        if (consoleDebuggingOn()) {
            System.err.println("exiting: " + pExitMessage);
        }
        // The exit message goes only to stderr, and only with console debugging on. Only the exit
        // code is passed on.
        BootstrapUtilities.exit(pExitCode);
    }

    /**
     * Inject a previously instantiated installer proxy.
     * 
     * @param pInstallerProxy the installerProxy of a running
     * installer instance.
     */
    @Override
    public void injectInstallerProxy(InstallerProxy pInstallerProxy) {
        // Until a proxy is injected, resolve does registry substitution only and the abort and
        // warning calls throw.
        mInstallerProxy = pInstallerProxy;
    }

    @Override
    public boolean isAutoMode() {
        return false;
    }

    @Override
    public InstallerProxy getInstallerProxy() {
        return mInstallerProxy;
    }
}
