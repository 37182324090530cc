/*
 * Wraps a request field value given by name, such as a category or priority, in the {"name": ...}
 * form.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.sdpod;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * A request field given by name (category, site, technician, priority...).
 */
public class SDPODRequestDetails implements TPIModelInterface {

    private String name;

    public SDPODRequestDetails(String name) {
        this.name = name;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        // A null name is dropped by org.json, which gives {}.
        object.put("name", name);
        return object;
    }
}
