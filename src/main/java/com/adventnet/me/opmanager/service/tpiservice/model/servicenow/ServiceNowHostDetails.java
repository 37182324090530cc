/*
 * Reads and writes the u_opmhostdetails record. responseToObject fills every field from a stored
 * record, including its sys_id; the setters fill a new object before toJSONObject writes it. The
 * written record has the four u_ columns and never the sys_id.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * This server as the ServiceNow scripts reach it (a record of u_opmhostdetails): its URL, the
 * plugin key they send, its version and the MID server they go through.
 */
public class ServiceNowHostDetails implements TPIModelInterface {

    private String sys_id;
    private String host;
    private String apiKey;
    private String version;
    private String midServerName;

    /**
     * Builds through the implicit no-argument constructor and assigns the fields directly; any
     * column missing from the record stays null.
     */
    public static ServiceNowHostDetails responseToObject(JSONObject record) {
        ServiceNowHostDetails details = new ServiceNowHostDetails();
        // The sys_id is read here, but toJSONObject does not write it, so it is available only
        // through getSys_id.
        details.sys_id = record.optString("sys_id", null);
        details.host = record.optString("u_host", null);
        details.apiKey = record.optString("u_apikey", null);
        details.version = record.optString("u_opm_version", null);
        details.midServerName = record.optString("u_midservername", null);
        return details;
    }

    public String getSys_id() {
        return sys_id;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getMidServerName() {
        return midServerName;
    }

    public void setMidServerName(String midServerName) {
        this.midServerName = midServerName;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        // All four columns are written each time with "" for null, so an object with no API key
        // set sends an empty u_apikey rather than leaving the key out.
        object.put("u_host", host != null ? host : "");
        object.put("u_apikey", apiKey != null ? apiKey : "");
        object.put("u_opm_version", version != null ? version : "");
        object.put("u_midservername", midServerName != null ? midServerName : "");
        return object;
    }
}
