/*
 * Holds a probe's site id, site name and an optional display name, and renders them as JSON.
 * Identity is the site id alone, so probes with the same id but different names are equal and hash
 * alike in sets and maps.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.model.opmmsp;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * A probe (site) of a customer, by its id; probes with the same id are the same probe.
 */
public class OPMMSPProbe implements TPIModelInterface {

    private long siteId;
    private String siteName;
    private String displayName;

    /**
     * Unboxes the Long, so a null id throws NullPointerException. The site name stays null.
     */
    public OPMMSPProbe(Long siteId) {
        this.siteId = siteId;
    }

    public OPMMSPProbe(long siteId, String siteName) {
        this.siteId = siteId;
        this.siteName = siteName;
    }

    public long getSiteId() {
        return siteId;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        object.put("probeId", siteId);
        object.put("probeName", siteName);
        // Falls back to the site name when no display name was set.
        object.put("displayName", displayName != null ? displayName : siteName);
        return object;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof OPMMSPProbe && ((OPMMSPProbe) obj).siteId == siteId;
    }

    @Override
    public int hashCode() {
        // Hashes only siteId, consistent with equals.
        return Long.hashCode(siteId);
    }
}
