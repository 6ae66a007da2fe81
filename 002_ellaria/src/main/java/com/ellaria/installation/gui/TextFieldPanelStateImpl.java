/*
 * Drives the text field panel's checks: execute validates the value already in the registry under
 * the target key, while queryExit validates the user's typed input and then stores it. Both load
 * the validator named on the panel by reflection, through its no-argument constructor. Both log
 * the value when the panel asks for logging.
 */
package com.ellaria.installation.gui;

import com.ellaria.installation.base.BaseCustomPanelStateImpl;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;

public class TextFieldPanelStateImpl extends BaseCustomPanelStateImpl {
    private static final String NO_TARGET_KEY_DEFINED = "textFieldPanel.noTargetKey";
    private static final String NO_VALUE_FOUND = "textFieldPanel.noValueFound";
    private static final String CLASS_ERROR = "textFieldPanel.validatorClassError";

    /**
     * Entering the panel is never refused.
     */
    public boolean queryEnter() {
        return true;
    }

    public void execute() {
        TextFieldPanel parent = (TextFieldPanel) getCustomPanel();

        // A missing or empty target key, or no stored value for it, aborts the installation, since
        // there is nothing to validate.
        if (parent.getTargetKey() == null || parent.getTargetKey().length() == 0) {
            parent.abortInstallation(parent.resolveApplicationMessage(NO_TARGET_KEY_DEFINED,
                parent.getTargetKey()));
            return;
        }

        String value = parent.retrieveValue(parent.getTargetKey());
        if (value == null) {
            parent.abortInstallation(parent.resolveApplicationMessage(NO_VALUE_FOUND,
                parent.getTargetKey()));
            return;
        }

        String vvc = parent.getValueValidatorClass();
        if (vvc != null && vvc.length() > 0) {
            try {
                // A new validator is created on each call, so no validator state carries over
                // between calls.
                Class c = Class.forName(vvc);
                InputValidator v = (InputValidator) c.newInstance();
                if (!v.validate(value, parent)) {

                    parent.abortInstallation(v.getErrorMessage());

                } else {
                    if (parent.isLogChoice()) InstallationLog.info(parent.getLogName() + " set to " + value);
                }
            } catch (Exception e) {
                SwLogger.severe("Exception in execute()", e);
                parent.abortInstallation("");
            }
        }
    }

    public boolean queryExit() {
        TextFieldPanel parent = (TextFieldPanel) getCustomPanel();
        // The Swing implementation returns its text field's contents for the name value.
        String value = (String) getCustomPanelUIImpl().getUserInput("value");

        String vvc = parent.getValueValidatorClass();
        if (vvc != null && vvc.length() > 0) {
            try {
                Class c = Class.forName(vvc);
                InputValidator v = (InputValidator) c.newInstance();
                if (!v.validate(value, parent)) {

                    // A rejected value records the validator's title and message and returns
                    // false, refusing the exit before anything is stored.
                    parent.setExecutionError(v.getErrorTitle(), v.getErrorMessage());
                    return false;

                } else {
                    if (parent.isLogChoice()) InstallationLog.info(parent.getLogName() + " set to " + value);
                }
            } catch (Exception e) {
                InstallationLog.error("Failed to instantiate validator: " + vvc);
                InstallationLog.debug(e);
                parent.abortInstallation(parent.resolveApplicationMessage(CLASS_ERROR, vvc));
            }
        }

        /*
         Add the value to the data registry with the specified key.  The key
         name may contain an embedded variable, so it should be resolved using
         the resolve(String) method.

         Warning:  do not resolve the value variable here as it might contain the '$' character which would
         be mistaken for a variable
        */
        if (parent.getTargetKey() != null && parent.getTargetKey().length() > 0) {
            parent.storeValue(parent.resolve(parent.getTargetKey()), value);
        } else {
            InstallationLog.warning("Missing target key, value " + value + " cannot be stored in the registry");
        }

        return true;
    }

}
