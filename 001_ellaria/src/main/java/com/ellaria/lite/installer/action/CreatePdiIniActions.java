/*
 * Removes an older installation detected through the PDI_HOME registry value, then sets up the
 * current one: it copies a token DLL into System32, writes pdi.ini, sets machine-wide environment
 * variables and adds a start-menu shortcut. The order matters because removePreviousVersion reads
 * the old PDI_HOME before generatePdiIni overwrites it. Old-install cleanup deletes directories
 * and a fixed list of files, then removes the PDI_HOME values and the start-menu folder. The only
 * shared state is the lazily cached static shortcut service. All paths are built with backslashes
 * and System32, so the code assumes a Windows host.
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
 * Relies on getPdiFolder, initFolders and resolve, which are not declared here and so come from
 * the parent action type.
 */
public class CreatePdiIniActions extends AbstractPdiAction {

    /**
     * Both variable names are written as REG_SZ values under HKEY_LOCAL_MACHINE by generatePdiIni.
     */
    public static final String  PDI_HOME_ENV_NAME = "PDI_HOME";
    public static final String  U2A_TLS_PROTOCOL_ENV_NAME = "U2A_TLS_PROTOCOL";

    /**
     * Keys of the two key=value lines written to pdi.ini.
     */
    public static final String LIB_TAG = "P11Lib";
    public static final String VERSION_TAG = "Version";
    public static final String PDI_INI_FILE_NAME = "pdi.ini";
    public static final String SWIFT_TOKEN_DLL_FILE_NAME = "SwiftToken.dll";
    public static final String E_TOKEN_DLL_FILE_NAME = "eToken.dll";
    /**
     * Filled on first use by shortcutSvc and shared by every instance, because the field is
     * static.
     */
    private static ShortCutService shortcutService = null;

    @Override
    public void execute() {

        // Must run before generatePdiIni, since it finds the old install through the PDI_HOME
        // value still in the registry.
        removePreviousVersion();

        initFolders();
        File f = new File(getPdiFolder(), PDI_INI_FILE_NAME);
        try {
            File swiftToken = new File(getPdiFolder(), SWIFT_TOKEN_DLL_FILE_NAME);
            // The path comes from the SystemRoot environment variable; if that is unset, getenv
            // returns null and the path starts with the text "null".
            File eToken = new File(System.getenv("SystemRoot") + "\\System32", E_TOKEN_DLL_FILE_NAME);
            // A missing SwiftToken.dll is only warned about, and installation goes on without the
            // System32 copy.
            if (!(swiftToken.exists())) {
                InstallationLog.warning("File does not exist:" + swiftToken);
            } else {
                File dest = new File(System.getenv("SystemRoot") + "\\System32", SWIFT_TOKEN_DLL_FILE_NAME);
                FileUtils.copyBinary(swiftToken, dest, true);

            }
            // A missing eToken.dll is only warned about; pdi.ini is still written pointing at that
            // path.
            if (!(eToken.exists())) {
                InstallationLog.warning("File does not exist:" + eToken);
            }
            // Any exception from here, including the IOException for a failed shortcut, ends up in
            // the catch below, so execute never throws.
            generatePdiIni(f, eToken);
            //create start menu
            createStartMenu();
        } catch (Exception e) {
            // A failure is logged three ways and swallowed, so later install steps still run.
            InstallationLog.warning("Failed to generate PDI_HOME: " + e.getMessage());
            InstallationLog.debug(e);
            SwLogger.severe("Failed to generate PDI_HOME: ", e);
        }
    }


    /**
     * Puts the shortcut folder in the parent of the all-users startup folder. For example, a
     * startup folder of C:\M\Programs\Startup gives C:\M\Programs\Swift Token Client\SelfTest.lnk.
     */
    public void createStartMenu() throws IOException {
        InstallationLog.info("Creating start menu");
        File programFolderF = new File(shortcutSvc().getAllUserStartupMenuFolder());

        String programFolder = programFolderF.getParent();
        String swiftFolder = programFolder + File.separator + "Swift Token Client";
        FileUtils.createDirectory(swiftFolder);

        // The ?{...}? form is resolved to the install location; the pdi subfolder under it holds
        // the icon and the self-test script.
        String installLocation = resolve("?{application.installLocation}?");
        String pdiHome = installLocation + File.separator + "pdi";
        String iconFile = pdiHome + File.separator + "Swift.ico";
        String selfTestFile = pdiHome + File.separator + "PDISelfTest.vbs";
        String selfTestShortCut = swiftFolder + File.separator + "SelfTest.lnk";

        final String SHORTCUT_COMMENT = "Swift Token Client Self test";
        // Any non-zero return code is treated as failure and becomes an IOException that execute
        // logs.
        int ret = shortcutSvc().CreateShortcut(selfTestFile, selfTestShortCut,
                SHORTCUT_COMMENT , "",
                iconFile, 0);
        if (ret != 0) {
            throw new IOException("Unable to create shortcut.");
        }

        InstallationLog.info("Creating start menu completed.");
    }

