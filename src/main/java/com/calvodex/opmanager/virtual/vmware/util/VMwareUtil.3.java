package com.calvodex.opmanager.virtual.vmware.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.me.opmanager.itomee.OpmeeHandler;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

@SuppressWarnings({"rawtypes"})
public class VMwareUtil {
	private static Map<String, Map<String, String>> parentChildLinksMap = new HashMap<>(15);

	public List listVmDataStores(long probeID, long customerID){
		String query;
		ResultSet rs = null;
		List<Properties> toRet = new ArrayList<>();
		String isESXMonitoring = "false";
		String vcApiType = "";
		String vcProdType = "";
		String probeCriteria = "";
		String mspCustomerCriteria = "";

		if(probeID != -1){
			probeCriteria = " AND ManagedObject.PROBEID=?";
		}
		if(NmsUtil.isMSPCentral && customerID != -1){
			mspCustomerCriteria = " AND ManagedObject.SITEID=?";
		}
		ArrayList stmtValues = new ArrayList();
		ArrayList<Integer> stmtTypes = new ArrayList<Integer>();

		String appendQuery = "";
		String userName = APIUtil.getInstance().getUserName();
		if ( userName != null ) 
		{
			appendQuery = OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("Mobject.Name", userName, stmtValues,stmtTypes);
		} 

		query = "Select ENTITY_NAME,ManagedObject.NAME,Mobject.DISPLAYNAME,"
				+ "VCENTER_APITYPE,PRODUCT_TYPE,ManagedObject.SITEID from VwENTITYMOMAPPING "
				+ "inner join Managedobject on VwENTITYMOMAPPING.MOID = ManagedObject.MOID "
				+ "inner join VwVCENTERPROPS on VwVCENTERPROPS.VCENTER_ID = VwENTITYMOMAPPING.VCENTER_ID "
				+ "inner join ManagedObject as Mobject on VwVCENTERPROPS.MOID = Mobject.MOID "+" "+probeCriteria+" "+appendQuery+""
				+ " where ENTITY_TYPE = 'DataStore'"+mspCustomerCriteria;

		// When a probe is selected or the server role is 1, the query adds the probe join, and
		// column 6 becomes the probe display name instead of SITEID. The row loop below reads
		// column 6 as the probe name only under role 1.
		if((!"".equals(probeCriteria) || NmsUtil.getServerRole() == 1)) {
				query = "Select ENTITY_NAME,ManagedObject.NAME,Mobject.DISPLAYNAME,"
						+ "VCENTER_APITYPE,PRODUCT_TYPE,ProbeDetails.PROBEDISPLAYNAME from VwENTITYMOMAPPING "
						+ "inner join Managedobject on VwENTITYMOMAPPING.MOID = ManagedObject.MOID "
			+ "inner join VwVCENTERPROPS on VwVCENTERPROPS.VCENTER_ID = VwENTITYMOMAPPING.VCENTER_ID "
			+ "inner join ManagedObject as Mobject on VwVCENTERPROPS.MOID = Mobject.MOID "+" "+probeCriteria+" "+appendQuery+""+OpmeeHandler.getInstance().getProbeJoin("ManagedObject.SITEID",true)+""
			+ " where ENTITY_TYPE = 'DataStore'"+mspCustomerCriteria;
		}
		PreparedStatement preparedStatment = null;
		try{
			preparedStatment = ConnectionPool.getInstance().getPreparedStatement(query);
			// Placeholders are bound in the order they appear in the SQL: probe, then the user
			// filter from appendQuery, then customer. Each one is bound only under the same
			// condition that added its clause. If any clause moves or its condition changes, the
			// later indexes shift and the wrong values get bound.
			int key = 1;
			if (!"".equals(probeCriteria)) {
				preparedStatment.setLong(key, probeID);
				key++;
			}
			// This binds exactly one string for the user filter. It relies on appendQuery holding
			// a single placeholder whenever userName is non-null.
			if (userName != null){
				preparedStatment.setString(key, userName);
				key++;
			}
			if (NmsUtil.isMSPCentral && customerID != -1) {
				preparedStatment.setLong(key, customerID);
				key++;
			}
			rs = APIDBUtil.getInstance().getResultSet(preparedStatment);
			while(rs.next()){
				Properties props = new Properties();	
				props.put("dataStore", rs.getString(1));
				props.put("dataStoreMo", rs.getString(2));
				props.put("vCenter", rs.getString(3));
				
				//For ESX monitoring, show the NAME field else show DISPLAYNAME
				isESXMonitoring = "false";
				vcApiType = rs.getString(4);
				vcProdType = rs.getString(5);
				// A row counts as a vCenter only when PRODUCT_TYPE is "vpx" and API type is
				// "VirtualCenter". Every other combination, including nulls, is treated as direct
				// ESX monitoring. getVCenterList applies the same rule when filtering.
				if (!("vpx".equals(vcProdType) && "VirtualCenter".equals(vcApiType))) {
					isESXMonitoring = "true";
				}
				props.put("isEsx", isESXMonitoring);
				
				if(NmsUtil.getServerRole() == 1 && rs.getString(6) != null){
					props.put("probeName", rs.getString(6));
				}

				toRet.add(props);
			}
		}catch (Exception e){
			e.printStackTrace();
			// On any failure the rows gathered so far are returned, not an empty list. The finally
			// block still closes the result set and statement.
			return toRet;
		}finally{
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs,preparedStatment);
		}
		return toRet;
	}
	public static List<Map> getVmList(HttpServletRequest request){
		List<Map> vmList = new ArrayList<>();
		try{

			// Any exception, such as a null VHOST_ID unboxed at the cast below or a missing
			// related row, ends the loop. The VMs already collected are still returned.
			DataObject vmDO = VMwareDBUtil.getInstance().getVmListDO(request);

			if(!vmDO.isEmpty()){
				Iterator vmItr = vmDO.getRows("VwVMProps");
				while(vmItr.hasNext()){
					Map vmMap = new HashMap();
					Row vmRow = (Row)vmItr.next();
					vmMap.put("VM_ID",vmRow.get("VM_ID"));
					vmMap.put("OS_NAME",vmRow.get("OS_NAME"));
					String powerState = vmRow.get("VM_POWERSTATE").toString();
					// Values are matched case-insensitively. Any unrecognised power state is
					// passed through unchanged.
					if(powerState.equalsIgnoreCase("poweredOn")){
						powerState = "On";
					}
					else if(powerState.equalsIgnoreCase("poweredOff")){
						powerState = "Off";
					}
					else if(powerState.equalsIgnoreCase("suspended")){
						powerState = "Suspended";
					}
					vmMap.put("VM_POWERSTATE", powerState);
					vmMap.put("MEMORY_MB",vmRow.get("MEMORY_MB"));
					vmMap.put("MAX_CPU_MHZ",vmRow.get("MAX_CPU_MHZ"));

					//getting Host Name and display name for the vm
					long hostID = (Long)vmRow.get("VHOST_ID");
					Row entityRow = vmDO.getRow("VwENTITYMOMAPPING", vmRow);
					Row moRow = vmDO.getRow("ManagedObject", entityRow);
					Row topoRow = vmDO.getRow("TopoObject",moRow);

					// This costs one extra lookup per VM to resolve the host name.
					DataObject hostDO = VMwareDBUtil.getHostSystemDO(hostID);
					Row hostRow = hostDO.getRow("ManagedObject");

					vmMap.put("deviceName", moRow.get("NAME"));
					vmMap.put("DISPLAYNAME",moRow.get("DISPLAYNAME"));
					vmMap.put("MOID",moRow.get("MOID"));
					// Prefer the host's display name. Without one, fall back to the entity name
					// from the host's mapping row.
					if(hostRow != null && hostRow.get("DISPLAYNAME") != null){
						vmMap.put("HOSTNAME", hostRow.get("DISPLAYNAME"));
					}else{
						Row hostEntRow = hostDO.getRow("VwENTITYMOMAPPING");
						vmMap.put("HOSTNAME", hostEntRow.get("ENTITY_NAME"));
					}
					vmMap.put("IPADDRESS", topoRow.get("IPADDRESS"));
					int status = (Integer)moRow.get("STATUS");
					// STATUS holds HTML with the numeric severity in the icon path; for example,
					// status 5 gives status5.gif. statusNum and statusStr carry the same value
					// without markup.
					String statusStr = "<img src='/images/devices/status"+status+".gif'>&nbsp;" +NmsUtil.GetString(SeverityInfo.getInstance().getName(status)); 
					vmMap.put("STATUS",statusStr);
					vmMap.put("statusNum", status);
					vmMap.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(status)));
					vmList.add(vmMap);
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		return vmList;

	}
	public static List<Map> getVCenterList(HttpServletRequest request){
		List<Map> vcenterList = new ArrayList<>();

		try{

			DataObject vcenterDO = VMwareDBUtil.getInstance().getVCenterListDO(request);

			if(!vcenterDO.isEmpty()){

				Iterator vcenterItr = null;

				// For "VMware-Parent", every row is listed, so standalone ESX hosts appear too.
				// Otherwise only rows with PRODUCT_TYPE "vpx" and API type "VirtualCenter" are
				// kept.
				if(request!=null && request.getParameter("virtualDeviceType")!=null && request.getParameter("virtualDeviceType").equalsIgnoreCase("VMware-Parent")){  // ESX Hosts should also be listed
					vcenterItr = vcenterDO.getRows("VwVCENTERPROPS");
				}
				else{
					Criteria cr = new Criteria(new Column("VwVCENTERPROPS","PRODUCT_TYPE"),"vpx",0).and(new Criteria(new Column("VwVCENTERPROPS","VCENTER_APITYPE"),"VirtualCenter",0));
					vcenterItr = vcenterDO.getRows("VwVCENTERPROPS",cr);
				}
				while(vcenterItr.hasNext()){
					Row vcenterRow = (Row)vcenterItr.next();
					Row moRow = vcenterDO.getRow("ManagedObject",vcenterRow);
					boolean proceed = Boolean.TRUE;
					// The authorisation check runs only for a known API user with a ManagedObject
					// row. Without a user name, every row is listed.
					if (moRow != null && APIUtil.getInstance().getUserName() != null){ 
						if(!APIDBUtil.getInstance().isAuthorised((String)moRow.get("NAME"))){ 
							proceed = Boolean.FALSE; 
						} 
					} 
					if (proceed){ 
						Map vcenterMap = new HashMap();
						long vcenterID = (Long) vcenterRow.get("VCENTER_ID");
						vcenterMap.put("VCENTER_ID", vcenterID);
						vcenterMap.put("VCENTER_VERSION", vcenterRow.get("VCENTER_VERSION"));


						Row topoRow = vcenterDO.getRow("TopoObject",moRow);
						vcenterMap.put("deviceName",moRow.get("NAME"));
						vcenterMap.put("DISPLAYNAME", moRow.get("DISPLAYNAME"));
						vcenterMap.put("VCENTER_OS",moRow.get("TYPE"));

						int status = (Integer)moRow.get("STATUS");
						vcenterMap.put("statusNum", status);
						String statusStr = "<img src='/images/devices/status"+status+".gif'>&nbsp;" +NmsUtil.GetString(SeverityInfo.getInstance().getName(status)); 
						vcenterMap.put("STATUS",statusStr);
						vcenterMap.put("statusStr",NmsUtil.GetString(SeverityInfo.getInstance().getName(status)));

						vcenterMap.put("IPADDRESS",topoRow.get("IPADDRESS"));

						// Each listed vCenter triggers four separate count lookups.
						int hostCount = VMwareDBUtil.getInstance().getHostCountForvCenterID(vcenterID);
						vcenterMap.put("NoOfHost", hostCount);

						int vmsCount = VMwareDBUtil.getInstance().getVirtualMachineCountForvCenterID(vcenterID);
						vcenterMap.put("NoOfVm", vmsCount);
						
						int monitoredVMsCount = VMwareDBUtil.getInstance().getMonitoredVirtualMachineCountForvCenterID(vcenterID);
						vcenterMap.put("MonitoringVm", monitoredVMsCount);
						
						int dataStoresCount = VMwareDBUtil.getInstance().getDatastoreCountForvCenterID(vcenterID);
						vcenterMap.put("NoOfDataStore", dataStoresCount);

						vcenterList.add(vcenterMap);
					}
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		return vcenterList;

	}

	// This fills the static map as parent type, then child type, then link name. For example,
	// Datacenter with VirtualMachine gives "DCToVM". Calling it again overwrites the same keys and
	// adds no duplicates.
	private static void getParentsVsChildVsLinkMaps()
	{
		Map folderChildMaps = new HashMap(7);
		folderChildMaps.put("HostSystem",         "FolderToHost");
		folderChildMaps.put("Folder",             "FolderToFolder");
		folderChildMaps.put("Datacenter",         "FolderToDC");
		folderChildMaps.put("Datastore",          "FolderToDatastore");
		folderChildMaps.put("Network",            "FolderToNetwork");
		folderChildMaps.put("DistributedVirtualPortgroup",   "FolderToDVPort");
		folderChildMaps.put("VmwareDistributedVirtualSwitch","FolderToDVSwitch");
		parentChildLinksMap.put("Folder",folderChildMaps);

		Map dcChildMaps = new HashMap(7);
		dcChildMaps.put("Folder",                 "DCToFolder");
		dcChildMaps.put("ComputeResource",        "DCToCluster");
		dcChildMaps.put("HostSystem",             "DCToHost");
		dcChildMaps.put("Datastore",              "DCToDatastore");
		dcChildMaps.put("VirtualMachine",         "DCToVM");
		dcChildMaps.put("Network",                "DCToNetwork");
		dcChildMaps.put("VmwareDistributedVirtualSwitch",    "DCToDVSwitch");
		parentChildLinksMap.put("Datacenter",dcChildMaps);

		Map clusterChildMaps = new HashMap(3);
		clusterChildMaps.put("HostSystem",        "ClusterToHost");
		clusterChildMaps.put("Datastore",         "ClusterToDatastore");
		clusterChildMaps.put("ResourcePool",      "ClusterToRPool");
		parentChildLinksMap.put("ComputeResource",clusterChildMaps);

		Map poolChildMaps = new HashMap(3);
		poolChildMaps.put("ResourcePool",         "RPoolToRPool");
		poolChildMaps.put("VirtualApp",           "RPoolToVApp");
		poolChildMaps.put("VirtualMachine",       "RpoolToVM");
		parentChildLinksMap.put("ResourcePool",poolChildMaps);

		Map vAppChildMaps = new HashMap(3);
		vAppChildMaps.put("ResourcePool",         "VAppToRPool");
		vAppChildMaps.put("VirtualApp",           "VAppToVApp");
		vAppChildMaps.put("VirtualMachine",       "VAppToVM");
		parentChildLinksMap.put("VirtualApp",vAppChildMaps);

		Map hostChildMaps = new HashMap(3);
		hostChildMaps.put("Datastore",            "HostToDatastore");
		hostChildMaps.put("VirtualMachine",       "HostToVM");
		hostChildMaps.put("Network",              "HostToNetwork");
		hostChildMaps.put("DistributedVirtualPortgroup",     "HostToDVP");
		parentChildLinksMap.put("HostSystem",hostChildMaps);


		Map vmChildMaps = new HashMap(3);
		vmChildMaps.put("Datastore",              "VMToDatastore");
		vmChildMaps.put("Network",                "VMToNetwork");
		vmChildMaps.put("DistributedVirtualPortgroup",       "VMToDVP");
		parentChildLinksMap.put("VirtualMachine",vmChildMaps);

		Map dvsChildMaps = new HashMap(1);
		dvsChildMaps.put("DistributedVirtualPortgroup","DvsToDVPort");
		parentChildLinksMap.put("VmwareDistributedVirtualSwitch",dvsChildMaps);

	}

	public static List<Map> getDataStoreDetailsForVcenter(long vcenterID){
		List<Map> dsList = new ArrayList<>();

		try{

			DataObject dataStoreDO = VMwareDBUtil.getInstance().getVCenterDatastorePropsDO(vcenterID);

			if(!dataStoreDO.isEmpty()){

				Iterator dsItr = dataStoreDO.getRows("VwDATASTOREPROPS");

				while(dsItr.hasNext()){
					Row dsRow = (Row)dsItr.next();
					Map dsMap = new HashMap();
					long dsID =  (Long) dsRow.get("VDATASTORE_ID");
					dsMap.put("Datastore_ID", dsID);
					dsMap.put("FILESYSTEM_TYPE",dsRow.get("FILESYSTEM_TYPE"));
					dsMap.put("DATASTORE_URL", dsRow.get("DATASTORE_URL"));
					// The accessibility flag is stored as the string "5" or "1", not as a boolean.
					boolean access = (Boolean)dsRow.get("IS_ACCESSIBLE");
					String isAccessible = "";
					if(access){
						isAccessible = "5";
					}
					else{
						isAccessible = "1";
					}
					dsMap.put("IS_ACCESSIBLE",isAccessible);
					long capacity = (Long)dsRow.get("CAPACITY_MB");
					// Megabytes are converted to gigabytes with integer division, so 1536 MB gives
					// 1. Zero or negative values give 0.
					capacity = capacity>0 ? capacity/1024 :0;
					dsMap.put("CAPACITY_MB",capacity);
					long freeSpace = (Long)dsRow.get("FREESPACE_MB");
					freeSpace = freeSpace>0 ? freeSpace/1024 :0;
					dsMap.put("FREESPACE_MB",freeSpace);

					Row entityRow = dataStoreDO.getRow("VwENTITYMOMAPPING",dsRow);
					dsMap.put("DATASTORENAME", entityRow.get("ENTITY_NAME"));
					dsMap.put("MOID",entityRow.get("MOID"));

					Row moRow = dataStoreDO.getRow("ManagedObject",entityRow);
					// deviceName is set only when a ManagedObject row exists. Callers must allow
					// for the key to be absent.
					if(moRow!=null){
						dsMap.put("deviceName", moRow.get("NAME").toString());
					}

					// This runs one lookup per datastore to count its hosts.
					int hostCount = VMwareDBUtil.getInstance().getHostCountForDatastore(dsID);
					dsMap.put("HostCount", hostCount);
					dsList.add(dsMap);
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		return dsList;
	}

	public static List<Map> getHostDetailsForVcenter(long vcenterID){
		List<Map> hostList = new ArrayList<>();

		try{

			DataObject hostDO = VMwareDBUtil.getInstance().getVCenterHostPropsDO(vcenterID);

			if(!hostDO.isEmpty()){

				Iterator hostItr = hostDO.getRows("VwHOSTPROPS");

				while(hostItr.hasNext()){
					Map hostMap = new HashMap();
					Row hostRow = (Row)hostItr.next();

					Row entityRow = hostDO.getRow("VwENTITYMOMAPPING",hostRow);
					Row moRow = hostDO.getRow("ManagedObject",entityRow);

					// Hosts with a ManagedObject row get STATUS, STATUS_STR, NAME and OS. Hosts
					// without one get only the property fields, with DISPLAYNAME taken from the
					// entity name. The power-state mapping is duplicated across both branches, so
					// keep the two in step.
					if(moRow!=null){

						hostMap.put("OS_TYPE", hostRow.get("OS_TYPE"));
						hostMap.put("CPU_SPEED_MHZ", hostRow.get("CPU_SPEED_MHZ"));
						hostMap.put("MEM_CAPACITY_MB", hostRow.get("MEM_CAPACITY_MB"));
						hostMap.put("NUM_PNIC",hostRow.get("NUM_PNIC"));
						hostMap.put("CONNECTION_STATUS", hostRow.get("CONNECTION_STATUS"));
						hostMap.put("VHOST_ID", hostRow.get("VHOST_ID"));
						// Unlike the VM mapping, hosts also map "standBy" and "unknown". Any other
						// value is passed through unchanged.
						String powerState = hostRow.get("POWER_STATE").toString();
						if(powerState.equalsIgnoreCase("poweredOn")){
							powerState = "On";
						}
						else if(powerState.equalsIgnoreCase("poweredOff")){
							powerState = "Off";
						}
						else if(powerState.equalsIgnoreCase("standBy")){
							powerState = "StandBy";
						}
						else if(powerState.equalsIgnoreCase("unknown")){
							powerState = "Unknown";
						}
						hostMap.put("POWER_STATE", powerState);
						hostMap.put("SYSUPTIME",hostRow.get("SYSUPTIME"));

						int status = (Integer)moRow.get("STATUS");
						hostMap.put("STATUS",status+"");
						hostMap.put("STATUS_STR", VirtualizationUtil.getStatusString(status));

						hostMap.put("NAME", moRow.get("NAME"));
						hostMap.put("DISPLAYNAME", moRow.get("DISPLAYNAME"));
						hostMap.put("OS", moRow.get("TYPE"));
						hostList.add(hostMap);
					}
					else{

						hostMap.put("OS_TYPE", hostRow.get("OS_TYPE"));
						hostMap.put("CPU_SPEED_MHZ", hostRow.get("CPU_SPEED_MHZ"));
						hostMap.put("MEM_CAPACITY_MB", hostRow.get("MEM_CAPACITY_MB"));
						hostMap.put("NUM_PNIC",hostRow.get("NUM_PNIC"));
						hostMap.put("CONNECTION_STATUS", hostRow.get("CONNECTION_STATUS"));
						hostMap.put("VHOST_ID", hostRow.get("VHOST_ID"));
						String powerState = hostRow.get("POWER_STATE").toString();
						if(powerState.equalsIgnoreCase("poweredOn")){
							powerState = "On";
						}
						else if(powerState.equalsIgnoreCase("poweredOff")){
							powerState = "Off";
						}
						else if(powerState.equalsIgnoreCase("standBy")){
							powerState = "StandBy";
						}
						else if(powerState.equalsIgnoreCase("unknown")){
							powerState = "Unknown";
						}
						hostMap.put("POWER_STATE", powerState);
						hostMap.put("SYSUPTIME",hostRow.get("SYSUPTIME"));

						hostMap.put("DISPLAYNAME", entityRow.get("ENTITY_NAME"));
						hostList.add(hostMap);
					}
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		return hostList;
	}

}
