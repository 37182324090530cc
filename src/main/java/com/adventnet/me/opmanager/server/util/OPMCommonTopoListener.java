/*
 * Turns topology notifications into follow-up work for newly added or re-categorised devices. It
 * hides getting-started prompts by parent category and records non-network devices as a status
 * change in the NCM discovery report. It also puts switches and routers in a shared IP-to-name
 * map, notifies NCM and SPM discovery through an observable, and adds Exchange, Active Directory
 * and REST API monitors. A single instance, built by getInstance, registers itself with the
 * topology API, and update dispatches on the event's update type into the private helpers.
 * addDevicesToOtherModules runs the same add path from explicit string flags, and the private
 * helpers catch and print their own exceptions, so one failing step does not stop the others.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.exchange.ConfigureExchangeMonitors;
import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.discovery.OPMDiscoveryObservable;
import com.adventnet.me.opmanager.topodb.DCObject;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.xchg.XchgUtil;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.devicemgmt.NCMDiscoveryReportManager;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoActionListener;
import com.adventnet.nms.topodb.TopoNotificationEvent;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.restapi.RESTAPIUtil;
import com.calvodex.opmanager.server.sdn.ACIUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton listener: the topology layer calls update only because the constructor registers the
 * instance.
 */
public class OPMCommonTopoListener implements TopoActionListener {

    /**
     * The single instance, created lazily by getInstance and never replaced afterwards.
     */
    private static OPMCommonTopoListener handle=null;
    /**
     * Shared across instances and looked up once, by the first constructor that finds it null.
     */
    private static TopoAPI topoAPI = null;
    private OPMCommonTopoListener(){
        // Registration happens on construction, so each extra instance would be registered again;
        // getInstance allows only one.
        NmsWrapperUtil.registerWithTopoAPI(this);
        if(topoAPI == null){
            topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        }
    }
    /**
     * Synchronized so that two threads asking for the first instance cannot both construct and
     * register one.
     */
    public static synchronized OPMCommonTopoListener getInstance(){
        if(handle == null){
            handle= new OPMCommonTopoListener();
        }
        return handle;
    }

