/*
 * Rolls raw statistics rows up into summary tables and refreshes a snapshot table with ad hoc SQL
 * built from property sets. doArchive routes each property set by its flags: sets with HTML are
 * held until all other tables are archived, sets with ENTITY_AS_DATA true go through
 * doEntityAsDataTableArchive, and the rest go through doEntityAsColumnTableArchive. The snapshot
 * pass runs each HTML_QUERY template over a window as wide as the longest report period of any
 * user, then deletes older STATSDATA_HTML rows. All SQL runs through NmsUtil.relapi, and the
 * Calendar field is shared state reused while building date-suffixed table names.
 */
package com.adventnet.me.opmanager.server.dataarchiver;

import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.dynamictables.StatsDataHourlyHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.nms.authentication.UserConfigAPI;
import com.adventnet.nms.util.NmsUtil;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class DefaultDataArchiveIfcImpl implements DataArchiveIfc
{


	 /**
	  * Archive failures are caught around the whole loop, so one failing set skips every later set
	  * and the HTML pass, yet the method still returns true. If several sets carry HTML, only the
	  * last one is filled.
	  */
	 public boolean doArchive(Properties[] tableProps)
	  {
		try {
			Properties htmlQueries = null;

			for (int i = 0; i < tableProps.length; i++) {
				boolean type = Boolean.valueOf(
						tableProps[i].getProperty("ENTITY_AS_DATA")).booleanValue();

				if (tableProps[i].getProperty("HTML") != null) {
					htmlQueries = tableProps[i];
				} else {
					if (type) {
						doEntityAsDataTableArchive(tableProps[i]);
					} else {
						doEntityAsColumnTableArchive(tableProps[i]);
					}
				}
			}
			if (htmlQueries != null) {
				fillHTMLTables(htmlQueries);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * The window ends now and starts getCleanInterval hours back; for example 24 hours gives
	 * startTime = endTime - 86,400,000. The cutoff is read before the inserts and currentTime
	 * after it, so the delete at the end removes the earlier snapshot while keeping the rows
	 * written in this pass.
	 */
	private void fillHTMLTables(Properties prop) {
		Date dt = new Date();
		int hrs = getCleanInterval();
		long endTime = dt.getTime();
		long startTime = endTime - (hrs * 60L * 60L * 1000L);
		long lastArchivedTime = getLastArchivedTime();
		String currentTime = String.valueOf(System.currentTimeMillis());
		Enumeration e = prop.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			// Only keys starting with HTML_QUERY are SQL templates, and a failing template is
			// logged without stopping the others.
			if (!key.startsWith("HTML_QUERY")) {
				continue;
			}
			try {
				String query = prop.getProperty(key);
				query = findAndReplaceAll(query, "$startTime",
						String.valueOf(startTime));
				query = findAndReplaceAll(query, "$endTime",
						String.valueOf(endTime));
				query = findAndReplaceAll(query, "$currentTime", currentTime);

				NmsUtil.relapi.execute(query);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		cleanHTMLTable(lastArchivedTime);
	}

	/**
	 * Gives the newest TTIME in STATSDATA_HTML, but never earlier than one hour ago; an empty
	 * table or a failed query yields now minus one hour.
	 */
	private long getLastArchivedTime() {
		long ret = System.currentTimeMillis() - (60 * 60 * 1000);
		String query = "select max(TTIME) from STATSDATA_HTML";

		ResultSet rs = null;
		Statement stmt = null;
		try {
			stmt = NmsUtil.relapi.getConnectionPool().getConnection()
					.createStatement();
			rs = stmt.executeQuery(query);
			if (rs.next()) {
				long l = rs.getLong(1);
				if (l > ret) {
					ret = rs.getLong(1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt!=null){
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
		return ret;
	}

	/**
	 * Deletes inclusively, so rows stamped exactly at the cutoff are removed too.
	 */
	private void cleanHTMLTable(long time) {
		String query = "delete from STATSDATA_HTML where TTIME <= " + time;

		try {
			NmsUtil.relapi.execute(query);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes the largest report period among all distinct users of all groups, starting from 1 so
	 * the result is at least one hour even with no users or on error. The users vector stops a
	 * user who is in several groups from being checked twice.
	 */
	private int getCleanInterval() {
		int ret = 1;
		try {
			UserConfigAPI userConfig = (UserConfigAPI) NmsUtil
					.getAPI("UserConfigAPI");
			Vector groups = userConfig.getAllGroups();
			Vector users = new Vector();

			Enumeration e = groups.elements();
			while (e.hasMoreElements()) {
				String groupName = (String) e.nextElement();

				Vector profileNames = userConfig.getUsers(groupName);
				Enumeration enum1 = profileNames.elements();
				while (enum1.hasMoreElements()) {
					Properties userNameProps = (Properties) enum1
							.nextElement();
					String userId = userNameProps.getProperty("USERID");
					if (users.contains(userId)) {
						continue;
					}
					users.add(userId);
					int i = ReportUtil.getInstance().getReportHours(userId);
					if (i > ret) {
						ret = i;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Replaces every occurrence of find with repla, scanning left to right on the rest of the
	 * string; for example "TTIME > $startTime" with 1000 becomes "TTIME > 1000".
	 */
	public String findAndReplaceAll(String str, String find, String repla) {
		String des = new String();
		while (str.indexOf(find) != -1) {
			des += str.substring(0, str.indexOf(find));
			des += repla;
			str = str.substring(str.indexOf(find) + find.length());
		}
		des += str;
		return des;
	}

	/**
	 * Probes each comma-separated name with a count query and keeps only those that answer,
	 * prepending each, so "A,B" with both present builds "B,A," and returns "B,A". With none
	 * present the lastIndexOf is -1, the substring throws, and the empty string is returned.
	 */
	String isTableExist(String tableName) {
		String presentTable = "";
		String tables = "";
		StringTokenizer strk = new StringTokenizer(tableName, ",");
		while (strk.hasMoreTokens()) {
			try {
				tables = strk.nextToken();
				String checkTable = "select  count(*) from " + tables;
				NmsUtil.relapi.executeQuery(NmsUtil.relapi
						.getPreparedStatement(checkTable));
				presentTable = tables + "," + presentTable;
			} catch (Exception e) {
				System.err.println("Table " + tables + " does not Exist  ::: "
						+ e.getMessage());
			}
		}
		try {
			presentTable = presentTable.substring(0, presentTable
					.lastIndexOf(","));
		} catch (Exception e) {
			System.err
					.println(" Error while removing the last ',' "
							+ e.getMessage());
		}
		return presentTable;
	}

	/**
	 * Reused by every call of doEntityAsDataTableArchive, which sets its time before reading
	 * month, day and year.
	 */
	Calendar c = null;

	/**
	 * Converts the interval to milliseconds (2 DAYS gives 172,800,000; an unknown unit leaves the
	 * raw number) and then inserts one row per key and entity into the target table with min, max,
	 * average value, the interval and the average time.
	 */
	private void doEntityAsDataTableArchive(Properties tableProps) throws Exception 
	{
		long currTime = System.currentTimeMillis();
		long archiveDataRecent = Long.parseLong(tableProps
				.getProperty("ARCHIVE_DATA_RECENT"));
		String unit = tableProps.getProperty("ARCHIVE_DATA_RECENT_UNIT");
		if (unit.equals("HOURS")) {
			archiveDataRecent = archiveDataRecent * 1000L * 60L * 60L;
		} else if (unit.equals("DAYS")) {
			archiveDataRecent = archiveDataRecent * 1000L * 60L * 60L * 24L;
		} else if (unit.equals("MINUTES")) {
			archiveDataRecent = archiveDataRecent * 1000L * 60L;
		}

		String htmlArch = tableProps.getProperty("HTML");
		System.out.println("htmlArch:" + htmlArch);
		// Hourly sets without HTML are handed whole to StatsDataHourlyHandler and nothing below
		// runs for them.
		if (unit.equals("HOURS") && htmlArch == null) {
			StatsDataHourlyHandler.getInstance().doSplitUp(tableProps);
		} else {

			boolean multiSrc = false;
			List tablesList = null;
			String intendedSrcTableName = tableProps
					.getProperty("SOURCE_TABLE_NAME");

			// Daily runs ask for the dynamic tables that cover the window: none means no archive,
			// one replaces the configured name, and several switch to the UNION ALL query.
			if (unit.equals("DAYS")) {
				tablesList = DynamicTableHandler.getInstance().getTables(
						intendedSrcTableName, currTime - archiveDataRecent,
						currTime);
				if (tablesList == null) {
					return;
				}
				if (tablesList.size() == 1) {
					intendedSrcTableName = (String) tablesList.get(0);
				} else {
					multiSrc = true;
				}
			}


			String sourceKeyField = tableProps
					.getProperty("SOURCE_KEY_FIELD");
			String sourceValueField = tableProps
					.getProperty("SOURCE_VALUE_FIELD");
			String sourceMinField = tableProps
					.getProperty("SOURCE_VALUE_FIELD");
			String sourceMaxField = tableProps
					.getProperty("SOURCE_VALUE_FIELD");
			String isArchivedTableProp = tableProps
					.getProperty("IS_ARCHIVED_TABLE");
			// For tables that are already summaries, min and max come from their own columns;
			// otherwise all three aggregates read the value field.
			boolean isArchivedTable = (isArchivedTableProp != null && isArchivedTableProp
					.equals("true"));
			if (isArchivedTable) {
				sourceMinField = tableProps
						.getProperty("SOURCE_MIN_VALUE_FIELD");
				sourceMaxField = tableProps
						.getProperty("SOURCE_MAX_VALUE_FIELD");
			}
			String sourceTimeField = tableProps
					.getProperty("SOURCE_TIME_FIELD");
			String sourceEntityField = tableProps
					.getProperty("SOURCE_ENTITY_FIELD");
			String targetTableName = tableProps
					.getProperty("TARGET_TABLE_NAME");
			String targetKeyField = tableProps
					.getProperty("TARGET_KEY_FIELD");
			String targetAvgValueField = tableProps
					.getProperty("TARGET_AVG_VALUE_FIELD");
			String targetEntityField = tableProps
					.getProperty("TARGET_ENTITY_FIELD");
			String targetTimeField = tableProps
					.getProperty("TARGET_TIME_FIELD");
			String targetIntervalField = tableProps
					.getProperty("TARGET_INTERVAL_FIELD");
			String targetMinValueField = tableProps
					.getProperty("TARGET_MIN_VALUE_FIELD");
			String targetMaxValueField = tableProps
					.getProperty("TARGET_MAX_VALUE_FIELD");
			tableProps.getProperty("IGNORE_ENTITY");
			String sourceTableName = intendedSrcTableName;

			if (!isArchivedTable) {
				// Adding the date suffix (month_day_year) to the source table name
				this.c = Calendar.getInstance();
				// Calendar.MONTH is zero-based, so one is added to build the month_day_year
				// suffix.
				String addDate = this.c.get(Calendar.MONTH) + 1 + "_"
						+ this.c.get(Calendar.DATE) + "_"
						+ this.c.get(Calendar.YEAR);
				sourceTableName = intendedSrcTableName + addDate;
				// For daily archiving, also include the tables of the previous days
				if (unit.equals("DAYS")) {
					int noOfDays = Integer.parseInt(tableProps
							.getProperty("ARCHIVE_DATA_RECENT"));
					// Adds one name per earlier day, going back ARCHIVE_DATA_RECENT days, so the
					// probe below also covers the tables of previous days.
					for (int i = 1; i <= noOfDays; i++) {
						long diff = System.currentTimeMillis() - i * 1000 * 60
								* 60 * 24;

						Date d = new Date(diff);
						this.c.setTime(d);
						addDate = this.c.get(Calendar.MONTH) + 1 + "_"
								+ this.c.get(Calendar.DATE) + "_"
								+ this.c.get(Calendar.YEAR);
						sourceTableName = sourceTableName + ","
								+ intendedSrcTableName + addDate;
					}
				}
				// Names that fail the probe are dropped; an empty result aborts the archive for
				// this set.
				sourceTableName = isTableExist(sourceTableName);
				if (sourceTableName == null || sourceTableName.equals("")) {
					System.err
							.println(" The source tables for archiving do not exist. ");
					return;
				}
			}

			if (multiSrc) {
				Iterator it = tablesList.iterator();
				StringBuffer sb = new StringBuffer();
				String insStr = "INSERT INTO " + targetTableName + "("
						+ targetKeyField + "," + targetEntityField + ","
						+ targetMinValueField + "," + targetMaxValueField + ","
						+ targetAvgValueField + "," + targetIntervalField + ","
						+ targetTimeField + ") ";
				sb.append(insStr);

				// The first table is preceded by the outer SELECT and "from(", each later one by
				// UNION ALL. The outer query takes the min of minimums, the max of maximums and
				// the plain average of per-table averages, regrouping by key and entity.
				String prefix = "SELECT " + sourceKeyField + ", "
						+ sourceEntityField + ", MIN(MINVALUE), MAX("
						+ "MAXVALUE), AVG(" + sourceValueField + "),'"
						+ archiveDataRecent + "',AVG(" + sourceTimeField + ") from( ";
				
				while (it.hasNext()) {
					sb.append(prefix);
					String temp = (String) it.next();
					
					String eachQry = "SELECT " + sourceKeyField + ", "
					+ sourceEntityField + ",MIN( " + sourceMinField + ") AS MINVALUE, MAX(" + sourceMaxField + ") AS MAXVALUE, AVG("
					+ sourceValueField +") AS VAL,AVG("						
							+ sourceTimeField + ") AS TTIME from "
							+ temp
							+ " where " 
							+ sourceTimeField + " > " + (currTime - (archiveDataRecent + 1800000L))
							+ " AND " + sourceTimeField + " < " + (currTime - 1800000L)  
					+ " GROUP BY " + sourceKeyField + ", " + sourceEntityField;
					

					sb.append(eachQry);
					prefix = " UNION ALL ";
				}
				String suffix =  ") AS TEMP group by " + sourceKeyField + "," + sourceEntityField;
				sb.append(suffix);
				String finalQuery = sb.toString();
				try {
					NmsUtil.relapi.execute(finalQuery);
				} catch (Exception e) {
					throw e;
				}
			} else {

				try {

					String statsQry = "INSERT INTO "
							+ targetTableName
							+ "("
							+ targetKeyField
							+ ","
							+ targetEntityField
							+ ","
							+ targetMinValueField
							+ ","
							+ targetMaxValueField
							+ ","
							+ targetAvgValueField
							+ ","
							+ targetIntervalField
							+ ","
							+ targetTimeField
							+ ")(SELECT "
							+ sourceKeyField
							+ ", "
							+ sourceEntityField
							+ ", MIN("
							+ sourceMinField
							+ "), MAX("
							+ sourceMaxField
							+ "), AVG("
							+ sourceValueField
							+ "),'"
							+ archiveDataRecent
							+ "',AVG("
							+ sourceTimeField
							+ ") from "
							+ sourceTableName
							+ " where "
							+ sourceTimeField
							+ " > "
							+ (currTime - (archiveDataRecent + 1800000L))
							+ " AND " + sourceTimeField + " < " + (currTime - 1800000L)
							+ " group by " + sourceKeyField + ","
							+ sourceEntityField + ")";

					NmsUtil.relapi.execute(statsQry);

				} catch (Exception e) {
					throw e;
				}
			}
		}
	}

	/**
	 * Summarises one value column per key: the entity column gets the value field's name as a
	 * literal, the interval gets the converted length, and the time gets the moment of this run.
	 * Rows are selected only by a lower bound of now minus the interval, so the window ends at the
	 * current time.
	 */
	private void doEntityAsColumnTableArchive(Properties tableProps) throws Exception 	{

		String sourceTableName = tableProps
				.getProperty("SOURCE_TABLE_NAME");
		String sourceKeyField = tableProps
				.getProperty("SOURCE_KEY_FIELD");
		String sourceTimeField = tableProps
				.getProperty("SOURCE_TIME_FIELD");
		String sourceValueField = tableProps
				.getProperty("SOURCE_VALUE_FIELD");
		String targetTableName = tableProps
				.getProperty("TARGET_TABLE_NAME");
		String targetKeyField = tableProps
				.getProperty("TARGET_KEY_FIELD");
		String targetAvgValueField = tableProps
				.getProperty("TARGET_AVG_VALUE_FIELD");
		String targetEntityField = tableProps
				.getProperty("TARGET_ENTITY_FIELD");
		String targetTimeField = tableProps
				.getProperty("TARGET_TIME_FIELD");
		String targetIntervalField = tableProps
				.getProperty("TARGET_INTERVAL_FIELD");
		String targetMinValueField = tableProps
				.getProperty("TARGET_MIN_VALUE_FIELD");
		String targetMaxValueField = tableProps
				.getProperty("TARGET_MAX_VALUE_FIELD");
		tableProps.getProperty("IGNORE_ENTITY");

		long archiveDataRecent = Long.parseLong(tableProps
				.getProperty("ARCHIVE_DATA_RECENT"));
		String unit = tableProps.getProperty("ARCHIVE_DATA_RECENT_UNIT");
		if (unit.equals("HOURS")) {
			archiveDataRecent = archiveDataRecent * 1000L * 60L * 60L;
		} else if (unit.equals("DAYS")) {
			archiveDataRecent = archiveDataRecent * 1000L * 60L * 60L * 24L;
		} else if (unit.equals("MINUTES")) {
			archiveDataRecent = archiveDataRecent * 1000L * 60L;
		}
		
		long curTime=System.currentTimeMillis();


		ResultSet valueRs = null;

		try {

				String entityValue = sourceValueField;

				String statsQry = "INSERT INTO " + targetTableName + "("
						+ targetKeyField + "," + targetEntityField + ","
						+ targetMinValueField + ","
						+ targetMaxValueField + ","
						+ targetAvgValueField + "," + targetIntervalField + ","
						+ targetTimeField + ")(SELECT "
						+ sourceKeyField + ","
						+ "'" + entityValue + "'"
						+ ",MIN("
						+ sourceValueField + ")," + "MAX("
						+ sourceValueField + "),AVG("
						+ sourceValueField + "),'"
						+ archiveDataRecent + "','"+curTime+"'  from "
						+ sourceTableName + " where "
						+ sourceTimeField + " > "
						+ (System.currentTimeMillis() - archiveDataRecent)
						+ " group by " + sourceKeyField + ")";

				
				NmsUtil.relapi.execute(statsQry);
				
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Has no archive to run and always reports -1.
	 */
	public int startUpArchive(Properties[] xmlProps) {

		return -1;
	}

	/**
	 * Ignores its arguments and always reports -1.
	 */
	public int reRunArchive(Properties[] xmlProps, long startHour, long endHour, boolean isDailyArchive) {

		return -1;
	}

	/**
	 * Ignores its arguments and always reports false.
	 */
	public boolean reRunArchiveSender(long startTime, long endTime, boolean isDaily) {

		return false;
	}

}
