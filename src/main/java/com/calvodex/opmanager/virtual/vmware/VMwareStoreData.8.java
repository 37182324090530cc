package com.calvodex.opmanager.virtual.vmware;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.adaptivethresholds.AdaptiveThresholdDBUtil;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.virtual.vmware.etypes.VwDVPortGroupObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwEntityObject;
import com.calvodex.opmanager.virtual.vmware.events.VMwareEventUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareDBUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareServerObject;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Collects one vCenter sync: new rows in vmwareDO, changed rows in vmwareUpdateDO, plus delete
 * criteria and update queries, all written out by updateDBData. An id here is either a Long or a
 * pending UniqueValueHolder.
 */
public class VMwareStoreData {

  	private Object vCenterIdObj = null; 
  
	/**
	 * Maps a MOR id to an entity id, which is a Long when persisted or a UniqueValueHolder for a
	 * row added in this cycle.
	 */
	private Map<String, Object> entityMORVsIdMap = new HashMap<String, Object> (50);
	/**
	 * A MOR with no parent maps to itself.
	 */
	private Map<String, String> entityMORVsParentMap = new HashMap<String, String>(50);
	private List<String>  vCenterDefFolders           = new ArrayList<String>(10);

	//Updation - Start
	private	List<UpdateQueryImpl>	updateQueriesList	 = Collections.EMPTY_LIST;		
	private	List<Criteria>   	    deleteQueryList	     = Collections.EMPTY_LIST;		
	DataObject vmwareDO 			  = new WritableDataObject();
	DataObject vmwareUpdateDO         = new WritableDataObject();
	//Updation - End
	private List<Criteria>          dupHostBasedDelete 	= Collections.EMPTY_LIST;

    private		Map<String, List<String>> applyMOTypeList = new HashMap<>(2);
	
	private Map<Long, String>		dupHostVCIdDelList = null;
	private List<String>			delDSMOList		   = null;
	private List<String>   unManagedList = new ArrayList<>();	
	
