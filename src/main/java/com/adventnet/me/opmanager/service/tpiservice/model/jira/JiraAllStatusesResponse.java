/*
 * Reads an issue type's "name" and its "statuses" array, turns each entry into a
 * JiraStatusResponse, and writes both back out, the statuses through TPIModelList.toJSONArray.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.jira;

import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The statuses that issues of one type can have in a project.
 */
public class JiraAllStatusesResponse implements TPIModelInterface {

    private String issueName;
    private TPIModelList<JiraStatusResponse> statusDetails;

    public JiraAllStatusesResponse(JSONObject o) {
        this.issueName = o.optString("name", null);
        // The list is created before parsing, so it is never null: a missing or non-array
        // "statuses" leaves it empty, and the output then holds "statuses": [].
        this.statusDetails = new TPIModelList<JiraStatusResponse>();
        JSONArray statuses = o.optJSONArray("statuses");
        if (statuses != null) {
            for (int i = 0; i < statuses.length(); i++) {
                // getJSONObject throws a JSONException for an entry that is not an object, which
                // ends the constructor.
                statusDetails.add(new JiraStatusResponse(statuses.getJSONObject(i)));
            }
        }
    }

    public String getIssueName() {
        return issueName;
    }

    public TPIModelList<JiraStatusResponse> getStatusDetails() {
        return statusDetails;
    }

    @Override
    public JSONObject toJSONObject() throws TPIException {
        JSONObject object = new JSONObject();
        object.put("name", issueName);
        object.put("statuses", statusDetails.toJSONArray());
        return object;
    }
}
