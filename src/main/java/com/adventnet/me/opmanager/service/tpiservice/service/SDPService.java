package com.adventnet.me.opmanager.service.tpiservice.service;

import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.OpManagerResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIServiceFactoryModel;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.xml.SDPAssetRecord;
import com.adventnet.me.opmanager.service.tpiservice.relationship.RelationshipData;

import java.beans.PropertyChangeEvent;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the on-premise service desk's CMDB, at the settings' server URL with the settings'
 * technician key: CI records through the CMDB API (XML records, JSON replies) and relationships
 * through the v3 API. Requests are raised through the request API handlers.
 */
public class SDPService extends TPIService {

    public SDPService() {
    }

    public SDPService(TPIServiceFactoryModel model) {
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

    private String serverUrl() {
        String url = tpiSettings != null ? tpiSettings.getServerURL() : null;
        // One trailing slash is dropped so that appending "/api/..." gives a single slash. For
        // example, "host:8080/" becomes "host:8080". With no settings or no URL, the result is "".
        return url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : (url != null ? url : "");
    }

    private String apiKey() {
        // A missing key is sent as "" rather than null.
        return tpiSettings != null && tpiSettings.getApikey() != null ? tpiSettings.getApikey() : "";
    }

    /**
     * The first value found under any of the keys, searching the reply's nested objects.
     */
    static String findValue(Object node, String... keys) {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            for (String key : keys) {
                if (object.has(key) && !(object.get(key) instanceof JSONObject) && !(object.get(key) instanceof JSONArray)) {
                    return String.valueOf(object.get(key));
                }
            }
            for (String name : object.keySet()) {
                String value = findValue(object.get(name), keys);
                if (value != null) {
                    return value;
                }
            }
        } else if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) {
                String value = findValue(array.get(i), keys);
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * Runs a CMDB API operation on the record and returns the reply; a reply whose status is not
     * success throws with the CMDB's message.
     */
    private JSONObject cmdbOperation(String operationName, SDPAssetRecord record, boolean withAttributes) throws TPIException {
        HttpPost post = new HttpPost(serverUrl() + "/api/cmdb/ci");
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("OPERATION_NAME", operationName));
        params.add(new BasicNameValuePair("TECHNICIAN_KEY", apiKey()));
        params.add(new BasicNameValuePair("format", "json"));
        // Add and update send the record with its attributes. Read and delete pass false.
        params.add(new BasicNameValuePair("INPUT_DATA", record.toXML(withAttributes)));
        post.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
        OpManagerResponse response = execute(post);
        checkResponse(response, TPIConstants.SDP_ERROR_CODES.get("asset_sync_failed"));
        // A reply that is not a JSON object, such as an empty or HTML body, becomes an empty
        // object. Then no status is found and the call counts as a success.
        JSONObject reply = response.getContent().trim().startsWith("{") ? new JSONObject(response.getContent()) : new JSONObject();
        String status = findValue(reply, "status");
        // Only an explicit status other than "success" (in any case) fails the call. A reply with
        // no status passes.
        if (status != null && !"success".equalsIgnoreCase(status)) {
            String message = findValue(reply, "message");
            // Code 7040 marks a refusal by the CMDB itself. isCIPresent reads that code as "no
            // such CI".
            throw new TPIException(TPIConstants.SDP_ERROR_CODES.get("asset_sync_failed") + (message != null ? " : " + message : ""), 7040);
        }
        return reply;
    }

    /**
     * Adds the CI and returns its id (null when the CMDB gave none).
     */
    public Long addCI(SDPAssetRecord record) throws TPIException {
        // The keys are tried in this order because replies name the id differently.
        String id = findValue(cmdbOperation("add", record, true), "ciid", "CI ID", "ciId", "id");
        // Only an all-digit id is kept: "12345" gives 12345, while "CI-12" or "null" gives null.
        // More than 19 digits overflows a long, and Long.valueOf then throws
        // NumberFormatException.
        return id != null && id.matches("\\d+") ? Long.valueOf(id) : null;
    }

    public void updateCI(SDPAssetRecord record) throws TPIException {
        cmdbOperation("update", record, true);
    }

    public void deleteCI(SDPAssetRecord record) throws TPIException {
        cmdbOperation("delete", record, false);
    }

    /**
     * True when the CMDB has a CI of this name (and type, when given).
     */
    public boolean isCIPresent(SDPAssetRecord record) throws TPIException {
        try {
            JSONObject reply = cmdbOperation("read", record, false);
            // The CI counts as present only when the reply names it under one of these keys.
            return findValue(reply, "CI Name", "ciname", "name") != null;
        } catch (TPIException e) {
            // A CMDB refusal (7040) or a 404 means the CI is absent. Every other failure is
            // rethrown.
            if (e.getErrorCode() != null && (e.getErrorCode() == 7040 || e.getErrorCode() == 404)) {
                return false;
            }
            throw e;
        }
    }

