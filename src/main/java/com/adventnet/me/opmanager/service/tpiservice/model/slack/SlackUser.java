package com.adventnet.me.opmanager.service.tpiservice.model.slack;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

import org.json.JSONObject;

/**
 * A member of the Slack workspace.
 */
public class SlackUser implements TPIModelInterface {

    private String id;
    private String name;
    private String real_name;
    private boolean is_bot;
    private boolean deleted;
    private Profile profile = new Profile();

    public SlackUser() {
    }

    /**
     * From a user object of the Slack Web API. A missing real name falls back to the profile's
     * real name, then to the user name.
     */
    public SlackUser(JSONObject user) {
        // A missing id stays null and a missing name becomes "".
        this.id = user.optString("id", null);
        this.name = user.optString("name", "");
        this.is_bot = user.optBoolean("is_bot", false);
        this.deleted = user.optBoolean("deleted", false);
        JSONObject profileObject = user.optJSONObject("profile");
        if (profileObject != null) {
            // Without a profile object, image_72 keeps its initial "" and the profile real name
            // stays null.
            this.profile.image_72 = profileObject.optString("image_72", "");
            this.profile.real_name = profileObject.optString("real_name", null);
        }
        // Real name order: the user's own real_name, then the profile's, then the user name. For
        // example, no top-level real_name and a profile real name "Ann Lee" gives "Ann Lee"; with
        // neither, it is the name.
        this.real_name = user.optString("real_name", profile.real_name != null ? profile.real_name : name);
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

    public String getReal_name() {
        return real_name;
    }

    public boolean getIs_bot() {
        return is_bot;
    }

    public boolean getDeleted() {
        return deleted;
    }

    public Profile getProfile() {
        return profile;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        // With org.json, a null id drops the "id" key instead of writing null.
        object.put("id", id);
        object.put("name", name);
        object.put("real_name", real_name);
        object.put("is_bot", is_bot);
        object.put("deleted", deleted);
        object.put("image_72", profile.getImage_72());
        return object;
    }

    /**
     * The part of the user's profile that is shown: the 72 pixel avatar.
     */
    public static class Profile {

        private String image_72 = "";
        /**
         * Read only to fill the user's real name when the top-level one is missing.
         */
        private String real_name;

        public String getImage_72() {
            return image_72;
        }
    }
}
