/*
 * Captures a vSphere vApp into configProps: configured memory and the CPU and memory allocation
 * settings under the same keys used for resource pools, plus suspended, instanceUuid and the vApp
 * state name.
 */
package com.calvodex.opmanager.virtual.vmware.etypes;

import com.vmware.vim25.ResourceAllocationInfo;
import com.vmware.vim25.ResourceConfigSpec;
import com.vmware.vim25.VirtualAppSummary;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.VirtualApp;

import java.util.HashMap;

public class VwVAppObject extends VwEntityObject
{	
	public VwVAppObject()
	{}
	
	public VwVAppObject(ManagedEntity mEntity)
	{
		super(mEntity);
		setMObjectProperties(mEntity);
	}
	
	@Override
	protected void setMObjectProperties(ManagedEntity mEntity){
				
		VirtualApp vAppEntity = (VirtualApp) mEntity;
				
		// All reads share one try, so the first exception stops the remaining puts and leaves
		// configProps holding only the keys set before it, after the stack trace is printed.
		try{
			this.configProps = new HashMap<String, Object>(9);
	
	        this.configProps.put("configuredMemoryMB", vAppEntity.getSummary().getConfiguredMemoryMB());
	
	        ResourceConfigSpec configSpec = vAppEntity.getConfig();
	        ResourceAllocationInfo cpuAllocationInfo = configSpec.getCpuAllocation();
	
	        this.configProps.put("cpuReservation", cpuAllocationInfo.getReservation());
	        this.configProps.put("cpuExpandable", cpuAllocationInfo.getExpandableReservation());
	        this.configProps.put("cpuLimit", cpuAllocationInfo.getLimit());
	        this.configProps.put("cpuOverheadLimit", cpuAllocationInfo.getOverheadLimit());   
	        
	        ResourceAllocationInfo memAllocationInfo = configSpec.getMemoryAllocation();
	        
	        this.configProps.put("memReservation", memAllocationInfo.getReservation());
	        this.configProps.put("memExpandable", memAllocationInfo.getExpandableReservation());
	        this.configProps.put("memLimit", memAllocationInfo.getLimit());
	        this.configProps.put("memOverheadLimit", memAllocationInfo.getOverheadLimit());
	        
	        // The summary is fetched a second time here instead of reusing the one read for
	        // configuredMemoryMB.
	        VirtualAppSummary vAppSummary = vAppEntity.getSummary();
	        
	        this.configProps.put("suspended", vAppSummary.getSuspended());
	        this.configProps.put("instanceUuid", vAppSummary.getInstanceUuid());
	        // Stores the enum constant name as a String; a null state would throw here and be
	        // caught below, and since this is the last put no other key is lost.
	        this.configProps.put("vAppState", vAppSummary.getVAppState().name());
	        
	        
	        
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		
	}
}
