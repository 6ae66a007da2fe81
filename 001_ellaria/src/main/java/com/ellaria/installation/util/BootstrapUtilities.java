/*
 * Holds installer-wide state that the launching bootstrap passes in through environment variables,
 * read once by a static initializer: temp directory, JVM location, executable name, arguments,
 * installation mode, detected platform and, in silent mode, the silent properties. Other code
 * reads this state through static getters, and the detected platform picks both the uninstaller
 * binary to extract and the platform name. Messages back to the bootstrap go through files named
 * by environment variables: a properties file rewritten on exit and a script that commands are
 * appended to. exit(int) records the used log file, may raise the code to EXIT_REBOOT, closes the
 * logs, copies the debug log if a location is configured, and then ends the JVM.
 */
package com.ellaria.installation.util;

import com.ellaria.installation.base.DataRegistryFactory;
import com.ellaria.installation.base.DefaultDataRegistry;
import com.ellaria.installation.base.InstallationMode;
import com.ellaria.installation.executor.Executor;
import com.ellaria.installation.executor.SimpleCommand;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.FileService;
import com.ellaria.installation.services.FileServiceFactory;
import com.ellaria.installation.services.RebootServiceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This class provides access to installer-wide bootstrap utilities.
 */
public class BootstrapUtilities {

    /**
     * Process exit codes. exit(int) replaces any of them with EXIT_REBOOT when the reboot service
     * reports a pending reboot, and it deletes the debug log only for EXIT_SUCCESS.
     */
    public static final int EXIT_SUCCESS = 0;
    public static final int EXIT_ERROR = 1;
    public static final int EXIT_CANCELED = 2;
    public static final int EXIT_WARNING = 3;
    public static final int EXIT_REBOOT = 4;
    /**
     * Data registry key whose resolved and substituted value is the path that the debug log is
     * copied to on exit.
     */
    public static final String SWINS_LOG_LOCATION = "swins.debugLog.location";

    /**
     * Set once by initialise. The temp directory falls back to java.io.tmpdir, while the JVM
     * location and executable name stay null when their variables are unset.
     */
    protected static String mTempDir;
    protected static String mJVMLocation;
    protected static String mExeName;
    /**
     * Detected in initialise from os.name, os.version and, on Linux, the JVM data model. It stays
     * null on Linux when that model is neither 64 nor 32.
     */
    protected static BootstrapUtilities.Platform mPlatform;

    /**
     * RHEL and RHEL32 both mean Linux and are told apart by the JVM data model. The two HP-UX
     * values come from an exact os.version match, and UNKNOWN_OS covers every other host.
     */
    public enum Platform {
        AIX,
        SOLARIS,
        RHEL,
        RHEL32,
        WINDOWS,
        HPUX64_1131,
        HPUX_IA,
        UNKNOWN_OS;
    };

    /**
     * Code used by the no-argument exit(). It starts at EXIT_SUCCESS and changes only through
     * setReturnCode.
     */
    protected static int retCode = 0;
    /**
     * Cleared after the first command is appended on a non-Windows platform, so the ksh
     * interpreter line is prepended only once in this JVM.
     */
    protected static boolean firstCommand = true;

    /**
     * Rebuilt from SWINS_BOOTSTRAP_ARGC and SWINS_BOOTSTRAP_ARGVnn. It is null when ARGC is absent
     * or not a number, and single entries stay null when their ARGV variable is missing.
     */
    protected static String[] mArgs;

    //List of loaded jar files.
    protected static Set<String> mLoadedLibraries = new HashSet<String>();

    /**
     * An empty object unless the mode is SILENT. The null check in initialise shows that
     * readProperties can also leave it null.
     */
    protected static Properties mSilentProp;
    protected static InstallationMode mInstallationMode;
    /**
     * Set only by an exact, case-sensitive "-record" argument.
     */
    protected static boolean mRecordModeActivated = false;

    protected static LinkedList<String> mReservedOptionsList;

    /**
     * Seeded from the current time in milliseconds when the class loads.
     */
    protected static final Random mRand = new Random(new Date().getTime());

    static {
        // Runs on first use of the class, so every getter sees parsed state. In silent mode with
        // an unusable properties file, the initializer itself ends the JVM through exit.
        initialise();
    }

    public static boolean isRecordModeActivated() {
        return mRecordModeActivated;
    }

    /**
     * Affects only the code used by the no-argument exit(). exit(int) uses its own argument
     * instead.
     */
    public static void setReturnCode(int rc) {
        retCode = rc;
        SwLogger.fine("Exit code set to " + retCode);
    }

