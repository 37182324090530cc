/*
 * Reads a service desk's id and project key from Jira's JSON. The id is kept in servicedeskId but
 * written back as "id".
 */
package com.adventnet.me.opmanager.service.tpiservice.model.jira;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * A service desk and the key of its project.
 */
public class JiraServiceDesksResponse implements TPIModelInterface {

    private String servicedeskId;
    private String projectKey;

    public JiraServiceDesksResponse(JSONObject o) {
        this.servicedeskId = o.optString("id", null);
        // The project key defaults to "" rather than null, so "projectKey" is always written,
        // while "id" is dropped when it was missing.
        this.projectKey = o.optString("projectKey", "");
    }

    public String getServicedeskId() {
        return servicedeskId;
    }

    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        object.put("id", servicedeskId);
        object.put("projectKey", projectKey);
        return object;
    }
}
