package com.ellaria.installation.productregistry;

import com.ellaria.installation.logging.SwLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * Utilities providing useful details on the list of installed products.
 */
public class ProductUtilities
{
	/**
	 * Makes the property key corresponding to a patch.
	 * 
	 * @param pIndex
	 *            The index of the patch to get the key for
	 * @param pSuffix
	 *            The suffix in the property for which to generate a key
	 */
	public static String makePatchKey(int pIndex, String pSuffix)
	{
		return "application.patches[" + pIndex + "]" + pSuffix;
	}

	/**
	 * Gets the deinstallable patches for a given installed product
	 * 
	 * @param pMap
	 *            The installed products
	 * @return a String[] representing all the deinstallable patches
	 */
	public static String[] getDeinstallablePatches(Map<String, String> pMap)
	{
		ArrayList<String> list = new ArrayList<String>();

		if (pMap.containsKey("application.patches.count"))
		{
			try
			{
				int n = Integer.parseInt(pMap.get("application.patches.count"));
				for (int i = 0; i < n; i++)
				{
					String key = makePatchKey(i, ".deinstallable");
					if (pMap.containsKey(key) && pMap.get(key).equals("true"))
						list.add(pMap.get(makePatchKey(i, ".version")));
				}
			}
			catch (NumberFormatException nfe)
			{
			}
		}

		return list.toArray(new String[list.size()]);
	}

	/**
	 * Determines is a product is patched or not.
	 * 
	 * @param pInstalled
	 *            The product details
	 * @return <value>true</value> if the product is patched, <value>false</value> otherwise
	 */
	public static boolean isPatched(Map<String, String> pInstalled)
	{
		if (pInstalled.containsKey("application.patches.count"))
		{
			return new Integer(pInstalled.get("application.patches.count")).intValue() > 0;
		}

		return false;
	}

	/**
	 * Returns <value>true</value> if the last patch applied to the product is deinstallable, <value>false</value> otherwise
	 * 
	 * @param pInstalled
	 *            The installed product to check
	 * @return <value>true</value> if the last patch applied to the product is deinstallable, <value>false</value> otherwise
	 */
	public static boolean lastPatchDeinstallable(Map<String, String> pInstalled)
	{
		SwLogger.fine("lastPatchDeinstallable() - entering");
		if (pInstalled.containsKey("application.patches.count"))
		{
			try
			{
				int n = Integer.parseInt(pInstalled.get("application.patches.count"));
				
				SwLogger.fine("patchcount = "+n);
		
				String key = makePatchKey(n - 1, ".deinstallable");
				if (pInstalled.containsKey(key))
				{
					SwLogger.fine("lastPatchDeinstallable() - returning " + pInstalled.get(key).equals("true"));
					return pInstalled.get(key).equals("true");
				}
			}
			catch (NumberFormatException nfe)
			{
			}
		}
		SwLogger.fine("lastPatchDeinstallable() - returning false");
		return false;
	}

	/**
	 * Returns the version of the last applied patch, or <value>null</value> if there is no patch
	 * 
	 * @param pInstalled
	 *            The installed product
	 * @return the version of the last applied patch, or <value>null</value> if there is no patch
	 */
	public static String getLastPatchVersion(Map<String, String> pInstalled)
	{
		if (pInstalled.containsKey("application.patches.count"))
		{
			try
			{
				int n = Integer.parseInt(pInstalled.get("application.patches.count"));

				String key = makePatchKey(n - 1, ".version");

				if (!pInstalled.containsKey(key))
					return null;

				return pInstalled.get(key);
			}
			catch (NumberFormatException nfe)
			{
				return null;
			}
		}

		return null;
	}

	/**
	 * Returns a list of installed patches (matches the order in which they were installed)
	 * 
	 * @param pInstalled
	 *            The installed product
	 * @return a list of installed patches (matches the order in which they were installed)
	 */
	public static String[] getInstalledPatches(Map<String, String> pInstalled)
	{
		ArrayList<String> list = new ArrayList<String>();

		if (!(pInstalled == null || pInstalled.get("application.patches.count") == null))
		{
			try
			{
				int n = Integer.parseInt(pInstalled.get("application.patches.count"));

				for (int i = 0; i < n; i++)
					list.add(pInstalled.get("application.patches[" + i + "].version"));
			}
			catch (NumberFormatException nfe)
			{
			}
		}

		return list.toArray(new String[list.size()]);
	}

