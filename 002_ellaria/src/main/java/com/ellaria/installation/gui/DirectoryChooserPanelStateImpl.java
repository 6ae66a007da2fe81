package com.ellaria.installation.gui;

import com.ellaria.installation.base.BaseCustomPanelStateImpl;
import com.ellaria.installation.base.CustomPanelUIImpl;
import com.ellaria.installation.logging.InstallationLog;

/** 
 * State class for the DirectoryChooserPanel.  This class validates the destination
 * directory provided by the user and stores that value in the internal installation data
 * registry
 */
public class DirectoryChooserPanelStateImpl extends BaseCustomPanelStateImpl {

	private static final String NO_TARGET_KEY_DEFINED = "directoryChooserPanel.noTargetKey";
	private static final String NO_VALUE_FOUND = "directoryChooserPanel.noValueFound";	
	private static final String INVALID_VALUE = "directoryChooserPanel.invalidValue";
	private static final String CLASS_ERROR = "directoryChooserPanel.validatorClassError";

	/**
	 * Called when the user clicks next, this method retrieves the user-chosen value from the panel
	 * and executes the chosen InputValidator class to check for validity of the value.  If the value
	 * is invalid, the panel remains shown to the user and they are allowed to chose a new value.  If 
	 * the value is valid, then it is stored with the key specified by the panel
	 * 
	 * @see CustomPanelState#queryExit()
	 */
	public boolean queryExit() {
    	
    	// Any panel other than a DirectoryChooserPanel makes this cast throw ClassCastException.
    	DirectoryChooserPanel parent = (DirectoryChooserPanel)getCustomPanel();
    	// The text from the UI goes to the validator and the registry exactly as returned, without
    	// being resolved.
    	String value = getCustomPanelUIImpl().getUserInput("directory").toString();
    	    	
		String validatorClassName = parent.getValidatorClass();
		// With no validator configured, meaning a null or empty class name, any value is accepted
		// by the else branch below.
		if (validatorClassName != null && validatorClassName.length() > 0) {
	    	try {
	    		// The validator is loaded by name and built through its public no-argument
	    		// constructor on every call. A missing class, a missing constructor or a class
	    		// that is not an InputValidator ends up in the catch below.
	    		Class<?> validatorClass = Class.forName(validatorClassName);
	    		InputValidator validator =  (InputValidator)validatorClass.newInstance();
	    		if (validator.validate(value,parent)) {
			    	// A valid value is stored only when a target key is set. Without a key the
			    	// panel still exits and only a warning is logged.
			    	if (parent.getTargetKey() != null && parent.getTargetKey().length() > 0) { 
			    		parent.storeValue(parent.getTargetKey(),value);	
			    		if (parent.isLogChoice()) {
				    		InstallationLog.info(parent.getLogName() + " set to " + value);	    			    		
			    		}
			    	} else {
			    		InstallationLog.warning("Missing target key, value " + value + " cannot be stored in the registry");
			    	}		            		
	    			return true;
	    		} else {
	    			// Returning false keeps this panel on screen and shows the validator's error
	    			// title and message.
	    			parent.setExecutionError(validator.getErrorTitle(), validator.getErrorMessage());
	    			return false;
	    		}
	    	} catch (Exception e) {
	    		InstallationLog.error("Failed to instantiate validator: " + validatorClassName);
	    		InstallationLog.debug(e);
	    		// If the validator cannot be loaded, the whole installation is aborted rather than
	    		// letting the user pick again.
	    		parent.abortInstallation(parent.resolveApplicationMessage(CLASS_ERROR,validatorClassName));	    			
	    		return true;
	    	}
		} else {
    		if (parent.getTargetKey() != null && parent.getTargetKey().length() > 0) { 
	    		parent.storeValue(parent.getTargetKey(),value);
	    		if (parent.isLogChoice()) {
		    		InstallationLog.info(parent.getLogName() + " set to " + value);    			    		
	    		}
	    	} else {
	    		InstallationLog.warning("Missing target key, value " + value + " cannot be stored in the registry");
	    	}		            		
			return true;
		}
	}

