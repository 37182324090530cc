/*
 * Wraps one priority choice as a label and a value read from JSON. toJSONObject hands both back
 * under the same keys.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * An incident priority choice.
 */
public class ServiceNowPriority implements TPIModelInterface {

    private String label;
    private String value;

    /**
     * A missing "label" or "value" is stored as null. It is then left out of toJSONObject, because
     * putting null removes the key.
     */
    public ServiceNowPriority(JSONObject o) {
        this.label = o.optString("label", null);
        this.value = o.optString("value", null);
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        object.put("label", label);
        object.put("value", value);
        return object;
    }
}
