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
import java.util.Date;
import java.util.Enumeration;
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
 * Builds installer and uninstaller jars from a project model. Stages files in the shared static
 * sTempDir, which must be set by setDefaults or "-t" before any assemble call.
 */
public class Assembler {

// ------------------------------------------------------------------------
    // Property name constants

    public static final String PROP_DIRECTORY = "directory";
    /**
     * Property keys handed to fileset handlers; assembleFileset fills in missing ones from the
     * fileset element.
     */
    public static final String PROP_RESOURCE_PATH = "resourcePath";
    public static final String PROP_UNINST_RESOURCE = "uninstallerResource";
    public static final String PROP_FILESET_ID = "filesetID";

// ------------------------------------------------------------------------
    // Generic constants

    private static final String PLATFORM_AIX = "AIX";
    private static final String PLATFORM_SUN = "SunOS";
    private static final String PLATFORM_RHEL = "RHEL";
    private static final String PLATFORM_RHEL32 = "RHEL32";
    private static final String PLATFORM_WIN = "win32";
    private static final String PLATFORM_HPUX_IA_1131 = "HPUX_IA_1131";
    private static final String PLATFORM_HPUX_IA = "HPUX_IA";
    private static final String PLATFORM_JAR = "jar";

    // ========================================================================
// INSTANCE FIELDS

    /**
     * Temporary directory where the classes are un-archived.
     */
    public static File sTempDir;

    private static boolean sDev = false;

    private static boolean sSkipFilesetGeneration = false;

    /**
     * Model of the installer, as loaded from the project XML file.
     */
    protected Project mProject;

    /**
     * Build context properties
     */
    private Properties mBuildProperties;

    /**
     * Whether progress messages are printed to the console
     */
    private boolean mGenOutput;

    // ========================================================================
// CONSTRUCTOR

    public Assembler(URL pProjectFile) throws Exception {
        this(pProjectFile, false);
    }

    public Assembler(URL pProjectFile, boolean pGenOutput)
            throws Exception {

        mGenOutput = pGenOutput;

        if (mGenOutput) {
            System.out.println("Loading project file");
        }

        // The project is loaded and validated eagerly; parse or schema errors propagate out of the
        // constructor.
        mProject = loadProject(pProjectFile);
    }

// ========================================================================
// PROTECTED METHODS

    /**
     * Loads the project model file from the URL.
     */
    Project loadProject(URL pURL)
            throws FileNotFoundException, JAXBException, SAXException {
        // Creating a context from a package name needs that package's generated ObjectFactory or
        // jaxb.index.
        JAXBContext jc = JAXBContext.newInstance("com.ellaria.installation.installer.model.project");
        Unmarshaller u = jc.createUnmarshaller();

        // Validate project.xml against project.xsd
        SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
        // The parse is checked against project.xsd, so an input that breaks the schema fails in
        // unmarshal instead of producing a partial model.
        u.setSchema(sf.newSchema(new StreamSource(getClass()
                .getResourceAsStream("/com/ellaria/installation/installer/model/project/project.xsd"))));

        return (Project) u.unmarshal(pURL);
    }

    // ========================================================================
// PUBLIC METHODS

    //
// INSTALLER ASSEMBLER METHODS
//
    /**
     * This is where the magic happens...
     *
     * @param pTarget the target to build
     */
    public void assembleInstaller(Target pTarget)
            throws FileNotFoundException, IOException, JAXBException, SAXException {
        String jarFilename = pTarget.getJarfile();

        if (jarFilename == null) {
            // Without an explicit jar name the exe name plus ".jar" is used, for example "setup"
            // gives "setup.jar". It is stored back on the target so later readers of the target
            // get the same name.
            jarFilename = pTarget.getExefile() + ".jar";
            pTarget.setJarfile(jarFilename);
        }

        // The installer jar is opened before the prep steps. Everything they put in sTempDir is
        // zipped into it, and the manifest is appended last by finalizeJarFile.
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jarFilename));

        // Do prep steps
        assembleClasses(pTarget);

        assembleModel();
        // Sets mBuildProperties, which is later handed to NativeInstaller.
        assembleBuildProperties();
        assembleConfigFile(pTarget);

        if (mProject.getInstaller().getClasspath() != null) {
            assembleClasspath(mProject.getInstaller().getClasspath());
        }

        // Check embed property, default is true on win32
        boolean embedVsPackage = false;
        // The redistributable is embedded only for win32 targets (compared ignoring case). Any
        // embedDefaultVsRedistPackage property whose value is "false" turns it off; every other
        // value keeps it on.
        if (PLATFORM_WIN.equalsIgnoreCase(pTarget.getPlatform())) {
            embedVsPackage = true;
            for (Property p : pTarget.getProperties()) {
                if ("embedDefaultVsRedistPackage".equalsIgnoreCase(p.getName())) {
                    if ("false".equalsIgnoreCase(p.getValue())) {
                        embedVsPackage = false;
                    }
                }
            }
        }
        if (embedVsPackage) {
            assembleVCRedistributablePackage();
        }
        assembleIconImage();

        assembleInternalResourcesFromDisk();
        // We put the manifest in the jar when we are done all the preparation

        ZipUtilities.zip(sTempDir.getAbsolutePath(), sTempDir, out);

        // finalizeJarFile writes the manifest and closes the stream.
        finalizeJarFile(out, Install.class);

        out.close();

        // Filesets go into a separate filesets.jar in the working directory, written after the
        // installer jar has been closed.
        assembleFilesets();

        // The temp dir is cleared only after everything has been read from it.
        DeleteUtilities.delete(sTempDir.getAbsolutePath(), false);

        // Every platform other than "jar" also gets a native installer.
        if (!PLATFORM_JAR.equals(pTarget.getPlatform()))
        {
            System.out.println("Creating native installer for " + pTarget.getPlatform());
            new NativeInstaller(pTarget, mBuildProperties);
            System.out.println("Done.");
        }

    }

    /**
     * This is where the magic happens for uninstallers...
     *
     * @param pSource the installer jar to copy the resources from
     * @param pUninstallerFile the uninstaller jar to write
     */
    public void assembleUninstaller(File pSource, File pUninstallerFile)
            throws FileNotFoundException, IOException {
        JarFile sourceJar = new JarFile(pSource);
        JarOutputStream out = new JarOutputStream(new FileOutputStream(pUninstallerFile));

        // Store the install location for the uninstaller
        Properties prop = new Properties();

        // The install location must already be in the data registry: Properties extends Hashtable,
        // which rejects a null value.
        prop.put("application.installLocation", DataRegistryFactory.getDataRegistry().retrieveValue("application.installLocation"));

        serializeProperties(prop, out, "_internal_/dataRegistry");

// Browse the source jar to include uninstaller resources
        byte[] buf = new byte[10240];
        Enumeration<JarEntry> e = sourceJar.entries();
        while (e.hasMoreElements()) {
            JarEntry je = e.nextElement();
// exclude filesets, serialized resources and the manifest
            if (je.getName().startsWith("_filesets_")
                    || je.getName().startsWith("_resources_")
                    || je.getName().equals("META-INF/MANIFEST.MF")) {
                continue;
            }

            InputStream in = sourceJar.getInputStream(je);
            // The copied entry keeps the compressed size it had in the source jar; resetting it to
            // -1 lets the output stream record the size it actually produces, because a mismatch
            // with the recompressed data makes the stream throw a ZipException.
            je.setCompressedSize(-1);
            out.putNextEntry(je);
// write entry
            int read = in.read(buf);
            while (read > 0) {
                out.write(buf, 0, read);
                read = in.read(buf);
            }

// close entry
            out.closeEntry();
        }

        sourceJar.close();
        finalizeJarFile(out, Uninstall.class);

    }

