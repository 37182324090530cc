/*
 * Serves the business-view HTTP API: listing views and their devices, creating and saving views,
 * turning a layer-2 map into a view, per-user view and zoom settings, legend colors, background
 * and icon images, alarm and link details, and XML import and export. Each public method reads
 * request parameters, validates them in a fixed order and returns at the first failure. Validation
 * failures store the offending name in params.resp.prop and then call getResponseData, which turns
 * the numeric code into a formatted message; the key stored must match the key that code reads.
 * Views are addressed in three forms: the bare name, the map name "<name>_bview.netmap" and the
 * key "<name>_bv" used by the shared static BusinessViewUtil.businessViewNames map and by the
 * authorization checks. Work that changes a view is handed to RequestDispatcher as numbered
 * request types, and success is read from the returned Properties.
 */
package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.iam.security.ITOMSecurityRequestWrapper;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIResponse;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.commlayer.RequestDispatcher;
import com.adventnet.me.opmanager.server.util.BusinessViewDBUtil;
import com.adventnet.me.opmanager.server.util.BusinessViewUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.server.util.RackViewUtil;
import com.adventnet.me.opmanager.server.util.UserScopeSyncUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netflow.api.ApiDBUtil;
import com.adventnet.netflow.beans.ReportDetailsUtil;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.server.layer2.Layer2ToBusinessViewRunnable;
import com.calvodex.opmanager.server.layer2.Layer2Util;
import com.me.opmanager.extranet.remote.services.noc.CustomerHandler;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stateless apart from the util and dbUtil helpers it inherits from DefaultAPIHandler, so every
 * method works only from its request and from the static business-view name map.
 */
public class BusinessViewApiHandler extends DefaultAPIHandler {

