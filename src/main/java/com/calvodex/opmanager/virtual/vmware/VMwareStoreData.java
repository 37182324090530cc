/*
 * Stores one inventory snapshot of a vCenter or standalone ESX server, grouped by entity type,
 * into the VMware tables. updateDataIntoDB records the server row and starts managed-object
 * discovery for hosts and VMs. It then handles datacenters, folders, clusters, pools, vApps,
 * hosts, VMs, datastores, networks, distributed switches and port groups in that order, because
 * later types look up ids that earlier ones put in entityMORVsIdMap. Each type method queues new
 * rows, diffs of changed rows, update queries and delete criteria. updateDBData writes them, and
 * caches, hardware data, polls, default events and NIC/HBA alerts are refreshed after that.
 */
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
import com.calvodex.opmanager.virtual.vmware.etypes.VwClusterObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwDatacenterObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwFolderObject;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import java.util.LinkedList;
import com.calvodex.opmanager.virtual.vmware.etypes.VwResourcePoolObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwVAppObject;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.virtual.vmware.poll.VMwareSessionHandler;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.calvodex.opmanager.virtual.vmware.etypes.VwDatastoreObject;
import java.util.Properties;
import com.calvodex.opmanager.virtual.vmware.etypes.VwDVSwitchObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwNetworkObject;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.adaptivethresholds.AdaptiveThresholdDBUtil;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.opmanager.virtual.vmware.etypes.VwDVPortGroupObject;
import com.calvodex.opmanager.virtual.vmware.events.VMwareEventUtil;
import java.util.ListIterator;
import java.util.Vector;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.severity.SeverityInfo;
import com.calvodex.opmanager.virtual.vcache.VirtualDeviceCacheHandler;
import java.net.InetAddress;

/**
 * Writes the collected VMware inventory into the OpManager DB.
 *
 * Accumulates new rows, changed rows, update queries and delete criteria for a VMware inventory
 * run, together with the cache and alert bookkeeping that goes with them.
 *
 * Collects one vCenter sync: new rows in vmwareDO, changed rows in vmwareUpdateDO, plus delete
 * criteria and update queries, all written out by updateDBData. An id here is either a Long or a
 * pending UniqueValueHolder.
 *
 * Holds the state of one discovery run for targetDev. Polls built for its entities collect in
 * viEntityPDList, alerts are raised or cleared for its NICs and HBAs, and MO names and IDs are
 * gathered for the cache update.
 */
public class VMwareStoreData{

    /**
     * Set by updateVCenterDetails, either from the stored VCENTER_ID or from the VCENTER_ID of the
     * row it adds when none exists. Every type method tests it with isUniqueValueGenerator. When
     * it holds a pending value, no stored rows are loaded and every collected entity is treated as
     * new.
     */
    private Object vCenterIdObj = null;
    /**
     * DNS name taken from serverInfo at the start of updateDataIntoDB. It is the key for every
     * VMDiscoveryStatus lookup: parent MO name and MOID, discovery type and mode, credentials,
     * selected VMs and the per-server settings.
     */
    private String targetDev = null;
    /**
     * True when VMDiscoveryStatus reports the server type HostSystem. It makes the host pass use
     * the server's own MO instead of discovering one and turns off the duplicate-host check. It
     * also makes unreported VMs get marked orphaned instead of deleted, limits the datastore polls
     * and picks the ESX wording of events and log messages.
     */
    private boolean discServerESX = Boolean.FALSE;
    //contains entity mor id Vs DB Id
    /**
     * Maps the MOR id of each stored entity that was seen again to its entity id.
     *
     * Maps a MOR id to its stored Long id or generated id. Host and VM links for networks are
     * resolved through it.
     *
     * Maps a MOR id to an entity id, which is a Long when persisted or a UniqueValueHolder for a
     * row added in this cycle.
     */
    private Map<String, Object> entityMORVsIdMap = new HashMap<String, Object>(50);
    //contains entity mor id Vs its parent
    /**
     * Maps each MOR id to its parent MOR id. The root folder maps to itself.
     *
     * A MOR with no parent maps to itself.
     */
    private Map<String, String> entityMORVsParentMap = new HashMap<String, String>(50);
    /**
     * MOR ids of the default folders listed by each datacenter that is stored or added.
     * Datacenters are processed before folders so that updateFolderEntities can type these folders
     * DEFAULT and updateEntityMOMappingTable can store them with the entity type DefaultFolder.
     */
    private List<String> vCenterDefFolders = new ArrayList<String>(10);
    /**
     * Maps a canonical LUN name, after the 100-character truncation in updateHostSystemEntities,
     * to its LUN id, which is a Long or a pending value. The datastore pass reads it to resolve
     * extent names, so it is only complete once the hosts have been processed.
     */
    private Map<String, Object> updtLunNameIdMap = new HashMap<String, Object>(20);
    /**
     * Maps a datastore id to the LUN ids that already got a VwDatastoreExtents row in this run.
     * When a second MOR resolves to the same datastore id, this list stops the same extent row
     * from being added again.
     */
    private Map<Object, ArrayList<Object>> updtExtentMap = new HashMap<Object, ArrayList<Object>>(50);
    //contains update queries for changed entity names
    //Updation - Start
    /**
     * These start as the shared immutable empty list. Adding to one before replacing it throws
     * UnsupportedOperationException.
     *
     * Starts as the immutable empty list. updateVCenterDetails swaps in a LinkedList only when the
     * vCenter row already exists, so any later add must happen on that path or it throws
     * UnsupportedOperationException.
     *
     * Immutable empty list; it must be replaced by a mutable list before this class adds update
     * queries to it.
     */
    private List<UpdateQueryImpl> updateQueriesList = Collections.EMPTY_LIST;
    /**
     * Replaced by a LinkedList in updateVCenterDetails together with updateQueriesList. The type
     * methods and updateEntityParentMapping append criteria here. updateDBData runs them first,
     * each inside its own try, so one failed delete does not stop the rest.
     */
    private List<Criteria> deleteQueryList = Collections.EMPTY_LIST;
    /**
     * New rows go into vmwareDO; diffs of changed stored rows go into vmwareUpdateDO.
     *
     * Collects rows for entities and mappings that do not exist yet.
     */
    DataObject vmwareDO = new WritableDataObject();                  //used for addition process
    /**
     * Receives the diff between each loaded DataObject and its edited clone, so only the columns
     * that changed are written. updateDBData applies it last, after the update queries.
     */
    DataObject vmwareUpdateDO = new WritableDataObject();            //used for updation process
    //Updation - End
    private List<Criteria> dupHostBasedDelete = Collections.EMPTY_LIST;
    /**
     * Holds the keys HostSystem and VirtualMachine, each listing the MO names that got mapped to
     * an entity in this run. applyMOTypes walks it to set up or re-point the VIWebService polls of
     * those MOs and skips any other key.
     */
    private Map<String, List<String>> applyMOTypeList = new HashMap<String, List<String>>(2);
    /**
     * Maps a host MOID to its hardware fields: vendor, model, CPU model, UUID, OS, version, entity
     * name and update time. It is filled only for hosts with a positive MOID and handed whole to
     * updateHardwareMonitoringData after the DB write.
     */
    private HashMap<Long, HashMap<String, Object>> allHardwareInfoMap = new HashMap<Long, HashMap<String, Object>>();
    /**
     * Hardware polls built only for hosts whose MO was newly mapped in this run. Hosts that were
     * already mapped go through checkAndAddHardwarePolldata instead.
     */
    private List<PolledData> hostHardwarePDs = new ArrayList<PolledData>();

    /**
     * Taken once at the start of updateDataIntoDB and written into every last-updated column this
     * run touches: the server row, hosts, VMs, datastores and the hardware info. All rows of one
     * run therefore carry the same time.
     */
    private Timestamp lstUpdtTime;
    /**
     * Read from VMDiscoveryStatus in updateVCenterDetails and stored on the server row. When true,
     * the host and VM passes set the MO display name to the vSphere entity name.
     */
    private Boolean displayNameAsEntityName = Boolean.FALSE;
    /**
     * Set in initiateBulkVMwareMODiscovery when two collected hosts report the same host UUID.
     * updateDataIntoDB then returns false right after discovery, before any entity is stored. At
     * that point only a server row that updateVCenterDetails had to add has been written.
     */
    private boolean stopDiscovery = Boolean.FALSE;

    /**
     * VM MOR ids chosen for discovery, split from the comma-separated selection and trimmed; null
     * when there was no selection. When it is non-empty, selected VMs are discovered and every
     * other new VM gets the MOID -3 without discovery.
     */
    private List vmReferencesList = null;

    /**
     * Polls built for datastore MOs created in this run. addVirtualEntityPolls adds them through
     * PollAPI after the DB write. The list stays null when no datastore MO was created.
     */
    private List<PolledData> viEntityPDList = null;
    
    /**
     * Maps a vCenter id to the MO name of a server record that is replaced because its host turned
     * up in this vCenter. The VM pass uses it to let that record's VMs be mapped here, and
     * applyMOTypes drops the rediscovery and event tasks of those MOs.
     */
    private Map<Long, String> dupHostVCIdDelList = null;
    /**
     * MO names of the datastores mapped under the replaced server records. applyMOTypes deletes
     * each of these MOs and ignores any failure.
     */
    private List<String> delDSMOList = null;

    /**
     * MO names that discovery reported as not managed. applyMOTypes does not set their re-pointed
     * polls active, so a device that was left unmanaged keeps inactive polls.
     */
    private List<String> unManagedList = new ArrayList<String>();
    private TopoAPI topoAPI = null;
    /**
     * Holds the MO checked out from TopoAPI for a display name change, so that the catch block of
     * checkAndUpdateDisplaynameAsEntityName can still unlock it.
     */
    private ManagedObject mgdObj = null;
    private AlertAPI alertAPI = null;
    /**
     * Read in updateVCenterDetails. When true, checkForEntityAlerts runs after the DB write to
     * raise or clear NIC and HBA alerts.
     */
    private boolean raiseEntityAlerts = Boolean.FALSE;
    /**
     * MO names of hosts, VMs and datastores created or newly mapped in this run.
     * handleVMwareCacheUpdate hands them to the virtual device cache.
     */
    private List<String> newMOToCache = new ArrayList<String>();
    /**
     * MOIDs whose cache entries must be removed. These are replaced duplicate hosts and their
     * entities, removed hosts, VMs and datastores, and VMs taken over from another mapping.
     */
    private List<Long> deleteFromCache = new ArrayList<Long>();

    /**
     * Looks up TopoAPI and AlertAPI once per instance. getAlert and deleteAlert retry the AlertAPI
     * lookup if it is still null when they run.
     */
    public VMwareStoreData() {
        if (topoAPI == null) {
            topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI"); // NO I18N
        }
        if (alertAPI == null) {
            alertAPI = (AlertAPI) NmsUtil.getAPI("AlertAPI");
        }
    }
    
    /**
     * Runs one inventory update and returns true only when the DB write and the follow-up steps
     * finished. It returns false without storing entities when the map is empty, when the parent
     * MO is gone, or when a duplicate host UUID stopped discovery. An exception in the write or
     * the follow-up steps raises a failure event and is rethrown. Nothing here clears the
     * accumulated fields, so each call builds on whatever the instance already holds.
     */
    public boolean updateDataIntoDB(Map serverInfo, Map<String, Map<String, VwEntityObject>> entityObjects) throws Exception {
        String alertMessage = "";
        // An empty inventory returns false before targetDev, the timestamp or the server row are
        // touched.
        if (entityObjects == null || entityObjects.isEmpty()) {
            return Boolean.FALSE;
        }

        targetDev = (String) serverInfo.get("dnsName");
        Long serverMoid = VMDiscoveryStatus.getInstance().getParentMOID(targetDev);
        if(serverMoid == null){
            //Server mo has been removed already ....no need to continue
            return Boolean.FALSE;
        }
        // The timestamp is set before updateVCenterDetails because that method writes it into
        // LAST_UPDATED_TIME of the server row.
        lstUpdtTime = new Timestamp(System.currentTimeMillis());
        // Must run before any type method. It fixes vCenterIdObj, discServerESX,
        // displayNameAsEntityName and raiseEntityAlerts, and it creates the mutable update and
        // delete lists when the server row already exists.
        updateVCenterDetails(serverInfo);

        // Discovery errors are printed and the update carries on. Only a duplicate host UUID,
        // through stopDiscovery, ends the run here.
        try {
            initiateBulkVMwareMODiscovery(entityObjects, targetDev);
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        if (stopDiscovery) {
            return Boolean.FALSE;
        }

        // Datacenters come first because they supply vCenterDefFolders, which the folder pass and
        // the mapping rows rely on.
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
        // Standalone and cluster compute resources share one table and one pass. The two maps are
        // merged with putAll, so if both held the same MOR id, the ClusterComputeResource entry
        // would be the one kept.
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
        // Hosts are stored before VMs, datastores and networks because those passes look up host
        // ids in entityMORVsIdMap to fill VHOST_ID and the host link tables. The host pass also
        // fills updtLunNameIdMap, which the datastore extents need.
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
        // Datastores follow hosts and VMs so that host and VM links resolve through
        // entityMORVsIdMap and extents resolve through updtLunNameIdMap.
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
        // Distributed switches must precede port groups, because a port group whose switch has no
        // id in entityMORVsIdMap is skipped.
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

        // Runs after every type pass so both MOR maps hold all entities. It queues its parent-link
        // changes into the same lists that are written below.
        updateEntityParentMapping();

        // Default success text. It is replaced with the failure text if anything in the following
        // block throws.
        String message = "vCenter server " + targetDev + " discovery completed....";
        if(discServerESX){
            message = "ESX server " + targetDev + " discovery completed...";
        }
        try {
            // The order matters. The DB write comes first, then the cache update uses the MO lists
            // gathered during the passes, and hardware data follows. applyMOTypes runs before the
            // new hardware polls and the datastore entity polls are added.
            updateDBData();
            handleVMwareCacheUpdate();
            VMwareServerObject.getInstance(VMDiscoveryStatus.getInstance().getParentMOName(targetDev)).getUpdatedSessionFailureCount(Boolean.TRUE, Boolean.FALSE);
            VMwareUtil.getInstance().updateHardwareMonitoringData(allHardwareInfoMap);
            applyMOTypes(VMDiscoveryStatus.getInstance().getParentMOName(targetDev));
            VMwareUtil.getInstance().addHardwarePolls(hostHardwarePDs);
            // Default event mappings are created only when the discovery type is 1.
            if(VMDiscoveryStatus.getInstance().getDiscoveryType(targetDev) == 1){
                associateServerWithDefaultEvents();
            }
            addVirtualEntityPolls();
            // NIC and HBA alerts are checked only after the rows they read have been written.
            if(raiseEntityAlerts){
                checkForEntityAlerts();
            }
        } catch (Exception e) {
            // The simple class name of the exception is appended to the message so the event shows
            // which error stopped the write.
            alertMessage = e.getClass().getSimpleName();
            message = "vCenter discovery failed.Contact OpManager support for further details.("+alertMessage+")";
            if(discServerESX){
                message = "ESX discovery failed.Contact OpManager support for further details.("+alertMessage+")";
            }
            VMwareServerObject.getInstance(VMDiscoveryStatus.getInstance().getParentMOName(targetDev)).getUpdatedSessionFailureCount(Boolean.TRUE, Boolean.FALSE);
            // Raises the failure event on the parent MO with the entity key targetDev_serverMoid,
            // logs the pending addition DataObject and rethrows, so the caller sees the failure.
            OpManagerServerUtil.generateEvent(VMDiscoveryStatus.getInstance().getParentMOName(targetDev), 1, (targetDev + "_" + serverMoid), "VMware-Discovery", message, "VCENTER_DISCOVERY", targetDev, "VMware-Discovery", System.currentTimeMillis());
            VirtualLogger.printErr(1, "Exception in updating the collected data into DB:" + vmwareDO, null);
            throw e;
        }
        // The completion event, with severity value 6, is raised only when the discovery type is
        // 1.
        if(VMDiscoveryStatus.getInstance().getDiscoveryType(targetDev) == 1){
            OpManagerServerUtil.generateEvent(VMDiscoveryStatus.getInstance().getParentMOName(targetDev), 6, (targetDev + "_" + serverMoid), "VMware-Discovery", message, "VCENTER_DISCOVERY", targetDev, "VMware-Discovery", System.currentTimeMillis());
        }
        return Boolean.TRUE;
    }

    /**
     * Copies every default VwEventTemplate row into VwEventMapping for this server, keeping its
     * EVENT_ID and SEVERITY. The vCenter id is looked up from the parent MO name, and nothing is
     * added when none is found. Any failure is printed and swallowed, so the run continues.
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
            // The add runs even when no default rows were found, with an empty DataObject.
            MickeyLiteUtil.getPersistence().add(eventsMapDO);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the list of hosts and VMs to hand to VMManagerDiscoveryHdlr and checks host UUIDs for
     * duplicates. A host is sent unless its stored mapping already has a MOID other than -4. A VM
     * is sent when it is in the selection. With no selection, it is sent when the discovery type
     * is 2, auto VM discovery is on and the stored MOID is missing or -4. Stored rows are loaded
     * only when the server row is already persisted.
     */
    private void initiateBulkVMwareMODiscovery(Map<String, Map<String, VwEntityObject>> entObjects, String targetDev) throws Exception {

        List<Map> discoverDevices = new ArrayList<Map>(10);
        Map<String, VwEntityObject> hostSystems = entObjects.get("HostSystem"); //No I18N
        List<String> chkHostUuids =  new ArrayList<String>();
        if (hostSystems != null && !hostSystems.isEmpty()) {
            DataObject existHostDO = null;
                // Stored host rows are read only for a persisted server id. With a pending id,
                // every host counts as unregistered and is sent for discovery.
                if (!isUniqueValueGenerator(vCenterIdObj)) {
                    existHostDO = VMwareDBUtil.getInstance().getVCenterHostPropsDO((Long) vCenterIdObj);
                }
                Iterator hostIter = hostSystems.values().iterator();
                while (hostIter.hasNext()) {
                    VwHostSystemObject hostObj = (VwHostSystemObject) hostIter.next();
                    // The first repeated UUID raises an error event, worded for discovery or for
                    // inventory update depending on the discovery type, and sets stopDiscovery.
                    // Example: hosts with UUIDs u1, u2 and u1 record u1 and u2; the third raises
                    // the event, and every host after it is skipped by the continue below.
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
                    // Hosts are matched to stored rows by the uuid property, then to their
                    // VwENTITYMOMAPPING row to read the MOID.
                    String uuid = (String) hostObj.getMObjectProperties().get("uuid");
                    Long moidVal = null;
                    if (existHostDO != null && !existHostDO.isEmpty()) {
                        Criteria uuidCrit = new Criteria(new Column("VwHOSTPROPS", "UUID"), uuid, QueryConstants.EQUAL);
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
        // The selection is a comma-separated list of VM MOR ids, and each piece is trimmed before
        // use.
        String selVMsForDisc = VMDiscoveryStatus.getInstance().getSelectedVMRefs(targetDev);
        if (selVMsForDisc != null) {
            String[] vmReferences = APIUtil.getInstance().trimArray(selVMsForDisc.split(","));
            vmReferencesList = Arrays.asList(vmReferences);
        }
        // With discovery type 1 and nothing selected, no VM is discovered; this branch only logs.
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
                        // VMs lacking uuid or instanceUuid are not considered for discovery, in
                        // line with the VM pass, which also skips them.
                        if (!props.containsKey("uuid") || !props.containsKey("instanceUuid")) {//No I18N
                            continue;
                        }
                        String uuid = (String) props.get("uuid");//No I18N
                        String iUuid = (String) props.get("instanceUuid");//No I18N
                        Long moidVal = null;
                        if (existVMDO != null && !existVMDO.isEmpty()) {
                            Criteria uuidCrit = new Criteria(new Column("VwVMProps", "UUID"), uuid, QueryConstants.EQUAL);//No I18N
                            Criteria iUuidCrit = new Criteria(new Column("VwVMProps", "INSTANCE_UUID"), iUuid, QueryConstants.EQUAL);//No I18N
                            // A stored VM matches only when both uuid and instance UUID are equal.
                            Iterator existVMIter = existVMDO.getRows("VwVMProps", uuidCrit.and(iUuidCrit));//No I18N
                            if (existVMIter.hasNext()) {
                                Row eVMRow = existVMDO.getRow("VwENTITYMOMAPPING", (Row) existVMIter.next());//No I18N
                                moidVal = (Long) eVMRow.get("MOID");
                            }
                        }
                        boolean discVM = Boolean.FALSE;
                        // A non-empty selection decides on its own. Auto discovery is only
                        // consulted when nothing was selected.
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
        // When a duplicate host stopped discovery, nothing is sent, including the devices
        // collected before the duplicate was found.
        if(!stopDiscovery){
            VMManagerDiscoveryHdlr.getInstance().discoverHostAndVms(discoverDevices, targetDev);
        }
    }

    /**
     * Finds the server's VwVCENTERPROPS row by parent MOID and either adds it or queues an update
     * of all its columns. A new row is added through persistence at once, not through vmwareDO, so
     * its VCENTER_ID exists before the type passes need it. For an existing row, vCenterIdObj
     * becomes the stored id and the update and delete lists are swapped for mutable ones. Both
     * paths refresh displayNameAsEntityName and raiseEntityAlerts from VMDiscoveryStatus.
     */
    private void updateVCenterDetails(final Map serverAboutInfo) throws Exception {
        
        final Long serverMoid = VMDiscoveryStatus.getInstance().getParentMOID((String)serverAboutInfo.get("dnsName"));
        String instUuid = (String)serverAboutInfo.get("instanceUuid");
        Long vcId = null;
        final DataObject vcDO = VMwareDBUtil.getInstance().getVCenterPropsDO(serverMoid);
        // Only the first VwVCENTERPROPS row is read; vcId stays null when there is none.
        if(vcDO != null && !vcDO.isEmpty()) {
            final Iterator vcDOIter = vcDO.getRows("VwVCENTERPROPS");
            if(vcDOIter.hasNext()) {
                final Row vCenterRow = (Row)vcDOIter.next();
                vcId = (Long)vCenterRow.get("VCENTER_ID");
            }
        }
        // The type string sets discServerESX. For a standalone host, the instance UUID stored is
        // replaced by the parent MO name. The host pass of another vCenter later compares this
        // value with the MO names of the hosts it discovers.
        final String discServerType = VMDiscoveryStatus.getInstance().getDiscoveryServerType(targetDev);
        if(discServerType.equals("vCenter")) {
            discServerESX = Boolean.FALSE;
        }else if(discServerType.equals("HostSystem")) {
            discServerESX = Boolean.TRUE;
            instUuid = VMDiscoveryStatus.getInstance().getParentMOName(targetDev); // Instance UUID of this stand alone host system.
        }
        if(vcId == null) { // add this vCenter info
            final Row vCenterProps = new Row("VwVCENTERPROPS");
            vCenterProps.set("INSTANCE_UUID",instUuid);
            vCenterProps.set("MOID",serverMoid);
            vCenterProps.set("VCENTER_OS",(String)serverAboutInfo.get("osType"));
            vCenterProps.set("VCENTER_BUILD_NUMBER",(String)serverAboutInfo.get("build"));
            vCenterProps.set("VCENTER_VERSION", (String)serverAboutInfo.get("version"));
            vCenterProps.set("VCENTER_VENDOR", (String)serverAboutInfo.get("vendor"));
            vCenterProps.set("VCENTER_APITYPE", (String)serverAboutInfo.get("apiType"));
            vCenterProps.set("VCENTER_APIVERSION", (String)serverAboutInfo.get("apiVersion"));
            vCenterProps.set("PRODUCT_TYPE",(String)serverAboutInfo.get("productLineId"));
            vCenterProps.set("SCAN_INTERVAL",VMDiscoveryStatus.getInstance().getInventoryUpdtInterval(targetDev));
            vCenterProps.set("LAST_UPDATED_TIME",lstUpdtTime);
            // vm displayname as entityname
            displayNameAsEntityName = VMDiscoveryStatus.getInstance().getDisplayNameAsEntityName(targetDev);
            vCenterProps.set("DISPLAYNAME_AS_ENTITYNAME",displayNameAsEntityName);
            raiseEntityAlerts = VMDiscoveryStatus.getInstance().getRaiseEntityAlerts(targetDev);
            vCenterProps.set("RAISE_ENTITY_ALERTS",raiseEntityAlerts);
            
            final DataObject vCenterDO = new WritableDataObject();
            vCenterDO.addRow(vCenterProps);
            MickeyLiteUtil.getPersistence().add(vCenterDO);
            // When the server role is 2, the added row is also forwarded through MonitorNotifier
            // with the code 378 used for every write in this class.
            if(NmsUtil.getServerRole() == 2) {
                MonitorNotifier.sendData(vCenterDO,378);
            }
            // Read back after the add. The type passes test it with isUniqueValueGenerator before
            // casting it to Long.
            vCenterIdObj = vCenterProps.get("VCENTER_ID");
        }
        else {
            final UpdateQueryImpl updateQry = new UpdateQueryImpl("VwVCENTERPROPS");
            final Criteria serverCrit = new Criteria(new Column("VwVCENTERPROPS", "VCENTER_ID"), vcId, QueryConstants.EQUAL);
            updateQry.setCriteria(serverCrit);
            updateQry.setUpdateColumn("INSTANCE_UUID",instUuid);
            updateQry.setUpdateColumn("VCENTER_OS",(String)serverAboutInfo.get("osType"));
            updateQry.setUpdateColumn("VCENTER_BUILD_NUMBER",(String)serverAboutInfo.get("build"));
            updateQry.setUpdateColumn("VCENTER_VERSION", (String)serverAboutInfo.get("version"));
            updateQry.setUpdateColumn("VCENTER_VENDOR", (String)serverAboutInfo.get("vendor"));
            updateQry.setUpdateColumn("VCENTER_APITYPE", (String)serverAboutInfo.get("apiType"));
            updateQry.setUpdateColumn("VCENTER_APIVERSION", (String)serverAboutInfo.get("apiVersion"));
            updateQry.setUpdateColumn("PRODUCT_TYPE",(String)serverAboutInfo.get("productLineId"));
            updateQry.setUpdateColumn("SCAN_INTERVAL",VMDiscoveryStatus.getInstance().getInventoryUpdtInterval(targetDev));
            updateQry.setUpdateColumn("LAST_UPDATED_TIME",lstUpdtTime);
            // vm displayname as entityname
            displayNameAsEntityName = VMDiscoveryStatus.getInstance().getDisplayNameAsEntityName(targetDev);
            updateQry.setUpdateColumn("DISPLAYNAME_AS_ENTITYNAME",displayNameAsEntityName);
            raiseEntityAlerts = VMDiscoveryStatus.getInstance().getRaiseEntityAlerts(targetDev);
            updateQry.setUpdateColumn("RAISE_ENTITY_ALERTS",raiseEntityAlerts);
            
            vCenterIdObj = vcId;
            // The lists are created fresh here, so anything queued before this call is dropped;
            // this call therefore comes before every type pass.
            updateQueriesList = new LinkedList<UpdateQueryImpl>();
            deleteQueryList = new LinkedList<Criteria>();
            updateQueriesList.add(updateQry);
        }
    }
    
    /**
     * Stores datacenters with their network and datastore counts and their status. Stored rows for
     * this vCenter are loaded and cloned, their ids are listed, and each collected datacenter is
     * matched by MOR id. A new one gets a mapping row and a VwDATACENTERPROPS row in vmwareDO. A
     * stored one leaves the id list, gets a name update query if renamed and has its clone row
     * edited. Example: with stored ids 11 and 12 and only 11 reported, ENTITY_ID 12 is queued for
     * deletion.
     */
    private void updateDatacenterEntities(final Map<String, VwEntityObject> dcObjects) throws Exception {
        DataObject datacenterDO = null;
        DataObject datacenterCloneDO = null;
        List<Long> existDCList = Collections.EMPTY_LIST;
        // With a pending server id nothing can be stored yet, so the lookup is skipped.
        // existDCList then stays the immutable empty list, which this path only reads.
        if( !(isUniqueValueGenerator(vCenterIdObj)) ) {
            datacenterDO = VMwareDBUtil.getInstance().getVCenterDatacenterPropsDO((Long)vCenterIdObj);
            existDCList = new ArrayList<Long>(5);
            if(datacenterDO != null && !datacenterDO.isEmpty()) {
                // The clone is edited while the original stays as loaded, so the later diff yields
                // only the changed rows.
                datacenterCloneDO = (DataObject)datacenterDO.clone();
                final Iterator it = datacenterDO.getRows("VwDATACENTERPROPS");
                while(it.hasNext()) {
                    final Object id = ((Row)it.next()).get("DATACENTER_ID");
                    existDCList.add((Long)id);
                }
            }
        }
        final Iterator dcObjIterator = dcObjects.keySet().iterator();
        // dcObj morId is ENTITY_REFID in VwENTITYMOMAPPING table and dcId is ENTITY_ID.
        while(dcObjIterator.hasNext()) {
            final String morId = (String)dcObjIterator.next();
            final VwDatacenterObject dcObject = (VwDatacenterObject)dcObjects.get(morId);
            final String dcStatus = dcObject.getEntityStatus();
            Object dcIdObj = null;
            String dcName = null;
            Row entRow = null;
            if(datacenterDO != null && !datacenterDO.isEmpty()) {
                final Criteria morCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_REFID"), (Object)morId, QueryConstants.EQUAL);
                final Iterator dcIter = datacenterDO.getRows("VwENTITYMOMAPPING", morCrit);
                // If several mapping rows share the MOR id, the last one read is used.
                while(dcIter.hasNext()) {
                    entRow = (Row)dcIter.next();
                    dcIdObj = entRow.get("ENTITY_ID");
                    dcName = (String)entRow.get("ENTITY_NAME");
                }
            }
            // The counts are list sizes and stay 0 when a list is empty.
            int noOfNets = 0;
            int noOfDatastores = 0;
            if(!dcObject.getNetworkMORList().isEmpty()) {
                noOfNets = dcObject.getNetworkMORList().size();
            }
            if(!dcObject.getDatastoreMORList().isEmpty()) {
                noOfDatastores = dcObject.getDatastoreMORList().size();
            }
            if(dcIdObj == null) {
                dcIdObj = this.updateEntityMOMappingTable(morId, dcObject);
                // A null id means building the mapping row threw. The datacenter is then left out,
                // and its default folders are not collected either.
                if(dcIdObj == null) {
                    continue;
                }
                final Row dcProps = new Row("VwDATACENTERPROPS");
                dcProps.set("DATACENTER_ID",dcIdObj);
                dcProps.set("NO_OF_NETWORKS",noOfNets);
                dcProps.set("NO_OF_DATASTORES",noOfDatastores);
                dcProps.set("STATUS",dcStatus);
                vmwareDO.addRow(dcProps);
            }
            else {
                existDCList.remove((Long)dcIdObj);
                // A rename is written as a separate update query on VwENTITYMOMAPPING; the props
                // table is updated through the clone diff.
                if(dcName == null || !dcName.equals(dcObject.getEntityName())) {
                    final UpdateQueryImpl entUpdt = new UpdateQueryImpl("VwENTITYMOMAPPING");
                    final Criteria dcCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Object)(Long)dcIdObj, QueryConstants.EQUAL);
                    entUpdt.setCriteria(dcCrit);
                    entUpdt.setUpdateColumn("ENTITY_NAME", (Object)dcObject.getEntityName());
                    updateQueriesList.add(entUpdt);
                }
                final Criteria dcCrit = new Criteria(new Column("VwDATACENTERPROPS", "DATACENTER_ID"), (Object)(Long)dcIdObj, QueryConstants.EQUAL);
                // The props row is fetched from the clone by DATACENTER_ID, so the edits do not
                // touch the original used for the diff.
                final Row upRow = datacenterCloneDO.getRow("VwDATACENTERPROPS", dcCrit);
                upRow.set("NO_OF_NETWORKS",noOfNets);
                upRow.set("NO_OF_DATASTORES",noOfDatastores);
                upRow.set("STATUS",dcStatus);
                datacenterCloneDO.updateRow(upRow);
                // New datacenters get their parent and id recorded by updateEntityMOMappingTable.
                // Stored ones are recorded here so the parent pass and later types can find them.
                entityMORVsParentMap.put(morId, dcObject.getParentMORId());
                entityMORVsIdMap.put(morId, dcIdObj);
            }
            final List<String> defaultFolders = dcObject.getDefaultFolderMORList();
            vCenterDefFolders.addAll(defaultFolders);
        }
        if(datacenterCloneDO != null && !datacenterCloneDO.isEmpty()) {
            final DataObject diffdcDO = datacenterDO.diff(datacenterCloneDO);
            if(diffdcDO != null && !diffdcDO.isEmpty()) {
                vmwareUpdateDO.merge(diffdcDO);
            }
        }
        // Ids still in the list were not reported in this run, so one delete criterion per id is
        // queued on VwENTITYMOMAPPING.
        this.addToDeleteQueryList(existDCList, "VwENTITYMOMAPPING", "ENTITY_ID");
    }
    
    /**
     * Stores folders like datacenters but keeps no counts. For a stored folder only a rename on
     * VwENTITYMOMAPPING is queued, and VwFOLDERPROPS rows are written only for new folders. The
     * folder type is therefore decided once, at creation, from the default-folder list and the
     * parent MOR id.
     */
    private void updateFolderEntities(final Map<String, VwEntityObject> folderObjects) throws Exception {
        DataObject folderDO = null;
        List<Long> existFolderList = Collections.EMPTY_LIST;
        if( !(isUniqueValueGenerator(vCenterIdObj)) ) {
            folderDO = VMwareDBUtil.getInstance().getVCenterFolderPropsDO((Long)vCenterIdObj);
            existFolderList = new ArrayList<Long>(10);
            if(folderDO != null && !folderDO.isEmpty()) {
                final Iterator it = folderDO.getRows("VwFOLDERPROPS");
                while(it.hasNext()) {
                    final Object id = ((Row)it.next()).get("FOLDER_ID");
                    existFolderList.add((Long)id);
                }
            }
        }
        // folderObj morId is ENTITY_REFID in VwENTITYMOMAPPING table and FolderId is ENTITY_ID.
        final Iterator folderObjIter = folderObjects.keySet().iterator();
        while(folderObjIter.hasNext()) {
            final String morId = (String)folderObjIter.next();
            final VwFolderObject folderObject = (VwFolderObject)folderObjects.get(morId);
            final String folderStatus = folderObject.getEntityStatus();
            Object folderIdObj = null;
            String folderName = null;
            Row entRow = null;
            // A folder reported without a name is logged and skipped, so no mapping row is created
            // for it.
            if(folderObject != null && folderObject.getEntityName() == null) {
                if(existFolderList.contains((Long)folderIdObj)) {
                    existFolderList.remove((Long)folderIdObj);
                }
                VirtualLogger.printLog(1,"Folder Name is null for "+morId+" under "+targetDev+".... so skipping this entry");
                continue;
            }
            if(folderDO != null && !folderDO.isEmpty()) {
                final Criteria morCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_REFID"), (Object)morId, QueryConstants.EQUAL);
                final Iterator dcIter = folderDO.getRows("VwENTITYMOMAPPING", morCrit);
                // Unlike the datacenter pass, only the first mapping row with this MOR id is used.
                if(dcIter.hasNext()) {
                    entRow = (Row)dcIter.next();
                    folderIdObj = entRow.get("ENTITY_ID");
                    folderName = (String)entRow.get("ENTITY_NAME");
                }
            }
            if(folderIdObj == null) {
                folderIdObj = this.updateEntityMOMappingTable(morId, folderObject);
                if(folderIdObj == null) {
                    continue;
                }
                final Row folderProps = new Row("VwFOLDERPROPS");
                folderProps.set("FOLDER_ID",folderIdObj);
                // Example: a folder that a datacenter lists as default, or the root folder with no
                // parent, is DEFAULT; a folder that has a parent and is not in that list is
                // USER_CREATED.
                if(!vCenterDefFolders.contains(morId) && folderObject.getParentMORId() != null) { //If it has a parent and also doesnt have in default list.
                    folderProps.set("FOLDER_TYPE", "USER_CREATED");
                }
                else {
                    folderProps.set("FOLDER_TYPE", "DEFAULT");
                }
                folderProps.set("STATUS",folderStatus);
                vmwareDO.addRow(folderProps);
            }
            else {
                existFolderList.remove((Long)folderIdObj);
                if(folderName == null || !folderName.equals(folderObject.getEntityName())) {
                    final UpdateQueryImpl entUpdt = new UpdateQueryImpl("VwENTITYMOMAPPING");
                    final Criteria fCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Object)(Long)folderIdObj, QueryConstants.EQUAL);
                    entUpdt.setCriteria(fCrit);
                    entUpdt.setUpdateColumn("ENTITY_NAME", (Object)folderObject.getEntityName());
                    updateQueriesList.add(entUpdt);
                }

                if(folderObject.getParentMORId() != null) {
                    entityMORVsParentMap.put(morId, folderObject.getParentMORId());
                }
                else {
                    entityMORVsParentMap.put(morId, morId); //Rootfolder case.
                }
                // Recorded here for stored folders only; new ones are recorded by
                // updateEntityMOMappingTable.
                entityMORVsIdMap.put(morId, folderIdObj);
            }
        }
        this.addToDeleteQueryList(existFolderList, "VwENTITYMOMAPPING", "ENTITY_ID");
    }
    