	/**
	 * Called before the panel is shown to the user, this method retrieves a value
	 * from the registry with the key specified by the panel and executes the 
	 * chosen InputValidator class to check for validity.  If the value is valid,
	 * this method does nothing.  If the value is invalid this method aborts the installation.
	 * 
	 * @see CustomPanelState#execute()
	 */
	public void execute() {
    	DirectoryChooserPanel parent = (DirectoryChooserPanel)getCustomPanel();
    	
		// ensure we have a valid target key to work with
		if (parent.getTargetKey() == null || parent.getTargetKey().length() == 0) {
			parent.abortInstallation(parent.resolveApplicationMessage(NO_TARGET_KEY_DEFINED,parent.getTargetKey())); 
		    return; 
		} 

		// Only null aborts here; a stored empty string goes on to validation.
		String value = parent.retrieveValue(parent.getTargetKey());
		
		if (value == null) {
			parent.abortInstallation(parent.resolveApplicationMessage(NO_VALUE_FOUND,parent.getTargetKey()));
		    return;
		}	
		
		String validatorClassName = parent.getValidatorClass();
		// Without a validator, any stored value is accepted and nothing is logged.
		if (validatorClassName != null && validatorClassName.length() > 0) {
	    	try {
	    		Class<?> validatorClass = Class.forName(validatorClassName);
	    		InputValidator validator =  (InputValidator)validatorClass.newInstance();
	    		if (!validator.validate(value,parent)) {
	    			// Unlike queryExit, an invalid stored value aborts the installation here, with
	    			// the validator's message only.
	    			parent.abortInstallation(validator.getErrorMessage());
	    		} else  if (parent.isLogChoice()) {
		    		InstallationLog.info(parent.getLogName() + " set to " + value);	    			    		
		    	}
	    		
	    	} catch (Exception e) {
	    		// Any failure while loading or running the validator aborts the installation.
	    		e.printStackTrace();
	    		parent.abortInstallation("");
	    	}
		} 
	}
	/**
	 * Called before the panel is actually shown to the user, this method retrieves a value from the registry
	 * with the key specified by the panel and validates the new value.  If the value is valid then 
	 * it disables the panel (returning false) and allows the panel to be processed by the wizard.  If the
	 * value is invalid, then this method returns true and the panel is shown to the user
	 * 
	 * @see CustomPanelState#queryEnter()
	 */
	public boolean queryEnter() {
		
		// Outside auto mode the panel is always shown and nothing is stored.
		if (getCustomPanel().isAutoMode()) {
			DirectoryChooserPanel parent = (DirectoryChooserPanel)getCustomPanel();
			String value = "";
			// A non-empty default value, once resolved, wins over the value already stored under
			// the target key.
			if (parent.getDefaultValue() != null && parent.getDefaultValue().length() != 0){
				value = getCustomPanel().resolve(parent.getDefaultValue());
			} else {
				value = parent.retrieveValue(parent.getTargetKey());
			}
			// If neither the default nor the registry yields a value, the panel is shown.
			if (value != null) {		
				String validatorClassName = parent.getValidatorClass();
				
				if (validatorClassName == null || validatorClassName.length() <= 0) {
					if (parent.getTargetKey() != null && parent.getTargetKey().length() > 0) {
						// Here the target key is resolved before storing, whereas queryExit stores
						// under the key as written.
						parent.storeValue(parent.resolve(parent.getTargetKey()),value);
					}
					if (parent.isLogChoice()) {
			    		InstallationLog.info(parent.getLogName() + " set to " + value);	    			    		
			    	}
					// Returning false skips showing the panel in auto mode.
					return false;
				}
		    	try {
		    		Class<?> validatorClass = Class.forName(validatorClassName);
		    		InputValidator validator =  (InputValidator)validatorClass.newInstance();
		    		if (validator.validate(value,parent)) {
		    			if (parent.getTargetKey() != null && parent.getTargetKey().length() > 0) {
		    				parent.storeValue(parent.resolve(parent.getTargetKey()),value);
		    			}
		    			if (parent.isLogChoice()) {
				    		InstallationLog.info(parent.getLogName() + " set to " + value);	    			    		
				    	}
		    			return false;
							    			
		    		} else {
		    			// An invalid value leaves the method to return true, so the panel is shown
		    			// with the validator's error set.
		    			parent.setExecutionError(validator.getErrorTitle(), validator.getErrorMessage());
		    		}
		    	} catch (Exception e) {
		    		InstallationLog.error("Failed to instantiate validator: " + validatorClassName);
		    		InstallationLog.debug(e);
		    		parent.abortInstallation(parent.resolveApplicationMessage(CLASS_ERROR,validatorClassName));	    			
		    	}
		    	if (parent.getTargetKey() != null && parent.getTargetKey().length() > 0) { 
		    		parent.storeValue(parent.resolve(parent.getTargetKey()),value);	
		    	} else {
		    		InstallationLog.warning("Missing target key, value " + value + " cannot be stored in the registry");
		    	}		            		
					
			}
			
		} 
		return true;
	}
	
	/**
	 * Overrides the superclass setCustomPanelUIImpl to set the proposed
	 * destination in the UI before it is shown to the user
	 * 
	 * @param uiImpl the CustomPanelUIImpl for this panel
	 */
	public void setCustomPanelUIImpl(CustomPanelUIImpl uiImpl) {
		
		super.setCustomPanelUIImpl(uiImpl);
		DirectoryChooserPanel parent = (DirectoryChooserPanel)getCustomPanel();
		String value = "";
		// Prefills the directory field. A resolved default value wins over the value stored under
		// the target key.
		if (parent.getDefaultValue() != null && parent.getDefaultValue().length() != 0){
			value = parent.resolve(parent.getDefaultValue());
		} 
		else {
			value = parent.resolve(parent.retrieveValue(parent.getTargetKey()));
		}
		// A null result leaves the field untouched. The Swing UI passes the text through resolve
		// once more when setting it.
		if (value != null) { 
			uiImpl.setUserInput("directory",value);	 
		}		
	}
}
