package com.adventnet.me.opmanager.server.process;

/**
 * The process monitoring could not be set up or could not reach the device's processes.
 */
public class ProcessMonitorException extends Exception {

    public ProcessMonitorException(String message) {
        super(message);
    }

    public ProcessMonitorException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * With no message given, getMessage returns the cause's toString, or null when the cause is
     * null.
     */
    public ProcessMonitorException(Throwable cause) {
        super(cause);
    }
}
