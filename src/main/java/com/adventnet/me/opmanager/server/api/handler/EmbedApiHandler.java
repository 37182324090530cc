/*
 * Forwards embed requests to the dashboard, business view, map and device handlers. Each method
 * builds a new handler instance for that call and passes its three arguments through unchanged.
 * The output written, the return and any exception therefore all come from the delegate. The class
 * keeps no fields, so nothing is shared between calls here. Every method takes the
 * (APIRequestParams, HttpServletRequest, HttpServletResponse) parameter list.
 */
package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.handler.v2.DashboardV2ApiHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EmbedApiHandler {

    public void getWidgetData(final APIRequestParams apiParams, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        // Widget data is the only dashboard call here served by DashboardV2ApiHandler; the other
        // dashboard calls go to DashboardApiHandler.
        new DashboardV2ApiHandler().getWidgetData(apiParams, request, response);
    }
    
    public void getWidgetPosition(final APIRequestParams apiParams, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        new DashboardApiHandler().getWidgetPosition(apiParams, request, response);
    }
    
    public void getCCTVView(APIRequestParams apiParams, HttpServletRequest request, HttpServletResponse response) throws Exception{
        new DashboardApiHandler().getCCTVView(apiParams, request, response);
    }
    
    public void getWidgetsList(APIRequestParams apiParams, HttpServletRequest request, HttpServletResponse response)throws Exception{
        new DashboardApiHandler().getWidgetsList(apiParams, request, response);
    }
    
    /**
     * getBVDetails, getBusinessViewDeviceList, checkIfOldBv, getLegendColors and
     * listBVAlarmDetails each use a fresh BusinessViewApiHandler, so instance fields set during
     * one call do not carry over to the next.
     */
    public void getBVDetails(APIRequestParams apiParams, HttpServletRequest request, HttpServletResponse response) throws Exception{
        new BusinessViewApiHandler().getBVDetails(apiParams, request, response);
    }
    
    public void getBusinessViewDeviceList(APIRequestParams apiParams, HttpServletRequest request, HttpServletResponse response) throws Exception{
        new BusinessViewApiHandler().getBusinessViewDeviceList(apiParams, request, response);
    }
    
    public void getWidgetDeviceListForVendor(APIRequestParams apiParams, HttpServletRequest request, HttpServletResponse response) throws Exception {
        new DashboardApiHandler().getWidgetDeviceListForVendor(apiParams, request, response);
    }
    
    public void stopRealTimeGraphs(APIRequestParams apiParams, HttpServletRequest request, HttpServletResponse response) throws Exception {
        new DashboardApiHandler().stopRealTimeGraphs(apiParams, request, response);
    }
    
    public void checkIfOldBv(APIRequestParams apiParams, HttpServletRequest request, HttpServletResponse response) throws Exception{
        new BusinessViewApiHandler().checkIfOldBv(apiParams, request, response);
    }
    
    /**
     * Rack details and map properties are both served by a new MapsApiHandler.
     */
    public void getRackDetails(APIRequestParams apiParams, HttpServletRequest request, HttpServletResponse response) throws Exception{
        new MapsApiHandler().getRackDetails(apiParams, request, response);
    }
    
    public void getLegendColors(APIRequestParams apiParams, HttpServletRequest request, HttpServletResponse response) throws Exception {
        new BusinessViewApiHandler().getLegendColors(apiParams, request, response);
    }
    
    public void getMapProperties(APIRequestParams apiParams, HttpServletRequest request, HttpServletResponse response) throws Exception {
        new MapsApiHandler().getMapProperties(apiParams, request, response);
    }
    
    public void listBVAlarmDetails(APIRequestParams apiParams, HttpServletRequest request, HttpServletResponse response) throws Exception {
        new BusinessViewApiHandler().listBVAlarmDetails(apiParams, request, response);
    }
    
    /**
     * The device tree is the only call here sent to DeviceApiHandler.
     */
    public void getDeviceTree(APIRequestParams apiParams, HttpServletRequest request, HttpServletResponse response) throws Exception{
        new DeviceApiHandler().getDeviceTree(apiParams, request, response);
    }
    
}
