/*
 * Numeric module ids that messages between central and probes are addressed to, grouped into
 * blocks in the 200s, 300s, 400s and 500s with gaps between values; a sender passes one as the
 * module id, as MonitorNotifier does with IPSLA_MONITOR. Each field is a static final int set from
 * a literal, so Java copies its value into the classes that use it at compile time, and changing a
 * number means rebuilding those classes too.
 */
package com.me.opmanager.extranet.remote.communication.fw;

/**
 * Module ids of the data exchanged between central and probes through the admin module listeners
 * (GetModuleListener): the central listens for the ids above 300, a probe for those above 200.
 * Every field here must be a static int.
 */
public class DataTransferID {

	// central to probes
	public static final int DEVICE_TEMPLATE_UPDATE = 219;
	public static final int TRAP_PARSER = 222;
	public static final int CATEGORY = 223;
	public static final int FAILOVER_STANDBY_DETAILS = 225;
	public static final int SCRIPT_TEMPLATE = 228;

	// monitors, templates and settings changed on either side
	public static final int MONITOR_GRAPH_DATA = 318;
	public static final int DEVICE_TEMPLATE = 319;
	public static final int GRAPH = 320;
	public static final int CUSTOM_FIELD = 321;
	public static final int SYSLOG_RULE = 322;
	public static final int EVENTLOG_FILE_RULE = 323;
	public static final int EVENTLOG_QUERY = 324;
	/**
	 * Adds and updates of trap parsers have their own ids, 325 and 326, separate from TRAP_PARSER
	 * at 222 in the central-to-probe block.
	 */
	public static final int TRAP_PARSER_ADD = 325;
	public static final int TRAP_PARSER_UPDATE = 326;
	public static final int SERVICE_TEMPLATE = 328;
	public static final int NT_SERVICE = 329;
	public static final int PROCESS_TEMPLATE = 330;
	public static final int FILE_MONITOR_TEMPLATE = 331;
	/**
	 * MonitorNotifier.sendIPSLAViewCreationEvent sends under this id with operation add (0) and
	 * priority 1, carrying the map, the source device and the comma-joined targets as properties.
	 */
	public static final int IPSLA_MONITOR = 332;
	public static final int MONITOR_DATA = 333;
	public static final int FILE_FOLDER_MONITOR = 335;
	public static final int EXCHANGE_MONITOR = 336;
	public static final int CUSTOM_FIELD_VALUE = 337;
	public static final int INTERFACE_TEMPLATE = 338;
	public static final int GRAPH_TEMPLATE = 341;
	public static final int HARDWARE_POLL_SETTINGS = 342;
	public static final int DEFAULT_INTERFACE = 356;
	public static final int MONITOR_ASSOCIATION = 358;
	public static final int DEVICE_SETTINGS = 359;
	public static final int NT_SERVICE_OPERATION = 361;
	public static final int EVENTLOG_RULE = 362;
	public static final int EVENTLOG_DETAILS = 363;
	public static final int NUTANIX = 365;
	public static final int IPMI = 366;
	public static final int HYPERV = 367;
	public static final int INTERFACE_POLL_DATA = 369;
	public static final int SWITCH_STACK = 372;
	public static final int WIRELESS = 373;
	public static final int HARDWARE_MONITOR = 374;
	public static final int VMWARE = 378;
	public static final int NETWORK_PATH = 379;

	// user management, from central to probes
	public static final int AD_DOMAIN_DELETE = 400;
	public static final int TFA_SETTINGS = 401;
	public static final int AD_DOMAIN = 402;
	public static final int USER_PASSWORD = 404;
	public static final int API_KEY = 405;
	public static final int USER_ROLE = 407;
	public static final int EE_DATA_SYNC = 408;
	public static final int MONITOR_SETTINGS = 409;
	public static final int REBRANDING = 413;
	public static final int USER_SYNC = 423;

	// MSP requests and settings
	public static final int MSP_REQUEST = 530;
	public static final int MSP_RESPONSE = 532;
	public static final int AD_DOMAIN_DETAILS_DELETE = 533;
	public static final int AD_DOMAIN_DETAILS = 534;
	public static final int RMM_SETTINGS = 536;
	public static final int MSP_LICENSE_ALLOCATION = 537;
	public static final int LOGICAL_GROUP = 556;
	public static final int MSP_MAPS_MIGRATION = 558;
	/**
	 * HYPERV_DATA_SYNC has its own id, 559, separate from HYPERV at 367, so the two are addressed
	 * independently.
	 */
	public static final int HYPERV_DATA_SYNC = 559;
}