    /**
     * Stores clusters and standalone compute resources with network, datastore and host counts,
     * CPU and memory totals, effective values, DRS and HA flags, and status. It follows the
     * datacenter pattern. New ones get a mapping row and a VwCLUSTERPROPS row, stored ones get a
     * rename query and an edited clone row, and unreported ids are deleted.
     */
    private void updateClusterEntities(final Map<String, VwEntityObject> clusterObjects) throws Exception {
        DataObject clusterDO = null;
        DataObject clusterCloneDO = null;
        List<Long> existClusterList = Collections.EMPTY_LIST;
        if( !(isUniqueValueGenerator(vCenterIdObj)) ) {
            clusterDO = VMwareDBUtil.getInstance().getVCenterClusterPropsDO((Long)vCenterIdObj);
            existClusterList = new ArrayList<Long>(10);
            if(clusterDO != null && !clusterDO.isEmpty()) {
                clusterCloneDO = (DataObject)clusterDO.clone();
                final Iterator it = clusterDO.getRows("VwCLUSTERPROPS");
                while(it.hasNext()) {
                    final Long id = (Long)((Row)it.next()).get("CLUSTER_ID");
                    existClusterList.add(id);
                }
            }
        }
        final Iterator clusterObjIter = clusterObjects.keySet().iterator();
        while(clusterObjIter.hasNext()) {
            final String morId = (String)clusterObjIter.next();
            final VwClusterObject clusterObj = (VwClusterObject)clusterObjects.get(morId);
            clusterObj.getEntityStatus();
            Object clusterIdObj = null;
            String clusterName = null;
            Row entRow = null;
            if(clusterDO != null && !clusterDO.isEmpty()) {
                final Criteria morCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_REFID"), (Object)morId, QueryConstants.EQUAL);
                final Iterator dcIter = clusterDO.getRows("VwENTITYMOMAPPING", morCrit);
                while(dcIter.hasNext()) {
                    entRow = (Row)dcIter.next();
                    clusterIdObj = entRow.get("ENTITY_ID");
                    clusterName = (String)entRow.get("ENTITY_NAME");
                }
            }
            int noOfNets = 0;
            int noOfDatastores = 0;
            int noOfHosts = 0;
            if(!clusterObj.getNetworkMORList().isEmpty()) {
                noOfNets = clusterObj.getNetworkMORList().size();
            }
            if(!clusterObj.getDatastoreMORList().isEmpty()) {
                noOfDatastores = clusterObj.getDatastoreMORList().size();
            }
            if(!clusterObj.getHostSystemMORList().isEmpty()) {
                noOfHosts = clusterObj.getHostSystemMORList().size();
            }
            // The property values are cast to Integer, Long or Boolean as collected; a missing key
            // leaves the column null.
            final Map props = clusterObj.getMObjectProperties();
            if(clusterIdObj == null) {
                clusterIdObj = this.updateEntityMOMappingTable(morId, clusterObj);
                if(clusterIdObj == null) {
                    continue;
                }
                final Row clusterProps = new Row("VwCLUSTERPROPS");
                clusterProps.set("CLUSTER_ID",clusterIdObj);
                clusterProps.set("NO_OF_NETWORKS",noOfNets);
                clusterProps.set("NO_OF_DATASTORES",noOfDatastores);
                clusterProps.set("NO_OF_HOSTS",noOfHosts);
                clusterProps.set("TOTAL_CPU_GHZ",(Integer)props.get("totalCpu"));
                clusterProps.set("TOTAL_MEMORY_GB",(Long)props.get("totalMemory"));
                clusterProps.set("EFFECTIVE_CPU",(Integer)props.get("effectiveCpu"));
                clusterProps.set("EFFECTIVE_MEMORY",(Long)props.get("effectiveMemory"));
                clusterProps.set("DRS_ENABLED",(Boolean)props.get("drsEnabled"));
                clusterProps.set("DAS_ENABLED",(Boolean)props.get("dasEnabled"));
                clusterProps.set("STATUS",clusterObj.getEntityStatus());
                vmwareDO.addRow(clusterProps);
            }
            else {
                if(clusterName == null || !clusterName.equals(clusterObj.getEntityName())) {
                    final UpdateQueryImpl entUpdt = new UpdateQueryImpl("VwENTITYMOMAPPING");
                    final Criteria dcCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Object)(Long)clusterIdObj, QueryConstants.EQUAL);
                    entUpdt.setCriteria(dcCrit);
                    entUpdt.setUpdateColumn("ENTITY_NAME", (Object)clusterObj.getEntityName());
                    updateQueriesList.add(entUpdt);
                }
                existClusterList.remove((Long)clusterIdObj);
                // The clone row is found by CLUSTER_ID and every column is overwritten; only
                // actual changes survive the diff.
                final Criteria entCrit = new Criteria(new Column("VwCLUSTERPROPS", "CLUSTER_ID"), (Object)(Long)clusterIdObj, QueryConstants.EQUAL);
                final Row upRow = clusterCloneDO.getRow("VwCLUSTERPROPS", entCrit);
                upRow.set("NO_OF_NETWORKS", noOfNets);
                upRow.set("NO_OF_DATASTORES", noOfDatastores);
                upRow.set("NO_OF_HOSTS", noOfHosts);
                upRow.set("TOTAL_CPU_GHZ", (Integer)props.get("totalCpu"));
                upRow.set("TOTAL_MEMORY_GB", (Long)props.get("totalMemory"));
                upRow.set("EFFECTIVE_CPU", (Integer)props.get("effectiveCpu"));
                upRow.set("EFFECTIVE_MEMORY", (Long)props.get("effectiveMemory"));
                upRow.set("DRS_ENABLED", (Boolean)props.get("drsEnabled"));
                upRow.set("DAS_ENABLED", (Boolean)props.get("dasEnabled"));
                upRow.set("STATUS", clusterObj.getEntityStatus());
                clusterCloneDO.updateRow(upRow);
                entityMORVsParentMap.put(morId, clusterObj.getParentMORId());
                entityMORVsIdMap.put(morId, clusterIdObj);
            }
        }
        if(clusterCloneDO != null && !clusterCloneDO.isEmpty()) {
            final DataObject diffclDO = clusterDO.diff(clusterCloneDO);
            if(diffclDO != null && !diffclDO.isEmpty()) {
                vmwareUpdateDO.merge(diffclDO);
            }
        }
        this.addToDeleteQueryList(existClusterList, "VwENTITYMOMAPPING", "ENTITY_ID");
    }
    
    /**
     * Stores resource pools with their VM and sub-pool counts, CPU and memory reservations,
     * limits, overhead limits, expandability and status. It uses the same load, match-by-MOR-id,
     * clone and diff steps as the other container passes.
     */
    private void updateResourcePoolEntities(Map<String, VwEntityObject> hostObjects) throws Exception {
    	DataObject hostDO= null ;
    	DataObject hostCloneDO = null ; 
        List<Long> existHostList = Collections.EMPTY_LIST;
        if (!isUniqueValueGenerator(vCenterIdObj)) {
            hostDO = VMwareDBUtil.getInstance().getVCenterPoolPropsDO((Long) vCenterIdObj);
            existHostList = new ArrayList<Long>(10);
            if (hostDO != null && !hostDO.isEmpty()) {
            	hostCloneDO = (DataObject) hostDO.clone(); // copy to diff against after the updates
                Iterator it = hostDO.getRows("VwRESOURCEPOOLPROPS");
            	while (it.hasNext()) {
                    Object id = ((Row) it.next()).get("POOL_ID");
                    existHostList.add((Long)id);
                }
            }
        }
        Iterator hostObjIter = hostObjects.keySet().iterator();
        while (hostObjIter.hasNext()) {
            String morId = (String) hostObjIter.next();
            VwResourcePoolObject hostObj = (VwResourcePoolObject) hostObjects.get(morId);
            hostObj.getEntityStatus();
            Object hostIdObj= null;
            String hostName = null;
            if (hostDO != null && !hostDO.isEmpty()) {
                Criteria morCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_REFID"), morId, QueryConstants.EQUAL);
                Iterator hostIter = hostDO.getRows("VwENTITYMOMAPPING", morCrit);
                
                if (hostIter.hasNext()) {
                    Row entRow = (Row) hostIter.next();
                    hostIdObj = entRow.get("ENTITY_ID");
                    hostName = (String) entRow.get("ENTITY_NAME");
                }
            }   
            int noOfSubpools = 0;
			int noOfVMs = 0;
			
			// These counts are used only on the update path. A new row sets the two count columns
			// only when the lists are non-empty and otherwise leaves them unset.
			if(! (hostObj.getResourcePoolMORList().isEmpty()) )	 {
				noOfSubpools = hostObj.getResourcePoolMORList().size();
			}
			
			if(! (hostObj.getVirtualMachineMORList().isEmpty()) )	 {
				noOfVMs = hostObj.getVirtualMachineMORList().size();
			}
			
            Map props = hostObj.getMObjectProperties();
            
            if (hostIdObj == null) {
                hostIdObj = updateEntityMOMappingTable(morId, hostObj);
                if (hostIdObj == null) {
                    continue;
                }
                Row hostProps = null;
                hostProps = new Row("VwRESOURCEPOOLPROPS");
                hostProps.set("POOL_ID", hostIdObj);
       
                if (!hostObj.getVirtualMachineMORList().isEmpty()) {
                	hostProps.set("NO_OF_VMS", hostObj.getVirtualMachineMORList().size());
                }
                if (!hostObj.getResourcePoolMORList().isEmpty()) {
                	hostProps.set("NO_OF_SUBPOOLS",hostObj.getResourcePoolMORList().size());
                }
                hostProps.set("CPU_RESERVED",(Long) props.get("cpuReservation"));
				hostProps.set("CPU_EXPANDABLE",(Boolean) props.get("cpuExpandable"));
				hostProps.set("CPU_LIMIT",(Long) props.get("cpuLimit"));
				hostProps.set("CPU_OVERHEAD_LIMIT",(Long) props.get("cpuOverheadLimit"));
				hostProps.set("MEM_RESERVED",(Long) props.get("memReservation"));
				hostProps.set("MEM_EXPANDABLE",(Boolean) props.get("memExpandable"));	
				hostProps.set("MEM_LIMIT",(Long) props.get("memLimit"));
				hostProps.set("MEM_OVERHEAD_LIMIT",(Long) props.get("memOverheadLimit"));
				hostProps.set("STATUS", hostObj.getEntityStatus());
                vmwareDO.addRow(hostProps);
            }
            else {
                if (hostName == null || !hostName.equals(hostObj.getEntityName())) {
                    UpdateQueryImpl entUpdt = new UpdateQueryImpl("VwENTITYMOMAPPING");
                    Criteria entCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Long) hostIdObj, QueryConstants.EQUAL);
                    entUpdt.setCriteria(entCrit);
                    entUpdt.setUpdateColumn("ENTITY_NAME", hostObj.getEntityName());
                    updateQueriesList.add(entUpdt);
                }              
                existHostList.remove((Long)hostIdObj);
                Criteria entCrit = new Criteria(new Column("VwRESOURCEPOOLPROPS","POOL_ID"), (Long)hostIdObj, QueryConstants.EQUAL);
                // The clone copy is edited so that the later diff against the loaded rows carries
                // only the changed columns.
                Row upRow = hostCloneDO.getRow("VwRESOURCEPOOLPROPS", entCrit);
                
                upRow.set("NO_OF_VMS", noOfVMs);
                upRow.set("NO_OF_SUBPOOLS", noOfSubpools);
                upRow.set("CPU_RESERVED",(Long) props.get("cpuReservation"));
				upRow.set("CPU_EXPANDABLE",(Boolean) props.get("cpuExpandable"));
				upRow.set("CPU_LIMIT",(Long) props.get("cpuLimit"));
				upRow.set("CPU_OVERHEAD_LIMIT",(Long) props.get("cpuOverheadLimit"));
				upRow.set("MEM_RESERVED",(Long) props.get("memReservation"));
				upRow.set("MEM_EXPANDABLE",(Boolean) props.get("memExpandable"));	
				upRow.set("MEM_LIMIT",(Long) props.get("memLimit"));
				upRow.set("MEM_OVERHEAD_LIMIT",(Long) props.get("memOverheadLimit"));
				upRow.set("STATUS", hostObj.getEntityStatus());
                hostCloneDO.updateRow(upRow);
                
                entityMORVsParentMap.put(morId, hostObj.getParentMORId());
                entityMORVsIdMap.put(morId, hostIdObj);
            }
        }
        // A diff is computed only when stored pools existed; new pools go through vmwareDO.
        if (hostCloneDO != null && !hostCloneDO.isEmpty()) {                
                DataObject diffpoolDO = hostDO.diff(hostCloneDO);
                if (diffpoolDO != null && !diffpoolDO.isEmpty()) {
                    vmwareUpdateDO.merge(diffpoolDO);
                }
        }
        addToDeleteQueryList(existHostList, "VwENTITYMOMAPPING", "ENTITY_ID");
    }
    
    /**
     * Stores vApps with their state, suspended flag and instance UUID, plus the same CPU and
     * memory settings as pools. It follows the container pattern of matching by MOR id, editing a
     * clone and queueing deletes for unreported ids.
     */
    private void updateVirtualAppProperties(Map<String, VwEntityObject> poolObjects) throws Exception {
    	DataObject poolDO= null ;
    	DataObject vAppCloneDO = null ; 
        List<Long> existPoolList = Collections.EMPTY_LIST;
        if (!isUniqueValueGenerator(vCenterIdObj)) {
            poolDO = VMwareDBUtil.getInstance().getVCenterVAppPropsDO((Long) vCenterIdObj);
            
            existPoolList = new ArrayList<Long>(10);
            if (poolDO != null && !poolDO.isEmpty()) {
            	vAppCloneDO = (DataObject) poolDO.clone(); // copy to diff against after the updates
                Iterator it = poolDO.getRows("VwVirtualAppProps");
            	while (it.hasNext()) {
                    Object id = ((Row) it.next()).get("VAPP_ID");
                    existPoolList.add((Long)id);
                }
            }
        }
        Iterator poolObjIter = poolObjects.keySet().iterator();
        while (poolObjIter.hasNext()) {
            String morId = (String) poolObjIter.next();
            VwVAppObject poolObj = (VwVAppObject) poolObjects.get(morId);
            poolObj.getEntityStatus();
            Object poolIdObj = null; 
            String poolName = null;
            if (poolDO != null && !poolDO.isEmpty()) {
                Criteria morCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_REFID"), morId, QueryConstants.EQUAL);
                Iterator poolIter = poolDO.getRows("VwENTITYMOMAPPING", morCrit);
                if (poolIter.hasNext()) {
                    Row entRow = (Row) poolIter.next();
                    poolIdObj = entRow.get("ENTITY_ID");
                    poolName = (String) entRow.get("ENTITY_NAME");
                }
            }                     
            Map props = poolObj.getMObjectProperties();
            if (poolIdObj == null) {
                poolIdObj = updateEntityMOMappingTable(morId, poolObj);
                if (poolIdObj == null) {
                    continue;
                }
                Row poolProps = null;
                poolProps = new Row("VwVirtualAppProps");
                poolProps.set("VAPP_ID", poolIdObj);
                poolProps.set("VAPP_STATE",(String) props.get("vAppState"));
                poolProps.set("SUSPENDED",(Boolean) props.get("suspended"));
                poolProps.set("INSTANCE_UUID",(String) props.get("instanceUuid"));
                poolProps.set("CPU_RESERVED",(Long) props.get("cpuReservation"));
                poolProps.set("CPU_EXPANDABLE",(Boolean) props.get("cpuExpandable"));
                poolProps.set("CPU_LIMIT",(Long) props.get("cpuLimit"));
                poolProps.set("CPU_OVERHEAD_LIMIT",(Long) props.get("cpuOverheadLimit"));
                poolProps.set("MEM_RESERVED",(Long) props.get("memReservation"));
                poolProps.set("MEM_EXPANDABLE",(Boolean) props.get("memExpandable"));	
                poolProps.set("MEM_LIMIT",(Long) props.get("memLimit"));
                poolProps.set("MEM_OVERHEAD_LIMIT",(Long) props.get("memOverheadLimit"));
                poolProps.set("STATUS", poolObj.getEntityStatus());
                vmwareDO.addRow(poolProps);
            }
            else {
                if (poolName == null || !poolName.equals(poolObj.getEntityName())) {
                    UpdateQueryImpl entUpdt = new UpdateQueryImpl("VwENTITYMOMAPPING");
                    Criteria entCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Long) poolIdObj, QueryConstants.EQUAL);
                    entUpdt.setCriteria(entCrit);
                    entUpdt.setUpdateColumn("ENTITY_NAME", poolObj.getEntityName());
                    updateQueriesList.add(entUpdt);
                }
                existPoolList.remove((Long)poolIdObj);
                Criteria entCrit = new Criteria(new Column("VwVirtualAppProps","VAPP_ID"), (Long)poolIdObj, QueryConstants.EQUAL);
                Row upRow = vAppCloneDO.getRow("VwVirtualAppProps", entCrit);
                upRow.set("VAPP_STATE",(String) props.get("vAppState"));
                upRow.set("SUSPENDED",(Boolean) props.get("suspended"));
                upRow.set("INSTANCE_UUID",(String) props.get("instanceUuid"));
                upRow.set("CPU_RESERVED",(Long) props.get("cpuReservation"));
                upRow.set("CPU_EXPANDABLE",(Boolean) props.get("cpuExpandable"));
                upRow.set("CPU_LIMIT",(Long) props.get("cpuLimit"));
                upRow.set("CPU_OVERHEAD_LIMIT",(Long) props.get("cpuOverheadLimit"));
                upRow.set("MEM_RESERVED",(Long) props.get("memReservation"));
                upRow.set("MEM_EXPANDABLE",(Boolean) props.get("memExpandable"));	
                upRow.set("MEM_LIMIT",(Long) props.get("memLimit"));
                upRow.set("MEM_OVERHEAD_LIMIT",(Long) props.get("memOverheadLimit"));
                upRow.set("STATUS", poolObj.getEntityStatus());
                vAppCloneDO.updateRow(upRow);
                entityMORVsParentMap.put(morId, poolObj.getParentMORId());
                entityMORVsIdMap.put(morId, poolIdObj);
            }
        }
        if (vAppCloneDO != null && !vAppCloneDO.isEmpty()) {
                DataObject diffvAppDO = poolDO.diff(vAppCloneDO);
                if (diffvAppDO != null && !diffvAppDO.isEmpty()) {
                    vmwareUpdateDO.merge(diffvAppDO);
                }
        }
        addToDeleteQueryList(existPoolList, "VwENTITYMOMAPPING", "ENTITY_ID");
    }

    /**
     * Stores the discovered host systems with their CPU, network, HBA, LUN and multipath
     * details, and queues the removal of records that are no longer reported.
     */
    private void updateHostSystemEntities(Map<String, VwEntityObject> hostObjects) throws Exception
    {
        // Hosts are matched to stored rows by hardware UUID, not by MOR id, so a host reported
        // under a new MOR keeps its id and gets its ENTITY_REFID updated. Each host is tied to an
        // MO, discovering one when needed. Its CPU packages, NICs, vSwitches, port groups, HBAs,
        // LUNs, SCSI targets and multipaths are then compared with the stored rows in turn.
        DataObject hostDO = null;
        List<Long> existHostList = Collections.emptyList();
        // Host mappings of every vCenter, not just this one. allVwHostLists keeps their positive
        // MOIDs so the pass can tell whether an MO is already mapped anywhere.
        DataObject allVwHostsDO = VMwareDBUtil.getInstance().getVmHostListDO();
        List<Long> allVwHostLists = new ArrayList<Long>();
        if(allVwHostsDO != null && !allVwHostsDO.isEmpty()) 
        {
            Iterator<Row> allRows = allVwHostsDO.getRows("VwENTITYMOMAPPING");
            while(allRows.hasNext())
            {
                Row r = allRows.next();
                Long rMoid = (Long)r.get("MOID");
                if(rMoid > 0l)
                {
                    allVwHostLists.add(rMoid);
                }
            }
        }
        // Maps entity id to MOID for this server's hosts, stored ones first and new ones as they
        // are added. It is used to avoid mapping two hosts to one MO and to find the MOIDs of
        // removed hosts.
        Map<Object, Long> idVsMOMap = new HashMap<Object, Long>(5);
        if(!isUniqueValueGenerator(vCenterIdObj))
        {
            hostDO = VMwareDBUtil.getInstance().getVCenterHostPropsDO((Long)vCenterIdObj);
            existHostList = new ArrayList<Long>(10);
            if(hostDO != null && !hostDO.isEmpty())
            {
                Iterator it = hostDO.getRows("VwENTITYMOMAPPING");
                while(it.hasNext())
                {
                    Row r = (Row)it.next();
                    Long id = (Long)r.get("ENTITY_ID");
                    Long moid = (Long)r.get("MOID");
                    idVsMOMap.put(id, moid);
                    existHostList.add(id);
                }
            }
        }

        Map<Long, String> dupHostCheckMap = null;
        DataObject existingAllvcDO = null;
        // For a vCenter run, collects MOID to INSTANCE_UUID for every other server record. A
        // standalone ESX record stores its MO name as INSTANCE_UUID. A host found here whose MOID
        // and MO name match such a record is therefore the same machine monitored on its own, and
        // that record is replaced.
        if(!discServerESX)
        {
            existingAllvcDO = VMwareDBUtil.getInstance().getVCenterListDO();
            Long currentTMoid = VMDiscoveryStatus.getInstance().getParentMOID(targetDev);
            if(existingAllvcDO != null && !existingAllvcDO.isEmpty()) 
            {
                dupHostCheckMap = new HashMap<>();
                Iterator<Row> allVCRows = existingAllvcDO.getRows("VwVCENTERPROPS");
                while(allVCRows.hasNext())
                {
                    Row vcR = allVCRows.next();
                    Long vcRmoid = (Long)vcR.get("MOID");
                    if(!currentTMoid.equals(vcRmoid))
                    {
                        dupHostCheckMap.put((Long)vcR.get("MOID"), (String) vcR.get("INSTANCE_UUID"));
                    }
                }
            }
        }

        // One property map is reused for every host discovery call; displayName and osType are
        // overwritten for each host.
        Map updateProps = new HashMap();
        updateProps.put("devCategory", "Server");
        updateProps.put("virtualType","VMware-Host");
        // With discovery mode 1, the map carries isVIDiscovery true and the list of devices
        // already discovered.
        boolean isBulkDisc = VMDiscoveryStatus.getInstance().getDiscoveryMode(targetDev) == 1;
        updateProps.put("isVIDiscovery", isBulkDisc);
        if(isBulkDisc)
        {
            updateProps.put("devicesToDiscover", VMDiscoveryStatus.getInstance().getDiscoveredDevicesList(targetDev));
        }
        
        // Maps a LUN key to its LUN id for LUNs handled in this run, across all hosts. A LUN seen
        // by several hosts gets one VwLUNProps row and one mapping row per host. uKeyUpdtMap does
        // the same for stored LUNs, keyed by uuid::canonical name.
        Map<String, Object> updtLunDisksKey = new java.util.HashMap<String, Object>(20);
        Map<String, Object> uKeyUpdtMap = new java.util.HashMap<String, Object>();
        List<Long> existLunIds = Collections.emptyList();
        DataObject vcLunsDO = null;
        if(!isUniqueValueGenerator(vCenterIdObj)) 
        {
            // All LUN ids of this vCenter. Ids that no host reports are deleted once, after the
            // host loop, not per host.
            vcLunsDO = VMwareDBUtil.getInstance().getvCenterLunPropsDO((Long)vCenterIdObj);
            if(vcLunsDO != null && !vcLunsDO.isEmpty()) 
            {
                Iterator lunIter = vcLunsDO.getRows("VwLUNProps");

                if(existLunIds.isEmpty())
                {
                    existLunIds = new ArrayList<Long>(20);
                } 

                while(lunIter.hasNext())
                {
                    Long id = (Long)((Row)lunIter.next()).get("LUN_ID");
                    // The contains check lists each id only once even if rows repeat.
                    if(!existLunIds.contains(id))
                    {
                        existLunIds.add(id);
                    }
                }
            }
        }
        String vCenterMO = VMDiscoveryStatus.getInstance().getParentMOName(targetDev);
        Iterator<String> hostObjIter = hostObjects.keySet().iterator();
        List<String> hostMOAddedList = Collections.emptyList();
        while(hostObjIter.hasNext()) 
        {
            String morId = hostObjIter.next();
            VwHostSystemObject hostObj = (VwHostSystemObject) hostObjects.get(morId);
            Object hostIdObj = null;
            String existMoName = null;
            String existDnsName = null;
            Map props = hostObj.getMObjectProperties();
            String uuid = (String) props.get("uuid");
            // Stored hosts are matched by uuid. The MO name and DNS name are read only when the
            // stored MOID is positive.
            if(hostDO != null && !hostDO.isEmpty())
            {
                Criteria uuidCrit = new Criteria(new Column("VwHOSTPROPS", "UUID"), uuid, QueryConstants.EQUAL);

                Iterator hostIter = hostDO.getRows("VwHOSTPROPS", uuidCrit);
                if(hostIter.hasNext())
                {
                    Row vwHP = (Row) hostIter.next();
                    Row vwEMP = hostDO.getRow("VwENTITYMOMAPPING", vwHP);
                    if((Long)vwEMP.get("MOID") > 0)
                    {
                        Row mObj = hostDO.getRow("ManagedObject", vwEMP);
                        existMoName = (String)mObj.get("NAME");
                        existDnsName = (String)hostDO.getRow("Node", mObj).get("DNSNAME");
                    }
                    hostIdObj = vwHP.get("VHOST_ID");
                }
            }
            
            // Without a stored DNS name, the collected one is used for the hardware poll check of
            // an existing host.
            if(existDnsName == null)
            {
                existDnsName = hostObj.getDNSName();
            }
            // The MOID starts at -4 and is replaced by the stored MOID when the host was matched.
            Long hostMoid = -4l;
            String moName = null;
            String hostDNS = null;
            if(hostIdObj != null)
            {
                hostMoid = idVsMOMap.get(hostIdObj);
            }
            if(hostMoid == -4) 
            {
                updateProps.put("displayName",hostObj.getEntityName());
                updateProps.put("osType","ESXServer");
                if(discServerESX)
                {
                    hostMoid = VMDiscoveryStatus.getInstance().getParentMOID(targetDev);
                    moName = VMDiscoveryStatus.getInstance().getParentMOName(targetDev);
                    hostDNS = targetDev;
                }
                else
                {
                    Map discoveryResult = VirtualizationUtil.discoverDevice(hostObj.getDNSName(), null, VMDiscoveryStatus.getInstance().getCredentialArray(targetDev), "255.255.255.0", updateProps);
                    hostMoid = (Long)discoveryResult.get("moID");
                    moName = (String)discoveryResult.get("name");
                    hostDNS = (String)discoveryResult.get("dnsname");			    
                    // Discovery can return an MO that is not managed. Its name is remembered so
                    // applyMOTypes leaves its polls inactive.
                    if(discoveryResult.get("isManaged") != null && !((Boolean)discoveryResult.get("isManaged")))
                    {
                        unManagedList.add(moName);
                    }
                }
            }
            
            // A null or -4 result is normalised to -4 and logged. The host is still stored, just
            // without an MO attached.
            if((hostMoid == null) || hostMoid == -4) 
            {
            	hostMoid = -4L;
            	VirtualLogger.printLog(1,"HostSystem "+ hostObj.getEntityName()+" not discovered with dnsName:"+hostObj.getDNSName()+". Verify if hostsystem dnsName is set properly in MOB/vSphere");
            }
            
            boolean newEnt = Boolean.FALSE;
            boolean alreadyMappedMO = Boolean.TRUE;
            if(hostIdObj == null)
            {
                newEnt = Boolean.TRUE;
                // The duplicate case needs three things: a positive MOID, a stored record of
                // another server with that MOID, and a case-insensitive match between that
                // record's INSTANCE_UUID and the discovered MO name.
                boolean deleteDupHost = Boolean.FALSE;
                /*************************************************** Duplicate Host based deletion Start *************************************************************************/
                if(hostMoid > 0 && dupHostCheckMap != null && dupHostCheckMap.containsKey(hostMoid) && dupHostCheckMap.get(hostMoid).equalsIgnoreCase(moName))
                    {
                    deleteDupHost = Boolean.TRUE;
                    }						
                // The MO is attached only when the MOID is positive, no other host of this server
                // uses it, and either no server maps it or it is being taken over from the
                // duplicate record. Example: MOID 501 already mapped by another vCenter, with no
                // duplicate match, leaves the entity MOID unset and keeps the MO name out of
                // hostMOAddedList.
                if(hostMoid > 0 && !idVsMOMap.containsValue(hostMoid) && (!allVwHostLists.contains(hostMoid) || deleteDupHost)) 
                {
                    // Setting the MOID before updateEntityMOMappingTable runs puts it on the new
                    // mapping row.
                    hostObj.setEntityMOID(hostMoid);
                    if(hostMOAddedList.isEmpty()) 
                    {
                        hostMOAddedList = new ArrayList<String>(5);
                    }
                    alreadyMappedMO = Boolean.FALSE;
                    hostMOAddedList.add(moName);
                    // Taking over a duplicate record involves several steps. Its vCenter id and MO
                    // name are saved, its datastore MO names are collected for deletion, and its
                    // server and credential rows are queued by MOID. Its sessions are cleared, its
                    // NIC/HBA alerts are deleted, and its own MOID and its mapped entity MOIDs are
                    // marked for cache removal.
                    if(deleteDupHost)
                    {
                        if(dupHostBasedDelete.isEmpty())
                        {
                            dupHostBasedDelete = new java.util.LinkedList<Criteria>();
                        }
                        // The replaced record's rows are read from the list of all servers loaded
                        // before the host loop.
                        Criteria delVCCrit = new Criteria(new Column("VwVCENTERPROPS", "MOID"), hostMoid, QueryConstants.EQUAL);
                        Iterator<Row> allVCRows = existingAllvcDO.getRows("VwVCENTERPROPS", delVCCrit);
                        if(allVCRows.hasNext()) 
                        {
                            Row delVCCRow = allVCRows.next();
                            if(dupHostVCIdDelList == null)
                            {
                            	dupHostVCIdDelList = new HashMap<Long, String>();
                        	}
                            Row delVCMRow = existingAllvcDO.getRow("ManagedObject", delVCCRow);
                    	    dupHostVCIdDelList.put((Long)delVCCRow.get("VCENTER_ID"),(String)delVCMRow.get("NAME"));
                            // Only the Datastore entities of the replaced server are fetched;
                            // their MO names are deleted later in applyMOTypes.
                            DataObject moDSEntityDO = VMwareDBUtil.getInstance().getvCenterMappedEntitiesMODetail((Long)delVCCRow.get("VCENTER_ID"),new ArrayList(Arrays.asList("Datastore")));			
                            if(moDSEntityDO != null && !moDSEntityDO.isEmpty())
                    	    {
                                Iterator<Row> alldelRowsIter = moDSEntityDO.getRows("VwENTITYMOMAPPING");
                                while(alldelRowsIter.hasNext())
                                {
                                    Row delERow = alldelRowsIter.next();
                                    Row delMRow = moDSEntityDO.getRow("ManagedObject",delERow);
                                	if(delMRow!=null) {
                                	    if(delDSMOList == null)
                                        {
                                            delDSMOList = new ArrayList<String>();
                                        }
                                        delDSMOList.add((String)delMRow.get("NAME"));
                                	}
                                }
                    	    }
                        }
                        // These deletes run in updateDBData after vmwareDO is added, from their
                        // own list rather than deleteQueryList.
                        dupHostBasedDelete.add(new Criteria(new Column("VwVCENTERPROPS", "MOID"), hostMoid, QueryConstants.EQUAL));
                        dupHostBasedDelete.add(new Criteria(new Column("VICredentialMap", "MOID"), hostMoid, QueryConstants.EQUAL));
            	        if(moName!=null) {
            	        	VMwareSessionHandler.getInstance().clearServerSessions(moName);
            	        }
            	        deleteEntityAlertForDupHost(hostMoid);
            	        deleteFromCache.add(hostMoid);
                		// Every entity MOID mapped under the host's own server record is also
                		// marked for cache removal.
                		DataObject hostEntDO = VMwareDBUtil.getInstance().getVCenterMappedEntityOpmDO(hostMoid);
                		Iterator entIter = hostEntDO.getRows("VwENTITYMOMAPPING");
                		while(entIter.hasNext())
                		{
                			Row entRow = (Row)entIter.next();
                			deleteFromCache.add((Long)entRow.get("MOID"));
                		}
                    }
                }
                
                // The mapping row is created even when hostMoid is -4. The resulting id is
                // recorded against that MOID so later lookups see it.
                hostIdObj = updateEntityMOMappingTable(morId, hostObj);
                idVsMOMap.put(hostIdObj, hostMoid);
            }
            if(hostIdObj == null){
                continue;
            }
            // Hardware details are collected for every host with a positive MOID, new or stored,
            // and sent after the DB write.
            if(hostMoid > 0) 
            {
                HashMap<String, Object> hardwareInfoMap = new HashMap<String, Object>(9);
                hardwareInfoMap.put("MOID", hostMoid);
                hardwareInfoMap.put("HW_MANUFACTURER", (String) props.get("hwVendor"));
                hardwareInfoMap.put("HW_MODEL", (String) props.get("hwModel"));
                hardwareInfoMap.put("HW_ARCHITECTURE", (String) props.get("cpuModel"));
                hardwareInfoMap.put("HW_UUID", (String) props.get("uuid"));
                hardwareInfoMap.put("HW_OS", (String) props.get("osType"));
                hardwareInfoMap.put("HW_OSVERSION", (String) props.get("productVersion"));
                hardwareInfoMap.put("LAST_UPDATED_TIME", lstUpdtTime);
                hardwareInfoMap.put("ENTITY_NAME", hostObj.getEntityName());
                allHardwareInfoMap.put(hostMoid, hardwareInfoMap);
                // A hardware poll is built only when this run newly tied the MO to the host.
                if(!alreadyMappedMO)
                {
                	hostHardwarePDs.add(VMwareUtil.getInstance().getHardwarePoll(moName, hostDNS, vCenterMO));	
                }
            }
            // A new host gets a full VwHOSTPROPS row in vmwareDO. Stored hosts are updated by a
            // query below instead of through a clone diff.
            if(newEnt) 
            {									
                Row hostProps = new Row("VwHOSTPROPS");
                hostProps.set("VHOST_ID", hostIdObj);
                hostProps.set("UUID", (String) props.get("uuid"));
                if(!isUniqueValueGenerator(vCenterIdObj))
                {
                    hostProps.set("VCENTER_ID", (Long) vCenterIdObj);
                }
                else
                {
                    hostProps.set("VCENTER_ID", vCenterIdObj);
                }
                hostProps.set("HARDWARE_MODEL", (String) props.get("hwModel"));
                hostProps.set("CPU_MODEL", (String) props.get("cpuModel"));
                hostProps.set("CPU_SPEED_MHZ", (Integer) props.get("cpuMhz"));
                hostProps.set("CPU_PACKAGES", (Integer) props.get("numCpuPkgs"));
                hostProps.set("CPU_THREADS", (Integer) props.get("cpuThreads"));
                hostProps.set("CPU_CORES", (Integer) props.get("cpuCores"));
                hostProps.set("NUM_PNIC", (Integer) props.get("numNics"));
                hostProps.set("NUM_HBA", (Integer) props.get("numHBAs"));
                hostProps.set("MEM_CAPACITY_MB", (Long) props.get("memorySize"));
                hostProps.set("BUILD_INFO", (String) props.get("buildInfo"));
                hostProps.set("OS_TYPE", (String) props.get("osType"));
                hostProps.set("VENDOR_NAME", (String) props.get("vendor"));
                hostProps.set("HARDWARE_VENDOR", (String) props.get("hwVendor"));
                hostProps.set("SYSUPTIME", (java.sql.Timestamp) props.get("bootTime"));
                hostProps.set("POWER_STATE", (String) props.get("powerState"));
                hostProps.set("CONNECTION_STATUS", (String) props.get("connectionState"));
                hostProps.set("MAINTENANCE_MODE", (Boolean) props.get("maintenanceMode"));
                hostProps.set("LASTUPDATEDTIME", lstUpdtTime);
                vmwareDO.addRow(hostProps);
                // The newly discovered MO name is preferred, and the stored one is the fallback.
                if(displayNameAsEntityName && hostMoid>0) {
                	checkAndUpdateDisplaynameAsEntityName(moName==null?existMoName:moName,hostObj.getEntityName());
                }
            }
            else
            {
                boolean updateMO = Boolean.FALSE;
                // When the stored mapping has MOID -4 and a positive MOID is now known, the
                // mapping's MOID is updated and the MO name is queued for poll setup. Example:
                // stored -4 and discovery returns 730, so the mapping MOID becomes 730.
                if(idVsMOMap.containsKey(hostIdObj) && hostMoid > 0) 
                {
                    Long mappedMoid = idVsMOMap.get(hostIdObj);
                    if(mappedMoid == -4 && !mappedMoid.equals(hostMoid))
                    {
                        updateMO = Boolean.TRUE;
                        if(hostMOAddedList.isEmpty()) 
                        {
                            hostMOAddedList = new ArrayList<String>(5);
                        }
                        hostMOAddedList.add(moName);
                    }
                }
                existHostList.remove((Long) hostIdObj);
                // A stored host with an MO gets its hardware poll checked and added if it is
                // missing.
                if(existMoName != null && hostMoid>0)
                {
                    VMwareUtil.getInstance().checkAndAddHardwarePolldata(existMoName, existDnsName, vCenterMO);
                }
                Criteria crit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Long)hostIdObj, QueryConstants.EQUAL);
                Iterator iter = hostDO.getRows("VwENTITYMOMAPPING", crit);
                if(iter.hasNext()) {
                    Row r = (Row) iter.next();
                    String entName = (String) r.get("ENTITY_NAME");
                    String entRefId = (String) r.get("ENTITY_REFID");
                    // Because hosts are matched by UUID, the MOR id can change. The mapping is
                    // rewritten when the name, the MOR id or the MOID differs.
                    if(!entName.equals(hostObj.getEntityName()) || !entRefId.equals(morId) || updateMO) {
                        UpdateQueryImpl entUpdt = new UpdateQueryImpl("VwENTITYMOMAPPING");//NO I18N
                        Criteria entCrit = new Criteria(new com.adventnet.ds.query.Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Long)hostIdObj, QueryConstants.EQUAL);//NO I18N
                        entUpdt.setCriteria(entCrit);
                        entUpdt.setUpdateColumn("ENTITY_NAME", hostObj.getEntityName());//NO I18N
                        entUpdt.setUpdateColumn("ENTITY_REFID", morId);//NO I18N
                        if(updateMO)
                        {
                            entUpdt.setUpdateColumn("MOID", hostMoid);
                        }
                        updateQueriesList.add(entUpdt);
                    }
                    if(displayNameAsEntityName && hostMoid>0) 
                    {
                    	checkAndUpdateDisplaynameAsEntityName(moName == null ? existMoName : moName, hostObj.getEntityName());
                    }
                }
                //Update vwHostProps
                UpdateQueryImpl updateQry = new UpdateQueryImpl("VwHOSTPROPS");//NO I18N
                // All host columns are overwritten every run through one update query, whether or
                // not they changed.
                Criteria hostCrit = new Criteria(new com.adventnet.ds.query.Column("VwHOSTPROPS", "VHOST_ID"), (Long)hostIdObj, QueryConstants.EQUAL);//NO I18N
                updateQry.setCriteria(hostCrit);
                updateQry.setUpdateColumn("HARDWARE_MODEL", (String) props.get("hwModel"));//NO I18N
                updateQry.setUpdateColumn("CPU_MODEL", (String) props.get("cpuModel"));//NO I18N
                updateQry.setUpdateColumn("CPU_SPEED_MHZ", (Integer) props.get("cpuMhz"));//NO I18N
                updateQry.setUpdateColumn("CPU_PACKAGES", (Integer) props.get("numCpuPkgs"));//NO I18N
                updateQry.setUpdateColumn("CPU_THREADS", (Integer) props.get("cpuThreads"));//NO I18N
                updateQry.setUpdateColumn("CPU_CORES", (Integer) props.get("cpuCores"));//NO I18N
                updateQry.setUpdateColumn("NUM_PNIC", (Integer) props.get("numNics"));//NO I18N
                updateQry.setUpdateColumn("NUM_HBA", (Integer) props.get("numHBAs"));//NO I18N
                updateQry.setUpdateColumn("MEM_CAPACITY_MB", (Long) props.get("memorySize"));//NO I18N
                updateQry.setUpdateColumn("BUILD_INFO", (String) props.get("buildInfo"));//NO I18N
                updateQry.setUpdateColumn("OS_TYPE", (String) props.get("osType"));//NO I18N
                updateQry.setUpdateColumn("VENDOR_NAME", (String) props.get("vendor"));//NO I18N
                updateQry.setUpdateColumn("HARDWARE_VENDOR", (String) props.get("hwVendor"));//NO I18N
                updateQry.setUpdateColumn("SYSUPTIME", (java.sql.Timestamp) props.get("bootTime"));//NO I18N
                updateQry.setUpdateColumn("POWER_STATE", (String) props.get("powerState"));//NO I18N
                updateQry.setUpdateColumn("CONNECTION_STATUS", (String) props.get("connectionState"));//NO I18N
                updateQry.setUpdateColumn("MAINTENANCE_MODE", (Boolean) props.get("maintenanceMode"));
                updateQry.setUpdateColumn("LASTUPDATEDTIME", lstUpdtTime);//NO I18N
                updateQueriesList.add(updateQry);

                entityMORVsParentMap.put(morId, hostObj.getParentMORId());
                entityMORVsIdMap.put(morId, hostIdObj);
            }								
            // CPU packages are loaded only for stored hosts. For a new host, every package becomes
            // a new row tied to the pending host id.
            DataObject hostCPUDO = null;
            DataObject hostCPUCloneDO = null;
            if(!newEnt)
            {
                hostCPUDO = VMwareDBUtil.getInstance().getHostSystemCPUDO((Long)hostIdObj);
            }
            List<Long> existCPUList = Collections.emptyList();
            if(hostCPUDO != null && !hostCPUDO.isEmpty()) 
            {
                hostCPUCloneDO = (DataObject) hostCPUDO.clone();
                existCPUList = new ArrayList<Long>(5);
                Iterator cpuIter = hostCPUDO.getRows("VwHostCPUProps");

                while(cpuIter.hasNext()) 
                {
                    Row r = (Row)cpuIter.next();
                    existCPUList.add((Long)r.get("PACKAGE_ID"));
                }
            }
            List cpuPkgDataList = hostObj.getCPUPackageData();
            if(!cpuPkgDataList.isEmpty())
            {
                for(int k=0;k< cpuPkgDataList.size();k++)
                {
                    Map pkgData = (Map)cpuPkgDataList.get(k);
                    Integer pkgIndex = (Integer) pkgData.get("index");
                    Long pkgId = null;
                    if(hostCPUDO != null && !hostCPUDO.isEmpty())
                    {
                        // Packages are matched by CPU_PKG_INDEX within this host.
                        Criteria chkCrit = new Criteria(new Column("VwHostCPUProps", "CPU_PKG_INDEX"), pkgIndex, QueryConstants.EQUAL);
                        Iterator it = hostCPUDO.getRows("VwHostCPUProps", chkCrit);
                        if(it.hasNext())
                        {
                            pkgId = (Long)((Row)it.next()).get("PACKAGE_ID");
                            existCPUList.remove(pkgId);
                        }
                    }
                    if(pkgId != null)
                    {
                        existCPUList.remove(pkgId);
                        Criteria nicCrit = new Criteria(new Column("VwHostCPUProps", "PACKAGE_ID"), pkgId, QueryConstants.EQUAL);
                        Row upRow = hostCPUCloneDO.getRow("VwHostCPUProps",nicCrit);
                        upRow.set("THREAD_COUNT", (Integer) pkgData.get("noOfThreads"));
                        upRow.set("VENDOR", (String) pkgData.get("vendor"));
                        upRow.set("DESCRIPTION", (String) pkgData.get("description"));
                        upRow.set("SPEED", (Long) pkgData.get("cpuSpeed"));
                        upRow.set("BUS_SPEED", (Long) pkgData.get("busSpeed"));
                        hostCPUCloneDO.updateRow(upRow);
                    }
                    else
                    {
                        Row cpuRow = new Row("VwHostCPUProps");
                        if(!isUniqueValueGenerator(hostIdObj))
                        {
                            cpuRow.set("VHOST_ID", (Long)hostIdObj);
                        }
                        else
                        {
                            cpuRow.set("VHOST_ID", hostIdObj);
                        }
                        cpuRow.set("CPU_PKG_INDEX", pkgIndex);
                        cpuRow.set("THREAD_COUNT", (Integer) pkgData.get("noOfThreads"));
                        cpuRow.set("VENDOR", (String) pkgData.get("vendor"));
                        cpuRow.set("DESCRIPTION", (String) pkgData.get("description"));
                        cpuRow.set("SPEED", (Long) pkgData.get("cpuSpeed"));
                        cpuRow.set("BUS_SPEED", (Long) pkgData.get("busSpeed"));
                        vmwareDO.addRow(cpuRow);
                    }
                }
            }
            if(hostCPUCloneDO != null && !hostCPUCloneDO.isEmpty())
            {
                DataObject diffhostCPUDO = hostCPUDO.diff(hostCPUCloneDO);
                if(diffhostCPUDO != null && !diffhostCPUDO.isEmpty())
                {
                    vmwareUpdateDO.merge(diffhostCPUDO);
                }
            }
            // Packages whose index is no longer reported are deleted by PACKAGE_ID.
            addToDeleteQueryList(existCPUList, "VwHostCPUProps", "PACKAGE_ID");
            DataObject hostNetDO = null;
            DataObject hostNetCloneDO = null;
            if(!newEnt) 
            {
                hostNetDO = VMwareDBUtil.getInstance().getHostSystemNetworkDO((Long)hostIdObj);
            }
            List<Long> existPnicList = Collections.emptyList();
            if(hostNetDO != null && !hostNetDO.isEmpty())
            {
                hostNetCloneDO = (DataObject) hostNetDO.clone();
                existPnicList = new ArrayList<Long>(5);
                Iterator pnicIter = hostNetDO.getRows("VwPhysicalNicProps");
                while(pnicIter.hasNext()) 
                {
                    Row r = (Row) pnicIter.next();
                    existPnicList.add((Long)r.get("UPLINK_ID"));
                }
            }
            // A physical NIC matches a stored row only when both MAC address and uplink name are
            // equal. A renamed or re-addressed NIC is therefore deleted and added again.
            Map pnicsData = hostObj.getPNicsInfo();
            if(!pnicsData.isEmpty()) 
            {
                Iterator pnicsIter = pnicsData.keySet().iterator();
                while(pnicsIter.hasNext())
                {
                    String nicName = (String) pnicsIter.next();
                    Map nicData = (Map) pnicsData.get(nicName);
                    String nicMac = (String) nicData.get("mac");
                    Long uplinkId = null;
                    if(hostNetDO != null && !hostNetDO.isEmpty())
                    {
                        Criteria chkCrit1 = new Criteria(new Column("VwPhysicalNicProps", "MAC_ADDRESS"), nicMac, QueryConstants.EQUAL);
                        Criteria chkCrit2 = new Criteria(new Column("VwPhysicalNicProps", "UPLINK_NAME"), nicName, QueryConstants.EQUAL);
                        Iterator it = hostNetDO.getRows("VwPhysicalNicProps",chkCrit1.and(chkCrit2));
                        if(it.hasNext())
                        {
                            uplinkId = (Long)((Row)it.next()).get("UPLINK_ID");
                        }
                    }
                    if(uplinkId != null)
                    {
                        existPnicList.remove(uplinkId);
                        Criteria pnicCrit = new Criteria(new Column("VwPhysicalNicProps", "UPLINK_ID"), uplinkId , QueryConstants.EQUAL);
                        Row upRow = hostNetCloneDO.getRow("VwPhysicalNicProps",pnicCrit);
                        upRow.set("UPLINK_DRIVER", (String) nicData.get("driver"));
                        upRow.set("NIC_IPADDRESS", (String) nicData.get("ipAddress"));
                        upRow.set("NIC_SUBNET", (String) nicData.get("subnetMask"));
                        upRow.set("FULL_DUPLEX", (Boolean) nicData.get("linkDuplex"));
                        upRow.set("CONNECT_STATUS", (Boolean) nicData.get("connectStatus"));
                        upRow.set("LINK_SPEED", (Integer) nicData.get("linkSpeed"));
                        hostNetCloneDO.updateRow(upRow);
                        // Matched NICs are updated in the clone and skip the add below.
                        continue;
                    }
                    Row nicRow = new Row("VwPhysicalNicProps");
                    if(!isUniqueValueGenerator(hostIdObj))
                    {
                        nicRow.set("VHOST_ID", (Long)hostIdObj);
                    }
                    else
                    {
                        nicRow.set("VHOST_ID", hostIdObj);
                    }
                    nicRow.set("UPLINK_NAME", nicName);
                    nicRow.set("MAC_ADDRESS", nicMac);
                    nicRow.set("UPLINK_DRIVER", (String) nicData.get("driver"));
                    nicRow.set("NIC_IPADDRESS", (String) nicData.get("ipAddress"));
                    nicRow.set("NIC_SUBNET", (String) nicData.get("subnetMask"));
                    nicRow.set("FULL_DUPLEX", (Boolean) nicData.get("linkDuplex"));
                    nicRow.set("CONNECT_STATUS", (Boolean) nicData.get("connectStatus"));
                    nicRow.set("LINK_SPEED", (Integer) nicData.get("linkSpeed"));
                    vmwareDO.addRow(nicRow);
                }
            }
            // Alerts of the NICs that disappeared are deleted before their rows are queued for
            // deletion.
            if(existPnicList != null && !existPnicList.isEmpty())
            {
                deleteEntityAlert(existPnicList, "PhysicalNic");
            }
            addToDeleteQueryList(existPnicList, "VwPhysicalNicProps", "UPLINK_ID");
            // vSwitches are matched by name only, and they share the hostNetDO clone with NICs and
            // port groups.
            List<Long> existVSwitch = Collections.emptyList();
            if(hostNetDO != null && !hostNetDO.isEmpty()) 
            {
                existVSwitch = new ArrayList<Long>(5);
                Iterator swIter = hostNetDO.getRows("VwHostSwitchProps");
                while(swIter.hasNext()) 
                {
                    Row r = (Row) swIter.next();
                    existVSwitch.add((Long)r.get("VSWITCH_ID"));
                }
            }
            Map switchesData = hostObj.getVSwitchInfo();
            if(!switchesData.isEmpty()) 
            {
                Iterator switchIter = switchesData.keySet().iterator();
                while(switchIter.hasNext()) 
                {
                    String switchName = (String) switchIter.next();
                    Map sData = (Map) switchesData.get(switchName);
                    Long swId = null;
                    if(hostNetDO != null && !hostNetDO.isEmpty())
                    {
                        Criteria chkCrit = new Criteria(new Column("VwHostSwitchProps", "VSWITCH_NAME"), switchName, QueryConstants.EQUAL);
                        Iterator it = hostNetDO.getRows("VwHostSwitchProps",chkCrit);
                        if(it.hasNext())
                        {
                            swId = (Long)((Row)it.next()).get("VSWITCH_ID");
                        }
                    }
                    if(swId != null)
                    {
                        existVSwitch.remove(swId);
                        Criteria swCrit = new Criteria(new Column("VwHostSwitchProps", "VSWITCH_ID"), swId, QueryConstants.EQUAL);
                        Row upRow = hostNetCloneDO.getRow("VwHostSwitchProps",swCrit);
                        upRow.set("VSWITCH_MTU", (Integer) sData.get("mtu"));
                        upRow.set("PHYSICAL_NICS", (Integer) sData.get("totalPNics"));
                        upRow.set("PORTGROUPS", (Integer) sData.get("totalPortGroups"));
                        upRow.set("NO_OF_PORTS", (Integer) sData.get("numPorts"));
                        upRow.set("AVAILABLE_PORTS", (Integer) sData.get("numPortsAvailable"));
                        hostNetCloneDO.updateRow(upRow);
                        continue;
                    }
                    Row sRow = new Row("VwHostSwitchProps");
                    sRow.set("VSWITCH_NAME", switchName);
                    sRow.set("VSWITCH_MTU", (Integer) sData.get("mtu"));
                    if(!isUniqueValueGenerator(hostIdObj))
                    {
                        sRow.set("VHOST_ID", (Long)hostIdObj);
                    }
                    else
                    {
                        sRow.set("VHOST_ID", hostIdObj);
                    }
                    sRow.set("PHYSICAL_NICS", (Integer) sData.get("totalPNics"));
                    sRow.set("PORTGROUPS", (Integer) sData.get("totalPortGroups"));
                    sRow.set("NO_OF_PORTS", (Integer) sData.get("numPorts"));
                    sRow.set("AVAILABLE_PORTS", (Integer) sData.get("numPortsAvailable"));
                    vmwareDO.addRow(sRow);
                }
            }
            addToDeleteQueryList(existVSwitch, "VwHostSwitchProps", "VSWITCH_ID");
            List<Long> existPGroup = Collections.emptyList();
            if(hostNetDO != null && !hostNetDO.isEmpty()) 
            {
                existPGroup = new ArrayList<Long>(5);
                Iterator pgIter = hostNetDO.getRows("VwHostPortGroup");
                while(pgIter.hasNext()) 
                {
                    Row r = (Row) pgIter.next();
                    existPGroup.add((Long)r.get("VPORTGROUP_ID"));
                }
            }
            // Port groups are also matched by name; the vSwitch name is stored as a plain column.
            Map portGroupsData = hostObj.getPortGroupsInfo();
            if(!portGroupsData.isEmpty())
            {
                Iterator pgIterator = portGroupsData.keySet().iterator();
                while(pgIterator.hasNext())
                {
                    String pgName = (String) pgIterator.next();
                    Map pgData = (Map) portGroupsData.get(pgName);
                    String vswitchName = (String) pgData.get("vswitchName");
                    Long pId = null;
                    if(hostNetDO != null && !hostNetDO.isEmpty())
                    {
                        Criteria chkCrit = new Criteria(new Column("VwHostPortGroup", "VPORTGROUP_NAME"), pgName, QueryConstants.EQUAL);
                        Iterator it = hostNetDO.getRows("VwHostPortGroup",chkCrit);
                        if(it.hasNext())
                        {
                            Row eR = (Row)it.next();
                            pId = (Long) eR.get("VPORTGROUP_ID");
                        }
                    }
                    if(pId != null)
                    {
                        existPGroup.remove(pId);
                        Criteria pCrit = new Criteria(new Column("VwHostPortGroup", "VPORTGROUP_ID"), pId, QueryConstants.EQUAL);
                        Row upRow = hostNetCloneDO.getRow("VwHostPortGroup",pCrit);
                        upRow.set("VLAN_ID", (Integer) pgData.get("vlanId"));
                        upRow.set("NO_OF_PORTS", (Integer) pgData.get("noOfPorts"));
                        upRow.set("VSWITCH_NAME", vswitchName);
                        hostNetCloneDO.updateRow(upRow);
                        continue;
                    }
                    Row pgRow = new Row("VwHostPortGroup");
                    pgRow.set("VPORTGROUP_NAME", pgName);
                    pgRow.set("VLAN_ID", (Integer) pgData.get("vlanId"));
                    if(!isUniqueValueGenerator(hostIdObj))
                    {
                        pgRow.set("VHOST_ID", (Long)hostIdObj);
                    }
                    else
                    {
                        pgRow.set("VHOST_ID", hostIdObj);
                    }
                    pgRow.set("NO_OF_PORTS", (Integer) pgData.get("noOfPorts"));
                    pgRow.set("VSWITCH_NAME", vswitchName);
                    vmwareDO.addRow(pgRow);
                }
            }
            // One diff covers the NIC, vSwitch and port group edits because all three were made on
            // the same clone.
            if(hostNetCloneDO != null && !hostNetCloneDO.isEmpty())
            {
                DataObject diffhostNetDO = hostNetDO.diff(hostNetCloneDO);
                if(diffhostNetDO != null && !diffhostNetDO.isEmpty())
                {
                    vmwareUpdateDO.merge(diffhostNetDO);
                }
            }
            addToDeleteQueryList(existPGroup, "VwHostPortGroup", "VPORTGROUP_ID");

            // HBAs are matched by device name. adapterKeyVsIdMap maps each collected adapter key
            // to its stored or pending id so that SCSI targets and multipaths can refer to it.
            List<Long> existHBAs = Collections.emptyList();
            DataObject hbaDObj = null;
            DataObject hbaCloneDO = null;
            if(!newEnt) 
            {
                existHBAs = new ArrayList<Long>(5);
                hbaDObj = VMwareDBUtil.getInstance().getHostSystemHBASCSITargetDO((Long)hostIdObj);
                if(hbaDObj != null && !hbaDObj.isEmpty())
                {
                    hbaCloneDO = (DataObject) hbaDObj.clone();
                    Iterator hbaIt = hbaDObj.getRows("VwHostBusAdapters");
                    while(hbaIt.hasNext()) 
                    {
                        existHBAs.add((Long)((Row)hbaIt.next()).get("VHOSTHBA_ID"));
                    }
                }
            }
            Map adapterKeyVsIdMap = Collections.emptyMap();
            Map busAdaptersData = hostObj.getHostBusAdapterInfo();
            if(!busAdaptersData.isEmpty()) 
            {
                adapterKeyVsIdMap = new HashMap(busAdaptersData.size());
                Iterator hbaIterator = busAdaptersData.keySet().iterator();
                while(hbaIterator.hasNext()) 
                {
                    String hbaKey = (String) hbaIterator.next();
                    Map hbaData = (Map) busAdaptersData.get(hbaKey);
                    String hbaDevice = (String) hbaData.get("device");
                    Long hbaid = null;
                    if(hbaDObj != null && !hbaDObj.isEmpty())
                    {
                        Criteria chkCrit = new Criteria(new Column("VwHostBusAdapters", "HBA_DEVICE"), hbaDevice, QueryConstants.EQUAL);
                        Iterator it = hbaDObj.getRows("VwHostBusAdapters",chkCrit);
                        if(it.hasNext())
                        {
                            hbaid = (Long)((Row)it.next()).get("VHOSTHBA_ID");
                        }
                    }
                    if(hbaid != null)
                    {
                        existHBAs.remove(hbaid);
                        adapterKeyVsIdMap.put(hbaKey, hbaid);
                        Criteria cri = new Criteria(new Column("VwHostBusAdapters", "VHOSTHBA_ID"), hbaid, QueryConstants.EQUAL);
                        Row upRow = hbaCloneDO.getRow("VwHostBusAdapters",cri);
                        upRow.set("HBA_MODEL", (String) hbaData.get("model"));
                        upRow.set("HBA_DRIVER", (String) hbaData.get("driver"));
                        upRow.set("HBA_STATUS", (String) hbaData.get("status"));
                        upRow.set("BUS_NUMBER", (Integer) hbaData.get("bus"));
                        upRow.set("HBA_TYPE", (String) hbaData.get("type"));
                        hbaCloneDO.updateRow(upRow);
                        continue;
                    }
                    Row hbaRow = new Row("VwHostBusAdapters");
                    hbaRow.set("HBA_DEVICE", (String) hbaData.get("device"));
                    hbaRow.set("HBA_MODEL", (String) hbaData.get("model"));
                    if(!isUniqueValueGenerator(hostIdObj))
                    {
                        hbaRow.set("VHOST_ID", (Long)hostIdObj);
                    }
                    else
                    {
                        hbaRow.set("VHOST_ID", hostIdObj);
                    }
                    hbaRow.set("HBA_DRIVER", (String) hbaData.get("driver"));
                    hbaRow.set("HBA_STATUS", (String) hbaData.get("status"));
                    hbaRow.set("BUS_NUMBER", (Integer) hbaData.get("bus"));
                    hbaRow.set("HBA_TYPE", (String) hbaData.get("type"));
                    vmwareDO.addRow(hbaRow);
                    // For a new HBA, the pending id is read back from the row so dependent rows
                    // can reference it before it is stored.
                    adapterKeyVsIdMap.put(hbaKey, hbaRow.get("VHOSTHBA_ID"));
                }
            }
            // Alerts of removed HBAs are deleted before the HBA rows are queued for deletion.
            if(existHBAs != null && !existHBAs.isEmpty())
            {
                deleteEntityAlert(existHBAs, "HostBusAdapter");
            }
            if(hbaCloneDO != null && !hbaCloneDO.isEmpty())
            {
                DataObject diffhbaDO = hbaDObj.diff(hbaCloneDO);
                if(diffhbaDO != null && !diffhbaDO.isEmpty())
                {
                    vmwareUpdateDO.merge(diffhbaDO);
                }
            }
            addToDeleteQueryList(existHBAs, "VwHostBusAdapters", "VHOSTHBA_ID");

            DataObject hostLunDObj = null;
            if(!newEnt)
            {
                existHBAs = new ArrayList<Long>(5);
                hostLunDObj = VMwareDBUtil.getInstance().getHostSystemLunsDO((Long)hostIdObj);
            }
            Map scsiLunData = hostObj.getScsiLunInfo();
            List<Long> existHostLuns = Collections.emptyList();
            if(hostLunDObj != null && !hostLunDObj.isEmpty())
            {
                existHostLuns = new ArrayList<Long>(15);
                Criteria hLunCrit = new Criteria(new Column("VwHostLunMapping", "VHOST_ID"), (Long)hostIdObj, QueryConstants.EQUAL);
                Iterator hLunIter = hostLunDObj.getRows("VwHostLunMapping",hLunCrit);
                while(hLunIter.hasNext())
                {
                    Row r = (Row)hLunIter.next();
                    existHostLuns.add((Long)r.get("LUN_ID"));
                }
            }
            if(!scsiLunData.isEmpty())
            {
                Iterator scsiLunIter = scsiLunData.keySet().iterator();
                while(scsiLunIter.hasNext()) 
                {
                    String lunKey = (String) scsiLunIter.next();
                    Map lunData = (Map) scsiLunData.get(lunKey);
                    String canname = (String) lunData.get("canonicalName");
                    // Canonical names of 100 characters or more are cut to 97 characters plus
                    // "--", 99 in total. The same value is used for the lookup, the new row and
                    // updtLunNameIdMap. Example: a 120-character name keeps its first 97
                    // characters followed by "--".
                    canname = (canname.length() >= 100) ? canname.substring(0,97)+"--" : canname;
                    // Each LUN key is resolved once per run. A later host reporting the same key
                    // reuses the id from updtLunDisksKey and only gets a mapping row.
                    if(!updtLunDisksKey.containsKey(lunKey)) {
                        Long lunId = null;
                        Long oldCapacity = null;
                        String lunUuid = (String) lunData.get("uuid");
                        String uKey = lunUuid + "::" +canname;
                        if(vcLunsDO != null && !vcLunsDO.isEmpty())
                        {
                            Criteria chkCrit = new Criteria(new Column("VwLUNProps", "CANONICAL_NAME"), canname, QueryConstants.EQUAL);
                            Criteria uuidCrit = new Criteria(new Column("VwLUNProps", "LUN_UUID"), lunUuid, QueryConstants.EQUAL);
                            // Stored LUNs match on both the canonical name and the LUN UUID.
                            Iterator it = vcLunsDO.getRows("VwLUNProps",chkCrit.and(uuidCrit));
                            if(it.hasNext())
                            {
                                Row eR = (Row)it.next();
                                lunId = (Long) eR.get("LUN_ID");
                                oldCapacity = (Long) eR.get("CAPACITY_MB");
                            }
                        }
                        // Another key with the same uuid and name reuses that id without a second
                        // capacity update.
                        if(uKeyUpdtMap != null && uKeyUpdtMap.containsKey(uKey)) {
                            updtLunDisksKey.put(lunKey, uKeyUpdtMap.get(uKey));
                            updtLunNameIdMap.put(canname, uKeyUpdtMap.get(uKey));
                        }
                        else if(lunId != null) 
                        {
                            existLunIds.remove(lunId);
                            updtLunDisksKey.put(lunKey, lunId);
                            updtLunNameIdMap.put(canname, lunId);
                            uKeyUpdtMap.put(uKey,lunId);
                            //capacity mb updating.
                            if(lunData.get("capacityMB") != null) 
                            {
                                Long capacity = (Long) lunData.get("capacityMB");
                                // Display name and capacity are updated together, and only when
                                // the capacity differs from the stored value or none was stored.
                                if(oldCapacity == null || !capacity.equals(oldCapacity)) 
                                {
                                    //Update query of lun display name and capacity
                                    UpdateQueryImpl updateQry = new UpdateQueryImpl("VwLUNProps");//NO I18N
                                    Criteria cri = new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("VwLUNProps", "LUN_ID"), lunId, QueryConstants.EQUAL);//NO I18N
                                    updateQry.setCriteria(cri);
                                    updateQry.setUpdateColumn("LUN_DISPLAYNAME", (String) lunData.get("displayName"));//NO I18N
                                    updateQry.setUpdateColumn("CAPACITY_MB", (Long) lunData.get("capacityMB"));
                                    updateQueriesList.add(updateQry);
                                }
                            }
                    	}
                        else
                        {
                            // A LUN is stored once per vCenter. The pending id is kept so that
                            // host mappings, paths and extents can point at it.
                            Row lunRow = new Row("VwLUNProps");
                            if(!isUniqueValueGenerator(vCenterIdObj))
                            {
                                lunRow.set("VCENTER_ID", (Long)vCenterIdObj);
                            }
                            else
                            {
                                lunRow.set("VCENTER_ID", vCenterIdObj);
                            }
                            lunRow.set("LUN_UUID", (String) lunData.get("uuid"));
                            lunRow.set("LUN_VENDOR", (String) lunData.get("vendor"));
                            lunRow.set("LUN_MODEL", (String) lunData.get("model"));
                            lunRow.set("CANONICAL_NAME", canname );
                            lunRow.set("LUN_SERIAL", (String) lunData.get("serialNumber"));
                            lunRow.set("LUN_DISPLAYNAME", (String) lunData.get("displayName"));
                            lunRow.set("LUN_TYPE", (String) lunData.get("lunType"));
                            if(lunData.get("capacityMB") != null)
                            {
                                lunRow.set("CAPACITY_MB", (Long) lunData.get("capacityMB"));
                            }			    					
                            vmwareDO.addRow(lunRow);
                            updtLunDisksKey.put(lunKey, lunRow.get("LUN_ID"));
                            updtLunNameIdMap.put(canname, lunRow.get("LUN_ID"));
                        }
                    }
                    Object lunId = updtLunDisksKey.get(lunKey);
                    // A stored mapping of this LUN to this host is kept and taken off the delete
                    // list. Anything else, including every pending LUN id, gets a new
                    // VwHostLunMapping row.
                    if(!isUniqueValueGenerator(lunId) && existHostLuns.contains((Long)lunId))
                    {
                        existHostLuns.remove((Long)lunId);
                    }
                    else
                    {
                        Row hostLun = new Row("VwHostLunMapping");
                        if(isUniqueValueGenerator(lunId))
                        {
                            hostLun.set("LUN_ID", lunId);
                        }
                        else
                        {
                            hostLun.set("LUN_ID", (Long)lunId);
                        }
                        if(isUniqueValueGenerator(hostIdObj))
                        {
                            hostLun.set("VHOST_ID", hostIdObj);
                        }
                        else
                        {
                            hostLun.set("VHOST_ID", (Long)hostIdObj);
                        }
                        vmwareDO.addRow(hostLun);
                    }
                }
            }
            // Deletes this host's mappings to LUNs it no longer reports. Nothing is queued when
            // the host id is still pending.
            addToDeleteQueryList(existHostLuns, "VwHostLunMapping", "LUN_ID", "VHOST_ID", hostIdObj);
            // Maps an HBA id to a map of target index to SCSI target id, built from stored and new
            // targets, so the multipath step can find the target of each path.
            Map hbaVsIndexVsIdMap = Collections.emptyMap();
            List<Long> existTargets = Collections.emptyList();
            if(hbaDObj != null && !hbaDObj.isEmpty())
            {
                existTargets = new ArrayList<Long>(15);
                Iterator tIter = hbaDObj.getRows("VwSCSITargetProps");
                while(tIter.hasNext())
                {
                    Row r = (Row) tIter.next();
                    existTargets.add((Long)r.get("SCSI_TARGETID"));
                }
            }
            List scsiTargetInfo = hostObj.getScsiTargetInfo();
            if(!scsiTargetInfo.isEmpty()) 
            {
                hbaVsIndexVsIdMap = new HashMap(10);
                for(int k=0; k<scsiTargetInfo.size(); k++) 
                {
                    Map targetData = (Map) scsiTargetInfo.get(k);
                    String hbaKey = (String) targetData.get("hbaKey");
                    // Targets whose adapter key did not resolve to an HBA are ignored.
                    Object hbaId = adapterKeyVsIdMap.get(hbaKey);
                    if(hbaId != null) 
                    {
                        Integer tIndex = (Integer) targetData.get("targetIndex");
                        boolean add = Boolean.TRUE;
                        Map indexVsIdMap = Collections.emptyMap();
                        if(hbaVsIndexVsIdMap.containsKey(hbaId)) 
                        {
                            indexVsIdMap = (Map) hbaVsIndexVsIdMap.get(hbaId);
                        }
                        else
                        {
                            indexVsIdMap = new HashMap(5);
                        }
                        // Only a stored HBA can have stored targets; they match on HBA id and
                        // target index.
                        if(!isUniqueValueGenerator(hbaId))
                        {
                            Criteria chkCrit1 = new Criteria(new Column("VwSCSITargetProps", "VHOSTHBA_ID"), (Long)hbaId, QueryConstants.EQUAL);
                            Criteria chkCrit2 = new Criteria(new Column("VwSCSITargetProps", "TARGET_INDEX"), tIndex, QueryConstants.EQUAL);
                            Iterator it = hbaDObj.getRows("VwSCSITargetProps",chkCrit1.and(chkCrit2));
                            if(it.hasNext())
                            {
                                Object scsiTId = ((Row)it.next()).get("SCSI_TARGETID");
                                add = Boolean.FALSE;
                                existTargets.remove((Long)scsiTId);
                                indexVsIdMap.put(tIndex, scsiTId);
                            }
                        }
                        // A target index already handled for this HBA in this run is not added a
                        // second time.
                        if(indexVsIdMap.containsKey(tIndex))
                        {
                            add = Boolean.FALSE;
                        }
                        if(add) {
                            Row scsiRow = new Row("VwSCSITargetProps");
                            if(isUniqueValueGenerator(hbaId))
                            {
                                scsiRow.set("VHOSTHBA_ID", hbaId);
                            }
                            else
                            {
                                scsiRow.set("VHOSTHBA_ID", (Long)hbaId);
                            }
                            scsiRow.set("TARGET_INDEX", tIndex);
                            scsiRow.set("TARGET_TYPE", (String) targetData.get("targetType"));
                            scsiRow.set("ISCSI_NAME", (String) targetData.get("iScsiName"));
                            scsiRow.set("TARGET_IDENTIFIER", (String) targetData.get("targetIdentifier"));
                            scsiRow.set("TARGET_NWWN", (Long) targetData.get("targetNWWN"));
                            scsiRow.set("TARGET_PWWN", (Long) targetData.get("targetPWWN"));
                            vmwareDO.addRow(scsiRow);
                            indexVsIdMap.put(tIndex, scsiRow.get("SCSI_TARGETID"));
                        }
                        hbaVsIndexVsIdMap.put(hbaId, indexVsIdMap);
                    }
                }
            }
            addToDeleteQueryList(existTargets, "VwSCSITargetProps", "SCSI_TARGETID");
            // Stored paths are kept in two forms: existPathIds holds "lunId_targetId" strings, and
            // existPaths maps each canonical path name to its LUN, HBA and target ids.
            Map<String, Map<String, Long>> existPaths = Collections.emptyMap();
            ArrayList<String> existPathIds = new ArrayList<String>(1);
            DataObject hostPathsDObj = null;
            DataObject hostPathsCloneDO = null;
            if(!newEnt) 
            {
                hostPathsDObj = VMwareDBUtil.getInstance().getHostSystemHBALunPathsDO((Long)hostIdObj);
                if(hostPathsDObj != null && !hostPathsDObj.isEmpty())
                {
                    hostPathsCloneDO = (DataObject) hostPathsDObj.clone();
                    existPaths = new HashMap<String, Map<String, Long>>(50);
                    existPathIds = new ArrayList<String>(50);
                    Iterator pathIter = hostPathsDObj.getRows("VwLUNMultiPath");
                    while(pathIter.hasNext()) 
                    {
                        Row r = (Row) pathIter.next();
                        Map<String, Long> detail = new HashMap<String, Long>(3);
                        detail.put("HBA", (Long)r.get("VHOSTHBA_ID"));
                        detail.put("LUN", (Long)r.get("LUN_ID"));
                        detail.put("TARGET", (Long)r.get("SCSI_TARGETID"));
                        existPathIds.add(r.get("LUN_ID")+"_"+r.get("SCSI_TARGETID"));
                        existPaths.put((String)r.get("CANONICAL_NAME"), detail);
                    }
                }
            }
            List multiPathsInfo = hostObj.getMultiPathInfo();
            if(!multiPathsInfo.isEmpty()) 
            {
                List<String> updtPaths = new ArrayList<String>(multiPathsInfo.size());
                for(int k=0; k< multiPathsInfo.size(); k++)
                {
                    Map pathData = (Map) multiPathsInfo.get(k);
                    String hbaKey = (String) pathData.get("adapterKey");
                    Object hbaId = adapterKeyVsIdMap.get(hbaKey);
                    String lunKey = (String)pathData.get("lunKey");
                    Object lunId = updtLunDisksKey.get(lunKey);
                    Integer tIndex = (Integer) pathData.get("targetIndex");
                    Object scsiId = null;
                    if(hbaVsIndexVsIdMap.containsKey(hbaId)) 
                    {
                        Map indVsIdMap = (Map) hbaVsIndexVsIdMap.get(hbaId);
                        scsiId = indVsIdMap.get(tIndex);
                    }
                    String pathName = (String) pathData.get("pathCanName");
                    // A path is stored only when its adapter, LUN and target all resolved.
                    // Example: LUN 40 and target 7 give the path id "40_7".
                    if(hbaId != null && lunId != null && scsiId != null) 
                    {
                        String pathID = lunId+"_"+scsiId;
                        // A stored path reported for the first time in this run updates its clone
                        // row. A path id not seen yet that is not stored becomes a new row, and a
                        // repeated path id is ignored.
                        if(existPathIds.contains(pathID) && !updtPaths.contains(pathID) && !isUniqueValueGenerator(scsiId))
                        {
                            existPathIds.remove(pathID);
                            existPaths.remove(pathName);
                            Criteria cri1 = new Criteria(new Column("VwLUNMultiPath", "CANONICAL_NAME"), pathName, QueryConstants.EQUAL);
                            Criteria cri2 = new Criteria(new Column("VwLUNMultiPath", "SCSI_TARGETID"), (Long)scsiId, QueryConstants.EQUAL);
                            Row upRow = hostPathsCloneDO.getRow("VwLUNMultiPath",cri1.and(cri2));
                            upRow.set("PATH_STATE", (String) pathData.get("pathState"));
                            upRow.set("IS_WORKING_PATH", (Boolean) pathData.get("isWorkingPath"));
                            upRow.set("CANONICAL_NAME", (String) pathData.get("pathCanName"));
                            hostPathsCloneDO.updateRow(upRow);
                        }
                        else if(!updtPaths.contains(pathID))
                        {
                            Row pathRow = new Row("VwLUNMultiPath");
                            if(isUniqueValueGenerator(lunId))
                            {
                                pathRow.set("LUN_ID", lunId);
                            }
                            else
                            {
                                pathRow.set("LUN_ID", (Long)lunId);
                            }
                            if(isUniqueValueGenerator(hbaId))
                            {
                                pathRow.set("VHOSTHBA_ID", hbaId);
                            }
                            else
                            {
                                pathRow.set("VHOSTHBA_ID", (Long)hbaId);
                            }
                            if(isUniqueValueGenerator(scsiId))
                            {
                                pathRow.set("SCSI_TARGETID", scsiId);
                            }
                            else
                            {
                                pathRow.set("SCSI_TARGETID", (Long)scsiId);
                            }
                            pathRow.set("CANONICAL_NAME", pathName);
                            pathRow.set("PATH_STATE", (String) pathData.get("pathState"));
                            pathRow.set("IS_WORKING_PATH", (Boolean) pathData.get("isWorkingPath"));
                            vmwareDO.addRow(pathRow);
                        }
                        updtPaths.add(pathID);
                    }								
                }
            }
            if(hostPathsCloneDO != null && !hostPathsCloneDO.isEmpty())
            {
                DataObject diffHostPathsNetDO = hostPathsDObj.diff(hostPathsCloneDO);
                if(diffHostPathsNetDO != null && !diffHostPathsNetDO.isEmpty())
                {
                    vmwareUpdateDO.merge(diffHostPathsNetDO);
                }
            }
            // Paths left in existPaths were not reported and are deleted by their LUN, HBA and
            // target ids.
            if(!existPaths.isEmpty()) 
            {
                Iterator existPathIter = existPaths.keySet().iterator();
                while(existPathIter.hasNext()) 
                {
                    String pName = (String) existPathIter.next();
                    Map<String, Long> pathDetail = existPaths.get(pName);
                    Criteria delC1 = new Criteria(new Column("VwLUNMultiPath", "LUN_ID"), pathDetail.get("LUN"), QueryConstants.EQUAL);
                    Criteria delC2 = new Criteria(new Column("VwLUNMultiPath", "VHOSTHBA_ID"), pathDetail.get("HBA"), QueryConstants.EQUAL);
                    Criteria delC3 = new Criteria(new Column("VwLUNMultiPath", "SCSI_TARGETID"), pathDetail.get("TARGET"), QueryConstants.EQUAL);
                    deleteQueryList.add(delC1.and(delC2.and(delC3)));
                }
            }
        }		
        // The list is put even when it is empty; applyMOTypes then does nothing for it.
        applyMOTypeList.put("HostSystem", hostMOAddedList);
        if(!hostMOAddedList.isEmpty())
        {
        	newMOToCache.addAll(hostMOAddedList);
        }
        addToDeleteQueryList(existLunIds, "VwLUNProps", "LUN_ID");
        // For each host no longer reported whose MOID is mapped by any server, the MO mappings are
        // cleared and the MOID is marked for cache removal. Its NIC and HBA alerts are deleted in
        // every case, and its mapping row is then queued for deletion.
        for(Long delId : existHostList)
        {
        	Long delMoid = idVsMOMap.get(delId);
            if(allVwHostLists.contains(delMoid)) 
            {
            	VMwareUtil.clearMOMappings(delId, Boolean.FALSE, Boolean.TRUE);
            	deleteFromCache.add(delMoid);
            }
            deleteEntityAlertForRemovedHost(delId);
        }
        addToDeleteQueryList(existHostList, "VwENTITYMOMAPPING", "ENTITY_ID");
    }


	/**
	 * Stores VMs matched by uuid plus instance UUID and ties each to an MO, discovering one when
	 * allowed. Duplicate UUID pairs are resolved by entity name, and MOs are taken over from old
	 * mappings when a VM moved. VM NICs are compared with stored rows. Unreported VMs are deleted
	 * on a vCenter run and marked orphaned on an ESX run.
	 */
	private void updateVirtualMachineEntities(Map<String, VwEntityObject> vmObjects) throws Exception
	{
		DataObject vmDO = null;
		DataObject vmCloneDO = null;
		List<Long> lastUpdatedTimeForVMIDs = new ArrayList();
		List<Long> existVMList = Collections.emptyList();
		// VM mappings of every server. allVwVMMOList keeps their positive MOIDs, and delVCvmList
		// maps MO name to MOID for the VMs of server records replaced in the host pass, so the
		// host pass must run first.
		DataObject allVwVMsDO = VMwareDBUtil.getInstance().getVmListDO();
		List<Long> allVwVMMOList = new ArrayList();
		Map<String , Long> delVCvmList = new HashMap();

		if(allVwVMsDO != null && !allVwVMsDO.isEmpty()){
			Iterator<Row> allRows = allVwVMsDO.getRows("VwENTITYMOMAPPING");
			while(allRows.hasNext()){
				Row r = allRows.next();
				Long rMoid = (Long) r.get("MOID");
				if(rMoid > 0)
				   allVwVMMOList.add(rMoid);
				if( (dupHostVCIdDelList!=null) && dupHostVCIdDelList.containsKey((Long)r.get("VCENTER_ID"))){
				  Row mR =allVwVMsDO.getRow("ManagedObject",r);
				  if(mR!=null)
				     delVCvmList.put((String)mR.get("NAME"), rMoid);
				}
			}
		}

		Map<Object, Long> idVsMOMap = new HashMap(40);

		if (!isUniqueValueGenerator(vCenterIdObj))
        {
			vmDO = VMwareDBUtil.getInstance().getVCenterVMPropsDO((Long)vCenterIdObj);
			existVMList = new ArrayList(10);

            if(vmDO != null && !vmDO.isEmpty())
            {
            	vmCloneDO = (DataObject) vmDO.clone();
	    		Iterator it = vmDO.getRows("VwENTITYMOMAPPING");
				while(it.hasNext())
				{
					Row r = (Row)it.next();
					
					Long id = (Long)r.get("ENTITY_ID");
					Long moid = (Long)r.get("MOID");
					idVsMOMap.put(id, moid);
					existVMList.add(id);
				}
            }
		}

		Map updateProps = new HashMap();
		updateProps.put("devCategory", "Server");
		updateProps.put("virtualType", "VMware-VM");
		// Discovery mode 1 passes isVIDiscovery true and the list of already discovered devices to
		// every VM discovery call.
		boolean isBulkDisc = (VMDiscoveryStatus.getInstance().getDiscoveryMode(targetDev) == 1) ? true : false;
		updateProps.put("isVIDiscovery", Boolean.valueOf(isBulkDisc));
		if(isBulkDisc) {
			updateProps.put("devicesToDiscover", VMDiscoveryStatus.getInstance().getDiscoveredDevicesList(targetDev));
		}

		// With auto VM discovery off, VMs are not discovered without a selection, and a new VM can
		// instead take over an MO mapped by another server.
		boolean autoVMDisc = true;
		if(!VMDiscoveryStatus.getInstance().isAutoVMDiscoveryEnabledForHost(targetDev))
			autoVMDisc = false;

		List<String> vmMOAddedList = Collections.emptyList();
		Iterator vmObjIter = vmObjects.keySet().iterator();
		Iterator vmIterator = vmObjects.keySet().iterator();
		List<String> vmsUniqueKeys = new ArrayList<String>();
		// Counts VMs per uuid+instance UUID string. A count above 1 makes the main loop also
		// require the entity name to match the stored row. Example: two VMs with the same pair
		// give a count of 2.
		Map<String , Integer> uuidVsVMCount = new HashMap<String,Integer>();
		List<String> uuids = new ArrayList<String>(); 
		List<String> instance_uuids = new ArrayList<String>();
		int vmCountUpdt = 0;
		int totalVMs = 0;

		if(vmObjects != null){
			totalVMs =vmObjects.size();
		}

		// count the VMs sharing each uuid + instance uuid pair
		while(vmIterator.hasNext()){
			String morID = (String)vmIterator.next();
			VwVMObject vmObj = (VwVMObject) vmObjects.get(morID);
			Map props = vmObj.getMObjectProperties();
			if(props.containsKey("uuid") && props.containsKey("instanceUuid")){
				uuids.add((String)props.get("uuid"));
				instance_uuids.add((String)props.get("instanceUuid"));
				String uuid = ((String)props.get("uuid")).concat((String)props.get("instanceUuid"));
				if(uuidVsVMCount.get(uuid) != null)
					uuidVsVMCount.put(uuid, uuidVsVMCount.get(uuid).intValue()+1);
				else
					uuidVsVMCount.put(uuid, 1);
			}
		}

		// IP polling is the default. Only a parent device whose cache says "false" makes DNS
		// resolution the first choice for the collect name.
		Boolean pollUsingIPAddress = true;
		String parentMOName = VMDiscoveryStatus.getInstance().getParentMOName(targetDev);
		DeviceCache deviceMO = DeviceCacheHandler.getInstance().getDevice(parentMOName);
		if(deviceMO != null && deviceMO.getPollUsingIPAddress().equals("false"))
			pollUsingIPAddress = false;
		List<Long> toDeleteEntityIds = null;
		// Entity ids the utility returns for these UUID pairs and this vCenter id. They are used
		// to delete old mappings when discovery says the VM already exists.
		toDeleteEntityIds = VMwareUtil.getInstance().getExistingEntityIdsForUUIDs(uuids,instance_uuids,(Long)vCenterIdObj);

		while(vmObjIter.hasNext())
        {			
			vmCountUpdt++;
			// Progress is logged after every fifth VM.
			if((vmCountUpdt % 5) == 0){				
				VirtualLogger.printLog(1, "VMware Discovery: "+vmCountUpdt +" Virtual Machines MO are updated out of total "+totalVMs+" Virtual Machines");
			}			
			
			String morId = (String)vmObjIter.next();
			VwVMObject vmObj = (VwVMObject) vmObjects.get(morId);
			
			String vmEntityName = vmObj.getEntityName();
			updateProps.put("displayName", vmEntityName);
          	String discDev = vmObj.getDNSName();
          	// Without a DNS name, the entity name is used as the device to discover.
          	if(discDev == null)
            	discDev = vmEntityName;
          	Iterator iter = null;
          	
          	Map props = vmObj.getMObjectProperties();
          	// VMs without both UUIDs are skipped. If such a VM is stored, it stays in existVMList
          	// and is handled as no longer reported.
          	if(props.containsKey("uuid") && props.containsKey("instanceUuid"))
          	{
          		
          		if(props.get("guestFullName") != null)
          			updateProps.put("osType", (String)props.get("guestFullName"));
          		else
          			updateProps.put("osType", "");
          		Object vmIdObj = null;
          		boolean isOrphanedVM = false;
          		boolean discoverVM = true;
          		String uuid = (String)props.get("uuid");
          		String iUuid = (String)props.get("instanceUuid");		
          		String vmHost = (String)props.get("hostMorId");
    			// The host id comes from the host pass. It is null when the host was not stored or
    			// not reported.
    			Object vmHostId = entityMORVsIdMap.get(vmHost);
    			String uniqueKey = uuid.concat(iUuid);
    			int vmUuidCount = 0;
    			vmUuidCount = (int) uuidVsVMCount.get(uniqueKey);
    			
    			String moName = null;
    			
    			Criteria uuidCrit = new Criteria(new Column("VwVMProps", "UUID"), uuid, QueryConstants.EQUAL);
    			Criteria iUuidCrit = new Criteria(new Column("VwVMProps", "INSTANCE_UUID"), iUuid, QueryConstants.EQUAL);    			
    			
    			Long vmMoid = -4L;
    			Long existMoid = -4L;
				// Stored rows are searched only when the host id is not pending, so a VM on a
				// newly added host is treated as new.
				if((vmDO != null && !vmDO.isEmpty()) && !isUniqueValueGenerator(vmHostId)){            		
					
            		iter = vmDO.getRows("VwVMProps",uuidCrit.and(iUuidCrit));
					
            		if(iter.hasNext())
                    {
						Row vwVM = (Row)iter.next();
						Row vwEMP = vmDO.getRow("VwENTITYMOMAPPING", vwVM);
						if((Long)vwEMP.get("MOID") > 0)
							moName = (String)vmDO.getRow("ManagedObject", vwEMP).get("NAME");
												
						isOrphanedVM = (Boolean)vwVM.get("IS_ORPHANED");
						
						// When the UUID pair is shared, only the stored row whose entity name
						// equals this VM's name is reused.
						if(vmUuidCount > 1){
							String vmNameInDB = (String)vwEMP.get("ENTITY_NAME");
							if(vmNameInDB.equals(vmEntityName))
								vmIdObj = vwVM.get("VM_ID");
						}
						else
							vmIdObj = vwVM.get("VM_ID");						
                    }          		
                }
				
				// A VM with a shared pair and no name match is skipped and the count is lowered,
				// so once a single VM is left for that pair, it can take the stored row. Example:
				// with a count of 3, one unmatched VM is skipped and the count becomes 2.
				if(vmIdObj == null && vmUuidCount > 1){
					uuidVsVMCount.put(uniqueKey, uuidVsVMCount.get(uniqueKey).intValue() - 1);						
					VirtualLogger.printLog(1,"VMware ReDiscovery: VM " + vmEntityName + " is found with same Uuid and InstanceUuid among existing vms in vCenter.");
					continue;
				}
				// Once one VM with this pair has been handled, every later VM with the same pair
				// is skipped.
				if (vmsUniqueKeys.contains(uniqueKey)) {					
					VirtualLogger.printLog(1,"VMware Discovery: VM " + vmObj.getEntityName() + " is found with same Uuid and InstanceUuid among existing vms in vCenter.");					
	
					continue;
				}
				/**
				 * vmsUniqueKeys is for handling conditions when non unique values for uuid and instance uuid 
				 * is returned for esx/ vcenter
				 */
				vmsUniqueKeys.add(uniqueKey);

            	// A stored positive MOID means the VM is already monitored, so it is not
            	// discovered again.
            	if(vmIdObj!=null && idVsMOMap.containsKey(vmIdObj))
            	{            		
            		existMoid = idVsMOMap.get(vmIdObj);
            		vmMoid = existMoid;
            		if (existMoid > 0)
            			discoverVM = false;            		
				}
				
				//vmReferencesList is list of Vm MORIDs
				if(discoverVM && (vmReferencesList!=null) && !vmReferencesList.isEmpty()){
				  // With a selection, selected VMs get -4 and are discovered; the rest get -3 and
				  // are not.
				  if(vmReferencesList.contains(vmObj.getEntityMORId()))
					 vmMoid = -4L;
				  else{
					 vmMoid = -3L;
					 discoverVM = false;
			     }
				}
				else if(discoverVM)
            	{
            		int discoveryType = VMDiscoveryStatus.getInstance().getDiscoveryType(this.targetDev);            			

            		// Without a selection, discovery type 2 discovers the VM unless the stored
            		// MOID is -3 or -5 or auto discovery is off. Any other type stores -3 and does
            		// not discover.
            		if(discoveryType == 2)
            		{
                		if((existMoid == -3) || (existMoid == -5) || !autoVMDisc)
                			discoverVM = false;
            		}
            		else{
            			vmMoid = -3L;
            			discoverVM = false;
            		}
            	}
            	
            	if(discoverVM)
                {
					String vmIP = vmObj.getIPAddress();
					String vmDNS = vmObj.getDNSName();

					// The collect machine name follows the IP-or-DNS preference from
					// getCollectMachineNameforVM.
					String collectMachineName = getCollectMachineNameforVM(vmIP, vmDNS, vmEntityName, pollUsingIPAddress);
					
					VirtualLogger.printLog(4,"Going for VM MO Addition with vmdnsName "+discDev +" with collectMachineName :: "+collectMachineName+" for VM entityname :: "+ vmObj.getEntityName());

					Map discoveryResult = VirtualizationUtil.discoverDevice(discDev, collectMachineName, VMDiscoveryStatus.getInstance().getCredentialArray(targetDev), "255.255.255.0", updateProps);
					vmMoid = (Long)discoveryResult.get("moID");
					// A missing MOID from discovery is stored as -4.
					if(vmMoid == null)
						vmMoid = -4L;

					moName = (String)discoveryResult.get("name");                		

					if((discoveryResult.get("isManaged")!= null) && !(Boolean)discoveryResult.get("isManaged"))
						unManagedList.add(moName);

					//discovered vm already exists with the same Uuid and instance uuid, so it was moved by vMotion
					if((discoveryResult.get("alreadyExist")!= null) && (Boolean)discoveryResult.get("alreadyExist") && discoveryResult.get("virtualType")!= null && vmMoid>0L && allVwVMMOList.contains(vmMoid)){
						Criteria vmCri = new Criteria(new Column("VwENTITYMOMAPPING", "MOID"),vmMoid,QueryConstants.EQUAL);
						Long chkedVMId = (Long)( allVwVMsDO.getRow("VwENTITYMOMAPPING", vmCri).get("ENTITY_ID"));
						Criteria idCri = new Criteria(new Column("VwVMProps", "VM_ID"),chkedVMId,QueryConstants.EQUAL);
						Iterator vmIter = allVwVMsDO.getRows("VwVMProps",idCri.and(uuidCrit.and(iUuidCrit)));
						if(vmIter.hasNext()){
							VirtualLogger.printLog(4, "vMotion has Occured for this VM: "+moName+ " hence removing it from old Mapped Host");
							allVwVMMOList.remove(vmMoid);
							MickeyLiteUtil.getPersistence().delete(vmCri);
							if (NmsUtil.getServerRole()==2) {
								MonitorNotifier.sendDeleteCriteria(vmCri,378);
							}
							deleteFromCache.add(vmMoid);
						}
					}else if(vmMoid < 0L){
						Criteria idCri = new Criteria(new Column("VwVMProps", "VCENTER_ID"),(Long)vCenterIdObj,QueryConstants.NOT_EQUAL);
						DataObject vmCriDo = MickeyLiteUtil.getPersistence().get("VwVMProps",idCri.and(uuidCrit.and(iUuidCrit)));
						Iterator vmIter = vmCriDo.getRows("VwVMProps");
						if(vmIter.hasNext()){
							Row vmdel = (Row) vmIter.next();
							Criteria vmCri = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"),(Long)vmdel.get("VM_ID"),QueryConstants.EQUAL);
							VirtualLogger.printLog(4, "vMotion has Occured for this VM: "+vmEntityName+ " hence removing it from old Mapped Host");
							MickeyLiteUtil.getPersistence().delete(vmCri);
							if (NmsUtil.getServerRole()==2) {
								MonitorNotifier.sendDeleteCriteria(vmCri,378);
							}
							Row vmapRow = vmCriDo.getRow("VwENTITYMOMAPPING",vmdel);
							Long vmdelMoid = (Long) vmapRow.get("MOID");
							if(vmdelMoid >0L)
								deleteFromCache.add(vmdelMoid);
						}

					} else if((discoveryResult.get("alreadyExist")!= null) && (Boolean)discoveryResult.get("alreadyExist") && discoveryResult.get("virtualType")!= null && vmMoid>0L && toDeleteEntityIds!=null && toDeleteEntityIds.size() > 0){
						Criteria idCri = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"),toDeleteEntityIds.toArray(),QueryConstants.IN);
						MickeyLiteUtil.getPersistence().delete(idCri);
						VirtualLogger.printLog(4, "vMotion has Occured for this VM: "+vmEntityName +" with MoName: "+ moName+" hence removing it from old Mapped Hosts");
						if(allVwVMMOList.contains(vmMoid)){
							allVwVMMOList.remove(vmMoid);
						}
						if (NmsUtil.getServerRole()==2) {
							MonitorNotifier.sendDeleteCriteria(idCri,378);
						}						
					}
                }else if((vmIdObj == null) && !autoVMDisc){
					Criteria vcidCri = new Criteria(new Column("VwVMProps", "VCENTER_ID"),(Long)vCenterIdObj,QueryConstants.NOT_EQUAL);
					Iterator vmCheckIter = allVwVMsDO.getRows("VwVMProps",vcidCri.and(uuidCrit.and(iUuidCrit)));
					if(vmCheckIter.hasNext()){
						Row vmRow = (Row) vmCheckIter.next();
						Row vmMoidRow = allVwVMsDO.getRow("VwENTITYMOMAPPING",vmRow);
						Long tempMoid = (Long) vmMoidRow.get("MOID");
						if(tempMoid>0L){
							vmMoid = tempMoid;
							moName = (String) allVwVMsDO.getRow("ManagedObject",vmMoidRow).get("NAME");
							Criteria vmDelCri = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"),(Long)vmMoidRow.get("ENTITY_ID"),QueryConstants.EQUAL);
							VirtualLogger.printLog(4, "vMotion has Occured for the VM: "+ vmEntityName+ " monitored with MO name "+moName +" Hence removing it from old Mapped Host");
							allVwVMMOList.remove(vmMoid);
							MickeyLiteUtil.getPersistence().delete(vmDelCri);
							if (NmsUtil.getServerRole()==2) {
								MonitorNotifier.sendDeleteCriteria(vmDelCri,378);
							}
							deleteFromCache.add(vmMoid);
						}
					}

				}
                    
                
                    
                boolean newEnt = false;
                if(vmIdObj == null){
                	newEnt = true;
		    		// The MO is attached when it is positive, unused by another VM of this server,
		    		// and either mapped nowhere or belonging to a replaced server record.
		    		if(vmMoid > 0 && !idVsMOMap.containsValue(vmMoid) 
						&& (!allVwVMMOList.contains(vmMoid) || delVCvmList.containsKey(moName))
		    		)
		        	{
		        		vmObj.setEntityMOID(vmMoid);
		    			if(vmMOAddedList.isEmpty())
		    				vmMOAddedList = new ArrayList<String>(5);
		    			vmMOAddedList.add(moName);
		        	}
		    		else if(discServerESX && (vmMoid > 0) && allVwVMMOList.contains(vmMoid)){
		    			// On an ESX run, an MO mapped elsewhere is also taken when that other VM
		    			// row is marked orphaned.
		    			Criteria chkMOCrit = new Criteria(new Column("VwENTITYMOMAPPING", "MOID"),vmMoid,QueryConstants.EQUAL);
		    			Iterator chkedIter = allVwVMsDO.getRows("VwENTITYMOMAPPING",chkMOCrit);
		    			Long chkedId = null;
		    			if(chkedIter.hasNext()){
		    			   chkedId = (Long)((Row)chkedIter.next()).get("ENTITY_ID");
						}
							Criteria idCri = new Criteria(new Column("VwVMProps", "VM_ID"),chkedId,QueryConstants.EQUAL);
							Criteria orphanCri = new Criteria(new Column("VwVMProps", "IS_ORPHANED"),Boolean.TRUE,QueryConstants.EQUAL);
							Iterator orphIter = allVwVMsDO.getRows("VwVMProps",idCri.and(orphanCri));
							if(orphIter.hasNext()){
								vmObj.setEntityMOID(vmMoid);
								if(vmMOAddedList.isEmpty())
									vmMOAddedList = new ArrayList<String>(5);
								vmMOAddedList.add(moName);
							}
					}
		        	
		        	// For a new VM, a negative MOID is set on the object, so the mapping row
		        	// carries it.
		        	if(vmMoid < 0)
		        		vmObj.setEntityMOID(vmMoid);

		        	vmIdObj = updateEntityMOMappingTable(morId, vmObj);
		
		        	// If the MO was not attached, a positive MOID is recorded as -4 in idVsMOMap.
		        	if(vmObj.getEntityMOID() < 1 && vmMoid > 0){
		        		vmMoid = -4L;
					}
		        	idVsMOMap.put(vmIdObj, vmMoid);
	        	}
	        	
	        	// A failed mapping row leaves the VM unstored.
	        	if(vmIdObj == null) continue;
                    
                if(newEnt)
                {
                	Row vmPropsRow = new Row("VwVMProps");
                	if(!isUniqueValueGenerator(vmIdObj))
                		vmPropsRow.set("VM_ID", (Long)vmIdObj);
                	else
                		vmPropsRow.set("VM_ID", vmIdObj);
                	if(!isUniqueValueGenerator(vCenterIdObj))
    					vmPropsRow.set("VCENTER_ID", (Long)vCenterIdObj);
    				else
    					vmPropsRow.set("VCENTER_ID", vCenterIdObj);
    				vmPropsRow.set("UUID", (String)props.get("uuid"));
    				vmPropsRow.set("INSTANCE_UUID", (String)props.get("instanceUuid"));
    				vmPropsRow.set("PATH_NAME", (String)props.get("vmPathName"));
    				vmPropsRow.set("NUM_VCPU", (Integer)props.get("numCpu"));
    				vmPropsRow.set("NUM_VDISK", (Integer)props.get("numVirtualDisks"));
    				vmPropsRow.set("NUM_ETHERNET", (Integer)props.get("numEthernetCards"));
    				vmPropsRow.set("MEMORY_MB", (Integer)props.get("memorySizeMB"));
    				vmPropsRow.set("MEM_OVERHEAD_MB", (Long)props.get("memoryOverhead"));
    				vmPropsRow.set("MAX_CPU_MHZ", (Integer)props.get("maxCpuUsage"));
    				vmPropsRow.set("MAX_MEMORY_MB", (Integer)props.get("maxMemoryUsage"));
    				vmPropsRow.set("VM_CONNECTIONSTATE", (String)props.get("connectionState"));
    				vmPropsRow.set("VM_POWERSTATE", (String)props.get("powerState"));
    				
    				if(props.get("bootTime") != null)
    					vmPropsRow.set("VM_BOOTUPTIME", (Timestamp)props.get("bootTime"));
    				
    				if(props.get("toolsVersion") != null)
    				{
    					vmPropsRow.set("TOOLS_VERSION", (String)props.get("toolsVersion"));
    					vmPropsRow.set("OS_NAME", (String)props.get("guestFullName"));
    				}
    				
    				// VHOST_ID is set only when the host id is known, whether pending or stored.
    				if(isUniqueValueGenerator(vmHostId))
    					vmPropsRow.set("VHOST_ID", vmHostId);
    				else if(vmHostId != null)
    					vmPropsRow.set("VHOST_ID", (Long)vmHostId);

    				vmPropsRow.set("LASTUPDATEDTIME", lstUpdtTime);
    				vmwareDO.addRow(vmPropsRow);

    				if(displayNameAsEntityName && vmMoid > 0L)
    				{
    					checkAndUpdateDisplaynameAsEntityName(moName, vmObj.getEntityName());
    				}   
                }
                else
                {
                	existVMList.remove((Long)vmIdObj);
                    boolean updateMO = false;
                	if(idVsMOMap.containsKey(vmIdObj)){
                		Long mappedMoid = idVsMOMap.get(vmIdObj);
                		// The stored MOID is replaced when it is negative, differs from the new
                		// one, and the new one is not mapped anywhere. A positive new MOID also
                		// queues the MO name for poll setup.
                		if(mappedMoid<0 && !mappedMoid.equals(vmMoid) && !allVwVMMOList.contains(vmMoid)){
                			updateMO = true;
                			if(vmMoid > 0L){
								if(vmMOAddedList.isEmpty())
									vmMOAddedList = new ArrayList<String>(5);
								vmMOAddedList.add(moName);
							}
						}

					}
                    Criteria crit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Long)vmIdObj, QueryConstants.EQUAL);
                    iter = vmDO.getRows("VwENTITYMOMAPPING", crit);
	                if(iter.hasNext())
	                {
	                	Row r = (Row)iter.next();
	                	String entName = (String)r.get("ENTITY_NAME");
	            		String entRefId = (String)r.get("ENTITY_REFID");
	            		if(!entName.equals(vmObj.getEntityName()) || !entRefId.equals(morId) || updateMO)
	            		{
	            			UpdateQueryImpl entUpdt = new UpdateQueryImpl("VwENTITYMOMAPPING");
	                		Criteria entCrit = new Criteria(new Column("VwENTITYMOMAPPING","ENTITY_ID"), (Long)vmIdObj, QueryConstants.EQUAL);
	                		entUpdt.setCriteria(entCrit);
	                		entUpdt.setUpdateColumn("ENTITY_NAME", vmObj.getEntityName());
	                		entUpdt.setUpdateColumn("ENTITY_REFID", morId);
	                		if(updateMO)
	                			entUpdt.setUpdateColumn("MOID", vmMoid);
	                		updateQueriesList.add(entUpdt);
	            		}
	            		if(displayNameAsEntityName && vmMoid > 0L)
        				{
        					checkAndUpdateDisplaynameAsEntityName(moName, vmObj.getEntityName());
        				}
	                }
                		
                	
    				Criteria vmCrit = new Criteria(new Column("VwVMProps", "VM_ID"), (Long)vmIdObj, QueryConstants.EQUAL);
                		
                		// Unlike on a new row, connection and power state are overwritten only
                		// when reported, so a missing value keeps the stored one.
                		Row upvmRow = vmCloneDO.getRow("VwVMProps",vmCrit);
        				upvmRow.set("PATH_NAME", (String)props.get("vmPathName"));
        				upvmRow.set("NUM_VCPU", (Integer)props.get("numCpu"));
        				upvmRow.set("NUM_VDISK", (Integer)props.get("numVirtualDisks"));
        				upvmRow.set("NUM_ETHERNET", (Integer)props.get("numEthernetCards"));
        				upvmRow.set("MEMORY_MB", (Integer)props.get("memorySizeMB"));
        				upvmRow.set("MEM_OVERHEAD_MB", (Long)props.get("memoryOverhead"));
        				upvmRow.set("MAX_CPU_MHZ", (Integer)props.get("maxCpuUsage"));
        				upvmRow.set("MAX_MEMORY_MB", (Integer)props.get("maxMemoryUsage"));
        				
        				String vmConnectionState = (String)props.get("connectionState");
            			String vmPowerState = (String)props.get("powerState");

        				if(vmConnectionState != null)
        					upvmRow.set("VM_CONNECTIONSTATE", vmConnectionState);
                        if(vmPowerState != null)
                        	upvmRow.set("VM_POWERSTATE", vmPowerState);
                        
        				if(props.get("bootTime") != null)
        					upvmRow.set("VM_BOOTUPTIME", (Timestamp)props.get("bootTime"));
        				
        				if(props.get("toolsVersion") != null)
        				{
        					upvmRow.set("TOOLS_VERSION", (String)props.get("toolsVersion"));
        					upvmRow.set("OS_NAME", (String)props.get("guestFullName"));
        				}
        				
        				if(isUniqueValueGenerator(vmHostId))
        					upvmRow.set("VHOST_ID", vmHostId);
        				else if(vmHostId != null)
        					upvmRow.set("VHOST_ID", (Long)vmHostId);
        				
        				// A reappearing orphaned VM is un-orphaned and its MO is queued for poll
        				// setup again.
        				if(isOrphanedVM){
        					upvmRow.set("IS_ORPHANED",false);
        					if(vmMoid >0L){
        						if(vmMOAddedList.isEmpty())
        							vmMOAddedList = new ArrayList<String>(5);
        						if(!vmMOAddedList.contains(moName))
        							vmMOAddedList.add(moName);
							}
						}
        				
        				vmCloneDO.updateRow(upvmRow);
        				// The last-updated time of stored VMs is set by one IN update query at the
        				// end, not through the clone.
        				lastUpdatedTimeForVMIDs.add((Long)vmIdObj);
        				
    					entityMORVsParentMap.put(morId, vmObj.getParentMORId());
    					entityMORVsIdMap.put(morId, vmIdObj);
                } 
                
    			// VM NICs are keyed within the VM by their collected Integer key, which is stored
    			// as VMNIC_ENTITYNAME.
    			List<Long> existNicList = Collections.emptyList();
    			
                if(!newEnt)
                {
            		existNicList = new ArrayList<Long>(5);
                    Criteria vmCrit = new Criteria(new Column("VwVMNicProps", "VM_ID"), (Long)vmIdObj, QueryConstants.EQUAL);
                    Iterator vmMapIter = vmDO.getRows("VwVMNicProps", vmCrit);
                    while(vmMapIter.hasNext()){
                    	Row r = (Row)vmMapIter.next();
                    	existNicList.add((Long)r.get("VMNIC_ID"));
                    }              
                }

                Map vmNicData = vmObj.getGuestNICInfos();
                if(!vmNicData.isEmpty())
                {
                	Iterator vmNicIter = vmNicData.keySet().iterator();
                	while(vmNicIter.hasNext())
                	{
                		Integer vmNicName = (Integer)vmNicIter.next();
                		Map nicData = (Map)vmNicData.get(vmNicName);                		
                		Long nicId = null;
                		if(vmDO!=null && !vmDO.isEmpty()){
                			Criteria chkCrit1 = new Criteria(new Column("VwVMNicProps", "VMNIC_ENTITYNAME"), vmNicName, QueryConstants.EQUAL);
                			Criteria chkCrit2 = new Criteria(new Column("VwVMNicProps", "VM_ID"), vmIdObj, QueryConstants.EQUAL);
                			Iterator it = vmDO.getRows("VwVMNicProps",chkCrit1.and(chkCrit2));
                			if(it.hasNext()){
                				nicId = (Long) ((Row)it.next()).get("VMNIC_ID");
							}
						}

                			if(nicId != null)
                			{
                				
                    			existNicList.remove(nicId);
                    			
			    				Criteria nicCrit = new Criteria(new Column("VwVMNicProps", "VMNIC_ID"), nicId, QueryConstants.EQUAL);
				    				
				    				Row upvmNicRow = vmCloneDO.getRow("VwVMNicProps", nicCrit);
				                
							            	upvmNicRow.set("VMNIC_MAC", (String)nicData.get("macAddress"));
							            	upvmNicRow.set("CONNECT_STATUS", (Boolean)nicData.get("isConnected"));
							            	upvmNicRow.set("NETWORK_NAME", (String)nicData.get("networkName"));
							            	upvmNicRow.set("IPADDRESSES", (String)nicData.get("nicIPs"));
							            	vmCloneDO.updateRow(upvmNicRow);
                			}
                			else
                			{
	                			Row nicRow = new Row("VwVMNicProps");
								if(!isUniqueValueGenerator(vmIdObj))
					        		nicRow.set("VM_ID", (Long)vmIdObj);
					           	else
					           		nicRow.set("VM_ID", vmIdObj);
								nicRow.set("VMNIC_ENTITYNAME", vmNicName);
								nicRow.set("VMNIC_MAC", (String)nicData.get("macAddress"));
								nicRow.set("CONNECT_STATUS", (Boolean)nicData.get("isConnected"));
								nicRow.set("NETWORK_NAME", (String)nicData.get("networkName"));
								nicRow.set("IPADDRESSES", (String)nicData.get("nicIPs"));
				    				
								vmwareDO.addRow(nicRow);
	                		}
                	}
                }
                	// NICs of this VM that are no longer reported are deleted.
                	addToDeleteQueryList(existNicList, "VwVMNicProps", "VMNIC_ID");
            }
        }
		
		if(vmCloneDO != null && !vmCloneDO.isEmpty()){
			DataObject diffvmDO = vmDO.diff(vmCloneDO);
			if(diffvmDO !=null && !diffvmDO.isEmpty())
				vmwareUpdateDO.merge(diffvmDO);
		}
    	
    	if(lastUpdatedTimeForVMIDs != null && !lastUpdatedTimeForVMIDs.isEmpty())
    	{
    		UpdateQueryImpl vmUpdateQry = new UpdateQueryImpl("VwVMProps");
    		Criteria vmidCrit = new Criteria(new Column("VwVMProps","VM_ID"), lastUpdatedTimeForVMIDs.toArray(), QueryConstants.IN);
    		vmUpdateQry.setCriteria(vmidCrit);
    		vmUpdateQry.setUpdateColumn("LASTUPDATEDTIME", lstUpdtTime);
    		updateQueriesList.add(vmUpdateQry);
    		
    	}
    	applyMOTypeList.put("VirtualMachine", vmMOAddedList);
    	if(!vmMOAddedList.isEmpty()) {
			newMOToCache.addAll(vmMOAddedList);
		}
    	// Removed VMs whose MOID is still mapped somewhere get their MO mappings cleared and are
    	// dropped from the cache.
    	for(Long delId:existVMList) {
			Long delMoid= idVsMOMap.get(delId);
			if(allVwVMMOList.contains(delMoid)) {
				VMwareUtil.clearMOMappings(delId,false,true);
				deleteFromCache.add(delMoid);
			}
		}
    	// A vCenter run deletes unreported VM mappings. An ESX run keeps them and marks their
    	// props orphaned instead.
    	if(!discServerESX) {
			addToDeleteQueryList(existVMList, "VwENTITYMOMAPPING", "ENTITY_ID");
		}else if(!existVMList.isEmpty() && existVMList.size() > 0){
    		UpdateQueryImpl orphUpdtQuery = new UpdateQueryImpl("VwVMProps");
    		Criteria orphCrit = new Criteria(new Column("VwVMProps", "VM_ID"),existVMList.toArray(),QueryConstants.IN);
    		orphUpdtQuery.setCriteria(orphCrit);
    		orphUpdtQuery.setUpdateColumn("IS_ORPHANED",true);
    		updateQueriesList.add(orphUpdtQuery);
    	}

    }
	
    /**
     * Stores datastores matched by UUID and creates a VMware-Datastore MO with polls for each
     * datastore lacking one. It then reconciles host mounts, VM links and LUN extents. Two MORs
     * with the same UUID in one run share one id.
     */
    private void updateDatastoreEntities( Map<String,VwEntityObject> datastoreObjects ) throws Exception
    {
    	DataObject datastoreDO = null;
    	DataObject dsCloneDO = null;

    	List<Long> lastUpdatedTimeForDS = new ArrayList<Long>();
		List<Long> existDSList = Collections.EMPTY_LIST;
		if(this.isUniqueValueGenerator(vCenterIdObj) == false)
		{
			datastoreDO =  VMwareDBUtil.getInstance().getVCenterDatastorePropsDO( (Long)vCenterIdObj );
			existDSList = new ArrayList<Long>(10);
			if( (datastoreDO != null) && ( datastoreDO.isEmpty() == false ) )
			{
				dsCloneDO = (DataObject)datastoreDO.clone();
				Iterator it = datastoreDO.getRows("VwDATASTOREPROPS");
					while(it.hasNext())
					{
						Row row= (Row)it.next();
						Object id = row.get("VDATASTORE_ID");
						existDSList.add( (Long) id);
					}

			}
		}

		Map<String, Object> addedDS = new HashMap<String, Object>();

		//Update the Datastore Details
        Iterator dsObjIter = datastoreObjects.keySet().iterator();
		while(dsObjIter.hasNext())
		{
			ArrayList<Object> extLunsList = null;
			boolean updt = Boolean.TRUE;
			String morId = (String)dsObjIter.next();
			VwDatastoreObject dsObject = (VwDatastoreObject)datastoreObjects.get(morId);

			Object dsIdObj = null;

			String dsUuid = null;
			Map props = dsObject.getMObjectProperties();

			// A datastore without a uuid is logged, and its lookup then runs with a null UUID.
			if(props.containsKey("uuid"))
			{
				dsUuid = (String)props.get("uuid");
			}
			else
			{
	    		VirtualLogger.printErr(1, "VMwareStoreData:: Unable to get Datastore's UUID and their Props: "+props.toString(), null);
			}

			if((datastoreDO != null) && (!datastoreDO.isEmpty()))
			{
				// Stored datastores match on DATASTORE_UUID, not on MOR id.
				Criteria crit = new Criteria(new Column("VwDATASTOREPROPS", "DATASTORE_UUID") , dsUuid, QueryConstants.EQUAL);
				Iterator dsIter = datastoreDO.getRows("VwDATASTOREPROPS", crit);

				if(dsIter.hasNext())
				{
					Row dRow = (Row)dsIter.next();
					dsIdObj = dRow.get("VDATASTORE_ID");
				}
			}

			boolean newEnt = Boolean.FALSE;
			String dsKey = (dsUuid != null) ? dsUuid.toLowerCase() : morId;
			// addedDS is keyed by lowercased UUID (the MOR id when no UUID is reported), so a
			// second MOR reporting the same datastore reuses the first id (updt false) and skips
			// the props and mapping refresh.
			if(( dsIdObj == null ) && !addedDS.containsKey(dsKey))
			{
				newEnt = Boolean.TRUE;
			}
			else if(( dsIdObj == null ) && addedDS.containsKey(dsKey))
			{
				// Example: MORs reporting the UUIDs A1 and a1 share the key a1, so the second only
				// reuses the first id.
				updt = Boolean.FALSE;
			}

			Long dsMappedMoid = null;

			// The stored MOID is read from the mapping row of a matched datastore.
			if( dsIdObj != null )
			{
				Criteria critE = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Long)dsIdObj, QueryConstants.EQUAL);
				Iterator iterE = datastoreDO.getRows("VwENTITYMOMAPPING", critE);
				if(iterE.hasNext())
				{
					Row erForMO = (Row) iterE.next();
					dsMappedMoid = (Long) erForMO.get("MOID");
				}
			}

			String datastoreType = (String)props.get("type");
			// An MO is created when none or -4 is mapped, the datastore is not a repeat in this
			// run, and its type is not VSAN. Its name is targetDev, then "_", then the MOR id,
			// with the probe key appended for server role 2. Example: vc01 and datastore-15 give
			// vc01_datastore-15.
			if((dsMappedMoid == null || dsMappedMoid.equals(-4L)) && (updt == true) && !"VSAN".equals(datastoreType))
			{
				Properties propsForAdd = new Properties();
				String moName = this.targetDev + "_" + morId;
				if(NmsUtil.getServerRole() == 2)
				{
					moName = moName + "_" + NmsUtil.getProbeKey();
				}
			
				propsForAdd.put("entityName", dsObject.getEntityName());
				propsForAdd.put("name", moName);
				propsForAdd.put("entityMOType", "VMware-Datastore");
				
				VirtualLogger.printLog(1, "VMwareStoreData::going to add new entry in managedobject table with dsMappedMoid="+dsMappedMoid+" updt="+updt+" newEnt="+newEnt
					+" dsIdObj="+(Long)dsIdObj+" dsUuid in props="+ props+" existDSList="+existDSList+" datastoreObjects keys="+datastoreObjects.keySet()+" addedDS keys="+addedDS.keySet()
					+" propsForAdd="+propsForAdd+" DO is "+datastoreDO);
				VirtualizationUtil.addVirtualManagedObject(propsForAdd, "VMware");
				dsMappedMoid = MODBUtil.getInstance().getMoID(moName);
				// Polls are built, and the MO is queued for the cache, only when the MO lookup
				// returns a positive id.
				if(dsMappedMoid > 0)
				{
					if(this.viEntityPDList == null)
					{
						this.viEntityPDList = new ArrayList();
					}
					this.updateVIEntityPDList("Datastore", moName, datastoreType);
					newMOToCache.add(moName);
				}
			}
			
			if(dsMappedMoid == null)
			{
				dsMappedMoid = new Long(-4L);
			}
			// Set before the mapping row is built, so updateEntityMOMappingTable stores this MOID.
			dsObject.setEntityMOID(dsMappedMoid);

			if(newEnt==true)
			{
				dsIdObj = this.updateEntityMOMappingTable(morId, dsObject);
			}
			else if(updt==false)
			{
				// A repeat MOR reuses the id of the first one and skips the props and mapping
				// updates.
				dsIdObj = addedDS.get(dsKey);
			}

			if(dsIdObj==null)
			{
				continue;
			}
			
			addedDS.put(dsKey, dsIdObj);

			//Update the Generic Datastore Props
			if(newEnt==true)
			{
				Row dsRow = new Row("VwDATASTOREPROPS");
				dsRow.set("VDATASTORE_ID", dsIdObj);
				if(this.isUniqueValueGenerator(this.vCenterIdObj) == false)
				{
					dsRow.set("VCENTER_ID", (Long)vCenterIdObj );
				}
				else
				{
					dsRow.set("VCENTER_ID", vCenterIdObj );
				}

				dsRow.set("DATASTORE_URL", (String)props.get("url"));
				dsRow.set("FILESYSTEM_TYPE", (String)props.get("type"));
				dsRow.set("DATASTORE_UUID", dsUuid);
				dsRow.set("CAPACITY_MB", (Long)props.get("capacity"));
				dsRow.set("FREESPACE_MB", (Long)props.get("freeSpace"));
				dsRow.set("IS_ACCESSIBLE", (Boolean)props.get("isAccessible"));
				dsRow.set("IS_SHARED", (Boolean)props.get("multipleHostAccess"));
				if(props.get("remoteHost") != null)
				{
					dsRow.set("NAS_REMOTE_HOST", (String)props.get("remoteHost"));
					dsRow.set("NAS_REMOTE_PATH", (String)props.get("remotePath"));
				}
				dsRow.set("LASTUPDATEDTIME",this.lstUpdtTime);

				vmwareDO.addRow(dsRow);
			}
			else if(updt==true)
			{
				//Update the Query
				existDSList.remove((Long)dsIdObj);

				Criteria crit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Long)dsIdObj, QueryConstants.EQUAL);
				Iterator iter = datastoreDO.getRows("VwENTITYMOMAPPING", crit);
				if(iter.hasNext())
				{
					Row r = (Row)iter.next();
					String entName = (String)r.get("ENTITY_NAME");
					String entRefId = (String)r.get("ENTITY_REFID");
					Long existMappedMoid = (Long) r.get("MOID");
					// The mapping is rewritten when the name, the MOR id or the MOID changed, and
					// the MO display name is then set to the entity name.
					if( !( (entName.equals( dsObject.getEntityName())) && ( entRefId.equals(morId)) && (dsMappedMoid.equals(existMappedMoid)) ) )
					{
						UpdateQueryImpl entUpdt = new UpdateQueryImpl("VwENTITYMOMAPPING");
						Criteria entCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Long)dsIdObj, QueryConstants.EQUAL);
						entUpdt.setCriteria(entCrit);

						entUpdt.setUpdateColumn("ENTITY_NAME", dsObject.getEntityName());
						entUpdt.setUpdateColumn("ENTITY_REFID", morId);
						entUpdt.setUpdateColumn("MOID", dsMappedMoid);

						updateQueriesList.add(entUpdt);
						String moName = VMwareUtil.getInstance().getMONameFromMOID(dsMappedMoid);
						// An empty MO name from getMONameFromMOID skips the display name change.
						if( (!moName.equals(""))  && (this.topoAPI != null) )
						{
							this.mgdObj = this.topoAPI.checkOut(moName, 5);
							if(this.mgdObj != null)
							{
								this.mgdObj.setDisplayName(dsObject.getEntityName());
								this.topoAPI.updateObject(this.mgdObj);
								this.topoAPI.unlock(this.mgdObj);
							}
						}
					}
				}

				// Props are edited on the clone, so the diff at the end writes only the changed
				// columns.
				Criteria dCrit = new Criteria(new Column("VwDATASTOREPROPS", "VDATASTORE_ID") , (Long)dsIdObj, QueryConstants.EQUAL);
				Row updsRow = dsCloneDO.getRow("VwDATASTOREPROPS", dCrit);

				//Update the Row
				updsRow.set("DATASTORE_URL", (String)props.get("url"));
				updsRow.set("FILESYSTEM_TYPE", (String)props.get("type"));
				updsRow.set("CAPACITY_MB", (Long)props.get("capacity"));
				updsRow.set("FREESPACE_MB", (Long)props.get("freeSpace"));
				updsRow.set("IS_ACCESSIBLE", (Boolean)props.get("isAccessible"));
				updsRow.set("IS_SHARED", (Boolean)props.get("multipleHostAccess"));
				if(props.get("remoteHost") != null)
				{
					updsRow.set("NAS_REMOTE_HOST", (String)props.get("remoteHost"));
					updsRow.set("NAS_REMOTE_PATH", (String)props.get("remotePath"));
				}
				
				dsCloneDO.updateRow(updsRow);
				lastUpdatedTimeForDS.add((Long)dsIdObj);
				
				entityMORVsParentMap.put(morId, dsObject.getParentMORId());
				entityMORVsIdMap.put(morId, dsIdObj);
			}

			// hostMapped stops a host from being linked twice to this datastore in one pass.
			List<Object> hostMapped = new ArrayList<Object>(10);

			//Datastore and Host Mapping
			List<Long> existHList = Collections.EMPTY_LIST;
			// Stored host links are loaded only for a stored datastore that is processed for the
			// first time in this run.
			if(!newEnt && updt)
			{
				existHList = new ArrayList<Long>(5);
				Criteria hostCrit = new Criteria(new Column("VwHostDatastoreMap", "VDATASTORE_ID") , (Long)dsIdObj, QueryConstants.EQUAL);
				Iterator hostMapIter = datastoreDO.getRows("VwHostDatastoreMap", hostCrit );

				while(hostMapIter.hasNext())
				{
					Row hRow = (Row)hostMapIter.next();
					Long hId = (Long)hRow.get("VHOST_ID");
					existHList.add(hId);
				}
			}

			Map hostMounts = dsObject.getHostSystemMountInfo();
			if(!hostMounts.isEmpty())
			{
				Iterator mountIter = hostMounts.keySet().iterator();
				while(mountIter.hasNext())
				{
					String hostMorId = (String)mountIter.next();
					Map mountInfo = (Map)hostMounts.get(hostMorId);
					Object hostId = entityMORVsIdMap.get(hostMorId);

					boolean add = Boolean.TRUE;
					// A stored link is updated in the clone. A pending host id is never in the
					// stored list, so it gets a new row.
					if(hostId != null && this.isUniqueValueGenerator(hostId) == false)
					{
						Long id  = (Long)hostId;
						if(existHList.contains(id))
						{
							existHList.remove(id);

							//Update
							Criteria crit1 = new Criteria(new Column("VwHostDatastoreMap", "VDATASTORE_ID") , (Long)dsIdObj, QueryConstants.EQUAL);
							Criteria crit2 = new Criteria(new Column("VwHostDatastoreMap", "VHOST_ID") , id, QueryConstants.EQUAL);
							Criteria crit3 = crit1.and(crit2);

							Row updsMapRow = dsCloneDO.getRow("VwHostDatastoreMap",crit3);
							updsMapRow.set("ACCESS_MODE", (String)mountInfo.get("accessMode"));
							updsMapRow.set("IS_ACCESSIBLE", (Boolean)mountInfo.get("isAccessible"));
							updsMapRow.set("MOUNT_LOCATION", (String)mountInfo.get("path"));
							dsCloneDO.updateRow(updsMapRow);

							add = Boolean.FALSE;
						}
					}

					if(add==true )
					{
						if ((hostId != null) && (!hostMapped.contains(hostId)))
						{
							Row dsHostMap = new Row("VwHostDatastoreMap");

							if( this.isUniqueValueGenerator(dsIdObj) == true)
							{
								dsHostMap.set("VDATASTORE_ID", dsIdObj);
							}
							else
							{
								dsHostMap.set("VDATASTORE_ID", (Long)dsIdObj);
							}

							if( this.isUniqueValueGenerator(hostId)== true)
							{
								dsHostMap.set("VHOST_ID", hostId);
							}
							else
							{
								dsHostMap.set("VHOST_ID", (Long)hostId);
							}
							dsHostMap.set("ACCESS_MODE", (String)mountInfo.get("accessMode"));
							dsHostMap.set("IS_ACCESSIBLE", (Boolean)mountInfo.get("isAccessible"));
							dsHostMap.set("MOUNT_LOCATION", (String)mountInfo.get("path"));

							vmwareDO.addRow(dsHostMap);
						}
					}
					hostMapped.add(hostId);
				}
			}

			// Links to hosts that no longer mount the datastore are deleted. Nothing is queued for
			// a pending datastore id.
			this.addToDeleteQueryList(existHList, "VwHostDatastoreMap", "VHOST_ID", "VDATASTORE_ID", dsIdObj);

			List<Object> vmMapped = new ArrayList<Object>();

			//Update the Datastore and VM References
			List<Long> existVMList = Collections.EMPTY_LIST;
			if(!newEnt && updt)
			{
				existVMList = new ArrayList<Long>(10);
				Criteria vmCrit = new Criteria(new Column("VwVMDatastoreMap", "VDATASTORE_ID") , (Long)dsIdObj, QueryConstants.EQUAL);
				Iterator vmMapIter = datastoreDO.getRows("VwVMDatastoreMap", vmCrit);
				while(vmMapIter.hasNext())
				{
					Row vRow = (Row)vmMapIter.next();
					Object id = vRow.get("VM_ID");
					existVMList.add((Long)id);
				}
			}

			List<String> vmMorList = dsObject.getVirtualMachineMORList();

			if(!vmMorList.isEmpty())
			{
				Iterator itr = vmMorList.iterator();
				while(itr.hasNext())
				{
					String vmMorId = (String)itr.next();
					Object vmIdObj = entityMORVsIdMap.get(vmMorId);
					boolean add = Boolean.TRUE;

					if(vmIdObj != null && this.isUniqueValueGenerator(vmIdObj) == false)
					{
						Long id = (Long)vmIdObj;
						// List.remove returns true when the id was present, which means the link
						// is already stored.
						if(existVMList.remove(id))
						{
							add = Boolean.FALSE;
						}
					}

					if(add==true )
					{
						if ((vmIdObj != null)&& (!vmMapped.contains(vmIdObj)))
						{
							Row dsVMMap = new Row("VwVMDatastoreMap");
							if (this.isUniqueValueGenerator(vmIdObj) == true )
							{
								dsVMMap.set("VM_ID", vmIdObj);
							}
							else
							{
								dsVMMap.set("VM_ID", (Long)vmIdObj);
							}
													
							if (this.isUniqueValueGenerator(dsIdObj) == true )
							{
								dsVMMap.set("VDATASTORE_ID", dsIdObj);
							}
							else
							{
								dsVMMap.set("VDATASTORE_ID", (Long)dsIdObj);
							}

							vmwareDO.addRow(dsVMMap);
						}
					}
					vmMapped.add(vmIdObj);
				}
			}

			this.addToDeleteQueryList(existVMList, "VwVMDatastoreMap", "VM_ID", "VDATASTORE_ID", dsIdObj);

			//Update ExtentInfo
			List<Object> lunsMapped = new ArrayList<Object>();
			List<Long> existExtList = Collections.EMPTY_LIST;

			if(!newEnt && updt)
			{
				existExtList = new ArrayList<Long>(10);
				Criteria extCrit = new Criteria(new Column("VwDatastoreExtents", "VDATASTORE_ID") , (Long)dsIdObj, QueryConstants.EQUAL);
				Iterator extIter = datastoreDO.getRows("VwDatastoreExtents",extCrit);
				while(extIter.hasNext())
				{
					Object id = ((Row)extIter.next()).get("LUN_ID");
					existExtList.add((Long)id);
				}
			}
				// Extent names are resolved through updtLunNameIdMap from the host pass, and names
				// not found there are skipped.
				Map<String,Integer> extentInfo = dsObject.getExtentInfo();

				if(updtExtentMap.containsKey(dsIdObj))
				{
					extLunsList = updtExtentMap.get(dsIdObj);
				}
				else
				{
					extLunsList = new ArrayList<Object>();
				}
				if(!extentInfo.isEmpty())
				{
					Iterator extentIter = extentInfo.keySet().iterator();
					Object lunId = null;
					while(extentIter.hasNext())
					{
						String extName = (String)extentIter.next();
						if(updtLunNameIdMap.containsKey(extName))
						{
							lunId = updtLunNameIdMap.get(extName);
						}
						else
						{
							lunId = null;
						}

						boolean add = Boolean.TRUE;
						if(lunId != null && this.isUniqueValueGenerator(lunId) == false)
						{
							Long id = (Long) lunId;
							if(existExtList.contains(id))
							{
								existExtList.remove(id);
								add = Boolean.FALSE;
							}
						}

						if(add==true )
						{
							// A LUN is linked once per datastore: not twice within this pass, and
							// not again when an earlier MOR already reached the same id.
							if ((lunId != null)&&(!lunsMapped.contains(lunId))&&(!extLunsList.contains(lunId)) )
							{
								Row extentR = new Row("VwDatastoreExtents");
								if(this.isUniqueValueGenerator(lunId) == true)
								{
									extentR.set("LUN_ID", lunId);
								}
								else
								{
									extentR.set("LUN_ID", (Long)lunId);
								}
														
								if(this.isUniqueValueGenerator(dsIdObj) == true)
								{
									extentR.set("VDATASTORE_ID", dsIdObj);
								}
								else
								{
									extentR.set("VDATASTORE_ID", (Long)dsIdObj);
								}

								extentR.set("PARTITION_INDEX", extentInfo.get(extName));
								extLunsList.add(lunId);
								vmwareDO.addRow(extentR);
							}
						}
						lunsMapped.add(lunId);
					}
				}
				updtExtentMap.put(dsIdObj, extLunsList);

			this.addToDeleteQueryList(existExtList, "VwDatastoreExtents", "LUN_ID", "VDATASTORE_ID", dsIdObj);
		}

	    if( (dsCloneDO != null) && ( dsCloneDO.isEmpty() == false) )
    	{
    		DataObject diffdsDO = datastoreDO.diff(dsCloneDO);

			if((diffdsDO != null) && (!diffdsDO.isEmpty()))
			{
				this.vmwareUpdateDO.merge(diffdsDO);
			}
    	}

		if(lastUpdatedTimeForDS != null && !lastUpdatedTimeForDS.isEmpty())
		{
			UpdateQueryImpl dsUpdateQry = new UpdateQueryImpl("VwDATASTOREPROPS");
			Criteria dsidCrit = new Criteria(new Column("VwDATASTOREPROPS", "VDATASTORE_ID"),lastUpdatedTimeForDS.toArray(),  QueryConstants.IN);

			dsUpdateQry.setCriteria(dsidCrit);
			dsUpdateQry.setUpdateColumn("LASTUPDATEDTIME", this.lstUpdtTime);

			this.updateQueriesList.add(dsUpdateQry);
		}
		
		// Before the deletes are queued, the MOIDs of the ManagedObject rows joined to the removed
		// mappings are marked for cache removal.
		if( (!existDSList.isEmpty()) && (existDSList.size() > 0) )
		{
			Criteria dsCrit =  new Criteria( new Column("VwENTITYMOMAPPING", "ENTITY_ID") , existDSList.toArray(), QueryConstants.IN );
			Iterator<Row> dsItr = datastoreDO.getRows("ManagedObject", dsCrit);
			while(dsItr.hasNext())
			{
				Row vRow = dsItr.next();
				deleteFromCache.add((Long) vRow.get("MOID"));
			}
		}
		this.addToDeleteQueryList(existDSList, "VwENTITYMOMAPPING" , "ENTITY_ID");
    }

    /**
     * maintains the vwNetworkprops columns in DO
     * @param netObjects netobj holds the props of network
     */
    private void updateNetworkEntities(Map<String, VwEntityObject> netObjects) throws Exception {
        // Stores networks matched by MOR id with their IP pool and accessibility, then reconciles
        // their links to hosts and VMs. Those links resolve through entityMORVsIdMap, so hosts and
        // VMs must be stored first.
        DataObject networkDO = null;
        DataObject networkCloneDO = null;
        List<Long> existNetworkList = Collections.EMPTY_LIST;  //for deletion

        if (!isUniqueValueGenerator(this.vCenterIdObj)) {
            //For getting already exist data from db (in-vcenter case not applicable, because already not exist objects not add)
            networkDO = VMwareDBUtil.getInstance().getVCenterNetworkPropsDO((Long) this.vCenterIdObj);
            existNetworkList = new ArrayList<>(10);

            if (networkDO != null && !networkDO.isEmpty()) {
                networkCloneDO = (DataObject) networkDO.clone();
                Iterator it = networkDO.getRows("VwNETWORKPROPS"); //No I18N

                while (it.hasNext()) {
                    Row nwRow = (Row) it.next();
                    Object id = nwRow.get("NETWORK_ID"); //No I18N
                    existNetworkList.add((Long) id);
                }
            }
        }

        Iterator netObjectIter = netObjects.keySet().iterator();

        while (netObjectIter.hasNext()) {
            String morId = (String) netObjectIter.next();
            VwNetworkObject netObject = (VwNetworkObject) netObjects.get(morId);
            Object netIdObj = null;
            String netName = null;

            if (networkDO != null && !networkDO.isEmpty()) {
                Criteria morCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_REFID"), morId, QueryConstants.EQUAL); //No I18N
                Iterator netIter = networkDO.getRows("VwENTITYMOMAPPING", morCrit); //No I18N

                if (netIter.hasNext()) {
                    Row entRow = (Row) netIter.next();
                    netIdObj = entRow.get("ENTITY_ID"); //No I18N
                    netName = (String) entRow.get("ENTITY_NAME"); //No I18N
                }
            }

            boolean newEnt = Boolean.FALSE;
            Map props = netObject.getMObjectProperties();
            List<String> hostMorList = netObject.getHostSystemMORList();
            List<String> vmMorList = netObject.getVirtualMachineMORList();

            if (netIdObj == null) {  //add in vwentitymomapping and vwnetworkprops table
                newEnt = Boolean.TRUE;
                netIdObj = updateEntityMOMappingTable(morId, netObject);

                if (netIdObj != null) {//If object not exist in table
                    Row netRow = new Row("VwNETWORKPROPS"); //No I18N
                    netRow.set("NETWORK_ID", netIdObj); //No I18N
                    netRow.set("IP_POOL", (String) props.get("ipPoolName")); //No I18N
                    netRow.set("ACCESSIBLE", (Boolean) props.get("accessible")); //No I18N
                    vmwareDO.addRow(netRow);
                } else {
                    continue;
                }
            } else { //update vwNETWORKPROPS table alone
                existNetworkList.remove((Long) netIdObj);

                if (netName == null || !netName.equals(netObject.getEntityName())) {
                    UpdateQueryImpl entUpdt = new UpdateQueryImpl("VwENTITYMOMAPPING");  //No I18N
                    Criteria entCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Long) netIdObj, QueryConstants.EQUAL); //No I18N
                    entUpdt.setCriteria(entCrit);
                    entUpdt.setUpdateColumn("ENTITY_NAME", netObject.getEntityName()); //No I18N
                    updateQueriesList.add(entUpdt);
                }

                Criteria netCrit = new Criteria(new Column("VwNETWORKPROPS", "NETWORK_ID"), (Long) netIdObj, QueryConstants.EQUAL); //No I18N
                Row upRow = networkCloneDO.getRow("VwNETWORKPROPS", netCrit); //No I18N
                upRow.set("IP_POOL", (String) props.get("ipPoolName")); //No I18N
                upRow.set("ACCESSIBLE", (Boolean) props.get("accessible")); //No I18N
                networkCloneDO.updateRow(upRow);

                entityMORVsParentMap.put(morId, netObject.getParentMORId());
                entityMORVsIdMap.put(morId, netIdObj);
            }

            // HostSystem table update
            List<Long> existHMorList = Collections.EMPTY_LIST;

            if (!newEnt) {
                existHMorList = new ArrayList<>(10);
                Criteria netHostCrit = new Criteria(new Column("VwHostNetworkMap", "NETWORK_ID"), (Long) netIdObj, QueryConstants.EQUAL); //No I18N
                Iterator hostMapIter = networkDO.getRows("VwHostNetworkMap", netHostCrit); //No I18N

                while (hostMapIter.hasNext()) {
                    Object hId = ((Row) hostMapIter.next()).get("VHOST_ID"); //No I18N
                    existHMorList.add((Long) hId);
                }
            }

            // A host whose id is unknown is skipped. A stored link that is found again is kept and
            // taken off the delete list.
            if (!hostMorList.isEmpty()) {
                for (String hostMorId : hostMorList) {
                    Object hId = entityMORVsIdMap.get(hostMorId);
                    boolean add = Boolean.TRUE;

                    if (hId != null && !isUniqueValueGenerator(hId)) {
                        Long id = (Long) hId;

                        // remove returns true when the link was stored, so no new row is needed.
                        if (existHMorList.remove(id)) {
                            add = Boolean.FALSE;
                        }
                    }

                    if (add && hId != null) {
                        Row hMap = new Row("VwHostNetworkMap"); //No I18N

                        if (isUniqueValueGenerator(hId)) {
                            hMap.set("VHOST_ID", hId); //No I18N
                        } else {
                            hMap.set("VHOST_ID", (Long) hId); //No I18N
                        }

                        if (isUniqueValueGenerator(netIdObj)) {
                            hMap.set("NETWORK_ID", netIdObj); //No I18N
                        } else {
                            hMap.set("NETWORK_ID", (Long) netIdObj); //No I18N
                        }

                        vmwareDO.addRow(hMap);
                    }
                }
            }

            // HostSystem table deletion
            addToDeleteQueryList(existHMorList, "VwHostNetworkMap", "VHOST_ID", "NETWORK_ID", netIdObj); //No I18N

            // VirtualMachine table update
            List<Long> existVMMorList = Collections.EMPTY_LIST;

            if (!newEnt) {
                existVMMorList = new ArrayList<>(10);

                Criteria netVMCrit = new Criteria(new Column("VwVMNetworkMap", "NETWORK_ID"), (Long) netIdObj, QueryConstants.EQUAL); //No I18N
                Iterator vmMapIter = networkDO.getRows("VwVMNetworkMap", netVMCrit); //No I18N

                while (vmMapIter.hasNext()) {
                    Object vId = ((Row) vmMapIter.next()).get("VM_ID"); //No I18N
                    existVMMorList.add((Long) vId);
                }
            }

            // VM links follow the same rules as host links.
            if (!vmMorList.isEmpty()) {
                for (String vmMorId : vmMorList) {
                    Object vmId = entityMORVsIdMap.get(vmMorId);
                    boolean add = Boolean.TRUE;

                    if (vmId != null && !isUniqueValueGenerator(vmId)) {
                        Long id = (Long) vmId;

                        if (existVMMorList.remove(id)) {
                            add = Boolean.FALSE;
                        }
                    }

                    if (add && vmId != null) {
                        Row vmMap = new Row("VwVMNetworkMap"); //No I18N

                        if (isUniqueValueGenerator(vmId)) {
                            vmMap.set("VM_ID", vmId); //No I18N
                        } else {
                            vmMap.set("VM_ID", (Long) vmId); //No I18N
                        }

                        if (isUniqueValueGenerator(netIdObj)) {
                            vmMap.set("NETWORK_ID", netIdObj); //No I18N
                        } else {
                            vmMap.set("NETWORK_ID", (Long) netIdObj); //No I18N
                        }

                        vmwareDO.addRow(vmMap);
                    }
                }
            }

            // VM table deletion
            addToDeleteQueryList(existVMMorList, "VwVMNetworkMap", "VM_ID", "NETWORK_ID", netIdObj); //No I18N

        }

        if (networkCloneDO != null && !networkCloneDO.isEmpty()) {
            DataObject diffNetDO = networkDO.diff(networkCloneDO);

            if (diffNetDO != null && !diffNetDO.isEmpty()) {
                this.vmwareUpdateDO.merge(diffNetDO);
            }
        }

        // vwnetworkprops table deletion
        addToDeleteQueryList(existNetworkList, "VwENTITYMOMAPPING", "ENTITY_ID"); //No I18N
    }

    /**
     * maintains the VwDVSWITCHPROPS columns in DO
     * @param dvSwitchObjects dvs holds the props of dvswitch
     */
    private void updateDVSwitchEntities(Map<String, VwEntityObject> dvSwitchObjects) throws Exception {
        // Stores distributed switches. Unlike the other containers, a stored switch matches on
        // UUID and vCenter id and also needs its mapping row; otherwise it is added again.
        DataObject dvSwitchDO = null;
        DataObject switchCloneDO = null;
        List<Long> existDVSList = Collections.EMPTY_LIST; //for delete

        if (!isUniqueValueGenerator(this.vCenterIdObj)) {
            //For getting already exist data from db (in-vcenter case not applicable, because already not exist objects not add)
            dvSwitchDO = VMwareDBUtil.getInstance().getVCenterDVSwitchPropsDO((Long) this.vCenterIdObj);
            existDVSList = new ArrayList<>(10);

            if (dvSwitchDO != null && !dvSwitchDO.isEmpty()) {
                switchCloneDO = (DataObject) dvSwitchDO.clone();
                Iterator it = dvSwitchDO.getRows("VwDVSWITCHPROPS"); //No I18N

                while (it.hasNext()) {
                    Row dvsRow = (Row) it.next();
                    Object id = dvsRow.get("DVSWITCH_ID"); //No I18N
                    existDVSList.add((Long) id);
                }
            }
        }

        Iterator dvsObjIter = dvSwitchObjects.keySet().iterator();

        while (dvsObjIter.hasNext()) {
            String morId = (String) dvsObjIter.next();
            VwDVSwitchObject dvsObject = (VwDVSwitchObject) dvSwitchObjects.get(morId);
            Map props = dvsObject.getMObjectProperties();
            String dvsUuid = (String) props.get("uuid");
            Object dvsIdObj = null;
            String dvsName = null;

            // Matches on UUID first, then reads the mapping row by DVSWITCH_ID, which supplies the
            // stored name.
            if (dvSwitchDO != null && !dvSwitchDO.isEmpty()) {
                Long dvId = null;
                Criteria uuidCrit = new Criteria(new Column("VwDVSWITCHPROPS", "UUID"), dvsUuid, QueryConstants.EQUAL); //No I18N
                Criteria vcCrit = new Criteria(new Column("VwDVSWITCHPROPS", "VCENTER_ID"), (Long) this.vCenterIdObj, QueryConstants.EQUAL); //No I18N
                Iterator it1 = dvSwitchDO.getRows("VwDVSWITCHPROPS", uuidCrit.and(vcCrit)); //No I18N

                if (it1.hasNext()) {
                    Row dvsRow = (Row) it1.next();
                    dvId = (Long) dvsRow.get("DVSWITCH_ID"); //No I18N
                }

                if (dvId != null) {
                    Criteria entCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), dvId, QueryConstants.EQUAL); //No I18N
                    Iterator it2 = dvSwitchDO.getRows("VwENTITYMOMAPPING", entCrit); //No I18N

                    if (it2.hasNext()) {
                        Row entRow = (Row) it2.next();
                        dvsIdObj = dvId;
                        dvsName = (String) entRow.get("ENTITY_NAME"); //No I18N
                    }
                }
            }

            if (dvsIdObj == null) {  //add in vwentitymomapping and VwDVSWITCHPROPS table
                dvsIdObj = updateEntityMOMappingTable(morId, dvsObject);

                if (dvsIdObj != null) { //If object not exist in table
                    Row dvsRow = new Row("VwDVSWITCHPROPS"); //No I18N
                    dvsRow.set("DVSWITCH_ID", dvsIdObj); //No I18N
                    if (!isUniqueValueGenerator(this.vCenterIdObj)) {
                        dvsRow.set("VCENTER_ID", (Long) this.vCenterIdObj); //No I18N
                    } else {
                        dvsRow.set("VCENTER_ID", this.vCenterIdObj); //No I18N
                    }
                    dvsRow.set("VENDOR_NAME", (String) props.get("vendor")); //No I18N
                    dvsRow.set("UUID", (String) props.get("uuid")); //No I18N
                    dvsRow.set("NO_OF_PORTS", (Integer) props.get("numPorts")); //No I18N
                    dvsRow.set("IPADDRESS", (String) props.get("switchIpAddress")); //No I18N
                    dvsRow.set("MAX_PORTS", (Integer) props.get("maxPorts")); //No I18N
                    vmwareDO.addRow(dvsRow);
                } else {
                    continue;
                }
            } else {  //update VwDVSWITCHPROPS table alone

                existDVSList.remove((Long) dvsIdObj);

                if (dvsName == null || !dvsName.equals(dvsObject.getEntityName())) {
                    UpdateQueryImpl entUpdt = new UpdateQueryImpl("VwENTITYMOMAPPING");  //No I18N
                    Criteria entCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Long) dvsIdObj, QueryConstants.EQUAL); //No I18N
                    entUpdt.setCriteria(entCrit);
                    entUpdt.setUpdateColumn("ENTITY_NAME", dvsObject.getEntityName()); //No I18N
                    updateQueriesList.add(entUpdt);
                }
                // The UUID is not rewritten on update; vendor, port counts, IP and maximum ports
                // are.
                Criteria dvsCrit = new Criteria(new Column("VwDVSWITCHPROPS", "DVSWITCH_ID"), (Long) dvsIdObj, QueryConstants.EQUAL); //No I18N
                Row upRow = switchCloneDO.getRow("VwDVSWITCHPROPS", dvsCrit); //No I18N
                upRow.set("VENDOR_NAME", (String) props.get("vendor")); //No I18N
                upRow.set("NO_OF_PORTS", (Integer) props.get("numPorts")); //No I18N
                upRow.set("IPADDRESS", (String) props.get("switchIpAddress")); //No I18N
                upRow.set("MAX_PORTS", (Integer) props.get("maxPorts")); //No I18N
                switchCloneDO.updateRow(upRow);

                entityMORVsParentMap.put(morId, dvsObject.getParentMORId());
                entityMORVsIdMap.put(morId, dvsIdObj);
            }
        }

        if (switchCloneDO != null && !switchCloneDO.isEmpty()) {
            DataObject diffdvsDO = dvSwitchDO.diff(switchCloneDO);

            if (diffdvsDO != null && !diffdvsDO.isEmpty()) {
                this.vmwareUpdateDO.merge(diffdvsDO);
            }
        }

        // vwdvsproperty table deletion
        addToDeleteQueryList(existDVSList, "VwENTITYMOMAPPING", "ENTITY_ID"); //No I18N
    }
	
    /**
     * Stores distributed port groups matched by MOR id, takes their switch id from
     * entityMORVsIdMap, and reconciles their host and VM links. A port group whose switch has no
     * id is skipped before its stored id leaves the delete list, so its stored row is deleted.
     */
    private void updateDVPortGroupEntities(Map<String,VwEntityObject> dvPortObjects) throws Exception{
		DataObject dvPortGroupDO 		= null;
        DataObject  dvPortGroupCloneDO  = null;
		List<Long> existDVPList = Collections.EMPTY_LIST;
		if(!isUniqueValueGenerator(vCenterIdObj)) {
			dvPortGroupDO =  VMwareDBUtil.getInstance().getVCenterDVPortGroupPropsDO((Long)vCenterIdObj); 
			existDVPList  = new ArrayList<Long> (10);
			if(dvPortGroupDO != null && !dvPortGroupDO.isEmpty()) {
         
			  dvPortGroupCloneDO = (DataObject)dvPortGroupDO.clone();
              Iterator it  = dvPortGroupDO.getRows("VwDVPORTGROUPPROPS");
              while(it.hasNext()){
                Row row = (Row)it.next();
                Object id      = row.get("DVPORTGROUP_ID");
                existDVPList.add((Long)id);
              }
            }
		  }
        Iterator dvpIterator = dvPortObjects.keySet().iterator();
        while(dvpIterator.hasNext()){
			String morId = (String)dvpIterator.next();
      VwDVPortGroupObject dvPortObj = (VwDVPortGroupObject)dvPortObjects.get(morId);
      String dvSwitchMor = dvPortObj.getDVSwitchMorId();

      Object dvsIdObj = entityMORVsIdMap.get(dvSwitchMor);
      if(dvsIdObj == null) {
        continue;
      }
      Object dvpIdObj = null;
	  String dvpName = null;
      if(dvPortGroupDO != null && !dvPortGroupDO.isEmpty()) {
        Criteria morCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_REFID"),morId,QueryConstants.EQUAL);
          Iterator dvpIter = dvPortGroupDO.getRows("VwENTITYMOMAPPING", morCrit); 
          if(dvpIter.hasNext()) {
            Row entRow = (Row)dvpIter.next();
            dvpIdObj   =   entRow.get("ENTITY_ID");
			dvpName = (String) entRow.get("ENTITY_NAME");
          }
      }
      boolean  newEnt =  Boolean.FALSE;
      Map props       =  dvPortObj.getMObjectProperties();
      List<String> hostMorList = dvPortObj.getHostSystemMORList();
      List<String> vmMorList   = dvPortObj.getVirtualMachineMORList();
      if(dvpIdObj == null) {
        newEnt = Boolean.TRUE;
        dvpIdObj = updateEntityMOMappingTable(morId, dvPortObj);
        if(dvpIdObj == null) {
          continue;
        }
        Row dvpRow = new Row("VwDVPORTGROUPPROPS");
        dvpRow.set("DVPORTGROUP_ID", dvpIdObj);
        dvpRow.set("IP_POOL",(String)props.get("ipPoolName"));
        dvpRow.set("ACCESSIBLE",(Boolean)props.get("accessible"));
        dvpRow.set("PORTGROUP_TYPE",(String)props.get("type"));
        dvpRow.set("NO_OF_PORTS",(Integer)props.get("numPorts"));
        if(!isUniqueValueGenerator(dvsIdObj)) {
          dvpRow.set("DVSWITCH_ID",(Long)dvsIdObj);
        }
        else {
          dvpRow.set("DVSWITCH_ID",dvsIdObj);
        }
        vmwareDO.addRow(dvpRow);
      }
      else {
		existDVPList.remove((Long)dvpIdObj);
		if(dvpName == null || !dvpName.equals(dvPortObj.getEntityName())){
			UpdateQueryImpl entUpdt = new UpdateQueryImpl("VwENTITYMOMAPPING");
			Criteria entCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"),(Long)dvpIdObj,QueryConstants.EQUAL);
			entUpdt.setCriteria(entCrit);
			entUpdt.setUpdateColumn("ENTITY_NAME", dvPortObj.getEntityName());
			updateQueriesList.add(entUpdt);
		}
        Criteria dvpCrit = new Criteria(new Column("VwDVPORTGROUPPROPS", "DVPORTGROUP_ID"),(Long)dvpIdObj,QueryConstants.EQUAL);
		Row  upRow = dvPortGroupCloneDO.getRow("VwDVPORTGROUPPROPS", dvpCrit);
        upRow.set("IP_POOL",(String)props.get("ipPoolName"));
        upRow.set("ACCESSIBLE",(Boolean)props.get("accessible"));
        upRow.set("PORTGROUP_TYPE",(String)props.get("type"));
        upRow.set("NO_OF_PORTS",(Integer)props.get("numPorts"));
        if(!isUniqueValueGenerator(dvsIdObj)) {
          upRow.set("DVSWITCH_ID",(Long)dvsIdObj);
        }
        else {
          upRow.set("DVSWITCH_ID",dvsIdObj);
        }
        dvPortGroupCloneDO.updateRow(upRow);
        entityMORVsParentMap.put(morId, dvPortObj.getParentMORId());
        entityMORVsIdMap.put(morId, dvpIdObj);
      }
	  List<Long> existHMorList = Collections.EMPTY_LIST;
      if(!newEnt) {
        existHMorList = new ArrayList<Long> (10);
        Criteria netHostCrit = new Criteria(new Column("VwHostDVPortGroupMap", "DVPORTGROUP_ID"),(Long)dvpIdObj,QueryConstants.EQUAL);
        Iterator hostMapIter  = dvPortGroupDO.getRows("VwHostDVPortGroupMap", netHostCrit); 
        while(hostMapIter.hasNext()) {
          Row row = (Row)hostMapIter.next();
          Object hId = row.get("VHOST_ID");
          existHMorList.add((Long)hId);
        }
      }
      if(!hostMorList.isEmpty()) {
        // updtdHostList stops the same host MOR from being linked twice within this port group.
        List<String> updtdHostList = new ArrayList<String>(hostMorList.size());
        for(String hostMorId : hostMorList) {
          Object hId = entityMORVsIdMap.get(hostMorId);
          boolean add = Boolean.TRUE;
          if(hId != null && !isUniqueValueGenerator(hId) && existHMorList.remove((Long)hId)) {
            add = Boolean.FALSE;
          }
          if(add && updtdHostList.contains(hostMorId)) {
            add = Boolean.FALSE;
          }
          if(add && hId != null) {
            Row hMap = new Row("VwHostDVPortGroupMap");
            if(isUniqueValueGenerator(hId)) {
              hMap.set("VHOST_ID", hId);
            }
            else {
              hMap.set("VHOST_ID", (Long)hId);
            }
            if(isUniqueValueGenerator(dvpIdObj)) {
              hMap.set("DVPORTGROUP_ID", dvpIdObj);
            }
            else {
              hMap.set("DVPORTGROUP_ID", (Long)dvpIdObj);
            }
            vmwareDO.addRow(hMap);
          }
          updtdHostList.add(hostMorId);
        }
      }
    addToDeleteQueryList(existHMorList, "VwHostDVPortGroupMap", "VHOST_ID", "DVPORTGROUP_ID", dvpIdObj);
	List<Long> existVMMorList = Collections.EMPTY_LIST;
	  if(!newEnt) {
       		 existVMMorList = new ArrayList<Long> (10);
	         Criteria netVMCrit = new Criteria(new Column("VwVMDVPortGroupMap", "DVPORTGROUP_ID"),(Long)dvpIdObj,QueryConstants.EQUAL);
	         Iterator vmMapIter  = dvPortGroupDO.getRows("VwVMDVPortGroupMap", netVMCrit);
	         while(vmMapIter.hasNext()) {
	           Row row = (Row)vmMapIter.next();
       		   Object vId = row.get("VM_ID");
	           existVMMorList.add((Long)vId);
        	}
      }
      if(!vmMorList.isEmpty()) {
        // The same duplicate rule applies to VMs.
        List<String> updtdVMList = new ArrayList<String>(vmMorList.size());
        for(String vmMorId : vmMorList) {
          Object vmId = entityMORVsIdMap.get(vmMorId);
          boolean add = Boolean.TRUE;
          if(vmId != null && !isUniqueValueGenerator(vmId) && existVMMorList.remove((Long)vmId)) {
            add = Boolean.FALSE;
          }
          if(add && updtdVMList.contains(vmMorId)) {
            add = Boolean.FALSE;
          }
          if(add && vmId != null) {     
            Row vmMap = new Row("VwVMDVPortGroupMap");
            if(isUniqueValueGenerator(vmId)) {
              vmMap.set("VM_ID", vmId);
            }
            else {
              vmMap.set("VM_ID", (Long)vmId);
            }
            if(isUniqueValueGenerator(dvpIdObj)) {
              vmMap.set("DVPORTGROUP_ID", dvpIdObj);
            }
            else {
              vmMap.set("DVPORTGROUP_ID", (Long)dvpIdObj);
            }
            vmwareDO.addRow(vmMap);
          }
          updtdVMList.add(vmMorId);
        }
      }
    addToDeleteQueryList(existVMMorList, "VwVMDVPortGroupMap", "VM_ID", "DVPORTGROUP_ID", dvpIdObj);
	
      }
	if(dvPortGroupCloneDO != null && !dvPortGroupCloneDO.isEmpty()) {
		DataObject diffdvpDO = dvPortGroupDO.diff(dvPortGroupCloneDO);
		if(diffdvpDO != null && !diffdvpDO.isEmpty())
			vmwareUpdateDO.merge(diffdvpDO);
	}
	addToDeleteQueryList(existDVPList,"VwENTITYMOMAPPING", "ENTITY_ID");
	
  }
  
  
  
   /**
    * Builds the VwENTITYMOMAPPING row for a new entity, adds it to vmwareDO and returns its
    * ENTITY_ID, which stays pending until updateDBData adds the DataObject. It records the parent
    * MOR, or the entity itself when there is none, and the id in the shared maps. Any exception is
    * printed and null is returned, and every caller then skips the entity.
    */
   private Object updateEntityMOMappingTable(String entityMORId, VwEntityObject entityPropertiesObject)throws Exception {
        try {
            Row entityMapping = new Row("VwENTITYMOMAPPING");
            if (vCenterDefFolders.contains(entityMORId)) {
                entityMapping.set("ENTITY_TYPE", "DefaultFolder");
            } 
            else {
                entityMapping.set("ENTITY_TYPE", entityPropertiesObject.getEntityType());
            }
            entityMapping.set("ENTITY_NAME",    entityPropertiesObject.getEntityName());
            entityMapping.set("ENTITY_REFID",   entityMORId); 
            // The MOID comes from the entity object, so callers that know it set it on the object
            // first.
            entityMapping.set("MOID",           entityPropertiesObject.getEntityMOID());
			if(! isUniqueValueGenerator(vCenterIdObj)){
				entityMapping.set("VCENTER_ID",(Long)vCenterIdObj);
			}else {
				entityMapping.set("VCENTER_ID", vCenterIdObj);
			}
            vmwareDO.addRow(entityMapping);
            
            if (entityPropertiesObject.getParentMORId() == null) {
                entityMORVsParentMap.put(entityMORId, entityMORId);
            }
            else{
				entityMORVsParentMap.put(entityMORId, entityPropertiesObject.getParentMORId());
            }
               this.entityMORVsIdMap.put(entityMORId, entityMapping.get("ENTITY_ID"));
            return entityMapping.get("ENTITY_ID");
        }
        catch (Exception e) {
            e.printStackTrace();
			return null;
        }
     
    }
   
   /**
    * Brings VwENTITYPARENTMAPPING in line with the parent MORs recorded in this run. An unchanged
    * stored parent needs nothing. A different one deletes the old link and adds the new, and a
    * missing link is added. Example: entity 55 stored under 10 and now under 12 deletes (55,10)
    * and adds (55,12). An entity whose parent id is unknown gets no new link and loses its stored
    * one.
    */
   private void updateEntityParentMapping()throws Exception {
	DataObject  oldDO = null;
	if(! isUniqueValueGenerator(vCenterIdObj)){
		oldDO =  VMwareDBUtil.getInstance().getEntityVsParentDO((Long)vCenterIdObj);
	}
	// chkedList makes sure each entity id is handled once, even if several MOR ids map to it.
	List chkedList = new ArrayList();
    Iterator entityMorIter = this.entityMORVsIdMap.keySet().iterator();
   Criteria entCri = null;
    while (entityMorIter.hasNext()) {
		boolean add = Boolean.TRUE;
		Long oldParentId = null;
        String entityMORId = (String) entityMorIter.next();
        String parentMORId = entityMORVsParentMap.get(entityMORId);
		Object entityId = entityMORVsIdMap.get(entityMORId);
        Object parentId = entityMORVsIdMap.get(parentMORId);
		if(entityId == null || parentId == null ) {
			add = Boolean.FALSE;
		}
		if(chkedList.contains(entityId)){
			continue;
		}
		chkedList.add(entityId);
		
		// Stored links are looked up only for a stored entity id; a pending one cannot have any.
		if(! isUniqueValueGenerator(entityId)){
			entCri = new Criteria(new Column("VwENTITYPARENTMAPPING", "ENTITY_ID"), (Long)entityId, QueryConstants.EQUAL);
			Iterator entIter = oldDO.getRows("VwENTITYPARENTMAPPING",entCri);
			if(entIter.hasNext()) {
				Row entParentRow = (Row)entIter.next();
				oldParentId = (Long)entParentRow.get("PARENT_ID");
			}
		}
		if(oldParentId != null && !isUniqueValueGenerator(parentId) ) {
			Long newParentId = (Long)parentId;
			if (!oldParentId.equals(newParentId))
			{
				deleteQueryList.add(new Criteria(new Column("VwENTITYPARENTMAPPING", "ENTITY_ID"), (Long)entityId, QueryConstants.EQUAL).and(new Criteria(new Column("VwENTITYPARENTMAPPING", "PARENT_ID"), oldParentId, QueryConstants.EQUAL)));	
			}
			else {
				add = Boolean.FALSE;
			}
		
		}
		else if(oldParentId != null && isUniqueValueGenerator(parentId) ) {
					// A pending new parent cannot equal the stored one, so the old link is deleted
					// and the new one added.
					Criteria cr1 = new Criteria(new Column("VwENTITYPARENTMAPPING", "ENTITY_ID"), (Long)entityId, QueryConstants.EQUAL);
					Criteria cr2 = new Criteria(new Column("VwENTITYPARENTMAPPING", "PARENT_ID"),  oldParentId, QueryConstants.EQUAL);
					deleteQueryList.add((cr1.and(cr2)));
		}
		if(add) {
			Row parentMapping = new Row("VwENTITYPARENTMAPPING");
			if(! isUniqueValueGenerator(entityId)){
				parentMapping.set("ENTITY_ID", (Long)entityId);
			}
			else {
				parentMapping.set("ENTITY_ID", entityId);
			}
			if(! isUniqueValueGenerator(parentId)){
				parentMapping.set("PARENT_ID", (Long)parentId);
			}
			else {
				parentMapping.set("PARENT_ID", parentId);
			}
			vmwareDO.addRow(parentMapping);
		}
	}
	chkedList.clear();
	chkedList = null;
   }
   
   
   
    	/**
    	 * Queues one equality criterion on the given column per id; an empty list queues nothing.
    	 */
    	private void addToDeleteQueryList(List<Long> idList, String tblName,String columnName){
		if(idList.isEmpty() || idList.size() < 0){
			return;
		}
		for(Long delId : idList){
			deleteQueryList.add(new Criteria(new Column(tblName, columnName), delId, QueryConstants.EQUAL));	
		}	
	}
  
    /**
     * Queues one criterion per id that also matches the owning row's column. Example: ids 3 and 4
     * on VwHostNetworkMap VHOST_ID with NETWORK_ID 20 queue (NETWORK_ID=20 and VHOST_ID=3) and
     * (NETWORK_ID=20 and VHOST_ID=4). A pending owner value queues nothing, since no stored links
     * can exist for it.
     */
    private void addToDeleteQueryList(List<Long> idList, String tblName,String columnName,String mainCol , Object mainColVal){
		if(isUniqueValueGenerator(mainColVal)) {
			return;
		}
		Criteria delC1 = new Criteria(new Column(tblName, mainCol), (Long)mainColVal, QueryConstants.EQUAL) ;
		if(idList.isEmpty() || idList.size() < 0){
			return;
		}
		for(Long delId : idList){
			Criteria delC2 = new Criteria(new Column(tblName, columnName), delId, QueryConstants.EQUAL);
			deleteQueryList.add((delC1.and(delC2)));
		}	    
    }

	// true when the id is a key still to be generated for a row not yet persisted
	private boolean isUniqueValueGenerator(Object idObj) {
		if (idObj instanceof UniqueValueHolder) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Writes the run in a fixed order: queued deletes, every new row, duplicate-host deletes,
	 * update queries, then the diff of changed rows. Because deletes run first, an old parent link
	 * is removed before the new link for the same entity is added. Each delete and update query
	 * has its own try, so one failure only prints a trace, but a failure adding vmwareDO or
	 * applying the diff propagates to updateDataIntoDB.
	 */
	private synchronized void updateDBData()throws Exception {
         
		ListIterator<Criteria> delIter = deleteQueryList.listIterator();
        while(delIter.hasNext()){
          try {
            Criteria delCri = delIter.next();
            MickeyLiteUtil.getPersistence().delete(delCri);
			if(NmsUtil.getServerRole() == 2) {
				MonitorNotifier.sendDeleteCriteria(delCri,378);
			}
          }
		  catch(Exception e) {
			  e.printStackTrace();
		  }
        }
		// All new rows of all passes go in with this one add.
		if(!vmwareDO.isEmpty()) {
			MickeyLiteUtil.getPersistence().add(vmwareDO);
			if(NmsUtil.getServerRole() == 2) {
				MonitorNotifier.sendData(vmwareDO,378);
			}
		}
		// Duplicate-host deletes run after the additions and before the update queries.
		if(dupHostBasedDelete != null && !dupHostBasedDelete.isEmpty()) {
			ListIterator<Criteria> dupIter = dupHostBasedDelete.listIterator();
			while(dupIter.hasNext()) {
				try {
					Criteria dCri = dupIter.next();
					MickeyLiteUtil.getPersistence().delete(dCri);
					if(NmsUtil.getServerRole() == 2) {
						MonitorNotifier.sendDeleteCriteria(dCri,378);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}	
		}
		ListIterator<UpdateQueryImpl> updtIter = updateQueriesList.listIterator();
		while(updtIter.hasNext()) {
			try{
				UpdateQueryImpl impl = updtIter.next();
				DataAccess.update(impl);
				if(NmsUtil.getServerRole() == 2) {
					MonitorNotifier.sendUpdateQuery(impl,378);
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		if(!vmwareUpdateDO.isEmpty()) {
			// The clone is taken before the update, and the clone is what gets forwarded for
			// server role 2.
			DataObject vmwareUpdateDOClone = (DataObject)vmwareUpdateDO.clone();
			DataAccess.update(vmwareUpdateDO);
			if(NmsUtil.getServerRole() == 2) {
				MonitorNotifier.sendData(vmwareUpdateDOClone,378, 1);
			}
		}
	}
	
	/**
	 * Deletes the datastore MOs of replaced servers, then sets up VIWebService polls reporting to
	 * this server for each newly mapped host or VM MO. The MO's VMMonitor-policy polls are removed
	 * first. If other VIWebService polls remain and the first reports elsewhere or nowhere, all
	 * are re-pointed here, their owner cleared and, unless unmanaged, activated. If none remain,
	 * the MO type is applied and adaptive threshold details are added.
	 */
	private synchronized void applyMOTypes(String vCenterMO) {
		if(this.delDSMOList != null) {
			for(String dsMO : this.delDSMOList) {
				try {
					VirtualizationUtil.deleteVirtualManagedObject(dsMO);
				}catch(Exception e) {}
			}
		}
		// With no host or VM lists, nothing else runs, including the task cleanup below.
		if(applyMOTypeList.isEmpty()) {
			return;
		}
		VirtualLogger.printLog(1, "Going to Adding/Updating/Deleting the VIWebService PolledData for ReportingServer:"+vCenterMO);
        // One Properties object is reused for every MO. policyName is set for the removal and
        // taken out again for the lookup that follows.
        Properties match = new Properties();
        match.setProperty("protocol", "VIWebService");   
        Iterator typeIter = applyMOTypeList.keySet().iterator();
		PollAPI pollAPI = (PollAPI)NmsUtil.getAPI("PollAPI");
        while(typeIter.hasNext()) {
			String moType = null;
			String eType = (String)typeIter.next();
			if(eType.equals("HostSystem")) {
				moType = "ESXServer";
			}else if(eType.equals("VirtualMachine")) {
				moType = "VMwareVirtualMachine";
			}else {
				continue;
			}
			List<String> moNameList = applyMOTypeList.get(eType);
			if(moNameList != null) {
				for(int k=0;k<moNameList.size();k++) {
					String moName= moNameList.get(k);
					if(moName == null)
					{
						VirtualLogger.printErr(4,"Debug :: applyMOTypes :: moName found as null:" + eType, null);
						continue;
					}
					match.setProperty("policyName", "VMMonitor");
					match.setProperty("parentObj", moName);
					VirtualizationUtil.removePolledDatas(match);
					match.remove("policyName");
					Vector<PolledData> existPDs = VirtualizationUtil.getVirtualEntityPolledData(match);
					if(existPDs != null && existPDs.size() != 0) {
						// Only the first poll's reporting server is checked; when it already names
						// this server, the polls are left as they are.
						PolledData testPD = existPDs.get(0);
						String checkRServer = testPD.getReportingServer();
						if(checkRServer == null || "".equals(checkRServer) || (!vCenterMO.equals(checkRServer))){
							for(PolledData pd : existPDs) {
								pd.setOwnerName(null);
								pd.setReportingServer(vCenterMO);
                //if manuall set as unmanage in DC , is should remain as unmanage
                if(!unManagedList.contains(moName)) {
                  pd.setActive(true);
                }
                try{
									pollAPI.modifyPoll(pd);
								}catch(Exception ex){
									VirtualLogger.printErr(1,"[vimonitor.exception] removeVMwareApiMonitor - couldn't d polleddata for "+pd.getKey()+" : error : ",ex);
								}
							}
							if(moType.equals("ESXServer")) {
								VirtualizationUtil.updateVirtualType(moName, "VMware-Host");
							}else if(moType.equals("VMwareVirtualMachine")) {
								VirtualizationUtil.updateVirtualType(moName, "VMware-VM");
							}	
						}
					}
					else {
						// Without existing polls, the MO type and its default polls are applied
						// with this server as reporting server.
						VirtualizationUtil.applyMOType(moName, moType, vCenterMO, "VirtualDevice", true);
						AdaptiveThresholdDBUtil.getInstance().addNewATPDsToATDetails(moName);
					}
					// A host MO that was a replaced server record loses its rediscovery and event
					// monitor tasks.
					if(dupHostVCIdDelList != null && dupHostVCIdDelList.containsValue(moName) && eType.equals("HostSystem")) {
						
						VMwareServerObject.getInstance(moName).deleteServerRediscoveryTask();
						VMwareEventUtil.deleteEventMonitorTask(moName);
					}
				}	
			}	
		}
		VirtualLogger.printLog(1, "Finished Adding/Updating/Deleting the VIWebService PolledData for ReportingServer:"+vCenterMO);
	}
	
	/**
	 * Builds one VIWebService poll per graph defined for the entity type and adds it to
	 * viEntityPDList. Each poll uses the MO name as parent, agent and DNS name and reports to the
	 * parent MO. It takes its period from TIMEINTERVAL and stores the entity type as community. A
	 * graph that fails to build is printed and skipped.
	 */
	private List<PolledData> updateVIEntityPDList(String entType, String entMOName, String datastoreType){
		VMwareUtil viUtil = VMwareUtil.getInstance(); 
                List<Map<String,Object>> graphLists = viUtil.getGraphNamesForVMwareEntity(entType);
		if(graphLists==null){
			return null;
		}
		List<String> esxBasedDefPDList = new ArrayList<String>();
		esxBasedDefPDList.add("VMware-datastoreSummaryFreeSpace");
		esxBasedDefPDList.add("VMware-datastoreSummaryFreeSpacePercentage");
		if(viEntityPDList == null){
			viEntityPDList = new ArrayList<PolledData>();
		}
		PolledData pd = null;
		for(Map<String,Object> graphDetails : graphLists){
			try{
                            String graphName = (String)graphDetails.get("GRAPHNAME");
                            // ESX servers and vSAN datastores only get the free space polls
                            if(discServerESX && !esxBasedDefPDList.contains(graphName)){
                                    continue;
                            }
                            if("VSAN".equals(datastoreType) && !esxBasedDefPDList.contains(graphName)){
                                continue;
                            }
                            pd = new PolledData();
                            pd.setParentObj(entMOName);
                            pd.setName((String)graphDetails.get("GRAPHNAME"));
                            pd.setGraphID(graphDetails.get("GRAPHID").toString());
                            pd.setPolicyName((String)graphDetails.get("GRAPHNAME"));
                            pd.setAgent(entMOName);
                            pd.setDnsName(entMOName);
                            pd.setReportingServer(VMDiscoveryStatus.getInstance().getParentMOName(targetDev));
                            pd.setOid((String)graphDetails.get("OID"));
                            pd.setActive(true);
                            pd.setProtocol("VIWebService");
                            Long timeInterval = (Long)graphDetails.get("TIMEINTERVAL");
                            int period = timeInterval.intValue();
                            pd.setPeriod(period);
                            pd.setCommunity(entType);

                            viEntityPDList.add(pd);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return viEntityPDList;
	}
	
	/**
	 * Adds each queued entity poll; a failed add is logged and the rest still go in.
	 */
	private void addVirtualEntityPolls(){
		if(viEntityPDList == null){
			return;
		}
		try {
                    PollAPI pollAPI= (PollAPI) NmsUtil.getAPI("PollAPI");
                    for(PolledData pdToAdd : viEntityPDList){
                        try {
                            pollAPI.addPoll(pdToAdd);
                        } catch (Exception ex) {
                            VirtualLogger.printErr(1,(pdToAdd.getOid()) +"Error occured on adding polleddata : "+pdToAdd.getKey()+" : error : "+ex.getMessage(), null);
                        }
                    }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the MO display name to the entity name when both names are non-empty and the cached
	 * display name differs. The MO is checked out from TopoAPI, updated and unlocked. On any
	 * error, the catch tries to unlock mgdObj again and logs both failures.
	 */
	private void checkAndUpdateDisplaynameAsEntityName(String moName, String newEntityName) {
		String displayName = "";
		try {
			if (moName != null && topoAPI != null && newEntityName !=null && !newEntityName.equals("") 
					&& !moName.equals("")) {
				displayName = DeviceCacheHandler.getInstance().getDevice(moName).getDisplayName();
				if (displayName != null && !displayName.equals(newEntityName)) {
					mgdObj = topoAPI.checkOut(moName, 5);
					if (mgdObj != null) {
						mgdObj.setDisplayName(newEntityName);
						topoAPI.updateObject(mgdObj);
						topoAPI.unlock(mgdObj);
						VirtualLogger.printLog(4,"updated displayname of "+moName + " from "+displayName +" to "+newEntityName);
					}
				}
			}
		}catch (Exception ex) {
			try {
				topoAPI.unlock(mgdObj);
			} catch (Exception e) {
				VirtualLogger.printErr(1, "Exception while unlocking " + moName + " updating displayname of "+moName + " from "+displayName +" to "+newEntityName, e);
			}
			VirtualLogger.printErr(1, "Exception in updating displayname of "+moName + " from "+displayName +" to "+newEntityName,ex);
		}
	}
	
    /**
     * Picks the name used to collect from a VM. With IP polling, the order is the reported IP,
     * then the result of checkAndGetIPAdressFromDNS, then the entity name. Otherwise it is that
     * result, then the IP, then the entity name. If all are blank, the result is an empty string,
     * and an exception falls back to the IP when one is present.
     */
    private String getCollectMachineNameforVM(String vmIP, String vmDNS,String vmEntityName,Boolean pollUsingIPAddress) {
        String collectMachineName = "";
        try {
            if (pollUsingIPAddress) {
                if (!VirtualizationUtil.isNullOrBlank(vmIP)) {
                    collectMachineName = vmIP;
                } else {
                    String ipAddress = checkAndGetIPAdressFromDNS(vmDNS, vmEntityName);
                    if (!VirtualizationUtil.isNullOrBlank(ipAddress)) {
                        collectMachineName = ipAddress;
                    } else if (!VirtualizationUtil.isNullOrBlank(vmEntityName)) {
                        collectMachineName = vmEntityName;
                    }
                }
            } else {
                String ipAddress = checkAndGetIPAdressFromDNS(vmDNS, vmEntityName);
                if (!VirtualizationUtil.isNullOrBlank(ipAddress)) {
                    collectMachineName = ipAddress;
                } else if (!VirtualizationUtil.isNullOrBlank(vmIP)) {
                    collectMachineName = vmIP;
                } else if (!VirtualizationUtil.isNullOrBlank(vmEntityName)) {
                    collectMachineName = vmEntityName;
                }
            }
        } catch (Exception ex) {
            if(!VirtualizationUtil.isNullOrBlank(vmIP)){
                collectMachineName = vmIP;
            }
            VirtualLogger.printErr(1,"Exception while setting collectMachineName for "+vmEntityName,ex);
        } 
        return collectMachineName;
    }
    
    /**
     * Resolves the DNS name, or the entity name when the DNS name is blank, with
     * InetAddress.getByName. On failure it returns the original DNS name, which may be blank. A
     * literal IP resolves to itself.
     */
    private String checkAndGetIPAdressFromDNS(String vmDNS, String vmEntityName ) {
        String ipAddress = vmDNS;
        try {                
            if (VirtualizationUtil.isNullOrBlank(vmDNS)) {
                vmDNS = vmEntityName;
            }
            InetAddress inAddr = InetAddress.getByName(vmDNS);
            ipAddress = inAddr.getHostAddress();
        } catch (Exception ex) {
            VirtualLogger.printErr(4, "Exception while resolving dns to ip for " + vmDNS, ex);
        }
        return ipAddress;
    }    
	
	/**
	 * Runs the NIC and HBA alert checks only when the parent MO is managed and its alarms are not
	 * suppressed; errors are logged.
	 */
	private void checkForEntityAlerts(){
		try{
			String parentMOName = VMDiscoveryStatus.getInstance().getParentMOName(targetDev);
			boolean isAlarmSuppressed = SuppressAlarmDBUtil.isDeviceInSuppressionState(parentMOName);
			if(!(VirtualizationUtil.isDeviceInManagedState(parentMOName))||isAlarmSuppressed){
				return;
			}
			checkNICStatusForAlert();
			checkHBAStatusForAlert();
		}catch(Exception e){
			VirtualLogger.printErr(1, "Exception while checking Entity Alerts for device "+targetDev , e);
		}
	}
	
	/**
	 * Deletes the alert of each entity id, keyed by the prefix VMware_HBA_ or VMware_NIC_ followed
	 * by the id.
	 */
	private void deleteEntityAlert(List<Long> entityIDList, String entityType) {
		try {
			String toAppend = null;
			if (entityType.equalsIgnoreCase("HostBusAdapter")) {
				toAppend = "VMware_HBA_";
			} else if (entityType.equalsIgnoreCase("PhysicalNic")) {
				toAppend = "VMware_NIC_";
			}
			for (Long entityID : entityIDList) {
				String alertEntity = toAppend + entityID;
				deleteAlert(alertEntity);
			}
		} catch (Exception e) {
			VirtualLogger.printErr(1, "Exception while deleting Alerts for device "
					+ targetDev + " for entity type " + entityType, e);
		}
	}
	
	/**
	 * Loads the NICs and HBAs of a removed host from the DB and deletes the alert of each. It runs
	 * before the host's rows are deleted, while they can still be read.
	 */
	private void deleteEntityAlertForRemovedHost(Long hostID) {
		try {
			DataObject hostNetDO = VMwareDBUtil.getInstance().getHostSystemNetworkDO(hostID);
			if(hostNetDO!= null && !hostNetDO.isEmpty()){
				Iterator nicItr = hostNetDO.getRows("VwPhysicalNicProps");
				while (nicItr.hasNext()) {
					Long nicId = (Long) ((Row) nicItr.next()).get("UPLINK_ID");
					String alertNICEntity = "VMware_NIC_" + nicId;
					deleteAlert(alertNICEntity);
				}
			}
			DataObject hostHbaDO = VMwareDBUtil.getInstance().getHostSystemHBASCSITargetDO(hostID);
			if(hostHbaDO!= null && !hostHbaDO.isEmpty()){
				Iterator hbaItr = hostHbaDO.getRows("VwHostBusAdapters");
				while (hbaItr.hasNext()) {
					Long hbaId = (Long) ((Row) hbaItr.next()).get("VHOSTHBA_ID");
					String alertHBAEntity = "VMware_HBA_" + hbaId;
					deleteAlert(alertHBAEntity);
				}
			}
		} catch (Exception e) {
			VirtualLogger.printErr(1, "Exception while deleting Alerts for removed host device hostID "
					+ hostID + " for parent device "+targetDev, e);
		}
	}
	
	/**
	 * Deletes the NIC and HBA alerts of every adapter found for the given host MOID; used when a
	 * duplicate server record is replaced.
	 */
	private void deleteEntityAlertForDupHost(Long hostMoid) {
		try{
			DataObject allNICDO = VMwareDBUtil.getInstance().getvCenterNICDO(hostMoid);
			Iterator it = null;
			if (allNICDO != null && !allNICDO.isEmpty()) {
				it = allNICDO.getRows("VwPhysicalNicProps");
				while (it.hasNext()) {
					Long nicId = (Long) ((Row) it.next()).get("UPLINK_ID");
					String alertNICEntity = "VMware_NIC_" + nicId;
					deleteAlert(alertNICEntity);
				}
			}
			DataObject allHBADO = VMwareDBUtil.getInstance().getvCenterHBADO(hostMoid);
			if(allHBADO!=null && !allHBADO.isEmpty()){
				Iterator itr = allHBADO.getRows("VwHostBusAdapters");
				while(itr.hasNext()){
					Long hbaid = (Long)((Row) itr.next()).get("VHOSTHBA_ID");
					String alertHBAEntity = "VMware_HBA_" + hbaid;
					deleteAlert(alertHBAEntity);
				}
			}
		}catch(Exception e){
			VirtualLogger.printErr(1, "Exception while deleting Alerts for duplicate host device MOID "
					+ hostMoid, e);
		}
	}
	
	/**
	 * Raises or clears NIC alerts for every physical NIC of this server. Discovery type 1 raises
	 * only Critical events, for disconnected NICs. Other types compare with the current alert: a
	 * change between clear and non-clear raises an event with the new severity, and without an
	 * alert only a disconnected NIC raises one. Example: alert clear and NIC now disconnected, so
	 * a Critical event is raised.
	 */
	private void checkNICStatusForAlert() {
		try {
			String parentMOName = VMDiscoveryStatus.getInstance().getParentMOName(targetDev);
			Long serverMoid = VMDiscoveryStatus.getInstance().getParentMOID(targetDev);
			DataObject allNICDO = VMwareDBUtil.getInstance().getvCenterNICDO(serverMoid);
			Iterator it = null;
			// Severity values come from SeverityInfo rather than fixed numbers.
			int clearSeverity = SeverityInfo.getInstance().getClear();
			int criticalSeverity = SeverityInfo.getInstance().getValue("Critical");
			if (allNICDO != null && !allNICDO.isEmpty()) {
				it = allNICDO.getRows("VwPhysicalNicProps");
				DeviceCache mo = DeviceCacheHandler.getInstance().getDevice(parentMOName);
				while (it.hasNext()) {
					Boolean raiseAlert = Boolean.FALSE;
					Row nicRow = ((Row) it.next());
					String nicName = (String) nicRow.get("UPLINK_NAME");
					boolean status = (Boolean) nicRow.get("CONNECT_STATUS");
					Long nicId = (Long) nicRow.get("UPLINK_ID");
					int severity = clearSeverity;
					if (!status) {
						severity = criticalSeverity;
					}
					String eventEntity = "VMware_NIC_" + nicId;
					String eventMsg = "Physical NIC "+nicName +" connected";
					if (VMDiscoveryStatus.getInstance().getDiscoveryType(targetDev) == 1) {
						if (severity != clearSeverity) {
							eventMsg = "Physical NIC "+nicName +" disconnected";
							raiseAlert = Boolean.TRUE;
						}
					} else {
						Alert alert = getAlert(eventEntity);
						if (alert != null) {
							int prevSeverity = alert.getSeverity();
							if(severity == clearSeverity && prevSeverity != clearSeverity){
								eventMsg = "Physical NIC "+nicName +" connected";
								raiseAlert = Boolean.TRUE;
							} else if(severity != clearSeverity && prevSeverity == clearSeverity){
								eventMsg = "Physical NIC "+nicName +" disconnected";
								raiseAlert = Boolean.TRUE;
							}
						} else {
							if(severity != clearSeverity){
								eventMsg = "Physical NIC "+nicName +" disconnected";
								raiseAlert = Boolean.TRUE;
							}
						}
					}
					if (raiseAlert) {
						VirtualLogger.printLog(4,"Physical NIC Alert : " + nicName
								+ " with severity : " + severity + " for "
								+ targetDev);
						OpManagerServerUtil.generateEvent(parentMOName, severity, eventEntity,
								mo.getCategory(), eventMsg,
								"VMware-Discovery", mo.getDisplayName(),
								"VMware-Discovery");
					}
				}
			}
		} catch (Exception e) {
			VirtualLogger.printErr(1, "Exception while checking NIC Alerts for device "
					+ targetDev, e);
		}
	}

	/**
	 * Applies the same rules as the NIC check to HBAs: Online is clear, Unbound or Offline is
	 * Attention, and Fault is Trouble. Example: previous alert Attention and status now Online, so
	 * a clear event is raised.
	 */
	private void checkHBAStatusForAlert() {
		try {
			String parentMOName = VMDiscoveryStatus.getInstance().getParentMOName(targetDev);
			Long serverMoid = VMDiscoveryStatus.getInstance().getParentMOID(targetDev);
			Iterator it = null;
			DataObject allHBADO = VMwareDBUtil.getInstance().getvCenterHBADO(serverMoid);
			int clearSev = SeverityInfo.getInstance().getClear();
			int attentionSev = SeverityInfo.getInstance().getValue("Attention");
			int troubleSev = SeverityInfo.getInstance().getValue("Trouble");
			if (allHBADO != null && !allHBADO.isEmpty()) {
				it = allHBADO.getRows("VwHostBusAdapters");
				DeviceCache mo = DeviceCacheHandler.getInstance().getDevice(parentMOName);
				while (it.hasNext()) {
					Boolean raiseAlert = Boolean.FALSE;
					Row hbaRow = ((Row) it.next());
					Map hbaProperties = new HashMap();
					String hbaDevice = (String) hbaRow.get("HBA_DEVICE");
					String hbaStatus = (String) hbaRow.get("HBA_STATUS");
					Long hbaid = (Long) hbaRow.get("VHOSTHBA_ID");
					int severity = clearSev;
					// Unknown adapter states raise no alert
					if (hbaStatus.equalsIgnoreCase("Online")) {
						severity = clearSev;
					} else if (hbaStatus.equalsIgnoreCase("Unbound")
							|| hbaStatus.equalsIgnoreCase("Offline")) {
						severity = attentionSev;
					} else if (hbaStatus.equalsIgnoreCase("Fault")) {
						severity = troubleSev;
					} else {
						continue;
					}
					String eventEntity = "VMware_HBA_" + hbaid;
					String eventMsg = "Host Bus Adapter " + hbaDevice + " status changed to "+hbaStatus;
					if (VMDiscoveryStatus.getInstance().getDiscoveryType(targetDev) == 1) {
						if (severity != clearSev) {
							raiseAlert = Boolean.TRUE;
						}
					} else {
						Alert alert = getAlert(eventEntity);
						if (alert != null) {
							int prevSeverity = alert.getSeverity();
							if(severity == clearSev){
								if(prevSeverity != clearSev){
									raiseAlert = Boolean.TRUE;
								}
							}else if(severity != clearSev){
								if(prevSeverity == clearSev){
									raiseAlert = Boolean.TRUE;
								}
							}
						} else {
							if(severity != clearSev){
								raiseAlert = Boolean.TRUE;
							}
						}
					}
					if (raiseAlert) {
						VirtualLogger.printLog(4,"Storage Adapter Alert : "
								+ hbaDevice + " with severity : " + severity
								+ " for " + targetDev);
						OpManagerServerUtil.generateEvent(parentMOName, severity, eventEntity,
								mo.getCategory(), eventMsg,
								"VMware-Discovery", mo.getDisplayName(),
								"VMware-Discovery");
					}
				}
			}

		} catch (Exception e) {
			VirtualLogger.printErr(1, "Exception while checking HBA Alerts for device "
					+ targetDev, e);
		}
	}
	
	/**
	 * Returns the current alert for the entity key, or null when AlertAPI is unavailable or the
	 * lookup fails.
	 */
	private Alert getAlert(String entity) {
		if (alertAPI == null) {
			try {
				alertAPI = (AlertAPI) NmsUtil.getAPI("AlertAPI");
			} catch (Exception e) {
				return null;
			}
		}
		Alert alert = null;
		try {
			alert = alertAPI.getAlert(entity);
		} catch (Exception e) {
			VirtualLogger.printErr(1, "Exception while getting previous NIC/HBA Alerts for device "
					+ targetDev, e);
		}
		return alert;
	}
	
	/**
	 * Checks the alert out if present, deletes it, sends notification 38 and unlocks it in
	 * finally. An absent alert makes this a no-op.
	 */
	private void deleteAlert(String entity) {
		if (alertAPI == null) {
			try {
				alertAPI = (AlertAPI) NmsUtil.getAPI("AlertAPI");
			} catch (Exception e) {
				return;
			}
		}
		Alert alert = null;
		try {
			alert = alertAPI.checkOutIfAvailable(entity);
			if (alert != null) {
				alertAPI.deleteAlert(alert, true);
				OpManagerServerUtil.sendNotification(entity,38, null, "rmiuser", null);
			} 
		} 
		catch (Exception e) {
			VirtualLogger.printErr(1, "Exception while deleting NIC/HBA Alerts for device "
					+ targetDev+" Alert Entity : "+entity, e);
		} finally {
			if (alert != null) {
				try {
					alertAPI.unlock(alert);
				} catch (Exception ex) {
					VirtualLogger.printErr(1, "Exception: " + "unlock Alert Object", ex);
				}
			}
		}
	}
	
        /**
         * Hands the new MO names and the removed MOIDs to the virtual device cache. The parent id
         * is the vCenter id for discovery type 2 and -1 otherwise, and errors are logged.
         */
        public void handleVMwareCacheUpdate(){
            try {
                int disType = VMDiscoveryStatus.getInstance().getDiscoveryType(targetDev);
                Long parentID = -1L;
                if(disType == 2){
                    parentID = (Long)vCenterIdObj;
                }
                VirtualDeviceCacheHandler.getInstance().updateVMwareCacheDisc(newMOToCache, deleteFromCache, parentID,disType);
            } catch (Exception e) {
                VirtualLogger.printErr(1, "Exception: while handling VMware cache update during discovery/rediscovery", e);
            }
        }
}
