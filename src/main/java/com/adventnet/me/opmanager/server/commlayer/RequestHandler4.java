/*
 * Answers category, polling, map filter, rack, floor and chassis requests by request ID, mostly by
 * handing the request properties to helper utilities and returning their result. The constructor
 * blocks until the topology API is available and stores it in a static field shared by every
 * instance, so dispatch can use it at once. Category changes are applied to topology objects
 * directly. Map maker filter lists are assembled here from fixed entries, category data and
 * business views. Helper failures are mostly logged and leave the response empty or partial.
 */
package com.adventnet.me.opmanager.server.commlayer;

import com.adventnet.me.opmanager.server.apminteg.IT360Exception;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.category.CategoryObject;
import com.adventnet.me.opmanager.server.map.ChassisUtil;
import com.adventnet.me.opmanager.server.util.CustomDataCollection;
import com.adventnet.me.opmanager.server.util.CustomGraphInfoParser;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.server.util.RackViewUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.discovery.WLCTopoUtil;
import com.adventnet.me.opmanager.wireless.topoobject.MerakiController;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.eventdb.InputEvent;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class RequestHandler4  implements OpManagerRequestIDs
{	
	/**
	 * Shared by all instances: the constructor sets topoAPI and mapAPI, and generateEvent fills
	 * eventAPI on first use.
	 */
	private static TopoAPI topoAPI = null;
	private static EventAPI eventAPI = null;
	private static MapAPI mapAPI = null;
	/**
	 * Polls for the topology API every 100 ms until it is non-null, ignoring interruptions, so
	 * construction only finishes once the API is found. The map API is fetched once, with no wait.
	 */
	RequestHandler4(){
		while(topoAPI == null) {
			topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");	
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
			}
		}
		mapAPI = (MapAPI)NmsUtil.getAPI("MapAPI");
	}

	Properties getResultForRequest(Properties reqProps,int requestID) throws IT360Exception
	{
		Properties resProps = new Properties();
		// Each property name is a device name, and its value is that device's new category.
		if(requestID == MODIFY_CATEGORY){
			Enumeration keys = reqProps.propertyNames();
			while(keys.hasMoreElements()){
				String name = (String)keys.nextElement();
				String newCategory = reqProps.getProperty(name);
				try{
					ManagedObject mo = topoAPI.getByName(name);
					OpManagerObject originalObject =null;
					// Only OpManagerObject devices are changed; unknown names and other object
					// types are skipped.
					if(mo != null && mo instanceof OpManagerObject) {
						originalObject = (OpManagerObject)mo;
					}else{
						continue;	
					}
					String objName = originalObject.getName();
					String key = "stat\t"+objName.trim()+"\t"+"2.2.1.16";	//No I18N
					String oldCategory = originalObject.getCategory();
					// An unchanged category is skipped, so no topology update is made for it.
					if(oldCategory.equals(newCategory)) continue;
					WLCTopoUtil wlcTopoUtil = WLCTopoUtil.getInstance();
					// Wireless access points, wireless LAN controllers and MerakiController
					// objects keep their category.
					if(wlcTopoUtil.isAccessPointObj(originalObject) || wlcTopoUtil.isWLCObj(originalObject) || originalObject instanceof MerakiController) { //No I18N
						continue;
					}
					// The router flag follows the category: it is set only when the new category
					// is exactly Router and is cleared for any other.
					if(newCategory.equals("Router")){
						originalObject.setIsRouter(true);
					}else{
						originalObject.setIsRouter(false);
					}
					originalObject.setCategory(newCategory);
					topoAPI.updateObject(originalObject,true,false);
				}catch(Exception e){
					// A failure on one device is logged, and the loop goes on with the remaining
					// devices.
					printLogMessage(2,"Exception while processing Category change "	+ e);
				}
			}
		}
		else if(requestID == GET_DATA_COLLECTION_PARAMETERS){
			OpManagerLogger.printLog(4,"----------------GET_DATA_COLLECTION_PARAMETERS ------------"+reqProps);
			Properties customGraphProp = CustomGraphInfoParser.getInstance().getAllCustomGraphInfo();
			Properties defaultGraphProp = CustomGraphInfoParser.getInstance().getAllDefaultGraphInfo();
			resProps.put("CUSTOMGRAPH",customGraphProp);
			resProps.put("DEFAULTGRAPH",defaultGraphProp);
			OpManagerLogger.printLog(4,"Response props for GET_DATA_COLLECTION_PARAMETERS---->"+resProps);
			
		}
		else if(requestID == ADD_EDIT_DELETE_POLLS){
			OpManagerLogger.printLog(4,"------------------ADD_EDIT_DELETE_POLLS-------------"+reqProps);
			// Each list is optional, and a missing or empty one is skipped. Deletes run first,
			// then adds, then edits.
			Vector addVect = (Vector)reqProps.get("ADD");
			Vector editVect = (Vector) reqProps.get("EDIT");
			Vector deleteVect = (Vector)reqProps.get("DELETE");

			if(deleteVect != null && deleteVect.size() > 0){
				OpManagerLogger.printLog(4, "Delete Vector -->" +deleteVect);
				CustomDataCollection.getInstance().deleteDataToPolls(deleteVect);
			}
			if(addVect != null && addVect.size() > 0){
				CustomDataCollection.getInstance().addDataToPolls(addVect);
			}
			if(editVect != null && editVect.size() > 0){
				CustomDataCollection.getInstance().editDataToPolls(editVect);
			}

		}
	   else if(requestID==GET_FILTER_CATEGORIES)
			{
				// Returned at once, so the filtered categories make up the whole response.
				Properties props = new Properties();
				props.putAll(OpmCommonUtil.getInstance().getFilteredCategories());
				return props;
			}
	    else if(requestID == ADD_RACK){
			   try {
				if(reqProps != null){
					   // The helper's result replaces the response. If the helper throws, the
					   // stack trace is printed and the empty response is returned; the other rack
					   // branches behave the same way.
					   resProps = RackViewUtil.saveRackBuilder(reqProps);
				   }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	    else if(requestID == SAVE_RACK_UPDATE){
			   try {
				if(reqProps != null){
					   resProps = RackViewUtil.updateRackBuilder(reqProps);
				   }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	    else if(requestID == GET_RACK_OBJECT_DETAILS){
			   try {
				if(reqProps != null){
					String rackName = reqProps.getProperty("rackName");
					resProps = RackViewUtil.getAllRackObjects(rackName);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	    else if(requestID == GET_RACK_NAMES){
			   try {
				   resProps = RackViewUtil.getRackNames();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	    else if(requestID == ADD_RACKFLOOR){
			   try {
				if(reqProps != null){
					   resProps = RackViewUtil.saveFloorBuilder(reqProps);
				}
			} catch (Exception e) {
				   printLogMessage(2,"Exception while adding floor view ",e);
			}
		}
	    else if(requestID == SAVE_RACKFLOOR_UPDATE){
			   try {
				if(reqProps != null){
					   resProps = RackViewUtil.updateFloorBuilder(reqProps);
				   }
			} catch (Exception e) {
				   printLogMessage(2,"Exception while adding floor view ",e);
			}
		}
	    else if(requestID == GET_FLOOR_OBJECT_DETAILS){
			   try {
				if(reqProps != null){
					// floorId is parsed as a long. A missing or non-numeric value throws, which is
					// logged and leaves the response empty.
					long floorId = Long.parseLong(reqProps.getProperty("floorId").toString());
					resProps = RackViewUtil.getFloorAllObjects(floorId);
				}
			} catch (Exception e) {
				   printLogMessage(2,"Exception while getting floor view properties ",e);
			}
		}
	    else if(requestID == ADD_CHASSISBUILDER){
			   try {
				if(reqProps != null){
					   resProps = ChassisUtil.saveChassisBuilder(reqProps);
				   }
			} catch (Exception e) {
				   printLogMessage(2,"Exception while adding chassis builder view ",e);
			}
		}
	    else if(requestID == GET_UCS_OBJECT_DETAILS){
			   try {
				if(reqProps != null){
					   resProps = ChassisUtil.getUCSDetails(reqProps);
				   }
			} catch (Exception e) {
				   printLogMessage(2,"Exception while adding chassis view ",e);
			}
		}
	    else if(requestID == GET_CHASSIS_FILTERED_DEVICES){
			   try {
				if(reqProps != null){
					   resProps = ChassisUtil.getChassisDetails(reqProps);
				   }
			} catch (Exception e) {
				   printLogMessage(2,"Exception while getting chassis props ",e);
			}
		}
	    else if(requestID==GET_FILTERED_DEVICES){
	    	// The key is the localized Devices string, and filterID selects which filter's devices
	    	// are listed.
	    	resProps.put(NmsUtil.GetString("Devices"),OpmCommonUtil.getInstance().getFilteredDevices(reqProps.getProperty("filterID")));
	    }
	    else if(requestID == GET_MAPMAKER_FILTER_CATEGORIES) {
	    	// All response keys are localized labels. General and Infrastructure View come from
	    	// getFilterDetails, followed by business views and site names.
	    	getFilterDetails(resProps);
	    	Map<String, String> bViews = OpmCommonUtil.getInstance().getSortedBusinessViews(true);
	    	// Copied into a LinkedHashMap in the order the sorted map yields its keys.
	    	LinkedHashMap filterMap3 = new LinkedHashMap();
	    	for (String bView : bViews.keySet()) {
				filterMap3.put(bView.toString(),bViews.get(bView));
			}
			resProps.put(NmsUtil.GetString("BusinessView"),filterMap3);
			resProps.put(NmsUtil.GetString("SiteNames"),OpManagerDBUtil.getInstance().getProbeDisplayNames());
	    }
	    else 
	    {
	    	try {
				if(requestID == GET_CHASSIS_FILTERED_DEVICES){
					   if(reqProps != null){
						   resProps = ChassisUtil.getChassisDetails(reqProps);
					   }
				}
			} catch (Exception e) {
				printLogMessage(2,"Exception while getting chassis props ",e);
			}
	    }
	    return resProps;
	}
	
	/**
	 * General filters use fixed numeric IDs as string keys. IDs 1 and 2, the Windows and Unix
	 * filters, are left out when IT360Util.isIT360 is set. As a Hashtable, this map keeps no
	 * insertion order.
	 */
	private void getFilterDetails(Properties resProps) {
    	Hashtable filterMap1 = new Hashtable();
    	if (!IT360Util.isIT360) {
			filterMap1.put(Integer.toString(1),NmsUtil.GetString("webclient.general.allwindowsdevices"));
			filterMap1.put(Integer.toString(2),NmsUtil.GetString("webclient.general.allunixdevices"));
    	}
		filterMap1.put(Integer.toString(3),NmsUtil.GetString("webclient.general.networkingdevices"));
		filterMap1.put(Integer.toString(4),NmsUtil.GetString("All Devices"));
		filterMap1.put(Integer.toString(7),NmsUtil.GetString("webclient.general.allracks"));
		filterMap1.put(Integer.toString(8),NmsUtil.GetString("webclient.general.allfloors"));
		resProps.put(NmsUtil.GetString("General"), filterMap1);
		
		List<CategoryObject> categories = CategoryHandler.getInstance().getAllCategoriesInfo();
		List catList = new ArrayList();
		// The property holds a comma-separated list of category names. Parts are compared exactly
		// as written, so Printer,UPS excludes those two names, but a space after a comma becomes
		// part of the next name.
		String categoriesToExclude = OpManagerUtil.getInstance().getUIProps().getProperty("_exclude_categories");
		if(categoriesToExclude!=null && !categoriesToExclude.equals("")){
			String[] excludeArr = categoriesToExclude.split(",");
			catList = Arrays.asList(excludeArr);
		}
		LinkedHashMap filterMap2 = new LinkedHashMap();
		for (CategoryObject category : categories) {
			String catName = category.getName();
			// Keys are iv_ plus the category ID, in the order getAllCategoriesInfo returns them.
			// Each value is the category's localized map display text.
			if(catList.isEmpty() || (!catList.isEmpty() && !catList.contains(catName))){
				filterMap2.put("iv_"+category.getCategoryID(),NmsUtil.GetString(category.getMapDisplay()));
			}
		}
		resProps.put(NmsUtil.GetString("Infrastructure View"),filterMap2);
    }
	
	/**
	 * Raises an event for source with entity source_Poll, the given category, severity 5 and the
	 * current time. The event ID is the current total event count plus one; for example, with 40
	 * events the new ID is 41.
	 */
	private void generateEvent(String source,String categoryValue){					
		OpManagerLogger.printLog(4, "generateEvent method is called--->");
		try{
			if(eventAPI == null){		
				eventAPI = (EventAPI)NmsUtil.getAPI("EventAPI");
			}
			InputEvent evt = new InputEvent();
			int id = eventAPI.getTotalEventCount();
			id++;
			evt.setId(id);
			evt.setSource(source);
			evt.setEntity(source+"_Poll");
			evt.setCategory(categoryValue);
			evt.setTime(System.currentTimeMillis());
			evt.setText("Device Active and Responding");
			evt.setSeverity(5);
			eventAPI.addEvent(evt);
		}catch(Exception e){
			OpManagerLogger.printErr(2,"Exception while getting event API handle ",e);
			e.printStackTrace();
		}			
	}
	/**
	 * Passes the throwable along with the message to printErr, so the failure details go into the
	 * log.
	 */
	private static void printLogMessage(int level,Object message,Throwable exp){
		OpManagerLogger.printErr(level,message, exp);
	}

	private static void printLogMessage(int level,Object message){
		OpManagerLogger.printLog(level,message.toString());
	}
}
