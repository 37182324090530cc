package com.adventnet.me.opmanager.server.reports;

/**
 * A report definition could not be read or written.
 */
public class ReportException extends Exception {

    public ReportException() {
        super();
    }

    public ReportException(String message) {
        super(message);
    }

    /**
     * Wraps the read or write failure of a definition as the cause.
     */
    public ReportException(Throwable cause) {
        super(cause);
    }
}
