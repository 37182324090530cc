/*
 * Sends Slack Web API methods as POST requests, built as form fields, a JSON body or a multipart
 * upload, to the API address with the token as a bearer header, and passes every reply through
 * readReply. readReply turns HTTP 401/403 and Slack's login-type errors into the connection
 * failure code, and every other failure into a TPIException that carries the reply's status or
 * 7010. Each listing call saves the next page cursor of its reply in a field for its list, so the
 * matching getter must be read after that call and before the next one on the same instance.
 */
package com.adventnet.me.opmanager.service.tpiservice.service;

import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.httpclient.OpManagerHTTPClient;
import com.adventnet.me.opmanager.service.tpiservice.model.OpManagerResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelList;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIServiceFactoryModel;
import com.adventnet.me.opmanager.service.tpiservice.model.slack.SlackChannel;
import com.adventnet.me.opmanager.service.tpiservice.model.slack.SlackFile;
import com.adventnet.me.opmanager.service.tpiservice.model.slack.SlackMessage;
import com.adventnet.me.opmanager.service.tpiservice.model.slack.SlackUser;

import java.beans.PropertyChangeEvent;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the Slack Web API. The bot token is the integration's API key (the password for
 * settings stored before the key was used); the API address is the settings' server URL, or
 * Slack's public API when none is set. Slack answers errors with "ok": false; a token that Slack
 * no longer accepts, like a server that cannot be reached, gives code 5404 so that the
 * integration is shown as disconnected.
 */
public class SlackService extends TPIService {

    /**
     * Used when the settings have no server URL, or only a blank one.
     */
    private static final String DEFAULT_API_URL = "https://slack.com/api";

    /**
     * Error names from an "ok": false reply that readReply reports as a connection failure rather
     * than as a failure of the call itself (7010).
     */
    private static final List<String> AUTH_ERRORS = Arrays.asList("invalid_auth", "not_authed", "account_inactive", "token_revoked", "token_expired", "no_permission", "missing_scope");

    /**
     * The three cursors start empty and are overwritten by each successful call of their listing
     * method; "" means no further page.
     */
    private String publicChannelCursor = "";
    private String privateChannelCursor = "";
    private String userListCursor = "";

    public SlackService() {
    }

    public SlackService(TPIServiceFactoryModel model) {
        super(model);
    }

    @Override
    protected void construct() {
    }

    @Override
    protected void destroy() {
    }

    @Override
    protected void propertyChangeConstruct(PropertyChangeEvent evt) {
    }

    private String getApiUrl() {
        String url = tpiSettings != null ? tpiSettings.getServerURL() : null;
        if (url == null || url.trim().isEmpty()) {
            url = DEFAULT_API_URL;
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private String getToken() {
        if (tpiSettings == null) {
            return null;
        }
        // A non-empty API key wins; otherwise the password is returned, which may itself be null.
        return tpiSettings.getApikey() != null && !tpiSettings.getApikey().isEmpty() ? tpiSettings.getApikey() : tpiSettings.getPassword();
    }

    /**
     * A null token sends no Authorization header; oauth.v2.access relies on this because it sends
     * the client id and secret as form fields instead.
     */
    private JSONObject callMethod(String method, List<NameValuePair> params, String token, String errorKey) throws TPIException {
        HttpPost post = new HttpPost(getApiUrl() + "/" + method);
        if (token != null) {
            post.setHeader("Authorization", "Bearer " + token);
        }
        // Parameters go as a UTF-8 form body; an empty list still posts an empty form.
        post.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
        return readReply(execute(post), errorKey);
    }

    /**
     * Used for chat.postMessage, whose message is a JSON document; it always takes the stored
     * token from getToken.
     */
    private JSONObject postJSON(String method, JSONObject body, String errorKey) throws TPIException {
        HttpPost post = new HttpPost(getApiUrl() + "/" + method);
        post.setHeader("Authorization", "Bearer " + getToken());
        post.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON.withCharset(StandardCharsets.UTF_8)));
        return readReply(execute(post), errorKey);
    }

