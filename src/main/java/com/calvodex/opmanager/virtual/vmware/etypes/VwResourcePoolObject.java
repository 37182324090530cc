/*
 * Captures a vSphere resource pool. Its configured memory and the CPU and memory reservation,
 * expandable flag, limit and overhead limit go into configProps under cpu- and mem- prefixed keys.
 * The reference ids of its child pools and its virtual machines are kept in two lists read through
 * the getters. The cast at the start means the entity passed in must be a ResourcePool, otherwise
 * a ClassCastException leaves the constructor.
 */
package com.calvodex.opmanager.virtual.vmware.etypes;

import com.vmware.vim25.ResourceAllocationInfo;
import com.vmware.vim25.ResourceConfigSpec;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class VwResourcePoolObject extends VwEntityObject
{
	private List<String> rPoolMorIdList = Collections.EMPTY_LIST;
	private List<String> vmMorIdList = Collections.EMPTY_LIST;
	
	public VwResourcePoolObject()
	{}
	
	public VwResourcePoolObject(ManagedEntity mEntity)
	{
		super(mEntity);
		setMObjectProperties(mEntity);
	}
	
	@Override
	protected void setMObjectProperties(ManagedEntity mEntity){
				
		ResourcePool rPoolEntity = (ResourcePool) mEntity;
		
        this.configProps = new HashMap<String, Object>(9);

        this.configProps.put("configuredMemoryMB", rPoolEntity.getSummary().getConfiguredMemoryMB());

        // The config read here has no catch, so a failure fetching it or its allocations
        // propagates out of the constructor, unlike the child-pool and VM lookups below.
        ResourceConfigSpec configSpec = rPoolEntity.getConfig();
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

        //To fetch the MORs of the child resource pools
        try
        {
            // Each lookup has its own try, so a failure listing child pools still lets the VM ids
            // be gathered. On an exception the stack trace is printed and the list keeps whatever
            // it held: empty, or partly filled, since it is assigned before the loop.
            ResourcePool[] subPools = rPoolEntity.getResourcePools();
            if ( subPools != null )
            {
            	this.rPoolMorIdList = new ArrayList<String>( subPools.length );
            	for (int i = 0; i < subPools.length; i++) 
            	{
					ResourcePool pool = subPools[i];
					this.rPoolMorIdList.add( pool.getMOR().getVal() );
				}
            }
        }
        catch (Exception e){
        	e.printStackTrace();
        }

        //To fetch the MORs of the virtual machines in the resource pool
        try{
	        VirtualMachine[] vms = rPoolEntity.getVMs();
	        if ( vms != null )
	        {
	        	this.vmMorIdList = new ArrayList<String>( vms.length );
	        	for (int i = 0; i < vms.length; i++) 
	        	{
					VirtualMachine vm = vms[i];
					this.vmMorIdList.add( vm.getMOR().getVal() );
				}
	        }
        }
        catch (Exception e){
        	e.printStackTrace();
      	}
		
	}
	
	
	public List<String> getResourcePoolMORList()
	{
		return this.rPoolMorIdList;
	}
	
	public List<String> getVirtualMachineMORList()
	{
		return this.vmMorIdList;
	}
}
