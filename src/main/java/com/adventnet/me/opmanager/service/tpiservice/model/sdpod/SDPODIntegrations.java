/*
 * Builds the body that switches a service desk integration on or off, with the flag nested one
 * level down.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.sdpod;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * The enabled state of an integration of the service desk.
 */
public class SDPODIntegrations implements TPIModelInterface {

    private boolean isEnabled;

    public SDPODIntegrations(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        JSONObject integration = new JSONObject();
        // With true the result is {"integration":{"is_enabled":true}}, and false is written as
        // well rather than left out.
        integration.put("is_enabled", isEnabled);
        object.put("integration", integration);
        return object;
    }
}
