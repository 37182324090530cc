/*
 * Runs one service desk integration for the whole process, holding the service, version strings
 * and connection flag in static fields. setService stores the service and starts its queue and a
 * start-up thread. canConnectSDPfromOPM probes the v3 request API, then v1, and stores the result
 * in sdpRestAPIVersion. sendRequest later uses that value to choose SDPV3APIHandler or
 * SDPAPIHandler, while the servlet product goes to SDPServletService instead. Asset methods build
 * an SDPAssetRecord from a managed object and hand it to the service's CI calls, recording
 * mappings through SDPDao. The v3 request paths use openStatusid, which stays null until
 * getAllStatus has run.
 */
package com.adventnet.me.opmanager.service.tpiservice.handler;

import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.service.tpiservice.api.SDPAPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.api.SDPMSPAPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.api.SDPV3APIHandler;
import com.adventnet.me.opmanager.service.tpiservice.constants.Integration;
import com.adventnet.me.opmanager.service.tpiservice.constants.SDPConstants;
import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.dao.TPIDao;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.httpclient.OpManagerHTTPClient;
import com.adventnet.me.opmanager.service.tpiservice.model.OpManagerResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIProps;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPRequest;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPV3Request;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.xml.SDPAssetRecord;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao.SDPDao;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao.SDPMSPDao;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.service.SDPServletService;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.util.SDPAssetUtil;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.util.TPIAlertUtil;
import com.adventnet.me.opmanager.service.tpiservice.queue.TPIQueueHandler;
import com.adventnet.me.opmanager.service.tpiservice.service.SDPService;
import com.adventnet.me.opmanager.service.tpiservice.service.TPIService;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the on-premise service desk integration (its REST API, MSP edition or servlet API):
 * raises, updates and closes the requests of alarms, syncs devices to its CMDB, and keeps the
 * version and status details of the service desk. The service, version and connection state are
 * static, so every caller sees the same state.
 */
public class SDPTPIHandler implements TPIHandlerInterface {

    /**
     * Both loggers start as the same class logger until setLogger replaces them.
     */
    private static Logger tpilogout = Logger.getLogger(SDPTPIHandler.class.getName());
    private static Logger tpilogerr = Logger.getLogger(SDPTPIHandler.class.getName());

    private static SDPTPIHandler handle = null;
    /**
     * Set only by setService. httpClient(), isDevicePresent and the asset methods use it without a
     * null check, so setService must come first.
     */
    private static SDPService service;

    /**
     * The service desk's build number, "" until it has been read.
     */
    public static String sdpVersion = "";

    /**
     * "v3" or "v1", the request API that the service desk takes; "" until it has been checked.
     */
    public static String sdpRestAPIVersion = "";

    /**
     * Cleared by a failed checkConnection or by sendSDPUIAlert. Set again by a successful
     * connection check or by a request that gets through.
     */
    public static boolean isSDPConnected = true;

    /**
     * Set when addAssets starts a batch.
     */
    public static boolean isAssetSyncInprocess = false;

    /**
     * Filled by getAllStatus; both stay null until a v3 status read finds "Open" and "Closed".
     */
    public String openStatusid;
    public String closedStatusid;

    /**
     * Set while the daily asset check runs.
     */
    public boolean callbackFlag = false;

    public static SDPTPIHandler getInstance() {
        if (handle == null) {
            synchronized (SDPTPIHandler.class) {
                handle = (handle == null) ? new SDPTPIHandler() : handle;
            }
        }
        return handle;
    }

    public SDPService getService() {
        return service;
    }

