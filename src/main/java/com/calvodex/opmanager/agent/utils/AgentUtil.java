package com.calvodex.opmanager.agent.utils;

import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.opmanager.agent.logger.AgentLogger;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.swing.table.DefaultTableModel;

/**
 * The server's side of the OpManager agents. An agent calls the server; what the server has to
 * tell an agent waits in the agent's queue until the agent takes it: a "configuration changed"
 * notice, or a request whose answer a caller waits for (up to {@link #RESPONSE_TIMEOUT_SECONDS}).
 * A caller whose agent does not answer in time gets an empty answer.
 */
public class AgentUtil {

    private static final AgentUtil INSTANCE = new AgentUtil();

    /** AgentDetails.AGENTTYPE of a monitoring agent and of a log file agent. */
    public static final int MONITORING_AGENT = 1;
    public static final int LOGFILE_AGENT = 2;

    static final int RESPONSE_TIMEOUT_SECONDS = 60;

    /**
     * One queue per agent key, created on first use. computeIfAbsent on a ConcurrentHashMap
     * creates only one queue even when threads race.
     */
    private final Map<String, BlockingQueue<Properties>> queues = new ConcurrentHashMap<String, BlockingQueue<Properties>>();
    /**
     * Holds only the requests whose callers wait, keyed by REQUEST_ID. Each leaves when answered
     * or given up.
     */
    private final Map<String, CompletableFuture<Map>> pending = new ConcurrentHashMap<String, CompletableFuture<Map>>();
    /**
     * Each request takes the next number, counting up from the clock in milliseconds when the
     * class loads.
     */
    private final AtomicLong requestIds = new AtomicLong(System.currentTimeMillis());

    public static AgentUtil getInstance() {
        return INSTANCE;
    }

    // ------------------------------------------------------------------ the queues

    private BlockingQueue<Properties> queueOf(String agentKey) {
        return queues.computeIfAbsent(agentKey, k -> new LinkedBlockingQueue<Properties>());
    }

    /** What waits for the agent; taken by the agent when it calls. */
    public List<Properties> takeRequests(String agentKey) {
        List<Properties> requests = new ArrayList<Properties>();
        // Takes everything waiting at once; returns an empty list when nothing waits.
        queueOf(agentKey).drainTo(requests);
        // Every call marks the agent clear (5) and stamps its contact time, which
        // getAgentAvailProps reads.
        AgentDetailsUtil.updateAgentObjectStatus(agentKey, 5);
        return requests;
    }

    /** The agent's answer to a request. */
    public void putResponse(String requestId, Map response) {
        // Removed before completing, so a second answer to the same id, or one arriving after the
        // caller gave up, finds nothing and is dropped.
        CompletableFuture<Map> f = pending.remove(requestId);
        if (f != null) {
            f.complete(response);
        }
    }

    void discardRequests(String agentKey) {
        // Whatever was queued is dropped, and a caller still waiting on one of those requests gets
        // its empty answer at the timeout. A later queueOf creates a fresh queue.
        queues.remove(agentKey);
    }

    private static String agentKeyOfDevice(String deviceName) {
        return AgentDetailsUtil.getAgentIDForDeviceName(deviceName);
    }

