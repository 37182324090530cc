package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.eventdb.FilterClient;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Properties;

/**
 * This is a filter which capable of detecting event flood and notify to the
 * clients with certain events.
 */

public class DetectEventFlood implements FilterClient
{
	/**
	 * Per-entity count of monitored events, keyed by entity name. A value of -1 marks an entity as
	 * flooded, after which its monitored events are dropped.
	 */
	public static Hashtable eventsCollectedPerHour = new Hashtable();
	// If there is need for dynamic setting of Events for that we need to
	// listen to updates from the client side for this parameter
	// For now going for a static one
	public String monitoredEventTypes[] = {"Eventlog Alarm"};
	// Default No of Events that accepted per hour
	public static int defaultEventsPerHour = 1000;
	// Overriden by the user parameters if availble else same to default
	public static int eventsPerHour = defaultEventsPerHour;
	public static long floodEventInterval = 1000 * 60 * 60; // time interval
	// Time interval for next flood event
	public static long nextFloodInterval = 0;
	public static String nextFormattedFloodInterval = "";
	private static EventAPI eApi;
	
	
	/**
	 * On server role 1 the constructor returns early, so eventsPerHour keeps its default and eApi
	 * stays null until generateFldInfoEvent looks it up.
	 */
	public DetectEventFlood () 
	{
		if (NmsUtil.getServerRole() == 1)
			return;
		String eventsPerHourStr = NmsUtil.getParameter("EVENTS_PER_HOUR");
		if (eventsPerHourStr == null || eventsPerHourStr.trim().equals(""))
		{
			eventsPerHourStr = String.valueOf(defaultEventsPerHour);
		}
		if((eventsPerHourStr != null) && (!eventsPerHourStr.trim().equals("")))
		{
			try
			{
				eventsPerHour=Integer.parseInt(eventsPerHourStr.trim());
				// The configured limit can only raise the threshold. For example, 500 is lifted to
				// 1000, while 5000 is kept.
				if (eventsPerHour < defaultEventsPerHour)
				{
					eventsPerHour =  defaultEventsPerHour;
					OpManagerLogger.printLog(3, "Specified EVENTS_PER_HOUR cannot be less than "  + defaultEventsPerHour + ". So setting EVENTS_PER_HOUR = " + defaultEventsPerHour  );
				}
			}
			catch (Exception ex)
			{
				// A non-numeric value leaves eventsPerHour at whatever it held before, which is
				// the default on first construction.
				ex.printStackTrace();
			}
		}
		// Wait until the EventAPI becomes available
		while(eApi == null)
		{
			// This loop blocks the constructor until the API is registered, polling every 100 ms
			// with no upper bound.
			eApi = (EventAPI)NmsUtil.getAPI("EventAPI");
			try 
			{
				Thread.sleep(100L);
			}
			catch (Exception e){}
		}
	}
	/**
	 * Do noting for now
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
			//DetectEventFlood is only for the classic opm
			return e;
		} 
		NmsLogMgr.eventAudit.log("EF - floodfilter executed : " + e.getEntity(),4);
		try
		{
			boolean toAdd = true;
			int previousEventCount = 0;
			int currentEventCount = 0;
			String entity = e.getEntity();
			e.getCategory();
			String eventText = e.getText();
			Properties eventProps = e.getProperties();
			// Events with no entity, and events whose text starts with the flood-stop prefix, pass
			// through uncounted, so the generated notice is never itself dropped.
			if (entity == null || entity.trim().equals("") || eventText.startsWith("EVENT PROCESSING STOPPED. ")) // NO I18N
			{
				// We need to allow the event processing stopped
			}
			else if (eventProps == null)
			{
				//Go with what it is, needn't to add or remove this event at the flood prospect
			}
			else
			{
				// Entity is available and the event is not a flood filter
				// generated event as well
				// Look whether it is from a entity whose count to be taken
				// into consideration for flood detection is available or not
				String eventType = eventProps.getProperty("EVENTTYPE");
				boolean toMonitor = false;
				for (int i = 0; i < monitoredEventTypes.length; i++)
				{
					String monitoredEvent = monitoredEventTypes[i];
					if (eventType != null && eventType.equals(monitoredEvent))
					{
						toMonitor = true;
						break;
					}
				}
				if (toMonitor)
				{
					// Increment the number of events collected so far and
					// check if it is greater than the limit set or not.
					try
					{
						// A missing entry counts as 0, so the first monitored event from an entity
						// stores 1.
						Integer previousEventCountInteger = (Integer) eventsCollectedPerHour.get(entity);
						if (previousEventCountInteger != null)
						{
							previousEventCount = previousEventCountInteger.intValue();
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
					// If resource is in flooded state then we neednt add
					// to the database also, hence returning null
					if (previousEventCount == -1)
					{
						currentEventCount = -1;
						toAdd = false;
					}
					else
					{
						currentEventCount = previousEventCount + 1;
						// With the default limit of 1000, event number 1001 triggers the flood
						// notice, the entity is marked -1, and that event is dropped.
						if (currentEventCount > eventsPerHour)
						{
							// Generate Event Flood Stop event
							currentEventCount = -1;
							toAdd = false;
							// The incoming event object itself is rewritten and re-added as the
							// notice.
							generateFldInfoEvent(e);
						}
					}
					eventsCollectedPerHour.put(entity, currentEventCount);
				}
			}
			
			if (toAdd)
			{
				return e;
			}
			OpManagerLogger.printLog(3, "Event with entity " + entity + " dropped."); // No I18N
			// Returning null drops the event, and every caught exception falls through to
			// returning the original event unchanged.
			return null;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return e;
	}
	/**
	 * This should filter the given alert and return a alert after filtering.
	 */
	public Alert filter(Alert a)
	{
		NmsLogMgr.eventAudit.log("floodfilter executed",4); // No I18N
		return a;
	}
	/**
	 * Generate Event Flood Info Event
	 * @param e
	 */
	public static void generateFldInfoEvent(Event e)
	{
		// Severity defaults to 1, and any unrecognised EVENT_FLOOD_SEVERITY text also leaves it at
		// 1.
		int sev =  1;
		String severity = NmsUtil.getParameter("EVENT_FLOOD_SEVERITY");
		if (severity != null && !severity.trim().equals(""))
		{
			if (severity != null && severity.equalsIgnoreCase("critical"))  // NO I18N
			{
				sev = 1;
			}
			else if (severity != null && severity.equalsIgnoreCase("trouble"))  // NO I18N
			{
				sev = 2;
			}
			else if (severity != null && severity.equalsIgnoreCase("attention"))  // NO I18N
			{
				sev = 3;
			}
			else if (severity != null && severity.equalsIgnoreCase("info"))  // NO I18N
			{
				sev = 6;
			}
		}
		if (eApi == null)
		{
			eApi = (EventAPI)NmsUtil.getAPI("EventAPI");
		}
		String category = "Info Events";  // No I18N
		String entity = e.getEntity();
		Properties eventProp = e.getProperties();
		// The original properties must hold displayName and EVENTTYPE, or eventType.toUpperCase()
		// below throws and the notice is not added.
		String displayName = eventProp.getProperty("displayName");
		String eventType = eventProp.getProperty("EVENTTYPE");
		String alarmCode =  eventProp.getProperty("ALARMCODE");
		Properties newProp = new Properties();
		newProp.setProperty("displayName",displayName);
		// The Info severity keeps the original entity, while the other severities move the notice
		// to a separate entity ending in "_event_flood".
		if(sev==6){
		newProp.setProperty("EVENTTYPE","30");
		}else{
			newProp.setProperty("EVENTTYPE","Event Process Stopped");

		}
		if (alarmCode != null)
		{
			newProp.setProperty("ALARMCODE",alarmCode);
		}
		e.setProperties(newProp);
		if(sev!=6){
			entity = displayName + "_event_flood";  // No I18N
			e.setEntity(entity);
		}
		e.setCategory(category);
		e.setSeverity(sev);
		// The argument order must match the placeholders {0} to {4} of the localized message.
		String[] args = {eventType.toUpperCase(),displayName,entity,eventsPerHour+"",nextFormattedFloodInterval};
		String text = MessageFormat.format(NmsUtil.GetString("webclient.fault.alarms.eventflood.stop"),args);
		e.setText(text);
		e.setTime(System.currentTimeMillis());
		try{
			eApi.addEvent(e);
		}catch (Exception ex){ex.printStackTrace();}
	}
}
