package com.adventnet.oputils;

/**
 * Holds the constants of Static_Prefrence: STATIC_PROPERTITY at 1 and SERVER_STATUS at 2. The
 * spellings in the table name and column string must match the schema exactly, as written.
 */
public final class STATIC_PREFRENCE 
{		
	/** Private constructor to avoid this class from instantiation.
	 */
	private STATIC_PREFRENCE(){}
	/**
	 * The table name for this class.
	 */
	public static final String TABLE = "Static_Prefrence";

	/**STATIC_PROPERTITY column.
	* Indicates the Static Propertity column in the Static_Prefrence table.
	*/
	public static final String STATIC_PROPERTITY = "STATIC_PROPERTITY";
	 /**
        * The idx value for STATIC_PROPERTITY column
        */ 
	public static final int STATIC_PROPERTITY_IDX = 1;  

	/**SERVER_STATUS column.
	* Indicates the Server Status column in the Static_Prefrence table.
	*/
	public static final String SERVER_STATUS = "SERVER_STATUS";
	 /**
        * The idx value for SERVER_STATUS column
        */ 
	public static final int SERVER_STATUS_IDX = 2;  	 

}
