package com.adventnet.me.opmanager.wireless.meraki.discovery;

import com.adventnet.me.opmanager.wireless.discovery.WLCExecutorService;
import com.adventnet.me.opmanager.wireless.meraki.jsonbeans.MerakiNetworkRogueSSID;
import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiAPIExecutor;
import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiAPINames;
import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiAPIObject;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Meraki Rogue SSID discovery thread class
 * 
 * This class has a thread to discover the Rogue SSID for the given controller 
 * Base class: MerakiDiscoveryThread has the underlying thread implementation
 * Based on the provided Controller MO Name, discover and collect the Rogue SSID
 * details
 *   
 */
public class MerakiRogueSSIDDiscoveryThread extends MerakiDiscoveryThread {
    /**
     * A single instance of this class is used to initiate the discovery
     * (MerakiRogueSSIDDiscovery) of all the device. Using the same instance
     * keeps a controller that is already queued or in progress from being
     * added again.
     */
    private static MerakiRogueSSIDDiscoveryThread rogueSSIDDiscThread = null;

    private MerakiRogueSSIDDiscoveryThread() {
    }

    /**
     * Method which checks if the discovery thread instance is already
     * instantiated. If an instance is available , adds the device to be
     * discovered in the map for processing and submits the thread for
     * execution.
     * 
     * @param controllerMOName
     *            - Controller MO name
     * @return false if the controller is already queued or in progress, or on error
     */
    public static synchronized boolean initDiscovery(String controllerMOName) {
        try {
            if (rogueSSIDDiscThread == null) {
                rogueSSIDDiscThread = new MerakiRogueSSIDDiscoveryThread();
            }
            if (rogueSSIDDiscThread.addDeviceToDiscover(controllerMOName)) {
                WLCExecutorService.getExecutorService("MerakiRogueSSIDDiscovery").submit(rogueSSIDDiscThread);
            } else {
                return false;
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Thread implementation to collect the rogue ssid details.
     * 
     */
    @Override
    public void run() {
        executeAPIAndStoreData();
    }

    /**
     * Recursive function. Collects the controller names to be processed.
     * If not names are available, returns. Else collect the controllerAPIKey and, for each network of the controller, frame the API object to fetch the rogue SSIDs. The fetched rogue SSID details are saved to the DB.
     */
    private void executeAPIAndStoreData() {
        try {
            List<String> controllerMOList = getAllDevicesToDiscover();
            if (controllerMOList.isEmpty()) {
                return;
            }
            MerakiDiscoveryDBUtil dbUtil = MerakiDiscoveryDBUtil.getInstance();
            for (String controllerMOName : controllerMOList) {
                try {
                String controllerAPIKey = dbUtil.getControllerAPIKey(controllerMOName);
                // Controllers without a stored API key are skipped.
                if (controllerAPIKey == null) {
                    continue;
                }

                // Uses networks already saved for the controller; with none, no API call is made.
                DataObject networkDO = dbUtil.getNetworkDO(controllerMOName);
                Iterator<Row> itr = networkDO.getRows("MerakiCtrlrNetworkDetails");
                while (itr.hasNext()) {
                    Row nwRow = itr.next();
                    String networkId = (String) nwRow.get("NETWORKID");
                    Map<String, String> urlBlockParams = new HashMap<String, String>();
                    urlBlockParams.put("networkId", networkId);
                    MerakiAPIObject rogueSSIDAPI = new MerakiAPIObject(MerakiAPINames.FETCH_NETWORK_ROGUE_SSIDS, controllerAPIKey, urlBlockParams);

                    Map<String, Object> response = MerakiAPIExecutor.executeAPI(rogueSSIDAPI);
                    List<MerakiNetworkRogueSSID> rogueSSIDList = MerakiNetworkRogueSSID.parseResonse(response);
                    // Stored per network MO name, one API call per network.
                    MerakiDiscoveryDBUtil.getInstance().addRogueSSIDDetails(controllerMOName, (String) nwRow.get("NETWORKMONAME"), rogueSSIDList);
                }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Recursion processes controllers queued during this pass and stops on an empty batch.
            executeAPIAndStoreData();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs as each level unwinds, so the executor is shut down at the end of every run.
            WLCExecutorService.shutDownExecutorService("MerakiRogueSSIDDiscovery");
        }
    }
}
