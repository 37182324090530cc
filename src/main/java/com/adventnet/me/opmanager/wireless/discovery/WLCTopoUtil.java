/*
 * Moves wireless access points between a lightweight ManagedObject and a full OpManagerObject,
 * which is how advance monitoring is switched on and off. It also stores discovered rogue AP, SSID
 * and client rows, and cleans up the APDetails and related rows when an AP or controller object is
 * deleted. Enabling runs addOpmObjectForAP, then deleteAndAddAPOpmObj, then
 * createAndSaveAPOpmObject, and then marks the APDetails row and links credential, template and
 * hardware data. Disabling deletes the object, rebuilds a plain ManagedObject through
 * createAndSaveAPMO and reruns SSID discovery on a background thread. Database writes go through
 * addDataObject, updateDataObject and deleteBasedOnCriteria, which also forward each change
 * through MonitorNotifier when the server role is 2.
 */
package com.adventnet.me.opmanager.wireless.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.DeleteDevices;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.devicetype.ApplyDeviceType;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.me.opmanager.server.util.DiscoverySettingsApi;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.api.WLCAPIUtil;
import com.adventnet.me.opmanager.wireless.poll.WLCStatsDataSaver;
import com.adventnet.me.opmanager.wireless.topoobject.WLCAPDetails;
import com.adventnet.me.opmanager.wireless.utils.WLCConstants;
import com.adventnet.me.opmanager.wireless.utils.WLCDBUtils;
import com.adventnet.me.opmanager.wireless.utils.WLCThreadDispatcher;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareSensorUtil;
import com.calvodex.opmanager.server.util.DBQueryUtil;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.net.InetAddress;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.w3c.dom.Element;

public class WLCTopoUtil
{
    /**
     * Shared topology handle, assigned only in the private constructor. Only getInstance creates
     * instances, so it is set before any instance method can run. Some methods still fetch their
     * own local TopoAPI instead of using it.
     */
    private static TopoAPI topoAPI=null;
    /**
     * The single instance, created lazily by getInstance and never replaced afterwards.
     */
    private static WLCTopoUtil wirelessTopoUtil = null;
    
    private WLCTopoUtil() {
        topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
    }
    
    public static WLCTopoUtil getInstance()
    {
        // The first check skips the lock once the instance exists. The second check, made under
        // the class lock, stops two racing threads from both running the constructor.
        if(wirelessTopoUtil ==null) {
            synchronized (WLCTopoUtil.class) {
                if(wirelessTopoUtil ==null) {
                    wirelessTopoUtil = new  WLCTopoUtil();
                }
            }
        }
        return wirelessTopoUtil;
    }
    
    /**
     * Only the exact, case-sensitive strings "start" and "stop" do anything; any other action
     * returns false. A null action throws NullPointerException inside the try, which is caught, so
     * the result is also false.
     */
    public boolean updateAdvanceMonitoring(String device, String action) throws Exception{
    	try {
			if(action.equals("start")){
				return getInstance().addOpmObjectForAP(device);
			}
			else if(action.equals("stop")){
				return getInstance().deleteOpmObjectForAP(device);
			}
			else{
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
    }
    
    /**
     * Turns advance monitoring off by replacing the full AP object with a plain ManagedObject that
     * keeps the same name and MOID. Returns false when the object is unknown, has no APDetails
     * row, or is not marked as advance-monitored. deviceName must resolve to an existing object:
     * the result of getByName is dereferenced without a null check and cast to OpManagerObject
     * outside the try.
     */
    public boolean deleteOpmObjectForAP(String deviceName){
        ManagedObject apMOObject = null;
        boolean objDeleted=false;
        try{
            apMOObject = topoAPI.getByName(deviceName);
        }catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // The APDetails row is looked up by the topology object's name, which is also the
        // APDetails NAME column.
        WLCAPDetails apDetails = WLCDBUtils.getAPDetails(apMOObject.getName());
        if(apDetails==null) {
            OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.deleteOpmObjectForAP : "
                    + "Advance Monitoring is failed APDetails not available "+ deviceName,1);
            return false;
        }
        // Boolean.valueOf is true only for "true" in any letter case, so a null or any other flag
        // value counts as already disabled.
        if(!Boolean.valueOf(apDetails.getOpmObjectAdded())) {
            OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.deleteOpmObjectForAP : "
                    + "Advance Monitoring is already disabled for "+ apDetails.getIpAddress(),1);
            return false;
        }
        // The order matters: values from the OpManagerObject go in first, then putAll with the
        // APDetails properties overwrites any shared key. For example, a MACADDRESS present in
        // both ends up with the APDetails value.
        Properties wirelessAPProps = new Properties();
        fillAPDetailsProperties(wirelessAPProps, (OpManagerObject)apMOObject); //filling properties from OpManagerObject
        wirelessAPProps.putAll(apDetails.getProperties());//filling common properties from APDetails
        // The controller name stored as the AP's report server becomes the parent controller
        // passed to createAndSaveAPMO.
        String wlcMoName=apDetails.getReportServer();
        try{
            //fetching the polled data id of the AP SSID stats
            long ssidStatsPdID =getSSIDStatsPolledDataID(deviceName);
            // The SSID statistics PolledData ID is read before this delete, and data stored under
            // that ID is removed once the plain object has been rebuilt.
            objDeleted = topoAPI.deleteObjectAndSubElements(deviceName);
            // NAME and MACINDECIMAL are read here because the background SSID discovery needs
            // them. createAndSaveAPMO changes wirelessAPProps by adding the type key.
            String apMoName = wirelessAPProps.getProperty("NAME");
            String apMOInstance = wirelessAPProps.getProperty("MACINDECIMAL");
            // The properties carry moID from fillAPDetailsProperties, so createAndSaveAPMO reuses
            // the old MOID instead of generating a new one. It also inserts an APDetails row with
            // ADVANCEMONITORING set to false.
            createAndSaveAPMO(wlcMoName,wirelessAPProps);
            // SSID discovery runs on its own thread, so this method can return before that
            // discovery finishes.
            runSSIDDiscovery(apMoName,apMOInstance);
            WLCStatsDataSaver.deleteData(ssidStatsPdID);//deleting the ssid statistics polled data 
        }catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // Success depends only on whether the topology delete reported success. Any exception in
        // the block above has already returned false.
        if(!objDeleted) {
            return false;
        }
        return true;
    }
     
