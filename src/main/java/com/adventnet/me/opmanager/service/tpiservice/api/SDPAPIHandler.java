package com.adventnet.me.opmanager.service.tpiservice.api;

import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.httpclient.OpManagerHTTPClient;
import com.adventnet.me.opmanager.service.tpiservice.model.OpManagerResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPRequest;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Calls of the on-premise service desk's v1 request API ("sdpapi"): each is a form post of an
 * operation name, the technician key and the JSON input data, answered in JSON
 * ({"operation": {"result": {"status", "message"}, "Details": ...}}). The reply is returned as it
 * is; only a server that cannot be reached throws.
 */
public class SDPAPIHandler {

    static String trimUrl(String url) {
        // Only one trailing slash is removed so that paths starting with "/" join cleanly; for
        // example, "host:8080/" becomes "host:8080". Null becomes "", leaving just the path.
        return url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : (url != null ? url : "");
    }

    /**
     * Posts the operation with {"operation": {"details": details}} as input data.
     */
    public static OpManagerResponse callOperation(String path, String operationName, JSONObject details, OpManagerHTTPClient httpClient, String url, String apiKey) throws TPIException {
        HttpPost post = new HttpPost(trimUrl(url) + path);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("OPERATION_NAME", operationName));
        // A null key is sent as an empty key rather than left out.
        params.add(new BasicNameValuePair("TECHNICIAN_KEY", apiKey != null ? apiKey : ""));
        params.add(new BasicNameValuePair("format", "json"));
        // GET_REQUEST passes null here, so it sends no INPUT_DATA.
        if (details != null) {
            params.add(new BasicNameValuePair("INPUT_DATA", new JSONObject().put("operation", new JSONObject().put("details", details)).toString()));
        }
        // UTF-8 keeps non-ASCII text in the JSON intact through form encoding.
        post.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
        return httpClient.execute(post);
    }

    public static OpManagerResponse addRequest(SDPRequest request, OpManagerHTTPClient httpClient, String url, String apiKey) throws TPIException {
        return callOperation("/sdpapi/request", "ADD_REQUEST", request.toJSONObject(), httpClient, url, apiKey);
    }

    /**
     * Sets the work order back to Open with the request's fields.
     */
    public static OpManagerResponse reopenRequest(SDPRequest request, OpManagerHTTPClient httpClient, String url, String apiKey) throws TPIException {
        // This changes the caller's request object, whose status stays Open after the call.
        request.setStatus("Open");
        // The work order id must be set on the request, as it goes into the path.
        return callOperation("/sdpapi/request/" + request.getwoId(), "EDIT_REQUEST", request.toJSONObject(), httpClient, url, apiKey);
    }

    public static OpManagerResponse closeRequest(Long woId, String closeComment, OpManagerHTTPClient httpClient, String url, String apiKey) throws TPIException {
        JSONObject details = new JSONObject();
        details.put("closeAccepted", "Accepted");
        details.put("closeComment", closeComment != null ? closeComment : "");
        return callOperation("/sdpapi/request/" + woId, "CLOSE_REQUEST", details, httpClient, url, apiKey);
    }

    public static OpManagerResponse addNote(Long woId, String noteText, OpManagerHTTPClient httpClient, String url, String apiKey) throws TPIException {
        JSONObject note = new JSONObject();
        note.put("isPublic", "false");
        note.put("notesText", noteText != null ? noteText : "");
        JSONObject details = new JSONObject().put("notes", new JSONObject().put("note", note));
        return callOperation("/sdpapi/request/" + woId + "/notes", "ADD_NOTE", details, httpClient, url, apiKey);
    }

    public static OpManagerResponse getRequest(Long woId, OpManagerHTTPClient httpClient, String url, String apiKey) throws TPIException {
        return callOperation("/sdpapi/request/" + woId, "GET_REQUEST", null, httpClient, url, apiKey);
    }

    /**
     * The result status of a v1 reply ("Success" or "Failed"), or "" when the reply has none.
     */
    public static String getStatus(OpManagerResponse response) {
        try {
            // Any reply without this shape, including one that is not JSON, gives "" instead of
            // throwing.
            JSONObject result = new JSONObject(response.getContent()).getJSONObject("operation").getJSONObject("result");
            return result.optString("status", "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The work order id of a v1 add reply, or null.
     */
    public static Long getWorkOrderId(OpManagerResponse response) {
        try {
            JSONObject details = new JSONObject(response.getContent()).getJSONObject("operation").getJSONObject("Details");
            // Either key case is accepted, and upper case wins when both are present. An id that
            // is not numeric gives null.
            Object id = details.has("WORKORDERID") ? details.get("WORKORDERID") : details.opt("workorderid");
            return id != null ? Long.valueOf(id.toString()) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
