package com.ellaria.lite.installer.action;

import com.ellaria.installation.base.BaseCustomAction;
import com.ellaria.installation.executor.Executor;
import com.ellaria.installation.executor.SimpleCommand;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.lite.installer.util.WindowsUtil;

import java.io.File;
import java.util.regex.Pattern;

/**
 * SetPermissionsAction has been extended from BaseCustomAction in installation framework
 * and helps setting permission for installation files.
 *
 */
public class SetPermissionsAction extends BaseCustomAction {

    private static final String USERS_SID = "S-1-5-32-545";
    private File mPdiFolder;

    @Override
    public void execute() {
        // The location of the PDI folder depends on whether we run on 64 bit Windows.
        if (WindowsUtil.runningOnWindows64()) {
            mPdiFolder = new File(resolve("?{safeNet.installLocation}?"), "pdi");
        } else {
            mPdiFolder = new File(
                    resolve("?{application.installLocation}?"), "pdi");
        }

        boolean install = "base".equals(retrieveValue("system.installOption"));
        boolean upgrade = "delta".equals(retrieveValue("system.installOption"));
        boolean reinstall = "rerun".equals(retrieveValue("system.installOption"));
        Executor executor = new Executor();

        if (install || reinstall) {
            String installLocation = resolve("?{application.installLocation}?");
            File installDir = new File(installLocation);
            initPermissionsSetAmdinOnlyAccessIncludingContent(installDir);
            initWritePermissionAddUserName(executor, installLocation);
            protectInstallation(executor);
            InstallationLog.info("Persissions set to " + installDir.getAbsolutePath());
        }

        if (upgrade) {
            modifyUpgrade(executor);
            String msg = resolve("Access control on the installation dir "
                + "'?{application.installLocation}?' has been strengthened");
            InstallationLog.info(msg);
        }
    }

    /**
     * modify required initialisations for upgrading.
     * @param pExec Executor
     */
    protected void modifyUpgrade(final Executor pExec) {
        initWritePermissionAddUserName(pExec,
                "?{application.installLocation}?\\_jvm");
        initWritePermissionAddUserName(pExec,
                "?{application.installLocation}?\\_uninst");
        initWritePermissionAddUserName(pExec,
                "?{application.installLocation}?\\bin");
        initWritePermissionAddUserName(pExec,
                "?{application.installLocation}?\\config");
        initWritePermissionAddUserName(pExec,
                "?{application.installLocation}?\\data");
        initWritePermissionAddUserName(pExec,
                "?{application.installLocation}?\\lib");
        initWritePermissionAddUserName(pExec, mPdiFolder.getAbsolutePath());
        initWritePermissionAddUserName(pExec,
                "?{application.installLocation}?\\logs");

        protectInstallation(pExec);
    }

    /**
     * set access to protect installation.
     * @param pExec Executor
     */
    protected void protectInstallation(final Executor pExec) {
        String users = WindowsUtil.instance(this).getNameForSID(USERS_SID);
        readAccessForFileOnly(pExec, users, "?{application.installLocation}?");

        readAccessForFolderRecursive(pExec, users, mPdiFolder.getAbsolutePath());

        readAccessForFiles(
                pExec, users, "?{application.installLocation}?\\bin",
                    ".+\\.ico");
        readAccessForFiles(
                pExec, users, "?{application.installLocation}?\\bin",
                    "msv.+\\.dll");

        readAccessForFolderRecursive(pExec, users,
                "?{application.installLocation}?\\lib");
        readAccessForFolderRecursive(pExec, users,
                "?{application.installLocation}?\\_jvm");

        readAccessForFolderRecursive(pExec, users,
                mPdiFolder.getAbsolutePath());
    }

