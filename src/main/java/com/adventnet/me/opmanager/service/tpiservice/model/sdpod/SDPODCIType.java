/*
 * Holds a CI type that is either filled through setters for creation or read from a reply object;
 * toJSONObject writes the definition the CMDB expects.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.sdpod;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * A CI type of the CMDB: names, category, the API name of its records, the type it inherits from, and its id once created.
 */
public class SDPODCIType implements TPIModelInterface {

    private String ci_id;
    private String name;
    private String display_name;
    private String display_name_plural;
    private String category;
    private String api_plural_name;
    private String inherits;

    public SDPODCIType() {
    }

    /**
     * Reads only names, display names and the API plural name; category and inherits are not read,
     * so serializing a type built here leaves them out. A missing "id" gives a null ci_id, and a
     * numeric id becomes its string.
     */
    public SDPODCIType(JSONObject o) {
        this.ci_id = o.has("id") ? o.get("id").toString() : null;
        this.name = o.optString("name", null);
        this.display_name = o.optString("display_name", null);
        this.display_name_plural = o.optString("display_name_plural", null);
        this.api_plural_name = o.optString("api_plural_name", null);
    }

    public String getCi_id() {
        return ci_id;
    }

    public String getApi_plural_name() {
        return api_plural_name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    public void setDisplay_name_plural(String display_name_plural) {
        this.display_name_plural = display_name_plural;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setApi_plural_name(String api_plural_name) {
        this.api_plural_name = api_plural_name;
    }

    public void setInherits(String inherits) {
        this.inherits = inherits;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        // org.json's put removes the key for a null value, so unset names are left out rather than
        // sent as null; ci_id is never written.
        object.put("name", name);
        object.put("display_name", display_name);
        object.put("display_name_plural", display_name_plural);
        object.put("api_plural_name", api_plural_name);
        if (category != null) {
            object.put("category", new JSONObject().put("name", category));
        }
        // The parent type is referenced by id, so inherits must hold an id: "5" gives
        // "inherits":{"id":"5"}.
        if (inherits != null) {
            object.put("inherits", new JSONObject().put("id", inherits));
        }
        return object;
    }
}
