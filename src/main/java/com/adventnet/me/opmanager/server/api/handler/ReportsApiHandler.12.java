package com.adventnet.me.opmanager.server.api.handler;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.ipsla.reports.IpslaReportObject;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIError;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.availability.AvailabilityReportConstants;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.report.ReportData;
import com.adventnet.me.opmanager.server.report.ReportDataUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.CustomReportUtil;
import com.adventnet.me.opmanager.server.reports.DataSourceHandler;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.AttachmentSecurityUtil;
import com.adventnet.me.opmanager.server.util.EncryptPDF;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.MailServerHandler;
import com.adventnet.me.opmanager.server.util.NotificationUtil;
import com.adventnet.me.opmanager.server.util.OnLineDemoXMLParser;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.hardwaremonitoring.reports.HardwareInformationReport;
import com.calvodex.opmanager.hardwaremonitoring.reports.HardwareReport;
import com.calvodex.opmanager.nutanix.NutanixConstants;
import com.me.opmanager.extranet.remote.services.noc.CustomerHandler;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.me.opmanager.server.util.ForecastTrendUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

/**
 * This Class serves all the Request from Reports API
 */

public class ReportsApiHandler extends DefaultAPIHandler {
    private Map auditOperations = OpManagerServerUtil.auditOperations;

    /**
     * Generates the requested report (or the audit report) and returns it, exports it or mails it.
     */

    public void getReportsData(APIRequestParams params, HttpServletRequest request, HttpServletResponse response, boolean isEmail) throws Exception {
        boolean isInterfaceReport = false;
        JSONObject mailResp = new JSONObject();
        ArrayList headersVal = null;
        String availabilityRange = null;
        String userName = null;
        try {
            String viewType = request.getParameter("viewAs");
            // DOCX export has to be switched on through the EXPORT_AS_DOCX system property.
            // Without it the request is refused before any parameter is validated.
            if (viewType != null && (viewType.equals("DOCX")) && !"true".equalsIgnoreCase(System.getProperty("EXPORT_AS_DOCX"))) {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, "Export as DOCX is not enabled"));
                return;
            }
            String reportID = request.getParameter("reportID");
            String category = request.getParameter("category");

            if (category != null && !category.trim().equals("") && !"0".equalsIgnoreCase(category)) {
                if (!CategoryHandler.getInstance().isCategoryPresent(category)) {
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.api.device.missingparams"), NmsUtil.GetString("Category"))));
                    return;
                }
            }


            String selectedBV = request.getParameter("bview");

            if (selectedBV != null && !selectedBV.trim().equals("") && !"All".equalsIgnoreCase(selectedBV)) {
                // A business view id is expected as "<name>_bv...". Only the part before the first
                // "_bv" is kept and checked against the map names; for example "Core_bv" is
                // checked as "Core_bview.netmap".
                String bvName = selectedBV.split("_bv")[0];
                Vector<String> mapNames = ((MapAPI) NmsUtil.getAPI("MapAPI")).getMapNames();
                String temp = bvName + "_bview.netmap";
                if (!mapNames.contains(temp)) {
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.api.device.missingparams"), NmsUtil.GetString("Business View"))));
                    return;
                }
            }

            String devName = request.getParameter("deviceName");

            if (devName != null && !"".equals(devName.trim())) {
                // deviceName may be a comma-separated list. The request is refused only when none
                // of the names resolve to a managed object; a list with some unknown names still
                // passes.
                List devObj = MODBUtil.getInstance().getMoNames(Arrays.asList(devName.split(",")));
                if (devObj.isEmpty()) {
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.api.device.missingparams"), NmsUtil.GetString("webclient.reports.tags.DeviceName"))));
                    return;
                }
            }
            Set<Integer> enabledModuleIds = OpManagerServerUtil.getEnabledModuleIds(APIUtil.getInstance().getUserId());
            boolean isNCMEnabled = false;
            // The try treats a failed module lookup, such as a null set, as NCM not being enabled
            // instead of aborting the request.
            try {
                isNCMEnabled = enabledModuleIds.contains(4);
            } catch (Exception e) {
                //Nothing to do
            }