    /**
     * Sets the read access to the files of a folder matching a pattern.
     * @param pExec Executor
     * @param pUsers name of the user group that gets read access
     * @param pFolder Installation folder path
     * @param pPattern Need permissions setting on pattern
     */
    private void readAccessForFiles(final Executor pExec, final String pUsers,
            final String pFolder, final String pPattern) {
        File[] contents = new File(resolve(pFolder)).listFiles();
        if (contents != null) {
            for (File f : contents) {
                if (Pattern.matches(pPattern, f.getName())) {
                    readAccessForFileOnly(pExec, pUsers, f.getAbsolutePath());
                }
            }
        } else {
            SwLogger.fine("readAccessForFiles: directory " + pFolder + " ("
                    + resolve(pFolder) + ") not found or empty.");
        }
    }

    /**
     * Restricts the folder to admin access and grants full control to the current user.
     * @param pExec Executor
     * @param pFolder Path for file that needs additional permission 
     */
    void initWritePermissionAddUserName(final Executor pExec, final String pFolder) {
        String folder = resolve(pFolder);
        initPermissionsSetAmdinOnlyAccessIncludingContent(new File(folder));
        // Grant full control to the current user
        execute(pExec, resolve("cmd.exe /c cacls \"" + folder
                + "\" /t /e /g \"%USERDOMAIN%\\%USERNAME%:F\" > nul"));
    }

    /**
     * Set the read access to files that needs additional permission.
     * @param pExec Executor
     * @param pUsers name of the user group that gets read access
     * @param pFolderName Folder that needs additional read permission
     */
    private void readAccessForFileOnly(final Executor pExec, final String pUsers,
            final String pFolderName) {
        execute(pExec, resolve("cmd.exe /c cacls \"" + resolve(pFolderName) + "\" /e /g \""
                + pUsers + ":R\" > nul"));
    }

    /**
     * Required read access to files recursively.
     * @param pExec Executor
     * @param pUsers name of the user group that gets read access
     * @param pFolderName Folder that needs additional permission
     */
    private void readAccessForFolderRecursive(final Executor pExec, final String pUsers,
            final String pFolderName) {
        execute(pExec, resolve("cmd.exe /c cacls \"" + resolve(pFolderName) + "\" /t /e /g \""
                + pUsers + ":R\" > nul"));
    }

    /**
     * Set the write access to files that needs additional permission.
     * @param pExec executor
     * @param pUsers name of the user group that gets write access
     * @param pFolderName Folder that needs additional Write permission
     */
    @SuppressWarnings("unused")
    private void writeAccessForFolderRecursive(final Executor pExec, final String pUsers,
            final String pFolderName) {
        execute(pExec, resolve("cmd.exe /c cacls \"" + resolve(pFolderName) + "\" /t /e /g \""
                + pUsers + ":W\" > nul"));
    }

    /**
     * Creates the given folder.
     * @param pExec Executor
     * @param pFolderName Folder that needs to be created
     */
    @SuppressWarnings("unused")
    private void createFolder(final Executor pExec, final String pFolderName) {
        execute(pExec, resolve("cmd.exe /c md \"" + resolve(pFolderName) + "\" > nul"));
    }

    /**
     * Sets permission with only admin access including folder unders the install location.
     * @param pFile installation file
     */
    protected void initPermissionsSetAmdinOnlyAccessIncludingContent(final File pFile) {
        if (pFile.isDirectory()) {
            for (File f : pFile.listFiles()) {
                initPermissionsSetAmdinOnlyAccessIncludingContent(f);
            }
        }
        if (!WindowsUtil.instance(this).setAdminOnlyAccess(pFile.getAbsolutePath())) {
            InstallationLog.warning("Failed to modify ACL for " + pFile.getAbsolutePath());
        } else {
            InstallationLog.warning("ACL modifyed for " + pFile.getAbsolutePath());
        }
    }

    /**
     * Executes the command that has been passed.
     * @param pExec executor
     * @param pCmd command to be executed
     */
    protected void execute(final Executor pExec, final String pCmd) {
        pExec.setLoggingMode(true, false, true, false);
        if (pExec.execute(new SimpleCommand(pCmd))) {
            if (pExec.getExitCode() != 0) {
                InstallationLog.warning("Failed to execute command " + pCmd);
            } else {
                InstallationLog.info("Executed command " + pCmd);
            }
        }
    }
}
