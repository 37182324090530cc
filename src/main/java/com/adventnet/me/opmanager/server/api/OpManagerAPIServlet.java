/*
 * Dispatches HTTP API calls. Each GET or POST URI is parsed into a module path, an operation name
 * and an optional version, looked up in the APIContainer, and passed through a long chain of gates
 * before the operation's own handler runs. The gates combine static path sets (filled by the
 * constructor according to the NmsUtil deployment flags), user permission checks through
 * ITOMAAAUtil, API-key authentication against the "apicache" cache, session and request attributes
 * set elsewhere in the server, and OTP checks driven by an operation property. A gate that rejects
 * writes an error through APIError and returns at once, so the order of the gates decides which
 * error a caller sees. Per-request state lives in APIThreadLocal, AuthUtil's credential and the
 * session, and the finally block undoes only what the request itself set.
 */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.la.enterprise.FwaEEReqValidator;
import com.adventnet.la.enterprise.startup.StartUPUtil;
import com.adventnet.me.itom.framework.usermgmnt.CurrentUserDetails;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.itom.framework.usermgmnt.saml.ITOMSAMLUtil;
import com.adventnet.me.itom.framework.usermgmnt.scope.ScopeFWUtil;
import com.adventnet.me.itom.framework.usermgmnt.tfa.OTPManager;
import com.adventnet.me.itom.framework.usermgmnt.tfa.TFAUtil;
import com.adventnet.me.opmanager.rebrand.RebrandingUtil;
import com.adventnet.me.opmanager.server.audit.APIAccessAuditUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.APIContainer;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.ApiOperation;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.server.util.MSPUtil;
import com.adventnet.me.opmanager.server.util.MailServerHandler;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.netflow.api.ApiDBUtil;
import com.adventnet.netflow.api.NFAAPICredentialHandler;
import com.adventnet.netflow.flow.util.NetFlowPersistenceRemote;
import com.adventnet.nfaee.util.NFAEEReportUtil;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;
import com.me.opmanager.itomee.EERequestHandler;
import com.me.opmanager.itomee.SharedFolderConnectionChecker;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.me.opmanager.itomee.fw.EEWSNotifier;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OpManagerAPIServlet extends HttpServlet {

    /**
     * Set by doGet and doPost just before dispatch and read after the handler returns to compute
     * ProcessTime for the audit record; it is a field of the servlet instance, not a local of the
     * request.
     */
    private long startTime = 0;
    /**
     * True only when the AUDIT_APIACCESS_ENABLED parameter is the text true in any letter case;
     * when true every handled call is audited, otherwise only calls whose operation name is absent
     * from auditPostVec.
     */
    private boolean auditAPI = false;
    private APIAccessAuditUtil apiaccessObj = null;
    private String opmroute = "";
    /**
     * Shared cache; processRequest reads API-key entries from its "apicache" region, keyed by the
     * apiKey request parameter.
     */
    private static ITOMCacheUtil cacheUtil = ITOMCacheUtil.getInstance();
    /**
     * The path sets below hold entries of the form module path, slash, operation name, such as
     * /admin/checkForAddon. They are static but filled from the instance constructor, and a set
     * stays null unless the flag that loads it is set, which is why several checks test for null
     * before use.
     */
    private static Set<String> opmBVRestrictionList = null;
    /**
     * Unlike the other sets, holds full request URIs such as /api/json/admin/addProbe and is
     * filled lazily by the internal-API check, not by the constructor.
     */
    private static Set<String> allowedAPIList = null;
    private static Set<String> eeCentralBVRestrictionList = null;
    private static Set<String> rmmOnlyAPIList = null;
    private static Set<String> dashboardOperatorRestrictionList = null;
    private static Set<String> samlAuthnRestrictionList = null;
    private static Set<String> eeCentralRestrictionList = null;
    private static Set<String> eeDCRestrictedAPIList = null;
    private static Set<String> eeCentralPNSSessionAPIList = null;
    /**
     * Reads the deployment flags once and loads only the sets those flags call for; the SAML set
     * is the one loaded on every construction.
     */
    public OpManagerAPIServlet() {
        auditAPI = (NmsUtil.getParameter("AUDIT_APIACCESS_ENABLED") != null) && (NmsUtil.getParameter("AUDIT_APIACCESS_ENABLED").equalsIgnoreCase("true"));
        apiaccessObj = APIAccessAuditUtil.getInstance();
        if ((NmsUtil.isOPM) || (NmsUtil.isOPMPLUS)) {
            loadOPMBVRestrictionList();
        }
        if (NmsUtil.isOPMCentral) {
            loadEECentralBVRestrictionList();
        }
        loadSamlAuthnRestrictionList();
        if (NmsUtil.isMSPCentral) {
            loadRMMOnlyAPIList();
        }
        if (NmsUtil.isMSPProbe || NmsUtil.isRMMProbe) {
            loadDashboardOperatorRestrictionList();
        }
        // Server role 1 gets the set of paths refused on that role just before the handler runs.
        if (NmsUtil.getServerRole() == 1) {
            loadEECentralRestrictionList();
        }

        // Both sets are consulted only for requests whose isOpmeeCentralReq request attribute is
        // the text true.
        if (EEFrameworkUtil.isUnifiedConsoleViewEnabledProbe() || NmsUtil.isOPMProbe) {
            loadCentralPNSSessionHandlingAPI();
            loadEEDCRestrictedAPI();
        }
    }

    /**
     * PUT requests get an empty response: nothing is dispatched, authenticated or audited.
     */
    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

    }

    /**
     * DELETE requests are likewise answered with no processing.
     */
    @Override
    protected void doDelete(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

    }

    /**
     * Records the start time later used for the audit ProcessTime, then runs the shared pipeline;
     * GET and POST differ only where processRequest tests request.getMethod().
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        startTime = System.currentTimeMillis();
        processRequest(request, response);
    }

    /**
     * Same path as doGet; POST is additionally refused during a failed probe upgrade, a
     * disconnected shared folder or a running backup.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        startTime = System.currentTimeMillis();
        processRequest(request, response);
    }

    /**
     * Runs the gate chain, then the handler, then auditing. Exceptions from any step, the handler
     * included, are logged and turned into APIError.genError; the finally block runs on every
     * exit, early returns included.
     */
    protected void processRequest(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        APIContainer container = APIContainer.getInstance();
        String uri = request.getRequestURI();
        ApiOperation operation = null;
        // Flags and saved values that tell the finally block what this request changed: clearCrd
        // when a credential was put on AuthUtil here, clearUser when the key user was placed in
        // APIThreadLocal, and the session's prior userId and userName to restore.
        boolean clearCrd = false;
        boolean clearUser = false;
        Object prevUserId = null;
        Object prevUserName = null;
        try {
            // The user of the request's API key is the request's user while it is served (its
            // cached details and permissions, and its id and name in the session, where the
            // handlers read the signed-in user), unless the MSP request processor has set one. A
            // session that had a user gets it back afterwards; one without keeps the key's user.
            OpManagerAPICache keyUser = APIThreadLocal.get() == null ? (OpManagerAPICache) cacheUtil.get("apicache", request.getParameter("apiKey")) : null;
            // The apiKey entry is removed from the key's properties before they become the
            // thread-local user map, and clientAddress is set to the caller's host.
            if (keyUser != null) {
                prevUserId = request.getSession().getAttribute("userId");
                prevUserName = request.getSession().getAttribute("userName");
                java.util.Properties userProps = keyUser.getProperties();
                userProps.remove("apiKey");
                userProps.setProperty("clientAddress", request.getRemoteHost());
                APIThreadLocal.set(userProps);
                clearUser = true;
                OpManagerServerUtil.updateModuleActivation(request.getSession());
                request.getSession().setAttribute("userId", String.valueOf(keyUser.getUserId()));
                request.getSession().setAttribute("userName", keyUser.getUserName());
            }
            // Example: /api/json/v2/admin/addUser gives group 1 null, group 2 json, group 3 /v2,
            // group 4 /admin and group 5 addUser; with /client, /apmplugin or /tpi in front, group
            // 1 holds that prefix. Group 5 may be empty when the URI ends in a slash.
            Pattern pattern = Pattern.compile("(/client|/apmplugin|/tpi)?/api/(json|xml)(/v1|/v2)?(/.*)/([^/]*)");
            Matcher m = pattern.matcher(uri);
            // These three exact URIs, and no others, count as integration calls: they skip the
            // permission, scope and module checks and the per-user credential setup, pass
            // authentication when the integration header checked further down is non-empty, and
            // are audited as System_Integration.
            boolean isTPIExternalUrl = uri.equals("/tpi/api/json/admin/syncServiceNowWithOpManager") || uri.equals("/tpi/api/json/admin/checkOpmConnectionFromServiceNow")
                    || uri.equals("/tpi/api/json/ncmdevice/syncServiceNowWithNCM");
            // Fails with an unknown-URL error when the URI does not match or the container has no
            // operation for group 4 (module path), group 5 (name) and group 3 (version, null when
            // absent); operation is assigned inside the condition and is non-null from here on.
            if (!m.matches() || (operation = container.getOperation(m.group(4), m.group(5), m.group(3))) == null) {
                APIError.unKnownURLErr(request, response);
                return;
            }
            // Key for every restriction set, e.g. a module path of /admin and name checkForAddon
            // give /admin/checkForAddon.
            String apiPath = operation.getModulePath() + "/" + operation.getName();
            // True only on a collector server when reqFrm is CServ in any case; the later
            // central-request flag also accepts CSConfUpdate, but this one does not, so only CServ
            // skips the permission and scope checks.
            boolean isNFACollectorReqFromCS = (NFAEEUtil.getInstance().isCollectorServer() && "CServ".equalsIgnoreCase(request.getParameter("reqFrm")));
            // Set only for URIs under the /apmplugin prefix; such calls skip the permission, scope
            // and module checks.
            boolean isInternalAPMRequest = ((m.group(1) != null) && m.group(1).equals("/apmplugin"));
            // A central-server call carrying eeProbeID for an API allowed in that context is sent
            // on to probes further down instead of being handled here, and the central operator
            // and BV set checks below are skipped for it.
            boolean isEEDCModeFwdRequest = NmsUtil.isOPMCentral && (request.getParameter("eeProbeID") != null) && APIContainer.isAPIAllowedInContext(operation);
            // Interface-group users keep the permission and scope checks even on forwarded calls;
            // the other three cases skip them whatever the user.
            boolean skipPermissionScopeCheck = (isEEDCModeFwdRequest && !GroupUserUtil.getInstance().isIntfGroupUser()) || isInternalAPMRequest|| isNFACollectorReqFromCS || isTPIExternalUrl;

            // On a server that received the call from the central server, paths in
            // eeDCRestrictedAPIList are refused outright.
            if("true".equals(request.getAttribute("isOpmeeCentralReq")) && eeDCRestrictedAPIList.contains(apiPath)) {
                APIError.unAuthorizedAccess(request, response);
                return;
            }

            // Restricting APi which is applicable only for rmm product in opm-central
            if (!NmsUtil.isRMMCentral && rmmOnlyAPIList != null &&
                    rmmOnlyAPIList.contains(operation.getModulePath() + "/" + operation.getName())) {
                APIError.unAuthorizedAccess(request, response);
                return;
            }

            // Restricting APis for the operator when accessed from opm tech
            if ((NmsUtil.isOPM || NmsUtil.isOPMPLUS) && !skipPermissionScopeCheck && ITOMAAAUtil.checkUserPermission("operatorAccess") && ITOMAAAUtil.checkUserPermission("bvRestricted") && opmBVRestrictionList != null &&
                    opmBVRestrictionList.contains(operation.getModulePath() + "/" + operation.getName())) {
                // Reached only when the user has both operatorAccess and bvRestricted and the call
                // is not one of the skipping kinds.
                APIError.unAuthorizedAccess(request, response);
                return;
            }
            // Restricting APis for the operator in OPM Central
            if (NmsUtil.isOPMCentral && !isEEDCModeFwdRequest && ITOMAAAUtil.checkUserPermission("operatorAccess") && opmBVRestrictionList != null &&
                    opmBVRestrictionList.contains(operation.getModulePath() + "/" + operation.getName())) {
                // On the central server operatorAccess alone is enough and only forwarded calls
                // escape; the set is loaded only under the isOPM or isOPMPLUS flags, and while it
                // is null nothing is refused here.
                APIError.unAuthorizedAccess(request, response);
                return;
            }


            // Users with bvRestricted on the central server are refused the paths in
            // eeCentralBVRestrictionList, again unless the call is forwarded.
            if (NmsUtil.isOPMCentral && !isEEDCModeFwdRequest && ITOMAAAUtil.checkUserPermission("bvRestricted") && eeCentralBVRestrictionList != null &&
                    eeCentralBVRestrictionList.contains(apiPath)) {
                APIError.unAuthorizedAccess(request, response);
                return;
            }


            // An operation marked ALLOW_ALL_MODULE_USER_ONLY refuses a current user who lacks any
            // module; with no current user the check passes.
            if (operation.getBooleanProp("ALLOW_ALL_MODULE_USER_ONLY")) {
                if (CurrentUserDetails.getCurrentUser() != null && !CurrentUserDetails.getCurrentUser().isAllModulesEnabled()) {
                    OpManagerLogger.printLog(1, "OpManagerAPIServlet:: Request blocked since all modules are not enabled for the user.");
                    APIError.unAuthorizedAccess(request, response);
                    return;
                }
            }

            // Same rule for operations marked ALLOW_ALL_CORE_MODULE_USER_ONLY, judged on core
            // modules only.
            if (operation.getBooleanProp("ALLOW_ALL_CORE_MODULE_USER_ONLY")) {
                if (CurrentUserDetails.getCurrentUser() != null && !CurrentUserDetails.getCurrentUser().isAllCoreModulesEnabled()) {
                    OpManagerLogger.printLog(1, "OpManagerAPIServlet:: Request blocked since all core modules are not enabled for the user.");
                    APIError.unAuthorizedAccess(request, response);
                    return;
                }
            }


            // On MSP or RMM probes, users with operatorAccess cannot reach the paths in
            // dashboardOperatorRestrictionList.
            if ((NmsUtil.isMSPProbe || NmsUtil.isRMMProbe) && ITOMAAAUtil.checkUserPermission("operatorAccess") && dashboardOperatorRestrictionList != null &&
                    dashboardOperatorRestrictionList.contains(apiPath)) {
                APIError.unAuthorizedAccess(request, response);
                return;
            }
            // No null test is needed because every constructor loads this set. Its paths get error
            // 5000 only when SAML is enabled and other authentication is disabled, each read as
            // true only from the text true, since Boolean.valueOf gives false for null.
            if (samlAuthnRestrictionList.contains(operation.getModulePath() + "/" + operation.getName())) {
                Map<String, String> samlDetails = ITOMSAMLUtil.getInstance().getSAMLDetails();
                boolean isSAMLEnabled = Boolean.valueOf(samlDetails.get("isSAMLEnabled"));
                if (isSAMLEnabled && Boolean.valueOf(samlDetails.get("otherAuthDisabled"))) {
                    APIError.sendResponse(request, response, 5000, NmsUtil.GetString("webclient.general.noprivilege"));
                    return;
                }
            }
            // On MSP central the MSP utility may take the whole request using the operation's flow
            // and priority; once it reports the request processed, nothing below runs,
            // authentication and auditing here included.
            String mspRequestFlow = operation.getMSPRequestFlow();
            boolean mspRequestPriority = operation.getMSPRequestPriority();
            if (NmsUtil.isMSPCentral) {
                boolean isRequestProcessed = MSPUtil.getInstance().processMSPRequest(request, response, operation, mspRequestFlow, mspRequestPriority);
                if (isRequestProcessed) {
                    return;
                }
            }
            request.setCharacterEncoding("UTF-8");
            response.setCharacterEncoding("UTF-8");
            // The three ways to authenticate: the apiKey parameter looked up in the cache, the
            // APM_AUTHTOKEN header, and the integration header for the three integration URIs.
            String apiKey = request.getParameter("apiKey");
            String apmAuthToken = request.getHeader("APM_AUTHTOKEN");
            // Needs both an integration URI and a non-empty integration header; an empty header
            // counts as absent.
            boolean isTPITokenPresent = isTPIExternalUrl && (request.getHeader("TPI_SERVICENOW") != null) && (!request.getHeader("TPI_SERVICENOW").equals(""));
            // Blocking POST requests on the probe when its upgrade has failed
            if ((NmsUtil.getServerRole() == 2) && SPPRegionalSession.isUpgradeFailed &&
                    request.getMethod().equalsIgnoreCase("post")) {
                APIError.unSupportedMethod(request, response);
                return;
            }

            if (NmsUtil.getServerRole() == 1) {
                // Server role 1 refuses POSTs while the network share is reported disconnected;
                // GETs continue.
                if (SharedFolderConnectionChecker.isNetworkShareDisconnected() && request.getMethod().equalsIgnoreCase("post")) {
                    APIError.opmeeRequestSharedFolderDisconnected(request, response);
                    return;
                }
            }
            // A WEB_SESSION_ID with operation name t takes a terminal-session path that runs
            // before API-key authentication: the reporting server hands it to handleCSRequest,
            // otherwise the admin server validator may consume it, and the handler runs directly
            // only if the session's terminal map holds that id. In any other case the request
            // falls through to the normal checks.
            String webSessionId = request.getParameter("WEB_SESSION_ID");
            if (webSessionId != null && "t".equals(operation.getName())) {
                if (NFAEEUtil.getInstance().isReportingServer()) {
                    NFAEEReportUtil.getInstance().handleCSRequest(request, response, true);
                    return;
                } else {
                    if (StartUPUtil.getInstance().isAdminServer()) {
                        if (FwaEEReqValidator.getInstance().processReq(request, response)) {
                            return;
                        }
                    }
                    // The attribute, when present, is cast to HashMap; a missing map leaves the
                    // request to the normal checks.
                    HashMap sessionMap = (HashMap) request.getSession().getAttribute("com.sshtools.terminal.web.WebSession");
                    if (sessionMap != null && webSessionId != null && sessionMap.containsKey(webSessionId)) {
                        operation.getHandler().processRequest(request, response);
                        return;
                    }
                }
            }
            OpManagerLogger.printLog(4, "OpManagerAPIServlet:: processRequest:: " + "uri : " + operation.getModulePath() + "/" + operation.getName());
            // Same key lookup as at the start; there it set the key's user, here it decides
            // authentication.
            OpManagerAPICache apicache = (OpManagerAPICache) cacheUtil.get("apicache", apiKey);
            // Refused only when all three are missing: no cached key entry, no APM token header
            // and no integration token.
            if (apicache == null && apmAuthToken == null && !isTPITokenPresent) {
                if (apicache == null) {
                    APIError.authFailed(request, response);
                } else if (apmAuthToken == null) {
                    APIError.pluginAuthFailed(request, response);
                } else {
                    APIError.tpiPluginAuthFailed(request, response);
                }
                return;
            }
            // apicache is non-null inside this block, because the condition excludes APM calls and
            // every integration URI, and an integration token implies an integration URI. The
            // credential for a key is built once and reused from GROUPLIST; a stored domain of the
            // text null becomes a null domain.
            if (AuthUtil.getUserCredential() == null && apmAuthToken == null && !isTPIExternalUrl) {
                if (!NFAAPICredentialHandler.GROUPLIST.containsKey(apiKey)) {
                    Credential crd = AuthDBUtil.constructCredential(apicache.getUserName(), apicache.getServiceName(), "null".equalsIgnoreCase(apicache.getDomainName()) ? null : apicache.getDomainName());
                    NFAAPICredentialHandler.GROUPLIST.put(apiKey, crd);
                }
                AuthUtil.setUserCredential((Credential) NFAAPICredentialHandler.GROUPLIST.get(apiKey));
                // Only a credential installed here is flushed later; one already on the thread is
                // left alone.
                clearCrd = true;
            }

            // On server role 1 of NCM enterprise or a valid MSP installation, calls meant for a
            // probe are OTP-checked and handed to handleProbeRequest; the method, supported and
            // permission checks below do not run for them.
            if((NCMEEUtil.getInstance().isEnterpriseEdition() || NCMEEUtil.getInstance().isValidOPMMSPInstallation()) && (NmsUtil.getServerRole() == 1) && NCMEEUtil.getInstance().isRequestForProbe(request, response)) {
                if(!checkAndValidateOTP(operation, request, response)) {
                    return;
                }
                NCMEEUtil.getInstance().handleProbeRequest(request, response);
                return;
            }

            // Export settings reach the handler through the APIThreadLocal map; an existing map,
            // such as the key user's properties set at the start, is extended rather than
            // replaced, so its user entries stay available.
            if (request.getParameter("exportFWAV2WidData") != null) {
                Map threadHash=APIThreadLocal.get() != null ? (Map)APIThreadLocal.get() : new HashMap() ;
                Map reqParams=new HashMap();
                threadHash.put("exportFWAV2WidData",true);
                if (request.getParameter("pdfSnapAssID") != null) {
                    threadHash.put("pdfSnapAssID", request.getParameter("pdfSnapAssID"));
                }
                // Mail export is prepared unless this is a collector server given selColId;
                // without a primary mail server the request ends with a general error.
                if(request.getParameter("exportFWAMail")!=null && (!StartUPUtil.getInstance().isCollectorServer() || request.getParameter("selColId")==null)){
                    MailServerHandler.getInstance();
                    java.util.Properties mailServerProps = MailServerHandler.getPrimaryMailServer();
                    threadHash.put("exportFWAMail", request.getParameter("exportFWAMail"));
                    if (mailServerProps == null) {
                        APIError.genError(request, response);
                        return;
                    } else {
                        // Each mail field falls back when its parameter is missing: subject and
                        // message to resource strings, sender to the server's fromemailid,
                        // recipient to the server's emailid wrapped in square brackets, so a value
                        // v gives [v].
                        threadHash.put("emailSubject", (request.getParameter("emailSubject") != null) ? request.getParameter("emailSubject") : NmsUtil.GetString("webclient.reports.netflow.pdf"));
                        threadHash.put("message", (request.getParameter("message") != null) ? request.getParameter("message") : NmsUtil.GetString("webclient.reports.default.mailmessage"));
                        threadHash.put("fromEmailid", (request.getParameter("fromEmailid") != null) ? request.getParameter("fromEmailid") : mailServerProps.getProperty("fromemailid"));
                        threadHash.put("toEmailid", (request.getParameter("toEmailid") != null) ? request.getParameter("toEmailid") : "[" + mailServerProps.getProperty("emailid") + "]");
                    }
                }
                // columnheaders is stored URL-decoded, and only when an exportFileType is given.
                if (request.getParameter("exportFileType")!=null)
                {   
                    threadHash.put("exportFileType", request.getParameter("exportFileType"));
                    if(request.getParameter("columnheaders")!=null) {
                        threadHash.put("columnheaders", getDecodedString(request.getParameter("columnheaders")));
                    }
                }
                if (request.getParameter("defaultFileName") != null) {
                    threadHash.put("defaultFileName", request.getParameter("defaultFileName"));
                }
                else
                {   String repTitle = request.getParameter("reportTitle") != null ? request.getParameter("reportTitle") : "Report";
                    Locale locale = new Locale(NmsUtil.language);
                    // Without defaultFileName the name is reportTitle, or Report, followed by the
                    // current time in the pattern MMM_dd_yyyy_HH_mm_ss with English month names,
                    // so it does not depend on the server language.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM_dd_yyyy_HH_mm_ss", Locale.ENGLISH);
                    repTitle += dateFormat.format(new Date());
                    threadHash.put("defaultFileName", repTitle);
                }
                // Every request parameter is copied into reqParams after URL decoding; a value
                // that fails to decode is kept as it came.
                Enumeration params = request.getParameterNames();
                while (params.hasMoreElements()){            
                    String key= (String) params.nextElement(); 
                    String paramValue = getDecodedString(request.getParameter(key));
                    reqParams.put(key,paramValue); 
                }
                // The product name from the rebranding properties and a fixed logo path are added
                // for the rendered report.
                java.util.Properties props = RebrandingUtil.getInstance().getRebrandProps();
                threadHash.put("productName", props.getProperty("productName"));
                threadHash.put("reportimage",FileConstants.FLUIDICV2_IMG_DIR + "opmanager_logo_report.gif");
                threadHash.put("reqParams",reqParams);
                APIThreadLocal.set(threadHash);
            }

            // On the admin server FwaEEReqValidator may answer the request itself; when it returns
            // true nothing else runs.
            if (StartUPUtil.getInstance().isAdminServer()) {
                if (FwaEEReqValidator.getInstance().processReq(request, response)) {
                    return;
                }
            }
            // The operation's declared method must equal the request method, ignoring case; a GET
            // to a POST operation is refused as unsupported.
            if (!operation.getMethod().equalsIgnoreCase(request.getMethod())) {
                APIError.unSupportedMethod(request, response);
                return;
            }

            // Operations not supported in this installation are answered with 5000 and the
            // noAuthMsg text.
            if (!operation.isSupported()) {
                APIError.sendResponse(request, response, 5000, NmsUtil.GetString(APIContainer.noAuthMsg));
                return;
            }

            int productId = com.adventnet.me.itom.framework.FrameworkUtil.getProductId();
            // Reads the session attribute as text, true only for true. This flag and the three
            // after it exempt a call from the OTP check, and isMSPRequest also exempts it from the
            // module check.
            boolean isMSPRequest = request.getSession().getAttribute("isMSPCentralRequest") == null ? false : Boolean.valueOf(((String) request.getSession().getAttribute("isMSPCentralRequest"))).booleanValue();
            boolean isNCMCentralRequest = NCMEEUtil.getInstance().isEnterpriseEdition() && (NmsUtil.getServerRole() == 2) && "true".equals(request.getAttribute("validCentralReq"));
            boolean isNFACentralRequest = NFAEEUtil.getInstance().isCollectorServer() && (("CServ").equalsIgnoreCase(request.getParameter("reqFrm")) || "CSConfUpdate".equalsIgnoreCase(request.getParameter("reqFrm")));
            boolean isReqFromOPMCentral = NmsUtil.isOPMProbe && "true".equals(request.getAttribute("isOpmeeCentralReq"));
            // For product ids 6, 1 and 2 the operation's module must be enabled in the session,
            // unless the call came through MSP central, the APM plugin or an integration URI.
            if (((productId == 6) || (productId == 1) || (productId == 2)) && !isMSPRequest && !isInternalAPMRequest && !isTPIExternalUrl) {
                if (!isModuleEnabled(operation.getModule(), request)) {
                    OpManagerLogger.printLog(3, "OpManager API:: Access restricted as the module " + operation.getModule() + " is disabled");
                    APIError.sendResponse(request, response, 5000, NmsUtil.GetString("webclient.general.noprivilege"));
                    return;
                }
            }
            // POSTs get a database-locked error while a backup runs; reads still go through.
            if (request.getMethod().equalsIgnoreCase("post") && PureServerUtils.backUpInProcess) {
                APIError.dbLocked(request, response);
                return;
            }
            // The name and internal flag are stored in APIUtil before the check below reads
            // isInternalAPI back.
            APIUtil.getInstance().setAPIName(operation.getName());
            APIUtil.getInstance().setInternalAPI(operation.getInternalAPI());
            // Internal APIs are open to collector-server calls from the central server (reqFrm
            // CServ or CSConfUpdate), to NCM probe calls and to sessions marked isAPIClient. Other
            // callers are refused unless this is RMM central and the raw URI is in allowedAPIList;
            // since the full URI is compared, a prefixed form such as /client/api/... does not
            // match.
            if (APIUtil.getInstance().isInternalAPI() && !((NFAEEUtil.getInstance().isCollectorServer() && ("CServ".equalsIgnoreCase(request.getParameter("reqFrm")) || "CSConfUpdate".equalsIgnoreCase(request.getParameter("reqFrm")))) || (NCMEEUtil.getInstance().isEnterpriseEdition() && NCMEEUtil.getInstance().isRequestForProbe(request, response)))) {
                boolean isApiclient = ((request.getSession().getAttribute("isAPIClient") == null) ? false : (Boolean) request.getSession().getAttribute("isAPIClient"));
                if (!isApiclient) {
                    loadRMMAllowedAPIList();
                    if (!(NmsUtil.isRMMCentral && allowedAPIList.contains(uri))) {
                        APIError.internalAPI(request, response);
                        return;
                    }
                }
            }
            // API client sessions get their time updated on each call that reaches this point.
            boolean isApiclient = ((request.getSession().getAttribute("isAPIClient") == null) ? false : (Boolean) request.getSession().getAttribute("isAPIClient"));
            if (isApiclient) {
                APIUtil.getInstance().setTimeInSession(request.getSession());
            }
            if (!skipPermissionScopeCheck) {
                if (!isAPIAccessibleForUser(operation)) {
                    OpManagerLogger.printLog(1, "OpManagerAPIServlet:: Request blocked due to Unauthorized access of API without permission");
                    APIError.unAuthorizedAccess(request, response);
                    return;
                }
            }
            Map threadLocal=(Map)APIThreadLocal.get();
            // Scope parameters are checked unless the call skips permission checks or is a
            // central-server call by an interface-group user, with both attributes the text true.
            // A missing isAllowedToAccess counts as false; the scope handler may already have
            // written a response, so the error is sent only while the response is uncommitted.
            if (!skipPermissionScopeCheck && operation.getScopeParams() != null && !operation.getScopeParams().isEmpty() &&
                    (!"true".equals(request.getAttribute("isOpmeeCentralReq")) ||
                            !"true".equals(request.getSession().getAttribute("isIntfGroupUser")))) {
                Map respMap = ScopeFWUtil.getInstance().invokeScopeHandler(operation.getScopeParams(), threadLocal, request, response);
                boolean isAllowedToAccess = (Boolean) respMap.getOrDefault("isAllowedToAccess", false);
                if (!isAllowedToAccess) {
                    String errParamName = (String) respMap.get("paramName");
                    OpManagerLogger.printLog(1, "OpManagerAPIServlet:: Request blocked due to Unauthorized value of " + errParamName + " param");
                    if (!response.isCommitted()) {
                        APIError.unAuthorizedAccess(request, response);
                    }
                    return;
                }
            }
            String requestMethod = request.getMethod();
            // On the central server, a call with eeProbeID for an API allowed in that context is
            // OTP-checked and sent to the probes by multiProbeRequestHandler; any other API the
            // second isAPIAllowedInContext form rejects is reported as an unknown URL.
            if (NmsUtil.isOPMCentral && (request.getParameter("eeProbeID") != null) && APIContainer.isAPIAllowedInContext(operation)) {
                if(!checkAndValidateOTP(operation, request, response)) {
                    return;
                }
                EERequestHandler.getInstance().multiProbeRequestHandler(request, response);
                return;
            } else if (NmsUtil.isOPMCentral && !APIContainer.isAPIAllowedInContext(operation,true)) {
                APIError.unKnownURLErr(request, response);
                return;
            }
            // OTP is asked only of direct calls; calls relayed by MSP central, the NCM central
            // server, the NFA central server or the central server to this probe are not
            // challenged here.
            if(!isMSPRequest && !isNCMCentralRequest && !isNFACentralRequest && !isReqFromOPMCentral) {
                if(!checkAndValidateOTP(operation, request, response)) {
                    return;
                }
            }

            // In NFA enterprise edition, handleCSRequest returning false ends the request without
            // the handler.
            if(NFAEEUtil.getInstance().isEnterpriseEdition()) {
                if (!NFAEEReportUtil.getInstance().handleCSRequest(request, response, true)) {
                    return;
                }
            }

            // Server role 1 refuses every path in eeCentralRestrictionList; the constructor builds
            // that set on the same role.
            if(NmsUtil.getServerRole() == 1 && eeCentralRestrictionList.contains(apiPath)){
                APIError.unAuthorizedAccess(request, response);
                return;
            }
            // For listed APIs on a unified-console probe, the session's PNS_SESSION_ID and the
            // action parameter are registered with EEWSNotifier before the handler runs; the
            // session is expected to hold that attribute.
            if ("true".equals(request.getAttribute("isOpmeeCentralReq")) && eeCentralPNSSessionAPIList.contains(apiPath) && EEFrameworkUtil.isUnifiedConsoleViewEnabledProbe()){
                EEWSNotifier.getInstance();
                EEWSNotifier.addCentralSessionIDBasedOnAPI(apiPath,request.getSession().getAttribute("PNS_SESSION_ID").toString(),request.getParameter("action"));
            }
            // The handler writes the response; an exception it throws ends in the catch below and
            // skips auditing.
            operation.getHandler().processRequest(request, response);
            long endTime = System.currentTimeMillis();

            // The user comes from the USERNAME and USERID entries of the thread-local map, USERID
            // parsed as a long, except that APM calls are recorded as System and integration calls
            // as System_Integration, both with user id -1.
            if (auditAPI || !apiaccessObj.auditPostVec.contains(operation.getName())) {
                String userName = null;
                Long userId = -1L;
                if (apmAuthToken != null) {
                    userName = "System"; // Do not localize this
                } else if (isTPIExternalUrl) {
                    userName = "System_Integration"; // Do not localize this
                } else {
                    userName = (String) threadLocal.get("USERNAME");
                    userId = Long.parseLong((String) threadLocal.get("USERID"));
                }
                java.util.Properties auditProps = new java.util.Properties();
                // Times are milliseconds, e.g. start 1000 and end 1250 give ProcessTime 250;
                // ModuleName drops the first slash, so /admin becomes admin.
                long ProcessTime = endTime - startTime;
                auditProps.put("StartTime", startTime);
                auditProps.put("EndTime", endTime);
                auditProps.put("ProcessTime", ProcessTime);
                auditProps.put("OperationName", operation.getName());
                auditProps.put("SourceIP", request.getRemoteAddr());
                auditProps.put("ModuleName", operation.getModulePath().replaceFirst("/", ""));
                auditProps.put("UserName", userName);
                auditProps.put("UserID", userId);
                // AccessVia takes the first match in this order: APM token, integration URI, API
                // client session, and otherwise REST API.
                if (apmAuthToken != null) {
                    auditProps.put("AccessVia", "APM Plugin");
                } else if (isTPIExternalUrl) {
                    auditProps.put("AccessVia", "External API - Third Party Integrations");
                } else if (isApiclient) {
                    auditProps.put("AccessVia", "Client");
                } else {
                    auditProps.put("AccessVia", "REST API");
                }
                apiaccessObj.addAuditLogToObj(auditProps);
            }

            OpManagerLogger.printLog(4, "OpManagerAPIServlet:: Request uri : " + operation.getModulePath() + "/" + operation.getName() + " & processing time : " + (endTime - startTime));
        } catch (Exception ex) {
            // A reflective InvocationTargetException has its cause printed, since the wrapper
            // alone does not show the handler's error; every exception then produces a general
            // error response.
            if (ex instanceof InvocationTargetException) {
                Throwable trow = ((InvocationTargetException) ex).getCause();
                if (trow != null) {
                    trow.printStackTrace();
                }
            }
            OpManagerLogger.printErr(1, "OpManager API:: Exception Occured : ", ex);
            APIError.genError(request, response);
        } finally {
            // Only what this request installed is undone: the credential when clearCrd, and the
            // thread-local map and current user when the key user was set at the start.
            if (clearCrd) {
                AuthUtil.flushCredentials();
            }
            if (clearUser) {
                APIThreadLocal.remove();
                CurrentUserDetails.removeCurrentUser();
                // getSession(false) avoids creating a session during cleanup; earlier values are
                // restored only when a previous userId existed.
                if (prevUserId != null && request.getSession(false) != null) {
                    request.getSession(false).setAttribute("userId", prevUserId);
                    request.getSession(false).setAttribute("userName", prevUserName);
                }
            }
        }

        // Runs only when the try block completes without returning, which includes the catch path
        // after an exception; the rejecting gates and the forwarding paths never reach it.
        if(NFAEEUtil.getInstance().isEnterpriseEdition()){
            NFAEEReportUtil.getInstance().replicateConf(request, response);
        }
    }

    /**
     * Interface-group-restricted users are judged entirely by InterfaceGroupUserAccess. Otherwise
     * a user holding any access-restricting permission for an enabled module is refused, an
     * operation without permissions is open to everyone, and one with permissions needs either one
     * of its ordinary permissions or a restriction permission whose restricted set for the user
     * overlaps those ordinary permissions.
     */
    public static boolean isAPIAccessibleForUser(ApiOperation operation) {
        if (ITOMAAAUtil.checkUserPermission("intfGroupRestricted")) {
            return InterfaceGroupUserAccess.checkAccess(operation);
        }
        Set<String> restrictionPermissionOnAPI = null;
        Map<Integer, Set<String>> permissionsOnAPI = null;
        Map<Integer, Set<String>> accessRestrictPermissions = operation.getAccessRestrictPermissions();
        if (accessRestrictPermissions != null && !accessRestrictPermissions.isEmpty() && ITOMAAAUtil.checkUserHasAnyPermission(getProductsPermissions(accessRestrictPermissions))) {
                return false;
            }
        if (operation.getPermissions() != null && !operation.getPermissions().isEmpty()) {
                permissionsOnAPI = new HashMap<>(operation.getPermissions());
            // Example: permissions {0: {a, R}} with R in RESTRICTION_PERMISSIONS give
            // allowedPermissionForAPI {a} and restrictionPermissionOnAPI {R}; a user with a passes
            // at once, and a user with only R passes if their restricted map lists a under R.
            Set<String> apiPermissions = getProductsPermissions(permissionsOnAPI);
            Set<String> allowedPermissionForAPI = new HashSet(apiPermissions);
            // removeAll returns true only when something was removed, so
            // restrictionPermissionOnAPI stays null when the API has no restriction permission.
            if (allowedPermissionForAPI != null && allowedPermissionForAPI.removeAll(ITOMAAAUtil.RESTRICTION_PERMISSIONS)) {
                restrictionPermissionOnAPI = new HashSet(apiPermissions);
                restrictionPermissionOnAPI.retainAll(ITOMAAAUtil.RESTRICTION_PERMISSIONS);
                }
            if (permissionsOnAPI != null && !permissionsOnAPI.isEmpty() && allowedPermissionForAPI != null && !allowedPermissionForAPI.isEmpty() && ITOMAAAUtil.checkUserHasAnyPermission(allowedPermissionForAPI)) {
                    return true;
                }
            // When all of the API's permissions are restriction permissions, the ordinary set is
            // empty, no overlap can exist, and the method returns false.
            if (restrictionPermissionOnAPI != null && ITOMAAAUtil.checkUserHasAnyPermission(restrictionPermissionOnAPI)) {
                    // Restricted permissions are looked up for the user id held by APIUtil.
                    Map<String, Set<String>> restrictedPermissions = ITOMAAAUtil.getRestrictedPermissions(APIUtil.getInstance().getUserId());
                    for (String restrictionPermission : restrictionPermissionOnAPI) {
                    if (restrictedPermissions.containsKey(restrictionPermission) && !Collections.disjoint(restrictedPermissions.get(restrictionPermission), allowedPermissionForAPI)) {
                            return true;
                        }
                    }
                }
            return false;
            }
            return true;
        }

    /**
     * Unions the permission sets of the currently enabled modules plus key 0, which is always
     * included; e.g. {0: {x}, 5: {y}} with only module 3 enabled gives {x}. Permissions of
     * disabled modules are left out, not refused.
     */
    public static Set<String> getProductsPermissions(Map<Integer, Set<String>> permissionsOnAPI) {
        Set<String> permissionForModules = new HashSet<>();
        Set<Integer> enabledModuleIds = OpManagerServerUtil.getEnabledModuleIds();
        for (Integer permissionProductId : permissionsOnAPI.keySet()) {
            if (enabledModuleIds.contains(permissionProductId) || permissionProductId == 0) {
                permissionForModules.addAll(permissionsOnAPI.get(permissionProductId));
        }
        }
        return permissionForModules;
    }

    /*
     * Builds a credential for the user of the given API key and caches it.
     */
    public void constructCredential(HttpServletRequest request, String apikey) throws Exception {
        // Returns at once when GROUPLIST already holds a credential for the key, so the lookups
        // below run once per key.
        if (NFAAPICredentialHandler.GROUPLIST.containsKey(apikey)) {
            return;
        }
        // The user id and role name are both read from the key itself.
        long userId = ApiDBUtil.getInstance().getuID(apikey);
        String role = ApiDBUtil.getInstance().getUserRole(apikey);

        // Defaults put into the credential: session and locale ids -1, service System, the
        // server's default locale and time zone, and the caller's address.
        String uname = "";
        Long loginId = new Long(0);
        Long accId = new Long(0);
        Long localeId = new Long(-1);
        Long sessionId = new Long(-1);

        DataObject accountDobj = null;

        String serviceName = "System";
        Locale locale = Locale.getDefault();
        Calendar now = Calendar.getInstance();
        TimeZone timeZone = now.getTimeZone();
        String hostadd = request.getRemoteAddr();
        // Login name, login id and account id come from the first rows of the login, account and
        // service tables for the key's user id; a failing query only prints its stack trace.
        try {
            java.util.List<String> accountTables = new ArrayList();
            accountTables.add("AaaLogin");
            accountTables.add("AaaAccount");
            accountTables.add("AaaService");
            Criteria criteria = new Criteria(new Column("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL);
            accountDobj = DataAccess.get(accountTables, criteria);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        uname = (String) accountDobj.getFirstValue("AaaLogin", "NAME");
        loginId = (Long) accountDobj.getFirstValue("AaaLogin", "LOGIN_ID");
        accId = (Long) accountDobj.getFirstValue("AaaAccount", "ACCOUNT_ID");

        // Roles granted directly to the login name; each is inserted at index 0, so the list ends
        // up in reverse row order, e.g. rows A, B, C give [C, B, A].
        java.util.List<String> toRet = new ArrayList<>();
        try {
            SelectQuery query = new SelectQueryImpl(new Table("AaaRole"));
            query.addJoin(new Join("AaaRole", "AaaAuthorizedRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("AaaAuthorizedRole", "AaaAccount", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("AaaAccount", "AaaLogin", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(new Column(null, "*"));
            Criteria c1 = new Criteria(new Column("AaaLogin", "NAME"), uname, QueryConstants.EQUAL);
            query.setCriteria(c1);
            DataObject dob = DataAccess.get(query);
            Iterator<Row> it = dob.getRows("AaaRole");
            while (it.hasNext()) {
                Row r = it.next();
                toRet.add(0, (String) r.get("NAME"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The key's role name is matched among all roles joined with their implied roles; if
        // several rows share the name the last one's id wins, and each implied role's name is
        // appended unless it is already in the list.
        try {
            SelectQuery query = new SelectQueryImpl(new Table("AaaRole"));
            String[] roleIdCol = {"ROLE_ID"};
            query.addJoin(new Join("AaaRole", "AaaImpliedRole", roleIdCol, roleIdCol, Join.LEFT_JOIN));
            query.addSelectColumn(new Column(null, "*"));
            DataObject roleDO = NetFlowPersistenceRemote.getPersistence().get(query);
            Iterator<Row> roleRows = roleDO.getRows("AaaRole", new Criteria(new Column("AaaRole", "NAME"), role, QueryConstants.EQUAL));
            Long roleID = null;
            while (roleRows.hasNext()) {
                Row roleRow = roleRows.next();
                roleID = (Long) roleRow.get("ROLE_ID");
            }
            Iterator<Row> impRoleRows = roleDO.getRows("AaaImpliedRole", new Criteria(new Column("AaaImpliedRole", "ROLE_ID"), roleID, QueryConstants.EQUAL));
            while (impRoleRows.hasNext()) {
                Row impRoleRow = impRoleRows.next();
                Long impRoleId = (Long) impRoleRow.get("IMPLIEDROLE_ID");
                roleRows = roleDO.getRows("AaaRole", new Criteria(new Column("AaaRole", "ROLE_ID"), impRoleRow.get("IMPLIEDROLE_ID"), QueryConstants.EQUAL));
                if (roleRows.hasNext()) {
                    Row roleRow = roleRows.next();
                    if (!toRet.contains((String) roleRow.get("NAME"))) {
                        toRet.add((String) roleRow.get("NAME"));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Cached by key; processRequest reuses a GROUPLIST entry for that key instead of building
        // its own credential.
        com.adventnet.authentication.Credential cr = new com.adventnet.authentication.Credential(userId, loginId, accId, sessionId, localeId, uname, serviceName, hostadd, timeZone, locale, toRet);
        NFAAPICredentialHandler.GROUPLIST.put(apikey, cr);
    }

    /**
     * Decodes UTF-8 URL encoding, e.g. a%20b+c gives a b c; on a decoding failure the stack trace
     * is printed and the input returned unchanged.
     */
    public String getDecodedString(String paramValue) throws Exception {
        try {
            paramValue = java.net.URLDecoder.decode(paramValue, "UTF-8");
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return paramValue;
    }


    // Permissions for APIs

    private static void loadCentralPNSSessionHandlingAPI() {
        // Rebuilt on every constructor call, with no null check; processRequest registers a
        // session id for these paths only on central-originated calls to a unified-console probe.
        eeCentralPNSSessionAPIList = new HashSet<>();
        eeCentralPNSSessionAPIList.add("/reports/exportAdvancedReport");
        eeCentralPNSSessionAPIList.add("/discovery/addDeviceDiscoveryProfile");
        eeCentralPNSSessionAPIList.add("/discovery/editDeviceDiscoveryProfile");
        eeCentralPNSSessionAPIList.add("/dashboard/getWidgetData");
        eeCentralPNSSessionAPIList.add("/dashboard/stopRealTimeGraphs");
        eeCentralPNSSessionAPIList.add("/device/startRealTimeTraffic");
        eeCentralPNSSessionAPIList.add("/device/updateRealTimeTraffic");
        eeCentralPNSSessionAPIList.add("/device/startRealTimeMonitor");
        eeCentralPNSSessionAPIList.add("/device/updateRealTimeMonitor");
        eeCentralPNSSessionAPIList.add("/tools/updateTrapViewerSettings");
        eeCentralPNSSessionAPIList.add("/admin/showViewer");
        eeCentralPNSSessionAPIList.add("/admin/removeRequestId");
        eeCentralPNSSessionAPIList.add("/discovery/stopInterfaceDiscovery");
        eeCentralPNSSessionAPIList.add("/discovery/startInterfaceDiscovery");
        eeCentralPNSSessionAPIList.add("/discovery/stopDeviceDiscovery");
        eeCentralPNSSessionAPIList.add("/spm/scanSwitches");
        eeCentralPNSSessionAPIList.add("/spm/scanAllSwitches");
    }

    private static void loadEEDCRestrictedAPI() {
        // Paths refused outright when the call comes from the central server; /ncmdevice/t matches
        // the terminal operation named t.
        eeDCRestrictedAPIList = new HashSet<>();
        //NCMDeivces
        eeDCRestrictedAPIList.add("/ncmdevice/deleteCustomTerminalDevice");
        eeDCRestrictedAPIList.add("/ncmdevice/listCustomTerminalDevices");
        eeDCRestrictedAPIList.add("/ncmdevice/addCustomTerminalDevice");
        eeDCRestrictedAPIList.add("/ncmdevice/updateCustomTerminalDevice");
        eeDCRestrictedAPIList.add("/ncmdevice/getCustomTerminalDeviceGroups");
        eeDCRestrictedAPIList.add("/ncmdevice/getCustomTerminalDeviceDetails");
        eeDCRestrictedAPIList.add("/ncmdevice/getTerminalViewRenderer");
        eeDCRestrictedAPIList.add("/ncmdevice/checkCLIConnectionForCredentials");
        eeDCRestrictedAPIList.add("/ncmdevice/deleteCustomTerminalDeviceGroup");
        eeDCRestrictedAPIList.add("/ncmdevice/addCustomTerminalDeviceGroup");
        eeDCRestrictedAPIList.add("/ncmdevice/updateCustomTerminalDeviceGroup");
        eeDCRestrictedAPIList.add("/ncmdevice/getTerminalDeviceAuditList");
        eeDCRestrictedAPIList.add("/ncmdevice/getDevReport");
        eeDCRestrictedAPIList.add("/ncmdevice/t");
        //admin
        eeDCRestrictedAPIList.add("/admin/getIDPDetails");
        eeDCRestrictedAPIList.add("/admin/configureIDPDetails");
        eeDCRestrictedAPIList.add("/admin/updateSAMLAuth");
        eeDCRestrictedAPIList.add("/admin/testSAMLConnection");
        eeDCRestrictedAPIList.add("/admin/getSPDetails");
        eeDCRestrictedAPIList.add("/admin/generateSPCertificate");
        eeDCRestrictedAPIList.add("/admin/downloadSPCertificate");
        eeDCRestrictedAPIList.add("/admin/GetRebrandDetails");
        eeDCRestrictedAPIList.add("/admin/rebrandOpManager");
    }

    private static void loadEECentralRestrictionList() {
        // Also rebuilt on every constructor call; consulted only on server role 1, where the
        // constructor creates it.
        eeCentralRestrictionList = new HashSet<>();
        eeCentralRestrictionList.add("/discovery/addDiscoveryProfile");
        //ncmtags
        eeCentralRestrictionList.add("/ncmtags/associateTagtoResource");
        eeCentralRestrictionList.add("/ncmtags/addCredentialRule");
        // ncmdevice
        eeCentralRestrictionList.add("/ncmdevice/unmanage");
        eeCentralRestrictionList.add("/ncmdevice/manage");
        eeCentralRestrictionList.add("/ncmdevice/addCustomTerminalDevice");
        eeCentralRestrictionList.add("/ncmdevice/updateSNMPMapping");
        eeCentralRestrictionList.add("/ncmdevice/updateDevSummary");
        eeCentralRestrictionList.add("/ncmdevice/changeDeviceTemplate");
        eeCentralRestrictionList.add("/ncmdevice/updateIpAddress");
        eeCentralRestrictionList.add("/ncmdevice/exeChangeDetection");
        eeCentralRestrictionList.add("/ncmdevice/exeLabelCurrConfig");
        eeCentralRestrictionList.add("/ncmdevice/uploadConfigDevices");
        eeCentralRestrictionList.add("/ncmdevice/exeUploadConfig");
        eeCentralRestrictionList.add("/ncmdevice/updateHostUsingSNMP");
        eeCentralRestrictionList.add("/ncmdevice/deleteDevice");
        eeCentralRestrictionList.add("/ncmdevice/updateDNS");
        eeCentralRestrictionList.add("/ncmdevice/updateHostNamefromFileImp");
        eeCentralRestrictionList.add("/ncmdevice/updateNCMInterfaceDetails");
        eeCentralRestrictionList.add("/ncmdevice/discoverVlanDetails");
        eeCentralRestrictionList.add("/ncmdevice/addCustomTerminalDeviceGroup");
        eeCentralRestrictionList.add("/ncmdevice/updateDevSysInfo");
        // ncmconfig
        eeCentralRestrictionList.add("/ncmconfig/exeConfigSyncAction");
        eeCentralRestrictionList.add("/ncmconfig/addChangeRule");
        eeCentralRestrictionList.add("/ncmconfig/exeNewDraft");
        eeCentralRestrictionList.add("/ncmconfig/exeAssocRulefromDevSnap");
        eeCentralRestrictionList.add("/ncmconfig/changeAssocDev");
        eeCentralRestrictionList.add("/ncmconfig/exeAuthorize");
        eeCentralRestrictionList.add("/ncmconfig/assocLabel");
        eeCentralRestrictionList.add("/ncmconfig/exeSetasBaseLine");
        eeCentralRestrictionList.add("/ncmconfig/exeComplianceCheck");
        // ncmconfiglets
        eeCentralRestrictionList.add("/ncmconfiglets/getMKeyObjectList");
        eeCentralRestrictionList.add("/ncmconfiglets/execAPI");
        eeCentralRestrictionList.add("/ncmconfiglets/execAPIAndGetResult");
        //ncmbackup
        eeCentralRestrictionList.add("/ncmbackup/exeBackup");
        // ncmcompliance
        eeCentralRestrictionList.add("/ncmcompliance/addRule");
        eeCentralRestrictionList.add("/ncmcompliance/addRuleGroup");
        eeCentralRestrictionList.add("/ncmcompliance/associateToPolicy");
        eeCentralRestrictionList.add("/ncmcompliance/addCompPolicy");
        eeCentralRestrictionList.add("/ncmcompliance/exeValidateRule");
        eeCentralRestrictionList.add("/ncmcompliance/reviewPCI");
        //ncmsettings
        eeCentralRestrictionList.add("/ncmsettings/updateSSHSettings");
        eeCentralRestrictionList.add("/ncmsettings/updateSCPDetails");
        eeCentralRestrictionList.add("/ncmsettings/importSSHKey");
        eeCentralRestrictionList.add("/ncmsettings/assocCredential");
        eeCentralRestrictionList.add("/ncmsettings/execConfiglet");
        eeCentralRestrictionList.add("/ncmsettings/syncPassword");
        eeCentralRestrictionList.add("/ncmsettings/addDiscoveredResources");
        eeCentralRestrictionList.add("/ncmsettings/addDevice");
        eeCentralRestrictionList.add("/ncmsettings/addReviewer");
        eeCentralRestrictionList.add("/ncmsettings/updateSysLocationDesc");
        eeCentralRestrictionList.add("/ncmsettings/importDevices");
        eeCentralRestrictionList.add("/ncmsettings/approveRequest");
        eeCentralRestrictionList.add("/ncmsettings/updateSysOIDForResources");
        eeCentralRestrictionList.add("/ncmsettings/addSharedProfile");
        eeCentralRestrictionList.add("/ncmsettings/saveandTestResult");
        //confile File Prop
        eeCentralRestrictionList.add("/ncmconfig/editConfigFileProp");
        eeCentralRestrictionList.add("/ncmconfig/deleteDraft");
    }

    private static void loadRMMAllowedAPIList(){
        // Filled once, on first use, by the internal-API check; entries are compared with
        // getRequestURI in full, so a version segment such as /v2 must appear in the entry.
        if(allowedAPIList == null) {
            allowedAPIList = new HashSet<>();

            allowedAPIList.add("/api/json/admin/addCustomerInfo");
            allowedAPIList.add("/api/json/admin/addProbe");
            allowedAPIList.add("/api/json/admin/deleteCustomer");
            allowedAPIList.add("/api/json/admin/deleteProbe");
            allowedAPIList.add("/api/json/admin/deleteUser");
            allowedAPIList.add("/api/json/admin/enableAdminUser");
            allowedAPIList.add("/api/json/admin/getCustomerInfo");
            allowedAPIList.add("/api/json/admin/getProbeDetails");
            allowedAPIList.add("/api/json/admin/getUserDetails");
            allowedAPIList.add("/api/json/admin/listCustomerNames");
            allowedAPIList.add("/api/json/admin/listProbes");
            allowedAPIList.add("/api/json/admin/updateCustomer");
            allowedAPIList.add("/api/json/admin/updateProbeDetails");

            allowedAPIList.add("/api/json/nfausers/getAllUsers");

            allowedAPIList.add("/api/json/v2/admin/addUser");
            allowedAPIList.add("/api/json/v2/admin/getPasswordPolicy");
            allowedAPIList.add("/api/json/v2/admin/updateUserConfiguration");

            allowedAPIList.add("/api/json/admin/configureNATSettings");
            allowedAPIList.add("/api/json/admin/getNATSettings");
            allowedAPIList.add("/api/json/admin/GetRebrandDetails");
            allowedAPIList.add("/api/json/admin/rebrandOpManager");

            allowedAPIList.add("/api/json/v2/admin/addOrUpdatePasswordPolicy");

            allowedAPIList.add("/api/json/admin/registerLicense");
            allowedAPIList.add("/api/json/admin/importSSLCertificate");

            allowedAPIList.add("/api/json/admin/updateLanguageSettings");

            allowedAPIList.add("/api/json/admin/validateSDPMSP");
            allowedAPIList.add("/api/json/admin/getHelpDeskServerSettings");
            allowedAPIList.add("/api/json/admin/updateHelpdeskSettings");
            allowedAPIList.add("/api/json/admin/resetSDPSettings");
        }
    }

    private void loadOPMBVRestrictionList(){
        // Filled once; read by both operator checks, which need operatorAccess plus bvRestricted
        // off the central server and operatorAccess alone on it.
        if (opmBVRestrictionList == null) {
            opmBVRestrictionList = new HashSet<>();

            opmBVRestrictionList.add("/admin/getSMSGatewayConfiguration");
            opmBVRestrictionList.add("/admin/getInBuiltSMSGateways");
            opmBVRestrictionList.add("/admin/getMailVariables");
            opmBVRestrictionList.add("/admin/isMailServerConfigured");

            opmBVRestrictionList.add("/admin/checkNProfile");
            opmBVRestrictionList.add("/admin/updateNotificationProfileStatus");

            opmBVRestrictionList.add("/admin/getWebAlarmSoundFiles");
            opmBVRestrictionList.add("/admin/listWebAlarmUsers");
            opmBVRestrictionList.add("/admin/saveWebAlarmSoundFile");

            opmBVRestrictionList.add("/admin/getSlackChannels");
            opmBVRestrictionList.add("/admin/getSlackUsers");

            opmBVRestrictionList.add("/admin/getServiceNowDefaultLogaTicketValues");
            opmBVRestrictionList.add("/admin/getServiceNowLogaTicketSubcategory");
            opmBVRestrictionList.add("/admin/getServiceNowLogaTicketTechnicians");

            opmBVRestrictionList.add("/admin/refreshSDPTicketFields");

            opmBVRestrictionList.add("/admin/getDefaultLogaTicketValues");
            opmBVRestrictionList.add("/admin/getLogaTicketSubcategory");
            opmBVRestrictionList.add("/admin/getLogaTicketItems");
            opmBVRestrictionList.add("/admin/getLogaTicketTechnicians");

            opmBVRestrictionList.add("/admin/getSDPOnDemandCategories");
            opmBVRestrictionList.add("/admin/getSDPOnDemandSubCategories");
            opmBVRestrictionList.add("/admin/getSDPOnDemandItems");
            opmBVRestrictionList.add("/admin/getSDPOnDemandGroups");
            opmBVRestrictionList.add("/admin/getSDPOnDemandTechnicians");

            opmBVRestrictionList.add("/admin/checkForAddon");
            opmBVRestrictionList.add("/admin/getJiraIssueTypes");
            opmBVRestrictionList.add("/admin/getJiraProjects");
            opmBVRestrictionList.add("/admin/getJiraIssueFields");
            opmBVRestrictionList.add("/admin/listCredentials");

        }
    }

    /**
     * GENERAL is always enabled. Otherwise the comma-separated names are tried in turn, and the
     * first whose session attribute enable<name>Module reads true in any letter case grants
     * access, e.g. A,B checks enableAModule then enableBModule. Names are not trimmed, so a space
     * after a comma becomes part of the key, and a missing attribute reads as false.
     */
    public boolean isModuleEnabled(String module, HttpServletRequest request) {

        if (module.equals("GENERAL")) {
            return true;
        }

        String[] modules = module.split(",");
        for (String eachModule : Arrays.asList(modules)) {
            String key = "enable" + eachModule + "Module";
            if (Boolean.valueOf((String) request.getSession().getAttribute(key))) {
                return true;
            }
        }
        return false;
    }

    private void loadEECentralBVRestrictionList(){
        // Filled once on the central server; applies to bvRestricted users there, on calls not
        // forwarded to probes.
        if(eeCentralBVRestrictionList == null) {
            eeCentralBVRestrictionList = new HashSet<>();
            eeCentralBVRestrictionList.add("/admin/getNProfile");
            eeCentralBVRestrictionList.add("/admin/addNProfile");
            eeCentralBVRestrictionList.add("/admin/testNProfile");
            eeCentralBVRestrictionList.add("/admin/updateNProfile");
            eeCentralBVRestrictionList.add("/admin/checkNProfile");
            eeCentralBVRestrictionList.add("/admin/updateNotificationProfileStatus");
            eeCentralBVRestrictionList.add("/admin/getMailVariables");
            eeCentralBVRestrictionList.add("/admin/getProfileCriteriaList");
            // WEB_ALARM Related
            eeCentralBVRestrictionList.add("/admin/getWebAlarmSoundFiles");
            eeCentralBVRestrictionList.add("/admin/listWebAlarmUsers");
            eeCentralBVRestrictionList.add("/admin/saveWebAlarmSoundFile");
            eeCentralBVRestrictionList.add("/admin/listNotificationProfiles");
            eeCentralBVRestrictionList.add("/admin/deleteNotificationProfile");
            // SMS_GATEWAY related
            eeCentralBVRestrictionList.add("/admin/getInBuiltSMSGateways");
            eeCentralBVRestrictionList.add("/admin/getSMSGatewayConfiguration");
            // slack Related
            eeCentralBVRestrictionList.add("/admin/getSlackChannels");
            eeCentralBVRestrictionList.add("/admin/getSlackUsers");
            // service Now
            eeCentralBVRestrictionList.add("/admin/getServiceNowDefaultLogaTicketValues");
            eeCentralBVRestrictionList.add("/admin/getServiceNowLogaTicketSubcategory");
            eeCentralBVRestrictionList.add("/admin/getServiceNowLogaTicketTechnicians");
            // LogaTicket
            eeCentralBVRestrictionList.add("/admin/refreshSDPTicketFields");

            eeCentralBVRestrictionList.add("/admin/getDefaultLogaTicketValues");
            eeCentralBVRestrictionList.add("/admin/getLogaTicketSubcategory");
            eeCentralBVRestrictionList.add("/admin/getLogaTicketItems");
            eeCentralBVRestrictionList.add("/admin/getLogaTicketTechnicians");

            eeCentralBVRestrictionList.add("/admin/getSDPOnDemandCategories");
            eeCentralBVRestrictionList.add("/admin/getSDPOnDemandSubCategories");
            eeCentralBVRestrictionList.add("/admin/getSDPOnDemandItems");
            eeCentralBVRestrictionList.add("/admin/getSDPOnDemandGroups");
            eeCentralBVRestrictionList.add("/admin/getSDPOnDemandTechnicians");
            //ADDON
            eeCentralBVRestrictionList.add("/admin/checkForAddon");
            eeCentralBVRestrictionList.add("/admin/getJiraIssueTypes");
            eeCentralBVRestrictionList.add("/admin/getJiraProjects");
            eeCentralBVRestrictionList.add("/admin/getJiraIssueFields");
        }
    }

    private void loadSamlAuthnRestrictionList(){
        // Loaded by every constructor whatever the flags; its paths are refused only while SAML is
        // on and other authentication is off.
        if(samlAuthnRestrictionList == null) {
            samlAuthnRestrictionList = new HashSet<>();
            samlAuthnRestrictionList.add("/admin/addDomain");
            samlAuthnRestrictionList.add("/admin/addDomainselGroups");
            samlAuthnRestrictionList.add("/admin/modifyDomainSelGroups");
            samlAuthnRestrictionList.add("/admin/deleteDomainSelGroups");
            samlAuthnRestrictionList.add("/admin/updateSelDomainDetails");
            samlAuthnRestrictionList.add("/admin/deleteDomain");
            samlAuthnRestrictionList.add("/admin/updateDomainDetails");
            samlAuthnRestrictionList.add("/nfaadmin/confRadiusSettings");
        }
    }

    private void loadRMMOnlyAPIList(){
        // Loaded on MSP central; its paths are refused wherever isRMMCentral is false.
        if(rmmOnlyAPIList == null){
            rmmOnlyAPIList = new HashSet<>();
            rmmOnlyAPIList.add("/device/getManagedEndpoints");
            rmmOnlyAPIList.add("/admin/getLicenseInfo");
            rmmOnlyAPIList.add("/discovery/deleteEndpoint");
            rmmOnlyAPIList.add("/admin/listProbeDetails");
            rmmOnlyAPIList.add("/dashboard/getActiveAlarmsCountBySeverity");
            rmmOnlyAPIList.add("/dashboard/getDeviceCountBySeverity");
            rmmOnlyAPIList.add("/dashboard/getDeviceCountByCategory");
            rmmOnlyAPIList.add("/device/listEndpoints");
            rmmOnlyAPIList.add("/admin/listProbeDetailsOfCustomer");
        }
    }

    private void loadDashboardOperatorRestrictionList(){
        // Loaded on MSP or RMM probes; applies to users with operatorAccess.
        if(dashboardOperatorRestrictionList == null){
            dashboardOperatorRestrictionList = new HashSet<>();
            dashboardOperatorRestrictionList.add("/dashboard/addWidgets");
            dashboardOperatorRestrictionList.add("/dashboard/deleteDashboard");
            dashboardOperatorRestrictionList.add("/dashboard/deleteWidget");
            dashboardOperatorRestrictionList.add("/dashboard/embedWidget");
            dashboardOperatorRestrictionList.add("/dashboard/editWidget");
            dashboardOperatorRestrictionList.add("/dashboard/updateDashboardLayout");
            dashboardOperatorRestrictionList.add("/dashboard/updateWidget");
            dashboardOperatorRestrictionList.add("/dashboard/createDashboard");
            dashboardOperatorRestrictionList.add("/dashboard/showWidgets");
        }
    }

    /**
     *
     * @param operation
     * @param request
     * @param response
     * @return True if validated
     */
    public static boolean checkAndValidateOTP(ApiOperation operation, HttpServletRequest request, HttpServletResponse response) {
        // Returns true when no OTP is needed or handleTFA accepts the request, and callers stop at
        // once on false. Any exception, including one from resolving the OTP_REQUIRED property,
        // sends error 5000 and returns false.
        try {
            String propVal = operation.getApiProperties().get("OTP_REQUIRED");
            if(TFAUtil.isTFAEnabled() && propVal != null && isOTPRequired(propVal, request)) {
                return OTPManager.getInstance().handleTFA(request, response);
            }
            return true;
        }
        catch(Exception e) {
            OpManagerLogger.printErr(1, "OTP Framework :: Exception occurred : ", e);
            APIError.sendResponse(request, response, 5000, NmsUtil.GetString("webclient.general.unknownerror"));
        }
        return false;
    }

    /**
     * OTP_REQUIRED is true or false in any letter case, or else a class name and static method
     * name joined at the last dot: com.x.Util.needsOtp loads com.x.Util and calls
     * needsOtp(request). A value without a dot fails in substring, and lookup failures are logged
     * and rethrown for the caller to turn into an error response.
     */
    private static boolean isOTPRequired(String propVal, HttpServletRequest request) throws Exception {
        switch(propVal.toLowerCase()) {
            case "true": return true;
            case "false": return false;
            default: {
                /*
                 * Class Name & Method Name is specified.
                 * Method takes only one argument as HttpServletRequest and return type is boolean.
                 */
                Boolean result = true;
                try {
                    String className = propVal.substring(0, propVal.lastIndexOf("."));
                    String methodName = propVal.substring(propVal.lastIndexOf(".") + 1);
                    Class c = Class.forName(className);
                    Method method = c.getMethod(methodName, HttpServletRequest.class);
                    result = (Boolean)(method.invoke(null, request));
                }
                catch (ClassNotFoundException e) {
                    OpManagerLogger.printLog(1, "OTP Framework :: Class not found : " + e.getMessage());
                    throw e;
                }
                catch (NoSuchMethodException e) {
                    OpManagerLogger.printLog(1, "OTP Framework :: Method not found : " + e.getMessage());
                    throw e;
                }
                catch (Exception e) {
                    throw e;
                }
                return result;
            }
        }
    }
}
