package com.ellaria.installation.gui;

import com.ellaria.installation.base.BaseCustomPanel;

/**
 * The DirectoryChooserPanel allows the user to select a destination location for the installation media
 */
public class DirectoryChooserPanel extends BaseCustomPanel {
	
	private String validatorClass = "";
	private String targetKey = "";
	private String defaultValue = "";
	private boolean logChoice  = true;
	private String logName = "";

	/**
	 * Accessor for the key in the registry where the chosen directory will be stored
	 * @return The targetKey value
	 */
	public String getTargetKey() {
		return targetKey;
	}
	/**
	 * Accessor for the name of the class that will validate the chosen directory
	 * @return The validatorClass value
	 */
	public String getValidatorClass() {
		return validatorClass;
	}
	/**
	 * Mutator for the key in the registry where the chosen directory will be stored
	 * @param key the new targetKey value
	 */
	public void setTargetKey(String key) {
		targetKey = key;
	}
	/**
	 * Mutator for the name of the class that will validate the chosen directory
	 * @param className the new validatorClass value
	 */
	public void setValidatorClass(String className) {
		validatorClass = className;
	}
	/**
	 * Accessor for the flag indicating whether or not the chosen directory should be logged
	 * @return Returns the logChoice flag.
	 */
	public boolean isLogChoice() {
		return logChoice;
	}
	/**
	 * Accessor for the name which should be used in the log file when the user selects a directory
	 * @return Returns the logName.
	 */
	public String getLogName() {
		return logName;
	}
	/**
	 * Mutator for the flag indicating whether or not the chosen directory should be logged
	 * @param choice the new logChoice value
	 */
	public void setLogChoice(boolean choice) {
		this.logChoice = choice;
	}
	/**
	 * Mutator for the name which should be used in the log file when the user selects a directory
	 * @param name the new logName value
	 */
	public void setLogName(String name) {
		logName = name;
	}
	/**
	 * Accessor for the default value of the filechooser
	 * @return The default value
	 */
	public String getDefaultValue() {
		return defaultValue;
	}
	/**
	 * Mutator for the default value of the filechooser
	 * @param value the new default value
	 */
	public void setDefaultValue(String value) {
		defaultValue = value;
	}
}