    public static int getReturnCode() {
        return retCode;
    }

    public static void exit() {
        exit(retCode);
    }

    /**
     * Does not return: it finishes with System.exit after the bootstrap file, reboot check, log
     * closing and debug log copy below.
     */
    public static void exit(int returnCode) {
        // The cast assumes the factory hands back a DefaultDataRegistry, whose resolve and
        // isValueStored are used throughout this method.
        DefaultDataRegistry reg = (DefaultDataRegistry)DataRegistryFactory.getDataRegistry();
        SwLogger.info("Writing bootstrap properties");

        // The stored value is resolved first, so the bootstrap receives the expanded path instead
        // of a placeholder.
        writePropForBootstrap("installationLog.usedLogFile", reg.resolve(reg.retrieveValue("installationLog.usedLogFile")));

        SwLogger.info("Exiting with code "+returnCode);

        //Check if a reboot is required
        if (RebootServiceFactory.getInstance().getRebootService().isRebootRequired()) {
            // A pending reboot overrides any code, including errors. For example, exit(EXIT_ERROR)
            // then ends the process with 4.
            returnCode = EXIT_REBOOT;
            SwLogger.info("A reboot is required and will be performed. The return code is now : " + returnCode);
        }

        // The log streams are closed before the debug log file below is copied or deleted.
        SwLogger.closeLogStreams();

        //Move log file if needed
        File debugLog = new File(SwLogger.getEncryptedOutputFilename());

        // When no debug log file was written, there is nothing to copy or delete.
        if(debugLog.exists()) {

            if (reg.isValueStored(SWINS_LOG_LOCATION)) {
                try
                {
                    String logFilename = SubstitutionUtilities.substitute(reg.resolve(reg.retrieveValue(SWINS_LOG_LOCATION)));
                    File f = new File(logFilename);
                    File parent = f.getParentFile();
                    // The copy happens only if the destination's parent directory already exists.
                    // Nothing is created, and a bare file name with no parent is skipped without a
                    // message.
                    if(parent != null && parent.exists() && parent.isDirectory())
                    {
                        FileUtilities.copyFile(debugLog, f);
                        FileService fs = FileServiceFactory.newInstance().getFileService();
                        fs.setReadable(f.getAbsolutePath(), true, 0111);

                        // Applies on non-Windows hosts with an application owner configured.
                        // reg.resolve fills the ?{application.owner.name}? placeholder, ownership
                        // passes to that user, and the mode is set to owner read/write.
                        if(! Platform.WINDOWS.equals(BootstrapUtilities.getPlatform()) && reg.isValueStored("application.owner.name")) {
                            new Executor(new SimpleCommand(reg.resolve("/bin/chown ?{application.owner.name}? ")+f.getAbsolutePath())).execute();
                            new Executor(new SimpleCommand(reg.resolve("/bin/chmod 0600 ")+f.getAbsolutePath())).execute();
                        }

                        InstallationLog.info("Debugging information has been moved to " + logFilename);
                    }
                }
                catch(Exception ioe)
                {
                    // A failure in substitution, copying, permission setting or the chown/chmod
                    // commands is logged as a warning and does not stop the exit.
                    InstallationLog.warning("Unable to move " + debugLog.getAbsolutePath());
                }
            }

            // For every other code, including EXIT_REBOOT, the debug log is kept, even when it was
            // copied above.
            if(returnCode == BootstrapUtilities.EXIT_SUCCESS)
                debugLog.delete();
        }

        System.exit(returnCode);
    }

    /**
     * Appends a command to the script the bootstrap runs on exit.
     *
     * @param cmd the command to append
     */
    public static void addExecutionCommand(String cmd) {

        // On non-Windows platforms, the first command appended in this JVM gets a ksh interpreter
        // line in front of it. Later commands are appended without it.
        if (BootstrapUtilities.getPlatform() != BootstrapUtilities.Platform.WINDOWS
                && firstCommand) {
            cmd = "#!/bin/ksh\n" + cmd;
            firstCommand = false;
        }

        try {
            // The script path comes from SWINS_BOOTSTRAP_ONEXIT_SCRIPT. If that variable is unset,
            // the File constructor throws, and the catch logs that the command will not run at
            // exit.
            File f = new File(System.getenv("SWINS_BOOTSTRAP_ONEXIT_SCRIPT"));
            // The file is opened in append mode, so each call adds one line after the commands
            // already there.
            FileWriter fw = new FileWriter(f, true);
            fw.append(cmd + "\n");
            fw.close();
        } catch (Exception e) {
            SwLogger.severe("Failed to create Execution command for the bootstrap\nCommand : " + cmd + "\n will not be executed at exit");
        }

    }

