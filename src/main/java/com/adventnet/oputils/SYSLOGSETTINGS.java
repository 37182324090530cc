package com.adventnet.oputils;

/**
 * Holds the constants of SyslogSettings, six columns numbered 1 to 6 from ID to SEVERITY. These
 * are column names only; no valid range for port, facility or severity is checked in this class.
 */
public final class SYSLOGSETTINGS 
{		
	/** Private constructor to avoid this class from instantiation.
	 */
	private SYSLOGSETTINGS(){}
	/**
	 * The table name for this class.
	 */
	public static final String TABLE = "SyslogSettings";

	/**ID column.
	* Indicates the Id column in the SyslogSettings table.
	*/
	public static final String ID = "ID";
	 /**
        * The idx value for ID column
        */ 
	public static final int ID_IDX = 1;  

	/**SERVER_NAME_OR_IP column.
	* Indicates the Server Name Or IP column in the SyslogSettings table.
	*/
	public static final String SERVER_NAME_OR_IP = "SERVER_NAME_OR_IP";
	 /**
        * The idx value for SERVER_NAME_OR_IP column
        */ 
	public static final int SERVER_NAME_OR_IP_IDX = 2;  	 

	/**PORT column.
	* Indicates the Port column in the SyslogSettings table.
	*/
	public static final String PORT = "PORT";
	 /**
        * The idx value for PORT column
        */ 
	public static final int PORT_IDX = 3;  	 

	/**PROTOCOL_TYPE column.
	* Indicates the Protocol Type column in the SyslogSettings table.
	*/
	public static final String PROTOCOL_TYPE = "PROTOCOL_TYPE";
	 /**
        * The idx value for PROTOCOL_TYPE column
        */ 
	public static final int PROTOCOL_TYPE_IDX = 4;  

	/**FACILITY column.
	* Indicates the Facility column in the SyslogSettings table.
	*/
	public static final String FACILITY = "FACILITY";
	 /**
        * The idx value for FACILITY column
        */ 
	public static final int FACILITY_IDX = 5;  	

	/**SEVERITY column.
	* Indicates the Severity column in the SyslogSettings table.
	*/
	public static final String SEVERITY = "SEVERITY";
	 /**
        * The idx value for SEVERITY column
        */ 
	public static final int SEVERITY_IDX = 6;  	

}
