/*
 * Sends HTTP requests with Apache HttpClient and returns each response body as a string. Every
 * send method follows the same sequence. It builds a RequestBuilder for one HTTP method, gets a
 * new client from getHttpClient with the timeout, host name, credential and redirect settings, and
 * adds the object's parameters and headers. It then executes the request, using the builder's
 * HttpContext when one is set, reads the entity into a string, and closes the client in finally.
 * Methods that take a RESTAPIInstanceBuilder write the status code, and for POST chosen headers,
 * back into that builder for the caller to read afterwards.
 */
package com.calvodex.opmanager.server.restapi;

import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Executes REST API
 * 
 * Based on the API details and REST API template details, API will be executed
 * 
 * 
 */
public class RESTAPIExecutor {

	/**
	 * Created eagerly when the class loads, so getInstance never returns null and needs no
	 * locking.
	 */
	private static RESTAPIExecutor apiExec = new RESTAPIExecutor();
	
	private RESTAPIExecutor() {
		
	}
	
	public static RESTAPIExecutor getInstance() {
		return apiExec;
	}
	
	// 1 = GET, 2 = POST, 3 = PUT, 4 = DELETE; anything else falls back to GET
	private RequestBuilder getRequestBuilder(int requestType){
		RequestBuilder requestBuilder = null;
		switch(requestType){
			case 1:
				requestBuilder = RequestBuilder.get();
				break;
			case 2:
				requestBuilder = RequestBuilder.post();
				break;
			case 3:
				requestBuilder = RequestBuilder.put();
				break;
			case 4:
				requestBuilder = RequestBuilder.delete();
				break;
			default:
				requestBuilder = RequestBuilder.get();
				break;
		}
		return requestBuilder;
	}
	
	/**
	 * Send the appropriate REST API requests
	 * 
	 * @param restAPIObj
	 * @param builder
	 * @return
	 * @throws Exception
	 */
	public String sendAPI(RESTAPIObject restAPIObj, RESTAPIInstanceBuilder builder) throws Exception {		
		// The match is exact and case-sensitive: "post" or "DELETE" go to sendGET, and a null
		// method throws NullPointerException here.
		if(restAPIObj.method.contentEquals("POST")) {
			return sendPOST(restAPIObj, builder);
		}
		else {
			return sendGET(restAPIObj, builder);
		}
	}
	
	/**
	 * Send the appropriate REST API requests
	 * 
	 * @param apiProps
	 * @param method
	 * @return
	 * @throws Exception
	 */
	public String sendAPI(Map<String,Object> apiProps, String method) throws Exception {		
		// All settings come from string values in apiProps, and no credentials or context are
		// used. Any exception is printed and turns into a null return.
		HttpClient client = null;
		String content = null;
		try {
			// A null method, or anything other than "post" in any case, maps to 1 (GET); "POST" or
			// "post" maps to 2.
			int requestMethod = ((method!=null) && method.equalsIgnoreCase("post")) ? 2 : 1;
			RequestBuilder requestBuilder = getRequestBuilder(requestMethod);
			String uri = (String) apiProps.get("url");
	    	requestBuilder = requestBuilder.setUri(uri);
	    	// Boolean.parseBoolean gives false for a missing key or for any text other than
	    	// "true", e.g. "yes" gives false.
	    	Boolean ignoreHostNameVerifier = Boolean.parseBoolean((String) apiProps.get("ignoreHostNameVerifier"));
			Boolean handleRedirects = Boolean.parseBoolean((String) apiProps.get("handleRedirects"));
			// A missing or non-numeric timeout throws NumberFormatException, which the catch below
			// prints, so the method returns null without sending.
			int timeoutinSeconds =  Integer.parseInt((String) apiProps.get("timeout"));
	    	client = getHttpClient(requestBuilder, timeoutinSeconds, ignoreHostNameVerifier, null, handleRedirects);
	    	Map<String, Object> requestParams = (Map) apiProps.get("requestParams");
			if(requestParams!=null && !requestParams.isEmpty()) {
		    	for(String key : requestParams.keySet()) {
		    		// A null parameter value throws NullPointerException on toString, ending the
		    		// whole request with a null result.
		    		requestBuilder = requestBuilder.addParameter(key, requestParams.get(key).toString());
		    	}
			}	
			Map<String, Object> requestHeaders = (Map) apiProps.get("requestHeaders");
			if(requestHeaders!=null && !requestHeaders.isEmpty()) {
				for(Object key : requestHeaders.keySet()) {					
					requestBuilder = requestBuilder.addHeader(key.toString(), requestHeaders.get(key).toString());
				}
			}
			HttpUriRequest request = requestBuilder.build();
			HttpResponse response = client.execute(request);
            if (response != null) {
            	HttpEntity responseEntity = response.getEntity();
                if (responseEntity != null) {
                    // toString has already read the whole stream; consumeQuietly makes sure the
                    // entity is fully released before the client is closed.
                    content = EntityUtils.toString(responseEntity);
                    EntityUtils.consumeQuietly(responseEntity);
                }
            }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			// Also runs when getHttpClient failed and client is still null; closeHttpClient
			// absorbs the resulting exception.
			this.closeHttpClient(client);
		}
		return content;
	}
	
