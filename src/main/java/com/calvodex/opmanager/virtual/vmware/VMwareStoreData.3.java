package com.calvodex.opmanager.virtual.vmware;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwEntityObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwResourcePoolObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwVAppObject;
import com.calvodex.opmanager.virtual.vmware.util.VMwareDBUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VMwareStoreData
{
    
    private Object vCenterIdObj = null;
              
    //contains entity mor id Vs DB Id
    private Map<String, Object> entityMORVsIdMap = new HashMap<String, Object>(50);
    //contains entity mor id Vs its parent
    private Map<String, String> entityMORVsParentMap = new HashMap<String, String>(50);
    //contains update queries for changed entity names
    
    private List<UpdateQueryImpl> updateQueriesList = Collections.EMPTY_LIST;
    
    DataObject vmwareDO = new WritableDataObject();
    DataObject vmwareUpdateDO = new WritableDataObject();	
    
    /**
     * Syncs resource pool rows for this vCenter with the pools just collected, keyed by MOR id.
     * New pools get a mapping row and a props row in vmwareDO. Known pools are updated on a clone,
     * and only the changed rows reach vmwareUpdateDO. Stored pools that were not reported are
     * queued for delete.
     */
    private void updateResourcePoolEntities(Map<String, VwEntityObject> hostObjects) throws Exception {
    	DataObject hostDO= null ;
    	DataObject hostCloneDO = null ; 
        List<Long> existHostList = Collections.EMPTY_LIST;
        // Stored rows are read only when the vCenter id is not a unique value generator. Otherwise
        // every pool counts as new, and existHostList stays empty, so nothing is deleted.
        if (!isUniqueValueGenerator(vCenterIdObj)) {
            hostDO = VMwareDBUtil.getInstance().getVCenterPoolPropsDO((Long) vCenterIdObj);
            // Starts as every stored POOL_ID. Each pool found again is removed below, so what is
            // left at the end is the set of pools to delete.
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
                // Finds the stored mapping row whose ENTITY_REFID equals this MOR id. That row
                // gives the DB id and the last saved name.
                Criteria morCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_REFID"), morId, 0);
                Iterator hostIter = hostDO.getRows("VwENTITYMOMAPPING", morCrit);
                
                if (hostIter.hasNext()) {
                    Row entRow = (Row) hostIter.next();
                    hostIdObj = entRow.get("ENTITY_ID");
                    hostName = (String) entRow.get("ENTITY_NAME");
                }
            }   
            // Counts default to 0 so a stored row is overwritten with 0 when a list is empty. New
            // rows instead leave these columns unset.
            int noOfSubpools = 0;
			int noOfVMs = 0;
			
			if(! (hostObj.getResourcePoolMORList().isEmpty()) )	 {
				noOfSubpools = hostObj.getResourcePoolMORList().size();
			}
			
			if(! (hostObj.getVirtualMachineMORList().isEmpty()) )	 {
				noOfVMs = hostObj.getVirtualMachineMORList().size();
			}
			
            Map props = hostObj.getMObjectProperties();
            
            if (hostIdObj == null) {
                hostIdObj = updateEntityMOMappingTable(morId, hostObj);
                // If no id could be made, the pool is skipped. It gets no props row and no map
                // entries.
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
                // The name is kept in VwENTITYMOMAPPING, not in the props table, so a rename needs
                // its own update query.
                if (hostName == null || !hostName.equals(hostObj.getEntityName())) {
                    UpdateQueryImpl entUpdt = new UpdateQueryImpl("VwENTITYMOMAPPING");
                    Criteria entCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Long) hostIdObj, 0);
                    entUpdt.setCriteria(entCrit);
                    entUpdt.setUpdateColumn("ENTITY_NAME", hostObj.getEntityName());
                    updateQueriesList.add(entUpdt);
                }              
                // Removing by value marks this pool as still present, so it is not deleted at the
                // end.
                existHostList.remove((Long)hostIdObj);
                Criteria entCrit = new Criteria(new Column("VwRESOURCEPOOLPROPS","POOL_ID"), (Long)hostIdObj, 0);
                // Changes go to the clone, so hostDO stays as the baseline for the diff below.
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
                
                // For known pools, the parent and DB id are recorded here.
                entityMORVsParentMap.put(morId, hostObj.getParentMORId());
                entityMORVsIdMap.put(morId, hostIdObj);
            }
        }
        // The diff holds only rows whose values changed. For example, if 5 pools are stored and 1
        // changes, only that row is merged.
        if (hostCloneDO != null && !hostCloneDO.isEmpty()) {                
                DataObject diffpoolDO = hostDO.diff(hostCloneDO);
                if (diffpoolDO != null && !diffpoolDO.isEmpty()) {
                    vmwareUpdateDO.merge(diffpoolDO);
                }
        }
        // Remaining ids belong to pools no longer reported. They are deleted through the mapping
        // table by ENTITY_ID.
        addToDeleteQueryList(existHostList, "VwENTITYMOMAPPING", "ENTITY_ID");
    }
    
    /**
     * Same sync as for resource pools, but for vApp props. vApps also carry state, suspended flag
     * and instance UUID, and have no VM or subpool counts.
     */
    private void updateVirtualAppProperties(Map<String, VwEntityObject> poolObjects) throws Exception {
    	DataObject poolDO= null ;
    	DataObject vAppCloneDO = null ; 
        List<Long> existPoolList = Collections.EMPTY_LIST;
        // Stored rows are read only for a vCenter whose id is not a unique value generator.
        // Otherwise nothing is matched or deleted.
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
                Criteria morCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_REFID"), morId, 0);
                Iterator poolIter = poolDO.getRows("VwENTITYMOMAPPING", morCrit);
                if (poolIter.hasNext()) {
                    Row entRow = (Row) poolIter.next();
                    poolIdObj = entRow.get("ENTITY_ID");
                    poolName = (String) entRow.get("ENTITY_NAME");
                }
            }                     
            Map props = poolObj.getMObjectProperties();
            // No stored mapping for this MOR id, so a mapping and a new props row are created.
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
                    Criteria entCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Long) poolIdObj, 0);
                    entUpdt.setCriteria(entCrit);
                    entUpdt.setUpdateColumn("ENTITY_NAME", poolObj.getEntityName());
                    updateQueriesList.add(entUpdt);
                }
                // Removing by value keeps this vApp out of the delete list.
                existPoolList.remove((Long)poolIdObj);
                Criteria entCrit = new Criteria(new Column("VwVirtualAppProps","VAPP_ID"), (Long)poolIdObj, 0);
                // The clone is edited so that poolDO can serve as the baseline for the diff.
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
        // Only vApp rows that differ from the stored values are merged for update.
        if (vAppCloneDO != null && !vAppCloneDO.isEmpty()) {
                DataObject diffvAppDO = poolDO.diff(vAppCloneDO);
                if (diffvAppDO != null && !diffvAppDO.isEmpty()) {
                    vmwareUpdateDO.merge(diffvAppDO);
                }
        }
        // Ids still listed are vApps not reported in this pass.
        addToDeleteQueryList(existPoolList, "VwENTITYMOMAPPING", "ENTITY_ID");
    }
    
}