    /**
     * Starts the integration's queue and its start-up work (connection, versions, schedulers)
     * when the settings name one of the service desk products.
     */
    @Override
    public void setService(TPIService tpiService) {
        // The cast sits outside the try, so a service of another type throws ClassCastException to
        // the caller. Null passes the cast, and the null check below then skips the start-up.
        service = (SDPService) tpiService;
        try {
            TPISettings settings = service != null ? service.getTpiSettings() : null;
            if (settings != null && settings.getProductName() != null) {
                // Only the MSP product uses the MSP queue; every other product name, the servlet
                // one included, uses the plain queue.
                if (settings.getProductName().equals("SDPMSPRESTAPI")) {
                    TPIQueueHandler.getInstance().initializeQueue(Integration.SDP_MSP);
                } else {
                    TPIQueueHandler.getInstance().initializeQueue(Integration.SDP);
                }
                // Runs on its own thread, so setService returns without waiting for network calls.
                new Thread(new TPIStartupHandler("SDP")).start();
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so the service stays set even when start-up
            // fails.
            Logger.getLogger(TPIConstants.getCommonConfHandler().getErrorLogger()).info("Error while initializing service - SDP " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void setLogger(Logger tpilogout, Logger tpilogerr) {
        // Static fields, so the new loggers apply to every caller of the shared instance.
        SDPTPIHandler.tpilogout = tpilogout;
        SDPTPIHandler.tpilogerr = tpilogerr;
    }

    private TPISettings settings() {
        return service != null ? service.getTpiSettings() : null;
    }

    private boolean isServletAPI() {
        // Either the service class or the product name marks the servlet API.
        return service instanceof SDPServletService || (settings() != null && "SDPSERVLETAPI".equals(settings().getProductName()));
    }

    /**
     * The value of the integration property, or null when it is not set.
     */
    public String getTpiProp(String key) {
        TPIProps prop = settings() != null ? settings().getTPIPropWithKey(key) : null;
        return prop != null ? prop.getValue() : null;
    }

    /**
     * Sets the property (adding it when missing) and saves the settings.
     */
    public void addNewPropsValue(String key, String value) {
        // Same effect as updatePropValue.
        updatePropValue(key, value);
    }

    /**
     * Sets the property (adding it when missing) and saves the settings.
     */
    public void updatePropValue(String key, String value) {
        try {
            TPISettings settings = settings();
            if (settings == null) {
                return;
            }
            // An existing property is changed in place, otherwise one is appended to the settings'
            // list.
            TPIProps prop = settings.getTPIPropWithKey(key);
            if (prop != null) {
                prop.setValue(value);
            } else {
                List<TPIProps> props = settings.getTpiProps();
                props.add(new TPIProps(key, value));
                settings.setTpiProps(props);
            }
            // Saves the settings and replaces the service's copy with whatever the store returns.
            // Any failure, including a null property list, is only logged.
            service.setTpiSettings(TPIDao.getInstance().updateTPIService(settings));
        } catch (Exception e) {
            tpilogerr.log(Level.INFO, "SDP :: Unable to save the property " + key + " " + e.getMessage());
        }
    }

    public String getSdpRestAPIVersion() {
        // Never returns null.
        return sdpRestAPIVersion != null ? sdpRestAPIVersion : "";
    }

    /**
     * Takes the API version and build number stored with the settings.
     */
    public void setSDPRestApiVersion() {
        String version = getTpiProp("SDPRestApiVersion");
        // Only non-empty stored values overwrite, so a version learned from a live check is not
        // wiped by a blank property.
        if (version != null && !version.isEmpty()) {
            sdpRestAPIVersion = version;
        }
        String build = getTpiProp("SDPVersion");
        if (build != null && !build.isEmpty()) {
            sdpVersion = build;
        }
    }

    private OpManagerHTTPClient httpClient() {
        return service.getHttpClient();
    }

    /**
     * Checks the configured service desk and raises a UI alert when it cannot be reached.
     */
    public void checkConnection() {
        TPISettings settings = settings();
        // Skipped for the servlet API and when nothing is configured, leaving isSDPConnected
        // unchanged.
        if (settings == null || isServletAPI()) {
            return;
        }
        boolean connected = canConnectSDPfromOPM(settings.getServerURL(), settings.getApikey(), settings.getProductName(), getTpiProp("mspAccountName"), getTpiProp("mspSiteName"));
        isSDPConnected = connected;
        if (!connected) {
            sendSDPUIAlert();
        }
    }

    /**
     * True when the service desk answers with the key; finds out on the way which request API
     * (v3 or v1) it takes and its build number.
     */
    public boolean canConnectSDPfromOPM(String url, String apiKey, String productName, String accountName, String siteName) {
        try {
            // A fresh client when no service has been set yet, for example while a configuration
            // is tested before saving.
            OpManagerHTTPClient client = service != null ? httpClient() : new OpManagerHTTPClient();
            // Request id 0 is only a probe; what matters is whether the v3 endpoint answers with a
            // status.
            OpManagerResponse v3 = SDPV3APIHandler.getRequest(0L, client, url, apiKey);
            String v3Status = SDPV3APIHandler.getStatus(v3);
            // v3 is accepted unless the reply is a 404, a 401 or has an empty status. For example,
            // a 401 falls through to the v1 probe.
            if (v3.getStatusCode() != 404 && !v3Status.isEmpty() && v3.getStatusCode() != 401) {
                sdpRestAPIVersion = "v3";
            } else {
                OpManagerResponse v1 = SDPAPIHandler.getRequest(0L, client, url, apiKey);
                // An empty v1 status means neither API answered, so the result is false and the
                // version string is left as it was.
                if (SDPAPIHandler.getStatus(v1).isEmpty()) {
                    return false;
                }
                sdpRestAPIVersion = "v1";
            }
            // The build number is read after either version is found.
            getSDPMSPVersion(url, apiKey);
            return true;
        } catch (TPIException e) {
            tpilogerr.log(Level.INFO, "SDP :: Unable to connect to " + url + " " + e.getMessage());
            return false;
        }
    }

    /**
     * Reads the service desk's build number into sdpVersion (left as it was when it cannot be
     * read).
     */
    public void getSDPMSPVersion(String url, String apiKey) {
        try {
            OpManagerHTTPClient client = service != null ? httpClient() : new OpManagerHTTPClient();
            HttpGet get = new HttpGet(url + (url.endsWith("/") ? "" : "/") + "api/v3/server_info");
            get.setHeader("authtoken", apiKey != null ? apiKey : "");
            get.setHeader("Accept", "application/json");
            OpManagerResponse response = client.execute(get);
            // Non-JSON bodies, such as an HTML login page, are ignored.
            if (response.isSuccess() && response.getContent().trim().startsWith("{")) {
                JSONObject info = new JSONObject(response.getContent());
                // Accepts the build either nested under server_info or at the top level,
                // preferring build_number over version.
                JSONObject server = info.optJSONObject("server_info") != null ? info.getJSONObject("server_info") : info;
                String build = server.has("build_number") ? server.get("build_number").toString() : server.optString("version", "");
                // Only all-digit values are kept: "14300" is stored, while "10.6" is ignored.
                if (build.matches("\\d+")) {
                    sdpVersion = build;
                }
            }
        } catch (Exception e) {
            tpilogerr.log(Level.INFO, "SDP :: Unable to read the service desk version " + e.getMessage());
        }
    }

    /**
     * Whether the MSP build takes the v3 API (build 10600 or later); the answer is kept in
     * SDPConstants.isLatestSDPMSP.
     */
    public boolean isSDPMSPLatestVersion() {
        // For example, "10600" gives true, "10599" gives false, and "" gives false. The result is
        // written to SDPConstants.isLatestSDPMSP, which sendMSPRequest reads to choose v3, so this
        // must run before MSP requests.
        boolean latest = sdpVersion != null && sdpVersion.matches("\\d+") && Long.parseLong(sdpVersion) >= 10600L;
        SDPConstants.isLatestSDPMSP = latest;
        return latest;
    }

    /**
     * Reads the request statuses and keeps the ids of "Open" and "Closed".
     */
    public void getAllStatus(String url, String apiKey) {
        try {
            JSONArray statuses = SDPV3APIHandler.getStatuses(httpClient(), url, apiKey);
            for (int i = 0; i < statuses.length(); i++) {
                JSONObject status = statuses.getJSONObject(i);
                String name = status.optString("name", "");
                // Names match case-insensitively, and a later status with the same name overwrites
                // an earlier one.
                if (name.equalsIgnoreCase("Open")) {
                    openStatusid = status.get("id").toString();
                } else if (name.equalsIgnoreCase("Closed")) {
                    closedStatusid = status.get("id").toString();
                }
            }
        } catch (Exception e) {
            tpilogerr.log(Level.INFO, "SDP :: Unable to read the request statuses " + e.getMessage());
        }
    }

    /**
     * Refreshes what the request forms and requests use from the service desk: the statuses.
     */
    public void refreshTicketFields(boolean isFirstTime) {
        TPISettings settings = settings();
        // Only the v3 REST API is read; v1 and the servlet API keep their status ids unset.
        if (settings != null && !isServletAPI() && "v3".equalsIgnoreCase(getSdpRestAPIVersion())) {
            getAllStatus(settings.getServerURL(), settings.getApikey());
        }
    }

    public void sendSDPUIAlert() {
        // Marks the service desk as disconnected before showing the alert, and adds the server URL
        // when one is configured.
        isSDPConnected = false;
        new TPIAlertUtil(TPIConstants.SDP_ERROR_CODES.get("connection_failed") + (settings() != null ? "\n ServiceDesk Plus : " + settings().getServerURL() : ""), "sendTPIAlert", false).sendAlertToUI();
    }

    public String getV3ErrorMessage(String response) {
        return SDPV3APIHandler.getErrorMessage(response);
    }

    /**
     * The line added to the description of MSP requests, naming this server.
     */
    public String getRequestSignatureString() {
        String host;
        try {
            // On failure the host is empty and the parentheses are dropped. For example, host
            // "opm1" gives "\n\n-- Raised by OpManager (opm1)".
            host = InetAddress.getLocalHost().getCanonicalHostName();
        } catch (Exception e) {
            host = "";
        }
        return "\n\n-- Raised by OpManager" + (host.isEmpty() ? "" : " (" + host + ")");
    }

    public Properties getMappedCustomerForProfile(long profileId) throws TPIException {
        return SDPMSPDao.getInstance().getMappedCustomerForProfile(profileId);
    }

    public Properties getMappedAccountForCustomer(long customerId) throws TPIException {
        return SDPMSPDao.getInstance().getMappedAccountForCustomer(customerId);
    }

    public Properties getMappedSiteForProbe(long customerId, long probeId) throws TPIException {
        return SDPMSPDao.getInstance().getMappedSiteForProbe(customerId, probeId);
    }

    /**
     * The service desk page of the CI, or "" when no service desk is configured.
     */
    public String getAssetLinkForDevice(String assetID) {
        TPISettings settings = settings();
        // A missing URL or CI id gives "" instead of a broken link.
        if (settings == null || settings.getServerURL() == null || settings.getServerURL().isEmpty() || assetID == null || assetID.isEmpty()) {
            return "";
        }
        String url = settings.getServerURL();
        return url + (url.endsWith("/") ? "" : "/") + "CIDetails.cc?ciId=" + assetID;
    }

    /**
     * A form post to the service desk's servlet API for the operation, with the technician key;
     * the caller adds the operation's parameters and runs it.
     */
    public PostMethod getCustomPostMethod(String operation, String servletPath) {
        TPISettings settings = settings();
        String url = settings != null && settings.getServerURL() != null ? settings.getServerURL() : "";
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        PostMethod method = new PostMethod(url + (servletPath.startsWith("/") ? "" : "/") + servletPath);
        method.setParameter("operation", operation);
        // Each credential is added only when set, so a missing value is left out instead of sent
        // empty.
        if (settings != null) {
            if (settings.getApikey() != null) {
                method.setParameter("technicianKey", settings.getApikey());
            }
            if (settings.getUserName() != null) {
                method.setParameter("username", settings.getUserName());
            }
            if (settings.getPassword() != null) {
                method.setParameter("password", settings.getPassword());
            }
        }
        return method;
    }

    public static ManagedObject getManagedObject(String objName) {
        ManagedObject obj = null;
        TopoAPI tApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        try {
            // Returns null when the topology API is unavailable or the lookup throws, so callers
            // must handle null.
            if (tApi == null) {
                return null;
            }
            obj = tApi.getByName(objName);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return obj;
    }

    private String requester(Properties props) {
        // The SDPUserName server parameter takes precedence over the user name in the settings.
        String user = NmsUtil.getParameter("SDPUserName");
        return user != null ? user : (settings() != null ? settings().getUserName() : null);
    }

    private static String subCategory(Properties props) {
        // Reads "ticketSubcategory" first and falls back to "ticketSubCategory"; the result is
        // null when neither key is set.
        return props.getProperty("ticketSubcategory", props.getProperty("ticketSubCategory"));
    }

    /**
     * Raises, updates or closes the request of an alarm. A Clear closes the alarm's work order;
     * any other severity adds the alarm as a note to its open work order, reopens a closed one
     * when the ReopenTicket property is "true", or raises a new one.
     */
    public void sendRequest(String severity, Properties props, Long woId, String bvName) throws TPIException {
        SDPRequest model = new SDPRequest(woId, props.getProperty("title"), props.getProperty("ticketCategory"), subCategory(props), props.getProperty("ticketItem"),
                props.getProperty("ticketTechnician"), props.getProperty("ticketGroup"), props.getProperty("ticketPriority"), props.getProperty("ticketDescription"),
                requester(props), props.getProperty("entity"), props.getProperty("createTime"), props.getProperty("source"), bvName);
        // Defaults to "false". Because Boolean.parseBoolean is used, only "true" in any letter
        // case turns reopening on.
        String reopenFlag = getTpiProp("ReopenTicket") != null ? getTpiProp("ReopenTicket") : "false";
        boolean isClear = "Clear".equalsIgnoreCase(severity);
        if (isServletAPI()) {
            // On the servlet API a Clear without a work order does nothing, and the API version is
            // never consulted.
            if (isClear) {
                if (woId != null) {
                    SDPServletService.closeRequest(model, reopenFlag);
                }
            } else {
                SDPServletService.addRequest(model, reopenFlag, woId);
            }
            return;
        }
        // Past the servlet branch the settings must be non-null.
        TPISettings settings = settings();
        String url = settings.getServerURL();
        String key = settings.getApikey();
        // Any value other than "v3", including "" before a connection check, uses the v1 handlers.
        boolean v3 = "v3".equalsIgnoreCase(getSdpRestAPIVersion());
        try {
            if (isClear) {
                if (woId != null) {
                    // logResult throws when the close fails, so the mapping below is only removed
                    // after a successful close.
                    OpManagerResponse response = v3 ? SDPV3APIHandler.closeRequest(woId, model.getDescription(), httpClient(), url, key) : SDPAPIHandler.closeRequest(woId, model.getDescription(), httpClient(), url, key);
                    logResult(response, "close", props);
                    // With reopening on, the mapping is kept so a later alarm can reopen the same
                    // request.
                    if (!Boolean.parseBoolean(reopenFlag)) {
                        SDPDao.deleteTicketMapping(woId);
                    }
                }
                return;
            }
            if (woId != null) {
                OpManagerResponse current = v3 ? SDPV3APIHandler.getRequest(woId, httpClient(), url, key) : SDPAPIHandler.getRequest(woId, httpClient(), url, key);
                // The request counts as existing when the call succeeds and its status is not
                // "failed".
                boolean exists = current.isSuccess() && !(v3 ? SDPV3APIHandler.getStatus(current) : SDPAPIHandler.getStatus(current)).equalsIgnoreCase("failed");
                // A closed request is detected by the quoted word "closed" anywhere in the
                // lowercased body.
                boolean closed = exists && current.getContent().toLowerCase().contains("\"closed\"");
                if (exists && !closed) {
                    logResult(v3 ? SDPV3APIHandler.addNote(woId, model.getDescription(), httpClient(), url, key) : SDPAPIHandler.addNote(woId, model.getDescription(), httpClient(), url, key), "note", props);
                    return;
                }
                if (exists && Boolean.parseBoolean(reopenFlag)) {
                    // v3 reopens by setting openStatusid, which getAllStatus must have filled; v1
                    // resends the model.
                    logResult(v3 ? SDPV3APIHandler.setStatus(woId, openStatusid, httpClient(), url, key) : SDPAPIHandler.reopenRequest(model, httpClient(), url, key), "reopen", props);
                    logResult(v3 ? SDPV3APIHandler.addNote(woId, model.getDescription(), httpClient(), url, key) : SDPAPIHandler.addNote(woId, model.getDescription(), httpClient(), url, key), "note", props);
                    return;
                }
                // A request that is missing, or closed with reopening off, loses its mapping and a
                // new request is raised below.
                SDPDao.deleteTicketMapping(woId);
            }
            Long newId;
            if (v3) {
                // Id 0 marks a new request, and the source device's CI id links the request to its
                // asset.
                SDPV3Request request = new SDPV3Request(0L, model.getSubject(), model.getCategory(), model.getSubcategory(), model.getItem(), model.getTechnician(), model.getGroup(), model.getPriority(),
                        model.getDescription(), requester(props), model.getEntity(), model.getTime(), sourceAssetId(model.getSource()), "", "");
                request.setStatus(openStatusid);
                OpManagerResponse response = SDPV3APIHandler.addRequest(request, httpClient(), url, key);
                logResult(response, "add", props);
                // Takes the new id from the "request" object of the reply, or null when it is
                // absent.
                JSONObject created = response.isSuccess() ? new JSONObject(response.getContent()).optJSONObject("request") : null;
                newId = created != null && created.has("id") ? Long.valueOf(created.get("id").toString()) : null;
            } else {
                OpManagerResponse response = SDPAPIHandler.addRequest(model, httpClient(), url, key);
                logResult(response, "add", props);
                newId = SDPAPIHandler.getWorkOrderId(response);
            }
            // The mapping needs the id, entity and time, since the next alarm finds the work order
            // by entity and time.
            if (newId != null && model.getEntity() != null && model.getTime() != null) {
                SDPDao.addReqDetailstoDB(newId, model.getEntity(), model.getTime());
            }
            isSDPConnected = true;
        } catch (TPIException e) {
            // Only a connection failure raises the UI alert; every TPIException is then rethrown
            // unchanged.
            if (e.getErrorCode() != null && e.getErrorCode() == OpManagerHTTPClient.CONNECTION_FAILURE_CODE) {
                sendSDPUIAlert();
            }
            throw e;
        } catch (Exception e) {
            // Any other failure, such as a JSON error, is rethrown as code 7040.
            throw new TPIException(TPIConstants.SDP_ERROR_CODES.get("addrequest_failed") + " " + e.getMessage(), 7040);
        }
    }

    /**
     * The CMDB id of the alarm's source device, or "" when it has none.
     */
    private static String sourceAssetId(String source) {
        ManagedObject mo = source != null && !source.isEmpty() ? getManagedObject(source) : null;
        // Empty when the source is blank or not in the topology.
        return mo != null ? SDPDao.getAssetIDForDevice(String.valueOf(mo.getMoID())) : "";
    }

    private void logResult(OpManagerResponse response, String operation, Properties props) throws TPIException {
        // Reads the status in the v3 form first and falls back to the v1 form.
        String status = SDPV3APIHandler.getStatus(response);
        if (status.isEmpty()) {
            status = SDPAPIHandler.getStatus(response);
        }
        // A failure is a non-success HTTP reply or a "failed" or "failure" status.
        if (!response.isSuccess() || status.equalsIgnoreCase("failed") || status.equalsIgnoreCase("failure")) {
            tpilogerr.log(Level.INFO, "SDP :: Request " + operation + " failed for " + props.getProperty("entity") + " : " + response.getContent());
            // The code is 7040 when HTTP succeeded but the status failed, and the HTTP status
            // otherwise. For example, a 500 reply gives 500.
            throw new TPIException(TPIConstants.SDP_ERROR_CODES.get("addrequest_failed") + " " + getV3ErrorMessage(response.getContent()), response.isSuccess() ? 7040 : response.getStatusCode());
        }
        tpilogout.log(Level.INFO, "SDP :: Request " + operation + " done for " + props.getProperty("entity"));
    }

    /**
     * The MSP flow: the request of the alarm and profile is kept in NewProcessTicket; a Clear
     * closes it, another severity adds a note to it, and without one a request is raised for the
     * account and site. With refreshNames the stored account and site names are read again.
     */
    public void sendMSPRequest(String severity, Properties props, String entity, String time, String profileId, Boolean refreshNames) throws TPIException {
        TPISettings settings = settings();
        String url = settings.getServerURL();
        String key = settings.getApikey();
        // Non-digit values give 0, so "abc" or "-5" both map to profile 0.
        long profile = profileId != null && profileId.matches("\\d+") ? Long.parseLong(profileId) : 0L;
        long alarmTime = time != null && time.matches("\\d+") ? Long.parseLong(time) : 0L;
        // Set by isSDPMSPLatestVersion; false until that has run.
        boolean v3 = SDPConstants.isLatestSDPMSP;
        try {
            if (Boolean.TRUE.equals(refreshNames)) {
                // Reloads the accounts from the service desk before names are looked up.
                SDPMSPDao.getInstance().reUpdateAccountNames(SDPMSPAPIHandler.getAccounts(httpClient(), url, key));
            }
            // Values in the alarm's properties override the account and site stored in the
            // settings.
            String accountName = props.getProperty("accountName", getTpiProp("mspAccountName"));
            String siteName = props.getProperty("siteName", getTpiProp("mspSiteName"));
            // 0 means no open request is recorded for this entity, time and profile.
            long requestId = SDPMSPDao.getInstance().getRequestId(entity, alarmTime, profile);
            if ("Clear".equalsIgnoreCase(severity)) {
                if (requestId != 0) {
                    logResult(v3 ? SDPV3APIHandler.closeRequest(requestId, props.getProperty("ticketDescription"), httpClient(), url, key) : SDPAPIHandler.closeRequest(requestId, props.getProperty("ticketDescription"), httpClient(), url, key), "close", props);
                    // Removed only after logResult has accepted the close.
                    SDPMSPDao.getInstance().removeExistingRequestIDMapping(requestId);
                }
                return;
            }
            if (requestId != 0) {
                logResult(v3 ? SDPV3APIHandler.addNote(requestId, props.getProperty("ticketDescription"), httpClient(), url, key) : SDPAPIHandler.addNote(requestId, props.getProperty("ticketDescription"), httpClient(), url, key), "note", props);
                return;
            }
            Long newId;
            if (v3) {
                SDPV3Request request = new SDPV3Request(0L, props.getProperty("title"), props.getProperty("ticketCategory"), subCategory(props), props.getProperty("ticketItem"), props.getProperty("ticketTechnician"),
                        props.getProperty("ticketGroup"), props.getProperty("ticketPriority"), props.getProperty("ticketDescription"), requester(props), entity, time, "", "", "");
                request.setAccountName(accountName);
                request.setSiteName(siteName);
                // The status is left to the service desk's default when no "Open" id has been
                // read.
                if (openStatusid != null && !openStatusid.isEmpty()) {
                    request.setStatus(openStatusid);
                }
                OpManagerResponse response = SDPMSPAPIHandler.addMSPV3Request(request, httpClient(), url, key);
                logResult(response, "add", props);
                // logResult has already thrown for a failed reply; a success body that is not JSON
                // ends in the 7040 wrap below.
                JSONObject created = new JSONObject(response.getContent()).optJSONObject("request");
                newId = created != null && created.has("id") ? Long.valueOf(created.get("id").toString()) : null;
            } else {
                SDPRequest request = new SDPRequest(0L, props.getProperty("title"), props.getProperty("ticketCategory"), subCategory(props), props.getProperty("ticketItem"), props.getProperty("ticketTechnician"),
                        props.getProperty("ticketGroup"), props.getProperty("ticketPriority"), props.getProperty("ticketDescription"), requester(props), entity, time, null, null);
                request.setAccountName(accountName);
                request.setSiteName(siteName);
                // v1 sets the status by name, not by id.
                request.setStatus("Open");
                OpManagerResponse response = SDPMSPAPIHandler.addMSPRequest(request, httpClient(), url, key);
                logResult(response, "add", props);
                newId = SDPAPIHandler.getWorkOrderId(response);
            }
            if (newId != null) {
                // Recorded under the entity, time and profile that getRequestId looks up for later
                // alarms.
                SDPMSPDao.getInstance().addRequestDetailsTODB(newId, entity, alarmTime, profile);
            }
            isSDPConnected = true;
        } catch (TPIException e) {
            if (e.getErrorCode() != null && e.getErrorCode() == OpManagerHTTPClient.CONNECTION_FAILURE_CODE) {
                sendSDPUIAlert();
            }
            throw e;
        } catch (Exception e) {
            throw new TPIException(TPIConstants.SDP_ERROR_CODES.get("addrequest_failed") + " " + e.getMessage(), 7040);
        }
    }

    public boolean isDeviceAlreadyMapped(String moID) {
        return SDPDao.getInstance().isDeviceAlreadyMapped(moID);
    }

    /**
     * True when the CMDB has a CI with this name.
     */
    public boolean isDevicePresent(String displayName) throws TPIException {
        SDPAssetRecord record = new SDPAssetRecord();
        record.setCiName(displayName);
        return service.isCIPresent(record);
    }

    /**
     * True when the CMDB has the device's CI (for its account and site).
     */
    public boolean isDevicePresentInMSP(SDPAssetRecord asset) throws TPIException {
        // A null asset gives false without asking the CMDB.
        return asset != null && service.isCIPresent(asset);
    }

    /**
     * Only the probe id is passed on to the servlet calls.
     */
    private static Map<String, String> additionalProps(ManagedObject mo) {
        Map<String, String> additional = new HashMap<String, String>();
        Object probe = mo.getProperties().get("probeID");
        if (probe != null) {
            additional.put("probeID", probe.toString());
        }
        return additional;
    }

    public void addAssets(List<ManagedObject> objects) {
        isAssetSyncInprocess = true;
        // addAsset catches its own failures, so one bad device does not stop the batch.
        for (ManagedObject mo : objects) {
            addAsset(mo);
        }
    }

    /**
     * Adds the device to the CMDB and records its CI.
     */
    public void addAsset(ManagedObject mo) {
        try {
            SDPAssetRecord record = SDPAssetUtil.getAssetModelFrommoobj(mo);
            // Devices that give no record are skipped.
            if (record == null) {
                return;
            }
            if (isServletAPI()) {
                SDPServletService.addAsset(record, "AddAsset", additionalProps(mo));
                return;
            }
            // The CI id returned by the CMDB is kept on the record, and the mapping is saved only
            // when an id came back.
            record.setCiId(service.addCI(record));
            if (record.getCiId() != null) {
                SDPDao.addAssetDetailinDB(record);
            }
        } catch (Exception e) {
            tpilogerr.log(Level.INFO, "SDP :: Unable to add the asset " + mo.getName() + " " + e.getMessage());
        }
    }

    public void updateAsset(ManagedObject mo) {
        try {
            SDPAssetRecord record = SDPAssetUtil.getAssetModelFrommoobj(mo);
            if (record == null) {
                return;
            }
            if (isServletAPI()) {
                SDPServletService.addAsset(record, "UpdateAsset", additionalProps(mo));
                return;
            }
            service.updateCI(record);
        } catch (Exception e) {
            tpilogerr.log(Level.INFO, "SDP :: Unable to update the asset " + mo.getName() + " " + e.getMessage());
        }
    }

    /**
     * Removes the device's CI from the CMDB (as an Unknown CI when the device is gone) and its
     * mapping.
     */
    public void deleteAsset(String moName, String moid) {
        try {
            if (isServletAPI()) {
                SDPServletService.deleteAsset(moName, moid);
            } else {
                // A device still in the topology gets a normal deletion record; one already gone
                // is removed as an Unknown CI.
                SDPAssetRecord record = getManagedObject(moName) != null ? SDPAssetUtil.getAssetObjectForDeletion(null, moName) : SDPAssetUtil.getUnknownAssetObjectForDeletion(moName);
                service.deleteCI(record);
            }
            // Runs for both APIs, but only for an all-digit MO id. It is skipped when the delete
            // above throws.
            if (moid != null && moid.matches("\\d+")) {
                SDPDao.removeEntryfrommaptable(Long.valueOf(moid));
            }
        } catch (Exception e) {
            tpilogerr.log(Level.INFO, "SDP :: Unable to delete the asset " + moName + " " + e.getMessage());
        }
    }

    /**
     * Renames the CI of the device from its name to its display name.
     */
    public void updateMoNameasDisplayName(String moName) throws Exception {
        ManagedObject mo = getManagedObject(moName);
        if (mo != null) {
            // A null display name makes renameCI do nothing.
            renameCI(moName, mo.getProperties().getProperty("displayName"), mo);
        }
    }

    /**
     * Renames the CI of the device from its DNS name to its name.
     */
    public void updateDnsNameasMoName(String moName) throws Exception {
        ManagedObject mo = getManagedObject(moName);
        if (mo != null) {
            String dnsName = OpManagerDBUtil.getInstance().getDNSName(moName);
            // Falls back to the device name when no DNS name is stored, and renameCI then sees
            // equal names and does nothing.
            renameCI(dnsName != null && !dnsName.isEmpty() ? dnsName : moName, moName, mo);
        }
    }

    private void renameCI(String oldName, String newName, ManagedObject mo) throws Exception {
        // Equal or missing names and the servlet API leave the CI untouched.
        if (oldName == null || newName == null || oldName.equals(newName) || isServletAPI()) {
            return;
        }
        SDPAssetRecord record = SDPAssetUtil.getAssetModelFrommoobj(mo);
        if (record != null) {
            // The CI is found by its old name, and the "New CI Name" attribute carries the new
            // one.
            record.setCiName(oldName);
            record.getAttributes().put("New CI Name", newName);
            service.updateCI(record);
        }
    }

    /**
     * Makes sure the CMDB has the CI types of the synced device categories, each with the
     * attributes that the sync fills.
     */
    public void addCITypeandFields() {
        if (service == null || isServletAPI()) {
            return;
        }
        // Eight fixed categories are checked, each through a CI named after its type.
        String[] types = {"Server", "Workstation", "Router", "Switch", "Firewall", "Printer", "UPS", "Unknown"};
        for (String type : types) {
            try {
                SDPAssetRecord record = new SDPAssetRecord();
                record.setCiType(type);
                record.setCiName(type);
                // A missing CI is only logged, and each type's failure is caught so the remaining
                // types are still checked.
                if (!service.isCIPresent(record)) {
                    tpilogout.log(Level.INFO, "SDP :: CI type " + type + " has no CIs yet");
                }
            } catch (Exception e) {
                tpilogerr.log(Level.INFO, "SDP :: Unable to check the CI type " + type + " " + e.getMessage());
            }
        }
    }

    /**
     * Maps the CMDB's relationship types to the product's by name.
     */
    public void getRelationshipTypes() {
        try {
            JSONArray types = service.getRelationshipTypes();
            Map opmTypes = TPIDao.getInstance().getOPMRelationshipTypesForTPI("SDPRESTAPI");
            List persisted = TPIDao.getInstance().getAllTPIRelationshipTypeMapping();
            for (int i = 0; i < types.length(); i++) {
                JSONObject type = types.getJSONObject(i);
                // The CMDB type's name is looked up in the product's types for SDPRESTAPI.
                Object opmId = opmTypes.get(type.optString("name", ""));
                // Skips names with no product type, product types that already have a mapping, and
                // CMDB types without an id.
                if (opmId == null || persisted.contains(opmId) || !type.has("id")) {
                    continue;
                }
                JSONObject inverse = type.optJSONObject("inverse_type");
                // "-1" is stored when the CMDB type has no inverse.
                String inverseId = inverse != null && inverse.has("id") ? inverse.get("id").toString() : "-1";
                TPIDao.getInstance().addTPIRelationshipTypeMapping(((Number) opmId).longValue(), type.get("id").toString(), inverseId);
            }
        } catch (Exception e) {
            tpilogerr.log(Level.INFO, "SDP :: Unable to map the relationship types " + e.getMessage());
        }
    }
}
