/*
 * Collects the paging, search criteria and field list of a list call through separate setters, and
 * writes only the parts that were given. A part left unset adds no key to the result.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.sdpod;

import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Paging, search criteria and fields of a list call.
 */
public class SDPODListInfo implements TPIModelInterface {

    private int row_count;
    private int start_index;
    private TPIModelList criteriaList;
    /**
     * Raw list; org.json wraps each element as it builds the array.
     */
    private ArrayList fields_required;

    public SDPODListInfo() {
    }

    public void setRow_count(int row_count) {
        this.row_count = row_count;
    }

    public void setStart_index(int start_index) {
        this.start_index = start_index;
    }

    public void setCriteriaList(TPIModelList criteriaList) {
        this.criteriaList = criteriaList;
    }

    public void setFields_required(ArrayList fields_required) {
        this.fields_required = fields_required;
    }

    @Override
    public JSONObject toJSONObject() throws TPIException {
        JSONObject object = new JSONObject();
        // Zero or negative counts count as unset and are left out; row_count 100 with start_index
        // 1 gives {"row_count":100,"start_index":1}.
        if (row_count > 0) {
            object.put("row_count", row_count);
        }
        if (start_index > 0) {
            object.put("start_index", start_index);
        }
        // The criteria list builds its own array and may throw TPIException; an empty list writes
        // no search_criteria key.
        if (criteriaList != null && !criteriaList.isEmpty()) {
            object.put("search_criteria", criteriaList.toJSONArray());
        }
        // An empty field list is left out rather than sent as [].
        if (fields_required != null && !fields_required.isEmpty()) {
            object.put("fields_required", new JSONArray(fields_required));
        }
        return object;
    }
}
