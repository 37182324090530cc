package com.adventnet.me.opmanager.service.tpiservice.model.jira;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelList;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A further field of an issue to create, with its value in the form that its type takes:
 * "String" (text), "number", "array-without-keys" (a JSON array of texts), "Array" (several
 * values), "option-with-child" (a cascading option) or any other type (one value).
 */
public class JiraIssueCustomFields implements TPIModelInterface {

    private String fieldName;
    private String fieldType;
    private String stringValue;
    private JiraArrayModel otherTypeValue;
    private TPIModelList<JiraArrayModel> arrayValue;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public void setOtherTypeValue(JiraArrayModel otherTypeValue) {
        this.otherTypeValue = otherTypeValue;
    }

    public void setArrayValue(TPIModelList<JiraArrayModel> arrayValue) {
        this.arrayValue = arrayValue;
    }

    /**
     * The value as the issue's "fields" entry takes it.
     */
    public Object getJSONValue() {
        // Type names are matched ignoring case, except "Array" below, which must match exactly.
        // "array" falls to the single-value branch.
        if ("String".equalsIgnoreCase(fieldType)) {
            return stringValue;
        }
        if ("number".equalsIgnoreCase(fieldType)) {
            // Anything that does not parse as a number is sent as the raw text, null included,
            // since the exception from trim is caught too. For example, " 12.50 " becomes 12.50.
            try {
                return new BigDecimal(stringValue.trim());
            } catch (Exception e) {
                return stringValue;
            }
        }
        if ("array-without-keys".equalsIgnoreCase(fieldType)) {
            // stringValue must itself be JSON array text, e.g. ["a","b"].
            return new JSONArray(stringValue);
        }
        if ("Array".equals(fieldType)) {
            JSONArray array = new JSONArray();
            // A null list gives an empty array, not null.
            if (arrayValue != null) {
                for (JiraArrayModel model : arrayValue) {
                    array.put(model.toJSONObject());
                }
            }
            return array;
        }
        // JSONObject.NULL, unlike Java null, keeps the key in the output as an explicit JSON null.
        return otherTypeValue != null ? otherTypeValue.toJSONObject() : JSONObject.NULL;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        object.put(fieldName, getJSONValue());
        return object;
    }
}
