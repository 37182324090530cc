/* Stand-in for the storage add-on's logger: a java.util.logging logger of the given name. */
package com.me.opstor.common;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SANLogger {
    private final Logger logger;

    public SANLogger(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void warning(String message) {
        logger.warning(message);
    }

    public void throwing(Throwable t) {
        logger.log(Level.WARNING, t.getMessage(), t);
    }
}
