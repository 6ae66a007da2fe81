package com.ellaria.installation.productregistry;

import com.ellaria.installation.util.SubstitutionUtilities;

import java.io.File;
import java.util.Map;

/**
 * Represents an entry in the product registry.
 * 
 * Once created, objects of this class cannot be modified, except for the
 * registry map.
 */
public class InstalledProduct
{
	/**
	 * Installation location
	 */
	private final String location;

	/**
	 * Key
	 */
	private final String key;

	/**
	 * Descriptive name
	 */
	private final String name;

	/**
	 * Major version number
	 */
	private final int version_major;

	/**
	 * Minor version number
	 */
	private final int version_minor;

	/**
	 * Maintenance-level version number
	 */
	private final int version_maintenance;

	/**
	 * Update-level version number
	 */
	private final int version_update;

	/**
	 * The registry itself.
	 */
	private Map<String, String> registry;

	/**
	 * This boolean is true if this entry is OK to remove/ignore.
	 */
	private boolean simulatedEntry;

	/**
	 * The file that corresponds to this entry.
	 */
	private File mProductEntryFile;

	/**
	 * The simulated product if any.
	 */
	private SniffedProduct simulatedProduct;

	/**
	 * Class constructor. Beans are immutable, except for the registry map.
	 * 
	 * @param key
	 *            Installation key
	 * @param name
	 *            Installation name
	 * @param location
	 *            Installation location
	 */
	InstalledProduct(String key, String name, String location)
	{
		this.key = key;
		this.location = location;
		this.name = name;
		registry = null;
		simulatedEntry = false;
		version_major = 0;
		version_minor = 0;
		version_maintenance = 0;
		version_update = 0;
		simulatedProduct = null;
	}

	/**
	 * Class constructor. Beans are immutable, except for the registry map.
	 * 
	 * @param productEntryFile
	 *            The product entry file that corresponds to this entry
	 * @param key
	 *            Installation key
	 * @param name
	 *            Installation name
	 * @param location
	 *            Installation location
	 * @param major
	 *            Major version number
	 * @param minor
	 *            Minor version number
	 * @param maintenance
	 *            Maintenance level version number
	 * @param update
	 *            Update level version number
	 * @param simulated
	 *            Indicates if this entry is OK to remove/ignore
	 */
	InstalledProduct(File productEntryFile, String key, String name, String location, int major, int minor, int maintenance, int update, boolean simulated)
	{
		this.key = key;
		this.location = location;
		this.name = name;
		registry = null;
		version_major = major;
		version_minor = minor;
		version_maintenance = maintenance;
		version_update = update;
		simulatedEntry = simulated;
		mProductEntryFile = productEntryFile;
		simulatedProduct = null;
	}

	/**
	 * Class constructor. Beans are immutable, except for the registry map.
	 * 
	 * @param key
	 *            Installation key
	 * @param name
	 *            Installation name
	 * @param location
	 *            Installation location
	 * @param major
	 *            Major version number
	 * @param minor
	 *            Minor version number
	 * @param maintenance
	 *            Maintenance level version number
	 * @param update
	 *            Update level version number
	 * @param p
	 *            The simulated product that represents this product 
	 */
	InstalledProduct(String key, String name, String location, int major, int minor, int maintenance, int update,SniffedProduct p)
	{
		this.key = key;
		this.location = location;
		this.name = name;
		registry = null;
		version_major = major;
		version_minor = minor;
		version_maintenance = maintenance;
		version_update = update;
		simulatedEntry = true;
		simulatedProduct = p;
		mProductEntryFile = null;
	}

	/**
	 * Sets the entries of the registry.
	 * 
	 * @param registry
	 *            The registry to set.
	 */
	void setRegistry(Map<String, String> registry)
	{
		this.registry = registry;
	}

	/**
	 * Gets the entries of the registry.
	 * 
	 * @return The entries of the registry.
	 */
	public Map<String, String> getRegistry()
	{
		return registry;
	}

	/**
	 * Gets the key.
	 * 
	 * @return The key.
	 */
	public String getKey()
	{
		return key;
	}

	/**
	 * Gets the name.
	 * 
	 * @return The name.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Gets the location.
	 * 
	 * @return The location.
	 */
	public String getLocation()
	{
		return location;
	}

	/**
	 * Gets the major version number.
	 * 
	 * @return The major version number.
	 */
	public int getVersionMajor()
	{
		return version_major;
	}

	/**
	 * Gets the minor version number.
	 * 
	 * @return The minor version number.
	 */
	public int getVersionMinor()
	{
		return version_minor;
	}

	/**
	 * Gets the maintenance-level version number.
	 * 
	 * @return The maintenance-level version number.
	 */
	public int getVersionMaintenance()
	{
		return version_maintenance;
	}

	/**
	 * Gets the update-level version number.
	 * 
	 * @return The update-level version number.
	 */
	public int getVersionUpdate()
	{
		return version_update;
	}

	/**
	 * Returns true if this product is OK to ignore/remove when uninstalling one
	 * of the products.
	 * 
	 * @return <value>true</value> if this product is OK to ignore/remove when
	 *         uninstalling one of the products.
	 */
	public boolean isSimulatedEntry()
	{
		return simulatedEntry;
	}

	/**
	 * Gets the raw product entry file that corresponds to this entry in the
	 * registry.
	 * 
	 * @return the raw product entry file that corresponds to this entry in the
	 *         registry.
	 */
	public File getProductEntryFile()
	{
		return mProductEntryFile;
	}
	
	/**
	 * Gets a product simulated by this product entry.
	 * 
	 * @return a product simulated by this product entry. <value>null</value> if
	 *         it doesn't exist.
	 */
	public SniffedProduct getSimulatedProduct()
	{
		return simulatedProduct;
	}

	/**
	 * Allows resolution of MSG properties.
	 * 
	 * @param msg
	 *            MSG
	 * @return Resolved MSG
	 */
	public String resolve(String msg)
	{
		return SubstitutionUtilities.substitute(msg, "!{", "}!", registry);
	}

	/**
	 * Prints the installation location and version.
	 * 
	 * @return The installation location and version.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append(location).append(" (");
		sb.append(version_major).append(".");
		sb.append(version_minor);

		if (version_maintenance != 0)
		{
			sb.append(".");
			sb.append(version_maintenance);
		}

		sb.append(")");

		return sb.toString();
	}
}
