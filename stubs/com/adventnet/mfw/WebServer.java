/*
 * Stand-in for part of the host framework's starter (Starter): the web server. It serves the web application
 * of the installation (<server.home>/webapps/ROOT, its WEB-INF/web.xml) at the root context on an
 * embedded Tomcat, on the address and port of the settings webserver.host and webserver.port, with
 * Tomcat's own files under webserver.dir. Servlets load when first asked for, so one whose class
 * cannot be loaded fails only its own requests. When shutdown.listener.port is set, the server
 * listens there (on loopback) for SHUTDOWN.
 */
package com.adventnet.mfw;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WebServer {

    private static final Logger LOGGER = Logger.getLogger(WebServer.class.getName());

    private final Tomcat tomcat = new Tomcat();
    private final String host = FrameworkSettings.get("webserver.host", "127.0.0.1");
    private final int port = FrameworkSettings.getInt("webserver.port", 8060);

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public void start() throws LifecycleException {
        File base = FrameworkSettings.getFile("webserver.dir", "tomcat");
        File docBase = FrameworkSettings.getFile("webapp.dir", "webapps/ROOT");
        base.mkdirs();
        tomcat.setBaseDir(base.getAbsolutePath());
        tomcat.setHostname(host);
        tomcat.setPort(port);
        tomcat.getConnector().setProperty("address", host);
        tomcat.getServer().setPort(FrameworkSettings.getInt("shutdown.listener.port", -1));
        // the application's web.xml only: no default servlet or JSP servlet
        tomcat.setAddDefaultWebXmlToWebapp(false);
        Context context = tomcat.addWebapp("", docBase.getAbsolutePath());
        // the class path is the server's, not the application's: no scan for fragments there
        ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
        // nor are its classes the application's own (no WEB-INF/classes or lib), and the JVM ends
        // with the server: nothing for Tomcat's clean-up of an undeployed application to clear
        ((StandardContext) context).setClearReferencesObjectStreamClassCaches(false);
        ((StandardContext) context).setClearReferencesThreadLocals(false);
        ((StandardContext) context).setClearReferencesRmiTargets(false);
        tomcat.start();
        if (!context.getState().isAvailable()) {
            throw new LifecycleException("The web application in " + docBase + " did not start (see the log above)");
        }
        LOGGER.info("Web server on " + host + ":" + port + ", serving " + docBase);
    }

    /** Waits until the server is stopped or gets SHUTDOWN on the shutdown listener port. */
    public void await() {
        tomcat.getServer().await();
    }

    public void stop() {
        try {
            tomcat.stop();
            tomcat.destroy();
        } catch (LifecycleException e) {
            LOGGER.log(Level.WARNING, "Stopping the web server", e);
        }
    }
}
