/*
 * Parses a status and keeps its id and its category's id as Long values, then writes them back
 * flat.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.jira;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * An issue status with the id of its category (2 new, 4 in progress, 3 done).
 */
public class JiraStatusResponse implements TPIModelInterface {

    private Long statusId;
    private String statusName;
    private Long statusCategory_id;

    public JiraStatusResponse() {
    }

    public JiraStatusResponse(JSONObject o) {
        // The id may arrive as a JSON string or a number; going through toString and Long.valueOf
        // accepts both. For example, "10001" and 10001 both give 10001L, while a non-numeric value
        // throws NumberFormatException.
        this.statusId = o.has("id") ? Long.valueOf(o.get("id").toString()) : null;
        this.statusName = o.optString("name", null);
        JSONObject category = o.optJSONObject("statusCategory");
        this.statusCategory_id = category != null && category.has("id") ? Long.valueOf(category.get("id").toString()) : null;
    }

    public Long getStatusId() {
        return statusId;
    }

    public String getStatusName() {
        return statusName;
    }

    public Long getStatusCategory_id() {
        return statusCategory_id;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        object.put("id", statusId);
        object.put("name", statusName);
        // The category is written as the bare id under "statusCategory", not as the nested object
        // it was read from.
        object.put("statusCategory", statusCategory_id);
        return object;
    }
}
