/*
 * Uninstalls one or more installed versions of a product (a base version and its patches) from an
 * install directory. execute resolves the directory and the version list, expands the "base" and
 * "deltas" keywords, checks admin rights for every version, then calls uninstall for each version
 * in turn and stops at the first failure. For each version, uninstall reads the receipt and the
 * uninstall.dat archive under _uninst/<version>. It runs an optional pre-uninstall sequence,
 * deletes the recorded files, restores backed-up files from the archive, updates the patch entries
 * and runs an optional post-uninstall sequence. Removing the base version also drops the product
 * entry, the installation properties and the Windows Add/Remove entry. All steps share the
 * resolved location and the stored values read through retrieveValue and storeValue.
 */
package com.ellaria.installation.installer.runtime;

import com.ellaria.installation.base.BaseCustomAction;
import com.ellaria.installation.base.ServiceType;
import com.ellaria.installation.installer.adapters.AdapterFactory;
import com.ellaria.installation.installer.model.ModelUtilities;
import com.ellaria.installation.installer.model.project.Project;
import com.ellaria.installation.installer.model.project.ProjectFactory;
import com.ellaria.installation.installer.model.project.Sequence;
import com.ellaria.installation.installer.model.project.SequencedItem;
import com.ellaria.installation.installer.model.receipts.FileReceipt;
import com.ellaria.installation.installer.model.receipts.InstallationReceipt;
import com.ellaria.installation.installer.model.receipts.ReceiptFactory;
import com.ellaria.installation.installer.statemachine.StateMachine;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.productregistry.ProductRegistry;
import com.ellaria.installation.productregistry.ProductUtilities;
import com.ellaria.installation.services.RegistryService;
import com.ellaria.installation.services.RegistryServiceFactory;
import com.ellaria.installation.services.ResourceService;
import com.ellaria.installation.services.SecurityServiceFactory;
import com.ellaria.installation.util.BootstrapUtilities;
import com.ellaria.installation.util.DeleteUtilities;
import com.ellaria.installation.util.PropertyUtilities;
import com.ellaria.installation.util.ZipUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipFile;

/**
 * This action starts the deinstallation process for an installation. 
 *
 */
public class UninstallAction extends BaseCustomAction {

    /**
     * Unresolved install-directory expression. execute resolves it into mResolvedLocation, which
     * uninstall and its helpers read, so execute must run before them.
     */
    protected String mLocation;
    protected String mResolvedLocation;
    /**
     * Unresolved version expression set through setVersion. It holds either a comma-separated list
     * of versions or one of the keywords "base" or "deltas", which execute expands.
     */
    protected String mVersions;
    protected String mResolvedVersions;
    /**
     * Set from the security service at the start of execute. It is only checked before any version
     * is touched.
     */
    private boolean mIsAdmin;
    /**
     * True when the current runtime is not the installer. When the base is removed, this decides
     * whether removal commands for _jvm and _uninst are queued with BootstrapUtilities.
     */
    private boolean mIsUninstaller;
    /**
     * When false, failed deletions are ignored silently. When true, each failed deletion raises a
     * warning through warningInstallation.
     */
    protected boolean mWarningOnDelete = false;
	/**
	 * When true, deletion progress is reported as a percentage. When false, it is reported as -1,
	 * with only the file name.
	 */
	protected boolean mShowPercentage = false;
    
    /**
     * The version is appended to this prefix. For example, "uninstall.skipExtraPreSequence.2.1"
     * set to true skips the pre-uninstall sequence of version 2.1; the post prefix below works the
     * same way.
     */
    protected final String SKIP_EXTRA_PRE_SEQUENCE_KEY_PREFIX = "uninstall.skipExtraPreSequence.";
    protected final String SKIP_EXTRA_POST_SEQUENCE_KEY_PREFIX = "uninstall.skipExtraPostSequence.";
	protected final String IS_UNINSTALLER_KEY = "system.isUninstaller";


