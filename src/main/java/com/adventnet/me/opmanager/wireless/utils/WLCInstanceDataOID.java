package com.adventnet.me.opmanager.wireless.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The OID walked to find the instances (access points, clients, SSIDs, rogue APs) of a controller,
 * the filter the walked value must pass, and the index OIDs that make up an instance with the
 * number of sub-identifiers each takes.
 */
public class WLCInstanceDataOID {

    private String oid = "";
    private String filterResult = "";
    /**
     * Insertion order is the order getOIDArray hands the instance's sub-identifiers to the index
     * OIDs.
     */
    private Map<String, String> indexOIDs = new LinkedHashMap<String, String>();

    public String getOID() {
        return oid;
    }

    public void setOID(String oid) {
        this.oid = oid == null ? "" : oid.trim();
    }

    /** Empty: every instance; "=1", "!=1", "CONNECTEDWLCIP" or "=AP_MACADDRESS" as the walks read it. */
    public String getFilterResult() {
        return filterResult;
    }

    public void setFilterResult(String filterResult) {
        this.filterResult = filterResult == null ? "" : filterResult;
    }

    /** Index OID to the number of sub-identifiers of the instance it takes, in instance order. */
    public Map<String, String> getIndexOIDs() {
        return indexOIDs;
    }

    public void putIndexOids(String indexOID, String instanceLength) {
        // A null key or length is stored as empty. Putting an index OID again replaces its length
        // but keeps its first position. An empty or non-numeric length makes getOIDArray give it
        // the rest of the instance.
        indexOIDs.put(indexOID == null ? "" : indexOID.trim(), instanceLength == null ? "" : instanceLength.trim());
    }

    @Override
    public String toString() {
        return oid + " filter=" + filterResult + " index=" + indexOIDs;
    }
}
