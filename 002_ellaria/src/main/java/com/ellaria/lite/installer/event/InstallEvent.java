package com.ellaria.lite.installer.event;

/**
 * InstallEvent
 * InstallEvent holds instances of various events of code and event string.
 * Event codes gives a procees stages based on installatiom.
 * various event string is also available for process completion.  
 */

public class InstallEvent {
    /**
     * event code for start of action.
     */
    public static final int EVT_ACTION_STARTED = 1;
    /**
     * message for stating operation code.
     */
    public static final String MSG_START_OP = "Start of operation.";
    /**
     * event code for validation.
     */
    public static final int EVT_VALIDATION_STARTED = 2;
    /**
     * event code for clean-up started. 
     */
    public static final int EVT_CLEANUP_STARTED = 3;
    /**
     * event code for unzipping files.
     */
    public static final int EVT_UNZIP_STARTED = 4;
    /**
     * message for unzipping opreation of installation files.
     */
    public static final String MSG_UNZIP_STARTED = "Unzipping installation files.";
    /**
     * event code successfully unzipping operation. 
     */
    public static final int EVT_UNZIP_SUCCESSFUL = 5;
    /**
     * str message for successfully unzipping operation.
     */
    public static final String MSG_UNZIP_SUCCESSFUL = "Unzipping files successful.";
    /**
     * event code for editing configuration files.
     */
    public static final int EVT_EDIT_CONFIG_FILES = 6;
    /**
     * message for configuration files editing.
     */
    public static final String MSG_EDIT_CONFIG_FILES = "Editing configuration files.";
    /**
     * event code for successful  operation.
     */
    public static final int EVT_OP_SUCCESS = 8;
    /**
     * str message for successful operation.
     */
    public static final String MSG_OP_SUCCESS = "Operation successful.";
    /**
     * event code for removing files.
     */
    public static final int EVT_REMOVING = 9;
    /**
     * str message for removing files.
     */
    public static final String MSG_REMOVING = "Removing files.";
    /**
     * str event text.
     */
    private String evtTxt;
    /**
     * boolean value of success of operation.
     */
    private boolean operationSucceeded = true;
    /**
     * event code.
     */
    private int codeM;
    
    /**
     * setting event code and event string.
     * @param code event code.
     * @param evt event text.
     */
    public InstallEvent(final int code, final String evt) {
        codeM = code;
        evtTxt = evt;
    }
    
    /**
     * setting event code, event string and flag of successful operation.
     * @param code event code.
     * @param evt event text
     * @param opSuccess boolean value of successful operation.
     */
    public InstallEvent(final int code, final String evt, final boolean opSuccess) {
        codeM = code;
        evtTxt = evt;
        operationSucceeded = opSuccess;
    }

    /**
     * getEvtTxt method returns the string event.
     * @return evtTxt str event text.
     */
    public String getEvtTxt() {
        return evtTxt;
    }

    /**
     * isSuccess method tells on success operation on or not.
     * @return boolean value of successful operation.
     */
    public boolean isSuccess() {
        return operationSucceeded;
    }
    
    /**
     * getCode method returns event code.
     * @return codeM event code.
     */
    public int getCode() {
        return codeM;
    }
}
