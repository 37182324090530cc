/*
 * Writes the assignee as {"name": ...} for an issue's "assignee" field.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.jira;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * The user an issue is assigned to, by user name.
 */
public class JiraIssueAssignee implements TPIModelInterface {

    private String name;

    public JiraIssueAssignee() {
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        // With no name set, the result is an empty object {} rather than one holding a null name.
        if (name != null) {
            object.put("name", name);
        }
        return object;
    }
}
