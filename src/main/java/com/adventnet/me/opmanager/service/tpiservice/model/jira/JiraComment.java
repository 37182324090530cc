/*
 * Holds an issue id, an alarm severity and a comment text; only the text reaches the JSON, as
 * "body", so the id and severity serve only callers that read them through the getters.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.jira;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * A comment for the issue of an alarm, with the alarm's severity that decides the status change.
 */
public class JiraComment implements TPIModelInterface {

    private Long issueid;
    private String alarmSeverity;
    private String description;

    public JiraComment() {
    }

    public Long getIssueid() {
        return issueid;
    }

    public String getAlarmSeverity() {
        return alarmSeverity;
    }

    public String getDescription() {
        return description;
    }

    public void setIssueid(Long issueid) {
        this.issueid = issueid;
    }

    public void setAlarmSeverity(String alarmSeverity) {
        this.alarmSeverity = alarmSeverity;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        // A null description is sent as an empty body, e.g. {"body": ""}, rather than leaving the
        // key out.
        object.put("body", description != null ? description : "");
        return object;
    }
}
