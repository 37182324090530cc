/*
 * Holds a configuration item read from a table record by name and sys_id; it has no setters, so
 * its values can only come from a record.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * A configuration item, by name and sys_id.
 */
public class ServiceNowItem implements TPIModelInterface {

    private String name;
    private String sys_id;

    public ServiceNowItem(JSONObject o) {
        // A column that is missing or JSON null leaves the field null.
        this.name = o.optString("name", null);
        this.sys_id = o.optString("sys_id", null);
    }

    public String getName() {
        return name;
    }

    public String getSys_id() {
        return sys_id;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        // org.json drops null values, so a null name or sys_id is left out of the output.
        object.put("name", name);
        object.put("sys_id", sys_id);
        return object;
    }
}
