/*
 * Captures a vSphere virtual machine into configProps: its uuid and instanceUuid, then, unless it
 * is treated as a template, hardware counts, guest-tools data and runtime state. Per-NIC guest
 * data goes into a separate map keyed by device config id. A VM counts as a template when its
 * config summary says so, when either uuid is null or blank, or when reading them throws, and in
 * each of these cases the method returns right after the uuid step.
 */
package com.calvodex.opmanager.virtual.vmware.etypes;

import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.GuestNicInfo;
import com.vmware.vim25.VirtualMachineConfigSummary;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.VirtualMachine;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class VwVMObject extends VwEntityObject
{
	/**
	 * Stays the immutable shared empty map unless guest tools report a NIC array.
	 */
	private Map guestNicInfos = Collections.EMPTY_MAP;
	private String dnsName = null;
	private String ipAddress = null;
	private boolean isTemplate = Boolean.FALSE;
		
	public VwVMObject()
	{}
	
	public VwVMObject( ManagedEntity mEntity)
	{
		super( mEntity );
		setMObjectProperties(mEntity);
	}
	
	
	@Override
	protected void setMObjectProperties(ManagedEntity mEntity) {
				
		VirtualMachine vmEntity = (VirtualMachine) mEntity;
		// Read outside any try, so a failure here propagates out of the constructor before
		// configProps is created.
		VirtualMachineConfigSummary vmCfngSummary = vmEntity.getSummary().getConfig();
		
		if(vmCfngSummary.isTemplate())
		{
			isTemplate = Boolean.TRUE;
		}
		String eName = null;
		
		
		this.configProps = new HashMap<String, Object>(16);
		
		try{
			eName = vmEntity.getName();
			
			String vmuuid = vmEntity.getConfig().getUuid();
			String vmIuuid = vmEntity.getConfig().getInstanceUuid();
			
			// Blank means empty after trimming, e.g. "  "; such a VM is logged and handled like a
			// template, so only its uuid keys are stored.
			if( vmuuid == null || vmIuuid == null || vmuuid.trim().equals("") ||  vmIuuid.trim().equals("") )
			{
				this.isTemplate = Boolean.TRUE;
				VirtualLogger.printErr(1, "Could not get the Configuration details or UUID/InstanceUUID details for the VM:" +eName+":entityMorId:"+entityMorId,null);
			}
			
			this.configProps.put("uuid", vmuuid);
			this.configProps.put("instanceUuid", vmIuuid);
			
		}
		catch (Exception ex){
			ex.printStackTrace();
			VirtualLogger.printErr(1, "Exception in  getting the Configuration details or UUID/InstanceUUID details for the VM:"+eName,null);
			isTemplate = Boolean.TRUE;
		}

		// Templates and VMs without usable uuids stop here, so configProps holds at most uuid and
		// instanceUuid and the NIC map stays empty.
		if( isTemplate ){
			return;
		}
		
        this.configProps.put("numCpu", vmCfngSummary.getNumCpu());
        
        this.configProps.put("numVirtualDisks", vmCfngSummary.getNumVirtualDisks());
        this.configProps.put("numEthernetCards", vmCfngSummary.getNumEthernetCards());
        this.configProps.put("memorySizeMB", vmCfngSummary.getMemorySizeMB());
        this.configProps.put("vmPathName", vmCfngSummary.getVmPathName());
                 
        GuestInfo guestInfo = vmEntity.getGuest();
        
        if( guestInfo != null )
        {
			//to store the VM's guest metrics here (VMWare tools informations).
			String osName = "";
			this.dnsName = guestInfo.getHostName();
			this.ipAddress = guestInfo.getIpAddress();
			this.configProps.put("dnsName", dnsName);
			this.configProps.put("ipAddress", ipAddress);
			this.configProps.put("toolsVersion", guestInfo.getToolsVersion());
			
			//We are using GuestInfo's guestFullName attribute rather 
			//than setting getSummary().getConfig().getGuestFullName()
			//Because vmware tool runnning on the VM might get crashed
			//and in that case guest info's guest full name will be null.
			//In that case guest full name will be taken from 
			//VirtualMahcineConfigSummary's guestFullName.
			if( ( osName = guestInfo.getGuestFullName() ) == null )
			{
				osName = vmCfngSummary.getGuestFullName();
			}
			this.configProps.put("guestFullName", osName);
			          
	        GuestNicInfo[] guestNicInfo = guestInfo.getNet();
	         
	        if ( guestNicInfo != null )
	        {
	        	// Keys are the device config ids, so two NICs reporting the same id keep only the
	        	// later one's data.
	        	guestNicInfos = new HashMap(guestNicInfo.length);
	        	
				for (int i = 0; i < guestNicInfo.length; i++) 
				{
					GuestNicInfo nicInfo = guestNicInfo[i];	
					Map nicData = new HashMap(5);
					nicData.put( "macAddress", nicInfo.getMacAddress());
					nicData.put( "networkName", nicInfo.getNetwork());
					Integer deviceConfigId = new Integer(nicInfo.getDeviceConfigId());
					nicData.put("deviceConfigId", deviceConfigId );							
					nicData.put("isConnected", nicInfo.isConnected());
					
					String[] ipAddresses = nicInfo.getIpAddress();
					String combinedIPs = "";
					if ( ipAddresses != null )
					{	
						int totalIps = ipAddresses.length;
						if ( totalIps > 4 ){
							totalIps = 4;
						}
						for (int j = 0; j < totalIps; j++) {
							if ( j != 0 ) {
								combinedIPs += ",";						
							}
							combinedIPs += ipAddresses[j];
						}
						
						if ( combinedIPs.length() > 149 ) {
							combinedIPs = combinedIPs.substring( 0 , 149 );
						}
					}
					nicData.put( "nicIPs" , combinedIPs);
					guestNicInfos.put(deviceConfigId, nicData);
				}
			}
		}
         
      	VirtualMachineRuntimeInfo runTimeInfo = vmEntity.getRuntime();
      	
        if ( runTimeInfo!= null )
        {
        	this.configProps.put("connectionState", runTimeInfo.getConnectionState().name());
        	this.configProps.put("powerState", runTimeInfo.getPowerState().name());
        	this.configProps.put("hostMorId", runTimeInfo.getHost().getVal());
        	
        	try
        	{
        		// Any exception here, such as one from a null boot time, is ignored, so only the
        		// bootTime key is left out and the remaining runtime values are still stored.
        		this.configProps.put("bootTime", new Timestamp( runTimeInfo.getBootTime().getTimeInMillis() ) );
        	}
        	catch (Exception se)
        	{
        		//sometime bootTime throws null, so just handle that excpetion
        	}
        	if ( runTimeInfo.getMemoryOverhead() != null )
        	{
        		// Uses integer division by 1024*1024, so an overhead of 52428800 is stored as 50
        		// and anything under 1048576 as 0.
        		this.configProps.put("memoryOverhead", ( runTimeInfo.getMemoryOverhead()/(1024*1024) ) );
        	}
        	this.configProps.put("maxCpuUsage", runTimeInfo.getMaxCpuUsage());
        	this.configProps.put("maxMemoryUsage", runTimeInfo.getMaxMemoryUsage() );
        }
    
	}
	
	public Map getGuestNICInfos(){
		return this.guestNicInfos;
	}
	
	public String getIPAddress(){
		return this.ipAddress;
	}
	
	public String getDNSName()
	{
		return this.dnsName;
	}
	
	/**
	 * True for templates and for VMs whose uuid step failed or came back blank, so callers cannot
	 * tell these cases apart.
	 */
	public boolean getIsTemplate()
	{
		return this.isTemplate;
	}
	
}
