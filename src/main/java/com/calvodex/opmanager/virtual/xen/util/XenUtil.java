/*
 * Reads Xen server, VM, storage repository, pool and interface data through XenDBUtil DataObjects
 * and flattens each row into a HashMap with column-like keys for web views, detail pages and
 * reports, using direct count queries through NmsUtil.relapi for totals. It also schedules
 * rediscovery tasks on a named scheduler and builds relationship graphs whose node coordinates
 * come from a prefuse radial layout. It maps a Xen VM to a discovered device and unmaps it again,
 * adjusting polls, cache and audit entries. Most read methods catch every exception, print it and
 * return what they had built so far: an empty map or list, -1, "" or null. The only shared state
 * is the lazily created singleton and the "XEN_SCHEDULER" scheduler.
 */
package com.calvodex.opmanager.virtual.xen.util;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.adaptivethresholds.AdaptiveThresholdDBUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.WatchUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.virtual.vcache.VirtualDeviceCacheHandler;
import com.calvodex.opmanager.virtual.xen.XenServerObject;

import java.io.ByteArrayInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringEscapeUtils;

import prefuse.action.assignment.DataSizeAction;
import prefuse.action.layout.graph.RadialTreeLayout;
import prefuse.data.io.GraphMLReader;

/**
 * Stateless helper: instance methods are reached through getInstance, while the entity-lookup,
 * relation-graph and mapping-cleanup helpers are static and need no instance.
 */
public class XenUtil {
    /**
     * Created on the first getInstance call and kept for the life of the class loader.
     */
    private static XenUtil xenUtil = null;

    private XenUtil() {
    }

    /**
     * Synchronized, so two threads making the first call at the same moment still end up sharing
     * one instance.
     */
    public synchronized static XenUtil getInstance() {
        if (xenUtil == null) {
            xenUtil = new XenUtil();
        }
        return xenUtil;
    }

