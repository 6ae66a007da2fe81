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

/**
 * Allows access to the registry of installed SWIFT products on this machine.
 */
public class ProductRegistry
{
	/**
	 * Name of the product properties file
	 */
	protected static final String PROPERTIES_LOCATION = "data/installation.properties";

	/**
	 * The directory containing product entries
	 */
	protected static File mProdDir = null;

	/**
	 * Cached list of installed SWIFT InstalledProduct objects
	 */
	protected static List<InstalledProduct> msInstalledProducts = null;

	/**
	 * One time initialization
	 */
	static
	{
		// Runs once when the class loads. initialise() also returns early when the list already
		// exists, so calling it again does nothing.
		initialise();
	}

	/**
	 * Returns a List of known SWIFT products
	 */
	public static List<InstalledProduct> getInstalledProducts()
	{
		return msInstalledProducts;
	}

	/**
	 * Runs a product sniffer.
	 * 
	 * @param sniffer
	 *            The product sniffer to run
	 */
	public static void runSniffer(ProductSniffer sniffer)
	{
		List<SniffedProduct> s = sniffer.getImportedProducts();
		for (SniffedProduct p : s)
		{
			if (ProductUtilities.getProductAt(p.getLocation()) == null)
			{
				InstalledProduct ip = new InstalledProduct(p.getKey(), p.getName(), p.getLocation(), p.getVersionMajor(), p.getVersionMinor(), p.getVersionMaintenance(), 
						p.getVersionBuild(), p);
				
				Properties prop;
				if (p.getProperties() == null)
				{
					// Load the properties and populate the registry
					prop = new Properties();
					try
					{
						InputStream fin = new FileInputStream(p.getLocation() + "/" + PROPERTIES_LOCATION);
						prop.load(fin);
						fin.close();
					}
					catch (Exception e)
					{
						SwLogger.warning("Unable to read properties from " + p.getLocation() + "/" + PROPERTIES_LOCATION, e);
						// A sniffed product whose properties cannot be loaded is skipped entirely.
						// It is never added without a registry map.
						continue;
					}
				}
				else
				{
					prop = p.getProperties();
				}

				// Copies every property, defaults included, into a map owned by the product.
				// getProperty never returns null for a listed name, so the Hashtable accepts every
				// entry.
				Map<String, String> map = new Hashtable<String, String>(prop.size());
				Enumeration<?> pNames = prop.propertyNames();
				while (pNames.hasMoreElements())
				{
					String n = (String) pNames.nextElement();
					map.put(n, prop.getProperty(n));
				}
				ip.setRegistry(map);
				msInstalledProducts.add(ip);
			}
			else
				SwLogger.fine("A product has always been found in this location (" + p.getLocation() + ").");
		}
	}

