/*
 * Builds URLs and authenticated HTTP requests for an AppManager server on behalf of OpManager, and
 * keeps the plugin's install state, sync state and user-token state. Connection settings come from
 * AMServer.properties. getProperty loads them lazily into a static cache and adds the derived
 * PORT, PROTOCOL, CONTEXTPATH and SERVERNAME keys, which getURL, getHttpsURL and postToApm then
 * read. requestApmServer opens the connection, trusts the server certificate over https, and
 * attaches either the plugin auth token or a per-user token; both come from the shared ITOM cache
 * and are decrypted first. loadUserTokensFromAPMDB and loadUserTokenCache fill that user cache
 * from AppManager's database. Install state is kept in InstallationDetails and sync progress in
 * APMPluginSyncStatus, while static fields hold the in-memory copies that other code reads.
 */
package com.adventnet.me.appmanager;

import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.NVPair;
import HTTPClient.URI;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.xss.XSSUtil;
import com.adventnet.me.appmanager.install.APMPluginConstants;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.itom.plugin.PluginFrameworkUtil;
import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * This class is used to get parameters required for accessing AppManager APIs
 * from OpManager
 */

public class AppManagerAuthUtil {

    /**
     * Separator used to build the AppManager file paths below under the product root directory.
     */
    private static String fs = File.separator;
    /**
     * Read by getAppManagerParams and setAPMServerType; its existence, together with
     * isAppManagerInstalled, is what counts as the plugin being present in
     * updateAPMInstallationDetailsForME.
     */
    public static File pluginConfFile = new File(PureUtils.rootDir+fs+"AppManager"+fs+"conf"+fs+"AMServer.properties");
    public static File engToNativePropertiesFile = new File(PureUtils.rootDir+fs+"AppManager"+fs+"working"+fs+"html"+fs+"en"+fs+"EnglishToNative.properties");
    public static File aboutProperties = new File(PureUtils.rootDir+fs+"AppManager"+fs+"conf"+fs+"About.properties");
    /**
     * Read by getStartupLogDetails, which returns null when this file is absent.
     */
    public static File startupLogFile = new File(PureUtils.rootDir+fs+"AppManager"+fs+"working"+fs+"logs"+fs+"StartupDetails.properties");
    /**
     * Holds only a prefix; getAppManagerParams appends the AppManager HTTP port to it each time it
     * loads settings while OpManager runs on http, so a port of 9090 gives JSESSIONID_APM_9090.
     */
    public static String apm_sessionid_key = "JSESSIONID_APM_";
    public static final String APM_SIGNINUSER = "userNameForAutomaticSignin";
    /**
     * Host used when no host is passed in. getAppManagerParams fills it lazily from
     * am.ntlm.hostname, or from the local address when that value is unusable. getURL, getHttpsURL
     * and postToApm read it.
     */
    public static String serverName = null;

    /**
     * Cache of AMServer.properties plus the derived keys; it stays null until the first
     * getProperty or getAppManagerURLProperties call.
     */
    private static Properties appManagerParams = null;
    /**
     * Relative endpoint paths; getURL and getHttpsURL place them after the host, port and context
     * path.
     */
    public static String addPluginUser_APM = "/AppManager/json/addPluginUser";
    public static String updatePluginUser_APM = "/AppManager/json/updatePluginUser";
    public static String deletePluginUser_APM = "/AppManager/json/deletePluginUser";
    
    public static String applyAPMLicense_APM = "/AppManager/json/ApplyAPMLicense";
    public static String getAPMLicenseInfo_APM = "/AppManager/json/GetAPMLicenseInfo";

    public static String listAPMMonitors_APM = "/api/v3/monitors/inventory/tableview";
    public static String listAPMMonitorsInDonut_APM = "/api/v3/monitors/inventory/donutview";
    public static String listAPMMonitorsInTree_APM = "/api/v3/monitors/inventory/treeview";
    public static String shareUserPwd_APM = "/AppManager/json/shareUserPwd";

    public static String listServer_APM = "/AppManager/json/ListServer";
    
    public static String getLicenseCountDetailsForSAMBundle_APM = "/AppManager/json/getCountForSAMBundle";
    public static String listMonitorsForSAMBundle_APM = "/AppManager/json/ListMonitor";
    public static String manageMonitorsForSAMBundle_APM = "/AppManager/json/ManageMonitor";
    public static String unManageMonitorsForSAMBundle_APM = "/AppManager/json/UnmanageMonitor";
    public static String unManageAndResetMonitorStatus = "/AppManager/json/UnmanageAndResetMonitor";
    public static String deleteAPMMonitor = "/AppManager/json/DeleteMonitor";
    public static String listMonitorTypesForSAMBundle_APM = "/AppManager/json/getMonitorTypesForSAMCategory";
    public static final String BASIC_CONFIG_DETAILS_API = "/AppManager/json/getBasicConfigurationDetails";  
    public static final String MAIL_SERVER_API = "/AppManager/json/ConfigureMailServer";  
    public static final String PROXY_SERVER_API = "/AppManager/json/ConfigureProxyServer";
    
    public static String syncApplications_APM = "/AppManager/json/StartPluginDiscovery";
    public static String listUsers_APM = "/AppManager/json/getPluginUser";
    public static String listMonitorGroups_APM = "/AppManager/json/listAPMMonitorGroups";

    /**
     * These paths end in "?", so callers append query parameters straight after them with no
     * separator of their own.
     */
    public static String advModuleDataApi ="/api/v3/reports/advanced/moduledata?";
    public static String advReportDataApi ="/api/v3/reports/advanced/generate?";
    public static String advEditReportDataApi ="/api/v3/reports/advanced/edit?";
    public static String listAPMReportDetails = "/api/v3/reports/list";
    public static String listAPMMonitorGroups = "/AppManager/json/ListMonitorGroups";
    
    public static final String LIST_MONITOR_TYPES_API = "/AppManager/json/ListMonitorTypes";
    public static final String LIST_MONITOR_GROUPS_API = "/AppManager/json/ListMonitorGroups";
    public static final String LIST_MONITORS_V3_API = "/api/v3/monitors/inventory/tableview"; 
    public static final String LIST_ALARMS_API = "/AppManager/json/ListAlarms"; 
    public static final String LIST_MONITOR_GROUP_DETAILS_API = "/AppManager/json/ListMGDetails";
        
    /**
     * Value of PROPNAME for the install-state row in InstallationDetails; PROPVAL holds one of the
     * three states that follow.
     */
    public static final String APMINSTALLATIONDETAILSKEY = "APM_PLUGIN";
    public static final String APMINSTALLED = "INSTALLED";
    public static final String APMUNINSTALLED = "UNINSTALLED";
    public static final String APMNOTAVAILABLE = "NOT_AVAILABLE";
    public static boolean isAPMDown = false;
    private String apmBuildNumber = null;
    public static final String APM_PLUGIN_KEY = "APM_PLUGIN";