    /**
     ** add properties to wirelessAPProps from OPMObject properties
     */
    private void fillAPDetailsProperties(Properties  wirelessAPProps,OpManagerObject apOPMObj)
    {
        // Logging is wrapped on its own, so a failure while building the log text cannot stop the
        // property copy below.
        try {
            OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.fillAPDetailsProperties : apOPMObj : "
                    + " "+WLCAPIUtil.getPropertiesWithoutCoummunity(apOPMObj.getProperties()),1);
        }
        catch (Exception ex) {
        }
        // All seven keys must be present in the OpManagerObject properties. Properties.put rejects
        // a null value with NullPointerException, and here that exception reaches the caller.
        Properties apOPMProps =apOPMObj.getProperties();
        wirelessAPProps.put("MACADDRESS", apOPMProps.getProperty("MACADDRESS"));
        wirelessAPProps.put("APTEMPLATE", apOPMProps.getProperty("APTEMPLATE"));
        wirelessAPProps.put("APNAME", apOPMProps.getProperty("APNAME"));
        wirelessAPProps.put("OBJECTTYPE", apOPMProps.getProperty("OBJECTTYPE"));
        wirelessAPProps.put("NAME", apOPMProps.getProperty("NAME"));
        wirelessAPProps.put("CHANNEL", apOPMProps.getProperty("CHANNEL"));
        // Carrying moID lets createAndSaveAPMO save the AP under its existing MOID rather than a
        // newly generated one.
        wirelessAPProps.put("moID", apOPMProps.getProperty("moID"));
    }
    
    /***
     * Runs the SSID discovery for the given AP in a background thread
     */
    private void runSSIDDiscovery(final String apMoName,final String apMOInstance){
        // A fresh single-thread executor is created for each call. Calling shutdown in finally
        // lets the submitted task run to the end but accepts no more tasks, so the thread ends
        // once the discovery finishes.
        ExecutorService executor=null;
        try {
            executor = Executors.newSingleThreadExecutor();
            Runnable worker = new Runnable() {
                public void run() {
                    // The discovery object is built with the AP name and its MAC-in-decimal
                    // instance. Exceptions thrown by pollAndStoreData stay on the worker thread
                    // and never reach the caller.
                    WLCAPSSIDDiscovery ssidDiscovery = new WLCAPSSIDDiscovery(apMoName,apMOInstance);
                    ssidDiscovery.pollAndStoreData();
                }
            };
            executor.execute(worker);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        finally{
            if(executor !=null){
                executor.shutdown();
            }
        }
    }
    
    /**
     * create and add opm mo for ap
     * @param apDeviceName
     * @return true/false
     */
    public boolean addOpmObjectForAP(String apDeviceName){
        // The licence module-count check is made before any lookup, so nothing changes when the
        // limit has been reached. deleteAndAddAPOpmObj repeats the check under its lock.
        if (LicenseFrameWorkAPI.getInstance().isModuleCountReached(16)) {
        	OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.addOpmObjectForAP : "
                    + "[Wireless Monitoring] NumberOfAccessPoints count exceeded.",1);
            return false;
        }
        ManagedObject apMoObj=null;
        try {
            // A lookup failure or a null result returns false before any state is touched.
            apMoObj = topoAPI.getByName(apDeviceName);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        if(apMoObj==null) {
            OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.java :: addOpmObjectForAP : apDeviceName :: "+apDeviceName,1);
            return false;
        }
        // The result is used without a null check, so the AP must already have an APDetails row.
        WLCAPDetails apDetails = WLCDBUtils.getAPDetails(apMoObj.getName());
        //Access Point with IPs which is already added as OPMObjects should be ignored
        boolean isTopoObjPresent = DiscoverySettingsApi.getHandle().checkIP(apDetails.getIpAddress());
        // An IP that discovery settings already know as a device is skipped, so the AP does not
        // become a second device with the same address.
        if(isTopoObjPresent) {
            OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.addOpmObjectForAP : "
                     + ""+apDetails.getIpAddress() +" is already added as OpmanagerObject",1);
            return false;
        }
        // An AP already flagged as advance-monitored is left as it is and false is returned.
        if(Boolean.valueOf(apDetails.getOpmObjectAdded())) {
            OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.addOpmObjectForAP : "
                    + "Advance Monitoring is already enabled for "+ apDetails.getIpAddress(),1);
            return false;
        }
        // Here the order is the reverse of deleteOpmObjectForAP: APDetails values go in first and
        // the ManagedObject properties overwrite them. For a key present in both, the topology
        // value wins.
        Properties wirelessAPProps=new Properties();
        wirelessAPProps.putAll(apDetails.getProperties());
        wirelessAPProps.putAll(apMoObj.getProperties());
        OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.addOpmObjectForAP.DEBUG : "
                + "MOID in AP ManagedObject " + wirelessAPProps.getProperty("moID") +", for AP MO: " + apMoObj.getName(),1);
        // The existing MOID is handed to the new OpManagerObject, so the AP keeps its ID after the
        // swap.
        Long moID = apMoObj.getMoID();
        // The APTEMPLATE user property names the device template. createAndSaveAPOpmObject uses it
        // as both type and sysOID, and applyDeviceTemplate applies it.
        String templateName =apMoObj.getUserProperty("APTEMPLATE");
        boolean opmObjAdded = false;
        try{
        	//fetching the polled data id of the AP SSID stats
            long ssidStatsPdID =getSSIDStatsPolledDataID(apMoObj.getName());
            // The static rule sets on DiscoveryUtil are reloaded from LogicalGroupUtil before the
            // new object is added to the topology.
            DiscoveryUtil.ruleSets = LogicalGroupUtil.getInstance().getRuleSets();
            // Deletes the plain object and adds the OpManagerObject under one synchronized call.
            // Every follow-up step below runs only when this returns true.
            opmObjAdded =deleteAndAddAPOpmObj(apMoObj,wirelessAPProps, moID, templateName);
            if(opmObjAdded){
            	Properties apDetailsProps = new Properties();
                // The flag is written only after the new object exists. updateAPDetails throws
                // when the APDetails row is missing, and the catch below then returns false even
                // though the object has already been replaced.
                apDetailsProps.setProperty("ADVANCEMONITORING", "true");
                long time=System.currentTimeMillis();
                updateAPDetails(apDetailsProps, apMoObj.getName());
                OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.addOpmObjectForAP :: AP Advance Monitoring : "  
                            + "updateAPDetails : " +(System.currentTimeMillis()-time), 4);
                // Copies the controller's SNMP credential, applies the device template, updates
                // the added time and starts client discovery. Failures inside it are logged and
                // swallowed, so the remaining steps here still run.
                associateCredentialAndTemplate(apMoObj,apDetails,templateName);
                updateHardwareDetails(apMoObj, wirelessAPProps);
                // Adds a default interface for the AP's own IP address with the mask
                // 255.255.255.0.
                DiscoveryUtil.getInstance().addDefaultInterface(apDeviceName, apDetails.getIpAddress(), "255.255.255.0");
                //deleting the ssid statistics polled data
                WLCStatsDataSaver.deleteData(ssidStatsPdID);
            }
            else{
                OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.addOpmObjectForAP :: "
                         + "AP Advance Monitoring failed for "+ apDeviceName, 4);
            }
        }catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        // The result follows deleteAndAddAPOpmObj; an exception also makes the result false.
        return opmObjAdded;
    }
    
    /**
     ** @ return id from PolleDdata table while querying with agent( apMoName) and name as WLCAPSSIDStats
     */
    private long  getSSIDStatsPolledDataID(String agentName){
        //quotes in the agent name are doubled for the SQL literal
        String escapedAgentName = agentName != null ? agentName.replace("'", "''") : null;
        // Example of the quote doubling: an agent named AP'1 becomes the literal 'AP''1'. A null
        // agent name is concatenated as the text null.
        return DBQueryUtil.getDataAsLong("SELECT ID FROM PolleDdata WHERE agent='"+escapedAgentName+"'"+" and name='"+WLCConstants.AP_SSID_STATS_PD_NAME+"'");
    }
    
    /*
     * After creating ap mo link credential and device template 
     */
    private void associateCredentialAndTemplate(ManagedObject apMoObj, WLCAPDetails apDetails, String deviceTemplateName){
        try{
            long time=System.currentTimeMillis();
            OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.associateCredentialAndTemplate :: AP Advance Monitoring : "
                    + "get AP OPM Object : "+(System.currentTimeMillis()-time), 4);
            time=System.currentTimeMillis();
            // The controller's MOID is looked up from the report server name, because the SNMP
            // credential name is found through the controller's MOID.
            long wlcMOID =MODBUtil.getInstance().getMoID(apDetails.getReportServer());
            OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.associateCredentialAndTemplate ::"
                    + "AP Advance Monitoring : get WLC MO Object : "+(System.currentTimeMillis()-time), 4);
            time=System.currentTimeMillis();
            // Each step is timed and logged at level 4. An exception in any step skips all the
            // later ones, because one try surrounds the whole sequence.
            updateAPCredential(wlcMOID, apDetails.getReportServer(), apMoObj.getName());
            OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.associateCredentialAndTemplate ::"
                    + "AP Advance Monitoring : updateAPCredential : "+(System.currentTimeMillis()-time), 4);
            time=System.currentTimeMillis();
            applyDeviceTemplate(apMoObj.getName(), deviceTemplateName);
            OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.associateCredentialAndTemplate ::"
                    + "AP Advance Monitoring : applyDeviceTemplate : "+(System.currentTimeMillis()-time), 4);
            time=System.currentTimeMillis();
            MODBUtil.getInstance().updateAddedTimeForWLC(apMoObj);
            OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.associateCredentialAndTemplate ::"
                    + "AP Advance Monitoring : updateAddedTimeForWLC : "+(System.currentTimeMillis()-time), 4);
            // Client discovery for the AP is keyed by its MAC address in decimal form and is
            // started through the shared thread dispatcher.
            WLCThreadDispatcher.getInstance().initateAPClientDiscovery(apMoObj.getName(),apDetails.getMacInDecimal());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Apply Template for AP
     * @param apDeviceName
     * @param deviceTemplateName
     */
    private void applyDeviceTemplate(String apDeviceName, String deviceTemplateName) {
        // Resolves the template name to its ID, loads that template's package element, and applies
        // it to the named device. Any failure is printed and swallowed, leaving the device without
        // the template.
        try {
            ApplyDeviceType adt = new ApplyDeviceType();
            long typeid = DevicePackageHandler.getInstance().getDeviceTemplateID(deviceTemplateName);
            Element elem = DevicePackageHandler.getInstance().getDevicePackageContent(typeid);
            adt.applyDeviceType(apDeviceName, elem);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Both vectors hold controller names, because they are matched against APDetails.REPORTSERVER.
     * For added controllers, the controller's SNMP credential is copied to each of their
     * advance-monitored APs. For removed controllers, the SNMPCredentialMap rows of their APs are
     * deleted. Either list may be null to skip that half.
     */
    public void updateCredentialForAPs(Vector addedList,Vector removedList) {
        try {
            if(addedList != null) {
                SelectQueryImpl sqi = new SelectQueryImpl(new Table("APDetails"));
                sqi.addSelectColumn(new Column("APDetails","*"));
                sqi.addSelectColumn(new Column("ManagedObject","*"));
                // The join matches REPORTSERVER to ManagedObject.NAME, so the joined ManagedObject
                // row belongs to the controller, not to the AP.
                sqi.addJoin(new Join("APDetails","ManagedObject",new String[]{"REPORTSERVER"},new String[]{"NAME"},Join.INNER_JOIN));
                Criteria crit=new Criteria(new Column("APDetails","REPORTSERVER"),addedList.toArray(),QueryConstants.IN);
                crit=crit.and(new Criteria(new Column("APDetails","ADVANCEMONITORING"),"true",QueryConstants.EQUAL));
                sqi.setCriteria(crit);
                DataObject apDetailsDO=DataAccess.get(sqi);
                Iterator<Row> itr = apDetailsDO.getRows("APDetails");
                while(itr.hasNext()) {
                    Properties apProperties = new Properties();
                    Row row = itr.next();
                    Row moRow = apDetailsDO.getRow("ManagedObject",row);
                    // The controller's MOID goes in as wlcMoID, and the AP's own NAME from
                    // APDetails is used as the device to update.
                    updateAPCredential(Long.parseLong(moRow.get("MOID").toString()), row.get("REPORTSERVER").toString(),row.get("NAME").toString());
                }
            }
            if(removedList != null) {
                // The AP MOIDs come from getAPMoIDs, which joins ManagedObject to APDetails on the
                // AP name for every AP under the removed controllers.
                DataAccess.delete(new Criteria(new Column("SNMPCredentialMap","MOID"), getAPMoIDs(removedList), QueryConstants.IN));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds the request from the AP name, the controller's SNMP credential name and the report
     * server, and hands it to APIUtil. Failures are printed and not reported back to the caller.
     */
    private void updateAPCredential(Long wlcMoID, String reportServer, String apDeviceName) {
        try {
            Properties snmpCredential = new Properties();
            snmpCredential.setProperty("name", apDeviceName);
            String snmpCredentialName = CredentialsUtil.getInstance().getSnmpCredentialName(wlcMoID);
            snmpCredential.setProperty("snmpCredentialName", snmpCredentialName);
            snmpCredential.setProperty("reportServer", reportServer);
            APIUtil.getInstance().updateDevicePasswordForAccessPoint(snmpCredential);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds the full OpManagerObject for an AP with the supplied MOID and template, and adds it
     * to the topology. Returns the saved object, or null when addObject refuses it or an exception
     * occurs. The name comes from the lowercase key name, unlike createAndSaveAPMO, which reads
     * NAME.
     */
    public ManagedObject createAndSaveAPOpmObject(String wlcMoName,Properties wirelessAPProps,Long moID,String templateName){
        try{
            OpManagerObject apDetails = new OpManagerObject();
            apDetails.setName(wirelessAPProps.getProperty("name"));
            wirelessAPProps.setProperty("type", "WirelessAccessPoint");
            Properties moProps=new Properties();
            // A fixed tester and status-poller class are applied first, and the wireless
            // properties are applied after them.
            moProps.setProperty("tester", "usertest");
            moProps.setProperty("uClass", "com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller");
            apDetails.setProperties(moProps);
            apDetails.setProperties(wirelessAPProps);
            // The template name is used both as the object type and as its sysOID.
            apDetails.setType(templateName);
            apDetails.setIsContainer(false);
            apDetails.setIsRouter(false);
            apDetails.setCategory("WirelessAccessPoint");
            apDetails.setSysOID(templateName);
            apDetails.setEncoding(NmsUtil.getParameter("CHAR_ENCODING"));
            apDetails.setClassname("OpManagerObject");
            // The DNS name is set to the object's own IP address, not to a resolved host name.
            apDetails.setDnsName(apDetails.getIpAddress());
            apDetails.setDisplayName(wirelessAPProps.getProperty("APNAME"));
            wirelessAPProps.setProperty("type", "WirelessAccessPoint");
            apDetails.setMoID(moID);
            OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.createAndSaveAPOpmObject.DEBUG : MOID setting in AP OpManager Object"+ apDetails.getName() +" is, "+apDetails.getMoID() +", MOID in Property"+ wirelessAPProps.getProperty("moID"), 1);
            try {
                // SNMP community, user, context and version are copied from the controller's
                // object. If that lookup fails, the error is printed and the AP is still added
                // without them.
                TopoObject wlcTopoObject =(TopoObject) topoAPI.getByName(wlcMoName);
                apDetails.setCommunity(wlcTopoObject.getCommunity());
                apDetails.setUserName(wlcTopoObject.getUserName());
                apDetails.setContextName(wlcTopoObject.getContextName());
                apDetails.setVersion(wlcTopoObject.getVersion());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // A false from addObject is logged with a RuntimeException for the stack trace and
            // returns null. deleteAndAddAPOpmObj treats null as failure.
            if(!topoAPI.addObject(apDetails)) {//add topomanaged object
                OpManagerLogger.WIRELESS_OUT.fail("WLCTopoUtil.createAndSaveAPOpmObject :: " +
                            "wirlessMO not saved : "+apDetails.getName() + ", for WLC"+wlcMoName,
                             new RuntimeException("APObject not saved"));
                return null;
            }
            
            OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.createAndSaveAPOpmObject.DEBUG : MOID after saving AP OpManager Object"+ apDetails.getName() +" is, "+apDetails.getMoID() +", MOID in Property"+ wirelessAPProps.getProperty("moID"), 1);
            
            return apDetails;
        }
        catch (Exception ex) {
            OpManagerLogger.WIRELESS_ERR.fail("WLCTopoUtil.createAndSaveAPMO :: Exception while saving wireless managedobject for  "+wlcMoName  
                        +". wireless managed object :" +wirelessAPProps, ex);
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * To update hardware details for WLC Access Points
     * @param apMoObj
     * @param prop
     */
    public void updateHardwareDetails(ManagedObject apMoObj, Properties prop) {
        // Does nothing when a hardware record already exists for the AP name, which
        // getHardwareMOIDbyMOName signals by returning something other than -1. Otherwise it
        // registers the component and stores manufacturer, model, serial number and OS version,
        // taking each only when present.
        try {
            Long hardwareMOID = HardwareSensorUtil.getHardwareMOIDbyMOName(apMoObj.getName());
            if(hardwareMOID != -1L) {
            	//Already Hardware object exist for this device
            	return;
            }
            HardwareSensorUtil.populateHardwareComponentTable(apMoObj, "Added");
            HashMap hardwareInfoMap = new HashMap();
            // vendorID is parsed as a long. A non-numeric value throws NumberFormatException,
            // which is caught, and then no hardware info is stored.
            String vendorID = apMoObj.getProperties().getProperty("vendorID");
            if(vendorID != null) {
                hardwareInfoMap.put("HW_MANUFACTURER", DevicePackageHandler.getInstance().getVendorName(Long.parseLong(vendorID)));
            }
            String model = prop.getProperty("MODEL");
            if(model != null) {
                hardwareInfoMap.put("HW_MODEL", model);
            }
            String serialNumber = prop.getProperty("SERIALNUMBER");
            if(serialNumber != null) {
                hardwareInfoMap.put("HW_SERIALNUMBER", serialNumber);
            }
            String softwareVersion = prop.getProperty("SOFTWAREVERSION");
            if(softwareVersion != null) {
            	hardwareInfoMap.put("HW_OSVERSION", softwareVersion);
            }
            // These four keys are put in with null values, so they are present in the map but
            // empty.
            hardwareInfoMap.put("HW_UUID", null);
            hardwareInfoMap.put("HW_OS", null);
            hardwareInfoMap.put("HW_ARCHITECTURE", null);
            hardwareInfoMap.put("HW_SERVICETAG", null);
            Timestamp st = new Timestamp(System.currentTimeMillis());
            hardwareInfoMap.put("LAST_UPDATED_TIME", st);
            // The MOID ties the hardware record to the AP. The timestamp records when this info
            // was written.
            hardwareInfoMap.put("MOID", apMoObj.getMoID());
            HardwareSensorUtil.addOrUpdateHardwareInfo(hardwareInfoMap);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Builds the lightweight AP ManagedObject of class APDetails, inserts its APDetails row, and
     * adds it to the topology. Returns the object, or null when the add fails or anything throws.
     */
    public ManagedObject createAndSaveAPMO(String wlcMoName,Properties wirelessAPProps){
        try{
            ManagedObject apDetails = new ManagedObject();
            apDetails.setName(wirelessAPProps.getProperty("NAME"));
            apDetails.setDisplayName(wirelessAPProps.getProperty("APNAME"));
            String moIDStr = wirelessAPProps.getProperty("moID"); //This is preserved MOID
            Long moID = 0L;
            // Without a preserved moID, an empty MANAGEDOBJECTID row is inserted and the MOID is
            // read back from that same row after the insert. With one, the old value is parsed and
            // inserted again; for example, "1234" becomes 1234L. A non-numeric value throws and
            // makes the method return null.
            if (moIDStr == null) { //Generate New MOID if not preserved
                WritableDataObject wDO = new WritableDataObject();
                Row row = new Row("MANAGEDOBJECTID");
                wDO.addRow(row);
                DataAccess.add(wDO);
                moID = (Long)row.get("MOID"); 
                OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.createAndSaveAPMO.DEBUG :: New MOID is generated for AP: " + wirelessAPProps.getProperty("NAME") + ", New MOID: " + moID,1);
            }
            else { //Save preserved MOID
                OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.createAndSaveAPMO.DEBUG :: Saving old MOID in MANAGEDOBJECTID table: " + wirelessAPProps.getProperty("NAME") + ", old MOID: " + moIDStr,1);
                moID = Long.parseLong(moIDStr);
                DataObject wDO = new WritableDataObject();
                Row row = new Row("MANAGEDOBJECTID");
                row.set("MOID", moID); 
                wDO.addRow(row);
                DataAccess.add(wDO);
            }
            apDetails.setMoID(moID);
            OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.createAndSaveAPMO.DEBUG :: MOID setted in ManagedObject instance: " + wirelessAPProps.getProperty("NAME") + ", MOID: "+moID,1);
            apDetails.setClassname("APDetails");
            // The type key is added to the caller's Properties object itself, so the caller sees
            // this change.
            wirelessAPProps.setProperty("type", "WirelessAccessPoint");
            Properties moProps=new Properties();
            moProps.setProperty("tester", "usertest");
            moProps.setProperty("uClass", "com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller");
            apDetails.setProperties(moProps);
            apDetails.setProperties(wirelessAPProps);
            // The APDetails row is written before the topology add, so when addObject returns
            // false, null is returned with that row already stored.
            DataObject apDetailsDO = addAPDetails(wirelessAPProps, apDetails);
            // A local TopoAPI is fetched here and hides the static field within this method.
            TopoAPI topoAPI=(TopoAPI)NmsUtil.getAPI("TopoAPI");
            if(!topoAPI.addObject(apDetails)) {
                OpManagerLogger.WIRELESS_OUT.fail("WLCTopoUtil.createAndSaveAPMO :: " +
                            "wirlessMO not saved : "+apDetails.getName() + ", for WLC"+wlcMoName,
                             new RuntimeException("APObject not saved"));
                return null;
            }
            // With server role 2, the inserted APDetails data is forwarded with the same arguments
            // that addDataObject uses for inserts.
            if(NmsUtil.getServerRole() == 2) {
            	MonitorNotifier.sendData(apDetailsDO, 373, 0, 2);
            }
            OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.createAndSaveAPMO.DEBUG :: MOID after saving ManagedObject in DB using topoDB: " + apDetails.getName() + ", MOID: " + moID + ", MOID in MO Object: " + apDetails.getMoID(),1);
            return apDetails;
        }
        catch (Exception ex) {
        	OpManagerLogger.WIRELESS_ERR.fail("WLCTopoUtil.createAndSaveAPMO :: Exception while saving wireless managedobject for  "+wlcMoName  
                    +". wireless managed object :" +wirelessAPProps, ex);
         ex.printStackTrace();
         return null;
        }
    }
    
    /**
     * Synchronized on the single instance, so only one AP swap runs at a time. The old object is
     * deleted first; if that fails, nothing is added. If the delete succeeds but
     * createAndSaveAPOpmObject returns null, false is returned with the old object already gone.
     */
    private synchronized boolean deleteAndAddAPOpmObj(ManagedObject apMoObj,Properties wirelessAPProps,Long moID, String templateName){
        boolean objDeleted;
        try{
        if (LicenseFrameWorkAPI.getInstance().isModuleCountReached(16)) {
            OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.deleteAndAddAPOpmObj : "
                    + "[Wireless Monitoring] NumberOfAccessPoints count exceeded.",1);
            return false;
        }
        TopoAPI topoAPI=(TopoAPI)NmsUtil.getAPI("TopoAPI");
        // The controller name is the REPORTSERVER value, which came from the APDetails properties
        // copied in addOpmObjectForAP.
        String wlcMoName = wirelessAPProps.getProperty("REPORTSERVER");
        objDeleted = topoAPI.deleteObject(apMoObj);
        if(!objDeleted) {
            return false;
        }
        if(createAndSaveAPOpmObject(wlcMoName, wirelessAPProps, moID, templateName)
                != null) {
            return true;
        }
        }catch (Exception ex) {
             OpManagerLogger.WIRELESS_ERR.fail("WLCTopoUtil.createAndUpdateAPOpmObj :: Exception while saving wireless managedobject. wireless managed object :"
                    +wirelessAPProps, ex);
         ex.printStackTrace();
         return false;
        }
        return false;
    }
    
    /**
     ** updating the additional properties of access point to apdetails table
     */
    private void updateAPDetails(Properties wirelessMOProps,String name)throws DataAccessException {
        Row dRow =null;
        OpManagerLogger.WIRELESS_OUT.log("WirelessTopoUtil.updateAPDetails.DEBUG :: "
                + " for Update  "+wirelessMOProps.toString() + " | name : " + name, 1);
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("APDetails"));
        sqi.addSelectColumn(new Column("APDetails", "*"));
        Criteria selCrit=new Criteria(new Column("APDetails", "NAME"),name,QueryConstants.EQUAL);
        sqi.setCriteria(selCrit);
        DataObject doj=DataAccess.get(sqi);
        dRow = doj.getRow("APDetails");
        if(dRow == null) {
            OpManagerLogger.WIRELESS_ERR.log("WirelessTopoUtil.updateAPDetails :: "
                    + "No APDetails object found for  "+wirelessMOProps.toString() + " | name : " + name, 1);
            throw (new RuntimeException("No APDetails object found for " + name));
        }
        for(Object columnName:wirelessMOProps.keySet()) {
            dRow.set(columnName.toString(), wirelessMOProps.get(columnName));
        }
        doj.updateRow(dRow);
        // The update goes through updateDataObject, which also forwards it when the server role is
        // 2.
        updateDataObject(doj);
    }
    
    /**
     ** add the additional properties of access point to apdetails table
     */
    private DataObject addAPDetails(Properties wirelessMOProps,ManagedObject apDetails)throws DataAccessException {
        DataObject apDetailsDO = new WritableDataObject();
        Row row = new Row("APDetails");
        for(Object columnName:wirelessMOProps.keySet())
        {
            String column=columnName.toString();
            if(!includeProperty(column)){//filtering the values
                continue;
            }
            row.set(column, wirelessMOProps.get(columnName));
        }
        row.set("MOID", apDetails.getMoID());
        row.set("NAME", apDetails.getName());
        if(wirelessMOProps.getProperty("ipAddress")!=null)
            row.set("IPADDRESS",wirelessMOProps.getProperty("ipAddress"));
        row.set("ADVANCEMONITORING","false");
        row.set("LASTCLIENTPOLLTIME",0L);
        row.set("LASTSSIDPOLLTIME",0L);
        apDetailsDO.addRow(row);
        DataAccess.add((DataObject)apDetailsDO.clone());
        return apDetailsDO;
    }
    
    /**
     * filtering the values from  wirelessmoprops before insert it into apdetails
     **/
    private boolean includeProperty(String columnName) {
        // Matches exact, case-sensitive names, so only these eight uppercase columns pass. Keys
        // such as APNAME, ipAddress or moID return false and are left out of the row.
        if(columnName.equals("MACADDRESS"))
            return true;
        else if(columnName.equals("IPADDRESS"))
            return true;
        else if(columnName.equals("CHANNEL"))
            return true;
        else if(columnName.equals("MACINDECIMAL"))
            return true;
        else if(columnName.equals("ADVANCEMONITORING"))
            return true;
        else if(columnName.equals("REPORTSERVER"))
            return true;
        else if(columnName.equals("MOID")) //Adding for querying purpose
            return true;
        else if(columnName.equals("NAME")){ //Adding for querying purpose
        	return true;
        }
        return false;
    }
    
    /**
     * saveRogueAPDetails only inserts rows, so a controller's earlier rogue rows stay until this
     * delete removes all rows whose PARENTKEY is that controller.
     */
    public void deleteRogueAPDetails(String wlcMoName){
        try{
            String tableName ="WLCRogueAPDetails";
            deleteBasedOnCriteria(new Criteria(new Column(tableName, "PARENTKEY"), wlcMoName, QueryConstants.EQUAL));
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Adding Rogue AP details in DB
     * @param dataToSave
     */
    public void saveRogueAPDetails(String wlcMOName,Map<String,WLCDiscoverdData> dataToSave){
        // Each map entry becomes one row, keyed by the controller and the entry's instance. The
        // discovered map's keys are used directly as column names and are set after PARENTKEY and
        // INSTANCE, so a key with either name would overwrite it. An empty map adds an empty
        // DataObject.
        try{
            String tableName ="WLCRogueAPDetails";
            DataObject rogueAPDetailsDO = new WritableDataObject();
            for(String instanceKey:dataToSave.keySet()){
                Row row = new Row(tableName);
                row.set("PARENTKEY", wlcMOName);
                row.set("INSTANCE", instanceKey);
                WLCDiscoverdData discoveredAPData = dataToSave.get(instanceKey);
                for(String columnName:discoveredAPData.keySet()) {
                    row.set(columnName, discoveredAPData.get(columnName));
                }
                rogueAPDetailsDO.addRow(row);
            }
            addDataObject(rogueAPDetailsDO);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void deleteSSIDDetails(String apMoName){
        try{
            String tableName ="WLCAPSSIDDetails";
            deleteBasedOnCriteria(new Criteria(new Column(tableName, "PARENTOBJ"), apMoName, QueryConstants.EQUAL));
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Inserts one WLCAPSSIDDetails row per instance under the AP name, then stamps
     * LASTSSIDPOLLTIME in the AP's APDetails row. If that row is missing, the null row throws
     * inside the try, so the SSID rows stay saved but the time is not updated.
     */
    public void saveSSIDDetails(String apMoName,Map<String,WLCDiscoverdData> dataToSave){
        try{
            String tableName ="WLCAPSSIDDetails";
            DataObject ssidDetailsDO = new WritableDataObject();
            for(String instanceKey:dataToSave.keySet()){
                Row row = new Row(tableName);
                row.set("PARENTOBJ", apMoName);
                row.set("INSTANCE", instanceKey);
                WLCDiscoverdData discoveredSSIDData = dataToSave.get(instanceKey);
                for(String columnName:discoveredSSIDData.keySet()) {
                    row.set(columnName, discoveredSSIDData.get(columnName));
                }
                ssidDetailsDO.addRow(row);
            }
            addDataObject(ssidDetailsDO);
             
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("APDetails"));
            sqi.addSelectColumn(new Column("APDetails", "*"));
            sqi.setCriteria(new Criteria(new Column("APDetails", "NAME"),apMoName,QueryConstants.EQUAL));
            DataObject doj=DataAccess.get(sqi);
            Row dRow = doj.getRow("APDetails");
            dRow.set("LASTSSIDPOLLTIME",System.currentTimeMillis());
            doj.updateRow(dRow);
            updateDataObject(doj);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Delete the Client details for this AP from DB.
     * Used for cleaning phase.
     * @param apMoName
     */
    public void deleteAPClientDetails(String apMoName) {
        try {
            String clientDetailsTableName = "WLCAPClientDetails";
            OpManagerLogger.WIRELESS_OUT.log("WirelessTopoUtil.deleteAPClientDetails :: for AP MoName: " + apMoName, 4);
            deleteBasedOnCriteria(new Criteria(new Column(clientDetailsTableName, "PARENTOBJ"), apMoName, QueryConstants.EQUAL));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Save the WLC AP Client details in database
     * @param dataToSave - This map data is need to be stored in database corresponding to apMoName
     * @param apMoName
     */
    public void saveAPClientDetails(String apMoName,Map<String,WLCDiscoverdData> dataToSave){
        try{
        	OpManagerLogger.WIRELESS_OUT.log("WirelessTopoUtil.saveAPClientDetails :: for AP MoName: " + apMoName + ", data to save: " + dataToSave, 4);
            String clientDetailsTableName ="WLCAPClientDetails";
            DataObject clientDetailsDO = new WritableDataObject();
            for(String instanceKey:dataToSave.keySet()){
                Row row = new Row(clientDetailsTableName);
                row.set("PARENTOBJ", apMoName);
                row.set("INSTANCE", instanceKey);
                WLCDiscoverdData discoveredClientData = dataToSave.get(instanceKey);
                for(String columnName:discoveredClientData.keySet()) {
                    row.set(columnName, discoveredClientData.get(columnName));
                }
                clientDetailsDO.addRow(row);
            }
            addDataObject(clientDetailsDO);
            
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("APDetails"));
            sqi.addSelectColumn(new Column("APDetails", "*"));
            sqi.setCriteria(new Criteria(new Column("APDetails", "NAME"),apMoName,QueryConstants.EQUAL));
            DataObject doj=DataAccess.get(sqi);
            Row dRow = doj.getRow("APDetails");
            dRow.set("LASTCLIENTPOLLTIME",System.currentTimeMillis());
            doj.updateRow(dRow);
            updateDataObject(doj);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * A clone is stored and the original is forwarded with third argument 0. updateDataObject and
     * deleteBasedOnCriteria pass 1. If the insert throws, nothing is forwarded.
     */
    private void addDataObject(DataObject dObj) {
    	try {
    		DataAccess.add((DataObject)dObj.clone());
    		if(NmsUtil.getServerRole() == 2) {
    			MonitorNotifier.sendData(dObj, 373, 0, 2);
    		}
    	}
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * As with addDataObject, a clone is written. Forwarding happens only after a successful update
     * and only with server role 2.
     */
    private void updateDataObject(DataObject dObj) {
    	try {
    		DataAccess.update((DataObject)dObj.clone());
    		if(NmsUtil.getServerRole() == 2) {
    			MonitorNotifier.sendData(dObj, 373, 1, 2);
    		}
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }
    
    /**
     * To identify the WLC which is used by given AP
     * @param apMoName
     * @return String - WLC name
     */
    public String getWLCMoName(String apMoName) {
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("APDetails"));
            sqi.addSelectColumn(new Column("APDetails", "*"));
            sqi.setCriteria(new Criteria(new Column("APDetails", "NAME"),apMoName,QueryConstants.EQUAL));
            DataObject doj=DataAccess.get(sqi);
            if(doj == null) {
                return null;
            }
            Row dRow = doj.getRow("APDetails");
            if(dRow == null) {
                return null;
            }
            return (String)dRow.get("REPORTSERVER");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    public void handleManageUpdate(ManagedObject newManagedObject) {
    }
    
    /**
     * Only OpManagerObjects are handled, and the access point check runs first, so an object
     * matching both checks is cleaned up as an AP. Plain ManagedObject APs are not cleaned up
     * here.
     */
    public void handleMODeletion(ManagedObject mo) {
        if(mo instanceof OpManagerObject) {
            OpManagerObject opmObj = (OpManagerObject)mo;
            if(isAccessPointObj(opmObj)) {
                handleAPDeletion(mo);
            }
            else if(isWLCObj(opmObj)) {
                handleWLCDeletion(mo);
            }
        }
    }
    
    /**
     * Deletes the AP's APDetails row by name and then decrements the shared AP count by one. The
     * decrement happens even if the delete failed or removed no rows.
     */
    private void handleAPDeletion(ManagedObject mo) {
        String moName = mo.getName();
        try {
            deleteBasedOnCriteria(new Criteria(new Column("APDetails", "NAME"), moName,QueryConstants.EQUAL));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        WLCAPDiscovery.apCount.addAndGet(-1);
        OpManagerLogger.WIRELESS_OUT.log("WirelessTopoUtil.handleMonitoredAPDeletion :: "
                + "AP count after deleting : " + mo.getName() + " is : " +WLCAPDiscovery.apCount, 1);
    }
    
    /**
     * The AP names are read before the APDetails delete, because getAPNames queries APDetails by
     * controller. Then the APs are deleted as devices, followed by the controller's APDetails and
     * rogue rows. Any failure stops the remaining deletes.
     */
    private void handleWLCDeletion(ManagedObject mo) {
        String moName = mo.getName();
        try {
            //Deleting APs
            String[] apNames = getAPNames(moName);
            new DeleteDevices().delete(apNames);
            //Deleting APDetails table
            deleteBasedOnCriteria(new Criteria(new Column("APDetails", "REPORTSERVER"), moName, QueryConstants.EQUAL));
            //Deleting Rogue AP details
            deleteBasedOnCriteria(new Criteria(new Column("WLCRogueAPDetails", "PARENTKEY"), moName, QueryConstants.EQUAL));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // The amount subtracted is the controller's APDetails row count as read at this point,
        // which is after the delete above.
        WLCAPDiscovery.apCount.addAndGet(getTotalAPCount(moName)* -1);
        OpManagerLogger.WIRELESS_OUT.log("WirelessTopoUtil.handleWLCDeletion :: AP count after deleting : " + moName + " is : " +WLCAPDiscovery.apCount, 1);
    }
    
    /**
     * The same criteria object is used for the local delete and, with server role 2, forwarded for
     * the remote delete. If the local delete throws, nothing is forwarded.
     */
    private void deleteBasedOnCriteria(Criteria criteria) {
    	try {
    		DataAccess.delete(criteria);
    		if(NmsUtil.getServerRole() == 2) {
    			MonitorNotifier.sendDeleteCriteria(criteria, 373, 1);
    		}
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Returns the NAME of every APDetails row under the controller. The array is empty when there
     * are none or the query fails.
     */
    private String[] getAPNames(String wlcName) {
        ArrayList<String> apList = new ArrayList<String>();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("APDetails"));
            sq.addSelectColumn(new Column("APDetails", "*"));
            Criteria crit = new Criteria(new Column("APDetails", "REPORTSERVER"), wlcName, QueryConstants.EQUAL);
            sq.setCriteria(crit);
            DataObject dObj = DataAccess.get(sq);
    
            Iterator itr = dObj.getRows("APDetails");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                apList.add((String)row.get("NAME"));
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        String[] arr = new String[apList.size()];
        arr = apList.toArray(arr);
        return arr;
    }
    
    /**
     * Joins ManagedObject to APDetails on the AP name, so the MOIDs returned belong to the APs,
     * not to their controllers. The array is empty on no rows or failure.
     */
    private Long[] getAPMoIDs(Vector wlcList) {
        ArrayList<Long> apList = new ArrayList<Long>();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("ManagedObject"));
            sq.addSelectColumn(new Column("ManagedObject", "*"));
            sq.addSelectColumn(new Column("APDetails", "NAME"));
            sq.addSelectColumn(new Column("APDetails", "REPORTSERVER"));
            sq.addJoin(new Join("ManagedObject", "APDetails", new String[]{"NAME"}, new String[]{"NAME"}, Join.INNER_JOIN));
            Criteria crit = new Criteria(new Column("APDetails", "REPORTSERVER"), wlcList.toArray(), QueryConstants.IN);
            sq.setCriteria(crit);
            DataObject dObj = DataAccess.get(sq);
            
            Iterator itr = dObj.getRows("ManagedObject");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                apList.add((Long)row.get("MOID"));
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        Long[] arr = new Long[apList.size()];
        arr = apList.toArray(arr);
        return arr;
    }
    
    /**
     * To get the number of access points monitored by given controller
     * @param wlcName
     * @return APCount
     */
    public int getTotalAPCount(String wlcName) {
        int count = 0;
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("APDetails"));
            sqi.addSelectColumn(new Column("APDetails", "*"));
            if(wlcName != null && !wlcName.trim().equals("")) {
                sqi.setCriteria(new Criteria(new Column("APDetails", "REPORTSERVER"),wlcName,QueryConstants.EQUAL));
            }
            DataObject doj=DataAccess.get(sqi);
            count = doj.size("APDetails");
            if(count==-1){
                count=0;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return count;
    }
    
    /**
     * Extract the controller name from the given ap name
     * @param apName
     * @return the part between the first and the last '-'
     */
    public String getControllerName(String apName) {
        // Needs at least two '-' characters; with fewer, substring throws
        // StringIndexOutOfBoundsException. Example: "AP-ctrl-01" has its first '-' at 2 and its
        // last at 7, so substring(3, 7) gives "ctrl". For "a-b-c-d" the result is "b-c".
        int firstIndex = apName.indexOf("-");
        int lastIndex = apName.lastIndexOf("-");
        apName = apName.substring(firstIndex+1, lastIndex);
        return apName;
    }
    
    /**
     * To check whether the given ManagedObject is wireless controller or not.
     * @param wlcMo
     * @return true or false value of the above check
     */
    public boolean isWLCObj(OpManagerObject wlcMo) {
        // The category must be WirelessLANController. Then either the addDeviceType user property
        // confirms it, or a WLCObject row with the same name must exist.
        if(wlcMo.getCategory().equals("WirelessLANController")) {
            String addDeviceType = (String)wlcMo.getUserProperty("addDeviceType");
            if(addDeviceType != null && addDeviceType.equals("WirelessLANController")) {
                return true;
            }
            return isWLCExist(wlcMo.getName());
        }
        return false;
    }
    
    /**
     * For OpManagerObjects both the category and APTEMPLATE are required. For plain ManagedObjects
     * any object with APTEMPLATE qualifies, whatever its type. Returns null for everything else.
     */
    public WLCAPDetails getAPDetailsIfAPMO(ManagedObject apMO) {
        if(apMO instanceof OpManagerObject) {
            if("WirelessAccessPoint".equals(((OpManagerObject)apMO).getCategory()) && apMO.getUserProperty("APTEMPLATE") != null) {
                return WLCDBUtils.getAPDetails(apMO.getName());
            }
        } else {
           if("WirelessAccessPoint".equals(apMO.getType()) && apMO.getUserProperty("APTEMPLATE") != null) {
               return WLCDBUtils.getAPDetails(apMO.getName());
           
           }else if (apMO.getUserProperty("APTEMPLATE") != null){
               OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.getAPDetailsIfAPMO :: apMO.getUserProperty(APTEMPLATE) :: true",1);
               return WLCDBUtils.getAPDetails(apMO.getName());
           }
        }
        return null;
    }
    
    /**
     * An APTEMPLATE user property is enough to confirm a matching object. Without it, an APDetails
     * row with that name decides. A plain ManagedObject of another type still counts when it has
     * APTEMPLATE, and null gives false.
     */
    public boolean isAccessPointObj(ManagedObject apMO) {
        if(apMO == null) {
            return false;
        }
        
        if(apMO instanceof OpManagerObject) {
            if("WirelessAccessPoint".equals(((OpManagerObject)apMO).getCategory())) {
                if(apMO.getUserProperty("APTEMPLATE") != null) {
                    return true;
                }
                return isAPExist(apMO.getName());
            }
        }
        else {
            if("WirelessAccessPoint".equals(apMO.getType())) {
                if(apMO.getUserProperty("APTEMPLATE") != null) {
                    return true;
                }
                return isAPExist(apMO.getName());
            }
            else if (apMO.getUserProperty("APTEMPLATE") != null){
                OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.isAccessPointObj :: apMO.getUserProperty(APTEMPLATE) :: true",1);
                return true;
            }
        }
        return false;
    }
    
    /**
     * For cached devices only the category and an APDetails row with the same name are checked;
     * APTEMPLATE plays no part.
     */
    public boolean isAccessPointObj(DeviceCache device) {
        if(device == null) {
            return false;
        }
        
        if("WirelessAccessPoint".equals(device.getCategory())) {
           return isAPExist(device.getName());
        }
        return false;
    }
    
    /**
     * Check whether controller details available in WLCObject table or not
     * @param moName
     * @return
     */
    public boolean isWLCExist(String moName) {
        // True when at least one WLCObject row has this name. A query failure is printed and
        // reported as false.
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("WLCObject"));
            sqi.addSelectColumn(new Column("WLCObject", "*"));
            sqi.setCriteria(new Criteria(new Column("WLCObject", "NAME"),moName,QueryConstants.EQUAL));
            DataObject doj=DataAccess.get(sqi);
            Row dRow = doj.getRow("WLCObject");
            if(dRow == null) {
                return false;
            }
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * Check whether AP details available in APDetails table or not
     * @param moName
     * @return
     */
    public boolean isAPExist(String moName) {
        // True when at least one APDetails row has this name. A query failure also gives false.
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("APDetails"));
            sqi.addSelectColumn(new Column("APDetails", "*"));
            sqi.setCriteria(new Criteria(new Column("APDetails", "NAME"),moName,QueryConstants.EQUAL));
            DataObject doj=DataAccess.get(sqi);
            Row dRow = doj.getRow("APDetails");
            if(dRow == null) {
                return false;
            }
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
 
    /**
     * Finds the AP name for a MAC-in-decimal instance under one controller. Returns null when no
     * row matches or the query fails.
     */
    public String getAPMoNameIfExist(String instance, String wlcName) {
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("APDetails"));
            sqi.addSelectColumn(new Column("APDetails", "*"));
            Criteria crit = new Criteria(new Column("APDetails", "MACINDECIMAL"),instance,QueryConstants.EQUAL);
            crit = crit.and(new Criteria(new Column("APDetails", "REPORTSERVER"),wlcName,QueryConstants.EQUAL));
            sqi.setCriteria(crit);
            DataObject doj=DataAccess.get(sqi);
            Row dRow = doj.getRow("APDetails");
            if(dRow == null) {
                return null;
            }
            return (String)doj.getRow("APDetails").get("NAME");
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Matches the instance across all controllers. If several rows match, the name comes from the
     * row that getRow returns.
     */
    public String getAPMoNameIfExist(String instance) {
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("APDetails"));
            sqi.addSelectColumn(new Column("APDetails", "*"));
            Criteria crit = new Criteria(new Column("APDetails", "MACINDECIMAL"),instance,QueryConstants.EQUAL);
            sqi.setCriteria(crit);
            DataObject doj=DataAccess.get(sqi);
            Row dRow = doj.getRow("APDetails");
            if(dRow == null) {
                return null;
            }
            return (String)doj.getRow("APDetails").get("NAME");
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Joins on the AP's own name, unlike updateCredentialForAPs, which joins to the controller.
     * Returns the AP object's TYPE and its controller name as WLCMONAME, but only for
     * advance-monitored APs; otherwise it returns null.
     */
    public Properties getAPMoProperties(String apMoName) {
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("APDetails"));
            sqi.addSelectColumn(new Column("APDetails", "*"));
            sqi.addSelectColumn(new Column("ManagedObject", "*"));
            sqi.addJoin(new Join("APDetails", "ManagedObject", new String[]{"NAME"}, new String[]{"NAME"}, Join.INNER_JOIN));
            Criteria crit = new Criteria(new Column("APDetails", "NAME"), apMoName, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(new Column("APDetails", "ADVANCEMONITORING"), Boolean.valueOf(true), QueryConstants.EQUAL));
            sqi.setCriteria(crit);
            DataObject apDetailsDO=DataAccess.get(sqi);
            Iterator<Row> itr = apDetailsDO.getRows("APDetails");
            if(itr.hasNext()) {
                Properties apProperties = new Properties();
                Row row = itr.next();
                Row moRow = apDetailsDO.getRow("ManagedObject",row);
                apProperties.put("TYPE", moRow.get("TYPE").toString());
                apProperties.put("WLCMONAME", row.get("REPORTSERVER").toString());
                return apProperties;
            }
            else {
                return null;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Check whether AP IP address available in APDetails table or not
     * @param ipAddress
     * @return true - if ip exist already, false otherwise
     */
    public boolean isAPIPExist(String ipAddress) {
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("APDetails"));
            sqi.addSelectColumn(new Column("APDetails", "*"));
            Criteria ipCrit = new Criteria(new Column("APDetails", "IPADDRESS"),ipAddress,QueryConstants.EQUAL);
            sqi.setCriteria(ipCrit);
            DataObject doj=DataAccess.get(sqi);
            Row dRow = doj.getRow("APDetails");
            if(dRow == null) {
                return false;
            }
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * Moves the AP to another controller by rewriting REPORTSERVER. Only DataAccessException gives
     * false; the RuntimeException for a missing row passes to the caller.
     */
    public boolean updateReportServer(String apMOName, String wlcMoName) {
        Properties apDetailsProps = new Properties();
        apDetailsProps.setProperty("REPORTSERVER", wlcMoName);
        try {
            updateAPDetails(apDetailsProps, apMOName);
            return true;
        }
        catch (DataAccessException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public void updateAPProperties(String moName, Properties apProperties) {
        // The object is fetched before the flag check. When both update flags are off, nothing
        // else happens.
        ManagedObject mObj = APIUtil.getInstance().getRealMO(moName);
        if(!WLCConstants.UPDATE_AP_DISPLAYNAME && !WLCConstants.UPDATE_AP_IPADDRESS) {
            return;
        }
        try
        {
            String displayName = apProperties.getProperty("APNAME");
            String ipAddress = apProperties.getProperty("IPADDRESS");
            WLCAPDetails apDetails = WLCDBUtils.getAPDetails(moName);
            TopoAPI tApi = (TopoAPI)OpManagerServerUtil.getAPI("TopoAPI");
            // The display name is written to the topology only when the flag is on, both values
            // exist and the name differs from the current one.
            if(WLCConstants.UPDATE_AP_DISPLAYNAME && mObj != null && displayName != null) {
                if(!displayName.equals(mObj.getDisplayName())) {
                    String oldDisplayName = mObj.getDisplayName();
                    mObj.setDisplayName(displayName);
                    tApi.updateObject(mObj);
                    OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.updateAPProperties : "
                            + "DISPLAY NAME HAS BEEN UPDATED FOR ACCESS POINT "+moName+" OLD DISPLAY NAME = "+oldDisplayName+
                            " NEW DISPLAY NAME = "+displayName, 1);
                }
            }
            // The IP changes only when it differs from the APDetails value. For a plain AP, only
            // APDetails is rewritten. For an advance-monitored AP, the update is skipped when the
            // first OpManagerObject already using that IP is another device. Otherwise both
            // APDetails and the object's IP and DNS name are updated.
            if(WLCConstants.UPDATE_AP_IPADDRESS && apDetails != null && ipAddress != null) {
                if(!ipAddress.equals(apDetails.getIpAddress())) {
                    String oldIPAddress = apDetails.getIpAddress();
                    boolean advanceMonitoringEnabled = Boolean.valueOf(apDetails.getOpmObjectAdded());
                    if(advanceMonitoringEnabled) {
                        boolean isIpAddressExist = false;
                        Properties p = new Properties();
                        p.put("ipAddress", ipAddress);
                        Vector topoObjs = topoAPI.getObjects("OpManagerObject", p);
                        if(topoObjs != null && topoObjs.size()>0) {
                            ManagedObject mo = (ManagedObject)topoObjs.elementAt(0);
                            if(!moName.equals(mo.getName())) {
                                isIpAddressExist = true;
                                OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.updateAPProperties : "
                                        + "IP ADDRESS "+ipAddress+" ALREADY EXIST FOR ACCESS POINT "+moName+
                                        " DEVICE MO NAME = "+mo.getName() +" DEVICE DISPLAY NAME = "+mo.getDisplayName(),1);
                            }
                        }
                        if(!isIpAddressExist) {
                            Properties apDetailsProps = new Properties();
                            apDetailsProps.setProperty("IPADDRESS", ipAddress);
                            updateAPDetails(apDetailsProps, moName);
                            OpManagerObject obj = (OpManagerObject)tApi.getByName(moName);
                            if(obj != null) {
                                obj.setIpAddress(ipAddress);
                                obj.setDnsName(ipAddress);
                                tApi.updateObject((ManagedObject)obj);
                            }
                            OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.updateAPProperties : "
                                    + "IP ADDRESS HAS BEEN UPDATED FOR ACCESS POINT "+moName+" OLD IP ADDRESS = "+oldIPAddress+
                                    " NEW IP ADDRESS = "+ipAddress, 1);
                        }
                    }
                    else {
                        Properties apDetailsProps = new Properties();
                        apDetailsProps.setProperty("IPADDRESS", ipAddress);
                        updateAPDetails(apDetailsProps, moName);
                        OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.updateAPProperties : "
                                + "IP ADDRESS HAS BEEN UPDATED FOR ACCESS POINT "+moName+" OLD IP ADDRESS = "+oldIPAddress+
                                " NEW IP ADDRESS = "+ipAddress, 1);
                    }
                }
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public void handleRemovedAccessPoints(String wlcMoName, List<String> instanceData) {
        // Does nothing unless UNMANAGE_AP is on. Otherwise it unmanages each advance-monitored AP
        // of this controller whose MAC-in-decimal is missing from instanceData, and writes an
        // audit entry for each one.
        if(!WLCConstants.UNMANAGE_AP) {
            return;
        }
        OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.handleRemovedAccessPoints instanceData = "+instanceData, 1);
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("APDetails"));
            sqi.addSelectColumn(new Column("APDetails", "*"));
            sqi.addSelectColumn(new Column("ManagedObject", "*"));
            // The join matches REPORTSERVER to ManagedObject.NAME, so the MANAGED condition below
            // applies to the controller's row, not to the APs.
            sqi.addJoin(new Join("APDetails", "ManagedObject", new String[]{"REPORTSERVER"}, new String[]{"NAME"}, Join.INNER_JOIN));
            Criteria crit = new Criteria(new Column("APDetails", "REPORTSERVER"), wlcMoName, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(new Column("APDetails", "ADVANCEMONITORING"), "true", QueryConstants.EQUAL));
            crit = crit.and(new Criteria(new Column("APDetails", "MACINDECIMAL"), instanceData.toArray(), QueryConstants.NOT_IN));
            crit = crit.and(new Criteria(new Column("ManagedObject", "MANAGED"), "true", QueryConstants.EQUAL));
            sqi.setCriteria(crit);
            DataObject doj = DataAccess.get(sqi);
            String localHostAddress = "";
            // If the local host name lookup throws, the catch is reached before the loop, so no AP
            // is unmanaged.
            localHostAddress = InetAddress.getLocalHost().getCanonicalHostName();
            Map auditOperations = OpManagerServerUtil.auditOperations;
            // One properties object is reused for every audit entry. TIME, MOID and DESCRIPTION
            // are overwritten on each pass, and the operation, address and user stay fixed.
            Properties auditProps = new Properties();
            auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.unmanage") + "");
            auditProps.put("CLIENTADDRESS", localHostAddress);
            auditProps.put("USERNAME", "System");
            Iterator<Row> itr = doj.getRows("APDetails");
            while(itr.hasNext()) {
                Row row = itr.next();
                String name = row.get("NAME").toString();
                long moid = MODBUtil.getInstance().getMoID(name);
                auditProps.put("TIME", System.currentTimeMillis() + "");
                auditProps.put("MOID", moid + "");
                OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.handleRemovedAccessPoints GOING TO UNMANAGE ACCESS POINT "+name, 1);
                int operationStatus = -1;
                // A status of 6 is audited with the failure message; any other status is audited
                // as success.
                operationStatus = APIUtil.getInstance().setManaged("", name, "Device", false);
                String msg = "";
                if(operationStatus == 6) {
                    msg = NmsUtil.GetString("webclient.topo.actions.unmanage.failure");
                }
                else {
                    msg = NmsUtil.GetString("webclient.topo.actions.unmanage.success");
                }
                auditProps.put("DESCRIPTION", msg);
                AuditUtil.getInstance().auditEntry(auditProps);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
