/*
 * Collects products recorded by an older installer so they can be imported. It picks the location
 * of its vpd.script file by platform, then reads that file line by line. Each software row is
 * followed to the product's data/installation.properties file for a name and a four-part build
 * number. A product is kept only if its folder exists and that number parses, and each kept one
 * becomes a VpdProduct in the returned list.
 */
package com.ellaria.installation.productregistry;

import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.SecurityServiceFactory;
import com.ellaria.installation.util.BootstrapUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class VpdSniffer implements ProductSniffer {

	/**
	 * Holds the values taken from one vpd.script row and its properties file; the version parts
	 * are already parsed integers when they reach the constructor.
	 */
	class VpdProduct implements SniffedProduct {
		private String mKey;

		private String mName;

		private String mLocation;

		private int mVersionMajor;

		private int mVersionMinor;

		private int mVersionMaintenance;

		private int mVersionBuild;

		public VpdProduct(String vpdFile, String key, String name,
				String location, int versionMajor, int versionMinor,
				int versionMaintenance, int versionBuild) {
			mKey = key;
			mName = name;
			mLocation = location;
			mVersionMajor = versionMajor;
			mVersionMinor = versionMinor;
			mVersionMaintenance = versionMaintenance;
			mVersionBuild = versionBuild;
		}

		public String getKey() {
			return mKey;
		}

		public String getLocation() {
			return mLocation;
		}

		public String getName() {
			return mName;
		}

		public int getVersionBuild() {
			return mVersionBuild;
		}

		public int getVersionMaintenance() {
			return mVersionMaintenance;
		}

		public int getVersionMajor() {
			return mVersionMajor;
		}

		public int getVersionMinor() {
			return mVersionMinor;
		}

		public Properties getProperties() {
			return null;
		}

		public void removeProduct() {
			SwLogger.fine("Removing Product with key : " + mKey);
			// TODO remove the key from the vpd.script file

		}

	}

	/**
	 * Builds the list fresh on each call. Parsing problems in a row skip only that row, while read
	 * errors on vpd.script stop the scan.
	 */
	public List<SniffedProduct> getImportedProducts() {
		File tmp = null;
		LinkedList<SniffedProduct> SnProd = new LinkedList<SniffedProduct>();
		// check for the location of the vpd base on the platform
		BootstrapUtilities.Platform p = BootstrapUtilities.getPlatform();
		// Prefers CommonProgramFiles(x86) and falls back to CommonProgramFiles. Backslashes become
		// forward slashes so the appended suffix forms one consistent path.
		if (p == BootstrapUtilities.Platform.WINDOWS) {
			String CommonProgram = System.getenv("CommonProgramFiles(x86)");
			if (CommonProgram == null)
				CommonProgram = System.getenv("CommonProgramFiles");
			SwLogger.fine("Location of vpd.script :   "
					+ CommonProgram.replace("\\", "/")
					+ "/InstallShield/Universal/common/Gen1/_vpddb/vpd.script");
			tmp = new File(CommonProgram.replace("\\", "/")
					+ "/InstallShield/Universal/common/Gen1/_vpddb/vpd.script");
		} else if (p == BootstrapUtilities.Platform.SOLARIS) {

			// For an admin user the file is looked for under the HOME directory; for any other
			// user the fixed /root location is used.
			if (SecurityServiceFactory.newInstance().getSecurityService().isCurrentUserAdmin()) {
				SwLogger
						.fine("Location of vpd.script :   "
								+ System.getenv("HOME")
								+ "/InstallShield/Universal/common/Gen1/_vpddb/vpd.script");
				tmp = new File(
						System.getenv("HOME")
								+ "/InstallShield/Universal/common/Gen1/_vpddb/vpd.script");
			} else {
				SwLogger
						.fine("Location of vpd.script :   /root/InstallShield/Universal/common/Gen1/_vpddb/vpd.script");
				tmp = new File(
						"/root/InstallShield/Universal/common/Gen1/_vpddb/vpd.script");
			}
		} else if (p == BootstrapUtilities.Platform.AIX) {
			SwLogger.fine("Location of vpd.script :   "
					+ "/usr/lib/objrepos/InstallShield/Universal/common/Gen1/_vpddb/vpd.script");
			tmp = new File(
					"/usr/lib/objrepos/InstallShield/Universal/common/Gen1/_vpddb/vpd.script");
		} else if (p == BootstrapUtilities.Platform.HPUX64_1131) {
			/** TODO insert path to vpd in HPUX configuration */
			SwLogger.fine("Location of vpd.script :   ");
			tmp = new File("");
		} else if (p == BootstrapUtilities.Platform.HPUX_IA) {
			/** TODO insert path to vpd in HPUX_IA configuration */
			SwLogger.fine("Location of vpd.script :   ");
			tmp = new File("");
		} else if (p == BootstrapUtilities.Platform.RHEL) {
			SwLogger.fine("Location of vpd.script :   ");
			tmp = new File("");
		} else if (p == BootstrapUtilities.Platform.RHEL32) {
			SwLogger.fine("Location of vpd.script :   ");
			tmp = new File("");
		} else
			SwLogger
					.fine("Couldn't permform import of old vpd. Couldn't dertermine the OS");
		// tmp stays null when the platform matched no branch, and an empty path never exists, so
		// both cases log and return an empty list.
		if (tmp != null && tmp.exists()) {
			try {
				// An IOException or FileNotFoundException ends the scan quietly, and the products
				// collected so far are still returned.
				BufferedReader vpd = new BufferedReader(new FileReader(tmp));
				String currentLine;
				// For a row such as INSERT INTO INSTALLED_SOFTWARE_OBJECT VALUES
				// (7,'a.b','/opt/a',...), the text between the first "(" and the last character is
				// split on commas. After quotes are stripped, values[1] gives the key a.b and
				// values[2] gives the location /opt/a.
				try {
					// read line by line
					while ((currentLine = vpd.readLine()) != null) {
						// look for the lines with product informations
						if (currentLine.trim().startsWith(
								"INSERT INTO INSTALLED_SOFTWARE_OBJECT")) {
							// get the values
							String[] values = currentLine
									.substring(currentLine.indexOf("(") + 1,
											currentLine.length() - 1).split(",");
							// get the product key
							String key = values[1].trim().replaceAll("'", "");
							// ignore keys containing .feat or .comp
							if (key.contains(".feat") || key.contains(".comp"))
								continue;
							SwLogger.finest("Found old product in vdp.script. Key is : " + key);
							// get the install location
							String location = values[2].trim().replaceAll("'",
									"");
							// The name stays empty if no application.name line is found. The
							// version stays null unless a build number with at least four parts
							// turns up.
							String name = "";
							String[] version = null;
							// look into file data/installation.properties for
							// the name and version
							// value for name : application.name=.....
							// value for version : application.base.buildnumber
							BufferedReader propFile;
							try {
								propFile = new BufferedReader(
										new FileReader(location
												+ "/data/installation.properties"));
							} catch (FileNotFoundException e) {
								// Without a properties file there is no version, so the whole row
								// is skipped.
								continue;
							}
							// look for name and version in
							// installation.properties file
							String propLine;
							boolean foundVersion = false;
							boolean foundName = false;
							// Reading stops once both values are found or the file ends. Until
							// then, a later application.name line overwrites an earlier one.
							while ((!foundVersion || !foundName)
									&& (propLine = propFile.readLine()) != null) {
								if (propLine.trim().startsWith(
										"application.name")) {
									SwLogger
											.fine("app name is : "
													+ propLine.substring(
															propLine
																	.indexOf("=") + 1)
															.trim());
									name = propLine.substring(
											propLine.indexOf("=") + 1).trim();
									foundName = true;
								} else if (propLine
										.trim()
										.startsWith(
												"application.base.buildnumber")) {
									SwLogger
											.fine("complete version is : "
													+ propLine
															.substring(
																	propLine.indexOf("=") + 1)
															.trim());
									version = propLine
											.substring(
													propLine.indexOf("=") + 1)
											.trim().split("\\.");
									if (version.length < 4) {
										SwLogger.fine("Unexpected build number format for product \"" + key + "\"");
										version = null;
										// This continue restarts the properties loop, not the row
										// loop, so a later build number line can still supply a
										// valid version.
										continue;
									}
									SwLogger.fine("major is : " + version[0]);
									SwLogger.fine("minor is : " + version[1]);
									SwLogger.fine("maintenance is : "
											+ version[2]);
									SwLogger.fine("build is : " + version[3]);
									foundVersion = true;			
								}
							}
							// add the product to the SnProd
							if (new File(location).exists() && version != null) {//only add entries if folder exists and a version was found
								// Only the first four parts are parsed, so 5.1.0.12.3 is accepted
								// as 5.1.0.12. A part such as x in 5.1.x.12 throws and causes this
								// product to be skipped.
								try {
									SnProd.add(new VpdProduct(tmp.getAbsolutePath(), key,
											name, location, Integer
													.parseInt(version[0]), Integer
													.parseInt(version[1]), Integer
													.parseInt(version[2]), Integer
													.parseInt(version[3])));
									SwLogger.fine("Adding imported product \"" + name + "\" from vpd. Product is installed in \"" + location + "\"");
								} catch (NumberFormatException nfe) {
									SwLogger.fine("Skipping imported product \"" + name + "\": build number is not numeric");
								}
							}
						}
					}
				} catch (IOException e) {
				}
			} catch (FileNotFoundException e1) {
			}
		} else
			SwLogger
					.fine("Couldn't permform import of old vpd. Couldn't dertermine the path the the vpd.script file");

		// The result is never null; it is empty when no file was found or no row qualified.
		return SnProd;
	}
}
