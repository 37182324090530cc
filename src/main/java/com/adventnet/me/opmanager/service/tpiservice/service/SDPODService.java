/*
 * Wraps the cloud service desk's REST calls into typed helpers for requests, lookup lists, CI
 * types, CIs, imports, jobs and CI relationships. Each public method builds a URL with apiUrl (or
 * trimUrl for portals), sends it through get or write, which both end in call and then send, and
 * then picks a named array or object out of the JSON reply and wraps it in a model object. The
 * state they share is the stored OAuth client and the inherited settings, which supply the server
 * URL and the portal name. Before any call, a client must be set or passed in, or send fails with
 * code 401. The relationship and unknown-device methods catch every exception, log it and return
 * null, while the rest pass TPIException on to the caller.
 */
package com.adventnet.me.opmanager.service.tpiservice.service;

import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.httpclient.OauthClient;
import com.adventnet.me.opmanager.service.tpiservice.model.OpManagerResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelList;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIServiceFactoryModel;
import com.adventnet.me.opmanager.service.tpiservice.model.sdpod.SDPODCI;
import com.adventnet.me.opmanager.service.tpiservice.model.sdpod.SDPODCIFields;
import com.adventnet.me.opmanager.service.tpiservice.model.sdpod.SDPODCIMetaInfo;
import com.adventnet.me.opmanager.service.tpiservice.model.sdpod.SDPODCIType;
import com.adventnet.me.opmanager.service.tpiservice.model.sdpod.SDPODCategory;
import com.adventnet.me.opmanager.service.tpiservice.model.sdpod.SDPODInputData;
import com.adventnet.me.opmanager.service.tpiservice.model.sdpod.SDPODIntegrations;
import com.adventnet.me.opmanager.service.tpiservice.model.sdpod.SDPODPortal;
import com.adventnet.me.opmanager.service.tpiservice.model.sdpod.SDPODRequest;
import com.adventnet.me.opmanager.service.tpiservice.model.sdpod.SDPODRequestFieldValues;
import com.adventnet.me.opmanager.service.tpiservice.model.sdpod.SDPODRequestStatus;
import com.adventnet.me.opmanager.service.tpiservice.model.sdpod.SDPODSite;
import com.adventnet.me.opmanager.service.tpiservice.model.sdpod.SDPODSubCategory;
import com.adventnet.me.opmanager.service.tpiservice.relationship.RelationshipData;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the cloud service desk's v3 API, signed in with the integration's OAuth client. The
 * portal APIs are at the settings' server URL under "/app/{portal}/api/v3"; bodies and list
 * arguments travel as the "input_data" parameter. A request that the service desk does not have
 * gives code 404.
 */
public class SDPODService extends TPIService {

    /**
     * Used by every call whose client argument is null; a method that takes an OauthClient uses
     * that one instead whenever it is non-null.
     */
    private OauthClient sdpOauthClient;

    public SDPODService() {
    }

