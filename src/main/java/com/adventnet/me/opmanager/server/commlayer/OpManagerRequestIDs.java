/*
 * Defines the integer codes that name requests in the communication layer, plus a client
 * identifier string and a READY code. The codes are grouped under headings by hundreds: MO in the
 * 100s, NAME in the 200s, ALARM in the 300s and SETTINGS in the 400s. READY sits at 1000, outside
 * these groups. The numbers are not contiguous, and they do not always appear in numeric order.
 * Every value here is distinct, so any new code must be checked against the whole range, not just
 * its neighbours. Classes that implement this interface can use the constants without
 * qualification.
 */
package com.adventnet.me.opmanager.server.commlayer;

public interface OpManagerRequestIDs
{
	/**
	 * The only String constant here; it identifies the client side, while all the other members
	 * are integer request codes.
	 */
	public static final String OPMANAGER_ID = "OPMANAGER_CLIENT";

	public static final int READY = 1000;

	//MO
	public static final int GET_REPORT_OBJECT = 101;

	public static final int GET_AGENT_DATA_COLLECTED = 102;

	public static final int GET_IF_DETAILS = 103;

	public static final int GET_AVAILABILITY = 104;

	public static final int GET_MO_PROPS = 105;

	/**
	 * Several setters take the number one above their getter, as with 105/106, 117/118, 201/202,
	 * 203/204, 217/218 and 222/223.
	 */
	public static final int SET_MO_PROPS = 106;

	public static final int GET_OBJECTPROPS_WITH_PROPS = 107;

	/**
	 * The MO codes jump from 107 to 110, so 108 and 109 are unused in this interface.
	 */
	public static final int GET_BULK_AGENT_DATA_COLLECTED = 110;

	public static final int GET_SUPPORTED_SERVICES_LIST = 111;

	public static final int ADD_CUSTOM_SERVICE = 112;

	public static final int DELETE_CUSTOM_SERVICE = 113;

	public static final int MODIFY_CUSTOM_SERVICE = 114;

	public static final int GET_POLLED_DATA = 115;

	public static final int GET_INSTANCES_FOR_MULTIPLE_POLLEDDATA = 116;

	public static final int GET_MUL_THRESHOLDS = 117;

	public static final int SET_MUL_THRESHOLDS = 118;

	public static final int GET_BVMAP_OBJECT_DETAILS = 119;

	public static final int GET_ALL_BVMAP_DETAILS = 120;

	//NAME
	public static final int GET_DISC_PARAMS = 201;

	public static final int SET_DISC_PARAMS = 202;

	public static final int GET_DEVICE_PROPS = 203;

	public static final int SET_DEVICE_PROPS = 204;
	
	public static final int GET_SUPPORTED_SERVICES = 205;
	
	public static final int GET_CURRENT_SERVICES = 206;
	
	public static final int ADD_SERVICE = 207;
	
	/**
	 * 208 and 209 are skipped, as are 211, 213, 219, 235-adjacent 237 and 239, and several others
	 * in this group, so gaps are common.
	 */
	public static final int GET_DEVICE_TYPES = 210;
	
	public static final int DELETE_DISCOVERED_SERVICE = 212;

	public static final int ADD_LINK = 214;

	public static final int REMOVE_LINK = 215;

	public static final int GET_SNAPSHOT_DATA = 216;

	public static final int GET_ALARM_PROPS = 217;

	public static final int SET_ALARM_PROPS = 218;

	public static final int GET_SERVERS_LIST = 220;
	
	public static final int UPDATE_SERVERS_LIST = 221;
	
	public static final int GET_OPM_SETTINGS = 222;
	
	public static final int SET_OPM_SETTINGS = 223;
	
	public static final int ADD_USER = 224;
	
	public static final int REMOVE_USER = 225;
	
	public static final int CHANGE_PASSWORD = 226;
	
	public static final int GET_USER_PROPS = 227;

	public static final int GET_SNMP_TABLE = 228;
	
