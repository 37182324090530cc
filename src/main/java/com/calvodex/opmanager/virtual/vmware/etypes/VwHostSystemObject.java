/*
 * Turns a vSphere HostSystem managed entity into plain maps and lists that the getters expose.
 * setMObjectProperties, run by the entity constructor, first copies the hardware, product and
 * runtime summary into configProps. It then fills the network, CPU-package and storage fields
 * through the private helpers. The storage pass runs in a fixed order: the HBA and SCSI topology
 * steps build lookup maps, and the multipath step joins them to name each path as
 * device:target:lun. Each collection field holds an immutable empty collection until its section
 * is found, so the getters do not return null for them.
 */
package com.calvodex.opmanager.virtual.vmware.etypes;

import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.HostBlockAdapterTargetTransport;
import com.vmware.vim25.HostConfigSummary;
import com.vmware.vim25.HostCpuPackage;
import com.vmware.vim25.HostDiskDimensionsLba;
import com.vmware.vim25.HostFibreChannelHba;
import com.vmware.vim25.HostFibreChannelTargetTransport;
import com.vmware.vim25.HostHardwareSummary;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.HostInternetScsiTargetTransport;
import com.vmware.vim25.HostIpConfig;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.HostMultipathInfo;
import com.vmware.vim25.HostMultipathInfoLogicalUnit;
import com.vmware.vim25.HostMultipathInfoPath;
import com.vmware.vim25.HostNetworkInfo;
import com.vmware.vim25.HostParallelScsiHba;
import com.vmware.vim25.HostParallelScsiTargetTransport;
import com.vmware.vim25.HostPortGroup;
import com.vmware.vim25.HostPortGroupPort;
import com.vmware.vim25.HostPortGroupSpec;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostScsiDisk;
import com.vmware.vim25.HostScsiTopology;
import com.vmware.vim25.HostScsiTopologyInterface;
import com.vmware.vim25.HostScsiTopologyLun;
import com.vmware.vim25.HostScsiTopologyTarget;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.HostTargetTransport;
import com.vmware.vim25.HostVirtualSwitch;
import com.vmware.vim25.PhysicalNic;
import com.vmware.vim25.PhysicalNicLinkInfo;
import com.vmware.vim25.PhysicalNicSpec;
import com.vmware.vim25.ScsiLun;
import com.vmware.vim25.mo.HostNetworkSystem;
import com.vmware.vim25.mo.HostStorageSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VwHostSystemObject extends VwEntityObject
{
  
    private String dnsName = null;
    private String hostUuid = null;
    /**
     * Keyed by NIC device name, each value a map of that NIC's properties. Like the other
     * collection fields, this is replaced with a new HashMap or ArrayList only when the host
     * reports the matching data.
     */
    private Map pnicsInfo = Collections.EMPTY_MAP;
    private Map switchInfo = Collections.EMPTY_MAP;
    private Map portGroupsInfo = Collections.EMPTY_MAP;
    private Map hbaInfo = Collections.EMPTY_MAP;
    private Map scsiLunInfo = Collections.EMPTY_MAP;
    private List multiPathInfo = Collections.EMPTY_LIST;
    /**
     * Path canonical names already added to multiPathInfo, used to drop repeats. It is swapped for
     * an ArrayList on first use because the empty default cannot be added to.
     */
    private List<String> uptdPathCanNames = Collections.EMPTY_LIST;
    private List targetInfo = Collections.EMPTY_LIST;
    private List cpuInfo = Collections.EMPTY_LIST;

    /**
     * Leaves every field at its default; setMObjectProperties is not called here.
     */
    public VwHostSystemObject()
    {
    }
    
    public VwHostSystemObject(ManagedEntity mEntity)
    {
	super(mEntity);
	setMObjectProperties(mEntity);
    }

    /**
     * Casts to HostSystem, so any other entity type throws ClassCastException. configProps is
     * reset first. If the summary, hardware summary or uuid is missing, the method returns with
     * configProps empty and collects no network, CPU or storage data. The config, product and
     * runtime parts are read without null checks, so failures there reach the caller. Only the
     * network and storage sections are guarded by try/catch.
     */
    @Override
    public void setMObjectProperties(ManagedEntity mEntity)
    {
	HostSystem hostEntity = (HostSystem)mEntity;
	this.configProps = new HashMap();
	HostListSummary hostSummary = hostEntity.getSummary();
	if(hostSummary==null) return;
	HostHardwareSummary hardwareSummary = hostSummary.getHardware();
	if(hardwareSummary == null ) return;
	if(hardwareSummary.getUuid() == null) return;
	this.configProps.put("uuid",hardwareSummary.getUuid());	
	this.hostUuid = hardwareSummary.getUuid();
	this.configProps.put("hwModel",hardwareSummary.getModel());
	this.configProps.put("hwVendor",hardwareSummary.getVendor());
	this.configProps.put("cpuModel",hardwareSummary.getCpuModel());
	this.configProps.put("cpuMhz",hardwareSummary.getCpuMhz());
	this.configProps.put("numCpuPkgs",new Integer(hardwareSummary.getNumCpuPkgs()));
	this.configProps.put("cpuThreads",new Integer(hardwareSummary.getNumCpuThreads()));
	this.configProps.put("cpuCores",new Integer(hardwareSummary.getNumCpuCores()));
	this.configProps.put("numNics",hardwareSummary.getNumNics());
	this.configProps.put("numHBAs",hardwareSummary.getNumHBAs());
	Long memSize = hardwareSummary.getMemorySize();
	if(memSize!=null)
	this.configProps.put("memorySize",Math.round( memSize.longValue()/(1024.0*1024.0) ));
	HostConfigSummary configSummary = hostSummary.getConfig();
	AboutInfo abtInfo = configSummary.getProduct();
	this.configProps.put("buildInfo",abtInfo.getFullName());        
	this.configProps.put("osType",abtInfo.getOsType());        
	this.configProps.put("vendor",abtInfo.getVendor());        
	this.configProps.put("productVersion",abtInfo.getVersion());                
	HostRuntimeInfo runtimeInfo = hostSummary.getRuntime();
	Calendar hsBootTime = runtimeInfo.getBootTime();
	if(hsBootTime!=null)
	this.configProps.put("bootTime",new Timestamp(hsBootTime.getTimeInMillis()));
	this.configProps.put("maintenanceMode",runtimeInfo.isInMaintenanceMode());	
	// Power and connection states are stored as enum constant names, not the enum objects.
	this.configProps.put("powerState",runtimeInfo.getPowerState().name());
	this.configProps.put("connectionState",runtimeInfo.getConnectionState().name());
	try
	{	    
	   HostNetworkSystem networkSys = hostEntity.getHostNetworkSystem();
	   if( networkSys !=null )
	   {    
	       // dnsName is the entity's name and is set only when a network system is available, so
	       // it stays null otherwise.
	       this.dnsName=hostEntity.getName();
	       this.configProps.put("fullDNSName",dnsName);
	       getHostNetworkDetails(networkSys.getNetworkInfo());
	   }
	   VirtualLogger.printLog(1,"::HostSystem Detail :" +hostEntity.getName()+"\n:configProps:"+this.configProps);
	}
	catch(Exception e)
	{
	    e.printStackTrace();
	}
	
	// The CPU step sits outside any try, so an exception here propagates to the caller.
	if(hostEntity.getHardware()!=null)
	getHostCPUDetails(hostEntity.getHardware().getCpuPkg());
	
	//storage info
	try
	{
	    // Any exception in the storage pass, including a missing storage system, is printed and
	    // swallowed. Fields the helper already replaced before the failure keep their new
	    // contents.
	    HostStorageSystem hostStorSys = hostEntity.getHostStorageSystem();
	    HostStorageDeviceInfo storageDevInfo = hostStorSys.getStorageDeviceInfo();
	    getHostStorageDeviceDetails(storageDevInfo);
	}
	catch(Exception e)
	{
	    e.printStackTrace();
	}
    }
    
    /**
     * Builds one map per CPU package, in array order, replacing cpuInfo. A null array leaves
     * cpuInfo untouched.
     */
    private void getHostCPUDetails(HostCpuPackage[] cpuPkgs)
    {
	if(cpuPkgs==null) return;
	cpuInfo = new ArrayList(cpuPkgs.length);
	for(int k=0; k<cpuPkgs.length; k++)
	{
	    Map cpuPkgData = new HashMap(5);
	    HostCpuPackage cpuPackage = cpuPkgs[k];
	    cpuPkgData.put("index",new Integer(cpuPackage.getIndex()));
	    cpuPkgData.put("vendor",cpuPackage.getVendor());
	    cpuPkgData.put("cpuSpeed",cpuPackage.getHz()); //Hz
	    cpuPkgData.put("busSpeed",cpuPackage.getBusHz())	;
	    cpuPkgData.put("description",cpuPackage.getDescription());
	    
	    // noOfThreads is the length of the thread id array, or 0 when the array is absent.
	    short[] threadIds = cpuPackage.getThreadId();
	    if(threadIds!=null)
		cpuPkgData.put("noOfThreads",threadIds.length);
	    else
		cpuPkgData.put("noOfThreads",0);
	    cpuInfo.add(cpuPkgData);
	}
    }

    /**
     * Handles three independent sections: physical NICs, port groups and virtual switches. Each
     * field is replaced only when its array is non-null. netInfo itself must be non-null.
     */
    private void getHostNetworkDetails(HostNetworkInfo netInfo)
    {
	
	//pNIC
	PhysicalNic[] pnicInfo = netInfo.getPnic();
	if(pnicInfo!=null)
	{	    
	    this.pnicsInfo = new HashMap(pnicInfo.length);
	    for(int k=0; k<pnicInfo.length; k++)
	    {
		Map pnicData = new HashMap(8);
		PhysicalNic pnic = pnicInfo[k];
		pnicData.put("device",pnic.getDevice());
		pnicData.put("mac",pnic.getMac());
		pnicData.put("driver",pnic.getDriver());
		// connectStatus and linkDuplex default to false. A NIC counts as connected only when link
		// speed info is present, and only then are linkSpeed, IP address and subnet mask recorded.
		pnicData.put("connectStatus",Boolean.FALSE);
		pnicData.put("linkDuplex",Boolean.FALSE);
		PhysicalNicLinkInfo linkInfo = pnic.getLinkSpeed();
		if(linkInfo!=null)
		{
		    pnicData.put("linkSpeed",linkInfo.getSpeedMb());
		    pnicData.put("connectStatus",Boolean.TRUE);
		    pnicData.put("linkDuplex",linkInfo.isDuplex());
		    PhysicalNicSpec nicSpec = pnic.getSpec();
		    HostIpConfig ipConfig = nicSpec.getIp();
		    pnicData.put("ipAddress",ipConfig.getIpAddress());
		    pnicData.put("subnetMask",ipConfig.getSubnetMask());
		}
		// Keyed by device name, so a later NIC reporting the same device replaces the earlier
		// entry.
		this.pnicsInfo.put(pnic.getDevice(),pnicData);
	    }
	}

	// Port Groups Info
	HostPortGroup[] portGroups = netInfo.getPortgroup();
	if(portGroups!=null)
	{
	    this.portGroupsInfo = new HashMap(portGroups.length);
	    // Names are compared lowercased, so "VM Network" followed by "vm network" keeps only the
	    // first entry. Map keys keep their original case.
	    List<String> portGroupDupCheckList = new ArrayList<String>(portGroups.length);
	    for(int k=0; k<portGroups.length; k++)
	    {
		Map pgData = new HashMap(4);
		HostPortGroup pGroup = portGroups[k];
		HostPortGroupSpec pSpec = pGroup.getSpec();
		String portGroupName = pSpec.getName();
				
		if(portGroupDupCheckList.contains(portGroupName.toLowerCase())) //this list is used to avoid the duplicate portgroup for particular host
			VirtualLogger.printLog(4,"Skippig the Host Portgroup duplicate Entry Pgname: "+portGroupName);
		else
		{
			portGroupDupCheckList.add(portGroupName.toLowerCase());
			pgData.put("vswitchName",pSpec.getVswitchName());
			pgData.put("vlanId",pSpec.getVlanId());
			pgData.put("name",portGroupName);
			// noOfPorts is the port array length, or 0 when no ports are listed.
			HostPortGroupPort[] pgPorts = pGroup.getPort();
			if(pgPorts!=null)
				pgData.put("noOfPorts",pgPorts.length);
			else
				pgData.put("noOfPorts",0);
			this.portGroupsInfo.put(portGroupName,pgData);
		}
	    }	    
	}	
	
	// VSwitch Info
	HostVirtualSwitch[] vSwitches = netInfo.getVswitch();
	if(vSwitches!=null)
	{
	    this.switchInfo = new HashMap(vSwitches.length);
	    // Virtual switches use the same case-insensitive first-wins duplicate check as port
	    // groups.
	    List<String> vSwitchDupCheckList = new ArrayList<String>(vSwitches.length);
	    for(int k=0; k<vSwitches.length; k++)
	    {
		HostVirtualSwitch vSwitch = vSwitches[k];
		Map switchData = new HashMap(6);
		String vSwitchName = vSwitch.getName();
				
		if(vSwitchDupCheckList.contains(vSwitchName.toLowerCase()))
				VirtualLogger.printLog(4,"Skippig the Host VirtualSwitch duplicate Entry vSwitchName: "+vSwitchName);
		else 
		{
			vSwitchDupCheckList.add(vSwitchName.toLowerCase());	
			switchData.put("name",vSwitchName);
			switchData.put("numPorts",vSwitch.getNumPorts());
			switchData.put("numPortsAvailable",vSwitch.getNumPortsAvailable());
			switchData.put("mtu",vSwitch.getMtu());
			// totalPortGroups and totalPNics are array lengths, 0 when the array is absent.
			String[] pgArr = vSwitch.getPortgroup();
			if(pgArr!=null)
				switchData.put("totalPortGroups",pgArr.length);
			else
				switchData.put("totalPortGroups",0);
			String[] pnics = vSwitch.getPnic();
			if(pnics!=null)
				switchData.put("totalPNics",pnics.length);
			else
				switchData.put("totalPNics",0);
			this.switchInfo.put(vSwitchName,switchData);
		}
	    }	    
	}
		
    }
    
    /**
     * Runs four passes whose order matters. The HBA pass fills hbaKeyVsNameMap. The topology pass
     * fills lunKeyVsIdentifierMap (LUN key to LUN number) and hbaVsTIdentifierVstIdMap (adapter
     * key to a map of target identifier to target index). The multipath pass reads all three to
     * build each path record.
     */
    private void getHostStorageDeviceDetails(HostStorageDeviceInfo storageDevInfo)
    {

	//HBA
	HostHostBusAdapter[] hbaInfos = storageDevInfo.getHostBusAdapter();
	Map hbaKeyVsNameMap = Collections.EMPTY_MAP;
	if(hbaInfos!=null)
	{
	    this.hbaInfo = new HashMap(hbaInfos.length);
	    for(int k=0; k<hbaInfos.length; k++)
	    {		
		HostHostBusAdapter hbadapter = hbaInfos[k];
		Map hbaData = new HashMap(5);
		hbaData.put("device",hbadapter.getDevice());
		hbaData.put("status",hbadapter.getStatus());
		hbaData.put("model",hbadapter.getModel());
		hbaData.put("driver",hbadapter.getDriver());
		hbaData.put("bus",hbadapter.getBus());
		// Any adapter that is not fibre channel, iSCSI or parallel SCSI is labelled HostBlockHba.
		String adapterType ="HostBlockHba";
		if(hbadapter instanceof HostFibreChannelHba)
		    adapterType ="HostFibreChannelHba";
		else if(hbadapter instanceof HostInternetScsiHba)
		    adapterType ="HostInternetScsiHba";
		else if(hbadapter instanceof HostParallelScsiHba)
		    adapterType ="HostParallelScsiHba";
		hbaData.put("type",adapterType);
		this.hbaInfo.put(hbadapter.getKey(),hbaData);
				
		// The immutable empty default is swapped for a HashMap before the first put.
		if(hbaKeyVsNameMap.isEmpty()) 
		    hbaKeyVsNameMap = new HashMap(hbaInfos.length);
		hbaKeyVsNameMap.put(hbadapter.getKey(),hbadapter.getDevice());
	    }
	}
	
	//ScsiLun
	Map lunKeyVsIdentifierMap = Collections.EMPTY_MAP;
	ScsiLun[] scsiLuns = storageDevInfo.getScsiLun();
	if(scsiLuns!=null)
	{
	    this.scsiLunInfo = new HashMap(scsiLuns.length);
	    for(int k=0; k<scsiLuns.length; k++)
	    {
		Map sLunData = new HashMap(8);
		ScsiLun sLun = scsiLuns[k];
		sLunData.put("uuid",sLun.getUuid());
		sLunData.put("vendor",sLun.getVendor());
		sLunData.put("model",sLun.getModel());
		sLunData.put("lunType",sLun.getLunType());
		sLunData.put("canonicalName",sLun.getCanonicalName());
		sLunData.put("serialNumber",sLun.getSerialNumber());
		// A null display name is stored as "Unset".
		if(sLun.getDisplayName()==null)
		sLunData.put("displayName","Unset");
		else
		sLunData.put("displayName",sLun.getDisplayName());
		// Only HostScsiDisk LUNs are stored in scsiLunInfo, keyed by LUN key; maps built for other
		// LUN types are dropped. Capacity is blocks times block size, integer-divided to MB:
		// 2097152 blocks of 512 bytes is 1073741824 bytes, or 1024 MB.
		if(sLun  instanceof HostScsiDisk)
		{
		    HostScsiDisk scsiDisk = (HostScsiDisk)sLun;
		    HostDiskDimensionsLba diskCapacity = scsiDisk.getCapacity();
		    long capacityByte = diskCapacity.getBlock()*diskCapacity.getBlockSize();
		    long capacityMB = (capacityByte/(1024*1024));
		    sLunData.put("capacityMB",capacityMB);
		    this.scsiLunInfo.put(sLun.getKey(),sLunData);
		}
	    }
	    // Created only when the host reports SCSI LUNs; the topology loop below fills it.
	    lunKeyVsIdentifierMap = new HashMap(scsiLuns.length);
	}

	//HostScsiTopology
	Map hbaVsTIdentifierVstIdMap = Collections.EMPTY_MAP;
	HostScsiTopology scsiTopologys = storageDevInfo.getScsiTopology();
	HostScsiTopologyInterface[] scsiTopoIntfs = scsiTopologys.getAdapter();
	if(scsiTopoIntfs!=null && scsiTopoIntfs.length>0)
	{
	    // Collects one map per target across all adapters.
	    this.targetInfo = new ArrayList(20);
	    for(int k=0; k<scsiTopoIntfs.length; k++)
	    {
		HostScsiTopologyInterface scsiTIntf = scsiTopoIntfs[k];
		// Created lazily on the first adapter.
		if(hbaVsTIdentifierVstIdMap.isEmpty())
		hbaVsTIdentifierVstIdMap = new HashMap(scsiTopoIntfs.length);
		
		String hbaKey = scsiTIntf.getAdapter();
		HostScsiTopologyTarget[] intfTargets = scsiTIntf.getTarget();
		Map identifierVsIdMap = Collections.EMPTY_MAP;
		// An adapter key seen in an earlier interface reuses its existing identifier map, so its
		// targets accumulate in one map.
		if(hbaVsTIdentifierVstIdMap.containsKey(hbaKey))
		    identifierVsIdMap = (Map)hbaVsTIdentifierVstIdMap.get(hbaKey);
		
		if(intfTargets!=null && intfTargets.length>0 )
		{
		    for( int l=0; l< intfTargets.length; l++)
		    {
			Map topoIntfData = new HashMap(8);
			HostScsiTopologyTarget intfTarget = intfTargets[l];
			topoIntfData.put("hbaKey",hbaKey);
			Integer tIndex = new Integer(intfTarget.getTarget());
			topoIntfData.put("targetIndex",tIndex);
			HostTargetTransport targetTransport =  intfTarget.getTransport();			
			if(targetTransport!=null)
			    topoIntfData.putAll(getSCSITargetTransportProps(targetTransport,tIndex));
			
			HostScsiTopologyLun[] topoLuns = intfTarget.getLun();
			if(topoLuns!=null)
			for(int j=0; j< topoLuns.length; j++)
			{
			    HostScsiTopologyLun topoLun = topoLuns[j];
			    if(!lunKeyVsIdentifierMap.containsKey(topoLun.getScsiLun())) //keeps only the first lun entry seen for a scsi lun
			    lunKeyVsIdentifierMap.put(topoLun.getScsiLun(),topoLun.getLun());
			}
			
			// The identifier is the target index as a decimal string; target 3 gives "3". That is
			// what the block pattern in getMultipathTargetIdentifier extracts from a path name
			// such as vmhba1:C0:T3:L0.
			String tIdentifier = (String)topoIntfData.get("targetIdentifier");			
			if(identifierVsIdMap.isEmpty())
			identifierVsIdMap = new HashMap(intfTargets.length);
			identifierVsIdMap.put(tIdentifier, tIndex);
			// Fibre channel targets are also registered under "nodeWWNhex:portWWNhex", the form
			// the fibre channel pattern captures from a path name. Long.toHexString yields
			// unsigned hex with no leading zeros.
			if(targetTransport instanceof HostFibreChannelTargetTransport)
			identifierVsIdMap.put(Long.toHexString(((HostFibreChannelTargetTransport)targetTransport).getNodeWorldWideName())+":"+Long.toHexString(((HostFibreChannelTargetTransport)targetTransport).getPortWorldWideName()), tIndex);
						
			hbaVsTIdentifierVstIdMap.put(hbaKey, identifierVsIdMap);
			
			this.targetInfo.add(topoIntfData);		
		    }
		}
	    }
	    
	}
	
	//MultiPath
	HostMultipathInfo hostMultiPath = storageDevInfo.getMultipathInfo();
	if(hostMultiPath!=null)
	{	
	    HostMultipathInfoLogicalUnit[] logicalUnits = hostMultiPath.getLun();
	    if(logicalUnits!=null)
	    {
		this.multiPathInfo = new ArrayList(40);
		for(int k=0; k<logicalUnits.length; k++)
		{
		    HostMultipathInfoLogicalUnit logUnit = logicalUnits[k];
		    String lunKey = logUnit.getLun();
		    // A logical unit missing from the topology LUN map is skipped, together with all of
		    // its paths.
		    if(lunKeyVsIdentifierMap.containsKey(lunKey))
		    {
			Integer lunIndex = (Integer)lunKeyVsIdentifierMap.get(lunKey);

			HostMultipathInfoPath[] infoPaths = logUnit.getPath();
			if(infoPaths!=null && infoPaths.length>0)
			{			    
			    for(int l=0; l<infoPaths.length; l++)
			    {			    
				HostMultipathInfoPath infoPath = infoPaths[l];				
				String pathName = infoPath.getName();
				String targetIdentifier = null;
				try
				{
				    targetIdentifier = getMultipathTargetIdentifier(infoPath.getTransport(), pathName);
				}
				catch(Exception e)
				{e.printStackTrace();}
				// -1 marks an unresolved target. A path is kept only when the adapter's device
				// name is known and its target index was resolved.
				Integer targetIndex = -1;
				String adapterKey = infoPath.getAdapter();
				if(targetIdentifier!=null && hbaVsTIdentifierVstIdMap.containsKey(adapterKey))
				{
				    Map identifierVsIdMap = (Map)hbaVsTIdentifierVstIdMap.get(adapterKey);
				    if(identifierVsIdMap.containsKey(targetIdentifier))
				    targetIndex = (Integer)identifierVsIdMap.get(targetIdentifier);
				}				
				Map pathData = Collections.EMPTY_MAP;
				String hbaDevice = (String)hbaKeyVsNameMap.get(adapterKey);
				String pathCanName = null;
				if(hbaDevice!=null && targetIndex!=-1)
				{
				    pathData = new HashMap(8);
				    pathData.put("targetIdentifier",targetIdentifier);
				    pathData.put("isWorkingPath",infoPath.getIsWorkingPath());
				    pathData.put("pathState",infoPath.getPathState());				    
				    pathData.put("adapterKey",adapterKey);
				    pathData.put("targetIndex",targetIndex);
				    pathData.put("lunKey",lunKey);
				    pathData.put("lunIndex",lunIndex);
				    // For device vmhba1, target 2 and LUN 5, this gives "vmhba1:2:5".
				    pathCanName = hbaDevice + ":" + targetIndex +":"+ lunIndex;
				}
				if(pathCanName!=null)
				{
				    // Duplicate canonical names are dropped across all logical units, and the
				    // first path seen wins.
				    if(this.uptdPathCanNames.isEmpty())
				    this.uptdPathCanNames = new ArrayList<String>();
				    if(!this.uptdPathCanNames.contains(pathCanName))
				    {
						this.uptdPathCanNames.add(pathCanName);
						pathData.put("pathCanName",pathCanName);
						this.multiPathInfo.add(pathData);
				    }
				}
			    }			    
			}
		    }
		}
	    }
	}
    }
    
    /**
     * Starts from defaults: BlockAdapterTarget type, both WWNs -1 and an empty iScsiName.
     * targetIdentifier is always the target index as a string, whatever the transport type. Only
     * fibre channel fills the WWNs, and only iSCSI fills the name.
     */
    private Map getSCSITargetTransportProps(HostTargetTransport targetTransport,Integer targetIndex)
    {
	Map result = new HashMap(6);
	
	String targetType="BlockAdapterTarget";
	Long  targetNWWN = new Long(-1), targetPWWN = new Long(-1);
	String scsiTargetIdentifier = targetIndex+"";
	result.put("targetIndex",targetIndex);
	String iScsiName = "";
	if(targetTransport instanceof HostBlockAdapterTargetTransport)
	{
	    targetType="BlockAdapterTarget";	    
	}
	else if(targetTransport instanceof HostFibreChannelTargetTransport)
	{
	    HostFibreChannelTargetTransport fcTarget = (HostFibreChannelTargetTransport)targetTransport;
	    targetType="HostFibreChannelHba";
	    targetNWWN = new Long(fcTarget.getNodeWorldWideName());
	    targetPWWN = new Long(fcTarget.getPortWorldWideName());
	    Long.toHexString(fcTarget.getNodeWorldWideName());
	    Long.toHexString(fcTarget.getPortWorldWideName());
	}
	else if(targetTransport instanceof HostInternetScsiTargetTransport)
	{
	    HostInternetScsiTargetTransport iscsiTarget = (HostInternetScsiTargetTransport)targetTransport;
	    targetType="HostInternetScsiHba";			
	    iScsiName = iscsiTarget.getIScsiName();
	}
	else if(targetTransport instanceof HostParallelScsiTargetTransport)
	{
	    targetType="HostParallelScsiHba";				    
	}
	// getIScsiName may return null, which is stored as is. A longer name is cut to its first 99
	// characters.
	if(iScsiName!=null && iScsiName.length()>99)
	{
	     iScsiName = iScsiName.substring(0,99);
	}
	result.put("iScsiName",iScsiName);		
	result.put("targetType",targetType);
	result.put("targetIdentifier",scsiTargetIdentifier);
	result.put("targetNWWN",targetNWWN);
	result.put("targetPWWN",targetPWWN);
	
	return result;
    }
    
    // Reads the target id from a multipath name, trying the block adapter form first and then the fibre channel form
    private String getMultipathTargetIdentifier(HostTargetTransport targetTransport, String multipathName)
    {
	try
	{
	    // The greedy group captures everything between "-fc." and the last hyphen.
	    // "fc.20:21-fc.50:51-naa.6" yields "50:51".
	    String fcTargetTypePattern = "fc\\..*?-fc\\.(.*)?-.*"; //No I18N
	    // Captures the digits after T; for example, "vmhba2:C0:T4:L1" yields "4". find() lets the
	    // match start anywhere in the name.
	    String blockTargetTypePattern = "vmhba\\d+:C\\d+:T(\\d+):L\\d+"; //No I18N
	    String patternStr = blockTargetTypePattern;
	    
	    Pattern pattern = Pattern.compile(patternStr,Pattern.CASE_INSENSITIVE);	    
	    Matcher matcher = pattern.matcher(multipathName);
	    if(matcher.find())
	    {
		return matcher.group(1);		
	    }
	    else
	    {
		// Tried only when the block form does not match.
		patternStr = fcTargetTypePattern;
		pattern = Pattern.compile(patternStr,Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(multipathName);
		if(matcher.find())
		{
		    return matcher.group(1);		    
		}
	    }
	}
	catch(Exception e)
	{
	    e.printStackTrace();
	
	}
	// Null means neither form matched or an exception was printed. The caller then leaves the
	// target at -1 and drops the path.
	return null;
    }
    
    /**
     * The collection getters return the live fields, not copies. A returned default is the
     * immutable empty collection.
     */
    public Map getPNicsInfo()
    {
	return this.pnicsInfo;
    }
    
    public Map getPortGroupsInfo()
    {
	return this.portGroupsInfo;
    }
    
    public Map getVSwitchInfo()
    {
	return this.switchInfo;
    }
    
    public Map getHostBusAdapterInfo()
    {
	return this.hbaInfo;
    }
    
    public Map getScsiLunInfo()
    {
	return this.scsiLunInfo;
    }
    
    public List getScsiTargetInfo()
    {
	return this.targetInfo;
    }
	
    public List getMultiPathInfo()
    {
	return this.multiPathInfo;
    }
	
    public List getCPUPackageData()
    {
	return this.cpuInfo;
    }

    
    /**
     * Null until a network system was found during setMObjectProperties.
     */
    public String getDNSName()
    {
	return this.dnsName;
    }
    
    /**
     * Null when the hardware summary lacked a uuid or setMObjectProperties never ran.
     */
    public String getHostUuid()
    {
	return this.hostUuid;
    }
}
