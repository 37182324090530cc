package com.adventnet.me.opmanager.service.tpiservice.model.sdpod;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * The values that request fields can take (e.g. "priority", "urgency", "impact"), each as a
 * list of {id, name}.
 */
public class SDPODRequestFieldValues {

    private final Map<String, RequestField> fields = new HashMap<String, RequestField>();

    public void addRequestField(String name, JSONArray values) {
        // Adding the same name again replaces the earlier values.
        fields.put(name, new RequestField(name, values));
    }

    /**
     * The field, with no values when none were read for it.
     */
    public RequestField getRequestField(String name) {
        RequestField field = fields.get(name);
        // The empty field is not stored, so unknown names never give null and never add an entry.
        return field != null ? field : new RequestField(name, new JSONArray());
    }

    public static class RequestField {

        private final String name;
        private final JSONArray fieldValues;

        public RequestField(String name, JSONArray fieldValues) {
            this.name = name;
            // The array is held as given, not copied.
            this.fieldValues = fieldValues;
        }

        public String getName() {
            return name;
        }

        public JSONArray getFieldValues() {
            return fieldValues;
        }
    }
}
