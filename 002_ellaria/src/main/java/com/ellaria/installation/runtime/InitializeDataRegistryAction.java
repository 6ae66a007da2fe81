package com.ellaria.installation.runtime;

import com.ellaria.installation.base.BaseCustomAction;
import com.ellaria.installation.logging.InstallationLog;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

/**
 * Preload the internal data registry. Two additional capabilities are provided during initialization: (i) the
 * initialization can override properties if the user has provided an "install.properties" file (named by the
 * "install.properties" system property or the SWIFT_INSTALL_PROPERTIES environment variable) and (ii) the log file
 * and log level given by the "installationLog.logFile" and "installationLog.logLevel" keys will be used to
 * initialize the installation log.
 * 
 * <table border="1" width="100%">
 * <tr>
 * <th>Key</th>
 * <th>Description</th>
 * <th>Default Value</th>
 * </tr>
 * <tr>
 * <td>/</td>
 * <td>File separator</td>
 * <td>/ (Linux/UNIX) or \ (Windows)</td>
 * </tr>
 * <tr>
 * <td>system.errorLevel</td>
 * <td>At startup of installation, error level is set to "no error"</td>
 * <td>"no error"</td>
 * </tr>
 * <tr>
 * <td>system.resources.messages</td>
 * <td>Base name for user-friendly messages</td>
 * <td>"com.ellaria.installation.resources.Messages"</td>
 * </tr>
 * <tr>
 * <td>system.architecture</td>
 * <td>Operating system type indication</td>
 * <td>"win32", "SunOS", "RHEL", "RHEL32", "AIX" or "unknown"</td>
 * </tr>
 * <tr>
 * <td>system.directories.os</td>
 * <td>OS directory</td>
 * <td>"%SystemRoot%" (Windows) or "/" (Linux/UNIX)</td>
 * </tr>
 * <tr>
 * <td>system.directories.common</td>
 * <td>Common program files directory</td>
 * <td>"%CommonProgramFiles%" (Windows) or "notexist" (Linux/UNIX)</td>
 * </tr>
 * <tr>
 * <td>system.directories.lib</td>
 * <td>Installation library files</td>
 * <td>$D(lib)</td>
 * </tr>
 * <tr>
 * <td>system.directories.temp</td>
 * <td>Temporary directory</td>
 * <td>$D(temp)</td>
 * </tr>
 * <tr>
 * <td>system.directories.log</td>
 * <td>Directory for log file</td>
 * <td>$D(log)</td>
 * </tr>
 * <tr>
 * <td>system.directories.user</td>
 * <td>User directory</td>
 * <td>user.home system property</td>
 * </tr>
 * <tr>
 * <td>system.startDateTime</td>
 * <td>Installation start date-time</td>
 * <td>yyMMdd_HHmmss format</td>
 * </tr>
 * <tr>
 * <td>system.drive</td>
 * <td>System drive letter indicator</td>
 * <td>%SystemDrive% or "C:" (Windows), not set (Linux/UNIX)</td>
 * </tr>
 * 
 * </table>
 */

public class InitializeDataRegistryAction extends BaseCustomAction {
	/**
	 * Main entry point
	 */
	@Override
	public void execute() {
		// Preload some defaults
		loadDefaults();
		// Locate the install.properties file if it is available
        String propertiesFile = System.getProperty("install.properties");
        if (propertiesFile==null || (propertiesFile.length()==0 && isSilentMode())) {
            propertiesFile = System.getenv("SWIFT_INSTALL_PROPERTIES");
        }
		if (propertiesFile != null && propertiesFile.length() > 0 && !propertiesFile.equals("null")) {
			File f = new File(propertiesFile);
			if (f.exists()) {
				storePrivateValue("install.properties", f.getAbsolutePath());
			} else {
			    abortInstallation("install.properties file " + f.getAbsolutePath() + " not found");
			}
		}
		// If we have found the file install.properties then load the file
		// into the data registry (with overrides)
		if (isValueStored("install.properties")) {
			loadOverrides(retrieveValue("install.properties"));
		}
		if (isValueStored("installationLog.logFile")) {
			InstallationLog.initializeLogFile(resolve(retrieveValue("installationLog.logFile")));
		}
		if (isValueStored("installationLog.logLevel")) {
			InstallationLog.initializeLogLevel(resolve(retrieveValue("installationLog.logLevel")));
		}
		// map the numeric platform code to an architecture name
		if (getPlatform() == 1) {
			storeValue("system.architecture", "win32");
		} 
		else if (getPlatform() == 2) {
			storeValue("system.architecture", "SunOS");			
		}
		else if (getPlatform() == 5) {
			storeValue("system.architecture", "RHEL");			
		}
		else if (getPlatform() == 6) {
			storeValue("system.architecture", "RHEL32");			
		}
		else if (getPlatform() == 3) {
            storeValue("system.architecture", "AIX");           
        }

		else {
			storeValue("system.architecture", "unknown");
		}
		if (isValueStored("install.properties")) {
			debugOverrides(retrieveValue("install.properties"));
		}
	}

	/**
	 * Preload certain defaults.
	 */
	protected void loadDefaults() {
		storeValue("/", File.separator, false);
		storeValue("system.errorLevel", "no error", false);
		storeValue("system.resources.messages", "com.ellaria.installation.resources.Messages");
		if (getPlatform() == 1) {
			storeValue("system.directories.os", System.getenv("SystemRoot"));
			storeValue("system.directories.common", System.getenv("CommonProgramFiles"), false);
			try {
				String val = System.getenv("SystemDrive");
				if (val == null || val.length() == 0) {
					storeValue("system.drive", "C:");
				} else {
					storeValue("system.drive", val);
				}
			} catch (Exception e) {
				storeValue("system.drive", "C:");
			}
		} else {
			storeValue("system.directories.os", "/", false);
			storeValue("system.directories.common", "notexist", false);
		}
		storeValue("system.directories.lib", resolve("$D(lib)"), false);
		storeValue("system.directories.temp", resolve("$D(temp)"), false);
		storeValue("system.directories.log", resolve("$D(log)"), false);
		storeValue("system.directories.user", System.getProperty("user.home"), false);
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd_HHmmss");
		Date now = new Date();
		storeValue("system.startDateTime", sdf.format(now));
	}

	/**
	 * Read overriding parameters from an install.properties properties file
	 * @param fileName name of the properties file
	 */
	private void loadOverrides(String fileName) {
		Properties props = new Properties();
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(fileName);
			props.load(fin);
			for (Iterator iter = props.keySet().iterator(); iter.hasNext();) {
				String key = (String)iter.next();
				String value = props.getProperty(key);
				storeValue(key, value);
			}
		} catch (Exception e) {
			InstallationLog.warning(e.getClass().getName() + " while trying to read install.properties file");
			InstallationLog.debug(e);
		} finally {
			try {
				fin.close();
			} catch (Exception e) {
				// ignore close failures
			}
		}
	}
	
    /**
     * Log the registry values of the keys overridden by an install.properties properties file
     * @param fileName name of the properties file
     */
    private void debugOverrides(String fileName) {
        Properties props = new Properties();
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(fileName);
            props.load(fin);
            for (Iterator iter = props.keySet().iterator(); iter.hasNext();) {
                String key = (String)iter.next();
                InstallationLog.debug("Overriding key: " + key + " with value " + retrieveValue(key));
            }
        } catch (Exception e) {
            InstallationLog.warning(e.getClass().getName() + " while trying to read install.properties file");
            InstallationLog.debug(e);
        } finally {
            try {
                fin.close();
            } catch (Exception e) {
                // ignore close failures
            }
        }
    }
}
