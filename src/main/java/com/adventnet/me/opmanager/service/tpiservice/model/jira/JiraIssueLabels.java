/*
 * Carries an issue's label array and wraps it under "labels".
 */
package com.adventnet.me.opmanager.service.tpiservice.model.jira;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The labels of an issue.
 */
public class JiraIssueLabels implements TPIModelInterface {

    private JSONArray labels;

    public JiraIssueLabels() {
    }

    public JSONArray getLabels() {
        return labels;
    }

    public void setLabels(JSONArray labels) {
        this.labels = labels;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        // A missing array is written as [], so the "labels" key is always present. The array
        // written is the one the caller set, not a copy.
        object.put("labels", labels != null ? labels : new JSONArray());
        return object;
    }
}
