package com.adventnet.oputils;

/**
 * Holds the constants of SPMSubnets: SUB_SWITCHID at 1, SUBNETADDRESS at 2 and SUBNETMASK at 3.
 * The string values must match the schema's column names exactly, and the indexes must match
 * column order.
 */
public final class SPMSUBNETS 
{		
	/** Private constructor to avoid this class from instantiation.
	 */
	private SPMSUBNETS(){}
	/**
	 * The table name for this class.
	 */
	public static final String TABLE = "SPMSubnets";

	/**SUB_SWITCHID column.
	* Indicates the Sub Switch Id column in the SPMSubnets table.
	*/
	public static final String SUB_SWITCHID = "SUB_SWITCHID";
	 /**
        * The idx value for SUB_SWITCHID column
        */ 
	public static final int SUB_SWITCHID_IDX = 1;  

	/**SUBNETADDRESS column.
	* Indicates the Subnet Address column in the SPMSubnets table.
	*/
	public static final String SUBNETADDRESS = "SUBNETADDRESS";
	 /**
        * The idx value for SUBNETADDRESS column
        */ 
	public static final int SUBNETADDRESS_IDX = 2;  	 

	/**SUBNETMASK column.
	* Indicates the Subnetmask column in the SPMSubnets table.
	*/
	public static final String SUBNETMASK = "SUBNETMASK";
	 /**
        * The idx value for SUBNETMASK column
        */ 
	public static final int SUBNETMASK_IDX = 3;  	 

}
