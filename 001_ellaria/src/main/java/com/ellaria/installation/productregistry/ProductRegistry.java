/*
 * Keeps an in-memory list of installed products, built once when the class loads. The list is
 * filled from three sources in order: entry files in a registry directory, an optional -location
 * command-line argument, and a VPD sniffer. When two sources give the same location, the earlier
 * one wins. Each entry file holds an install location, and the data/installation.properties file
 * under that location supplies the key, name, four-part version and registry map.
 * createProductEntry writes entry files and updates the list, and removeProductEntry deletes them.
 * All methods share the static list and directory, and duplicate checks go through
 * ProductUtilities.getProductAt, which searches the same list.
 */
package com.ellaria.installation.productregistry;

import com.ellaria.installation.executor.Executor;
import com.ellaria.installation.executor.SimpleCommand;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.util.BootstrapUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Class for managing the List of installed SWIFT products.
 */
public class ProductRegistry
{
  static {
    // Runs when the class is first initialised, so the list is already filled before any static
    // method of this class is called.
    initialise();
  }
  
  /**
   * Returns the list field itself, not a copy, so callers that add or remove elements change the
   * registry directly.
   */
  public static List<InstalledProduct> getInstalledProducts() {
    return msInstalledProducts;
  }
  
  /**
   * Adds each sniffed product whose location is not yet registered, attaching the sniffed object
   * to the new entry. The entry's properties come from the sniffer or, if it has none, from the
   * installation properties file under its location.
   */
  public static void runSniffer(ProductSniffer sniffer) {
    List<SniffedProduct> s = sniffer.getImportedProducts();
    for (SniffedProduct p : s) {
      if (ProductUtilities.getProductAt(p.getLocation()) == null) {
        InstalledProduct ip = new InstalledProduct(p.getKey(), 
                                                   p.getName(), 
                                                   p.getLocation(), 
                                                   p.getVersionMajor(),
                                                   p.getVersionMinor(),
                                                   p.getVersionMaintenance(),
                                                   p.getVersionBuild(),
                                                   p);
        Properties prop;
        if (p.getProperties() == null) {
          prop = new Properties();
          try {
            InputStream fin = new FileInputStream(p.getLocation() + "/" + PROPERTIES_LOCATION);
            prop.load(fin);
            fin.close();
          }
          catch(Exception e) {
            SwLogger.warning("Unable to read properties from " + p.getLocation() + "/" + PROPERTIES_LOCATION, e);
            // A product whose properties cannot be read is skipped entirely and never reaches the
            // list.
            continue;
          }
        }
        else {
          prop = p.getProperties();
        }
        // Flattens the Properties, including any defaults visible through propertyNames, into a
        // plain string map that becomes the product's registry.
        Map<String, String> map = new Hashtable<String, String>(prop.size());
        Enumeration<?> pNames = prop.propertyNames();
        while (pNames.hasMoreElements()) {
          String n = (String)pNames.nextElement();
          map.put(n, prop.getProperty(n));
        }
        ip.setRegistry(map);
        msInstalledProducts.add(ip);
      }
      else {
        // Entries found earlier, from entry files or the command line, are kept as they are and
        // are never replaced by sniffed data.
        SwLogger.fine("A product has always been found in this location (" + p.getLocation() + ").");
      }
    }
  }
  
  /**
   * Initialise the list of installed products.
   * Load the list of xxx.swift files in the default folder.
   */
  public static void initialise() {
    // A null list means the registry is not yet initialised, so later calls do nothing once the
    // list exists.
    if (msInstalledProducts == null) {
      SwLogger.fine("Initialising the product registry.");
      
      msInstalledProducts = new ArrayList<InstalledProduct>();

      // When no folder can be determined, for example on Windows with none of the checked
      // variables set, mProdDir stays null and the directory scan is skipped.
      if (getProductRegistryFolder() != null) {
        mProdDir = new File(getProductRegistryFolder());
      }
      
      if (mProdDir == null) {
        InstallationLog.warning("Unable to locate the SWIFT products directory");
      }
      else {
        // A missing directory is only logged; listFiles then returns null, which the next steps
        // treat as an empty folder.
        if (!mProdDir.exists()) {
          SwLogger.fine("SWIFT products directory not found in : " + mProdDir.getAbsolutePath());
        }
        else {
          InstallationLog.info("SWIFT products directory has been set to: " + mProdDir.getAbsolutePath());
        }
    
        // Only names ending in ".swift" are read, which matches the names createProductEntry gives
        // the files it writes.
        File[] files = mProdDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
              return name.endsWith(".swift");
            }});
        if (files == null) files = new File[0];
    