    /**
     * Checks run in this order: 401/403 first, so a rejected token becomes a connection failure
     * and not a plain status error; then checkResponse for any other non-2xx, which throws with
     * the status as code; then JSON parsing, where an unreadable body throws 7010; then Slack's
     * own "ok" flag.
     */
    private JSONObject readReply(OpManagerResponse response, String errorKey) throws TPIException {
        String message = TPIConstants.SLACK_ERROR_CODES.get(errorKey);
        if (response.getStatusCode() == 401 || response.getStatusCode() == 403) {
            throw new TPIException(TPIConstants.SLACK_ERROR_CODES.get("connection_err"), OpManagerHTTPClient.CONNECTION_FAILURE_CODE);
        }
        checkResponse(response, message);
        JSONObject reply;
        try {
            reply = new JSONObject(response.getContent());
        } catch (Exception e) {
            throw new TPIException(message + " : " + TPIConstants.TPI_ERROR_CODES.get("unexpected_error"), 7010);
        }
        // A reply without "ok" counts as a failure, the same as "ok": false.
        if (!reply.optBoolean("ok", false)) {
            String error = reply.optString("error", "");
            tpilogerr.log(Level.INFO, "SLACK :: " + errorKey + " : " + error);
            if (AUTH_ERRORS.contains(error)) {
                throw new TPIException(TPIConstants.SLACK_ERROR_CODES.get("connection_err") + " (" + error + ")", OpManagerHTTPClient.CONNECTION_FAILURE_CODE);
            }
            // The text is the message for errorKey followed by Slack's error name, e.g. "...
            // (channel_not_found)".
            throw new TPIException(message + " (" + error + ")", 7010);
        }
        return reply;
    }

    /**
     * Gives "" when the reply has no response_metadata or no next_cursor, which is how the last
     * page shows.
     */
    private static String nextCursor(JSONObject reply) {
        JSONObject metadata = reply.optJSONObject("response_metadata");
        return metadata != null ? metadata.optString("next_cursor", "") : "";
    }

    /**
     * True when Slack accepts the token.
     */
    public boolean checkValidAuth(String authtoken) throws TPIException {
        // Never returns false: any rejection surfaces as a TPIException from readReply.
        callMethod("auth.test", new ArrayList<NameValuePair>(), authtoken, "auth_failed");
        return true;
    }

