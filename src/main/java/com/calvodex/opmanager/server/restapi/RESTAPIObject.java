/*
 * Describes one API call: its URL, HTTP method, optional body, parameters, headers and redirect
 * policy, plus IDs that link it to a discovery or polling entry.
 */
package com.calvodex.opmanager.server.restapi;

import java.util.HashMap;
import java.util.Map;

/**
 * RESTAPIObject represents the REST API details
 * 
 *
 */
public class RESTAPIObject {
	
	public String url;
	public String apiName;
	public String method = "GET";
	public String requestType = "JSON";
	public String responseType = "JSON";
	public String requestBody = null;
	/**
	 * Read by getHttpClient, where false stops redirects from being followed unless host names are
	 * ignored.
	 */
	public boolean handleRedirects = true;
	
	public Map<String, Object> requestParams = new HashMap<String, Object>();
	public Map<String, String> requestHeaders = new HashMap<String, String>();
	
	public RESTAPIObject(String apiName, String url, String method) {
		this.apiName = apiName;
		this.url = url;
		this.method = method;
	}
	
	//For Polling
	public long apiPollId = -1L;
	
	public long pollId = -1L;
	public long categoryId = -1L;
	public long paramId = -1L;
	public String apiGroup = null;
	public String units = null;
	
	/**
	 * Field initialisers run before any constructor body, so the IDs not set here stay at -1.
	 */
	public RESTAPIObject(String apiName, String url, String method, long pollId, long apiPollId) {
		this.apiName = apiName;
		this.url = url;
		this.method = method;
		this.apiPollId = apiPollId;
		this.pollId = pollId;
	}
	
	public RESTAPIObject(String apiName, String url, String method, long paramId, long categoryId, String units) {
		this.apiName = apiName;
		this.url = url;
		this.method = method;
		this.categoryId = categoryId;
		this.paramId = paramId;
		this.units = units;
	}
	
	public String getApiName() {
		return apiName;
	}

	public void setApiName(String apiName) {
		this.apiName = apiName;
	}
	
	@Override
	public String toString(){
		// Only pollId decides the label: the six-argument constructor leaves it at -1, giving e.g.
		// "Discovery[cpu]".
		String str = pollId == -1L ? "Discovery" : "Polling";
		return str + "[" + apiName+ "]";
	}
}
