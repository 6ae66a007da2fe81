package com.ellaria.installation.installer.runtime;

import com.ellaria.installation.installer.statemachine.StateMachine;

/**
 * This interface adds the {@link StartableWizard#start(StateMachine)} method
 * which is called from the {@link Runtime} directly after the wizard object has
 * been created.
 */
interface StartableWizard extends InstallationWizard
{
    /**
     * This method is called directly after an instance of this interface has
     * been created.<br/>
     * It runs the supplied {@link StateMachine}.
     * 
     * @param pMachine
     *            The {@link StateMachine} to run.
     */
    public void start(StateMachine pMachine);
}
