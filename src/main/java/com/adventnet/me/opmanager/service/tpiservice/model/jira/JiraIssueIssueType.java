/*
 * Wraps an issue type name as {"name": ...} for an issue's fields.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.jira;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * The type of an issue, by name.
 */
public class JiraIssueIssueType implements TPIModelInterface {

    private String name;

    public JiraIssueIssueType() {
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        // With no name set, the result is an empty object rather than one that holds a null.
        if (name != null) {
            object.put("name", name);
        }
        return object;
    }
}
