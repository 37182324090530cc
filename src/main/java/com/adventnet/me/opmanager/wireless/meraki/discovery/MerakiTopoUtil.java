/*
 * Links Meraki devices and controllers to OpManager managed objects. Starting advance monitoring
 * loads the stored device row, checks licensing by model prefix and refreshes the details from the
 * Meraki API. It then creates or reuses a managed object, marks the MerakiDeviceDetails row,
 * applies a device template, starts client or port discovery, and places the device on the user's
 * Google map. Stopping deletes the object and its map symbol, and handleMODeletion cleans
 * dependent rows when a controller or device object goes away. The rediscover methods refresh
 * controller or device data from the API. All instance methods rely on the static TopoAPI handle
 * that the private constructor sets, so they must be reached through getInstance.
 */
package com.adventnet.me.opmanager.wireless.meraki.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.server.BadInitializeException;
import com.adventnet.me.opmanager.server.DeleteDevices;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.devicetype.ApplyDeviceType;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.util.DiscoverySettingsApi;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.api.MerakiAPIUtil;
import com.adventnet.me.opmanager.wireless.meraki.jsonbeans.MerakiDevice;
import com.adventnet.me.opmanager.wireless.meraki.jsonbeans.MerakiMSPorts;
import com.adventnet.me.opmanager.wireless.meraki.jsonbeans.MerakiOrganization;
import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiAPIErrorResponse;
import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiAPIExecutor;
import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiAPINames;
import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiAPIObject;
import com.adventnet.me.opmanager.wireless.topoobject.MerakiController;
import com.adventnet.nms.fe.map.MapFE;
import com.adventnet.nms.fe.map.MapSessionBean;
import com.adventnet.nms.mapdb.MapSymbol;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;

public class MerakiTopoUtil{

    /**
     * Lazily created singleton; it stays null until the first getInstance call.
     */
    private static MerakiTopoUtil merakiTopoUtil = null;
    /**
     * Shared topology handle, assigned only by the constructor; almost every method uses it, while
     * rediscoverMerakiController fetches its own local handle instead.
     */
    private static TopoAPI topoAPI = null;

    /**
     * Synchronized so that concurrent first calls cannot build two instances, each of which would
     * reassign the static topoAPI field.
     */
    public static synchronized MerakiTopoUtil getInstance(){
	    if(merakiTopoUtil == null)
	     {
	        merakiTopoUtil = new MerakiTopoUtil();
	     }
	    return merakiTopoUtil;
    }

    private MerakiTopoUtil(){
	    topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
    }

    /**************************************************************************
     *                     ADVANCE MONITORING FUNC : START 
     **************************************************************************/

    /**
    *MerakiDevice
    *
    *Utility function to start/stop Advance monitoring for a meraki Device
    *OpManagerObject added/deleted at start/stop Advance Monitoring
    *@param device  device whose advance monitoring status needs to updated 
    *@param action   start/stop string representing whether Advance Monitoring should be started/ stopped
    *@param userId  user whose Google Map is updated
    *@return enabled    boolean variable which represent if the requested action succeeded 
    **/

    public boolean updateDeviceAdvanceMonitoring(String device, String action, Long userId) throws Exception{
       // The action match is exact and case-sensitive: "Start" or any other value returns false.
       // Every exception, including a NullPointerException for a null action, is caught and
       // printed here, so callers get false rather than an exception despite the throws clause.
       try{
          if(action.equals("start")){
                return addOpmObjectForDevice(device, userId);
          }else if(action.equals("stop")){
                return deleteOpmObjectForDevice(device, userId);
           }else{
                return false;
           }   
       }catch(Exception e){
            e.printStackTrace();
       }
       return false;  
    }

    /**
    *MerakiDevice
    *
    *Utility function which checks all the pre requisites for Advance Monitoring and turns it on if satisfied.
    *Device is added as opmanager managedobject, template is applied and ports/clients are discovered
    *
    *@param deviceName  device name to start AdvanceMonitoring
    *@param userId  user whose Google Map is updated
    *@return boolean  Is Advance Monitoring on for the given device
    **/
    
