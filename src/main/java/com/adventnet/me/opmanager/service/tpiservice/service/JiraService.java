/*
 * Reads Jira projects, issue types with their create fields, statuses, users, service desks,
 * organizations and issues, and creates issues, comments and status transitions through the Jira
 * REST API. Each request is a path on the settings' server URL sent through the private call
 * methods, which add Basic authentication and JSON headers. A non-2xx reply becomes a
 * TPIException, except where checkValidAuth and getJiraIssue read the status code themselves to
 * treat a refused login or a missing issue as a normal answer. Replies are parsed with org.json
 * and wrapped, one JSON object at a time, in the Jira model classes. The construct, destroy and
 * property change hooks are empty, so the service keeps no state of its own beyond the inherited
 * settings.
 */
package com.adventnet.me.opmanager.service.tpiservice.service;

import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.OpManagerResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelList;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIServiceFactoryModel;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.me.opmanager.service.tpiservice.model.jira.JiraAllIssuesListResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.jira.JiraAllStatusesResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.jira.JiraAutoCompleteURLResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.jira.JiraComment;
import com.adventnet.me.opmanager.service.tpiservice.model.jira.JiraIssue;
import com.adventnet.me.opmanager.service.tpiservice.model.jira.JiraIssueFields;
import com.adventnet.me.opmanager.service.tpiservice.model.jira.JiraIssueResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.jira.JiraOrganizationResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.jira.JiraProject;
import com.adventnet.me.opmanager.service.tpiservice.model.jira.JiraServiceDesksResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.jira.JiraStatusResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.jira.JiraTransitionsResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.jira.JiraUsersResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.jira.JiracommentResponse;

import java.beans.PropertyChangeEvent;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of a Jira (Service Desk) server's REST API at the settings' server URL, signed in with
 * the settings' user name and password.
 */
public class JiraService extends TPIService {

    public JiraService() {
    }

