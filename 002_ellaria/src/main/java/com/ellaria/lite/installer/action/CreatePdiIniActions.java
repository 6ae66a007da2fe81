/*
 * Installs the token client by first clearing out a detected earlier install, then writing its
 * configuration. The earlier install is cleared by deleting its folders and files, its PDI_HOME
 * registry values and its start menu folder. After that, execute copies SwiftToken.dll into
 * System32 and writes pdi.ini, which names eToken.dll and the build number. It then sets the
 * machine variables PDI_HOME and U2A_TLS_PROTOCOL and adds a self-test shortcut to the start menu.
 * The previous install is found through the PDI_HOME registry value, so removePreviousVersion must
 * read it before generatePdiIni overwrites it. The only shared state is the lazily created static
 * shortcut service.
 */
package com.ellaria.lite.installer.action;

import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.EnvVariableService;
import com.ellaria.installation.services.EnvVariableServiceFactory;
import com.ellaria.installation.services.RegistryService;
import com.ellaria.installation.services.RegistryServiceFactory;
import com.ellaria.installation.services.ShortCutService;
import com.ellaria.installation.services.ShortCutServiceFactory;
import com.ellaria.lite.installer.test.CheckPdiInstalled;
import com.ellaria.lite.installer.util.InitState;
import com.ellaria.util.FileUtils;
import com.ellaria.util.GenUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

/**
 * Relies on getPdiFolder, initFolders and resolve, none of which is declared here, so they come
 * from AbstractPdiAction.
 */
public class CreatePdiIniActions extends AbstractPdiAction {

  /**
   * The same name is written as a machine environment variable, read back by getPdi_home, and
   * deleted by removePdiHomeRegestry from two registry keys.
   */
  public static final String PDI_HOME_ENV_NAME = "PDI_HOME";

  public static final String U2A_TLS_PROTOCOL_ENV_NAME = "U2A_TLS_PROTOCOL";

  /** p11lib tag */
  public static final String LIB_TAG = "P11Lib";

  /**
   * Key for the pdi.ini line that carries the build number read from InitState.dataRegistry.
   */
  public static final String VERSION_TAG = "Version";

  public static final String PDI_INI_FILE_NAME = "pdi.ini";

  /**
   * Looked up in the pdi folder and, when present there, copied under the same name into
   * SystemRoot\System32.
   */
  public static final String SWIFT_TOKEN_DLL_FILE_NAME = "SwiftToken.dll";

  /**
   * Never copied; only its System32 path is written into pdi.ini, and that happens even when the
   * file is missing.
   */
  public static final String E_TOKEN_DLL_FILE_NAME = "eToken.dll";

  /**
   * Static, so one service instance is shared by every instance of this action once shortcutSvc
   * has created it.
   */
  private static ShortCutService shortcutService = null;

  /**
   * removePreviousVersion and initFolders run outside the try, so only their own handling applies
   * to them. Any exception from the copy, pdi.ini, environment or shortcut steps is logged three
   * ways and swallowed, so a failure there leaves the later steps undone.
   */
  @Override
  public void execute() {

    // Remove the previous version if it exists.
    removePreviousVersion();

    initFolders();

    File f = new File(getPdiFolder(), PDI_INI_FILE_NAME);
    try {
      File swiftToken = new File(getPdiFolder(), SWIFT_TOKEN_DLL_FILE_NAME);
      File eToken = new File(
        System.getenv("SystemRoot") + "\\System32",
        E_TOKEN_DLL_FILE_NAME
      );

      // A missing SwiftToken.dll only logs a warning, and installation carries on with pdi.ini.
      if (!swiftToken.exists()) {
        InstallationLog.warning("File does not exist:" + swiftToken);
      } else {
        File dest = new File(
          System.getenv("SystemRoot") + "\\System32",
          SWIFT_TOKEN_DLL_FILE_NAME
        );

        FileUtils.copyBinary(swiftToken, dest, true);
      }

      if (!eToken.exists()) {
        InstallationLog.warning("File does not exist:" + eToken);
      }

      // pdi.ini is written before the shortcut, so a shortcut failure still leaves pdi.ini and
      // both environment variables in place.
      generatePdiIni(f, eToken);
      createStartMenu();
    } catch (Exception e) {
      InstallationLog.warning("Failed to generate PDI_HOME: " + e.getMessage());
      InstallationLog.debug(e);
      SwLogger.severe("Failed to generate PDI_HOME: ", e);
    }
  }