    /**
     * Default constructor
     */
    public UninstallAction() {
        super();
        // These placeholders are not resolved here; execute resolves them when it runs.
        mLocation = "?{application.installLocation}?";
        mVersions = "?{system.deinstallVersion}?";
        Runtime rt = Runtime.getRuntime();
        // A null runtime counts as installer mode, so mIsUninstaller is false.
        mIsUninstaller = rt == null ? false : !rt.isInstaller();
        // Stored as the strings "true" or "false" so that other actions can read the mode from the
        // stored values.
        storePrivateValue(IS_UNINSTALLER_KEY, mIsUninstaller ? "true" : "false");
    }

    /**
     * This method will uninstall one or multiple versions from the current
     * installation directory, which is specified by the instance variable
     * mLocation.
     *
     * Steps: 1. Extract the uninstallation data model 2. Run the pre-uninstall
     * sequence 3. Remove and restore files 4. Update the registry 5. Run the
     * post-uninstall sequence
     */
    public void execute() {
        // Initialised first because removing the base version later calls
        // ProductRegistry.removeProductEntry.
        ProductRegistry.initialise();

        mIsAdmin = SecurityServiceFactory.newInstance().getSecurityService().isCurrentUserAdmin();

        // Both expressions are resolved again on every execute, so a setVersion call made before
        // it takes effect.
        mResolvedLocation = resolve(mLocation);
        mResolvedVersions = resolve(mVersions);
        // Naming the base, by keyword or by its actual version, removes everything. Example: base
        // 1.0, patches[0]=1.1 (addon), patches[1]=1.2. listDeltas(true) gives "1.2,1.1", and the
        // base is appended to give "1.2,1.1,1.0", so patches go newest first and the base goes
        // last.
        if ("base".equalsIgnoreCase(mResolvedVersions)
                || mResolvedVersions.equalsIgnoreCase(retrieveValue("application.base.version"))) {
            mResolvedVersions = listDeltas(true);
            // With no patches, listDeltas returns "", so no leading comma is added and the list is
            // just the base version.
            if (!"".equals(mResolvedVersions)) {
                mResolvedVersions += ",";
            }
            mResolvedVersions += retrieveValue("application.base.version");
        }
        // "deltas" leaves out add-ons. With the example data above, the list becomes "1.2" only.
        if ("deltas".equalsIgnoreCase(mResolvedVersions)) {
            mResolvedVersions = listDeltas(false);
        }

        // Blank entries, such as the one produced by a trailing comma, are skipped by both loops
        // below.
        String[] versions = mResolvedVersions.split(",");

        // Every version is checked before any is removed, so a user without admin rights is
        // refused before anything changes.
        if (!mIsAdmin) {
            for (String version : versions) {
                if (version.trim().length() > 0) {
                    if (needAdmin(version)) {
                        abortInstallationAndLog("Administrative rights are needed to uninstall version " + version);
                        return;
                    }
                }
            }
        }
        // Versions are removed in list order. A failure aborts the rest, but versions already
        // removed stay removed.
        for (String version : versions) {
            if (version.trim().length() > 0) {
                SwLogger.fine("Uninstalling version " + version);
                if (!uninstall(version)) {
                    abortInstallationAndLog("Failed to uninstall version " + version);
                    return;
                }
            }
        }
    }

