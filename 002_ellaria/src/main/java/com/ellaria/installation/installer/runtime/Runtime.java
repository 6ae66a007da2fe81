package com.ellaria.installation.installer.runtime;

import com.ellaria.installation.base.InstallationMode;
import com.ellaria.installation.installer.adapters.AdapterFactory;
import com.ellaria.installation.installer.model.project.BaseItem;
import com.ellaria.installation.installer.model.project.Panel;
import com.ellaria.installation.installer.model.project.Project;
import com.ellaria.installation.installer.model.project.Sequence;
import com.ellaria.installation.installer.model.project.Wizard;
import com.ellaria.installation.installer.statemachine.RunnableContainer;
import com.ellaria.installation.installer.statemachine.RunnableState;
import com.ellaria.installation.installer.statemachine.StateMachine;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.util.BootstrapUtilities;

import java.util.List;

/**
 * The Runtime class is part of the installer. This class should not be
 * referenced from anywhere in the installed application.
 * 
 */

public abstract class Runtime
{
    /**
     * The static instance of Runtime to use.
     */
    protected static Runtime msInstance;

    /**
     * Return a valid instance.
     * 
     * @return The Runtime instance.
     */
    public static Runtime getRuntime()
    {
        return msInstance;
    }

    /**
     * The Project used to create the panels
     */
    protected Project mProject;

    /**
     * Flag used to differentiate between installation and uninstallation.
     */
    protected boolean mInstall;

    /**
     * The InstallationMode in which this installation is run
     */
    protected InstallationMode mMode;

    /**
     * The wizard to use to display panels
     */
    protected StartableWizard mStartableWizard;

    /**
     * The last panel to be calculated
     */
    protected RunnableState mLastPanel;

    /**
     * The first panel to be calculated
     */
    protected RunnableState mFirstPanel;

    /**
     * Create an installation runtime.
     * 
     * @param pProject
     *            The project being run
     * @param pMode
     *            The InstallationMode to run in
     */
    protected Runtime(Project pProject, InstallationMode pMode)
    {
        mProject = pProject;
        mMode = pMode;
        msInstance = this;
    }

    /**
     * Return a wizard instance that can be used to navigate between panels in
     * the installation
     * 
     * @return An instance of InstallationWizard
     */
    public InstallationWizard getWizard()
    {
        return mStartableWizard;
    }

    /**
     * Return the mode of installation
     * 
     * @return The InstallationMode the installation is being run in
     */
    public InstallationMode getInstallationMode()
    {
        return mMode;
    }

    /**
     * Return the last panel to be calculated
     * 
     * @return The last panel encountered in the state machine
     */
    public RunnableState getLastPanel()
    {
        return mLastPanel;
    }

    /**
     * Return whether this installation runtime is installing or uninstalling
     * 
     * @return Whether or not the runtime represents installation
     */
    public boolean isInstaller()
    {
        return mInstall;
    }

    /**
     * Get the project running in the installation
     * 
     * @return The project
     */
    protected Project getProject()
    {
        return mProject;
    }

    /**
     * Create a StateMachine ordering the panels according to their position in
     * the supplied Wizard.
     * 
     * @param pWizard
     *            The Wizard to calculate the order of .
     * 
     * @return A StateMachine containing the ordered panels.
     */
    protected StateMachine start(Wizard pWizard)
    {
        // First get all the RunnableStates from the wizard's sequence.
        List<RunnableState> list = createRunnables(pWizard.getWizardSequence());

        findFirstLastPanel(list);
        if (mFirstPanel != null && mLastPanel != null)
        {
            SwLogger.fine("First panel calculated to be "
                + mFirstPanel.getBaseItem().getId());
            SwLogger.fine("Last panel calculated to be "
                + mLastPanel.getBaseItem().getId());
        }

        final StateMachine sm = new StateMachine("Main", null, list);

        if(mMode == InstallationMode.GUI)
        {
            mStartableWizard = new GraphicalWizard(pWizard);
            mStartableWizard.setInitialState(mFirstPanel);
            mStartableWizard.setFinalState(mLastPanel);

            new Thread()
            {
                public void run()
                {
                    mStartableWizard.start(sm);
                    SwLogger.fine("Wizard exited");
                    
                    /*
                     * Setting the RuntimeNoExit property prevents the exit.
                     */
                    if(System.getProperty("RuntimeNoExit") == null)
                    {
                        BootstrapUtilities.exit();
                    }
                }
            }.start();
            
            ((GraphicalWizard)mStartableWizard).setVisible(true);
            
        }
        else if(mMode == InstallationMode.SILENT)
        {
            mStartableWizard = new SilentWizard();
            mStartableWizard.start(sm);
            SwLogger.fine("Wizard exited");
        }

        return sm;
    }

    public abstract void start();

    protected List<RunnableState> createRunnables(Sequence pSequence)
    {
        return AdapterFactory.getInstance().createRunnableStates(
            pSequence.getSequencedItems());
    }

    protected int findIn(String pToFind, String[] pArray)
    {
        for(int i = 0; i < pArray.length; i++)
        {
            if(pToFind.equals(pArray[i]))
            {
                return i;
            }
        }

        return -1;
    }

    protected void findFirstLastPanel(List<RunnableState> list)
    {
        for (RunnableState rs : list)
        {
            BaseItem item = rs.getBaseItem();

            if(item instanceof Sequence)
            {
                findFirstLastPanel(((RunnableContainer) rs).getRunnableStates());
            }
            else if(item instanceof Panel)
            {
                if(mFirstPanel == null)
                {
                    mFirstPanel = rs;
                }
                mLastPanel = rs;
            }
        }
    }
}
