/*
 * Holds an assignable user as a display name and a sys_id, both passed in directly rather than
 * parsed. toJSONObject returns them under "name" and "sys_id".
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * A user that incidents can be assigned to.
 */
public class ServiceNowTechnician implements TPIModelInterface {

    private String name;
    private String sys_id;

    public ServiceNowTechnician(String name, String sys_id) {
        this.name = name;
        this.sys_id = sys_id;
    }

    public String getName() {
        return name;
    }

    public String getSys_id() {
        return sys_id;
    }

    @Override
    public JSONObject toJSONObject() {
        // A null name or sys_id is left out of the result, because org.json removes a key that is
        // put with null.
        JSONObject object = new JSONObject();
        object.put("name", name);
        object.put("sys_id", sys_id);
        return object;
    }
}
