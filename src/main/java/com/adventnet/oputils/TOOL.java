package com.adventnet.oputils;

/**
 * Holds the constants of Tool, eight columns numbered 1 to 8 from TOOL_ID to LEVEL. DISPLAY and
 * DISPLAY_I18NKEY are separate columns at 2 and 3, and ToolsGroup repeats the same pair at the
 * same positions. URL and TROUBLE_SHOOTING_TIP_URL are distinct columns.
 */
public final class TOOL 
{		
	/** Private constructor to avoid this class from instantiation.
	 */
	private TOOL(){}
	/**
	 * The table name for this class.
	 */
	public static final String TABLE = "Tool";

	/**TOOL_ID column.
	* Indicates the Tool Id column in the Tool table.
	*/
	public static final String TOOL_ID = "TOOL_ID";
	 /**
        * The idx value for TOOL_ID column
        */ 
	public static final int TOOL_ID_IDX = 1;  

	/**DISPLAY column.
	* Indicates the Display column in the Tool table.
	*/
	public static final String DISPLAY = "DISPLAY";
	 /**
        * The idx value for DISPLAY column
        */ 
	public static final int DISPLAY_IDX = 2;  	 

	/**DISPLAY_I18NKEY column.
	* Indicates the Display I18nkey column in the Tool table.
	*/
	public static final String DISPLAY_I18NKEY = "DISPLAY_I18NKEY";
	 /**
        * The idx value for DISPLAY_I18NKEY column
        */ 
	public static final int DISPLAY_I18NKEY_IDX = 3;  	 

	/**URL column.
	* Indicates the Url column in the Tool table.
	*/
	public static final String URL = "URL";
	 /**
        * The idx value for URL column
        */ 
	public static final int URL_IDX = 4;  

	/**IMAGE column.
	* Indicates the Image column in the Tool table.
	*/
	public static final String IMAGE = "IMAGE";
	 /**
        * The idx value for IMAGE column
        */ 
	public static final int IMAGE_IDX = 5;  	

	/**TOOL_TIP column.
	* Indicates the Tool Tip column in the Tool table.
	*/
	public static final String TOOL_TIP = "TOOL_TIP";
	 /**
        * The idx value for TOOL_TIP column
        */ 
	public static final int TOOL_TIP_IDX = 6;  	

	/**TROUBLE_SHOOTING_TIP_URL column.
	* Indicates the Trouble Shooting Tip Url column in the Tool table.
	*/
	public static final String TROUBLE_SHOOTING_TIP_URL = "TROUBLE_SHOOTING_TIP_URL";
	 /**
        * The idx value for TROUBLE_SHOOTING_TIP_URL column
        */ 
	public static final int TROUBLE_SHOOTING_TIP_URL_IDX = 7;  	

	/**LEVEL column.
	* Indicates the Level column in the Tool table.
	*/
	public static final String LEVEL = "LEVEL";
	 /**
        * The idx value for LEVEL column
        */ 
	public static final int LEVEL_IDX = 8;  	

}
