/*
 * Writes the installer's stored key/value pairs to a properties file on disk, after removing
 * unwanted entries. execute first compiles the comma-separated glob blacklist through adaptRegExp
 * and escapeRegExp. It then settles the target file against the stored "system.registry.file"
 * value, copies and filters every stored value, and writes the result ordered through
 * PropertyUtilities. When the log level is "dev", backupRegistry first renames the existing file
 * aside, and a failed write aborts the installation.
 */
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
 * Action to write out the current installation properties as a productregistry
 * file.
 */
public class WriteRegistryAction extends BaseCustomAction {

    private String mRegistryFile;

    // default is false - will be overridden outside the class if desired
    private String mOverrideDefaultRegistryFile = "false";
    // default is false
    private boolean mFilterSystemProperties = false;
    /**
     * Comma-separated glob patterns for keys to leave out of the file; null means no blacklist,
     * and split does not trim, so spaces around commas stay part of a pattern.
     */
    private String mBlackList;

    public String getRegistryFile() {
        return mRegistryFile;
    }

    public void setRegistryFile(String file) {
        mRegistryFile = file;
    }

    public String getOverrideDefaultRegistryFile() {
        return mOverrideDefaultRegistryFile;
    }

    public void setOverrideDefaultRegistryFile(
        String overrideValue) {
        mOverrideDefaultRegistryFile = overrideValue;
    }

    public void setFilterSystemProperties(boolean filterSystemProperties) {
        SwLogger.fine("setFilterSystemProperties " +
                filterSystemProperties);
        mFilterSystemProperties = filterSystemProperties;
    }

    public boolean getFilterSystemProperties() {
        return mFilterSystemProperties;
    }
    
    public String getBlackList() {
        return mBlackList;
    }

    public void setBlackList(String pBlackList) {
        this.mBlackList = pBlackList;
    }
    
    /**
     * Prefixes every regex metacharacter with a backslash so the text matches literally, for
     * example "a.b*" becomes "a\.b\*"; null input returns null.
     */
    protected static String escapeRegExp(String s) {
        if (s == null)
            return null;
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '$' 
                 || c == '('
                 || c == ')'
                 || c == '*'
                 || c == '+'
                 || c == '.'
                 || c == '?'
                 || c == '['
                 || c == ']'
                 || c == '^'
                 || c == '{'
                 || c == '}'
                 || c == '|'
                 || c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    protected static String adaptRegExp(String pRegExp) {
        return escapeRegExp(pRegExp).replace("\\*\\*/","([^/]*/)*").replace("\\*","[^/]*").replace("\\?","[^/]");
    }
    
    /**
     * Uses matches(), so a pattern must cover the whole key, not just part of it; an empty list
     * yields false.
     */
    protected boolean matchesAtLeastOne(String pString, List<Pattern> pPatterns) {
        for (Pattern p: pPatterns) {
            if (p.matcher(pString).matches()) return true;
        }
        return false;
    }

    public void execute() {
        
        ArrayList<Pattern> patterns = new ArrayList<Pattern>();
        if (mBlackList != null) {
            for (String s: mBlackList.split(",")) {
                patterns.add(Pattern.compile(adaptRegExp(s)));
            }
        }
        
        SwLogger.fine("execute filter = " +
                mFilterSystemProperties);

        // If a path is already stored and the override flag is "false", the stored path wins;
        // otherwise the configured path is stored so later reads of that key see it.
        String filename = resolve(mRegistryFile);
        if (isValueStored("system.registry.file") &&
            "false".equals(mOverrideDefaultRegistryFile)) {
            filename = resolve(retrieveValue("system.registry.file"));
        } else {
            storeValue("system.registry.file", filename);
        }

        Properties p = new Properties();
        Map<String, String> m = getAllValues();
        // Without values, or if getAllValues returns null, no file is written or created.
        if (m == null || m.isEmpty()) {
            return;
        }

        // Works on a copy so iterator removals do not reach the map returned by getAllValues.
        Map<String, String> m2 = new HashMap<String, String>(m);
        Iterator<String> i = m2.keySet().iterator();

        while (i.hasNext()) {
            String key = i.next();
            if (key != null) {
                // System keys are dropped first when filtering is on, then blacklisted keys; null
                // values are dropped last because Properties, a Hashtable, rejects null values in
                // putAll.
                if (mFilterSystemProperties && key.startsWith("system.")) {
                    SwLogger.finest("Filtering " +
                            key);
                    i.remove();
                    
                    // We have filtered this value
                } else if (matchesAtLeastOne(key, patterns)) {
                    SwLogger.finest("Filtering " +
                            key);
                    i.remove();
                } else {
                    String value = m2.get(key);
                    if (value == null) {
                        SwLogger
                        .warning("Removing registry property " +
                                key +
                                " because its value is null");
                        i.remove();
                    }
                }
            }
        }

        try {
        	p.putAll(m2);
            // The parent directory is created before writing so a fresh install location can hold
            // the file.
            String file = resolve(filename);
            (new File(file)).getParentFile().mkdirs();
            String debugLevel = retrieveValue("installationLog.logLevel");
            // Backups happen only at the "dev" log level; otherwise the existing file is simply
            // overwritten.
            if ("dev".equals(debugLevel)) {
                backupRegistry(resolve(filename));
            }
            PropertyUtilities.writeOrdered(p, resolve(filename),
                    "SWIFT Installation Registry " + new Date().toString(), false);

        } catch (Exception e1) {

            InstallationLog.error("Failed to write out installation registry");
            SwLogger.warning("Failed to write out installation registry", e1);
            SwLogger.info("Resolved value for registry file was: " +
                resolve(filename));
            // Any failure while writing, including directory creation, ends in an abort after
            // logging the resolved path.
            abortInstallation("Failed to write out installation registry. Please de-install.");
        }
    }
    
    /**
     * Renames an existing file to the first free numbered name: with "registry.properties" and
     * "registry.properties.1" present, it moves to "registry.properties.2"; a failed rename is
     * only logged and the loop still ends.
     */
    private void backupRegistry(String file) {
        File f = new File(file);
        if (f.exists()) {
            boolean done = false;
            int i = 1;
            while (!done) {
                File f2 = new File(file+"."+i++);
                if (!f2.exists()) {
                    if (!f.renameTo(f2)) {
                        SwLogger.fine("Failed to rename "+f+" to "+f2);
                    }
                    done = true;
                }
            }
        }
    }
}
