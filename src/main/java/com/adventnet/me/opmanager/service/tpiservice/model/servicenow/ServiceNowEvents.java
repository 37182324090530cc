/*
 * Builds an event record from the alarm values passed to its constructor, or keeps just the sys_id
 * of an event that is already stored. toJSONObject writes every text field, using "" for nulls,
 * maps the severity, and packs the CI name and any extra details into additional_info as a JSON
 * string. The message key and the extra details are optional and are set after construction.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * An event for ServiceNow Event Management (a record of em_event). The alarm's severity (1
 * critical, 2 trouble, 3 attention, 4 service down, 5 clear) becomes the event severity (1
 * critical, 2 major, 3 minor, 4 warning, 0 clear).
 */
public class ServiceNowEvents implements TPIModelInterface {

    private String source;
    private String node;
    private String type;
    private String resource;
    private String metricName;
    private String eventClass;
    private String severity;
    private String description;
    private String ciName;
    private String messageKey;
    private String additionalInfo;
    private String sysId;

    public ServiceNowEvents(String source, String node, String type, String resource, String metricName, String eventClass, String severity, String description, String ciName) {
        this.source = source;
        this.node = node;
        this.type = type;
        this.resource = resource;
        this.metricName = metricName;
        this.eventClass = eventClass;
        this.severity = severity;
        this.description = description;
        this.ciName = ciName;
    }

    /**
     * The event as ServiceNow stored it; only its sys_id is kept.
     */
    public ServiceNowEvents(JSONObject record) {
        // Every other field stays null, so toJSONObject on such an object writes empty strings and
        // severity "5".
        this.sysId = record.optString("sys_id", null);
    }

    public String getSysId() {
        return sysId;
    }

    public void setMessageKey(String messageKey) {
        this.messageKey = messageKey;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    /**
     * The input is trimmed before matching, so " 5 " maps to "0"; null, empty or any unlisted
     * value such as "7" maps to "5".
     */
    private static String toEventSeverity(String severity) {
        if (severity == null) {
            return "5";
        }
        switch (severity.trim()) {
            case "1":
                return "1";
            case "2":
                return "2";
            case "3":
                return "3";
            case "4":
                return "4";
            case "5":
                return "0";
            default:
                return "5";
        }
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        // Empty strings stand in for null, so each of these keys is always present.
        object.put("source", source != null ? source : "");
        object.put("node", node != null ? node : "");
        object.put("type", type != null ? type : "");
        object.put("resource", resource != null ? resource : "");
        object.put("metric_name", metricName != null ? metricName : "");
        object.put("event_class", eventClass != null ? eventClass : "");
        object.put("severity", toEventSeverity(severity));
        object.put("description", description != null ? description : "");
        // With no message key set, no message_key entry is written.
        if (messageKey != null) {
            object.put("message_key", messageKey);
        }
        // The CI name goes in first, so extra details that carry their own "name" key overwrite
        // it.
        JSONObject info = new JSONObject();
        if (ciName != null && !ciName.isEmpty()) {
            info.put("name", ciName);
        }
        if (additionalInfo != null && !additionalInfo.isEmpty()) {
            try {
                // Text that parses as a JSON object is merged key by key: ciName "db1" with
                // {"host":"h1"} gives {"name":"db1","host":"h1"}, with key order not fixed.
                JSONObject extra = new JSONObject(additionalInfo);
                for (String key : extra.keySet()) {
                    info.put(key, extra.get(key));
                }
            } catch (Exception e) {
                // Text that does not parse is kept whole under "info", so "disk full" gives
                // {"info":"disk full"}.
                info.put("info", additionalInfo);
            }
        }
        // additional_info is written as a string that holds JSON, not as a nested object; with
        // nothing to add it is "{}".
        object.put("additional_info", info.toString());
        return object;
    }
}