    /**
     * The steps depend on this order. Arguments are parsed before the mode because "-silent"
     * counts only when neither SWINS_BOOTSTRAP_MODE nor the mode system property is set. The mode
     * must be known before silent properties are loaded.
     */
    protected static void initialise() {
        // Set by an exact "-console" argument. It only enables the diagnostic log lines below and
        // does not select CONSOLE mode.
        boolean showConsole = false;

        mReservedOptionsList = new LinkedList<String>();
        mReservedOptionsList.add("-tempdir");
        mReservedOptionsList.add("-console");
        mReservedOptionsList.add("-multipleInstance");
        mReservedOptionsList.add("-javaArgs");
        mReservedOptionsList.add("-noSplashScreen");
        mReservedOptionsList.add("-location");
        mReservedOptionsList.add("-javaHome");
        mReservedOptionsList.add("-key");
        mReservedOptionsList.add("-silent");
        mReservedOptionsList.add("-record");
        mReservedOptionsList.add("-help");
        mReservedOptionsList.add("-h");

        String temp;
        temp = System.getenv("SWINS_BOOTSTRAP_TEMP");
        mTempDir = (temp != null) ? temp : System.getProperty("java.io.tmpdir");

        temp = System.getenv("SWINS_JVM_LOC");
        mJVMLocation = temp;

        temp = System.getenv("SWINS_BOOTSTRAP_ARGC");
        // When ARGC is not a number, argc becomes 0 and mArgs stays null, so no ARGV variable is
        // read.
        if (temp != null) {
            int argc;
            try {
                argc = Integer.parseInt(temp);
                mArgs = new String[argc];
            } catch (NumberFormatException e) {
                SwLogger.warning("Invalid value for SWINS_BOOTSTRAP_ARGC : " + temp, e);
                argc = 0;
            }

            for (int i = 0; i < argc; i++) {
                // Variable names use two-digit indexes. Argument 3 is read from
                // SWINS_BOOTSTRAP_ARGV03, and index 100 would be read from
                // SWINS_BOOTSTRAP_ARGV100.
                temp = System.getenv(String.format("SWINS_BOOTSTRAP_ARGV%02d", i));
                if (temp != null) {
                    mArgs[i] = temp;
                } else {
                    SwLogger.warning(String.format("Missing environment variable : SWINS_BOOTSTRAP_ARGV%02d", i));
                }
            }
        }

        // GUI is the default when the environment, the system property and the arguments give no
        // mode.
        mInstallationMode = InstallationMode.GUI;
        temp = System.getenv("SWINS_BOOTSTRAP_MODE");

        // Precedence is SWINS_BOOTSTRAP_MODE, then the mode system property, then a "-silent"
        // argument.
        if (temp == null) {
            temp = System.getProperty("mode");
        }

        if (mArgs != null) {

            for (int i = 0; i < mArgs.length; i++) {
                // "-silent" matches in any case. With SWINS_BOOTSTRAP_MODE=CONSOLE, a "-silent"
                // argument is ignored and the mode stays CONSOLE.
                if (temp == null
                        && "-silent".equalsIgnoreCase(mArgs[i])) {
                    temp = "SILENT";
                }
                if (mArgs[i].equals("-console")) {
                    showConsole = true;
                }

                if ("-record".equals(mArgs[i])) {
                    mRecordModeActivated = true;
                }
            }
        }

        // A mode string that is neither CONSOLE nor SILENT (any case), such as "GUI", leaves the
        // GUI default.
        if ("CONSOLE".equalsIgnoreCase(temp)) {
            mInstallationMode = InstallationMode.CONSOLE;
        }

        if ("SILENT".equalsIgnoreCase(temp)) {
            mInstallationMode = InstallationMode.SILENT;
        }

        mExeName = System.getenv("SWINS_BOOTSTRAP_EXENAME");

        if (showConsole) {
            SwLogger.fine("Initialising platform");
        }

        // os.name is matched by lowercase prefix first. Only when it starts with none of aix,
        // sunos, linux or windows is os.version compared exactly with the two HP-UX release
        // strings.
        String osName = System.getProperty("os.name").toLowerCase();
        String osVersion = System.getProperty("os.version");


        if (osName.startsWith("aix")) {
            mPlatform = Platform.AIX;
        } else if (osName.startsWith("sunos")) {
            mPlatform = Platform.SOLARIS;
        }else if (osName.startsWith("linux")) {
            // On Linux, the JVM's data model decides between RHEL and RHEL32. Any other value
            // leaves mPlatform unset.
            String JVMBitVersion = System.getProperty("sun.arch.data.model").toLowerCase();
            if (JVMBitVersion.equals("64")) {
                mPlatform = Platform.RHEL;
            }else if (JVMBitVersion.equals("32")) {
                mPlatform = Platform.RHEL32;
            }
        } else if (osName.startsWith("windows")) {
            mPlatform = Platform.WINDOWS;
        } else if (osVersion.equals("B.11.23"))
        {
            mPlatform = Platform.HPUX_IA;
        } else if (osVersion.equals("B.11.31"))
        {
            mPlatform = Platform.HPUX64_1131;
        }else {
            mPlatform = Platform.UNKNOWN_OS;
        }

        // Starts as an empty object, so getSilentProperties has something to copy in GUI and
        // CONSOLE modes.
        mSilentProp = new Properties();

        if (showConsole) {
            SwLogger.fine("SWINS_JVM_LOC has been set to " + System.getenv("SWINS_JVM_LOC") + "by the bootstrap");
        }

        if (showConsole) {
            SwLogger.fine("Initialising silent properties");
        }

        if (mInstallationMode == InstallationMode.SILENT) {
            // The SWIFT_SILENT_PROPERTIES variable takes precedence over the silent.properties
            // system property.
            String propertiesFile = System.getenv("SWIFT_SILENT_PROPERTIES");
            if (propertiesFile == null) {
                propertiesFile = System.getProperty("silent.properties");
            }
            if (propertiesFile != null && new File(propertiesFile).exists() && new File(propertiesFile).isFile() && new File(propertiesFile).canRead()) {
                if (showConsole) {
                    SwLogger.info("Using silent property file : " + propertiesFile);
                }
                mSilentProp = PropertyUtilities.readProperties(propertiesFile);

                // Each property is only logged here, and only when "-console" was given.
                if (mSilentProp != null) {
                    Enumeration<?> pNames = mSilentProp.propertyNames();
                    while (pNames.hasMoreElements()) {
                        String s = (String) pNames.nextElement();
                        if (showConsole) {
                            SwLogger.info(String.format("    %-30s = %s", s, mSilentProp.getProperty(s)));
                        }
                    }
                } else {
                    if (showConsole) {
                        SwLogger.info("No silent properties found");
                    }
                }

            } else {
                // The same checks are repeated in order to report the first reason the file was
                // rejected. The installer then exits with EXIT_ERROR while still inside the static
                // initializer.
                if(propertiesFile == null){
                    InstallationLog.error("No silent properties file has been provided");
                }else if(!new File(propertiesFile).exists()){
                    InstallationLog.error("The provided silent properties file ["+propertiesFile+"] does not exist.");
                }else if(!new File(propertiesFile).isFile()){
                    InstallationLog.error("The pathname of the provided silent properties file ["+propertiesFile+"] represents a directory.");
                }else if(!new File(propertiesFile).canRead()){
                    InstallationLog.error("The provided silent properties file ["+propertiesFile+"] could not be read (permission denied).");
                }

                BootstrapUtilities.exit(BootstrapUtilities.EXIT_ERROR);
            }
        }

    }

