/*
 * Validates and carries out the adding of a user through version 2 of the admin REST API. addUser
 * checks the request parameters in a fixed order and normalises the domain and password. It then
 * resolves the named business views to group names and checks the license before creating the
 * account. After creation it assigns groups and runs the remaining setup steps. Every answer goes
 * through params.resp; sendError wraps the error form.
 */
package com.adventnet.me.opmanager.server.api.handler.v2;

import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.itom.framework.usermgmnt.tfa.TFAUtil;
import com.adventnet.me.opmanager.server.api.APIKeyGenerator;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.handler.AdminApiHandler;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.UserContactInfoUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.authentication.UserConfigAPI;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.server.adauthentication.WinDomainDiscoveryUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.text.MessageFormat;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Version 2 of the admin operations of the REST API.
 */
public class AdminV2ApiHandler extends AdminApiHandler {

    /**
     * Adds a local user (userName, password) or a user of a known domain (userName, domainName)
     * with the privilege Administrators or Operators, optionally limited to the business views
     * named in bvName. The checks run in order and the first failing one answers.
     */
    public void addUser(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String userName = request.getParameter("userName");
        String password = request.getParameter("password");
        String privilege = request.getParameter("privilege");
        String domainName = request.getParameter("domainName");
        String bViews = request.getParameter("bvName");
        // Missing parameters are collected so that a single 5003 error names all of them; for
        // example, a request without userName and without privilege lists both.
        Vector errList = new Vector();
        if (userName == null || userName.equals("")) {
            errList.add("userName");    //No I18N
        }
        // A password is required only when no domainName is given, because a domain account gets
        // an empty password below.
        if (domainName == null && (password == null || password.equals(""))) {
            errList.add("password");    //No I18N
        }
        if (privilege == null || privilege.equals("")) {
            errList.add("privilege");   //No I18N
        }
        if (!errList.isEmpty()) {
            sendError(params, response, 5003, MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), util.getListAsString(errList)));
            return;
        }
        // Reached only after the presence checks, so userName is non-null and non-empty here.
        if (userName.length() > 50) {
            sendError(params, response, 5008, MessageFormat.format(NmsUtil.GetString("webclient.api.parameterlengthexceed"), "userName", "50"));
            return;
        }
        // Only names containing "@" are checked, and such a name must pass validateEmail.
        if (userName.indexOf("@") != -1 && !util.validateEmail(userName)) {
            sendError(params, response, 5007, MessageFormat.format(NmsUtil.GetString("webclient.api.unsupportedchars"), "\\/:*?\"<>|%#&", "userName"));
            return;
        }
        // The domain is looked up in upper case, the same form in which it is stored below.
        if (domainName != null && !WinDomainDiscoveryUtil.getInstance().isDomainExists(domainName.toUpperCase())) {
            sendError(params, response, 5166, NmsUtil.GetString("webclient.api.adduser.domainnotexist"));
            return;
        }
        // Domain accounts are kept under the upper-cased domain with an empty password; local ones
        // under the marker "NULL".
        domainName = domainName == null ? "NULL" : domainName.toUpperCase();    //No I18N
        // Set after normalising, so anything reading this attribute sees either "NULL" or the
        // upper-cased domain.
        request.setAttribute("domainName", domainName);     //No I18N
        if (!"NULL".equals(domainName)) {
            password = "";  //No I18N
        }
        // Compared case-sensitively, so past this point privilege is exactly "Administrators" or
        // "Operators".
        if (!(privilege.equals("Administrators") || privilege.equals("Operators"))) {
            sendError(params, response, 5163, NmsUtil.GetString("webclient.api.adduser.invalidprivilege"));
            return;
        }
        // Checked against the normalised domain; a result of 1 means the user already exists, and
        // any other value lets the request go on.
        if (UserContactInfoUtil.getInstance().checkUserExistence(userName, domainName) == 1) {
            sendError(params, response, 5164, MessageFormat.format(NmsUtil.GetString("webclient.api.adduser.alreadyexists"), userName));
            return;
        }
        Vector group = new Vector();
        if (bViews != null) {
            // "a,b" matches the maps a_bview.netmap and b_bview.netmap, whatever their case.
            Pattern p = Pattern.compile("(" + bViews.replace(",", "|") + ")_bview.netmap", Pattern.CASE_INSENSITIVE);    //No I18N
            // Each map name must match the whole pattern. The group name keeps the map's own case:
            // with bvName "sales", the map "Sales_bview.netmap" gives "Sales_bv".
            for (Object mapName : ((MapAPI) NmsUtil.getAPI("MapAPI")).getMapNames()) {    //No I18N
                Matcher m = p.matcher((String) mapName);
                if (m.matches()) {
                    group.addElement(m.group(1) + "_bv");    //No I18N
                }
            }
            // Fails only when no view matched; names that match no map are otherwise dropped
            // without an error.
            if (group.isEmpty()) {
                sendError(params, response, 5165, MessageFormat.format(NmsUtil.GetString("webclient.api.adduser.bvnotexist"), bViews));
                return;
            }
        }
        if (!LicenseFrameWorkAPI.getInstance().isAllowed(19)) {
            // Answered with an ordinary response carrying the user-count message rather than an
            // error code.
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.login.loginfailed.usercountexceeded")));
            return;
        }
        try {
            UserConfigAPI userConfigApi = (UserConfigAPI) NmsUtil.getAPI("UserConfigAPI");    //No I18N
            // When creation returns false, nothing else runs, and no groups or settings are
            // applied.
            if (!userConfigApi.createNewAccount(userName, domainName, password, privilege, 0, 0)) {
                sendError(params, response, 5161, NmsUtil.GetString("webclient.api.adduser.failedmsg"));
                return;
            }
            // Groups are extended only after the account exists. An administrator with bvName "a"
            // gets {"a_bv", "Customers", "Operators"}.
            if (bViews != null) {
                group.addElement("Customers");    //No I18N
            }
            if (privilege.equalsIgnoreCase("Administrators")) {    //No I18N
                group.addElement("Operators");    //No I18N
            }
            // Skipped when there is nothing to assign, for example an operator without business
            // views.
            if (!group.isEmpty()) {
                userConfigApi.assignUserToGroup(userName, domainName, group);
            }
            // As the other user-creation paths: the super admin's modules by the edition's rule
            // (getModuleMap), two-factor sign-in when it is on, the user's API key and the audit
            // entry.
            Long userId = MickeyLiteUtil.getUserId(userName, domainName);
            Map moduleMap = UserUtil.getInstance().getModuleMap(new JSONObject(UserUtil.getInstance().getUserModuleMap(ITOMAAAUtil.getSuperAdminUserId())));
            MickeyLiteUtil.getPersistence().update(UserUtil.getInstance().updateUserModuleMap(userId, moduleMap));
            TFAUtil.handleNewUser(userId);
            new APIKeyGenerator().checkAndGenerateApiKey(userId, -1L);
            WinDomainDiscoveryUtil.getInstance().updateUserDetailsInMemory();
            ReportUtil.addFavReportsToNewUser(userName, domainName);
            util.addUserContactInfo(request);
            AuditUtil.getInstance().userMgmtAuditEntry(MessageFormat.format(NmsUtil.GetString("webclient.audit.adduser.probe.success"),
                    new Object[] { userName, privilege }),
                    3, "webclient.audit.adduser");
        } catch (Exception ex) {
            // An exception in any step of the block, including those after the account was
            // created, gives the same 5161 answer, and the earlier steps are not undone here.
            OpManagerLogger.printErr(1, "OpManager API:: Exception Occured : ", ex);
            sendError(params, response, 5161, NmsUtil.GetString("webclient.api.adduser.failedmsg"));
            return;
        }
        // Sent only after every step in the try block has finished.
        params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.adduser.successmsg")));
    }

    private void sendError(APIRequestParams params, HttpServletResponse response, int errCode, String msg) {
        params.resp.sendResponse(response, params.resp.getErrorResponse(errCode, msg));
    }
}
