/*
 * Builds and holds the installer's start-up state as a lazily created singleton, and offers static
 * helpers for paths, command-line options and log names. The constructor clears the previous
 * status file, reads the command-line options, sets up the log file and rejects unknown options.
 * For runs that are not uninstalls it then checks the uninstall footprint and the OS version
 * before touching the registry file. The path helpers derive from one default install location
 * that is cached on first use, and log names share one time stamp cached in logDateStr. main
 * exposes the footprint check as a stand-alone command.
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

/**
 * All interesting state information is in this class.
 */
public final class InitState {

    /**
     * Minimum OS version that setPlatformInfo compares against, used only when GenUtil.os()
     * returns 1.
     */
    public static final String WIN32_VERSION = "6.0";
    public static final String PDI_INFO_FILE = "pdiinfo.txt";
    public static final String PDI_WIN_UNINST_FOOTP_FILE = "pdiuninstallfootprint";
    public static final String PDI_STATUS_FILE = "pdistatus.txt";
    public static final String PRODUCT_DIR_BASENAME = "Swift Token Client";

    /**
     * Read once from Workspace when the class loads, and embedded in every log file prefix.
     */
    private static String PDI_PRODUCT_VERSION = (String) Workspace.instance().getValue("installer.swifttokenclient7.release");
    public static final DataRegistry dataRegistry = DataRegistryFactory.getDataRegistry();
    /**
     * Set by instance() only after the constructor has finished without throwing.
     */
    private static InitState instance = null;
    /**
     * Holds "true", "false" or null (not yet decided); set by processCmdLineArgs or lazily by
     * isSilent.
     */
    private static String silentInstall = null;
    /**
     * Cached so that every log and debug log name made in this JVM carries the same stamp.
     */
    private static String logDateStr = null;
    private static String defaultDir = null;
    private boolean platformIsSupported = false;
    /**
     * Stays empty unless GenUtil.os() returns 1, since setPlatformInfo sets it only there.
     */
    private String supportedOSVersionNo = "";
    /**
     * Value of the -silent option, read later by getSilentProp.
     */
    private String silentPropFile = null;
    /**
     * Value of -pdilogfile; reinitLogFile uses it only when it is an absolute path.
     */
    private String pdiLogFileM = null;
    /**
     * Taken around the one-time computation of logDateStr in getLogDateTime.
     */
    private static ReadWriteLock rwlock = new ReentrantReadWriteLock();

    public static final String ACT_checkUninstallFootPrint = "checkUninstallFootPrint";
    public static final String ACT_getAllowedUserActionProperties = "getAllowedUserActionProperties";
    /**
     * Option spec passed to SwGetopt in main, where only the A option is read.
     */
    public static final String ALL_OPTS = "A:s:p:c:u:";

    /**
     * Check uninstall foot print
     *
     * @throws PDIInstException
     */
    private static void checkUninstallFootPrint() throws PDIInstException {
        // The footprint check is done only when GenUtil.os() returns 1; other platforms return at
        // once.
        if (GenUtil.os() != 1) {
            return;
        }
        // An uninstall run skips the check, so it is not blocked by a pending reboot.
        if ("UNINSTALL".equalsIgnoreCase((String) Workspace.instance().getValue("pdi.installation.type"))) {
            return;
        }

        //dummy call
        String regValue = WinUtil.GetRegistryValue(1, "", "");

        // A non-null value under the RunOnce key, named from PDI_WIN_UNINST_FOOTP_FILE, means the
        // earlier uninstall's reboot has not happened yet, and the run is refused with code 2.
        regValue = WinUtil.GetRegistryValue(1, "Software\\Microsoft\\Windows\\CurrentVersion\\RunOnce\\", "SWIFTNet Link" + PDI_WIN_UNINST_FOOTP_FILE);
        if (regValue != null) {
            LogUtil.log(3, "Found uninstall foot print=" + regValue);
            final String err = "This machine has not been rebooted after the previous PDI uninstall. Please reboot it before performing any operation.";
            throw new PDIInstException(2, err);
        }
    }

    public static String getProductName() {
        return "pdi";
    }

    public static String getProductVersion() {
        return PDI_PRODUCT_VERSION;
    }