	/**
	 * Send REST API Request using HTTP GET
	 * 
	 * @param restAPIObj
	 * @param builder
	 * @return
	 * @throws Exception
	 */
	public String sendGET(RESTAPIObject restAPIObj, RESTAPIInstanceBuilder builder) throws Exception {
		HttpClient client = null;
		String content = null;
		try {
			RequestBuilder requestBuilder = getRequestBuilder(1);
	    	String uri = builder.connectUrl + restAPIObj.url;
	    	requestBuilder = requestBuilder.setUri(uri);
			int timeoutinSeconds = builder.timeout;
			client = getHttpClient(requestBuilder, timeoutinSeconds, builder.ignoreHostNameVerifier, builder.provider, restAPIObj.handleRedirects);
			// For GET, RequestBuilder appends these parameters to the URI query string at build
			// time. The helpers change requestBuilder in place, so their return values can be
			// ignored.
			addPostDataToRequestBuilder(requestBuilder, restAPIObj);
			addHeadersToRequestBuilder(requestBuilder, restAPIObj);
			HttpUriRequest request = requestBuilder.build();
			HttpResponse response = null;
			HttpContext localContext = builder.localContext;
			if (builder.localContext != null) {
				response = client.execute(request, localContext);
			} else {
				response = client.execute(request);
			}
            if (response != null) {
            	HttpEntity responseEntity = response.getEntity();
                if (responseEntity != null) {
                    content = EntityUtils.toString(responseEntity);
                    EntityUtils.consumeQuietly(responseEntity);
                }
                int respCode = response.getStatusLine().getStatusCode();
                // Set only when a response exists; after an exception builder.responseCode keeps
                // its previous value, 200 on a new builder.
                builder.responseCode = respCode;
            }
		} catch (Exception ex) {
			// Unlike sendAPI(Map) and sendDelete, errors reach the caller; the client is still
			// closed in finally.
			throw ex;
		}
		finally {
			closeHttpClient(client);
		}
		return content;
	}
	
	public String sendPOST(RESTAPIObject restAPIObj, RESTAPIInstanceBuilder builder) throws Exception {
		return sendPOST(restAPIObj, builder, null);
	}
	
	/**
	 * Send REST API Request using HTTP POST
	 * 
	 * @param restAPIObj
	 * @param builder
	 * @param headerKey
	 * @return
	 * @throws Exception
	 */
	public String sendPOST(RESTAPIObject restAPIObj, RESTAPIInstanceBuilder builder, String headerKey) throws Exception {
		HttpClient client = null;
		String content = null;
		try {
			RequestBuilder requestBuilder = getRequestBuilder(2);
	    	// The URL is used as given, without connectUrl, so a POST object must hold an absolute
	    	// URL.
	    	requestBuilder = requestBuilder.setUri(restAPIObj.url);
			int timeoutinSeconds = builder.timeout;
			client = getHttpClient(requestBuilder, timeoutinSeconds, builder.ignoreHostNameVerifier, builder.provider, restAPIObj.handleRedirects);
			HttpContext localContext = builder.localContext;
			addPostDataToRequestBuilder(requestBuilder, restAPIObj);
			addHeadersToRequestBuilder(requestBuilder, restAPIObj);
			String requestBody = restAPIObj.requestBody;
			if (requestBody != null) {
				// Once an entity is set, RequestBuilder puts any request parameters in the query
				// string; without a body, POST parameters are sent as a URL-encoded form.
				requestBuilder.setEntity(new StringEntity(requestBody));
			}
			HttpUriRequest request = requestBuilder.build();
			HttpResponse response = null;
			if ( (localContext != null) ) {
				response = client.execute(request, localContext);
			} else {
				response = client.execute(request);
			}
            if (response != null) {
            	HttpEntity responseEntity = response.getEntity();
                if (responseEntity != null) {
                    content = EntityUtils.toString(responseEntity);
                    EntityUtils.consumeQuietly(responseEntity);
                }
                int respCode = response.getStatusLine().getStatusCode();
                builder.responseCode = respCode;
                // Header capture is opt-in. With a headerKey, builder.header gets the first
                // matching response header, or null. builder.sessionUri gets the Location header
                // and keeps its earlier value when the response has none.
                if (headerKey != null) {
	                builder.header = response.getFirstHeader(headerKey);
	                if (response.getFirstHeader("Location") != null) {
		                String sessionUri = response.getFirstHeader("Location").getValue();
		                builder.sessionUri = sessionUri;
	                }          
                }
            }
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			closeHttpClient(client);
		}
		return content;
	}
	
