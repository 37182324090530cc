/*
 * Turns alarm suppression on or off for a managed object by creating, changing or deleting a named
 * event filter, then posts an event announcing the new state. setAlarmSuppression reads a
 * 'FilterObject' table from the given properties and picks its action from the 'suppressInt' value
 * and from whether a filter with that name already exists. It then reads the filter back to derive
 * suppressInterval in hours. genEvent reads that shared static field to word its text, so the
 * field is set before the final genEvent call. API handles are fetched on first use and cached in
 * static fields.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.eventdb.EventFilterAPI;
import com.adventnet.nms.eventdb.FilterAction;
import com.adventnet.nms.eventdb.InputEvent;
import com.adventnet.nms.eventdb.UserFilter;
import com.adventnet.nms.server.FilterObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.util.Hashtable;
import java.util.Properties;

public class OpManagerSuppressAlarm
{
	/**
	 * Lookup handles obtained on first use and reused by all later calls.
	 */
	private static EventFilterAPI eventFilterAPI = null;
	private static EventAPI eventAPI = null;
	private static TopoAPI topoAPI = null;
	/**
	 * Suppression length in whole hours, written by setAlarmSuppression after the read-back and
	 * read by genEvent; zero or less makes the event text say forever.
	 */
	private static int suppressInterval = 0;

	/**
	 * Expects filterProps to hold 'FilterObject', a Hashtable with at least 'name' and
	 * 'suppressInt', and 'startTime'; a missing suppressInt throws NullPointerException out of the
	 * method.
	 */
	public static void setAlarmSuppression(Properties filterProps)
	{
		FilterObject[] filterObject = null;

		// Stays true except on the delete path, where it switches the event text to deactivation.
		boolean suppressAlarm = true;

		if(eventFilterAPI == null)
		{
			eventFilterAPI = (EventFilterAPI)NmsUtil.getAPI("EventFilterAPI");
		}

		Hashtable filter = (Hashtable)filterProps.get("FilterObject");
		String filterName[] = new String[1];
		filterName[0] = new String();
		filterName[0] = (String)filter.get("name");


		try
		{
			// A lookup failure is only logged, leaving filterObject null so the create path below
			// runs.
			filterObject = eventFilterAPI.getFilters(filterName);
		}
		catch(Exception e)
		{
			OpManagerLogger.printErr(2,"Exception while getting FilterObject",e);
		}

		if(filterObject != null)
		{


			// An existing filter with suppressInt '0' means suppression is being switched off, so
			// the filter is removed.
			if(((String)filter.get("suppressInt")).equals("0"))
			{
				boolean flag = false;
				suppressAlarm = false;
				try
				{
					flag = eventFilterAPI.deleteFilters(filterName);
				}
				catch(Exception e)
				{
					OpManagerLogger.printErr(2,"Exception while deleting alertFilter entry for "+filterName[0],e);
				}
				if(flag == true)
				{
					OpManagerLogger.printLog(4,"Filter deleted = "+filterName[0]);
				}


			}
			else if(((String)filter.get("suppressInt")).equals("-1"))
			{

					boolean flag = false;
					filterObject = new FilterObject[1];
					try
					{
						filterObject = eventFilterAPI.getFilters(filterName);

					}
					catch(Exception e)
					{
						OpManagerLogger.printErr(2," line no:97 Exception while getting from  alert.Filter for "+filterName[0],e);
					}
					// The -1 case rewrites the existing filter's action as a FilterAction whose
					// suppressInt is '0'.
					FilterAction filterAction[] = new FilterAction[1];
					filterAction[0] = new FilterAction();
					Properties filterCriteria = new Properties();

					filterCriteria.put("name",(String)filter.get("name"));
					filterCriteria.put("suppressAll",(String)filter.get("suppressAll"));
					filterCriteria.put("suppressInt","0");


					filterAction[0].setProperties(filterCriteria);


					// Runs before suppressInterval is recomputed below, so this event's wording
					// uses the value left from the previous call, and a second event follows at
					// the end.
					genEvent((String)filterProps.get("startTime"),(String)filter.get("source"),suppressAlarm);
					try
					{
						flag = eventFilterAPI.setFilterActions(filterName[0],filterAction,true);
					}
					catch(Exception e)
					{
						OpManagerLogger.printErr(2,"Exception while modifying alertFilter entry for "+filterName[0],e);
					}


			
			}
			else
			{
				// Any other value on an existing filter replaces its action with a UserFilter
				// built from 'ActionName' and 'userclass'.
				boolean flag = false;
				filterObject = new FilterObject[1];
				try
				{
					filterObject = eventFilterAPI.getFilters(filterName);
				}
				catch(Exception e)
				{
					OpManagerLogger.printErr(4," line no:111  Exception while getting from  alert.Filter for "+filterName[0],e);
				}
				Properties filterCriteria = new Properties();
				filterCriteria.put("name",(String)filter.get("ActionName"));
				filterCriteria.put("userclass",(String)filter.get("userclass"));

				UserFilter userFilter[] = new UserFilter[1];

				userFilter[0] = new UserFilter();
				userFilter[0].setProperties(filterCriteria);

				try
				{
					flag = eventFilterAPI.setFilterActions(filterName[0],userFilter,true);
				}
				catch(Exception e)
				{
					OpManagerLogger.printErr(2,"Exception while modifying alertFilter entry for "+filterName[0],e);

				}

				if(flag == true)
				{
					OpManagerLogger.printLog(4,"Filter Modified "+filterName[0]);

				}

			}

		}/* end if FilterObject != null*/
		else
		{
			// No filter and suppressInt '0': there is nothing to switch off, so no event is
			// generated.
			if(((String)filter.get("suppressInt")).equals("0"))
			{
				return;
			}

			// A non-numeric value throws NumberFormatException here, which is not caught.
			long suppressInt = Long.parseLong((String)filter.get("suppressInt"));

			// A positive interval creates a filter matching on source and name with a UserFilter
			// action; zero returned above, so the else branch gets negative values such as -1.
			if(suppressInt > 0)
			{

				Properties filterCriteria = new Properties();
				filterCriteria.put("source",filter.get("source"));
				filterCriteria.put("name", filter.get("name"));
				filterObject = new FilterObject[1];
				filterObject[0] = new FilterObject();
				filterObject[0].criteria=filterCriteria;

				filterCriteria = new Properties();
				filterCriteria.put("name",(String)filter.get("ActionName"));
				filterCriteria.put("userclass",(String)filter.get("userclass"));

				UserFilter userFilter[] = new UserFilter[1];

				userFilter[0] = new UserFilter();
				userFilter[0].setProperties(filterCriteria);

				filterObject[0].actions=(FilterAction[])userFilter;


			}
			else
			{

				// A negative interval creates a filter whose FilterAction carries suppressAll and
				// the raw suppressInt, and posts an event at once.
				Properties filterCriteria = new Properties();
				filterCriteria.put("source",filter.get("source"));
				filterCriteria.put("name", filter.get("name"));
				filterObject = new FilterObject[1];
				filterObject[0] = new FilterObject();
				filterObject[0].criteria=filterCriteria;

				FilterAction filterAction[] = new FilterAction[1];
				filterAction[0] = new FilterAction();
				filterCriteria = new Properties();
				filterCriteria.put("name",(String)filter.get("ActionName"));
				filterCriteria.put("suppressAll",(String)filter.get("suppressAll"));
				filterCriteria.put("suppressInt",(String)filter.get("suppressInt"));

				filterAction[0].setProperties(filterCriteria);
				filterObject[0].actions=filterAction;
				genEvent((String)filterProps.get("startTime"),(String)filter.get("source"),suppressAlarm);
			}

			try
			{
				eventFilterAPI.setFilters(filterObject);
			}
			catch(Exception e)
			{
				OpManagerLogger.printErr(2,"Exception while setting filterObject ",e);
			}
		}
		try
		{
			// Reads the filter back to derive the interval; if the lookup returns null the method
			// ends without the final event.
			filterObject = eventFilterAPI.getFilters(filterName);
			if(filterObject == null)
			{
				return;
			}
			FilterAction filterAction[] = filterObject[0].actions;
			String actionName = filterAction[0].name;
			// The code treats the first action's name as the filter name followed by a millisecond
			// count: name 'R1' with action 'R17200000' gives 7200000 / 3600000 = 2 hours, and
			// integer division makes 1800000 give 0. A parse failure is logged and leaves
			// suppressInterval unchanged.
			suppressInterval =  Integer.parseInt(actionName.substring(filterName[0].length(),actionName.length()))/3600000;
		}
		catch(Exception e)
		{
			OpManagerLogger.printErr(2,"Exception while getting filterObject : line no 276 ",e);
		}

		genEvent((String)filterProps.get("startTime"),(String)filter.get("source"),suppressAlarm);

	}

	/**
	 * Posts a severity-5 event on the object named by source, timed by a millisecond string; any
	 * exception, such as from an unparsable time, is logged and no event is added.
	 */
	private static void genEvent(String time,String source,boolean suppressAlarm)
	{
		try
		{

			if(eventAPI == null)
			{
				eventAPI = (EventAPI)NmsUtil.getAPI("EventAPI");
			}
			if(topoAPI == null)
			{
				topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
			}
			InputEvent evt = new InputEvent();

			int id = 0;
			String text = null;
			String entity = null;

			//-- get count of all events and allot an id for the new event created
			id = eventAPI.getTotalEventCount();
			// The id is one more than the current total event count.
			id ++;

			if(suppressAlarm)
			{
				if( suppressInterval > 0)
				{
					text = "Alarm Suppression activated for "+suppressInterval+" hour(s).";
				}
				else
					text = "Alarm Suppression activated forever ";

				entity = source+"_suppressEvent";
			}
			else 
			{
				text = "Alarm Suppression deactivated.";
				entity = source+"_enableEvent";
			}

			OpManagerObject OMObject = (OpManagerObject)topoAPI.getByName(source);

			String category = OMObject.getCategory();
			Long t = new Long(time);

			evt.setId(id);
			evt.setSource(source);
			// Appends '_suppressEvent' to the entity built above, so source 'R1' yields
			// 'R1_suppressEvent_suppressEvent' or 'R1_enableEvent_suppressEvent'.
			evt.setEntity(entity+"_suppressEvent");
			evt.setCategory(category);
			evt.setTime(t.longValue()); //set the given start time
			evt.setText(text); //set the message text
			evt.setSeverity(5);
			evt.setUserProperty("displayName",OMObject.getDisplayName());
			eventAPI.addEvent(evt);


		}
		catch(Exception e)
		{
			OpManagerLogger.printErr(2,"Exception while getting event API handle ",e);
			e.printStackTrace();
		}
	}

}