    private OpManagerResponse v3(HttpRequestBase request, JSONObject inputData) throws TPIException {
        // The v3 API takes the key in the "authtoken" header, unlike the CMDB API, which takes it
        // as a form field.
        request.setHeader("authtoken", apiKey());
        request.setHeader("Accept", "application/json");
        // Only a POST carries input_data. For GET and DELETE the data is ignored.
        if (inputData != null && request instanceof HttpPost) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("input_data", inputData.toString()));
            ((HttpPost) request).setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
        }
        return execute(request);
    }

    /**
     * The CMDB's relationship types ({id, name, inverse_type}).
     */
    public JSONArray getRelationshipTypes() throws TPIException {
        OpManagerResponse response = v3(new HttpGet(serverUrl() + "/api/v3/relationship_types"), null);
        checkResponse(response, TPIConstants.SDP_ERROR_CODES.get("asset_sync_failed"));
        JSONArray types = new JSONObject(response.getContent()).optJSONArray("relationship_types");
        // A reply without "relationship_types" gives an empty array. A body that is not JSON still
        // throws from the JSONObject constructor.
        return types != null ? types : new JSONArray();
    }

    /**
     * Adds the relationship; the same data with its new id, or null when it was refused.
     */
    public RelationshipData addRelationship(RelationshipData relationship) {
        // Every failure is logged and turned into null, so one refused relationship does not stop
        // the others in a batch.
        try {
            JSONObject body = new JSONObject();
            body.put("relationship_type", new JSONObject().put("id", relationship.getLinkType()));
            body.put("ci", new JSONObject().put("id", relationship.getChild().getId()));
            OpManagerResponse response = v3(new HttpPost(serverUrl() + "/api/v3/cmdb/" + relationship.getParent().getId() + "/relationships"), new JSONObject().put("relationship", body));
            if (response.isSuccess()) {
                JSONObject record = new JSONObject(response.getContent()).optJSONObject("relationship");
                if (record != null && record.has("id")) {
                    // The passed object itself receives the new id and is returned. The id is kept
                    // as text whatever its JSON type.
                    relationship.setRel_id(record.get("id").toString());
                    return relationship;
                }
            }
            tpilogerr.info("SDP :: Relationship " + relationship.getParent().getId() + "-" + relationship.getChild().getId() + " refused: " + response.getContent());
        } catch (Exception e) {
            tpilogerr.info("SDP :: Unable to add the relationship " + relationship.getParent().getId() + "-" + relationship.getChild().getId() + " " + e.getMessage());
        }
        return null;
    }

    /**
     * Adds each relationship and returns those that the CMDB took.
     */
    public List addRelationship(List relationships) {
        List added = new ArrayList();
        for (Object relationship : relationships) {
            // Every element must be a RelationshipData. The cast sits outside any try block, so
            // any other element type throws ClassCastException.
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
            OpManagerResponse response = v3(new HttpDelete(serverUrl() + "/api/v3/cmdb/" + parentCIID + "/relationships/" + relId), null);
            // Success is judged only by the HTTP status. The reply body is not read.
            return response.isSuccess() ? relId : null;
        } catch (Exception e) {
            tpilogerr.info("SDP :: Unable to delete the relationship " + relId + " " + e.getMessage());
            return null;
        }
    }

    /**
     * An Unknown CI is identified by its name alone.
     */
    private static SDPAssetRecord unknownRecord(String deviceName) {
        SDPAssetRecord record = new SDPAssetRecord();
        record.setCiType("Unknown");
        record.setCiName(deviceName);
        return record;
    }

    /**
     * Adds a device that the product does not manage as an Unknown CI; its CI id, or null.
     */
    public String addUnknownDevice(String deviceName) {
        try {
            Long id = addCI(unknownRecord(deviceName));
            return id != null ? String.valueOf(id) : null;
        } catch (Exception e) {
            tpilogerr.info("SDP :: Unable to add the device " + deviceName + " " + e.getMessage());
            return null;
        }
    }

    /**
     * Removes the Unknown CI of the device; its name, or null when it could not be removed.
     */
    public String deleteUnkownDevice(String deviceName) {
        try {
            deleteCI(unknownRecord(deviceName));
            // The name is returned only when deleteCI did not throw.
            return deviceName;
        } catch (Exception e) {
            tpilogerr.info("SDP :: Unable to delete the device " + deviceName + " " + e.getMessage());
            return null;
        }
    }

    /**
     * Adds the current unmanaged devices that are not synced yet; for each added one a map with
     * its "CIID" and "NAME".
     */
    public List syncAllnonMODevices(List syncedDevices, HashSet currentDevices) throws TPIException {
        List added = new ArrayList();
        if (currentDevices == null) {
            return added;
        }
        for (Object device : currentDevices) {
            String name = String.valueOf(device);
            if (syncedDevices != null && syncedDevices.contains(name)) {
                continue;
            }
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
