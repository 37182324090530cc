/*
 * Stand-in for the startup utilities' StartupUtil: the web server's port, from the webserver.port
 * system property, else from the first Connector of conf/server.xml under the given root; null
 * when neither gives one.
 */
package com.adventnet.start.opm;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StartupUtil {

    public static String getServerPort(String rootDir) {
        String port = System.getProperty("webserver.port");
        if (port != null) {
            return port;
        }
        File serverXml = new File(rootDir, "conf" + File.separator + "server.xml");
        if (!serverXml.isFile()) {
            return null;
        }
        try {
            NodeList connectors = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(serverXml).getElementsByTagName("Connector");
            if (connectors.getLength() > 0) {
                String value = ((Element) connectors.item(0)).getAttribute("port");
                return value.isEmpty() ? null : value;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
