/*
 * Lists the signed-in user's Microsoft Teams teams and channels, posts alarm messages to a
 * channel, and stores which teams and channels are chosen for notifications. initializeOAuthClient
 * must run before any Graph request: it fills oauthClient, and every Graph call throws with code
 * 7080 while that field is null. Collection reads follow Graph's paging links and return the items
 * from all pages. The selection is rewritten as a whole by updateSelectedChannels, with one row
 * per team and channel, or per team alone. Database failures are reported as TPIException.
 */
package com.adventnet.me.opmanager.service.tpiservice.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.httpclient.OauthClient;
import com.adventnet.me.opmanager.service.tpiservice.model.OpManagerResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelList;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIServiceFactoryModel;
import com.adventnet.me.opmanager.service.tpiservice.model.msteams.MSTeamsChannel;
import com.adventnet.me.opmanager.service.tpiservice.model.msteams.MSTeamsTeam;
import com.adventnet.me.opmanager.service.tpiservice.model.oauth.TPIOAuthDetails;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao.SlackDao;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.api.client.auth.oauth2.TokenResponse;

import java.beans.PropertyChangeEvent;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of Microsoft Teams through the Graph API, signed in with the OAuth provider profile
 * mapped to the integration. The Graph address is the settings' server URL, or Microsoft's public
 * endpoint when none is set. The teams and channels chosen for notifications are kept in
 * MSTeamsSelectedChannels; the channels that notification profiles send to are read from their
 * settings.
 */
public class MSTeamsService extends TPIService {

    private static final String DEFAULT_GRAPH_URL = "https://graph.microsoft.com/v1.0";

    /**
     * Null until initializeOAuthClient runs. Each call to it replaces the client, so the latest
     * profile and tokens are the ones used.
     */
    private OauthClient oauthClient;

    public MSTeamsService() {
    }

