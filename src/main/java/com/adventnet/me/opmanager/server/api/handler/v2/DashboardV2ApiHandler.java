/*
 * Serves the v2 dashboard REST calls. It returns widget data for a comma-separated list of widget
 * IDs, the user's dashboard list, CCTV dashboard sets, and per-customer alarm and device counts.
 * getWidgetData hands the work to processWidgetRequest, which builds a map keyed by widget ID, or
 * returns null once it has already written an error or forwarded response. Every handler writes
 * its output through p.resp, and the dbUtil and util helpers come from the parent class.
 */
package com.adventnet.me.opmanager.server.api.handler.v2;

import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.UserApiUtil;
import com.adventnet.me.opmanager.server.api.handler.DashboardApiHandler;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.MSPUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.server.widgets.CCTVUtil;
import com.adventnet.me.opmanager.server.widgets.WidgetException;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;
import com.adventnet.me.opmanager.server.widgets.WidgetResponse;
import com.adventnet.me.opmanager.server.widgets.WidgetUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netutils.fw.i18n.I18nUtil;
import com.adventnet.nfaee.util.NFAEEReportUtil;
import com.adventnet.nfaee.util.NFAEEThreadLocal;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardV2ApiHandler extends DashboardApiHandler {

    @Override
    public void getWidgetData(APIRequestParams p, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // A null result means an error or forwarded response has already been written, so nothing
        // more is sent.
        Map toRet = processWidgetRequest(p,request,response);
        if(toRet != null) {
            p.resp.sendResponse(response,util.mapToJSON(toRet));
        }
    }

    @Override
    public void getDashboardList(APIRequestParams p, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        String productName = request.getParameter("productName");
        // The user is resolved from the apiKey request parameter, not from the session.
        long userID = APIUtil.getInstance().getUserID(request.getParameter("apiKey"));
        Map toRet = dbUtil.getDashboardDetails(productName, userID,request.getParameter("collOpt"));
        p.resp.sendResponse(response,util.mapToJSON(toRet));
    }

    /**
     * Runs a check-then-generate pass for each widget ID in order. The first widget that fails the
     * module check or the dashboard access check makes the method return null, and the results
     * gathered for earlier widgets are dropped. A failure while generating a widget is only
     * logged, and that widget keeps whatever fields it had reached. For example, "12,34" gives
     * {"12": {...}, "34": {...}}.
     */
    protected Map processWidgetRequest(APIRequestParams p, HttpServletRequest request,
                                       HttpServletResponse response) {
        HashMap widgetDataMap = new HashMap();
        // The split does not trim, so "12, 34" yields " 34", and Long.valueOf rejects that further
        // down.
        String[] tempArr = request.getParameter("widgetID").split(",");
        for (String widgetID : tempArr) {
            // Starts as true, so widgets whose names are not listed in the switch, or have no
            // name, skip the module check.
            boolean isAuthorized =true;
            try{
                String widgetName = WidgetUtil.getWidgetName(widgetID);
                if (widgetName != null) {
                Long userId= APIUtil.getInstance().getUserId();
                Map enabledModules = UserUtil.getInstance().getEnabledModules(userId);
                switch (widgetName) {
                    case "widget.name.deviceDataCollectionLog":
                        // Both the product flag and the user's module setting must hold. If the
                        // module key is missing, toString throws, and the catch below turns that
                        // into a denial.
                        isAuthorized = (NmsUtil.isOPM || NmsUtil.isOPMPLUS) && Boolean.valueOf(enabledModules.get("enableOPMModule").toString());
                        break;
                    case "widget.name.monitorDataCollectionLog":
                        isAuthorized = (NmsUtil.isOPM || NmsUtil.isOPMPLUS) && Boolean.valueOf(enabledModules.get("enableOPMModule").toString());
                        break;
                    case "widget.name.ncmBackUpRate":
                        isAuthorized = (NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isOPM || NmsUtil.isOPMPLUS) && Boolean.valueOf(enabledModules.get("enableNCMModule").toString());
                        break;
                    case "widget.name.nfaFlowRate":
                        isAuthorized = (NmsUtil.isNetFlow || NmsUtil.isOPM || NmsUtil.isOPMPLUS) && Boolean.valueOf(enabledModules.get("enableNFAModule").toString());
                        break;
                    case "widget.name.fwaLogsRate":
                        isAuthorized = (NmsUtil.isFWA || NmsUtil.isOPM || NmsUtil.isOPMPLUS) && Boolean.valueOf(enabledModules.get("enableFWAModule").toString());
                        break;
                }
                }
            }catch(Exception ex){
                // Any failure during the check counts as a denial rather than a pass.
                isAuthorized = false;
                OpManagerLogger.printErr(4, "Exception occurs while checking for authorization ", ex);
            }
            if(!isAuthorized){
                // Error 5050 ends the whole request, not just this widget.
                p.resp.sendResponse(response,p.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
                return null;
            }
            // This call sits outside any try block, so a non-numeric widget ID throws
            // NumberFormatException to the caller of getWidgetData.
            Long dashboardId=UserApiUtil.getInstance().getAssociatedDashboardId(Long.valueOf(widgetID));
            // The attribute is overwritten on each pass, so it only holds the widget currently
            // being processed.
            request.setAttribute("wID", widgetID);
            WidgetParams widgetParameters = null;
            HashMap toRet = new HashMap();
            try {
                response.setContentType("text/html;charset=" + "UTF-8");
                boolean isReFrmCS = false;
                // A request marked reqFrm=CServ on a collector server uses collector-side
                // parameters. It also skips the dashboard access check and the per-user report
                // check below.
                if (NFAEEUtil.getInstance().isCollectorServer() && "CServ".equalsIgnoreCase(request.getParameter("reqFrm"))) {
                    widgetParameters = getCSWidgetParams(request);
                    isReFrmCS = true;
                } else {
                    if (NFAEEUtil.getInstance().isReportingServer()) {
                        widgetParameters = getWidgetParams(request);
                        // On a reporting server, null parameters mean the data is not built
                        // locally. The request goes to handleCSRequest, which produces the
                        // response, with collOpt kept in the thread-local first. Returning null
                        // stops the loop so no second body is written.
                        if (widgetParameters == null) {
                            NFAEEThreadLocal.setVal("collOpt", request.getParameter("collOpt"));
                            NFAEEReportUtil.getInstance().handleCSRequest(request, response);
                            return null;
                        }
                    }
                    try {
                        // The error names the failing widget, so a caller that sent several IDs
                        // can tell which one was refused.
                        if(!UserApiUtil.getInstance().isDashboardAccessibleForUser(dashboardId)){
                            p.resp.sendResponse(response,p.resp.getErrorResponse(5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction") + ", widgetId: " + widgetID));
                            return null;
                        }
                    } catch (Exception ex) {
                        // If the access check itself fails, the widget is refused with a generic
                        // message instead of being let through.
                        p.resp.sendResponse(response,p.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.general.unknownerror")));
                        return null;
                    }
                    // Parameters already built on a reporting server are reused rather than built
                    // a second time.
                    widgetParameters = widgetParameters == null ? getWidgetParams(request) : widgetParameters;
                }

                // The request, response and API version must be attached before generateWidget
                // runs.
                widgetParameters.request = request;
                widgetParameters.response = response;
                widgetParameters.apiVersion = "v2";
                // If the user may not see the report and it is the only widget requested, a
                // not-authorised message is sent and null returned. With several widgets, this one
                // maps to an empty map and the loop moves on.
                if (!isReFrmCS && widgetParameters.userName != null && !widgetParameters.widgetDataSource.checkUserAccess(widgetParameters.reportID, widgetParameters.userName)) {
                    if (tempArr.length == 1) {
                        p.resp.sendResponse(response,p.resp.generateResponse(NmsUtil.GetString("webclient.dashboards.errorMsg.notauth")));
                        return null;
                    }
                    widgetDataMap.put(widgetID,toRet);
                    continue;
                }
                // Name keeps the internal widget key, which the checks below compare against.
                // WidgetName holds the localized display text.
                toRet.put("Name", widgetParameters.widgetName);
                toRet.put("Period",widgetParameters.parameterMap.get("time"));
                toRet.put("WidgetName", NmsUtil.GetString(widgetParameters.name));
                // This value is provisional and is replaced below once graphType is known.
                toRet.put("WidgetType", widgetParameters.loadType);
                WidgetResponse widgetResponse = widgetParameters.widgetDataSource.generateWidget(widgetParameters);
                String widgetType = null;
                HashMap wAddiResp = null;
                // The additional data is copied into a new map. If it has a graphType, that takes
                // the place of loadType as the WidgetType.
                if (widgetResponse.additionalRespData != null) {
                    wAddiResp = new HashMap();
                    wAddiResp.putAll(widgetResponse.additionalRespData);
                    widgetType = (String) wAddiResp.get("graphType");
                }
                toRet.put("WidgetHeaders", widgetResponse.headers);
                toRet.put("WidgetAdditionalData", wAddiResp);
                toRet.put("WidgetType", (widgetType != null ? widgetType : widgetParameters.loadType));
                toRet.put("WidgetForwardPage", widgetResponse.forward);
                toRet.put("WidgetData", widgetResponse.reportData);
                // The Percentage flag is set only for these three widgets, and only when they
                // render as a PieChart.
                if((toRet.get("Name").equals("widget.name.dnsstatuswidget") || toRet.get("Name").equals("widget.name.adstatuswidget") || toRet.get("Name").equals("widget.name.devicetypewidget")) && (toRet.get("WidgetType").equals("PieChart"))){
                    toRet.put("Percentage",true);
                }
                // Grid-like types always get a GridWidget entry. It stays an empty JSON object
                // when the widget has no column layout registered in the API grid container.
                if(toRet.get("WidgetType").equals("Grid") || toRet.get("WidgetType").equals("Summary") || toRet.get("WidgetType").equals("verticalBarTable")){
                    JSONObject gridElements = new JSONObject();
                    Map gridWidgetMap = APIUtil.getInstance().getAPIGridContainer();
                    JSONObject tempObj = new JSONObject();
                    if(gridWidgetMap.containsKey(widgetParameters.widgetName)){
                        gridElements = (JSONObject) gridWidgetMap.get(widgetParameters.widgetName);
                        JSONArray arr = gridElements.getJSONArray("colNamesList");
                        List list = new ArrayList();
                        for(int i=0;i<arr.length();i++){
                            String colName = arr.getString(i);
                            // Names that are not empty go through NmsUtil.GetString first. Only
                            // when that leaves the text unchanged is I18nUtil.getMsg tried. Empty
                            // names skip the first lookup.
                            if(!"".equals(colName)){
                                colName = NmsUtil.GetString(colName);
                            }
                            if(colName.equals(arr.getString(i))){
                                colName = I18nUtil.getMsg(colName);
                            }
                            list.add(colName);
                        }
                        tempObj.put("colNamesList", list);
                        tempObj.put("colModelList", gridElements.get("colModelList"));
                    }
                    toRet.put("GridWidget",tempObj);
                }
            }catch(DataNotFoundException dnfe){
                OpManagerLogger.printErr(4, "DataNotFound exception occurs while getting WidgetData ", dnfe);
            }catch(WidgetException we){
                OpManagerLogger.printErr(4, "Widget exception occurs while getting WidgetData ", we);
            }catch(Exception e){
                OpManagerLogger.printErr(4, "Exception occurs while getting WidgetData ", e);
            }
            // The map is a HashMap, so a widget ID repeated in the request replaces its earlier
            // entry.
            widgetDataMap.put(widgetID,toRet);
        }
        return widgetDataMap;
    }

    /**
     * On an MSP central server, MSP customers are refused with 5050. Without a cctvID, the "-1"
     * set is used with an empty dashboardIDs list. With one, the ID is validated first, and then
     * the name, time value and description are added along with the dashboard IDs.
     */
    @Override
    public void getDashBoardsForCCTV(APIRequestParams p, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(NmsUtil.isMSPCentral) {
            OpManagerAPICache apicache = (OpManagerAPICache)ITOMCacheUtil.getInstance().get("userIdcache",util.getUserId());
            if(apicache.isMSPCustomer()){
                p.resp.sendResponse(response,p.resp.getErrorResponse(5050,NmsUtil.GetString("webclient.general.noprivilege")));
                return;
            }
        }
        String cctvID = request.getParameter("cctvID");
        Map cctvProps = new HashMap();
        if(cctvID==null){
            cctvID="-1";
            cctvProps.put("dashboardIDs", new Vector());
        }
        else{
            // The valid-ID lookup returns a filtered array, so an empty array means this CCTV is
            // not accessible.
            String[] validID = CCTVUtil.getInstance().getValidCCTVID(new String[]{cctvID});
            if(validID.length == 0) {
                p.resp.sendResponse(response, p.resp.getErrorResponse(5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction")));
                return;
            }
            String[] cctvName = CCTVUtil.getInstance().getCCTVName(cctvID);
            // The name array is read by position: index 0 is the name, 1 the time value and 2 the
            // description.
            cctvProps.put("cctvName", NmsUtil.GetString(cctvName[0]));
            cctvProps.put("cctvDescription", NmsUtil.GetString(cctvName[2]));
            cctvProps.put("timeVal", cctvName[1]);
            Vector dashBoardIds = CCTVUtil.getInstance().getDashIDs(cctvID);
            cctvProps.put("dashboardIDs",dashBoardIds);
        }
        // The dashboard list is fetched in both branches, using "-1" when no cctvID was given.
        List dashboardList = dbUtil.getCCTVDashboards(cctvID);
        cctvProps.put("dashboardList",dashboardList);
        p.resp.sendResponse(response,util.mapToJSON(cctvProps));
    }

    /**
     * A missing or non-numeric CustomerID makes Long.valueOf throw before the existence check. The
     * query counts alerts on the customer's managed objects, leaving out severity 5, and maps each
     * severity name to its count.
     */
    public void getActiveAlarmsCountBySeverity(APIRequestParams p,HttpServletRequest request,HttpServletResponse response) throws Exception{
        Long customerID = Long.valueOf(request.getParameter("CustomerID"));
        if(customerID!= null && (MSPUtil.getInstance()).isCustomerExist(customerID)) {
            HashMap toRet = new HashMap();
            String query = "SELECT count(AL.ID), AL.SEVERITY FROM Alert AL INNER JOIN ManagedObject MO ON AL.SOURCE=MO.NAME AND MO.SITEID = "+customerID+" WHERE AL.SEVERITY!=5 group by AL.SEVERITY;";
            try {
                try (ResultSet rs = NmsUtil.relapi.query(query)) {
                    while (rs.next()) {
                        // Counts are keyed by severity name, so two codes that share a name would
                        // overwrite each other.
                        String severity = SeverityInfo.getInstance().getName(rs.getInt(2));
                        toRet.put(severity, rs.getInt(1));
                    }
                }
            }
            catch (Exception e){
                // A query failure is only printed, and whatever counts were read so far, possibly
                // none, are still sent.
                e.printStackTrace();
            }
            p.resp.sendResponse(response,util.mapToJSON(toRet));
        }
        else {
            p.resp.sendResponse(response,p.resp.getErrorResponse(10014, NmsUtil.GetString("webclient.customer.notexist")));
        }
    }

    /**
     * An optional classification becomes a category-name filter. The counters are then filtered by
     * customer, and by category when one applies.
     */
    public void getDeviceCountBySeverity(APIRequestParams p,HttpServletRequest request,HttpServletResponse response) throws Exception{
        Long customerID = Long.valueOf(request.getParameter("CustomerID"));
        if(customerID!= null && (MSPUtil.getInstance()).isCustomerExist(customerID)) {
            Map toRet = new HashMap();
            String categoryList = null;
            String classification = request.getParameter("classification");
            if (classification != null) {
                categoryList = dbUtil.getCategoryListForClassification(classification);
            }
            Map filters = new HashMap();
            filters.put("customerID", customerID.toString());
            if(categoryList != null){
                filters.put("categoryName", categoryList);
            }
            // The bySeverity list is taken out of the counter map. Each of its entries carries a
            // Label and a Count, and they are flattened into label to count.
            List mList = (ArrayList) (dbUtil.getDeviceCounters("severity", filters)).remove("bySeverity");
            for (int i = 0; i < mList.size(); i++) {
                Map map = (Map) mList.get(i);
                String label = (String) map.get("Label");
                Integer count = (Integer) map.get("Count");
                toRet.put(label, count);
            }
            p.resp.sendResponse(response,util.mapToJSON(toRet));
        }
        else {
            p.resp.sendResponse(response,p.resp.getErrorResponse(10014, NmsUtil.GetString("webclient.customer.notexist")));
        }
    }

    public void getDeviceCountByCategory(APIRequestParams p,HttpServletRequest request,HttpServletResponse response) throws Exception{
        Long customerID = Long.valueOf(request.getParameter("CustomerID"));
        if(customerID!= null && (MSPUtil.getInstance()).isCustomerExist(customerID)) {
            Map toRet = new HashMap();
            String categoryList = null;
            String classification = request.getParameter("classification");
            if (classification != null) {
                categoryList = dbUtil.getCategoryListForClassification(classification);
            }
            Map filters = new HashMap();
            filters.put("customerID", customerID.toString());
            if(categoryList != null){
                filters.put("categoryName", categoryList);
            }
            //send default 0 counts to all network devices
            ArrayList<String> networkDevList = new ArrayList<>(
                    Arrays.asList("Router","Switch","Firewall","LoadBalancer","WANAccelerator","Wireless","Printer","WirelessLANController","WirelessAccessPoint")
            );
            for(String category : networkDevList) {
                toRet.put(category,0);
            }
            // Counts are keyed by type, and each type holds a list of count maps. Counts for the
            // same key are added to what is already there, so a prefilled zero does not change the
            // total. For example, Router with [{Count:3},{Count:2}] gives 0+3=3, then 3+2=5.
            Map<String, List> map = dbUtil.getDeviceCounters("category", filters);
            for (Map.Entry<String, List> entry : map.entrySet()) {
                String type = entry.getKey();
                List<Map> values = entry.getValue();
                for (int i = 0; i < values.size(); i++) {
                    Map<String, Object> temp = values.get(i);
                    Integer count = (Integer) temp.get("Count");
                    if(toRet.containsKey(type)){
                        Integer typeCount = (Integer) toRet.get(type);
                        count += typeCount;
                    }
                    toRet.put(type, count);
                }
            }
            p.resp.sendResponse(response,util.mapToJSON(toRet));
        }
        else {
            p.resp.sendResponse(response,p.resp.getErrorResponse(10014, NmsUtil.GetString("webclient.customer.notexist")));
        }
    }

}
