package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * The device templates (DevicePackage, one per device type) and the monitors each applies to its
 * devices (DevicePackageToGraph, with the thresholds of each in DeviceToGraphToThreshold).
 */
public class DevicePackageUtil {

    private static DevicePackageUtil instance = null;

    public static synchronized DevicePackageUtil getInstance() {
        if (instance == null) {
            instance = new DevicePackageUtil();
        }
        return instance;
    }

    /** The id of the template of a device type, null for a type without template. */
    public Long getDevicePackageID(String deviceType) {
        Object id = OpManagerDBUtil.selectValue("select DEVICETYPEID from DevicePackage where DEVICETYPE=?", deviceType);
        // Converted through Number, whatever numeric type the column returns.
        return id == null ? null : ((Number) id).longValue();
    }

    /** Whether a threshold belongs to the monitors of a device template. */
    public boolean isDevicePackageThreshold(String thresholdName) {
        return OpManagerDBUtil.selectValue("select THRESHOLDNAME from DeviceToGraphToThreshold where THRESHOLDNAME=?", thresholdName) != null;
    }

    /**
     * The monitors of a template (each a graph definition with its "thresholdSet",
     * THRESHOLDENABLED and whether its adaptive thresholds are on, "isAtEnabled"): only those of the given graph names, collected by the given protocols
     * and not among the excluded graph ids, when these are given.
     */
    public ArrayList getDeviceTypeGraphs(Long typeID, List graphNames, List protocols, List excludeGraphIDs) {
        ArrayList graphs = new ArrayList();
        // A null type, or a template without monitors, gives an empty list.
        if (typeID == null) {
            return graphs;
        }
        List<Object[]> rows = OpManagerDBUtil.selectRows("select GRAPHID, DEVICEGRAPHID, IS_AT_ENABLED from DevicePackageToGraph where DEVICETYPEID=?", typeID);
        if (rows.isEmpty()) {
            return graphs;
        }
        Object[] ids = new Object[rows.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = rows.get(i)[0];
        }
        Criteria crit = new Criteria(new Column("GRAPHDETAILS", "GRAPHID"), ids, QueryConstants.IN);
        // Each filter is added only for a non-empty list. Null or empty means no restriction, and
        // no IN criteria with an empty list is built.
        if (protocols != null && !protocols.isEmpty()) {
            crit = crit.and(new Criteria(new Column("PROTOCOLDETAILS", "PROTOCOLNAME"), protocols.toArray(), QueryConstants.IN));
        }
        if (excludeGraphIDs != null && !excludeGraphIDs.isEmpty()) {
            crit = crit.and(new Criteria(new Column("GRAPHDETAILS", "GRAPHID"), excludeGraphIDs.toArray(), QueryConstants.NOT_IN));
        }
        if (graphNames != null && !graphNames.isEmpty()) {
            crit = crit.and(new Criteria(new Column("GRAPHDETAILS", "GRAPHNAME"), graphNames.toArray(), QueryConstants.IN));
        }
        try {
            Vector v = GraphInfoDBUtil.getInstance().getGraphVector(crit);
            for (Object o : v) {
                Properties graph = (Properties) o;
                // If a graph occurs in more than one template row, the thresholds and flag of the
                // last such row win.
                for (Object[] row : rows) {
                    // Compared as text, so ids read as Long and Integer still match.
                    if (String.valueOf(row[0]).equals(String.valueOf(graph.get(GraphConstants.GRAPHID)))) {
                        List<String> names = new ArrayList<String>();
                        for (Object[] t : OpManagerDBUtil.selectRows("select THRESHOLDNAME from DeviceToGraphToThreshold where DEVICEGRAPHID=?", row[1])) {
                            names.add(String.valueOf(t[0]));
                        }
                        populateThresholdInfo(graph, names);
                        graph.setProperty("isAtEnabled", String.valueOf(row[2]));
                    }
                }
                graphs.add(graph);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "DevicePackageUtil :: Unable to read the monitors of template " + typeID, e);
        }
        return graphs;
    }

    /**
     * The monitors of a storage template for one kind of storage element: those of its
     * category (sub category of the graph) and, when given, of its policy group and MIB.
     */
    public ArrayList getDeviceTypeGraphsForStorage(Long typeID, List graphNames, List protocols, List excludeGraphIDs, String storageCategory, String policyGroupName, String mib, String category) {
        ArrayList graphs = new ArrayList();
        for (Object o : getDeviceTypeGraphs(typeID, graphNames, protocols, excludeGraphIDs)) {
            Properties graph = (Properties) o;
            String sub = graph.getProperty(GraphConstants.subCategoryName);
            // A null storageCategory, or a graph without a sub category, passes. Otherwise the sub
            // category must equal storageCategory or category, ignoring case.
            if (storageCategory != null && sub != null && !sub.equalsIgnoreCase(storageCategory) && (category == null || !sub.equalsIgnoreCase(category))) {
                continue;
            }
            String policy = graph.getProperty("POLICYNAME");
            // The policy and MIB checks are case-sensitive. A graph without the value passes.
            if (policyGroupName != null && policy != null && !policy.equals(policyGroupName)) {
                continue;
            }
            String graphMib = graph.getProperty("mib");
            if (mib != null && graphMib != null && !graphMib.equals(mib)) {
                continue;
            }
            graphs.add(graph);
        }
        return graphs;
    }

    /** Adds the properties of the named thresholds as "thresholdSet" and THRESHOLDENABLED to the props. */
    public Properties populateThresholdInfo(Properties props, List<String> thresholdNames) {
        // Properties compare by content. Each one gets its THRESHOLDNAME, so distinct names stay
        // distinct, and a name listed twice is kept once.
        Set<Properties> set = new HashSet<Properties>();
        for (String name : thresholdNames) {
            Properties th = ThresholdSupport.getInstance().getThresholdObjectProps(name);
            // Names with no threshold properties are skipped.
            if (th != null) {
                th.setProperty(GraphConstants.THRESHOLDNAME, name);
                set.add(th);
            }
        }
        // Always set, even when empty. The props are changed in place and also returned.
        props.put("thresholdSet", set);
        // "true" only when at least one named threshold was found.
        props.setProperty(GraphConstants.THRESHOLDENABLED, String.valueOf(!set.isEmpty()));
        return props;
    }
}