    /**
     * Create a list of deltas to uninstall
     *
     * @param pUninstallAddon add addon to the list of deltas to uninstall
     * @return list of versions to uninstall
     */
    protected String listDeltas(boolean pUninstallAddon) {
        // Returns "" when no patches are recorded.
        String res = "";
        try {
            int nbPatches = 0;
            if (isValueStored("application.patches.count")) {
                // A count that does not parse lands in the catch block, which logs the error and
                // returns the versions collected so far.
                nbPatches = Integer.parseInt(retrieveValue("application.patches.count"));
            }
            // Walks from the highest index down, so the newest patch comes first. Example: count 3
            // gives indexes 2, 1, 0.
            for (int i = nbPatches - 1; i >= 0; i--) {
                // A patch is kept when its type is not "addon", or always when add-ons are
                // requested. A missing type is not "addon", so that patch is kept.
                if (!"addon".equalsIgnoreCase(retrieveValue("application.patches[" + i + "].type")) || pUninstallAddon) {
                    if (res.length() > 0) {
                        res += ",";
                    }
                    res += retrieveValue("application.patches[" + i + "].version");
                }
            }
        } catch (Exception e) {
            SwLogger.severe("Unable to uninstall all deltas in '" + mResolvedLocation + "'", e);
            InstallationLog.error("Unable to uninstall all deltas in '" + mResolvedLocation + "'");
        }
        return res;
    }

