package com.ellaria.installation.installer.runtime;

import com.ellaria.installation.base.BaseCustomAction;
import com.ellaria.installation.base.ConfigFileDrivenAction;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.runtime.FileDeleteAction;
import com.ellaria.installation.util.BootstrapUtilities;
import com.ellaria.installation.util.ScriptUtilities;

/**
 * The Class CancelHandlerAction.
 */
public class CancelHandlerAction extends BaseCustomAction implements Runnable {

    /** The script section. */
    private String mScriptSection;

    /** The file section. */
    private String mFileSection;

    /** The user. */
    private String mUser;

    /** The config file. */
    private String mConfigFile;

    /**
     * {@inheritDoc}
     *
     * @see com.ellaria.installation.base.CustomAction#execute()
     */
    public void execute() {
        Runtime runtime = Runtime.getRuntime();
        InstallationWizard wiz = runtime.getWizard();

        // Only the graphical wizard supports a cancel handler
        if (wiz instanceof GraphicalWizard) {
            ((GraphicalWizard) wiz).setCancelHandler(this);
        }
    }

    /**
     * Sets the script section.
     *
     * @param pScriptSection the new script section
     */
    public void setScriptSection(String pScriptSection) {
        mScriptSection = pScriptSection;
    }

    /**
     * Gets the script section.
     *
     * @return the script section
     */
    public String getScriptSection() {
        return mScriptSection;
    }

    /**
     * Sets the file section.
     *
     * @param pFileSection the new file section
     */
    public void setFileSection(String pFileSection) {
        mFileSection = pFileSection;
    }

    /**
     * Gets the file section.
     *
     * @return the file section
     */
    public String getFileSection() {
        return mFileSection;
    }

    /**
     * Gets the user.
     *
     * @return the user
     */
    public String getUser() {
        return mUser;
    }

    /**
     * Sets the user.
     *
     * @param pUser the new user
     */
    public void setUser(String pUser) {
        mUser = pUser;
    }

    /**
     * Gets the config file.
     *
     * @return the config file
     */
    public String getConfigFile() {
        return mConfigFile;
    }

    /**
     * Sets the config file.
     *
     * @param configFile the new config file
     */
    public void setConfigFile(String configFile) {
        mConfigFile = configFile;
    }

    /**
     * {@inheritDoc}
     *
     * @see java.lang.Runnable#run()
     */
    public void run() {
        InstallationLog.debug("Running the cancel handler");
        if (mScriptSection != null) {
            // Get the command line file
            ConfigFileDrivenAction action = new ConfigFileDrivenAction();
            action.setActiveSections(mScriptSection);
            action.injectInstallerProxy(getInstallerProxy());
            if (mConfigFile != null) {
                action.setFilename(mConfigFile);
            }
            action.execute();

            // Run the generated commands
            String[] commands = action.retrieveFileLines();
            if (!ScriptUtilities.runCommands(commands, mUser, this, false, true)) {
                InstallationLog.error("Failed executing one or more scripts");
            }
        }

        if (mFileSection != null) {
            // Delete the files listed in the file section
            ConfigFileDrivenAction action = new FileDeleteAction();
            action.setActiveSections(mFileSection);
            action.injectInstallerProxy(getInstallerProxy());
            if (mConfigFile != null) {
                action.setFilename(mConfigFile);
            }

            action.execute();
        }

        performLastAction();
    }

    /**
     * Perform last action.
     */
    public void performLastAction() {
        BootstrapUtilities.exit(2);
    }
}
