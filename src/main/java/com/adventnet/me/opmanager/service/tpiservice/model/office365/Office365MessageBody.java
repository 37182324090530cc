/*
 * Pairs a content type with its content and writes both as a Graph message body.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.office365;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * The body of a mail: "text" or "html" content.
 */
public class Office365MessageBody implements TPIModelInterface {

    private String contentType;
    private String content;

    public Office365MessageBody(String contentType, String content) {
        this.contentType = contentType;
        this.content = content;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        object.put("contentType", contentType);
        // Null content is sent as "". A null content type is not replaced, and org.json's put then
        // leaves "contentType" out.
        object.put("content", content != null ? content : "");
        return object;
    }
}
