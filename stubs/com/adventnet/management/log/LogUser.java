/* Stand-in for the host framework's LogUser: a named log with a level; a message is written when its level is at or below the log's level. */
package com.adventnet.management.log;

public interface LogUser {

    void log(String message, int level);

    void logException(Throwable t, int level);

    /** Writes a failure with its exception, whatever the log's level. */
    void fail(String message, Throwable t);

    void setLevel(int level);

    int getLevel();
}
