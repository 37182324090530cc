package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.server.api.APIError;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.UserApiUtil;
import com.adventnet.me.opmanager.server.api.WidgetApiUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.widgets.DashboardOperations;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

/**
 * Handler for dashboard, widget and bell-notification API calls. Each method writes exactly one
 * response and returns, so every early-exit branch sends its own error before returning.
 */
public class DashboardApiHandler extends DefaultAPIHandler {

    /**
     * Maps an API key to its user id. hideNotifications reads this map to find whose notifications
     * to hide, so it must hold an entry for any key that reaches that method.
     */
    public static Map apiKeyVsUserIdMap = null;
    private static ITOMCacheUtil cacheUtil = ITOMCacheUtil.getInstance();
    private Map auditOperations = OpManagerServerUtil.auditOperations;

    /**
     * Hides bell notifications for the calling user. Only types containing "webalarm" touch the
     * database. Any other non-empty type still gets the success reply without any change.
     */
    public void hideNotifications(APIRequestParams params, HttpServletRequest request,
                                  HttpServletResponse response) throws Exception {
        try {
            long userId = (Long) apiKeyVsUserIdMap.get(request.getParameter("apiKey"));
            final String type = request.getParameter("type");
            // An absent clearAll means false. Any value other than "true" (ignoring case) also
            // parses to false.
            final boolean clearAll = request.getParameter("clearAll") == null ? false : Boolean.parseBoolean(request.getParameter("clearAll"));
            String entity = request.getParameter("entity");
            request.getParameter("mentionIds");
            List<String> errList = new ArrayList();
            // A missing type is reported with 5003 and an empty one with 5009. The null check has
            // to come first so that the equals call below never sees null.
            if (type == null) {
                errList.add("type");
            }
            if (!errList.isEmpty()) {
                params.resp.prop.put("params", util.getListAsString(errList));
                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                return;
            }
            if (type.equals("")) {
                errList.add("type");
            }
            if (!errList.isEmpty()) {
                params.resp.prop.put("params", util.getListAsString(errList));
                params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                return;
            }
            if (type.contains("webalarm")) {
                // The entity is required only when clearAll is off, because clearing everything
                // ignores the entity. The null test runs before the empty test for the same reason
                // as with type.
                if (!clearAll && entity == null) {
                    errList.add("entity");
                }
                if (!errList.isEmpty()) {
                    params.resp.prop.put("params", util.getListAsString(errList));
                    params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                    return;
                }
                if (!clearAll && entity.equals("")) {
                    errList.add("entity");
                }
                if (!errList.isEmpty()) {
                    params.resp.prop.put("params", util.getListAsString(errList));
                    params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                    return;
                }
                UpdateQuery uq = new UpdateQueryImpl("WebAlarms");
                // The update is always limited to the caller's own rows by USERID. With clearAll
                // on, that limit alone means every web alarm of this user is hidden.
                Criteria crit = new Criteria(new Column("WebAlarms", "USERID"), Long.valueOf(userId), 0);
                if (!clearAll) {
                    Criteria entityCrit = new Criteria(new Column("WebAlarms", "ENTITY"), entity, 0);
                    crit = crit.and(entityCrit);
                }
                uq.setCriteria(crit);
                // Rows are flagged hidden, not deleted, so the alarm records themselves stay in
                // WebAlarms.
                uq.setUpdateColumn("HIDE_NOTIFICATION", true);
                DataAccess.update(uq);
            }
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.bellnotification.remove.success")));
        } catch (Exception e) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.bellnotification.remove.failure")));
            e.printStackTrace();
        }
    }

    /**
     * Creates a custom dashboard. Permission, central-mode and MSP-customer checks run before the
     * try block, so a refusal is answered directly and is never turned into the generic
     * add-failure reply.
     */
    public void createDashboard(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (!UserApiUtil.getInstance().allowDashboardCreation(request.getParameter("apiKey"))) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("opm.dashboard.create.restrict")));
            return;
        }

        if (EEFrameworkUtil.isScalabilityModeCentral()) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("opm.dashboard.create.restrict")));
            return;
        }

        //MSP customer not allowed to create dashboard
        if (NmsUtil.isMSPCentral) {
            // Only on an MSP central is the cached entry for the current user consulted. Customers
            // there are refused with 5050.
            OpManagerAPICache apicache = (OpManagerAPICache) cacheUtil.get("userIdcache", util.getUserId());
            if (apicache.isMSPCustomer()) {
                params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                return;
            }
        }
        try {
            String dashName = request.getParameter("dashboardName");
            // The duplicate-name check runs before the character check, so a taken name is
            // reported as "dash.exist" even if it also holds forbidden characters.
            boolean isNameExist = new DashboardOperations().isDashBoardNameExist(dashName);
            if (isNameExist) {
                APIError.sendResponse(request, response, 5002, NmsUtil.GetString("dash.exist"));
                return;
            }
            // The name is refused if it contains any of these punctuation characters anywhere. The
            // same pattern is used when a dashboard is renamed in updateDashboardLayout.
            Pattern regex = Pattern.compile("[#~^@*&!+`%(){}=\\<>$\\[\\]\\'\":,;]+");
            if (regex.matcher(request.getParameter("dashboardName")).find()) {
                APIError.sendResponse(request, response, 5002, NmsUtil.GetString("check.special.character"));
                return;
            }
            Map saveDash = util.createDashboard(request);
            MessageProvider msgProvider = MessageProvider.getInstance();
            // Once a custom dashboard exists, the prompts tied to these two actions are hidden.
            msgProvider.hideMessageForAction("Dashboard_actionName_customDashboard");
            msgProvider.hideMessageForAction("NFA_Dashboard_Customdashboard");
            String message = MessageFormat.format(NmsUtil.GetString("webclient.audit.dashboard.create.success"), dashName);
            // The audit entry is written only after the save succeeded. Any failure in saving,
            // auditing or replying falls to the catch and gives the add-failure message.
            AuditUtil.getInstance().doAudit(Long.valueOf(((Long) auditOperations.get("webclient.audit.dashboard.create")).longValue()), message, 3, null);
            params.resp.sendResponse(response, util.mapToJSON(Collections.singletonMap("result", saveDash)));
        } catch (Exception e) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.dashboard.add.failure")));
        }
    }

    /**
     * Saves the layout, name and sharing of an existing dashboard. The id must be present (5003),
     * non-empty (5006), numeric and not -1 (5009). The name is then checked the same way and
     * against the special-character pattern.
     */
    public void updateDashboardLayout(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            String dashboardId = request.getParameter("dashboardId");
            String dashName = request.getParameter("dashboardName");
            if (dashboardId == null) {
                params.resp.prop.put("params", "dashboardId");
                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                return;
            } else if ("".equals(dashboardId)) {
                params.resp.prop.put("params", "dashboardId");
                params.resp.sendResponse(response, getResponseData(params.resp, 5006));
                return;
            } else if (dashboardId.equals("-1") || !util.isNumber(dashboardId)) {
                params.resp.prop.put("params", "dashboardId");
                params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                return;
            }
            if (dashName == null) {
                params.resp.prop.put("params", "dashboardName");
                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                return;
            } else if ("".equals(dashName)) {
                params.resp.prop.put("params", "dashboardName");
                params.resp.sendResponse(response, getResponseData(params.resp, 5006));
                return;
            }
            Pattern regex = Pattern.compile("[#~^@*&!+`%(){}=\\<>$\\[\\]\\'\":,;]+");
            if (regex.matcher(dashName).find()) {
                APIError.sendResponse(request, response, 5002, NmsUtil.GetString("check.special.character"));
                return;
            }
            String apiKey = request.getParameter("apiKey");
            Long loggedInUsrID = APIUtil.getInstance().getUserId();
            // Access is checked only after the input is validated, so parseLong here cannot fail
            // on a bad id.
            if (!UserApiUtil.getInstance().isUserAuthorizedForDashboard(Long.valueOf(Long.parseLong(dashboardId)))) {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction")));
                return;
            }
            Long dashOwnerUserID = UserApiUtil.getInstance().getDashbordOwnerID(Long.parseLong(dashboardId));
            boolean updateDashboardOwnerId = false;
            // An owner id of -2 is taken to mean no owner is set yet. The caller becomes the
            // owner, and the flag tells the save to store that owner.
            if (dashOwnerUserID.longValue() == -2L) {
                dashOwnerUserID = loggedInUsrID;
                updateDashboardOwnerId = true;
            }
            String selectedUserIDs = request.getParameter("selectedUserIDs");
            Set<Long> associateUserIDList = new HashSet<>();
            Set<Long> associateRoleIDList = new HashSet<>();
            // Users and roles are collected only when the caller lacks the "intfGroupRestricted"
            // permission. Otherwise both sets stay empty when they are handed to the save.
            if (!ITOMAAAUtil.checkUserPermission("intfGroupRestricted")) {
                if (!StringUtils.isEmpty(selectedUserIDs)) {
                    JSONArray userIDArr = new JSONArray(selectedUserIDs);
                    for (int iter = 0; iter < userIDArr.length(); iter++) {
                        associateUserIDList.add(userIDArr.getLong(iter));
                    }
                    // The owner is dropped from the shared-user set, so the owner is never also
                    // listed as an associate and is not part of the validation.
                    associateUserIDList.remove(dashOwnerUserID);
                    // A copy is passed so that the validation cannot change the set that is saved
                    // later. A non-empty message from the validation aborts the request.
                    String errorMsg = UserApiUtil.getInstance().validateUserIDForDash(new HashSet<>(associateUserIDList), loggedInUsrID, apiKey);
                    if (!StringUtils.isEmpty(errorMsg)) {
                        params.resp.sendResponse(response, params.resp.getErrorResponse(5000, errorMsg));
                        return;
                    }
                }
                String selectedRoleIDs = request.getParameter("selectedRoleIDs");
                // Role ids are taken as given. No validation like the user check is applied to
                // them.
                if (!StringUtils.isEmpty(selectedRoleIDs)) {
                    JSONArray roleIDArr = new JSONArray(selectedRoleIDs);
                    for (int iter = 0; iter < roleIDArr.length(); iter++) {
                        associateRoleIDList.add(roleIDArr.getLong(iter));
                    }
                }
            }

            Map saveDash = util.updateDashboardLayout(request, associateUserIDList, associateRoleIDList, dashOwnerUserID, updateDashboardOwnerId);
            params.resp.sendResponse(response, util.mapToJSON(saveDash));
        } catch (DataAccessException dae) {
            // Error code 1001 from the data layer is reported as a name clash (5265). Every other
            // data error becomes the generic layout-update failure.
            if (dae.getErrorCode() == 1001) {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5265, NmsUtil.GetString("dash.exist")));
            } else {
                dae.printStackTrace();
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.dashboardLayout.update.failure")));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.dashboardLayout.update.failure")));
        }
    }

    /**
     * Deletes a dashboard named by id or by name. When both are given, the id wins.
     */
    public void deleteDashboard(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isMSPCentral) {
            OpManagerAPICache apicache = (OpManagerAPICache) cacheUtil.get("userIdcache", util.getUserId());
            if (apicache.isMSPCustomer()) {
                params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                return;
            }
        }
        String dashName = request.getParameter("dashboardName");
        String dashboardId = request.getParameter("dashboardId");
        // Missing is reported only when both parameters are absent, and empty only when both are
        // empty strings. One usable value is enough to go on.
        if (dashName == null && dashboardId == null) {
            params.resp.prop.put("params", "dashboardName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        } else if ("".equals(dashName) && "".equals(dashboardId)) {
            params.resp.prop.put("params", "dashboardName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
        }
        long dashId = -1L;
        if (dashboardId != null) {
            dashId = Long.valueOf(dashboardId);
        } else if (dashName != null) {
            dashId = dbUtil.getDashboardId(dashName);
        } else {
            params.resp.prop.put("params", "dashboardId");
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
        }
        // -1 means the dashboard could not be resolved, for example when the name lookup finds no
        // dashboard.
        if (dashId == -1 || !util.isNumber(dashId + "")) {
            params.resp.prop.put("params", "dashboardName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        request.getParameter("apiKey");
        if (!UserApiUtil.getInstance().isUserAuthorizedForDashboard(Long.valueOf(dashId))) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction")));
            return;
        }
        try {
            util.deleteDashboard(dashId);
            String message = MessageFormat.format(NmsUtil.GetString("webclient.audit.dashboard.delete.success"), dashName);
            // The audit message is built from the name parameter. When only an id was sent, the
            // name given to it is null.
            AuditUtil.getInstance().doAudit(Long.valueOf(((Long) auditOperations.get("webclient.audit.dashboard.delete")).longValue()), message, 1, null);
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.dashboard.delete.success")));
        } catch (Exception e) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.dashboard.delete.failure")));
        }
    }

    public void showWidgets(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // An absent tabFrom is passed on as an empty string.
        List widgets = util.showWidgets(request.getParameter("tabFrom") != null ? request.getParameter("tabFrom") : "", request);
        params.resp.sendResponse(response, util.listToJSON(widgets));
    }

    /**
     * Adds widgets to a named dashboard. MSP customers on a central are refused first, then the
     * name is checked and access is checked.
     */
    public void addWidgets(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isMSPCentral) {
            OpManagerAPICache apicache = (OpManagerAPICache) cacheUtil.get("userIdcache", util.getUserId());
            if (apicache.isMSPCustomer()) {
                params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                return;
            }
        }
        String dashboardName = request.getParameter("dashboardName");
        if (dashboardName == null) {
            params.resp.prop.put("params", "dashboardName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        } else if ("".equals(dashboardName)) {
            params.resp.prop.put("params", "dashboardName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
        }
        Long dashboardId = UserApiUtil.getInstance().getDashboardId(dashboardName);
        if (!UserApiUtil.getInstance().isUserAuthorizedForDashboard(dashboardId)) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction")));
            return;
        }
        // When the system settings are not loaded, widget actions count as disabled.
        String widgetStatus = "false";
        if (OpManagerServerUtil.systemSettingsProps != null) {
            widgetStatus = (String) OpManagerServerUtil.systemSettingsProps.get("isWidgetActions");
        }
        // While widget actions are disabled, default dashboards cannot get new widgets. Custom
        // dashboards are not affected by this setting.
        if (widgetStatus.trim().equalsIgnoreCase("false") && WidgetApiUtil.isDefaultDashBoard(dashboardName)) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5402, NmsUtil.GetString("webclient.api.widget.delete.disable")));
            return;
        }
        Long[] widgetAssocIDArray = util.addWidgets(request);
        // An empty result means nothing was added, and that is reported as failure 5402.
        if (widgetAssocIDArray.length > 0) {
            Properties prop = new Properties();
            prop.setProperty("message", NmsUtil.GetString("webclient.api.widget.add.success"));
            prop.put("widgetAssociationID", widgetAssocIDArray);
            // Positions are stored whenever the parameter is present, whatever its value.
            if (request.getParameter("saveWidgetPosition") != null) {
                dbUtil.addPositionToNewWidgets(widgetAssocIDArray, request);
            }
            UserApiUtil userApiUtil = UserApiUtil.getInstance();
            // The association cache is updated after the database, so cached widget lists also
            // show the new widgets.
            userApiUtil.updateCacheForWidgetAssociation(userApiUtil.getDashboardId(dashboardName), widgetAssocIDArray, null);
            HashMap toRet = new HashMap();
            toRet.put("result", prop);
            String message = MessageFormat.format(NmsUtil.GetString("webclient.audit.dashboard.addWidget.success"), dashboardName);
            AuditUtil.getInstance().doAudit(Long.valueOf(((Long) auditOperations.get("webclient.audit.dashboard.widget.add")).longValue()), message, 3, null);
            params.resp.sendResponse(response, util.mapToJSON(toRet));
        } else {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5402, NmsUtil.GetString("webclient.api.widget.add.failure")));
        }
    }

    /**
     * Edits one widget. Its dashboard is found from the widget id, and access is checked before
     * any change. A missing or non-numeric widgetID fails in Long.valueOf and is not caught here.
     */
    public void editWidget(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String widgetID = request.getParameter("widgetID");
        Long dashboardId = UserApiUtil.getInstance().getAssociatedDashboardId(Long.valueOf(widgetID));
        if (!UserApiUtil.getInstance().isUserAuthorizedForDashboard(dashboardId)) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction")));
            return;
        }
        Map editWidget = util.editWidget(request);
        params.resp.sendResponse(response, util.mapToJSON(editWidget));
    }

}
