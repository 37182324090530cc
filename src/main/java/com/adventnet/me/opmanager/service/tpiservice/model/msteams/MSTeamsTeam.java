/*
 * Pairs a team's id and name with an optional channel list, which is attached later through
 * setChannelsList.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.msteams;

import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelList;

import org.json.JSONObject;

/**
 * A Microsoft Teams team, with its channels when they have been read.
 */
public class MSTeamsTeam implements TPIModelInterface {

    private String id;
    private String name;
    /**
     * Null until set. The list held is the caller's own, so changes made to it afterwards show up
     * in later JSON.
     */
    private TPIModelList<MSTeamsChannel> channelsList;

    public MSTeamsTeam(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public TPIModelList<MSTeamsChannel> getChannelsList() {
        return channelsList;
    }

    public void setChannelsList(TPIModelList<MSTeamsChannel> channelsList) {
        this.channelsList = channelsList;
    }

    @Override
    public JSONObject toJSONObject() throws TPIException {
        JSONObject object = new JSONObject();
        object.put("teamID", id);
        object.put("teamName", name);
        // Before channels are attached, the output has only "teamID" and "teamName". The list's
        // own conversion is what can throw TPIException.
        if (channelsList != null) {
            object.put("channels", channelsList.toJSONArray());
        }
        return object;
    }
}
