package com.ellaria.installation.base;

import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An object that provides the necessary functionality to store and retrieve
 * <key, value> pairs to support the action of, and reporting on the, installer.
 *
 * <p>
 * Callers can invoke the storeValue() method to provide a <value> that gets
 * associated with the <key> argument. Any previous value associated with <key>
 * is replaced by the new value. The value associated with
 * a <key> is retrieved with the retrieveValue() method. The element associated
 * with a <key> may be removed with the removeValue() method.
 * </p>
 * 
 * <p>
 * Callers can obtain an unmodifiable view of the public DataRegistry content by invoking the
 * getAllValues() method. The DataRegistry may also be <i>reset</i> to
 * an empty condition by invoking the clear() method.
 * </p>
 * 
 * <p>
 * Internationalized messages are looked up in the resource bundles named by the
 * <code>application.resources.messages</code> and <code>system.resources.messages</code>
 * registry values.
 * </p> 
 */
public class DefaultDataRegistry implements DataRegistry, Serializable {

    /**
     * The concrete version identifier necessary for all serializable classes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The specific DataRegistry that is used to maintain the data set by custom
     * panels and actions.
     */
    private Map<String, String> internalMap;
    
    /**
     * The map holding the values stored via <code>storePrivateValue</code> - these
     * are not part of <code>getAllValues()</code>.
     */
    private Map<String, String> privateMap;    
    
    /**
     * The (by default no-op) filter.
     */
    private DataRegistryFilter mDataRegistryFilter = new DataRegistryFilter() {
		        
		private static final long serialVersionUID = -3039221349429436455L;

        /**
		 * No-op default  <code>DataRegistryFilter</code> implementation.
		 *
		 * @param pRegistry the registry from which to filter.
		 * @param key the key identifying the data/to which the data is assigned.
		 * @param value value to filter. 
		 *
		 * @return the value without any changes.
		 */
		public String filterRetrieveValue(DataRegistry pRegistry, String key, String value) {
			return value;
		}
    };
    
    /**
     * Create the <code>DataRegistry</code> container for internal use.
     */
    protected DefaultDataRegistry() {
        internalMap = new ConcurrentHashMap<String, String>(100, 0.75f, 5);      
        privateMap = new ConcurrentHashMap<String, String>(100, 0.75f, 5);
    }

    /**
     * Store a data element in the DataRegistry implementation. If there was a
     * value stored under the key prior to the storage, the old value is
     * forgotten.
     * 
     * @param key
     *            the key identifying the data.
     * @param value
     *            the value of the element in the DataRegistry.
     * 
     * @return the old value, or <code>null</code> if none previously existed.
     */
    public String storeValue(String key, String value) {
        if (key == null) {
            reportNullWrite("key");
            return null;
        } else if (value == null) {
            reportNullWrite("value");
            return null;
        } else {
            SwLogger.log(SwLogger.Level.FINEST, 1, key + "=" + value);
            privateMap.remove(key);  // Just in case...
            return internalMap.put(key, value);
        }
    }

    /**
     * Store a data element in the DataRegistry implementation, optionally forcing it to
     * overwrite the existing value if there is an existing value associated with
     * the <code>key</code>.
     * 
     * @param key
     *            the key identifying the data.
     * @param value
     *            the value of the element in the DataRegistry.
     * @param force
     *            if <code>true</code>, store the provided value, replacing any
     *            existing value for the key. If <code>false</code>, store the new
     *            value for the key only if there is no existing value stored
     *            for that key.
     * 
     * @return the old value if the value was stored, otherwise the given value
     */
    public String storeValue(String key, String value, boolean force) {
        if (key == null) {
            reportNullWrite("key");
            return null;
        } else if (value == null) {
            reportNullWrite("value");
            return null;
        }

        if (!isValueStored(key) || force) {
            SwLogger.log(SwLogger.Level.FINEST, 1, key + "=" + value);
            return storeValue(key, value);
        } else {
            return value;
        }
    }

    /**
     * Test for the existence of a data element in the DataRegistry to determine
     * if a particular key value is already associated with an element within
     * the DataRegistry.
     * 
     * @param key
     *            the key identifying the data.
     * 
     * @return  <code>true</code> if the key is associated with an existing value in the
     *          DataRegistry, otherwise <code>false</code>.
     */
    public boolean isValueStored(String key) {
        return retrieveValue(key) != null;
    }