    public SDPODService(TPIServiceFactoryModel model) {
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

    public OauthClient getSdpOauthClient() {
        return sdpOauthClient;
    }

    public void setSdpOauthClient(OauthClient sdpOauthClient) {
        this.sdpOauthClient = sdpOauthClient;
    }

    /**
     * A named item of a list (technician, group, item...), as {id, name}.
     */
    public static class ListItem implements TPIModelInterface {

        /**
         * Built once in the constructor and handed out as the same object by toJSONObject, so a
         * caller that changes the returned JSON changes this item too.
         */
        private final JSONObject item;

        public ListItem(JSONObject record) {
            item = new JSONObject();
            // The id is stored as a string, so numeric and text ids come out alike, and a missing
            // id or name becomes "" rather than null. Example: {"id":123,"name":"L1","x":1}
            // becomes {"id":"123","name":"L1"}.
            item.put("id", record.has("id") ? record.get("id").toString() : "");
            item.put("name", record.optString("name", ""));
        }

        @Override
        public JSONObject toJSONObject() {
            return item;
        }
    }

    /**
     * Strips at most one trailing slash and turns null into "". Example: "base/" gives "base", but
     * "base//" gives "base/".
     */
    private static String trimUrl(String url) {
        return url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : (url != null ? url : "");
    }

    /**
     * Example: server "S/" with portal "itdesk" gives "S/app/itdesk/api/v3". A null or empty
     * portal drops the "/app/..." part and gives "S/api/v3". Without settings the result is the
     * relative "/api/v3".
     */
    private String apiUrl(String portalName) {
        String base = trimUrl(tpiSettings != null ? tpiSettings.getServerURL() : null);
        return base + (portalName != null && !portalName.isEmpty() ? "/app/" + portalName : "") + "/api/v3";
    }

    /**
     * Form-style encoding with UTF-8, so a space becomes '+' and JSON braces and quotes become
     * %-escapes, which keeps the whole JSON text inside one query value.
     */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Only sends the request. The status code is not checked here, which lets getRequestRecord see
     * a 404 itself. When no client is available, it fails before anything goes over the network.
     */
    private OpManagerResponse send(OauthClient client, HttpRequestBase request) throws TPIException {
        OauthClient oauthClient = client != null ? client : sdpOauthClient;
        if (oauthClient == null) {
            throw new TPIException(TPIConstants.SDPOD_ERROR_CODES.get("auth_failed"), 401);
        }
        request.setHeader("Accept", "application/json");
        return oauthClient.execute(request);
    }

    /**
     * The reply as JSON, after a status outside 2xx was turned into a TPIException.
     */
    private JSONObject call(OauthClient client, HttpRequestBase request, String errorKey) throws TPIException {
        // checkResponse gets the message stored under errorKey, so each caller picks the wording
        // of its own failure.
        OpManagerResponse response = send(client, request);
        checkResponse(response, TPIConstants.SDPOD_ERROR_CODES.get(errorKey));
        // An empty or blank body, as DELETE calls may return, becomes an empty object, so callers
        // can use opt* lookups without a null check. A body that is not JSON makes the JSONObject
        // constructor throw.
        return response.getContent().trim().isEmpty() ? new JSONObject() : new JSONObject(response.getContent());
    }

    private JSONObject get(OauthClient client, String url, TPIModelInterface inputData, String errorKey) throws TPIException {
        // The input is sent as the single query parameter input_data. Example:
        // {"list_info":{"row_count":100}} becomes "?input_data=" followed by that text encoded.
        // With null input the URL is used as it stands.
        return call(client, new HttpGet(url + (inputData != null ? "?input_data=" + encode(inputData.toJSONObject().toString()) : "")), errorKey);
    }

    private JSONObject write(OauthClient client, HttpEntityEnclosingRequestBase request, JSONObject inputData, String errorKey) throws TPIException {
        // The body is a form with one field, input_data, holding the JSON text. With null input no
        // entity is set, so the POST or PUT goes out with no body, which autoGenerateTemplate
        // relies on.
        if (inputData != null) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("input_data", inputData.toString()));
            request.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
        }
        return call(client, request, errorKey);
    }

    /**
     * A missing key, or a key that does not hold an array, gives an empty array, so the callers'
     * loops just run zero times.
     */
    private static JSONArray array(JSONObject reply, String key) {
        JSONArray array = reply.optJSONArray(key);
        return array != null ? array : new JSONArray();
    }

    /**
     * Wraps the body in the envelope the API expects, e.g. wrap("note", n) gives {"note": n}.
     */
    private static JSONObject wrap(String key, JSONObject value) {
        return new JSONObject().put(key, value);
    }

    /**
     * Takes its own base URL and client, and the URL has no portal segment, so portals can be
     * listed before the settings name one. A null client still falls back to the stored one.
     */
    public TPIModelList<SDPODPortal> getPortals(OauthClient oauthClient, String baseUrl) throws TPIException {
        TPIModelList<SDPODPortal> portals = new TPIModelList<SDPODPortal>();
        JSONArray array = array(get(oauthClient, trimUrl(baseUrl) + "/api/v3/portals", null, "getting_portals_failed"), "portals");
        for (int i = 0; i < array.length(); i++) {
            portals.add(new SDPODPortal(array.getJSONObject(i)));
        }
        return portals;
    }

    public TPIModelList<SDPODRequestStatus> getAllRequestStatus(String portalName) throws TPIException {
        TPIModelList<SDPODRequestStatus> statuses = new TPIModelList<SDPODRequestStatus>();
        JSONArray array = array(get(null, apiUrl(portalName) + "/statuses", null, "error_fetching_values"), "statuses");
        for (int i = 0; i < array.length(); i++) {
            statuses.add(new SDPODRequestStatus(array.getJSONObject(i)));
        }
        return statuses;
    }

    /**
     * Raises the request; the returned request carries the new id.
     */
    public SDPODRequest addRequest(SDPODRequest request, String portalName) throws TPIException {
        // The body is {"request": {...}}. The result is a fresh request that holds only the id.
        // The id is null when the reply has no "request" object or that object has no "id".
        JSONObject reply = write(null, new HttpPost(apiUrl(portalName) + "/requests"), wrap("request", request.toJSONObject()), "addrequest_failed");
        SDPODRequest created = new SDPODRequest();
        JSONObject record = reply.optJSONObject("request");
        created.setId(record != null && record.has("id") ? record.get("id").toString() : null);
        return created;
    }

    public SDPODRequest addNotes(SDPODRequest request, String portalName) throws TPIException {
        // The notes must be non-null. The request passed in is returned as it stands; nothing from
        // the reply is copied into it.
        write(null, new HttpPost(apiUrl(portalName) + "/requests/" + request.getId() + "/notes"), wrap("note", request.getNotes().toJSONObject()), "alterrequest_failed");
        return request;
    }

    /**
     * Moves the request to its status id; the returned request tells whether that took.
     */
    public SDPODRequest changeRequestStatus(SDPODRequest request, String portalName) throws TPIException {
        // Only the status id is sent, as {"request":{"status":{"id":...}}}, so the PUT changes
        // nothing else on the request.
        JSONObject status = new JSONObject().put("status", new JSONObject().put("id", request.getStatusId()));
        JSONObject reply = write(null, new HttpPut(apiUrl(portalName) + "/requests/" + request.getId()), wrap("request", status), "reopenrequest_failed");
        JSONObject responseStatus = reply.optJSONObject("response_status");
        // Counted as changed when response_status is missing, has no status, or says "success" in
        // any case. Any other value, e.g. "failed", sets false. Error status codes have already
        // thrown inside write.
        request.setStatusChanged(responseStatus == null || "success".equalsIgnoreCase(responseStatus.optString("status", "success")));
        return request;
    }

    /**
     * The request's record, or null when the service desk does not have it.
     */
    private JSONObject getRequestRecord(String woID, String portalName) throws TPIException {
        // Uses send rather than call so that a 404 can be turned into "not found" before
        // checkResponse would raise it as an error.
        OpManagerResponse response = send(null, new HttpGet(apiUrl(portalName) + "/requests/" + woID));
        if (response.getStatusCode() == 404) {
            return null;
        }
        checkResponse(response, TPIConstants.SDPOD_ERROR_CODES.get("check_req_validity_failed"));
        // Gives null when a successful reply has no "request" object; callers treat that the same
        // as a 404.
        return new JSONObject(response.getContent()).optJSONObject("request");
    }

    /**
     * True when the request is in the trash, or gone.
     */
    public boolean isRequestTrashed(SDPODRequest request, String portalName) throws TPIException {
        JSONObject record = getRequestRecord(request.getId(), portalName);
        // Example: a reply of {"request":{"is_trashed":false,"deleted":true}} gives true, and so
        // does a 404.
        return record == null || record.optBoolean("is_trashed", false) || record.optBoolean("deleted", false);
    }

    public boolean checkRequestAvailability(String woID, String portalName) throws TPIException {
        JSONObject record = getRequestRecord(woID, portalName);
        // True only when the record exists and is_trashed is false or absent. The "deleted" flag
        // is not read here.
        return record != null && !record.optBoolean("is_trashed", false);
    }

    /**
     * True while the request is not in the closed status, so notes can still be added; a request
     * that the service desk does not have gives code 404.
     */
    public boolean checkTicketValidity(SDPODRequest request, String portalName, String closedStatusId) throws TPIException {
        JSONObject record = getRequestRecord(request.getId(), portalName);
        if (record == null) {
            throw new TPIException(TPIConstants.SDPOD_ERROR_CODES.get("check_req_validity_failed"), 404);
        }
        JSONObject status = record.optJSONObject("status");
        // Both ids are compared as strings, so a numeric status id 5 matches a closedStatusId of
        // "5".
        String statusId = status != null && status.has("id") ? status.get("id").toString() : null;
        // A null closedStatusId always gives true. A record without a status also gives true,
        // because the null status id never equals a non-null closedStatusId.
        return closedStatusId == null || !closedStatusId.equals(statusId);
    }

    /**
     * Reduces each record of the array under key to {id, name}; every other field of the reply is
     * dropped.
     */
    private TPIModelList<ListItem> list(String url, TPIModelInterface inputData, String key) throws TPIException {
        TPIModelList<ListItem> items = new TPIModelList<ListItem>();
        JSONArray array = array(get(null, url, inputData, "error_fetching_values"), key);
        for (int i = 0; i < array.length(); i++) {
            items.add(new ListItem(array.getJSONObject(i)));
        }
        return items;
    }

    public TPIModelList<SDPODCategory> getCategories(String portalName) throws TPIException {
        TPIModelList<SDPODCategory> categories = new TPIModelList<SDPODCategory>();
        JSONArray array = array(get(null, apiUrl(portalName) + "/categories", null, "error_fetching_values"), "categories");
        for (int i = 0; i < array.length(); i++) {
            categories.add(new SDPODCategory(array.getJSONObject(i)));
        }
        return categories;
    }

    public TPIModelList<SDPODSubCategory> getSubCategories(SDPODCategory category, String portalName) throws TPIException {
        TPIModelList<SDPODSubCategory> subCategories = new TPIModelList<SDPODSubCategory>();
        // The subcategories are read under their category's id, which must be set.
        JSONArray array = array(get(null, apiUrl(portalName) + "/categories/" + category.getId() + "/subcategories", null, "error_fetching_values"), "subcategories");
        for (int i = 0; i < array.length(); i++) {
            subCategories.add(new SDPODSubCategory(array.getJSONObject(i)));
        }
        return subCategories;
    }

    public TPIModelList<ListItem> getItems(SDPODSubCategory subCategory, String portalName) throws TPIException {
        // Needs both the category id held by the subcategory and the subcategory's own id to build
        // the path.
        return list(apiUrl(portalName) + "/categories/" + subCategory.getCategoryId() + "/subcategories/" + subCategory.getId() + "/items", null, "items");
    }

    public TPIModelList<SDPODSite> getSites(String portalName) throws TPIException {
        TPIModelList<SDPODSite> sites = new TPIModelList<SDPODSite>();
        JSONArray array = array(get(null, apiUrl(portalName) + "/sites", null, "error_fetching_values"), "sites");
        for (int i = 0; i < array.length(); i++) {
            sites.add(new SDPODSite(array.getJSONObject(i)));
        }
        return sites;
    }

    public TPIModelList<ListItem> getTechnicians(String portalName) throws TPIException {
        return list(apiUrl(portalName) + "/technicians", null, "technicians");
    }

    /**
     * The input data goes out as the input_data query parameter, so it can carry list_info for
     * searching or paging.
     */
    public TPIModelList<ListItem> getTechnicians(String portalName, SDPODInputData inputData) throws TPIException {
        return list(apiUrl(portalName) + "/technicians", inputData, "technicians");
    }

    /**
     * The groups of the site, or with no site the groups that belong to no site.
     */
    public TPIModelList<ListItem> getAllGroups(SDPODSite site, String portalName) throws TPIException {
        JSONObject listInfo = new JSONObject();
        JSONObject criteria = new JSONObject();
        criteria.put("field", "site");
        criteria.put("condition", "is");
        // A site with an id becomes {"id": ...}. No site, or a site without an id, sends JSON
        // null, which is what asks for the groups with no site.
        criteria.put("value", site != null && site.getId() != null ? (Object) new JSONObject().put("id", site.getId()) : JSONObject.NULL);
        listInfo.put("search_criteria", criteria);
        // Only one page of up to 100 rows is asked for; no further pages are fetched.
        listInfo.put("row_count", 100);
        final JSONObject input = new JSONObject().put("list_info", listInfo);
        // The anonymous model only hands the prebuilt input to get, which serializes it into the
        // query.
        return list(apiUrl(portalName) + "/groups", new TPIModelInterface() {
            public JSONObject toJSONObject() {
                return input;
            }
        }, "groups");
    }

    public SDPODRequestFieldValues getRequestFieldValues(String portalName) throws TPIException {
        SDPODRequestFieldValues values = new SDPODRequestFieldValues();
        // Each pair is the field name stored in the result and the endpoint that is also the
        // reply's array key. That makes three separate GETs, e.g. "priority" gets the {id, name}
        // list read from "/priorities".
        String[][] fields = {{"priority", "priorities"}, {"urgency", "urgencies"}, {"impact", "impacts"}};
        for (String[] field : fields) {
            values.addRequestField(field[0], list(apiUrl(portalName) + "/" + field[1], null, field[1]).toJSONArray());
        }
        return values;
    }

    public JSONArray getAllIntegrations(OauthClient oauthClient, String portalName, SDPODInputData inputData) throws TPIException {
        return array(get(oauthClient, apiUrl(portalName) + "/integrations", inputData, "error_fetching_values"), "integrations");
    }

    public void enableIntegration(OauthClient oauthClient, String portalName, SDPODIntegrations integration, String integrationId) throws TPIException {
        write(oauthClient, new HttpPut(apiUrl(portalName) + "/integrations/" + integrationId), integration.toJSONObject(), "error_fetching_values");
    }

    public JSONArray getCITypes(OauthClient oauthClient, String portalName, SDPODInputData inputData) throws TPIException {
        return array(get(oauthClient, apiUrl(portalName) + "/ci_types", inputData, "error_fetching_values"), "ci_types");
    }

    public SDPODCIType addCitype(String portalName, SDPODCIType ciType) throws TPIException {
        JSONObject reply = write(null, new HttpPost(apiUrl(portalName) + "/ci_types"), wrap("ci_type", ciType.toJSONObject()), "error_fetching_values");
        // A reply without "ci_type" still yields a CI type, built from an empty object.
        return new SDPODCIType(reply.optJSONObject("ci_type") != null ? reply.getJSONObject("ci_type") : new JSONObject());
    }

    public void deleteciType(String ciTypeId, String portalName) throws TPIException {
        // DELETE goes through call directly, with no body; an empty reply is read as {}.
        call(null, new HttpDelete(apiUrl(portalName) + "/ci_types/" + ciTypeId), "error_fetching_values");
    }

    /**
     * Adds the user defined fields; the returned fields tell whether that took.
     */
    public SDPODCIFields addUDFields(OauthClient oauthClient, String portalName, SDPODCIFields fields) throws TPIException {
        // The fields' JSON is sent as it stands, not wrapped in an envelope like addRequest's
        // body. The success flag follows the same rule as changeRequestStatus.
        JSONObject reply = write(oauthClient, new HttpPost(apiUrl(portalName) + "/udf_fields"), fields.toJSONObject(), "error_fetching_values");
        JSONObject responseStatus = reply.optJSONObject("response_status");
        fields.setIsSucess(responseStatus == null || "success".equalsIgnoreCase(responseStatus.optString("status", "success")));
        return fields;
    }

    public void autoGenerateTemplate(OauthClient oauthClient, String portalName, String ciTypeId) throws TPIException {
        // Passing null input makes write send the POST with no body.
        write(oauthClient, new HttpPost(apiUrl(portalName) + "/ci_types/" + ciTypeId + "/_generate_template"), null, "error_fetching_values");
    }

    /**
     * The field metadata of the CI type's records, or null when the reply has none.
     */
    public SDPODCIMetaInfo getMetaInfo(OauthClient oauthClient, String portalName, String apiName, SDPODCIMetaInfo input) throws TPIException {
        // apiName is put into the path as it stands, and the input is sent as input_data.
        JSONObject reply = get(oauthClient, apiUrl(portalName) + "/" + apiName + "/_metainfo", input, "error_fetching_values");
        JSONObject metainfo = reply.optJSONObject("metainfo");
        return metainfo != null ? new SDPODCIMetaInfo(metainfo) : null;
    }

    /**
     * The first CI of the type that matches the input, or a CI without id.
     */
    public SDPODCI getCIDetails(SDPODInputData inputData, String apiName, String portalName) throws TPIException {
        // The CIs are read from the array whose key equals apiName. Only the first match is used;
        // any further ones are ignored.
        JSONArray array = array(get(null, apiUrl(portalName) + "/" + apiName, inputData, "error_fetching_values"), apiName);
        return array.length() > 0 ? new SDPODCI(apiName, array.getJSONObject(0)) : new SDPODCI();
    }

    /**
     * Adds the CI; its id is "" when the service desk gave none.
     */
    public SDPODCI addCi(String portalName, SDPODCI ci, String apiName) throws TPIException {
        // The CI's JSON is sent unwrapped. The reply record is looked up under the CI's own api
        // name, while the URL uses the apiName argument, so both must agree for the id to be
        // found.
        JSONObject reply = write(null, new HttpPost(apiUrl(portalName) + "/" + apiName), ci.toJSONObject(), "error_fetching_values");
        JSONObject record = reply.optJSONObject(ci.getApiName());
        return new SDPODCI(apiName, record != null ? record : new JSONObject());
    }

    public void updateCi(String portalName, SDPODCI ci, String apiName, Long ciid) throws TPIException {
        write(null, new HttpPut(apiUrl(portalName) + "/" + apiName + "/" + ciid), ci.toJSONObject(), "error_fetching_values");
    }

    public void deleteCI(String portalName, String apiName, Long ciid) throws TPIException {
        call(null, new HttpDelete(apiUrl(portalName) + "/" + apiName + "/" + ciid), "error_fetching_values");
    }

    /**
     * Uploads the zip of CI files for import and returns the id of the import job. The input data
     * is given already URL encoded.
     */
    public String bulkLoadCI(String portalName, String encodedInputData, String zipPath) throws TPIException {
        // encodedInputData is appended as it stands, with no encode call, so the caller must
        // URL-encode it first.
        HttpPost post = new HttpPost(apiUrl(portalName) + "/import?input_data=" + encodedInputData);
        // The zip goes as the multipart part "file", and the file is read from zipPath when the
        // request is sent.
        post.setEntity(MultipartEntityBuilder.create().addBinaryBody("file", new File(zipPath)).build());
        JSONObject reply = call(null, post, "error_fetching_values");
        // The job is looked for under "import" first, then under "job".
        JSONObject job = reply.optJSONObject("import");
        if (job == null) {
            job = reply.optJSONObject("job");
        }
        // The id comes from job_id.id when job_id is an object, else from the job's own id; null
        // when neither is present. Example: {"import":{"job_id":{"id":"77"}}} gives "77", and
        // {"job":{"id":12}} gives "12".
        return job != null ? (job.optJSONObject("job_id") != null ? job.getJSONObject("job_id").optString("id", null) : job.optString("id", null)) : null;
    }

    public JSONObject importUploadHistory(SDPODInputData inputData, String portalName) throws TPIException {
        return get(null, apiUrl(portalName) + "/import_history", inputData, "error_fetching_values");
    }

    /**
     * The status of the job (e.g. "SCHEDULED", "RUNNING", "COMPLETED").
     */
    public String pollJobId(String jobId, String portalName) throws TPIException {
        JSONObject job = get(null, apiUrl(portalName) + "/jobs/" + jobId, null, "error_fetching_values").optJSONObject("job");
        if (job == null) {
            return null;
        }
        Object status = job.opt("status");
        // A status object yields its "name", and a plain value its text. Example:
        // {"job":{"status":{"name":"RUNNING"}}} gives "RUNNING". A missing job or status gives
        // null.
        return status instanceof JSONObject ? ((JSONObject) status).optString("name", null) : (status != null ? status.toString() : null);
    }

    public JSONArray getRelationshipTypes(String portalName, SDPODInputData inputData) throws TPIException {
        return array(get(null, apiUrl(portalName) + "/relationship_types", inputData, "error_fetching_values"), "relationship_types");
    }

    /**
     * Adds the relationship; the same data with its new id, or null when it was refused.
     */
    public RelationshipData addRelationship(RelationshipData relationship) {
        try {
            JSONObject parent = new JSONObject().put("id", relationship.getParent().getId());
            if (relationship.getParent().getApiName() != null && !relationship.getParent().getApiName().isEmpty()) {
                parent.put("ci_type", new JSONObject().put("api_plural_name", relationship.getParent().getApiName()));
            }
            JSONObject child = new JSONObject().put("id", relationship.getChild().getId());
            // The child's CI type is sent only when its id is non-null and non-zero.
            if (relationship.getChild().getCiTypeId() != null && relationship.getChild().getCiTypeId() != 0L) {
                child.put("ci_type", new JSONObject().put("id", relationship.getChild().getCiTypeId()));
            }
            JSONObject body = new JSONObject();
            body.put("relationship_type", new JSONObject().put("id", relationship.getLinkType()));
            body.put("ci", child);
            // Falls back to the "cmdb" path when the parent has no api name. The portal comes from
            // the settings property, not from an argument.
            String apiName = relationship.getParent().getApiName() != null && !relationship.getParent().getApiName().isEmpty() ? relationship.getParent().getApiName() : "cmdb";
            JSONObject reply = write(null, new HttpPost(apiUrl(portalName()) + "/" + apiName + "/" + relationship.getParent().getId() + "/relationships"), wrap("relationship", body), "error_fetching_values");
            JSONObject record = reply.optJSONObject("relationship");
            if (record != null && record.has("id")) {
                // The new id is set on the object passed in, and that same object is returned.
                relationship.setRel_id(record.get("id").toString());
                return relationship;
            }
        } catch (Exception e) {
            tpilogerr.info("SDPOD :: Unable to add the relationship " + relationship.getParent().getId() + "-" + relationship.getChild().getId() + " " + e.getMessage());
        }
        return null;
    }

    /**
     * Adds each relationship and returns those that the service desk took.
     */
    public List addRelationship(List relationships) {
        // Each element must be a RelationshipData; the cast sits outside any try, so a wrong type
        // throws. Results keep the input order, and refused ones are left out.
        List added = new ArrayList();
        for (Object relationship : relationships) {
            RelationshipData result = addRelationship((RelationshipData) relationship);
            if (result != null) {
                added.add(result);
            }
        }
        return added;
    }

    /**
     * Removes the relationship of the parent CI; its id, or null when it could not be removed.
     */
    public String deleteRelationship(String relId, String parentCIID, String apiName) {
        try {
            String parentApi = apiName != null && !apiName.isEmpty() ? apiName : "cmdb";
            // relId is returned only when call raised nothing; any error is logged and gives null.
            call(null, new HttpDelete(apiUrl(portalName()) + "/" + parentApi + "/" + parentCIID + "/relationships/" + relId), "error_fetching_values");
            return relId;
        } catch (Exception e) {
            tpilogerr.info("SDPOD :: Unable to delete the relationship " + relId + " " + e.getMessage());
            return null;
        }
    }

    private String portalName() {
        // A null setting or a missing property gives null, so apiUrl then leaves out the
        // "/app/{portal}" segment.
        return tpiSettings != null ? tpiSettings.getTPIPropValueWithKey("OnDemandPortal") : null;
    }

    private String unknownApiName() {
        // The api name is looked up from the database for "SDPOD" and "Unknown", with "ci_unknown"
        // as the fallback. It is looked up again on each call.
        String apiName = dbHandler != null ? dbHandler.getCIApiName("SDPOD", "Unknown") : null;
        return apiName != null && !apiName.isEmpty() ? apiName : "ci_unknown";
    }

    /**
     * Adds a device that the product does not manage as a CI of the Unknown type; its CI id, or
     * null when it could not be added.
     */
    public String addUnknownDevice(String deviceName) {
        try {
            SDPODCI ci = new SDPODCI(deviceName, unknownApiName(), null);
            // Marks the CI's data source as "OPM" before it is sent.
            ci.setDataSourceName("OPM");
            String id = addCi(portalName(), ci, unknownApiName()).getCi_id();
            // An empty id, which addCi gives when the reply holds no record, is turned into null
            // so that callers test only for null.
            return id != null && !id.isEmpty() ? id : null;
        } catch (Exception e) {
            tpilogerr.info("SDPOD :: Unable to add the device " + deviceName + " " + e.getMessage());
            return null;
        }
    }

    /**
     * Removes the CI of a device that the product does not manage; its id, or null when it could
     * not be removed.
     */
    public String deleteUnkownDevice(long ciid) {
        try {
            // Deletes under the same Unknown type api name that addUnknownDevice uses, so the CI
            // is found under its own type.
            deleteCI(portalName(), unknownApiName(), ciid);
            return String.valueOf(ciid);
        } catch (Exception e) {
            tpilogerr.info("SDPOD :: Unable to delete the CI " + ciid + " " + e.getMessage());
            return null;
        }
    }

    /**
     * Adds the current unmanaged devices that are not synced yet; for each added one a map with
     * its "CIID" and "NAME".
     */
    public List syncAllnonMODevices(List syncedDevices, HashSet currentDevices) throws TPIException {
        List added = new ArrayList();
        // A null set of current devices gives an empty list instead of failing.
        if (currentDevices == null) {
            return added;
        }
        for (Object device : currentDevices) {
            // Devices are compared by their text, so syncedDevices must hold names as strings; a
            // null device becomes "null".
            String name = String.valueOf(device);
            if (syncedDevices != null && syncedDevices.contains(name)) {
                continue;
            }
            // addUnknownDevice catches everything, so nothing thrown in this loop reaches the
            // caller; a device that fails is skipped and tried again on the next sync. The result
            // follows the set's iteration order.
            String ciid = addUnknownDevice(name);
            if (ciid != null) {
                Map<String, String> details = new HashMap<String, String>();
                details.put("CIID", ciid);
                details.put("NAME", name);
                added.add(details);
            }
        }
        return added;
    }
}
