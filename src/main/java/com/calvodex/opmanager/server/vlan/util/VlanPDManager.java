package com.calvodex.opmanager.server.vlan.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.util.GraphConstants;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The monitors of a VLAN are the graphs of the VLAN protocol. Their properties are the graph
 * definition's ({@link GraphConstants} keys), with "unit" set to the graph's y axis text.
 */
public class VlanPDManager {

    static final String VLAN_PROTOCOL = "VLAN";

    /** Every VLAN graph's properties, by graph name. */
    public Map<String, Map<String, Object>> getGraphProps() {
        return readGraphs(new Criteria(new Column("PROTOCOLDETAILS", "PROTOCOLNAME"), VLAN_PROTOCOL, QueryConstants.EQUAL));
    }

    /** The properties of one VLAN graph; empty when there is no such graph. */
    public Map<String, Object> getGraphProps(String graphName) {
        Criteria crit = new Criteria(new Column("PROTOCOLDETAILS", "PROTOCOLNAME"), VLAN_PROTOCOL, QueryConstants.EQUAL)
                .and(new Criteria(new Column("GRAPHDETAILS", "GRAPHNAME"), graphName, QueryConstants.EQUAL));
        // The lookup uses the name passed in. An absent graph yields null here, which becomes an
        // empty map.
        Map<String, Object> props = readGraphs(crit).get(graphName);
        return props != null ? props : new HashMap<String, Object>();
    }

    private Map<String, Map<String, Object>> readGraphs(Criteria crit) {
        // Insertion order keeps the order of getGraphVector. A later graph with the same name
        // replaces an earlier one.
        Map<String, Map<String, Object>> graphs = new LinkedHashMap<String, Map<String, Object>>();
        try {
            for (Object next : GraphInfoDBUtil.getInstance().getGraphVector(crit)) {
                Properties graph = (Properties) next;
                Map<String, Object> props = new HashMap<String, Object>();
                // Keys become strings, and values are kept as they are.
                for (Map.Entry<Object, Object> e : graph.entrySet()) {
                    props.put(e.getKey().toString(), e.getValue());
                }
                Object unit = graph.get(GraphConstants.YAXISTEXT);
                // "unit" is always present. It is "" when the graph has no y axis text.
                props.put("unit", unit != null ? unit.toString() : "");
                // A graph without a name is stored under the key "null".
                graphs.put(String.valueOf(graph.get(GraphConstants.GRAPHNAME)), props);
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "VlanPDManager: Error Occurred while reading the vlan graphs", ex);
        }
        return graphs;
    }
}
