/*
 * Relays API calls from the central server to a named probe and can wait for the probe's answer.
 * processRequest checks the URI and, on RMM central, the endpoint licence limit. It then packs the
 * request's parameters, uploaded files, chosen session attributes and user IDs into a map under a
 * new request ID. With sendNotification, the map is queued in requestMap for that probe, the ID is
 * marked waiting, the probe gets a short notice, and writeResponse polls until addResponseMap has
 * stored an answer for that ID. Without it, the map goes straight to the probe and the caller is
 * told at once to wait. getRequestDetails hands over a probe's queued requests and clears them.
 */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.me.opmanager.server.util.APIContainer;
import com.adventnet.me.opmanager.server.util.ApiOperation;
import com.adventnet.me.opmanager.server.util.GetModuleListener;
import com.adventnet.me.opmanager.server.util.RMMEndpointsUtil;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.server.websocket.NSEndPoint;
import com.calvodex.server.websocket.NSProvider;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCSession;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.json.JSONObject;

public class MSPRequestDispatcher {

    private Set<String> reqTypeList = new HashSet<>();
    private Set<String> addList = new HashSet<>();
    /**
     * The one instance, created lazily by getInstance.
     */
    private static MSPRequestDispatcher disp = null;
    /**
     * Source of request IDs for all probes. incrementAndGet makes the first ID 1, and IDs stay
     * unique across threads.
     */
    private static AtomicLong reqCounter = new AtomicLong(0L);
    /**
     * Requests queued per probe name, each inner map keeping insertion order. Access is guarded by
     * locking on this map, and getRequestDetails takes a probe's whole inner map at once.
     */
    private static HashMap<String, Map<Long, Map>> requestMap = new HashMap<>();
    /**
     * Answers sent back by the probe, keyed by request ID. addResponseMap fills them while the
     * request is in waitingReqIDs, and writeResponse reads and removes them.
     */
    private static Map<Long, String> responseMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Content type of each answer. A value without "json" makes writeResponse send raw bytes
     * instead of the JSON response.
     */
    private static Map<Long, String> contentTypeMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Content-Disposition value of each answer, sent only on the raw-bytes path.
     */
    private static Map<Long, String> resHeaderMap = Collections.synchronizedMap(new HashMap<>());
    /** IDs of the requests whose answer is still awaited; an answer that comes later is dropped. */
    private static Set<Long> waitingReqIDs = Collections.synchronizedSet(new HashSet<>());
    /**
     * Seconds that writeResponse waits (60 for the add-device calls when lower). init can only
     * raise it through the probe.comm.timeout system property.
     */
    private static int timeOut = 30 ;

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.opmanager");

    /**
     * Private, so init runs once, when getInstance first builds the instance.
     */
    private MSPRequestDispatcher() {
        init();
    }

    /**
     * Synchronized, so callers that arrive at the same time on the first call still share a single
     * instance.
     */
    public static synchronized MSPRequestDispatcher getInstance() {
        if (disp == null) {
            disp = new MSPRequestDispatcher();
        }
        return disp;
    }

