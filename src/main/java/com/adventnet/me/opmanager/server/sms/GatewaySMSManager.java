/*
 * Sends SMS text through an HTTP gateway described by a settings JSON object (url, method,
 * request_parameters, request_headers, optional auth and success/failure markers), with an
 * optional proxy. sendSMS flattens the message into one line, adds a Basic Authorization header
 * when configured, optionally escapes non-ASCII characters, and then dispatches to the POST or GET
 * sender. Both senders fill the $message and $recipient placeholders, apply the header lines, and
 * pass the open connection to validateResonse, which decides success from the response code and
 * body. The process-wide parameters for dot removal and query-string payloads are read once, when
 * the single instance is built.
 */
package com.adventnet.me.opmanager.server.sms;

import com.adventnet.me.opmanager.server.util.ProxyUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;
import javax.xml.bind.DatatypeConverter;

import org.json.JSONObject;

/**
 * You could send SMS using External Gateway via HTTP GET or POST from OpManager.
 * Supports sending messages via HTTP POST or GET
 **/
public class GatewaySMSManager {

	/**
	 * Single shared instance created lazily by getInstance; the constructor's parameter reads
	 * happen only on that first call.
	 */
	private static GatewaySMSManager gatewayMgr = null;
	
	private ProxyUtil proxyUtil = null;
	
	/**
	 * When true, lines that lack a closing period are joined with a space instead of ". ".
	 */
	private boolean removeDot = false;
	
	/**
	 * Boolean.valueOf turns a missing parameter into false, so this is never null once constructed
	 * and is safe to unbox in the senders.
	 */
	private Boolean usePayloadAsQuerystring = null;

	public synchronized static GatewaySMSManager getInstance() {
		if(gatewayMgr == null) {
			gatewayMgr = new GatewaySMSManager();
		}
		return gatewayMgr;
	}
	
	private GatewaySMSManager() {
		proxyUtil = ProxyUtil.getInstance();
		removeDot = "true".equalsIgnoreCase(NmsUtil.getParameter("REMOVE_DOT_IN_SMS_NOTIFICATION"));
		usePayloadAsQuerystring = Boolean.valueOf(NmsUtil.getParameter("USE_PAYLOAD_AS_QUERYSTRING"));
		OpManagerLogger.SMS_OUT.log("GatewaySMSManager() : removeDot :: "+removeDot,1);
		OpManagerLogger.SMS_OUT.log("GatewaySMSManager() : usePayloadAsQuerystring :: "+usePayloadAsQuerystring,1);
		
	}
	
	/**
     * Sends SMS via HTTP POST or GET
     * @param toNum - Recipient number
     * @param message - SMS Message
     * @return map holding the "success" status and a result "message"
     */
	public synchronized Map sendSMS(String toNum, String message, JSONObject gatewaySMSSettingsJSON) {
		
		Map returnMap = new HashMap();
    	try {
			if(gatewaySMSSettingsJSON.length() > 0) {
				StringBuilder msgContent = new StringBuilder("");
    			
    			if(message != null) {
    				removeNewLine(message, msgContent);
				}
    			
    			//Process auth type. If its basic auth, add Authorization to header.
    			if(gatewaySMSSettingsJSON.has("authtype")) {
    				// The built line has the form "Authorization:Basic <base64 of
    				// username:password>" and is written back into the caller's JSON object, so
    				// the caller's request_headers text gains this line.
    				if("basic".equalsIgnoreCase(gatewaySMSSettingsJSON.getString("authtype"))) {
    					String username = gatewaySMSSettingsJSON.getString("username");
    					if(username != null && !username.isEmpty()) {
    						String request_headers = gatewaySMSSettingsJSON.getString("request_headers");
    						String basicAuth = "Authorization:Basic "+DatatypeConverter.printBase64Binary((username+":"+gatewaySMSSettingsJSON.getString("password")).getBytes("UTF-8"));
        					request_headers += "\n"+basicAuth;
        					gatewaySMSSettingsJSON.put("request_headers",request_headers);	
    					}
    				}
    			}
    			
    			// Escaping runs after newline removal, so it works on the already joined
    			// single-line text.
    			if(gatewaySMSSettingsJSON.has("unicode") && gatewaySMSSettingsJSON.getBoolean("unicode")) {
        			msgContent = new StringBuilder(encodeUnicodeCharacters(msgContent.toString().trim()));
        		}
    			
        		OpManagerLogger.SMS_OUT.log("SMS Content -> "+msgContent.toString(), 1);
        		
    			// Any method value other than POST, in any letter case, falls through to GET.
    			if("POST".equalsIgnoreCase(gatewaySMSSettingsJSON.getString("method"))) {
    				returnMap = sendSMSviaPost(gatewaySMSSettingsJSON, toNum, msgContent.toString().trim());
    			}
    			else {//Default GET method
    				returnMap = sendSMSviaGet(gatewaySMSSettingsJSON, toNum, msgContent.toString().trim());
    			}
			}
			else {
				returnMap.put("success", false);
				returnMap.put("message", MessageFormat.format(NmsUtil.GetString("webclient.notification.smpp.empty"), "SMS Gateway"));
				OpManagerLogger.SMS_OUT.log("Skipping SMS notification via SMS Gateway. Since No Settings has been configured.", 1);
			}
    		
    	} 
    	catch (Exception ex) {
    		OpManagerLogger.SMS_OUT.logException(ex, 1);
    	}
		return returnMap;
	}
	
