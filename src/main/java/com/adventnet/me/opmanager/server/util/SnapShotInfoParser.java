/*
 * Loads the snapshot chart definitions from an XML file in the configuration folder, once, into a
 * map from snapshot name to a Vector of chart Hashtables. Each chart Hashtable holds the chart
 * element's attributes plus a "ChartInfo" Vector with the attribute Properties of each series.
 * getInstance builds the single instance lazily under the class lock, and lookups afterwards only
 * read the map. The attributes helper is also used by SnapshotDialsHandler for its dials.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The graphs of the snapshot pages, from conf/opmanager_snapshotInfo.xml: each SnapShot element
 * (by its name) holds Chart elements (Name, Title, Type, ...) with ChartInfo elements (the
 * PolledDataName, Color, ... of each series). Read once.
 */
public class SnapShotInfoParser {

    /**
     * Built on the first getInstance call and never rebuilt, so a missing or unreadable file
     * leaves the map empty for the life of the instance.
     */
    private static SnapShotInfoParser instance = null;

    /**
     * Filled only by the constructor; a lookup after construction only reads it.
     */
    private final Map<String, Vector> snapshots = new HashMap<String, Vector>();

    private SnapShotInfoParser() {
        File file = new File(FileConstants.CONF_DIR + "opmanager_snapshotInfo.xml");
        // A missing file is only logged; the map stays empty and every lookup returns null.
        if (!file.exists()) {
            OpManagerLogger.printLog(2, "SnapShotInfoParser :: " + file + " does not exist");
            return;
        }
        try {
            Document doc = XmlUtil.parseXML(file);
            // getElementsByTagName searches all descendants, so nested SnapShot elements are found
            // too; the Chart and ChartInfo lookups below also include deeper descendants.
            NodeList list = doc.getDocumentElement().getElementsByTagName("SnapShot");
            for (int i = 0; i < list.getLength(); i++) {
                Element snapshot = (Element) list.item(i);
                Vector charts = new Vector();
                NodeList chartNodes = snapshot.getElementsByTagName("Chart");
                for (int j = 0; j < chartNodes.getLength(); j++) {
                    Element chart = (Element) chartNodes.item(j);
                    // The chart's attributes become its keys; an attribute named ChartInfo would
                    // be replaced by the series list put below.
                    Hashtable chartProps = new Hashtable(attributes(chart));
                    Vector infos = new Vector();
                    NodeList infoNodes = chart.getElementsByTagName("ChartInfo");
                    for (int k = 0; k < infoNodes.getLength(); k++) {
                        infos.add(attributes(infoNodes.item(k)));
                    }
                    chartProps.put("ChartInfo", infos);
                    charts.add(chartProps);
                }
                // A repeated snapshot name replaces the charts read earlier for it.
                snapshots.put(snapshot.getAttribute("name"), charts);
            }
        } catch (Exception e) {
            // An error part way through keeps the snapshots already stored.
            OpManagerLogger.printErr(1, "SnapShotInfoParser :: Unable to read " + file, e);
        }
    }

    /**
     * Nodes other than elements return null from getAttributes, which the loop check turns into an
     * empty result.
     */
    static Properties attributes(Node node) {
        Properties props = new Properties();
        NamedNodeMap attrs = node.getAttributes();
        for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
            props.setProperty(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        return props;
    }

    /**
     * Synchronized so that concurrent first calls parse the file only once.
     */
    public static synchronized SnapShotInfoParser getInstance() {
        if (instance == null) {
            instance = new SnapShotInfoParser();
        }
        return instance;
    }

    /** The charts of a snapshot (each a Hashtable with its "ChartInfo" series), null for an unknown snapshot. */
    public Vector getSingleSnapShotInfo(String snapshotName) {
        return snapshots.get(snapshotName);
    }
}