    /**
     * The first call fetches the service from the factory and caches it in the static field, and
     * later calls return that same instance.
     */
    public static ShortCutService shortcutSvc() {

        if (shortcutService == null) {
            shortcutService = ShortCutServiceFactory.getInstance().getShortCutService();
        }
        return shortcutService;
    }


    protected void generatePdiIni(File pFile, File eToken) throws FileNotFoundException, UnsupportedEncodingException {
        // The constructor throws FileNotFoundException before any environment variable is set if
        // the file cannot be created. The file is UTF-8 with CRLF line ends and holds
        // "P11Lib=<absolute DLL path>" and "Version=<build number>".
        PrintWriter pw = new PrintWriter(pFile, "utf-8");
        try {
            pw.printf("%s=%s\r\n", LIB_TAG, eToken.getAbsolutePath());
            // The build number comes from the shared InitState.dataRegistry under
            // application.base.buildnumber.
            pw.printf("%s=%s\r\n", VERSION_TAG, InitState.dataRegistry.retrieveValue("application.base.buildnumber"));

        } finally {

            // Closing in finally keeps the file handle from leaking if retrieveValue throws.
            pw.close();
        }
        // The environment variables are set only after pdi.ini is written successfully.
        EnvVariableService envVariableService = EnvVariableServiceFactory.getInstance().getEnvVariableService();
        InstallationLog.info("Setting env PDI_HOME to " + getPdiFolder().getAbsolutePath());
        envVariableService.addEnvVariable(PDI_HOME_ENV_NAME, getPdiFolder().getAbsolutePath(),
                "REG_SZ", "HKEY_LOCAL_MACHINE");
        InstallationLog.info("Setting env " + U2A_TLS_PROTOCOL_ENV_NAME + " to TLSv1.2");
        envVariableService.addEnvVariable(U2A_TLS_PROTOCOL_ENV_NAME, "TLSv1.2",
                "REG_SZ", "HKEY_LOCAL_MACHINE");
        // The value is read back from the registry only to log it; the return value is not
        // checked.
        String  pdi_home = getPdi_home();
        InstallationLog.info(PDI_HOME_ENV_NAME + " env variable retreived from registry after setting it=" + pdi_home);
    }

    /**
     * Reads PDI_HOME from the machine-wide Environment key and returns the registry service's
     * result unchanged; the callers here test it for null.
     */
    public final static String getPdi_home() {
        RegistryService rs = RegistryServiceFactory.getInstance().getRegistryService();
        // 1 selects HKEY_LOCAL_MACHINE
        String path = rs.getStringValue(1, "SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment","PDI_HOME");
        InstallationLog.debug("get PDI_HOME path : " + path);
        return path;
    }



    /**
     * Returns null when PDI_HOME cannot be read; otherwise it joins the value and pdi.ini with a
     * backslash.
     */
    public final static String pdiIniFileName() {
        String fileName = getPdi_home();
        if(fileName != null){
            fileName = GenUtil.removeTrailingFileSeparator(fileName) + "\\" + PDI_INI_FILE_NAME;
        }
        return fileName;
    }