    /**
     * Obtain a data element value. The value is looked up in the public map, then
     * in the system properties and then in the private map. The filter is given the
     * chance to alter the value that is returned.
     * 
     * @param key
     *            the key identifying the data.
     * 
     * @return the value previously stored for the key, or <code>null</code> if
     *         the value was not found.
     *         
     * @see DataRegistryFilter#filterRetrieveValue(DataRegistry, String,
     *      String)
     */
    public String retrieveValue(String key) {
        if (key == null) {
            return null;
        }

        String value = internalMap.get(key);
        
        if (value == null) {          
            value = System.getProperty(key);
        }

        // Maybe the value is in the local-only registry (for secrets)
        if (value == null) {
            value = privateMap.get(key);
        }
        
        // Give the filter a chance to see the value...
        value = mDataRegistryFilter.filterRetrieveValue(this, key, value);
        return value;
    }

    /**
     * Obtain the value of a data element in the DataRegistry. If the value is
     * not in the <code>DataRegistry</code>, return <code>defaultValue</code>
     * instead.  When the <code>DataRegistry</code> has an active filter, it will
     * be notified of the reference to this retrieval. In this case, if the
	 * value exists, it will be that returned by the filter.
     * 
     * @param key
     *            the key identifying the data.
     * @param defaultValue
     *            if the value is not found in the <code>DataRegistry</code>,
     *            use this as the default.
     * 
     * @return the value of the data, or <code>defaultValue</code> if the value
     *         was not found.
     *         
     * @see com.ellaria.installation.base.DataRegistryFilter#filterRetrieveValue(DataRegistry,
     *       String, String)         
     */
    public String retrieveValue(String key, String defaultValue) {
        if (isValueStored(key)) {
            return retrieveValue(key);
        }
        return defaultValue;
    }
    
    /**
     * Remove an element from the data registry. The value of the property prior
     * to its being unset is returned, <code>null</code> if it was not
     * previously set.
     * 
     * @param key
     *            the data key of the desired value.
     * 
     * @return the removed value, <code>null</code> if none existed.
     */
    public String removeValue(String key) {    	
    	String s = internalMap.remove(key);    	
    	if (s == null) {
    	    s = privateMap.remove(key);
    	}    	
        return s;
    }

    /**
     * Clears the DataRegistry to its default state.
     */
    public void clear() {
        clearInternalMap();
        clearPrivateMap();
    }

    public void clearInternalMap() {
        internalMap.clear();
    }

    public void clearPrivateMap() {
        privateMap.clear();
    }
    
    /**
     * Each key embedded in <code>text</code> between <code>DR_SUB_START</code> and
     * <code>DR_SUB_END</code> is replaced by the <code>value</code> of the
     * DataRegistry element associated with that key. If this method is passed a null
     * reference for text, null is returned.
     * 
     * A filter being set in this DataRegistry DOESN'T change the value -- though the called
     * methods retrieveValue() will have had the chance to alter the return value.
     * 
     * @param text
     *            that is to be resolved.
     * @return the <code>resolved</code> value; embedded keys that have no
     *         <code>value</code> association in the <code>DataRegistry</code>
     *         are left unchanged.
     */
    public String resolve(String text) {
        if (text != null) {
            int start = text.indexOf(DR_SUB_START);
            while (start >= 0) {
                int end = text.indexOf(DR_SUB_END, start);
                if (end > start) {
                    end += DR_SUB_END.length();
                    String previous = text;
                    text = substitute(text, start, end);
                    if (!previous.equals(text)) {
                        start = text.indexOf(DR_SUB_START);
                    } else {
                        start = text.indexOf(DR_SUB_START, start
                                + DR_SUB_START.length());
                    }
                } else {
                    return text;
                }

            }
        }
        return text;
    }

    /*
     * Resolve an assignment reference, contained within a larger string.
     */
    private String substitute(String text, int start, int end) {
        String key = text.substring(start + DR_SUB_START.length(), end
                - DR_SUB_END.length());
        String value = retrieveValue(key);
        if (value == null) {
            return text;
        } else {
            String result = text.substring(0, start) + value;
            if (end != text.length()) {
                result += text.substring(end);
            }
            return result;
        }
    }

    /**
     * Return an unmodifiable view of the public values stored in the
     * DataRegistry. Changes in the DataRegistry are reflected in this view.
     * 
     * @return Unmodifiable map of all public values in the DataRegistry
     */
    public Map<String, String> getAllValues() {
        return Collections.unmodifiableMap(internalMap);
    }
 
    /**
     * Look the supplied message key up in the installer's
     * resource bundle.
     * 
     * @param   messageKey  Ident of message to look up in resource bundle.
     * @return  Final, resolved, string from bundle; may contain unresolved
     *          references.
     */
    protected String resolveMessage(String messageKey) {
    	return getResource("system.resources.messages", messageKey);
    }

