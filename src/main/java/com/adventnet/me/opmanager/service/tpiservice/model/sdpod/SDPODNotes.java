/*
 * Carries a note for a request together with three visibility and notification flags, all fixed at
 * construction.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.sdpod;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * A note added to a request.
 */
public class SDPODNotes implements TPIModelInterface {

    private String description;
    private boolean showToRequester;
    private boolean notifyTechnician;
    private boolean markFirstResponse;

    public SDPODNotes(String description, boolean showToRequester, boolean notifyTechnician, boolean markFirstResponse) {
        this.description = description;
        this.showToRequester = showToRequester;
        this.notifyTechnician = notifyTechnician;
        this.markFirstResponse = markFirstResponse;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        // A null description is sent as an empty string, so the key is always present.
        object.put("description", description != null ? description : "");
        // All three flags are written each time, false included; new SDPODNotes("x", false, true,
        // false) gives show_to_requester false, notify_technician true and mark_first_response
        // false.
        object.put("show_to_requester", showToRequester);
        object.put("notify_technician", notifyTechnician);
        object.put("mark_first_response", markFirstResponse);
        return object;
    }
}
