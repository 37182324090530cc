package com.adventnet.me.opmanager.service.tpiservice.model.sdpod;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * User defined fields to add to a CI type (the sub module) of the CMDB module, all of one field
 * type; the product property each one carries is kept alongside. An empty set gives an empty
 * JSON object.
 */
public class SDPODCIFields implements TPIModelInterface {

    /**
     * Raw lists. fieldKeys is carried alongside and is never written to the JSON.
     */
    private List fields;
    private List fieldKeys;
    private String field_type;
    private String module;
    private String sub_module;
    private boolean isSucess;

    public void setFields(List fields) {
        this.fields = fields;
    }

    public void setFieldKeys(List fieldKeys) {
        this.fieldKeys = fieldKeys;
    }

    public void setField_type(String field_type) {
        this.field_type = field_type;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public void setSub_module(String sub_module) {
        this.sub_module = sub_module;
    }

    /**
     * True once the service desk has added the fields.
     */
    public boolean getIsSucess() {
        return isSucess;
    }

    public void setIsSucess(boolean isSucess) {
        this.isSucess = isSucess;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        // With no fields the result is {} with no "udf_fields" key.
        if (fields == null || fields.isEmpty()) {
            return object;
        }
        JSONArray array = new JSONArray();
        for (Object field : fields) {
            JSONObject udf = new JSONObject();
            // String.valueOf means a non-String element gives its toString, and a null element
            // gives "null".
            udf.put("display_name", String.valueOf(field));
            // Every field shares the same type, module and sub module. A null field_type drops the
            // key, as org.json's put removes null values.
            udf.put("field_type", field_type);
            udf.put("module", new JSONObject().put("id", module));
            udf.put("sub_module", new JSONObject().put("id", sub_module));
            array.put(udf);
        }
        object.put("udf_fields", array);
        return object;
    }
}
