package com.calvodex.opmanager.virtual.vmware;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.virtual.discovery.VMManagerDiscoveryHdlr;
import com.calvodex.opmanager.virtual.util.VMDiscoveryStatus;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.vmware.etypes.VwEntityObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwHostSystemObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwVMObject;
import com.calvodex.opmanager.virtual.vmware.util.VMwareDBUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareServerObject;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Writes the collected VMware inventory into the OpManager DB.
 */
public class VMwareStoreData{

    private Object vCenterIdObj = null;
    private String targetDev = null;
    private boolean discServerESX = Boolean.FALSE;
    private Map<String, Object> entityMORVsIdMap = new HashMap<String, Object>(50);
    private Map<String, String> entityMORVsParentMap = new HashMap<String, String>(50);
    private List<String> vCenterDefFolders = new ArrayList<String>(10);
    private Map<String, Object> updtLunNameIdMap = new HashMap<String, Object>(20);
    private Map<Object, ArrayList<Object>> updtExtentMap = new HashMap<Object, ArrayList<Object>>(50);
    /**
     * These start as the shared immutable empty list. Adding to one before replacing it throws
     * UnsupportedOperationException.
     */
    private List<UpdateQueryImpl> updateQueriesList = Collections.EMPTY_LIST;
    private List<Criteria> deleteQueryList = Collections.EMPTY_LIST;
    DataObject vmwareDO = new WritableDataObject();
    DataObject vmwareUpdateDO = new WritableDataObject();
    private List<Criteria> dupHostBasedDelete = Collections.EMPTY_LIST;
    private Map<String, List<String>> applyMOTypeList = new HashMap<String, List<String>>(2);
    private HashMap<Long, HashMap<String, Object>> allHardwareInfoMap = new HashMap<Long, HashMap<String, Object>>();
    private List<PolledData> hostHardwarePDs = new ArrayList<PolledData>();

    private Timestamp lstUpdtTime;
    private Boolean displayNameAsEntityName = Boolean.FALSE;
    private boolean stopDiscovery = Boolean.FALSE;

    private List vmReferencesList = null;

    private List<PolledData> viEntityPDList = null;
    private Map<Long, String> dupHostVCIdDelList = null;
    private List<String> delDSMOList = null;

    private List<String> unManagedList = new ArrayList<String>();
    private TopoAPI topoAPI = null;
    private ManagedObject mgdObj = null;
    private AlertAPI alertAPI = null;
    private boolean raiseEntityAlerts = Boolean.FALSE;
    private List<String> newMOToCache = new ArrayList<String>();
    private List<Long> deleteFromCache = new ArrayList<Long>();

    public VMwareStoreData() {
        if (topoAPI == null) {
            topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI"); // NO I18N
        }
        if (alertAPI == null) {
            alertAPI = (AlertAPI) NmsUtil.getAPI("AlertAPI");
        }
    }
    
