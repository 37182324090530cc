package com.adventnet.oputils;

/**
 * Holds the constants of SubNetwork, the widest subnet table here with seventeen columns numbered
 * 1 to 17, from NETID to PROBEID. The count has no gaps and no repeats, so inserting a column in
 * the middle means renumbering every _IDX after it. For example, a new column at position 5 would
 * move HOSTIPEND to 6 and PROBEID to 18. NETID, NETWORKADDRESS, HOSTIPSTART, HOSTIPEND and
 * ADDEDTIME share their strings with other classes here, but each class's indexes are local to its
 * own table. The constants give no type, unit or format for any column.
 */
public final class SUBNETWORK 
{		
	/** Private constructor to avoid this class from instantiation.
	 */
	private SUBNETWORK(){}
	/**
	 * The table name for this class.
	 */
	public static final String TABLE = "SubNetwork";

	/**NETID column.
	* Indicates the Netid column in the SubNetwork table.
	*/
	public static final String NETID = "NETID";
	 /**
        * The idx value for NETID column
        */ 
	public static final int NETID_IDX = 1;  

	/**NETWORKADDRESS column.
	* Indicates the Networkaddress column in the SubNetwork table.
	*/
	public static final String NETWORKADDRESS = "NETWORKADDRESS";
	 /**
        * The idx value for NETWORKADDRESS column
        */ 
	public static final int NETWORKADDRESS_IDX = 2;  	 

	/**SUBNETMASKADDRESS column.
	* Indicates the Subnetmaskaddress column in the SubNetwork table.
	*/
	public static final String SUBNETMASKADDRESS = "SUBNETMASKADDRESS";
	 /**
        * The idx value for SUBNETMASKADDRESS column
        */ 
	public static final int SUBNETMASKADDRESS_IDX = 3;  	 

	/**HOSTIPSTART column.
	* Indicates the Hostipstart column in the SubNetwork table.
	*/
	public static final String HOSTIPSTART = "HOSTIPSTART";
	 /**
        * The idx value for HOSTIPSTART column
        */ 
	public static final int HOSTIPSTART_IDX = 4;  

	/**HOSTIPEND column.
	* Indicates the Hostipend column in the SubNetwork table.
	*/
	public static final String HOSTIPEND = "HOSTIPEND";
	 /**
        * The idx value for HOSTIPEND column
        */ 
	public static final int HOSTIPEND_IDX = 5;  	

	/**STATUS column.
	* Indicates the Status column in the SubNetwork table.
	*/
	public static final String STATUS = "STATUS";
	 /**
        * The idx value for STATUS column
        */ 
	public static final int STATUS_IDX = 6;  	

	/**SUBNET_NAME column.
	* Indicates the Subnet Name column in the SubNetwork table.
	*/
	public static final String SUBNET_NAME = "SUBNET_NAME";
	 /**
        * The idx value for SUBNET_NAME column
        */ 
	public static final int SUBNET_NAME_IDX = 7;  	

	/**SUBNET_SIZE column.
	* Indicates the Subnet Size column in the SubNetwork table.
	*/
	public static final String SUBNET_SIZE = "SUBNET_SIZE";
	 /**
        * The idx value for SUBNET_SIZE column
        */ 
	public static final int SUBNET_SIZE_IDX = 8;  	

	/**SUBNET_DESC column.
	* Indicates the Subnet Desc column in the SubNetwork table.
	*/
	public static final String SUBNET_DESC = "SUBNET_DESC";
	 /**
        * The idx value for SUBNET_DESC column
        */ 
	public static final int SUBNET_DESC_IDX = 9;  	

	/**VLAN_NAME column.
	* Indicates the Vlan Name column in the SubNetwork table.
	*/
	public static final String VLAN_NAME = "VLAN_NAME";
	 /**
        * The idx value for VLAN_NAME column
        */ 
	public static final int VLAN_NAME_IDX = 10;  

	/**PHYSICAL_LOC column.
	* Indicates the Physical Loc column in the SubNetwork table.
	*/
	public static final String PHYSICAL_LOC = "PHYSICAL_LOC";
	 /**
        * The idx value for PHYSICAL_LOC column
        */ 
	public static final int PHYSICAL_LOC_IDX = 11;  	

	/**UNAME column.
	* Indicates the Uname column in the SubNetwork table.
	*/
	public static final String UNAME = "UNAME";
	 /**
        * The idx value for UNAME column
        */ 
	public static final int UNAME_IDX = 12;  	

	/**ADDEDTIME column.
	* Indicates the Addedtime column in the SubNetwork table.
	*/
	public static final String ADDEDTIME = "ADDEDTIME";
	 /**
        * The idx value for ADDEDTIME column
        */ 
	public static final int ADDEDTIME_IDX = 13;  	

	/**LAST_SCAN_TIME column.
	* Indicates the Last Scan Time column in the SubNetwork table.
	*/
	public static final String LAST_SCAN_TIME = "LAST_SCAN_TIME";
	 /**
        * The idx value for LAST_SCAN_TIME column
        */ 
	public static final int LAST_SCAN_TIME_IDX = 14;  	

	/**SCAN_DETAILS column.
	* Indicates the Scan Details column in the SubNetwork table.
	*/
	public static final String SCAN_DETAILS = "SCAN_DETAILS";
	 /**
        * The idx value for SCAN_DETAILS column
        */ 
	public static final int SCAN_DETAILS_IDX = 15;  	

	/**TASK_ID column.
	* Indicates the Task Id column in the SubNetwork table.
	*/
	public static final String TASK_ID = "TASK_ID";
	 /**
        * The idx value for TASK_ID column
        */ 
	public static final int TASK_ID_IDX = 16;  	

	/**PROBEID column.
	* Indicates the Probeid column in the SubNetwork table.
	*/
	public static final String PROBEID = "PROBEID";
	 /**
        * The idx value for PROBEID column
        */ 
	public static final int PROBEID_IDX = 17;  	

}
