package com.calvodex.opmanager.server.restapi;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * RESTAPIContainer holds the REST APIs that a kind of device answers during discovery, by
 * request name. Subclasses fill apiContainerMap in init.
 */
public abstract class RESTAPIContainer {

	protected RESTAPIInstanceBuilder builder = null;
	/**
	 * Insertion ordered, so the APIs come back in the order init added them.
	 */
	protected Map<String, RESTAPIObject> apiContainerMap = new LinkedHashMap<String, RESTAPIObject>();

	public RESTAPIContainer(RESTAPIInstanceBuilder builder) {
		this.builder = builder;
	}

	/**
	 * Puts the APIs of the device into apiContainerMap.
	 */
	public abstract void init();

	public Map<String, RESTAPIObject> getAPIs() {
		// Emptiness triggers init, so a subclass whose init adds nothing runs init again on every
		// call.
		if (apiContainerMap.isEmpty()) {
			init();
		}
		return apiContainerMap;
	}
}