   public boolean addOpmObjectForDevice(String deviceName, Long userId){
    	// Reads the stored device row, passing -1L as the MOID argument. A null result stops the
    	// attempt before any license check or API call.
    	Properties devDetails = MerakiDiscoveryDBUtil.getInstance().getDeviceDetails(deviceName, -1L);
    	if(devDetails == null){
	    OpManagerLogger.WIRELESS_OUT.log("MerakiTopoUtil.addOpmObjectForDevice : Unable to fetch Meraki Device Details "+deviceName, 1);
	    return false;
	}
	
	// The license check depends on the model prefix. MX and MS count against the device license
	// through checkLicenseCnt. MV, MG and MR use module count 16, which the log text ties to the
	// access-point limit. Any other prefix skips both checks but later fails because
	// getTemplateName returns null. A missing MODEL property throws here, outside the try block.
	String model = devDetails.getProperty("MODEL");
	if(model.startsWith("MX") || model.startsWith("MS")){
	    DiscoverySettingsApi discApi = DiscoverySettingsApi.getHandle();
	    if(!discApi.checkLicenseCnt()){
		 Properties prop = discApi.getLicenseExceedErrorMsg();
		 OpManagerLogger.WIRELESS_OUT.log("MerakiTopoUtil.addOpmObjectForDevice : License Count exceeded : "+prop.getProperty("resultMsg"), 1);
		 return false;
	    }
	}else if(model.startsWith("MV") || model.startsWith("MG") || model.startsWith("MR")){
	    if(LicenseFrameWorkAPI.getInstance().isModuleCountReached(16)){
	    OpManagerLogger.WIRELESS_OUT.log("MerakiTopoUtil.addOpmObjectForDevice : [Wireless Monitoring] NumberOfAccessPoints count exceeded.", 1);
	    return false;
	}
     }

 	// Boolean.valueOf yields true only for the text "true" in any case, and a missing property
 	// gives false. A device that is already monitored makes a repeated start return false.
 	Boolean isDeviceCanMonitor = Boolean.valueOf(devDetails.getProperty("ADVANCEMONITORING"));
    	if(isDeviceCanMonitor){
	    OpManagerLogger.WIRELESS_OUT.log("MerakiTopoUtil.addOpmObjectForDevice : Advance Monitoring is already enabled for "+deviceName, 1);
	    return false;
	}

    	try{
	    // When the API call succeeds, fresh dashboard data replaces the stored details. When it
	    // returns null, the stored details are used, and the device is later skipped for the
	    // Google map, because addMerakiDeviceToGMap returns early on null.
	    MerakiDevice merakiDevice = getMerakiDeviceDetails(devDetails.getProperty("CONTROLLERMONAME"), devDetails.getProperty("SERIALNUMBER"));
 	    if(merakiDevice != null){
	        devDetails = MerakiDiscoveryDBUtil.getInstance().getUpdatedDeviceDetails(deviceName, -1L, merakiDevice);
	    }
	    String ipAddress = devDetails.getProperty("ipAddress");
	    if(ipAddress.equals("0.0.0.0")){
	    	OpManagerLogger.WIRELESS_OUT.log("MerakiTopoUtil.addOpmObjectForDevice : "+ipAddress+" cannot be added in OpManager", 1);
	    	return false;
	    }	

	     // Properties to be added to monitor the Meraki Device
	    Properties props = new Properties();
	    // Copied so that createAndSaveOpmObject can change the "type" property without touching
	    // devDetails, which is read again below for the model and controller name.
	    props.putAll(devDetails);
	     //check template for the device
	    String templateName = getTemplateName(devDetails.getProperty("MODEL") );	
     	    if(templateName == null){
	        OpManagerLogger.WIRELESS_OUT.log("MerakiTopoUtil.addOpmObjectForDevice : Unable to fetch template for device "+deviceName, 1);
	        return false;
	    }

	    //get ruleset
	    DiscoveryUtil.ruleSets = LogicalGroupUtil.getInstance().getRuleSets();

	    // If a managed object already exists for this IP, its properties are overwritten instead
	    // of a second object being created. That object keeps its own name, type and category;
	    // only the template applied below changes how it is monitored.
	    String availablemoname = DiscoverySettingsApi.getHandle().getMONameFromIpAddress(ipAddress);
	    ManagedObject moObj = null;
	    // check is device already available as a Managedobject
	    if(availablemoname != null){
	 	OpManagerLogger.WIRELESS_OUT.log("MerakiTopoUtil.addOpmObjectForDevice : "+ipAddress+" is already added as OpmanagerObject", 1);
	  	// If getByName returns null, the following call throws; the outer catch then returns
	  	// false.
	  	moObj = topoAPI.getByName(availablemoname);
	  	moObj.setProperties(props);
	  	if(!topoAPI.updateObject(moObj)){
	     	   OpManagerLogger.WIRELESS_OUT.log("MerakiTopoUtil.addOpmObjectForDevice :: Unable to update Controller Details for - "+ipAddress, 1);
	    	    return false;
	  	}
	    }else{
               //create and save managed object for device here
	   	moObj = createAndSaveOpmObject(deviceName, props, templateName);	
	    }
	
	    // createAndSaveOpmObject returns null on any failure; in that case nothing below runs, but
	    // the method returns false.
	    if(moObj != null){
	   	// Marks the row found by DEVICEMONAME as monitored with this MOID. If no row matches,
	   	// updateDeviceMonitoring throws, and the outer catch returns false even though the managed
	   	// object has already been saved.
	   	updateDeviceMonitoring(deviceName, true, moObj.getMoID());
	   	// The template is applied by the managed object's name, which for a reused object is the
	   	// existing name rather than deviceName.
	   	applyDeviceTemplate(moObj.getName(), templateName);
            
            //To start client discovery for MR devices and port discovery for MS devices
            if(devDetails.getProperty("MODEL").startsWith("MR")){
                // MR devices get client discovery queued on the scheduler. MS devices have their
                // ports fetched and stored synchronously on this thread. Other models get neither.
                scheduleClientDiscovery(devDetails.getProperty("CONTROLLERMONAME"), devDetails);
            }else if(devDetails.getProperty("MODEL").startsWith("MS")){
                startPortDiscovery(devDetails.getProperty("CONTROLLERMONAME"), deviceName, devDetails.getProperty("SERIALNUMBER"));   
            }   		
            // Failures from the map call reach the outer catch and turn the result into false
            // after all the steps above have already taken effect.
            addMerakiDeviceToGMap(deviceName, merakiDevice, moObj, userId);

 	   }     	
           return moObj != null;
    	}catch(Exception e1){
	    e1.printStackTrace();
	}
	return false;
    }
    
