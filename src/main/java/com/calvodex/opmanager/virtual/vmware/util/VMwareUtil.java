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

public class VMwareUtil {

    private static VMwareUtil vmwareUtil = null;

    private static Map<String, String> entityPropsTables = new HashMap(12);
    private static Map<String, String> entityPropsPKMap = new HashMap(12);
    private static Map<String, Map<String, String>> parentChildLinksMap = new HashMap<>(15);
    public Map<String, Long> vTaskMap = new HashMap();

    public static Map<String, String> nonPerfPollsForEntity = new HashMap(2);
    public static SimpleDateFormat viDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS");
    static Map auditOperations = OpManagerServerUtil.auditOperations;

    /**
     * Lazily creates the single shared instance. The second null check inside the lock keeps two
     * threads that both saw null from each building an instance.
     */
    public static VMwareUtil getInstance() {
        if (vmwareUtil == null) {
            synchronized (VMwareUtil.class) {
                vmwareUtil = (vmwareUtil == null) ? new VMwareUtil() : vmwareUtil;
            }
        }
        return vmwareUtil;
    }

    /**
     * The static maps are filled here rather than in a static block, so getEntityPropTable and
     * getEntityPropsPKCol return null until getInstance has run once.
     */
    private VMwareUtil() {
        if (entityPropsTables.isEmpty()) {
            initPropTablesNames();
        }
        nonPerfPollsForEntity.put("datastore.summary.freeSpace", "Datastore");
        nonPerfPollsForEntity.put("datastore.summary.freeSpace.percentage", "Datastore");
        nonPerfPollsForEntity.put("vm.disk.used.space", "VirtualMachine");
    }

    /**
     * Both ClusterComputeResource and ComputeResource resolve to the same cluster table and key
     * column. The two maps must keep the same entity-type keys so a table lookup always has a
     * matching primary-key column.
     */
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

