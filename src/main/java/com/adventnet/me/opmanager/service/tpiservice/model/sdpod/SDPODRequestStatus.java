/*
 * Holds a request status read from a service desk record and writes back its id, name and internal
 * name.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.sdpod;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * A request status: its id, name and internal name (e.g. "Open", "Closed").
 */
public class SDPODRequestStatus implements TPIModelInterface {

    private String id;
    private String name;
    private String internalName;

    public SDPODRequestStatus(JSONObject o) {
        // The id is kept as text, so a numeric 2 becomes "2".
        this.id = o.has("id") ? o.get("id").toString() : null;
        this.name = o.optString("name", null);
        // internal_name falls back to name and then to ""; {"id":2,"name":"Open"} with no
        // internal_name gives internalName "Open".
        this.internalName = o.optString("internal_name", this.name != null ? this.name : "");
    }

    public String getId() {
        return id;
    }

    public String getInternalName() {
        return internalName;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        object.put("id", id);
        object.put("name", name);
        object.put("internal_name", internalName);
        return object;
    }
}
