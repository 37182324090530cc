/*
 * Serves the MIB browser's HTTP API. Each handler reads request parameters, builds a Properties of
 * SNMP settings with defaults, passes it to the MibBrowserApiUtil held in mib, and writes JSON or
 * an error through params.resp. The get, get-next and table handlers share one flow. A missing oid
 * or mibname yields 5003 and an empty one yields 5006; setSnmpBaseDetails then fills the common
 * keys. After that, the path is either the v3 one (setSnmpv3Params plus snmpv3Discovery) or a
 * community-based v1/v2 path. Any result carrying an "error" key becomes a 5000 response.
 * evaluateCustomSNMPOID turns an OID expression into postfix form, fetches the values and
 * evaluates it per row through evaluateCustomExpression.
 */
package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.opmanager.server.MonitoringLogger;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIResponse;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.MibBrowserApiUtil;
import com.adventnet.me.opmanager.server.util.DiscoverySettingsApi;
import com.adventnet.nms.poll.ExpressionParser;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MibBrowserApiHandler extends DefaultAPIHandler{
	
	/**
	 * Written to only by the three SNMP request handlers, one WARNING entry each, naming the host
	 * parameter as sent.
	 */
	private static Logger logger = Logger.getLogger(MibBrowserApiHandler.class.getName());
	/**
	 * One helper per handler object, shared by every request this handler serves. Nearly all SNMP,
	 * MIB, credential and sibling work is delegated to it; getSnmpOID goes through PureServerUtils
	 * instead.
	 */
	public MibBrowserApiUtil mib = new MibBrowserApiUtil();
	
    /**
     * Builds the settings common to get, get-next and table: host, oid, resultstr, SnmpVersion and
     * MibName. The stored keys are capitalised differently from the request names, and callers
     * read them back as SnmpVersion. Properties rejects null values, so oid and mibname must be
     * non-null here; every caller checks both before calling.
     */
    public Properties setSnmpBaseDetails(APIRequestParams params, HttpServletRequest request,HttpServletResponse response)throws Exception
    {
	    Properties snmpDetail = new Properties();
	    
	    String host = request.getParameter("host");
	    final String oid = request.getParameter("oid");
	    String resultstr = request.getParameter("resultstr");
	    String snmpversion = request.getParameter("snmpversion");
	    final String mibname = request.getParameter("mibname");
	    
	    // Properties cannot hold null, so an absent resultstr is stored as an empty string.
	    if (resultstr == null)
	    {
	    	resultstr = "";
	    }
	    // A request with no host, or an empty one, is directed at localhost.
	    if(host == null || "".equals(host)){
	    	host = "localhost";
	    }
	    // The default does not equal "snmp3", so a request without a version takes the
	    // community-based branch in the callers.
	    if(snmpversion == null || "".equals(snmpversion)){
	    	snmpversion = "Snmp_Version1";
	    }
	    
	    snmpDetail.setProperty("host",host);
	    snmpDetail.setProperty("oid",oid);
	    snmpDetail.setProperty("resultstr",resultstr);
	    snmpDetail.setProperty("SnmpVersion",snmpversion);
	    snmpDetail.setProperty("MibName",mibname);
	    
	    return snmpDetail;
    }

    /**
     * Runs an SNMP GET for one OID and returns the helper's result Properties as JSON. The choice
     * between v3 and community settings and the credential lookup happen before the helper is
     * called.
     */
    public void snmpGet(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception 
    {
    	// The host is logged before defaults are applied, so this line can show null for a request
    	// that later targets localhost.
    	logger.log(Level.WARNING,"Mib Browser :: snmpGet method called for Device "+request.getParameter("host"));
    	try{
	    	String oidStr = request.getParameter("oid");
	        String mibname = request.getParameter("mibname");
	        String credentialNames = "";
	    	String[] param = new String[] {"oid","mibname"};
	        // Both lists check the same two names. The missing list is tested first, so a request
	        // lacking oid gets 5003 even if mibname is also empty.
	        List errList = util.getMissingParams(request, param);
	        List emptyList = util.getEmptyParams(request, param);
	        if(!(errList.isEmpty()))
		    {
	        	// getResponseData reads this "params" entry to fill the parameter names into the
	        	// message text.
	        	params.resp.prop.put("params",util.getListAsString(errList));
	        	params.resp.sendResponse(response, getResponseData(params.resp,5003));
	        	return;
		    }
	        if(!(emptyList.isEmpty())) {
	        	params.resp.prop.put("params", util.getListAsString(emptyList));
	        	params.resp.sendResponse(response, getResponseData(params.resp, 5006) );
	        	return;
	        }
		    // At this point oid and mibname are present and non-empty, which setSnmpBaseDetails
		    // needs because Properties rejects nulls.
		    Properties snmpDetail = setSnmpBaseDetails(params,request, response);
		    String remoteaddress = snmpDetail.getProperty("host");
		    // Only the exact string "snmp3" selects the v3 path; any other value, including the
		    // Snmp_Version1 default, goes to the community branch.
		    if (snmpDetail.getProperty("SnmpVersion").equals("snmp3")) {
		    	// The returned Properties carries result=false on failure. It also carries
		    	// responseSent when setSnmpv3Params has already written its own error, which stops
		    	// a second response from being written to the same HttpServletResponse.
		    	Properties snmp = setSnmpv3Params(params,request, response);
		    	String result = null;
                if (snmp != null) {
                      result = snmp.getProperty("result");
                      if (result != null && result.equalsIgnoreCase("false")) {
                    	  	if (snmp.getProperty("responseSent") == null)
                    	  		params.resp.sendResponse(response, params.resp.getErrorResponse(5000, snmp.getProperty("errMsg")));
                    	  	return;
                      }
                }
                // Any string other than "NoError" is sent as the error text of a 5000 response.
                result = mib.snmpv3Discovery(snmp);
                if (!result.equals("NoError"))
                {
                	params.resp.sendResponse(response, params.resp.getErrorResponse(5000, result));
                	return;
                }
		    }
		    else	
		    {
		    	// Community-based defaults: community public, port 161, timeout 1 and retries 0,
		    	// all kept as strings in snmpDetail.
		    	String community = request.getParameter("community");
		    	String  port = request.getParameter("port");
		    	String timeout = request.getParameter("timeout");
		    	String retries = request.getParameter("retries");
		    	if(community == null || "".equals(community)){
		    		community = "public";
		    	}
		    	if(port == null || "".equals(port)){
		    		port = "161";
		    	}
		    	if(timeout == null || "".equals(timeout)){
		    		timeout = "1";
		    	}
		    	if(retries == null || "".equals(retries)){
		    		retries = "0";
		    	}
		    	snmpDetail.setProperty("community",community);
		    	snmpDetail.setProperty("port",port);
		    	snmpDetail.setProperty("timeout",timeout);
		    	snmpDetail.setProperty("retries",retries);
		    	// The bulk settings maxrepetitions (default 50) and nonrepeaters (default 0) are
		    	// added only for a v2 version string. This handler accepts both "Snmp_Version2c"
		    	// and "snmp2", while the get-next and table handlers test only "snmp2".
		    	if(snmpDetail.getProperty("SnmpVersion").equals("Snmp_Version2c") || snmpDetail.getProperty("SnmpVersion").equals("snmp2"))
		    	{
		    		String maxrepetitions = request.getParameter("maxrepetitions");
		    		String nonrepeaters = request.getParameter("nonrepeaters");
		    		if(maxrepetitions == null || "".equals(maxrepetitions))
		    			maxrepetitions = "50";
		    		if(nonrepeaters == null || "".equals(nonrepeaters))
		    			nonrepeaters = "0";
		    		snmpDetail.setProperty("maxrepetitions",maxrepetitions);
		    		snmpDetail.setProperty("nonrepeaters",nonrepeaters);
		    	}
			    // With credentialNames the helper fills snmpDetail from the named credentials;
			    // otherwise it settles the v1/v2 settings for the address itself.
			    credentialNames = request.getParameter("credentialNames");
			    if(credentialNames!=null){
			    	mib.setCredentialForDevice(remoteaddress, credentialNames, snmpDetail);
			    }else{
			    	mib.setSnmpVersionV1ORV2(remoteaddress, snmpDetail);
			    }
		    }
		    // The helper signals failure with an "error" key. Otherwise the whole Properties is
		    // turned into the JSON reply.
		    Properties snmpGetDetails = mib.snmpGet(snmpDetail, remoteaddress);
		    String errorMsg = (String) snmpGetDetails.get("error");
		    if( errorMsg == null){
		    	
		    	params.resp.sendResponse(response , util.propertiesToJson(snmpGetDetails));
		    }else{
		    	
		    	params.resp.sendResponse(response, params.resp.getErrorResponse(5000, errorMsg ));		    	
		    }
	    }
    	catch (Exception ex){
    		// An exception here is only printed; this method writes no response of its own in that
    		// case.
    		ex.printStackTrace();
    	}
        
    }
    
	/**
	 * Runs an SNMP GET-NEXT with the same validation, defaults and credential handling as snmpGet,
	 * and replies with the helper's result Properties as JSON.
	 */
	public void snmpGetNext(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception 
	{
		try{
			logger.log(Level.WARNING,"Mib Browser :: snmpGetNext method called for Device "+request.getParameter("host"));
			String oidStr = request.getParameter("oid");
		    String mibname = request.getParameter("mibname");
		    String credentialNames = "";
		    String[] param = new String[] {"oid","mibname"};
		    List errList = util.getMissingParams(request, param);
		    List emptyList = util.getEmptyParams(request, param);
		    if(!(errList.isEmpty()))
		    {
		        	params.resp.prop.put("params",util.getListAsString(errList));
		        	params.resp.sendResponse(response, getResponseData(params.resp,5003));
		        	return;
		    }
		    if( !(emptyList.isEmpty()) ) {
		        	params.resp.prop.put("params",util.getListAsString(emptyList));
		        	params.resp.sendResponse(response, getResponseData(params.resp,5006) );
		        	return;
		    }
			Properties snmpDetail = setSnmpBaseDetails(params,request,response);
		    String remoteaddress = snmpDetail.getProperty("host");
		    // The v3 path is identical to snmpGet: a failure reported by setSnmpv3Params or a
		    // discovery string other than "NoError" ends the request with a 5000 response.
		    if (snmpDetail.getProperty("SnmpVersion").equals("snmp3")) {
		    	Properties snmp = setSnmpv3Params(params,request, response);
		    	String result = null;
                if (snmp != null) {
                      result = snmp.getProperty("result");
                      if (result != null && result.equalsIgnoreCase("false")) {
                    	  	if (snmp.getProperty("responseSent") == null)
                    	  		params.resp.sendResponse(response, params.resp.getErrorResponse(5000, snmp.getProperty("errMsg")));
                    	  	return;
                      }
                }
                result = mib.snmpv3Discovery(snmp);
                if (!result.equals("NoError"))
                {
                	params.resp.sendResponse(response, params.resp.getErrorResponse(5000, result));
                	return;
                }
		    }
		    else	
		    {
		    	// The same defaults as in snmpGet: public, 161, 1 second and 0 retries.
		    	String community = request.getParameter("community");
		    	String  port = request.getParameter("port");
		    	String timeout = request.getParameter("timeout");
		    	String retries = request.getParameter("retries");
		    	if(community == null || "".equals(community))
		    		community = "public";
		    	if(port == null || "".equals(port))
		    		port = "161";
		    	if(timeout == null || "".equals(timeout))
		    		timeout = "1";
		    	if(retries == null || "".equals(retries))
		    		retries = "0";
		    	snmpDetail.setProperty("community",community);
		    	snmpDetail.setProperty("port",port);
		    	snmpDetail.setProperty("timeout",timeout);
		    	snmpDetail.setProperty("retries",retries);
		    	// Unlike snmpGet, only "snmp2" adds the bulk settings here; "Snmp_Version2c" gets
		    	// none.
		    	if(snmpDetail.getProperty("SnmpVersion").equals("snmp2"))
		    	{
		    		String maxrepetitions = request.getParameter("maxrepetitions");
		    		String nonrepeaters = request.getParameter("nonrepeaters");
		    		if(maxrepetitions == null || "".equals(maxrepetitions))
		    			maxrepetitions = "50";
		    		if(nonrepeaters == null || "".equals(nonrepeaters))
		    			nonrepeaters = "0";
		    		snmpDetail.setProperty("maxrepetitions",maxrepetitions);
		    		snmpDetail.setProperty("nonrepeaters",nonrepeaters);
		    	}
			    credentialNames = request.getParameter("credentialNames");
			    if(credentialNames!=null){
			    	mib.setCredentialForDevice(remoteaddress, credentialNames, snmpDetail);
			    }else{
			    	mib.setSnmpVersionV1ORV2(remoteaddress, snmpDetail);
			    }
		    }
		    // The helper's "error" key decides between a 5000 response and the JSON of the full
		    // result.
		    Properties snmpGetNextDetails = mib.snmpGetNext(snmpDetail, remoteaddress);
		    
		    String errorMsg = (String) snmpGetNextDetails.get("error");
		    if( errorMsg == null){
		    	
		    	params.resp.sendResponse(response , util.propertiesToJson(snmpGetNextDetails));
		    }else{
		    	
		    	params.resp.sendResponse(response, params.resp.getErrorResponse(5000, errorMsg ));		    	
		    }
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Walks an SNMP table for the given OID. Validation and settings follow snmpGet, but the
	 * helper returns a Map, which is sent through mapToJSON instead of propertiesToJson.
	 */
	public void snmpTable(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception 
	{
		try{
		    logger.log(Level.WARNING,"Mib Browser :: snmpTable method called for Device "+request.getParameter("host"));
		    String oidStr = request.getParameter("oid");
		    String mibname = request.getParameter("mibname");
		    String credentialNames = "";
		    String[] param = new String[] {"oid","mibname"};
		    List errList = util.getMissingParams(request, param);
		    if(!(errList.isEmpty()))
		    {
		        	params.resp.prop.put("params",util.getListAsString(errList));
		        	params.resp.sendResponse(response, getResponseData(params.resp,5003));
		        	return;
		    }
		    // The empty-parameter check runs only after the missing check has passed, which gives
		    // the same outcome as the other two handlers.
		    List emptyList = util.getEmptyParams(request, param);
		    if( !(emptyList.isEmpty()) ) {
		        	params.resp.prop.put("params",util.getListAsString(emptyList));
		        	params.resp.sendResponse(response, getResponseData(params.resp,5006) );
		        	return;
		    }
		    Properties snmpDetail = setSnmpBaseDetails(params,request, response);
		    String remoteaddress = snmpDetail.getProperty("host");
		    if (snmpDetail.getProperty("SnmpVersion").equals("snmp3")) {
		    	Properties snmp = setSnmpv3Params(params,request, response);
		    	String result = null;
                if (snmp != null) {
                      result = snmp.getProperty("result");
                      if (result != null && result.equalsIgnoreCase("false")) {
                    	  	if (snmp.getProperty("responseSent") == null)
                    	  		params.resp.sendResponse(response, params.resp.getErrorResponse(5000, snmp.getProperty("errMsg")));
                    	  	return;
                      }
                }
                result = mib.snmpv3Discovery(snmp);
                if (!result.equals("NoError"))
                {
                	params.resp.sendResponse(response, params.resp.getErrorResponse(5000, result));
                	return;
                }
		    }
		    else	
		    {
		    	String community = request.getParameter("community");
		    	String  port = request.getParameter("port");
		    	String timeout = request.getParameter("timeout");
		    	String retries = request.getParameter("retries");
		    	if(community == null || "".equals(community)){
		    		community = "public";
		    	}
		    	if(port == null || "".equals(port)){
		    		port = "161";
		    	}
		    	if(timeout == null || "".equals(timeout)){
		    		timeout = "1";
		    	}
		    	if(retries == null || "".equals(retries)){
		    		retries = "0";
		    	}
		    	snmpDetail.setProperty("community",community);
		    	snmpDetail.setProperty("port",port);
		    	snmpDetail.setProperty("timeout",timeout);
		    	snmpDetail.setProperty("retries",retries);
		    	// As in get-next, only "snmp2" receives maxrepetitions and nonrepeaters.
		    	if(snmpDetail.getProperty("SnmpVersion").equals("snmp2"))
		    	{
		    		String maxrepetitions = request.getParameter("maxrepetitions");
		    		String nonrepeaters = request.getParameter("nonrepeaters");
		    		if(maxrepetitions == null || "".equals(maxrepetitions))
		    			maxrepetitions = "50";
		    		if(nonrepeaters == null || "".equals(nonrepeaters))
		    			nonrepeaters = "0";
		    		snmpDetail.setProperty("maxrepetitions",maxrepetitions);
		    		snmpDetail.setProperty("nonrepeaters",nonrepeaters);
		    	}
			    credentialNames = request.getParameter("credentialNames");
			    if(credentialNames!=null){
			    	mib.setCredentialForDevice(remoteaddress, credentialNames, snmpDetail);
			    }else{
			    	mib.setSnmpVersionV1ORV2(remoteaddress, snmpDetail);
			    }
		    }
		    
		    // An "error" entry in the Map means failure; otherwise the whole Map becomes the JSON
		    // reply.
		    Map snmpTableDetails = mib.snmpTable(snmpDetail, remoteaddress);
		    
		    String errorMsg = (String) snmpTableDetails.get("error");
		    if( errorMsg == null){
		    		    	
		    	params.resp.sendResponse(response , util.mapToJSON(snmpTableDetails));
		    }else{
		    	
		    	params.resp.sendResponse(response, params.resp.getErrorResponse(5000, errorMsg ));
		    }
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the modules and nodes of one MIB as JSON. Without mibname it loads RFC1213-MIB, and
	 * null is passed as the helper's second argument.
	 */
	public void loadMibModulesAndNodes(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception 
	{
	    String mibname = request.getParameter("mibname");
	    if(mibname == null || "".equals(mibname))
	    	mibname = "RFC1213-MIB";
	    Map getMibModulesandNodes = mib.loadMibModulesAndNodes(mibname, null);
	    
	    // The helper reports failure through an "error" key, which is turned into a 5000 response.
	    String errorMsg = (String) getMibModulesandNodes.get("error");
	    if( errorMsg == null){
	    		    	
	    	params.resp.sendResponse(response , util.mapToJSON(getMibModulesandNodes));
	    }else{
	    	
	    	params.resp.sendResponse(response, params.resp.getErrorResponse(5000, errorMsg ));	    	
	    }
	}
	
	/**
	 * Replies with the helper's list of loaded MIBs, or with a 5000 error when it holds an "error"
	 * key.
	 */
	public void getMibList(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception 
	{
	    Properties loadedmibval = mib.getMibList();
	    String errorMsg = (String) loadedmibval.get("error");
	    if( errorMsg == null){
	    		    	
	    	params.resp.sendResponse(response , util.propertiesToJson(loadedmibval));
	    }else{
	    	
	    	params.resp.sendResponse(response, params.resp.getErrorResponse(5000, errorMsg ));	    	
	    }
	}
	
	/**
	 * Hands the whole request to the helper for the upload. On success it copies only message and
	 * mibname into a new reply.
	 */
	public void uploadMib(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception 
	{
		Properties uploadedMibFileStatus = mib.uploadMib(request);
		if( uploadedMibFileStatus.get("error") != null){
			
			params.resp.sendResponse(response, params.resp.getErrorResponse(5000, (String) uploadedMibFileStatus.get("error")));
		}else{
			
			Properties prop = new Properties();
			// String concatenation turns an absent value into the text "null", so a status without
			// mibname replies with mibname "null".
			prop.put("message", ""+uploadedMibFileStatus.get("message"));
			prop.put("mibname", ""+uploadedMibFileStatus.get("mibname"));
			params.resp.sendResponse(response,util.propertiesToJson(prop));
		}
	   
	}
	
	/**
	 * Converts entOid through the SNMP target's MIB operations and replies with {"snmpOid": ...}.
	 * If the lookup throws, or leaves newentOid null, the input is echoed back unchanged.
	 */
	public void getSnmpOID(APIRequestParams params,HttpServletRequest request,HttpServletResponse response)throws Exception
	{
		String entOid = request.getParameter("entOid");
		String newentOid = null;
		try 
		{
			// A null from getSnmpOID makes toString throw. That is caught below, so the result is
			// the same fallback to entOid.
			newentOid = PureServerUtils.getSnmpTarget().getMibOperations().getSnmpOID(entOid).toString();
		} 
		catch (final Exception excep) 
		{
			excep.printStackTrace();
		}
		HashMap toRet = new HashMap ();
		if(newentOid==null)
		{
			
			toRet.put("snmpOid", entOid);
		}
		else
		{
			
			toRet.put("snmpOid", newentOid);
		}
		params.resp.sendResponse(response, util.mapToJSON(toRet));
	}
	
	/**
	 * Collects SNMPv3 parameters for the three SNMP handlers and evaluateCustomSNMPOID. If
	 * validation fails, it writes the error response itself and returns a fresh Properties with
	 * result=false and responseSent=true. Otherwise it returns snmpDetail, which carries result
	 * and errMsg only when credentials were tested or an exception occurred.
	 */
	public Properties setSnmpv3Params(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		final Properties snmpDetail = new Properties() ;
		try
		{
			Properties result = new Properties();
			String host = request.getParameter("host");
	    	String  port = request.getParameter("port");
	    	String snmpVersion = request.getParameter("snmpversion");
	    	String contextName = request.getParameter("contextName");
	    	final String userName = request.getParameter("userName");
	    	String authProtocol = request.getParameter("authProtocol");
	    	String privProtocol = request.getParameter("privProtocol");
	    	String authPassword = request.getParameter("authPassword");
	    	String privPassword = request.getParameter("privPassword");
	    	String resultstr = null;
	    	String credentialNames = request.getParameter("credentialNames");
		    final String[] errorParams = {"host", "port", "userName"};
		    List errList = util.getMissingParams(request, errorParams);
		    // Missing host, port or userName is tolerated when credentialNames is given. The empty
		    // check below applies in every case, so a blank host still yields 5006.
		    if (!errList.isEmpty() && credentialNames == null) {
		    	params.resp.prop.put("params",util.getListAsString(errList));
		    	resultstr = getResponseData(params.resp,5003);
		    	params.resp.sendResponse(response,resultstr);
		    	result.put("result", "false");
		    	result.put("responseSent", "true");
		    	return result;
		    }
		    final List emptyList = util.getEmptyParams(request, errorParams);
		    if( !(emptyList.isEmpty()) ) {
		    	params.resp.prop.put("params",util.getListAsString(emptyList));
		    	resultstr = getResponseData(params.resp,5006);
		    	params.resp.sendResponse(response,resultstr);
		    	result.put("result", "false");
		    	result.put("responseSent", "true");
		    	return result;
		    }
			// A named auth protocol requires authPassword to be present; only null is rejected, so
			// an empty password passes. Without a protocol, both are set to None and an empty
			// password.
			if (authProtocol != null && !"".equals(authProtocol)) {
				if (authPassword == null) {
					params.resp.prop.put("params","authPassword");
			    	resultstr = getResponseData(params.resp,5003);
					params.resp.sendResponse(response,resultstr);
					result.put("result", "false");
					result.put("responseSent", "true");
					return result;
				}
			} 
			else {
				authProtocol = "None"; 
				authPassword = ""; 
				}
			// The privacy pair follows the same rule as the auth pair: a protocol needs a non-null
			// password, and no protocol means None and an empty string.
			if (privProtocol != null && !"".equals(privProtocol)) {
				if (privPassword == null) {
					params.resp.prop.put("params","privPassword");
					resultstr = getResponseData(params.resp,5003);
					params.resp.sendResponse(response,resultstr);
					result.put("result", "false");
					result.put("responseSent", "true");
					return result;
				}
			} else {
				privProtocol = "None";
				privPassword = "";
				}
			// setProperty throws NullPointerException for a null value. With credentialNames and
			// no host or port, the exception reaches the catch below and becomes result=false with
			// the exception text as errMsg.
			snmpDetail.setProperty("host",host);
			snmpDetail.setProperty("port",port);
			snmpDetail.setProperty("SnmpVersion",snmpVersion);
			// An absent contextName is stored as an empty string.
			snmpDetail.setProperty("contextName",contextName == null ? "" : contextName);
			// userName is stored only without credentialNames, where the named credential is
			// expected to supply the user.
			if(credentialNames == null && userName!=null ){
			snmpDetail.setProperty("userName",userName);
			}
			snmpDetail.setProperty("authProtocol",authProtocol);
			snmpDetail.setProperty("privProtocol",privProtocol);
			snmpDetail.setProperty("authPassword",authPassword);
			snmpDetail.setProperty("privPassword",privPassword);
			// Copies the credential test's result and errMsg onto snmpDetail. Callers stop when
			// result is "false".
			if(credentialNames != null){
				Properties testResult = mib.setCredentialForDevice(snmpDetail.getProperty("host"), credentialNames, snmpDetail);
				snmpDetail.setProperty("result",testResult.getProperty("result"));
				snmpDetail.setProperty("errMsg",testResult.getProperty("errMsg"));
			}
			
		}
		
		catch(Exception e)
		{
			e.printStackTrace();
			// A result already copied from the credential test is kept; only a missing one is
			// replaced by false and the exception text.
			if (snmpDetail.getProperty("result") == null) {
				snmpDetail.setProperty("result", "false");
				snmpDetail.setProperty("errMsg", String.valueOf(e));
			}
		}
		    
		return  snmpDetail;
	}
	
	/**
	 * Builds the 5003 (missing) or 5006 (empty) error body. It formats the localised message with
	 * MessageFormat, using the "params" value that callers put into resp.prop as argument {0}. For
	 * any other code the message stays null, and getErrorResponse receives null.
	 */
	@SuppressWarnings("static-access")
	private String getResponseData(APIResponse resp,int respCode){
		String msg  = null;

		switch(respCode){

		case 5003:
					msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"),resp.prop.get("params"));
					break;
		case 5006: 
					msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parameterempty"),resp.prop.get("params"));
					break;

		}
		return resp.getErrorResponse(respCode, msg);
	}
    
	/**
	 * Evaluates a custom OID expression against a device and replies with the computed value(s).
	 * The steps in order are: validate the parameters, reject spaces and newlines, convert the
	 * expression to postfix, and check the OID types. Next the SNMP settings and credentials are
	 * prepared. Finally the expression is evaluated once (scalar) or per table row (multiple),
	 * optionally joined with index and display columns. Any exception becomes a generic 5000
	 * error.
	 */
	public void evaluateCustomSNMPOID(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		try
		{
			String  expOID = request.getParameter("expOID");
			String mibName = request.getParameter("mibname");
		    String hostName = request.getParameter("host");
		    String credential = request.getParameter("credentialNames");
		    String functionExp = request.getParameter("functionExp");
		    String isMultipleNode = request.getParameter("isMultipleNode");
		    // When the host maps to a managed object name, the host is replaced by the name
		    // getPollUsing returns. collectMachineName is then used as the host for every SNMP
		    // query below.
		    String devMOName = DiscoverySettingsApi.getHandle().getMONameFromIpAddress(hostName);
		    String collectMachineName = hostName;
		    if(devMOName != null && !"".equals(devMOName))
		    {
		    	collectMachineName = APIUtil.getInstance().getPollUsing(devMOName, true);
		    	
		    }
		    
		    // Logs the credential name but not community strings or passwords, which a later log
		    // line also strips.
		    MonitoringLogger.printLog(4,"evaluateCustomSNMPOID API : expOID -> "+expOID+" , mibName -> "+mibName+" , hostName -> "+hostName+" , credentialName -> "+credential+" , functionExp -> "+functionExp+" , isMultipleNode -> "+isMultipleNode+" , collectMachineName -> "+collectMachineName);
		    
		    // All three of expOID, host and credentialNames must be present and non-empty. The
		    // managed-object lookup above runs before this check.
		    String[] param = new String[] {"expOID","host","credentialNames"};
	        List errList = util.getMissingParams(request, param);
	        if(!(errList.isEmpty()))
	        {
	        	params.resp.prop.put("params",util.getListAsString(errList));
	        	params.resp.sendResponse(response, getResponseData(params.resp,5003));
	        	return;
	        }
	        List emptyList = util.getEmptyParams(request, param);
	        if( !(emptyList.isEmpty()) ) {
	        	params.resp.prop.put("params",util.getListAsString(emptyList));
	        	params.resp.sendResponse(response, getResponseData(params.resp,5006) );
	        	return;
	        }
	        
	        // An expression such as "1.3.6.1.2.1.1.3.0 * 2" is rejected because of its spaces,
	        // while "1.3.6.1.2.1.1.3.0*2" moves on to parsing.
	        if(expOID.contains("\n") || expOID.contains(" "))
	        {
	        	params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.customoid.error.newline")));
	        	return;
	        }
	        
	        ExpressionParser eparser= new ExpressionParser();
		    // evaluateCustomExpression expects the postfix form as comma-separated tokens:
		    // numbers, operators and OIDs.
		    String postfixForm = eparser.convert_toPostFix(expOID);
		    MonitoringLogger.printLog(4,"evaluateCustomSNMPOID API : postfixForm -> "+postfixForm);
		    
		    // A null or empty postfix form means the expression could not be parsed.
		    if(postfixForm == null || postfixForm.equals(""))
		    {
		    	params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.customoid.postfix.err")));
		    	return;
		    }
		    
		    
		    String[] oidsFromExp = eparser.getOIDsFromExpression(expOID);
		    // The helper reports validOIDExpression, type and errorMsg. An empty result skips both
		    // the validity check and the scalar and multiple branches below, which leaves the
		    // reply as an empty map.
		    Properties oidTypeResult = mib.validateOIDTypes(oidsFromExp);
		    
		    MonitoringLogger.printLog(4,"evaluateCustomSNMPOID API : oidTypeResult -> "+oidTypeResult);
		    
		    if(!oidTypeResult.isEmpty() && oidTypeResult.getProperty("validOIDExpression").equals("false"))
		    { 
		    	params.resp.sendResponse(response, params.resp.getErrorResponse(5000, (String)oidTypeResult.get("errorMsg") ));
		    	return;
		    }
		    
		    Properties snmpDetail = new Properties();
		    String snmpversion = request.getParameter("snmpversion");
		    
		    if(snmpversion == null || "".equals(snmpversion)){
		    	snmpversion = "Snmp_Version1";
		    }
		    // The SNMP host is the resolved collector name, not necessarily the host parameter.
		    snmpDetail.setProperty("host",collectMachineName);
		    snmpDetail.setProperty("SnmpVersion",snmpversion);
		    
		    String community = request.getParameter("community");
	    	String  port = request.getParameter("port");
	    
	    	String credentialNames = request.getParameter("credentialNames");
	    	  
		    if(credentialNames != null){
			    	// snmpDetail is replaced by the Properties the helper returns. A result of
			    	// "false" ends the request with the helper's message plus a credential hint.
			    	snmpDetail = mib.setCredentialForDevice(collectMachineName, credentialNames, snmpDetail);
			    	if(snmpDetail.getProperty("result") != null && snmpDetail.getProperty("result").equalsIgnoreCase("false")){
			    		MonitoringLogger.printLog(1,"evaluateCustomSNMPOID API : Credential failure for "+hostName + " , result -> "+snmpDetail.getProperty("result"));
			    		params.resp.sendResponse(response, params.resp.getErrorResponse(5000, snmpDetail.getProperty("errMsg") +" .Please check the SNMP credential"));
			    		return;
                    }
			    	
			}else if (snmpDetail.getProperty("SnmpVersion").equals("snmp3")) {
				    	// The v3 settings are re-pointed at collectMachineName before discovery.
				    	// Any discovery text other than "NoError" is returned as the error.
				    	Properties snmp = setSnmpv3Params(params,request, response);
				    	snmp.setProperty("host",collectMachineName);
				    	String result1 = mib.snmpv3Discovery(snmp);
		                if (!result1.equals("NoError"))
		                {
		                	MonitoringLogger.printLog(1,"evaluateCustomSNMPOID API : SNMPV3 Credential failure for "+hostName + " , result -> "+result1);
		                	params.resp.sendResponse(response,  params.resp.getErrorResponse(5000, result1));
		                	return;
		                
		                		}
			}
			
			else	
			{
				// These defaults differ from the browse handlers: timeout 25 and retries 1 here,
				// against 1 and 0 there. processOutput starts as false.
				String timeout = request.getParameter("timeout");
		    	String retries = request.getParameter("retries");
		    	if(community == null || "".equals(community)){
		    		community = "public";
		    	}
		    	if(port == null || "".equals(port)){
		    		port = "161";
		    	}
		    	if(timeout == null || "".equals(timeout)){
		    		timeout = "25";
		    	}
		    	if(retries == null || "".equals(retries)){
		    		retries = "1";
		    	}
		    	snmpDetail.setProperty("community",community);
		    	snmpDetail.setProperty("port",port);
		    	snmpDetail.setProperty("timeout",timeout);
		    	snmpDetail.setProperty("retries",retries);
		    	snmpDetail.setProperty("processOutput","false");
		    	if(snmpDetail.getProperty("SnmpVersion").equals("Snmp_Version2c") || snmpDetail.getProperty("SnmpVersion").equals("snmp2"))
		    	{
		    		String maxrepetitions = request.getParameter("maxrepetitions");
		    		String nonrepeaters = request.getParameter("nonrepeaters");
		    		if(maxrepetitions == null || "".equals(maxrepetitions))
		    			maxrepetitions = "50";
		    		if(nonrepeaters == null || "".equals(nonrepeaters))
		    			nonrepeaters = "0";
		    		snmpDetail.setProperty("maxrepetitions",maxrepetitions);
		    		snmpDetail.setProperty("nonrepeaters",nonrepeaters);
		    	}
			}
			// The clone lets the debug log show the settings without community, privPassword or
			// authPassword, while snmpDetail itself keeps them.
			Properties snmpDetailDebug=(Properties)snmpDetail.clone();
	    	snmpDetailDebug.remove("community");
	    	snmpDetailDebug.remove("privPassword");
	    	snmpDetailDebug.remove("authPassword");
	    	
	    	MonitoringLogger.printLog(4,"evaluateCustomSNMPOID API : snmpDetail "+snmpDetailDebug);
		
		    
		    HashMap map = new HashMap();
		    HashMap result = new HashMap();
		    // A single placeholder entry makes evaluateCustomExpression run its row loop exactly
		    // once. Each OID token is fetched live during that pass.
		    if(!oidTypeResult.isEmpty() && oidTypeResult.getProperty("type").equalsIgnoreCase("scalar"))
		    {
		    	map.put("scalar","psuedoEntry");	
		    	result = evaluateCustomExpression(postfixForm,"scalar",map,snmpDetail,functionExp);
		    	result.put("type","node");
		    	
		    }
		    else if(  !oidTypeResult.isEmpty() && oidTypeResult.getProperty("type").equalsIgnoreCase("multiple"))
		    {
		    	boolean showSaveAbsolutes = false;
    			String saveAbsolutesType = new String();
		    	snmpDetail.setProperty("processOutput","true");
		    	
		    	for(String mulOID : oidsFromExp)
		    	{
		    		
		    		snmpDetail.setProperty("oid",mulOID);
		    		Properties multipleOIDResult = mib.getSNMPVarbind(snmpDetail);
		    		if(multipleOIDResult.get("error")!=null)
		    		{
		    			MonitoringLogger.printLog(1,"evaluateCustomSNMPOID API : error in multipleOIDResult "+ (String) multipleOIDResult.get("error"));
		    			params.resp.sendResponse(response, params.resp.getErrorResponse(5000, (String) multipleOIDResult.get("error") ));
		    			return;
		    		}
		    		HashMap multipleOIDMap = (HashMap)multipleOIDResult.get("result");
		    			    		
		    		// Once any column reports COUNTER, that type is kept. For example, a COUNTER
		    		// column followed by a column reporting another type still leaves COUNTER.
		    		if((Boolean)multipleOIDResult.get("showSaveAbsolutes")){
	    				showSaveAbsolutes=true;
	    	    		if(!(saveAbsolutesType.equals("COUNTER")))
	    	    		{
	    	    			saveAbsolutesType = (String)multipleOIDResult.get("saveAbsolutesType");
	    	    		}
	    	    			
	    			}
		    		map.put(mulOID,multipleOIDMap);
		    		
			    }
		    	Properties indexOIDResult = new Properties();
			    Properties displayOIDResult = new Properties();
		    	String dispColumn = request.getParameter("DisplayColumn");
			    String indColumn = request.getParameter("Index");	
			    // Only when both DisplayColumn and Index are given are those two columns fetched:
			    // the index with processOutput false, the display with processOutput true. The
			    // expression is then evaluated in multipleNode mode, and the rows are matched to
			    // index and display values.
			    if( dispColumn!=null &&  indColumn!=null)
			    {
			    	snmpDetail.setProperty("processOutput","false");
			    	snmpDetail.setProperty("oid",request.getParameter("Index"));
			    	indexOIDResult = mib.getSNMPVarbind(snmpDetail);
			    	HashMap indexOID = (HashMap)indexOIDResult.get("result");
			    	snmpDetail.setProperty("oid",request.getParameter("DisplayColumn"));
			    	snmpDetail.setProperty("processOutput","true");
			    	displayOIDResult = mib.getSNMPVarbind(snmpDetail);
			    	HashMap displayOID = (HashMap)displayOIDResult.get("result");
			    	MonitoringLogger.printLog(4,"evaluateCustomSNMPOID API : indexOID -> "+indexOID+" , displayOID -> "+displayOID);
			    	snmpDetail.setProperty("oid",oidsFromExp[0]);
			    	snmpDetail.setProperty("processOutput","false");
			    	HashMap resultTemp = evaluateCustomExpression(postfixForm,"multipleNode",map,snmpDetail,functionExp);
			    	// The evaluation mode is multipleNode either way; isMultipleNode ("true", any
			    	// case) changes only the reported type.
			    	if(isMultipleNode!=null && isMultipleNode.equalsIgnoreCase("true"))
			    	{
			    		result.put("type","multiplenode");
			    	}
			    	else
			    	{
			    		result.put("type","multiple");
			    	}
			    	
			    	// The helper merges each evaluated row with its index and display values. An
			    	// errorMsg entry in its output aborts with a 5000 response.
			    	HashMap formatedResult = mib.mapIndexDisplayOIDWithResult((HashMap)resultTemp.get("result"),indexOID,displayOID);
			    	MonitoringLogger.printLog(4,"evaluateCustomSNMPOID API : resultTemp -> "+resultTemp+" , formatedResult -> "+formatedResult);
			    	if(formatedResult.get("errorMsg")!=null)
			    	{
			    		MonitoringLogger.printLog(1,"evaluateCustomSNMPOID API : error in formatedResult -> "+ (String) formatedResult.get("errorMsg"));
			    		params.resp.sendResponse(response, params.resp.getErrorResponse(5000, (String) formatedResult.get("errorMsg") ));
			    		return;
			    		
			    	}
			    	result.put("result",formatedResult);
			    	result.put("parentOID",oidsFromExp);
    				result.put("showSaveAbsolutes",showSaveAbsolutes);
    				if(showSaveAbsolutes)
    				{
    					result.put("saveAbsolutesType",saveAbsolutesType);
    				}
			    	result.put("formatedResult",true);
			    	result.put("isNumeric",((Boolean)resultTemp.get("isNumeric")).booleanValue());
			    }
			    else
			    {
			    	// Without both column parameters, the map returned by the evaluation becomes
			    	// the reply, annotated with type, parent OIDs and the save-absolutes flags.
			    	result = evaluateCustomExpression(postfixForm,"multiple",map,snmpDetail,functionExp);
			    	result.put("type","multiple");
			    	result.put("parentOID",oidsFromExp);
    				result.put("showSaveAbsolutes",showSaveAbsolutes);
    				if(showSaveAbsolutes)
    				{
    					result.put("saveAbsolutesType",saveAbsolutesType);
    				}
			    }
		    	
		    }
		    MonitoringLogger.printLog(4,"evaluateCustomSNMPOID API : result -> "+result);
		    // An errorMsg returned by evaluateCustomExpression in the scalar or plain multiple
		    // branch travels inside this JSON rather than as a 5000 response.
		    params.resp.sendResponse(response,util.mapToJSON(result));
	    }
    	catch (Exception ex){
    		ex.printStackTrace();
    		// Any exception in the flow above, including one from the helper calls, produces the
    		// generic expression error message.
    		params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.customoid.exp.err")));
    	}
	}
	
	/**
	 * Evaluates the comma-separated postfix expression once per row key using a stack, and returns
	 * a map with result, isNumeric and showSaveAbsolutes, plus saveAbsolutesType when needed. An
	 * early failure returns a map holding only errorMsg, and sometimes isNumeric. In scalar mode
	 * each OID token is fetched through mib while evaluating. In the column modes, values come
	 * from multipleSNMPValues[token][rowKey].
	 */
	public HashMap evaluateCustomExpression(String postfixForm,String type,HashMap multipleSNMPValues,Properties snmpDetail,String functionExp)
	{
		HashMap toRet = new HashMap();
		boolean showSaveAbsolutes=false;
		String saveAbsolutesType = new String();
		HashMap finalresult = new HashMap();
		ExpressionParser eparser = new ExpressionParser();
		
		Iterator itr=null;
		int size = 0;
		if(type.equals("scalar"))
		{
			itr = multipleSNMPValues.keySet().iterator();
			size = multipleSNMPValues.size();
		}
		else
		{
			// The row keys come from the largest column. For example, with column A holding 3 rows
			// and column B holding 2, all 3 keys of A are iterated. The row missing from B sets
			// errorFlag and is dropped from the result.
			Iterator tempitr = multipleSNMPValues.keySet().iterator();
			while(tempitr.hasNext())
			{
				String oidsInMulExp = (String)tempitr.next();
				HashMap tempMap = (HashMap)multipleSNMPValues.get(oidsInMulExp);
				if(tempMap.size()>size)
				{
					size = tempMap.size();
					itr = tempMap.keySet().iterator();
					
				}	
			}
		}
		//holds the row values for the column aggregate functions
		Double[] multipleValFuncExpInp = new Double[size];
	    // For RowCount this counts the rows; for the column functions it is also the next free
	    // slot in multipleValFuncExpInp.
	    int count = 0;
	    boolean isNumeric = true;   //flag to check the responce is numeric
	    String  errorMsg = null;
		while(itr.hasNext())
		{
		  
		  // The postfix string is re-tokenised and the stack rebuilt for every row, because each
		  // row replays the whole expression.
		  StringTokenizer st = new   StringTokenizer(postfixForm,",");
		  Stack exprStack= new Stack();
		  String key = (String)itr.next();
		  String oidToReturn = key;
		  Properties resultProp = new Properties();
		  boolean errorFlag = false;
		  while(st.hasMoreTokens())
		  {
		    String token = st.nextToken();
		    // Numeric literals are pushed as strings, just like fetched values, so every stack
		    // entry is a String.
		    if (APIUtil.getInstance().isNumber(token) ) 
		    {
		        exprStack.push(token);
		        continue;
		    }
		    if(eparser.snmpOper(token))
		    {
		    	
		     	// operand1 is the value pushed last. Stack.pop throws EmptyStackException on an
		     	// empty stack, so the null test only catches null values pushed earlier; such an
		     	// operator is skipped.
		     	String operand1 = (String)exprStack.pop();
		     	String operand2 = (String)exprStack.pop();
		        if(operand1==null || operand2==null)
		        {
		            continue;     
		        }
		        //check the operands are not string components (Ex - following expression - STRING: "xyz"+ "abd")
		        try
		        {
		        	// Both operands are parsed only to reject text values. A "STRING: xyz" operand
		        	// ends the whole evaluation with the string-expression error and no result.
		        	double in1 = Double.parseDouble(operand1.toString());
		        	double in2 = Double.parseDouble(operand2.toString());
		    	}
		        catch(NumberFormatException ne)
		        {
		        	ne.printStackTrace();
		            toRet.put("errorMsg",  NmsUtil.GetString("webclient.customoid.stringexpression.error"));
		            return toRet;
		        }
		        // A null from the operator marks the row as failed; the row is then skipped after
		        // the token loop.
		        String computedOutput = eparser.snmpApplyArithOperator(operand1,operand2,token);
		        if(computedOutput != null)
		        {
		            exprStack.push(computedOutput);
		            continue;
		        }else
		        {
		        	errorFlag = true;
		        	break;
		        }
		     }
		    else
		    {
		    	if(type.equalsIgnoreCase("multiple") || type.equalsIgnoreCase("multipleNode"))
		        {
		        	// Any other token is treated as an OID and looked up as a column, then as this
		        	// row. A row absent from that column fails the row.
		        	HashMap mulHashMap = (HashMap)multipleSNMPValues.get(token);
		        	resultProp = (Properties)mulHashMap.get(key);
		        	if(resultProp!=null)
		        	{
		        		exprStack.push(resultProp.getProperty("resultant"));
		        		continue;
		        	}
		        	 else
		        	 {
		        		 errorFlag = true;
		        		 break;
		        	 }
		        }
		        else if(type.equalsIgnoreCase("scalar"))
		        {
		        	// Each OID token causes a new fetch. This overwrites "oid" on the caller's
		        	// snmpDetail, and any fetch error returns at once with only errorMsg.
		        	snmpDetail.setProperty("oid",token);
		        	Properties  scalarOIDResult = mib.getSNMPVarbind(snmpDetail);
		        	
		        	if(scalarOIDResult.get("error")!=null)
		        	{
		        		
		        		toRet.put("errorMsg",(String)scalarOIDResult.get("error"));
		        		return toRet;
		        		
		        	}
		        	HashMap nodeResult = (HashMap)scalarOIDResult.get("result");
		        	if((Boolean)scalarOIDResult.get("showSaveAbsolutes")){
	    				showSaveAbsolutes=true;
	    				if(!(saveAbsolutesType.equals("COUNTER")))
	    				{
	    					saveAbsolutesType = (String)scalarOIDResult.get("saveAbsolutesType");
	    				}
		        		 
	    			}
		        	
		        	// The fetched node map is keyed by the requested OID, so the token itself
		        	// selects the value.
		        	exprStack.push(nodeResult.get(token));
		        	
		        }
		    }
		  }
		  // A failed row leaves val null, so it adds nothing to finalresult and is not counted.
		  String val = null;
		  if(!errorFlag)
		    val = (String)exprStack.pop();
		  if(val!=null)
		  {
		  	if(functionExp !=null){ 
		  		try
		  		{
			  		// RowCount only counts rows that produced a value, without checking whether
			  		// that value is numeric.
			  		if(functionExp.equalsIgnoreCase("RowCount"))
			  		{
			  			//only the rows are counted
			  			count++;
			  		}
		  			else
		  			{
		  				// Every other function needs a numeric value. A value such as "up" throws
		  				// NumberFormatException and aborts the evaluation with the
		  				// functional-expression error and isNumeric false.
		  				Double numericValue = new Double(val);
		  				double doubleValue = numericValue.doubleValue();
				  		// Column functions only collect the row value here; the aggregate is
				  		// computed after the loop.
				  		if(functionExp.equalsIgnoreCase("SumOfColumnValues") || functionExp.equalsIgnoreCase("AverageOfColumnValues")|| functionExp.equalsIgnoreCase("ColumnMin")|| functionExp.equalsIgnoreCase("ColumnMax"))
				  		{
				  			multipleValFuncExpInp[count] = numericValue.doubleValue();
				  			count++;
				  		}
				  		else
				  		{
				  			
				  			// A per-row function is applied at once and stored under the row key.
				  			// In multipleNode mode the stored value is Properties with oid and
				  			// resultant; otherwise it is the bare double.
				  			double resultValue = eparser.applyFunction(functionExp, doubleValue);
				  			if(type.equalsIgnoreCase("multipleNode"))
					        {
					        	Properties tempProp = new Properties();
					        	// resultProp is the Properties of the last OID token read for this
					        	// row, so its oid comes from that column.
					        	tempProp.setProperty("oid",resultProp.getProperty("oid"));
				  				tempProp.setProperty("resultant",String.valueOf(resultValue));
				  						finalresult.put(oidToReturn,tempProp);
					        }
					        else
					        {
				  				finalresult.put(oidToReturn,resultValue);
					        }
				  		}
		  				
		  			}
		  		}
		  		catch(NumberFormatException nfe)
		  		{
		  			 toRet.put("errorMsg", NmsUtil.GetString("webclient.customoid.functionalexpression.error"));
		  			 toRet.put("isNumeric",false);
		             return toRet;
		  		}
		  		
			  }
		  	else
		  	{
		  		try
		  		{
		  			// With no function, a non-numeric row only clears isNumeric for the whole
		  			// result. The raw string is still stored and evaluation continues.
		  			Double numericValue = new Double(val);
		  		}
		  		catch(NumberFormatException nfe)
		  		{
		  			isNumeric = false;
		  		}
		  		if(type.equalsIgnoreCase("multipleNode"))
		        {
		        	Properties tempProp = new Properties();
		        	tempProp.setProperty("oid",resultProp.getProperty("oid"));
	  				tempProp.setProperty("resultant",val);
	  						finalresult.put(oidToReturn,tempProp);
		        }
		        else
		        {
	  				finalresult.put(oidToReturn,val);
		        }
		  		
		  	}
		    
		  }
		}
		// Column functions run once over the collected rows, and the result is stored under the
		// function name as key. The array has one slot per iterated key, so slots past count stay
		// null when rows failed. For example, 3 keys with valid values 2 and 3 give [2.0, 3.0,
		// null].
		if(functionExp !=null  && (functionExp.equalsIgnoreCase("SumOfColumnValues")|| functionExp.equalsIgnoreCase("RowCount") || functionExp.equalsIgnoreCase("AverageOfColumnValues")|| functionExp.equalsIgnoreCase("ColumnMin")|| functionExp.equalsIgnoreCase("ColumnMax")))
		{
			// column functions are computed once over all collected rows
			try
			{
				if(functionExp.equalsIgnoreCase("RowCount"))
				{
					// RowCount stores the integer number of rows that evaluated.
					finalresult.put(functionExp, count);	
				}
				else
				{
					double consolidatedValue = eparser.applyFunction(functionExp, multipleValFuncExpInp);
					finalresult.put(functionExp, consolidatedValue);	
				}
				
			}
			catch(NumberFormatException nfe)
			{
				toRet.put("errorMsg",  NmsUtil.GetString("webclient.customoid.functionalexpression.error"));
				toRet.put("isNumeric",false);
	            return toRet;
			}
			
		}
		// isNumeric stays true unless a plain value failed to parse as a number.
		toRet.put("isNumeric",isNumeric); 
		if(errorMsg!=null)
		{
			toRet.put("errorMsg",  errorMsg);
		}
		// finalresult maps row keys (or the single placeholder key) to values, plus the function
		// name when a column function was applied.
		toRet.put("result",finalresult);
		toRet.put("showSaveAbsolutes",showSaveAbsolutes);
		if(showSaveAbsolutes)
		{
			toRet.put("saveAbsolutesType",saveAbsolutesType);
		}
		return toRet;
	}
	
	/**
	 * Returns, as a JSON list, the siblings the helper finds for an OID, with null as its second
	 * argument.
	 */
	public void getSiblingsOfANode(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception 
	{
	   String oid = request.getParameter("oid");
	   if( oid == null){
		   
		   params.resp.prop.put("params","oid");
		   params.resp.sendResponse(response,getResponseData(params.resp, 5003));
		   return;
	   }
	   // A value of only spaces counts as empty and yields 5006. The untrimmed oid is what is
	   // passed on.
	   if("".equals(oid.trim())) {
		   
		   params.resp.prop.put("params","oid");
		   params.resp.sendResponse(response,getResponseData(params.resp, 5006));
		   return;
	   }
	   ArrayList childList =  mib.getSiblings(oid,null);
	   params.resp.sendResponse(response , util.listToJSON(childList));
	   
	}
	
}
