package com.ellaria.installation.util;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SubstitutionUtilities {
    /**
     * This map is used for the '$DATETIME' substitution routine and simply returns
     * the current date formatted with the key as pattern; if the key is not a valid
     * pattern, the key itself is returned.
     */
    protected static Map<String,String> msDateTimeMap =
        new Map<String,String>() {

                public void clear() {}

                public int size() {
                    return 0;
                }

                public boolean isEmpty() {
                    return false;
                }

                public Set<String> keySet() {
                    return null;
                }

                public String remove(Object key) {
                    return null;
                }

                public Collection<String> values() {
                    return null;
                }

                public boolean containsKey(Object key) {
                    return false;
                }

                public boolean containsValue(Object value) {
                    return false;
                }

                public String put(String key, String value) {
                    return null;
                }

                public Set<Entry<String,String>> entrySet() {
                    return null;
                }

                public void putAll(Map<? extends String,? extends String> t) {
                    return;
                }

            public String get(Object key) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat(key.toString());
                    return sdf.format(new Date());
                } catch (Exception e) {}
                return key.toString();
            }

    };

    protected static final Map<String, String> msDMap = initDMap();

    /**
     * Initialize the default path map.
     */
    protected static Map<String, String> initDMap() {
        Map<String, String> map = new HashMap<String, String>();
        BootstrapUtilities.Platform p = BootstrapUtilities.getPlatform();

        map.put("home", System.getProperty("user.home"));
        map.put("temp", BootstrapUtilities.getTempDir());

        if (BootstrapUtilities.Platform.AIX.equals(p) || BootstrapUtilities.Platform.HPUX64_1131.equals(p)
                || BootstrapUtilities.Platform.HPUX_IA.equals(p)) {
            map.put("install", "/opt");
            map.put("lib", "/usr/lib");
            map.put("log", "/var/adm/sw");
        } else {
            if (BootstrapUtilities.Platform.SOLARIS.equals(p)) {
                map.put("install", "/opt");
                map.put("lib", "/usr/lib");
                map.put("log", System.getProperty("user.home"));
            } else if (BootstrapUtilities.Platform.RHEL.equals(p)) {
                map.put("install", "/opt");
                map.put("lib", "/usr/lib");
                map.put("log", System.getProperty("user.home"));
            } else if (BootstrapUtilities.Platform.RHEL32.equals(p)) {
                map.put("install", "/opt");
                map.put("lib", "/usr/lib");
                map.put("log", System.getProperty("user.home"));
            } else if (BootstrapUtilities.Platform.WINDOWS.equals(p)) {
                map.put("install", System.getenv("ProgramFiles"));
                map.put("lib", System.getenv("SystemRoot") + "\\System32");
                map.put("log", System.getProperty("user.home"));
            }
        }

        return map;
    }

    /**
     * Leverages internal substitution routine for Java properties, environment
     * variables, default paths and date/time patterns.
     *
    * @param s String to substitute variables in; no substitution occurs if null
    * @return substituted string
    */
    public static String substitute(String s) {
        s = substitute(s, "$J(", ")", System.getProperties());
        s = substitute(s, "$E(", ")", System.getenv());
        s = substitute(s, "$D(", ")", msDMap);
        s = substitute(s, "$DATETIME(", ")", msDateTimeMap);

        return s;
    }

    /**
     * Generic substitution routine using the String/Map/String method
     *
     * @param s String to substitute variables in; no substitution occurs if null
     * @return substituted string
     */
    @SuppressWarnings("unchecked")
    public static String substitute(String s, String sub_start, String sub_end, Map map) {
        if (map == null) return s;

        if (s != null) {
            int i1 = s.indexOf(sub_start);

            while (i1 >= 0) {
                int i2 = s.indexOf(sub_end, i1 + sub_start.length());
                if (i2 <= i1) break; // Don't loop forever.
                i2 = i2 + sub_end.length();

                String s2 = s;
                s = subst(s, i1, i2, sub_start, sub_end, map);
                // If the substitution was successful, don't go to the next character.
                if (!s2.equals(s))
                    i1 = s.indexOf(sub_start);
                else
                    i1 = s.indexOf(sub_start, i1 + sub_start.length());
            }
        }
        return s;
    }

    /**
     * Utility method for the public substitute(String, String, String, Map) method that effects the change.
     */
    private static String subst(String s,
            int i1, int i2,
            String sub_start, String sub_end,
            Map map) {
        String key = s.substring(i1 + sub_start.length(), i2 - sub_end.length());
        String value = (String) map.get(key);

        if (value == null) return s;

        String r = s.substring(0, i1) + value;
        if (i2 != s.length()) {
            r += s.substring(i2);
        }
        return r;
    }
}
