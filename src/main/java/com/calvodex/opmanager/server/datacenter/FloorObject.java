package com.calvodex.opmanager.server.datacenter;

import com.adventnet.nms.topodb.ManagedObject;

import java.util.Properties;

/**
 * A floor of the data center view, with the racks placed on it (FloorToRackMap), stored as a ManagedObject. Its name travels through getProperties/setProperties as
 * "floorName".
 */
public class FloorObject extends ManagedObject
{
	private String floorName;

	public void setFloorName(String floorName) {
		this.floorName = floorName;
	}

	public String getFloorName() {
		return this.floorName;
	}

	@Override
	public Properties getProperties()
	{
		Properties props = super.getProperties();
		// floorName is added only when set.
		if(floorName != null)
		{
			props.put("floorName", floorName);
		}
		return props;
	}

	@Override
	public void setProperties(Properties props)
	{
		String propName = null;
		// Without the key, the current floor name is kept.
		if((propName = props.getProperty("floorName")) != null){
			floorName = propName;
		}
		super.setProperties(props);
	}
}
