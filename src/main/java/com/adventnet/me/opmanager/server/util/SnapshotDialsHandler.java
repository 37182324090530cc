package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The dials of the snapshot page of each category, from conf/opmanager_snapshot_dial.xml: each
 * Category element (by its name, and optionally a device type) holds Dial elements with a name,
 * displayName, unit and pollKey (the policy names that collect it, comma separated). Read once.
 */
public class SnapshotDialsHandler {

    private static SnapshotDialsHandler instance = null;

    /** Category (or category and type) vs its dials. */
    private final Map<String, Vector<Properties>> dials = new HashMap<String, Vector<Properties>>();

    private SnapshotDialsHandler() {
        File file = new File(FileConstants.CONF_DIR + "opmanager_snapshot_dial.xml");
        if (!file.exists()) {
            OpManagerLogger.printLog(2, "SnapshotDialsHandler :: " + file + " does not exist");
            return;
        }
        try {
            Document doc = XmlUtil.parseXML(file);
            NodeList categories = doc.getDocumentElement().getElementsByTagName("Category");
            for (int i = 0; i < categories.getLength(); i++) {
                Element category = (Element) categories.item(i);
                Vector<Properties> list = new Vector<Properties>();
                NodeList dialNodes = category.getElementsByTagName("Dial");
                for (int j = 0; j < dialNodes.getLength(); j++) {
                    // The returned Properties is fresh for each Dial, so replacing pollKey below
                    // changes nothing shared.
                    Properties dial = SnapShotInfoParser.attributes(dialNodes.item(j));
                    String keys = dial.getProperty("pollKey", "");
                    List<String> pollKeys = new ArrayList<String>();
                    // Splits on commas, trims, and drops empty entries, so "a, ,b" gives [a, b]
                    // and a missing pollKey gives an empty list.
                    for (String k : Arrays.asList(keys.split(","))) {
                        if (!k.trim().isEmpty()) {
                            pollKeys.add(k.trim());
                        }
                    }
                    // pollKey now holds a List, not a String, so getProperty("pollKey") returns
                    // null from here on. Read it with get.
                    dial.put("pollKey", pollKeys);
                    list.add(dial);
                }
                // A Category without a type attribute is stored under its name alone, as the
                // fallback for every type.
                String type = category.getAttribute("type");
                // A later Category with the same key replaces the earlier one's dials.
                dials.put(key(category.getAttribute("name"), type.isEmpty() ? null : type), list);
            }
        } catch (Exception e) {
            // A failure partway keeps the categories already read.
            OpManagerLogger.printErr(1, "SnapshotDialsHandler :: Unable to read " + file, e);
        }
    }

    private static String key(String category, String type) {
        // The tab keeps the category and type apart, so key("A", "B") is "A\tB".
        return type == null ? category : category + "\t" + type;
    }

    public static synchronized SnapshotDialsHandler getInstance() {
        if (instance == null) {
            instance = new SnapshotDialsHandler();
        }
        return instance;
    }

    /**
     * The dials of a category (copies; the pages add their values to them): those of the device
     * type when the category has its own dials for it. Empty when the category has none.
     */
    public Vector<Properties> getDials(String category, String type) {
        // Looks up the type's own dials first, then the category's. A null type goes straight to
        // the category.
        Vector<Properties> list = type == null ? null : dials.get(key(category, type));
        if (list == null) {
            list = dials.get(category);
        }
        Vector<Properties> copy = new Vector<Properties>();
        if (list != null) {
            for (Properties p : list) {
                // Properties.clone is shallow: the pollKey list is shared with the stored dial, so
                // it must not be changed.
                copy.add((Properties) p.clone());
            }
        }
        return copy;
    }
}