    public static long getRandomNumber() {
        return mRand.nextLong();
    }

    /**
     * Returns the shared list itself, so a change made by one caller is seen by every other
     * caller.
     */
    public static LinkedList<String> getReservedOptionsList()
    {
        return mReservedOptionsList;
    }

    public static String getTempDir() {
        return mTempDir;
    }

    public static String getJVMLocation() {
        return mJVMLocation;
    }

    /**
     * Returns a copy, so callers cannot alter the stored arguments. The result is null when no
     * argument count was passed in.
     */
    public static String[] getCommandLine() {
        if (mArgs == null) {
            return null;
        }
        return mArgs.clone();
    }

    /**
     * Scans the arguments again for an exact "-console". This gives the same answer as showConsole
     * in initialise.
     */
    public static boolean consoleModeActivated() {
        if (mArgs == null) {
            return false;
        }

        for (String s : mArgs) {
            if ("-console".equals(s)) {
                return true;
            }
        }

        return false;
    }

    public static String getInstallerName() {
        return mExeName;
    }

    /**
     * This method finds the location of the installer executable
     *
     * @return the location of the installer
     */
    public static String getInstallerDirectory() {

        // Returns null when no executable name was passed or the name is not an existing path. A
        // bare name such as "setup", resolved against the working directory, exists but has no
        // parent, so the result is also null.
        if (mExeName == null) {
            return null;
        }

        File f = new File(mExeName);
        if (!f.exists()) {
            return null;
        }
        return f.getParent();
    }

