/*
 * Wraps a configuration item id in the object that links it to a request.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.sdpod;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * A configuration item linked to a request, by id.
 */
public class SDPODRequestConfigItem implements TPIModelInterface {

    private Long id;

    public SDPODRequestConfigItem(Long id) {
        this.id = id;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        // A null id leaves the key out and gives {}; id 42 gives {"id":42} as a number.
        object.put("id", id);
        return object;
    }
}
