/*
 * Holds the per-target connection state that every request shares: base URL, timeout, credentials,
 * HttpContext and the map of discovery APIs. The executor reads timeout, connectUrl, provider,
 * ignoreHostNameVerifier and localContext from it, and writes responseCode, header and sessionUri
 * back. One instance therefore acts as a mutable session passed to each call in turn. The
 * discovery map is filled lazily by creating, through reflection, the container class registered
 * for apiType.
 */
package com.calvodex.opmanager.server.restapi;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.protocol.HttpContext;

/**
 * RESTAPIInstanceBuilder contains the REST APIs to be executed with details
 * 
 *
 */
public class RESTAPIInstanceBuilder {
	
	/**
	 * In seconds; replaced by the "timeout" auth parameter when that is present.
	 */
	public int timeout = 10;
	public String port = "80";
	public String protocol = "http";
	public String host = null;
	public String apiType = null;
	public String connectUrl = null;
	public String sessionUri = null;
	public String credentialName = null;
	public String childCredentials = null;
	public APICredential apiCredential = null;
	public CredentialsProvider provider = null;
	/**
	 * Defaults to true, which sends getHttpClient down its path that ignores host names.
	 */
	public boolean ignoreHostNameVerifier = true;
	public HttpContext localContext = null;
	public CookieStore cookieStore = null;
	protected RESTAPIContainer container = null;
	public Header header = null;
	public String discoveryType = null;
	public String ipmiVendor = null;
	/**
	 * Starts at 200 and is overwritten by each completed request, so it reflects only the latest
	 * call.
	 */
	public int responseCode = 200;
	
	private Map<String, RESTAPIObject> allDicoveryAPIMap = new LinkedHashMap<>();
	
	public Map<String, String> apiAddnlProps = new HashMap<String, String>();
	public Map<String, String> requestHeaders = new HashMap<String, String>();
	public Map<String, Object> responseDataHolder = new HashMap<String, Object>();
	
	public RESTAPIInstanceBuilder(String host, String port, String protocol, String apiType, Map<String,String> authParams) throws Exception {
		this.host = host; 
		this.port = port;
		this.protocol = protocol;
		this.apiType = apiType;
		this.connectUrl = protocol + "://" + host + ":" + port;
		this.initCredential(authParams);
		RESTAPIUtil.getInstance().addCertificateFromURLWithProxy(connectUrl);
	}
	
	public RESTAPIInstanceBuilder(String host, String port, String protocol, String apiType) throws Exception {
		this.host = host; 
		this.port = port;
		this.protocol = protocol;
		this.apiType = apiType;
		this.connectUrl = protocol + "://" + host + ":" + port;
		RESTAPIUtil.getInstance().addCertificateFromURLWithProxy(connectUrl);
	}
	
	private void initCredential(Map<String,String> authParams) {
		// authType must be non-null, because a switch on a null String throws
		// NullPointerException. Types other than the two cases keep only authType, and a timeout,
		// if present, must parse as an int.
		String authType = authParams.get("authType");
		apiCredential = new APICredential(authType);
		String timeOut = authParams.get("timeout");
		if(timeOut!=null) {
			this.timeout = Integer.parseInt(timeOut);
		}
		switch(authType) {
			case "RESTAPIUserAuth" : 
				apiCredential.userName = authParams.get("userName");
				apiCredential.password = authParams.get("password");
				break;
			case "RESTAPIKeyAuth" : 
				apiCredential.apiKey = authParams.get("apiKey");
				break;
		}
	}
	
	/**
	 * Initialize all the required REST API containers for the REST API template
	 */
	public void initDiscoveryAPIContainers(){
        try{
        	if(apiType == null){//No apiType in the template
        		return;
        	}
        	// Returns quietly when apiType is missing or has no registered container, leaving the
        	// map empty.
        	String className= RESTAPIConstants.getContainer(apiType);
        	if(className == null){
        		RESTAPILogger.critical("No containers defined for API TYPE: "+apiType);
        		return;
        	}
        	@SuppressWarnings("rawtypes")
			Class cons = Class.forName(className);
            @SuppressWarnings("unchecked")
			Constructor<RESTAPIContainer> declaredConstructor = (Constructor<RESTAPIContainer>) cons.getDeclaredConstructor(new Class[]{RESTAPIInstanceBuilder.class});
            declaredConstructor.setAccessible(true);
            container = declaredConstructor.newInstance(new Object[] {this});
            allDicoveryAPIMap = container.getAPIs();
        }
        catch(Exception ex){
        	RESTAPILogger.error("Exception occurred while initializing the API containers", ex);
        }
    }
	
	public Map<String, RESTAPIObject> getDiscoveryAPIMap() throws Exception{
    	 // Initialisation repeats on every call while the map is empty, so a container that
    	 // returns no APIs is created again each time.
    	 if(allDicoveryAPIMap.isEmpty()){
		      initDiscoveryAPIContainers();
    	 }
    	return allDicoveryAPIMap;
    }
	
	/**
	 * Replaces the REST API details container with specified details.
	 * 
	 * @param allDicoveryAPIMap
	 * @throws Exception
	 */
	public void setDiscoveryAPIMap(Map<String, RESTAPIObject> allDicoveryAPIMap) throws Exception{
		// A non-empty map set here stops the lazy container lookup in getDiscoveryAPIMap.
		this.allDicoveryAPIMap = allDicoveryAPIMap;
	}
	
	
	/**
	 * builderMap containing details of a credential used for login and data retrieval
	 * 
	 * @return
	 */
	public Map getBuilderMap(){
		// Either value may be null if that field was never set.
		Map builderMap = new HashMap();
		builderMap.put("credentialName",this.credentialName);
		builderMap.put("childCredentials",this.childCredentials);
		return builderMap;
	}
	
	/**
	 * Inner, non-static class: each credential belongs to the builder that created it.
	 */
	public class APICredential{
		public String authType;
		public String userName;
		public String password;
		public String apiKey;
		APICredential(String authType){
			this.authType = authType;
		}
	}
 
}
