package com.ellaria.installation.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A simple class that provides three ordinal numbers and provides a semantic
 * comparison for three digit version numbers.
 */
public final class Version implements Serializable, Comparable<Version> {

	private static final long serialVersionUID = -1539516910946046688L;

	private int[] mParts;
	

  
	/**
     * Default constructor for editor beans. Defaults to <code>0.0</code>.
     */
	public Version() {
		this(null);
	}

	/**
	 * Constructor for a version number from string: <code>x.y.z</code>
	 * 
	 * @param pVersion
	 *            Version specification.
	 */
	public Version(String pVersion) {
		set(pVersion);
	}

	public Version set(String pVersion) {
		// Resolve x.y.z
		List<Integer> partsList = new ArrayList<Integer>();
		if (pVersion != null) {
			// We have a string to split...
			String[] parts = pVersion.split("\\.", -1);
			// Resolve each part into a number
			// we keep at most 3 parts
			int last=0;
			for (int i = Math.min(parts.length - 1, 2); i >= 0; i--) {
				if (parts[i] == null || parts[i].length() == 0) {
					last = 0;
				} else {
					last = Integer.parseInt(parts[i]);
				}
				if (last != 0 || partsList.size() != 0) {
					// Ignore final 0's.
					partsList.add(0, last);
				}
			}
		}
		int pad=2 - partsList.size();
		// pad to at least two parts - making 1 => 1.0, empty => 0.0
		for (int i=0;i<pad;i++) {
			partsList.add(0);
		}
		// Convert part list to part array
		int i = 0;
		mParts = new int[partsList.size()];
		for (Integer val : partsList) {
			mParts[i++] = val;
		}
		return this;
	}

	public String get() {
		StringBuilder out = new StringBuilder();
		int i = 0;
		for (int digits : mParts) {
			out.append(String.format("%1$1d", digits));
			i++;
			if (i < mParts.length) {
				out.append('.');
			}
		}
		return out.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(mParts);
		return result;
	}
 
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof Version)) {
			return false;
		}
		return compareTo((Version) obj) == 0;
	}

	@Override
	public int compareTo(Version pOther) {
		if (pOther == null) {
			return 1;
		}
		int[] other = pOther.mParts;
		for (int i = 0, diff = 0,
				n = Math.max(this.mParts.length, pOther.mParts.length); diff == 0
				&& i < n; i++) {
			int otherPart = (i < other.length ? other[i] : 0);
			int thisPart = (i < this.mParts.length ? this.mParts[i] : 0);
			diff = Integer.signum(thisPart - otherPart);
			if (diff != 0) {
				return diff;
			}
		}
		return 0;
	}

	/**
	 * Create a new instance from an existing version
	 * 
	 * @param pOther
	 *            Version to copy
	 * @return New version
	 */
	public static Version from(Version pOther) {
		return new Version(pOther.get());
	}

	/**
	 * Create a new instance from a version string
	 * 
	 * @param pVersion
	 *            Version specification
	 * @return New version
	 */
	public static Version parse(String pVersion) {
		return new Version(pVersion);
	}

	public int getMajor() {
		return mParts.length > 0 ? mParts[0] : 0;
	}

	public int getMinor() {
		return mParts.length > 1 ? mParts[1] : 0;
	}

	public int getPatch() {
		return mParts.length > 2 ? mParts[2] : 0;
	}

	/**
	 * Answer true if given version is a patch
	 */
	public boolean isPatch() {
		return getPatch() != 0;
	}

	/**
	 * Answer true if given version is a cumulative patch
	 */
	public boolean isCumulative() {
		int p = getPatch();
		return p != 0 && p % 10 == 0;
	}

	@Override
	public String toString() {
		return get();
	}

   
}
