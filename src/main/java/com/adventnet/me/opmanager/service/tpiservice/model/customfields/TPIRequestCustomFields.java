package com.adventnet.me.opmanager.service.tpiservice.model.customfields;

import com.adventnet.me.opmanager.service.tpiservice.constants.Integration;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A custom field of the tickets of an integration (e.g. a "u_" column of ServiceNow incidents):
 * the column name, its label and type, and the value a notification profile gives it (which may
 * hold alarm variables).
 */
public class TPIRequestCustomFields implements TPIModelInterface, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Kept with the field but not written out by toJSONObject.
     */
    private Integration integration;
    private String name;
    private String label;
    private String type;
    private String value;

    public TPIRequestCustomFields(String name, String label, String type, String value, Integration integration) {
        this.name = name;
        this.label = label;
        this.type = type;
        this.value = value;
        this.integration = integration;
    }

    /**
     * From the UI's JSON: "name" (or "fieldName"), "label", "type" and "value".
     */
    public TPIRequestCustomFields(JSONObject object, Integration integration) {
        // A key that is missing or JSON null takes its default: name falls back to "fieldName" and
        // then null, the type to "string" and the value to "".
        this(object.optString("name", object.optString("fieldName", null)), object.optString("label", null), object.optString("type", "string"), object.optString("value", ""), integration);
    }

    public Integration getIntegration() {
        return integration;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        object.put("name", name);
        object.put("label", label);
        object.put("type", type);
        // A null value is written as "" so the JSON always has it. A null name, label or type
        // leaves that key out, because org.json's put drops null values.
        object.put("value", value != null ? value : "");
        return object;
    }
}
