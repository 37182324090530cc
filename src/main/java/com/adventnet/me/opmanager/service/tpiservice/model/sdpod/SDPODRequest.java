package com.adventnet.me.opmanager.service.tpiservice.model.sdpod;

import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A request of the cloud service desk, raised for an alarm (its entity and create time stay on
 * this side and key the ticket mapping): subject, description, requester, the request fields
 * given by name, the status, the linked CI and the note to add.
 */
public class SDPODRequest implements TPIModelInterface {

    private String id;
    private String subject;
    private String description;
    private String requester;
    /**
     * entity and createTime stay on this side; toJSONObject never writes them. The same holds for
     * productName and notes.
     */
    private String entity;
    private String createTime;
    private String productName;
    /**
     * Starts empty, so toJSONObject can always iterate it.
     */
    private Map<String, Object> requestDetails = new HashMap<String, Object>();
    private SDPODRequestConfigItem ci;
    private SDPODNotes notes;
    private String statusId;
    private boolean statusChanged;

    public SDPODRequest() {
    }

    public SDPODRequest(String subject, String description, String requester, String entity, String createTime, String productName, Map<String, Object> requestDetails, SDPODRequestConfigItem ci) {
        this.subject = subject;
        this.description = description;
        this.requester = requester;
        this.entity = entity;
        this.createTime = createTime;
        this.productName = productName;
        // A null map keeps the empty default. A given map is held, not copied, so later changes by
        // the caller show up in the JSON.
        if (requestDetails != null) {
            this.requestDetails = requestDetails;
        }
        this.ci = ci;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public String getEntity() {
        return entity;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCi(SDPODRequestConfigItem ci) {
        this.ci = ci;
    }

    public SDPODNotes getNotes() {
        return notes;
    }

    public void setNotes(SDPODNotes notes) {
        this.notes = notes;
    }

    public String getStatusId() {
        return statusId;
    }

    public void setStatusId(String statusId) {
        this.statusId = statusId;
    }

    /**
     * True once the service desk has accepted a status change of this request.
     */
    public boolean isStatusChanged() {
        return statusChanged;
    }

    public void setStatusChanged(boolean statusChanged) {
        this.statusChanged = statusChanged;
    }

    /**
     * The request as the service desk takes it; only the fields that are set.
     */
    @Override
    public JSONObject toJSONObject() throws TPIException {
        JSONObject object = new JSONObject();
        if (subject != null) {
            object.put("subject", subject);
        }
        if (description != null) {
            object.put("description", description);
        }
        if (requester != null) {
            object.put("requester", new JSONObject().put("name", requester));
        }
        // Details are written after subject, description and requester, so a detail keyed
        // "subject" replaces the subject. Values that are TPIModelInterface become their JSON,
        // e.g. SDPODRequestDetails gives {"name": ...}. A null value drops the key.
        for (Map.Entry<String, Object> entry : requestDetails.entrySet()) {
            Object value = entry.getValue();
            object.put(entry.getKey(), value instanceof TPIModelInterface ? ((TPIModelInterface) value).toJSONObject() : value);
        }
        // An empty status id counts as no status change.
        if (statusId != null && !statusId.isEmpty()) {
            object.put("status", new JSONObject().put("id", statusId));
        }
        if (ci != null) {
            // The single CI is sent as a one-element array.
            object.put("configuration_items", new JSONArray().put(ci.toJSONObject()));
        }
        return object;
    }
}
