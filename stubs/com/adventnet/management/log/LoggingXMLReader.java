/*
 * Stand-in for the host framework's reader of the logging parameters file: an XML file whose
 * elements carrying a LogLevel attribute each configure the log user named by their Name attribute.
 */
package com.adventnet.management.log;

import java.io.InputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LoggingXMLReader {

    private final Properties logUsers = new Properties();

    public LoggingXMLReader(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = factory.newDocumentBuilder().parse(in);
        NodeList all = doc.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            String name = e.getAttribute("Name");
            String level = e.getAttribute("LogLevel");
            if (!name.isEmpty() && !level.isEmpty()) {
                logUsers.setProperty(name, level);
            }
        }
    }

    /** The configured log users: each key is a log user's name, each value its level. */
    public Properties getLogUserProperties() {
        return logUsers;
    }
}
