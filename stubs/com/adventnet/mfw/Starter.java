/*
 * Stand-in for the host framework's Starter, in the two parts the command-line tools use: loading
 * the server's system properties, and checking that the server is not running (its shutdown
 * listener port is free).
 */
package com.adventnet.mfw;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;

public class Starter {

    /**
     * Sets server.home (the working directory unless already set) and loads the properties file
     * named by the system.properties.file setting into the system properties, when it exists.
     */
    public static void loadSystemProperties() throws Exception {
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", new File(System.getProperty("user.dir")).getCanonicalPath());
        }
        File file = FrameworkSettings.getFile("system.properties.file", "conf/system_properties.conf");
        if (file != null && file.isFile()) {
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
            for (String name : props.stringPropertyNames()) {
                System.setProperty(name, props.getProperty(name).trim());
            }
        }
    }

    /**
     * True when no server is running here: the shutdown listener port (shutdown.listener.port
     * setting) can be bound on loopback, or no port is set. False, with a message, when it is in use.
     */
    public static boolean checkShutdownListenerPort() {
        int port = FrameworkSettings.getInt("shutdown.listener.port", -1);
        if (port <= 0) {
            return true;
        }
        try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            return true;
        } catch (Exception e) {
            ConsoleOut.println("The server seems to be running (port " + port + " is in use). Stop it and try again.");
            return false;
        }
    }
}
