package com.adventnet.oputils;

/**
 * Holds the constants of SwitchPort, fourteen columns numbered 1 to 14 from RESOURCEID to
 * INITIAL_ALERT_GENERATED. STATUS, OPERATIONALSTATUS and ADMINSTATUS are three separate columns at
 * 12, 4 and 10, and each needs its own constant. RESOURCEID and IFINDEX sit at 1 and 2 here but at
 * 2 and 3 in SPMVlan, so a shared name does not mean a shared index. A column inserted before
 * position 14 moves every later index up by one.
 */
public final class SWITCHPORT 
{		
	/** Private constructor to avoid this class from instantiation.
	 */
	private SWITCHPORT(){}
	/**
	 * The table name for this class.
	 */
	public static final String TABLE = "SwitchPort";

	/**RESOURCEID column.
	* Indicates the Resourceid column in the SwitchPort table.
	*/
	public static final String RESOURCEID = "RESOURCEID";
	 /**
        * The idx value for RESOURCEID column
        */ 
	public static final int RESOURCEID_IDX = 1;  

	/**IFINDEX column.
	* Indicates the Ifindex column in the SwitchPort table.
	*/
	public static final String IFINDEX = "IFINDEX";
	 /**
        * The idx value for IFINDEX column
        */ 
	public static final int IFINDEX_IDX = 2;  	 

	/**PORTNO column.
	* Indicates the Portno column in the SwitchPort table.
	*/
	public static final String PORTNO = "PORTNO";
	 /**
        * The idx value for PORTNO column
        */ 
	public static final int PORTNO_IDX = 3;  	 

	/**OPERATIONALSTATUS column.
	* Indicates the Operationalstatus column in the SwitchPort table.
	*/
	public static final String OPERATIONALSTATUS = "OPERATIONALSTATUS";
	 /**
        * The idx value for OPERATIONALSTATUS column
        */ 
	public static final int OPERATIONALSTATUS_IDX = 4;  

	/**LAST_CHANGE_TIME column.
	* Indicates the Last Change Time column in the SwitchPort table.
	*/
	public static final String LAST_CHANGE_TIME = "LAST_CHANGE_TIME";
	 /**
        * The idx value for LAST_CHANGE_TIME column
        */ 
	public static final int LAST_CHANGE_TIME_IDX = 5;  	

	/**IFNAME column.
	* Indicates the Ifname column in the SwitchPort table.
	*/
	public static final String IFNAME = "IFNAME";
	 /**
        * The idx value for IFNAME column
        */ 
	public static final int IFNAME_IDX = 6;  

	/**AVAILABILITY column.
	* Indicates the Availability column in the SwitchPort table.
	*/
	public static final String AVAILABILITY = "AVAILABILITY";
	 /**
        * The idx value for AVAILABILITY column
        */ 
	public static final int AVAILABILITY_IDX = 7;  	

	/**MULTIMACPORT column.
	* Indicates the Multimacport column in the SwitchPort table.
	*/
	public static final String MULTIMACPORT = "MULTIMACPORT";
	 /**
        * The idx value for MULTIMACPORT column
        */ 
	public static final int MULTIMACPORT_IDX = 8;  	

	/**LOCATION column.
	* Indicates the Location column in the SwitchPort table.
	*/
	public static final String LOCATION = "LOCATION";
	 /**
        * The idx value for LOCATION column
        */ 
	public static final int LOCATION_IDX = 9;  	

	/**ADMINSTATUS column.
	* Indicates the Adminstatus column in the SwitchPort table.
	*/
	public static final String ADMINSTATUS = "ADMINSTATUS";
	 /**
        * The idx value for ADMINSTATUS column
        */ 
	public static final int ADMINSTATUS_IDX = 10;  	

	/**IFALIASNAME column.
	* Indicates the Ifaliasname column in the SwitchPort table.
	*/
	public static final String IFALIASNAME = "IFALIASNAME";
	 /**
        * The idx value for IFALIASNAME column
        */ 
	public static final int IFALIASNAME_IDX = 11;  	

	/**STATUS column.
	* Indicates the Status column in the SwitchPort table.
	*/
	public static final String STATUS = "STATUS";
	 /**
        * The idx value for STATUS column
        */ 
	public static final int STATUS_IDX = 12;  	

	/**PORT_STATUS_CHANGED_TIME column.
	* Indicates the Port Status Changed Time column in the SwitchPort table.
	*/
	public static final String PORT_STATUS_CHANGED_TIME = "PORT_STATUS_CHANGED_TIME";
	 /**
        * The idx value for PORT_STATUS_CHANGED_TIME column
        */ 
	public static final int PORT_STATUS_CHANGED_TIME_IDX = 13;  	

	/**INITIAL_ALERT_GENERATED column.
	* Indicates the Initial Alert Generated column in the SwitchPort table.
	*/
	public static final String INITIAL_ALERT_GENERATED = "INITIAL_ALERT_GENERATED";
	 /**
        * The idx value for INITIAL_ALERT_GENERATED column
        */ 
	public static final int INITIAL_ALERT_GENERATED_IDX = 14;  	

}
