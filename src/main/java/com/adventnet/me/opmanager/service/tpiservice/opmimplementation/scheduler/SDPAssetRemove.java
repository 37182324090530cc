/*
 * Deletes from SDP every asset recorded in the local SDP sync table and drops each table row once
 * its delete returns. run passes the stored server URL and key to deleteAssetsinSDP. That method
 * walks the table's moid keys, resolves each moid to a device name, and calls the handler's
 * deleteAsset with the name and the moid as a string.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.scheduler;

import com.adventnet.me.opmanager.service.tpiservice.handler.SDPTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao.SDPDao;
import com.adventnet.nms.topodb.ManagedObject;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class SDPAssetRemove implements Runnable {

    /**
     * These fields are static, so each new instance overwrites the values that the run of every
     * instance reads.
     */
    static private String serverUrl = new String();
    static private String techKey   = new String();

    // Class constructor
    public SDPAssetRemove(String serverURL, String techkey) {
        serverUrl = serverURL;
        techKey = techkey;
    }

    public void run() {
        deleteAssetsinSDP(serverUrl, techKey);
    }


    private void deleteAssetsinSDP(String url, String techKey) {
        String deviceName = null;
        String deviceCategory = null;
        try {
            //Iterate the list of devices from SDPSynctable for deleting it in SDP
            Map<Long, Long> resMap = SDPDao.getAssetsinSDPTable();
            Iterator iter = resMap.entrySet().iterator();
            while (iter.hasNext()) {
                deviceCategory = new String();
                deviceName = new String();
                Map.Entry pair = (Map.Entry) iter.next();
                // Keys are moids. The name comes from the moid's device properties; if those are
                // null, prop.get throws.
                Properties prop = AgentDetailsUtil.getInstance().getDevicePropsFromMoid((Long) pair.getKey());
                deviceName = (String) prop.get("deviceName");
                ManagedObject obj = SDPTPIHandler.getManagedObject(deviceName);
                if (obj != null) {
                    Properties moProps = obj.getProperties();
                    deviceCategory = moProps.getProperty("category");
                }
                else {
                    deviceCategory = "Unknown";
                }
                if (deviceCategory.equals("Desktop")
                        || deviceCategory.equals("Unknown")) {
                    deviceCategory = "Workstation";
                }
                // The delete comes before the row removal, so if deleteAsset throws, the row stays
                // in place. Because one try wraps the whole loop, any exception also skips all
                // remaining entries.
                SDPTPIHandler.getInstance().deleteAsset(deviceName, String.valueOf(pair.getKey()));
                SDPDao.removeEntryfrommaptable((Long) pair.getKey());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


}