  public void createStartMenu() throws IOException {
    InstallationLog.info("Creating start menu");

    // The shortcut folder sits beside the all-users startup folder under its parent;
    // removeStartMenuSwiftTokenClient20 derives the same path to delete it.
    File programFolderF = new File(shortcutSvc().getAllUserStartupMenuFolder());
    String programFolder = programFolderF.getParent();
    String swiftFolder = programFolder + File.separator + "Swift Token Client";

    FileUtils.createDirectory(swiftFolder);

    // The icon and script paths come from the resolved install location plus "pdi", not from
    // getPdiFolder.
    String installLocation = resolve("?{application.installLocation}?");
    String pdiHome = installLocation + File.separator + "pdi";
    String iconFile = pdiHome + File.separator + "Swift.ico";
    String selfTestFile = pdiHome + File.separator + "PDISelfTest.vbs";
    String selfTestShortCut = swiftFolder + File.separator + "SelfTest.lnk";
    String SHORTCUT_COMMENT = "Swift token client Self test";

    // Any non-zero return from CreateShortcut counts as failure, and the IOException is then
    // caught and logged by execute.
    int ret = shortcutSvc().CreateShortcut(selfTestFile, selfTestShortCut, SHORTCUT_COMMENT, "", iconFile, 0);
    if (ret != 0) {
      throw new IOException("Unable to create shortcut.");
    }

    InstallationLog.info("Creating start menu completed.");

  }

  /**
   * Created on first call and reused after that, by both instance and static callers.
   */
  public static ShortCutService shortcutSvc() {
    if (shortcutService == null) {
      shortcutService = ShortCutServiceFactory.getInstance().getShortCutService();
    }
    return shortcutService;
  }

  /**
   * Writes two CRLF-terminated key=value lines. For example, with SystemRoot C:\Windows the first
   * is "P11Lib=C:\Windows\System32\eToken.dll" and the second is "Version=" followed by the build
   * number. It then registers PDI_HOME and the TLS variable.
   */
  protected void generatePdiIni(File pFile, File eToken) throws FileNotFoundException, UnsupportedEncodingException {
    // Creates or truncates the file in UTF-8, and throws FileNotFoundException when it cannot be
    // opened, before any registry change.
    PrintWriter pw = new PrintWriter(pFile, "utf-8");
    try {
      pw.printf("%s=%s\r\n", LIB_TAG, eToken.getAbsolutePath());
      pw.printf(
        "%s=%s\r\n",
        VERSION_TAG,
        InitState.dataRegistry.retrieveValue("application.base.buildnumber")
      );
    } finally {
      // Closing in finally releases the file even if reading the build number from the data
      // registry throws.
      pw.close();
    }

    EnvVariableService envVariableService = EnvVariableServiceFactory.getInstance()
      .getEnvVariableService();
    InstallationLog.info(
      "Setting env " + PDI_HOME_ENV_NAME + " to " + getPdiFolder().getAbsolutePath()
    );
    // PDI_HOME is stored as a REG_SZ under HKEY_LOCAL_MACHINE, pointing at the absolute pdi
    // folder.
    envVariableService.addEnvVariable(
      PDI_HOME_ENV_NAME,
      getPdiFolder().getAbsolutePath(),
      "REG_SZ",
      "HKEY_LOCAL_MACHINE"
    );

    // Set the TLS protocol environment variable
    InstallationLog.info("Setting env " + U2A_TLS_PROTOCOL_ENV_NAME + " to TLSv1.2");
    envVariableService.addEnvVariable(
      U2A_TLS_PROTOCOL_ENV_NAME,
      "TLSv1.2",
      "REG_SZ",
      "HKEY_LOCAL_MACHINE"
    );

    // Read back only to log it; the value is not compared with what was just written.
    String pdi_home = getPdi_home();
    InstallationLog.info(
      "PDI_HOME env variable retreived from registry after setting it=" + pdi_home
    );
  }

