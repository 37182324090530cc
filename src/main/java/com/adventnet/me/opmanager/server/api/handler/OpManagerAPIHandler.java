/*
 * Handles the API request that adds a user. The public addUser reads the version from the request
 * URI and hands the request to the v2 admin handler when the version is not "v1". The private
 * overload holds a step-by-step validation and creation path. It returns a numeric result code,
 * and getResponseData turns that code into a success or error body, reading the values that path
 * leaves in resp.prop.
 */
package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIResponse;
import com.adventnet.me.opmanager.server.api.handler.v2.AdminV2ApiHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.UserContactInfoUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.authentication.UserConfigAPI;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.server.adauthentication.WinDomainDiscoveryUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.text.MessageFormat;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OpManagerAPIHandler extends DefaultAPIHandler{ 
	
	public void addUser(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The groups are an optional /client prefix, the format, the version, the path and the
        // last segment. Group 3 holds the version segment with its leading slash, or null when the
        // URI has none.
        Matcher m = Pattern.compile("(/client)?/api/(json|xml)(/v1|/v2)?(/.*)/([^/]*)").matcher(request.getRequestURI()); //No I18N
        m.matches();
		if(!"v1".equals(m.group(3))){ //No I18N
            AdminV2ApiHandler adminV2 = new AdminV2ApiHandler();
            adminV2.addUser(params,request, response);
        }
    }
    
    /**
     * Returns 3006 on success, or the code of the first failed check. Missing parameters (5003)
     * are reported before empty ones (5006), so errList is empty again when the empty checks
     * start. A password is required only when no domain is given.
     */
    private int addUser(APIRequestParams params, HttpServletRequest request) {
        try {
            String userName = request.getParameter("userName");
            String password = request.getParameter("password");
            String privilege = request.getParameter("privilege");
            String domainName=request.getParameter("domainName");
            Vector errList = new Vector();
            if (userName == null) {
                errList.add("userName");    //No I18N
            }
            if (domainName==null && password == null) {
                errList.add("password");    //No I18N
            }
            if (privilege == null) {
                errList.add("privilege");   //No I18N
            }
            if (!errList.isEmpty()) {
                params.resp.prop.put("params",util.getListAsString(errList));     //No I18N
                return 5003;
            }
            if (userName.equals("")) {
                errList.add("userName");    //No I18N
            }
            if (domainName==null && password.equals("")) {
                errList.add("password");    //No I18N
            }
            if (!errList.isEmpty()) {
                params.resp.prop.put("params",util.getListAsString(errList));     //No I18N
                return 5006;
            }
            // The limit is 50 characters, and param1 and param2 fill the length message in
            // getResponseData.
            if(userName.length() > 50){
                params.resp.prop.put("param1","userName");    //No I18N
                params.resp.prop.put("param2","50");    //No I18N
                return 5008;
            }
            // A name without '@' is answered with 5009. A name that has '@' but fails
            // util.validateEmail gets 5007, with the listed characters as the first message
            // argument.
            if(userName.indexOf("@") == -1){
                params.resp.prop.put("param","userName"); //No I18N
                return 5009;
            }else{
                if (!util.validateEmail(userName)) {
                    params.resp.prop.put("param1","\\/:*?\"<>|%#&");    //No I18N
                    params.resp.prop.put("param2","userName");    //No I18N
                    return 5007;
                }
            }
            if(domainName!=null && !WinDomainDiscoveryUtil.getInstance().isDomainExists(domainName.toUpperCase())){
                return 5166;    //Given domain name doesn't exist.
            }
            
            // With no domain, the literal "NULL" is stored and passed on. A domain user's password
            // is cleared, so only local accounts keep one.
            domainName=domainName==null?"NULL":domainName.toUpperCase();    //No I18N
            request.setAttribute("domainName", domainName);     //No I18N
            
            if(!"NULL".equals(domainName)){
                password=""; //No i18n
            }
           
            // This match is case-sensitive, so "administrators" is rejected with 5163.
            if (!(privilege.equals("Administrators") || privilege.equals("Operators"))) {
                return 5163;
            }
                
            if(UserContactInfoUtil.getInstance().checkUserExistence(userName, domainName)==1){
                params.resp.prop.put("userName",userName);    //No I18N
                return 5164;
            }
            
            Vector group = new Vector();
            String bViews = request.getParameter("bvName"); 
            if(bViews!=null){
                final Vector<String> mapNames=((MapAPI)NmsUtil.getAPI("MapAPI")).getMapNames();    //No I18N
                // The comma list becomes an alternation, and every map whose name matches adds a
                // group. For example, bvName "Sales,HR" builds "(Sales|HR)_bview.netmap". A map
                // "sales_bview.netmap" then adds "sales_bv", taking the case from the map name. If
                // no map matches, the result is 5165.
                final Pattern p=Pattern.compile("("+bViews.replace(",", "|")+")_bview.netmap",Pattern.CASE_INSENSITIVE);    //No I18N
                Matcher m=null;
                for(final String mapName:mapNames){
                    if((m = p.matcher(mapName)).matches()){
                        group.addElement(m.group(1)+"_bv");    //No I18N
                    }
                }
                
                if(group.isEmpty()){
                    params.resp.prop.put("bvName",bViews);    //No I18N 
                    return 5165;
                }
            }
            
        	// The licence check runs only after all input checks pass and before any account is
        	// created.
        	if(!LicenseFrameWorkAPI.getInstance().isAllowed(19)){
                return 5162;
            }
        	
            final UserConfigAPI userConfigApi=(UserConfigAPI)NmsUtil.getAPI("UserConfigAPI");
            if(!userConfigApi.createNewAccount(userName, domainName, password, privilege,0 ,0 )) {
                return 5161;
            }
            
            // The extra groups are added only after the account exists. For example, an
            // Administrators user with no bvName ends with the single group "Operators". A user
            // with an empty group list is not assigned to any group.
            if(bViews!=null){
                group.addElement("Customers");    //No I18N
            }
            
            if(privilege.equalsIgnoreCase("Administrators")){    //No I18N
                group.addElement("Operators");    //No I18N
            }
            
            if(!group.isEmpty()){
                userConfigApi.assignUserToGroup(userName, domainName, group);
            }
            
            // These follow-up steps run only after a successful create. An exception in any of
            // them is caught below and reported as 5161.
            WinDomainDiscoveryUtil.getInstance().updateUserDetailsInMemory();
            ReportUtil.addFavReportsToNewUser(userName, domainName);
            util.addUserContactInfo(request);       
        } catch (Exception ex) {
            OpManagerLogger.printErr(1,"OpManager API:: Exception Occured : ",  ex);
            return 5161;
        }
        return 3006;
    }
    
    /**
     * Codes 3006 and 5162 return a plain generated response instead of an error body. Any code
     * without a case gets a null message.
     */
    private  String getResponseData(APIResponse resp,int respCode){
        String msg=null;
        switch(respCode){
        case 3006 :
            return resp.generateResponse(NmsUtil.GetString("webclient.api.adduser.successmsg"));    //No I18N
        case 5003:
            msg=MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"),resp.prop.get("params"));    //No I18N
            break;
        case 5006:
            msg=MessageFormat.format(NmsUtil.GetString("webclient.api.parameterempty"),resp.prop.get("params"));    //No I18N
            break;
        case 5007:
            msg=MessageFormat.format(NmsUtil.GetString("webclient.api.unsupportedchars"),resp.prop.get("param1"),resp.prop.get("param2"));    //No I18N
            break;
        case 5008:
            msg=MessageFormat.format(NmsUtil.GetString("webclient.api.parameterlengthexceed"),resp.prop.get("param1"),resp.prop.get("param2"));    //No I18N
            break;
        case 5161:
            msg=NmsUtil.GetString("webclient.api.adduser.failedmsg");   //Add User Failed
            break;
        case 5162:
            return resp.generateResponse(NmsUtil.GetString("webclient.login.loginfailed.usercountexceeded"));    //No I18N
        case 5163:
            msg=NmsUtil.GetString("webclient.api.adduser.invalidprivilege");    //Invalid Privileges!
            break;
        case 5164:
            msg=MessageFormat.format(NmsUtil.GetString("webclient.api.adduser.alreadyexists"),resp.prop.get("userName"));    //username already exists
            break;
        case 5165:
            msg=MessageFormat.format(NmsUtil.GetString("webclient.api.adduser.bvnotexist"),resp.prop.get("bvName"));    //bvName doesn't exists
            break;
        case 5166:
            msg=NmsUtil.GetString("webclient.api.adduser.domainnotexist");   //Given domain name doesn't exist.
            break;
        }
        return resp.getErrorResponse(respCode, msg);
    }

}
