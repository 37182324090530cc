/*
 * Pushes this server's topology nodes into the SDPOD CMDB, and can also undo that integration.
 * When run as a thread, it exits unless a service is set up and its settings name the product
 * "SDPOD". In that case it reads the "OnDemandPortal" property, runs the CMDB sync with the
 * service's OAuth client, then bulk loads one configuration item per node that resolves to a
 * ManagedObject. deleteAllCI clears the CMDB and relationship-type mappings, removes the SDPOD TPI
 * service record, and nulls the service's settings and OAuth client. All callers share one
 * instance through getInstance.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.scheduler;

import com.adventnet.me.opmanager.service.tpiservice.dao.TPIDao;
import com.adventnet.me.opmanager.service.tpiservice.handler.SDPODTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao.SDPODDao;
import com.adventnet.me.opmanager.service.tpiservice.service.SDPODService;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

public class SDPODAssetSync extends Thread {
    /**
     * Shared instance created lazily by getInstance. Because it is a Thread, Thread.start throws
     * IllegalThreadStateException if start is called on it a second time.
     */
    private static SDPODAssetSync handle = null;

    public static SDPODAssetSync getInstance() {
        // The outer null test skips locking once the instance exists. The inner test, made under
        // the lock on SDPODTPIHandler.class, keeps two racing callers from each creating an
        // instance.
        if( handle == null ) {
            synchronized (SDPODTPIHandler.class) {
                handle = handle == null ? new SDPODAssetSync() : handle;
            }
        }
        return handle;
    }

    @Override
    public void run() {
        try {
            // Any exception is printed, and the thread then ends with nothing retried.
            updateAssetsinSDP();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateAssetsinSDP() {
        Properties tpiprop = new Properties();
        String portalName = null;
        try {
            SDPODService service = SDPODTPIHandler.getInstance().getService();
            // A missing service means the integration is not set up, so there is nothing to sync.
            if(service == null) {
                return;
            }
            TPISettings model = service.getTpiSettings();
            // Only the SDPOD product triggers a sync. For any other product name the method does
            // nothing.
            if ("SDPOD".equals(model.getProductName())) {
                TopoAPI topoApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
                Vector deviceName = topoApi.getNodes();
                // The portal name is the stored value of the "OnDemandPortal" TPI property for
                // this product. It is passed to the CMDB sync that follows.
                portalName = TPIDao.getInstance().getTPIPropValue(model.getProductName(),"OnDemandPortal").getValue();
                SDPODTPIHandler.getInstance().CMDBSyncProcess(service.getSdpOauthClient(), portalName);
                List<ManagedObject> mo = new ArrayList<>();
                // Each node name is looked up as a ManagedObject, and names with no object are
                // skipped. For example, with 5 nodes of which 1 has no object, 4 objects are bulk
                // loaded.
                for(int i = 0; i < deviceName.size(); i++) {
                    String assetName = deviceName.get(i).toString();
                    ManagedObject mobj = topoApi.getByName(assetName);
                    if(mobj != null) {
                        mo.add(mobj);
                    }
                }
                // With an empty topology, or when no node resolves, no bulk load call is made.
                if(!mo.isEmpty()) {
                    SDPODTPIHandler.getInstance().bulkLoadCI(mo);
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void deleteAllCI() {
        try {
            SDPODService service = SDPODTPIHandler.getInstance().getService();
            service.getTpilogout().log(Level.INFO, "SDPOD ::  RESETTING CONFIGURATION TABLES ");

            SDPODDao.getInstance().clearCMDBMapping();
            service.getTpilogout().log(Level.INFO, "SDPOD ::  DELETING TABLE ENTRIES SDPODCITypes");

            service.getTpilogout().log(Level.INFO, "SDPOD ::  DELETING TABLE ENTRIES SDPODAssetMap");
            service.getTpilogout().log(Level.INFO, "SDPOD ::  DELETING TABLE ENTRIES SDPODTicketDetails");
            SDPODDao.getInstance().clearRelationshipTypeMapping();
            service.getTpilogout().log(Level.INFO, "SDPOD ::  DELETING TABLE ENTRIES TPIRelationshipTypeMapping");

            // The persisted TPI service entry is removed only after both mapping tables are
            // cleared. The in-memory settings and OAuth client are then nulled, so later code
            // reading the service sees no configuration.
            TPIDao.getInstance().removeTPIService("SDPOD");
            service.setTpiSettings(null);
            service.setSdpOauthClient(null);
        } catch (Exception e) {
            // Steps completed before the failure are not rolled back. The message goes to the
            // error logger at INFO level.
            SDPODTPIHandler.getInstance().getService().getTpilogerr().log(Level.INFO, "ERROR IN DELETING TABLE ENTRIES " + e.getMessage());
            e.printStackTrace();
        }
    }
}
