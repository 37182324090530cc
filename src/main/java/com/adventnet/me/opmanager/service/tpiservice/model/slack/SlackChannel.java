/*
 * Carries a Slack conversation's id, name and private flag between Web API JSON and the
 * integration: one constructor reads a conversation object, and toJSONObject writes the same three
 * keys back.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.slack;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * A Slack conversation: a public or private channel, or a direct message channel.
 */
public class SlackChannel implements TPIModelInterface {

    private String id;
    private String name;
    private boolean is_private;

    /**
     * Leaves id and name null and is_private false until the setters fill them.
     */
    public SlackChannel() {
    }

    /**
     * From a conversation object of the Slack Web API.
     */
    public SlackChannel(JSONObject channel) {
        // optString with a null default leaves id and name null when a key is absent, not empty.
        this.id = channel.optString("id", null);
        this.name = channel.optString("name", null);
        // A missing is_private reads as false.
        this.is_private = channel.optBoolean("is_private", false);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getIs_private() {
        return is_private;
    }

    public void setIs_private(boolean is_private) {
        this.is_private = is_private;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        // org.json drops a key whose value is null, so a null id or name is left out of the
        // output.
        object.put("id", id);
        object.put("name", name);
        object.put("is_private", is_private);
        return object;
    }
}