    // Swift Token Client 2.0 upgrade
    /**
     * Previous version of product was installed. Remove all previous version
     * file and registry
     */
    protected boolean removePreviousVersion() {
        // The cleanup outcome is reported only through the log; rc is not changed below.
        boolean rc = false;
        // Nothing is removed unless PDI_HOME exists and CheckPdiInstalled.isPreviousVersion
        // accepts its pdi.ini.
        String pdiIniFileName = pdiIniFileName();
        if (pdiIniFileName != null) {
            // Check the version
            if (CheckPdiInstalled.isPreviousVersion(pdiIniFileName)) {
                // Gates the registry and start-menu cleanup, which runs only after a directory
                // removal has been attempted.
                boolean cleanupRegister = false;
                String pdiHome = getPdi_home();
                // Non-null only if PDI_HOME contains the 2.0 directory name and that prefix is an
                // existing directory.
                File swiftTokenClientDir = getSwiftTokenClient20Directory(pdiHome);

                // Remove Swift Token Client 2.0 file
                if(swiftTokenClientDir != null) {
                    try{
                        // On IOException, cleanupRegister stays false, so registry values and
                        // menus are left in place.
                        FileUtils.deleteDirectory(swiftTokenClientDir.getAbsolutePath(),true);
                        InstallationLog.debug("Directory " + swiftTokenClientDir.getAbsolutePath() + " has been removed");
                        cleanupRegister = true;
                    }catch (IOException xerr){
                        InstallationLog.error("Could not remove Swift Token Client 2.0 directory : <" + swiftTokenClientDir.getAbsolutePath() + ">");
                    }
                } else  {
                    // Otherwise clean up the older layout two levels above PDI_HOME
                    String swiftTokenClientDirRootName = GenUtil.removeTrailingFileSeparator(pdiHome) + "\\..\\..";
                    // isDirectory resolves the two ".." steps against the file system, so the
                    // check applies to the folder two levels above PDI_HOME.
                    File swiftTokenClientDirRoot = new File(swiftTokenClientDirRootName);
                    if (swiftTokenClientDirRoot.isDirectory()) {
                        // Remove directories : 3skey and 3skeyInstall
                        boolean removed = true;
                        String canonicalPath = null;
                        File canonicalPathFile = null;
                        try {
                            // The canonical form resolves ".." so that getName returns the real
                            // folder name; if it fails, canonicalPathFile stays null and the 3skey
                            // step is skipped.
                            canonicalPath = swiftTokenClientDirRoot.getCanonicalPath();
                            canonicalPathFile = new File(canonicalPath);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if(canonicalPathFile != null && canonicalPathFile.getName() != null){
                            InstallationLog.debug("Directory " + canonicalPathFile.getName() + " is being removed.");
                            // Example: with PDI_HOME C:\A\3skey\b\c, the root resolves to
                            // C:\A\3skey, so both C:\A\3skey and C:\A\3SkeyInstall are removed.
                            if(canonicalPathFile.getName().equalsIgnoreCase("3skey")){
                                // The removal call comes before "&& removed", so every step still
                                // runs after an earlier failure; reversing the operands would
                                // short-circuit and skip the rest.
                                removed = removeDirectory(canonicalPath) && removed ;
                                // Remove 3skeyinstall directory
                                String pdiInstall = canonicalPathFile.getParent() + File.separator + "3SkeyInstall";
                                removed = removeDirectory(pdiInstall) && removed ;
                            }
                        }

                        // Remove directory : Logs
                        removed = removeSubDirectory(swiftTokenClientDirRootName,"Logs") && removed ;

                        // Remove directory : Swifttoken
                        removed = removeSubDirectory(swiftTokenClientDirRootName,"Swifttoken") && removed ;

                        // Remove directory : PDITokenInstall
                        removed = removeSubDirectory(swiftTokenClientDirRootName,"PDITokenInstall") && removed ;

                        // Remove file in the current folder
                        removed = removeFileInDerectory(swiftTokenClientDirRootName,"PDITokenInstall") && removed ;
                        // Each name is tried on its own; a missing file logs an error and sets
                        // removed to false without stopping the list.
                        removed = removeFileInDerectory(swiftTokenClientDirRootName,"PDIGenerateSelfTestLink.bat") && removed ;
                        removed = removeFileInDerectory(swiftTokenClientDirRootName,"PDIGenerateUninstallLink.bat") && removed ;
                        removed = removeFileInDerectory(swiftTokenClientDirRootName,"PDIGenerateVersionLink.bat") && removed ;
                        removed = removeFileInDerectory(swiftTokenClientDirRootName,"PDIInstallDriver.bat") && removed ;
                        removed = removeFileInDerectory(swiftTokenClientDirRootName,"PDIInstallJRE.bat") && removed ;
                        removed = removeFileInDerectory(swiftTokenClientDirRootName,"PDIRemoveSafeneteTokenMenu.bat") && removed ;
                        removed = removeFileInDerectory(swiftTokenClientDirRootName,"PDISelfTest.vbs") && removed ;
                        removed = removeFileInDerectory(swiftTokenClientDirRootName,"PDISilentInstall.bat") && removed ;
                        removed = removeFileInDerectory(swiftTokenClientDirRootName,"PDISilentUninstall.bat") && removed ;
                        removed = removeFileInDerectory(swiftTokenClientDirRootName,"PDITokenSelfTest.bat") && removed ;
                        removed = removeFileInDerectory(swiftTokenClientDirRootName,"PDITokenSelfTestvbs.bat") && removed ;
                        removed = removeFileInDerectory(swiftTokenClientDirRootName,"PDITokenUninstall.bat") && removed ;
                        removed = removeFileInDerectory(swiftTokenClientDirRootName,"PDIUninstall.vbs") && removed ;
                        removed = removeFileInDerectory(swiftTokenClientDirRootName,"PDIUninstallvbs.bat") && removed ;
                        removed = removeFileInDerectory(swiftTokenClientDirRootName,"PDIUpdateAladdin_revid.bat") && removed ;
                        removed = removeFileInDerectory(swiftTokenClientDirRootName,"PDIUpdateCertCacheRegistry.bat") && removed ;
                        removed = removeFileInDerectory(swiftTokenClientDirRootName,"PDIUpdateeTokenRegistry.bat") && removed ;
                        removed = removeFileInDerectory(swiftTokenClientDirRootName,"PDIUpdateSwiftCARegistry.bat") && removed ;
                        removed = removeFileInDerectory(swiftTokenClientDirRootName,"personaltokenclient-2.0-x64.exe") && removed ;
                        removed = removeFileInDerectory(swiftTokenClientDirRootName,"personaltokenclient-2.0-x64.vbs") && removed ;
                        removed = removeFileInDerectory(swiftTokenClientDirRootName,"stcsilentinput.txt") && removed ;
                        removed = removeFileInDerectory(swiftTokenClientDirRootName,"stcsilentuninstallinput.txt") && removed ;
                        removed = removeFileInDerectory(swiftTokenClientDirRootName,"swiftokenclient-2.0-x64.vbs") && removed ;
                        removed = removeFileInDerectory(swiftTokenClientDirRootName,"swifttokenclient-2.0-x64.exe") && removed ;

                        // A partial failure is only logged; cleanupRegister is still set, so the
                        // registry and menu cleanup goes ahead.
                        if(!removed){
                            InstallationLog.info("Could not remove Swift Token Client 2.0");
                        }
                        cleanupRegister = true;
                    } else {
                        // If the root is missing, nothing is deleted and cleanupRegister stays
                        // false.
                        InstallationLog.error("Could not remove Swift Token Client 2.0 directory : " + swiftTokenClientDirRootName);
                    }
                }
                /* Cleanup the Register */
                if(cleanupRegister){
                    InstallationLog.debug("Clean up register Swift Token Client 2.0");
                    // Runs the registry cleanup first, then the start-menu cleanup.
                    removePdiHomeRegestry();
                    removeStartMenuSwiftTokenClient20();
                }
            } // End Previous install old version 
        }
        return rc;
    }

    /**
     * Never throws: it returns true when FileUtils.deleteDirectory completes and false, with an
     * error log, on IOException.
     */
    protected boolean removeDirectory(String dirFullName){
        boolean rc = false;
        try{
            FileUtils.deleteDirectory(dirFullName,true);
            InstallationLog.debug("Directory " + dirFullName + " has been removed");
            rc = true;
        }catch (IOException xerr){
            InstallationLog.error("Could not remove Swift Token Client 2.0 directory : <" + dirFullName + ">");
        }
        return rc;
    }

    protected boolean removeSubDirectory(String rootName,String dirName) {
        // Joined with a backslash rather than File.separator, which matches the Windows-style root
        // names passed in.
        String dirFullName = rootName + "\\" + dirName;
        return removeDirectory(dirFullName);
    }
    /**
     * Returns true when the file was deleted, or when delete failed but the file no longer exists.
     * A missing path is not a regular file, so it logs an error and returns false.
     */
    protected boolean removeFileInDerectory(String rootName,String fileName) {
        boolean rc = false;
        String fileFullName = rootName + "\\" + fileName;
        File file = new File(fileFullName);
        if(file.isFile()){
            boolean isDeleted = file.delete();
            // A failed delete counts as success when the file is already gone.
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
     * Checks PDI_HOME under both the machine hive (1) and the user hive (3), deleting it where
     * found. A result of 1 from valueExists or deleteValue is taken as yes or success.
     */
    protected boolean removePdiHomeRegestry() {
        boolean rc = true;
        RegistryService rs = RegistryServiceFactory.getInstance().getRegistryService();
        // If PDI_HOME is in HKEY_LOCAL_MACHINE : Remove it
        int uAccess = 1;
        int result = rs.valueExists(uAccess,"SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment","PDI_HOME");
        if(1 == result){
            result = rs.deleteValue(uAccess,"SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment","PDI_HOME");
            if(1 == result){
                InstallationLog.debug("PDI_HOME is not defined into regestry");
            } else {
                InstallationLog.info("Could not remove value of PDI_HOME from HKEY_LOCAL_MACHINE\\...\\Environment");
            }
        } else {
            InstallationLog.info("Value of PDI_HOME does not exist under HKEY_LOCAL_MACHINE\\...\\Environment");
        }

        // If PDI_HOME is in HKEY_CURRENT_USER : Remove it
        uAccess = 3;
        // Under the user hive, the Environment key path is relative to that hive's root.
        result = rs.valueExists(uAccess,"Environment","PDI_HOME");
        if(1 == result){
            result = rs.deleteValue(uAccess,"Environment","PDI_HOME");
            if(1 == result){
                InstallationLog.debug("PDI_HOME has been removed from HKEY_CURRENT_USER");
            } else {
                InstallationLog.info("Could not remove value of PDI_HOME from HKEY_CURRENT_USER\\...\\Environment");
            }
        } else {
            InstallationLog.info("Value of PDI_HOME does not exist under HKEY_CURRENT_USER\\...\\Environment");
        }
        return rc;
    }


    /**
     * Both names are searched for as substrings of PDI_HOME by getSwiftTokenClientDirectory; they
     * are public and non-final.
     */
    public static String swiftTokenClient20DirName = "Swift Token Client 2.0";
    public static String swiftTokenClientDirName = "Swift Token Client";
    /**
     * Deletes the same folder that createStartMenu builds, derived the same way from the parent of
     * the startup folder. Any exception is caught and logged, and the method returns false.
     */
    protected boolean removeStartMenuSwiftTokenClient20() {
        boolean rc = false;
        String swiftFolder = "";
        try{
            ShortCutService scs = ShortCutServiceFactory.getInstance().getShortCutService();
            File programFolderAll = new File(scs.getAllUserStartupMenuFolder());
            swiftFolder = programFolderAll.getParent() + File.separator + "Swift Token Client";
            FileUtils.deleteDirectory(swiftFolder,true);
            rc = true;
            InstallationLog.debug("Menu " + swiftFolder + " has been removed");
        }catch (Exception xerr){
            InstallationLog.error("Exception occurred while removing start menu (" + swiftFolder + "): " + xerr);
        }
        return rc;
    }


    /**
     * The name in swiftTokenClientDirName is a prefix of swiftTokenClient20DirName, so for a path
     * containing the 2.0 folder this lookup cuts just before " 2.0".
     */
    public final static File getSwiftTokenClient40Directory(String pdiHome){
        return getSwiftTokenClientDirectory(pdiHome,swiftTokenClientDirName);
    }
    public final static File getSwiftTokenClient20Directory(String pdiHome){
        return getSwiftTokenClientDirectory(pdiHome,swiftTokenClient20DirName);
    }
    /**
     * Returns null if pdiHome is null, if dirName does not occur in it, or if the prefix is not an
     * existing directory. The prefix ends at the first occurrence of dirName.
     */
    public final static File getSwiftTokenClientDirectory(String pdiHome,String dirName){
        File rc = null;
        if (pdiHome != null) {
            // locate dirName within PDI_HOME
            int iSwiftTokenClient = pdiHome.indexOf(dirName);
            // was encountered
            if (iSwiftTokenClient != -1) {
                // The end index includes the whole name, so pdiHome "C:\Apps\Client\pdi" with
                // dirName "Client" yields "C:\Apps\Client".
                String swiftTokenClientDirFullName = pdiHome.substring(0,	iSwiftTokenClient + dirName.length());
                File swiftTokenClientDir = new File(swiftTokenClientDirFullName);
                if (swiftTokenClientDir.isDirectory()) {
                    InstallationLog.debug("Swift Token Client 2.0 : <" + swiftTokenClientDir.getAbsolutePath() + "> is a directory");
                    rc = swiftTokenClientDir;
                } else {
                    InstallationLog.info(swiftTokenClientDirFullName + " is not a directory");
                }
            } else {
                InstallationLog.info("There is not subdirectory " + dirName + " into PDI_HOME : " + pdiHome);
            }
        }
        return rc;
    }


}
