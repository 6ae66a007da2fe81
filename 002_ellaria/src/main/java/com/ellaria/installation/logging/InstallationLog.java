/*
 * Configures one shared logger for the installer and gives static shortcuts that log at numbered
 * levels: -1 dev, 0 debug, 1 info, 2 warning, 3 error, 4 fatal. At class load the logger takes its
 * level from an environment variable and its file from beside the temp directory. On its first
 * execute() this action applies data-registry overrides, or else publishes its own level and file
 * to the registry. Later execute() calls move the log only when the configured file path has
 * changed.
 */
package com.ellaria.installation.logging;

import com.ellaria.installation.base.BaseCustomAction;
import com.ellaria.installation.base.DataRegistryFactory;
import com.ellaria.installation.util.BootstrapUtilities;

import java.io.File;

public class InstallationLog extends BaseCustomAction {

    /** Key to the value found in the data registry that indicates the
     * level of detail for logging messages. */
    public static final String LOG_LEVEL_KEY = "installationLog.logLevel";

    /** Key to the value found in the data registry that indicates the
     * file to be used as the installation log. */
    public static final String LOG_FILE_KEY = "installationLog.logFile";

    /** Key to the value found in the data registry that indicates the
     * file that is being used as the installation log. */
    public static final String USED_LOG_FILE_KEY = "installationLog.usedLogFile";


    // the temporary log file is placed in the parent of the temp directory;
    // null is returned if that location cannot be determined
    private static String getTemporaryLog() {
        try {
            File f = new File(BootstrapUtilities.getTempDir()).getParentFile();
            // Records the temporary path as the used log file so that registry readers see where
            // early messages go.
            DataRegistryFactory.getDataRegistry().storeValue(USED_LOG_FILE_KEY, new File(f, "installation.log").getAbsolutePath());
            return new File(f, "installation.log").getAbsolutePath();
        } catch (Exception e) {
            // any failure leaves the logger without a temporary file
        }
        return null;
    }

    private static int getDefaultLogLevel() {
	  // The environment variable takes priority over configured levels; with it absent the default
	  // is info.
	  String level = System.getenv("SWINS_installationLog_logLevel");
      if (level == null)
          return 1;

	  return mapLevel(level);
    }

    /**
     * Static fields initialize in textual order, so the logger exists with its temporary file
     * before any instance executes.
     */
    private static Logger logger = new Logger(getDefaultLogLevel(), getTemporaryLog());

    /**
     * Path as configured, before resolve(); it is resolved each time it is applied.
     */
    private String logFile = "";

    /**
     * Static, so every instance shares it; it is only this action's requested level and may differ
     * from the logger's effective level.
     */
    private static int logLevel = getDefaultLogLevel();

    private boolean ignoreRegistry = false;

    private boolean firstTime = true;
    /**
     * Resolved path last applied, used by later execute() calls to detect a changed logFile.
     */
    private String lastLogFile = "";

    public static void initializeLogFile(String s) {
        DataRegistryFactory.getDataRegistry().storeValue(USED_LOG_FILE_KEY, s);
        logger.setLogFile(s);
    }

    public static String getUsedLogFile() {
        return logger.getLogFile();
    }

    /**
     * The order matters: the first info() still goes to the old file, and after the switch the
     * second one goes to the new file, so each log points to the other.
     */
    public void reevaluate() {
        String newLog = resolve(logFile);
        String oldLog = logger.getLogFile();
        if (!newLog.equals(oldLog)) {
            info("Installation log moved to " + newLog);
            storeValue(LOG_FILE_KEY, newLog);
            initializeLogFile(newLog);
            info("Logging continued from " + oldLog);
        }
    }

    public static void initializeLogLevel(String s) {
        logger.setLogLevel(mapLevel(s));
    }

    public void setLogFile(String file) {
        logFile = file;
    }

    public String getLogFile() {
        return logFile;
    }

