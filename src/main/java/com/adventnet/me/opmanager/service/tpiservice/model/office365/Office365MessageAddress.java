/*
 * Holds one trimmed mail address and renders it in Graph's nested recipient form.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.office365;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * A recipient of a mail sent through Office 365.
 */
public class Office365MessageAddress implements TPIModelInterface {

    private String address;

    public Office365MessageAddress(String address) {
        this.address = address != null ? address.trim() : null;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject emailAddress = new JSONObject();
        emailAddress.put("address", address);
        JSONObject object = new JSONObject();
        // The output is {"emailAddress":{"address":...}}; a null address leaves the inner object
        // empty.
        object.put("emailAddress", emailAddress);
        return object;
    }
}
