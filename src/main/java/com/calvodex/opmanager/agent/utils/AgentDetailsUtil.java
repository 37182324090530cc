package com.calvodex.opmanager.agent.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.calvodex.opmanager.agent.logger.AgentLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * What is kept of the OpManager agents: one AgentDetails row per agent (AGENTKEY, the MOID and
 * name of its device, its type, STATUS as the device's status code and the time it last
 * answered). A device is agent monitored when its OpManagerObject.AGENTTYPE says so
 * (MON-AGENT).
 */
public class AgentDetailsUtil {

    private static final AgentDetailsUtil INSTANCE = new AgentDetailsUtil();

    public static AgentDetailsUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the first column of the first row, or null both when there is no row and when the
     * query fails. Callers cannot tell the two apart.
     */
    private static String single(String sql, Object value) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = NmsUtil.relapi.getPreparedStatement(sql);
            // setObject binds either a String or a Long, as the callers pass.
            ps.setObject(1, value);
            rs = NmsUtil.relapi.executeQuery(ps);
            return rs.next() ? rs.getString(1) : null;
        } catch (Exception ex) {
            AgentLogger.printLog(1, "AgentDetailsUtil :: query failed :: " + sql + " :: " + ex);
            return null;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception ex) {
                // nothing to do
            }
        }
    }

    /** The key of the agent on the device, or null. */
    public static String getAgentIDForDeviceName(String deviceName) {
        return single("SELECT AGENTKEY FROM AgentDetails WHERE DEVICENAME=?", deviceName);
    }

    /** The agent type of the device (MON-AGENT for a monitoring agent), or null. */
    public static String getAgentTypeByMoid(Long moid) {
        return single("SELECT o.AGENTTYPE FROM OpManagerObject o INNER JOIN ManagedObject mo ON mo.NAME=o.NAME WHERE mo.MOID=?", moid);
    }

    public static boolean isAgentDevice(String deviceName) {
        // A device is an agent device either by its AGENTTYPE (case ignored) or by having any
        // AgentDetails row. The second query runs only when the first says no.
        return "MON-AGENT".equalsIgnoreCase(single("SELECT AGENTTYPE FROM OpManagerObject WHERE NAME=?", deviceName))
                || getAgentIDForDeviceName(deviceName) != null;
    }

    /** deviceName, displayName, type and moid of the device; empty when there is none. */
    public Properties getDevicePropsFromMoid(long moid) {
        Properties props = new Properties();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = NmsUtil.relapi.getPreparedStatement("SELECT NAME, DISPLAYNAME, TYPE FROM ManagedObject WHERE MOID=?");
            ps.setLong(1, moid);
            rs = NmsUtil.relapi.executeQuery(ps);
            if (rs.next()) {
                props.setProperty("deviceName", rs.getString(1));
                // Null values are left out because Properties, being a Hashtable, throws on a null
                // value.
                if (rs.getString(2) != null) {
                    props.setProperty("displayName", rs.getString(2));
                }
                if (rs.getString(3) != null) {
                    props.setProperty("type", rs.getString(3));
                }
                // No device for the MOID leaves the properties empty, so callers check for
                // deviceName.
                props.setProperty("moid", String.valueOf(moid));
            }
        } catch (Exception ex) {
            AgentLogger.printLog(1, "AgentDetailsUtil :: device of MOID " + moid + " :: " + ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception ex) {
                // nothing to do
            }
        }
        return props;
    }

    public Properties getDevicePropsFromMoid(Long moid) {
        // null gives empty properties, the same as an unknown MOID.
        return moid == null ? new Properties() : getDevicePropsFromMoid(moid.longValue());
    }

    /**
     * The partitions the device's agent reports for the graph, as rows of [instance, display
     * name]; empty when the agent does not answer.
     */
    public static Vector getPartitions(String graphOID, String deviceName) {
        Vector rows = new Vector();
        Properties request = new Properties();
        request.setProperty("REQUEST_TYPE", "DISCOVER_PARTITIONS");
        request.setProperty("MONITOR_NAME", graphOID);
        request.setProperty("actionToCall", "discover");
        // Waits up to AgentUtil.RESPONSE_TIMEOUT_SECONDS. No agent or no answer gives an empty map
        // and so no rows.
        Map response = AgentUtil.getDataforRequestViaAgent(request, deviceName, Boolean.TRUE);
        if (response == null || response.containsKey("ErrMsg")) {
            return rows;
        }
        // Each key of the answer is an instance and its value the display name. The rows come in
        // the answer map's order.
        for (Object key : response.keySet()) {
            Vector row = new Vector();
            row.add(String.valueOf(key));
            row.add(String.valueOf(response.get(key)));
            rows.add(row);
        }
        return rows;
    }

    /** Forgets the agent of a deleted device. */
    public static void handleAgentDeletion(String deviceName, String moid) {
        try {
            Criteria crit = new Criteria(new Column("AgentDetails", "DEVICENAME"), deviceName, QueryConstants.EQUAL);
            if (moid != null && !moid.isEmpty()) {
                // Rows matching either the name or the MOID are removed. A MOID that is not a
                // number throws here, is logged below, and nothing is removed.
                crit = crit.or(new Criteria(new Column("AgentDetails", "MOID"), Long.valueOf(moid), QueryConstants.EQUAL));
            }
            // The key is read before the delete, since it is looked up in the very rows the delete
            // removes.
            String agentKey = getAgentIDForDeviceName(deviceName);
            DataAccess.delete(crit);
            if (agentKey != null) {
                AgentUtil.getInstance().discardRequests(agentKey);
            }
            AgentLogger.printLog(1, "AgentDetailsUtil :: agent of " + deviceName + " removed");
        } catch (Exception ex) {
            AgentLogger.printLog(1, "AgentDetailsUtil :: removing the agent of " + deviceName + " :: " + ex);
        }
    }

    /** Records the status of the agent's device (a severity code, 5 being clear). */
    public static void updateAgentObjectStatus(String agentKey, int status) {
        try {
            UpdateQueryImpl uq = new UpdateQueryImpl("AgentDetails");
            // Also stamps LASTCONTACTTIME, which AgentUtil.getAgentAvailProps reads. A key with no
            // row updates nothing.
            uq.setUpdateColumn("STATUS", status);
            uq.setUpdateColumn("LASTCONTACTTIME", System.currentTimeMillis());
            uq.setCriteria(new Criteria(new Column("AgentDetails", "AGENTKEY"), agentKey, QueryConstants.EQUAL));
            DataAccess.update(uq);
        } catch (Exception ex) {
            AgentLogger.printLog(1, "AgentDetailsUtil :: status of the agent " + agentKey + " :: " + ex);
        }
    }
}
