/*
 * Holds the shared codes, table names and display labels for availability reports. Periods, days
 * and data types use String codes while report views use int codes, so CUSTOM_PERIOD "23" never
 * equals URL 23 even though the numerals match. Several arrays run in parallel by index:
 * DATA_TYPE_LIST with DATA_TYPE_VALUES, PERIOD_LIST with PERIOD_VALUES, DAYS_VALUES with
 * DAYS_DISPLAYLIST, HOUR_LIST with HOURLIST_VALUES, and HISTORY_TABLES with HISTTABLE_DISPNAMES.
 * Reordering one array therefore means reordering its partner. The labels are fetched through
 * NmsUtil.GetString once, when the interface is first initialized.
 */
package com.adventnet.me.opmanager.server.availability;

import com.adventnet.nms.util.NmsUtil;

public interface AvailabilityReportConstants {

    //Constants for Datatypes 
    public static final String AVERAGE = "0";

    public static final String DISTRIBUTION = "1";

    public static final String LEAST_AVAILABLE = "2";

    public static final String DETAILS = "3";
    public static final String NONE       = "";
   
    
    /**
     * Index 0 is NONE, whose label in DATA_TYPE_VALUES is the empty string; DETAILS has no entry
     * here and so no label.
     */
    public static final String[] DATA_TYPE_LIST = {NONE, AVERAGE, DISTRIBUTION, LEAST_AVAILABLE, };

    public static final String[] DATA_TYPE_VALUES = { "", 
    								NmsUtil.GetString("webclient.availability.datatype.average"), 
    								NmsUtil.GetString("webclient.availability.datatype.distribution"), 
    								NmsUtil.GetString("webclient.availability.datatype.leastavail") } ;
    		

    //Constants for Periods
    public static final String LAST_24_HOURS = "3";

    public static final String LAST_7_DAYS  = "4";
    public static final String LAST_30_DAYS = "5";
    public static final String TODAY        = "6";
    public static final String YESTERDAY    = "7";
    public static final String THIS_WEEK    = "8";
    public static final String LAST_WEEK    = "9";
    public static final String THIS_MONTH   = "10";
    public static final String LAST_MONTH   = "11";
    /**
     * LAST_12_HOURS is "16", out of numeric sequence with the other periods, yet it comes first in
     * PERIOD_LIST and so takes index 0 in PERIOD_VALUES.
     */
    public static final String LAST_12_HOURS = "16";
    /**
     * LAST_60_DAYS is not in PERIOD_LIST, so it has no label in PERIOD_VALUES.
     */
    public static final String LAST_60_DAYS  = "60";
    
    //Constants for views
    public static final int INFRASTRUCTURE = 17;

    public static final int BUSINESS = 18;

    public static final int NETWORK = 19;

    public static final int WAN = 20;

    public static final int BV_INFRASTRUCTURE = 21;

    public static final int BV_WAN = 22;

    public static final int LOGICALGROUP_INFRASTRUCTURE = 52;

    public static final int LOGICALGROUP_WAN = 53;

    public static final int LOGICALGROUP = 54;

    public static final int LOGICALGROUP_SLA = 55;

    public static final int DEVICESTOWATCH = 26;

    public static final int SITEVIEW = 27;

    public static final String CUSTOM_PERIOD = "23";

    public static final int URL = 23;

    public static final int SERVICE = 24;

    public static final int ALL_INTF = 25;

    public static final int ACCESS_POINT = 28;

    //Constants for Days
    public static final String SUNDAY = "24";

    public static final String MONDAY = "25";

    public static final String TUESDAY = "26";

    public static final String WEDNESDAY = "27";

    public static final String THURSDAY = "28";

    public static final String FRIDAY = "29";

    public static final String SATURDAY = "30";

    //Constants for Periods
    public static final String[] PERIOD_LIST = { LAST_12_HOURS, LAST_24_HOURS,
            TODAY, YESTERDAY, LAST_7_DAYS, LAST_30_DAYS, THIS_WEEK, LAST_WEEK,
            THIS_MONTH, LAST_MONTH, };

    //Constants for Days
    public static final String[] DAYS_VALUES = { SUNDAY, MONDAY, TUESDAY,
            WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, };

    //Constants for Days
    public static final String[] DAYS_DISPLAYLIST = { NmsUtil.GetString("Sunday"), NmsUtil.GetString("Monday"),
    		NmsUtil.GetString("Tuesday"), NmsUtil.GetString("Wednesday"), NmsUtil.GetString("Thursday"), NmsUtil.GetString("Friday"), 
    		NmsUtil.GetString("Saturday"), };

    /**
     * Index i holds hour i as text, and HOURLIST_VALUES at the same index gives its label; for
     * example, index 13 pairs "13" with "13.00 PM".
     */
    public static final String[] HOUR_LIST = { "0", "1", "2", "3", "4", "5", "6",
            "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18",
            "19", "20", "21", "22", "23", };

    //Todo check if these values(0-23) are same as for 1-24 and replace respectively
    public static final String[] HOURLIST_VALUES = { "0.00 AM", "1.00 AM",
            "2.00 AM", "3.00 AM", "4.00 AM", "5.00 AM", "6.00 AM", "7.00 AM",
            "8.00 AM", "9.00 AM", "10.00 AM", "11.00 AM", "12.00 PM", "13.00 PM",
            "14.00 PM", "15.00 PM", "16.00 PM", "17.00 PM", "18.00 PM",
            "19.00 PM", "20.00 PM", "21.00 PM", "22.00 PM", "23.00 PM", };

