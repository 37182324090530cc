/*
 * Carries a request's organization ids in the caller's array and wraps them under "organizations".
 */
package com.adventnet.me.opmanager.service.tpiservice.model.jira;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The service desk organizations of a request, by id.
 */
public class JiraIssueOrganization implements TPIModelInterface {

    private JSONArray organizationArray;

    public JiraIssueOrganization() {
    }

    public JSONArray getOrganizationArray() {
        return organizationArray;
    }

    public void setOrganizationArray(JSONArray organizationArray) {
        this.organizationArray = organizationArray;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        // When setOrganizationArray was never called, an empty array is written, so the
        // "organizations" key is present in every output.
        object.put("organizations", organizationArray != null ? organizationArray : new JSONArray());
        return object;
    }
}
