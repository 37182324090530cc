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
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.virtual.vmware.etypes.VwEntityObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwVMObject;
import com.calvodex.opmanager.virtual.vmware.util.VMwareDBUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VMwareStoreData
{
	private Object vCenterIdObj = null;

	private String targetDev = null;
	private boolean discServerESX = false;

	private Map<String, Object> entityMORVsIdMap = new HashMap<String,Object>(50);
	private Map<String, String> entityMORVsParentMap = new HashMap<String,String>(50);

	/**
	 * Immutable empty list; it must be replaced by a mutable list before this class adds update
	 * queries to it.
	 */
	private List<UpdateQueryImpl> updateQueriesList = Collections.emptyList();

	DataObject vmwareDO = new WritableDataObject();
	DataObject vmwareUpdateDO = new WritableDataObject();

	private Map<String,List<String>> applyMOTypeList = new HashMap<String,List<String>>(2);
	private Timestamp lstUpdtTime;
	private Boolean displayNameAsEntityName = Boolean.FALSE;

	private List vmReferencesList = null;
	private Map<Long , String> dupHostVCIdDelList = null;

	private List<String> unManagedList = new ArrayList<>();
	private List<String> newMOToCache = new ArrayList<>();
	private List<Long> deleteFromCache = new ArrayList<>();


	/**
	 * Reconciles the VMs reported for targetDev with the stored rows of this vCenter. It discovers
	 * or reattaches MOs, queues inserts, changed rows and update queries, and deletes or orphans
	 * VMs that are no longer reported.
	 */
	private void updateVirtualMachineEntities(Map<String, VwEntityObject> vmObjects) throws Exception
	{
		DataObject vmDO = null;
		DataObject vmCloneDO = null;
		List<Long> lastUpdatedTimeForVMIDs = new ArrayList();
		List<Long> existVMList = Collections.emptyList();
		DataObject allVwVMsDO = VMwareDBUtil.getInstance().getVmListDO();
		List<Long> allVwVMMOList = new ArrayList();
		Map<String , Long> delVCvmList = new HashMap();

		if(allVwVMsDO != null && !allVwVMsDO.isEmpty()){
			Iterator<Row> allRows = allVwVMsDO.getRows("VwENTITYMOMAPPING");
			while(allRows.hasNext()){
				Row r = allRows.next();
				Long rMoid = (Long) r.get("MOID");
				// Non-positive MOIDs are markers, not MOs, so only positive ones are collected.
				if(rMoid > 0)
				   allVwVMMOList.add(rMoid);
				// VMs of vCenters listed in dupHostVCIdDelList are recorded by MO name, so a
				// rediscovered VM may take over their MOID despite it being mapped elsewhere.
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
            	// Edits to existing rows go to this copy, so vmDO.diff(vmCloneDO) at the end
            	// yields only the changed rows.
            	vmCloneDO = (DataObject) vmDO.clone();
	    		Iterator it = vmDO.getRows("VwENTITYMOMAPPING");
				while(it.hasNext())
				{
					Row r = (Row)it.next();
					
					Long id = (Long)r.get("ENTITY_ID");
					Long moid = (Long)r.get("MOID");
					idVsMOMap.put(id, moid);
					// Holds every stored VM id; ids matched in this run are removed, and the rest
					// are treated as gone.
					existVMList.add(id);
				}
            }
		}

		Map updateProps = new HashMap();
		updateProps.put("devCategory", "Server");
		updateProps.put("virtualType", "VMware-VM");
		boolean isBulkDisc = (VMDiscoveryStatus.getInstance().getDiscoveryMode(targetDev) == 1) ? true : false;
		updateProps.put("isVIDiscovery", Boolean.valueOf(isBulkDisc));
		if(isBulkDisc) {
			updateProps.put("devicesToDiscover", VMDiscoveryStatus.getInstance().getDiscoveredDevicesList(targetDev));
		}

		boolean autoVMDisc = true;
		if(!VMDiscoveryStatus.getInstance().isAutoVMDiscoveryEnabledForHost(targetDev))
			autoVMDisc = false;

		List<String> vmMOAddedList = Collections.emptyList();
		Iterator vmObjIter = vmObjects.keySet().iterator();
		// Two iterators over the same keys: the first counts shared uuid pairs, and that count
		// must be complete before the second loop uses it.
		Iterator vmIterator = vmObjects.keySet().iterator();
		List<String> vmsUniqueKeys = new ArrayList<String>();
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
				// The key is the plain concatenation, e.g. "a1" + "b2" gives "a1b2".
				String uuid = ((String)props.get("uuid")).concat((String)props.get("instanceUuid"));
				if(uuidVsVMCount.get(uuid) != null)
					uuidVsVMCount.put(uuid, uuidVsVMCount.get(uuid).intValue()+1);
				else
					uuidVsVMCount.put(uuid, 1);
			}
		}

		Boolean pollUsingIPAddress = true;
		String parentMOName = VMDiscoveryStatus.getInstance().getParentMOName(targetDev);
		DeviceCache deviceMO = DeviceCacheHandler.getInstance().getDevice(parentMOName);
		// Only the exact string "false" turns off polling by IP address.
		if(deviceMO != null && deviceMO.getPollUsingIPAddress().equals("false"))
			pollUsingIPAddress = false;
		List<Long> toDeleteEntityIds = null;
		toDeleteEntityIds = VMwareUtil.getInstance().getExistingEntityIdsForUUIDs(uuids,instance_uuids,(Long)vCenterIdObj);

		while(vmObjIter.hasNext())
        {			
			vmCountUpdt++;
			// Progress is logged every fifth VM, e.g. at 5, 10 and 15.
			if((vmCountUpdt % 5) == 0){				
				VirtualLogger.printLog(1, "VMware Discovery: "+vmCountUpdt +" Virtual Machines MO are updated out of total "+totalVMs+" Virtual Machines");
			}			
			
			String morId = (String)vmObjIter.next();
			VwVMObject vmObj = (VwVMObject) vmObjects.get(morId);
			
			String vmEntityName = vmObj.getEntityName();
			// updateProps is shared across VMs, so every per-VM key is overwritten on each pass.
			updateProps.put("displayName", vmEntityName);
          	String discDev = vmObj.getDNSName();
          	if(discDev == null)
            	discDev = vmEntityName;
          	Iterator iter = null;
          	
          	Map props = vmObj.getMObjectProperties();
          	// VMs lacking uuid or instanceUuid are not stored at all, including their NICs.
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
    			Object vmHostId = entityMORVsIdMap.get(vmHost);
    			String uniqueKey = uuid.concat(iUuid);
    			int vmUuidCount = 0;
    			// The key is always present because the counting pass used the same props.
    			vmUuidCount = (int) uuidVsVMCount.get(uniqueKey);
    			
    			String moName = null;
    			
    			Criteria uuidCrit = new Criteria(new Column("VwVMProps", "UUID"), uuid, 0);
    			Criteria iUuidCrit = new Criteria(new Column("VwVMProps", "INSTANCE_UUID"), iUuid, 0);    			
    			
    			// Negative MOIDs are markers; -4 is the default when no MO is known.
    			Long vmMoid = -4L;
    			Long existMoid = -4L;
				// A host id that is still a unique value generator belongs to a host new in this
				// run, so no stored VM can match.
				if((vmDO != null && !vmDO.isEmpty()) && !isUniqueValueGenerator(vmHostId)){            		
					
            		iter = vmDO.getRows("VwVMProps",uuidCrit.and(iUuidCrit));
					
            		if(iter.hasNext())
                    {
						Row vwVM = (Row)iter.next();
						Row vwEMP = vmDO.getRow("VwENTITYMOMAPPING", vwVM);
						if((Long)vwEMP.get("MOID") > 0)
							moName = (String)vmDO.getRow("ManagedObject", vwEMP).get("NAME");
												
						isOrphanedVM = (Boolean)vwVM.get("IS_ORPHANED");
						
						// With several VMs on one pair, the stored row is claimed only by the VM
						// whose current name equals the stored ENTITY_NAME.
						if(vmUuidCount > 1){
							String vmNameInDB = (String)vwEMP.get("ENTITY_NAME");
							if(vmNameInDB.equals(vmEntityName))
								vmIdObj = vwVM.get("VM_ID");
						}
						else
							vmIdObj = vwVM.get("VM_ID");						
                    }          		
                }
				
				// When several VMs share a uuid and instanceUuid pair, those not matched to the
				// stored row are skipped and the count is lowered. For example, with three sharing
				// VMs and no stored name match, the first two are skipped (3→2, 2→1) and the third
				// takes the stored VM_ID through the count-of-one branch.
				if(vmIdObj == null && vmUuidCount > 1){
					uuidVsVMCount.put(uniqueKey, uuidVsVMCount.get(uniqueKey).intValue() - 1);						
					VirtualLogger.printLog(1,"VMware ReDiscovery: VM " + vmEntityName + " is found with same Uuid and InstanceUuid among existing vms in vCenter.");
					continue;
				}
				// Only the first VM per uuid and instanceUuid pair is stored in a run; later VMs
				// with the same pair are logged and skipped.
				if (vmsUniqueKeys.contains(uniqueKey)) {					
					VirtualLogger.printLog(1,"VMware Discovery: VM " + vmObj.getEntityName() + " is found with same Uuid and InstanceUuid among existing vms in vCenter.");					
	
					continue;
				}
				/**
				 * vmsUniqueKeys is for handling conditions when non unique values for uuid and instance uuid 
				 * is returned for esx/ vcenter
				 */
				vmsUniqueKeys.add(uniqueKey);

            	// A stored mapping with a positive MOID means the VM is already monitored, so no
            	// discovery is made.
            	if(vmIdObj!=null && idVsMOMap.containsKey(vmIdObj))
            	{            		
            		existMoid = idVsMOMap.get(vmIdObj);
            		vmMoid = existMoid;
            		if (existMoid > 0)
            			discoverVM = false;            		
				}
				
				//vmReferencesList is list of Vm MORIDs
				if(discoverVM && (vmReferencesList!=null) && !vmReferencesList.isEmpty()){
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

            		// Only discovery type 2 adds MOs here. Any other type marks the VM -3 without
            		// discovery. Under type 2, a stored -3 or -5 marker or disabled auto discovery
            		// also blocks it.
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

					String collectMachineName = getCollectMachineNameforVM(vmIP, vmDNS, vmEntityName, pollUsingIPAddress);
					
					VirtualLogger.printLog(4,"Going for VM MO Addition with vmdnsName "+discDev +" with collectMachineName :: "+collectMachineName+" for VM entityname :: "+ vmObj.getEntityName());

					Map discoveryResult = VirtualizationUtil.discoverDevice(discDev, collectMachineName, VMDiscoveryStatus.getInstance().getCredentialArray(targetDev), "255.255.255.0", updateProps);
					vmMoid = (Long)discoveryResult.get("moID");

					moName = (String)discoveryResult.get("name");                		

					if((discoveryResult.get("isManaged")!= null) && !(Boolean)discoveryResult.get("isManaged"))
						unManagedList.add(moName);

					//discovered vm already exists with the same Uuid and instance uuid, so it was moved by vMotion
					if((discoveryResult.get("alreadyExist")!= null) && (Boolean)discoveryResult.get("alreadyExist") && discoveryResult.get("virtualType")!= null && vmMoid>0L && allVwVMMOList.contains(vmMoid)){
						Criteria vmCri = new Criteria(new Column("VwENTITYMOMAPPING", "MOID"),vmMoid,0);
						Long chkedVMId = (Long)( allVwVMsDO.getRow("VwENTITYMOMAPPING", vmCri).get("ENTITY_ID"));
						Criteria idCri = new Criteria(new Column("VwVMProps", "VM_ID"),chkedVMId,0);
						Iterator vmIter = allVwVMsDO.getRows("VwVMProps",idCri.and(uuidCrit.and(iUuidCrit)));
						if(vmIter.hasNext()){
							VirtualLogger.printLog(4, "vMotion has Occured for this VM: "+moName+ " hence removing it from old Mapped Host");
							// The old mapping is removed from allVwVMMOList so the MOID passes the
							// attach check for the new entity further down.
							allVwVMMOList.remove(vmMoid);
							MickeyLiteUtil.getPersistence().delete(vmCri);
							// On server role 2 the same delete criteria is also sent through
							// MonitorNotifier.
							if (NmsUtil.getServerRole()==2) {
								MonitorNotifier.sendDeleteCriteria(vmCri,378);
							}
							deleteFromCache.add(vmMoid);
						}
					}else if(vmMoid < 0L){
						Criteria idCri = new Criteria(new Column("VwVMProps", "VCENTER_ID"),(Long)vCenterIdObj,1);
						DataObject vmCriDo = MickeyLiteUtil.getPersistence().get("VwVMProps",idCri.and(uuidCrit.and(iUuidCrit)));
						Iterator vmIter = vmCriDo.getRows("VwVMProps");
						if(vmIter.hasNext()){
							Row vmdel = (Row) vmIter.next();
							Criteria vmCri = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"),(Long)vmdel.get("VM_ID"),0);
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
						Criteria idCri = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"),toDeleteEntityIds.toArray(),8);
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
					Criteria vcidCri = new Criteria(new Column("VwVMProps", "VCENTER_ID"),(Long)vCenterIdObj,1);
					Iterator vmCheckIter = allVwVMsDO.getRows("VwVMProps",vcidCri.and(uuidCrit.and(iUuidCrit)));
					if(vmCheckIter.hasNext()){
						Row vmRow = (Row) vmCheckIter.next();
						Row vmMoidRow = allVwVMsDO.getRow("VwENTITYMOMAPPING",vmRow);
						Long tempMoid = (Long) vmMoidRow.get("MOID");
						// The MOID is dropped from allVwVMMOList so the attach check accepts it
						// for this VM.
						if(tempMoid>0L){
							vmMoid = tempMoid;
							moName = (String) allVwVMsDO.getRow("ManagedObject",vmMoidRow).get("NAME");
							Criteria vmDelCri = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"),(Long)vmMoidRow.get("ENTITY_ID"),0);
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
		    		// A MOID is attached only if it is positive, not already mapped in this
		    		// vCenter, and either unmapped elsewhere or owned by a vCenter queued in
		    		// dupHostVCIdDelList.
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
		    			Criteria chkMOCrit = new Criteria(new Column("VwENTITYMOMAPPING", "MOID"),vmMoid,0);
		    			Iterator chkedIter = allVwVMsDO.getRows("VwENTITYMOMAPPING",chkMOCrit);
		    			Long chkedId = null;
		    			if(chkedIter.hasNext()){
		    			   chkedId = (Long)((Row)chkedIter.next()).get("ENTITY_ID");
						}
							Criteria idCri = new Criteria(new Column("VwVMProps", "VM_ID"),chkedId,0);
							Criteria orphanCri = new Criteria(new Column("VwVMProps", "IS_ORPHANED"),Boolean.TRUE,0);
							Iterator orphIter = allVwVMsDO.getRows("VwVMProps",idCri.and(orphanCri));
							if(orphIter.hasNext()){
								vmObj.setEntityMOID(vmMoid);
								if(vmMOAddedList.isEmpty())
									vmMOAddedList = new ArrayList<String>(5);
								vmMOAddedList.add(moName);
							}
					}
		        	
		        	// A negative marker is kept as the MOID so the mapping row records it.
		        	if(vmMoid < 0)
		        		vmObj.setEntityMOID(vmMoid);

		        	vmIdObj = updateEntityMOMappingTable(morId, vmObj);
		
		        	// A positive MOID that was not attached to the entity is reset to -4. This
		        	// keeps it out of idVsMOMap, so the containsValue check can still give it to a
		        	// later VM, and it stops the display name update for an MO this entity does
		        	// not own.
		        	if(vmObj.getEntityMOID() < 1 && vmMoid > 0){
		        		vmMoid = -4L;
					}
		        	idVsMOMap.put(vmIdObj, vmMoid);
	        	}
	        	
	        	// Without an entity id, neither props nor NICs can be stored for this VM.
	        	if(vmIdObj == null) continue;
                    
                if(newEnt)
                {
                	// New rows go into vmwareDO; edits to stored rows go into vmCloneDO.
                	Row vmPropsRow = new Row("VwVMProps");
                	// A generator placeholder is set as it is, so the row refers to the same id as
                	// the mapping row.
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
                	// The cast selects List.remove(Object); an int argument would remove by index.
                	existVMList.remove((Long)vmIdObj);
                    boolean updateMO = false;
                	if(idVsMOMap.containsKey(vmIdObj)){
                		Long mappedMoid = (Long)idVsMOMap.get(vmIdObj);
                		// The MOID is rewritten only when the stored one is a marker, the new
                		// value differs, and no other entity holds it.
                		if(mappedMoid<0 && !mappedMoid.equals(vmMoid) && !allVwVMMOList.contains(vmMoid)){
                			updateMO = true;
                			if(vmMoid > 0L){
								if(vmMOAddedList.isEmpty())
									vmMOAddedList = new ArrayList<String>(5);
								vmMOAddedList.add(moName);
							}
						}

					}
                    Criteria crit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Long)vmIdObj, 0);
                    iter = vmDO.getRows("VwENTITYMOMAPPING", crit);
	                if(iter.hasNext())
	                {
	                	Row r = (Row)iter.next();
	                	String entName = (String)r.get("ENTITY_NAME");
	            		String entRefId = (String)r.get("ENTITY_REFID");
	            		// An update query is queued only when name, reference id or MOID changed.
	            		if(!entName.equals(vmObj.getEntityName()) || !entRefId.equals(morId) || updateMO)
	            		{
	            			UpdateQueryImpl entUpdt = new UpdateQueryImpl("VwENTITYMOMAPPING");
	                		Criteria entCrit = new Criteria(new Column("VwENTITYMOMAPPING","ENTITY_ID"), (Long)vmIdObj, 0);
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
                		
                	
    				Criteria vmCrit = new Criteria(new Column("VwVMProps", "VM_ID"), (Long)vmIdObj, 0);
                		
                		// This assumes a stored VwVMProps row exists for a matched VM id.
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

        				// Null states keep the stored values, unlike the insert path, which sets
        				// them even when null.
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
        				
        				// A VM seen again is no longer orphaned, and its MO is added to the
        				// applied list once.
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
        				// LASTUPDATEDTIME for all matched VMs is set by one IN query after the
        				// loop.
        				lastUpdatedTimeForVMIDs.add((Long)vmIdObj);
        				
    					entityMORVsParentMap.put(morId, vmObj.getParentMORId());
    					entityMORVsIdMap.put(morId, vmIdObj);
                } 
                
    			List<Long> existNicList = Collections.emptyList();
    			
                if(!newEnt)
                {
            		// Stored NICs of this VM; those matched below are removed, and the rest are
            		// deleted.
            		existNicList = new ArrayList<Long>(5);
                    Criteria vmCrit = new Criteria(new Column("VwVMNicProps", "VM_ID"), (Long)vmIdObj, 0);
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
                			Criteria chkCrit1 = new Criteria(new Column("VwVMNicProps", "VMNIC_ENTITYNAME"), vmNicName, 0);
                			Criteria chkCrit2 = new Criteria(new Column("VwVMNicProps", "VM_ID"), vmIdObj, 0);
                			Iterator it = vmDO.getRows("VwVMNicProps",chkCrit1.and(chkCrit2));
                			if(it.hasNext()){
                				nicId = (Long) ((Row)it.next()).get("VMNIC_ID");
							}
						}

                			if(nicId != null)
                			{
                				
                    			// The cast selects List.remove(Object), not removal by index.
                    			existNicList.remove((Long)nicId);
                    			
			    				Criteria nicCrit = new Criteria(new Column("VwVMNicProps", "VMNIC_ID"), nicId, 0);
				    				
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
                	// For a new VM, existNicList is the empty list, so there is nothing to delete.
                	addToDeleteQueryList(existNicList, "VwVMNicProps", "VMNIC_ID");
            }
        }
		
		// Only rows that differ between the snapshot and the edited copy are merged for update.
		if(vmCloneDO != null && !vmCloneDO.isEmpty()){
			DataObject diffvmDO = vmDO.diff(vmCloneDO);
			if(diffvmDO !=null && !diffvmDO.isEmpty())
				vmwareUpdateDO.merge(diffvmDO);
		}
    	
    	if(lastUpdatedTimeForVMIDs != null && !lastUpdatedTimeForVMIDs.isEmpty())
    	{
    		UpdateQueryImpl vmUpdateQry = new UpdateQueryImpl("VwVMProps");
    		Criteria vmidCrit = new Criteria(new Column("VwVMProps","VM_ID"), lastUpdatedTimeForVMIDs.toArray(), 8);
    		vmUpdateQry.setCriteria(vmidCrit);
    		vmUpdateQry.setUpdateColumn("LASTUPDATEDTIME", lstUpdtTime);
    		updateQueriesList.add(vmUpdateQry);
    		
    	}
    	// The list is stored even when empty.
    	applyMOTypeList.put("VirtualMachine", vmMOAddedList);
    	if(!vmMOAddedList.isEmpty()) {
			newMOToCache.addAll(vmMOAddedList);
		}
    	// Stored VMs not seen in this run have their mappings cleared and their MO dropped from
    	// the cache, but only if their MOID is a known VM MO.
    	for(Long delId:existVMList) {
			Long delMoid= idVsMOMap.get(delId);
			if(allVwVMMOList.contains(delMoid)) {
				VMwareUtil.clearMOMappings(delId,false,true);
				deleteFromCache.add(delMoid);
			}
		}
    	// vCenter discovery deletes the mappings of stored VMs not seen in this run. ESX discovery
    	// only marks them orphaned, so a later run can reattach their MO through the orphan
    	// checks.
    	if(!discServerESX) {
			addToDeleteQueryList(existVMList, "VwENTITYMOMAPPING", "ENTITY_ID");
		}else if(!existVMList.isEmpty() && existVMList.size() > 0){
    		UpdateQueryImpl orphUpdtQuery = new UpdateQueryImpl("VwVMProps");
    		Criteria orphCrit = new Criteria(new Column("VwVMProps", "VM_ID"),existVMList.toArray(),8);
    		orphUpdtQuery.setCriteria(orphCrit);
    		orphUpdtQuery.setUpdateColumn("IS_ORPHANED",true);
    		updateQueriesList.add(orphUpdtQuery);
    	}

    }
}
