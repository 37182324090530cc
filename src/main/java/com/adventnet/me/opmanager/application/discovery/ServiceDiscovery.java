/*
 * Probes one configured service on one device; ApplnDiscovery runs one instance per service on its
 * thread pool. run() adds the service through ServiceEditingAPI only when isActive() returns true,
 * and logs any failure of that call.
 */
package com.adventnet.me.opmanager.application.discovery;

import com.adventnet.me.opmanager.server.service.ServiceObject;
import com.adventnet.me.opmanager.server.services.ServiceEditingAPI;
import com.adventnet.nms.applnfw.discovery.server.ResourceTypeIfc;
import com.adventnet.nms.applnfw.discovery.server.model.DiscoveryInfo;
import com.adventnet.nms.topodb.TopoObject;

/**
 * Checks whether a service responds on a device and, if so, adds it
 * as a monitored service of that device.
 */
public class ServiceDiscovery implements Runnable {

	private final TopoObject tObj;
	private final ServiceObject so;

	public ServiceDiscovery(TopoObject obj,ServiceObject so)
	{
		this.tObj = obj;
		this.so = so;
	}
	
	public void run() {
		{
			if(isActive())
			{
				try
				{
					ServiceEditingAPI.getInstance().addInetService(tObj.getName(), so.getName());
				}
				catch(Exception x)
				{
					x.printStackTrace();
				}
			}
		}	
	}
	
	/**
	 * Builds a DiscoveryInfo from the device address and the service's name and port, loads the
	 * service's discovery class by name and returns the result of its check; any exception, such
	 * as a missing class, counts as not active.
	 */
	private boolean isActive()
	{
		try
		{
			DiscoveryInfo disc = new DiscoveryInfo();
			disc.setTargetAddress(tObj.getIpAddress());
			disc.setResourceType(so.getName());
			disc.setPortNo(so.getPortNo());
	        ResourceTypeIfc res =  (ResourceTypeIfc) Class.forName(so.getDiscClassName()).newInstance();
	        return res.checkResourceType(disc, so.getTimeout());
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}
}
