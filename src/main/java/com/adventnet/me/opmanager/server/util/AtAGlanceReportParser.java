package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The graphs of the at a glance report, from conf/opmanager_ataglance.xml: the Graph elements of
 * the Common element are drawn for every device, those of a Category element (by its name) for
 * the devices of that category. Each Graph has a name, a Rendering element (chartType,
 * chartTitle, ...) and a GraphProps element (the values of its data). Read once.
 */
public class AtAGlanceReportParser {

    private static AtAGlanceReportParser instance = null;

    private final ArrayList commonGraphs = new ArrayList();
    private final Map<String, Hashtable> categoryGraphs = new HashMap<String, Hashtable>();

    /**
     * The file is read once. When it is missing or unreadable, the graphs stay empty and
     * getInstance still succeeds; changes to the file are not seen until the parser is created
     * again.
     */
    private AtAGlanceReportParser() {
        File file = new File(FileConstants.CONF_DIR + "opmanager_ataglance.xml");
        if (!file.exists()) {
            OpManagerLogger.printLog(2, "AtAGlanceReportParser :: " + file + " does not exist");
            return;
        }
        try {
            Document doc = XmlUtil.parseXML(file);
            // Only direct children of the root are groups. A group other than Common or Category
            // is read but kept nowhere.
            for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element)) {
                    continue;
                }
                Element group = (Element) n;
                // This searches all descendants, so Graph elements nested deeper inside a group
                // count too.
                NodeList graphs = group.getElementsByTagName("Graph");
                Hashtable byName = new Hashtable();
                for (int i = 0; i < graphs.getLength(); i++) {
                    Element graph = (Element) graphs.item(i);
                    Hashtable props = new Hashtable();
                    props.put("graphName", graph.getAttribute("name"));
                    props.put("renderingProps", child(graph, "Rendering"));
                    props.put("graphProps", child(graph, "GraphProps"));
                    if ("Common".equals(group.getTagName())) {
                        commonGraphs.add(props);
                    } else {
                        // When two graphs of a category share a name, the later one wins. In
                        // Common both are kept, in file order.
                        byName.put(graph.getAttribute("name"), props);
                    }
                }
                if ("Category".equals(group.getTagName())) {
                    // A second Category with the same name replaces the first.
                    categoryGraphs.put(group.getAttribute("name"), byName);
                }
            }
        } catch (Exception e) {
            // A failure partway keeps the graphs read before it.
            OpManagerLogger.printErr(1, "AtAGlanceReportParser :: Unable to read " + file, e);
        }
    }

    private static java.util.Properties child(Element parent, String tag) {
        // Only the first match among all descendants is used. A missing element gives empty
        // Properties rather than null.
        NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() == 0 ? new java.util.Properties() : SnapShotInfoParser.attributes(list.item(0));
    }

    public static synchronized AtAGlanceReportParser getInstance() {
        if (instance == null) {
            instance = new AtAGlanceReportParser();
        }
        return instance;
    }

    /** The graphs of every device: each with graphName, renderingProps and graphProps. */
    public ArrayList getCommonToAllGraphsProps() {
        // This is the parser's own list, so a caller that changes it changes it for every reader.
        return commonGraphs;
    }

    /** The graphs of a category, graph name vs its properties; null when the category has none. */
    public Hashtable getNonSnapshotGraphsForCategory(String category) {
        return categoryGraphs.get(category);
    }
}