            // Permission based Request handling.
            String userId = util.getUserDetailsForKey(request.getParameter("apiKey")).getProperty("USERID");
            // Only the literal id "Audit" takes this branch. Every other reportID is parsed as a
            // Long further down, and a non-numeric id throws there and ends in the outer catch.
            if (reportID != null && reportID.equals("Audit")) {
                // Interface-group users never get the audit report.
                Boolean isIntfUser = GroupUserUtil.getInstance().isIntfGroupUser();
                if (isIntfUser) {
                    params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                    return;
                }
                // In NCM mode the audit report is only served as a device snapshot, so
                // deviceSnapshotType is required.
                if (NmsUtil.isNCM) {
                    if (request.getParameter("deviceSnapshotType") == null) {
                        params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                        return;
                    }
                }
                // On OPM and OPM Plus, a user with operatorAccess is refused. On other editions
                // this check is always false.
                boolean isReportRead = NmsUtil.isOPM || NmsUtil.isOPMPLUS ? ITOMAAAUtil.checkUserPermission("operatorAccess") : false;
                if (isReportRead) {
                    params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                    return;
                }
                OpManagerAPICache apicache = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("userIdcache", APIUtil.getInstance().getUserId());
                // A custom-role user with reportsRead must narrow the audit report to specific
                // managed objects with moid.
                if ((NmsUtil.isOPM || NmsUtil.isOPMPLUS) && ITOMAAAUtil.isCustomRole((String) apicache.getUserRole().get(0)) && ITOMAAAUtil.checkUserPermission("reportsRead")) {
                    if (request.getParameter("moid") == null) {
                        params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                        return;
                    }
                }
                // Customer logins may only name managed objects they are authorised for. A single
                // unauthorised id in the comma list rejects the whole request.
                if ((NmsUtil.isOPM || NmsUtil.isOPMPLUS) && UserUtil.getInstance().isCustomerLogin(APIUtil.getInstance().getUserId())) {
                    if (request.getParameter("moid") != null) {
                        String moIdArr[] = request.getParameter("moid").split(",");
                        for (String moid : moIdArr) {
                            if (!APIDBUtil.getInstance().isAuthorisedUsingID(moid, "moid")) {
                                params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                                return;
                            }
                        }
                    }
                }
                long userID = NFAEEUtil.getInstance().getNFACentralUserIDInNFACollector(request);
                // These product checks are exclusive; only the first edition flag that matches
                // applies its rule. userId is parsed as a long here, so it must be numeric in FWA
                // and NCM mode.
                if (FrameworkUtil.isNetFlow && !ITOMAAAUtil.checkUserPermission(Long.valueOf(userID), "adminAccess")) {
                    params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                    return;
                } else if (NmsUtil.isFWA && !ITOMAAAUtil.checkUserPermission(Long.valueOf(Long.parseLong(userId)), "adminAccess")) {
                    params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                    return;
                } else if (FrameworkUtil.isNCM && (!ITOMAAAUtil.checkUserPermission(Long.valueOf(Long.parseLong(userId)), "adminAccess") || ITOMAAAUtil.checkUserPermission(Long.valueOf(Long.parseLong(userId)), "ncmRestricted"))) {
                    params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                    return;
                } else if (NmsUtil.isOPMPLUS && !enabledModuleIds.contains(1) && !enabledModuleIds.contains(2) && !enabledModuleIds.contains(3) && isNCMEnabled) {
                    if (request.getParameter("deviceSnapshotType") == null) {
                        params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                        return;
                    }
                }
                // Every comma-separated module id must be valid, otherwise the request is refused.
                if (request.getParameter("moduleId") != null && !AuditUtil.getInstance().isValidModuleId(request.getParameter("moduleId").split(","))) {
                    params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                    return;
                }
                Vector graphVec = new Vector();
                // The audit report is the single entry of the data list, and the normal response
                // is written at the end of the method.
                graphVec.add(ReportUtil.getInstance().getAuditReportData(request.getParameter("moduleId"), request));
                params.resp.prop.put("reportsDataList", graphVec);
            } else {
                Map clientParams = new HashMap();
                ReportParams rparams = new ReportParams();
                availabilityRange = request.getParameter("availabilityDashboardRange");
                if (availabilityRange != null && !availabilityRange.trim().equals("")) {
                    // Whitespace is removed from the range, so "1, 2" becomes "1,2".
                    String tmpAvailabilityRange = availabilityRange.replaceAll("\\s", "");
                    rparams.availabilityRange = tmpAvailabilityRange;
                }
                String isAvailabilityDashboard = request.getParameter("isAvailabilityDashboard");
                if (isAvailabilityDashboard != null && !isAvailabilityDashboard.equals("")) {
                    // Only a value that Boolean.valueOf reads as true turns the flag on. A false
                    // value leaves it unset, and the name-based detection further down still runs
                    // only when the parameter is absent.
                    if (Boolean.valueOf(isAvailabilityDashboard)) {
                        rparams.isAvailabilityDashboard = true;
                    }
                }
                rparams.reportID = new Long(reportID);
                ReportData reportDataFromCache = ReportDataUtil.getInstance().getReportDataFromCache(rparams.reportID);
                // Reports cached as "Advanced Reports" are refused through this API with a
                // no-privilege error.
                if (reportDataFromCache != null && reportDataFromCache.reportType.equals("Advanced Reports")) { //No I18N
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
                    return;
                }

                rparams.parameterMap = new HashMap();
                // The map starts as a copy of the raw request parameters, whose values are String
                // arrays. Later puts override or add entries with plain values.
                rparams.parameterMap.putAll(request.getParameterMap());
                userName = APIUtil.getInstance().getUserName();
                if (userName != null) {
                    rparams.userName = userName;
                }

                String show = null, time = null;
                String timeWindow = null, range = null, businessRuleID = null;
                int rangeType = 0, showOnly = 0;
                DataObject repDO = null;
                Row defRow = null;

                // A single query loads the report definition together with all its optional
                // default and settings tables. Each row is later looked up relative to defRow, and
                // a missing row means that default is not set.
                SelectQuery sqi = new SelectQueryImpl(new Table("ReportDefinition"));
                sqi.addSelectColumn(new Column("ReportDefinition", "*"));
                sqi.addSelectColumn(new Column("ReportDefaultCategory", "*"));
                sqi.addSelectColumn(new Column("CategoryDefinition", "*"));
                sqi.addSelectColumn(new Column("ReportDefaultBV", "*"));
                sqi.addSelectColumn(new Column("ReportDefaultRange", "*"));
                sqi.addSelectColumn(new Column("ReportDefaultTimePeriod", "*"));
                sqi.addSelectColumn(new Column("ReportDefaultBusinessRule", "*"));
                sqi.addSelectColumn(new Column("MyFavouriteReports", "*"));
                sqi.addSelectColumn(new Column("ReportDataSource", "*"));
                sqi.addSelectColumn(new Column("AddnlReportParams", "*"));
                sqi.addSelectColumn(new Column("ReportSettings", "*"));
                sqi.addSelectColumn(new Column("ReportDefaultLogicalGroup", "*"));
                sqi.addSelectColumn(new Column("ReportType", "*"));

                sqi.addJoin(new Join("ReportDefinition", "ReportDefaultCategory", new String[]{"ID"}, new String[]{"REPORTID"}, 1));
                sqi.addJoin(new Join("ReportDefinition", "CategoryDefinition", new Criteria(new Column("ReportDefaultCategory", "CATEGORYID"), new Column("CategoryDefinition", "CATEGORYID"), 0), 1));
                sqi.addJoin(new Join("ReportDefinition", "ReportDefaultBV", new String[]{"ID"}, new String[]{"REPORTID"}, 1));
                sqi.addJoin(new Join("ReportDefinition", "ReportDefaultLogicalGroup", new String[]{"ID"}, new String[]{"REPORTID"}, 1));
                sqi.addJoin(new Join("ReportDefinition", "ReportDataSource", new String[]{"DATASOURCE"}, new String[]{"ID"}, 1));
                sqi.addJoin(new Join("ReportDefinition", "ReportDefaultRange", new String[]{"ID"}, new String[]{"REPORTID"}, 1));
                sqi.addJoin(new Join("ReportDefinition", "ReportDefaultTimePeriod", new String[]{"ID"}, new String[]{"REPORTID"}, 1));
                sqi.addJoin(new Join("ReportDefinition", "ReportDefaultBusinessRule", new String[]{"ID"}, new String[]{"REPORTID"}, 1));
                // The favourites join also matches on the caller's USERID, so isFavourite reflects
                // only the current user's favourites.
                sqi.addJoin(new Join("ReportDefinition", "MyFavouriteReports", new Criteria(new Column("ReportDefinition", "ID"), new Column("MyFavouriteReports", "ID"), 0).and(new Column("MyFavouriteReports", "USERID"), userId, 0), 1));
                sqi.addJoin(new Join("ReportDefinition", "AddnlReportParams", new String[]{"ID"}, new String[]{"ID"}, 1));
                sqi.addJoin(new Join("ReportDefinition", "ReportSettings", new Criteria(new Column("ReportDefinition", "ID"), new Column("ReportSettings", "ID"), 0), 1));
                sqi.addJoin(new Join("ReportDefinition", "ReportType", new String[]{"TYPE"}, new String[]{"ID"}, 1));

                // The query is limited to the requested report id.
                sqi.setCriteria(new Criteria(new Column("ReportDefinition", "ID"), rparams.reportID, 0));
                repDO = DataAccess.get(sqi);
                defRow = repDO.getRow("ReportDefinition");

                // An unknown report id leaves no definition row. The bare exception is caught by
                // the outer catch, and the normal response is still written without report data.
                if (defRow == null) {
                    throw new Exception();
                }
                String graphDispName = NmsUtil.GetString(defRow.get("NAME").toString());
                String reportName = defRow.get("NAME").toString();

                Properties userProps = (Properties) APIThreadLocal.get();
                List<String> userRoles = (List<String>) userProps.get("USERROLE");
                isInterfaceReport = ReportUtil.getInstance().getReportTypeForGroup(Long.parseLong(reportID));
                // Name-based detection of the availability dashboard applies only when the caller
                // did not send isAvailabilityDashboard, and only for dataType absent or "1".
                if (isAvailabilityDashboard == null) {
                    if (graphDispName.trim().equals("Devices Availability Dashboard") &&
                            (request.getParameter("dataType") == null || request.getParameter("dataType").equals("1"))) {
                        rparams.isAvailabilityDashboard = true;
                    }
                }

                Row tempRow = repDO.getRow("ReportDefaultCategory", defRow);
                if (tempRow != null) {
                    // The default category is stored as an id; the report parameters carry the
                    // category name.
                    rparams.category = ((repDO.getRow("CategoryDefinition", tempRow)).get("CATEGORYNAME")).toString();
                }

                if ((tempRow = repDO.getRow("ReportDefaultBV", defRow)) != null) {
                    rparams.bview = (tempRow.get("BVNAME")).toString();
                    // A stored default business view that this user may not see stops the request
                    // with an unauthorised marker in the response.
                    if (userName != null && !UserUtil.getInstance().isValidBVForReport(userName, rparams.bview)) {
                        params.resp.prop.put("OPMANAGER_UNAUTHORIZED", NmsUtil.GetString("webclient.general.noprivilege"));
                        params.resp.getReportsDataResponse(params, request, response);
                        return;
                    }
                }
                Long intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
                List authorizedIntfGrps = null; // null value intended;
                // Interface-group users are always scoped to their own authorised groups. The
                // report's stored default logical group is ignored for them, because of the
                // else-if below.
                if (intfGrpLoginID != null) {
                    authorizedIntfGrps = GroupUserUtil.getInstance().getAuthorisedGroupIDs(intfGrpLoginID, "interface");
                    if (!authorizedIntfGrps.isEmpty()) {
                        rparams.logicalGroupId = (Long) authorizedIntfGrps.get(0);
                    }
                    // If the interface-group user has no authorised interface group, the id stays
                    // 0. A "no data" entry is returned instead of an unscoped report.
                    if (rparams.logicalGroupId == 0) {
                        Vector repVec = new Vector();
                        Properties graphProps = new Properties();
                        graphProps.put("graphDispName", graphDispName);
                        String errorMessage = NmsUtil.GetString("webclient.reports.tags.noDataAvailable");
                        graphProps.put("message", errorMessage);
                        repVec.add(graphProps);
                        params.resp.prop.put("reportsDataList", repVec);
                        params.resp.getReportsDataResponse(params, request, response);
                        return;
                    }
                } else if ((tempRow = repDO.getRow("ReportDefaultLogicalGroup", defRow)) != null) {
                    rparams.logicalGroupId = (Long) tempRow.get("LOGICALGROUPID");
                }
                // The group type decides how selectedGroupIds is expanded. Interface reports,
                // whether detected by the group lookup or named in INTERFACE_REPORTS, use
                // interface child groups. Plain group and device groups use their logical child
                // groups.
                if (rparams.logicalGroupId != 0) {
                    rparams.selectedGroupIds = String.valueOf(rparams.logicalGroupId);
                    rparams.groupSubCategory = LogicalGroupUtil.getInstance().getGroupType(rparams.logicalGroupId);
                    if (isInterfaceReport && rparams.groupSubCategory.equals("group")) {
                        rparams.selectedGroupIds = LogicalGroupUtil.getInstance().getInterfaceLogicalGroupChildGroups(rparams.logicalGroupId);
                        rparams.groupSubCategory = "interface";
                    } else if (isInterfaceReport) {
                        rparams.selectedGroupIds = LogicalGroupUtil.getInstance().getInterfaceLogicalGroupChildGroups(rparams.logicalGroupId);
                    }
                    String name = reportName;
                    for (int i = 0; i < AvailabilityReportConstants.INTERFACE_REPORTS.length; i++) {
                        if (name.equals(AvailabilityReportConstants.INTERFACE_REPORTS[i])) {
                            rparams.selectedGroupIds = LogicalGroupUtil.getInstance().getInterfaceLogicalGroupChildGroups(rparams.logicalGroupId);
                            rparams.groupSubCategory = "interface";
                        }
                    }
                    if (rparams.groupSubCategory.equals("group") || rparams.groupSubCategory.equals("device")) {
                        rparams.selectedGroupIds = LogicalGroupUtil.getInstance().getLogicalGroupChildGroups(rparams.logicalGroupId);
                    }
                    // Whenever a user name is known, the expanded group selection is reset here,
                    // so the values computed above are kept only when userName is null.
                    if (userName != null) {
                        rparams.logicalGroup = null;
                        rparams.logicalGroupId = 0;
                        rparams.selectedGroupIds = null;
                    }
                }

                if ((tempRow = repDO.getRow("ReportSettings", defRow)) != null) {
                    rparams.customerId = (Long) tempRow.get("CUSTOMERID");
                }
                if ((tempRow = repDO.getRow("ReportDefaultRange", defRow)) != null) {
                    // Stored defaults for the top/bottom range. The showType and top parameters
                    // can override them later.
                    rangeType = Integer.parseInt(tempRow.get("RANGETYPE").toString());
                    showOnly = Integer.parseInt(tempRow.get("RANGEVALUE").toString());
                }
                if ((tempRow = repDO.getRow("ReportDefaultTimePeriod", defRow)) != null) {
                    time = tempRow.get("TIMEPERIOD").toString();
                    timeWindow = tempRow.get("TIMEWINDOW").toString();
                }
                // The report's default business rule applies only when the caller sent no
                // isBusinessHour. Applying it also marks the parameter map as business-hour.
                if ((tempRow = repDO.getRow("ReportDefaultBusinessRule", defRow)) != null && (request.getParameter("isBusinessHour") == null)) {
                    rparams.businessRuleID = tempRow.get("RULEID").toString();
                    businessRuleID = tempRow.get("RULEID").toString();
                    rparams.parameterMap.put("isBusinessHour", "true");
                }

                // An explicit isBusinessHour=true replaces any default rule with the request's
                // businessRuleID, which may be null.
                if ((request.getParameter("isBusinessHour") != null) && (request.getParameter("isBusinessHour").equals("true"))) { //No I18N
                    businessRuleID = request.getParameter("businessRuleID"); //No I18N
                    rparams.businessRuleID = businessRuleID;
                }

                boolean isFavourite = false;
                if ((tempRow = repDO.getRow("MyFavouriteReports", defRow)) != null) {
                    isFavourite = true;
                }
                String temp = request.getParameter("category");

                // Category "0" means all categories and clears the default category. An absent
                // parameter keeps the report's default.
                if (temp != null && !temp.equals("0")) {
                    rparams.category = temp;
                } else if (temp != null && temp.equals("0")) {
                    rparams.category = null;
                }
                temp = request.getParameter("pollingObject");
                rparams.pollingObject = temp;

                temp = request.getParameter("deviceName");
                if (temp != null) {
                    rparams.deviceName = temp;
                }
                temp = request.getParameter("profileId");
                if (temp != null) {
                    rparams.parameterMap.put("profileId", temp);
                } else {
                    // profileId is always put as a key, with a null value when absent, so later
                    // lookups see null rather than the raw request array.
                    rparams.parameterMap.put("profileId", null);
                }
                temp = request.getParameter("bview");
                // Choosing a business view clears any logical group scope, and "All" clears both.
                // The two scopes are never active together after this.
                if (temp != null && !temp.equals("") && !temp.equals("All")) {
                    rparams.bview = temp;
                    rparams.logicalGroup = null;
                    rparams.logicalGroupId = 0;
                    rparams.selectedGroupIds = null;
                } else if (temp != null && temp.equals("All")) {
                    rparams.bview = null;
                    rparams.logicalGroup = null;
                    rparams.logicalGroupId = 0;
                    rparams.selectedGroupIds = null;
                }
                temp = request.getParameter("logicalGroup");
                if (temp != null && !temp.equals("") && !temp.equals("All")) {
                    // The logical group is looked up by name and replaces the default group,
                    // business view and scope.
                    rparams.logicalGroupId = LogicalGroupUtil.getInstance().getGroupId(temp);
                    // An interface-group user may only pick one of their authorised groups.
                    if (intfGrpLoginID != null && !authorizedIntfGrps.contains(rparams.logicalGroupId)) {
                        params.resp.prop.put("OPMANAGER_UNAUTHORIZED", NmsUtil.GetString("webclient.general.noprivilege"));
                        params.resp.getReportsDataResponse(params, request, response);
                        return;
                    }
                    rparams.selectedGroupIds = String.valueOf(rparams.logicalGroupId);
                    rparams.bview = null;
                    rparams.groupSubCategory = LogicalGroupUtil.getInstance().getGroupType(temp);
                    if (isInterfaceReport && rparams.groupSubCategory.equals("group")) {
                        rparams.selectedGroupIds = LogicalGroupUtil.getInstance().getInterfaceLogicalGroupChildGroups(rparams.logicalGroupId);
                        rparams.groupSubCategory = "interface";
                    } else if (isInterfaceReport) {
                        rparams.selectedGroupIds = LogicalGroupUtil.getInstance().getInterfaceLogicalGroupChildGroups(rparams.logicalGroupId);
                    }
                    // The same expansion rules as for the default group apply, this time to the
                    // group the caller named.
                    String name = (String) defRow.get("NAME");
                    for (int i = 0; i < AvailabilityReportConstants.INTERFACE_REPORTS.length; i++) {
                        if (name.equals(AvailabilityReportConstants.INTERFACE_REPORTS[i])) {
                            rparams.selectedGroupIds = LogicalGroupUtil.getInstance().getInterfaceLogicalGroupChildGroups(rparams.logicalGroupId);
                            rparams.groupSubCategory = "interface";
                        }
                    }
                    if (rparams.groupSubCategory.equals("group") || rparams.groupSubCategory.equals("device")) {
                        rparams.selectedGroupIds = LogicalGroupUtil.getInstance().getLogicalGroupChildGroups(rparams.logicalGroupId);
                    }
                    if (userName != null) {
                        rparams.logicalGroup = null;
                        rparams.logicalGroupId = 0;
                        rparams.selectedGroupIds = null;
                    }
                } else if (temp != null && temp.equals("All")) {
                    // "All" widens the scope only for users who are not interface-group users, so
                    // those users keep their assigned group.
                    if (intfGrpLoginID == null) {
                        rparams.logicalGroupId = 0;
                        rparams.logicalGroup = null;
                        rparams.selectedGroupIds = null;
                    }
                }
                if ((request.getParameter("timeWindow")) != null) {
                    timeWindow = request.getParameter("timeWindow");
                }
                if (request.getParameter("time") != null) {
                    time = request.getParameter("time");
                }
                // A "twfourhours" period is used when neither the request nor the report supplies
                // a time. The online demo uses Last_7_Days instead.
                String defaultTime = "twfourhours";
                if (OnLineDemoXMLParser.getInstance().isOnLineDemo()) {
                    defaultTime = "Last_7_Days"; //No I18N
                }
                time = time != null ? time : defaultTime;
                show = request.getParameter("show");
                if (show != null) {
                    rparams.parameterMap.put("show", show);
                } else {
                    // show is always present in the map, and is an empty string when not
                    // requested.
                    rparams.parameterMap.put("show", "");
                }
                temp = request.getParameter("showType");
                if (temp != null && !temp.equals("")) {
                    // showType and top override the stored range defaults. A non-numeric value
                    // throws and ends in the outer catch.
                    rangeType = Integer.parseInt(temp);
                    rparams.parameterMap.put("showRecordsType", temp); //No I18N
                }
                temp = request.getParameter("top");
                if (temp != null && !temp.equals("")) {
                    showOnly = Integer.parseInt(temp);
                }
                String viewAs = request.getParameter("viewAs");
                if (viewAs != null) {
                    rparams.parameterMap.put("viewAs", viewAs); //No I18N
                }
                String detailsBy = request.getParameter("detailsBy");
                if (detailsBy != null) {
                    // detailsBy is wrapped in an array to match the String[] values copied from
                    // the request map. Exactly one of viewActionDetails or viewDetails is set.
                    rparams.parameterMap.put("detailsBy", new String[]{detailsBy});
                    String actionDetails = request.getParameter("viewActionDetails");
                    if (actionDetails != null) {
                        rparams.parameterMap.put("viewActionDetails", true);
                    } else {
                        rparams.parameterMap.put("viewDetails", true);
                    }
                }
                // The customerId override is honoured only in server role 1. The value "0" keeps
                // the report's stored customer.
                if (NmsUtil.getServerRole() == 1) {
                    String customerId = request.getParameter("customerId");
                    if (customerId != null && !customerId.equals("0")) {
                        rparams.customerId = Long.parseLong(customerId);
                    }
                }

                // The action attribute points generated links back at GenerateReports.do for this
                // report.
                request.setAttribute("action", "GenerateReports.do?reportID=" + rparams.reportID);
                rparams.parameterMap.put("time", time);
                rparams.parameterMap.put("Apiclient", "true");
                rparams.name = NmsUtil.GetString((String) defRow.get("NAME"));
                // The VM list report takes its only additional parameter, vtype, from the request
                // instead of the stored report parameters.
                if (rparams.name.equals(NmsUtil.GetString("widget.name.vmware.vmsList")) || rparams.name.equals("widget.name.vmware.vmsList")) {
                    rparams.addnlParams = new HashMap();
                    rparams.addnlParams.put("vtype", request.getParameter("vtype"));
                } else {
                    rparams.addnlParams = ReportUtil.getReportAddnlParams(repDO);
                }
                rparams.parameterMap.put("defName", (String) defRow.get("NAME"));
                if (rparams.name.equals("WorkflowLogs")) {
                    // Workflow logs are fetched with a view length of 1000.
                    rparams.parameterMap.put("viewLength", 1000);
                }
                rparams.dataSource = DataSourceHandler.getInstance().getDataSource(defRow.get("DATASOURCE"));

                boolean rangeUpdate = true;
                temp = request.getParameter("fromWidget");
                // Widget requests always show all records: range type 0 is set and the stored or
                // requested range is not applied.
                if (temp != null && temp.equals("true")) {
                    rparams.initializeRange();
                    rparams.range.type = 0;
                    rangeUpdate = false;
                }
                // Time and range settings are applied only to reports whose definition is flagged
                // time-based or range-based.
                if ((Boolean) defRow.get("TIMEBASED")) {
                    updateTime(rparams, request, show, time, timeWindow);
                }
                if (rangeUpdate && (Boolean) defRow.get("RANGEBASED")) {
                    updateRange(rparams, request, rangeType, showOnly);
                }

                rparams.request = request;
                rparams.response = response;
                String orgMoid = request.getParameter("orgCtrlrMOID");
                if (orgMoid != null) {
                    rparams.orgMoid = orgMoid;
                }
                // The Meraki options are read only for the matching report, compared by localised
                // name.
                if (NmsUtil.GetString(reportName).equals(NmsUtil.GetString("webclient.opm.reports.meraki.mrdetails"))) {
                    String downAPs = request.getParameter("downAPs");
                    if (downAPs != null) {
                        rparams.downAPs = downAPs;
                    }
                    String unmanagedAPs = request.getParameter("unmanagedAPs");
                    if (unmanagedAPs != null) {
                        rparams.unmanagedAPs = unmanagedAPs;
                    }
                }

                String vmReportType = request.getParameter("vmReportType");
                String vmDeviceId = request.getParameter("deviceId");
                String perVM = request.getParameter("perVM");
                if (vmReportType != null) {
                    rparams.parameterMap.put("vmReportType", vmReportType);
                }
                if (vmDeviceId != null) {
                    rparams.parameterMap.put("vmDeviceId", vmDeviceId);
                }
                if (perVM != null) {
                    rparams.parameterMap.put("perVM", perVM);
                }

                ReportResponse reResp;
                String enable_alerthistory = NmsUtil.getParameter("enable_alerthistory");
                // The XLS marker is set only when alert history is enabled server-wide and the
                // export is XLS.
                if (enable_alerthistory != null && enable_alerthistory.equals("true") && viewAs != null && viewAs.equals("XLS")) { //No I18N
                    rparams.parameterMap.put("isXLSExport", "true");
                }
                try {
                	OpManagerLogger.printLog(4,"DefaultReports:: Going to generate report, Report Name: "+reportName);
                	Long startTime = System.currentTimeMillis();
                	// A failing data source does not abort the request. reResp then has null data,
                	// and the response is built from the other sources below.
                	reResp = rparams.dataSource.generateReport(rparams);
                	Long endTime = System.currentTimeMillis();
                	OpManagerLogger.printLog(4,"DefaultReports:: "+reportName+" Report Data generated in "+(endTime-startTime) + "ms");
                }
                catch (Exception ex) {
                    reResp = new ReportResponse();
                    reResp.reportData = null;
                    ex.printStackTrace();
                }

                Vector repVec = new Vector();
                Properties graphProps = new Properties();
                graphProps.put("graphDispName", graphDispName);
                graphProps.put("ReportGraphName", (defRow.get("NAME")).toString());
                clientParams.put("category", rparams.category);
                clientParams.put("orgCtrlrMOID", NmsUtil.GetString(rparams.orgMoid));
                clientParams.put("unmanagedAPs", NmsUtil.GetString(rparams.unmanagedAPs));
                clientParams.put("downAPs", NmsUtil.GetString(rparams.downAPs));
                // The client receives either the business rule or the time window, never both.
                if (businessRuleID != null) {
                    clientParams.put("businessRuleID", businessRuleID);
                } else {
                    clientParams.put("timeWindow", timeWindow);
                }
                clientParams.put("time", time);
                clientParams.put("showType", rangeType);
                clientParams.put("top", showOnly);
                clientParams.put("genAt", ReportUtil.getInstance().formatDefaultTime(new Date()));
                clientParams.put("genAtMilliseconds", System.currentTimeMillis());

                // The business view display name is resolved from ManagedObject. If no row is
                // found, neither bview nor its display name is sent to the client.
                if (rparams.bview != null && !"".equals(rparams.bview)) { //No I18N
                    SelectQuery query = new SelectQueryImpl(new Table("ManagedObject"));
                    query.addSelectColumn(new Column("ManagedObject", "*"));
                    query.setCriteria(new Criteria(new Column("ManagedObject", "NAME"), rparams.bview, 0));
                    DataObject bvDisp = DataAccess.get(query);
                    Row moRow = bvDisp.getRow("ManagedObject");
                    if (moRow != null) {
                        clientParams.put("bvDisplayName", (String) moRow.get("DISPLAYNAME"));
                        clientParams.put("bview", rparams.bview);
                    }
                }
                // For the logical group scope, the group's managed object supplies both display
                // and internal names.
                if (rparams.logicalGroupId != 0) {
                    SelectQuery query = new SelectQueryImpl(new Table("ManagedObject"));
                    query.addSelectColumn(new Column("ManagedObject", "*"));
                    query.setCriteria(new Criteria(new Column("ManagedObject", "MOID"), rparams.logicalGroupId, 0));
                    DataObject groupDisplay = DataAccess.get(query);
                    Row moRow = groupDisplay.getRow("ManagedObject");
                    if (moRow != null) {
                        clientParams.put("groupDisplayName", (String) moRow.get("DISPLAYNAME"));
                        clientParams.put("logicalGroup", (String) moRow.get("NAME"));
                        if (rparams.groupSubCategory.equals("interface")) {
                            clientParams.put("logicalGroupReportType", rparams.groupSubCategory);
                        }
                    }
                }
                // Any of three conditions marks the response as an interface report: a name in
                // INTERFACE_REPORTS, a group-type report, or an interface page definition.
                for (int i = 0; i < AvailabilityReportConstants.INTERFACE_REPORTS.length; i++) {
                    if (reportName.equals(AvailabilityReportConstants.INTERFACE_REPORTS[i])) {
                        clientParams.put("logicalGroupReportType", "interface");
                    }
                }
                if (isInterfaceReport) {
                    clientParams.put("logicalGroupReportType", "interface");
                }
                if (NmsUtil.getServerRole() == 1) {
                    clientParams.put("sites", OpmeeHandler.getInstance().getCustomerMap());
                    clientParams.put("customerId", rparams.customerId);
                }
                if (reResp.pageDef != null && (reResp.pageDef.equals("intfSummary") || reResp.pageDef.equals("intfList") || reResp.pageDef.equals("intfGroupBy"))) {
                    clientParams.put("logicalGroupReportType", "interface");
                }
                clientParams.put("isFavourite", isFavourite);
                graphProps.put("clientParams", clientParams);

                if (("dataCollectionLog").equals(reResp.pageDef)) {
                    String pollingObj = rparams.pollingObject;
                    if (pollingObj != null) {
                        // "#" in polling object ids is shown as "-".
                        clientParams.put("pollingObject", (pollingObj.replace("#", "-"))); //No I18N
                    } else {
                        clientParams.put("pollingObject", "All"); //No I18N
                    }
                    if (rparams.deviceName != null) {
                        clientParams.put("deviceName", rparams.deviceName);
                    } else {
                        clientParams.put("deviceName", "None");
                    }
                }
                if (("notificationProfile").equals(reResp.pageDef)) {
                    // The profile is taken from the request first, then from the report's stored
                    // parameters, and otherwise set to "0" for all profiles.
                    if (rparams.parameterMap.get("profileId") != null) {
                        clientParams.put("profileId", rparams.parameterMap.get("profileId"));
                    } else if (rparams.addnlParams != null && (rparams.addnlParams.get("profileId") != null)) {
                        clientParams.put("profileId", rparams.addnlParams.get("profileId"));
                    } else {
                        clientParams.put("profileId", "0");
                    }
                    if (rparams.deviceName != null) {
                        clientParams.put("deviceName", rparams.deviceName);
                    } else if (rparams.addnlParams != null && (rparams.addnlParams.get("deviceName") != null)) {
                        clientParams.put("deviceName", rparams.addnlParams.get("deviceName"));
                    } else {
                        clientParams.put("deviceName", "None");
                    }
                }

                // An empty list or map still gets graphDetails plus a "no data" message. The
                // message text depends on the report type and name.
                if (reResp.reportData != null) {
                    String errorMessage = NmsUtil.GetString("webclient.reports.tags.noDataAvailable");
                    if (rparams.dataSource instanceof HardwareInformationReport) {
                        errorMessage = NmsUtil.GetString("webclient.reports.hardware.tags.datanotavailable");
                    }
                    if (rparams.name.equals(NmsUtil.GetString("widget.name.vmware.vmsList"))) {
                        errorMessage = NmsUtil.GetString("webclient.reports.tags.noVMDataAvailable");
                    }
                    if (rparams.name.equals("webclient.opm.reports.forecasttrend.name")) {
                        errorMessage = NmsUtil.GetString("webclient.opm.forecasttrend.data.insufficient");
                    }
                    if ((reResp.reportData) instanceof List && ((List) reResp.reportData).isEmpty()) {
                        graphProps.put("message", errorMessage);
                    } else if ((reResp.reportData) instanceof Map && ((Map) reResp.reportData).isEmpty()) {
                        graphProps.put("message", errorMessage); //No I18N
                    }
                    graphProps.put("graphDetails", reResp.reportData);
                } else if (rparams.request.getAttribute("logData") != null) {
                    if (rparams.request.getAttribute("logData").equals("")) {
                        graphProps.put("message", NmsUtil.GetString("webclient.reports.tags.noDataAvailable"));
                    } else {
                        Map logData = (Map) rparams.request.getAttribute("logData");
                        List logDetails = new ArrayList();
                        Iterator ite = (logData.keySet()).iterator();

                        while (ite.hasNext()) {

                            Object key = ite.next();
                            Map tskMap = (Map) logData.get(key);
                            List<Map> taskList = (List) tskMap.get("taskList");

                            for (Map mObj : taskList) {

                                mObj.put("moDispName", tskMap.get("moDispName"));
                                mObj.put("moID", tskMap.get("moID"));
                                mObj.put("rbName", tskMap.get("rbName"));
                                logDetails.add(mObj);
                            }

                        }

                        reResp.reportData = logDetails;
                        graphProps.put("graphDetails", logDetails);

                    }
                }  else if (rparams.parameterMap.get("Charts") != null) {
                    graphProps.put("graphDetails", rparams.parameterMap.get("Charts"));
                }
                if (reResp.headers != null) {
                    // Map headers are sent as their key list, except for StorageSummary. Only List
                    // headers are kept for the localisation step after the try.
                    if ((reResp.headers instanceof Map) && (!reResp.pageDef.equals("StorageSummary"))) {
                        List headerList = new ArrayList();
                        for (Object key : ((Map) reResp.headers).keySet()) {
                            headerList.add(key);
                        }
                        graphProps.put("graphHeaders", headerList);
                    } else {
                        graphProps.put("graphHeaders", reResp.headers);
                        if (reResp.headers instanceof List) {
                            headersVal = (ArrayList) reResp.headers;
                        }
                    }
                }
                if (reResp.pageDef != null) {
                    graphProps.put("forward", reResp.pageDef);
                }
                if (reResp.additionalRespData != null) {
                    graphProps.put("additionalRespData", reResp.additionalRespData);
                    Map vmClientParams = new HashMap();
                    if (reResp.additionalRespData != null) {
                        String vmRepType = (String) reResp.additionalRespData.get("vmRepType");
                        String deviceId = (String) reResp.additionalRespData.get("deviceId");
                        perVM = (String) reResp.additionalRespData.get("perVM");
                        if (vmRepType != null) {
                            vmClientParams.put("vmReportType", vmRepType);
                        }
                        if (deviceId != null) {
                            vmClientParams.put("deviceId", deviceId);
                        }
                        if (perVM != null) {
                            vmClientParams.put("perVM", perVM);
                        }
                        String chassisCategory = null, hardwareDeviceMOID = null, categoryDevice = null;
                        if (request.getParameter("listCategory") != null) {
                            vmClientParams.put("listCategory", request.getParameter("listCategory"));
                        }
                        if (request.getParameter("listComponent") != null) {
                            vmClientParams.put("listComponent", request.getParameter("listComponent"));
                        }
                        Iterator it = reResp.additionalRespData.keySet().iterator();
                        while (it.hasNext()) {
                            Object key = it.next();
                            if (key.equals("RECORDS")) {
                                // RECORDS is sent as a Long, whatever type the data source used.
                                vmClientParams.put(key.toString(), (new Long(reResp.additionalRespData.get(key).toString())));
                            } else {
                                vmClientParams.put(key.toString(), reResp.additionalRespData.get(key));
                            }
                        }
                    }
                    graphProps.put("vmClientParams", vmClientParams);
                }

                Map hdrMap = new LinkedHashMap();
                if (!(rparams.dataSource instanceof IpslaReportObject)) {
                    String categoryDispName = rparams.category;
                    if (categoryDispName == null) {
                        categoryDispName = NmsUtil.GetString("webclient.reports.alldevices.id");
                    } else {
                        LinkedHashMap categoryMap = CategoryHandler.getInstance().getLocalizedCatMap();
                        // An explicit category is shown by its localised name, looked up by
                        // category name.
                        categoryDispName = categoryMap.get(rparams.category).toString();
                    }
                    hdrMap.put("Category", categoryDispName); //No I18N
                    // The business view and logical group headers fall back to "all devices" when
                    // no scope is set.
                    String bview = rparams.bview != null ? getBVDisplay(rparams.bview) : NmsUtil.GetString("webclient.reports.alldevices.id");
                    hdrMap.put("Business View", bview);  //No I18N
                    String logicalGroup = rparams.logicalGroupId != 0 ? LogicalGroupUtil.getInstance().getDisplayName(rparams.logicalGroupId) : NmsUtil.GetString("webclient.reports.alldevices.id");
                    hdrMap.put("widget.name.logicalgroup", logicalGroup);  //No I18N
                }

                String customerName = request.getParameter("customerName");
                if (customerName != null) {
                    hdrMap.put("Site", customerName);
                }
                if (rparams.orgMoid != null) {
                    hdrMap.put(NmsUtil.GetString("webclient.meraki.orgName"), MODBUtil.getInstance().getDisplayNameForID(Long.parseLong(rparams.orgMoid)));
                }
                if ((rparams.downAPs != null) && ("true".equals(rparams.downAPs))) {
                    hdrMap.put(NmsUtil.GetString("webclient.opm.downap.show"), NmsUtil.GetString("Enabled"));
                }
                if ((rparams.unmanagedAPs != null) && ("true".equals(rparams.unmanagedAPs))) {
                    hdrMap.put(NmsUtil.GetString("webclient.opm.unmangedap.show"), NmsUtil.GetString("Enabled"));
                }
                if (rparams.dataSource instanceof HardwareReport && reResp.additionalRespData != null && reResp.additionalRespData.get("selectedComponentName") != null) {
                    hdrMap.put(NmsUtil.GetString("webclient.reports.tags.DeviceName"), reResp.additionalRespData.get("selectedComponentName"));
                }
                if (time != null && !time.equals("")) {
                    String periodStr = util.getTimeListDisplayValue(time);
                    if (periodStr != null) {
                        hdrMap.put("Period", periodStr); //No I18N
                    }
                }
                if (businessRuleID != null) {
                    hdrMap.put("Business Rule", (String) ReportUtil.businessRule.get(businessRuleID)); //No I18N
                } else if ((timeWindow != null) && (!timeWindow.equals(""))) {
                    String timewindowStr = (timeWindow);
                    int index = 0;
                    // A known time window id is replaced by the display text at the same index; an
                    // unknown one is shown as given.
                    if ((index = ReportUtil.timeWindows.indexOf(timeWindow)) != -1) {
                        timewindowStr = (String) ReportUtil.timeWindowsDisplay.get(index);
                    }
                    hdrMap.put("Time Window", timewindowStr); //No I18N
                }

                if (request.getParameter("startTime") != null && request.getParameter("endTime") != null) {
                    Date dt1 = new Date();
                    Date dt2 = new Date();
                    // Hours default to "0" when not given, so the start and end dates cover whole
                    // days from midnight.
                    String startAtHour = request.getParameter("startHour") != null ? request.getParameter("startHour") : "0";
                    String endAtHour = request.getParameter("endHour") != null ? request.getParameter("endHour") : "0";
                    dt1 = ReportUtil.getInstance().parseAndSetDateWithHour(dt1, request.getParameter("startTime"), startAtHour);
                    dt2 = ReportUtil.getInstance().parseAndSetDateWithHour(dt2, request.getParameter("endTime"), endAtHour);
                    hdrMap.put("Start Time", ReportUtil.getInstance().formatDefaultTime(dt1));
                    hdrMap.put("End Time", ReportUtil.getInstance().formatDefaultTime(dt2));

                }

                if (request.getParameter("excludedDays") != null) {
                    HashMap hash = new HashMap(7);
                    hash.put("Sunday", NmsUtil.GetString("webclient.admin.scheduledt.sunday"));
                    hash.put("Monday", NmsUtil.GetString("webclient.admin.scheduledt.monday"));
                    hash.put("Tuesday", NmsUtil.GetString("webclient.admin.scheduledt.tuesday"));
                    hash.put("Wednesday", NmsUtil.GetString("webclient.admin.scheduledt.wednesday"));
                    hash.put("Thursday", NmsUtil.GetString("webclient.admin.scheduledt.thursday"));
                    hash.put("Friday", NmsUtil.GetString("webclient.admin.scheduledt.friday"));
                    hash.put("Saturday", NmsUtil.GetString("webclient.admin.scheduledt.saturday"));
                    // The excluded day names are localised and joined with commas. For example,
                    // "Sunday, Monday" becomes the localised "Sunday,Monday" with no space.
                    String[] daysExcluded = request.getParameter("excludedDays").split(",");
                    String excluded = "";
                    for (String days : daysExcluded) {
                        if ("".equals(excluded)) {
                            excluded = hash.get(days.trim()).toString();
                        } else {
                            excluded = excluded + ',' + hash.get(days.trim());
                        }
                    }
                    hdrMap.put("webclient.report.Excluded.Days.pdf.header", excluded);
                }


                if (rparams.range != null) {
                    // Range type 0 shows All, 1 shows the top N, and anything else the bottom N,
                    // with N appended directly. For example, type 1 with showOnly 10 gives the
                    // Only Top label followed by 10.
                    range = (rparams.range.type == 0) ? NmsUtil.GetString("All") : ((rparams.range.type == 1 ? NmsUtil.GetString("Only Top") : NmsUtil.GetString("Only Bottom")) + rparams.range.showOnly);  //No I18N
                    hdrMap.put("Showing", range); //No I18N
                }
                // Data collection logs describe the monitor and devices instead of a business
                // view. "IntfStats" is shown as Interfaces.
                if (("dataCollectionLog").equals(reResp.pageDef)) {
                    hdrMap.remove("Business View");
                    String pollingObj = request.getParameter("pollingObject");
                    if (pollingObj != null) {
                        hdrMap.put("Monitor", (pollingObj.replace("#", "-"))); //No I18N
                        if (pollingObj.equals("IntfStats")) {
                            hdrMap.put("Monitor", "Interfaces");
                        }
                    } else {
                        hdrMap.put("Monitor", "All");
                    }
                    String deviceName = request.getParameter("deviceName");
                    if (deviceName != null) {
                        hdrMap.put("webclient.filter.devices", (deviceName));
                    } else {
                        hdrMap.put("webclient.filter.devices", (NmsUtil.GetString("webclient.reports.alldevices.id")));
                    }
                }

                // The VM list ignores scope and period headers and shows the VM type instead, with
                // VMware as the default for an absent or empty vtype.
                if (("ListofAllVMs").equals(reResp.pageDef)) {
                    hdrMap.remove("Time Window");
                    hdrMap.remove("Business View");
                    hdrMap.remove("widget.name.logicalgroup");
                    hdrMap.remove("Showing");
                    hdrMap.remove("Period");
                    String vtype = request.getParameter("vtype");
                    if (vtype != null && !vtype.equals("")) {
                        if (vtype.equals("vmware")) {
                            hdrMap.put(NmsUtil.GetString("webclient.widget.virtual.type"), "VMware-VM");
                        } else if (vtype.equals("hyperv")) {
                            hdrMap.put(NmsUtil.GetString("webclient.widget.virtual.type"), "HyperV-VM");
                        } else if (vtype.equals("nutanix")) {
                            hdrMap.put(NmsUtil.GetString("webclient.widget.virtual.type"), NutanixConstants.nutanix_VM);
                        } else if (vtype.equals("xen")) {
                            hdrMap.put(NmsUtil.GetString("webclient.widget.virtual.type"), "Xen-VM");
                        }
                    } else {
                        hdrMap.put(NmsUtil.GetString("webclient.widget.virtual.type"), "VMware-VM");
                    }
                }

                if (("diskForecastByUsage").equals(reResp.pageDef) || ("forecastReportByUsage").equals(reResp.pageDef)) {
                    hdrMap.remove("Time Window");
                    hdrMap.remove("Business View");
                    hdrMap.remove("widget.name.logicalgroup");
                    hdrMap.remove("Showing");
                    hdrMap.remove("Period");
                }

                if (("notificationProfile").equals(reResp.pageDef)) {
                    hdrMap.remove("Time Window");
                    hdrMap.remove("Business View");
                    hdrMap.remove("widget.name.logicalgroup");
                    String deviceName = request.getParameter("deviceName");
                    String profileId = request.getParameter("profileId");
                    if (profileId != null && !profileId.equals("")) {
                        hdrMap.put("webclient.module.pii.notificationProfile", (new NotificationUtil().getProfileNameByID(Long.parseLong(profileId))));
                    } else {
                        hdrMap.put("webclient.module.pii.notificationProfile", (NmsUtil.GetString("webclient.reports.allprofiles.id")));
                    }

                    if (deviceName != null && !deviceName.equals("")) {
                        hdrMap.put("webclient.filter.devices", (deviceName));
                    } else {
                        hdrMap.put("webclient.filter.devices", (NmsUtil.GetString("webclient.reports.alldevices.id")));
                    }
                }

                // The forecast trend header lists only the device, monitor, period and site or
                // probe. Every generic header is dropped.
                if (reResp != null && "webclient.opm.reports.forecasttrend.name".equals(reResp.pageDef)) {

                    hdrMap.remove("Time Window");
                    hdrMap.remove("Business View");
                    hdrMap.remove("widget.name.logicalgroup");
                    hdrMap.remove("Showing");
                    hdrMap.remove("Period");
                    hdrMap.remove("Group");
                    hdrMap.remove("Start Time");
                    hdrMap.remove("End Time");
                    hdrMap.remove("Category");
                    hdrMap.remove("Site");

                    String moid = request.getParameter("listComponent");
                    String pollIDString = request.getParameter("pollID");
                    String timeForForecastTrend = request.getParameter("time");
                    String siteID = request.getParameter("customerId");
                    String probeID = request.getParameter("probeId");
                    // When customerId is absent, selCustomerID and regionID are used as the site
                    // and probe.
                    if (siteID == null) {
                        siteID = request.getParameter("selCustomerID");
                        probeID = request.getParameter("regionID");
                    }
                    // For interactive calls, the required forecast inputs are checked in order:
                    // listComponent, pollID, time, then the site and probe on central servers.
                    // Email calls skip these checks and read the selections from the report
                    // response below.
                    if (moid == null && !isEmail) {
                        params.resp.prop.put("params", "listComponent");
                        repVec.add(graphProps);
                        params.resp.prop.put("reportsDataList", repVec);
                        params.resp.getReportsDataResponse(params, request, response);
                        return;
                    }
                    if (pollIDString == null && !isEmail) {
                        params.resp.prop.put("params", "pollID");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                        return;
                    } else if (timeForForecastTrend == null && !isEmail) {
                        params.resp.prop.put("params", "time");
                        params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                        return;
                    } else {
                        if (NmsUtil.isMSPCentral || NmsUtil.isRMMCentral) {
                            if (siteID == null && !isEmail) {
                                params.resp.prop.put("params", "customerId");
                                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                                return;
                            } else if (probeID == null && !isEmail) {
                                params.resp.prop.put("params", "probeId");
                                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                                return;
                            } else if (!isEmail && !ForecastTrendUtil.getInstance().isAuthorizedRequest(APIUtil.getInstance().getUserId(), Long.valueOf(siteID), probeID)) {
                                OpManagerLogger.printLog(1, "[::ForecastTrendUtil::] Unauthorized Access");
                                APIError.unAuthorizedAccess(request, response);
                                return;
                            }
                        }
                        if (NmsUtil.isOPMCentral && (siteID == null) && !isEmail) {
                            params.resp.prop.put("params", "customerId");
                            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                            return;
                        }
                    }
                    String startTime = request.getParameter("fromTime");
                    String endTime = request.getParameter("toTime");
                    Long pollID = -1L;
                    if (pollIDString != null && !"".equals(pollIDString)) {
                        pollID = Long.parseLong(pollIDString);
                    }
                    // Email requests take the device, poll, time, site, probe and custom range
                    // from the report's own selections. A missing or "Select" device aborts with a
                    // mail failure message.
                    if (isEmail) {
                        moid = (String) ((Map) reResp.additionalRespData).get("SelecteddeviceName");
                        if (moid == null || "Select".equals(moid)) {
                            mailResp.put("error", NmsUtil.GetString("webclient.support.upload.mail.failure"));
                            params.resp.sendResponse(response, mailResp.toString());
                            return;
                        }
                        pollID = (Long) ((Map) reResp.additionalRespData).get("SelectedpollID");
                        timeForForecastTrend = (String) ((Map) reResp.additionalRespData).get("Selectedtime");
                        siteID = (String) ((Map) reResp.additionalRespData).get("SelectedcustomerId");
                        probeID = (String) ((Map) reResp.additionalRespData).get("SelectedprobeId");
                        startTime = (String) ((Map) reResp.additionalRespData).get("SelectedfromTime");
                        endTime = (String) ((Map) reResp.additionalRespData).get("SelectedtoTime");
                    }

                    DeviceCache device = DeviceCacheHandler.getInstance().getDevice(Long.valueOf(moid));
                    String deviceName = "";
                    String deviceDisplayName = "";

                    if (device != null) {
                        deviceDisplayName = device.getDisplayName();
                        deviceName = device.getName();
                    }
                    // The cached display name is tried first, then the managed object display
                    // name, and last the internal device name.
                    if (deviceDisplayName != null && !"".equals(deviceDisplayName)) {
                        hdrMap.put("webclient.reports.tags.DeviceName", deviceDisplayName);
                    } else {
                        deviceDisplayName = MODBUtil.getInstance().getDisplayNameForID(Long.valueOf(moid));
                        if (deviceDisplayName == null) {
                            deviceDisplayName = deviceName;
                        }
                        hdrMap.put("webclient.reports.tags.DeviceName", deviceDisplayName);
                    }

                    String graphDisplayName = ForecastTrendUtil.getInstance().getGraphDisplayName(deviceName, pollID);
                    if (graphDisplayName != null && !"".equals(graphDisplayName)) {
                        hdrMap.put("webclient.reports.tags.monitorname", graphDisplayName);
                    }

                    // Known period ids are turned into resource keys. "custom" becomes a formatted
                    // from-to text, and any other value is shown unchanged.
                    if (timeForForecastTrend.equals("Next_12_hours")) {
                        timeForForecastTrend = "webclient.opm.dashboard.forecasttrend.next12hours";
                    } else if (timeForForecastTrend.equals("Next_24_hours")) {
                        timeForForecastTrend = "webclient.opm.dashboard.forecasttrend.next24hours";
                    } else if (timeForForecastTrend.equals("Today")) {
                        timeForForecastTrend = "webclient.devices.graph.Today";
                    } else if (timeForForecastTrend.equals("This_Week")) {
                        timeForForecastTrend = "webclient.reports.timeframe.thisweek";
                    } else if (timeForForecastTrend.equals("Next_7_days")) {
                        timeForForecastTrend = "webclient.opm.dashboard.forecasttrend.next7days";
                    } else if (timeForForecastTrend.equals("Next_14_days")) {
                        timeForForecastTrend = "webclient.opm.dashboard.forecasttrend.next14days";
                    } else if (timeForForecastTrend.equals("custom")) {
                        Object[] args = {startTime, endTime};
                        timeForForecastTrend = NmsUtil.GetString("webclient.reports.topN.custperiod") + " " + MessageFormat.format(NmsUtil.GetString("webclient.reports.ataglance.title"), args);
                    }
                    hdrMap.put("webclient.vimonitor.devices.overview.TimePeriod", timeForForecastTrend);

                    // On MSP and RMM central the header shows customer and probe. On OPM central
                    // the customer name is shown under the probe label.
                    if (NmsUtil.isMSPCentral || NmsUtil.isRMMCentral) {
                        Properties customerInfo = CustomerHandler.getInstance().getCustomerInfo(Long.valueOf(siteID));
                        String customerDisplayName = customerInfo.getProperty("CustomerName", "");
                        hdrMap.put("msp.billing.invoicedetails.export.pdf.customerName", customerDisplayName);
                        String probeDisplayName = OpmeeHandler.getInstance().getProbeDisplayName(Long.valueOf(probeID).longValue());
                        hdrMap.put("webclient.admin.profiledetails.message.ProbeName", probeDisplayName);
                    } else if (NmsUtil.isOPMCentral) {
                        String customerDisplayName = OpmeeHandler.getInstance().getCustomerDisplayName(Long.valueOf(siteID));
                        hdrMap.put("webclient.admin.profiledetails.message.ProbeName", customerDisplayName);
                    }
                }
                Map auditOperations = OpManagerServerUtil.auditOperations;
                if (viewAs != null) {
                    if (viewAs.equals("PDF")) { //No I18N
                        // PDF export of the Alert History Report only sets an error message and
                        // returns, so the response-writing code at the end of the method is not
                        // reached.
                        if (rparams.name.equals("Alert History Report")) {
                            params.resp.prop.put("errorMessage", "PDF Report Export is restricted for Alert History Report");
                            return;
                        } else {
                            // When there is no data, each export returns the normal data response
                            // instead of an empty file.
                            if ((graphProps.get("message") != null) && (graphProps.get("message").equals(NmsUtil.GetString("webclient.reports.tags.noDataAvailable")))) { //No I18N
                                repVec.add(graphProps);
                                params.resp.prop.put("reportsDataList", repVec);
                                params.resp.getReportsDataResponse(params, request, response);
                                return;
                            }
                            // VPN summary reports are rendered through CustomReportUtil, which
                            // needs webkit to be present, rather than through generatePDF.
                            if (reResp.additionalRespData != null && reResp.additionalRespData.get("vpnReportType") != null && reResp.additionalRespData.get("vpnReportType").equals("VPNSummaryReport")) {
                                if (!CustomReportUtil.webkitExistence) {
                                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.reports.webkit.download")));
                                    return;
                                }
                                CustomReportUtil.getInstance().downloadFile(CustomReportUtil.getInstance().generateVPNReport(util.listToJSONArray((List<String>) reResp.reportData), util.listToJSONArray((List<String>) reResp.headers), null), response, rparams.name);
                                AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.audit.reports.exportpdf"), rparams.name + " " + NmsUtil.GetString("webclient.audit.reports.exportpdf"), 3, null);
                                return;
                            }
                            // Successful exports are audited after the file is written and return
                            // directly.
                            generatePDF(hdrMap, reResp, request, response, rparams, false);
                            AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.audit.reports.exportpdf"), rparams.name + " " + NmsUtil.GetString("webclient.audit.reports.exportpdf"), 3, null);
                            return;

                        }
                    } else if (viewAs.equals("XLS")) { //No I18N
                        if ((graphProps.get("message") != null) && (graphProps.get("message").equals(NmsUtil.GetString("webclient.reports.tags.noDataAvailable")))) { //No I18N
                            repVec.add(graphProps);
                            params.resp.prop.put("reportsDataList", repVec);
                            params.resp.getReportsDataResponse(params, request, response);
                            return;
                        }
                        generateXLS(hdrMap, reResp, request, response, rparams);
                        AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.audit.reports.exportxls"), rparams.name + " " + NmsUtil.GetString("webclient.audit.reports.exportxls"), 3, null);
                        return;
                    } else if (viewAs.equals("DOCX")) { //No I18N
                        if ((graphProps.get("message") != null) && (graphProps.get("message").equals(NmsUtil.GetString("webclient.reports.tags.noDataAvailable")))) { //No I18N
                            repVec.add(graphProps);
                            params.resp.prop.put("reportsDataList", repVec);
                            params.resp.getReportsDataResponse(params, request, response);
                            return;
                        }
                        generateDOCX(hdrMap, reResp, request, response, rparams);
                        return;
                    }
                    repVec.add(graphProps);
                    params.resp.prop.put("reportsDataList", repVec);
                }
                if (isEmail) {
                    // Customers and users holding any operator role may not email reports.
                    boolean isCustomer = (Boolean) userProps.get("isCustomer");
                    List<String> operatorRoles = new ArrayList<String>(Arrays.asList(UserUtil.OPERATOR_ROLES));
                    if (isCustomer || (!Collections.disjoint(userRoles, operatorRoles))) {
                        params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                        return;
                    } else {
                        request.getParameter("emailID");
                        //send a pdfFileName attachment in email
                        String pdfFileName = null;
                        // The attachment is either the VPN summary file or the PDF written by
                        // generatePDF, with the latter in mail mode.
                        if (reResp.additionalRespData != null && reResp.additionalRespData.get("vpnReportType") != null && reResp.additionalRespData.get("vpnReportType").equals("VPNSummaryReport")) {
                            if (!CustomReportUtil.webkitExistence) {
                                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.reports.webkit.download")));
                                return;
                            }
                            pdfFileName = CustomReportUtil.getInstance().generateVPNReport(util.listToJSONArray((List<String>) reResp.reportData), util.listToJSONArray((List<String>) reResp.headers), null);
                            AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.audit.reports.exportpdf"), rparams.name + " " + NmsUtil.GetString("webclient.audit.reports.exportpdf"), 3, null);
                        } else {
                            pdfFileName = generatePDF(hdrMap, reResp, request, response, rparams, true);
                        }
                        MailServerHandler.getInstance();
                        Properties mailServerProps = MailServerHandler.getPrimaryMailServer();
                        // Without a primary mail server, no mail is attempted and the reply
                        // carries the mail server message.
                        if (mailServerProps != null) {
                            boolean suc = false;
                            try {
                                // When attachment security is enabled, the PDF is encrypted before
                                // sending. A failure in encryption or sending gives the same
                                // failure reply, and only a successful send is audited.
                                if (AttachmentSecurityUtil.isEnabled) {
                                    EncryptPDF enc = new EncryptPDF();
                                    enc.doEncryptPDF(pdfFileName);
                                }
                                sendReportInMail(mailServerProps, request, pdfFileName);

                                suc = true;
                            } catch (Exception e) {
                                suc = false;
                                e.printStackTrace();
                            }
                            if (suc) {
                                mailResp.put("result", new JSONObject().put("message", NmsUtil.GetString("webclient.support.upload.mail.success")));
                                AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.support.upload.mail.success"), (reportName) + " - " + NmsUtil.GetString("webclient.support.upload.mail.success"), 3, null);
                            } else {
                                mailResp.put("error", NmsUtil.GetString("webclient.support.upload.mail.failure"));
                            }
                        } else {
                            mailResp.put("error", NmsUtil.GetString("webclient.admin.mailserver.message"));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // This runs after the try block, so it also runs when report generation threw part way
        // through. headersVal is the same list object as reResp.headers, so these in-place
        // replacements change the headers already placed in graphProps. Only the first "Min",
        // "Max" and "Avg %" entries are localised, because indexOf returns the first match.
        if (headersVal != null && !headersVal.isEmpty()) {
            if (headersVal.contains("Min")) {
                headersVal.set(headersVal.indexOf("Min"), NmsUtil.GetString("webclient.reports.tags.min"));
            }
            if (headersVal.contains("Max")) {
                headersVal.set(headersVal.indexOf("Max"), NmsUtil.GetString("webclient.reports.tags.max"));
            }
            if (headersVal.contains("Avg %")) {
                headersVal.set(headersVal.indexOf("Avg %"), NmsUtil.GetString("webclient.reports.tags.avg") + " %");
            }
        }
        // Every path that did not return early ends here, including paths where an exception was
        // swallowed above. Email requests get the JSON built in mailResp; any other request gets
        // the normal reports response built from params.resp.prop.
        if (isEmail) {
            params.resp.sendResponse(response, mailResp.toString());
        } else {
            params.resp.getReportsDataResponse(params, request, response);
        }
    }

}
