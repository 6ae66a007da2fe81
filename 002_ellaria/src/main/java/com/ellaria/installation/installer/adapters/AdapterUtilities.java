/*
 * Static helpers used by the adapters: they build objects by class name and call setters from
 * string properties, and they evaluate nested And/Or/simple condition trees by instantiating each
 * simple condition's CustomCondition. They also move silent-mode parameters between a properties
 * source and an InstallationComponent. Values come in through injectSilentProperties, driven by a
 * comma-separated name list from extractSilentProperties. Values go out through
 * recordSilentProperties, which gathers them in a shared static map and rewrites the whole record
 * file on each call. The class initializer loads a platform-specific native library that backs the
 * native getValue and setValue used for suffixed values.
 */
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
import java.util.StringTokenizer;

/**
 * Static helper methods used by the adapter implementation classes (reflexive instantiation, 
 * condition evaluation and silent property record/replay utilities).
 */

public class AdapterUtilities {

	/**
	 * Separates an external name (left) from an internal name (right) in a silent list entry and
	 * is recognised by both injection and recording. All three indicators are three characters
	 * long, so skipping ALIAS_INDICATOR.length() characters works whichever one matched.
	 */
	public static final String ALIAS_INDICATOR = "=|=";
	/**
	 * Honoured only by injectSilentProperties; recordSilentProperties treats an entry containing
	 * it as an unaliased name.
	 */
	public static final String ALIAS_INDICATOR_IN = "|==";
	/**
	 * Honoured only by recordSilentProperties; injectSilentProperties treats an entry containing
	 * it as an unaliased name.
	 */
	public static final String ALIAS_INDICATOR_OUT = "==|";
	/**
	 * Looked up first as a declared item property, then through a getSilentProperties getter.
	 */
	public static final String SILENT_PROPERTY_NAME = "silentProperties";
	/**
	 * Marks names whose values pass through the native getValue or setValue; it is stripped from
	 * names before the plain lookup.
	 */
	public static final String SILENT_ENCRYPTED_SUFFIX = ".encrypted";
	
	static {
		// Runs once, when the class is first used, so the native library is loaded before getValue
		// or setValue can be called; any platform other than WINDOWS loads the unix library.
		if (BootstrapUtilities.getPlatform().equals(BootstrapUtilities.Platform.WINDOWS)){
			ResourceServiceFactory.getResourceService().loadLibrary("libwin_services");
		}else {
			ResourceServiceFactory.getResourceService().loadLibrary("libunix_services");
		}
	}

	/**
	 * This set keeps track of variables which have already been injected, across
	 * all adapters, so that one property is injected only once.
	 */
	private static Set<String>	mInjectedProperties = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * A file name. When non-null, indicates to record the parameters used for
	 * the present installation.
	 */
	private static String msRecordFile = System.getenv("SWIFT_RECORD_FILE");

	/**
	 * Contains pairs of parameter names / parameter value, which will be recorded
	 * to the record file.
	 */
	private static HashMap<String,String> msRecordedProperties = new HashMap<String,String>();

	/**
	 * A declared property named silentProperties wins; otherwise a public no-argument
	 * getSilentProperties is called reflectively. The result is null when neither exists, or when
	 * the getter fails or returns null.
	 */
	public static String extractSilentProperties(InstallationItem pInstallationItem) {
		Map<String,String> prop = populatePropertyMap(pInstallationItem.getProperties());
		String result = prop.get(SILENT_PROPERTY_NAME);
		if( result != null ) return result;
		Method m = lookupGetter(pInstallationItem.getClass(), SILENT_PROPERTY_NAME);
        if (m != null) {
            return invokeGetter(pInstallationItem, m);
        }
		return null;
	}