  /**
   * Reads the value of PDI_HOME from the machine environment registry key.
   */
  public static final String getPdi_home() {
    // Returns whatever the registry service yields, with no fallback; pdiIniFileName and
    // removePreviousVersion treat a null result as meaning there is no earlier install.
    RegistryService rs = RegistryServiceFactory.getInstance().getRegistryService();
    String path = rs.getStringValue(
      1,
      "SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment",
      PDI_HOME_ENV_NAME
    );
    InstallationLog.debug("get " + PDI_HOME_ENV_NAME + " path : " + path);
    return path;
  }

  /**
   * Returns null when PDI_HOME is unset. Otherwise it joins PDI_HOME, passed through
   * GenUtil.removeTrailingFileSeparator, with a backslash and "pdi.ini".
   */
  public static final String pdiIniFileName() {
    String fileName = getPdi_home();
    if (fileName != null) {
      fileName = new StringBuilder()
        .append(GenUtil.removeTrailingFileSeparator(fileName))
        .append("\\")
        .append(PDI_INI_FILE_NAME)
        .toString();
    }
    return fileName;
  }

  /**
   * Executed at the beginning of execute(). If the previous version is found,
   * it will clean up the registry and delete the application directory of the
   * previous version.
   */
  protected boolean removePreviousVersion() {
    boolean rc = false;
    // check pdi.ini file if it is previous version
    String pdiIniFileName = pdiIniFileName();
    // Clean-up runs only when PDI_HOME is set and CheckPdiInstalled judges that pdi.ini to belong
    // to a previous version.
    if (pdiIniFileName != null && CheckPdiInstalled.isPreviousVersion(pdiIniFileName)) {
      // Do clean up of previous version
      boolean cleanupRegister = false;
      String pdiHome = getPdi_home();

      // First strategy: when PDI_HOME contains the "Swift Token Client 2.0" folder and that prefix
      // is a directory, the whole tree is deleted in one call.
      File swiftTokenClientDir = getSwiftTokenClient20Directory(pdiHome);
      if (swiftTokenClientDir != null) {
        try {
          FileUtils.deleteDirectory(swiftTokenClientDir.getAbsolutePath(), true);
          InstallationLog.debug(
            "Directory " + swiftTokenClientDir.getAbsolutePath() + " has been removed"
          );
          // In this branch the registry and menu are cleaned only if the directory delete
          // succeeded.
          cleanupRegister = true;
        } catch (IOException xerr) {
          InstallationLog.error(
            "Could not remove Swift Token Client 2.0 directory : " + "<" +
            swiftTokenClientDir.getAbsolutePath() + ">"
          );
        }
      } else {
        // Fall back to the directory two levels above PDI_HOME
        String swiftTokenClientDirRootName = GenUtil.removeTrailingFileSeparator(
          pdiHome
        ) +
        "\\..\\..";

        // The root is two levels above PDI_HOME. For example, PDI_HOME D:\STC\3skey\pdi\bin gives
        // D:\STC\3skey\pdi\bin\..\.., which resolves to D:\STC\3skey.
        File swiftTokenClientDirRoot = new File(swiftTokenClientDirRootName);
        // If the root is not an existing directory, nothing is deleted and the registry and start
        // menu are left untouched.
        if (swiftTokenClientDirRoot.isDirectory()) {
          boolean removed = true;

          String canonicalPath = null;
          File canonicalPathFile = null;
          // take "swifttokenclientdir/3skey" and its parents subdir
          try {
            // The canonical path resolves the ".." segments so that getName returns the real
            // folder name. If it throws, canonicalPathFile stays null and the 3skey step is
            // skipped.
            canonicalPath = swiftTokenClientDirRoot.getCanonicalPath();
            canonicalPathFile = new File(canonicalPath);
          } catch (IOException e) {
            e.printStackTrace();
          }

          if (canonicalPathFile != null && canonicalPathFile.getName() != null) {
            InstallationLog.debug(
              "Directory " + canonicalPathFile.getName() + " is being removed."
            );
            // In the example above, the name is "3skey", so D:\STC\3skey and its sibling
            // D:\STC\3SkeyInstall are both removed.
            if (canonicalPathFile.getName().equalsIgnoreCase("3skey")) {
              // Putting the call before "&& removed" makes each removal run even after an earlier
              // one failed; the reverse order would short-circuit and skip the rest.
              removed = removeDirectory(canonicalPath) && removed;
              String pdiInstall =
                canonicalPathFile.getParent() + File.separator + "3SkeyInstall";
              removed = removeDirectory(pdiInstall) && removed;
            }
          }

          // take Logs subdir
          removed = removeSubDirectory(swiftTokenClientDirRootName, "Logs") && removed;

          // take swiftToken subdir
          removed =
            removeSubDirectory(swiftTokenClientDirRootName, "Swifttoken") && removed;

          // take PDITokenInstall subdir
          removed =
            removeSubDirectory(swiftTokenClientDirRootName, "PDITokenInstall") &&
            removed;

          // take files
          removed =
            removeFileInDerectory(swiftTokenClientDirRootName, "PDITokenInstall") &&
            removed;
          removed =
            removeFileInDerectory(
              swiftTokenClientDirRootName,
              "PDIGenerateSelfTestLink.bat"
            ) &&
            removed;
          removed =
            removeFileInDerectory(
              swiftTokenClientDirRootName,
              "PDIGenerateUninstallLink.bat"
            ) &&
            removed;
          removed =
            removeFileInDerectory(
              swiftTokenClientDirRootName,
              "PDIGenerateVersionLink.bat"
            ) &&
            removed;
          removed =
            removeFileInDerectory(swiftTokenClientDirRootName, "PDIInstallDriver.bat") &&
            removed;
          removed =
            removeFileInDerectory(swiftTokenClientDirRootName, "PDIInstallJRE.bat") &&
            removed;
          removed =
            removeFileInDerectory(
              swiftTokenClientDirRootName,
              "PDIRemoveSafeneteTokenMenu.bat"
            ) &&
            removed;
          removed =
            removeFileInDerectory(swiftTokenClientDirRootName, "PDISelfTest.vbs") &&
            removed;
          removed =
            removeFileInDerectory(swiftTokenClientDirRootName, "PDISilentInstall.bat") &&
            removed;
          removed =
            removeFileInDerectory(
              swiftTokenClientDirRootName,
              "PDISilentUninstall.bat"
            ) &&
            removed;
          removed =
            removeFileInDerectory(swiftTokenClientDirRootName, "PDITokenSelfTest.bat") &&
            removed;
          removed =
            removeFileInDerectory(
              swiftTokenClientDirRootName,
              "PDITokenSelfTestvbs.bat"
            ) &&
            removed;
          removed =
            removeFileInDerectory(
              swiftTokenClientDirRootName,
              "PDITokenUninstall.bat"
            ) &&
            removed;
          removed =
            removeFileInDerectory(swiftTokenClientDirRootName, "PDIUninstall.vbs") &&
            removed;
          removed =
            removeFileInDerectory(swiftTokenClientDirRootName, "PDIUninstallvbs.bat") &&
            removed;
          removed =
            removeFileInDerectory(
              swiftTokenClientDirRootName,
              "PDIUpdateAladdin_revid.bat"
            ) &&
            removed;
          removed =
            removeFileInDerectory(
              swiftTokenClientDirRootName,
              "PDIUpdateCertCacheRegistry.bat"
            ) &&
            removed;
          removed =
            removeFileInDerectory(
              swiftTokenClientDirRootName,
              "PDIUpdateeTokenRegistry.bat"
            ) &&
            removed;
          removed =
            removeFileInDerectory(
              swiftTokenClientDirRootName,
              "PDIUpdateSwiftCARegistry.bat"
            ) &&
            removed;
          removed =
            removeFileInDerectory(
              swiftTokenClientDirRootName,
              "personaltokenclient-2.0-x64.exe"
            ) &&
            removed;
          removed =
            removeFileInDerectory(
              swiftTokenClientDirRootName,
              "personaltokenclient-2.0-x64.vbs"
            ) &&
            removed;
          removed =
            removeFileInDerectory(swiftTokenClientDirRootName, "stcsilentinput.txt") &&
            removed;
          removed =
            removeFileInDerectory(
              swiftTokenClientDirRootName,
              "stcsilentuninstallinput.txt"
            ) &&
            removed;
          removed =
            removeFileInDerectory(
              swiftTokenClientDirRootName,
              "swiftokenclient-2.0-x64.vbs"
            ) &&
            removed;
          removed =
            removeFileInDerectory(
              swiftTokenClientDirRootName,
              "swifttokenclient-2.0-x64.exe"
            ) &&
            removed;

          // Partial failure is only logged at info level; cleanup still goes on to the registry
          // and start menu.
          if (!removed) {
            InstallationLog.info(
              "Could not remove Swift Token Client 2.0"
            );
          }

          // Set whenever the root directory existed, whatever the individual removals returned.
          cleanupRegister = true;
        } else {
          InstallationLog.error(
            "Could not remove Swift Token Client 2.0 directory : " +
            swiftTokenClientDirRootName
          );
        }
      }

      // Registry and start menu clean-up happens only after the directory step in either branch
      // has cleared the way.
      if (cleanupRegister) {
        InstallationLog.debug("Clean up register Swift Token Client 2.0");
        removePdiHomeRegestry();
        removeStartMenuSwiftTokenClient20();
      }
    }
    return rc;
  }

