package com.me.opmanager.server.topo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The column values of one topology object to write with a direct update: keys of the form
 * Table.COLUMN#@DT@#type (type int, long, float or String), in the order they were set.
 */
public class UpdateTopoTable {

	/**
	 * Keys keep the order in which they were first set. Setting a key again replaces its value but
	 * keeps its place.
	 */
	public final Map<String, Object> updateMap = new LinkedHashMap<String, Object>();

	public void setProperty(String key, Object value) {
		updateMap.put(key, value);
	}
}
