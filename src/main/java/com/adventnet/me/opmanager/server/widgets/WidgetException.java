package com.adventnet.me.opmanager.server.widgets;

/**
 * A widget could not make its response.
 */
public class WidgetException extends Exception {

    public WidgetException() {
        super();
    }

    public WidgetException(String message) {
        super(message);
    }

    /**
     * Keeps the cause so the first failure stays in the stack trace.
     */
    public WidgetException(Throwable cause) {
        super(cause);
    }
}
