/*
 * Pairs a target conversation with its attachments and turns them into a message body whose
 * channel is the conversation's id; a TPIException from converting the attachments is passed on to
 * the caller.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.slack;

import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelList;

import org.json.JSONObject;

/**
 * A message to one Slack conversation, made of attachments (the chat.postMessage body).
 */
public class SlackMessage implements TPIModelInterface {

    private SlackChannel channel;
    private TPIModelList<SlackMessageAttachment> attachments;

    public SlackMessage(SlackChannel channel, TPIModelList<SlackMessageAttachment> attachments) {
        this.channel = channel;
        this.attachments = attachments;
    }

    public SlackChannel getChannel() {
        return channel;
    }

    @Override
    public JSONObject toJSONObject() throws TPIException {
        JSONObject object = new JSONObject();
        // JSONObject.NULL keeps the channel key present, as a JSON null, when no channel is set; a
        // plain null would drop the key.
        object.put("channel", channel != null ? channel.getId() : JSONObject.NULL);
        // Without an attachment list, the attachments key is left out.
        if (attachments != null) {
            object.put("attachments", attachments.toJSONArray());
        }
        return object;
    }
}
