package com.ellaria.installation.installer.runtime;

import com.ellaria.installation.base.InstallationMode;
import com.ellaria.installation.installer.model.project.Project;
import com.ellaria.installation.installer.model.project.ProjectFactory;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.ResourceService;
import com.ellaria.installation.services.ResourceServiceFactory;
import com.ellaria.installation.util.BootstrapUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipFile;

/**
 * Entry-point class to execute the core installation.
 */
public final class Install {

    /**
     * Private constructor.
     */
    private Install() {
        // Prevent instantiation
    }

    /**
     * Main method.
     *
     * @param pArgs the args
     */
    public static void main(String[] pArgs) {

        if (InstallationMode.GUI.equals(BootstrapUtilities.getInstallationMode())) {
            InstallationLog.info("Installer started by " + System.getProperty("user.name"));
        } else {
            InstallationLog.info("Installer started silently by " + System.getProperty("user.name"));
        }

        // Display location of the debug information, encrypted or not
        if (SwLogger.getEncryptedOutputFilename() != null) {
            InstallationLog.info("Debugging information will be stored in [" + SwLogger.getEncryptedOutputFilename()
                    + "]");
        }
        // The first line we will add to a temp file will be some
        // custom command to minimize the output displayed
        if (BootstrapUtilities.Platform.WINDOWS.equals(BootstrapUtilities.getPlatform())) {
            BootstrapUtilities.addExecutionCommand("@echo off");
        }

        // The project file is embedded in the jar file
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(
                                                                                            "_internal_/project");
        if (in == null) {
            SwLogger.severe("No installation data model found");
            BootstrapUtilities.exit(1);
        }
        try {
            // Log the system environment
            Map<String, String> env = System.getenv();
            Set<String> s = new TreeSet<String>();
            s.addAll(env.keySet());
            InstallationLog.debug("DUMPING SYSTEM ENVIRONMENT");
            for (String p : s) {
                InstallationLog.debug("  " + p + " = " + env.get(p));
            }
            Project p = new ProjectFactory().createProject(in);
            SwLogger.fine("Project parsed");
            Runtime r = new InstallationRuntime(p, BootstrapUtilities.getInstallationMode());
            SwLogger.fine("Starting runtime");

            // Add the filesets to the search path
            File filesetsFile = getFilesetsJar();
            if (filesetsFile != null) {
                ResourceService rs = ResourceServiceFactory.getResourceService();
                rs.addJarToResourceSearchPath(new ZipFile(filesetsFile));
            }
            r.start();

            // A silent installation exits once the runtime has finished
            if (BootstrapUtilities.getInstallationMode() == InstallationMode.SILENT) {
                BootstrapUtilities.exit();
            }
        } catch (Exception e) {
            SwLogger.severe("Exception in main()", e);
            SwLogger.severe(e.getMessage());
            BootstrapUtilities.exit(1);
        }
    }

    /**
     * Find the installation jar file. The code source location is tried first, then the location of the
     * embedded project resource.
     *
     * @return the installation jar
     * @throws FileNotFoundException if a jar file can't be found
     */
    static File getInstallJar() throws FileNotFoundException {
        try {
            File jarFile = new File(Install.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
            if (jarFile.exists()) {
                return jarFile;
            }
        } catch (Exception e) {
            SwLogger.severe("Unable to locate installation JARs", e);
        }

        // Fall back to the jar that contains the project resource
        try {
            String url = URLDecoder.decode(Thread.currentThread().getContextClassLoader().getResource(
                                                                                                      "_internal_/project").toString(), "UTF-8");
            url = url.substring(4, url.indexOf("!"));
            File jarFile = new File(new URL(url).getFile());
            if (jarFile.exists()) {
                return jarFile;
            }
        } catch (Exception e) {
            SwLogger.severe("Unable to locate installation JARs", e);
        }
        throw new FileNotFoundException("Unable to locate installation JARs.");

    }

    /**
     * Get the filesets.jar file.
     *
     * @return the filesets jar
     * @throws FileNotFoundException if a jar file can't be found
     */
    static File getFilesetsJar() throws FileNotFoundException {
        File jarFile = getInstallJar();
        File filesets = new File(jarFile.getParent(), "filesets.jar");
        SwLogger.fine("filesets: " + filesets);
        if (filesets.exists()) {
            SwLogger.fine("Return success");
            return filesets;
        } else {
            throw new FileNotFoundException("Unable to locate filesets.jar.");
        }
    }
}
