package com.adventnet.me.opmanager.service.tpiservice.model;

import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;

import org.json.JSONObject;

/**
 * A value exchanged with an integrated application; it turns into the JSON that the application
 * takes, or that the product's UI shows.
 */
public interface TPIModelInterface {

    /**
     * Throws when the value cannot be turned into JSON.
     */
    JSONObject toJSONObject() throws TPIException;
}
