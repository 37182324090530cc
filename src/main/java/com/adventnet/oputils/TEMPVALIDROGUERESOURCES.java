package com.adventnet.oputils;

/**
 * Holds the constants of TempValidRogueResources, six columns numbered 1 to 6. ADDEDTIME at 4 and
 * DEVICEADDEDTIME at 6 are separate columns, and so is VALIDTIME at 3, so each needs its own
 * constant. This class holds no time unit or format for them.
 */
public final class TEMPVALIDROGUERESOURCES 
{		
	/** Private constructor to avoid this class from instantiation.
	 */
	private TEMPVALIDROGUERESOURCES(){}
	/**
	 * The table name for this class.
	 */
	public static final String TABLE = "TempValidRogueResources";

	/**RESOURCEID column.
	* Indicates the Resourceid column in the TempValidRogueResources table.
	*/
	public static final String RESOURCEID = "RESOURCEID";
	 /**
        * The idx value for RESOURCEID column
        */ 
	public static final int RESOURCEID_IDX = 1;  

	/**STATUS column.
	* Indicates the Status column in the TempValidRogueResources table.
	*/
	public static final String STATUS = "STATUS";
	 /**
        * The idx value for STATUS column
        */ 
	public static final int STATUS_IDX = 2;  	 

	/**VALIDTIME column.
	* Indicates the Validtime column in the TempValidRogueResources table.
	*/
	public static final String VALIDTIME = "VALIDTIME";
	 /**
        * The idx value for VALIDTIME column
        */ 
	public static final int VALIDTIME_IDX = 3;  	 

	/**ADDEDTIME column.
	* Indicates the Addedtime column in the TempValidRogueResources table.
	*/
	public static final String ADDEDTIME = "ADDEDTIME";
	 /**
        * The idx value for ADDEDTIME column
        */ 
	public static final int ADDEDTIME_IDX = 4;  

	/**ANNOTATION column.
	* Indicates the Annotation column in the TempValidRogueResources table.
	*/
	public static final String ANNOTATION = "ANNOTATION";
	 /**
        * The idx value for ANNOTATION column
        */ 
	public static final int ANNOTATION_IDX = 5;  	

	/**DEVICEADDEDTIME column.
	* Indicates the Deviceaddedtime column in the TempValidRogueResources table.
	*/
	public static final String DEVICEADDEDTIME = "DEVICEADDEDTIME";
	 /**
        * The idx value for DEVICEADDEDTIME column
        */ 
	public static final int DEVICEADDEDTIME_IDX = 6;  	

}