    private void updateDVPortGroupEntities(Map<String,VwEntityObject> dvPortObjects) throws Exception{
		DataObject dvPortGroupDO 		= null;
        DataObject  dvPortGroupCloneDO  = null;
		List<Long> existDVPList = Collections.EMPTY_LIST;
		// Existing rows are loaded only when the vCenter is already persisted. Otherwise every
		// port group is treated as new and nothing is queued for deletion.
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
      // A port group is skipped when its switch has no id in this cycle, so switches must be
      // recorded before this runs.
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
        dvpIdObj = (Object)updateEntityMOMappingTable(morId, dvPortObj);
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
		// The name is rewritten only when it differs from the stored one.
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
        // New entities are put into both maps by updateEntityMOMappingTable, and existing ones
        // here.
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
        List<String> updtdHostList = new ArrayList<String>(hostMorList.size());
        for(String hostMorId : hostMorList) {
          Object hId = entityMORVsIdMap.get(hostMorId);
          boolean add = Boolean.TRUE;
          // Removing the id marks the existing mapping as still valid; ids left in the list are
          // deleted afterwards. A host whose id is still pending can never match, so it always
          // gets a new row.
          if(hId != null && !isUniqueValueGenerator(hId) && existHMorList.remove((Long)hId)) {
            add = Boolean.FALSE;
          }
          // Skips a MOR listed twice for this port group. Hosts without a known id get no row.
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
      // The VM mapping follows the same rules as the host mapping above.
      if(!vmMorList.isEmpty()) {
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
		// Edits were applied to the clone, so diffing it against the original copy yields only the
		// port-group rows that changed; only that difference is merged into vmwareUpdateDO.
		DataObject diffdvpDO = dvPortGroupDO.diff(dvPortGroupCloneDO);
		if(diffdvpDO != null && !diffdvpDO.isEmpty())
			vmwareUpdateDO.merge(diffdvpDO);
	}
	// Ids still left here were in the database but not reported in this cycle, so their
	// VwENTITYMOMAPPING rows are queued for deletion.
	addToDeleteQueryList(existDVPList,"VwENTITYMOMAPPING", "ENTITY_ID");
	
  }
  
  
  
   /**
    * Queues a new mapping row and returns the id the row holds before persistence. Default folders
    * are typed "DefaultFolder" whatever type they report. Any exception yields null, and the
    * caller then skips the entity.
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
            entityMapping.set("MOID",           entityPropertiesObject.getEntityMOID());
			if(! isUniqueValueGenerator(vCenterIdObj)){
				entityMapping.set("VCENTER_ID",(Long)vCenterIdObj);
			}else {
				entityMapping.set("VCENTER_ID", vCenterIdObj);
			}
            vmwareDO.addRow(entityMapping);
            
            // An entity without a parent is recorded as its own parent.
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
   
   private void updateEntityParentMapping()throws Exception {
	DataObject  oldDO = null;
	if(! isUniqueValueGenerator(vCenterIdObj)){
		oldDO =  VMwareDBUtil.getInstance().getEntityVsParentDO((Long)vCenterIdObj);
	}
	List chkedList = new ArrayList();
    Iterator entityMorIter = this.entityMORVsIdMap.keySet().iterator();
   Criteria entCri = null;
    while (entityMorIter.hasNext()) {
		boolean add = Boolean.TRUE;
		Long oldParentId = null;
        String entityMORId = (String) entityMorIter.next();
        String parentMORId = (String) entityMORVsParentMap.get(entityMORId);
		Object entityId = entityMORVsIdMap.get(entityMORId);
        Object parentId = entityMORVsIdMap.get(parentMORId);
		// With no parent id no new row is added, and any old parent row is still deleted below,
		// because comparing it with a null new parent never matches.
		if(entityId == null || parentId == null ) {
			add = Boolean.FALSE;
		}
		// Several MOR ids can share one entity id, and each entity is handled only once.
		if(chkedList.contains(entityId)){
			continue;
		}
		chkedList.add(entityId);
		
		if(! isUniqueValueGenerator(entityId)){
			entCri = new Criteria(new Column("VwENTITYPARENTMAPPING", "ENTITY_ID"), (Long)entityId, QueryConstants.EQUAL);
			Iterator entIter = oldDO.getRows("VwENTITYPARENTMAPPING",entCri);
			if(entIter.hasNext()) {
				Row entParentRow = (Row)entIter.next();
				oldParentId = (Long)entParentRow.get("PARENT_ID");
			}
		}
		// If the parent is unchanged nothing is written. If it changed, the old pair is deleted
		// and a new row added. If the parent is not yet persisted, the old pair is always deleted.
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
    	 * Queues one equality delete per id.
    	 */
    	private void addToDeleteQueryList(List<Long> idList, String tblName,String columnName){
		if(idList.isEmpty() || idList.size() < 0){
			return;
		}
		for(Long delId : idList){
			deleteQueryList.add(new Criteria(new Column(tblName, columnName), delId, QueryConstants.EQUAL));	
		}	
	}
  
    private void addToDeleteQueryList(List<Long> idList, String tblName,String columnName,String mainCol , Object mainColVal){
		// A pending main id belongs to a row not yet stored, so there is nothing to delete.
		if(isUniqueValueGenerator(mainColVal)) {
			return;
		}
		// Each delete matches both the owning id and the stale id, so only that one mapping row
		// goes.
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
	
	private synchronized void updateDBData()throws Exception {
         
		// Deletes run before vmwareDO is added, so an entity's old parent row is removed before
		// its new parent row is inserted. Each delete and update has its own catch, so one failure
		// does not stop the rest, but failures in the two data object writes propagate.
		ListIterator<Criteria> delIter = deleteQueryList.listIterator();
        while(delIter.hasNext()){
          try {
            Criteria delCri = delIter.next();
            MickeyLiteUtil.getPersistence().delete(delCri);
			// For server role 2 each change is also forwarded with the same code 378.
			if(NmsUtil.getServerRole() == 2) {
				MonitorNotifier.sendDeleteCriteria(delCri,378);
			}
          }
		  catch(Exception e) {
			  e.printStackTrace();
		  }
        }
		if(!vmwareDO.isEmpty()) {
			MickeyLiteUtil.getPersistence().add(vmwareDO);
			if(NmsUtil.getServerRole() == 2) {
				MonitorNotifier.sendData(vmwareDO,378);
			}
		}
		if(dupHostBasedDelete != null && !dupHostBasedDelete.isEmpty()) {
			ListIterator<Criteria> dupIter = dupHostBasedDelete.listIterator();
			while(dupIter.hasNext()) {
				try {
					Criteria dCri = (Criteria)dupIter.next();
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
				UpdateQueryImpl impl = (UpdateQueryImpl) updtIter.next();
				DataAccess.update(impl);
				if(NmsUtil.getServerRole() == 2) {
					MonitorNotifier.sendUpdateQuery(impl,378);
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		if(!vmwareUpdateDO.isEmpty()) {
			// The data forwarded for server role 2 is a copy taken before the update call.
			DataObject vmwareUpdateDOClone = (DataObject)vmwareUpdateDO.clone();
			DataAccess.update(vmwareUpdateDO);
			if(NmsUtil.getServerRole() == 2) {
				MonitorNotifier.sendData(vmwareUpdateDOClone,378, 1);
			}
		}
	}
	
	private synchronized void applyMOTypes(String vCenterMO) {
		// Failures deleting these objects are ignored, so the remaining objects are still
		// processed.
		if(this.delDSMOList != null) {
			for(String dsMO : this.delDSMOList) {
				try {
					VirtualizationUtil.deleteVirtualManagedObject(dsMO);
				}catch(Exception e) {}
			}
		}
		if(applyMOTypeList.isEmpty()) {
			return;
		}
		VirtualLogger.printLog(1, "Going to Adding/Updating/Deleting the VIWebService PolledData for ReportingServer:"+vCenterMO);
        Properties match = new Properties();
        match.setProperty("protocol", "VIWebService");   
        Iterator typeIter = applyMOTypeList.keySet().iterator();
		PollAPI pollAPI = (PollAPI)NmsUtil.getAPI("PollAPI");
        while(typeIter.hasNext()) {
			String moType = null;
			String eType = (String)typeIter.next();
			// Only hosts and virtual machines get polled data, as ESXServer and
			// VMwareVirtualMachine. Other types are skipped.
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
					// VMMonitor polled data is removed first. The policy filter is dropped again
					// before the lookup, so the lookup covers all remaining VIWebService data for
					// this object.
					match.setProperty("policyName", "VMMonitor");
					match.setProperty("parentObj", moName);
					VirtualizationUtil.removePolledDatas(match);
					match.remove("policyName");
					Vector<PolledData> existPDs = VirtualizationUtil.getVirtualEntityPolledData(match);
					if(existPDs != null && existPDs.size() != 0) {
						PolledData testPD = (PolledData)existPDs.get(0);
						String checkRServer = testPD.getReportingServer();
						// Only the first entry's reporting server is checked. If it is empty or
						// another server, every entry is pointed at this vCenter, its owner
						// cleared and the virtual type reset.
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
						VirtualizationUtil.applyMOType(moName, moType, vCenterMO, "VirtualDevice", true);
						AdaptiveThresholdDBUtil.getInstance().addNewATPDsToATDetails(moName);
					}
					// A duplicated host drops its rediscovery and event monitor tasks.
					if(dupHostVCIdDelList != null && dupHostVCIdDelList.containsValue(moName) && eType.equals("HostSystem")) {
						
						VMwareServerObject.getInstance(moName).deleteServerRediscoveryTask();
						VMwareEventUtil.deleteEventMonitorTask(moName);
					}
				}	
			}	
		}
		VirtualLogger.printLog(1, "Finished Adding/Updating/Deleting the VIWebService PolledData for ReportingServer:"+vCenterMO);
	}
  
}
