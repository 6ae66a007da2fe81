/*
 * Makes the inherited text field read-only on entering when the UserPanel reports the field
 * disabled.
 */
package com.ellaria.installation.gui;

public class UserPanelSwingImpl extends TextFieldPanelSwingImpl {
    public void entering() {
        if (!((UserPanel) getCustomPanel()).isTextFieldEnabled()) {
            field.setEditable(false);
        }
    }
}