    public MSTeamsService(TPIServiceFactoryModel model) {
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

    /**
     * Builds the client from the provider profile and the tokens stored with it.
     */
    public void initializeOAuthClient(TPIOAuthDetails details) throws TPIException {
        if (details == null) {
            throw new TPIException(TPIConstants.MS_TEAMS_CODES.get("client_not_initialized"), 7080);
        }
        // The stored access and refresh tokens seed the client, so Graph can be called without a
        // new sign-in.
        TokenResponse tokenResponse = new TokenResponse();
        tokenResponse.setAccessToken(details.getAccessToken());
        tokenResponse.setRefreshToken(details.getRefreshToken());
        tokenResponse.setTokenType("Bearer");
        tokenResponse.setScope(details.getScopes());
        oauthClient = new OauthClient.Builder(details.getClientID(), details.getClientSecret(), details.getTokenUrl(), details.getAuthenticationUrl(), "MSTeams")
                .setScopes(details.getScopes())
                .setHTTPClient(getHttpClient().getHttpClient())
                .setTokenRepsonse(tokenResponse)
                .build();
    }

    private String getGraphUrl() {
        String url = tpiSettings != null ? tpiSettings.getServerURL() : null;
        // A URL of only spaces counts as unset and falls back to the default. One trailing slash
        // is dropped so that paths starting with "/" join cleanly.
        if (url == null || url.trim().isEmpty()) {
            url = DEFAULT_GRAPH_URL;
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * errorKey selects the MS_TEAMS_CODES message used when checkResponse rejects the reply, so
     * each caller reports its own failure.
     */
    private OpManagerResponse call(org.apache.http.client.methods.HttpRequestBase request, String errorKey) throws TPIException {
        if (oauthClient == null) {
            throw new TPIException(TPIConstants.MS_TEAMS_CODES.get("client_not_initialized"), 7080);
        }
        OpManagerResponse response = oauthClient.execute(request);
        checkResponse(response, TPIConstants.MS_TEAMS_CODES.get(errorKey));
        return response;
    }

    /**
     * The values of a Graph collection, following its next links.
     */
    private List<JSONObject> getCollection(String url, String errorKey) throws TPIException {
        List<JSONObject> values = new ArrayList<JSONObject>();
        String next = url;
        // Each reply's @odata.nextLink holds the full URL of the next page and is absent on the
        // last page. Three pages of 20, 20 and 5 teams therefore give one list of 45, in page
        // order. If any page fails, the method throws and the pages already read are discarded.
        while (next != null) {
            JSONObject reply = new JSONObject(call(new HttpGet(next), errorKey).getContent());
            JSONArray array = reply.optJSONArray("value");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    values.add(array.getJSONObject(i));
                }
            }
            next = reply.optString("@odata.nextLink", null);
        }
        return values;
    }

    /**
     * The teams that the signed-in user belongs to.
     */
    public TPIModelList<MSTeamsTeam> getAllTeams() throws TPIException {
        TPIModelList<MSTeamsTeam> teams = new TPIModelList<MSTeamsTeam>();
        for (JSONObject team : getCollection(getGraphUrl() + "/me/joinedTeams", "teams_fetch_failure")) {
            teams.add(new MSTeamsTeam(team.optString("id"), team.optString("displayName")));
        }
        return teams;
    }

    public TPIModelList<MSTeamsChannel> getAllChannelsForTeam(String teamId) throws TPIException {
        TPIModelList<MSTeamsChannel> channels = new TPIModelList<MSTeamsChannel>();
        for (JSONObject channel : getCollection(getGraphUrl() + "/teams/" + teamId + "/channels", "channels_fetch_failure")) {
            // Only a membershipType of "private" sets the flag; any other value, or a channel
            // without the property, counts as not private.
            channels.add(new MSTeamsChannel(channel.optString("id"), channel.optString("displayName"), "private".equalsIgnoreCase(channel.optString("membershipType"))));
        }
        return channels;
    }

    /**
     * Posts the alarm message to the team channel named by teamReferenceID and
     * channelReferenceID, and returns the id of the new message.
     */
    public String sendMessage(Properties props) throws TPIException {
        StringBuilder content = new StringBuilder();
        // Text is escaped before newlines become <br/>, so the tags added here stay as markup
        // while markup inside the alarm text shows literally. For example, the message "a<b", a
        // newline, then "c" gives "a&lt;b<br/>c".
        content.append("<b>").append(escape(props.getProperty("subject", ""))).append("</b><br/>");
        content.append(escape(props.getProperty("message", "")).replace("\n", "<br/>"));
        if (props.getProperty("redirectUrl") != null) {
            // The link caption defaults to the URL itself when no redirectCaption is given.
            content.append("<br/><a href=\"").append(escape(props.getProperty("redirectUrl"))).append("\">")
                    .append(escape(props.getProperty("redirectCaption", props.getProperty("redirectUrl")))).append("</a>");
        }
        JSONObject body = new JSONObject();
        body.put("contentType", "html");
        body.put("content", content.toString());
        JSONObject message = new JSONObject();
        message.put("body", body);
        // The subject is also set, unescaped, as the message's own subject field.
        if (props.getProperty("subject") != null) {
            message.put("subject", props.getProperty("subject"));
        }
        HttpPost post = new HttpPost(getGraphUrl() + "/teams/" + props.getProperty("teamReferenceID") + "/channels/" + props.getProperty("channelReferenceID") + "/messages");
        post.setEntity(new StringEntity(message.toString(), ContentType.APPLICATION_JSON.withCharset(StandardCharsets.UTF_8)));
        JSONObject reply = new JSONObject(call(post, "send_message_failure").getContent());
        // Returns null when the reply carries no id.
        return reply.optString("id", null);
    }

    private static String escape(String text) {
        // "&" is replaced first; if it came later, the entities just created would turn into
        // "&amp;lt;". For example, "<a & b>" becomes "&lt;a &amp; b&gt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * The ids of the channels chosen for notifications.
     */
    public List<String> getAllSelectedChannels() throws TPIException {
        List<String> ids = new ArrayList<String>();
        for (Row row : readSelectedChannels()) {
            // A row saved for a team without channels has no CHANNELID, so each such row adds a
            // null to this list.
            ids.add((String) row.get("CHANNELID"));
        }
        return ids;
    }

    /**
     * The chosen teams, each with its chosen channels, in the order stored.
     */
    public TPIModelList<MSTeamsTeam> getAllSelectedTeamsAndChannels() throws TPIException {
        // A LinkedHashMap groups the rows by team id and keeps each team in the order its first
        // row appears; the team name is taken from that first row.
        Map<String, MSTeamsTeam> teams = new LinkedHashMap<String, MSTeamsTeam>();
        for (Row row : readSelectedChannels()) {
            String teamId = (String) row.get("TEAMID");
            MSTeamsTeam team = teams.get(teamId);
            if (team == null) {
                team = new MSTeamsTeam(teamId, (String) row.get("TEAMNAME"));
                team.setChannelsList(new TPIModelList<MSTeamsChannel>());
                teams.put(teamId, team);
            }
            // A team-only row creates the team with an empty channel list and adds no channel.
            if (row.get("CHANNELID") != null) {
                // ISPRIVATE is compared with Boolean.TRUE, so a missing value reads as not
                // private.
                team.getChannelsList().add(new MSTeamsChannel((String) row.get("CHANNELID"), (String) row.get("CHANNELNAME"), Boolean.TRUE.equals(row.get("ISPRIVATE"))));
            }
        }
        return new TPIModelList<MSTeamsTeam>(teams.values());
    }

    private List<Row> readSelectedChannels() throws TPIException {
        List<Row> rows = new ArrayList<Row>();
        try {
            // No criteria is set, so every row of the table is read, for all teams.
            SelectQuery sq = new SelectQueryImpl(new Table("MSTeamsSelectedChannels"));
            sq.addSelectColumn(new Column("MSTeamsSelectedChannels", "*"));
            DataObject obj = DataAccess.get(sq);
            Iterator<Row> iterator = obj.getRows("MSTeamsSelectedChannels");
            while (iterator.hasNext()) {
                rows.add(iterator.next());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // After the stack trace is printed, the failure is reported as common_db_error with
            // code 6020, and no partial list is returned.
            throw new TPIException(TPIConstants.TPI_ERROR_CODES.get("common_db_error"), 6020);
        }
        return rows;
    }

    /**
     * The ids of the channels that notification profiles send to (their channelReferenceID).
     */
    public List<String> getAllUsedChannelsIDs() throws TPIException {
        return SlackDao.getReferencedChannels(SlackDao.PROFILE_SETTING, "MSTeams", "channelReferenceID");
    }

    /**
     * Replaces the chosen teams and channels with the given ones; a team without channels is
     * kept as a team alone.
     */
    public void updateSelectedChannels(TPIModelList<MSTeamsTeam> teams) throws TPIException {
        // The old selection is deleted before the new rows are built and outside the try below. A
        // failure while adding therefore leaves the table empty, and a failed delete throws
        // common_db_error before anything is added.
        removeAllSelectedChannels();
        try {
            DataObject dataObject = DataAccess.constructDataObject();
            // Records whether any row was built; for an empty team list DataAccess.add is skipped,
            // leaving no selection at all.
            boolean hasRows = false;
            for (MSTeamsTeam team : teams) {
                if (team.getChannelsList() == null || team.getChannelsList().isEmpty()) {
                    // A team chosen without channels is stored with only its id and name, and the
                    // readers turn that row back into a team with no channels.
                    Row row = new Row("MSTeamsSelectedChannels");
                    row.set("TEAMID", team.getId());
                    row.set("TEAMNAME", team.getName());
                    dataObject.addRow(row);
                    hasRows = true;
                    continue;
                }
                for (MSTeamsChannel channel : team.getChannelsList()) {
                    Row row = new Row("MSTeamsSelectedChannels");
                    row.set("TEAMID", team.getId());
                    row.set("TEAMNAME", team.getName());
                    row.set("CHANNELID", channel.getId());
                    row.set("CHANNELNAME", channel.getName());
                    row.set("ISPRIVATE", channel.isPrivate());
                    dataObject.addRow(row);
                    hasRows = true;
                }
            }
            if (hasRows) {
                DataAccess.add(dataObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new TPIException(TPIConstants.MS_TEAMS_CODES.get("channels_update_failure"), 7080);
        }
    }

    public void removeAllSelectedChannels() throws TPIException {
        try {
            // No criteria is set, so every selection row is deleted.
            DeleteQuery delete = new DeleteQueryImpl("MSTeamsSelectedChannels");
            DataAccess.delete(delete);
        } catch (Exception e) {
            e.printStackTrace();
            throw new TPIException(TPIConstants.TPI_ERROR_CODES.get("common_db_error"), 6020);
        }
    }
}