    /**
     * @return the installation mode
     */
    public static InstallationMode getInstallationMode() {
        return mInstallationMode;
    }

    /**
     * This method will return a new properties object with the keys and values copied from the previously read silent properties
     * Note : since a new Properties object is always returned, it is the caller's responsibility to free the allocated resources
     *
     * @return a copy of the previously read silent properties object
     */
    public static Properties getSilentProperties() {

        // A failure while copying is treated as a bad silent file: it is logged and the process
        // exits. The trailing return null is reached only if exit returns.
        try {

            Properties copiedProperties = PropertyUtilities.deepCopy(mSilentProp);

            return copiedProperties;
        } catch (Exception e) {
            InstallationLog.error("Unable to process the silent file : check the content of the silent file (" + e.toString() + ")");
            BootstrapUtilities.exit(BootstrapUtilities.EXIT_ERROR);
        }
        return null;
    }

    public static boolean copyUninstallerJVM(String pDest) {

        // Copies the JVM directory named by SWINS_JVM_LOC into a "_jvm" folder under pDest,
        // creating that folder first. An IOException during the copy is logged and reported as
        // false.
        File jvmDir = new File(pDest, "_jvm");
        jvmDir.mkdirs();

        try {
            FileUtilities.copyFiles(new File(mJVMLocation), jvmDir);
        } catch (IOException e) {
            SwLogger.warning("Unable to copy JVM to " + jvmDir.getAbsolutePath() + " : \n" + e);
            return false;
        }
        return true;
    }

    /**
     * Find a file in the class path
     * @param pJarFile the jar file to look for
     * @return the path of the jar file, null if not found
     */
    protected static String findInClassPath(String pJarFile) {
        // Walks class path entries in order and returns the first match. Directory entries are
        // searched recursively, and other entries match when their path ends with the name. For
        // example, "lib/app.jar" matches "app.jar", and so does "lib/myapp.jar".
        StringTokenizer st = new StringTokenizer(System.getProperty("java.class.path"), System.getProperty("path.separator"));
        while (st.hasMoreElements()) {
            String token = st.nextToken();
            File dir = new File(token);
            if (dir.isDirectory()) {
                String res = findInDirectory(dir, pJarFile);
                if (res != null) {
                    return res;
                }
            } else {
                if (token.endsWith(pJarFile)) {
                    return token;
                }
            }

        }
        return null;
    }

    protected static String findInDirectory(File dir, String pJarFile) {

        // listFiles gives null for a directory it cannot list. Replacing null with an empty array
        // makes that case return null through the normal loop.
        File[] contents = dir.listFiles();
        if (contents == null) {
            contents = new File[0];
        }

        // The search is depth-first: a subdirectory is searched fully before the later entries of
        // its parent, so the first match in listing order wins.
        for (File f : contents) {
            if (f.isDirectory()) {
                String res = findInDirectory(f, pJarFile);
                if (res != null) {
                    return res;
                }
            } else {
                if (f.getAbsolutePath().endsWith(pJarFile)) {
                    return f.getAbsolutePath();
                }
            }

        }

        return null;
    }

