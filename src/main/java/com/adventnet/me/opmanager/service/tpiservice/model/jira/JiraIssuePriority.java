/*
 * Wraps a priority name as {"name": ...} for an issue's fields.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.jira;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * The priority of an issue, by name.
 */
public class JiraIssuePriority implements TPIModelInterface {

    private String name;

    public JiraIssuePriority() {
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        // With no name set, the result is {} rather than an object that holds a null name.
        if (name != null) {
            object.put("name", name);
        }
        return object;
    }
}
