package com.calvodex.opmanager.virtual.vmware.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

// Helpers that look up host storage adapters, vCenter and entity details,
// and MO mappings from the database.
public class VMwareUtil {
	
	public static List<Map> getHostStorageAdapterDetails(String moName){
		List<Map> storageList = new ArrayList<Map>();
		java.sql.PreparedStatement ps = null;
		ResultSet rs = null;	
		try {			
			// One row per adapter: the LEFT JOINs keep adapters with no targets or LUNs, and
			// COUNT(DISTINCT) stops the two joins from multiplying each other's counts, e.g. 2
			// targets x 3 LUNs gives 6 joined rows but counts of 2 and 3.
			String qry = "Select VwHostBusAdapters.VHOSTHBA_ID,HBA_DEVICE,HBA_MODEL,HBA_TYPE,HBA_DRIVER,HBA_STATUS,BUS_NUMBER, count(DISTINCT VwSCSITargetProps.SCSI_TARGETID) as TOTAL_TARGETS, count(DISTINCT VwLUNMultiPath.LUN_ID) as TOTAL_LUNS from VwHostBusAdapters LEFT JOIN VwSCSITargetProps ON VwHostBusAdapters.VHOSTHBA_ID=VwSCSITargetProps.VHOSTHBA_ID LEFT JOIN VwLUNMultiPath ON VwHostBusAdapters.VHOSTHBA_ID=VwLUNMultiPath.VHOSTHBA_ID INNER JOIN VwHOSTPROPS ON VwHostBusAdapters.VHOST_ID=VwHOSTPROPS.VHOST_ID INNER JOIN VwENTITYMOMAPPING ON  VwHOSTPROPS.VHOST_ID=VwENTITYMOMAPPING.ENTITY_ID INNER JOIN ManagedObject ON VwENTITYMOMAPPING.MOID=ManagedObject.MOID WHERE ManagedObject.NAME=?  group by VwHostBusAdapters.VHOSTHBA_ID,HBA_DEVICE,HBA_MODEL,HBA_TYPE,HBA_DRIVER,HBA_STATUS,BUS_NUMBER";
			ps = NmsUtil.relapi.getPreparedStatement(qry);
			ps.setString(1, moName);
			rs = NmsUtil.relapi.executeQuery(ps);
			Map storageMap = null;
			while(rs.next()){
				storageMap = new HashMap();
				// Column 1 is VHOSTHBA_ID, kept as the key for the per-adapter path count below.
				long busID = rs.getLong(1);
				storageMap.put("HBA_DEVICE", rs.getString("HBA_DEVICE"));
				storageMap.put("HBA_MODEL", rs.getString("HBA_MODEL"));
				storageMap.put("HBA_TYPE", rs.getString("HBA_TYPE"));
				storageMap.put("HBA_DRIVER", rs.getString("HBA_DRIVER"));
				String status = rs.getString("HBA_STATUS");
				String statusStr = "";
				String statusNum="";
				// A null HBA_STATUS throws here and the catch ends the whole loop, so rows read so
				// far are returned and the rest are dropped.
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
				// Paths are counted by a separate query per adapter rather than in the grouped
				// SQL, so each row costs one extra database call.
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
	
	
	/**
	 * Returns the ManagedObject NAME mapped to the entity, or null when there is no mapping or the
	 * lookup fails.
	 */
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
	
	
	/**
	 * Returns null when the MO name has no VwENTITYMOMAPPING row or the lookup throws.
	 */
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
	
	
	/**
	 * Detaches an entity from its MO: VIWebService polls under the MO are either removed or, when
	 * modifyReportServer is set, kept but made inactive with no owner or reporting server.
	 */
	public static void clearMOMappings(final Long entId, boolean updtMoid, boolean modifyReportServer) {
		try {
			String moName = getEntityMOName(entId);
			// No mapped MO means there are no polls to release, so nothing is touched, not even
			// the entity MOID.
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
					// Each poll is handled on its own so one failure does not stop the rest from
					// being released.
					try{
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
				// -5 is written as the entity's MOID when updtMoid is set.
				VMwareDBUtil.getInstance().updateEntityMoid(entId, -5L);
			}
			//reset the entity mo details
			VirtualizationUtil.updateEntityMODefParams(moName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Resolves the vCenter of an entity by its VCENTER_ID; null if any step finds nothing.
	 */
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
	
	/**
	 * Returns DNSNAME, NAME, DISPLAYNAME and an isESXi Boolean; null if the vCenter has no props
	 * row.
	 */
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
			// Assumes the vCenter MO has a Node row; a missing one throws and the method returns
			// null.
			Row nodeRow = vcDO.getRow("Node", moRow);
			String dnsName = (String)nodeRow.get("DNSNAME");
			toRet.setProperty("DNSNAME", dnsName);
			toRet.setProperty("NAME", (String)moRow.get("NAME"));
			toRet.setProperty("DISPLAYNAME", (String)moRow.get("DISPLAYNAME"));
			String vcProdType = (String)vcRow.get("PRODUCT_TYPE");
			String vcApiType = (String)vcRow.get("VCENTER_APITYPE");
			// Only product type "vpx" with API type "VirtualCenter" counts as a vCenter; anything
			// else is flagged as an ESXi host. isESXi is a Boolean set with put, so getProperty
			// will not return it.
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
	
	
	/**
	 * Lists datastores linked to a host or VM as ENTITY_REFID and ENTITY_NAME maps, in row order.
	 */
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
				
				// The join matches the mapping's ENTITY_ID to the datastore ID, so the returned
				// rows are the datastores' own mapping rows.
				sq.addJoin(new Join("VwENTITYMOMAPPING", "VwHostDatastoreMap", new String[] { "ENTITY_ID" }, new String[] { "VDATASTORE_ID" }, 2));
				
				
				Criteria crit = new Criteria(new Column("VwHostDatastoreMap", "VHOST_ID"), Long.valueOf(entId), 0);
				sq.setCriteria(crit);
				dObj = DataAccess.get(sq);
			}else if(entType.equals("VirtualMachine")){
				SelectQuery sq = (SelectQuery)new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
				sq.addSelectColumn(new Column("VwENTITYMOMAPPING","ENTITY_REFID"));
				sq.addSelectColumn(new Column("VwENTITYMOMAPPING","ENTITY_NAME"));
				sq.addSelectColumn(new Column("VwENTITYMOMAPPING","ENTITY_ID"));
				
				sq.addJoin(new Join("VwENTITYMOMAPPING", "VwVMDatastoreMap", new String[] { "ENTITY_ID" }, new String[] { "VDATASTORE_ID" }, 2));
				
				
				Criteria crit = new Criteria(new Column("VwVMDatastoreMap", "VM_ID"), Long.valueOf(entId), 0);
				sq.setCriteria(crit);
				dObj = DataAccess.get(sq);
			}
			// For any type other than HostSystem or VirtualMachine dObj stays null, this throws,
			// and the empty list is returned.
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
	
	
	/**
	 * Returns ENTITY_TYPE, ENTITY_NAME and the ENTITY_ID Long for an MO; null if it has no entity
	 * mapping.
	 */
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
	
	
	/**
	 * Looks the vCenter up through the entity MOID; any exception is logged and gives null.
	 */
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
	
	
	/**
	 * Builds left-tab summary lists, one map per item with Count "1", for vCenters, ESX hosts, VMs
	 * and datastores.
	 */
	public Map getVMwareLeftTabDetails(HttpServletRequest request) throws Exception {
		Map toReturn = new HashMap();
		// Only a props table with no rows sets this to false, so an empty or missing vCenter DO
		// yields four empty arrays.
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
				// HostAgent entries are ESX hosts added directly, so they are left out of the
				// vCenter list.
				if((apitype != null) && !apitype.equals("HostAgent") ){
					vcMOList.add((String)r.get("NAME"));
					Map im = new HashMap();
					im.put("Status",((Integer)r.get("STATUS")).toString());
					im.put("Count", "1");
					im.put("Label",SeverityInfo.getInstance().getName((Integer)r.get("STATUS")));

					vcList.add(im);
				}
			}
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
					// Removing a host's name from vcMOList keeps it from being counted as a
					// vCenter too; the list is not read after this.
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
				// The accessibility flag is read before the MO check, so a datastore row without
				// props throws even if it would be skipped.
				boolean isAccessible = (Boolean) dtRow.get("IS_ACCESSIBLE");
				// Datastores with no ManagedObject row are left out of the summary.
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
	
	
	/**
	 * True when the MOID has a vCenter props row, i.e. the ESX is monitored as its own vCenter;
	 * false on no row or error.
	 */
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
	
	
	/**
	 * Returns the UUID of every host row; errors give an empty list.
	 */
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
	
	
	/**
	 * Maps each entity's ENTITY_REFID to its MO details, adding IPADDRESS and DNSNAME only where
	 * the topo and node rows exist; null when nothing is found.
	 */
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

				// A repeated ENTITY_REFID keeps only the last row's details.
				toRet.put(morId, eDetail);

			}
			return toRet;
		}
		return null;
	}
	
	/**
	 * Defaults are returned when the vCenter has no props row or the lookup fails; they hold an
	 * Integer scan interval, while a stored row gives a Long.
	 */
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
	

}
