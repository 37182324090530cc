package com.adventnet.oputils;

/**
 * Holds the name and columns of PollCriteria, with 1-based column positions.
 */
public final class POLLCRITERIA
{
	private POLLCRITERIA()
	{
	}

	/**
	 * The TABLE string is "PollCriteria"; the class name is only the uppercase form.
	 */
	public static final String TABLE="PollCriteria";
	/**
		The column names in POLLCRITERIA table
		*/
	public static final String ID="ID";
		/**
			ID_IDX is 1
		*/
	public static final int ID_IDX=1;
	/**
		This field refers to poll time
		*/
	public static final String POLL_TIME="POLL_TIME";
		/**
			POLL_TIME_IDX is 2
		*/
	public static final int POLL_TIME_IDX=2;
}
