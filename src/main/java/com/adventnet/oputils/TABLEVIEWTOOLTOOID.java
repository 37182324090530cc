package com.adventnet.oputils;

/**
 * Holds the constants of TableViewToolToOID: TOOL_ID at 1 and OID_ID at 2. The same names occur in
 * Tool and TableOID.
 */
public final class TABLEVIEWTOOLTOOID 
{		
	/** Private constructor to avoid this class from instantiation.
	 */
	private TABLEVIEWTOOLTOOID(){}
	/**
	 * The table name for this class.
	 */
	public static final String TABLE = "TableViewToolToOID";

	/**TOOL_ID column.
	* Indicates the Tool Id column in the TableViewToolToOID table.
	*/
	public static final String TOOL_ID = "TOOL_ID";
	 /**
        * The idx value for TOOL_ID column
        */ 
	public static final int TOOL_ID_IDX = 1;  

	/**OID_ID column.
	* Indicates the Oid Id column in the TableViewToolToOID table.
	*/
	public static final String OID_ID = "OID_ID";
	 /**
        * The idx value for OID_ID column
        */ 
	public static final int OID_ID_IDX = 2;  	 

}
