package com.ellaria.installation.savepoint;

import com.ellaria.installation.base.ConfigFileDrivenAction;
import com.ellaria.installation.executor.Executor;
import com.ellaria.installation.executor.SimpleCommand;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.FileService;
import com.ellaria.installation.services.FileServiceFactory;
import com.ellaria.installation.util.BootstrapUtilities;
import com.ellaria.installation.util.DeleteUtilities;
import com.ellaria.installation.util.FileUtilities;
import com.ellaria.installation.util.ZipUtilities;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Stack;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Unzips a zip file containing files from a previous
 * application state into a directory, then runs a
 * set of operations from the given setup file.
 */
public class RollbackToSavePointAction extends ConfigFileDrivenAction {

	private String[] commandsSections;
	private String[] preDeleteSections;
	private String[] postDeleteSections;

	private String backupFile;

	private static FileService fs;
	//Need an instance of the file service factory create/grab the fileservice for this platform
	private static FileServiceFactory fact = FileServiceFactory.newInstance();

	static {
		// The platform file service is obtained once when the class loads and is shared by every
		// instance, for decoding extra data and making files writable.
		fs = fact.getFileService();
	}

	@Override
	public void execute() {

		super.execute();

		InstallationLog.info("Rolling back upgrade/patch installation");

		File savePointFile = new File(resolve(getBackupFile()));

		if (savePointFile == null || !(savePointFile.exists())) {
			if(!isValueStored("savePoint.file")) {
				InstallationLog.warning("Save-point file not found. No action taken.");
				return;
			}
			// When the configured backup file is missing, the stored "savePoint.file" value is the
			// fallback. If neither is available, nothing is deleted or restored.
			savePointFile = new File(retrieveValue("savePoint.file"));
		}


		try {
			if (preDeleteSections != null && preDeleteSections.length > 0) {
				//Print out the sections we are pulling out the commands from.
				for (String s : preDeleteSections) {
					SwLogger.finest("preDeleteSections : "+ s);
				}
				//Print out the commands.
				for (String s : retrieveFileLines(preDeleteSections)) {
					SwLogger.finest("Files to be deleted before : "+ s);
				}
			}

			if (postDeleteSections != null && postDeleteSections.length > 0) {
				//Print out the sections we are pulling out the commands from.
				for (String s : postDeleteSections) {
					SwLogger.finest("postDeleteSections : "+ s);
				}
				//Print out the commands.
				for (String s : retrieveFileLines(postDeleteSections)) {
					SwLogger.finest("Files to be deleted after : "+ s);
				}
			}

			//Print out the sections we are pulling out the commands from.
			for (String s : commandsSections) {
				SwLogger.finest("commandsSections : "+ s);
			}
			//Print out the commands.
			for (String s : retrieveFileLines(commandsSections)) {
				SwLogger.finest("Commands to be executed : "+ s);
			}

			// Pre-delete runs before the save-point zip is opened, so those files are already gone
			// even if the archive later turns out to be invalid or unreadable.
			if (preDeleteSections != null && preDeleteSections.length > 0) {
				//Send our sections to retrieveFileLines to obtain the files.
				deleteFiles(retrieveFileLines(preDeleteSections));
			}

			ZipFile spZip = new ZipFile(savePointFile);

			// With short-circuit evaluation, commands run only if every entry was extracted, and
			// the post-delete step runs only if both steps succeeded.
			if (unzipFiles(spZip) && runCommands()) {

				if (postDeleteSections != null && postDeleteSections.length > 0) {
					//Send our sections to retrieveFileLines to obtain the files.
					deleteFiles(retrieveFileLines(postDeleteSections));
				}

				InstallationLog.info("Rolled back to previous application state");
			}
			else {
				InstallationLog.error("Error occurred rolling back to previous save-point - please de-install and re-install application");
			}

			spZip.close();
		}
		catch (ZipException ze) {
			InstallationLog.error("Save-point file " + savePointFile.getAbsolutePath() + " is not a valid Zip archive");
		}
		catch (IOException ioe) {
			InstallationLog.error("Save-point file " + savePointFile.getAbsolutePath() + " could not be read");
		}
	}

	/**
	 * Runs a set of files through the delete utility.
	 *
	 * @param files down-level paths of files to delete
	 */

	private void deleteFiles(String[] files) {
		for (int i = 0; i < files.length; i++) {
			File f = new File(files[i]);

			InstallationLog.debug("Deleting: "+ f.getAbsolutePath());
			DeleteUtilities.delete(f.getAbsolutePath(), false);
		}
	}

