/*
 * Holds one title and value pair for an attachment's fields array and writes it as title, value
 * and short.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.slack;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * A title and value shown in a message attachment; short fields sit side by side.
 */
public class SlackMessageAttachmentField implements TPIModelInterface {

    private String title;
    private String value;
    private boolean isShort;

    public SlackMessageAttachmentField(String title, String value, boolean isShort) {
        this.title = title;
        this.value = value;
        this.isShort = isShort;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        object.put("title", title);
        // A null value becomes an empty string so the key stays; a null title, by contrast, drops
        // the title key.
        object.put("value", value != null ? value : "");
        object.put("short", isShort);
        return object;
    }
}
