/*
 * Assembles a Microsoft Graph message object from recipient lists, a subject, a body and
 * attachments. The constructors replace null lists with empty ones, so toJSONObject never has to
 * check a list for null. It writes "toRecipients" in every case and adds the optional parts only
 * when they hold something.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.office365;

import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A mail message: recipients, subject, body and attachments.
 */
public class Office365Message implements TPIModelInterface {

    private List<Office365MessageAddress> toRecipients;
    private List<Office365MessageAddress> ccRecipients;
    private Office365MessageBody body;
    private String subject;
    private List<Office365MessageAttachment> attachments;

    public Office365Message(List<Office365MessageAddress> toRecipients, List<Office365MessageAddress> ccRecipients, Office365MessageBody body, String subject) {
        // This four-argument form delegates with an empty attachment list.
        this(toRecipients, ccRecipients, body, subject, new ArrayList<Office365MessageAttachment>());
    }

    public Office365Message(List<Office365MessageAddress> toRecipients, List<Office365MessageAddress> ccRecipients, Office365MessageBody body, String subject, List<Office365MessageAttachment> attachments) {
        // Non-null lists are kept as given, not copied, so later changes to them show up in the
        // JSON.
        this.toRecipients = toRecipients != null ? toRecipients : new ArrayList<Office365MessageAddress>();
        this.ccRecipients = ccRecipients != null ? ccRecipients : new ArrayList<Office365MessageAddress>();
        this.body = body;
        this.subject = subject;
        this.attachments = attachments != null ? attachments : new ArrayList<Office365MessageAttachment>();
    }

    @Override
    public JSONObject toJSONObject() throws TPIException {
        JSONObject object = new JSONObject();
        // A null subject is sent as "", and a null body leaves "body" out.
        object.put("subject", subject != null ? subject : "");
        if (body != null) {
            object.put("body", body.toJSONObject());
        }
        object.put("toRecipients", toArray(toRecipients));
        // "toRecipients" is present even as [], while cc recipients and attachments are left out
        // when their lists are empty.
        if (!ccRecipients.isEmpty()) {
            object.put("ccRecipients", toArray(ccRecipients));
        }
        if (!attachments.isEmpty()) {
            JSONArray array = new JSONArray();
            for (Office365MessageAttachment attachment : attachments) {
                array.put(attachment.toJSONObject());
            }
            object.put("attachments", array);
        }
        return object;
    }

    private static JSONArray toArray(List<Office365MessageAddress> addresses) {
        JSONArray array = new JSONArray();
        for (Office365MessageAddress address : addresses) {
            if (address.getAddress() != null && !address.getAddress().isEmpty()) {
                array.put(address.toJSONObject());
            }
        }
        return array;
    }
}
