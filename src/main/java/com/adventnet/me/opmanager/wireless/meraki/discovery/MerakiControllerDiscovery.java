/*
 * Adds a Meraki organization as a controller managed object. addMerakiOrg fetches every
 * organization visible to the API key, picks the one matching both id and name, resolves its host,
 * derives a lower-cased object name from the org id and rejects duplicates.
 * createAndSaveControllerMO then stores the object in the database and topology, adds a default
 * interface, saves the API credential and starts network discovery. Results come back as
 * Properties: API_ERROR or a numeric ERROR code on failure, or deviceName, message and moid on
 * success. The lazily created singleton and its synchronized add keep two additions from
 * interleaving.
 */
package com.adventnet.me.opmanager.wireless.meraki.discovery;

import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.discovery.NetworkDiscovery;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.meraki.jsonbeans.MerakiOrganization;
import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiAPIErrorResponse;
import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiAPIExecutor;
import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiAPINames;
import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiAPIObject;
import com.adventnet.me.opmanager.wireless.topoobject.MerakiController;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NetWatchUtil;
import com.adventnet.nms.util.NmsUtil;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class MerakiControllerDiscovery {
    
    private static MerakiControllerDiscovery merakiDiscovery = null;
    
    private MerakiControllerDiscovery() {
        
    }
    
    public static synchronized MerakiControllerDiscovery getInstance() {
        if(merakiDiscovery == null) {
            merakiDiscovery = new MerakiControllerDiscovery();
        }
        return merakiDiscovery;
    }
    
    /**
     * Outcomes by case: API error gives API_ERROR; no organizations or no id-and-name match gives
     * ERROR 5137; an unresolved address gives 5125; an existing device gives 5145; a failed save
     * gives 5127. An exception inside the try returns an empty Properties.
     */
    public synchronized Properties addMerakiOrg(String merakiOrgID, String merakiOrgName, String merakiAPIKey) {
        Properties returnProps = new Properties();
        MerakiAPIObject fetchAllOrgsAPI = new MerakiAPIObject(MerakiAPINames.FETCH_ALL_ORGS,merakiAPIKey);
        Map<String,Object> response = MerakiAPIExecutor.executeAPI(fetchAllOrgsAPI);
        // The executor's response map is keyed by the API name, and an error object under that key
        // means the call failed.
        if(response.get(MerakiAPINames.FETCH_ALL_ORGS.name()) instanceof MerakiAPIErrorResponse) {
            MerakiAPIErrorResponse errorResponse = (MerakiAPIErrorResponse)response.get(MerakiAPINames.FETCH_ALL_ORGS.name());
            OpManagerLogger.WIRELESS_ERR.log("MerakiControllerDiscovery.addMerakiOrg : "+merakiOrgName+" Fetch organization failed. Error: "+errorResponse.getErrorMessage(), 1);
            returnProps.put("API_ERROR", errorResponse.getErrorMessage());
            return returnProps;
        }
        List<MerakiOrganization> merakiOrgList = MerakiOrganization.parseResonse(response);
        if(merakiOrgList != null && !merakiOrgList.isEmpty()) {
            MerakiOrganization merakiOrg = null;
            // The loop does not stop on a match, so if several organizations match, the last one
            // is used.
            for(MerakiOrganization org : merakiOrgList) {
                if(merakiOrgID.equals(org.getOrgID()) && merakiOrgName.equals(org.getOrgName())) {
                    merakiOrg = org;
                }
            }
            if(merakiOrg == null) {
                OpManagerLogger.WIRELESS_ERR.log("MerakiControllerDiscovery.addMerakiOrg : "+merakiOrgName+" Mentioned organization not available.", 1);
                returnProps.put("ERROR", 5137);
                return returnProps;
            }
            try {
                // An unresolvable host name throws here and is caught below, giving an empty
                // result rather than an ERROR code.
                InetAddress inetAddress = InetAddress.getByName(merakiOrg.getHostName());
                // For org id 12345 this gives "meraki-ctrlr-orgid-12345", which is then passed
                // through getRealName with the domain and lower-cased.
                String moName = getControllerMOName(merakiOrg.getOrgID());
                String domainName = NetWatchUtil.getDomainName("");
                moName = NetWatchUtil.getRealName(moName, domainName);
                moName = moName.toLowerCase();
                String ipAddress = inetAddress.getHostAddress();
                if(ipAddress == null) {
                    OpManagerLogger.WIRELESS_ERR.log("MerakiControllerDiscovery.addMerakiOrg : MOName: "+moName+", Organization Name: "+merakiOrg.getOrgName()+".Not able to resolve." ,1);
                    returnProps.put("ERROR", 5125);
                    return returnProps;
                }
                // The duplicate check uses both the derived name and the resolved address.
                if (NetworkDiscovery.getInstance().isDeviceExist(moName, ipAddress)) {
                    OpManagerLogger.WIRELESS_ERR.log("MerakiControllerDiscovery.addMerakiOrg : MOName: "+moName+", IPAddress: "+ipAddress+", Organization Name: "+merakiOrg.getOrgName()+".Organization already exist or added." ,1);
                    returnProps.put("ERROR", 5145);
                    return returnProps;
                }
                boolean addSuccessfully = createAndSaveControllerMO(moName, ipAddress, merakiAPIKey, merakiOrg);
                if(addSuccessfully) {
                    returnProps.put("deviceName", moName);
                    returnProps.put("message", NmsUtil.GetString("webclient.admin.addmeraki.success"));
                    // The moid is read back from the database by name after the save.
                    returnProps.put("moid", MODBUtil.getInstance().getMoID(moName));
                    return returnProps;
                } else {
                    returnProps.put("ERROR", 5127);
                    return returnProps;
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        } else {
            OpManagerLogger.WIRELESS_ERR.log("MerakiControllerDiscovery.addMerakiOrg : "+merakiOrgName+" No Meraki organizations available for the given API key", 1);
            returnProps.put("ERROR", 5137);
            return returnProps;
        }
        // Reached only when the try block above threw, so the Properties is empty.
        return returnProps;
    }
    
    private String getControllerMOName(String merakiOrgID) {
        String moName;
        moName = "meraki-ctrlr-orgid-" + merakiOrgID;
        return moName;
    }
    
    /**
     * Order matters: the database insert must return a moid before the object is added to
     * topology, and the interface, credential and network discovery follow only after topology
     * accepts it. Returns false on a null moid, a topology rejection or any exception.
     */
    private boolean createAndSaveControllerMO(String moName, String ipAddress, String merakiAPIKey, MerakiOrganization orgObject) {
        try {
            MerakiController merakiCtrlrDetails = new MerakiController();
            merakiCtrlrDetails.setName(moName);
            merakiCtrlrDetails.setIpAddress(ipAddress);
            Properties moProps = new Properties();
            moProps.setProperty("tester", "usertest");
            moProps.setProperty("uClass", "com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller");
            merakiCtrlrDetails.setProperties(moProps);
            merakiCtrlrDetails.setType("Meraki Controller");
            merakiCtrlrDetails.setIsContainer(false);
            merakiCtrlrDetails.setIsRouter(false);
            // The controller is not polled over SNMP; the API key is kept in the community field
            // instead.
            merakiCtrlrDetails.setIsSNMP(false);
            merakiCtrlrDetails.setCategory("MerakiController");
            merakiCtrlrDetails.setSysOID("MerakiController");
            merakiCtrlrDetails.setEncoding(NmsUtil.getParameter("CHAR_ENCODING"));
            merakiCtrlrDetails.setClassname("OpManagerObject");
            merakiCtrlrDetails.setDnsName(orgObject.getHostName());
            merakiCtrlrDetails.setDisplayName(orgObject.getOrgName());
            merakiCtrlrDetails.setCommunity(merakiAPIKey);
            merakiCtrlrDetails.setControllerOrgID(orgObject.getOrgID());
            merakiCtrlrDetails.setDashboardUrl(orgObject.getOrgDashBoardUrl());
            try {
                Long moid = MODBUtil.getInstance().addMODetails(merakiCtrlrDetails);
                if(moid != null) {
                    merakiCtrlrDetails.setMoID(moid);
                    TopoAPI topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
                    if(topoAPI.addObject(merakiCtrlrDetails)) {
                        OpManagerLogger.WIRELESS_OUT.log("MerakiControllerDiscovery.createAndSaveControllerMO : MOName: "+moName+", Organization Name: "+orgObject.getOrgName()+".Managedobject added successfully." ,1);
                        DiscoveryUtil.getInstance().addDefaultInterface(moName, ipAddress, "255.255.255.0");
                        MerakiDiscoveryDBUtil.getInstance().addMerakiRESTAPICredential(moid, orgObject.getOrgName(), merakiAPIKey);
                        MerakiNetworkDiscoveryThread.initDiscovery(moName);
                        return true;
                    } else {
                        OpManagerLogger.WIRELESS_ERR.log("MerakiControllerDiscovery.createAndSaveControllerMO : MOName: "+moName+", Organization Name: "+orgObject.getOrgName()+".Managedobject add failed." ,1);
                        return false;
                    }
                } else {
                    OpManagerLogger.WIRELESS_ERR.log("MerakiControllerDiscovery.createAndSaveControllerMO : MOName: "+moName+", Organization Name: "+orgObject.getOrgName()+".Not able to add addMODetails. MOID is null." ,1);
                    return false;
                }
            }
            catch(Exception e) {
                OpManagerLogger.WIRELESS_ERR.log("MerakiControllerDiscovery.createAndSaveControllerMO : MOName: "+moName+", Organization Name: "+orgObject.getOrgName()+".Managedobject add failed with Exception"+e.getMessage() ,1);
                e.printStackTrace();
                return false;
            }
        } catch(Exception e) {
            OpManagerLogger.WIRELESS_ERR.log("MerakiControllerDiscovery.createAndSaveControllerMO : MOName: "+moName+", Organization Name: "+orgObject.getOrgName()+".Failed while creating managedobject. Exception"+e.getMessage() ,1);
            e.printStackTrace();
            return false;
        }
    }
    
    
}
