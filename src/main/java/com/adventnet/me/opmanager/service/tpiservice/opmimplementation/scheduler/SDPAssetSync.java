/*
 * Pushes topology nodes to SDP as assets. Nodes that are already mapped are updated one at a time;
 * the rest are collected and added in one batch. The class runs as one shared Thread from
 * getInstance. Its finally block clears the handler's in-process flag; when the
 * SDPRelationshipSync property is "true", it then fetches the relationship types, syncs the Layer
 * 2 map and syncs the uplink dependencies.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.scheduler;

import com.adventnet.me.opmanager.service.tpiservice.handler.SDPTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.handler.TPIRelationshipHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.server.dependencymapping.UnifiedLayer2MapSchedule;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SDPAssetSync extends Thread {

    private static SDPAssetSync instance = null;

    /**
     * Lazily creates one shared instance. Because a Thread can be started only once, starting the
     * returned instance a second time throws IllegalThreadStateException.
     */
    public static synchronized SDPAssetSync getInstance() {
        if (instance == null) {
            instance = new SDPAssetSync();
        }
        return instance;
    }

    @Override
    public void run() {
        try {
            updateAssetsinSDP();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateAssetsinSDP() {
        String sdpRelationshipSync = null;
        try {
        	TPISettings model = SDPTPIHandler.getInstance().getService().getTpiSettings();//get customer approve settings for relationship sync
        	// Without settings, the relationship flag stays null and the finally block skips the
        	// relationship sync.
        	if(model != null){
                sdpRelationshipSync = SDPTPIHandler.getInstance().getTpiProp("SDPRelationshipSync");
        	}
            TopoAPI topoApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            Vector deviceName = topoApi.getNodes();
            List<ManagedObject> mo = new ArrayList<ManagedObject>();
            for (int i = 0; i < deviceName.size(); i++) {
                String assetName = deviceName.get(i).toString();
                ManagedObject mobj = topoApi.getByName(assetName);
                if (mobj != null) {
                	// In RMM central mode, nodes whose category is Desktop, Server or
                	// DomainController are skipped.
                	if (NmsUtil.isRMMCentral && (mobj.getProperties() != null && mobj.getProperties().getProperty("category") != null && (mobj.getProperties().getProperty("category").equals("Desktop")
                            || mobj.getProperties().getProperty("category").equals("Server")
                            || mobj.getProperties().getProperty("category").equals("DomainController")))) {
                        continue;  //If the POps is managed in RMM then it shouldn't go for ENdpoint Central
                    }
                	// Mapping is checked by the moID property. Mapped devices are updated now, and
                	// unmapped ones wait for the batch add.
                	if (SDPTPIHandler.getInstance().isDeviceAlreadyMapped(mobj.getProperties().getProperty("moID"))) {//pass moid for update
                        SDPTPIHandler.getInstance().updateAsset(mobj);
                	}
                	else {
                		mo.add(mobj);
                	}
                }
            }
            // addAssets runs only when there is at least one new device.
            if (!mo.isEmpty()) {
                SDPTPIHandler.getInstance().addAssets(mo); //add new assets
            }
            // Reached only on success; after an exception the finally block clears the in-process flag.
            SDPTPIHandler.isAssetSyncInprocess = false;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
        	// The flag is reset here whether or not the sync threw.
        	SDPTPIHandler.isAssetSyncInprocess = false;
        	try{
                    // Relationship sync runs even after a failed asset sync, as long as the
                    // setting was read. Its errors are caught separately, so they don't leave the
                    // finally block.
                    if (sdpRelationshipSync != null && sdpRelationshipSync.equalsIgnoreCase("true")) {//get customer approve settings for relationship sync
                        SDPTPIHandler.getInstance().getRelationshipTypes();//add type CMDB                   
                        UnifiedLayer2MapSchedule.getInstance().syncUnifiedLayer2Map();
                        TPIRelationshipHandler.getInstance().syncAllUplinkDependencyToTPI(SDPTPIHandler.getInstance().getService().getTpiSettings().getId());
                    }
                    this.currentThread().stop();
        	}
        	catch(Exception exp){
        		exp.printStackTrace();
        	}
        }
    }

}
