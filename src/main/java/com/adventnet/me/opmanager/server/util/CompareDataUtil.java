/*
 * Runs SQL queries to compare result sets from a probe and a central database, and counts rows
 * across fixed lists of tables. queryProbe and queryCentral each load the rows of a prepared query
 * into their own instance map, keyed by the primary-key columns, with a "column" entry for the
 * upper-cased header and an "error" entry on failure. compareProbeMissmatch and getCompareDetails
 * then diff two such maps. getCountCompareDetails builds a sorted map of table name to row count
 * using the pooled connection. A new instance starts with both maps empty, and entries from
 * earlier calls stay in them.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CompareDataUtil {

	/**
	 * Filled by queryProbe with rows keyed by their concatenated primary-key values; the keys
	 * "column" and "error" hold the header list and any error message.
	 */
	Map<String, ArrayList> mapProbe = new HashMap<String, ArrayList>();
	/**
	 * Same layout as mapProbe, filled by queryCentral.
	 */
	Map<String, ArrayList> mapCentral = new HashMap<String, ArrayList>();

	/**
	 * Tables whose rows are compared one by one; getDataCompareTables exposes them as a fixed-size
	 * list backed by this array.
	 */
	private final String[] dataTables = {"ManagedObject", "TopoObject", "OPMNetwork",
			"Node", "SnmpNode", "IpAddress", "SnmpInterface",
			"Alert", "OpManagerObject", "PolledData",
			"ProcessStatus", "filemonitorstatus", "NTServices"
	};
	/**
	 * Tables that getCountCompareDetails counts directly with SELECT COUNT(*).
	 */
	private final String[] countTables = {"ManagedObject", "TopoObject", "OpManagerObject", "OPMNetwork",
			"Node", "SnmpNode", "SnmpInterface",
			"IpAddress", "PolledData", "MANAGEDOBJECTID",
			"AvailabilityElementID", "Alert", "MapSymbol",
			"MapDB", "ProcessDetails", "NTServices",
			"InetService", "UrlObject", "filemonitors",
			"foldermonitors"
	};
	/**
	 * Name prefixes rather than exact tables: every existing table whose name starts with one of
	 * them is counted, and the counts are summed under the prefix.
	 */
	private final String[] metaTables = {"Statsdata_Hourly", "Statsdata_Daily", "StatsdataSumDaily",
			"StatsdataSumHourly", "IFHCHourlySum", "IFHCHourlyRate",
			"ElementAvailabilityHourly", "ElementAvailabilityDaily", "ProcessStatisticsHourly",
			"ProcessStatisticsDaily"
	};



	public CompareDataUtil() {
	}

	public List getDataCompareTables() {
		return Arrays.asList(dataTables);
	}

	public List getCountDefTables() {
		return Arrays.asList(countTables);
	}

	public List getCountMetaTables() {
		return Arrays.asList(metaTables);
	}

	/**
	 * Stores each row as a list of string column values, keyed by its leading columns. With
	 * numPrimaryKey 1 the key is column 1, with 3 it is columns 1 to 3 joined, and with any other
	 * value it is columns 1 and 2 joined. For example, row ("5","eth0","x") with numPrimaryKey 2
	 * is stored under "5eth0". The statement is closed on exit whether or not the query succeeds.
	 */
	public Map queryProbe(PreparedStatement stmt, int numPrimaryKey) {
		try {
			ResultSet result = null;
			try {
				ArrayList head = new ArrayList();
				result = stmt.executeQuery();
				ResultSetMetaData rsmd = result.getMetaData();
				int col = rsmd.getColumnCount();
				String key = "";
				for (int i = 1; i <= col; i++) {
					// Upper-cased so that headers from different databases compare equal whatever
					// case each reports.
					head.add(rsmd.getColumnName(i).toUpperCase());
				}
				mapProbe.put("column", head);
				while (result.next()) {
					ArrayList al = new ArrayList();
					if (numPrimaryKey == 1) {
						key = result.getString(1);
					} else if (numPrimaryKey == 3) {
						key = result.getString(1) + result.getString(2) + result.getString(3);
					} else {
						key = result.getString(1) + result.getString(2);
					}
					for (int i = 1; i <= col; i++) {
						al.add(result.getString(i));
					}
					// A later row with the same key replaces the earlier one.
					mapProbe.put(key, al);
				}
			} catch (SQLException e) {
				ArrayList err = new ArrayList();
				err.add(NmsUtil.GetString("Error occurred while executing query in probe"));
				mapProbe.put("error", err);
				e.printStackTrace();
			} finally {
				if (result != null) {
					try {
						result.close();
					} catch (Exception e) {
					}
				}
				if (stmt != null) {
					try {
						stmt.close();
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
			ArrayList err = new ArrayList();
			err.add(e.getMessage());
			mapProbe.put("error", err);
			e.printStackTrace();
		}
		return mapProbe;
	}

	/**
	 * Mirror of queryProbe that fills mapCentral with its own error text, giving the second map
	 * for the diff methods.
	 */
	public Map queryCentral(PreparedStatement stmt, int numPrimaryKey) {
		try {
			ResultSet result = null;
			try {
				ArrayList head = new ArrayList();
				result = stmt.executeQuery();
				ResultSetMetaData rsmd = result.getMetaData();
				int col = rsmd.getColumnCount();
				String key = "";
				for (int i = 1; i <= col; i++) {
					head.add(rsmd.getColumnName(i).toUpperCase());
				}
				mapCentral.put("column", head);
				while (result.next()) {
					ArrayList al = new ArrayList();

					if (numPrimaryKey == 1) {
						key = result.getString(1);
					} else if (numPrimaryKey == 3) {
						key = result.getString(1) + result.getString(2) + result.getString(3);
					} else {
						key = result.getString(1) + result.getString(2);
					}
					for (int i = 1; i <= col; i++) {
						al.add(result.getString(i));
					}
					mapCentral.put(key, al);
				}
			} catch (SQLException e) {
				e.printStackTrace();
				ArrayList err = new ArrayList();
				err.add(NmsUtil.GetString("Error occurred while executing query in central"));
				mapCentral.put("error", err);
			} finally {
				if (result != null) {
					try {
						result.close();
					} catch (Exception e) {
					}
				}
				if (stmt != null) {
					try {
						stmt.close();
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
			ArrayList err = new ArrayList();
			err.add(e.getMessage());
			mapCentral.put("error", err);
			e.printStackTrace();
		}
		return mapCentral;
	}

	/**
	 * Returns column 1 of the first row as a long, as from SELECT COUNT(*), using a new statement
	 * on the pooled connection. Any failure is printed and yields 0, so an unreadable table looks
	 * the same as an empty one.
	 */
	public long exeQuery(String query) {
		long count = 0l;
		try {
			Statement stmt = null;
			ResultSet rs = null;
			try {
				stmt = ConnectionPool.getInstance().getConnection().createStatement();
				rs = stmt.executeQuery(query);
				if (rs.next()) {
					count = rs.getLong(1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (Exception e) {
					}
				}
				if (stmt != null) {
					try {
						stmt.close();
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * Collects column 1 of every row, the table names returned by a catalog query. On failure it
	 * returns whatever was read so far, possibly an empty list.
	 */
	public ArrayList getMetaTables(String query) {
		ArrayList tables = new ArrayList();
		try {
			Statement stmt = null;
			ResultSet rs = null;
			try {
				stmt = ConnectionPool.getInstance().getConnection().createStatement();
				rs = stmt.executeQuery(query);
				while (rs.next()) {

					tables.add(rs.getString(1));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (Exception e) {
					}
				}
				if (stmt != null) {
					try {
						stmt.close();
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tables;
	}

	/**
	 * For each probe key also present in mapCentral whose row lists differ, appends the central
	 * row and then the probe row, so the result alternates central/probe pairs. List equality
	 * compares element by element, so one differing column marks the row. The "column" and "error"
	 * keys are compared like rows.
	 */
	public List compareProbeMissmatch(Map<String, ArrayList> mapProbe, Map<String, ArrayList> mapCentral) {

		ArrayList mismatchList = new ArrayList();
		ArrayList misrow = new ArrayList();
		Iterator itr1 = mapProbe.entrySet().iterator();
		while (itr1.hasNext()) {
			Map.Entry m1 = (Map.Entry) itr1.next();
			if (mapCentral.containsKey(m1.getKey())) {
				if (!mapCentral.get(m1.getKey().toString()).equals(m1.getValue())) {
					mismatchList.add(mapCentral.get(m1.getKey()));
					mismatchList.add(m1.getValue());
				}
			} else {
				misrow.add(m1.getValue());
			}
		}
		return mismatchList;
	}

	/**
	 * Returns the values of map1 whose key is absent from map2; calling it with the maps swapped
	 * gives the rows missing on the other side.
	 */
	public List getCompareDetails(Map<String, ArrayList> map1, Map<String, ArrayList> map2) {
		ArrayList misrow = new ArrayList();
		Iterator itr1 = map1.entrySet().iterator();
		while (itr1.hasNext()) {
			Map.Entry m1 = (Map.Entry) itr1.next();
			if (!map2.containsKey(m1.getKey())) {
				misrow.add(m1.getValue());
			}
		}
		return misrow;

	}

	/**
	 * Values are mixed: meta prefixes map to a summed Long, or to "-" when no table matches. Fixed
	 * tables map to decimal strings.
	 */
	public Map getCountCompareDetails() {
		String dbType = PureServerUtils.getDatabaseName();
		List tableList = getCountDefTables();
		List metaList = getCountMetaTables();
		Map countMap = new TreeMap();

		Iterator itr = metaList.iterator();
		while (itr.hasNext()) {
			String metaName = (String) itr.next();
			String metaQuery = "";
			// The catalog query depends on the database: INFORMATION_SCHEMA on MSSQL,
			// case-insensitive ilike in the public schema on PostgreSQL, and SHOW TABLES for
			// anything else. The trailing % makes each query a prefix match.
			if (dbType.equals("MSSQL")) {
				metaQuery = "SELECT TABLE_NAME	FROM INFORMATION_SCHEMA.TABLES where TABLE_NAME LIKE '" + metaName + "%'";
			} else if (dbType.equalsIgnoreCase("postgresql")) {
				metaQuery = "SELECT table_name FROM information_schema.tables WHERE table_schema='public' and table_name ilike '" + metaName + "%'";
			} else {
				metaQuery = "SHOW TABLES LIKE '" + metaName + "%'";
			}
			ArrayList metaTablesProbe = getMetaTables(metaQuery);
			if (metaTablesProbe.isEmpty()) {
				countMap.put(metaName, "-");
			} else {
				Iterator itr1 = metaTablesProbe.iterator();
				long count = 0l;
				while (itr1.hasNext()) {
					String tableName = (String) itr1.next();
					String query = "SELECT COUNT(*) FROM " + tableName;
					// The entry is rewritten after each table, so it ends up holding the total;
					// for example, tables of 10 and 5 rows give 15.
					count = count + exeQuery(query);
					countMap.put(metaName, count);
				}
			}
		}
		Iterator it1 = tableList.iterator();
		while (it1.hasNext()) {
			String tableName = (String) it1.next();
			String queryProbe = "SELECT COUNT(*) FROM " + tableName;
			// A failed count is stored as "0".
			String countProbe = Long.toString(exeQuery(queryProbe));
			countMap.put(tableName, countProbe);
		}
		return countMap;
	}

}
