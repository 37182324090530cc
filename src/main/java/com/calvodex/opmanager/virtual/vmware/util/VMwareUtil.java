/*
 * Utility singleton for VMware entities. Most methods turn database rows, plain SQL results or
 * live vCenter API data into plain maps and lists for web views and reports. Other methods map and
 * unmap entities to managed objects and move their polled data, keep event templates and
 * per-vCenter event associations, schedule rediscovery, run one VM task per device and watch VM
 * disk changes per parent. The relationship methods collect entity Properties and link lists, then
 * pass them to getResponseWithCoordinates, which writes prefuse layout coordinates into those same
 * Properties objects. The static lookup maps are filled only by the private constructor, so static
 * helpers that read them need getInstance to have run at least once.
 */
package com.calvodex.opmanager.virtual.vmware.util;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.adaptivethresholds.AdaptiveThresholdDBUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.WatchUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.virtual.vcache.VirtualDeviceCacheHandler;
import com.calvodex.opmanager.virtual.vmware.VMwareAPIUtil;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.nms.severity.SeverityInfo;
import com.calvodex.opmanager.virtual.vmware.events.VMwareEventUtil;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.me.opmanager.itomee.OpmeeHandler;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.WritableDataObject;
import org.json.JSONObject;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import java.util.Arrays;
import org.apache.commons.lang3.StringEscapeUtils;
import java.io.ByteArrayInputStream;
import prefuse.Display;
import prefuse.Visualization;
import prefuse.action.ActionList;
import prefuse.action.RepaintAction;
import prefuse.action.assignment.DataSizeAction;
import prefuse.action.layout.graph.RadialTreeLayout;
import prefuse.data.Graph;
import prefuse.data.io.GraphMLReader;
import prefuse.visual.VisualItem;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import java.util.LinkedHashMap;
import com.adventnet.me.opmanager.server.rba.task.VMTasks;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.nms.topodb.ManagedObject;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareSensorUtil;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.calvodex.opmanager.virtual.util.VMDiscoveryStatus;
import java.util.concurrent.TimeUnit;

/**
 * Builds topology data for VMware relationship views: entity detail Properties, the
 * parent-to-child links between them, and layout coordinates.
 *
 * Builds plain maps and lists of display values for VMware hosts, VMs, clusters, datacenters and
 * NICs. Every method catches any exception, prints its stack trace and returns whatever it has
 * collected so far, so a caller may get a partly filled map or list instead of an error.
 */
@SuppressWarnings({"rawtypes"})
public class VMwareUtil {

    // Lazily created single instance; getInstance creates it on first use and returns it after
    // that.
    private static VMwareUtil vmwareUtil = null;

    // Maps a VMware entity type, such as "HostSystem", to the name of its property table. It is
    // filled once by initPropTablesNames, and the relationship methods use it to choose which map
    // table to read for a related type.
    private static Map<String, String> entityPropsTables = new HashMap(12);
    // Maps a VMware entity type to the key column of its property table, for example
    // "VirtualMachine" to "VM_ID". The relationship methods read a link's end ID from this column
    // of the map rows.
    private static Map<String, String> entityPropsPKMap = new HashMap(12);
    // Two-level lookup: parent entity type, then child entity type, then the link type name placed
    // in relationship responses. It is filled by getParentsVsChildVsLinkMaps and read only through
    // getLinkTypeForEntity.
    private static Map<String, Map<String, String>> parentChildLinksMap = new HashMap<>(15);
    // Device name to the task ID currently running on it. It lives on the singleton, so every
    // caller of executeTask shares it; an entry marks the device busy until its task returns or
    // throws.
    public Map<String, Long> vTaskMap = new HashMap();

    // Poll OIDs whose polls are not performance polls, each mapped to the entity type it belongs
    // to; isNonPerfPolling checks membership by key only.
    public static Map<String, String> nonPerfPollsForEntity = new HashMap(2);
    // One formatter shared by every caller (day-month-year, 24-hour time, milliseconds), also
    // returned by getVIDateFormat.
    public static SimpleDateFormat viDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS");
    // Audit operation IDs keyed by message key; every audit entry built in this class looks up its
    // OPERATIONID here.
    static Map auditOperations = OpManagerServerUtil.auditOperations;

    // Checks for null before locking and again inside the lock, so two threads that both see null
    // still create only one instance.
    public static VMwareUtil getInstance() {
        if (vmwareUtil == null) {
            synchronized (VMwareUtil.class) {
                vmwareUtil = (vmwareUtil == null) ? new VMwareUtil() : vmwareUtil;
            }
        }
        return vmwareUtil;
    }

    // The table maps are filled only while empty. The non-performance OIDs are put on each
    // construction, which only overwrites the same three keys.
    private VMwareUtil() {
        if (entityPropsTables.isEmpty()) {
            initPropTablesNames();
        }
        nonPerfPollsForEntity.put("datastore.summary.freeSpace", "Datastore");
        nonPerfPollsForEntity.put("datastore.summary.freeSpace.percentage", "Datastore");
        nonPerfPollsForEntity.put("vm.disk.used.space", "VirtualMachine");
    }

    // ClusterComputeResource and ComputeResource share the cluster table and key column, so both
    // cluster kinds resolve to the same rows. The parent-child link maps are built at the end of
    // this method, so they exist only once the table maps are filled.
    private void initPropTablesNames() {
        entityPropsTables.put("vCenter", "VwVCENTERPROPS");
        entityPropsTables.put("Datacenter", "VwDATACENTERPROPS");
        entityPropsTables.put("Folder", "VwFOLDERPROPS");
        entityPropsTables.put("ClusterComputeResource", "VwCLUSTERPROPS");
        entityPropsTables.put("ComputeResource", "VwCLUSTERPROPS");
        entityPropsTables.put("HostSystem", "VwHOSTPROPS");
        entityPropsTables.put("VirtualMachine", "VwVMProps");
        entityPropsTables.put("ResourcePool", "VwRESOURCEPOOLPROPS");
        entityPropsTables.put("VirtualApp", "VwVirtualAppProps");
        entityPropsTables.put("Datastore", "VwDATASTOREPROPS");
        entityPropsTables.put("Network", "VwNETWORKPROPS");
        entityPropsTables.put("VmwareDistributedVirtualSwitch", "VwDVSWITCHPROPS");
        entityPropsTables.put("DistributedVirtualPortgroup", "VwDVPORTGROUPPROPS");

        entityPropsPKMap.put("vCenter", "VCENTER_ID");
        entityPropsPKMap.put("Datacenter", "DATACENTER_ID");
        entityPropsPKMap.put("Folder", "FOLDER_ID");
        entityPropsPKMap.put("ClusterComputeResource", "CLUSTER_ID");
        entityPropsPKMap.put("ComputeResource", "CLUSTER_ID");
        entityPropsPKMap.put("HostSystem", "VHOST_ID");
        entityPropsPKMap.put("VirtualMachine", "VM_ID");
        entityPropsPKMap.put("ResourcePool", "POOL_ID");
        entityPropsPKMap.put("VirtualApp", "VAPP_ID");
        entityPropsPKMap.put("Datastore", "VDATASTORE_ID");
        entityPropsPKMap.put("Network", "NETWORK_ID");
        entityPropsPKMap.put("VmwareDistributedVirtualSwitch", "DVSWITCH_ID");
        entityPropsPKMap.put("DistributedVirtualPortgroup", "DVPORTGROUP_ID");

        getParentsVsChildVsLinkMaps();

    }

    // Returns null for an entity type that has no entry, for example "Cluster".
    public String getEntityPropTable(String entityType) {
        return entityPropsTables.get(entityType);
    }

    // Returns null for unknown entity types, the same as getEntityPropTable.
    public String getEntityPropsPKCol(String entityType) {
        return entityPropsPKMap.get(entityType);
    }

