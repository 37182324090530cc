/*
 * Collects one request's fields through the constructor and setters, then toJSONObject turns them
 * into the v3 input object, leaving out each reference field that is null or empty. Reference
 * fields become nested objects by name, the status a nested object by id, and the asset a
 * one-element array. Subject and description go in as plain strings. Setters must run before
 * toJSONObject for their values to appear in it.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.sdp;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A request of the on-premise service desk in the form of its v3 API: reference fields by name,
 * the status by id, the linked asset by id, and for MSP the account and site. The alarm's
 * entity and create time stay on this side; the close status is kept for the request's later
 * closing.
 */
public class SDPV3Request implements TPIModelInterface {

    private Long woId;
    private String subject;
    private String category;
    private String subcategory;
    private String item;
    private String technician;
    private String group;
    private String priority;
    private String description;
    private String requester;
    private String entity;
    private String createTime;
    private String assetId;
    private String impact;
    private String urgency;
    private String status;
    private String closeStatus;
    private String accountName;
    private String siteName;

    /**
     * Status, close status, account and site are not taken here; they stay null, and so absent
     * from the JSON, until their setters are called.
     */
    public SDPV3Request(Long woId, String subject, String category, String subcategory, String item, String technician, String group, String priority, String description, String requester, String entity, String createTime, String assetId, String impact, String urgency) {
        this.woId = woId;
        this.subject = subject;
        this.category = category;
        this.subcategory = subcategory;
        this.item = item;
        this.technician = technician;
        this.group = group;
        this.priority = priority;
        this.description = description;
        this.requester = requester;
        this.entity = entity;
        this.createTime = createTime;
        this.assetId = assetId;
        this.impact = impact;
        this.urgency = urgency;
    }

    public String getEntity() {
        return entity;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getDescription() {
        return description;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCloseStatus() {
        return closeStatus;
    }

    public void setCloseStatus(String closeStatus) {
        this.closeStatus = closeStatus;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    /**
     * Wraps a reference value as an object keyed "name"; for example key "priority" with "High"
     * adds "priority":{"name":"High"}. A null or empty name adds no key at all, but a value of
     * only spaces is still sent, since isEmpty does not trim.
     */
    private static void putNamed(JSONObject object, String key, String name) {
        if (name != null && !name.isEmpty()) {
            object.put(key, new JSONObject().put("name", name));
        }
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject request = new JSONObject();
        // Subject and description are checked only for null, so an empty string is still sent,
        // unlike the named fields below.
        if (subject != null) {
            request.put("subject", subject);
        }
        if (description != null) {
            request.put("description", description);
        }
        putNamed(request, "requester", requester);
        putNamed(request, "category", category);
        putNamed(request, "subcategory", subcategory);
        putNamed(request, "item", item);
        putNamed(request, "technician", technician);
        putNamed(request, "group", group);
        putNamed(request, "priority", priority);
        putNamed(request, "impact", impact);
        putNamed(request, "urgency", urgency);
        putNamed(request, "account", accountName);
        putNamed(request, "site", siteName);
        // The status is sent by id, not by name, as "status":{"id": status}; an empty status is
        // left out.
        if (status != null && !status.isEmpty()) {
            request.put("status", new JSONObject().put("id", status));
        }
        // Only one asset can be linked; with assetId "42" the request gets "assets":[{"id":"42"}].
        if (assetId != null && !assetId.isEmpty()) {
            request.put("assets", new JSONArray().put(new JSONObject().put("id", assetId)));
        }
        return request;
    }
}
