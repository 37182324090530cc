/*
 * Builds a snapshot of one vSphere Network: the summary's accessible flag and IP pool name go into
 * configProps, and the reference id strings of the hosts and virtual machines attached to it are
 * kept in two lists. The getters return those lists, which stay the shared empty list when the
 * entity reports no hosts or VMs.
 */
package com.calvodex.opmanager.virtual.vmware.etypes;

import com.vmware.vim25.NetworkSummary;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class VwNetworkObject extends VwEntityObject
{
	/**
	 * Starts as the immutable shared empty list and is replaced only when getHosts returns an
	 * array.
	 */
	private List<String> hostMorIdList = Collections.EMPTY_LIST;
	private List<String> vmMorIdList = Collections.EMPTY_LIST;
	
	public VwNetworkObject()
	{}
	
	public VwNetworkObject(ManagedEntity mEntity)
	{
		super(mEntity);
		setMObjectProperties(mEntity);
	}
	
	
	@Override
	protected void setMObjectProperties(ManagedEntity mEntity){
				
		Network netEntity = (Network) mEntity;
		this.configProps = new HashMap<String, Object>(2);
		
		NetworkSummary summary = netEntity.getSummary();
		this.configProps.put( "accessible" , summary.isAccessible() );
		this.configProps.put( "ipPoolName" , summary.getIpPoolName() );
		
		HostSystem[] hosts = netEntity.getHosts();
		if ( hosts != null )
		{
			hostMorIdList = new ArrayList<String>( hosts.length );
			for (int i = 0; i < hosts.length; i++) 
			{
				HostSystem host = hosts[i];
				// Stores only the reference value string, not the HostSystem object.
				hostMorIdList.add( host.getMOR().getVal() );
			}
		}
		
		VirtualMachine[] vms = netEntity.getVms();
		if ( vms != null )
		{
			vmMorIdList = new ArrayList<String>( vms.length);
			for (int i = 0; i < vms.length; i++) 
			{
				VirtualMachine vm = vms[i];
				vmMorIdList.add( vm.getMOR().getVal() );
			}
		}
	}
	
	public List<String> getHostSystemMORList()
	{
		return this.hostMorIdList;
	}
	
	public List<String> getVirtualMachineMORList()
	{
		return this.vmMorIdList;
	}
}
