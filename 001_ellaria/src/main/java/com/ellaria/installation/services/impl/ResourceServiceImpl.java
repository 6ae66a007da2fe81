/*
 * Finds named resources and native libraries by searching, in order, directories and zip files
 * registered at runtime, then the context class loader. The add methods insert at index 0, so the
 * most recently added directory or jar is searched first and shadows earlier ones. getResource
 * returns a file: or jar: URL, and getResourceAsStream opens a stream, both using the same search
 * order; the write methods copy such a stream into a file. loadLibrary appends a platform suffix
 * and searches the registered directories, then class path resources, then a recursive walk of
 * java.class.path. A library found anywhere but a registered directory is first copied to a
 * uniquely named temp file, because System.load needs a real file; loaded names go into a static
 * set shared by every instance.
 */
package com.ellaria.installation.services.impl;

import com.ellaria.installation.executor.Executor;
import com.ellaria.installation.executor.SimpleCommand;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.ResourceService;
import com.ellaria.installation.util.BootstrapUtilities;
import com.ellaria.installation.util.FileUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ResourceServiceImpl implements ResourceService
{
    /**
     * Searched after all registered directories; index 0 is searched first.
     */
    protected List<ZipFile> mExtraJarsInResourceSearchPath = new ArrayList<ZipFile>();
    protected List<File> mExtraDirsInResourceSearchPath = new ArrayList<File>();
    /**
     * Static, so a library loaded through one instance counts as loaded for all of them; the keys
     * are the names given to loadLibrary, without a suffix.
     */
    protected static final Set<String> mLoadedLibraries = new HashSet<String>();


    public void addJarToResourceSearchPath( ZipFile pJar )
    {
        SwLogger.fine( pJar.getName() );
        // Inserting at the front lets this jar override entries of the same name in jars added
        // earlier.
        mExtraJarsInResourceSearchPath.add( 0, pJar );
    }


    public void removeJarFromResourceSearchPath( ZipFile pJar )
    {
        SwLogger.fine( pJar.getName() );
        // List.remove(Object) drops only the first equal element, so a jar added twice stays
        // registered once.
        mExtraJarsInResourceSearchPath.remove( pJar );
    }


    public void addDirToResourceSearchPath( File pDirectory )
    {
        SwLogger.fine( pDirectory.getAbsolutePath() );
        // Anything that is not an existing directory at call time is ignored without error.
        if ( pDirectory.isDirectory() ) mExtraDirsInResourceSearchPath.add( 0, pDirectory );
    }


    public void removeDirFromResourceSearchPath( File pDirectory )
    {
        SwLogger.fine( pDirectory.getAbsolutePath() );
        // Matching uses File.equals, which compares paths, so the same path form used when adding
        // must be given here.
        mExtraDirsInResourceSearchPath.remove( pDirectory );
    }


    public URL getResource( String pResourceName )
    {
        SwLogger.fine( pResourceName );

        // Look in directories first
        for ( File dir : mExtraDirsInResourceSearchPath )
        {
            // The name is resolved relative to the directory, so "conf/app.xml" maps to the file
            // app.xml in the conf subdirectory.
            File f = new File( dir, pResourceName );
            URL url;
            if ( f.exists() )
            {
                try
                {
                    // If the conversion fails, the exception is swallowed and the search moves on
                    // to the next directory.
                    url = ( f.toURI()).toURL();
                    SwLogger.fine( "URL : " + url );
                    return url;
                }
                catch ( MalformedURLException e )
                {
                }
            }
        }

        // Then, in jars
        for ( ZipFile zip : mExtraJarsInResourceSearchPath )
        {
            SwLogger.finer( "Checking " + zip.getName() );
            ZipEntry ze = zip.getEntry( pResourceName );
            SwLogger.finer( "ZipEntry " + ( ( ze != null ) ? "found" : "not found" ) );
            if ( ze != null )
            {
                try
                {
                    // Example: entry conf/x.xml in /opt/a b.jar gives
                    // jar:file:/opt/a%20b.jar!/conf/x.xml; toASCIIString percent-encodes the path
                    // so the URI parses.
                    URI uri = new URI( "jar:" + new File( zip.getName() ).toURI().toASCIIString() + "!/" + ze.getName() );
                    SwLogger.fine( "URI : " + uri.toString() );
                    // A failure here is logged, and the loop goes on to the next jar instead of
                    // returning.
                    return uri.toURL();
                }
                catch ( IOException e )
                {
                    InstallationLog.warning( "Exception while getting the resource '" + pResourceName
                        + "' from " + zip.getName() );
                    SwLogger.warning( "Exception while getting the resource '" + pResourceName + "' from "
                        + zip.getName(), e );
                }
                catch ( URISyntaxException e )
                {
                    InstallationLog.warning( "URISyntaxException : " + e.toString() );
                    SwLogger.severe( "URISyntaxException in getResource(" + pResourceName + ")", e );
                }
            }
        }

        // Then, in the program's classpath
        URL url = Thread.currentThread().getContextClassLoader().getResource( pResourceName );
        // This is null when the class loader also lacks the resource, so callers must handle null.
        SwLogger.fine( "URL : " + url );
        return url;
    }


    /**
     * The caller owns the returned stream and must close it.
     */
    public InputStream getResourceAsStream( String pResourceName )
    {
        SwLogger.fine( pResourceName );

        for ( File dir : mExtraDirsInResourceSearchPath )
        {
            File f = new File( dir, pResourceName );
            if ( f.exists() )
            {
                InputStream in;
                try
                {
                    in = new FileInputStream( f );
                    SwLogger.finest( "InputStream " + ( ( in != null ) ? in : "is null" ) );
                    // A FileNotFoundException, such as for a directory or an unreadable file, is
                    // swallowed and the next directory is tried.
                    return in;
                }
                catch ( FileNotFoundException e )
                {
                }
            }
        }
        for ( ZipFile zip : mExtraJarsInResourceSearchPath )
        {
            SwLogger.finer( "Checking " + zip.getName() );
            ZipEntry ze = zip.getEntry( pResourceName );
            SwLogger.finer( "ZipEntry " + ( ( ze != null ) ? "found" : "not found" ) );
            if ( ze != null )
            {
                InputStream in;
                try
                {
                    in = zip.getInputStream( ze );
                    SwLogger.finest( "InputStream " + ( ( in != null ) ? in : "is null" ) );
                    // Streams from a ZipFile stop working once that ZipFile is closed; removing
                    // the jar from the search path does not close it.
                    return in;
                }
                catch ( IOException e )
                {
                    InstallationLog.warning( "Exception while getting the resource '" + pResourceName
                        + "' from " + zip.getName() );
                    SwLogger.warning( "Exception while getting the resource '" + pResourceName + "' from "
                        + zip.getName(), e );
                }

            }
        }

        
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream( pResourceName );
        SwLogger.fine( "InputStream " + ( ( in != null ) ? in : "is null" ) );
        // A null result is turned into an IOException by writeResourceToFile.
        return in;
    }


    /**
     * Depth-first search that returns the absolute path of the first regular file whose full path
     * ends with pJarFile, or null. The match is a plain suffix test, so "x.so" also matches
     * "libx.so", and the order follows listFiles.
     */
    protected static String findInDirectory( File dir, String pJarFile )
    {
        File[] contents = dir.listFiles();
        // listFiles returns null for an unreadable directory; treating that as empty keeps the
        // walk going.
        if ( contents == null ) contents = new File[] {};
        for ( File f : contents )
        {
            if ( f.isDirectory() )
            {
                String res = findInDirectory( f, pJarFile );
                if ( res != null ) return res;
            }
            else if ( f.getAbsolutePath().endsWith( pJarFile ) )
            {
                return f.getAbsolutePath();
            }
        }
        return null;
    }


    /**
     * Directory entries of the class path are searched recursively, while other entries, such as
     * jar files, match by suffix on the entry string itself; the first hit wins.
     */
    protected static String findInClassPath( String pJarFile )
    {
        StringTokenizer st = new StringTokenizer( System.getProperty( "java.class.path" ),
            System.getProperty( "path.separator" ) );
        while ( st.hasMoreElements() )
        {
            String token = st.nextToken();
            File dir = new File( token );

            if ( dir.isDirectory() )
            {
                String res = findInDirectory( dir, pJarFile );
                if ( res != null ) return res;
            }
            else if ( token.endsWith( pJarFile ) )
            {
                return token;
            }
        }
        return null;
    }


    /**
     * Returns true if the library is loaded now or was loaded before, and false if it is not found
     * or an IOException occurs.
     */
    public boolean loadLibrary( String pLibraryName )
    {
        
        try
        {
            // Checked first, so a repeat call skips the search and does not create another temp
            // copy.
            if ( mLoadedLibraries.contains( pLibraryName ) ) return true;
            String libName;
            // No "lib" prefix is added: "foo" becomes "foo.so" on the listed Unix platforms and
            // "foo.dll" on Windows.
            if ( BootstrapUtilities.getPlatform() == BootstrapUtilities.Platform.AIX )
                libName = pLibraryName + ".so";
            else if ( BootstrapUtilities.getPlatform() == BootstrapUtilities.Platform.SOLARIS )
                libName = pLibraryName + ".so";
            else if ( BootstrapUtilities.getPlatform() == BootstrapUtilities.Platform.RHEL )
                libName = pLibraryName + ".so";
            else if ( BootstrapUtilities.getPlatform() == BootstrapUtilities.Platform.RHEL32 )
                libName = pLibraryName + ".so";
            else if ( BootstrapUtilities.getPlatform() == BootstrapUtilities.Platform.HPUX64_1131 )
                libName = pLibraryName + ".so";
            else if ( BootstrapUtilities.getPlatform() == BootstrapUtilities.Platform.HPUX_IA )
                libName = pLibraryName + ".so";
            else if ( BootstrapUtilities.getPlatform() == BootstrapUtilities.Platform.WINDOWS )
                libName = pLibraryName + ".dll";
            else
                libName = "";

            // Look in directories first
            for ( File dir : mExtraDirsInResourceSearchPath )
            {
                File f = new File( dir, libName );
                if ( f.exists() )
                {
                    SwLogger.fine( "Loading library " + f.getCanonicalPath() );
                    // System.load needs an absolute path; getCanonicalPath also resolves ".." and
                    // symbolic links.
                    System.load( f.getCanonicalPath() );
                    mLoadedLibraries.add( pLibraryName );
                    return true;
                }
            }
            String resName;
            // Example: "lib/" + platform name + "/foo.so".
            resName = "lib/" + BootstrapUtilities.getPlatformName() + "/" + libName;

            // Then, in the program's classpath
            URL url = Thread.currentThread().getContextClassLoader().getResource( resName );
            
            SwLogger.finest( "IS IT NULL ... : " + resName );
            if ( url == null )
            { 
                // This second lookup uses the name exactly as passed, without the suffix.
                url = Thread.currentThread().getContextClassLoader().getResource( pLibraryName );
                SwLogger.finest( "IS IT NULL ... : " + libName );
            }

            if ( url == null )
            {
                // Last resort: the class path walk; the path becomes a file: URL so the copy step
                // below handles it like the other cases.
                String tmpName = findInClassPath(libName);
                if (tmpName != null)
                    url = new File( tmpName ).toURI().toURL();
            }
            // the library was found: copy it to a temporary file and load it from there
            if ( url != null )
            {
                InputStream in = url.openStream();
                File f;
                try
                {
                    // Name pattern is timestamp to the millisecond, "_", a random number from 0 to
                    // 1000, "_", then libName, so copies from separate calls or runs rarely
                    // collide.
                    f = new File( BootstrapUtilities.getTempDir(),
                        new SimpleDateFormat( "yyyyMMddHHmmssSSS" ).format( new Date() ) + "_"
                            + Math.round( Math.random() * 1000.0 ) + "_" + libName );
                    FileUtilities.writeStreamToFile( in, f );
                    if (!BootstrapUtilities.getPlatform().equals(BootstrapUtilities.Platform.WINDOWS))
                    	new Executor().execute( new SimpleCommand( "/bin/chmod 755 " + f.getCanonicalPath() ) );
                    // The copy is removed when the JVM exits normally.
                    f.deleteOnExit();
                }
                finally
                {
                    // The source stream is closed even if copying fails; an IOException from the
                    // copy reaches the outer catch and yields false.
                    in.close();
                }

                SwLogger.fine( "Loading library " + f.getCanonicalPath() );
                // An UnsatisfiedLinkError from System.load is an Error, not an IOException, so it
                // propagates to the caller.
                System.load( f.getCanonicalPath() );
                mLoadedLibraries.add( pLibraryName );
                return true;
            }
            SwLogger.warning( "Library not found in resources " + libName );
            return false;            
        }
        catch ( IOException e )
        {
            // Any IOException while opening, copying or resolving paths ends here.
            SwLogger.warning( "Unable to load library from resources " + pLibraryName + " : \n" + e );
            return false;
        }
    }


    public void writeResourceToFile( String pResourceName, File pFile ) throws IOException
    {
        InputStream in = getResourceAsStream( pResourceName );
        // The null from getResourceAsStream becomes an exception, so callers need no null check.
        if ( in == null ) throw new IOException( "Resource not found : " + pResourceName );
        FileUtilities.writeStreamToFile( in, pFile );
    }



    public File writeResourceToTempFile( String pResourceName ) throws IOException
    {
        // Only the last path segment is kept, so "conf/app.xml" is written to app.xml in the temp
        // directory, and two resources with the same file name overwrite each other.
        File f = new File( BootstrapUtilities.getTempDir(), new File( pResourceName ).getName() );
        writeResourceToFile( pResourceName, f );
        return f;
    }

}
