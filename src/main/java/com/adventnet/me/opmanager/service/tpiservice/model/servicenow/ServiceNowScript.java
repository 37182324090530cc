/*
 * Builds the field set for a script record in the instance, covering script includes, business
 * rules and scripted REST resources. Fluent setters write into one shared JSONObject and skip null
 * values. sys_id and base_uri live in plain fields and are never sent. toJSONObject sends a copy
 * of the shared object with sys_class_name removed, so the table name can steer where a record
 * goes without being written into it.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * A script record of the ServiceNow instance: a script include, a business rule, or a scripted
 * REST API and its operation, told apart by sys_class_name (the table it lives in). Only the
 * fields that are set are sent.
 */
public class ServiceNowScript implements TPIModelInterface {

    /**
     * Everything that will be sent, plus sys_class_name, which getSys_class_name reads back and
     * toJSONObject strips out.
     */
    private final JSONObject fields = new JSONObject();
    private String sys_id;
    private String base_uri;

    public ServiceNowScript() {
    }

    /**
     * From a record of the table API.
     */
    public ServiceNowScript(JSONObject o) {
        // The record's identity and base URI are kept for lookups only and never enter the
        // outgoing fields.
        this.sys_id = o.optString("sys_id", null);
        this.base_uri = o.optString("base_uri", null);
        // Only name and sys_class_name are copied from a fetched record. The script body and flags
        // of that record are not kept.
        if (o.has("name")) {
            fields.put("name", o.optString("name"));
        }
        if (o.has("sys_class_name")) {
            fields.put("sys_class_name", o.optString("sys_class_name"));
        }
    }

    /**
     * A null value is ignored, so passing null never clears a field set earlier. Every setter
     * returns this, so calls can be chained.
     */
    private ServiceNowScript set(String key, Object value) {
        if (value != null) {
            fields.put(key, value);
        }
        return this;
    }

    public String getSys_id() {
        return sys_id;
    }

    public ServiceNowScript setSys_id(String sys_id) {
        this.sys_id = sys_id;
        return this;
    }

    public String getBase_uri() {
        return base_uri;
    }

    public String getName() {
        return fields.optString("name", null);
    }

    public ServiceNowScript setName(String name) {
        return set("name", name);
    }

    public String getSys_class_name() {
        return fields.optString("sys_class_name", null);
    }

    public ServiceNowScript setSys_class_name(String sys_class_name) {
        return set("sys_class_name", sys_class_name);
    }

    public ServiceNowScript setScript(String script) {
        return set("script", script);
    }

    public ServiceNowScript setDescription(String description) {
        return set("description", description);
    }

    public ServiceNowScript setSys_created_by(String sys_created_by) {
        return set("sys_created_by", sys_created_by);
    }

    /**
     * Boolean setters always store a value, because the autoboxed argument is never null. false is
     * therefore sent too.
     */
    public ServiceNowScript setActive(boolean active) {
        return set("active", active);
    }

    public ServiceNowScript setAccess(String access) {
        return set("access", access);
    }

    public ServiceNowScript setClient_callable(boolean client_callable) {
        return set("client_callable", client_callable);
    }

    public ServiceNowScript setAction_update(boolean action_update) {
        return set("action_update", action_update);
    }

    public ServiceNowScript setAction_insert(boolean action_insert) {
        return set("action_insert", action_insert);
    }

    public ServiceNowScript setAdvanced(boolean advanced) {
        return set("advanced", advanced);
    }

    public ServiceNowScript setWhen(String when) {
        return set("when", when);
    }

    public ServiceNowScript setCollection(String collection) {
        return set("collection", collection);
    }

    public ServiceNowScript setFilter_condition(String filter_condition) {
        return set("filter_condition", filter_condition);
    }

    public ServiceNowScript setCondition(String condition) {
        return set("condition", condition);
    }

    public ServiceNowScript setOperation_script(String operation_script) {
        return set("operation_script", operation_script);
    }

    /**
     * The scripted REST API an operation belongs to, by name.
     */
    public ServiceNowScript setWeb_service_definition(String web_service_definition) {
        return set("web_service_definition", web_service_definition);
    }

    /**
     * Stored under the record field "http_method", not under a key named after the method.
     */
    public ServiceNowScript setMethodType(String methodType) {
        return set("http_method", methodType);
    }

    /**
     * The record's fields, without the table name.
     */
    @Override
    public JSONObject toJSONObject() {
        // A copy made by printing and reparsing, so removing sys_class_name from it leaves the
        // shared fields, and getSys_class_name, unchanged.
        JSONObject object = new JSONObject(fields.toString());
        object.remove("sys_class_name");
        return object;
    }
}
