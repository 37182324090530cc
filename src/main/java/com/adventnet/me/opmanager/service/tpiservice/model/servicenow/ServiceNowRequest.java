/*
 * Models an incident in both directions. The JSON constructor reads a table API record and
 * flattens reference fields to their "value" text. The setters fill a blank instance for an
 * outgoing create or update. toJSONObject then emits only non-empty fields and appends custom
 * fields last. sys_id, number, sys_created_on and alarmId are read or set but never written out,
 * so they serve only the local side.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelList;
import com.adventnet.me.opmanager.service.tpiservice.model.customfields.TPIRequestCustomFields;

import org.json.JSONObject;

/**
 * An incident. The alarm id and the alarm's create time stay on this side (they key the ticket
 * mapping); every other field that is set goes to ServiceNow, reference fields by display value.
 */
public class ServiceNowRequest implements TPIModelInterface {

    private String sys_id;
    private String number;
    private String short_description;
    private String description;
    /**
     * Kept as an Integer so that "not set" (null) can be told apart from a real state and left out
     * of the JSON.
     */
    private Integer state;
    private Boolean active;
    private String caller_id;
    private String opened_by;
    private String reopened_by;
    private String category;
    private String subcategory;
    private String assigned_to;
    private String assignment_group;
    private Integer priority;
    private Integer impact;
    private String urgency;
    private String close_code;
    private String close_notes;
    private String comments;
    private String cmdb_ci;
    /**
     * Only set through its setter. The JSON constructor never fills it, and toJSONObject never
     * sends it.
     */
    private String sys_created_on;
    private String alarmId;
    /**
     * Its entries are written after the standard fields, so a custom field named like a standard
     * key, such as "category", replaces that value.
     */
    private TPIModelList<TPIRequestCustomFields> customFields;

    public ServiceNowRequest() {
    }

    /**
     * From an incident record of the table API; a missing close code reads as "".
     */
    public ServiceNowRequest(JSONObject o) {
        this.sys_id = value(o, "sys_id");
        this.number = value(o, "number");
        this.short_description = value(o, "short_description");
        this.description = value(o, "description");
        // When the key is absent the value becomes "", which putIfSet then skips. When the key is
        // present with a JSON null, value() returns null instead.
        this.close_code = o.has("close_code") ? value(o, "close_code") : "";
        this.close_notes = value(o, "close_notes");
        this.category = value(o, "category");
        this.subcategory = value(o, "subcategory");
        // The state is only parsed when it is a whole number, for example "2" or "-5". A display
        // text such as "New", or "2.0", leaves state null.
        String stateValue = value(o, "state");
        if (stateValue != null && stateValue.matches("-?\\d+")) {
            this.state = Integer.valueOf(stateValue);
        }
    }

    /**
     * The text of a field, whether the record gives it as text or as a reference {"value"}.
     */
    private static String value(JSONObject o, String key) {
        // A missing key and an explicit JSON null both give null, so callers need not tell them
        // apart.
        if (!o.has(key) || o.isNull(key)) {
            return null;
        }
        Object value = o.get(key);
        // A reference such as {"value":"abc123","link":"..."} yields "abc123". A reference with no
        // "value" inside yields null.
        if (value instanceof JSONObject) {
            return ((JSONObject) value).optString("value", null);
        }
        // Any other JSON value is turned into text, so the number 2 becomes "2" and true becomes
        // "true".
        return String.valueOf(value);
    }

    public String getSys_id() {
        return sys_id;
    }

    public void setSys_id(String sys_id) {
        this.sys_id = sys_id;
    }

    public void setShort_description(String short_description) {
        this.short_description = short_description;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The int is boxed, so once called this state is never null and is always sent.
     */
    public void setState(int state) {
        this.state = state;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setCaller_id(String caller_id) {
        this.caller_id = caller_id;
    }

    public void setOpened_by(String opened_by) {
        this.opened_by = opened_by;
    }

    public void setReopened_by(String reopened_by) {
        this.reopened_by = reopened_by;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setSubcategory(String subcategory) {
        this.subcategory = subcategory;
    }

    public void setAssigned_to(String assigned_to) {
        this.assigned_to = assigned_to;
    }

    public void setAssignment_group(String assignment_group) {
        this.assignment_group = assignment_group;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public void setImpact(Integer impact) {
        this.impact = impact;
    }

    public void setUrgency(String urgency) {
        this.urgency = urgency;
    }

    public String getClose_code() {
        return close_code;
    }

    public void setClose_code(String close_code) {
        this.close_code = close_code;
    }

    public void setClose_notes(String close_notes) {
        this.close_notes = close_notes;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setCmdb_ci(String cmdb_ci) {
        this.cmdb_ci = cmdb_ci;
    }

    public String getSys_created_on() {
        return sys_created_on;
    }

    public void setSys_created_on(String sys_created_on) {
        this.sys_created_on = sys_created_on;
    }

    public String getAlarmId() {
        return alarmId;
    }

    public void setAlarmId(String alarmId) {
        this.alarmId = alarmId;
    }

    public void setCustomFields(TPIModelList<TPIRequestCustomFields> customFields) {
        this.customFields = customFields;
    }

    private static void putIfSet(JSONObject object, String key, Object value) {
        // Only a String can equal "", so Integer 0 and Boolean false still pass and are sent; only
        // null and the empty string are skipped.
        if (value != null && !"".equals(value)) {
            object.put(key, value);
        }
    }

    /**
     * The incident fields that are set, custom fields included.
     */
    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        putIfSet(object, "short_description", short_description);
        putIfSet(object, "description", description);
        putIfSet(object, "state", state);
        putIfSet(object, "active", active);
        putIfSet(object, "caller_id", caller_id);
        putIfSet(object, "opened_by", opened_by);
        // Unlike the other fields, an empty reopened_by is still sent; only null is left out.
        if (reopened_by != null) {
            object.put("reopened_by", reopened_by);
        }
        putIfSet(object, "category", category);
        putIfSet(object, "subcategory", subcategory);
        putIfSet(object, "assigned_to", assigned_to);
        putIfSet(object, "assignment_group", assignment_group);
        putIfSet(object, "priority", priority);
        putIfSet(object, "impact", impact);
        putIfSet(object, "urgency", urgency);
        putIfSet(object, "close_code", close_code);
        putIfSet(object, "close_notes", close_notes);
        putIfSet(object, "comments", comments);
        putIfSet(object, "cmdb_ci", cmdb_ci);
        // A null list sends no custom fields. Each custom field with a null or empty value is
        // skipped, just like the standard fields.
        if (customFields != null) {
            for (TPIRequestCustomFields field : customFields) {
                putIfSet(object, field.getName(), field.getValue());
            }
        }
        return object;
    }
}
