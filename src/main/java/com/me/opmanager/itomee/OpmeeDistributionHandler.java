package com.me.opmanager.itomee;

import com.adventnet.nms.util.NmsUtil;

import java.util.ArrayList;

/**
 * The dashboards and widgets of a central server by its mode. The summary dashboards are the
 * central's own (opmee.summary.*). In lite mode the central leaves out the dashboards and widget
 * types named by the server parameters EE_CENTRAL_EXCLUDE_DASHBOARDS and
 * EE_CENTRAL_EXCLUDE_WIDGETS; in high scalability mode it shows only those named by
 * EE_HIGH_SCALABILITY_DASHBOARDS (comma separated lists).
 */
public class OpmeeDistributionHandler {

	private static final String[] SUMMARY_DASHBOARDS = {"opmee.summary.dashboard", "opmee.summary.inventory", "opmee.summary.network",
			"opmee.summary.servers", "opmee.summary.virtualization", "opmee.summary.storage"};

	private static OpmeeDistributionHandler instance = null;

	private OpmeeDistributionHandler() {
	}

	public static synchronized OpmeeDistributionHandler getInstance() {
		if (instance == null) {
			instance = new OpmeeDistributionHandler();
		}
		return instance;
	}

	public String[] getSummaryDashboardsArray() {
		// A copy, so callers cannot change the shared array.
		return SUMMARY_DASHBOARDS.clone();
	}

	private static ArrayList<String> list(String parameter) {
		ArrayList<String> values = new ArrayList<String>();
		String value = NmsUtil.getParameter(parameter);
		if (value != null) {
			// Entries are trimmed and blank ones dropped: " a, ,b " gives [a, b]. An unset
			// parameter gives an empty list.
			for (String item : value.split(",")) {
				if (item.trim().length() > 0) {
					values.add(item.trim());
				}
			}
		}
		return values;
	}

	public static ArrayList<String> getCentralScalabilityExcludeDashboards() {
		return list("EE_CENTRAL_EXCLUDE_DASHBOARDS");
	}

	public static ArrayList<String> getHighScalabilityModeDashboards() {
		return list("EE_HIGH_SCALABILITY_DASHBOARDS");
	}

	/** The widget type ids left out in lite mode; entries that are not numbers are skipped. */
	public static ArrayList<Long> getCentralScalabilityExcludeWidgets() {
		ArrayList<Long> ids = new ArrayList<Long>();
		for (String item : list("EE_CENTRAL_EXCLUDE_WIDGETS")) {
			try {
				// "12, x, 7" gives [12, 7].
				ids.add(Long.valueOf(item));
			} catch (NumberFormatException e) {
				// not a widget type id
			}
		}
		return ids;
	}
}
