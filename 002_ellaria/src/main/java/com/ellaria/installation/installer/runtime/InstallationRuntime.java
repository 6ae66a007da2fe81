package com.ellaria.installation.installer.runtime;

import com.ellaria.installation.base.InstallationMode;
import com.ellaria.installation.installer.model.project.Project;

/**
 * The Class InstallationRuntime.
 */
public class InstallationRuntime extends Runtime {

    /**
     * Instantiates a new installation runtime.
     *
     * @param pProject the project
     * @param pMode the mode
     */
    public InstallationRuntime(Project pProject, InstallationMode pMode) {
        super(pProject, pMode);
        mInstall = true;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.ellaria.installation.installer.runtime.Runtime#start()
     */
    public void start() {
        this.start(mProject.getInstaller());
    }
}
