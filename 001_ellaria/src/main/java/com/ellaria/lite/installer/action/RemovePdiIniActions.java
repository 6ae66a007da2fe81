/*
 * Uninstall cleanup for the PDI installation. execute() runs seven steps in a fixed order:
 * silently import a deinstall .reg file, delete the PDI folder, clear two environment variables
 * and their registry values, delete a registry value, remove a Start Menu folder, and then clear
 * the scripts and checkhost folders and matching files next to the PDI folder. Each step catches
 * and logs its own checked exceptions, so a failed step does not stop the next one. The folder
 * steps depend on initFolders() and getPdiFolder() from the superclass. The registry and shortcut
 * services are created on first use and cached in static fields that all instances share.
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
import com.ellaria.util.FileUtils;
import com.ellaria.util.GenUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

public class RemovePdiIniActions extends AbstractPdiAction {

	/**
	 * Cached across all instances once win32RegSvc() creates it; removeSacRegistry() switches its
	 * mode and must restore it to 32-bit.
	 */
	private static RegistryService win32RegService = null;
	/**
	 * Created on the first shortcutSvc() call and reused afterwards.
	 */
	private static ShortCutService shortcutService = null;

	@Override
	public void execute()
	{

		executeRegFile();
		removePdiFolders();
		removeU2ATlsEnv();
		removeSacRegistry();
		removePdiHome();
		removeStartMenu();
		removeScriptsFolders();
	}

	/**
	 * The pattern is a Java regular expression matched against the whole file name, not a glob.
	 * For example, "checkhost.*" matches "checkhost.exe" and also "checkhostlog".
	 */
	private void removeFilesMatchingPattern(File directory, final String pattern) {
		if (directory == null || !directory.exists() || !directory.isDirectory()) {
			SwLogger.severe("Directory is null, does not exist, or is not a directory.");
			return;
		}

		File[] files = directory.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.matches(pattern);
			}
		});

		// listFiles returns null only when the directory cannot be listed. If nothing matches, it
		// returns an empty array and the loop deletes nothing.
		if (files != null) {
			for (File file : files) {
				boolean deleted = file.delete();
				if (!deleted) {
					SwLogger.severe("Unable to delete file: " + file.getAbsolutePath());
				}
			}
		} else {
			SwLogger.info("No files found matching pattern: " + pattern);
		}
	}
	public void removePdiFolders() {
		try {
			// Each public step calls initFolders() itself, because execute() does not call it once
			// before the steps.
			initFolders();
			if (getPdiFolder() != null && getPdiFolder().exists()) {
				InstallationLog.warning("PDI files are deleted from " + getPdiFolder());
				// Recursively delete the folder(s)

				removeAllFiles(getPdiFolder());
				// File.delete only removes an empty directory, so removeAllFiles must run first.
				boolean isDeleted = getPdiFolder().delete();
				if (!isDeleted && null != getPdiFolder()) {
					SwLogger.severe("Unable to delete file: " + getPdiFolder().getName());
				}

			}
		} catch (Exception ex) {
			InstallationLog.error("Exception occurred while removing pdi directory. Exception=" + ex);
		}
	}

	public void removeScriptsFolders() {

		try{
			initFolders();
			File pdiFolder = getPdiFolder();
			if (pdiFolder != null) {
				InstallationLog.warning("PDI files are deleted from " + pdiFolder);

				File parentDir = pdiFolder.getParentFile();
				if (parentDir != null) {
					// Both folders are resolved against the PDI folder's parent. For example, a
					// parent of C:\app gives C:\app\scripts and C:\app\pdi\checkhost.
					File scriptsFolder = new File(parentDir, "scripts");
					InstallationLog.warning("Registry regFilePath: " + scriptsFolder.getAbsolutePath());
					File  checkhostFolder  = new File(parentDir, "pdi/checkhost");
					removeAllFiles(scriptsFolder);
					InstallationLog.info("removed" + " Scripts Folder, path: " + scriptsFolder.getAbsolutePath());
					removeAllFiles(checkhostFolder);
					InstallationLog.info(  "checkhostFolder path: " + checkhostFolder.getAbsolutePath());
					// Only files directly in the parent folder are tested; subfolders are not
					// searched.
					removeFilesMatchingPattern(parentDir, "base.*");


					removeFilesMatchingPattern(parentDir, "base_*.*");

					removeFilesMatchingPattern(parentDir, "checkhost.*");

					boolean isDeleted = pdiFolder.delete();
					if (!isDeleted) {
						SwLogger.severe("Unable to delete folder: " + pdiFolder.getName());
					}
				} else {
					SwLogger.severe("Parent directory of PDI folder is null.");
				}

			}}catch (Exception ex) {
			InstallationLog.error("Exception occurred while removing PDI directory. Exception=" + ex);
		}
	}
	public void removePdiHome() {
		try{
			EnvVariableService envVariableService = EnvVariableServiceFactory.getInstance().getEnvVariableService();
			InstallationLog.info("Removing env variable PDI_HOME");
			envVariableService.removeEnvVariable("PDI_HOME");

			// win32RegSvc() returns null off Windows, so the null check skips the registry step
			// there and logs the warning instead. valueExists is treated as true only when it
			// returns exactly 1.
			if (null != win32RegSvc() && win32RegSvc().valueExists(1, "SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment", "PDI_HOME") == 1) {
				InstallationLog.info("Removing PDI_HOME from registry");
				win32RegSvc().deleteValue(1, "SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment", "PDI_HOME");
			}else
			{
				InstallationLog.warning("PDI_HOME is unset");
			}
		}catch (Exception ex) {
			InstallationLog.error("Exception occurred while removing PDI_HOME env variable. Exception=" +
					ex);
		}


	}

	public void removeU2ATlsEnv() {
		try{
			EnvVariableService envVariableService = EnvVariableServiceFactory.getInstance().getEnvVariableService();
			InstallationLog.info("Removing env variable U2A_TLS_PROTOCOL");
			envVariableService.removeEnvVariable("U2A_TLS_PROTOCOL");

			if (null != win32RegSvc() && win32RegSvc().valueExists(1, "SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment", "U2A_TLS_PROTOCOL") == 1) {
				InstallationLog.info("Removing PDI_HOME from registry");
				win32RegSvc().deleteValue(1, "SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment", "U2A_TLS_PROTOCOL");
			}
			else
			{
				InstallationLog.warning("U2A_TLS_PROTOCOL is unset");
			}
		}catch (Exception ex) {
			InstallationLog.error("Exception occurred while removing U2A_TLS_PROTOCOL env variable. Exception=" + ex);
		}
	}

	public static ShortCutService shortcutSvc() {
		if(shortcutService == null)
			shortcutService = ShortCutServiceFactory.getInstance().getShortCutService();
		return shortcutService;
	}

	public void removeStartMenu() {
		try{
			// The Start Menu folder is taken as the parent of the all-users startup folder, and
			// "Swift Token Client" is removed beneath it.
			File programFolderF = new File(shortcutSvc().getAllUserStartupMenuFolder());
			String programFolder = programFolderF.getParent();
			String swiftFolder = programFolder+File.separator+"Swift Token Client";
			FileUtils.deleteDirectory(swiftFolder,true);
		}catch (Exception e) {
			InstallationLog.error("Exception occurred while removing start menu Exception="+e);
		}
	}

	public void removeSacRegistry() {
		try{
			InstallationLog.info("Removing reg variable HashOffBoard");

			if (null != win32RegSvc()) {
				InstallationLog.info("Removing HashOffBoard from registry start");
				// The lookup first uses the service's current mode. Only if the value is not found
				// there does it switch to 64-bit mode and try again.
				if (win32RegSvc().valueExists(1, "SOFTWARE\\SafeNet\\Authentication\\SAC\\Crypto", "HashOffBoard") == 1) {
					InstallationLog.info("Removing HashOffBoard from registry32bit");
					win32RegSvc().deleteValue(1, "SOFTWARE\\SafeNet\\Authentication\\SAC\\Crypto", "HashOffBoard");
				}else
				{
					win32RegSvc().setMode(RegistryService.Mode.b64_bit);
					if (win32RegSvc().valueExists(1, "SOFTWARE\\SafeNet\\Authentication\\SAC\\Crypto", "HashOffBoard") == 1) {
						InstallationLog.info("Removing HashOffBoard from registry64bit");
						win32RegSvc().deleteValue(1, "SOFTWARE\\SafeNet\\Authentication\\SAC\\Crypto", "HashOffBoard");
					}
					else
					{
						InstallationLog.info("Removing HashOffBoard failed");
					}
				}
			}
			// This warning is logged whether or not a value was actually deleted.
			InstallationLog.warning("HashOffBoard is unset");
		}catch (Exception ex) {
			InstallationLog.error("Exception occurred while removing HashOffBoard env variable. Exception=" + ex);
		}finally {
			// Resetting to 32-bit mode here, even after an exception, keeps the shared static
			// service from staying in 64-bit mode for later registry calls.
			if (null != win32RegSvc()) {
				win32RegSvc().setMode(RegistryService.Mode.b32_bit);
			}
		}
	}
	public void executeRegFile() {
		try {
			initFolders();
			if (getPdiFolder() == null) {
				return;
			}
			// baseDir has the same path as the PDI folder. The .reg file is looked up in the
			// _uninst folder beside it.
			String baseFolder = String.valueOf(getPdiFolder());
			File baseDir = new File(baseFolder);
			File parentDir = baseDir.getParentFile();
			String regFilePath = new File(parentDir, "_uninst/safenet-deinstall.reg").getAbsolutePath();
			InstallationLog.warning("Registry regFilePath: " + regFilePath);


			File regFile = new File(regFilePath);
			if (regFile.exists()) {
				// regedit /s imports the file without prompting. stderr is merged into stdout, but
				// the output is never read and the exit code is not checked, so only whether the
				// process started can be seen in the log.
				ProcessBuilder processBuilder = new ProcessBuilder("regedit.exe", "/s", regFilePath);
				processBuilder.redirectErrorStream(true);

				Process process = processBuilder.start();
				// waitFor blocks until the import finishes, so later steps run only after the
				// registry changes are applied.
				process.waitFor();
				InstallationLog.info("Registry file executed: " + regFilePath);
			} else {
				InstallationLog.warning("Registry file not found: " + regFilePath);
			}
		} catch (IOException e) {
			InstallationLog.error("IOException occurred while executing registry file. Exception=" + e);
		} catch (InterruptedException e) {
			InstallationLog.error("InterruptedException occurred while executing registry file. Exception=" + e);
			// Restores the interrupt flag that waitFor cleared, so callers can still see that the
			// thread was interrupted.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Synchronized so that concurrent first calls create only one cached service. Off Windows it
	 * returns null on every call, so callers must check for null.
	 */
	public static synchronized RegistryService win32RegSvc() {
		// Registry access is only available on Windows
		if (GenUtil.os()!= 1) return null;
		if(win32RegService == null)
			win32RegService = RegistryServiceFactory.getInstance().getRegistryService();
		return win32RegService;
	}


}
