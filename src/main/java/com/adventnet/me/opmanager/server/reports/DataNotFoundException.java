package com.adventnet.me.opmanager.server.reports;

/**
 * A report or widget found no data for its parameters, or could not read it.
 */
public class DataNotFoundException extends Exception {

    public DataNotFoundException() {
        super();
    }

    public DataNotFoundException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, for when the data could not be read.
     */
    public DataNotFoundException(Throwable cause) {
        super(cause);
    }

    public DataNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
