package com.calvodex.opmanager.virtual.vmware;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.virtual.util.VMDiscoveryStatus;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.vmware.etypes.VwClusterObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwDatacenterObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwEntityObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwFolderObject;
import com.calvodex.opmanager.virtual.vmware.util.VMwareDBUtil;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class VMwareStoreData {

    private Object vCenterIdObj = null;
    private String targetDev = null;
    private boolean discServerESX = Boolean.FALSE;
    /**
     * Maps the MOR id of each stored entity that was seen again to its entity id.
     */
    private Map<String, Object> entityMORVsIdMap = new HashMap<>(50);
    /**
     * Maps each MOR id to its parent MOR id. The root folder maps to itself.
     */
    private Map<String, String> entityMORVsParentMap = new HashMap<>(50);
    private List<String> vCenterDefFolders = new ArrayList<>(10);
    /**
     * Starts as the immutable empty list. updateVCenterDetails swaps in a LinkedList only when the
     * vCenter row already exists, so any later add must happen on that path or it throws
     * UnsupportedOperationException.
     */
    private List<UpdateQueryImpl> updateQueriesList = Collections.EMPTY_LIST;
    /**
     * Same rule as updateQueriesList: it stays immutable until updateVCenterDetails finds a stored
     * vCenter row.
     */
    private List<Criteria> deleteQueryList = Collections.EMPTY_LIST;
    DataObject vmwareDO = new WritableDataObject();
    DataObject vmwareUpdateDO = new WritableDataObject();
    private Timestamp lstUpdtTime;
    private Boolean displayNameAsEntityName = Boolean.FALSE;
    private boolean raiseEntityAlerts = Boolean.FALSE;

    /**
     * Inserts the VwVCENTERPROPS row for the discovered server, or queues an update to it. Also
     * sets vCenterIdObj, discServerESX, displayNameAsEntityName and raiseEntityAlerts. It must run
     * before the entity methods, which read vCenterIdObj and add to the query lists.
     */
    private void updateVCenterDetails(final Map serverAboutInfo) throws Exception {
        
        final Long serverMoid = VMDiscoveryStatus.getInstance().getParentMOID((String)serverAboutInfo.get("dnsName"));
        String instUuid = (String)serverAboutInfo.get("instanceUuid");
        Long vcId = null;
        final DataObject vcDO = VMwareDBUtil.getInstance().getVCenterPropsDO(serverMoid);
        if(vcDO != null && !vcDO.isEmpty()) {
            final Iterator vcDOIter = vcDO.getRows("VwVCENTERPROPS");
            // Only the first VwVCENTERPROPS row for the server MOID is used.
            if(vcDOIter.hasNext()) {
                final Row vCenterRow = (Row)vcDOIter.next();
                vcId = (Long)vCenterRow.get("VCENTER_ID");
            }
        }
        final String discServerType = VMDiscoveryStatus.getInstance().getDiscoveryServerType(targetDev);
        // getDiscoveryServerType must not return null. Any type other than vCenter or HostSystem
        // leaves discServerESX and the about-info instance UUID unchanged.
        if(discServerType.equals("vCenter")) {
            discServerESX = Boolean.FALSE;
        }else if(discServerType.equals("HostSystem")) {
            discServerESX = Boolean.TRUE;
            instUuid = VMDiscoveryStatus.getInstance().getParentMOName(targetDev); // Instance UUID of this stand alone host system.
        }
        // No stored row exists, so a new one is inserted at once. No update is queued here, and
        // both query lists stay immutable.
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
            // The new row is also sent through MonitorNotifier only when the server role is 2.
            if(NmsUtil.getServerRole() == 2) {
                MonitorNotifier.sendData(vCenterDO,378);
            }
            // The id is read back from the row after the add. The entity methods test this value
            // with isUniqueValueGenerator before loading stored rows.
            vCenterIdObj = vCenterProps.get("VCENTER_ID");
        }
        else {
            final UpdateQueryImpl updateQry = new UpdateQueryImpl("VwVCENTERPROPS");
            final Criteria serverCrit = new Criteria(new Column("VwVCENTERPROPS", "VCENTER_ID"), vcId, 0);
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
            
            // A stored row exists, so the update is queued instead of run. Both query lists become
            // mutable only here.
            vCenterIdObj = vcId;
            updateQueriesList = new LinkedList<UpdateQueryImpl>();
            deleteQueryList = new LinkedList<Criteria>();
            updateQueriesList.add(updateQry);
        }
    }
    
    /**
     * Reconciles the discovered datacenters with the stored ones. New ones get mapping and props
     * rows in vmwareDO. Existing ones get name updates, and their changed props are merged into
     * vmwareUpdateDO. Stored ones no longer reported are queued for deletion.
     */
    private void updateDatacenterEntities(final Map<String, VwEntityObject> dcObjects) throws Exception {
        DataObject datacenterDO = null;
        DataObject datacenterCloneDO = null;
        List<Long> existDCList = Collections.EMPTY_LIST;
        // Stored rows are loaded only when isUniqueValueGenerator rejects vCenterIdObj. Otherwise
        // datacenterDO stays null, every datacenter takes the insert path, and existDCList stays
        // the immutable empty list.
        if( !(isUniqueValueGenerator(vCenterIdObj)) ) {
            datacenterDO = VMwareDBUtil.getInstance().getVCenterDatacenterPropsDO((Long)vCenterIdObj);
            existDCList = new ArrayList<Long>(5);
            if(datacenterDO != null && !datacenterDO.isEmpty()) {
                // The clone is edited while datacenterDO keeps the loaded values, so the diff
                // below yields only the props rows that changed.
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
                final Criteria morCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_REFID"), (Object)morId, 0);
                final Iterator dcIter = datacenterDO.getRows("VwENTITYMOMAPPING", morCrit);
                // If several mapping rows share this MOR id, the last one read wins.
                while(dcIter.hasNext()) {
                    entRow = (Row)dcIter.next();
                    dcIdObj = entRow.get("ENTITY_ID");
                    dcName = (String)entRow.get("ENTITY_NAME");
                }
            }
            int noOfNets = 0;
            int noOfDatastores = 0;
            // The MOR lists must not be null. An empty list counts as 0.
            if(!dcObject.getNetworkMORList().isEmpty()) {
                noOfNets = dcObject.getNetworkMORList().size();
            }
            if(!dcObject.getDatastoreMORList().isEmpty()) {
                noOfDatastores = dcObject.getDatastoreMORList().size();
            }
            if(dcIdObj == null) {
                // A null id means no mapping row was made, so the datacenter gets no props row and
                // is skipped.
                dcIdObj = this.updateEntityMOMappingTable(morId, dcObject);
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
                // The Long cast picks remove(Object) rather than remove(int index).
                existDCList.remove((Long)dcIdObj);
                // The name is rewritten only when it differs from the stored one or was stored as
                // null.
                if(dcName == null || !dcName.equals(dcObject.getEntityName())) {
                    final UpdateQueryImpl entUpdt = new UpdateQueryImpl("VwENTITYMOMAPPING");
                    final Criteria dcCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Object)(Long)dcIdObj, 0);
                    entUpdt.setCriteria(dcCrit);
                    entUpdt.setUpdateColumn("ENTITY_NAME", (Object)dcObject.getEntityName());
                    updateQueriesList.add(entUpdt);
                }
                final Criteria dcCrit = new Criteria(new Column("VwDATACENTERPROPS", "DATACENTER_ID"), (Object)(Long)dcIdObj, 0);
                // Every mapped datacenter id needs a VwDATACENTERPROPS row in the loaded data, or
                // upRow is null here.
                final Row upRow = datacenterCloneDO.getRow("VwDATACENTERPROPS", dcCrit);
                upRow.set("NO_OF_NETWORKS",noOfNets);
                upRow.set("NO_OF_DATASTORES",noOfDatastores);
                upRow.set("STATUS",dcStatus);
                datacenterCloneDO.updateRow(upRow);
                // In this method, only datacenters that were already stored are recorded in these
                // maps.
                entityMORVsParentMap.put(morId, dcObject.getParentMORId());
                entityMORVsIdMap.put(morId, dcIdObj);
            }
            final List<String> defaultFolders = dcObject.getDefaultFolderMORList();
            // updateFolderEntities types the folders listed here as DEFAULT, so datacenters must
            // be processed before folders.
            vCenterDefFolders.addAll(defaultFolders);
        }
        if(datacenterCloneDO != null && !datacenterCloneDO.isEmpty()) {
            final DataObject diffdcDO = datacenterDO.diff(datacenterCloneDO);
            if(diffdcDO != null && !diffdcDO.isEmpty()) {
                vmwareUpdateDO.merge(diffdcDO);
            }
        }
        // Ids still in the list belong to stored datacenters that were not reported this time. For
        // example, stored 5, 7 and 9 with 5 and 9 reported leaves 7 to be deleted.
        this.addToDeleteQueryList(existDCList, "VwENTITYMOMAPPING", "ENTITY_ID");
    }
    
    /**
     * Does the same reconciliation for folders, but existing folders get no props update.
     * updateDatacenterEntities must have filled vCenterDefFolders first.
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
            // Entries without a name are skipped before the lookup. Nothing is inserted, renamed
            // or recorded in the maps for them.
            if(folderObject != null && folderObject.getEntityName() == null) {
                if(existFolderList.contains((Long)folderIdObj)) {
                    existFolderList.remove((Long)folderIdObj);
                }
                VirtualLogger.printLog(1,"Folder Name is null for "+morId+" under "+targetDev+".... so skipping this entry");
                continue;
            }
            if(folderDO != null && !folderDO.isEmpty()) {
                final Criteria morCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_REFID"), (Object)morId, 0);
                final Iterator dcIter = folderDO.getRows("VwENTITYMOMAPPING", morCrit);
                // Unlike datacenters and clusters, only the first mapping row for the MOR id is
                // used.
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
                // A folder is USER_CREATED only when it has a parent and no datacenter listed it
                // as a default folder. A folder with no parent is always DEFAULT.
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
                    final Criteria fCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Object)(Long)folderIdObj, 0);
                    entUpdt.setCriteria(fCrit);
                    entUpdt.setUpdateColumn("ENTITY_NAME", (Object)folderObject.getEntityName());
                    updateQueriesList.add(entUpdt);
                }

                if(folderObject.getParentMORId() != null) {
                    entityMORVsParentMap.put(morId, folderObject.getParentMORId());
                }
                else {
                    // The root folder has no parent, so it is recorded as its own parent.
                    entityMORVsParentMap.put(morId, morId); //Rootfolder case.
                }
                entityMORVsIdMap.put(morId, folderIdObj);
            }
        }
        this.addToDeleteQueryList(existFolderList, "VwENTITYMOMAPPING", "ENTITY_ID");
    }
    
    /**
     * Does the same reconciliation for clusters, also copying host count, CPU, memory, DRS and DAS
     * values from the managed object properties.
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
                final Criteria morCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_REFID"), (Object)morId, 0);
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
                // The property values must already be the Integer, Long and Boolean types cast
                // here, or a ClassCastException is thrown. A missing key stores null.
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
                    final Criteria dcCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Object)(Long)clusterIdObj, 0);
                    entUpdt.setCriteria(dcCrit);
                    entUpdt.setUpdateColumn("ENTITY_NAME", (Object)clusterObj.getEntityName());
                    updateQueriesList.add(entUpdt);
                }
                // The Long cast selects remove(Object). Clusters still in the list after the loop
                // are queued for deletion.
                existClusterList.remove((Long)clusterIdObj);
                final Criteria entCrit = new Criteria(new Column("VwCLUSTERPROPS", "CLUSTER_ID"), (Object)(Long)clusterIdObj, 0);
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
            // Only cluster props rows that changed from the loaded values are merged into
            // vmwareUpdateDO.
            final DataObject diffclDO = clusterDO.diff(clusterCloneDO);
            if(diffclDO != null && !diffclDO.isEmpty()) {
                vmwareUpdateDO.merge(diffclDO);
            }
        }
        this.addToDeleteQueryList(existClusterList, "VwENTITYMOMAPPING", "ENTITY_ID");
    }
    
    
}