	/**
	 * For each non-empty comma-separated entry, e.g. 'db.port=|=port', the silent value of db.port
	 * is stored under port. Without an alias, e.g. 'pwd.encrypted', both names become pwd. Nothing
	 * happens when the list or the silent properties are null.
	 */
	public static void injectSilentProperties(String pPropertyNames, InstallationComponent pInstallationComponent) {
		Properties silentProperties = BootstrapUtilities.getSilentProperties();
		if (pPropertyNames != null && silentProperties != null) {
			StringTokenizer st = new StringTokenizer(pPropertyNames, ",");
			while (st.hasMoreElements()) {
				String s = ((String) st.nextToken()).trim();
				if ("".equals(s)) continue;
				// The =|= form is searched first, so an entry holding both separators splits at
				// =|=.
				int i = s.indexOf(ALIAS_INDICATOR);
                if( i < 0 ) i = s.indexOf(ALIAS_INDICATOR_IN);
				String externalName = i < 0 ? s : s.substring(0, i).trim();
				String internalName = i < 0 ? s : s.substring(i + ALIAS_INDICATOR.length()).trim();
                // Without an alias the internal name is the whole entry, so the suffix is stripped
                // from it as well; an aliased internal name is kept as written.
                if( i < 0 && internalName.endsWith(SILENT_ENCRYPTED_SUFFIX) ){
                    internalName = internalName.substring(0, internalName.length()-SILENT_ENCRYPTED_SUFFIX.length());
                }
                // The external name always loses the suffix, so the plain name is looked up first
                // and the suffixed name second.
                if( externalName.endsWith(SILENT_ENCRYPTED_SUFFIX) ){
                    externalName = externalName.substring(0, externalName.length()-SILENT_ENCRYPTED_SUFFIX.length());
                }
				// look up the value under its external name, plain or encrypted, and store it under the internal name
                String silentValue = silentProperties.getProperty(externalName, null);
                boolean storeAsPrivate = false;
                // The suffixed key is read only when no plain value exists; its value goes through
                // filter and is stored with storePrivateValue instead of storeValue.
                if( silentValue == null && silentProperties.containsKey(externalName+SILENT_ENCRYPTED_SUFFIX) ){
                    silentValue = silentProperties.getProperty(externalName+SILENT_ENCRYPTED_SUFFIX, null);
                    silentValue = filter(silentValue);
                    storeAsPrivate = true;
                }
				// The shared set's add returns false for an internal name seen before, so the
				// first adapter to inject a name wins and later adapters skip it even with a
				// different value. A missing value is not added, leaving the name free for a later
				// adapter.
				if( silentValue != null && mInjectedProperties.add(internalName) ) {
                    if( storeAsPrivate ){
                        pInstallationComponent.storePrivateValue(internalName, silentValue);
                    }else{
                        pInstallationComponent.storeValue(internalName, silentValue, true);
                    }
				}
			}
		}
	}
	
	/**
	 * A null list gives an empty map, and a repeated name keeps its last value.
	 */
	public static Map<String, String> populatePropertyMap(List<Property> pPropertyList) {
		Map<String, String> map = new HashMap<String, String>();
		if (pPropertyList != null) {
			for (Iterator<Property> i = pPropertyList.iterator(); i.hasNext();) {
				Property p = i.next();
	
				map.put(p.getName(), p.getValue());
			}
		}
		return map;
	}
	
	/**
	 * Loads the class through the current thread's context class loader and creates it with its
	 * public no-argument constructor. For each map entry it calls the matching setter if one
	 * exists; names without a setter are ignored.
	 */
	public static Object instantiate(String pClassName, Map<String, String> pProperties) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, IllegalArgumentException, InvocationTargetException {
		Object o = Thread.currentThread().getContextClassLoader().loadClass( pClassName ).newInstance();
		for (Iterator<String> i = pProperties.keySet().iterator(); i.hasNext();) {
			String name = i.next();
			Method m = lookupSetter(o.getClass(), name);
            if (m != null) {
                invokeSetter(o, m, pProperties.get(name));
            }
		}
		return o;
	}

	/**
	 * Capitalises the first letter, e.g. 'port' gives setPort, and returns the first public method
	 * of that name whatever its parameters, or null if none matches. An empty name throws
	 * StringIndexOutOfBoundsException.
	 */
	static Method lookupSetter(Class pClass, String pName) {
		String methodName = "set" + pName.substring(0, 1).toUpperCase();
		if( pName.length() > 1 ){
			methodName = methodName + pName.substring(1);
		}
		Method[] methods = pClass.getMethods();
		for (int i = 0; i < methods.length; i++) {
			if ( methods[i].getName().equals(methodName) ) {
				return methods[i];
			}
		}
		return null;
	}

