package com.me.opmanager.itomee;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The names of the probes by their id (their start id), shared by all instances. */
public class OpmeeCacheHandler {

	/**
	 * Static, so every instance shares one map. ConcurrentHashMap refuses null values, hence the
	 * check in put.
	 */
	private static final Map<Long, String> PROBE_NAMES = new ConcurrentHashMap<Long, String>();

	public void put(long probeID, String probeName) {
		// A null name is ignored and leaves any earlier name in place.
		if (probeName != null) {
			PROBE_NAMES.put(probeID, probeName);
		}
	}

	/** The probe's name; null when it is not known. */
	public String get(Long probeID) {
		return probeID == null ? null : PROBE_NAMES.get(probeID);
	}
}
