/* Stand-in for the persistence framework's ConfigurationParser: reads the name/value settings of a
 * persistence configuration XML file (every element with a "name" and a "value" attribute). */
package com.adventnet.persistence;

import java.io.File;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConfigurationParser
{
    private final Properties values = new Properties();

    public ConfigurationParser(String path) throws Exception
    {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        NodeList all = f.newDocumentBuilder().parse(new File(path)).getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            if (e.hasAttribute("name") && e.hasAttribute("value")) {
                values.setProperty(e.getAttribute("name"), e.getAttribute("value"));
            }
        }
    }

    public String getConfigurationValue(String name)
    {
        return values.getProperty(name);
    }
}