  /**
   * Returns true only when deleteDirectory returns without an IOException; a failure is logged and
   * reported as false.
   */
  protected boolean removeDirectory(String dirFullName) {
    boolean rc = false;
    try {
      FileUtils.deleteDirectory(dirFullName, true);
      InstallationLog.debug("Directory " + dirFullName + " has been removed");
      rc = true;
    } catch (IOException xerr) {
      InstallationLog.error(
        "Could not remove Swift Token Client 2.0 directory : " + "<" +
        dirFullName + ">"
      );
    }
    return rc;
  }

  protected boolean removeSubDirectory(String rootName, String dirName) {
    // Joined with a backslash, so the path is only meaningful on Windows.
    String dirFullName = rootName + "\\" + dirName;
    return removeDirectory(dirFullName);
  }

  /**
   * Returns false and logs an error when the path is not a regular file, which includes a path
   * that does not exist.
   */
  protected boolean removeFileInDerectory(String rootName, String fileName) {
    boolean rc = false;
    String fileFullName = rootName + "\\" + fileName;

    File file = new File(fileFullName);
    if (file.isFile()) {
      boolean isDeleted = file.delete();
      // A false result from delete still counts as success if the file is gone afterwards.
      if (!isDeleted && file.exists()) {
        InstallationLog.error("Could not remove file : " + fileFullName);
      } else {
        InstallationLog.debug("File has been removed : " + fileFullName);
        rc = true;
      }
    } else {
      InstallationLog.error("File is not a regular file : " + fileFullName);
    }

    return rc;
  }

