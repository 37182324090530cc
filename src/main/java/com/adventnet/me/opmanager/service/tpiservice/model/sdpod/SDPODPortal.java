/*
 * Reads a portal entry from either of two record shapes and always writes it back in the
 * portal_url/display_name/state shape.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.sdpod;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * A portal (service desk instance) of the account: its URL name, shown name and state ("LIVE" or not).
 */
public class SDPODPortal implements TPIModelInterface {

    private String portalName;
    private String portalDisplayName;
    private String portalType;

    public SDPODPortal(JSONObject o) {
        // Prefers portal_url, then name, then ""; the record {"name":"desk1"} gives portalName
        // "desk1".
        this.portalName = o.optString("portal_url", o.optString("name", ""));
        // The display name defaults to the portal name, so the record above also shows as "desk1".
        this.portalDisplayName = o.optString("display_name", this.portalName);
        // The state comes from state, else type, else "", so portalType can hold either field.
        this.portalType = o.optString("state", o.optString("type", ""));
    }

    public String getPortalName() {
        return portalName;
    }

    public String getPortalDisplayName() {
        return portalDisplayName;
    }

    public String getPortalType() {
        return portalType;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        // A portal read from the name/type shape is written out under portal_url and state.
        object.put("portal_url", portalName);
        object.put("display_name", portalDisplayName);
        object.put("state", portalType);
        return object;
    }
}
