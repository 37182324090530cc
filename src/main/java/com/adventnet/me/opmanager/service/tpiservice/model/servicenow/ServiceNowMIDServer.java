/*
 * Holds one MID server read from a JSON record, keeping its name and status. toJSONObject writes
 * those two values back under the same keys.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * A MID server of the instance and its status (e.g. "Up").
 */
public class ServiceNowMIDServer implements TPIModelInterface {

    private String name;
    private String status;

    /**
     * optString with a null default makes a missing key come back as null, not as an empty string.
     */
    public ServiceNowMIDServer(JSONObject o) {
        this.name = o.optString("name", null);
        this.status = o.optString("status", null);
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public JSONObject toJSONObject() {
        // org.json drops a key when it is put with a null value, so a server read without a status
        // comes out with only "name".
        JSONObject object = new JSONObject();
        object.put("name", name);
        object.put("status", status);
        return object;
    }
}