  /**
   * Removes PDI_HOME from the machine and user environment registry keys.
   */
  protected boolean removePdiHomeRegestry() {
    boolean rc = true;

    RegistryService rs = RegistryServiceFactory.getInstance().getRegistryService();
    // Success is judged by a return code of 1 from the registry service. This machine-key block
    // uses the same hive argument and key as getPdi_home.
    if (
      1 == rs.valueExists(
        1,
        "SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment",
        PDI_HOME_ENV_NAME
      )
    ) {
      if (
        1 == rs.deleteValue(
          1,
          "SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment",
          PDI_HOME_ENV_NAME
        )
      ) {
        InstallationLog.debug(
          PDI_HOME_ENV_NAME + " is not defined into regestry"
        );
      } else {
        InstallationLog.info(
          "Could not remove value of " + PDI_HOME_ENV_NAME +
          " from HKEY_LOCAL_MACHINE\\...\\Environment"
        );
      }
    } else {
      InstallationLog.info(
        "Value of " + PDI_HOME_ENV_NAME +
        " does not exist under HKEY_LOCAL_MACHINE\\...\\Environment"
      );
    }

    // The user-level "Environment" key with hive argument 3 is handled on its own, so a failure in
    // the machine-key block does not stop this one.
    if (
      1 == rs.valueExists(
        3,
        "Environment",
        PDI_HOME_ENV_NAME
      )
    ) {
      if (
        1 == rs.deleteValue(
          3,
          "Environment",
          PDI_HOME_ENV_NAME
        )
      ) {
        InstallationLog.debug(
          PDI_HOME_ENV_NAME + " has been removed from HKEY_CURRENT_USER"
        );
      } else {
        InstallationLog.info(
          "Could not remove value of " + PDI_HOME_ENV_NAME +
          " from HKEY_CURRENT_USER\\...\\Environment"
        );
      }
    } else {
      InstallationLog.info(
        "Value of " + PDI_HOME_ENV_NAME +
        " does not exist under HKEY_CURRENT_USER\\...\\Environment"
      );
    }

    return rc;
  }

