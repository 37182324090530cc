/*
 * Reads a user from Jira's JSON and falls back from field to field, so the key and display name
 * are filled whenever some name can be found.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.jira;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * A Jira user: the user key and the user name (the name an issue field takes).
 */
public class JiraUsersResponse implements TPIModelInterface {

    private String key;
    private String name;
    private String displayName;

    public JiraUsersResponse(JSONObject o) {
        // The name falls back to "accountId"; the key and display name then fall back to the name.
        // For example, {"accountId":"u1"} gives name, key and display name all "u1". The name must
        // be assigned first because the two lines below use it as their default.
        this.name = o.optString("name", o.optString("accountId", null));
        this.key = o.optString("key", this.name);
        this.displayName = o.optString("displayName", this.name);
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        object.put("key", key);
        object.put("name", name);
        object.put("displayName", displayName);
        return object;
    }
}
