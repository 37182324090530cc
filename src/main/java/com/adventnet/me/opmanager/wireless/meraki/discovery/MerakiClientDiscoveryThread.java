/*
 * Fetches connected clients for a batch of Meraki devices through the REST API and stores them
 * through MerakiDiscoveryDBUtil. Each device's Properties supplies its network id, serial number,
 * model and managed object name. Every device gets a connected-clients call; MS models store these
 * as wired topology, while MR models also fetch and store SSIDs and then one detail call per
 * client. Devices whose model starts with neither prefix have clients fetched but nothing stored.
 */
package com.adventnet.me.opmanager.wireless.meraki.discovery;

import com.adventnet.me.opmanager.wireless.meraki.jsonbeans.MerakiDeviceClients;
import com.adventnet.me.opmanager.wireless.meraki.jsonbeans.MerakiMRSSID;
import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiAPIExecutor;
import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiAPINames;
import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiAPIObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class MerakiClientDiscoveryThread implements Runnable {

    private String controllerMOName;
    private List<Properties> merakiDevices;
    
    /**
     * The device list is the batch built by MerakiDeviceDiscovery and is used as given.
     */
    MerakiClientDiscoveryThread(String controllerMOName, List<Properties> merakiDevices) {
        this.controllerMOName = controllerMOName;
        this.merakiDevices = merakiDevices;
    }
    
    @Override
    public void run() {
         executeAPIAndStoreData();
    }
    
    /**
     * Synchronized on this instance only, and each batch gets its own instance, so batches do not
     * wait on each other. Returns quietly when the controller has no API key; any exception ends
     * the rest of the batch.
     */
    private synchronized void executeAPIAndStoreData() {
        try {
            MerakiDiscoveryDBUtil dbUtil = MerakiDiscoveryDBUtil.getInstance();
            String controllerAPIKey = dbUtil.getControllerAPIKey(this.controllerMOName);
            if (controllerAPIKey == null) {
                return;
            }
            for(Properties deviceDetails : this.merakiDevices) {
                String networkId = deviceDetails.getProperty("NETWORKID");
                String serialNumber = deviceDetails.getProperty("SERIALNUMBER");
                String deviceModel = deviceDetails.getProperty("MODEL");
                String deviceMOName = deviceDetails.getProperty("DEVICEMONAME");
                Map<String,String> urlBlockParams= new HashMap<>();                        
                urlBlockParams.put("serialNumber", serialNumber);
                MerakiAPIObject devClientAPI = new MerakiAPIObject(MerakiAPINames.FETCH_DEVICE_CONNECTED_CLIENTS, controllerAPIKey, urlBlockParams);
                Map<String,Object> response = MerakiAPIExecutor.executeAPI(devClientAPI);
                List<MerakiDeviceClients> clientList = MerakiDeviceClients.parseResonse(response);
                // The model prefix picks the storage path; a device without a MODEL property
                // throws here and ends the batch.
                if (deviceModel.startsWith("MS")) {
                    //Wired client details
                    MerakiDiscoveryDBUtil.getInstance().addWiredTopoDetails(deviceMOName, networkId, clientList);
                } else if (deviceModel.startsWith("MR")) {
                    // Wireless client details
                    urlBlockParams= new HashMap<>();                        
                    urlBlockParams.put("serialNumber", serialNumber);
                    MerakiAPIObject mrSSIDAPI = new MerakiAPIObject(MerakiAPINames.FETCH_MR_SSID, controllerAPIKey, urlBlockParams);
                    response = MerakiAPIExecutor.executeAPI(mrSSIDAPI);
                    List<MerakiMRSSID> ssidDetails = MerakiMRSSID.parseResonse(response);
                    dbUtil.addSSIDDetails(deviceMOName, ssidDetails);
                    // One FETCH_CLIENT_DETAILS call per client, keyed by network id and client id,
                    // so API calls grow with the client count.
                    for(MerakiDeviceClients clientDetails : clientList) {
                        // A fresh map per call so no parameter from an earlier call is carried
                        // into this request.
                        urlBlockParams= new HashMap<>();                        
                        urlBlockParams.put("networkId", networkId);
                        urlBlockParams.put("clientId", clientDetails.getClientID());
                        MerakiAPIObject clientDetailsAPI = new MerakiAPIObject(MerakiAPINames.FETCH_CLIENT_DETAILS, controllerAPIKey, urlBlockParams);
                        response = MerakiAPIExecutor.executeAPI(clientDetailsAPI);
                        List<MerakiDeviceClients> wirelessClients = MerakiDeviceClients.parseResonse(response);
                        MerakiDiscoveryDBUtil.getInstance().addMRWirelessClients(deviceMOName, clientDetails, wirelessClients);
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
}
