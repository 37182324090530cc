package com.adventnet.me.opmanager.service.tpiservice.model.servicenow;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * A device as a configuration item of a ServiceNow CMDB class: its name, the product's category,
 * the site (location) and comments, and the class fields that the kind of device fills in. Once
 * synced it carries its sys_id, and whether it was added or updated.
 */
public class ServiceNowAssetModel implements TPIModelInterface {

    /**
     * A later put of the same field replaces the earlier value.
     */
    private final Map<String, String> fields = new LinkedHashMap<String, String>();
    private String name;
    private String category;
    private String className;
    private String moId;
    private String site;
    private String comments;
    private String sysId;
    private boolean added;
    private boolean updated;

    /**
     * Sets a CMDB field; null and empty values are left out.
     */
    protected void put(String field, Object value) {
        // The stored value is String.valueOf(value), so text that reads "null" is dropped just
        // like null or "". An empty value never clears a field that is already set.
        if (value != null && !String.valueOf(value).isEmpty() && !"null".equals(String.valueOf(value))) {
            fields.put(field, String.valueOf(value));
        }
    }

    /**
     * The fields shared by most devices.
     */
    protected void putCommon(String ipAddress, String manufacturer, String dnsName, String modelNumber, String serviceTag, String description, String serialNumber) {
        // dnsName goes to fqdn and serviceTag to asset_tag. A null or empty argument leaves its
        // field unset.
        put("ip_address", ipAddress);
        put("manufacturer", manufacturer);
        put("fqdn", dnsName);
        put("model_number", modelNumber);
        put("asset_tag", serviceTag);
        put("short_description", description);
        put("serial_number", serialNumber);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setMoId(String moId) {
        this.moId = moId;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getSysId() {
        return sysId;
    }

    public void setSysId(String sysId) {
        this.sysId = sysId;
    }

    public boolean isAdded() {
        return added;
    }

    public void setAdded(boolean added) {
        this.added = added;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    /**
     * The CMDB fields with the name, site (as "location"), comments and the product's
     * category.
     */
    public Properties getAllProps() {
        Properties props = new Properties();
        props.putAll(fields);
        // Properties rejects null values, so each value is checked first. These keys are set after
        // the CMDB fields, so they replace any put() field of the same name. name and category are
        // written even when empty. site and comments need text.
        if (name != null) {
            props.setProperty("name", name);
        }
        if (category != null) {
            props.setProperty("category", category);
        }
        if (site != null && !site.isEmpty()) {
            props.setProperty("location", site);
        }
        if (comments != null && !comments.isEmpty()) {
            props.setProperty("comments", comments);
        }
        return props;
    }

    /**
     * The record to store in the CMDB class.
     */
    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        // Every value here is a String, so every field of the record is sent as text.
        for (Map.Entry<Object, Object> entry : getAllProps().entrySet()) {
            object.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        return object;
    }
}
