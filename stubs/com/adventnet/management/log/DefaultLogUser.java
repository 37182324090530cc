/* Stand-in for the host framework's DefaultLogUser: a LogUser written through java.util.logging, to the logger of its name. */
package com.adventnet.management.log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultLogUser implements LogUser {

    private final Logger logger;
    private volatile int level;

    /**
     * A log user of the given name (the logger "DefaultLogUser" when null) and level; the handler,
     * when given, is added to its logger.
     */
    public DefaultLogUser(String name, int level, Handler handler) {
        this.logger = Logger.getLogger(name == null ? "DefaultLogUser" : name);
        this.level = level;
        if (handler != null) {
            logger.addHandler(handler);
        }
    }

    @Override
    public void log(String message, int msgLevel) {
        if (msgLevel <= level) {
            logger.log(Level.INFO, message);
        }
    }

    @Override
    public void logException(Throwable t, int msgLevel) {
        if (msgLevel <= level) {
            logger.log(Level.WARNING, String.valueOf(t), t);
        }
    }

    @Override
    public void fail(String message, Throwable t) {
        logger.log(Level.SEVERE, message, t);
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public int getLevel() {
        return level;
    }
}