    //APM_PLUGIN Security
    public static boolean isAuthTokenBasedAPMPlugin = false;
    /**
     * Set to true only by loadUserTokensFromAPMDB after a full token load; nothing in this class
     * sets it back to false.
     */
    public static boolean isLoadUserTokenSuccess = false;
    /**
     * Set to true by verifyAPM_OPMCompatibility; nothing in this class sets it back to false.
     */
    public static boolean isAPM_OPMversionsCompatible = false;
    /**
     * Thresholds compared with the numeric OpManager and AppManager build numbers in
     * verifyAPM_OPMCompatibility.
     */
    public static final int OPM_COMPATIBLEVERSION = 127000;
    public static final int APM_COMPATIBLEVERSION = 16450;

    /**
     * Eager singleton created at class initialisation, so the constructor's build-number read runs
     * once, when the class is first used.
     */
    private static AppManagerAuthUtil appManagerAuthUtil = new AppManagerAuthUtil();
    public static String apmSyncStatus = "YET_TO_START";

    /**
     * setAPMSyncStatusDetails reads this; only "USER_SYNC_SUCCESS" is stored as 1 in
     * USER_SYNC_STATUS, and any other value is stored as 0.
     */
    public static String apmUserSyncStatus = "YET_TO_START";
    public static boolean apmRunningState = false;
    public static boolean isServletCalled = false;
    public static String apmEdition = "";
    /**
     * Privilege and permission strings that getAPMRole matches case-insensitively.
     */
    public static String apm_FULLACCESSPRIVILEGE = "Readwrite";
    public static String apm_READONLYPRIVILEGE = "Readonly";
    public static String apm_ALLMONITORGROUPS = "All";
    public static String apm_SELECTEDMONITORGROUPS = "Selected";
    /**
     * Filled by setAPMServerType from am.server.type; it stays null while that key is missing.
     */
    public static String apmServerType = null;
    /**
     * Last SYNC_STATE that setAPMSyncStatusDetails wrote or read. Starting at -1 lets the first
     * status of any non-negative id pass its greater-than check.
     */
    private static int apmInitialSyncState = -1;

    /**
     * Private so that getInstance hands out the single instance. A failed build-number read is
     * logged and leaves apmBuildNumber null, and getAPMBuildNumber then retries it.
     */
    private AppManagerAuthUtil()
    {
        try
        {
                readAppManagerBuildNumber();
            
                OpManagerLogger.printLog(4,"AppManagerAuthUtil called..");
        }
        catch(Exception e)
        {
            OpManagerLogger.printLog(4,"Exception in AppManagerAuthUtil constructor"+e);
            e.printStackTrace();
        }

    }

    public static AppManagerAuthUtil getInstance() {
        return appManagerAuthUtil;
    }

    public static boolean isAppManagerInstalled() {
        return CommonUtil.isAppManagerInstalled();
    }

    /**
     * Matches the cookie name case-insensitively and returns the value of the first match; gives
     * null when the request carries no cookies or none matches.
     */
    public static String getCookie(HttpServletRequest request, String cookiename) {
        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return null;
        }

