/*
 * Reads XML files from the devicepackage folder of the configuration directory, stores their Graph
 * elements as monitors, and links those monitors to device templates, monitor profiles or REST
 * APIs. Every import passes each Graph through addGraph. It returns the monitor already stored
 * under the graph name, or it builds the monitor's properties with getGraphProps (which stores
 * missing thresholds through importThresholds) and adds it. addGraph writes a new monitor and its
 * OTHEROID rows at once. Each public import collects its link rows in one WritableDataObject and
 * writes them with a single DataAccess.add at the end. ImportVendorDetails and
 * StorageModelGraphHandler reuse readPackageFile, children, descendants and addGraph.
 */
package com.adventnet.me.opmanager.server.devicetype;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.util.GraphConstants;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.adventnet.me.opmanager.server.util.ThresholdSupport;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Imports the monitor files of the device package directory. A monitor is a Graph element in the
 * form DevicePackageHandler describes, optionally with a "vendor" attribute (the vendor whose
 * monitors it joins). A monitor file holds Graph elements, and CustomDevicePackage elements
 * (deviceType) whose Graph elements are added to that device template; a priority monitor file
 * holds MonitorProfile elements (name) with Vendor (name), Graph (graphName, category) and
 * SubProfile (name) elements; a REST API monitor file holds Graph elements with RestAPI elements
 * (name, group, method, url, headers, requestFormat, responseFormat, handleRedirects) holding
 * Param elements (name, value, holder).
 */
public class ImportMonitors {

    /** The root element of a file of the device package directory; null when it cannot be read. */
    static Element readPackageFile(String fileName) {
        // No separator is put between CONF_DIR and "devicepackage", so CONF_DIR is expected to end
        // with one. fileName is a name inside that folder.
        File file = new File(FileConstants.CONF_DIR + "devicepackage" + File.separator + fileName);
        try {
            return XmlUtil.parseXML(file).getDocumentElement();
        } catch (Exception e) {
            // Any parse or read exception ends here as null. Every caller checks for null and
            // returns false before touching the database.
            OpManagerLogger.printErr(1, "Device package file " + file + " cannot be read", e);
            return null;
        }
    }

