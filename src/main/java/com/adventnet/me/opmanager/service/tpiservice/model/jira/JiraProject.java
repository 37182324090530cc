/*
 * Copies a project's id, key and name out of Jira's JSON and writes them back under the same three
 * keys.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.jira;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * A Jira project.
 */
public class JiraProject implements TPIModelInterface {

    private String id;
    private String key;
    private String name;

    public JiraProject(JSONObject o) {
        // Any of the three may be null when absent. Because org.json's put removes a key when
        // given null, the output then lacks that key instead of holding null.
        this.id = o.optString("id", null);
        this.key = o.optString("key", null);
        this.name = o.optString("name", null);
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        object.put("id", id);
        object.put("key", key);
        object.put("name", name);
        return object;
    }
}
