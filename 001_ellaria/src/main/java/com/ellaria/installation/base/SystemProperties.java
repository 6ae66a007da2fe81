/*
 * Defines string keys under which the install process stores and reads its properties, plus the
 * fixed string values that some of those keys are compared against. Keys are dotted names grouped
 * by prefix (system., application., installer., savePoint.), and each value group sits next to the
 * key it belongs to. Being interface fields, every constant is implicitly public, static and
 * final, so any implementing class can use the names without qualification.
 */
package com.ellaria.installation.base;

/**
 * Keys for values that begin system. The values attached to these keys determine the
 * initial state of the install process. This state is then modified as the install
 * process progresses.
 */
public interface SystemProperties {

	// Patch flags
	public static final String PATCH_COUNT = "application.patches.count";
    /**
     * Each suffix starts with a dot, so concatenating one onto a dotted key yields another dotted
     * key, e.g. PATCH_ROOT plus PATCH_VERSION_SUFFIX gives "application.patches.version".
     */
    public static final String PATCH_ROOT = "application.patches";
    public static final String PATCH_DEINSTALLABLE_SUFFIX = ".deinstallable";
    public static final String PATCH_VERSION_SUFFIX = ".version";
    public static final String PATCH_TYPE_SUFFIX = ".type";
    /**
     * The three constants below it are the defined values for this key; comparisons against them
     * must match the lowercase text exactly.
     */
    public static final String PATCH_TYPE = "installer.delta.type";
    public static final String PATCH_TYPE_HOTFIX = "hotfix";
    public static final String PATCH_TYPE_CUMULATIVE = "cumulative";
    public static final String PATCH_TYPE_ADDON = "addon";
	/**
	 * Shares the installer.delta prefix with PATCH_TYPE, keeping the delta-related keys in one
	 * namespace.
	 */
	public static final String DEINSTALLABLE_PATCH = "installer.delta.deinstallable";
	
	// Installer build properties
	public static final String INSTALLER_BUILD_TIME = "installer.buildtime";
	// Application-specific initial values
	public static final String APP_KEY = "application.key";
	public static final String APP_BASE_VERSION = "application.base.version";
	public static final String APP_BASE_BUILDTIME = "application.base.buildTime";
	public static final String APP_BASE_INSTALLTIME = "application.base.installTime";
	public static final String APP_BASE_UNINST_NEED_ADMIN = "application.base.uninstallNeedAdmin";
	/**
	 * The key string ends in "buildnumber" under application.base, whatever the constant name
	 * suggests.
	 */
	public static final String APP_BUILD_VERSION = "application.base.buildnumber";
	public static final String APP_OWNER = "application.owner";
	public static final String APP_NAME = "application.name";
	public static final String INST_NAME = "application.instanceName";
	public static final String BASE_DATE = "application.base.installDate";
	public static final String INSTALL_LOCATION = "application.installLocation";
	/**
	 * Distinct key formed by appending ".fs" to the INSTALL_LOCATION key, so the two are stored
	 * and looked up separately.
	 */
	public static final String INSTALL_LOCATION_FS = "application.installLocation.fs";
	public static final String DEFAULT_INSTALL_LOCATION = "application.default.installLocation";
	public static final String INSTALL_IDENTIFICATION = "application.uniqueIdentifier";
	
	// Directory identifications
	public static final String DIR_OS 	  	 = "system.directories.os";
	public static final String DIR_COMMON 	 = "system.directories.common";
	public static final String DIR_LIB 		 = "system.directories.lib";
	public static final String DIR_TEMP 	 = "system.directories.temp";
	public static final String DIR_LOG 		 = "system.directories.log";
	/**
	 * Sits directly under system., not under system.directories like its neighbours.
	 */
	public static final String SYS_DRIVE 	 = "system.drive";
	public static final String DIR_USER 	 = "system.directories.user";
	
	// Error management
	public static final String ERROR_LEVEL_KEY 	  = "system.errorLevel";
	/**
	 * Values for ERROR_LEVEL_KEY; this one contains a space, so it must be matched as the whole
	 * string "no error".
	 */
	public static final String ERROR_LEVEL_NO_ERROR = "no error";
	public static final String ERROR_LEVEL_ERROR 	= "error";
	public static final String ERROR_LEVEL_WARNING 	= "warning";	
	
	public static final String ERROR_MESSAGE_KEY	= "system.errorMessage";
	/**
	 * The three constants below it are the values for this key, while ERROR_MESSAGE_KEY holds free
	 * text.
	 */
	public static final String ERROR_ACTION_KEY		= "system.errorAction";
	public static final String ERROR_ACTION_MESSAGE = "message";
	public static final String ERROR_ACTION_ROLLBACK= "rollback";
	public static final String ERROR_ACTION_ABORT	= "abort";
	
