package com.ellaria.installation.productregistry;

import java.util.Properties;

/**
 * This interface should be extended by custom products discoverers. This pattern allows functions more complex than simple
 * automatic importation into the registry.
 */
public interface SniffedProduct
{
	/**
	 * Gets the product key.
	 * 
	 * @return the product key.
	 */
	public String getKey();

	/**
	 * Gets the product name.
	 * 
	 * @return the product name.
	 */
	public String getName();

	/**
	 * Gets the product installation location.
	 * 
	 * @return the product installation location.
	 */
	public String getLocation();

	/**
	 * Gets the major product version.
	 * 
	 * @return the major product version.
	 */
	public int getVersionMajor();

	/**
	 * Gets the minor product version.
	 * 
	 * @return the minor product version.
	 */
	public int getVersionMinor();

	/**
	 * Gets the maintenance product version.
	 * 
	 * @return the maintenance product version.
	 */
	public int getVersionMaintenance();

	/**
	 * Gets the build product version.
	 * 
	 * @return the build product version.
	 */
	public int getVersionBuild();

	/**
	 * Gets the properties of this product. This is used to calculate the registry contents. If unspecified (returning
	 * <value>null</value>), the properties file is used instead
	 * 
	 * @return the properties of this product.
	 */
	public Properties getProperties();

	/**
	 * Removes the product from a running system.
	 */
	public void removeProduct();
}
