package com.ellaria.installation.services;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipFile;

/**
 * This interface defines resources gaining
 * for other OS' that we can deploy to such as AIX, Solaris
 * <p>
 * e.g. which windows resource service obtains
 * resources directly from the swing classloader.
 *
 * @see com.ellaria.installation.services.impl.ResourceServiceImpl
 * @see com.ellaria.installation.services.ResourceServiceFactory
 */
public interface ResourceService {

    /**
     * Finds the resource with the specified name on
     * the classpath.
     *
     * @param name name of the desired resource
     * @return URL for the resource, or null if not found.
     * @see java.lang.Class#getResource
     * @see com.ellaria.installation.services.impl.ResourceServiceImpl
     * @see com.ellaria.installation.services.ResourceServiceFactory
     */
    public URL getResource(String name);

    /**
     * Returns an input stream for reading the specified resource.
     *
     * @param name name of the desired resource
     * @return an input stream for reading the resource, or null if the
     * resource could not be found
     * @see java.lang.Class#getResourceAsStream
     * @see com.ellaria.installation.services.impl.ResourceServiceImpl
     * @see com.ellaria.installation.services.ResourceServiceFactory
     */
    public InputStream getResourceAsStream(String name);

    /**
     * Adds jar to search class/resource search path.
     * If the jar has already been added,
     * this method simply returns.
     *
     * @param jar the jar arhcive
     * @see java.net.URLClassLoader#addURL
     * @see com.ellaria.installation.services.impl.ResourceServiceImpl
     * @see com.ellaria.installation.services.ResourceServiceFactory
     * @see #removeJarFromResourceSearchPath(java.util.zip.ZipFile)
     */
    public void addJarToResourceSearchPath(ZipFile jar);

    /**
     * Remove a jar from the resource/class search path.
     *
     * This system property is only documented as only
     * applying to the default java class loader, and while
     * our own loader follows the same spec. we shouldn't
     * pollute other class loaders.
     *
     * @param jar the jar arhcive to remove
     * @see com.ellaria.installation.services.impl.ResourceServiceImpl
     * @see com.ellaria.installation.services.ResourceServiceFactory
     * @see #addJarToResourceSearchPath(java.util.zip.ZipFile)
     */
    public void removeJarFromResourceSearchPath(ZipFile jar);

    /**
     * Write the given resource to
     * a temp file on the disk.
     *
     * @param name name of the resource
     * @return resource written to temp file on disk
     * @throws IOException if problem be creating temp file or writing to temp file
     * @see com.ellaria.installation.services.impl.ResourceServiceImpl
     * @see com.ellaria.installation.services.ResourceServiceFactory
     */
    public File writeResourceToTempFile(String name) throws IOException;

    /**
     * Write the given resource to the provided file
     *
     * @param name       source resource
     * @param toResource destination file
     * @throws IOException if problem writing to file
     * @see com.ellaria.installation.services.impl.ResourceServiceImpl
     * @see com.ellaria.installation.services.ResourceServiceFactory
     */
    public void writeResourceToFile(String name, File toResource) throws IOException;

    /**
     * Loads the native library specified by the filename parameter.
     *
     * @param libName the path name of the native library
     * @return true if the loading result successfully
     */
    public boolean loadLibrary(String libName);

    /**
     * Adds a dir to search class/resource search path.
     * If the dir has already been added,
     * this method simply returns.
     *
     * @param dir directory to add to class path
     * @see java.net.URLClassLoader#addURL
     * @see com.ellaria.installation.services.impl.ResourceServiceImpl
     * @see com.ellaria.installation.services.ResourceServiceFactory
     */
    public void addDirToResourceSearchPath(File dir);

    /**
     * Remove a directory from the resource/class search path.
     *
     * This system property is only documented as only
     * applying to the default java class loader, and while
     * our own loader follows the same spec. we shouldn't
     * pollute other class loaders.
     *
     * @param dir directory to remove from class path
     * @see com.ellaria.installation.services.impl.ResourceServiceImpl
     * @see com.ellaria.installation.services.ResourceServiceFactory
     */
    public void removeDirFromResourceSearchPath(File dir);
}
