/*
 * Builds one create-field entry from a Jira field description and turns it back into JSON for the
 * product's own callers. The constructor reads every value once and applies defaults, so the
 * getters only return stored data. toJSONObject writes a subset of these values and leaves out the
 * suggestion URL.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.jira;

import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A field that creating an issue of one type in one project offers, from Jira's create
 * metadata: id, name, whether it is required, its type and item type, its allowed values (null
 * when Jira lists none) and the URL of its suggestions.
 */
public class JiraIssueFields implements TPIModelInterface {

    private String fieldId;
    private String fieldName;
    private boolean required;
    private String fieldType;
    /**
     * Null when the schema has no "items" entry, which is how toJSONObject knows to leave "items"
     * out.
     */
    private String fieldItems;
    private String autoCompleteURL;
    /**
     * Stays null when Jira sends no "allowedValues". An empty array instead gives an empty list,
     * so "values" appears as [] only in that case.
     */
    private TPIModelList<JiraArrayModel> jiraArrayTypeValues;

    public JiraIssueFields(String fieldId, JSONObject o) {
        this.fieldId = fieldId;
        // A description without "name" shows the field id as its name; e.g. id "summary" with no
        // name gives the name "summary".
        this.fieldName = o.optString("name", fieldId);
        this.required = o.optBoolean("required", false);
        JSONObject schema = o.optJSONObject("schema");
        // Without a schema the type is "" rather than null, so "type" is always present in the
        // output.
        this.fieldType = schema != null ? schema.optString("type", "") : "";
        this.fieldItems = schema != null ? schema.optString("items", null) : null;
        this.autoCompleteURL = o.optString("autoCompleteUrl", null);
        JSONArray allowed = o.optJSONArray("allowedValues");
        if (allowed != null) {
            this.jiraArrayTypeValues = new TPIModelList<JiraArrayModel>();
            for (int i = 0; i < allowed.length(); i++) {
                // getJSONObject throws a JSONException if an allowed value is not a JSON object,
                // which stops the whole field from being built.
                jiraArrayTypeValues.add(new JiraArrayModel(allowed.getJSONObject(i)));
            }
        }
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean getRequired() {
        return required;
    }

    public String getFieldType() {
        return fieldType;
    }

    public String getFieldItems() {
        return fieldItems;
    }

    public String getAutoCompleteURL() {
        return autoCompleteURL;
    }

    public TPIModelList<JiraArrayModel> getJiraArrayTypeValues() {
        return jiraArrayTypeValues;
    }

    @Override
    public JSONObject toJSONObject() throws TPIException {
        JSONObject object = new JSONObject();
        object.put("fieldId", fieldId);
        object.put("name", fieldName);
        object.put("required", required);
        object.put("type", fieldType);
        if (fieldItems != null) {
            object.put("items", fieldItems);
        }
        if (jiraArrayTypeValues != null) {
            object.put("values", jiraArrayTypeValues.toJSONArray());
        }
        return object;
    }
}
