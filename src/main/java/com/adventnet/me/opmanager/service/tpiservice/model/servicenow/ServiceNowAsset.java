/*
 * Holds a CMDB configuration item read from the table API and pairs it with a local managed object
 * id and a deleted mark, both set by the caller. Only sys_id, name and sys_class_name are read
 * from JSON and written back to it.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * A configuration item of a CMDB class, linked to the managed object it stands for.
 */
public class ServiceNowAsset implements TPIModelInterface {

    private String sys_class_name;
    private String sys_id;
    private String name;
    /**
     * Stays zero until setMoid is called; JSON never fills or receives it.
     */
    private long moid;
    /**
     * A mark set by the caller; false by default and never written to JSON.
     */
    private boolean deleted;

    public ServiceNowAsset() {
    }

    /**
     * From a CI record of the table API.
     */
    public ServiceNowAsset(JSONObject o) {
        // With a null default, optString leaves the field null when the record lacks the key or
        // holds JSON null.
        this.sys_id = o.optString("sys_id", null);
        this.name = o.optString("name", null);
        this.sys_class_name = o.optString("sys_class_name", null);
    }

    public String getSys_class_name() {
        return sys_class_name;
    }

    public void setSys_class_name(String sys_class_name) {
        this.sys_class_name = sys_class_name;
    }

    public String getSys_id() {
        return sys_id;
    }

    public void setSys_id(String sys_id) {
        this.sys_id = sys_id;
    }

    public String getName() {
        return name;
    }

    public long getMoid() {
        return moid;
    }

    public void setMoid(long moid) {
        this.moid = moid;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        // org.json drops null values, so an asset with only sys_id set writes just that key.
        object.put("sys_id", sys_id);
        object.put("name", name);
        object.put("sys_class_name", sys_class_name);
        return object;
    }
}