// ========================================================================
// PROTECTED METHODS
    /**
     * Unpacks the jar files of the classpath into the temporary directory and
     * removes their manifest and signature files.
     *
     * @param pPath the classpath entries to package
     */
    protected void assembleClasspath(Path pPath) throws ZipException, IOException {
        SwLogger.fine(""+pPath.getEntries().size() + " classpath entries");
        File manifest, files[];

        // Unpack all jar files/entry
        for (PathEntry entry : pPath.getEntries()) {
            File f = new File(entry.getFile());
            SwLogger.fine("Packaging "+f.getAbsolutePath());
            if (f.getName().toLowerCase().endsWith(".jar")) {
                unpack(f);

				// Remove useless files from the package
                manifest = new File(sTempDir + "/META-INF/MANIFEST.MF");
				// If cannot remove the MANIFEST file, log it but don't fail
                if (!manifest.delete()) {
                    SwLogger.fine("Failed to delete " + manifest);
                }
                // Signature files from signed jars would no longer match the merged contents.
                // Names are uppercased so ".sf", ".rsa" and ".dsa" are caught too.
                files = new File(sTempDir + "/META-INF").listFiles();

                // listFiles() is supposed to return an array. Simply check if
                // it is non-null
				
				if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        String name = files[i].getName().toUpperCase();
                        if (name.endsWith(".SF") || name.endsWith(".RSA") || name.endsWith(".DSA")) {
                            if (!files[i].delete()) {
								// If cannot remove signature files, log it but
                                // don't fail
								SwLogger.fine("Failed to delete "
                                        + files[i]);
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Creates a new compressed archive...
     * <ul>
     * <li>Stores the jar stub</li>
     * <li>Writes a compressed archive containing everything</li>
     * </ul>
     *
     * @param pOutputFile compressed archive
     * @param pMainClass the class that is invoked upon launcing the jar
     * executable
     */
    protected void assembleJarFile(File pOutputFile,
            Class<?> pMainClass)
            throws IOException {
        if (mGenOutput) {
            System.out.println("Writing installer file");
        }

        Manifest m = new Manifest();
        m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // The manifest passed to the constructor becomes the first entry, ahead of the zipped temp
        // dir.
        m.getMainAttributes().put(Attributes.Name.MAIN_CLASS, pMainClass.getName());

        JarOutputStream out
                = new JarOutputStream(new FileOutputStream(pOutputFile), m);
        try {

            ZipUtilities.zip(sTempDir.getAbsolutePath(), sTempDir, out);
        } finally {
            out.close();
        }
    }

    protected void finalizeJarFile(JarOutputStream pJarOut, Class<?> pMainClass)
            throws IOException {
        if (mGenOutput) {
            System.out.println("Finalizing installer file");
        }

        // Create and write manifest
        Manifest m = new Manifest();
        m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        m.getMainAttributes().put(Attributes.Name.MAIN_CLASS, pMainClass.getName());


        JarEntry je = new JarEntry("META-INF/MANIFEST.MF");
        pJarOut.putNextEntry(je);
        m.write(pJarOut);
        pJarOut.closeEntry();
        // Closes the caller's stream; nothing can be written to the jar after this call.
        pJarOut.close();
    }

    protected void serializeProperties(Properties pProp,
            JarOutputStream pJarOut,
            String pResource)
            throws IOException {
        JarEntry je = new JarEntry(pResource);
        pJarOut.putNextEntry(je);
        // store() writes its header comment plus a date line, and leaves the jar stream open for
        // further entries.
        pProp.store(pJarOut, "Generated by serializeProperties()");
        pJarOut.closeEntry();
    }

// ========================================================================
// INSTANCE METHODS - PROTECTED
    /**
     * Writes the application install model to [tempdir]/_internal_/project
     * Possibly not the cleanest choice of method name ever....
     */
    protected void assembleModel() throws FileNotFoundException, IOException, JAXBException, SAXException {

        File out = new File(sTempDir + "/_internal_/project");

        // create the parent file
        File fileParent = new File(out.getAbsolutePath().substring(0,
                out.getAbsolutePath().length()
                - out.getName().length()));

        if (!fileParent.exists()) {

            if (!fileParent.mkdirs()) {
                SwLogger.fine("Failed to create parent file");
            } else {
                SwLogger.fine("parent file created");
            }
        }

        // Serialize project model as XML
        JAXBContext context = JAXBContext.newInstance("com.ellaria.installation.installer.model.project");
        Marshaller m = context.createMarshaller();
        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

        // Validate generated project.xml against project.xsd
        SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
        // The same schema is applied when writing, so marshalling an invalid model throws instead
        // of writing a file the runtime could not load.
        m.setSchema(sf.newSchema(new StreamSource(getClass()
                .getResourceAsStream("/com/ellaria/installation/installer/model/project/project.xsd"))));

        FileOutputStream fout = new FileOutputStream(out);
        try {
            m.marshal(mProject, fout);
        } finally {
            fout.close();
        }
    }

    /**
     * Stores the timestamp for the build.
     */
    protected void assembleBuildProperties()
            throws FileNotFoundException, IOException {
        mBuildProperties = new Properties();
        // Timestamp with millisecond precision, in the local time zone.
        mBuildProperties.setProperty("installer.buildtime",
                new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(new Date()));

        PropertyUtilities.writeOrdered(mBuildProperties, sTempDir + "/_internal_/buildProperties", "", false);

    }

    protected static void includeAndSubstitute(File f, PrintStream pout)
            throws FileNotFoundException, IOException {
        final char commentChar = '#';
        final char controlDirective = '%';
        final String include = "include";
        final String substStart = "$(";
        final String substEnd = ")";

        if (f.exists()) {

            BufferedReader tmpReader = null;

            try {
                tmpReader = new BufferedReader(new FileReader(f));
                String line = tmpReader.readLine();
                while (line != null) {
                    // We make sure that no extra white space is kept.
                    line = line.trim();

                    // Lines are trimmed first. Blank lines and lines starting with '#' are dropped
                    // and never reach the output.
                    if (line.length() > 0 && line.charAt(0) != commentChar) {
                        // Process the line.
                        if (line.charAt(0) == controlDirective) {
                            // We have a control line.
                            String s = line.substring(1).trim();

                            // "%include path" inlines another file, recursively, with the same
                            // rules. The path is trimmed and resolved against the working
                            // directory, not against the including file.
                            if (s.startsWith(include)) {
                                includeAndSubstitute(new File(s.substring(include.length()).trim()), pout);
                            } else {
                                System.out.println("Unrecognized control directive: "
                                        + line);
                            }
                        } else {
                            // Perform substitutions on both kind of lines.

                            // First: substitute environment variables
                            String out
                                    = SubstitutionUtilities.substitute(line,
                                            substStart, substEnd,
                                            System.getenv());

                            // Finally: substitute Java system properties
                            pout.println(SubstitutionUtilities.substitute(out,
                                    substStart, substEnd,
                                    System.getProperties()));

                        }
                    }

                    line = tmpReader.readLine();

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (tmpReader != null) {
                    try {
                        tmpReader.close();
                    } catch (IOException e) {
                        // Ignore
                    }
                }
            }
        } else {
            // A missing file only prints a message; the output stream stays empty.
            System.out.println("file not found: " + f.getName());
        }
    }

    /**
     * Writes configuration text file to [tempdir]/_internal_/installer.config
     *
     * @param pTarget the target to build
     */
    protected void assembleConfigFile(Target pTarget)
            throws FileNotFoundException, IOException {
        // Internal configuration file. Contains all defined properties after substitutions.
        File fout = new File(sTempDir + "/_internal_/installer.config");

        // If we cannot create the configuration file, report an error and return
        if (!(!fout.exists() && !fout.createNewFile())) {

            String configFile = pTarget.getConfigfile();

            // If no configuration file is defined for this target, write a warning and exit
            if (configFile == null) {
                System.out.println("WARNING : No configuration file was provided for target " + pTarget.getId());
                return;

            }

            File f = new File(configFile);

            if (!f.exists()) {
                // If the file doesn't exist, generate a warning and return
                System.out.println("WARNING : Configuration file [" + configFile + "]"
                        + " for target " + pTarget.getId() + " does not exist");
                return;
            }

            PrintStream pout = new PrintStream(fout);
            includeAndSubstitute(f, pout);
            pout.close();

        } else {
            System.out.println("ERROR! Unable to create " + sTempDir + "/_internal_/installer.config");
        }

    }

    protected void assembleVCRedistributablePackage()
            throws FileNotFoundException, IOException {

        String redistPackageFile;
        String redistPackageFile64bits;

        // Default computer
        if (PLATFORM_WIN.equals(BootstrapUtilities.getPlatformName())) {
            redistPackageFile = "/rlsCOTS/msvsredist/win32/redist/vcredist_x86.exe";
            redistPackageFile64bits = "/rlsCOTS/msvsredist/win64/redist/vcredist_x64.exe";
        } else {
            redistPackageFile = "/scm/vobs/rlsCOTS/msvsredist/win32/redist/vcredist_x86.exe";
            redistPackageFile64bits = "/scm/vobs/rlsCOTS/msvsredist/win64/redist/vcredist_x64.exe";
        }

        // If the file doesn't exist, generate a warning

        File f = new File(redistPackageFile);
        // The source locations depend on the host, not the target. A missing file is reported only
        // when progress output is on.
        if (f.exists()) {
            File out = new File(sTempDir + "/_internal_/vcredist_x86.exe");
            FileUtilities.writeStreamToFile(new FileInputStream(f), out);
        } else if (mGenOutput) {
            System.out.println("WARNING : Visual C++ SP1 Redistributable Package [" + redistPackageFile
                    + "] does not exist");
        }

        f = new File(redistPackageFile64bits);
        if (f.exists()) {
            File out = new File(sTempDir + "/_internal_/vcredist_x64.exe");
            FileUtilities.writeStreamToFile(new FileInputStream(f), out);
        } else if (mGenOutput) {
            System.out.println("WARNING : Visual C++ Redistributable Package 64 bits [" + redistPackageFile64bits
                    + "] does not exist");
        }
    }

    protected void assembleIconImage()
            throws FileNotFoundException, IOException {

        String iconImageFile;

        // Default computer
        if (PLATFORM_WIN.equals(BootstrapUtilities.getPlatformName())) {
            iconImageFile = "/stgSHARE/swinsr/win32/data/swift.png";
        } else {
            iconImageFile = "/scm/vobs/stgSHARE/swinsr/win32/data/swift.png";
        }

        // If the file doesn't exist, generate a warning
        File f = new File(iconImageFile);
        if (f.exists()) {
            File out = new File(sTempDir + "/_internal_/swift.png");
            FileUtilities.writeStreamToFile(new FileInputStream(f), out);
        } else if (mGenOutput) {
            System.out.println("WARNING : Icon image [" + iconImageFile
                    + "] does not exist");
        }
    }

    protected void assembleInternalResourcesFromDisk()
            throws FileNotFoundException, IOException {
        GraphicalWizard gw;

        gw = mProject.getInstaller().getGraphicalWizard();

        if (gw != null) {
            if (gw.getSidebarImage() != null) {
                File f = new File(gw.getSidebarImage().getFilename());
                if (f.exists()) {
                    // Stored under a fixed name with no extension, whatever the source image type.
                    File out = new File(sTempDir + "/_internal_/sidebarImage");
                    FileUtilities.writeStreamToFile(new FileInputStream(f), out);
                } else if (mGenOutput) {
                    System.out.println("Warning: image file not found: "
                            + f.getAbsolutePath());

                }
            }
        }
    }

    /**
     * Extracts the framework jar stub into the temporary directory.
     *
     * @param pTarget Identifies the platform we are generating the installer
     * for.
     */
    protected void assembleClasses(Target pTarget)
            throws ZipException, IOException {
        if (mGenOutput) {
            System.out.println("Packaging SwINS internal resources");
        }
        String jarPathLib = DataRegistryFactory.getDataRegistry().retrieveValue("JarPathLib");
        String jarPathNative = DataRegistryFactory.getDataRegistry().retrieveValue("JarPathNative");

        // Get common code from installer framework
        unpack(new File(jarPathLib + "swins-common.jar"));

        // Get runtime from installer framework
        unpack(new File(jarPathLib + "swins-runtime.jar"));

        // Each unpacked framework jar can bring its own manifest, so it is removed after the
        // common jars and again after the platform jars.
        DeleteUtilities.delete(sTempDir + "/META-INF/MANIFEST.MF", false);

        SwLogger.finest("IN ASSEMBLE CLASSES");

        // Get platform dependent code from installer framework
        if (PLATFORM_WIN.equals(pTarget.getPlatform())) {
            unpack(new File(jarPathLib + "swins-win32.jar"));
            unpack(new File(jarPathNative + "swins-native-win32.jar"));
        } else if (PLATFORM_SUN.equals(pTarget.getPlatform())) {
            unpack(new File(jarPathNative + "swins-native-SunOS.jar"));
            unpack(new File(jarPathLib + "swins-unix.jar"));
        } else if (PLATFORM_RHEL.equals(pTarget.getPlatform())) {
            unpack(new File(jarPathNative + "swins-native-RHEL.jar"));
            unpack(new File(jarPathLib + "swins-unix.jar"));
        } else if (PLATFORM_RHEL32.equals(pTarget.getPlatform())) {
            unpack(new File(jarPathNative + "swins-native-RHEL32.jar"));
            unpack(new File(jarPathLib + "swins-unix.jar"));
        } else if (PLATFORM_AIX.equals(pTarget.getPlatform())) {
            unpack(new File(jarPathLib + "swins-unix.jar"));
            unpack(new File(jarPathNative + "swins-native-AIX.jar"));
        } else if (PLATFORM_HPUX_IA_1131.equals(pTarget.getPlatform())) {
            unpack(new File(jarPathLib + "swins-unix.jar"));
            unpack(new File(jarPathNative + "swins-native-HPUX_IA_1131.jar"));
        } else if (PLATFORM_HPUX_IA.equals(pTarget.getPlatform())) {
            unpack(new File(jarPathLib + "swins-unix.jar"));
            unpack(new File(jarPathNative + "swins-native-HPUX_IA.jar"));
        } else if (PLATFORM_JAR.equals(pTarget.getPlatform())) {
            // No need for platform specific code
        }

        DeleteUtilities.delete(sTempDir + "/META-INF/MANIFEST.MF", false);

    }

    /**
     * Packages the filesets listed in the installer configuration.
     */
    protected void assembleFilesets()
            throws FileNotFoundException, IOException {
        if (mGenOutput) {
            // The skip flag is honoured only when progress output is on. main always creates the
            // Assembler with output enabled.
            if (sSkipFilesetGeneration == true) {
                System.out.println("WARNING: Skipping the packaging application of files");
                return;
            }
            System.out.println("Packaging application files");
        }

        JarOutputStream pJarOut = new JarOutputStream(new FileOutputStream("filesets.jar"));

        // Keep track of directories that have already been saved
        Set<String> dirSet = new HashSet<String>();

        //
        // For each of the configured filesets
        //
        boolean conditions;
        for (Fileset files : mProject.getFiles().getFilesets()) {
            conditions = false;
            try {
                // An error while evaluating the condition leaves conditions false, so that fileset
                // is skipped and the build continues.
                conditions = AdapterUtilities.evaluate(AdapterUtilities.getEntryCondition(files));
            } catch (Exception e) {
                System.out.println("Error while evaluating conditions for fileset '" + files.getId() + "'\n");

                SwLogger.severe("Exception in assembleFilesets()", e);
            }
            // Check if we can install the current entry            
            if (conditions) {
                // Handle each fileset independently
                assembleFileset(files, pJarOut, dirSet);
            }
        }
        pJarOut.close();


    }

    /**
     * Packages the directories/files listed in the fileset into the filesets
     * archive.
     *
     * @param pFileset the current fileset to package
     * @param pJarOut the archive in which to dump directories and files
     * @param dirSet keeps track of the directories already saved in the
     * archive
     */
    @SuppressWarnings("unchecked")
    protected void assembleFileset(Fileset pFileset,
            JarOutputStream pJarOut,
            Set<String> dirSet)
            throws FileNotFoundException, IOException {

        AbstractFilesetHandler cf = null;

        // Get the custom filesethandler's class name
        String className = pFileset.getClassname();

        // Of we don't have one, default to built-in fileset handler
        if (className == null) {
            className = DefaultFilesetHandler.class.getName();
        }

        SwLogger.finest("Using class " + className);

        // Get the property definitions and put them in a hash map
        Map<String, String> prop;
        prop = AdapterUtilities.populatePropertyMap(pFileset.getProperties());

        // if user don't specify property, we add the default value to the property list.
        // The default value is the one used by the DefaultFilesetHandler
        if (!prop.containsKey(PROP_FILESET_ID)) {
            prop.put(PROP_FILESET_ID, pFileset.getId());
        }
        if (!prop.containsKey(PROP_DIRECTORY)) {
            prop.put(PROP_DIRECTORY, pFileset.getDirectory());
        }
        if (!prop.containsKey(PROP_RESOURCE_PATH)) {
            prop.put(PROP_RESOURCE_PATH, pFileset.getResourcePath());
        }
        if (!prop.containsKey(PROP_UNINST_RESOURCE)) {
            prop.put(PROP_UNINST_RESOURCE,
                    Boolean.toString(pFileset.isUninstallerResource()));
        }

        List<String> includes = null;
        // A null list, rather than an empty one, tells the handler not to filter.
        if (pFileset.getIncludes() != null
                && pFileset.getIncludes().size() != 0) {
            includes = new ArrayList<String>(pFileset.getIncludes().size());
            for (Include i : pFileset.getIncludes()) {
                includes.add(i.getPattern());
            }
        }

        List<String> excludes = null;
        if (pFileset.getExcludes() != null
                && pFileset.getExcludes().size() != 0) {
            excludes = new ArrayList<String>(pFileset.getExcludes().size());
            for (Exclude e : pFileset.getExcludes()) {
                excludes.add(e.getPattern());
            }
        }

        try {
            cf = (AbstractFilesetHandler) AdapterUtilities.instantiate(className, prop);

            // Set the include/exclude patterns
            cf.setIncludes(includes);
            cf.setExcludes(excludes);

            cf.setHelper(new DefaultHelper(pJarOut, dirSet));
            cf.process();
        } catch (Exception e) {
            SwLogger.severe("Unable to instantiate " + className, e);
            // A failing handler aborts the whole build, wrapped in an IOException that carries the
            // fileset id.
            throw new IOException("Unable to package fileset " + pFileset.getId(), e);
        }
    }

    /**
     * User script can pass filenames containing redundant, leading, trailing or
     * two consecutive slashes. We need to remove them and convert the
     * characters before adding them to an archive
     */
    protected static String normalizePath(String pPath) {
        // Backslashes become "/" and runs of separators collapse into one. A single leading or
        // trailing slash is kept: "\\dir\\\\f.txt" becomes "/dir/f.txt".
        if (pPath == null || pPath.equals("")) {
            return "";
        }
        StringBuffer sb = new StringBuffer(pPath.length());
        char last = ' ', c;

        for (int i = 0; i < pPath.length(); i++) {
            c = pPath.charAt(i);
            if (c == '\\' || c == '/') {
                if (last != '/') {
                    sb.append('/');
                }
                last = '/';
            } else {
                sb.append(c);
                last = c;
            }
        }

        return sb.toString();
    }

    /**
     * User script can pass a directory containing redundant, leading, trailing
     * or two consecutive slashes. We need to remove them and convert the
     * characters before adding them to an archive The difference with
     * normalizePath() is that we make sure that the string always end with a
     * slash.
     */
    protected static String normalizeDir(String pDirectory) {
        if (pDirectory == null || pDirectory.equals("")) {
            return "";
        }
        StringBuffer sb = new StringBuffer(pDirectory.length() + 1);
        char last = ' ', c;

        for (int i = 0; i < pDirectory.length(); i++) {
            c = pDirectory.charAt(i);
            if (c == '\\' || c == '/') {
                if (last != '/') {
                    sb.append('/');
                }
                last = '/';
            } else {
                sb.append(c);
                last = c;
            }
        }

        // Same as normalizePath, plus a trailing slash so that the zip entry is a directory:
        // "a\\b" gives "a/b/", "a//" gives "a/". Null or "" still gives "" with no slash.
        if (last != '/') {
            sb.append('/');
        }

        return sb.toString();
    }

// ========================================================================
// INNER CLASSES
    protected static class DefaultHelper
            implements Helper {

        private ZipOutputStream mZipOut;
        private Set<String> mDirSet;

        public DefaultHelper(ZipOutputStream pZipOut, Set<String> pDirSet) {
            mZipOut = pZipOut;
            mDirSet = pDirSet;
        }

        @Override
        public void addDirectory(String pResourceName,
                boolean pUninstallerResource,
                int pPermission)
                throws IOException {
            String root = pUninstallerResource
                    ? "_resources_/"
                    : "_filesets_/";

            String entryName = root + normalizeDir(pResourceName);

            // Don't save the directory if it already exists
            if (!mDirSet.add(entryName)) {
                return;
            }

            SwLogger.finer("Adding directory " + entryName);

            ZipEntry ze = new ZipEntry(entryName);

            ZipUtilities.savePermissions(ze, pPermission);

            mZipOut.putNextEntry(ze);
            mZipOut.closeEntry();
        }

        @Override
        public void addFile(String pResourceName,
                boolean pUninstallerResource,
                int pPermission,
                InputStream pData)
                throws IOException {
            String root = pUninstallerResource
                    ? "_resources_/"
                    : "_filesets_/";

            String entryName = root + normalizePath(pResourceName);

            SwLogger.finer("Adding file      " + entryName);

            byte[] buf = new byte[10 * 1024];

            ZipEntry ze = new ZipEntry(entryName);

            ZipUtilities.savePermissions(ze, pPermission);

            mZipOut.putNextEntry(ze);
            BufferedInputStream in = new BufferedInputStream(pData);

            int len = in.read(buf);
            while (len > 0) {
                mZipOut.write(buf, 0, len);
                len = in.read(buf);
            }

            // The caller's stream is closed here, once it has been copied completely.
            in.close();
            mZipOut.closeEntry();
        }

    }

    /**
     * Default fileset handler: packages a directory tree, filtered by
     * optional include/exclude patterns.
     */
    public static class DefaultFilesetHandler extends AbstractFilesetHandler {

        private FileService mFS;
        private List<Pattern> mIncludesPatterns;
        private List<Pattern> mExcludesPatterns;
        // True when building a win32 target on a non-win32 host
        private boolean mBuiltForWindowsOnUnix;

        protected enum RegExpStyle {

            NONE,
            JAVA,
            ANT
        };
        private RegExpStyle mRegExpStyle = RegExpStyle.JAVA;

        public DefaultFilesetHandler() {
            mFS = FileServiceFactory.newInstance().getFileService();
            // True only when TargetPlatform is stored and equals "win32" while the host is not
            // win32. main stores TargetPlatform before any handler is created.
            mBuiltForWindowsOnUnix = (DataRegistryFactory.getDataRegistry().isValueStored("TargetPlatform") && DataRegistryFactory.getDataRegistry().retrieveValue("TargetPlatform").equals("win32") && !BootstrapUtilities.getPlatformName().equals("win32"));
        }

        /**
         * Dumps the specified directory recursively into the fileset.
         *
         * Regular expressions, if present, are used to include/exclude entries.
         * In a first step, the whole directory structure need to be enumerated
         * to make sure that not all entries are in the include or exclude list.
         * Directories are added only if unignored entries are present under
         * them. Ignored non-directory entries are skipped right away. Ignored
         * directories, while not dumped into the fileset, are recursed in case
         * some of their children are needed.
         */
        @Override
        public void process()
                throws IOException {

            // Resource paths are prefixed to every entry, so this forces a single trailing slash:
            // "app" becomes "app/", while null or "" stays "" and adds no prefix.
            mResourcePath = normalizeDir(mResourcePath);

            SwLogger.fine("------------------------------------------------");
            SwLogger.fine("Fileset ID [" + mFilesetID + "]");

            if (mIncludes != null) {
                SwLogger.fine("Includes (RegExp style : " + mRegExpStyle + ")");
                for (String s : mIncludes) {
                    SwLogger.fine("  " + s);
                }
            }
            if (mExcludes != null) {
                SwLogger.fine("Excludes (RegExp style : " + mRegExpStyle + ")");
                for (String s : mExcludes) {
                    SwLogger.fine("  " + s);
                }
            }
            SwLogger.fine("Properties");
            SwLogger.fine("  mDirectory           = " + mDirectory);
            SwLogger.fine("  mResourcePath        = " + mResourcePath);
            SwLogger.fine("  mUninstallerResource = " + mUninstallerResource);
            SwLogger.fine("------------------------------------------------");

            File srcDir = new File(mDirectory);
            if (!srcDir.exists()
                    || !srcDir.isDirectory()) {
                throw new IOException(srcDir.getAbsolutePath()
                        + " is not a directory");
            }

            if (mIncludes != null && mIncludes.size() != 0) {
                mIncludesPatterns = new ArrayList<Pattern>(mIncludes.size());
                for (String s : mIncludes) {
                    // Empty include or exclude lists are kept as null, which means "no filtering"
                    // in process_recurse and checkDir_recurse.
                    mIncludesPatterns.add(Pattern.compile(adaptRegExp(s, mRegExpStyle)));
                }
            } else {
                mIncludesPatterns = null;
            }

            if (mExcludes != null && mExcludes.size() != 0) {
                mExcludesPatterns = new ArrayList<Pattern>(mExcludes.size());
                for (String s : mExcludes) {
                    mExcludesPatterns.add(Pattern.compile(adaptRegExp(s, mRegExpStyle)));
                }
            } else {
                mExcludesPatterns = null;
            }

            // Here we search for matching items
            process_recurse("", srcDir.listFiles());
        }

        protected boolean matchesAtLeastOne(String pString,
                List<Pattern> pPatterns) {
            for (Pattern p : pPatterns) {
                // matches() has to match the whole relative path, so "lib" does not match
                // "lib/a.jar". Directory paths end with "/".
                if (p.matcher(pString).matches()) {
                    return true;
                }
            }
            return false;
        }

        public void process_recurse(String pDir, File[] pContents)
                throws IOException {
            // listFiles() returns null when the directory cannot be read; the fileset then just
            // gets nothing from it. The listing order is not specified, so entry order can differ
            // between builds.
            if (pContents == null) {
                return;
            }

            for (int i = 0; i < pContents.length; i++) {
                String current = pDir + pContents[i].getName();

                if (pContents[i].isDirectory()) {// Folder
                    current = current + "/";

                    // If this directory or any of its sub directories need to
                    // be added
                    if (checkDir_recurse(current, pContents[i].listFiles())) {
                        addEntry(mResourcePath + current, pContents[i]);

                        // Recursively process the contents of the directory
                        process_recurse(current, pContents[i].listFiles());
                    }
                } else {// File
                    // Check if this entry should be added
                    if ((mExcludesPatterns == null
                            || !matchesAtLeastOne(current, mExcludesPatterns))
                            && (mIncludesPatterns == null
                            || matchesAtLeastOne(current, mIncludesPatterns))) {
                        addEntry(mResourcePath + current, pContents[i]);
                    }
                }
            }
        }

        /**
         * Checks if the current directory or any of its sub directories should
         * be added to the fileset
         *
         * @return <code>true</code> if the directory or one of sub directories
         * sub directories should be saved in the archive
         */
        public boolean checkDir_recurse(String pDir, File[] pContents)
                throws IOException {
            // Not included if matches an exclude pattern
            if (mExcludesPatterns != null && matchesAtLeastOne(pDir, mExcludesPatterns)) {
                return false;
            } // Included if there are no include patterns or if it matches one
            else if (mIncludesPatterns == null || matchesAtLeastOne(pDir, mIncludesPatterns)) {
                return true;
            }

            // If we get here, we have not yet decided to package the directory
            // or not.
            if (pContents == null) {
                return false;
            }

            for (int i = 0; i < pContents.length; i++) {
                String current = pDir + pContents[i].getName();

                if (pContents[i].isDirectory()) {// Folder
                    // Recursively check if directory need to be added
                    if (checkDir_recurse(current + "/", pContents[i].listFiles())) {
                        return true;
                    }
                } else { // File
                    // If file should be added, so should the directory
                    if ((mExcludesPatterns == null || !matchesAtLeastOne(current, mExcludesPatterns))
                            && (mIncludesPatterns == null || matchesAtLeastOne(current, mIncludesPatterns))) {
                        return true;
                    }
                }
            }

            // If we get here, it means that we don't want to package it. If not
            // a single sub file/directory has been decided to be packaged, we
            // should simply skip this sub directory
            return false;
        }

        public void addEntry(String pResourceName, File pFile) throws IOException {
            int perm;
            // Host permissions are not read when building a win32 target on another host. Fixed
            // values are used instead, picked by entry kind and by whether the file is writable.
            if (mBuiltForWindowsOnUnix) {
                if (pFile.isDirectory()) {
                    perm = 020;
                } else if (!pFile.canWrite()) {
                    perm = 01;
                } else {
                    perm = 0200;
                }
            } else {
                perm = mFS.getPermissions(pFile.getAbsolutePath());
            }
            if (pFile.isDirectory()) {
                mHelper.addDirectory(pResourceName, mUninstallerResource, perm);
            } else if (pFile.isFile()) {
                // The stream opened here is closed by DefaultHelper.addFile after it has been
                // copied.
                mHelper.addFile(pResourceName, mUninstallerResource, perm, new FileInputStream(pFile));
            }

        }

        public void setRegExpStyle(String pRegExpStyle) {
            if ("none".equalsIgnoreCase(pRegExpStyle)) {
                mRegExpStyle = RegExpStyle.NONE;
            } else if ("ant".equalsIgnoreCase(pRegExpStyle)) {
                mRegExpStyle = RegExpStyle.ANT;
            } else {
                mRegExpStyle = RegExpStyle.JAVA;
            }
        }

        protected static String escapeRegExp(String s) {
            if (s == null) {
                return null;
            }

            StringBuffer sb = new StringBuffer(s.length());
            for (int i = 0; i < s.length(); i++) {
                // Prefixes each regex metacharacter with a backslash so that the string matches
                // literally: "a.b" becomes "a\.b".
                char c = s.charAt(i);
                if (c == '$' || c == '(' || c == ')' || c == '*' || c == '+'
                        || c == '.' || c == '?' || c == '[' || c == ']' || c == '^'
                        || c == '{' || c == '}' || c == '|' || c == '\\') {
                    sb.append('\\');
                }

                sb.append(c);
            }

            return sb.toString();
        }

        protected static String adaptRegExp(String pRegExp, RegExpStyle pRegExpStyle) {
            switch (pRegExpStyle) {
                case JAVA:
                    return pRegExp;
                case NONE: {
                    String res = escapeRegExp(pRegExp);

                    // With NONE the pattern is taken literally, except that a trailing "/" matches
                    // everything below that directory: "docs/" becomes "docs/.*".
                    if (res.endsWith("/")) {
                        res = res + ".*";
                    }

                    return res;
                }
                case ANT:
                    return escapeRegExp(pRegExp).replace("\\*\\*/", "([^/]*/)*")
                            .replace("\\*", "[^/]*")
                            .replace("\\?", "[^/]");
            }

            return pRegExp;
        }
    }

    /**
     * Extracts the content of a zip archive into the temporary directory.
     *
     * @param pZipFile archive to extract
     */
    protected static void unpack(File pZipFile)
            throws ZipException, IOException {
        ZipUtilities.unzip(sTempDir.getAbsolutePath(), new ZipFile(pZipFile));
    }

    public static void setDefaults()
            throws IOException {
        // Our temporary directory
        sTempDir = new File(new File(System.getProperty("java.io.tmpdir")),
                "" + System.currentTimeMillis());

        if (!sTempDir.mkdirs()) {
            SwLogger.fine("Failed to create " + sTempDir);
        } else {
            sTempDir.deleteOnExit();
        }

    }

    // ========================================================================
    // MAIN
    public static void main(String[] pArgs) throws Exception {
        // Fewer than two arguments print the usage text, and usage exits the JVM with status 1.
        if (pArgs.length < 2) {
            usage();
        }
        // Must run before processArgs so that "-t" can replace the default temp dir. The
        // replacement directory is not created here.
        setDefaults();
        File projectFile = processArgs(pArgs);

        // Figure out our default log level. We are verbose if an environment
        // variable called SWINS_CONSOLE_DEBUG exists or if -DEV was passed
        // on the command-line, and unverbose otherwise.
        if (System.getenv("SWINS_CONSOLE_DEBUG") == null && !sDev) {
            SwLogger.setDefaultLogLevel(SwLogger.Level.WARNING);
        } else {
            SwLogger.setDefaultLogLevel(SwLogger.Level.ALL);
        }


        // Now do value substitution in the file
        File substitutedProject = new File(sTempDir + "/installer.subst.xml");
        PrintStream pout = new PrintStream(substitutedProject);
        includeAndSubstitute(projectFile, pout);
        pout.close();

        Assembler a = new Assembler(substitutedProject.toURI().toURL(), true);

        if (!substitutedProject.delete()) {
            SwLogger.fine("Failed to delete " + substitutedProject);
        }

        String target = pArgs[1];
        Target projectTarget = ModelUtilities.getTarget(a.mProject, target);

        if (projectTarget == null) {
            System.out.println("Project contains no targets to build");
            System.exit(2);
        }
        // Stored before the jar paths, because the non-win32 native path below and
        // DefaultFilesetHandler both read TargetPlatform.
        DataRegistryFactory.getDataRegistry().storeValue("TargetPlatform", projectTarget.getPlatform());

        // -DEV selects the locations of a local SwINS development build
        if (sDev) {
            // Paths are chosen by the host platform; only the non-win32, non-dev native path also
            // depends on the target platform.
            if (PLATFORM_WIN.equals(BootstrapUtilities.getPlatformName())) {
                // Defaults to /srcSHARE4/swinsr/lib/<platform>
                ResourceServiceFactory.getResourceService().addDirToResourceSearchPath(
                        new File("/srcSHARE4/swinsr/lib/win32"));
                DataRegistryFactory.getDataRegistry().storeValue("JarPathLib", "/srcSHARE4/swinsr/lib/JAVA/");
                DataRegistryFactory.getDataRegistry().storeValue("JarPathNative", "/srcSHARE4/swinsr/sources/jarBuilding/");
            } else {
                //Defaults to /scm/vobs/srcSHARE4/swinsr/lib/<platform>
                ResourceServiceFactory.getResourceService().addDirToResourceSearchPath(
                        new File("/scm/vobs/srcSHARE4/swinsr/lib/",
                        BootstrapUtilities.getPlatformName()));
                DataRegistryFactory.getDataRegistry().storeValue("JarPathLib", "/scm/vobs/srcSHARE4/swinsr/lib/JAVA/");
                DataRegistryFactory.getDataRegistry().storeValue("JarPathNative", "/scm/vobs/srcSHARE4/swinsr/sources/jarBuilding/");
            }
        } else {
            if (PLATFORM_WIN.equals(BootstrapUtilities.getPlatformName())) {
                // Defaults to /stgSHARE4/swinsr/win32/lib
                ResourceServiceFactory.getResourceService().addDirToResourceSearchPath(
                        new File("/stgSHARE4/swinsr/win32/lib"));
                DataRegistryFactory.getDataRegistry().storeValue("JarPathLib", "/stgSHARE4/swinsr/JAVA/lib/");
                DataRegistryFactory.getDataRegistry().storeValue("JarPathNative", "/stgSHARE4/swinsr/win32/lib/");
            } else {
                ResourceServiceFactory.getResourceService().addDirToResourceSearchPath(
                        new File("/scm/vobs/stgSHARE4/swinsr/" + BootstrapUtilities.getPlatformName() + "/lib"));
                DataRegistryFactory.getDataRegistry().storeValue("JarPathLib", "/scm/vobs/stgSHARE4/swinsr/JAVA/lib/");
                DataRegistryFactory.getDataRegistry().storeValue("JarPathNative", "/scm/vobs/stgSHARE4/swinsr/"
                        + DataRegistryFactory.getDataRegistry().retrieveValue("TargetPlatform")
                        + "/lib/");
            }
        }

        a.assembleInstaller(projectTarget);
    }

    /**
     * Some arguments may have been passed
     *
     * @param pArgs the command-line raw arguments
     */
    static File processArgs(String[] pArgs)
            throws MalformedURLException {
        // The first argument is the project file (probably an XML file)
        File projectFile = new File(pArgs[0]);

        // Parse the optional arguments following the target
        if (pArgs.length > 2) {
            // Options come after the project file and the target name. A "-t" with no following
            // value is ignored.
            String[] optionalArgs = new String[pArgs.length - 2];
            System.arraycopy(pArgs, 2, optionalArgs, 0, pArgs.length - 2);

            for (int i = 0; i < optionalArgs.length; i++) {
                // -t indicates an alternate temporary directory.
                if (optionalArgs[i].equals("-t")) {
                    if (i + 1 < optionalArgs.length) {
                        sTempDir = new File(optionalArgs[++i]);
                    }
                } else if (optionalArgs[i].equals("-DEV")) {
                    // Use the locations of a local SwINS development build
                    sDev = true;
                } else if (optionalArgs[i].equals("-skipFilesetGeneration")) {
                    sSkipFilesetGeneration = true;
                }
            }
        }
        return projectFile;
    }

    static void usage() {
        System.out.println("Usage:");
        System.out.println("");
        System.out.println("  java -cp <SWINS jars> com.ellaria.installation.installer.assembler.Assembler [-DEV] [-t <temp dir>] <project-file> <target>");
        System.out.println("");

        System.exit(1);
    }
}