	static void invokeSetter(Object pObject, Method pMethod, String pValue) throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		// Converts the string to the first parameter's type: int, long, float or double
		// (non-numeric text throws NumberFormatException), boolean (true only for 'true' in any
		// case) or String. For any other type, or a null String value, the argument stays null and
		// the setter is not called.
		Class c = pMethod.getParameterTypes()[0];
		Object[] argument = new Object[1];
		if( c.equals(Integer.TYPE) ) argument[0] = new Integer(pValue).intValue();
		else if( c.equals(Long.TYPE) ) argument[0] = new Long(pValue).longValue();
		else if( c.equals(Float.TYPE) ) argument[0] = new Float(pValue).floatValue();
		else if( c.equals(Double.TYPE) ) argument[0] = new Double(pValue).doubleValue();
		else if( c.equals(Boolean.TYPE) ) argument[0] = new Boolean(pValue).booleanValue();
        else if( c.equals(String.class) ) argument[0] = pValue;
		if( argument[0] != null ){
			pMethod.invoke(pObject, argument);
		}
	}

	/**
	 * Like lookupSetter, but it also requires zero parameters, so 'silentProperties' matches only
	 * getSilentProperties().
	 */
	static Method lookupGetter(Class pClass, String pName) {
		String methodName = "get" + pName.substring(0, 1).toUpperCase();
		if( pName.length() > 1 ){
			methodName = methodName + pName.substring(1);
		}
		Method[] methods = pClass.getMethods();
		for (int i = 0; i < methods.length; i++) {
			if ( methods[i].getName().equals(methodName) && methods[i].getParameterTypes().length == 0 ) {
				return methods[i];
			}
		}
		return null;
	}

    /**
     * Any failure yields null, including a null result, whose toString throws inside the try.
     */
    static String invokeGetter(Object pObject, Method pMethod){
        try{
            Object obj = pMethod.invoke(pObject);
            return obj.toString();
        }catch(Exception e){
            return null;
        }
    }
    
	/**
	 * Deep-copies obj by serialising it to memory and reading it back, so obj and everything it
	 * references must be Serializable; any failure becomes a RuntimeException naming the class.
	 */
	public static Object serialisedCopy(Object obj) {
		try {
			// Write the object out to a byte array
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream oout = new ObjectOutputStream(out);
			oout.writeObject(obj);
			// Make an input stream from the byte array and read a copy of
			// the object back in.
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(out.toByteArray()));
			return (in.readObject());
		} catch (Exception e) {
			throw new RuntimeException("Exception while cloning " + obj.getClass().getName() + "\n" + e.toString());
		}
	}

	/**
	 * If either side is null the other is returned unchanged; two non-null conditions are wrapped,
	 * in the given order, in a new AndCondition so that both must hold.
	 */
	public static AbstractCondition mergeConditions(AbstractCondition pCond1, AbstractCondition pCond2) {
		if( pCond1 == null ) return pCond2;
		if( pCond2 == null ) return pCond1;
		AndCondition merged = new ProjectFactory().createAndCondition();
		merged.getConditions().add( pCond1 );
		merged.getConditions().add( pCond2 );
		return merged;
	}
	
	/**
	 * ANDs pCond onto the item's entry condition; when the item has none, pCond becomes the entry
	 * condition.
	 */
	public static void addCondition(InstallationItem pItem, AbstractCondition pCond) {
		pItem.setEntryCondition( mergeConditions(pItem.getEntryCondition(), pCond) );
	}
	
	public static AbstractCondition getEntryCondition( InstallationItem pItem ) {
		return pItem.getEntryCondition();
	}

	/**
	 * A null condition counts as true. Or and And nodes delegate to the list evaluators, and a
	 * simple Condition instantiates its CustomCondition with its properties applied through
	 * setters, then returns evaluateCondition. Any other subtype also yields true.
	 */
	public static boolean evaluate(AbstractCondition pCondition) throws IllegalArgumentException, InstantiationException,
			IllegalAccessException, ClassNotFoundException, InvocationTargetException {
		boolean res = true;
		if (pCondition != null) {
			CustomCondition c;
			List<AbstractCondition> list = new ArrayList<AbstractCondition>();
			if (OrCondition.class.isInstance(pCondition)) {
				OrCondition orCond = (OrCondition) pCondition;
				list = orCond.getConditions();
				res = evaluateOrCondition(list);
			} else if (AndCondition.class.isInstance(pCondition)) {
				AndCondition andCond = (AndCondition) pCondition;
				list = andCond.getConditions();
				res = evaluateAndCondition(list);
			} else if (Condition.class.isInstance(pCondition)) {
				Condition simpleCondition = (Condition) pCondition;
				c = (CustomCondition) instantiate(simpleCondition.getClassname(),
						populatePropertyMap(simpleCondition.getProperties()));
				res = c.evaluateCondition();
			}
		}
		return res;
	}

	/**
	 * The loop stops at the first false child, so later custom conditions are never instantiated,
	 * and an empty list gives true. Children that are neither Or nor And are cast to Condition.
	 */
	public static boolean evaluateAndCondition(List<AbstractCondition> pConditionsList) throws IllegalArgumentException,
			InstantiationException, IllegalAccessException, ClassNotFoundException, InvocationTargetException {
		boolean res = true;
		CustomCondition c;
		AbstractCondition cond = new AbstractCondition();
		for (int i = 0; (i < pConditionsList.size()) && res; i++) {
			cond = (AbstractCondition) pConditionsList.get(i);
			if (OrCondition.class.isInstance(cond)) {
				OrCondition or = (OrCondition) cond;
				res = evaluateOrCondition(or.getConditions());
			} else if (AndCondition.class.isInstance(cond)) {
				AndCondition and = (AndCondition) cond;
				res = evaluateAndCondition(and.getConditions());
			} else {
				Condition simpleCondition = (Condition) cond;
				c = (CustomCondition) instantiate(simpleCondition.getClassname(),
						populatePropertyMap(simpleCondition.getProperties()));
				res = c.evaluateCondition();
			}
		}
		return res;
	}

	/**
	 * Mirrors evaluateAndCondition: the loop stops at the first true child, and an empty list
	 * gives false.
	 */
	public static boolean evaluateOrCondition(List<AbstractCondition> pConditionsList) throws IllegalArgumentException,
			InstantiationException, IllegalAccessException, ClassNotFoundException, InvocationTargetException {
		boolean res = false;
		CustomCondition c;
		AbstractCondition cond = new AbstractCondition();
		for (int i = 0; (i < pConditionsList.size()) && !res; i++) {
			cond = pConditionsList.get(i);
			if (OrCondition.class.isInstance(cond)) {
				OrCondition or = (OrCondition) cond;
				res = evaluateOrCondition(or.getConditions());
			} else if (AndCondition.class.isInstance(cond)) {
				AndCondition and = (AndCondition) cond;
				res = evaluateAndCondition(and.getConditions());
			} else {
				Condition simpleCondition = (Condition) cond;
				c = (CustomCondition) instantiate(simpleCondition.getClassname(),
						populatePropertyMap(simpleCondition.getProperties()));
				res = c.evaluateCondition();
			}
		}
		return res;
	}

	/**
	 * Writes the installation parameters recorded so far to the file identified by
	 * {@link #msRecordFile}.
     * 
     * @param pPropertyNames
     *            The list of property names to record.
     * @see #extractSilentProperties
	 */
    public static synchronized void recordSilentProperties( String pPropertyNames, InstallationComponent pInstallationComponent ) {
		// Acts only when SWIFT_RECORD_FILE was set and a list is given. Entries are first merged
		// into the shared map, then the whole map is written to the file sorted by key, so each
		// call carries forward names recorded by earlier adapters.
		if (msRecordFile != null && pPropertyNames != null) {
			File f = new File(msRecordFile);
			String[] properties = pPropertyNames.split(",");
            for( String s : properties ){

                s = s.trim();
                if( "".equals(s) ) continue;

    			// Here =|= or ==| marks an alias; e.g. 'port==|db.port' records the component's
    			// db.port value under port.
    			int i = s.indexOf(ALIAS_INDICATOR);
                if( i < 0 ) i = s.indexOf(ALIAS_INDICATOR_OUT);

				String externalName = i < 0 ? s : s.substring(0, i).trim();
				String internalName = i < 0 ? s : s.substring(i + ALIAS_INDICATOR.length()).trim();
                if( i < 0 && internalName.endsWith(SILENT_ENCRYPTED_SUFFIX) ){
                    internalName = internalName.substring(0, internalName.length()-SILENT_ENCRYPTED_SUFFIX.length());
                }

                String value = null;
                // A suffixed external name is stored through writeFilter under the name with the
                // suffix put back, which matches the key injection looks for. A null value leaves
                // any earlier map entry in place, in both branches.
                if( externalName.endsWith(SILENT_ENCRYPTED_SUFFIX) ){
                    externalName = externalName.substring(0, externalName.length()-SILENT_ENCRYPTED_SUFFIX.length());
                    value = pInstallationComponent.retrieveValue(internalName);
                    writeFilter( msRecordedProperties, externalName, value );
                }else{
                    value = pInstallationComponent.retrieveValue(internalName);
                    if( value != null ) msRecordedProperties.put(externalName, value);
                }
            }

			BufferedWriter bw = null;
			try {
                // FileWriter truncates the file, so each call replaces its contents with the full
                // map.
                bw = new BufferedWriter( new FileWriter(f) );
                List<String> keys = new ArrayList<String>(msRecordedProperties.keySet());
                Collections.sort( keys );
                for( String key : keys ){
                    String value = msRecordedProperties.get(key);
                    if( value != null ){
        				bw.write( key + "=" + escape(value) );
        				bw.newLine();
                    }else{
                        SwLogger.warning( "Missing property "+key+" not recorded" );
                    }
                }
			}catch( Exception e ){
				// A write failure aborts the installation through the component instead of
				// propagating.
				pInstallationComponent.abortInstallationAndLog("Failed to write installation parameters in the record file.");
			}finally{
				if( bw != null ){
					try { bw.close(); } catch( IOException ioe ) {}
				}
			}
        }
	}

    /**
     * Provides separators escaping for properties files. 
     */
    protected static String escape(String pString){
        // Backslashes are escaped first so that the backslashes added before = and : are not
        // doubled; e.g. a\b=c becomes a\\b\=c.
        String s = pString.replace("\\", "\\\\");
        s = s.replace("=","\\=");
        s = s.replace(":","\\:");
        return s;
    }

    /**
     * Both native methods are implemented in the library loaded by the static initializer.
     */
    public static native String getValue( String pValue, String pKey );
    private static native String setValue( String pValue, String pKey );

    /**
     * Passes the suffixed silent value and a key to the native getValue; the key comes from the
     * SilentKey system property, else from the SWINS_SILENT_K environment variable, and may be
     * null.
     */
    private static String filter( String pValue ){
        String key = System.getProperty("SilentKey");
        if( key == null ) key = System.getenv("SWINS_SILENT_K");
        return getValue(pValue, key);
    }

    /**
     * Counterpart of filter for recording: it uses the same key lookup, stores setValue's result
     * under pKey plus the suffix, and skips null values.
     */
    private static void writeFilter( Map<String, String> pMap, String pKey, String pValue ){
        if( pValue != null ){
            String key = System.getProperty("SilentKey");
            if( key == null ) key = System.getenv("SWINS_SILENT_K");
            pMap.put(pKey+SILENT_ENCRYPTED_SUFFIX,setValue(pValue, key));
        }
    }

    /**
     * Gets the name of the file used to record the properties.
     * @return The name of the file used for the recording of the installation
     *         properties. The record file is not created by this operation. The
     *         value may be <code>null</code>.
     */
    public static String getRecordFile(){
        return msRecordFile;
    }

}
