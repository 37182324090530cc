/*
 * Parses one available transition of an issue, keeping the transition id and the target status
 * with its category. It serializes as the request body that asks Jira to perform that transition.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.jira;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * A transition of an issue: its id, the status it leads to and that status's category.
 */
public class JiraTransitionsResponse implements TPIModelInterface {

    private Long transitionID;
    private Long statusID;
    private Long statusCategory_id;

    public JiraTransitionsResponse() {
    }

    public JiraTransitionsResponse(JSONObject o) {
        // Parsed the same way as a status id: string or number ids both become a Long, and
        // anything non-numeric throws NumberFormatException.
        this.transitionID = o.has("id") ? Long.valueOf(o.get("id").toString()) : null;
        JSONObject to = o.optJSONObject("to");
        // Without a "to" object, the status id and the category id both stay null.
        if (to != null) {
            this.statusID = to.has("id") ? Long.valueOf(to.get("id").toString()) : null;
            JSONObject category = to.optJSONObject("statusCategory");
            this.statusCategory_id = category != null && category.has("id") ? Long.valueOf(category.get("id").toString()) : null;
        }
    }

    public Long getTransitionID() {
        return transitionID;
    }

    public Long getStatusID() {
        return statusID;
    }

    public Long getStatusCategory_id() {
        return statusCategory_id;
    }

    public void setTransitionID(Long transitionID) {
        this.transitionID = transitionID;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        JSONObject transition = new JSONObject();
        // Only the transition id is sent, as a string inside {"transition":{"id":...}}; e.g. 31L
        // becomes {"transition":{"id":"31"}}. The status fields are never written.
        transition.put("id", String.valueOf(transitionID));
        object.put("transition", transition);
        return object;
    }
}
