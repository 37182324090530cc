/*
 * Checked exception for data that was not found, carrying a message or a cause.
 */
package com.adventnet.me.opmanager.server;

public class NoDataFoundException extends Exception {
    public NoDataFoundException() { super(); }
    public NoDataFoundException(String msg) { super(msg); }
    public NoDataFoundException(Throwable cause) { super(cause); }
}