	/**
	 * With usePayloadAsQuerystring the filled parameters go into the URL and no body is written;
	 * otherwise they form the body, URL-encoded only when a header sets Content-Type to
	 * application/x-www-form-urlencoded.
	 */
	private Map sendSMSviaPost(JSONObject gatewaySMSJson, String recipient, String message){
		Map returnMap = new HashMap();
	 	DataOutputStream dataOutput = null;
		HttpURLConnection con = null;
		try {
			boolean isContentTypeUrlEncoded = false;
			String url = gatewaySMSJson.getString("url");
			String requestHeaders = gatewaySMSJson.getString("request_headers");
			String successText = gatewaySMSJson.has("successtext") ? gatewaySMSJson.getString("successtext") : "";
			String failureText = gatewaySMSJson.has("failuretext") ? gatewaySMSJson.getString("failuretext") : "";
			
			String requestParameters;
			URL urlObj = null;
			
			if(usePayloadAsQuerystring) {
				// Each '&' in the message becomes " and " so the text cannot split into extra
				// parameters when encodeQueryParams splits on '&'.
				requestParameters = findAndReplaceAll(findAndReplaceAll(gatewaySMSJson.getString("request_parameters"), "\\$message",  (message.replaceAll("&", " and "))), "\\$recipient", recipient);
				if(!url.endsWith("?")) {
					url = url.concat("?");
				}
				urlObj = new URL(url+encodeQueryParams(requestParameters));	
			}
			else {
				// The raw message is kept here because this text is sent as a body verbatim when
				// the form-encoded content type is absent.
				requestParameters = findAndReplaceAll(findAndReplaceAll(gatewaySMSJson.getString("request_parameters"), "\\$message",  message), "\\$recipient", recipient);
				urlObj = new URL(url);
			}

			Proxy proxy = getProxy();
			con = proxy == null ? (HttpURLConnection)urlObj.openConnection() : (HttpURLConnection)urlObj.openConnection(proxy);
			con.setRequestMethod("POST");
			
			con.setDoOutput(true);
			con.setRequestProperty("Accept-Charset", "UTF-8");
			setProxyAuthentication(con);
			for(String requestHeader : requestHeaders.split("\n")) {
				requestHeader = requestHeader.trim();
				// Only lines whose first ':' is neither the first nor the last character count, so
				// "X-Key:abc" becomes header X-Key=abc, while ":abc", "X-Key:" and blank lines are
				// skipped.
				if(requestHeader.indexOf(':') > 0 && (requestHeader.indexOf(':') < requestHeader.length() -1)) {
					String headerKey = requestHeader.substring(0,requestHeader.indexOf(':')).trim();
					String headerValue = requestHeader.substring(requestHeader.indexOf(':') + 1).trim();
					con.setRequestProperty(headerKey,headerValue);
					if(!isContentTypeUrlEncoded && "Content-Type".equalsIgnoreCase(headerKey) && "application/x-www-form-urlencoded".equalsIgnoreCase(headerValue)) {
						isContentTypeUrlEncoded = true;
					}
				}
			}
			
			if(!usePayloadAsQuerystring) {
				dataOutput = new DataOutputStream(con.getOutputStream());
				// For form-encoded bodies the parameters are rebuilt with '&' replaced in the
				// message, because the earlier requestParameters still holds the raw message.
				dataOutput.write((isContentTypeUrlEncoded ? encodeQueryParams(findAndReplaceAll(findAndReplaceAll(gatewaySMSJson.getString("request_parameters"), "\\$message",  (message.replaceAll("&", " and "))), "\\$recipient", recipient)) : requestParameters).getBytes("UTF-8"));
			}
			con.connect();
			
			returnMap = validateResonse(successText, failureText, con);
			// validateResonse always puts a "success" entry, so this cast never sees null.
			returnMap.put("message", (boolean)returnMap.get("success") ? NmsUtil.GetString("webclient.notification.customsms.testsms.success") : NmsUtil.GetString("webclient.notification.customsms.testsms.failed"));
		}
		catch(SSLHandshakeException e) {
			OpManagerLogger.SMS_OUT.log("GatewaySMSManager.sendSMSViaPost() :: SSL Handshake exception.", 1);
			OpManagerLogger.SMS_OUT.logException(e, 1);
			returnMap.put("message", NmsUtil.GetString("webclient.notification.sms.sslhandshake.failed"));
			returnMap.put("success", false);
		}
		catch(Exception ex) {
			OpManagerLogger.SMS_OUT.log("Exception occured while send SMS using HTTP POST. ", 1);
			OpManagerLogger.SMS_OUT.logException(ex, 1);
			returnMap.put("message", NmsUtil.GetString("webclient.notification.customsms.testsms.failed"));
			returnMap.put("success", false);
		}
		finally {
			try{
				if(dataOutput != null){
					dataOutput.close();
				}
				if(con != null) {
					con.disconnect();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return returnMap;
	}
	
	/**
	 * Each line is trimmed and ends with either its own period or an added ". " (or " " when
	 * removeDot is set), and blank lines are dropped. For example "Link down\nSeverity: Major."
	 * gives "Link down. Severity: Major. ", and the trailing space is trimmed by sendSMS.
	 */
	private void removeNewLine(String message, StringBuilder msgContent) {
		for(String msg : message.split("\n")) {
			msg = msg.trim();
			if(msg.endsWith(".")) {
				msgContent.append(msg).append(" ");
			}
			else if(msg.length() > 0){
				msgContent.append(msg).append(removeDot ? " " : ". ");
			}
		}
	}

	private Map sendSMSviaGet(JSONObject gatewaySMSJson, String recipient, String message){
		Map returnMap = new HashMap();
	
		HttpURLConnection con = null;
		try {
			String url = gatewaySMSJson.getString("url");
			String successText = gatewaySMSJson.has("successtext") ? gatewaySMSJson.getString("successtext") : "";
			String failureText = gatewaySMSJson.has("failuretext") ? gatewaySMSJson.getString("failuretext") : "";
			// GET always replaces '&' in the message, since the parameters always travel in the
			// query string.
			String requestParameters = findAndReplaceAll(findAndReplaceAll(gatewaySMSJson.getString("request_parameters"), "\\$message",  (message.replaceAll("&", " and "))), "\\$recipient", recipient);
			String requestHeaders = gatewaySMSJson.getString("request_headers");
			// A '?' is added only when the URL does not already end with one. A URL that already
			// holds a query, such as "...?a=1", becomes "...?a=1?" before the parameters are
			// appended.
			if(!url.endsWith("?")) {
				url = url.concat("?");
			}
			
			URL urlObj = new URL(url+encodeQueryParams(requestParameters));	
			Proxy proxy = getProxy();
			con = proxy == null ? (HttpURLConnection)urlObj.openConnection() : (HttpURLConnection)urlObj.openConnection(proxy);
			con.setRequestMethod("GET");
			setProxyAuthentication(con);
			for(String requestHeader : requestHeaders.split("\n")) {
				requestHeader = requestHeader.trim();
				if(requestHeader.indexOf(':') > 0 && (requestHeader.indexOf(':') < requestHeader.length() -1)) {
					con.setRequestProperty(requestHeader.substring(0,requestHeader.indexOf(':')).trim(),requestHeader.substring(requestHeader.indexOf(':') + 1).trim());
				}
			}
			con.connect();
			returnMap = validateResonse(successText, failureText, con);
			returnMap.put("message", (boolean)returnMap.get("success") ? NmsUtil.GetString("webclient.notification.customsms.testsms.success") : NmsUtil.GetString("webclient.notification.customsms.testsms.failed"));
		}
		catch(SSLHandshakeException e) {
			OpManagerLogger.SMS_OUT.log("GatewaySMSManager.sendSMSViaGet() :: SSL Handshake exception.", 1);
			OpManagerLogger.SMS_OUT.logException(e, 1);
			returnMap.put("message", NmsUtil.GetString("webclient.notification.sms.sslhandshake.failed"));
			returnMap.put("success", false);
		}
		catch(Exception ex) {
			OpManagerLogger.SMS_OUT.log("Exception occured while send SMS using HTTP GET. Please verify the URL, Message, Recipient Request Parameter and Headers. " , 1);
			OpManagerLogger.SMS_OUT.logException(ex, 1);
			returnMap.put("message", NmsUtil.GetString("webclient.notification.customsms.testsms.failed"));
			returnMap.put("success", false);
		}
		finally {
			if(con != null) {
				con.disconnect();
			}
		}
		return returnMap;
	}
	
	private String encodeUnicodeCharacters(String str) {

		StringBuilder retStr = new StringBuilder();
		for (int i = 0; i < str.length(); i++)
		{
		    int cp = Character.codePointAt(str, i);
		    int charCount = Character.charCount(cp);
		    if (charCount > 1) {
		        // Skips the low surrogate of a supplementary character so it is not encoded a
		        // second time on the next pass.
		        i += charCount - 1;
		        if (i >= str.length()) {
		            OpManagerLogger.SMS_OUT.log("GatewaySMSManager.encodeNonAscii() ::  truncated unexpectedly :: "+str,1);
		            return str;
		        }
		    }

		    if (cp < 128) {
		        retStr.appendCodePoint(cp);
		    } else {
		        retStr.append(String.format("\\u%x", cp));
		    }
		}
		OpManagerLogger.SMS_OUT.log("GatewaySMSManager.encodeNonAscii() ::  return string :: "+retStr.toString(),1);
		return retStr.toString();
	}
	
	/**
	 * Splits on '&', keeps each key as is, and URL-encodes everything after the first '=' as
	 * UTF-8, so "to=123&text=Hi there" becomes "to=123&text=Hi+there". A piece with no '=' makes
	 * substring throw, and the caller's catch turns that into a failed result.
	 */
	private String encodeQueryParams(String requestParameters) throws UnsupportedEncodingException {
		String urlParams = "";
		for(String requestParameter : requestParameters.split("&")) {
			urlParams += requestParameter.substring(0, requestParameter.indexOf('=')) + "=" + URLEncoder.encode(requestParameter.substring(requestParameter.indexOf('=') + 1), "UTF-8") + "&";
		}
		
		if(!"".equals(urlParams)) {
			// Drops the trailing '&' added after the last parameter.
			urlParams = urlParams.substring (0, urlParams.length()-1);
		}

		return urlParams;
	}
	
	
	/**
	 * When successText is set and found in the body, the result is success. Otherwise, when
	 * failureText is set and found, the result is failure. When both are empty, any 2xx code
	 * counts as success. If only one marker is configured and it is absent, the result stays
	 * false, even on a 200 response.
	 */
	private Map validateResonse(String successText, String failureText, HttpURLConnection con) {
		Map returnMap = new HashMap();
		boolean sent = false;
		BufferedReader br = null;
		InputStream stream = null;
		String gatewayApiResponse = "";
		try {
			if(con != null) {
				// For codes outside 2xx, HttpURLConnection throws from getInputStream, so the body
				// is read from the error stream instead.
				if(con.getResponseCode() >= 200 && con.getResponseCode() < 300) {
					stream = con.getInputStream();
				}
				else {
					sent = false;
					stream = con.getErrorStream();
				}
				br = new BufferedReader(new InputStreamReader(stream));
				
				String line;
				StringBuilder result = new StringBuilder("");
				// Lines are joined without separators, so a marker that spans a line break in the
				// response is not found.
				while ((line = br.readLine()) != null) {
					result.append(line);
				}
				gatewayApiResponse = result.toString();
				
				if(!"".equals(successText) && gatewayApiResponse.indexOf(successText) != -1) {
					sent = true;
				}
				else if(!"".equals(failureText) && gatewayApiResponse.indexOf(failureText) != -1)
				{
					sent = false;
				}			
				if("".equals(successText)  && "".equals(failureText)) {

					//if response code is 200 or between 200 and 300, it is a success
					if(con.getResponseCode() >= 200 && con.getResponseCode() < 300) {
						sent = true;
					}
				}
				
				OpManagerLogger.SMS_OUT.log("Send SMS - HTTP Request STATUS Code :: " + con.getResponseCode() + " :: SMS Sent Status :: " + sent, 1);
				OpManagerLogger.SMS_OUT.log("Send SMS - gatewayApiResponse :: " + gatewayApiResponse, 4);
			}
		} catch(Exception e) {
			OpManagerLogger.SMS_OUT.logException(e, 1);
		} finally {
			if(br != null) {
				try {
					br.close();
				} catch(Exception excep) {}
			}
			if(stream != null) {
				try {
					stream.close();
				} catch(Exception excep) {}
			}
		}
		// Both entries are always set, even after an exception, in which case success is false and
		// the response may be empty.
		returnMap.put("success", sent);
		returnMap.put("gatewayApiResponse", gatewayApiResponse);
		return returnMap;
	}
	
	/**
	 * The find argument is a regex and matches case-insensitively, so "\\$message" replaces both
	 * "$message" and "$MESSAGE". quoteReplacement keeps any '$' or '\' in the replacement literal,
	 * and a null replacement leaves the placeholder in place.
	 */
	private String findAndReplaceAll(String source, String find, String replace) {
		if(replace != null)
		{
			Pattern pattern = Pattern.compile(find, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(source);
			return matcher.replaceAll(Matcher.quoteReplacement(replace));
		} else {
			return source;
		}
	}
	
	/**
	 * Returns null, which means a direct connection, when the proxy is disabled, has no
	 * properties, or its port does not parse. Any error is logged and never thrown.
	 */
	private Proxy getProxy() {
		Proxy proxy = null;
		try {
			Properties proxyProps = proxyUtil.getProxyProps();
			if(!proxyUtil.isProxyEnabled() || proxyProps == null) {
				return null;
			}
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyProps.getProperty("host"), Integer.valueOf(proxyProps.getProperty("port"))));
		} catch(Exception ex) {
			OpManagerLogger.SMS_OUT.logException(ex, 1);
			return null;
		}
		return proxy;
	}
	
	private void setProxyAuthentication(HttpURLConnection con) {
		try {
			Properties proxyProps = proxyUtil.getProxyProps();
			// Adds a Proxy-Authorization Basic header only when the proxy is enabled and the
			// username is not empty. The bytes use the platform default charset, unlike the UTF-8
			// used for the gateway credentials.
			if(proxyUtil.isProxyEnabled() && proxyProps != null && !"".equals(proxyProps.getProperty("username"))) {
				String unameAndPwd = proxyProps.getProperty("username") + ":" + proxyProps.getProperty("password");
				String encodedUserPwd = DatatypeConverter.printBase64Binary(unameAndPwd.getBytes());
				con.setRequestProperty("Proxy-Authorization", "Basic " + encodedUserPwd);
				OpManagerLogger.SMS_OUT.log("GatewaySMSManager.setProxyAuthentication() :: Successfully set proxy authentication.", 1);
			}
		} catch(Exception ex) {
			OpManagerLogger.SMS_OUT.logException(ex, 1);
		}
	}
	
	/**
	 * Converts text to UTF-16BE and writes each byte as two uppercase hex digits, so "A" gives
	 * "0041" and "é" gives "00E9". An encoding error is logged and yields an empty string.
	 */
	private String stringToHex(String str) {
		StringBuffer uniString = new StringBuffer();
		try {
			// get a byte representation -- UTF-16 big-endian
			byte[] bytesData = str.getBytes("UTF-16BE");
			uniString = new StringBuffer(bytesData.length*2);
			for (int i = 0; i < bytesData.length; i++) {
				String hexByteStr = Integer.toHexString(bytesData[i] & 0xFF).toUpperCase();
				if (hexByteStr.length() == 1) {
					uniString.append("0");
				}
				uniString.append(hexByteStr);
			}
		} catch (Exception ex) {
			OpManagerLogger.SMS_OUT.logException(ex, 1);
		}
		return uniString.toString();
	}
}