        /**
         * Labels follow PERIOD_LIST order item by item; for example, index 2 is TODAY ("6") and
         * gets the today label.
         */
        public static final String[] PERIOD_VALUES = {NmsUtil.GetString("webclient.reports.timeframe.last12hrs"),
        											NmsUtil.GetString("webclient.reports.timeframe.last24hrs"), 
        											NmsUtil.GetString("webclient.reports.timeframe.today"), 
        											NmsUtil.GetString("webclient.reports.timeframe.yesterday"),
        											NmsUtil.GetString("webclient.reports.timeframe.last7days"),
        											NmsUtil.GetString("webclient.reports.timeframe.last30days"),
        											NmsUtil.GetString("webclient.reports.timeframe.thisweek"), 
        											NmsUtil.GetString("webclient.reports.timeframe.lastweek"),
        											NmsUtil.GetString("webclient.reports.timeframe.thismonth"), 
        											NmsUtil.GetString("webclient.reports.timeframe.lastmonth"), };

    /**
     * These are the base history table names that AvailabilityHandler passes as stateTable, before
     * getTableName maps them, when it ends a down, dependent unavailable, parent down, on hold or
     * maintenance state. HISTTABLE_DISPNAMES labels them in this same order.
     */
    public static final String[] HISTORY_TABLES = { "DownTime",
            "DependentUnavailable", "ParentDown", "OnHold", "OnMaintenance", };

    /**
     * Subset of HISTORY_TABLES without the on hold and maintenance tables. It keeps the order of
     * DEVICE_DOWN_START_TABLES, so index i pairs a history table with the start table that
     * startDownState, startDependentUnavailable and startParentDown write to.
     */
    public static final String[] DEVICE_DOWN_HISTORY_TABLES = { "DownTime",
            "DependentUnavailable", "ParentDown", };

    public static final String[] DEVICE_DOWN_START_TABLES = { "DownTimeStart",
            "DependentUnavailableStart", "ParentDownStart", };

    /**
     * Covers the history tables, every Temp...Hourly table AvailabilityHandler writes
     * (TempNotMonitoredHourly included), and the ElementAvailabilityHourly and
     * ElementAvailabilityDaily tables. The Start tables that hold open states are not listed.
     */
    public static final String[] TO_BE_CLEANEDUP_TABLES = { "DownTime", "DependentUnavailable", "ParentDown", "OnHold",
            "OnMaintenance","TempDownTimeHourly","TempDependentUnavailableHourly",
            "TempOnHoldHourly","TempOnMaintenanceHourly","TempParentDownHourly",
            "TempNotMonitoredHourly","ElementAvailabilityHourly","ElementAvailabilityDaily" };

    //Constants for Interface Reports
    public static final String[] INTERFACE_REPORTS = { "Interface Speed Report", "Interfaces by Type",
            "WAN Links Availability", "All Interfaces Availability", "WAN Links by Utilization",
            "All Interfaces by Utilization", "Interfaces by Rx Traffic", "Interfaces by Tx Traffic",
            "Interfaces by Rx Utilization", "Interfaces by Tx Utilization", "Interfaces by Rx Errors",
            "Interfaces by Tx Errors","Top N Errors And Discards",
            "All Interfaces By Traffic","Interfaces By TotalBytes Transfered","Interfaces by Type",
            "Router Interfaces by Rx Traffic","Router Interfaces by Tx Traffic","Router Interfaces by Rx Utilization",
            "Router Interfaces by Tx Utilization","Router Interfaces by Rx Errors",
            "Router Interfaces by Tx Errors","DownTime Report For Interfaces" };

    //names which are to be displayed in the drop down
    public static final String[] HISTTABLE_DISPNAMES = {NmsUtil.GetString("webclient.availability.stat.outage"),
    													NmsUtil.GetString("webclient.availability.stat.depdown"), 
    													NmsUtil.GetString("webclient.availability.stat.parentdown"),
    													NmsUtil.GetString("webclient.availability.stat.onhold"), 
   														NmsUtil.GetString("webclient.availability.stat.onmaintenance") };

    public static final String ALL_DEVICES = "12";

    public static final String LEAST_DRILLDOWN = "13";

    public static final String ELEMENT_DRILLDOWN = "14";

    public static final String DAILY = "15";

    /**
     * State names as text. The handler has no start table for Up or Not Monitored; its state code
     * 7 stores not monitored time as on hold.
     */
    public static final String UP_KEY =  "Up";

    public static final String NOT_MONITORED_KEY =  "Not Monitored";

    public static final String ON_MAINTENANCE_KEY =  "On Maintenance";

    public static final String ON_HOLD_KEY = "On Hold";

    public static final String DEPENDENT_UNAVAILABLE_KEY = "Dependent Unavailable" ;

    public static final String PARENT_DOWN_KEY =  "Parent Down";

    public static final String DOWN_KEY =  "Down";

    /**
     * Int codes 31 to 35 continue the view numbering past the String day codes "24" to "30".
     */
    public static final int NTSERVICE = 31;

    public static final int MSSQL = 32;

    public static final int MSEXCHANGE =33;

    public static final int AD =34;

    public static final int PROCESS =35;
    
    /**
     * These hour periods are String codes like the others, but they are not in PERIOD_LIST, so
     * they have no label in PERIOD_VALUES.
     */
    public static final String LAST_1_HOUR = "36";
    public static final String LAST_2_HOURS = "37";
    public static final String LAST_4_HOURS = "38";
    public static final String LAST_6_HOURS = "39";

    //Downtime report in detail mode
    public static final int DEVICE_DOWN = 0;
    /**
     * Detail-mode downtime codes are 0 for down and 1 for up. They are separate from the handler's
     * state codes, where 2 means down.
     */
    public static final int DEVICE_UP = 1;
}
