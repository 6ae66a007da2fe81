package com.ellaria.installation.installer.runtime;

import com.ellaria.installation.installer.statemachine.RunnableState;

import java.awt.Component;

/**
 * Wizard that can be used to handle an installation. Defines a model to update the display as an installation
 * progresses.
 */
public interface InstallationWizard {

    /**
     * Display the specified pane.
     *
     * @param pState The current state
     * @param pPanel the panel
     * @param pTitle the title
     */
    public void showPanel(RunnableState pState, Component pPanel, String pTitle);

    /**
     * Clears the panel used for display. Also blocks user input.
     *
     * @param pTitle the title
     */
    public void clearPanel(String pTitle);

    /**
     * Block input.
     */
    public void blockInput();

    /**
     * Resume user input.
     */
    public void unblockInput();

    /**
     * Display the progress bar.
     *
     * @param pEstimatedTimeToExecute the estimated time to execute, in s. Can be 0, in which case an indeterminate bar
     * is displayed
     */
    public void displayProgress(int pEstimatedTimeToExecute);

    /**
     * Undisplay the progress bar.
     */
    public void undisplayProgress();

    /**
     * Update the progressBar.
     *
     * @param pDetails the details: displayed message
     * @param pProgress the progress: a percentage of progress. A negative value leaves the progress value unchanged
     */
    public void updateProgress(String pDetails, int pProgress);

    /**
     * Sets the initial state.
     *
     * @param pInitialState the new initial state
     */
    public void setInitialState(RunnableState pInitialState);

    /**
     * Sets the final state.
     *
     * @param pFinalState the new final state
     */
    public void setFinalState(RunnableState pFinalState);

    /**
     * Go to.
     *
     * @param pID the id
     */
    public void goTo(String pID);
}