  /**
   * Searched for inside the PDI_HOME path by getSwiftTokenClient20Directory; the match is
   * case-sensitive.
   */
  public static String swiftTokenClient20DirName = "Swift Token Client 2.0";

  /**
   * The upper-case spelling used by getSwiftTokenClient40Directory; because indexOf is
   * case-sensitive, it never matches the 2.0 folder name.
   */
  public static String swiftTokenClientDirName = "SWIFT Token Client";

  /**
   * Removes the "Swift Token Client" start menu folder.
   */
  protected boolean removeStartMenuSwiftTokenClient20() {
    // Creates its own service through the factory instead of using shortcutSvc. Any exception is
    // logged and gives false.
    boolean rc = false;
    String swiftFolder = "";
    try {
      ShortCutService scs = ShortCutServiceFactory.getInstance().getShortCutService();
      File programFolderAll = new File(scs.getAllUserStartupMenuFolder());

      // Same path as createStartMenu builds, so this deletes the folder holding SelfTest.lnk and
      // anything else in it.
      swiftFolder = programFolderAll.getParent() + File.separator + "Swift Token Client";
      FileUtils.deleteDirectory(swiftFolder, true);

      rc = true;
      InstallationLog.debug("Menu " + swiftFolder + " has been removed");
    } catch (Exception xerr) {
      InstallationLog.error(
        "Exception occurred while removing start menu (" + swiftFolder + "): " + xerr
      );
    }
    return rc;
  }

  /*
   * Try to get 'SWIFT Token Client' directory.
   */
  public static final File getSwiftTokenClient40Directory(String pdiHome) {
    return getSwiftTokenClientDirectory(pdiHome, swiftTokenClientDirName);
  }

  /*
   * Try to get 'Swift Token Client 2.0' directory.
   */
  public static final File getSwiftTokenClient20Directory(String pdiHome) {
    return getSwiftTokenClientDirectory(pdiHome, swiftTokenClient20DirName);
  }

  /*
   * Try to get the given token client directory from the PDI_HOME path.
   */
  public static final File getSwiftTokenClientDirectory(
    String pdiHome,
    String dirName
  ) {
    File rc = null;

    if (pdiHome != null) {
      // Uses the first occurrence of the name. For example, "C:\Program Files\Swift Token Client
      // 2.0\3skey\pdi" with the 22-character name is cut right after the name, giving "C:\Program
      // Files\Swift Token Client 2.0".
      int iSwiftTokenClient = pdiHome.indexOf(dirName);

      if (iSwiftTokenClient != -1) {
        // get token client directory
        String swiftTokenClientDirFullName = pdiHome.substring(
          0,
          iSwiftTokenClient + dirName.length()
        );
        File swiftTokenClientDir = new File(swiftTokenClientDirFullName);
        // Null is returned when pdiHome is null, when the name is absent, or when the cut path is
        // not a directory.
        if (swiftTokenClientDir.isDirectory()) {
          InstallationLog.debug(
            "Swift Token Client 2.0 : <" + swiftTokenClientDir.getAbsolutePath() +
            "> is a directory"
          );
          rc = swiftTokenClientDir;
        } else {
          InstallationLog.info(
            swiftTokenClientDirFullName + " is not a directory"
          );
        }
      } else {
        InstallationLog.info(
          "There is not subdirectory " + dirName + " into " +
          PDI_HOME_ENV_NAME + " : " + pdiHome
        );
      }
    }

    return rc;
  }
}
