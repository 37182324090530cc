/*
 * Passes each CMDB sync call of the service desk straight to the store that service.getDbHandler()
 * returns, adding only the key the data is filed under. Device and CI type lookups are keyed by
 * productName(), while layer 2 devices and relationships are keyed by an integration id. That id
 * comes from the caller, except in the two relationship-by-device lookups, which read it from the
 * service's settings. Callers share one instance through getInstance().
 */
package com.adventnet.me.opmanager.service.tpiservice.dao;

import com.adventnet.me.opmanager.service.tpiservice.service.SDPODService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Store access of the ServiceDesk Plus Cloud CMDB sync: device to CI mappings, CI types,
 * layer 2 devices and relationships. It hands each call to the product store of the
 * given service, for the integration id of that service's settings.
 */
public class SDPCloudDao {

    /**
     * Built on first use by getInstance() and then reused for every call.
     */
    private static SDPCloudDao handle = null;

    /**
     * The first check skips the lock once the instance exists.
     */
    public static SDPCloudDao getInstance() {
        if (handle == null) {
            synchronized (SDPCloudDao.class) {
                // The second check, under the lock, keeps two threads that both saw null from
                // building two instances.
                handle = (handle == null) ? new SDPCloudDao() : handle;
            }
        }
        return handle;
    }

    /**
     * Uses the settings' product name when the settings and that name are both non-null, and the
     * service's product identifier otherwise. For example, a service with no settings yet files
     * its mappings under its identifier.
     */
    private static String productName(SDPODService service) {
        return service.getTpiSettings() != null && service.getTpiSettings().getProductName() != null ? service.getTpiSettings().getProductName() : service.getProductIdentifier();
    }

    /**
     * Device MO id (as text) to CI id.
     */
    public HashMap getMOIDVsCIID(SDPODService service) {
        return service.getDbHandler().getAssetMappings(productName(service));
    }

    /**
     * Static, unlike its neighbours, so it can record a mapping without getInstance().
     */
    public static void addAssetDetailinDB(Long moid, Long ciid, SDPODService service) {
        service.getDbHandler().addAssetMapping(productName(service), moid, ciid);
    }

    public String getCITypeID(String category, SDPODService service) {
        return service.getDbHandler().getCITypeID(productName(service), category);
    }

    public String getCIApiName(String category, SDPODService service) {
        return service.getDbHandler().getCIApiName(productName(service), category);
    }

    public HashMap getCIIDVsMOIDMap(SDPODService service) {
        return service.getDbHandler().getCIIDVsMOIDMap(productName(service));
    }

    /**
     * Takes the integration id from the caller, not from the service's settings; the same holds
     * for each tpiid method below.
     */
    public List getSyncedNonMODevicesForTPI(long tpiid, SDPODService service) {
        return service.getDbHandler().getSyncedNonMODevicesForTPI(tpiid);
    }

    public void addL2DeviceMapping(long tpiid, String ciid, String name, SDPODService service) {
        service.getDbHandler().addL2DeviceMapping(tpiid, ciid, name);
    }

    public HashMap getALLNonMODeviceCIID(long tpiid, SDPODService service) {
        return service.getDbHandler().getALLNonMODeviceCIID(tpiid);
    }

    public HashMap getCIIDVsL2Name(long tpiid, SDPODService service) {
        return service.getDbHandler().getCIIDVsL2Name(tpiid);
    }

    public void deleteNonMODeviceFromTable(long tpiid, String deviceName, SDPODService service) {
        service.getDbHandler().deleteNonMODeviceFromTable(tpiid, deviceName);
    }

    public List getTPIRelationshipData(Long tpiid, String source, SDPODService service) {
        return service.getDbHandler().getTPIRelationshipData(tpiid, source);
    }

    public long getRelationshipID(Long tpiid, String parent, String child, SDPODService service) {
        return service.getDbHandler().getRelationshipID(tpiid, parent, child);
    }

    public void addTPIRelationshipMapping(long tpiid, Long rel_id, String parent, String child, String type, long updatedTime, boolean isInverse, String source, SDPODService service) {
        service.getDbHandler().addTPIRelationshipMapping(tpiid, rel_id, parent, child, type, updatedTime, isInverse, source);
    }

    /**
     * The relationships of the device in this service's integration.
     */
    public ArrayList getAllRelIDforDevice(String deviceDetail, SDPODService service) {
        // Unlike productName(), this reads the settings without a null check, so the service must
        // already have settings.
        return service.getDbHandler().getAllRelIDforDevice(service.getTpiSettings().getId(), deviceDetail);
    }

    public ArrayList getAllRelIDforDeviceWithUplink(String moid, SDPODService service) {
        return service.getDbHandler().getAllRelIDforDeviceWithUplink(service.getTpiSettings().getId(), moid);
    }

    /**
     * Rows are removed by relationship id alone, with no integration id.
     */
    public void deleteSyncFromTable(String relID, SDPODService service) {
        service.getDbHandler().deleteSyncFromTable(relID);
    }
}
