/*
 * Receives API requests relayed through the NOC communication framework as DataObjects and runs
 * each one through MspAPIServlet. A request is a map of URL, parameters, headers, session and body
 * details; processRequest rebuilds it as an MSPRequestWrapper and pairs it with an
 * MSPResponseWrapper that buffers the output. Before the servlet runs, the API key and any secure
 * parameters are merged into the parameter map, and per-thread user properties are installed
 * through APIThreadLocal. When the sender asks for a reply, the captured body and selected headers
 * are sent back to the originating region. The processor is a singleton: construction registers it
 * as the listener for module 23, and shutDown deregisters it and drops the instance.
 */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.iam.security.MSPSecurityUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.nms.util.PureUtils;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPRequestProcessor implements ModuleListener
{
    private static boolean isRegistered = false;
    /**
     * Single shared instance; shutDown sets it back to null, so the next getInstance builds and
     * registers a new processor.
     */
    private static MSPRequestProcessor util = null;
    private static final Logger LOGGER = Logger.getLogger("com.adventnet.opmanager");
    /**
     * Used for two lookups: "userIdcache" keyed by login ID and "apicache" keyed by API key.
     */
    private ITOMCacheUtil cacheUtil = ITOMCacheUtil.getInstance();

    /**
     * Synchronized so that concurrent first calls create only one processor, and therefore
     * register only one listener.
     */
    public static synchronized MSPRequestProcessor getInstance()
    {
        if (util == null)
        {
            util = new MSPRequestProcessor();
        }
        return util;
    }

    private MSPRequestProcessor()
    {
        this.registerNotification();
    }

    /**
     * Registers under module ID 23, the value getModuleID reports; a failure is printed and the
     * processor is still constructed, just without registration.
     */
    private void registerNotification()
    {
        if (!isRegistered)
        {
            try
            {
                NOCServerCommAPI.getInstance().registerForNotification(23, this);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getModuleID()
    {
        return 23;
    }

    /**
     * Deregisters module 23 from SPPNOCHandler and clears the singleton; any later getInstance
     * call constructs and registers a new processor.
     */
    public void shutDown()
    {
        SPPNOCHandler.getInstance().deRegister(23);
        isRegistered = false;
        util = null;
    }

    /**
     * The message must be a decimal integer string, and it serves as both payload and transfer ID:
     * "42" is sent with transfer ID 42. A null message is ignored, and a non-numeric one raises
     * NumberFormatException, which is printed.
     */
    public void getRequestDetailsFromCS(String msg)
    {
        try
        {
            if(msg == null)
            {
                return;
            }

            int dataTransferID = Integer.parseInt(msg);
            DataObject sendDo = new DataObject();
            sendDo.setObjectData(msg);
            sendDo.setRegionID(NOCServerCommAPI.getInstance().getRegionID());
            NOCServerCommAPI.getInstance().sendData(sendDo, dataTransferID, 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Expects the payload to be a map of Long keys to request maps and handles each value in key
     * iteration order, which is insertion order for a LinkedHashMap. Because processRequest
     * catches its own exceptions, one failing request does not stop the rest.
     */
    public void setRequest(DataObject dataObject)
    {
        Map req = null;
        try
        {
            Map<Long, Map> data= null;
            if(dataObject.getObjectData() instanceof LinkedHashMap)
            {
                data = (LinkedHashMap)dataObject.getObjectData();
            }
            else if(dataObject.getObjectData() instanceof HashMap){
                data = (HashMap)dataObject.getObjectData();
            }
            Iterator<Long> itr = data.keySet().iterator();
            while(itr.hasNext()){
                req = data.get(itr.next());
                processRequest(dataObject, req);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Single-request form, in which the payload itself is the request map.
     */
    public void processRequest(DataObject dataObject)
    {
        Map data = (HashMap)dataObject.getObjectData();
        processRequest(dataObject, data);
    }

    /**
     * The request map must contain headerMap, parameterMap (mutable) and contextPath; if any is
     * missing, the resulting exception is printed and no reply is sent.
     */
    public void processRequest(DataObject dataObject,Map req){
        try
        {
            String url = (String)req.get("url");
            LOGGER.log(Level.INFO, "MSPRequestProcessor.processRequest() :::: requestURI :::: {0}",new Object[] {url});
            String contextPath = (String)req.get("contextPath");
            String characterEncoding = (String)req.get("characterEncoding");
            Map parameterMap = (Map)req.get("parameterMap");
            Map headerMap = (Map)req.get("headerMap");
            Map sessionMap = (Map)req.get("sessionMap");
            String requestMethod = (String)req.get("requestMethod");

            boolean needResponse = false;
            // A reply is sent only when responseNeeded is the String "true"; an absent or
            // different value means no reply.
            if(req.get("responseNeeded") != null){
                needResponse = "true".equals((String)req.get("responseNeeded"));
            }
            // Defaults to -1 and must be a Long when present; the value is returned in the reply's
            // properties.
            long regReqID = -1;
            if(req.get("regReqID")!=null){
                regReqID = (Long)req.get("regReqID");}
            LOGGER.log(Level.INFO, "MSPRequestProcessor.processRequest() :::: regReqID :::: {0}",new Object[] {regReqID});
            String contentType = (String)req.get("contentType");
            String remoteHost = (String)req.get("remoteHost");
            List<Map> multiPart = (List)req.get("multiPart");

            // Names of the parameters injected here, handed to setMultipartFiles together with the
            // multipart list.
            Set<String> secParamList = new HashSet<String>();
            // The loginId header string is parsed to a Long and looked up in "userIdcache"; on a
            // hit, the cached API key replaces any apiKey parameter the request carried.
            if(headerMap.get("loginId")!=null){
                Long loginId = Long.valueOf((String)headerMap.get("loginId"));
                OpManagerAPICache apicache = (OpManagerAPICache) cacheUtil.get("userIdcache", loginId);
                if(apicache!=null){
                    String[] apiKey =new String[]{apicache.getAPIKey()};
                    parameterMap.put("apiKey", apiKey);
                    secParamList.add("apiKey");
                }
            }


            Map secParamMap =null;
            // Secure parameters are merged after the cached key, so a secParameterMap entry named
            // apiKey overrides it.
            if(req.get("secParameterMap")!=null){
                secParamMap = (Map)req.get("secParameterMap");
                parameterMap.putAll(secParamMap);
                Set<String> keys = secParamMap.keySet();
                secParamList.addAll(keys);
            }

            // An empty context path is replaced by the canonical path of PureUtils.rootDir.
            if(contextPath.equals("")) {
                contextPath = new File(PureUtils.rootDir).getCanonicalPath();
            }

            HttpServletRequest request;
            HttpServletResponse response;

            MSPRequestWrapper mrw = new MSPRequestWrapper(url, contextPath, parameterMap);
            mrw.setMethod(requestMethod);
            mrw.setCharacterEncoding(characterEncoding);
            mrw.setHeaderMap(headerMap);
            mrw.setSession(sessionMap);
            mrw.setContentType(contentType);
            mrw.setRemoteHost(remoteHost);
            request = mrw;

            // The servlet's output is captured in memory, with the region request ID attached.
            MSPResponseWrapper res = new MSPResponseWrapper();
            res.setRegionReqID(regReqID);
            response = res;

            MSPSecurityUtil mspreq = new MSPSecurityUtil();
            mspreq.setMultipartFiles(multiPart, secParamList, request);

            // The key is read after both merges. The thread-local is set before the servlet runs,
            // and its false result (no cache entry) does not stop the request.
            setAPIThreadLocal(request.getParameter("apiKey"), request, false);
            MspAPIServlet mas = new MspAPIServlet();
            mas.processRequest(request, response);

            LOGGER.log(Level.INFO, "MSPRequestProcessor.setRequest() :::: needResponse :::: {0}",new Object[] {needResponse});

            // The reply carries the body as a string together with regReqID and the content type,
            // and goes back with ID 24 to the region the request came from.
            if(needResponse){
                String respStr = res.getResponseString();
                Properties userProps = new Properties();
                userProps.setProperty("regReqID", String.valueOf(regReqID));
                userProps.setProperty("contentType", res.getContentType());
                // The disposition header is forwarded only for non-JSON content. Both spellings
                // are checked because MSPResponseWrapper stores headers by exact name.
                if(!res.getContentType().contains("json") && (res.getHeader("Content-Disposition") != null || res.getHeader("Content-disposition") != null))
                {
                    String disposition = res.getHeader("Content-Disposition");
                    if (disposition == null)
                    {
                        disposition = res.getHeader("Content-disposition");
                    }
                    userProps.setProperty("resHeader", disposition);
                }
                DataObject sendDo = new DataObject();
                sendDo.setObjectData(respStr);
                sendDo.setRegionID(dataObject.getRegionID());
                sendDo.setUserProperties(userProps);
                NOCServerCommAPI.getInstance().sendData(sendDo, 24, 0);

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when the key has no "apicache" entry or when any step throws; otherwise it
     * returns true after APIThreadLocal.set has stored the prepared properties.
     */
    private boolean setAPIThreadLocal(String apikey, HttpServletRequest request, boolean isClientRequest)
    {
        try
        {
            OpManagerAPICache apicache = (OpManagerAPICache) cacheUtil.get("apicache", apikey);
            // Return false if no cache entry exists for the api key
            if (apicache == null)
            {
                return false;
            }

            Properties props = apicache.getProperties();
            // Missing or empty cached properties are replaced by defaults: USERNAME "REST API",
            // USERID "-1", DOMAINNAME "NULL", not a customer, and the server's default time zone.
            if (props == null || props.isEmpty()) {
                props = new Properties();
                props.put("USERNAME", "REST API");
                props.put("USERID", "-1");
                props.put("DOMAINNAME", "NULL");
                props.put("isCustomer", false);
                props.put("timeZone", TimeZone.getDefault().getID());
            }
            // The API key is removed from the properties before they are stored for the thread.
            props.remove("apiKey");
            String userName = props.getProperty("USERNAME");
            RESTApiQueryUtil.getInstance().setUserName(userName);
            setQuerySnifferProps(request, props);
            props.setProperty("clientAddress", request.getRemoteHost());
            // The session attribute "sellang", when set, becomes userLocale.
            String userLocale = (String)request.getSession().getAttribute("sellang");
            if (userLocale != null) {
                props.setProperty("userLocale", userLocale);
            }
            props.put("isClientRequest", isClientRequest);
            APIThreadLocal.set(props);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        return true;
    }
    /**
     * Stores the request URI under "url". The OPMRequestURL and OPMCurrentRoute headers and the
     * session ID are added under RequestURL, CurrentRoute and HTTPSessionId, but only when they
     * are non-empty.
     */
    private void setQuerySnifferProps(HttpServletRequest request, Properties tlMap) {

        tlMap.put("url", request.getRequestURI());

        String reqHeader = request.getHeader("OPMRequestURL");
        if (reqHeader != null && !reqHeader.equals("")) {
            tlMap.put("RequestURL", reqHeader);
        }

        String currentRoute =  request.getHeader("OPMCurrentRoute");
        if (currentRoute != null && !currentRoute.equals("")) {
            tlMap.put("CurrentRoute", currentRoute);
        }

        String httpSessionId = request.getSession().getId();
        if (httpSessionId != null && !httpSessionId.equals("")) {
            tlMap.put("HTTPSessionId", httpSessionId);
        }
    }
}
