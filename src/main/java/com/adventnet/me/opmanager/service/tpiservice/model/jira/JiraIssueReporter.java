/*
 * Wraps a reporter's user name as {"name": ...} for an issue's fields.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.jira;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * The user reporting an issue, by user name.
 */
public class JiraIssueReporter implements TPIModelInterface {

    private String name;

    public JiraIssueReporter() {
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
