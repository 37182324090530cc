package com.adventnet.me.itom.framework.msp;

import com.adventnet.me.opmanager.server.util.APIThreadLocal;

import java.util.Map;

/**
 * The customer (site) and probe (region) that the current request of an MSP central works on, as
 * the request names them in its parameters (customerID / regionID, or siteID / probeID).
 */
public class CustomerSelection {

	private final long selCustomerId;
	private final long regionId;

	private CustomerSelection(long selCustomerId, long regionId) {
		this.selCustomerId = selCustomerId;
		this.regionId = regionId;
	}

	public long getSelCustomerId() {
		return selCustomerId;
	}

	public long getRegionId() {
		return regionId;
	}

	/** The selection of the current request; null when the request selects no customer. */
	public static CustomerSelection getCustomerSelection() {
		try {
			Object local = APIThreadLocal.get();
			Map params = null;
			if (local instanceof Map) {
				Object reqParams = ((Map) local).get("reqParams");
				// Parameters come from reqParams when that is a map; otherwise the thread-local
				// map itself is read.
				params = reqParams instanceof Map ? (Map) reqParams : (Map) local;
			}
			if (params == null) {
				return null;
			}
			// customerID is used ahead of siteID. A request with neither selects no customer.
			String customer = value(params, "customerID", "siteID");
			if (customer == null) {
				return null;
			}
			String region = value(params, "regionID", "probeID");
			// A missing region gives -1. A value that is not a number, such as customerID=abc,
			// makes the whole selection null.
			return new CustomerSelection(Long.parseLong(customer.trim()), region == null ? -1 : Long.parseLong(region.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String value(Map params, String name, String altName) {
		Object v = params.get(name);
		if (v == null) {
			v = params.get(altName);
		}
		return v == null ? null : v.toString();
	}
}
