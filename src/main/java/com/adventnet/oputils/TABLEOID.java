package com.adventnet.oputils;

/**
 * Holds the constants of TableOID: TABLE_ID at 1, GROUP_ID at 2 and OID_ID at 3. The constant
 * TABLE_ID is a column name, not to be confused with TABLE, which holds the table name.
 */
public final class TABLEOID 
{		
	/** Private constructor to avoid this class from instantiation.
	 */
	private TABLEOID(){}
	/**
	 * The table name for this class.
	 */
	public static final String TABLE = "TableOID";

	/**TABLE_ID column.
	* Indicates the Table Id column in the TableOID table.
	*/
	public static final String TABLE_ID = "TABLE_ID";
	 /**
        * The idx value for TABLE_ID column
        */ 
	public static final int TABLE_ID_IDX = 1;  

	/**GROUP_ID column.
	* Indicates the Group Id column in the TableOID table.
	*/
	public static final String GROUP_ID = "GROUP_ID";
	 /**
        * The idx value for GROUP_ID column
        */ 
	public static final int GROUP_ID_IDX = 2;  	 

	/**OID_ID column.
	* Indicates the Oid Id column in the TableOID table.
	*/
	public static final String OID_ID = "OID_ID";
	 /**
        * The idx value for OID_ID column
        */ 
	public static final int OID_ID_IDX = 3;  	 

}
