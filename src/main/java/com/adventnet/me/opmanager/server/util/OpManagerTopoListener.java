/*
 * Reacts to topology change notifications by keeping device and interface caches, map symbols,
 * alarms and related objects in step with the changed managed object. update receives each
 * notification and runs separate sections chosen by its update type: additions, any type
 * containing 'update', deletions and manage-state changes. Each section has its own try block, so
 * a failure in one does not stop the rest. Work on business views, hardware sensors, map
 * coordinates and element state runs only when the server role is not 1. doThingsForRouterRefresh
 * handles routers that newly gained SNMP, and the two getters refetch API handles left null.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.server.ElementStateHandler;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.businessview.BusinessViewRuntime;
import com.adventnet.me.opmanager.server.category.CategoryChanger;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.urlmonitor.UrlObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDBackgroundActions;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;
import com.adventnet.me.opmanager.wireless.discovery.WLCTopoUtil;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoActionListener;
import com.adventnet.nms.topodb.TopoNotificationEvent;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareInformation;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareSensorUtil;
import com.calvodex.opmanager.ipmi.IPMIConstants;
import com.calvodex.opmanager.server.coordinates.CoordinatesUtil;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.me.opmanager.server.cache.AssetDetailsCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

public class OpManagerTopoListener implements TopoActionListener
{
        /**
         * Handles fetched in the constructor; the getters below refetch any that are left null.
         */
        private TopoAPI topoAPI = null;
        private MapAPI mapAPI = null;
	private AlertAPI alertAPI = null;
	private CategoryChanger handler = null;
	/**
	 * Created only when the server role is not 1; update checks the same condition before using
	 * it, so it is never dereferenced while null.
	 */
	private ElementStateHandler elmStateHandle = null;
        public OpManagerTopoListener()
        {
                topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
                mapAPI = (MapAPI)NmsUtil.getAPI("MapAPI");
		alertAPI = (AlertAPI)NmsUtil.getAPI("AlertAPI");
		handler = CategoryChanger.getInstance();
		if(NmsUtil.getServerRole()!=1){
			elmStateHandle = new ElementStateHandler();
		}
        }

	public void update(TopoNotificationEvent tne)
	{
		if(NmsUtil.getServerRole()!=1){
			try{
				// A failure here is logged without the exception and does not stop the remaining
				// handling.
				elmStateHandle.update(tne);
			}catch(Exception e){
				OpManagerLogger.printLog(1,"Not able to update element state for object "+tne);
			}
		}
		Vector keysModified	= tne.getModifiedPropertyKeys();
                BusinessViewRuntime bvRuntime = BusinessViewRuntime.getInstance();
		try{
			OpManagerLogger.printLog(4," UPDATE TYPE in topoLISTENER.... : "+tne.getUpdateType());
			// Both ordinary and speedy-discovery additions are handled; speedy additions skip the
			// add alarm and the interface message.
			if((tne.getUpdateType().equals("Added"))||(tne.getUpdateType().equals("SpeedyDiscovery_Added"))){
				ManagedObject mo = tne.getNewManagedObject();
				if(mo instanceof OpManagerObject){
					// Skipped in NCM and NetFlow builds; elsewhere a non-local device refreshes
					// add-device messages, while for the local host only its name is recorded.
					if(!NmsUtil.isNCM && !NmsUtil.isNetFlow && !NmsUtil.isNetFlowDE){
						String ipAddr = ((OpManagerObject)mo).getIpAddress();
						if(!NmsUtil.isLocalHost(ipAddr)){
							OpManagerUtil.getInstance().handleAddDeviceMsgs();
						}else{
							NmsUtil.localhostDeviceName = mo.getName();
						}
					}
					DeviceCacheHandler.getInstance().addDevice((OpManagerObject)mo);
					if(!tne.getUpdateType().equals("SpeedyDiscovery_Added")){
						// The add alarm is raised only when this setting equals 'true' ignoring
						// case; a missing or blank value leaves it off.
						String propVal=(String)OpManagerServerUtil.getSystemSettings().get("AlertWhenDeviceDeleted");
						 if(propVal != null && !propVal.trim().equals("") && propVal.equalsIgnoreCase("true"))
						 {
							 MODBUtil.getInstance().generateAlarmOnDeviceActions(mo,"Add");
						 }
					}
				}else if(mo instanceof SnmpInterface){
					SnmpInterface snmpInterface = (SnmpInterface)mo;
					// Sub-interfaces are kept out of the device cache.
					if(!snmpInterface.getIsSubInterface()){
						DeviceCacheHandler.getInstance().addInterface((SnmpInterface)mo);
					}
					if(!tne.getUpdateType().equals("SpeedyDiscovery_Added")){
						MessageProvider.getInstance().hideMessageForAction("DISCOVER_INTERFACE_ACTION");
					}
				}
				// Role-dependent follow-up: business-view map symbols for any added object, then
				// hardware details for SNMP devices and GPS coordinates in the MiMOMax build.
				if(NmsUtil.getServerRole()!=1){
					bvRuntime.addMapSymbols(mo);
					if(mo instanceof OpManagerObject){
						OpManagerObject hwOpmObj = (OpManagerObject)mo;

						boolean isSNMPDevice = hwOpmObj.getIsSNMP();
						if(isSNMPDevice){
							HardwareInformation hwMetaInfo = new HardwareInformation();
							hwMetaInfo.fetchHardwareInfo(mo);

							boolean isIPMIDevice = IPMIConstants.ipmi_CATEGORY.equalsIgnoreCase(hwOpmObj.getCategory());
							// Sensor discovery runs when hardware monitoring is on globally or the
							// device is in the IPMI category; if IS_MONITORED is absent this
							// throws into the outer catch.
							if((HardwareSensorUtil.getGlobalHardwareProps().getProperty("IS_MONITORED").equals("true")) || isIPMIDevice){
								HardwareSensorUtil hsu = new HardwareSensorUtil();
								hsu.discoverHardwareInfo(mo, tne.getUpdateType());
							}
						}
					}
					if(mo instanceof OpManagerObject && "true".equals(NmsUtil.getParameter("isMiMOMaxBuild"))){
						OpManagerLogger.printLog(1,"Fetch GPS coordinate initiated for "+mo.getName());
						CoordinatesUtil.getInstance().addDeviceInGMap(mo);
					}
				}
					// Runs whatever the server role: the serial number is fetched over WMI only
					// when WMI credentials work for the device, the serial-number custom field may
					// be updated, and the virtual type is not excluded. Failures are logged per
					// device.
					if(mo instanceof OpManagerObject){
				        OpManagerObject opmObj = (OpManagerObject)mo;
						try{  
								HashMap fieldAliasNames = OpManagerServerUtil.fieldAlaisNames;
								ArrayList virtualType = VirtualizationUtil.getExcludedVTypetoFetchSerialNumber();
        						boolean isItUpdateSerialNumber = CustomFieldsDBUtil.getInstance().isItUpdateSerialNumber(opmObj.getName(),"customfieldsfordevices",(String)fieldAliasNames.get("SerialNumber"));	 
								if(opmObj != null && CredentialsUtil.getInstance().isWMIPassedDevice(opmObj) && isItUpdateSerialNumber && !virtualType.contains(opmObj.getVirtualType())){
              						APIUtil.getInstance().updateSerialNumberusingWMI(opmObj,opmObj.getName(),fieldAliasNames);
           						}
    						}catch(Exception ex){
        						OpManagerLogger.printErr(4,"Exception occured while getting serialNumber for WMI protocol for the device "+opmObj.getName(),ex);
    						}
					}
			}
			else if((tne.getUpdateType().toLowerCase().indexOf("update"))!=-1 && keysModified!=null){
				ManagedObject mo = tne.getNewManagedObject();
				// Caches are refreshed with only the changed keys, and only when some key changed.
				if(!keysModified.isEmpty()){
					if(mo instanceof SnmpInterface){
						SnmpInterface intfMo = (SnmpInterface)mo;
						DeviceCacheHandler.getInstance().updateInterfaceDetails(intfMo,keysModified);
					}else if(mo instanceof OpManagerObject){
						DeviceCacheHandler.getInstance().updateDeviceDetails((OpManagerObject)mo,keysModified);
			                        AssetDetailsCache.getInstance().update((OpManagerObject)mo,keysModified);
					}
				}
				
				// A category change goes to CategoryChanger with both versions of the object;
				// otherwise the router check runs.
				if(keysModified.contains("category")){
					ManagedObject oldObj = tne.getOldManagedObject();
					ManagedObject newObj = tne.getNewManagedObject();
					handler.categoryChecker(oldObj,newObj);
				}
				else{
					doThingsForRouterRefresh(tne.getOldManagedObject(),tne.getNewManagedObject(),keysModified);
				}

				try{
					// With the watchdog on, a change to a device's poll-by-IP setting queues a
					// background action with code 11 under the device name.
					if(FailedPDUtil.isWatchDogEnabled() && (mo instanceof OpManagerObject) && keysModified.contains("POLLUSINGIPADDRESS")){
						FailedPDUtil.getInstance().reactForBackgroundAction(new FailedPDBackgroundActions(mo.getName(),11,FailedPDUtil.getResumePollPreference(),"_DeviceProppertyUpdated"));
					}
				}catch(Exception wdExp){
						FailedPDLogger.printErr(1,"TopoListen :: Exception :: update ::"+wdExp.getMessage(),wdExp);
				}
			}
		}catch(Exception x) {
			OpManagerLogger.printLog(4,"Expception while adding symbols for business view "+x);
			x.printStackTrace();
		}
		try{
			if(tne.getUpdateType().equalsIgnoreCase("Property Update")){
				ManagedObject mo = tne.getNewManagedObject();
				if(keysModified.contains("type")){
				}
			}
		}catch(Exception x){
			OpManagerLogger.printLog(4,"Expception while setting iconname to the map symbols during type update "+x);
		}
		try{
			if(tne.getUpdateType().equals("Deleted")){
				// For a deleted URL monitor the object comes from the old side of the event, and
				// its poll alarm, keyed by the object name plus '_Poll', is removed if present.
				ManagedObject newMO = tne.getOldManagedObject();
				if(newMO instanceof UrlObject){
					String entity = newMO.getName()+"_Poll";
					Alert al = alertAPI.checkOutIfAvailable(entity);
					if(al != null){
						alertAPI.deleteAlert(al,true);
					}
				}
			}

		}catch(Exception e){
				OpManagerLogger.printLog(1,"Expception while deleting alarm to the UrlObject "+e);
		}
		try{
			if(tne.getUpdateType().equals("Manage Update")){
				ManagedObject oldMO = tne.getOldManagedObject();
				ManagedObject newMO = tne.getNewManagedObject();
				
				// Only Server and Desktop devices pass their new managed state to child URL
				// monitors, found by parentKey and type 'URL'; the wireless controller handling
				// below runs for every Manage Update.
				if(oldMO.getProperties().containsKey("category") && (oldMO.getProperties().getProperty("category").equals("Server")||oldMO.getProperties().getProperty("category").equals("Desktop")))
				{
					OpManagerLogger.printLog(4,"Old MO Managed = "+oldMO.getManaged());
					OpManagerLogger.printLog(4,"New MO Managed = "+newMO.getManaged());

					Properties props = new Properties();
					props.setProperty("parentKey",oldMO.getName());
					props.setProperty("type","URL");
					Vector urlChildren = getTopoAPI().getObjectNamesWithProps(props);
					if(urlChildren != null)
					{
						for(int i=0;i<urlChildren.size();i++)
						{

							// Each child is updated in its own try, so one failure does not stop
							// the rest.
							try
							{
								getTopoAPI().setManaged(urlChildren.elementAt(i).toString(),newMO.getManaged());
							}catch(Exception e)
							{
							OpManagerLogger.printLog(1,"Error while updating the URL object "+e);
							}
						}
					}
				}
				WLCTopoUtil.getInstance().handleManageUpdate(tne.getNewManagedObject());
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Adds map symbols for a router's interfaces when an update turns SNMP on: isSNMP must be
	 * among the changed keys, both versions must be routers, and SNMP must go from false to true.
	 * Symbols are gathered into mapSymbs and added to the map in one call, and errors are only
	 * logged.
	 */
	private void doThingsForRouterRefresh(ManagedObject oldObj,ManagedObject newObj,Vector keysModified)
	{
                	if(keysModified.contains("isSNMP") && oldObj != null && newObj != null && (oldObj instanceof OpManagerObject) && (newObj instanceof OpManagerObject)){
                    		OpManagerObject newOpmObj = (OpManagerObject)newObj;
                    		OpManagerObject oldOpmObj = (OpManagerObject)oldObj;
                    		if(newOpmObj.getIsRouter() && oldOpmObj.getIsRouter() && newOpmObj.getIsSNMP() && !oldOpmObj.getIsSNMP()){
                        		Vector mapSymbs = new Vector();
                        		try
					{
                                                handler.addRouterIfSymbols(newOpmObj,getMapAPI(),mapSymbs);
						getMapAPI().addObjects("com.adventnet.nms.mapdb.MapSymbol",mapSymbs);
                                        }
					catch(Exception e)
					{
						OpManagerLogger.printLog(1,"OpManagerTopoListener >> Adding Router :: "+e);
		
                                        }
                    		}    
			}
	}
        /**
         * Returns the cached map handle, fetching it again if the constructor left it null.
         */
        private MapAPI getMapAPI(){
                if(mapAPI==null){
                        mapAPI = (MapAPI)NmsUtil.getAPI("MapAPI");
                }
                return mapAPI;
        }

        /**
         * Same lazy fetch as getMapAPI, for the topology handle.
         */
        private TopoAPI getTopoAPI(){
                if(topoAPI==null){
                        topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
                }
                return topoAPI;
        }


}