    /**
     * Looks the resource up through the context class loader, falling back to a class path search
     * for its last path segment. It then writes the resource to pDestPath/pDestFilename and sets
     * permissions through the file service. It returns false when the resource is not found or on
     * an IOException.
     */
    private static boolean extractResource(String pResourceName, String pDestPath, String pDestFilename, boolean pReadable, boolean pWritable, boolean pExecutable) {
        InputStream in;
        try {
            URL url = Thread.currentThread().getContextClassLoader().getResource(pResourceName);
            if (url == null) {
                //Fall back to searching the class path for the file name
                String resource = findInClassPath(pResourceName.split("/")[pResourceName.split("/").length - 1]);
                if (resource == null) {
                    SwLogger.warning("Resource not found " + pResourceName);
                    return false;
                } else {
                    url = new File(resource).toURI().toURL();
                }

            }

            if (url != null) {

                in = url.openStream();

                try {
                    File path = new File(pDestPath);
                    // The destination directory chain is created so that writing into a new
                    // location works.
                    path.mkdirs();
                    File f = new File(path, pDestFilename);

                    FileUtilities.writeStreamToFile(in, f);

                    FileService fs = FileServiceFactory.newInstance().getFileService();
                    fs.setExecutable(f.getAbsolutePath(), true, 0100);
                    fs.setWritable(f.getAbsolutePath(), true, 0100);
                    fs.setReadable(f.getAbsolutePath(), true, 0100);

                } finally {
                    // The stream is closed even when writing or setting permissions throws. That
                    // IOException then reaches the outer catch and gives false.
                    in.close();
                }

                return true;
            } else {
                SwLogger.warning("Resource not found " + pResourceName);
                return false;
            }

        } catch (IOException e) {
            SwLogger.warning("Unable to extract resources " + pResourceName + " : \n" + e);
            return false;
        }

    }

    public static boolean extractUninstaller(String pDest) {
        // Each platform maps to its binary under bin/ in a folder named as getPlatformName
        // returns, with ".exe" only on Windows. UNKNOWN_OS or an unset platform gives false
        // without extracting.
        Platform p = getPlatform();

        if (Platform.AIX.equals(p)) {
            return extractResource("bin/AIX64/uninstall", pDest, "uninstall", true, false, true);
        } else if (Platform.HPUX64_1131.equals(p)) {
            return extractResource("bin/HPUX64_1131/uninstall", pDest, "uninstall", true, false, true);
        } else if (Platform.HPUX_IA.equals(p)) {
            return extractResource("bin/HPUX_IA/uninstall", pDest, "uninstall", true, false, true);
        }else if (Platform.SOLARIS.equals(p)) {
            return extractResource("bin/SunOS64/uninstall", pDest, "uninstall", true, false, true);
        }else if (Platform.RHEL.equals(p)) {
            return extractResource("bin/RHEL/uninstall", pDest, "uninstall", true, false, true);
        }else if (Platform.RHEL32.equals(p)) {
            return extractResource("bin/RHEL32/uninstall", pDest, "uninstall", true, false, true);
        }else if (Platform.WINDOWS.equals(p)) {
            return extractResource("bin/win64/uninstall.exe", pDest, "uninstall.exe", true, false, true);
        }
        return false;

    }

    public static Platform getPlatform() {
        return mPlatform;
    }

    /**
     * Get the platform name
     * @return a string which should be suitable for naming components and directories.
     */
    public static String getPlatformName(){
        // Uses the same folder names that extractUninstaller looks under. UNKNOWN_OS gives
        // "unknown".
        Platform p = getPlatform();
        if(p.equals(Platform.AIX)){
            return "AIX64";
        }else if(p.equals(Platform.WINDOWS)){
            return "win64";
        }else if(p.equals(Platform.SOLARIS)){
            return "SunOS64";
        }else if(p.equals(Platform.RHEL)){
            return "RHEL";
        }else if(p.equals(Platform.RHEL32)){
            return "RHEL32";
        }else if(p.equals(Platform.HPUX64_1131)){
            return "HPUX64_1131";
        }else if(p.equals(Platform.HPUX_IA)){
            return "HPUX_IA";
        }

        return "unknown";
    }

    private static void writePropForBootstrap(String key, String value) {
        try
        {
            // This is a read-modify-write of the file named by SWINS_BOOTSTRAP_COMM_FILE. Existing
            // keys are loaded first so earlier entries survive, then the whole file is rewritten.
            File propFile = new File(System.getenv("SWINS_BOOTSTRAP_COMM_FILE"));
            Properties props = new Properties();
            if(propFile.exists()) {
                props.load(new FileInputStream(propFile));
            }

            // Properties rejects a null value by throwing. That case ends in the catch below, the
            // same as an unset file variable.
            props.put(key, value);
            props.store(new FileOutputStream(propFile) , "");
            SwLogger.fine("Key value pair ["+key+", "+value+"] written to bootstrap comm file ["+propFile.getAbsolutePath()+"]");

        }catch(Exception e)
        {
            // Failures are logged only at fine level and never stop the caller, so exit() carries
            // on without the communication file.
            SwLogger.fine("Failed to write property in bootstrap communication file");
            SwLogger.fine("Key was : ["+key+"]");
            SwLogger.fine("Value was : ["+value+"]");
        }

    }
}
