package com.adventnet.oputils;

/**
 * Holds the constants of SPMTreeToSwitch: CONFIG_ID at 1 and GID at 2. Both names also appear as
 * columns in other SPM tables.
 */
public final class SPMTREETOSWITCH 
{		
	/** Private constructor to avoid this class from instantiation.
	 */
	private SPMTREETOSWITCH(){}
	/**
	 * The table name for this class.
	 */
	public static final String TABLE = "SPMTreeToSwitch";

	/**CONFIG_ID column.
	* Indicates the Config Id column in the SPMTreeToSwitch table.
	*/
	public static final String CONFIG_ID = "CONFIG_ID";
	 /**
        * The idx value for CONFIG_ID column
        */ 
	public static final int CONFIG_ID_IDX = 1;  

	/**GID column.
	* Indicates the Gid column in the SPMTreeToSwitch table.
	*/
	public static final String GID = "GID";
	 /**
        * The idx value for GID column
        */ 
	public static final int GID_IDX = 2;  	 

}
