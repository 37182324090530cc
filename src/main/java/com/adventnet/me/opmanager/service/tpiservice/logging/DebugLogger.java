package com.adventnet.me.opmanager.service.tpiservice.logging;

/**
 * Debug prints of the integration module, written only while the product has them turned on.
 */
public interface DebugLogger {

    /**
     * Whether the product currently has this module's debug prints turned on.
     */
    boolean isDebugLogsEnabled();

    void log(String logMessage);
}
