/*
 * Removes a set of devices, given by device name, from the monitoring database and from the
 * server's in-memory state. Each call first reads the device rows and their interface rows into
 * ManagedObject instances, because the SQL deletes that follow remove the rows those reads need.
 * It then runs a fixed, ordered list of DELETE statements for each batch of names, binding the
 * names as a PostgreSQL array or as an MSSQL IN list. Each object read earlier goes to a
 * five-thread pool for cache and group cleanup. Afterwards it reloads topology caches and, when
 * the server role is 2, forwards the list as a bulk delete request with an audit entry.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.exchange.ConfigureExchangeMonitors;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil;
import com.adventnet.me.opmanager.server.util.InterfaceHandlingDBUtil;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.OpManagerBulkDeletionHandler;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpmanagerLogicalGroupCache;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.statuspoll.OpmStatusPollDAO;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.adventnet.nms.store.relational.RelationalUtil;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.util.GenericUtility;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.calvodex.opmanager.server.layer2.LLDPDiscoveryUtil;
import com.calvodex.opmanager.server.sdn.ACIDBHandler;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalTopoListener;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.server.cache.AssetDetailsCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.me.opstor.performance.testconnection.MonitorInstanceCacheHandler;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import org.w3c.dom.Element;

public class DeleteDevices {

	/**
	 * Pool for the per-object cleanup tasks. delete(String[]) shuts it down when it returns, so an
	 * instance serves a single delete call.
	 */
	private ExecutorService executor=Executors.newFixedThreadPool(5);
	/**
	 * Fixed once in the constructor; it selects the SQL form for every statement built later.
	 */
	private boolean isMssql;
	/**
	 * PostgreSQL form: the whole name list is bound as one varchar array to a single placeholder.
	 */
	private String pgsql_inCrit = " = ANY(?)";
	/**
	 * MSSQL form: followed by "(?,?,...)" with one placeholder per device name.
	 */
	private String mssql_inCrit = " in ";
	/**
	 * Plain queries end with the name column and a trailing space, so the chosen IN criteria is
	 * appended directly after them.
	 */
	private String query1 = "delete from InterfacesToNotify where NAME ";
	private String query2 = "delete from OpmObjectDomainController where DEVICENAME ";
	private String query3 = "delete from NamedInstanceObject where PARENTDEVICENAME ";
	private String query4 = "delete from ProfileAssociation where AGENT ";
	private String query5 = "delete from MaintenanceDevices where MD_NAME ";
	private String query6 = "delete from MapSymbol where OBJNAME ";
	private String query7 = "delete from MapContainer where OBJNAME ";
	private String query8 = "delete from MapLink where DEST ";
	private String query9 = "delete from MapLink where SOURCE ";
	private String query10 = "delete from GroupTable where MEMBERNAME ";
	private String query11 = "delete from EventLogRunnable where DEVICENAME ";
	private String query12 = "delete from EventLogDeviceInfo where DEVICENAME ";
	private String query13 = "delete from DeviceToEventLogRuleMap where DEVICENAME ";
	private String query14 = "delete from CustomFieldsForDevices where DEVICENAME ";
	private String query15 = "delete from HRDetails where AGENTNAME ";
	private String query16 = "delete from CLIDetails where AGENTNAME ";
	private String query17 = "delete from Alert where SOURCE ";
	private String query18 = "delete from DCObject where NAME ";
	private String query19 = "delete from OPMPrinter where NAME ";
	private String query20 = "delete from UPSObject where NAME ";
	private String query21 = "delete from TOPOUSERPROPS where NAME ";
	private String query22 = "delete from SwitchObject where NAME ";
	private String query23 = "delete from TopoObject where NAME ";
	private String query24 = "delete from SnmpNode where NAME ";
	private String query25 = "delete from Node where NAME ";
	private String query26 = "delete from OpManagerObject where NAME ";
	private String query27 = "delete from ManagedObject where NAME ";
	private String query28 = "delete from POLLUSERPROPS where AGENT ";
	private String query29 = "delete from PolledData where AGENT ";
	private String query30 = "delete from Services where PARENTDEVICENAME ";
	private String query31 = "delete from IpAddress where PARENTNODE ";
	private String query32 ="delete from DeletedInterfaces where PARENTDEVICE ";
	private String query34 = "delete from DeviceStatusPollProps where MONAME ";
	/**
	 * Queries with a "?" marker filter on a subselect; executeDelete replaces that single "?" with
	 * the IN criteria, so each must contain exactly one.
	 */
	private String intfQuery1 = "delete from TopoObject where NAME in (select NAME from IpAddress where PARENTNODE "+" ? )";
	private String intfQuery2 = "delete from SnmpInterface where NAME in (select NAME from IpAddress where PARENTNODE "+" ? )";
	private String intfQuery3 = "delete from ManagedObject where NAME in (select NAME from IpAddress where PARENTNODE "+" ? )";
	private String intfQuery4 = "delete from CustomFieldsForInterfaces where DEVICENAME in (select NAME from IpAddress where PARENTNODE "+" ? )";
	private String serviceQuery = "delete from NTServices where DEVICEMOID in (select MOID from ManagedObject where NAME "+" ? )";
	private String moidQuery = "delete from MANAGEDOBJECTID where MOID in (select MOID from ManagedObject where NAME "+" ? )";
	private String credMapQuery = "delete from SNMPCredentialMap where MOID in (select MOID from ManagedObject where NAME "+" ? )";
	private String detailsQuery = "delete from OpmDeviceDetails where MOID in (select MOID from ManagedObject where NAME "+" ? )";
	private String wmiCredMapQuery = "delete from WMICredentialMap where MOID in (select MOID from ManagedObject where NAME "+" ? )";
	private String cliCredMapQuery = "delete from CLICredentialMap where MOID in (select MOID from ManagedObject where NAME "+" ? )";
	private String hardwareQuery = "delete from HardwareComponent where MOID in (select MOID from ManagedObject where NAME "+" ? )";
	/**
	 * Removes the ID rows of storage sub-elements whose PARENTKEY is one of the devices; it runs
	 * before query33 deletes those ManagedObject rows.
	 */
	private String storagemoidQuery = "delete from MANAGEDOBJECTID where MOID in (select MOID from ManagedObject where TYPE IN ('DISK','RAIDPort','RAIDController','RAIDControllerPort','StorageVolume','StoragePool') AND PARENTKEY "+" ? )";
	private String query33 = "delete from ManagedObject where TYPE IN ('DISK','RAIDPort','RAIDController','RAIDControllerPort','StorageVolume','StoragePool') AND PARENTKEY ";
	private String aciTenantsMOQuery1 = "delete from ManagedObject where MOID in (select TENANTID from ACITenants where ACIID in (select ACIID from ACIObject where NAME ? ))";
	private String aciTenantsMOQuery2 = "delete from MANAGEDOBJECTID where MOID in (select TENANTID from ACITenants where ACIID in (select ACIID from ACIObject where NAME ? ))";
	/**
	 * The URL queries find URL monitors by parentkey in ManagedObject, so urlQuery1 to urlQuery3
	 * must run before urlQuery4 deletes those rows.
	 */
	private String urlQuery1 = "delete from urlobject where name in (select name from managedobject where type = 'URL' and parentkey ?)";
        private String urlQuery2 = "delete from polleddata where agent in (select lower(name) from managedobject where type = 'URL' and parentkey ?)";
        private String urlQuery3 = "delete from TOPOUSERPROPS where name in (select name from managedobject where type = 'URL' and parentkey ?)";
        private String urlQuery4 = "delete from managedobject where type = 'URL' and parentkey ";


	public DeleteDevices(){

		// Any database other than MSSQL is treated as PostgreSQL and gets the array criteria.
		isMssql = PureServerUtils.getDatabaseName().equalsIgnoreCase("MSSQL");
	}

	/**
	 * Builds the delete plan as an insertion-ordered map. The key prefix ("IF-" or "sub-") tells
	 * executeDelete whether to substitute the "?" marker or to append the criteria.
	 */
	private Map<String,String> loadQueryMap(){

		// Insertion order is execution order. Subselect deletes run before the ManagedObject and
		// IpAddress deletes they read from; otherwise they would match nothing.
		Map<String,String> queryMap= new LinkedHashMap<>();
		queryMap.put("IF-TopoObject", intfQuery1);
		queryMap.put("IF-SnmpInterface1", intfQuery2);
		queryMap.put("IF-ManagedObject1", intfQuery3);
		queryMap.put("IF-CustomFieldsForInterfaces", intfQuery4);
		queryMap.put("sub-NTServices", serviceQuery);
		queryMap.put("sub-ACITenantsMO1", aciTenantsMOQuery1);
		queryMap.put("sub-ACITenantsMO2", aciTenantsMOQuery2);
		queryMap.put("sub-STORAGEMANAGEDOBJECTID", storagemoidQuery);
		queryMap.put("STORAGESUBELEMENTS" ,query33);
		queryMap.put("sub-MANAGEDOBJECTID", moidQuery);
		queryMap.put("sub-SNMPCredentialMap", credMapQuery);
		queryMap.put("sub-OpmDeviceDetails", detailsQuery);
		queryMap.put("sub-WMICredentialMap", wmiCredMapQuery);
		queryMap.put("sub-CLICredentialMap", cliCredMapQuery);
		queryMap.put("sub-HardwareComponent", hardwareQuery);
		queryMap.put("sub-URLQuery1", urlQuery1);
		queryMap.put("sub-URLQuery2", urlQuery2);
                queryMap.put("sub-URLQuery3", urlQuery3);
		queryMap.put("URLQuery4", urlQuery4);
		queryMap.put("InterfacesToNotify", query1);
		queryMap.put("OpmObjectDomainController", query2);
		queryMap.put("NamedInstanceObject", query3);
		queryMap.put("ProfileAssociation", query4);
		queryMap.put("MaintenanceDevices", query5);
		queryMap.put("MapSymbol", query6);
		queryMap.put("MapContainer",query7);
		queryMap.put("MapLink",query8);
		queryMap.put("MapLink1", query9);
		queryMap.put("GroupTable", query10);
		queryMap.put("EventLogRunnable", query11);
		queryMap.put("EventLogDeviceInfo", query12);
		queryMap.put("DeviceToEventLogRuleMap", query13); 
		queryMap.put("CustomFieldsForDevices", query14);
		queryMap.put("HRDetails", query15);
		queryMap.put("CLIDetails", query16);
		queryMap.put("Alert", query17);
		queryMap.put("DCObject",query18);
		queryMap.put("OPMPrinter", query19);
		queryMap.put("UPSObject", query20);
		queryMap.put("TOPOUSERPROPS", query21);
		queryMap.put("SwitchObject", query22);
		queryMap.put("TopoObject", query23);
		queryMap.put("SnmpNode", query24);
		queryMap.put("Node", query25);
		queryMap.put("OpManagerObject", query26);
		queryMap.put("ManagedObject", query27);
		queryMap.put("POLLUSERPROPS", query28);
		queryMap.put("PolledData", query29);
		queryMap.put("Services", query30); 
		queryMap.put("IpAddress", query31);
		queryMap.put("DeletedInterfaces", query32);
		queryMap.put("DeviceStatusPollProps", query34);
		// Putting an existing key again only replaces its value; a LinkedHashMap keeps the entry
		// in its first position.
		queryMap.put("sub-NTServices", serviceQuery);
		return queryMap;
	}

	/**
	 * Checks that the user may delete objects before deleting. It returns 3 when the username is
	 * blank, the literal "null", or lacks the "Delete Object" permission. Otherwise it returns the
	 * result of delete(String[]).
	 */
	public int delete(String userId, String[] devices) throws Exception {
		Properties userProp = UserUtil.getInstance().getUserDetailsForUserId(userId);
		String userName = userProp.getProperty("USERNAME");
		String domainName = userProp.getProperty("DOMAINNAME");
		if (userName != null && !userName.trim().equals("") && !userName.equals("null") && GenericUtility.isAuthorized(userName, domainName, "Delete Object")) {
			return delete(devices);
		}
		DiscoveryAPI.println("Device Deletion failed Unauthorised user");
		return 3;
	}
	

		/**
		 * Returns 1 when the run completes and 6 when an exception reaches this method. Failures
		 * of single DELETE statements are caught inside executeDelete and do not change the
		 * result.
		 */
		public int delete(String[] devices){
     		try{			
			// Copied into an ArrayList because clearing the subList below must shrink the list,
			// which an Arrays.asList view cannot do.
			List<String> deviceNames=new ArrayList<>(Arrays.asList(devices));
			DiscoveryAPI.println("Device Deletion invoked for "+deviceNames);
			try { 
			  DefaultLogger.DISCOVERY_EE_DEBUG.printLog(Level.INFO,"Device Deletion invoked for the devices : ~~ "+deviceNames+" ~~ from "+ Arrays.toString(Thread.currentThread().getStackTrace()));
			} catch (Exception e) { e.printStackTrace(); } 
			List<String> tempList=null;
			// delete in batches to keep the IN criteria small
			while(deviceNames.size() > 100) {                               
				tempList=deviceNames.subList(0,99);					
				// Objects are read before executeDelete, since afterwards their rows no longer
				// exist.
				List<ManagedObject> opmObjs=getManagedObjects(tempList,false);
				List<ManagedObject> snmpIntfs=getManagedObjects(tempList,true);
				DiscoveryAPI.println(4,"DeleteDevice going to delete "+opmObjs);
				executeDelete(tempList);
				notifyListeners(devices,opmObjs);
				notifyListeners(devices,snmpIntfs);
				// Removes the processed batch from the backing list so the next pass starts at the
				// following name.
				deviceNames.subList(0,99).clear();
			}

			if(!deviceNames.isEmpty()) {
				List<ManagedObject> opmObjs=getManagedObjects(deviceNames,false);
				List<ManagedObject> snmpIntfs=getManagedObjects(deviceNames,true);
				executeDelete(deviceNames);
				notifyListeners(devices,opmObjs);
				notifyListeners(devices,snmpIntfs);
			}
			// Runs once after all batches so the topology and interface-count caches are rebuilt
			// from the remaining rows.
			refreshCacheElements();
			if(NmsUtil.getServerRole()==2){
				requestDeleteInCentral(devices); //No i18n
			}
			return 1;
		}catch(Exception ex){
			ex.printStackTrace();
			return 6;
		}
finally {
				// shutdown lets queued cleanup tasks finish but does not wait for them, so this
				// method can return before the cleanup is done.
				if(executor != null) {
					executor.shutdown();
				}
			}
	}   

	/**
	 * Sends the device list to the central server as a "BulkDelete" Topology request tagged with
	 * this server's region, then records an audit entry.
	 */
	private void requestDeleteInCentral(String[] devices){
		Properties props = new Properties();
		StringBuilder strBuild = new StringBuilder();
		// Every name, the last included, is followed by the "#opmpp#" separator.
		for(String name : devices){
			strBuild.append(name);
			strBuild.append("#opmpp#"); //No i18n
		}
		props.setProperty("deviceList", strBuild.toString()); //No i18n
		Element elt = XmlParseUtil.createNodeFromProperties(props, "Topology"); //No i18n
		elt.setAttribute("requestID","BulkDelete"); //No i18n
		elt.setAttribute("region",NOCServerCommAPI.getInstance().getRegionID()); //No i18n
		org.w3c.dom.Element element = XmlParseUtil.createDocElement(elt);

		RegionalTopoListener.getInstance().sendData(element, null);
		DiscoveryAPI.println(4,"DeleteDevice sending request to central");
				try { 
			strBuild.toString();
			DefaultLogger.DISCOVERY_EE_DEBUG.printLog(Level.INFO,"Bulk Delete central request invoked for the devices : ~~ "+strBuild.toString()+" ~~ from "+ Arrays.toString(Thread.currentThread().getStackTrace()));
			Map auditOperations = (Map)OpManagerServerUtil.auditOperations;
			java.util.Properties auditProps = new java.util.Properties();
			auditProps.put("MOID",-1);
			auditProps.put("LEVEL",1);
			auditProps.put("USERNAME","System");
			auditProps.put("CLIENTADDRESS",NmsUtil.localHostName);
			auditProps.put("TIME",System.currentTimeMillis()+""); //No I18N
			auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.deletedevice")+"");
			// Turns "a#opmpp#b#opmpp#" into "a,b," and the substring then drops the trailing comma
			// to give "a,b". With an empty array the substring gets -1 and throws, and the catch
			// below absorbs it.
			String deletedDevices=strBuild.toString().replaceAll("#opmpp#", ",");
			deletedDevices = deletedDevices.substring(0,deletedDevices.length()-1);
			DiscoveryUtil.getInstance().doAuditEntryForMultipleDevices(auditProps,deletedDevices,"Bulk Delete central request invoked for the devices");
		} catch (Exception e) { e.printStackTrace(); }

		OpManagerLogger.DISTOUT.log("DeleteDevices:: requestID: BulkDelete: Requesting bulk delete to central : "+(devices!=null ? Arrays.asList(devices):"[]"),3);
	}

	
	/**
	 * Runs every query from loadQueryMap against one connection for one batch of names.
	 */
	private void executeDelete(List<String> deviceNames){

		Connection conn = null;
		PreparedStatement ps = null;
		try{
			Map<String,String> queryMap=loadQueryMap();
			conn=RelationalAPI.getInstance().getConnection();
			// The array is built once and bound to every PostgreSQL statement. MSSQL instead binds
			// each name separately per statement.
			Array crit=(!isMssql) ? conn.createArrayOf("varchar", deviceNames.toArray()) : null;
			Iterator itr = queryMap.entrySet().iterator();
               		while(itr.hasNext()){
               			Map.Entry entry = (Map.Entry)itr.next();
               			String key = (String)entry.getKey();
               			String value = (String)entry.getValue();

	               	// Each statement has its own try, so one failing delete is logged and the
	               	// remaining tables are still processed.
	               	try{
					// IF-/sub- queries hold a '?' marker for the name criteria; the others get it appended
					if(!isMssql){
						value=(key.startsWith("IF-") || key.startsWith("sub-"))?value.replace("?",pgsql_inCrit):value+pgsql_inCrit;
						ps=conn.prepareStatement(value);
						ps.setArray(1,crit);
					}else{
						// With names [a, b], "delete from Node where NAME " becomes "delete from
						// Node where NAME  in (?,?)", and setValues binds a and b to positions 1
						// and 2.
						value=(key.startsWith("IF-") || key.startsWith("sub-"))?value.replace("?",mssql_inCrit+"(" +appendPlaceHodlers(deviceNames)+ ")"):value+mssql_inCrit+"(" +appendPlaceHodlers(deviceNames)+ ")";
						ps=conn.prepareStatement(value);
						setValues(deviceNames,ps);
					}
	        	 		DiscoveryAPI.println(4,"DeleteDevice Going to execute delete query "+value);
                       			ps.execute();
	               	}
			catch (Exception ex){
        	       		ex.printStackTrace();
                	}
			finally{
				if(ps != null){
					try{
						ps.close();
					}catch(Exception e){
						e.printStackTrace();
					}
					// Cleared so the outer finally does not close the same statement again.
					ps = null;
				}
			}
	
       	        }
		}catch (Exception ex) {
	     		ex.printStackTrace();
		}finally {
			try {
				if(conn != null) {
					conn.close();
				}
				if(ps != null) {
					ps.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}
	  
	/**
	 * Reports the node list to the bulk deletion handler, then queues one cleanup task per
	 * non-null object on the pool.
	 */
	private void notifyListeners(String[] nodeList,List<ManagedObject> opmObjs){
		OpManagerBulkDeletionHandler.getInstance().notifyForNodesBulkDeletion(nodeList);
		for(ManagedObject opm : opmObjs){
			ManagedObject mo=opm;
			if( mo==null) {
				continue;
			}
			executor.execute(new DeleteObject(mo));	
		}
	}
	
	/**
	 * Wraps one object so its cleanup runs on a pool thread instead of the deleting thread.
	 */
	class DeleteObject implements Runnable{

		ManagedObject mObj;
		DeleteObject(ManagedObject mObj) 
		 { 
			this.mObj=mObj;
		 }

		public void run()
		{ 
			handleMODeletion(mObj);
		}
	}

	/**
	 * Clears everything in memory and in other modules that still refers to one deleted object.
	 * Exceptions are only logged, so a failing step skips the steps after it for this object only.
	 */
	private void handleMODeletion(ManagedObject mObj) {
		
		try {
			DiscoveryAPI.println(4,"DeleteDevice Going to handle managedobject delete "+NmsUtil.getLogMOProps(mObj.getProperties()));
			if (mObj instanceof OpManagerObject) {
				// The literal comes first, so a missing parameter gives false instead of throwing.
				boolean isMiMOMaxBuild="true".equals( NmsUtil.getParameter( "isMiMOMaxBuild"));

				if(isMiMOMaxBuild){
					LLDPDiscoveryUtil lldpUtil=new LLDPDiscoveryUtil();
					lldpUtil.deleteDeviceEntries(mObj);
				}
				MODeletionHandler.getInstance().cleanUpSNMPv3Credentials(mObj);
				MODeletionHandler.getInstance().handleMODeletion(mObj);
				HostResourceAPI.getInstance().deleteObject(mObj.getName(), mObj.getType());
				ConfigureExchangeMonitors.deleteExchangeServicesForDevice(mObj.getName());
				DeviceCacheHandler.getInstance().removeDevice(mObj);
				AssetDetailsCache.getInstance().remove(mObj.getName());
				LogicalGroupUtil.getInstance().updateStatusOfAGroup(mObj.getName(),((OpManagerObject) mObj).getCategory());
				LogicalGroupUtil.getInstance().updateGroupState(mObj.getName(),((OpManagerObject) mObj).getCategory());
				OpmanagerLogicalGroupCache.getInstance().deleteMOFromGroupPropsCache(mObj.getName(), mObj.getMoID());
				OpmanagerLogicalGroupCache.getInstance().deleteMoNameFromCache(mObj.getName());
				InterfaceHandlingDBUtil.deleteFromDevIntfCountMap(mObj.getName());
				ACIDBHandler.getInstance().updateEPMO(mObj.getName(), false);
				OpmStatusPollDAO.getInstance().clearSNMP(mObj.getName());
				MonitorInstanceCacheHandler.getInstance().clearCacheBymoid(mObj.getMoID());
				ProcessMonitorDBUtil.getInstance().deleteDeviceProcesses(mObj.getMoID());
				DiscoveryAPI.println("Device Deleted: Device Name: "+mObj.getName()+", Display Name: "+mObj.getDisplayName()); //No i18n
			}else if (mObj instanceof SnmpInterface) {
				DeviceCacheHandler.getInstance().removeInterface((SnmpInterface)mObj);
				LogicalGroupUtil.getInstance().updateStatusOfAGroup(mObj.getName());
				LogicalGroupUtil.getInstance().updateGroupState(mObj.getName());
				OpmanagerLogicalGroupCache.getInstance().deleteMOFromGroupPropsCache(mObj.getName(), mObj.getMoID());
				OpmanagerLogicalGroupCache.getInstance().deleteMoNameFromCache(mObj.getName());
				DiscoveryAPI.println("Interface Deleted: Interface Name: " + mObj.getName() + ", Display Name :" + mObj.getDisplayName());
			}
			// Runs for every object type, so an object that is neither an OpManagerObject nor an
			// SnmpInterface gets only this step.
			MODeletionHandler.getInstance().handleMODeletion(mObj);
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}

   private void refreshCacheElements() {
		// Reloads topology objects from the database, which no longer holds the deleted rows.
		DBServer.topodb.refreshDBObjects();
		InterfaceHandlingDBUtil.reInitializeIntfCount();
	}

	/**
	 * Reads device rows (isIntf false) or interface rows (isIntf true) for the given names, using
	 * the same criteria form as the deletes. On any failure it returns an empty list, so no
	 * cleanup runs for that batch.
	 */
	private List<ManagedObject>getManagedObjects(List<String> deviceNames,boolean isIntf){
		Connection conn = null;
		ResultSet rs = null;
                PreparedStatement ps = null;
		List<ManagedObject> mObjs=new ArrayList<>();
		try{
			String deviceQuery=(isIntf) ? getInterfaceQuery() :getDeviceQuery();
       			conn=RelationalAPI.getInstance().getConnection();
			if(!isMssql){
                       	deviceQuery=deviceQuery + pgsql_inCrit;
                        Array crit=conn.createArrayOf("varchar", deviceNames.toArray());
                        ps=conn.prepareStatement(deviceQuery);
                        ps.setArray(1,crit);
			}else{
				deviceQuery=deviceQuery + mssql_inCrit + "(" +appendPlaceHodlers(deviceNames)+ ")";
 				ps=conn.prepareStatement(deviceQuery);
				setValues(deviceNames,ps);
			}
			rs=ps.executeQuery();
			mObjs=formProperties(rs,isIntf);
			return mObjs;		
		}catch(Exception ex){
       			ex.printStackTrace();
			return mObjs;
		}finally{

		try {
			if(conn != null){
				conn.close();
			}
			if(ps != null){
				ps.close();
			}
			if(rs != null){
				rs.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}

	/**
	 * Binds names to placeholders 1 to n in list order, matching the "?" count that
	 * appendPlaceHodlers produced.
	 */
	private void setValues(List<String> deviceNames,PreparedStatement ps) throws Exception{
		int i=1;
		for(String name : deviceNames){
			ps.setString(i,name);
			i++;
		}
	}
	/**
	 * Gives "?,?,?" for three names. With an empty list deleteCharAt(-1) would throw, but the
	 * callers here only pass non-empty lists.
	 */
	private String appendPlaceHodlers(List<String> deviceNames){
		 int len=deviceNames.size();
		 StringBuilder builder=new StringBuilder();
	 	for(int j=0;j<len;j++){
			builder.append("?,");
		}
		return builder.deleteCharAt(builder.length()-1).toString();
	}

	/**
	 * Turns each result row into a Properties map and wraps it in an SnmpInterface or an
	 * OpManagerObject. A row that fails is logged and skipped, and the rows after it are still
	 * read.
	 */
	private List<ManagedObject> formProperties(ResultSet rs,boolean isIntf){
		List<ManagedObject> mObjList=new ArrayList<>();
		try{
			ResultSetMetaData rsmd= rs.getMetaData();
                	int colcount=rsmd.getColumnCount();
			ManagedObject mObj;
			while (rs.next()) { 
				try{	
					Properties p=new Properties();
					// Several joined tables share column names, so a later column overwrites an
					// earlier one with the same key.
					for (int i=1 ; i <= colcount; i++ ) { 
					String propname=rsmd.getColumnName(i); 
					int typ = rsmd.getColumnType(i); 
					// Numeric columns are stored as the decimal string of getLong. A SQL NULL
					// there reads as 0 and is stored as "0".
					if(typ ==  Types.BIGINT || typ == Types.DECIMAL || typ == Types.REAL || typ == Types.NUMERIC || typ == Types.DOUBLE || typ == Types.FLOAT || typ == Types.INTEGER){ 
						long propval = rs.getLong(i); 
						p.put(RelationalUtil.getAntiAlias(propname),propval+""); 
					} else { 
						String propval = rs.getString(i); 
						// Null strings, and the text "null", are left out, so an unmatched
						// left-join column cannot overwrite a value already set from another
						// table.
						if(propval != null && !propval.equalsIgnoreCase("null")){ 
							p.put(RelationalUtil.getAntiAlias(propname),propval); 
						} 
					} 
					}
					mObj = isIntf ? new SnmpInterface() : new OpManagerObject();
					// The lower-case "name" key depends on the mapping done by
					// RelationalUtil.getAntiAlias.
					String name = (String)p.get("name");
					mObj.setName(name);
        				mObj.setProperties(p);
					mObjList.add(mObj);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}catch(Exception ex){

			ex.printStackTrace();
		}
		return mObjList;
	}
	
	/**
	 * The inner joins match on both name and ownerName, so a device with no row in Node,
	 * TopoObject or ManagedObject is not returned and gets no cleanup task. TOPOUSERPROPS is
	 * optional.
	 */
	private String getDeviceQuery(){
		String generalQuery="Select op.*,node.*,topo.*,mo.*,up.* from OpManagerObject op ";
		String nodeJoin="inner join Node node on op.Name=node.Name and op.ownerName=node.ownerName ";
		String topoJoin="inner join TopoObject topo on op.Name=topo.Name and op.ownerName=topo.ownerName ";
		String managedJoin="inner join ManagedObject mo on op.Name=mo.Name and op.ownerName=mo.ownerName ";
		String userprops="left join TOPOUSERPROPS up ON op.name= up.name and op.ownername=up.ownername ";
		String condition="where op.name ";
		StringBuilder sb=new StringBuilder();
		sb.append(generalQuery);
		sb.append(nodeJoin);
		sb.append(topoJoin);
		sb.append(managedJoin);
		sb.append(userprops);
		sb.append(condition);
		return sb.toString();
	}
	/**
	 * Starts from IpAddress rows whose parentnode is a deleted device. The left joins keep an
	 * address with no SnmpInterface row, which still yields an object carrying only the address
	 * name.
	 */
	private String getInterfaceQuery(){
		String generalQuery="Select ip.name,sn.*,topo.*,mo.* from IpAddress ip ";
		String ipAddressJoin="left join SnmpInterface sn on sn.name = ip.name ";
		String topoJoin="left join TopoObject topo on sn.Name=topo.Name ";
		String managedJoin="left join ManagedObject mo on sn.Name=mo.Name ";
		String condition="where ip.parentnode ";
		StringBuilder sb=new StringBuilder();
		sb.append(generalQuery);
		sb.append(ipAddressJoin);
		sb.append(topoJoin);
		sb.append(managedJoin);
		sb.append(condition);
		return sb.toString();
	}

}