        for (Cookie cookie : cookies) {
            if (cookie.getName().equalsIgnoreCase(cookiename)) {
                return cookie.getValue();
            }
        }
        return null;
    }

    /**
     * getSession creates a session when none exists. Only the exact string "true" stored under
     * APM_Authenticated counts as authenticated; a missing attribute is treated as "false".
     */
    public static boolean isAPMSessionAuthenticated(HttpServletRequest request) {
        HttpSession session = request.getSession();
        String isAuthenticated = session.getAttribute("APM_Authenticated")!=null?(String) session.getAttribute("APM_Authenticated"):"false";
        return "true".equals(isAuthenticated);
    }

    /**
     * Convenience overloads: no user name, the plugin auth token instead of a user token, and a
     * protocol taken from the settings.
     */
    public static URLConnection requestApmServer(String urlString, String serverName, String contentType,
            boolean doInput, boolean doOutput, String method) {
        return requestApmServer(urlString,serverName,contentType,doInput,doOutput,method,"",false);
    }

    public static URLConnection requestApmServer(String urlString, String serverName, String contentType,
            boolean doInput, boolean doOutput, String method,String userName,boolean isUserTokenUpdate) {
        return requestApmServer(urlString,serverName,contentType,doInput,doOutput,method,userName,isUserTokenUpdate, false);
    }

    /**
     * Opens and configures the connection but does not read the response; any exception is printed
     * and null is returned, so callers must check for null. For POST, a query string in urlString
     * moves into the body: "/AppManager/json/ListServer?a=1&b=2" opens
     * "/AppManager/json/ListServer" and sends "a=1&b=2" as UTF-8. A POST without "?" sends an
     * empty body.
     */
    public static URLConnection requestApmServer(String urlString, String serverName, String contentType,
            boolean doInput, boolean doOutput, String method,String userName,boolean isUserTokenUpdate, boolean isHttps) {
        HttpURLConnection uc = null;
        String url = urlString;
        String params = "";

        try {
            if("POST".equalsIgnoreCase(method) && urlString.indexOf("?")>-1) {
                url = urlString.substring(0, urlString.indexOf("?"));
                params = urlString.substring(urlString.indexOf("?")+1);
            }

            URL u = null;

            // isHttps forces an https URL on am.ssl.port. Otherwise getURL receives an empty
            // protocol and falls back to the configured PROTOCOL.
            if(isHttps) {
                u = getStringAsURL(url, serverName, true);
            } else {
                u = getStringAsURL(url, serverName, false);
            }

            // Either a configured https protocol or the forced flag yields an https URL. The
            // certificate is trusted before the connection is opened, and the cast holds because
            // that URL uses the https scheme.
            if("https".equalsIgnoreCase(getProperty("PROTOCOL")) || isHttps) {

                OpManagerLogger.printLog(4,"AppManagerAuthUtil: APM_Plugin Setting host name verfier for SSL Certificates.");
                AppManagerAuthUtil.trustCertificate(u.toString());

                uc = (HttpsURLConnection)u.openConnection();
            }
            else {
                uc = (HttpURLConnection)u.openConnection();
            }
            
            // A null contentType leaves the Content-Type header unset.
            if(null != contentType)
            {
                uc.setRequestProperty ("Content-Type", contentType);
            }
            
            /* Sends the plugin auth token, or the user's token when a user token update is requested */
            if(!isUserTokenUpdate)
            {
            	String apm_authToken = AppManagerAuthUtil.getAPMAuthToken();
	            // The plugin token is sent only when token-based auth is enabled and a non-empty
	            // token is cached. It is cached encrypted and decrypted with the APM_PLUGIN key
	            // just before it goes into the header.
	            if(AppManagerAuthUtil.isAuthTokenBasedAPMPlugin && apm_authToken!=null && !"".equals(apm_authToken))
	            {
	            	apm_authToken = ITOMSecurityUtil.getInstance().decrypt("APM_PLUGIN", apm_authToken);
	            	uc.setRequestProperty ("authtoken", apm_authToken);
	            }
	            apm_authToken = null;
            }else{
            	// With isUserTokenUpdate the user's cached token goes out as OPMUserToken and the
            	// plugin token is not sent; a null or empty user token sends no auth header at
            	// all.
            	String userToken = AppManagerAuthUtil.getAPMUserToken(userName);
            	if(userToken!=null && !"".equals(userToken))
            	{
            		userToken = ITOMSecurityUtil.getInstance().decrypt("APM_PLUGIN", userToken);
            		uc.setRequestProperty ("OPMUserToken", userToken);
            	}
            	userName = null;
            	userToken = null;
            }
               

            // All headers must be set before getOutputStream, because that call connects. With
            // doOutput false the POST write throws, and the request ends in the null return.
            uc.setRequestMethod(method);
            uc.setDoOutput(doOutput);
            uc.setDoInput(doInput);
            if("POST".equalsIgnoreCase(method))
            {
                uc.getOutputStream().write(params.getBytes("UTF-8"));
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return null;
        }

        return uc;
    }
    
    
    /**
     * Delegates to OPMCertificateManager. An IOException goes back to the caller; any other
     * exception is printed and the request carries on.
     */
    private static void trustCertificate(String url) throws IOException {
        OPMCertificateManager certManager = OPMCertificateManager.getInstance();
        try {
            certManager.trustCertificateFromURL(url, true);
        } catch(IOException ioe) {
            throw ioe;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ishttps selects getHttpsURL; otherwise getURL is called with an empty protocol, so the
     * configured PROTOCOL decides the scheme.
     */
    public static URL getStringAsURL(String urlString, String serverName, boolean ishttps) throws Exception{
        URL url = ishttps ? new URL(getHttpsURL(urlString,serverName)) : new URL(getURL(urlString,serverName));
        return url;
    }

    /**
     * The host falls back to serverName and then to localhost.
     */
    public static String getURL(String urlString) throws Exception {
        return getURL(urlString,null);
    }
    public static String getURL(String urlString,String hostName) {
        return getURL(urlString, hostName, "");

    }

    public static String getURL(String urlString,String hostName, String protocol){
        String port = "";
        if(protocol==null || (!"http".equals(protocol) && !"https".equals(protocol))) {
            protocol = getProperty("PROTOCOL");
        }
        if("http".equals(protocol)) {
            port = getProperty("am.webserver.port");
        }
        else if("https".equals(protocol)) {
            port = getProperty("am.ssl.port");
        }
        else {
            port = getProperty("PORT");
        }
        String contextPath = getProperty("CONTEXTPATH");
        StringBuffer urlBuffer = new StringBuffer();
        urlBuffer.append(protocol);
        urlBuffer.append("://");
        // Host precedence is the explicit hostName, then the static serverName, then localhost.
        if(hostName != null)
        {
            urlBuffer.append(hostName);   // No I18N
        }
        else if(serverName != null)
        {
            urlBuffer.append(serverName);
        }
        else
        {
            urlBuffer.append("localhost"); //No I18N
        }
        urlBuffer.append(":");      // No I18N
        urlBuffer.append(port);
        // A root context "/" adds nothing, which avoids a double slash before the path.
        urlBuffer.append("/".equals(contextPath)?"":contextPath);
        urlBuffer.append(urlString);
        
        // The appended pair starts with "&", so it relies on urlString already carrying a query.
        // It always uses the static serverName, not hostName. Because the test is "> 0", a match
        // at position 0 does not count.
        if(urlString.indexOf("plugin_view") > 0) {
            urlBuffer.append("&plugin.host=" + serverName);
        }
        
        String url = urlBuffer.toString();
        // The URL is logged through removeSensitiveParams, so API keys, passwords, IP addresses
        // and emails are stripped from the log line.
        OpManagerLogger.printLog(4,"URL  :"+removeSensitiveParams(url));
        
        return url;
    }

    /**
     * Same layout as getURL, but always https on am.ssl.port and without the plugin_view handling.
     */
    public static String getHttpsURL(String urlString,String hostName) {
        String port = getProperty("am.ssl.port");
        String protocol = "https";

        String contextPath = getProperty("CONTEXTPATH");
        StringBuffer urlBuffer = new StringBuffer();
        urlBuffer.append(protocol);
        urlBuffer.append("://");
        if(hostName != null)
        {
            urlBuffer.append(hostName);   // No I18N
        }
        else if(serverName != null)
        {
            urlBuffer.append(serverName);
        }
        else
        {
            urlBuffer.append("localhost"); //No I18N
        }
        urlBuffer.append(":");      // No I18N
        urlBuffer.append(port);
        urlBuffer.append(contextPath.equals("/")?"":contextPath);
        urlBuffer.append(urlString);
        String url = urlBuffer.toString();
        OpManagerLogger.printLog(4,"URL  :"+removeSensitiveParams(url));
        return url;
    }    
    
    /**
     * Drops each listed parameter name together with its value, up to and including the next "&".
     * For "/x?user=a&password=p&id=1", splitting on "password=" gives "/x?user=a&" and "p&id=1",
     * which rejoin as "/x?user=a&id=1". A segment with no "&" after the value is dropped entirely,
     * so "/x?id=1&apikey=k" becomes "/x?id=1&". Names are applied one after another to the already
     * scrubbed text.
     */
    public static String removeSensitiveParams(String url){
        String paramsToRemove[] = {"apikey=", "password=","ipaddress=","email="}; //No I18N
        String debugUrl = url;
        String debugUrlString = "";
        int i, j;
        String temp[];
        if(debugUrl != null){
            for(i=0; i<paramsToRemove.length; i++){
                debugUrlString = "";
                if(debugUrl.contains(paramsToRemove[i])){
                    temp = debugUrl.split(paramsToRemove[i]);
                    for (j=0;j<temp.length;j++){
                        if(j==0){
                            debugUrlString+=temp[j];
                        }
                        else{
                            if(temp[j].contains("&")){
                                debugUrlString+=temp[j].substring(temp[j].indexOf("&")+1);
                            }
                        }
                    }
                }
                else{
                    debugUrlString = debugUrl;
                }
                debugUrl = debugUrlString;
            }
        }
        return debugUrl;
    }    
    
    /**
     * Removes each listed JSON key and its value from a response string meant for logging. Each
     * key is matched as a quoted key followed by a colon. After the key, the text is cut up to the
     * first quote-comma-quote, keeping the next key's opening quote; when there is none, the rest
     * of that segment is dropped. Example: {"user":"a","password":"p","id":"1"} becomes
     * {"user":"a","id":"1"}. Matching is case-sensitive, which is why the list holds several
     * spellings of some keys.
     */
    public static String removeSensitiveValuesFromResponse(String response){
        String keysToRemove[] = {"apikey", "password","RESOURCENAME","HOSTNAME","HostName","host","emailAddress","userName","HOSTIP","email","resourceName","hostName","hostIP"}; //No I18N
        String debugResponse = response;
        String debugRespString = "";
        int i, j;
        String key = "";
        String temp[];
        if(debugResponse != null){
            for(i=0; i<keysToRemove.length; i++){
                debugRespString = "";
                key = "\"" + keysToRemove[i] + "\":";                
                if(debugResponse.contains(key)){
                    temp = debugResponse.split(key);
                    for (j=0;j<temp.length;j++){
                        if(j==0){
                            debugRespString+=temp[j];
                        }
                        else{
                            if(temp[j].contains("\",\"")){
                                debugRespString+=temp[j].substring(temp[j].indexOf("\",\"")+2);
                            }
                        }
                    }
                }
                else{
                    debugRespString = debugResponse;
                }
                debugResponse = debugRespString;
            }            
        }
        return debugResponse;
    }

    /**
     * Loads the settings on first use; if loading yields null, the next call tries again. Once
     * cached, later edits to AMServer.properties are not picked up.
     */
    private static String getProperty(String key) {
        if(appManagerParams == null) {
            appManagerParams = getAppManagerParams();
        }

        return appManagerParams.getProperty(key);
    }

    /**
     * Returns the shared cached object itself, so any change a caller makes is also seen by
     * getProperty.
     */
    public static Properties getAppManagerURLProperties(){
        if(appManagerParams == null) {
            appManagerParams = getAppManagerParams();
        }

        return appManagerParams;
    }

    /**
     * Returns null when AppManager is not installed or AMServer.properties is absent. On success
     * the file's keys are kept and PORT, PROTOCOL, CONTEXTPATH and SERVERNAME are added. The
     * protocol comes from OpManager's own NmsUtil.getProtocolName, not from the file.
     */
    private static Properties getAppManagerParams() {
        Properties props = null;
        FileInputStream fis = null;

        if(isAppManagerInstalled() && pluginConfFile.exists()) {
            try {
                fis = new FileInputStream(pluginConfFile);
                props = new Properties();
                props.load(fis);

                // A serverName already set elsewhere takes precedence over am.ntlm.hostname.
                serverName = serverName==null?props.getProperty("am.ntlm.hostname"):serverName;
                String port = null;
                String protocol = NmsUtil.getProtocolName();

                if(serverName==null || "".equals(serverName) || serverName.contains("_")) {
                    /* Fall back to the local address if the host name is missing, empty or contains an underscore */
                    serverName = InetAddress.getLocalHost().getHostAddress();
                    OpManagerLogger.printLog(4,"APM_Plugin :: Hostname is invalid new hostname is : "+ serverName);
                }

                // The port follows OpManager's protocol: am.webserver.port for http, and
                // am.ssl.port for anything else.
                if (protocol.equals("http")){
                    port = props.getProperty("am.webserver.port");
                    apm_sessionid_key+= props.getProperty("am.webserver.port");
                }else{
                    port = props.getProperty("am.ssl.port");
                }


                // If the protocol, host or port fails these checks, the file's keys are returned
                // and cached without the derived ones, so later getProperty calls for PROTOCOL or
                // PORT get null. The host may use letters, digits, "-", ".", "_", ":", "[", "]"
                // and ",", from 1 to 1024 characters. The port must be a number from 1 to 65535.
                if (protocol!=null && !Pattern.compile("^https?$").matcher(protocol).matches()) {
                    OpManagerLogger.printLog(1,"APM Protocol :: "+ protocol +" is invalid!");
                    OpManagerLogger.printLog(4,"from getAppManagerParams() : "+props);
                    return props;
                }else if(serverName!=null && !Pattern.compile("^[\\p{L}\\p{N}\\-\\.\\_\\:\\[\\]\\,]{1,1024}$").matcher(serverName).matches()) {
                    OpManagerLogger.printLog(1,"APM Hostname :: "+ serverName +" is invalid!");
                    OpManagerLogger.printLog(4,"from getAppManagerParams() : "+props);
                    return props;
                }else if(port!=null && (!APIUtil.getInstance().isNumber(port) || Integer.parseInt(port)>65535 || Integer.parseInt(port)<1)) {
                    OpManagerLogger.printLog(1,"APM Port :: "+ port +" is invalid!");
                    OpManagerLogger.printLog(4,"from getAppManagerParams() : "+props);
                    return props;
                }

                props.setProperty("PORT",port);
                props.setProperty("PROTOCOL",protocol);
                props.setProperty("CONTEXTPATH", getAppManagerContext());
                props.setProperty("SERVERNAME",serverName);
            }
            catch(Exception e) {
                OpManagerLogger.printLog(4,"Exception in getAppManagerParams()"+e);
                e.printStackTrace();
            }
            finally{
                if (fis!=null){
                    try{
                        fis.close();
                    }
                    catch(IOException ex){
                        OpManagerLogger.printLog(4,"Exception in getAppManagerParams() while closing fis"+ex);
                    }
                }
            }
        }
        OpManagerLogger.printLog(4,"from getAppManagerParams() : "+props);
        return props;
    }

    /**
     * Reads APM_Context from the plugin properties file; any failure gives "", and a missing key
     * gives null.
     */
    private static String getAppManagerContext() {
        try {
            File f = new File(CommonUtil.APM_PLUGIN_PROP_FILE_LOC);
            Properties pluginProps = new Properties();
            pluginProps.load(new FileInputStream(f));

            String context = (String) pluginProps.get("APM_Context");
            OpManagerLogger.printLog(4,"AppManager PLUGIN_CONTEXT_KEY : " + context);

            return context;

        } catch (Exception e) {
            OpManagerLogger.printLog(4,"AppManager Plug-In getAppManagerContext exception");
        }
        return "";
    }
    /**
     * Runs only when AppManager is installed and engToNativePropertiesFile exists; the number is
     * then read from product.build.number in aboutProperties. Any failure is logged and leaves
     * apmBuildNumber unchanged.
     */
    private void readAppManagerBuildNumber()
    {
       Properties props = null;
       FileInputStream fis = null;
       
       if(isAppManagerInstalled() && engToNativePropertiesFile.exists())
       {
           try
           {
               fis = new FileInputStream(aboutProperties);
               props = new Properties();
               props.load(fis);
               apmBuildNumber = props.getProperty("product.build.number");
               OpManagerLogger.printLog(4,"APM Build Number"+apmBuildNumber);
             }
           catch(Exception e)
           {
                OpManagerLogger.printLog(1,"Exception while fetching AppManager build_number"+e);
                e.printStackTrace();
           }
           finally{
                if(fis != null){
                    try{
                        fis.close();
                    }
                    catch(IOException ex){
                        OpManagerLogger.printLog(4,"Exception while closing FileInputStream in getAppManagerBuildNumber()"+ex);
                    }
                }
           }
       }
    }
    
    /**
     * 
     * This method is used to get the Application Manager Build Number
     * @return String
     */
    public String getAPMBuildNumber()
    {
        // While the number is still null, every call tries the read again.
        if(apmBuildNumber == null){
            readAppManagerBuildNumber();
        }
        return apmBuildNumber;

    }
    
    /**
    * 
    * @return String AppManager Port_Number
     */
    public String getAPMPortNumber()
    {
       // Returns the derived PORT, which is set only when getAppManagerParams passed validation;
       // otherwise the result is null, and any exception is logged and also gives null.
       String portNumber = null;
        try
        {
           portNumber = getProperty("PORT");
        }
        catch(Exception ex)
        {
            OpManagerLogger.printLog(1,"Exception while fetching AppManager port_Number : "+ex);
            ex.printStackTrace();
        }
        return portNumber;
    }
    
    /**
     * Records the APM plugin installation state in the InstallationDetails table
     */
    public static void updateAPMInstallationDetailsForME() {
        // Transitions: with no row, a row is inserted as INSTALLED or NOT_AVAILABLE. A
        // NOT_AVAILABLE or UNINSTALLED row becomes INSTALLED when the plugin is present. An
        // INSTALLED row becomes UNINSTALLED when the plugin is absent. Any other combination
        // leaves the row as it is.
        try
        {
            boolean installationStatus = false;
            //Installation properties
            if(isAppManagerInstalled() && pluginConfFile.exists())
            {
                installationStatus = true;
            }

            //DB Query Logic
            SelectQuery sq = new SelectQueryImpl(new Table("InstallationDetails"));
            sq.addSelectColumn(new Column("InstallationDetails", "*"));
            Criteria crit = new Criteria(new Column("InstallationDetails", "PROPNAME"),APMINSTALLATIONDETAILSKEY, QueryConstants.EQUAL);
            sq.setCriteria(crit);
            DataObject installDo = DataAccess.get(sq);
            // First run: the row is inserted, and when the plugin is present the plugin start time
            // is also recorded.
            if(installDo.isEmpty()){
                DataObject addObj = DataAccess.constructDataObject();
                Row row = new Row("InstallationDetails");
                row.set("PROPNAME", APMINSTALLATIONDETAILSKEY);
                if(installationStatus){
                    row.set("PROPVAL",APMINSTALLED);
                    showIntroTabForAPMPlugin();
                }
                else{
                    row.set("PROPVAL",APMNOTAVAILABLE);
                }
                addObj.addRow(row);
                DataAccess.add(addObj);
            }
            else{
                String apmStatus = (String)installDo.getFirstValue("InstallationDetails", "PROPVAL");
                if(installationStatus && (apmStatus.equals(APMNOTAVAILABLE) || apmStatus.equals(APMUNINSTALLED))){
                    UpdateQuery upd  = new UpdateQueryImpl("InstallationDetails");
                    upd.setCriteria(crit);
                    upd.setUpdateColumn("PROPVAL",APMINSTALLED);
                    DataAccess.update(upd);

                    // On reinstall every sync row is deleted, so the next sync is recorded from an
                    // empty table.
                    DataAccess.delete("APMPluginSyncStatus", (Criteria) null);
                    OpManagerLogger.printLog(1, "APM_Plugin :: updateAPMInstallationDetailsForME : APM is Re-Installed. Hence, sync status is cleared.");

                    showIntroTabForAPMPlugin();
                }
                else if(!installationStatus && apmStatus.equals(APMINSTALLED)){
                    UpdateQuery upd  = new UpdateQueryImpl("InstallationDetails");
                    upd.setCriteria(crit);
                    upd.setUpdateColumn("PROPVAL",APMUNINSTALLED);
                    DataAccess.update(upd);

                    // With the message UNINSTALLED, setAPMSyncStatusDetails keeps the stored state
                    // and only prefixes the stored message with "UNINSTALLED - ".
                    setAPMSyncStatusDetails(System.currentTimeMillis(),"INIT_SYNC_SUCCESS",APMUNINSTALLED);
                    OpManagerLogger.printLog(1, "APM_Plugin :: updateAPMInstallationDetailsForME : APM is UnInstalled. Hence, sync status is Updated.");
                }
            }
        }
        catch(Exception e){
            OpManagerLogger.printLog(1, "Exception while adding/updating APM_PLUGIN property for ME Track");
            e.printStackTrace();
        }
    }

    
    /**
     *The below method verifies the APM/OPM versions compatibility
     * OPM version should be lesser than 127000 to allow APM
     * APM version should be greater or equal to 16450 to allow APM
     */
    public void verifyAPM_OPMCompatibility()
    {
        String opmBuildNumber = OpManagerUtil.getInstance().getBuildNumber();
        String apmBuildNo = getAPMBuildNumber();
        if(isAppManagerInstalled())
        {
            // Compatible when both build numbers are known and either OpManager is below 127000 or
            // AppManager is at least 16450. OpManager 128000 with AppManager 16500 passes, 128000
            // with 16400 fails, and 126000 passes with any AppManager build. A non-numeric build
            // number throws NumberFormatException out of this method.
            if((opmBuildNumber != null) &&(apmBuildNo != null) 
               &&((Integer.parseInt(opmBuildNumber) < OPM_COMPATIBLEVERSION) || (Integer.parseInt(apmBuildNo) >= APM_COMPATIBLEVERSION)))
        {
            isAPM_OPMversionsCompatible = true;
            OpManagerLogger.printLog(3,"APM_PLUGIN :: COMPATIBLE :: The OPM build Number "+opmBuildNumber +" is compatible with the APM Build Number "+ apmBuildNo);      
        }
        else
        {
            OpManagerLogger.printLog(1,"APM_PLUGIN :: INCOMPATIBLE :: The OPM build Number "+opmBuildNumber +" is not compatible with the APM Build Number "+ apmBuildNo);
        }
        }
        else
        {
            OpManagerLogger.printLog(3,"APM_PLUGIN :: Not installed");
        }
    }

    /*
     * APM_Plugin Security
     */
    public void generateAuthTokenForAPMPlugin()
    {
        // The key is fetched but not stored here; an empty result is logged as an error.
        String apmPluginAuthToken = PluginFrameworkUtil.getInstance().getCommunicationKey(APM_PLUGIN_KEY);
        if("".equals(apmPluginAuthToken)){
            OpManagerLogger.printLog(1,"APM_PLUGIN: Error occurred in generating AuthToken for APM PLUGIN");
        }
    }

    public boolean validateAPMAuthToken(String apmAuthToken)
    {
        // Compares the argument with the key fetched at the time of the call; a null argument
        // gives false.
        return PluginFrameworkUtil.getInstance().getCommunicationKey(APM_PLUGIN_KEY).equals(apmAuthToken);
    }
    /**
    * This method is used to get the corresponding APIKey based on UserID
    *
    * @param userID
    */
    public String getOPMApikey(String userID)
    {
        // Looks up the user's entry in userIdcache by numeric ID. A non-numeric ID or a missing
        // entry is logged and gives null.
        String apiKey = null;
        try
        {
            Long userId = Long.parseLong(userID);
            OpManagerAPICache apicache = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("userIdcache", userId);
            apiKey = apicache.getAPIKey();
        }
        catch (Exception ex)
        {
            OpManagerLogger.printLog(1,"APM_PLUGIN :: Error in fetching APIKey for the UserID : "+ userID);
            ex.printStackTrace();
        }
        return apiKey;
    }
    
    /**
     * Stores the APM plugin start time in the system settings if it is not yet set
     */
    public static void showIntroTabForAPMPlugin()
    {
        try{
            // Only the first call records a time, so a later reinstall keeps the earlier start
            // time.
            String apmPluginStartTimeInMillis = (String)OpManagerServerUtil.systemSettingsProps.get("APM_PLUGIN_STARTTIME");
            if(apmPluginStartTimeInMillis == null){
                long time = System.currentTimeMillis();
                apmPluginStartTimeInMillis = Long.toString(time);
                OpManagerServerUtil.addToSystemSettings("APM_PLUGIN_STARTTIME", apmPluginStartTimeInMillis);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Posts form data to an AppManager path with the plugin auth token and returns the body as
     * UTF-8 text, or null on any failure. The base URL carries host and port only, with no context
     * path. The host is serverName or localhost, and the port is am.ssl.port or am.webserver.port
     * depending on useHttps. The cached token is decrypted before use.
     */
    public static String postToApm(String path, NVPair[] formData, boolean useHttps) {
            String apm_authToken = AppManagerAuthUtil.getAPMAuthToken();
         String responseStr = null;
        try
        {
            apm_authToken = ITOMSecurityUtil.getInstance().decrypt("APM_PLUGIN", apm_authToken);
            OpManagerLogger.printLog(1, "AppManagerAuthUtil.postToApm() | Proceeding to execute the API : "+path);

            HTTPResponse rsp = null;
            String hostname = AppManagerAuthUtil.serverName == null ? "localhost" : AppManagerAuthUtil.serverName;

            StringBuffer url = new StringBuffer().append(useHttps ? "https://" : "http://").append(hostname).append(":").append(AppManagerAuthUtil.getProperty(useHttps ? "am.ssl.port" : "am.webserver.port"));
                                    
            if(useHttps)
            {
                // The certificate at the base URL is trusted before any https request goes out.
                AppManagerAuthUtil.trustCertificate(url.toString());
            }
            URI uri = new URI(url.append(path).toString());
            HTTPConnection con = new HTTPConnection(uri);
            // Clears any proxy on this connection, so the request goes straight to the AppManager
            // host.
            con.setCurrentProxy(null, 0);
            NVPair contentType = new NVPair("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            NVPair authToken = new NVPair("authtoken", apm_authToken);
            NVPair headers[] = {contentType, authToken};
            rsp = con.Post(url.toString(), formData, headers);
            responseStr = new String(rsp.getData(), "UTF-8");
            // The response is logged through removeSensitiveValuesFromResponse, so host names,
            // user names, emails and keys are cut from the log text.
            OpManagerLogger.printLog(1, "AppManagerAuthUtil.postToApm() | API : "+url.toString()+" | Response : "+AppManagerAuthUtil.removeSensitiveValuesFromResponse(responseStr));
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally{
            apm_authToken = null;
        }
        
        return responseStr;
    }

    /**
     * Reads the first APMUserRoleMapping row for the login and returns it under the keys
     * apmUserPrivilege and apmUserPermission. With no row, or on an error, the map is empty.
     */
    public static HashMap getPrivilegeDetails(long loginId)
    {
        HashMap privMap = new HashMap();
        try
        {
            SelectQuery sq = new SelectQueryImpl(new Table("APMUserRoleMapping"));
            sq.addSelectColumn(new Column("APMUserRoleMapping", "*"));
            sq.setCriteria(new Criteria(new Column("APMUserRoleMapping","LOGIN_ID"),loginId,QueryConstants.EQUAL));
            
            DataObject dObj = DataAccess.get(sq);
            if(!dObj.isEmpty())
            {
                Row privRow  = dObj.getRow("APMUserRoleMapping");
                String privilege = (String) privRow.get("USER_PRIVILEGE");
                String permission = (String) privRow.get("USER_PERMISSION");
                privMap.put("apmUserPrivilege",privilege);
                privMap.put("apmUserPermission",permission);
            }
        }
        catch(Exception ex)
        {
            OpManagerLogger.printErr(1,"[AppManagerAuthUtil] Error while getting the user privilege of APM plugin for the user:: "+loginId, ex);
        }
        
        return privMap;
    }
    
    /**
     * Maps the pair to a role. Readwrite with All gives ADMIN, Readonly with All gives USERS,
     * Readwrite with Selected gives Delegated, and every other pair, including nulls, gives
     * OPERATOR. Comparisons ignore case.
     */
    public static String getAPMRole(String apmPrivilege, String apmPermission)
    {
        String role = "OPERATOR";
        if(apm_FULLACCESSPRIVILEGE.equalsIgnoreCase(apmPrivilege) && apm_ALLMONITORGROUPS.equalsIgnoreCase(apmPermission)){
            role ="ADMIN";
        }
        else if(apm_READONLYPRIVILEGE.equalsIgnoreCase(apmPrivilege) && apm_ALLMONITORGROUPS.equalsIgnoreCase(apmPermission)){
            role ="USERS";
        }
        else if(apm_FULLACCESSPRIVILEGE.equalsIgnoreCase(apmPrivilege) && apm_SELECTEDMONITORGROUPS.equalsIgnoreCase(apmPermission)){
            role ="Delegated";
        }
        else if(apm_READONLYPRIVILEGE.equalsIgnoreCase(apmPrivilege) && apm_SELECTEDMONITORGROUPS.equalsIgnoreCase(apmPermission)){
            role ="OPERATOR";
        }
        return role;
    }
    
    /**
     * Builds a map from LOGIN_ID, as a Long, to the getAPMRole result for every mapping row. An
     * error stops the walk and returns the rows mapped so far.
     */
    public static HashMap getAPMUserRole()
    {
        HashMap privMap = new HashMap();
        try
        {
            SelectQuery sq = new SelectQueryImpl(new Table("APMUserRoleMapping"));
            sq.addSelectColumn(new Column("APMUserRoleMapping", "*"));
        
            DataObject dObj = DataAccess.get(sq);
            Iterator<Row>  apmUserRow = dObj.getRows("APMUserRoleMapping");
            while(apmUserRow.hasNext())
            {
                if(!dObj.isEmpty())
                {
                    Row privRow  = apmUserRow.next();
                    long loginId = (Long) privRow.get("LOGIN_ID");
                    String privilege = (String) privRow.get("USER_PRIVILEGE");
                    String permission = (String) privRow.get("USER_PERMISSION");
                    String role = getAPMRole(privilege,permission);	
                    privMap.put(loginId, role);
                }
            } 
        }
        catch(Exception ex)
        {
            OpManagerLogger.printErr(1,"[AppManagerAuthUtil] Error while getting the apm user roles", ex);
        }
        
    return privMap;
    }   

    /**
     * Adds every OPM-service token in AppManager's database to APMUserCache, keyed by user name.
     * Existing entries are overwritten, but none are removed. Tokens are cached as stored, and
     * requestApmServer decrypts them when sending. When a user name appears twice, the last row
     * read wins.
     */
    public void loadUserTokensFromAPMDB()
    {
        Connection conn=null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        Map apmUserMap = new HashMap();
        ITOMCacheUtil cacheUtil = ITOMCacheUtil.getInstance();
        
        try {
            
            conn = CommonUtil.getAPMDBConnection();
            if(conn != null){
                ps = conn.prepareStatement("SELECT USERNAME, USERTOKEN FROM AM_UserTokenDetails AT INNER JOIN AM_UserPasswordTable AP ON AP.USERID = AT.USERID WHERE SERVICENAME = 'OPM'");
                rs = ps.executeQuery();
                while(rs.next())
                {
                    String userName = rs.getString("USERNAME");
                    String userToken = rs.getString("USERTOKEN");
                    apmUserMap.put(userName, userToken);
                }
                cacheUtil.putAll("APMUserCache", apmUserMap);
                OpManagerLogger.printLog(1, "APM_Plugin: APM Plugin : userdetails are updated successfully");
                // Set only after the cache update succeeds; a missing connection or an exception
                // leaves the flag as it was.
                isLoadUserTokenSuccess = true;
            }else
                OpManagerLogger.printLog(1, "APM_PLUGIN: AppManagerAuthUtil load User Tokens: Unable to connect APM DB");
        } catch (Exception ex) {
            OpManagerLogger.printLog(1, "APM_PLUGIN: AppManagerAuthUtil: Exception while fetching UserTokens from APM");
        }
        finally{
            // The connection, statement and result set are released on every path, including
            // failures.
            CommonUtil.closeAPMDBConnection(conn, ps, rs);
        }
    }
    
    /**
     * Refreshes one user's cache entry using a bound parameter. When no row matches, any existing
     * entry stays in place.
     */
    public void loadUserTokenCache(String userName)
    {
        Connection conn=null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        ITOMCacheUtil cacheUtil = ITOMCacheUtil.getInstance();
        
        try {
            
            conn = CommonUtil.getAPMDBConnection();
            if(conn != null){
                ps = conn.prepareStatement("SELECT USERNAME, USERTOKEN FROM AM_UserTokenDetails AT INNER JOIN AM_UserPasswordTable AP ON AP.USERID = AT.USERID WHERE SERVICENAME = 'OPM' and USERNAME=?");
                ps.setString(1, userName);
                rs = ps.executeQuery();
                while(rs.next())
                {
                    
                    String userToken = rs.getString("USERTOKEN");                   
                    cacheUtil.put("APMUserCache", userName, userToken);
                                        
                }
                
                OpManagerLogger.printLog(1, "APM_Plugin: APM Plugin : user specific details are updated successfully");
                
            }else
                OpManagerLogger.printLog(1, "APM_PLUGIN: AppManagerAuthUtil: load User specific Tokens: Unable to connect APM DB");
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "APM_PLUGIN: AppManagerAuthUtil: Exception while fetching UserTokens from APM DB",ex);
        }
        finally{
            CommonUtil.closeAPMDBConnection(conn, ps, rs);
        }
    }
    
    /**
     * A null user name gives "" without any lookup; otherwise the result is whatever the cache
     * holds for that name.
     */
    public static String getAPMUserToken(String userName)
    {
        String apmUserToken = "";
        try{
            if(userName!= null)
            {
                apmUserToken = (String)ITOMCacheUtil.getInstance().get("APMUserCache", userName);
            }
        }catch(Exception ex)
        {
            OpManagerLogger.printErr(1, "APM_PLUGIN: AppManagerAuthUtil: Exception while getting UserToken",ex);
        }
        
        return apmUserToken;
    }
    
    /**
     * Returns the plugin token from APMAuthCache, which requestApmServer and postToApm decrypt
     * before sending; gives "" if the lookup throws.
     */
    public static String getAPMAuthToken()
    {
        String apmAuthToken = "";
        try{
            apmAuthToken = (String)ITOMCacheUtil.getInstance().get("APMAuthCache", "apm_authToken");
        }catch(Exception ex)
        {
            OpManagerLogger.printErr(1, "APM_PLUGIN: AppManagerAuthUtil: Exception while getting AuthToken",ex);
        }
        
        return apmAuthToken;
    }
    
    public void removeAPMUserTokenCache(String userName)
    {        
       try{
            ITOMCacheUtil.getInstance().remove("APMUserCache", userName);
       }catch(Exception ex)
       {
            OpManagerLogger.printErr(1, "APM_PLUGIN: AppManagerAuthUtil: Exception while removing UserToken",ex);
       } 
        
    }

    /**
     * Reads am.server.type only while apmServerType is null, so each call reads the file again
     * until the key is found; a missing key keeps it null.
     */
    public void setAPMServerType()
    {
        if(apmServerType ==null)
        {
            Properties props = null;
            FileInputStream fis = null;
            if(isAppManagerInstalled() && pluginConfFile.exists())
            {
                try
                {
                    fis = new FileInputStream(pluginConfFile);
                    props = new Properties();
                    props.load(fis);

                    if(props.getProperty("am.server.type")!= null){
                    apmServerType = props.getProperty("am.server.type");
                    }
                }
                catch(Exception e)
                    {
                    OpManagerLogger.printLog(4,"Exception in setting apm server type()"+e);
                    }
                finally{
                    if (fis!=null){
                        try{
                            fis.close();
                        }
                        catch(IOException ex){
                                OpManagerLogger.printLog(4,"Exception in setAPMServerType() while closing fis"+ex);
                    }
                }
            }
        }
    }

    }

    /**
     * This method gets startup details from the StartupDetails properties file
     * @return Properties
     */
    public static Properties getStartupLogDetails() {
        // Returns null when AppManager is not installed or the startup file is absent. Otherwise
        // the file's keys are returned with apmStartupTime, isStartupSuccess, message and, when
        // present, errorOccurredAt added.
        Properties props = null;
        FileInputStream fis = null;

        try {
            if(isAppManagerInstalled() && startupLogFile.exists()) {

                fis = new FileInputStream(startupLogFile);
                props = new Properties();
                props.load(fis);

                if(props != null && !props.isEmpty()) {
                    String startupTime = props.getProperty("ProductStartedTime");
                    String isStartupSuccess = props.getProperty("IsSuccessfullyStarted");
                    String message = props.getProperty("StartupDetails");
                    String errorTime = props.getProperty("ErrorOccurredTime");

                    // Properties rejects null values, so a file without ProductStartedTime or
                    // IsSuccessfullyStarted ends in the catch, and the props returned hold only
                    // the keys set up to that point.
                    props.setProperty("apmStartupTime", startupTime);
                    props.setProperty("isStartupSuccess", isStartupSuccess);

                    // A message that XSSUtil flags is replaced by the localized XSS warning naming
                    // StartupDetails, and the flagged text is not passed on.
                    if(XSSUtil.detectXSS(message)){
                        String errorMsgKey = "webclient.api.security.XSS_DETECTED";
                        message = MessageFormat.format(NmsUtil.GetString(errorMsgKey), "StartupDetails");
                    }
                    props.setProperty("message", message);

                    if(errorTime != null) {
                        props.setProperty("errorOccurredAt", errorTime);
                    }
                }
            }
        }
        catch(Exception ex) {
            OpManagerLogger.printErr(1, "APM_Plugin: AppManagerAuthUtil: Exception in getStartupLogDetails()", ex);
        }
        finally {
            if (fis!=null){
                try{
                    fis.close();
                }
                catch(IOException ex){
                    OpManagerLogger.printErr(4, "APM_Plugin: AppManagerAuthUtil: Exception in getAppManagerParams() while closing fis", ex);
                }
            }
        }

        OpManagerLogger.printLog(1, "APM_Plugin: AppManagerAuthUtil: getStartupLogDetails ::  startup properties : "+props);
        return props;
    }

    /**
     * This method adds sync status and time taken details to APMPluginSyncStatus table
     * @param startTime
     * @param status : Sync status of APM Plugin
     * @param message : Message stored with the sync status
     */
    public static void setAPMSyncStatusDetails(long startTime, String status, String message)
    {
        // Writes only on uninstall or when the status id is above the last known state, so the
        // recorded state moves forward. The table holds a single row: it is added when the table
        // is empty (except on uninstall) and updated otherwise.
        try
        {
            boolean isUnInstalled = APMUNINSTALLED.equalsIgnoreCase(message);
            OpManagerLogger.printLog(4,"APM_Plugin: AppManagerAuthUtil: setAPMSyncStatusDetails is invoked : INIT SYNC STATE - "+status+" | USER SYNC STATE - "+apmUserSyncStatus+" | UnInstalled - "+isUnInstalled);

            int syncStatusId = APMPluginConstants.syncStatusMap.get(status);
            if (isUnInstalled || syncStatusId > apmInitialSyncState)
            {
                // Elapsed milliseconds are divided by 1000 with integer division, so a start
                // 12,500 ms ago stores 12 in TIME_TAKEN.
                long timeTakenInMS = (System.currentTimeMillis() - startTime)/1000;
                int userSyncState = "USER_SYNC_SUCCESS".equalsIgnoreCase(apmUserSyncStatus)? 1 : 0;

                // Messages longer than 90 characters are cut to 90 characters plus "...", 93 in
                // all.
                if(message.length() > 90) {
                    message = message.substring(0,90) + "...";
                }

                DataObject syncDO = DataAccess.get("APMPluginSyncStatus", (Criteria) null);
                if(syncDO.isEmpty())
                {
                    if(!isUnInstalled) {
                        Row r = new Row("APMPluginSyncStatus");
                        r.set("SYNC_STATUS", status);
                        r.set("SYNC_STATE",syncStatusId);
                        r.set("USER_SYNC_STATUS",userSyncState);
                        r.set("TIME_TAKEN", timeTakenInMS);
                        r.set("MESSAGE", message);
                        syncDO.addRow(r);
                        apmInitialSyncState = syncStatusId;
                        OpManagerLogger.printLog(4,"APM_Plugin: AppManagerAuthUtil: setAPMSyncStatusDetails :: Add Operation : timeTakenInMS = "+timeTakenInMS);
                    }
                }
                else
                {
                    Row r = syncDO.getFirstRow("APMPluginSyncStatus");
                    int state = (int) r.get("SYNC_STATE");
                    // The stored state replaces the in-memory value, which is back at -1 after
                    // each class load.
                    apmInitialSyncState = state;

                    if(isUnInstalled)
                    {
                        String comment =  (String) r.get("MESSAGE");
                        // On uninstall only MESSAGE changes: a stored "Sync done" becomes
                        // "UNINSTALLED - Sync done", and the result is cut again at 90 characters.
                        message = message + " - "+comment;

                        if(message.length() > 90) {
                            message = message.substring(0,90) + "...";
                        }

                        r.set("MESSAGE", message);
                        syncDO.updateRow(r);
                        OpManagerLogger.printLog(4,"APM_Plugin: AppManagerAuthUtil: setAPMSyncStatusDetails :: Message updated since APM is UnInstalled - "+message);
                    }
                    else{
                        // When both the stored and the new state are 3, the row is left unchanged,
                        // even if the earlier check passed on an older in-memory state.
                        if(state != 3 || syncStatusId != 3){
                            r.set("SYNC_STATUS", status);
                            r.set("SYNC_STATE",syncStatusId);
                            r.set("USER_SYNC_STATUS",userSyncState);
                            r.set("TIME_TAKEN", timeTakenInMS);
                            r.set("MESSAGE", message);
                            syncDO.updateRow(r);
                            apmInitialSyncState = syncStatusId;
                            OpManagerLogger.printLog(4,"APM_Plugin: AppManagerAuthUtil: setAPMSyncStatusDetails :: Update Operation : timeTakenInMS = "+timeTakenInMS);
                        }
                    }
                }
                // Commits whatever was added or updated in the data object above.
                DataAccess.update(syncDO);
            }
        }
        catch(Exception ex)
        {
            OpManagerLogger.printErr(1,"APM_Plugin: AppManagerAuthUtil: setAPMSyncStatusDetails :: Exception while adding/updating entry in the table",ex);
        }
    }
}
