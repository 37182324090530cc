/*
 * Mutable holder for the inputs of a custom report export, filled field by field before use.
 */
package com.adventnet.me.opmanager.server.reports;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CustomReportParams {
	public String reportID;
	public String devicelist;
	public String monitorList;
	/**
	 * The defaults are an instance table, the graph view and no combined table; combinedTable is
	 * kept as the string "false", not a boolean.
	 */
	public String tableview = "instance";
	public String view = "graph";//default view
	public String combinedTable = "false";
	public String timePeriod;
	public String timeWindow;
	public String startHour;
	public String endHour;
	public String startTime;
	public String endTime;
	public String tableType;
	public String reportCategory;
	public String graphType;
	public String graphReportType;
	public String timeKey;
	public String policyName;
	public String reportName;
	public String reportType;
	public String timeToDisplay;
	public String tabletypetoView;
	public String inventorysnapType;
	public int dataCount = 0;
	public String disclaimer;
	public Map advancedReportsData = new HashMap();
	public JSONObject rcaEventsData = new JSONObject();
	public String rcaName;
	public String rcaDescription;
	public String moduleTypeForExport;
	/**
	 * advancedReports has package access, unlike the other fields, so only classes in this package
	 * can read or set it.
	 */
	boolean advancedReports;
	public Long userId = null;
}