    /**
     * This method performs the actual uninstallation
     *
     * @param version
     */
    protected boolean uninstall(String version) {
        // A null or blank version returns false. execute already skips blank entries, so this only
        // affects direct callers.
        if (version == null) {
            return false;
        } else {
            version = version.trim();
            if ("".equals(version)) {
                return false;
            }
        }
        InstallationLog.info("Uninstalling version " + version);

        //Load the installation receipt
        File receiptFile = new File(mResolvedLocation + "/_uninst/" + version + "/receipt");
        // Without the receipt nothing is removed, and false makes execute abort the remaining
        // versions.
        if (!receiptFile.exists()) {
            InstallationLog.error("Failed to load installation receipt: " + receiptFile.getAbsolutePath());
            return false;
        }
        try {
            InstallationReceipt receipt = new ReceiptFactory().createInstallationReceipt(new FileInputStream(receiptFile));

            //Load the uninstall.dat file so we can read the pre/post sequences from it
            ResourceService rs = (ResourceService) getInstallerProxy().getService(ServiceType.RESOURCE_SERVICE);
            // The archive is added to the resource search path so that "_internal_/project" can be
            // read through the resource service. It is closed and removed from the path only on
            // the path that reaches the end of the method.
            ZipFile uninstall_dat = new ZipFile(mResolvedLocation + "/_uninst/" + version + "/uninstall.dat");
            rs.addJarToResourceSearchPath(uninstall_dat);

            //Try to read the project file from the uninstall.dat 
            InputStream in = rs.getResourceAsStream("_internal_/project");
            StateMachine PreUninstallSM = null;
            StateMachine PostUninstallSM = null;
            // A missing project is only logged. Uninstallation continues with no pre- or
            // post-uninstall sequence.
            if (in == null) {
                SwLogger.fine("No uninstallation data model found. Uninstaller archive is corrupt.");
            } else {
                //Load the S.W.I.F.T. model
                try {
                    Project p = new ProjectFactory().createProject(in);
                    in.close();

                    //Pre-uninstall sequence
                    Sequence preUninstallationSequence = ModelUtilities.getExtraUninstallationSequence(p, ModelUtilities.getProperty(receipt, "preUninstallSequence"));
                    if (preUninstallationSequence != null) {
                        List<SequencedItem> listPreItem = new ArrayList<SequencedItem>();
                        listPreItem.add(preUninstallationSequence);
                        PreUninstallSM = new StateMachine("PreUninstallAction", StateMachine.getCurrentMachine(), AdapterFactory.getInstance().createRunnableStates(listPreItem));
                    }
                    Sequence postUninstallationSequence = ModelUtilities.getExtraUninstallationSequence(p, ModelUtilities.getProperty(receipt, "postUninstallSequence"));
                    if (postUninstallationSequence != null) {
                        List<SequencedItem> listPostItem = new ArrayList<SequencedItem>();
                        listPostItem.add(postUninstallationSequence);
                        PostUninstallSM = new StateMachine("PostUninstallAction", StateMachine.getCurrentMachine(), AdapterFactory.getInstance().createRunnableStates(listPostItem));
                    }
                } catch (Exception e) {
                    SwLogger.severe("Exception while retrieving the uninstallation sequences for " + version, e);
                    InstallationLog.error("Exception while retrieving the uninstallation sequences for version " + version);
					return false;
                }
            }

            //Run the pre-uninstall sequence if there is any
            if (isValueTrue(SKIP_EXTRA_PRE_SEQUENCE_KEY_PREFIX + version)) {
                SwLogger.info("Skipping pre-uninstall sequence for version " + version);
            } else if (PreUninstallSM == null) {
                SwLogger.info("No pre-uninstall sequence found for " + version);
            } else {
                try {
                    SwLogger.info("Running pre-uninstallation sequence for " + version);
                    PreUninstallSM.run();
                    if (retrieveValue("system.errorLevel").equals("error")) {
                        InstallationLog.error("An error occured while running the pre-uninstallation sequence for " + version);
						return false;
                    }
                } catch (Exception e) {
                    SwLogger.severe("Exception while running the pre-uninstallation sequence for " + version, e);
                    InstallationLog.error("Exception while running the pre-uninstallation sequence for " + version);
					return false;
                }
            }

            // Files are removed only after the pre-uninstall sequence has passed or been skipped.
            removeAndRestoreFiles(receipt, version);

            // Patch bookkeeping applies only to non-base versions. The base version's entries go
            // away below, when installation.properties is deleted.
            if (!version.equals(retrieveValue("application.base.version"))) {
                updateRegistry(version);
            }

            //Run the post-uninstall sequence if there is any
            if (isValueTrue(SKIP_EXTRA_POST_SEQUENCE_KEY_PREFIX + version)) {
                SwLogger.info("Skipping post-uninstall sequence for version " + version);
            } else if (PostUninstallSM == null) {
                SwLogger.info("No post-uninstall sequence found for " + version);
            } else {
                try {
                    SwLogger.info("Running post-uninstallation sequence for " + version);
                    PostUninstallSM.run();
                    if (retrieveValue("system.errorLevel").equals("error")) {
                        InstallationLog.error("An error occured while running the post-uninstallation sequence for " + version);
						return false;
                    }
                } catch (Exception e) {
                    SwLogger.severe("Exception while running the post-uninstallation sequence for " + version, e);
                    InstallationLog.error("Exception while running the post-uninstallation sequence for " + version);
					return false;
                }
            }

            //Close and remove the uninstall.dat
            uninstall_dat.close();
            rs.removeJarFromResourceSearchPath(uninstall_dat);
            File uninst = new File(mResolvedLocation + "/_uninst");
            // Removes the whole _uninst/<version> directory, including the receipt and
            // uninstall.dat.
            DeleteUtilities.delete(new File(uninst, version).getAbsolutePath(), false);

            // if we reached this point, we removed all files from base or add-on with no error
            if (version.equals(retrieveValue("application.base.version"))) {
                SwLogger.fine("Base uninstallation : removing the product entry file");
                ProductRegistry.removeProductEntry(retrieveValue("application.installLocation"));

                SwLogger.fine("Base uninstallation : removing the uninstaller and the properties file");
				// A failed delete only raises a warning, and only when warnings on delete are on.
				if(!DeleteUtilities.delete(mResolvedLocation + "/data/installation.properties", false) && isWarningOnDelete()) {
                	warningInstallation("Failed to delete \"" +  mResolvedLocation + "/data/installation.properties\" during uninstall."); 
                }
                // Removes the empty subdirectories of data; a non-empty one is left in place.
                if(!DeleteUtilities.deleteEmptySubdirs(mResolvedLocation + "/data", false) && isWarningOnDelete()){
                    warningInstallation("Failed to delete \"" +  mResolvedLocation + "/data" + "\" during uninstall."); 
                }
                // In uninstaller mode, _jvm and _uninst are not deleted here. Shell commands for
                // them are queued with BootstrapUtilities instead, with the
                // ?{application.installLocation}? and ?{/}? placeholders resolved. On Windows,
                // "2>nul" hides error output from the _uninst removal.
                if (mIsUninstaller) {
                    if (BootstrapUtilities.getPlatform() == BootstrapUtilities.Platform.WINDOWS) {
                        BootstrapUtilities.addExecutionCommand(resolve("RMDIR /S /Q  \"?{application.installLocation}??{/}?_jvm\""));
                        BootstrapUtilities.addExecutionCommand(resolve("RMDIR /S /Q \"?{application.installLocation}??{/}?_uninst\" 2>nul"));
                    } else {
                        BootstrapUtilities.addExecutionCommand(resolve("rm -rf \"?{application.installLocation}??{/}?_jvm\""));
                        BootstrapUtilities.addExecutionCommand(resolve("rm -rf \"?{application.installLocation}??{/}?_uninst\""));
                    }
                }
                // The Add/Remove entry is cleared only on Windows. Both branches end in a true
                // result.
                if (BootstrapUtilities.getPlatform() == BootstrapUtilities.Platform.WINDOWS) {
                    updateWindowsRegistry();
					return true;
                }
            }
        } catch (Exception e) {
            SwLogger.severe("Exception while reading installation receipt: " + receiptFile.getAbsolutePath(), e);
            InstallationLog.error("Exception while reading installation receipt: " + receiptFile.getAbsolutePath());
			return false;
        }
		return true;
    }

