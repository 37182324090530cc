/*
 * Builds and sends outgoing webhook HTTP requests from stored webhook profiles, through a lazily
 * created singleton. setService stores the WebhookService in a static field and starts the webhook
 * queue when a profile already exists. addWebhook starts the queue before saving, while update and
 * get pass straight to WebhookDao. invokeWebhook turns a Webhook's properties and URL into
 * WebhookParams, prepares the HTTP client for https URLs, calls the stored service, and turns
 * failing status codes into TPIException with code 7050. It relies on the static service, so
 * setService has to have run first.
 */
package com.adventnet.me.opmanager.service.tpiservice.handler;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.ProxyUtil;
import com.adventnet.me.opmanager.service.tpiservice.constants.Integration;
import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.OpManagerResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.ProxyProps;
import com.adventnet.me.opmanager.service.tpiservice.model.webhook.Webhook;
import com.adventnet.me.opmanager.service.tpiservice.model.webhook.WebhookParams;
import com.adventnet.me.opmanager.service.tpiservice.model.webhook.WebhookProps;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao.WebhookDao;
import com.adventnet.me.opmanager.service.tpiservice.queue.TPIQueueHandler;
import com.adventnet.me.opmanager.service.tpiservice.service.TPIService;
import com.adventnet.me.opmanager.service.tpiservice.service.WebhookService;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

public class WebhookTPIHandler implements TPIHandlerInterface {
    private static Map auditOperations = OpManagerServerUtil.auditOperations;
    /**
     * Static, so every caller shares it and each setService call replaces it; it is null before
     * the first call.
     */
    private static WebhookService service;
    private static Logger tpilogout=Logger.getLogger(SlackTPIHandler.class.getName());
    private static Logger tpilogerr=Logger.getLogger(SlackTPIHandler.class.getName());
    /**
     * Per-instance log under NOTIFLOGS that records each invocation's outcome in invokeWebhook.
     */
    LogUser notificationLogs = LogMgr.getLogUser("NOTIFLOGS");
    
