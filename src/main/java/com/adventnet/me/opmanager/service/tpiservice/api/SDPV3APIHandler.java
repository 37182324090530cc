/*
 * Builds and sends v3 service desk calls through one helper, call. It sets the authtoken and
 * Accept headers and, for POST or PUT, form-encodes the JSON input as input_data. Each public
 * operation is a URL under api(url) plus an optional body. Replies come back unchecked, except in
 * getStatuses, which throws a TPIException built from getErrorMessage. getErrorMessage reads both
 * v3 response_status and v1 operation.result replies, so callers can report errors from either
 * API.
 */
package com.adventnet.me.opmanager.service.tpiservice.api;

import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.httpclient.OpManagerHTTPClient;
import com.adventnet.me.opmanager.service.tpiservice.model.OpManagerResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPV3Request;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls of the on-premise service desk's v3 API ("api/v3"): the technician key goes in the
 * authtoken header and the JSON input as the input_data parameter; the reply carries
 * "response_status". The reply is returned as it is; only a server that cannot be reached throws.
 */
public class SDPV3APIHandler {

    /**
     * Input data is attached only to requests that can carry an entity and is silently dropped for
     * a GET, which is why getStatuses puts its list_info into the query string instead.
     */
    static OpManagerResponse call(HttpRequestBase request, JSONObject inputData, OpManagerHTTPClient httpClient, String apiKey) throws TPIException {
        // A null key is sent as an empty header rather than being left out.
        request.setHeader("authtoken", apiKey != null ? apiKey : "");
        request.setHeader("Accept", "application/json");
        if (inputData != null && request instanceof HttpEntityEnclosingRequestBase) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("input_data", inputData.toString()));
            ((HttpEntityEnclosingRequestBase) request).setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
        }
        return httpClient.execute(request);
    }

    /**
     * A trailing slash on the base is trimmed first, so bases with and without one both end in a
     * single /api/v3.
     */
    static String api(String url) {
        return SDPAPIHandler.trimUrl(url) + "/api/v3";
    }

    public static OpManagerResponse addRequest(SDPV3Request request, OpManagerHTTPClient httpClient, String url, String apiKey) throws TPIException {
        return call(new HttpPost(api(url) + "/requests"), new JSONObject().put("request", request.toJSONObject()), httpClient, apiKey);
    }

    public static OpManagerResponse getRequest(Long woId, OpManagerHTTPClient httpClient, String url, String apiKey) throws TPIException {
        return call(new HttpGet(api(url) + "/requests/" + woId), null, httpClient, apiKey);
    }

    /**
     * Sets the request's status by id.
     */
    public static OpManagerResponse setStatus(Long woId, String statusId, OpManagerHTTPClient httpClient, String url, String apiKey) throws TPIException {
        // The body carries nothing but the status, so no other field of the request is sent with
        // the PUT.
        JSONObject request = new JSONObject().put("status", new JSONObject().put("id", statusId));
        return call(new HttpPut(api(url) + "/requests/" + woId), new JSONObject().put("request", request), httpClient, apiKey);
    }

    public static OpManagerResponse closeRequest(Long woId, String closeComment, OpManagerHTTPClient httpClient, String url, String apiKey) throws TPIException {
        JSONObject closure = new JSONObject();
        closure.put("closure_comments", closeComment != null ? closeComment : "");
        // Sent as a PUT to the /close sub-path; a null comment becomes an empty string.
        return call(new HttpPut(api(url) + "/requests/" + woId + "/close"), new JSONObject().put("request", new JSONObject().put("closure_info", closure)), httpClient, apiKey);
    }

    public static OpManagerResponse addNote(Long woId, String noteText, OpManagerHTTPClient httpClient, String url, String apiKey) throws TPIException {
        JSONObject note = new JSONObject();
        note.put("description", noteText != null ? noteText : "");
        // The note is hidden from the requester, sent as a JSON boolean rather than the string
        // "false" used by the v1 note call.
        note.put("show_to_requester", false);
        return call(new HttpPost(api(url) + "/requests/" + woId + "/notes"), new JSONObject().put("note", note), httpClient, apiKey);
    }

    /**
     * The request statuses ({id, name} objects).
     */
    public static JSONArray getStatuses(OpManagerHTTPClient httpClient, String url, String apiKey) throws TPIException {
        // call drops GET bodies, so list_info is URL-encoded into input_data on the query string;
        // it asks for 100 rows, and more statuses are not requested.
        OpManagerResponse response = call(new HttpGet(api(url) + "/statuses?input_data=" + URLEncoder.encode("{\"list_info\":{\"row_count\":100}}", StandardCharsets.UTF_8)), null, httpClient, apiKey);
        // Unlike the other calls, a failed reply throws here, carrying the server's messages and
        // the HTTP status.
        if (!response.isSuccess()) {
            throw new TPIException(getErrorMessage(response.getContent()), response.getStatusCode());
        }
        JSONArray statuses = new JSONObject(response.getContent()).optJSONArray("statuses");
        // A reply without a statuses array gives an empty array, never null.
        return statuses != null ? statuses : new JSONArray();
    }

    /**
     * "success" or "failed" from the reply's response_status, or "" when it has none.
     */
    public static String getStatus(OpManagerResponse response) {
        // Any parse failure gives "" instead of an exception, including null content, a missing
        // response_status, or a response_status that is an array.
        try {
            return new JSONObject(response.getContent()).getJSONObject("response_status").optString("status", "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The messages of a v3 (response_status.messages) or v1 (operation.result.message) reply,
     * joined; "" when there are none.
     */
    public static String getErrorMessage(String reply) {
        StringBuilder message = new StringBuilder();
        try {
            JSONObject object = new JSONObject(reply);
            if (object.has("response_status")) {
                Object status = object.get("response_status");
                // response_status may be a single object or an array of them; a single object is
                // wrapped so both shapes go through the same loop.
                JSONArray statuses = status instanceof JSONArray ? (JSONArray) status : new JSONArray().put(status);
                for (int i = 0; i < statuses.length(); i++) {
                    JSONArray messages = statuses.getJSONObject(i).optJSONArray("messages");
                    if (messages == null) {
                        continue;
                    }
                    for (int j = 0; j < messages.length(); j++) {
                        String text = messages.getJSONObject(j).optString("message", "");
                        if (!text.isEmpty()) {
                            // Non-empty messages are joined with ", ", so "Invalid input" and
                            // "Missing field" give "Invalid input, Missing field".
                            message.append(message.length() > 0 ? ", " : "").append(text);
                        }
                    }
                }
            } else if (object.has("operation")) {
                // A v1 reply contributes its single result message.
                message.append(object.getJSONObject("operation").getJSONObject("result").optString("message", ""));
            }
        } catch (Exception e) {
            // Any parse failure discards the messages already collected and yields "" rather than
            // a partial message.
            return "";
        }
        return message.toString();
    }
}
