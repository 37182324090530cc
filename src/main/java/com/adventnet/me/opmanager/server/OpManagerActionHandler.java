/*
 * Filters events and alerts so that a source can be silenced for a time after it raises a
 * _suppressEvent. The static suppressInfo table maps each event source to the time of its latest
 * suppress event. filter(Event) reads the interval from the source's filter action and then passes
 * the event, drops it or deletes the filter. For an untracked source, the latest suppress event
 * comes from getSuppressEventFromDB. init must run before filter(Event), because suppressInfo is
 * created only there.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.eventdb.EventFilterAPI;
import com.adventnet.nms.eventdb.FilterAction;
import com.adventnet.nms.eventdb.FilterClient;
import com.adventnet.nms.server.FilterObject;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class OpManagerActionHandler implements FilterClient
{
	private static EventFilterAPI eventFilterAPI = null;
	private static EventAPI eventAPI = null;
	FilterObject []filterObject = null;
	FilterAction []filterAction = null;
	private static Hashtable suppressInfo = null;

	/**
	 * Passes every alert when the server role is 1; otherwise it drops only alerts whose entity
	 * ends with _suppressEvent.
	 */
	public Alert filter(Alert alt) {
		
    if (NmsUtil.getServerRole() == 1) {
      return alt;
    }
    NmsLogMgr.ALERT_AUDITUSER.log("AF - alarmFilterAction executed : "
        + alt.getProperties(), 4);
    if (alt.getEntity().endsWith("_suppressEvent")) {
      return null;
    }
    return alt;
	}

	public Event filter(Event evt)
	{
		if(NmsUtil.getServerRole() == 1)
		{
			return evt;
		}
		NmsLogMgr.eventAudit.log("EF - alarmFilterAction executed : "+evt.getProperties(),4);
			//If _suppressEvent occurs then remove the filter after the alarmfilter interval time
		filterObject = new FilterObject[1];
		String [] filterName = new String[1];
		filterName[0] = evt.getSource();
		
		
		if(eventFilterAPI == null )
		{
			 eventFilterAPI =(EventFilterAPI) NmsUtil.getAPI("EventFilterAPI");
		}
		try
		{	
			filterObject = eventFilterAPI.getFilters(filterName);
		}
		catch(Exception e)
		{
			OpManagerLogger.printLog(4," line no:44 Exception while getting from  event.Filter for " +filterName[0]+" = "+e);
		}
		// Only the first filter for the source and its first action are used.
		filterAction = filterObject[0].actions;
		Properties actionProps = filterAction[0].getProperties();
		
		
		
		if(suppressInfo.size() > 0)
		{
			if(suppressInfo.containsKey(filterName[0]))
			{
				
				String actionName = (String)actionProps.get("name");
				// The action name is the source name followed by the interval: source router1 with
				// action router1300000 gives 300000, in the units of event times.
				long suppressInt = Long.parseLong(actionName.substring(filterName[0].length(),actionName.length()));
				long startTime = Long.parseLong((String)suppressInfo.get(filterName[0]));
				long newEvtTime = evt.getTime();
				
				if(evt.getEntity().endsWith("_enableEvent"))
				{
					suppressInfo.remove(filterName[0]);
					OpManagerLogger.printLog(4,filterName[0]+" is removed from hashtable");
					return evt;
				}
				// With start 1000 and interval 300000, a plain event at 400000 deletes the filter
				// and passes only if the deletion succeeds; one at 200000 falls to the final else
				// and is dropped.
				if(((newEvtTime - startTime) > suppressInt) && (!evt.getEntity().endsWith("_suppressEvent")))
				{
					boolean flag= false;
					try
					{
						flag = eventFilterAPI.deleteFilters(filterName);
						suppressInfo.remove(filterName[0]);
						OpManagerLogger.printLog(4,filterName[0]+" is removed from hashtable");
					}
					catch(Exception e)
					{
						OpManagerLogger.printLog(4,"Exception while deleting alertFilter after time interval is over for " +filterName[0]+" = "+e);
					}
					if(flag)
					{
						OpManagerLogger.printLog(4,"filter removed successfully after the time interval");
						return evt;
					}
					else
					{
						return null;
					}
				}
				else if( ((newEvtTime - startTime) < suppressInt )&& (evt.getEntity().endsWith("_suppressEvent")))
				{
					// A repeated suppress event restarts the window from its own time, whether or
					// not the old window had run out.
					suppressInfo.put(filterName[0],Long.toString(newEvtTime));
					return evt;
				}
				else if(((newEvtTime - startTime) > suppressInt )&& (evt.getEntity().endsWith("_suppressEvent")))
				{ 
					suppressInfo.put(filterName[0],Long.toString(newEvtTime));
					return evt;
				}
				else
				{
					return null;
				}
			}
			//When the suppressEvent recieved here, then this will be the first suppressevt
			else
			{
				if(evt.getEntity().endsWith("_suppressEvent"))
				{
					suppressInfo.put(filterName[0],Long.toString(evt.getTime()));
					return evt;
				}
				else
				{
					// A plain event from an untracked source passes only if the store holds a
					// suppress event for it; that event's time seeds the table, and the recursive
					// call then takes the tracked branch.
					Event tempEvt = getSuppressEventFromDB(evt);
					if(tempEvt == null)
					{
						return null;
					}
					else
					{
						suppressInfo.put(filterName[0],Long.toString(tempEvt.getTime()));
						tempEvt = filter(evt);
						return tempEvt;
					}
				}
			}
		}
		else
		{
			//When the received event entitiy is suppressEvent then add the source in the hashtable
			if(evt.getEntity().endsWith("_suppressEvent"))
			{
				suppressInfo.put(filterName[0],Long.toString(evt.getTime()));
				return evt;
			}
			else
			{
				Event tempEvt = getSuppressEventFromDB(evt);
				if(tempEvt == null)
				{
					return null;
				}
				else
				{
					suppressInfo.put(filterName[0],Long.toString(tempEvt.getTime()));
					tempEvt = filter(evt);
					return tempEvt;
				}
			}
		}
	}
			
	/**
	 * Returns the newest stored event whose entity is the source plus _suppressEvent, or null when
	 * none exists or the query fails. The first element seeds tempEvent, and later ones replace it
	 * only when strictly newer.
	 */
	private Event getSuppressEventFromDB(Event evt)
	{
		Event tempEvent = null;
		try
		{
			if(eventAPI == null)
			{
				eventAPI = (EventAPI)NmsUtil.getAPI("EventAPI");
			}
			String entity = evt.getSource();
			Properties p = new Properties();
			p.put("entity",entity+"_suppressEvent");
			Vector v = eventAPI.getObjects("Event",p);
			boolean firstTime = true;
			for(Enumeration e = v.elements();e.hasMoreElements();)
			{
				evt =(Event)e.nextElement();
				if(tempEvent != null && evt.getTime() > tempEvent.getTime())
				{
					tempEvent = evt;	
				}
				if(firstTime)
				{
					tempEvent = evt;
					firstTime = false;
				}
			}
			
		}
		catch(Exception e)
		{
			OpManagerLogger.printLog(4,"Exception while accessing eventDB "+e);
			e.printStackTrace();
		}
		return tempEvent;
	}
	public void init()
	{
		if(suppressInfo == null)
		{
			suppressInfo = new Hashtable();
		}
	}

}