        for (File f : files) {
          try {
            // Passing false ignores entry files whose location has no installation properties
            // file; such stale files are skipped but not deleted.
            addProductToRegistry(f, false);
          }
          catch(FileNotFoundException fne) {
            // This catch must come before the IOException catch because FileNotFoundException is a
            // subclass of IOException.
            SwLogger.fine("Unable to find file : " + f.getAbsolutePath(), fne);
          }
          catch(IOException ioe) {
            SwLogger.warning("Unable to process product information : " + f.getAbsolutePath(), ioe);
          }
        }
      }
      
      String loc = null;
      String[] args = BootstrapUtilities.getCommandLine();
      if (args != null) {
        for (int i = 0; i < args.length; i++) {
          // The bounds check ignores a trailing "-location" that has no value, and the loop keeps
          // going, so the last occurrence wins. For example, {"-location", "C:\\app"} gives
          // "C:/app".
          if ("-location".equals(args[i]) && i < args.length - 1) {
            loc = args[i+1].replaceAll("\\\\", "/");
          }
        }
      }
      
      if (loc != null) {
        // The null file means this product has no entry file, so removeProductEntry has nothing to
        // delete for it.
        addProductToRegistry(loc, null);
        InstallationLog.info("The following product location has been supplied on the command line : " + loc);
      }

      // The sniffer runs last so that locations already registered from entry files or the command
      // line take precedence over sniffed data.
      runSniffer(new VpdSniffer());
    }
  }
  
  /**
   * Registers the product at a location only if its properties file loads and defines
   * application.key, application.name and application.base.buildnumber. The build number must have
   * exactly four dot-separated integers; any failure is logged and nothing is added.
   */
  protected static void addProductToRegistry(String location, File f)
  {
    if (ProductUtilities.getProductAt(location) != null) {
      SwLogger.fine("A product has always been found in this location (" + location + ").");
      return;
    }
    Properties p = new Properties();
    try {
      InputStream fin = new FileInputStream(location + "/" + PROPERTIES_LOCATION);
      p.load(fin);
      fin.close();
    }
    catch(FileNotFoundException e) {
      SwLogger.warning("Property file not found : " + location + "/" + PROPERTIES_LOCATION);
      return;
    }
    catch(Exception e) {
      SwLogger.warning("Unable to read properties from " + location + "/" + PROPERTIES_LOCATION, e);
      return;
    }
    // The properties are copied into a TreeMap only so the finest-level log lists them in sorted
    // key order.
    SwLogger.finest(" Properties : " );
    Enumeration<?> pNames = p.propertyNames();
    TreeMap<String,String> propsMap = new TreeMap<String,String>();
    
    while (pNames.hasMoreElements()) {
      String s = (String)pNames.nextElement();
      propsMap.put(s, p.getProperty(s));
    }
    for (Map.Entry<String, String> e : propsMap.entrySet()) {
      SwLogger.finest(String.format("   %-45s = %s", e.getKey(), e.getValue()));
    }
    String key = p.getProperty("application.key");
    if (key == null) {
      SwLogger.severe("Application key not defined for the product installed in " + location);
      return;
    }
    String name = p.getProperty("application.name");
    if (name == null) {
      SwLogger.severe("Application name not defined for the product installed in " + location);
      return;
    }
    String version = p.getProperty("application.base.buildnumber");
    int major = 0;
    int minor = 0;
    int maint = 0;
    int build = 0;
    
    if (version != null) {
      String[] v = version.split("\\.");
      if (v.length == 4) {
        try {
          major = Integer.parseInt(v[0]);
          minor = Integer.parseInt(v[1]);
          maint = Integer.parseInt(v[2]);
          build = Integer.parseInt(v[3]);
        }
        catch(NumberFormatException nfe) {
          SwLogger.severe("Invalid version number format for product located in " + location, nfe);
          return;
        }
    
        SwLogger.fine("Adding product : " + key + " | " + name + " | " + location + " | " +
                      major + "." + minor + "." + maint + "." + build + " | " + false);

        InstalledProduct ip = new InstalledProduct(f, key, name, location, major, minor, maint, build, 
                                                   false);
        // The registry map is rebuilt from the Properties rather than from the sorted copy; a
        // Hashtable keeps no key order.
        Map<String, String> map = new Hashtable<String, String>(p.size());
        pNames = p.propertyNames();
        while (pNames.hasMoreElements()) {
          String s = (String)pNames.nextElement();
          map.put(s, p.getProperty(s));
        }
        ip.setRegistry(map);
        msInstalledProducts.add(ip);
      }
      else {
        SwLogger.severe("Invalid version number found for product located in " + location);
        return;
      }
    }
    else {
      SwLogger.severe("No version found for product located in " + location);
    }
  }
  
  /**
   * Reads only the first line of the entry file as the install location. createProductEntry writes
   * nothing but that location, without a newline.
   */
  protected static void addProductToRegistry(File f, boolean addIfPropsMissing)
    throws IOException, FileNotFoundException
  {
    SwLogger.fine("Processing file : " + f.getAbsolutePath());
    
    BufferedReader fread = new BufferedReader(new FileReader(f));
    String location = fread.readLine();
    fread.close();
    
    SwLogger.fine(" Install location : " + location);
    File props = new File(location + "/" + PROPERTIES_LOCATION);
    
    // When the properties file is missing and the flag is true, the String overload is still
    // called, but it logs the missing file and returns without adding anything.
    if (props.exists() || addIfPropsMissing) {
      addProductToRegistry(location, f);
    }
  }
  
  /**
   * Creates and saves a new entry corresponding to the product.
   *
   * @param pKey The key for the product.
   * @param pName The name of the product.
   * @param pLocation  The location the product has been installed to.
   * @param pMajor The product's major version number.
   * @param pMinor The product's minor version number.
   * @param pMaintenance The product's maintenance version number.
   * @param pUpdate The product's update level.
   */
  @Deprecated
  public static boolean createProductEntry(String pKey, String pName, String pLocation, int pMajor, int pMinor, int pMaintenance, int pUpdate) {
    // Passing a null owner means no chown is run on the new entry file.
    return createProductEntry(pKey, pName, pLocation, pMajor, pMinor, pMaintenance, pUpdate, null);
  }
  
  /**
   * Creates and saves a new entry corresponding to the product.
   *
   * @param pKey The key for the product.
   * @param pName The name of the product.
   * @param pLocation  The location the product has been installed to.
   * @param pMajor The product's major version number.
   * @param pMinor The product's minor version number.
   * @param pMaintenance The product's maintenance version number.
   * @param pUpdate The product's update level.
   * @param pOwner A String containing the 'owner' of the product. It is used only on Unix-like systems.
   */
  public static boolean createProductEntry(String pKey, String pName, String pLocation, int pMajor, int pMinor, int pMaintenance, int pUpdate, String pOwner) {
    // The timestamp goes down to milliseconds, so two entries written for the same key normally
    // get different file names.
    String date = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS").format(new Date());
    
    try {
      // The directory is created lazily on the first entry. On non-Windows systems, mode 1777 lets
      // every user add files while the sticky bit lets each user delete only their own.
      if (mProdDir != null && !mProdDir.exists()) {
        SwLogger.fine("Creating SWIFT products directory : " + mProdDir.getAbsolutePath());
        
        if (!mProdDir.mkdirs()) {
          InstallationLog.warning("Unable to create SWIFT products directory : " + mProdDir.getAbsolutePath());
        }
        else {
          InstallationLog.info("SWIFT products directory has been created.");
          if (!BootstrapUtilities.getPlatform().equals(BootstrapUtilities.Platform.WINDOWS)) {
            Executor exe = new Executor();
            if (!exe.execute(new SimpleCommand("/bin/chmod 1777 " + mProdDir.getAbsolutePath()))) {
              InstallationLog.warning("Unable to change permissions on SWIFT products directory");
            }
          }
        }
      }
      
      File f = null;
      boolean shouldCreate = true;
      // Looks for an existing registration at the same location so that it is replaced rather than
      // duplicated.
      InstalledProduct prod = ProductUtilities.getProductAt(pLocation);
      
      if (prod != null) {
        // Sniffed entries have no entry file of their own, so they are dropped and a new file is
        // always written for them.
        if (prod.isSimulatedEntry()) {
          // Be sure to get rid of the simulated products
          msInstalledProducts.remove(msInstalledProducts.indexOf(prod));
        }
        else {
          // The prod files really exists. Attempt to update the existing entry.
          f = prod.getProductEntryFile();
          // Remove the current entry from the list of installed products;
          // the updated entry is added again below.
          msInstalledProducts.remove(msInstalledProducts.indexOf(prod));
          
          // A real entry whose file still exists keeps that file unchanged; only the in-memory
          // entry is rebuilt with the new key, name and version.
          if (prod.getProductEntryFile() != null &&
              prod.getProductEntryFile().exists()) {
            shouldCreate = false;
          }
        }
      }
      if (shouldCreate) {
        // If the directory cannot be used, the file goes into the installation root, and the
        // warnings tell the user where it belongs.
        if (mProdDir != null && mProdDir.exists() && mProdDir.canWrite()) {
          f = new File(mProdDir, pKey + "." + date + ".swift");
        }
        else {
          if (mProdDir != null) {
            InstallationLog.warning("Unable to create product entry file in the SWIFT products directory (" +
                                    mProdDir + ")");
            InstallationLog.warning("The product entry file will be created in the installation root directory (" +
                                    pLocation + ")");
            InstallationLog.warning("Please move the file \"" + pKey + "." + date + ".swift\" to the following " +
                                    "directory : " + mProdDir);
          }
          else {
            InstallationLog.warning("No SWIFT products directory has been defined");
            InstallationLog.warning("The product entry file will be created in the installation root directory (" +
                                    pLocation + ")");
          }
          f = new File(pLocation, pKey + "." + date + ".swift");
        }
    
        // The file holds only the location bytes in the platform default charset, which
        // addProductToRegistry(File) reads back as its first line.
        FileOutputStream fout = new FileOutputStream(f, false);
        fout.write(pLocation.getBytes());
        fout.close();

        protectRegistryFile(f, pOwner);
      }

      // Every successful path adds a fresh entry, pointing at either the reused file or the newly
      // written one.
      InstalledProduct ip = new InstalledProduct(f, pKey, pName, pLocation, pMajor, pMinor, pMaintenance, pUpdate,
                                                 false);
      msInstalledProducts.add(ip);
      
      return true;
    }
    catch(FileNotFoundException fnfe) {
      // On failure the method returns false; any previous entry for this location has already been
      // removed from the list at this point.
      SwLogger.severe("Unable to create the product entry file in " +
                      (mProdDir != null ? mProdDir.getAbsolutePath() : pLocation), fnfe);
    }
    catch(IOException ioe) {
      SwLogger.severe("Unable to write the product entry file in " +
                      (mProdDir != null ? mProdDir.getAbsolutePath() : pLocation), ioe);
    }
    
    return false;
  }

  ////////////////////////////////////////////////////////////////////////////////
  // Private methods
  ////////////////////////////////////////////////////////////////////////////////
 
  /** 
   * Restrict access to the registry file for non-Windows systems.
   * @param pRegistryFile
   * @param pOwner
   */
  private static void protectRegistryFile(File pRegistryFile, String pOwner) { 
    // Windows files get no chmod or chown here.
    if (BootstrapUtilities.Platform.WINDOWS.equals(BootstrapUtilities.getPlatform())) {
      // No UNIX-type permissions are set on Windows.
      return;
    }
    
    Executor exec = new Executor();
    String pRegistryPath = pRegistryFile.getAbsolutePath();
    /* Add protection to the file registry */
    exec.execute(new SimpleCommand("/bin/chmod 644 " + pRegistryPath));
    // Success is judged by the command's exit code, so a failed chmod only logs a warning and the
    // chown is still attempted.
    if (exec.getExitCode() != 0) {
      InstallationLog.warning("Failed to change permissions on the product entry file (" +
                              pRegistryPath + ")");
    }
    // The owner is changed only when one is given, which the deprecated overload never does.
    if (pOwner != null) {
      exec.execute(new SimpleCommand("/bin/chown " + pOwner + " " + pRegistryPath));
      if (exec.getExitCode() != 0) {
        InstallationLog.warning("Failed to change owner (" + pOwner + ") on the product entry file (" +
                                pRegistryPath +")");
      }
    }
  }
  
  /**
   * Determine the location to be used as the SWIFT products directory. 
   * @return the location
   */
  private static String getProductRegistryFolder() {
    // Precedence is the inventory.location system property, then SWINS_INVENTORY_LOCATION, then
    // platform defaults.
    String s;

    /*
     * First use the inventory.location system property.
     */
    s = System.getProperty("inventory.location");
    // The system property is returned exactly as given, while the environment values below have
    // backslashes turned into forward slashes.
    if (s != null) return s;
    
    /*
     * Second is env variable SWINS_INVENTORY_LOCATION
     */
    s = System.getenv("SWINS_INVENTORY_LOCATION");
    if (s != null) {
      return s.replaceAll("\\\\", "/");
    }
    
    /* 
     * Default. Check to see if this platform is Windows.
     */
    if (BootstrapUtilities.getPlatform().equals(BootstrapUtilities.Platform.WINDOWS)) {
      /*
       * Try CommonProgramFiles(x86), then CommonProgramFiles, then ALLUSERSPROFILE.
       */
      s = System.getenv("CommonProgramFiles(x86)");
      if (s != null) {
        // On Windows, the first common files variable that is set decides the folder, with
        // "/swift" appended.
        return s.replaceAll("\\\\", "/") + "/swift";
      }
      s = System.getenv("CommonProgramFiles");
      if (s != null) {
        return s.replaceAll("\\\\", "/") + "/swift";
      }
      s = System.getenv("ALLUSERSPROFILE");
      if (s != null) {
        return s.replaceAll("\\\\", "/") + "/swift";
      }
      // Returns null when none of the three variables is set; initialise then leaves mProdDir
      // null.
      return null;
    }
    
    /*
     * Other platforms
     */
    return "/var/opt/swift/";
  }
  
  /**
   * Removes a product entry from the repository.
   */
  public static void removeProductEntry(String pLocation) {
    // Locations are matched with String.equals, so a path spelled differently from the stored one
    // does not match, unlike the File comparison in getProductAt.
    Iterator<InstalledProduct> it = getInstalledProducts().iterator();
    while (it.hasNext()) {
      InstalledProduct ip = it.next();
      SwLogger.finer("Checking " + ip.getKey() + ":" + ip.getLocation());
      if (ip.getLocation().equals(pLocation)) {
        if (ip.isSimulatedEntry()) {
          // Sniffed entries are removed through their sniffed product, and no entry file is
          // deleted for them.
          ip.getSimulatedProduct().removeProduct();
        }
        else {
          // Entries registered from the command line have no file, so only the list entry is
          // removed for them.
          if (ip.getProductEntryFile() != null) {
            SwLogger.fine("Removing " + ip.getProductEntryFile().getAbsolutePath());
            if (!ip.getProductEntryFile().delete()) {
              SwLogger.warning("Unable to delete " + ip.getProductEntryFile().getAbsolutePath());
            }
          }
        }
        // Removing through the iterator allows removal during the loop, and every entry at the
        // location is removed, not just the first.
        it.remove();
      }  
    }
  }
  

  ////////////////////////////////////////////////////////////////////////////////
  // Data members
  ////////////////////////////////////////////////////////////////////////////////

  /** properties location */
  protected static final String PROPERTIES_LOCATION =
      "data/installation.properties";
  
  /**
   * Set only in initialise. It is null when no registry folder could be determined, and every use
   * checks for null.
   */
  protected static File mProdDir;
  
  /** list of installed products */
  protected static List<InstalledProduct> msInstalledProducts;
}