    /**
     * This method removes all files recorded as installed by this version of
     * Swift, and restores all files backed up from a previous version of
     * Swift.
     *
     * @param pReceipt
     * @param version
     */
    protected void removeAndRestoreFiles(InstallationReceipt pReceipt, String version) {
        // total counts every receipt, directories included, but count only grows for files.
        // Example: 5 files deleted out of 20 receipts gives 25%.
        int total = pReceipt.getFileReceipts().size();
        int count = 0;

        // for all files to delete, do
        SwLogger.info("Removing files for " + version);
        List<File> dirs = new LinkedList<File>();
        // Receipt file names are taken as relative to the stored application.installLocation.
        String location = retrieveValue("application.installLocation") + "/";
        for (FileReceipt receipt : pReceipt.getFileReceipts()) {
            // Delete the file 
            File f = new File(location + receipt.getFilename());
            if (f.isDirectory()) {
                // Each directory is inserted at the front, so the list ends up in reverse receipt
                // order. Example: receipts "a" then "a/b" give [a/b, a], so a child is deleted
                // before its parent.
                dirs.add(0, f); //Add it to the list of directories to delete (this will keep them ordered)
            } else {
                //File, delete it
                SwLogger.fine("Deleting: " + f.getAbsolutePath());
                if (mShowPercentage) {
                    updateProgress((int) (((float) count / total) * 100), "Deleting: " + receipt.getFilename());
                } else {
                    updateProgress(-1, "Deleting: " + receipt.getFilename());
                }
                String path = f.getAbsolutePath();
                // The result of the delete matters only for the optional warning; the loop always
                // carries on.
                if(!DeleteUtilities.delete(path, false) && isWarningOnDelete()) {
                    warningInstallation("Failed to delete \"" +  path + "\" during uninstall."); 
                }
                count++;
            }
        }

        // Restore the files from the last version
        extractBackedUpFiles(version);

        // Remove all directories previously installed
        for (File f : dirs) {
            // File.delete only removes empty directories. A directory that still holds files
            // restored from the backup, or not listed in the receipt, stays, with a warning only
            // if warnings on delete are on.
            if (f.delete()) {
                InstallationLog.debug("Deleted " + f.getAbsolutePath());
            } else if (isWarningOnDelete()) {
                warningInstallation("Failed to delete \"" +  f.getAbsolutePath() + "\" during uninstall."); 
            }
        }
    }

