package com.adventnet.me.opmanager.service.tpiservice.model.office365;

import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * A mail to send (the sendMail body): the message, and whether a copy stays in the sender's Sent
 * Items.
 */
public class Office365Mail implements TPIModelInterface {

    private Office365Message message;
    private boolean saveToSentItems;

    /**
     * message is required, because toJSONObject calls it without a null check.
     */
    public Office365Mail(Office365Message message, boolean saveToSentItems) {
        this.message = message;
        this.saveToSentItems = saveToSentItems;
    }

    @Override
    public JSONObject toJSONObject() throws TPIException {
        JSONObject object = new JSONObject();
        object.put("message", message.toJSONObject());
        // With false, the mail is sent without a copy kept in the sender's Sent Items.
        object.put("saveToSentItems", saveToSentItems);
        return object;
    }
}
