/*
 * Builds one filter clause of a list call from a field, a condition, a single value or an array of
 * values, and an optional join operator.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.sdpod;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One search criterion of a list call: field, condition, values, and how it joins the others.
 */
public class SDPODSearchCriteria implements TPIModelInterface {

    private String field;
    private String condition;
    private String logicalOperator;
    private Object values;

    public SDPODSearchCriteria(String field, String condition, Object values) {
        // The three-argument form leaves the join operator null, so no logical_operator key is
        // written.
        this(field, condition, null, values);
    }

    public SDPODSearchCriteria(String field, String condition, String logicalOperator, Object values) {
        this.field = field;
        this.condition = condition;
        this.logicalOperator = logicalOperator;
        this.values = values;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        object.put("field", field);
        object.put("condition", condition);
        // A JSONArray goes under "values" and any other object under "value"; ("status.name",
        // "is", "Open") gives {"field":"status.name","condition":"is","value":"Open"}.
        if (values instanceof JSONArray) {
            object.put("values", values);
        } else {
            // A null value is written as JSON null and keeps its key, while a null field or
            // condition is dropped by org.json.
            object.put("value", values != null ? values : JSONObject.NULL);
        }
        if (logicalOperator != null) {
            object.put("logical_operator", logicalOperator);
        }
        return object;
    }
}
