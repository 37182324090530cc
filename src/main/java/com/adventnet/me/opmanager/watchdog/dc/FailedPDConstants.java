/*
 * Holds the shared settings and code tables for handling failed polling. These include status,
 * level, operation, action, priority and notification codes as int constants, event suffix and
 * message texts, and lookup tables that group protocol names and map failure messages to document
 * keys. Nothing is instantiated: other classes read these static members and may reassign the
 * non-final ones. Those start from defaults such as 6 h = 6*60*60*1000L = 21,600,000 ms for
 * delayed polls and 7 days = 604,800,000 ms before disabling. The collections are built once
 * during class initialization with anonymous-subclass initializers, so the report labels from
 * NmsUtil.GetString are fetched at that moment and then reused, and PRODUCT_START_TIME is likewise
 * fixed when the class first initializes, not when the JVM starts.
 */
package com.adventnet.me.opmanager.watchdog.dc;

import com.adventnet.nms.util.NmsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class FailedPDConstants.
 */
public class FailedPDConstants{
    
    /**
     * Private so the class cannot be instantiated; every member is static and is reached through
     * the class name.
     */
    private FailedPDConstants(){
    }
    
    /** The product start time. */
    public static final long PRODUCT_START_TIME = System.currentTimeMillis();
    
    /** The delayed poll interval in ms. */
    public static long delayedPollIntervalInMS = 6 * 60 * 60 * 1000L; //6hours

    /** The suspend poll after in ms. */
    public static long suspendPollAfterInMS = 6 * 60 * 60 * 1000L; //6hours
    
    /** The disable poll after in ms. */
    public static long disablePollAfterInMS = 7 * 24 * 60 * 60 * 1000L; //7 days

    /** The allow next poll after in ms. */
    public static long allowNextPollAfterInMS = 60 * 1000L; //1min
    
    /** The failure deduction interval in ms. */
    public static int failureDeductionIntervalInMS = 60 * 60 * 1000 ; //1 hour
    
    /** The last credential test run time. */
    public static long lastCredentialTestRunTime = -1;
    
    /** The last disable poll run time. */
    public static long lastDisablePollRunTime = -1;
    
    /** The pds process limit. */
    static public int pdsProcessLimit = 100;
    
    /** The audit report limit. */
    static public int auditReportLimit = 2000;

    /** The schedule run interval in minutes. */
    static public int scheduleRunIntervalInMins = 60;//1hour
    
    /** The addtional log */
    public static boolean isAdditionalLog = false;
    /** The default monitor type ID . **/
    public static int defaultMonitorTypeID = 1;
    
    /** The Constant DEFAULT_RESUME_MSG. */
    public static final String DEFAULT_RESUME_MSG = "Poll successful";
    
    /** The Constant DEFAULT_FAILURE_MSG. */
    public static final String DEFAULT_FAILURE_MSG = "No data received from the device";
    
    /** The Constant DEFAULT_AUDIT_USER. */
    public static final String DEFAULT_AUDIT_USER = "SYSTEM";
    
    /** The Constant DEFAULT_AUDIT_ADDRESS. */
    public static final String DEFAULT_AUDIT_ADDRESS = "127.0.0.1";
    
    
    /** The Constant SPLIT_STR. */
    public static final String SPLIT_STR = ":#%:";
    
    /** The Constant POLLQUEUE_THRESHOLD_REACHED. */
    public static final String POLLQUEUE_THRESHOLD_REACHED = "Poll skipped due to poll queue size reached threshold limit";
    
    
    /** The Constant VM PROTOCOLS. */
    public static final List<String> VM_PROTOCOLS = new ArrayList<String>() {{
    	// Four names. Declaring a collection final only fixes the reference, and since each one is
    	// a plain ArrayList or HashMap subclass, any caller can still add or remove entries,
    	// changing them for every reader.
    	add("VIWebService");
    	add("VIWMI");
    	add("XenService");
    	add("Nutanix");
    }};
    
