/*
 * Builds one attachment of a Slack message. Three constructors set the title and, optionally, the
 * colour, text and link; setters add the footer and fields later. toJSONObject always writes
 * title, text and fallback, using empty strings for missing values, and writes colour, link,
 * footer and fields only when they are set.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.slack;

import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelList;

import org.json.JSONObject;

/**
 * A coloured block of a Slack message: title (linked when a link is given), text, footer and
 * fields.
 */
public class SlackMessageAttachment implements TPIModelInterface {

    private String color;
    private String title;
    private String title_link;
    private String text;
    private String footer;
    private TPIModelList<SlackMessageAttachmentField> fields;

    public SlackMessageAttachment(String title) {
        this.title = title;
    }

    public SlackMessageAttachment(String color, String title, String text) {
        this.color = color;
        this.title = title;
        this.text = text;
    }

    public SlackMessageAttachment(String color, String title, String title_link, String text) {
        this(color, title, text);
        this.title_link = title_link;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public void setFields(TPIModelList<SlackMessageAttachmentField> fields) {
        this.fields = fields;
    }

    @Override
    public JSONObject toJSONObject() throws TPIException {
        JSONObject object = new JSONObject();
        // An empty colour is skipped just like a null one.
        if (color != null && !color.isEmpty()) {
            object.put("color", color);
        }
        object.put("title", title != null ? title : "");
        if (title_link != null) {
            object.put("title_link", title_link);
        }
        object.put("text", text != null ? text : "");
        // fallback is the title if set, else the text, else empty. For example, a null title with
        // the text "Disk full" gives fallback "Disk full", but an empty title still wins over the
        // text.
        object.put("fallback", title != null ? title : (text != null ? text : ""));
        if (footer != null) {
            object.put("footer", footer);
        }
        // An empty field list counts as none, so no empty fields array is sent.
        if (fields != null && !fields.isEmpty()) {
            object.put("fields", fields.toJSONArray());
        }
        return object;
    }
}
