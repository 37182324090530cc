/* Stand-in for the remote-desktop gateway: the gateway is not installed, so it keeps its settings but serves no session. */
package com.toremote.gateway;

import java.util.Properties;
import java.util.logging.Logger;

public class SparkGateway {
    private static final Logger LOGGER = Logger.getLogger(SparkGateway.class.getName());

    private static Properties settings = new Properties();

    public static void init(Properties props) {
        settings = props;
    }

    public static void start() {
        LOGGER.warning("The remote-desktop gateway is not installed; no session is served on port " + settings.getProperty("port"));
    }

    public static void stop() {
    }
}
