/*
 * Holds the installer's string constants: keys for panel and test texts, names of system locations
 * and properties, and keys under which panels share values or read them from a configuration file.
 * All fields of an interface are public, static and final whether or not the modifiers are
 * written, so a class can use them by implementing the interface or by naming it. Several keys are
 * built from other constants by concatenation, so renaming a base key also renames every key
 * derived from it. The interface holds only constants, with no methods and no other state.
 */
package com.ellaria.lite.installer.util;

/**
 * This interface define properties specific for PDI installer.
 */

public interface PDIProperties 
{  
  /**
   * Middle segment of the two installer keys below; with this value, DEFAULT_LOCATION_KEY is
   * "installer.swifttokenclient7.defaultLocation", so changing it renames both keys at once and
   * lookups no longer match entries stored under the old names.
   */
  String APPLICATION_KEY = "swifttokenclient7";

  //The _installer property_ that defines the default location where pdi is
  //installed.
  String DEFAULT_LOCATION_KEY = "installer."+APPLICATION_KEY+".defaultLocation";
  /**
   * Concatenating literal constants is a compile-time constant expression, so the finished string
   * "installer.swifttokenclient7.release" is inlined into each class that uses it, and those
   * classes must be recompiled to see any change here.
   */
  String PRODUCT_VERSION_KEY = "installer."+APPLICATION_KEY+".release";

  //Convenience constants that define the names of the properties to be used
  //within a boolean if.

  //Welcome Panel properties
  final String W_P_TITLE = "welcomePanel.title";
  /**
   * The explicit final here and on later fields adds nothing, since interface fields are final
   * anyway.
   */
  final String W_P_INCL_TKN_DRV = "welcomePanel.includingTokenDriver";
  final String W_P_PDI_INSTD = "welcomePanel.pdiAlreadyInstalled";
  final String W_P_REBOOT = "welcomePanel.reboot";
  final String W_P_UNIQ_CHOICE = "welcomePanel.description.uniqueChoice";
  /**
   * Built by appending to W_P_UNIQ_CHOICE, which gives
   * "welcomePanel.description.uniqueChoice.false"; the true variant below differs only in its last
   * segment, so a boolean picks between them.
   */
  final String W_P_UNIQ_CHOICE_FALSE = W_P_UNIQ_CHOICE + ".false";
  final String W_P_UNIQ_CHOICE_TRUE = W_P_UNIQ_CHOICE + ".true";
  final String W_P_INST_TOKEN_CB = "welcomePanel.installTokenSoftware";
  final String W_P_UPGRADE_TOKEN_CB = "welcomePanel.upgradeTokenSoftware";
  final String W_P_SAC_INSTALLED_CB = "welcomePanel.sacInstalled";
 
  /**
   * Keys for the USB removal message panel: its title, its reboot text and its label.
   */
  final String USB_RM_TITLE = "USBRemoveMsgPanel.title";
  final String USB_RM_REBOOT = "USBRemoveMsgPanel.reboot";
  final String USB_RM_LABEL = "USBRemoveMsgPanel.label";

  final String SYSTEM_JAVA_VERSION = "system.java.version";
  /**
   * Uses SYSTEM_JAVA_VERSION's text plus ".successful", so the two keys share every segment but
   * the last.
   */
  final String SYSTEM_JAVA_VERSION_ACCEPTED = "system.java.version.successful";

  final String SYSTEM_PROGRAM_FILES = "system.programFiles";
  final String SYSTEM_DESKTOP = "system.desktop";
  final String SYSTEM_COMMON_MENU = "system.commonMenu";
  final String SYSTEM_ALL_USERS_START_MENU ="system.allUsersStartMenu";
  final String SYSTEM_ALL_USERS_STARTUP_MENU ="system.allUsersStartupMenu";
  final String SYSTEM_START_MENU = "system.startMenu";

  //Names of system properties

  final String OS_NAME = "os.name";
  /**
   * Unlike the keys around it, this and OS_NAME are standard Java system property names, read with
   * System.getProperty rather than from the installer's own texts.
   */
  final String OS_VERSION = "os.version";

  //Keys used internally to store values shared accross panels
  final String INCLUDE_TOKEN_DRIVER = "safenet.install";
  /**
   * Per the comment above, these keys name values one panel stores for later panels, so the
   * writing and reading code must use the same constant.
   */
  final String INSTALLED_SAC_VERSION = "installed.sac.version";
  final String INSTALL_SWIFT_SOFTWARE = "swift.install";

