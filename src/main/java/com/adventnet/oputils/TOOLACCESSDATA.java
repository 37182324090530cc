package com.adventnet.oputils;

/**
 * Holds the constants of ToolAccessData: TOOL_ID at 1, USER_NAME at 2 and ACCESS_COUNT at 3. No
 * rule for incrementing ACCESS_COUNT or for limiting it is kept here.
 */
public final class TOOLACCESSDATA 
{		
	/** Private constructor to avoid this class from instantiation.
	 */
	private TOOLACCESSDATA(){}
	/**
	 * The table name for this class.
	 */
	public static final String TABLE = "ToolAccessData";

	/**TOOL_ID column.
	* Indicates the Tool Id column in the ToolAccessData table.
	*/
	public static final String TOOL_ID = "TOOL_ID";
	 /**
        * The idx value for TOOL_ID column
        */ 
	public static final int TOOL_ID_IDX = 1;  

	/**USER_NAME column.
	* Indicates the User Name column in the ToolAccessData table.
	*/
	public static final String USER_NAME = "USER_NAME";
	 /**
        * The idx value for USER_NAME column
        */ 
	public static final int USER_NAME_IDX = 2;  	 

	/**ACCESS_COUNT column.
	* Indicates the Access Count column in the ToolAccessData table.
	*/
	public static final String ACCESS_COUNT = "ACCESS_COUNT";
	 /**
        * The idx value for ACCESS_COUNT column
        */ 
	public static final int ACCESS_COUNT_IDX = 3;  	 

}
