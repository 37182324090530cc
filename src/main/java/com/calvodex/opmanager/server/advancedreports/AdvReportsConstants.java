/*
 * Shared constants for advanced reports: on-demand output formats, the on-demand file directory
 * and table names, module and component ids, and the ids that key monitor groups in a report's
 * selected-column JSON. Two static collections are filled by static blocks when the class loads,
 * so they are complete before any other code can read them.
 */
package com.calvodex.opmanager.server.advancedreports;

import com.adventnet.nms.util.NmsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdvReportsConstants {

    public static final int ODREPORT_XLSX = 1;
    public static final int ODREPORT_PDF = 2;
    /**
     * Ends with a separator so a file name can be appended directly.
     */
    public static final String ODREPORT_PARENT_DIRECTORY = NmsUtil.AIM_ROOT + "AdvancedReport" + File.separator + "OnDemandReports" + File.separator;
    public static final String ON_DEMAND_REPORTS_FILES_TABLE = "GENERATEDREPORTFILES";
    public static final String ON_DEMAND_REPORTS_USER_TABLE = "REPORTFILESTOUSER";
    public static final String URL_MONITORING = "1";

    public static final String SERVICE_MONITORING = "2";

    public static final String PERFORMANCE_DATA_INDEX = "2";
    public static final String GENERAL_INDEX = "1";
    public static final Integer MANAGEDOBJECT_COMPONENT = 1;
    public static final Integer OPMANAGEROBJECT_COMPONENTID = 2;
    public static final Integer NODE_COMPONENTID = 4;
    public static final Integer TOPOOBJECT_COMPONENTID = 5;
    /**
     * Shares the value 2 with OPMANAGEROBJECT_COMPONENTID, so these component ids are not unique
     * across names.
     */
    public static final Integer SNMPINTERFACE_COMPONENT = 2;
    public static final Integer PARENTDETAILS_COMPONENT = 3;
    public static final Integer PROBEDETAILS_COMPONENT = 216;
    public static final String REPORT_LOG_TABLE = "REPORTSLOGGER";
    public static final Integer DEVICE_MODULE_ID = 1;
    public static final Integer INTERFACE_MODULE_ID = 2;
    public static final Integer SERVICE_MODULE_ID = 3;
    public static final Integer URL_MODULE_ID = 4;
    /**
     * Unlike the Integer module ids above, these are Strings, so they are compared directly
     * against the String moduleId.
     */
    public static final String ALARM_MODULE_ID = "5";
    public static final String APM_MODULE_ID = "7";
    /**
     * Built from the Integer module ids as strings so it can be matched against a String moduleId;
     * Arrays.asList gives a fixed-size list, so add or remove throws
     * UnsupportedOperationException.
     */
    public static final List MODULES_CONTAINS_AVAILABILITY_MONITORS = Arrays.asList(AdvReportsConstants.DEVICE_MODULE_ID.toString(), AdvReportsConstants.INTERFACE_MODULE_ID.toString(), AdvReportsConstants.SERVICE_MODULE_ID.toString(), AdvReportsConstants.URL_MODULE_ID.toString());
    public static final String CUSTOM_FIELDS_MONITORS_ID = "200";
    /**
     * Keys of the performance ("1000") and availability ("1001") monitor groups in selected-column
     * JSON and the tableId of header-sequence entries; AdvReportsAvailMonitorsMigration uses the
     * same values as literals.
     */
    public static final String PERFORMANCE_MONITORS_ID = "1000";
    public static final String AVAILABILTY_MONITORS_ID = "1001";
    /**
     * Public, static and not final, so any caller can change or replace it; its entries come from
     * the static block below.
     */
    public static List storageMonitoringProtocols = new ArrayList();


    static {
        storageMonitoringProtocols.add("CLARiiON");
        storageMonitoringProtocols.add("ThreePAR");
        storageMonitoringProtocols.add("Symmetrix");
        storageMonitoringProtocols.add("LSI");
        storageMonitoringProtocols.add("EVA");
        storageMonitoringProtocols.add("RAID");
        storageMonitoringProtocols.add("IBM_SVC");
        storageMonitoringProtocols.add("EMCVNX_FILE");
        storageMonitoringProtocols.add("SMIS");
        storageMonitoringProtocols.add("HPMSAP2000");
        storageMonitoringProtocols.add("EMCVNXe");
        storageMonitoringProtocols.add("FCSwitchSensor");
        storageMonitoringProtocols.add("PURE_STORAGE_STATS");
        storageMonitoringProtocols.add("EMC_UNITY");
        storageMonitoringProtocols.add("StorageRESTAPI");
        storageMonitoringProtocols.add("StorageSMI");
        storageMonitoringProtocols.add("NETAPP_SMI");
    }

    /**
     * Maps a function id to its name; it holds one entry, 1 to "TIMESTAMP", and is visible only
     * within the package and to subclasses.
     */
    protected static final Map<Integer, String> CUSTOM_FUNCTION_LIST_MAP = new HashMap<Integer, String>();
    static {
        CUSTOM_FUNCTION_LIST_MAP.put(1, "TIMESTAMP");
    }
}
