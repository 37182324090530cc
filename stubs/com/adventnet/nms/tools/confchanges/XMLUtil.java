/* Stand-in for the host framework's XMLUtil: edits of the installation's XML settings files. */
package com.adventnet.nms.tools.confchanges;

import java.io.File;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtil
{
    /**
     * Inserts elem under parent just after the child equal to after (same name and attributes);
     * at the end when there is none. An element equal to elem already there is not added again.
     */
    public static void insertNode(Node parent, Element after, Element elem)
    {
        Node ref = null;
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node child = children.item(i);
            if (child.isEqualNode(elem))
            {
                return;
            }
            if (after != null && child.isEqualNode(after))
            {
                ref = child;
            }
        }
        Node toAdd = elem.getOwnerDocument() == parent.getOwnerDocument() ? elem : parent.getOwnerDocument().importNode(elem, true);
        if (ref != null && ref.getNextSibling() != null)
        {
            parent.insertBefore(toAdd, ref.getNextSibling());
        }
        else
        {
            parent.appendChild(toAdd);
        }
    }

    /** Writes the document to the file. */
    public static void saveFile(String fileName, Document doc) throws Exception
    {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(doc), new StreamResult(new File(fileName)));
    }
}
