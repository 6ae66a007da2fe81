package com.ellaria.lite.installer.exp;

import java.util.Hashtable;

/**
 * Represents an Exception thrown by PDI Installer.
 */
public class PDIInstException extends Exception {

    /** A data related error occurred. */
    public static final int DATA_VALIDATION_ERROR = 1;

    /** A system or environment error occurred. */
    public static final int SYSTEM_ENVIRONMENT_ERROR = 2;

    /** A configuration or resource error occurred. */
    public static final int CONFIGURATION_ERROR = 3;

    /** An unexpected I/O error occurred. */
    public static final int UNEXPECTED_IO_ERROR = 4;

    /** An unexpected internal error occurred. */
    public static final int INTERNAL_ERROR = 27;

    /** The user has aborted the operation. */
    public static final int USER_ABORT = 31;

    /**
     * The version.
     */
    private static final long serialVersionUID = 1L;
    
    /** Mapping between error code and error text. */
    private static Hashtable<Integer, String> codeMapM = new Hashtable<Integer, String>();

    /** Store info for each error code. */
    static {
        codeMapM.put(new Integer(DATA_VALIDATION_ERROR), "DATA_VALIDATION_ERROR");
        codeMapM
            .put(new Integer(SYSTEM_ENVIRONMENT_ERROR), "SYSTEM_ENVIRONMENT_ERROR");
        codeMapM.put(new Integer(CONFIGURATION_ERROR), "CONFIGURATION_ERROR");
        codeMapM.put(new Integer(UNEXPECTED_IO_ERROR), "UNEXPECTED_IO_ERROR");
        codeMapM.put(new Integer(INTERNAL_ERROR), "INTERNAL_ERROR");
        codeMapM.put(new Integer(USER_ABORT), "USER_ABORT");
    }

    /** The error code associated to the exception. */
    private int errCodeM;

    /**
     * Create a {@code PDIInstException} object with a description of the exception.
     * 
     * @param errCode
     *            an error code corresponding to one of the defined error codes
     * @param details
     *            a description of the error
     */
    public PDIInstException(int errCode, String details) {
        super(details);
        this.errCodeM = errCode;
    }

    /**
     * Return an string representation of the exception.
     * 
     * @return the error text starting with the code name and then a the error details
     * 
     * @see java.lang.Throwable#toString()
     */
    public String toString() {
        return "\nCode: " + codeMapM.get(new Integer(errCodeM)) + "\n" + "Text: "
               + getMessage();
    }

    /**
     * Retrieve the error code.
     *
     * @return the error code
     */
    public int getErrCode() {
        return errCodeM;
    }

    /**
     * Set the error code.
     *
     * @param errCode the value to set
     */
    public void setErrCode(int errCode) {
        this.errCodeM = errCode;
    }
}