    /**
     * Look the supplied message key up in the resource bundle named by the
     * given registry property.
     * 
     * @param   bundleProperty  The registry key holding the bundle name
     * @param   resourceKey     Ident of message to look up in resource bundle.
     * @return  Final, resolved, string from bundle; may contain unresolved
     *          references.
     * @throws MissingResourceException if the bundle or the key cannot be found.
     */
    protected String getResource(String bundleProperty, String resourceKey) 
    			throws MissingResourceException {
    	
    	String resolved = null;
    	if (resourceKey == null) {
    		resolved = "[null bundle key]";
    	}
    	else if (bundleProperty == null) {
    		resolved = "[null bundle resource]";
    	}
    	else {
            resolved = resolve(DR_SUB_START + bundleProperty + DR_SUB_END);
            if (resolved == null) {
                resolved = "[null resolved bundle resource]";
            }
            else {
            	ResourceBundle bundle = ResourceBundle.getBundle(resolved);
            	resolved = resolve(bundle.getString(resourceKey));
            }
    	}
        return resolved;
    }
    
    /**
     * Get the internationalized message that has been stored in a properties file that
     * is registered with the DataRegistry.
     *
     * <p>
     * This method first searches the application's resource bundle
     * for the requested message key. If it is not found, it then searches the 
     * installer's resource bundle for the requested key. If not found there,
     * the supplied key value is resolved and used as the return result.</p>
     *
     * <p>
     * Any <code>?{xxx}?</code> references that are found in the resolved 
     * message are then resolved, also.</p>
     *
     * @param messageKey    The application bundle resource key for the requested message.
     * @return              The resulting message string
     */
    public String resolveApplicationMessage(String messageKey) {
    	String result = null;
    	try {
    		result = getResource("application.resources.messages", messageKey);
    	}
    	catch (MissingResourceException mre) {
    		try {
    			result = resolveMessage(messageKey);
    		}
    		catch (MissingResourceException mre2) {
    			result = resolve(messageKey);
    		}
    	}
        return result;
    }

    /**
     * Get the desired message and provide one parameter for any
     * placeholders defined in the message string.
     * 
     * @param messageKey
     * @param arg1
     * @return resolved message String
     */
    public String resolveApplicationMessage(String messageKey, String arg1) {
    	storeValue("1",  arg1);
        String result = resolveApplicationMessage(messageKey);
    	removeValue("1");
        return result;
    }

    /**
     * Get the desired message and provide two parameters for any
     * placeholders defined in the message string.
     * 
     * @param messageKey resource bundle key to request message
     * @param arg1 data for first placeholder
     * @param arg2 data for second placeholder
     * @return resolved message String
     */
    public String resolveApplicationMessage(String messageKey, String arg1, String arg2) {
    	storeValue("1",  arg1);
    	storeValue("2",  arg2);
        String result = resolveApplicationMessage(messageKey);
    	removeValue("1");
    	removeValue("2");
        return result;
    }

    /**
     * Get the requested message and supply values for placeholders defined
     * in the message string. The data values defined as an array of strings
     * are stored in transient registry values "1", "2", ... for the
     * resolution. These transient values are then removed from the DataRegistry.
     * 
     * @param messageKey
     * @param args is array of String values to populate the message.
     * @return resolved message String
     */
    public String resolveApplicationMessage(String messageKey, String[] args) {
    	String key;
    	for (int i = 0; i < args.length; i++) {
    		key = Integer.toString(i + 1);
    		storeValue(key, args[i]);
    	}
    	String result = resolveApplicationMessage(messageKey);
    	for (int i = 0; i < args.length; i++) {
    		key = Integer.toString(i + 1);
    		removeValue(key);
    	}
        return result;
    }

    /**
     * Store a private value in a segregated cache from the public ones
     * maintained by the storeValue()/removeValue() methods.
     * 
     * @param key         the key identifying the data.
     * @param value the secret value to store locally.
     * 
     * @return The previously existing value, or <code>null</code>.
     */
	public String storePrivateValue(String key, String value) {
		if (key == null) {
            reportNullWrite("key");
            return null;
        } 
        else if (value == null) {
            reportNullWrite("value");
            return null;
        }
        else {
        	internalMap.remove(key);  // Just in case...
			return privateMap.put(key, value);
        }
	}	

	/**
	 * Logs where in the calling code a null registry write was attempted.
	 * 
	 * @param pWhat string describing the value that is null.
	 */
	private void reportNullWrite(String pWhat) {		
		Exception e = new NullPointerException();
		StackTraceElement[] stack = e.getStackTrace();
		for (int i = 0; i < stack.length; i++) {
			StackTraceElement frame = stack[i];
			String classname = frame.getClassName();
			if (!classname.equals("com.ellaria.installation.base.DefaultDataRegistry")) {
				frame = stack[i + 1];
				InstallationLog.warning("Null " + pWhat + " registry write attempted by " + frame.getClassName() + "." +
						frame.getMethodName() + ", line " + frame.getLineNumber());
				break;
			}
		}		
	}
}
