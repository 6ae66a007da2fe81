/*
 * Builds an installer jar for one project target at build time. main parses the options and runs
 * the project XML through include and substitution. It then loads the result, validated against
 * project.xsd, and stores the library locations in the data registry before calling
 * assembleInstaller. That method stages runtime classes, the marshalled model, build properties,
 * the config file and optional binaries in the static temp directory sTempDir, zips it into the
 * jar and adds the manifest last. Application files go into a separate filesets.jar, walked per
 * fileset by a handler writing through DefaultHelper. The steps read each other's output in
 * sTempDir, so their order matters.
 */
package com.ellaria.installation.installer.assembler;

import com.ellaria.installation.base.DataRegistryFactory;
import com.ellaria.installation.installer.adapters.AdapterUtilities;
import com.ellaria.installation.installer.model.ModelUtilities;
import com.ellaria.installation.installer.model.project.Exclude;
import com.ellaria.installation.installer.model.project.Fileset;
import com.ellaria.installation.installer.model.project.GraphicalWizard;
import com.ellaria.installation.installer.model.project.Include;
import com.ellaria.installation.installer.model.project.Path;
import com.ellaria.installation.installer.model.project.PathEntry;
import com.ellaria.installation.installer.model.project.Project;
import com.ellaria.installation.installer.model.project.Property;
import com.ellaria.installation.installer.model.project.Target;
import com.ellaria.installation.installer.runtime.Install;
import com.ellaria.installation.installer.runtime.Uninstall;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.FileService;
import com.ellaria.installation.services.FileServiceFactory;
import com.ellaria.installation.services.ResourceServiceFactory;
import com.ellaria.installation.util.BootstrapUtilities;
import com.ellaria.installation.util.DeleteUtilities;
import com.ellaria.installation.util.FileUtilities;
import com.ellaria.installation.util.PropertyUtilities;
import com.ellaria.installation.util.SubstitutionUtilities;
import com.ellaria.installation.util.ZipUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * This class is the assembler for the installer (build-time)
 */
public class Assembler
{
    /**
     * Name of attribute for provided top-level directory.
     */
    public static final String                        PROP_DIRECTORY           = "directory";
    /**
     * Name of configuration attribute for resource path.
     */
    public static final String                        PROP_RESOURCE_PATH       = "resourcePath";
    /**
     * Name of configuration attribute for uninstaller resources.
     */
    public static final String                        PROP_UNINST_RESOURCE     = "uninstallerResource";
    /**
     * Name of attribute (property) for the current fileset ID.
     * When not given as a fileset property, the id of the fileset is used.
     */
    public static final String                        PROP_FILESET_ID          = "filesetID";
    
    /**
     * Platform identifiers compared with Target.getPlatform() in assembleClasses and
     * assembleInstaller to choose which jars to unpack; PLATFORM_WIN is also compared with the
     * build host's name from BootstrapUtilities and with the stored "TargetPlatform" value.
     */
    private static final String                       PLATFORM_AIX             = "AIX64";
    private static final String                       PLATFORM_SUN             = "SunOS64";
    private static final String                       PLATFORM_RHEL			   = "RHEL";
    private static final String                       PLATFORM_RHEL32          = "RHEL32";
    private static final String                       PLATFORM_WIN             = "win64";
    private static final String                       PLATFORM_HPUX64_1131     = "HPUX64_1131";
	private static final String                       PLATFORM_HPUX_IA         = "HPUX_IA";
    /**
     * Cross-platform target: assembleClasses unpacks no platform jar, and assembleInstaller builds
     * no native installer after writing the jar.
     */
    private static final String                       PLATFORM_JAR             = "jar";
    
    /**
     * Staging directory shared by every assemble step; whatever sits in it when assembleInstaller
     * zips it ends up in the installer jar, so it must be set by -t or setDefaults before any step
     * runs.
     */
    public static File                                sTempDir                 = null;                  // java.io.tmpdir
    /**
     * Set by the -DEV option; main uses it to pick the development library locations instead of
     * the staged ones.
     */
    private static boolean                            sDev                     = false;
    /**
     * Set by -skipFilesetGeneration; assembleFilesets reads it only when mGenOutput is true, which
     * holds for the Assembler created in main.
     */
    private static boolean                            sSkipFilesetGeneration   = false;
    /**
     * Set by -skipFilesetDeletion; when true the generated filesets.jar is not registered for
     * deletion at JVM exit.
     */
    private static boolean                            sSkipFilesetDeletion     = false;
    /**
     * Location overrides from -pathLib, -pathResource, -pathNative and -pathVcRedistr; null means
     * the built-in default is used.
     */
    private static String                             sPathLib                 = null;
    private static String                             sPathResource            = null;
    private static String                             sPathNative              = null;
    private static String                             sPathVcRedistr           = null;
    
    /**
     * Project definition loaded from the project file.
     */
    protected Project                                 mProject;
    
    /**
     * Created by assembleBuildProperties during assembleInstaller and passed to NativeInstaller
     * afterwards, so it is null until an installer has been assembled.
     */
    private Properties                                mBuildProperties;
    /**
     * Enables progress and warning messages on standard output; several missing-file warnings are
     * printed only when this is true.
     */
    private boolean                                   mGenOutput;
    
    /**
     * assemble the installer according the project file
     */
    public Assembler(URL pProjectFile)
        throws Exception
    {
        // Delegates with progress output turned off.
        this(pProjectFile, false);
    }
    
    /**
     * assemble the installer according the project file
     */
    public Assembler(URL pProjectFile, boolean pGenOutput)
        throws Exception
    {
        mGenOutput = pGenOutput;
        if (mGenOutput)
        {
            System.out.println("Loading project file");
        }
        // loadProject throws when the file does not validate, so a constructed Assembler always
        // holds a project model.
        mProject = loadProject(pProjectFile);
    }
    
    /**
     * load the project's definition
     * @param pURL
     * @return the project's definition
     * @throws FileNotFoundException
     * @throws JAXBException
     * @throws SAXException
     */
    Project loadProject(URL pURL)
        throws FileNotFoundException, JAXBException, SAXException
    {
        // create unmarshaller
        JAXBContext jc = JAXBContext.newInstance("com.ellaria.installation.installer.model.project");
        Unmarshaller u = jc.createUnmarshaller();
        SchemaFactory sf = SchemaFactory.newInstance(javax.xml.XMLConstants.W3C_XML_SCHEMA_NS_URI);
        // With the schema attached, a document that does not validate against project.xsd makes
        // unmarshal throw instead of yielding a partial model; the schema is read from the
        // classpath, not from disk.
        u.setSchema(sf.newSchema(new StreamSource(getClass().getResourceAsStream("/com/ellaria/installation/installer/model/project/project.xsd"))));
        return (Project) u.unmarshal(pURL);
    }
    
    /**
     * Executes a systems command and redirects stdout/stderr.
     * If the command interpreter is needed for the command, include it in the array of arguments.
     * e.g. { "cmd", "/c", "echo", "Hi" }
     * e.g. { "sh", "-c", "echo Hi" }
     * @param cmds The command to execute
     * @return The return code of the program
     */
    public static int executeCommand(String[] cmds)
    {
        // A null command returns -1 without starting a process; assembleInstaller treats any
        // nonzero result as failure.
        if (cmds == null)
        {
            return -1;
        }
        
        ProcessBuilder procBuilder = new ProcessBuilder();
        procBuilder.command(cmds);
        try
        {
            // Merging stderr into stdout lets one loop drain all the output; reading to end of
            // stream before waitFor keeps the child from stalling on a full pipe buffer.
            procBuilder.redirectErrorStream(true);
            Process p = procBuilder.start();
            
            byte[] block = new byte[2048];
            int count = 0;
            
            while ((count = p.getInputStream().read(block)) >= 0)
            {
                System.out.write(block, 0, count);
            }
            while ((count = p.getErrorStream().read(block)) >= 0)
            {
                System.err.write(block, 0, count);
            }
            
            // The read loops end only when the child closes its output, and waitFor then makes
            // sure it has ended, since exitValue throws for a process still running.
            p.waitFor();
            return p.exitValue();
        }
        catch (Exception e)
        {
            // Any IOException or InterruptedException is printed and falls through to the -1
            // result.
            e.printStackTrace();
        }
        
        return -1;
    }
    
