package com.ellaria.installation.runtime;

import com.ellaria.installation.base.ConfigFileDrivenAction;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.services.FileService;
import com.ellaria.installation.services.FileServiceFactory;
import com.ellaria.installation.util.BootstrapUtilities;
import com.ellaria.installation.util.FileUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * This class performs variable substitution on the files listed in the
 * config file sections. Variables are specified with ?{} and are replaced
 * line by line using doLineSubs().
 * 
 */
public class FileSubstitutionAction extends ConfigFileDrivenAction {

	private static String sep = System.getProperty("line.separator");

	private static FileService fs = FileServiceFactory.newInstance()
			.getFileService();

	/**
	 * Executes the action from the config file.
	 */
	public void execute() {
		super.execute();
		processFiles();
	}

	/**
	 * Process all the files in the set. Relative file names are resolved
	 * against the installation location.
	 */
	private void processFiles() {
		String filename;

		String[] files = retrieveFileLines();

		for (int i = 0; i < files.length; i++) {
			// Get filename and ignore empty lines.
			filename = files[i];
			if (filename.length() > 0) {// Is valid file
				File f = new File(resolve(filename));
				if (!FileUtilities.isAbsolute(resolve(filename))) {
					f = new File(resolve("?{application.installLocation}?"
							+ java.io.File.separator + filename));
				}
				if (f.exists()) {
					doSubstitutions(f);
				} else {
					InstallationLog.debug(f.getAbsolutePath()
							+ " was not found to perform substitutions");
				}
			}
		}
	}

	private void doSubstitutions(File f) {
		InstallationLog.debug("Proceeding with substitutions in : "+BootstrapUtilities.getTempDir()+  File.separator + f.getName()+".old");
		
		File tmpFile = new File(BootstrapUtilities.getTempDir()+
				File.separator + f.getName()+".old");
		if(tmpFile==null){
			InstallationLog.error("received null pointer while creating file : "+BootstrapUtilities.getTempDir()+
					File.separator + f.getName()+".old");
		}
		BufferedWriter writer = null;
		BufferedReader reader = null;
		String line;
		boolean ok = false;

		InstallationLog.debug("Performing substitutions in " + f);

		try {
			// Copy the original file to the temporary file
			FileUtilities.copyFile(f,tmpFile);
			fs.setWritable(tmpFile.getAbsolutePath(), true, 0100); // user can write
			// Open files
			writer = new BufferedWriter(new FileWriter(tmpFile));
			reader = new BufferedReader(new FileReader(f));

			// Perform the substitution line by line
			line = reader.readLine();
			while (line != null) {
				line = doLineSubs(line);
				writer.write(line);
				writer.write(sep);
				line = reader.readLine();
			}
			writer.close();
			reader.close();
			// Copy replaced file back in place
			try {
				FileUtilities.copyFile(tmpFile, f);
			} catch (IOException e) {
				InstallationLog.error(e.getClass().getName() + " while copying "+ tmpFile.getAbsolutePath());
				InstallationLog.debug(e);
			}
			ok = true;
		} catch (Exception e) {
			// Close files
			try {
				writer.close();
				reader.close();
			} catch (Exception e2) {
			}
			InstallationLog.error(e.getClass().getName() + " while doing substitutions in "+ f.getAbsolutePath());
			InstallationLog.debug(e);

		}
		// Delete the temporary copy if everything went OK.
		if (ok) {
			tmpFile.delete();
		}
	}
}
