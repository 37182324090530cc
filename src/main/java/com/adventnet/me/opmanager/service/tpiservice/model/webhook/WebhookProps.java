package com.adventnet.me.opmanager.service.tpiservice.model.webhook;

import java.io.Serializable;

/**
 * One part of a webhook request: a header ("header"), a form field ("form-urlencoded" or
 * "form-data"), or the raw body (any other type, e.g. "json", "text", "xml").
 */
public class WebhookProps implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The type decides where key and value go. Only the value can change after construction.
     */
    private String type;
    private String key;
    private String value;

    public WebhookProps(String type, String key, String value) {
        this.type = type;
        this.key = key;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