    @Override
    public void setService(TPIService tpiService) {
        try {
            service = (WebhookService)tpiService;
            if (service != null && WebhookDao.getInstance().isWebhookProfilePresent()) {
                TPIQueueHandler.getInstance().initializeQueue(Integration.Webhook);
            }
        }
        catch (Exception e) {
            Logger.getLogger(TPIConstants.getCommonConfHandler().getErrorLogger()).info("Error while initializing service - Webhook " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    public WebhookService getService() {
        return service;
    }
    
    @Override
    public void setLogger(final Logger tpiLogout, final Logger tpiLogerr) {
        tpilogout = tpiLogout;
        tpilogerr = tpiLogerr;
    }
    
    /**
     * Double-checked creation: the outer test skips the lock once handle exists, and the test
     * inside the lock stops two threads that both saw null from each creating an instance.
     */
    public static WebhookTPIHandler getInstance() {
        if (handle == null) {
            synchronized (WebhookTPIHandler.class) {
                handle = ((handle == null) ? new WebhookTPIHandler() : handle);
            }
        }
        return handle;
    }
    
    public Webhook addWebhook(final Webhook value) throws TPIException {
        // Unlike setService, which starts the queue only if a profile already exists, this starts
        // it on every add, before the insert.
        TPIQueueHandler.getInstance().initializeQueue(Integration.Webhook);
    	return WebhookDao.getInstance().addWebhook(value);
    }
    
    public Webhook updateWebhook(final Webhook value) throws TPIException {
        return WebhookDao.getInstance().updateWebHook(value);
    }
    
    public Webhook getWebhook(final Long webhookProfileId) throws TPIException {
        return WebhookDao.getInstance().getWebhookData(webhookProfileId);
    }
    
    public OpManagerResponse invokeWebhook(final Webhook data) throws TPIException {
    	OpManagerResponse response=null;
    	HttpEntity entity=null;
    	String requestBodyType="";
    	String contentType="";
    	ArrayList<Header> headerList = new ArrayList<Header>();
    	List<NameValuePair> formDataParams=new ArrayList<NameValuePair>();
        List<NameValuePair> urlEncodeParams= new ArrayList<NameValuePair>();
        List<NameValuePair> queryParams= new ArrayList<NameValuePair>();
        try {
        	// A non-empty User-Agent field on the webhook wins over any User-Agent header
        	// property, which the loop below then skips.
        	if(!data.getUserAgent().isEmpty()) {
        		headerList.add(new BasicHeader("User-Agent",data.getUserAgent()));
        	}
        	for (WebhookProps prop : data.getWebhookProps()) {
				if (prop.getType().equals("header")) {
					if (prop.getKey().equals("User-Agent") && !data.getUserAgent().isEmpty()) {
						//ignore
					}
					else {
						// A multipart/form-data Content-Type is remembered but not sent as a
						// header; any other Content-Type is added like a normal header.
						if (prop.getKey().equals("Content-Type")) {
							contentType = prop.getValue();
							if (contentType.equalsIgnoreCase("multipart/form-data")) {
								continue;
							}
						}
						headerList.add(new BasicHeader(prop.getKey(), prop.getValue()));
					}
				} else {
					
					// Body properties are dropped for GET, HEAD and DELETE. Otherwise each one
					// overwrites requestBodyType, so the last body property decides the type. Form
					// properties add name-value pairs, and any other type replaces entity with a
					// UTF-8 string. For example, [form-data a=1, raw "x"] ends with type raw, form
					// pair a=1 and entity "x".
					if(!(data.getMethodType().equals("GET")||data.getMethodType().equals("HEAD")||data.getMethodType().equals("DELETE"))) {
						if (prop.getType().equals("form-urlencoded")) {
							requestBodyType=prop.getType();
							urlEncodeParams.add(new BasicNameValuePair(prop.getKey(), prop.getValue()));
						}else if(prop.getType().equals("form-data")) {
							requestBodyType=prop.getType();
						    formDataParams.add(new BasicNameValuePair(prop.getKey(), prop.getValue()));
						}else {
							requestBodyType=prop.getType();
							entity = new StringEntity(prop.getValue(),"UTF-8");
						}
					}
				}
				
        	}
        	int headerLength = headerList.size();
        	Header[] headerArray = headerList.toArray(new Header[headerLength]);
			if(data.getUrl().contains("?")&&data.getUrl().length()!=data.getUrl().indexOf("?")+1) {
	        String url=data.getUrl();
			String tempURL=url.substring(url.indexOf("?")+1);
			if(url.contains("&")) {
				String[] tempSplit=tempURL.split("&");
				for(String s : tempSplit) {
					String key="";
					String value="";
					// An empty segment, as in a=1&&b, still adds a pair with empty key and value.
					if(s.length()>0) {
						if(s.contains("=")) {
							key=s.substring(0, s.indexOf("=")).trim();
							value=s.substring(s.indexOf("=")+1).trim();
						}else {
							key=s;
						}
						
					}
					queryParams.add(new BasicNameValuePair(key, value));
				}
			}else {
				// In the single-parameter branch, key and value are not trimmed, unlike the
				// multi-parameter branch above.
				String key="";
				String value="";
				if(url.contains("=")) {
					key=tempURL.substring(0, tempURL.indexOf("="));
					value=tempURL.substring(tempURL.indexOf("=")+1);
					
				}else {
					key=tempURL;
				}
				queryParams.add(new BasicNameValuePair(key, value));
			}
			  // The query string is stripped from the URL because its pairs now travel separately
			  // in queryParams.
			  data.setUrl(url.substring(0,url.indexOf("?")).trim());
			}
			WebhookParams params = new WebhookParams();
			// For https URLs the server certificate is trusted and the shared service's HTTP
			// client is rebuilt, with proxy settings when propsToProxyprops returns non-null.
			// Errors here are printed and the request still goes ahead.
			if(data.getUrl()!=null && data.getUrl().substring(0,5).equalsIgnoreCase("https")) {  
	         try {
				 OPMCertificateManager.getInstance().trustCertificateFromURL(data.getUrl() , true);
				 Properties opmproxyProps = ProxyUtil.getInstance().getProxyProps();
				 ProxyProps proxyProps=TPIService.propsToProxyprops(opmproxyProps);
				 if(proxyProps!=null) {
					 getInstance().getService().initializeHTTPClient(proxyProps);
				 }else {
					 getInstance().getService().initializeHTTPClient();
				 }
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }
			params.setUrl(data.getUrl());
			params.setMethodType(data.getMethodType());
			params.setEntity(entity);
			params.setFormDataParams(formDataParams);
			params.setUrlEncodeParams(urlEncodeParams);
			params.setQueryParams(queryParams);
			params.setRequestBodyType(requestBodyType);
			params.setHeaderArray(headerArray);
			params.setTimeOut(data.getTimeOut());
        	response = service.invokeWebhook(params);
        	OpManagerLogger.printLog(4, "Webhook Response : " + response.getContent());
        // A failure is a response that is not isSuccess and whose status lies outside 200 to 299.
        // Codes 400, 401, 403, 404, 405 and 407 throw the message mapped to that code in
        // WEBHOOK_ERROR_CODES. Any other failing code, for example 500, throws the generic
        // invoke_failed message, and both kinds use code 7050.
        if (!response.isSuccess() && (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() > 299)) {
        	if(!(response.getStatusLine().getStatusCode()==400 || response.getStatusLine().getStatusCode()==401 || response.getStatusLine().getStatusCode()==403 || response.getStatusLine().getStatusCode()==404 || response.getStatusLine().getStatusCode()==405 || response.getStatusLine().getStatusCode()==407 )) {
				 notificationLogs.log("Webhook execution profile failed for the alarm with entity " + entity, 1);
				 service.getTpilogerr().log(Level.SEVERE, ((String)TPIConstants.WEBHOOK_ERROR_CODES.get("invoke_failed")) + ", Response Code : " + response.getStatusLine().getStatusCode() + ", Response : " + response.getContent());
	             throw new TPIException(((String)TPIConstants.WEBHOOK_ERROR_CODES.get("invoke_failed")), Integer.valueOf(7050));
			}else {
	        	 notificationLogs.log("Webhook execution profile failed for the alarm with entity " + entity, 1);
	        	 service.getTpilogerr().log(Level.SEVERE, ((String)TPIConstants.WEBHOOK_ERROR_CODES.get("invoke_failed")) + ", Response Code : " + response.getStatusLine().getStatusCode() + ", Response : " + response.getContent());
                 throw new TPIException(((String)TPIConstants.WEBHOOK_ERROR_CODES.get(String.valueOf(response.getStatusLine().getStatusCode()))), Integer.valueOf(7050));				         
				}	
        }
        else {
            service.getTpilogout().log(Level.INFO, "Webhook has been invoked successfully " + data.getId());
        }
        }
        catch (TPIException e) {
            throw e;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        	throw new TPIException(((String)TPIConstants.WEBHOOK_ERROR_CODES.get("invoke_failed")) + "\n" + ex.getMessage(), Integer.valueOf(7050));
        }
        // Reached only on success. entity is null for form bodies and for GET, HEAD and DELETE, so
        // the log then shows null.
        notificationLogs.log("Webhook action executed for the entity : " + entity+ " with status code "+response.getStatusCode() , 1);
        return response;
    }
    
    /**
     * Instance returned by getInstance; it is null until the first call.
     */
    private static WebhookTPIHandler handle=null;

}
