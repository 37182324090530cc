package com.adventnet.oputils;

/**
 * Holds the constants of ToolsGroup, five columns numbered 1 to 5 from GROUP_ID to PTAB_ID.
 * VIEW_ORDER at 4 is a plain column name; this class imposes no ordering itself. GROUP_ID is also
 * the second column of TableOID.
 */
public final class TOOLSGROUP 
{		
	/** Private constructor to avoid this class from instantiation.
	 */
	private TOOLSGROUP(){}
	/**
	 * The table name for this class.
	 */
	public static final String TABLE = "ToolsGroup";

	/**GROUP_ID column.
	* Indicates the Group Id column in the ToolsGroup table.
	*/
	public static final String GROUP_ID = "GROUP_ID";
	 /**
        * The idx value for GROUP_ID column
        */ 
	public static final int GROUP_ID_IDX = 1;  

	/**DISPLAY column.
	* Indicates the Display column in the ToolsGroup table.
	*/
	public static final String DISPLAY = "DISPLAY";
	 /**
        * The idx value for DISPLAY column
        */ 
	public static final int DISPLAY_IDX = 2;  	 

	/**DISPLAY_I18NKEY column.
	* Indicates the Display I18nkey column in the ToolsGroup table.
	*/
	public static final String DISPLAY_I18NKEY = "DISPLAY_I18NKEY";
	 /**
        * The idx value for DISPLAY_I18NKEY column
        */ 
	public static final int DISPLAY_I18NKEY_IDX = 3;  	 

	/**VIEW_ORDER column.
	* Indicates the View Order column in the ToolsGroup table.
	*/
	public static final String VIEW_ORDER = "VIEW_ORDER";
	 /**
        * The idx value for VIEW_ORDER column
        */ 
	public static final int VIEW_ORDER_IDX = 4;  

	/**PTAB_ID column.
	* Indicates the Ptab Id column in the ToolsGroup table.
	*/
	public static final String PTAB_ID = "PTAB_ID";
	 /**
        * The idx value for PTAB_ID column
        */ 
	public static final int PTAB_ID_IDX = 5;  	

}
