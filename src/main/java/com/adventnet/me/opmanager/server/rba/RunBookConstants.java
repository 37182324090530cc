package com.adventnet.me.opmanager.server.rba;

/**
 * Severities of the workflow logs; they follow the alarm severities (1 critical, 3 attention,
 * 5 clear).
 */
public interface RunBookConstants {

    /**
     * Lower numbers are more severe: 1 ranks above 3, and 5 clears.
     */
    public static final int ERROR_STATUS = 1;

    public static final int WARNING_STATUS = 3;

    public static final int CLEAR_STATUS = 5;
}