    /**
     * This method will initialize the state information of this installer:
     * extract command line arguments, determine run environment, initialize
     * log file and check the platform.
     *
     * @exception PDIInstException On error.
     */
    private InitState() throws PDIInstException, IOException {
        // Runs before anything else so that a status file from an earlier run cannot survive;
        // building the path also caches the default install location.
        LogUtil.log(3, "Deleting file=" + getPdiStatusFilename());
        FileUtils.deleteFile(getPdiStatusFilename());

        /* Extract command line arguments */
        processCmdLineArgs();

        // processCmdLineArgs has to run before reinitLogFile because it sets pdiLogFileM, and
        // validation comes after the log file is set up.
        determineRunTimeEnv();
        /* Initialize log file. */
        reinitLogFile();
        validateCmdLineArgs();
        
        // An uninstall stops here: no footprint check, no platform check and no registry file.
        if ("UNINSTALL".equalsIgnoreCase((String) Workspace.instance().getValue("pdi.installation.type"))){
            return;
        }
        checkUninstallFootPrint();

        /* Determine whether the OS version is supported */
        setPlatformInfo();
        // setPlatformInfo either throws on a parse failure or leaves this flag false for a version
        // below the minimum.
        if (!platformIsSupported) {
            throw new PDIInstException(2, "OS version=" + System.getProperty("os.version") + " is not supported. OS version should be >=" + supportedOSVersionNo);
        }

        /* Instantiate RegistryFile, to create registry.dat if requierd */
        RegistryFile.instance();
    }

    /**
     * If the constructor throws, instance stays null and the next call tries the whole
     * initialisation again.
     */
    public synchronized static InitState instance() throws PDIInstException, IOException {
        if (instance == null) {
            instance = new InitState();
        }
        return instance;
    }

    /**
     * Builds the stamp from Date.toString, whose form is "EEE MMM dd HH:mm:ss zzz yyyy": tokens 2,
     * 1 and 5 and the three parts of token 3 give ddMMMyyyy_HHmmss. Year index 5 needs the zone to
     * be a single token.
     */
    public static synchronized String getLogDateTime() {
        rwlock.readLock().lock();
        try {
            // Only the first call computes the stamp; every later call returns the same value.
            if (logDateStr == null) {

                Calendar rightNow = Calendar.getInstance();
                Date date = rightNow.getTime();

                String currTime = date.toString();
                String[] currTimeData = currTime.split(" ");

                String dateStamp = "";

                String currMonth = currTimeData[1];
                String currDay = currTimeData[2];
                String currYear = currTimeData[5];

                String[] timeSplit = currTimeData[3].split(":");
                String currHour = timeSplit[0];
                String currMin = timeSplit[1];
                String currSec = timeSplit[2];

                dateStamp = currDay + currMonth + currYear + "_" + currHour + currMin + currSec;
                logDateStr = dateStamp;
            }
        } finally {
            rwlock.readLock().unlock();
        }
        return logDateStr;
    }

    /**
     * Creates the debug directory as a side effect, so callers can open the returned path
     * directly.
     */
    public static String debugLogFilePath() throws IOException {
        FileUtils.createDirectory(getDebugLogDir());
        return getDebugLogDir() + File.separator + debugLogFileName();
    }

    public static String debugLogFileName() throws IOException {
        return logFilePrefix() + "_debug.log";
    }

    /**
     * Creates the logs directory before returning the path inside it.
     */
    public static String logFilePath() throws IOException {
        FileUtils.createDirectory(getLogsDir());
        return getLogsDir() + File.separator + logFileName();
    }

    public static String logFileName() throws IOException {
        return logFilePrefix() + ".log";
    }

    public static String logFilePrefix() throws IOException {
        getLogDateTime();
        // Gives "PDI_" followed by the Workspace release value, an underscore and the cached
        // stamp.
        return "PDI_" + PDI_PRODUCT_VERSION + "_" + getLogDateTime();
    }