	public static final int REFRESH_NODE = 229;

	public static final int GET_LICENSE_INFO = 230;
	
	public static final int GET_NON_SNMP_DETAILS = 231;
	
	public static final int GET_BUSINESSVIEW_DETAILS = 232;
	
	public static final int ADD_BUSINESS_VIEW = 233;
	
	public static final int UPDATE_BUSINESS_VIEW = 234;
	
	public static final int DELETE_BUSINESS_VIEW = 235;
	
	public static final int GET_MAP_PROPS = 236;
	
	public static final int GET_INTERFACES_FOR_DEVICE = 238;
	
	public static final int CONFIGURE_DRILLDOWN = 240;
	
	public static final int REMOVE_GROUP = 243;
	
	public static final int DELETE_NETWORK = 244;
	
	public static final int GET_MAILSERVER_PROPS = 255;
	
	public static final int IP_ADDRESS_CHANGE = 256;
	
	public static final int PORT_STATUS_CHANGE = 257;
		
	/**
	 * 258 and 259 are consecutive, then the NAME codes resume at 265, with 260 to 264 and 267
	 * unused here.
	 */
	public static final int GET_MO_DETAILS = 258;
	public static final int REMOVE_SYMBOL = 259;
	
        public static final int SAVE_BUSINESS_VIEW = 265;
        public static final int GET_IMAGES=266;

	public static final int GET_DEVICE_IMAGES = 268;

	//ALARM
	public static final int ALL_CATEGORY_INFO = 301;

	public static final int SINGLE_CATEGORY_INFO = 302;

	public static final int CATEGORY_PROPERTIES = 303;

	public static final int ALERT_ACK_INFO=304;

	public static final int SET_WHO_NULL=305;

	public static final int ALERTS_ACK_INFO=306;
	
	public static final int ALARM_SUPPRESSION = 307;
	
	public static final int GET_TRAP_PARSERS = 310;
	
	public static final int ADD_TRAP_PARSERS = 311;
	
	public static final int MOD_TRAP_PARSERS = 312;
	
	public static final int DEL_TRAP_PARSERS = 313;

    /**
     * Falls in the 300s range, so it belongs to the ALARM group by number even though it sits at a
     * different indent.
     */
    public static final int ROUTER_INTERFACES = 314;

	//SETTINGS
	public static final int MODIFY_CATEGORY = 401;

	public static final int GET_DATA_COLLECTION_PARAMETERS = 402;

	public static final int ADD_EDIT_DELETE_POLLS = 403;
	/**
	 * 455 is declared between 403 and 451, out of numeric order. A free number such as 454 can
	 * only be confirmed by scanning the whole 400s group.
	 */
	public static final int SAVE_BVIEW_BGIMAGE = 455;
	
	public static final int GET_FILTER_CATEGORIES = 451;
	
	public static final int GET_FILTERED_DEVICES = 452;

	public static final int GET_MAPMAKER_FILTER_CATEGORIES = 453;
	
	/**
	 * The rack, floor, chassis and UCS codes run without gaps from 456 to 467. Together with 451
	 * to 453 and 455, this leaves 468 as the next unused number above this block.
	 */
	public static final int ADD_RACK = 456;
	public static final int SAVE_RACK_UPDATE = 457;
	public static final int GET_RACK_OBJECT_DETAILS = 458;
	public static final int GET_RACK_NAMES = 459;
	public static final int GET_RACK_DEVICES = 460;
	public static final int ADD_RACKFLOOR = 461;
	public static final int SAVE_RACKFLOOR_UPDATE = 462;
	public static final int GET_FLOOR_OBJECT_DETAILS = 463;
	public static final int GET_SAVEDRACK_NAMES = 464;
	public static final int ADD_CHASSISBUILDER = 465;
	public static final int GET_CHASSIS_FILTERED_DEVICES = 466; 
	public static final int GET_UCS_OBJECT_DETAILS = 467;
}