    /**
     * Queues one rediscovery per known vCenter, each 180000 ms (three minutes) from now, and starts
     * its event monitor. A failure for one vCenter is printed and the loop goes on with the rest.
     */
    public void scheduleVMwareRediscovery() {
        // The outer catch handles only a failure to read the vCenter list; each vCenter gets its
        // own catch inside the loop.
        try {
            VMwareDBUtil vmDB = VMwareDBUtil.getInstance();
            Map<Long, String> vcInfo = vmDB.getVCenterMONamesInfo();

            String vcenterMO = null;
            for (Long moid : vcInfo.keySet()) {
                try {
                    vcenterMO = vcInfo.get(moid);
                    // Resolving the server object comes first, so a vCenter whose object cannot be
                    // built gets neither a rediscovery nor an event monitor.
                    VMwareServerObject serverObj = VMwareServerObject.getInstance(vcenterMO);
                    scheduleVMwareRediscovery(vcenterMO, System.currentTimeMillis() + 180000L);
                    VMwareEventUtil.scheduleVIEventMonitorTask(serverObj.getDNSName(), vcenterMO);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Resolves the server object from its managed object name and hands it over as the Runnable.
    // Errors are printed and not rethrown, so the caller cannot tell whether scheduling happened.
    public void scheduleVMwareRediscovery(String vcMO, long timeToSchedule) {
        try {
            VMwareServerObject serverObj = VMwareServerObject.getInstance(vcMO);
            scheduleVMwareRediscovery(serverObj, timeToSchedule);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // timeToSchedule is an absolute time in epoch milliseconds, as the callers build it from
    // System.currentTimeMillis. The named scheduler is created and started on first use and then
    // reused for later tasks.
    public void scheduleVMwareRediscovery(Runnable task, long timeToSchedule) throws Exception {
        String schName = "VMWARE_REDISCOVERY";
        Scheduler sch = Scheduler.getScheduler(schName);
        if (sch == null) {
            int maxThreadNo = Scheduler.getNoOfThreadsSpecified(schName);
            // -1 from the thread-count lookup means no count was configured, so ten threads are
            // used.
            if (maxThreadNo == -1) {
                maxThreadNo = 10;
            }
            sch = Scheduler.createScheduler(schName, maxThreadNo);
            sch.start();
        }
        sch.scheduleTask(task, timeToSchedule);
    }

    // Packs the first three dot-separated numbers into one long, scaling each by 1000 again on
    // every step. For "6.7.0": 6 gives 6000, then (6000+7)*1000 = 6007000, then (6007000+0)*1000 =
    // 6007000000. The fallback 4000000000 is what "4.0.0" packs to.
    public static long getVersionAsLong(String version) {
        if (version == null) {
            // A null version is treated as 4.0.0.
            return 4000000000L;
        }
        final String[] str = version.split("\\.");
        long result = 0L;

        final int length = str.length;

        int valToMul = 1000;
        try {
            for (int i = 0; i < 3; i++) {
                // A version with fewer than three parts throws ArrayIndexOutOfBoundsException and
                // a part such as "0a" throws NumberFormatException; both reach the catch and give
                // the 4.0.0 value.
                result = (result + Long.parseLong(str[i])) * valToMul;
            }
            return result;
        } catch (Exception ex) {
            // unparsable or too short versions fall back to the default below
        }
        return 4000000000L;
    }

    // Stops monitoring a host or VM entity. Depending on whether it is orphaned and whether it has
    // a managed object, it deletes the mapping, releases or removes its polls, and writes one
    // audit entry. The result map always carries "result" ("true"/"false") and a localized
    // "status". vType must be "VMware-Host" or "VMware-VM"; any other value is read as a VM.
    public Map<String, String> unMapEntity(Long entityId, String vType) throws Exception {
        Map<String, String> rsltMap = new HashMap<>();
        Properties auditProps = new Properties();
        String entNameForAudit = "";

        //Getting vCenter MO info 
        DataObject vcenterDO = VMwareDBUtil.getInstance().getEntityvCenterDO(entityId);
        // The vCenter's MOID and the entity name are used only for the audit entry; when no
        // vCenter data is found the audit has no MOID and the description has an empty name.
        if ((vcenterDO != null) && !vcenterDO.isEmpty()) {
            Row vcenterMORow = vcenterDO.getRow("ManagedObject");
            String parentMoid = (((Long) vcenterMORow.get("MOID")).toString());
            Row vmEntMORow = vcenterDO.getRow("VwENTITYMOMAPPING");
            entNameForAudit = (String) vmEntMORow.get("ENTITY_NAME");
            auditProps.put("MOID", parentMoid);
        }
        // The audit starts as a failure; each success path overwrites OPERATIONID and DESCRIPTION
        // before auditEntry is called.
        auditProps.put("TIME", System.currentTimeMillis() + "");
        auditProps.put("LEVEL", 3);
        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.vmware.unmap.failure") + "");
        auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.vmware.unmap.failure") + " " + entNameForAudit);

        //prepare data and send the call for updation
        DataObject vmDO = null;
        if (vType.equals("VMware-Host")) {
            vmDO = VMwareDBUtil.getInstance().getHostSystemDO(entityId);
        } else {
            vmDO = VMwareDBUtil.getInstance().getVirtualMachineDO(entityId);
        }
        // This early return writes no audit entry, unlike the other failure paths.
        if (vmDO.isEmpty()) { //Something fishy it should not happen
            rsltMap.put("status", NmsUtil.GetString("webclient.virtual.vm.monitor.stop.failed"));
            rsltMap.put("result", "false");
            return rsltMap;
        }
        String entityMO = null;
        Long devMOID = -1L;
        boolean isOrph = Boolean.FALSE;
        // Only VMs can be orphaned; for hosts isOrph stays false.
        if (vType.equals("VMware-VM")) {
            Iterator vmchkIter = vmDO.getRows("VwVMProps");
            if (vmchkIter.hasNext()) {
                Row chRow = (Row) vmchkIter.next();
                // Only the first VM property row is read.
                isOrph = (Boolean) chRow.get("IS_ORPHANED");
            }
        }

        // Only the first entity-mapping row is used. Its ENTITY_TYPE must match vType, otherwise
        // the call fails with an audit entry.
        Iterator entIter = vmDO.getRows("VwENTITYMOMAPPING");
        if (entIter.hasNext()) {
            Row r = (Row) entIter.next();
            String eType = ((String) r.get("ENTITY_TYPE"));
            if (!eType.equals("VirtualMachine") && vType.equals("VMware-VM")) {
                rsltMap.put("status", NmsUtil.GetString("webclient.virtual.vm.monitor.stop.failed"));
                rsltMap.put("result", "false");
                AuditUtil.getInstance().auditEntry(auditProps);
                return rsltMap;
            }
            if (!eType.equals("HostSystem") && vType.equals("VMware-Host")) {
                rsltMap.put("status", NmsUtil.GetString("webclient.virtual.vm.monitor.stop.failed"));
                rsltMap.put("result", "false");
                AuditUtil.getInstance().auditEntry(auditProps);
                return rsltMap;
            }
            // A missing managed object row leaves entityMO null, which selects one of the two
            // early exits below.
            Row moRow = vmDO.getRow("ManagedObject", r);
            if (moRow != null) {
                entityMO = (String) moRow.get("NAME");
                devMOID = (Long) moRow.get("MOID");
            }
        }

        // An orphaned VM with no managed object loses its mapping row here; one with a managed
        // object loses it after its mappings are cleared below.
        if (isOrph && entityMO == null) {
            VirtualizationUtil.deleteEntityIdDetails("VwENTITYMOMAPPING", "ENTITY_ID", entityId);
        }
        // Without a managed object there are no polls to release. An orphaned VM counts as
        // unmapped; a non-orphaned entity gets the "noip" status and result false.
        if (entityMO == null) {
            if (isOrph) {
                rsltMap.put("result", "true");
                rsltMap.put("status", NmsUtil.GetString("webclient.virtual.vm.monitor.stop.success"));
                auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.vmware.unmap.success") + "");
                auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.vmware.unmap.success") + " " + entNameForAudit);
            } else {
                rsltMap.put("result", "false");
                rsltMap.put("status", NmsUtil.GetString("webclient.virtual.vm.noip"));
            }
            AuditUtil.getInstance().auditEntry(auditProps);
            return rsltMap;
        }
        // An orphaned VM that has a managed object keeps its polls but deactivates them:
        // clearMOMappings with modifyReportServer true clears owner and reporting server instead
        // of removing them. The mapping row is deleted and the device leaves the cache.
        if (isOrph) {
            clearMOMappings(entityId, Boolean.FALSE, Boolean.TRUE);
            VirtualizationUtil.deleteEntityIdDetails("VwENTITYMOMAPPING", "ENTITY_ID", entityId);
            VirtualDeviceCacheHandler.getInstance().removeVMwareDevice(devMOID);
            rsltMap.put("result", "true");
            rsltMap.put("status", NmsUtil.GetString("webclient.virtual.vm.monitor.stop.success"));
            auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.vmware.unmap.success") + "");
            auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.vmware.unmap.success") + " " + entNameForAudit);
            AuditUtil.getInstance().auditEntry(auditProps);
            return rsltMap;
        }

        // A normal unmap keeps the mapping row and sets its MOID to -5, the same value
        // clearMOMappings writes when asked to update the MOID. The device also leaves the cache
        // and its managed object gets default parameters again.
        VMwareDBUtil.getInstance().updateEntityMOID(entityId, -5L);
        VirtualDeviceCacheHandler.getInstance().removeVMwareDevice(devMOID);
        VirtualizationUtil.updateEntityMODefParams(entityMO);
        Properties match = new Properties();
        match.setProperty("parentObj", entityMO);
        match.setProperty("protocol", "VIWebService");
        PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
        // Each VIWebService poll attached to the managed object is removed. A failure on one poll
        // is printed and the loop goes on with the rest.
        Vector<PolledData> pdKeys = pollAPI.getObjects("PolledData", match);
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
        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.vmware.unmap.success") + "");
        auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.vmware.unmap.success") + " " + entNameForAudit);
        AuditUtil.getInstance().auditEntry(auditProps);
        return rsltMap;
    }

    // Maps a host or VM entity to a device found at ipAddress. The first discoverDevice call finds
    // or creates the device, the entity's MOID is set to it, and a second discoverDevice call with
    // the enlarged updateProps updates the device. Polled data is then fixed up, and for hosts the
    // hardware data is stored. The entity must have a mapping row and a property row, and it must
    // not already have a managed object or be an orphaned VM. Exactly one audit entry is written
    // on every path except the entity-mapping update failure path below.
    public Map<String, String> mapVMWithMO(String ipAddress, Long entityId, String[] selCredentials, String netmask, String vType) throws Exception {
        //Discovers the device at the given ipaddress or device name with the selected credentials and, if found, maps its device id to the entity
        Map<String, String> rsltMap = new HashMap<>();
        Properties auditProps = new Properties();
        String entNameForAudit = ipAddress;

        DataObject vcenterDO = VMwareDBUtil.getInstance().getEntityvCenterDO(entityId);
        if ((vcenterDO != null) && !vcenterDO.isEmpty()) {
            Row vcenterMORow = vcenterDO.getRow("ManagedObject");
            String parentMoid = (((Long) vcenterMORow.get("MOID")).toString());
            auditProps.put("MOID", parentMoid);
        }
        auditProps.put("TIME", System.currentTimeMillis() + "");
        auditProps.put("LEVEL", 3);
        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.vmware.map.failure") + "");
        auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.vmware.map.failure") + " " + entNameForAudit);

        // A name that is not a valid IP address is resolved through WatchUtil. If the result is
        // still not a valid address, the call fails with the "not reachable" message, using the
        // name as typed.
        String resolvedIP = ipAddress;
        if (!VirtualizationUtil.isValidIPAddress(ipAddress)) {
            resolvedIP = WatchUtil.getIP(ipAddress);
            if (!VirtualizationUtil.isValidIPAddress(resolvedIP)) {
                rsltMap.put("result", "false");
                rsltMap.put("status", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notreachable"), ipAddress));
                AuditUtil.getInstance().auditEntry(auditProps);
                return rsltMap;
            }
        }

        // A blank or null netmask becomes 255.255.255.0.
        if (VirtualizationUtil.isNullOrBlank(netmask)) {
            netmask = "255.255.255.0";
        }
        String propsTable = "";
        String deviceType = "";
        DataObject vmDO = null;
        if (vType.equals("VMware-Host")) {
            propsTable = "VwHOSTPROPS";
            deviceType = "ESXServer";
            vmDO = VMwareDBUtil.getInstance().getHostSystemDO(entityId);
        } else {
            propsTable = "VwVMProps";
            deviceType = "VMwareVirtualMachine";
            vmDO = VMwareDBUtil.getInstance().getVirtualMachineDO(entityId);
        }
        if (vmDO.isEmpty()) { //Something fishy it should not happen
            rsltMap.put("result", "false");
            rsltMap.put("status", NmsUtil.GetString("webclient.virtual.vm.stale"));
            AuditUtil.getInstance().auditEntry(auditProps);
            return rsltMap;
        }
        String displayName = null;
        Iterator iter = vmDO.getRows("VwENTITYMOMAPPING");
        // -4 stands for "no managed object found" here. Only values below 1 count as unmapped in
        // the check below, so the default and any MOID of 0 or less let discovery go ahead.
        Long existMoid = -4L;
        String existMOName = null;
        Row eR = null;
        String osType = null;
        boolean isOrph = Boolean.FALSE;
        if (iter.hasNext()) {
            eR = (Row) iter.next();
            displayName = ((String) eR.get("ENTITY_NAME"));
            // A missing property row for an existing mapping is reported as stale, the same as a
            // missing mapping row.
            Row vmrow = vmDO.getRow(propsTable, eR);
            if (vmrow == null) {
                rsltMap.put("result", "false");
                rsltMap.put("status", NmsUtil.GetString("webclient.virtual.vm.stale"));
                AuditUtil.getInstance().auditEntry(auditProps);
                return rsltMap;
            }
            if (vType.equals("VMware-VM")) {
                isOrph = (Boolean) vmrow.get("IS_ORPHANED");
            }
            Row moRow = vmDO.getRow("ManagedObject", eR);
            if (moRow != null) {
                existMoid = ((Long) moRow.get("MOID"));
                existMOName = ((String) moRow.get("NAME"));
            }
            // Hosts are always given the ESXServer OS type. VMs take OS_NAME from their property
            // row, which may be null; in that case osType is left out of updateProps.
            if (vType.equals("VMware-Host")) {
                osType = "ESXServer";
            } else {
                osType = (String) vmrow.get("OS_NAME");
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
        // Discovery runs only for entities without a usable MOID that are not orphaned VMs. Every
        // other entity gets the "already monitored" message built from existMOName, which is null
        // when no managed object row was found.
        if (existMoid < 1L && !isOrph) {
            Map discoveryResult = VirtualizationUtil.discoverDevice(displayName, resolvedIP, selCredentials, netmask, updateProps);
            Long newMoid = (Long) discoveryResult.get("moID");
            String newMOName = (String) discoveryResult.get("name");
            boolean discRes = ((Boolean) discoveryResult.get("result"));
            // Discovery must report success and return a device name; otherwise its own "message"
            // becomes the status.
            if (newMOName != null && discRes) {
                // A device already mapped to some virtual server is refused as a duplicate, unless
                // that device is an orphaned VM's managed object, which may be taken over.
                if (VirtualizationUtil.isDeviceMappedToAnyVirtualServer(newMoid) && !isOrphanedVMMO(newMoid)) {
                    rsltMap.put("result", "false");
                    rsltMap.put("status", NmsUtil.GetString("webclient.virtual.vm.ip.duplicate"));
                    AuditUtil.getInstance().auditEntry(auditProps);
                    return rsltMap;

                }
                try {
                    // If this update or the cache update throws, moUpdated stays false. The second
                    // discovery still runs, but the result then becomes the "monitor failed"
                    // message.
                    VMwareDBUtil.getInstance().updateEntityMOID(entityId, newMoid);
                    // updating device in cache 
                    VirtualDeviceCacheHandler.getInstance().addVMwareMapEntityToCache(vmDO, newMoid);
                    moUpdated = Boolean.TRUE;
                    updateProps.put("devCategory", "Server");
                    updateProps.put("virtualType", vType);
                    updateProps.put("isVIDiscovery", Boolean.FALSE);
                    // Replacing updtObject with justUpdt and adding the category, type and OS
                    // values turns the second discoverDevice call into an update of the discovered
                    // device.
                    updateProps.remove("updtObject");
                    updateProps.put("justUpdt", Boolean.TRUE);
                    // Identity comparison with Boolean.FALSE; it holds when the stored value is
                    // the cached FALSE instance, as an autoboxed false is. The entity's display
                    // name is then passed only for a device that discovery has just created.
                    if (discoveryResult.get("alreadyExist") == Boolean.FALSE && displayName != null) {
                        updateProps.put("displayName", displayName);
                    }
                    if (osType != null) {
                        updateProps.put("osType", osType);
                    }
                    rsltMap.put("result", "true");
                    rsltMap.put("status", MessageFormat.format(NmsUtil.GetString("webclient.virtual.vm.monitor.success"), displayName, ipAddress));
                    auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.vmware.map.success") + "");
                    auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.vmware.map.success") + " " + entNameForAudit);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Map updtdRslt = VirtualizationUtil.discoverDevice(displayName, resolvedIP, selCredentials, netmask, updateProps);
                String dnsName = (String) updtdRslt.get("dnsname");
                if (moUpdated) {
                    Properties match = new Properties();
                    match.setProperty("protocol", "VIWebService");
                    match.setProperty("parentObj", newMOName);
                    // VMMonitor-policy polls on the new device are removed first. The remaining
                    // VIWebService polls then decide whether a device template has to be applied
                    // or the existing polls have to be reassigned.
                    match.setProperty("policyName", "VMMonitor");
                    VirtualizationUtil.removePolledDatas(match);
                    match.remove("policyName");
                    Vector<PolledData> existPDs = VirtualizationUtil.getVirtualEntityPolledData(match);
                    String vCenterMO = getvCenterMONameForEntity(newMoid);
                    // With no remaining polls, the host or VM template is applied to the device
                    // and its new polls are added to the adaptive-threshold details.
                    if (existPDs == null || existPDs.size() == 0) {
                        if (vType.equals("VMware-Host")) {
                            VirtualizationUtil.applyMOType(newMOName, "ESXServer", null, null, true);
                            AdaptiveThresholdDBUtil.getInstance().addNewATPDsToATDetails(newMOName);
                        } else {
                            VirtualizationUtil.applyMOType(newMOName, "VMwareVirtualMachine", null, null, true);
                            AdaptiveThresholdDBUtil.getInstance().addNewATPDsToATDetails(newMOName);
                        }
                    } else {
                        PolledData testPD = existPDs.get(0);
                        String checkRServer = testPD.getReportingServer();
                        // Only the first existing poll's reporting server is checked. When it is
                        // empty, null or another vCenter, every existing poll is moved to this
                        // vCenter with its owner cleared; a failed modify is logged and the loop
                        // goes on. Nothing changes when the vCenter name cannot be found.
                        if ((vCenterMO != null) && (checkRServer == null || "".equals(checkRServer) || !vCenterMO.equals(checkRServer))) {
                            PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
                            for (PolledData pd : existPDs) {
                                pd.setOwnerName(null);
                                pd.setReportingServer(vCenterMO);
                                try {
                                    pollAPI.modifyPoll(pd);
                                } catch (Exception ex) {
                                    VirtualLogger.printErr(4, "VMware mapEntity modifyPoll - couldn't modify polleddata for " + pd.getKey() + " : error : ", ex);
                                }
                            }
                        }
                    }

                    // For hosts, the hardware data is fetched live from the vCenter by its DNS
                    // name and stored under the new MOID. The hardware poll is added only if the
                    // host has none yet.
                    if (vType.equals("VMware-Host")) {
                        String vCDNSName = VMwareDBUtil.getInstance().getServerDNSName(vCenterMO);
                        HashMap<String, Object> hardwareProp = VMwareAPIUtil.getHostHardwareData(vCDNSName, displayName);
                        if (hardwareProp != null) {
                            hardwareProp.put("MOID", newMoid);
                            hardwareProp.put("ENTITY_NAME", displayName);
                            hardwareProp.put("LAST_UPDATED_TIME", new Timestamp(System.currentTimeMillis()));
                            HashMap<Long, HashMap<String, Object>> hostHardwareInfoMap = new HashMap<>();
                            hostHardwareInfoMap.put(newMoid, hardwareProp);
                            updateHardwareMonitoringData(hostHardwareInfoMap);
                        }
                        checkAndAddHardwarePolldata(newMOName, dnsName, vCenterMO);
                    }

                } else {
                    rsltMap.put("result", "false");
                    rsltMap.put("status", MessageFormat.format(NmsUtil.GetString("webclient.virtual.vm.monitor.failed"), displayName, ipAddress));
                }
            } else {
                rsltMap.put("result", "false");
                rsltMap.put("status", (String) discoveryResult.get("message"));
            }

            AuditUtil.getInstance().auditEntry(auditProps);
            return rsltMap;
        } else {
            rsltMap.put("result", "false");
            rsltMap.put("status", MessageFormat.format(NmsUtil.GetString("webclient.virtual.vm.monitor.exists"), existMOName));
        }
        AuditUtil.getInstance().auditEntry(auditProps);
        return rsltMap;
    }

    // Returns IS_ORPHANED of the first VM property row for this managed object. It returns false
    // when no row exists or when the lookup throws.
    private boolean isOrphanedVMMO(Long moid){
        try{
            VMwareDBUtil.getInstance();
            DataObject dObj=VMwareDBUtil.getVirtualMachineMODO(moid);
            if(dObj.isEmpty()){
                return Boolean.FALSE;
            }
            Row r;
            for (final Iterator iter = dObj.getRows("VwVMProps"); iter.hasNext(); ){

                r = (Row) iter.next();
                return (Boolean)r.get("IS_ORPHANED");
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }

    // Builds a key that identifies an entity by its UUIDs. A host gives its UUID; a VM gives UUID
    // and INSTANCE_UUID joined by ":"; a datastore gives UUID and ENTITY_REFID joined by ":". "-1"
    // stands in for a missing UUID. For example, a VM with UUID "a" and no INSTANCE_UUID gives
    // "a:-1". A null or empty map, or any other entity type, gives null.
    public static String getEntityUniqueKey(String entityType,Map<String , Object> deviceProp) {
        String key = null;
        if(deviceProp != null && !deviceProp.isEmpty()){
            String noKey = "-1";
            if("HostSystem".equals(entityType)) {

                // containsKey is tested, not the value, so a key that is present with a null value
                // gives the text "null" in the key.
                if(deviceProp.containsKey("UUID")) {
                    key = (String) deviceProp.get("UUID");
                }
                else {
                    key = noKey;
                }
            }
            else if("VirtualMachine".equals(entityType)) {
                if(deviceProp.containsKey("UUID")) {
                    key = (String) deviceProp.get("UUID");
                }
                else {
                    key = noKey;
                }
                if(deviceProp.containsKey("INSTANCE_UUID")) {
                    key = key + ":" + (String) deviceProp.get("INSTANCE_UUID");
                }
                else {
                    key = key + ":" + noKey;
                }
            }
            else if("Datastore".equals(entityType)) {
                // A datastore without UUID gives plain "-1", with no second part.
                if(deviceProp.containsKey("UUID")) {
                    key = (String) deviceProp.get("UUID");
                    key = key + ":" + (String) deviceProp.get("ENTITY_REFID");
                }
                else {
                    key = noKey;
                }
            }
        }
        return key;
    }

    // Returns event name to a two-entry map: SEVERITY from this vCenter's mapping row and
    // USER_BASED from the event's template row. Mapping rows without a matching template row are
    // skipped. When the data is empty or the lookup throws, Collections.EMPTY_MAP is returned,
    // which cannot be modified.
    public static Map<String , Map> getvCenterDesiredEvents(Long vcId){
        try{
            DataObject vcEventsDO=VMwareDBUtil.getInstance().getvCenterDesiredEventsDO(vcId);
            if(!vcEventsDO.isEmpty()){
                Map<String , Map> eventDetails = new HashMap<String , Map>(vcEventsDO.size("VwEventMapping"));
                Criteria eveCrit;
                Iterator iter,eventsIterator=vcEventsDO.getRows("VwEventMapping");
                Row r,eR;
                while(eventsIterator.hasNext()){

                    Map detail = new HashMap<String , String>(2);
                    r=(Row)eventsIterator.next();
                    String sev=(String)r.get("SEVERITY");
                    Long eveId=(Long)r.get("EVENT_ID");
                    detail.put("SEVERITY" , sev);
                    // The template row is picked out of the same DataObject by EVENT_ID, so both
                    // tables must have been fetched together.
                    eveCrit=new Criteria(new Column("VwEventTemplate", "EVENT_ID"), eveId, QueryConstants.EQUAL);
                    iter=vcEventsDO.getRows("VwEventTemplate" , eveCrit);
                    if(iter.hasNext()){
                        eR=(Row)iter.next();
                        String eveName=(String)eR.get("EVENT_NAME");
                        boolean isUserDefined=(Boolean)eR.get("USER_BASED");
                        detail.put("USER_BASED" , isUserDefined);
                        eventDetails.put(eveName , detail);
                    }
                }
                return eventDetails;
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return Collections.EMPTY_MAP;
    }

    // The cached managed object ID is used when the cache knows the name with a positive ID;
    // otherwise the lookup goes by name. It returns null when no vCenter property row is found or
    // on error.
    public static Long getvCenterId(String moName){
        try{
            DataObject vcDO=null;
            Row vcR;
            Iterator vcIter;
            Long moID = DeviceCacheHandler.getInstance().getDeviceMoID(moName);
            if(moID != null && moID > 0) {
                vcDO =VMwareDBUtil.getInstance().getVCenterIDDO(moID);
            }
            else {
                vcDO =VMwareDBUtil.getInstance().getVCenterIDDO(moName);
            }
            if(vcDO==null || vcDO.isEmpty()){
                return null;
            }
            vcIter=vcDO.getRows("VwVCENTERPROPS");
            if(!vcIter.hasNext()){
                return null;
            }
            vcR=(Row)vcIter.next();
            return (Long)vcR.get("VCENTER_ID");
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    // Returns DNSNAME, VCENTER_ID, SCAN_INTERVAL, DISPLAYNAME_AS_ENTITYNAME, RAISE_ENTITY_ALERTS
    // and DISPLAYNAME, each only when its table has a row. It returns an unmodifiable empty map on
    // no data or error; getvCenterPropsForVC fills defaults instead.
    public static Map getvCenterProps(String moName){
        try{
            DataObject vcDO = 
                 VMwareDBUtil.getInstance().getVCenterReqPropsDO(moName);
            if(vcDO==null || vcDO.isEmpty()){
                return Collections.EMPTY_MAP;
            }
            Row nodeR,vcR,moR;
            Map toRet=new HashMap(2);
            Iterator vcIter,moIter,vcDOIter = 
                         vcDO.getRows("Node");
            if(vcDOIter.hasNext()){
                nodeR=(Row)vcDOIter.next();
                toRet.put("DNSNAME" , (String)nodeR.get("DNSNAME"));
            }
            vcIter=vcDO.getRows("VwVCENTERPROPS");
            if(vcIter.hasNext()){
                vcR=(Row)vcIter.next();
                toRet.put("VCENTER_ID" , (Long)vcR.get("VCENTER_ID"));
                toRet.put("SCAN_INTERVAL" , (Long)vcR.get("SCAN_INTERVAL"));
                toRet.put("DISPLAYNAME_AS_ENTITYNAME" , (Boolean)vcR.get("DISPLAYNAME_AS_ENTITYNAME"));
                toRet.put("RAISE_ENTITY_ALERTS" , (Boolean)vcR.get("RAISE_ENTITY_ALERTS"));
            }
            moIter=vcDO.getRows("ManagedObject");
            if(moIter.hasNext()){
                moR=(Row)moIter.next();
                toRet.put("DISPLAYNAME" , (String)moR.get("DISPLAYNAME"));
            }
            return toRet;
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return Collections.EMPTY_MAP;
    }

    // The map must not be null. Each rename is attempted on its own, so one failing entity does
    // not stop the others.
    public static void updateEntityNames(Map<Long,String> entityNameMap){
        if(entityNameMap.isEmpty()){
            return;
        }
        for(Long entityId:entityNameMap.keySet()){
            try{
                VMwareDBUtil.getInstance().updateEntityName(entityId,entityNameMap.get(entityId));
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    // One map per template event. SEVERITY is converted through getSeverityType, and
    // DEFAULT_SUPPORTED carries the template's USER_BASED flag. A failure mid-way returns the
    // events read so far.
    public static List<HashMap> getVMwareDefaultEvents(){
        List toRet=new ArrayList(15);
        try{
            DataObject defEventsDO=VMwareDBUtil.getInstance().getDefaultEventsDO();
            if(defEventsDO.isEmpty()){
                return toRet;
            }
            Row defRow;
            Iterator defEventsIter=defEventsDO.getRows("VwEventTemplate");
            while(defEventsIter.hasNext()){

                defRow=(Row)defEventsIter.next();
                Map eventDetail=new HashMap(4);
                eventDetail.put("EVENT_ID" , (Long)defRow.get("EVENT_ID"));
                eventDetail.put("SEVERITY" , VMwareEventUtil.getSeverityType((String)defRow.get("SEVERITY")));
                eventDetail.put("EVENT_NAME" , (String)defRow.get("EVENT_NAME"));
                eventDetail.put("DEFAULT_SUPPORTED" , (Boolean)defRow.get("USER_BASED"));
                toRet.add(eventDetail);
            }
            return toRet;
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return toRet;
    }

    // Lists every template event with ALREADY_MAPPED set when an event of the same name is
    // associated with this vCenter. It returns an unmodifiable empty list when the vCenter cannot
    // be found.
    public static List<HashMap> getDefaultEventsForvCenterMapping(String vcMOName){
        Long vcId=getvCenterId(vcMOName);
        if(vcId==null){
            return Collections.EMPTY_LIST;
        }
        List toRet=new ArrayList(15);
        List<String> mappedEvtList=new ArrayList<String>();
        try{
            DataObject alreadyMappedDO=VMwareDBUtil.getInstance().getvCenterDesiredEventsDO(vcId);
            if(alreadyMappedDO != null && !alreadyMappedDO.isEmpty()){
                Iterator iter=alreadyMappedDO.getRows("VwEventTemplate");
                Row r;
                while(iter.hasNext()){
                    r=(Row)iter.next();
                    mappedEvtList.add((String)r.get("EVENT_NAME"));
                }
            }
            DataObject defEventsDO=VMwareDBUtil.getInstance().getDefaultEventsDO();
            if(!defEventsDO.isEmpty()){
                Row defRow;
                Iterator defEventsIter=defEventsDO.getRows("VwEventTemplate");
                while(defEventsIter.hasNext()){

                    defRow=(Row)defEventsIter.next();
                    String evName=(String)defRow.get("EVENT_NAME");
                    Map eventDetail=new HashMap(4);
                    eventDetail.put("EVENT_ID" , (Long)defRow.get("EVENT_ID"));
                    eventDetail.put("SEVERITY" , VMwareEventUtil.getSeverityType((String)defRow.get("SEVERITY")));
                    eventDetail.put("EVENT_NAME" , evName);
                    eventDetail.put("DEFAULT_SUPPORTED" , (Boolean)defRow.get("USER_BASED"));
                    // Membership is tested by event name with List.contains, so each template
                    // event scans the whole list of mapped names.
                    if(mappedEvtList.contains(evName)){
                        eventDetail.put("ALREADY_MAPPED" , Boolean.TRUE);
                    }
                    else{
                        eventDetail.put("ALREADY_MAPPED" , Boolean.FALSE);
                    }
                    toRet.add(eventDetail);
                }
                mappedEvtList.clear();
                mappedEvtList=null;
                return toRet;
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        mappedEvtList.clear();
        mappedEvtList=null;
        return toRet;
    }

    // Lists only the events associated with this vCenter. Unlike the template listings, SEVERITY
    // comes from the vCenter's mapping row, so it reflects a per-vCenter override.
    public static List<HashMap> getvCenterAssociatedEvents(String vcMOName){
        List toRet=new ArrayList(15);
        try{
            Long vCenterId=getvCenterId(vcMOName);
            // Only a null name returns early; a name that matches no vCenter gives a null ID,
            // which is then passed to the lookup.
            if(vcMOName==null){
                return toRet;
            }
            DataObject vcEventsDO=VMwareDBUtil.getInstance().getvCenterDesiredEventsDO(vCenterId);
            if(vcEventsDO==null || vcEventsDO.isEmpty()){
                return toRet;
            }
            Row vmRowEntitymapRow,eveRow;
            Iterator vcEventsIter=vcEventsDO.getRows("VwEventTemplate");
            while(vcEventsIter.hasNext()){

                eveRow=(Row)vcEventsIter.next();
                // A template row without a mapping row makes the next get throw, which ends the
                // loop and returns the events collected so far.
                vmRowEntitymapRow=vcEventsDO.getRow("VwEventMapping" , eveRow);
                Map eventDetail=new HashMap(4);
                eventDetail.put("EVENT_ID" , (Long)eveRow.get("EVENT_ID"));
                eventDetail.put("SEVERITY" , VMwareEventUtil.getSeverityType((String)vmRowEntitymapRow.get("SEVERITY")));
                eventDetail.put("EVENT_NAME" , (String)eveRow.get("EVENT_NAME"));
                eventDetail.put("DEFAULT_SUPPORTED" , (Boolean)eveRow.get("USER_BASED"));
                toRet.add(eventDetail);
            }
            return toRet;
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return toRet;
    }

    // Lists NAME and DISPLAYNAME of each monitored vCenter. For a customer user only vCenters that
    // user is authorised for are listed.
    public static List<Map<String , String>> getAllvCenterMODisplayMap(){
        try{
            DataObject vcDO=VMwareDBUtil.getInstance().getAllMonitoredVCentersProps();
            if(!vcDO.isEmpty()){
                // Needs a Properties object holding "isCustomer" in the API thread-local. Without
                // it this line throws, and the method returns the unmodifiable empty list.
                boolean isCustomer = (Boolean)(((Properties)APIThreadLocal.get()).get("isCustomer"));
                List<Map<String , String>> toRet=new ArrayList<Map<String , String>>(5);
                Iterator vcDOIter=vcDO.getRows("ManagedObject");
                Row moRow;
                while(vcDOIter.hasNext()){
                    moRow=(Row)vcDOIter.next();
                    String vcMoName=(String)moRow.get("NAME");
                    if(isCustomer && !APIDBUtil.getInstance().isAuthorised(vcMoName)){
                        continue;
                    }
                    Map<String , String> vcMap=new HashMap<String , String>(2);
                    vcMap.put("NAME" , vcMoName);
                    vcMap.put("DISPLAYNAME" , (String)moRow.get("DISPLAYNAME"));
                    toRet.add(vcMap);
                }
                return toRet;
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return Collections.EMPTY_LIST;
    }

    // Lists events the vCenter offers right now, fetched live through the API, each marked
    // ALREADY_MAPPED by name. Failures are returned inside the list as a Properties with
    // RESPONSE_ERROR, so callers must check entries for that key.
    public static ArrayList<Properties> getLatestSupportedvCenterEvents(String vcMOName){
        ArrayList toRet=new ArrayList();
        Properties errorProp=new Properties();
        errorProp.put("RESPONSE_ERROR", "Problem in Fetching vCenter supported Events");
        List<String> mappedEvtList=new ArrayList<String>();
        try{
            Map<String , String> defEvents=VMwareAPIUtil.getServerAvailableEvents(vcMOName);
            if(!defEvents.isEmpty()){
                Long vcId=VMwareUtil.getvCenterId(vcMOName);
                // A missing vCenter ID only changes the error text. That entry is appended only by
                // the size check below or by the catch.
                if(vcId==null){
                    errorProp.put("RESPONSE_ERROR", "Problem in Fetching vCenter Details for "+vcMOName);
                }
                DataObject alreadyMappedDO=VMwareDBUtil.getInstance().getvCenterDesiredEventsDO(vcId);
                if(alreadyMappedDO != null && !alreadyMappedDO.isEmpty()){
                    Iterator iter=alreadyMappedDO.getRows("VwEventTemplate");
                    Row r;
                    while(iter.hasNext()){
                        r=(Row)iter.next();
                        mappedEvtList.add((String)r.get("EVENT_NAME"));
                    }
                }
                for(String eveName:defEvents.keySet()){
                    Properties props=new Properties();
                    props.put("EVENT_NAME", eveName);
                    props.put("SEVERITY", VMwareEventUtil.getSeverityType(defEvents.get(eveName)));
                    if(mappedEvtList.contains(eveName)){
                        props.put("ALREADY_MAPPED", Boolean.TRUE);
                    }
                    else{
                        props.put("ALREADY_MAPPED", Boolean.FALSE);
                    }
                    toRet.add(props);
                }
                // One Properties is added per event name, so after the loop the counts match and
                // the error entry is not appended.
                if(defEvents.size() != toRet.size()){
                    toRet.add(errorProp);
                }
            }
            else{
                errorProp.put("RESPONSE_ERROR", "Couldn't fetch information from webservice");
                toRet.add(errorProp);
            }
        }
        catch(Exception e){
            // On any exception, entries built so far are dropped and the list holds only the error
            // entry.
            toRet=new ArrayList();
            toRet.add(errorProp);
            e.printStackTrace();
        }
        mappedEvtList.clear();
        mappedEvtList=null;
        return toRet;
    }

    // Builds one display map per host the request may see, with CPU, memory, power state, status,
    // IP, vCenter name and VM and NIC counts. Hosts without a managed object are skipped. Each
    // host costs two more queries: its vCenter's data and its VM count.
    public static List<Map> getVwHostList(HttpServletRequest request)
    {
        List<Map> hostList = new ArrayList<Map>();
        try
        {
            DataObject hostDO =
            VMwareDBUtil.getInstance().getVmHostListDO(request);
            if (! hostDO.isEmpty())
            {
                Iterator hostItr = hostDO.getRows("VwHOSTPROPS");
                while(hostItr.hasNext())
                {
                    Map hostMap = new HashMap();
                    Row hostRow = (Row) hostItr.next();
                    long hostID = (Long) hostRow.get("VHOST_ID");
                    hostMap.put("VHOST_ID",hostID);

                    long vCenterID =
                    (Long) hostRow.get("VCENTER_ID");
                    // CPU_CORES becomes "<cores> x <text after the last @>". For example, 8 cores
                    // and model "Model X @ 2.40GHz" give "8 x  2.40GHz", keeping the space after
                    // "@". A model without "@" gives lastIndexOf -1, so the whole model string is
                    // used.
                    String cpuModel = hostRow.get("CPU_MODEL").toString();
                    int len = cpuModel.lastIndexOf("@");
                    hostMap.put("CPU_CORES",
                    (Integer) hostRow.get("CPU_CORES") + " x " +
                    cpuModel.substring(len + 1));
                    hostMap.put("MEMORY_CAPACITY",
                    (Long) hostRow.get("MEM_CAPACITY_MB"));

                    String powerState = hostRow.get("POWER_STATE").toString();

                    // Power states are compared ignoring case. A value outside the four known ones
                    // is passed through unchanged.
                    if (powerState.equalsIgnoreCase("poweredOn"))
                    {
                        powerState = "On";
                    }
                    else if (powerState
                    .equalsIgnoreCase("poweredOff"))
                    {
                        powerState = "Off";
                    }
                    else if (powerState
                    .equalsIgnoreCase("standBy"))
                    {
                        powerState = "StandBy";
                    }
                    else if (powerState
                    .equalsIgnoreCase("unknown"))
                    {
                        powerState = "Unknown";
                    }
                    hostMap.put("POWER_STATE", powerState);

                    Row entityRow =
                    hostDO.getRow("VwENTITYMOMAPPING", hostRow);
                    Row moRow =
                    hostDO.getRow("ManagedObject", entityRow);
                    // The map built so far for this host is discarded; hosts without a managed
                    // object never reach the list.
                    if(moRow==null){
                        continue;
                    }
                    Row topoRow =
                    hostDO.getRow("TopoObject", moRow);
                    hostMap.put("MOID", (Long) moRow.get("MOID"));
                    hostMap.put("deviceName", moRow.get("NAME").toString());
                    hostMap.put("DISPLAYNAME", moRow.get("DISPLAYNAME").toString());
                    hostMap.put("IPADDRESS", topoRow.get("IPADDRESS"));

                    // STATUS carries an HTML image tag plus the localized severity name for direct
                    // rendering; statusNum and statusStr carry the same status without markup.
                    int status = (Integer) moRow.get("STATUS");
                    String statusStr =
                    "<img src='/images/devices/status" + status + ".gif'>&nbsp;" +
                    NmsUtil.GetString(SeverityInfo.getInstance()
                    .getName(status));
                    hostMap.put("STATUS",statusStr);
                    hostMap.put("statusNum", status);
                    hostMap.put("statusStr",NmsUtil.GetString(SeverityInfo.getInstance().getName(status)));
                    Row vcenterRow =hostDO.getRow("VwVCENTERPROPS", hostRow);
                    long vcenterMOID = (Long) vcenterRow.get("MOID");
                    DataObject vcenterDO =VMwareDBUtil.getInstance().
                    getVCenterPropsDO(Long.valueOf(vcenterMOID));
                    Row vmoRow = vcenterDO.getRow("ManagedObject");
                    hostMap.put("VCENTERNAME",vmoRow.get("DISPLAYNAME"));
                    int vmsCount = VMwareDBUtil.getInstance().getVMsCountForHost(hostID);
                    hostMap.put("TotalVms",vmsCount);
                    hostMap.put("TotalNics",hostRow.get("NUM_PNIC"));
                    hostList.add(hostMap);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return hostList;
    }

    // Builds one display map per datastore the request may see, with sizes in whole GB,
    // accessibility, status and host count. Datastores without a managed object are skipped.
    public static List<Map> getVwDataStoreList(HttpServletRequest request)
    {
        List<Map> dataStoreList = new ArrayList<Map>();
        try
        {
            DataObject dataStoreDO =
            VMwareDBUtil.getInstance().getDataStoreListDO(request);
            if (! dataStoreDO.isEmpty())
            {
                Iterator dataStoreItr =
                dataStoreDO.getRows("VwDATASTOREPROPS");
                while(dataStoreItr.hasNext())
                {
                    Map dataStoreMap = new HashMap();
                    Row dataStoreRow = (Row) dataStoreItr.next();
                    Row entityRow =
                    dataStoreDO.getRow("VwENTITYMOMAPPING", dataStoreRow);
                    Row moRow =
                    dataStoreDO.getRow("ManagedObject", entityRow);
                    long dsID = (Long) dataStoreRow.get("VDATASTORE_ID");
                    dataStoreMap.put("VDATASTORE_ID",dsID);
                    dataStoreMap.put("FILESYSTEM_TYPE", dataStoreRow.get("FILESYSTEM_TYPE").toString());

                    boolean access = (Boolean) dataStoreRow.get("IS_ACCESSIBLE");
                    dataStoreMap.put("isAccessible",access);

                    long capacity = (Long) dataStoreRow.get("CAPACITY_MB");
                    // MB to GB rounded to nearest: 1536 MB gives 1.5 and rounds to 2. Zero or
                    // negative sizes give 0. The per-vCenter and per-host listings below truncate
                    // instead.
                    capacity = capacity > 0 ? Math.round(capacity/1024.0) : 0;
                    long freeSpace = (Long) dataStoreRow.get("FREESPACE_MB");
                    freeSpace = freeSpace > 0 ? Math.round(freeSpace/1024.0) : 0;

                    dataStoreMap.put("CAPACITY",capacity);
                    dataStoreMap.put("FREESPACE",freeSpace);

                    dataStoreMap.put("ENTITY_NAME", entityRow.get("ENTITY_NAME"));
                    if(moRow==null){
                        continue;
                    }
                    int status = (Integer) moRow.get("STATUS");
                    dataStoreMap.put("statusNum", status);
                    dataStoreMap.put("statusStr",NmsUtil.GetString(SeverityInfo.getInstance().getName(status)));
                    dataStoreMap.put("deviceName", moRow.get("NAME").toString());
                    int hostCount = VMwareDBUtil.getInstance().getHostCountForDatastore(dsID);
                    dataStoreMap.put("HostCount",hostCount);
                    dataStoreList.add(dataStoreMap);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return dataStoreList;
    }

    public List listVmDataStores(){
        return listVmDataStores(-1,-1);
    }

	// Lists datastore entities with their MO name, vCenter display name and an isEsx flag, using
	// one raw SQL query. probeID -1 means no probe filter and customerID -1 means no site filter;
	// the site filter is applied only when the central-server flag is set. The no-argument
	// overload passes -1 for both.
	public List listVmDataStores(long probeID, long customerID){
		String query;
		ResultSet rs = null;
		List<Properties> toRet = new ArrayList<>();
		String isESXMonitoring = "false";
		String vcApiType = "";
		String vcProdType = "";
		String probeCriteria = "";
		String mspCustomerCriteria = "";

		if(probeID != -1){
			// This fragment is placed after the last join's ON clause, so it narrows that join
			// rather than a WHERE clause.
			probeCriteria = " AND ManagedObject.PROBEID=?";
		}
		if(NmsUtil.isMSPCentral && customerID != -1){
			mspCustomerCriteria = " AND ManagedObject.SITEID=?";
		}
		ArrayList stmtValues = new ArrayList();
		ArrayList<Integer> stmtTypes = new ArrayList<Integer>();

		String appendQuery = "";
		String userName = APIUtil.getInstance().getUserName();
		if ( userName != null ) 
		{
			appendQuery = OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("Mobject.Name", userName, stmtValues,stmtTypes);
		} 

		query = "Select ENTITY_NAME,ManagedObject.NAME,Mobject.DISPLAYNAME,"
				+ "VCENTER_APITYPE,PRODUCT_TYPE,ManagedObject.SITEID from VwENTITYMOMAPPING "
				+ "inner join Managedobject on VwENTITYMOMAPPING.MOID = ManagedObject.MOID "
				+ "inner join VwVCENTERPROPS on VwVCENTERPROPS.VCENTER_ID = VwENTITYMOMAPPING.VCENTER_ID "
				+ "inner join ManagedObject as Mobject on VwVCENTERPROPS.MOID = Mobject.MOID "+" "+probeCriteria+" "+appendQuery+""
				+ " where ENTITY_TYPE = 'DataStore'"+mspCustomerCriteria;

		// The probe-aware variant is used when a probe filter is given or the server role is 1.
		// Its sixth column is the probe display name instead of SITEID.
		if((!"".equals(probeCriteria) || NmsUtil.getServerRole() == 1)) {
				query = "Select ENTITY_NAME,ManagedObject.NAME,Mobject.DISPLAYNAME,"
						+ "VCENTER_APITYPE,PRODUCT_TYPE,ProbeDetails.PROBEDISPLAYNAME from VwENTITYMOMAPPING "
						+ "inner join Managedobject on VwENTITYMOMAPPING.MOID = ManagedObject.MOID "
			+ "inner join VwVCENTERPROPS on VwVCENTERPROPS.VCENTER_ID = VwENTITYMOMAPPING.VCENTER_ID "
			+ "inner join ManagedObject as Mobject on VwVCENTERPROPS.MOID = Mobject.MOID "+" "+probeCriteria+" "+appendQuery+""+OpmeeHandler.getInstance().getProbeJoin("ManagedObject.SITEID",true)+""
			+ " where ENTITY_TYPE = 'DataStore'"+mspCustomerCriteria;
		}
		PreparedStatement preparedStatment = null;
		try{
			preparedStatment = ConnectionPool.getInstance().getPreparedStatement(query);
			// Placeholders are bound in the order their fragments appear in the SQL: probe ID,
			// then user name, then site ID. A fragment left out shifts the later indexes down.
			int key = 1;
			if (!"".equals(probeCriteria)) {
				preparedStatment.setLong(key, probeID);
				key++;
			}
			if (userName != null){
				preparedStatment.setString(key, userName);
				key++;
			}
			if (NmsUtil.isMSPCentral && customerID != -1) {
				preparedStatment.setLong(key, customerID);
				key++;
			}
			rs = APIDBUtil.getInstance().getResultSet(preparedStatment);
			while(rs.next()){
				Properties props = new Properties();	
				props.put("dataStore", rs.getString(1));
				props.put("dataStoreMo", rs.getString(2));
				props.put("vCenter", rs.getString(3));
				
				//For ESX monitoring, show the NAME field else show DISPLAYNAME
				isESXMonitoring = "false";
				vcApiType = rs.getString(4);
				vcProdType = rs.getString(5);
				// isEsx is "false" only for a "vpx" product reached through the "VirtualCenter"
				// API; any other parent is shown as directly monitored ESX, whose NAME field is
				// displayed.
				if (!("vpx".equals(vcProdType) && "VirtualCenter".equals(vcApiType))) {
					isESXMonitoring = "true";
				}
				props.put("isEsx", isESXMonitoring);
				
				// The probe name is read only on server role 1, where column 6 holds the probe
				// display name.
				if(NmsUtil.getServerRole() == 1 && rs.getString(6) != null){
					props.put("probeName", rs.getString(6));
				}

				toRet.add(props);
			}
		}catch (Exception e){
			e.printStackTrace();
			return toRet;
		}finally{
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs,preparedStatment);
		}
		return toRet;
	}

	// Builds one display map per VM the request may see, with power state, memory, CPU, host name,
	// IP and status. Each VM costs one more query to load its host.
	public static List<Map> getVmList(HttpServletRequest request){
		List<Map> vmList = new ArrayList<>();
		try{

			DataObject vmDO = VMwareDBUtil.getInstance().getVmListDO(request);

			if(!vmDO.isEmpty()){
				Iterator vmItr = vmDO.getRows("VwVMProps");
				while(vmItr.hasNext()){
					Map vmMap = new HashMap();
					Row vmRow = (Row)vmItr.next();
					vmMap.put("VM_ID",vmRow.get("VM_ID"));
					vmMap.put("OS_NAME",vmRow.get("OS_NAME"));
					String powerState = vmRow.get("VM_POWERSTATE").toString();
					// Power states are compared ignoring case. Unknown values pass through
					// unchanged, and "suspended" is handled here in place of the host-only
					// "standBy".
					if(powerState.equalsIgnoreCase("poweredOn")){
						powerState = "On";
					}
					else if(powerState.equalsIgnoreCase("poweredOff")){
						powerState = "Off";
					}
					else if(powerState.equalsIgnoreCase("suspended")){
						powerState = "Suspended";
					}
					vmMap.put("VM_POWERSTATE", powerState);
					vmMap.put("MEMORY_MB",vmRow.get("MEMORY_MB"));
					vmMap.put("MAX_CPU_MHZ",vmRow.get("MAX_CPU_MHZ"));

					//getting Host Name and display name for the vm
					long hostID = (Long)vmRow.get("VHOST_ID");
					// A VM without a managed object or topology row makes the gets below throw,
					// which ends the loop and returns the VMs collected so far.
					Row entityRow = vmDO.getRow("VwENTITYMOMAPPING", vmRow);
					Row moRow = vmDO.getRow("ManagedObject", entityRow);
					Row topoRow = vmDO.getRow("TopoObject",moRow);

					DataObject hostDO = VMwareDBUtil.getHostSystemDO(hostID);
					Row hostRow = hostDO.getRow("ManagedObject");

					vmMap.put("deviceName", moRow.get("NAME"));
					vmMap.put("DISPLAYNAME",moRow.get("DISPLAYNAME"));
					vmMap.put("MOID",moRow.get("MOID"));
					// The host's managed object display name is preferred; an unmapped host falls
					// back to its entity name.
					if(hostRow != null && hostRow.get("DISPLAYNAME") != null){
						vmMap.put("HOSTNAME", hostRow.get("DISPLAYNAME"));
					}else{
						Row hostEntRow = hostDO.getRow("VwENTITYMOMAPPING");
						vmMap.put("HOSTNAME", hostEntRow.get("ENTITY_NAME"));
					}
					vmMap.put("IPADDRESS", topoRow.get("IPADDRESS"));
					int status = (Integer)moRow.get("STATUS");
					String statusStr = "<img src='/images/devices/status"+status+".gif'>&nbsp;" +NmsUtil.GetString(SeverityInfo.getInstance().getName(status)); 
					vmMap.put("STATUS",statusStr);
					vmMap.put("statusNum", status);
					vmMap.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(status)));
					vmList.add(vmMap);
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		return vmList;

	}

	// Lists vCenters with counts of hosts, VMs, monitored VMs and datastores, using four count
	// queries per vCenter. When a user name is present in the API context, vCenters that user is
	// not authorised for are skipped.
	public static List<Map> getVCenterList(HttpServletRequest request){
		List<Map> vcenterList = new ArrayList<>();

		try{

			DataObject vcenterDO = VMwareDBUtil.getInstance().getVCenterListDO(request);

			if(!vcenterDO.isEmpty()){

				Iterator vcenterItr = null;

				// With virtualDeviceType "VMware-Parent" every parent is listed, including hosts
				// monitored directly. Otherwise only rows with product type "vpx" and API type
				// "VirtualCenter" are taken.
				if(request!=null && request.getParameter("virtualDeviceType")!=null && request.getParameter("virtualDeviceType").equalsIgnoreCase("VMware-Parent")){  // ESX Hosts should also be listed
					vcenterItr = vcenterDO.getRows("VwVCENTERPROPS");
				}
				else{
					Criteria cr = new Criteria(new Column("VwVCENTERPROPS","PRODUCT_TYPE"),"vpx",QueryConstants.EQUAL).and(new Criteria(new Column("VwVCENTERPROPS","VCENTER_APITYPE"),"VirtualCenter",QueryConstants.EQUAL));
					vcenterItr = vcenterDO.getRows("VwVCENTERPROPS",cr);
				}
				while(vcenterItr.hasNext()){
					Row vcenterRow = (Row)vcenterItr.next();
					Row moRow = vcenterDO.getRow("ManagedObject",vcenterRow);
					boolean proceed = Boolean.TRUE;
					// With a null moRow the authorisation check is skipped and the later moRow.get
					// throws, ending the listing.
					if (moRow != null && APIUtil.getInstance().getUserName() != null){ 
						if(!APIDBUtil.getInstance().isAuthorised((String)moRow.get("NAME"))){ 
							proceed = Boolean.FALSE; 
						} 
					} 
					if (proceed){ 
						Map vcenterMap = new HashMap();
						long vcenterID = (Long) vcenterRow.get("VCENTER_ID");
						vcenterMap.put("VCENTER_ID", vcenterID);
						vcenterMap.put("VCENTER_VERSION", vcenterRow.get("VCENTER_VERSION"));


						Row topoRow = vcenterDO.getRow("TopoObject",moRow);
						vcenterMap.put("deviceName",moRow.get("NAME"));
						vcenterMap.put("DISPLAYNAME", moRow.get("DISPLAYNAME"));
						vcenterMap.put("VCENTER_OS",moRow.get("TYPE"));

						int status = (Integer)moRow.get("STATUS");
						vcenterMap.put("statusNum", status);
						String statusStr = "<img src='/images/devices/status"+status+".gif'>&nbsp;" +NmsUtil.GetString(SeverityInfo.getInstance().getName(status)); 
						vcenterMap.put("STATUS",statusStr);
						vcenterMap.put("statusStr",NmsUtil.GetString(SeverityInfo.getInstance().getName(status)));

						vcenterMap.put("IPADDRESS",topoRow.get("IPADDRESS"));

						int hostCount = VMwareDBUtil.getInstance().getHostCountForvCenterID(vcenterID);
						vcenterMap.put("NoOfHost", hostCount);

						int vmsCount = VMwareDBUtil.getInstance().getVirtualMachineCountForvCenterID(vcenterID);
						vcenterMap.put("NoOfVm", vmsCount);
						
						int monitoredVMsCount = VMwareDBUtil.getInstance().getMonitoredVirtualMachineCountForvCenterID(vcenterID);
						vcenterMap.put("MonitoringVm", monitoredVMsCount);
						
						int dataStoresCount = VMwareDBUtil.getInstance().getDatastoreCountForvCenterID(vcenterID);
						vcenterMap.put("NoOfDataStore", dataStoresCount);

						vcenterList.add(vcenterMap);
					}
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		return vcenterList;

	}

	// Fills parentChildLinksMap. Each inner map names the link type for one parent type and child
	// type. For example, Datacenter to ComputeResource gives "DCToCluster", and HostSystem to
	// VirtualMachine gives "HostToVM", the name the VM relationship view uses for its host link.
	private static void getParentsVsChildVsLinkMaps()
	{
		Map folderChildMaps = new HashMap(7);
		folderChildMaps.put("HostSystem",         "FolderToHost");
		folderChildMaps.put("Folder",             "FolderToFolder");
		folderChildMaps.put("Datacenter",         "FolderToDC");
		folderChildMaps.put("Datastore",          "FolderToDatastore");
		folderChildMaps.put("Network",            "FolderToNetwork");
		folderChildMaps.put("DistributedVirtualPortgroup",   "FolderToDVPort");
		folderChildMaps.put("VmwareDistributedVirtualSwitch","FolderToDVSwitch");
		parentChildLinksMap.put("Folder",folderChildMaps);

		Map dcChildMaps = new HashMap(7);
		dcChildMaps.put("Folder",                 "DCToFolder");
		dcChildMaps.put("ComputeResource",        "DCToCluster");
		dcChildMaps.put("HostSystem",             "DCToHost");
		dcChildMaps.put("Datastore",              "DCToDatastore");
		dcChildMaps.put("VirtualMachine",         "DCToVM");
		dcChildMaps.put("Network",                "DCToNetwork");
		dcChildMaps.put("VmwareDistributedVirtualSwitch",    "DCToDVSwitch");
		parentChildLinksMap.put("Datacenter",dcChildMaps);

		Map clusterChildMaps = new HashMap(3);
		clusterChildMaps.put("HostSystem",        "ClusterToHost");
		clusterChildMaps.put("Datastore",         "ClusterToDatastore");
		clusterChildMaps.put("ResourcePool",      "ClusterToRPool");
		// Only "ComputeResource" is a parent key here, so a "ClusterComputeResource" parent finds
		// no link map.
		parentChildLinksMap.put("ComputeResource",clusterChildMaps);

		Map poolChildMaps = new HashMap(3);
		poolChildMaps.put("ResourcePool",         "RPoolToRPool");
		poolChildMaps.put("VirtualApp",           "RPoolToVApp");
		poolChildMaps.put("VirtualMachine",       "RpoolToVM");
		parentChildLinksMap.put("ResourcePool",poolChildMaps);

		Map vAppChildMaps = new HashMap(3);
		vAppChildMaps.put("ResourcePool",         "VAppToRPool");
		vAppChildMaps.put("VirtualApp",           "VAppToVApp");
		vAppChildMaps.put("VirtualMachine",       "VAppToVM");
		parentChildLinksMap.put("VirtualApp",vAppChildMaps);

		Map hostChildMaps = new HashMap(3);
		hostChildMaps.put("Datastore",            "HostToDatastore");
		hostChildMaps.put("VirtualMachine",       "HostToVM");
		hostChildMaps.put("Network",              "HostToNetwork");
		hostChildMaps.put("DistributedVirtualPortgroup",     "HostToDVP");
		parentChildLinksMap.put("HostSystem",hostChildMaps);


		Map vmChildMaps = new HashMap(3);
		vmChildMaps.put("Datastore",              "VMToDatastore");
		vmChildMaps.put("Network",                "VMToNetwork");
		vmChildMaps.put("DistributedVirtualPortgroup",       "VMToDVP");
		parentChildLinksMap.put("VirtualMachine",vmChildMaps);

		Map dvsChildMaps = new HashMap(1);
		dvsChildMaps.put("DistributedVirtualPortgroup","DvsToDVPort");
		parentChildLinksMap.put("VmwareDistributedVirtualSwitch",dvsChildMaps);

	}

	// One map per datastore of the vCenter. Sizes are in whole GB truncated down: 1536 MB gives 1,
	// and zero or negative gives 0. Accessibility is written as status text "5" for accessible and
	// "1" for not accessible, the values getClusterDetails uses for green and red.
	public static List<Map> getDataStoreDetailsForVcenter(long vcenterID){
		List<Map> dsList = new ArrayList<>();

		try{

			DataObject dataStoreDO = VMwareDBUtil.getInstance().getVCenterDatastorePropsDO(vcenterID);

			if(!dataStoreDO.isEmpty()){

				Iterator dsItr = dataStoreDO.getRows("VwDATASTOREPROPS");

				while(dsItr.hasNext()){
					Row dsRow = (Row)dsItr.next();
					Map dsMap = new HashMap();
					long dsID =  (Long) dsRow.get("VDATASTORE_ID");
					dsMap.put("Datastore_ID", dsID);
					dsMap.put("FILESYSTEM_TYPE",dsRow.get("FILESYSTEM_TYPE"));
					dsMap.put("DATASTORE_URL", dsRow.get("DATASTORE_URL"));
					boolean access = (Boolean)dsRow.get("IS_ACCESSIBLE");
					String isAccessible = "";
					if(access){
						isAccessible = "5";
					}
					else{
						isAccessible = "1";
					}
					dsMap.put("IS_ACCESSIBLE",isAccessible);
					long capacity = (Long)dsRow.get("CAPACITY_MB");
					capacity = capacity>0 ? capacity/1024 :0;
					dsMap.put("CAPACITY_MB",capacity);
					long freeSpace = (Long)dsRow.get("FREESPACE_MB");
					freeSpace = freeSpace>0 ? freeSpace/1024 :0;
					dsMap.put("FREESPACE_MB",freeSpace);

					Row entityRow = dataStoreDO.getRow("VwENTITYMOMAPPING",dsRow);
					dsMap.put("DATASTORENAME", entityRow.get("ENTITY_NAME"));
					dsMap.put("MOID",entityRow.get("MOID"));

					Row moRow = dataStoreDO.getRow("ManagedObject",entityRow);
					// Datastores without a managed object are still listed, only without
					// deviceName.
					if(moRow!=null){
						dsMap.put("deviceName", moRow.get("NAME").toString());
					}

					int hostCount = VMwareDBUtil.getInstance().getHostCountForDatastore(dsID);
					dsMap.put("HostCount", hostCount);
					dsList.add(dsMap);
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		return dsList;
	}

	// One map per host of the vCenter. Hosts with a managed object get status, names and OS type
	// from it; hosts without one fall back to the entity name as DISPLAYNAME and have no status
	// keys.
	public static List<Map> getHostDetailsForVcenter(long vcenterID){
		List<Map> hostList = new ArrayList<>();

		try{

			DataObject hostDO = VMwareDBUtil.getInstance().getVCenterHostPropsDO(vcenterID);

			if(!hostDO.isEmpty()){

				Iterator hostItr = hostDO.getRows("VwHOSTPROPS");

				while(hostItr.hasNext()){
					Map hostMap = new HashMap();
					Row hostRow = (Row)hostItr.next();

					Row entityRow = hostDO.getRow("VwENTITYMOMAPPING",hostRow);
					Row moRow = hostDO.getRow("ManagedObject",entityRow);

					if(moRow!=null){

						hostMap.put("OS_TYPE", hostRow.get("OS_TYPE"));
						hostMap.put("CPU_SPEED_MHZ", hostRow.get("CPU_SPEED_MHZ"));
						hostMap.put("MEM_CAPACITY_MB", hostRow.get("MEM_CAPACITY_MB"));
						hostMap.put("NUM_PNIC",hostRow.get("NUM_PNIC"));
						hostMap.put("CONNECTION_STATUS", hostRow.get("CONNECTION_STATUS"));
						hostMap.put("VHOST_ID", hostRow.get("VHOST_ID"));
						String powerState = hostRow.get("POWER_STATE").toString();
						if(powerState.equalsIgnoreCase("poweredOn")){
							powerState = "On";
						}
						else if(powerState.equalsIgnoreCase("poweredOff")){
							powerState = "Off";
						}
						else if(powerState.equalsIgnoreCase("standBy")){
							powerState = "StandBy";
						}
						else if(powerState.equalsIgnoreCase("unknown")){
							powerState = "Unknown";
						}
						hostMap.put("POWER_STATE", powerState);
						hostMap.put("SYSUPTIME",hostRow.get("SYSUPTIME"));

						int status = (Integer)moRow.get("STATUS");
						// STATUS here is the number as a String, with the text from
						// getStatusString in STATUS_STR.
						hostMap.put("STATUS",status+"");
						hostMap.put("STATUS_STR", VirtualizationUtil.getStatusString(status));

						hostMap.put("NAME", moRow.get("NAME"));
						hostMap.put("DISPLAYNAME", moRow.get("DISPLAYNAME"));
						hostMap.put("OS", moRow.get("TYPE"));
						hostList.add(hostMap);
					}
					else{

						hostMap.put("OS_TYPE", hostRow.get("OS_TYPE"));
						hostMap.put("CPU_SPEED_MHZ", hostRow.get("CPU_SPEED_MHZ"));
						hostMap.put("MEM_CAPACITY_MB", hostRow.get("MEM_CAPACITY_MB"));
						hostMap.put("NUM_PNIC",hostRow.get("NUM_PNIC"));
						hostMap.put("CONNECTION_STATUS", hostRow.get("CONNECTION_STATUS"));
						hostMap.put("VHOST_ID", hostRow.get("VHOST_ID"));
						String powerState = hostRow.get("POWER_STATE").toString();
						if(powerState.equalsIgnoreCase("poweredOn")){
							powerState = "On";
						}
						else if(powerState.equalsIgnoreCase("poweredOff")){
							powerState = "Off";
						}
						else if(powerState.equalsIgnoreCase("standBy")){
							powerState = "StandBy";
						}
						else if(powerState.equalsIgnoreCase("unknown")){
							powerState = "Unknown";
						}
						hostMap.put("POWER_STATE", powerState);
						hostMap.put("SYSUPTIME",hostRow.get("SYSUPTIME"));

						hostMap.put("DISPLAYNAME", entityRow.get("ENTITY_NAME"));
						hostList.add(hostMap);
					}
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		return hostList;
	}

    // With isAllVM true, every VM is listed: those without a managed object use the entity name,
    // and STATUS is a numeric string with STATUS_STR beside it. With false, only VMs with a
    // managed object are listed, and STATUS is an HTML image plus the text from getStatusColor.
    // Callers must expect the STATUS format of the mode they ask for.
    public static List<Map> getVMDetailsForVcenter(long vcenterID, boolean isAllVM) {
        List<Map> vmList = new ArrayList<Map>();
        try {
            //Iterating through the Virtual Machine row
            DataObject vmDO = VMwareDBUtil.getInstance().getVCenterVMPropsDO(vcenterID);
            if (!vmDO.isEmpty()) {
                Iterator vmItr = vmDO.getRows("VwVMProps");
                if (isAllVM){

                    while (vmItr.hasNext()) {
                        //Creating hashmap for holding the Virtual machine properties
                        Map vmMap = new HashMap();
                        Row vmRow = (Row)vmItr.next();
                        Row entityRow = vmDO.getRow("VwENTITYMOMAPPING", vmRow);
                        //Fetching the Managed Object row
                        Row moRow = vmDO.getRow("ManagedObject", entityRow);
                        //Setting the vmwaree entity attributes.
                        vmMap.put("OS_NAME", vmRow.get("OS_NAME"));
                        vmMap.put("VHOST_ID", vmRow.get("VHOST_ID"));
                        vmMap.put("NUM_VCPU", vmRow.get("NUM_VCPU"));
                        vmMap.put("NUM_VDISK", vmRow.get("NUM_VDISK"));
                        vmMap.put("NUM_ETHERNET", vmRow.get("NUM_ETHERNET"));
                        vmMap.put("VIRTUAL_TYPE", "VMware-VM");
                        vmMap.put("MOID",entityRow.get("MOID"));
                        String powerState = vmRow.get("VM_POWERSTATE").toString();
                        if(powerState.equalsIgnoreCase("poweredOn")){
                            powerState = "On";
                        }
                        else if(powerState.equalsIgnoreCase("poweredOff")){
                            powerState = "Off";
                        }
                        else if(powerState.equalsIgnoreCase("suspended")){
                            powerState = "Suspended";
                        }
                        vmMap.put("VM_POWERSTATE", powerState);
                        vmMap.put("VM_CONNECTIONSTATE", vmRow.get("VM_CONNECTIONSTATE"));
                        vmMap.put("MAX_CPU_MHZ", vmRow.get("MAX_CPU_MHZ"));
                        vmMap.put("MAX_MEMORY_MB", vmRow.get("MAX_MEMORY_MB"));
                        vmMap.put("MEM_OVERHEAD_MB", vmRow.get("MEM_OVERHEAD_MB"));
                        vmMap.put("MEMORY_MB", vmRow.get("MEMORY_MB"));
                        //Fetching details from Managed Object
                        if (moRow != null) {
                            vmMap.put("NAME", moRow.get("NAME"));
                            vmMap.put("DISPLAYNAME", moRow.get("DISPLAYNAME"));
                            int status = (Integer)moRow.get("STATUS");
                            vmMap.put("STATUS", status+"");
                            vmMap.put("STATUS_STR", VirtualizationUtil.getStatusString(status));
                            //Fetching details from Topological Object
                            Row topoRow = vmDO.getRow("TopoObject", moRow);
                            vmMap.put("IPADDRESS", topoRow.get("IPADDRESS"));
                        }
                        else{
                            //No managed object, so the entity name is shown
                            vmMap.put("DISPLAYNAME", entityRow.get("ENTITY_NAME"));
                        }
                        vmMap.put("VM_ID",vmRow.get("VM_ID"));
                        // IS_ORPHANED is written as the strings "true"/"false", not Booleans.
                        boolean isOrph = (Boolean) vmRow.get("IS_ORPHANED");
                        if(isOrph){
                            vmMap.put("IS_ORPHANED","true");
                        }else{
                            vmMap.put("IS_ORPHANED","false");
                        }
                        vmList.add(vmMap);
                    }

                }else{
                    while (vmItr.hasNext()) {
                        //Creating hashmap for holding the Virtual machine properties
                        Map vmMap = new HashMap();
                        Row vmRow = (Row)vmItr.next();
                        Row entityRow = vmDO.getRow("VwENTITYMOMAPPING", vmRow);
                        //Fetching the Managed Object row
                        Row moRow = vmDO.getRow("ManagedObject", entityRow);
                        //Setting the vmwaree entity attributes.
                        if (moRow != null) {
                            vmMap.put("VM_ID", vmRow.get("VM_ID"));
                            vmMap.put("OS_NAME", vmRow.get("OS_NAME"));
                            vmMap.put("VHOST_ID", vmRow.get("VHOST_ID"));
                            vmMap.put("NUM_VCPU", vmRow.get("NUM_VCPU"));
                            vmMap.put("NUM_VDISK", vmRow.get("NUM_VDISK"));
                            vmMap.put("NUM_ETHERNET", vmRow.get("NUM_ETHERNET"));
                            vmMap.put("MOID",entityRow.get("MOID"));
                            String powerState = vmRow.get("VM_POWERSTATE").toString();
                            if(powerState.equalsIgnoreCase("poweredOn")){
                                powerState = "On";
                            }
                            else if(powerState.equalsIgnoreCase("poweredOff")){
                                powerState = "Off";
                            }
                            else if(powerState.equalsIgnoreCase("suspended")){
                                powerState = "Suspended";
                            }
                            vmMap.put("VM_POWERSTATE", powerState);
                            vmMap.put("VM_CONNECTIONSTATE", vmRow.get("VM_CONNECTIONSTATE"));
                            vmMap.put("MAX_CPU_MHZ", vmRow.get("MAX_CPU_MHZ"));
                            vmMap.put("MAX_MEMORY_MB", vmRow.get("MAX_MEMORY_MB"));
                            vmMap.put("MEM_OVERHEAD_MB", vmRow.get("MEM_OVERHEAD_MB"));
                            vmMap.put("MEMORY_MB", vmRow.get("MEMORY_MB"));
                            //Fetching details from Managed Object
                            vmMap.put("NAME", moRow.get("NAME"));
                            vmMap.put("DISPLAYNAME", moRow.get("DISPLAYNAME"));
                            int status = (Integer)moRow.get("STATUS");
                            String statusStr = "<img src='/images/devices/status"+status+".gif'>&nbsp;"+OpManagerObject.getStatusColor(status);
                            vmMap.put("STATUS", statusStr);
                            //Fetching details from Topological Object
                            Row topoRow = vmDO.getRow("TopoObject", moRow);
                            vmMap.put("IPADDRESS", topoRow.get("IPADDRESS"));
                            boolean isOrph = (Boolean) vmRow.get("IS_ORPHANED");
                            if(isOrph){
                                vmMap.put("IS_ORPHANED","true");
                            }else{
                                vmMap.put("IS_ORPHANED","false");
                            }
                            vmList.add(vmMap);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return vmList;
    }

    // Same two modes as getVMDetailsForVcenter but for the VMs on one host, driven by
    // entity-mapping rows. In the all-VMs mode STATUS is an Integer here, not the numeric String
    // the vCenter variant gives.
    public static List<Map> getVMDetailsForHost(long hostID, boolean isAllVM) {
        List<Map> vmList = new ArrayList<Map>();
        try {
            //Iterating through the Virtual Machine row
            DataObject vmDO =  VMwareDBUtil.getVHostMappedVirtualMachineDO(hostID);
            if (!vmDO.isEmpty()) {
                Iterator entityItr = vmDO.getRows("VwENTITYMOMAPPING");
                if (isAllVM){
                    while (entityItr.hasNext()) {
                        //Creating hashmap for holding the Virtual machine properties
                        Map vmMap = new HashMap();
                        Row entityRow = (Row)entityItr.next();
                        // A mapping row without a VM property row makes vmRow.get throw, ending
                        // the listing with the VMs collected so far.
                        Row vmRow = vmDO.getRow("VwVMProps", entityRow);
                        //Fetching the Managed Object row
                        Row moRow = vmDO.getRow("ManagedObject", entityRow);
                        //Setting the vmwaree entity attributes.
                        vmMap.put("OS_NAME", vmRow.get("OS_NAME"));
                        vmMap.put("VHOST_ID", vmRow.get("VHOST_ID"));
                        vmMap.put("NUM_VCPU", vmRow.get("NUM_VCPU"));
                        vmMap.put("NUM_VDISK", vmRow.get("NUM_VDISK"));
                        vmMap.put("NUM_ETHERNET", vmRow.get("NUM_ETHERNET"));
                        vmMap.put("VIRTUAL_TYPE", "VMware-VM");
                        vmMap.put("MOID",entityRow.get("MOID"));
                        String powerState = vmRow.get("VM_POWERSTATE").toString();
                        if(powerState.equalsIgnoreCase("poweredOn")){
                            powerState = "On";
                        }
                        else if(powerState.equalsIgnoreCase("poweredOff")){
                            powerState = "Off";
                        }
                        else if(powerState.equalsIgnoreCase("suspended")){
                            powerState = "Suspended";
                        }
                        vmMap.put("VM_POWERSTATE", powerState);
                        vmMap.put("VM_CONNECTIONSTATE", vmRow.get("VM_CONNECTIONSTATE"));
                        vmMap.put("MAX_CPU_MHZ", vmRow.get("MAX_CPU_MHZ"));
                        vmMap.put("MAX_MEMORY_MB", vmRow.get("MAX_MEMORY_MB"));
                        vmMap.put("MEM_OVERHEAD_MB", vmRow.get("MEM_OVERHEAD_MB"));
                        vmMap.put("MEMORY_MB", vmRow.get("MEMORY_MB"));
                        //Fetching details from Managed Object
                        if (moRow != null) {
                            vmMap.put("NAME", moRow.get("NAME"));
                            vmMap.put("DISPLAYNAME", moRow.get("DISPLAYNAME"));
                            int status = (Integer)moRow.get("STATUS");
                            vmMap.put("STATUS", status);
                            vmMap.put("STATUS_STR", VirtualizationUtil.getStatusString(status));
                            //Fetching details from Topological Object
                            Row topoRow = vmDO.getRow("TopoObject", moRow);
                            vmMap.put("IPADDRESS", topoRow.get("IPADDRESS"));
                        }
                        else{
                            //No managed object, so the entity name is shown
                            vmMap.put("DISPLAYNAME", entityRow.get("ENTITY_NAME"));
                        }
                        vmMap.put("VM_ID",vmRow.get("VM_ID"));
                        boolean isOrph = (Boolean) vmRow.get("IS_ORPHANED");
                        if(isOrph){
                            vmMap.put("IS_ORPHANED","true");
                        }else{
                            vmMap.put("IS_ORPHANED","false");
                        }
                        vmList.add(vmMap);
                    }

                }else{
                    while (entityItr.hasNext()) {
                        //Creating hashmap for holding the Virtual machine properties
                        Map vmMap = new HashMap();
                        Row entityRow = (Row)entityItr.next();
                        Row vmRow = vmDO.getRow("VwVMProps", entityRow);
                        //Fetching the Managed Object row
                        Row moRow = vmDO.getRow("ManagedObject", entityRow);
                        //Setting the vmwaree entity attributes.
                        if (moRow != null) {
                            vmMap.put("VM_ID", vmRow.get("VM_ID"));
                            vmMap.put("OS_NAME", vmRow.get("OS_NAME"));
                            vmMap.put("VHOST_ID", vmRow.get("VHOST_ID"));
                            vmMap.put("NUM_VCPU", vmRow.get("NUM_VCPU"));
                            vmMap.put("NUM_VDISK", vmRow.get("NUM_VDISK"));
                            vmMap.put("NUM_ETHERNET", vmRow.get("NUM_ETHERNET"));
                            vmMap.put("MOID",entityRow.get("MOID"));
                            String powerState = vmRow.get("VM_POWERSTATE").toString();
                            if(powerState.equalsIgnoreCase("poweredOn")){
                                powerState = "On";
                            }
                            else if(powerState.equalsIgnoreCase("poweredOff")){
                                powerState = "Off";
                            }
                            else if(powerState.equalsIgnoreCase("suspended")){
                                powerState = "Suspended";
                            }
                            vmMap.put("VM_POWERSTATE", powerState);
                            vmMap.put("VM_CONNECTIONSTATE", vmRow.get("VM_CONNECTIONSTATE"));
                            vmMap.put("MAX_CPU_MHZ", vmRow.get("MAX_CPU_MHZ"));
                            vmMap.put("MAX_MEMORY_MB", vmRow.get("MAX_MEMORY_MB"));
                            vmMap.put("MEM_OVERHEAD_MB", vmRow.get("MEM_OVERHEAD_MB"));
                            vmMap.put("MEMORY_MB", vmRow.get("MEMORY_MB"));
                            //Fetching details from Managed Object
                            vmMap.put("NAME", moRow.get("NAME"));
                            vmMap.put("DISPLAYNAME", moRow.get("DISPLAYNAME"));
                            int status = (Integer)moRow.get("STATUS");
                            String statusStr = "<img src='/images/devices/status"+status+".gif'>&nbsp;"+OpManagerObject.getStatusColor(status);
                            vmMap.put("STATUS", statusStr);
                            //Fetching details from Topological Object
                            Row topoRow = vmDO.getRow("TopoObject", moRow);
                            vmMap.put("IPADDRESS", topoRow.get("IPADDRESS"));
                            boolean isOrph = (Boolean) vmRow.get("IS_ORPHANED");
                            if(isOrph){
                                vmMap.put("IS_ORPHANED","true");
                            }else{
                                vmMap.put("IS_ORPHANED","false");
                            }
                            vmList.add(vmMap);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return vmList;
    }

    // Datastores seen by one host. Sizes are truncated to whole GB and accessibility is given as
    // "5" or "1", as in the per-vCenter listing.
    public static List<Map> getDataStoreDetailsForHost(long hostID) {
        List<Map> dsList = new ArrayList<Map>();
        try {
            DataObject dsDO = VMwareDBUtil.getInstance().getDataStoreDOForHost(hostID);
            if (!dsDO.isEmpty()) {
                Iterator dsItr = dsDO.getRows("VwDATASTOREPROPS");
                while (dsItr.hasNext()) {
                    //Creating hashmap for holding the Data Store properties
                    Map dsMap = new HashMap();
                    Row dsRow = (Row)dsItr.next();
                    Row entityRow = dsDO.getRow("VwENTITYMOMAPPING", dsRow);
                    long dsID = (Long) dsRow.get("VDATASTORE_ID");
                    dsMap.put("Datastore_ID", dsID);
                    dsMap.put("FILESYSTEM_TYPE", dsRow.get("FILESYSTEM_TYPE"));
                    dsMap.put("DATASTORE_URL", dsRow.get("DATASTORE_URL"));
                    boolean access = (Boolean) dsRow.get("IS_ACCESSIBLE");
                    String isAccessible = "";
                    if(access){
                        isAccessible = "5";
                    }
                    else{
                        isAccessible = "1";
                    }
                    dsMap.put("IS_ACCESSIBLE",isAccessible);
                    long capacity = (Long) dsRow.get("CAPACITY_MB");
                    capacity = capacity > 0 ? (capacity/1024) : 0;
                    dsMap.put("CAPACITY_MB", capacity);
                    long freeSpace = (Long) dsRow.get("FREESPACE_MB");
                    freeSpace = freeSpace > 0 ? (freeSpace/1024) : 0;
                    dsMap.put("FREESPACE_MB",freeSpace);
                    dsMap.put("DATASTORENAME", entityRow.get("ENTITY_NAME"));
                    dsMap.put("MOID",entityRow.get("MOID"));
                    Row moRow = dsDO.getRow("ManagedObject",entityRow);
                    if(moRow != null){
                        dsMap.put("deviceName",moRow.get("NAME").toString());
                    }
                    int hostCount = VMwareDBUtil.getInstance().getHostCountForDatastore(dsID);
                    dsMap.put("HostCount", hostCount);
                    dsList.add(dsMap);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return dsList;
    }

    // Entity ID of the first mapping row for the host's managed object name, or null when there is
    // none or on error.
    public static Long getHostID(String moName) {
        Long hostID = null;
        try {
            DataObject hostDO = VMwareDBUtil.getHostSystemMODO(moName);
            if (!hostDO.isEmpty()) {
                Row entityRow = hostDO.getRow("VwENTITYMOMAPPING");
                hostID = (Long) entityRow.get("ENTITY_ID");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return hostID;
    }

    // Datastores used by one VM, with the same fields and GB truncation as the per-host listing.
    public static List<Map> getDataStoreDetailsForVM(long vmID) {
        List<Map> dsList = new ArrayList<Map>();
        try {
            DataObject dsDO = VMwareDBUtil.getInstance().getDataStoreDOForVM(vmID);
            if (!dsDO.isEmpty()) {
                Iterator dsItr = dsDO.getRows("VwDATASTOREPROPS");
                while (dsItr.hasNext()) {
                    //Creating hashmap for holding the Data Store properties
                    Map dsMap = new HashMap();
                    Row dsRow = (Row)dsItr.next();
                    Row entityRow = dsDO.getRow("VwENTITYMOMAPPING", dsRow);
                    long dsID = (Long) dsRow.get("VDATASTORE_ID");
                    dsMap.put("Datastore_ID", dsID);
                    dsMap.put("FILESYSTEM_TYPE", dsRow.get("FILESYSTEM_TYPE"));
                    dsMap.put("DATASTORE_URL", dsRow.get("DATASTORE_URL"));
                    boolean access = (Boolean) dsRow.get("IS_ACCESSIBLE");
                    String isAccessible = "";
                    if(access){
                        isAccessible = "5";
                    }
                    else{
                        isAccessible = "1";
                    }
                    dsMap.put("IS_ACCESSIBLE",isAccessible);
                    long capacity = (Long) dsRow.get("CAPACITY_MB");
                    capacity = capacity > 0 ? (capacity/1024) : 0;
                    dsMap.put("CAPACITY_MB", capacity);
                    long freeSpace = (Long) dsRow.get("FREESPACE_MB");
                    freeSpace = freeSpace > 0 ? (freeSpace/1024) : 0;
                    dsMap.put("FREESPACE_MB",freeSpace);
                    dsMap.put("DATASTORENAME", entityRow.get("ENTITY_NAME"));
                    dsMap.put("MOID",entityRow.get("MOID"));
                    int hostCount = VMwareDBUtil.getInstance().getHostCountForDatastore(dsID);
                    dsMap.put("HostCount", hostCount);
                    Row moRow = dsDO.getRow("ManagedObject",entityRow);
                    if(moRow != null){
                        dsMap.put("deviceName",moRow.get("NAME").toString());
                    }
                    dsList.add(dsMap);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return dsList;
    }

    // Entity ID of the first mapping row for the VM's managed object name, or null when there is
    // none or on error.
    public static Long getVMID(String moName) {
        Long vmID = null;
        try {
            DataObject vmDO = VMwareDBUtil.getVirtualMachineMODO(moName);
            if (!vmDO.isEmpty()) {
                Row entityRow = vmDO.getRow("VwENTITYMOMAPPING");
                vmID = (Long) entityRow.get("ENTITY_ID");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return vmID;
    }

    // Adds to the event template table each event name in the JSON object, whose values are
    // severities, that the table lacks, and audits each added name. The map returned holds
    // "message" when anything was added and "error" when a null object was given or every name
    // already existed. A failing insert is thrown to the caller.
    public static Map updateEventsToTemplate(JSONObject eventObjects) throws Exception{
        Map toRet = new HashMap();
        if(eventObjects == null){
            toRet.put("error","Failed adding the events to Template");
            return toRet;
        }
        DataObject defEventsDO = VMwareDBUtil.getInstance().getDefaultEventsDO();
        List<String> existList = new ArrayList<String>();
        if(! defEventsDO.isEmpty()){
            Iterator<Row> tempIter = defEventsDO.getRows("VwEventTemplate");
            while(tempIter.hasNext()){
                Row r = tempIter.next();
                existList.add((String)r.get("EVENT_NAME"));
            }
        }
        DataObject addDO = null;
        Iterator jsonIter = eventObjects.keys();
        while(jsonIter.hasNext()){
            boolean add = Boolean.TRUE;
            Object eventNameObj = jsonIter.next();
            String sev = (String)eventObjects.get(eventNameObj.toString());
            // Names already in the template table are skipped, so their severities are left
            // unchanged here.
            if(existList.contains(eventNameObj.toString())){
                add = Boolean.FALSE;
            }
            if(add){
                if(addDO == null){
                    addDO = new WritableDataObject();
                }
                Row aR = new Row("VwEventTemplate");
                aR.set("EVENT_NAME",eventNameObj.toString());
                aR.set("SEVERITY",VMwareEventUtil.getSeverityType(sev));
                addDO.addRow(aR);
            }
        }
        if(addDO != null){
            DataAccess.add(addDO);
            toRet.put("message",NmsUtil.GetString("webclient.vmware.events.template.added"));
            try{
                Long opId = (Long)auditOperations.get("webclient.audit.addvmeventtemplate");
                String desc = "-" + NmsUtil.GetString("webclient.audit.eventtemplate.add.success");
                int level = 3;
                String moID = "-1";
                Iterator<Row> iter = addDO.getRows("VwEventTemplate");
                while (iter.hasNext()){
                    Row row = iter.next();
                    String tempdesc = row.get("EVENT_NAME") + desc;
                    AuditUtil.getInstance().doAudit(opId,tempdesc, level, moID);
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
            return toRet;
        }else{
            toRet.put("error",NmsUtil.GetString("webclient.vmware.events.template.exists"));
            return toRet;
        }
    }

    // Adds missing event names to the template table, as updateEventsToTemplate does but without
    // auditing, and then associates every given name with the vCenter, including names that
    // already existed. The outcome of the association alone decides "message" or "error".
    public static Map updateEventsToVcenter(JSONObject eventObjects,String vCenterMO) throws Exception{
        Map toRet = new HashMap();
        if(eventObjects == null){
            toRet.put("error",NmsUtil.GetString("webclient.vmware.events.template.failed"));
            return toRet;
        }
        DataObject defEventsDO = VMwareDBUtil.getInstance().getDefaultEventsDO();
        List<String> existList = new ArrayList<String>();
        if(! defEventsDO.isEmpty()){
            Iterator<Row> tempIter = defEventsDO.getRows("VwEventTemplate");
            while(tempIter.hasNext()){
                Row r = tempIter.next();
                existList.add((String)r.get("EVENT_NAME"));
            }
        }
        DataObject addDO = null;
        List<String> eventsList = new ArrayList<String>();
        Iterator jsonIter = eventObjects.keys();
        while(jsonIter.hasNext()){
            boolean add = Boolean.TRUE;
            Object eventNameObj = jsonIter.next();
            String sev = (String)eventObjects.get(eventNameObj.toString());
            if(existList.contains(eventNameObj.toString())){
                add = Boolean.FALSE;
            }
            eventsList.add(eventNameObj.toString());
            if(add){
                if(addDO == null){
                    addDO = new WritableDataObject();
                }
                Row aR = new Row("VwEventTemplate");
                aR.set("EVENT_NAME",eventNameObj.toString());
                aR.set("SEVERITY",VMwareEventUtil.getSeverityType(sev));
                addDO.addRow(aR);
            }
        }
        if(addDO != null){
            DataAccess.add(addDO);
        }
        boolean added = VMwareUtil.addEventsForvCenter(eventsList,vCenterMO);
        if(added){
            toRet.put("message",NmsUtil.GetString("webclient.vmware.events.associate.success"));
        }else{
            toRet.put("error",NmsUtil.GetString("webclient.vmware.events.associate.failed"));
        }
        return toRet;
    }

    // Associates the same events with each vCenter in turn. Any failure records "error", and the
    // loop goes on with the other vCenters.
    public static Map addEventsForMonitoring(List<String> eventsList, List<String> vCenterMOList) {
        Map toReturn = new HashMap();
        if(!eventsList.isEmpty() && !vCenterMOList.isEmpty()) {
            for(String vcMO :vCenterMOList) {
                try {
                    boolean added = addEventsForvCenter(eventsList, vcMO);
                    if(!added)
                        toReturn.put("error",NmsUtil.GetString("webclient.vmware.events.associate.failed"));
                }catch(Exception e) {
                    toReturn.put("error",NmsUtil.GetString("webclient.vmware.events.associate.failed"));
                    e.printStackTrace();
                }
            }
            // "message" is never set before this check, so it is always added. A partly failed run
            // therefore returns both "error" and "message".
            if(!toReturn.containsKey("message"))
                toReturn.put("message",NmsUtil.GetString("webclient.vmware.events.associate.success"));
            return toReturn;
        }
        toReturn.put("error",NmsUtil.GetString("webclient.vmware.events.associate.failed"));
        return toReturn;
    }
    

    // Associates named template events with a vCenter. A name without a mapping row gets a new
    // mapping that copies the template's severity. A name that is not in the template table is
    // ignored. It returns false when the vCenter is unknown or the template table is empty, and
    // true otherwise, even when nothing changed.
    public static boolean addEventsForvCenter(List<String> eventsList, String vcMOName) throws Exception {
        Long vcId = getvCenterId(vcMOName);
        if (vcId == null) {
            return Boolean.FALSE;
        }
        DataObject eventsDO = VMwareDBUtil.getInstance().getEventsvCenterMappings(vcId);
        DataObject defEventsDO = VMwareDBUtil.getInstance().getDefaultEventsDO();
        if(defEventsDO != null && !defEventsDO.isEmpty()) {
            if(eventsDO == null || eventsDO.isEmpty()) {
                eventsDO = new WritableDataObject();
            }
            Long opId = (Long) auditOperations.get("webclient.audit.associatevmevent");
            String desc="";
            int level = 3;
            // The vCenter's MOID is resolved before any change; the audit entries are recorded
            // against it.
            String moID = Long.toString(MODBUtil.getInstance().getMoID(vcMOName));
            List<String> toAudit=new ArrayList<String>();
            boolean isChanged = Boolean.FALSE;
            for(String eventName : eventsList) {
                boolean newOrUpdated =false;
                Criteria eveCrit = new Criteria(new Column("VwEventTemplate", "EVENT_NAME"), (Object)eventName, QueryConstants.EQUAL);
                Iterator<Row> eventsIterator = defEventsDO.getRows("VwEventTemplate",eveCrit);
                if(eventsIterator.hasNext()) {
                    Row eveTRow = eventsIterator.next();
                    Long eveId = (Long) eveTRow.get("EVENT_ID");
                    String severity = (String) eveTRow.get("SEVERITY");
                    Criteria cri = new Criteria(new Column("VwEventMapping", "EVENT_ID"), (Object)eveId, QueryConstants.EQUAL);
                    Iterator<Row> associatedIter = eventsDO.getRows("VwEventMapping",cri);
                    if(associatedIter.hasNext()) {
                        Row updtRow = associatedIter.next();
                        String sev = (String) updtRow.get("SEVERITY");
                        // An existing mapping is rewritten only when its stored severity string
                        // differs from the template's.
                        if(!sev.equals(severity)) {
                            updtRow.set("SEVERITY",VMwareEventUtil.getSeverityType(sev));
                            eventsDO.updateRow(updtRow);
                            isChanged = Boolean.TRUE;
                            newOrUpdated=true;
                        }
                    }else {
                        Row addRow = new Row("VwEventMapping");
                        addRow.set("EVENT_ID", eveId);
                        addRow.set("VCENTER_ID", vcId);
                        addRow.set("SEVERITY",VMwareEventUtil.getSeverityType(severity));
                        eventsDO.addRow(addRow);
                        isChanged = Boolean.TRUE;
                        newOrUpdated=true;
                    }
                }
                if(newOrUpdated)
                    toAudit.add(eventName);
            }
            // Changes are written in one update. Only then are the names audited and the
            // desired-events map for this vCenter reloaded from the database, so it matches what
            // was stored.
            if(isChanged) {
                DataAccess.update(eventsDO);
                try { 
                    for(String eventName : toAudit) {
                        desc=eventName+"-"+NmsUtil.GetString("webclient.audit.event.associate.success");
                        AuditUtil.getInstance().doAudit(opId, desc, level, moID);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                VMwareEventUtil.setDesiredEventsForvCenter(vcMOName, getvCenterDesiredEvents(vcId));
            }
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    // Changes a template event's severity, converted through getSeverityType. It returns false and
    // prints the error if the update throws.
    public static boolean updateEventSeverity(String eveName, String severity) {
        try {
            VMwareDBUtil.getInstance().updateEventSeverity(eveName, VMwareEventUtil.getSeverityType(severity));
            return Boolean.TRUE;
        }catch(Exception e) {
            e.printStackTrace();
            return Boolean.FALSE;

        }
    }

    // Each name is audited only when the database delete reports success.
    public static boolean deleteVMwareEvents(List<String> eventslist) {
        try {
            Long opId = (Long) auditOperations.get("webclient.audit.deletevmeventtemplate");
            String desc="-"+NmsUtil.GetString("webclient.audit.eventtemplate.delete.success");
            int level = 3;
            String moID = "-1";
            if(VMwareDBUtil.getInstance().deleteTemplateEvents(eventslist)) {
                for(String eveName : eventslist) {
                    AuditUtil.getInstance().doAudit(opId, eveName+desc, level, moID);
                }
                return Boolean.TRUE;
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }

    // The vCenter MOID used for auditing is looked up before checking that the vCenter exists.
    // After a successful dissociation the vCenter's desired events are reloaded so event handling
    // stops matching the removed names.
    public static boolean dissociateEventsFromDevice(List<String> eventslist, String vcMOName) {
        try {
            Long opId = (Long) auditOperations.get("webclient.audit.dissociatevmevent");
            String desc="-"+NmsUtil.GetString("webclient.audit.event.dissociate.success");
            int level = 3;
            String moID = Long.toString(MODBUtil.getInstance().getMoID(vcMOName));
            Long vCenterId=getvCenterId(vcMOName);
            if(vCenterId == null) {
                return Boolean.FALSE;
            }
            if(VMwareDBUtil.getInstance().dissociateEventsFromDevice(eventslist, vCenterId)) {
                try {
                    for(String eveName : eventslist) {
                        AuditUtil.getInstance().doAudit(opId, eveName+desc, level, moID);
                    }
                }catch(Exception e) {
                    e.printStackTrace();
                }
                VMwareEventUtil.setDesiredEventsForvCenter(vcMOName, getvCenterDesiredEvents(vCenterId));
                return Boolean.TRUE;
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }

    // Updates one event's severity for one vCenter only, then reloads that vCenter's desired
    // events.
    public static boolean updateDeviceEventSeverity(String vcMOName, String eveName, String severity) {
        try {
            Long vCenterId=getvCenterId(vcMOName);
            if(vCenterId == null) {
                return Boolean.FALSE;
            }
            VMwareDBUtil.getInstance().updateDeviceEventSeverity(vCenterId,eveName, VMwareEventUtil.getSeverityType(severity));
            VMwareEventUtil.setDesiredEventsForvCenter(vcMOName, getvCenterDesiredEvents(vCenterId));
            return Boolean.TRUE;
        } catch(Exception e) {
            e.printStackTrace();
            return Boolean.FALSE;
        }
    }







    /**
     * Method to get vCenter Entities and their relationships.
     * @param vcMOName the vCenter's managed object name
     * @param linksType the link types to include; all mappings are returned when empty
     * @return Map with values as vCenter entites including vCenter and their relationship mappings
     */
    public static Map getvCenterRelationshipMappings(String vcMOName, List<String> linksType) {
        // Turns link type names into the entity types to load and the host and VM relation types
        // to read. For example, ["VMToDatastore"] gives entities [VirtualMachine, Datastore], no
        // host maps and VM maps [Datastore]. HostSystem is dropped because no host link asked for
        // it. Unknown link names are ignored.
        if(linksType.isEmpty()){
            return getvCenterRelationshipMappings(vcMOName);
        }
        List<String> entList = new ArrayList<String>();
        List<String> hostMaps = new ArrayList<String>();
        List<String> vmMaps = new ArrayList<String>();
        entList.add("HostSystem");
        entList.add("VirtualMachine");
        for(String type : linksType) {
            if(type.equals("HostToVM")){
                hostMaps.add("VirtualMachine");
            }else if(type.equals("HostToDatastore")){
                // A type asked for by two links, such as Network from HostToNetwork and
                // VMToNetwork, is added twice; later checks use contains, so the repeat does no
                // harm.
                entList.add("Datastore");
                hostMaps.add("Datastore");
            }else if(type.equals("HostToNetwork")){
                entList.add("Network");
                hostMaps.add("Network");
            }else if(type.equals("VMToNetwork")){
                entList.add("Network");
                vmMaps.add("Network");
            }else if(type.equals("VMToDatastore")){
                entList.add("Datastore");
                vmMaps.add("Datastore");
            }
        }
        if(hostMaps.isEmpty()){
            entList.remove("HostSystem");
        }
        // VirtualMachine is kept if VM links are asked for, or if host links include HostToVM.
        if(vmMaps.isEmpty() && !hostMaps.contains("VirtualMachine")){
            entList.remove("VirtualMachine");
        }
        return getvCenterRelationshipMappings(vcMOName, entList, hostMaps, vmMaps);
    }

    // The full view: hosts, VMs, networks, datastores and distributed port groups, with every host
    // and VM relation type.
    public static Map getvCenterRelationshipMappings(String vcMOName){
        List<String> entList = new ArrayList<String>(Arrays.asList("HostSystem","VirtualMachine", "Network","Datastore","DistributedVirtualPortgroup"));
        List<String> hostMaps = new ArrayList<String>(Arrays.asList("VirtualMachine","Network","Datastore","DistributedVirtualPortgroup"));
        List<String> vmMaps = new ArrayList<String>(Arrays.asList("Network","Datastore","DistributedVirtualPortgroup"));
        return getvCenterRelationshipMappings(vcMOName, entList, hostMaps, vmMaps);
    }

    public static Map getvCenterRelationshipMappings(String vcMOName,List<String> entityLists, List<String> hostMapsList, List<String> vmMapsList) {
        /*
         * Collects the vCenter's entities of the given types together with the host and VM
         * relationships listed in hostMapsList and vmMapsList.
         */
        Map toRet = new HashMap();
        // A vCenter name that cannot be resolved gives null, which is passed unchanged to the
        // three relation queries.
        Long vCenterId=getvCenterId(vcMOName);
        try {
            DataObject entitiesDO = VMwareDBUtil.getInstance().getvCenterMappedEntities(vCenterId, entityLists);
            DataObject hostMapsDO = VMwareDBUtil.getInstance().getvCenterHostRelationsDO(vCenterId);
            DataObject vmMapsDO = VMwareDBUtil.getInstance().getvCenterVMRelationsDO(vCenterId);
            if(entitiesDO.isEmpty()){
                return toRet;
            }
            //----set the vCenter details. 
            Long vcDummyId = new Long(0);
            Map<Long, Properties> entityDetails = new HashMap<Long, Properties>();
            DataObject vcDO = VMwareDBUtil.getInstance().getVCenterMOPropsDO(vCenterId);
            if(vcDO != null && !vcDO.isEmpty()){
                Iterator vcRow = vcDO.getRows("VwVCENTERPROPS");
                if(vcRow.hasNext()){
                    Row vcR = (Row)vcRow.next();
                    Properties detail = new Properties();
                    detail.put("VCENTER_ID", vCenterId);
                    detail.setProperty("isvCenter", "true");//NO I18N
                    detail.put("ENTITY_ID",vcDummyId);
                    detail.setProperty("ENTITY_TYPE", "vCenter");//NO I18N
                    Long vcMOID=(Long)vcR.get("MOID");
                    Criteria vcMOCrit = new Criteria(new Column("VwVCENTERPROPS","MOID"),vcMOID,QueryConstants.EQUAL);
                    Iterator vcMORow=vcDO.getRows("ManagedObject",vcMOCrit);
                    if(vcMORow.hasNext()){
                        detail.setProperty("DISPLAY_NAME", ((String)((Row)vcMORow.next()).get("DISPLAYNAME")));
                    }
                    entityDetails.put(vcDummyId, detail);
                }
            }
            Map tempMap=new HashMap();
            Map temp=new HashMap();
            Iterator entityRows = entitiesDO.getRows("VwENTITYMOMAPPING");
            Map<String, List<Map<String,Long>>> parentToChildLinks = new HashMap<String, List<Map<String,Long>>>();
            List<Map<String,Long>> vcTypeLinks = new ArrayList<Map<String,Long>>();
            // The root links to hosts when hosts are requested, otherwise to VMs. With neither
            // type requested the root has no links.
            String chkVCLinkType=null;
            if(entityLists.contains("HostSystem")){
                chkVCLinkType="HostSystem";
            }else if(entityLists.contains("VirtualMachine")){
                chkVCLinkType="VirtualMachine";
            }
            while(entityRows.hasNext()){
                Row entRow = (Row)entityRows.next();
                Long entId = (Long)entRow.get("ENTITY_ID");
                String entType = (String)entRow.get("ENTITY_TYPE");
                Long moId = (Long)entRow.get("MOID");
                Properties detail = new Properties();
                detail.put("ENTITY_ID", entId);
                detail.setProperty("ENTITY_REFID", (String)entRow.get("ENTITY_REFID"));
                // ENTITY_NAME is the fallback display name; a managed object's DISPLAYNAME
                // replaces it below.
                detail.setProperty("DISPLAY_NAME", (String)entRow.get("ENTITY_NAME"));
                detail.setProperty("ENTITY_TYPE", entType);//NO I18N
                Criteria moCrit = new Criteria(new Column("ManagedObject","MOID"),moId,QueryConstants.EQUAL);
                Iterator moRows = entitiesDO.getRows("ManagedObject",moCrit);
                if(moRows.hasNext()){
                    Row mR = (Row)moRows.next();
                    detail.setProperty("NAME", (String)mR.get("NAME"));
                    detail.setProperty("DISPLAY_NAME", (String)mR.get("DISPLAYNAME"));
                    detail.setProperty("STATUS", mR.get("STATUS")+"");//NO1I18N
                }else{
                    // Entities without a managed object get status "9" as a string.
                    detail.setProperty("STATUS", "9");//NO1I18N
                }
                if(chkVCLinkType!=null && chkVCLinkType.equals(entType)){
                    Map link = new HashMap(2);
                    link.put("START_ID", vcDummyId);//NO I18N
                    link.put("END_ID", entId);//NO I18N
                    vcTypeLinks.add(link);//NO I18N
                }
                entityDetails.put(entId, detail);
            }
            //----Now its time to parse the hostMapsDO and vmMapsDO
            parentToChildLinks.put("vCenterLinks", vcTypeLinks);
            if(hostMapsDO != null && !hostMapsDO.isEmpty()){
                for(String rType : hostMapsList) {
                    String linkType = getLinkTypeForEntity("HostSystem", rType);//NO I18N
                    if(linkType == null) {
                        linkType = "HostLinks";
                    }
                    // An rType with no entry in entityPropsTables makes tbl null. tbl.equals then
                    // throws and the method returns its empty map.
                    String tbl=entityPropsTables.get(rType);
                    String mapTbl=null;
                    if(tbl.equals("VwNETWORKPROPS") && entityLists.contains("Network")){
                        mapTbl="VwHostNetworkMap";
                    }else if(tbl.equals("VwDATASTOREPROPS") && entityLists.contains("Datastore")){
                        mapTbl="VwHostDatastoreMap";
                    }else if(tbl.equals("VwDVPORTGROUPPROPS") && entityLists.contains("DistributedVirtualPortgroup")){
                        mapTbl="VwHostDVPortGroupMap";
                    }else if(tbl.equals("VwVMProps") && entityLists.contains("VirtualMachine")){
                        // For VMs the host relation is the host column inside the VM property
                        // table itself.
                        mapTbl="VwVMProps";
                    }
                    if(mapTbl==null){
                        continue;
                    }
                    String rCol = entityPropsPKMap.get(rType);
                    List<Map<String,Long>> hostTypeLinks = new ArrayList<Map<String,Long>>();
                    Iterator<Row> rTypeMaps = hostMapsDO.getRows(mapTbl);
                    while(rTypeMaps.hasNext()){
                        Row rRow = rTypeMaps.next();
                        Long hId=(Long)rRow.get("VHOST_ID");
                        List<Long> hChilds=Collections.EMPTY_LIST;
                        Map<String, Long> link = new HashMap<String, Long>(2);
                        Long entId=(Long)rRow.get(rCol);
                        link.put("START_ID", hId);//NO I18N
                        link.put("END_ID", entId); //NO I18N
                        hostTypeLinks.add(link);
                        // Host-to-VM rows also fill temp, host ID to the list of its VM IDs, which
                        // is returned as VMLINKS.
                        if(mapTbl.equals("VwVMProps")){
                            List childs=Collections.EMPTY_LIST;
                            if(temp.containsKey(hId)){
                                childs=(List)temp.get(hId);
                            }else{
                                childs= new ArrayList();
                            }
                            childs.add(entId);
                            temp.put(hId,childs);
                        }
                    }
                    // Each relation type's list is stored under its link type name; two relation
                    // types that fall back to "HostLinks" would overwrite each other.
                    parentToChildLinks.put(linkType, hostTypeLinks);
                }
            }
            if(vmMapsDO != null && !vmMapsDO.isEmpty()){
                for(String rType : vmMapsList) {
                    String linkType = getLinkTypeForEntity("VirtualMachine", rType);
                    if(linkType == null) {
                        linkType = "VMLinks";
                    }
                    String tbl=entityPropsTables.get(rType);
                    String mapTbl=null;
                    if(tbl.equals("VwNETWORKPROPS") && entityLists.contains("Network")){
                        mapTbl="VwVMNetworkMap";
                    }else if(tbl.equals("VwDATASTOREPROPS") && entityLists.contains("Datastore")){
                        mapTbl="VwVMDatastoreMap";
                    }else if(tbl.equals("VwDVPORTGROUPPROPS") && entityLists.contains("DistributedVirtualPortgroup")){
                        mapTbl="VwVMDVPortGroupMap";
                    }
                    if(mapTbl==null){
                        continue;
                    }
                    String rCol = entityPropsPKMap.get(rType);
                    List<Map<String,Long>> vmTypeLinks = new ArrayList<Map<String,Long>>();
                    Iterator<Row> rTypeMaps = vmMapsDO.getRows(mapTbl);
                    while(rTypeMaps.hasNext()){
                        Row rRow = rTypeMaps.next();
                        Long vId=(Long)rRow.get("VM_ID");
                        Map<String, Long> link = new HashMap<String, Long>(2);
                        link.put("START_ID", vId);//NO I18N
                        link.put("END_ID", (Long)rRow.get(rCol));//NO I18N
                        vmTypeLinks.add(link);//NO I18N
                    }
                    parentToChildLinks.put(linkType, vmTypeLinks);
                }
            }
            // All links, including the root links, are flattened for the layout.
            // getResponseWithCoordinates writes xVal/yVal into the entityDetails Properties
            // themselves, so its return value is not needed.
            List<Map<String,Long>> linksCO=new ArrayList<Map<String,Long>>();
            for(String linkType: parentToChildLinks.keySet()){
                List<Map<String,Long>> linksMap=parentToChildLinks.get(linkType);
                linksCO.addAll(linksMap);
            }
            getResponseWithCoordinates(entityDetails,linksCO);
            //---- remove the dummy now.
            entityDetails.remove(vcDummyId);
            // The root node and its links are dropped only after layout, so entity positions still
            // reflect the tree under the root.
            parentToChildLinks.remove("vCenterLinks");
            toRet.put("ENTITY_DETAILS", entityDetails);//NO I18N
            toRet.put("LINKS", parentToChildLinks);//NO I18N
            toRet.put("VMLINKS",temp);//NO I18N
        } catch(Exception e) {
            e.printStackTrace();
        }
        return toRet;
    }

    // Returns null for an unknown child type. An unknown parent type, such as
    // "ClusterComputeResource", throws inside, has its stack trace printed and also gives null.
    private static String getLinkTypeForEntity(String startType, String endType){
        try {
            return parentChildLinksMap.get(startType).get(endType);
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    // Writes the entities as GraphML nodes, numbered 1, 2, … in the map's iteration order and
    // carrying the entity ID in "entityid", and writes the links as undirected edges between those
    // numbers. The layout reads it back, and each entity's Properties ends up with xVal/yVal.
    public static List<Properties> getResponseWithCoordinates(Map<Long, Properties> entityDetails, List<Map<String,Long>> linksForCoordinates) {
        StringBuilder layoutXML = new StringBuilder();
        layoutXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n\r");//NO I18N
        layoutXML.append("<graphml xmlns=\"http://graphml.graphdrawing.org/xmlns\"> \n\r");//NO I18N
        layoutXML.append("<graph edgedefault=\"undirected\"> \n\r");//NO I18N
        layoutXML.append(" <key id=\"name\" for=\"node\" attr.name=\"name\" attr.type=\"string\"/> \n\r");//NO I18N
        layoutXML.append(" <key id=\"type\" for=\"node\" attr.name=\"type\" attr.type=\"string\"/> \n\r");//NO I18N
        layoutXML.append(" <key id=\"size\" for=\"node\" attr.name=\"size\" attr.type=\"int\"/> \n\r");//NO I18N
        layoutXML.append(" <key id=\"entityid\" for=\"node\" attr.name=\"entityid\" attr.type=\"long\"/> \n\r");//NO I18N
        int i = 1;
        Map entityIdToMapSrcMaps = new HashMap(entityDetails.size());
        for(Long entId : entityDetails.keySet()) {
            Properties eDetail = entityDetails.get(entId);
            StringEscapeUtils oStringEscapeUtils = new StringEscapeUtils();
            // Display names are escaped for XML 1.0, so names containing "&" or "<" do not break
            // the document.
            String entName = StringEscapeUtils.escapeXml10(eDetail.getProperty("DISPLAY_NAME"));//NO I18N
            layoutXML.append("<node id=\"").append(i).append("\"> \n\r");//NO I18N
            layoutXML.append("<data key=\"name\">").append(entName).append("</data>\n\r");//NO I18N
            layoutXML.append("<data key=\"type\">").append(eDetail.getProperty("ENTITY_TYPE")).append("</data>\n\r");//NO I18N
            layoutXML.append("<data key=\"size\">").append("100").append("</data>\n\r");//NO I18N
            layoutXML.append("<data key=\"entityid\">").append(entId).append("</data>\n\r");//NO I18N
            layoutXML.append("</node>\n\r");//NO I18N
            // Entity ID to node number, so that edges, which carry entity IDs, can refer to node
            // numbers.
            entityIdToMapSrcMaps.put(entId, i);//NO I18N
            i = i+1;
        }
        for(Map<String,Long> startEndMap : linksForCoordinates) {
            Long pId = startEndMap.get("START_ID");//NO I18N
            Long cId = startEndMap.get("END_ID");//NO I18N
            // A link end that is not among the entities has no node number, and the text "null" is
            // written in its place.
            layoutXML.append("<edge source=\"").append(entityIdToMapSrcMaps.get(pId)).append("\" target=\"").append(entityIdToMapSrcMaps.get(cId)).append("\"> </edge>\n\r"); //NO I18N
        }
        layoutXML.append("</graph> \n\r </graphml>\n\r");//NO I18N
        return getCoordinates(layoutXML.toString(),entityDetails);
    }

    // Reads the GraphML into a prefuse graph, runs a radial tree layout with radius 200, waits for
    // positions, then shifts all nodes so the smallest x and y become 25. Every node's entityid
    // must exist in entIdToPropsMap. It returns all Properties, or null on error.
    public static List<Properties> getCoordinates(String xmlString, Map<Long, Properties> entIdToPropsMap) {
        try {
            Graph g = new GraphMLReader().readGraph(new ByteArrayInputStream(xmlString.getBytes("UTF-8")));

            Visualization vis = new Visualization();
            vis.add("graph", g);
            vis.setInteractive("graph.edges", null, false);

            ActionList draw = new ActionList();
            DataSizeAction dsa = new DataSizeAction("graph.nodes", "size");
            draw.add(dsa);
            vis.putAction("draw", draw);

            // ActionList with a 15 ms duration; the radial layout and a repaint run inside it.
            ActionList layout = new ActionList(15L);
            RadialTreeLayout radialLayOut = new RadialTreeLayout("graph", 200);
            layout.add(radialLayOut);
            layout.add(new RepaintAction());

            // A Display is created and attached to the visualization and is not referenced
            // afterwards.
            new Display(vis);
            vis.putAction("layout", layout);

            // now run our action list
            vis.run("draw");
            // run schedules the action lists rather than finishing them inside this call, so
            // positions are read only after waitTillFindCellPosition.
            vis.run("layout");

            waitTillFindCellPosition(vis);
            Iterator it = vis.getGroup("graph.nodes").tuples();
            // The offsets start at 0, so only negative coordinates move the drawing. For example,
            // x values -180, 0 and 180 give addX -180 and xVal 25, 205 and 385. All-positive
            // coordinates are shifted by 25 only.
            double addX = 0;
            double addY = 0;

            // find the most negative offsets so all coordinates can be shifted to positive values
            while (it.hasNext()) {
                VisualItem item = (VisualItem) it.next();
                double x, y;
                x = item.getX();
                y = item.getY();

                if (x < addX) {
                    addX = x;
                }
                if (y < addY) {
                    addY = y;
                }
            }
            it = vis.getGroup("graph.nodes").tuples();
            while (it.hasNext()) {
                VisualItem item = (VisualItem) it.next();
                Long entID = item.getLong("entityid");
                String name = item.getString("name");
                // Positions are written into the caller's Properties objects, which is how the
                // relationship methods receive them.
                Properties prop = entIdToPropsMap.get(item.getLong("entityid"));
                prop.setProperty("xVal", (item.getX() - addX + 25) + "");
                prop.setProperty("yVal", (item.getY() - addY + 25) + "");
            }
            List respList = new ArrayList();
            respList.addAll(entIdToPropsMap.values());
            return respList;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // Polls for up to 60 seconds until the layout has placed the first nodes.
    public static void waitTillFindCellPosition(Visualization vis) {
        // Checks about once a second, at most 60 times. It returns when the group has no nodes, or
        // when the first or second node has both x and y nonzero. Nodes the layout places on an
        // axis never meet that test, so the wait runs the full minute.
        try {
            for (int i = 0; i < 60; i++) {
                Iterator it = vis.getGroup("graph.nodes").tuples();
                if (!it.hasNext()) {
                    return;
                }
                VisualItem item = (VisualItem) it.next();
                double x = item.getX();
                double y = item.getY();
                if (((x != 0) && (y != 0))) {
                    return;
                }
                if (it.hasNext()) {
                    VisualItem secItem = (VisualItem) it.next();
                    double x1 = secItem.getX();
                    double y1 = secItem.getY();
                    if ((x1 != 0) && (y1 != 0)) {
                        return;
                    }
                }
                Thread.sleep(1000); // wait for 1sec
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Relationship view around one host: its vCenter root, unless the parent is a directly
    // monitored ESX host, plus the host's VMs, networks, datastores and distributed port groups.
    // Only entities that appear in the host's relation rows are kept. Unlike the vCenter view, the
    // root and its "vCenterToHost" links stay in the result.
    public static Map getHostRelationshipMappings(Long vHostId) {

        List<String> entityLists = new ArrayList(Arrays.asList("HostSystem", "VirtualMachine", "Network", "Datastore", "DistributedVirtualPortgroup"));
        List<String> hostMaps = new ArrayList(Arrays.asList("VirtualMachine", "Network", "Datastore", "DistributedVirtualPortgroup"));
        Map toRet = new HashMap();
        try {
            DataObject hostMapsDO = VMwareDBUtil.getInstance().getHostRelationsDO(vHostId);

            if (hostMapsDO == null || hostMapsDO.isEmpty()) {
                return toRet;
            }

            Long vCenterId = null;

            Iterator<Row> hR = hostMapsDO.getRows("VwHOSTPROPS");
            if (hR.hasNext()) {
                // The vCenter ID comes from the first host property row in the relations data; all
                // entities of that vCenter are loaded and filtered later.
                vCenterId = (Long) hR.next().get("VCENTER_ID");
            }

            DataObject entitiesDO = VMwareDBUtil.getInstance().getvCenterMappedEntities(vCenterId, entityLists);
            if (entitiesDO == null || entitiesDO.isEmpty()) {
                return toRet;
            }

            Long vcDummyId = new Long(0);

            Map<Long, Properties> entityDetails = new HashMap<Long, Properties>();
            boolean isESXMonitoring=Boolean.FALSE;
            DataObject vcDO = VMwareDBUtil.getInstance().getVCenterMOPropsDO(vCenterId);
            if (vcDO != null && !vcDO.isEmpty()) {
                Iterator<Row> vcRow = vcDO.getRows("VwVCENTERPROPS");
                if (vcRow.hasNext()) {
                    Row vcR = vcRow.next();
                    String vcProdType = (String) vcR.get("PRODUCT_TYPE");
                    String vcApiType = (String) vcR.get("VCENTER_APITYPE");
                    // Any parent other than "vpx" reached through "VirtualCenter" counts as ESX
                    // monitoring. Such a parent gets no root node and no root link.
                    if(!vcProdType.equals("vpx") ||  !vcApiType.equals("VirtualCenter")){
                        isESXMonitoring=Boolean.TRUE;
                    }
                    
                    if(!isESXMonitoring){
                        Properties detail = new Properties();
                        
                        detail.put("VCENTER_ID", vCenterId);
                    
                        detail.setProperty("isvCenter", "true");

                        detail.put("ENTITY_ID", vcDummyId);

                        detail.setProperty("ENTITY_TYPE", "vCenter");

                        Long vcMOID = (Long) vcR.get("MOID");

                        Criteria vcMOCrit = new Criteria(new Column("VwVCENTERPROPS", "MOID"), vcMOID, QueryConstants.EQUAL);
                        Iterator<Row> vcMORow = vcDO.getRows("ManagedObject", vcMOCrit);
                        if (vcMORow.hasNext()) {
                            detail.setProperty("DISPLAY_NAME", (String) vcMORow.next().get("DISPLAYNAME"));
                        }

                        entityDetails.put(vcDummyId, detail);
                    }
                }
            }

            List<Map<String, Long>> vctypeVsLinks = new ArrayList();
            Iterator<Row> entityRows = entitiesDO.getRows("VwENTITYMOMAPPING");

            while (entityRows.hasNext()) {
                Row entRow = entityRows.next();

                Long entId = (Long) entRow.get("ENTITY_ID");
                String entType = (String) entRow.get("ENTITY_TYPE");
                Long moId = (Long) entRow.get("MOID");

                Properties detail = new Properties();
                detail.put("ENTITY_ID", entId);
                detail.setProperty("ENTITY_REFID", (String) entRow.get("ENTITY_REFID"));
                detail.setProperty("DISPLAY_NAME", (String) entRow.get("ENTITY_NAME"));
                detail.setProperty("ENTITY_TYPE", entType);

                Criteria moCrit = new Criteria(new Column("ManagedObject", "MOID"), moId, QueryConstants.EQUAL);
                Iterator<Row> moRows = entitiesDO.getRows("ManagedObject", moCrit);
                if (moRows.hasNext()) {
                    Row mR = moRows.next();
                    detail.setProperty("NAME", (String) mR.get("NAME"));
                    detail.setProperty("DISPLAY_NAME", (String) mR.get("DISPLAYNAME"));
                }

                // The root links only to the host being viewed, not to the other hosts of the
                // vCenter.
                if (entType.equals("HostSystem") && entId.equals(vHostId) && !isESXMonitoring) {
                    Map link = new HashMap(2);
                    link.put("START_ID", vcDummyId);
                    link.put("END_ID", entId);
                    vctypeVsLinks.add(link);
                }

                entityDetails.put(entId, detail);
            }

            Map<String, List<Map<String, Long>>> parentToChildLinks = new HashMap<String, List<Map<String, Long>>>();
            if(!isESXMonitoring){
                parentToChildLinks.put("vCenterToHost", vctypeVsLinks);
            }

            // Collects the IDs to keep in the response: the root ID, the hosts found in the map
            // rows and every related entity. IDs may repeat, since only host IDs are checked
            // before adding.
            List<Long> neededDetails = new ArrayList();
            neededDetails.add(vcDummyId);
            if (hostMapsDO != null && !hostMapsDO.isEmpty()) {

                for (String rType : hostMaps) {
                    String linkType = getLinkTypeForEntity("HostSystem", rType);
                    if (linkType == null) {
                        linkType = "HostLinks";
                    }
                    String tbl = entityPropsTables.get(rType);
                    String mapTbl = null;

                    if (tbl.equals("VwNETWORKPROPS") && entityLists.contains("Network")) {
                        mapTbl = "VwHostNetworkMap";
                    } else if (tbl.equals("VwDATASTOREPROPS") && entityLists.contains("Datastore")) {
                        mapTbl = "VwHostDatastoreMap";
                    } else if (tbl.equals("VwDVPORTGROUPPROPS") && entityLists.contains("DistributedVirtualPortgroup")) {
                        mapTbl = "VwHostDVPortGroupMap";
                    } else if (tbl.equals("VwVMProps") && entityLists.contains("VirtualMachine")) {
                        mapTbl = "VwVMProps";
                    } else {
                        continue;
                    }

                    String rCol = entityPropsPKMap.get(rType);
                    List<Map<String, Long>> hostTypeLinks = new ArrayList();

                    Iterator<Row> rTypeMaps = hostMapsDO.getRows(mapTbl);
                    while (rTypeMaps.hasNext()) {
                        Row rRow = rTypeMaps.next();
                        Long hId = (Long)rRow.get("VHOST_ID");
                        // The host itself is kept only through its own map rows, so a host without
                        // any relation rows does not appear among the entities.
                        if (!neededDetails.contains(hId)) {
                            neededDetails.add(hId);                                
                        }
                        neededDetails.add((Long) rRow.get(rCol));
                        
                        
                        Map link = new HashMap(2);
                        link.put("START_ID", hId);
                        link.put("END_ID", (Long) rRow.get(rCol));
                        
                        hostTypeLinks.add(link);
                    }
                    parentToChildLinks.put(linkType, hostTypeLinks);
                }
            }

            // Only entities named in neededDetails are laid out and returned; the rest of the
            // vCenter's entities are dropped.
            Map<Long, Properties> entDetails = new HashMap<Long, Properties>();
            for (Long id : entityDetails.keySet()) {
                if (neededDetails.contains(id)) {
                    entDetails.put(id, entityDetails.get(id));
                }
            }

            List<Map<String, Long>> linksCO = new ArrayList();
            for (String linkType : parentToChildLinks.keySet()) {
                List<Map<String, Long>> linksMap = parentToChildLinks.get(linkType);
                linksCO.addAll(linksMap);
            }

            getResponseWithCoordinates(entDetails, linksCO);
            toRet.put("ENTITY_DETAILS", entDetails);
            toRet.put("LINKS", parentToChildLinks);

        } catch (Exception e) {
            e.printStackTrace();

        }
        return toRet;
    }

    // Relationship view around one VM: the vCenter root (skipped for direct ESX parents), the VM's
    // host and its networks, datastores and distributed port groups. Links are returned under
    // "vCenterLinks", "HostToVM", "VMToNetwork" and the other names from parentChildLinksMap.
    public static Map getVMRelationshipMappings(Long vmId) {
        List<String> entityLists = new ArrayList(Arrays.asList("HostSystem", "VirtualMachine", "Network", "Datastore", "DistributedVirtualPortgroup"));
        List<String> vmMapsList = new ArrayList(Arrays.asList("HostSystem", "Network", "Datastore", "DistributedVirtualPortgroup"));

        Map toRet = new HashMap();
        try {
            DataObject vmMapsDO = VMwareDBUtil.getInstance().getVMRelationsDO(vmId);
            
            if (vmMapsDO == null || vmMapsDO.isEmpty()) {
                return toRet;
            }

            Long vCenterId = null;
            Long vHostId = null;

            Iterator<Row> vR = vmMapsDO.getRows("VwVMProps");
            // The vCenter and the VM's host are read from the first VM property row of the
            // relations data.
            if (vR.hasNext()) {
                Row r = vR.next();
                vCenterId = (Long) r.get("VCENTER_ID");
                vHostId = (Long) r.get("VHOST_ID");
            }

            DataObject entitiesDO = VMwareDBUtil.getInstance().getvCenterMappedEntities(vCenterId, entityLists);
            if (entitiesDO == null || entitiesDO.isEmpty()) {
                return toRet;
            }

            Long vcDummyId = new Long(0);

            Map<Long, Properties> entityDetails = new HashMap<Long, Properties>();
            Map<String, List> parentToChildLinks = new HashMap<String, List>();

            DataObject vcDO = VMwareDBUtil.getInstance().getVCenterMOPropsDO(vCenterId);
            boolean isESXMonitoring=Boolean.FALSE;
            if (vcDO != null && !vcDO.isEmpty()) {
                Iterator<Row> vcRow = vcDO.getRows("VwVCENTERPROPS");
                if (vcRow.hasNext()) {
                    Row vcR = vcRow.next();
                    String vcProdType = (String) vcR.get("PRODUCT_TYPE");
                    String vcApiType = (String) vcR.get("VCENTER_APITYPE");
                    if(!vcProdType.equals("vpx") ||  !vcApiType.equals("VirtualCenter")){
                        isESXMonitoring=Boolean.TRUE;
                    }
                    
                    if(!isESXMonitoring){
                        Properties detail = new Properties();
                        
                        detail.put("VCENTER_ID", vCenterId);
                    
                        detail.setProperty("isvCenter", "true");

                        detail.put("ENTITY_ID", vcDummyId);

                        detail.setProperty("ENTITY_TYPE", "vCenter");

                        Long vcMOID = (Long) vcR.get("MOID");

                        Criteria vcMOCrit = new Criteria(new Column("VwVCENTERPROPS", "MOID"), vcMOID, QueryConstants.EQUAL);
                        Iterator<Row> vcMORow = vcDO.getRows("ManagedObject", vcMOCrit);
                        if (vcMORow.hasNext()) {
                            detail.setProperty("DISPLAY_NAME", (String) vcMORow.next().get("DISPLAYNAME"));
                        }

                        entityDetails.put(vcDummyId, detail);
                    }
                }
            }
            
            String chkVCLinkType = null;
            // entityLists is fixed above and contains HostSystem, so the root always links to a
            // host here.
            if (entityLists.contains("HostSystem")) {
                chkVCLinkType = "HostSystem";
            } else {
                chkVCLinkType = "VirtualMachine";
            }

            List<Map<String, Long>> vctypeVsLinks = new ArrayList();

            Iterator<Row> entityRows = entitiesDO.getRows("VwENTITYMOMAPPING");
           
            while (entityRows.hasNext()) {
                Row entRow = entityRows.next();

                Long entId = (Long) entRow.get("ENTITY_ID");
                String entType = (String) entRow.get("ENTITY_TYPE");
                Long moId = (Long) entRow.get("MOID");

                Properties detail = new Properties();
                detail.put("ENTITY_ID", entId);
                detail.setProperty("ENTITY_REFID", (String) entRow.get("ENTITY_REFID"));
                detail.setProperty("DISPLAY_NAME", (String) entRow.get("ENTITY_NAME"));
                detail.setProperty("ENTITY_TYPE", entType);

                Criteria moCrit = new Criteria(new Column("ManagedObject", "MOID"), moId, QueryConstants.EQUAL);
                Iterator<Row> moRows = entitiesDO.getRows("ManagedObject", moCrit);
                if (moRows.hasNext()) {
                    Row mR = moRows.next();
                    detail.setProperty("NAME", (String) mR.get("NAME"));
                    detail.setProperty("DISPLAY_NAME", (String) mR.get("DISPLAYNAME"));
                }

                
                // With a host link type, the root links to the VM's own host; the vmId check
                // cannot match a host row.
                if (chkVCLinkType.equals(entType) && (entId.equals(vHostId) || entId.equals(vmId)) && !isESXMonitoring) {//for vc link to host or vm
                    Map<String, Long> link = new HashMap(2);
                    link.put("START_ID", vcDummyId);
                    link.put("END_ID", entId);
                    vctypeVsLinks.add(link);
                }

                entityDetails.put(entId, detail); 
            }
           
            if(!isESXMonitoring){
                parentToChildLinks.put("vCenterLinks", vctypeVsLinks);
            }

            List<Long> neededDetails = new ArrayList();//for checking if the entity is needed to be shown

            // The root ID and the VM are always kept; related entities are added as their map rows
            // are read.
            neededDetails.add(vcDummyId);
            neededDetails.add(vmId);

            if (vmMapsDO != null && !vmMapsDO.isEmpty()) {
                List<String> maps = new ArrayList();

                for (String rType : vmMapsList) {
                    String linkType = null;
                    if (rType.equals("HostSystem")) {
                        // For the host relation the direction is reversed: the link type is looked
                        // up as HostSystem to VirtualMachine ("HostToVM") and the link runs from
                        // host to VM.
                        linkType = getLinkTypeForEntity(rType, "VirtualMachine");
                    } else {
                        linkType = getLinkTypeForEntity("VirtualMachine", rType);
                    }
                    if (linkType == null) {
                        linkType = "VMLinks";
                    }

                    String tbl = entityPropsTables.get(rType);
                    String mapTbl = null;

                    if (tbl.equals("VwNETWORKPROPS") && entityLists.contains("Network")) {
                        mapTbl = "VwVMNetworkMap";
                    } else if (tbl.equals("VwDATASTOREPROPS") && entityLists.contains("Datastore")) {
                        mapTbl = "VwVMDatastoreMap";
                    } else if (tbl.equals("VwDVPORTGROUPPROPS") && entityLists.contains("DistributedVirtualPortgroup")) {
                        mapTbl = "VwVMDVPortGroupMap";
                    } else if (tbl.equals("VwHOSTPROPS") && entityLists.contains("HostSystem")) {
                        // The VM's host is read from the host column of the VM property table, not
                        // from a separate map table.
                        mapTbl = "VwVMProps";
                    } else {
                        continue;
                    }

                    String rCol = entityPropsPKMap.get(rType);

                    List<Map<String, Long>> vmTypeLinks = new ArrayList();
                    
                    Iterator<Row> rTypeMaps = vmMapsDO.getRows(mapTbl);
                    while (rTypeMaps.hasNext()) {
                        Row rRow = rTypeMaps.next();
                    
                        Map link = new HashMap(2);
                        Long eId = (Long)rRow.get(rCol);
                        
                        if (rType.equals("HostSystem")) { //host --> virtualmachine
                            neededDetails.add(eId);
                            link.put("START_ID", eId);
                            link.put("END_ID", vmId);
                            vmTypeLinks.add(link);
                        } else { //virtualmachine --> related entity
                            neededDetails.add((Long) rRow.get(rCol));
                            link.put("START_ID", vmId);
                            link.put("END_ID", (Long) rRow.get(rCol));
                            vmTypeLinks.add(link);
                        }
                    }
                   
                    parentToChildLinks.put(linkType, vmTypeLinks);

                }
            }

            Map<Long, Properties> entDetails = new HashMap<Long, Properties>();
            for (Long id : entityDetails.keySet()) {
                if (neededDetails.contains(id)) {
                    entDetails.put(id, entityDetails.get(id));
                }
            }

            List<Map<String, Long>> linksCO = new ArrayList();
            for (String linkType : parentToChildLinks.keySet()) {
                List<Map<String, Long>> linksMap = parentToChildLinks.get(linkType);
                linksCO.addAll(linksMap);
            }
            
            getResponseWithCoordinates(entDetails, linksCO);
           
            toRet.put("ENTITY_DETAILS", entDetails);
            toRet.put("LINKS", parentToChildLinks);
           
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toRet;
    }

    // Type, ID and name of the first entity mapped to this managed object name, or null when there
    // is none or on error.
    public static Properties getEntityDetails(String moName) {
        try {
            DataObject entityDO = VMwareDBUtil.getInstance().getVirtualDeviceMODO(moName);

            if (entityDO == null || entityDO.isEmpty()) {
                return null;
            }
            Iterator<Row> entityIter = entityDO.getRows("VwENTITYMOMAPPING");
            if(!entityIter.hasNext()){
                return null;
            }
            
            Row r = entityIter.next();
            Properties toRet = new Properties();
            toRet.setProperty("ENTITY_TYPE", (String) r.get("ENTITY_TYPE"));
            toRet.put("ENTITY_ID", (Long) r.get("ENTITY_ID"));
            toRet.put("ENTITY_NAME", (String) r.get("ENTITY_NAME"));
            
            return toRet;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Type and ID only, for the entity mapped to this MOID; null when there is none or on error.
    public static Properties getEntityDetailsMODO(Long eMoid) {
        try {
            VMwareDBUtil.getInstance();
            DataObject entityDO = VMwareDBUtil.getEntityDetailsMODO(eMoid);

            if (entityDO == null || entityDO.isEmpty()) {
                return null;
            }
            Iterator<Row> entityIter = entityDO.getRows("VwENTITYMOMAPPING");
            if(!entityIter.hasNext()){
                return null;
            }
            
            Row r = entityIter.next();
            Properties toRet = new Properties();
            toRet.setProperty("ENTITY_TYPE", (String) r.get("ENTITY_TYPE"));
            toRet.put("ENTITY_ID", (Long) r.get("ENTITY_ID"));
            
            return toRet;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Builds five name/value/url entries in the order datacenters, clusters, hosts, VMs,
    // datastores. The url values are view tokens. The adds happen only after every count has been
    // fetched, so any failing count leaves the list empty.
    public static List getvCenterPropsCount(long moID) {
        List<Map> vcenterPropsList = new ArrayList();
        try {
            int vmsCount = VMwareDBUtil.getInstance().getVirtualMachineCountForvCenter(moID);
            Map vmMap = new HashMap();
            vmMap.put("name", NmsUtil.GetString("webclient.device.vcenter.totalvms"));
            vmMap.put("value", vmsCount);
            vmMap.put("url", "VirtualMachine");

            int hostCount = VMwareDBUtil.getInstance().getHostCountForvCenter(moID);
            Map hostMap = new HashMap();
            hostMap.put("name", NmsUtil.GetString("webclient.device.vcenter.totalhosts"));
            hostMap.put("value", hostCount);
            hostMap.put("url", "Host");

            int datastoreCount = VMwareDBUtil.getInstance().getDatastoreCountForvCenter(moID);
            Map dsMap = new HashMap();
            dsMap.put("name", NmsUtil.GetString("webclient.device.vcenter.totaldatastores"));
            dsMap.put("value", datastoreCount);
            dsMap.put("url", "DataStores");

            int datacenterCount = VMwareDBUtil.getInstance().getDatacenterCountForvCenter(moID);
            Map dcMap = new HashMap();
            dcMap.put("name", NmsUtil.GetString("webclient.device.vcenter.totaldatacenters"));
            dcMap.put("value", datacenterCount);
            dcMap.put("url", "Datacenter");

            int clusterCount = VMwareDBUtil.getInstance().getClusterCountForvCenter(moID);
            Map clusterMap = new HashMap();
            clusterMap.put("name", NmsUtil.GetString("webclient.device.vcenter.totalclusters"));
            clusterMap.put("value", clusterCount);
            clusterMap.put("url", "Cluster");

            vcenterPropsList.add(dcMap);
            vcenterPropsList.add(clusterMap);
            vcenterPropsList.add(hostMap);
            vcenterPropsList.add(vmMap);
            vcenterPropsList.add(dsMap);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return vcenterPropsList;
    }

	// Detail map for a host found by managed object name, including counts of its VMs and
	// datastores and its vCenter's names. An empty map is returned when the host or its property
	// row is missing.
	public static Map getHostDetails(String moName)
	{
		Map hostMap = new HashMap();

		try
		{
			DataObject hostDO = VMwareDBUtil.getHostSystemMODO(moName);

			if(!hostDO.isEmpty()){

				Row entityRow = hostDO.getRow("VwENTITYMOMAPPING");
				Row hostRow = hostDO.getRow("VwHOSTPROPS",entityRow);

				if(hostRow != null)
				{
					long hostID = (Long)hostRow.get("VHOST_ID");
					hostMap.put("UUID", hostRow.get("UUID"));
					hostMap.put("VENDOR_NAME", hostRow.get("VENDOR_NAME"));
					hostMap.put("BUILD_INFO", hostRow.get("BUILD_INFO"));
					hostMap.put("OS_TYPE", hostRow.get("OS_TYPE"));
					hostMap.put("HARDWARE_VENDOR", hostRow.get("HARDWARE_VENDOR"));

					String cpuModel = hostRow.get("CPU_MODEL").toString();
					hostMap.put("CPU_MODEL", cpuModel);
					int len = cpuModel.lastIndexOf("@");
					// CPU_CORES follows the same "<cores> x <after last @>" format as
					// getVwHostList.
					hostMap.put("CPU_CORES",((Integer)hostRow.get("CPU_CORES") + " x "+cpuModel.substring(len+1)));

					hostMap.put("HARDWARE_MODEL", hostRow.get("HARDWARE_MODEL"));
					hostMap.put("CPU_SPEED_MHZ", hostRow.get("CPU_SPEED_MHZ"));
					hostMap.put("CPU_PACKAGES", hostRow.get("CPU_PACKAGES"));
					hostMap.put("CPU_THREADS", hostRow.get("CPU_THREADS"));

					long memCapacity = (Long)hostRow.get("MEM_CAPACITY_MB");
					// Memory at 1024 MB or more is shown in whole GB with a trailing space: 2048
					// gives "2 GB " and 1500 gives "1 GB ". Smaller values stay in MB, so 512
					// gives "512 MB".
					hostMap.put("MEM_CAPACITY_MB",memCapacity > 1023 ? (memCapacity/1024)+" GB " : memCapacity+" MB");

					hostMap.put("NUM_PNIC", hostRow.get("NUM_PNIC"));
					hostMap.put("NUM_HBA", hostRow.get("NUM_HBA"));
					hostMap.put("CONNECTION_STATUS", hostRow.get("CONNECTION_STATUS"));
					hostMap.put("LASTUPDATEDTIME", hostRow.get("LASTUPDATEDTIME"));
					hostMap.put("ENTITYNAME", entityRow.get("ENTITY_NAME"));

					String powerState = hostRow.get("POWER_STATE").toString();
					if(powerState.equalsIgnoreCase("poweredOn")){
						powerState = "On";
					}else if(powerState.equalsIgnoreCase("poweredOff")){
						powerState = "Off";
					}else if(powerState.equalsIgnoreCase("standBy")){
						powerState = "StandBy";
					}else if(powerState.equalsIgnoreCase("unknown")){
						powerState = "Unknown";
					}
					hostMap.put("POWER_STATE", powerState);
					hostMap.put("MAINTENANCE_MODE", hostRow.get("MAINTENANCE_MODE"));
					hostMap.put("SYSUPTIME", hostRow.get("SYSUPTIME"));

					int vmsCount = VMwareDBUtil.getInstance().getVMsCountForHost(hostID);
					hostMap.put("TotalVms", vmsCount);

					int datastoreCount = VMwareDBUtil.getInstance().getDatastoreCountForHost(hostID);
					hostMap.put("TotalDataStores", datastoreCount);

					long vcenterID = (Long)hostRow.get("VCENTER_ID");

					DataObject vcenterDO = VMwareDBUtil.getInstance().getVCenterMOPropsDO(vcenterID);
					// This name-based variant always sets the vCenter names, even when the parent
					// is the host itself.
					if(!vcenterDO.isEmpty()){

						Row vcenterRow = vcenterDO.getRow("VwVCENTERPROPS");
						Row moRow = vcenterDO.getRow("ManagedObject",vcenterRow);

						hostMap.put("VCENTERNAME", moRow.get("NAME"));
						hostMap.put("VCENTERDISPLAYNAME", moRow.get("DISPLAYNAME"));

					}
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}

		return hostMap;
	}

	// Same detail map as the name-based variant, but found by MOID.
	public static Map getHostDetails(long moID)
	{
		Map hostMap = new HashMap();

		try
		{
			DataObject hostDO = VMwareDBUtil.getHostSystemDetails(moID);

			if(!hostDO.isEmpty()){

				Row entityRow = hostDO.getRow("VwENTITYMOMAPPING");
				Row hostRow = hostDO.getRow("VwHOSTPROPS",entityRow);

				if(hostRow != null)
				{
					long hostID = (Long)hostRow.get("VHOST_ID");
					long vcenterID = (Long)hostRow.get("VCENTER_ID");

					hostMap.put("UUID", hostRow.get("UUID"));
					hostMap.put("VENDOR_NAME", hostRow.get("VENDOR_NAME"));
					hostMap.put("BUILD_INFO", hostRow.get("BUILD_INFO"));
					hostMap.put("OS_TYPE", hostRow.get("OS_TYPE"));
					hostMap.put("HARDWARE_VENDOR", hostRow.get("HARDWARE_VENDOR"));

					String cpuModel = hostRow.get("CPU_MODEL").toString();
					hostMap.put("CPU_MODEL", cpuModel);
					int len = cpuModel.lastIndexOf("@");
					hostMap.put("CPU_CORES",((Integer)hostRow.get("CPU_CORES") + " x "+cpuModel.substring(len+1)));

					hostMap.put("HARDWARE_MODEL", hostRow.get("HARDWARE_MODEL"));
					hostMap.put("CPU_SPEED_MHZ", hostRow.get("CPU_SPEED_MHZ"));
					hostMap.put("CPU_PACKAGES", hostRow.get("CPU_PACKAGES"));
					hostMap.put("CPU_THREADS", hostRow.get("CPU_THREADS"));

					long memCapacity = (Long)hostRow.get("MEM_CAPACITY_MB");
					hostMap.put("MEM_CAPACITY_MB",memCapacity > 1023 ? (memCapacity/1024)+" GB " : memCapacity+" MB");

					hostMap.put("NUM_PNIC", hostRow.get("NUM_PNIC"));
					hostMap.put("NUM_HBA", hostRow.get("NUM_HBA"));
					hostMap.put("CONNECTION_STATUS", hostRow.get("CONNECTION_STATUS"));
					hostMap.put("LASTUPDATEDTIME", hostRow.get("LASTUPDATEDTIME"));
					hostMap.put("ENTITYNAME", entityRow.get("ENTITY_NAME"));

					String powerState = hostRow.get("POWER_STATE").toString();
					if(powerState.equalsIgnoreCase("poweredOn")){
						powerState = "On";
					}else if(powerState.equalsIgnoreCase("poweredOff")){
						powerState = "Off";
					}else if(powerState.equalsIgnoreCase("standBy")){
						powerState = "StandBy";
					}else if(powerState.equalsIgnoreCase("unknown")){
						powerState = "Unknown";
					}
					hostMap.put("POWER_STATE", powerState);
					hostMap.put("MAINTENANCE_MODE", hostRow.get("MAINTENANCE_MODE"));
					hostMap.put("SYSUPTIME", hostRow.get("SYSUPTIME"));

					int vmsCount = VMwareDBUtil.getInstance().getVMsCountForHost(hostID);
					hostMap.put("TotalVms", vmsCount);

					int datastoreCount = VMwareDBUtil.getInstance().getDatastoreCountForHost(hostID);
					hostMap.put("TotalDataStores", datastoreCount);

					DataObject vcenterDO = VMwareDBUtil.getInstance().getVCenterMOPropsDO(vcenterID);
					if(!vcenterDO.isEmpty()){
						Row vcenterRow = vcenterDO.getRow("VwVCENTERPROPS");
						Row moRow = vcenterDO.getRow("ManagedObject",vcenterRow);
						long vcMoid = (Long)moRow.get("MOID");
						// A host added on its own is its own parent, with the vCenter MOID equal
						// to the host MOID; the vCenter names are then left out.
						if(vcMoid != moID ){  // for standalone host
							hostMap.put("VCENTERNAME", moRow.get("NAME"));
							hostMap.put("VCENTERDISPLAYNAME", moRow.get("DISPLAYNAME"));
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return hostMap;
	}

	// Detail map for a VM found by MOID, with UUIDs, tools version, power state, memory, host
	// names and, when the parent is not the host itself, the vCenter's names.
	public static Map getVMDetails(long moID){

		Map vmMap = new HashMap();
		try
		{
			DataObject moDO = VMwareDBUtil.getVirtualMachineMODO(moID);

			if(!moDO.isEmpty()){

				Row entityRow = moDO.getRow("VwENTITYMOMAPPING");
				Row vmRow = moDO.getRow("VwVMProps",entityRow);

				if(vmRow != null){

					long vmID = (Long)vmRow.get("VM_ID");
					long hostID = (Long)vmRow.get("VHOST_ID");

					vmMap.put("UUID", vmRow.get("UUID"));
					vmMap.put("INSTANCE_UUID",vmRow.get("INSTANCE_UUID"));
					vmMap.put("PATH_NAME",vmRow.get("PATH_NAME"));
					vmMap.put("OS_NAME", vmRow.get("OS_NAME"));
					vmMap.put("TOOLS_VERSION", vmRow.get("TOOLS_VERSION"));
					vmMap.put("NUM_VCPU",vmRow.get("NUM_VCPU"));
					vmMap.put("NUM_VDISK",vmRow.get("NUM_VDISK"));
					vmMap.put("NUM_ETHERNET",vmRow.get("NUM_ETHERNET"));

					String powerState = vmRow.get("VM_POWERSTATE").toString();
					if(powerState.equalsIgnoreCase("poweredOn")){
						powerState = "On";
					}else if(powerState.equalsIgnoreCase("poweredOff")){
						powerState = "Off";
					}else if(powerState.equalsIgnoreCase("suspended")){
						powerState = "Suspended";
					}
					vmMap.put("VM_POWERSTATE",powerState);
					vmMap.put("VM_CONNECTIONSTATE", vmRow.get("VM_CONNECTIONSTATE"));

					vmMap.put("MAX_CPU_MHZ", vmRow.get("MAX_CPU_MHZ"));
					vmMap.put("MAX_MEMORY_MB",vmRow.get("MAX_MEMORY_MB"));
					vmMap.put("MEM_OVERHEAD_MB", vmRow.get("MEM_OVERHEAD_MB"));

					int memory = (Integer)vmRow.get("MEMORY_MB");
					// MEMORY_MB is an Integer in this table and uses the same GB/MB format as host
					// memory: 4096 gives "4 GB ".
					vmMap.put("MEMORY_MB",memory > 1023 ? (memory/1024)+" GB " : memory+" MB");

					vmMap.put("VM_BOOTUPTIME", vmRow.get("VM_BOOTUPTIME"));
					vmMap.put("LASTUPDATEDTIME", vmRow.get("LASTUPDATEDTIME"));
					vmMap.put("ENTITYNAME", entityRow.get("ENTITY_NAME"));

					DataObject hostDO = VMwareDBUtil.getHostSystemDO(hostID);
					Row hostRow = hostDO.getRow("ManagedObject");

					// An unmapped host falls back to its entity name for both host name fields.
					if(hostRow!=null && hostRow.get("NAME")!=null)
					{
						vmMap.put("HOSTNAME", hostRow.get("NAME"));
						vmMap.put("HOSTDISPLAYNAME", hostRow.get("DISPLAYNAME"));
					}
					else
					{
						Row hostERow = hostDO.getRow("VwENTITYMOMAPPING");
						vmMap.put("HOSTNAME", hostERow.get("ENTITY_NAME"));
						vmMap.put("HOSTDISPLAYNAME", hostERow.get("ENTITY_NAME"));
					}

					DataObject vcenterDO = VMwareDBUtil.getInstance().getEntityvCenterDO(vmID);
					Row vcenterRow = vcenterDO.getRow("VwVCENTERPROPS");
					Row vcenterMORow = vcenterDO.getRow("ManagedObject",vcenterRow);

					// The vCenter names are added only when the parent's MO name differs from the
					// host name, which leaves them out when the VM sits on a directly monitored
					// host.
					if(!vmMap.get("HOSTNAME").equals(vcenterMORow.get("NAME"))){
						vmMap.put("VCENTERNAME",vcenterMORow.get("NAME"));
						vmMap.put("VCENTERDISPLAYNAME",vcenterMORow.get("DISPLAYNAME"));
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return vmMap;
	}

	// One map per cluster of the vCenter, with counts, capacity, DRS/DAS flags and a status. The
	// colour STATUS becomes green 5, yellow 3, red 1 and gray 7, ignoring case, with the localized
	// severity name in STATUS_STR. Any other colour leaves both as empty strings.
	public static List<Map> getClusterDetails(long vcenterMOID){

		List<Map> clusterList = new ArrayList<Map>();

		try{
			// There is no emptiness check: an empty DataObject yields no rows and thus an empty
			// list. A mapping row without a cluster row makes clusterRow.get throw and ends the
			// listing.
			DataObject clusterDO = VMwareDBUtil.getClusterDO(vcenterMOID);

			Iterator clusterItr = clusterDO.getRows("VwENTITYMOMAPPING");

			while(clusterItr.hasNext()){

				Map clusterMap = new HashMap();

				Row entityRow = (Row)clusterItr.next();
				Row clusterRow  = clusterDO.getRow("VwCLUSTERPROPS",entityRow);

				clusterMap.put("ENTITY_NAME", entityRow.get("ENTITY_NAME"));
				clusterMap.put("NO_OF_HOSTS", clusterRow.get("NO_OF_HOSTS"));
				clusterMap.put("NO_OF_DATASTORES", clusterRow.get("NO_OF_DATASTORES"));
				clusterMap.put("NO_OF_NETWORKS", clusterRow.get("NO_OF_NETWORKS"));
				clusterMap.put("TOTAL_CPU_GHZ", clusterRow.get("TOTAL_CPU_GHZ"));
				clusterMap.put("TOTAL_MEMORY_GB", clusterRow.get("TOTAL_MEMORY_GB"));
				clusterMap.put("EFFECTIVE_CPU", clusterRow.get("EFFECTIVE_CPU"));
				clusterMap.put("EFFECTIVE_MEMORY", clusterRow.get("EFFECTIVE_MEMORY"));
				clusterMap.put("DRS_ENABLED", clusterRow.get("DRS_ENABLED"));
				clusterMap.put("DAS_ENABLED", clusterRow.get("DAS_ENABLED"));

				String status = clusterRow.get("STATUS").toString();
				String statusStr = "";
				String statusNum = "";
				if (status.equalsIgnoreCase("green"))
				{
					statusStr = NmsUtil.GetString(SeverityInfo.getInstance().getName(5));
					statusNum = "5";
				}
				else if (status.equalsIgnoreCase("yellow"))
				{
					statusStr = NmsUtil.GetString(SeverityInfo.getInstance().getName(3));
					statusNum = "3";
				}
				else if (status.equalsIgnoreCase("red"))
				{
					statusStr = NmsUtil.GetString(SeverityInfo.getInstance().getName(1));
					statusNum = "1";
				}
				else if (status.equalsIgnoreCase("gray"))
				{
					statusStr = NmsUtil.GetString(SeverityInfo.getInstance().getName(7));
					statusNum = "7";
				}
				clusterMap.put("STATUS", statusNum);
				clusterMap.put("STATUS_STR", statusStr);

				clusterList.add(clusterMap);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return clusterList;
	}

	// One map per datacenter, with datastore and network counts and the same colour-to-status
	// conversion as getClusterDetails.
	public static List<Map> getDataCenterDetails(long vcenterMOID){

		List<Map> dcList = new ArrayList<Map>();

		try{
			DataObject dcDO = VMwareDBUtil.getDataCenterDO(vcenterMOID);

			Iterator dcItr = dcDO.getRows("VwENTITYMOMAPPING");
			while(dcItr.hasNext()){

				Row entityRow = (Row)dcItr.next();
				Row DCRow = dcDO.getRow("VwDATACENTERPROPS",entityRow);

				Map dcMap = new HashMap();

				dcMap.put("ENTITY_NAME",entityRow.get("ENTITY_NAME"));
				dcMap.put("NO_OF_DATASTORES",DCRow.get("NO_OF_DATASTORES"));
				dcMap.put("NO_OF_NETWORKS", DCRow.get("NO_OF_NETWORKS"));

				String status = DCRow.get("STATUS").toString();
				String statusStr = "";
				String statusNum = "";
				if (status.equalsIgnoreCase("green"))
				{
					statusNum = "5";
					statusStr = NmsUtil.GetString(SeverityInfo.getInstance().getName(5));
				}
				else if (status.equalsIgnoreCase("yellow"))
				{
					statusNum = "3";
					statusStr = NmsUtil.GetString(SeverityInfo.getInstance().getName(3));
				}
				else if (status.equalsIgnoreCase("red"))
				{
					statusNum = "1";
					statusStr = NmsUtil.GetString(SeverityInfo.getInstance().getName(1));
				}
				else if (status.equalsIgnoreCase("gray"))
				{
					statusNum = "7";
					statusStr = NmsUtil.GetString(SeverityInfo.getInstance().getName(7));
				}
				dcMap.put("STATUS", statusNum);
				dcMap.put("STATUS_STR", statusStr);

				dcList.add(dcMap);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return dcList;
	}

	// One map per virtual NIC of the VM. The connected flag becomes status "5" or "1", with the
	// text from getStatusColor. A null IPADDRESSES makes toString throw and ends the listing.
	public static List<Map> getVNicDetailsForVMware(String moName){

		List<Map> vnicList = new ArrayList<Map>();

		try{

			DataObject vnicDO = VMwareDBUtil.getInstance().getVMNicPropsDO(moName);

			if(!vnicDO.isEmpty()){

				Iterator vnicItr = vnicDO.getRows("VwVMNicProps");
				while(vnicItr.hasNext()){

					Row vnicRow = (Row)vnicItr.next();
					Map vnicMap = new HashMap();

					long vmNicID = (Long)vnicRow.get("VMNIC_ID");
					vnicMap.put("VMNIC_NAME", vnicRow.get("VMNIC_ENTITYNAME"));
					vnicMap.put("VMNIC_MAC", vnicRow.get("VMNIC_MAC"));

					boolean status = (Boolean)vnicRow.get("CONNECT_STATUS");
					String statusStr = "";
					String statusNum = "";
					if(status){
						statusStr = OpManagerObject.getStatusColor(5);
						statusNum = "5";
					}else{
						statusStr = OpManagerObject.getStatusColor(1);
						statusNum = "1";
					}
					vnicMap.put("CONNECT_STATUS", statusNum);
					vnicMap.put("CONNECT_STATUS_STR", statusStr);
					vnicMap.put("NETWORK_NAME", vnicRow.get("NETWORK_NAME"));

					String ipaddress = vnicRow.get("IPADDRESSES").toString();
					vnicMap.put("IPADDRESSES", ipaddress);
					vnicList.add(vnicMap);
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		return vnicList;
	}

	// One map per physical NIC of the host, with link details. The connected flag becomes "5"/"1"
	// as for virtual NICs, but the text is stored under CONNECT_STATUS_STRING.
	public static List<Map> getHostNicDetails(String moName){

		List<Map> nicList = new ArrayList<Map>();

		try{

			DataObject hostDO = VMwareDBUtil.getInstance().getHostNicDO(moName);

			if(!hostDO.isEmpty()){

				Iterator nicItr = hostDO.getRows("VwPhysicalNicProps");

				while(nicItr.hasNext()){

					Row nicRow = (Row)nicItr.next();
					Map nicMap = new HashMap();

					nicMap.put("NICNAME", nicRow.get("UPLINK_NAME"));
					nicMap.put("MAC_ADDRESS", nicRow.get("MAC_ADDRESS"));
					nicMap.put("UPLINK_DRIVER", nicRow.get("UPLINK_DRIVER"));
					nicMap.put("NIC_IPADDRESS", nicRow.get("NIC_IPADDRESS"));
					nicMap.put("NIC_SUBNET", nicRow.get("NIC_SUBNET"));
					nicMap.put("LINK_SPEED", nicRow.get("LINK_SPEED"));
					nicMap.put("FULL_DUPLEX", nicRow.get("FULL_DUPLEX"));

					boolean status = (Boolean)nicRow.get("CONNECT_STATUS");
					String statusStr = "";
					String statusNum = "";
					if(status){
						statusNum = "5";
						statusStr =OpManagerObject.getStatusColor(5);
					}else{
						statusNum = "1";
						statusStr =OpManagerObject.getStatusColor(1);
					}
					nicMap.put("CONNECT_STATUS", statusNum);
					nicMap.put("CONNECT_STATUS_STRING", statusStr);

					nicList.add(nicMap);
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		return nicList;
	}
	
	// Helpers that look up host storage adapters, vCenter and entity details,
	// and MO mappings from the database.
	public static List<Map> getHostStorageAdapterDetails(String moName){
		// One map per host bus adapter of the host with this managed object name, counting its
		// SCSI targets, LUNs and multipath entries.
		List<Map> storageList = new ArrayList<Map>();
		java.sql.PreparedStatement ps = null;
		ResultSet rs = null;	
		try {			
			// The left joins keep adapters that have no targets or LUNs, with counts of 0.
			// DISTINCT stops the two joins from multiplying each other's rows in the counts.
			String qry = "Select VwHostBusAdapters.VHOSTHBA_ID,HBA_DEVICE,HBA_MODEL,HBA_TYPE,HBA_DRIVER,HBA_STATUS,BUS_NUMBER, count(DISTINCT VwSCSITargetProps.SCSI_TARGETID) as TOTAL_TARGETS, count(DISTINCT VwLUNMultiPath.LUN_ID) as TOTAL_LUNS from VwHostBusAdapters LEFT JOIN VwSCSITargetProps ON VwHostBusAdapters.VHOSTHBA_ID=VwSCSITargetProps.VHOSTHBA_ID LEFT JOIN VwLUNMultiPath ON VwHostBusAdapters.VHOSTHBA_ID=VwLUNMultiPath.VHOSTHBA_ID INNER JOIN VwHOSTPROPS ON VwHostBusAdapters.VHOST_ID=VwHOSTPROPS.VHOST_ID INNER JOIN VwENTITYMOMAPPING ON  VwHOSTPROPS.VHOST_ID=VwENTITYMOMAPPING.ENTITY_ID INNER JOIN ManagedObject ON VwENTITYMOMAPPING.MOID=ManagedObject.MOID WHERE ManagedObject.NAME=?  group by VwHostBusAdapters.VHOSTHBA_ID,HBA_DEVICE,HBA_MODEL,HBA_TYPE,HBA_DRIVER,HBA_STATUS,BUS_NUMBER";
			ps = NmsUtil.relapi.getPreparedStatement(qry);
			ps.setString(1, moName);
			rs = NmsUtil.relapi.executeQuery(ps);
			Map storageMap = null;
			while(rs.next()){
				storageMap = new HashMap();
				long busID = rs.getLong(1);
				storageMap.put("HBA_DEVICE", rs.getString("HBA_DEVICE"));
				storageMap.put("HBA_MODEL", rs.getString("HBA_MODEL"));
				storageMap.put("HBA_TYPE", rs.getString("HBA_TYPE"));
				storageMap.put("HBA_DRIVER", rs.getString("HBA_DRIVER"));
				String status = rs.getString("HBA_STATUS");
				String statusStr = "";
				String statusNum="";
				// Online gives 5, Unbound or Offline give 3, Fault gives 2 and UnKnown gives 7,
				// compared ignoring case. Any other status leaves both fields empty. A null status
				// throws and ends the listing.
				if(status.equalsIgnoreCase("Online")){
					statusStr = OpManagerObject.getStatusColor(5);
					statusNum="5";
				}else if(status.equalsIgnoreCase("Unbound")||status.equalsIgnoreCase("Offline")){
					statusNum = "3";
					statusStr = OpManagerObject.getStatusColor(3);
				}else if(status.equalsIgnoreCase("Fault")){
					statusNum = "2";
					statusStr = OpManagerObject.getStatusColor(2);
				}else if(status.equalsIgnoreCase("UnKnown")){
					statusNum = "7";
					statusStr = OpManagerObject.getStatusColor(7);
				}
				storageMap.put("HBA_STATUS", statusNum);
				storageMap.put("HBA_STATUS_STRING", statusStr);
				storageMap.put("BUS_NUMBER", rs.getInt("BUS_NUMBER"));
				storageMap.put("TOTAL_TARGETS", rs.getInt("TOTAL_TARGETS"));
				// Paths are counted by a separate query per adapter, keyed by the adapter ID from
				// column 1.
				storageMap.put("TOTAL_PATHS", VMwareDBUtil.getInstance().getLUNMultipathCountForHBA(busID));
				storageMap.put("TOTAL_LUNS", rs.getInt("TOTAL_LUNS"));
				storageList.add(storageMap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
		return storageList;
	}
	
	
	// Name of the first managed object mapped to the entity, or null when there is none or on
	// error.
	public static String getEntityMOName(final Long entId) {
		try {
			DataObject entDO = VMwareDBUtil.getInstance().getVMwareMOEntityDO(entId);
			if((entDO == null) || entDO.isEmpty()) {
				return null;
			}
			Iterator rs = entDO.getRows("ManagedObject");
			if(!rs.hasNext()){
				return null;
			}
			Row r = (Row)rs.next();
			return (String)r.get("NAME");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	// Resolves the managed object name to a MOID, then returns that MO's ENTITY_REFID from the
	// first mapping row. Errors are logged and give null.
	public static String getEntityRefMorId(String entMOName) {
		String entityRefID = null;
			try {
				long entMoid = MODBUtil.getInstance().getMoID(entMOName);
				DataObject vwEntityDO = VMwareDBUtil.getInstance().getEntityReferenceIDForMOID(entMoid);
				if(vwEntityDO != null && !vwEntityDO.isEmpty()){
					Row vwEntityRow = vwEntityDO.getFirstRow("VwENTITYMOMAPPING");
					if(vwEntityRow != null){
						entityRefID = (String) vwEntityRow.get("ENTITY_REFID");
					}
				}
			} catch (Exception ex) {
				VirtualLogger.printErr(1, "VMwareUtil->getEntityRefMorId Exception while fetching refID for MOID ", ex);
			}
			
		return entityRefID;
	}
	
	
	// Detaches an entity's managed object from its VIWebService polls. With modifyReportServer
	// false the polls are removed; with true they are kept but deactivated, with owner and
	// reporting server cleared. updtMoid sets the entity's MOID to -5. Nothing happens when the
	// entity has no managed object.
	public static void clearMOMappings(final Long entId, boolean updtMoid, boolean modifyReportServer) {
		try {
			String moName = getEntityMOName(entId);
			if(moName == null) {
				return;
			}
			
			PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
			//remove or release all the polls
			Properties match = new Properties();
			match.setProperty("parentObj", moName);
			match.setProperty("protocol", "VIWebService");
		
			Vector<PolledData> pdKeys = pollAPI.getObjects("PolledData", match);
			if(pdKeys != null)
			{
				for(PolledData pd : pdKeys)
				{
					try{
						// A failure on one poll is printed and the loop goes on, so some polls may
						// stay attached.
						if(!modifyReportServer){
						pollAPI.removePoll(pd.getKey());
						}else{
							pd.setOwnerName(null);
							pd.setReportingServer("");
							pd.setActive(false);
							pollAPI.modifyPoll(pd, Boolean.TRUE);
						}
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}	
			if(updtMoid) {
				VMwareDBUtil.getInstance().updateEntityMoid(entId, -5L);
			}
			//reset the entity mo details
			VirtualizationUtil.updateEntityMODefParams(moName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Finds the entity mapped to this managed object name and returns its vCenter's managed object
	// name; null when any step finds nothing.
	public static String getVcenterMONameForEntity(final String entMoName) {
		try {
			DataObject entityDO = VMwareDBUtil.getInstance().getVirtualDeviceMODO(entMoName);
			if((entityDO == null) || entityDO.isEmpty())
			{
				return null;
			}
			Iterator<Row> entityIter = entityDO.getRows("VwENTITYMOMAPPING");
			if(!entityIter.hasNext()){
				return null;
			}
			Row r = entityIter.next();
			Long vcId = (Long)r.get("VCENTER_ID");
			Properties vcProps = VMwareUtil.getvCenterDetails(vcId);
			if(vcProps == null)
			{
				return null;
			}
			return vcProps.getProperty("NAME");
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		return null;
		
	}
	
	// Returns DNSNAME, NAME, DISPLAYNAME and the Boolean isESXi for a vCenter ID. isESXi is true
	// unless the product type is "vpx" and the API type is "VirtualCenter". A missing Node row
	// makes nodeRow.get throw, and null is returned.
	public static Properties getvCenterDetails(final Long vCenterId) {
		try {
			DataObject vcDO = VMwareDBUtil.getInstance().getVCenterMOPropsDO(vCenterId);
			if((vcDO == null) || vcDO.isEmpty())
			{
				return null;
			}
			Iterator<Row> iter = vcDO.getRows("VwVCENTERPROPS");
			if(!iter.hasNext())
			{
				return null;
			}
			Properties toRet = new Properties();
			Row vcRow = iter.next();
			Row moRow = vcDO.getRow("ManagedObject", vcRow);
			Row nodeRow = vcDO.getRow("Node", moRow);
			String dnsName = (String)nodeRow.get("DNSNAME");
			toRet.setProperty("DNSNAME", dnsName);
			toRet.setProperty("NAME", (String)moRow.get("NAME"));
			toRet.setProperty("DISPLAYNAME", (String)moRow.get("DISPLAYNAME"));
			String vcProdType = (String)vcRow.get("PRODUCT_TYPE");
			String vcApiType = (String)vcRow.get("VCENTER_APITYPE");
			if(!vcProdType.equals("vpx") || (!vcApiType.equals("VirtualCenter"))) {
				toRet.put("isESXi", true);
			} else {
				toRet.put("isESXi", false);
			}
			return toRet;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	// Lists ENTITY_REFID and ENTITY_NAME, in that insertion order, for each datastore linked to a
	// host or VM entity. A null type returns the unmodifiable empty list. Any other type leaves
	// dObj null, throws inside the try and returns the empty mutable list.
	public static List getEntityAssociatedDatastores(long entId, String entType) {
		if(entType == null){
			return Collections.EMPTY_LIST;
		}
		DataObject dObj = null;
		List<Map> dataStoreList = new ArrayList<Map>();
		try
		{
			if(entType.equals("HostSystem")){
				SelectQueryImpl sq = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
				sq.addSelectColumn(new Column("VwENTITYMOMAPPING","ENTITY_REFID"));
				sq.addSelectColumn(new Column("VwENTITYMOMAPPING","ENTITY_NAME"));
				sq.addSelectColumn(new Column("VwENTITYMOMAPPING","ENTITY_ID"));
				
				// The join matches mapping ENTITY_ID to the map's VDATASTORE_ID, so the mapping
				// rows returned are the datastores' own rows.
				sq.addJoin(new Join("VwENTITYMOMAPPING", "VwHostDatastoreMap", new String[] { "ENTITY_ID" }, new String[] { "VDATASTORE_ID" }, Join.INNER_JOIN));
				
				
				Criteria crit = new Criteria(new Column("VwHostDatastoreMap", "VHOST_ID"), Long.valueOf(entId), QueryConstants.EQUAL);
				sq.setCriteria(crit);
				dObj = DataAccess.get(sq);
			}else if(entType.equals("VirtualMachine")){
				SelectQuery sq = (SelectQuery)new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
				sq.addSelectColumn(new Column("VwENTITYMOMAPPING","ENTITY_REFID"));
				sq.addSelectColumn(new Column("VwENTITYMOMAPPING","ENTITY_NAME"));
				sq.addSelectColumn(new Column("VwENTITYMOMAPPING","ENTITY_ID"));
				
				sq.addJoin(new Join("VwENTITYMOMAPPING", "VwVMDatastoreMap", new String[] { "ENTITY_ID" }, new String[] { "VDATASTORE_ID" }, Join.INNER_JOIN));
				
				
				Criteria crit = new Criteria(new Column("VwVMDatastoreMap", "VM_ID"), Long.valueOf(entId), QueryConstants.EQUAL);
				sq.setCriteria(crit);
				dObj = DataAccess.get(sq);
			}
			if(!dObj.isEmpty()){
				Iterator ite = dObj.getRows("VwENTITYMOMAPPING");
				while(ite.hasNext()){
					Row vmRow = (Row) ite.next();
					Map<String,String> vmMap = new LinkedHashMap<String,String>();
					vmMap.put("ENTITY_REFID", (String) vmRow.get("ENTITY_REFID"));
					vmMap.put("ENTITY_NAME", (String) vmRow.get("ENTITY_NAME"));
					dataStoreList.add(vmMap);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}		
		return dataStoreList;
	}
	
	
	// Same as the name-based getEntityDetails, but found by MOID.
	public static Properties getEntityDetails(Long moid)
	{
		try {
			DataObject entityDO = VMwareDBUtil.getInstance().getVirtualDeviceMODO(moid);
			if((entityDO == null) || entityDO.isEmpty())
			{
				return null;
			}
			Iterator<Row> entityIter = entityDO.getRows("VwENTITYMOMAPPING");
			if(!entityIter.hasNext()){
				return null;
			}
			Row r = entityIter.next();
			Properties toRet = new Properties();
			toRet.setProperty("ENTITY_TYPE", (String) r.get("ENTITY_TYPE"));
			toRet.put("ENTITY_ID", (Long)r.get("ENTITY_ID"));			
			toRet.setProperty("ENTITY_NAME", (String) r.get("ENTITY_NAME"));
			return toRet;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	// Finds the vCenter of the entity with this MOID and returns the vCenter's managed object
	// name, or null when it is missing. Errors are logged rather than printed.
	public static String getvCenterMONameForEntity(Long eMoid) {
		try {
			DataObject entityDO = VMwareDBUtil.getInstance().getEntityMOvCenterDO(eMoid);
			Row vcenterRow = entityDO.getRow("VwVCENTERPROPS");
			Row vcenterMORow = entityDO.getRow("ManagedObject", vcenterRow);
			if(vcenterMORow == null) {
				return null;
			}
			return (String) vcenterMORow.get("NAME");
		} catch (Exception e) {
			VirtualLogger.printErr(1, "API exception -> getvCenterMONameForEntity for Moid "+eMoid ,e);
		}
		return null;
	}
	
	
	// Builds the summary panel data: one entry per vCenter, host, VM and datastore, each with
	// Count "1" and its status. Callers total the entries by status themselves. It always returns
	// the four keys; when no parent exists all four arrays are empty.
	public Map getVMwareLeftTabDetails(HttpServletRequest request) throws Exception {
		Map toReturn = new HashMap();
		boolean noVCenter = Boolean.TRUE;		
		
		DataObject vCenterDO = VMwareDBUtil.getInstance().getAllvCenterEntitiesDO(request);
		ArrayList<Map> vcList = new ArrayList<Map>(); 
		ArrayList<Map> esxList = new ArrayList<Map>();
		ArrayList<Map> vmsList = new ArrayList<Map>();
		ArrayList<Map> entDtList = new ArrayList<Map>();
		
		List<String> vcMOList = new ArrayList<String>();
		
		if((vCenterDO != null) && !vCenterDO.isEmpty())
		{
			int totalvcs =vCenterDO.size("VwVCENTERPROPS");
			Iterator<Row> vcIter =  vCenterDO.getRows("ManagedObject");
			while(vcIter.hasNext())
			{
				Row r = vcIter.next();
				Row vRow = vCenterDO.getRow("VwVCENTERPROPS",r);
				String apitype = (String)vRow.get("VCENTER_APITYPE");
				// Parents reached through the "HostAgent" API, which are directly monitored hosts,
				// are not listed as vCenters.
				if((apitype != null) && !apitype.equals("HostAgent") ){
					vcMOList.add((String)r.get("NAME"));
					Map im = new HashMap();
					im.put("Status",((Integer)r.get("STATUS")).toString());
					im.put("Count", "1");
					im.put("Label",SeverityInfo.getInstance().getName((Integer)r.get("STATUS")));

					vcList.add(im);
				}
			}
			// The count covers every parent row, HostAgent ones included, so a lone directly
			// monitored host still counts as having a parent.
			if(totalvcs > 0){
				noVCenter = Boolean.FALSE;
			}
		}
		if(noVCenter)
		{
			toReturn.put("vCenter", vcList.toArray());
			toReturn.put("ESX Servers", esxList.toArray());
			toReturn.put("Virtual Machines", vmsList.toArray());
			toReturn.put("Datastores", entDtList.toArray());
			return toReturn;
		}

		DataObject moEntities =  VMwareDBUtil.getInstance().getAllVMwareMOEntitiesDO(request);
		if((moEntities != null) && !moEntities.isEmpty()){
			Iterator<Row> moIter =  moEntities.getRows("VwENTITYMOMAPPING");
			while(moIter.hasNext()){
				Row eRow = moIter.next();
				Row eMoRow = moEntities.getRow("ManagedObject", eRow);
				String eMOName = (String) eMoRow.get("NAME");
				Map im = new HashMap();		
				im.put("Status",((Integer)eMoRow.get("STATUS")).toString());
				im.put("Count","1");
				im.put("Label",SeverityInfo.getInstance().getName((Integer)eMoRow.get("STATUS")));

				String entityType = (String) eRow.get("ENTITY_TYPE");

				if(entityType.equals("HostSystem")){
					// Removing a host's name from vcMOList does not change vcList, which was
					// already filled above.
					if(vcMOList.contains(eMOName))
					{
						vcMOList.remove(eMOName);
					}
					esxList.add(im);
				}
				else if(entityType.equals("VirtualMachine"))
				{
					vmsList.add(im);
					
				}
			}
		}
		DataObject nonMOEntities = VMwareDBUtil.getInstance().getAllVMwareNonMOEntitiesDO(request);
		if((nonMOEntities != null) && !nonMOEntities.isEmpty()){
			
			nonMOEntities.size("VwENTITYMOMAPPING");
			Iterator<Row> entIter = nonMOEntities.getRows("VwENTITYMOMAPPING");
			while(entIter.hasNext())
			{
				Row eR = entIter.next();
				Row dtRow = nonMOEntities.getRow("VwDATASTOREPROPS", eR);
				Row moRow = nonMOEntities.getRow("ManagedObject", eR);
				Map im = new HashMap();		
				boolean isAccessible = (Boolean) dtRow.get("IS_ACCESSIBLE");
				// Datastores without a managed object are skipped. A datastore without a property
				// row throws before this check, since isAccessible is read first.
				if(moRow == null) continue;
				im.put("Status",""+ moRow.get("STATUS"));
				im.put("Count", "1");
				im.put("isAccessible",isAccessible);
				entDtList.add(im);
			}
		}
		
		toReturn.put("vCenter", vcList.toArray());
		toReturn.put("ESX Servers", esxList.toArray());
		toReturn.put("Virtual Machines", vmsList.toArray());
		toReturn.put("Datastores", entDtList.toArray());
		return toReturn;
	}
	
	
	// True when property data exists for this MOID as a vCenter parent, which is the case for a
	// host added as its own parent. It returns false on no data or error.
	public static Boolean isESXAddedAsSelfMonitoring(final Long moid) {
		try {
			DataObject vcESXDO = VMwareDBUtil.getInstance().getVCenterPropsDO(moid);
			if(vcESXDO == null || vcESXDO.isEmpty()){
				return Boolean.FALSE;
			}
		}catch(Exception ex){
			ex.printStackTrace();
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
	
	
	// UUID of every host. Errors are swallowed without logging, and both that case and no hosts
	// give the unmodifiable empty list.
	public static List<String> getAllHostUuidLists() {
		try {
			DataObject hostDO = VMwareDBUtil.getInstance().getVmHostListDO();
			if((!hostDO.isEmpty())){
				List<String> toRet = new ArrayList<String>();
				Iterator hostItr = hostDO.getRows("VwHOSTPROPS");
				while(hostItr.hasNext()){
					Row hostRow = (Row) hostItr.next();
					toRet.add((String)hostRow.get("UUID"));
				}
				return toRet;
			}
		}catch(Exception ar){
			
		}
		return Collections.EMPTY_LIST;	
	}
	
	
	// ENTITY_REFID to a detail map with ENTITY_TYPE and, when a managed object exists, MOID and
	// NAME. IPADDRESS is added when there is a topology row, and DNSNAME only when there is a Node
	// row too. Entities sharing a reference ID overwrite each other. It returns null when nothing
	// is found.
	public static Map<String,Map> getvCenterMappedEntities(Long vcId, ArrayList<String> entityLists) throws Exception
	{
		DataObject entitiesDO = VMwareDBUtil.getInstance().getvCenterMappedEntitiesMODetail(vcId, entityLists);
		if((entitiesDO != null) && !entitiesDO.isEmpty())
		{
			Map<String,Map> toRet = new HashMap<String,Map>();
			Iterator<Row> entIter = entitiesDO.getRows("VwENTITYMOMAPPING");
			while(entIter.hasNext())
			{
				Row eR = entIter.next();
				String morId = (String)eR.get("ENTITY_REFID");
				Row moRow = entitiesDO.getRow("ManagedObject", eR);
				Map eDetail = new HashMap();
				if(moRow != null)
				{
					eDetail.put("MOID", (Long)moRow.get("MOID"));
					eDetail.put("NAME", (String)moRow.get("NAME"));
					Row topoRow = entitiesDO.getRow("TopoObject", moRow);
					if(topoRow != null)
					{	
						eDetail.put("IPADDRESS", (String)topoRow.get("IPADDRESS"));
						Row nodeRow = entitiesDO.getRow("Node",moRow);
						if(nodeRow != null)
						{
							eDetail.put("DNSNAME", (String)nodeRow.get("DNSNAME"));
						}
					}
				}
				eDetail.put("ENTITY_TYPE", (String)eR.get("ENTITY_TYPE"));

				toRet.put(morId, eDetail);

			}
			return toRet;
		}
		return null;
	}
	
	// Always returns all four keys, with defaults VCENTER_ID -1, SCAN_INTERVAL 2, and both flags
	// false, overwritten from the first vCenter row when one exists. The default SCAN_INTERVAL is
	// an Integer while a stored one is a Long, so callers reading it must accept either.
	public static Map getvCenterPropsForVC(String moName)
	{
		Map toRet = new HashMap();
		toRet.put("VCENTER_ID", -1L);
		toRet.put("SCAN_INTERVAL", 2);
		toRet.put("DISPLAYNAME_AS_ENTITYNAME", Boolean.FALSE);
		toRet.put("RAISE_ENTITY_ALERTS", Boolean.FALSE);
		try {
			DataObject vcDO = VMwareDBUtil.getInstance().getVCenterPropsDO(moName);
			if(((vcDO == null)) || vcDO.isEmpty())
			{
				return toRet;
			}
			Iterator vcIter = vcDO.getRows("VwVCENTERPROPS");
			if(!vcIter.hasNext())
			{
				return toRet;
			}
			Row vcR = (Row)vcIter.next();
			toRet.put("VCENTER_ID", (Long)vcR.get("VCENTER_ID"));
			toRet.put("SCAN_INTERVAL", (Long)vcR.get("SCAN_INTERVAL"));
			toRet.put("DISPLAYNAME_AS_ENTITYNAME", (Boolean)vcR.get("DISPLAYNAME_AS_ENTITYNAME"));
			toRet.put("RAISE_ENTITY_ALERTS", (Boolean)vcR.get("RAISE_ENTITY_ALERTS"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return toRet;
	}
    
    // Report data: each datastore with its capacities and a "ChildLists" of the monitored hosts
    // mapped to it. The hosts are read first with plain SQL, filtered by user view and optional
    // site. Datastores are then loaded separately and kept only if at least one of their hosts was
    // among those read. It returns null, not an empty list, when no datastore data exists.
    public static List getAllDatastoreHostMapping(Long customerSiteId) {
		List reptData = null;

		PreparedStatement pStmt = null;
		try {
			ArrayList psStmtValues = new ArrayList(2);
			ArrayList psStmtValTypes = new ArrayList(2);

			StringBuilder selQueryBuf = new StringBuilder();
			// The inner join with ManagedObject limits the host details to hosts that have a
			// managed object.
			selQueryBuf.append("SELECT ENTITY_NAME, VwENTITYMOMAPPING.MOID, ManagedObject.NAME, DISPLAYNAME, ENTITY_ID, MEM_CAPACITY_MB FROM VwENTITYMOMAPPING "
					+ "JOIN VwHOSTPROPS ON VwENTITYMOMAPPING.ENTITY_ID=VwHOSTPROPS.VHOST_ID JOIN ManagedObject ON VwENTITYMOMAPPING.MOID=ManagedObject.MOID ");

			//BV PL
			if (APIUtil.getInstance().getUserName() != null) {
				selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", APIUtil.getInstance().getUserName(), psStmtValues, psStmtValTypes));
			}

			if (customerSiteId != null) {//No I18N
				// The site filter is appended after any user-view fragment, and its value goes
				// into the same ordered value and type lists so that addPreparedStatementValues
				// binds them in order.
				selQueryBuf.append(" WHERE ManagedObject.SITEID=?");
				psStmtValues.add(customerSiteId);
				psStmtValTypes.add(ReportUtil.LONG);
			}
			selQueryBuf.append(" ORDER BY ENTITY_ID");

			ResultSet rs = null;
			Map<Long, Map<String, Object>> hostData = null;

			try {
				pStmt = ConnectionPool.getInstance().getPreparedStatement(selQueryBuf.toString());
				ReportUtil.addPreparedStatementValues(pStmt, psStmtValues, psStmtValTypes);


				rs = pStmt.executeQuery();

				while (rs.next()) {
					if (hostData == null) {
						hostData = new HashMap();
					}
					Map<String, Object> hData = new HashMap<String, Object>();
					hData.put("DISPLAYNAME", rs.getString("DISPLAYNAME"));//No I18N
					hData.put("NAME", rs.getString("NAME"));//No I18N
					// Memory is read as a string here, not as a number.
					hData.put("MEM_CAPACITY_MB", rs.getString("MEM_CAPACITY_MB"));//No I18N
					hostData.put(rs.getLong("ENTITY_ID"), hData);//No I18N

				}
			}catch (Exception e) {
				VirtualLogger.printErr(1, "API exception -> getAllDatastoreHostMapping -> Problem in getting All Monitored Host Details ", e);//No I18N
			} finally {
				if (rs != null) {
					try {
						rs.close();
						rs = null;
					} catch (Exception se) {
						se.printStackTrace();
					}
				}

				if (pStmt != null) {
					try {
						pStmt.close();
						pStmt = null;
					} catch (Exception e) {
						VirtualLogger.printErr(1, "API exception -> getAllDatastoreHostMapping -> Problem in closing pstmt ", e);//No I18N
					}
				}
			}
			DataObject hostDSObj = null;
			try {
				hostDSObj = VMwareDBUtil.getInstance().getAllDatastoreHostMapping();
			} catch (DataAccessException e) {
				VirtualLogger.printErr(1, "API exception -> getAllDatastoreHostMapping -> Problem in getting All Datastore's DataObject ", e);//No I18N
			}

			if (hostDSObj != null && !hostDSObj.isEmpty()) {
				reptData = new ArrayList();
				try {
					Iterator<Row> iter = hostDSObj.getRows("VwDATASTOREPROPS");//No I18N
					while (iter.hasNext()) {
						Row dRow = iter.next();
						List<Map<String,Object>> hostDetails = new ArrayList<Map<String,Object>>();
						Iterator<Row> innerIter = hostDSObj.getRows("VwHostDatastoreMap",dRow);//No I18N
						while (innerIter.hasNext()) {
							Row dHostMapRow = innerIter.next();
							Long mappedHostid = (Long)dHostMapRow.get("VHOST_ID");
							// Hosts outside the user or site filter are missing from hostData, so
							// they are left out of a datastore's children, and a datastore left
							// with none is skipped.
							if(hostData!=null && hostData.containsKey(mappedHostid)){
								hostDetails.add(hostData.get(mappedHostid));
							}
						}
						if(!hostDetails.isEmpty()){
							Long dEid = (Long)dRow.get("VDATASTORE_ID");
							Map<String,Object> dsDetails = new HashMap();
							dsDetails.put("FILESYSTEM_TYPE", (String)dRow.get("FILESYSTEM_TYPE"));
							dsDetails.put("CAPACITY_MB", (Long)dRow.get("CAPACITY_MB"));
							dsDetails.put("FREESPACE_MB", (Long)dRow.get("FREESPACE_MB"));
							Row eRow = hostDSObj.getRow("VwENTITYMOMAPPING",dRow);//No I18N
							if(eRow!=null){
								String datastoreName = (String)eRow.get("ENTITY_NAME");
								if(!dsDetails.containsKey("ENTITY_NAME")){//No I18N
									dsDetails.put("ENTITY_NAME", datastoreName);//No I18N
								}
							}
							
							dsDetails.put("ChildLists", hostDetails);//No I18N
							reptData.add(dsDetails);
						}
					}
				} catch (Exception eee) {
					VirtualLogger.printErr(1, "API exception -> getAllDatastoreHostMapping -> Problem in collecting mapping details for collected datastore's & Host's ", eee);//No I18N
				}
			}
			return reptData;
		} catch (Exception e) {
			VirtualLogger.printErr(1, "API exception -> getAllDatastoreHostMapping -> Problem in getting Data for Datastore vs VMware-Host Mappings ", e);//No I18N
		}
		return reptData;
    }

  // VM counterpart of getAllDatastoreHostMapping: each datastore with a "ChildLists" of the
  // monitored VMs on it. Each VM's power state is localized and its memory is given in MB.
  public static List getAllDatastoreVMMapping(Long customerSiteId) {
		List reptData = null;

		PreparedStatement pStmt = null;
		try {
			ArrayList psStmtValues = new ArrayList(2);
			ArrayList psStmtValTypes = new ArrayList(2);

			StringBuilder selQueryBuf = new StringBuilder();
			selQueryBuf.append("SELECT ENTITY_NAME, ManagedObject.NAME, DISPLAYNAME, ENTITY_ID, VM_POWERSTATE, MEMORY_MB FROM VwENTITYMOMAPPING "
					+ "JOIN VwVMPROPS ON VwENTITYMOMAPPING.ENTITY_ID=VwVMPROPS.VM_ID JOIN ManagedObject ON VwENTITYMOMAPPING.MOID=ManagedObject.MOID ");

			//BV PL
			if (APIUtil.getInstance().getUserName() != null) {
				selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", APIUtil.getInstance().getUserName(), psStmtValues, psStmtValTypes));
			}

			if (customerSiteId != null) {//No I18N
				selQueryBuf.append(" WHERE ManagedObject.SITEID=?");
				psStmtValues.add(customerSiteId);
				psStmtValTypes.add(ReportUtil.LONG);
			}
			selQueryBuf.append(" ORDER BY ENTITY_ID ");

			ResultSet rs = null;
			Map<Long, Map<String, Object>> vmData = null;

			try {
				pStmt = ConnectionPool.getInstance().getPreparedStatement(selQueryBuf.toString());
				ReportUtil.addPreparedStatementValues(pStmt, psStmtValues, psStmtValTypes);

				rs = pStmt.executeQuery();

				while (rs.next()) {
					if (vmData == null) {
						vmData = new HashMap();
					}
					Map<String, Object> vData = new HashMap<String, Object>();
					vData.put("DISPLAYNAME", rs.getString("DISPLAYNAME"));//No I18N
					vData.put("NAME", rs.getString("NAME"));//No I18N
					vData.put("MEMORY_MB", rs.getLong("MEMORY_MB"));//No I18N
					// Power state labels are localized for the three known states; any other state
					// is passed through as stored.
					if(rs.getString("VM_POWERSTATE").equalsIgnoreCase("poweredOff")){//No I18N
						vData.put("POWER STATE",NmsUtil.GetString("webclient.reports.vmwarevm.poweredoff"));//No I18N
					}
					else if(rs.getString("VM_POWERSTATE").equalsIgnoreCase("poweredOn")){//No I18N * Pattern No check Required
						vData.put("POWER STATE",NmsUtil.GetString("webclient.reports.vmwarevm.poweredon"));//No I18N
					}
					else if(rs.getString("VM_POWERSTATE").equalsIgnoreCase("suspended")){//No I18N * Pattern No check Required
						vData.put("POWER STATE",NmsUtil.GetString("webclient.reports.vmwarevm.suspended"));//No I18N
					}
					else{
						vData.put("POWER STATE", rs.getString("VM_POWERSTATE"));//No I18N
					}
					vmData.put(rs.getLong("ENTITY_ID"), vData);//No I18N

				}
			}catch (Exception e) {
				VirtualLogger.printErr(1, "API exception -> getAllDatastoreVMMapping -> Problem in getting All Monitored VM Details ", e);//No I18N
			} finally {
				if (rs != null) {
					try {
						rs.close();
						rs = null;
					} catch (Exception se) {
						se.printStackTrace();
					}
				}

				if (pStmt != null) {
					try {
						pStmt.close();
						pStmt = null;
					} catch (Exception e) {
						VirtualLogger.printErr(1, "API exception -> getAllDatastoreVMMapping -> Problem in closing pstmt ", e);//No I18N
					}
				}
			}
			DataObject vmDSObj = null;
			try {
				vmDSObj = VMwareDBUtil.getInstance().getAllDatastoreVMMapping();
			} catch (DataAccessException e) {
				VirtualLogger.printErr(1, "API exception -> getAllDatastoreVMMapping -> Problem in getting All Datastore's DataObject ", e);//No I18N
			}

			if (vmDSObj != null && !vmDSObj.isEmpty()) {
				reptData = new ArrayList();
				try {
					Iterator<Row> iter = vmDSObj.getRows("VwDATASTOREPROPS");//No I18N
					while (iter.hasNext()) {
						Row dRow = iter.next();
						List<Map<String,Object>> vmDetails = new ArrayList<Map<String,Object>>();
						Iterator<Row> innerIter = vmDSObj.getRows("VwVMDatastoreMap",dRow);//No I18N
						while (innerIter.hasNext()) {
							Row dVMMapRow = innerIter.next();
							Long mappedVMid = (Long)dVMMapRow.get("VM_ID");
							// VMs filtered out by user view or site are missing from vmData, so
							// datastores holding only such VMs are dropped.
							if(vmData!=null && vmData.containsKey(mappedVMid)){
								vmDetails.add(vmData.get(mappedVMid));
							}
						}
						if(!vmDetails.isEmpty()){
							Long dEid = (Long)dRow.get("VDATASTORE_ID");
							Map<String,Object> dsDetails = new HashMap();
							dsDetails.put("FILESYSTEM_TYPE", (String)dRow.get("FILESYSTEM_TYPE"));
							dsDetails.put("CAPACITY_MB", (Long)dRow.get("CAPACITY_MB"));
							dsDetails.put("FREESPACE_MB", (Long)dRow.get("FREESPACE_MB"));
							Row eRow = vmDSObj.getRow("VwENTITYMOMAPPING",dRow);//No I18N
							if(eRow!=null){
								String datastoreName = (String)eRow.get("ENTITY_NAME");
								if(!dsDetails.containsKey("ENTITY_NAME")){//No I18N
									dsDetails.put("ENTITY_NAME", datastoreName);//No I18N
								}
							}
							
							dsDetails.put("ChildLists", vmDetails);//No I18N
							reptData.add(dsDetails);
						}
					}
				} catch (Exception eee) {
					VirtualLogger.printErr(1, "API exception -> getAllDatastoreVMMapping -> Problem in collecting mapping details for collected datastore's & VM's ", eee);//No I18N
				}
			}
			return reptData;
		} catch (Exception e) {
			VirtualLogger.printErr(1, "API exception -> getAllDatastoreVMMapping -> Problem in getting Data for Datastore vs VMware-VM Mappings ", e);//No I18N
		}
		return reptData;
	}

    /**
     * Runs one VM task per device: a device already present in vTaskMap gets "infoerror" set to
     * the task name and a failure audit. The entry is cleared once the task returns, whatever its
     * result, or throws.
     */
    public Map executeTask(int taskID, String deviceName, long moID, String virtualType) {
        Map result = new HashMap();
        // -1 means no task is recorded for the device.
        long taskCheck = -1l;
        Properties auditProps = new Properties();
        auditProps.put("TIME",System.currentTimeMillis()+"");
        auditProps.put("MOID",String.valueOf(moID));
        auditProps.put("LEVEL",3);
        String taskName = "";
        try
        {
             Map vTaskIDVsDetailMap = VirtualizationUtil.getTaskIdVsDetailMap(Long.valueOf(taskID));
             taskName = (String)vTaskIDVsDetailMap.get("TASKNAME");
             // A task already running on this device blocks a new one
             if(!vTaskMap.isEmpty() && vTaskMap.containsKey(deviceName))
             {
                taskCheck = vTaskMap.get(deviceName);
             }
             if(taskCheck != -1)
             {
                result.put("infoerror" , vTaskIDVsDetailMap.get("TASKNAME"));
                auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.vmware.task.failure") + "");
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.vmware.task.failure.msg"), taskName));// No I18n
                AuditUtil.getInstance().auditEntry(auditProps);
                return result;
             }

             // The device is marked busy before the task runs and unmarked right after it returns.
             // The catch also unmarks it, so a throwing task does not leave the device blocked.
             vTaskMap.put(deviceName , (long) taskID);
             OpManagerObject opObj = APIUtil.getInstance().getMO(deviceName);
             result = new VMTasks().executeVMTask(opObj,taskID);
             // Busy mark is cleared once the task has returned, whatever its result.
             vTaskMap.remove(deviceName);
             // A successful task whose success action is "PropertyUpdate" on a VM also writes one
             // property. ACTIONPARAMS must hold three ";"-separated parts. For example,
             // "TableName=T;ColumnName=C;ColumnVal=V" gives the map {C: V}, stored against the
             // VM's entity type. Fewer parts throw and end in the failure audit.
             if(result.get("success") != null)
             {
             String sucAction = (String)vTaskIDVsDetailMap.get("SUCCESSACTIONS");
                if (sucAction != null && sucAction.equals("PropertyUpdate") && virtualType.equalsIgnoreCase("VMware-VM")) // No I18N
                {
					DataObject moDO = VMwareDBUtil.getVirtualMachineMODO(moID);//NO I18N
					Row entityRow = moDO.getRow("VwENTITYMOMAPPING");
					String entityType = (String) entityRow.get("ENTITY_TYPE");
					Row vmRow = moDO.getRow("VwVMProps", entityRow);
					long vmID = (Long) vmRow.get("VM_ID");//No I18N
					String actionParams = (String)vTaskIDVsDetailMap.get("ACTIONPARAMS");
					String[] actionProps = actionParams.split(";");
					String tableName = actionProps[0].replace("TableName=", "");
					String columnName = actionProps[1].replace("ColumnName=", "");
					String columnVal = actionProps[2].replace("ColumnVal=", "");
                    Map propertyMap = new HashMap();
                    propertyMap.put(columnName, columnVal);
                    VMwareDBUtil.getInstance().updateEntityProperties(vmID, entityType, propertyMap);
                }
             }
             // The audit outcome follows the task's own "error" key, so a result with "error" is
             // audited as a failure even though the call returns normally.
             if(result.get("error") != null){
               auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.vmware.task.failure") + "");
               auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.vmware.task.failure.msg"), taskName));// No I18n
               }                                               
                else{
                auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.vmware.task.success") + "");
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.vmware.task.success.msg"), taskName));// No I18n
                }
        }
        catch(Exception e)
        {
             vTaskMap.remove(deviceName);
             e.printStackTrace();
              auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.vmware.task.failure") + "");
              auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.vmware.task.failure.msg"), taskName));// No I18n
              return result;
        }
		finally{
			// The audit entry is written in finally for every path, including the early return for
			// a busy device.
			AuditUtil.getInstance().auditEntry(auditProps);
		}
        return result;
    }

	// Graph templates for an entity type, each with GRAPHNAME, GRAPHID, OID and TIMEINTERVAL. Only
	// "Datastore" is supported; any other type, or no data, gives null rather than an empty list.
	public static List<Map<String,Object>> getGraphNamesForVMwareEntity(String entityType)
	{
		List<Map<String,Object>> graphLists = null;
		if(entityType==null)return graphLists;
		DataObject vEntityGraphsDO = null;
		try
		{	if(entityType.equals("Datastore"))
			{
				vEntityGraphsDO = VMwareDBUtil.getInstance().getVMwareEntityGraphsDO("VMware-Datastore Monitors");//No I18n
			}
			
		}
		catch(DataAccessException e)
		{
			e.printStackTrace();
		}
		if(vEntityGraphsDO ==null || vEntityGraphsDO.isEmpty())
		{
			return graphLists;
		}
		try
		{
			graphLists = new ArrayList();
			Iterator<Row> iter = vEntityGraphsDO.getRows("VENDORSUBCATEGORYDETAILS");//No I18n
			while(iter.hasNext())
			{
				Map<String,Object> graphDetail = new HashMap<String, Object>();
				Row row = iter.next();
				Row graphRow = vEntityGraphsDO.getRow("GRAPHDETAILS",row);//No I18n
				Row pollRow = vEntityGraphsDO.getRow("POLLDATATEMPLATE",row);//No I18n
				graphDetail.put("GRAPHNAME", (String)graphRow.get("GRAPHNAME"));//No I18n
				graphDetail.put("GRAPHID",(Long)graphRow.get("GRAPHID"));//No I18n
				graphDetail.put("OID", (String)pollRow.get("OID"));//No I18n
				graphDetail.put("TIMEINTERVAL",(Long)pollRow.get("TIMEINTERVAL"));//No I18n
				
				graphLists.add(graphDetail);
			}
		}
		catch(Exception ee)
		{
			ee.printStackTrace();
		}
		return graphLists;
	}

	// True only for OIDs registered in nonPerfPollsForEntity by the constructor; null gives false.
	public static boolean isNonPerfPolling(String oid){
		if(oid==null)return Boolean.FALSE;
		return nonPerfPollsForEntity.containsKey(oid);
	}

	// Like getEntityDetailsMODO by MOID, but found by managed object name and also carrying
	// ENTITY_NAME and ENTITY_REFID.
	public static Properties getEntityDetailsMODO(String moName){
		try{
			VMwareDBUtil dbUtil = VMwareDBUtil.getInstance();
			DataObject entityDO = VMwareDBUtil.getEntityDetailsMODO(moName);
			if(entityDO==null || entityDO.isEmpty())return null;
			Iterator<Row> entityIter = entityDO.getRows("VwENTITYMOMAPPING");//No I18N
			if(!entityIter.hasNext())return null;
			Row r = entityIter.next();

			Properties toRet = new Properties();
			toRet.setProperty("ENTITY_TYPE",(String)r.get("ENTITY_TYPE"));//No I18N
			toRet.put("ENTITY_ID",(Long)r.get("ENTITY_ID"));//No I18N
			toRet.put("ENTITY_NAME",(String)r.get("ENTITY_NAME"));//No I18N
			toRet.put("ENTITY_REFID",(String)r.get("ENTITY_REFID"));//No I18N
			return toRet;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

    // One map per VM on a datastore, in the same shape as the all-VMs mode of getVMDetailsForHost,
    // with STATUS as an Integer.
    public List<Map> getVMDetailsForDataStore(long vdID) {
        List<Map> vmList = new ArrayList<Map>();
        try {
            VMwareDBUtil dbUtil = VMwareDBUtil.getInstance();
            DataObject vmDO = dbUtil.getDatastoreMappedVirtualMachineDO(vdID);
            if(!vmDO.isEmpty()){
                Iterator entityItr = vmDO.getRows("VwENTITYMOMAPPING");
                while(entityItr.hasNext()){
                    Map vmMap = new HashMap();
                    Row entityRow = (Row) entityItr.next();
                    Row vmRow = vmDO.getRow("VwVMProps",entityRow);
                    Row moRow = vmDO.getRow("ManagedObject",entityRow);
                    
                    vmMap.put("OS_NAME",vmRow.get("OS_NAME"));
                    vmMap.put("VHOST_ID",vmRow.get("VHOST_ID"));
                    vmMap.put("NUM_VCPU",vmRow.get("NUM_VCPU"));
                    vmMap.put("NUM_VDISK",vmRow.get("NUM_VDISK"));
                    vmMap.put("NUM_ETHERNET",vmRow.get("NUM_ETHERNET"));
                    String powerState=vmRow.get("VM_POWERSTATE").toString();
                    if(powerState.equalsIgnoreCase("poweredOn")){//No I18n
                        powerState="On";
                    }else if(powerState.equalsIgnoreCase("poweredOff")){//No I18n
                        powerState="Off";
                    }
                    else if(powerState.equalsIgnoreCase("suspended")){//No I18n
                        powerState="Suspended";
                    }
                    vmMap.put("VM_POWERSTATE",powerState);
                    vmMap.put("VM_CONNECTIONSTATE",vmRow.get("VM_CONNECTIONSTATE"));
                    vmMap.put("MAX_CPU_MHZ",vmRow.get("MAX_CPU_MHZ"));
                    vmMap.put("MAX_MEMORY_MB",vmRow.get("MAX_MEMORY_MB"));
                    vmMap.put("MEM_OVERHEAD_MB",vmRow.get("MEM_OVERHEAD_MB"));
                    vmMap.put("MEMORY_MB",vmRow.get("MEMORY_MB"));
                    if(moRow!=null){
                        vmMap.put("NAME",moRow.get("NAME"));
                        vmMap.put("DISPLAYNAME",moRow.get("DISPLAYNAME"));
                        int status = (Integer)moRow.get("STATUS");
                        vmMap.put("STATUS",status);
                        vmMap.put("STATUS_STR",VirtualizationUtil.getStatusString(status));
                        Row topoRow = vmDO.getRow("TopoObject", moRow);
                        vmMap.put("IPADDRESS",topoRow.get("IPADDRESS"));
                    }else{
                        vmMap.put("DISPLAYNAME",entityRow.get("ENTITY_NAME"));
                    }
                    vmMap.put("VM_ID",vmRow.get("VM_ID"));
                    boolean isOrph = (Boolean)vmRow.get("IS_ORPHANED");
                    if(isOrph){
                        vmMap.put("IS_ORPHANED","true");
                    }
                    else{
                        vmMap.put("IS_ORPHANED","false");
                    }
                    vmList.add(vmMap);
                }

            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return vmList;
    }
    
    // One map per host, in the same two shapes as getHostDetailsForVcenter. Hosts with a managed
    // object get an Integer STATUS and STATUS_STR; the others get only their entity name.
    public static List<Map> getHostDetailsForDataStore(long vcenterID){
        List<Map> hostList = new ArrayList();
        try {
        	DataObject hostDO = VMwareDBUtil.getInstance().getDataStoreHostPropsDO(vcenterID);
            if (!hostDO.isEmpty()) {
                Iterator hostItr = hostDO.getRows("VwHOSTPROPS");
                
                while (hostItr.hasNext()) {
                    Map hostMap = new HashMap();
                    Row hostRow = (Row) hostItr.next();
                    Row entityRow = hostDO.getRow("VwENTITYMOMAPPING",hostRow);
                    Row moRow = hostDO.getRow("ManagedObject",entityRow);
                    if(moRow!=null){
                    hostMap.put("OS_TYPE", hostRow.get("OS_TYPE"));
                    hostMap.put("CPU_SPEED_MHZ", hostRow.get("CPU_SPEED_MHZ"));
                    hostMap.put("MEM_CAPACITY_MB", hostRow.get("MEM_CAPACITY_MB"));
                    hostMap.put("NUM_PNIC", hostRow.get("NUM_PNIC"));
                    hostMap.put("CONNECTION_STATUS", hostRow.get("CONNECTION_STATUS"));
                    hostMap.put("VHOST_ID", hostRow.get("VHOST_ID"));
                    String powerState = hostRow.get("POWER_STATE").toString();
                    if(powerState.equalsIgnoreCase("poweredOn")){
                    	powerState = "On";
                    }else if(powerState.equalsIgnoreCase("poweredOff")){
                    	powerState = "Off";
                    }else if(powerState.equalsIgnoreCase("standBy")){
                    	powerState = "StandBy";
                    }else if(powerState.equalsIgnoreCase("unknown")){
                    	powerState = "Unknown";
                    }
                    hostMap.put("POWER_STATE", powerState);
                    hostMap.put("SYSUPTIME", hostRow.get("SYSUPTIME"));
                    int status = (Integer) moRow.get("STATUS");
                    hostMap.put("STATUS", status);
                    hostMap.put("STATUS_STR", VirtualizationUtil.getStatusString(status));
                    hostMap.put("NAME", moRow.get("NAME"));
                    hostMap.put("DISPLAYNAME", moRow.get("DISPLAYNAME"));
                    hostMap.put("OS", moRow.get("TYPE"));
                    hostList.add(hostMap);
                    }else{
                        hostMap.put("OS_TYPE", hostRow.get("OS_TYPE"));
                        hostMap.put("CPU_SPEED_MHZ", hostRow.get("CPU_SPEED_MHZ"));
                        hostMap.put("MEM_CAPACITY_MB", hostRow.get("MEM_CAPACITY_MB"));
                        hostMap.put("NUM_PNIC", hostRow.get("NUM_PNIC"));
                        hostMap.put("CONNECTION_STATUS", hostRow.get("CONNECTION_STATUS"));
                        hostMap.put("VHOST_ID", hostRow.get("VHOST_ID"));
                        String powerState = hostRow.get("POWER_STATE").toString();
                        if(powerState.equalsIgnoreCase("poweredOn")){
                        	powerState = "On";
                        }else if(powerState.equalsIgnoreCase("poweredOff")){
                        	powerState = "Off";
                        }else if(powerState.equalsIgnoreCase("standBy")){
                        	powerState = "StandBy";
                        }else if(powerState.equalsIgnoreCase("unknown")){
                        	powerState = "Unknown";
                        }
                        hostMap.put("POWER_STATE", powerState);
                        hostMap.put("SYSUPTIME", hostRow.get("SYSUPTIME"));                       
                        hostMap.put("DISPLAYNAME", entityRow.get("ENTITY_NAME"));
                        hostList.add(hostMap);
                    }
                   
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return hostList;
    }
    
    // Summary of one datastore. Status fields come from its managed object, or are "Unknown" with
    // status image 7 when it has none. vCenter names and isESXi are added when the vCenter is
    // found. statusNum is an Integer in the first case and the String "7" in the second.
    public Map getDataStoreSummary(Long vdID) throws Exception {
    	Map dataStoreMap = new HashMap();
    	com.adventnet.persistence.DataObject dataStoreDO = VMwareDBUtil.getDataStoreSummaryDO(vdID);
    	if(dataStoreDO == null || dataStoreDO.isEmpty()){
    		return dataStoreMap;
        }
    	Row dataStoreRow = dataStoreDO.getRow("VwDATASTOREPROPS");
    	if(dataStoreRow!=null){
    	com.adventnet.persistence.Row entityRow = dataStoreDO.getRow("VwENTITYMOMAPPING",dataStoreRow);
    	com.adventnet.persistence.Row moRow = dataStoreDO.getRow("ManagedObject",entityRow);
    	dataStoreMap.put("ENTITY_NAME",entityRow.get("ENTITY_NAME"));
    	dataStoreMap.put("IS_ACCESSIBLE",dataStoreRow.get("IS_ACCESSIBLE"));
    	dataStoreMap.put("TYPE",dataStoreRow.get("FILESYSTEM_TYPE"));
    	dataStoreMap.put("DATASTORE_URL",dataStoreRow.get("DATASTORE_URL"));
    	dataStoreMap.put("LASTUPDATEDTIME",dataStoreRow.get("LASTUPDATEDTIME"));
    	dataStoreMap.put("NAS_REMOTE_HOST",dataStoreRow.get("NAS_REMOTE_HOST"));
    	dataStoreMap.put("NAS_REMOTE_PATH",dataStoreRow.get("NAS_REMOTE_PATH"));
    	dataStoreMap.put("FREESPACE_MB",dataStoreRow.get("FREESPACE_MB"));     
        dataStoreMap.put("CAPACITY_MB",dataStoreRow.get("CAPACITY_MB"));
        if(moRow!=null){
        	int status = (Integer) moRow.get("STATUS");
        	dataStoreMap.put("status", NmsUtil.GetString(SeverityInfo.getInstance().getName(status)));
        	dataStoreMap.put("statusImg", "/images/devices/status"+status+".gif");
        	dataStoreMap.put("statusNum", status);
        }else{
        	dataStoreMap.put("status", NmsUtil.GetString("Unknown"));
        	dataStoreMap.put("statusImg", "/images/devices/status7.gif");
        	dataStoreMap.put("statusNum", "7");
        }
        Properties vcenterProps = getvCenterDetails((Long)entityRow.get("VCENTER_ID"));
        // isESXi defaults to false and is replaced by the vCenter's flag when the vCenter is
        // found.
        dataStoreMap.put("isESXi", false);
        if(vcenterProps!=null){
        	dataStoreMap.put("VCENTERNAME", vcenterProps.get("NAME"));
        	dataStoreMap.put("VCENTERDISPLAYNAME", vcenterProps.get("DISPLAYNAME"));
        	dataStoreMap.put("isESXi", vcenterProps.get("isESXi"));
        }
    	}
    	return dataStoreMap;
      }
    
    
    // Smaller datastore summary. ENTITY_TYPE is prefixed with "VMware-", giving for example
    // "VMware-Datastore", and the status name here is not localized.
    public Map getVMDataStoreDetails(long vdID) throws Exception {
    	Map dataStoreMap = new HashMap();
    	com.adventnet.persistence.DataObject dataStoreDO = VMwareDBUtil.getDataStoreSummaryDO(vdID);
    	if(dataStoreDO == null || dataStoreDO.isEmpty()){
    		return dataStoreMap;
        }
    	com.adventnet.persistence.Row dataStoreRow = dataStoreDO.getRow("VwDATASTOREPROPS");
    	if(dataStoreRow!=null){
    	com.adventnet.persistence.Row entityRow = dataStoreDO.getRow("VwENTITYMOMAPPING",dataStoreRow);
    	com.adventnet.persistence.Row moRow = dataStoreDO.getRow("ManagedObject",entityRow);
    	dataStoreMap.put("ENTITY_NAME",entityRow.get("ENTITY_NAME"));
    	dataStoreMap.put("TYPE",dataStoreRow.get("FILESYSTEM_TYPE"));
    	dataStoreMap.put("ENTITY_TYPE", "VMware-"+entityRow.get("ENTITY_TYPE"));
    	dataStoreMap.put("isDatastore", true);
        if(moRow!=null){
        	int status = (Integer) moRow.get("STATUS");
        	dataStoreMap.put("status", SeverityInfo.getInstance().getName(status));
        	dataStoreMap.put("statusImg", "/images/devices/status"+status+".gif");
        	dataStoreMap.put("statusNum", status);
        }else{
        	dataStoreMap.put("status", NmsUtil.GetString("Unknown"));
        	dataStoreMap.put("statusImg", "/images/devices/status7.gif");
        	dataStoreMap.put("statusNum", "7");
        }
    	}
    	return dataStoreMap;
      }
    
    public static SimpleDateFormat getVIDateFormat() {
        return viDateFormat;
    }
    
    // Starts monitoring a datastore. It creates a managed object named "<vCenter DNS
    // name>_<ENTITY_REFID>", with "_<probe key>" added on server role 2. It then points the
    // entity's MOID at it, caches it and adds one VIWebService poll per datastore graph. Mapping
    // is refused for MOID -4 and for datastores that already have a positive MOID.
    public Map<String,String> mapDataStoreEntity(Long entityId) throws Exception{
     	Map<String,String> rsltMap = new HashMap();
    	Properties auditProps = new Properties();
        DataObject datastoreDO = VMwareDBUtil.getDataStoreSummaryDO(entityId);
        Row dataStoreRow = datastoreDO.getRow("VwDATASTOREPROPS");
        Row entityRow = datastoreDO.getRow("VwENTITYMOMAPPING",dataStoreRow);
        if(entityRow != null){
        	String entNameForAudit = (String)entityRow.get("ENTITY_NAME");
        	long datastoreMOID = (Long)entityRow.get("MOID");
        	// This failure audit is written before TIME, LEVEL, MOID and the operation ID are set,
        	// so it carries almost no fields.
        	if(datastoreMOID == -4L){
        		rsltMap.put("result", "false");
        		rsltMap.put("status", NmsUtil.GetString("webclient.virtual.ds.monitor.fail"));
        		AuditUtil.getInstance().auditEntry(auditProps);
        		return rsltMap;
        	}
        	auditProps.put("TIME", System.currentTimeMillis()+"");
        	auditProps.put("LEVEL", 3);
        	Long vcID = (Long)entityRow.get("VCENTER_ID");
        	DataObject vcObjectDO = VMwareDBUtil.getInstance().getVCenterMOPropsDO(vcID);
        	Row vcProps = vcObjectDO.getRow("VwVCENTERPROPS");
        	Long vcMOID = (Long)vcProps.get("MOID");
        	auditProps.put("MOID", String.valueOf(vcMOID));
        	auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.vmware.datastore.map.failure")+"");
        	auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.vmware.datastore.map.failure")+" "+entNameForAudit);        	
        	Long moid = (Long)entityRow.get("MOID");
        	if(moid > 0L){
        		rsltMap.put("result", "false");
        		rsltMap.put("status", NmsUtil.GetString("webclient.virtual.ds.monitor.fail"));
        		AuditUtil.getInstance().auditEntry(auditProps);
        		return rsltMap;
        	}

        	Row moRow = vcObjectDO.getRow("ManagedObject",vcProps);
        	Row nodeRow = vcObjectDO.getRow("Node",moRow);
        	String targetMO = (String)moRow.get("NAME");
        	String vcProdType = (String)vcProps.get("PRODUCT_TYPE");
        	String vcApiType = (String)vcProps.get("VCENTER_APITYPE");
        	String targetDevType = "VMware-Host";
        	// Parents other than "vpx" over "VirtualCenter" are directly monitored hosts, and only
        	// the two free-space graphs are added for them.
        	if(vcProdType.equals("vpx") && vcApiType.equals("VirtualCenter")){
        		targetDevType = "VMware-vCenter";
        	}
        	String targetDnsName = (String)nodeRow.get("DNSNAME");        	
        	Properties propsForAdd = new Properties();
        	String moName = targetDnsName+"_"+entityRow.get("ENTITY_REFID");
        	if(NmsUtil.getServerRole() == 2) {
        		moName = moName+"_"+NmsUtil.getProbeKey();
        	}
        	propsForAdd.put("entityName", (String)entityRow.get("ENTITY_NAME"));
        	propsForAdd.put("name", moName); 
        	propsForAdd.put("entityMOType", "VMware-Datastore");
        	try{
        		ManagedObject moObj = VirtualizationUtil.addVirtualManagedObject(propsForAdd, "VMware");
            	Properties moProps = moObj.getProperties();
            	Long dsMOID = Long.parseLong((String)moProps.get("moID"));
            	VMwareDBUtil.getInstance().updateEntityMoid(entityId, dsMOID);
            	//adding to cache
            	VirtualDeviceCacheHandler.getInstance().addVMwareMapEntityToCache(datastoreDO, dsMOID);
            	
        	}catch(Exception e){
        		e.printStackTrace();        		
        		rsltMap.put("result", "false");
        		rsltMap.put("status", NmsUtil.GetString("webclient.virtual.ds.monitor.fail"));
        		AuditUtil.getInstance().auditEntry(auditProps);
        		return rsltMap;
        	}
        	
        	
        	
        	List<Map<String,Object>> graphLists = VMwareUtil.getInstance().getGraphNamesForVMwareEntity("Datastore");
            // When no graph templates exist, null is returned instead of a result map, after the
            // managed object has already been created and mapped.
            if(graphLists == null) {
                return null;
            }
        	List<String> esxBasedDefPDList = new ArrayList(); 
        	esxBasedDefPDList.add("VMware-datastoreSummaryFreeSpace");
        	esxBasedDefPDList.add("VMware-datastoreSummaryFreeSpacePercentage");	
        	for(Map<String,Object> graphDetails : graphLists){
            	try {
            		String graphName = (String)graphDetails.get("GRAPHNAME");
	            	if(targetDevType.equals("VMware-Host") && !esxBasedDefPDList.contains(graphName)){	
	            		continue;
	            	}

            		PollAPI pollAPI  =  (PollAPI)NmsUtil.getAPI("PollAPI");  
		        	PolledData pd = new PolledData();
		        	// Parent, agent and DNS name are all the new datastore MO name. The poll is
		        	// reported through the parent's MO, and its period is the template's
		        	// TIMEINTERVAL narrowed to int.
		        	pd.setParentObj(moName);
		        	pd.setName((String)graphDetails.get("GRAPHNAME"));
		        	pd.setGraphID(graphDetails.get("GRAPHID").toString());
		        	pd.setPolicyName((String)graphDetails.get("GRAPHNAME"));
		        	pd.setAgent(moName);
		        	pd.setDnsName(moName);
		        	pd.setReportingServer(targetMO);
		        	pd.setOid((String)graphDetails.get("OID"));
		        	pd.setActive(true);
		        	pd.setProtocol("VIWebService");
		        	Long timeInterval = (Long)graphDetails.get("TIMEINTERVAL");
		        	int period = timeInterval.intValue();
		        	pd.setPeriod(period);
		        	pd.setCommunity("Datastore");
		        	try{
		        		pollAPI.addPoll(pd);
		        	}catch(Exception ex){
		                VirtualLogger.printErr(1, pd.getOid()+"Error occured on adding polleddata : "+pd.getKey()+" : error : "+ex.getMessage(), null);
		        	}	            	
            	} catch (Exception e) {
            		e.printStackTrace();		
				}

            }
        	auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.vmware.datastore.map.success")+"");
        	auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.vmware.datastore.map.success")+" "+entNameForAudit);
        	AuditUtil.getInstance().auditEntry(auditProps);
        	rsltMap.put("result", "true");
        	rsltMap.put("status", NmsUtil.GetString("webclient.virtual.ds.monitor.success"));	
        }else{
          rsltMap.put("result", "false");
    	  rsltMap.put("status", NmsUtil.GetString("webclient.virtual.ds.stale"));	
        }
    	return rsltMap;
    }
    
    // Adds the single hardware poll for a host only when no VIWebService poll named
    // "VMware_HardwareMonitoring" already exists for it, so calling again is harmless.
    public void checkAndAddHardwarePolldata(String hostMO,String hostdns,String vCenterMO){
        List<PolledData> hostHardwarePDs = new ArrayList<PolledData>();
        Properties match = new Properties();
        match.setProperty("protocol","VIWebService");
        match.setProperty("parentObj", hostMO);
        match.setProperty("name", "VMware_HardwareMonitoring");
        Vector<PolledData> existPDs = VirtualizationUtil.getVirtualEntityPolledData(match);
        if(existPDs == null || existPDs.size() == 0){
            try{
                hostHardwarePDs.add(getHardwarePoll(hostMO,hostdns,vCenterMO));
                VirtualLogger.printLog(1, "[VMwareUtil::] Trying to Add HardwarePds for Host: "+hostMO);
                addHardwarePolls(hostHardwarePDs);
            }catch(Exception e){
                VirtualLogger.printErr(1, "Error occured on adding HardwarePDs for Host: "+hostMO, e);
            }
        }        
    }
    
    public PolledData getHardwarePoll(String hostMO,String hostdns,String vCenterMO){
        Integer hwPollInterval = 15 * 60;
        try{
            // The period comes from the global hardware POLLING_INTERVAL. A missing or non-numeric
            // value throws and the method returns null instead of a poll.
            hwPollInterval = Integer.valueOf(HardwareSensorUtil.getGlobalHardwareProps().get("POLLING_INTERVAL").toString());
            PolledData pd = new PolledData();
            pd.setParentObj(hostMO);
            pd.setName("VMware_HardwareMonitoring");
            pd.setAgent(hostMO);
            pd.setDnsName(hostdns);
            pd.setReportingServer(vCenterMO);
            pd.setOid("virtual.vmware.hardware");
            pd.setActive(true);
            // The poll is marked as producing multiple polled data and is tagged with community
            // "HostSystem".
            pd.setIsMultiplePolledData(Boolean.TRUE);
            pd.setProtocol("VIWebService");
            pd.setPeriod(hwPollInterval);
            pd.setCommunity("HostSystem");
            return pd;
        }catch(Exception e){
            VirtualLogger.printErr(4, "Error occured on getting HardwarePDs for Host: "+hostMO, e);
            return null;
        }       
    }
    
    // Each poll is added on its own; a failure is logged and the remaining polls are still added.
    public void addHardwarePolls(List<PolledData> esxHardwarePDs){
        try{
            PollAPI pollAPI  =  (PollAPI)NmsUtil.getAPI("PollAPI");
            for(PolledData pdToAdd : esxHardwarePDs){
                try{
                    pollAPI.addPoll(pdToAdd);
                }catch(Exception ex){
                    VirtualLogger.printErr(1, "[vmware.hardware.addpoll] Error occured on adding polleddata : "+pdToAdd.getKey()+" : error : "+ex.getMessage(), null);
                }    
            }
        }catch(Exception e){
            VirtualLogger.printErr(4, "Error occured on adding Host HardwarePDs", e);
        } 
    }
    
    // For each host MOID, registers the host as an ESXServer hardware component with the global
    // suppression, monitoring and sensor-deletion settings, then stores the rest of its hardware
    // data.
    public void updateHardwareMonitoringData(HashMap<Long,HashMap<String,Object>> allHardwareInfoMap) {
        try {
            String isAlarmSuppressed ="false"; String isMonitored = "false";
            Properties hardwareProp = HardwareSensorUtil.getGlobalHardwareProps();
                isAlarmSuppressed =(String)hardwareProp.get("IS_SUPPRESSED");
                isMonitored = (String)hardwareProp.get("IS_MONITORED");
            int delSensorInterval = 0;
            String isDeleteSensor = (String)hardwareProp.get("IS_DELETED_SENSOR");
            Iterator hostMoIter = allHardwareInfoMap.keySet().iterator();
            while (hostMoIter.hasNext()) {
                Long hostMoid = (Long) hostMoIter.next();
                HashMap<String,Object> hardwareInfo = allHardwareInfoMap.get(hostMoid);
                // ENTITY_NAME is removed from the info map so that it names the component and is
                // not stored among the hardware values.
                String hostName = (String) hardwareInfo.remove("ENTITY_NAME");
                HashMap<String, Object> componentMap = new HashMap<String, Object>();
                componentMap.put("componentMOID", hostMoid);
                componentMap.put("ComponentType", "ESXServer");
                componentMap.put("ComponentName",hostName);
                componentMap.put("IsAlarmSuppressed", isAlarmSuppressed);
                componentMap.put("IsMonitored", isMonitored);
                if ("true".equalsIgnoreCase(isDeleteSensor)) {
                    String delInterval =(String)hardwareProp.get("DELETED_SENSOR_DAYS");
                    // The deletion interval is DELETED_SENSOR_DAYS, or 30 when unset, only when
                    // sensor deletion is on; otherwise it is 0.
                    delSensorInterval = delInterval != null ? Integer.parseInt(delInterval) : 30;
                }
                componentMap.put("DelteInterval", delSensorInterval);
                HardwareSensorUtil.addOrUpdateHardwareComponent(componentMap);
                HardwareSensorUtil.addOrUpdateHardwareInfo(hardwareInfo);
            }
        } catch (Exception e) {
            VirtualLogger.printErr(1, "Error Occured on Updating Hardware details:", e);
        }
     }
    
    // Managed object name for the MOID, or the empty string when it is not found or on error.
    public String getMONameFromMOID(Long moid) {
        String moName ="";
        try {
            VMwareDBUtil.getInstance();
            DataObject dObj = VMwareDBUtil.getMONameDOFromMOID(moid);
            if(!dObj.isEmpty()) {
                Row r = dObj.getRow("ManagedObject");
                if(r != null) {
                    moName = (String)r.get("NAME");
                }
            }
        }catch (Exception ex) {
            ex.printStackTrace();
            VirtualLogger.printErr(1, "Exception in getting moname DO for moid = "+moid, ex);
        }
        return moName;
    }
    
    // vCenter version, build, OS, UUID, update time and interval, plus NoOfVm and MonitoringVm
    // from positions 0 and 1 of the count list. The counts are added only when the vCenter data
    // exists.
    public static Map getvCenterInfo(long moID){
    	Map vCenterMap = new HashMap();
    	try{
    		List vmCountsList = VMwareDBUtil.getInstance().getEntitiesCountOfVM(moID);
    		DataObject vcDO = VMwareDBUtil.getInstance().getVCenterMappedEntityOpmDO(moID);
    		if(vcDO != null && !vcDO.isEmpty() ){
    			Row vcenterRow = vcDO.getRow("VwVCENTERPROPS");
    			if(vcenterRow!= null){
    				vCenterMap.put("VCENTER_OS", (String)vcenterRow.get("VCENTER_OS"));
    				vCenterMap.put("VCENTER_BUILD_NUMBER", (String)vcenterRow.get("VCENTER_BUILD_NUMBER"));
    				vCenterMap.put("VCENTER_VERSION", (String)vcenterRow.get("VCENTER_VERSION"));
    				vCenterMap.put("INSTANCE_UUID", (String)vcenterRow.get("INSTANCE_UUID"));
    				vCenterMap.put("LASTUPDATEDTIME", vcenterRow.get("LAST_UPDATED_TIME")+"");
    				vCenterMap.put("UPDATE_INTERVAL", vcenterRow.get("SCAN_INTERVAL")+"");
    				vCenterMap.put("PRODUCT_TYPE",(String)vcenterRow.get("PRODUCT_TYPE"));
    			}
    			vCenterMap.put("NoOfVm", vmCountsList.get(0));
    			vCenterMap.put("MonitoringVm", vmCountsList.get(1));
    		}
    	}catch(Exception ex){
    		VirtualLogger.printErr(1, "exception in getting vCenter details for moid "+moID, ex);
    	}
    	return vCenterMap;
    }

    // Entity IDs of the vCenter's entities matching the given UUIDs or instance UUIDs. It returns
    // null, not an empty list, when nothing matches or on error.
    public List getExistingEntityIdsForUUIDs(List uuids, List instance_uuids, Long vCenterID) {
        List<Long> entityIdsToDelete = null;
        try {
            DataObject dObj = VMwareDBUtil.getInstance().getEntityIdsDOForUUIDs(uuids, instance_uuids, vCenterID);
            if (dObj.isEmpty() == false && dObj != null) {
                entityIdsToDelete = new ArrayList<>();
                Iterator<Row> entityRowIter = dObj.getRows("VwENTITYMOMAPPING");
                while (entityRowIter.hasNext()) {
                    Row entityRow = entityRowIter.next();
                    if (entityRow != null) {
                        entityIdsToDelete.add((Long) entityRow.get("ENTITY_ID"));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            VirtualLogger.printErr(1, "Exception in getting entityIdsToDelete DO for uuid = " + uuids + " instance_uuid = " + instance_uuids, ex);
        }
        return entityIdsToDelete;
    }

    /**
     * Function to find the vCenter name of the connect for the DatastoreID
     */
    public String getVcNameForDsMoid(Long dsMoid) {
        // Walks datastore MOID to mapping row, then to its vCenter, then to the vCenter's managed
        // object name.
        String vcNameQuery = "select mo.NAME from ManagedObject mo inner join VwVCENTERPROPS vc on mo.MOID=vc.MOID inner join VwENTITYMOMAPPING ve on vc.VCENTER_ID=ve.VCENTER_ID where ve.MOID=?";
        return VirtualizationUtil.getMoNameForViQuery(vcNameQuery, dsMoid);
    }

    /**
     * Function to identify the vc for which the datastore belongs to.
     */
    public String getVcNameForDsMoName(String dsMoName) {
        // The inner select finds the datastore's MOID by its MO name, limited to type
        // "VMware-Datastore".
        String vcNameQuery = "select mo.NAME from ManagedObject mo inner join VwVCENTERPROPS vc on mo.MOID=vc.MOID inner join VwENTITYMOMAPPING ve on vc.VCENTER_ID=ve.VCENTER_ID where ve.MOID=(select MOID from ManagedObject where TYPE='VMware-Datastore' and NAME=?)";
        return VirtualizationUtil.getMoNameForViQuery(vcNameQuery, dsMoName);
    }

    /**
     * Function to find the vCenter name of the connect for the EntityID
     */
    public String getVcNameForEntity(Long entityId) {
        // Same join as the datastore lookup, keyed by entity ID instead of MOID.
        String vcNameQuery = "select mo.NAME from ManagedObject mo inner join VwVCENTERPROPS vc on mo.MOID=vc.MOID inner join VwENTITYMOMAPPING ve on vc.VCENTER_ID=ve.VCENTER_ID where ve.ENTITY_ID=?";
        return VirtualizationUtil.getMoNameForViQuery(vcNameQuery, entityId);
    }

    /**
     * Function to get host name of the VM
     */
    public String gethostNameForVM(Long vmId) {
        // The VM's VHOST_ID points at the host's mapping row, whose MOID gives the host's managed
        // object name.
        String hostNameQuery = "select mo.NAME from ManagedObject mo inner join VwENTITYMOMAPPING ve on mo.MOID=ve.MOID inner join VwVMProps vwvm on ve.ENTITY_ID=vwvm.VHOST_ID where vwvm.VM_ID=?";
        return VirtualizationUtil.getMoNameForViQuery(hostNameQuery, vmId);
    }

    /**
     * Method to Update child credentials IDs for the VC in the backend.
     *
     * @param vCenterID
     * @param credNames Arraylist of credential Names
     */
    public void updatevCenterChildCredentials(Long vCenterID, List credNames) {
        // Synchronizes a vCenter's child credentials with the names picked by the user. For
        // example, existing IDs [1, 2] and selected [2, 3] add [3] and remove [1]. The name cache
        // is updated before the database writes, so a failing write leaves cache and database
        // apart.
        List<Long> childCredentialsSelected = new ArrayList(); // Selected credentailIds by the user to be monitored as child credentials.
        List<Long> existingChildCredentials = new ArrayList(); // childCredentials for the particular vCenterID present in db before updating.
        List<String> childCredentialNames = new ArrayList();
        Map<String, List> credentialMap = null;
        try {
            existingChildCredentials = VMwareDBUtil.getInstance().getvCenterChildCredentials(vCenterID);
            credentialMap = VMwareDBUtil.getInstance().getCredentialIDsForCredNames(credNames);

            if (credentialMap != null && credentialMap.containsKey("credentialIDs")) {
                childCredentialsSelected = credentialMap.get("credentialIDs");
            }
            if (credentialMap != null && credentialMap.containsKey("credentialNames")) {
                childCredentialNames = credentialMap.get("credentialNames");
            }
            // The cache holds credential names for each vCenter ID, while the database lists hold
            // credential IDs.
            VMwareConstants.childCredentialsMap.put(vCenterID, childCredentialNames);
            List toAddList = new ArrayList();
            toAddList.addAll(childCredentialsSelected);
            toAddList.removeAll(existingChildCredentials); //removing all the elements from toAddList which has the common element present in the removeElements list. So eventually the elements which are present only in the toAddList would be only left
            if (toAddList != null && toAddList.size() > 0) {
                VMwareDBUtil.getInstance().addvCenterChildCredentials(vCenterID, toAddList);
            }

            List toRemoveList = new ArrayList();
            toRemoveList.addAll(existingChildCredentials);
            toRemoveList.removeAll(childCredentialsSelected); //keeping only the existing credentials which are no longer selected
            if (toRemoveList != null && toRemoveList.size() > 0) {
                VMwareDBUtil.getInstance().removevCenterChildCredentials(vCenterID, toRemoveList);
            }

        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Exception in iterating/fetching/updating childCredentialsID Dataset", ex);
        }
    }

    // Loads the child-credentials cache from the database; a failure is logged only.
    public void populateCache() {
        try {
            VMwareDBUtil.getInstance().populatechildCredentialsCache();
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Exception in populating cache during startup", ex);
        }
    }

    // Drops one vCenter's cached credential names, logging whether anything was there.
    public void removeFromCache(Long vcenterID) {
        try {
            if (VMwareConstants.childCredentialsMap.containsKey(vcenterID)) {

                VMwareConstants.childCredentialsMap.remove(vcenterID);
                VirtualLogger.printLog(1, "Successfully removed " + vcenterID + " vcenterID from cache ");
            } else {
                VirtualLogger.printLog(1, "No such vcenterID is present in cache to be removed... " + vcenterID);

            }

        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Exception in removing " + vcenterID + " from cache during parentDeletion ", ex);
        }
    }

    // Removes the deleted credential names from every vCenter's cached list. The lists are changed
    // in place, so the put writes back the same object.
    public void removeFromCache(String[] credArray) {
        try {
            List<String> credList = Arrays.asList(credArray);
            for (Map.Entry<Long, List> childCredmap : VMwareConstants.childCredentialsMap.entrySet()) {
                Long vcenterID = childCredmap.getKey();
                List<String> chilCredList = childCredmap.getValue();
                chilCredList.removeAll(credList);
                VMwareConstants.childCredentialsMap.put(vcenterID, chilCredList); //updating the cache with the modififed childCredList 
            }

        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Exception in removing credentialList from cache during credential deletion ", ex);
        }
    }

    // Looks for a vCenter, meaning product "vpx" over API "VirtualCenter", whose own IP address
    // equals mgmtServerIP and that already has a host with this UUID. It returns that vCenter's MO
    // NAME and DISPLAYNAME, or null when none is found or on error.
    public static Map<String, String> checkIfESXParentPresent(String uuid, String mgmtServerIP) {
        DataObject dObj = null;
        Map<String, String> parentInfo = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("VwHOSTPROPS"));

            selQ.addSelectColumn(new Column("ManagedObject", "NAME"));
            selQ.addSelectColumn(new Column("ManagedObject", "OWNERNAME"));
            selQ.addSelectColumn(new Column("ManagedObject", "DISPLAYNAME"));

            Criteria crit = new Criteria(new Column("VwHOSTPROPS", "UUID"), uuid, QueryConstants.EQUAL);
            Criteria vcCrit = (new Criteria(new Column("VwVCENTERPROPS", "PRODUCT_TYPE"), "vpx", QueryConstants.EQUAL)).and(new Criteria(new Column("VwVCENTERPROPS", "VCENTER_APITYPE"), "VirtualCenter", QueryConstants.EQUAL));
            Criteria ipCrit = new Criteria(new Column("TopoObject", "IPADDRESS"), mgmtServerIP, QueryConstants.EQUAL);

            selQ.setCriteria(crit.and(vcCrit.and(ipCrit)));

            selQ.addJoin(new Join("VwHOSTPROPS", "VwVCENTERPROPS", new String[]{"VCENTER_ID"}, new String[]{"VCENTER_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("VwVCENTERPROPS", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
            // TopoObject is joined by name, so the IP filter applies to the vCenter's managed
            // object, not to the host.
            selQ.addJoin(new Join("ManagedObject", "TopoObject", new String[]{"NAME"}, new String[]{"NAME"}, Join.INNER_JOIN));

            dObj = DataAccess.get(selQ);

            if (dObj != null && !dObj.isEmpty()) {
                parentInfo = new HashMap<>();
                Iterator<Row> iter = dObj.getRows("ManagedObject");
                if (iter.hasNext()) {
                    Row moRow = iter.next();
                    parentInfo.put("DISPLAYNAME", (String) moRow.get("DISPLAYNAME"));
                    parentInfo.put("NAME", (String) moRow.get("NAME"));
                }

            }

        } catch (Exception e) {
            VirtualLogger.printErr(1, "checkIfESXParentPresent:: Exception while checking if parent present for ESX Discovery ", e);
        }
        return parentInfo;
    }

    // Report rows, one list per VM with a managed object, in this order: display name, name, IP,
    // power state label, vCPU count, memory and host entity name.
    public static List getAllVMList(Long customerSiteId) {
        PreparedStatement pStmt = null;
        List<List> reptData = new ArrayList();
        String siteAppendClause = "";
        StringBuilder selQueryBuf = new StringBuilder();
        ArrayList psStmtValues = new ArrayList(2);
        ArrayList<Integer> psStmtValTypes = new ArrayList<>(2);
        selQueryBuf.append("SELECT ManagedObject.NAME,ManagedObject.DISPLAYNAME,TopoObject.IPADDRESS, VwVMProps.VM_POWERSTATE,"
                + "VwVMProps.NUM_VCPU, VwVMProps.MEMORY_MB, VEM.ENTITY_NAME as VHOST_NAME FROM VwENTITYMOMAPPING "
                + "JOIN VwVMPROPS ON VwENTITYMOMAPPING.ENTITY_ID=VwVMPROPS.VM_ID JOIN VwENTITYMOMAPPING VEM ON VEM.ENTITY_ID=VwVMProps.VHOST_ID JOIN ManagedObject "
                + "ON VwENTITYMOMAPPING.MOID=ManagedObject.MOID JOIN TopoObject ON ManagedObject.NAME=TopoObject.NAME ");

        // The user-view fragment and the site filter add their values to the same ordered lists,
        // so addPreparedStatementValues binds them in text order.
        if (APIUtil.getInstance().getUserName() != null) {
            selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", APIUtil.getInstance().getUserName(), psStmtValues, psStmtValTypes));
        }
        if (customerSiteId != null) {
            selQueryBuf.append(" WHERE ManagedObject.SITEID=?");
            psStmtValues.add(customerSiteId);
            psStmtValTypes.add(ReportUtil.LONG);
        }
        ResultSet rs = null;
        List<String> vmData = new ArrayList<>();
        try {
            pStmt = ConnectionPool.getInstance().getPreparedStatement(selQueryBuf.toString());
            ReportUtil.addPreparedStatementValues(pStmt, psStmtValues, psStmtValTypes);
            rs = pStmt.executeQuery();
            while (rs.next()) {
                vmData = new ArrayList<>();
                vmData.add(rs.getString("DISPLAYNAME"));
                vmData.add(rs.getString("NAME"));
                vmData.add(rs.getString("IPADDRESS"));
                if (rs.getString("VM_POWERSTATE").equalsIgnoreCase("poweredOff")) {
                    vmData.add(NmsUtil.GetString("webclient.reports.vmwarevm.poweredoff"));
                } else if (rs.getString("VM_POWERSTATE").equalsIgnoreCase("poweredOn")) {
                    vmData.add(NmsUtil.GetString("webclient.reports.vmwarevm.poweredon"));
                } else if (rs.getString("VM_POWERSTATE").equalsIgnoreCase("suspended")) {
                    vmData.add(NmsUtil.GetString("webclient.reports.vmwarevm.suspended"));
                } else {
                    vmData.add(rs.getString("VM_POWERSTATE"));
                }
                int no_of_VCPU = rs.getInt("NUM_VCPU");
                vmData.add(Integer.toString(no_of_VCPU));
                // Memory of 1024 MB or more is given in whole GB, truncated, with no unit: 4096
                // gives "4" and 1536 gives "1". Smaller values stay in MB with a localized unit
                // label, for example "512 [<MB label>]".
                int mem_mb = Integer.valueOf(rs.getInt("MEMORY_MB"));
                int mem_gb = mem_mb / 1024;
                if (mem_gb != 0) {
                    vmData.add(Integer.toString(mem_gb));
                } else {
                    vmData.add(Integer.toString(mem_mb) + " [" + NmsUtil.GetString("webclient.map.filefoldermonitor.units.megabyte") + "]");
                }
                vmData.add(rs.getString("VHOST_NAME"));
                reptData.add(vmData);
            }

        } catch (Exception e1) {
            VirtualLogger.printErr(1, "API exception -> getAllVMList -> Problem in getting All Monitored VM Details ", e1);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                    rs = null;
                } catch (Exception se) {
                    se.printStackTrace();
                }
            }
            if (pStmt != null) {
                try {
                    pStmt.close();
                    pStmt = null;
                } catch (Exception se) {
                    VirtualLogger.printErr(1, "API exception -> getAllVMList -> Problem in closing pStmt ", se);
                }
            }
        }
        return reptData;
    }

    /**
     * The combined methods to check the VMware disk changes in VM for the given
     * parent
     *
     * @param targetDev targetDevice string for parent whose VM disks needs to
     * be checked.
     */
    public void checkForDiskPartitionChanges(String targetDev) {
        // Per-parent state is kept in parentLastUpdateMap under the parent's MO name: the time of
        // the last check or sync and a flag saying a disk change was seen.
        String parentMOName = VMDiscoveryStatus.getInstance().getParentMOName(targetDev);
        Map<String, Object> lastUpdatedDiskMap = VMwareConstants.parentLastUpdateMap.get(parentMOName);
        if (lastUpdatedDiskMap == null) {
            // On first sight of a parent, disks are synced unless discovery type 1 is in progress,
            // and the clock starts.
            if (VMDiscoveryStatus.getInstance().getDiscoveryType(targetDev) != 1) {
                syncVMwareVMDiskDetails(parentMOName);
            }
            lastUpdatedDiskMap = new HashMap<>();
            resetLastUpdatedDiskMap(lastUpdatedDiskMap);
            VMwareConstants.parentLastUpdateMap.put(parentMOName, lastUpdatedDiskMap);
        } else {
            long previousScheduleTime = (long) lastUpdatedDiskMap.get("previousScheduleTime");
            // toHours truncates, so 47 h 59 min counts as 47. A negative value means the clock
            // went backwards, which is handled like an overdue window.
            long hoursElapsed = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - previousScheduleTime);
            // After 48 hours a pending change is synced and the window restarts. For example, a
            // change found at hour 30 is synced by the first call at hour 48 or later.
            if ((hoursElapsed < 0) || (hoursElapsed > 48L)) {
                if ((boolean) lastUpdatedDiskMap.get("isAnyVMDiskChanged")) {
                    syncVMwareVMDiskDetails(parentMOName);
                }
                resetLastUpdatedDiskMap(lastUpdatedDiskMap);
            } else if (hoursElapsed == 48L && ((boolean) lastUpdatedDiskMap.get("isAnyVMDiskChanged"))) {
                syncVMwareVMDiskDetails(parentMOName);
                resetLastUpdatedDiskMap(lastUpdatedDiskMap);
            } else if (hoursElapsed >= 24L && !((boolean) lastUpdatedDiskMap.get("isAnyVMDiskChanged"))) {
                boolean isVMwareVMDiskChanged = checkForVMwareVMDiskChanges(parentMOName);
                if (isVMwareVMDiskChanged) {
                    lastUpdatedDiskMap.put("isAnyVMDiskChanged", Boolean.TRUE);
                } else {
                    resetLastUpdatedDiskMap(lastUpdatedDiskMap);
                }
            }
        }
    }

    /**
     * To reset the necessary values for the improved DiskSchedule.
     *
     * @param lastUpdatedDiskMap reseting result stored in that map.
     */
    private void resetLastUpdatedDiskMap(Map<String, Object> lastUpdatedDiskMap) {
        // Starts a new window at the current time with no pending change.
        lastUpdatedDiskMap.put("previousScheduleTime", System.currentTimeMillis());
        lastUpdatedDiskMap.put("isAnyVMDiskChanged", Boolean.FALSE);
    }

    /**
     * To check the VMware VM disk changes for the corresponding parent.
     */
    private boolean checkForVMwareVMDiskChanges(String parentMOName) {
        // Returns true whenever the database holds disk details for the parent, whatever the
        // environment reports. With none in the database, it returns true only if the environment
        // lists any. Errors give false.
        boolean isSyncRequired = false;
        try {
            Map<String, Map<String, Object>> existingDiskDetails = VMwareDBUtil.getInstance().getDiskDetailsFromDBForParent(parentMOName);
            Map<String, Object> vmwareVMDiskDetailsFromDB = existingDiskDetails.get("diskDetails");
            Map<String, Object> uuidVsEntityName = existingDiskDetails.get("uuidVsEntityName");

            Map<String, Vector<Vector<String>>> environmentDiskDetails = VMwareAPIUtil.getDiskDetailsFromEnvironmentForParent(parentMOName, vmwareVMDiskDetailsFromDB, uuidVsEntityName);
            if (vmwareVMDiskDetailsFromDB == null || vmwareVMDiskDetailsFromDB.isEmpty()) {
                if (environmentDiskDetails == null || environmentDiskDetails.isEmpty()) {
                    isSyncRequired = false;
                } else {
                    isSyncRequired = true;
                }
            } else {
                isSyncRequired = true;
            }
        } catch (Exception e) {
            VirtualLogger.printErr(1, "Issue with fetching Disk details from DB ", e);
        }
        return isSyncRequired;
    }

    /**
     * To sync the VMware VM disk details to the env.
     */
    private void syncVMwareVMDiskDetails(String parentMOName) {
        // Reads the stored disk details and name maps, asks the environment for disks, passing
        // what is already known, and adds polls for the disks it returns, keyed by VM UUID.
        try {
            Map<String, Map<String, Object>> existingDiskDetails = VMwareDBUtil.getInstance().getDiskDetailsFromDBForParent(parentMOName);
            Map<String, Object> vmwareVMDiskDetailsFromDB = existingDiskDetails.get("diskDetails");
            Map<String, Object> uuidVsEntityName = existingDiskDetails.get("uuidVsEntityName");
            Map<String, Object> vmToPDKeys = existingDiskDetails.get("vmToPDKeys");
            Map<String, Object> uuidVsMOName = existingDiskDetails.get("uuidVsMOName");

            Map<String, Vector<Vector<String>>> environmentDiskDetails = VMwareAPIUtil.getDiskDetailsFromEnvironmentForParent(parentMOName, vmwareVMDiskDetailsFromDB, uuidVsEntityName);
            if (environmentDiskDetails != null && !environmentDiskDetails.isEmpty()) {
                addPDForVMwareDisk(environmentDiskDetails, parentMOName, uuidVsMOName);
            }
        } catch (Exception e) {
            VirtualLogger.printErr(1, "Issue with syncing Disk details between DB and environment ", e);
        }
    }

    /**
     * To add the new Disks PD in db if the disk doesn't exist in db
     */
    private void addPDForVMwareDisk(Map<String, Vector<Vector<String>>> environmentDiskDetails, String parentMOName, Map<String, Object> uuidVsMOName) {
        try {
            // The first graph entry for "VMware-vmPartitionDetails" is the template; its parentObj
            // is set to the parent MO. Each VM's disk vectors are added as instances under the MO
            // name found for its UUID, which is null for a UUID missing from uuidVsMOName.
            String[] graphArr = {"VMware-vmPartitionDetails"};
            List graphDetails = GraphInfoDBUtil.getInstance().getGraphDetails(graphArr);
            Properties graphProp = (Properties) graphDetails.get(0);
            graphProp.setProperty("parentObj", parentMOName);
            APIUtil apiUtil = APIUtil.getInstance();
            for (String uuid : environmentDiskDetails.keySet()) {
                Vector<Vector<String>> diskDetails = environmentDiskDetails.get(uuid);
                String moName = (String) uuidVsMOName.get(uuid);
                apiUtil.addMultipleInstances(diskDetails, moName, graphProp);
            }
        } catch (Exception e) {
            VirtualLogger.printErr(1, "Exception while adding new Disks PD in DB ", e);
        }
    }

}
