package com.adventnet.me.opmanager.service.tpiservice.model;

import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;

/**
 * A list of integration models, turned into a JSON array one model at a time.
 */
public class TPIModelList<T extends TPIModelInterface> extends ArrayList<T> {

    private static final long serialVersionUID = 1L;

    public TPIModelList() {
        super();
    }

    /**
     * Starts with the given models, in their order.
     */
    public TPIModelList(Collection<? extends T> models) {
        super(models);
    }

    /**
     * Null entries are skipped.
     */
    public JSONArray toJSONArray() throws TPIException {
        // Keeps the list's order; null entries are dropped, so the array can be shorter than the
        // list.
        JSONArray array = new JSONArray();
        for (T model : this) {
            if (model != null) {
                array.put(model.toJSONObject());
            }
        }
        return array;
    }
}
