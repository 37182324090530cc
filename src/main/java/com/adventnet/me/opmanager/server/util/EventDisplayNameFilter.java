package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.FilterClient;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;

/**
 * This is a filter that sets the displayname in the event properties when it is missing
 */
public class EventDisplayNameFilter implements FilterClient {
	/**
	 * will not perform any init functionality for this class
	 */
	public void init()
	{
		
	}
	/**
	 * This should filter the given event and return a event after filtering.
	 */
	public Event filter(Event e)
	{
		//overload for msp
		if (NmsUtil.getServerRole() == 1)
		{
			//EventDisplayNameFilter is only for the classic opm
			return e;
		} 
		NmsLogMgr.eventAudit.log("EF - dispfilter executed : " + e.getEntity(),4);
		try {
			String displayName = null;
			// An existing displayName is never overwritten.
			if(e.getUserProperty("displayName") != null)
				return e;
			// The lookup key is the event source, not its entity.
			String entity = e.getSource();
			if(entity == null)
				return e;
			displayName = getDisplayName (entity);
			// The display name is stored as a user property, not in the properties that
			// DetectEventFlood reads.
			e.setUserProperty("displayName", displayName);
		} catch (Exception ex) {ex.printStackTrace();}
		
		return e;
	}
	/**
	 * Method to get the displayname from the source of the event
	 * @param name
	 * @return displayname
	 */
	static String getDisplayName (String name) throws NmsStorageException, UserTransactionException {
		return DBServer.comapi.comtorel.getDisplayName(name);
	}
	/**
	 * Will not apply any filter for alarms
	 */
	public Alert filter(Alert a)
	{
		//overload for msp
		if (NmsUtil.getServerRole() == 1)
		{
			//EventDisplayNameFilter is only for the classic opm
			return a;
		} 
		NmsLogMgr.ALERT_AUDITUSER.log("AF - dispfilter executed : " + a.getEntity(),4);
		return a;
	}

}
