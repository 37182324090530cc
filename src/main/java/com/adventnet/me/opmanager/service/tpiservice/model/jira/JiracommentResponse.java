/*
 * Keeps the id and body of a Jira comment. A missing value is null, and its key is then left out
 * of toJSONObject's output; only the id can be read back through a getter.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.jira;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * A comment added to an issue.
 */
public class JiracommentResponse implements TPIModelInterface {

    private String id;
    private String body;

    public JiracommentResponse(JSONObject o) {
        this.id = o.optString("id", null);
        this.body = o.optString("body", null);
    }

    public String getId() {
        return id;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        object.put("id", id);
        object.put("body", body);
        return object;
    }
}
