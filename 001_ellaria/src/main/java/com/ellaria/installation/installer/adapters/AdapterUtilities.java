package com.ellaria.installation.installer.adapters;

import com.ellaria.installation.base.CustomCondition;
import com.ellaria.installation.base.InstallationComponent;
import com.ellaria.installation.installer.model.project.AbstractCondition;
import com.ellaria.installation.installer.model.project.AndCondition;
import com.ellaria.installation.installer.model.project.Condition;
import com.ellaria.installation.installer.model.project.InstallationItem;
import com.ellaria.installation.installer.model.project.OrCondition;
import com.ellaria.installation.installer.model.project.ProjectFactory;
import com.ellaria.installation.installer.model.project.Property;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.ResourceServiceFactory;
import com.ellaria.installation.util.BootstrapUtilities;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class AdapterUtilities {

	public static final String ALIAS_INDICATOR = "=|=";
	public static final String ALIAS_INDICATOR_IN = "|==";//$NON-NLS-1$
	public static final String ALIAS_INDICATOR_OUT = "==|"; //$NON-NLS-1$

	public static final String SILENT_PROPERTY_NAME = "silentProperties";
	public static final String SILENT_ENCRYPTED_SUFFIX = ".encrypted"; //$NON-NLS-1$
	
	public static native String getValue(String pParameter, String pKey);
	private static native String setValue(String pValue, String pKey);

	static {
		if (BootstrapUtilities.getPlatform().equals(BootstrapUtilities.Platform.WINDOWS)) {
			ResourceServiceFactory.getResourceService().loadLibrary("libwin_services");
		}
		else {
			ResourceServiceFactory.getResourceService().loadLibrary("libunix_services");
		}
		mInjectedProperties = Collections.synchronizedSet(new HashSet<String>());
		msRecordFile = System.getenv("SWIFT_RECORD_FILE");
		msRecordedProperties = new HashMap<String, String>();
	}

	private static Set<String>        mInjectedProperties;	// list of properties which were injected from a silent installation file	
	private static String             msRecordFile;	
	private static HashMap<String, String> msRecordedProperties;	
	
	/**
	 * Extract the list of silent properties from the definition of a module:
	 * Either from the silentProperties property or the silentProperties getter
	 * on the module. If both exist, the property value takes precedence.
	 * @param pInstallationItem. Any object implementing InstallationItem
	 * @return The list of silent properties
	 */
	public static String extractSilentProperties(InstallationItem pInstallationItem) {
		Map<String, String> prop = populatePropertyMap(pInstallationItem.getProperties());
		String result = (String) prop.get(SILENT_PROPERTY_NAME);
		if (result != null) return result;
		Method m = lookupGetter(pInstallationItem.getClass(), SILENT_PROPERTY_NAME);
		if (m != null) {
			return invokeGetter(pInstallationItem, m);
		}
		return null;
	}
	


	/**
	 * Inject the values from the silent properties file into the installation component,
	 * for the properties identified by the names in pPropertyNames.
	 * Properties names can either be a simple name or suffixed by an
	 * alias-indicator and another name.
	 * For example, SDF is the simple property name, SDF=|=CCYY identifies
	 * the SDF property in the input file and CCYY as the name used to store the value
	 * <BR> The property name can be entered with or without the .encrypted suffix.
	 * If no plain value exists in the file, a value stored under the name with the
	 * .encrypted suffix is decrypted and stored as a private value.
	 * @param pPropertyNames The comma separated list of property names
	 */
	public static void injectSilentProperties(String pPropertyNames, InstallationComponent pInstallationComponent) {
		Properties silentProperties = BootstrapUtilities.getSilentProperties();

		if (pPropertyNames != null && silentProperties != null) {
			for (String s : pPropertyNames.split(",")) {
				s = s.trim();
				if (!"".equals(s)) {
					int i = s.indexOf(ALIAS_INDICATOR);
					if (i < 0) {
						i = s.indexOf(ALIAS_INDICATOR_IN);
					}
					String externalName = (i < 0) ? s : s.substring(0, i).trim();
					String internalName = (i < 0) ? s : s.substring(i + ALIAS_INDICATOR.length()).trim();
					if (i < 0 && internalName.endsWith(SILENT_ENCRYPTED_SUFFIX)) {
						internalName = internalName.substring(0, internalName.length() - SILENT_ENCRYPTED_SUFFIX.length());
					}
					if (externalName.endsWith(SILENT_ENCRYPTED_SUFFIX)) {
						externalName = externalName.substring(0, externalName.length() - SILENT_ENCRYPTED_SUFFIX.length());
					}
					
					String silentValue = (String) silentProperties.getProperty(externalName,null);
					boolean storeAsPrivate = false;
					if (silentValue ==null && silentProperties.containsKey(externalName+SILENT_ENCRYPTED_SUFFIX)) {
						silentValue = (String) silentProperties.getProperty((externalName+SILENT_ENCRYPTED_SUFFIX),null);
						silentValue = filter(silentValue);
						storeAsPrivate = true;
					}
					if (silentValue != null && mInjectedProperties.add(internalName)) {
						if (storeAsPrivate) {
							pInstallationComponent.storePrivateValue(internalName, silentValue);
						} else {
							pInstallationComponent.storeValue(internalName, silentValue,true);
						}
					}
				}
			}
		}					
	}
	
	/*
	 * Utility method to create a map of name-value pairs from the List of properties.
	 */
	public static Map<String, String> populatePropertyMap(List<Property> pPropertyList) {
		Map<String, String> map = new HashMap<String, String>();
		if(pPropertyList != null) {
			Iterator<Property> it = pPropertyList.iterator();
			while(it.hasNext()) {
				Property p = (Property) it.next();
				map.put(p.getName(), p.getValue());
			}
		}
		return map;
	}

	public static Object instantiate(String pClassName, Map<String, String> pProperties) throws InstantiationException, IllegalAccessException, ClassNotFoundException, IllegalArgumentException, InvocationTargetException {
		Object o = Thread.currentThread().getContextClassLoader().loadClass(pClassName).newInstance();
		for (String name: pProperties.keySet()) {
			Method m = lookupSetter(o.getClass(), name);
			if (m != null) {
				invokeSetter(o, m, pProperties.get(name));
			}
		}
		return o;
	}
	
	static Method lookupSetter(Class pClass, String pName) {
		String methodName = "set" + pName.substring(0, 1).toUpperCase();
		if (pName.length() > 1) methodName +=  pName.substring(1);
		Method[] methods = pClass.getMethods();
		for (int i=0; i<methods.length; i++) {
			if (methods[i].getName().equals(methodName)) {
				return methods[i];
			}
		}
		return null;
	}

	static void invokeSetter(Object pObject, Method pMethod, String pValue) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		Class c = pMethod.getParameterTypes()[0];
		Object[] argument = new Object[1];
		if (c.equals(int.class)) {
			argument[0] = new Integer(pValue).intValue();
		}
		else if (c.equals(long.class)) {
			argument[0] = new Long(pValue).longValue();
		}
		else if (c.equals(float.class)) {
			argument[0] = new Float(pValue).floatValue();
		}
		else if (c.equals(double.class)) {
			argument[0] = new Double(pValue).doubleValue();
		}
		else if (c.equals(boolean.class)) {
			argument[0] = new Boolean(pValue).booleanValue();
		}
		else if (c.equals(String.class)) {
			argument[0] = pValue;
		}
		if (argument[0] != null) {
			pMethod.invoke(pObject, argument);
		}
	}

	static Method lookupGetter(Class pClass, String pName) {
		String methodName = "get" + pName.substring(0, 1).toUpperCase();
		if (pName.length() > 1) methodName +=  pName.substring(1);
		Method[] methods = pClass.getMethods();
		for (int i=0; i<methods.length; i++) {
			if (methods[i].getName().equals(methodName) &&
			    methods[i].getParameterTypes().length==0 ) {		    
				return methods[i];
			}
		}		
		return null;
	}

	static String invokeGetter(Object pObject, Method pMethod) {
		try {
			Object obj = pMethod.invoke(pObject);
			return obj.toString();
		}
		catch(Exception e) {
		}
		return null;
	}
	
	/**
	 * Creates a copy of the object passed into the method
	 * 
	 * @param obj
	 *            - the object to be cloned
	 * @return a copy of obj
	 */
	public static Object serialisedCopy(Object obj) {
		try {
			// Serialize to a byte array
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream oout = new ObjectOutputStream(out);
			oout.writeObject(obj);

			// Deserialize from a byte array
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(out.toByteArray()));
			return in.readObject();
		} catch (Exception e) {
			throw new RuntimeException("Exception while cloning " + obj.getClass().getName() + "\n" + e.toString());
		}
	}


	public static AbstractCondition mergeConditions(AbstractCondition pCond1, AbstractCondition pCond2) {
		if (pCond1 == null) return pCond2;
		if (pCond2 == null) return pCond1;
		
		AndCondition merged = new ProjectFactory().createAndCondition();
		merged.getConditions().add(pCond1);
		merged.getConditions().add(pCond2);		
		return merged;
	}
	
	public static void addCondition(InstallationItem pItem, AbstractCondition pCond) {
		pItem.setEntryCondition(mergeConditions(pItem.getEntryCondition(),pCond));
	}
	public static AbstractCondition getEntryCondition(InstallationItem pItem) {
		return pItem.getEntryCondition();
	}
	/**
	 * Evaluates a possibly nested condition set to true or false
	 * @param pCondition the set of conditions
	 * @return boolean result 
	 */
	public static boolean evaluate(AbstractCondition pCondition) throws IllegalArgumentException, InstantiationException, IllegalAccessException, ClassNotFoundException, InvocationTargetException {
		boolean res = true;
		if (pCondition != null) {
	        // define list for conditions
			List<AbstractCondition> list = new ArrayList<AbstractCondition>();        
			if (OrCondition.class.isInstance(pCondition)) {
				OrCondition orCond = (OrCondition) pCondition;
				list = orCond.getConditions();            
				res = evaluateOrCondition(list);
			}
			else if (AndCondition.class.isInstance(pCondition)) {
				AndCondition andCond = (AndCondition) pCondition;
				list = andCond.getConditions();
				res = evaluateAndCondition(list);
			}
			else if (Condition.class.isInstance(pCondition)) {
				Condition simpleCondition = (Condition) pCondition;
				CustomCondition c = (CustomCondition) instantiate(simpleCondition.getClassname(),populatePropertyMap(simpleCondition.getProperties()));
				res = c.evaluateCondition();
			}
		}
		return res;
    }


	/**
	 * Evaluates an AND condition to true or false
	 * @param pConditionsList the set of conditions
	 * @return boolean result 
	 */
	public static boolean evaluateAndCondition(List<AbstractCondition> pConditionsList) throws IllegalArgumentException, InstantiationException, IllegalAccessException, ClassNotFoundException, InvocationTargetException {
	    boolean res = true;
	    AbstractCondition cond = new AbstractCondition();
	    for (int i=0; i < pConditionsList.size() && res == true; i++) {
	        cond = (AbstractCondition) pConditionsList.get(i);
	        if (OrCondition.class.isInstance(cond)) {
	            OrCondition or = (OrCondition) cond;
				res = evaluateOrCondition(or.getConditions());
	        }
	        else if (AndCondition.class.isInstance(cond)) {
	            AndCondition and = (AndCondition) cond;
				res = evaluateAndCondition(and.getConditions());
	        }
	        else {
	            //It's a Condition
	            Condition simpleCondition = (Condition) cond;
				CustomCondition c = (CustomCondition) instantiate(simpleCondition.getClassname(),populatePropertyMap(simpleCondition.getProperties()));
				res = c.evaluateCondition();
	        }
	    }
    
	    return res;    
    }

	/**
	 * Evaluates an OR condition to true or false
	 * @param pConditionsList the set of conditions
	 * @return boolean result 
	 */
	public static boolean evaluateOrCondition(List<AbstractCondition> pConditionsList) throws IllegalArgumentException, InstantiationException, IllegalAccessException, ClassNotFoundException, InvocationTargetException {
	    boolean res = false;
	    AbstractCondition cond = new AbstractCondition();
	    for (int i=0; i < pConditionsList.size() && res == false; i++) {
	        cond = (AbstractCondition) pConditionsList.get(i);
	        if (OrCondition.class.isInstance(cond)) {
	            OrCondition or = (OrCondition) cond;
				res = evaluateOrCondition(or.getConditions());
	        }
	        else if (AndCondition.class.isInstance(cond)) {
	            AndCondition and = (AndCondition) cond;
				res = evaluateAndCondition(and.getConditions());
	        }
	        else {
	            //It's a Condition
	            Condition simpleCondition = (Condition) cond;
				CustomCondition c = (CustomCondition) instantiate(simpleCondition.getClassname(),populatePropertyMap(simpleCondition.getProperties()));
				res = c.evaluateCondition();
	        }
	    }
	    
	    return res;    
    }
	
	/**
	 * Record a set of silent properties to the recording file given in the environment variable
	 * SWIFT_RECORD_FILE. 
	 * @param pPropertyNames A list of comma separated property names.  The values for each property are read from the
	 * installation component.  
	 * <BR>If the property name ends with .encrypted, the value of the property is encrypted before it is
	 * recorded under its name with the .encrypted suffix.  Otherwise, the value is recorded as is.
	 * The property is written to the file using the alias name or if none exists
	 * its name minus any .encrypted suffix.
	 * <BR>The recorded properties are stored in a class level map, and the whole file is rewritten
	 * from that map on each call.    
	 */
	public static synchronized void recordSilentProperties(String pPropertyNames, InstallationComponent pInstallationComponent) {
		if (msRecordFile != null && pPropertyNames != null) {
			File f = new File(msRecordFile);
			String[] props = pPropertyNames.split(",");
			for (String s : props) {
				s = s.trim();
				if (!"".equals(s)) {
					int i = s.indexOf(ALIAS_INDICATOR);
					if (i < 0) {
						i = s.indexOf(ALIAS_INDICATOR_OUT);
					}
					String externalName = (i < 0) ? s : s.substring(0, i).trim();
					String internalName = (i < 0) ? s : s.substring(i + ALIAS_INDICATOR.length()).trim();
					if (i < 0 && internalName.endsWith(SILENT_ENCRYPTED_SUFFIX)) {
						internalName = internalName.substring(0, internalName.length() - SILENT_ENCRYPTED_SUFFIX.length());
					}
					String value = null;
					if (externalName.endsWith(SILENT_ENCRYPTED_SUFFIX)) {
						externalName = externalName.substring(0, externalName.length() - SILENT_ENCRYPTED_SUFFIX.length());
						value = pInstallationComponent.retrieveValue(internalName);
						writeFilter(msRecordedProperties, externalName, value);
					}
					else {
						value = pInstallationComponent.retrieveValue(internalName);
						if (value != null) {
							msRecordedProperties.put(externalName,value);
						}
					}
				}
			}
			BufferedWriter bw = null;
			try {
				bw = new BufferedWriter(new FileWriter(f));
				List<String> keys = new ArrayList<String>(msRecordedProperties.keySet());
				Collections.sort(keys);
				for (String key : keys) {
					String value = msRecordedProperties.get(key);
					if (value != null) {
						if (("system.migrateWithSAGBackupFile").equals(key) && ("migrate").equals(value)) {
							value = "true";
						}
						bw.write(key + "=" + escape(value));
						bw.newLine();
					}
					else {
						SwLogger.warning("Missing property "+key+" not recorded");
					}
				}				
			} catch (Exception e) {
				pInstallationComponent.abortInstallationAndLog("Failed to write installation parameters in the record file.");
			} finally {
				try {
					if (bw != null)
						bw.close();
				} catch (IOException e) {
				}
			}
		}
	}	
	
	/** escape the string to be used as value in a property file */
	protected static String escape(String pString) {
		String s = pString.replace("\\", "\\\\");
		s = s.replace("=", "\\=");
		s = s.replace(":", "\\:");
		return s;
	}

	/** Decrypt a value taken from a silent properties file */
	private static String filter(String pValue) {
		String key = System.getProperty("SilentKey");
		if (key == null) {
			key = System.getenv("SWINS_SILENT_K");
		}
		return getValue(pValue,key);
	}

	/** Encrypt a value with the silent key and add it to the map under its name with the .encrypted suffix. */
	private static void writeFilter(Map<String, String> pMap, String pKey, String pValue) {
		if (pValue != null) {
			String key = System.getProperty("SilentKey");
			if (key == null) {
				key = System.getenv("SWINS_SILENT_K");
			}
			
			pMap.put(pKey+".encrypted", setValue(pValue,key));
		}
	}

	/** Return the record file, if any */
	public static synchronized String getRecordFile() {
		return msRecordFile; 
	}
}