        // Runs last, after both name maps are filled.
        getParentsVsChildVsLinkMaps();

    }

    public String getEntityPropTable(String entityType) {
        return entityPropsTables.get(entityType);
    }

    public String getEntityPropsPKCol(String entityType) {
        return entityPropsPKMap.get(entityType);
    }

    /**
     * Queues one rediscovery per known vCenter, each 180000 ms (three minutes) from now. A failure
     * for one vCenter is printed and the loop goes on with the rest.
     */
    public void scheduleVMwareRediscovery() {
        try {
            VMwareDBUtil vmDB = VMwareDBUtil.getInstance();
            Map<Long, String> vcInfo = vmDB.getVCenterMONamesInfo();

            String vcenterMO = null;
            for (Long moid : vcInfo.keySet()) {
                try {
                    vcenterMO = vcInfo.get(moid);
                    VMwareServerObject serverObj = VMwareServerObject.getInstance(vcenterMO);
                    scheduleVMwareRediscovery(vcenterMO, System.currentTimeMillis() + 180000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void scheduleVMwareRediscovery(String vcMO, long timeToSchedule) {
        try {
            VMwareServerObject serverObj = VMwareServerObject.getInstance(vcMO);
            scheduleVMwareRediscovery(serverObj, timeToSchedule);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The named scheduler is created and started on first use and reused afterwards. When no
     * thread count is configured for it (-1), 10 threads are used. The task runs at the given
     * absolute time in milliseconds.
     */
    public void scheduleVMwareRediscovery(Runnable task, long timeToSchedule) throws Exception {
        String schName = "VMWARE_REDISCOVERY";
        Scheduler sch = Scheduler.getScheduler(schName);
        if (sch == null) {
            int maxThreadNo = Scheduler.getNoOfThreadsSpecified(schName);
            if (maxThreadNo == -1) {
                maxThreadNo = 10;
            }
            sch = Scheduler.createScheduler(schName, maxThreadNo);
            sch.start();
        }
        sch.scheduleTask(task, timeToSchedule);
    }

    /**
     * Turns a dotted version into a number so versions compare with plain < and >. A null version,
     * one with fewer than three parts or one with a non-numeric part all yield 4000000000, which
     * equals "4.0.0" under the same encoding.
     */
    public static long getVersionAsLong(String version) {
        if (version == null) {
            return 4000000000L;
        }
        final String[] str = version.split("\\.");
        long result = 0L;

        final int length = str.length;

        int valToMul = 1000;
        try {
            for (int i = 0; i < 3; i++) {
                // A missing part throws ArrayIndexOutOfBoundsException and a non-numeric part
                // throws NumberFormatException; both fall through to the default rather than
                // returning a partial total.
                result = (result + Long.parseLong(str[i])) * valToMul;
            }
            return result;
        } catch (Exception ex) {
            // unparsable or too short versions fall back to the default below
        }
        return 4000000000L;
    }

    /**
     * Stops monitoring a mapped VM or host by detaching its managed object. Unless the method
     * exits early, every path writes one audit entry, which starts as a failure entry and is
     * switched to success only on the success paths. The result map holds "result" ("true" or
     * "false") and a localized "status".
     */
    public Map<String, String> unMapEntity(Long entityId, String vType) throws Exception {
        Map<String, String> rsltMap = new HashMap<>();
        Properties auditProps = new Properties();
        String entNameForAudit = "";

        //Getting vCenter MO info 
        DataObject vcenterDO = VMwareDBUtil.getInstance().getEntityvCenterDO(entityId);
        // The vCenter MOID and entity name go into the audit entry only when the entity's vCenter
        // is found; otherwise the audit name stays empty.
        if ((vcenterDO != null) && !vcenterDO.isEmpty()) {
            Row vcenterMORow = vcenterDO.getRow("ManagedObject");
            String parentMoid = (((Long) vcenterMORow.get("MOID")).toString());
            Row vmEntMORow = vcenterDO.getRow("VwENTITYMOMAPPING");
            entNameForAudit = (String) vmEntMORow.get("ENTITY_NAME");
            auditProps.put("MOID", parentMoid);
        }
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
        // This return writes no audit entry, unlike the other failure returns.
        if (vmDO.isEmpty()) { //Something fishy it should not happen
            rsltMap.put("status", NmsUtil.GetString("webclient.virtual.vm.monitor.stop.failed"));
            rsltMap.put("result", "false");
            return rsltMap;
        }
        String entityMO = null;
        Long devMOID = -1L;
        boolean isOrph = Boolean.FALSE;
        if (vType.equals("VMware-VM")) {
            Iterator vmchkIter = vmDO.getRows("VwVMProps");
            if (vmchkIter.hasNext()) {
                Row chRow = (Row) vmchkIter.next();
                // Only VMs can be orphaned; for hosts isOrph stays false.
                isOrph = (Boolean) chRow.get("IS_ORPHANED");
            }
        }

        Iterator entIter = vmDO.getRows("VwENTITYMOMAPPING");
        if (entIter.hasNext()) {
            Row r = (Row) entIter.next();
            String eType = ((String) r.get("ENTITY_TYPE"));
            // Refuses when the stored entity type does not match the requested kind, so a host id
            // passed as a VM, or the reverse, is never unmapped.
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
            Row moRow = vmDO.getRow("ManagedObject", r);
            if (moRow != null) {
                entityMO = (String) moRow.get("NAME");
                devMOID = (Long) moRow.get("MOID");
            }
        }

        // An orphaned VM loses its mapping row before the managed-object checks below, whether or
        // not a managed object is attached.
        if (isOrph) {
            VirtualizationUtil.deleteEntityIdDetails("VwENTITYMOMAPPING", "ENTITY_ID", entityId);
        }
        // With no managed object attached, an orphaned VM counts as successfully unmapped, while a
        // non-orphaned entity fails because there is nothing to detach.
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
        // An orphaned VM with a managed object has its mappings cleared and is removed from the
        // cache, but its polled data is left alone.
        if (isOrph) {
            clearMOMappings(entityId, Boolean.FALSE, Boolean.TRUE);
            VirtualDeviceCacheHandler.getInstance().removeVMwareDevice(devMOID);
            rsltMap.put("result", "true");
            rsltMap.put("status", NmsUtil.GetString("webclient.virtual.vm.monitor.stop.success"));
            auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.vmware.unmap.success") + "");
            auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.vmware.unmap.success") + " " + entNameForAudit);
            AuditUtil.getInstance().auditEntry(auditProps);
            return rsltMap;
        }

        // For a non-orphaned entity the mapping is marked with -5, and every VIWebService poll
        // whose parent is the detached managed object is removed. A poll that fails to be removed
        // is printed and skipped, and the call still reports success.
        VMwareDBUtil.getInstance().updateEntityMOID(entityId, -5L);
        VirtualDeviceCacheHandler.getInstance().removeVMwareDevice(devMOID);
        VirtualizationUtil.updateEntityMODefParams(entityMO);
        Properties match = new Properties();
        match.setProperty("parentObj", entityMO);
        match.setProperty("protocol", "VIWebService");
        PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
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

    /**
     * Resolves the address, discovers the device and links its managed object to the VM or host
     * entity, then sets up that device's VIWebService polls and, for hosts, its hardware data. The
     * audit entry starts as a failure entry and is switched to success once the MOID is updated.
     */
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

        String resolvedIP = ipAddress;
        // A host name is resolved first; an address that is still not a valid IP ends the call
        // before any discovery.
        if (!VirtualizationUtil.isValidIPAddress(ipAddress)) {
            resolvedIP = WatchUtil.getIP(ipAddress);
            if (!VirtualizationUtil.isValidIPAddress(resolvedIP)) {
                rsltMap.put("result", "false");
                rsltMap.put("status", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notreachable"), ipAddress));
                AuditUtil.getInstance().auditEntry(auditProps);
                return rsltMap;
            }
        }

        // A blank netmask defaults to a /24.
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
        // -4 stands for no managed object linked; any value below 1 lets discovery proceed.
        Long existMoid = -4L;
        String existMOName = null;
        Row eR = null;
        String osType = null;
        boolean isOrph = Boolean.FALSE;
        if (iter.hasNext()) {
            eR = (Row) iter.next();
            displayName = ((String) eR.get("ENTITY_NAME"));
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
        // Discovery runs only for a non-orphaned entity with no usable link. Otherwise the call
        // reports that a managed object already exists.
        if (existMoid < 1L && !isOrph) {
            Map discoveryResult = VirtualizationUtil.discoverDevice(displayName, resolvedIP, selCredentials, netmask, updateProps);
            Long newMoid = (Long) discoveryResult.get("moID");
            String newMOName = (String) discoveryResult.get("name");
            boolean discRes = ((Boolean) discoveryResult.get("result"));
            if (newMOName != null && discRes) {
                // A device already linked to another virtual entity is refused, unless it belongs
                // to an orphaned VM.
                if (VirtualizationUtil.isDeviceMappedToAnyVirtualServer(newMoid) && !isOrphanedVMMO(newMoid)) {
                    rsltMap.put("result", "false");
                    rsltMap.put("status", NmsUtil.GetString("webclient.virtual.vm.ip.duplicate"));
                    AuditUtil.getInstance().auditEntry(auditProps);
                    return rsltMap;

                }
                try {
                    VMwareDBUtil.getInstance().updateEntityMOID(entityId, newMoid);
                    // updating device in cache 
                    VirtualDeviceCacheHandler.getInstance().addVMwareMapEntityToCache(vmDO, newMoid);
                    moUpdated = Boolean.TRUE;
                    updateProps.put("devCategory", "Server");
                    updateProps.put("virtualType", vType);
                    updateProps.put("isVIDiscovery", Boolean.FALSE);
                    // The second discoverDevice call sends justUpdt instead of updtObject, and
                    // carries the category, virtual type, OS and, for a newly created device, the
                    // display name.
                    updateProps.remove("updtObject");
                    updateProps.put("justUpdt", Boolean.TRUE);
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
                // Runs even when the MOID update threw. In that case moUpdated stays false and a
                // failure is reported, though discovery has already happened.
                Map updtdRslt = VirtualizationUtil.discoverDevice(displayName, resolvedIP, selCredentials, netmask, updateProps);
                String dnsName = (String) updtdRslt.get("dnsname");
                if (moUpdated) {
                    Properties match = new Properties();
                    match.setProperty("protocol", "VIWebService");
                    match.setProperty("parentObj", newMOName);
                    match.setProperty("policyName", "VMMonitor");
                    // Removes the VMMonitor-policy polls, then looks up the device's remaining
                    // VIWebService polls under the same match.
                    VirtualizationUtil.removePolledDatas(match);
                    match.remove("policyName");
                    Vector<PolledData> existPDs = VirtualizationUtil.getVirtualEntityPolledData(match);
                    String vCenterMO = getvCenterMONameForEntity(newMoid);
                    // With no remaining polls, the monitor type is applied and adaptive-threshold
                    // entries are added. Otherwise the existing polls are pointed at this vCenter
                    // when their reporting server differs, judged from the first poll only.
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

                    // Hosts also get their hardware data stored and hardware polls added, both
                    // keyed by the new MOID.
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

}