    /**
     * This method will initialize the log file used in this JVM. Nothing is
     * done on uninstall. A log file given by absolute path on the command line
     * replaces the default one.
     */
    public void reinitLogFile() throws IOException {

        // Exact match on "UNINSTALL" here, while the constructor's test ignores case.
        if ("UNINSTALL".equals((String) Workspace.instance().getValue("pdi.installation.type"))) {
            return;
        }

        // The default path is computed, and its directory created, even when an absolute
        // -pdilogfile later replaces it.
        String logFile = logFilePath();

        // Check if user specifies absolute path
        if (pdiLogFileM != null && new File(pdiLogFileM).isAbsolute()) {
            logFile = pdiLogFileM;
        }

        // Use EI installer initializeLogFile function
        InstallationLog.initializeLogFile(logFile);

    }

    /**
     * Validate command-line arguments. Only the reserved bootstrap options and
     * -pdilogfile are allowed.
     *
     * @throws PDIInstException On validation failure
     */
    public void validateCmdLineArgs() throws PDIInstException {
        LogUtil.log(3, "Validating command line arguments.");

        // Keys arrive lower-cased from getCmdLineArgs, so the reserved options are lower-cased too
        // before they are compared.
        HashMap<String, String> map = getCmdLineArgs();

        LinkedList<String> reservedOpts = BootstrapUtilities.getReservedOptionsList();

        HashMap<String, String> allowedCmdOptsMap = new HashMap<String, String>();
        for (String opt : reservedOpts) {
            allowedCmdOptsMap.put(opt.toLowerCase(), "");
        }

        allowedCmdOptsMap.put("-pdilogfile", "");

        Iterator<String> envIter = map.keySet().iterator();
        String invalidCmdMsg = null;
        // Gathers every unknown option, comma-separated, so one error names them all; the order
        // follows HashMap iteration.
        while (envIter.hasNext()) {
            String key = envIter.next();
            if (allowedCmdOptsMap.get(key) == null) {
                if (invalidCmdMsg == null) {
                    invalidCmdMsg = key;
                } else {
                    invalidCmdMsg = invalidCmdMsg + ", " + key;
                }
            }
        }

        if (invalidCmdMsg != null) {
            // Code 1 marks a command-line error, while the platform and footprint failures use
            // code 2.
            throw new PDIInstException(1, "Invalid command line option/s=" + invalidCmdMsg);
        }
    }

    public void processCmdLineArgs() throws PDIInstException {
        LogUtil.log(3, "Processing command line arguments.");
        HashMap<String, String> map = getCmdLineArgs();

        // When -silent is the last token, or is followed by another option, its value is the
        // marker "present".
        if (map.get("-silent") != null) {
            silentPropFile = map.get("-silent");
            try {
                // Comparing canonical paths catches different spellings of the output property
                // files, which the installer overwrites. The install output file is rejected
                // except on uninstall, and the uninstall output file is rejected on any run.
                String canFileInput = (new File(silentPropFile)).getCanonicalPath();
                if (!"UNINSTALL".equals((String) Workspace.instance().getValue("pdi.installation.type"))
                        && (new File(getOutputPropFile()).getCanonicalPath().equals(canFileInput))) {
                    throw new PDIInstException(1, "Please use a different silent property file since this file will be overwritten by installer." + silentPropFile);
                } else if ((new File(getOutputUninstPropFile()).getCanonicalPath().equals(canFileInput))) {
                    throw new PDIInstException(1, "Please use a different silent property file since this file will be overwritten by installer." + silentPropFile);
                }
            } catch (IOException ex) {
            //Ignore
            }
            // Silent mode is set even when canonicalisation failed and the file checks were
            // skipped.
            silentInstall = "true";
        } else {
            silentInstall = "false";
        }

        // Only recorded here; reinitLogFile decides whether it replaces the default log path.
        if (map.get("-pdilogfile") != null) {
            pdiLogFileM = map.get("-pdilogfile");
            LogUtil.log(3, "User specified a different log file in command line=" + pdiLogFileM);
        }
    }

    public String getInstalledApplicationLocation() {
        // Returns null when no registered product has this key.
        final InstalledProduct product = getInstalledProduct("swifttokenclient7");
        if (product == null) {
            return null;
        }
        return product.getLocation();
    }

