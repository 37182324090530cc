package com.adventnet.me.opmanager.service.tpiservice.model.office365;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;

/**
 * A file attached to a mail; its content is read when the attachment is made.
 */
public class Office365MessageFileAttachment extends Office365MessageAttachment {

    private final String contentBytes;
    private final String contentType;

    /**
     * Throws when the file cannot be read.
     */
    public Office365MessageFileAttachment(String name, File file) throws IOException {
        super(name);
        // The whole file is read into memory and Base64-encoded once, at construction. The string
        // is about 4/3 of the file size, e.g. a 3 MB file gives about 4 MB.
        this.contentBytes = Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
        // probeContentType may return null when the type cannot be determined;
        // application/octet-stream is then used.
        String type = Files.probeContentType(file.toPath());
        this.contentType = type != null ? type : "application/octet-stream";
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        object.put("@odata.type", "#microsoft.graph.fileAttachment");
        object.put("name", name);
        object.put("contentType", contentType);
        object.put("contentBytes", contentBytes);
        return object;
    }
}
