package com.adventnet.oputils;

/**
 * Holds the constants of SuperNetwork_Inclusions: ID at 1, SUPERNETID at 2 and NETID at 3. The
 * order differs from SubNetwork_Inclusions, so indexes must not be copied between the two.
 */
public final class SUPERNETWORK_INCLUSIONS 
{		
	/** Private constructor to avoid this class from instantiation.
	 */
	private SUPERNETWORK_INCLUSIONS(){}
	/**
	 * The table name for this class.
	 */
	public static final String TABLE = "SuperNetwork_Inclusions";

	/**ID column.
	* Indicates the Id column in the SuperNetwork_Inclusions table.
	*/
	public static final String ID = "ID";
	 /**
        * The idx value for ID column
        */ 
	public static final int ID_IDX = 1;  

	/**SUPERNETID column.
	* Indicates the Supernetid column in the SuperNetwork_Inclusions table.
	*/
	public static final String SUPERNETID = "SUPERNETID";
	 /**
        * The idx value for SUPERNETID column
        */ 
	public static final int SUPERNETID_IDX = 2;  	 

	/**NETID column.
	* Indicates the Netid column in the SuperNetwork_Inclusions table.
	*/
	public static final String NETID = "NETID";
	 /**
        * The idx value for NETID column
        */ 
	public static final int NETID_IDX = 3;  	 

}
