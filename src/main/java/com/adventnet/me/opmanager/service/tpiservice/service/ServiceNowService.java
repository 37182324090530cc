/*
 * Talks to a ServiceNow instance through its REST table API and two scripted REST paths, and
 * stores each notification profile's chosen incident custom fields in the product database. Most
 * public methods build a table URI with tableUri, sign it in send with Basic authentication, and
 * unwrap the reply's "result" through result or query. Overloads without credentials read URL,
 * user and password from the inherited settings on every call, so changed settings apply to the
 * next request. Create and update methods rebuild model objects from the reply's "result" record,
 * and loadCache puts the instance's incident custom columns into the shared cache under one key.
 */
package com.adventnet.me.opmanager.service.tpiservice.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.service.tpiservice.cache.TPICache;
import com.adventnet.me.opmanager.service.tpiservice.constants.Integration;
import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.OpManagerResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelList;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIServiceFactoryModel;
import com.adventnet.me.opmanager.service.tpiservice.model.customfields.TPIRequestCustomFields;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAsset;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowCategory;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowEvents;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowGroup;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowItem;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowMIDServer;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowPriority;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowRequest;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowScript;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowSubCategory;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowTechnician;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowUserRoles;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.beans.PropertyChangeEvent;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of a ServiceNow instance's REST (table) API, signed in with a user name and password:
 * the configured ones, or those given for a connection test. Record values are sent and read by
 * display value where they refer to other records. A record that the instance does not have gives
 * code 404, refused access 401 or 403, and an instance that does not answer 5404.
 */
public class ServiceNowService extends TPIService {

    /**
     * Key under which loadCache stores the incident custom-field list in TPICache; code that reads
     * that entry has to use the same string.
     */
    private static final String CUSTOM_FIELDS_CACHE_KEY = "SNOW_CUSTOM_FIELDS";

    public ServiceNowService() {
    }

    /**
     * Hands the factory model to TPIService; the url(), user() and pass() helpers below read the
     * inherited tpiSettings field.
     */
    public ServiceNowService(TPIServiceFactoryModel model) {
        super(model);
    }

    /**
     * Nothing is built in advance: every request reads its settings and credentials at call time,
     * so there is nothing to set up or release.
     */
    @Override
    protected void construct() {
    }

    @Override
    protected void destroy() {
    }

    /**
     * Settings changes need no handling here, because url(), user() and pass() read tpiSettings on
     * each call instead of keeping copies.
     */
    @Override
    protected void propertyChangeConstruct(PropertyChangeEvent evt) {
    }

    /**
     * Drops one trailing slash so that appended paths don't get a double slash; "host/" becomes
     * "host", "host//" becomes "host/", and null becomes "".
     */
    private static String trimUrl(String url) {
        return url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : (url != null ? url : "");
    }

