/*
 * Discovers the devices of Meraki controllers and schedules discovery of their clients.
 * initDiscovery queues a controller name on one shared instance and submits it to a named
 * executor. run processes the queued controllers: for each stored network it fetches and stores
 * the network's devices, then splits the controller's MR and MS devices into batches of ten, each
 * scheduled as a MerakiClientDiscoveryThread. A pass repeats until getAllDevicesToDiscover returns
 * an empty list, and the executor is shut down afterwards.
 */
package com.adventnet.me.opmanager.wireless.meraki.discovery;

import com.adventnet.me.opmanager.server.BadInitializeException;
import com.adventnet.me.opmanager.wireless.discovery.WLCExecutorService;
import com.adventnet.me.opmanager.wireless.meraki.jsonbeans.MerakiDevice;
import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiAPIExecutor;
import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiAPINames;
import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiAPIObject;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class MerakiDeviceDiscovery extends MerakiDiscoveryThread {

    /**
     * One shared instance serves every submission, so all queued controllers are read through the
     * same object.
     */
    private static MerakiDeviceDiscovery deviceThread = null;
    private MerakiDeviceDiscovery() {
        
    }
    
    /**
     * Static and synchronized so creating the instance and submitting it cannot race. Returns
     * false when the name is not accepted for discovery or submission throws.
     */
    public static synchronized boolean initDiscovery(String controllerMOName) {
        try {
            if(deviceThread == null) {
                deviceThread = new MerakiDeviceDiscovery();
            }
            if (!deviceThread.addDeviceToDiscover(controllerMOName)) {
                return false;
            }
            // Each accepted call submits the same instance again, so several runs of it can be
            // queued.
            WLCExecutorService.getExecutorService("MerakiDeviceDiscovery").submit(deviceThread);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;

    }
    
    @Override
    public void run() {
         executeAPIAndStoreData();
    }
    
    private void executeAPIAndStoreData() {
        try {
            List<String> controllerMOList = getAllDevicesToDiscover();
            if (controllerMOList.isEmpty()) {
                return;
            }
            MerakiDiscoveryDBUtil dbUtil = MerakiDiscoveryDBUtil.getInstance();
            for (String controllerMOName : controllerMOList) {
                // The try is per controller, so a failure in one controller's networks does not
                // stop the others.
                try {
                String controllerAPIKey = dbUtil.getControllerAPIKey(controllerMOName);
                if (controllerAPIKey == null) {
                    continue;
                }
                DataObject networkDO = dbUtil.getNetworkDO(controllerMOName);
                Iterator<Row> itr = networkDO.getRows("MerakiCtrlrNetworkDetails");
                while(itr.hasNext()) {
                    Row nwRow = itr.next();
                    String networkId = (String) nwRow.get("NETWORKID");
                    Map<String, String> urlBlockParams = new HashMap<>();
                    urlBlockParams = new HashMap<>();
                    urlBlockParams.put("networkId", networkId);
                    MerakiAPIObject fetchNetworkDevices = new MerakiAPIObject(MerakiAPINames.FETCH_NETWORK_DEVICES, controllerAPIKey, urlBlockParams);
                    Map<String, Object> response = MerakiAPIExecutor.executeAPI(fetchNetworkDevices);
                    List<MerakiDevice> returnedDevices = MerakiDevice.parseResonse(response);
                    // A network returning no devices is skipped without touching its stored
                    // details.
                    if (returnedDevices.isEmpty()) {
                        continue;
                    }
                    dbUtil.addOrUpdateMerakiDeviceDetails(controllerMOName, nwRow, returnedDevices);
                }
                // Client discovery is scheduled only after every network of the controller is
                // processed, so the device list read from the database includes the devices just
                // stored.
                initiateClientDiscovery(controllerMOName);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Runs another pass to pick up controllers queued meanwhile; every level's finally
            // calls shutDownExecutorService as the recursion unwinds.
            executeAPIAndStoreData();
        } catch(Exception e) {
            e.printStackTrace();
        } finally{
            WLCExecutorService.shutDownExecutorService("MerakiDeviceDiscovery");
        }
    }
    
    /**
     * Example: 23 devices give 23/10 = 2 full batches, [0,10) and [10,20), then the remainder 3
     * gives [20,23). Exactly 20 gives two batches and no remainder; zero schedules nothing. Each
     * batch is copied so it does not view devList.
     */
    private void initiateClientDiscovery(String controllerMOName) {
        // Schedules client discovery in batches of at most maxPartionSize devices
        int maxPartionSize = 10;
        List<Properties> devList = MerakiDiscoveryDBUtil.getInstance().getMRAndMSDevicesList(controllerMOName);
        for(int i = 0; i < devList.size()/maxPartionSize; i++) {
            int partionFrom = i*maxPartionSize;
            int partionTo = (i*maxPartionSize)+maxPartionSize;
            List<Properties> devicesToDiscover = new ArrayList<>(devList.subList(partionFrom, partionTo));
            scheduleClientDiscovery(controllerMOName, devicesToDiscover);
        }
        if (devList.size() % maxPartionSize != 0) {
            int partionFrom = devList.size() - (devList.size() % maxPartionSize);
            int partionTo = devList.size();
            List<Properties> devicesToDiscover = new ArrayList<>(devList.subList(partionFrom, partionTo));
            scheduleClientDiscovery(controllerMOName, devicesToDiscover);
        }
    }
    
    /**
     * If the scheduler throws BadInitializeException the batch is dropped without a log entry.
     */
    public void scheduleClientDiscovery(String controllerMOName, List<Properties> deviceList) {
        try {
            MerakiDiscoveryScheduler discoveryScheduler = MerakiDiscoveryScheduler.getInstance();
            MerakiClientDiscoveryThread discoveryThread = new MerakiClientDiscoveryThread(controllerMOName, deviceList);
            discoveryScheduler.scheduleNow(discoveryThread);
        } catch (BadInitializeException ex) {
        }
    }

}
