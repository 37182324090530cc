/* Stand-in for the host framework's XMLDataReader: reads an XML file into XMLNode trees. */
package com.adventnet.nms.util;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLDataReader
{
    private final Vector rootChildNodes = new Vector();

    /** Reads the file as named (its callers name it under the installation folder, FileConstants); nothing is read when it cannot be parsed. */
    public XMLDataReader(String fileName, boolean validate)
    {
        File f = new File(fileName);
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(validate);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", !validate);
            Document doc = factory.newDocumentBuilder().parse(f);
            NodeList children = doc.getDocumentElement().getChildNodes();
            for (int i = 0; i < children.getLength(); i++)
            {
                rootChildNodes.add(toXMLNode(children.item(i)));
            }
        }
        catch (Exception e)
        {
            NmsLogMgr.MISCERR.fail("Cannot read " + f, e);
        }
    }

    /** The children of the document's root element. */
    public Vector getRootChildNodes()
    {
        return rootChildNodes;
    }

    private static XMLNode toXMLNode(Node n)
    {
        XMLNode x = new XMLNode();
        x.setNodeType(n.getNodeType());
        x.setNodeName(n.getNodeName());
        Hashtable attrs = new Hashtable();
        NamedNodeMap map = n.getAttributes();
        if (map != null)
        {
            for (int i = 0; i < map.getLength(); i++)
            {
                attrs.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
            }
        }
        x.setAttributeList(attrs);
        NodeList children = n.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            x.addChildNode(toXMLNode(children.item(i)));
        }
        return x;
    }
}
