package com.ellaria.installation.installer.runtime;

import com.ellaria.installation.installer.statemachine.RunnableState;
import com.ellaria.installation.installer.statemachine.StateMachine;

import java.awt.Component;

/**
 * This class provides a silent version of a {@link StartableWizard}.<br/>
 * 
 * Some of the functions in the {@link StartableWizard} interface are implemented
 * empty and some will throw {@link IllegalStateException} depending on their
 * relevance in a silent context.<br/>
 * 
 * Calling {@link InstallationWizard#goTo(String)} with a non-null ID delegates
 * to {@link StateMachine#goTo(String)}.
 */
public class SilentWizard implements StartableWizard
{
    /**
     * The StateMachine whose lifecycle is controlled by the wizard.
     */
    protected StateMachine mStateMachine;

    /**
     * {@inheritDoc}
     */
    public void start(StateMachine pStateMachine)
    {
        mStateMachine = pStateMachine;
        mStateMachine.run();
    }

    /**
     * {@inheritDoc}
     */
    public void showPanel(RunnableState pState, Component pPanel, String pTitle)
    {
        throw new IllegalStateException();
    }

    /**
     * {@inheritDoc}
     */
    public void clearPanel(String pTitle)
    {

    }

    /**
     * {@inheritDoc}
     */
    public void blockInput()
    {

    }

    /**
     * {@inheritDoc}
     */
    public void unblockInput()
    {

    }

    /**
     * {@inheritDoc}
     */
    public void goTo(String pID)
    {
        if(pID != null)
        {
            StateMachine.goTo(pID);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void displayProgress(int pEstimatedTimeToExecute)
    {

    }

    /**
     * {@inheritDoc}
     */
    public void updateProgress(String pDetails, int pProgress)
    {

    }

    /**
     * {@inheritDoc}
     */
    public void undisplayProgress()
    {

    }

    /**
     * {@inheritDoc}
     */
    public void setInitialState(RunnableState pInitialState)
    {
        throw new IllegalStateException();
    }
    
    /**
     * {@inheritDoc}
     */
    public void setFinalState(RunnableState pFinalState)
    {
        throw new IllegalStateException();
    }
}
