package com.calvodex.server.websocket;

import java.util.logging.Logger;

/**
 * Holds the logger shared by the notification server and notification client classes.
 */
public class NSLogger {

    private static NSLogger instance = null;
    /**
     * Every class calling getLogger shares the logger named NotificationServer, so its level and
     * handlers apply to all.
     */
    private final Logger logger = Logger.getLogger("NotificationServer");

    private NSLogger() {
    }

    public static synchronized NSLogger getInstance() {
        if (instance == null) {
            instance = new NSLogger();
        }
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }
}