  /**
   * Same shared-value style as the keys above, named by a dotted lower-case string with no panel
   * prefix.
   */
  final String CONFIGURE_BROWSER = "configure.browser";
  final String IMPORT_CA_CERT = "import.ca.cert";

  //Properties specific to DestinationPanel

  final String D_P_TITLE = "destinationPanel.title";
  final String D_P_GUI_DESC = "destinationPanel.guiDescription";
  final String D_P_LABEL = "destinationPanel.label";
  final String D_P_TOKEN_LABEL = "destinationPanel.token.label";
  final String D_P_PERMDENIED_TITLE = "destinationPanel.permissionDenied.title";
  final String D_P_PERMDENIED_MSG = "destinationPanel.permissionDenied.message";
  final String D_P_CHOOSER_TITLE = "destinationPanel.chooser.title";
  final String D_P_OSDIR_MSG = "destinationPanel.osDir.message";
  final String D_P_DIREXISTS_TITLE = "destinationPanel.dirExists.title";
  final String D_P_DIREXISTS_MSG = "destinationPanel.dirExists.message";

  //Properties specific to test classes

  final String T_CA_CERT_DESCR = "testCACert.description";
  //Whether the CA certificate is installed in the browser.
  final String T_CA_CERT_RECOMMENDED = "testCACert.recommended";

  /**
   * Matches T_CA_CERT_DESCR, with the "test3SKeyCACert" prefix in place of "testCACert".
   */
  final String T_3SKEY_CA_CERT_DESCR = "test3SKeyCACert.description";
  //Whether the 3SKey CA certificate is installed in the browser.
  final String T_3SKEY_CA_CERT_RECOMMENDED = "test3SKeyCACert.recommended";

  final String T_NEXT_GEN_JAVA_PLUGIN_RECOMMENDED = 
                                       "testNextGenJavaPlugin.recommended";
  final String T_NEXT_GEN_JAVA_PLUGIN_DESCR = "testNextGenJavaPlugin.description";

  final String T_APPLET_BROWSER_SETTING_RECOMMENDED = 
                                       "testAppletBrowserSetting.recommended";

  final String T_APPLET_BROWSER_SETTING_DESCR = 
                                  "testAppletBrowserSetting.description";

  /**
   * This and the configured key below are the two outcome texts of the same test, next to its
   * description and recommendation keys.
   */
  final String T_APPLET_BROWSER_SETTING_NOT_CONFIG = 
                               "testAppletBrowserSetting.notConfigured";

  final String T_APPLET_BROWSER_SETTING_CONFIGURED = 
                                  "testAppletBrowserSetting.configured";

  final String T_IE_USES_PROXY_DESCR = "testIEUsesProxy.description";
  final String T_IE_USES_PROXY_RECOMMENDED = "testIEUsesProxy.recommended";
  /**
   * Same description, recommended, notConfigured and configured layout as the applet browser
   * setting keys above.
   */
  final String T_IE_USES_PROXY_NOT_CONFIG = 
                                       "testIEUsesProxy.notConfigured";

  final String T_IE_USES_PROXY_CONFIGURED = "testIEUsesProxy.configured";

  final String T_IE_SECURE_PROTOCOL_DESCR = 
                                  "testIESecureProtocol.description";

  final String T_IE_SECURE_PROTOCOL_RECOMMENDED =
                                  "testIESecureProtocol.recommended";

  final String T_SECURE_PROTOCOL_NOT_SET_CORRECTLY = 
					"testIESecureProtocol.notSetCorrectly";

  /**
   * The Java escape "\\" yields one backslash character, so this key holds a literal backslash
   * before the space and only matches a key written with that backslash.
   */
  final String SYSTEM_TEST_IE_FAIL = "systemTest.Internet\\ Explorer.failed";

  /**
   * Follows the "systemTest.<name>.failed" pattern of the key above, with Java as the name
   * segment.
   */
  final String SYSTEM_TEST_JAVA_FAIL = "systemTest.Java.failed";

  //Properties specific to InstallationSummary

  final String IS_P_SUCC_TITLE = "installationSummaryPanel.successTitle";
  /**
   * Success and warning titles share the installationSummaryPanel prefix with the reboot and
   * result keys that follow.
   */
  final String IS_P_WARN_TITLE = "installationSummaryPanel.warningTitle";
  final String IS_P_REBOOT_MSG = "installationSummaryPanel.reboot.message";
  final String IS_P_REBOOT_YES = "installationSummaryPanel.reboot.yes";
  final String IS_P_REBOOT_NO = "installationSummaryPanel.reboot.no";