	/**
	 * Attempts to find the registry of SWIFT products.
	 */
	public static void initialise()
	{
		if (msInstalledProducts == null)
		{
			SwLogger.fine("Initialising the product registry.");

			msInstalledProducts = new ArrayList<InstalledProduct>();

			// The folder is looked up twice. If it resolves to null, mProdDir stays null, no entry
			// files are read, and only the command line and the sniffer supply products.
			if (getProductRegistryFolder() != null)
				mProdDir = new File(getProductRegistryFolder());

			if (mProdDir == null)
			{
				InstallationLog.warning("Unable to locate the SWIFT products directory");
			}
			else
			{
				if (!mProdDir.exists()) // Doesn't exist
				{
					SwLogger.fine("SWIFT products directory not found in : " + mProdDir.getAbsolutePath());

					if (!mProdDir.mkdirs()) // Couldn't mkdir
					{
						InstallationLog.warning("Unable to create SWIFT products directory : " + mProdDir.getAbsolutePath());
					}
					else // Created it
					{
						InstallationLog.info("SWIFT products directory has been created and set to: " + mProdDir.getAbsolutePath());
			
						// Give the registry correct permissions
						if (!BootstrapUtilities.getPlatform().equals(BootstrapUtilities.Platform.WINDOWS) && !(new Executor().execute(new SimpleCommand("/bin/chmod 1777 " + mProdDir.getAbsolutePath()))))
							InstallationLog.warning("Unable to change permissions on SWIFT products directory : " + mProdDir.getAbsolutePath());
					}
				}
				else // Already exists
				{
					InstallationLog.info("SWIFT products directory has been set to: " + mProdDir.getAbsolutePath());
				}

				// Read in the products from the registry folder
				File[] files = mProdDir.listFiles(new FilenameFilter()
				{
					public boolean accept(File dir, String name)
					{
						return name.endsWith(".swift");			
					}
				});

				// listFiles returns null when the path is not a readable directory. An empty array
				// leaves the registry empty instead of throwing.
				if (files == null)
					files = new File[0];

				for (File f : files)
				{
					try
					{
						addProductToRegistry(f, false);
					}
					catch (FileNotFoundException fne)
					{
						// Thrown when a linked file is not found (shouldn't really happen...)
						SwLogger.fine("Unable to find file : " + f.getAbsolutePath(), fne);
					}
					catch (IOException ioe)
					{
						SwLogger.warning("Unable to process product information : " + f.getAbsolutePath(), ioe);
					}
				}
			}

			// Look for the location in the command-line
			String loc = null;
			String[] args = BootstrapUtilities.getCommandLine();
			if (args != null)
			{
				for (int i = 0; i < args.length; i++)
				{
					// The last "-location" that has a following argument wins. A trailing
					// "-location" with no value is ignored. Backslashes become forward slashes, so
					// "C:\a\b" becomes "C:/a/b".
					if ("-location".equals(args[i]) && (i < args.length - 1))
						loc = args[i + 1].replaceAll("\\\\", "/");
				}
			}
			if (loc != null)
			{
				// Order matters here. Every source skips a location where getProductAt already
				// reports a product, so entry files are read first, then the command line, then
				// the sniffer.
				addProductToRegistry(loc, null); // Add the product to the
													// registry without a file
				InstallationLog.info("The following product location has been supplied on the command line : " + loc);
			}

			// Sniff VPD
			runSniffer(new VpdSniffer());
		}
	}

	/**
	 * Add a product to the registry.
	 * 
	 * @param location
	 *            The product's location
	 * @param f
	 *            The file in the registry folder that points to the location
	 *            (<value>null</value> if it doesn't exist.
	 */
	protected static void addProductToRegistry(String location, File f)
	{
		if (ProductUtilities.getProductAt(location) != null)
		{
			SwLogger.fine("A product has always been found in this location (" + location + ").");
		}
		else
		{
			Properties p = new Properties();
			try
			{
				InputStream fin = new FileInputStream(location + "/" + PROPERTIES_LOCATION);
				p.load(fin);
				fin.close();
			}
			catch (FileNotFoundException e)
			{
				SwLogger.warning("Property file not found : " + location + "/" + PROPERTIES_LOCATION);
				return;
			}
			catch (Exception e)
			{
				SwLogger.warning("Unable to read properties from " + location + "/" + PROPERTIES_LOCATION, e);
				return;
			}

			// List the properties
			SwLogger.finest(" Properties : ");
			Enumeration<?> pNames = p.propertyNames();
			while (pNames.hasMoreElements())
			{
				String s = (String) pNames.nextElement();
				SwLogger.finest("   " + s + "=" + p.getProperty(s));
			}

			// Minimum for an entry
			String key = p.getProperty("application.key");
			// The key, the name and a valid version are all required. If any is missing, the
			// product is left out of the registry.
			if (key == null)
			{
				SwLogger.severe("Application key not defined for the product installed in " + location);
				return;
			}
			String name = p.getProperty("application.name");
			if (name == null)
			{
				SwLogger.severe("Application name not defined for the product installed in " + location);
				return;
			}
			String version = p.getProperty("application.base.buildnumber");
			int major = 0;
			int minor = 0;
			int maint = 0;
			int build = 0;

			if (version != null)
			{
				String[] v = version.split("\\.");
				if (v.length == 4)
				{
					try
					{
						major = Integer.parseInt(v[0]);
						minor = Integer.parseInt(v[1]);
						maint = Integer.parseInt(v[2]);
						build = Integer.parseInt(v[3]);
					}
					catch (NumberFormatException nfe)
					{
						SwLogger.severe("Invalid version number format for product located in " + location, nfe);
						return;
					}

					SwLogger.fine("Adding product : " + key + " | " + name + " | " + location + " | " + major + "." + minor + "." + maint + "." + build + " | " + false);

					InstalledProduct ip = new InstalledProduct(f, key, name, location, major, minor, maint, build, false);

					// Populate the registry
					Map<String, String> map = new Hashtable<String, String>(p.size());
					pNames = p.propertyNames();
					while (pNames.hasMoreElements())
					{
						String s = (String) pNames.nextElement();
						map.put(s, p.getProperty(s));
					}
					ip.setRegistry(map);

					msInstalledProducts.add(ip);
				}
				else
					SwLogger.severe("Invalid version number found for product located in " + location);
			}
			else
				SwLogger.severe("No version found for product located in " + location);
		}
	}

