package com.adventnet.oputils;

/**
 * Holds the constants of SwitchOIDData, with OID at 1 and TYPE at 2. Each value is only a
 * column-name string and an index.
 */
public final class SWITCHOIDDATA 
{		
	/** Private constructor to avoid this class from instantiation.
	 */
	private SWITCHOIDDATA(){}
	/**
	 * The table name for this class.
	 */
	public static final String TABLE = "SwitchOIDData";

	/**OID column.
	* Indicates the Oid column in the SwitchOIDData table.
	*/
	public static final String OID = "OID";
	 /**
        * The idx value for OID column
        */ 
	public static final int OID_IDX = 1;  

	/**TYPE column.
	* Indicates the Type column in the SwitchOIDData table.
	*/
	public static final String TYPE = "TYPE";
	 /**
        * The idx value for TYPE column
        */ 
	public static final int TYPE_IDX = 2;  	 

}
