/*
 * Turns whatever a request handler left in the `prop` map into JSON text and writes it to the
 * servlet response. `prop` and `jsoncallback` are not declared here, so they come from
 * `APIResponse`. The handler must fill `prop` before any operation response method runs, because
 * those methods read nothing else. Each operation method funnels into `sendProps`, which builds
 * the JSON and passes it to `sendResponse` for writing. The three message builders only return
 * JSON text for the caller to send.
 */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * JSON form of an API response. The operation responses write the data that the handler put into
 * prop: the single value itself when there is one entry, else an object of all entries. With a
 * jsoncallback the JSON is wrapped in a call of that function (JSONP).
 */
public class JsonResponse extends APIResponse {

    public JsonResponse() {
    }

    /**
     * Writes already built JSON text; nothing here checks that `jsonData` is valid JSON.
     */
    @Override
    public void sendResponse(HttpServletResponse response, String jsonData) {
        try {
            // The content type with its charset is set before `getWriter` is called; per the
            // servlet API, a charset set after the writer is obtained would not apply to that
            // writer.
            response.setContentType("application/json;charset=UTF-8");
            PrintWriter out = response.getWriter();
            // `matches` needs the whole callback to be word characters, dots or dollar signs. So
            // `cb.handle` gives `cb.handle({...})`, while a null callback or one holding brackets
            // or quotes, such as `f(1)`, sends the bare JSON.
            if (jsoncallback != null && jsoncallback.matches("[\\w.$]+")) {
                out.println(jsoncallback + "(" + jsonData + ")");
            } else {
                out.println(jsonData);
            }
            // The writer is flushed but not closed, so the container still decides when the
            // response ends.
            out.flush();
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "REST API:sendJsonResponse:: Exception occurred ", ex);
        }
    }

    /**
     * Builds text only, without sending it. A message of `Saved` gives
     * `{"result":{"message":"Saved"}}`. With a null message, org.json's `put` drops the key,
     * leaving `{"result":{}}`.
     */
    @Override
    public String generateResponse(String message) {
        JSONObject result = new JSONObject();
        result.put("message", message);
        return new JSONObject().put("result", result).toString();
    }

    /**
     * Same shape as `generateResponse` under a different outer key: `Done` gives
     * `{"Info":{"message":"Done"}}`.
     */
    @Override
    public String getInfoResponse(String message) {
        JSONObject info = new JSONObject();
        info.put("message", message);
        return new JSONObject().put("Info", info).toString();
    }

    /**
     * The code goes in as a JSON number, so `(404, "Not found")` gives
     * `{"error":{"code":404,"message":"Not found"}}`.
     */
    @Override
    public String getErrorResponse(int errCode, String message) {
        JSONObject error = new JSONObject();
        error.put("code", errCode);
        error.put("message", message);
        return new JSONObject().put("error", error).toString();
    }

    /**
     * With exactly one entry the key is dropped and only the value is written. With zero or
     * several entries the whole map, keys included, goes through `mapToJSON`. For example,
     * `{"devices":[...]}` is sent as just the list, while `{"a":1,"b":2}` is sent as an object.
     */
    private void sendProps(HttpServletResponse response) {
        APIUtil util = APIUtil.getInstance();
        String json;
        if (prop.size() == 1) {
            // This branch is only reached when the map holds exactly one entry, so `next()` always
            // has an element to return.
            Object value = prop.values().iterator().next();
            // A lone String is quoted and escaped by `JSONObject.quote`, so `He said "hi"` becomes
            // `"He said \"hi\""`. Every other type of value goes through `APIUtil.toJSONString`.
            json = value instanceof String ? JSONObject.quote((String) value) : util.toJSONString(value);
        } else {
            json = util.mapToJSON(prop);
        }
        sendResponse(response, json);
    }

    /**
     * Every operation response here ignores `params` and `request` and sends `prop` as it stands.
     * Changing what an operation returns therefore means changing what its handler puts into
     * `prop`, not this method.
     */
    @Override
    public void listDeviceResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        sendProps(response);
    }

    @Override
    public void addDeviceResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        sendProps(response);
    }

    @Override
    public void getInfraDetailsResponse(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) {
        sendProps(response);
    }

    @Override
    public void getInfraResponse(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) {
        sendProps(response);
    }

    @Override
    public void getBusinessDetailsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        sendProps(response);
    }

    @Override
    public void getBusinessViewResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        sendProps(response);
    }

    @Override
    public void getAlarmListResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        sendProps(response);
    }

    @Override
    public void getDownDevicesResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        sendProps(response);
    }

    @Override
    public void getPingResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        sendProps(response);
    }

    @Override
    public void getTraceResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        sendProps(response);
    }

    @Override
    public void alarmOperationsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        sendProps(response);
    }

    @Override
    public void getAnnotationResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        sendProps(response);
    }

    @Override
    public void getWorkflowResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        sendProps(response);
    }

    /**
     * The parameters are named differently here, but the body is the same `sendProps` path as the
     * others.
     */
    @Override
    public void wfTriggerResponse(APIRequestParams params,HttpServletRequest req,HttpServletResponse resp) {
        sendProps(resp);
    }

    @Override
    public void addNotesResponse(APIRequestParams params,HttpServletRequest req, HttpServletResponse resp) {
        sendProps(resp);
    }

    @Override
    public void allUrlResponse(APIRequestParams params,HttpServletRequest req, HttpServletResponse resp) {
        sendProps(resp);
    }

    @Override
    public void allVoipMetricResponse(APIRequestParams params,HttpServletRequest req, HttpServletResponse resp) {
        sendProps(resp);
    }

    @Override
    public void allWanMetricResponse(APIRequestParams params,HttpServletRequest req, HttpServletResponse resp) {
        sendProps(resp);
    }

    @Override
    public void dataResponse(APIRequestParams params,HttpServletRequest req, HttpServletResponse resp) {
        sendProps(resp);
    }

    @Override
    public void listInterfaceResponse(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) {
        sendProps(response);
    }

    @Override
    public void alarmsTabResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        sendProps(response);
    }

    @Override
    public void imagesTabResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        sendProps(response);
    }

    @Override
    public void changeImageResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        sendProps(response);
    }

    @Override
    public void inventoryTabsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        sendProps(response);
    }

    @Override
    public void deviceDetailsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        sendProps(response);
    }

    @Override
    public void alarmPropertiesResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        sendProps(response);
    }

    @Override
    public void listRacksResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        sendProps(response);
    }

    @Override
    public void listFloorsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        sendProps(response);
    }

    @Override
    public void getFloorDetailsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        sendProps(response);
    }

    @Override
    public void updateFloorResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        sendProps(response);
    }

    @Override
    public void listCredentialsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        sendProps(response);
    }

    @Override
    public void listGraphNamesResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        sendProps(response);
    }

    @Override
    public void getWidgetDataResponse(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) {
        sendProps(response);
    }

    @Override
    public void getDashboardListResponse(APIRequestParams params, HttpServletRequest request,HttpServletResponse response) {
        sendProps(response);
    }

    @Override
    public void getWidgetsListResponse(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) {
        sendProps(response);
    }

    @Override
    public void listUsersResponse(APIRequestParams params ,HttpServletRequest request,HttpServletResponse response) {
        sendProps(response);
    }

    @Override
    public void getPollsPerSecResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        sendProps(response);
    }

    /**
     * `DiagnosticsApiUtil.getDataCollectionRowMap` returns a time-to-count map. If a handler
     * stores that map as the single entry of `prop`, the map itself is sent without the key.
     */
    @Override
    public void getDataCollectionRowResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        sendProps(response);
    }

    /**
     * `deleteDataCollectionRowDetails` returns a boolean. A lone Boolean entry is not a String, so
     * it is written through `toJSONString` instead of being quoted.
     */
    @Override
    public void deleteDataCollectionRowResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        sendProps(response);
    }

    @Override
    public void getDataCollectionRowListResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        sendProps(response);
    }

    @Override
    public void getActualScheduleRateResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        sendProps(response);
    }

    @Override
    public void getSystemSettingseResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        sendProps(response);
    }

    @Override
    public void listL2MapsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        sendProps(response);
    }

    @Override
    public void alarmModuleOperation(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        sendProps(response);
    }

    @Override
    public void AdminConfigResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        sendProps(response);
    }

    @Override
    public void VendorMonitorsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        sendProps(response);
    }

    @Override
    public void getLanguageResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        sendProps(response);
    }

    @Override
    public void pluginEvtListViewResp(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        sendProps(response);
    }

    @Override
    public void getReportsDataResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        sendProps(response);
    }

    @Override
    public void getMapResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        sendProps(response);
    }

    @Override
    public void getListResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        sendProps(response);
    }

    /**
     * Like every other operation method in this class, it sends `prop` with no per-operation
     * shaping. Any special format has to be built into `prop` by the handler.
     */
    @Override
    public void listStorageCredentialsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        sendProps(response);
    }
}