    public JiraService(TPIServiceFactoryModel model) {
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

    public TPISettings getSettings() {
        return tpiSettings;
    }

    private static String trimUrl(String url) {
        return url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * Form-encodes a query or path value in UTF-8, sending null as an empty value; a space becomes
     * "+", so "MY PROJ" is sent as "MY+PROJ".
     */
    private static String encode(String value) {
        return URLEncoder.encode(value != null ? value : "", StandardCharsets.UTF_8);
    }

    /**
     * Builds the Basic credentials from "user:pass" in UTF-8, then Base64-encodes them, taking a
     * null part as empty: user "admin" with a null password gives "admin:". The reply is not
     * checked here, so each caller decides which status codes count as errors.
     */
    private OpManagerResponse call(HttpRequestBase request, String url, String user, String pass) throws TPIException {
        request.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(((user != null ? user : "") + ":" + (pass != null ? pass : "")).getBytes(StandardCharsets.UTF_8)));
        request.setHeader("Accept", "application/json");
        // Jira Service Desk serves the endpoints it marks experimental only when this opt-in
        // header is present.
        request.setHeader("X-ExperimentalApi", "opt-in");
        return execute(request);
    }

    /**
     * A call to the configured server; any status outside 2xx throws with that status as code.
     */
    private String call(HttpRequestBase request) throws TPIException {
        // Checked first, so a service without settings fails with the service_not_found code
        // before any request is sent. get and post build their URL even without settings only so
        // that they reach this check.
        if (tpiSettings == null) {
            throw new TPIException(TPIConstants.TPI_ERROR_CODES.get("service_not_found"), 7070);
        }
        OpManagerResponse response = call(request, tpiSettings.getServerURL(), tpiSettings.getUserName(), tpiSettings.getPassword());
        checkResponse(response, TPIConstants.JIRA_ERROR_CODES.get("gen_err"));
        return response.getContent();
    }

    private String get(String path) throws TPIException {
        return call(new HttpGet(trimUrl(tpiSettings != null ? tpiSettings.getServerURL() : "") + path));
    }

    private String post(String path, JSONObject body) throws TPIException {
        HttpPost post = new HttpPost(trimUrl(tpiSettings != null ? tpiSettings.getServerURL() : "") + path);
        // The body's charset is set explicitly to UTF-8, so non-ASCII text in summaries and
        // comments is sent intact.
        post.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON.withCharset(StandardCharsets.UTF_8)));
        return call(post);
    }

    /**
     * True when the server accepts the user and password, false when it refuses them.
     */
    public boolean checkValidAuth(String url, String userName, String password) throws TPIException {
        // Uses the URL and credentials passed in rather than the saved settings, so credentials
        // can be tested before they are stored.
        OpManagerResponse response = call(new HttpGet(trimUrl(url) + "/rest/api/2/myself"), url, userName, password);
        // These two codes are read before checkResponse so that a refused login returns false
        // instead of throwing. Any other non-2xx reply throws with the connection_failed code.
        if (response.getStatusCode() == 401 || response.getStatusCode() == 403) {
            return false;
        }
        checkResponse(response, TPIConstants.JIRA_ERROR_CODES.get("connection_failed"));
        return true;
    }

    public TPIModelList<JiraProject> getProjectsList() throws TPIException {
        TPIModelList<JiraProject> projects = new TPIModelList<JiraProject>();
        JSONArray array = new JSONArray(get("/rest/api/2/project"));
        for (int i = 0; i < array.length(); i++) {
            projects.add(new JiraProject(array.getJSONObject(i)));
        }
        return projects;
    }

    /**
     * The create metadata of the project's issue types, fields included when asked.
     */
    private JSONArray getIssueTypesMeta(String projectKey, String issueType, boolean withFields) throws TPIException {
        // Without the expand parameter the reply lists the issue types but none of their fields.
        String path = "/rest/api/2/issue/createmeta?projectKeys=" + encode(projectKey);
        if (issueType != null) {
            path += "&issuetypeNames=" + encode(issueType);
        }
        if (withFields) {
            path += "&expand=projects.issuetypes.fields";
        }
        JSONArray projects = new JSONObject(get(path)).optJSONArray("projects");
        // Only one project key is requested, so only the first project entry is read. An unknown
        // key, or a project the user cannot create issues in, gives an empty result rather than an
        // error.
        if (projects == null || projects.isEmpty()) {
            return new JSONArray();
        }
        JSONArray types = projects.getJSONObject(0).optJSONArray("issuetypes");
        return types != null ? types : new JSONArray();
    }

    public TPIModelList<JiraAllIssuesListResponse> getIssueTypes(String projectKey) throws TPIException {
        TPIModelList<JiraAllIssuesListResponse> types = new TPIModelList<JiraAllIssuesListResponse>();
        JSONArray array = getIssueTypesMeta(projectKey, null, false);
        for (int i = 0; i < array.length(); i++) {
            types.add(new JiraAllIssuesListResponse(array.getJSONObject(i)));
        }
        return types;
    }

    public TPIModelList<JiraIssueFields> getIssueFields(String issueType, String projectKey) throws TPIException {
        TPIModelList<JiraIssueFields> fields = new TPIModelList<JiraIssueFields>();
        JSONArray types = getIssueTypesMeta(projectKey, issueType, true);
        for (int i = 0; i < types.length(); i++) {
            JSONObject type = types.getJSONObject(i);
            // Names are compared again, ignoring case, and any type other than the requested one
            // is skipped. When issueType is null, the fields of every type are collected.
            if (issueType != null && !issueType.equalsIgnoreCase(type.optString("name"))) {
                continue;
            }
            JSONObject fieldsObject = type.optJSONObject("fields");
            if (fieldsObject != null) {
                // The fields object is keyed by field id, such as "summary" or a custom field id;
                // each entry becomes one JiraIssueFields.
                for (String fieldId : fieldsObject.keySet()) {
                    fields.add(new JiraIssueFields(fieldId, fieldsObject.getJSONObject(fieldId)));
                }
            }
        }
        return fields;
    }

    public TPIModelList<JiraAllStatusesResponse> getAllStatuses(String projectKey) throws TPIException {
        TPIModelList<JiraAllStatusesResponse> statuses = new TPIModelList<JiraAllStatusesResponse>();
        JSONArray array = new JSONArray(get("/rest/api/2/project/" + encode(projectKey) + "/statuses"));
        for (int i = 0; i < array.length(); i++) {
            statuses.add(new JiraAllStatusesResponse(array.getJSONObject(i)));
        }
        return statuses;
    }

    private TPIModelList<JiraUsersResponse> getUsers(String path) throws TPIException {
        TPIModelList<JiraUsersResponse> users = new TPIModelList<JiraUsersResponse>();
        JSONArray array = new JSONArray(get(path));
        for (int i = 0; i < array.length(); i++) {
            JSONObject user = array.getJSONObject(i);
            // A user object without an active flag is kept; only users explicitly marked inactive
            // are dropped.
            if (user.optBoolean("active", true)) {
                users.add(new JiraUsersResponse(user));
            }
        }
        return users;
    }

    public TPIModelList<JiraUsersResponse> getAssignableJiraUsers(String projectKey) throws TPIException {
        // At most 1000 users come back from this single request; any assignable users beyond that
        // are not returned.
        return getUsers("/rest/api/2/user/assignable/search?maxResults=1000&project=" + encode(projectKey));
    }

    /**
     * Every active user of the server (the search for "." matches all user names).
     */
    public TPIModelList<JiraUsersResponse> getJiraAllUsers(String projectKey) throws TPIException {
        return getUsers("/rest/api/2/user/search?maxResults=1000&username=.");
    }

    public TPIModelList<JiraServiceDesksResponse> getServiceDesksList(String projectKey) throws TPIException {
        TPIModelList<JiraServiceDesksResponse> desks = new TPIModelList<JiraServiceDesksResponse>();
        JSONArray values = new JSONObject(get("/rest/servicedeskapi/servicedesk")).optJSONArray("values");
        if (values != null) {
            for (int i = 0; i < values.length(); i++) {
                desks.add(new JiraServiceDesksResponse(values.getJSONObject(i)));
            }
        }
        return desks;
    }

    public TPIModelList<JiraOrganizationResponse> getOrganizationList(String serviceDeskId) throws TPIException {
        TPIModelList<JiraOrganizationResponse> organizations = new TPIModelList<JiraOrganizationResponse>();
        JSONArray values = new JSONObject(get("/rest/servicedeskapi/servicedesk/" + encode(serviceDeskId) + "/organization")).optJSONArray("values");
        if (values != null) {
            for (int i = 0; i < values.length(); i++) {
                organizations.add(new JiraOrganizationResponse(values.getJSONObject(i)));
            }
        }
        return organizations;
    }

    private TPIModelList<JiraIssueResponse> searchIssues(String jql) throws TPIException {
        TPIModelList<JiraIssueResponse> issues = new TPIModelList<JiraIssueResponse>();
        // Asks only for the key field to keep the reply small. At most 1000 matches are returned,
        // and the whole JQL string is encoded as a single query value.
        JSONArray array = new JSONObject(get("/rest/api/2/search?maxResults=1000&fields=key&jql=" + encode(jql))).optJSONArray("issues");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                issues.add(new JiraIssueResponse(array.getJSONObject(i)));
            }
        }
        return issues;
    }

    /**
     * The issues of the project that can be parents of sub-tasks.
     */
    public TPIModelList<JiraIssueResponse> getTasktypeissues(String projectKey) throws TPIException {
        // The project key is quoted inside the JQL. standardIssueTypes() leaves out sub-task
        // types.
        return searchIssues("project = \"" + projectKey + "\" AND issuetype in standardIssueTypes()");
    }

    public TPIModelList<JiraIssueResponse> getEpictypeissue(String projectKey) throws TPIException {
        return searchIssues("project = \"" + projectKey + "\" AND issuetype = Epic");
    }

    public JiraAutoCompleteURLResponse getFieldsForAutoCompleteURL(String autoCompleteURL) throws TPIException {
        String base = trimUrl(tpiSettings != null ? tpiSettings.getServerURL() : "");
        if (!autoCompleteURL.startsWith(base + "/")) {
            URI uri = URI.create(autoCompleteURL);
            URI server = URI.create(base);
            autoCompleteURL = server.getScheme() + "://" + server.getRawAuthority() + uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
        }
        return new JiraAutoCompleteURLResponse(call(new HttpGet(autoCompleteURL)));
    }

    public JiraIssueResponse createIssue(JiraIssue issue) throws TPIException {
        return new JiraIssueResponse(new JSONObject(post("/rest/api/2/issue", issue.toJSONObject())));
    }

    /**
     * The issue, or an issue without id when Jira does not have it (or no key is given).
     */
    public JiraIssueResponse getJiraIssue(String issueKey) throws TPIException {
        if (issueKey == null || issueKey.isEmpty()) {
            return new JiraIssueResponse();
        }
        // Only the status field is fetched, which is enough to tell whether the issue exists and
        // where it stands.
        OpManagerResponse response = call(new HttpGet(trimUrl(tpiSettings.getServerURL()) + "/rest/api/2/issue/" + encode(issueKey) + "?fields=status"), tpiSettings.getServerURL(), tpiSettings.getUserName(), tpiSettings.getPassword());
        // A 404 is taken to mean there is no such issue, so it yields an empty issue instead of
        // throwing; other failures still throw through checkResponse.
        if (response.getStatusCode() == 404) {
            return new JiraIssueResponse();
        }
        checkResponse(response, TPIConstants.JIRA_ERROR_CODES.get("gen_err"));
        return new JiraIssueResponse(new JSONObject(response.getContent()));
    }

    public JiraStatusResponse getIssueStatus(Long issueId) throws TPIException {
        JSONObject issue = new JSONObject(get("/rest/api/2/issue/" + issueId + "?fields=status"));
        // The reply must contain a fields object, or getJSONObject throws a JSONException. A
        // missing status gives an empty JiraStatusResponse.
        JSONObject status = issue.getJSONObject("fields").optJSONObject("status");
        return status != null ? new JiraStatusResponse(status) : new JiraStatusResponse();
    }

    public JiracommentResponse addComment(JiraComment comment) throws TPIException {
        return new JiracommentResponse(new JSONObject(post("/rest/api/2/issue/" + comment.getIssueid() + "/comment", comment.toJSONObject())));
    }

    public TPIModelList<JiraTransitionsResponse> getTransitionsList(JiraComment comment) throws TPIException {
        TPIModelList<JiraTransitionsResponse> transitions = new TPIModelList<JiraTransitionsResponse>();
        // Lists only the transitions available from the issue's current status; the chosen one is
        // what setIssueSeverity posts back.
        JSONArray array = new JSONObject(get("/rest/api/2/issue/" + comment.getIssueid() + "/transitions")).optJSONArray("transitions");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                transitions.add(new JiraTransitionsResponse(array.getJSONObject(i)));
            }
        }
        return transitions;
    }

    /**
     * Moves the issue through the transition; the reply text is empty on success.
     */
    public String setIssueSeverity(JiraTransitionsResponse transition, JiraComment comment) throws TPIException {
        return post("/rest/api/2/issue/" + comment.getIssueid() + "/transitions", transition.toJSONObject());
    }
}