    /**
     * The Basic header encodes the UTF-8 bytes of "user:pass"; a null user or password counts as
     * empty, so two nulls send the encoding of ":" alone. Accept asks for JSON because result and
     * the callers parse replies with org.json.
     */
    private OpManagerResponse send(HttpRequestBase request, String user, String pass) throws TPIException {
        request.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(((user != null ? user : "") + ":" + (pass != null ? pass : "")).getBytes(StandardCharsets.UTF_8)));
        request.setHeader("Accept", "application/json");
        return execute(request);
    }

    /**
     * Both overloads send the body as JSON text with an explicit UTF-8 charset, so non-ASCII field
     * values reach the instance intact.
     */
    private static void setBody(HttpPost request, JSONObject body) {
        request.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON.withCharset(StandardCharsets.UTF_8)));
    }

    private static void setBody(HttpPatch request, JSONObject body) {
        request.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON.withCharset(StandardCharsets.UTF_8)));
    }

    /**
     * Builds ".../api/now/table/<table>", with "/<sysId>" only when a sysId is given; null or
     * empty query and fields, and null limit and offset, are left out. For table "incident", sysId
     * "abc" and limit 1 the URI ends
     * "incident/abc?sysparm_limit=1&sysparm_input_display_value=true&sysparm_exclude_reference_link=true".
     * URIBuilder encodes the parameter values, and any failure while building, such as a malformed
     * server URL, becomes TPIException 7030 with the connection_fail message.
     */
    private URI tableUri(String url, String table, String sysId, String query, String fields, Integer limit, Integer offset) throws TPIException {
        try {
            URIBuilder builder = new URIBuilder(trimUrl(url) + "/api/now/table/" + table + (sysId != null ? "/" + sysId : ""));
            if (query != null && !query.isEmpty()) {
                builder.addParameter("sysparm_query", query);
            }
            if (fields != null && !fields.isEmpty()) {
                builder.addParameter("sysparm_fields", fields);
            }
            if (limit != null) {
                builder.addParameter("sysparm_limit", String.valueOf(limit));
            }
            if (offset != null) {
                builder.addParameter("sysparm_offset", String.valueOf(offset));
            }
            // Added to every request: reference fields in a body are matched by display value, and
            // replies give references without link objects.
            builder.addParameter("sysparm_input_display_value", "true");
            builder.addParameter("sysparm_exclude_reference_link", "true");
            return builder.build();
        } catch (Exception e) {
            throw new TPIException(TPIConstants.SN_ERROR_CODES.get("connection_fail") + " : " + e.getMessage(), 7030);
        }
    }

    /**
     * The reply's "result", after a status outside 2xx was turned into a TPIException.
     */
    private Object result(OpManagerResponse response, String errorKey) throws TPIException {
        // errorKey may be a key of SN_ERROR_CODES or a message of its own; a string that is not a
        // key is passed on unchanged as the message.
        checkResponse(response, TPIConstants.SN_ERROR_CODES.containsKey(errorKey) ? TPIConstants.SN_ERROR_CODES.get(errorKey) : errorKey);
        // A blank body, as a DELETE can give, yields an empty object instead of a JSON parse
        // error.
        if (response.getContent().trim().isEmpty()) {
            return new JSONObject();
        }
        JSONObject reply = new JSONObject(response.getContent());
        // A reply without a "result" member is returned whole, so callers of the scripted paths
        // still see its fields.
        return reply.has("result") ? reply.get("result") : reply;
    }

    /**
     * These three helpers give null when there are no settings; send then treats a null user or
     * password as empty.
     */
    private String url() {
        return tpiSettings != null ? tpiSettings.getServerURL() : null;
    }

    private String user() {
        return tpiSettings != null ? tpiSettings.getUserName() : null;
    }

    private String pass() {
        return tpiSettings != null ? tpiSettings.getPassword() : null;
    }

    /**
     * Anything but a JSON array, such as the empty object from a blank body, becomes an empty
     * array, so callers see "no records" and not an error.
     */
    private JSONArray query(String url, String user, String pass, String table, String query, String fields, Integer limit, Integer offset) throws TPIException {
        Object result = result(send(new HttpGet(tableUri(url, table, null, query, fields, limit, offset)), user, pass), "connection_fail");
        return result instanceof JSONArray ? (JSONArray) result : new JSONArray();
    }

    /**
     * The records of the table that match the encoded query, with the given fields (all when
     * empty), from the configured instance.
     */
    public Object queryTable(String query, String fields, String table) throws TPIException {
        // No sysparm_limit or sysparm_offset is sent, so paging is left to the instance.
        return query(url(), user(), pass(), table, query, fields, null, null);
    }

    /**
     * Same query against an explicitly given instance and credentials, such as ones not yet saved
     * in the settings.
     */
    public Object queryTable(String query, String fields, String table, String url, String user, String pass) throws TPIException {
        return query(url, user, pass, table, query, fields, null, null);
    }

    public JSONObject addRecordInTable(JSONObject record, String table) throws TPIException {
        return addRecordInTable(record, table, url(), user(), pass());
    }

    /**
     * Adds the record and returns the reply ({"result": record}).
     */
    public JSONObject addRecordInTable(JSONObject record, String table, String url, String user, String pass) throws TPIException {
        // The whole parsed reply is returned, not its "result", so each caller unwraps the created
        // record itself.
        HttpPost post = new HttpPost(tableUri(url, table, null, null, null, null, null));
        setBody(post, record);
        OpManagerResponse response = send(post, user, pass);
        checkResponse(response, TPIConstants.SN_ERROR_CODES.get("connection_fail"));
        return new JSONObject(response.getContent());
    }

    /**
     * PATCH to ".../<table>/<sysId>" changes only the fields present in the record body; the full
     * parsed reply is returned.
     */
    public JSONObject updateRecordInTable(JSONObject record, String table, String sysId, String url, String user, String pass) throws TPIException {
        HttpPatch patch = new HttpPatch(tableUri(url, table, sysId, null, null, null, null));
        setBody(patch, record);
        OpManagerResponse response = send(patch, user, pass);
        checkResponse(response, TPIConstants.SN_ERROR_CODES.get("connection_fail"));
        return new JSONObject(response.getContent());
    }

    /**
     * Deletes the record of the configured instance; true once it is gone.
     */
    public boolean deleteRecord(String table, String sysId) throws TPIException {
        // Returns true or throws; a refused or failed delete never yields false.
        return deleteRecord(table, sysId, url(), user(), pass());
    }

    private boolean deleteRecord(String table, String sysId, String url, String user, String pass) throws TPIException {
        // Uses the record_not_found message when the status check fails, since a missing sys_id is
        // the usual failure of a delete.
        OpManagerResponse response = send(new HttpDelete(tableUri(url, table, sysId, null, null, null, null)), user, pass);
        checkResponse(response, TPIConstants.SN_ERROR_CODES.get("record_not_found"));
        return true;
    }

    /**
     * True when the instance accepts the user; false when it refuses the credentials.
     */
    public boolean canConnectToServiceNow(String url, String user, String pass) throws TPIException {
        // A minimal read of the user's own sys_user row, limited to one row and only sys_id,
        // proves that the credentials work. The row need not exist: an empty result with a success
        // status still counts as connected.
        OpManagerResponse response = send(new HttpGet(tableUri(url, "sys_user", null, "user_name=" + user, "sys_id", 1, null)), user, pass);
        // Only 401 is tested before checkResponse, so wrong credentials give false while 403, 404
        // or no answer still throw.
        if (response.getStatusCode() == 401) {
            return false;
        }
        checkResponse(response, TPIConstants.SN_ERROR_CODES.get("connection_fail"));
        return true;
    }

    public ServiceNowUserRoles getUserRoleList(String url, String user, String pass, String userName) throws TPIException {
        // Dot-walks from sys_user_has_role to "role.name" for the given userName, which may differ
        // from the user who signs the request.
        return new ServiceNowUserRoles(query(url, user, pass, "sys_user_has_role", "user.user_name=" + userName, "role.name", null, null));
    }

    /**
     * A test incident goes through addRequest, so the returned request keeps the caller's alarm id
     * and creation time.
     */
    public ServiceNowRequest createTestRequest(ServiceNowRequest request, String url, String user, String pass) throws TPIException {
        return addRequest(request, url, user, pass);
    }

    public boolean deleteTestRequest(String sysId, String url, String user, String pass) throws TPIException {
        // Always deletes from the incident table, matching createTestRequest.
        return deleteRecord("incident", sysId, url, user, pass);
    }

    /**
     * The script of the same name in its table, or null when there is none.
     */
    public ServiceNowScript checkForScript(ServiceNowScript script, String url, String user, String pass) throws TPIException {
        // The script's class name is the table to search; the name must match exactly and only the
        // first match is read.
        JSONArray records = query(url, user, pass, script.getSys_class_name(), "name=" + script.getName(), "sys_id,name,base_uri", 1, null);
        return records.length() > 0 ? new ServiceNowScript(records.getJSONObject(0)) : null;
    }

    public ServiceNowScript addScript(ServiceNowScript script, String url, String user, String pass) throws TPIException {
        JSONObject reply = addRecordInTable(script.toJSONObject(), script.getSys_class_name(), url, user, pass);
        // Uses the reply's "result" object when present, else the whole reply; the same unwrapping
        // is repeated in the other create and update methods.
        return new ServiceNowScript(reply.optJSONObject("result") != null ? reply.getJSONObject("result") : reply);
    }

    public ServiceNowScript updateScript(ServiceNowScript script, String url, String user, String pass) throws TPIException {
        JSONObject reply = updateRecordInTable(script.toJSONObject(), script.getSys_class_name(), script.getSys_id(), url, user, pass);
        return new ServiceNowScript(reply.optJSONObject("result") != null ? reply.getJSONObject("result") : reply);
    }

    /**
     * Asks the instance's connection check script to call this server at hostUrl (through the MID
     * server when one is named); true when that call got through.
     */
    public boolean canConnectFromServiceNow(String connectScriptURI, String midServerName, String apikey, String hostUrl, String url, String user, String pass) throws TPIException {
        // Joins the script path with exactly one slash, so "api/check" and "/api/check" both
        // become "<server>/api/check".
        HttpPost post = new HttpPost(trimUrl(url) + (connectScriptURI.startsWith("/") ? "" : "/") + connectScriptURI);
        JSONObject body = new JSONObject();
        body.put("host", hostUrl);
        body.put("apikey", apikey);
        // The midserver key is sent only for a non-empty name; without it the script is asked to
        // call hostUrl directly.
        if (midServerName != null && !midServerName.isEmpty()) {
            body.put("midserver", midServerName);
        }
        setBody(post, body);
        // A failed status is reported with the rev_conn_unable message rather than
        // connection_fail.
        Object result = result(send(post, user, pass), "rev_conn_unable");
        // True only when the result is an object whose isConnected is true; org.json's optBoolean
        // also takes the string "true", and a missing key, false or an array give false.
        return result instanceof JSONObject && ((JSONObject) result).optBoolean("isConnected", false);
    }

    public boolean canConnectFromServiceNow(String connectScriptURI, String host, String port, String protocol, String midServerName, String apikey, String url, String user, String pass) throws TPIException {
        return canConnectFromServiceNow(connectScriptURI, midServerName, apikey, protocol + "://" + host + ":" + port + "/", url, user, pass);
    }

    public TPIModelList<ServiceNowMIDServer> getMidServerDetails(String url, String user, String pass) throws TPIException {
        TPIModelList<ServiceNowMIDServer> servers = new TPIModelList<ServiceNowMIDServer>();
        // Reads every MID server row from ecc_agent, unfiltered, with only its name and status.
        JSONArray records = query(url, user, pass, "ecc_agent", null, "name,status", null, null);
        for (int i = 0; i < records.length(); i++) {
            servers.add(new ServiceNowMIDServer(records.getJSONObject(i)));
        }
        return servers;
    }

    /**
     * The first CI of the asset's class that matches the conditions (sysparm parameters); an
     * asset without sys_id when none does.
     */
    public ServiceNowAsset getAssetDetails(ServiceNowAsset asset, Map<String, String> conditions) throws TPIException {
        // Only the map's "sysparm_query" entry is used; any other keys are ignored, and a null map
        // queries without a filter.
        String query = conditions != null ? conditions.get("sysparm_query") : null;
        JSONArray records = query(url(), user(), pass(), asset.getSys_class_name(), query, "sys_id,name,sys_class_name", 1, null);
        // The returned empty asset carries the requested class name, so callers can still tell
        // which table was searched.
        if (records.length() == 0) {
            ServiceNowAsset empty = new ServiceNowAsset();
            empty.setSys_class_name(asset.getSys_class_name());
            return empty;
        }
        ServiceNowAsset found = new ServiceNowAsset(records.getJSONObject(0));
        // Keeps the requested class when the reply has none, so later calls such as deleteAsset
        // know the table.
        if (found.getSys_class_name() == null || found.getSys_class_name().isEmpty()) {
            found.setSys_class_name(asset.getSys_class_name());
        }
        return found;
    }

    public ServiceNowAsset deleteAsset(ServiceNowAsset asset, String url, String user, String pass) throws TPIException {
        // deleteRecord either returns true or throws, so the asset is marked deleted only on
        // success; on failure the exception leaves the asset as it was.
        asset.setDeleted(deleteRecord(asset.getSys_class_name(), asset.getSys_id(), url, user, pass));
        return asset;
    }

    private JSONArray choices(String element, String dependentValue) throws TPIException {
        // Builds the sys_choice filter for an incident field; element "subcategory" with dependent
        // value "Network" gives
        // "name=incident^element=subcategory^inactive=false^dependent_value=Network^ORDERBYsequence".
        // Only active choices come back, in the order the form shows them.
        String query = "name=incident^element=" + element + "^inactive=false" + (dependentValue != null ? "^dependent_value=" + dependentValue : "") + "^ORDERBYsequence";
        return query(url(), user(), pass(), "sys_choice", query, "label,value", null, null);
    }

    public TPIModelList<ServiceNowCategory> getAllCategories() throws TPIException {
        TPIModelList<ServiceNowCategory> list = new TPIModelList<ServiceNowCategory>();
        JSONArray records = choices("category", null);
        for (int i = 0; i < records.length(); i++) {
            list.add(new ServiceNowCategory(records.getJSONObject(i)));
        }
        return list;
    }

    public TPIModelList<ServiceNowSubCategory> getSubCategory(ServiceNowCategory category) throws TPIException {
        TPIModelList<ServiceNowSubCategory> list = new TPIModelList<ServiceNowSubCategory>();
        // The category's id is used as the dependent value, so only subcategories listed under
        // that category are returned.
        JSONArray records = choices("subcategory", category.getId());
        for (int i = 0; i < records.length(); i++) {
            list.add(new ServiceNowSubCategory(records.getJSONObject(i)));
        }
        return list;
    }

    public TPIModelList<ServiceNowPriority> getAllPriorities() throws TPIException {
        TPIModelList<ServiceNowPriority> list = new TPIModelList<ServiceNowPriority>();
        JSONArray records = choices("priority", null);
        for (int i = 0; i < records.length(); i++) {
            list.add(new ServiceNowPriority(records.getJSONObject(i)));
        }
        return list;
    }

    public TPIModelList<ServiceNowGroup> getAllGroups() throws TPIException {
        TPIModelList<ServiceNowGroup> list = new TPIModelList<ServiceNowGroup>();
        // Only active groups, sorted by name, with their name and sys_id.
        JSONArray records = query(url(), user(), pass(), "sys_user_group", "active=true^ORDERBYname", "name,sys_id", null, null);
        for (int i = 0; i < records.length(); i++) {
            list.add(new ServiceNowGroup(records.getJSONObject(i)));
        }
        return list;
    }

    /**
     * The active users with the ITIL role, who can work on incidents.
     */
    public TPIModelList<ServiceNowTechnician> getAllTechnicians() throws TPIException {
        TPIModelList<ServiceNowTechnician> list = new TPIModelList<ServiceNowTechnician>();
        // Active users that have the itil role, sorted by name.
        JSONArray records = query(url(), user(), pass(), "sys_user", "active=true^roles=itil^ORDERBYname", "name,sys_id", null, null);
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            // optString with a null default gives null, not "", for a missing name or sys_id.
            list.add(new ServiceNowTechnician(record.optString("name", null), record.optString("sys_id", null)));
        }
        return list;
    }

    public TPIModelList<ServiceNowTechnician> getTechniciansByGroup(ServiceNowGroup group) throws TPIException {
        TPIModelList<ServiceNowTechnician> list = new TPIModelList<ServiceNowTechnician>();
        // Reads group memberships and dot-walks to the member's name and sys_id, which the reply
        // gives as the flat keys "user.name" and "user.sys_id".
        JSONArray records = query(url(), user(), pass(), "sys_user_grmember", "group=" + group.getSys_id(), "user.name,user.sys_id", null, null);
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            list.add(new ServiceNowTechnician(record.optString("user.name", null), record.optString("user.sys_id", null)));
        }
        return list;
    }

    /**
     * One page of the CIs whose name contains the search term, as the instance's reply text.
     */
    public String getItems(String searchTerm, String offset, int limit, String url, String user, String pass) throws TPIException {
        // Search term "core" gives "nameLIKEcore^ORDERBYname", and an empty or null term gives
        // just "ORDERBYname".
        String query = (searchTerm != null && !searchTerm.isEmpty() ? "nameLIKE" + searchTerm + "^" : "") + "ORDERBYname";
        // offset must be a decimal string; Integer.valueOf throws NumberFormatException for null
        // or other text before any request is sent.
        OpManagerResponse response = send(new HttpGet(tableUri(url, "cmdb_ci", null, query, "sys_id,name", limit, Integer.valueOf(offset))), user, pass);
        checkResponse(response, TPIConstants.SN_ERROR_CODES.get("connection_fail"));
        // The raw reply text is returned, so the caller gets the result array exactly as the
        // instance sent it.
        return response.getContent();
    }

    /**
     * The CIs of the category, as the instance replied.
     */
    public OpManagerResponse getCMDBDevices(String category, String url, String user, String pass) throws TPIException {
        // The checked response is returned as is, leaving parsing of its "result" to the caller.
        OpManagerResponse response = send(new HttpGet(tableUri(url, "cmdb_ci", null, "category=" + category, "sys_id,name,ip_address,sys_class_name", null, null)), user, pass);
        checkResponse(response, TPIConstants.SN_ERROR_CODES.get("connection_fail"));
        return response;
    }

    public TPIModelList<ServiceNowItem> getItemDetails(String sysId, String url, String user, String pass) throws TPIException {
        TPIModelList<ServiceNowItem> list = new TPIModelList<ServiceNowItem>();
        // Matches on sys_id, so the list normally holds at most one item.
        JSONArray records = query(url, user, pass, "cmdb_ci", "sys_id=" + sysId, "sys_id,name", null, null);
        for (int i = 0; i < records.length(); i++) {
            list.add(new ServiceNowItem(records.getJSONObject(i)));
        }
        return list;
    }

    public ServiceNowRequest addRequest(ServiceNowRequest request, String url, String user, String pass) throws TPIException {
        JSONObject reply = addRecordInTable(request.toJSONObject(), "incident", url, user, pass);
        ServiceNowRequest created = new ServiceNowRequest(reply.optJSONObject("result") != null ? reply.getJSONObject("result") : reply);
        // Alarm id and creation time are copied from the input request onto the one rebuilt from
        // the reply.
        created.setAlarmId(request.getAlarmId());
        created.setSys_created_on(request.getSys_created_on());
        return created;
    }

    public ServiceNowRequest updateRequest(ServiceNowRequest request, String url, String user, String pass) throws TPIException {
        JSONObject reply = updateRecordInTable(request.toJSONObject(), "incident", request.getSys_id(), url, user, pass);
        return new ServiceNowRequest(reply.optJSONObject("result") != null ? reply.getJSONObject("result") : reply);
    }

    /**
     * Resolves the incident with its close code, notes and comments.
     */
    public ServiceNowRequest closeRequest(ServiceNowRequest request, String url, String user, String pass) throws TPIException {
        // Sends whatever the request serializes; the close code and notes must already be set on
        // it by the caller.
        return updateRequest(request, url, user, pass);
    }

    /**
     * Adds the request's description as a work note of the incident.
     */
    public ServiceNowRequest addNotesToRequest(ServiceNowRequest request, String url, String user, String pass) throws TPIException {
        JSONObject notes = new JSONObject();
        // Only work_notes is sent, so no other incident field changes; a null description sends an
        // empty note.
        notes.put("work_notes", request.getDescription() != null ? request.getDescription() : "");
        JSONObject reply = updateRecordInTable(notes, "incident", request.getSys_id(), url, user, pass);
        return new ServiceNowRequest(reply.optJSONObject("result") != null ? reply.getJSONObject("result") : reply);
    }

    public Object getRequestDetails(String sysId, String url, String user, String pass) throws TPIException {
        // Reads only the listed fields and reports a failed status with the record_not_found
        // message; a result that is not an object gives an empty request.
        Object result = result(send(new HttpGet(tableUri(url, "incident", sysId, null, "sys_id,number,state,close_code,close_notes,description", null, null)), user, pass), "record_not_found");
        return new ServiceNowRequest(result instanceof JSONObject ? (JSONObject) result : new JSONObject());
    }

    public ServiceNowEvents addEvent(ServiceNowEvents event, String url, String user, String pass) throws TPIException {
        // Events are written to the em_event table, and the result record becomes the returned
        // event.
        JSONObject reply = addRecordInTable(event.toJSONObject(), "em_event", url, user, pass);
        return new ServiceNowEvents(reply.optJSONObject("result") != null ? reply.getJSONObject("result") : reply);
    }

    /**
     * Calls the instance's clear data API (a scripted REST path) for this server's host record.
     */
    public JSONObject clearData(String instanceSysId, String api, String apikey, String url, String user, String pass) throws TPIException {
        // Same single-slash join as canConnectFromServiceNow; the body names the host record by
        // instanceId together with the API key.
        HttpPost post = new HttpPost(trimUrl(url) + (api.startsWith("/") ? "" : "/") + api);
        JSONObject body = new JSONObject();
        body.put("instanceId", instanceSysId);
        body.put("apikey", apikey);
        setBody(post, body);
        OpManagerResponse response = send(post, user, pass);
        checkResponse(response, TPIConstants.SN_ERROR_CODES.get("connection_fail"));
        // A blank reply gives an empty object instead of a parse error.
        return response.getContent().trim().isEmpty() ? new JSONObject() : new JSONObject(response.getContent());
    }

    /**
     * The CI of the class with this name, or null when there is none.
     */
    public ServiceNowAssetModel checkForAssetInServiceNow(String name, String className) throws TPIException {
        // Exact name match within the class's table, limited to one row; null when none matches.
        JSONArray records = query(url(), user(), pass(), className, "name=" + name, "sys_id,name", 1, null);
        if (records.length() == 0) {
            return null;
        }
        ServiceNowAssetModel model = new ServiceNowAssetModel();
        model.setName(name);
        model.setClassName(className);
        model.setSysId(records.getJSONObject(0).optString("sys_id", null));
        return model;
    }

    public ServiceNowAssetModel addCIinServiceNow(ServiceNowAssetModel asset) throws TPIException {
        JSONObject reply = addRecordInTable(asset.toJSONObject(), asset.getClassName());
        // added is true only when the reply held a "result" with a sys_id.
        JSONObject record = reply.optJSONObject("result");
        asset.setSysId(record != null ? record.optString("sys_id", null) : null);
        asset.setAdded(asset.getSysId() != null);
        return asset;
    }

    public ServiceNowAssetModel updateCIinServiceNow(ServiceNowAssetModel asset) throws TPIException {
        // The reply is not read; updated is set only once updateRecordInTable returns without
        // throwing.
        updateRecordInTable(asset.toJSONObject(), asset.getClassName(), asset.getSysId(), url(), user(), pass());
        asset.setUpdated(true);
        return asset;
    }

    /**
     * The instance's custom columns of incidents (those named "u_...").
     */
    public TPIModelList<TPIRequestCustomFields> getIncidentCustomFields() throws TPIException {
        TPIModelList<TPIRequestCustomFields> fields = new TPIModelList<TPIRequestCustomFields>();
        // Columns of the incident table whose name starts with "u_" and that are active.
        JSONArray records = query(url(), user(), pass(), "sys_dictionary", "name=incident^elementSTARTSWITHu_^active=true", "element,column_label,internal_type", null, null);
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            // internal_type falls back to "string" when absent, and the value is empty because the
            // instance holds no chosen value.
            fields.add(new TPIRequestCustomFields(record.optString("element"), record.optString("column_label"), record.optString("internal_type", "string"), "", Integration.ServiceNow));
        }
        return fields;
    }

    /**
     * Reads the incident custom fields into the cache.
     */
    public void loadCache() throws TPIException {
        // Replaces any earlier cache entry; when the query throws, put is never reached and the
        // old entry stays.
        TPICache.getInstance().put(CUSTOM_FIELDS_CACHE_KEY, getIncidentCustomFields());
    }

    /**
     * The custom fields and values chosen in the notification profile (ServiceNowCustomFields).
     */
    public TPIModelList<TPIRequestCustomFields> getSelectedCustomFields(String profileID) throws TPIException {
        TPIModelList<TPIRequestCustomFields> fields = new TPIModelList<TPIRequestCustomFields>();
        try {
            // Reads every row stored for the profile, in the order the data store returns them.
            DataObject obj = DataAccess.get("ServiceNowCustomFields", new Criteria(new Column("ServiceNowCustomFields", "PROFILEID"), profileID, QueryConstants.EQUAL));
            Iterator<Row> rows = obj.getRows("ServiceNowCustomFields");
            while (rows.hasNext()) {
                Row row = rows.next();
                fields.add(new TPIRequestCustomFields((String) row.get("FIELDNAME"), (String) row.get("FIELDLABEL"), (String) row.get("FIELDTYPE"), (String) row.get("FIELDVALUE"), Integration.ServiceNow));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a row column that is not a String, surfaces as TPIException
            // 6020 with the common_db_error message.
            throw new TPIException(TPIConstants.TPI_ERROR_CODES.get("common_db_error"), 6020);
        }
        return fields;
    }

    /**
     * Replaces the custom fields chosen in the notification profile.
     */
    public void updateSNOWCustomFields(String profileID, TPIModelList<TPIRequestCustomFields> fields) throws TPIException {
        try {
            // Deletes first and then adds, so the call replaces the profile's fields; a null or
            // empty list leaves the profile with none.
            DataAccess.delete(new Criteria(new Column("ServiceNowCustomFields", "PROFILEID"), profileID, QueryConstants.EQUAL));
            if (fields == null || fields.isEmpty()) {
                return;
            }
            // All rows go into one DataObject and are written by a single DataAccess.add call.
            DataObject dataObject = DataAccess.constructDataObject();
            for (TPIRequestCustomFields field : fields) {
                Row row = new Row("ServiceNowCustomFields");
                row.set("PROFILEID", profileID);
                row.set("FIELDNAME", field.getName());
                row.set("FIELDLABEL", field.getLabel());
                row.set("FIELDTYPE", field.getType());
                row.set("FIELDVALUE", field.getValue());
                dataObject.addRow(row);
            }
            // If this add throws, the rows deleted above stay deleted and TPIException 6020 is
            // thrown.
            DataAccess.add(dataObject);
        } catch (Exception e) {
            e.printStackTrace();
            throw new TPIException(TPIConstants.TPI_ERROR_CODES.get("common_db_error"), 6020);
        }
    }
}
