package com.calvodex.opmanager.virtual.vmware;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.virtual.vmware.etypes.VwDatastoreObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwEntityObject;
import com.calvodex.opmanager.virtual.vmware.util.VMwareDBUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class VMwareStoreData
{
	private Object vCenterIdObj = null;
	private String targetDev  = null;

	private Map<String,Object> entityMORVsIdMap = new HashMap<String,Object>(50);
	private Map<String,String> entityMORVsParentMap = new HashMap<String,String>(50);

    private Map<String,Object> updtLunNameIdMap = new HashMap<String,Object>(20);
    private Map<Object,ArrayList<Object>> updtExtentMap = new HashMap<Object,ArrayList<Object>>(50);
    private List<UpdateQueryImpl> updateQueriesList = Collections.EMPTY_LIST;

    DataObject vmwareDO = new WritableDataObject();
    DataObject vmwareUpdateDO = new WritableDataObject();
    private Timestamp lstUpdtTime ;

	private List<PolledData> viEntityPDList = null;
	private TopoAPI topoAPI = null;
	private ManagedObject mgdObj = null;
	
	private List<String> newMOToCache = new ArrayList<String>();
	private List<Long> deleteFromCache = new ArrayList<Long>();
	
    /**
     * Syncs the reported datastores with the stored ones for this vCenter. New rows go to
     * vmwareDO, changed ones to vmwareUpdateDO, and stale mappings to delete queries.
     */
    private void updateDatastoreEntities( Map<String,VwEntityObject> datastoreObjects ) throws Exception
    {
    	DataObject datastoreDO = null;
    	DataObject dsCloneDO = null;

    	List<Long> lastUpdatedTimeForDS = new ArrayList<Long>();
		List<Long> existDSList = Collections.EMPTY_LIST;
		// Stored datastores are loaded only when isUniqueValueGenerator returns false for the
		// vCenter id; otherwise every datastore is handled as new.
		if(this.isUniqueValueGenerator(vCenterIdObj) == false)
		{
			datastoreDO =  VMwareDBUtil.getInstance().getVCenterDatastorePropsDO( (Long)vCenterIdObj );
			existDSList = new ArrayList<Long>(10);
			if( (datastoreDO != null) && ( datastoreDO.isEmpty() == false ) )
			{
				// The clone is taken before any edit, and all updates of existing rows go into it,
				// so the diff at the end holds only the rows that really changed.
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

			if(props.containsKey("uuid"))
			{
				dsUuid = (String)props.get("uuid");
			}
			else
			{
	    		// Processing goes on after this log with a null UUID.
	    		VirtualLogger.printErr(1, "VMwareStoreData:: Unable to get Datastore's UUID and their Props: "+props.toString(), null);
			}

			if((datastoreDO != null) && (!datastoreDO.isEmpty()))
			{
				Criteria crit = new Criteria(new Column("VwDATASTOREPROPS", "DATASTORE_UUID") , dsUuid, 0);
				Iterator dsIter = datastoreDO.getRows("VwDATASTOREPROPS", crit);

				if(dsIter.hasNext())
				{
					Row dRow = (Row)dsIter.next();
					dsIdObj = dRow.get("VDATASTORE_ID");
				}
			}

			boolean newEnt = Boolean.FALSE;
			// addedDS is keyed by lowercased UUID, so a second MOR reporting the same datastore
			// reuses the first id (updt false) and skips the props and mapping refresh.
			if(( dsIdObj == null ) && !addedDS.containsKey(dsUuid.toLowerCase()))
			{
				newEnt = Boolean.TRUE;
			}
			else if(( dsIdObj == null ) && addedDS.containsKey(dsUuid.toLowerCase()))
			{
				updt = Boolean.FALSE;
			}

			Long dsMappedMoid = null;

			if( dsIdObj != null )
			{
				Criteria critE = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Long)dsIdObj, 0);
				Iterator iterE = datastoreDO.getRows("VwENTITYMOMAPPING", critE);
				if(iterE.hasNext())
				{
					Row erForMO = (Row) iterE.next();
					dsMappedMoid = (Long) erForMO.get("MOID");
				}
			}

			String datastoreType = (String)props.get("type");
			// -4L is handled like a missing MOID, so such a datastore gets a managed object on
			// this pass; VSAN datastores and repeated UUIDs never do.
			if((dsMappedMoid == null || dsMappedMoid.equals(-4L)) && (updt == true) && !"VSAN".equals(datastoreType))
			{
				Properties propsForAdd = new Properties();
				// For example, targetDev "vc1" and morId "datastore-12" give "vc1_datastore-12",
				// with the probe key appended when the server role is 2.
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
				// The MOID is looked up again by name after the add; only a positive id adds the
				// entity to the polled-data list and the cache.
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
				// The entity always gets a MOID, with -4 when none was found or created.
				dsMappedMoid = new Long(-4L);
			}
			dsObject.setEntityMOID(dsMappedMoid);

			if(newEnt==true)
			{
				dsIdObj = this.updateEntityMOMappingTable(morId, dsObject);
			}
			else if(updt==false)
			{
				dsIdObj = addedDS.get(dsUuid.toLowerCase());
			}

			// Entities with no id are skipped before any row or mapping is written.
			if(dsIdObj==null)
			{
				continue;
			}
			
			addedDS.put(dsUuid.toLowerCase(), dsIdObj);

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

				Criteria crit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Long)dsIdObj, 0);
				Iterator iter = datastoreDO.getRows("VwENTITYMOMAPPING", crit);
				if(iter.hasNext())
				{
					Row r = (Row)iter.next();
					String entName = (String)r.get("ENTITY_NAME");
					String entRefId = (String)r.get("ENTITY_REFID");
					Long existMappedMoid = (Long) r.get("MOID");
					// The mapping update is queued, and the display name changed, only when the
					// name, MOR or MOID differ from the stored row.
					if( !( (entName.equals( dsObject.getEntityName())) && ( entRefId.equals(morId)) && (dsMappedMoid.equals(existMappedMoid)) ) )
					{
						UpdateQueryImpl entUpdt = new UpdateQueryImpl("VwENTITYMOMAPPING");
						Criteria entCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Long)dsIdObj, 0);
						entUpdt.setCriteria(entCrit);

						entUpdt.setUpdateColumn("ENTITY_NAME", dsObject.getEntityName());
						entUpdt.setUpdateColumn("ENTITY_REFID", morId);
						entUpdt.setUpdateColumn("MOID", dsMappedMoid);

						updateQueriesList.add(entUpdt);
						String moName = VMwareUtil.getInstance().getMONameFromMOID(dsMappedMoid);
						if( (!moName.equals(""))  && (this.topoAPI != null) )
						{
							// The object is checked out, updated and unlocked, and this runs only
							// when a name came back for the MOID.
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

				Criteria dCrit = new Criteria(new Column("VwDATASTOREPROPS", "VDATASTORE_ID") , (Long)dsIdObj, 0);
				// The change goes into the cloned row, not into datastoreDO, so the diff can find
				// it.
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
				// LASTUPDATEDTIME is kept out of the clone; one query after the loop stamps every
				// datastore updated in this pass.
				lastUpdatedTimeForDS.add((Long)dsIdObj);
				
				entityMORVsParentMap.put(morId, dsObject.getParentMORId());
				// Updated datastores are recorded by MOR with their parent and id.
				entityMORVsIdMap.put(morId, dsIdObj);
			}

			List<Object> hostMapped = new ArrayList<Object>(10);

			//Datastore and Host Mapping
			List<Long> existHList = Collections.EMPTY_LIST;
			// Stored mappings are loaded only for an existing datastore being updated. Otherwise
			// the list stays empty and no rows are deleted for it.
			if(!newEnt && updt)
			{
				existHList = new ArrayList<Long>(5);
				Criteria hostCrit = new Criteria(new Column("VwHostDatastoreMap", "VDATASTORE_ID") , (Long)dsIdObj, 0);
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
					if(hostId != null && this.isUniqueValueGenerator(hostId) == false)
					{
						Long id  = (Long)hostId;
						// A host already mapped is taken off the delete list and its mount details
						// are refreshed in the clone.
						if(existHList.contains(id))
						{
							existHList.remove(id);

							//Update
							Criteria crit1 = new Criteria(new Column("VwHostDatastoreMap", "VDATASTORE_ID") , (Long)dsIdObj, 0);
							Criteria crit2 = new Criteria(new Column("VwHostDatastoreMap", "VHOST_ID") , id, 0);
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
						// hostMapped stops a second row when two host MORs resolve to the same id.
						// Hosts whose MOR is not in entityMORVsIdMap get no row.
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

			// Host mappings still in existHList were not reported for this datastore this time.
			this.addToDeleteQueryList(existHList, "VwHostDatastoreMap", "VHOST_ID", "VDATASTORE_ID", dsIdObj);

			List<Object> vmMapped = new ArrayList<Object>();

			//Update the Datastore and VM References
			List<Long> existVMList = Collections.EMPTY_LIST;
			if(!newEnt && updt)
			{
				existVMList = new ArrayList<Long>(10);
				Criteria vmCrit = new Criteria(new Column("VwVMDatastoreMap", "VDATASTORE_ID") , (Long)dsIdObj, 0);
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
						// Cast to Long so List.remove(Object) runs rather than remove(int index);
						// it removes the stored mapping so it is not deleted later, and its true
						// result means the row already exists.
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
				Criteria extCrit = new Criteria(new Column("VwDatastoreExtents", "VDATASTORE_ID") , (Long)dsIdObj, 0);
				Iterator extIter = datastoreDO.getRows("VwDatastoreExtents",extCrit);
				while(extIter.hasNext())
				{
					Object id = ((Row)extIter.next()).get("LUN_ID");
					existExtList.add((Long)id);
				}
			}
				Map<String,Integer> extentInfo = dsObject.getExtentInfo();

				// updtExtentMap holds the LUNs already written per datastore id across entries, so
				// duplicate UUIDs do not write an extent twice.
				if(updtExtentMap.containsKey(dsIdObj))
				{
					extLunsList = (ArrayList<Object>)updtExtentMap.get(dsIdObj);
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
						// Extents whose name is not in updtLunNameIdMap get no row.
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

								// The extent map's value for this name is stored as the partition
								// index.
								extentR.set("PARTITION_INDEX", extentInfo.get(extName));
								extLunsList.add(lunId);
								vmwareDO.addRow(extentR);
							}
						}
						lunsMapped.add(lunId);
					}
				}
				// The LUN list is stored back even when empty, so later entries see this
				// datastore.
				updtExtentMap.put(dsIdObj, extLunsList);

			this.addToDeleteQueryList(existExtList, "VwDatastoreExtents", "LUN_ID", "VDATASTORE_ID", dsIdObj);
		}

	    if( (dsCloneDO != null) && ( dsCloneDO.isEmpty() == false) )
    	{
    		// The original-against-clone diff keeps only changed datastore, host-map rows and
    		// entity rows, which are merged into vmwareUpdateDO; new rows travel separately in
    		// vmwareDO.
    		DataObject diffdsDO = datastoreDO.diff(dsCloneDO);

			if((diffdsDO != null) && (!diffdsDO.isEmpty()))
			{
				this.vmwareUpdateDO.merge(diffdsDO);
			}
    	}

		if(lastUpdatedTimeForDS != null && !lastUpdatedTimeForDS.isEmpty())
		{
			UpdateQueryImpl dsUpdateQry = new UpdateQueryImpl("VwDATASTOREPROPS");
			Criteria dsidCrit = new Criteria(new Column("VwDATASTOREPROPS", "VDATASTORE_ID"),lastUpdatedTimeForDS.toArray(),  8);

			dsUpdateQry.setCriteria(dsidCrit);
			dsUpdateQry.setUpdateColumn("LASTUPDATEDTIME", this.lstUpdtTime);

			this.updateQueriesList.add(dsUpdateQry);
		}
		
		// Stored datastores left in existDSList were not reported now; their MOIDs are queued to
		// leave the cache and their entity rows are deleted.
		if( (!existDSList.isEmpty()) && (existDSList.size() > 0) )
		{
			Criteria dsCrit =  new Criteria( new Column("VwENTITYMOMAPPING", "ENTITY_ID") , existDSList.toArray(), 8 );
			Iterator<Row> dsItr = datastoreDO.getRows("ManagedObject", dsCrit);
			while(dsItr.hasNext())
			{
				Row vRow = dsItr.next();
				deleteFromCache.add((Long) vRow.get("MOID"));
			}
		}
		this.addToDeleteQueryList(existDSList, "VwENTITYMOMAPPING" , "ENTITY_ID");
    }

}
