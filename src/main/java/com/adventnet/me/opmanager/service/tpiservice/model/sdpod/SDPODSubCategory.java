/*
 * Holds a subcategory read from a service desk record, plus the id of its parent category, which
 * the caller sets separately.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.sdpod;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * A subcategory of a request category.
 */
public class SDPODSubCategory implements TPIModelInterface {

    private String id;
    private String name;
    /**
     * Set only through its setter; the record constructor does not read it and toJSONObject does
     * not write it.
     */
    private String categoryId;

    public SDPODSubCategory() {
    }

    public SDPODSubCategory(JSONObject o) {
        // The id is kept as text whatever its JSON type, so 31 becomes "31".
        this.id = o.has("id") ? o.get("id").toString() : null;
        this.name = o.optString("name", null);
    }

    public String getId() {
        return id;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        object.put("id", id);
        object.put("name", name);
        return object;
    }
}
