/*
 * Holds a request category read from a service desk record and writes it back as an id and name
 * pair.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.sdpod;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * A request category.
 */
public class SDPODCategory implements TPIModelInterface {

    private String id;
    private String name;

    public SDPODCategory() {
    }

    public SDPODCategory(JSONObject o) {
        // A numeric id such as 12 is kept as the text "12", so ids compare as strings whatever
        // JSON type the record used.
        this.id = o.has("id") ? o.get("id").toString() : null;
        this.name = o.optString("name", null);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        // org.json drops a key whose value is null, so a category with no id or no name is written
        // without that key.
        object.put("id", id);
        object.put("name", name);
        return object;
    }
}