    /**
     * Keeps only direct element children whose tag matches exactly, in document order. Text,
     * comments and deeper elements are skipped, so a Graph nested in a CustomDevicePackage is not
     * a child of the root.
     */
    static List<Element> children(Element parent, String tagName) {
        List<Element> list = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && tagName.equals(node.getNodeName())) {
                list.add((Element) node);
            }
        }
        return list;
    }

    /**
     * getElementsByTagName walks the whole subtree in document order, so matches at any depth are
     * returned, including elements nested inside other matches.
     */
    static List<Element> descendants(Element parent, String tagName) {
        List<Element> list = new ArrayList<Element>();
        NodeList nodes = parent.getElementsByTagName(tagName);
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    /**
     * The DOM's getAttribute gives "" for a missing attribute, so missing and empty are treated
     * alike. For example, attr(graph, "period", "900") gives "900" when period is absent or blank.
     */
    private static String attr(Element ele, String name, String defaultValue) {
        String value = ele.getAttribute(name);
        return value == null || value.equals("") ? defaultValue : value;
    }

    /**
     * The names of the thresholds of a Graph element, each stored as a threshold object when no
     * threshold of its name exists.
     */
    static List<String> importThresholds(Element graph) {
        // Builds one Properties object per direct Threshold child. Names are collected in element
        // order and become the monitor's THRESHOLDNAME list in getGraphProps.
        List<String> names = new ArrayList<String>();
        ThresholdSupport thresholdSupport = ThresholdSupport.getInstance();
        for (Element th : children(graph, "Threshold")) {
            Properties props = new Properties();
            NamedNodeMap attrs = th.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                // Every attribute is copied as it stands, name and severity included, so the
                // stored threshold object carries them all.
                props.setProperty(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
            }
            String name = props.getProperty("name");
            if (name == null || name.equals("")) {
                // An unnamed threshold is named from its severity, which defaults to "1". A
                // non-numeric severity makes parseInt throw, and addGraph's catch then leaves the
                // monitor unadded.
                name = thresholdSupport.getThresholdName(Integer.parseInt(props.getProperty("severity", "1")));
                // The element keeps the name, so that a second import of it finds the threshold.
                th.setAttribute("name", name);
            }
            // A threshold already stored under this name keeps its old properties. This element's
            // attributes are dropped, but the name is still returned.
            if (thresholdSupport.getThresholdObjectProps(name) == null) {
                thresholdSupport.addThresholdObject(name, props);
            }
            // Two elements that resolve to the same name both add it, so the list can hold
            // duplicates.
            names.add(name);
        }
        return names;
    }

    /** The properties GraphInfoDBUtil adds a monitor with, from a Graph element. */
    Properties getGraphProps(Element graph) {
        Properties props = new Properties();
        String name = graph.getAttribute("graphName");
        props.setProperty(GraphConstants.GRAPHNAME, name);
        // Display name and description fall back to graphName: graphName="CPU" with neither
        // attribute set gives "CPU" for both.
        props.setProperty(GraphConstants.DISPLAYNAME, attr(graph, "displayName", name));
        props.setProperty(GraphConstants.DESCRIPTION, attr(graph, "description", name));
        props.setProperty(GraphConstants.YAXISTEXT, attr(graph, "YAXISTEXT", ""));
        props.setProperty(GraphConstants.PROTOCOLNAME, attr(graph, "protocol", "SNMP"));
        props.setProperty(GraphConstants.GRAPHTYPENAME, attr(graph, "graphType", "node"));
        props.setProperty(GraphConstants.OID, attr(graph, "oid", ""));
        props.setProperty(GraphConstants.TIMEINTERVAL, attr(graph, "period", "900"));
        props.setProperty(GraphConstants.TIMEAVG, attr(graph, "timeAvg", "false"));
        props.setProperty(GraphConstants.SAVEABSOLUTES, attr(graph, "SaveAbsolutes", "false"));
        props.setProperty(GraphConstants.sSAVE, attr(graph, "sSave", "true"));
        props.setProperty(GraphConstants.ISNUMERIC, attr(graph, "isNumeric", "true"));
        props.setProperty(GraphConstants.NUMERICTYPE, attr(graph, "numericType", "1"));
        // Index and display columns are set only as a pair. If either is blank, neither key is
        // set.
        if (!graph.getAttribute(GraphConstants.INDEXCOLUMN).equals("") && !graph.getAttribute(GraphConstants.DISPLAYCOLUMN).equals("")) {
            props.setProperty(GraphConstants.INDEXCOLUMN, graph.getAttribute(GraphConstants.INDEXCOLUMN));
            props.setProperty(GraphConstants.DISPLAYCOLUMN, graph.getAttribute(GraphConstants.DISPLAYCOLUMN));
        }
        if (!graph.getAttribute("subCategory").equals("")) {
            props.setProperty(GraphConstants.subCategoryName, graph.getAttribute("subCategory"));
        }
        Map userProps = new HashMap();
        // Each UserProp contributes at most one key, checked in the order COMMUNITY, GROUPNAME,
        // POLICYNAME. A later element with the same key overwrites an earlier one.
        for (Element userProp : children(graph, "UserProp")) {
            if (!userProp.getAttribute("COMMUNITY").equals("")) {
                userProps.put("community", userProp.getAttribute("COMMUNITY"));
            } else if (!userProp.getAttribute("GROUPNAME").equals("")) {
                userProps.put("GROUPNAME", userProp.getAttribute("GROUPNAME"));
            } else if (!userProp.getAttribute("POLICYNAME").equals("")) {
                userProps.put("PolicyName", userProp.getAttribute("POLICYNAME"));
            }
        }
        // The map is stored with put, not setProperty, so getProperty("userProps") returns null
        // and readers must use get.
        props.put("userProps", userProps);
        // Thresholds are stored here as a side effect, even if adding the monitor later fails.
        List<String> thresholds = importThresholds(graph);
        if (!thresholds.isEmpty()) {
            props.setProperty(GraphConstants.THRESHOLDENABLED, "true");
            // Names are joined with commas: ["Critical","Warning"] gives "Critical,Warning".
            props.setProperty(GraphConstants.THRESHOLDNAME, String.join(",", thresholds));
            props.setProperty("FAILURETHRESHOLD", attr(graph, "failureThreshold", "1"));
        }
        return props;
    }

    /**
     * The id of the monitor of the Graph element: the stored monitor of its name, or the monitor
     * added from the element (joined to its vendor's monitors). Null when it cannot be added.
     */
    Long addGraph(Element graph, Long vendorID) {
        String name = graph.getAttribute("graphName");
        DevicePackageHandler handler = DevicePackageHandler.getInstance();
        Long graphID = handler.getGraphID(name);
        // An already stored monitor is returned as is. Its vendor map, thresholds' use and
        // OTHEROID rows are not touched again on a repeated import.
        if (graphID != null) {
            return graphID;
        }
        try {
            GraphInfoDBUtil graphUtil = GraphInfoDBUtil.getInstance();
            // The vendor attribute is used only when no vendorID is passed. Every call in this
            // file passes null. A vendor missing by name is added before the monitor, so it stays
            // even if the monitor cannot be added.
            if (vendorID == null && !graph.getAttribute("vendor").equals("")) {
                vendorID = handler.getVendorID(graph.getAttribute("vendor"));
                if (vendorID == null) {
                    vendorID = graphUtil.addNewVendor(graph.getAttribute("vendor"));
                }
            }
            graphID = graphUtil.addSingleGraphInfo(getGraphProps(graph));
            // When no id comes back, the id is looked up again by name. That lookup may also be
            // null, and then callers count the monitor as failed.
            if (graphID == null) {
                return handler.getGraphID(name);
            }
            if (vendorID != null) {
                graphUtil.addVendorGraphMap(vendorID, graphID);
            }
            // OTHEROID elements may sit at any depth under the Graph. They are written only for a
            // newly added monitor.
            List<Element> otherOIDs = descendants(graph, "OTHEROID");
            if (!otherOIDs.isEmpty()) {
                DataObject dObj = new WritableDataObject();
                for (Element oid : otherOIDs) {
                    NamedNodeMap attrs = oid.getAttributes();
                    for (int i = 0; i < attrs.getLength(); i++) {
                        Row row = new Row("OTHEROIDDETAILS");
                        row.set("GRAPHID", graphID);
                        // Each attribute becomes its own row, with the attribute name in GRAPHNAME
                        // and its value in OID. <OTHEROID a="x" b="y"/> gives two rows.
                        row.set("GRAPHNAME", attrs.item(i).getNodeName());
                        row.set("OID", attrs.item(i).getNodeValue());
                        dObj.addRow(row);
                    }
                }
                DataAccess.add(dObj);
            }
            return graphID;
        } catch (Exception e) {
            // A null from here can also follow an exception raised after the monitor itself was
            // stored.
            OpManagerLogger.printErr(1, "ImportMonitors : monitor " + name + " cannot be added", e);
            return null;
        }
    }

    /**
     * Imports a monitor file: its monitors, and the monitors of its device templates added to
     * them. False when the file cannot be read or a monitor cannot be stored.
     */
    public boolean addMonitors(String fileName) {
        Element root = readPackageFile(fileName);
        if (root == null) {
            return false;
        }
        boolean done = true;
        // Only top-level Graph elements are handled here. Graphs inside CustomDevicePackage
        // elements go through addTemplateGraphs instead.
        for (Element graph : children(root, "Graph")) {
            // &= always evaluates its right side, so after one failure the remaining monitors are
            // still tried.
            done &= addGraph(graph, null) != null;
        }
        // Device template elements are found at any depth. A template that fails does not stop the
        // others.
        for (Element pack : descendants(root, "CustomDevicePackage")) {
            done &= addTemplateGraphs(pack);
        }
        return done;
    }

    /** Adds the monitors of the element to the device template it names, when not there yet. */
    private boolean addTemplateGraphs(Element pack) {
        String deviceType = pack.getAttribute("deviceType");
        // An unknown template is reported and none of its monitors are added at all, not even as
        // plain monitors.
        Long typeID = DevicePackageHandler.getInstance().getDeviceTemplateID(deviceType);
        if (typeID == null) {
            OpManagerLogger.printLog(1, "ImportMonitors : no device template " + deviceType + ", its monitors are not added");
            return false;
        }
        try {
            // The template's links are read once, before any new ones are collected, and serve as
            // the duplicate check below.
            DataObject existing = DataAccess.get("DevicePackageToGraph", new Criteria(new Column("DevicePackageToGraph", "DEVICETYPEID"), typeID, QueryConstants.EQUAL));
            DataObject dObj = new WritableDataObject();
            boolean done = true;
            for (Element graph : descendants(pack, "Graph")) {
                Long graphID = addGraph(graph, null);
                if (graphID == null) {
                    done = false;
                    continue;
                }
                // A monitor already linked to this template in the database is skipped, so a
                // repeated import adds no second link.
                if (existing.getRow("DevicePackageToGraph", new Criteria(new Column("DevicePackageToGraph", "GRAPHID"), graphID, QueryConstants.EQUAL)) != null) {
                    continue;
                }
                ImportDeviceTemplate.addTemplateGraph(dObj, typeID, graphID, graph);
            }
            // The collected links are written even when some monitors failed. In that case the
            // result is false while the rest are stored.
            DataAccess.add(dObj);
            return done;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "ImportMonitors : monitors of " + deviceType + " cannot be added", e);
            return false;
        }
    }

    /**
     * Imports a priority monitor file: the monitor profiles with their monitors (by category),
     * vendors and sub-profiles. Profiles already stored are left as they are.
     */
    public boolean addPriorityMonitors(String fileName) {
        Element root = readPackageFile(fileName);
        if (root == null) {
            return false;
        }
        try {
            Map<String, Row> profiles = new HashMap<String, Row>();
            // All stored profiles are read once. The check below skips a profile in both passes.
            DataObject stored = DataAccess.get("MonitorProfile", (Criteria) null);
            DataObject dObj = new WritableDataObject();
            List<Element> profileElements = descendants(root, "MonitorProfile");
            for (Element profile : profileElements) {
                String name = profile.getAttribute("name");
                // A profile already stored by name is only recorded for sub-profile lookup. Its
                // Graph, Vendor and SubProfile elements are ignored.
                Row row = stored.getRow("MonitorProfile", new Criteria(new Column("MonitorProfile", "PROFILENAME"), name, QueryConstants.EQUAL));
                if (row != null) {
                    profiles.put(name, row);
                    continue;
                }
                row = new Row("MonitorProfile");
                row.set("PROFILENAME", name);
                dObj.addRow(row);
                profiles.put(name, row);
                for (Element graph : children(profile, "Graph")) {
                    // A monitor that cannot be added is skipped without changing the result, which
                    // stays true.
                    Long graphID = addGraph(graph, null);
                    if (graphID == null) {
                        continue;
                    }
                    Row assoc = new Row("MonitorProfileAssociation");
                    // The link takes PROFILEID from the new profile Row itself, so it goes into
                    // the same batch as that Row.
                    assoc.set("PROFILEID", row.get("PROFILEID"));
                    assoc.set("GRAPHID", graphID);
                    // CATEGORYID is set only when a category is named. Otherwise the column is
                    // left unset.
                    if (!graph.getAttribute("category").equals("")) {
                        assoc.set("CATEGORYID", CategoryHandler.getInstance().getCategoryID(graph.getAttribute("category")));
                    }
                    dObj.addRow(assoc);
                }
                for (Element vendor : children(profile, "Vendor")) {
                    // A vendor missing by name is added at once, outside the batch written at the
                    // end.
                    Long vendorID = DevicePackageHandler.getInstance().getVendorID(vendor.getAttribute("name"));
                    if (vendorID == null) {
                        vendorID = GraphInfoDBUtil.getInstance().addNewVendor(vendor.getAttribute("name"));
                    }
                    Row venRow = new Row("VendorToMonitorProfile");
                    venRow.set("VENDORID", vendorID);
                    venRow.set("PROFILEID", row.get("PROFILEID"));
                    dObj.addRow(venRow);
                }
            }
            // Sub-profiles are linked once every profile of the file has its row.
            for (Element profile : profileElements) {
                // A second pass is needed because a SubProfile may name a profile declared later.
                // If A lists B and B comes after A, B's row exists only once the first pass has
                // finished.
                Row row = profiles.get(profile.getAttribute("name"));
                if (stored.getRow("MonitorProfile", new Criteria(new Column("MonitorProfile", "PROFILENAME"), profile.getAttribute("name"), QueryConstants.EQUAL)) != null) {
                    continue;
                }
                for (Element sub : children(profile, "SubProfile")) {
                    // The map also holds stored profiles, so a new profile may take an already
                    // stored one as its sub-profile. Names unknown both in the file and in storage
                    // are logged and skipped.
                    Row subRow = profiles.get(sub.getAttribute("name"));
                    if (subRow == null) {
                        OpManagerLogger.printLog(1, "ImportMonitors : no monitor profile " + sub.getAttribute("name"));
                        continue;
                    }
                    Row link = new Row("MonitorProfileToSubProfile");
                    link.set("PROFILEID", row.get("PROFILEID"));
                    link.set("SUBPROFILEID", subRow.get("PROFILEID"));
                    dObj.addRow(link);
                }
            }
            DataAccess.add(dObj);
            // True means only that the file was read and the batch written. Skipped monitors and
            // sub-profiles do not make it false.
            return true;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "ImportMonitors : priority monitors of " + fileName + " cannot be added", e);
            return false;
        }
    }

    /**
     * Imports a REST API monitor file: its monitors with the REST APIs they are collected by
     * (an API already stored under its name is reused).
     */
    public boolean addRestApiMonitors(String fileName) {
        Element root = readPackageFile(fileName);
        if (root == null) {
            return false;
        }
        try {
            // Stored APIs and their links are read once, so checks below do not see rows added
            // earlier in the same batch.
            DataObject stored = DataAccess.get("RESTAPIGRAPHDETAILS", (Criteria) null);
            DataObject storedMaps = DataAccess.get("RESTAPIGRAPHMAP", (Criteria) null);
            // Caches API rows by name across the whole file, so an API named under several Graph
            // elements is created once and shared.
            Map<String, Row> apis = new HashMap<String, Row>();
            DataObject dObj = new WritableDataObject();
            boolean done = true;
            for (Element graph : descendants(root, "Graph")) {
                Long graphID = addGraph(graph, null);
                if (graphID == null) {
                    done = false;
                    continue;
                }
                for (Element api : children(graph, "RestAPI")) {
                    String apiName = api.getAttribute("name");
                    // The lookup order is this file's rows first, then stored rows. For a reused
                    // API, this element's attributes and Params are ignored.
                    Row apiRow = apis.get(apiName);
                    if (apiRow == null) {
                        apiRow = stored.getRow("RESTAPIGRAPHDETAILS", new Criteria(new Column("RESTAPIGRAPHDETAILS", "APINAME"), apiName, QueryConstants.EQUAL));
                    }
                    if (apiRow == null) {
                        apiRow = new Row("RESTAPIGRAPHDETAILS");
                        apiRow.set("APINAME", apiName);
                        apiRow.set("APIGROUP", attr(api, "group", null));
                        // Absent attributes take defaults: method GET, response format JSON.
                        // Group, headers, request format and param holder become null.
                        apiRow.set("METHOD", attr(api, "method", "GET"));
                        apiRow.set("APIURL", api.getAttribute("url"));
                        apiRow.set("HEADERS", attr(api, "headers", null));
                        apiRow.set("REQUEST_FORMAT", attr(api, "requestFormat", null));
                        apiRow.set("RESPONSE_FORMAT", attr(api, "responseFormat", "JSON"));
                        // Boolean.valueOf is true only for "true" in any letter case, so a missing
                        // or other value stores false.
                        apiRow.set("HANDLEREDIRECTS", Boolean.valueOf(api.getAttribute("handleRedirects")));
                        dObj.addRow(apiRow);
                        for (Element param : children(api, "Param")) {
                            Row paramRow = new Row("RESTAPIGRAPHPARAMS");
                            paramRow.set("APIGRAPHID", apiRow.get("APIGRAPHID"));
                            paramRow.set("PARAMNAME", param.getAttribute("name"));
                            paramRow.set("PARAMVALUE", param.getAttribute("value"));
                            paramRow.set("PARAMHOLDER", attr(param, "holder", null));
                            dObj.addRow(paramRow);
                        }
                    }
                    apis.put(apiName, apiRow);
                    Criteria mapCrit = new Criteria(new Column("RESTAPIGRAPHMAP", "GRAPHID"), graphID, QueryConstants.EQUAL).and(new Criteria(new Column("RESTAPIGRAPHMAP", "APIGRAPHID"), apiRow.get("APIGRAPHID"), QueryConstants.EQUAL));
                    // Only an API stored before can have a link already; the Criteria then compares stored ids.
                    if (stored.getRow("RESTAPIGRAPHDETAILS", new Criteria(new Column("RESTAPIGRAPHDETAILS", "APINAME"), apiName, QueryConstants.EQUAL)) != null && storedMaps.getRow("RESTAPIGRAPHMAP", mapCrit) != null) {
                        continue;
                    }
                    // Each monitor gets one link per RestAPI element, tying it to the new or
                    // reused API row.
                    Row mapRow = new Row("RESTAPIGRAPHMAP");
                    mapRow.set("GRAPHID", graphID);
                    mapRow.set("APIGRAPHID", apiRow.get("APIGRAPHID"));
                    dObj.addRow(mapRow);
                }
            }
            DataAccess.add(dObj);
            // As in addMonitors, the batch is written even when some monitors failed, and false
            // reports that.
            return done;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "ImportMonitors : REST API monitors of " + fileName + " cannot be added", e);
            return false;
        }
    }
}