    @Override
    public void update(TopoNotificationEvent evt) throws RemoteException {
        try {
            String type = evt.getUpdateType();
            ManagedObject mo = evt.getNewManagedObject();
            // Only these two update types notify other modules; a plain "Added" event reaches only
            // the REST API step at the end of the method.
            if(type.equals("SpeedyDiscovery_Added") || type.equals("NW_Discovery_Wizard_Addition")) {
                if (mo != null && mo instanceof OpManagerObject) {
                    OpManagerObject opmObj = (OpManagerObject) mo;
                    int xchgVersion = opmObj.getExchangeVersion();
                    String category = opmObj.getCategory();
                    // Categories eligible for NCM; "Unknown" is matched ignoring case, the others
                    // exactly, so "Server" gives false and "unknown" gives true.
                    boolean isNCMCat = (category.equals("Router") || category.equals("Switch") || category.equals("Firewall") || category.equals("LoadBalancer") || category.equals("Wireless") || category.equalsIgnoreCase("Unknown") || category.equals("T2 Remote Radio Unit Pyxis") || category.equals("T1 Remote Radio Unit Tornado")  || category.equals("T1 Base Radio Unit Tornado") || category.equals("T2 Base Radio Unit Pyxis"));
                    boolean isNCM = false;
                    boolean isSPM = false;
                    
                    // On this path, SPM eligibility comes from the device's SNMP flag, whereas
                    // addDevicesToOtherModules uses the Switch or Router category instead.
                    boolean isSPMCat =opmObj.getIsSNMP();
                    
                    // On NCM or NetFlow editions, a device outside the NCM categories is recorded
                    // for its IP and profileId with the status "6_UNKNOWN".
                    if(!isNCMCat && (NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isNetFlowDE)) {
                        String ipAddress = opmObj.getIpAddress();
                        String profileId = opmObj.getUserProperty("profileId");
                        NCMDiscoveryReportManager.getInstance().addRecordForStatusChange(ipAddress, profileId, "6_UNKNOWN");
                    }
                    MessageProvider msgProvider = MessageProvider.getInstance();
                    // The parent category decides which prompts are hidden: DomainController hides
                    // both the AD prompt and the all-servers prompt, while Server hides only the
                    // latter.
                    String parentCategory  = CategoryHandler.getInstance().getParentCategory(category);
                    if(parentCategory.equals("DomainController")){
                        msgProvider.hideMessageForAction("APPLICATIONMONITORS_AD");
                        msgProvider.hideMessageForAction("SERVERS_TAB_ALLSERVERS");
                    }else if(parentCategory.equals("Server")){
                        msgProvider.hideMessageForAction("SERVERS_TAB_ALLSERVERS");
                    }
                    // -1 is the value this code treats as "no Exchange version", so these prompts
                    // are hidden only for Exchange-bearing servers or domain controllers.
                    if (xchgVersion != -1 && (parentCategory.equals("Server") || parentCategory.equals("DomainController"))) {
                        msgProvider.hideMessageForAction("SERVERS_EXCHANGE");
                        msgProvider.hideMessageForAction("SERVERS_TAB_ALLSERVERS");
                    }
                    if (isSPMCat) {
                        // switchRouterMap is a static map shared by key IP address, so a later
                        // device with the same IP overwrites the stored name.
                        OpManagerDBUtil.switchRouterMap.put(opmObj.getIpAddress(), opmObj.getName());
                    }
                    // The edition picks the modules: OPM, OPMPLUS or server role 2 allow both, NCM
                    // or NetFlow allow only NCM, OpUtils allows only SPM, and any other edition
                    // allows neither.
                    if (NmsUtil.isOPM || NmsUtil.isOPMPLUS || NmsUtil.getServerRole() == 2) {
                        isNCM = isNCMCat;
                        isSPM = isSPMCat;                        
                    } else if (NmsUtil.isNCM || NmsUtil.isNetFlow) {
                        isNCM = isNCMCat;
                    }else if (NmsUtil.isOpUtils) {
                        isSPM = isSPMCat;
                    }
                    OpManagerLogger.printLog(4, "Add Device::: Going to call addDeviceToOtherModule:: device name: " + mo.getName() + " isNCM:: " + isNCM + " isSPM: " + isSPM);
                    // The global discovery switches can only clear a flag; for example, an SNMP
                    // Switch on OPM with addToIPAM false ends with isNCM true and isSPM false.
                    isNCM = isNCM && DiscoveryUtil.addToNCM ? true : false;
                    isSPM = isSPM && DiscoveryUtil.addToIPAM ? true : false;
                    addDeviceToOtherModule(mo, isNCM, isSPM);
    
                    // Exchange services and graphs are added after the module notification and
                    // only when a version was detected.
                    if (xchgVersion != -1) {
                        OpManagerLogger.printLog(1, "Added Device Name: " + mo.getName() + " *********** xchg version: " + xchgVersion);
                        addXchgServicesAndMonitors(mo, xchgVersion);
                        msgProvider.hideMessageForAction("APPLICATIONMONITORS_EXCHANGE");
                    }
                    // A further gate: addDomainControllerMonitors itself acts only on DCObject
                    // devices outside the standard edition.
                    if (NmsUtil.fileDumpSupported) {
                        addDomainControllerMonitors(mo);
                    }
                }
            } else if (type.equals("Property Update")) {
                ManagedObject oldMO = evt.getOldManagedObject();
                // Both the old and new objects are needed to compare categories and Exchange
                // versions; the old one is cast without an instanceof check.
                if(mo != null && oldMO != null && mo instanceof OpManagerObject){
                    OpManagerObject opmObj =(OpManagerObject) mo;
                    OpManagerObject oldOpmObj = (OpManagerObject) oldMO;
                    int xchgVersion = opmObj.getExchangeVersion();
                    String oldCat = oldOpmObj.getCategory();
                    String newCat = opmObj.getCategory();
                    MessageProvider msgProvider = MessageProvider.getInstance();
                    String parentCategory  = CategoryHandler.getInstance().getParentCategory(newCat);
                    String oldparentCategory  = CategoryHandler.getInstance().getParentCategory(oldCat);
                    // Dropping out of the DomainController parent category removes the AD
                    // monitors, looked up by device name.
                    if(oldparentCategory.equals("DomainController") && !parentCategory.equals("DomainController")) {
                    	ConfigureExchangeMonitors.removeADfromDevice(opmObj.getName());
                    }
                    if(parentCategory.equals("DomainController")){
                        msgProvider.hideMessageForAction("APPLICATIONMONITORS_AD");
                        msgProvider.hideMessageForAction("SERVERS_TAB_ALLSERVERS");
                    }else if(parentCategory.equals("Server")){
                        msgProvider.hideMessageForAction("SERVERS_TAB_ALLSERVERS");
                    }
                    if (xchgVersion != -1) {
                        msgProvider.hideMessageForAction("APPLICATIONMONITORS_EXCHANGE");
                        if(parentCategory.equals("Server") || parentCategory.equals("DomainController")){
                            msgProvider.hideMessageForAction("SERVERS_EXCHANGE");
                            msgProvider.hideMessageForAction("SERVERS_TAB_ALLSERVERS");
                        }
                    }
                    // Only a move into Router, Switch, Firewall or LoadBalancer from any other
                    // category notifies modules; for example, Server to Firewall does, while
                    // Router to Switch or Server to Wireless does not.
                    if(!(oldCat.equals("Router") || oldCat.equals("Switch") || oldCat.equals("Firewall") || oldCat.equals("LoadBalancer")) && (newCat.equals("Router") || newCat.equals("Switch") || newCat.equals("Firewall") || newCat.equals("LoadBalancer"))) {
                        // Router and Switch always enter the shared map, but Firewall and
                        // LoadBalancer only when SNMP is enabled.
                        if (newCat.equals("Router") || newCat.equals("Switch") || opmObj.getIsSNMP()) {
                            OpManagerDBUtil.switchRouterMap.put(opmObj.getIpAddress(), opmObj.getName());
                        }
                        boolean isNCM = false;
                        boolean isSPM = false;
                        // Unlike the add path, OPM editions request NCM unconditionally here, and
                        // server role 2 is not considered.
                        if (NmsUtil.isOPM || NmsUtil.isOPMPLUS ) {
                            isNCM = true;
                            if ((newCat.equals("Switch") || newCat.equals("Router") || opmObj.getIsSNMP())) {
                                isSPM = true;
                            }
                        } else if (NmsUtil.isNCM || NmsUtil.isNetFlow) {
                            isNCM = true;
                        } else if (NmsUtil.isOpUtils) {
                            if ((newCat.equals("Switch") || newCat.equals("Router"))) {
                                isSPM = true;
                            }
                        }
                        isNCM = isNCM && DiscoveryUtil.addToNCM ? true : false;
                        isSPM = isSPM && DiscoveryUtil.addToIPAM ? true : false;
                        OpManagerLogger.printLog(4, "Rediscover Device: Going to call addDeviceToOtherModule:: device name: " + mo.getName() + " isNCM:: " + isNCM + " isSPM: " + isSPM);
                        addDeviceToOtherModule(mo, isNCM, isSPM);
                    }else if(!(newCat.equals("Router") || newCat.equals("Switch") || newCat.equals("Firewall") || newCat.equals("LoadBalancer") || newCat.equals("Wireless") || newCat.equalsIgnoreCase("Unknown") || newCat.equals("T2 Remote Radio Unit Pyxis") || newCat.equals("T1 Remote Radio Unit Tornado") || newCat.equals("T1 Base Radio Unit Tornado") || newCat.equals("T2 Base Radio Unit Pyxis")) && (NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isNetFlowDE)){
                        String ipAddress = opmObj.getIpAddress();
                        String profileId = opmObj.getUserProperty("profileId");
                        NCMDiscoveryReportManager.getInstance().addRecordForStatusChange(ipAddress, profileId, "6_UNKNOWN");
                    }
                    // Exchange monitors are added only on first detection, when the old version
                    // was -1 and the new one is not; a change from one real version to another
                    // adds nothing.
                    if(((OpManagerObject) oldMO).getExchangeVersion() == -1 && xchgVersion != -1){
                        OpManagerLogger.printLog(1, "Rediscover Device Name: " + mo.getName()+" *********** new xchg version: " + xchgVersion);
                        addXchgServicesAndMonitors(mo, xchgVersion);
                    }
                }
            } else if (type.equals("IpAddress Update")) {
                // Handled in its own try, so a failure in the NCM dynamic IP update is printed and
                // the REST API check below still runs.
                try {
                    if (mo instanceof OpManagerObject) {
                        OpManagerObject opmObj = (OpManagerObject) mo;
                        OpManagerLogger.printLog(1, "##### IPAddress update initiated in NCM for : " + opmObj.getIpAddress());
                        RESTApiQueryUtil.getInstance().dynamicIpUpdate(opmObj);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // NW_Discovery_Wizard_Addition is not in this list, so wizard additions get no REST
            // API monitors from this listener.
            if (type.equals("Added") || type.equals("SpeedyDiscovery_Added") || type.equals("Property Update")) {
                addRESTAPIMonitors(mo, evt.getOldManagedObject());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Reuses the Exchange graph-adding routine with the AD graph list, for DCObject devices on
     * editions other than standard.
     */
    private void addDomainControllerMonitors(ManagedObject mo) {
        try {
            if(!(mo instanceof DCObject) || NmsUtil.isOPMStandardEdition) {
                return;
            }
            OpManagerLogger.printLog(1, " Domain Controller monitor addition for the device :::: "+mo.getName());
            List graphList = GraphInfoDBUtil.getInstance().getADGraphs();
            OIDDataUtil.getInstance().addExchangeGraphsForDevice(mo, graphList);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Adds REST API graphs for an OpManagerObject or a MerakiNetwork-typed object, but on an
     * update only when the device type has changed.
     */
    private void addRESTAPIMonitors(ManagedObject mObj, ManagedObject oldMO) {
        try{
        	if(NmsUtil.isOPMStandardEdition) {
        		return;
        	}
            if(!(mObj instanceof OpManagerObject) && !"MerakiNetwork".equals(mObj.getType())) {
        		return;
        	}
            // For additions the old object is typically null and the check passes; on a Property
            // Update, an unchanged type (compared ignoring case) means the monitors are already in
            // place.
            if((oldMO != null && oldMO.getType().equalsIgnoreCase(mObj.getType()))){
            	return;
            }
            String deviceType = null;
            DataObject dObj = null;
            String reportServer = null;
            // A non-Meraki device needs either stored REST API credentials under its name or a
            // parent ACI report server. Meraki objects skip this check and go on with reportServer
            // null.
            if(!"MerakiNetwork".equals(mObj.getType())) {
	            dObj = RESTAPIUtil.getInstance().getRESTAPIMOCredentialDO(mObj.getName(), null);
	            reportServer = ACIUtil.getInstance().getParentACI(mObj);
	            if(dObj.isEmpty() && reportServer == null){
	                return;
	            }
            }
            deviceType = mObj.getType();
			// Graph definitions are keyed by device type; a null or empty result means that type
			// has nothing to add.
			Map<String, Map<String, Object>> graphProps = RESTAPIUtil.getInstance().getRESTAPIGraphDetails(deviceType);
			if(graphProps == null || graphProps.isEmpty()) {
				return;
			}
            OpManagerLogger.printLog(1, "RESTAPI Monitors addition graphProps ::::" + graphProps);
			RESTAPIUtil.getInstance().addRESTAPIMonitors(graphProps, mObj, reportServer);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }
    /**
     * Two independent try blocks, so a failure while adding services still lets the Exchange
     * graphs be added.
     */
    private void addXchgServicesAndMonitors(ManagedObject mo,int xchgVersion ) {
        if(NmsUtil.isOPMStandardEdition){
            OpManagerLogger.printLog(1, "Disabling Exchange monitor and services addition");
            return;
        }
        try {
            List idList = XchgUtil.getInstance().getDefaultServiceDefinitionIdsForVersion(xchgVersion);
            // An empty list for the version skips service creation but not graph creation.
            if (!idList.isEmpty()) {
                XchgUtil.getInstance().addServices(idList, mo.getName(), mo.getMoID());
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        try {
            List graphList = XchgUtil.getInstance().getPropertiesForGraph(xchgVersion);
            OIDDataUtil.getInstance().addExchangeGraphsForDevice(mo, graphList);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }
    /**
     * Builds the add-notification for NCM and SPM after the auto-discovery, SNMP and licence
     * checks, then hands it to the discovery observable.
     */
    private void addDeviceToOtherModule(ManagedObject mo, boolean addNcm, boolean addSpm) {
        try {
        	OpManagerObject opmObj = (OpManagerObject)mo;
			// Devices whose DEVICE_AUTO_DISCOVERED property is "yes" (any case) are never
			// forwarded by this method.
			boolean autoDiscoveredDevice =  "yes".equalsIgnoreCase(opmObj.getUserProperty("DEVICE_AUTO_DISCOVERED"))?true:false;
			if(autoDiscoveredDevice){
				return;
			}
    	// At least one module must be requested, and the device must be SNMP-enabled unless the
    	// edition is NCM.
    	if ((addNcm || addSpm) && (( (TopoObject) mo).getIsSNMP()|| NmsUtil.isNCM)) {
           
            // Evaluation users keep the requested NCM flag and are always managed. Licensed users
            // requesting NCM keep it only if the NCM module is present, and are managed only while
            // module count 11 is not reached; otherwise isManaged stays false.
            boolean isEvalutationUser = LicenseUtil.isEvaluationUserNew();
            boolean isNcm = addNcm;
            boolean isManaged = false;
            if(!isEvalutationUser && addNcm) {
            	isNcm = LicenseFrameWorkAPI.getInstance().isModulePresent("NCM");
            	isManaged = !LicenseFrameWorkAPI.getInstance().isModuleCountReached(11);
            	OpManagerLogger.printLog(4, "After License Check:: isNcm:: " + isNcm);
            } else if(isEvalutationUser){
				isManaged = true;
			}
            // After the licence check, NCM may be off; SPM alone is still enough to send the
            // notification.
            if(isNcm || addSpm){
                String profileId = opmObj.getUserProperty("profileId");
                // A device without a profileId is sent with "-1".
                profileId = profileId == null ? "-1" :profileId;
                
                // May be empty when the device has no SNMP credentials or the lookup failed.
                Map credMap = getCredentialMapForDevice(opmObj.getMoID());
                Map<String, String> devDetails = new HashMap();
                devDetails.put("name", opmObj.getName());
                devDetails.put("ipAddress", opmObj.getIpAddress());
                devDetails.put("sysOID", opmObj.getSysOID());

                Map<String, Object> notifyMap = new HashMap();
                notifyMap.put("moID", mo.getMoID());
                notifyMap.put("deviceMap", devDetails);
                notifyMap.put("credentialMap", credMap);
                notifyMap.put("category", opmObj.getCategory());
                // Every notification built here carries the action "add", together with the flags
                // as adjusted by the licence checks.
                notifyMap.put("action", "add");
                notifyMap.put("isNCMDiscovery", isNcm);
                notifyMap.put("isSPMDiscovery", addSpm);
                notifyMap.put("isManaged" , isManaged);
                notifyMap.put("profileId", profileId);
				// isOpmManaged is included only under element-based licensing, when NCM is being
				// notified.
				if(LicenseFrameWorkAPI.getInstance().isElementBasedLicense() && isNcm) {
					notifyMap.put("isOpmManaged" , mo.getManaged() ); //No i18n
				}

                OpManagerLogger.printLog(4, "Going to notify deivce (" + opmObj.getName() + ") to NCM (" + isNcm + ") and SPM (" + addSpm + ").");
                OPMDiscoveryObservable.getInstance().notify(notifyMap);
            }
        }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Public variant of the add path, driven by string flags compared to "true" ignoring case.
     * Unlike update, it hides no prompts, adds no AD or REST API monitors and lets exceptions
     * reach the caller.
     */
    public void addDevicesToOtherModules(ManagedObject mo, String isNCMAddition,String isOpUtilsAddition) {
       
        
                if (mo != null && mo instanceof OpManagerObject) {
                    OpManagerObject opmObj = (OpManagerObject) mo;
                    int xchgVersion = opmObj.getExchangeVersion();
                    String category = opmObj.getCategory();
                    boolean isNCMCat = (category.equals("Router") || category.equals("Switch") || category.equals("Firewall") || category.equals("LoadBalancer") || category.equals("Wireless") || category.equalsIgnoreCase("Unknown") || category.equals("T2 Remote Radio Unit Pyxis") || category.equals("T1 Remote Radio Unit Tornado") || category.equals("T1 Base Radio Unit Tornado") || category.equals("T2 Base Radio Unit Pyxis"));
                    boolean isNCM = false;
                    boolean isSPM = false;
                    
                    // Eligibility here is by Switch or Router category, not by the SNMP flag used
                    // in update.
                    boolean isSPMCat =(category.equals("Switch") || category.equals("Router"));
                    
                    if(!isNCMCat && (NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isNetFlowDE)) {
                        String ipAddress = opmObj.getIpAddress();
                        String profileId = opmObj.getUserProperty("profileId");
                        NCMDiscoveryReportManager.getInstance().addRecordForStatusChange(ipAddress, profileId, "6_UNKNOWN");
                    }
                    if (isSPMCat) {
                        OpManagerDBUtil.switchRouterMap.put(opmObj.getIpAddress(), opmObj.getName());
                    }
                    // Same edition rule as in update: OPM, OPMPLUS or server role 2 allow both
                    // modules, NCM or NetFlow only NCM, OpUtils only SPM.
                    if (NmsUtil.isOPM || NmsUtil.isOPMPLUS || (NmsUtil.getServerRole() == 2)) {
                        isNCM = isNCMCat;
                        isSPM = isSPMCat;
                    } else if (NmsUtil.isNCM || NmsUtil.isNetFlow) {
                        isNCM = isNCMCat;
                    } else if (NmsUtil.isOpUtils) {
                        isSPM = isSPMCat;
                    }

                    OpManagerLogger.printLog(4, "Add Device::: Going to call addDeviceToOtherModule:: device name: " + mo.getName() + " isNCMAddition:: " + isNCMAddition + " isOpUtilsAddition: " + isOpUtilsAddition);
                    // If neither flag is "true", no module is notified; for example, "TRUE" and
                    // "false" on OPM for a Router give isNCM true and isSPM false. Null flags
                    // simply count as false.
                    if ("true".equalsIgnoreCase(isNCMAddition) || "true".equalsIgnoreCase(isOpUtilsAddition)) {
                    	isNCM = isNCM && "true".equalsIgnoreCase(isNCMAddition) ? true : false;
                        isSPM = isSPM && "true".equalsIgnoreCase(isOpUtilsAddition) ? true : false;
                        OpManagerLogger.printLog(4, "Add Device::: Going to call addDeviceToOtherModule:: device name: " + mo.getName() + " isNCM:: " + isNCM + " isSPM: " + isSPM);
                        addDeviceToOtherModule(mo, isNCM, isSPM);
					}
                    // Exchange services and graphs are added whatever the flags say, as long as a
                    // version was detected.
                    if (xchgVersion != -1) {
                    	OpManagerLogger.printLog(1, "Added Device Name: " + mo.getName() + " *********** xchg version: " + xchgVersion);
                    	addXchgServicesAndMonitors(mo, xchgVersion);
					}
                }
    }
	/**
	 * Flattens the device's SNMP credentials into string entries for the notification map; it
	 * returns an empty map when there are none and whatever was filled before any error.
	 */
	public static Map getCredentialMapForDevice(long moid) throws Exception {
		    Map credMap = new HashMap();
		    try{
		    DataObject snmpCredDO = CredentialsUtil.getInstance().getSnmpCredDetailsDO(moid);
		    if(snmpCredDO.isEmpty()){
		        return credMap;
		    }
		    Row snmpRow;
		    // The v3 table is checked first, so a device with both rows yields only the v3
		    // entries.
		    if ((snmpRow = snmpCredDO.getRow("SNMPV3CREDENTIALDETAILS")) != null) {
		        credMap.put("SNMP_VERSION", "3");
		        credMap.put("SNMP_USERNAME", (String) snmpRow.get("USERNAME"));
		        credMap.put("SNMP_CONTEXTNAME", (String) snmpRow.get("CONTEXTNAME"));
		        credMap.put("SNMP_AUTHPROTOCOL", (String) snmpRow.get("AUTHPROTOCOL"));
		        credMap.put("SNMP_AUTHPASSWORD", (String) snmpRow.get("AUTHPASSWORD"));
		        credMap.put("SNMP_PRIVPROTOCOL", (String) snmpRow.get("PRIVPROTOCOL"));
		        credMap.put("SNMP_PRIVPASSWORD", (String) snmpRow.get("PRIVPASSWORD"));
		        // The port is converted with toString, and both credential branches set the same
		        // fixed "SNMP - TFTP" protocolCombinationList.
		        credMap.put("SNMP_PORT", snmpRow.get("PORT").toString());
		        credMap.put("protocolCombinationList", "SNMP - TFTP");
		    } else if ((snmpRow = snmpCredDO.getRow("SnmpCredentialDetails")) != null) {
		        // Credentials from the non-v3 table are always reported as version "1".
		        credMap.put("SNMP_VERSION", "1");
		        credMap.put("SNMP_READCOMMUNITY", (String) snmpRow.get("READCOMMUNITY"));
		        credMap.put("SNMP_WRITECOMMUNITY", (String) snmpRow.get("WRITECOMMUNITY"));
		        credMap.put("SNMP_PORT", snmpRow.get("PORT").toString());
		        credMap.put("protocolCombinationList", "SNMP - TFTP");
		    }
		    }catch(Exception e){
			 // The error is logged rather than thrown, so callers receive a possibly partial map
			 // despite the throws clause.
			 OpManagerLogger.printErr(1, "Exception occured while getting credential details for the device.", e);   
			}
		    return credMap;
	}
}
