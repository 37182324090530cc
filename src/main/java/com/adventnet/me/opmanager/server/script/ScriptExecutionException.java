package com.adventnet.me.opmanager.server.script;

/**
 * A script could not be run on the device or did not finish; the message tells why.
 */
public class ScriptExecutionException extends Exception {

    public ScriptExecutionException(String message) {
        super(message);
    }

    /**
     * Keeps the failure that stopped the script as the cause.
     */
    public ScriptExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
