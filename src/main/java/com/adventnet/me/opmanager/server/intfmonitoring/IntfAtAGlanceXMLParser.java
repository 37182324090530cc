/*
 * Parses the at-a-glance file once, in the constructor, into interface types keyed by name. Each
 * type holds its chart groups, each group its charts, and each chart its series infos. getInstance
 * creates the single instance on first call. children picks out direct child elements, and
 * attributes copies an element's attributes into Properties, which become the chart and series
 * settings.
 */
package com.adventnet.me.opmanager.server.intfmonitoring;

import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The charts of the interface at-a-glance report, from IntfAtAGlance.xml in the configuration
 * folder: IntfType elements (name) holding ChartGroup elements (id) holding Chart elements (id,
 * title, width, height, yAxisText, bgColor, maxValue) holding ChartInfo elements (id and the
 * series' settings). Read once; a missing file gives no types.
 */
public class IntfAtAGlanceXMLParser {

    public static final String INTF_AT_A_GLANCE_XML = FileConstants.CONF_DIR + "IntfAtAGlance.xml";

    private static IntfAtAGlanceXMLParser parser = null;

    /**
     * Keeps types in document order; a repeated name replaces the earlier type but keeps that
     * type's first position.
     */
    private final LinkedHashMap intfTypeObjectMap = new LinkedHashMap();

    private IntfAtAGlanceXMLParser() {
        File file = new File(INTF_AT_A_GLANCE_XML);
        if (!file.exists()) {
            OpManagerLogger.printLog(3, "IntfAtAGlanceXMLParser: " + INTF_AT_A_GLANCE_XML + " is not there");
            return;
        }
        try {
            Document doc = XmlUtil.getSafeDocumentBuilder(true).parse(file);
            // Finds IntfType elements at any depth, whereas the nested levels below take only
            // direct children.
            NodeList types = doc.getElementsByTagName("IntfType");
            for (int i = 0; i < types.getLength(); i++) {
                Element typeEl = (Element) types.item(i);
                IntfType type = new IntfType(typeEl.getAttribute("name"));
                for (Element groupEl : children(typeEl, "ChartGroup")) {
                    ChartGroup group = new ChartGroup(groupEl.getAttribute("id"));
                    for (Element chartEl : children(groupEl, "Chart")) {
                        Chart chart = new Chart();
                        chart.setProperties(attributes(chartEl));
                        for (Element infoEl : children(chartEl, "ChartInfo")) {
                            chart.addChartInfo(new ChartInfo(infoEl.getAttribute("id"), attributes(infoEl)));
                        }
                        group.addChart(chart);
                    }
                    type.addChartGroup(group);
                }
                intfTypeObjectMap.put(type.getName(), type);
            }
        } catch (Exception e) {
            // Types read before the failure stay in the map, so a bad file can leave a partial
            // set.
            OpManagerLogger.printLog(2, "IntfAtAGlanceXMLParser: cannot read " + INTF_AT_A_GLANCE_XML + ": " + e);
        }
    }

    public static synchronized IntfAtAGlanceXMLParser getInstance() {
        if (parser == null) {
            parser = new IntfAtAGlanceXMLParser();
        }
        return parser;
    }

    /**
     * The interface types by name.
     */
    public LinkedHashMap getIntfTypeObjectMap() {
        // Returns the live map, not a copy.
        return intfTypeObjectMap;
    }

    private static java.util.List<Element> children(Element parent, String tag) {
        java.util.List<Element> list = new java.util.ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            // Only element nodes with exactly this tag count; text and comment nodes between
            // elements are skipped.
            if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(n.getNodeName())) {
                list.add((Element) n);
            }
        }
        return list;
    }

    /**
     * Copies every attribute, id included, as a string.
     */
    private static Properties attributes(Element e) {
        Properties p = new Properties();
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            p.setProperty(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        return p;
    }
}
