package com.ellaria.installation.gui;

import com.ellaria.installation.base.DataRegistry;

/**
 * A text field panel asking for the user that will own the application.
 */
public class UserPanel extends TextFieldPanel {
    private boolean textFieldEnabled = true;

    public UserPanel() {
    }

    public UserPanel(DataRegistry pDataRegistry, int pPlatform) {
        super(pDataRegistry, pPlatform);
    }

    /**
     * Tells whether the user name field is editable.
     *
     * @return <code>true</code> if the user may change the user name, <code>false</code> otherwise.
     */
    public boolean isTextFieldEnabled() {
        return textFieldEnabled;
    }

    /**
     * Defines whether the user name field is editable.
     *
     * @param textFieldEnabled The flag to be set.
     */
    public void setTextFieldEnabled(boolean textFieldEnabled) {
        this.textFieldEnabled = textFieldEnabled;
    }
}
