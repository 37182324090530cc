package com.adventnet.oputils;

/**
 * Holds the constants of SPMVlan, five columns indexed 1 to 5 from ID to VLAN_NAME. RESOURCEID and
 * IFINDEX share their strings with SwitchPort, so a change to those strings must be weighed
 * against both tables.
 */
public final class SPMVLAN 
{		
	/** Private constructor to avoid this class from instantiation.
	 */
	private SPMVLAN(){}
	/**
	 * The table name for this class.
	 */
	public static final String TABLE = "SPMVlan";

	/**ID column.
	* Indicates the Id column in the SPMVlan table.
	*/
	public static final String ID = "ID";
	 /**
        * The idx value for ID column
        */ 
	public static final int ID_IDX = 1;  

	/**RESOURCEID column.
	* Indicates the Resourceid column in the SPMVlan table.
	*/
	public static final String RESOURCEID = "RESOURCEID";
	 /**
        * The idx value for RESOURCEID column
        */ 
	public static final int RESOURCEID_IDX = 2;  	 

	/**IFINDEX column.
	* Indicates the Ifindex column in the SPMVlan table.
	*/
	public static final String IFINDEX = "IFINDEX";
	 /**
        * The idx value for IFINDEX column
        */ 
	public static final int IFINDEX_IDX = 3;  	 

	/**VLAN column.
	* Indicates the Vlan column in the SPMVlan table.
	*/
	public static final String VLAN = "VLAN";
	 /**
        * The idx value for VLAN column
        */ 
	public static final int VLAN_IDX = 4;  

	/**VLAN_NAME column.
	* Indicates the Vlan Name column in the SPMVlan table.
	*/
	public static final String VLAN_NAME = "VLAN_NAME";
	 /**
        * The idx value for VLAN_NAME column
        */ 
	public static final int VLAN_NAME_IDX = 5;  	

}
