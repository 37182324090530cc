/*
 * Applies bulk device operations from the web client to topology objects and reports a result for
 * each device: SNMP community or credential changes, deletion, manage/unmanage, uplink dependency,
 * Server/Desktop category and alarm suppression. Most bulk methods loop over device names and call
 * a single-object helper. The helper checks the object out through the topology API, changes it,
 * writes it back with updateObject and unlocks it. The loop then stores a nested Properties entry,
 * keyed by device name, holding display name, status icon and a localized message. Several methods
 * also write audit entries, using operation ids from the static auditOperations map that
 * getInstance refreshes, and notify watchdog, license or NCM components. The remaining helpers run
 * relational queries for device lists, MOIDs, types and credential-map rows.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.discovery.FillCredentialDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDBackgroundActions;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;
import com.adventnet.me.opmanager.watchdog.dc.Protocols;
import com.adventnet.me.opmanager.wireless.api.MerakiAPIUtil;
import com.adventnet.me.opmanager.wireless.discovery.WLCTopoUtil;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.netutils.fw.util.WebClientUtilities;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;
import com.me.opstor.utils.SANUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * One shared instance is created lazily by getInstance. The constructor is also public, so other
 * code can build separate instances, and each one looks up its own API references.
 */
@SuppressWarnings("unchecked")
public class BulkOperationsUtil {

	private PollAPI pollAPI = null;
	/**
	 * Topology API used by almost every method to look up, check out, update and unlock objects.
	 * releaseResources sets it to null, so later calls on that same instance throw
	 * NullPointerException, which most methods catch and turn into false or null.
	 */
	private TopoAPI topoAPI = null;
	private static BulkOperationsUtil bulkOperationsUtil;
	FillCredentialDetails fillcredDetails= new FillCredentialDetails();
	/**
	 * Maps audit keys to operation ids; deleteObjects and manageObjects read OPERATIONID from it,
	 * while updateDependency reads OpManagerServerUtil.auditOperations through a local variable of
	 * the same name.
	 */
	public static HashMap auditOperations = new HashMap(); 
	
	public BulkOperationsUtil()
	{
		// Both APIs are fetched by name from the server registry once per instance, not per call.
		pollAPI = (PollAPI)OpManagerServerUtil.getAPI("PollAPI");
		topoAPI = (TopoAPI)OpManagerServerUtil.getAPI("TopoAPI");
	
	}
	
	public static BulkOperationsUtil getInstance()
	{
		if(bulkOperationsUtil==null)
		{
			bulkOperationsUtil = new BulkOperationsUtil();
		}
		
		// Runs on every call, even when the instance already exists, so the static map is reloaded
		// each time a caller asks for the instance.
		auditOperations = OpManagerServerUtil.getAllAuditOperations();
		return bulkOperationsUtil;
	}
	
	// Doubles single quotes so the value can be placed inside a quoted SQL literal.
	private static String escapeSql(String value)
	{
		// For example rack'1 becomes rack''1, which stays one literal inside '...'; null passes
		// through unchanged.
		return value == null ? null : value.replace("'", "''");
	}
	
	
	/**
	 * Bulk form of the community update: the result maps each requested name to a Properties
	 * entry. Names missing from the topology keep the raw name as display name, and an empty
	 * vector returns an empty Properties. If an exception escapes the loop, the results gathered
	 * so far are dropped and null is returned.
	 */
	public Properties updateCommunity(Vector addedList,String community)
	{
		try
		{
			Properties resProp = new Properties();
			if(addedList.size()>0)
			{
				for(int i=0;i<addedList.size();i++)
				{
					ManagedObject mObj = topoAPI.getByName((String)addedList.elementAt(i));	
					String dispName = (String)addedList.elementAt(i);
					if(mObj !=null)
					{
						dispName = mObj.getDisplayName();
					}
					
					// Delegates to the single-object overload below, which also handles the "-1"
					// sentinel.
					boolean isVal=  updateCommunity((String)addedList.elementAt(i),community);
					Properties prop = new Properties();
					if(isVal)
					{
						prop.setProperty("displayName",dispName);
						prop.setProperty("imageIcon","/webclient/devices/images/status5.gif");
						prop.setProperty("message",NmsUtil.GetString("webclient.qcw.community.success"));
					}else
					{
						prop.setProperty("displayName",dispName);
						prop.setProperty("imageIcon","/webclient/devices/images/status1.gif");
						prop.setProperty("message",NmsUtil.GetString("webclient.qcw.community.failure"));
					}

					// put is used instead of setProperty because the value is a nested Properties
					// object rather than a string.
					resProp.put((String)addedList.elementAt(i),prop);
				}
			}
			return resProp;
		}catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
	}
	
	// Update the community in the ManagedObject.
	public boolean updateCommunity(String objectName,String community)
	{
		try
		{
			// checkOut locks the object for editing; the unlock call after updateObject releases
			// it. Any exception, including a missing object, is logged and turns into false.
			ManagedObject mo = topoAPI.checkOut(objectName);
			TopoObject obj = (TopoObject)mo;
			// "-1" leaves the stored community untouched, but the object is still written back and
			// unlocked.
			if(!community.equals("-1"))
			{
				obj.setCommunity(community);
			}
			topoAPI.updateObject(obj,true,true);
			topoAPI.unlock(obj);
			
			return true;
		}catch(Exception e)
		{
			OpManagerLogger.printLog(1, "Error while updating the community details. "+e);
			return false;
		}
	}
	