    /**
     * This method extracts backed up files from the uninstaller.
     *
     * @param version
     */
    protected void extractBackedUpFiles(String version) {
        JarFile sourceJar;
        // This is the same uninstall.dat that uninstall added to the resource search path.
        File backup = new File(resolve(mResolvedLocation + "/_uninst/" + version + "/uninstall.dat"));

        SwLogger.info("Restoring files for " + version);

        try {
            // If the archive cannot be opened, the error is logged and no files are restored; the
            // caller still removes directories afterwards.
            sourceJar = new JarFile(backup);
        } catch (IOException e) {
            SwLogger.severe("Unable to open backup file :", e);
            InstallationLog.error("Unable to open backup file :" + e.getMessage());
            return;
        }

        Enumeration<JarEntry> e = sourceJar.entries();
        while (e.hasMoreElements()) {
            JarEntry je = e.nextElement();
            // Entries under _internal_ and _resources_ hold the model and resources, not backups,
            // so they are skipped. Every other entry is restored.
            if (je.getName().startsWith("_internal_") || je.getName().startsWith("_resources_")) {
                continue;
            }
            try {
                InputStream in = sourceJar.getInputStream(je);
                // Each entry is extracted relative to the install directory, and its stored
                // permissions are then reapplied. A failed entry is logged and the rest are still
                // restored.
                ZipUtilities.unzipFile(mResolvedLocation, je, in, false);
                ZipUtilities.restorePermissions(mResolvedLocation + File.separator + je.getName(), je);

            } catch (IOException ioe) {
                SwLogger.severe("Unable to restore file : " + je.getName(), ioe);
            }
        }
        try {
            // A failure to close the archive is ignored.
            sourceJar.close();
        } catch (IOException e1) {
        }
    }

