/*
 * Stand-in for the host framework's Starter. Its main does the host's part of the start: applies
 * the schema (SchemaLoader), creates the services named in the settings (by class name) and adds
 * them to ServiceStarter with their ServiceProperties, serves the web application (WebServer),
 * runs MEServer (which creates and starts the services and publishes the startup notification),
 * and stays up until it is stopped (Ctrl-C, SIGTERM, or SHUTDOWN on the shutdown listener port),
 * then shuts the server down. The command-line tools use two parts of it: loading the server's
 * system properties, and checking that the server is not running (its shutdown listener port is
 * free).
 */
package com.adventnet.mfw;

import com.adventnet.mfw.service.Service;
import com.adventnet.mfw.service.ServiceStarter;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaLoader;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.mickey.startup.MEServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Starter {

    private static final Logger LOGGER = Logger.getLogger(Starter.class.getName());

    private static MEServer server;
    private static WebServer webServer;
    private static boolean stopped;

    public static void main(String[] args) throws Exception {
        loadSystemProperties();
        try {
            LOGGER.info("Schema applied: " + SchemaLoader.load() + " table(s) created");
        } catch (java.sql.SQLException e) {
            // failed statements (no SQL state) leave the others applied; no database stops the start
            if (e.getSQLState() != null) {
                throw e;
            }
            LOGGER.log(Level.WARNING, "Applying the schema", e);
        }
        webServer = new WebServer();
        System.setProperty("webserver.port", String.valueOf(webServer.getPort()));
        for (String name : FrameworkSettings.getList("services")) {
            addService(name);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(Starter::stop, "ServerShutdown"));
        webServer.start();
        server = new MEServer();
        try {
            server.startServer(new Properties());
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "The server did not start", t);
            System.exit(1);
        }
        ConsoleOut.println("Server started: http://" + webServer.getHost() + ":" + webServer.getPort() + "/");
        webServer.await();
        System.exit(0);
    }

    /**
     * Creates the service service.<name>.class names and adds it to ServiceStarter with its
     * ServiceProperties rows (PROPERTY, VALUE), one for each name in service.<name>.properties
     * whose setting service.<name>.<PROPERTY> has a value. A class that cannot be made is logged
     * and left out.
     */
    private static void addService(String name) {
        String cls = FrameworkSettings.get("service." + name + ".class", null);
        try {
            Service service = (Service) Class.forName(cls).getDeclaredConstructor().newInstance();
            DataObject props = new WritableDataObject();
            for (String property : FrameworkSettings.getList("service." + name + ".properties")) {
                String value = FrameworkSettings.get("service." + name + "." + property, null);
                if (value != null) {
                    Row row = new Row("ServiceProperties");
                    row.set("PROPERTY", property);
                    row.set("VALUE", value);
                    props.addRow(row);
                }
            }
            ServiceStarter.addService(service, props);
        } catch (Exception | LinkageError e) {
            LOGGER.log(Level.SEVERE, "Service " + name + " (" + cls + ") cannot be created; it is not started", e);
        }
    }

    /** Shuts the server down once: the services (MEServer.shutDown), then the web server. */
    private static synchronized void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        ConsoleOut.println("Shutting down the server");
        if (server != null) {
            server.shutDown(true);
        }
        if (webServer != null) {
            webServer.stop();
        }
        ConsoleOut.println("Server stopped");
    }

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
