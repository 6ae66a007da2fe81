/*
 * Boots the installer: main logs who started it and in which mode, loads the project model stored
 * under the classpath resource _internal_/project, builds an InstallationRuntime from it and
 * starts it. Before starting, the filesets.jar lying next to the installer jar is added to the
 * resource search path, so getFilesetsJar and, through it, getInstallJar must succeed first. Any
 * exception during parsing, setup or start is logged and ends the process with status 1. Silent
 * runs also exit once the runtime's start returns.
 */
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
 * Entry point class for the Installer.
 * 
 */
public final class Install
{
    /**
     * Prevent instantiation of Install.
     */
    private Install()
    {
        // prevent instantiation of this class.
    }

    /**
     * Entry point to the installer.
     * 
     * @param pArgs
     *            command line arguments (ignored).
     */
    public static void main(String[] pArgs)
    {
        if (InstallationMode.GUI.equals(BootstrapUtilities.getInstallationMode()))
        {
            InstallationLog.info("Installer started by " + System.getProperty("user.name"));
        }
        else
        {
            InstallationLog.info("Installer started silently by " + System.getProperty("user.name"));
        }

        if (SwLogger.getEncryptedOutputFilename() != null)
        {
            InstallationLog.info("Debugging information will be stored in [" + SwLogger.getEncryptedOutputFilename() + "]");
        }

        if (BootstrapUtilities.Platform.WINDOWS.equals(BootstrapUtilities.getPlatform()))
        {
            BootstrapUtilities.addExecutionCommand("@echo off");
        }

        // The project model is read through the context class loader, the same resource
        // getInstallJar falls back to when locating the installer jar.
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("_internal_/project");

        if (in == null)
        {
            SwLogger.severe("No installation data model found");
            BootstrapUtilities.exit(1);
        }

        try
        {
            Map<String, String> env = System.getenv();
            // Copying the keys into a TreeSet sorts the variable names, so the debug dump lists
            // them in alphabetical order.
            Set<String> names = new TreeSet<String>();
            names.addAll(env.keySet());
            InstallationLog.debug("DUMPING SYSTEM ENVIRONMENT");
            for (String name : names)
            {
                InstallationLog.debug("  " + name + " = " + env.get(name));
            }

            Project p = new ProjectFactory().createProject(in);
            SwLogger.fine("Project parsed");

            Runtime runtime = new InstallationRuntime(p, BootstrapUtilities.getInstallationMode());
            SwLogger.fine("Starting runtime");

            // getFilesetsJar throws FileNotFoundException rather than returning null when
            // filesets.jar is absent, so that case reaches the catch below and exits with status 1
            // before the runtime is started.
            File filesetsFile = getFilesetsJar();
            if (filesetsFile != null)
            {
                ResourceService rs = ResourceServiceFactory.getResourceService();
                rs.addJarToResourceSearchPath(new ZipFile(filesetsFile));
            }

            runtime.start();

            // In GUI mode main simply returns after start; only silent mode exits explicitly here.
            if (BootstrapUtilities.getInstallationMode() == InstallationMode.SILENT)
            {
                BootstrapUtilities.exit();
            }
        }
        catch (Exception e)
        {
            SwLogger.severe("Exception in main()", e);
            SwLogger.severe(e.getMessage());
            BootstrapUtilities.exit(1);
        }
    }

    /**
     * Return the JAR containing this class
     * 
     * @return the jar file
     * @throws FileNotFoundException
     *             if installed code source cannot be located
     */
    public static File getInstallJar()
        throws FileNotFoundException
    {
        // work from the code source of this class first.
        try
        {
            // First choice: the location of the code source holding this class, converted through
            // a URI so escaped characters such as %20 are decoded in the resulting path.
            File jarFile = new File(Install.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
            if (jarFile.exists())
            {
                return jarFile;
            }

        }
        catch (Exception e)
        {
            // fall back to the resource lookup below.
            SwLogger.severe("Unable to locate installation JARs", e);
        }

        // failing that, look to see where _internal_/project comes from. That'll be
        // the jar containing the installation.
        try
        {
            URL projectURL = Thread.currentThread().getContextClassLoader().getResource("_internal_/project");
            if (projectURL == null)
            {
                SwLogger.severe("Unable to locate installation JARs.");
                throw new FileNotFoundException("Unable to locate installation JARs.");
            }

            // The URL looks like jar:file:/opt/inst/setup.jar!/_internal_/project. Decoding turns
            // escapes such as %20 back into characters and also turns '+' into a space.
            String url = URLDecoder.decode(projectURL.toString(), "UTF-8");
            // Dropping the four characters of "jar:" and everything from "!" onward leaves
            // file:/opt/inst/setup.jar. A URL without "!" makes substring throw, which the catch
            // logs before the final FileNotFoundException.
            url = url.substring(4, url.indexOf("!"));
            File jarFile = new File(new URL(url).getFile());
            if (jarFile.exists())
            {
                return jarFile;
            }
        }
        catch (Exception e)
        {
            SwLogger.severe("Unable to locate installation JARs", e);
        }

        throw new FileNotFoundException("Unable to locate installation JARs.");
    }

    /**
     * Return the filesets JAR.
     * @return filesets file
     * @throws FileNotFoundException
     *         if filesets cannot be located
     */
    static File getFilesetsJar()
        throws FileNotFoundException
    {
        File jarFile = getInstallJar();
        // filesets.jar must sit in the same directory as the installer jar, e.g.
        // /opt/inst/filesets.jar for /opt/inst/setup.jar.
        File filesets = new File(jarFile.getParent(), "filesets.jar");
        SwLogger.fine("filesets: " + filesets);
        if (filesets.exists())
        {
            SwLogger.fine("Return success");
            return filesets;
        }
        throw new FileNotFoundException("Unable to locate filesets.jar.");
    }
}
