/*
 * Stand-in for the host framework's Starter. Its main does the host's part of the start: applies
 * the schema (PersistenceInitializer, which notes a cold start), loads on a cold start (a new
 * database) the data files of the modules named in the settings (modules: ConfPopulator, before any
 * of the program's code reads them), runs
 * the persistence preprocessors named in the settings (persistence.preprocessors), loads the
 * server's MIBs (conf/mibsToBeLoaded.conf, PureServerUtils) before any SNMP request, creates the
 * services named in the settings (by class name) and adds them to ServiceStarter with their
 * ServiceProperties, serves the web application (WebServer), runs MEServer (which creates and
 * starts the services and publishes the startup notification), and stays up until it is stopped
 * (Ctrl-C, SIGTERM, or SHUTDOWN on the shutdown listener port), then shuts the server down,
 * keeping the log open until it has. The command-line tools use two parts of it: loading the
 * server's system properties, and checking that the server is not running (its shutdown listener
 * port is free).
 */
package com.adventnet.mfw;

import com.adventnet.mfw.service.Service;
import com.adventnet.mfw.service.ServiceStarter;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistencePreprocessor;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.mickey.startup.MEServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class Starter {

    static {
        // set before the first logger: the log stays open while the server shuts down
        if (System.getProperty("java.util.logging.manager") == null) {
            System.setProperty("java.util.logging.manager", StopLogManager.class.getName());
        }
    }

    private static final Logger LOGGER = Logger.getLogger(Starter.class.getName());

    private static MEServer server;
    private static WebServer webServer;
    private static boolean stopped;
    private static Thread stopHook;
    private static final CountDownLatch STOP_DONE = new CountDownLatch(1);

    public static void main(String[] args) throws Exception {
        loadSystemProperties();
        try {
            PersistenceInitializer.initializeMickey(true);
            LOGGER.info("Schema applied" + (PersistenceInitializer.isColdStart() ? ", tables created: a cold start" : ""));
        } catch (java.sql.SQLException e) {
            // failed statements (no SQL state) leave the others applied; no database stops the start
            if (e.getSQLState() != null) {
                throw e;
            }
            LOGGER.log(Level.WARNING, "Applying the schema", e);
        }
        // a new database only: a shipped row that the user removed is not added again
        if (PersistenceInitializer.isColdStart()) {
            for (String module : FrameworkSettings.getList("modules")) {
                ConfPopulator.populate(new File(FrameworkSettings.serverHome(), "conf/" + module).getPath(), "conf-files.xml", module);
            }
        }
        // made before the program's preprocessor sets webserver.port from conf/server.xml: it serves on
        // the port of the settings
        webServer = new WebServer();
        for (String name : FrameworkSettings.getList("persistence.preprocessors")) {
            ((PersistencePreprocessor) Class.forName(name).getDeclaredConstructor().newInstance()).initialize();
        }
        System.setProperty("webserver.port", String.valueOf(webServer.getPort()));
        // the server's MIBs, in the MIB store that every SNMP target made without a session shares
        PureServerUtils.loadMibs();
        for (String name : FrameworkSettings.getList("services")) {
            addService(name);
        }
        stopHook = new Thread(Starter::stop, "ServerShutdown");
        Runtime.getRuntime().addShutdownHook(stopHook);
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
        try {
            ConsoleOut.println("Shutting down the server");
            if (server != null) {
                server.shutDown(true);
            }
            if (webServer != null) {
                webServer.stop();
            }
            ConsoleOut.println("Server stopped");
        } finally {
            STOP_DONE.countDown();
        }
    }

    /**
     * The JVM's log manager, except that once the server runs (its shutdown hook is set) it closes
     * the log handlers on the JVM's shutdown only after the server has stopped (for at most a
     * minute), so that the stop is logged.
     */
    public static class StopLogManager extends LogManager {
        @Override
        public void reset() {
            Thread hook = stopHook;
            if (hook != null && hook != Thread.currentThread()) {
                try {
                    STOP_DONE.await(1, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            super.reset();
        }
    }

    /**
     * Sets server.home (the working directory unless already set) and server.dir, the installation
     * folder as the program reads it (server.home unless already set), and loads the properties file
     * named by the system.properties.file setting into the system properties, when it exists.
     */
    public static void loadSystemProperties() throws Exception {
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", new File(System.getProperty("user.dir")).getCanonicalPath());
        }
        if (System.getProperty("server.dir") == null) {
            System.setProperty("server.dir", System.getProperty("server.home"));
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
