package com.adventnet.me.opmanager.service.tpiservice.relationship;

import java.util.HashMap;

/**
 * What a relationship sync needs to know about the CIs of one integration: relationship type
 * names and ids (both directions), device IP or name to CI id, MO id to CI id, and CI id to the
 * stored device detail.
 */
public class RelationshipDataStore {

    private HashMap relatiosnhipTypeMap;
    private HashMap deviceIP_vs_ciid;
    private HashMap moid_vs_ciid;
    private HashMap ciid_vs_DeviceDetails;

    /**
     * Starts with four empty maps.
     */
    public RelationshipDataStore() {
        this(new HashMap(), new HashMap(), new HashMap(), new HashMap());
    }

    public RelationshipDataStore(HashMap relatiosnhipTypeMap, HashMap deviceIP_vs_ciid, HashMap moid_vs_ciid, HashMap ciid_vs_DeviceDetails) {
        // A null map is replaced by an empty one, so no getter returns null. The given maps are
        // held, not copied. Changes by the caller or through the getters are seen by every holder
        // of this store.
        this.relatiosnhipTypeMap = relatiosnhipTypeMap != null ? relatiosnhipTypeMap : new HashMap();
        this.deviceIP_vs_ciid = deviceIP_vs_ciid != null ? deviceIP_vs_ciid : new HashMap();
        this.moid_vs_ciid = moid_vs_ciid != null ? moid_vs_ciid : new HashMap();
        this.ciid_vs_DeviceDetails = ciid_vs_DeviceDetails != null ? ciid_vs_DeviceDetails : new HashMap();
    }

    public HashMap getRelatiosnhipTypeMap() {
        return relatiosnhipTypeMap;
    }

    public HashMap getDeviceIP_vs_ciid() {
        return deviceIP_vs_ciid;
    }

    public HashMap getMoid_vs_ciid() {
        return moid_vs_ciid;
    }

    public HashMap getCiid_vs_DeviceDetails() {
        return ciid_vs_DeviceDetails;
    }
}
