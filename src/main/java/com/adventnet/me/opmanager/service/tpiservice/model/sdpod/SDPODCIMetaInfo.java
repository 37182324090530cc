package com.adventnet.me.opmanager.service.tpiservice.model.sdpod;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * The metadata of a CI type's records: which fields they have ("scope" says which are asked for).
 */
public class SDPODCIMetaInfo implements TPIModelInterface {

    private String scope;
    private JSONObject fields;

    /**
     * fields stays null when built this way.
     */
    public SDPODCIMetaInfo(String scope) {
        this.scope = scope;
    }

    /**
     * From the "metainfo" object of the reply.
     */
    public SDPODCIMetaInfo(JSONObject metainfo) {
        // A missing or non-object "fields" gives an empty object, so getFields is never null after
        // this constructor.
        this.fields = metainfo.optJSONObject("fields") != null ? metainfo.getJSONObject("fields") : new JSONObject();
    }

    public JSONObject getFields() {
        return fields;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        JSONObject metainfo = new JSONObject();
        // A null scope drops the key, leaving {"metainfo":{}}.
        metainfo.put("fields_required", scope);
        object.put("metainfo", metainfo);
        return object;
    }
}