    public void setLogLevel(int level) {
		// When the environment variable is set, configured levels are ignored so the variable's
		// value stays in effect.
		if (System.getenv("SWINS_installationLog_logLevel") == null)
			logLevel = level;
    }

    public int getLogLevel() {
        return logLevel;
    }

    /**
     * Registry values win unless ignoreRegistry is set. Otherwise this action writes its values
     * into the registry so that later readers agree with it.
     */
    public void execute() {
        if (firstTime) {
            if (isValueStored(LOG_LEVEL_KEY) && !ignoreRegistry) {
                // Lowercased because mapLevel() compares exact lowercase names.
                String levelOverride = retrieveValue(LOG_LEVEL_KEY).toLowerCase();
                logger.setLogLevel(mapLevel(levelOverride));
            } else {
                storeValue(LOG_LEVEL_KEY, mapLevel(logLevel));
                logger.setLogLevel(logLevel);
            }

            if (isValueStored(LOG_FILE_KEY) && !ignoreRegistry) {
                logger.setLogFile(resolve(retrieveValue(LOG_FILE_KEY)));
                debug("Using override for installation log: " +
                        resolve(retrieveValue(LOG_FILE_KEY)));
                // Keeps the unresolved registry value so later comparisons resolve the same path.
                logFile = retrieveValue(LOG_FILE_KEY);
            } else {
                String logLocation = resolve(logFile);
                DataRegistryFactory.getDataRegistry().storeValue(USED_LOG_FILE_KEY, logLocation);
                logger.setLogFile(logLocation);

                storeValue(LOG_FILE_KEY, logLocation);
                debug("Using default location for the log: " + logLocation);
            }
            lastLogFile = resolve(logFile);
        } else {
            // A blank or unchanged logFile never moves the log.
            if ((logFile.trim().length() > 0) && !resolve(logFile).equals(lastLogFile)) {
                reevaluate();
                lastLogFile = resolve(logFile);
            }
        }
        firstTime = false;
    }

    /**
     * Exact, case-sensitive names; for example "warning" gives 2, and any unrecognized name falls
     * back to 1 (info).
     */
    private static int mapLevel(String level) {
        if (level.equals("debug")) {
            return 0;
        } else if (level.equals("info")) {
            return 1;
        } else if (level.equals("warning")) {
            return 2;
        } else if (level.equals("error")) {
            return 3;
        } else if (level.equals("fatal")) {
            return 4;
        } else if (level.equals("dev")) {
            return -1;
        }

        return 1;
    }

    /**
     * Inverse of the name mapping; any number outside -1..4 maps to "info".
     */
    private static String mapLevel(int level) {
        if (level == 0) {
            return "debug";
        } else if (level == 1) {
            return "info";
        } else if (level == 2) {
            return "warning";
        } else if (level == 3) {
            return "error";
        } else if (level == 4) {
            return "fatal";
        } else if (level == -1) {
            return "dev";
        }

        return "info";
    }

    public static void dev(String message) {
        logger.log(-1, message);
    }

    public static void info(String message) {
        logger.log(1, message);
    }

    public static void debug(String message) {
        logger.log(0, message);
    }

    public static void warning(String message) {
        logger.log(2, message);
    }

    public static void error(String message) {
        logger.log(3, message);
    }

    public static void fatal(String message) {
        logger.log(4, message);
    }

    public static void debug(Throwable e) {
        logger.log(0, e);
    }

    public static void info(Throwable e) {
        logger.log(1, e);
    }

    public static void warning(Throwable e) {
        logger.log(2, e);
    }

    public static void error(Throwable e) {
        logger.log(3, e);
    }

    public static void fatal(Throwable e) {
        logger.log(4, e);
    }

    public boolean isIgnoreRegistry() {
        return ignoreRegistry;
    }

    public void setIgnoreRegistry(boolean b) {
        ignoreRegistry = b;
    }

    /**
     * Reports the logger's effective level, which can be a registry override rather than the
     * logLevel field.
     */
    public static int logLevel() {
        return logger.getLogLevel();
    }
}
