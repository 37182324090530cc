package com.adventnet.oputils;

/**
 * Holds the constants of SPMTreeRelation: GID at 1, PID at 2 and ISLEAF at 3. The values are only
 * column-name strings and indexes; no parent or child rule is enforced here.
 */
public final class SPMTREERELATION 
{		
	/** Private constructor to avoid this class from instantiation.
	 */
	private SPMTREERELATION(){}
	/**
	 * The table name for this class.
	 */
	public static final String TABLE = "SPMTreeRelation";

	/**GID column.
	* Indicates the Gid column in the SPMTreeRelation table.
	*/
	public static final String GID = "GID";
	 /**
        * The idx value for GID column
        */ 
	public static final int GID_IDX = 1;  

	/**PID column.
	* Indicates the Pid column in the SPMTreeRelation table.
	*/
	public static final String PID = "PID";
	 /**
        * The idx value for PID column
        */ 
	public static final int PID_IDX = 2;  	 

	/**ISLEAF column.
	* Indicates the Isleaf column in the SPMTreeRelation table.
	*/
	public static final String ISLEAF = "ISLEAF";
	 /**
        * The idx value for ISLEAF column
        */ 
	public static final int ISLEAF_IDX = 3;  	 

}
