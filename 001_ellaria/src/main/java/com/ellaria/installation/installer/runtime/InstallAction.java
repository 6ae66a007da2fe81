package com.ellaria.installation.installer.runtime;

import com.ellaria.installation.base.BaseCustomAction;
import com.ellaria.installation.base.DataRegistry;
import com.ellaria.installation.base.DataRegistryFactory;
import com.ellaria.installation.base.ServiceType;
import com.ellaria.installation.installer.adapters.AdapterUtilities;
import com.ellaria.installation.installer.assembler.Assembler;
import com.ellaria.installation.installer.model.ModelUtilities;
import com.ellaria.installation.installer.model.project.Component;
import com.ellaria.installation.installer.model.project.Exclude;
import com.ellaria.installation.installer.model.project.Fileset;
import com.ellaria.installation.installer.model.project.Include;
import com.ellaria.installation.installer.model.receipts.FileReceipt;
import com.ellaria.installation.installer.model.receipts.InstallationReceipt;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.productregistry.ProductRegistry;
import com.ellaria.installation.services.FileService;
import com.ellaria.installation.services.FileServiceFactory;
import com.ellaria.installation.services.RegistryService;
import com.ellaria.installation.services.RegistryServiceFactory;
import com.ellaria.installation.services.ResourceService;
import com.ellaria.installation.util.BootstrapUtilities;
import com.ellaria.installation.util.DeleteUtilities;
import com.ellaria.installation.util.PropertyUtilities;
import com.ellaria.installation.util.ZipUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Installs the files of a component and records what is needed
 * for its uninstallation.
 */
public class InstallAction extends BaseCustomAction {
    /**
     * Windows registry path used to register the application into the 'Add or Remove Programs' (uninstall programs)
     */
    protected static final String SOFTWARE_UNINSTALL = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\";
    private String mComponentID;
    /**
     * When false, a base install neither backs up nor deletes existing files before writing over
     * them.
     */
    private boolean mDeleteIfExists = true;
    private String mPreUninstallationSequenceID;
    private String mPostUninstallationSequenceID;
    private String mInstallLocation;
    /**
     * Used only on Windows, and only when a file that already exists cannot be deleted.
     */
    private String mMoveLockedFilesTo;
    /** Full build number (major.minor.maintenance.build) */
    private String mFullBuildNumber;
    private boolean mIsBase;
    private boolean mReplaceJVM;
    /**
     * This flag indicates if the existing patches should be left unchanged or if
     * they should be removed at installation of the new release.
     * The default value of this flag is 'true'.
     */
    private boolean mCleanUpPatches = true;
    /**
     * This flag indicates whether the progress percentage should be reported.
     * The default value is 'true'.
     */
    private boolean mShowPercentage = true;
    /** This flag indicates whether add-remove program entries should be created or not.
     *  The default value of this flag is 'false'.
     */
    private boolean mAddRemoveEntry = false;
    /**
     * Resolves to "name (install location)". createAddRemoveProgramEntry finds earlier entries of
     * the same location by this form.
     */
    private String mAddRemoveDisplayName = "?{installer.?{application.key}?.name}? (?{application.installLocation}?)";
    private String mAddRemoveDisplayVersion = "?{application.base.version}?";
    private String mAddRemoveHelpLink = "";
    private String mAddRemovePublisher = "Northwind";
    private String mAddRemoveURLInfoAbout = "www.northwind.example";
    private String mAddRemoveComments = "";
    /**
     * This flag indicates if administrator privileges are needed to uninstall the
     * product.
     */
    private boolean mUninstallNeedAdmin = true;
    /**
     * This flag indicates whether a product entry should be created or not at installation
     * of the component.  The default value of this flag is 'true'.
     */
    private boolean mCreateProductRegistry = true;
    private String mKey, mName, mDescription, mResolvedKey, mVersion;
    /**
     * These values stay when the release number cannot be parsed.
     */
    private int mMajor = 100, mMinor = 100, mMaintenance = 100, mBuild = 100;
    /** date/time formats for the receipt and the registry */
    protected final DateFormat mFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    /**
     * Format of the install time stored in the registry. The receipt date uses mFormatter, which
     * includes the time zone.
     */
    protected final DateFormat mFormatter_SSS = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
    /** local reference to the File Service Object */
    protected final FileService mFS = FileServiceFactory.newInstance().getFileService();

    /**
     * Method for checking if a version is compliant with the laid-out rules
     *
     * @param pVersion             version to be checked
     * @param pMinimalVersionList  list of allowed versions (comma separated; the last part of each may end
     *                             with '+' for a minimum or be a 'min-max' range)
     *
     *
     * @return true, if base version number is compliant
     */
    public static boolean checkVersion(String pVersion, String pMinimalVersionList)
    {
        try
        {
            String[] ver = pVersion.split("\\.");
            for(String vMin : pMinimalVersionList.split(","))
            {
                vMin = vMin.trim();
                if(vMin.length() > 0)
                {
                    String[] v = vMin.split("\\.");
                    boolean ok = true;
                    for(int i = v.length - 2; i >= 0; --i)
                    {
                        if(! ver[i].equals(v[i]))
                        {
                            ok = false;
                        }
                    }
                    if(ok)
                    {
                        String vLast = v[v.length - 1];
                        int cur = Integer.parseInt(ver[v.length - 1]);
                        if(vLast.endsWith("+"))
                        {
                            vLast = vLast.substring(0, vLast.length() - 1);
                            if(cur >= Integer.parseInt(vLast))
                            {
                                return true;
                            }
                        }
                        else if(vLast.contains("-"))
                        {
                            // A "min-max" range is inclusive at both ends. For example, "6.0-4"
                            // accepts "6.0" through "6.4" at that depth.
                            String[] vLastBoundaries = vLast.split("-");
                            int min = Integer.parseInt(vLastBoundaries[0]);
                            int max = Integer.parseInt(vLastBoundaries[1]);
                            if(cur >= min && cur <= max)
                            {
                                return true;
                            }
                        }
                        else if(cur == Integer.parseInt(vLast))
                        {
                            return true;
                        }
                    }
                }
            }
        }
        catch(Exception pEx)
        {
            // Any malformed entry, such as "3-" or a non-number, or a version with fewer parts
            // than an entry, ends the whole check with false. This happens even if a later entry
            // in the list would have matched.
            return false;
        }
        return false;
    }

