package com.adventnet.me.opmanager.service.tpiservice.model.jira;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * An issue as Jira identifies it; the id is null for an issue that Jira does not have.
 */
public class JiraIssueResponse implements TPIModelInterface {

    private String id;
    private String key;

    /**
     * The empty form keeps a null id and key, which is how an issue that Jira does not have is
     * represented.
     */
    public JiraIssueResponse() {
    }

    public JiraIssueResponse(JSONObject o) {
        this.id = o.optString("id", null);
        this.key = o.optString("key", null);
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    @Override
    public JSONObject toJSONObject() {
        // Null members are left out, because put with null removes the key.
        JSONObject object = new JSONObject();
        object.put("id", id);
        object.put("key", key);
        return object;
    }
}
