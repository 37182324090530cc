/*
 * Pushes every node known to the topology service to ServiceNow on a background thread. run calls
 * syncAssetsToServiceNow, which looks up each node name's ManagedObject and passes it to
 * ServiceNowTPIHandler.updateAsset.
 */
package com.adventnet.me.opmanager.server.eventdb.servicedesk;

import com.adventnet.me.opmanager.service.tpiservice.handler.ServiceNowTPIHandler;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceNowAssetSync extends Thread {

    private static final Logger TPILOGOUT = Logger.getLogger("com.adventnet.opmanager.tpilogout");
    private static final Logger TPILOGERR = Logger.getLogger("com.adventnet.opmanager.tpilogerr");

    @Override
    public void run() {
        this.syncAssetsToServiceNow();
    }

    private void syncAssetsToServiceNow() {
        TPILOGOUT.log(Level.INFO, "Starting asset sync with ServiceNow");
        try {
            // Nothing is synced when both NmsUtil.isNCM and NmsUtil.isOPM are set.
            if (NmsUtil.isNCM && NmsUtil.isOPM) {
                return;
            }
            TopoAPI api = (TopoAPI) NmsUtil.getAPI("TopoAPI"); //No I18N
            if (api != null) {
                Vector deviceNames = api.getNodes();
                // An exception from any device ends the whole loop, so later devices are not
                // updated in that run.
                for (Object name : deviceNames) {
                    String deviceName = name.toString();
                    ManagedObject mo = api.getByName(deviceName);
                    // A name that no longer resolves to an object is skipped.
                    if (mo != null) {
                        ServiceNowTPIHandler.getInstance().updateAsset(mo);
                    }
                }
            } else {
                TPILOGOUT.log(Level.INFO, "Unable to sync CIs to ServiceNow - NMS Util API is null"); //No I18N
            }
        } catch (Exception e) {
            TPILOGERR.log(Level.INFO, "Error while syncing assets to ServiceNow " + e); //No I18N
        }
    }
}