	/**
	 * Add a product to the registry from a product entry file.
	 * 
	 * @param f
	 *            The product entry file
	 * @param addIfPropsMissing
	 *            if <value>true</value>, add the properties even if the
	 *            properties file doesn't exist.
	 */
	protected static void addProductToRegistry(File f, boolean addIfPropsMissing) throws IOException, FileNotFoundException
	{
		SwLogger.fine("Processing file : " + f.getAbsolutePath());
		BufferedReader fread = new BufferedReader(new FileReader(f));
		// Only the first line is used: the installation location that createProductEntry wrote.
		String location = fread.readLine(); // Everything we need is in line 0
												// of the file
		fread.close();

		// Make sure that the installation still exists
		SwLogger.fine(" Install location : " + location);
		File props = new File(location + "/" + PROPERTIES_LOCATION);

		// When addIfPropsMissing is false, an entry whose installation has lost its properties
		// file is skipped silently.
		if (props.exists() || addIfPropsMissing)
			addProductToRegistry(location, f);
	}

	/**
	 * Creates a product entry in the registry for a product.
	 * 
	 * @param pKey
	 *            The product key
	 * @param pName
	 *            The product name
	 * @param pLocation
	 *            The product location
	 * @param pMajor
	 *            The product major version
	 * @param pMinor
	 *            The product minor version
	 * @param pMaintenance
	 *            The product maintenance version
	 * @param pUpdate
	 *            The product update version
	 * @return <value>true</value> if everything went fine <value>false</value>
	 *         otherwise
	 */
	public static boolean createProductEntry(String pKey, String pName, String pLocation, int pMajor, int pMinor, int pMaintenance, int pUpdate)
	{
		// The timestamp keeps entry file names unique per key, down to the millisecond. The
		// resulting name is "<key>.yyyy-MM-dd_HH-mm-ss-SSS.swift".
		String date = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS").format(new Date());

		try
		{
			File f = null;
			boolean shouldCreate = true;
			
			// Remove it from the list first
			InstalledProduct prod = ProductUtilities.getProductAt(pLocation);
			if (prod != null)
			{
				// A simulated entry has no file, so it is replaced by a new file-backed entry. A
				// real entry whose file still exists keeps that file, and the file is not
				// rewritten.
				if (prod.isSimulatedEntry())
				{
					msInstalledProducts.remove(msInstalledProducts.indexOf(prod));
				}
				else
				{
					f = prod.getProductEntryFile();
					
					msInstalledProducts.remove(msInstalledProducts.indexOf(prod));
					
					if (!(prod.getProductEntryFile() == null || !prod.getProductEntryFile().exists()))
						shouldCreate = false;
				}
			}
			
			if (shouldCreate)
			{
				if (mProdDir != null && mProdDir.exists() && mProdDir.canWrite())
				{
					// The file goes in the shared directory only if that directory exists and is
					// writable. Otherwise it goes in the installation root.
					f = new File(ProductRegistry.mProdDir, pKey + "." + date + ".swift");
				}
				else
				{
					if (mProdDir != null)
					{
						// We can't write to the registry for some reason
						InstallationLog.warning("Unable to create product entry file in the SWIFT products directory (" + mProdDir + ")");
						InstallationLog.warning("The product entry file will be created in the installation root directory (" + pLocation + ")");
						InstallationLog.warning("Please move the file \"" + pKey + "." + date + ".swift\" to the following directory : " + mProdDir);
					}
					else
					{
						// No SWIFT products directory for this platform
						InstallationLog.warning("No SWIFT products directory has been defined");
						InstallationLog.warning("The product entry file will be created in the installation root directory (" + pLocation + ")");
					}
	
					// We can't write in the registry for some reason, write in the installation root directory, but warn the user
					f = new File(pLocation, pKey + "." + date + ".swift");
				}
	
				FileOutputStream fout = new FileOutputStream(f, false);
				// The file holds only the location, with no line terminator, in the platform
				// default charset. It is read back as the first line of the file.
				fout.write(pLocation.getBytes());
				fout.close();
				
				// Change file permissions
				if (!BootstrapUtilities.Platform.WINDOWS.equals(BootstrapUtilities.getPlatform()))
				{
					Executor exec = new Executor();
					exec.execute(new SimpleCommand("/bin/chmod 644 "+f.getAbsolutePath()));
					if (exec.getExitCode()!=0)
						InstallationLog.warning("Failed to change permissions on the product entry file (" + f.getAbsolutePath() + ")");
				}
			}
			
			// The previous entry for this location has already been removed, so the list holds one
			// entry for it after this call.
			InstalledProduct ip = new InstalledProduct(f, pKey, pName, pLocation, pMajor, pMinor, pMaintenance, pUpdate, false);
			msInstalledProducts.add(ip);

			return true;
		}
		catch (FileNotFoundException fnfe)
		{
			SwLogger.severe("Unable to create the product entry file in " + (mProdDir != null ? mProdDir.getAbsolutePath() : pLocation), fnfe);
			return false;
		}
		catch (IOException ioe)
		{
			SwLogger.severe("Unable to write the product entry file in " + (mProdDir != null ? mProdDir.getAbsolutePath() : pLocation), ioe);
			return false;
		}
	}

