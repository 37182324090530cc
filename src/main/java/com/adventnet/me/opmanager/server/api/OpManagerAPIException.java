/*
 * Checked exception for API failures, with or without a message.
 */
package com.adventnet.me.opmanager.server.api;

public class OpManagerAPIException extends Exception {
    public OpManagerAPIException() { super(); }
    public OpManagerAPIException(String msg) { super(msg); }
}
