package com.adventnet.me.opmanager.server.apminteg;

/**
 * A failure of a request of the integrated IT management suite, passed on with its message.
 */
public class IT360Exception extends Exception {

    public IT360Exception() {
        super();
    }

    public IT360Exception(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public IT360Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
