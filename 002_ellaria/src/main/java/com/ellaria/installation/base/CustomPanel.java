package com.ellaria.installation.base;

/**
 * A component that can be added to an installer frame. State handling is delegated to a
 * <code>CustomPanelStateImpl</code> and the user interface to a <code>CustomPanelUIImpl</code>.
 *
 * Lifecycle methods of a CustomPanel:
 *
 *     initialize()   - panel initialization.
 *     build()        - construction of the display components.
 *     queryEnter()   - is entry permitted?
 *     entering()     - first entering event.
 *     entered()      - second entering event.
 *     execute()      - perform the work of this panel.
 *     queryExit()    - is exiting permitted?
 *
 * The isExecutionError() flag indicates the result of 'execute'.
 */
public interface CustomPanel extends InstallationComponent {

    /**
     * Return the <code>CustomPanelStateImpl</code> implementation associated with
     * this <code>CustomPanel</code> instance. The <code>CustomPanel</code> may not
     * have an implementation - a null should be returned in this case.
     *
     * @return the associated <code>CustomPanelStateImpl</code> implementation.
     */
    CustomPanelStateImpl getStateImplementation();

    /**
     * Return the <code>CustomPanelUIImpl</code> implementation associated with this
     * <code>CustomPanel</code> instance.  The <code>CustomPanel<code> may not
     * have an implementation - a null should be returned in this case.
     *
     * @return the associated <code>CustomPanelUIImpl</code> implementation.
     */
    CustomPanelUIImpl getSwingImplementation();

    /**
     * Return <code>true</code> if a user is allowed to enter this panel.
     *
     * @return <code>true</code> = user can enter this panel, otherwise <code>false</code>.
     */
    boolean queryEnter();

    /**
     * Obtain all information and data necessary for the construction of the GUI components
     * and bring the panel into its initial state.
     */
    void initialize();

    /**
     * The first entering event method for the <code>CustomPanel</code>.
     */
    void entering();

    /**
     * The second entering event method for the <code>CustomPanel</code>.
     */
    void entered();

    /**
     * Return <code>true</code> if a user is allowed to exit this panel.
     *
     * @return <code>true</code>, the user can leave the panel. <code>false</code>,
     *         the user can not leave the panel.
     */
    boolean queryExit();

    /**
     * Allow components to execute whatever action they are required to perform.
     */
    void execute();

    /**
     * Obtain the title of this <code>CustomPanel</code>.
     *
     * @return the title.
     */
    String getTitle();

    /**
     * Obtain the description of this <code>CustomPanel</code>.
     *
     * @return the description for this <code>CustomPanel</code>.
     */
    String getDescription();

    /**
     * Update the title of this <code>CustomPanel</code>.
     *
     * @param msg the text to use for the title of this <code>CustomPanel</code>.
     */
    void updateTitle(String msg);

    /**
     * Set the title of this <code>CustomPanel</code>.
     *
     * @param title the title.
     */
    void setTitle(String title);

    /**
     * Set the description for this <code>CustomPanel</code>.
     *
     * @param description the description.
     */
    void setDescription(String description);

    /**
     * Set an execution error for this custom panel.
     * 
     * @param title the title of the execution error.
     * @param description the message of the execution error.
     */
    void setExecutionError(String title, String description);

    /**
     * Clear any execution error(s) for this <code>CustomPanel</code>.
     */
    void clearExecutionError();

    /**
     * Is this <code>CustomPanel</code> in its execution error state?
     *
     * @return <code>true</code> If an execution error has occured on this
     *         <code>CustomPanel</code>.
     */
    boolean isExecutionError();

    /**
     * Obtain the execution error title that was set for this <code>CustomPanel</code>.
     *
     * @return the execution title -- or <code>null</code> if none.
     */
    String getExecutionErrorTitle();

    /**
     * Obtain the execution error message that was set for this <code>CustomPanel</code>.
     *
     * @return the execution error message -- or <code>null</code> if none.
     */
    String getExecutionErrorMessage();    

    /**
     * Set an execution warning on this <code>CustomPanel</code>.
     *
     * @param whatWasSet the title of the execution warning that occured.
     *
     * @param warning the warning message.
     */
    void setExecutionWarning(String whatWasSet, String warning);

    /**
     * Construct the display components for this panel.
     */
    void build();

    /**
     * Obtain the identifier of a native command or installer associated with this panel.
     *
     * @return the identifier of a native command or installer that must be run as part of this panel.
     */
    String getNativeInstallerName();

    /**
     * Returns the native installer associated with this panel.
     *
     * @return the pre-configured native command/installer object or <code>null</code> if one is not defined.
     */
    Object getNativeInstaller();

    /**
     * Are we running in a mode where no user-interface is provided?
     * 
     * @return <code>true</code> - indicating that no user-interface is provided -or-
     *         <code>false</code> - indicating if a user-interface is provided.
     */
    boolean isSilentMode();
}