    /**
     * Column key to header label for the failed-monitor report; LinkedHashMap keeps insertion
     * order, so iterating yields status, monitor, type, device, category, last collected time and
     * failure reason, in that order.
     */
    public static final Map<String, String> MONITOR_REPORT_HEADERS = new LinkedHashMap<String, String>() {{
    	put("status", NmsUtil.GetString("webclient.fault.alarm.severity"));
    	put("monDispName", NmsUtil.GetString("webclient.reports.tags.monitorname"));
    	put("monTypeName", NmsUtil.GetString("opm.perf.watchdog.report.monitor.type"));
    	put("devDispName", NmsUtil.GetString("webclient.reports.tags.DeviceName"));
    	put("devCategory", NmsUtil.GetString("webclient.common.widgets.category"));
    	put("lastTimeValue", NmsUtil.GetString("opm.perf.watchdog.report.last.collected.time"));
    	put("failureReason", NmsUtil.GetString("webclient.reports.tags.failurereason"));
    }};
    
    /**
     * Same seven-column shape as the monitor headers, with the second and third columns replaced
     * by interface name and interface type; the shared keys fetch the same resource keys, so their
     * labels match across both reports.
     */
    public static final Map<String, String> INTERFACE_REPORT_HEADERS = new LinkedHashMap<String, String>() {{
    	put("status", NmsUtil.GetString("webclient.fault.alarm.severity"));
    	put("intfDispName", NmsUtil.GetString("webclient.common.widgets.intfname"));
    	put("intfType", NmsUtil.GetString("webclient.common.widgets.interfacetype"));
    	put("devDispName", NmsUtil.GetString("webclient.reports.tags.DeviceName"));
    	put("devCategory", NmsUtil.GetString("webclient.common.widgets.category"));
    	put("lastTimeValue", NmsUtil.GetString("opm.perf.watchdog.report.last.collected.time"));
    	put("failureReason", NmsUtil.GetString("webclient.reports.tags.failurereason"));
    }};
    
    /**
     * Five columns only, with no status or last collected time, so device name is the first column
     * here rather than status.
     */
    public static final Map<String, String> CREDENIAL_REPORT_HEADERS = new LinkedHashMap<String, String>() {{
    	put("devDispName", NmsUtil.GetString("webclient.reports.tags.DeviceName"));
    	put("devCategory", NmsUtil.GetString("webclient.common.widgets.category"));
    	put("devType", NmsUtil.GetString("webclient.admin.devices.DeviceType"));
    	put("credTypeName", NmsUtil.GetString("opm.perf.watchdog.report.credential.type"));
    	put("failureReason", NmsUtil.GetString("webclient.reports.tags.failurereason"));
    }};
    
    /**
     * Seven credential type names; every one also appears in FAILURE_HANDLED_TYPES below, while
     * the VM protocol list uses "Nutanix" where this list uses "PrismAPI", so a contains check
     * against one list does not match the other's spelling.
     */
    public static final List<String> CREDENTIAL_TYPES = new ArrayList<String>() {{
    	add("SNMP");
    	add("WMI");
    	add("CLI");
    	add("VIWebService");
    	add("XenService");
    	add("PrismAPI");
    	add("UCS");
    }};
    
    /** The Constant FAILURE HANDLED TYPES. */
    public static final List<String> FAILURE_HANDLED_TYPES = new ArrayList<String>() {{
    	// Sixteen type names; ArrayList.contains compares with equals, so matches are exact and
    	// case-sensitive ("snmp" is not found).
    	add("SNMP");
    	add("WMI");
    	add("CLI");
    	add("VIWMI");
    	add("VIWebService");
    	add("XenService");
    	add("PrismAPI");
    	add("UCS");
    	add("AD");
    	add("MSSQL");
    	add("EXCHANGE");
    	add("HWMON");
    	add("SCRIPT");
    	add("URL");
    	add("INTF");
    	add("IPMI");
    }};
    
