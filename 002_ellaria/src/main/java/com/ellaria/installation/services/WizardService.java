package com.ellaria.installation.services;

/**
 * The default service that can be used to change the state of the wizard pages.
 */
public interface WizardService {
	/**
	 * Enables/Disables the NEXT button on the wizard.
	 * 
	 * @param enabled
	 * 		set to true if the button can be enabled otherwise false
	 */
	public void setNextButtonEnabled(boolean enabled);

	/**
	 * Enables/Disables the Prev button on the wizard.
	 * 
	 * @param enabled
	 * 		set to true if the button can be enabled otherwise false
	 */
	public void setPrevButtonEnabled(boolean enabled);

	/**
	 * Enables/Disables the Cancel button on the wizard.
	 * 
	 * @param enabled
	 * 		set to true if the button can be enabled otherwise false
	 */
	public void setCancelButtonEnabled(boolean enabled);

	/**
	 * Method to change the text value of the Next button
	 * 
	 * @param value
	 * 		value of text to be displayed on next button.
	 */
	public void changeNextButton(String value);

	/**
	 * Method to change the title of the window
	 * 
	 * @param value
	 * 		value of text to be displayed on title of the window.
	 */
	public void updateTitle(String value);
}
