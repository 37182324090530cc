/*
 * Builds localized error messages for the API and writes them as error responses. Most public
 * methods pair a message, looked up by resource key through NmsUtil.GetString, with a fixed
 * numeric code and pass both to sendResponse, which picks a JSON or XML body from the request URI.
 * The methods ending in Msg return only the text, for callers that build their own reply. The
 * three-argument sendResponse writes a JSON error from a body the caller built.
 */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.nms.util.NmsUtil;

import java.text.MessageFormat;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Class to process all the error messages.
 */
public class APIError {

    public static String genErrMsg() {
        return NmsUtil.GetString("webclient.api.xml.generr");
    }
    
    /**
     * A missing apiKey gets the not-available message, and any other value, even an empty one,
     * gets the failed message.
     */
    public static String authFailMsg(String apiKey) {
        if (apiKey == null) {
            return NmsUtil.GetString("webclient.api.xml.apikeynotavialable");
        }
        return NmsUtil.GetString("webclient.api.xml.authfailed");
    }

    /**
     * Uses the same split for the plugin token, and on failure the token is formatted into the
     * message with MessageFormat.
     */
    public static String pluginAuthFailMsg(String authtoken) {
        if (authtoken == null) {
            return NmsUtil.GetString("webclient.api.xml.authtokennotavialable");
        }
        return MessageFormat.format(NmsUtil.GetString("webclient.api.xml.pluginauthfailed"), authtoken);
    }

    public static String unKnownURLErrMsg() {
        return NmsUtil.GetString("webclient.api.xml.urlincorrect");
    }

    public static String urlBlockedMsg() {
        return NmsUtil.GetString("webclient.api.xml.blockedurl");
    }

    public static String unSupportedMethodMsg(String method) {
        return MessageFormat.format(NmsUtil.GetString("webclient.api.xml.unsupportedmethod"), method);
    }

    /**
     * genError, authFailed and pluginAuthFailed all send code 5000, so only the message tells them
     * apart.
     */
    public static void genError(HttpServletRequest request , HttpServletResponse response){
        sendResponse(request,response,5000, genErrMsg());
    }
    
    public static void authFailed(HttpServletRequest request , HttpServletResponse response){
        sendResponse(request,response,5000, authFailMsg(request.getParameter("apiKey")));
    }

    public static void pluginAuthFailed(HttpServletRequest request , HttpServletResponse response){
        sendResponse(request,response,5000, pluginAuthFailMsg(request.getParameter("APM_AUTHTOKEN")));
    }
    /**
     * Reads the token from the TPI_SERVICENOW header rather than a parameter, but shares the
     * plugin messages.
     */
    public static void tpiPluginAuthFailed(HttpServletRequest request , HttpServletResponse response){
        sendResponse(request,response,5000, pluginAuthFailMsg(request.getHeader("TPI_SERVICENOW")));
    }
    public static void unKnownURLErr(HttpServletRequest request , HttpServletResponse response){
        sendResponse(request,response,5002, unKnownURLErrMsg());
    }
    
    public static void urlBlocked(HttpServletRequest request , HttpServletResponse response){
        sendResponse(request,response,5004, urlBlockedMsg());
    }
    
    public static void unSupportedMethod(HttpServletRequest request , HttpServletResponse response){
        // The message names the other method: a POST request is told to use GET, and any other
        // method, PUT included, is told to use POST.
        sendResponse(request,response,5005,unSupportedMethodMsg(request.getMethod().equals("POST")?"GET":"POST"));
    }

    public static void unAuthorizedAccess(HttpServletRequest request , HttpServletResponse response) {
        sendResponse(request,response,5000, NmsUtil.GetString("webclient.general.noprivilege"));
    }
    
    public static void opmeeRequestInvalid(HttpServletRequest request , HttpServletResponse response) {
        sendResponse(request,response,5000,NmsUtil.GetString("Invalid key request is invoked from Central"));
    }

