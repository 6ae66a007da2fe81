package com.ellaria.installation.base;

/**
 * Custom actions should implement this interface in order to provide access to
 * the installation data registry and installation services.
 */
public interface CustomAction extends InstallationComponent {

    /**
     * Do whatever is necessary to run the custom action.
     */
    void execute();

    /**
     * Indicate how long it may take for this custom action to complete.
     *
     * @return the estimated time that the action is likely to take.
     */
    int getEstimatedTimeToComplete();

    /**
     * How much has this custom action completed.
     *
     * @return the percentage amount complete (0 - 100).
     */
    int getPercentageComplete();

    /**
     * Advance the value for the amount of completion for this operation.
     * 
     * @param amount an increment to completion - i.e., how far forward to move
     * the completion status.
     * 
     * @param msg an informational string to record while this update occurs - may be what is
     * displayed on a progress dialog (if desired).
     */
    void updateProgress(int amount, String msg);

    /**
     * Set the title of this custom action.
     *
     * @param title the title for this custom action.
     */
    void setTitle(String title);

    /**
     * Obtain the title of this custom action.
     *
     * @return the title of this custom action.
     */
    String getTitle();

    /**
     * Are we running in a mode where no user-interface is provided?
     * 
     * @return <code>true</code> - indicating that no user-interface is provided -or-
     *         <code>false</code> - indicating if a user-interface is provided.
     */
    boolean isSilentMode();
}