    /**
     * This is the main function of the action.  It is called between the init and finish
     * methods during the installation process.
     */
    @Override
    public void execute() {
        try {
            // The component is looked up with a freshly resolved ID, before mComponentID itself is
            // replaced by its resolved value below.
            Component comp = ModelUtilities.getComponent(Runtime.getRuntime().getProject(), resolve(mComponentID));
            boolean bIsWindows = BootstrapUtilities.getPlatform().equals(BootstrapUtilities.Platform.WINDOWS);
            /** If we have no component or no destination directory..
             * we shouldn't be here
             */
            if((comp == null) || (mInstallLocation == null)) {
                // Returns without any message, and before the install location is resolved.
                return;
            }

            /** Resolve preconditions identifiers */
            mComponentID = resolve(mComponentID);
            mPreUninstallationSequenceID = resolve(mPreUninstallationSequenceID);
            mPostUninstallationSequenceID = resolve(mPostUninstallationSequenceID);
            mInstallLocation = resolve(mInstallLocation);
            mMoveLockedFilesTo = resolve(mMoveLockedFilesTo);
            /** map to installer descriptor model object */
            mResolvedKey = resolve(retrieveValue(mKey));
            mName = resolve(retrieveValue("installer." + mResolvedKey + ".name")); //$NON-NLS-1$ //$NON-NLS-2$
            mFullBuildNumber = resolve(retrieveValue("installer." + mResolvedKey + ".release")).trim(); //$NON-NLS-1$ //$NON-NLS-2$
            SwLogger.info(" Full build number is " + mFullBuildNumber);
            String[] version = mFullBuildNumber.trim().split("\\."); //$NON-NLS-1$
            // If the release has fewer than four numeric parts, the fields keep their earlier
            // values. For "7.1.3", the build stays 100 and the others are parsed.
            try
            {
                mMajor = Integer.parseInt(version[0]);
                mMinor = Integer.parseInt(version[1]);
                mMaintenance = Integer.parseInt(version[2]);
                mBuild = Integer.parseInt(version[3]);
            }
            catch (Exception nfe)
            {
                SwLogger.severe("Invalid version number : " + mFullBuildNumber); //$NON-NLS-1$
                SwLogger.severe("Setting version number to : " + //$NON-NLS-1$
                                "major=" + mMajor + " minor=" + mMinor + //$NON-NLS-1$ //$NON-NLS-2$
                                " Maintenance=" + mMaintenance + " build=" + mBuild); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            mVersion = "" + mMajor + '.' + mMinor + '.' + mMaintenance; //$NON-NLS-1$

            /** Let's record the uninstaller and let's make sure the base dir exists */
            File uninstDir = new File(mInstallLocation, "_uninst"); //$NON-NLS-1$
            SwLogger.fine("installation type : " + (mIsBase ? "Base" : "Delta"));

            boolean bMoveLockedFiles = mMoveLockedFilesTo != null && !mMoveLockedFilesTo.isEmpty();
            int lockCounter = 0;

            // cleanUpPatches deletes the whole _uninst directory, so it must run before the
            // directory is recreated below. Otherwise the new uninstall data would be wiped.
            if(mIsBase) {
                if(mCleanUpPatches) {
                    cleanUpPatches();
                }
                // mkdirs also returns false when the directory already exists, so failure is only
                // logged, not treated as an error.
                if( ! uninstDir.mkdirs()) {
                    SwLogger.fine("Failed to create " + uninstDir); //$NON-NLS-1$
                }
            } else {
                SwLogger.fine("Checking SWINS version..."); //$NON-NLS-1$
                Properties propCur = PropertyUtilities.getSwinsProperties();
                String verCur = propCur.getProperty("version.current"); //$NON-NLS-1$
					SwLogger.fine("\tNew       : " + verCur); //$NON-NLS-1$
                String verMin = propCur.getProperty("version.minimal"); //$NON-NLS-1$
					SwLogger.fine("\tRequired  : " + verMin); //$NON-NLS-1$
                // A delta needs an existing _uninst/uninstall.jar. If it cannot be opened, the
                // exception reaches the outer catch and the installation is aborted. The three
                // versions are only logged here, not compared.
                Properties propOld = PropertyUtilities.getSwinsProperties(
                    new ZipFile(new File(uninstDir,  "uninstall.jar"))); //$NON-NLS-1$
                String verOld =
                    propOld == null ? "0.0.0.0" //$NON-NLS-1$
                        : propOld.getProperty("version.current"); //$NON-NLS-1$
					SwLogger.fine("\tInstalled : " + verOld); //$NON-NLS-1$
            }

            /** Determine if admin privilege is needed to uninstall */
            boolean installNeedAdmin = !"false".equalsIgnoreCase(resolve(retrieveValue("installer." + mResolvedKey //$NON-NLS-1$ //$NON-NLS-2$
                + (mIsBase ? ".base" : ".delta") + "NeedAdmin"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            // An explicit uninstallNeedAdmin value wins. Otherwise uninstall follows the install
            // setting, which counts as needed unless the base/delta NeedAdmin value is "false" in
            // any case.
            if (isValueStored("installer." + mResolvedKey + ".uninstallNeedAdmin")) //$NON-NLS-1$ //$NON-NLS-2$
            	mUninstallNeedAdmin = Boolean.valueOf(resolve(retrieveValue("installer." + mResolvedKey //$NON-NLS-1$ //$NON-NLS-2$
            	    + ".uninstallNeedAdmin"))).booleanValue(); //$NON-NLS-1$
            else
            	mUninstallNeedAdmin = installNeedAdmin;

            SwLogger.fine("Administrative privileges are " //$NON-NLS-1$
                          + (mUninstallNeedAdmin ? "needed" : "not needed") //$NON-NLS-1$ //$NON-NLS-2$
                          + " to uninstall this " + (mIsBase ? "base" : "delta")); //$NON-NLS-1$ //$NON-NLS-2$

            /** Overrides Description (for deinstallation dialog comments) */
            if (isValueStored("installer." + mResolvedKey + ".title")) //$NON-NLS-1$ //$NON-NLS-2$
            	mDescription = resolve(retrieveValue("installer." + mResolvedKey + ".title")); //$NON-NLS-1$ //$NON-NLS-2$

            File verDir = new File(uninstDir, mVersion);
            if( ! verDir.mkdirs()) {
                SwLogger.fine("Failed to create " + verDir); //$NON-NLS-1$
            }

            /** We create the receipt */
            InstallationReceipt ir = new InstallationReceipt();

            ModelUtilities.addProperty(ir, "version", mVersion); //$NON-NLS-1$
            ModelUtilities.addProperty(ir, "base", mIsBase ? "true" : "false"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            ModelUtilities.addProperty(ir, "date", mFormatter.format(new Date())); //$NON-NLS-1$
            ModelUtilities.addProperty(ir, "preUninstallSequence", mPreUninstallationSequenceID); //$NON-NLS-1$
            ModelUtilities.addProperty(ir, "postUninstallSequence", mPostUninstallationSequenceID); //$NON-NLS-1$

            /** Obtain System properties to detect where we're installed. */
            SwLogger.fine("ClassPath = " + System.getProperty("java.class.path")); //$NON-NLS-1$ //$NON-NLS-2$
            File jarFile =  Install.getInstallJar();
            JarFile jar = new JarFile(jarFile);

            /**We start the installation of the files */
            this.updateProgress(-1, "Backing up files for uninstallation"); //$NON-NLS-1$

            /** Backup initial files */
            ZipOutputStream backup = new ZipOutputStream(new FileOutputStream(new File(verDir, "uninstall.dat"))); //$NON-NLS-1$
            /** Saves all system files. */
            zipEntry("_internal_/project", // //$NON-NLS-1$
                     jar.getInputStream(jar.getEntry("_internal_/project")), // //$NON-NLS-1$
                     backup, true);
            zipEntry("_internal_/buildProperties", // //$NON-NLS-1$
                     jar.getInputStream(jar.getEntry("_internal_/buildProperties")), // //$NON-NLS-1$
                     backup, true);
            zipEntry("_internal_/installer.config", // //$NON-NLS-1$
                     jar.getInputStream(jar.getEntry("_internal_/installer.config")), // //$NON-NLS-1$
                     backup, true);
            jar.close();
            // filesets.jar is expected in the same directory as the install jar.
            ZipFile filesetsFile = new ZipFile(new File(jarFile.getParent(), "filesets.jar"));
            Enumeration<? extends ZipEntry> e = filesetsFile.entries();
            while(e.hasMoreElements()) {
                ZipEntry ze = e.nextElement();
                // Every "_resources_" entry of filesets.jar is saved, not only those of this
                // component.
                if(ze.getName().startsWith("_resources_")) {
                  SwLogger.fine("Backing up resource: " + ze.getName()); //$NON-NLS-1$
                    zipEntry(ze.getName(), filesetsFile.getInputStream(ze), backup, true);
                }
            }
            /**
             * We create a map with all info to avoid filtering twice and calculate
             * percentage for progression
             */
            HashMap<Fileset, Set<ZipEntry>> map = new HashMap<Fileset, Set<ZipEntry>>();
            // Starts at 1, not 0, so the percentage never reaches 100 before the last step and the
            // division below never divides by zero. With 3 entries, nFiles is 4 and progress goes
            // 0, 25, 50, 75.
            int nFiles = 1;
            for(Fileset f : comp.getFilesets()) {
                Set<ZipEntry> entries = filterEntries(f, filesetsFile);
                nFiles += entries.size();
                map.put(f, entries);
                String resourcePath = normalizeDir(f.getResourcePath());
                String extraDir = f.getDirectory();
                extraDir = (extraDir != null && ! extraDir.equals("")) ? normalizeDir(resolve(extraDir)) : ""; //$NON-NLS-1$
                // Base installs without overwrite skip this whole pass, so existing files are
                // neither backed up nor deleted. The map entry must be put before the continue,
                // because the install loop below reads map.get(f) for every fileset.
                if(mIsBase && ! mDeleteIfExists) {
                    continue;
                }
                for(ZipEntry ze : entries) {
                    // The fileset's resource path prefix is replaced by its directory. For
                    // resource path "res/app/", entry "res/app/lib/a.jar" and directory "bin", the
                    // destination is "bin/lib/a.jar".
                    String destination = extraDir + ze.getName().substring(resourcePath.length());
                    File file = new File(mInstallLocation, destination);
                    if(file.exists() &&  ! file.isDirectory()) {
                        // Only a delta saves the previous content of a file it replaces into
                        // uninstall.dat. The backup is written before the delete below, so the old
                        // content is kept even when the delete succeeds.
                        if( ! mIsBase) {
                          SwLogger.fine("Backing up: " + destination); //$NON-NLS-1$
                            this.updateProgress(-1, "Backing up: " + destination); //$NON-NLS-1$
                            zipEntry(destination, file, backup, true);
                        }
                        if(mDeleteIfExists && ! file.delete()) {
                            if(bIsWindows && bMoveLockedFiles){
                                File dest = new File(mMoveLockedFilesTo);
                                // If the target directory cannot be created, moving is switched
                                // off for the rest of this run. The locked file stays in place and
                                // is only logged.
                                if(! dest.exists() && ! dest.mkdirs()) {
                                    bMoveLockedFiles = false;
                                    InstallationLog.info("Failed to create directory "+mMoveLockedFilesTo+
                                    ". Locked files will not be moved.");
                                    InstallationLog.info("Failed to delete " + file.getAbsolutePath());
                                }
                                if(bMoveLockedFiles) {
                                    lockCounter++;
                                    // The millisecond time and the running counter keep names
                                    // unique when several locked files share a name. A name looks
                                    // like "app.dll___<millis>_3".
                                    File f2 = new File(dest,file.getName() + "___"+ System.currentTimeMillis() +"_"+lockCounter);
                                    if(file.renameTo(f2)) {
                                        SwLogger.fine("File "+ file.getAbsolutePath() + " was still in use "+
                                        "and has been moved to " + f2.getAbsolutePath());
                                    } else {
                                    SwLogger.warning("File "+file.getAbsolutePath()+
                                    " was still in use and could not be renamed to "+ f2.getAbsolutePath());
                                    }
                                }
                            } else {
                                /** Locked files are not moved here, so we warn the user. */
                                InstallationLog.info("Failed to delete " + file.getAbsolutePath());
                            }
                        }
                    }
                }
            }
            /** After including all the components files to be backed up, we backup the additional files listed in the registry */
            DataRegistry registry = DataRegistryFactory.getDataRegistry();
            /** We backup the files from the key "install.backupFiles". If the key is not present then nothing should be backup */
            if(registry.isValueStored("install.backupFiles"))
            {
				// A semicolon-separated list. Empty items are skipped, and each item is resolved
				// before use. These files are backed up for both base and delta installs.
				String value = registry.retrieveValue("install.backupFiles");
				String[] paths = value.split(";");
				for (String path : paths)
				{
					path = path.trim();
					if (!path.isEmpty())
					{
						path = resolve(path);
						File file = new File(path);
						// Check if the given path was relative or absolute
						try
						{
							// The path is absolute and can be relativized
							File home = new File(mInstallLocation);
							// Path.relativize throws IllegalArgumentException when one path is
							// absolute and the other is not. That is how relative entries are told
							// apart: they are then taken relative to the install location.
							// Absolute entries are stored under their path relative to the install
							// location.
							path = home.toPath().relativize(file.toPath()).toString();
						}
						catch (IllegalArgumentException e1)
						{
							// We cannot relativize the paths so the path must be relative to the install location
							file = new File(mInstallLocation, file.getPath());
						}
                    SwLogger.fine("Backing up " + file.getAbsolutePath());
						// If the path is valid and points to a file
						if (file.exists() && !file.isDirectory())
						{
							// Backup the file using its relativized path
							this.updateProgress(-1, "Backing up: " + path);
							zipEntry(path, file, backup, true);
							// The file is removed only after its copy is in uninstall.dat.
							file.delete();
						}
						else
							SwLogger.warning("Could not backup " + file.getAbsolutePath() + ". It is a directory or it does not exist.");
					}
				}
            }
            // uninstall.dat is complete and closed before any file of the component is written.
            backup.close();

            /** We create directories and files */
            /** To be able to reset the correct permission to dirs, we need
             * to keep a sorted list of the ZipEntry already unzipped...
             */
            TreeMap<String, ZipEntry> sortedZe = new TreeMap<String, ZipEntry>(new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    // Orders longer paths first and breaks ties by reverse string order, so deeper
                    // directories get their permissions before their parents. For example,
                    // "/opt/a/b/" comes before "/opt/a/". If a parent became read-only first, its
                    // children could not be changed. Distinct strings never compare equal, so no
                    // directory is dropped from the map.
                    int l =  s2.length() - s1.length();
                    if(l == 0) {
                        return s2.compareTo(s1);
                    }
                    return l;
                }
            });

            int count = 0;
            for(Fileset f :  comp.getFilesets()) {
                String resourcePath = normalizeDir(f.getResourcePath());
                String extraDir = f.getDirectory();
                extraDir = (extraDir != null && ! extraDir.equals("")) ? normalizeDir(resolve(extraDir)) : ""; //$NON-NLS-1$

                for(ZipEntry ze : map.get(f)) {
                    String destination = extraDir + ze.getName().substring(resourcePath.length());
                    /** If the dir does not exist, we must check each intermediate dir */
                    List<String> missingDirs = new LinkedList<String>();
                    File tmp = new File(mInstallLocation, destination);
                    File tmp2 = tmp.getParentFile();
                    while(! tmp2.exists()) {
                        // Walks up to the first existing ancestor and inserts at the front, so the
                        // receipt lists missing directories outermost first, relative to the
                        // install location with a trailing '/'. For install "/opt/app" and
                        // destination "x/y/f.txt" with neither directory present, it adds "x/"
                        // then "x/y/".
                        missingDirs.add(0, normalizeDir(tmp2.getAbsolutePath()).substring(normalizeDir(mInstallLocation).length()));
                        tmp2 = tmp2.getParentFile();
                    }
                    for(String s : missingDirs) {
                        FileReceipt tmpFr = new FileReceipt();
                        tmpFr.setFilename(s);
                        ir.getFileReceipts().add(tmpFr);
                    }
                    if(! tmp.exists()) {
                        if( ! tmp.getParentFile().exists()) {
                            if( ! tmp.getParentFile().mkdirs()) {
                              SwLogger.fine("Failed to create " + tmp.getParentFile()); //$NON-NLS-1$
                            }
                        }
                    }

                    FileReceipt fr = new FileReceipt();
                    if( ! ze.isDirectory()) {
                        String out = "Installing: " + destination; //$NON-NLS-1$
                      SwLogger.fine(out);
                        if(mShowPercentage) {
                            // The progress value is count out of nFiles, taken before this entry
                            // is counted.
                            this.updateProgress((int)(100 * ((float)count / (float)nFiles)), out);
                        } else {
                            this.updateProgress(-1, out);
                        }
                        unzipFile(mInstallLocation, destination, filesetsFile.getInputStream(ze), ze, true);
                        fr.setFilename(destination);
                        ir.getFileReceipts().add(fr);
                    } else {
            		SwLogger.info("IN EXECUTE");
                        File dir = new File(mInstallLocation, destination);
                        // A directory that already exists is not added to the receipt. Its
                        // permissions are still restored from the entry below.
                        if( ! dir.exists()) {
                            fr.setFilename(normalizeDir(destination));
                            ir.getFileReceipts().add(fr);
                            if( ! dir.mkdirs()) {
                                SwLogger.fine("Failed to create " + dir); //$NON-NLS-1$
                            }
                        }
                        // The key is the absolute path with '/' separators and a trailing '/',
                        // which is what the length ordering of sortedZe works on.
                        sortedZe.put(normalizeDir(dir.getAbsolutePath()), ze);
                        SwLogger.info("in map : " + ze.getName().substring(resourcePath.length()));
                    }

                    count++;
                }
            }

            /** On positionne les entrées de répertoire (permissions) */
            while( ! sortedZe.isEmpty()) {
                // firstKey is always the longest remaining path because of the comparator above,
                // so permissions are applied from the deepest directory upward.
                String tmpStr = sortedZe.firstKey();
                ZipEntry tmpZe = sortedZe.remove(tmpStr);
                ZipUtilities.restorePermissions(tmpStr, tmpZe);
            }
            filesetsFile.close();

            /** On écrit le récépissé */
            /** Before writing the receipt, let's add extra files to be added */
            if(registry.isValueStored("install.receipt"))
            {
				// Paths listed here are recorded in the receipt whether or not they exist. Only
				// paths that exist as directories get the trailing '/'.
				String value = registry.retrieveValue("install.receipt");
				String[] paths = value.split(";");
				for (String path : paths)
				{
					path = path.trim();
					if (!path.isEmpty())
					{
						path = resolve(path);
						File file = new File(path);
						// Check if the given path was relative or absolute
						try
						{
							// the path is absolute and can be relativized
							File home = new File(mInstallLocation);
							path = home.toPath().relativize(file.toPath()).toString();
						}
						catch (IllegalArgumentException e1)
						{
							// The path cannot be relativized therefore it is relative to the install location
							file = new File(mInstallLocation, file.getPath());
						}
						SwLogger.fine("Adding additional receipt " + path);

							// If the path exists and is a directory, add it as a normalized path
							if (file.isDirectory())
								path = normalizeDir(path);
							
							FileReceipt fr = new FileReceipt();
							fr.setFilename(path);
							ir.getFileReceipts().add(fr);
						}
					}
				}
            // The receipt is written only after every file is installed. Any earlier exception
            // leaves the version directory without a receipt.
            ModelUtilities.writeInstallationReceipt(ir, new File(verDir, "receipt")); //$NON-NLS-1$

            /** Update the data registry. */
            this.updateRegistry();

            /** We create the uninstall.jar*/
            if(mIsBase || isCurrentUninstallerMoreRecent()) {
                this.updateProgress(-1, "Creating uninstaller"); //$NON-NLS-1$
                /** Set the default of the Assembler and its resources location */
                Assembler.setDefaults();
                // The assembler works in a temporary directory under _uninst named by the current
                // time in milliseconds.
                Assembler.sTempDir = new File(uninstDir, "" + System.currentTimeMillis());
                ResourceService rs = (ResourceService) getInstallerProxy().getService(ServiceType.RESOURCE_SERVICE);
                Assembler as = new Assembler(rs.getResource("_internal_/project"));
                as.assembleUninstaller(jarFile, new File(uninstDir, "uninstall.jar"));
                BootstrapUtilities.extractUninstaller(uninstDir.getAbsolutePath());
            }

            // Replace the uninstaller JVM for a base installation or when requested
            if( mIsBase || mReplaceJVM) {
                String jvmLocation = normalizeDir(mInstallLocation);
                jvmLocation += "_jvm";
                if(new File(jvmLocation).exists()) {
                    DeleteUtilities.delete(jvmLocation, false);
                }
                SwLogger.fine("Copying JVM for uninstallation");
                this.updateProgress(-1, "Copying JVM for uninstallation");
                BootstrapUtilities.copyUninstallerJVM(mInstallLocation);
            }

            /** Registering the installed product */
            this.updateProductRegistry();
            /** Add/Remove Programs entry on Windows */
            if(mAddRemoveEntry && BootstrapUtilities.getPlatform().equals(BootstrapUtilities.Platform.WINDOWS)) {
                this.createAddRemoveProgramEntry();
            }
        } catch(Exception e) {
            // Steps already done, such as written files, the backup and registry values, are not
            // undone here.
            InstallationLog.error(e);
            abortInstallation(e.getMessage());
        }
    }

    /**
     * Returns null on a read error or when installer.buildtime is not set.
     */
    protected String getCurrentBuildTime() {
        try {
            Properties p = new Properties();
            InputStream fin =
                Thread.currentThread().getContextClassLoader().getResourceAsStream("_internal_/buildProperties"); //$NON-NLS-1$
            p.load(fin);
            fin.close();
            return p.getProperty("installer.buildtime"); //$NON-NLS-1$
        } catch(IOException ioe) {
            return null;
        }
    }

    /**
     * Return true if the build time of the uninstaller being installed is more recent
     * than the build time of the current uninstaller, or if there is no current uninstaller.
     */
    protected boolean isCurrentUninstallerMoreRecent() throws IOException {
        Properties p = new Properties();
        try {
            File f = new File(mInstallLocation, "_uninst/uninstall.jar"); //$NON-NLS-1$
            JarFile jar = new JarFile(f);
            InputStream fin = jar.getInputStream(jar.getEntry("_internal_/buildProperties")); //$NON-NLS-1$
            p.load(fin);
            fin.close();
            jar.close();
        } catch(IOException e) {
            SwLogger.finest("Unable to locate previous uninstaller", e);
        }
        String oldBuildTime = p.getProperty("installer.buildtime"); //$NON-NLS-1$
        String currentBuildTime = getCurrentBuildTime();
        boolean result = false;
        // A missing or unreadable previous uninstaller counts as older, so a new one is built.
        if(oldBuildTime == null) {
            result = true;
        }
        // Checked after the old-uninstaller case, so a missing current build time throws even when
        // no uninstaller is installed.
        if(currentBuildTime == null) {
            SwLogger.severe("Current build time not found"); //$NON-NLS-1$
            throw new IOException();
        }
        if(oldBuildTime != null) {
            // Build times are compared as strings. This gives time order only if the build time
            // format is fixed-width and ordered from largest unit to smallest.
            result = oldBuildTime.compareTo(currentBuildTime) < 0;
        }
        SwLogger.fine("                  oldBuildTime : " + oldBuildTime);
        SwLogger.fine("              currentBuildTime : " + currentBuildTime);
        SwLogger.fine("isCurrentUninstallerMoreRecent : " + result);
        return result;
    }

    /**
     * Updates the product registry entry of the product being installed
     */
    protected void updateProductRegistry() {
        // Only a base install creates the product entry. Deltas never touch it.
        if(mIsBase && mCreateProductRegistry) {
            /** Registering the installed product */
            if( ! ProductRegistry.createProductEntry(mResolvedKey, mName, mInstallLocation, mMajor, mMinor, mMaintenance,
                                                     mBuild, resolve(retrieveValue("application.owner.name")))) {
                SwLogger.warning("Unable to create the product entry file.");
                InstallationLog.warning("Unable to create the product entry file.");
            }
        }
    }

    /**
     * Remove all patches information in data registry
     */
    protected void cleanUpPatches() {
        // Removes every application.patches[...] key and count. For each ".version" value, it
        // deletes the directory res/<version> under the install location, and finally removes the
        // whole _uninst directory.
        Map<String, String> reg = getAllValues();
        Iterator<String> it = reg.keySet().iterator();
        ArrayList<String> keysToRemove = new ArrayList<String>();
        while(it.hasNext()) {
            String key = it.next();
            if(key.startsWith("application.patches[")) {
                if(key.endsWith("].version")) {
                    File cur = new File(mInstallLocation, "res/" + reg.get(key));
                    if(cur.exists()) {
                        DeleteUtilities.delete(cur.getAbsolutePath(), false);
                    }
                }
                // Keys are collected first and removed after the loop, so the map is not changed
                // while it is iterated.
                keysToRemove.add(key);
            }
        }
        for(String s : keysToRemove) {
            removeValue(s);
        }
        removeValue("application.patches.count");
        File uninstDir = new File(mInstallLocation, "_uninst");
        if(uninstDir.exists()) {
            DeleteUtilities.delete(uninstDir.getAbsolutePath(), false);
        }
    }

    /**
     * We update the registry according to information or scripted content
     */
    protected void updateRegistry() {
        SwLogger.fine("Updating Registry");
        /** updating properties */
        Properties p = new Properties();
            String installTime = mFormatter_SSS.format(new Date());

            // Set on every run, so the delta branch below can read the file back from the same
            // place.
            storeValue("system.registry.file", // //$NON-NLS-1$
                       mInstallLocation + "/data/installation.properties"); //$NON-NLS-1$

            /** We determine the build time of the installer by looking at buildProperties */
            String buildTime = getCurrentBuildTime();

            if(mIsBase) {
                SwLogger.fine("Updating Registry - base");
                storeValue("application.installLocation", mInstallLocation); //$NON-NLS-1$
                storeValue("application.installLocation.fs", mInstallLocation.replace('\\', '/')); //$NON-NLS-1$
                storeValue("application.base.buildnumber", mFullBuildNumber); //$NON-NLS-1$
                storeValue("application.base.version", mVersion); //$NON-NLS-1$
                storeValue("application.key", mResolvedKey); //$NON-NLS-1$
                storeValue("application.base.uninstallNeedAdmin", //$NON-NLS-1$
                           mUninstallNeedAdmin ? "true" : "false"); //$NON-NLS-1$ //$NON-NLS-2$
                storeValue("application.base.buildTime", buildTime); //$NON-NLS-1$
                storeValue("application.base.installTime", installTime); //$NON-NLS-1$
                p.put("application.installLocation", mInstallLocation); //$NON-NLS-1$
                p.put("application.installLocation.fs", mInstallLocation.replace('\\', '/')); //$NON-NLS-1$
                p.put("application.base.buildnumber", mFullBuildNumber); //$NON-NLS-1$
                p.put("application.base.version", mVersion); //$NON-NLS-1$
                p.put("application.key", mResolvedKey); //$NON-NLS-1$
                p.put("application.base.uninstallNeedAdmin", mUninstallNeedAdmin ? "true" : "false"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                p.put("application.base.buildTime", buildTime); //$NON-NLS-1$
                p.put("application.base.installTime", installTime); //$NON-NLS-1$
                p.put("application.name", retrieveValue("application.name")); //$NON-NLS-1$ //$NON-NLS-2$

                /** Overrides Owner */
                if (isValueStored("installer." + mResolvedKey + ".owner")) { //$NON-NLS-1$ //$NON-NLS-2$
                    String owner = resolve(retrieveValue("installer." + mResolvedKey + ".owner")); //$NON-NLS-1$ //$NON-NLS-2$
                    storeValue("application.owner", owner); //$NON-NLS-1$
                    p.put("application.owner", owner); //$NON-NLS-1$
                }
            } else {
            	boolean isDeinstallable = true;
            	// Patches are uninstallable unless patchDeinstallable is stored and not true.
            	if (isValueStored("installer." + mResolvedKey + ".patchDeinstallable")) //$NON-NLS-1$ //$NON-NLS-2$
    				isDeinstallable = isValueTrue("installer." + mResolvedKey + ".patchDeinstallable"); //$NON-NLS-1$ //$NON-NLS-2$
                SwLogger.fine("Updating Registry - delta");
                /** Load the existing registry file before updating it. */
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(retrieveValue("system.registry.file")); //$NON-NLS-1$
                    p.load(fis);
                    fis.close();
                } catch(IOException ioe) {
                    InstallationLog.error("Property file not found while trying to update the registry : " //$NON-NLS-1$
                                          + resolve(mInstallLocation) + "/data/installation.properties"); //$NON-NLS-1$
                    InstallationLog.error("Cannot update the registry while uninstalling patches"); //$NON-NLS-1$
                }
                // The new patch gets index n, the current count, so the first patch is [0]. With a
                // count of "2", this writes patches[2].* and the count becomes "3".
                int n = 0;
                if(isValueStored("application.patches.count")) { //$NON-NLS-1$
                    // A count that is not a number throws out of this method, and execute aborts
                    // the installation.
                    n = (new Integer(retrieveValue("application.patches.count"))).intValue(); //$NON-NLS-1$
                }
                String patchType = retrieveValue("installer.delta.type"); //$NON-NLS-1$
                if(patchType == null) {
                    patchType = "delta"; //$NON-NLS-1$
                }
                storeValue("application.patches[" + n + "].buildnumber", mFullBuildNumber); //$NON-NLS-1$ //$NON-NLS-2$
                storeValue("application.patches[" + n + "].version", mVersion); //$NON-NLS-1$ //$NON-NLS-2$
                storeValue("application.patches[" + n + "].type", patchType); //$NON-NLS-1$ //$NON-NLS-2$
                p.put("application.patches[" + n + "].buildnumber", mFullBuildNumber); //$NON-NLS-1$ //$NON-NLS-2$
                p.put("application.patches[" + n + "].version", mVersion); //$NON-NLS-1$ //$NON-NLS-2$
                p.put("application.patches[" + n + "].type", patchType); //$NON-NLS-1$ //$NON-NLS-2$
                storeValue("application.patches[" + n + "].deinstallable", isDeinstallable ? "true" : "false"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                p.put("application.patches[" + n + "].deinstallable", isDeinstallable ? "true" : "false"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                if (mDescription != null) {
                	storeValue("application.patches[" + n + "].title", mDescription); //$NON-NLS-1$ //$NON-NLS-2$
                }
                storeValue("application.patches.count", "" + (n + 1)); //$NON-NLS-1$ //$NON-NLS-2$
                p.put("application.patches.count", "" + (n + 1)); //$NON-NLS-1$ //$NON-NLS-2$
                /** Overrides Uninstall admin */
                storeValue("application.patches[" + n + "].uninstallNeedAdmin", //$NON-NLS-1$ //$NON-NLS-2$
                		   mUninstallNeedAdmin ? "true" : "false"); //$NON-NLS-1$ //$NON-NLS-2$
                p.put("application.patches[" + n + "].uninstallNeedAdmin", //$NON-NLS-1$ //$NON-NLS-2$
            		  mUninstallNeedAdmin ? "true" : "false"); //$NON-NLS-1$ //$NON-NLS-2$
                /** Record the build time and install time */
                storeValue("application.patches[" + n + "].buildTime", buildTime); //$NON-NLS-1$ //$NON-NLS-2$
                p.put("application.patches[" + n + "].buildTime", buildTime); //$NON-NLS-1$ //$NON-NLS-2$
                storeValue("application.patches[" + n + "].installTime", installTime); //$NON-NLS-1$ //$NON-NLS-2$
                p.put("application.patches[" + n + "].installTime", installTime); //$NON-NLS-1$ //$NON-NLS-2$
            }
        p.put("system.registry.file", retrieveValue("system.registry.file")); //$NON-NLS-1$ //$NON-NLS-2$
            /** Put private data registry properties */
        moveToPrivate("install.properties"); //$NON-NLS-1$
        p.remove("install.properties"); //$NON-NLS-1$
            /** Remove Temporary properties */
        removeValue("system.progress.percent"); //$NON-NLS-1$
        removeValue("system.progress.details"); //$NON-NLS-1$
        removeValue("system.progress.duration"); //$NON-NLS-1$
        p.remove("system.progress.percent"); //$NON-NLS-1$
        p.remove("system.progress.details"); //$NON-NLS-1$
        p.remove("system.progress.duration"); //$NON-NLS-1$
        try {
            File f = new File(retrieveValue("system.registry.file")).getParentFile(); //$NON-NLS-1$
            if( ! f.exists()) {
                if( ! f.mkdirs()) {
                  SwLogger.fine("Failed to create " + f); //$NON-NLS-1$
                }
            }
            PropertyUtilities.writeOrdered(p, retrieveValue("system.registry.file"), //$NON-NLS-1$
                                           "Northwind Installation Registry " + new Date().toString(), false); //$NON-NLS-1$
        } catch(IOException ioe) {
            // A failed write is only logged; the installation goes on.
            InstallationLog.error("Cannot update the property file after the update of the Data Registry"); //$NON-NLS-1$
            InstallationLog.error(ioe);
        }
    }

        /**
        * Moves a variable to the private data registry.
        * @param key name of variable.
        */
    protected void moveToPrivate(String key) {
        // A null key does nothing. A null value is not stored privately, but the key is still
        // removed.
        if(key == null) {
            return;
        }
        String value = retrieveValue(key);
        if(value == null) {
            SwLogger.info("%% null value for key: "+key); //$NON-NLS-1$
        } else {
            storePrivateValue(key, value);
        }
        removeValue(key);
    }

    /**
     * Method creating the entry in Windows Add or Remove programs
     */
    protected void createAddRemoveProgramEntry() {
        RegistryService rs = RegistryServiceFactory.getInstance().getRegistryService();
        int exists = 1;
        int x = -1;
        // Looks for a free suffix from 0 to 99 for "<key>.<x>". An existing slot whose DisplayName
        // equals "name (install location)" is deleted and reused. For example, if "app.0" and
        // "app.1" exist and app.1 belongs to this location, x is 1. If no slot matches and all 100
        // are taken, x ends at 99.
        while(exists == 1 && x < 99) {
            x++;
            String key = SOFTWARE_UNINSTALL +  mResolvedKey + "." + x;
            exists = rs.keyExists(1, key);
            if(exists == 1) {
                String s = rs.getStringValue(1, key, "DisplayName");
                // This matches the form the default display name resolves to, so entries with a
                // custom display name are never recognised here.
                if(s != null && s.equals(mName + " (" + mInstallLocation + ")")) {
                    // deleteKey and createKey take the parent path without the trailing backslash
                    // plus the child name, while value calls use SOFTWARE_UNINSTALL, which ends
                    // with a backslash.
                    rs.deleteKey(1, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall",  mResolvedKey + "." + x);
                    exists = 0;
                }
            }
        }
        final String registryKeyName =  mResolvedKey + "." + x;
        rs.createKey(1, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall", registryKeyName);
        rs.createStringValue(1, SOFTWARE_UNINSTALL + registryKeyName,
                             "DisplayName", resolve(mAddRemoveDisplayName));
        rs.createStringValue(1, SOFTWARE_UNINSTALL + registryKeyName,
        "UninstallString", mInstallLocation + "\\_uninst\\uninstall.exe");
        rs.createStringValue(1, SOFTWARE_UNINSTALL + registryKeyName,
        "DisplayIcon", mInstallLocation + "\\_uninst\\uninstall.exe");
        rs.createStringValue(1, SOFTWARE_UNINSTALL + registryKeyName,
        "DisplayVersion", resolve(mAddRemoveDisplayVersion));
        rs.createStringValue(1, SOFTWARE_UNINSTALL + registryKeyName,
        "Publisher", resolve(mAddRemovePublisher));
        rs.createStringValue(1, SOFTWARE_UNINSTALL + registryKeyName,
        "URLInfoAbout", resolve(mAddRemoveURLInfoAbout));
        rs.createStringValue(1, SOFTWARE_UNINSTALL + registryKeyName,
        "HelpLink", resolve(mAddRemoveHelpLink));
        rs.createStringValue(1, SOFTWARE_UNINSTALL + registryKeyName,
        "Comments", resolve(mAddRemoveComments));
        rs.createDWORDValue(1, SOFTWARE_UNINSTALL + registryKeyName,
        "NoRepair", 1);
        rs.createDWORDValue(1, SOFTWARE_UNINSTALL + registryKeyName,
        "NoModify", 1);
        InstallationLog.info("The Windows registry has been successfully updated (Entry added to Add/Remove Programs menu).");
    }

    /**
     * Filters a component fileset entries read from a zip file
     *
     * @param pFileset  fileset to be filtered
     * @param pJar      jar to be read
     *
     *
     * @return a set of zip entries
     */
    protected static Set<ZipEntry> filterEntries(Fileset pFileset, ZipFile pJar) {
      SwLogger.fine("Fileset entry : " + pFileset.getId());
        Set<ZipEntry> entries = new HashSet<ZipEntry>();

        boolean conditions = false;
        try{
            // If evaluating the condition throws, the fileset counts as not applicable and an
            // empty set is returned.
            conditions = AdapterUtilities.evaluate(AdapterUtilities.getEntryCondition(pFileset));
        }
        catch (Exception ex){
          SwLogger.severe("Error while evaluating conditions for fileset '" + pFileset.getId() + "'\n") ;
          SwLogger.severe("Exception while evaluating conditions", ex);
        }
        if(conditions){
            String resourcePath = normalizeDir(pFileset.getResourcePath());
          SwLogger.fine("Process this fileset from [" + resourcePath + "]");
            /** Build includes / excludes matchers */

            List<Matcher> includeMatchers = null;
            if(pFileset.getIncludes() != null && pFileset.getIncludes().size() > 0) {
                includeMatchers = new ArrayList<Matcher>();
                for(Iterator<?> i = pFileset.getIncludes().iterator(); i.hasNext(); ) {
                    // Each matcher is created once and reset per entry, so patterns are compiled
                    // once per fileset.
                    includeMatchers.add(Pattern.compile(((Include)i.next()).getPattern()).matcher(""));
                }
            }

            List<Matcher> excludeMatchers = null;
            if(pFileset.getExcludes() != null && pFileset.getExcludes().size() > 0) {
                excludeMatchers = new ArrayList<Matcher>();
                for(Iterator<?> i = pFileset.getExcludes().iterator(); i.hasNext(); ) {
                    excludeMatchers.add(Pattern.compile(((Exclude)i.next()).getPattern()).matcher(""));
                }
            }

            Enumeration<? extends ZipEntry> e = pJar.entries();
            while(e.hasMoreElements()) {
                ZipEntry ze = e.nextElement();
                // With an empty resource path, every entry of the jar, including "_resources_",
                // passes this prefix test.
                if(ze.getName().startsWith(resourcePath)) {
                    // Patterns must match the whole name relative to the resource path. The entry
                    // named exactly the resource path gives an empty name and is kept when there
                    // are no includes.
                    String name = ze.getName().substring(resourcePath.length());
                    boolean keep = true;
                    if(includeMatchers != null) {
                        keep = false;
                        for(Matcher m : includeMatchers) {
                            m.reset(name);
                            if(m.matches()) {
                                keep = true;
                                break;
                            }
                        }
                    }
                    // Excludes win over includes. For name "lib/x.jar", include ".*\\.jar" keeps
                    // it, but exclude "lib/.*" drops it.
                    if(keep && excludeMatchers != null) {
                        for(Matcher m : excludeMatchers) {
                            m.reset(name);
                            if(m.matches()) {
                                if(includeMatchers != null) {
                                  SwLogger.fine("Object " + ze.getName() + " found in both lists");
                                }
                                keep = false;
                            }
                        }
                    }
                    if(keep) {
                      SwLogger.fine("Keep entry " + ze.getName());
                        entries.add(ze);
                    }
                }
            }
        }
      SwLogger.fine("Retained " + entries.size() + " entries");
        return entries;
    }

    /**
     * Filters a component fileset entries
     *
     * @param pFileset  fileset to be filtered
     * @param pSrcDir   directory to be filtered in
     *
     *
     * @return a list of file names
     */
    protected static List<File> filterFiles(Fileset pFileset, File pSrcDir) {
        List<File> files = new ArrayList<File>();
        // Only the direct children of pSrcDir are considered, matched by file name. With no
        // includes, everything is included before excludes are applied.
        if(pFileset.getIncludes() == null || pFileset.getIncludes().size() == 0) {
            files = include(pSrcDir, ".*", files); //$NON-NLS-1$
        } else {
            for(Iterator<?> i = pFileset.getIncludes().iterator(); i.hasNext(); ) {
                files = include(pSrcDir, ((Include)i.next()).getPattern(), files);
            }
        }
        if(pFileset.getExcludes() != null) {
            for(Iterator<?> i = pFileset.getExcludes().iterator(); i.hasNext(); ) {
                files = exclude(((Exclude)i.next()).getPattern(), files);
            }
        }
        return files;
    }

    /**
     * Include resources matching given pattern
     *
     * @param pSrcDir     directory to be filtered in
     * @param pPatternStr pattern string
     * @param pFiles      current files list
     *
     *
     * @return an updated files list
     */
    protected static List<File> include(File pSrcDir, String pPatternStr, List<File> pFiles) {
        Pattern p = Pattern.compile(pPatternStr);
        Matcher m = p.matcher(""); //$NON-NLS-1$
        File[] contents = pSrcDir.listFiles();
        // listFiles returns null when pSrcDir is not a readable directory; this is treated as an
        // empty directory.
        if(contents == null) {
            contents = new File[0];
        }
        for(int i = 0; i < contents.length; i++) {
            m.reset(contents[i].getName());
            if(m.matches()) {
              // Includes append in pattern order and skip files already in the list.
              if( ! pFiles.contains(contents[i])) {
                    pFiles.add(contents[i]);
                }
            }
        }
        return pFiles;
    }

    /**
     * Exclude resources matching given pattern
     *
     * @param pPatternStr pattern string
     * @param pFiles      current files list
     *
     *
     * @return an updated files list
     */
    protected static List<File> exclude(String pPatternStr, List<File> pFiles) {
        Pattern p = Pattern.compile(pPatternStr);
        Matcher m = p.matcher(""); //$NON-NLS-1$
        Iterator<File> i = pFiles.iterator();
        while(i.hasNext()) {
            File f = i.next();
            m.reset(f.getName());
            if(m.matches()) {
                if(pFiles.contains(f)) {
                    i.remove();
                }
            }
        }
        return pFiles;
    }

    /**
     * This flag indicates the behaviour of the action if the files already exist.
     * @return true if existing files are overwritten, false otherwise.
     */
    public boolean getDeleteIfExists() {
        return mDeleteIfExists;
    }

    /**
     * This flag indicates the behaviour of the action if the files already exist.
     * @param deleteIfExists overwrite flag.
     */
    public void setDeleteIfExists(boolean deleteIfExists) {
        mDeleteIfExists = deleteIfExists;
    }

    /**
     * Sets the identifier of the component to be installed.
     *
     * @param pComponentID identifier of the component defining the
     * files to be installed
     */
    public void setComponent(String pComponentID) {
        mComponentID = pComponentID;
    }

    /**
     * Gets the identifier of the component to install.
     *
     * @return identifier of the component defining the files to be installed
     */
    public String getComponent() {
        return mComponentID;
    }

        /**
         * Sets the identifier of the uninstallation sequence to be used when this
         * component is uninstalled.  The sequence will be executed in the beginning
         * of the uninstallation.
         *
         * @param pPreUninstallationSequenceID identifier of the uninstallation sequence
         */
    public void setUninstallationSequence(String pPreUninstallationSequenceID) {
        mPreUninstallationSequenceID = pPreUninstallationSequenceID;
    }

        /**
         * Gets the identifier of the uninstallation sequence to be used when this
         * component is uninstalled.  The sequence will be executed in the beginning
         * of the uninstallation.
         *
         * @return identifier of the uninstallation sequence
         */
    public String getUninstallationSequence() {
        return mPreUninstallationSequenceID;
    }

        /**
         * Sets the identifier of the uninstallation sequence to be used when this
         * component is uninstalled.  The sequence will be executed at the end
         * of the uninstallation.
         *
         * @param pPostUninstallationSequenceID identifier of the uninstallation sequence
         */
    public void setPostUninstallationSequence(String pPostUninstallationSequenceID) {
        mPostUninstallationSequenceID = pPostUninstallationSequenceID;
    }

        /**
         * Gets the identifier of the uninstallation sequence to be used when this
         * component is uninstalled.  The sequence will be executed in the end
         * of the uninstallation.
         *
         * @return identifier of the uninstallation sequence
         */
    public String getPostUninstallationSequence() {
        return mPostUninstallationSequenceID;
    }

    /**
     * Sets the location where the component files should be installed.
     *
     * @param pInstallLocation installation directory
     */
    public void setInstallLocation(String pInstallLocation) {
        mInstallLocation = pInstallLocation;
    }

    /**
     * Gets the location where the component files should be installed.
     *
     * @return installation directory
     */
    public String getInstallLocation() {
        return mInstallLocation;
    }

    /**
     * Sets the directory to move locked files during installation.
     *
     * @param pMoveLockedFilesTo directory receiving the locked files
     */
    public void setMoveLockedFilesTo(String pMoveLockedFilesTo) {
        mMoveLockedFilesTo = pMoveLockedFilesTo;
    }

    /**
     * Gets the directory of the locked files during installation.
     *
     * @return directory receiving the locked files
     */
    public String getMoveLockedFilesTo() {
        return mMoveLockedFilesTo;
    }

    /**
     * Normalizes a directory (platform independent) by checking duplicate
     * slashes / backslashes and ending the returned path by a '/'.
     *
     * @param pDirectory the directory path to be normalized
     *
     *
     * @return the normalized directory path
     */
    protected static String normalizeDir(String pDirectory) {
        if(pDirectory == null || pDirectory.equals("")) { //$NON-NLS-1$
            return ""; //$NON-NLS-1$
        }
        StringBuffer sb = new StringBuffer(pDirectory.length() + 1);
        char last = ' ';
        for(int i = 0; i < pDirectory.length(); i++) {
            char c = pDirectory.charAt(i);
            // Runs of '/' or '\' collapse into one '/', so "C:\\a\\\\b" gives "C:/a/b/" and
            // "//host/share" gives "/host/share/". A trailing '/' is always added unless the input
            // is null or empty, which gives "".
            if(c == '\\' || c == '/') {
                if(last != '/') {
                    sb.append('/');
                }
                last = '/';
            } else {
                sb.append(c); //$NON-NLS-1$
                last = c;
            }
        }
        if(last != '/') {
            sb.append('/');
        }
        return sb.toString();
    }

    /**
     * Replaces file separators by slashes (platform independent).
     *
     * @param pPath the path to be normalized
     *
     *
     * @return the normalized path
     */
    protected String normalizePath(String pPath){
        // Only backslashes are changed. Repeated separators are kept and no trailing '/' is added.
        // A null path throws.
        StringBuffer sb = new StringBuffer(pPath.length());
        for(int i = 0; i < pPath.length(); i++) {
            char c = pPath.charAt(i);
            if(c == '\\') {
                sb.append('/');
            } else {
                sb.append(c);
            }

        }
        return sb.toString();
    }

        /**
         * Writes a file into a zip archive.
         *
         * @param entryName entry name
         * @param f file to be written in the archive
         * @param out output stream of the zip
         * @param saveOwner flag indicating whether owner information should be extracted
         *
         * @exception IOException
         *                are catched by the Action
         */
    protected void zipEntry(String entryName, File f, ZipOutputStream out,
                            boolean saveOwner) throws IOException {

        // The stream opened here is closed by the five-argument zipEntry.
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(f));
        SwLogger.info(f.getAbsolutePath());
        zipEntry(entryName, f, in, out, saveOwner);
    }

        /**
         * Writes a file into a zip archive.
         *
         * @param entryName entry name
         * @param in input stream to be written in the archive
         * @param out output stream of the zip
         * @param saveOwner flag indicating whether owner information should be extracted
         *
         * @exception IOException
         *                are catched by the Action
         */
    protected void zipEntry(String entryName, InputStream in, ZipOutputStream out,
                            boolean saveOwner) throws IOException {
        zipEntry(entryName, null, in, out, saveOwner);
    }

        /**
         * Writes a file into a zip archive.
         *
         * @param entryName entry name
         * @param file file to be written in the archive
         * @param in input stream to be written in the archive
         * @param out output stream of the zip
         * @param saveOwner flag indicating whether owner information should be extracted
         *
         * @exception IOException
         *                are catched by the Action
         */
    protected void  zipEntry(String entryName, File file, InputStream in, ZipOutputStream out,
                             boolean saveOwner) throws IOException {
        byte[] buf = new byte[10240];
        // Zip entry names always use '/', whatever separator the caller passed.
        entryName = normalizePath(entryName);
        ZipEntry ze = new ZipEntry(entryName);
        // Permissions are saved only when a file is given. Entries copied from a stream, like the
        // "_internal_" ones, carry none.
        if(file != null) {
            ZipUtilities.savePermissions(ze, file.getAbsolutePath(), saveOwner);
        }
        out.putNextEntry(ze);
        int len = in.read(buf);
        while(len > 0) {
            out.write(buf, 0, len);
            len = in.read(buf);
        }
            // The input stream is closed here. The zip stream stays open for further entries and
            // belongs to the caller.
            in.close();
            out.closeEntry();
    }

    /**
     * Unzip a file from an input stream.  The file is written to destination/name.
     *
     * @param destination destination directory
     * @param name file to be written
     * @param in input stream to be written in the archive
     * @param ze zip entry whose permissions are restored on the written file
     * @param closeStream whether the input stream should be closed
     *
     * @exception IOException
     *                are catched by the Action
     */
    protected void unzipFile(String destination, String name,
            InputStream in, ZipEntry ze, boolean closeStream) throws IOException {
        BufferedOutputStream out = null;
        byte[] buf = new byte[10240];
        // name is relative to destination. The parent directories are created here as well.
        String filename =  destination + File.separator + name;
        File f = new File(filename);
        File parent = f.getParentFile();
        if(parent != null && ! parent.exists()) {
            if( ! parent.mkdirs()) {
              SwLogger.fine("Failed to create " + parent); //$NON-NLS-1$
            }
        }
        // An existing file is made writable first, so a read-only file from an earlier install can
        // be overwritten.
        if(f.exists()) {
            mFS.setWritable(f.getAbsolutePath(),true,64);
        }
        out = new BufferedOutputStream(new FileOutputStream(f), 10240);
        int read = in.read(buf);
        while (read > 0) {
            out.write(buf, 0 , read );
            read = in.read(buf);
        }
        // The caller decides whether the input stream is closed. The output file is always closed.
        if(closeStream) {
            in.close();
        }
        out.close();
        // The entry's mode, which may be read-only, is applied only after the content has been
        // written and closed.
        ZipUtilities.restorePermissions(filename, ze);
    }

    /**
     * Returns the estimated installation time.
     *
     * @return estimated time
     */
    @Override
    public int getEstimatedTimeToComplete() {
        return 100;
    }

    public boolean isBase() {
        return mIsBase;
    }

    public void setBase(boolean base) {
        this.mIsBase = base;
    }

    public boolean isReplaceJVM() {
        return mReplaceJVM;
    }

    /**
     * Set the application key.
     * @param s application key.
     */
    public void setApplicationKey(String s) {
        mKey = s;
    }

    /**
     * Get the application key.
     * @return application key.
     */
    public String getApplicationKey() {
        return mKey;
    }

    public void setReplaceJVM(boolean replaceJVM) {
        this.mReplaceJVM = replaceJVM;
    }

    /**
     * This flag indicates if the percentage should be shown to the user
     *
     * @param show percentage display flag
     */
    public void setShowPercentage(boolean show) {
        mShowPercentage = show;
    }

     /**
     * This flag indicates if the percentage should be shown to the user
     *
     * @return  the value of the percentage display flag
     */
    public boolean getShowPercentage() {
        return mShowPercentage;
    }

    /**
     * This flag indicates if a product entry should be created in the
     * product registry for the component.
     *
     * @param show create product registry flag
     */
    public void setCreateProductRegistry(boolean show) {
        mCreateProductRegistry = show;
    }

     /**
     * This flag indicates if a product entry should be created in the
     * product registry for the component.
     *
     * @return  the boolean value
     */
    public boolean getCreateProductRegistry() {
        return mCreateProductRegistry;
    }

    /**
     * This flag indicates whether an item should be created in the
     * "Add or Remove Programs" Window menu.  On platforms other than
     * Windows this feature is ignored.
     *
     * @return boolean add entry flag
     */
    public boolean isAddRemoveEntry() {
        return mAddRemoveEntry;
    }

    /**
     * This flag indicates whether an item should be created in the
     * Windows "Add or Remove Programs" menu.  On platforms other than
     * Windows this feature is ignored.
     *
     * @param addRemoveEntry add/remove flag
     */
    public void setAddRemoveEntry(boolean addRemoveEntry) {
        this.mAddRemoveEntry = addRemoveEntry;
    }
    public boolean getCleanUpPatches() {
        return mCleanUpPatches;
    }
    public void setCleanUpPatches(boolean cleanUpPatches) {
        this.mCleanUpPatches = cleanUpPatches;
    }
    public void setAddRemoveDisplayName(String addRemoveDisplayName) {
        mAddRemoveDisplayName = addRemoveDisplayName;
    }
    public void setAddRemoveDisplayVersion(String addRemoveDisplayVersion) {
        mAddRemoveDisplayVersion = addRemoveDisplayVersion;
    }
    public void setAddRemoveHelpLink(String addRemoveHelpLink) {
        mAddRemoveHelpLink = addRemoveHelpLink;
    }
    public void setAddRemovePublisher(String addRemovePublisher) {
        mAddRemovePublisher = addRemovePublisher;
    }
    public void setAddRemoveURLInfoAbout(String addRemoveURLInfoAbout) {
        mAddRemoveURLInfoAbout = addRemoveURLInfoAbout;
    }
    public void setAddRemoveComments(String addRemoveComments) {
        mAddRemoveComments = addRemoveComments;
    }
}
