package com.adventnet.me.opmanager.service.tpiservice.conf;

/**
 * Names of the loggers that the integration module writes to, as chosen by the hosting product.
 */
public interface CommonConfHandler {

    /**
     * Both methods return a logger name, not a logger.
     */
    String getInfoLogger();

    String getErrorLogger();
}
