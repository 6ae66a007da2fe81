/*
 * Rewrites listed files in place, passing each line through doLineSubs. processFiles takes every
 * non-empty line from retrieveFileLines as a path, resolves relative ones against
 * application.installLocation, and hands existing files to doSubstitutions. That method copies the
 * file to "<tempdir>/<name>.old", rewrites that copy with the substituted lines, and reapplies the
 * original permissions. It then copies the copy back over the original, deleting it only after
 * success. Failures either abort the installation or are logged, depending on the exact value
 * "true" of system.abortonfailedsubstitution.
 */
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
 * Custom Action to perform substitutions on file contents.
 */
public class FileSubstitutionAction extends ConfigFileDrivenAction {

    /**
     * Every rewritten line, including the last, ends with the platform separator, whatever endings
     * the original file used.
     */
    private static String sep =  System.getProperty("line.separator");
    private static FileService fs = FileServiceFactory.newInstance().getFileService();

    public void execute() {
        super.execute();
        processFiles();
    }
    
    /** Process the set of files to do the substitutions in. */
    private void processFiles() {
        String[] files = retrieveFileLines();
        for (int i = 0; i < files.length; i++) {
            String filename = files[i];
            if (filename.length() > 0) {
                File f = new File(resolve(filename));
                // The relative test uses the resolved name, while the joined path is resolved as a
                // whole, so "conf/app.cfg" with installLocation "/opt/app" becomes
                // "/opt/app/conf/app.cfg".
                if (!FileUtilities.isAbsolute(resolve(filename))) {
                    f = new File(resolve("?{application.installLocation}?"+File.separator+filename));
                }
                // Missing files are only logged at debug level and do not stop the remaining
                // files.
                if (f.exists()) {
                    doSubstitutions(f);
                }
                else {
                    InstallationLog.debug(f.getAbsolutePath() + " was not found to perform substitutions");
                }
            }
        }

    }

    /** Do all substitutions in f. */
    private void doSubstitutions(File f) {
    	InstallationLog.debug("Proceeding with substitutions in : " + BootstrapUtilities.getTempDir() + File.separator + f.getName() + ".old");
        // The temp name uses only the file's own name, so two listed files with the same name in
        // different folders reuse it in turn.
        File tmpFile = new File(BootstrapUtilities.getTempDir() + File.separator + f.getName() + ".old");
        if (tmpFile == null) {
        	InstallationLog.error("received null pointer while creating file : " + BootstrapUtilities.getTempDir() + File.separator + f.getName() + ".old");
        }
        BufferedWriter writer = null;
        BufferedReader reader = null;
        boolean ok = false;
        InstallationLog.debug("Performing substitutions in "+f);
        try {
            // Copy original file first
            FileUtilities.copyFile(f, tmpFile);

            // Get permissions to replicate after processing
            FileService fs = FileServiceFactory.newInstance().getFileService();
            // Permissions are read from the original before it changes; a value of 0 means none
            // are reapplied below.
            int perm = fs.getPermissions(f.getAbsolutePath());
            fs.setWritable(tmpFile.getAbsolutePath(), true, 64);

            // Opening the writer truncates the copy, so tmpFile ends up holding only the
            // substituted lines read from f.
            writer = new BufferedWriter(new FileWriter(tmpFile));
            reader = new BufferedReader(new FileReader(f));
            String line = reader.readLine();
            while (line != null) {
                // We have a line... have to perform substitutions
                line =  doLineSubs(line);

                writer.write(line);
                writer.write(sep);
                line = reader.readLine();
            }
            writer.close();
            reader.close();

            // Reset permissions
            if (perm != 0) {
                // The saved permissions go onto the temp file before it is copied back over the
                // original.
                fs.setPermissions(tmpFile.getAbsolutePath(), perm);
            }

            // Now overwrite original file
            try {
                // A failure here is reported on its own; unless the installation aborts, control
                // goes on to set ok, so the temp file is still deleted.
                FileUtilities.copyFile(tmpFile, f);
            } catch (IOException e) {
                InstallationLog.debug(e);
                if("true".equals(retrieveValue("system.abortonfailedsubstitution"))) {
                    abortInstallationAndLog(
                            e.getClass().getName()+
                            " while copying " + tmpFile.getAbsolutePath());
                } else {
                    InstallationLog.error(
                            e.getClass().getName()+
                            " while copying " + tmpFile.getAbsolutePath());
                }
            }
            ok = true;
        }
        catch (Exception e) {
            // Both streams are closed before reporting, and errors from closing are ignored.
            try {
                if (writer != null) {
                    writer.close();
                }
                if (reader != null) {
                    reader.close();
                }
            }
            catch (Exception e1) {};
            // Only the exact string "true" aborts; any other value, including null, just logs an
            // error.
            if("true".equals(retrieveValue("system.abortonfailedsubstitution"))) {
                abortInstallationAndLog(
                        e.getClass().getName()+
                        " while doing substitutions in " +
                        f.getAbsolutePath());
            } else {
                InstallationLog.error(
                        e.getClass().getName()+
                        " while doing substitutions in " +
                        f.getAbsolutePath());
            }
            InstallationLog.debug(e);
        }
        // After a failure in the main block, the temp file stays in the temp directory.
        if (ok) {
            tmpFile.delete();
        }
    }
}