    /**
     * The property must parse as an int greater than the current value. "45" sets 45 and "20"
     * keeps 30. A value that is not a number has its stack trace printed and is ignored.
     */
    private void init() {
        String probeTimeOut = System.getProperty("probe.comm.timeout");
        try {
            if(probeTimeOut != null && Integer.parseInt(probeTimeOut) > timeOut) {
                timeOut = Integer.parseInt(probeTimeOut);
                LOGGER.log(Level.INFO, "MSPRequestDispatcher.init() :::: timeOut :::: {0}",timeOut);
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * sendNotification picks the mode. When true, the caller's thread waits for the probe's
     * answer. When false, the request is sent and a wait message is returned at once.
     */
    public void processRequest(HttpServletRequest request, HttpServletResponse response, String probeName, boolean sendNotification) {
        // Stays -1 until an ID is assigned. IDs start at 1, so the catch block's removal is then a
        // no-op.
        long regReqID = -1;
        boolean isWebsocketConnected = false;
        try {
            LOGGER.log(Level.INFO, "MSPRequestDispatcher.processRequest() :::: requestURI :::: {0}",request.getRequestURI());
            LOGGER.log(Level.INFO, "MSPRequestDispatcher.processRequest() :::: sendNotification :::: {0}",sendNotification);

            // The URI check runs only on MSP central that is not RMM central.
            if (NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral) {
                ApiOperation operation;
                String uri  = request.getRequestURI();
                APIContainer container = APIContainer.getInstance();
                // For "/client/api/json/v2/discovery/addDevice", group 3 is "/v2", group 4 is
                // "/discovery" and group 5 is "addDevice". Group 3 is null when there is no
                // version.
                Pattern p = Pattern.compile("(/client|/apmplugin)?/api/(json|xml)(/v1|/v2)?(/.*)/([^/]*)");
                Matcher m = p.matcher(uri);
                // Short-circuit evaluation means the operation lookup runs only after the URI has
                // matched.
                if (!m.matches() || (operation = container.getOperation(m.group(4), m.group(5), m.group(3))) == null) {
                    APIError.unKnownURLErr(request, response);
                    return;
                }
                // When the OTP check fails, this method stops and writes nothing more.
                if (!OpManagerAPIServlet.checkAndValidateOTP(operation, request, response)) {
                    return;
                }
            }
            final APIRequestParams params = new APIRequestParams(request, response, "json", request.getParameter("jsoncallback"));
            // Used twice: for the licence check below and for the 60-second minimum wait.
            ArrayList<String> addDeviceAPIList = new ArrayList<>(Arrays.asList("/client/api/json/discovery/addDevice","/client/api/json/discovery/addStorageDevice", "/client/api/json/admin/addIpslaMonitor", "/client/api/json/discovery/addWLCDevice", "/client/api/json/device/getTraceResponse", "client/api/json/ncmconfig/getConfigFileDetails"));
            ArrayList<String> discoveryProfileAPIList = new ArrayList<>(Arrays.asList("/client/api/json/v2/discovery/addDeviceDiscoveryProfile","/client/api/json/v2/discovery/editDeviceDiscoveryProfile"));
            if (NmsUtil.isRMMCentral) {
                boolean managedState = false;
                boolean status = false;
                boolean isAddDeviceApi = false;
                boolean apStart = false;
                String setManagedAPI = "/client/api/json/device/setManaged";
                String updateMonitoringAPI = "/client/api/json/v2/wireless/updateAdvanceMonitoring";
                String enableOrDisableIpslaAPI = "/client/api/json/admin/enableDisableIpslaMonitor";
                // URIs in either list always count as adding endpoints. The three other URIs count
                // only when their parameter asks to manage, enable or start. For example,
                // setManaged with manage=false skips the licence check.
                if(!addDeviceAPIList.contains(request.getRequestURI()) && !discoveryProfileAPIList.contains(request.getRequestURI())) {
                    if(setManagedAPI.equals(request.getRequestURI())) {
                        String manage = request.getParameter("manage");
                        if(manage != null && !manage.trim().equals("")) {
                            // Boolean.valueOf gives true only for "true", ignoring case.
                            managedState = Boolean.valueOf(manage);
                        }
                    }
                    else if(enableOrDisableIpslaAPI.equals(request.getRequestURI())) {
                        // This throws if the operation parameter is absent. The outer catch then
                        // answers with the probe request error.
                        status = request.getParameter("operation").equalsIgnoreCase("enable");
                    }
                    else if(updateMonitoringAPI.equals(request.getRequestURI())){
                        String action = request.getParameter("action");
                        if(action != null  && !action.isEmpty()){
                            apStart= action.equals("start");
                        }

                    }
                }
                else {
                    isAddDeviceApi = true;
                }
                // The licence check runs only for calls that would grow the set of monitored
                // endpoints, and fails with error 5274.
                if ((managedState || status || isAddDeviceApi || apStart) && RMMEndpointsUtil.getInstance().isLicenseLimitReached()) {
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5274, NmsUtil.GetString("webclient.addnode.rmm.error.endpoint.limitreached")));
                    return;
                }
            }
            // The websocket is checked only when an answer is awaited, because only that path
            // sends the notice.
            if (sendNotification) {
                isWebsocketConnected = isWebsocketConnected(probeName);
            }
            LOGGER.log(Level.INFO, "MSPRequestDispatcher.processRequest() :::: isWebsocketConnected :::: {0}",isWebsocketConnected);
            // Each uploaded file is read wholly into memory along with its metadata, so it can
            // travel inside the request map. The wrapper's parameter map is added as well.
            List multiPart = new ArrayList<>();
            boolean isMultipart = ServletFileUpload.isMultipartContent(request);
            Map secParamMap = null;
            if(isMultipart){
                SecurityRequestWrapper secureReq = SecurityRequestWrapper.getInstance(request);
                List<UploadedFileItem> fileItems =  secureReq.getMultipartFiles();
                for(UploadedFileItem item : fileItems){
                    Map files = new HashMap();
                    File file = item.getUploadedFile();
                    byte[] fileContent = Files.readAllBytes(file.toPath());
                    files.put("uploadedFile",fileContent);
                    files.put("fileName",item.getFileName());
                    files.put("fileSize",item.getFileSize());
                    files.put("fieldName",item.getFieldName());
                    files.put("requestContentType",item.getRequestContentType());
                    files.put("detectedContentType",item.getDetectedContentType());
                    files.put("headerFields",item.getHeaderFields());
                    multiPart.add(files);
                }
                secParamMap = secureReq.getParameterMap();
            }
            Map reqMap = new HashMap();
            reqMap.put("url", request.getRequestURI());
            reqMap.put("parameterMap", request.getParameterMap());
            reqMap.put("contextPath", request.getContextPath());
            reqMap.put("requestMethod", request.getMethod());
            reqMap.put("characterEncoding", request.getCharacterEncoding());
            reqMap.put("contentType", request.getContentType());
            reqMap.put("remoteHost", request.getRemoteHost());
            reqMap.put("multiPart", multiPart);
            if (secParamMap != null) {
                reqMap.put("secParameterMap", secParamMap);
            }

            Map<String,String> headerMap = new HashMap<>();
            APIUtil util = APIUtil.getInstance();
            // Both IDs are turned into strings, so a null ID travels as "null".
            Long loginId = (AuthUtil.getUserCredential()).getUserId();
            headerMap.put("userId",util.getUserId() +"");
            headerMap.put("loginId",loginId +"");
            reqMap.put("headerMap",headerMap);

            HttpSession session = request.getSession();
            Enumeration<String> attributes = session.getAttributeNames();
            Map<String,Object> sessionMap = new HashMap<>();
            // Only these five session attributes are copied. isMSPCentralRequest is always added.
            ArrayList<String> sessionAttributesList = new ArrayList<>(Arrays.asList("isAPIClient", "domainName", "userName", "userId", "userType"));
            while (attributes.hasMoreElements()) {
                String nextElement = attributes.nextElement();
                if(sessionAttributesList.contains(nextElement)) {
                    sessionMap.put(nextElement, session.getAttribute(nextElement));
                }
            }
            sessionMap.put("isMSPCentralRequest", "true");
            reqMap.put("sessionMap", sessionMap);
            // The ID is taken only after the whole request map has been built.
            regReqID = reqCounter.incrementAndGet();
            LOGGER.log(Level.INFO, "MSPRequestDispatcher.processRequest() :::: regReqID :::: {0}",regReqID);
            reqMap.put("regReqID", regReqID);

            if (sendNotification) {
                reqMap.put("responseNeeded", "true");
                Map<Long, Map> idMap;
                // Queuing and marking happen under the lock that getRequestDetails also takes. A
                // probe that picks up this request therefore always finds its ID already waiting,
                // so addResponseMap keeps its answer.
                synchronized (requestMap) {
                if (!requestMap.containsKey(probeName)) {
                    idMap = new LinkedHashMap<>();
                    requestMap.put(probeName,idMap);
                } else {
                    idMap = requestMap.get(probeName);
                }
                idMap.put(regReqID, reqMap);
                waitingReqIDs.add(regReqID);
                }
                // The notice carries only content code 23 and the probe name. The request itself
                // stays in requestMap. Message type 532 is used when no websocket session exists.
                Properties prop = new Properties();
                prop.setProperty("content", String.valueOf(23));
                prop.setProperty("clientID", probeName);
                if (isWebsocketConnected) {
                    NSProvider.getInstance().sendMessage(prop);
                }
                else {
                    DataObject sendDo = new DataObject();
                    sendDo.setUserProperties(prop);
                    GetModuleListener.getInstance().sendData("add", sendDo, 532, probeName);
                }
            } else {
                // The full request map is sent with type 530. No ID is marked waiting, so
                // addResponseMap drops any answer that comes back for it.
                GetModuleListener.getInstance().sendData("add", DataObjectUtil.getDataObject(reqMap, true), 530, probeName);
                String jsonString = params.resp.generateResponse(NmsUtil.GetString("webclient.wait.message.for.response"));
                JSONObject obj = new JSONObject(jsonString);
                obj.put("isSuccess", true);
                obj.put("statusMsg", NmsUtil.GetString("webclient.wait.message.for.response"));
                params.resp.sendResponse(response, obj.toString());
            }
            if (sendNotification) {
                // The longer wait is this request's own; the shared timeOut is left as it is.
                int wait = addDeviceAPIList.contains(request.getRequestURI()) && timeOut < 60 ? 60 : timeOut;
                LOGGER.log(Level.INFO, "MSPRequestDispatcher.processRequest() :::: timeOut :::: {0}", wait);
                // For example, addDevice with timeOut 30 waits 60 seconds, and with timeOut 90 it
                // waits 90. Other URIs wait timeOut.
                writeResponse(params, probeName, response, regReqID, wait);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Clears the waiting mark so a late answer is not stored.
            waitingReqIDs.remove(regReqID);
            // An error is sent only if nothing has been written yet. For example, it is not sent
            // after the immediate wait message has gone out.
            if (!response.isCommitted()) {
                APIError.probeRequestFailed(request, response);
            }
        }
    }

    /**
     * Returns the probe's queued requests as an ID-to-map in insertion order, or null when none
     * are queued. Each request is handed over only once.
     */
    public Map getRequestDetails(String probeName) {
        synchronized (requestMap) {
        return (Map) requestMap.remove(probeName);
        }
    }

    public void addResponseMap(Properties userProps,String resValue)
    {
        // A missing or non-numeric regReqID throws NumberFormatException before anything is
        // stored.
        long id = Long.valueOf(userProps.getProperty("regReqID"));
        // Held as one step, so writeResponse never sees the answer without its content type.
        synchronized (responseMap) {
        // Answers for IDs no longer waiting are dropped here: those that timed out, failed, or
        // came from fire-and-forget calls.
        if (!waitingReqIDs.contains(id)) {
            return;
        }
        responseMap.put(id, resValue);
        // A null content type leads writeResponse to the JSON path.
        contentTypeMap.put(id,userProps.getProperty("contentType"));
        if(userProps.getProperty("resHeader") != null) {
            resHeaderMap.put(id, userProps.getProperty("resHeader"));
        }
        }
    }

    /**
     * Blocks the calling thread. wait is in seconds and should come from processRequest's
     * per-request value.
     */
    public void writeResponse(APIRequestParams params, String probeName, HttpServletResponse response, long regReqID, int wait) {
        String result = null;
        try {
            boolean hasData = false;
            int counter = 0;
            // Polls once a second and stops after wait + 1 seconds. With the default of 30, a
            // probe gets about 31 seconds.
            while (!hasData) {
                try {
                    Thread.sleep(1000L);
                    ++counter;
                } catch (Exception e) {
                    // An interrupted sleep does not advance counter, so each interruption adds one
                    // more poll.
                    e.printStackTrace();
                }
                // The answer is checked before the limit, so an answer that arrives in the last
                // second is still served.
                hasData = responseMap.containsKey(regReqID);
                if (counter >= (wait + 1)) {
                    break;
                }
            }
            waitingReqIDs.remove(regReqID);
            LOGGER.log(Level.INFO, "MSPRequestDispatcher.writeResponse() :::: hasData :::: {0}",hasData);
            if (hasData) {
                result = responseMap.remove(regReqID);

                if (contentTypeMap.get(regReqID)!= null && !contentTypeMap.get(regReqID).contains("json")) {
                    LOGGER.log(Level.INFO, "MSPRequestDispatcher.writeResponse() :::: contentType :::: {0}",contentTypeMap.get(regReqID));
                    // getBytes uses the platform default charset. The content length is the byte
                    // count, which can differ from the string length.
                    byte[] bytes = result.getBytes();
                    response.setContentType(contentTypeMap.remove(regReqID));
                    response.setContentLength(bytes.length);
                    if(resHeaderMap.get(regReqID) != null){
                        response.setHeader("Content-Disposition", resHeaderMap.remove(regReqID));
                    }
                    OutputStream outi = response.getOutputStream();
                    outi.write(bytes);
                    // Closing the stream commits the raw answer, and the return skips the JSON
                    // sender.
                    outi.close();
                    return;
                }
                // Clears any leftovers for this ID so the shared maps do not keep entries for
                // answered requests.
                contentTypeMap.remove(regReqID);
                resHeaderMap.remove(regReqID);
                params.resp.sendResponse(response, result);
                return;
            }
            // An answer that came after the last poll is dropped with the request.
            responseMap.remove(regReqID);
            contentTypeMap.remove(regReqID);
            resHeaderMap.remove(regReqID);
            SPPNOCHandler handler = SPPNOCHandler.getInstance();
            SPPNOCSession sppnocsession = handler.getSession(probeName);
            // Reached when the wait times out. The error reports when the probe last contacted the
            // server, or only that the probe is down when no session exists for it.
            String msg = sppnocsession == null ? NmsUtil.GetString("webclient.admin.probe.down") : MessageFormat.format(NmsUtil.GetString("webclient.probe.down"), new Object[]{new Date(sppnocsession.getLastUpdateTime())});
            // Error 9001 carries the probe-down message.
            params.resp.sendResponse(response, params.resp.getErrorResponse(9001, msg));
            return;
        } catch (Exception e) {
            // Errors here are only printed, so the response may be left unwritten.
            e.printStackTrace();
        }
    }
    /**
     * True when NSEndPoint holds a client session under this probe name.
     */
    private boolean isWebsocketConnected(String probeName) {
        if (NSEndPoint.getClientSession(probeName) == null) {
            return false;
        }
        return true;
    }
}