    /**
     * "SCRIPT" is in this list and in FAILURE_HANDLED_TYPES, so membership in one does not rule
     * out the other; whichever check a caller makes first decides.
     */
    public static final List<String> IGNORE_PROTOCOL = new ArrayList<String>() {{
        add("SPOLL");
        add("SCRIPT");
       
    }};
    /** The Constant FPD_STATUS. */
    public static final Map<Integer, String> FPD_STATUS = new LinkedHashMap<Integer, String>() {{
        // Maps each status code to a message key or display text. The keys are compile-time
        // constants declared further down, so their values (FAILED = 1 through DELETED = 10) are
        // already in place here, and insertion order is kept for iteration. ACTIVE,
        // PARENT_UNMANAGED and any code absent here return null from get, and DISABLED and
        // OPM_DISABLED share the text "Disabled", so the text alone cannot tell them apart.
        put(FAILED, "webclient.credential.snmp.failed");
        put(SUSPENDED, "webclient.reports.vmwarevm.suspended");
        put(RESUMED, "Resumed");
        put(ENABLED, "Enabled");
        put(DISABLED, "Disabled");
        put(OPM_DISABLED, "Disabled");
        put(IGNORE_FAILURE, "Failure Ignored");
        put(NOTIFY_FAILURE, "Failure Notified");
        put(DELETED, "Deleted");
    }};

    
    /** The Constant PD_OPERATION_RESTRICTED_STATE. */
    public static final Map<Integer, String> PD_OPERATION_RESTRICTED_STATE = new HashMap<Integer, String>() {{
    	// HashMap, so iteration order over its two entries is not fixed; any key other than 4 or 5
    	// gets null.
    	put(4, "On Hold");
    	put(5, "On Maintenance");
    }};
    
   
    /**
     * The Constant FAILURE_REASONS_ONLINE_DOCUMENT_LINKS.
     * When any new Failure Reason Document has to be created, need to ensure that the keys of that failure reason has to be added in respective protocol's nested map
     */
    public static final Map<String,Map<String,String>> FAILURE_REASONS_ONLINE_DOCUMENT_LINKS = new HashMap<String,Map<String,String>>(){ {
    
    // Two-stage lookup: the outer key is a protocol value from Protocols, the inner key is a
    // failure message, and the result is a document key; for example, taking the SNMP map and then
    // "Request Timed Out" yields "snmp1". Inner lookups use String equals, so a message matches
    // only if identical, including case, spacing and trailing periods ("There is no such object in
    // this MIB." needs its final dot). The inner maps are built while the outer initializer runs,
    // which initializes Protocols first.
    put(Protocols.SNMP.getValue(),new HashMap<String,String>() {{
    	put("Request Timed Out", "snmp1");
    	put("Null variable in response","snmp2");
    	put("IO error sending PDU. Send Error: Session Remote Host Unknown","snmp3");            
    	put("There is no such variable name in this MIB.", "snmp4");
    	put("No Error code registered", "snmp5");
    	put("This is a end of MIB View.", "snmp6");
    	put("There is no such object in this MIB.", "snmp7");
    	put("Session Remote Host Unknown", "snmp8");
    	put("There is no such instance in this MIB.","snmp9");
    	put("A no access error occurred","snmp10");
    }});
    
    // Seventeen messages but sixteen document keys: "Unspecified error" and "Null" both give
    // "wmi12".
    put(Protocols.WMI.getValue(),new HashMap<String,String>() {{
        put("The RPC server is unavailable", "wmi1");   
        put("Access is denied","wmi2");                       
        put("Specified WMI class is invalid", "wmi3");
        put("WMI Query is not syntactically valid","wmi4");
        put("Empty response received from device", "wmi5");
        put("No WMI Credentials associated to the device", "wmi6");
        put("Problem in collecting/processing data from the device", "wmi7");
        put("The remote procedure call failed", "wmi8");
        put("Unable to complete the requested operation because of either a catastrophic media failure or a data structure corruption on the disk.","wmi9");
        put("Call was canceled by the message filter.","wmi10");
        put("Server execution failed","wmi11");
        put("Unspecified error","wmi12");
        // The key is the four-letter text "Null", not a null reference; HashMap.get(null) finds no
        // entry in this map.
        put("Null","wmi12");
        put("Not enough storage is available to complete this operation","wmi13");
        put("WMI is taking up too much memory.","wmi14");
        put("No more threads can be created in the system","wmi15");
        put("User credentials cannot be used for local connections","wmi16");
    }});
    
    // "No data received from the device" equals DEFAULT_FAILURE_MSG, so that default message finds
    // "cli6" here and "ucs4" under UCS, but nothing under SNMP or WMI.
    put(Protocols.CLI.getValue(),new HashMap<String,String>() {{
        put("No CLI credential associated to device", "cli1");
        put("Script execution failed: timed out","cli2");
        put("Communication not established: Socket error", "cli3");
        put("Unable to establish CLI Connection to the device","cli4");
        put("exception during logging in Exception in login","cli5");
        put("No data received from the device","cli6");

    }});
    
    // The same message can give different keys per protocol: "Problem in collecting data from this
    // entity" yields "hyperv5" here and "vmware1", "xen3" and "nutanix2" in the maps that follow,
    // so the protocol must be picked before the message is looked up.
    put(Protocols.VIWMI.getValue(), new HashMap<String,String>(){{
        put("Credential Failure", "hyperv1");
        put("Configuration data missing", "hyperv2");
        put("Empty response received from device", "hyperv3");
        put("Reporting server info is not available", "hyperv4");
        put("Problem in collecting data from this entity", "hyperv5");
    }});
    
    // Twelve entries numbered vmware1 to vmware12, each built on the "vmware" prefix the DEFAULT
    // map holds for this protocol.
    put(Protocols.VIWEBSERVICE.getValue(), new HashMap<String,String>(){{
        put("Problem in collecting data from this entity", "vmware1");
        put("Unable to establish a session with the device", "vmware2");
        put("Service content is not available", "vmware3");
        put("Host system details not found", "vmware4");
        put("Unable to get hardware related metrics", "vmware5");
        put("Counter value is not available", "vmware6");
        put("Unable to fetch data due to host communication failure", "vmware7");
        put("Unable to fetch metrics data", "vmware8");
        put("Reporting server info is not available", "vmware9");
        put("Older way of monitoring is being used", "vmware10");
        put("vSphere not returning data for this entity", "vmware11");
        put("Hardware stats polling failed for device", "vmware12");
    }});
    
    // "Reporting server info is not available" also appears under VIWMI, VIWEBSERVICE and
    // PRISMAPI, each time with a different key.
    put(Protocols.XENSERVICE.getValue(), new HashMap<String,String>(){{
        put("Reporting server info is not available", "xen1");
        put("UUID is empty", "xen2");
        put("Problem in collecting data from this entity", "xen3");
        put("No response received from Xen API", "xen4");//No I18N
        put("No response from Xen API for host data source", "xen5");//No I18N
        put("No response from Xen API for VM data source", "xen6");//No I18N
    }});
    
    // "Credential failure" here has a lowercase f, while VIWMI uses "Credential Failure"; with
    // exact matching each spelling is found only under its own protocol.
    put(Protocols.UCS.getValue(), new HashMap<String,String>(){{
        put("Problem in collecting data from this device", "ucs1");//No I18N
        put("No UCS Credentials associated to the device", "ucs2");//No I18N
        put("Credential failure", "ucs3");//No I18N
        put("No data received from the device", "ucs4");//No I18N
    }});
    
    // Document keys use the "nutanix" prefix, which is the DEFAULT map's value for PRISMAPI.
    put(Protocols.PRISMAPI.getValue(), new HashMap<String,String>(){{
        put("Reporting server info is not available", "nutanix1");
        put("Problem in collecting data from this entity", "nutanix2");
        put("No response received from Prism API", "nutanix3");//No I18N
        put("Cluster Response Object Is Null", "nutanix4");//No I18N
        put("Host Response Object Is Null", "nutanix5");//No I18N
        put("VM Response Object Is Null", "nutanix6");//No I18N
    }});
    
    // The keys hold the words OID, INTERFACE_NAME, ERROR_CODE and ERROR_STRING as literal text;
    // nothing here fills them in, so a message carrying real names or codes equals one of these
    // keys only if those parts are first replaced with the same words.
    put(Protocols.INTF.getValue(), new HashMap<String,String>(){{
        put("Error in response. There is no such variable name in this MIB. Index: 1 Errored Object ID: OID", "interface1");
        put("Error: Request Timed Out", "interface2");
        put("Snmp Request send failed. Invalid request ID obtained for interface INTERFACE_NAME | ErrorCode : ERROR_CODE | ErrorString : ERROR_STRING", "interface3");
    }});
    
    // A single entry, so any other hardware monitoring message finds no key in this map.
    put(Protocols.HWMON.getValue(), new HashMap<String,String>(){{
        put("SNMP response not received","hardware1");//No I18N
    }});
    
    // Keys mix short status lines ("403 Forbidden"), a full sentence for 400 and the bare "500"; a
    // message such as "500 Internal Server Error" does not equal "500" and gets null.
    put(Protocols.URL.getValue(), new HashMap<String,String>(){{
        put("Connection timed out","url1");
        put("Host is Unknown","url2");
        put("Host is Unavailable","url3");
        put("403 Forbidden","url4");
        put("400 - Bad request. The request could not be understood by the server due to malformed syntax. The client should not repeat the request without modifications.","url5");
        put("503 Service Unavailable","url6");
        put("302 Redirection","url7");
        put("301 Redirection","url8");
        put("401 Unauthorized","url9");
        put("500","url10");
    }});
    
    // "${FileName}" is stored as literal text, not a template that is expanded here.
    put(Protocols.SCRIPT.getValue(), new HashMap<String,String>(){{
        put("Credentials are not given for the device","script1");
        put("Internal Server Error while processing this request","script2");
        put("ScriptExecutionException","script3");
        put("Configure the device type for the device." , "script4");
        put("For Windows machines scripts cannot be executed remotely" , "script5");
        put("TimeoutException" , "script6");
        put("Polling has failed" , "script7");
        put("CommandLine syntax is incorrect" , "script8");
        put("CommandLine should contain ${FileName} variable" , "script9");
    }});
    
    // Unlike the maps above, this one is keyed by protocol value, not by message, and gives the
    // base prefix the numbered keys share, e.g. SNMP to "snmp" beside "snmp1" to "snmp10". Each of
    // the twelve protocols with its own message map above has an entry here.
    put(Protocols.DEFAULT.getValue(), new HashMap<String,String>(){{
        put(Protocols.SNMP.getValue(),"snmp");
        put(Protocols.WMI.getValue(),"wmi");
        put(Protocols.CLI.getValue(),"cli");
        put(Protocols.VIWMI.getValue(),"hyperv");
        put(Protocols.VIWEBSERVICE.getValue(),"vmware");
        put(Protocols.XENSERVICE.getValue(),"xen");
        put(Protocols.PRISMAPI.getValue(),"nutanix");
        put(Protocols.UCS.getValue(),"ucs");///No I18N
        put(Protocols.HWMON.getValue(), "hardware");
        put(Protocols.URL.getValue(), "url");
        put(Protocols.SCRIPT.getValue(),"script");
        // INTF maps to "interface", the prefix of interface1 to interface3 in its message map.
        put(Protocols.INTF.getValue(),"interface");
    }});
    
    }};

