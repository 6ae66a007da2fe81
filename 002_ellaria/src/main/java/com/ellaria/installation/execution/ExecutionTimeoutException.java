package com.ellaria.installation.execution;

public class ExecutionTimeoutException extends Exception {

    /**
     * Compiler requirement, not used
     */
    private static final long serialVersionUID = 1L;

    private int mTimeout = 0;

    /**
     * Default constructor
     */
    public ExecutionTimeoutException() {
        //Default constructor
    }

    /**
     * Constructor
     * @param message The exception message
     * @param timeout The timeout
     */
    public ExecutionTimeoutException(String message, int timeout) {
        super(message);
        setTimeout(timeout);
    }

    /**
     * Getter
     * @return Timeout
     */
    public int getTimeout() {
        return mTimeout;
    }

    /**
     * Setter
     * @param t Timeout
     */
    public void setTimeout(int t) {
        mTimeout = t;
    }

}