	/**
	 * Gets the SWIFT products folder on this machine.
	 * 
	 * @return the SWIFT products folder on this machine.
	 */
	private static String getProductRegistryFolder()
	{
		// Lookup order is the system property, then SWINS_INVENTORY_LOCATION, then the Windows
		// folders. Other platforms fall back to "/var/opt/swift/". Only the environment values
		// have backslashes converted.
		String s = System.getProperty("inventory.location");
		if (s != null)
			return s;
		
		s = System.getenv("SWINS_INVENTORY_LOCATION");
		if (s != null)
			return s.replaceAll("\\\\","/");
		
		if (BootstrapUtilities.getPlatform().equals(BootstrapUtilities.Platform.WINDOWS))
		{
			s = System.getenv("CommonProgramFiles");
			if (s != null)
				return s.replaceAll("\\\\", "/") + "/swift";
			
			s = System.getenv("ALLUSERSPROFILE");
			if (s != null)
				return s.replaceAll("\\\\", "/") + "/swift";
			
			// On Windows with neither variable set there is no shared folder, so entry files are
			// written to the installation root.
			return null;
		}
		
		return "/var/opt/swift/";
	}

	/**
	 * Removes a product entry in the registry.
	 * 
	 * @param pLocation
	 *            The product location for which to remove the registry entries.
	 */
	public static void removeProductEntry(String pLocation)
	{
		Iterator<InstalledProduct> it = getInstalledProducts().iterator();
		while (it.hasNext())
		{
			InstalledProduct ip = it.next();

			SwLogger.finer("Checking " + ip.getKey() + ":" + ip.getLocation());
			// Locations are matched by exact string equality, so "/opt/x" and "/opt/x/" are
			// treated as different. Every entry at the location is removed.
			if (ip.getLocation().equals(pLocation))
			{
				if (ip.isSimulatedEntry())
				{
					// We need to remove vpd
					ip.getSimulatedProduct().removeProduct();
				}
				else
				{
					// Just remove the registry entry
					if (ip.getProductEntryFile() != null)
					{
						SwLogger.fine("Removing " + ip.getProductEntryFile().getAbsolutePath());
	
						if (!ip.getProductEntryFile().delete())
						{
							// Problem during deletion
							SwLogger.warning("Unable to delete " + ip.getProductEntryFile().getAbsolutePath());
						}
					}	
				}
				// The entry leaves the cached list even when the file deletion fails.
				it.remove();
			}
		}
	}
}
