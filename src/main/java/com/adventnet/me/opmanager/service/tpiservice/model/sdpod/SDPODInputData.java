/*
 * Wraps the list settings of a list call in the input_data object that the call sends.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.sdpod;

import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * The input_data of a list call: its list_info.
 */
public class SDPODInputData implements TPIModelInterface {

    private SDPODListInfo list_info;

    public SDPODInputData() {
    }

    public void setList_info(SDPODListInfo list_info) {
        this.list_info = list_info;
    }

    @Override
    public JSONObject toJSONObject() throws TPIException {
        JSONObject object = new JSONObject();
        // With no list settings the result is {}, not an object holding a null list_info.
        if (list_info != null) {
            // Any TPIException raised while building the list settings passes straight up to the
            // caller.
            object.put("list_info", list_info.toJSONObject());
        }
        return object;
    }
}
