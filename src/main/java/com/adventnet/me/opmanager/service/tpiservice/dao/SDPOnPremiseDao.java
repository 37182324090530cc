/*
 * Passes each CMDB sync call of the on-premise service desk straight to the store that
 * service.getDbHandler() returns, adding only the key the data is filed under. Asset mappings are
 * keyed by productName(), while layer 2 devices and relationships are keyed by an integration id.
 * That id comes from the caller, or from the service's settings for the relationship-by-device
 * lookups. Callers share one instance through getInstance().
 */
package com.adventnet.me.opmanager.service.tpiservice.dao;

import com.adventnet.me.opmanager.service.tpiservice.service.SDPService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Store access of the ServiceDesk Plus CMDB sync: device to asset mappings, layer 2 devices
 * and relationships. It hands each call to the product store of the
 * given service, for the integration id of that service's settings.
 */
public class SDPOnPremiseDao {

    /**
     * Created lazily by getInstance() and then reused.
     */
    private static SDPOnPremiseDao handle = null;

    public static SDPOnPremiseDao getInstance() {
        if (handle == null) {
            // The second check inside the lock stops two threads that both found null from
            // creating two instances.
            synchronized (SDPOnPremiseDao.class) {
                handle = (handle == null) ? new SDPOnPremiseDao() : handle;
            }
        }
        return handle;
    }

    /**
     * Falls back to the service's product identifier when the settings or their product name are
     * null.
     */
    private static String productName(SDPService service) {
        return service.getTpiSettings() != null && service.getTpiSettings().getProductName() != null ? service.getTpiSettings().getProductName() : service.getProductIdentifier();
    }

    /**
     * Device MO id (as text) to asset id.
     */
    public HashMap getAssetsinSDPTable(SDPService service) {
        return service.getDbHandler().getAssetMappings(productName(service));
    }

    public HashMap getCIIDVsMOIDMap(SDPService service) {
        return service.getDbHandler().getCIIDVsMOIDMap(productName(service));
    }

    /**
     * The integration id is the caller's, not read from the settings.
     */
    public List getSyncedNonMODevicesForTPI(long tpiid, SDPService service) {
        return service.getDbHandler().getSyncedNonMODevicesForTPI(tpiid);
    }

    public void addL2DeviceMapping(long tpiid, String ciid, String name, SDPService service) {
        service.getDbHandler().addL2DeviceMapping(tpiid, ciid, name);
    }

    public HashMap getALLNonMODeviceCIID(long tpiid, SDPService service) {
        return service.getDbHandler().getALLNonMODeviceCIID(tpiid);
    }

    public HashMap getCIIDVsL2Name(long tpiid, SDPService service) {
        return service.getDbHandler().getCIIDVsL2Name(tpiid);
    }

    public void deleteNonMODeviceFromTable(long tpiid, String deviceName, SDPService service) {
        service.getDbHandler().deleteNonMODeviceFromTable(tpiid, deviceName);
    }

    public List getTPIRelationshipData(Long tpiid, String source, SDPService service) {
        return service.getDbHandler().getTPIRelationshipData(tpiid, source);
    }

    public long getRelationshipID(Long tpiid, String parent, String child, SDPService service) {
        return service.getDbHandler().getRelationshipID(tpiid, parent, child);
    }

    public void addTPIRelationshipMapping(long tpiid, Long rel_id, String parent, String child, String type, long updatedTime, boolean isInverse, String source, SDPService service) {
        service.getDbHandler().addTPIRelationshipMapping(tpiid, rel_id, parent, child, type, updatedTime, isInverse, source);
    }

    /**
     * The relationships of the device in this service's integration.
     */
    public ArrayList getAllRelIDforDevice(String deviceDetail, SDPService service) {
        // The settings must be non-null here, since their id is read without a check.
        return service.getDbHandler().getAllRelIDforDevice(service.getTpiSettings().getId(), deviceDetail);
    }

    public ArrayList getAllRelIDforDeviceWithUplink(String moid, SDPService service) {
        return service.getDbHandler().getAllRelIDforDeviceWithUplink(service.getTpiSettings().getId(), moid);
    }

    /**
     * Deletes by relationship id alone.
     */
    public void deleteSyncFromTable(String relID, SDPService service) {
        service.getDbHandler().deleteSyncFromTable(relID);
    }
}