    /**
     * Queues a rediscovery for every master server MO name that getXenMasterServerMONamesInfo
     * returns, each due 30 ms from now, through the (String, long) overload. If fetching the name
     * map fails, nothing is scheduled.
     */
    public void scheduleXenRediscovery() {
        try {
            Map<String, String> xenServers = XenDBUtil.getInstance().getXenMasterServerMONamesInfo();
            for (String moName : xenServers.keySet()) {
                // The per-server try keeps a failure for one MO name from stopping the loop, so
                // the remaining servers are still scheduled.
                try {
                    XenServerObject serverObj = XenServerObject.getInstance(moName);
                    scheduleXenRediscovery(moName, System.currentTimeMillis() + 30);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Uses a fixed 50 ms lead, so the task runs almost at once but still on the scheduler's thread
     * rather than the caller's.
     */
    public void scheduleXenRediscovery(String xenMO) {
        scheduleXenRediscovery(xenMO, System.currentTimeMillis() + 50);
    }

    /**
     * Resolves the XenServerObject for the MO name and passes it on as the Runnable task. A lookup
     * or scheduling failure is printed and not rethrown, so callers cannot tell whether anything
     * was queued.
     */
    public void scheduleXenRediscovery(String xenMO, long timeToSchedule) {
        try {
            XenServerObject serverObj = XenServerObject.getInstance(xenMO);
            scheduleXenRediscovery(serverObj, timeToSchedule);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * timeToSchedule is an absolute time: every caller in this class passes the current millis
     * plus a small offset. The scheduler is looked up by name, so all Xen rediscovery tasks share
     * one thread pool.
     */
    public void scheduleXenRediscovery(Runnable task, long timeToSchedule) throws Exception {
        String schName = "XEN_SCHEDULER";
        Scheduler sch = Scheduler.getScheduler(schName);
        // The scheduler is created and started on first use only. Later calls reuse it together
        // with its thread count.
        if (sch == null) {
            int maxThreadNo = Scheduler.getNoOfThreadsSpecified(schName);
            // A -1 result is treated as "no configured count" and replaced by a pool of 10
            // threads.
            if (maxThreadNo == -1) {
                maxThreadNo = 10;
            }
            sch = Scheduler.createScheduler(schName, maxThreadNo);
            sch.start();
        }
        sch.scheduleTask(task, timeToSchedule);
    }

    /**
     * Returns the XENSERVER_ID from the first XenServerProps row for the UUID. It returns null
     * when the DataObject is null or empty, when it has no such row, or when any exception occurs.
     */
    public static Long getXenServerId(String uuid) {
        try {
            DataObject serverDO = XenDBUtil.getInstance().getXenServerEntityDO(uuid);
            if (serverDO == null || serverDO.isEmpty()) {
                return null;
            }
            Iterator rs = serverDO.getRows("XenServerProps");
            if (!rs.hasNext()) {
                return null;
            }
            Row r = (Row) rs.next();
            return (Long) r.get("XENSERVER_ID");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Passes no request, so XenDBUtil gets no request-scoped filter from here.
     */
    public List<Map> getXenServerList() {
        return getXenServerList(null);
    }

    /**
     * Builds one summary map per XenServerProps row. Rows are joined to XenEntityMOMap, then to
     * ManagedObject and TopoObject. Servers without a ManagedObject row are still listed, but only
     * with their entity name. An exception inside the loop ends it, and the servers collected up
     * to that point are returned.
     */
    public List<Map> getXenServerList(HttpServletRequest request) {
        List<Map> xenServerList = new ArrayList<Map>();
        try {
            DataObject serverDO = XenDBUtil.getInstance().getXenServerListDO(request);
            Iterator<Row> serverItr = serverDO.getRows("XenServerProps");
            // Pool names are loaded once before the loop, so each server's POOLNAME is a map
            // lookup rather than another query.
            Map<Long, String> poolMap = getmasterIDvsPoolName();
            while (serverItr.hasNext()) {
                Row serverRow = serverItr.next();
                Row entityRow = serverDO.getRow("XenEntityMOMap", serverRow);
                Row moRow = serverDO.getRow("ManagedObject", entityRow);

                boolean proceed = Boolean.TRUE;
                // A server is skipped only when it has an MO row, an API user name is set, and
                // that user is not authorised for the MO name. Servers with no MO row, and calls
                // made with no API user, always pass.
                if ((moRow != null && (APIUtil.getInstance().getUserName() != null && !APIDBUtil.getInstance().isAuthorised((String) moRow.get("NAME"))))) {
                    proceed = Boolean.FALSE;
                }
                if (proceed) {

                    Map serverMap = new HashMap();
                    long serverID = (Long) serverRow.get("XENSERVER_ID");
                    // MASTER_ID is the key into poolMap. Servers whose master has no pool row get
                    // a null POOLNAME.
                    long masterID = (Long) entityRow.get("MASTER_ID");

                    String cpuModel = serverRow.get("CPU_MODEL").toString();
                    // CPUCORES combines the core count with the text after the last "@" in
                    // CPU_MODEL. For example, 8 cores and "Model X @ 2.40GHz" give "8 x  2.40GHz".
                    // If there is no "@", lastIndexOf returns -1, substring(0) keeps the whole
                    // model, and the result is "8 x Model X".
                    int len = cpuModel.lastIndexOf("@");
                    serverMap.put("CPUCORES", ((Integer) serverRow.get("CPU_CORES")) + " x " + cpuModel.substring((len + 1)));
                    serverMap.put("POWER_ON_MODE", serverRow.get("POWER_ON_MODE"));
                    serverMap.put("MEM_OVERHEAD_MB", serverRow.get("MEM_OVERHEAD_MB"));
                    serverMap.put("UP_TIME", serverRow.get("UP_TIME"));
                    serverMap.put("TOTAL_MEM_MB", serverRow.get("TOTAL_MEM_MB"));
                    serverMap.put("IS_MASTER", serverRow.get("IS_MASTER"));
                    serverMap.put("NIC_COUNT", serverRow.get("PIF_COUNT"));
                    // Only servers with a ManagedObject row get deviceName, status and IP.
                    // Otherwise DISPLAYNAME falls back to the XenEntityMOMap ENTITY_NAME.
                    if (moRow != null) {
                        serverMap.put("deviceName", moRow.get("NAME"));
                        serverMap.put("DISPLAYNAME", moRow.get("DISPLAYNAME"));

                        int status = (Integer) moRow.get("STATUS");
                        serverMap.put("statusNum", status);
                        // Three status forms are stored: statusNum is the raw integer, statusStr
                        // is the localized severity name, and STATUS is an HTML image tag for that
                        // status number followed by the same name.
                        String statusStr = "<img src='/images/devices/status" + status + ".gif'>&nbsp;" + NmsUtil.GetString(SeverityInfo.getInstance().getName(status));
                        serverMap.put("STATUS", statusStr);
                        serverMap.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(status)));
                        // The IP comes from the TopoObject row joined to this server's
                        // ManagedObject row.
                        Row topoRow = serverDO.getRow("TopoObject", moRow);
                        serverMap.put("IPADDRESS", topoRow.get("IPADDRESS"));
                    } else {
                        serverMap.put("DISPLAYNAME", (String) entityRow.get("ENTITY_NAME"));
                    }
                    serverMap.put("POOLNAME", poolMap.get(masterID));

                    // One count query runs per listed server, counting XenVMToHostMap rows that
                    // carry this XENSERVER_ID.
                    int vmCount = 0;
                    ResultSet rs = null;
                    try {
                        String qry = "select count(*) from XenVMToHostMap where XENSERVER_ID=" + serverID;
                        rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(qry));
                        if (rs.next()) {
                            vmCount = rs.getInt(1);
                        }
                    } finally {
                        // The finally block closes the result set even when the query throws. The
                        // exception still reaches the outer catch, which stops the whole server
                        // loop.
                        OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
                    }
                    serverMap.put("TOTAL_VM", vmCount);
                    xenServerList.add(serverMap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return xenServerList;
    }

    /**
     * Maps each pool row's MASTER_ID to its ENTITY_NAME. If two rows share a MASTER_ID, the later
     * one wins. On failure, the entries added so far are returned.
     */
    private Map<Long, String> getmasterIDvsPoolName() {
        Map<Long, String> poolMap = new HashMap<Long, String>();
        try {
            DataObject poolDO = XenDBUtil.getInstance().getPoolNamesDO();
            Iterator<Row> poolItr = poolDO.getRows("XenEntityMOMap");
            while (poolItr.hasNext()) {
                Row poolRow = poolItr.next();
                poolMap.put((Long) poolRow.get("MASTER_ID"), poolRow.get("ENTITY_NAME").toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return poolMap;
    }

    /**
     * Maps each XENSERVER_ID to the ManagedObject DISPLAYNAME when an MO row exists, or else to
     * the entity name. It calls getXenServerListDO without a request, so the list is never
     * filtered by request.
     */
    public Map<Long, String> getXenServerIDvsDisplayName() {
        Map<Long, String> serverMap = new HashMap<Long, String>();
        try {
            DataObject serverDO = XenDBUtil.getInstance().getXenServerListDO();
            Iterator<Row> serverItr = serverDO.getRows("XenServerProps");
            while (serverItr.hasNext()) {
                Row serverRow = serverItr.next();
                Row entityRow = serverDO.getRow("XenEntityMOMap", serverRow);
                Row moRow = serverDO.getRow("ManagedObject", entityRow);
                serverMap.put((Long) serverRow.get("XENSERVER_ID"), moRow != null ? moRow.get("DISPLAYNAME").toString() : (String) entityRow.get("ENTITY_NAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return serverMap;
    }

    public List<Map> getXenVMList() throws Exception {
        return getXenVMList(null);
    }

    /**
     * Builds one summary map per XenVMProps row. Unlike the server list, VMs without a
     * ManagedObject row are left out entirely. The declared exception is never thrown by the body,
     * because everything is caught and the partial list is returned.
     */
    public List<Map> getXenVMList(HttpServletRequest request) throws Exception {
        List<Map> vmList = new ArrayList<Map>();
        try {
            DataObject vmDO = XenDBUtil.getInstance().getXenVMListDO(request);
            // Host display names come from the full, unfiltered server map, so a VM's host name
            // resolves even when the request filter hides that host.
            Map serverMap = getXenServerIDvsDisplayName();
            Iterator<Row> vmItr = vmDO.getRows("XenVMProps");
            while (vmItr.hasNext()) {
                Row vmRow = vmItr.next();
                Row entityRow = vmDO.getRow("XenEntityMOMap", vmRow);
                Row moRow = vmDO.getRow("ManagedObject", entityRow);

                if (moRow != null) {
                    Row topoRow = vmDO.getRow("TopoObject", moRow);
                    Row serverRow = vmDO.getRow("XenVMToHostMap", vmRow);
                    Map vmMap = new HashMap();

                    vmMap.put("POWER_STATE", vmRow.get("POWER_STATE"));
                    vmMap.put("OSNAME", vmRow.get("OSNAME"));
                    vmMap.put("KERNEL_PATH", vmRow.get("KERNEL_PATH"));
                    vmMap.put("NO_OF_VCPUS", vmRow.get("NO_OF_VCPUS"));
                    vmMap.put("MAX_VCPUS", vmRow.get("MAX_VCPUS"));
                    vmMap.put("MAX_DYNAMIC_MEM_MB", vmRow.get("MAX_DYNAMIC_MEM_MB"));
                    vmMap.put("MAX_STATIC_MEM_MB", vmRow.get("MAX_STATIC_MEM_MB"));
                    vmMap.put("MEM_OVERHEAD_MB", vmRow.get("MEM_OVERHEAD_MB"));
                    vmMap.put("MEM_TARGET_MB", vmRow.get("MEM_TARGET_MB"));
                    vmMap.put("TOTAL_MEM_MB", vmRow.get("TOTAL_MEM_MB"));
                    vmMap.put("UP_TIME", vmRow.get("UP_TIME"));
                    vmMap.put("LASTUPDATEDTIME", vmRow.get("LASTUPDATEDTIME"));
                    vmMap.put("deviceName", moRow.get("NAME"));
                    vmMap.put("DISPLAYNAME", moRow.get("DISPLAYNAME"));
                    vmMap.put("IPADDRESS", topoRow.get("IPADDRESS"));

                    int status = (Integer) moRow.get("STATUS");
                    vmMap.put("statusNum", status);
                    vmMap.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(status)));
                    String statusStr = "<img src='/images/devices/status" + status + ".gif'>&nbsp;" + NmsUtil.GetString(SeverityInfo.getInstance().getName(status));
                    vmMap.put("STATUS", statusStr);

                    // The host is taken from the VM's XenVMToHostMap row. When that row is
                    // missing, the entity's MASTER_ID is looked up in the same server map instead.
                    // That works because server IDs and entity IDs are used as the same keys.
                    if (serverRow != null) {
                        vmMap.put("HOSTDISPLAYNAME", serverMap.get((Long) serverRow.get("XENSERVER_ID")));
                    } else {
                        vmMap.put("HOSTDISPLAYNAME", serverMap.get((Long) entityRow.get("MASTER_ID")));
                    }
                    vmList.add(vmMap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vmList;
    }

    /**
     * Lists every storage repository with its sizes in GB, a count of attached hosts, an
     * attachment status and its pool name. An exception stops the loop and returns the
     * repositories built so far.
     */
    public List<Map> getXenSRList() {
        List<Map> srList = new ArrayList<Map>();
        try {
            DataObject srDO = XenDBUtil.getInstance().getXenSRListDO();
            Iterator<Row> srItr = srDO.getRows("XenSRProps");
            Map<Long, String> poolMap = getmasterIDvsPoolName();
            while (srItr.hasNext()) {
                Row srRow = srItr.next();
                Row entityRow = srDO.getRow("XenEntityMOMap", srRow);
                Map srMap = new HashMap();
                long srID = (Long) srRow.get("SR_ID");

                srMap.put("NAME", entityRow.get("ENTITY_NAME"));
                srMap.put("TYPE", srRow.get("TYPE"));
                srMap.put("CONTENT_TYPE", srRow.get("CONTENT_TYPE"));
                srMap.put("IS_SHARED", srRow.get("IS_SHARED"));
                long phisicalSize = (Long) srRow.get("PHYSICAL_SIZE_MB");
                // Sizes convert from MB to whole GB by integer division, so fractions are dropped.
                // For example, 1536 MB gives 1, 500 MB gives 0, and zero or negative values are
                // forced to 0L.
                srMap.put("PHYSICAL_SIZE_GB", (phisicalSize > 0) ? (phisicalSize / 1024) : 0l);
                long pysicalUtil = (Long) srRow.get("PHYSICAL_UTIL_MB");
                srMap.put("PHYSICAL_UTIL_GB", (pysicalUtil > 0) ? (pysicalUtil / 1024) : 0l);
                // Runs one count query per repository. See getServerCountForSR.
                srMap.put("HOSTCOUNT", getServerCountForSR(srID));
                srMap.put("CURRENTLY_ATTACHED", srRow.get("CURRENTLY_ATTACHED"));
                // CURRENTLY_ATTACHED is unboxed here, so a null value throws and ends the loop in
                // the outer catch. Attached repositories get statusNum "5" and detached ones "1",
                // both stored as strings.
                if ((Boolean) srRow.get("CURRENTLY_ATTACHED")) {
                    srMap.put("statusNum", "5");
                } else {
                    srMap.put("statusNum", "1");
                }
                srMap.put("DISK_COUNT", srRow.get("VDI_COUNT"));
                srMap.put("POOLNAME", poolMap.get((Long) entityRow.get("MASTER_ID")));
                srList.add(srMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return srList;
    }

    /**
     * Counts the XenSRToHostMap rows for one repository. It returns 0 when the query yields no row
     * or fails, and the finally block always closes the result set.
     */
    private int getServerCountForSR(long srID) {
        int count = 0;
        ResultSet rs = null;
        try {
            String qry = "select count(*) from XenSRToHostMap where SR_ID=" + srID;
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(qry));
            if (rs.next()) {
                count = rs.getInt(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return count;
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
        }
        return count;
    }

    /**
     * Builds the relationship view for one entity, found by MO name. ENTITY_DETAILS maps entity ID
     * to a Properties object holding UUID, type, names and, after layout, xVal/yVal. LINKS groups
     * START_ID/END_ID pairs under HOST_VM, POOL_ENTITY or HOST_SR. A VM yields its host and pool;
     * any other entity yields its VMs and repositories. The returned map is empty when the entity
     * is unknown, when nothing was collected, or on failure.
     */
    @SuppressWarnings("unchecked")
    public static Map getXenServerMapRelations(String moName) {
        Map toRet = new HashMap(2);
        Map<Long, Properties> entProps = new HashMap<Long, Properties>();
        // Links are kept twice: mapLinks groups them by relation type for the caller, and allLinks
        // is one flat list fed to the layout step.
        Map mapLinks = new HashMap(2);
        List<Map<String, Long>> allLinks = new ArrayList<Map<String, Long>>();
        try {
            String entType = null;
            DataObject serverDO = XenDBUtil.getInstance().getXenMOEntityDO(moName);
            if (serverDO == null || serverDO.isEmpty()) {
                return toRet;
            }
            Long xenEntityId = null;
            Long masterId = null;
            Iterator<Row> serverIter = serverDO.getRows("XenEntityMOMap");
            // Only the first XenEntityMOMap row is used. Its entity ID and master ID drive every
            // later lookup in this method.
            if (serverIter.hasNext()) {
                Row serverRow = serverIter.next();
                entType = (String) serverRow.get("ENTITY_TYPE");
                Properties prop = new Properties();
                prop.setProperty("UUID", (String) serverRow.get("UUID"));
                prop.setProperty("ENTITY_TYPE", entType);
                Long moId = (Long) serverRow.get("MOID");
                xenEntityId = (Long) serverRow.get("ENTITY_ID");
                masterId = (Long) serverRow.get("MASTER_ID");
                // A positive MOID means the entity is monitored, so NAME and DISPLAY_NAME come
                // from ManagedObject. Otherwise only DISPLAY_NAME is set, from the entity name.
                if (moId > 0) {
                    Row moRow = serverDO.getRow("ManagedObject", serverRow);
                    prop.setProperty("NAME", (String) moRow.get("NAME"));
                    prop.setProperty("DISPLAY_NAME", (String) moRow.get("DISPLAYNAME"));
                } else {
                    prop.setProperty("DISPLAY_NAME", (String) serverRow.get("ENTITY_NAME"));
                }
                // ENTITY_ID is stored with put as a Long, not as a String. Properties.getProperty
                // returns null for it, so readers must use get.
                prop.put("ENTITY_ID", xenEntityId);
                entProps.put(xenEntityId, prop);
            }

            // Any type other than "VirtualMachine", including the case where no entity row was
            // found, takes the host branch below.
            if (entType != null && entType.equals("VirtualMachine")) {
                DataObject vmDetDO = XenDBUtil.getInstance().getXenVMMappedHostDO(xenEntityId);
                Long hostId = null;
                if (vmDetDO != null && !vmDetDO.isEmpty()) {
                    Iterator<Row> hostIter = vmDetDO.getRows("XenEntityMOMap");
                    // Only the first mapped host is used, and a single HOST_VM link runs from that
                    // host to the VM.
                    if (hostIter.hasNext()) {
                        Row hostRow = hostIter.next();
                        Properties prop = new Properties();
                        prop.setProperty("UUID", (String) hostRow.get("UUID"));
                        prop.setProperty("ENTITY_TYPE", (String) hostRow.get("ENTITY_TYPE"));
                        Long moId = (Long) hostRow.get("MOID");
                        if (moId > 0) {
                            Row moRow = vmDetDO.getRow("ManagedObject", hostRow);
                            prop.setProperty("NAME", (String) moRow.get("NAME"));
                            prop.setProperty("DISPLAY_NAME", (String) moRow.get("DISPLAYNAME"));
                        } else {
                            prop.setProperty("DISPLAY_NAME", (String) hostRow.get("ENTITY_NAME"));
                        }
                        hostId = (Long) hostRow.get("ENTITY_ID");
                        prop.put("ENTITY_ID", hostId);
                        entProps.put(hostId, prop);
                        Map<String, Long> link = new HashMap<>(2);
                        link.put("START_ID", hostId);
                        link.put("END_ID", xenEntityId);
                        List<Map<String, Long>> hostVMLinks = new ArrayList<>(1);
                        hostVMLinks.add(link);
                        allLinks.add(link);
                        mapLinks.put("HOST_VM", hostVMLinks);
                    }
                }

                // The pool entity is found through the VM's MASTER_ID and always gets the type
                // "XenPool".
                DataObject poolDO = XenDBUtil.getInstance().getXenMasterPoolDO(masterId);
                if (poolDO != null && !poolDO.isEmpty()) {
                    Row poolRow = poolDO.getFirstRow("XenEntityMOMap");
                    Properties prop = new Properties();
                    prop.setProperty("ENTITY_TYPE", "XenPool");
                    prop.setProperty("DISPLAY_NAME", (String) poolRow.get("ENTITY_NAME"));
                    prop.setProperty("UUID", (String) poolRow.get("UUID"));
                    Long poolId = (Long) poolRow.get("ENTITY_ID");
                    prop.put("ENTITY_ID", poolId);
                    entProps.put(poolId, prop);
                    Map<String, Long> link = new HashMap<>(2);
                    link.put("START_ID", poolId);
                    // The pool links to the host when one was found, or directly to the VM when
                    // not. For example, pool 7 with host 3 and VM 9 gives the links 3→9 and 7→3;
                    // with no host, it gives only 7→9.
                    if (hostId == null) {
                        link.put("END_ID", xenEntityId);
                    } else {
                        link.put("END_ID", hostId);
                    }
                    List<Map<String, Long>> poolMapLinks = new ArrayList<>(1);
                    poolMapLinks.add(link);
                    allLinks.add(link);
                    mapLinks.put("POOL_ENTITY", poolMapLinks);
                }

            } else {
                // In the host branch, each VM on the host gets a node keyed by its VM_ID and a
                // HOST_VM link from the host to that VM.
                DataObject vmsDO = XenDBUtil.getInstance().getXenServerVMDO(xenEntityId);
                if (vmsDO != null && !vmsDO.isEmpty()) {
                    List<Map<String, Long>> hostVMLinks = new ArrayList<>();
                    Iterator<Row> vmsIter = vmsDO.getRows("XenVMProps");
                    while (vmsIter.hasNext()) {
                        Row vmRow = vmsIter.next();
                        Long vmId = (Long) vmRow.get("VM_ID");
                        Row eRow = vmsDO.getRow("XenEntityMOMap", vmRow);
                        Properties prop = new Properties();
                        prop.setProperty("UUID", (String) eRow.get("UUID"));
                        prop.setProperty("ENTITY_TYPE", (String) eRow.get("ENTITY_TYPE"));
                        Long moId = (Long) eRow.get("MOID");
                        if (moId > 0) {
                            Row moRow = vmsDO.getRow("ManagedObject", eRow);
                            prop.setProperty("NAME", (String) moRow.get("NAME"));
                            prop.setProperty("DISPLAY_NAME", (String) moRow.get("DISPLAYNAME"));
                        } else {
                            prop.setProperty("DISPLAY_NAME", (String) eRow.get("ENTITY_NAME"));
                        }
                        prop.put("ENTITY_ID", vmId);
                        entProps.put(vmId, prop);
                        Map<String, Long> link = new HashMap<>(2);
                        link.put("START_ID", xenEntityId);
                        link.put("END_ID", vmId);
                        hostVMLinks.add(link);
                        allLinks.add(link);
                    }
                    mapLinks.put("HOST_VM", hostVMLinks);
                }

                // Repositories are not ManagedObjects here, so their display name is always the
                // entity name. Each one is linked from the host under HOST_SR.
                DataObject srDO = XenDBUtil.getInstance().getXenServerSRDO(xenEntityId);
                if (srDO != null && !srDO.isEmpty()) {
                    List<Map<String, Long>> hostSRLinks = new ArrayList<>();
                    Iterator<Row> srIter = srDO.getRows("XenEntityMOMap");
                    while (srIter.hasNext()) {
                        Row eRow = srIter.next();
                        Long srId = (Long) eRow.get("ENTITY_ID");
                        Properties prop = new Properties();
                        prop.setProperty("UUID", (String) eRow.get("UUID"));
                        prop.setProperty("ENTITY_TYPE", (String) eRow.get("ENTITY_TYPE"));
                        prop.setProperty("DISPLAY_NAME", (String) eRow.get("ENTITY_NAME"));
                        prop.put("ENTITY_ID", srId);
                        entProps.put(srId, prop);
                        Map<String, Long> link = new HashMap<>(2);
                        link.put("START_ID", xenEntityId);
                        link.put("END_ID", srId);
                        hostSRLinks.add(link);
                        allLinks.add(link);
                    }
                    mapLinks.put("HOST_SR", hostSRLinks);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return toRet;
        }
        // With no entities there is nothing to lay out, so the map is returned without
        // ENTITY_DETAILS or LINKS.
        if (entProps.isEmpty()) {
            return toRet;
        }
        // The returned list is not used. The call matters because getCoordinates writes xVal and
        // yVal into the same Properties objects that entProps holds, and entProps is returned
        // next.
        getResponseWithCoordinates(entProps, allLinks);
        toRet.put("ENTITY_DETAILS", entProps);
        toRet.put("LINKS", mapLinks);
        return toRet;
    }

    // Builds a GraphML document of the entities and links and fills in their layout coordinates
    private static List<Properties> getResponseWithCoordinates(Map<Long, Properties> entityDetails, List<Map<String, Long>> linksForCoordinates) {
        // Nodes are numbered from 1 in the key iteration order of entityDetails.
        // entityIdToMapSrcMaps records each entity ID's node number so that edges can refer to
        // nodes by that number.
        StringBuilder layoutXML = new StringBuilder();

        layoutXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n\r");
        layoutXML.append("<graphml xmlns=\"http://graphml.graphdrawing.org/xmlns\"> \n\r");
        layoutXML.append("<graph edgedefault=\"undirected\"> \n\r");
        layoutXML.append(" <key id=\"name\" for=\"node\" attr.name=\"name\" attr.type=\"string\"/> \n\r");
        layoutXML.append(" <key id=\"type\" for=\"node\" attr.name=\"type\" attr.type=\"string\"/> \n\r");
        layoutXML.append(" <key id=\"size\" for=\"node\" attr.name=\"size\" attr.type=\"int\"/> \n\r");
        layoutXML.append(" <key id=\"entityid\" for=\"node\" attr.name=\"entityid\" attr.type=\"long\"/> \n\r");

        int i = 1;
        Map entityIdToMapSrcMaps = new HashMap(entityDetails.size());
        APIUtil apiUtil = APIUtil.getInstance();
        for (Long entId : entityDetails.keySet()) {
            Properties eDetail = entityDetails.get(entId);
            StringEscapeUtils ob = new StringEscapeUtils();
            // Names and types are XML-escaped before the content checks and before they are
            // written into the GraphML text.
            String entName = ob.escapeXml10(eDetail.getProperty("DISPLAY_NAME"));
            ob = new StringEscapeUtils();
            String entityType = ob.escapeXml10(eDetail.getProperty("ENTITY_TYPE"));
            try {
                // An entity whose escaped name or type trips the HTML or JS-event checks, or whose
                // check throws, gets no node. It therefore gets no coordinates, and its node
                // number is not used.
                if (apiUtil.isHTMLContentPresent(entName) || apiUtil.isHTMLContentPresent(entityType) || apiUtil.isJSEventExist(entName) || apiUtil.isJSEventExist(entityType)) {
                    VirtualLogger.printLog(1, "Vulnerable content found either in entName " + entName + " or in entityType" + entityType);
                    continue;
                }
            } catch (Exception e) {
                VirtualLogger.printErr(1, "Exception while checking for vulnerable content in entityname and entity type ", e);
                continue;
            }
            // Every node gets a fixed size of 100, which the DataSizeAction in getCoordinates
            // reads through the "size" key.
            layoutXML.append("<node id=\"").append(i).append("\"> \n\r");
            layoutXML.append("<data key=\"name\">").append(entName).append("</data>\n\r");
            layoutXML.append("<data key=\"type\">").append(entityType).append("</data>\n\r");
            layoutXML.append("<data key=\"size\">").append("100").append("</data>\n\r");
            layoutXML.append("<data key=\"entityid\">").append(entId).append("</data>\n\r");
            layoutXML.append("</node>\n\r");
            entityIdToMapSrcMaps.put(entId, i);
            i++;
        }

        // Edges use the node numbers assigned above. The graph is declared undirected, so START_ID
        // and END_ID order does not affect the layout.
        for (Map<String, Long> startEndMap : linksForCoordinates) {
            Long pId = startEndMap.get("START_ID");
            Long cId = startEndMap.get("END_ID");
            layoutXML.append("<edge source=\"").append(entityIdToMapSrcMaps.get(pId)).append("\" target=\"").append(entityIdToMapSrcMaps.get(cId)).append("\"> </edge>\n\r");
        }
        layoutXML.append("</graph> \n\r </graphml>\n\r");
        return getCoordinates(layoutXML.toString(), entityDetails);
    }

    /**
     * Parses the GraphML into a prefuse Graph, runs a radial tree layout, waits for positions,
     * shifts every node so that no coordinate is negative, and writes xVal and yVal into the
     * matching Properties, found by the node's entityid. It returns all the Properties values as a
     * list, or null if any step throws.
     */
    public static List<Properties> getCoordinates(String xmlString, Map<Long, Properties> entIdToPropsMap) {
        try {
            GraphMLReader gmml = new GraphMLReader();
            prefuse.data.Graph graph = gmml.readGraph(new ByteArrayInputStream(xmlString.getBytes("UTF-8")));
            prefuse.Visualization vis = new prefuse.Visualization();
            vis.add("graph", graph);
            // Edges are made non-interactive. Only node positions are wanted from this
            // visualization.
            vis.setInteractive("graph.edges", null, false);
            prefuse.action.ActionList draw = new prefuse.action.ActionList();
            // DataSizeAction scales node sizes from the "size" field. Because every node has 100,
            // all nodes end up the same size.
            DataSizeAction dsa = new DataSizeAction("graph.nodes", "size");

            draw.add(dsa);
            vis.putAction("draw", draw);
            // The layout action list is given a 15 ms duration, so the radial layout runs as a
            // short timed activity rather than a single step.
            prefuse.action.ActionList layout = new prefuse.action.ActionList(15l);
            // The radial layout works on the "graph" group with a ring spacing of 200. Later rings
            // sit further out from the root node.
            RadialTreeLayout radialLayOut = new prefuse.action.layout.graph.RadialTreeLayout("graph", 200);
            layout.add(radialLayOut);
            layout.add(new prefuse.action.RepaintAction());
            // A Display is built on the visualization before the layout runs. The reference is not
            // kept.
            new prefuse.Display(vis);
            vis.putAction("layout", layout);
            // prefuse runs actions through its activity scheduler, not on this thread. That is why
            // the wait below is needed before positions are read.
            vis.run("draw");
            vis.run("layout");
            waitTillFindCellPosition(vis);
            // Shift all nodes so that no coordinate is negative
            Iterator it = vis.getGroup("graph.nodes").tuples();
            // Both offsets start at 0, so only negative minimum coordinates change them. For
            // example, with a minimum x of -130 and a minimum y of 40, addX becomes -130 and addY
            // stays 0. A node at (-130, 40) then gets xVal 25.0 and yVal 65.0.
            double addX = 0.0, addY = 0.0;
            while (it.hasNext()) {
                prefuse.visual.VisualItem item = (prefuse.visual.VisualItem) it.next();
                double x = item.getX();
                double y = item.getY();
                if (x < addX) {
                    addX = x;
                }
                if (y < addY) {
                    addY = y;
                }
            }
            it = vis.getGroup("graph.nodes").tuples();
            while (it.hasNext()) {
                prefuse.visual.VisualItem item = (prefuse.visual.VisualItem) it.next();
                Long.valueOf(item.getLong("entityid"));
                item.getString("name");

                // getLong returns a primitive long that is autoboxed to Long, which matches the
                // Long keys of entIdToPropsMap.
                Properties prop = entIdToPropsMap.get(item.getLong("entityid"));
                // A margin of 25 is added after the shift. Values are stored as double strings
                // such as "25.0".
                prop.setProperty("xVal", ((item.getX() - addX) + 25) + "");
                prop.setProperty("yVal", ((item.getY() - addY) + 25) + "");
            }
            // The list holds every Properties object in the map, including any entity that was
            // skipped from the graph and so has no xVal or yVal.
            List respList = new ArrayList();
            respList.addAll(entIdToPropsMap.values());
            return respList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Waits up to about a minute for the layout to place the first nodes
    public static void waitTillFindCellPosition(prefuse.Visualization vis) {
        // Polls up to 60 times with a one-second sleep in between, so it waits at most about a
        // minute. It returns early when the group has no nodes, or when the first or second node
        // has both a non-zero x and a non-zero y.
        try {
            for (int i = 0; i < 60; i++) {
                Iterator it = vis.getGroup("graph.nodes").tuples();
                if (!it.hasNext()) {
                    return;
                }
                prefuse.visual.VisualItem item = (prefuse.visual.VisualItem) it.next();
                double x = item.getX();
                double y = item.getY();

                // Both coordinates must be non-zero. A node placed exactly on an axis, such as (0,
                // 80), still counts as unplaced, so the loop checks the second node and sleeps if
                // that one is unplaced too.
                if (x != 0.0 && y != 0.0) {
                    return;
                }
                if (it.hasNext()) {
                    prefuse.visual.VisualItem secItem = (prefuse.visual.VisualItem) it.next();
                    double x1 = secItem.getX();
                    double y1 = secItem.getY();
                    if (x1 != 0.0 && y1 != 0.0) {
                        return;
                    }
                }
                Thread.sleep(1000);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the detail map for one server, found by MO name. When there is no XenServerProps row,
     * or on failure, the map comes back empty or partly filled. CPUCORES uses the same
     * text-after-"@" rule as getXenServerList.
     */
    public Map getXenServerDetails(String moName) {
        Map serverMap = new HashMap();
        try {
            DataObject serverDO = XenDBUtil.getInstance().getXenServerDetailsDO(moName);
            Row serverRow = serverDO.getRow("XenServerProps");
            Map<Long, String> poolMap = getmasterIDvsPoolName();
            if (serverRow != null) {
                Row entityRow = serverDO.getRow("XenEntityMOMap", serverRow);
                serverMap.put("UUID", entityRow.get("UUID"));
                serverMap.put("BUILD_NO", serverRow.get("BUILD_NO"));
                serverMap.put("PRODUCT_VERSION", serverRow.get("PRODUCT_VERSION"));
                serverMap.put("POWER_ON_MODE", serverRow.get("POWER_ON_MODE"));
                serverMap.put("IS_ENABLED", serverRow.get("IS_ENABLED"));
                serverMap.put("CPU_SPEED_MHZ", serverRow.get("CPU_SPEED_MHZ"));
                serverMap.put("CPU_MODEL", serverRow.get("CPU_MODEL"));
                String cpuModel = serverRow.get("CPU_MODEL").toString();
                int len = cpuModel.lastIndexOf("@");
                serverMap.put("CPUCORES", ((Integer) serverRow.get("CPU_CORES")) + " x " + cpuModel.substring((len + 1)));
                long totalMem = (Long) serverRow.get("TOTAL_MEM_MB");
                // Memory over 1023 MB is shown in whole GB by integer division, and anything else
                // in MB. For example, 16384 gives "16 GB", 1500 gives "1 GB", and 1023 gives "1023
                // MB".
                serverMap.put("TOTAL_MEMORY", (totalMem > 1023 ? ((totalMem) / (1024)) + " GB" : totalMem + " MB"));
                serverMap.put("NIC_COUNT", serverRow.get("PIF_COUNT"));
                serverMap.put("UP_TIME", serverRow.get("UP_TIME"));
                serverMap.put("IS_MASTER", serverRow.get("IS_MASTER"));
                serverMap.put("LASTUPDATEDTIME", serverRow.get("LASTUPDATEDTIME"));
                serverMap.put("POOLNAME", poolMap.get((Long) entityRow.get("MASTER_ID")));
                serverMap.put("ENTITYNAME", entityRow.get("ENTITY_NAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serverMap;
    }

    /**
     * Builds the detail map for one VM, found by MO name. It adds the host's MO name and display
     * name from a join query, and the pool name from the VM's MASTER_ID. TOTAL_MEM uses the same
     * GB/MB rule as the server details.
     */
    public Map getXenVMDetails(String moName) {
        Map vmMap = new HashMap();
        try {
            DataObject vmDO = XenDBUtil.getInstance().getXenVMDetailsDO(moName);
            Row vmRow = vmDO.getRow("XenVMProps");
            if (vmRow != null) {
                Row entityRow = vmDO.getRow("XenEntityMOMap", vmRow);
                vmMap.put("UUID", entityRow.get("UUID"));
                vmMap.put("POWER_STATE", vmRow.get("POWER_STATE"));
                vmMap.put("OSNAME", vmRow.get("OSNAME"));
                vmMap.put("TOOLS_STATUS", vmRow.get("TOOLS_STATUS"));
                vmMap.put("KERNEL_PATH", vmRow.get("KERNEL_PATH"));
                vmMap.put("NO_OF_VCPUS", vmRow.get("NO_OF_VCPUS"));
                vmMap.put("MAX_VCPUS", vmRow.get("MAX_VCPUS"));
                vmMap.put("MAX_DYNAMIC_MEM_MB", vmRow.get("MAX_DYNAMIC_MEM_MB"));
                vmMap.put("MAX_STATIC_MEM_MB", vmRow.get("MAX_STATIC_MEM_MB"));
                vmMap.put("MEM_OVERHEAD_MB", vmRow.get("MEM_OVERHEAD_MB"));
                long totalMem = (Long) vmRow.get("TOTAL_MEM_MB");
                vmMap.put("TOTAL_MEM", (totalMem > 1023 ? ((totalMem) / (1024)) + " GB" : totalMem + " MB"));
                vmMap.put("VNIC_COUNT", vmRow.get("VIF_COUNT"));
                vmMap.put("UP_TIME", vmRow.get("UP_TIME"));
                vmMap.put("LASTUPDATEDTIME", vmRow.get("LASTUPDATEDTIME"));
                vmMap.put("ENTITYNAME", entityRow.get("ENTITY_NAME"));

                Row serverMapRow = vmDO.getRow("XenVMToHostMap", vmRow);
                if (serverMapRow != null) {
                    long serverID = (Long) serverMapRow.get("XENSERVER_ID");
                    // The VM's XENSERVER_ID is matched against XenEntityMOMap.ENTITY_ID. Server
                    // IDs and entity IDs share values, so this finds the host's ManagedObject.
                    String qry = "SELECT ManagedObject.NAME,ManagedObject.DISPLAYNAME from ManagedObject JOIN XenEntityMOMap ON ManagedObject.MOID=XenEntityMOMap.MOID WHERE XenEntityMOMap.ENTITY_ID=" + serverID;
                    ResultSet rs = null;
                    try {
                        rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(qry));
                        if (rs.next()) {
                            vmMap.put("HOSTNAME", rs.getString(1));
                            vmMap.put("HOSTDISPLAYNAME", rs.getString(2));
                        }
                    } finally {
                        // The result set is closed only if the query returned one. A query
                        // exception then goes to the outer catch, and POOLNAME is not filled.
                        if (rs != null) {
                            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
                        }
                    }

                }

                Map<Long, String> poolMap = getmasterIDvsPoolName();
                vmMap.put("POOLNAME", poolMap.get((Long) entityRow.get("MASTER_ID")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vmMap;
    }

    /**
     * Returns -1 when the MO has no XenServerProps row or the lookup fails. Callers must treat -1
     * as "not found".
     */
    public long getXenServerID(String moName) {
        long serverID = -1;
        try {
            DataObject serverDO = XenDBUtil.getInstance().getXenServerDetailsDO(moName);
            Row serverRow = serverDO.getRow("XenServerProps");
            if (serverRow != null) {
                serverID = (Long) serverRow.get("XENSERVER_ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serverID;
    }

    /**
     * Returns -1 when the MO has no XenVMProps row or the lookup fails.
     */
    public long getXenVMID(String moName) {
        long vmID = -1;
        try {
            DataObject vmDO = XenDBUtil.getInstance().getXenVMDetailsDO(moName);
            Row vmRow = vmDO.getRow("XenVMProps");
            if (vmRow != null) {
                vmID = (Long) vmRow.get("VM_ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vmID;
    }

    /**
     * Lists the VMs on one server. This includes VMs without a ManagedObject row, which only get a
     * DISPLAYNAME from the entity name. STATUS here is an icon-class tag followed by the status
     * color text, not the image tag used in getXenVMList. VIRTUAL_TYPE is always "Xen-VM".
     */
    public List<Map> getVMListForServer(long serverID) {
        List<Map> vmList = new ArrayList<>();
        try {
            DataObject vmDO = XenDBUtil.getInstance().getXenServerVMDO(Long.valueOf(serverID));
            Iterator<Row> vmItr = vmDO.getRows("XenVMProps");
            while (vmItr.hasNext()) {
                Row vmRow = vmItr.next();
                Row entityRow = vmDO.getRow("XenEntityMOMap", vmRow);
                Row moRow = vmDO.getRow("ManagedObject", entityRow);
                Row topoRow = vmDO.getRow("TopoObject", moRow);
                Map vmMap = new HashMap();

                vmMap.put("VM_ID", vmRow.get("VM_ID"));
                vmMap.put("POWER_STATE", vmRow.get("POWER_STATE"));
                vmMap.put("TOOLS_STATUS", vmRow.get("TOOLS_STATUS"));
                vmMap.put("OSNAME", vmRow.get("OSNAME"));
                vmMap.put("KERNEL_PATH", vmRow.get("KERNEL_PATH"));
                vmMap.put("NO_OF_VCPUS", vmRow.get("NO_OF_VCPUS"));
                vmMap.put("MAX_VCPUS", vmRow.get("MAX_VCPUS"));
                vmMap.put("MAX_DYNAMIC_MEM_MB", vmRow.get("MAX_DYNAMIC_MEM_MB"));
                vmMap.put("MAX_STATIC_MEM_MB", vmRow.get("MAX_STATIC_MEM_MB"));
                vmMap.put("MEM_OVERHEAD_MB", vmRow.get("MEM_OVERHEAD_MB"));
                vmMap.put("MEM_TARGET_MB", vmRow.get("MEM_TARGET_MB"));
                vmMap.put("TOTAL_MEM_MB", vmRow.get("TOTAL_MEM_MB"));
                vmMap.put("UP_TIME", vmRow.get("UP_TIME"));
                vmMap.put("LASTUPDATEDTIME", vmRow.get("LASTUPDATEDTIME"));
                vmMap.put("VIRTUAL_TYPE", "Xen-VM");
                if (moRow != null) {
                    vmMap.put("NAME", moRow.get("NAME"));
                    vmMap.put("DISPLAYNAME", moRow.get("DISPLAYNAME"));
                    vmMap.put("IPADDRESS", topoRow.get("IPADDRESS"));

                    int status = (Integer) moRow.get("STATUS");
                    String statusStr = "<i class='icon-status" + status + "'></i>&nbsp;" + OpManagerObject.getStatusColor(status);
                    vmMap.put("STATUS", statusStr);
                } else {
                    vmMap.put("DISPLAYNAME", entityRow.get("ENTITY_NAME"));
                }
                // Any non-zero MARKFORDELETE is reported as IS_ORPHANED "true". A null value
                // throws on unboxing and ends the loop.
                int isOrphaned = (Integer) vmRow.get("MARKFORDELETE");
                if (isOrphaned != 0) {
                    vmMap.put("IS_ORPHANED", "true");
                } else {
                    vmMap.put("IS_ORPHANED", "false");
                }
                vmList.add(vmMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vmList;
    }

    /**
     * Lists the repositories attached to one server, with the same MB-to-GB rounding as
     * getXenSRList, but without host counts, status or pool name.
     */
    public List<Map> getSRListForServer(long serverID) {
        List<Map> srList = new ArrayList<>();
        try {
            DataObject srDO = XenDBUtil.getInstance().getSRListForServerDO(serverID);
            Iterator<Row> srItr = srDO.getRows("XenSRProps");
            while (srItr.hasNext()) {
                Row srRow = srItr.next();
                Row entityRow = srDO.getRow("XenEntityMOMap", srRow);
                Map srMap = new HashMap();
                long srID = (Long) srRow.get("SR_ID");
                srMap.put("UUID", entityRow.get("UUID"));
                srMap.put("NAME", entityRow.get("ENTITY_NAME"));
                srMap.put("TYPE", srRow.get("TYPE"));
                srMap.put("CONTENT_TYPE", srRow.get("CONTENT_TYPE"));
                srMap.put("IS_SHARED", srRow.get("IS_SHARED"));
                long phisicalSize = (Long) srRow.get("PHYSICAL_SIZE_MB");
                srMap.put("PHYSICAL_SIZE_GB", (phisicalSize > 0) ? (phisicalSize / 1024) : 0l);
                long pysicalUtil = (Long) srRow.get("PHYSICAL_UTIL_MB");
                srMap.put("PHYSICAL_UTIL_GB", (pysicalUtil > 0) ? (pysicalUtil / 1024) : 0l);
                srMap.put("CURRENTLY_ATTACHED", srRow.get("CURRENTLY_ATTACHED"));
                srMap.put("DISK_COUNT", srRow.get("VDI_COUNT"));
                srList.add(srMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return srList;
    }

    /**
     * Copies each physical interface row for the server into a map. It adds no joins and no
     * derived fields.
     */
    public List<Map> getPIFListForServer(long serverID) {
        List<Map> pifList = new ArrayList<>();
        try {
            DataObject pifDO = XenDBUtil.getInstance().getPIFListForServerDO(serverID);
            Iterator<Row> pifItr = pifDO.getRows("XenServerPIFProps");
            while (pifItr.hasNext()) {
                Row pifRow = pifItr.next();
                Map pifMap = new HashMap();
                pifMap.put("UUID", pifRow.get("UUID"));
                pifMap.put("DEVICE", pifRow.get("DEVICE"));
                pifMap.put("MAC_ADDRESS", pifRow.get("MAC_ADDRESS"));
                pifMap.put("IP_ADDRESS", pifRow.get("IP_ADDRESS"));
                pifMap.put("MTU", pifRow.get("MTU"));
                pifMap.put("CURRENTLY_ATTACHED", pifRow.get("CURRENTLY_ATTACHED"));
                pifMap.put("IS_PHYSICAL", pifRow.get("IS_PHYSICAL"));
                pifMap.put("IS_MANAGEMENT", pifRow.get("IS_MANAGEMENT"));
                pifList.add(pifMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pifList;
    }

    /**
     * Copies each virtual disk row for the VM from XenSRVDIProps. Sizes are kept in MB as stored.
     */
    public List<Map> getVDiskListForVM(long vmID) {
        List<Map> vsrList = new ArrayList<>();
        try {
            DataObject vsrDO = XenDBUtil.getInstance().getVDiskListForVMDO(vmID);
            Iterator<Row> vsrItr = vsrDO.getRows("XenSRVDIProps");
            while (vsrItr.hasNext()) {
                Row vsrRow = vsrItr.next();
                Map vsrMap = new HashMap();
                vsrMap.put("UUID", vsrRow.get("UUID"));
                vsrMap.put("NAME", vsrRow.get("NAME"));
                vsrMap.put("LOCATION", vsrRow.get("LOCATION"));
                vsrMap.put("MANAGED", vsrRow.get("MANAGED"));
                vsrMap.put("VIRTUAL_SIZE_MB", vsrRow.get("VIRTUAL_SIZE_MB"));
                vsrMap.put("PHYSICAL_UTIL_MB", vsrRow.get("PHYSICAL_UTIL_MB"));
                vsrMap.put("SHARABLE", vsrRow.get("SHARABLE"));
                vsrMap.put("TYPE", vsrRow.get("TYPE"));
                vsrList.add(vsrMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vsrList;
    }

    /**
     * Copies each virtual interface row for the VM. It returns an empty list when there are none
     * or on failure.
     */
    public List<Map> getVIFListForVM(long vmID) {
        List<Map> vifList = new ArrayList<>();
        try {
            DataObject vifDO = XenDBUtil.getInstance().getVIFListForVMDO(vmID);
            Iterator<Row> vifItr = vifDO.getRows("XenVMVIFProps");
            while (vifItr.hasNext()) {
                Row vifRow = vifItr.next();
                Map vifMap = new HashMap();
                vifMap.put("UUID", vifRow.get("UUID"));
                vifMap.put("DEVICE", vifRow.get("DEVICE"));
                vifMap.put("MAC_ADDRESS", vifRow.get("MAC_ADDRESS"));
                vifMap.put("MTU", vifRow.get("MTU"));
                vifMap.put("CURRENTLY_ATTACHED", vifRow.get("CURRENTLY_ATTACHED"));
                vifList.add(vifMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vifList;
    }

    /**
     * Returns the ManagedObject NAME for an entity ID. It returns null when the entity is unknown,
     * has no ManagedObject row, or the lookup fails.
     */
    public static String getEntityMOName(Long entId) {
        try {
            DataObject entDO = XenDBUtil.getInstance().getXenMOEntityDO(entId);
            if (entDO == null || entDO.isEmpty()) {
                return null;
            }

            Iterator rs = entDO.getRows("ManagedObject");
            if (!rs.hasNext()) {
                return null;
            }
            Row r = (Row) rs.next();
            return (String) r.get("NAME");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Passes clearReportServer as false, so the matching polls are removed rather than detached.
     */
    public static void clearMOMappings(Long entId, boolean updtMoid) {
        clearMOMappings(entId, updtMoid, Boolean.FALSE);
    }

    /**
     * Finds the "XenService" polled data whose parent is the entity's MO. Each poll is either
     * removed, or, when clearReportServer is true, left in place but with no owner, an empty
     * reporting server and inactive. With updtMoid, the entity's MOID is then set to -6. MO
     * default parameters are refreshed last. Nothing happens when the entity has no MO name.
     */
    @SuppressWarnings("unchecked")
    public static void clearMOMappings(Long entId, boolean updtMoid, boolean clearReportServer) {
        try {
            String moName = getEntityMOName(entId);
            if (moName == null) {
                return;
            }
            PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            Properties match = new Properties();
            match.setProperty("parentObj", moName);
            match.setProperty("protocol", "XenService");
            // Matches polls on both parentObj and protocol, so polls of other protocols on the
            // same MO are untouched.
            Vector<PolledData> pdKeys = (Vector<PolledData>) (pollAPI.getObjects("PolledData", match));
            if (pdKeys != null) {
                for (PolledData pd : pdKeys) {
                    // Each poll is handled in its own try, so one failure does not stop the
                    // cleanup of the rest.
                    try {
                        if (!clearReportServer) {
                            pollAPI.removePoll(pd.getKey());
                        } else {
                            pd.setOwnerName(null);
                            pd.setReportingServer("");
                            pd.setActive(false);
                            pollAPI.modifyPoll(pd, Boolean.TRUE);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            if (updtMoid) {
                XenDBUtil.getInstance().updateEntityMoid(entId, -6L);
            }
            VirtualizationUtil.updateEntityMODefParams(moName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves an MO's master MO name. It reads MASTER_ID from the first XenEntityMOMap row for
     * the MO and passes it to getEntityMOName. It returns null when there is no row or no master,
     * or on failure.
     */
    public static String getXenEntityMasterMO(String moName) {
        try {
            DataObject entDO = XenDBUtil.getInstance().getXenMOEntityDO(moName);
            if (entDO == null || entDO.isEmpty()) {
                return null;
            }
            Long masterId = null;
            Iterator rs = entDO.getRows("XenEntityMOMap");
            if (rs.hasNext()) {
                Row r = (Row) rs.next();
                masterId = (Long) r.get("MASTER_ID");
            }
            if (masterId == null) {
                return null;
            }
            return getEntityMOName(masterId);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Maps a Xen VM entity to a monitored device at the given address. The entity must have a
     * negative MOID. Discovery runs once to create or find the device, the entity's MOID is
     * updated, and discovery runs again with the VM properties. It returns "result"
     * ("true"/"false") and a localized "status". The audit is prepared as a failure and switched
     * to success only when the MOID update succeeds. Every return path after the audit setup
     * writes one audit entry.
     */
    public Map<String, String> mapVMWithMO(String ipAddress, Long entityId, String[] selCredentials, String netmask) throws Exception {
        // Only a null or blank netmask is replaced. A given netmask is used as passed.
        if (!VirtualizationUtil.isNullOrBlank(netmask)) {
        } else {
            netmask = "255.255.255.0";
        }
        Map<String, String> rsltMap = new HashMap<String, String>();
        Map auditOperation = OpManagerServerUtil.auditOperations;
        Properties auditProps = new Properties();
        String entNameForAudit = ipAddress;
        // When the entity's master is known, its MOID becomes the audit record's MOID.
        Map<String, String> masterDetails = XenDBUtil.getInstance().getEntityMasterMOID(entityId);
        if (masterDetails != null && !masterDetails.isEmpty()) {
            String parentMoid = masterDetails.get("MasterMOID");
            auditProps.put("MOID", parentMoid);
        }
        auditProps.put("TIME", System.currentTimeMillis() + "");
        auditProps.put("LEVEL", 3);
        auditProps.put("OPERATIONID", auditOperation.get("webclient.audit.xen.map.failure") + "");
        auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.xen.map.failure") + " " + entNameForAudit);
        String resolvedIP = ipAddress;
        // A value that is not already an IP address is resolved with WatchUtil.getIP. If the
        // result is still not a valid IP, the method fails with the "not reachable" message and
        // discovery never runs.
        if (!VirtualizationUtil.isValidIPAddress(ipAddress)) {
            resolvedIP = WatchUtil.getIP(ipAddress);

            if (!VirtualizationUtil.isValidIPAddress(resolvedIP)) {
                rsltMap.put("result", "false");
                rsltMap.put("status", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notreachable"), new Object[]{ipAddress}));
                AuditUtil.getInstance().auditEntry(auditProps);
                return rsltMap;
            }
        }
        // An empty VM DataObject means the entity is gone, which is reported with the stale-VM
        // message.
        DataObject vmDO = XenDBUtil.getInstance().getXenVMEntityDO(entityId);
        if (vmDO.isEmpty()) {
            rsltMap.put("result", "false");
            rsltMap.put("status", NmsUtil.GetString("webclient.virtual.vm.stale"));
            AuditUtil.getInstance().auditEntry(auditProps);
            return rsltMap;
        }
        String displayName = null;
        Iterator iter = vmDO.getRows("XenEntityMOMap");
        // The -4 default is negative, so a VM entity without a ManagedObject row takes the
        // discovery branch below.
        Long existMoid = -4L;
        String existMOName = null;
        Row eR = null;
        String osType = null;
        if (iter.hasNext()) {
            eR = (Row) iter.next();
            displayName = (String) eR.get("ENTITY_NAME");
            Row moRow = vmDO.getRow("ManagedObject", eR);
            if (moRow != null) {
                existMoid = (Long) moRow.get("MOID");
                existMOName = (String) moRow.get("NAME");
            }
            Row vmRow = vmDO.getRow("XenVMProps", eR);
            if (vmRow != null) {
                osType = (String) vmRow.get("OSNAME");
            }
        } else {
            rsltMap.put("result", "false");
            rsltMap.put("status", NmsUtil.GetString("webclient.virtual.vm.stale"));
            AuditUtil.getInstance().auditEntry(auditProps);
            return rsltMap;
        }
        Map updateProps = new HashMap();
        updateProps.put("updtObject", Boolean.FALSE);
        boolean moUpdated = Boolean.FALSE;
        // Only entities whose MOID is negative are mapped. A VM that already has an MO gets the
        // "already monitored" message naming that MO.
        if (existMoid < 0) {
            // The first discovery call runs with updtObject false. Its result map supplies moID,
            // name, result, message and alreadyExist.
            Map discoveryResult = VirtualizationUtil.discoverDevice(displayName, resolvedIP, selCredentials, netmask, updateProps);
            Long newMoid = (Long) discoveryResult.get("moID");
            String newMOName = (String) discoveryResult.get("name");
            boolean discRes = ((Boolean) discoveryResult.get("result")).booleanValue();
            if (newMOName == null || !discRes) {
                rsltMap.put("result", "false");
                rsltMap.put("status", (String) discoveryResult.get("message"));
                AuditUtil.getInstance().auditEntry(auditProps);
                return rsltMap;
            }
            // The discovered device must not already be mapped to any virtual server. Otherwise
            // the VM would share one MO with another entity.
            if (VirtualizationUtil.isDeviceMappedToAnyVirtualServer(newMoid)) {
                rsltMap.put("result", "false");
                rsltMap.put("status", NmsUtil.GetString("webclient.virtual.vm.ip.duplicate"));
                AuditUtil.getInstance().auditEntry(auditProps);
                return rsltMap;
            }
            // The entity's new MOID is written first, and moUpdated is set only when that write
            // succeeds. The remaining steps prepare updateProps for the second discovery call:
            // updtObject is removed, justUpdt is set, and the category, type and OS are added.
            try {
                XenDBUtil.getInstance().updateEntityMoid(entityId, newMoid);
                moUpdated = Boolean.TRUE;
                VirtualDeviceCacheHandler.getInstance().addXenDevDOToCache(vmDO, newMoid);
                updateProps.put("devCategory", "Server");
                updateProps.put("virtualType", "Xen-VM");
                updateProps.put("isVIDiscovery", Boolean.FALSE);
                updateProps.remove("updtObject");
                updateProps.put("justUpdt", Boolean.TRUE);
                // The VM's entity name is passed as the display name only when discovery created a
                // new device, so an existing device keeps its own name.
                if (discoveryResult.get("alreadyExist") == Boolean.FALSE && displayName != null) {
                    updateProps.put("displayName", displayName);
                }
                if (osType != null) {
                    updateProps.put("osType", osType);
                }
                rsltMap.put("result", "true");
                rsltMap.put("status", MessageFormat.format(NmsUtil.GetString("webclient.virtual.vm.monitor.success"), displayName, ipAddress));
                auditProps.put("OPERATIONID", auditOperation.get("webclient.audit.xen.map.success") + "");
                auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.xen.map.success") + " " + entNameForAudit);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The second discovery call runs whether or not the MOID update succeeded. Only on
            // success is the MO type set to XenVirtualMachine and the adaptive threshold details
            // added for the new MO.
            VirtualizationUtil.discoverDevice(displayName, resolvedIP, selCredentials, netmask, updateProps);
            if (moUpdated) {
                VirtualizationUtil.applyMOType(newMOName, "XenVirtualMachine", null, null, true);
                AdaptiveThresholdDBUtil.getInstance().addNewATPDsToATDetails(newMOName);
            } else {
                rsltMap.put("result", "false");
                rsltMap.put("status", MessageFormat.format(NmsUtil.GetString("webclient.virtual.vm.monitor.failed"), displayName, ipAddress));
            }
        } else {
            rsltMap.put("result", "false");
            rsltMap.put("status", MessageFormat.format(NmsUtil.GetString("webclient.virtual.vm.monitor.exists"), existMOName));
        }
        // Audits either the success details switched in above, or the original failure details.
        AuditUtil.getInstance().auditEntry(auditProps);
        return rsltMap;
    }

    /**
     * Stops monitoring a Xen VM entity. The entity must be a VirtualMachine, and either have an MO
     * or be marked for delete. Orphaned VMs have their entity rows deleted, and other VMs get MOID
     * -5. When an MO exists, its default parameters are refreshed, the device is removed from the
     * virtual device cache and its XenService polls are removed. A missing entity returns a
     * failure without an audit entry; every other path audits once.
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> unMapEntity(Long entityId) throws Exception {
        Map<String, String> rsltMap = new HashMap<String, String>();

        Properties auditProps = new Properties();
        Map auditOperation = OpManagerServerUtil.auditOperations;
        String entNameForAudit = "";
        // The entity name for the audit text comes from the master details lookup and stays ""
        // when that lookup finds nothing.
        Map<String, String> masterDetails = XenDBUtil.getInstance().getEntityMasterMOID(entityId);
        if (masterDetails != null && !masterDetails.isEmpty()) {
            String parentMoid = masterDetails.get("MasterMOID");
            entNameForAudit = masterDetails.get("EntityName");
            auditProps.put("MOID", parentMoid);
        }
        auditProps.put("TIME", System.currentTimeMillis() + "");
        auditProps.put("LEVEL", 3);
        auditProps.put("OPERATIONID", auditOperation.get("webclient.audit.xen.unmap.failure") + "");
        auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.xen.unmap.failure") + " " + entNameForAudit);

        DataObject vmDO = XenDBUtil.getInstance().getXenVMEntityDO(entityId);
        if (vmDO.isEmpty()) {
            rsltMap.put("status", NmsUtil.GetString("webclient.virtual.vm.monitor.stop.failed"));
            rsltMap.put("result", "false");
            return rsltMap;
        }
        String entityMO = null;
        Long devMOID = -1L;
        Iterator entIter = vmDO.getRows("XenEntityMOMap");
        int isOrphanedVM = 0;
        if (entIter.hasNext()) {
            Row r = (Row) entIter.next();
            String eType = (String) r.get("ENTITY_TYPE");
            // Only VirtualMachine entities can be unmapped. Hosts and other types fail here.
            if (!eType.equals("VirtualMachine")) {
                rsltMap.put("status", NmsUtil.GetString("webclient.virtual.vm.monitor.stop.failed"));
                rsltMap.put("result", "false");
                AuditUtil.getInstance().auditEntry(auditProps);
                return rsltMap;
            }
            Row moRow = vmDO.getRow("ManagedObject", r);
            if (moRow != null) {
                entityMO = (String) moRow.get("NAME");
                devMOID = (Long) moRow.get("MOID");
            }

            Row vmRow = vmDO.getRow("XenVMProps", r);
            if (vmRow != null) {
                isOrphanedVM = (Integer) vmRow.get("MARKFORDELETE");
            }
        }
        // A VM that is neither monitored nor marked for delete has nothing to unmap, so it fails
        // with the "no IP" message.
        if (entityMO == null && isOrphanedVM == 0) {
            rsltMap.put("status", NmsUtil.GetString("webclient.virtual.vm.noip"));
            rsltMap.put("result", "false");
            AuditUtil.getInstance().auditEntry(auditProps);
            return rsltMap;
        }

        // A VM marked for delete loses its XenEntityMOMap rows entirely. A live VM keeps its row
        // and only has its MOID set to -5.
        if (isOrphanedVM != 0) {
            VirtualizationUtil.deleteEntityIdDetails("XenEntityMOMap", "ENTITY_ID", entityId);
        } else {
            XenDBUtil.getInstance().updateEntityMoid(entityId, -5L);
        }

        // An orphaned VM that never had an MO has no polls or cache entry to clear, so it reports
        // success here.
        if (isOrphanedVM == 1 && entityMO == null) {
            rsltMap.put("result", "true");
            rsltMap.put("status", NmsUtil.GetString("webclient.virtual.vm.monitor.stop.success"));
            auditProps.put("OPERATIONID", auditOperation.get("webclient.audit.xen.unmap.success") + "");
            auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.xen.unmap.success") + " " + entNameForAudit);
            AuditUtil.getInstance().auditEntry(auditProps);
            return rsltMap;
        }
        VirtualizationUtil.updateEntityMODefParams(entityMO);
        VirtualDeviceCacheHandler.getInstance().removeXenDevice(devMOID);

        // Removes every "XenService" poll whose parent is the VM's MO. A failure on one poll is
        // printed and the rest are still removed.
        Properties match = new Properties();
        match.setProperty("parentObj", entityMO);
        match.setProperty("protocol", "XenService");
        PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
        Vector<PolledData> pdKeys = (Vector<PolledData>) (pollAPI.getObjects("PolledData", match));
        if (pdKeys != null) {
            for (PolledData pd : pdKeys) {
                try {
                    pollAPI.removePoll(pd.getKey());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        rsltMap.put("result", "true");
        rsltMap.put("status", NmsUtil.GetString("webclient.virtual.vm.monitor.stop.success"));
        auditProps.put("OPERATIONID", auditOperation.get("webclient.audit.xen.unmap.success") + "");
        auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.xen.unmap.success") + " " + entNameForAudit);
        AuditUtil.getInstance().auditEntry(auditProps);
        return rsltMap;
    }

    /**
     * Builds the left-tab summary. It fills four arrays of small maps, each with Count "1", a
     * Status and for most a Label, under the keys "XenServers", "Virtual Machines", "Xen Pools"
     * and "Storage Repositories". Exceptions propagate to the caller.
     */
    public Map getXenLeftTabDetails(HttpServletRequest request) throws Exception {
        Map toReturn = new HashMap();
        DataObject xenServersDO = XenDBUtil.getInstance().getXenMOEntitiesDO(request);
        ArrayList<Map> xenList = new ArrayList<Map>();
        ArrayList<Map> xenVMList = new ArrayList<Map>();
        ArrayList<Map> xenPoolList = new ArrayList<Map>();
        ArrayList<Map> entDtList = new ArrayList<Map>();
        // When no MO-mapped entities come back, the server, VM and pool arrays stay empty, but the
        // repository section further down still runs.
        if (xenServersDO == null || xenServersDO.isEmpty()) {
        } else {
            Iterator<Row> xenIter = xenServersDO.getRows("XenEntityMOMap");
            while (xenIter.hasNext()) {
                Row eRow = xenIter.next();
                Row eMoRow = xenServersDO.getRow("ManagedObject", eRow);
                Map im = new HashMap();
                // Each HostSystem or VirtualMachine entity contributes its MO status number as a
                // string, plus the severity name as its Label. Other entity types are counted
                // nowhere.
                im.put("Status", ((Integer) eMoRow.get("STATUS")).toString());
                im.put("Count", "1");
                im.put("Label", SeverityInfo.getInstance().getName(((Integer) eMoRow.get("STATUS")).intValue()));
                String eType = (String) eRow.get("ENTITY_TYPE");
                if ("HostSystem".equals(eType)) {
                    xenList.add(im);
                } else if ("VirtualMachine".equals(eType)) {
                    xenVMList.add(im);
                }
            }
            // Pools and repositories are added only outside MSP central mode, or when no customer
            // is selected (no request, no selCustomerID, or "-1"), because they are not tied to
            // one customer.
            if (!NmsUtil.isMSPCentral || request == null || request.getParameter("selCustomerID") == null || request.getParameter("selCustomerID").equals("-1")) {
                DataObject pools = XenDBUtil.getInstance().getPoolNamesDO();
                Iterator<Row> poolItr;
                if ((pools == null || pools.isEmpty())) {
                } else {
                    int poolCount = pools.size("XenEntityMOMap");
                    poolItr = pools.getRows("XenEntityMOMap");

                    while (poolItr.hasNext()) {
                        Row poolRow = poolItr.next();
                        Map im = new HashMap();
                        // Pools have no status of their own, so each one is always listed with
                        // Status "5".
                        im.put("Status", "5");
                        im.put("Count", "1");
                        xenPoolList.add(im);
                    }
                }
            }
            // With no HostSystem entities, the method returns here, so the repository array is
            // always empty in that case.
            if (xenList.size() <= 0) {
                toReturn.put("XenServers", xenList.toArray());
                toReturn.put("Virtual Machines", xenVMList.toArray());
                toReturn.put("Xen Pools", xenPoolList.toArray());
                toReturn.put("Storage Repositories", entDtList.toArray());
                return toReturn;
            }
        }

        if (!NmsUtil.isMSPCentral || request == null || request.getParameter("selCustomerID") == null || request.getParameter("selCustomerID").equals("-1")) {
            DataObject nonMOEntities = XenDBUtil.getInstance().getXenSRListDO();
            if (nonMOEntities == null || nonMOEntities.isEmpty()) {
            } else {
                int srCount = nonMOEntities.size("XenEntityMOMap");
                Iterator<Row> entIter = nonMOEntities.getRows("XenEntityMOMap");
                while (entIter.hasNext()) {
                    Row dtRow = entIter.next();
                    Row srRow = nonMOEntities.getRow("XenSRProps", dtRow);
                    // Attached repositories get Status "5" and Label "Attached", and detached ones
                    // get "1" and "Detached". A null attachment flag throws on unboxing and
                    // propagates.
                    boolean isAttached = (Boolean) srRow.get("CURRENTLY_ATTACHED");
                    Map im = new HashMap();
                    if (isAttached) {
                        im.put("Status", "5");
                        im.put("Label", "Attached");
                    } else {
                        im.put("Status", "1");
                        im.put("Label", "Detached");
                    }
                    im.put("Count", "1");
                    entDtList.add(im);
                }
            }
        }
        toReturn.put("XenServers", xenList.toArray());
        toReturn.put("Virtual Machines", xenVMList.toArray());
        toReturn.put("Xen Pools", xenPoolList.toArray());
        toReturn.put("Storage Repositories", entDtList.toArray());
        return toReturn;
    }

    /**
     * Lists every pool with its master host name, host and VM counts and a fixed Status of 5. An
     * exception stops the loop and returns the pools built so far.
     */
    public List<Map> getServerPools() {
        List<Map> poolList = new ArrayList<>();
        try {
            DataObject poolDO = XenDBUtil.getInstance().getPoolNamesDO();
            Iterator<Row> poolItr = poolDO.getRows("XenEntityMOMap");
            while (poolItr.hasNext()) {
                Row poolRow = poolItr.next();
                Map poolMap = new HashMap();
                long poolID = (Long) poolRow.get("ENTITY_ID");
                long masteID = (Long) poolRow.get("MASTER_ID");

                // The master's entity row is fetched once per pool and supplies both the master
                // name and the fallback pool name.
                DataObject hostDO = XenDBUtil.getInstance().getMasterByID(masteID);
                Row hostRow = hostDO.getRow("XenEntityMOMap");

                poolMap.put("MASTER_ID", masteID);
                // An unnamed pool is named after its master. For example, master "hostA" gives the
                // deviceName "hostA_Pool".
                if (poolRow.get("ENTITY_NAME") != null && (!poolRow.get("ENTITY_NAME").equals(""))) {
                    poolMap.put("deviceName", poolRow.get("ENTITY_NAME"));
                } else {
                    poolMap.put("deviceName", hostRow.get("ENTITY_NAME") + "_Pool");
                }
                poolMap.put("MasterName", hostRow.get("ENTITY_NAME"));
                poolMap.put("POOLID", poolID);
                poolMap.put("HOSTCOUNT", getHostCountForPool(masteID));
                poolMap.put("VMCOUNT", getVMountForPool(masteID));
                poolMap.put("statusNum", "5");
                poolMap.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(5)));
                poolList.add(poolMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return poolList;
    }

    /**
     * Counts the VirtualMachine entities that share this MASTER_ID, which are the pool's VMs. It
     * returns 0 when no row comes back or the query fails.
     */
    private int getVMountForPool(long masterID) {
        int count = 0;
        ResultSet rs = null;
        try {
            String qry = "select count(*) from XenEntityMOMap where MASTER_ID="+masterID+" and ENTITY_TYPE='VirtualMachine'";
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(qry));
            if (rs.next()) {
                count = rs.getInt(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return count;
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
        }
        return count;
    }

    /**
     * Counts the HostSystem entities that share this MASTER_ID, which are the pool's hosts. It
     * returns 0 on failure.
     */
    private int getHostCountForPool(long masterID) {
        int count = 0;
        ResultSet rs = null;
        try {
            String qry = "select count(*) from XenEntityMOMap where MASTER_ID="+masterID+" and ENTITY_TYPE='HostSystem'";
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(qry));
            if (rs.next()) {
                count = rs.getInt(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return count;
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
        }
        return count;
    }

    /**
     * Builds the pool detail map from the pool summary and the master server's entity, MO and
     * server rows. It returns an empty map when the pool DataObject is empty or when any lookup
     * fails.
     */
    public Map getXenPoolDetails(long poolId) {
        Map poolMap = new HashMap();
        try {
            DataObject poolDO = XenDBUtil.getInstance().getXenPoolSummary(poolId);
            if (!poolDO.isEmpty()) {
                Row poolRow = poolDO.getRow("XenServerPools");
                // String.valueOf turns a null flag into the text "null", so HA_ENABLED and
                // WLB_ENABLED are always strings.
                poolMap.put("HA_ENABLED", String.valueOf(poolRow.get("HA_ENABLED")));
                poolMap.put("WLB_ENABLED", String.valueOf(poolRow.get("WLB_ENABLED")));
                poolMap.put("WLB_URL", (String) poolRow.get("WLB_URL"));
                Row entityRow = poolDO.getRow("XenEntityMOMap", poolRow);
                String poolEntityName = (String) entityRow.get("ENTITY_NAME");
                Long masterID = (Long) entityRow.get("MASTER_ID");
                Long poolID = (Long) entityRow.get("ENTITY_ID");
                DataObject masterDO = XenDBUtil.getInstance().getXenMasterServersDO(masterID);
                Row masEntRow = masterDO.getRow("XenEntityMOMap");
                Row mastMoRow = masterDO.getRow("ManagedObject", masEntRow);
                Row serverPops = masterDO.getRow("XenServerProps", masEntRow);
                String masterName = (String) masEntRow.get("ENTITY_NAME");
                // An empty or null pool name falls back to the master's entity name plus "_Pool",
                // the same rule as getServerPools.
                if (poolEntityName != null && (!poolEntityName.equals(""))) {
                    poolMap.put("Name", poolEntityName);
                    poolMap.put("displayName", poolEntityName);
                } else {
                    poolMap.put("Name", masterName + "_Pool");
                    poolMap.put("displayName", masterName + "_Pool");
                }
                // MasterName here is the master's MO display name. getServerPools uses the entity
                // name instead.
                poolMap.put("MasterName", mastMoRow.get("DISPLAYNAME"));
                poolMap.put("poolID", poolID);
                poolMap.put("type", "XenPool");
                poolMap.put("vendor", "Citrix Systems, Inc.");
                poolMap.put("masterMo", (String) mastMoRow.get("NAME"));
                poolMap.put("lastUpdatedTime", serverPops.get("LASTUPDATEDTIME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return poolMap;
    }

    /**
     * Resolves the pool entity's MASTER_ID, which stays -1 when the pool row is missing, and lists
     * the repositories of that master's pool. The finally block closes the lookup result set on
     * every path.
     */
    public List<Map> getXenPoolSRDetails(long poolID) {
        ResultSet rs = null;
        Long masterID = -1L;
        List<Map> srList = new ArrayList<>();
        try {
            String qry = "select MASTER_ID from XenEntityMOMap where ENTITY_ID="+poolID;
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(qry));
            if (rs.next()) {
                masterID = rs.getLong(1);
            }
            DataObject srDO = XenDBUtil.getInstance().getSRListForPoolDO(masterID);
            Iterator<Row> srItr = srDO.getRows("XenSRProps");
            while (srItr.hasNext()) {
                Row srRow = srItr.next();
                Row entityRow = srDO.getRow("XenEntityMOMap", srRow);
                Map srMap = new HashMap();
                long srID = (Long) srRow.get("SR_ID");
                srMap.put("UUID", entityRow.get("UUID"));
                srMap.put("NAME", entityRow.get("ENTITY_NAME"));
                srMap.put("TYPE", srRow.get("TYPE"));
                srMap.put("CONTENT_TYPE", srRow.get("CONTENT_TYPE"));
                srMap.put("IS_SHARED", srRow.get("IS_SHARED"));
                long phisicalSize = (Long) srRow.get("PHYSICAL_SIZE_MB");
                srMap.put("PHYSICAL_SIZE_GB", (phisicalSize > 0) ? (phisicalSize / 1024) : 0l);
                long pysicalUtil = (Long) srRow.get("PHYSICAL_UTIL_MB");
                srMap.put("PHYSICAL_UTIL_GB", (pysicalUtil > 0) ? (pysicalUtil / 1024) : 0l);
                srMap.put("CURRENTLY_ATTACHED", srRow.get("CURRENTLY_ATTACHED"));
                srMap.put("DISK_COUNT", srRow.get("VDI_COUNT"));
                srList.add(srMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return srList;

        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs,null);
        }
        return srList;
    }

    /**
     * Lists the VMs of a pool through its MASTER_ID. The fields match getVMListForServer, except
     * that STATUS is an image tag and there is no VIRTUAL_TYPE.
     */
    public List<Map> getVMListForPool(long poolID) {
        ResultSet rs = null;
        Long masterID = -1L;
        List<Map> vmList = new ArrayList<>();
        try {
            String qry = "select MASTER_ID from XenEntityMOMap where ENTITY_ID="+poolID;
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(qry));
            if (rs.next()) {
                masterID = rs.getLong(1);
            }
            DataObject vmDO = XenDBUtil.getInstance().getXenPoolVMDO(masterID);
            Iterator<Row> vmItr = vmDO.getRows("XenVMProps");
            while (vmItr.hasNext()) {
                Row vmRow = vmItr.next();
                Row entityRow = vmDO.getRow("XenEntityMOMap", vmRow);
                Row moRow = vmDO.getRow("ManagedObject", entityRow);
                Row topoRow = vmDO.getRow("TopoObject", moRow);
                Map vmMap = new HashMap();

                vmMap.put("VM_ID", vmRow.get("VM_ID"));
                vmMap.put("POWER_STATE", vmRow.get("POWER_STATE"));
                vmMap.put("TOOLS_STATUS", vmRow.get("TOOLS_STATUS"));
                vmMap.put("OSNAME", vmRow.get("OSNAME"));
                vmMap.put("KERNEL_PATH", vmRow.get("KERNEL_PATH"));
                vmMap.put("NO_OF_VCPUS", vmRow.get("NO_OF_VCPUS"));
                vmMap.put("MAX_VCPUS", vmRow.get("MAX_VCPUS"));
                vmMap.put("MAX_DYNAMIC_MEM_MB", vmRow.get("MAX_DYNAMIC_MEM_MB"));
                vmMap.put("MAX_STATIC_MEM_MB", vmRow.get("MAX_STATIC_MEM_MB"));
                vmMap.put("MEM_OVERHEAD_MB", vmRow.get("MEM_OVERHEAD_MB"));
                vmMap.put("MEM_TARGET_MB", vmRow.get("MEM_TARGET_MB"));
                vmMap.put("TOTAL_MEM_MB", vmRow.get("TOTAL_MEM_MB"));
                vmMap.put("UP_TIME", vmRow.get("UP_TIME"));
                vmMap.put("LASTUPDATEDTIME", vmRow.get("LASTUPDATEDTIME"));
                if (moRow != null) {
                    vmMap.put("NAME", moRow.get("NAME"));
                    vmMap.put("DISPLAYNAME", moRow.get("DISPLAYNAME"));
                    vmMap.put("IPADDRESS", topoRow.get("IPADDRESS"));

                    int status = (Integer) moRow.get("STATUS");
                    String statusStr = "<img src='/images/devices/status" + status + ".gif'>&nbsp;" + OpManagerObject.getStatusColor(status);
                    vmMap.put("STATUS", statusStr);
                } else {
                    vmMap.put("DISPLAYNAME", entityRow.get("ENTITY_NAME"));
                }
                int isOrphaned = (Integer) vmRow.get("MARKFORDELETE");
                if (isOrphaned != 0) {
                    vmMap.put("IS_ORPHANED", "true");
                } else {
                    vmMap.put("IS_ORPHANED", "false");
                }
                vmList.add(vmMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return vmList;

        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs,null);
        }
        return vmList;
    }

    /**
     * Lists the hosts of a pool through its MASTER_ID, with CPU, memory and uptime fields. Hosts
     * without an MO row get only the entity name and no status or IP.
     */
    public List<Map> getHostListForPool(long poolID) {
        ResultSet rs = null;
        Long masterID = -1L;
        List<Map> hostList = new ArrayList<>();
        try {
            String qry = "select MASTER_ID from XenEntityMOMap where ENTITY_ID="+poolID;
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(qry));
            if (rs.next()) {
                masterID = rs.getLong(1);
            }
            DataObject hostDO = XenDBUtil.getInstance().getXenPoolhostDO(masterID);
            Iterator<Row> hostItr = hostDO.getRows("XenServerProps");
            while (hostItr.hasNext()) {
                Row hostRow = hostItr.next();
                Row entityRow = hostDO.getRow("XenEntityMOMap", hostRow);
                Row moRow = hostDO.getRow("ManagedObject", entityRow);
                Row topoRow = hostDO.getRow("TopoObject", moRow);
                Map hostMap = new HashMap();

                hostMap.put("XENSERVER_ID", hostRow.get("XENSERVER_ID"));
                hostMap.put("POWER_ON_MODE", hostRow.get("POWER_ON_MODE"));
                hostMap.put("CPU_SPEED_MHZ", hostRow.get("CPU_SPEED_MHZ"));
                hostMap.put("CPU_CORES", hostRow.get("CPU_CORES"));
                hostMap.put("CPU_MODEL", hostRow.get("CPU_MODEL"));
                hostMap.put("TOTAL_MEM_MB", hostRow.get("TOTAL_MEM_MB"));
                hostMap.put("PIF_COUNT", hostRow.get("PIF_COUNT"));
                hostMap.put("MEM_OVERHEAD_MB", hostRow.get("MEM_OVERHEAD_MB"));
                hostMap.put("UP_TIME", hostRow.get("UP_TIME"));
                hostMap.put("LASTUPDATEDTIME", hostRow.get("LASTUPDATEDTIME"));
                if (moRow != null) {
                    hostMap.put("NAME", moRow.get("NAME"));
                    hostMap.put("DISPLAYNAME", moRow.get("DISPLAYNAME"));
                    hostMap.put("IPADDRESS", topoRow.get("IPADDRESS"));

                    int status = (Integer) moRow.get("STATUS");
                    String statusStr = "<img src='/images/devices/status" + status + ".gif'>&nbsp;" + OpManagerObject.getStatusColor(status);
                    hostMap.put("STATUS", statusStr);
                } else {
                    hostMap.put("DISPLAYNAME", entityRow.get("ENTITY_NAME"));
                }
                // Any non-zero MARKFORDELETE marks the host as orphaned, just as for VMs.
                int isOrphaned = (Integer) hostRow.get("MARKFORDELETE");
                if (isOrphaned != 0) {
                    hostMap.put("IS_ORPHANED", "true");
                } else {
                    hostMap.put("IS_ORPHANED", "false");
                }
                hostList.add(hostMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return hostList;

        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs,null);
        }
        return hostList;
    }

    /**
     * Returns the pool's VM, host and repository counts, keyed by localized labels. A count stays
     * -1 when its query returns no row. Because the puts come after all queries, a failure in any
     * query returns an empty map.
     */
    public Map getDialsForPool(long poolID) {
        ResultSet rs = null;
        Long masterID = -1L;
        Map dialDetails = new HashMap();
        int hostCount = -1,vmCount = -1,srCount = -1;
        try {
            String qry = "select MASTER_ID from XenEntityMOMap where ENTITY_ID="+poolID;
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(qry));
            if (rs.next()) {
                masterID = rs.getLong(1);
            }
            String hostQuery = "SELECT Count(*) from XenEntityMOMap where MASTER_ID = " + masterID + " AND ENTITY_TYPE='HostSystem'";
            String vmQuery = "SELECT Count(*) from XenEntityMOMap where MASTER_ID = " + masterID + " AND ENTITY_TYPE='VirtualMachine'";
            String srQuery = "SELECT Count(*) from XenEntityMOMap where MASTER_ID = " + masterID + " AND ENTITY_TYPE='StorageRepository'";
            
            // The previous result set is closed before rs is reused, so each of the four
            // statements is released. The finally block closes only the last one.
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs,null);
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(hostQuery));
            if (rs.next()) {
                hostCount = rs.getInt(1);
            }
            
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs,null);
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(vmQuery));
            if (rs.next()) {
                vmCount = rs.getInt(1);
            }
            
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs,null);
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(srQuery));
            if (rs.next()) {
                srCount = rs.getInt(1);
            }
            dialDetails.put(NmsUtil.GetString("webclient.device.vcenter.totalvms"), vmCount);
            dialDetails.put(NmsUtil.GetString("webclient.device.vcenter.totalhosts"), hostCount);
            dialDetails.put(NmsUtil.GetString("webclient.xen.totsrs"), srCount);
        } catch (Exception e) {
            e.printStackTrace();
            return dialDetails;
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs,null);
        }
        return dialDetails;
    }

    /**
     * Follows pool → MASTER_ID → master entity MOID → ManagedObject NAME in one nested query. It
     * returns "" when any step finds nothing or the query fails.
     */
    public String getXenMaster(long poolID) {
        ResultSet rs = null;
        String masterMOName = "";
        List<Map> vmList = new ArrayList<>();
        try {
            String qry = "select NAME from ManagedObject where MOID in (select MOID from XenEntityMOMap where ENTITY_ID IN (select MASTER_ID from XenEntityMOMap where ENTITY_ID="+poolID+"))";
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(qry));
            if (rs.next()) {
                masterMOName = rs.getString(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return masterMOName;
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs,null);
        }
        return masterMOName;
    }
    
    /**
     * Joins the VM's host mapping to the host entity and its MO to get the host MO name. The VM ID
     * is bound to the single "?" by getMoNameForViQuery.
     */
    public String gethostNameForVM(Long xenVmId){
        String hostNameQuery = "select mo.NAME from ManagedObject mo inner join XenEntityMOMap xenEM on mo.MOID=xenEM.MOID inner join XenVMToHostMap xenVH on xenEM.ENTITY_ID=xenVH.XENSERVER_ID where xenVH.VM_ID=?";
        return VirtualizationUtil.getMoNameForViQuery(hostNameQuery, xenVmId);
    }
    
    /**
     * Builds report rows, one list of seven strings per VM: display name, MO name, IP, localized
     * power state, vCPU count, memory and the name of the entity its MASTER_ID points to. Only VMs
     * with a ManagedObject and TopoObject row appear, since the query uses inner joins. On
     * failure, the rows read so far are returned.
     */
    public static List getAllVMList(Long customerSiteId) {
        List<List> reptData = new ArrayList<>();
        String siteAppendClause = "";
        // The site filter is added only when a customer site is given, and it becomes the
        // statement's single bound parameter.
        if (customerSiteId != null) {
            siteAppendClause = " WHERE ManagedObject.SITEID=?";
        }
        // The business-view user filter, if any, is appended before the site clause.
        String vmQuery = "SELECT ManagedObject.NAME,ManagedObject.DISPLAYNAME,TopoObject.IPADDRESS, XenVMProps.POWER_STATE, XenVMProps.NO_OF_VCPUS, XenVMProps.TOTAL_MEM_MB, XEM.ENTITY_NAME as HOST_NAME FROM XenEntityMOMap JOIN XenVMProps ON XenEntityMOMap.ENTITY_ID=XenVMProps.VM_ID JOIN XenEntityMOMap XEM ON XEM.ENTITY_ID=XenEntityMOMap.MASTER_ID JOIN ManagedObject ON XenEntityMOMap.MOID=ManagedObject.MOID JOIN TopoObject ON ManagedObject.NAME=TopoObject.NAME " + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", APIUtil.getInstance().getUserName()) + siteAppendClause;
        ResultSet rs = null;
        List<String> vmData = new ArrayList<>();
        try {
            PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(vmQuery);
            // Parameter 1 is bound only when the site clause was added, matching the single "?" in
            // that clause.
            if (customerSiteId != null) {
                ps.setLong(1, customerSiteId);
            }
            rs = ps.executeQuery();

            while (rs.next()) {
                vmData = new ArrayList<>();
                vmData.add(rs.getString("DISPLAYNAME"));
                vmData.add(rs.getString("NAME"));
                vmData.add(rs.getString("IPADDRESS"));
                // Halted, Running and suspended are matched case-insensitively and replaced by the
                // localized powered-off, powered-on and suspended texts. Any other state is shown
                // as stored.
                if (rs.getString("POWER_STATE").equalsIgnoreCase("Halted")) {
                    vmData.add(NmsUtil.GetString("webclient.reports.vmwarevm.poweredoff"));
                } else if (rs.getString("POWER_STATE").equalsIgnoreCase("Running")) {
                    vmData.add(NmsUtil.GetString("webclient.reports.vmwarevm.poweredon"));
                } else if (rs.getString("POWER_STATE").equalsIgnoreCase("suspended")) {
                    vmData.add(NmsUtil.GetString("webclient.reports.vmwarevm.suspended"));
                } else {
                    vmData.add(rs.getString("POWER_STATE"));
                }
                long no_of_VCPU = rs.getLong("NO_OF_VCPUS");
                vmData.add(Long.toString(no_of_VCPU));
                Long mem_mb = Long.valueOf(rs.getLong("TOTAL_MEM_MB"));
                // Memory is shown in whole GB by integer division. Below 1024 MB, the MB value is
                // shown with the localized megabyte unit instead. For example, 2048 gives "2",
                // 3000 gives "2", and 512 gives "512 [unit]".
                Long mem_gb = mem_mb / 1024;
                if (mem_gb != 0) {
                    vmData.add(Long.toString(mem_gb));
                } else {
                    vmData.add(Long.toString(mem_mb) + " [" + NmsUtil.GetString("webclient.map.filefoldermonitor.units.megabyte") + "]");
                }
                vmData.add(rs.getString("HOST_NAME"));
                reptData.add(vmData);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            // Only the result set is closed here. The close is guarded, so a close failure is
            // printed and the collected rows are still returned.
            if (rs != null) {
                try {
                    rs.close();
                    rs = null;
                } catch (Exception se) {
                    se.printStackTrace();
                }
            }
        }
        return reptData;
    }
}