    public static InstalledProduct getInstalledProduct(final String pKey) {
        // The registry is initialised on every call, before the product list is read.
        ProductRegistry.initialise();
        final List<InstalledProduct> installedProducts = ProductRegistry.getInstalledProducts();
        for (final InstalledProduct product : installedProducts) {
            // The first product whose key matches exactly wins.
            if (pKey.equals(product.getKey())) {
                return product;
            }
        }
        return null;
    }

    /**
     * This method will collect all command-line arguments into a hash and
     * return them.
     *
     * @exception none.
     */
    public static HashMap<String, String> getCmdLineArgs() {
        // Example: "-Silent /p.prop -pdilogfile" gives {-silent=/p.prop, -pdilogfile=present}.
        // Option names are lower-cased but values are not, tokens after a value are dropped, a
        // repeated option keeps the last value, and a value starting with "-" is read as an
        // option.
        HashMap<String, String> map = new HashMap<String, String>();
        String[] cmdOptions = BootstrapUtilities.getCommandLine();

        // A missing command line gives an empty map, so callers see no options at all.
        if (cmdOptions == null) {
            return map;
        }

        for (int i = 0; i < cmdOptions.length; i++) {

            if ((cmdOptions[i]).startsWith("-")) {

                if (i < cmdOptions.length - 1 && !(cmdOptions[i + 1]).startsWith("-")) {
                    map.put((cmdOptions[i]).toLowerCase(), cmdOptions[i + 1]);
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
     * Return true on silent install.
     *
     * @return Return true on silent install.
     */
    public static boolean isSilent() {
        // Lets isSilent work before, or without, the singleton, by reading the command line
        // directly; the answer is then cached.
        if (silentInstall == null) {
            HashMap<String, String> map;
            silentInstall = "false";
            map = InitState.getCmdLineArgs();

            if (map.get("-silent") != null) {
                silentInstall = "true";
            }
        }
        return "true".equals(silentInstall);
    }

    /**
     * Read silent PROP file pointed by silentPropFile, using name value file
     * package. Return null if no silent file was given.
     * @return HashMap of silent prop values.
     * @throws IOException On i/o error.
     */
    public HashMap<String, String> getSilentProp() throws IOException {
        // Null here means no -silent was given, which callers must tell apart from an empty file.
        if (silentPropFile == null) {
            return null;
        }

        File propFile = new File(silentPropFile);
        String propFileName = silentPropFile;
        // A relative silent file path is rejected as an IOException, not a PDIInstException.
        if (propFile.isAbsolute()) {
        } else {
            throw new IOException("silent file name should be an absolute path. Input=" + silentPropFile);
        }
        NameValueFile nvf = NameValueFile.create(propFileName, true, false);

        HashMap<String, String> pdiInstallInputs = new HashMap<String, String>();
        Iterator<String> elements = nvf.getNames();
        while (elements.hasNext()) {
            String key = elements.next();
            String value = nvf.getValueTrimmed(key);
            // A name with no value is stored as an empty string, so every name in the file appears
            // in the map.
            if (value == null) {
                value = "";
            }

            // Collapse doubled '\' separators in paths. Windows only.
            if (GenUtil.os() == 1) {
                // Every doubled separator becomes one, so two backslashes in a row turn into a
                // single backslash.
                value = value.replace(File.separator + File.separator, File.separator);
            }
            pdiInstallInputs.put(key, value);
        }

        return pdiInstallInputs;
    }

    public void setPlatformInfo() throws PDIInstException {
        String osVerStr = System.getProperty("os.version");

        if (GenUtil.os() == 1) {
            supportedOSVersionNo = WIN32_VERSION;
        }

        // The mere presence of this variable, whatever its value, marks the platform as supported
        // and skips version parsing.
        if (System.getenv("PDI_BYPASS_OSCHECK") != null) {
            platformIsSupported = true;
            return;
        }

        try {

            System.out.println("OS version string =" + osVerStr);

            InstallationLog.info("InitState: : osVerStr : " + osVerStr);
            Version osVersion = Version.createVersion(osVerStr);
            InstallationLog.info("InitState: : osVersion : " + osVersion);
            System.getProperty("os.version").toLowerCase();
            InstallationLog.info("InitState: : osVersion getProperty: " + System.getProperty("os.version").toLowerCase());
            // Supported when os.version, parsed as a Version, is at least supportedOSVersionNo.
            platformIsSupported = osVersion.greaterOrEquals(Version.createVersion(supportedOSVersionNo));
            InstallationLog.info("InitState: :  platformIsSupported : " + platformIsSupported);

        } catch (NumberFormatException xep) {
            String errMsg = "Unable to determine OS platform version. OSVersion=" + osVerStr + ", Exception=" + xep;
            InstallationLog.info("InitState: : Unable to determine OS platform version. OSVersion=" + osVerStr + ", Exception=" + xep);
            LogUtil.log(1, errMsg);

            throw new PDIInstException(2, errMsg);
        } catch (ParseException xep) {
            String errMsg = "Unable to determine OS platform version. OSVersion=" + osVerStr + ", Exception=" + xep;
            InstallationLog.info("InitState: : Unable to determine OS platform version. OSVersion=" + osVerStr + ", Exception=" + xep);
            LogUtil.log(1, errMsg);
            throw new PDIInstException(2, errMsg);
        }
    }

    /**
     * Determine run time enviroment for this installer. Only logs.
     */
    public void determineRunTimeEnv() throws PDIInstException {
        LogUtil.log(3, "Determining run time environment.");
    }

    public static String getDefaultUser() {
        // Null when the USERNAME variable is not set.
        return System.getenv("USERNAME");
    }

    public static String getLogsDir() {
        // All log, status, property and demat paths hang off this directory under the default
        // application location.
        return getDefaultAppInstallLoc() + File.separator + "logs";
    }

    public static String getDebugLogDir() {
        return getLogsDir() + File.separator + "debug";
    }

    public static String getOutputPropFile() {
        return getLogsDir() + File.separator + "pdiuserinput.properties";
    }

    public static String getOutputUninstPropFile() {
        return getLogsDir() + File.separator + "pdiuserinput_uninstall.properties";
    }

    public static String getPdiStatusFilename() {
        return getLogsDir() + File.separator + PDI_STATUS_FILE;
    }

    public static String getDematDir() {
        return getLogsDir() + File.separator + "demat";
    }

    public static String getFirstDownloadFootPrintFile() {
        return getDematDir() + File.separator + "fdfootprint.txt";
    }

    public static String getDefaultAppInstallLoc() {
        return getDefaultInstallLoc() + File.separator + PRODUCT_DIR_BASENAME;
    }

    // Value is cached after the first call.
    public static String getDefaultInstallLoc() {
        // A null result from the data registry is not cached, so the lookup runs again on the next
        // call.
        if (defaultDir == null) {
            if (GenUtil.os() == 1) {
                defaultDir = dataRegistry.resolveApplicationMessage("installer.swifttokenclient7.defaultLocation");
            } else { // AIX/Linux
                defaultDir = "/opt/swift";
            }
        }
        return defaultDir;
    }

    /*
     * This registry file keeps track of where installation is installed in this machine.
     */
    public static String getRegistryFile() {
        // Sits directly in the default install location, not in the product subdirectory that
        // holds the logs.
        return getDefaultInstallLoc() + File.separator + "registry.dat";
    }

    /**
     * Print usage and exit.
     *
     * @param err error message to print first, if any
     */
    public static void usage(String err) {
        // A null or empty message is skipped; the method always ends the JVM with status 1.
        if ((err != null) && (!"".equals(err))) {
            System.out.println(err);
        }
        System.out.println("Usage:\n");
        System.out.println("    -A <checkUninstallFootPrint> \n");
        System.out.println("    -A <getAllowedUserActionProperties> \n");

        System.exit(1);
    }

    public static void main(final String[] args) {
        // A parse error sends the process to usage, which exits before action is read.
        HashMap<String, String> argHash = SwGetopt.processCommandLineArg(args, ALL_OPTS);
        if (argHash.get("ERROR") != null) {
            usage((String) argHash.get("ERROR"));
        }
        String action = argHash.get("A");

        try {

            // Only this action is carried out; any other value prints usage and exits. An
            // exception from the check is printed, and main then returns normally.
            if (ACT_checkUninstallFootPrint.equals(action)) {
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
