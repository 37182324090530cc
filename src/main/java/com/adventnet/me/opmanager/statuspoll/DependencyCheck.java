/*
 * Decides whether a monitored object's dependency device, named by its dependent field, still
 * permits polling: true means go ahead, and false means the object was marked unavailable because
 * of that device. The two-argument entry delegates with no old object. The three-argument entry
 * reads the device from a property map in scalability mode, or from the topology store otherwise,
 * and any exception there yields true. Both checkers treat a managed device whose state is neither
 * 2 nor 3 as available, then try the peer of an HA pair, then copy the device's status, record the
 * object in DownDevices and write state 3 with debounce -1.
 */
package com.adventnet.me.opmanager.statuspoll;

import com.adventnet.me.opmanager.server.util.DownDevices;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.severity.SeverityIterator;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.ElementState;
import com.adventnet.nms.topodb.TopoAPI;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.me.opmanager.server.topo.CoreTopoUtil;
import com.me.opmanager.server.topo.DeviceTopoUtil;

import java.util.Map;
import java.util.Properties;

public class DependencyCheck implements ElementState
{

	/**
	 * Fixed at construction; a dependency reporting exactly this status leaves the dependent
	 * object's own status unchanged.
	 */
	private int serviceDownSeverity;
	private int unknownSeverity;
	
	
	public DependencyCheck()
	{
		SeverityIterator iter = SeverityInfo.getInstance().getIterator();
		iter.moveToClear();
		// After moveToClear, getPrevious(1) gives the severity one step before clear in the
		// configured severity order.
		this.serviceDownSeverity = iter.getPrevious(1);
		this.unknownSeverity =  SeverityInfo.getInstance().getUnknown();
	}

	public boolean checkDependency ( OpManagerObject eObj, TopoAPI tApi )
	{
		return checkDependency ( eObj, tApi, null );
	}
	
	public boolean checkDependency ( OpManagerObject eObj, TopoAPI tApi, OpManagerObject oldObj )
	{
		String depends = eObj.getDependent();
		// A null or blank dependent name means no dependency, so polling proceeds; otherwise the
		// trimmed name is used for every lookup below.
		if ( depends == null || ( depends = depends.trim() ).length() == 0 ){ return true; }
		try
		{
			if(CoreTopoUtil.isScalabilityEnabled)
			{
				Map dependentDeviceMap = DeviceTopoUtil.getInstance().getDeviceSPollProps(depends);
				return checkDependency( eObj, dependentDeviceMap, tApi, oldObj );
			}
			return checkDependency( eObj, DBServer.comapi.comtorel.getOpManagerObject( depends ), tApi );
		}
		catch( Exception e )
		{
			e.printStackTrace();
			return true;
		}
	}
	
