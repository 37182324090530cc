/*
 * Stand-in for part of the host framework's starter (Starter): the web server. It serves the web application
 * of the installation (<server.home>/webapps/ROOT, its WEB-INF/web.xml) at the root context on an
 * embedded Tomcat, on the address and port of the settings webserver.host and webserver.port, with
 * Tomcat's own files under webserver.dir. Servlets load when first asked for, so one whose class
 * cannot be loaded fails only its own requests; what no servlet maps goes to Tomcat's default servlet
 * (as in Tomcat's own default web.xml), so that the websocket filter sees the request of an endpoint.
 * The host takes its settings and valves from the installation's conf/server.xml (the program's
 * error report valve). When shutdown.listener.port is set, the server listens there (on loopback)
 * for SHUTDOWN. A request with a user's name and password (HTTP basic) signs its session in
 * (SignInRealm); the session's later requests carry the user's principal.
 */
package com.adventnet.mfw;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Valve;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.session.StandardManager;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.IntrospectionUtils;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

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

    public void start() throws Exception {
        File base = FrameworkSettings.getFile("webserver.dir", "tomcat");
        File docBase = FrameworkSettings.getFile("webapp.dir", "webapps/ROOT");
        base.mkdirs();
        tomcat.setBaseDir(base.getAbsolutePath());
        tomcat.setHostname(host);
        tomcat.setPort(port);
        tomcat.getConnector().setProperty("address", host);
        tomcat.getServer().setPort(FrameworkSettings.getInt("shutdown.listener.port", -1));
        // the application's web.xml and the default servlet; no JSP servlet
        tomcat.setAddDefaultWebXmlToWebapp(false);
        Context context = tomcat.addWebapp("", docBase.getAbsolutePath());
        Tomcat.addServlet(context, "default", new DefaultServlet());
        context.addServletMappingDecoded("/", "default");
        // sessions are not kept across restarts: conf/server.xml configures no session persistence
        StandardManager sessions = new StandardManager();
        sessions.setPathname(null);
        context.setManager(sessions);
        // the sign-in of a web session: a request that carries a user's name and password (HTTP
        // basic) is signed in through the sign-in framework (SignInRealm), and the session keeps
        // the user for its later requests, as a container-managed sign-in does
        context.setRealm(new SignInRealm());
        context.setPreemptiveAuthentication(true);
        context.getPipeline().addValve(new SignInRealm.SignIn());
        applyServerXml();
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

    /**
     * Applies the installation's conf/server.xml, when there is one, to the host: the settings of
     * its Host (its name is webserver.host) and its valves with their settings.
     */
    private void applyServerXml() throws Exception {
        File file = new File(FrameworkSettings.serverHome(), "conf" + File.separator + "server.xml");
        if (!file.exists()) {
            return;
        }
        Element host = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("Host").item(0);
        setProperties(tomcat.getHost(), host);
        NodeList valves = host.getElementsByTagName("Valve");
        for (int i = 0; i < valves.getLength(); i++) {
            Element element = (Element) valves.item(i);
            Valve valve = (Valve) Class.forName(element.getAttribute("className")).getDeclaredConstructor().newInstance();
            setProperties(valve, element);
            tomcat.getHost().getPipeline().addValve(valve);
        }
    }

    /** Sets the attributes of the element, but for its class name and name, on the object. */
    private static void setProperties(Object object, Element element) {
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            String name = attributes.item(i).getNodeName();
            if (!"className".equals(name) && !"name".equals(name)) {
                IntrospectionUtils.setProperty(object, name, attributes.item(i).getNodeValue());
            }
        }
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
