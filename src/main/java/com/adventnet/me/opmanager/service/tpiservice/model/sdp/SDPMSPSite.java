/*
 * Holds a site's id and name as given and writes them under "siteId" and "siteName".
 */
package com.adventnet.me.opmanager.service.tpiservice.model.sdp;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * A site of an account of the MSP service desk.
 */
public class SDPMSPSite implements TPIModelInterface {

    private Long siteId;
    private String siteName;

    public SDPMSPSite(Long siteId, String siteName) {
        this.siteId = siteId;
        this.siteName = siteName;
    }

    public Long getSiteId() {
        return siteId;
    }

    public String getSiteName() {
        return siteName;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        // A null id or name leaves its key out of the object, because org.json's put removes the
        // key when given null.
        object.put("siteId", siteId);
        object.put("siteName", siteName);
        return object;
    }
}