	/**
	 * A null dependency counts as available.
	 */
	public boolean checkDependency ( OpManagerObject eObj, OpManagerObject dependsObj, TopoAPI tApi )
	{
		if ( dependsObj == null){ return true; }
		if (dependsObj.getState() != 2 && dependsObj.getState() != 3  && dependsObj.getManaged() ) { return true; }
		int status;
		int prevStatus = eObj.getStatus();
		
		// For an HA pair, the dependency counts as available while the peer device is up
		DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(dependsObj.getMoID());
		if (deviceCache!=null && deviceCache.getHAMode() == 1)
        {
			// Picks the other member of the pair, the secondary when the dependency is the primary
			// and the primary otherwise, then looks it up by name.
			Long moid =  (dependsObj.getMoID()==(deviceCache.getHAPrimaryMoID())) ? deviceCache.getHASecondaryMoID() : deviceCache.getHAPrimaryMoID() ;
			String devName = MODBUtil.getInstance().getMONameForId(moid);
			OpManagerObject opmObj =(OpManagerObject) DBServer.comapi.comtorel.getOpManagerObject(devName);
			if (opmObj.getState() != 2 && opmObj.getState() != 3 && opmObj.getManaged())
				{
					return true;
			    }
	    }
		
		// Example: a dependency status of 2, when serviceDownSeverity is some other value, sets
		// the object to 2; a status equal to serviceDownSeverity leaves the object's status as it
		// was.
		if ( (status=dependsObj.getStatus() ) != this.serviceDownSeverity ) { 
            eObj.setStatus( status );
        }
		// Acts when the object is not yet in state 3 or its status dropped, e.g. previous 5 and
		// now 2; an object already in state 3 whose status did not drop is left alone, yet false
		// is still returned.
		if ( eObj.getState() != 3 || prevStatus > eObj.getStatus() )
		{
			DownDevices.getInstance().addDependentUnavailable( eObj.getName() );
			try
			{
				OpManagerObject newOpmObj = null;
				// Writes go to a locked copy checked out of the store rather than to the caller's
				// snapshot; a null checkout skips the write.
				if ( (newOpmObj = (OpManagerObject) tApi.checkOut(eObj.getName(), DBServer.topodb.getLockTimeout())) != null )
				{
					if ( newOpmObj.getManaged() ){
						newOpmObj.setDebounceCount( -1 ); 
						newOpmObj.setState( 3 );
						// The stored status only moves down to the copied one, except that a
						// copied 7 is always written.
						if ( newOpmObj.getStatus() > eObj.getStatus() || eObj.getStatus() == 7){
							newOpmObj.setStatus( eObj.getStatus() );
						}
						tApi.updateObject ( newOpmObj, false, true );
					}
					else{
						tApi.unlock ( newOpmObj );
					}
					// Copies the stored properties, minus name, back onto the caller's object so
					// that it reflects what was written.
					Properties currentProps = newOpmObj.getProperties();
					currentProps.remove( "name" );
					eObj.setProperties( currentProps );
				}
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
		}
		return false;
	}
	
	
	/**
	 * Same decision as the topology variant, but reads State, Managed, Moid and Status from the
	 * map; a missing key fails the unboxing, and through the three-argument entry that ends in the
	 * catch that returns true.
	 */
	public boolean checkDependency ( OpManagerObject eObj, Map dependentDeviceMap, TopoAPI tApi, OpManagerObject oldObj )
	{
		if ( dependentDeviceMap == null){ return true; }
		int dependDevstate =  (Integer) dependentDeviceMap.get("State");
		boolean isDependDevManaged = (Boolean) dependentDeviceMap.get("Managed");
		if (dependDevstate != 2 && dependDevstate != 3  && isDependDevManaged ) { return true; }
		int status;
		int prevStatus = eObj.getStatus();
		
		long dependentMOID = (Long) dependentDeviceMap.get("Moid");
		DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(dependentMOID);
		
		// For an HA pair, the dependency counts as available while the peer device is up
		if (deviceCache!=null && deviceCache.getHAMode() == 1)
        {
			Long moid = (dependentMOID==(deviceCache.getHAPrimaryMoID())) ? deviceCache.getHASecondaryMoID() : deviceCache.getHAPrimaryMoID() ;
			// The peer's name and state come from DeviceTopoUtil property maps instead of the
			// topology store.
			String devName = DeviceTopoUtil.getInstance().getDeviceMoName(moid,true);
			Map deviceProps = DeviceTopoUtil.getInstance().getDeviceProps(devName);
			int haDevstate =  (Integer) deviceProps.get("State");
			boolean isHADevManaged = (Boolean) deviceProps.get("Managed");
			if (haDevstate != 2 && haDevstate != 3  && isHADevManaged ) { return true; }
	    }
		
		if ( (status=(Integer) dependentDeviceMap.get("Status") ) != this.serviceDownSeverity ) { 
            eObj.setStatus( status );
        }
		if ( eObj.getState() != 3 || prevStatus > eObj.getStatus() )
		{
			DownDevices.getInstance().addDependentUnavailable( eObj.getName() );
			OpManagerObject newOpmObj = null;
			try
			{
				// Nothing is checked out here: a fresh object carries the name and the old
				// object's properties, and state, debounce and status are written by queries
				// against oldObj.
				if(CoreTopoUtil.isScalabilityEnabled){
					newOpmObj = new OpManagerObject();
					if(oldObj!=null){
						newOpmObj.setName(eObj.getName());
						newOpmObj.setProperties(oldObj.getProperties());
					}
						Properties props = DeviceTopoUtil.getInstance().getMOProps(eObj.getName());
						if ( props!= null && (Boolean) props.get("Managed") )
						{
							newOpmObj.setDebounceCount( -1 ); 
							newOpmObj.setState( 3 );
							CoreTopoUtil.getInstance().updateStateByQuery(oldObj, newOpmObj);
							CoreTopoUtil.getInstance().updateDebounceByQuery(oldObj, newOpmObj);
							// Same rule as the checkout path: the status is written only when the
							// stored one is higher or the copied one is 7.
							if ( ((Integer )  props.get("Status")).intValue() > eObj.getStatus() || eObj.getStatus() == 7 ){
								newOpmObj.setStatus( eObj.getStatus() );
								CoreTopoUtil.getInstance().updateStatusByQuery(oldObj, newOpmObj);
							}
								
						}
				}
				else{
				try
				{
					if ( (newOpmObj = (OpManagerObject) tApi.checkOut(eObj.getName(), DBServer.topodb.getLockTimeout())) != null )
					{
						if ( newOpmObj.getManaged() ){
							newOpmObj.setDebounceCount( -1 ); 
							newOpmObj.setState( 3 );
							if ( newOpmObj.getStatus() > eObj.getStatus() || eObj.getStatus() == 7){
								newOpmObj.setStatus( eObj.getStatus() );
							}
							tApi.updateObject ( newOpmObj, false, true );
						}
						Properties currentProps = newOpmObj.getProperties();
						currentProps.remove( "name" );
						eObj.setProperties( currentProps );
					}
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}
				finally{
					// Runs unlock whatever the outcome of the checkout and update.
					DBServer.topodb.unlock( newOpmObj );
				}
				}
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
		}
		return false;
	}
}
