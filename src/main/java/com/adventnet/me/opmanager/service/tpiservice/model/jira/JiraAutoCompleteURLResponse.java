package com.adventnet.me.opmanager.service.tpiservice.model.jira;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The suggestions of a field's auto-complete URL, each as {"key", "name"}.
 */
public class JiraAutoCompleteURLResponse implements TPIModelInterface {

    private JSONArray valuesArray;

    /**
     * The reply is either a list of users or objects, or an object with "suggestions" or
     * "values"; each entry gives a key (key, name, id or value) and a shown name (displayName,
     * label, name or value).
     */
    public JiraAutoCompleteURLResponse(String reply) {
        // Never null; every reply that yields no entries leaves it empty.
        this.valuesArray = new JSONArray();
        JSONArray entries = null;
        // Text that is null, blank or starts with neither "[" nor "{" gives no values. Malformed
        // JSON throws from the org.json parser.
        String text = reply != null ? reply.trim() : "";
        if (text.startsWith("[")) {
            entries = new JSONArray(text);
        } else if (text.startsWith("{")) {
            JSONObject object = new JSONObject(text);
            // When "suggestions" is present it wins even if it is not an array; "values" is then
            // not tried, and the result is empty.
            entries = object.has("suggestions") ? object.optJSONArray("suggestions") : object.optJSONArray("values");
        }
        if (entries == null) {
            return;
        }
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            // Array items that are not objects, such as bare strings, are skipped.
            if (entry == null) {
                continue;
            }
            // The key falls back to "" when none of the four members is there.
            String key = entry.optString("key", entry.optString("name", entry.optString("id", entry.optString("value", ""))));
            // For example, {"name":"jdoe","displayName":"J Doe"} gives key "jdoe" and name "J
            // Doe". With no name member at all, the key is shown.
            String name = entry.optString("displayName", entry.optString("label", entry.optString("name", entry.optString("value", key))));
            JSONObject value = new JSONObject();
            value.put("key", key);
            value.put("name", name);
            valuesArray.put(value);
        }
    }

    public JSONArray getValuesArray() {
        return valuesArray;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        object.put("values", valuesArray);
        return object;
    }
}
