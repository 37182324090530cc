package com.calvodex.opmanager.server.datacenter;

import com.adventnet.nms.topodb.ManagedObject;

import java.util.Properties;

/**
 * A rack of the data center view, with the devices placed in it (RackToDeviceMap), stored as a ManagedObject. Its name travels through getProperties/setProperties as
 * "rackName".
 */
public class RackObject extends ManagedObject
{
	private String rackName;

	public void setRackName(String rackName) {
		this.rackName = rackName;
	}

	public String getRackName() {
		return this.rackName;
	}

	@Override
	public Properties getProperties()
	{
		Properties props = super.getProperties();
		// rackName is added only when set.
		if(rackName != null)
		{
			props.put("rackName", rackName);
		}
		return props;
	}

	@Override
	public void setProperties(Properties props)
	{
		String propName = null;
		// Without the key, the current rack name is kept.
		if((propName = props.getProperty("rackName")) != null){
			rackName = propName;
		}
		super.setProperties(props);
	}
}
