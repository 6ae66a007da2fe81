package com.ellaria.installation.productregistry;

import com.ellaria.installation.logging.SwLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * Utilities for use when examining a product registry.
 */

public class ProductUtilities
{  
  /**
   * Takes an index and constructs after it the passed suffix. Useful for use in 
   * these qualifying map keys.
   *  
   * @param pIndex The index.
   * @param pSuffix The suffix.
   * @return A String containing the constructed key.
   */
  public static String makePatchKey(int pIndex, String pSuffix) {
    return "application.patches[" + pIndex + "]" + pSuffix;
  }
  
  public static String[] getDeinstallablePatches(Map<String, String> pMap) {
    ArrayList<String> list = new ArrayList<String>();
    if (pMap.containsKey("application.patches.count")) {
      try {
        int n = Integer.parseInt(pMap.get("application.patches.count"));
        for (int i = 0; i < n; ++i) {
          String key = makePatchKey(i, ".deinstallable");
          if (pMap.containsKey(key) && pMap.get(key).equals("true")) {
            list.add(pMap.get(makePatchKey(i, ".version")));
          }
        }
      }
      catch(NumberFormatException e) {}
    }
    
    return (String[])list.toArray(new String[list.size()]);
  }
  
  public static boolean isPatched(Map<String,String> pInstalled) {
    if (pInstalled.containsKey("application.patches.count")) {
      return (new Integer(pInstalled.get("application.patches.count"))).intValue() > 0;
    }
    return false;
  }
  
  public static boolean lastPatchDeinstallable(Map<String, String> pInstalled) {
    SwLogger.fine("lastPatchDeinstallable() - entering");
    if (pInstalled.containsKey("application.patches.count")) {
      try {
        int n = Integer.parseInt(pInstalled.get("application.patches.count"));
        SwLogger.fine("patchcount = " + n);
        String key = makePatchKey(n - 1, ".deinstallable");
        if (pInstalled.containsKey(key)) {
          SwLogger.fine("lastPatchDeinstallable() - returning " + pInstalled.get(key).equals("true"));
          return pInstalled.get(key).equals("true");
        }
      }
      catch(NumberFormatException e) {}
    }
    SwLogger.fine("lastPatchDeinstallable() - returning false");
    return false;
  }

  /**
   * Returns the version of the lastly installed patch.
   * 
   * @param pInstalled The map of installed service packs as provided by the getRegistry() method
   * of InstalledProduct.
   * @return The version of the lastly installed patch. null is returned if none have been installed.
   */
  public static String getLastPatchVersion(Map<String,String> pInstalled) {
    if (pInstalled.containsKey("application.patches.count")) {
      try {
        int n = Integer.parseInt(pInstalled.get("application.patches.count"));
        String key = makePatchKey(n - 1, ".version");
        if (!pInstalled.containsKey(key)) {
          return null;
        }
        return pInstalled.get(key);
      }
      catch(NumberFormatException e) {}
    }
    return null;
  }
  
  /**
   * Returns an array containing the available versions of patches.
   * 
   * @param pInstalled The map of installed service packs as provided by the getRegistry() method
   * of InstalledProduct.
   * @return An array containing the available versions of patches. If no SP have been installed,
   * then an array of length 0 is returned; null is never returned.
   */
  public static String[] getInstalledPatches(Map<String,String> pInstalled) {
    ArrayList<String> list = new ArrayList<String>();
    
    if (pInstalled != null && pInstalled.get("application.patches.count") != null) {
      try {
        int n = Integer.parseInt(pInstalled.get("application.patches.count"));
        for (int i = 0; i < n; ++i) {
          list.add(pInstalled.get("application.patches[" + i + "].version"));
        }
      }
      catch(NumberFormatException e) {}
    }
    
    return (String[])list.toArray(new String[list.size()]);
  }
  
  /**
   * Returns an array containing the available build numbers of Service Packs.
   * 
   * @param pInstalled The map of installed service packs as provided by the getRegistry() method
   * of InstalledProduct.
   * @return An array containing the available build numbers of service packs. If no SP have been installed,
   * then an array of length 0 is returned; null is never returned.
   */
  public static String[] getInstalledPatchesBuild(Map<String,String> pInstalled) {
    ArrayList<String> list = new ArrayList<String>();
    
    if (pInstalled != null && pInstalled.get("application.patches.count") != null) {
      try {
        int n = Integer.parseInt(pInstalled.get("application.patches.count"));
        for (int i = 0; i < n; ++i) {
          list.add(pInstalled.get("application.patches[" + i + "].buildnumber"));
        }
      }
      catch(NumberFormatException e) {}
    }
    
    return (String[])list.toArray(new String[list.size()]);
  }
  
  /**
   * Utility method to compare two strings containing version numbers.
   * @param pVersion1 A String containing a version number.
   * @param pVersion2 A String containing a version number.
   * @return The signed difference between the two version numbers. Result
   *  indicates a upo or down grade, 0 means no difference.
   * @throws NumberFormatException Thrown if either version number is incorrectly formed.
   */
  public static int compareVersions(String pVersion1, String pVersion2) throws NumberFormatException {
    String[] ver1 = (pVersion1.trim() + ".0.0.0.0").split("\\.");
    String[] ver2 = (pVersion2.trim() + ".0.0.0.0").split("\\.");
    
    for (int i = 0; i < 4; ++i) {
      int diff = Integer.parseInt(ver1[i]) - Integer.parseInt(ver2[i]);
      if (diff != 0) {
        return diff;
      }
    }
    return 0;
  }
  
  public static InstalledProduct getProductAt(String pLocation) {
    if (pLocation == null) return null;
    File f = new File(pLocation);
    for (InstalledProduct ip : ProductRegistry.getInstalledProducts()) {
      if (f.equals(new File(ip.getLocation()))) {
        return ip;
      }
    }
    return null;
  }
  
  /**
   * Find the index of the delta package for the specified version, or - 1 if not found.
   * 
   * @param pInstaller A Map object containing the properties read from an installer metadata file.
   * @param version A String containing the version number of the desired delta update.
   * @return The index for the specified version, or -1 if it was not found.
   */
  public static int findDeltaIndex(
      Map<String, String> pInstaller,
      String version) {
    if (pInstaller.containsKey("application.patches.count")) {
      try {
        int n = Integer.parseInt(pInstaller.get("application.patches.count"));
        for (int i = 0; i < n; ++i) {
          String ver = pInstaller.get("application.patches[" + i + "].version");
          if (version.equals(ver)) {
            SwLogger.fine("Index for version " + version + " is " + i);
            return i;
          }
        }
      }
      catch(NumberFormatException e) {}
    }
    SwLogger.fine("Version " + version + " was not found in the list");
    return -1;
  }
  
  public static int findDeltaIndexBuildNumber(
      Map<String, String> pInstaller,
      String version) {
    if (pInstaller.containsKey("application.patches.count")) {
      try {
        int n = Integer.parseInt(pInstaller.get("application.patches.count"));
        for (int i = 0; i < n; ++i) {
          String ver = pInstaller.get("application.patches[" + i + "].buildnumber");
          if (version.equals(ver)) {
            SwLogger.fine("Index for buildnumber " + version + " is " + i);
            return i;
          }
        }
      }
      catch(NumberFormatException e) {}
    }
    SwLogger.fine("buildnumber " + version + " was not found in the list");
    return -1;
  }
}
