package com.adventnet.oputils;

/**
 * Holds the constants of SubNetwork_Inclusions: ID at 1, NETID at 2 and SUBNETID at 3. No key or
 * foreign-key rule between these columns is stated here.
 */
public final class SUBNETWORK_INCLUSIONS 
{		
	/** Private constructor to avoid this class from instantiation.
	 */
	private SUBNETWORK_INCLUSIONS(){}
	/**
	 * The table name for this class.
	 */
	public static final String TABLE = "SubNetwork_Inclusions";

	/**ID column.
	* Indicates the Id column in the SubNetwork_Inclusions table.
	*/
	public static final String ID = "ID";
	 /**
        * The idx value for ID column
        */ 
	public static final int ID_IDX = 1;  

	/**NETID column.
	* Indicates the Netid column in the SubNetwork_Inclusions table.
	*/
	public static final String NETID = "NETID";
	 /**
        * The idx value for NETID column
        */ 
	public static final int NETID_IDX = 2;  	 

	/**SUBNETID column.
	* Indicates the Subnetid column in the SubNetwork_Inclusions table.
	*/
	public static final String SUBNETID = "SUBNETID";
	 /**
        * The idx value for SUBNETID column
        */ 
	public static final int SUBNETID_IDX = 3;  	 

}
