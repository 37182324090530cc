/*
 * Collects shared constants for on-demand report requests to probes: table names, error codes,
 * report status codes with their message keys, a default timeout, and a fixed order of interface
 * monitor names to data columns. The two maps are filled once, in the static initializer, when the
 * class loads.
 */
package com.calvodex.opmanager.server.advancedreports.ondemandreports;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
* @category Class to define constants
**/
public class ProbeRequestConstants {
	
	 /**
	  * Both error codes are negative, so neither collides with the report status codes 0 to 4
	  * below.
	  */
	 public static final Long INTERNAL_ERROR = -1l;
	 public static final Long ALL_PROBES_DOWN = -10l;
	
	public static final String REQUESTID_TABLE = "REQUESTID";
	public static final String REQUESTTYPE_TABLE = "REQUESTTYPEDETAILS";
	public static final String REQUESTTOSTATUS_TABLE = "REQUESTTOSTATUS";
	public static final String PROBEREQUESTDETAILS_TABLE = "PROBEREQUESTDETAILS";
	public static final String REQUESTTOPROBEMAPPING_TABLE = "REQUESTTOPROBEMAPPING";
	public static final String REPORTTOREQUESTMAPPING_TABLE = "REPORTTOREQUESTMAPPING";
	public static final String REPORTTOSTATUS_TABLE = "REPORTTOSTATUS";
	public static final String REPORTSFILETOTRANSFER_TABLE = "REPORTSFILETOTRANSFER";
	
	public static final String PERFORMANCE_DATA_TABLE = "PR_PERFORMANCEDETAILS";
	public static final String AVAILABILITY_DATA_TEMP_TABLE = "PR_AVAILABILITYDETAILS";
	public static final String INTERFACE_DATA_TEMP_TABLE = "PR_INTERFACEDETAILS";
	public static final String RESPONSETIME_TABLE = "PR_RESPONSETIMEDETAILS";

	public static final int REPORTS_MODULE_ID = 1;
	public static final long REPORT_IN_QUEUE = 0;
	public static final long REPORT_IN_PROGRESS = 1;
	public static final long REPORT_GENERATED = 2;
	public static final long REPORT_FAILED = 3;
    public static final long REPORT_PARTIALLY_GENERATED = 4;
	/**
	 * 1000 * 60 * 1 evaluates to 60000, boxed as a Long.
	 */
	public static final Long DEFAULT_TIMEOUT = 1000 * 60 * 1l;
	/**
	 * LinkedHashMap keeps insertion order, so iterating yields the Rx and Tx pairs in the order
	 * they are put below.
	 */
	public static final Map<String,String> INTERFACEMONITORNAMEVSCOLUMNNAME = new LinkedHashMap();
	public static final Map STATUSCODEVSSTATUS = new HashMap();
	static {
		// Keys are Long values matching REPORT_IN_QUEUE through REPORT_PARTIALLY_GENERATED, so a
		// lookup must use a Long; an Integer 2 does not equal 2L and would return null.
		STATUSCODEVSSTATUS.put(0L, "opmanager.advreports.reportInQueue");
		STATUSCODEVSSTATUS.put(1L, "opmanager.advreports.reportInProgress");
		STATUSCODEVSSTATUS.put(2L, "opmanager.advreports.reportGenerated");
		STATUSCODEVSSTATUS.put(3L, "webclient.credential.snmp.failed");
		STATUSCODEVSSTATUS.put(4L, "opmanager.advreports.reportPartiallyGenerated");
		
		// Interface monitor names mapped to their column names.
		INTERFACEMONITORNAMEVSCOLUMNNAME.put("Interface Rx Traffic", "RX_TRAFFIC");
		INTERFACEMONITORNAMEVSCOLUMNNAME.put("Interface Tx Traffic", "TX_TRAFFIC");
		INTERFACEMONITORNAMEVSCOLUMNNAME.put("Interface Rx Errors", "RX_ERROR");
		INTERFACEMONITORNAMEVSCOLUMNNAME.put("Interface Tx Errors", "TX_ERROR");
		INTERFACEMONITORNAMEVSCOLUMNNAME.put("Interface Rx Discards", "RX_DISCARDS");
		INTERFACEMONITORNAMEVSCOLUMNNAME.put("Interface Tx Discards", "TX_DISCARDS");
		INTERFACEMONITORNAMEVSCOLUMNNAME.put("Interface Rx Utilization", "RX_UTILIZATION");
		INTERFACEMONITORNAMEVSCOLUMNNAME.put("Interface Tx Utilization", "TX_UTILIZATION");
	}
}
