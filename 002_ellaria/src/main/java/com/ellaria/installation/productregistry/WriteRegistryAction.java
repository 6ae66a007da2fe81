package com.ellaria.installation.productregistry;

import com.ellaria.installation.base.BaseCustomAction;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.util.PropertyUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * This action writes the stored registry values as a Properties object to a file. If the
 * system registry file has already been resolved, the value of
 * {@code system.registry.file} is used instead of the action's
 * {@code registryFile} property, unless the action's {@code overrideDefaultRegistryFile}
 * property is set to a value other than "false".
 * Here is a sample action:
 *
 * <pre>
 * &lt;action class=&quot;com.ellaria.installation.productregistry.WriteRegistryAction&quot; filterSystemProperties='true'&gt;
 *    &lt;enable&gt;
 *      &lt;enable-phase type='post-install'/&gt;
 *    &lt;/enable&gt;
 *    &lt;property name='registryFile'
 *        value='?{application.metaDir}?/installRegistry.xml'/&gt;
 *    &lt;property name='overrideDefaultRegistryFile' value='false' /&gt;
 *    &lt;property name='blackList' value='keyregex*,**&#47;someDir&#47;**keyPrefixWildCard*'/&gt;
 * &lt;/action&gt;
 * </pre>
 *
 * This action has the following properties:
 * <ul>
 * <li>filterSystemProperties: if true, registry values whose keys start with
 * "system." are not stored. The default is false.
 * <li>registryFile: defines the output file name for the Properties object.
 * Property values are subject to expansion.</li>
 * <li>overrideDefaultRegistryFile: if not "false", the registryFile value is used
 * and stored as the system registry file even if one is already stored.
 * If not present, it defaults to false.</li>
 * <li>blackList: a comma-separated list of patterns representing
 * registry keys not to be stored. Regular expression characters are taken
 * literally, except for the wildcards: * matches any characters except a slash,
 * ? matches a single character except a slash, and **&#47; matches zero or more
 * slash-terminated segments. A pattern has to match the whole key.
 * Example: sys.* filters keys starting with sys.
 * </ul>
 *
 */
public class WriteRegistryAction extends BaseCustomAction {

    private String mRegistryFile;
    private String mOverrideDefaultRegistryFile = "false";
 
    private boolean mFilterSystemProperties = false;
    private String mBlackList;
    
    public String getRegistryFile() {
        return mRegistryFile;
    }
    public void setRegistryFile(String pS) {
        this.mRegistryFile = pS;
    }

    public String getOverrideDefaultRegistryFile() {
        return mOverrideDefaultRegistryFile;
    }
    public void setOverrideDefaultRegistryFile(String pOverrideValue) {
        this.mOverrideDefaultRegistryFile=pOverrideValue;
    }

    /**
     * Sets if the system values should be filtered out of the registry.
     */
    public void setFilterSystemProperties(boolean value) {
        SwLogger.fine("setFilterSystemProperties " + value);
        mFilterSystemProperties = value;
    }
    /**
     * gets if the system values should be filtered out of the registry.
     */
    public boolean getFilterSystemProperties() {
        return mFilterSystemProperties;
    }
    
    public String getBlackList() {
        return mBlackList;
    }
    
    public void setBlackList(String pBlackList) {
        mBlackList= pBlackList;
    }
    
    /**
     * Escapes all regexp characters in a string, including * and ?
     * @param s source string
     * @return string with all regexp characters escaped with backslashes
     */
    protected static String escapeRegExp(String s){
        if (s == null) return null; // just in case
        StringBuffer sb = new StringBuffer(s.length());
        for(int i=0; i<s.length(); i++){
            char c = s.charAt(i);

            if(c=='$' || c=='(' || c==')' ||
                c=='*' || c=='+' || c=='.' ||
                c=='?' || c=='[' || c==']' ||
                c=='^' || c=='{' || c=='}' ||
                c=='|' || c=='\\'){

                sb.append('\\');
            }

            sb.append(c);
        }
        return sb.toString();
    }
    
    /**
     * Take a pattern adapted for matching a path and adapts it for matching a key name.
     * This method escapes the pattern and adds support for *, ? and **&#47; expressions
     */
    protected static String adaptRegExp(String pRegExp) {
        return escapeRegExp(pRegExp).replace("\\*\\*/", "([^/]*/)*").replace("\\*", "[^/]*").replace("\\?", "[^/]");
    }
    
    /**
     * Checks if a string matches at least one of the patterns in a list
     */
    protected boolean matchesAtLeastOne(String pString, List<Pattern> pPatterns) {
        for (Pattern p : pPatterns) {
            if (p.matcher(pString).matches()) return true;
        }
        return false;
    }

    public void execute() {
        List<Pattern> patterns= new ArrayList<Pattern>();
        if (mBlackList != null) {
            for (String s : mBlackList.split(",")) {
                patterns.add(Pattern.compile(adaptRegExp(s)));
            }
        }

        SwLogger.fine("execute filter = " + mFilterSystemProperties);
        String filename = resolve(mRegistryFile);
        if (isValueStored("system.registry.file")
                && "false".equals(mOverrideDefaultRegistryFile)) {
            filename = resolve(retrieveValue("system.registry.file"));
        }
        else {
            storeValue("system.registry.file", filename);
        }
        Properties p = new Properties();
        Map<String, String> m = getAllValues();
        if (m == null || m.isEmpty()) {
            return;
        }
        // make a copy of the Map so we can remove entries if necessary
        Map<String, String> copy = new HashMap<String, String>(m);
        Iterator<String> i = copy.keySet().iterator();
        while (i.hasNext()) {
            String key = i.next();
            if (key != null) {
                if (mFilterSystemProperties && key.startsWith("system.")) {
                    SwLogger.finest("Filtering " + key);
                    i.remove();
                }
                else if (matchesAtLeastOne(key, patterns)) {
                    SwLogger.finest("Filtering " + key);
                    i.remove();
                }
                else {
                    String value = copy.get(key);
                    if (value == null) {
                        SwLogger.warning("Removing registry property " + key + " because its value is null");
                        i.remove();
                    }
                }
            }
        }

        try {
            p.putAll(copy);
            String file = resolve(filename);
            new File(file).getParentFile().mkdirs();
            String debugLevel = retrieveValue("installationLog.logLevel");
    		if (debugLevel.equals("dev")) {
                backupRegistry(resolve(filename));
    		}
            PropertyUtilities.writeOrdered(p, resolve(filename),
                    "SWIFT Installation Registry " + new Date().toString(),
                    false);
        }
        catch (Exception e) {
            InstallationLog.error("Failed to write out installation registry");
            SwLogger.warning("Failed to write out installation registry", e);
            SwLogger.info("Resolved value for registry file was: " + resolve(filename));
            abortInstallation("Failed to write out installation registry. Please de-install.");
        }
    }


	private void backupRegistry(String file) {
		File f = new File(file);
		if (f.exists()) {
			boolean done = false;
			int i = 1;	
			while (!done) {
				File backup = new File(file + "." + i++);
				if (backup.exists()) {
					/* keep trying */
				} else {
					if (!f.renameTo(backup)) {
						SwLogger.fine("Failed to rename " + f + " to " + backup);
					}
					done = true;
				}
			}
		}
	}
}
