/*
 * Defines the contract that a REST API response writer must meet. It is an abstract class with one
 * abstract method per API operation, and nearly all of them take the parsed APIRequestParams
 * together with the servlet request and response. Three further methods build response text, and
 * one writes text out. Each concrete subclass supplies the format-specific behaviour for every
 * operation. Its only instance state is the two public fields, which any code holding the instance
 * can read or change, so a handler and the response method it calls share data through them.
 */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.persistence.DataAccessException;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The response of a REST API request, in the format that its path names (JSON or XML). A handler
 * puts the data it found into prop and calls the response method of its operation, which writes
 * that data in the response's format.
 */
public abstract class APIResponse {

    /**
     * Starts as an empty Properties for each instance. Being a Hashtable, it rejects null keys and
     * values with a NullPointerException, so a handler must skip or replace null results before
     * putting them here.
     */
    public Properties prop = new Properties();
    /**
     * Null until a caller assigns it. No method of this class reads it, so only a subclass gives
     * it any effect.
     */
    public String jsoncallback = null;

    /**
     * Returns nothing, so an implementation's only result is what it does to the response. Because
     * it declares throws Exception, the caller must handle any checked exception an implementation
     * lets escape.
     */
    public abstract void listDeviceResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception;
    /**
     * Declares only DataAccessException, so an implementation may not throw any other checked
     * exception and must handle or wrap those itself. A caller needs to catch only this one.
     */
    public abstract void addDeviceResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws DataAccessException;
    /**
     * Takes the text to send but no request or params, and declares no checked exception. An
     * implementation must therefore deal with any I/O failure on the response itself instead of
     * passing it up.
     */
    public abstract void sendResponse(HttpServletResponse response, String xmlData);
    /**
     * These three build and return text instead of writing it, so their result can be handed to
     * sendResponse or placed inside another reply. None of them declares a checked exception.
     */
    public abstract String generateResponse(String message);
    public abstract String getInfoResponse(String message);
    /**
     * errCode is a plain int, and nothing here limits its range or ties it to an HTTP status, so
     * each implementation decides how it appears in the text.
     */
    public abstract String getErrorResponse(int errCode, String message);
    public abstract void getInfraDetailsResponse(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception;
    public abstract void getInfraResponse(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception;
    public abstract void getBusinessDetailsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception;
    public abstract void getBusinessViewResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception;
    public abstract void getAlarmListResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception;
    public abstract void getDownDevicesResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception;
    public abstract void getPingResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception;
    public abstract void getTraceResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception;
    public abstract void alarmOperationsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception;
    public abstract void getAnnotationResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception;
    public abstract void getWorkflowResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception;
    public abstract void wfTriggerResponse(APIRequestParams params,HttpServletRequest req,HttpServletResponse resp) throws Exception;
    public abstract void addNotesResponse(APIRequestParams params,HttpServletRequest req, HttpServletResponse resp) throws Exception;
    public abstract void allUrlResponse(APIRequestParams params,HttpServletRequest req, HttpServletResponse resp) throws Exception;
    public abstract void allVoipMetricResponse(APIRequestParams params,HttpServletRequest req, HttpServletResponse resp) throws Exception;
    public abstract void allWanMetricResponse(APIRequestParams params,HttpServletRequest req, HttpServletResponse resp) throws Exception;
    public abstract void dataResponse(APIRequestParams params,HttpServletRequest req, HttpServletResponse resp) throws Exception;
    public abstract void listInterfaceResponse(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception;
    public abstract void alarmsTabResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception;
    public abstract void imagesTabResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception;
    public abstract void changeImageResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception;
    /**
     * Like addDeviceResponse, this declares only DataAccessException, so its implementations are
     * held to the same narrower rule on checked exceptions.
     */
    public abstract void inventoryTabsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws DataAccessException;
    public abstract void deviceDetailsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception;
    public abstract void alarmPropertiesResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception;
    public abstract void listRacksResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception;
    public abstract void listFloorsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception;
    public abstract void getFloorDetailsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception;
    public abstract void updateFloorResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception;
    public abstract void listCredentialsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception;
    public abstract void listGraphNamesResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception;
    public abstract void getWidgetDataResponse(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception;
    public abstract void getDashboardListResponse(APIRequestParams params, HttpServletRequest request,HttpServletResponse response) throws Exception;
    public abstract void getWidgetsListResponse(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception;
    public abstract void listUsersResponse(APIRequestParams params ,HttpServletRequest request,HttpServletResponse response) throws Exception;
    public abstract void getPollsPerSecResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception;
    public abstract void getDataCollectionRowResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception;
    public abstract void deleteDataCollectionRowResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception;
    public abstract void getDataCollectionRowListResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception;
    public abstract void getActualScheduleRateResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception;
    public abstract void getSystemSettingseResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception;
    public abstract void listL2MapsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception;
    public abstract void alarmModuleOperation(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception;
    public abstract void AdminConfigResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception;
    public abstract void VendorMonitorsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception;
    public abstract void getLanguageResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception;
    public abstract void pluginEvtListViewResp(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception;
    public abstract void getReportsDataResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception;
    public abstract void getMapResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception;
    public abstract void getListResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception;
    /**
     * Adding an abstract method to this list makes every concrete subclass fail to compile until
     * it implements that method, so each new operation has to be added to every format's subclass
     * at the same time.
     */
    public abstract void listStorageCredentialsResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception;
}
