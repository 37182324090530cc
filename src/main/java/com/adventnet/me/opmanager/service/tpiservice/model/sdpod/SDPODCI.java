package com.adventnet.me.opmanager.service.tpiservice.model.sdpod;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * A configuration item of a CI type (named by the API name of its records): its name, its
 * attributes by field key, and the data source (this product and the device's MO id) it comes
 * from. Its JSON has the API name as its only top-level key.
 */
public class SDPODCI implements TPIModelInterface {

    private String ci_id;
    private String name;
    private String apiName;
    private String ci_type;
    /**
     * Starts empty, and the constructor keeps it when given null, so toJSONObject never iterates a
     * null map.
     */
    private Properties ciAttributes = new Properties();
    private String dataSourceName;
    private String dataSource_id;

    public SDPODCI() {
    }

    public SDPODCI(String name, String apiName, Properties ciAttributes) {
        this.name = name;
        this.apiName = apiName;
        if (ciAttributes != null) {
            this.ciAttributes = ciAttributes;
        }
    }

    /**
     * From a CI record of the reply; a record without id gives an id of "".
     */
    public SDPODCI(String apiName, JSONObject record) {
        this.apiName = apiName;
        // toString turns a numeric or a string id into the same string form.
        this.ci_id = record.has("id") ? record.get("id").toString() : "";
        // Gives null, not "", when the record has no name.
        this.name = record.optString("name", null);
    }

    public String getCi_id() {
        return ci_id;
    }

    public String getApiName() {
        return apiName;
    }

    public void setCi_type(String ci_type) {
        this.ci_type = ci_type;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    public void setDataSource_id(String dataSource_id) {
        this.dataSource_id = dataSource_id;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject ci = new JSONObject();
        // A missing name is sent as "" rather than left out.
        ci.put("name", name != null ? name : "");
        if (ci_type != null) {
            // The CI type goes out as {"api_plural_name": ...}.
            ci.put("ci_type", new JSONObject().put("api_plural_name", ci_type));
        }
        JSONObject attributes = new JSONObject();
        for (Map.Entry<Object, Object> entry : ciAttributes.entrySet()) {
            // Keys are stringified; values go in as stored.
            attributes.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        ci.put("ci_attributes", attributes);
        if (dataSourceName != null) {
            JSONObject dataSource = new JSONObject();
            dataSource.put("name", dataSourceName);
            // The data source id is only sent inside data_source, so it is dropped when no data
            // source name is set.
            if (dataSource_id != null) {
                dataSource.put("id", dataSource_id);
            }
            ci.put("data_source", dataSource);
        }
        JSONObject object = new JSONObject();
        // Falls back to the key "ci" when no API name was given.
        object.put(apiName != null ? apiName : "ci", ci);
        return object;
    }
}
