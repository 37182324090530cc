package com.calvodex.opmanager.virtual.vmware;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.virtual.util.VMDiscoveryStatus;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.virtual.vmware.etypes.VwEntityObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwHostSystemObject;
import com.calvodex.opmanager.virtual.vmware.poll.VMwareSessionHandler;
import com.calvodex.opmanager.virtual.vmware.util.VMwareDBUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Accumulates new rows, changed rows, update queries and delete criteria for a VMware inventory
 * run, together with the cache and alert bookkeeping that goes with them.
 */
public class VMwareStoreData
{
    private Object vCenterIdObj = null;
    private String targetDev = null;
    private boolean discServerESX = Boolean.FALSE;

	
    private Map<String, Object> entityMORVsIdMap = new java.util.HashMap<String, Object>(50);
    private Map<String, String> entityMORVsParentMap = new java.util.HashMap<String, String>(50);
    /**
     * Maps the shortened canonical LUN name to its LUN id.
     */
    private Map<String, Object> updtLunNameIdMap = new java.util.HashMap<String, Object>(20);
    private List<UpdateQueryImpl> updateQueriesList = Collections.emptyList();
    private List<Criteria> deleteQueryList = Collections.emptyList(); 
    /**
     * New rows go into vmwareDO; diffs of changed stored rows go into vmwareUpdateDO.
     */
    DataObject vmwareDO = new WritableDataObject();
    DataObject vmwareUpdateDO = new WritableDataObject();    
    private List<Criteria> dupHostBasedDelete = Collections.emptyList(); 
    private Map<String, List<String>> applyMOTypeList = new java.util.HashMap<String, List<String>>(2);
	
    private HashMap<Long, HashMap<String, Object>> allHardwareInfoMap = new HashMap<Long, HashMap<String, Object>>();
    private List<PolledData> hostHardwarePDs = new ArrayList<PolledData>();
    
    private java.sql.Timestamp lstUpdtTime;
    private Boolean displayNameAsEntityName = Boolean.FALSE;
    
    /**
     * Maps vCenter id to name for vCenter records removed as duplicate hosts. It is created on
     * first use.
     */
    private Map<Long, String> dupHostVCIdDelList = null;
    private List<String> delDSMOList = null;
    private List<String> unManagedList = new ArrayList<String>();
    private List<String> newMOToCache =  new ArrayList<String>();
    /**
     * MOIDs to drop from the cache: duplicate host MOs, the MOs under them, and removed hosts'
     * MOs.
     */
    private List<Long> deleteFromCache =  new ArrayList<Long>();

