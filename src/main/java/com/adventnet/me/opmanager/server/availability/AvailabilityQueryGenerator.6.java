package com.adventnet.me.opmanager.server.availability;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nms.util.NmsLogMgr;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class AvailabilityQueryGenerator
{

	/**
	 * The method to return the query for the availability with the passed in time object.
	 *
	 * @return the availability query with the timeObject
	 */
	public Properties getAvailQuery(TimeObject timeObject)
	{
		String criteria = "";

		List tablesList = timeObject.tablesList;
		// With no tables there is nothing to query, so callers get an empty Properties without a
		// "Query" key.
		if (tablesList.isEmpty())
		{
			return new Properties();
		}

		criteria = this.getTableAndCriteriaWithPS(timeObject.groupID, timeObject.reportGroup, timeObject.additionalGroups, timeObject.userName, timeObject);

		// A single table needs no union wrapper. The multi-table form is used for two or more
		// tables.
		if (tablesList.size() == 1)
		{
			Properties p = new Properties();
			// This is the per-row availability averaged over the range. The .0001 keeps the
			// divisor above zero when a row holds no time at all; such a row counts as 100. For
			// example, ELEMENTDOWN=360 and UPTIME=3240 gives 1-360/3600.0001, which rounds to
			// 90.000.
			String query = "select ROUND(AVG((1-(((ELEMENTDOWN+DEPENDENTUNAVAILABLE+PARENTDOWN)*1.0)/(ELEMENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+PARENTDOWN+.0001)))*100), 3) as avail from " + tablesList.get(0) + criteria + " AND COLLECTIONTIME > '" + timeObject.startTime + "' AND COLLECTIONTIME <= '" + timeObject.endTime + "'";
			p.setProperty("Count", "" + tablesList.size());
			p.setProperty("TempTable", "NO");
			p.setProperty("Query", query);
			NmsLogMgr.OPMMISC.log("Inside AvailabilityQueryGenerator-getAvailQuery(SINGLE TABLE):" + p, 4);
			return p;
		}
		return getAvailQueryFromMultipleTables(timeObject, criteria);
	}

	protected Properties getAvailQueryFromMultipleTables(TimeObject timeObject, String criteria)
	{
		StringBuffer sb = new StringBuffer();
		List tablesList = timeObject.tablesList;
		Iterator it = tablesList.iterator();
		// The first pass writes this outer select and later passes write " UNION ALL " instead, so
		// the subqueries join into one derived table with a single wrapper around it.
		String prefix = "select ROUND(((SUM(avail)*1.0)/SUM(RECCOUNT)),3) as availability from (";
		while (it.hasNext())
		{
			sb.append(prefix);
			// Each table gives its row count and the sum of its per-row percentages, not an
			// average. The outer SUM(avail)/SUM(RECCOUNT) then weights every row equally across
			// tables. For example, 2 rows at 100 plus 1 row at 70 gives 270/3 = 90, where
			// averaging the two table averages would give 85.
			sb.append("(select count(*) as RECCOUNT,SUM((1-(((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)*1.0)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) as avail from ");
			sb.append(it.next()).append(criteria).append(" AND COLLECTIONTIME > '").append(timeObject.startTime).append("' AND COLLECTIONTIME <= '").append(timeObject.endTime).append("')");
			// UNION ALL keeps identical subquery rows from different tables, so neither count is
			// dropped.
			prefix = " UNION ALL ";
		}
		sb.append(") as AvailPercent");
		Properties p = new Properties();
		p.setProperty("Count", "" + tablesList.size());
		p.setProperty("TempTable", "NO");
		p.setProperty("Query", sb.toString());
		NmsLogMgr.OPMMISC.log("Inside AvailabilityQueryGenerator-getAvailQueryFromMultipleTables:" + p, 4);
		return p;
	}

	/**
	 * Returns the availability query for a single device.
	 * @param timeObject
	 * @param moID
	 * @return
	 */
	public Properties getAvailQuery(TimeObject timeObject, long moID)
	{

		List tablesList = timeObject.tablesList;
		if (tablesList.isEmpty())
		{
			return new Properties();
		}

		if (tablesList.size() == 1)
		{
			Properties p = new Properties();
			// This adds up the seconds of each state first and takes one ratio, so the result is
			// weighted by time rather than per row. For example, sums of 600 down and 5400 up give
			// 90.000.
			String query = "select ROUND(((1-(((ELEMENTDOWN+DEPENDENTUNAVAILABLE+PARENTDOWN)*1.0)/(ELEMENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+PARENTDOWN+.0001)))*100), 3) as avail from (select SUM(ELEMENTDOWN) as ELEMENTDOWN,SUM(DEPENDENTUNAVAILABLE) as DEPENDENTUNAVAILABLE,SUM(PARENTDOWN) as PARENTDOWN,SUM(UPTIME) as UPTIME from " + tablesList.get(0) + " at where at.ELEMENTID=" + moID + " AND COLLECTIONTIME > '" + timeObject.startTime + "' AND COLLECTIONTIME <= '" + timeObject.endTime + "')as t1";

			p.setProperty("TempTable", "NO");
			p.setProperty("Query", query);
			NmsLogMgr.OPMMISC.log("Inside AvailabilityQueryGenerator-getAvailQuery for a device (SINGLE Table):" + p, 4);
			return p;
		}
		return getAvailQueryFromMultipleTables(timeObject, moID);
	}

	protected Properties getAvailQueryFromMultipleTables(TimeObject timeObject, long moID)
	{
		StringBuffer sb = new StringBuffer();
		List tablesList = timeObject.tablesList;
		Iterator it = tablesList.iterator();
		// This is the same single-ratio form as the one-table device query, but the sums are taken
		// over the union of each table's sums.
		String prefix = "select ROUND(((1-(((ELEMENTDOWN+DEPENDENTUNAVAILABLE+PARENTDOWN))*1.0)/(ELEMENTDOWN+DEPENDENTUNAVAILABLE+PARENTDOWN+UPTIME+.0001))*100), 3) as availability from (select SUM(UPTIME) AS UPTIME,SUM(DEPENDENTUNAVAILABLE) AS DEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS PARENTDOWN,SUM(ELEMENTDOWN) AS ELEMENTDOWN from(";
		while (it.hasNext())
		{
			sb.append(prefix);
			// Each table contributes one row of per-state sums for this element. The outer SUMs
			// add these rows across tables.
			sb.append("(select sum(ELEMENTDOWN) as ELEMENTDOWN,sum(DEPENDENTUNAVAILABLE) as DEPENDENTUNAVAILABLE,sum(PARENTDOWN) as PARENTDOWN,sum(UPTIME) as UPTIME from ").append(it.next()).append(" at where at.ELEMENTID=").append(moID).append(" AND COLLECTIONTIME > ").append("'" + timeObject.startTime + "'").append(" AND COLLECTIONTIME <= ").append("'" + timeObject.endTime + "')");
			prefix = " UNION ALL ";
		}
		sb.append(")as t1) as AvailPercent");
		Properties p = new Properties();
		p.setProperty("TempTable", "NO");
		p.setProperty("Query", sb.toString());
		NmsLogMgr.OPMMISC.log("Inside AvailabilityQueryGenerator-getAvailQueryFromMultipleTables for a device:" + p, 4);
		return p;
	}

	/**
	 * The method to return the element detail query with the passed in timeobject: the percentage of each
	 * availability state per time interval for the element.
	 *
	 * @param tObj
	 * @return the element detail query with the timeObject
	 */
	public Properties getElementDetailQuery(String elementID, TimeObject tObj)
	{
		List tablesList = tObj.tablesList;
		Properties p = new Properties();
		if (tablesList.isEmpty())
		{
			return p;
		}
		String timeDiff = null;
		// Units 1, 2 and 5 use a day of 86400 seconds per interval. Every other unit uses an hour
		// of 3600 seconds. Dividing a state's seconds by this gives its share of the interval. For
		// example, 8640 seconds down over 86400 is 10%.
		switch (tObj.timeUnit)
		{
			case 1:
				timeDiff = "86400";
				break;
			case 2:
				timeDiff = "86400";
				break;
			case 5:
				timeDiff = "86400";
				break;
			default:
				timeDiff = "3600";
		}

		if (tablesList.size() == 1)
		{
			p.setProperty("TempTable", "NO");
			p.setProperty("Query", getElementDetailQueryFromSingletable(elementID, tObj, (String) tablesList.get(0), timeDiff));
		}
		else
		{
			p = getElementDetailQueryFromMultipletables(elementID, tObj, timeDiff);
		}
		NmsLogMgr.OPMMISC.log("The getElementDetailQuery in AvailabilityQueryGenerator:" + p, 4);
		return p;
	}

	protected String getElementDetailQueryFromSingletable(String elementID, TimeObject tObj, String tableName, String timeDiff)
	{
		// The same grouping expression has to appear in the select list and in the GROUP BY so the
		// "time" buckets match.
		StringBuffer sb = new StringBuffer("select "+ this.getGroupByExpression(tableName, "COLLECTIONTIME", tObj.timeUnit)+" as time," +
		                                   "ROUND(AVG(ELEMENTDOWN*100.0/");
		sb.append(timeDiff);
		sb.append("), 3) as down,ROUND(AVG(PARENTDOWN*100.0/");
		sb.append(timeDiff);
		sb.append("), 3) as parentdown,ROUND(AVG(DEPENDENTUNAVAILABLE*100.0/");
		sb.append(timeDiff);
		sb.append("), 3) as depdown,ROUND(AVG(ONHOLD*100.0/");
		sb.append(timeDiff);
		sb.append("), 3) as onhold,ROUND(AVG(ONMAINTENANCE*100.0/");
		sb.append(timeDiff);
		sb.append("), 3) as onmain,ROUND(AVG(NOTMONITORED*100.0/");
		sb.append(timeDiff);
		sb.append("), 3) as notmon,ROUND(AVG(UPTIME*100.0/");
		sb.append(timeDiff);
		sb.append("), 3) as uptime from ").append(tableName+" where ELEMENTID=");
		// A non-numeric elementID throws NumberFormatException here. Surrounding whitespace is
		// accepted. Only the parsed number reaches the SQL.
		sb.append(Long.parseLong(elementID.trim()));
		sb.append(" AND COLLECTIONTIME > '").append(tObj.startTime).append("' AND COLLECTIONTIME <= '").append(tObj.endTime).append("'");
		sb.append(" GROUP BY ");
		sb.append(this.getGroupByExpression(tableName, "COLLECTIONTIME", tObj.timeUnit));
		sb.append(" ORDER BY time");
		return sb.toString();
	}

	protected Properties getElementDetailQueryFromMultipletables(String elementID, TimeObject tObj, String timeDiff)
	{
		Iterator it = tObj.tablesList.iterator();
		Properties p = new Properties();
		p.setProperty("TempTable", "NO");
		// Every percentage here is the summed seconds divided by RECCOUNT times the interval
		// length. For example, 2 rows with 4320 seconds down in total, at 3600 per interval, gives
		// 4320*100/(2*3600) = 60%.
		StringBuffer mainQuery = new StringBuffer("select time,ROUND((SUM(down)*100.0)/(SUM(RECCOUNT)*").append(timeDiff).append("),3) as downpercent,ROUND((SUM(parentdown)*100.0)/(SUM(RECCOUNT)*").append(timeDiff).append("),3) as parentdownpercent,ROUND((SUM(depdown)*100.0)/(SUM(RECCOUNT)*").append(timeDiff).append("),3) as depdownpercent,ROUND((SUM(onhold)*100.0)/(SUM(RECCOUNT)*").append(timeDiff).append("),3) as onholdpercent,ROUND((SUM(onmain)*100.0)/(SUM(RECCOUNT)*").append(timeDiff).append("),3) as onmainpercent,ROUND((SUM(notmon)*100.0)/(SUM(RECCOUNT)*").append(timeDiff).append("),3) as notmonpercent,ROUND((SUM(uptime)*100.0)/(SUM(RECCOUNT)*").append(timeDiff).append("),3) as uppercent from (");
		// $tableName is replaced by each table name in turn
		StringBuffer recurringPart = new StringBuffer(" (select "+ this.getGroupByExpression(null, "COLLECTIONTIME", tObj.timeUnit)+" as time,count(*) as RECCOUNT,SUM(ELEMENTDOWN) as down,SUM(PARENTDOWN) as parentdown,SUM(DEPENDENTUNAVAILABLE) as depdown,SUM(ONHOLD) as onhold,SUM(ONMAINTENANCE) as onmain,SUM(NOTMONITORED) as notmon,SUM(UPTIME) as uptime from $tableName where ELEMENTID=");
		// A non-numeric elementID throws NumberFormatException before any query is built.
		recurringPart.append(Long.parseLong(elementID.trim()));
		recurringPart.append(" AND COLLECTIONTIME > '").append(tObj.startTime).append("' AND COLLECTIONTIME <= '").append(tObj.endTime).append("' GROUP BY ").append(this.getGroupByExpression("$tableName", "COLLECTIONTIME", tObj.timeUnit)).append(" )");
		// recurringPart keeps its $tableName placeholder. Every append therefore carries a fresh
		// copy, which the replace-all that follows fills in. The earlier copies have already been
		// substituted, so only the new one changes.
		mainQuery.append(recurringPart);
		// The first next() needs at least one table. getElementDetailQuery returns early on an
		// empty list, so this call only runs with two or more.
		mainQuery = new StringBuffer(OpManagerUtil.getInstance().findAndReplaceAll(mainQuery.toString(), "\\$tableName", (String) it.next()));
		while (it.hasNext())
		{
			mainQuery.append(" UNION ALL ");
			mainQuery.append(recurringPart);
			mainQuery = new StringBuffer(OpManagerUtil.getInstance().findAndReplaceAll(mainQuery.toString(), "\\$tableName", (String) it.next()));
		}
		// Rows from different tables that share a time bucket are merged here, so each bucket
		// appears once.
		mainQuery.append(") as ELEMENTVAILTABLE GROUP BY time ORDER BY time");
		p.setProperty("Query", mainQuery.toString());
		return p;
	}

	/**
	 * The method to return the query for the availaibility percent with the passed in time object.
	 * This is same as getAvailQuery() except is used to return the availability percentage for the element mentioned by the pareameter give.
	 *
	 * @param moId the mo id for whom we wish to get the availablity percent
	 * @param tObj the timeObject
	 * @return the availabilty percent query with the timeObject
	 */
	public Properties getAvailPercentQuery(long moId, TimeObject tObj)
	{
		List tablesList = tObj.tablesList;
		Properties p = new Properties();
		if (tablesList.isEmpty())
		{
			return p;
		}
		// The result of this call is not used here.
		getTableAndCriteriaWithPS(tObj.groupID, tObj.reportGroup, tObj.additionalGroups, tObj.userName, tObj);
		String timeDiff = null;
		switch (tObj.timeUnit)
		{
			case 1:
				timeDiff = "86400";
				break;
			case 2:
				timeDiff = "86400";
				break;
			case 5:
				timeDiff = "86400";
				break;
			default:
				// Other units use the whole range plus one hour in seconds. For example, a one-day
				// range gives 86400+3600 = 90000.
				long totalTime = (tObj.endTime.getTime() - tObj.startTime.getTime()) / 1000 + 3600;
				timeDiff = String.valueOf(totalTime);
		}
		if (tablesList.size() == 1)
		{
			p.setProperty("TempTable", "NO");
			p.setProperty("Query", getAvailPercentQueryFromSingletable(moId, tObj, (String) tablesList.get(0), timeDiff));
		}
		else
		{
			p = getAvailPercentQueryFromMultipletables(moId, tObj, timeDiff);
		}
		// "Count" is set after either branch, so both the single-table and multi-table results
		// carry it.
		p.setProperty("Count", "" + tablesList.size());
		NmsLogMgr.OPMMISC.log("The query in AvailabilityQueryGenerator-getAvailPercentQuery::" + p, 4);
		return p;

	}

	/**
	 * Builds the query for today's availability of the element; the $VARIABLE(...) placeholders
	 * are filled in by replaceQueryWithVariables.
	 */
	public String getTodayAvailQuery(long moId, ArrayList targetTable)
	{
		// Each open state's start time is clamped to START_OF_HOURTIME, then subtracted from
		// CURRENT_TIME and divided by 1000. This counts the seconds since that later point: for
		// example, a 900000 ms gap gives 900 seconds. The hourly DURATION and the summed history
		// values are added on top. Negative or null parts count as 0 through the CASE guards.
		// UPTIME is the elapsed time minus all the other state totals.
		StringBuffer query = new StringBuffer("select AVG((CASE WHEN dts.STARTTIME > 0 THEN (($VARIABLE(CURRENT_TIME) - CASE WHEN dts.STARTTIME > $VARIABLE(START_OF_HOURTIME) THEN dts.STARTTIME ELSE $VARIABLE(START_OF_HOURTIME) END)/1000)ELSE 0 END) + (CASE WHEN tdh.DURATION > 0 THEN tdh.DURATION ELSE 0 END))+(CASE WHEN SUM(eah.ELEMENTDOWN) > 0 THEN SUM(eah.ELEMENTDOWN) ELSE 0 END) as ELEMENTDOWN, AVG((CASE WHEN dds.STARTTIME > 0 THEN (($VARIABLE(CURRENT_TIME) - CASE WHEN dds.STARTTIME > $VARIABLE(START_OF_HOURTIME) THEN dds.STARTTIME ELSE $VARIABLE(START_OF_HOURTIME) END)/1000)ELSE 0 END) + (CASE WHEN tddh.DURATION > 0 THEN tddh.DURATION ELSE 0 END))+(CASE WHEN SUM(eah.DEPENDENTUNAVAILABLE) > 0 THEN SUM(eah.DEPENDENTUNAVAILABLE) ELSE 0 END) as DEPENDENTUNAVAILABLE, AVG((CASE WHEN ohs.STARTTIME > 0 THEN (($VARIABLE(CURRENT_TIME) - CASE WHEN ohs.STARTTIME > $VARIABLE(START_OF_HOURTIME) THEN ohs.STARTTIME ELSE $VARIABLE(START_OF_HOURTIME) END)/1000)ELSE 0 END) + (CASE WHEN toh.DURATION > 0 THEN toh.DURATION ELSE 0 END))+(CASE WHEN SUM(eah.ONHOLD) > 0 THEN SUM(eah.ONHOLD) ELSE 0 END) as ONHOLD, AVG((CASE WHEN oms.STARTTIME > 0 THEN (($VARIABLE(CURRENT_TIME) - CASE WHEN oms.STARTTIME > $VARIABLE(START_OF_HOURTIME) THEN oms.STARTTIME ELSE $VARIABLE(START_OF_HOURTIME) END)/1000)ELSE 0 END) + (CASE WHEN tomh.DURATION > 0 THEN tomh.DURATION ELSE 0 END))+(CASE WHEN SUM(eah.ONMAINTENANCE) > 0 THEN SUM(eah.ONMAINTENANCE) ELSE 0 END) as ONMAINTENANCE, AVG((CASE WHEN pds.STARTTIME > 0 THEN (($VARIABLE(CURRENT_TIME) - CASE WHEN pds.STARTTIME > $VARIABLE(START_OF_HOURTIME) THEN pds.STARTTIME ELSE $VARIABLE(START_OF_HOURTIME) END)/1000)ELSE 0 END) + (CASE WHEN tpdh.DURATION > 0 THEN tpdh.DURATION ELSE 0 END)) +(CASE WHEN SUM(eah.PARENTDOWN) > 0 THEN SUM(eah.PARENTDOWN) ELSE 0 END) as PARENTDOWN, AVG(CASE WHEN tnmh.DURATION > 0 THEN tnmh.DURATION ELSE 0 END)+(CASE WHEN SUM(eah.NOTMONITORED) > 0 THEN SUM(eah.NOTMONITORED) ELSE 0 END) as NOTMONITORED, (((CASE WHEN SUM(eah.UPTIME) > 0 THEN SUM(eah.UPTIME) ELSE 0 END)+($VARIABLE(CURRENT_TIME) - $VARIABLE(START_OF_HOURTIME))/1000) - AVG((CASE WHEN dts.STARTTIME > 0 THEN (($VARIABLE(CURRENT_TIME) - CASE WHEN dts.STARTTIME > $VARIABLE(START_OF_HOURTIME) THEN dts.STARTTIME ELSE $VARIABLE(START_OF_HOURTIME) END)/1000)ELSE 0 END) + (CASE WHEN tdh.DURATION > 0 THEN tdh.DURATION ELSE 0 END)+(CASE WHEN dds.STARTTIME > 0 THEN (($VARIABLE(CURRENT_TIME) - CASE WHEN dds.STARTTIME > $VARIABLE(START_OF_HOURTIME) THEN dds.STARTTIME ELSE $VARIABLE(START_OF_HOURTIME) END)/1000)ELSE 0 END) + (CASE WHEN tddh.DURATION > 0 THEN tddh.DURATION ELSE 0 END)+(CASE WHEN ohs.STARTTIME > 0 THEN (($VARIABLE(CURRENT_TIME) - CASE WHEN ohs.STARTTIME > $VARIABLE(START_OF_HOURTIME) THEN ohs.STARTTIME ELSE $VARIABLE(START_OF_HOURTIME) END)/1000)ELSE 0 END) + (CASE WHEN toh.DURATION > 0 THEN toh.DURATION ELSE 0 END)+(CASE WHEN oms.STARTTIME > 0 THEN (($VARIABLE(CURRENT_TIME) - CASE WHEN oms.STARTTIME > $VARIABLE(START_OF_HOURTIME) THEN oms.STARTTIME ELSE $VARIABLE(START_OF_HOURTIME) END)/1000)ELSE 0 END) + (CASE WHEN tomh.DURATION > 0 THEN tomh.DURATION ELSE 0 END)+(CASE WHEN pds.STARTTIME > 0 THEN (($VARIABLE(CURRENT_TIME) - CASE WHEN pds.STARTTIME > $VARIABLE(START_OF_HOURTIME) THEN pds.STARTTIME ELSE $VARIABLE(START_OF_HOURTIME) END)/1000)ELSE 0 END) + (CASE WHEN tpdh.DURATION > 0 THEN tpdh.DURATION ELSE 0 END)+(CASE WHEN tnmh.DURATION > 0 THEN tnmh.DURATION ELSE 0 END))) as UPTIME FROM AvailabilityElementID as ae LEFT JOIN DownTimeStart as dts ON dts.ELEMENTID='$VARIABLE(ELEMENTID)' LEFT JOIN $VARIABLE(TempDownTimeHourly) as tdh ON tdh.ELEMENTID='$VARIABLE(ELEMENTID)' AND tdh.HOURTIME > '$VARIABLE(START_OF_HOUR)' LEFT JOIN DependentUnavailableStart as dds ON dds.ELEMENTID='$VARIABLE(ELEMENTID)' LEFT JOIN $VARIABLE(TempDependentUnavailableHourly) as tddh ON tddh.ELEMENTID='$VARIABLE(ELEMENTID)' AND tddh.HOURTIME > '$VARIABLE(START_OF_HOUR)' LEFT JOIN OnHoldStart as ohs ON ohs.ELEMENTID='$VARIABLE(ELEMENTID)' LEFT JOIN $VARIABLE(TempOnHoldHourly) as toh ON toh.ELEMENTID='$VARIABLE(ELEMENTID)' AND toh.HOURTIME > '$VARIABLE(START_OF_HOUR)' LEFT JOIN MaintenanceStart as oms ON oms.ELEMENTID='$VARIABLE(ELEMENTID)' LEFT JOIN $VARIABLE(TempOnMaintenanceHourly) as tomh ON tomh.ELEMENTID='$VARIABLE(ELEMENTID)' AND tomh.HOURTIME > '$VARIABLE(START_OF_HOUR)' LEFT JOIN ParentDownStart as pds ON pds.ELEMENTID='$VARIABLE(ELEMENTID)' LEFT JOIN $VARIABLE(TempParentDownHourly) as tpdh ON tpdh.ELEMENTID='$VARIABLE(ELEMENTID)' AND tpdh.HOURTIME > '$VARIABLE(START_OF_HOUR)' LEFT JOIN $VARIABLE(TempNotMonitoredHourly) as tnmh ON tnmh.ELEMENTID='$VARIABLE(ELEMENTID)' AND tnmh.HOURTIME > '$VARIABLE(START_OF_HOUR)' LEFT JOIN (");
		Iterator it = targetTable.iterator();
		boolean first = true;
		// The " UNION ALL " separator goes before every table except the first.
		while (it.hasNext())
		{
			if (!first)
			{
				query.append(" UNION ALL ");
			}
			query.append(" select * from " + (String) it.next() + " where ELEMENTID='$VARIABLE(ELEMENTID)'");
			first = false;
		}
		// The history rows are limited to those after HOUR_AND_DAY and up to START_OF_HOUR, so
		// they do not overlap the hourly and open-state parts counted above.
		query.append(") as eah ON eah.ELEMENTID='$VARIABLE(ELEMENTID)' AND eah.COLLECTIONTIME > '$VARIABLE(HOUR_AND_DAY)' AND COLLECTIONTIME <=  '$VARIABLE(START_OF_HOUR)' INNER JOIN AvailabilityElementID as aeid ON aeid.ELEMENTID='$VARIABLE(ELEMENTID)' AND ae.ELEMENTID='$VARIABLE(ELEMENTID)'");
		// Every $VARIABLE(...) placeholder has to be replaced before the query can run. That is
		// why this substitution comes last, after all the tables have been appended.
		query = new StringBuffer(replaceQueryWithVariables(moId, query.toString()));
		return query.toString();
	}

}
