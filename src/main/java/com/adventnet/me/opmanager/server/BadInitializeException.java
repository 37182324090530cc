/*
 * Checked exception for a failed initialization, with an optional message.
 */
package com.adventnet.me.opmanager.server;

public class BadInitializeException extends Exception {
    public BadInitializeException() { super(); }
    public BadInitializeException(String msg) { super(msg); }
}
