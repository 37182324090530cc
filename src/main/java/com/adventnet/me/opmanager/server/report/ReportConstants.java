/*
 * Shared report constants: per-edition lists of restricted report names, the report types allowed
 * for the lite edition and for interface-only users, data source class names, and the directory
 * for scheduled report output. The lists use plain names or dotted keys as strings. The code here
 * only declares these values; how they are matched is decided by their users.
 */
package com.adventnet.me.opmanager.server.report;

import com.adventnet.nms.util.NmsUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class ReportConstants {
	/**
	 * Entries mix plain report names and dotted keys, so a lookup must compare against the same
	 * form the caller stores.
	 */
	public static final String[] STANDARD_EDITION_RESTRICTED_REPORTS = {"Workflow Logs","Schedule Reports Log","webclient.reports.hardwareinfo.title","DCs by CPU Utilization","DCs by Memory Utilization","DCs by Disk Utilization","DCs Availability Report"};
	public static final String[] CENTRAL_EDITION_RESTRICTED_REPORTS = {"Workflow Logs","webclient.suppress.devices.reports","webclient.credential.devices.report","widget.name.devicesdown","webclient.opm.reports.meraki.down"};
	public static final String[] MSP_EDITION_RESTRICTED_REPORTS = {"webclient.opm.reports.meraki.down"};
	public static final String[] LITE_EDITION_RESTRICTED_REPORTS = {"Workflow Logs","SNMP Trap Log","Windows Event Log","Syslog Events","webclient.top.trap.reports","webclient.top.eventlog.reports","webclient.top.syslog.reports","webclient.opm.reports.vpnSummary"};
	public static final String[] FREE_EDITION_RESTRICTED_REPORTS = {"webclient.opm.reports.vpnSummary"};
	/**
	 * Unlike the lists above, this is an allow list of report categories rather than a list of
	 * blocked names.
	 */
	public static final String[] LITE_EDITION_ALLOWED_REPORT_TYPES = {"System", "Health and Performance","Availability and Response","Custom Reports","Inventory", "Advanced Reports"};
	public static final String[] ALLOWED_REPORTS_IN_NCM = {"Workflow Logs"};
	/**
	 * Fully qualified class names, so a match must compare against the complete name.
	 */
	public static final String SCHEDULE_REPORT_LOG_DATASOURCE = "com.adventnet.me.opmanager.server.reports.ReportsLog";
	public static final String ALERT_HISTORY_DATASOURCE = "com.adventnet.me.opmanager.server.reports.AlertHistoryDataSource";
	public static final String CUSTOM_REPORTS_DATASOURCE = "com.adventnet.me.opmanager.server.reports.CustomReports";
	public static final String WORKFLOW_LOG_DATASOURCE = "com.adventnet.me.opmanager.server.reports.RunBookLogs";
	public static final String DOWNTIME_MAINTENANCE_REPORT_DATASOURCE = "com.adventnet.me.opmanager.server.reports.DowntimeMaintenanceReport";
	public static final String HARDWARE_REPORT_DATASOURCE = "com.calvodex.opmanager.hardwaremonitoring.reports.HardwareReport";
	/**
	 * Shares the string "Advanced Reports" with an entry of LITE_EDITION_ALLOWED_REPORT_TYPES.
	 */
	public static final String ADVANCED_REPORT_TYPE = "Advanced Reports";
	/**
	 * The string is "Custom Reports" despite the constant's name, and it also appears in
	 * LITE_EDITION_ALLOWED_REPORT_TYPES.
	 */
	public static final String INTEGRATED_REPORT_TYPE = "Custom Reports";
	public static final String DOWNTIME_MAINTENANCE_REPORT_TYPE = "Downtime Maintenance Report";
	
	/**
	 * Arrays.asList returns a fixed-size list: add and remove throw UnsupportedOperationException,
	 * while set still works.
	 */
	public static final List HIDE_REPORTS_DATASOURCE_IN_SCHEDULE = Arrays.asList(new String[]{"com.adventnet.me.opmanager.server.reports.DataCollectionFailureReport","com.adventnet.me.opmanager.server.reports.RunBookLogs"});
	/**
	 * Data source class names allowed for an interface-only user; this list pairs with the report
	 * names and report types declared next.
	 */
	public static final List ALLOWED_DATASOURCES_FOR_INTERFACE_USER = Arrays.asList(new String[]{"com.adventnet.me.opmanager.server.reports.IntfUtilisation","com.adventnet.me.opmanager.server.reports.IntfTraffic","com.adventnet.me.opmanager.server.reports.TotalBytesTransferedReport","com.adventnet.me.opmanager.server.reports.InterfaceInventory","com.adventnet.me.opmanager.server.reports.InterfaceTrafficReports","com.adventnet.me.opmanager.server.reports.InterfaceTrafficUtilReports","com.adventnet.me.opmanager.server.reports.InterfaceReports"});
	public static final List ALLOWED_REPORTS_FOR_INTERFACE_USER = Arrays.asList(new String[]{"All Interfaces Availability"});	
	public static final String[] ALLOWED_REPORT_TYPES_FOR_INTERFACE_USER = {"Health and Performance","Availability and Response","Inventory"};	
        /**
         * Data source class names for the default reports that draw on data from other modules.
         */
        public static final List DEFAULT_REPORTS_WITH_OTHER_MODULES_DATA = Arrays.asList(new String[]{"com.adventnet.me.opmanager.server.reports.EventReports","com.adventnet.me.opmanager.server.reports.AlertReports",
                "com.adventnet.me.opmanager.server.reports.AlertNotesReport","com.adventnet.me.opmanager.server.reports.AlertHistoryDataSource"});	
	/**
	 * Plain integer constants with no conversion here; their meaning depends on where they are
	 * compared.
	 */
	public static final int ADV_OPM_COMPATIBLEVERSION = 126256;
	public static final int ADV_APM_COMPATIBLEVERSION = 16270;
	/**
	 * Unlike the other data source lists, this one also includes a widget class.
	 */
	public static final List ALLOWED_DATASOURCES_FOR_EECONSOLE = Arrays.asList(new String[]{"com.adventnet.me.opmanager.server.reports.MerakiReports","com.adventnet.me.opmanager.server.reports.DeviceInventory","com.adventnet.me.opmanager.server.reports.NutanixReports","com.adventnet.me.opmanager.server.reports.StorageSummaryReport","com.adventnet.me.opmanager.server.widgets.VirtualDeviceWidget","com.adventnet.me.opmanager.server.reports.DeviceMonitorsReport","com.adventnet.me.opmanager.server.reports.BgpReportDataSource"});

    /**
     * Computed once when the class loads, from NmsUtil.AIM_ROOT plus OPMReports and a trailing
     * separator, so file names can be appended directly.
     */
    public static final String SCHEDULE_REPORT_HOME = NmsUtil.AIM_ROOT + "OPMReports" + File.separator;

    }
