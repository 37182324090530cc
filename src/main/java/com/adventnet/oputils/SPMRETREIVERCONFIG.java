package com.adventnet.oputils;

/**
 * Holds the table name and column constants of SPMRetreiverConfig. Each _IDX value is the 1-based
 * position of its column, counted from SYSOID at 1 through INTERFACE_RETREIVER_CLASS at 5. Code
 * that reads rows by position depends on these numbers, so a column added, removed or reordered in
 * the table must be matched here, or reads land on the wrong column.
 */
public final class SPMRETREIVERCONFIG 
{		
	/** Private constructor to avoid this class from instantiation.
	 */
	private SPMRETREIVERCONFIG(){}
	/**
	 * The table name for this class.
	 */
	public static final String TABLE = "SPMRetreiverConfig";

	/**SYSOID column.
	* Indicates the SYS ObjectID column in the SPMRetreiverConfig table.
	*/
	public static final String SYSOID = "SYSOID";
	 /**
        * The idx value for SYSOID column
        */ 
	public static final int SYSOID_IDX = 1;  

	/**SWITCH_RETREIVER_CLASS column.
	* Indicates the Switch Retreiver Class column in the SPMRetreiverConfig table.
	*/
	public static final String SWITCH_RETREIVER_CLASS = "SWITCH_RETREIVER_CLASS";
	 /**
        * The idx value for SWITCH_RETREIVER_CLASS column
        */ 
	public static final int SWITCH_RETREIVER_CLASS_IDX = 2;  	 

	/**PORTMAC_RETREIVER_CLASS column.
	* Indicates the PortMAC Retreiver Class column in the SPMRetreiverConfig table.
	*/
	public static final String PORTMAC_RETREIVER_CLASS = "PORTMAC_RETREIVER_CLASS";
	 /**
        * The idx value for PORTMAC_RETREIVER_CLASS column
        */ 
	public static final int PORTMAC_RETREIVER_CLASS_IDX = 3;  	 

	/**VLAN_RETREIVER_CLASS column.
	* Indicates the VLAN Retreiver Class column in the SPMRetreiverConfig table.
	*/
	public static final String VLAN_RETREIVER_CLASS = "VLAN_RETREIVER_CLASS";
	 /**
        * The idx value for VLAN_RETREIVER_CLASS column
        */ 
	public static final int VLAN_RETREIVER_CLASS_IDX = 4;  

	/**INTERFACE_RETREIVER_CLASS column.
	* Indicates the Interface Retreiver Class column in the SPMRetreiverConfig table.
	*/
	public static final String INTERFACE_RETREIVER_CLASS = "INTERFACE_RETREIVER_CLASS";
	 /**
        * The idx value for INTERFACE_RETREIVER_CLASS column
        */ 
	public static final int INTERFACE_RETREIVER_CLASS_IDX = 5;  	

}
