/*
 * Serves a set of request handlers that each read request parameters, call into server utilities
 * or the database, and write a plain-text or JSON reply straight to the response. A lazily built
 * singleton holds no state of its own. The two private writeJSONResponse overloads are the shared
 * output path: each sets the JSON content type and prints one object or array. Handlers declared
 * to return String always return null, because the reply has already been written.
 * updateLanguageForUser is the longest path: it stores or updates the user's language, refreshes
 * matching live HTTP sessions and records the locale, and on a central non-demo server it also
 * sends the change on.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.i18n.AdventNetResourceBundle;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.fileaccess.FileAccessUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIKeyGenerator;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netutils.fw.i18n.I18nUtil;
import com.adventnet.nms.admin.ShutDownServer;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.server.util.CommonUtil;
import com.calvodex.server.pns.PNSProvider;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.itomee.OpmeeHandler;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.websocket.Session;

import org.json.JSONArray;
import org.json.JSONObject;

public class RMMUtil {
    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully constructed object
     * to other threads.
     */
    private static volatile RMMUtil instance = null;

    private RMMUtil() {

    }

    /**
     * Checks once without a lock for the fast path, then again inside the class lock, so two
     * racing threads create only one instance.
     */
    public static RMMUtil getInstance() {
        if (instance == null) {
            synchronized (RMMUtil.class) {
                if (instance == null) {
                    instance = new RMMUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Writes the user's API key as plain text only when both the username and domainname
     * parameters are present; if either is missing, nothing is written. Exceptions from the user
     * lookup or key generation are printed and swallowed, so the caller then gets an empty
     * response.
     */
    public String getUserAPIKey(HttpServletRequest request, HttpServletResponse response) throws IOException {
        
        String userName = request.getParameter("username");
        String domainName = request.getParameter("domainname");
        
        if (userName != null && domainName != null) {
            try {
                Long userId = MickeyLiteUtil.getUserId(userName, domainName);
                String apiKey = new APIKeyGenerator().checkAndGenerateApiKey(userId, -1L);
                response.setContentType("text/plain");
                PrintWriter out = response.getWriter();
                out.println(apiKey);
                out.flush();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    public String getManagedEndpointsCount(HttpServletRequest request, HttpServletResponse response) throws IOException {
        JSONObject toRet = new JSONObject();
        // Wraps the per-customer counts under countDetails, so the reply is always a JSON object.
        toRet.put("countDetails", RMMEndpointsUtil.getInstance().getManagedEndpointsCountPerCustomer());
        writeJSONResponse(response, toRet);
        return null;
    }

    /**
     * The free license file decides the outcome: if the file exists, the free license is applied,
     * the license object is refreshed and movedToFreeEdition true is written. Otherwise false is
     * written and the JVM exits.
     */
    public String moveToFreeEdition(HttpServletRequest request, HttpServletResponse response) throws IOException {
        JSONObject toRet = new JSONObject();
        // In a CIM setup the client is told false before the server shutdown is requested.
        if(NmsUtil.isCIM) {
            toRet.put("movedToFreeEdition", false);
            writeJSONResponse(response, toRet);
            OpManagerLogger.printLog(3, "Evaluation Period Expired...Shutting down the server....");
            (new ShutDownServer()).shutDownNMSServer(true, 0);
        }
        if ((new File(FileConstants.FREELICENSE_XML).exists())) {
            OpManagerLogger.printLog(3, "Evaluation Period Expired...Applying Free License....");
            ApplyFreeLicense.getInstance();
            ApplyFreeLicense.applyLicense();
            LicenseUtil.getInstance();
            LicenseUtil.updateLicenseObject();
            toRet.put("movedToFreeEdition", true);
            writeJSONResponse(response, toRet);
        } else {
            toRet.put("movedToFreeEdition", false);
            writeJSONResponse(response, toRet);
            OpManagerLogger.printLog(3, "Evaluation Period Expired...Shutting down the server....");
            // The reply is written before exit so the client still receives false. Runtime.exit
            // does not return.
            Runtime.getRuntime().exit(-1);
        }
        return null;
    }

    /**
     * Loads a properties file from the conf folder under the server root and returns each key as a
     * JSON field. Read errors propagate to the caller.
     */
    public void getCreatorProperties(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Properties creatorProps = FileAccessUtil.readProperties(PureUtils.rootDir+"conf"+File.separator+"ZohoCreator.properties");
        JSONObject toRet = APIUtil.getInstance().mapToJSONObject(creatorProps);
        writeJSONResponse(response, toRet);
    }

    /**
     * Exceptions while getting the writer or printing are printed and not rethrown, so no handler
     * fails at the write step.
     */
    private void writeJSONResponse(HttpServletResponse response, JSONObject object) {
        try {
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(object);
            out.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Same as the object overload, for replies whose top level is a JSON array.
     */
    private void writeJSONResponse(HttpServletResponse response, JSONArray object) {
        try {
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(object);
            out.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Both ports are read from the port map as strings. A missing key gives null, and org.json's
     * put drops a null value, so that field is left out of the reply.
     */
    public void getWebServerPort(HttpServletRequest request, HttpServletResponse response) throws Exception{
        HashMap portMap = NmsUtil.getWebServerPortDetails();
        String httpsPort = (String) portMap.get("HTTPS_PORT");
        String httpPort = (String) portMap.get("HTTP_PORT");

        JSONObject toRet = new JSONObject();
        toRet.put("httpPort", httpPort);
        toRet.put("httpsPort", httpsPort);

        writeJSONResponse(response, toRet);
    }

    /**
     * Expects userId, languageSelected and action parameters. A missing or non-numeric userId, or
     * a missing action, throws before any reply is written. With action "add", a
     * USERWEBCLIENTSTATEPROPS row holding default skin, refresh, timeout and display values plus
     * the language is inserted. Any other action updates the stored properties, or in online demo
     * mode only sets a cookie.
     */
    public void updateLanguageForUser(HttpServletRequest request, HttpServletResponse response) throws Exception {
        long userId = Long.valueOf(request.getParameter("userId"));
        String lang = request.getParameter("languageSelected");
        String action = request.getParameter("action");
        JSONObject toRet = new JSONObject();
        Properties prop = new Properties();
        prop.setProperty("language", lang);
        // The bundle for the new locale is loaded before any storage step, whatever the action.
        AdventNetResourceBundle.getInstance().loadBundleForLocale(lang);

        if (action.equals("add")) {
            try {
                DataObject dObj = DataAccess.get("USERWEBCLIENTSTATEPROPS", new Criteria(Column.getColumn("USERWEBCLIENTSTATEPROPS", "USERID"), userId, QueryConstants.EQUAL));
                // An existing row is left untouched and the add is reported as failed.
                if (dObj.size("USERWEBCLIENTSTATEPROPS") == -1) { // size will be -1 if there is no row.
                    dObj = new WritableDataObject();
                    Row webClientRow = new Row("USERWEBCLIENTSTATEPROPS");
                    webClientRow.set("USERID", userId);
                    webClientRow.set("SELECTEDSKIN", "Apiclient");
                    webClientRow.set("REFRESHINTERVAL", 3600);
                    webClientRow.set("SESSIONTIMEOUT", 900);
                    webClientRow.set("SHOWSERVERTEXT", "true");
                    webClientRow.set("LANGUAGE", lang);
                    dObj.addRow(webClientRow);
                    DataAccess.add(dObj);
                    toRet.put("status", "Added Successfully");
                } else {
                    toRet.put("status", "Failed to add");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                toRet.put("status", "Failed to add");
            }
        } else {
            //For onLineDemo
            if (OnLineDemoXMLParser.getInstance().isOnLineDemo()) {
                CommonUtil.getInstance().createCookie(request, response, "dynamicLang", lang, 30);
            }
            // Outside demo mode the language is both persisted and pushed into the user's live
            // sessions. In demo mode only the cookie above changes.
            if (!OnLineDemoXMLParser.getInstance().isOnLineDemo()) {
                APIDBUtil.getInstance().updateWebClientStateProps(prop, userId);
                updateLanguageForActiveSessions(userId, lang);
            }
            toRet.put("status", "Updated Successfully");
        }
        // The locale is recorded whatever the action, even after a failed add.
        I18nUtil.setUserLocaleInDB(userId, lang);
        // Only a central server outside demo mode sends the change on. The map bundles the same
        // user id, language, properties and action used here.
        if (NmsUtil.isMSPCentral && !(OnLineDemoXMLParser.getInstance().isOnLineDemo())) {
            Map<String,Object> dataMap = new HashMap<String,Object>();
            dataMap.put("userID", userId);
            dataMap.put("lang", lang);
            dataMap.put("prop", prop);
            dataMap.put("action", action);
            OpManagerLogger.printLog(4, "Sending language update request to probes for the user ::::"+userId);
            GetModuleListener.getInstance().sendData("UPDATE", DataObjectUtil.getDataObject(dataMap, true), 536, null, 1);
        }
        writeJSONResponse(response, toRet);
    }

    /**
     * Joins failover hosts to customers through the regional server map and builds one JSON object
     * per row. A database error is printed, and any rows already read are still written as the
     * array.
     */
    public void getProbeMachineDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String query = "SELECT ci.CUSTOMERNAME,fo.HOSTNAME,fo.PORTNUMBER,fo.PROTOCOL FROM FailOverDetails fo INNER JOIN CustomerToRegionalServerMap crs ON fo.ID=crs.REGIONALSERVERID INNER JOIN CustomerInfo ci ON crs.CUSTOMERID = ci.CUSTOMERID";
        JSONObject probeDetails;
        JSONArray probeMachineDetails = new JSONArray();
        try {
            try (PreparedStatement preparedStmt = ConnectionPool.getInstance().getConnection().prepareStatement(query);
                 ResultSet rs = preparedStmt.executeQuery();
            ) {
                while (rs.next()) {
                    probeDetails = new JSONObject();
                    probeDetails.put("customerName", rs.getString(1));
                    probeDetails.put("serverName", rs.getString(2));
                    // getLong returns 0 for a SQL NULL port, so such a row reports "0".
                    probeDetails.put("port", rs.getLong(3)+"");
                    probeDetails.put("protocol", rs.getString(4));
                    probeMachineDetails.put(probeDetails);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        writeJSONResponse(response, probeMachineDetails);
    }

    /**
     * Walks every session in the provider's map and reads the HTTP session stored under
     * httpSession. Where its userId attribute matches, it sets sellang to the full tag and
     * language and country to the two halves; for example, "en_US" gives "en" and "US". Any
     * exception, such as a tag without an underscore or a session without httpSession, is logged
     * and ends the whole loop, so later sessions keep their old language.
     */
    public void updateLanguageForActiveSessions(long userId, String lang) {
        try {
            for (Object session : PNSProvider.getAllSessions().values()) {
                Session webSocketSession = (Session) session;
                HttpSession httpSession = (HttpSession) webSocketSession.getUserProperties().get("httpSession");
                String sessionUserId = (String) httpSession.getAttribute("userId");
                if (Long.toString(userId).equals(sessionUserId)) {
                    String[] langPair = lang.split("_");
                    httpSession.setAttribute("sellang", lang);
                    httpSession.setAttribute("language", langPair[0]);
                    httpSession.setAttribute("country", langPair[1]);
                }
            }
        } catch (Exception ex) {
            OpManagerLogger.printLog(4, "Problem occurred while updating language in http session");
            ex.printStackTrace();
        }
    }
    
    /**
     * Writes probeName only when both parameters are present and the lookup returns a non-empty
     * name. Otherwise nothing is written.
     */
    public String getProbeName(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String displayName = request.getParameter("displayName");
        String customerName = request.getParameter("customerName");
        if (displayName != null && customerName != null) {
            try {
                String probeName = OpmeeHandler.getInstance().getProbeNameFromDisplayName(customerName, displayName);
                JSONObject toRet = new JSONObject();
                if (probeName != null && !"".equals(probeName)) {
                    toRet.put("probeName", probeName);
                    writeJSONResponse(response, toRet); 
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }
}
