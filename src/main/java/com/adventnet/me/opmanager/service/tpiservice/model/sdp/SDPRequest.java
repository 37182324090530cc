/*
 * Collects the values of one request through the constructor and three setters; toJSONObject then
 * writes only the ones with text into a flat details object. The work-order id, entity and time
 * stay available through the getters but are never written. Several fields go out under other
 * keys: the source device as "asset", bvName as "businessservice", siteName as "site" and
 * accountName as "account".
 */
package com.adventnet.me.opmanager.service.tpiservice.model.sdp;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * A request (work order) of the on-premise service desk, raised for an alarm (its entity, create
 * time and source device stay on this side): the request fields by name, the requester, the
 * status and, for MSP, the account and site. It turns into the "details" of the v1 request API.
 */
public class SDPRequest implements TPIModelInterface {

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
    private String time;
    private String source;
    private String bvName;
    /**
     * These three start null and are filled only by their setters. Until setStatus, setSiteName or
     * setAccountName is called, they are absent from the JSON.
     */
    private String status;
    private String siteName;
    private String accountName;

    /**
     * Every argument is stored as given, without trimming or checks. Both null and "" are
     * accepted, and either one simply leaves its key out later.
     */
    public SDPRequest(Long woId, String subject, String category, String subcategory, String item, String technician, String group, String priority, String description, String requester, String entity, String time, String source, String bvName) {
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
        this.time = time;
        this.source = source;
        this.bvName = bvName;
    }

    /**
     * The work-order id is read only here; toJSONObject never writes it.
     */
    public Long getwoId() {
        return woId;
    }

    public String getSubject() {
        return subject;
    }

    public String getCategory() {
        return category;
    }

    public String getSubcategory() {
        return subcategory;
    }

    public String getItem() {
        return item;
    }

    public String getTechnician() {
        return technician;
    }

    public String getGroup() {
        return group;
    }

    public String getPriority() {
        return priority;
    }

    public String getDescription() {
        return description;
    }

    public String getEntity() {
        return entity;
    }

    public String getTime() {
        return time;
    }

    public String getSource() {
        return source;
    }

    public String getBvName() {
        return bvName;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    /**
     * Null and "" are treated alike and neither creates a key, so a caller cannot send an empty
     * value through this object to blank a field.
     */
    private static void putIfSet(JSONObject object, String key, String value) {
        if (value != null && !value.isEmpty()) {
            object.put(key, value);
        }
    }

    @Override
    public JSONObject toJSONObject() {
        // The order of the calls below does not fix the order of keys in the output, since
        // org.json's JSONObject does not keep insertion order. For example, with only subject
        // "Disk full" and priority "High" set, the result holds just those two keys.
        JSONObject details = new JSONObject();
        putIfSet(details, "requester", requester);
        putIfSet(details, "subject", subject);
        putIfSet(details, "description", description);
        putIfSet(details, "category", category);
        putIfSet(details, "subcategory", subcategory);
        putIfSet(details, "item", item);
        putIfSet(details, "technician", technician);
        putIfSet(details, "group", group);
        putIfSet(details, "priority", priority);
        putIfSet(details, "status", status);
        putIfSet(details, "site", siteName);
        putIfSet(details, "account", accountName);
        // The source device given at construction goes out as the request's asset.
        putIfSet(details, "asset", source);
        // The value passed as bvName goes out under "businessservice".
        putIfSet(details, "businessservice", bvName);
        return details;
    }
}
