package com.adventnet.oputils;

/**
 * Holds the constants of SPMTreeGroups: GID at 1 and GROUPNAME at 2. The same GID string also
 * appears in SPMTreeRelation and SPMTreeToSwitch.
 */
public final class SPMTREEGROUPS 
{		
	/** Private constructor to avoid this class from instantiation.
	 */
	private SPMTREEGROUPS(){}
	/**
	 * The table name for this class.
	 */
	public static final String TABLE = "SPMTreeGroups";

	/**GID column.
	* Indicates the Gid column in the SPMTreeGroups table.
	*/
	public static final String GID = "GID";
	 /**
        * The idx value for GID column
        */ 
	public static final int GID_IDX = 1;  

	/**GROUPNAME column.
	* Indicates the Groupname column in the SPMTreeGroups table.
	*/
	public static final String GROUPNAME = "GROUPNAME";
	 /**
        * The idx value for GROUPNAME column
        */ 
	public static final int GROUPNAME_IDX = 2;  	 

}