    /**
     * Wraps the single device's properties in a one-element list for the discovery thread and
     * queues it to run at once. A BadInitializeException from the scheduler is only printed, so
     * callers cannot tell that no discovery was queued.
     */
    private void scheduleClientDiscovery(String controllerMOName, Properties deviceProps){
           try{
                MerakiDiscoveryScheduler discoveryScheduler = MerakiDiscoveryScheduler.getInstance();
                List<Properties> deviceList = new ArrayList();
                deviceList.add(deviceProps);
                MerakiClientDiscoveryThread discoveryThread = new MerakiClientDiscoveryThread(controllerMOName, deviceList);
                discoveryScheduler.scheduleNow(discoveryThread);
            }catch(BadInitializeException e){
                e.printStackTrace();
            }
     }
    

    /**
    *MerakiDevice
    *
    *Utility function to create an Managedobject for the given device Properties and update it in DB
    *
    *@param deviceName  device for which the managedobject is created
    *@param props Properties for a meraki Device
    *@param templateName template which is to be applied for this meraki Device
    *@return moObj ManagedObject for this device
    **/

    public ManagedObject createAndSaveOpmObject(String deviceName, Properties props, String templateName){

        // Returns the saved object, or null on any failure: no MOID, a failed topology add, or an
        // exception. addOpmObjectForDevice relies on that null to skip all later steps.
        boolean isAdded = true;
        OpManagerObject opmObj = new OpManagerObject();
    	try{
            opmObj.setName(deviceName);
            opmObj.setDisplayName(props.getProperty("displayName"));
            // The caller's props carry type MerakiDevice when they are applied to the object. Once
            // the object has taken them, the same props are given the template name as their type.
            props.setProperty("type","MerakiDevice");
            Properties moProps = new Properties();
            // Poller properties are applied before the device properties, so any device property
            // with the same key is applied last.
            moProps.setProperty("tester","usertest");
            moProps.setProperty("uClass","com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller");
            opmObj.setProperties(moProps);           
            opmObj.setProperties(props);
            opmObj.setType(templateName);
            opmObj.setIsContainer(false);
            opmObj.setIsRouter(false);
            opmObj.setIsSNMP(false);
            opmObj.setCategory(getDeviceCategory(props.getProperty("MODEL")));
            opmObj.setSysOID(templateName);
            opmObj.setEncoding(NmsUtil.getParameter("CHAR_ENCODING"));
       	    opmObj.setClassname("OpManagerObject");
     	    // Reads the IP address that the device properties have just supplied, so this line
     	    // must stay after the properties are applied.
     	    opmObj.setDnsName(opmObj.getIpAddress()); // dnsName = ipAddress
            
            props.setProperty("type", templateName);
            // Allocates the MOID in the database before the object enters the topology; a null
            // MOID aborts with nothing added to topology.
            Long moID = MODBUtil.getInstance().addMODetails(opmObj);
            if(moID == null){
	       OpManagerLogger.WIRELESS_ERR.log("MerakiTopoUtil.createAndSaveOpmObject :: MOID is null for device - "+deviceName, 1);
	       return null;
            }
	    opmObj.setMoID(moID);
	    // Copies the community, user, context and version from the controller's topology object. A
	    // missing controller or any other failure here is only printed, and the device is still
	    // added without these fields.
	    try{
		   TopoObject ctrlrTopoObject =(TopoObject)topoAPI.getByName(props.getProperty("CONTROLLERMONAME"));
		   opmObj.setCommunity(ctrlrTopoObject.getCommunity());
		   opmObj.setUserName(ctrlrTopoObject.getUserName());
		   opmObj.setContextName(ctrlrTopoObject.getContextName());
		   opmObj.setVersion(ctrlrTopoObject.getVersion());		   
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
            isAdded = topoAPI.addObject(opmObj);      
            if(!isAdded){
	        OpManagerLogger.WIRELESS_OUT.fail("MerakiTopoUtil.createAndSaveOpmObject :: Device MO not saved : "+opmObj.getName(), new RuntimeException("Device ManagedObject not saved"));
       	    	return null;
            }
  	    DiscoveryUtil.getInstance().addDefaultInterface(deviceName, opmObj.getIpAddress(), "255.255.255.0");
	    return opmObj;
    	}catch(Exception e){
	        OpManagerLogger.WIRELESS_ERR.fail("MerakiTopoUtil.createAndSaveOpmObject :: Exception while saving Meraki Device managedobject for  "+opmObj.getName(), e);
           e.printStackTrace();
       }
       return null;
    }

    /**
    *MerakiDevice
    *
    *Utility function to update ADVANCEMONITORING and MOID in MerakiDeviceDetails table
    *
    *@param deviceName  device whose advance monitoring needs to updated
    *@param enabled     AdvanceMonitoring status
    *@param moid        MOID of the device; looked up by this when disabling
    *@throws DataAccessException
    **/

   private void updateDeviceMonitoring(String deviceName, boolean enabled, long moid)throws DataAccessException{

	// Enabling finds the row by DEVICEMONAME and stores the given MOID. Disabling finds the row by
	// MOID and stores -1. For example, disabling MOID 42 sets that row's ADVANCEMONITORING to
	// false and its MOID to -1. Only the first matching row is changed. When no row matches, a
	// RuntimeException is thrown to the caller.
	Criteria crit = null;
	if(enabled){
	  crit = new Criteria(new Column("MerakiDeviceDetails","DEVICEMONAME"),deviceName,QueryConstants.EQUAL);
	} else{
	  crit = new Criteria(new Column("MerakiDeviceDetails","MOID"),moid,QueryConstants.EQUAL);
	  moid = -1;
  	}	
	DataObject dObj = DataAccess.get("MerakiDeviceDetails", crit);
	Row dRow = dObj.getRow("MerakiDeviceDetails");
	if(dRow != null){
	    dRow.set("ADVANCEMONITORING",enabled);
	    dRow.set("MOID",moid);
	    dObj.updateRow(dRow);
	    // The write goes through updateDataObject, which swallows persistence errors, so a failed
	    // write is only printed.
	    updateDataObject(dObj);
	}else{
	    OpManagerLogger.WIRELESS_ERR.log("MerakiTopoUtil.enableDeviceMonitoring :: Device not available",1);
	    throw new RuntimeException("No Meraki Device object found");
	}
    }


    /**
    *MerakiDevice
    *
    *Utility function to get the template name for a Device using the model Name
    *
    *@param modelName  modelName of the Meraki Device
    *@return... String Template Name
    **/

    public String getTemplateName(String modelName){
    
    	// Maps the model prefix to a template name, for example "MS220-8P" gives "Meraki MS
    	// Series". Unknown prefixes return null, and callers treat null as not supported. A null
    	// model throws.
    	if(modelName.startsWith("MX"))
		return "Meraki MX Series";
	else if(modelName.startsWith("MS"))
		return "Meraki MS Series";
	else if(modelName.startsWith("MV"))
		return "Meraki MV Series";
	else if(modelName.startsWith("MG"))
		return "Meraki MG Series";
	else if(modelName.startsWith("MR"))
		return "Meraki MR Series";
    
        return null;
    }

    /**
    *MerakiDevice
    *
    *Utility function to get the category for a Device using the model Name
    *
    *@param modelName  modelName of the Meraki Device
    *@return... String Category Name
    **/	
	
    public String getDeviceCategory(String modelName){
    	  
	// The category strings returned here are the same ones handleMODeletion tests to recognise a
	// Meraki device; MR maps to "MerakiRadio". Unknown prefixes give null.
	if(modelName.startsWith("MX"))
		return "MerakiSecurity";
	else if(modelName.startsWith("MS"))
		return "MerakiSwitch";
	else if(modelName.startsWith("MV"))
		return "MerakiVision";
	else if(modelName.startsWith("MG"))
		return "MerakiCellularGateway";
	else if(modelName.startsWith("MR"))
		return "MerakiRadio";
	
	return null;
    }

     /**
     *MerakiDevice
     *
     *Utility function to apply Device Template for the Meraki Device
     *
     *@param deviceName device to which the template is applied
     *@param deviceTemplateName  Template which needs to be applied for a Meraki Device
     **/ 
		
    private void applyDeviceTemplate(String deviceName, String deviceTemplateName){
            // Resolves the template ID from its name, loads that template's package content and
            // applies it to the device. Any failure is only printed, so callers carry on as if the
            // template had been applied.
            try{
                    ApplyDeviceType adt = new ApplyDeviceType();
                    long typeid = DevicePackageHandler.getInstance().getDeviceTemplateID(deviceTemplateName);
                    Element elem = DevicePackageHandler.getInstance().getDevicePackageContent(typeid);
                    adt.applyDeviceType(deviceName, elem);
            }catch(Exception e){
                    e.printStackTrace();
            }	
    }
				
	
    /**
    *MerakiDevice
    *
    *Utility function to delete the Opmanager object for the Meraki Device
    *@param deviceName  Name of the device to delete Opmanagerobject
    *@param userId  user whose Google Map is updated
    *@return boolean boolean variable which tells if the delete was succesfull or falied
    **/
			
    public boolean deleteOpmObjectForDevice(String deviceName, Long userId){

         // Deletes the object with its sub-elements, then removes its symbol from the user's
         // Google_Map.netmap. A map removal failure is only logged and does not change the result.
         // A null userId throws inside the try and returns false even after the object has been
         // deleted.
         boolean objDeleted = false;
	   try{
		 objDeleted = topoAPI.deleteObjectAndSubElements(deviceName);
		 if(objDeleted){	
	            MapSessionBean bean = MapFE.getMapSession();
	            if(bean.deleteSymbol(userId.toString(), "Google_Map.netmap", deviceName)){
	                OpManagerLogger.WIRELESS_OUT.log("MerakiDiscoveryDBUtil.deleteOpmObjectForDevice :: Device : "+ deviceName+" removed from Google Map", 4);
	            }else{
	                OpManagerLogger.WIRELESS_OUT.log("MerakiDiscoveryDBUtil.deleteOpmObjectForDevice :: Device : "+ deviceName+" failed to remove from Google Map", 4);		
	      	    }	
		 }
            }catch(Exception e){
	        e.printStackTrace();
	    	return false;
	    }
	
	    // The result reflects only the topology delete; the map symbol outcome is ignored.
	    if(!objDeleted){
	        return false;
	    }else{
	    	return true;	
	    }
    }
			 
    /**
     * A clone of the data object is written, while the original is sent through MonitorNotifier
     * when the server role is 2. Every exception is printed and swallowed.
     */
    private void updateDataObject(DataObject dObj){
		try{
			DataAccess.update((DataObject)dObj.clone());
			if(NmsUtil.getServerRole() == 2){
				MonitorNotifier.sendData(dObj, 373, 1, 2); 
			}
		}catch(Exception e){
			e.printStackTrace();
		}
    }


    /**
    *Meraki Topology Util
    *
    *Utility function which should be called when a OpManagerObject of a meraki controller or device is deleted.
    *Removes dependent data for a controller and updates Advance monitoring for a meraki Device
    *
    *@param mo  deleted managedobject 
    **/
			

    public void handleMODeletion(ManagedObject mo)throws Exception{

	// Only OpManagerObject instances are handled. A controller has its network objects and
	// monitored devices deleted, then its network rows, then the credential profile named after
	// its display name. A Meraki device category only has its monitoring flag cleared, matched by
	// MOID. A null category throws.
	if(mo instanceof OpManagerObject){
            String moName = mo.getName();
            String category=((OpManagerObject)mo).getCategory();
	    long moid = mo.getMoID();
            if(category.equals("MerakiController"))
            {
                    // The names are gathered first, from the API network list and from the rows
                    // still flagged as monitored, before any deletion changes them.
                    String moToDelete[] = getMerakiNwAndDevices(moName);
                    // The credential profile name is derived from the display name; for example,
                    // display name "HQ" gives "MerakiAPI-HQ".
                    String credProfileName = "MerakiAPI-"+mo.getDisplayName();
                    new DeleteDevices().delete(moToDelete);                 
                    deleteBasedOnCriteria(new Criteria(new Column("MerakiCtrlrNetworkDetails","CONTROLLERMONAME"),moName,QueryConstants.EQUAL));
                    // This delete goes straight to DataAccess, so unlike deleteBasedOnCriteria it
                    // sends no MonitorNotifier update when the server role is 2.
                    DataAccess.delete(new Criteria(new Column("CredentialManager","CREDENTIALNAME"),credProfileName,QueryConstants.EQUAL));
                    OpManagerLogger.WIRELESS_OUT.log("MerakiDiscoveryDBUtil.handleMODeletion :: Meraki Dependent Tables deleted successfully", 1);
			
            }else if(category.equals("MerakiRadio") || category.equals("MerakiSwitch") || category.equals("MerakiVision")
                    || category.equals("MerakiSecurity") || category.equals("MerakiCellularGateway"))
	    {
	      updateDeviceMonitoring(moName,false,moid);
	      OpManagerLogger.WIRELESS_OUT.log("MerakiDiscoveryDBUtil.handleMODeletion :: Adavnce Monitoring updated for Meraki Device - "+moName, 4);
                
	    }
        }
    }
            
    /**
     * Deletes the matching rows and, when the server role is 2, forwards the same criteria through
     * MonitorNotifier. Errors are printed and swallowed.
     */
    private void deleteBasedOnCriteria(Criteria criteria){
	try{
		DataAccess.delete(criteria);
		if(NmsUtil.getServerRole() == 2){                
	                MonitorNotifier.sendDeleteCriteria(criteria, 373, 1);
          	}
	}catch(Exception e){
		e.printStackTrace();
	}
    }
            
    /**
     * Places the device on the user's Google_Map.netmap, using coordinates from the API device and
     * the label and status from the managed object. With no API device it adds nothing. A failed
     * add is only logged, while a null userId throws to the caller.
     */
    public void addMerakiDeviceToGMap(String deviceName, MerakiDevice dev, ManagedObject mObj, Long userId) throws Exception{

	 if(dev == null){
	    return;
	 }
	
	MapSymbol msymbol = new MapSymbol(deviceName);

        msymbol.setLatitude(dev.getLattitude());
        msymbol.setLongitude(dev.getLongitude());
        msymbol.setObjName(deviceName);
        msymbol.setLabel(mObj.getDisplayName());                                                                  
        msymbol.setStatus(mObj.getStatus());

        MapSessionBean bean = MapFE.getMapSession();
        if(bean.addSymbol(userId.toString(), "Google_Map.netmap", msymbol.getProperties())){
                OpManagerLogger.WIRELESS_OUT.log("MerakiDiscoveryDBUtil.addMerakiDeviceToGMap :: Device : "+ deviceName+" added to Google Map", 4);
        }else{                                                                                                    
                OpManagerLogger.WIRELESS_OUT.log("MerakiDiscoveryDBUtil.addMerakiDeviceToGMap :: Device : "+ deviceName+" failed to add in Google Map", 4);
        }
    }


     /**
      * Returns the network names, taken as the keys of the API network map, followed by the
      * monitored device names from the database. Duplicates are kept, and when there is nothing to
      * return the result is an empty array.
      */
     public String [] getMerakiNwAndDevices(String controllerName) throws Exception{

            List<String> moList = new ArrayList<String>();
            Map nwMap = MerakiAPIUtil.getInstance().getMerakiNetworkList(controllerName, null, null);
            if(nwMap != null && !nwMap.isEmpty()){
                    moList.addAll(new ArrayList(nwMap.keySet()));
            }
            List<String> devices = getMonitoredMerakiDevice(controllerName);
            if(devices != null && !devices.isEmpty()){
                    moList.addAll(devices);
            }

            String toDelete[] = new String[moList.size()];
            toDelete = moList.toArray(toDelete);
            return toDelete;
    }


    /**
     * Uses the controller's API key to fetch this switch's ports by serial number, parses the
     * response and stores the port rows under deviceName. Exceptions propagate to the caller.
     */
    public void startPortDiscovery(String controllerName, String deviceName, String serialNumber) throws Exception
    {
        Map<String, String> urlBlockParams = new HashMap<>();
        urlBlockParams.put("serialNumber", serialNumber);
        MerakiAPIObject devicePortsAPI = new MerakiAPIObject(MerakiAPINames.FETCH_MS_PORTS
            , MerakiDiscoveryDBUtil.getInstance().getControllerAPIKey(controllerName), urlBlockParams);
        Map<String, Object> response = MerakiAPIExecutor.executeAPI(devicePortsAPI);
        List<MerakiMSPorts> portsList = MerakiMSPorts.parseResonse(response);
        MerakiDiscoveryDBUtil.getInstance().addPortDetails(deviceName, portsList);
    }



      /**
       * The response map is keyed by the API name. An error response is logged and returns null,
       * which callers treat as "no fresh data"; otherwise the first parsed device is returned.
       */
      public MerakiDevice getMerakiDeviceDetails(String controllerName, String serialNumber) throws Exception{

        Map<String, String> urlBlockParams = new HashMap<>();
     	urlBlockParams.put("serialNumber", serialNumber);
     	MerakiAPIObject deviceAPI = new MerakiAPIObject(MerakiAPINames.FETCH_DEVICE_DETAILS
        				, MerakiDiscoveryDBUtil.getInstance().getControllerAPIKey(controllerName), urlBlockParams);
        Map<String, Object> response = MerakiAPIExecutor.executeAPI(deviceAPI);

        if(response.get(MerakiAPINames.FETCH_DEVICE_DETAILS.name()) instanceof MerakiAPIErrorResponse){
        	MerakiAPIErrorResponse errorResponse = (MerakiAPIErrorResponse) response.get(MerakiAPINames.FETCH_DEVICE_DETAILS.name());
            OpManagerLogger.WIRELESS_OUT.log("MerakiDiscoveryDBUtil.getMerakiDeviceDetails :: Unable to fetch Meraki Device Coordinates - "+errorResponse.getErrorMessage(), 4);
            return null;
        }                                                                                                                   		
        return MerakiDevice.parseResonse(response).get(0);
    }

   //get all monitored meraki device
   public List<String> getMonitoredMerakiDevice(String controllerName) throws DataAccessException
   {
	// Collects the DEVICEMONAME of every row for this controller whose ADVANCEMONITORING equals
	// the text "true"; with no matches the list is empty.
	List<String> devices = new ArrayList<String>();
	DataObject dObj = DataAccess.get("MerakiDeviceDetails",
	new Criteria(new Column("MerakiDeviceDetails","CONTROLLERMONAME"),controllerName,QueryConstants.EQUAL)
		.and(new Criteria(new Column("MerakiDeviceDetails","ADVANCEMONITORING"),"true",QueryConstants.EQUAL)) );
	 Iterator itr = dObj.getRows("MerakiDeviceDetails");
	   while(itr.hasNext())
	   {
	     Row row = (Row) itr.next();
	     devices.add((String)row.get("DEVICEMONAME"));
	    }
	return devices;
   }
   
   /**
    * Needs both the controller row and its REST API key row; if either is missing, it returns
    * false without calling the API. It then fetches the organization by its stored ID, copies the
    * host name, name, ID and dashboard URL into the controller object, and starts network
    * discovery only after the topology update succeeds.
    */
   public boolean rediscoverMerakiController(OpManagerObject obj) throws Exception{
   	
	String moName = obj.getName();
	
	DataObject ctrlrDO = MerakiDiscoveryDBUtil.getInstance().getControllerDetailsWithAPIKey(moName);
	if(ctrlrDO == null){
	    return false;
	}
	Row ctrlrRow = ctrlrDO.getRow("MerakiControllerDetails");
	if(ctrlrRow == null){
	    OpManagerLogger.WIRELESS_OUT.log("MerakiTopoUtil.rediscoverMerakiController :: Meraki Controller details not available for device - "+moName, 1);
       	    return false;
	}
	Row apiKeyRow = ctrlrDO.getRow("RESTAPIKEYAUTH");
	if(apiKeyRow == null){
	    OpManagerLogger.WIRELESS_OUT.log("MerakiTopoUtil.rediscoverMerakiController :: RESTAPI Key not available for controller - "+moName, 1);
	    return false;
	}

	Map<String, String> urlBlockParams = new HashMap<>();
	urlBlockParams.put("orgId", (String)ctrlrRow.get("CONTROLLERORGID"));
	String apiKey =(String)apiKeyRow.get("APIKEY");
	// The stored API key is encrypted with a module-specific key and must be decrypted before it
	// is used in the request.
	String key = ITOMSecurityUtil.getInstance().getModuleSpecificEARKey("CREDENTIAL_RESTAPIKEYAUTH");
	apiKey = ITOMSecurityUtil.getInstance().decryptWithKey(key, apiKey);
	MerakiAPIObject fetchOrgsAPI = new MerakiAPIObject(MerakiAPINames.FETCH_ORGANIZATION, apiKey, urlBlockParams);
    	Map<String, Object> response = MerakiAPIExecutor.executeAPI(fetchOrgsAPI);
    	if(response.get(MerakiAPINames.FETCH_ORGANIZATION.name()) instanceof MerakiAPIErrorResponse){
        	MerakiAPIErrorResponse errorResponse = (MerakiAPIErrorResponse) response.get(MerakiAPINames.FETCH_ORGANIZATION.name());
        	OpManagerLogger.WIRELESS_ERR.log("MerakiTopoUtil.rediscoverMerakiController :: Fetch organization failed for device - "+moName+". Error: "+errorResponse.getErrorMessage(), 1);
        	return false;
    	}
			
     	// Only the first parsed organization is used.
     	MerakiOrganization merakiOrg = MerakiOrganization.parseResonse(response).get(0);
        if(merakiOrg == null){
            OpManagerLogger.WIRELESS_ERR.log("MerakiTopoUtil.rediscoverMerakiController : "+moName+"- No Meraki organizations available for the given API key", 1);
            return false;
        }

	// The cast requires obj to be a MerakiController; any other OpManagerObject throws a
	// ClassCastException.
	MerakiController ctrlrObj = (MerakiController) obj;
	ctrlrObj.setDnsName(merakiOrg.getHostName());
	ctrlrObj.setDisplayName(merakiOrg.getOrgName());
	ctrlrObj.setControllerOrgID(merakiOrg.getOrgID());
        ctrlrObj.setDashboardUrl(merakiOrg.getOrgDashBoardUrl());

	TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");		
	if(topoAPI.updateObject(ctrlrObj)){
      	    OpManagerLogger.WIRELESS_OUT.log("MerakiTopoUtil.rediscoverMerakiController :: Managedobject updated successfully for device - "+moName, 4);

            MerakiNetworkDiscoveryThread.initDiscovery(moName);
	    return true;
	}
	return false;
   }

   /**
    * Reloads the stored device details by name and MOID, then refreshes them from the API,
    * returning false if the controller key or the API device is missing. It updates the object's
    * display name, type, category, sysOID and properties. Discovery and the map update run only
    * after the topology update succeeds.
    */
   public boolean rediscoverMerakiDevice(OpManagerObject obj) throws Exception{

	String deviceMOName = obj.getName();
	long moid	    = obj.getMoID();
	MerakiDiscoveryDBUtil dbUtil = MerakiDiscoveryDBUtil.getInstance();
	// A null result here makes the next line throw to the caller.
	Properties deviceProps = dbUtil.getDeviceDetails(deviceMOName, moid);

	String merakiAPIKey = dbUtil.getControllerAPIKey(deviceProps.getProperty("CONTROLLERMONAME"));
	if(merakiAPIKey == null){
	    OpManagerLogger.WIRELESS_OUT.log("MerakiTopoUtil.rediscoverMerakiDevice :: RESTAPI Key not available for device - "+deviceMOName, 1);
	    return false;
	}

	MerakiDevice merakiDevice = getMerakiDeviceDetails(deviceProps.getProperty("CONTROLLERMONAME"), deviceProps.getProperty("SERIALNUMBER"));
	if(merakiDevice == null){
	    return false;
	}
	deviceProps = dbUtil.getUpdatedDeviceDetails(deviceMOName, moid, merakiDevice);
	 //check template for the device
        String templateName = getTemplateName(merakiDevice.getModel());	    

	// The template and category come from the fresh API model, so a device whose model prefix has
	// changed is retyped here.
	obj.setDisplayName(merakiDevice.getDisplayName());
	obj.setType(templateName);
	obj.setCategory(getDeviceCategory(merakiDevice.getModel()));
  	obj.setSysOID(templateName);
	obj.setProperties(deviceProps);
	if(!topoAPI.updateObject(obj)){
	     OpManagerLogger.WIRELESS_ERR.log("MerakiTopoUtil.rediscoverMerakiDevice :: Failed to update Meraki Device managedobject for  "+obj.getName(), 1);
	     return false;
	}
			
	OpManagerLogger.WIRELESS_OUT.log("MerakiTopoUtil.rediscoverMerakiDevice :: Updated Meraki Device details -> "+merakiDevice.toString(), 1);
	
	if(merakiDevice.getModel().startsWith("MR")){
  	    scheduleClientDiscovery(deviceProps.getProperty("CONTROLLERMONAME"), deviceProps);
	}else if(merakiDevice.getModel().startsWith("MS")){
	    startPortDiscovery(deviceProps.getProperty("CONTROLLERMONAME"), deviceMOName, merakiDevice.getSerialNumber());	
	}
			
	// The map user comes from APIUtil rather than a parameter. A failed symbol update is only
	// logged, and the method still returns true.
	Long userId = APIUtil.getInstance().getUserId();
        MapSymbol msymbol = new MapSymbol(deviceMOName);
        msymbol.setLatitude(merakiDevice.getLattitude());
        msymbol.setLongitude(merakiDevice.getLongitude());
        msymbol.setObjName(deviceMOName);
        msymbol.setLabel(obj.getDisplayName());
        msymbol.setStatus(obj.getStatus());

        MapSessionBean bean = MapFE.getMapSession();
        if(bean.updateSymbol(userId.toString(), "Google_Map.netmap", msymbol.getProperties())){
        	OpManagerLogger.WIRELESS_OUT.log("MerakiDiscoveryDBUtil.rediscoverMerakiDevice :: Device : "+ deviceMOName+" details updated in Google Map", 4);
        }else{
                OpManagerLogger.WIRELESS_OUT.log("MerakiDiscoveryDBUtil.rediscoverMerakiDevice :: Device : "+ deviceMOName+" failed to update in Google Map", 4);
        }
	return true;
  }
}