    /** The Constant NONE. */
    public static final int NONE = 0;

    /** The Constant ALL. */
    public static final int ALL = 100;

    /** The Constant OTHER THAN DISABLED. */
    public static final int OTHER_THAN_DISABLED = 101;

    /** The Constant ALL SUSPENDED. */
    public static final int ALL_SUSPENDED = 102;

    /** The Constant ACTIVE. */
    public static final int ACTIVE = 0;

    /** The Constant FAILED. */
    public static final int FAILED = 1;

    /** The Constant SUSPENDED. */
    public static final int SUSPENDED = 2;

    /** The Constant RESUMED. */
    public static final int RESUMED = 3;

    /** The Constant ENABLED. */
    public static final int ENABLED = 5;

    /** The Constant DISABLED. */
    public static final int DISABLED = 6;

    /** The Constant OPM_DISABLED. */
    public static final int OPM_DISABLED = 7;

    /** The Constant IGNORE_FAILURE. */
    public static final int IGNORE_FAILURE = 8;

    /** The Constant NOTIFY_FAILURE. */
    public static final int NOTIFY_FAILURE = 9;

    /** The Constant DELETED. */
    public static final int DELETED = 10;
    
    /** The Constant PARENT_UNMANAGED. */
    public static final int PARENT_UNMANAGED = 11;
    
