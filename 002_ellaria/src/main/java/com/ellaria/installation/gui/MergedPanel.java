package com.ellaria.installation.gui;

import com.ellaria.installation.base.DataRegistry;
import com.ellaria.installation.util.BootstrapUtilities;

/**
 * This class is the destination panel that will also ask for a user name and optionnally a password.
 */
public class MergedPanel extends DestinationPanel {

    /**
     * Empty constructor, sets the default description resource keys.
     *
     * JavaBeans model makes it needed, hence it is provided.
     */
    public MergedPanel() {
        if (userDescription == null) {
            userDescription = "mergedPanel.userDescription";
        }
        if (locationDescription == null) {
            locationDescription = "mergedPanel.locationDescription";
        }
        setup();
    }

    /**
     * Constructor needed by the application code to create the panel linked to the registry and the type of location.
     *
     * @param pDataRegistry Data registry acting as the data model.
     * @param pPlatform Type of platform for the current location.
     */
    public MergedPanel(DataRegistry pDataRegistry, int pPlatform) {
        super(pDataRegistry, pPlatform);
        setup();
    }

    /**
     * Sets up object variable.
     */
     protected void setup() {
        setTitle("mergedPanel.title");
    }

    /**
     * Tells whether the location text field is enabled or not.
     *
     * @return <code>true</code> if the text field is enabled, ie editable, <code>false</code> otherwise.
     */
    public boolean isTextFieldEnabled() {
        return textFieldEnabled;
    }

    /**
     * Defines whether the location text field is enabled or not (editable).
     *
     * @param textFieldEnabled The flag to be set.
     */
    public void setTextFieldEnabled(boolean textFieldEnabled) {
        this.textFieldEnabled = textFieldEnabled;
    }

    /**
     * Retrieves the target key for the user to be supplied.
     *
     * @return The key in the registry used to store the user.
     */
    public String getUserKey() {
        return userKey;
    }

    /**
     * Sets the target key for the user to be supplied.
     *
     * @param userKey The key to be set.
     */
    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    /**
     * Retrieves the target key for the user password to be supplied.
     *
     * @return The key in the registry used to store the user password.
     */
    public String getPasswordKey() {
        return passwordKey;
    }

    /**
     * Sets the target key for the user password to be supplied.
     *
     * @param passwordKey The key to be set.
     */
    public void setPasswordKey(String passwordKey) {
        this.passwordKey = passwordKey;
    }

    /**
     * Tells whether the user is to provide its password.

     * @return True is a password is asked, false otherwise.
     */
    public boolean isPasswordRequired() {
        return passwordRequired;
    }

    /**
     * Sets the flag defining if the user must be asked for its password.
     *
     * @param passwordAsked Flag to be set.
     */
    public void setPasswordRequired(boolean passwordAsked) {
        if (BootstrapUtilities.getPlatform().equals(BootstrapUtilities.Platform.WINDOWS)) {
            this.passwordRequired = passwordAsked;
        } else {
            this.passwordRequired = false;
        }
    }

    /**
     * Returns the class name of the validator used to validate the supplied value (User and/or password).
     *
     * @return  The class name of the validator.
     */
    public String getValueValidatorClass() {
        return valueValidatorClass;
    }

    /**
     * Sets the class name of the validator used to validate the supplied value (User and/or password).
     *
     * @param valueValidatorClass The class name of the validator.
     */
    public void setValueValidatorClass(String valueValidatorClass) {
        this.valueValidatorClass = valueValidatorClass;
    }

    /**
     * Returns the name of the resource key to use as description of the textfield.
     *
     * @return The name of the resource key.
     */
    public String getUserDescription() {
        return userDescription;
    }

    /**
     * Sets the name of the resource key to use as description of the textfield.
     *
     * @param userDescription The name of the resource key.
     */
    public void setUserDescription(String userDescription) {
        this.userDescription = userDescription;
    }

    /**
     * Returns the name of the resource key to use as description of the textfield.
     *
     * @return The name of the resource key.
     */
    public String getLocationDescription() {
        return locationDescription;
    }

    /**
     * Sets the name of the resource key to use as description of the textfield.
     *
     * @param locationDescription The name of the resource key.
     */
    public void setLocationDescription(String locationDescription) {
        this.locationDescription = locationDescription;
    }

    /**
     * Sets the flag used to decide if the location of the panel is enabled or not.
     *
     * @param locationEnabled true to define the panel as enabled, false otherwise
     */
    public void setLocationEnabled(boolean locationEnabled) {
        this.locationEnabled = locationEnabled;
    }

    /**
     * Returns the flag used to know if the location is enabled or not for the current panel.
     *
     * @return true if it is enabled, false otherwise.
     */
    public boolean isLocationEnabled() {
        return locationEnabled;
    }

    /**
     * Tells if controls in this panel have tooltip-needed(like red star) or not.
     *
     * @return The tooltip-needed flag, true if controls need them, false otherwise.
     */
    public boolean isToolTipNeeded() {
        return toolTipNeeded;
    }

    /**
     * Defines whether controls in this panel need tooltip explication(like red star).
     *
     * @param useToolTips The flag to be set.
     */
    public void setToolTipNeeded(boolean useToolTips) {
        this.toolTipNeeded = useToolTips;
    }

    private boolean textFieldEnabled = true;

    private String userKey = null;
    private String passwordKey = null;
    private boolean passwordRequired = false;
    private String valueValidatorClass = null;

    private String userDescription = null;
    private String locationDescription = null;

    private boolean locationEnabled = true;
    private boolean toolTipNeeded = false;
}
