/*
 * Reads the data management settings file once into a DOM held by a lazily created singleton, and
 * hands the settings out as Properties: cleanups keyed by id, and archiving jobs grouped into
 * Vectors. updateCleanUpInterval changes cleanup attributes only in the in-memory document, and
 * they reach the disk only when writeXML is called. Every method that touches the document is
 * synchronized on the single instance. When the file is absent or cannot be parsed, the document
 * stays null and every method returns an empty table or does nothing.
 */
package com.adventnet.me.opmanager.server.dataarchiver;

import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The data management settings, DataManagement.xml in the configuration folder: a CLEANUP
 * element for each cleanup (its attributes, with its id) and an ARCHIVE element for each
 * archiving job (its attributes; the jobs with the same GROUP run together). A missing file
 * gives no cleanup and no archiving.
 */
public class DataMgmtXmlParser {

    public static final String DATA_MGMT_XML = FileConstants.CONF_DIR + "DataManagement.xml";

    /**
     * Created on the first getInstance call, which is the only time the file is read. Later edits
     * to the file on disk are not seen by this instance.
     */
    private static DataMgmtXmlParser parser = null;

    /**
     * Stays null when the file is missing or the parse throws; each public method checks it before
     * using it.
     */
    private Document doc = null;

    private DataMgmtXmlParser() {
        File file = new File(DATA_MGMT_XML);
        if (!file.exists()) {
            OpManagerLogger.printLog(3, "DataMgmtXmlParser: " + DATA_MGMT_XML + " is not there, no cleanup or archiving is set up");
            return;
        }
        try {
            doc = XmlUtil.getSafeDocumentBuilder(true).parse(file);
        } catch (Exception e) {
            OpManagerLogger.printLog(2, "DataMgmtXmlParser: cannot read " + DATA_MGMT_XML + ": " + e);
        }
    }

    public static synchronized DataMgmtXmlParser getInstance() {
        if (parser == null) {
            parser = new DataMgmtXmlParser();
        }
        return parser;
    }

    /**
     * Copies every attribute of the element into a new Properties, name to value. An element
     * without attributes gives an empty set, and each call builds a separate copy that callers may
     * change freely.
     */
    private static Properties attributes(Element e) {
        Properties p = new Properties();
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            p.setProperty(a.getNodeName(), a.getNodeValue());
        }
        return p;
    }

    /**
     * The cleanups by id.
     */
    public synchronized Hashtable getAllCleanupList() {
        Hashtable list = new Hashtable();
        if (doc == null) {
            return list;
        }
        NodeList nodes = doc.getElementsByTagName("CLEANUP");
        for (int i = 0; i < nodes.getLength(); i++) {
            Properties p = attributes((Element) nodes.item(i));
            // CLEANUP elements without an id are skipped. When two elements share an id, the later
            // one in document order replaces the earlier in the table.
            if (p.getProperty("id") != null) {
                list.put(p.getProperty("id"), p);
            }
        }
        return list;
    }

    /**
     * The archiving jobs by group, each group a Vector of the jobs' properties.
     */
    public synchronized Hashtable getAllArchiveList() {
        Hashtable list = new Hashtable();
        if (doc == null) {
            return list;
        }
        NodeList nodes = doc.getElementsByTagName("ARCHIVE");
        for (int i = 0; i < nodes.getLength(); i++) {
            Properties p = attributes((Element) nodes.item(i));
            // The group key is GROUP, else CLASS, else "default". For example, an element with
            // only CLASS="X" joins group "X" together with every other job of that class that has
            // no GROUP. Jobs keep document order inside their Vector.
            String group = p.getProperty("GROUP", p.getProperty("CLASS", "default"));
            Vector v = (Vector) list.get(group);
            if (v == null) {
                v = new Vector();
                list.put(group, v);
            }
            v.add(p);
        }
        return list;
    }

    /**
     * Sets the given settings on the cleanup runnableName.
     */
    public synchronized void updateCleanUpInterval(String runnableName, Properties props) {
        if (doc == null) {
            return;
        }
        NodeList nodes = doc.getElementsByTagName("CLEANUP");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            // Every CLEANUP element whose id matches is updated. Each given key overwrites or adds
            // one attribute, and attributes not named in props are left as they are. A null
            // runnableName throws here.
            if (runnableName.equals(e.getAttribute("id"))) {
                for (Enumeration en = props.propertyNames(); en.hasMoreElements();) {
                    String key = (String) en.nextElement();
                    e.setAttribute(key, props.getProperty(key));
                }
            }
        }
    }

    /**
     * Writes the settings back to the file.
     */
    public synchronized void writeXML() {
        if (doc == null) {
            return;
        }
        try {
            TransformerFactory tf = TransformerFactory.newInstance();
            // Empty values for these two attributes deny external DTD and external stylesheet
            // access while the document is transformed.
            tf.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD, "");
            tf.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            Transformer t = tf.newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            // Rewrites the whole settings file from the in-memory document, indented. Any failure
            // is only logged, and the in-memory changes are kept.
            t.transform(new DOMSource(doc), new StreamResult(new File(DATA_MGMT_XML)));
        } catch (Exception e) {
            OpManagerLogger.printLog(2, "DataMgmtXmlParser: cannot write " + DATA_MGMT_XML + ": " + e);
        }
    }
}
