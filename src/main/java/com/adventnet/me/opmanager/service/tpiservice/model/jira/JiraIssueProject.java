/*
 * Wraps a project key as {"key": ...} for an issue's fields.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.jira;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * The project of an issue, by key.
 */
public class JiraIssueProject implements TPIModelInterface {

    private String key;

    public JiraIssueProject() {
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        // With no key set, the result is {} rather than an object that holds a null key.
        if (key != null) {
            object.put("key", key);
        }
        return object;
    }
}
