/*
 * A Timestamp subclass whose string form follows the database in use. A provider chosen once at
 * class load formats MSSQL values as 'yyyyMMdd HH:mm:ss.SSS' and leaves other databases to
 * Timestamp's own toString.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.PureServerUtils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class OpManagerTimeStamp extends Timestamp {
	private static TimeStampProvider tsp = null;
	static {
		// The choice is fixed for as long as the class stays loaded.
		if(PureServerUtils.getDatabaseName().equalsIgnoreCase("MSSQL")) {
			tsp = new MSSQLTimeStampProvider();
		}
		else {
			tsp = new MySQLTimeStampProvider();
		}
	}

	public OpManagerTimeStamp(long time) {
		super(time);
	}

	public OpManagerTimeStamp(Timestamp time) {
		// Copies only the millisecond value, so nanoseconds beyond the millisecond are dropped.
		super(time.getTime());
	}

	public String toString()
	{
		return tsp.toString(this);
	}

	public static String asString(Timestamp ts)
	{
		OpManagerTimeStamp ots = new OpManagerTimeStamp(ts);
		return tsp.toString(ots);
	}

	public static String asString(long time)
	{
		OpManagerTimeStamp ots = new OpManagerTimeStamp(time);
		return tsp.toString(ots);
	}

	/**
	 * Gives providers the plain Timestamp format, since toString here is redirected to them.
	 */
	protected String getTimestamp()
	{
		return super.toString();
	}

	//////// Database specific timestamp formatting ////////
	
	interface TimeStampProvider {
		public String toString(OpManagerTimeStamp ts);
	}


	//////////// MYSQL Timestamp Provider ////////

	private static class MySQLTimeStampProvider implements TimeStampProvider {
		public String toString(OpManagerTimeStamp ts)
		{
			return ts.getTimestamp();
		}
	}

	//////////// MSSQL Timestamp Provider 
	
	private static class MSSQLTimeStampProvider implements TimeStampProvider {
		SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS");
		public String toString(OpManagerTimeStamp ts)
		{
			return sf.format(ts);
		}
	}

}