    private static String deviceNameOfMoid(String moid) {
        try {
            return AgentDetailsUtil.getInstance().getDevicePropsFromMoid(Long.parseLong(moid)).getProperty("deviceName");
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static void notifyConfigChange(String deviceName, String reason) {
        String agentKey = deviceName != null ? agentKeyOfDevice(deviceName) : null;
        if (agentKey == null) {
            AgentLogger.printLog(1, "AgentUtil :: no agent for " + deviceName + ", " + reason + " not sent");
            return;
        }
        Properties notice = new Properties();
        notice.setProperty("REQUEST_TYPE", reason);
        notice.setProperty("deviceName", deviceName);
        // The queue has no bound, so offer always accepts the notice. Notices carry no REQUEST_ID
        // and expect no answer.
        INSTANCE.queueOf(agentKey).offer(notice);
    }

    /** Tells the agent of the device (by managed object id) that its monitors changed. */
    public static void sendRequest(String moid) {
        notifyConfigChange(deviceNameOfMoid(moid), "CONFIG_UPDATE");
    }

    /** Tells the agent of the device (by name) that its monitors changed. */
    public static void sendRequestbyMoName(String deviceName) {
        notifyConfigChange(deviceName, "CONFIG_UPDATE");
    }

    /** Tells the agent of the device that its polling state changed (managed, unmanaged, dependency). */
    public static void sendRequestToAgentDevice(String deviceName) {
        notifyConfigChange(deviceName, "POLL_STATE_UPDATE");
    }

    /**
     * Asks the device's agent and waits for its answer.
     *
     * @param waitForResponse false only queues the request
     * @return the agent's answer; an empty map when there is no agent or it did not answer
     */
    public static Map getDataforRequestViaAgent(Properties requestDetails, String deviceName, Boolean waitForResponse) {
        String agentKey = agentKeyOfDevice(deviceName);
        if (agentKey == null) {
            AgentLogger.printLog(1, "AgentUtil :: no agent for " + deviceName);
            return new HashMap();
        }
        Properties request = new Properties();
        // Copied, so the caller's properties are not changed. REQUEST_ID and deviceName replace
        // any values the caller held under those keys.
        request.putAll(requestDetails);
        String requestId = String.valueOf(INSTANCE.requestIds.incrementAndGet());
        request.setProperty("REQUEST_ID", requestId);
        request.setProperty("deviceName", deviceName);
        CompletableFuture<Map> answer = new CompletableFuture<Map>();
        if (Boolean.TRUE.equals(waitForResponse)) {
            // Registered before the request is queued; otherwise an agent answering at once would
            // find no future, and its answer would be dropped.
            INSTANCE.pending.put(requestId, answer);
        }
        INSTANCE.queueOf(agentKey).offer(request);
        if (!Boolean.TRUE.equals(waitForResponse)) {
            // When not waiting, the request is never registered, so putResponse drops the agent's
            // answer.
            return new HashMap();
        }
        try {
            // A timeout or interruption ends in the catch below with an empty map. A null answer
            // is also turned into an empty map.
            Map response = answer.get(RESPONSE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            return response != null ? response : new HashMap();
        } catch (Exception ex) {
            AgentLogger.printLog(1, "AgentUtil :: the agent of " + deviceName + " did not answer request " + requestId + " :: " + ex);
            return new HashMap();
        } finally {
            // Removed on every path, so a late answer is dropped and the map does not grow.
            INSTANCE.pending.remove(requestId);
        }
    }

    /** The request's parameters, the first value of each. */
    public static Properties getRequestParameters(HttpServletRequest request) {
        Properties props = new Properties();
        Enumeration<String> names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            String value = request.getParameter(name);
            if (value != null) {
                props.setProperty(name, value);
            }
        }
        return props;
    }

    // ------------------------------------------------------------------ agents

    /**
     * Records the agent that discovered its device (a new device, or, with
     * {@code deviceExisted}, one already monitored), and tells it to take its configuration.
     */
    public static void postAgentDiscUpdater(String agentKey, long moid, Boolean deviceExisted) {
        // A null key records nothing and sends nothing.
        if (agentKey == null) {
            return;
        }
        try {
            String deviceName = AgentDetailsUtil.getInstance().getDevicePropsFromMoid(moid).getProperty("deviceName");
            Criteria crit = new Criteria(new Column("AgentDetails", "AGENTKEY"), agentKey, QueryConstants.EQUAL);
            DataObject dObj = DataAccess.get("AgentDetails", crit);
            Row row = dObj.getRow("AgentDetails");
            // A known agent keeps its type and licence flag; only its MOID, device name and
            // contact time change.
            boolean isNew = row == null;
            if (isNew) {
                row = new Row("AgentDetails");
                row.set("AGENTKEY", agentKey);
                row.set("AGENTTYPE", MONITORING_AGENT);
                row.set("ISLICENSED", Boolean.TRUE);
            }
            row.set("MOID", moid);
            row.set("DEVICENAME", deviceName);
            row.set("LASTCONTACTTIME", System.currentTimeMillis());
            if (isNew) {
                dObj.addRow(row);
                DataAccess.add(dObj);
            } else {
                dObj.updateRow(row);
                DataAccess.update(dObj);
            }
            // This must follow the write: the agent's key is looked up by device name in
            // AgentDetails, which a new agent's row reaches only through the add. An existing
            // device gets CONFIG_UPDATE, a new one DISCOVERY_COMPLETED. With no device for the
            // MOID, the name is null and only a log line results.
            notifyConfigChange(deviceName, Boolean.TRUE.equals(deviceExisted) ? "CONFIG_UPDATE" : "DISCOVERY_COMPLETED");
        } catch (Exception ex) {
            AgentLogger.printLog(1, "AgentUtil :: recording the agent " + agentKey + " :: " + ex);
        }
    }

    public static void postAgentDiscUpdater(String agentKey, long moid, boolean deviceExisted) {
        postAgentDiscUpdater(agentKey, moid, Boolean.valueOf(deviceExisted));
    }

    /** Minutes without a call after which an agent's device counts as not reachable. */
    static final long AGENT_SILENCE_MINUTES = 10;

    /** Whether the device's agent called within the last {@link #AGENT_SILENCE_MINUTES} minutes. */
    public static boolean getAgentAvailProps(String deviceName) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = NmsUtil.relapi.getPreparedStatement("SELECT LASTCONTACTTIME FROM AgentDetails WHERE DEVICENAME=?");
            ps.setString(1, deviceName);
            rs = NmsUtil.relapi.executeQuery(ps);
            if (!rs.next()) {
                return false;
            }
            long last = rs.getLong(1);
            // A null contact time reads as 0, hence the wasNull check. 10 minutes is 600000 ms. A
            // contact time ahead of the clock also counts as available.
            return !rs.wasNull() && System.currentTimeMillis() - last <= TimeUnit.MINUTES.toMillis(AGENT_SILENCE_MINUTES);
        } catch (Exception ex) {
            AgentLogger.printLog(1, "AgentUtil :: availability of the agent of " + deviceName + " :: " + ex);
            return false;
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

    /** Agents of the type. */
    public int getOPMAgentsCount(int agentType) {
        // Returns 0 on any failure, as count does.
        return count("SELECT COUNT(*) FROM AgentDetails WHERE AGENTTYPE=?", agentType);
    }

    /** 0: all agents, 2: log file agents, 3: monitoring agents. */
    public static HashMap<Integer, Integer> getAgentsTypeVsCount() {
        // The keys are not the type values: key 2 holds the log file agents (type 2) and key 3 the
        // monitoring agents (type 1).
        HashMap<Integer, Integer> counts = new HashMap<Integer, Integer>();
        int logfile = count("SELECT COUNT(*) FROM AgentDetails WHERE AGENTTYPE=?", LOGFILE_AGENT);
        int monitoring = count("SELECT COUNT(*) FROM AgentDetails WHERE AGENTTYPE=?", MONITORING_AGENT);
        counts.put(0, count("SELECT COUNT(*) FROM AgentDetails"));
        counts.put(2, logfile);
        counts.put(3, monitoring);
        return counts;
    }

    private static int count(String sql, Object... values) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = NmsUtil.relapi.getPreparedStatement(sql);
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            rs = NmsUtil.relapi.executeQuery(ps);
            // Returns 0 when the query gives no row or fails.
            return rs.next() ? rs.getInt(1) : 0;
        } catch (Exception ex) {
            AgentLogger.printLog(1, "AgentUtil :: count failed :: " + ex);
            return 0;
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

    /**
     * Agents collect only while the licence covers their devices: when the managed devices
     * exceed the licence, the agents of unmanaged devices stop; otherwise all may collect.
     */
    public static void checkLicenseForAgents() {
        try {
            // The flag is read once. All agents are made licensed first, and only when the licence
            // is exceeded are those of unmanaged devices unlicensed again; until the loop ends,
            // they read as licensed.
            boolean exceeded = LicenseUtil.ISDEVICE_COUNT_EXCEEDED;
            UpdateQueryImpl all = new UpdateQueryImpl("AgentDetails");
            all.setUpdateColumn("ISLICENSED", Boolean.TRUE);
            DataAccess.update(all);
            if (!exceeded) {
                return;
            }
            for (Map.Entry<String, String> agent : agentsOfUnmanagedDevices().entrySet()) {
                UpdateQueryImpl uq = new UpdateQueryImpl("AgentDetails");
                uq.setUpdateColumn("ISLICENSED", Boolean.FALSE);
                uq.setCriteria(new Criteria(new Column("AgentDetails", "AGENTKEY"), agent.getKey(), QueryConstants.EQUAL));
                DataAccess.update(uq);
                // Only agents losing their licence are told; those made licensed above get no
                // notice. A failure ends the loop and leaves the remaining agents licensed.
                notifyConfigChange(agent.getValue(), "LICENSE_UPDATE");
            }
        } catch (Exception ex) {
            AgentLogger.printLog(1, "AgentUtil :: agent licence check :: " + ex);
        }
    }

    private static Map<String, String> agentsOfUnmanagedDevices() {
        Map<String, String> agents = new HashMap<String, String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Covers only agents whose MOID has a ManagedObject row with MANAGED false.
            ps = NmsUtil.relapi.getPreparedStatement("SELECT a.AGENTKEY, a.DEVICENAME FROM AgentDetails a INNER JOIN ManagedObject mo ON mo.MOID=a.MOID WHERE mo.MANAGED=?");
            ps.setBoolean(1, false);
            rs = NmsUtil.relapi.executeQuery(ps);
            while (rs.next()) {
                agents.put(rs.getString(1), rs.getString(2));
            }
        } catch (Exception ex) {
            AgentLogger.printLog(1, "AgentUtil :: agents of unmanaged devices :: " + ex);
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
        return agents;
    }

    /**
     * Installs the agent on a Windows device through its administrative share. This server has
     * no Windows network provider for that, so a reachable device ends with 60007 (network
     * provider failure) and an unreachable one with 60005 (network path failure).
     */
    public int initDeployAgent(String address, String userName, String password) {
        try (Socket s = new Socket()) {
            // Port 445 is the SMB port behind the administrative share; the connect gives up after
            // 5000 ms.
            s.connect(new InetSocketAddress(address, 445), 5000);
        } catch (Exception ex) {
            AgentLogger.printLog(1, "AgentUtil :: " + address + " has no reachable administrative share :: " + ex);
            return 60005;
        }
        AgentLogger.printLog(1, "AgentUtil :: remote agent installation on " + address + " needs a Windows network provider");
        return 60007;
    }

    /**
     * The rows an agent returned (each a map of attribute to value, or a list of values in the
     * order of the keys) as a table whose columns are the keys.
     */
    public static DefaultTableModel getAgentDataAsTableModel(List resList, TreeSet keys) {
        // The TreeSet gives the columns in sorted order, and List rows must follow that order.
        Vector<String> columns = new Vector<String>();
        for (Object key : keys) {
            columns.add(String.valueOf(key));
        }
        DefaultTableModel model = new DefaultTableModel(columns, 0);
        if (resList == null) {
            return model;
        }
        for (Object next : resList) {
            Vector<Object> row = new Vector<Object>();
            if (next instanceof Map) {
                Map m = (Map) next;
                for (String col : columns) {
                    // Tries the exact key first, then the first key equal to the column ignoring
                    // case. No match leaves the cell null.
                    Object v = m.get(col);
                    if (v == null) {
                        for (Object k : m.keySet()) {
                            if (col.equalsIgnoreCase(String.valueOf(k))) {
                                v = m.get(k);
                                break;
                            }
                        }
                    }
                    row.add(v);
                }
            } else if (next instanceof List) {
                Iterator it = ((List) next).iterator();
                for (int c = 0; c < columns.size(); c++) {
                    // A short list is padded with null; values beyond the last column are ignored.
                    row.add(it.hasNext() ? it.next() : null);
                }
            } else {
                // Rows that are neither a Map nor a List are skipped.
                continue;
            }
            model.addRow(row);
        }
        return model;
    }
}