	// Update the community in ManagedObject as well as all subelements.
	public Properties updateCommunity(Vector addedList,DataObject snmpDO)
	{
		try
		{
			// One shared set of SNMP settings is read from the first SnmpCredentialDetails row and
			// applied to every device in the list.
			Properties moSnmpProps = new Properties();
			// Each value is converted with toString, so a missing column value throws
			// NullPointerException and the whole call returns null.
			moSnmpProps.setProperty("community",			(snmpDO.getFirstValue("SnmpCredentialDetails","READCOMMUNITY")).toString());
			moSnmpProps.setProperty("writeCommunity",		(snmpDO.getFirstValue("SnmpCredentialDetails","WRITECOMMUNITY")).toString());
			moSnmpProps.setProperty("snmpport",				(snmpDO.getFirstValue("SnmpCredentialDetails","PORT")).toString());
			moSnmpProps.setProperty("snmpTimeout",			(snmpDO.getFirstValue("SnmpCredentialDetails","TIMEOUT")).toString());
			moSnmpProps.setProperty("snmpRetries",			(snmpDO.getFirstValue("SnmpCredentialDetails","RETRIES")).toString());
			moSnmpProps.setProperty("version",(snmpDO.getFirstValue("SnmpCredentialDetails","VERSION")).toString());
			long credentialID = (Long)(snmpDO.getFirstValue("SnmpCredentialDetails","CREDENTIALID"));
			Properties resProp = new Properties();
			if(addedList.size()>0)
			{
				for(int i=0;i<addedList.size();i++)
				{
					String devMOName = (addedList.elementAt(i)).toString();
					ManagedObject mObj = topoAPI.getByName(devMOName);
					// Access points are skipped entirely and get no result entry.
					if(!WLCTopoUtil.getInstance().isAccessPointObj(mObj))
					{
						String dispName = mObj.getDisplayName();
						// Looks up the MOID by name; it is -1 when no ManagedObject row matches,
						// and the credential map is then left alone.
						long moid = getmoIDFromManagedObject(devMOName);
						
						// Update managed object and sub elements
						boolean isVal =  updateSnmpPropForMOandChildElements(devMOName,moSnmpProps);
						//update credentialmap table
						if(moid != -1){
							// Runs whenever a MOID was found, whether or not the SNMP update
							// succeeded. A DataAccessException here reaches the outer catch, which
							// makes the whole method return null.
							updateSnmpCredentialMap(moid, credentialID);
						}
						
						Properties prop = new Properties();
						if(isVal)
						{
							prop.setProperty("displayName",dispName);
							prop.setProperty("deviceName",devMOName);
							prop.setProperty("imageIcon","/webclient/devices/images/status5.gif");
							prop.setProperty("message",NmsUtil.GetString("webclient.qcw.community.success"));
							// statusNum repeats the icon choice as a number: "5" for success and
							// "1" for failure, as in status5.gif and status1.gif.
							prop.setProperty("statusNum","5");
						}else
						{
							prop.setProperty("deviceName",devMOName);
							prop.setProperty("displayName",dispName);
							prop.setProperty("imageIcon","/webclient/devices/images/status1.gif");
							prop.setProperty("message",NmsUtil.GetString("webclient.qcw.community.failure"));
							prop.setProperty("statusNum","1");
						}
	
						resProp.put((String)addedList.elementAt(i),prop);
					}
				}
			}
			return resProp;
		}catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
	}
	
	
	/**
	 * Returns the topology display name, or the given name unchanged if the lookup throws, for
	 * example on a null object.
	 */
	public String getDisplayName(String device)
	{
		String dispName = device;
		try{
			ManagedObject mObj = topoAPI.getByName(device);
			dispName = mObj.getDisplayName();
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return dispName ;
		
	}
	
	public boolean updateSnmpPropForMOandChildElements(String objectName,Properties moSnmpProps)
	{
		try
		{
			TopoObject obj = (TopoObject)topoAPI.checkOut(objectName);
			String previousVersion = obj.getVersion();
			// Works on a copy because updateCommunity(Vector,DataObject) passes the same
			// Properties for every device. Removing "version" from the shared instance would drop
			// it for all later devices.
			moSnmpProps = (Properties)moSnmpProps.clone();
			// The version is taken out and only put back when it resolves to a known value. A
			// blank or unrecognised value leaves no version key, so setProperties receives none.
			String newVersion = (String)moSnmpProps.remove("version");
			
			if(newVersion != null && !(newVersion.trim()).equals("")){
				newVersion=newVersion.trim();
			
				if(newVersion.equals("v1") || newVersion.equals("v2") || newVersion.equals("v3")){
					moSnmpProps.setProperty("version", newVersion);
				}else if( newVersion.equals("v1/v2")){
					if(previousVersion != null && !(previousVersion.equals(""))){
						if(previousVersion.equals("v3") || !(obj.getCommunity().equals(moSnmpProps.getProperty("community")))){
							moSnmpProps.setProperty("version", "v2");
						}else{
							moSnmpProps.setProperty("version", previousVersion);
						}
					}else{
						moSnmpProps.setProperty("version", "v2");
					}
				}
			}
			
			// The object receives its own copy, so later changes to moSnmpProps are not seen by
			// it.
			obj.setProperties((Properties)moSnmpProps.clone());
			topoAPI.updateObject(obj,true,true);
			topoAPI.unlock(obj);
			// Only a device, not an interface, passes its settings on to the SnmpInterface objects
			// whose parentNode is this object's name.
			if(!obj.getIsInterface())
			{
				Properties prop = new Properties();
				prop.setProperty("parentNode",obj.getName());
				prop.setProperty("classname","SnmpInterface");
                Iterator it = topoAPI.getObjectNamesWithProps(prop).iterator();
				while(it.hasNext())
				{
					String infName = it.next().toString();
					TopoObject infObj = (TopoObject)topoAPI.checkOut(infName);
					// Each interface gets a separate clone of the same settings, including the
					// resolved version.
					infObj.setProperties((Properties)moSnmpProps.clone());
					topoAPI.updateObject(infObj,true,true);
					topoAPI.unlock(infObj);
				}
			}
			// With the watchdog enabled, a background SNMP credential check is queued for the
			// device, except for access points, which are only logged.
			if(FailedPDUtil.isWatchDogEnabled()){
				ManagedObject managedObject = topoAPI.getByName(objectName);
				if(!WLCTopoUtil.getInstance().isAccessPointObj(managedObject)){
					FailedPDUtil.getInstance().reactForBackgroundAction(new FailedPDBackgroundActions(objectName, Protocols.SNMP, "_CredentialUpdated"));
				}else{
					FailedPDLogger.printLog(1,"SKIPPING CREDENTIAL CHECK FOR ACCESS POINT OBJECT : "+objectName);
				}
			}
			// Returns true once the device and its interfaces are written; if an interface update
			// throws, the result is false even though the device was already updated.
			return true;
		}catch(Exception e)
		{
			OpManagerLogger.printLog(1, "Error while updating SNMP properties for MO : "+objectName+" - "+e);
			return false;
		}
		
	}
	
	public Properties deleteObjects(Vector objectList)
	{
		try
		{
			Properties resProp = new Properties();
			Properties auditProps = new Properties();	
			boolean isVal = true;
			long startTime = System.currentTimeMillis();
			
			// OPERATIONID and TIME are set once before the loop. Every audit entry reuses the same
			// Properties and shares that start time, while MOID, DESCRIPTION and LEVEL are
			// overwritten per device.
			auditProps.put("OPERATIONID",auditOperations.get("webclient.audit.deletedevice")+"");
			auditProps.put("TIME",System.currentTimeMillis()+"");
			for(int i=0;i<objectList.size();i++)
			{
				ManagedObject mObj = topoAPI.getByName((String)objectList.elementAt(i));	
				String dispName = (String)objectList.elementAt(i);
				if(mObj !=null)
				{
					dispName = mObj.getDisplayName();
				}
				// The MOID is looked up by display name here, whereas manageObjects looks it up by
				// the object's name.
				auditProps.put("MOID",MODBUtil.getInstance().getMoID(dispName)+"");	
				/* Agent mapped devices have their agent mapping handled before deletion */
				String devName = (String) objectList.elementAt(i);
				// Agent-mapped devices have their agent mapping handled before the topology
				// delete. The MOID is passed as null when the object was not found.
				boolean isAgentMappedDevice = AgentDetailsUtil.isAgentDevice(devName);
				if(isAgentMappedDevice)
				{
					String devMoid = null;
					if(mObj !=null)
					{
						devMoid = String.valueOf(mObj.getMoID());
					}
					AgentDetailsUtil.handleAgentDeletion(devName,devMoid);
				}
				isVal=  deleteObject(devName);
				Properties prop = new Properties();
				if(isVal)
				{
					prop.setProperty("displayName",dispName);
					prop.setProperty("imageIcon","/webclient/devices/images/status5.gif");
					prop.setProperty("message",NmsUtil.GetString("webclient.qcw.del.success"));
					auditProps.put("DESCRIPTION",dispName+"-"+NmsUtil.GetString("webclient.qcw.del.success"));
					// LEVEL is stored as an Integer: 3 on success and 1 on failure.
					auditProps.put("LEVEL",3);
				}else
				{
					prop.setProperty("displayName",dispName);
					prop.setProperty("imageIcon","/webclient/devices/images/status1.gif");
					prop.setProperty("message",NmsUtil.GetString("webclient.qcw.del.failure"));
					auditProps.put("DESCRIPTION",dispName+"-"+NmsUtil.GetString("webclient.qcw.del.failure"));
					auditProps.put("LEVEL",1);
				}
				resProp.put((String)objectList.elementAt(i),prop);
				// prop with key deleteRequest is used to find that request is for delete device operation
				resProp.put("deleteRequest","true");
				// One audit entry is written per device, after its result is recorded.
				AuditUtil.getInstance().auditEntry(auditProps);
			}
			long endTime = System.currentTimeMillis();
			OpManagerLogger.printLog(3, "Time taken to delete selected devices from QCW ("+objectList+") is :::"+(endTime - startTime));
			return resProp;
		}catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
	}
	
	/**
	 * This method deletes a managed object and its subelements.
	 * 
	 * @param objectName			- Managed Object name
	 */
	public boolean deleteObject(String objectName)
	{
		try
		{
			// Removes the object together with its sub-elements in one topology call; any
			// exception is printed and reported as false.
			topoAPI.deleteObjectAndSubElements(objectName);
			return true;
		}catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	
	public Properties manageObjects(Vector manageList,Vector unmanageList)
	{
		try
		{
			Properties resProp = new Properties();
			Properties auditProps = new Properties();	
			boolean isVal = true;
			// TIME is set once and shared by every manage and unmanage audit entry from this call.
			auditProps.put("TIME",System.currentTimeMillis()+"");
			// IP addresses are collected here and sent to NCM in one batch per direction after
			// both loops.
			ArrayList managedDeviceList = new ArrayList();
			ArrayList unManagedDeviceList = new ArrayList();
			if(manageList.size()>0)
			{
				
				auditProps.put("OPERATIONID",auditOperations.get("webclient.audit.manage")+"");
				// Collects interface MOIDs of every device managed successfully, for the
				// idle-interface cleanup after the loop.
				Set<Long> interfacesMOID = new HashSet<Long>();
				Properties idleIntfProps = new Properties();
				for(int i=0;i<manageList.size();i++)
				{
					ManagedObject mObj = topoAPI.getByName((String)manageList.elementAt(i));
					String dispName = (String)manageList.elementAt(i);
					String moName = dispName;
					if(mObj !=null)
					{
						dispName = mObj.getDisplayName();
					}
					// Names not found in the topology are skipped and get no result row.
					if(mObj == null)
					{
						continue;
					}
					Properties moProps = mObj.getProperties();
					boolean isManaged = Boolean.valueOf(moProps.getProperty("managed"));
					// Devices already in the requested state are skipped, so no result or audit
					// entry is made for them; the unmanage loop below does the same for devices
					// already unmanaged.
					if(!isManaged) {
						auditProps.put("MOID",MODBUtil.getInstance().getMoID(mObj.getName())+"");	
						Properties prop = new Properties();
						DeviceDetailsUtil du = new DeviceDetailsUtil();
						// A device counts as an access point if either the WLC check or the Meraki
						// check says so.
						boolean isAP = WLCTopoUtil.getInstance().isAccessPointObj(mObj);
						if(!isAP){
							isAP=MerakiAPIUtil.getInstance().isMerakiAPObj(mObj);
						}
						// Access points are refused when the license reports
						// isModuleCountReached(16). Other devices are refused when the
						// monitored-device count is exceeded. In both cases manageObject is not
						// called.
						if(isAP && LicenseFrameWorkAPI.getInstance().isModuleCountReached(16)){
							prop.setProperty("displayName",dispName);
							prop.setProperty("imageIcon","/webclient/devices/images/status5.gif");
							prop.setProperty("message",NmsUtil.GetString("webclient.license.manage.aps.exceed"));
							auditProps.put("DESCRIPTION",NmsUtil.GetString("webclient.license.manage.aps.exceed"));
							auditProps.put("LEVEL",1);
						}else if(du.isMonitoredDevCountExceeded(false,null,true) && !isAP){
							prop.setProperty("displayName",dispName);
							prop.setProperty("imageIcon","/webclient/devices/images/status5.gif");
							prop.setProperty("message",NmsUtil.GetString("webclient.license.manage.device.exceed"));
							auditProps.put("DESCRIPTION",NmsUtil.GetString("webclient.license.manage.device.exceed"));
							auditProps.put("LEVEL",1);
						}else{
							// A ClassCastException is printed and leaves OpmObj null. The storage
							// check then falls through to manageObject, and the NCM check below
							// throws inside its own try.
							OpManagerObject OpmObj = null;
							 try{
								 OpmObj = (OpManagerObject)mObj;
							 }catch(Exception ee)
							 {
								 ee.printStackTrace();
							 }
							 
							  // In a free, non-RMM edition, storage categories are not managed.
							  // The continue skips the result entry, the audit entry and the
							  // watchdog notice for this device.
							  if(OpmObj!=null && NmsUtil.isFreeEdition && !NmsUtil.isRMMEdition && SANUtil.storageTypes.contains(OpmObj.getCategory().toLowerCase()))
							 {
								  prop.setProperty("displayName",dispName);
									prop.setProperty("imageIcon","/webclient/devices/images/status5.gif");
									prop.setProperty("message",NmsUtil.GetString("webclient.opstor.manageDisable"));
									auditProps.put("DESCRIPTION",NmsUtil.GetString("webclient.opstor.manageDisable"));
									auditProps.put("LEVEL",3);
									continue;
							 }else
							 {
								isVal=  manageObject((String)manageList.elementAt(i),true);
								//if elementBased license is installed then adding device to seperate list to pass to NCM
								try
								{
									// Only successful devices in an NCM-allowed category are
									// queued for NCM, and only with an element-based license.
									if(isVal && LicenseFrameWorkAPI.getInstance().isElementBasedLicense() && RESTApiQueryUtil.getInstance().isNcmAllowedCategory(OpmObj.getCategory()))
									{
										managedDeviceList.add(OpmObj.getIpAddress());
									}
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
								if(isVal)
								{
									// Fetches this device's interfaces as a MOID-to-name map; its
									// keys are added to the cleanup set.
									HashMap<Long, String> intfsMOIDName = InterfaceHandlingDBUtil.getInstance().getInterfacesIDForDevice(moName,"");
									Set<Long> moidFordeviceInterfaces = intfsMOIDName.keySet();
									interfacesMOID.addAll(moidFordeviceInterfaces);
									idleIntfProps.put("intfsMOIDName", intfsMOIDName);
									prop.setProperty("displayName",dispName);
									prop.setProperty("imageIcon","/webclient/devices/images/status5.gif");
									prop.setProperty("message",NmsUtil.GetString("webclient.qcw.man.success"));
									auditProps.put("DESCRIPTION",NmsUtil.GetString("webclient.qcw.man.success"));
									auditProps.put("LEVEL",3);
								}else
								{
									prop.setProperty("displayName",dispName);
									prop.setProperty("imageIcon","/webclient/devices/images/status1.gif");
									prop.setProperty("message",NmsUtil.GetString("webclient.qcw.man.failure"));
									auditProps.put("DESCRIPTION",NmsUtil.GetString("webclient.qcw.man.failure"));
									auditProps.put("LEVEL",1);
								}
							 }
						
						}
						// License-blocked devices also get a result and an audit entry here, with
						// LEVEL 1.
						resProp.put((String)manageList.elementAt(i),prop);
						AuditUtil.getInstance().auditEntry(auditProps);
						try
						{
							// isVal is declared outside the loop and is only assigned when
							// manageObject runs, and a watchdog failure is logged without
							// affecting the result.
							if(isVal && FailedPDUtil.isWatchDogEnabled())
							{
								FailedPDUtil.getInstance().reactForBackgroundAction(new FailedPDBackgroundActions(mObj.getName(), "_DeviceIsManaged"));
							}
						}catch(Exception e)
						{
							FailedPDLogger.printErr(1, "BulkOprUtil :: Exception :: manageObjects :: "+mObj.getName()+" :: "+e.getMessage(), e);
						}
					}
				}
				
				// These flags and the cleanup call run once after the loop, even when no device
				// was managed and the set is empty.
				idleIntfProps.setProperty("fromManaged", "true");
				idleIntfProps.setProperty("isDeviceManaged", "true");
				APIDBUtil.getInstance().removeIdleInterfaces(interfacesMOID, idleIntfProps);
			}
			
			if(unmanageList.size()>0)
			{
				// The OPERATIONID is switched for the unmanage loop; the other audit fields keep
				// being overwritten per device.
				auditProps.put("OPERATIONID",auditOperations.get("webclient.audit.unmanage")+"");
				for(int i=0;i<unmanageList.size();i++)
				{
					ManagedObject mObj = topoAPI.getByName((String)unmanageList.elementAt(i));	
					String dispName = (String)unmanageList.elementAt(i);
					if(mObj !=null)
					{
						dispName = mObj.getDisplayName();
					}
					
					if(mObj == null)
					{
						continue;
					}
					Properties moProps = mObj.getProperties();
					boolean isManaged = Boolean.valueOf(moProps.getProperty("managed"));
					// Only currently managed devices are unmanaged.
					if(isManaged ) {
						auditProps.put("MOID",MODBUtil.getInstance().getMoID(mObj.getName())+"");	
						isVal=  manageObject((String)unmanageList.elementAt(i),false);
						//if elementBased license is installed then adding device to seperate list to pass to NCM
						try
						{
							// The cast to OpManagerObject sits inside the try, so a
							// non-OpManagerObject is only printed and skipped for NCM.
							if(isVal && LicenseFrameWorkAPI.getInstance().isElementBasedLicense() && RESTApiQueryUtil.getInstance().isNcmAllowedCategory(((OpManagerObject)mObj).getCategory()))
							{
								unManagedDeviceList.add(((OpManagerObject)mObj).getIpAddress());
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
						Properties prop = new Properties();
						if(isVal)
						{
							prop.setProperty("displayName",dispName);
							prop.setProperty("imageIcon","/webclient/devices/images/status5.gif");
							prop.setProperty("message",NmsUtil.GetString("webclient.qcw.unman.success"));
							auditProps.put("DESCRIPTION",NmsUtil.GetString("webclient.qcw.unman.success"));
							auditProps.put("LEVEL",3);
						}else
						{
							prop.setProperty("displayName",dispName);
							prop.setProperty("imageIcon","/webclient/devices/images/status1.gif");
							prop.setProperty("message",NmsUtil.GetString("webclient.qcw.unman.failure"));
							auditProps.put("DESCRIPTION",NmsUtil.GetString("webclient.qcw.unman.failure"));
							auditProps.put("LEVEL",1);
						}
						resProp.put((String)unmanageList.elementAt(i),prop);
						AuditUtil.getInstance().auditEntry(auditProps);
					}
				}
			}
			// Each NCM call is made only when its list is non-empty.
			if (managedDeviceList.size()>0) {
				RESTApiQueryUtil.getInstance().setManagedInNCMForBulkIpList(managedDeviceList, true);
			}
			if (unManagedDeviceList.size()>0) {
				RESTApiQueryUtil.getInstance().setManagedInNCMForBulkIpList(unManagedDeviceList, false);
			}
			return resProp;
		}catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
	} 
	
	
	

	/**
	 * This method sets the managed state of a managed object according to the manage flag
	 * 
	 * @param objectName			- Managed Object name
	 * @param managed				- Managed flag
	 */
	public boolean manageObject(String objectName,boolean managed)
	{
		try
		{
			// Manage and unmanage both go through this one call; any exception is printed and
			// reported as false.
			topoAPI.setManaged(objectName,managed);
			return true;
		}catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	

	// Get the managed objects. 
	public Properties getManagedDevices(String category)
	{
		// Returns two parallel vectors, names and display names, in the same order sorted by
		// DISPLAYNAME. A null category lists managed devices of every category. On a query error
		// the rows read so far are still returned.
		Properties p = new Properties();
		StringBuffer sql = new StringBuffer("select OpManagerObject.NAME, ManagedObject.DISPLAYNAME from OpManagerObject, ManagedObject where OpManagerObject.NAME = ManagedObject.NAME and MANAGED ='true' ");
		if(category !=null)
		{
			sql.append(" and CATEGORY = '"+escapeSql(category)+"'");
		}
		sql.append(" order by DISPLAYNAME ");
			
		ResultSet rs = null;
		Vector list = new Vector();
		Vector displayList = new Vector();
		
		try
		{
			rs  = NmsUtil.relapi.query(sql.toString());
			while(rs.next())
			{
				String name = rs.getString(1);
				String displayName = rs.getString(2);
				list.add(name);
				displayList.add(displayName);
			}
		
		}catch(Exception e)
		{
			e.printStackTrace();
		}finally
		{
			try
			{
				if(rs!=null)
				{
					rs.close();
				}
			}catch(Exception e){}
		}
		p.put("list",list);
		p.put("displayList",displayList);
		return p;
	}
	
	public Properties updateDependency(Vector addedList,Vector delList,String deviceName)
	{
		try
		{
			// One criteria object is shared by both loops: the device is fixed, and "dependency"
			// is switched from Up to Down between them.
			Properties criteria = new Properties();
			criteria.setProperty("device",deviceName);
			Properties resProp = new Properties();
			if(addedList.size()>0)
			{
				criteria.setProperty("dependency","Up");
				for(int i=0;i<addedList.size();i++)
				{
					ManagedObject mObj = topoAPI.getByName((String)addedList.elementAt(i));	
					String dispName = (String)addedList.elementAt(i);
					if(mObj !=null)
					{
						dispName = mObj.getDisplayName();
					}
					// The single-object overload decides from the criteria whether to set or clear
					// the dependency.
					boolean isVal=  updateDependency((String)addedList.elementAt(i),criteria);
					Properties prop = new Properties();
					if(isVal)
					{
						prop.setProperty("displayName",dispName);
						prop.setProperty("imageIcon","/webclient/devices/images/status5.gif");
						prop.setProperty("message",NmsUtil.GetString("webclient.qcw.dep.success"));
					}else
					{
						prop.setProperty("displayName",dispName);
						prop.setProperty("message",NmsUtil.GetString("webclient.qcw.dep.failure"));
						prop.setProperty("imageIcon","/webclient/devices/images/status1.gif");
					}
					resProp.put((String)addedList.elementAt(i),prop);
					// The audit entry is only written for successful updates. Failures inside it,
					// such as a null mObj or a missing thread-local, are logged without changing
					// the result.
					if(isVal){
						try{
						ManagedObject depMO = topoAPI.getByName(deviceName);
						Properties auditProps = new Properties();
						Map auditOperations = OpManagerServerUtil.auditOperations;				
						auditProps.put("OPERATIONID",auditOperations.get("webclient.audit.device.uplinkdependency.update")+"");
						auditProps.put("TIME",System.currentTimeMillis()+"");
						auditProps.put("MOID",String.valueOf(mObj.getMoID()));
						// Fills the message with the dependency target's display name first, then
						// this device's display name.
						auditProps.put("DESCRIPTION",MessageFormat.format(NmsUtil.GetString("webclient.audit.device.update.uplinkdependency"),depMO.getDisplayName(),dispName));
						auditProps.put("LEVEL",1);
						auditProps.put("USERNAME",WebClientUtilities.getLoggedInUserName());
						// The client address comes from per-thread request properties that must
						// have been set before this call; if they are absent, the audit entry
						// fails and is only logged.
						auditProps.put("CLIENTADDRESS",((Properties)APIThreadLocal.get()).getProperty("clientAddress"));
						AuditUtil.getInstance().auditEntry(auditProps);	
						}catch(Exception e){
							OpManagerLogger.printLog(1, "Problem while adding audit entry for the device: "+dispName);
							e.printStackTrace();
						}
					}
				}
			}
			
			if(delList.size()>0)
			{
				// The removed devices share the same target device but have their dependency
				// cleared instead of set.
				criteria.setProperty("dependency","Down");
				for(int i=0;i<delList.size();i++)
				{
					ManagedObject mObj = topoAPI.getByName((String)delList.elementAt(i));	
					String dispName = (String)delList.elementAt(i);
					if(mObj !=null)
					{
						dispName = mObj.getDisplayName();
					}
					boolean isVal=  updateDependency((String)delList.elementAt(i),criteria);
					Properties prop = new Properties();
					if(isVal)
					{
						prop.setProperty("displayName",dispName);
						prop.setProperty("imageIcon","/webclient/devices/images/status5.gif");
						prop.setProperty("message",NmsUtil.GetString("webclient.qcw.dep.success2"));
					}else
					{
						prop.setProperty("displayName",dispName);
						prop.setProperty("message",NmsUtil.GetString("webclient.qcw.dep.failure2"));
						prop.setProperty("imageIcon","/webclient/devices/images/status1.gif");
					}
					resProp.put((String)delList.elementAt(i),prop);
					if(isVal){
						try{
						ManagedObject depMO = topoAPI.getByName(deviceName);
						Properties auditProps = new Properties();
						Map auditOperations = OpManagerServerUtil.auditOperations;				
						auditProps.put("OPERATIONID",auditOperations.get("webclient.audit.device.uplinkdependency.update")+"");
						auditProps.put("TIME",System.currentTimeMillis()+"");
						auditProps.put("MOID",String.valueOf(mObj.getMoID()));
						auditProps.put("DESCRIPTION",MessageFormat.format(NmsUtil.GetString("webclient.audit.device.update.down.uplinkdependency"),depMO.getDisplayName(),dispName));
						auditProps.put("LEVEL",1);
						auditProps.put("USERNAME",WebClientUtilities.getLoggedInUserName());
						auditProps.put("CLIENTADDRESS",((Properties)APIThreadLocal.get()).getProperty("clientAddress"));
						AuditUtil.getInstance().auditEntry(auditProps);	
						}catch(Exception e){
							OpManagerLogger.printLog(1, "Problem while adding audit entry for the device: "+dispName);
							e.printStackTrace();
						}
					}
				}
			}
			return resProp;
		}catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
	}

	
	
	// Updates dependency details in ManagedObject.
	public boolean updateDependency(String objectName,Properties depCriteria)
	{
		try
		{
			// With null criteria the object is written back and unlocked unchanged.
			OpManagerObject obj = (OpManagerObject)topoAPI.checkOut(objectName);
			if(depCriteria !=null)
			{
				String devDependent = (String)depCriteria.get("device");
				String upDown = (String)depCriteria.get("dependency");
				// "None" clears the dependency whatever the direction. For example, device R1 with
				// Up sets the dependent to R1 and the flag to true. R1 with Down, or None with
				// either direction, sets "" and false. A null device value throws and returns
				// false.
				if(devDependent.trim().equals("None"))
				{
					obj.setDependent("");
					obj.setUpDependency(false);
				}else 
				{
					if(upDown.equals("Up"))
					{
						obj.setDependent(devDependent);
						obj.setUpDependency(true);
					}else 
					{
						obj.setDependent("");
						obj.setUpDependency(false);
					}
				}
			}
			topoAPI.updateObject(obj,true,true);
			topoAPI.unlock(obj);
			return true;
		}catch(Exception e)
		{
			OpManagerLogger.printLog(4, "Error while updating the dependency details. "+e);
			return false;
		}
	}
	
	
	public Properties updateServerList(Properties reqProps) 
	{
		try
		{
			// Servers are processed before desktops. A name in both lists ends as Desktop, and its
			// desktop entry replaces the server entry in the result.
			Properties resProps = new Properties();
			Vector desktops = (Vector)reqProps.get("DESKTOPS");
			Vector servers = (Vector)reqProps.get("SERVERS");

			if(servers != null)
			{
				Enumeration enums = servers.elements();
				while(enums.hasMoreElements())
				{
					String key = (String)enums.nextElement();
					OpManagerObject mo= (OpManagerObject)topoAPI.checkOut(key);
					String dispName = key;
					// The object is rewritten only when its category differs; otherwise the
					// display name stays equal to the key.
					if(mo != null && !(mo.getCategory().equals("Server")))
					{
						OpManagerLogger.printLog(4, "Updating "+key+" As Server");
						mo.setCategory("Server");
						dispName = mo.getDisplayName();	
						topoAPI.updateObject(mo,true,true);
					}
					// Unlocks in every case, since checkOut locked the object even when nothing
					// changed.
					topoAPI.unlock(mo);
					Properties prop = new Properties();
					prop.setProperty("displayName",dispName);
					prop.setProperty("imageIcon","/webclient/devices/images/status5.gif");
					// Every processed device is reported with the success icon; only an exception
					// changes the result, to null.
					prop.setProperty("message",NmsUtil.GetString("webclient.qcw.group.servercategory.msg"));
					resProps.put(key,prop);
				}
			}

			if(desktops != null)
			{
				Enumeration enums = desktops.elements();
				while(enums.hasMoreElements())
				{
					String key = (String)enums.nextElement();
					OpManagerObject mo= (OpManagerObject)topoAPI.checkOut(key);
					String dispName = key;
					if(mo != null && !(mo.getCategory().equals("Desktop")))
					{
						OpManagerLogger.printLog(4, "Updating "+key+" As Desktop");
						mo.setCategory("Desktop");
						dispName = mo.getDisplayName();	
						topoAPI.updateObject(mo,true,true);
					}
					topoAPI.unlock(mo);
					Properties prop = new Properties();
					prop.setProperty("displayName",dispName);
					prop.setProperty("imageIcon","/webclient/devices/images/status5.gif");
					prop.setProperty("message",NmsUtil.GetString("webclient.qcw.group.desktopcategory.msg"));
					resProps.put(key,prop);
				}
			}
			return resProps;
		}
		catch(Exception xp)
		{
			OpManagerLogger.printLog(2, "Exception while updating servers List.. "+xp);
			xp.printStackTrace();
			return null;
		}
	}
	
	
	public Properties getDeviceListForGroupServer()
	{
		// Servers come first, then desktops, each group sorted by display name, in two parallel
		// vectors.
		Properties p = new Properties();
		StringBuffer sql = new StringBuffer("select OpManagerObject.NAME, ManagedObject.DISPLAYNAME from OpManagerObject, ManagedObject where OpManagerObject.NAME = ManagedObject.NAME and CATEGORY='Server' order by DISPLAYNAME ");
		StringBuffer sql2 = new StringBuffer("select OpManagerObject.NAME, ManagedObject.DISPLAYNAME from OpManagerObject, ManagedObject where OpManagerObject.NAME = ManagedObject.NAME and CATEGORY='Desktop' order by DISPLAYNAME ");
			
		ResultSet rs = null;
		ResultSet rs2 = null;
		Vector list = new Vector();
		Vector displayList = new Vector();
		
		try
		{
			// Adding the servers
			rs  = NmsUtil.relapi.query(sql.toString());
			while(rs.next())
			{
				String name = rs.getString(1);
				String displayName = rs.getString(2);
				list.add(name);
				displayList.add(displayName);
			}
			
			rs2  = NmsUtil.relapi.query(sql2.toString());
			while(rs2.next())
			{
				String name = rs2.getString(1);
				String displayName = rs2.getString(2);
				list.add(name);
				displayList.add(displayName);
			}
		
		}catch(Exception e)
		{
			e.printStackTrace();
		}finally
		{
			try
			{
				if(rs!=null)
				{
					rs.close();
				}
				if(rs2!=null)
				{
					rs2.close();
				}
			}catch(Exception e){}
		}
		p.put("list",list);
		p.put("displayList",displayList);
		return p;
	}
	
	/**
	 * Adds the object's type and the device name as agentName to the caller's properties and
	 * passes them to the host resource API. Any exception, including a missing object, returns
	 * false without logging.
	 */
	public boolean updatePassword(String deviceName, Properties hrProp)
	{
		boolean flag = true;
		
		try {
			ManagedObject mo = topoAPI.getByName(deviceName);
			String type = mo.getType();
			hrProp.setProperty("type",type);
			hrProp.setProperty("agentName",deviceName);
			
			HostResourceAPI.getInstance().updateObject(hrProp,type);
		}catch(Exception e) {
			flag = false;
		}
		
		return flag;
	}
	
	/**
	 * Deletes every HRDetails row whose type column equals the given device name; any failure is
	 * printed and reported as false.
	 */
	public boolean removeHRDetails(String deviceName)
	{
		boolean flag = true;
		
		try{
			String query  = "delete from HRDetails where type='"+escapeSql(deviceName)+"'";
			NmsUtil.relapi.execute(query);
		}catch(Exception e)
		{
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}
	
	/**
	 * True when at least one PolledData row matches both agent and name; query errors count as
	 * false.
	 */
	public boolean isMonitorAssociatedWithAgent(String deviceName,String graphName)
	{
		boolean flag = false;
		ResultSet rs= null;
		
		try {
			String query  = "select NAME from PolledData where agent='"+escapeSql(deviceName)+"' AND name='"+escapeSql(graphName)+"'";
			rs  = NmsUtil.relapi.query(query.toString());
			if(rs.next()) {
				flag = true;
			}
		}catch(Exception e) {
			flag = false;
		}finally
		{
			try
			{
				if(rs!=null)
				{
					rs.close();
				}
			}catch(Exception e){}
		}
		return flag;
	}
	
	/**
	 * Binds the name to a LIKE pattern and returns the MOID of the first row. The result is -1
	 * when no row matches or the query fails.
	 */
	public long getmoIDFromManagedObject(String devName)
	{
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String query = "Select MOID from ManagedObject where NAME like ?";
		long moid = -1;
		try{
			connection = NmsUtil.relapi.getConnection();
			stmt = connection.prepareStatement(query);
			stmt.setString(1, devName);
			rs = stmt.executeQuery();
			if(rs.next()){
				moid = rs.getLong(1);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			try{
				if(rs != null){
					rs.close();
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
			try{
				if(stmt != null){
					stmt.close();
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return moid;
	}
	
	/**
	 * Same lookup as the MOID helper, returning TYPE, or null when no row matches or on error.
	 */
	public String getTypeFromManagedObject(String devName)
	{
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String query = "Select TYPE from ManagedObject where NAME like ?";
		String type = null;
		try{
			connection = NmsUtil.relapi.getConnection();
			stmt = connection.prepareStatement(query);
			stmt.setString(1, devName);
			rs = stmt.executeQuery();
			if(rs.next()){
				type = rs.getString(1);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			try{
				if(rs != null){
					rs.close();
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
			try{
				if(stmt != null){
					stmt.close();
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return type;
	}
	
	/**
	 * Inserts or updates one mapping. If no SNMPCredentialMap row exists for the MOID, a row
	 * (moID, credentialID) is added. Otherwise CREDENTIALID is overwritten on every row with that
	 * MOID. Errors reach the caller as DataAccessException.
	 */
	public void updateSnmpCredentialMap(long moID,long credentialID) throws DataAccessException
	{
		SelectQuery snmpCredMap = new SelectQueryImpl(new Table("SNMPCredentialMap"));
		snmpCredMap.addSelectColumn(new Column("SNMPCredentialMap","*"));
		Criteria snmpCredMapCriteria = new Criteria(new Column("SNMPCredentialMap","MOID"),new Long(moID),QueryConstants.EQUAL);
		snmpCredMap.setCriteria(snmpCredMapCriteria);
		DataObject snmpcredDO = DataAccess.get(snmpCredMap);
		if(snmpcredDO.isEmpty())
		{
			DataObject addSnmpCredMapDO = DataAccess.constructDataObject();
            Row addSnmpCredMapRow = new Row("SNMPCredentialMap");
            addSnmpCredMapRow.set("MOID", new Long(moID));
            addSnmpCredMapRow.set("CREDENTIALID", new Long(credentialID));
            addSnmpCredMapDO.addRow(addSnmpCredMapRow);
            DataAccess.add(addSnmpCredMapDO);
		}else
		{
			UpdateQuery snmpcredmapUpdate = new UpdateQueryImpl("SNMPCredentialMap");
			snmpcredmapUpdate.setUpdateColumn("CREDENTIALID", new Long(credentialID));
			
			Criteria updateCriteria = new Criteria(new Column("SNMPCredentialMap","MOID"),new Long(moID),QueryConstants.EQUAL);

			snmpcredmapUpdate.setCriteria(updateCriteria);
			DataAccess.update(snmpcredmapUpdate);
		}
	}
	
	/**
	 * Same insert-or-update as the SNMP map, applied to CLICredentialMap.
	 */
	public void updateCLICredentialMap(long moID,long credentialID) throws DataAccessException
	{
		SelectQuery cliCredMapQuery = new SelectQueryImpl(new Table("CLICredentialMap"));
		cliCredMapQuery.addSelectColumn(new Column("CLICredentialMap","*"));
		Criteria cliCredCriteria = new Criteria(new Column("CLICredentialMap","MOID"),new Long(moID),QueryConstants.EQUAL);
		cliCredMapQuery.setCriteria(cliCredCriteria);
		DataObject cliCredDO = DataAccess.get(cliCredMapQuery);
		if(cliCredDO.isEmpty())
		{
			DataObject addcliCredMapDO = DataAccess.constructDataObject();
			Row addCliCredMapRow = new Row("CLICredentialMap");
			addCliCredMapRow.set("MOID", new Long(moID));
			addCliCredMapRow.set("CREDENTIALID", new Long(credentialID));
			addcliCredMapDO.addRow(addCliCredMapRow);
			DataAccess.add(addcliCredMapDO);
		}else
		{
			UpdateQuery clicredmapUpdate = new UpdateQueryImpl("CLICredentialMap");
			clicredmapUpdate.setUpdateColumn("CREDENTIALID", new Long(credentialID));
			
			Criteria updateCriteria = new Criteria(new Column("CLICredentialMap","MOID"),new Long(moID),QueryConstants.EQUAL);

			clicredmapUpdate.setCriteria(updateCriteria);
			DataAccess.update(clicredmapUpdate);
		}
	}
	
	/**
	 * Same insert-or-update as the SNMP map, applied to WMICredentialMap.
	 */
	public void updateWMICredentialMap(long moID,long credentialID) throws DataAccessException
	{
		SelectQuery wmicredmapquery = new SelectQueryImpl(new Table("WMICredentialMap"));
		wmicredmapquery.addSelectColumn(new Column("WMICredentialMap","*"));
		Criteria wmicredCriteria = new Criteria(new Column("WMICredentialMap","MOID"),new Long(moID),QueryConstants.EQUAL);
		wmicredmapquery.setCriteria(wmicredCriteria);
		DataObject wmicredmapDO = DataAccess.get(wmicredmapquery);
		if(wmicredmapDO.isEmpty())
		{
			DataObject addwmiCredMapDO = DataAccess.constructDataObject();
			Row addwmiCredMapRow = new Row("WMICredentialMap");
			addwmiCredMapRow.set("MOID", new Long(moID));
			addwmiCredMapRow.set("CREDENTIALID", new Long(credentialID));
			addwmiCredMapDO.addRow(addwmiCredMapRow);
			DataAccess.add(addwmiCredMapDO);
		}else
		{
			UpdateQuery wmicredmapUpdate = new UpdateQueryImpl("WMICredentialMap");
			wmicredmapUpdate.setUpdateColumn("CREDENTIALID", new Long(credentialID));
			
			Criteria updateCriteria = new Criteria(new Column("WMICredentialMap","MOID"),new Long(moID),QueryConstants.EQUAL);

			wmicredmapUpdate.setCriteria(updateCriteria);
			DataAccess.update(wmicredmapUpdate);
		}
	}
	
	/**
	 * Clears this instance's API references and the shared singleton, so the next getInstance call
	 * builds a new instance. Existing references to the old one keep the nulled fields.
	 */
	public void releaseResources() 
	{
		topoAPI = null;
		pollAPI = null;
		
		if(bulkOperationsUtil!=null)
		{
			bulkOperationsUtil = null;
		}
	}
	
	public Properties associateAlarmSuppressionRule(String suppressInterval,Vector objectList)
	{
		ResultSet rs = null;
		Statement stmt = null;
		Properties resProp = new Properties();
		try
		{
			SuppressAlarmDBUtil suppressDbUtil = SuppressAlarmDBUtil.getInstance();
			Long end = null;
			boolean isVal = false;
			String dispName = new String();
			String moName = new String();
			long currenTime = System.currentTimeMillis();
			long endTime = 0;
			// "-1" stores an ENDTIME of -1. Any other value is added to the current time in
			// milliseconds: "3600000" at time T gives T+3600000. A non-numeric value throws, and
			// the result is returned empty.
			if(suppressInterval.equals("-1"))
			{
				end = new Long("-1");
				endTime = end.longValue();
			}
			else
			{
				 end = new Long(suppressInterval);
				 endTime = currenTime + end.longValue();
			}
			
			// Turns the list's "[a, b]" form into a','b so the query reads in ('a','b'). An empty
			// list yields in (''), which matches no row.
			String moNameString = escapeSql(objectList.toString().substring(1,objectList.toString().length()-1));
			moNameString = (moNameString.replaceAll(", ", "','"));
			stmt = ConnectionPool.getInstance().getConnection().createStatement();
			String query = "select mo.NAME,mo.DISPLAYNAME,mo.MOID from ManagedObject mo  where mo.NAME in ('"+moNameString+"')";
			// Only names found in ManagedObject are processed, so unknown names get no result
			// entry.
			rs = stmt.executeQuery(query);
			while(rs.next())
			{
				long moId = 0;
				moName = rs.getString(1);
				dispName = rs.getString(2);
				moId = rs.getLong(3);
				// Existing rules are read from the in-memory map keyed by the trimmed object name,
				// not from the database.
				HashMap ruleMap = (HashMap)SuppressAlarmDBUtil.suppressAlarmMap.get(moName.trim());
				HashMap tmpMap = new HashMap();
				tmpMap.put("MOID", new Long(moId));
				tmpMap.put("STARTTIME", new Long(currenTime));
				tmpMap.put("ENDTIME", new Long(endTime));
				tmpMap.put("MONAME", moName);
				Properties prop = new Properties();
				prop.setProperty("displayName",dispName);
				prop.setProperty("imageIcon","/webclient/devices/images/status5.gif");
				// This default "never" message is what the interval "0" cases report, since they
				// continue before the success or failure message is set.
				prop.setProperty("message",NmsUtil.GetString("webclient.action.suppressalarm.never"));				
				if(ruleMap == null || ruleMap.isEmpty())
				{
					// "0" with no existing rule has nothing to remove and is reported at once.
					if(suppressInterval.equals("0"))
					{
						isVal = true;
						resProp.put(moName,prop);
						continue;
					}
					isVal = suppressDbUtil.addSuppressAlarmRule(tmpMap);
				}
				else
				{
					if(suppressInterval.equals("0"))
					{
						// "0" with an existing rule deletes it. The delete result does not change
						// the message.
						isVal = suppressDbUtil.deleteSuppressAlarmRule(new Long(moId),moName);
						resProp.put(moName,prop);
						continue;
					}
					// Any other interval replaces the existing rule's times.
					isVal = suppressDbUtil.updateSuppressAlarmRule(tmpMap);
				}			
				if(isVal)
				{
					prop.setProperty("imageIcon","/webclient/devices/images/status5.gif");
					prop.setProperty("message",NmsUtil.GetString("webclient.qcw.alarmsuppression.success"));
				}
				else
				{
					prop.setProperty("imageIcon","/webclient/devices/images/status1.gif");
					prop.setProperty("message",NmsUtil.GetString("webclient.qcw.alarmsuppression.failure"));
				}
				resProp.put(moName,prop);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Closes the result set and statement but not the pooled connection they came from.
			try
			{
				if(rs!=null)
				{
					rs.close();
				}
				if(stmt!=null)
				{
					stmt.close();
				}
			}catch(Exception e){}
		}
		return resProp;	
	}
	
	
}
