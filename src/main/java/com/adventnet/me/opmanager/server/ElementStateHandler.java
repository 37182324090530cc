/*
 * Turns topology notifications into availability records and poller callbacks. update handles
 * "Added" events by registering the object. It handles managed-flag flips and state transitions by
 * closing the record the old state opened and then opening the one for the new state, in that
 * order. AvailabilityHandler keeps the records, keyed by MoID and stamped with one
 * currentTimeMillis value per event. For OpManagerObject instances, most start and end helpers
 * also call every CategoryPoller registered for the object's category. Both collaborators are
 * singletons fetched once in the constructor.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.me.opmanager.server.availability.AvailabilityHandler;
import com.adventnet.me.opmanager.server.poll.CategoryPoller;
import com.adventnet.me.opmanager.server.poll.OpManagerDataCollector;
import com.adventnet.me.opmanager.server.util.LogicalGroupObject;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.urlmonitor.UrlObject;
import com.adventnet.nms.applnfw.discovery.server.model.InetService;
import com.adventnet.nms.poll.StartIntfPoll;
import com.adventnet.nms.topodb.ElementState;
import com.adventnet.nms.topodb.IpAddress;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoNotificationEvent;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.me.opstor.utils.SANUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ElementStateHandler implements ElementState
{
	AvailabilityHandler availHandle = null;
	OpManagerDataCollector opmDC = null;
	
	public ElementStateHandler()
	{
		availHandle = AvailabilityHandler.getInstance();
		opmDC = OpManagerDataCollector.getInstance();
	}
	
	public void update(TopoNotificationEvent tne) 
	{
		if(tne.getUpdateType().equals("Added"))
		{
			addObject(tne.getNewManagedObject());
			return;
		}
		
		// Property updates whose modified keys include "managed" fall through the condition below
		// and are ignored, as are update types other than the three named here.
		Vector keysModified = tne.getModifiedPropertyKeys();
		if( (tne.getUpdateType().equals("Property Update") && !keysModified.contains("managed")) || (tne.getUpdateType().equals("Manage Update")) ) 
		{
			ManagedObject newOne = tne.getNewManagedObject();
			// Only OpManagerObject, IpAddress, InetService and UrlObject instances, SAN storage
			// child types and "NetworkPath" objects go on; anything else is dropped.
			if((!(newOne instanceof OpManagerObject)) && (!(newOne instanceof IpAddress)) && (!(newOne instanceof InetService)) && (!(newOne instanceof UrlObject)) &&  !SANUtil.storageChildComponents.contains(newOne.getType()) && !"NetworkPath".equals(newOne.getType())) {
				return;
			}
			ManagedObject oldOne = tne.getOldManagedObject();
			long currTime = System.currentTimeMillis();
			
			// A managed-flag flip takes precedence: the state branch below is skipped even if
			// "state" also changed in the same event.
			if(newOne.getManaged() != oldOne.getManaged())
			{
				handleManagedChange(newOne,oldOne,currTime);
				return;
			}
			
			if(keysModified.contains("state") && newOne.getManaged())
			{ 
				// The code pairs state 2 with the down record, 3 with dependent-unavailable and 6
				// with parent-down; state 1 opens no record.
				switch(newOne.getState())
				{
				// Example: 2 to 1 calls endDownState, which closes the down record and calls
				// endDownState on each poller; 6 to 1 closes only the availability record.
				case 1:
					switch(oldOne.getState())
					{
					case 2:
						endDownState(newOne,currTime);
						break;
					case 3:  //Occours when a device changes to Reachable
						endDependentUnavailable(newOne,currTime);
						break;
					case 6:  //Occours when a device changes to Reachable
						endParentDown(newOne,currTime);
						break;
					}
					break;
				// The previous record is closed directly on availHandle, so pollers hear no end
				// callback; the interface value cache is cleared before the new record starts.
				case 3:
					switch(oldOne.getState())
					{
					case 2: availHandle.endDownState(oldOne.getMoID(),currTime);
							break;
					case 6: availHandle.endParentDown(oldOne.getMoID(),currTime);
							break;
					}
					clearLastPolledValueFromCache(newOne);
					startDependentUnavailable(newOne,currTime);
					break;
				// Unlike states 3 and 6, entering 2 leaves the cached interface value in place.
				case 2:
					if(oldOne.getState() == 3)
						{
							availHandle.endDependentUnavailable(oldOne.getMoID(),currTime);
						}
						else if(oldOne.getState() == 6)        
						{
							availHandle.endParentDown(oldOne.getMoID(),currTime);
					}
					startDownState(newOne,currTime);
					break;
				case 6: //Occours when a device changes to ParentDown
					switch(oldOne.getState()) 
					{
					case 2: availHandle.endDownState(oldOne.getMoID(),currTime);
							break;
					case 3: availHandle.endDependentUnavailable(oldOne.getMoID(),currTime);
							break;
					}
					clearLastPolledValueFromCache(newOne);
					startParentDown(newOne,currTime);
					break;
				}
			}
		}
	}
	
	/**
	 * Acts only on SnmpInterface objects; when NmsUtil.leeEnabled the device cache is cleared by
	 * parent node and MoID, otherwise the StartIntfPoll cache by MoID alone.
	 */
	private void clearLastPolledValueFromCache(ManagedObject newOne)
	{		
		if(newOne instanceof SnmpInterface) {
			if(NmsUtil.leeEnabled) {
				DeviceCacheHandler.getInstance().clearLastValueForInterface(((SnmpInterface) newOne).getParentNode(), newOne.getMoID());
			} else {
				StartIntfPoll.clearLastValueCache(newOne.getMoID());
			}
		}
	}
	
	/**
	 * When becoming managed, old state 5 ends maintenance and any other state ends on-hold before
	 * a record is resumed. When becoming unmanaged, the old record closes first, then maintenance
	 * (new state 5) or on-hold starts.
	 */
	private void handleManagedChange(ManagedObject newOne, ManagedObject oldOne, long currTime)
	{
		if(newOne.getManaged())
		{
			if(oldOne.getState() == 5)
			{
				endMaintenance(newOne,currTime);
			}
			else{
				endOnHold(newOne,currTime);
			}
			resumeToPreviousState(newOne,currTime);
		}
		else
		{
			terminateCurrentState(oldOne,currTime);
			if(newOne.getState() == 5)
			{
				startMaintenance(newOne,currTime);
			}
			else{
				clearLastPolledValueFromCache(newOne);				
				startOnHold(newOne,currTime);
			}
		}
	}
	
	/**
	 * Only states 2 and 3 reopen a record; a device resuming in state 6 or 1 gets none.
	 */
	private void resumeToPreviousState(ManagedObject newOne, long currTime) 
	{
		switch(newOne.getState())
		{
			case 2 : startDownState(newOne,currTime);
						break;
			case 3 : startDependentUnavailable(newOne,currTime);
						break;
		}
	}

	/**
	 * Closes states 2, 3 and 6 on availHandle without poller callbacks; other states have nothing
	 * to close.
	 */
	private void terminateCurrentState(ManagedObject oldOne, long currTime) 
	{
		switch(oldOne.getState())
		{
			case 2 : availHandle.endDownState(oldOne.getMoID(), currTime);
						break;
			case 3 : availHandle.endDependentUnavailable(oldOne.getMoID(), currTime);
					break;
			case 6 : availHandle.endParentDown(oldOne.getMoID(), currTime);
					break;
		}
	}

	/**
	 * LogicalGroupObject is registered here, though update's filter above does not pass it.
	 */
	private void addObject(ManagedObject mo) 
	{
		if(mo instanceof OpManagerObject || mo instanceof IpAddress || mo instanceof InetService || mo instanceof UrlObject || mo instanceof LogicalGroupObject)
		{
			availHandle.addAvailabilityElement(mo);
		}
	}

	/**
	 * The availability record is written first; pollers are then notified only for
	 * OpManagerObject, and a null poller list for the category simply skips them.
	 */
	private void startDownState(ManagedObject mo,long currTime)
	{
		availHandle.startDownState(mo.getMoID(), currTime);
		if(mo instanceof OpManagerObject)
		{
			OpManagerObject opmObj = (OpManagerObject) mo;
			List pollers = opmDC.getPollers(opmObj.getCategory());
			if(pollers == null)
			{
				return;
			}
			Iterator it = pollers.iterator();
			while(it.hasNext())
			{
				CategoryPoller cp = (CategoryPoller) it.next();
				cp.startDownState(opmObj);
			}
		}
	}
	
	private void startDependentUnavailable(ManagedObject mo,long currTime)
	{
		availHandle.startDependentUnavailable(mo.getMoID(),currTime);
		if(mo instanceof OpManagerObject)
		{
			OpManagerObject opmObj = (OpManagerObject) mo;
			List pollers = opmDC.getPollers(opmObj.getCategory());
			if(pollers == null)
			{
				return;
			}
			Iterator it = pollers.iterator();
			while(it.hasNext())
			{
				CategoryPoller cp = (CategoryPoller) it.next();
				cp.startDependentUnavailable(opmObj);
			}
		}
	}
	
	/**
	 * Records parent-down in availability only; no poller is told.
	 */
	private void startParentDown(ManagedObject mo,long currTime)
	{
		availHandle.startParentDown(mo.getMoID(),currTime);
	}
	private void startOnHold(ManagedObject mo,long currTime)
	{
		availHandle.startOnHold(mo.getMoID(),currTime);
		if(mo instanceof OpManagerObject)
		{
			OpManagerObject opmObj = (OpManagerObject) mo;
			List pollers = opmDC.getPollers(opmObj.getCategory());
			if(pollers == null)
			{
				return;
			}
			Iterator it = pollers.iterator();
			while(it.hasNext())
			{
				CategoryPoller cp = (CategoryPoller) it.next();
				cp.startOnHold(opmObj);
			}
		}
	}
	private void startMaintenance(ManagedObject mo,long currTime)
	{
		availHandle.startMaintenance(mo.getMoID(),currTime);
		if(mo instanceof OpManagerObject)
		{
			OpManagerObject opmObj = (OpManagerObject) mo;
			List pollers = opmDC.getPollers(opmObj.getCategory());
			if(pollers == null)
			{
				return;
			}
			Iterator it = pollers.iterator();
			while(it.hasNext())
			{
				CategoryPoller cp = (CategoryPoller) it.next();
				cp.startMaintenance(opmObj);
			}
		}
	}
	private void endDownState(ManagedObject mo,long currTime)
	{
		availHandle.endDownState(mo.getMoID(),currTime);
		if(mo instanceof OpManagerObject)
		{
			OpManagerObject opmObj = (OpManagerObject) mo;
			List pollers = opmDC.getPollers(opmObj.getCategory());
			if(pollers == null)
			{
				return;
			}
			Iterator it = pollers.iterator();
			while(it.hasNext())
			{
				CategoryPoller cp = (CategoryPoller) it.next();
				cp.endDownState(opmObj);
			}
		}
	}
	
	private void endDependentUnavailable(ManagedObject mo,long currTime)
	{
		availHandle.endDependentUnavailable(mo.getMoID(),currTime);
		if(mo instanceof OpManagerObject)
		{
			OpManagerObject opmObj = (OpManagerObject) mo;
			List pollers = opmDC.getPollers(opmObj.getCategory());
			if(pollers == null)
			{
				return;
			}
			Iterator it = pollers.iterator();
			while(it.hasNext())
			{
				CategoryPoller cp = (CategoryPoller) it.next();
				cp.endDependentUnavailable(opmObj);
			}
		}
	}
	
	private void endParentDown(ManagedObject mo,long currTime)
	{
		availHandle.endParentDown(mo.getMoID(),currTime);
	}
	private void endOnHold(ManagedObject mo,long currTime)
	{
		availHandle.endOnHold(mo.getMoID(),currTime);
		if(mo instanceof OpManagerObject)
		{
			OpManagerObject opmObj = (OpManagerObject) mo;
			List pollers = opmDC.getPollers(opmObj.getCategory());
			if(pollers == null)
			{
				return;
			}
			Iterator it = pollers.iterator();
			while(it.hasNext())
			{
				CategoryPoller cp = (CategoryPoller) it.next();
				cp.endOnHold(opmObj);
			}
		}
	}
	private void endMaintenance(ManagedObject mo,long currTime)
	{
		availHandle.endMaintenance(mo.getMoID(),currTime);
		if(mo instanceof OpManagerObject)
		{
			OpManagerObject opmObj = (OpManagerObject) mo;
			List pollers = opmDC.getPollers(opmObj.getCategory());
			if(pollers == null)
			{
				return;
			}
			Iterator it = pollers.iterator();
			while(it.hasNext())
			{
				CategoryPoller cp = (CategoryPoller) it.next();
				cp.endMaintenance(opmObj);
			}
		}
	}
}