    /**
     * This method updates the registry for each version that has been
     * uninstalled successfully.
     *
     * This method performs the following steps: 1- Load the installation
     * properties file and make a copy for update purposes 2- Get the number of
     * patches from the properties 3- If the number of patches is equal to 1,
     * set the number of patches to zero and remove the remaining information
     * 4- Else, search for the version to remove, remove it, and move down other
     * patches 5- Write the properties
     *
     * @param version
     */
    protected void updateRegistry(String version) {
        // installation.properties is loaded into p, and every change is applied to both the stored
        // values and p, so the file and the in-memory values stay in step.
        Properties p = new Properties();

        try {
            //Load the installation.properties file
            p.load(new FileInputStream(resolve(mLocation) + "/data/installation.properties"));

            //Check the number of patches retrieved from the prop file
            int n = Integer.parseInt(retrieveValue("application.patches.count", "0"));

            // With exactly one patch, index 0 is cleared and the count set to 0 without checking
            // which version it is.
            if (n == 1) {
                //Only one patch, we can remove it no matter what
                storeValue("application.patches.count", "0");
                removeValue("application.patches[0].cumulative");
                removeValue("application.patches[0].type");
                removeValue("application.patches[0].version");
                removeValue("application.patches[0].buildnumber");
                removeValue("application.patches[0].deinstallable");
                removeValue("application.patches[0].title");
                removeValue("application.patches[0].uninstallNeedAdmin");
                removeValue("application.patches[0].buildTime");
                removeValue("application.patches[0].installTime");

                p.put("application.patches.count", "0");
                p.remove("application.patches[0].cumulative");
                p.remove("application.patches[0].type");
                p.remove("application.patches[0].version");
                p.remove("application.patches[0].buildnumber");
                p.remove("application.patches[0].deinstallable");
                p.remove("application.patches[0].title");
                p.remove("application.patches[0].uninstallNeedAdmin");
                p.remove("application.patches[0].buildTime");
                p.remove("application.patches[0].installTime");
            } else {
                // A version not found among the patches (target -1) changes nothing, but the file
                // is still rewritten.
                int target = ProductUtilities.findDeltaIndex(getAllValues(), version);

                if (target >= 0) {
                    //Found
                    //Set the right number of patches installed
                    storeValue("application.patches.count", "" + (n - 1));
                    p.put("application.patches.count", "" + (n - 1));

                    //Remove the version that is not installed anymore
                    //by moving down all the existing patches
                    if (target != (n - 1)) {
                        for (int i = target; i < (n - 1); i++) {
                            storeValue("application.patches[" + i + "].type", retrieveValue("application.patches[" + (i + 1) + "].type"));
                            storeValue("application.patches[" + i + "].version", retrieveValue("application.patches[" + (i + 1) + "].version"));
                            storeValue("application.patches[" + i + "].buildnumber", retrieveValue("application.patches[" + (i + 1) + "].buildnumber"));
                            storeValue("application.patches[" + i + "].deinstallable", retrieveValue("application.patches[" + (i + 1) + "].deinstallable"));
                            storeValue("application.patches[" + i + "].uninstallNeedAdmin", retrieveValue("application.patches[" + (i + 1) + "].uninstallNeedAdmin"));
                            storeValue("application.patches[" + i + "].buildTime", retrieveValue("application.patches[" + (i + 1) + "].buildTime"));
                            storeValue("application.patches[" + i + "].installTime", retrieveValue("application.patches[" + (i + 1) + "].installTime"));
                            // The title is not mandatory
                            removeValue("application.patches[" + i + "].title");

                            p.put("application.patches[" + i + "].type", retrieveValue("application.patches[" + (i + 1) + "].type"));
                            p.put("application.patches[" + i + "].version", retrieveValue("application.patches[" + (i + 1) + "].version"));
                            p.put("application.patches[" + i + "].buildnumber", retrieveValue("application.patches[" + (i + 1) + "].buildnumber"));
                            p.put("application.patches[" + i + "].deinstallable", retrieveValue("application.patches[" + (i + 1) + "].deinstallable"));
                            p.put("application.patches[" + i + "].uninstallNeedAdmin", retrieveValue("application.patches[" + (i + 1) + "].uninstallNeedAdmin"));
                            p.put("application.patches[" + i + "].buildTime", retrieveValue("application.patches[" + (i + 1) + "].buildTime"));
                            p.put("application.patches[" + i + "].installTime", retrieveValue("application.patches[" + (i + 1) + "].installTime"));
                            // The title is not mandatory
                            p.remove("application.patches[" + i + "].title");
                            // The title is optional, so it was removed above and is copied only
                            // when the next patch has one; otherwise no stale title stays behind.
                            if (isValueStored("application.patches[" + (i + 1) + "].title")) {
                                storeValue("application.patches[" + i + "].title", retrieveValue("application.patches[" + (i + 1) + "].title"));
                                p.put("application.patches[" + i + "].title", retrieveValue("application.patches[" + (i + 1) + "].title"));
                            }
                        }
                    }

                    //Remove the last patch
                    removeValue("application.patches[" + (n - 1) + "].cumulative");
                    removeValue("application.patches[" + (n - 1) + "].type");
                    removeValue("application.patches[" + (n - 1) + "].version");
                    removeValue("application.patches[" + (n - 1) + "].buildnumber");
                    removeValue("application.patches[" + (n - 1) + "].deinstallable");
                    removeValue("application.patches[" + (n - 1) + "].uninstallNeedAdmin");
                    removeValue("application.patches[" + (n - 1) + "].buildTime");
                    removeValue("application.patches[" + (n - 1) + "].installTime");
                    removeValue("application.patches[" + (n - 1) + "].title");

                    p.remove("application.patches[" + (n - 1) + "].cumulative");
                    p.remove("application.patches[" + (n - 1) + "].type");
                    p.remove("application.patches[" + (n - 1) + "].version");
                    p.remove("application.patches[" + (n - 1) + "].buildnumber");
                    p.remove("application.patches[" + (n - 1) + "].deinstallable");
                    p.remove("application.patches[" + (n - 1) + "].uninstallNeedAdmin");
                    p.remove("application.patches[" + (n - 1) + "].buildTime");
                    p.remove("application.patches[" + (n - 1) + "].installTime");
                    p.remove("application.patches[" + (n - 1) + "].title");
                }
            }

            //Write the updated property file
            PropertyUtilities.writeOrdered(
                    p,
                    resolve(mLocation) + "/data/installation.properties",
                    "SWIFT Installation Registry " + (new Date()).toString(),
                    false);

        } catch (java.io.IOException ioe) {
            // If loading fails, nothing has been changed yet. If writing fails, the stored values
            // have already been updated but the file has not.
            InstallationLog.error("Property file not found while trying to update the registry : " + resolve(mLocation) + "/data/installation.properties");
            InstallationLog.error("Cannot update the registry while uninstalling patches");
        }
    }

