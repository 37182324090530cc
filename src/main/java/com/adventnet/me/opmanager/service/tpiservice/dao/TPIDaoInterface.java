package com.adventnet.me.opmanager.service.tpiservice.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The hosting product's store for what the CMDB integrations sync: which CI each device became
 * (per product), the non-managed (layer 2) devices created as CIs, and the relationships synced
 * between them. Relationship rows are tagged by source ("LAYER2" or "UPLINK").
 */
public interface TPIDaoInterface {

    /** Device MO id (as text) to CI id of the product. */
    HashMap getAssetMappings(String productName);

    /** CI id to device MO id, both as text, of the product. */
    HashMap getCIIDVsMOIDMap(String productName);

    /**
     * A new row ties the device to the CI under that product's name.
     */
    void addAssetMapping(String productName, Long moid, Long ciid);

    /** CMDB CI type id of an OPM category, "" when none is stored. */
    String getCITypeID(String productName, String category);

    /** CMDB API name of the CI type of an OPM category, "" when none is stored. */
    String getCIApiName(String productName, String category);

    /**
     * Only layer 2 devices already synced for this integration are returned.
     */
    List getSyncedNonMODevicesForTPI(long tpiID);

    void addL2DeviceMapping(long tpiid, String ciid, String name);

    /** Layer 2 device name to CI id. */
    HashMap getALLNonMODeviceCIID(long tpiid);

    /** CI id to layer 2 device name. */
    HashMap getCIIDVsL2Name(long tpiid);

    void deleteNonMODeviceFromTable(long tpiid, String deviceName);

    /**
     * Source is the tag stored with the row, "LAYER2" or "UPLINK".
     */
    List getTPIRelationshipData(Long tpiid, String source);

    long getRelationshipID(Long tpiid, String parent, String child);

    /**
     * isInverse and source are stored with the row as given. The same parent and child can carry a
     * different source.
     */
    void addTPIRelationshipMapping(long tpiid, Long rel_id, String parent, String child, String type, long updatedTime, boolean isInverse, String source);

    /** Relationships in which the device is parent or child, as REL_ID, PARENT_DEVICE, CHILD_DEVICE maps. */
    ArrayList getAllRelIDforDevice(long tpiid, String deviceDetail);

    /** The uplink relationships in which the device is the child, as REL_ID, PARENT_DEVICE, CHILD_DEVICE maps. */
    ArrayList getAllRelIDforDeviceWithUplink(long tpiid, String moid);

    /**
     * The relationship id is passed as text, not as a number.
     */
    void deleteSyncFromTable(String relID);
}