    /** The Constant PD_DISABLED. */
    public static final int PD_DISABLED = 111;

    /** The Constant DEVICE_LEVEL. */
    public static final int DEVICE_LEVEL = 11;
    
    /** The Constant DEVICE_PROTOCOL_LEVEL. */
    public static final int DEVICE_PROTOCOL_LEVEL = 12;
    
    /** The Constant MONITOR_LEVEL. */
    public static final int MONITOR_LEVEL = 13;
    
    /** The Constant REPORT_SERVER_LEVEL. */
    public static final int REPORT_SERVER_LEVEL = 14; //Constant to denote the Report Server Level
    
    /**
     * Level codes run 11 to 17, from DEVICE_LEVEL to CREDENTIAL_LEVEL. They form a separate set
     * from the status codes, yet 11 is both DEVICE_LEVEL and PARENT_UNMANAGED, so a number is read
     * by which kind of field holds it.
     */
    public static final int INTERFACE_LEVEL = 15;
    
    /** The Constant URL_LEVEL. */
    public static final int URL_LEVEL = 16;//Constant to denote the Url Level

    /**
     * Closes the level run at 17; the operation codes start at 21.
     */
    public static final int CREDENTIAL_LEVEL = 17;

    /** The Constant ADD_OPERATION. */
    public static final int ADD_OPERATION = 21;
    