	/**
	 * Exeutes a set of commands from the installation
	 * configuration file.
	 *
	 * @return boolean whether the commands executed successfully
	 */
	private boolean runCommands() {
		InstallationLog.debug("Running rollback commands");

		String[] commands = retrieveFileLines(commandsSections);

		String sectionNames = " ";
		for(String name : commandsSections) {
			sectionNames += name + " ";
		}

		InstallationLog.debug("Found " + commands.length
				+ " rollback commands to execute in sections ["+ sectionNames  +"]");

		for (int i = 0; i < commands.length; i++) {
			boolean ignoreError = false;

			String commandLine = commands[i];
                        InstallationLog.debug(commandLine);

			/*
			 * Check for the error ignoring symbol
			 * This symbol means just continue in the event of a command failure
			 * e.g.
			 * !java|-version
			 * would continue with the installation whether or not the 'java -version'
			 * ran without an error
			 */
			if (commandLine.startsWith("!")) {
				commandLine = commandLine.substring(1);
				ignoreError = true;
			}

			/*
			 * Check for the full file path symbol
			 * This symbol means that there is no need to add the current directory on
			 * to the commandline
			 * e.g.
			 * *bootstrap|-java=c:\myjdk\java
			 */
			if(commandLine.startsWith("*")) {
				commandLine = commandLine.substring(1);
			}
			else if (!(FileUtilities.isAbsolute(resolve(commandLine)))) {
				commandLine = FileUtilities.completeDir(retrieveValue("application.installLocation")) + commandLine;
			}
			InstallationLog.debug("Running: "+ commandLine);

			Executor exec = new Executor(new SimpleCommand(commandLine));

			// A false return from execute means the command could not be run at all. With "!" that
			// failure is skipped silently, and the loop goes on to the next command.
			if (exec.execute()) {
				// With "!", a non-zero exit code is treated like success and only the output is
				// logged.
				if (ignoreError || exec.getExitCode() == 0) {
					InstallationLog.debug(exec.getOutput());
				}
				else {
					//If not ignoring errors, report the exec error and stop
					InstallationLog.error(exec.getErrorMessage());
					return false;
				}
			}
			else {
				if (!ignoreError) {
					InstallationLog.error(exec.getErrorMessage());
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Unzip the save-point entries back to their original locations
	 * and restore their permissions, should only attempt this when
	 * the application isn't running!
	 *
	 * @param ZipFile zf the zip file to unzip
	 * @return boolean whether the unzipping was successful
	 */
   private boolean unzipFiles(ZipFile zf) {
		int nFiles = zf.size();
		boolean ok = true;
		int count = 0;
		Stack<ZipEntry> StackZe = new Stack<>();

                //The ZIP file contains some files that must be added or updated before others,
                //like directories. These can be identified because they have shorter names
                //So we sort the entries by length.
                TreeMap<String, ZipEntry> SortedZe  = new TreeMap<>(new Comparator<String>() {
                    @Override
                    public int compare(String s1, String s2) {
                        // Entries are ordered by name length, then alphabetically, so a parent
                        // such as "a/" (2 characters) always comes before "a/b.txt" (7
                        // characters), and directories exist before the files inside them are
                        // written.
                        int l = s1.length() - s2.length();
                        if (l == 0) {
                            return s1.compareTo(s2);
                        }
                        return l;
                    }
                });

		Enumeration<? extends ZipEntry> e = zf.entries();

                while (e.hasMoreElements()) {
                        ZipEntry ze = e.nextElement();
                        // Entries are keyed by name, so if two entries share a name, only the last
                        // one enumerated is kept and extracted.
                        SortedZe.put(ze.getName(), ze);
                        count++;
                }

                while (!SortedZe.isEmpty()) {
                        // The map is drained shortest-name first. The Windows drive fix-up below
                        // is repeated here, in the directory permission pass and in unzipFile, so
                        // all three must stay in step.
                        String tmpStr = SortedZe.firstKey();
                        ZipEntry ze = SortedZe.remove(tmpStr);

                        String zeName = ze.getName();

			//If we're on windows, we have to put the colon back
			//in as it was taken out when it was stored
			if (BootstrapUtilities.getPlatform().equals(BootstrapUtilities.Platform.WINDOWS)) {
				// Only a "_" in the second position counts as a stored drive letter, and only that
				// first underscore is replaced. For example, "C_/app/my_file" becomes
				// "C:/app/my_file".
				if (ze.getName().indexOf("_") == 1) {
					zeName = zeName.replaceFirst("_", ":");
				}
			}
			File f;

			try {

				double percentage = (count / ((double) nFiles))*100;
				updateProgress((int)percentage, zeName);

				f = new File(zeName);
				SwLogger.info("ROLLBACK : "+ zeName +" -- "+ (ze.getExtra() == null ? "" : fs.decode(ze.getExtra())));

				if(ze.isDirectory()) {
					if (!(f.exists())) {
						f.mkdir();
					}
					// Directories are pushed in ascending name length, so popping later restores
					// permissions from the longest name down, after every file has been written.
					StackZe.push(ze);
				}
				else {
					unzipFile(ze, zf.getInputStream(ze));

					/*
					 * Now set the file permissions for this roll back file,
					 * if the permissions cannot be set, carry on rolling back
					 * the application as the backup file has already been removed
					 */
					ZipUtilities.restorePermissions(zeName, ze);
				}
			}
			catch (FileNotFoundException fnfe) {
				/*
				 * It should be possible to roll back executables and the service wrapper
				 * if they are still running - windows locks the running file from being
				 * deleted, but you can rename it and delete the old version when you want -
			 * should sort of do this later...
			 */
				File locked = new File(zeName);
				// FileOutputStream raises FileNotFoundException when it cannot open the target,
				// for example a running executable locked on Windows. The locked file is moved
				// aside to "<name>.deleteOnExit" so a fresh copy can be written in its place.
				File renamed = new File(zeName  +".deleteOnExit");

				if (locked.renameTo(renamed)) {
					/*
					 * Create the new file, and log the old one to be deleted
					 * when possible
					 */
					try {
						unzipFile(ze, zf.getInputStream(ze));
						if (new File(zeName).isDirectory()) {
							/*
							 * Set the permissions for this file (though it may be running?!)
							 */
							StackZe.push(ze);
						}
						else {
							/*
							 * Now set the file permissions for this roll back file,
							 * if the permissions cannot be set, carry on rolling back
							 * the application as the backup file has already been removed
							 */
							ZipUtilities.restorePermissions(zeName, ze);
						}
						// The moved-aside file is removed only when this JVM exits, so it stays on
						// disk for the rest of the installation.
						renamed.deleteOnExit();
					}
					catch (Exception e1) {
						InstallationLog.warning("Failed to rollback after renaming: "+ e1.getMessage());
						InstallationLog.debug(e1);
						ok = false;
					}
				}
				else {
					InstallationLog.warning("Failed to rename/rollback: "+ fnfe.getMessage());
					ok = false;
				}
			}
			catch (Exception e1) {
				InstallationLog.warning("Failed to rollback: "+ e1.getMessage());
				InstallationLog.debug(e1);
				ok = false;
			}
		}

                /*
                 * Set the permissions for all (newly updated) directories last,
                 * deepest directories first
                 */
                while (!StackZe.isEmpty()) {
                        // Pops run from the longest directory name to the shortest, so a deeper
                        // directory's permissions are restored before its parent's.
                        ZipEntry ze = StackZe.pop();
                        String zeName = ze.getName();

                        /*
                         * If we're on windows, we have to put the colon back
                         * in as it was taken out when it was stored
                         */
                        if (BootstrapUtilities.getPlatform().equals(BootstrapUtilities.Platform.WINDOWS)) {
                                if (ze.getName().indexOf("_") == 1) {
                                        zeName = zeName.replaceFirst("_", ":");
                                }
                        }
                        ZipUtilities.restorePermissions(zeName, ze);
                }

		return ok;
	}

   /**
    * Unzips a file from a ZipEntry, sets the permissions for the file
	* first so we can write into it
    *
	* @param ze the Zip entry, used to identify the file
	* @param in the input stream of the Zip entry (allows extracting but
	* 			can't restore permissions or get other info)
    * @exception IOException
   */

   private void unzipFile(ZipEntry ze, InputStream in) throws IOException {
	   BufferedOutputStream out = null;
	   byte[] buf = new byte[10240];

	   File f;

	   /*
		* If we're on windows, we have to put the colon back
		* in as it was taken out when it was stored
		*/
	   if (BootstrapUtilities.getPlatform().equals(BootstrapUtilities.Platform.WINDOWS)) {
		   if (ze.getName().indexOf("_") == 1) {
			   f = new File(ze.getName().replaceFirst("_", ":"));
		   }
		   else {
			   f = new File(ze.getName());
		   }
	   }
	   else {
		   f = new File(ze.getName());
	   }

	   // An existing read-only file is made user-writable first so that FileOutputStream can
	   // overwrite it. restorePermissions in unzipFiles sets the saved permissions afterwards.
	   if (!f.canWrite()) {
		   fs.setWritable(f.getAbsolutePath(), true, FileService.USER);
	   }

	   out = new BufferedOutputStream(new FileOutputStream(f), 10240);
	   // Transfer bytes from the ZIP file to the output file
	   for (int i = in.read(buf); (i != -1); i = in.read(buf)) {
		   out.write(buf, 0, i);
	   }
	   in.close();
	   out.close();

	   // Log the file name and size
	   InstallationLog.debug("Extracted " + ze.getName() +", " + ze.getSize() + " bytes");
   }

	/**
	 * Set the name of the backup file.
	 *
	 * @param s the name of the backup file.
	 */
	public void setBackupFile(String s) {
		this.backupFile = s;
	}

	/**
	 * Get the name of the backup file.
	 *
	 * @return (String) the name of the backup file.
	 */
	public String getBackupFile() {
		return this.backupFile;
	}

	/**
	 * Set the commands sections to run from the installation
	 * configuration.
	 *
	 * @param String paths delimited set of sections
	 */
	public void setCommandsSections(String i) {
		// Each comma-separated name yields two sections, common first and then platform-specific.
		// For example, "a, b" becomes a-common, a-<platform>, b-common, b-<platform>, so the array
		// is twice the token count.
		String[] tmp = i.split(",");

		this.commandsSections = new String[tmp.length * 2];

		for (int k = 0; k < tmp.length; k++) {
			this.commandsSections[k * 2] = tmp[k].trim() + "-common";
			this.commandsSections[(k * 2) + 1] = tmp[k].trim() + "-"+ getPlatformName();
		}

		for (String p : this.commandsSections) {
			SwLogger.finest("COMMANDS_SECTIONS : "+ p);
		}
	}

	/**
	 * Get the commands sections from the installation
	 * configuration.
	 *
	 * @return array the commands sections.
	 */
	public String[] getCommandsSections() {
		return (String[]) this.commandsSections.clone();
	}

	/**
	 * Set the predelete sections to delete from the installation
	 * configuration.
	 *
	 * @param String paths delimited set of sections
	 */
	public void setPreDeleteSections(String i) {
		String[] tmp = i.split(",");
		// This uses the same expansion as setCommandsSections: two sections per name, common
		// before platform.
		this.preDeleteSections = new String[tmp.length * 2];

		for (int k = 0; k < tmp.length; k++) {
			this.preDeleteSections[k * 2] = tmp[k].trim() + "-common";
			this.preDeleteSections[(k * 2) + 1] = tmp[k].trim() + "-"+ getPlatformName();
		}

		if (this.preDeleteSections != null && this.preDeleteSections.length > 0) {
			for (String p : this.preDeleteSections) {
				SwLogger.finest("PRE_DELETE_SECTIONS : "+ p);
			}
		}

	}

	/**
	 * Get the preDelete sections from the installation
	 * configuration.
	 *
	 * @return the preDelete sections.
	 */
	public String[] getPreDeleteSections() {
		return (String[]) this.preDeleteSections.clone();
	}

	/**
	 * Set the postDelete sections to delete from the installation
	 * configuration.
	 *
	 * @param String paths delimited set of sections
	 */
	public void setPostDeleteSections(String i) {
		String[] tmp = i.split(",");

		// This uses the same expansion as setCommandsSections: two sections per name, common
		// before platform.
		this.postDeleteSections = new String[tmp.length * 2];

		for (int k = 0; k < tmp.length; k++) {
			this.postDeleteSections[k * 2] = tmp[k].trim() + "-common";
			this.postDeleteSections[(k * 2) + 1] = tmp[k].trim() + "-"+ getPlatformName();
		}


		if (this.postDeleteSections != null && this.postDeleteSections.length > 0) {
			for (String p : this.postDeleteSections) {
				SwLogger.finest("POST_DELETE_SECTIONS : "+ p);
			}
		}
	}

	/**
	 * Get the postDelete sections from the installation
	 * configuration.
	 *
	 * @return String the postDelete sections.
	 */
	public String[] getPostDeleteSections() {
		return (String[]) this.postDeleteSections.clone();
	}

	@Override
	protected List<String> getSections() {

		// Sections are listed in the order pre-delete, post-delete, commands. Any group whose
		// setter was never called is skipped.
		final List<String> sections = new ArrayList<String>();

		if (this.preDeleteSections != null && this.preDeleteSections.length > 0) {
			for (String p : this.preDeleteSections) {
				sections.add(p.trim());
			}
		}

		if (this.postDeleteSections != null && this.postDeleteSections.length > 0) {
			for (String p : this.postDeleteSections) {
				sections.add(p.trim());
			}
		}

		if (this.commandsSections != null && this.commandsSections.length > 0) {
			for (String p : this.commandsSections) {
				sections.add(p.trim());
			}
		}

		return sections;
	}

}