    /**
     * Returns false without writing anything when no entities were collected, when the server's MO
     * is already gone, or when a duplicate host UUID stopped discovery. Entity types are stored in
     * a fixed order before the parent mapping and the DB write.
     */
    public boolean updateDataIntoDB(Map serverInfo, Map<String, Map<String, VwEntityObject>> entityObjects) throws Exception {
        String alertMessage = "";
        if (entityObjects == null || entityObjects.isEmpty()) {
            return Boolean.FALSE;
        }

        // The "dnsName" value keys every VMDiscoveryStatus lookup in this run.
        targetDev = (String) serverInfo.get("dnsName");
        Long serverMoid = VMDiscoveryStatus.getInstance().getParentMOID(targetDev);
        if(serverMoid == null){
            //Server mo has been removed already ....no need to continue
            return Boolean.FALSE;
        }
        // Taken once so every row written in this run carries the same update time.
        lstUpdtTime = new Timestamp(System.currentTimeMillis());
        updateVCenterDetails(serverInfo);

        // A failure in MO discovery is only printed. Storing the inventory still goes ahead unless
        // stopDiscovery was set.
        try {
            initiateBulkVMwareMODiscovery(entityObjects, targetDev);
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        // Set when two hosts share a UUID. In that case nothing of this inventory is stored.
        if (stopDiscovery) {
            return Boolean.FALSE;
        }

        if (entityObjects.containsKey("Datacenter")) { //No I18N
            Map<String, VwEntityObject> dcEntities = entityObjects.get("Datacenter"); //No I18N
            if (!dcEntities.isEmpty()) {
                updateDatacenterEntities(dcEntities);
            }
        }
        if (entityObjects.containsKey("Folder")) { //No I18N
            Map<String, VwEntityObject> folderEntities = entityObjects.get("Folder");//No I18N
            if (!folderEntities.isEmpty()) {
                updateFolderEntities(folderEntities);
            }
        }
        // Standalone and clustered compute resources go through one update. If a key appears in
        // both maps, the ClusterComputeResource entry wins because it is put last.
        if (entityObjects.containsKey("ComputeResource") || entityObjects.containsKey("ClusterComputeResource")) { //No I18N
            Map<String, VwEntityObject> updateEntities = new HashMap<String, VwEntityObject>(); //NO I18N
            if (entityObjects.containsKey("ComputeResource")) { //No I18N
                updateEntities.putAll(entityObjects.get("ComputeResource"));//No I18N
            }
            if (entityObjects.containsKey("ClusterComputeResource")) { //No I18N
                updateEntities.putAll(entityObjects.get("ClusterComputeResource"));//No I18N
            }
            if (!updateEntities.isEmpty()) {
                updateClusterEntities(updateEntities);
            }
        }
        if (entityObjects.containsKey("ResourcePool")) { //No I18N
            Map<String, VwEntityObject> poolEntities = entityObjects.get("ResourcePool");//No I18N
            if (!poolEntities.isEmpty()) {
                updateResourcePoolEntities(poolEntities);
            }
        }
        if (entityObjects.containsKey("VirtualApp")) { //No I18N
            Map<String, VwEntityObject> vAppEntities = entityObjects.get("VirtualApp");//No I18N
            if (!vAppEntities.isEmpty()) {
                updateVirtualAppProperties(vAppEntities);
            }
        }
        if (entityObjects.containsKey("HostSystem")) { //No I18N
            Map<String, VwEntityObject> hostEntities = entityObjects.get("HostSystem");//No I18N
            if (!hostEntities.isEmpty()) {
                updateHostSystemEntities(hostEntities);
            }
        }
        if (entityObjects.containsKey("VirtualMachine")) { //No I18N
            Map<String, VwEntityObject> vmEntities = entityObjects.get("VirtualMachine");//No I18N
            if (!vmEntities.isEmpty()) {
                updateVirtualMachineEntities(vmEntities);
            } else if (VMDiscoveryStatus.getInstance().getDiscoveryType(targetDev) == 2) {
                DataObject vmDO = VMwareDBUtil.getInstance().getVCenterVMPropsDO((Long) vCenterIdObj);
                if (vmDO != null && !vmDO.isEmpty()) {
                    updateVirtualMachineEntities(new HashMap<String, VwEntityObject>());
                }
            }
        }
        if (entityObjects.containsKey("Datastore")) {//No I18N
            Map<String, VwEntityObject> dsEntities = entityObjects.get("Datastore");//No I18N
            if (!dsEntities.isEmpty()) {
                updateDatastoreEntities(dsEntities);
            }
        }
        if (entityObjects.containsKey("Network")) {//No I18N
            Map<String, VwEntityObject> netEntities = entityObjects.get("Network");//No I18N
            if (!netEntities.isEmpty()) {
                updateNetworkEntities(netEntities);
            }
        }
        if (entityObjects.containsKey("VmwareDistributedVirtualSwitch")) {//No I18N
            Map<String, VwEntityObject> dvSwitchEntities = entityObjects.get("VmwareDistributedVirtualSwitch");//No I18N
            if (!dvSwitchEntities.isEmpty()) {
                updateDVSwitchEntities(dvSwitchEntities);
            }
        }
        if (entityObjects.containsKey("DistributedVirtualPortgroup")) {//No I18N
            Map<String, VwEntityObject> dvPGroupEntities = entityObjects.get("DistributedVirtualPortgroup");//No I18N
            if (!dvPGroupEntities.isEmpty()) {
                updateDVPortGroupEntities(dvPGroupEntities);
            }
        }

        // Runs after every entity type has been handled, so a parent of any type has already been
        // recorded in the MOR maps.
        updateEntityParentMapping();

        String message = "vCenter server " + targetDev + " discovery completed....";
        if(discServerESX){
            message = "ESX server " + targetDev + " discovery completed...";
        }
        try {
            updateDBData();
            handleVMwareCacheUpdate();
            // Called on both the success and the failure path.
            VMwareServerObject.getInstance(VMDiscoveryStatus.getInstance().getParentMOName(targetDev)).getUpdatedSessionFailureCount(Boolean.TRUE, Boolean.FALSE);
            VMwareUtil.getInstance().updateHardwareMonitoringData(allHardwareInfoMap);
            applyMOTypes(VMDiscoveryStatus.getInstance().getParentMOName(targetDev));
            VMwareUtil.getInstance().addHardwarePolls(hostHardwarePDs);
            // Default event mappings are added only for discovery type 1.
            if(VMDiscoveryStatus.getInstance().getDiscoveryType(targetDev) == 1){
                associateServerWithDefaultEvents();
            }
            addVirtualEntityPolls();
            if(raiseEntityAlerts){
                checkForEntityAlerts();
            }
        } catch (Exception e) {
            alertMessage = e.getClass().getSimpleName();
            message = "vCenter discovery failed.Contact OpManager support for further details.("+alertMessage+")";
            if(discServerESX){
                message = "ESX discovery failed.Contact OpManager support for further details.("+alertMessage+")";
            }
            VMwareServerObject.getInstance(VMDiscoveryStatus.getInstance().getParentMOName(targetDev)).getUpdatedSessionFailureCount(Boolean.TRUE, Boolean.FALSE);
            // The event key is the DNS name joined to the server MOID, e.g. "esx1_2001" for
            // targetDev "esx1" and MOID 2001.
            OpManagerServerUtil.generateEvent(VMDiscoveryStatus.getInstance().getParentMOName(targetDev), 1, (targetDev + "_" + serverMoid), "VMware-Discovery", message, "VCENTER_DISCOVERY", targetDev, "VMware-Discovery", System.currentTimeMillis());
            VirtualLogger.printErr(1, "Exception in updating the collected data into DB:" + vmwareDO, null);
            throw e;
        }
        // The completion event (severity 6) is raised only for discovery type 1. Type 2 completes
        // silently.
        if(VMDiscoveryStatus.getInstance().getDiscoveryType(targetDev) == 1){
            OpManagerServerUtil.generateEvent(VMDiscoveryStatus.getInstance().getParentMOName(targetDev), 6, (targetDev + "_" + serverMoid), "VMware-Discovery", message, "VCENTER_DISCOVERY", targetDev, "VMware-Discovery", System.currentTimeMillis());
        }
        return Boolean.TRUE;
    }

    /**
     * Adds one VwEventMapping row per VwEventTemplate row, copying EVENT_ID and SEVERITY and tying
     * it to this vCenter. It does nothing when no vCenter id is found, and errors are printed
     * rather than thrown.
     */
    private void associateServerWithDefaultEvents() {

        DataObject eventsMapDO = new WritableDataObject();
        String vcMOName = VMDiscoveryStatus.getInstance().getParentMOName(targetDev);
        Long vcId = VMwareUtil.getvCenterId(vcMOName);
        if(vcId == null){
            return;
        }
        try{
            DataObject defEventsDO = VMwareDBUtil.getInstance().getDefaultEventsDO();
            if (!defEventsDO.isEmpty()) {
                Iterator defEventsIter = defEventsDO.getRows("VwEventTemplate");
                while (defEventsIter.hasNext()) {
                    Row defRow = (Row) defEventsIter.next();
                    Row mapRow = new Row("VwEventMapping");
                    mapRow.set("EVENT_ID", (Long) defRow.get("EVENT_ID"));
                    mapRow.set("VCENTER_ID", vcId);
                    mapRow.set("SEVERITY", (String) defRow.get("SEVERITY"));
                    eventsMapDO.addRow(mapRow);
                }
            }
            // Also reached when there are no templates, in which case an empty DataObject is
            // added.
            MickeyLiteUtil.getPersistence().add(eventsMapDO);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the list of hosts and VMs that need MOs and hands it to the discovery handler. A
     * duplicate host UUID cancels the whole hand-off, VMs included.
     */
    private void initiateBulkVMwareMODiscovery(Map<String, Map<String, VwEntityObject>> entObjects, String targetDev) throws Exception {

        List<Map> discoverDevices = new ArrayList<Map>(10);
        Map<String, VwEntityObject> hostSystems = entObjects.get("HostSystem"); //No I18N
        List<String> chkHostUuids =  new ArrayList<String>();
        if (hostSystems != null && !hostSystems.isEmpty()) {
            DataObject existHostDO = null;
                // A vCenter id that is still a unique value generator has no stored hosts, so no
                // lookup is made and every host counts as new.
                if (!isUniqueValueGenerator(vCenterIdObj)) {
                    existHostDO = VMwareDBUtil.getInstance().getVCenterHostPropsDO((Long) vCenterIdObj);
                }
                Iterator hostIter = hostSystems.values().iterator();
                while (hostIter.hasNext()) {
                    VwHostSystemObject hostObj = (VwHostSystemObject) hostIter.next();
                    // The first repeated UUID raises one event and sets stopDiscovery. Every later
                    // host is skipped by the continue below.
                    if(!stopDiscovery && chkHostUuids.contains(hostObj.getHostUuid())){
                        String serverType = "vCenter";
                        if(discServerESX){serverType = "ESX";}
                        VirtualLogger.printErr(1, serverType + " " + targetDev + " inventory discovery discarded due to duplicate Host Uuid " + hostObj.getHostUuid() +" for more than one Hosts..", null);
                        if(VMDiscoveryStatus.getInstance().getDiscoveryType(targetDev) == 1){
                            OpManagerServerUtil.generateEvent(VMDiscoveryStatus.getInstance().getParentMOName(targetDev), 1,(targetDev + "_" + VMDiscoveryStatus.getInstance().getParentMOID(targetDev)), "VMware-Discovery", "VMware " +serverType+ " discovery discarded due to duplication of Uuid for more than one Host", "VMware-Discovery", targetDev, "VMware-Discovery", System.currentTimeMillis());
                        }else{
                            OpManagerServerUtil.generateEvent(VMDiscoveryStatus.getInstance().getParentMOName(targetDev), 1,(targetDev + "_" + VMDiscoveryStatus.getInstance().getParentMOID(targetDev)), "VMware-Discovery", "VMware " +serverType+ " Inventory update discarded due to duplication of Uuid for more than one Host", "VMware-Discovery", targetDev, "VMware-Discovery", System.currentTimeMillis());
                        }
                        stopDiscovery = Boolean.TRUE;
                    }else{
                        if(stopDiscovery){
                            continue;
                        }
                        chkHostUuids.add(hostObj.getHostUuid());
                    }
                    String uuid = (String) hostObj.getMObjectProperties().get("uuid");
                    Long moidVal = null;
                    if (existHostDO != null && !existHostDO.isEmpty()) {
                        // Existing hosts are matched on the "uuid" property, not on getHostUuid().
                        Criteria uuidCrit = new Criteria(new Column("VwHOSTPROPS", "UUID"), uuid, 0);
                        Iterator exitHostIter = existHostDO.getRows("VwHOSTPROPS", uuidCrit);
                        if (exitHostIter.hasNext()) {
                            Row eHostRow = existHostDO.getRow("VwENTITYMOMAPPING", (Row) exitHostIter.next());
                            moidVal = (Long) eHostRow.get("MOID");
                        }
                    }
                    //Only hosts not yet registered in the mo mapping are discovered again
                    if (moidVal != null && moidVal.longValue() != -4L) {
                        continue;
                    }
                    Map discParams = new HashMap(3);
                    discParams.put("dnsname", hostObj.getDNSName());//No I18N
                    discParams.put("entityname", hostObj.getEntityName());//No I18N
                    discParams.put("entitytype", "HostSystem");//No I18N
                    discoverDevices.add(discParams);
                }
        }
        // The selection is a comma-separated list of VM MOR ids, e.g. "vm-12, vm-15" gives
        // ["vm-12", "vm-15"]. Arrays.asList makes the list fixed-size.
        String selVMsForDisc = VMDiscoveryStatus.getInstance().getSelectedVMRefs(targetDev);
        if (selVMsForDisc != null) {
            String[] vmReferences = APIUtil.getInstance().trimArray(selVMsForDisc.split(","));
            vmReferencesList = Arrays.asList(vmReferences);
        }
        // For discovery type 1, no selected VMs means no VM is discovered. Hosts collected above
        // are still handed over at the end.
        if(VMDiscoveryStatus.getInstance().getDiscoveryType(targetDev) == 1 && (vmReferencesList == null || vmReferencesList.isEmpty())){
            VirtualLogger.printLog(1, "No VM's are selected for discovery from the received VM's list for discovery of server " + targetDev);
        }else if(!stopDiscovery){
            Map<String, VwEntityObject> virtualMachines = entObjects.get("VirtualMachine"); //No I18N
            if (virtualMachines != null && !virtualMachines.isEmpty()) {
                DataObject existVMDO = null;
                    if (!isUniqueValueGenerator(vCenterIdObj)) {
                        existVMDO = VMwareDBUtil.getInstance().getVCenterVMPropsDO((Long) vCenterIdObj);
                    }
                    Iterator vmIter = virtualMachines.values().iterator();
                    while (vmIter.hasNext()) {
                        VwVMObject vmObj = (VwVMObject) vmIter.next();
                        Map props = vmObj.getMObjectProperties();
                        // A VM is matched only when both uuid and instanceUuid are present, so VMs
                        // lacking either are never discovered.
                        if (!props.containsKey("uuid") || !props.containsKey("instanceUuid")) {//No I18N
                            continue;
                        }
                        String uuid = (String) props.get("uuid");//No I18N
                        String iUuid = (String) props.get("instanceUuid");//No I18N
                        Long moidVal = null;
                        if (existVMDO != null && !existVMDO.isEmpty()) {
                            Criteria uuidCrit = new Criteria(new Column("VwVMProps", "UUID"), uuid, 0);//No I18N
                            Criteria iUuidCrit = new Criteria(new Column("VwVMProps", "INSTANCE_UUID"), iUuid, 0);//No I18N
                            // An existing VM must match on both UUID and INSTANCE_UUID.
                            Iterator existVMIter = existVMDO.getRows("VwVMProps", uuidCrit.and(iUuidCrit));//No I18N
                            if (existVMIter.hasNext()) {
                                Row eVMRow = existVMDO.getRow("VwENTITYMOMAPPING", (Row) existVMIter.next());//No I18N
                                moidVal = (Long) eVMRow.get("MOID");
                            }
                        }
                        boolean discVM = Boolean.FALSE;
                        // When a selection exists, it alone decides, by MOR id, even for VMs that
                        // already have an MO. Without one, only type 2 with auto VM discovery
                        // enabled picks VMs, and only those not yet mapped.
                        if (vmReferencesList != null && !vmReferencesList.isEmpty()) {
                            if (vmReferencesList.contains(vmObj.getEntityMORId())) {
                                discVM = Boolean.TRUE;
                            }
                        } else if (VMDiscoveryStatus.getInstance().getDiscoveryType(targetDev) == 2 && VMDiscoveryStatus.getInstance().isAutoVMDiscoveryEnabledForHost(targetDev) && (moidVal == null || moidVal.longValue() == -4L)) {
                            discVM = Boolean.TRUE;
                        }
                        if (discVM) {
                            Map discParams = new HashMap(4);
                            discParams.put("dnsname", vmObj.getDNSName()); //No I18N
                            discParams.put("entityname", vmObj.getEntityName()); //No I18N
                            discParams.put("ipaddress", vmObj.getIPAddress()); //No I18N
                            discParams.put("entitytype", "VirtualMachine"); //No I18N
                            discoverDevices.add(discParams);
                        }
                    }
            }
        }
        // Hosts and VMs go to the handler in one call, and only if no duplicate host UUID was
        // found.
        if(!stopDiscovery){
            VMManagerDiscoveryHdlr.getInstance().discoverHostAndVms(discoverDevices, targetDev);
        }
    }
}
