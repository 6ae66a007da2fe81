package com.ellaria.installation.installer.runtime;

import com.ellaria.installation.base.InstallationMode;
import com.ellaria.installation.installer.model.project.Project;

/**
 * The Class UninstallationRuntime.
 */
public class UninstallationRuntime extends Runtime {

    /**
     * Instantiates a new uninstallation runtime.
     *
     * @param pProject the project
     * @param pMode the mode
     */
    public UninstallationRuntime(Project pProject, InstallationMode pMode) {
        super(pProject, pMode);
        mInstall = false;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.ellaria.installation.installer.runtime.Runtime#start()
     */
    public void start() {
        this.start(mProject.getUninstaller());
    }
}