    /**
     * Exchanges the code of Slack's install page for the bot token.
     */
    public String getAuthTokenFromSlack(String authCode) throws TPIException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("code", authCode));
        // Without a conf handler, empty client id and secret are sent, and Slack's refusal is
        // thrown by readReply.
        params.add(new BasicNameValuePair("client_id", confHandler != null ? confHandler.getSlack_oauth_client_id() : ""));
        params.add(new BasicNameValuePair("client_secret", confHandler != null ? confHandler.getSlack_oauth_client_token() : ""));
        JSONObject reply = callMethod("oauth.v2.access", params, null, "auth_failed");
        // Null when the reply has no access_token.
        return reply.optString("access_token", null);
    }

    /**
     * A null or empty cursor omits the parameter and so asks for the first page. isPublic chooses
     * which cursor field takes the reply's next cursor.
     */
    private TPIModelList<SlackChannel> getChannels(String type, String cursor, int limit, boolean isPublic) throws TPIException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("types", type));
        params.add(new BasicNameValuePair("exclude_archived", "true"));
        params.add(new BasicNameValuePair("limit", String.valueOf(limit)));
        if (cursor != null && !cursor.isEmpty()) {
            params.add(new BasicNameValuePair("cursor", cursor));
        }
        JSONObject reply = callMethod("conversations.list", params, getToken(), "fetch_channels_failed");
        TPIModelList<SlackChannel> channels = new TPIModelList<SlackChannel>();
        JSONArray array = reply.optJSONArray("channels");
        // A reply without a channels array yields an empty list.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                channels.add(new SlackChannel(array.getJSONObject(i)));
            }
        }
        // Reached only after a successful call, so a failing call leaves the earlier cursor
        // unchanged.
        if (isPublic) {
            publicChannelCursor = nextCursor(reply);
        } else {
            privateChannelCursor = nextCursor(reply);
        }
        return channels;
    }

    /**
     * One page of the workspace's public channels; the cursor of the next page is then read
     * with getPublicChannelCursor ("" after the last page).
     */
    public TPIModelList<SlackChannel> getPublicChannelsList(String cursor, int limit) throws TPIException {
        return getChannels("public_channel", cursor, limit, true);
    }

    public String getPublicChannelCursor() {
        return publicChannelCursor;
    }

    /**
     * Works like the public listing, but the next page cursor is read with
     * getPrivateChannelCursor.
     */
    public TPIModelList<SlackChannel> getPrivateChannelsList(String cursor, int limit) throws TPIException {
        return getChannels("private_channel", cursor, limit, false);
    }

    public String getPrivateChannelCursor() {
        return privateChannelCursor;
    }

    /**
     * Same paging as the channel lists: a blank cursor asks for the first page, and the next
     * cursor is left for getUserListCursor.
     */
    public TPIModelList<SlackUser> getUsersList(String cursor, int limit) throws TPIException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("limit", String.valueOf(limit)));
        if (cursor != null && !cursor.isEmpty()) {
            params.add(new BasicNameValuePair("cursor", cursor));
        }
        JSONObject reply = callMethod("users.list", params, getToken(), "fetch_users_failed");
        TPIModelList<SlackUser> users = new TPIModelList<SlackUser>();
        JSONArray array = reply.optJSONArray("members");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                users.add(new SlackUser(array.getJSONObject(i)));
            }
        }
        // Overwritten on every successful call, including the last page, where it becomes "".
        userListCursor = nextCursor(reply);
        return users;
    }

    public String getUserListCursor() {
        return userListCursor;
    }

    /**
     * The direct message channel with the user, opened when there is none yet.
     */
    public SlackChannel openMessageChannel(SlackUser user) throws TPIException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("users", user.getId()));
        // Failures are reported under the send-message error because the channel is opened in
        // order to send to the user.
        JSONObject reply = callMethod("conversations.open", params, getToken(), "send_message_failed");
        // getJSONObject throws an unchecked JSONException if an "ok" reply carries no channel
        // object.
        return new SlackChannel(reply.getJSONObject("channel"));
    }

    /**
     * Posts the message and returns Slack's reply.
     */
    public String sendMessage(SlackMessage message) throws TPIException {
        // Rejected before any network call; the text uses the same "message (error)" form as
        // Slack's own errors.
        if (message.getChannel() == null || message.getChannel().getId() == null) {
            throw new TPIException(TPIConstants.SLACK_ERROR_CODES.get("send_message_failed") + " (channel_not_found)", 7010);
        }
        // Slack's full reply is returned as its JSON text.
        return postJSON("chat.postMessage", message.toJSONObject(), "send_message_failed").toString();
    }

    /**
     * Uploads the file to its channels and returns Slack's reply.
     */
    public String sendFile(SlackFile file) throws TPIException {
        // The path must name an existing regular file; a directory or a missing path throws before
        // anything is uploaded.
        if (file.getFile() == null || !file.getFile().isFile()) {
            throw new TPIException(TPIConstants.SLACK_ERROR_CODES.get("send_message_failed") + " (file_not_found)", 7010);
        }
        // Built by hand because the file goes as a binary multipart part, which neither the form
        // nor the JSON helper can send.
        HttpPost post = new HttpPost(getApiUrl() + "/files.upload");
        post.setHeader("Authorization", "Bearer " + getToken());
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.addBinaryBody("file", file.getFile());
        builder.addTextBody("filename", file.getFile().getName(), ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
        // The optional parts are added only when set; channels is passed as a single text value,
        // exactly as held by the SlackFile.
        if (file.getChannels() != null) {
            builder.addTextBody("channels", file.getChannels(), ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
        }
        if (file.getTitle() != null) {
            builder.addTextBody("title", file.getTitle(), ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
        }
        if (file.getInitialComment() != null) {
            builder.addTextBody("initial_comment", file.getInitialComment(), ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
        }
        post.setEntity(builder.build());
        // The same reply checks as every other call, so a bad token here also gives the connection
        // failure code.
        return readReply(execute(post), "send_message_failed").toString();
    }

    /**
     * Revokes the stored token; true when Slack reports it revoked.
     */
    public boolean revokeToken() throws TPIException {
        JSONObject reply = callMethod("auth.revoke", new ArrayList<NameValuePair>(), getToken(), "revoke_failed");
        // A reply without "revoked" counts as not revoked.
        return reply.optBoolean("revoked", false);
    }
}