    /** The Constant UPDATE_OPERATION. */
    public static final int UPDATE_OPERATION = 22;
    
    /** The Constant TEST_AND_UPDATE_OPERATION. */
    public static final int TEST_AND_UPDATE_OPERATION = 23;
    
    /** The Constant REMOVE_OPERATION. */
    public static final int REMOVE_OPERATION = 24;
    
    /** The Constant AUDIT_OPERATION. */
    public static final int AUDIT_OPERATION = 25;
    
    /** The Constant ENABLE_OPERATION . */
    public static final int ENABLE_OPERATION = 26;
    
    /**
     * Operation codes run 21 to 29 in one block, while the failure-specific operations
     * IGNORE_FAILURE_OPERATION to FAILURE_DETUCT_OPERATION sit apart at 201 to 203.
     */
    public static final int SUSPEND_OPERATION = 27;

    /** The Constant DISABLE_OPERATION. */
    public static final int DISABLE_OPERATION = 28;
    
    /** The Constant DELETE_OPERATION. */
    public static final int DELETE_OPERATION = 29;

    /** The Constant IGNORE_FAILURE_OPERATION. */
    public static final int IGNORE_FAILURE_OPERATION = 201;
    
    /** The Constant NOTIFY_FAILURE_OPERATION. */
    public static final int NOTIFY_FAILURE_OPERATION = 202;
    
    /** The Constant FAILURE_DETUCT_OPERATION. */
    public static final int FAILURE_DETUCT_OPERATION = 203;

    /** The Constant DO_NOT_NOTIFY. */
    public static final int DO_NOT_NOTIFY = 30;
    
    /** The Constant FAIL_THEN_SUSPEND. */
    public static final int FAIL_THEN_SUSPEND = 31;

    /** The Constant TEST_THEN_SUSPEND. */
    public static final int TEST_THEN_SUSPEND = 32;
    
    /** The Constant SUSPEND_IMMEDIATELY. */
    public static final int SUSPEND_IMMEDIATELY = 33;
    
    /** The Constant DISABLE_IMMEDIATELY. */
    public static final int DISABLE_IMMEDIATELY = 34;
    
    /**
     * Action codes continue the 30s block after DISABLE_IMMEDIATELY = 34 up to 39; after 39 the
     * sequence resumes at 301.
     */
    public static final int TEST_THEN_ENABLE  = 35;
    
    public static final int ENABLE_IMMEDIATELY = 36;
    
    /**
     * The credential-testing codes span both blocks, 37 to 39 here and 301 to 302 below, so a
     * range test such as 30 to 39 does not catch every one of them.
     */
    public static final int TEST_CRED_AND_NOTIFY = 37;
    
    public static final int TEST_CRED_AND_ENABLE = 38;
    
    public static final int TEST_CRED_THEN_TEST_AND_ENABLE  = 39;
    
    /**
     * 301 and 302 share the 300s block with UPDATE_FPD_PROPERTIES = 303, which does not test
     * credentials.
     */
    public static final int TEST_CRED_AND_SUSPEND = 301;
    
    public static final int TEST_CRED_AND_DISABLE = 302;
    
    public static final int UPDATE_FPD_PROPERTIES   = 303;

    /** The Constant HIGH_PRIORITY. */
    public static final int HIGH_PRIORITY = 41;

    /** The Constant LOW_PRIORITY. */
    public static final int LOW_PRIORITY = 42;
    
