/*
 * Builds and runs Top-N utilization report queries for interfaces and switch ports, and turns the
 * results into display rows with a colour code. The public getResultVector reads the request and
 * uses dbType to pick a SQL dialect. The chosen builder writes one per-table select with
 * $tableName and $rateTableName placeholders. It repeats that select for each table pair that
 * IntfDataTableHandler picks for the time range, joins the copies with UNION ALL, and wraps them
 * in an outer select that merges rows per interface and keeps N of them. The private
 * getResultVector runs that query through executeTopNQuery, formats Min, Max and Avg, and prepends
 * a heading row, while the two network-utilization builders use the same union pattern but only
 * return query text under mainQuery.
 */
package com.adventnet.me.opmanager.server.report;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class IntfTopNReports {

	/**
	 * Read once per instance and compared against MYSQL, POSTGRESQL and MSSQL to choose the
	 * dialect in the instance methods; the static helpers take the database name as a parameter
	 * instead.
	 */
	String dbType = PureServerUtils.getDatabaseName();

	public IntfTopNReports() {
	}

	/**
	 * This returns the result vector if result exists else returns the empty
	 * vector
	 * 
	 * @param reqProps
	 * @return Vector containing first row in the result vector used for
	 *         displaying table heading for report
	 */
	public Vector getResultVector(Properties reqProps) {
		// reqProps must hold startTime and endTime in milliseconds, whole-number startTimeHour and
		// endTimeHour, and a nested Properties under queryProps with dbColumn, minColumn,
		// maxColumn and unit; a missing or non-numeric time makes the parse below throw
		// NumberFormatException, which is not caught here.
		Properties queryProps = null;
		String category = reqProps.getProperty("Category");
		String userName = reqProps.getProperty("userName");
		String bview = reqProps.getProperty("bview");
		String range = reqProps.getProperty("Range");
		// For Range Top_10 this gives " desc " and a per-table limit ten times the requested count
		// (limit 0,100 on MySQL, Top 100 on MSSQL), while the outer select keeps the requested 10.
		String rangeExtreme = getRangeExtreme(range);
		String tempTableRangeLimit = getRangeLimits(range, 10, dbType);
		Properties reportProps = (Properties) reqProps.get("queryProps");
		String columnParams = reportProps.getProperty("dbColumn");
		String minColumn = reportProps.getProperty("minColumn");
		String maxColumn = reportProps.getProperty("maxColumn");

		// Both lists keep $tableName and $rateTableName as placeholders for the builders to fill
		// per table pair; the Switch category uses the port list, every other case the interface
		// list.
		String interface_Tables = "SnmpInterface si, ManagedObject mo, IpAddress ipa, OpManagerObject ob, $tableName comm,$rateTableName";

		String port_Tables = "PortObject po, ManagedObject mo, SwitchObject so, OpManagerObject ob, $tableName comm,$rateTableName ";

		long startTimeMillis = Long.parseLong(reqProps.getProperty("startTime"));
		long endTimeMillis = Long.parseLong(reqProps.getProperty("endTime"));
		int startTimeHour = Integer.parseInt(reqProps.getProperty("startTimeHour"));
		int endTimeHour = Integer.parseInt(reqProps.getProperty("endTimeHour"));

		// Any dbType that is neither MYSQL nor POSTGRESQL goes to the MSSQL builder; POSTGRESQL
		// passes a null query set, so the private getResultVector returns an empty Vector.
		if (dbType.equals("MYSQL")) {
			queryProps = constructQueryForMYSQL(startTimeHour, endTimeHour, category, userName, bview, range,
					rangeExtreme, tempTableRangeLimit, columnParams, minColumn, maxColumn, interface_Tables,
					port_Tables, startTimeMillis, endTimeMillis);
				return getResultVector(reportProps, queryProps);
		} else if (dbType.equals("POSTGRESQL")) {
			return getResultVector(reportProps, null);
		} else {
			queryProps = constructQueryForMSSQL(startTimeHour, endTimeHour, category, userName, bview, range,
					rangeExtreme, tempTableRangeLimit, columnParams, minColumn, maxColumn, interface_Tables,
					port_Tables, startTimeMillis, endTimeMillis);
			return getResultVector(reportProps, queryProps);
		}
	}

	/**
	 * Escapes a value for use inside a quoted SQL literal.
	 */
	private String escapeSqlValue(String value) {
		// Backslashes are doubled only for MySQL, which reads them as escapes inside string
		// literals; single quotes are doubled for every database, so Core's becomes Core''s.
		String escaped = value;
		if (dbType.equals("MYSQL")) {
			escaped = escaped.replace("\\", "\\\\");
		}
		return escaped.replace("'", "''");
	}

	/**
	 * This method is used to construct the query for getting the result
	 * 
	 * @param category
	 * @param userName
	 * @param bview
	 * @param rangeExtreme
	 * @param tempTableRangeLimit
	 * @param columnParams
	 * @return Properties object that contains the queries used to execute the
	 *         report
	 */
	private Properties constructQueryForMYSQL(int startTimeHour, int endTimeHour, String category, String userName,
			String bview, String range, String rangeExtreme, String tempTableRangeLimit, String columnParams,
			String minColumns, String maxColumns, String interface_Tables, String port_Tables, long startTimeMillis,
			long endTimeMillis) {
		// Each per-table select groups by comm.ID, giving one row per interface or port with its
		// MIN, MAX, SUMM and COUNTT for that table; the outer select regroups by NAME and
		// recomputes the average as sum(SUMM)/sum(COUNTT), so each table weighs by its sample
		// count.
		String categoryQuery = "";
		Timestamp startTime = new OpManagerTimeStamp(startTimeMillis);
		Timestamp endTime = new OpManagerTimeStamp(endTimeMillis);
		String unionSelQuery = null;
		// Keeps only samples whose hour of day lies between the two hours with both ends included,
		// so 9 and 17 keep 09:00 through 17:59.
		String timeWindowQuery = "and hour(comm.COLLECTIONTIME) >= " + startTimeHour + " and hour(comm.COLLECTIONTIME) <= " + endTimeHour + " ";
		// The outer select reads the union through $tempTableName and returns device display name,
		// interface display name, min, max, average, device name and interface name;
		// convertToCustomDatas relies on the average sitting at index 4.
		String intfTempTableSelQuery = "select mo.DISPLAYNAME, temp.DISPNAME, min(MIN) MINTEMP, max(MAX) MAXTEMP, sum(SUMM)/sum(COUNTT) AVGTEMP, mo.NAME, temp.NAME "
				+ "from $tempTableName temp, ManagedObject mo where mo.NAME=temp.DEVICENAME group by temp.NAME order by AVGTEMP " + rangeExtreme + getRangeLimits(range, 1, dbType);

		String portTempTableSelQuery = "select mo.DISPLAYNAME, temp.DISPNAME, min(MIN) MINTEMP, max(MAX) MAXTEMP, sum(SUMM)/sum(COUNTT) AVGTEMP, mo.NAME, temp.NAME "
				+ "from $tempTableName temp, ManagedObject mo where mo.NAME=temp.DEVICENAME  group by temp.NAME order by AVGTEMP " + rangeExtreme + getRangeLimits(range, 1, dbType);

		String tableNames = interface_Tables;
		// The time bounds are spliced in as quoted literals in the timestamps' string form, with
		// the start excluded and the end included.
		String tableJoins = " where si.NAME=mo.NAME AND mo.NAME=ipa.NAME AND ipa.PARENTNODE=ob.NAME and comm.ID=mo.MOID and comm.COLLECTIONTIME=$rateTableName.COLLECTIONTIME and comm.ID=$rateTableName.ID AND comm.COLLECTIONTIME > '" + startTime + "' AND  comm.COLLECTIONTIME <= '" + endTime
				+ "' ";
		String tempTableSelQuery = intfTempTableSelQuery;
		// The trimmed value is assigned back to category, so the later Switch checks see it; a
		// null or blank category selects interfaces and excludes Switch devices.
		if (category != null && !(category = category.trim()).equals("")) {
			if ((category = category.trim()).equals("Switch")) {
				tableNames = port_Tables;
				tableJoins = " where so.NAME=mo.PARENTKEY and po.NAME=mo.NAME and mo.MOID=comm.ID "
						+ "and  so.name=ob.name and ob.CATEGORY='Switch' and comm.ID=mo.MOID and comm.COLLECTIONTIME=$rateTableName.COLLECTIONTIME and comm.ID=$rateTableName.ID " + "and comm.COLLECTIONTIME > '" + startTime
						+ "' AND  comm.COLLECTIONTIME <= '" + endTime + "' ";

				tempTableSelQuery = portTempTableSelQuery;
				categoryQuery = " and ob.category='Switch' ";
			} else {
				categoryQuery = " and ob.category='" + escapeSqlValue(category) + "' ";
			}
		} else {
			categoryQuery = " and ob.category!='Switch' ";
		}

		// A named business view other than All limits rows to members of that GroupTable group;
		// otherwise a non-null userName limits rows to groups in business views mapped to that
		// login, and with neither no group filter is added. The member column is the port's parent
		// key for Switch and the address's parent node otherwise.
		if (bview != null && !bview.equals("") && !bview.equals("All")) {
			tableNames = tableNames + ", GroupTable gt ";
			if (category != null && category.equals("Switch")) {
				tableJoins = tableJoins + " and gt.NAME='" + escapeSqlValue(bview) + "' and gt.MEMBERNAME=mo.PARENTKEY ";
			} else {
				tableJoins = tableJoins + " and gt.NAME='" + escapeSqlValue(bview) + "' and gt.MEMBERNAME=ipa.PARENTNODE ";
			}
		} else {
			if (userName != null) {
				// Add BusinessView Tables
				tableNames = tableNames + ", GroupTable gt, BusinessViewDetails bv, USERTOBUSINESSVIEWMAPPINGS ubv, AaaLogin aaa ";
				tableJoins = tableJoins + " and gt.NAME=bv.GROUPNAME and gt.MEMBERNAME=" + ((category != null && category.equals("Switch")) ? "mo.PARENTKEY" : "ipa.PARENTNODE") + " AND bv.ID=ubv.BV_ID AND ubv.LOGIN_ID=aaa.LOGIN_ID AND aaa.NAME='" + escapeSqlValue(userName) + "' ";
			}
		}

		// Each per-table select is already ordered and cut by its own average; the outer select
		// sorts again because an interface's final average combines all tables.
		if (category != null && category.equals("Switch")) {
			unionSelQuery = "select po.NAME NAME, mo.DISPLAYNAME DISPNAME, min(" + minColumns + ") MIN, max(" + maxColumns + ") MAX, sum(" + columnParams + ") SUMM, count(comm.ID) COUNTT, sum(" + columnParams
					+ ")/count(comm.ID) AVGG, so.NAME DEVICENAME from " + tableNames + tableJoins + timeWindowQuery + categoryQuery + " group by comm.ID order by AVGG " + rangeExtreme + " " + tempTableRangeLimit;
		} else {
			unionSelQuery = "select si.NAME NAME, mo.DISPLAYNAME DISPNAME, min(" + minColumns + ") MIN, max(" + maxColumns + ") MAX, sum(" + columnParams + ") SUMM, count(comm.ID) COUNTT, sum(" + columnParams
					+ ")/count(comm.ID) AVGG, ipa.PARENTNODE DEVICENAME " + "from " + tableNames + tableJoins + timeWindowQuery + categoryQuery + " group by comm.ID order by AVGG " + rangeExtreme + " " + tempTableRangeLimit;
		}

		NmsLogMgr.REPORTS.log("InterfaceUtilizationDataSource Query :" + unionSelQuery, 4);
		// An empty map means no data tables cover the time range, and the empty Properties makes
		// the caller return an empty Vector.
		Map tables = IntfDataTableHandler.getInstance().selectLastingTableForReports(startTimeMillis, endTimeMillis);

		if (tables.isEmpty()) {
			return new Properties();
		}

		List tableNamesList = IntfDataTableHandler.getInstance().getTableList(tables, false);
		List rateTables = IntfDataTableHandler.getInstance().getTableList(tables, true);
		String unionSyntax = "((";
		String unionQuery = "";
		String rateTableName = "";
		Iterator it = rateTables.iterator();
		Iterator iter = tableNamesList.iterator();
		// The data and rate table lists are walked in step, each pair filling one copy of the
		// per-table select, and extra tables in the longer list are ignored; two pairs give ((q1)
		// UNION ALL (q2)).
		while (iter.hasNext() && it.hasNext()) {
			rateTableName = (String) it.next();
			String tableName = (String) iter.next();
			unionQuery += unionSyntax;
			unionQuery += OpManagerUtil.getInstance().findAndReplaceAll(unionSelQuery, "\\$tableName", tableName);
			// Replacing $rateTableName across the whole accumulated string leaves earlier copies
			// unchanged, since their placeholders are already filled.
			unionQuery = OpManagerUtil.getInstance().findAndReplaceAll(unionQuery, "\\$rateTableName", rateTableName);
			unionSyntax = ") UNION ALL (";
		}
		unionQuery += "))";
		unionQuery = OpManagerUtil.getInstance().findAndReplaceAll(tempTableSelQuery, "\\$tempTableName", unionQuery);
		Properties queryProp = new Properties();
		queryProp.setProperty("unionQuery", unionQuery);
		System.out.println(" IntfTopNReports query :: "+unionQuery);
		return queryProp;
	}

	private Properties constructQueryForMSSQL(int startTimeHour, int endTimeHour, String category, String userName,
			String bview, String range, String rangeExtreme, String tempTableRangeLimit, String columnParams,
			String minColumns, String maxColumns, String interface_Tables, String port_Tables, long startTimeMillis,
			long endTimeMillis) {

		// Builds the SQL Server form of the same query: Top N follows select instead of a trailing
		// limit, and every non-aggregated column appears in group by. The aliases differ from the
		// MySQL form, but the outer select returns the same seven columns in the same order.
		String categoryQuery = "";
		Timestamp startTime = new OpManagerTimeStamp(startTimeMillis);
		Timestamp endTime = new OpManagerTimeStamp(endTimeMillis);
		String unionSelQuery = null;
		// DatePart(hour, ...) gives the same inclusive hour-of-day filter that hour() gives in the
		// MySQL form.
		String timeWindowQuery = "and DatePart(hour,comm.COLLECTIONTIME) >= " + startTimeHour + " and DatePart(hour,comm.COLLECTIONTIME) <= " + endTimeHour + " ";
		String selSubQuery = "select " + getRangeLimits(range, 1, dbType)
				+ " mo.DISPLAYNAME DEVICEDISPNAME,temp.INTFDISPNAME, min(MIN) MINTEMP, max(MAX) MAXTEMP, "
				+ "sum(SUMM)/sum(COUNTT) AVGTEMP, mo.NAME DEVICENAME, temp.INTFNAME INTFNAME from $unionQuery temp, "
				+ "ManagedObject mo where mo.NAME=temp.DEVICENAME group by temp.INTFNAME, temp.INTFDISPNAME,mo.NAME, mo.DISPLAYNAME " + "order by AVGTEMP " + rangeExtreme;

		String tableNames = interface_Tables;
		String tableJoins = " where si.NAME=mo.NAME AND mo.NAME=ipa.NAME AND ipa.PARENTNODE=ob.NAME "
				+ "and comm.ID=mo.MOID AND comm.COLLECTIONTIME=$rateTableName.COLLECTIONTIME and comm.ID=$rateTableName.ID and comm.COLLECTIONTIME > '" + startTime + "' AND  comm.COLLECTIONTIME <= '" + endTime + "' ";
		if (category != null && !(category = category.trim()).equals("")) {
			if ((category = category.trim()).equals("Switch")) {
				tableNames = port_Tables;
				tableJoins = " where so.NAME=mo.PARENTKEY and po.NAME=mo.NAME and mo.MOID=comm.ID "
						+ "and  so.name=ob.name and ob.CATEGORY='Switch' and comm.COLLECTIONTIME=$rateTableName.COLLECTIONTIME and comm.ID=$rateTableName.ID " + "and comm.COLLECTIONTIME > '" + startTime
						+ "' AND  comm.COLLECTIONTIME <= '" + endTime + "' ";
				categoryQuery = " and ob.category='Switch' ";
			} else {
				categoryQuery = " and ob.category='" + escapeSqlValue(category) + "' ";
			}
		} else {
			categoryQuery = " and ob.category!='Switch' ";
		}

		if (bview != null && !bview.equals("") && !bview.equals("All")) {
			tableNames = tableNames + ", GroupTable gt ";
			if (category != null && category.equals("Switch")) {
				tableJoins = tableJoins + " and gt.NAME='" + escapeSqlValue(bview) + "' and gt.MEMBERNAME=mo.PARENTKEY ";
			} else {
				tableJoins = tableJoins + " and gt.NAME='" + escapeSqlValue(bview) + "' and gt.MEMBERNAME=ipa.PARENTNODE ";
			}
		} else {
			if (userName != null) {
				// Add BusinessView Tables
				tableNames = tableNames + ", GroupTable gt, BusinessViewDetails bv, USERTOBUSINESSVIEWMAPPINGS ubv, AaaLogin aaa ";
				tableJoins = tableJoins + " and gt.NAME=bv.GROUPNAME and gt.MEMBERNAME=" + ((category != null && category.equals("Switch")) ? "mo.PARENTKEY" : "ipa.PARENTNODE") + " AND bv.ID=ubv.BV_ID AND ubv.LOGIN_ID=aaa.LOGIN_ID AND aaa.NAME='" + escapeSqlValue(userName) + "' ";
			}
		}

		if (category != null && category.equals("Switch")) {
			unionSelQuery = "select " + tempTableRangeLimit + " mo.DISPLAYNAME INTFDISPNAME, mo.NAME INTFNAME, min(" + minColumns + ") MIN, max(" + maxColumns + ") MAX, sum(" + columnParams + ")  SUMM, "
					+ "count(comm.ID) COUNTT, sum(" + columnParams + ")/count(comm.ID) AVGG, so.NAME DEVICENAME from " + tableNames + tableJoins + timeWindowQuery + categoryQuery
					+ " group by mo.NAME, mo.DISPLAYNAME, so.NAME order by AVGG " + rangeExtreme;
		} else {
			unionSelQuery = "select " + tempTableRangeLimit + " mo.DISPLAYNAME INTFDISPNAME, mo.NAME INTFNAME, min(" + minColumns + ") MIN, max(" + maxColumns + ") MAX, sum(" + columnParams + ")  SUMM, "
					+ "count(comm.ID) COUNTT, sum(" + columnParams + ")/count(comm.ID) AVGG, ipa.PARENTNODE DEVICENAME " + "from " + tableNames + tableJoins + timeWindowQuery + categoryQuery
					+ " group by mo.NAME, mo.DISPLAYNAME, ipa.PARENTNODE order by AVGG " + rangeExtreme;
		}
		
		NmsLogMgr.REPORTS.log("InterfaceUtilizationDataSource Query :" + unionSelQuery, 4);
		Map tables = IntfDataTableHandler.getInstance().selectLastingTableForReports(startTimeMillis, endTimeMillis);

		if (tables.isEmpty()) {
			return new Properties();
		}

		List tableNamesList = IntfDataTableHandler.getInstance().getTableList(tables, false);
		List rateTables = IntfDataTableHandler.getInstance().getTableList(tables, true);
		String unionSyntax = "((";
		String unionQuery = "";
		String rateTableName = "";
		Iterator iter = tableNamesList.iterator();
		Iterator it = rateTables.iterator();
		// Same lock-step pairing as the MySQL builder; the finished union replaces $unionQuery in
		// selSubQuery.
		while (iter.hasNext() && it.hasNext()) {
			rateTableName = (String) it.next();
			String tableName = (String) iter.next();
			unionQuery += unionSyntax;
			unionQuery += OpManagerUtil.getInstance().findAndReplaceAll(unionSelQuery, "\\$tableName", tableName);
			unionQuery = OpManagerUtil.getInstance().findAndReplaceAll(unionQuery, "\\$rateTableName", rateTableName);
			unionSyntax = ") UNION ALL (";
		}
		unionQuery += "))";
		unionQuery = OpManagerUtil.getInstance().findAndReplaceAll(selSubQuery, "\\$unionQuery", unionQuery);
		Properties queryProp = new Properties();
		queryProp.setProperty("unionQuery", unionQuery);
		return queryProp;
	}

	/**
	 * This method is used to return the result vector
	 * 
	 * @param reportProps
	 * @param queryProps
	 * @return Vector
	 */
	private Vector getResultVector(Properties reportProps, Properties queryProps) {
		// Thresholds are fixed at 80 for critical and 60 for attention and drive the row colours.
		// Any exception is printed and the Vector is returned as it stands, which can leave it
		// without the heading row.
		Vector vec = new Vector();
		try {
			Properties chartProp = new Properties();
			String criticalValue = "80";
			String attentionValue = "60";
			if (criticalValue != null && attentionValue != null) {
				chartProp.setProperty("CriticalValue", criticalValue);
				chartProp.setProperty("AttentionValue", attentionValue);
			}
			String unit = reportProps.getProperty("unit");

			// A null set comes from PostgreSQL and an empty one from a time range with no data
			// tables; both return an empty Vector without touching the database.
			if (queryProps == null || queryProps.isEmpty()) {
				return vec;
			}

			executeTopNQuery(vec, queryProps);

			// The heading is added after formatting so convertToCustomDatas never parses it, and
			// only when rows exist, so a report with no data stays an empty Vector.
			if (vec.size() > 0) {
				convertToCustomDatas(vec, unit, chartProp);

				Vector columnNames = new Vector();
				columnNames.add("NAME");
				columnNames.add("IFNAME");
				columnNames.add("Min");
				columnNames.add("Max");
				columnNames.add("Avg");
				vec.add(0, columnNames);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return vec;
	}

	/**
	 * This method is used for executing TopN Query for fetching result for
	 * current interface report
	 * 
	 * @param vec
	 * @param queryProps
	 */
	private void executeTopNQuery(Vector vec, Properties queryProps) {
		// Appends one Vector per result row to vec, holding every column as a string in select
		// order. The builders here set only unionQuery, so the create step runs only when the
		// caller's properties carry tempTableCreateQuery. Exceptions are printed and swallowed, so
		// vec keeps any rows read before a failure.
		ResultSet rs = null;
		Connection conn = null;
		PreparedStatement ps = null;
		String tempQuery = "";
		try {

			NmsUtil.relapi.getConnectionPool();
			conn = ConnectionPool.getInstance().getConnection();

			if ((tempQuery = queryProps.getProperty("tempTableCreateQuery")) != null) {
				ps = conn.prepareStatement(tempQuery);
				ps.executeUpdate();
				ps.close();
			}

			ps = conn.prepareStatement(queryProps.getProperty("unionQuery"));
			rs = ps.executeQuery();
			ResultSetMetaData metaData = rs.getMetaData();
			int columnCount = metaData.getColumnCount();

			while (rs.next()) {
				Vector row = new Vector();
				for (int i = 1; i <= columnCount; i++) {
					row.addElement(rs.getString(i));
				}
				vec.addElement(row);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			OpManagerDBUtil.closeResultSetAndStmt(rs, ps);
		}
	}

	/**
	 * This method is used to format the min, max and avg values of the result
	 * rows and append a color code for each row
	 * 
	 * @param dataVect
	 * @param unit
	 * @param chartProp
	 */
	private void convertToCustomDatas(Vector dataVect, String unit, Properties chartProp) {

		// Each row's average is parsed from the raw database string before setValue replaces it
		// with display text. The colour is inserted at index 5, which moves device name and
		// interface name to indexes 6 and 7.
		Enumeration enu = dataVect.elements();
		while (enu.hasMoreElements()) {
			Vector rowVect = (Vector) enu.nextElement();
			if (rowVect != null && rowVect.elementAt(0) != null) {
				Double avg = new Double(rowVect.elementAt(4) + "");
				setValue(rowVect, 2, unit);
				setValue(rowVect, 3, unit);
				setValue(rowVect, 4, unit);

				if (null != chartProp && chartProp.size() > 0) {
					long crit = Long.parseLong(chartProp.getProperty("CriticalValue"));
					long att = Long.parseLong(chartProp.getProperty("AttentionValue"));

					// The average is truncated before comparing: 72.6 gives 72, above 60 but not
					// 80, so yellow; 80.9 gives 80, not above 80, so also yellow; 0.4 gives 0 and
					// white; 85 gives red; 55 gives green.
					long val = avg.longValue();
					if (val == 0) {
						rowVect.add(5, "#FFFFFF");
					} else {
						if (val > crit) {
							rowVect.add(5, "#ff0000");
						} else if (val > att) {
							rowVect.add(5, "#ffff00");
						} else {
							rowVect.add(5, "#00ee00");
						}
					}
				}
			} else {
				// Rows whose first column is null are dropped from the result.
				dataVect.remove(rowVect);
			}

		}

	}

	private void setValue(Vector v, int position, String unit) {
		// Replaces the string at position with display text in place, and a null value stays as it
		// is. Unit bps formats through getFormattedIfSpeed and any other unit through roundOff; a
		// non-numeric value makes parseFloat throw, and unit must be non-null once a value is
		// present.
		String val = (String) v.get(position);
		if (val == null) {
			return;
		}
		v.remove(position);
		float fl = Float.parseFloat(val);
		if (unit.equals("bps")) {
			v.add(position, OpManagerUtil.getInstance().getFormattedIfSpeed(fl) + "");
		} else {
			v.add(position, OpManagerServerUtil.roundOff(fl) + "");
		}
	}

	/**
	 * Returns Range Extreme limits for the query
	 * 
	 * @param range
	 * @return String
	 */
	public static String getRangeExtreme(String range) {
		// Only the text before the first underscore counts. Top_10 gives " desc " and asc_5 or
		// DESC_5 keeps that word padded with spaces. Anything else, including top_10 since the Top
		// check is case-sensitive, gives a single space and the SQL default ascending order. An
		// empty range makes nextToken throw, which is printed, and also gives a single space.
		StringTokenizer rangeFields = new StringTokenizer(range, "_");
		String extreme = " ";
		try {
			extreme = rangeFields.nextToken();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (extreme.equals("Top")) {
			extreme = " desc ";
		} else if (extreme.equalsIgnoreCase("desc") || extreme.equalsIgnoreCase("asc")) {
			extreme = " " + extreme + " ";
		} else {
			extreme = " ";
		}

		return extreme;
	}

	/**
	 * This method is used for getting the range limits
	 * 
	 * @param range
	 * @param rangeSetter
	 * @param dbType
	 * @return String
	 */
	public static String getRangeLimits(String range, int rangeSetter, String dbType) {
		// Multiplies the count after the underscore by rangeSetter: Top_10 with 10 gives limit
		// 0,100 on MYSQL and Top 100 on MSSQL, and with 1 gives limit 0,10 or Top 10. A missing or
		// non-numeric count is printed and 10 is used. Any other dbType gets the first token back,
		// or Top for an empty range.
		StringTokenizer rangeFields = new StringTokenizer(range, "_");
		String cond = "Top";
		int rangeVal = 10;
		try {

			cond = rangeFields.nextToken();

			rangeVal = Integer.parseInt(rangeFields.nextToken());
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (dbType.equals("MYSQL")) {
			cond = "limit 0," + (rangeVal * rangeSetter);
		} else if (dbType.equals("MSSQL")) {
			cond = "Top " + (rangeVal * rangeSetter);
		}

		return cond;
	}

	/**
	 * Drops the named table on the given connection; a null connection does nothing and a failed
	 * drop is printed, not thrown. The name is spliced into the statement as given, and assigning
	 * ps changes only this method's copy of the reference.
	 */
	public void removeTemporaryTable(String tempTableName, Connection conn, PreparedStatement ps) {
		if (conn == null) {
			return;
		}
		String tempQuery = "drop table " + tempTableName;

		try {
			try {
					ps = conn.prepareStatement(tempQuery);
					ps.executeUpdate();
					System.err.println(" Dropped temp table " + tempTableName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {

		}
	}

	public Properties constructNetworkUtilizationQueryForMYSQL(OpManagerTimeStamp startTime, OpManagerTimeStamp endTime, String wanInterfaceIds) {
		// Each per-table select averages, per interface, the inbound and outbound octets scaled by
		// 800000 over DELTATIME times the interface speed. Adding 0.0001 to each speed keeps a
		// zero speed from dividing by zero. It keeps averages above zero and the ten highest, and
		// the outer select averages those per-table averages by NAME, rounds to three places and
		// keeps ten.
		String selectQuery = "select temp.NAME, temp.DISPNAME, ROUND(avg(temp.AVG), 3) AVGTEMP, MOID from $tempTableName temp group by NAME order by AVGTEMP desc LIMIT 0, 10";
		String query = "select si.NAME NAME, mo.DISPLAYNAME DISPNAME, avg((CAST(INOCTETS AS numeric)*800000/(DELTATIME*(IFSPEEDIN+0.0001))) + (CAST(OUTOCTETS AS numeric)*800000/(DELTATIME*(IFSPEEDOUT+0.0001)))) AVG, mo.MOID MOID from SnmpInterface si, "
				+ "ManagedObject mo, $tableName comm where si.NAME=mo.NAME AND comm.ID=mo.MOID AND si.physmedia in (" + wanInterfaceIds + ") AND COLLECTIONTIME > '"
				+ startTime + "' AND  COLLECTIONTIME <= '" + endTime + "' group by comm.ID HAVING AVG>0 order by AVG desc LIMIT 0, 10";
		// Only data tables are used and no rate table is joined; an empty map yields Properties
		// with no mainQuery.
		Map tables = IntfDataTableHandler.getInstance().selectLastingTableForReports(startTime.getTime(), endTime.getTime());
		if (tables.isEmpty()) {
			
			return new Properties();
		}
		List tableNamesList = IntfDataTableHandler.getInstance().getTableList(tables, false);
		String unionQuery = "((";
		String mainQuery = "";
		String tableName = "";
		Iterator iter = tableNamesList.iterator();
		// Each table adds one copy of the per-table select, so three tables give ((q1) UNION ALL
		// (q2) UNION ALL (q3)).
		while (iter.hasNext()) {
			tableName = (String) iter.next();
			mainQuery += unionQuery;
			mainQuery += OpManagerUtil.getInstance().findAndReplaceAll(query, "\\$tableName", tableName);
			unionQuery = ") UNION ALL (";
		}
		mainQuery += "))";
		mainQuery = OpManagerUtil.getInstance().findAndReplaceAll(selectQuery, "\\$tempTableName", mainQuery);
		Properties queryProp = new Properties();
		queryProp.setProperty("mainQuery", mainQuery);
		return queryProp;
	}
	
	public Properties constructNetworkUtilizationQueryForMSSQL(OpManagerTimeStamp startTime, OpManagerTimeStamp endTime, String wanInterfaceIds) {
		// The outer select averages as sum(SUMM)/sum(COUNTT), which weighs tables by sample count.
		// An interface averaging 40 over 100 samples in one table and 10 over 1 sample in another
		// gets (4000+10)/101, about 39.7, here, but 25 from the MySQL form. Rows with SUMM 0 are
		// dropped before grouping, and names come from ManagedObject through MOID.
		String selectQuery = "select top 10 mo.NAME, mo.DISPLAYNAME, (sum(SUMM)/sum(COUNTT)) AVGG, mo.MOID from $unionQuery temp, ManagedObject mo where mo.MOID=temp.MOID and SUMM <> 0 group by mo.NAME, mo.DISPLAYNAME, mo.MOID order by AVGG desc";
		// Each per-table select keeps the ten interfaces with the largest sums, not the largest
		// averages.
		String query = "select top 10 sum((CAST(INOCTETS AS numeric)*800000/(DELTATIME*(IFSPEEDIN+0.0001))) + (CAST(OUTOCTETS AS numeric)*800000/(DELTATIME*(IFSPEEDOUT+0.0001)))) as SUMM, count(comm.ID) COUNTT, "
				+ "mo.MOID MOID from SnmpInterface si, ManagedObject mo, $tableName comm where si.NAME=mo.NAME AND comm.ID=mo.MOID AND si.physmedia in (" + wanInterfaceIds + ") AND COLLECTIONTIME > '"
				+ startTime + "' AND  COLLECTIONTIME <= '" + endTime + "' group by comm.ID, mo.MOID order by SUMM desc";
		Map tables = IntfDataTableHandler.getInstance().selectLastingTableForReports(startTime.getTime(), endTime.getTime());
		if (tables.isEmpty()) {
			return new Properties();
		}
		List tableNamesList = IntfDataTableHandler.getInstance().getTableList(tables, false);
		String unionQuery = "((";
		String mainQuery = "";
		String tableName = "";
		Iterator iter = tableNamesList.iterator();
		while (iter.hasNext()) {
			tableName = (String) iter.next();
			mainQuery += unionQuery;
			mainQuery += OpManagerUtil.getInstance().findAndReplaceAll(query, "\\$tableName", tableName);
			unionQuery = ") UNION ALL (";
		}
		mainQuery += "))";
		mainQuery = OpManagerUtil.getInstance().findAndReplaceAll(selectQuery, "\\$unionQuery", mainQuery);
		Properties queryProp = new Properties();
		queryProp.setProperty("mainQuery", mainQuery);
		return queryProp;
	}

}
