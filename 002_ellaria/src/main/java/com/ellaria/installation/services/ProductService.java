package com.ellaria.installation.services;

import java.io.File;

/**
 * This interface defines per-platform product services
 * for other OS' that we can deploy to such as AIX, Solaris
 * <p>
 * e.g. which Solaris product service stores information
 * using 'specific' Solaris naming conventions, and saves
 * all electronic product information (except licenses)
 * before installation.
 * <p>
 * As with all services, the service is instantiated by
 * its factory.
 */
public interface ProductService {

	/**
	 * Tells the service where the installation.xml file
	 * can be found.
	 * Used to derive the Solaris style install location
	 * <p>
	 * For example on a BF installation 'swvpn', which is stored in
	 * C:\\Swift\Enterprise\swvpn for an installation
	 * <p>
	 * the Solaris layout for storage for this entry would be
	 * /Swift/Enterprise/swvpn (replacing any spaces in the application
	 * names with _)
	 *
	 * @param location File installation location
	 */
	public void setInstallLocation(File location);

	/**
	 * Get installation location for the product
	 * this should return the location specified
	 * in the installation.xml (e.g. swvpn install location)
	 * except in special cases e.g. 'specific' Solaris
	 * naming conventions.
	 *
	 * @return File the installation location
	 */
	public File getInstallLocation();
}
