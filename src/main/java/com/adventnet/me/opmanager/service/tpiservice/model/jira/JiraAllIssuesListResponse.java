/*
 * Keeps the id and name read from one JSON object and writes them back under the same keys.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.jira;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * An issue type that a project can create.
 */
public class JiraAllIssuesListResponse implements TPIModelInterface {

    private String id;
    private String name;

    public JiraAllIssuesListResponse(JSONObject o) {
        // A missing key gives null, and put with a null value drops the key, so an absent id or
        // name stays absent in the output.
        this.id = o.optString("id", null);
        this.name = o.optString("name", null);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        object.put("id", id);
        object.put("name", name);
        return object;
    }
}