  /**
   * Holds the same string as INSTALL_SUCCESS further down, so both constants name one entry, and
   * editing only one of them makes them point at different keys.
   */
  final String IS_P_INST_SUCCESS = "installationSummaryPanel.installSuccess";
  final String IS_P_UPGRD_SUCCESS = "installationSummaryPanel.upgradeSuccess";
  final String IS_P_REINST_SUCCESS = "installationSummaryPanel.reinstallSuccess";
  final String IS_P_INST_ERROR = "installationSummaryPanel.installError";

  // Properties specific to SummaryBeforeInstallationPanel
  final String SBI_P_TITLE = "summaryBeforeInstallationPanel.title";
  final String SBI_P_SUMMARY = "summaryBeforeInstallationPanel.summary";
  /**
   * A suffix starting with a dot rather than a full key; appended to SBI_P_SUMMARY it gives
   * "summaryBeforeInstallationPanel.summary.withTokenDriver".
   */
  final String SBI_P_WITH_DRIVER = ".withTokenDriver";
  final String SBI_P_WITHOUT_DRIVER = ".withoutTokenDriver";
  final String SBI_P_RERUN = "summaryBeforeInstallationPanel.rerun.buttonName";
  final String SBI_P_INSTPART = "summaryBeforeInstallationPanel.installPart";
  final String SBI_P_UPGRDPART = "summaryBeforeInstallationPanel.upgradePart";

  // info on ipki
  final String SBI_P_TKN_PRESENT_TITLE = "summaryBeforeInstallationPanel.tknYes.title";
  /**
   * The short "tknYes" keys here and the longer "tokenPresent" keys below are distinct strings
   * under the same panel prefix, so each must be looked up by its own constant.
   */
  final String SBI_P_TKN_PRESENT_ERR = "summaryBeforeInstallationPanel.tknYes.err.desc";
  final String SBI_P_TKN_PRESENT_WARN = "summaryBeforeInstallationPanel.tknYes.wrn.desc";

  final String SBI_P_TOKEN_PRESENT_ERROR_DESCR = 
                                             "summaryBeforeInstallationPanel.tokenPresent.error.description";
  final String SBI_P_TOKEN_PRESENT_WARNING_DESCR = 
                                               "summaryBeforeInstallationPanel.tokenPresent.warning.description";
  final String SBI_P_TOKEN_PRESENT_TITLE = 
                                         "summaryBeforeInstallationPanel.tokenPresent.title";
  /**
   * Key for the summary text shown before installing when a CA certificate is to be added.
   */
  final String SBI_P_CA_CERT_WILL_BE_INSTALLED = "summaryBeforeInstallationPanel.caCertificateWillBeInstalled";
  final String SBI_P_3SKEY_CA_CERT_WILL_BE_INSTALLED = "summary3SKeyBeforeInstallationPanel.caCertificateWillBeInstalled";
  final String SBI_P_BROWSER_SETUP =  "summaryBeforeInstallationPanel.browser.setup";


  /**
   * Uses the "installer.lite" prefix rather than a panel prefix, so it is a setting key and not a
   * display text.
   */
  final String BYPASS_TOKEN_CHECK = "installer.lite.bypassTokenCheck";
  final String SAFENET_INSTALL_LOCATION = "safeNet.installLocation";
  //constant for the key used to search 81sp1
  final String CHK_SAC_81_SP1_ERROR = "testSACinstalled.error.81sp1";
  final String LIF_SUMMARY = "logInstallationFolder.summary";

  final String RA_P_TITLE = "runningApplicationsPanel.title";
  final String RA_P_GUIDESC = "runningApplicationsPanel.guiDescription";
  final String RA_P_STOPLABEL = "runningApplicationsPanel.stopLabel";
  /**
   * Has no panel prefix, unlike the three running-applications keys above it.
   */
  final String RA_P_SERVICE_NAME = "service.name";

  // for uninstall welcomePanel
  final String DEINST_W_P_TITLE = "deinstallWelcomePanel.title";
  /**
   * Built from DEINST_W_P_TITLE, so this is "deinstallWelcomePanel.title.success"; the warning and
   * error keys below end with their exact suffix text in the same way.
   */
  final String DEINST_W_P_SUCCESS = DEINST_W_P_TITLE + ".success";
  final String DEINST_W_P_WARN = DEINST_W_P_TITLE + ".warning "; 
  final String DEINST_W_P_ERR = DEINST_W_P_TITLE + ".error"; 

