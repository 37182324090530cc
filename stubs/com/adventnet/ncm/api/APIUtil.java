/* Stand-in for the configuration-manager add-on's API helper: the JSON conversions hand on to org.json; lookups of add-on resources find none. */
package com.adventnet.ncm.api;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIUtil {
    private static final APIUtil INSTANCE = new APIUtil();

    public static APIUtil getInstance() {
        return INSTANCE;
    }

    public JSONObject mapToJSONObject(Map map) {
        return map == null ? new JSONObject() : new JSONObject(map);
    }

    public JSONArray listToJSONArray(List list) {
        return list == null ? new JSONArray() : new JSONArray(list);
    }

    public JSONObject propertyToJSON(Properties props) {
        JSONObject json = new JSONObject();
        if (props != null) {
            for (String key : props.stringPropertyNames()) {
                json.put(key, props.getProperty(key));
            }
        }
        return json;
    }

    /** The resource id the add-on keeps for the address; without the add-on there is none: null. */
    public Long isIPAvailable(String ipAddress) {
        return null;
    }
}
