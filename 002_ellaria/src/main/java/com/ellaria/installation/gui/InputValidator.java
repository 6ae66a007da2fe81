package com.ellaria.installation.gui;

import com.ellaria.installation.base.CustomPanel;

/**
 * Validates a value entered in a custom panel and describes the error when it is invalid
 */
public interface InputValidator {
	public abstract boolean validate(Object value,CustomPanel panel);
	
	public abstract String getErrorMessage();
	public abstract String getErrorTitle();

}
