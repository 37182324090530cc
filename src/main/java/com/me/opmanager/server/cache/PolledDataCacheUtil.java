package com.me.opmanager.server.cache;

import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.nms.util.NmsUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reading the last collected values held in the polled data cache. The cache is used when the
 * server parameter POLLEDDATA_CACHE_ENABLED is true; otherwise the last values are read from the
 * collected data tables.
 */
public class PolledDataCacheUtil {

	public static boolean isCacheEnabled() {
		// The parameter is read on every call, so a change takes effect on the next call.
		return Boolean.parseBoolean(NmsUtil.getParameter("POLLEDDATA_CACHE_ENABLED"));
	}

	/** A value as a whole number: numbers rounded down, text parsed; -1 when it is none. */
	public static long getLongValue(Object value) {
		if (value instanceof Number) {
			// Fractions are truncated toward zero: 7.9 gives 7 and -7.9 gives -7.
			return ((Number) value).longValue();
		}
		if (value != null) {
			try {
				// Text is parsed as a double first, so "12.5" gives 12. Non-numeric text and null
				// both give -1, the same as a collected -1.
				return (long) Double.parseDouble(value.toString().trim());
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		return -1;
	}

	private static Double doubleValue(Object value) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value != null) {
			try {
				return Double.valueOf(value.toString().trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	/** The average of the numeric values of the instances; 0 when there are none. */
	public static double getDoubleAverageFromMap(Map values) {
		double sum = 0;
		int count = 0;
		if (values != null) {
			// Values that are not numbers are left out of both the sum and the count, so {a=2,
			// b=x, c=4} averages to 3.
			for (Object value : values.values()) {
				Double d = doubleValue(value);
				if (d != null) {
					sum += d;
					count++;
				}
			}
		}
		// An empty map, or one with no numeric value, gives 0 rather than NaN.
		return count == 0 ? 0 : sum / count;
	}

	/** The average of the numeric values of the instances, rounded down; 0 when there are none. */
	public static long getLongAverageFromMap(Map values) {
		// The cast truncates, so an average of 2.5 gives 2.
		return (long) getDoubleAverageFromMap(values);
	}

	/** Instance to value of the last collected values; a single value under the instance -1. */
	public static Map<String, Object> getInstanceValuesMap(PolledDataCache pdc) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		Object last = pdc.getLastCollectedValue();
		// Map keys are turned into text. Any other non-null value is one value under "-1".
		if (last instanceof Map) {
			for (Object entry : ((Map) last).entrySet()) {
				Map.Entry e = (Map.Entry) entry;
				map.put(String.valueOf(e.getKey()), e.getValue());
			}
		} else if (last != null) {
			map.put("-1", last);
		}
		return map;
	}

	/** As getInstanceValuesMap, the values as text. */
	public static Map<String, String> getInstanceValuesStringMap(PolledDataCache pdc) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Map.Entry<String, Object> e : getInstanceValuesMap(pdc).entrySet()) {
			// A null value becomes the text "null".
			map.put(e.getKey(), String.valueOf(e.getValue()));
		}
		return map;
	}

	/** As getInstanceValuesStringMap, decimal values in the reports' number format. */
	public static Map<String, String> getInstanceValuesStringMapWithReportDoubleFormat(PolledDataCache pdc) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Map.Entry<String, Object> e : getInstanceValuesMap(pdc).entrySet()) {
			Object value = e.getValue();
			// Only Double values are formatted. Float, BigDecimal and other numbers go through
			// String.valueOf.
			map.put(e.getKey(), value instanceof Double ? ReportUtil.getGraphDecimalFormat((Double) value) : String.valueOf(value));
		}
		return map;
	}

	/** The last collected value of the instance as text; null when there is none. */
	public static String getIntanceValueAsString(PolledDataCache pdc, String instance) {
		// The whole map is built for one lookup. Instance keys are text, and a single value is
		// under "-1".
		Object value = getInstanceValuesMap(pdc).get(instance);
		return value == null ? null : value.toString();
	}
}