	/**
	 * Send REST API Request using HTTP DELETE
	 * 
	 * @param restAPIObj
	 * @param builder
	 * @return
	 * @throws Exception
	 */
	public String sendDelete(RESTAPIObject restAPIObj, RESTAPIInstanceBuilder builder) throws Exception {		
		HttpClient client = null;
		String content = null;
		try {
			// Same flow as sendGET, but the URL is used without connectUrl, and failures are
			// printed rather than thrown, giving a null result.
			RequestBuilder requestBuilder = getRequestBuilder(4);
	    	String uri = restAPIObj.url;
	    	requestBuilder = requestBuilder.setUri(uri);
			int timeoutinSeconds = builder.timeout;
			client = getHttpClient(requestBuilder, timeoutinSeconds, builder.ignoreHostNameVerifier, builder.provider, restAPIObj.handleRedirects);
			addPostDataToRequestBuilder(requestBuilder, restAPIObj);
			addHeadersToRequestBuilder(requestBuilder, restAPIObj);
			HttpUriRequest request = requestBuilder.build();
			HttpResponse response = null;
			HttpContext localContext = builder.localContext;
			if (builder.localContext != null) {
				response = client.execute(request, localContext);
			} else {
				response = client.execute(request);
			}
            if (response != null) {
            	HttpEntity responseEntity = response.getEntity();
                if (responseEntity != null) {
                    content = EntityUtils.toString(responseEntity);
                    EntityUtils.consumeQuietly(responseEntity);
                }
                int respCode = response.getStatusLine().getStatusCode();
                builder.responseCode = respCode;
            }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			closeHttpClient(client);
		}
		return content;
	}
	
	/**
	 * Returns the HttpClient used for sending REST API request
	 * Currently RESTAPI request is sending using Apache HttpClient Library
	 * 
	 * @param requestBuilder
	 * @param timeoutinSeconds
	 * @param ignoreHostNameVerifier
	 * @param provider
	 * @param handleRedirects 
	 * @return
	 * @throws Exception
	 */
	protected HttpClient getHttpClient(RequestBuilder requestBuilder, int timeoutinSeconds, boolean ignoreHostNameVerifier, CredentialsProvider provider, boolean handleRedirects) throws Exception {
		// A new client is built per request, and all three timeouts get the same value in
		// milliseconds. For example, 10 seconds becomes 10000 for connecting, for waiting on a
		// pooled connection, and for waiting on data.
		RESTAPILogger.debug("RESTAPIExecutor Timeout ::: " + timeoutinSeconds + " (in seconds) will be set in HttpClient");
		// On this path AllowAllHostnameVerifier accepts a certificate whose name differs from the
		// host. handleRedirects is not consulted, so redirects are followed as usual, and content
		// compression is disabled.
		if (ignoreHostNameVerifier) {
			RequestConfig config = RequestConfig.custom()
					.setConnectTimeout(timeoutinSeconds * 1000)
					.setConnectionRequestTimeout(timeoutinSeconds * 1000)
					.setSocketTimeout(timeoutinSeconds * 1000)
					.build();
			HttpClient client = null;
			if (provider != null) {
				client = HttpClients.custom()
					.setHostnameVerifier(new AllowAllHostnameVerifier())
					.setDefaultRequestConfig(config).disableContentCompression()
					.setDefaultCredentialsProvider(provider).build();
			} else {
				client = HttpClients.custom()
						.setHostnameVerifier(new AllowAllHostnameVerifier())
						.setDefaultRequestConfig(config)
						.disableContentCompression().build();
			}
			return client;
		}
		RequestConfig requestConfig = RequestConfig.custom()
				.setConnectionRequestTimeout(timeoutinSeconds * 1000)
				.setConnectTimeout(timeoutinSeconds * 1000)
				.setSocketTimeout(timeoutinSeconds * 1000).build();
		// With handleRedirects false, a redirect response such as 302 is returned to the caller
		// instead of being followed.
		HttpClient client = handleRedirects ? HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).setDefaultCredentialsProvider(provider).build() : 
				HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).setDefaultCredentialsProvider(provider).disableRedirectHandling().build();
		return client;
	}
	
	/**
	 * Values go through toString, so a null value throws NullPointerException; null header values
	 * in the next helper are skipped instead.
	 */
	private RequestBuilder addPostDataToRequestBuilder(RequestBuilder requestBuilder, RESTAPIObject restAPIObj) {
		Map<String,Object> data = restAPIObj.requestParams;
		if(data!=null && !data.isEmpty()) {
	    	for(String key : data.keySet()) {
	    		requestBuilder = requestBuilder.addParameter(key, data.get(key).toString());
	    	}
		}
		return requestBuilder;
	}
	
	private RequestBuilder addHeadersToRequestBuilder(RequestBuilder requestBuilder, RESTAPIObject restAPIObj) {
		Map<String,String> data = restAPIObj.requestHeaders;
		if(data!=null && !data.isEmpty()) {
			for(String key : data.keySet()) {
				if (data.get(key) != null) {
					requestBuilder = requestBuilder.addHeader(key, data.get(key));
				}
			}
		}
		return requestBuilder;
	}

	/**
	 * Every client from getHttpClient is a CloseableHttpClient. A null client or a failing close
	 * raises an exception that is ignored, so cleanup does not replace the request's own result or
	 * exception.
	 */
	private void closeHttpClient(HttpClient client) {
		try {
			((CloseableHttpClient) client).close();
		} catch (Exception e) {
		}
	}
}