  // for uninstallSummaryPanel

  final String SBUNINST_P_TKN_PRESENT_TITLE = "summaryBeforeUninstallationPanel.tknYes.title";
  /**
   * Uninstall counterparts of the SBI_P_TKN_PRESENT keys, using the
   * "summaryBeforeUninstallationPanel" prefix with the same tknYes endings.
   */
  final String SBUNINST_P_TKN_PRESENT_ERR = "summaryBeforeUninstallationPanel.tknYes.err.desc";
  final String SBUNINST_P_TKN_PRESENT_WARN = "summaryBeforeUninstallationPanel.tknYes.wrn.desc";

  // Defs in PDI's rule files

  final String SYS_CHK_TITLE = "systemCheck.title";
  /**
   * These title keys share the "<name>.title" form, and only the first segment differs between
   * them.
   */
  final String SYS_TEST_TITLE = "systemTest.title";
  final String SAVE_POINT_TITLE = "savepoint.title";
  final String ROLLBACK_TITLE = "rollback.title";
  final String UNZIP_TMP_REST_TITLE = "unzipTmpResources.title";
  final String DEINST_SUPPORT_TITLE = "deinstallSupport.title";
  final String SUBST_TITLE = "substitutions.title";
  final String DELETE_FILES_TITLE = "deleteFiles.title";
  final String CANCEL_HANLDER_TITLE = "cancelHandler.title";
  final String REVERT_TO_BASE_TITLE = "revertToBase.title";
  final String DEINST_PREV_TITLE = "deinstallPrevious.title";
  final String DEINST_BASE_TITLE = "deinstallBase.title";
  /**
   * Shares the deinstallBase prefix with the title key above, ending in "deleting" instead of
   * "title".
   */
  final String DEINST_BASE_DELETING = "deinstallBase.deleting";

  /**
   * Both deinstall welcome panel keys here begin with "deinstallWelcomePanel", like the uninstall
   * keys built from DEINST_W_P_TITLE.
   */
  final String DEINSTALL_BASE_OPTION = "deinstallWelcomePanel.baseOption";
  final String DEINSTALL_SAC_TEXT = "deinstallWelcomePanel.uninstallSAC";

  final String SAM_OWNER_P_SPACE_IN_ACCOUNT_TITLE = "samOwnerPanel.spaceInAccount.title";

  /**
   * Holds the same string as IS_P_INST_SUCCESS, so either constant reaches the same entry.
   */
  final String INSTALL_SUCCESS = "installationSummaryPanel.installSuccess";
  final String INSTALL_JAVA_REQUIRED = "installationSummaryPanel.javaPluginRequired";
  /**
   * Sits beside the "javaPluginRequired" key under the same installationSummaryPanel prefix, and
   * only the last segment tells them apart.
   */
  final String INSTALL_JAVA_UNSUPPORTED = "installationSummaryPanel.javaPluginUnsupported";
  final String INSTALL_SUCCESS_WARNING = "installationSummaryPanel.installSuccessWarning";
  
  //Keys accepted in registry/configuration/property file.
  /**
   * Key for uninstall force.
   */
  final String PDI_UNINSTALL_FORCE = "pdi.uninstall.force";
  
  /**
   * User Input: On uninstall if reboot is required whether user would like
   * to reboot the system.
   */
  final String REBOOT_IF_REQUIRED = "reboot.ifrequired";
  
  /**
   * User input: Where SC software is to be installed.
   */
  final String APPL_INSTALL_LOC = "application.installLocation";
  
  /**
   * User input: Where PDI is to be installed.
   */
  final String INSTALL_LOC = "pdi.installLocation";
  
  /**
   * User input: Complete de-installation or upgrade of software.
   */
  final String PDI_INSTALL_TYPE = "pdi.installation.type";

  /**
   * Test function for SAC.
   */
   final String T_SAC_DESCR = "testSac.description";
   
   /*
    * SafeNet support URL
    */
   final String SAFENET_SUPORT_URL = "safenet.supporturl";
   
   /*
    * Flag used for self test function.
    */
   final String PDI_SELFTEST_MODE = "pdi.selftestmode";
}