    /**
     * Returns the devices of one view as a JSON list; the caller needs either maps-read or
     * dashboard-read permission.
     */
    public void getBusinessViewDeviceList(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Both permission checks must fail before access is refused, so holding either permission
        // is enough.
        if (!ITOMAAAUtil.checkUserPermission("mapsRead") && !ITOMAAAUtil.checkUserPermission("dashboardRead")) {
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5050));
            return;
        }

        String bvName = request.getParameter("bvName");
        // A missing or empty bvName yields 5003, which formats the parameter-missing message from
        // the "params" key set just above.
        if (bvName == null || "".equals(bvName)) {
            params.resp.prop.put("params", "bvName");
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
            return;
        }

        List deviceList = new ArrayList();
        String deviceAlone = request.getParameter("deviceAlone");
        // Only a value equal to "true", ignoring case, selects device-only listing; a missing,
        // blank or other value such as "yes" passes false.
        if (deviceAlone != null && !deviceAlone.trim().equals("") && deviceAlone.equalsIgnoreCase("true")) {
            deviceList = this.dbUtil.getDeviceListByBV(bvName, true);
        } else {
            deviceList = this.dbUtil.getDeviceListByBV(bvName, false);
        }

        params.resp.sendResponse(response, this.util.listToJSON(deviceList));
    }

    /**
     * listBusinessDetailsView sends its own success response and returns 0, so a response is
     * written here only for a non-zero code, using the prop keys the helper stored.
     */
    public void getBusinessDetailsView(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        int respCode = this.listBusinessDetailsView(params, request, response);
        if (respCode != 0) {
            params.resp.sendResponse(response, this.getResponseData(params.resp, respCode));
        }
    }

    /**
     * Associates one or more views with a user; bvName and userName are checked only for null, so
     * empty strings are passed on.
     */
    public void AssociateBVToUser(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String bViews = request.getParameter("bvName");
        if (bViews == null) {
            params.resp.prop.put("params", "bvName");
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
            return;
        }

        String userName = request.getParameter("userName");
        if (userName == null) {
            params.resp.prop.put("params", "userName");
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
            return;
        }

        String domainName = request.getParameter("domainName");
        if (domainName == null) {
            // An absent domain is sent on as the literal four-character string "NULL", not as a
            // Java null.
            domainName = "NULL";
        }

        BusinessViewUtil.getInstance().associateBVToUser(bViews, userName, domainName);
        params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.action.message")));
    }

    /**
     * Validates paging input and loads one page of a view's devices into params.resp.prop,
     * returning 0 on success or an error code for the caller to report.
     */
    private int listBusinessDetailsView(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String bvName = request.getParameter("bvName");
        String viewSize = request.getParameter("viewLength");
        String startLen = request.getParameter("startPoint");
        // Only a null bvName is rejected here; an empty name goes on to the map lookup and fails
        // there with 5131.
        if (bvName == null) {
            params.resp.prop.put("params", "bvName");
            return 5003;
        }

        // startPoint and viewLength are optional, but when present they must pass isInteger,
        // otherwise 5009 reports the "param" key.
        if ((startLen != null) && (!OpmCommonUtil.getInstance().isInteger(startLen))) {
            params.resp.prop.put("param", "startPoint");
            return 5009;
        }

        if ((viewSize != null) && (!OpmCommonUtil.getInstance().isInteger(viewSize))) {
            params.resp.prop.put("param", "viewLength");
            return 5009;
        }

        MapAPI mapAPI = (MapAPI) NmsUtil.getAPI("MapAPI");
        Vector mapNames = mapAPI.getMapNames();

        // The bare view name is matched against the map names with the map suffix added, so "Core"
        // must exist as "Core_bview.netmap".
        if (!mapNames.contains(bvName + "_bview.netmap")) {
            params.resp.prop.put("bvName", bvName);
            return 5131;
        }

        // The authorization check is skipped for embedded-widget requests, marked by the isEmbed
        // request attribute, and when no user name is bound to the request.
        String isEmbedWidget = (String) request.getAttribute("isEmbed");
        if ((isEmbedWidget == null) && (this.util.getUserName() != null) && (!this.dbUtil.isBVAuthorised(bvName + "_bv"))) {
            params.resp.prop.put("param", "bvName");
            return 5009;
        }

        // Defaults give the first page of 250 records when either paging value is left out.
        startLen = (startLen != null) ? startLen : "1";
        viewSize = (viewSize != null) ? viewSize : "250";

        // This first query uses the fixed page 1 of 250 only to read TotalRecords; its device rows
        // are thrown away.
        Hashtable deviceProps = (Hashtable) OpManagerDBUtil.getInstance().getDeviceListForBusinessView(bvName + "_bview.netmap", "1", "250");
        int totRecords = ((Long) deviceProps.get("TotalRecords")).intValue();

        // A start beyond the total falls back to the first record: with 120 records and startPoint
        // 300 the page starts at "1" with the requested length, while startPoint 100 is kept as
        // sent.
        deviceProps = (Hashtable) OpManagerDBUtil.getInstance().getDeviceListForBusinessView(bvName + "_bview.netmap", Integer.parseInt(startLen) > totRecords ? "1" : startLen, viewSize);
        List<Properties> viewList = (List) deviceProps.get("DeviceVector");

        // Icon and image-source fields are removed from each row so they are left out of the API
        // response.
        for (Properties prop : viewList) {
            prop.remove("iphoneSmallIconName");
            prop.remove("severityimgsrc");
            prop.remove("smallIconName");
        }

        params.resp.prop.put("getBusinessDetailsView", viewList);
        params.resp.prop.put("totalRecords", String.valueOf(totRecords));

        // The response is built from the two prop entries set just above, so they must be stored
        // before this call.
        params.resp.getBusinessDetailsResponse(params, request, response);

        return 0;
    }

    /**
     * Lists the views visible to the user behind apiKey, with URL fields removed from each entry.
     */
    public void getBusinessView(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Properties userProps = this.util.getUserDetailsForKey(request.getParameter("apiKey"));
        String userName = userProps.getProperty("USERNAME");
        userProps.getProperty("DOMAINNAME");
        // USERID must be a numeric string; a missing or non-numeric value makes Long.valueOf throw
        // before anything is sent.
        long userId = Long.valueOf(userProps.getProperty("USERID")).longValue();

        // The customer-login flag is passed on as the string "true" or "false", not as a boolean.
        String isCustomerLogin = UserUtil.getInstance().isCustomerLogin(userId) ? "true" : "false";

        boolean isSubTab = false;

        String customerID = request.getParameter("customerID");
        // A customerID of "-1" is treated the same as no customer filter.
        customerID = ((customerID != null) && (!"-1".equals(customerID)) ? customerID : null);
        // Only the exact lower-case value "true" turns on sub-tab listing.
        if ((request.getParameter("isSubTab") != null) && (request.getParameter("isSubTab").equals("true"))) {
            isSubTab = true;
        }

        List<Properties> viewList = OpManagerDBUtil.getInstance().getBusinessViewList(isCustomerLogin, userName, "iphone", isSubTab, customerID);

        // The alarm and view URLs are stripped from every entry before the list is stored for the
        // response.
        for (Properties prop : viewList) {
            prop.remove("alarmUrl");
            prop.remove("url");
        }
        params.resp.prop.put("getBusinessView", viewList);

        params.resp.getBusinessViewResponse(params, request, response);
    }

    /**
     * Creates an empty business view after checking, in order, presence, emptiness, length,
     * allowed characters, script content, name clashes and the optional label.
     */
    public void createBusinessView(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String bvName = request.getParameter("bvName");
        // Errors are collected into a list so the 5003 message can name every missing parameter,
        // though bvName is the only one checked here.
        Vector errList = new Vector();
        if (bvName == null) {
            errList.add("bvName");
        }

        if (!errList.isEmpty()) {
            params.resp.prop.put("params", this.util.getListAsString(errList));
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
            return;
        }

        if (bvName.equals("")) {
            params.resp.prop.put("params", "bvName");
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5006));
            return;
        }

        // Names longer than 50 characters get 5008, whose message reads param1 as the field and
        // param2 as the limit.
        if (bvName.length() > 50) {
            params.resp.prop.put("param1", "bvName");
            params.resp.prop.put("param2", "50");
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5008));
            return;
        }

        // The pattern requires one or more characters and bans the listed punctuation, including
        // underscore, dot and hyphen, while spaces are allowed: "Core Network" passes and
        // "core_net" fails.
        if ((!bvName.matches("[^#^@*&+!%(){}=\\\\<>'$\\[\\]:,;|\\?_.\\-/]+")) || (this.util.isHTMLContentPresent(bvName))) {
            params.resp.prop.put("param1", "#^@*&+!%(){}=\\\\<>'$\\[\\]:,;|\\?_.\\-/ and executable scripts");
            params.resp.prop.put("param2", "bvName");
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5007));
            return;
        }

        // Names carrying a JavaScript event pattern are refused with a 5000 error whose message is
        // formatted here rather than through getResponseData.
        if (this.util.isJSEventExist(bvName)) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.bv.notsupported.events"), new Object[]{NmsUtil.GetString("widget.name.bv") + " " + NmsUtil.GetString("name")})));

            return;
        }

        MapAPI mapAPI = (MapAPI) NmsUtil.getAPI("MapAPI");
        Vector<String> mapNames = mapAPI.getMapNames();
        String temp = bvName + "_bview.netmap";
        // The clash check ignores case, so "CORE" is refused when "core_bview.netmap" already
        // exists.
        for (String mapName : mapNames) {
            if (temp.equalsIgnoreCase(mapName)) {
                params.resp.prop.put("bvName", bvName);
                params.resp.sendResponse(response, this.getResponseData(params.resp, 5156));
                return;
            }
        }

        // Without a label the view name is used; a given label has to pass the same character,
        // HTML and script checks as the name.
        String label = request.getParameter("label");
        if (label == null) {
            label = bvName;
        } else if ((!label.matches("[^#^@*&+!%(){}=\\\\<>'$\\[\\]:,;|\\?_.\\-/]+")) || (this.util.isHTMLContentPresent(label))) {
            params.resp.prop.put("param1", "#^@*&+!%(){}=\\\\<>'$\\[\\]:,;|\\?_.\\-/ and executable scripts");
            params.resp.prop.put("param2", "label");
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5007));
            return;
        } else if (this.util.isJSEventExist(label)) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.bv.notsupported.events"), new Object[]{"label"})));

            return;
        }

        String grid = request.getParameter("grid");
        // grid defaults to "false" when missing or empty; any other value is passed through
        // unchecked.
        grid = grid == null || "".equals(grid) ? "false" : grid;
        String imageName = request.getParameter("imageName");

        // The request nests the map settings under mapProperties and adds an empty device list;
        // the topology is always set to "grid".
        Properties reqProps = new Properties();
        Properties mapProps = new Properties();
        mapProps.put("name", bvName);
        mapProps.put("currentTopology", "grid");
        mapProps.put("grid", grid);
        mapProps.put("label", label);
        if (imageName != null) {
            mapProps.put("imageName", imageName);
        }
        reqProps.put("mapProperties", mapProps);
        reqProps.put("selectedDevices", new Vector());

        // When the isMSPCentral flag is on and a probeID is sent, the probe and selected customer
        // are forwarded with the create request.
        if ((NmsUtil.isMSPCentral) && (request.getParameter("probeID") != null)) {
            reqProps.put("probeID", request.getParameter("probeID"));
            reqProps.put("selCustomerID", request.getParameter("selCustomerID"));
        }

        // Request type 233 creates the map; a non-null "result" property in the reply is taken as
        // success.
        Properties prop = RequestDispatcher.getInstance().getResultForRequest(reqProps, 233, 0);

        if (prop.getProperty("result") != null) {
            // The new view is registered in the shared name map under its "_bv" key, with the name
            // itself as the value rather than the label.
            BusinessViewUtil.businessViewNames.put(bvName + "_bv", bvName);
            // The success reply is sent before the audit entry is written, so an audit failure no
            // longer changes what the client sees.
            params.resp.sendResponse(response, this.util.propertiesToJson(prop));

            Properties auditProps = new Properties();
            Map auditOperations = OpManagerServerUtil.auditOperations;
            // An operation with no audit ID is stored as the text "null", because the lookup
            // result is joined with an empty string.
            auditProps.put("OPERATIONID", auditOperations.get("webclient.businessview.add.success") + "");
            auditProps.put("TIME", System.currentTimeMillis() + "");
            auditProps.put("MOID", -1);
            auditProps.put("DESCRIPTION", bvName + " " + NmsUtil.GetString("webclient.businessview.add.success"));
            auditProps.put("LEVEL", Integer.valueOf(3));
            AuditUtil.getInstance().auditEntry(auditProps);
            // The pending add-business-view prompt is hidden once a view exists.
            MessageProvider.getInstance().hideMessageForAction("ADD_BUSINESSVIEW_ACTION");
        } else {
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5157));
        }
    }

    /**
     * Creates a business view and fills it from a discovered layer-2 map in the background; the
     * caller needs both maps-write and discovery-write permission.
     */
    public void saveLayer2AsBusinessView(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            Collection allowedPermissions = new HashSet();
            allowedPermissions.add("mapsWrite");
            allowedPermissions.add("discoveryWrite");
            // checkUserHasAllPermission requires every permission in the set, unlike the either-of
            // check in getBusinessViewDeviceList.
            if (!ITOMAAAUtil.checkUserHasAllPermission(allowedPermissions)) {
                params.resp.sendResponse(response, this.getResponseData(params.resp, 5050));
                return;
            }

            String bvName = request.getParameter("bvName");
            // Here a blank name counts as missing and gets 5003, while createBusinessView reports
            // an empty name with 5006.
            if ((bvName == null) || (bvName.trim().equals(""))) {
                params.resp.prop.put("params", "bvName");
                params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
                return;
            }

            if (bvName.length() > 50) {
                params.resp.prop.put("param1", "bvName");
                params.resp.prop.put("param2", "50");
                params.resp.sendResponse(response, this.getResponseData(params.resp, 5008));
                return;
            }

            // This pattern bans only the listed path and quote characters, so "core_net" is
            // accepted here though createBusinessView refuses it.
            if (!bvName.matches("^[^\\/:*?\"<>|%#&']+$")) {
                params.resp.prop.put("param1", "\\/:*?\"<>|%#&'");
                params.resp.prop.put("param2", "bvName");
                params.resp.sendResponse(response, this.getResponseData(params.resp, 5007));
                return;
            }

            MapAPI mapAPI = (MapAPI) NmsUtil.getAPI("MapAPI");
            Vector<String> mapNames = mapAPI.getMapNames();
            String temp = bvName + "_bview.netmap";
            for (String mapName : mapNames) {
                // Same case-insensitive clash check as in createBusinessView.
                if (temp.equalsIgnoreCase(mapName)) {
                    params.resp.prop.put("bvName", bvName);
                    params.resp.sendResponse(response, this.getResponseData(params.resp, 5156));
                    return;
                }
            }

            String l2MapId = request.getParameter("mapId");
            if ((l2MapId == null) || (l2MapId.trim().equals(""))) {
                params.resp.prop.put("params", "mapId");
                params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
                return;
            }

            // A non-numeric mapId makes Long.valueOf throw; the catch below prints the trace and
            // no response is written on that path.
            Long mapId = Long.valueOf(l2MapId);
            // A mapId of -1 gets its own 5277 reply instead of a lookup.
            if (mapId.longValue() == -1L) {
                params.resp.sendResponse(response, this.getResponseData(params.resp, 5277));
                return;
            }

            String layout = request.getParameter("layout");
            if ((layout == null) || (layout.trim().equals(""))) {
                params.resp.prop.put("params", "layout");
                params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
                return;
            }

            // The layout must match one of the three names exactly, including case; "radialtree"
            // is refused with 5278.
            if ((!layout.equals("RadialTree")) && (!layout.equals("BalloonTree")) && (!layout.equals("NodeLink"))) {
                params.resp.prop.put("params", "layout");
                params.resp.sendResponse(response, this.getResponseData(params.resp, 5278));
                return;
            }

            // populateBVProps builds the create request for the name, which is sent as the same
            // request type 233 that createBusinessView uses.
            Properties reqProps = BusinessViewUtil.getInstance().populateBVProps(bvName);
            Properties prop = RequestDispatcher.getInstance().getResultForRequest(reqProps, 233, 0);

            if (prop.getProperty("result") != null) {
                // The layer-2 mapping is read only after the view has been created; an empty or
                // null mapping replies 5187.
                Map l2Map = Layer2Util.getInstance().getDiscoveredLayer2Mapping(mapId, layout, true);

                if ((l2Map == null) || (l2Map.isEmpty())) {
                    params.resp.sendResponse(response, this.getResponseData(params.resp, 5187));
                    return;
                }

                String l2Name = Layer2Util.getInstance().getL2MapName(mapId);

                // Devices are added by a new thread, so the success reply only says the view
                // exists and filling has started, not that it has finished.
                new Thread(new Layer2ToBusinessViewRunnable(l2Map, bvName, l2Name)).start();

                params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.bv.l2tobv.success")));
                MessageProvider.getInstance().hideMessageForAction("ADD_BUSINESSVIEW_ACTION");
                return;
            }
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5157));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the view type a user last chose for a map, plus the sort option when the stored
     * value carries one.
     */
    public void getSelectedView(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String mapName = request.getParameter("mapName");
        if (mapName == null) {
            params.resp.prop.put("params", "mapName");
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
            return;
        }

        String isMap = request.getParameter("isMap");

        Properties userProps = this.util.getUserDetailsForKey(request.getParameter("apiKey"));
        long userID = Long.valueOf(userProps.getProperty("USERID")).longValue();
        // The stored choice is read per user ID and map name, in the format written by
        // updateSelectedView.
        String selView = BusinessViewDBUtil.getInstance().getSelectedView(userID, mapName);
        Map toRet = new HashMap();

        // With nothing stored and isMap "true", the system-wide map view default is used instead
        // of "MapView".
        if ((selView == null) && (isMap != null) && ("true".equalsIgnoreCase(isMap))) {
            selView = BusinessViewDBUtil.getInstance().getMapView();
        } else if ((selView == null) || (selView.equalsIgnoreCase("MapView"))) {
            selView = "MapView";
        } else if (isMap == null) {
            String[] strArr = selView.split("-");
            selView = strArr[0];
            toRet.put("sortByOption", strArr[1]);
        }

        // When isMap is present and the stored value is neither null nor MapView, the stored
        // string is returned whole as the view type.
        toRet.put("viewType", selView);
        toRet.put("mapName", mapName);
        params.resp.sendResponse(response, this.util.mapToJSON(toRet));
    }

    /**
     * Stores a user's chosen view for a map, appending the sort option for non-map views.
     */
    public void updateSelectedView(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String mapName = request.getParameter("mapName");
        if (mapName == null) {
            params.resp.prop.put("params", "mapName");
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
            return;
        }

        String viewType = request.getParameter("viewType");
        if (viewType == null) {
            params.resp.prop.put("params", "viewType");
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
            return;
        }

        // A sortByOption is required only when the view is not MapView and no isMap parameter is
        // sent.
        if ((!viewType.equalsIgnoreCase("MapView")) && (request.getParameter("isMap") == null)) {
            String sortByOption = request.getParameter("sortByOption");
            if (sortByOption == null) {
                params.resp.prop.put("params", "sortByOption");
                params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
                return;
            }

            // The view and sort are joined with a hyphen, so viewType "ListView" and sortByOption
            // "status" are stored as "ListView-status".
            viewType = viewType + "-" + sortByOption;
        }

        Properties userProps = this.util.getUserDetailsForKey(request.getParameter("apiKey"));
        // As in getSelectedView, USERID from the apiKey lookup must be numeric or Long.valueOf
        // throws.
        long userID = Long.valueOf(userProps.getProperty("USERID")).longValue();
        if (BusinessViewDBUtil.getInstance().updateSelectedView(userID, mapName, viewType)) {
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.bv.defaultview.success")));
        } else {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.bv.defaultview.fail")));
        }
    }

    /**
     * Writes a single named property of a map object; all four parameters, with their capitalised
     * names, are required.
     */
    public void updateMapUserProps(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String mapName = request.getParameter("MapName");
        if (mapName == null) {
            params.resp.prop.put("params", "MapName");
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
            return;
        }

        String name = request.getParameter("Name");
        if (name == null) {
            params.resp.prop.put("params", "Name");
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
            return;
        }

        String propName = request.getParameter("PropName");
        if (propName == null) {
            params.resp.prop.put("params", "PropName");
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
            return;
        }

        String propVal = request.getParameter("PropVal");
        if (propVal == null) {
            params.resp.prop.put("params", "PropVal");
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
            return;
        }

        // The result reuses the default-view success and failure messages.
        if (BusinessViewDBUtil.getInstance().updateMapUserProps(name, mapName, propName, propVal)) {
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.bv.defaultview.success")));
        } else {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.bv.defaultview.fail")));
        }
    }

    /**
     * Saves zoom levels for three targets: a single view ("bvZoom"), dashboard widgets
     * ("widgetZoom") or CCTV views ("cctvZoom").
     */
    public void saveBusinessViewZoom(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String actionType = request.getParameter("actionType");
        if (actionType == null) {
            params.resp.prop.put("params", "actionType");
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
            return;
        }

        // actionType is compared ignoring case; the view branch needs bvName and zoomValue and
        // returns whatever the save reports.
        if (actionType.equalsIgnoreCase("bvZoom")) {
            String bvName = request.getParameter("bvName");
            if (bvName == null) {
                params.resp.prop.put("params", "bvName");
                params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
                return;
            }
            String zoomValue = request.getParameter("zoomValue");
            if (zoomValue == null) {
                params.resp.prop.put("params", "zoomValue");
                params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
                return;
            }

            if (BusinessViewDBUtil.getInstance().saveBusinessViewZoom(bvName, zoomValue)) {
                params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.bv.zoom.success")));
            } else {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.bv.zoom.fail")));
            }

            return;
        }

        // The widget and CCTV branches take a JSON array in zoomArr instead of single values.
        String zoomArr = request.getParameter("zoomArr");
        if (zoomArr == null) {
            params.resp.prop.put("params", "zoomArr");
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
            return;
        }

        try {
            // A zoomArr that is not a valid JSON array throws here; the catch prints the trace and
            // no response is written.
            JSONArray jsonArray = new JSONArray(zoomArr);
            // A successful widget save returns at once; a failed save falls through to the shared
            // failure reply.
            if (actionType.equalsIgnoreCase("widgetZoom")) {
                if (BusinessViewDBUtil.getInstance().saveWidgetBVZoom(jsonArray)) {
                    params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.bv.zoom.success")));
                    return;
                }
            } else if ((actionType.equalsIgnoreCase("cctvZoom"))
                    && (BusinessViewDBUtil.getInstance().saveCCTVZoom(jsonArray))) {
                params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.bv.zoom.success")));
                return;
            }

            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.bv.zoom.fail")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies an edit from the view editor: label and style settings, device, link and shortcut
     * changes, then a save request, zoom restore, status refresh and polling.
     */
    public void saveBusinessView(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceProps = request.getParameter("deviceProps");
        String bvName = request.getParameter("bvName");
        String update = request.getParameter("update");
        List errList = new ArrayList();
        if (deviceProps == null) {
            errList.add("deviceProps");
        }

        if (bvName == null) {
            errList.add("bvName");
        }

        if (!errList.isEmpty()) {
            params.resp.prop.put("params", this.util.getListAsString(errList));
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
            return;
        }

        // Unlike createBusinessView, bvName here is the full map name with the "_bview.netmap"
        // suffix, and it must match a map name exactly.
        MapAPI mapAPI = (MapAPI) NmsUtil.getAPI("MapAPI");
        Vector mapNames = mapAPI.getMapNames();
        if (!mapNames.contains(bvName)) {
            params.resp.prop.put("bvName", bvName);
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5131));
            return;
        }

        // The "_bv" form of the name is checked against the central-user views, and those are
        // refused with a not-exists message.
        if (BusinessViewUtil.getInstance().isCentralUserBV(bvName.replace("_bview.netmap", "_bv"))) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.map.notexists"), new Object[]{NmsUtil.GetString("widget.name.bv")})));

            return;
        }

        // deviceProps is a JSON object turned into Properties; the code below casts its arrays to
        // List and its label to String.
        Properties bvProps = this.util.JSONObjectToMap(new JSONObject(deviceProps));

        Properties mapProperties = mapAPI.getMap(bvName).getProperties();

        // The old label is kept before any change so a rename can be audited further down.
        String bvLabelold = mapProperties.getProperty("label");
        mapProperties.put("currentTopology", "grid");
        if (bvProps.get("grid") != null) {
            mapProperties.put("grid", bvProps.get("grid"));
        }

        if (bvProps.get("label") != null) {
            String label = (String) bvProps.get("label");
            // Labels here use the same path-character pattern as saveLayer2AsBusinessView and the
            // HTML and script checks.
            if ((!label.matches("^[^\\/:*?\"<>|%#&']+$")) || (this.util.isHTMLContentPresent(label)) || (this.util.isJSEventExist(label))) {
                params.resp.prop.put("param1", "\\/:*?\"<>|%#&' and executable scripts");
                params.resp.prop.put("param2", "label");
                params.resp.sendResponse(response, this.getResponseData(params.resp, 5007));
                return;
            }

            // Stripping "iew.netmap" from the end turns "Core_bview.netmap" into "Core_bv", the
            // key createBusinessView uses, so the name map gets the new label.
            if (!label.equals(BusinessViewUtil.businessViewNames.get(bvName.replaceAll("iew.netmap$", "")))) {
                BusinessViewUtil.businessViewNames.put(bvName.replaceAll("iew.netmap$", ""), label);
            }
            mapProperties.put("label", label);
            // updateLabel marks the label as changed for the save request.
            mapProperties.put("updateLabel", "true");
        }

        // The style keys below are copied only when present, so settings missing from the edit
        // keep their stored values.
        if (bvProps.get("imageName") != null) {
            mapProperties.put("imageName", bvProps.get("imageName"));
        }

        if (bvProps.get("fontSize") != null) {
            mapProperties.put("fontSize", bvProps.get("fontSize"));
        }

        if (bvProps.get("bold") != null) {
            mapProperties.put("bold", bvProps.get("bold"));
        }

        if (bvProps.get("italic") != null) {
            mapProperties.put("italic", bvProps.get("italic"));
        }

        if (bvProps.get("font") != null) {
            mapProperties.put("font", bvProps.get("font"));
        }

        if (bvProps.get("labelColor") != null) {
            mapProperties.put("labelColor", bvProps.get("labelColor"));
        }

        if (bvProps.get("bgColor") != null) {
            mapProperties.put("bgColor", bvProps.get("bgColor"));
        }

        // allDevices gathers selected devices, added devices and both shortcut lists so the
        // customer check below sees every object the view will hold.
        List<Properties> allDevices = new ArrayList();
        // selectedDevices, addedDevices, removedDevices, shortcuts, addedShortcuts and
        // removedShortcuts must be present, since isEmpty is called on each without a null check.
        List selectedDevices = (List) bvProps.get("selectedDevices");
        if (!selectedDevices.isEmpty()) {
            allDevices.addAll(selectedDevices);
        }

        // isUpdated tracks device additions or removals and isShortcutUpdated tracks shortcut
        // changes; together they decide the refresh steps after saving.
        boolean isUpdated = false;
        List devices = (List) bvProps.get("addedDevices");
        if (!devices.isEmpty()) {
            isUpdated = true;
            allDevices.addAll(devices);
        }

        Properties mapProps = new Properties();
        mapProps.put("mapProperties", mapProperties);
        // addedDevices is always put into the request, even when empty.
        mapProps.put("addedDevices", devices);

        boolean isShortcutUpdated = false;

        List removedDevices = (List) bvProps.get("removedDevices");
        if (!removedDevices.isEmpty()) {
            isUpdated = true;
            mapProps.put("removedDevices", removedDevices);
        }

        List addedLinks = (List) bvProps.get("addedLinks");
        // Link lists are optional and are forwarded only when present.
        if (addedLinks != null) {
            mapProps.put("addedLinks", addedLinks);
        }

        List removedLinks = (List) bvProps.get("removedLinks");
        if (removedLinks != null) {
            mapProps.put("removedLinks", removedLinks);
        }

        List shortcuts = (List) bvProps.get("shortcuts");
        if (!shortcuts.isEmpty()) {
            isShortcutUpdated = true;
            mapProps.put("shortcuts", shortcuts);
            allDevices.addAll(shortcuts);
        }

        List addedShortcuts = (List) bvProps.get("addedShortcuts");
        if (!addedShortcuts.isEmpty()) {
            isShortcutUpdated = true;
            mapProps.put("addedShortcuts", addedShortcuts);
            allDevices.addAll(addedShortcuts);
        }

        List removedShortcuts = (List) bvProps.get("removedShortcuts");
        if (!removedShortcuts.isEmpty()) {
            isShortcutUpdated = true;
            mapProps.put("removedShortcuts", removedShortcuts);
        }

        // groupMembers defaults to an empty Vector so the save request always carries the key.
        List groupMembers = (List) bvProps.get("groupMembers");
        if (groupMembers != null) {
            mapProps.put("groupMembers", groupMembers);
        } else {
            mapProps.put("groupMembers", new Vector());
        }

        String bvLabel = (String) bvProps.get("label");
        // The zoom is read before any save request so it can be written back afterwards.
        String zoom = BusinessViewDBUtil.getInstance().getBusinessViewZoom(bvName);
        String customerID = request.getParameter("customerID");
        String probeID = request.getParameter("probeID");
        // With the isMSPCentral flag on, selCustomerID "-1" and a non-blank customer and probe,
        // every device must belong to that customer or the call fails with 5054.
        if ((NmsUtil.isMSPCentral) && ("-1".equals(request.getParameter("selCustomerID"))) && (customerID != null) && (!"".equals(customerID.trim())) && (probeID != null) && (!"".equals(probeID.trim()))) {
            List deviceList = BusinessViewUtil.getInstance().fetchBVDevices(allDevices);
            // customerID and probeID must be numeric here or Long.valueOf throws; an empty device
            // list skips the customer comparison.
            if ((deviceList != null) && (!deviceList.isEmpty()) && (!CustomerHandler.getInstance().isSameCustomer(deviceList, Long.valueOf(customerID), Long.valueOf(probeID)))) {
                params.resp.prop.put("params", "Business View");
                params.resp.sendResponse(response, this.getResponseData(params.resp, 5054));
                return;
            }
            mapProps.put("customerID", customerID);
            mapProps.put("probeID", probeID);
            mapProps.put("selCustomerID", request.getParameter("selCustomerID"));
        }
        // An update first sends request type 234 with an empty device list, and audits a rename
        // when the label changed.
        if ("true".equals(update)) {
            mapProps.put("selectedDevices", new Vector());
            mapProps.put("update", update);

            // The rename audit records the old label, the message text and the new label, in that
            // order.
            if (bvLabel != null && !bvLabel.equals(bvLabelold)) {
                Properties auditProps = new Properties();
                Map auditOperations = OpManagerServerUtil.auditOperations;
                auditProps.put("OPERATIONID", auditOperations.get("webclient.businessview.name.modify.success") + "");
                auditProps.put("TIME", System.currentTimeMillis() + "");
                auditProps.put("MOID", -1);
                auditProps.put("DESCRIPTION", bvLabelold + " " + NmsUtil.GetString("webclient.businessview.name.modify.success") + " " + bvLabel);

                auditProps.put("LEVEL", Integer.valueOf(3));
                AuditUtil.getInstance().auditEntry(auditProps);
            }

            RequestDispatcher.getInstance().getResultForRequest(mapProps, 234, 0);
        }

        // The same mapProps object is reused, so the later request type 265 also carries "update"
        // and, on central setups, the customer keys, now with the real selected devices.
        mapProps.put("selectedDevices", selectedDevices);
        Properties resProp = RequestDispatcher.getInstance().getResultForRequest(mapProps, 265, 0);

        // The zoom read earlier is stored again, so the zoom after saving equals the zoom before
        // it.
        if (zoom != null) {
            BusinessViewDBUtil.getInstance().saveBusinessViewZoom(bvName, zoom);
        }

        // Shortcut changes refresh the stored status of the view.
        if (isShortcutUpdated) {
            BusinessViewUtil.getInstance().updateBVStatus(bvName);
        }

        // Any device or shortcut change triggers polling; with the isOPMCentral flag on, a scope
        // update naming the full map name is also sent to the probes first.
        if ((isShortcutUpdated) || (isUpdated)) {
            if (NmsUtil.isOPMCentral) {
                Map scopeInfo = new HashMap();
                scopeInfo.put("type", "BusinessView");
                scopeInfo.put("action", "UPDATE");
                scopeInfo.put("associcatedBVNames", bvName);
                UserScopeSyncUtil.getInstance().sendDataToProbes(scopeInfo);
            }
            // pollBV takes the "_bv" key, made the same way as for the name map.
            BusinessViewUtil.getInstance().pollBV(bvName.replaceAll("iew.netmap$", ""));
        }

        // The reply is the result of request type 265, not of the update request.
        params.resp.sendResponse(response, this.util.propertiesToJson(resProp));
    }

    /**
     * Saves the seven business-view legend colors; the caller needs both maps-write and
     * general-settings-write permission.
     */
    public void saveLegendColors(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Collection allowedPermissions = new HashSet();
        allowedPermissions.add("mapsWrite");
        allowedPermissions.add("generalSettingsWrite");
        if (!ITOMAAAUtil.checkUserHasAllPermission(allowedPermissions)) {
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5050));
            return;
        }
        String colors = request.getParameter("legendColors");
        List legclr = this.util.JSONArrayToList(new JSONArray(colors));
        // These seven range labels must stay the same as the ones in getLegendColors, since both
        // methods pass them as the legend keys.
        String[] index = {"00-10%", "10-25%", "25-40%", "40-55%", "55-70%", "70-85%", "85-100%"};

        BusinessViewDBUtil.getInstance().saveLegendColors(index, legclr);
        params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.bv.legendcolors.success")));
    }

    /**
     * Reads the legend colors for the same seven ranges and returns them under "legendColors".
     */
    public void getLegendColors(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String[] index = {"00-10%", "10-25%", "25-40%", "40-55%", "55-70%", "70-85%", "85-100%"};

        List legclr = BusinessViewDBUtil.getInstance().getLegendColors(index);

        Map legclrr = new HashMap();
        legclrr.put("legendColors", legclr);
        params.resp.sendResponse(response, this.util.mapToJSON(legclrr));
    }

    /**
     * Lists the file names in the maps image folder under the application root.
     */
    public void getBVBackgroundImages(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String dir = NmsUtil.AIM_ROOT + File.separator + "images" + File.separator + "maps";
        File file = new File(dir);
        List<String> toRet = Arrays.asList(file.list());

        // Requests flagged isOpmeeCentralReq get an object from each file name to its encoded
        // image instead of a bare list of names.
        if ("true".equals(request.getAttribute("isOpmeeCentralReq"))) {
            new HashMap();
            JSONObject jsonObj = new JSONObject();
            for (int i = 0; i < toRet.size(); i++) {
                String imgName = toRet.get(i);
                String encodedImage = OpManagerUtil.getInstance().encodeImage(new File(dir + File.separator + imgName));
                // When an image cannot be encoded, its name is logged and used as the value, so
                // every listed file still appears in the reply.
                if (encodedImage == null) {
                    OpManagerLogger.printLog(1, "getBVBackgroundImages :: Unable to encode image - " + imgName);
                    jsonObj.put(imgName, imgName);
                } else {
                    jsonObj.put(imgName, encodedImage);
                }

            }

            params.resp.sendResponse(response, jsonObj.toString());
        } else {
            params.resp.sendResponse(response, this.util.listToJSON(toRet));
        }
    }

    /**
     * Stores an uploaded JPEG or PNG either as a view background in the maps folder or, with
     * fileUpload "customIcons", as a device icon.
     */
    public void uploadBusinessViewBG(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        boolean result = false;
        String fileUpload = request.getParameter("fileUpload");
        // Any fileUpload value other than "customIcons", including none, selects background mode.
        String fileUploadParam = (fileUpload != null) && (fileUpload.equals("customIcons")) ? "customIcons" : "bvBGImage";
        SecurityRequestWrapper securityRequest = SecurityRequestWrapper.getInstance(request);
        ITOMSecurityRequestWrapper wrapper = new ITOMSecurityRequestWrapper(securityRequest);
        // The file must arrive as the multipart part "bvImage"; without it the method goes
        // straight to the failure reply.
        UploadedFileItem uploadedFileItem = wrapper.getMultipartParameter("bvImage");
        String msg = "";
        String module = "webclient.map.upload.success";
        String descrpMsg = NmsUtil.GetString("webclient.reports.BusinessView") + " ";

        if (uploadedFileItem != null) {
            String uploadedFileName = uploadedFileItem.getFileName();
            String ext = FilenameUtils.getExtension(uploadedFileName);
            // The extension check ignores case; a name with no extension gives an empty string and
            // is refused.
            if (!(ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("png"))) {
                msg = NmsUtil.GetString("webclient.api.file.notsupport");
                AuditUtil.getInstance().addAuditEntry(module, descrpMsg + msg);
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, msg));
                return;
            }

            File uploadedFile = uploadedFileItem.getUploadedFile();
            if ((uploadedFile != null) && (fileUploadParam.equals("bvBGImage"))) {
                // The client's file name is replaced; only its extension is kept, giving names
                // like "BusinessView_BG_<millis>.png".
                uploadedFileName = "BusinessView_BG";
                String fileName = uploadedFileName + "_" + System.currentTimeMillis() + "." + ext;
                // When the uploaded temp file's canonical path contains "..", the method logs and
                // returns without writing any response.
                if (uploadedFile.getCanonicalPath().contains("..")) {
                    OpManagerLogger.printLog(1, "Filepath is invalid/out of scope while uploading business view background image");
                    return;
                }

                Files.copy(new FileInputStream(uploadedFile), Paths.get(FileConstants.MAPS_DIR + fileName));
                result = true;
            } else if ((uploadedFile != null) && (fileUploadParam.equals("customIcons"))) {
                // The size is converted to whole kilobytes by integer division: 3,200,000 bytes is
                // 3125 KB and is refused, while 3,145,727 bytes is 3071 KB and passes the 3072 KB
                // limit.
                long fSize = uploadedFileItem.getFileSize() / 1024L;
                if (fSize > 3072L) {
                    msg = MessageFormat.format(NmsUtil.GetString("webclient.api.file.sizeexceeds"), new Object[]{"3"});
                    AuditUtil.getInstance().addAuditEntry(module, descrpMsg + msg);
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, msg));
                    return;
                }

                uploadedFileName = "Custom_DevIcon";
                String fileName = uploadedFileName + "_" + System.currentTimeMillis() + "." + ext;
                String filePath = FileConstants.DEVICEICONS_DIR;
                // The target path is made canonical so the prefix check below compares real
                // locations.
                String canonicalDir = new File(filePath + fileName).getCanonicalPath();

                // The icon copy is allowed only when neither path contains ".." and the target
                // lies under the server.home directory; otherwise the method logs and returns
                // without a response.
                if ((uploadedFile.getCanonicalPath().contains("..")) || (canonicalDir.contains(".."))
                        || (!canonicalDir.startsWith(new File(System.getProperty("server.home")).getCanonicalPath()))) {
                    OpManagerLogger.printLog(1, "Filepath is invalid/out of scope while uploading business view custom DEVICE ICONS image");
                    return;
                }

                Files.copy(new FileInputStream(uploadedFile), Paths.get(filePath + fileName));

                msg = NmsUtil.GetString("webclient.support.upload.sucess");
                AuditUtil.getInstance().addAuditEntry(module, descrpMsg + msg);

                // Central requests receive the stored file name as "id" and its encoded image as
                // "text"; others receive just the file name.
                if ("true".equals(request.getAttribute("isOpmeeCentralReq"))) {
                    HashMap responseProps = new HashMap();
                    responseProps.put("id", fileName);
                    responseProps.put("text", OpManagerUtil.getInstance().encodeImage(new File(filePath + fileName)));
                    params.resp.sendResponse(response, this.util.mapToJSON(responseProps));
                    return;
                }
                params.resp.sendResponse(response, params.resp.generateResponse(fileName));
                return;
            }
        }

        // Only the background branch sets result, so a missing part or a null uploaded file
        // reaches the failure reply.
        if (result) {
            msg = NmsUtil.GetString("webclient.map.uploadimg.successmsgs");
            AuditUtil.getInstance().addAuditEntry(module, descrpMsg + msg);
            params.resp.sendResponse(response, params.resp.generateResponse(msg));
        } else {
            msg = NmsUtil.GetString("webclient.support.upload.failure");
            AuditUtil.getInstance().addAuditEntry(module, descrpMsg + msg);
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, msg));
        }
    }

    /**
     * Removes a background image from every view that uses it and deletes the file; admin users
     * only.
     */
    public void deleteBusinessViewBG(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (!UserUtil.getInstance().isAdminUser()) {
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5050));
            return;
        }

        String fileName = request.getParameter("fileName");
        if (fileName == null) {
            params.resp.prop.put("params", "fileName");
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
            return;
        }

        if (fileName.trim().equals("")) {
            params.resp.prop.put("params", "fileName");
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5006));
            return;
        }

        // Any name containing ".." is refused with 5009 before the file system is touched.
        if (fileName.contains("..")) {
            params.resp.prop.put("param", "fileName");
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5009));
            return;
        }

        // View references are cleared before the file is checked and deleted, and they stay
        // cleared even when the deletion does not happen.
        BusinessViewDBUtil.getInstance().deleteBGImgInBVs(fileName);
        File file = new File(FileConstants.MAPS_DIR + fileName);
        String mapsDirPath = new File(FileConstants.MAPS_DIR).getCanonicalPath();
        // A separator is appended to the maps folder path so that a sibling folder such as "maps2"
        // does not match the prefix; outside that folder no response is written.
        if (file.getCanonicalPath().startsWith(mapsDirPath.endsWith(File.separator) ? mapsDirPath : mapsDirPath + File.separator)) {
            if (file.delete()) {
                params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.bvbg.delete.sucess")));
            } else {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.bvbg.delete.failure")));
            }
        }
    }

    /**
     * Converts a view's stored layout from the older format to the HTML one; admin users only.
     */
    public void migrateFlashToHTML(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (!UserUtil.getInstance().isAdminUser()) {
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5050));
            return;
        }

        String bvName = request.getParameter("bvName");
        // Existence and central-user checks run only when bvName is non-blank; otherwise the value
        // is passed to both updates as received.
        if ((bvName != null) && (!bvName.trim().equals(""))) {
            MapAPI mapAPI = (MapAPI) NmsUtil.getAPI("MapAPI");
            Vector<String> mapNames = mapAPI.getMapNames();
            if (!mapNames.contains(bvName)) {
                params.resp.prop.put("bvName", bvName);
                params.resp.sendResponse(response, this.getResponseData(params.resp, 5131));
                return;
            }

            if (BusinessViewUtil.getInstance().isCentralUserBV(bvName.replace("_bview.netmap", "_bv"))) {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.map.notexists"), new Object[]{NmsUtil.GetString("widget.name.bv")})));

                return;
            }
        }

        // The details update runs only after the coordinate update succeeds, because && stops at
        // the first false.
        if ((BusinessViewDBUtil.getInstance().updateMapSymbolCoordinates(bvName)) && (BusinessViewDBUtil.getInstance().updateBusinessViewDetails(bvName))) {
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.bv.flashtohtml.sucess")));
        } else {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.bv.flashtohtml.failure")));
        }
    }

    /**
     * Returns the views that contain a named device, after checking that the device exists.
     */
    public void getDevicesBVList(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("deviceName");
        if (deviceName == null) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
            return;
        }

        if (deviceName.trim().equals("")) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5006));
            return;
        }

        DataObject dataObj = this.dbUtil.getDeviceDO(deviceName);
        // An empty data object means no such device, reported as an error about the deviceName
        // parameter.
        if (dataObj.isEmpty()) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.api.device.missingparams"), new Object[]{"deviceName"})));

            return;
        }

        params.resp.sendResponse(response, this.util.listToJSON(BusinessViewDBUtil.getInstance().getDevicesBVList(deviceName)));
    }

    /**
     * Maps a response code to an error message, filling it from the prop keys set by the caller:
     * "params" for 5003, 5006, 5054 and 5278, "param" for 5009, "param1" and "param2" for 5007 and
     * 5008, "bvName" for 5131, "deviceName" for 5132 and "mapName" for 5187.
     */
    private String getResponseData(APIResponse resp, int respCode) {
        String msg = null;
        switch (respCode) {
            case 5003:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), new Object[]{resp.prop.get("params")});
                break;
            case 5006:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parameterempty"), new Object[]{resp.prop.get("params")});
                break;
            case 5007:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.unsupportedchars"), new Object[]{resp.prop.get("param1"), resp.prop.get("param2")});

                break;
            case 5008:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parameterlengthexceed"), new Object[]{resp.prop.get("param1"), resp.prop.get("param2")});

                break;
            case 5054:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.msp.noprivilege"), new Object[]{resp.prop.get("params")});
                break;
            case 5131:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.bv.adddevice.bvnotexist"), new Object[]{resp.prop.get("bvName")});

                break;
            case 5132:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.bv.adddevice.alreadyexists"), new Object[]{resp.prop.get("deviceName")});

                break;
            case 5009:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parameterinvalidvalue"), new Object[]{resp.prop.get("param")});

                break;
            case 5156:
                // These codes use fixed messages with no prop values.
                msg = NmsUtil.GetString("webclient.api.bv.addbv.alreadyexist");
                break;
            case 5157:
                msg = NmsUtil.GetString("webclient.api.bv.addbv.addfailed");
                break;
            case 5050:
                msg = NmsUtil.GetString("webclient.general.noprivilege");
                break;
            case 5187:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.layer2.mapping.notexist"), new Object[]{resp.prop.get("mapName")});

                break;
            case 5277:
                msg = NmsUtil.GetString("webclient.api.listl2maps.notfound");
                break;
            case 5278:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.device.missingparams"), new Object[]{resp.prop.get("params")});
        }

        // Codes not listed above keep a null message, which is passed to getErrorResponse as it
        // is.
        return resp.getErrorResponse(respCode, msg);
    }

    /**
     * Returns the alarms of a view at a given severity; shortcutName is the "_bv" key form of the
     * view.
     */
    public void listBVAlarmDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String bvName = request.getParameter("shortcutName");
        String severity = request.getParameter("severity");
        if (bvName == null) {
            params.resp.prop.put("params", "shortcutName");
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
            return;
        }
        if (bvName.trim().equals("")) {
            params.resp.prop.put("params", "shortcutName");
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5006));
            return;
        }

        if (severity == null) {
            params.resp.prop.put("params", "severity");
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
            return;
        }
        if (severity.trim().equals("")) {
            params.resp.prop.put("params", "severity");
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5006));
            return;
        }

        // The view must be registered in the shared name map, which createBusinessView and
        // saveBusinessView keep up to date.
        if (!BusinessViewUtil.businessViewNames.containsKey(bvName)) {
            params.resp.prop.put("bvName", bvName);
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5131));
            return;
        }

        if (BusinessViewUtil.getInstance().isCentralUserBV(bvName)) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.map.notexists"), new Object[]{NmsUtil.GetString("widget.name.bv")})));

            return;
        }

        String isEmbedWidget = (String) request.getAttribute("isEmbed");
        // A failed authorization answers with a normal message reply carrying the no-authorization
        // text, not with an error code.
        if ((isEmbedWidget == null) && (this.util.getUserName() != null)
                && (!this.dbUtil.isBVAuthorised(bvName))) {
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));

            return;
        }

        Properties alarmProps = new Properties();

        // severity must be numeric or Integer.valueOf throws.
        List allAlarms = BusinessViewDBUtil.getInstance().getAllAlarmDetails(bvName, Integer.valueOf(severity));

        alarmProps.put("alarmDetails", allAlarms);

        params.resp.sendResponse(response, this.util.mapToJSON(alarmProps));
    }

    /**
     * Returns the link details for one map object of a view, reading the object's ID from the
     * entity string.
     */
    public void getBVLinkDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String bvName = request.getParameter("bvName");
        String entity = request.getParameter("entity");

        if (bvName == null) {
            params.resp.prop.put("params", "bvName");
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
            return;
        }
        if (bvName.trim().equals("")) {
            params.resp.prop.put("params", "bvName");
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5006));
            return;
        }

        // Authorization is checked before the view's existence, using the "_bv" form of the full
        // map name.
        if ((this.util.getUserName() != null) && (!this.dbUtil.isBVAuthorised(bvName.replace("_bview.netmap", "_bv")))) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));

            return;
        }

        MapAPI mapAPI = (MapAPI) NmsUtil.getAPI("MapAPI");
        Vector mapNames = mapAPI.getMapNames();

        if (!mapNames.contains(bvName)) {
            params.resp.prop.put("bvName", bvName);
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5131));
            return;
        }
        if (entity == null) {
            params.resp.prop.put("params", "entity");
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
            return;
        }
        if (entity.trim().equals("")) {
            params.resp.prop.put("params", "entity");
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5006));
            return;
        }

        // For IPSLA entities the third underscore-separated part names the object: "IPSLA_a_b"
        // gives "Ipsla_b"; fewer than three parts make arr[2] throw.
        if (entity.startsWith("IPSLA")) {
            List toRet = new ArrayList();
            String[] arr = entity.split("_");
            String objName = "Ipsla_" + arr[2];

            List<Properties> linkDetails = BusinessViewDBUtil.getInstance().getLinkNames(bvName, objName);
            if (!linkDetails.isEmpty()) {
                Properties props = BusinessViewDBUtil.getInstance().getBVIPSLADetails(objName);
                for (Properties link : linkDetails) {
                    // Each link gets its own clone of the shared IPSLA properties, so setting the
                    // type and link fields on one row leaves the others unchanged.
                    Properties tempProp = (Properties) props.clone();
                    tempProp.put("type", "IpSlaMonitor");
                    tempProp.putAll(link);
                    toRet.add(tempProp);
                }
            }
            params.resp.sendResponse(response, this.util.listToJSON(toRet));
            return;
        }
        // Otherwise the ID is the text after the last underscore: "dev_789" gives "789".
        String moid = entity.substring(entity.lastIndexOf("_") + 1);
        // For a "Poll" suffix the ID sits after the last hyphen: "x-123_Poll" gives "123_Poll",
        // whose first underscore part is "123".
        if (moid.equalsIgnoreCase("Poll")) {
            String tempStr = entity.substring(entity.lastIndexOf("-") + 1);
            String[] tempArr = tempStr.split("_");
            moid = tempArr[0];
        } else if (moid.startsWith("IF-")) {
            moid = moid.substring(moid.lastIndexOf("-") + 1);
        }

        List intfDetailsList = BusinessViewDBUtil.getInstance().getBVLinkDetails(bvName, Long.valueOf(moid));
        params.resp.sendResponse(response, this.util.listToJSON(intfDetailsList));
    }

    /**
     * Builds the full view for drawing: map properties, zoom, shortcut and object statuses, alarm
     * text and encoded images, with objects split into devices and links.
     */
    public void getBVDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String label = request.getParameter("bvName");
        String viewId = request.getParameter("viewId");
        String isEmbedWidget = (String) request.getAttribute("isEmbed");
        String wID = request.getParameter("widgetID");
        // Without viewId the map name is built from bvName, so either form can address the view.
        if (viewId == null) {
            viewId = label + "_bview.netmap";
        }
        if ((isEmbedWidget == null) && (this.util.getUserName() != null)
                && (!this.dbUtil.isBVAuthorised(viewId.replace("_bview.netmap", "_bv")))) {
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
            return;
        }

        Properties requestProps = new Properties();
        requestProps.setProperty("mapName", viewId);

        if (wID != null) {
            requestProps.setProperty("isWidget", "true");
        }
        // Request type 119 returns the map's objects, devices, properties and shortcuts.
        Properties responseProps = RequestDispatcher.getInstance().getResultForRequest(requestProps, 119, 0);

        // The object and device lists are removed from the reply so they are not sent raw; objects
        // come back regrouped below and the device list is used only for alarms.
        List allMapObjects = (List) responseProps.remove("allMapObjects");
        List deviceList = (List) responseProps.remove("deviceList");
        List deviceProps = new ArrayList();
        String type = "";
        String userName = null;
        List linkProps = new ArrayList();

        Properties mapProps = (Properties) responseProps.get("mapProperties");
        // Central requests also get the background image encoded under encodedImageName when
        // encoding succeeds.
        if ("true".equals(request.getAttribute("isOpmeeCentralReq"))) {
            String imageName = (String) mapProps.get("imageName");
            imageName = OpManagerUtil.getInstance().encodeImage(new File(FileConstants.IMAGES_DIR + imageName), imageName);
            if (imageName != null) {
                mapProps.put("encodedImageName", imageName);
            }
        }

        if (request.getParameter("actionType") != null) {
            String actionType = request.getParameter("actionType");
            // Widget zoom is looked up by widget ID, so widgetID is required.
            if (actionType.equalsIgnoreCase("widgetZoom")) {
                if (wID == null) {
                    params.resp.prop.put("params", "widgetID");
                    params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
                    return;
                }
                Map map = BusinessViewDBUtil.getInstance().getWidgetBVZoom();
                if (map.get(wID) != null) {
                    mapProps.put("zoomVal", map.get(wID));
                }
            } else if (actionType.equalsIgnoreCase("cctvZoom")) {
                if (wID == null) {
                    params.resp.prop.put("params", "widgetID");
                    params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
                    return;
                }
                String cctvID = request.getParameter("cctvID");
                if (cctvID == null) {
                    params.resp.prop.put("params", "cctvID");
                    params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
                    return;
                }
                Map map = BusinessViewDBUtil.getInstance().getCCTVZoom();
                // CCTV zoom is keyed by "<cctvID>_<widgetID>", for example "c1_w9".
                if (map.get(cctvID + "_" + wID) != null) {
                    mapProps.put("zoomVal", map.get(cctvID + "_" + wID));
                }
            } else if (actionType.equalsIgnoreCase("bvZoom")) {
                // The view zoom is looked up from bvName plus the suffix, not from viewId.
                String zoomVal = BusinessViewDBUtil.getInstance().getBusinessViewZoom(label + "_bview.netmap");
                if (zoomVal != null) {
                    mapProps.put("zoomVal", zoomVal);
                }
            }

        }

        // With the isMSPCentral flag on and selCustomerID "-1", the owning customer and probe are
        // looked up from the view's "_bv" key.
        if ((NmsUtil.isMSPCentral) && ("-1".equals(request.getParameter("selCustomerID")))) {
            mapProps.put("customerID", CustomerHandler.getInstance().getSelectedCustomer(viewId.replaceAll("iew.netmap$", "")));
            mapProps.put("probeID", CustomerHandler.getInstance().getSelProbeForCustomer(viewId.replaceAll("iew.netmap$", "")));
        }

        mapProps.put("blinkDevice", (String) OpManagerServerUtil.systemSettingsProps.get("BLINK_DEVICE"));
        mapProps.put("blinkShortcut", (String) OpManagerServerUtil.systemSettingsProps.get("BLINK_SHORTCUT"));
        // Shortcut status must be numeric; only status 5 is replaced, taking the value stored by
        // updateBVStatus for the shortcut's name.
        List shortcuts = (List) responseProps.get("shortcuts");
        if (shortcuts != null) {
            Map bvStatus = this.dbUtil.getBVStatus();
            for (int i = 0; i < shortcuts.size(); i++) {
                Properties prop = (Properties) shortcuts.get(i);
                String status = (String) prop.get("status");
                if (Integer.valueOf(status).intValue() == 5) {
                    String stat = (String) bvStatus.get((String) prop.get("name"));
                    // A shortcut with no stored status is shown as status 7 with the not-reachable
                    // text; a stored 7 reads UnManaged and others take their severity name.
                    if (stat == null) {
                        prop.put("status", "7");
                        prop.put("statusStr", NmsUtil.GetString("webclient.snapshot.notreachable.title"));
                    } else {
                        prop.put("status", stat + "");
                        if (Integer.valueOf(stat).intValue() == 7) {
                            prop.setProperty("statusStr", NmsUtil.GetString("UnManaged"));
                        } else {
                            prop.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(Integer.valueOf(stat))));
                        }
                    }
                }
                if ("true".equals(request.getAttribute("isOpmeeCentralReq"))) {
                    String iconName = (String) prop.get("iconName");
                    iconName = OpManagerUtil.getInstance().encodeImage(new File(FileConstants.DEVICEICONS_DIR + iconName), iconName);
                    if (iconName != null) {
                        prop.put("encodedIconName", iconName);
                    }
                }
            }
        }
        List notMonDevices = this.dbUtil.getNotMonitoredDeviceList();

        Map alarmInDevice = new HashMap();
        // Alarm details are fetched only when the view holds devices, so an empty view skips the
        // query.
        if (!deviceList.isEmpty()) {
            alarmInDevice = BusinessViewDBUtil.getInstance().getAlarmDetails(deviceList);
        }

        int len = allMapObjects.size();
        for (int i = 0; i < len; i++) {
            Properties prop = (Properties) allMapObjects.get(i);
            type = (String) prop.get("type");
            String objName = (String) prop.get("objName");

            long moid = -1L;

            // For a logged-in user, racks and floors take the highest status the user may see,
            // with "1" when none is found.
            if (((userName = this.util.getUserName()) != null) && ((("Rack".equals(type)) || ("Floor".equals(type))))) {
                String status = RackViewUtil.getInstance().getRackFloorMaxStatusForBVUser(objName, type, userName);

                prop.setProperty("status", status == null ? "1" : status);
            }
            if ((!"".equals(type)) && ((type.equals("Rack")) || (type.equals("Floor")))) {
                moid = RackViewUtil.getInstance().getRackFloorMoId(objName, type);
            }
            // A moid is added only for racks and floors that resolve to an ID other than -1.
            if (moid != -1L) {
                prop.setProperty("moid", String.valueOf(moid));
            }

            // Objects whose class name contains "MapLink" become links and skip the status text,
            // alarm and icon handling below.
            if (prop.getProperty("className").indexOf("MapLink") != -1) {
                linkProps.add(prop);
            } else {
                String status = (String) prop.get("status");
                if (status != null) {
                    // Status 7 reads UnManaged; a device in the not-monitored list, unless it is a
                    // virtual device, is forced to 7 and shown as not reachable.
                    if (Integer.parseInt(status) == 7) {
                        prop.setProperty("statusStr", NmsUtil.GetString("UnManaged"));
                    } else if ((notMonDevices.contains((String) prop.get("name"))) && (!"virtualdevice".equalsIgnoreCase(type))) {
                        prop.setProperty("status", "7");
                        prop.setProperty("statusStr", NmsUtil.GetString("webclient.snapshot.notreachable.title"));
                    } else {
                        prop.setProperty("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(Integer.valueOf(status))));
                    }
                    // An alarm message is attached only to status-1 objects with an alarm entry,
                    // and never to racks, floors, groups, interfaces or IPSLA monitors.
                    if ((alarmInDevice != null) && (!alarmInDevice.isEmpty()) && (alarmInDevice.containsKey(objName)) && (Integer.valueOf(status).intValue() == 1) && (type != null)
                            && (!type.equals("Rack")) && (!type.equals("Floor")) && (!type.equals("MOGroup")) && (!type.equals("Interface")) && (!type.equals("IpSlaMonitor"))) {
                        prop.setProperty("alarmMessage", (String) alarmInDevice.get(objName));
                    }
                }
                if ("true".equals(request.getAttribute("isOpmeeCentralReq"))) {
                    String iconName = (String) prop.get("iconName");
                    iconName = OpManagerUtil.getInstance().encodeImage(new File(FileConstants.DEVICEICONS_DIR + iconName), iconName);
                    if (iconName != null) {
                        prop.put("encodedIconName", iconName);
                    }
                }
                deviceProps.add(prop);
            }
        }
        responseProps.put("deviceProperties", deviceProps);
        responseProps.put("linkProperties", linkProps);
        params.resp.sendResponse(response, this.util.mapToJSON(responseProps));
    }

    /**
     * Finds layer-2 links among the added devices of an edit and counts the layer-2 devices
     * already in views.
     */
    public void getLayer2Connections(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        request.getParameter("bvName");
        String deviceDetails = request.getParameter("deviceDetails");
        Properties bvProps = this.util.JSONObjectToMap(new JSONObject(deviceDetails));

        // deviceDetails must be a JSON object holding an addedDevices array.
        List devices = (List) bvProps.get("addedDevices");

        Properties responseProps = new Properties();
        Layer2Util l2Util = Layer2Util.getInstance();
        responseProps.put("linkedDevices", l2Util.getLayer2Connections(devices));
        responseProps.put("count", l2Util.getLayer2DevInBVCount());
        params.resp.sendResponse(response, this.util.mapToJSON(responseProps));
    }

    /**
     * Lists the applications seen on one interface for the session user; admin users only.
     */
    public void getInterfaceAppList(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (!UserUtil.getInstance().isAdminUser()) {
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5050));
            return;
        }

        String interfaceID = request.getParameter("interfaceID");
        // A blank interfaceID is reported as missing (5003) rather than empty.
        if ((interfaceID == null) || ("".equals(interfaceID.trim()))) {
            params.resp.prop.put("params", "interfaceID");
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
            return;
        }
        // The session must hold a userName attribute, since toString is called on it directly.
        String userName = request.getSession().getAttribute("userName").toString();
        List appList = ReportDetailsUtil.getInstance().getInterfaceAppList(interfaceID, userName, "");
        params.resp.sendResponse(response, this.util.listToJSON(appList));
    }

    /**
     * Lists interfaces for multi-select, either for all routers or for the router named by "name".
     */
    public void getAllNFAInterfaces(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        List interfaceList = new ArrayList();
        String routerName = request.getParameter("name");
        String deviceID = "-1";
        // A missing, blank or "0" name keeps the device ID at "-1"; any other name is resolved to
        // its IP address and then to a router ID.
        if ((routerName == null) || ("".equals(routerName.trim())) || ("0".equals(routerName.trim()))) {
            deviceID = "-1";
        } else {
            String ipAddress = OpManagerDBUtil.getIPAddress(routerName);
            deviceID = ApiDBUtil.getInstance().getRID(ipAddress);
        }

        interfaceList = ApiDBUtil.getInstance().getIntfListForMulSel(0L, deviceID);
        params.resp.sendResponse(response, this.util.listToJSON(interfaceList));
    }

    /**
     * Replies "true" or "false" depending on whether the view is stored in the older format.
     */
    public void checkIfOldBv(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String bvName = request.getParameter("bvName");
        if (bvName == null) {
            params.resp.prop.put("params", "bvName");
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
            return;
        }

        // As in getBVLinkDetails, the "_bv" form of the name is checked only when a user name is
        // bound to the request.
        if ((this.util.getUserName() != null) && (!this.dbUtil.isBVAuthorised(bvName.replace("_bview.netmap", "_bv")))) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));

            return;
        }

        if (BusinessViewUtil.getInstance().isOLDBV(bvName)) {
            params.resp.sendResponse(response, params.resp.generateResponse("true"));
        } else {
            params.resp.sendResponse(response, params.resp.generateResponse("false"));
        }
    }

    /**
     * Creates a view from an uploaded XML file, taking the name from bvName or from the file's own
     * properties; every refusal is also written to the audit log.
     */
    public void importBusinessView(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String bvName = request.getParameter("bvName");
        MapAPI mapAPI = (MapAPI) NmsUtil.getAPI("MapAPI");
        Vector<String> mapNames = mapAPI.getMapNames();
        String businessViewName = null;
        String msg = "";
        String module = "webclient.map.upload.success";
        String descrpMsg = NmsUtil.GetString("webclient.reports.BusinessView") + " ";

        // A given bvName is checked first, so a bad name is refused before the upload is read.
        if (bvName != null) {
            if (bvName.trim().equals("")) {
                params.resp.prop.put("params", "bvName");
                AuditUtil.getInstance().addAuditEntry(module, descrpMsg + MessageFormat.format(NmsUtil.GetString("webclient.api.parameterempty"), new Object[]{"bvName"}));

                params.resp.sendResponse(response, this.getResponseData(params.resp, 5006));
                return;
            }
            // The character check runs on the name with its map suffix removed, since the suffix
            // holds an underscore and a dot that the pattern bans.
            businessViewName = bvName.replace("_bview.netmap", "");

            if ((!businessViewName.matches("[^#^@*&+!%(){}=\\\\<>'$\\[\\]:,;|\\?_.\\-/]+")) || (this.util.isHTMLContentPresent(businessViewName)) || (this.util.isJSEventExist(businessViewName))) {
                params.resp.prop.put("param1", "#^@*&+!%(){}=\\\\<>'$\\[\\]:,;|\\?_.\\-/ and executable scripts");
                params.resp.prop.put("param2", "bvName");
                AuditUtil.getInstance().addAuditEntry(module, descrpMsg + MessageFormat.format(NmsUtil.GetString("webclient.api.unsupportedchars"), new Object[]{"#^@*&+!%(){}=\\\\<>'$\\[\\]:,;|\\?_.\\-/ and executable scripts", "bvName"}));

                params.resp.sendResponse(response, this.getResponseData(params.resp, 5007));
                return;
            }
            if (mapNames.contains(bvName)) {
                AuditUtil.getInstance().addAuditEntry(module, descrpMsg + NmsUtil.GetString("webclient.api.bv.addbv.alreadyexist"));

                params.resp.sendResponse(response, this.getResponseData(params.resp, 5156));
                return;
            }
        }

        SecurityRequestWrapper securityRequest = SecurityRequestWrapper.getInstance(request);
        ITOMSecurityRequestWrapper wrapper = new ITOMSecurityRequestWrapper(securityRequest);
        UploadedFileItem uploadedFileItem = wrapper.getMultipartParameter("bvFile");

        File file = null;
        // The XML file must arrive as the multipart part "bvFile"; without it the reply uses code
        // 5413.
        if (uploadedFileItem == null) {
            msg = NmsUtil.GetString("webclient.api.import.fileerror");
            AuditUtil.getInstance().addAuditEntry(module, descrpMsg + msg);
            params.resp.sendResponse(response, params.resp.getErrorResponse(5413, msg));
            return;
        }

        file = uploadedFileItem.getUploadedFile();
        if ((file == null) || (!file.exists())) {
            params.resp.prop.put("params", "bvFile");
            AuditUtil.getInstance().addAuditEntry(module, descrpMsg + MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), new Object[]{"bvFile"}));

            params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
            return;
        }

        // parseXML returns null for a file that is not well-formed XML, which is reported as an
        // invalid-XML error.
        Document doc = XmlUtil.parseXML(file);

        if (doc == null) {
            msg = NmsUtil.GetString("webclient.import.invalid.xml.error");
            AuditUtil.getInstance().addAuditEntry(module, descrpMsg + msg);
            params.resp.sendResponse(response, params.resp.getErrorResponse(5413, msg));
            return;
        }

        Element rootElem = doc.getDocumentElement();
        NodeList mapProps = rootElem.getElementsByTagName("MapProperties");
        // The root must hold a MapProperties element whose first match contains exactly one Props
        // element.
        if (mapProps.getLength() > 0) {
            NodeList props = ((Element) mapProps.item(0)).getElementsByTagName("Props");
            if (props.getLength() == 1) {
                Properties mapProperties = BusinessViewUtil.getInstance().getProperties((Element) props.item(0));
                // Props yielding one property or none is refused as incomplete.
                if (mapProperties.size() <= 1) {
                    msg = MessageFormat.format(NmsUtil.GetString("webclient.importbv.failed"), new Object[]{NmsUtil.GetString("Props")});

                    AuditUtil.getInstance().addAuditEntry(module, descrpMsg + msg);
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5413, msg));
                    return;
                }

                // Without a bvName parameter the name comes from the file's "name" property and
                // gets the same character and clash checks.
                if (bvName == null) {
                    bvName = (String) mapProperties.get("name");
                    if ((bvName != null) && (!bvName.trim().equals(""))) {
                        businessViewName = bvName.replace("_bview.netmap", "");

                        if ((!businessViewName.matches("[^#^@*&+!%(){}=\\\\<>'$\\[\\]:,;|\\?_.\\-/]+")) || (this.util.isHTMLContentPresent(businessViewName)) || (this.util.isJSEventExist(businessViewName))) {
                            params.resp.prop.put("param1", "#^@*&+!%(){}=\\\\<>'$\\[\\]:,;|\\?_.\\-/ and executable scripts");
                            params.resp.prop.put("param2", "bvName");
                            AuditUtil.getInstance().addAuditEntry(module, descrpMsg + MessageFormat.format(NmsUtil.GetString("webclient.api.unsupportedchars"), new Object[]{"#^@*&+!%(){}=\\\\<>'$\\[\\]:,;|\\?_.\\-/ and executable scripts", "bvName"}));

                            params.resp.sendResponse(response, this.getResponseData(params.resp, 5007));
                            return;
                        }
                        if (mapNames.contains(bvName)) {
                            AuditUtil.getInstance().addAuditEntry(module, descrpMsg + NmsUtil.GetString("webclient.api.bv.addbv.alreadyexist"));

                            params.resp.sendResponse(response, this.getResponseData(params.resp, 5156));
                            return;
                        }
                    } else {
                        msg = MessageFormat.format(NmsUtil.GetString("webclient.importbv.failed"), new Object[]{NmsUtil.GetString("name")});

                        AuditUtil.getInstance().addAuditEntry(module, descrpMsg + msg);
                        params.resp.sendResponse(response, params.resp.getErrorResponse(5413, msg));
                        return;
                    }
                }

                // When the name carries the map suffix, the file's label and name are replaced by
                // the bare name: "Core_bview.netmap" becomes "Core".
                if ((businessViewName != null) && (bvName.contains("_bview.netmap"))) {
                    mapProperties.put("label", businessViewName);
                    mapProperties.put("name", businessViewName);
                }
                // importBV reports its outcome as a string: "success", or one of the three failure
                // strings handled below.
                String result = BusinessViewUtil.getInstance().importBV(doc, mapProperties, mapNames);

                if (!"success".equals(result)) {
                    if ("parsing Error".equals(result)) {
                        msg = NmsUtil.GetString("webclient.import.invalid.xml.error");
                        AuditUtil.getInstance().addAuditEntry(module, descrpMsg + msg);
                        params.resp.sendResponse(response, params.resp.getErrorResponse(5413, msg));
                        return;
                    }
                    if ("no Elements".equals(result)) {
                        msg = NmsUtil.GetString("webclient.importbv.elements.notExists");

                        AuditUtil.getInstance().addAuditEntry(module, descrpMsg + msg);
                        params.resp.sendResponse(response, params.resp.getErrorResponse(5413, msg));
                        return;
                    }
                    if ("addition Failed".equals(result)) {
                        msg = NmsUtil.GetString("webclient.support.upload.failure");
                        AuditUtil.getInstance().addAuditEntry(module, descrpMsg + msg);
                        params.resp.sendResponse(response, params.resp.getErrorResponse(5000, msg));
                        return;
                    }
                } else {
                    OpManagerLogger.printLog(3, "Business View [" + bvName + "] imported Successfully.");

                    HashMap map = new HashMap();
                    msg = NmsUtil.GetString("webclient.support.upload.sucess");
                    map.put("message", msg);
                    // The reply names the view in its "_bv" form, e.g. "Core_bview.netmap" becomes
                    // "Core_bv", wrapped as {"result": {...}}.
                    map.put("bvName", bvName.replace("iew.netmap", ""));

                    HashMap resultMap = new HashMap();
                    resultMap.put("result", map);
                    AuditUtil.getInstance().addAuditEntry(module, descrpMsg + msg);
                    params.resp.sendResponse(response, this.util.mapToJSON(resultMap));
                }
            }
        } else {
            msg = MessageFormat.format(NmsUtil.GetString("webclient.importbv.failed"), new Object[]{NmsUtil.GetString("MapProperties")});

            AuditUtil.getInstance().addAuditEntry(module, descrpMsg + msg);
            params.resp.sendResponse(response, params.resp.getErrorResponse(5413, msg));
        }
    }

    /**
     * Exports a view as a JSON string, accepting the name with or without the map suffix.
     */
    public void exportBusinessView(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String bvName = request.getParameter("bvName");

        if (bvName == null) {
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5003));
            return;
        }
        if (bvName.trim().equals("")) {
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5006));
            return;
        }

        String temp = null;
        // A bare name gets the suffix added, so "Core" and "Core_bview.netmap" address the same
        // map.
        if (!bvName.contains("_bview.netmap")) {
            temp = bvName + "_bview.netmap";
        } else {
            temp = bvName;
        }

        Properties requestProps = new Properties();
        requestProps.setProperty("mapName", temp);
        MapAPI mapAPI = (MapAPI) NmsUtil.getAPI("MapAPI");
        Vector mapNames = mapAPI.getMapNames();

        if (!mapNames.contains(temp)) {
            params.resp.prop.put("bvName", bvName);
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5131));
            return;
        }

        // Central-user views are refused with the same not-exists message used by
        // saveBusinessView.
        if (BusinessViewUtil.getInstance().isCentralUserBV(temp.replace("_bview.netmap", "_bv"))) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.map.notexists"), new Object[]{NmsUtil.GetString("widget.name.bv")})));

            return;
        }

        // exportBV receives the request and response as well and returns null on failure, which
        // gets the export-failed error.
        String jsonString = BusinessViewUtil.getInstance().exportBV(requestProps, request, response);
        if (jsonString == null) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.exportbv.failed")));

            return;
        }
        params.resp.sendResponse(response, jsonString);
    }
}
