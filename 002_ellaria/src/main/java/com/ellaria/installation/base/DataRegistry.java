package com.ellaria.installation.base;

import java.util.Map;

/**
 * The interface that is used to pass information around the different components
 * of the installer. Custom actions can also use this class to pass data out
 * of the installation framework.
 *
 * The concept of substitution is also possible via this interface -- expanding an
 * embedded sequence of '?{' .. '}?' in a path or comment with the values stored
 * in the storage hub.
 *
 * Even when filtering is in place, the following calls DO get published to the
 * filter!
 *
 *     isValueTrue(String pKey), which calls this.retrieveValue(pKey)
 *     isValueStored(String pKey), which calls this.retrieveValue(pKey)
 *     retrieveValue(String pKey, String pDefaultValue), which calls this.retrieveValue(pkey)
 *
 * In addition, calls to the following methods will be actually filtered
 * 
 *     resolve(String pString) -- calls retrieveValue().
 */
public interface DataRegistry {
    /**
     * Start substitution string.
     */
    static final String DR_SUB_START = "?{";
    /**
     * End substitution string.
     */
    static final String DR_SUB_END = "}?";

    /**
     * Store a data element.
     *
     * @param key the key identifying the data.
     * @param value the value of the element in the registry.
     * @return The previously existing value, or <code>null</code>.
     */
    String storeValue(String key, String value);

    /**
     * Store a data element if no matching element is already stored.
     *
     * @param key the key identifying the data.
     * @param value the value of the element in the storage hub.
     * @param force if <code>true</code>, replace any existing value. If
     *        <code>false</code>, store the value only if none is stored yet. 
     * @return The previously existing value, or <code>null</code>.
     */
    String storeValue(String key, String value, boolean force);
    
    /**
     * Store a private data element in a segregated cache from the public ones
     * maintained by the <code>storeValue</code> methods.
     * 
     * @param key         the key identifying the data.
     * @param privateValue the secret value to store locally.
     * 
     * @return The previously existing private value, or <code>null</code>.
     */
    String storePrivateValue(String key, String privateValue);
           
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
     * Is the value known within the registry?.
     *
     * @param key the key identifying the required data.
     * @return <code>true</code> if the value is known, otherwise <code>false</code>.
     */
    boolean isValueStored(String key);

    /**
     * Resolve any embedded substitution sequences in the string via the registry.
     * 
     * @param pString the reference to search for and resolve.
     * @return the resolved value; references that could not be resolved are left unchanged.
     */
    String resolve(String pString);

    /**
     * Remove a data element from the registry.
     *
     * @param key the key identifying the required data.
     * @return The value of the data, or <code>null</code> if the value was not found.
     */
    String removeValue(String key);

    /**
     * Clear the all registry (public AND private). Rebuild to default state.
     */
    void clear();
      
    /**
     * Clear the public registry to default state.
     */
    void clearInternalMap();
    
    /**
     * Clear the private registry.
     */
    void clearPrivateMap();
    
    /**
     * Obtain an unmodifiable view of the internal map. 
     *
     * @return the whole data registry's contents.
     */
    Map<String, String> getAllValues();

    /**
     * Obtain an internationalized application message.
     * 
     * @param messageKey
     *            resource bundle key to message
     * @return internationalized message from associated resource bundle
     */
    String resolveApplicationMessage(String messageKey);

    /**
     * Obtain an internationalized application message that needs one arguments.
     * 
     * @param messageKey
     *            resource bundle key to message, uses "?{1}?" to represent
     *            parameters
     * @param arg1 first argument String
     * @return internationalized message from associated resource bundle
     */
    String resolveApplicationMessage(String messageKey, String arg1);

    /**
     * Obtain an internationalized application message that needs two arguments.
     * 
     * @param messageKey
     *            resource bundle key to message, uses "?{1}?" and "?{2}?" to represent
     *            parameters
     * @param arg1 first argument String
     * @param arg2 second argument String
     * @return internationalized message from associated resource bundle
     */
    String resolveApplicationMessage(String messageKey, String arg1, String arg2);

    /**
     * Obtain an internationalized application message that needs multiple
     * arguments.
     * 
     * @param messageKey
     *            resource bundle key to message, uses "?{1}?", "?{2}?", ... to represent
     *            parameters
     * @param args arguments to substitute
     * @return internationalized message from associated resource bundle
     */
    String resolveApplicationMessage(String messageKey, String[] args);
}
