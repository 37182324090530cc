package com.calvodex.opmanager.server.restapi;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * RESTAPIDiscoveryConnector logs in to a REST API device, executes its discovery APIs and keeps
 * their parsed responses in the builder's responseDataHolder, by API name. Device specific
 * connectors override the steps they do differently.
 */
public class RESTAPIDiscoveryConnector {

	public RESTAPIInstanceBuilder builder = null;
	protected List<RESTAPIObject> apisToExecute = null;

	public void setInstanceBuilder(RESTAPIInstanceBuilder builder) {
		this.builder = builder;
	}

	/**
	 * Limits the discovery to these APIs instead of the device's whole container.
	 */
	public void setAPIsToExecute(List<RESTAPIObject> apisToExecute) {
		this.apisToExecute = apisToExecute;
	}

	/**
	 * Default for devices without a login step; connectors that need a session override this.
	 */
	public String login() throws Exception {
		return "success";
	}

	public boolean logout() throws Exception {
		return true;
	}

	public Map<String, Object> processRequest() throws Exception {
		// Writes into the builder's shared map rather than a new one, so earlier responses stay
		// and a repeated API name overwrites its entry.
		Map<String, Object> responseMap = builder.responseDataHolder;
		// A list given through setAPIsToExecute wins; null means every discovery API of the
		// builder.
		Iterator<RESTAPIObject> itr = apisToExecute != null ? apisToExecute.iterator() : builder.getDiscoveryAPIMap().values().iterator();
		while (itr.hasNext()) {
			RESTAPIObject restAPIObj = itr.next();
			String responseContent = executeAPI(restAPIObj);
			// A failed call gives null content, which processResponse turns into an empty map, so
			// every API still gets an entry.
			responseMap.put(restAPIObj.apiName, processResponse(restAPIObj, responseContent));
		}
		return responseMap;
	}

	public String executeAPI(RESTAPIObject restAPIObj) {
		String responseContent = null;
		try {
			responseContent = RESTAPIExecutor.getInstance().sendAPI(restAPIObj, builder);
		} catch (Exception ex) {
			// Logged, not thrown; the caller gets null.
			RESTAPILogger.error("Exception occurred while executing the API" + restAPIObj.apiName, ex);
		}
		return responseContent;
	}

	/**
	 * Parses a JSON response into maps and lists; an empty or unparsable response gives an empty
	 * map.
	 */
	public Map processResponse(RESTAPIObject restAPIObj, String responseContent) {
		Map result = new HashMap();
		if (responseContent == null || responseContent.trim().isEmpty()) {
			return result;
		}
		try {
			String content = responseContent.trim();
			// A top-level array is wrapped under the key "data", so the result is always a map.
			if (content.startsWith("[")) {
				result.put("data", new JSONArray(content).toList());
			} else {
				result = new JSONObject(content).toMap();
			}
		} catch (Exception ex) {
			RESTAPILogger.error("Exception occurred while parsing the response of API " + restAPIObj.apiName, ex);
		}
		return result;
	}
}
