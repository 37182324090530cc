/*
 * Carries the settings of one availability report time window: start and end timestamps, axis and
 * title labels, the source table and grouping, and a free-form key/value row for extra values. The
 * two-argument constructor wraps both timestamps in OpManagerTimeStamp. get and put store any
 * object. getInt returns the stored int, or -1 when the key is absent or its value is not an
 * Integer.
 */
package com.adventnet.me.opmanager.server.availability;

import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

public class TimeObject
{
	/**
	 * This backs get, getInt and both put overloads.
	 */
	private HashMap row = new HashMap();

	public static final int UNKNOWN = -1;
	public static final int HOURLY_BASIS = 1;
	public static final int DAILY_BASIS = 2;
	public static final int DATE_BASIS = 3;
	public static final String HOURLY_TABLE = "ElementAvailabilityHourly";
	public static final String DAILY_TABLE = "ElementAvailabilityDaily";
	
	public ReportParams params;
	public String timeRange = null;
	public Timestamp startTime;
	public Timestamp endTime;
	public String timeFormat = "HH";
	public int reportPeriod = 1;
	public String xAxisLabel = "Time (hours)";
	public String groupSuffix = "";
	public String subTitle = "";
	public String shortTimeLabel = "";
	/**
	 * The default equals HOURLY_TABLE, so an unset object reads hourly data.
	 */
	public String tableName = "ElementAvailabilityHourly";
	public List tablesList;
	public int groupID = 17;
	public String reportGroup=null;
	public Long customerId=null;
	public String[] additionalGroups=null;
	public String userName=null;
	public int timeUnit = 11;
	public String availabilityRange=null;
	public boolean isAvailabilityDashboard = false;
	public boolean isAvailReportObject = false;

	public TimeObject () {}

	public TimeObject (Timestamp stTimeArg,Timestamp endTimeArg)
	{
		startTime = new OpManagerTimeStamp(stTimeArg);
		endTime = new OpManagerTimeStamp(endTimeArg);
	}

	public Object get(String key)
	{
		return row.get(key);
	}

	public int getInt(String key)
	{
		Object obj = row.get(key);
		try
		{
			// Returning -1 matches UNKNOWN, but a stored -1 looks the same as a missing key.
			if (!(obj instanceof Integer))
				return -1;
			return ((Integer)obj).intValue();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return -1;
	}

	public void put(String key, Object value)
	{
		row.put(key, value);
	}

	public void put(String key, int i)
	{
		try
		{
			// The value is stored boxed as an Integer so that getInt recognises it.
			row.put(key, new Integer(i));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