    /**
     * Stores the discovered host systems with their CPU, network, HBA, LUN and multipath
     * details, and queues the removal of records that are no longer reported.
     */
    private void updateHostSystemEntities(Map<String, VwEntityObject> hostObjects) throws Exception
    {
        DataObject hostDO = null;
        List<Long> existHostList = Collections.emptyList();
        // Positive MOIDs of all VMware host mappings. They decide whether a discovered MO is
        // already taken, and whether a removed host's MO mappings are cleared.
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
        // Entity id to MOID for this vCenter's hosts. New hosts are added as they are mapped.
        Map<Object, Long> idVsMOMap = new HashMap<Object, Long>(5);
        // Stored hosts are loaded only when vCenterIdObj fails isUniqueValueGenerator. Otherwise
        // hostDO stays null and every reported host is treated as new.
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
        // Only for vCenter discovery: collects the MOID and INSTANCE_UUID of every other vCenter
        // record, leaving out the current target, for the duplicate check below.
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

        // This map is shared by all hosts in the loop. displayName and osType are overwritten for
        // each host before its discovery call.
        Map updateProps = new HashMap();
        updateProps.put("devCategory", "Server");
        updateProps.put("virtualType","VMware-Host");
        // Discovery mode 1 sets isVIDiscovery and passes the list of devices to discover.
        boolean isBulkDisc = VMDiscoveryStatus.getInstance().getDiscoveryMode(targetDev) == 1;
        updateProps.put("isVIDiscovery", isBulkDisc);
        if(isBulkDisc)
        {
            updateProps.put("devicesToDiscover", VMDiscoveryStatus.getInstance().getDiscoveredDevicesList(targetDev));
        }
        
        Map<String, Object> updtLunDisksKey = new java.util.HashMap<String, Object>(20);
        Map<String, Object> uKeyUpdtMap = new java.util.HashMap<String, Object>();
        // Collects every LUN id stored for this vCenter. Ids are removed as hosts report them, and
        // whatever is left is deleted after the host loop.
        List<Long> existLunIds = Collections.emptyList();
        DataObject vcLunsDO = null;
        if(!isUniqueValueGenerator(vCenterIdObj)) 
        {
            vcLunsDO = VMwareDBUtil.getInstance().getvCenterLunPropsDO((Long)vCenterIdObj);
            if(vcLunsDO != null && !vcLunsDO.isEmpty()) 
            {
                Iterator lunIter = vcLunsDO.getRows("VwLUNProps");

                // existLunIds is always empty at this point, so the mutable list is created once
                // before filling.
                if(existLunIds.isEmpty())
                {
                    existLunIds = new ArrayList<Long>(20);
                } 

                while(lunIter.hasNext())
                {
                    Long id = (Long)((Row)lunIter.next()).get("LUN_ID");
                    if(!existLunIds.contains(id))
                    {
                        existLunIds.add(id);
                    }
                }
            }
        }
        String vCenterMO = VMDiscoveryStatus.getInstance().getParentMOName(targetDev);
        Iterator<String> hostObjIter = hostObjects.keySet().iterator();
        // Names of MOs newly mapped to hosts in this run. They are stored under "HostSystem" and
        // added to newMOToCache.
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
            // A reported host matches a stored one by VwHOSTPROPS UUID. The stored MO name and DNS
            // name are read only when the stored MOID is positive.
            if(hostDO != null && !hostDO.isEmpty())
            {
                Criteria uuidCrit = new Criteria(new Column("VwHOSTPROPS", "UUID"), uuid, 0);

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
            
            if(existDnsName == null)
            {
                existDnsName = hostObj.getDNSName();
            }
            // hostMoid starts at -4. If it is still -4 after the stored mapping is read, the host
            // goes through discovery. If it is still -4 or null after that, the host is logged as
            // not discovered.
            Long hostMoid = -4l;
            String moName = null;
            String hostDNS = null;
            if(hostIdObj != null)
            {
                // A stored host whose mapping still holds -4 gets -4 here and is discovered again
                // below.
                hostMoid = idVsMOMap.get(hostIdObj);
            }
            if(hostMoid == -4) 
            {
                updateProps.put("displayName",hostObj.getEntityName());
                updateProps.put("osType","ESXServer");
                // For a standalone ESX target the host is the target itself, so its MO id and name
                // come from the discovery status and its DNS name is the target.
                if(discServerESX)
                {
                    hostMoid = VMDiscoveryStatus.getInstance().getParentMOID(targetDev);
                    moName = VMDiscoveryStatus.getInstance().getParentMOName(targetDev);
                    hostDNS = targetDev;
                }
                else
                {
                    // The host is discovered by its DNS name with the target's credentials.
                    // Results reported as not managed are collected by name in unManagedList.
                    Map discoveryResult = VirtualizationUtil.discoverDevice(hostObj.getDNSName(), null, VMDiscoveryStatus.getInstance().getCredentialArray(targetDev), "255.255.255.0", updateProps);
                    hostMoid = (Long)discoveryResult.get("moID");
                    moName = (String)discoveryResult.get("name");
                    hostDNS = (String)discoveryResult.get("dnsname");			    
                    if(discoveryResult.get("isManaged") != null && !((Boolean)discoveryResult.get("isManaged")))
                    {
                        unManagedList.add(moName);
                    }
                }
            }
            
            if((hostMoid == null) || hostMoid == -4) 
            {
            	VirtualLogger.printLog(1,"HostSystem "+ hostObj.getEntityName()+" not discovered with dnsName:"+hostObj.getDNSName()+". Verify if hostsystem dnsName is set properly in MOB/vSphere");
            }
            
            // newEnt means no stored host matched the UUID. alreadyMappedMO becomes false only
            // when this run maps the MO to the host.
            boolean newEnt = Boolean.FALSE;
            boolean alreadyMappedMO = Boolean.TRUE;
            if(hostIdObj == null)
            {
                newEnt = Boolean.TRUE;
                boolean deleteDupHost = Boolean.FALSE;
                /*************************************************** Duplicate Host based deletion Start *************************************************************************/
                if(hostMoid > 0 && dupHostCheckMap != null && dupHostCheckMap.containsKey(hostMoid) && dupHostCheckMap.get(hostMoid).equalsIgnoreCase(moName))
                    {
                    deleteDupHost = Boolean.TRUE;
                    }						
                // The MO is mapped to this host only when it is positive, not already used by
                // another host of this vCenter, and either not mapped to any VMware host or
                // flagged as a duplicate.
                if(hostMoid > 0 && !idVsMOMap.containsValue(hostMoid) && (!allVwHostLists.contains(hostMoid) || deleteDupHost)) 
                {
                    hostObj.setEntityMOID(hostMoid);
                    if(hostMOAddedList.isEmpty()) 
                    {
                        hostMOAddedList = new ArrayList<String>(5);
                    }
                    alreadyMappedMO = Boolean.FALSE;
                    hostMOAddedList.add(moName);
                    if(deleteDupHost)
                    {
                        // Collections.emptyList() is immutable, so it is replaced with a
                        // LinkedList before the first add. hostMOAddedList and existLunIds follow
                        // the same rule.
                        if(dupHostBasedDelete.isEmpty())
                        {
                            dupHostBasedDelete = new java.util.LinkedList<Criteria>();
                        }
                        Criteria delVCCrit = new Criteria(new Column("VwVCENTERPROPS", "MOID"), hostMoid, 0);
                        // existingAllvcDO is non-null here, because dupHostCheckMap is only built
                        // from a non-empty existingAllvcDO.
                        Iterator<Row> allVCRows = existingAllvcDO.getRows("VwVCENTERPROPS", delVCCrit);
                        if(allVCRows.hasNext()) 
                        {
                            Row delVCCRow = allVCRows.next();
                            // The other vCenter's id and name are recorded, together with the
                            // names of its datastore MOs, before its VwVCENTERPROPS and
                            // VICredentialMap rows are queued for deletion by MOID.
                            if(dupHostVCIdDelList == null)
                            {
                            	dupHostVCIdDelList = new HashMap<Long, String>();
                        	}
                            Row delVCMRow = existingAllvcDO.getRow("ManagedObject", delVCCRow);
                    	    dupHostVCIdDelList.put((Long)delVCCRow.get("VCENTER_ID"),(String)delVCMRow.get("NAME"));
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
                        dupHostBasedDelete.add(new Criteria(new Column("VwVCENTERPROPS", "MOID"), hostMoid, 0));
                        dupHostBasedDelete.add(new Criteria(new Column("VICredentialMap", "MOID"), hostMoid, 0));
            	        if(moName!=null) {
            	        	VMwareSessionHandler.getInstance().clearServerSessions(moName);
            	        }
            	        // The duplicate MO's alerts and sessions are cleared. The MO itself and
            	        // every MO mapped under it are marked for removal from the cache.
            	        deleteEntityAlertForDupHost(hostMoid);
            	        deleteFromCache.add(hostMoid);
                		DataObject hostEntDO = VMwareDBUtil.getInstance().getVCenterMappedEntityOpmDO(hostMoid);
                		Iterator entIter = hostEntDO.getRows("VwENTITYMOMAPPING");
                		while(entIter.hasNext())
                		{
                			Row entRow = (Row)entIter.next();
                			deleteFromCache.add((Long)entRow.get("MOID"));
                		}
                    }
                }
                
                // The mapping row is created even when hostMoid is -4 or null. The resulting id is
                // recorded against that MOID so later lookups see it.
                hostIdObj = updateEntityMOMappingTable(morId, hostObj);
                idVsMOMap.put(hostIdObj, hostMoid);
            }
            // A host for which no mapping id could be obtained gets no properties, hardware,
            // network or storage rows.
            if(hostIdObj == null){
                continue;
            }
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
                // Hardware info is keyed by MOID, so a later host with the same MOID replaces the
                // earlier entry.
                allHardwareInfoMap.put(hostMoid, hardwareInfoMap);
                // A hardware poll is added only when this run mapped the MO to the host. Existing
                // hosts get checkAndAddHardwarePolldata further down instead.
                if(!alreadyMappedMO)
                {
                	hostHardwarePDs.add(VMwareUtil.getInstance().getHardwarePoll(moName, hostDNS, vCenterMO));	
                }
            }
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
                if(displayNameAsEntityName && hostMoid>0) {
                	checkAndUpdateDisplaynameAsEntityName(moName==null?existMoName:moName,hostObj.getEntityName());
                }
            }
            else
            {
                boolean updateMO = Boolean.FALSE;
                if(idVsMOMap.containsKey(hostIdObj) && hostMoid > 0) 
                {
                    Long mappedMoid = idVsMOMap.get(hostIdObj);
                    // The stored mapping holds -4 while discovery has now resolved a positive
                    // MOID. The mapping row gets the new MOID, and the MO name is recorded as
                    // newly added.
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
                // The reported host is removed from existHostList so that its mapping row is not
                // deleted at the end.
                existHostList.remove((Long) hostIdObj);
                if(existMoName != null && hostMoid>0)
                {
                    VMwareUtil.getInstance().checkAndAddHardwarePolldata(existMoName, existDnsName, vCenterMO);
                }
                Criteria crit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Long)hostIdObj, 0);
                Iterator iter = hostDO.getRows("VwENTITYMOMAPPING", crit);
                if(iter.hasNext()) {
                    Row r = (Row) iter.next();
                    String entName = (String) r.get("ENTITY_NAME");
                    String entRefId = (String) r.get("ENTITY_REFID");
                    // The mapping row is rewritten only when the entity name or MOR id changed, or
                    // the MOID must be filled in.
                    if(!entName.equals(hostObj.getEntityName()) || !entRefId.equals(morId) || updateMO) {
                        UpdateQueryImpl entUpdt = new UpdateQueryImpl("VwENTITYMOMAPPING");//NO I18N
                        Criteria entCrit = new Criteria(new com.adventnet.ds.query.Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Long)hostIdObj, 0);//NO I18N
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
                Criteria hostCrit = new Criteria(new com.adventnet.ds.query.Column("VwHOSTPROPS", "VHOST_ID"), (Long)hostIdObj, 0);//NO I18N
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

                // These maps are filled only for hosts that already had a VwHOSTPROPS row.
                entityMORVsParentMap.put(morId, hostObj.getParentMORId());
                entityMORVsIdMap.put(morId, hostIdObj);
            }								
            DataObject hostCPUDO = null;
            DataObject hostCPUCloneDO = null;
            if(!newEnt)
            {
                hostCPUDO = VMwareDBUtil.getInstance().getHostSystemCPUDO((Long)hostIdObj);
            }
            List<Long> existCPUList = Collections.emptyList();
            if(hostCPUDO != null && !hostCPUDO.isEmpty()) 
            {
                // Pattern used for CPU, network, HBA and path rows: the stored rows are cloned and
                // matching clone rows are edited. The original-to-clone diff goes into
                // vmwareUpdateDO, new rows go into vmwareDO, and ids still left in the exist list
                // are queued for deletion.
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
                        // CPU packages are matched by CPU_PKG_INDEX only.
                        Criteria chkCrit = new Criteria(new Column("VwHostCPUProps", "CPU_PKG_INDEX"), pkgIndex, 0);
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
                        Criteria nicCrit = new Criteria(new Column("VwHostCPUProps", "PACKAGE_ID"), pkgId, 0);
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
                        // Ids for which isUniqueValueGenerator is false are set as Long; the
                        // others are set unchanged. Every VHOST_ID, LUN_ID, VHOSTHBA_ID and
                        // SCSI_TARGETID assignment below follows this rule.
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
                        // A physical NIC matches only when both its MAC address and its uplink
                        // name are unchanged. A renamed uplink is deleted and inserted again.
                        Criteria chkCrit1 = new Criteria(new Column("VwPhysicalNicProps", "MAC_ADDRESS"), nicMac, 0);
                        Criteria chkCrit2 = new Criteria(new Column("VwPhysicalNicProps", "UPLINK_NAME"), nicName, 0);
                        Iterator it = hostNetDO.getRows("VwPhysicalNicProps",chkCrit1.and(chkCrit2));
                        if(it.hasNext())
                        {
                            uplinkId = (Long)((Row)it.next()).get("UPLINK_ID");
                        }
                    }
                    if(uplinkId != null)
                    {
                        existPnicList.remove(uplinkId);
                        Criteria pnicCrit = new Criteria(new Column("VwPhysicalNicProps", "UPLINK_ID"), uplinkId , 0);
                        Row upRow = hostNetCloneDO.getRow("VwPhysicalNicProps",pnicCrit);
                        upRow.set("UPLINK_DRIVER", (String) nicData.get("driver"));
                        upRow.set("NIC_IPADDRESS", (String) nicData.get("ipAddress"));
                        upRow.set("NIC_SUBNET", (String) nicData.get("subnetMask"));
                        upRow.set("FULL_DUPLEX", (Boolean) nicData.get("linkDuplex"));
                        upRow.set("CONNECT_STATUS", (Boolean) nicData.get("connectStatus"));
                        upRow.set("LINK_SPEED", (Integer) nicData.get("linkSpeed"));
                        hostNetCloneDO.updateRow(upRow);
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
            // Alerts for NICs that are no longer reported are removed before their rows are queued
            // for deletion. HBAs follow the same order below.
            if(existPnicList != null && !existPnicList.isEmpty())
            {
                deleteEntityAlert(existPnicList, "PhysicalNic");
            }
            addToDeleteQueryList(existPnicList, "VwPhysicalNicProps", "UPLINK_ID");
            // The vSwitch and port group sections reuse hostNetDO and hostNetCloneDO from the
            // physical NIC section. The single diff further down covers NIC, vSwitch and port
            // group changes together, so it must stay after all three loops.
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
                        Criteria chkCrit = new Criteria(new Column("VwHostSwitchProps", "VSWITCH_NAME"), switchName, 0);
                        Iterator it = hostNetDO.getRows("VwHostSwitchProps",chkCrit);
                        if(it.hasNext())
                        {
                            swId = (Long)((Row)it.next()).get("VSWITCH_ID");
                        }
                    }
                    if(swId != null)
                    {
                        existVSwitch.remove(swId);
                        Criteria swCrit = new Criteria(new Column("VwHostSwitchProps", "VSWITCH_ID"), swId, 0);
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
                        Criteria chkCrit = new Criteria(new Column("VwHostPortGroup", "VPORTGROUP_NAME"), pgName, 0);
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
                        Criteria pCrit = new Criteria(new Column("VwHostPortGroup", "VPORTGROUP_ID"), pId, 0);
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
            if(hostNetCloneDO != null && !hostNetCloneDO.isEmpty())
            {
                DataObject diffhostNetDO = hostNetDO.diff(hostNetCloneDO);
                if(diffhostNetDO != null && !diffhostNetDO.isEmpty())
                {
                    vmwareUpdateDO.merge(diffhostNetDO);
                }
            }
            addToDeleteQueryList(existPGroup, "VwHostPortGroup", "VPORTGROUP_ID");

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
            // Maps HBA key to either a stored VHOSTHBA_ID or the id held by a new row. SCSI
            // targets and multipaths whose adapter key is not in this map are skipped.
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
                        Criteria chkCrit = new Criteria(new Column("VwHostBusAdapters", "HBA_DEVICE"), hbaDevice, 0);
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
                        Criteria cri = new Criteria(new Column("VwHostBusAdapters", "VHOSTHBA_ID"), hbaid, 0);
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
                    // The id is read from the new row before it is written, so that target and
                    // path rows added in this run can refer to it.
                    adapterKeyVsIdMap.put(hbaKey, hbaRow.get("VHOSTHBA_ID"));
                }
            }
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
                Criteria hLunCrit = new Criteria(new Column("VwHostLunMapping", "VHOST_ID"), (Long)hostIdObj, 0);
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
                    // "--". A 120-character name becomes 99 characters. The shortened name is used
                    // for both lookup and storage, so both must keep the same rule.
                    canname = (canname.length() >= 100) ? canname.substring(0,97)+"--" : canname;
                    // updtLunDisksKey spans all hosts of this run. A lunKey already resolved for
                    // an earlier host skips the lookup and the insert; only the host-to-LUN
                    // mapping below is handled.
                    if(!updtLunDisksKey.containsKey(lunKey)) {
                        Long lunId = null;
                        Long oldCapacity = null;
                        String lunUuid = (String) lunData.get("uuid");
                        String uKey = lunUuid + "::" +canname;
                        if(vcLunsDO != null && !vcLunsDO.isEmpty())
                        {
                            Criteria chkCrit = new Criteria(new Column("VwLUNProps", "CANONICAL_NAME"), canname, 0);
                            Criteria uuidCrit = new Criteria(new Column("VwLUNProps", "LUN_UUID"), lunUuid, 0);
                            Iterator it = vcLunsDO.getRows("VwLUNProps",chkCrit.and(uuidCrit));
                            if(it.hasNext())
                            {
                                Row eR = (Row)it.next();
                                lunId = (Long) eR.get("LUN_ID");
                                oldCapacity = (Long) eR.get("CAPACITY_MB");
                            }
                        }
                        // uKeyUpdtMap also spans all hosts, keyed by "uuid::canonicalName". A
                        // stored LUN seen under a different lunKey reuses the first id instead of
                        // being looked up again. New LUN rows are not put in this map, so they are
                        // deduplicated by lunKey alone.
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
                                // The LUN's display name and capacity are rewritten only when a
                                // capacity is reported and it differs from the stored one, or none
                                // is stored.
                                if(oldCapacity == null || !capacity.equals(oldCapacity)) 
                                {
                                    //Update query of lun display name and capacity
                                    UpdateQueryImpl updateQry = new UpdateQueryImpl("VwLUNProps");//NO I18N
                                    Criteria cri = new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("VwLUNProps", "LUN_ID"), lunId, 0);//NO I18N
                                    updateQry.setCriteria(cri);
                                    updateQry.setUpdateColumn("LUN_DISPLAYNAME", (String) lunData.get("displayName"));//NO I18N
                                    updateQry.setUpdateColumn("CAPACITY_MB", (Long) lunData.get("capacityMB"));
                                    updateQueriesList.add(updateQry);
                                }
                            }
                    	}
                        else
                        {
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
                    // A stored mapping of this LUN to this host is kept. Otherwise a mapping row
                    // is added, and ids of LUNs new in this run always take this path.
                    Object lunId = updtLunDisksKey.get(lunKey);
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
            // LUN rows are shared by every host that sees them. Stale mappings are therefore
            // passed with the VHOST_ID column and this host's id as well as LUN_ID.
            addToDeleteQueryList(existHostLuns, "VwHostLunMapping", "LUN_ID", "VHOST_ID", hostIdObj);
            // Maps HBA id to a map of target index to target id. Multipaths use it to find their
            // target.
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
                        // Only HBAs with a stored id can have stored targets, so new HBA ids skip
                        // the lookup.
                        if(!isUniqueValueGenerator(hbaId))
                        {
                            Criteria chkCrit1 = new Criteria(new Column("VwSCSITargetProps", "VHOSTHBA_ID"), (Long)hbaId, 0);
                            Criteria chkCrit2 = new Criteria(new Column("VwSCSITargetProps", "TARGET_INDEX"), tIndex, 0);
                            Iterator it = hbaDObj.getRows("VwSCSITargetProps",chkCrit1.and(chkCrit2));
                            if(it.hasNext())
                            {
                                Object scsiTId = ((Row)it.next()).get("SCSI_TARGETID");
                                add = Boolean.FALSE;
                                existTargets.remove((Long)scsiTId);
                                indexVsIdMap.put(tIndex, scsiTId);
                            }
                        }
                        // A target index seen twice under the same HBA yields one row.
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
            Map<String, Map<String, Long>> existPaths = Collections.emptyMap();
            // Starts as an empty mutable list, so the contains checks below also work for new
            // hosts and hosts without stored paths.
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
                    // Paths without a resolved HBA, LUN or target are neither added nor updated. A
                    // stored path of that kind stays in existPaths and is deleted below.
                    if(hbaId != null && lunId != null && scsiId != null) 
                    {
                        // For example, LUN id 12 and target id 34 give "12_34". updtPaths makes a
                        // second path with the same id in this run a no-op.
                        String pathID = lunId+"_"+scsiId;
                        if(existPathIds.contains(pathID) && !updtPaths.contains(pathID) && !isUniqueValueGenerator(scsiId))
                        {
                            existPathIds.remove(pathID);
                            // Removing the path by name keeps it out of the delete criteria built
                            // after the loop.
                            existPaths.remove(pathName);
                            Criteria cri1 = new Criteria(new Column("VwLUNMultiPath", "CANONICAL_NAME"), pathName, 0);
                            Criteria cri2 = new Criteria(new Column("VwLUNMultiPath", "SCSI_TARGETID"), (Long)scsiId, 0);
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
            // Stored paths not reported in this run are deleted by the LUN, HBA and target ids
            // they held.
            if(!existPaths.isEmpty()) 
            {
                Iterator existPathIter = existPaths.keySet().iterator();
                while(existPathIter.hasNext()) 
                {
                    String pName = (String) existPathIter.next();
                    Map<String, Long> pathDetail = existPaths.get(pName);
                    Criteria delC1 = new Criteria(new Column("VwLUNMultiPath", "LUN_ID"), pathDetail.get("LUN"), 0);
                    Criteria delC2 = new Criteria(new Column("VwLUNMultiPath", "VHOSTHBA_ID"), pathDetail.get("HBA"), 0);
                    Criteria delC3 = new Criteria(new Column("VwLUNMultiPath", "SCSI_TARGETID"), pathDetail.get("TARGET"), 0);
                    deleteQueryList.add(delC1.and(delC2.and(delC3)));
                }
            }
        }		
        // Stored even when empty, so "HostSystem" is always present after this method.
        applyMOTypeList.put("HostSystem", hostMOAddedList);
        if(!hostMOAddedList.isEmpty())
        {
        	newMOToCache.addAll(hostMOAddedList);
        }
        // This runs after every host has been processed. A LUN id is dropped from existLunIds as
        // soon as any host reports it, so only LUNs that no host of this vCenter reports any more
        // are deleted.
        addToDeleteQueryList(existLunIds, "VwLUNProps", "LUN_ID");
        for(Long delId : existHostList)
        {
        	// Hosts left in existHostList were not reported in this run. Their MO mappings are
        	// cleared only if the MOID is a known positive VMware host MOID, so unresolved hosts
        	// mapped to -4 skip it. Alerts are removed in every case.
        	Long delMoid = idVsMOMap.get(delId);
            if(allVwHostLists.contains(delMoid)) 
            {
            	VMwareUtil.clearMOMappings(delId, Boolean.FALSE, Boolean.TRUE);
            	deleteFromCache.add(delMoid);
            }
            deleteEntityAlertForRemovedHost(delId);
        }
        // Must follow the loop above, which still needs idVsMOMap entries for these ids.
        addToDeleteQueryList(existHostList, "VwENTITYMOMAPPING", "ENTITY_ID");
    }
    
    
}
