/*
 * Gathers role names from sys_user_has_role records into a list of Roles, skipping records that
 * lack the name. toJSONObject flattens the list into {"roles":[...]}, keeping the same order as
 * the input records.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The roles of a ServiceNow user (records of sys_user_has_role).
 */
public class ServiceNowUserRoles implements TPIModelInterface {

    /**
     * Returned as is by getRoles, so callers share and can modify this list.
     */
    private final List<Roles> roles = new ArrayList<Roles>();

    /**
     * From the records of sys_user_has_role with the "role.name" field.
     */
    public ServiceNowUserRoles(JSONArray records) {
        // An empty array gives an empty list and {"roles":[]}.
        for (int i = 0; i < records.length(); i++) {
            // "role.name" is read as one literal key, not as a nested path. A record holding only
            // {"role":{"name":...}} therefore gives null and is skipped.
            String name = records.getJSONObject(i).optString("role.name", null);
            if (name != null) {
                roles.add(new Roles(name));
            }
        }
    }

    public List<Roles> getRoles() {
        return roles;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONArray array = new JSONArray();
        for (Roles role : roles) {
            // For example, roles admin and itil give {"roles":["admin","itil"]}.
            array.put(role.getRoleName());
        }
        JSONObject object = new JSONObject();
        object.put("roles", array);
        return object;
    }

    /**
     * Holds just the role name. It is immutable once built.
     */
    public static class Roles {

        private final String roleName;

        public Roles(String roleName) {
            this.roleName = roleName;
        }

        public String getRoleName() {
            return roleName;
        }
    }
}
