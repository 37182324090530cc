/*
 * Builds and parses the JSON envelopes used for alert requests. Results take the form
 * {operationName: {"Details": ...}}: getResultElement makes the status/message part, the
 * convertToElements overloads add data from a Hashtable or Properties through dumpValuesInObject,
 * and wrapOperationObject puts the operation name on the outside. The send methods turn that into
 * a string and write it to the servlet response through writeOutputResponse. In the other
 * direction, getElementAsProperties reads an incoming "Alert" document and uses getObject to reach
 * a nested object, which it flattens into Properties.
 */
package com.adventnet.me.opmanager.server.util;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class OPMJsonUtil {
	
	private static OPMJsonUtil jsonUtil 	= null;
	
	/**
	 * Creates the shared instance lazily on first use; the class holds no per-call state, so every
	 * caller works with the same object.
	 */
	public static OPMJsonUtil getInstance()
	{	
		if(jsonUtil == null)
			jsonUtil = new OPMJsonUtil();
		
		return jsonUtil;
	}

	/**
	 * Copies one level of the table into a fresh object; keys other than the eight listed below
	 * are dropped unless their value is itself a Hashtable. The filled object is appended under
	 * the caller's "Details" key, and the caller's element is returned.
	 */
	public JSONObject convertToElements(Hashtable data,JSONObject resultElement) throws  JSONException{
		JSONObject resultObj = new JSONObject();
		JSONObject resultObjWrap = new JSONObject();
		try {
			Iterator i = data.keySet().iterator();
			while(i.hasNext()){
				Object key =  i.next();
				Object value = data.get(key);
				// A nested Hashtable value is dumped field by field into the result.
				if(value instanceof Hashtable){
					dumpValuesInObject((Hashtable)value,resultObj);
					} 
				else{
					if(String.valueOf(key).equals("source")){
						// Copied values go through replaceChar, so an entity-encoded value such as
						// "a &lt;b&gt;" is stored as "a <b>".
						resultObj.put(String.valueOf(key),replaceChar(String.valueOf(value)));
					}
					else if(String.valueOf(key).equals("displayName")){
						resultObj.put(String.valueOf(key),replaceChar(String.valueOf(value)));
					}
					else if(String.valueOf(key).equals("status")){
						resultObj.put(String.valueOf(key),replaceChar(String.valueOf(value)));
					}
					else if(String.valueOf(key).equals("message")){
						resultObj.put(String.valueOf(key),replaceChar(String.valueOf(value)));
					}
					else if(String.valueOf(key).equals("severity")){
						resultObj.put(String.valueOf(key),replaceChar(String.valueOf(value)));
					}
					else if(String.valueOf(key).equals("modTime")){
						resultObj.put(String.valueOf(key),replaceChar(String.valueOf(value)));
					}
					else if(String.valueOf(key).equals("AckBy")){
						resultObj.put(String.valueOf(key),replaceChar(String.valueOf(value)));
					}
					else if(String.valueOf(key).equals("category")){
						resultObj.put(String.valueOf(key),replaceChar(String.valueOf(value)));
					}
					
				}
			}
			resultObjWrap.append("Details", resultObj);
			resultElement.append("Details", resultObj);
		} catch (Exception ee) {
			resultObjWrap.put("Details", resultObj);
		}
		return resultElement;
	
	}
	
	/**
	 * Decodes five HTML entities; a null or empty string is returned unchanged.
	 */
	public String replaceChar(String replaceStr) throws Exception{
		if(replaceStr != null && !"".equals(replaceStr)){
			// "&amp;" is decoded first, so "&amp;lt;" becomes "<" rather than "&lt;".
			replaceStr = replaceStr.replaceAll("&amp;", "&");
			replaceStr = replaceStr.replaceAll("&lt;", "<");
			replaceStr = replaceStr.replaceAll("&gt;", ">");
			replaceStr = replaceStr.replaceAll("&quot;", "\"");
			replaceStr = replaceStr.replaceAll("&#39;", "'");
		}
		return replaceStr;
	}
	
	/**
	 * Returns null if any step throws, because the exception is only printed.
	 */
	public String getJSONResponseString(Hashtable data, String requestURL, String operationName)
	{
		String response = null;
		try {
			JSONObject resultElement =  getResultElement("Success", "Request details fetched successfully.");
			resultElement = convertToElements(data, resultElement);
			
			response = wrapOperationObject(operationName, resultElement).toString();
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return  response;
	}
	
	/**
	 * Produces {"Details": {"status": status, "message": message}}, the base that the response
	 * methods add to and wrap.
	 */
	public JSONObject getResultElement(String status,String message) throws JSONException {
		JSONObject resultObj = new JSONObject();
		resultObj.put("status", status);
		resultObj.put("message", message);
		JSONObject result = new JSONObject();	
		result.put("Details", resultObj);
		return result;
	}
	
	/**
	 * Works for Properties because Properties extends Hashtable, so the shared dump logic applies.
	 */
	public JSONObject getResultElementProp(Properties prop) throws JSONException {
		JSONObject resultObj = new JSONObject();	
		dumpValuesInObject(prop, resultObj);
		JSONObject result = new JSONObject();	
		result.put("Details", resultObj);
		return result;
	}
	
	/**
	 * Keys are cast to String, so a non-String key throws; the catch prints it, and entries
	 * already put stay in resultObj.
	 */
	private void dumpValuesInObject(Hashtable hashMap,JSONObject resultObj) {
		try {
			String key 		=  "";
			String  valueStr 	= "";
			
			Iterator i = hashMap.keySet().iterator();
			while(i.hasNext()){
				key =  (String)i.next();
				valueStr = "";
								
				// Dont output some key/value that are not needed for the client
				if(key.equalsIgnoreCase("url") || key.equalsIgnoreCase("alarmUrl") || key.equalsIgnoreCase("iphoneSmallIconName") || key.equalsIgnoreCase("severityimgsrc") || key.equalsIgnoreCase("smallIconName")) {
					// Of the skipped keys, only this one is still sent, renamed to "type".
					if(key.equalsIgnoreCase("iphoneSmallIconName")) {
						Object value = hashMap.get(key);
						if(value != null) {
							valueStr = String.valueOf(value);
							resultObj.put("type", valueStr);
						}
					}
					continue;
				}
				
				
				Object value = hashMap.get(key);
				// Null values are left out rather than stored as the text "null".
				if(value != null) {
					valueStr = String.valueOf(value);
					resultObj.put(key,valueStr);
				}
			}
			
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}
	
	
	
	/**
	 * Example: the input {"Alert":{"details":{"resolution":{"a":"1"}}}} with element "resolution"
	 * yields a Properties object holding a=1.
	 */
	public Properties getElementAsProperties(String input,String element) throws JSONException {
		Properties elementProps = new Properties();
		JSONObject obj = new JSONObject(input.trim());
		JSONObject detailsObj = getObject(obj, element);
		Iterator itr = detailsObj.keys();
		while(itr.hasNext()){
			String key = (String)itr.next();
			String value = detailsObj.getString(key);
			elementProps.put(key,value);
		}
		return elementProps;
	}
	/**
	 * Null or empty data leaves only the status and message from getResultElement under "Details".
	 */
	public String getJSONResponseString(Properties data, String message, String operationName)
	{
		String response = null;
		try {
			JSONObject resultElement =  getResultElement("Success", message);
			if(data !=null && data.size() > 0) {
				resultElement = convertToElements(data, resultElement);
			}
			response = wrapOperationObject(operationName, resultElement).toString();
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return  response;
	}
	
	public JSONObject convertToElements(Properties data,JSONObject resultElement) throws  JSONException{
		JSONObject resultObj = new JSONObject();
		
		dumpValuesInObject(data, resultObj);
		resultElement.append("Details", resultObj);
		return resultElement;
	}
	
	/**
	 * The operation name becomes the single top-level key, e.g. {"getAlarms": {"Details": ...}}.
	 */
	public JSONObject wrapOperationObject(String operation,JSONObject resultElement) throws JSONException {
		JSONObject operationObj = new JSONObject();
		operationObj.put(operation, resultElement);
		return operationObj;
	}
	
	/**
	 * Unlike sendJSONSuccessResponse, any failure here is printed and not thrown, so the caller
	 * can't tell whether anything was written.
	 */
	public void sendJSONErrorResponse(String status,String message,String operationName,HttpServletResponse response) throws Exception {
		
		try {
			JSONObject resultElement = 	getResultElement(status,message);
			JSONObject outputElement =  wrapOperationObject(operationName, resultElement);
			writeOutputResponse(outputElement.toString(), response, "json");
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		
	}
	
	public void sendJSONSuccessResponse(String status,String message,String operationName,HttpServletResponse response) throws Exception {
		JSONObject resultElement = 	getResultElement(status,message);
		JSONObject outputElement =  wrapOperationObject(operationName, resultElement);
		writeOutputResponse(outputElement.toString(), response, "json");
	}
	
	/**
	 * With null or empty data, the output is just {operationName: {}}.
	 */
	public void sendJSONResponseProp(Properties data, String operationName, HttpServletResponse response) throws Exception {
		try {
			JSONObject resultElement = new JSONObject();
			JSONObject jobj = null;
			if(data !=null && data.size() > 0) {
				resultElement = getResultElementProp(data);
			}
			jobj = wrapOperationObject(operationName, resultElement);
			writeOutputResponse(jobj.toString(), response, "json");			
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}
	
	public void writeOutputResponse(String output, HttpServletResponse response,String format)  throws Exception {


		// Any format other than "json", null included, is sent with the XML content type.
		if(format!=null&&format.equals("json"))
			response.setHeader("Content-Type", "text/json;charset=UTF-8");
		else
			response.setHeader("Content-Type", "text/xml;charset=UTF-8");

		response.setCharacterEncoding("UTF-8"); 
		PrintWriter pout = response.getWriter();
		pout.print(output);		
		// Closing the writer ends the response body, so only one output can be written per
		// response.
		pout.close();

	}
	
	/**
	 * Expects the input shape {"Alert": {"details": {...}}} and throws JSONException if either
	 * level is missing. The element name is compared without regard to case, and a null or unknown
	 * name returns the details object itself.
	 */
	public JSONObject getObject(JSONObject obj,String element) throws JSONException {
		JSONObject operationObj = obj.getJSONObject("Alert");
		JSONObject detailsObj = operationObj.getJSONObject("details");
		if(element!=null && element.equalsIgnoreCase("source")){
			// The "source" element is read from the object at details.severity.severity.
			JSONObject finalObj =  detailsObj.getJSONObject("severity").getJSONObject("severity");
			return finalObj;
		}
		else if(element!=null && element.equalsIgnoreCase("worklog")){
			JSONObject finalObj =  detailsObj.getJSONObject("worklogs").getJSONObject("worklog");
			return finalObj;
		}
		else if(element!=null && element.equalsIgnoreCase("resolution")){
			JSONObject finalObj =  detailsObj.getJSONObject("resolution");
			return finalObj;
		}else{
			return	detailsObj;
		}
		
	}
	
}