    /**
     * Create the installer jar (runtime)
     * @param pTarget
     * @throws FileNotFoundException
     * @throws IOException
     * @throws JAXBException
     * @throws SAXException
     */
    public void assembleInstaller(Target pTarget)
        throws FileNotFoundException, IOException, JAXBException, SAXException
    {
        // Without a configured jar name it defaults to the executable name plus ".jar", e.g.
        // "out/setup" gives "out/setup.jar"; writing it back into the target means the model
        // marshalled by assembleModel and the later NativeInstaller both see this name.
        String jarFilename = pTarget.getJarfile();
        if (jarFilename == null)
        {
            jarFilename = pTarget.getExefile() + ".jar";
            pTarget.setJarfile(jarFilename);
        }
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jarFilename));
        List<Property> targetPropertyList = pTarget.getProperties();
        Map<String, String> propMap = new HashMap<String, String>();
        
        if (targetPropertyList != null)
        {
            for (Property p : targetPropertyList)
            {
                // Property names become lowercase keys, so the postInstallJarCommand lookup below
                // matches the name in any case.
                propMap.put(p.getName().toLowerCase(), p.getValue());
            }
        }
        // assembleClasses fills the temp directory from jars, and assembleModel creates the
        // _internal_ directory that the build properties and config steps write into.
        // assembleIconImage reads a png that only an unpacked jar can supply, so these calls must
        // stay in this order.
        assembleClasses(pTarget);
        assembleModel();
        assembleBuildProperties();
        assembleConfigFile(pTarget);
        
        if (mProject.getInstaller().getClasspath() != null)
        {
            // Extra jars from the project's installer classpath are unpacked into the same temp
            // directory as the runtime classes.
            assembleClasspath(mProject.getInstaller().getClasspath());
        }
        // Check if there is a Visual C++ SP1 Redistributable package to add in the jar
        boolean embedVsPackage = false;
        // Embedding is on by default for win64 targets. Any target property
        // embedDefaultVsRedistPackage with the value false (both compared ignoring case) turns it
        // off, and nothing turns it back on.
        if (PLATFORM_WIN.equalsIgnoreCase(pTarget.getPlatform()))
        {
            embedVsPackage = true;
            // Check if this feature has been cancelled
            for (Property p : pTarget.getProperties())
            {
                if ("embedDefaultVsRedistPackage".equalsIgnoreCase(p.getName()) 
                    && "false".equalsIgnoreCase(p.getValue()))
                {
                    embedVsPackage = false;
                }
            }
        }
        
        // Now, include the package
        if (embedVsPackage)
        {
            assembleVCRedistributablePackage(); // Include the package inside the installer
        }
        
        assembleIconImage();
        assembleInternalResourcesFromDisk();
        
        // Everything staged in the temp directory is written into the jar in one pass through
        // ZipUtilities.zip.
        ZipUtilities.zip(sTempDir.getAbsolutePath(), sTempDir, out);
        
        // The manifest naming Install as main class is added after the zipped content;
        // finalizeJarFile also closes the stream.
        finalizeJarFile(out, Install.class);
        out.close();
        
        String sPostJarCommand = propMap.get("postInstallJarCommand".toLowerCase()); 
        if(sPostJarCommand != null)
        {
        	// The command holds one argument per line. Example: "sh\r\n\t-c\r\n\techo Hi" becomes
        	// "sh\n\t-c\n\techo Hi" after line endings are unified, then "sh\n-c\necho Hi" once
        	// tabs after each line break are dropped, and splits into [sh, -c, echo Hi]. Only tabs
        	// right after a line break are removed, not spaces.
        	sPostJarCommand = sPostJarCommand.replace("\r\n", "\n");
        	sPostJarCommand = sPostJarCommand.replace("\r", "\n");
        	sPostJarCommand = sPostJarCommand.replaceAll("\\n\\t*", "\n");
        	String[] cmds = sPostJarCommand.split("\\n");
        	
        	System.out.println("Executing Post-Install Jar command " + Arrays.deepToString(cmds));
        	int ret = executeCommand(cmds);
        	// A nonzero exit code aborts the build before filesets.jar is produced and before the
        	// temp directory is removed.
        	if (ret != 0)
        	{
        		throw new IOException("Command failed with code " + ret);
        	}
        }
        
        // Filesets go into their own filesets.jar, written after the installer jar is closed, not
        // into the installer jar.
        assembleFilesets(pTarget); // Generate the filesets.jar file
        
        // The staging directory is removed here, so nothing after this point can read the staged
        // files.
        DeleteUtilities.delete(sTempDir.getAbsolutePath(), false);
        
        // Every platform other than the cross-platform jar target, including names that
        // assembleClasses does not recognise, gets a native installer built from the target and
        // the build properties.
        if (!PLATFORM_JAR.equals(pTarget.getPlatform()))
        {
            // native installer packager
            System.out.println("Creating native installer for " + pTarget.getPlatform());
            new NativeInstaller(pTarget, mBuildProperties);
            System.out.println("Done.");
        }
    }
    
    /**
     * copy the resources need for the uninstaller from the installer file to the uninstaller file
     * @param pSource
     * @param pUninstallerFile
     * @throws FileNotFoundException
     * @throws IOException
     */
    public void assembleUninstaller(File pSource, File pUninstallerFile)
        throws FileNotFoundException, IOException
    {
        JarFile sourceJar = new JarFile(pSource);
        JarOutputStream out = new JarOutputStream(new FileOutputStream(pUninstallerFile));
        // A fresh _internal_/dataRegistry holding only the install location is written first. All
        // other entries follow, except fileset and resource payloads, the manifest and signature
        // files, and a new manifest naming Uninstall as main class is written last.
        Properties prop = new Properties();
        prop.put("application.installLocation",
                 DataRegistryFactory.getDataRegistry().retrieveValue("application.installLocation"));
        serializeProperties(prop, out, "_internal_/dataRegistry");
        byte[] buf = new byte[10240];
        
        Enumeration<JarEntry> e = sourceJar.entries();
        while (e.hasMoreElements())
        {
            JarEntry je = e.nextElement();
            // skip filesets, resources, manifest file and signatures
            if (je.getName().startsWith("_filesets_")
                || je.getName().startsWith("_resources_")
                || (je.getName().startsWith("META-INF/")
                    && (je.getName().equals("META-INF/MANIFEST.MF")
                        || je.getName().toUpperCase().matches("META-INF/[^/]*\\.(SF|DSA|RSA)"))))
            {
                // Uppercasing makes the signature test case-insensitive: "META-INF/cert.rsa" and
                // "META-INF/APP.SF" are skipped, but "META-INF/sub/X.SF" is copied because [^/]*
                // does not cross a slash.
                continue;
            }
            InputStream in = sourceJar.getInputStream(je);
            // The entry read from the source jar carries the source's compressed size; resetting
            // it to -1 makes the output stream compute it, since a size that disagrees with the
            // recompressed data makes ZipOutputStream throw a ZipException.
            je.setCompressedSize(-1);
            out.putNextEntry(je);
            for (int read = in.read(buf); read > 0; read = in.read(buf))
            {
                out.write(buf, 0, read);
            }
            out.closeEntry();
        }
        sourceJar.close();
        // finalizeJarFile closes out, so no entry can be added after this call.
        finalizeJarFile(out, Uninstall.class);
    }
    
    /**
     * add the jars specified in the classpath in the installer's jar
     * @param pPath
     * @throws ZipException
     * @throws IOException
     */
    protected void assembleClasspath(Path pPath)
        throws ZipException, IOException
    {
        SwLogger.fine("" + pPath.getEntries().size() + " classpath entries");
        
        for (PathEntry entry : pPath.getEntries())
        {
            File f = new File(entry.getFile());
            SwLogger.fine("Packaging " + f.getAbsolutePath());
            // Only entries whose file name ends in .jar, in any case, are unpacked; others are
            // logged and otherwise ignored.
            if (f.getName().toLowerCase().endsWith(".jar"))
            {
                unpack(f);
                // Be sure to delete the manifest file and signatures
                File manifest = new File(sTempDir + "/META-INF/MANIFEST.MF");
                // finalizeJarFile writes its own META-INF/MANIFEST.MF, so a staged copy would
                // become a second entry of that name. Signature files of a signed jar no longer
                // match once its classes are repacked with others, which is why every .SF, .RSA
                // and .DSA file in the staged META-INF is deleted too.
                if (!manifest.delete())
                {
                    SwLogger.fine("Failed to delete " + manifest);
                }
                File[] contents = (new File(sTempDir + "/META-INF")).listFiles();
                if (contents != null)
                {
                    for (int i = 0; i < contents.length; i++)
                    {
                        String name = contents[i].getName().toUpperCase();
                        if (name.endsWith(".SF") || name.endsWith(".RSA") || name.endsWith(".DSA"))
                        {
                            if (!contents[i].delete())
                            {
                                SwLogger.fine("Failed to delete " + contents[i]);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * create the installer's jar file
     * @param pOutputFile
     * @param pMainClass
     * @throws IOException
     */
    protected void assembleJarFile(File pOutputFile, Class<?> pMainClass)
        throws IOException
    {
        if (mGenOutput)
        {
            System.out.println("Writing installer file");
        }
        Manifest m = new Manifest();
        m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        m.getMainAttributes().put(Attributes.Name.MAIN_CLASS, pMainClass.getName());
        
        // Unlike finalizeJarFile, the manifest is handed to the JarOutputStream constructor, so it
        // is written as the first entry; the stream is closed even when zipping fails.
        JarOutputStream out = new JarOutputStream(new FileOutputStream(pOutputFile), m);
        try
        {
            ZipUtilities.zip(sTempDir.getAbsolutePath(), sTempDir, out);
        }
        finally
        {
            out.close();
        }
    }
    
    /**
     * add the manifest in the jar generated
     * @param pJarOut
     * @param pMainClass
     * @throws IOException
     */
    protected void finalizeJarFile(JarOutputStream pJarOut, Class<?> pMainClass)
        throws IOException
    {
        if (mGenOutput)
        {
            System.out.println("Finalizing installer file");
        }
        Manifest m = new Manifest();
        m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        m.getMainAttributes().put(Attributes.Name.MAIN_CLASS, pMainClass.getName());
        
        // The manifest is appended as the last entry of an already filled stream and the stream is
        // then closed, so callers must write every other entry first and nothing afterwards.
        JarEntry je = new JarEntry("META-INF/MANIFEST.MF");
        pJarOut.putNextEntry(je);
        m.write(pJarOut);
        pJarOut.closeEntry();
        pJarOut.close();
    }
    
    /**
     * Helper method for serializing properties to a given entry in a JarOutputStream.
     * @param pProp
     * @param pJarOut
     * @param pResource
     * @throws IOException
     */
    protected void serializeProperties(Properties pProp,
                                       JarOutputStream pJarOut,
                                       String pResource)
        throws IOException
    {
        JarEntry je = new JarEntry(pResource);
        pJarOut.putNextEntry(je);
        // Properties.store writes a comment line with this text and a timestamp line before the
        // key=value lines; only the entry is closed, and the jar stream stays open for more
        // entries.
        pProp.store(pJarOut, "Generated by serializeProperties()");
        pJarOut.closeEntry();
    }
    
    /**
     * add the definition of the project in the installer's jar file
     * @throws FileNotFoundException
     * @throws IOException
     * @throws JAXBException
     * @throws SAXException
     */
    protected void assembleModel()
        throws FileNotFoundException, IOException, JAXBException, SAXException
    {
        File out = new File(sTempDir + "/_internal_/project");
        // The parent is found by cutting the file name off the absolute path, giving
        // "<temp>/_internal_/", the directory that later steps in assembleInstaller write into.
        File fileParent = new File(out.getAbsolutePath().substring(0, out.getAbsolutePath().length()
                                                                      - out.getName().length()));
        if (!fileParent.exists())
        {
            // A failed mkdirs is only logged; opening the FileOutputStream below then fails with
            // FileNotFoundException.
            if (!fileParent.mkdirs())
            {
                SwLogger.fine("Failed to create parent file");
            }
            else
            {
                SwLogger.fine("parent file created");
            }
        }
        // create marshaller
        JAXBContext context = JAXBContext.newInstance("com.ellaria.installation.installer.model.project");
        Marshaller m = context.createMarshaller();
        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        SchemaFactory sf = SchemaFactory.newInstance(javax.xml.XMLConstants.W3C_XML_SCHEMA_NS_URI);
        // Marshalling validates against the same schema as loading, so a model changed in memory,
        // such as the jar name set in assembleInstaller, must still conform or marshal throws.
        m.setSchema(sf.newSchema(new StreamSource(getClass().getResourceAsStream("/com/ellaria/installation/installer/model/project/project.xsd"))));
        
        FileOutputStream fout = new FileOutputStream(out);
        try
        {
            m.marshal(mProject, fout);
        }
        finally
        {
            fout.close();
        }
    }
    
    /**
     * add the properties used for the jar file building 
     * @throws FileNotFoundException
     * @throws IOException
     */
    protected void assembleBuildProperties()
        throws FileNotFoundException, IOException
    {
        // Each call replaces any earlier Properties object; the only key is installer.buildtime,
        // formatted as year/month/day hour:minute:second.millisecond in the local time zone.
        mBuildProperties = new Properties();
        mBuildProperties.setProperty("installer.buildtime",
                                     new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(new Date()));
        
        // Written inside the temp directory so it is packed into the installer jar, while
        // mBuildProperties keeps the same values for NativeInstaller.
        PropertyUtilities.writeOrdered(mBuildProperties, sTempDir + "/_internal_/buildProperties", "", false);
    }
    
    /**
     * Includes (recursively) and substitutes in place text files.
     * @param f the file to be included and/or substituted
     * @param pout the writer to which the result will be written
     */
    protected static void includeAndSubstitute(File f, PrintStream pout)
        throws FileNotFoundException, IOException
    {
        // Each line is trimmed, and empty lines and lines starting with # are dropped. A line
        // starting with % is a directive, of which only include is handled. Every other line gets
        // its $(NAME) references substituted, first from environment variables and then from
        // system properties, and is printed as one line.
        final char commentChar = '#';
        final char controlDirective = '%';
        final String include = "include";
        final String substStart = "$(";
        final String substEnd = ")";
        
        // A missing file prints a message and writes nothing, so a missing include target simply
        // leaves that part out of the output.
        if (!f.exists())
        {
            System.out.println("file not found: " + f.getName());
            return;
        }
        
        BufferedReader tmpReader = null;
        try
        {
            tmpReader = new BufferedReader(new FileReader(f));
            String line = tmpReader.readLine();
            while (line != null)
            {
                // strip leading and trailing spaces
                line = line.trim();
                // skip comments and empty lines
                if (line.length() > 0 && line.charAt(0) != commentChar)
                {
                    // directive line?:
                    if (line.charAt(0) == controlDirective)
                    {
                        // handle controls (include only,for the moment)
                        String s = line.substring(1).trim();
                        // Example: "% include common.cfg" trims to "include common.cfg", and the
                        // remaining "common.cfg" is resolved against the working directory, not
                        // the including file's directory. Included lines are written in place into
                        // the same stream. Files must not include each other in a cycle, as no
                        // record of visited files is kept.
                        if (s.startsWith(include))
                        {
                            includeAndSubstitute(new File(s.substring(include.length()).trim()),
                                                 pout);
                        }
                        else
                        {
                            System.out.println("Unrecognized control directive: " + line);
                        }
                    }
                    else
                    {
                        // other lines go through substitution and then to the target writer.
                        String out = SubstitutionUtilities.substitute(line, substStart, substEnd,
                                                                      System.getenv());
                        // The second pass runs over the output of the environment pass, so a
                        // reference already resolved from the environment is no longer there for
                        // system properties to replace.
                        pout.println(SubstitutionUtilities.substitute(out, substStart, substEnd,
                                                                      System.getProperties()));
                    }
                }
                // read the next line
                line = tmpReader.readLine();
            }
        }
        catch (Exception e)
        {
            // Read errors are printed and swallowed; lines already written stay in the output, and
            // the caller gets no exception.
            e.printStackTrace();
        }
        finally
        {
            if (tmpReader != null)
            {
                try
                {
                    tmpReader.close();
                }
                catch (IOException e)
                {}
            }
        }
    }
    
    /**
     * add the configuration file 
     * @param pTarget
     * @throws FileNotFoundException
     * @throws IOException
     */
    protected void assembleConfigFile(Target pTarget)
        throws FileNotFoundException, IOException
    {
        // Create or overwrite an already existing file
        File fout = new File(sTempDir + "/_internal_/installer.config");
        // The config entry is created first, even if left empty, so the jar carries
        // _internal_/installer.config whether or not the target names a config file; createNewFile
        // relies on the _internal_ directory made by assembleModel.
        if (!fout.exists() && !fout.createNewFile())
        {
            System.out.println("ERROR! Unable to create " + sTempDir + "/_internal_/installer.config");
            return;
        }
        String configFile = pTarget.getConfigfile();
        // A missing or nonexistent config file only produces a warning; the build goes on with the
        // empty file.
        if (configFile == null)
        {
            System.out.println("WARNING : No configuration file was provided for target "
                               + pTarget.getId());
            return;
        }
        File f = new File(configFile);
        if (!f.exists())
        {
            System.out.println("WARNING : Configuration file [" + configFile + "] for target "
                               + pTarget.getId() + " does not exist");
            return;
        }
        // The configuration passes through the same include and substitution rules as the project
        // file.
        PrintStream pout = new PrintStream(fout);
        Assembler.includeAndSubstitute(f, pout);
        pout.close();
    }
    
    /**
     * add the Visual C++ SP1 Redistributable package to the jar 
     * @throws FileNotFoundException
     * @throws IOException
     */
    protected void assembleVCRedistributablePackage()
        throws FileNotFoundException, IOException
    {
        final String redistPackageFile;
        if (sPathVcRedistr != null)
        {
            // The override gets a trailing slash so the file name can be appended, e.g.
            // "/opt/redist" gives "/opt/redist/vcredist_x64.exe"; the static field itself is
            // updated. Without an override, a fixed location is chosen by the build host's
            // platform, not the target's.
            if (!sPathVcRedistr.endsWith("/"))
            {
                sPathVcRedistr += "/";
            }
            redistPackageFile = sPathVcRedistr + "vcredist_x64.exe";
            System.out.println("Taking vcredistr from " + redistPackageFile);
        }
        else if (PLATFORM_WIN.equals(BootstrapUtilities.getPlatformName()))
        {
            redistPackageFile = "/rlsCOTS/msvsredist/win64/redist/vcredist_x64.exe";
        }
        else
        {
            redistPackageFile = "/scm/vobs/rlsCOTS/msvsredist/win64/redist/vcredist_x64.exe";
        }
        // Copy the file as _internal_/vcredist_x64.exe
        File f = new File(redistPackageFile);
        // A missing package only warns, and only when output is enabled; the installer is built
        // without it.
        if (f.exists())
        {
            File out = new File(sTempDir + "/_internal_/vcredist_x64.exe");
            FileUtilities.writeStreamToFile(new FileInputStream(f), out);
        }
        else
        {
            if (mGenOutput)
            {
                System.out.println("WARNING : Visual C++ SP1 Redistributable Package [" + redistPackageFile
                                   + "] does not exist");
            }
        }
    }
    
    /**
     * add the default icon image to the jar
     * @throws FileNotFoundException
     * @throws IOException
     */
    protected void assembleIconImage()
        throws FileNotFoundException, IOException
    {
        // The icon is looked for inside the temp directory, so it can only come from a jar
        // unpacked earlier; it is copied, not moved, so both copies end up packed.
        String iconImageFile = sTempDir + "/data/swift.png";
        File f = new File(iconImageFile);
        if (f.exists())
        {
            File out = new File(sTempDir + "/_internal_/swift.png");
            FileUtilities.writeStreamToFile(new FileInputStream(f), out);
        }
        else
        {
            if (mGenOutput)
            {
                System.out.println("WARNING : Icon image [" + iconImageFile + "] does not exist");
            }
        }
    }
    
    /**
     * copy the image visible in the wizard from the project's definition into the installer's jar
     * @throws FileNotFoundException
     * @throws IOException
     */
    protected void assembleInternalResourcesFromDisk()
        throws FileNotFoundException, IOException
    {
        GraphicalWizard gw = mProject.getInstaller().getGraphicalWizard();
        // Only a sidebar image named in the project's graphical wizard section is copied; it is
        // stored as _internal_/sidebarImage whatever its original file name.
        if (gw != null && gw.getSidebarImage() != null)
        {
            File f = new File(gw.getSidebarImage().getFilename());
            if (f.exists())
            {
                File out = new File(sTempDir + "/_internal_/sidebarImage");
                FileUtilities.writeStreamToFile(new FileInputStream(f), out);
            }
            else
            {
                if (mGenOutput)
                {
                    System.out.println("Warning: image file not found: " + f.getAbsolutePath());
                }
            }
        }
    }
    
    /**
     * package the Java classes for the installer
     * @param pTarget
     * @throws ZipException
     * @throws IOException
     */
    protected void assembleClasses(Target pTarget)
        throws ZipException, IOException
    {
        if (mGenOutput)
        {
            System.out.println("Packaging SwINS internal resources");
        }
        // Both base paths come from the data registry, where main stores them, and are joined to
        // jar names by plain concatenation, so they must end with a separator, e.g. "/opt/lib/" +
        // "swins-common.jar".
        final String jarPathLib = DataRegistryFactory.getDataRegistry().retrieveValue("JarPathLib");
        final String jarPathNative = DataRegistryFactory.getDataRegistry().retrieveValue("JarPathNative");
        unpack(new File(jarPathLib + "swins-common.jar"));
        unpack(new File(jarPathLib + "swins-runtime.jar"));
        // The manifest unpacked from the common and runtime jars is removed now and again after
        // the platform jars, so no unpacked manifest is left to clash with the one finalizeJarFile
        // writes.
        DeleteUtilities.delete(sTempDir + "/META-INF/MANIFEST.MF", false);
        SwLogger.finest("IN ASSEMBLE CLASSES");
        // Each platform adds its native jar plus either the win64 or the unix jar. Matching is
        // exact and case-sensitive, and a platform not listed here gets only the common and
        // runtime jars.
        if (PLATFORM_WIN.equals(pTarget.getPlatform()))
        {
            unpack(new File(jarPathLib + "swins-win64.jar"));
            unpack(new File(jarPathNative + "swins-native-win64.jar"));
        }
        else if (PLATFORM_SUN.equals(pTarget.getPlatform()))
        {
            unpack(new File(jarPathNative + "swins-native-SunOS64.jar"));
            unpack(new File(jarPathLib + "swins-unix.jar"));
        }
        else if (PLATFORM_RHEL.equals(pTarget.getPlatform()))
        {
            unpack(new File(jarPathNative + "swins-native-RHEL.jar"));
            unpack(new File(jarPathLib + "swins-unix.jar"));
        }
        else if(PLATFORM_RHEL32.equals(pTarget.getPlatform()))
        {
        	unpack(new File(jarPathNative + "swins-native-RHEL32.jar"));
            unpack(new File(jarPathLib + "swins-unix.jar"));
        }
        else if (PLATFORM_AIX.equals(pTarget.getPlatform()))
        {
            unpack(new File(jarPathLib + "swins-unix.jar"));
            unpack(new File(jarPathNative + "swins-native-AIX64.jar"));
        }
        else if (PLATFORM_HPUX64_1131.equals(pTarget.getPlatform()))
        {
            unpack(new File(jarPathLib + "swins-unix.jar"));
            unpack(new File(jarPathNative + "swins-native-HPUX64_1131.jar"));
        }
        else if (PLATFORM_HPUX_IA.equals(pTarget.getPlatform()))
        {
        	unpack(new File(jarPathLib + "swins-unix.jar"));
        	unpack(new File(jarPathNative + "swins-native-HPUX_IA.jar"));
        }
        else if (PLATFORM_JAR.equals(pTarget.getPlatform()))
        {
            // Cross platform installer, so no native jar file
        }
        DeleteUtilities.delete(sTempDir + "/META-INF/MANIFEST.MF", false);
    }
    
    /**
     * add the filesets in the Jar file (includes generation + filesets filtering logic)
     * @param pTarget
     * @throws FileNotFoundException
     * @throws IOException
     */
    protected void assembleFilesets(Target pTarget)
        throws FileNotFoundException, IOException
    {
        if (mGenOutput)
        {
            // The skip flag is only consulted when output is enabled; if set, the method returns
            // before filesets.jar is created.
            if (sSkipFilesetGeneration)
            {
                System.out.println("WARNING: Skipping the packaging application of files");
                return;
            }
            System.out.println("Packaging application files");
        }
        // Create a temporary file in which we will store the filesets that are in the XML project file
        File filesetsJar = new File(new File(pTarget.getExefile()).getParent(), "filesets.jar");
        // filesets.jar goes in the directory of the executable file; when the executable name has
        // no directory part, getParent is null and the file lands in the working directory.
        JarOutputStream pJarOut = new JarOutputStream(new FileOutputStream(filesetsJar));
        // One directory set is shared by all filesets, so a directory contributed by several
        // filesets becomes a single jar entry; files get no such check, so each file path must
        // come from one fileset only.
        Set<String> dirSet = new HashSet<String>();
        
        for (Fileset files : mProject.getFiles().getFilesets())
        {
            // A condition that throws leaves conditions false, so that fileset is skipped with an
            // error logged and the build continues.
            boolean conditions = false;
            try
            {
                conditions = AdapterUtilities.evaluate(AdapterUtilities.getEntryCondition(files));
            }
            catch (Exception e)
            {
                System.out.println("Error while evaluating conditions for fileset '" + files.getId()
                                   + "'\n");
                SwLogger.severe("Exception in assembleFilesets()", e);
            }
            // Only the files belonging to this target will be considered.
            if (conditions)
            {
                assembleFileset(files, pJarOut, dirSet);
            }
        }
        pJarOut.close();
        // With deletion enabled the jar is only removed when the JVM exits, so it stays on disk
        // for the rest of this run.
        if (!sSkipFilesetDeletion)
        {
            filesetsJar.deleteOnExit();
        }
    }
    
    /**
     * add a fileset in a jar. 
     * @param pFileset
     * @param pJarOut
     * @param dirSet
     * @throws FileNotFoundException
     * @throws IOException
     */
    protected void assembleFileset(Fileset pFileset, JarOutputStream pJarOut, Set<String> dirSet)
        throws FileNotFoundException, IOException
    {
        AbstractFilesetHandler cf = null;
        String className = pFileset.getClassname();
        if (className == null)
        {
            // A fileset with no class name is processed by DefaultFilesetHandler.
            className = DefaultFilesetHandler.class.getName();
        }
        SwLogger.finest("Using class " + className);
        // Properties set explicitly on the fileset win; the fileset's own id, directory, resource
        // path and uninstaller flag only fill keys that are absent. Example: a fileset with id
        // "core" and a filesetID property "base" keeps "base".
        Map<String, String> prop = AdapterUtilities.populatePropertyMap(pFileset.getProperties());
        if (!prop.containsKey(PROP_FILESET_ID))
        {
            prop.put(PROP_FILESET_ID, pFileset.getId());
        }
        if (!prop.containsKey(PROP_DIRECTORY))
        {
            prop.put(PROP_DIRECTORY, pFileset.getDirectory());
        }
        if (!prop.containsKey(PROP_RESOURCE_PATH))
        {
            prop.put(PROP_RESOURCE_PATH, pFileset.getResourcePath());
        }
        if (!prop.containsKey(PROP_UNINST_RESOURCE))
        {
            prop.put(PROP_UNINST_RESOURCE,
                     Boolean.toString(pFileset.isUninstallerResource()));
        }
        List<String> includes;
        // An empty include or exclude list becomes null, which DefaultFilesetHandler reads as no
        // filter.
        if (pFileset.getIncludes() == null || pFileset.getIncludes().size() == 0)
        {
            includes = null;
        }
        else
        {
            includes = new ArrayList<String>(pFileset.getIncludes().size());
            for (Include i : pFileset.getIncludes())
            {
                includes.add(i.getPattern());
            }
        }
        List<String> excludes;
        if (pFileset.getExcludes() == null || pFileset.getExcludes().size() == 0)
        {
            excludes = null;
        }
        else
        {
            excludes = new ArrayList<String>(pFileset.getExcludes().size());
            for (Exclude e : pFileset.getExcludes())
            {
                excludes.add(e.getPattern());
            }
        }
        try
        {
            // Instantiation and processing share one catch, so any exception from the handler,
            // including a missing source directory or an invalid pattern, is logged and rethrown
            // as an IOException naming the fileset, which ends assembleInstaller.
            cf = (AbstractFilesetHandler) AdapterUtilities.instantiate(className, prop);
            cf.setIncludes(includes);
            cf.setExcludes(excludes);
            cf.setHelper(new DefaultHelper(pJarOut, dirSet));
            cf.process();
        }
        catch (Exception e)
        {
            SwLogger.severe("Unable to instantiate " + className, e);
            throw new IOException("Unable to process fileset " + pFileset.getId(), e);
        }
    }
    
    /**
     * normalize a path (replace all '\' by a '/' and collapse repeated separators)
     * @param pPath
     * @return the same path but with only '/'
     */
    protected static String normalizePath(String pPath)
    {
        // Runs of slashes or backslashes collapse into one '/', e.g. a\\b//c becomes a/b/c;
        // leading and trailing separators are kept as a single '/'. Null or empty input gives "".
        if (pPath == null || pPath.equals(""))
        {
            return "";
        }
        StringBuffer sb = new StringBuffer(pPath.length());
        char last = ' ';
        for (int i = 0; i < pPath.length(); i++)
        {
            char c = pPath.charAt(i);
            if (c == '\\' || c == '/')
            {
                if (last != '/')
                {
                    sb.append('/');
                }
                last = '/';
            }
            else
            {
                sb.append(c);
                last = c;
            }
        }
        return sb.toString();
    }
    
    /**
     * normalize a directory path, ending it with a '/'
     * @param pDirectory
     * @return the path normalized
     */
    protected static String normalizeDir(String pDirectory)
    {
        // Same collapsing as normalizePath plus a trailing '/' when missing, e.g. "app\bin"
        // becomes "app/bin/" and "app/" stays "app/". Null or empty stays "", so a missing
        // resource path puts entries at the root of their area.
        if (pDirectory == null || pDirectory.equals(""))
        {
            return "";
        }
        StringBuffer sb = new StringBuffer(pDirectory.length() + 1);
        char last = ' ';
        for (int i = 0; i < pDirectory.length(); i++)
        {
            char c = pDirectory.charAt(i);
            if (c == '\\' || c == '/')
            {
                if (last != '/')
                {
                    sb.append('/');
                }
                last = '/';
            }
            else
            {
                sb.append(c);
                last = c;
            }
        }
        if (last != '/')
        {
            sb.append('/');
        }
        return sb.toString();
    }
    
    /**
     * Default helper to use with the default file set handler.
     */
    protected static class DefaultHelper
        implements Helper
    {
        /**
         * The zip stream and directory set are owned by assembleFilesets and shared by the helpers
         * of every fileset in one filesets.jar.
         */
        private ZipOutputStream mZipOut;
        private Set<String> mDirSet;
        
        public DefaultHelper(ZipOutputStream pZipOut, Set<String> pDirSet)
        {
            mZipOut = pZipOut;
            mDirSet = pDirSet;
        }
        
        @Override
        public void addDirectory(String pResourceName, boolean pUninstallerResource, int pPermission)
            throws IOException
        {
            // Uninstaller resources go under _resources_/, all others under _filesets_/, e.g.
            // "app\bin" for a normal fileset becomes "_filesets_/app/bin/".
            String root = pUninstallerResource ? "_resources_/" : "_filesets_/";
            String entryName = root + normalizeDir(pResourceName);
            
            // Set.add returns false for a name already written, so a directory seen again, from
            // this fileset or another, is skipped instead of being written twice, which
            // ZipOutputStream would reject.
            if (!mDirSet.add(entryName))
            {
                return; // a directory with the name exists !
            }
            SwLogger.finer("Adding directory " + entryName);
            
            ZipEntry ze = new ZipEntry(entryName);
            // The permission value is stored on the entry through ZipUtilities before the entry is
            // opened.
            ZipUtilities.savePermissions(ze, pPermission);
            
            mZipOut.putNextEntry(ze);
            mZipOut.closeEntry();
        }
        
        @Override
        public void addFile(String pResourceName,
                            boolean pUninstallerResource,
                            int pPermission,
                            InputStream pData)
            throws IOException
        {
            String root = pUninstallerResource ? "_resources_/" : "_filesets_/";
            // Same root choice as addDirectory but without a trailing slash, e.g.
            // "app//bin/run.sh" as an uninstaller resource becomes "_resources_/app/bin/run.sh".
            String entryName = root + normalizePath(pResourceName);
            
            SwLogger.finer("Adding file      " + entryName);
            
            byte[] buf = new byte[10240];
            
            ZipEntry ze = new ZipEntry(entryName);
            ZipUtilities.savePermissions(ze, pPermission);
            
            mZipOut.putNextEntry(ze);
            
            // pData is read to end of stream and closed here, so addFile takes over the caller's
            // stream; the entry is closed after the data so its size and CRC come from the written
            // bytes.
            BufferedInputStream in = new BufferedInputStream(pData);
            for (int len = in.read(buf); len > 0; len = in.read(buf))
            {
                mZipOut.write(buf, 0, len);
            }
            in.close();
            mZipOut.closeEntry();
        }
    }
    
    /**
     * Default file set handler.
     * This set handler build upon regular expressions.
     */
    public static class DefaultFilesetHandler
        extends AbstractFilesetHandler
    {
        protected static enum RegExpStyle
        {
            NONE, // No regexp, just strings to match
            JAVA, // Java style regexp
            ANT } // ant style regexp
        
        /**
         * Host file service used for chmod-style permissions; the compiled pattern lists stay null
         * when no patterns were given, meaning no filter.
         */
        private FileService        mFS;
        private RegExpStyle        mRegExpStyle     = RegExpStyle.JAVA;
        private List<Pattern>      mIncludesPatterns;
        private List<Pattern>      mExcludesPatterns;
        private boolean            mBuiltForWindowsOnUnix;
        
        public DefaultFilesetHandler()
        {
            // The Windows-on-other-host flag depends on the TargetPlatform value that main stores
            // before assembly; when no value is stored it is false and host permissions are used.
            mFS = FileServiceFactory.newInstance().getFileService();
            // check if the installer is built on Unix for a Windows target platform, in order to correctly 
            // set the Windows standard permissions
            mBuiltForWindowsOnUnix = DataRegistryFactory.getDataRegistry().isValueStored("TargetPlatform")
                                     && DataRegistryFactory.getDataRegistry().retrieveValue("TargetPlatform").equals(Assembler.PLATFORM_WIN)
                                     && !BootstrapUtilities.getPlatformName().equals(Assembler.PLATFORM_WIN);
        }
        
        @Override
        public void process()
            throws IOException
        {
            // A null or empty resource path becomes "" and any other ends in '/', so resource
            // names can be built by concatenation, e.g. "app" becomes "app/" and with "bin/run.sh"
            // gives "app/bin/run.sh".
            mResourcePath = Assembler.normalizeDir(mResourcePath);
            SwLogger.fine("------------------------------------------------");
            SwLogger.fine("Fileset ID [" + mFilesetID + "]");
            if (mIncludes != null)
            {
                SwLogger.fine("Includes (RegExp style : " + mRegExpStyle + ")");
                for (String s : mIncludes)
                {
                    SwLogger.fine("  " + s);
                }
            }
            if (mExcludes != null)
            {
                SwLogger.fine("Excludes (RegExp style : " + mRegExpStyle + ")");
                for (String s : mExcludes)
                {
                    SwLogger.fine("  " + s);
                }
            }
            SwLogger.fine("Properties");
            SwLogger.fine("  mDirectory           = " + mDirectory);
            SwLogger.fine("  mResourcePath        = " + mResourcePath);
            SwLogger.fine("  mUninstallerResource = " + mUninstallerResource);
            SwLogger.fine("------------------------------------------------");
            
            File srcDir = new File(mDirectory);
            // A missing source directory throws here, before any entry of this fileset is written.
            if (!srcDir.exists() || !srcDir.isDirectory())
            {
                throw new IOException(srcDir.getAbsolutePath() + " is not a directory");
            }
            
            // Build the list of regular expression
            if (mIncludes == null || mIncludes.size() == 0)
            {
                mIncludesPatterns = null;
            }
            else
            {
                // Each pattern is converted by adaptRegExp for the current style and compiled once
                // per process call; an invalid one makes Pattern.compile throw
                // PatternSyntaxException.
                mIncludesPatterns = new ArrayList<Pattern>(mIncludes.size());
                for (String s : mIncludes)
                {
                    mIncludesPatterns.add(Pattern.compile(adaptRegExp(s, mRegExpStyle)));
                }
            }
            if (mExcludes == null || mExcludes.size() == 0)
            {
                mExcludesPatterns = null;
            }
            else
            {
                mExcludesPatterns = new ArrayList<Pattern>(mExcludes.size());
                for (String s : mExcludes)
                {
                    mExcludesPatterns.add(Pattern.compile(adaptRegExp(s, mRegExpStyle)));
                }
            }
            
            // The walk starts with an empty relative path, so patterns are matched against paths
            // relative to the fileset directory, such as "bin/run.sh", never against the resource
            // path or an absolute path.
            process_recurse("", srcDir.listFiles());
        }
        
        /**
         * Test if a string matches at least on of the regular expressions.
         * @param pString the string to test
         * @param pPatterns a list of patterns
         * @return <code>true</code> if at least one of the patterns
         *         matched, <code>false</code> otherwise.
         */
        protected boolean matchesAtLeastOne(String pString, List<Pattern> pPatterns)
        {
            // Matcher.matches needs the whole string to match, so "\.jar" does not match
            // "lib/a.jar" while ".*\.jar" does.
            for (Pattern p : pPatterns)
            {
                if (p.matcher(pString).matches())
                {
                    return true;
                }
            }
            return false;
        }
        
        public void process_recurse(String pDir, File[] pContents)
            throws IOException
        {
            // listFiles returns null for an unreadable directory or an I/O error, which is handled
            // like an empty directory.
            if (pContents == null)
            {
                return;
            }
            for (int i = 0; i < pContents.length; i++)
            {
                String current = pDir + pContents[i].getName();
                
                if (pContents[i].isDirectory())
                {
                    // Directory paths get a trailing '/', e.g. "bin/", so patterns can tell
                    // directories from files.
                    current += "/";
                    if (checkDir_recurse(current, pContents[i].listFiles()))
                    {
                        // The directory entry is written before its contents; siblings come in
                        // listFiles order, which is not guaranteed.
                        addEntry(mResourcePath + current, pContents[i]);
                        process_recurse(current, pContents[i].listFiles());
                    }
                }
                else
                {
                    // If there are no includes patterns, all files are included
                    // except if there is some exclude patterns
                    // If there are includes patterns, only match are included
                    if ((mExcludesPatterns == null || !matchesAtLeastOne(current, mExcludesPatterns))
                        && (mIncludesPatterns == null || matchesAtLeastOne(current, mIncludesPatterns)))
                    {
                        // A file is written when no exclude matches and, if includes exist, at
                        // least one include matches.
                        addEntry(mResourcePath + current, pContents[i]);
                    }
                }
            }
        }
        
        public boolean checkDir_recurse(String pDir, File[] pContents)
            throws IOException
        {
            // A matching exclude drops the directory together with everything below it.
            if (mExcludesPatterns != null && matchesAtLeastOne(pDir, mExcludesPatterns))
            {
                return false;
            }
            // With no includes, or an include matching the directory path itself, the directory is
            // kept outright.
            if (mIncludesPatterns == null || matchesAtLeastOne(pDir, mIncludesPatterns))
            {
                return true;
            }
            else
            {
                if (pContents == null)
                {
                    return false;
                }
                // Otherwise the directory is kept only if some descendant file would be included,
                // searched depth-first and stopping at the first hit. Example with Java include
                // "bin/.*\.sh": "bin/" does not match, but "bin/run.sh" does, so "bin/" is kept;
                // "doc/" holding only "doc/a.txt" is dropped.
                for (int i = 0; i < pContents.length; i++)
                {
                    String current = pDir + pContents[i].getName();
                    if (pContents[i].isDirectory())
                    {
                        if (checkDir_recurse(current + "/", pContents[i].listFiles()))
                        {
                            return true;
                        }
                    }
                    else
                    {
                        if ((mExcludesPatterns == null || !matchesAtLeastOne(current, mExcludesPatterns))
                            && (mIncludesPatterns == null || matchesAtLeastOne(current, mIncludesPatterns)))
                        {
                            return true;
                        }
                    }
                }
                return false;
            }
        }
        
        public void addEntry(String pResourceName, File pFile)
            throws IOException
        {
            int perm;
            
            // for windows files set appropriate perms if the installer is built on Unix but the target is Windows
            if (mBuiltForWindowsOnUnix)
            {
                // For a Windows target built on another host, fixed values are chosen from whether
                // the entry is a directory and whether the file is writable, instead of the host's
                // chmod permissions.
                if (pFile.isDirectory())
                {
                    perm = 16;
                }
                else
                {
                    if (!pFile.canWrite())
                    {
                        perm = 1;
                    }
                    else
                    {
                        perm = 128;
                    }
                }
            }
            else
            {
                // file service only handles chmod permissions
                perm = mFS.getPermissions(pFile.getAbsolutePath());
            }
            
            // Entries that are neither directories nor regular files are not added.
            if (pFile.isDirectory())
            {
                mHelper.addDirectory(pResourceName, mUninstallerResource, perm);
            }
            else if (pFile.isFile())
            {
                // The FileInputStream opened here is closed by addFile after copying.
                mHelper.addFile(pResourceName, mUninstallerResource, perm, new FileInputStream(pFile));
            }
        }
        
        /**
         * Set the RegExpStyle
         * @param pRegExpStyle
         */
        public void setRegExpStyle(String pRegExpStyle)
        {
            // Any value other than "none" or "ant", ignoring case and including null, selects Java
            // style; process compiles the patterns, so the style has to be set before process
            // runs.
            if ("none".equalsIgnoreCase(pRegExpStyle))
            {
                mRegExpStyle = RegExpStyle.NONE;
            }
            else if ("ant".equalsIgnoreCase(pRegExpStyle))
            {
                mRegExpStyle = RegExpStyle.ANT;
            }
            else
            {
                mRegExpStyle = RegExpStyle.JAVA;
            }
        }
        
        /**
         * Escapes characters that have a special meaning in Java regular expressions.
         * Those characters are
         *  $ ( ) * + . ? [ ] ^ { } | \
         * @param s a string to escape
         * @return the escaped string.
         */
        protected static String escapeRegExp(String s)
        {
            // Each listed character gets a backslash, e.g. "a.b(1)" becomes "a\.b\(1\)";
            // characters such as '/' and '-' are left alone.
            if (s == null)
            {
                return null;
            }
            StringBuffer sb = new StringBuffer(s.length());
            for (int i = 0; i < s.length(); i++)
            {
                char c = s.charAt(i);
                if (c == '$' || c == '(' || c == ')' || c == '*' || c == '+' || c == '.' || c == '?'
                    || c == '[' || c == ']' || c == '^' || c == '{' || c == '}' || c == '|'
                    || c == '\\')
                {
                    sb.append('\\');
                }
                sb.append(c);
            }
            return sb.toString();
        }
        
        /**
         * Transforms a regular expression from the given style to the Java style.
         * @param pRegExp the regular expression to be adapted,
         *                left untouched if pRegExpStyle is JAVA.
         * @param pRegExpStyle indicated how the regexp is to be interpreted
         * @return the adapted regular expression in the java style.
         */
        protected static String adaptRegExp(String pRegExp, RegExpStyle pRegExpStyle)
        {
            switch (pRegExpStyle)
            {
                // NONE example: "docs/" becomes "docs/.*", matching everything below docs at any
                // depth, while "a.txt" becomes "a\.txt" and matches only that path.
                case NONE:
                    // Match the string and if the pattern represents a directory,
                    // match all files within recursively
                    String res = escapeRegExp(pRegExp);
                    return (res.endsWith("/") ? res + ".*" : res);
                case ANT:
                    return escapeRegExp(pRegExp).replace("\\*\\*/", "([^/]*/)*").replace("\\*",
                                                                                         "[^/]*").replace("\\?",
                                                                                                          "[^/]");
            }
            return pRegExp; // RegExpStyle.JAVA
        }
    }
    
    /**
     * unpack a zip file into the temporary directory
     * @param pZipFile
     * @throws ZipException
     * @throws IOException
     */
    protected static void unpack(File pZipFile)
        throws ZipException, IOException
    {
        // Extraction targets sTempDir, so setDefaults or -t must have set it; a missing zip only
        // logs a warning and the build continues without its content.
        SwLogger.fine("Unpacking zipfile " + pZipFile);
        if (pZipFile.exists())
        {
            ZipUtilities.unzip(sTempDir.getAbsolutePath(), new ZipFile(pZipFile));
        }
        else
        {
            SwLogger.warning("Zipfile " + pZipFile + " not found");
        }
    }
    
    /**
     * Main method - used to generate an installer
     * @param pArgs arguments passed to the program.
     * @throws Exception
     */
    public static void main(String[] pArgs)
        throws Exception
    {
        // Fewer than two arguments print usage and exit with status 1, since usage never returns.
        if (pArgs.length < 2)
        {
            usage();
        }
        
        // Full logging when the environment variable SWINS_CONSOLE_DEBUG is set, otherwise only
        // warnings and above.
        if (System.getenv("SWINS_CONSOLE_DEBUG") == null && !sDev)
        {
            SwLogger.setDefaultLogLevel(SwLogger.Level.WARNING);
        }
        else
        {
            SwLogger.setDefaultLogLevel(SwLogger.Level.ALL);
        }
        
        // processArgs must run before setDefaults so that a -t directory is kept instead of a
        // generated one.
        File projectFile = processArgs(pArgs);
        setDefaults();
        
        // Strip comments inside the xml project file and perform substitution
        File substitutedProject = new File(sTempDir + "/installer.subst.xml");
        // The project file goes through includeAndSubstitute into a copy in the staging directory,
        // so $(NAME) references and % include directives work in it; the copy is deleted right
        // after loading so it is not packed into the installer jar.
        PrintStream pout = new PrintStream(substitutedProject);
        includeAndSubstitute(projectFile, pout);
        pout.close();
        
        Assembler a = new Assembler(substitutedProject.toURI().toURL(), true);
        if (!substitutedProject.delete())
        {
            SwLogger.fine("Failed to delete " + substitutedProject);
        }
        
        // The second argument is the target id looked up in the loaded project; if none is found
        // the run ends with status 2. Otherwise its platform is stored as TargetPlatform, which
        // DefaultFilesetHandler reads when constructed and the non-Windows staged native path
        // below is built from.
        String target = pArgs[1];
        Target projectTarget = ModelUtilities.getTarget(a.mProject, target);
        if (projectTarget == null)
        {
            System.out.println("Project contains no targets to build");
            System.exit(2);
        }
        
        // Store the target platform for later lookups
        DataRegistryFactory.getDataRegistry().storeValue("TargetPlatform",
                                                         projectTarget.getPlatform());
        // Check if we have a 32 bits JRE
        String bitModel = System.getProperty("sun.arch.data.model");
        // Only a warning; the build continues on a 32-bit JRE.
        if ("32".equals(bitModel))
        {
            System.out.println("WARNING: current executing JRE is 32 bits version. This is not supported on current SwINS version");
        }
        // Register all resources from the default location to the current ResourceService instance
        if (sDev)
        {
            // Default library and resource locations are picked from the development or staged
            // trees by the build host's platform; -pathLib, -pathNative and -pathResource below
            // can override them.
            if (PLATFORM_WIN.equals(BootstrapUtilities.getPlatformName()))
            {
                ResourceServiceFactory.getResourceService().addDirToResourceSearchPath(new File("/srcSHARE4/swinsr/lib/win64"));
                DataRegistryFactory.getDataRegistry().storeValue("JarPathLib", "/srcSHARE4/swinsr/lib/JAVA/");
                DataRegistryFactory.getDataRegistry().storeValue("JarPathNative", "/srcSHARE4/swinsr/sources/jarBuilding/");
            }
            else
            {
                ResourceServiceFactory.getResourceService().addDirToResourceSearchPath(new File("/scm/vobs/srcSHARE4/swinsr/lib/",
                                                                                                BootstrapUtilities.getPlatformName()));
                DataRegistryFactory.getDataRegistry().storeValue("JarPathLib", "/scm/vobs/srcSHARE4/swinsr/lib/JAVA/");
                DataRegistryFactory.getDataRegistry().storeValue("JarPathNative", "/scm/vobs/srcSHARE4/swinsr/sources/jarBuilding/");
            }
        }
        else
        {
            if (PLATFORM_WIN.equals(BootstrapUtilities.getPlatformName()))
            {
                ResourceServiceFactory.getResourceService().addDirToResourceSearchPath(new File("/stgSHARE4/swinsr/win64/lib"));
                DataRegistryFactory.getDataRegistry().storeValue("JarPathLib", "/stgSHARE4/swinsr/JAVA/lib/");
                DataRegistryFactory.getDataRegistry().storeValue("JarPathNative", "/stgSHARE4/swinsr/win64/lib/");
            }
            else
            {
                ResourceServiceFactory.getResourceService().addDirToResourceSearchPath(new File("/scm/vobs/stgSHARE4/swinsr/"
                                                                                                 + BootstrapUtilities.getPlatformName()
                                                                                                 + "/lib"));
                DataRegistryFactory.getDataRegistry().storeValue("JarPathLib", "/scm/vobs/stgSHARE4/swinsr/JAVA/lib/");
                DataRegistryFactory.getDataRegistry().storeValue("JarPathNative",
                                                                 "/scm/vobs/stgSHARE4/swinsr/"
                                                                     + DataRegistryFactory.getDataRegistry().retrieveValue("TargetPlatform")
                                                                     + "/lib/");
            }
        }
        
        if (sPathLib != null)
        {
            // A trailing slash is added because assembleClasses appends jar names directly, e.g.
            // "-pathLib /opt/lib" leads to "/opt/lib/swins-common.jar".
            if (!sPathLib.endsWith("/"))
            {
                sPathLib += "/";
            }
            System.out.println("Overriding JarPathLib with " + sPathLib);
            DataRegistryFactory.getDataRegistry().storeValue("JarPathLib", sPathLib);
        }
        if (sPathNative != null)
        {
            if (!sPathNative.endsWith("/"))
            {
                sPathNative += "/";
            }
            System.out.println("Overriding JarPathNative with " + sPathNative);
            DataRegistryFactory.getDataRegistry().storeValue("JarPathNative", sPathNative);
        }
        if (sPathResource != null)
        {
            // This path has a trailing slash removed instead, and is registered by a further
            // addDirToResourceSearchPath call after the default one.
            if (sPathResource.endsWith("/"))
            {
                sPathResource = sPathResource.substring(0, sPathResource.length() - 1);
            }
            ResourceServiceFactory.getResourceService().addDirToResourceSearchPath(new File(sPathResource));
        }
        a.assembleInstaller(projectTarget);
    }
    
    /**
     * Sets default values
     * @throws IOException 
     */
    public static void setDefaults()
        throws IOException
    {
        // A directory given by -t is kept; otherwise a new one under java.io.tmpdir is named after
        // the current time in milliseconds, so successive runs get distinct directories.
        if (sTempDir == null)
        {
            sTempDir = new File(new File(System.getProperty("java.io.tmpdir")),
                                String.valueOf(System.currentTimeMillis()));
        }
        SwLogger.info("Using temp dir as " + sTempDir.getAbsolutePath());
        // mkdirs returns false when the directory already exists, as with an existing -t
        // directory; that is only logged and then no deleteOnExit is registered. deleteOnExit
        // cannot remove a directory that still has contents, but assembleInstaller deletes the
        // staging directory itself.
        if (!sTempDir.mkdirs())
        {
            SwLogger.fine("Failed to create " + sTempDir);
        }
        else
        {
            sTempDir.deleteOnExit(); // As a courtesy
        }
    }
    
    static File processArgs(String[] pArgs)
        throws MalformedURLException
    {
        // pArgs[0] is the project file and pArgs[1] the target id read by main; options start at
        // index 2. Example: "proj.xml win64 -t /tmp/work -DEV" gives the options ["-t",
        // "/tmp/work", "-DEV"], setting sTempDir and sDev. Value options consume the next
        // argument, and unrecognised options are ignored.
        File projectFile = new File(pArgs[0]);
        
        if (pArgs.length > 2)
        {
            String[] optionalArgs = new String[pArgs.length - 2];
            System.arraycopy(pArgs, 2, optionalArgs, 0, pArgs.length - 2);
            
            for (int i = 0; i < optionalArgs.length; i++)
            {
                if (optionalArgs[i].equals("-t"))
                {
                    sTempDir = new File(optionalArgs[++i]);
                }
                else if (optionalArgs[i].equals("-DEV"))
                {
                    sDev = true;
                }
                else if (optionalArgs[i].equals("-skipFilesetGeneration"))
                {
                    sSkipFilesetGeneration = true;
                }
                else if (optionalArgs[i].equals("-skipFilesetDeletion"))
                {
                    sSkipFilesetDeletion = true;
                }
                else if (optionalArgs[i].equals("-pathLib"))
                {
                    ++i;
                    sPathLib = optionalArgs[i];
                }
                else if (optionalArgs[i].equals("-pathNative"))
                {
                    ++i;
                    sPathNative = optionalArgs[i];
                }
                else if (optionalArgs[i].equals("-pathResource"))
                {
                    ++i;
                    sPathResource = optionalArgs[i];
                }
                else if (optionalArgs[i].equals("-pathVcRedistr"))
                {
                    ++i;
                    sPathVcRedistr = optionalArgs[i];
                }
            }
        }
        return projectFile;
    }
    
    static void usage()
    {
        // Prints the usage text and exits with status 1, so control never returns to main.
        System.out.println("Usage:");
        System.out.println("");
        System.out.println("  java -cp <SWINS jars> com.ellaria.installation.installer.assembler.Assembler [-DEV] [-t <temp dir>] <project-file> <target>");
        System.out.println("");
        System.exit(1);
    }
}
