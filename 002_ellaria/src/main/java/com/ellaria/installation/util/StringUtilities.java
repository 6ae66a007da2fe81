package com.ellaria.installation.util;

public class StringUtilities {
	/**
	 * Fast string replace method.
	 * @param pSource The source string
	 * @param pTarget The string to replace
	 * @param pReplacement The string to put in instead of pTarget
	 * @return The source string (pSource) after the replacement.
	 */
	public static String replace(String pSource, String pTarget, String pReplacement) {
		int i = pSource.indexOf(pTarget);
		while (i >= 0) {
			pSource = pSource.substring(0, i) + pReplacement + pSource.substring(i + pTarget.length());
			i = pSource.indexOf(pTarget, i + pReplacement.length());
		}
		return pSource;
	}
}