	// Context properties
	public static final String ARCH				= "system.architecture";

	// State properties
	public static final String FINAL_STATE 		= "system.finalState";
	
	/**
	 * Values for FINAL_STATE.
	 */
	public static final String INSTALLED_STATE 	= "installed";
	public static final String FAILED_STATE 	= "failed";
	public static final String ROLLEDBACK_STATE = "rolledback";
	
	// Storage of the save point file
	public static final String SAVE_POINT_FILE 	= "savePoint.file";
	/**
	 * These keys carry only the savePoint. prefix, with no system. or application. root.
	 */
	public static final String SAVE_POINT_FILES_ZIPPED = "savePoint.filesZipped";
	public static final String SAVE_POINT_ROOT 	= "savePoint.root";
	public static final String SAVE_POINT_LEAVE_FILE = "savePoint.leaveFile";
	
	// Execution/launcher specific
	public static final String WIN32_LAUNCHER = "system.execution.win32Launcher";
	public static final String CLEAN_ENV  = "system.execution.clean"; // should the environment be sterilized
	/**
	 * Key paired with CLEAN_ENV under system.execution.
	 */
	public static final String ENV_WHITELIST = "system.execution.whitelist";

	// Network characteristics
	public static final String HOSTNAME  	 = "system.network.hostname";
	public static final String IP_ADDRESS 	 = "system.network.ipAddress";
	public static final String N_IP_ADDRESSES = "system.network.nAddresses";
	/**
	 * Lives under application., not system.network, keeping the chosen address apart from the
	 * values listed under the network keys.
	 */
	public static final String CHOSEN_IP_ADDRESS = "application.ipAddress";  // the chosen IP address
	// Registry characteristics
	public static final String REGISTRY_FILE = "system.registry.file";
	public static final String SNIFFER_CLASS = "system.registry.sniffer";
	// Specific overridable properties
	public static final String OVERRIDE_FILE = "install.properties";
	// resource bundle with messages
	public static final String MESSAGE_RESOURCES = "system.resources.messages";

	// run mode of the system
	public static final String SYSTEM_MODE = "system.mode";
	// startup time of the framework
	public static final String DATE_TIME     = "system.startDateTime";

	// the different system running modes
	public static final String SYSTEM_MODE_AUTO = "auto";	
    /**
     * Lowercase text for boolean-like properties stored as strings; String.equals is case
     * sensitive, so "TRUE" would not match.
     */
    public static final String TRUE  = "true";
    public static final String FALSE = "false";

	// Information about product VPD
	public static final String VPD_FILE	   = "system.vpd.current";
	/**
	 * Key paired with VPD_FILE, both under system.vpd.
	 */
	public static final String VPD_PREVIOUS = "system.vpd.previous";

	// Current install option
	public static final String INSTALL_TYPE_KEY 		= "system.installOption";
	/**
	 * Values for INSTALL_TYPE_KEY.
	 */
	public static final String INSTALL_TYPE_INSTALL	    = "base";
	public static final String INSTALL_TYPE_UPGRADE	    = "delta";
	public static final String INSTALL_TYPE_REINSTALL   = "rerun";
	public static final String INSTALL_TYPE_CANCELLED   = "cancelled";	
	/**
	 * Sits among the install-option constants but is a separate key, not a value of
	 * INSTALL_TYPE_KEY.
	 */
	public static final String VALIDATE_DEST = "system.validateDestination";

	// Current deinstall option
	public static final String DEINSTALL_TYPE_KEY 		 = "system.deinstallOption";
	/**
	 * These values equal INSTALL_TYPE_INSTALL and INSTALL_TYPE_UPGRADE ("base" and "delta"), so
	 * the string alone does not show which option key it was read from.
	 */
	public static final String DEINSTALL_TYPE_BASE	 	 = "base";
	public static final String DEINSTALL_TYPE_PATCH 	 = "delta";
	public static final String DEINSTALL_VERSION_KEY 	 = "system.deinstallVersion";

	/**
	 * Progress keys share the system.progress prefix.
	 */
	public static final String PROGRESS_PERCENT_COMPLETE = "system.progress.percent";
	public static final String PROGRESS_DETAILS 		 = "system.progress.details";

	public static final String PROGRESS_DURATION 	     = "system.progress.duration";
	
	// Look for spare temp directory space ...
	public static final String TEMP_SPACE_SHECK = "system.checkTempSpace";
	/**
	 * Key stored beside the system.checkTempSpace key declared just above it.
	 */
	public static final String TEMP_SPACE		= "system.tempSpace";

}
