package com.calvodex.opmanager.virtual.vmware.util;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds plain maps and lists of display values for VMware hosts, VMs, clusters, datacenters and
 * NICs. Every method catches any exception, prints its stack trace and returns whatever it has
 * collected so far, so a caller may get a partly filled map or list instead of an error.
 */
public class VMwareUtil
{
	/**
	 * Looks up a host by its MO name. Unlike the MOID overload, this one always adds the vCenter
	 * names when a vCenter row exists, without any standalone-host check.
	 */
	public static Map getHostDetails(String moName)
	{
		Map hostMap = new HashMap();

		try
		{
			DataObject hostDO = VMwareDBUtil.getHostSystemMODO(moName);

			if(!hostDO.isEmpty()){

				Row entityRow = hostDO.getRow("VwENTITYMOMAPPING");
				Row hostRow = hostDO.getRow("VwHOSTPROPS",entityRow);

				if(hostRow != null)
				{
					long hostID = (Long)hostRow.get("VHOST_ID");
					hostMap.put("UUID", hostRow.get("UUID"));
					hostMap.put("VENDOR_NAME", hostRow.get("VENDOR_NAME"));
					hostMap.put("BUILD_INFO", hostRow.get("BUILD_INFO"));
					hostMap.put("OS_TYPE", hostRow.get("OS_TYPE"));
					hostMap.put("HARDWARE_VENDOR", hostRow.get("HARDWARE_VENDOR"));

					String cpuModel = hostRow.get("CPU_MODEL").toString();
					hostMap.put("CPU_MODEL", cpuModel);
					// Takes the text after the last '@' in the model string. If there is no '@',
					// lastIndexOf returns -1, so substring(0) keeps the whole model. For example,
					// 8 cores and a model ending in "@ 2.40GHz" give "8 x  2.40GHz", with the
					// space after '@' kept.
					int len = cpuModel.lastIndexOf("@");
					hostMap.put("CPU_CORES",((Integer)hostRow.get("CPU_CORES") + " x "+cpuModel.substring(len+1)));

					hostMap.put("HARDWARE_MODEL", hostRow.get("HARDWARE_MODEL"));
					hostMap.put("CPU_SPEED_MHZ", hostRow.get("CPU_SPEED_MHZ"));
					hostMap.put("CPU_PACKAGES", hostRow.get("CPU_PACKAGES"));
					hostMap.put("CPU_THREADS", hostRow.get("CPU_THREADS"));

					long memCapacity = (Long)hostRow.get("MEM_CAPACITY_MB");
					// Integer division truncates the value. For example, 1536 MB becomes "1 GB "
					// and 1023 MB stays "1023 MB". The GB form ends with a trailing space that the
					// MB form does not have.
					hostMap.put("MEM_CAPACITY_MB",memCapacity > 1023 ? (memCapacity/1024)+" GB " : memCapacity+" MB");

					hostMap.put("NUM_PNIC", hostRow.get("NUM_PNIC"));
					hostMap.put("NUM_HBA", hostRow.get("NUM_HBA"));
					hostMap.put("CONNECTION_STATUS", hostRow.get("CONNECTION_STATUS"));
					hostMap.put("LASTUPDATEDTIME", hostRow.get("LASTUPDATEDTIME"));
					hostMap.put("ENTITYNAME", entityRow.get("ENTITY_NAME"));

					// toString throws if POWER_STATE is null, which ends the method with the keys
					// gathered so far. Values that match none of the four cases are stored
					// unchanged.
					String powerState = hostRow.get("POWER_STATE").toString();
					if(powerState.equalsIgnoreCase("poweredOn")){
						powerState = "On";
					}else if(powerState.equalsIgnoreCase("poweredOff")){
						powerState = "Off";
					}else if(powerState.equalsIgnoreCase("standBy")){
						powerState = "StandBy";
					}else if(powerState.equalsIgnoreCase("unknown")){
						powerState = "Unknown";
					}
					hostMap.put("POWER_STATE", powerState);
					hostMap.put("MAINTENANCE_MODE", hostRow.get("MAINTENANCE_MODE"));
					hostMap.put("SYSUPTIME", hostRow.get("SYSUPTIME"));

					int vmsCount = VMwareDBUtil.getInstance().getVMsCountForHost(hostID);
					hostMap.put("TotalVms", vmsCount);

					int datastoreCount = VMwareDBUtil.getInstance().getDatastoreCountForHost(hostID);
					hostMap.put("TotalDataStores", datastoreCount);

					long vcenterID = (Long)hostRow.get("VCENTER_ID");

					DataObject vcenterDO = VMwareDBUtil.getInstance().getVCenterMOPropsDO(vcenterID);
					if(!vcenterDO.isEmpty()){

						Row vcenterRow = vcenterDO.getRow("VwVCENTERPROPS");
						Row moRow = vcenterDO.getRow("ManagedObject",vcenterRow);

						hostMap.put("VCENTERNAME", moRow.get("NAME"));
						hostMap.put("VCENTERDISPLAYNAME", moRow.get("DISPLAYNAME"));

					}
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}

		return hostMap;
	}

	/**
	 * Looks up a host by its MOID. The map fields match the name-based overload, apart from the
	 * standalone-host handling below.
	 */
	public static Map getHostDetails(long moID)
	{
		Map hostMap = new HashMap();

		try
		{
			DataObject hostDO = VMwareDBUtil.getHostSystemDetails(moID);

			if(!hostDO.isEmpty()){

				Row entityRow = hostDO.getRow("VwENTITYMOMAPPING");
				Row hostRow = hostDO.getRow("VwHOSTPROPS",entityRow);

				if(hostRow != null)
				{
					long hostID = (Long)hostRow.get("VHOST_ID");
					// VCENTER_ID is read before any map entries are added. An unboxing failure on
					// a null value here therefore returns an empty map rather than a partial one.
					long vcenterID = (Long)hostRow.get("VCENTER_ID");

					hostMap.put("UUID", hostRow.get("UUID"));
					hostMap.put("VENDOR_NAME", hostRow.get("VENDOR_NAME"));
					hostMap.put("BUILD_INFO", hostRow.get("BUILD_INFO"));
					hostMap.put("OS_TYPE", hostRow.get("OS_TYPE"));
					hostMap.put("HARDWARE_VENDOR", hostRow.get("HARDWARE_VENDOR"));

					String cpuModel = hostRow.get("CPU_MODEL").toString();
					hostMap.put("CPU_MODEL", cpuModel);
					int len = cpuModel.lastIndexOf("@");
					hostMap.put("CPU_CORES",((Integer)hostRow.get("CPU_CORES") + " x "+cpuModel.substring(len+1)));

					hostMap.put("HARDWARE_MODEL", hostRow.get("HARDWARE_MODEL"));
					hostMap.put("CPU_SPEED_MHZ", hostRow.get("CPU_SPEED_MHZ"));
					hostMap.put("CPU_PACKAGES", hostRow.get("CPU_PACKAGES"));
					hostMap.put("CPU_THREADS", hostRow.get("CPU_THREADS"));

					long memCapacity = (Long)hostRow.get("MEM_CAPACITY_MB");
					hostMap.put("MEM_CAPACITY_MB",memCapacity > 1023 ? (memCapacity/1024)+" GB " : memCapacity+" MB");

					hostMap.put("NUM_PNIC", hostRow.get("NUM_PNIC"));
					hostMap.put("NUM_HBA", hostRow.get("NUM_HBA"));
					hostMap.put("CONNECTION_STATUS", hostRow.get("CONNECTION_STATUS"));
					hostMap.put("LASTUPDATEDTIME", hostRow.get("LASTUPDATEDTIME"));
					hostMap.put("ENTITYNAME", entityRow.get("ENTITY_NAME"));

					String powerState = hostRow.get("POWER_STATE").toString();
					if(powerState.equalsIgnoreCase("poweredOn")){
						powerState = "On";
					}else if(powerState.equalsIgnoreCase("poweredOff")){
						powerState = "Off";
					}else if(powerState.equalsIgnoreCase("standBy")){
						powerState = "StandBy";
					}else if(powerState.equalsIgnoreCase("unknown")){
						powerState = "Unknown";
					}
					hostMap.put("POWER_STATE", powerState);
					hostMap.put("MAINTENANCE_MODE", hostRow.get("MAINTENANCE_MODE"));
					hostMap.put("SYSUPTIME", hostRow.get("SYSUPTIME"));

					int vmsCount = VMwareDBUtil.getInstance().getVMsCountForHost(hostID);
					hostMap.put("TotalVms", vmsCount);

					int datastoreCount = VMwareDBUtil.getInstance().getDatastoreCountForHost(hostID);
					hostMap.put("TotalDataStores", datastoreCount);

					DataObject vcenterDO = VMwareDBUtil.getInstance().getVCenterMOPropsDO(vcenterID);
					if(!vcenterDO.isEmpty()){
						Row vcenterRow = vcenterDO.getRow("VwVCENTERPROPS");
						Row moRow = vcenterDO.getRow("ManagedObject",vcenterRow);
						long vcMoid = (Long)moRow.get("MOID");
						// The vCenter row's MOID equals the host's own MOID when the host is
						// standalone. In that case the vCenter name keys are left out, so callers
						// must allow VCENTERNAME to be missing.
						if(vcMoid != moID ){  // for standalone host
							hostMap.put("VCENTERNAME", moRow.get("NAME"));
							hostMap.put("VCENTERDISPLAYNAME", moRow.get("DISPLAYNAME"));
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return hostMap;
	}

	public static Map getVMDetails(long moID){

		Map vmMap = new HashMap();
		try
		{
			DataObject moDO = VMwareDBUtil.getVirtualMachineMODO(moID);

			if(!moDO.isEmpty()){

				Row entityRow = moDO.getRow("VwENTITYMOMAPPING");
				Row vmRow = moDO.getRow("VwVMProps",entityRow);

				if(vmRow != null){

					long vmID = (Long)vmRow.get("VM_ID");
					long hostID = (Long)vmRow.get("VHOST_ID");

					vmMap.put("UUID", vmRow.get("UUID"));
					vmMap.put("INSTANCE_UUID",vmRow.get("INSTANCE_UUID"));
					vmMap.put("PATH_NAME",vmRow.get("PATH_NAME"));
					vmMap.put("OS_NAME", vmRow.get("OS_NAME"));
					vmMap.put("TOOLS_VERSION", vmRow.get("TOOLS_VERSION"));
					vmMap.put("NUM_VCPU",vmRow.get("NUM_VCPU"));
					vmMap.put("NUM_VDISK",vmRow.get("NUM_VDISK"));
					vmMap.put("NUM_ETHERNET",vmRow.get("NUM_ETHERNET"));

					// Only poweredOn, poweredOff and suspended are renamed. Any other state is
					// stored as read.
					String powerState = vmRow.get("VM_POWERSTATE").toString();
					if(powerState.equalsIgnoreCase("poweredOn")){
						powerState = "On";
					}else if(powerState.equalsIgnoreCase("poweredOff")){
						powerState = "Off";
					}else if(powerState.equalsIgnoreCase("suspended")){
						powerState = "Suspended";
					}
					vmMap.put("VM_POWERSTATE",powerState);
					vmMap.put("VM_CONNECTIONSTATE", vmRow.get("VM_CONNECTIONSTATE"));

					vmMap.put("MAX_CPU_MHZ", vmRow.get("MAX_CPU_MHZ"));
					vmMap.put("MAX_MEMORY_MB",vmRow.get("MAX_MEMORY_MB"));
					vmMap.put("MEM_OVERHEAD_MB", vmRow.get("MEM_OVERHEAD_MB"));

					// MEMORY_MB is unboxed as Integer, while the host method reads memory as Long.
					// Casting to the wrong boxed type throws ClassCastException. 2048 gives "2 GB
					// ".
					int memory = (Integer)vmRow.get("MEMORY_MB");
					vmMap.put("MEMORY_MB",memory > 1023 ? (memory/1024)+" GB " : memory+" MB");

					vmMap.put("VM_BOOTUPTIME", vmRow.get("VM_BOOTUPTIME"));
					vmMap.put("LASTUPDATEDTIME", vmRow.get("LASTUPDATEDTIME"));
					vmMap.put("ENTITYNAME", entityRow.get("ENTITY_NAME"));

					DataObject hostDO = VMwareDBUtil.getHostSystemDO(hostID);
					// If the host has no ManagedObject row or no NAME, the entity name is used for
					// both the name and the display name.
					Row hostRow = hostDO.getRow("ManagedObject");

					if(hostRow!=null && hostRow.get("NAME")!=null)
					{
						vmMap.put("HOSTNAME", hostRow.get("NAME"));
						vmMap.put("HOSTDISPLAYNAME", hostRow.get("DISPLAYNAME"));
					}
					else
					{
						Row hostERow = hostDO.getRow("VwENTITYMOMAPPING");
						vmMap.put("HOSTNAME", hostERow.get("ENTITY_NAME"));
						vmMap.put("HOSTDISPLAYNAME", hostERow.get("ENTITY_NAME"));
					}

					DataObject vcenterDO = VMwareDBUtil.getInstance().getEntityvCenterDO(vmID);
					Row vcenterRow = vcenterDO.getRow("VwVCENTERPROPS");
					Row vcenterMORow = vcenterDO.getRow("ManagedObject",vcenterRow);

					// If the VM's host name matches the vCenter name, the vCenter keys are left
					// out. This comparison calls equals on the HOSTNAME value, so a null host name
					// throws and the map is returned without the vCenter keys.
					if(!vmMap.get("HOSTNAME").equals(vcenterMORow.get("NAME"))){
						vmMap.put("VCENTERNAME",vcenterMORow.get("NAME"));
						vmMap.put("VCENTERDISPLAYNAME",vcenterMORow.get("DISPLAYNAME"));
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return vmMap;
	}

	/**
	 * Builds one map per cluster entity row under the given vCenter. A missing VwCLUSTERPROPS row
	 * makes get fail, which stops the loop and returns only the clusters already added.
	 */
	public static List<Map> getClusterDetails(long vcenterMOID){

		List<Map> clusterList = new ArrayList<Map>();

		try{
			DataObject clusterDO = VMwareDBUtil.getClusterDO(vcenterMOID);

			Iterator clusterItr = clusterDO.getRows("VwENTITYMOMAPPING");

			while(clusterItr.hasNext()){

				Map clusterMap = new HashMap();

				Row entityRow = (Row)clusterItr.next();
				Row clusterRow  = clusterDO.getRow("VwCLUSTERPROPS",entityRow);

				clusterMap.put("ENTITY_NAME", entityRow.get("ENTITY_NAME"));
				clusterMap.put("NO_OF_HOSTS", clusterRow.get("NO_OF_HOSTS"));
				clusterMap.put("NO_OF_DATASTORES", clusterRow.get("NO_OF_DATASTORES"));
				clusterMap.put("NO_OF_NETWORKS", clusterRow.get("NO_OF_NETWORKS"));
				clusterMap.put("TOTAL_CPU_GHZ", clusterRow.get("TOTAL_CPU_GHZ"));
				clusterMap.put("TOTAL_MEMORY_GB", clusterRow.get("TOTAL_MEMORY_GB"));
				clusterMap.put("EFFECTIVE_CPU", clusterRow.get("EFFECTIVE_CPU"));
				clusterMap.put("EFFECTIVE_MEMORY", clusterRow.get("EFFECTIVE_MEMORY"));
				clusterMap.put("DRS_ENABLED", clusterRow.get("DRS_ENABLED"));
				clusterMap.put("DAS_ENABLED", clusterRow.get("DAS_ENABLED"));

				// Maps vSphere status colours to severity numbers: green is 5, yellow is 3, red is
				// 1 and gray is 7. The label is the localized severity name. Any other colour
				// leaves both STATUS and STATUS_STR as empty strings.
				String status = clusterRow.get("STATUS").toString();
				String statusStr = "";
				String statusNum = "";
				if (status.equalsIgnoreCase("green"))
				{
					statusStr = NmsUtil.GetString(SeverityInfo.getInstance().getName(5));
					statusNum = "5";
				}
				else if (status.equalsIgnoreCase("yellow"))
				{
					statusStr = NmsUtil.GetString(SeverityInfo.getInstance().getName(3));
					statusNum = "3";
				}
				else if (status.equalsIgnoreCase("red"))
				{
					statusStr = NmsUtil.GetString(SeverityInfo.getInstance().getName(1));
					statusNum = "1";
				}
				else if (status.equalsIgnoreCase("gray"))
				{
					statusStr = NmsUtil.GetString(SeverityInfo.getInstance().getName(7));
					statusNum = "7";
				}
				clusterMap.put("STATUS", statusNum);
				clusterMap.put("STATUS_STR", statusStr);

				clusterList.add(clusterMap);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return clusterList;
	}

	/**
	 * Works the same way as getClusterDetails, but reads datacenter rows. It uses the same
	 * colour-to-severity mapping.
	 */
	public static List<Map> getDataCenterDetails(long vcenterMOID){

		List<Map> dcList = new ArrayList<Map>();

		try{
			DataObject dcDO = VMwareDBUtil.getDataCenterDO(vcenterMOID);

			Iterator dcItr = dcDO.getRows("VwENTITYMOMAPPING");
			while(dcItr.hasNext()){

				Row entityRow = (Row)dcItr.next();
				Row DCRow = dcDO.getRow("VwDATACENTERPROPS",entityRow);

				Map dcMap = new HashMap();

				dcMap.put("ENTITY_NAME",entityRow.get("ENTITY_NAME"));
				dcMap.put("NO_OF_DATASTORES",DCRow.get("NO_OF_DATASTORES"));
				dcMap.put("NO_OF_NETWORKS", DCRow.get("NO_OF_NETWORKS"));

				String status = DCRow.get("STATUS").toString();
				String statusStr = "";
				String statusNum = "";
				if (status.equalsIgnoreCase("green"))
				{
					statusNum = "5";
					statusStr = NmsUtil.GetString(SeverityInfo.getInstance().getName(5));
				}
				else if (status.equalsIgnoreCase("yellow"))
				{
					statusNum = "3";
					statusStr = NmsUtil.GetString(SeverityInfo.getInstance().getName(3));
				}
				else if (status.equalsIgnoreCase("red"))
				{
					statusNum = "1";
					statusStr = NmsUtil.GetString(SeverityInfo.getInstance().getName(1));
				}
				else if (status.equalsIgnoreCase("gray"))
				{
					statusNum = "7";
					statusStr = NmsUtil.GetString(SeverityInfo.getInstance().getName(7));
				}
				dcMap.put("STATUS", statusNum);
				dcMap.put("STATUS_STR", statusStr);

				dcList.add(dcMap);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return dcList;
	}

	public static List<Map> getVNicDetailsForVMware(String moName){

		List<Map> vnicList = new ArrayList<Map>();

		try{

			DataObject vnicDO = VMwareDBUtil.getInstance().getVMNicPropsDO(moName);

			if(!vnicDO.isEmpty()){

				Iterator vnicItr = vnicDO.getRows("VwVMNicProps");
				while(vnicItr.hasNext()){

					Row vnicRow = (Row)vnicItr.next();
					Map vnicMap = new HashMap();

					// The NIC id is read but never put in the map.
					long vmNicID = (Long)vnicRow.get("VMNIC_ID");
					vnicMap.put("VMNIC_NAME", vnicRow.get("VMNIC_ENTITYNAME"));
					vnicMap.put("VMNIC_MAC", vnicRow.get("VMNIC_MAC"));

					// Unboxing throws if CONNECT_STATUS is null. Connected maps to severity 5 and
					// disconnected to 1, and the colour comes from those severities.
					boolean status = (Boolean)vnicRow.get("CONNECT_STATUS");
					String statusStr = "";
					String statusNum = "";
					if(status){
						statusStr = OpManagerObject.getStatusColor(5);
						statusNum = "5";
					}else{
						statusStr = OpManagerObject.getStatusColor(1);
						statusNum = "1";
					}
					vnicMap.put("CONNECT_STATUS", statusNum);
					vnicMap.put("CONNECT_STATUS_STR", statusStr);
					vnicMap.put("NETWORK_NAME", vnicRow.get("NETWORK_NAME"));

					// toString throws if IPADDRESSES is null. That ends the loop and leaves only
					// the NICs already added.
					String ipaddress = vnicRow.get("IPADDRESSES").toString();
					vnicMap.put("IPADDRESSES", ipaddress);
					vnicList.add(vnicMap);
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		return vnicList;
	}

	public static List<Map> getHostNicDetails(String moName){

		List<Map> nicList = new ArrayList<Map>();

		try{

			DataObject hostDO = VMwareDBUtil.getInstance().getHostNicDO(moName);

			if(!hostDO.isEmpty()){

				Iterator nicItr = hostDO.getRows("VwPhysicalNicProps");

				while(nicItr.hasNext()){

					Row nicRow = (Row)nicItr.next();
					Map nicMap = new HashMap();

					nicMap.put("NICNAME", nicRow.get("UPLINK_NAME"));
					nicMap.put("MAC_ADDRESS", nicRow.get("MAC_ADDRESS"));
					nicMap.put("UPLINK_DRIVER", nicRow.get("UPLINK_DRIVER"));
					nicMap.put("NIC_IPADDRESS", nicRow.get("NIC_IPADDRESS"));
					nicMap.put("NIC_SUBNET", nicRow.get("NIC_SUBNET"));
					nicMap.put("LINK_SPEED", nicRow.get("LINK_SPEED"));
					nicMap.put("FULL_DUPLEX", nicRow.get("FULL_DUPLEX"));

					boolean status = (Boolean)nicRow.get("CONNECT_STATUS");
					String statusStr = "";
					String statusNum = "";
					if(status){
						statusNum = "5";
						statusStr =OpManagerObject.getStatusColor(5);
					}else{
						statusNum = "1";
						statusStr =OpManagerObject.getStatusColor(1);
					}
					nicMap.put("CONNECT_STATUS", statusNum);
					// The key here is CONNECT_STATUS_STRING, while the VM NIC list uses
					// CONNECT_STATUS_STR.
					nicMap.put("CONNECT_STATUS_STRING", statusStr);

					nicList.add(nicMap);
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		return nicList;
	}

}