    /**
     * Each event suffix begins with an underscore, and AUTO_CLEAR at the end is the only text in
     * this group without one. The strings are fixed text, so any comparison or stored value based
     * on them depends on the exact spelling shown.
     */
    public static final String DEVICE_DOWN = "_DeviceIsDown";
    public static final String DEVICE_UP = "_DeviceIsUp";
    public static final String DEVICE_MANAGED = "_DeviceIsManaged";
    public static final String DEVICE_UNMANAGED = "_DeviceIsUnManaged";
    public static final String DEVICE_PROP_UPDATE = "_DeviceProppertyUpdated";
    public static final String CREDENTIAL_ASSOCIATED = "_CredentialAssociated";
    public static final String CREDENTIAL_UPDATED = "_CredentialUpdated";    
    public static final String CREDENTIAL_PASSED = "_CredentialPasssed";
    public static final String CREDENTIAL_FAILED = "_CredentialFailed";
    public static final String CREDENTIAL_NOT_ASSOCIATED = "_CredentialNotAssociated";
    public static final String CREDENTIAL_DEASSOCITED = "_CredentialDeassociated";
    public static final String LONG_TIME_FAIL_DISABLE = "_LongTimeFPDDisable";
    public static final String DEVICE_MANAGE_DISABLE = "_DeviceManageActionDisable";
    public static final String AUTO_CLEAR = "Clear";

    /** The Constant ERROR_MSG_SIZE. */
    public static final int ERROR_MSG_SIZE = 1000;
    
    /** The Constant AUDIT_MSG_SIZE. */
    public static final int AUDIT_MSG_SIZE = 1490;
    
    /** The Constant OPERATION SUCCESS. */
    public static final String OPERATION_SUCCESS = "Success";
    
    /** The Constant OPERATION FAILED. */
    public static final String OPERATION_FAILED = "Failed";
    
    /** The Constant OPERATION IN PRGOGRESS. */
    public static final String OPERATION_IN_PRGOGRESS = "InProgress";
    
    /** The Constant ALERT. */
    public static final int ALERT = 1;
    
    /** The Constant EMAIL. */
    public static final int EMAIL = 2;
    
    /** The Constant PUSH_NOTIFICATION. */
    public static final int PUSH_NOTIFICATION = 3;
    
    /** The Constant ALERT_AND_EMAIL. */
    public static final int ALERT_AND_EMAIL = 4;
    
    /** The Constant ALERT_AND_PUSH_NOTIFICATION. */
    public static final int ALERT_AND_PUSH_NOTIFICATION = 5;
    
    /** Report Constants */
    public static final int FAILED_MONITOR_REPORT = 71;
    /**
     * Report codes run 71 to 73 for monitor, interface and credential reports, the same order as
     * the three header maps near the top of the class.
     */
    public static final int FAILED_INTERFACE_REPORT = 72;
    public static final int FAILED_CREDENTIAL_REPORT = 73;

    /**
     * Lowercase names, so String.equals against "PDF" is false while equalsIgnoreCase is true.
     */
    public static final String PDF_REPORT = "pdf";
    public static final String XLS_REPORT = "xls";
    public static final String CSV_REPORT = "csv";

    /**
     * Request origin codes 1 to 4 reuse numbers that also stand for FAILED, SUSPENDED and RESUMED
     * and for ALERT through ALERT_AND_EMAIL; only the field or argument that carries them tells
     * them apart.
     */
    public static final int REQ_FROM_SETTINGS_DIAG = 1;
    public static final int REQ_FROM_DEVICE_DIAG = 2;
    public static final int REQ_FROM_REPORTS = 3;
    public static final int REQ_FROM_CREDENTIALS = 4;
    
    /** WofD Settings Params */
    public static int suspendPollOnSeverity = 1;
    /**
     * Default hour settings: the diagnostic report at 4 and cleanup at 3, with
     * credentialTestRunningHour below also at 4.
     */
    public static int diagnosticReportSendingHour = 4;
    public static int cleanupScheduleRunningHour = 3;
    /**
     * Starts at -1 like the other last-run times above, and keeps that value until some code
     * assigns a run time.
     */
    public static long lastDeviceLevelFailureCheckRunTime = -1;
    public static boolean handleInterfaceFailures = true; //Enable / disable interface level fpd handling.
    public static boolean completelyUnManageInterface = true;
    public static boolean noCredAlertNeeded = false; //If true, Clear severity alert has to be given if cred associated.
    public static boolean deviceDownCheckbyCache = true;
    public static boolean showPollingStatusColumn=true;
    
    public static int credentialTestRunningHour = 4;
    /**
     * Both intervals default to 24 and, like the other settings here, are plain public static
     * fields that other classes may reassign at run time.
     */
    public static int credentialReportScheduleInterval = 24;
    public static int diagnosticReportScheduleInterval = 24;
}
