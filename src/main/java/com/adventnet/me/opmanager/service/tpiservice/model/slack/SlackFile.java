/*
 * Holds what a file share needs: the channel list, the local file, a title and a comment, all
 * fixed at construction. toJSONObject gives the metadata only; it names the file but carries none
 * of its content.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.slack;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import java.io.File;

import org.json.JSONObject;

/**
 * A file to share in Slack conversations (comma separated channel ids), with a title and a
 * comment.
 */
public class SlackFile implements TPIModelInterface {

    private String channels;
    private File file;
    private String title;
    private String initialComment;

    public SlackFile(String channels, File file, String title, String initialComment) {
        this.channels = channels;
        this.file = file;
        this.title = title;
        this.initialComment = initialComment;
    }

    public String getChannels() {
        return channels;
    }

    public File getFile() {
        return file;
    }

    public String getTitle() {
        return title;
    }

    public String getInitialComment() {
        return initialComment;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        // channels is one comma separated string, passed through untouched.
        object.put("channels", channels);
        // Only the file's name is sent, not its path; with no file the name is an empty string.
        object.put("filename", file != null ? file.getName() : "");
        object.put("title", title);
        object.put("initial_comment", initialComment);
        return object;
    }
}
