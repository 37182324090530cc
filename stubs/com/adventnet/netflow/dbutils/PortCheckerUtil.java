/* Stand-in for the port checker: reads the HTTP and HTTPS connector ports from the web server's settings file; the add-on's flow listener is not installed, so it has no port. */
package com.adventnet.netflow.dbutils;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PortCheckerUtil {
    private static final PortCheckerUtil INSTANCE = new PortCheckerUtil();

    private final HashMap webServerPorts = new HashMap();

    public static PortCheckerUtil getInstance() {
        return INSTANCE;
    }

    /** The flow listener belongs to the add-on, which is not installed: null. */
    public static String getNetFlowPort() {
        return null;
    }

    /** Keeps HTTP_PORT and HTTPS_PORT of the file's connectors; a missing or unreadable file leaves none. */
    public synchronized void parseXml(String serverXml) {
        webServerPorts.clear();
        File file = new File(serverXml);
        if (!file.exists()) {
            return;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            NodeList connectors = factory.newDocumentBuilder().parse(file).getElementsByTagName("Connector");
            for (int i = 0; i < connectors.getLength(); i++) {
                Element connector = (Element) connectors.item(i);
                if (connector.getAttribute("protocol").toUpperCase().contains("AJP") || connector.getAttribute("port").length() == 0) {
                    continue;
                }
                boolean secure = "true".equalsIgnoreCase(connector.getAttribute("SSLEnabled")) || "https".equalsIgnoreCase(connector.getAttribute("scheme"));
                webServerPorts.put(secure ? "HTTPS_PORT" : "HTTP_PORT", connector.getAttribute("port"));
            }
        } catch (Exception e) {
            webServerPorts.clear();
            Logger.getLogger(PortCheckerUtil.class.getName()).log(Level.WARNING, "Cannot read " + file, e);
        }
    }

    public synchronized HashMap getWebServerPort() {
        return new HashMap(webServerPorts);
    }
}
