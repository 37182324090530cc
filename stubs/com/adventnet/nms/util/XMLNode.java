/* Stand-in for the host framework's XMLNode: a node of an XML document (its type, name, attributes
 * and children), as the host passes notifications and reads its settings files. */
package com.adventnet.nms.util;

import java.util.Hashtable;
import java.util.Vector;

public class XMLNode implements java.io.Serializable
{
    private short nodeType;
    private String nodeName;
    private Hashtable attributeList = new Hashtable();
    private final Vector childNodes = new Vector();

    public short getNodeType()
    {
        return nodeType;
    }

    public void setNodeType(short nodeType)
    {
        this.nodeType = nodeType;
    }

    public String getNodeName()
    {
        return nodeName;
    }

    public void setNodeName(String nodeName)
    {
        this.nodeName = nodeName;
    }

    public Hashtable getAttributeList()
    {
        return attributeList;
    }

    public void setAttributeList(Hashtable attributeList)
    {
        this.attributeList = attributeList != null ? attributeList : new Hashtable();
    }

    /** The attribute's value, or null when the node has none of that name. */
    public Object getAttribute(String name)
    {
        return name == null ? null : attributeList.get(name);
    }

    public Vector getChildNodes()
    {
        return childNodes;
    }

    public void addChildNode(XMLNode child)
    {
        childNodes.add(child);
    }

    public String toString()
    {
        return "<" + nodeName + " " + attributeList + " children=" + childNodes.size() + ">";
    }
}
