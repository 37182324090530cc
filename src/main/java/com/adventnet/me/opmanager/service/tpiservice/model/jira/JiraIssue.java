/*
 * Gathers the parts of a new issue through setters and assembles the request body in toJSONObject.
 * Each optional part left null is left out of "fields", while summary is always written. Custom
 * fields are added after the built-in ones, and the customProperties map becomes the "properties"
 * array, with one entry per non-null value.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.jira;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelList;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An issue to create: its fields, and the alarm it comes from as custom properties (opmEntity,
 * opmCreateTime, opmAlarmId, opmProbeId, opmHostURL), which go with the issue as its entity
 * properties.
 */
public class JiraIssue implements TPIModelInterface {

    private JiraIssueProject projectKey;
    private JiraIssueIssueType issueType;
    private String summary;
    private String description;
    private JiraIssueReporter reporter;
    private JiraIssueAssignee assignee;
    private JiraIssuePriority priority;
    private JiraIssueParent parent;
    private JiraIssueLabels labels;
    private JiraIssueOrganization organization;
    private JiraIssueTimeTracking timeTracking;
    private String duedate;
    private TPIModelList<JiraIssueCustomFields> customFields;
    private HashMap<String, String> customProperties = new HashMap<String, String>();

    public void setProjectKey(JiraIssueProject projectKey) {
        this.projectKey = projectKey;
    }

    public void setIssueType(JiraIssueIssueType issueType) {
        this.issueType = issueType;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setReporter(JiraIssueReporter reporter) {
        this.reporter = reporter;
    }

    public void setAssignee(JiraIssueAssignee assignee) {
        this.assignee = assignee;
    }

    public void setPriority(JiraIssuePriority priority) {
        this.priority = priority;
    }

    public void setParent(JiraIssueParent parent) {
        this.parent = parent;
    }

    public void setLabels(JiraIssueLabels labels) {
        this.labels = labels;
    }

    public void setOrganization(JiraIssueOrganization organization) {
        this.organization = organization;
    }

    public void setTimeTracking(JiraIssueTimeTracking timeTracking) {
        this.timeTracking = timeTracking;
    }

    public void setDuedate(String duedate) {
        this.duedate = duedate;
    }

    public void setCustomFields(TPIModelList<JiraIssueCustomFields> customFields) {
        this.customFields = customFields;
    }

    /**
     * Returns the live map, so callers can put alarm properties straight into it without calling
     * the setter.
     */
    public HashMap<String, String> getCustomProperties() {
        return customProperties;
    }

    public void setCustomProperties(HashMap<String, String> customProperties) {
        // The map starts empty and the setter never stores null, so toJSONObject can call isEmpty
        // on it without a check.
        this.customProperties = customProperties != null ? customProperties : new HashMap<String, String>();
    }

    /**
     * The create-issue body: {"fields": {...}, "properties": [{"key", "value"}...]}.
     */
    @Override
    public JSONObject toJSONObject() {
        JSONObject fields = new JSONObject();
        if (projectKey != null) {
            fields.put("project", projectKey.toJSONObject());
        }
        if (issueType != null) {
            fields.put("issuetype", issueType.toJSONObject());
        }
        // Summary is the only field written even when unset: null becomes "", e.g. {"summary":
        // ""}.
        fields.put("summary", summary != null ? summary : "");
        if (description != null) {
            fields.put("description", description);
        }
        if (reporter != null) {
            fields.put("reporter", reporter.toJSONObject());
        }
        if (assignee != null) {
            fields.put("assignee", assignee.toJSONObject());
        }
        if (priority != null) {
            fields.put("priority", priority.toJSONObject());
        }
        if (parent != null) {
            fields.put("parent", parent.toJSONObject());
        }
        if (labels != null) {
            // Labels are taken from getLabels rather than from a toJSONObject call, so the field
            // holds whatever that getter returns.
            fields.put("labels", labels.getLabels());
        }
        if (organization != null) {
            // The organization array goes under this fixed custom field key, not under a name of
            // its own.
            fields.put("customfield_10002", organization.getOrganizationArray());
        }
        if (timeTracking != null) {
            fields.put("timetracking", timeTracking.toJSONObject());
        }
        if (duedate != null) {
            fields.put("duedate", duedate);
        }
        // These puts come last, and JSONObject.put replaces an existing key, so a custom field
        // named e.g. "summary" overrides the value set above.
        if (customFields != null) {
            for (JiraIssueCustomFields field : customFields) {
                fields.put(field.getFieldName(), field.getJSONValue());
            }
        }
        JSONObject object = new JSONObject();
        object.put("fields", fields);
        // An empty map leaves "properties" out entirely; a map whose values are all null still
        // yields an empty array.
        if (!customProperties.isEmpty()) {
            JSONArray properties = new JSONArray();
            // HashMap gives no set order, so the order of the entries in the array is not fixed.
            for (Map.Entry<String, String> entry : customProperties.entrySet()) {
                if (entry.getValue() != null) {
                    JSONObject property = new JSONObject();
                    property.put("key", entry.getKey());
                    // Each value is wrapped in its own object: opmAlarmId mapped to "42" becomes
                    // {"key": "opmAlarmId", "value": {"value": "42"}}.
                    property.put("value", new JSONObject().put("value", entry.getValue()));
                    properties.put(property);
                }
            }
            object.put("properties", properties);
        }
        return object;
    }
}
