/*
 * Describes one channel for choosing where notifications go. It holds the id, name and privacy
 * given at creation, plus two flags set afterwards, and writes them all under channel-specific
 * keys.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.msteams;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * A channel of a Microsoft Teams team; selected when notifications may go to it, used when a
 * notification profile or workflow sends to it.
 */
public class MSTeamsChannel implements TPIModelInterface {

    private String id;
    private String name;
    private boolean isPrivate;
    /**
     * Both flags start false and stay false until the matching setter is called. Nothing here
     * links isUsed to isSelected.
     */
    private boolean isSelected;
    private boolean isUsed;

    public MSTeamsChannel(String id, String name, boolean isPrivate) {
        this.id = id;
        this.name = name;
        this.isPrivate = isPrivate;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public void setUsed(boolean isUsed) {
        this.isUsed = isUsed;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        // The JSON keys differ from the field names ("channelID", "channelName"), so readers of
        // this JSON must use these keys.
        object.put("channelID", id);
        object.put("channelName", name);
        object.put("isPrivate", isPrivate);
        object.put("isSelected", isSelected);
        object.put("isUsed", isUsed);
        return object;
    }
}
