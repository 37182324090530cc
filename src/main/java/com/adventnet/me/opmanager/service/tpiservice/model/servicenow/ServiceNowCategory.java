/*
 * Holds an incident category choice read from a label/value record; its id starts equal to the
 * value and setID can replace it.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * An incident category choice (label and value); the id is the value whose subcategories are asked for.
 */
public class ServiceNowCategory implements TPIModelInterface {

    private String id;
    private String label;
    private String value;

    public ServiceNowCategory() {
    }

    public ServiceNowCategory(JSONObject o) {
        this.label = o.optString("label", null);
        this.value = o.optString("value", null);
        // {"label":"Network","value":"network"} gives id "network".
        this.id = this.value;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public void setID(String id) {
        this.id = id;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        // Only label and value are written, so an id changed through setID does not appear in the
        // output.
        object.put("label", label);
        object.put("value", value);
        return object;
    }
}