    public static void opmeeRequestSharedFolderDisconnected(HttpServletRequest request , HttpServletResponse response){
        sendResponse(request,response,5000,NmsUtil.GetString("webclient.enterprise.sharedfolder.disconnected"));
    }

    public static String dbLockedMsg() {
        return NmsUtil.GetString("webclient.api.json.dblocked");
    }

    public static void dbLocked(HttpServletRequest request , HttpServletResponse response) {
        sendResponse(request,response,5012 , dbLockedMsg());
    }

    public static String internalAPIMsg(){
        return NmsUtil.GetString("webclient.api.json.internalapi");
    }

    public static void internalAPI(HttpServletRequest request , HttpServletResponse response) {
        sendResponse(request,response,5013 , internalAPIMsg());
    }

    public static void maintenanceMode(HttpServletRequest request , HttpServletResponse response) {
        sendResponse(request,response,4999 , NmsUtil.GetString("webclient.api.json.maintenance"));
    }

    /**
     * Picks the body format from the request URI and lets that APIResponse build and write the
     * error with the given code and message.
     */
    public static void sendResponse(HttpServletRequest request , HttpServletResponse response , int respCode , String msg){
        String uri = request.getRequestURI();
        // collapse repeated slashes in the URI
        Boolean uriContainsDoubleSlash = Pattern.compile("(.*)//(.*)").matcher(uri).matches();
        if(uriContainsDoubleSlash) {
            uri = uri.replaceAll("(/)+", "/");
        }
        // Only the path decides the format. Example: /api//json/list collapses to /api/json/list
        // and gets a JsonResponse, as do paths under /client/api/json and /apmplugin/api/json,
        // while any other path gets an XmlResponse.
        APIResponse resp = (uri.startsWith("/api/json") ||  uri.startsWith("/client/api/json")
                || uri.startsWith("/apmplugin/api/json") ) ? new JsonResponse(): new XmlResponse();
        resp.sendResponse(response, resp.getErrorResponse(respCode, msg));
    }

    /**
     * Adds code to the caller's respBody object itself, then writes that object under an error
     * key. Example: a body holding a message, with code 404, becomes an error object holding the
     * message and code 404. A null respBody throws before the body is written, and writer errors
     * reach the caller.
     */
    public static void sendResponse(HttpServletResponse response , int respCode , JSONObject respBody) throws Exception {
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        JSONObject jsonResponse = new JSONObject();
        respBody.put("code", respCode);
        jsonResponse.put("error", respBody);
        response.getWriter().write(jsonResponse.toString());
    }
    public static void urlBlockedForBase(HttpServletRequest request, HttpServletResponse response) {
        sendResponse(request,response,5500, urlBlockedMsgForBase());
    }
    public static String urlBlockedMsgForBase(){
        // The text depends on the edition flag: the standard edition gets one key and every other
        // edition gets another.
        if (NmsUtil.isOPMStandardEdition) {
              return NmsUtil.GetString("webclient.api.xml.blockedurl.standardedition");
        } else {
              return NmsUtil.GetString("webclient.api.standardedition.blockedurl");
        }
    }
    public static void urlBlockedForLite(HttpServletRequest request , HttpServletResponse response){
        sendResponse(request,response,5800, urlBlockedMsgForLite());
    }
    public static String urlBlockedMsgForLite(){
        return NmsUtil.GetString("webclient.api.xml.blockedurl.liteedition");
    }

    /**
     * Both probe errors share code 16000 and differ only in their message.
     */
    public static void probeNotReachable(HttpServletRequest request, HttpServletResponse response) {
        sendResponse(request, response, 16000, NmsUtil.GetString("ncmee.apierror.probeNotRunning"));
    }

    public static void probeRequestFailed(HttpServletRequest request, HttpServletResponse response) {
        sendResponse(request, response, 16000, NmsUtil.GetString("webclient.vimonitor.editinfo.remoteerr"));
    }
}
