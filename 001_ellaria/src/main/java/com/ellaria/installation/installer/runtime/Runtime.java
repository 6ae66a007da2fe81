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
 * Base class for the installer's runtime execution.
 * 
 */
public abstract class Runtime
{

    /**
     * Runtime instance.
     * 
     */
    protected static Runtime msInstance = null;

    /**
     * Project to be used at runtime.
     * 
     */
    protected Project mProject;

    /**
     * Whether the current execution is an installer.
     * 
     */
    protected boolean mInstall;

    /**
     * Installation mode for the current execution.
     * 
     */
    protected InstallationMode mMode;

    /**
     * The wizard driving the current execution.
     * 
     */
    protected StartableWizard mStartableWizard;

    /**
     * The last panel to be visible in the wizard.
     * 
     */
    protected RunnableState mLastPanel;

    /**
     * The first panel to be visible in the wizard.
     * 
     */
    protected RunnableState mFirstPanel;

    /**
     * Provides access to the current runtime instance.
     * 
     * @return a Runtime.
     */
    public static Runtime getRuntime()
    {
        return msInstance;
    }

    /**
     * Standard constructor.
     * 
     * @param pProject
     *            Project to be used at runtime
     * @param pMode
     *            Installation mode for this runtime
     */
    protected Runtime(Project pProject, InstallationMode pMode)
    {
        msInstance = this;
        mProject = pProject;
        mMode = pMode;
    }

    /**
     * Provides access to the wizard used for this installation
     * 
     * @return a StartableWizard instance.
     */
    public InstallationWizard getWizard()
    {
        return mStartableWizard;
    }

    /**
     * Provides access to the installation mode for this runtime
     * 
     * @return an InstallationMode instance.
     */
    public InstallationMode getInstallationMode()
    {
        return mMode;
    }


    /**
     * Provides access to the last wizard panel for this runtime
     * @return the RunnableState.
     */
    public RunnableState getLastPanel()
    {
        return mLastPanel;
    }
    
    /**
     * Whether this is an installer.
     * @return <code>true</code> if an install, <code>false</code> if an uninstall.
     */
    public boolean isInstaller()
    {
        return mInstall;
    }
    
    /**
     * Provides access to the project being used at runtime
     * 
     * @return a Project instance.
     */
    public Project getProject()
    {
        return mProject;
    }

    /**
     * Standard start method with a wizard.
     * 
     * @param pWizard Wizard to be used at runtime
     * @return a StateMachine instance.
     */
    protected StateMachine start(Wizard pWizard)
    {        
        final List<RunnableState> list = createRunnables(pWizard.getWizardSequence());
        
        // calculate first and last panel before sending the list to the state machine
        findFirstLastPanel(list);
        
        if (mFirstPanel != null && mLastPanel !=null)
        {
            SwLogger.fine("First panel calculated to be " + mFirstPanel.getBaseItem().getId());
            SwLogger.fine("Last panel calculated to be " + mLastPanel.getBaseItem().getId());
        }

        final StateMachine sm = new StateMachine("Main", null, list);


        if (mMode == InstallationMode.GUI)
        {
            mStartableWizard = new GraphicalWizard(pWizard);
            mStartableWizard.setInitialState(mFirstPanel);
            mStartableWizard.setFinalState(mLastPanel);
            (new Thread()
            {
                @Override
                public void run()
                {
                    mStartableWizard.start(sm);
                    SwLogger.fine("Wizard exited"); 
                    // CHECKSTYLE:OFF
                    if (System.getProperty("RuntimeNoExit") == null)
                    {
                        // CHECKSTYLE:ON
                        BootstrapUtilities.exit();
                    }
                }
            }).start();
            ((GraphicalWizard)mStartableWizard).setVisible(true);
        }
        else if (mMode == InstallationMode.SILENT)
        {
            mStartableWizard = new SilentWizard();
            mStartableWizard.start(sm);
            SwLogger.fine("Wizard exited");
        }

        return sm;
    }

    /**
     * Subclass responsibility: called in order to start the runtime.
     */
    public abstract void start();
    
    /**
     * Creates a list of RunnableState from a Sequence
     * @param pSequence Sequence to be used for creating RunnableState
     * @return a list of RunnableState.
     */
    protected List<RunnableState> createRunnables(Sequence pSequence)
    {
        final List<RunnableState> retVal = (AdapterFactory.getInstance().createRunnableStates(pSequence.getSequencedItems()));
        return retVal;
    }

    /**
     * Finds the index of the string if present in the string array
     * 
     * @param pToFind
     *            String to find in the array
     * @param pArray
     *            Array where to find the string
     * @return the index (if present) or -1
     */
    protected int findIn(String pToFind, String[] pArray)
    {
        for (int i = 0; i < pArray.length; i++)
        {
            if (pToFind.equals(pArray[i]))
            {
                return i;
            }
        }
        return -1;
    }


    /**
     * This method will find the first and last panels associated with the wizard (at a runtime level).
     * Recursively calls itself for nested Sequence elements linked in the project.
     * @param pList
     *            list of runnable states.
     */
    protected void findFirstLastPanel(List<RunnableState> pList)
    {
        for (RunnableState rs : pList)
        {
            final BaseItem item = rs.getBaseItem();
            if (item instanceof Sequence)
            {
                findFirstLastPanel(((RunnableContainer) rs).getRunnableStates());
            }
            else if (item instanceof Panel)
            {
                if (mFirstPanel == null)
                {
                    mFirstPanel = rs;
                }
                mLastPanel = rs;
            }
        }
    }
}