	/**
	 * Returns a list of installed patches (matches the order in which they were installed)
	 * 
	 * @param pInstalled
	 *            The installed product
	 * @return a list of installed patches (matches the order in which they were installed)
	 */
	public static String[] getInstalledPatchesBuild(Map<String, String> pInstalled)
	{
		ArrayList<String> list = new ArrayList<String>();

		if (!(pInstalled == null || pInstalled.get("application.patches.count") == null))
		{
			try
			{
				int n = Integer.parseInt(pInstalled.get("application.patches.count"));

				for (int i = 0; i < n; i++)
					list.add(pInstalled.get("application.patches[" + i + "].buildnumber"));
			}
			catch (NumberFormatException nfe)
			{
			}
		}

		return list.toArray(new String[list.size()]);
	}

	/**
	 * Compares two version numbers.
	 * 
	 * @param pVersion1
	 *            The first version
	 * @param pVersion2
	 *            The second version
	 * @return <ul><li><0: pVersion1 &lt; pVersion2</li>
	 *			<li>0: pVersion1 == pVersion2</li>
	 *			<li>>0: pVersion1 > pVersion2</li></ul>
	 */
	public static int compareVersions(String pVersion1, String pVersion2) throws NumberFormatException
	{
		String[] ver1 = (pVersion1.trim() + ".0.0.0.0").split("\\.");
		String[] ver2 = (pVersion2.trim() + ".0.0.0.0").split("\\.");

		for (int i = 0; i < 4; i++)
		{
			int diff = Integer.parseInt(ver1[i]) - Integer.parseInt(ver2[i]);
			if (diff != 0)
				return diff;
		}

		return 0;
	}

	/**
	 * Gets the registered product at a certain location.
	 * 
	 * @param pLocation
	 *            The location
	 */
	public static InstalledProduct getProductAt(String pLocation)
	{
		if (pLocation == null)
			return null;

		File f = new File(pLocation);
		for (InstalledProduct ip : ProductRegistry.getInstalledProducts())
		{
			if (f.equals(new File(ip.getLocation())))
				return ip;
		}

		return null;
	}

	/**
	 * Gets the index of a delta version number (based on the installer.properties of the current installation).
	 * 
	 * @param pInstaller
	 *            The installer properties
	 * @param version
	 *            The version for which to find the index
	 */
	public static int findDeltaIndex(Map<String, String> pInstaller, String version)
	{
		if (pInstaller.containsKey("application.patches.count"))
		{
			try
			{
				int n = Integer.parseInt(pInstaller.get("application.patches.count"));

				for (int i = 0; i < n; i++)
				{
					String ver = pInstaller.get("application.patches[" + i + "].version");
					if (version.equals(ver))
					{
						SwLogger.fine("Index for version " + version + " is " + i);
						return i;
					}
				}
			}
			catch (NumberFormatException nfe)
			{
			}
		}

		SwLogger.fine("Version " + version + " was not found in the list");
		return -1;
	}

	/**
	 * Gets the index of a buildnumber number (based on the installer.properties of the current installation).
	 * 
	 * @param pInstaller		The installer properties
	 * @param version		The version for which to find the index
	 */
	public static int findDeltaIndexBuildNumber(Map<String, String> pInstaller, String version)
	{
		if (pInstaller.containsKey("application.patches.count"))
		{
			try
			{
				int n = Integer.parseInt(pInstaller.get("application.patches.count"));

				for (int i = 0; i < n; i++)
				{
					String ver = pInstaller.get("application.patches[" + i + "].buildnumber");
					if (version.equals(ver))
					{
						SwLogger.fine("Index for buildnumber " + version + " is " + i);
						return i;
					}
				}
			}
			catch (NumberFormatException nfe)
			{
			}
		}

		SwLogger.fine("buildnumber " + version + " was not found in the list");
		return -1;
	}

}
