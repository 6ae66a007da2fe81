package com.ellaria.lite.installer.util;

import java.util.HashMap;

/********************************************
 * Design Singleton pattern
 *                               
 * PDIProperties                 Workspace
 *    <<interface>>
 * 		I   |               Workspace    implements    PDIProperties
 *      I   <__________________________________________  
 *      
 ********************************************/

/**
 * This class provides a workspace or scratchpad for storage and retrieval of
 * of any data
 * 
 */

public final class Workspace implements PDIProperties
{
	private static Workspace instance = null;

	private HashMap<String, Object> variablesMap = new HashMap<String, Object>();

	/**
	 * The Workspace constructor is made private to enforce singular instance
	 */
	private Workspace()
	{
	}

	/**
	 * Provides thread-safe access to Workspace Instance
	 * 
	 * @return Instance of Workspace
	 */
	public synchronized static Workspace instance()
	{
		if (instance == null)
		{
			instance = new Workspace();
		}
		return instance;
	}

	/**
	 * Sets the specified Property k, v pairs
	 * 
	 * @param propertyKey
	 * @param propertyValue
	 */
	public synchronized void setValue(String propertyKey, Object propertyValue)
	{
		variablesMap.put(propertyKey, propertyValue);
	}

	/**
	 * Gets the specified property value
	 * 
	 * @param propertyKey
	 *            to retrieve the corresponding value
	 * @return Object corresponding to the given property key
	 */
	public synchronized Object getValue(String propertyKey)
	{
		return variablesMap.get(propertyKey);
	}

	/**
	 * Removes the specified property
	 * 
	 * @param propertyKey
	 *            to remove
	 */
	public synchronized void removeKey(String propertyKey)
	{
		variablesMap.remove(propertyKey);
	}
}
