/*
 * Numeric string codes that identify the kinds of custom export, one constant per export type.
 */
package com.adventnet.me.opmanager.server.reports;

public class CustomExportConstants {
	/**
	 * The values are distinct strings from "1" to "12", so they are compared as strings, not as
	 * ints.
	 */
	public static final String EXPORT_RCA = "1";
	public static final String REPBUILDER_GRAPH = "2";
	public static final String REPBUILDER_TABLE = "3";
	public static final String INTF_AT_AGLANCE = "4";
	public static final String AVAILABILITY_GRAPH = "5";
	public static final String DEVICEDEPENDENCY_TREE_EXPORT = "6";
	public static final String VPN_SUMMARY_REPORT = "7";
	public static final String DEV_AT_A_GLANCE = "8";
	public static final String MONITOR_SNAPSHOT_DETAILS = "9";
	public static final String DEFAULT_POLICYNAME = "10";
	public static final String FORECAST_TREND_REPORTS = "11";
	public static final String DEVICE_GRAPHS_REPORT = "12";
}
