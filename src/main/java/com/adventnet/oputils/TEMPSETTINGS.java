package com.adventnet.oputils;

/**
 * Holds the constants of TempSettings, with KEY at 1 and VALUE at 2, laid out the same way as
 * StaticProperty.
 */
public final class TEMPSETTINGS 
{		
	/** Private constructor to avoid this class from instantiation.
	 */
	private TEMPSETTINGS(){}
	/**
	 * The table name for this class.
	 */
	public static final String TABLE = "TempSettings";

	/**KEY column.
	* Indicates the Key column in the TempSettings table.
	*/
	public static final String KEY = "KEY";
	 /**
        * The idx value for KEY column
        */ 
	public static final int KEY_IDX = 1;  

	/**VALUE column.
	* Indicates the Value column in the TempSettings table.
	*/
	public static final String VALUE = "VALUE";
	 /**
        * The idx value for VALUE column
        */ 
	public static final int VALUE_IDX = 2;  	 

}
