package com.adventnet.me.opmanager.server.util;

/**
 * Codes stored in the log tables: the type of a log entry (info, error, audit) and the kind of
 * trigger that wrote it (notification profile, notification template, maintenance task).
 */
public class LogVariables {

    private static LogVariables instance = null;

    /**
     * The entry type codes and the trigger codes below share the values 1 to 3. A code means
     * nothing without knowing which column holds it.
     */
    public final Long info = 1L;
    public final Long error = 2L;
    public final Long audit = 3L;

    /**
     * Trigger kind codes, separate from the entry type codes above.
     */
    public final Long notification = 1L;
    public final Long notificationTemplate = 2L;
    public final Long maintenance = 3L;

    public static synchronized LogVariables getInstance() {
        if (instance == null) {
            instance = new LogVariables();
        }
        return instance;
    }
}
