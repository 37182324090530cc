package com.adventnet.me.opmanager.server.rba;

import java.sql.Timestamp;

/**
 * One log of a workflow execution: when, how severe (RunBookConstants) and what.
 */
public class TaskLog {

    public Timestamp logTime;
    public int logSeverity;
    public String message;

    /**
     * The time is taken when the log is made, not when it is stored or shown.
     */
    public TaskLog(int logSeverity, String message) {
        this.logTime = new Timestamp(System.currentTimeMillis());
        this.logSeverity = logSeverity;
        this.message = message;
    }
}
