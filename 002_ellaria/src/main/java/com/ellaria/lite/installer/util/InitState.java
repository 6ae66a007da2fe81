/*
 * Holds installer start-up state as a lazily built singleton, plus static helpers for command-line
 * parsing, log and output file paths, and environment checks. instance() runs the constructor
 * once. The constructor clears the previous status file, reads -silent and -pdilogfile from the
 * bootstrap command line, points the installation log at its file and rejects unknown options.
 * Unless the installation type is UNINSTALL, it then checks for a pending uninstall footprint and
 * the OS version before initialising RegistryFile. Static fields such as silentInstall, logDateStr
 * and defaultDir are filled on first use and then reused, so every path derived from them stays
 * the same for the run. main exposes the footprint check as a standalone action.
 */
package com.ellaria.lite.installer.util;

import com.ellaria.installation.base.DataRegistry;
import com.ellaria.installation.base.DataRegistryFactory;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.productregistry.InstalledProduct;
import com.ellaria.installation.productregistry.ProductRegistry;
import com.ellaria.installation.util.BootstrapUtilities;
import com.ellaria.lite.installer.exp.PDIInstException;
import com.ellaria.util.FileUtils;
import com.ellaria.util.GenUtil;
import com.ellaria.util.LogUtil;
import com.ellaria.util.NameValueFile;
import com.ellaria.util.SwGetopt;
import com.ellaria.util.Version;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class InitState {
	public static final String	ACT_checkUninstallFootPrint			= "checkUninstallFootPrint";
	public static final String	ACT_getAllowedUserActionProperties	= "getAllowedUserActionProperties";


	/**
	 * Option specification handed to SwGetopt in main; only the -A value is read from the result.
	 */
	public static final String	ALL_OPTS					= "A:s:p:c:u:";
	public static final String	PDI_INFO_FILE				= "pdiinfo.txt";
	public static final String	PDI_STATUS_FILE				= "pdistatus.txt";
	public static final String	PDI_WIN_UNINST_FOOTP_FILE	= "pdiuninstallfootprint";



	/**
	 * Minimum supported Windows OS version.
	 */
	public static final String	WIN32_VERSION				= "6.0";

	/**
	 * Resource information.
	 */
	public static final String	PRODUCT_DIR_BASENAME			= "SWIFT Token Client";

	/**
	 * Read from Workspace when the class is initialised, so it is fixed before any log file name
	 * is built from it.
	 */
	private static String		PDI_PRODUCT_VERSION			= (String)Workspace.instance().getValue("installer.swifttokenclient7.release");

	/**
	 * Message file
	 */

	public static final DataRegistry dataRegistry = DataRegistryFactory.getDataRegistry();

	private static InitState instance = null;
		
	
	
	/**
	 * Kept as the string "true" or "false"; null means neither the constructor nor isSilent has
	 * decided yet.
	 */
	private static String	silentInstall				= null;

	/**
	 * Cached timestamp suffix shared by every log file name; guarded by rwlock in getLogDateTime.
	 */
	private static String	logDateStr					= null;
	/**
	 * Cache for getDefaultInstallLoc; every logs, status and property path is built beneath it.
	 */
	private static String	defaultDir				= null;

	private boolean				platformIsSupported				= false;

	/**
	 * Stays empty unless GenUtil.os() returns 1, in which case setPlatformInfo sets it to
	 * WIN32_VERSION before comparing.
	 */
	private String				supportedOSVersionNo			= "";

	
	private String				silentPropFile					= null;

	
	/**
	 * Value of -pdilogfile; reinitLogFile uses it only when it is an absolute path.
	 */
	private String				pdiLogFileM							= null;

	private static ReadWriteLock rwlock							= new ReentrantReadWriteLock();
	
	
	
	/**
	 * Fails when a footprint value left by a previous uninstall is still registered under the
	 * RunOnce key. Returns without checking unless GenUtil.os() returns 1 and the installation
	 * type is not UNINSTALL.
	 */
	private static void checkUninstallFootPrint() throws PDIInstException {
		if (GenUtil.os() != 1) {
			return;
		}

		if ("UNINSTALL".equalsIgnoreCase((String) Workspace
				.instance().getValue("pdi.installation.type"))) {
			return;
		}

		String		sname	= WinUtil.GetRegistryValue(1, "",
				"");

		// The value name is a fixed prefix joined with PDI_WIN_UNINST_FOOTP_FILE; a non-null
		// result means the footprint entry exists and raises PDIInstException code 2.
		sname = WinUtil.GetRegistryValue(1, "Software\\Microsoft\\Windows\\CurrentVersion\\RunOnce\\",
				"SWIFTNet Link" + PDI_WIN_UNINST_FOOTP_FILE);

		if (sname != null) {
			// Uninstall foot print found. This should be deleted after boot.

			LogUtil.log(3, "Found uninstall foot print=" + sname);

			String errMsg = "This machine has not been rebooted after the"
					+ " previous PDI uninstall. Please reboot it before"
					+ " performing any operation.";

			throw new PDIInstException(2, errMsg);

		}

	}

	public static String getProductName() {
		return "pdi";
	}

	public static String getProductVersion() {
		return PDI_PRODUCT_VERSION;
	}
	
	

	/**
	 * Steps run in a fixed order: processCmdLineArgs must set pdiLogFileM before reinitLogFile
	 * picks the log path, and the UNINSTALL return skips the footprint, platform and RegistryFile
	 * steps.
	 */
	private InitState() throws PDIInstException, IOException {


		// Delete status files corresponding to the latest one to avoid re-use.
		LogUtil.log(3, "Deleting file=" + getPdiStatusFilename());
		// The status path depends only on getDefaultInstallLoc, so it can be deleted before any
		// arguments are parsed.
		FileUtils.deleteFile(getPdiStatusFilename());

		processCmdLineArgs();

		determineRunTimeEnv();

		reinitLogFile();

		validateCmdLineArgs();
		
		if( "UNINSTALL".equalsIgnoreCase((String) Workspace.instance().getValue("pdi.installation.type")))
			return ;
		checkUninstallFootPrint();
		

		setPlatformInfo();

		if (!platformIsSupported) {
			throw new PDIInstException(2, "OS version="
					+ System.getProperty("os.version") + " is not supported."
					+ " OS version should be >=" + supportedOSVersionNo);
		}


		// The returned value is unused; the call only makes RegistryFile build its singleton once
		// the checks have passed.
		RegistryFile reg = RegistryFile.instance(); // Initialize the singleton

		

	}

	/**
	 * Synchronized lazy creation; if the constructor throws, instance stays null and the next call
	 * runs every start-up step again.
	 */
	public static synchronized InitState instance()	throws PDIInstException, IOException {
		if (instance == null) {
			instance = new InitState();
		}

		return instance;
	}

	/**
	 * Returns the date/time stamp used in log file names, computed once.
	 * 
	 */
	public static synchronized String getLogDateTime() {

		// Once set, the same string is returned to every caller, so the log and debug file names
		// of one run share one timestamp.
		rwlock.readLock().lock();
		try {
			if (logDateStr == null) {
				Calendar rightNow = Calendar.getInstance(); // Get the
															// implementation of
															// Calendar class
				Date date = rightNow.getTime(); // Get date
				// Date.toString gives space-separated day name, month, day, HH:mm:ss, zone and
				// year; the suffix joins day, month abbreviation and year, then an underscore and
				// the time digits, so a time of 14:07:09 ends in _140709.
				String currTimeData[] = date.toString().split(" ");
				String timeSplit[] = currTimeData[3].split(":");
				logDateStr = currTimeData[2] + currTimeData[1]
						+ currTimeData[5] + "_" + timeSplit[0] + timeSplit[1]
						+ timeSplit[2];

			}
		} finally {
			rwlock.readLock().unlock();
		}
		return logDateStr;
	}

	/**
	 * Creates the debug directory if needed, then returns a path of the form
	 * <logs>/debug/PDI_<version>_<timestamp>_debug.log.
	 */
	public static String debugLogFilePath() throws IOException {
		FileUtils.createDirectory(InitState.getDebugLogDir());
		return InitState.getDebugLogDir() + File.separator + debugLogFileName();
	}

	public static String debugLogFileName() throws IOException {
		return logFilePrefix() + "_debug.log";
	}

	/**
	 * Creates the logs directory if needed, then returns <install
	 * loc>/<PRODUCT_DIR_BASENAME>/logs/PDI_<version>_<timestamp>.log.
	 */
	public static String logFilePath() throws IOException {
		FileUtils.createDirectory(InitState.getLogsDir());
		return InitState.getLogsDir() + File.separator + logFileName();
	}

	public static String logFileName() throws IOException {
		return logFilePrefix() + ".log";
	}

	public static String logFilePrefix() throws IOException {
		getLogDateTime();
		return "PDI_" + PDI_PRODUCT_VERSION + "_" + getLogDateTime();
	}

	/**
	 * Log file contains the same stream as Console.This should be initialized
	 * before calling anyother functions.
	 * 
	 * @throws IOException
	 */

	public void reinitLogFile() throws IOException {
		// Compared case-sensitively here, unlike the other UNINSTALL checks; an uninstall run
		// leaves the installation log where it is.
		if ( "UNINSTALL".equals((String) Workspace
				.instance().getValue("pdi.installation.type")))
			return;
		String logFile = InitState.logFilePath();
		// A relative -pdilogfile value is ignored and the default path from logFilePath is kept.
		if (pdiLogFileM != null && new File(pdiLogFileM).isAbsolute())
			logFile = pdiLogFileM;
		InstallationLog.initializeLogFile(logFile);
	}

	/**
	 * Check that the command line options used are supported.
	 */
	public void validateCmdLineArgs() throws PDIInstException {
		LogUtil.log(3, "Validating command line arguments.");
		HashMap<String, String> map = getCmdLineArgs();
		LinkedList <String>reservedOpts = BootstrapUtilities.getReservedOptionsList();
		// Allowed options are the bootstrap reserved list plus -pdilogfile; keys from
		// getCmdLineArgs are lower-cased, so a reserved option only matches if it is listed in
		// lower case.
		HashMap<String, String> allowedCmdOptsMap = new HashMap<String, String>();
		
		for(String opt : reservedOpts) {
			allowedCmdOptsMap.put(opt, "");
		}
		
		allowedCmdOptsMap.put("-pdilogfile", "");
		Iterator<String> envIter = map.keySet().iterator();
		String invalidCmdMsg = null;
		// Collects every unknown option rather than stopping at the first; the joined list follows
		// HashMap iteration order, e.g. "-foo, -bar".
		while (envIter.hasNext()) {
			String key = envIter.next();
			if (allowedCmdOptsMap.get(key) == null) {
				if (invalidCmdMsg == null)
					invalidCmdMsg = key;
				else
					invalidCmdMsg = invalidCmdMsg + ", " + key;
			}
		}

		if (invalidCmdMsg != null) {
			throw new PDIInstException(1,
					"Invalid command line option/s=" + invalidCmdMsg);
		}

	}

	/**
	 * @throws PDIInstException
	 */
	public void processCmdLineArgs() throws PDIInstException {
		LogUtil.log(3, "Processing command line arguments.");
		HashMap<String, String> map = getCmdLineArgs();
		// The silent file must not be a file the installer writes to: the output property file is
		// checked only for non-UNINSTALL runs, the uninstall output file always.
		if (map.get("-silent") != null) {
			silentPropFile = map.get("-silent");
			// If a canonical path cannot be resolved, the IOException is swallowed and the
			// remaining overlap checks are skipped, but silent mode is still set.
			try {
				String canFileInput = new File(silentPropFile).getCanonicalPath();
				if ( !"UNINSTALL".equals((String) Workspace
						.instance().getValue("pdi.installation.type")) &&
						 new File(InitState.getOutputPropFile())
						 		.getCanonicalPath().equals(canFileInput) ) {
						throw new PDIInstException(
								1,
								"Please use a different silent property file"
										+ " since this file will be overwritten"
										+ " by installer." + silentPropFile);
				} 
				if (new File(InitState.getOutputUninstPropFile())
								.getCanonicalPath().equals(canFileInput)) {
					throw new PDIInstException(
							1,
							"Please use a different silent property file"
									+ " since this file will be overwritten"
									+ " by installer." + silentPropFile);
				}
			} catch (IOException ex) {
			}

			silentInstall = "true";
		} else
			silentInstall = "false";

		if (map.get("-pdilogfile") != null) {
			pdiLogFileM = map.get("-pdilogfile");
			LogUtil.log(3,
					"User specified a different log file in command line="
							+ pdiLogFileM);
		}
	}

	

	public	String getInstalledApplicationLocation()	
	 {
		// Returns null when no product is registered under this key.
		InstalledProduct product = getInstalledProduct("swifttokenclient7");
		
		if (product == null) {
			return null;
		}
		
		return product.getLocation();
	}

	public static InstalledProduct getInstalledProduct(
			String pKey) {
		// Re-initialises the product registry on each call, then returns the first product whose
		// key equals pKey, or null if none matches.
		ProductRegistry.initialise();		
		List<InstalledProduct> installedProducts = (List<InstalledProduct>) ProductRegistry.getInstalledProducts();
        Iterator<InstalledProduct> it = installedProducts.iterator();
        
        while (it.hasNext()) 	        {
       	
            InstalledProduct product = (InstalledProduct) it.next();
            
            if(pKey.equals(product.getKey())) {
            	
            	return product;
            	
            }
            
        }
        
		return null;
	}

	public static HashMap<String, String> getCmdLineArgs() {
		HashMap<String, String> map = new HashMap<String, String>();
		String cmdOptions[] = BootstrapUtilities.getCommandLine();

		if (cmdOptions == null)
			return map;
		// Each token starting with "-" becomes a lower-cased key. Its value is the next token, or
		// "present" when that token is missing or also starts with "-". For example, -Silent
		// a.props -x gives {-silent=a.props, -x=present}. A later duplicate overwrites an earlier
		// one, and stray non-option tokens are skipped.
		for (int i = 0; i < cmdOptions.length; i++) {
			if (cmdOptions[i].startsWith("-")) {
				if (i < cmdOptions.length - 1
						&& !cmdOptions[i + 1].startsWith("-")) {
					map.put(cmdOptions[i].toLowerCase(), cmdOptions[i + 1]);
				} else {
					map.put(cmdOptions[i].toLowerCase(), "present");
				}

			}
		}
		return map;
	}

	public String getLogFilename() {
		return pdiLogFileM;
	}

	
	public boolean isPlatformSupported() {
		return platformIsSupported;
	}

	/**
	 * This fallback only checks that -silent is present; the file checks in processCmdLineArgs are
	 * not run.
	 */
	public static boolean isSilent() {

		// If the jars are bundled into a single installer then this method will
		// get
		// called however the value of silentInstall will not be set since the
		// InitState constructor will not be called.
		if (silentInstall == null) {
			silentInstall = "false";

			HashMap<String, String> map = InitState.getCmdLineArgs();
			if (map.get("-silent") != null) {
				silentInstall = "true";
			}

		}

		return ("true".equals(silentInstall)) ? true : false;
	}

	/**
	 * Returns null when no -silent file was given, and throws IOException for a relative path.
	 */
	public HashMap<String, String> getSilentProp() throws IOException {
		if (silentPropFile == null)
			return null;

		File					propFile 	= null;
		String					propFileName= null;
		NameValueFile		 	nvf			= null;

		propFile	 	= new File(silentPropFile);
		propFileName	= silentPropFile;

		if ( !propFile.isAbsolute() ) {
			throw new IOException("silent file name should be an absolute path."
									+" Input="+silentPropFile);
		}

		nvf = new NameValueFile(propFileName,true,false);
		String value= null;
		HashMap <String, String> pdiInstallInputs = new HashMap<String, String> ();
		for (Iterator<String> elements = nvf.getNames(); elements.hasNext();) {
			String key = (String) elements.next();
			value = nvf.getValueTrimmed(key);
			// A name without a value is stored with an empty string.
			if(value == null)
				value = "";
			// When GenUtil.os() returns 1, each adjacent pair of separators is replaced by one,
			// left to right, so four backslashes in a row become two.
			if (GenUtil.os() == 1)
				value = value.replace(File.separator + File.separator, File.separator);
			pdiInstallInputs.put(key, value);
		}

		return pdiInstallInputs;
	}

	public void setPlatformInfo() throws PDIInstException {
		Version	osVersion	= null;

		String osVerStr = System.getProperty("os.version");

		if ( GenUtil.os() == 1 ) {
			supportedOSVersionNo = InitState.WIN32_VERSION;
		} 

		// This env var is added to bypass the OS version verification.
		if ( System.getenv("PDI_BYPASS_OSCHECK") != null ) {
			platformIsSupported = true;
			return;
		}

		try {
			System.out.println("OS version string =" + osVerStr);
			InstallationLog.info("InitState: : osVerStr : "+osVerStr);
			
			osVersion = new Version(osVerStr);
			InstallationLog.info("InitState: : osVersion : "+osVersion);
			System.getProperty("os.version").toLowerCase();
			InstallationLog.info("InitState: : osVersion getProperty: "+System.getProperty("os.version").toLowerCase());
			
			// The result of Version.greaterOrEquals against supportedOSVersionNo decides support;
			// parse failures below become PDIInstException code 2.
			platformIsSupported = osVersion.greaterOrEquals(new Version(supportedOSVersionNo));
			InstallationLog.info("InitState: :  platformIsSupported : "+platformIsSupported);
			
		} catch (NumberFormatException xep) {
			String errMsg = "Unable to determine OS platform version."
					+" OSVersion="+osVerStr+", Exception="+xep;
			InstallationLog.info("InitState: : Unable to determine OS platform version."+" OSVersion="+osVerStr+", Exception="+xep);
			LogUtil.log(1, errMsg);
			throw new PDIInstException(2, errMsg);
		} catch (ParseException xep) {
			String errMsg = "Unable to determine OS platform version."
					+ " OSVersion=" + osVerStr + ", Exception=" + xep;
			InstallationLog.info("InitState: : Unable to determine OS platform version."+" OSVersion="+osVerStr+", Exception="+xep);
			
			LogUtil.log(1, errMsg);
			throw new PDIInstException(2, errMsg);
		}

	}

	

	public void determineRunTimeEnv() throws PDIInstException {

		LogUtil.log(3, "Determining run time environment.");


	}


	public static String getDefaultUser() {

		// Returns null when USERNAME is not set in the environment.
		String myName =  System.getenv("USERNAME");

		return myName;
	}

	public static String getLogsDir() {
		return InitState.getDefaultAppInstallLoc() + File.separator + "logs";
	}

	public static String getDebugLogDir() {
		return InitState.getLogsDir() + File.separator + "debug";
	}

	public static String getOutputPropFile() {
		return InitState.getLogsDir() + File.separator + "pdiuserinput.properties";
	}

	public static String getOutputUninstPropFile() {
		return InitState.getLogsDir() + File.separator + "pdiuserinput_uninstall.properties";
	}
	
	public static String getPdiStatusFilename() {
		return InitState.getLogsDir() + File.separator + PDI_STATUS_FILE;
	}



	public static String getDematDir() {
		return InitState.getLogsDir() + File.separator + "demat";
	}

	public static String getFirstDownloadFootPrintFile() {
		return InitState.getDematDir() + File.separator + "fdfootprint.txt";
	}

	/**
	 * Every derived path starts here: <default install loc>/<PRODUCT_DIR_BASENAME>, followed by
	 * /logs, /logs/debug, /logs/demat, or the property and status file names.
	 */
	public static String getDefaultAppInstallLoc() {
		return InitState.getDefaultInstallLoc() + File.separator + PRODUCT_DIR_BASENAME;
	}

	public static String getDefaultInstallLoc() {

		// Resolved once and cached. When GenUtil.os() returns 1, the location comes from the data
		// registry message key; otherwise a fixed path is used.
		if ( defaultDir == null ){
		if (GenUtil.os() == 1) {
			defaultDir = InitState.dataRegistry.resolveApplicationMessage("installer.swifttokenclient7.defaultLocation");
		} else {
			defaultDir = "/opt/swift";
		}
		}
		return defaultDir;
	}

	

	/**
	 * Sits directly in the default install location, not under the product directory.
	 */
	public static String getRegistryFile() {
		return InitState.getDefaultInstallLoc() + File.separator	+ "registry.dat";
	}

	
	
	/**
	 * Prints err only when it is non-empty, then the action list, and always exits the JVM with
	 * status 1.
	 */
	public static void usage(String err) {
		if (err != null && !"".equals(err))
			System.out.println(err);
		System.out.println("Usage:\n");
		System.out.println("    -A <" + InitState.ACT_checkUninstallFootPrint + "> \n");
		System.out.println("    -A <" + InitState.ACT_getAllowedUserActionProperties + "> \n");
 
		System.exit(1);
	}

	public static void main(String args[]) {
		// A parse error reported under the ERROR key prints usage and exits before any action
		// runs.
		HashMap<String, String> argHash = SwGetopt.processCommandLineArg(args, InitState.ALL_OPTS);

		if (argHash.get("ERROR") != null)
			usage(argHash.get("ERROR"));

		String action = (String) argHash.get("A");

		try {
			// Only ACT_checkUninstallFootPrint is handled; any other action, including
			// ACT_getAllowedUserActionProperties, falls through to usage. Exceptions are printed
			// and the process ends normally.
			if (InitState.ACT_checkUninstallFootPrint.equals(action)) {
				checkUninstallFootPrint();
				System.out.println("Uninstall foot print check succeeded");

			} else {
				usage("Invalid options");
			}
		} catch (Exception ex) {
			System.out.println("Exception=" + ex);
		}

	}
}