    /**
     * This method will de-register the installation from the windows registry
     * in the appropriate SOFTWARE\Microsoft\Windows\CurrentVersion\Uninstall.
     */
    protected void updateWindowsRegistry() {
        RegistryService s = RegistryServiceFactory.getInstance().getRegistryService();
        boolean found = false;
        for (int x = 0; !found && x < 99; x++) {
            //Look through the keys for the name of our installation
            if (s.keyExists(
                    1,
                    "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + retrieveValue("application.key") + "." + x) == 1) {
                // Read only for keys that exist, that is, when keyExists returned 1.
                String loc = s.getStringValue(
                        1,
                        "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + retrieveValue("application.key") + "." + x,
                        "UninstallString");

                //Check the default uninstaller location
                if (loc.equals(mResolvedLocation + "\\_uninst\\uninstall.exe")) {
                    //Matches, so delete the key
                    s.deleteKey(
                            1,
                            "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\",
                            retrieveValue("application.key") + "." + x);
                    InstallationLog.info("The Windows registry has been successfully updated (Entry removed from Add/Remove Programs menu).");
                    found = true;
                }
            }
        }
    }
    /**
     * This method returns whether or not administrative rights are needed to
     * uninstall a specific version of Swift
     *
     * @param version
     * @return the resulting boolean
     */
    protected boolean needAdmin(String version) {
        // The base version uses its own flag. A patch uses the flag at its index, and an unknown
        // version needs no admin rights.
        String base = retrieveValue("application.base.version");
        if (base.equals(version)) {
            return isValueTrue("application.base.uninstallNeedAdmin");
        } else {
            int i = ProductUtilities.findDeltaIndex(getAllValues(), version);
            if (i < 0) {
                return false;
            }
            return isValueTrue("application.patches[" + i + "].uninstallNeedAdmin");
        }
    }

	/**
	 * Must be set before execute; removeAndRestoreFiles reads it on every file deletion.
	 */
	public void setShowPercentage(boolean show) {
		mShowPercentage = show;
	}

	public boolean getShowPercentage() {
		return mShowPercentage;
	}
    /**
     * Returns an estimation of the time used by this action.
     * This estimation is in percent of the total installation time. 
     */ 
    public int getEstimatedTimeToComplete() {
		// Reports this action as taking the full estimated time, 100 percent.
		return 100;
    }
    
    public String getVersion() {
        // Returns the unresolved expression, which may still be a keyword or a placeholder.
        return mVersions;
    }

    public void setVersion(String version) {
        // Accepts a comma-separated list, "base", "deltas" or a placeholder. It is resolved at the
        // next execute.
        this.mVersions = version;
    }

    public boolean isWarningOnDelete() {
        // Checked after each failed deletion of a file, directory or base property file.
        return mWarningOnDelete;
    }

    public void setWarningOnDelete(boolean warningOnDelete) {
        this.mWarningOnDelete = warningOnDelete;
    }
}
