/*
 * Expands placeholder markers in strings from four sources: JVM system properties for $J(...),
 * environment variables for $E(...), a per-platform directory table for $D(...), and the current
 * time formatted by a date pattern for $DATETIME(...). The one-argument substitute runs a generic
 * marker scanner once per source, and the scanner hands each found span to subst for lookup and
 * splicing.
 */
package com.ellaria.installation.util;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SubstitutionUtilities {

	/**
	 * Only get does real work: it treats the key as a SimpleDateFormat pattern and formats the
	 * current time, so "yyyy" yields the current year, and an invalid pattern gives back the key
	 * itself.
	 */
	protected static Map<String, String> msDateTimeMap= new Map<String, String>(){
			public void clear() {
				// Nothing to do
			}
			public boolean containsKey(Object key) {
				return false;
			}
			public boolean containsValue(Object value) {
				return false;
			}
			public Set<Entry<String, String>> entrySet() {
				return null;
			}
			public String get(Object key) {
				try {
					return new SimpleDateFormat(key.toString()).format(new Date());
				}
				catch (Exception e) {
					return key.toString();
				}
			}
			public boolean isEmpty() {
				return false;
			}
			public Set<String> keySet() {
				return null;
			}
			public String put(String key, String value) {
				return null;
			}
			public void putAll(Map<? extends String, ? extends String> map) {
				// Nothing to do
			}
			public String remove(Object key) {
				return null;
			}
			public int size() {
				return 0;
			}
			public Collection<String> values() {
				return null;
			}
		};

	/**
	 * Built once at class load; "home" and "temp" are always set, but "install", "lib" and "log"
	 * exist only for the listed platforms, so elsewhere $D(install) stays unexpanded.
	 */
	protected static final Map<String,String> msDMap=initDMap();

	protected static Map<String, String> initDMap() {
		Map<String, String> map = new HashMap<String, String>();
		com.ellaria.installation.util.BootstrapUtilities.Platform p = BootstrapUtilities.getPlatform();
		map.put("home", System.getProperty("user.home"));
		map.put("temp",BootstrapUtilities.getTempDir());
		if (BootstrapUtilities.Platform.AIX.equals(p) || BootstrapUtilities.Platform.HPUX_IA_1131.equals(p) || BootstrapUtilities.Platform.HPUX_IA.equals(p)) {

			map.put("install", "/opt");
			map.put("lib", "/usr/lib");
			map.put("log", "/var/adm/sw");
		}
		else if (BootstrapUtilities.Platform.SOLARIS.equals(p)) {
			map.put("install", "/opt");
			map.put("lib", "/usr/lib");
			map.put("log", System.getProperty("user.home"));
		}
		else if (BootstrapUtilities.Platform.RHEL.equals(p)) {
			map.put("install", "/opt");
			map.put("lib", "/usr/lib");
			map.put("log", System.getProperty("user.home"));
		}
		else if (BootstrapUtilities.Platform.RHEL32.equals(p)) {
			map.put("install", "/opt");
			map.put("lib", "/usr/lib");
			map.put("log", System.getProperty("user.home"));
		}
		else if (BootstrapUtilities.Platform.WINDOWS.equals(p)) {
			map.put("install", System.getenv("ProgramFiles")); 
			map.put("lib", System .getenv("SystemRoot") + "\\System32");
			map.put("log", System.getProperty("user.home"));
		}
		return map;
	}

	public static String substitute(String s) {
		// Each pass sees the previous pass's output, so a property value containing $E(...) is
		// expanded next, but not the reverse.
		s = substitute(s, "$J(", ")", System.getProperties());
		s = substitute(s, "$E(", ")", System.getenv());
		s = substitute(s, "$D(", ")", msDMap);
		s = substitute(s, "$DATETIME(", ")", msDateTimeMap);
		return s;
	}

	/**
	 * A null map returns s unchanged and a null s returns null.
	 */
	public static String substitute(String s, String startMarker, String endMarker, Map map) {
		if (map == null) {
			return s;
		}
		int i1, i2, start;
		String previous;
		if (s != null) {
			start = s.indexOf(startMarker);
			while (start >= 0) {
				i1 = start;
				i2 = s.indexOf(endMarker, start + startMarker.length());
				// With no end marker after the start, scanning stops and the rest of the string is
				// left as is.
				if (i2 <= start) {
					break;
				}
				i2 += endMarker.length();
				previous = s;
				s = subst(s, i1, i2, startMarker, endMarker, map);
				// After a replacement the scan restarts at the beginning, so markers inside
				// inserted values also expand; an unknown key is skipped past instead.
				if (!previous.equals(s)) {
					start = s.indexOf(startMarker);
				} else {
					start = s.indexOf(startMarker, start + startMarker.length());
				}
			}
		}
		return (s);
	}

	private static String subst(String s, int i1, int i2, String sub_start, String sub_end, Map map) {
		String result;
		// For "a$E(X)b", i1 is 1 and i2 is 6, giving key "X" and result "a" + value + "b".
		String key = s.substring(i1 + sub_start.length(), i2 - sub_end.length());
		String value = (String) map.get(key);
		if (value == null) {
			return (s);
		}

		result = s.substring(0, i1) + value;
		if (i2 != s.length()) {
			result = result + s.substring(i2);
		}
		return result;
	}

}
