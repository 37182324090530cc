package com.adventnet.me.opmanager.service.tpiservice.model.jira;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One allowed value of a Jira field (a component, version, option...), named by whichever of id,
 * name, key or value it has; a cascading option also has child options.
 */
public class JiraArrayModel implements TPIModelInterface {

    private String id;
    private String name;
    private String key;
    private String value;
    /**
     * Only the chosen child is written out. The parsed children in childValues serve as choices
     * and are never serialized.
     */
    private JiraArrayModel childValue;
    private TPIModelList<JiraArrayModel> childValues;

    /**
     * Empty model, to be filled through the setters when an issue's field value is built.
     */
    public JiraArrayModel() {
    }

    /**
     * From an allowed value of Jira's create metadata; the children of a cascading option come
     * from its "children".
     */
    public JiraArrayModel(JSONObject o) {
        // The id is kept as text whether Jira sends it as a JSON number or a string; for example,
        // 10000 becomes "10000".
        this.id = o.has("id") ? o.get("id").toString() : null;
        this.name = o.optString("name", null);
        this.key = o.optString("key", null);
        this.value = o.optString("value", null);
        // childValues stays null when there is no "children" array, so null means "not cascading"
        // and an empty list means "cascading with no children".
        JSONArray children = o.optJSONArray("children");
        if (children != null) {
            this.childValues = new TPIModelList<JiraArrayModel>();
            for (int i = 0; i < children.length(); i++) {
                // Recursive, so a child may have children of its own.
                childValues.add(new JiraArrayModel(children.getJSONObject(i)));
            }
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public TPIModelList<JiraArrayModel> getChildValues() {
        return childValues;
    }

    /**
     * The chosen child of a cascading option.
     */
    public void setChildValue(JiraArrayModel childValue) {
        this.childValue = childValue;
    }

    /**
     * The value as a field of an issue: only the members that are set, and the chosen child as
     * "child".
     */
    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        if (id != null) {
            object.put("id", id);
        }
        if (name != null) {
            object.put("name", name);
        }
        if (key != null) {
            object.put("key", key);
        }
        if (value != null) {
            object.put("value", value);
        }
        if (childValue != null) {
            // Nests the child in the same form, e.g. {"value":"A","child":{"value":"A1"}}.
            object.put("child", childValue.toJSONObject());
        }
        return object;
    }
}
