package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * The graph (monitor) definitions as the pollers and pages read them; they are kept by
 * GraphInfoDBUtil (GRAPHDETAILS and the tables beside it), to which this hands every read.
 */
public class CustomGraphInfoParser {

    private static CustomGraphInfoParser instance = null;

    /**
     * Taken once, when this singleton is built.
     */
    private final GraphInfoDBUtil graphs = GraphInfoDBUtil.getInstance();

    public static synchronized CustomGraphInfoParser getInstance() {
        if (instance == null) {
            instance = new CustomGraphInfoParser();
        }
        return instance;
    }

    /** The definition of a graph by its name, null for an unknown graph. */
    public Properties getSingleGraphInfo(String graphName) {
        // A read failure is logged and also gives null, the same as an unknown graph.
        try {
            return graphs.getSingleGraphInfo(graphName);
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "CustomGraphInfoParser :: Unable to read the graph " + graphName, e);
            return null;
        }
    }

    /** The definitions of the graphs whose values match (keys of GraphConstants). */
    public Vector getGraphInfos(Properties matchProps) {
        // A read failure gives an empty Vector.
        try {
            return graphs.getGraphInfos(matchProps);
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "CustomGraphInfoParser :: Unable to read the graphs of " + matchProps, e);
            return new Vector();
        }
    }

    /** The diagnostic of a graph collected with the protocol, null when it has none. */
    public String getDiagnosticName(String graphName, String protocol) {
        Properties match = new Properties();
        match.setProperty(GraphConstants.GRAPHNAME, graphName);
        // Without a protocol, the graph is matched by name only.
        if (protocol != null) {
            match.setProperty(GraphConstants.PROTOCOLNAME, protocol);
        }
        Vector v = getGraphInfos(match);
        // When no definition matches the name and protocol, the diagnostic is looked up by graph
        // name alone.
        if (v.isEmpty()) {
            return graphs.getDiagnosticName(graphName);
        }
        Object name = ((Properties) v.firstElement()).get(GraphConstants.DIAGNOSTICNAME);
        return name == null ? null : String.valueOf(name);
    }

    /**
     * Definitions without a name are left out. A later one with the same name replaces an earlier
     * one.
     */
    private Properties byName(Vector v) {
        Properties byName = new Properties();
        for (Object o : v) {
            Properties p = (Properties) o;
            Object name = p.get(GraphConstants.GRAPHNAME);
            if (name != null) {
                byName.put(name, p);
            }
        }
        return byName;
    }

    private Object[] customGraphIDs() {
        // CustomGraph lists the ids of the graphs users added. Every other graph counts as a
        // default one.
        List<Object[]> rows = OpManagerDBUtil.selectRows("select GRAPHID from CustomGraph");
        Object[] ids = new Object[rows.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = rows.get(i)[0];
        }
        return ids;
    }

    /** The graphs that users added, name vs definition. */
    public Properties getAllCustomGraphInfo() {
        Object[] ids = customGraphIDs();
        // With no custom graphs, nothing is queried and no IN criteria with an empty list is
        // built.
        if (ids.length == 0) {
            return new Properties();
        }
        try {
            return byName(graphs.getGraphVector(new Criteria(new Column("GRAPHDETAILS", "GRAPHID"), ids, QueryConstants.IN)));
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "CustomGraphInfoParser :: Unable to read the custom graphs", e);
            return new Properties();
        }
    }

    /** The graphs the product defines, name vs definition. */
    public Properties getAllDefaultGraphInfo() {
        Object[] ids = customGraphIDs();
        try {
            // With no custom graphs, null is passed instead of a NOT_IN criteria with an empty
            // list.
            return byName(graphs.getGraphVector(ids.length == 0 ? null : new Criteria(new Column("GRAPHDETAILS", "GRAPHID"), ids, QueryConstants.NOT_IN)));
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "CustomGraphInfoParser :: Unable to read the default graphs", e);
            return new Properties();
        }
    }

    public Map getAllGraphForAD() throws Exception {
        return graphs.getAllGraphForAD();
    }

    public Map getAllGraphForExchange() throws Exception {
        return graphs.getAllGraphForExchange();
    }

    public Map getAllGraphForMSSQL() throws Exception {
        return graphs.getAllGraphForMSSQL();
    }
}
