/*
 * Routes an API request by reflection to the concrete handler's public method named by the last
 * URI segment. processRequest adds cross-origin headers, then invokes that method with params
 * built from the format segment and the jsoncallback parameter.
 */
package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIError;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public  abstract class DefaultAPIHandler implements APIHandler{
	public APIUtil util = null;
	public APIDBUtil dbUtil = null;
	private String jsoncallback = null;
	
	public DefaultAPIHandler() {
		util = APIUtil.getInstance();
		dbUtil = APIDBUtil.getInstance();
	}
	
	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response)  throws Exception {
		try {
			
			// For /api/json/v2/device/listDevices, group 2 is json and group 5 is listDevices; at
			// least one segment must sit between the format or version and the method name.
			Matcher m=Pattern.compile("(/client|/apmplugin|/tpi)?/api/(json|xml)(/v1|/v2)?(/.*)/([^/]*)").matcher(request.getRequestURI());
			// A non-matching URI looks up an empty name, which no Java method has, so it ends in
			// the unknown-URL branch.
			Method method=this.getClass().getMethod((m.matches()?m.group(5):""),APIRequestParams.class,HttpServletRequest.class,HttpServletResponse.class);
			response.addHeader("Access-Control-Allow-Origin", "*");
			response.addHeader("Access-Control-Allow-Methods", "GET,POST");
			response.addHeader("Access-Control-Max-Age", "5000");
			method.invoke(this,new APIRequestParams(request,response,m.group(2),request.getParameter("jsoncallback")),request,response);
		}catch(NoSuchMethodException e){
			OpManagerLogger.printLog(1,"OpManager API:: NoSuchMethodException occurred." + request.getRequestURI() );
			APIError.unKnownURLErr(request, response);
		}catch (InvocationTargetException ex) {
            Throwable trow = ex.getCause();
            if (trow != null) {
                trow.printStackTrace();
            }
            throw ex;
        }
	}
}
