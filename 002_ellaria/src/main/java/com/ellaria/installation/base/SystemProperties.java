/*
 * Declares string constants, implicitly public static final, so every caller spells each key the
 * same way when reading or writing values in the data registry; beside the keys sit fixed strings
 * that some of those keys hold. Keys are mostly grouped by prefix (application., installer.,
 * system., savePoint.), and most value constants are placed right after the key they belong to.
 */
package com.ellaria.installation.base;

/**
 * A set of constants for retrieving values from the datastore
 */
public interface SystemProperties {

    String PATCH_COUNT = "application.patches.count";
    String PATCH_ROOT = "application.patches";
    /**
     * The three suffixes begin with a dot, so each can be appended directly to a dotted key.
     */
    String PATCH_DEINSTALLABLE_SUFFIX = ".deinstallable";
    String PATCH_VERSION_SUFFIX = ".version";
    String PATCH_TYPE_SUFFIX = ".type";

    String PATCH_TYPE = "installer.delta.type";
    /**
     * Value constants for PATCH_TYPE.
     */
    String PATCH_TYPE_HOTFIX = "hotfix";
    String PATCH_TYPE_CUMULATIVE = "cumulative";
    String PATCH_TYPE_ADDON = "addon";

    String DEINSTALLABLE_PATCH = "installer.delta.deinstallable";
    String INSTALLER_BUILD_TIME = "installer.buildtime";

    String APP_KEY = "application.key";
    String APP_BASE_VERSION = "application.base.version";
    String APP_BASE_BUILDTIME = "application.base.buildTime";
    String APP_BASE_UNINST_NEED_ADMIN = "application.base.uninstallNeedAdmin";
    String APP_BUILD_VERSION = "application.base.buildnumber";
    String APP_OWNER = "application.owner";
    String APP_NAME = "application.name";
    String INST_NAME = "application.instanceName";
    String BASE_DATE = "application.base.installDate";
    String INSTALL_LOCATION = "application.installLocation";
    String INSTALL_LOCATION_FS = "application.installLocation.fs";
    String DEFAULT_INSTALL_LOCATION = "application.default.installLocation";

    String DIR_OS = "system.directories.os";
    String DIR_COMMON = "system.directories.common";
    String DIR_LIB = "system.directories.lib";
    String DIR_TEMP = "system.directories.temp";
    String DIR_LOG = "system.directories.log";
    String SYS_DRIVE = "system.drive";
    String DIR_USER = "system.directories.user";

    String ERROR_LEVEL_KEY = "system.errorLevel";
    /**
     * Values for ERROR_LEVEL_KEY; the no-error value contains a space, so it only matches as the
     * whole string.
     */
    String ERROR_LEVEL_NO_ERROR = "no error";
    String ERROR_LEVEL_ERROR = "error";
    String ERROR_LEVEL_WARNING = "warning";

    String ERROR_MESSAGE_KEY = "system.errorMessage";
    String ERROR_ACTION_KEY = "system.errorAction";
    /**
     * Values for ERROR_ACTION_KEY.
     */
    String ERROR_ACTION_MESSAGE = "message";
    String ERROR_ACTION_ROLLBACK = "rollback";
    String ERROR_ACTION_ABORT = "abort";

    String ARCH = "system.architecture";
    String FINAL_STATE = "system.finalState";
    /**
     * Values for FINAL_STATE, named without a FINAL_ prefix.
     */
    String INSTALLED_STATE = "installed";
    String FAILED_STATE = "failed";
    String ROLLEDBACK_STATE = "rolledback";

    String SAVE_POINT_FILE = "savePoint.file";
    String SAVE_POINT_FILES_ZIPPED = "savePoint.filesZipped";
    String SAVE_POINT_ROOT = "savePoint.root";
    String SAVE_POINT_LEAVE_FILE = "savePoint.leaveFile";

    String WIN32_LAUNCHER = "system.execution.win32Launcher";
    String CLEAN_ENV = "system.execution.clean";
    String ENV_WHITELIST = "system.execution.whitelist";
    String HOSTNAME = "system.network.hostname";
    String IP_ADDRESS = "system.network.ipAddress";
    String N_IP_ADDRESSES = "system.network.nAddresses";
    String CHOSEN_IP_ADDRESS = "application.ipAddress";

    String REGISTRY_FILE = "system.registry.file";
    String SNIFFER_CLASS = "system.registry.sniffer";
    /**
     * Unlike its neighbours, this value is a file name rather than a dotted key.
     */
    String OVERRIDE_FILE = "install.properties";
    String MESSAGE_RESOURCES = "system.resources.messages";
    String SYSTEM_MODE = "system.mode";
    String DATE_TIME = "system.startDateTime";

    /**
     * SYSTEM_MODE_AUTO is a value for SYSTEM_MODE, declared apart from it; TRUE and FALSE are the
     * string forms of boolean flags.
     */
    String SYSTEM_MODE_AUTO = "auto";
    String TRUE = "true";
    String FALSE = "false";

    String VPD_FILE = "system.vpd.current";
    String VPD_PREVIOUS = "system.vpd.previous";

    String INSTALL_TYPE_KEY = "system.installOption";
    /**
     * Values for INSTALL_TYPE_KEY; base and delta are the same strings as DEINSTALL_TYPE_BASE and
     * DEINSTALL_TYPE_PATCH, so a value on its own does not show which of the two keys it came
     * from.
     */
    String INSTALL_TYPE_INSTALL = "base";
    String INSTALL_TYPE_UPGRADE = "delta";
    String INSTALL_TYPE_REINSTALL = "rerun";
    String INSTALL_TYPE_CANCELLED = "cancelled";

    String VALIDATE_DEST = "system.validateDestination";

    String DEINSTALL_TYPE_KEY = "system.deinstallOption";
    /**
     * Values for DEINSTALL_TYPE_KEY.
     */
    String DEINSTALL_TYPE_BASE = "base";
    String DEINSTALL_TYPE_PATCH = "delta";
    String DEINSTALL_VERSION_KEY = "system.deinstallVersion";

    String PROGRESS_PERCENT_COMPLETE = "system.progress.percent";
    String PROGRESS_DETAILS = "system.progress.details";
    String PROGRESS_DURATION = "system.progress.duration";

    String TEMP_SPACE_SHECK = "system.checkTempSpace";
    String TEMP_SPACE = "system.tempSpace";
}
