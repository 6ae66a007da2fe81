/*
 * Scans a vpd.script database file, at a path picked by platform, for products recorded in it and
 * returns them as SniffedProduct entries. Each INSERT INTO INSTALLED_SOFTWARE_OBJECT line gives a
 * key and an install location. For each product key, the location's data/installation.properties
 * is then read for the application name and a four-part build number. A product is returned only
 * when its location exists and its build number parses; an unreadable properties file skips just
 * that product, while other read errors end the scan.
 */
package com.ellaria.installation.productregistry;

import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.SecurityServiceFactory;
import com.ellaria.installation.util.BootstrapUtilities;
import com.ellaria.installation.util.BootstrapUtilities.Platform;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class VpdSniffer implements ProductSniffer{
    //Class VpdProduct
    class VpdProduct implements SniffedProduct {
        private String mKey;
        private String mName;
        private String mLocation;

        private int mVersionMajor;
        private int mVersionMinor;
        private int mVersionMaintenance;
        private int mVersionBuild;

        public VpdProduct(String vpdFile, String key, String name, String location,
                          int versionMajor, int versionMinor,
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
        }

    }

    /**
     * @see com.ellaria.installation.productregistry.ProductSniffer#getImportedProducts()
     */
    public List<SniffedProduct> getImportedProducts() {

        //Get the path to the vpd.script file depending on the OS
        File tmp = null;
        BufferedReader vpd = null;
        // Collects accepted products in file order; returned as is, so callers get an empty list
        // rather than null when nothing is found.
        LinkedList<SniffedProduct> SnProd = new LinkedList<SniffedProduct>();

        // Chooses the vpd.script path; a platform matched by none of the branches leaves tmp null,
        // which sends control to the log message in the final else.
        Platform platform = BootstrapUtilities.getPlatform();

        if (platform == Platform.WINDOWS) {
            // CommonProgramFiles holds backslashes, which are turned into forward slashes so the
            // appended fixed suffix uses one separator style throughout.
            SwLogger.fine("Location of vpd.script :   " + System.getenv("CommonProgramFiles").replace("\\", "/") + "/InstallShield/Universal/common/Gen1/_vpddb/vpd.script");
            tmp = new File(System.getenv("CommonProgramFiles").replace("\\", "/") + "/InstallShield/Universal/common/Gen1/_vpddb/vpd.script");
        } else {
            if (platform == Platform.SOLARIS) {
                if (SecurityServiceFactory.newInstance().getSecurityService().isCurrentUserAdmin()) {
                    SwLogger.fine("Location of vpd.script :   " + System.getenv("HOME") + "/InstallShield/Universal/common/Gen1/_vpddb/vpd.script");
                    tmp = new File(System.getenv("HOME") + "/InstallShield/Universal/common/Gen1/_vpddb/vpd.script");
                } else {
                    SwLogger.fine("Location of vpd.script :   /root/InstallShield/Universal/common/Gen1/_vpddb/vpd.script");
                    tmp = new File("/root/InstallShield/Universal/common/Gen1/_vpddb/vpd.script");
                }
            } else {
                if (platform == Platform.AIX) {
                    SwLogger.fine("Location of vpd.script :   /usr/lib/objrepos/InstallShield/Universal/common/Gen1/_vpddb/vpd.script");
                    tmp = new File("/usr/lib/objrepos/InstallShield/Universal/common/Gen1/_vpddb/vpd.script");
                } else {
                    if (platform == Platform.HPUX_IA_1131) {
                        SwLogger.fine("Location of vpd.script :   ");
                        tmp = new File("");
                    } else {
                        if (platform == Platform.HPUX_IA) {
                            SwLogger.fine("Location of vpd.script :   ");
                            tmp = new File("");
                        } else {
                            if (platform == Platform.RHEL) {
                                SwLogger.fine("Location of vpd.script :   ");
                                tmp = new File("");
                            } else {
                                if (platform == Platform.RHEL32) {
                                    SwLogger.fine("Location of vpd.script :   ");
                                    tmp = new File("");
                                } else {
                                    SwLogger.fine("Couldn't permform import of old vpd. Couldn't dertermine the OS");
                                }
                            }
                        }
                    }
                }
            }
        }

        // The scan runs only when a path was chosen and that file exists; otherwise the empty list
        // is returned.
        if (tmp != null && tmp.exists()) {
        try {
            //Open a read stream on Vpd.script file
            vpd = new BufferedReader(new FileReader(tmp));
            String currentLine = null;

            //Read vdp.script line by line
            while ((currentLine = vpd.readLine()) != null) {
                // Leading whitespace is trimmed so indented statements still match; every other
                // line of the script is ignored.
                if (currentLine.trim().startsWith("INSERT INTO INSTALLED_SOFTWARE_OBJECT")) {
                    // Takes the text after the first '(' up to but not including the last
                    // character, then splits on commas. For example "INSERT INTO
                    // INSTALLED_SOFTWARE_OBJECT VALUES(1,'a.prod','/opt/a')" yields values ["1",
                    // "'a.prod'", "'/opt/a'"], so the key is a.prod.
                    String[] values = currentLine.substring(currentLine.indexOf("(") + 1, currentLine.length() - 1).split(",");
                    String key = values[1].trim().replaceAll("'", "");

                    //Checks if this is a real Product and not a .comp or .feat elements
                    if (!key.contains(".feat") && !key.contains(".comp")) {
                        SwLogger.finest("Found old product in vdp.script. Key is : " + key);

                        //Get the product location from vdp
                        String location = values[2].trim().replaceAll("'", "");
                        String name = "";
                        String[] version = null;
                        
                        String propLine;

                        //Open a reader on installation.properties to get the name and version of the product
                        BufferedReader propFile;
                        try {
                            propFile = new BufferedReader(new FileReader(location + "/data/installation.properties"));
                        } catch (FileNotFoundException pfnfe) {
                            SwLogger.fine("Skipping old product \"" + key + "\": installation.properties not found in \"" + location + "\"");
                            // A missing properties file skips only this product; continue moves on
                            // to the next vpd.script line.
                            continue;
                        }

                        boolean foundVersion = false;
                        boolean foundName = false;

                        // Reading stops as soon as both a name and a valid version have been seen,
                        // or at end of file; name stays empty if no application.name line appears.
                        while ((foundVersion == false || foundName == false) && ((propLine = propFile.readLine()) != null)) {
                            if (propLine.trim().startsWith("application.name")) {
                                SwLogger.fine("app name is : " + propLine.substring(propLine.indexOf("=") + 1).trim());
                                name = propLine.substring(propLine.indexOf("=") + 1).trim();
                                foundName = true;
                            } else {
                                if (propLine.trim().startsWith("application.base.buildnumber")) {
                                    SwLogger.fine("complete version is : " + propLine.substring(propLine.indexOf("=") + 1).trim());
                                    version = propLine.substring(propLine.indexOf("=") + 1).trim().split("\\.");
                                    if (version.length < 4) {
                                        SwLogger.fine("Unexpected build number format for product \"" + key + "\"");
                                        version = null;
                                        // With fewer than four parts the version is cleared and
                                        // reading goes on, so a later buildnumber line in the same
                                        // file can still supply a version.
                                        continue;
                                    }
                                    SwLogger.fine("major is : " + version[0]);
                                    SwLogger.fine("minor is : " + version[1]);
                                    SwLogger.fine("maintenance is : " + version[2]);
                                    SwLogger.fine("build is : " + version[3]);
                                    foundVersion = true;
                                }
                            }
                        }
                        propFile.close();

                        // A product is kept only if its directory still exists and a version of at
                        // least four parts was found.
                        if (new File(location).exists() && version != null) {
                            try {
                                // parseInt throws for a non-numeric part such as "7.1.2.beta"; the
                                // catch below drops just that product and the scan continues.
                                SnProd.add(new VpdProduct(tmp.getAbsolutePath(), key, name, location, Integer.parseInt(version[0]), Integer.parseInt(version[1]), Integer.parseInt(version[2]), Integer.parseInt(version[3])));
                                SwLogger.fine("Adding imported product \"" + name + "\" from vpd. Product is installed in \"" + location + "\"");
                            } catch (NumberFormatException nfe) {
                                SwLogger.fine("Skipping imported product \"" + name + "\": build number is not numeric");
                            }
                        }
                    }
                }
            }
            vpd.close();
        } catch (FileNotFoundException fnfe) {
        } catch (IOException ioe) {
        }
        }
        else {
        	// Reached when no path was chosen for the platform or the chosen file does not exist.
        	SwLogger.fine("Couldn't permform import of old vpd. Couldn't dertermine the path the the vpd.script file");
        }
        // An IOException while reading ends the scan, but products added before it are still in
        // the returned list.
        return SnProd;

    }
}
