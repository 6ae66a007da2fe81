package com.ellaria.installation.base;

/**
 * The state handling of a CustomPanel. Custom, installer-aware code may access the data
 * collected by a CustomPanel through the implementation of this interface.
 */
public interface CustomPanelStateImpl {

    /**
     * The implementation class needs access to the whole <code>CustomPanel</code>.
     *
     * @param panel a hook to the <code>CustomPanel</code> instance.
     */
    void setCustomPanel(CustomPanel panel);

    /**
     * The implementation needs to be able to control the <code>CustomPanelUIImpl</code>.
     * 
     * @param uiImpl the instance.
     */
    void setCustomPanelUIImpl(CustomPanelUIImpl uiImpl);

    /**
     * Return <code>true</code> if a user is allowed to enter this panel, else <code>false</code>.
     *
     * @return <code>true</code> the user can enter this panel -or- <code>false</code> the user can
     *         not enter this panel.
     */
    boolean queryEnter();

    /**
     * The actual entering of this custom panel.
     */
    void entering();

    /**
     * Action performed after this custom panel has been entered.
     */
    void entered();

    /**
     * Allow components to execute whatever action they are required to perform.
     */
    void execute();

    /**
     * Return <code>true</code> if a user is allowed to exit this panel, else <code>false</code>.
     *
     * @return <code>true</code> the user can exit this panel -or- <code>false</code> the user can
     *         not exit this panel.
     */
    boolean queryExit();
}
