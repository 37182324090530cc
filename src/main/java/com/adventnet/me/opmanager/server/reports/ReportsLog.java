/*
 * Builds the paged report of schedule log entries for a time range. generateReport calls getData,
 * which first runs a count query over every ReportLog table the range spans, then a paged select
 * over the same union, ordered by collection time. Both queries use the same per-table SELECT,
 * joined with ScheduleReports and LogType, narrowed by the optional time-window block and combined
 * with UNION ALL. The count travels as element 0 of the list and is moved into the additional
 * response data under RECORDS. getData may rewrite FROM_INDEX and viewLength in the shared
 * parameter map before getQuery reads them.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReportsLog implements ReportDataSource {

	/**
	 * Maps column label to column width; the LinkedHashMap keeps insertion order, so labels stay
	 * in the same order as the fields of each row.
	 */
	Map headers=null;
	String dbType=PureServerUtils.getDatabaseName();

	public ReportsLog() {
		headers = new LinkedHashMap();
		headers.put(NmsUtil.GetString("webclient.reports.tags.schedulename"),"25%");
		headers.put(NmsUtil.GetString("webclient.common.widgets.message"),"40%");
		headers.put(NmsUtil.GetString("webclient.common.widgets.type"),"15%");
		headers.put(NmsUtil.GetString("webclient.reports.tags.logtime"),"20%");
		headers.put("","10%");
	}

	/**
	 * getData always returns a list whose first element is the count string, so the list is never
	 * null here and get(0) always exists. Removing it leaves only row lists as reportData, and the
	 * count reaches the page as RECORDS.
	 */
	public ReportResponse generateReport(ReportParams params) {
		ReportResponse toRet = new ReportResponse();
		List repData = getData(params);
		toRet.reportData = repData;
		toRet.pageDef = "logPage";
		toRet.headers = headers;
		if (repData != null) {
			Map addnlMap = new HashMap();
			addnlMap.put("RECORDS", repData.get(0));
			repData.remove(0);
			toRet.additionalRespData = addnlMap;
		}
		return toRet;
	}

	/**
	 * Nothing is copied; the method reports success for any arguments.
	 */
	public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) {
		return true;
	}

	/**
	 * Returns the total as a string followed by one list per row: schedule name, message, type,
	 * formatted collection time and raw Timestamp. If the query fails, the list holds only the
	 * count.
	 */
	private List getData(ReportParams params) {
		List reportData = new ArrayList();
		List dataList = null;
		ResultSet rs = null;
		long totalCnt = getTotalCount(params);
		System.out.println("tot cnt:" + totalCnt);
		String viewAs = (String) params.parameterMap.get("viewAs");
		// When viewAs is present the page covers the whole result: start 1 and length equal to the
		// total, e.g. a total of 230 yields rows 1 to 230 in one page.
		if (viewAs != null) {
			params.parameterMap.put("FROM_INDEX", "1");
			params.parameterMap.put("viewLength", totalCnt + "");
		}
		reportData.add(totalCnt + "");

		try {
			rs = getQuery(params);
			while (rs.next()) {
				dataList = new ArrayList();
				reportData.add(dataList);
				// Columns 1 to 3 are copied as they are; column 4 is added twice, formatted for
				// display and as the raw Timestamp.
				for (int i = 1; i < 4; i++) {
					dataList.add(rs.getObject(i));
				}
				dataList.add(ReportUtil.getInstance().formatDefaultTime(rs.getTimestamp(4)));
				dataList.add(rs.getTimestamp(4));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					closeResult(rs);
				}
			} catch (Exception e) {
			}
		}
		return reportData;
	}

	/**
	 * Builds one SELECT per ReportLog table that covers the time range, joined with UNION ALL,
	 * then wraps it for paging. FROM_INDEX defaults to 1 and viewLength to 50. The statement stays
	 * open after return; the caller closes it together with the ResultSet. The connection is the
	 * pool's, not closed through the statement.
	 */
	private ResultSet getQuery(ReportParams params) throws DataNotFoundException {

		StringBuffer timeWindowBlock = ReportUtil.getTimeWindowBlock(params, "COLLECTIONTIME", dbType);
		System.out.println("params map:" + params.parameterMap);
		String viewLength = (String) params.parameterMap.get("viewLength");
		String dbType = PureServerUtils.getDatabaseName();
		System.out.println("view lennnnnnnn:" + viewLength);

		String startIndex = (String) params.parameterMap.get("FROM_INDEX");
		String endIndex = (String) params.parameterMap.get("TO_INDEX");
		System.out.println("start indexxxxxxxxxxx:" + startIndex);
		String endLimit = "";
		if (startIndex == null) {
			startIndex = "1";
		}
		if (viewLength == null) {
			viewLength = "50";
		}
		// stInd is 1-based. MySQL and PostgreSQL turn it into a 0-based offset with --stInd, e.g.
		// FROM_INDEX 51 gives offset 50.
		int stInd = Integer.parseInt(startIndex);

		// Asks DynamicTableHandler which ReportLog tables cover the range; an empty list raises
		// DataNotFoundException, which getData catches, so the report then holds only the count.
		List tableList = DynamicTableHandler.getInstance().getTables("ReportLog", params.time.startTime, params.time.endTime);
		if (tableList.isEmpty()) {
			throw new DataNotFoundException();
		}
		System.out.println(" tableList in getQuery " + tableList);
		StringBuffer queryBuf = new StringBuffer();

		Iterator it = tableList.iterator();

		// Only the first table gets a bare SELECT; every further table is prefixed with UNION ALL,
		// which keeps rows that repeat across tables.
		if (it.hasNext()) {
			queryBuf.append("select SCHEDULENAME,LOGMESSAGE,LogType.TYPE,COLLECTIONTIME from ");
			queryBuf.append(((String) it.next()));
			queryBuf.append(" AS ReportLog INNER JOIN ScheduleReports ON ReportLog.SCHEDULEID=ScheduleReports.SCHEDULEID INNER JOIN LogType ON ReportLog.TYPE=LogType.ID WHERE ReportLog.COLLECTIONTIME BETWEEN '");
			queryBuf.append(new OpManagerTimeStamp(params.time.startTime));
			queryBuf.append("' AND '");
			queryBuf.append(new OpManagerTimeStamp(params.time.endTime));
			queryBuf.append("'");
			if (timeWindowBlock.length() > 0) {
				queryBuf.append(" AND " + timeWindowBlock);
			}

		}

		while (it.hasNext()) {
			queryBuf.append(" UNION ALL ");
			queryBuf.append("select SCHEDULENAME,LOGMESSAGE,LogType.TYPE,COLLECTIONTIME from ");
			queryBuf.append(((String) it.next()));
			queryBuf.append(" AS ReportLog INNER JOIN ScheduleReports ON ReportLog.SCHEDULEID=ScheduleReports.SCHEDULEID INNER JOIN LogType ON ReportLog.TYPE=LogType.ID WHERE ReportLog.COLLECTIONTIME BETWEEN '");
			queryBuf.append(new OpManagerTimeStamp(params.time.startTime));
			queryBuf.append("' AND '");
			queryBuf.append(new OpManagerTimeStamp(params.time.endTime));
			queryBuf.append("'");
			if (timeWindowBlock.length() > 0) {
				queryBuf.append(" AND " + timeWindowBlock);
			}

		}

		PreparedStatement ps = null;
		NmsUtil.relapi.getConnectionPool();
		Connection con = ConnectionPool.getInstance().getConnection();
		ResultSet rs = null;
		String qry = null;
		try {
			// only a numeric page size may reach the SQL text
			viewLength = Long.toString(Long.parseLong(viewLength));

			if (dbType.equals("MYSQL")) {
				qry = "select * from ( " + queryBuf.toString() + " ) as temp order by COLLECTIONTIME limit " + (--stInd) + "," + viewLength;
			} else if (dbType.equals("POSTGRESQL")) {
				qry = "select * from ( " + queryBuf.toString() + " ) as temp order by COLLECTIONTIME limit " + viewLength + " offset " + (--stInd);
			} else if (dbType.equals("MSSQL")) {

				// With TO_INDEX, MSSQL pages by nesting TOP. For FROM_INDEX 51, TO_INDEX 100 and
				// viewLength 50, diff is 49, which differs from 50, so limit is 50. The inner
				// query takes the newest 100 rows. The middle one keeps the oldest 50 of those,
				// which are rows 51 to 100 counted from the newest. The outer query re-sorts them
				// newest first.
				if (endIndex != null) {
					int diff = (Integer.parseInt(endIndex) - stInd);
					String limit = (diff != Integer.parseInt(viewLength)) ? (Integer.toString(diff + 1)) : viewLength;
					qry = "select * from (select Top " + limit + " * from ( select Top " + endIndex + " * from ( " + queryBuf.toString()
							+ " ) as temp ORDER BY  COLLECTIONTIME DESC ) as table1  ORDER BY COLLECTIONTIME ) as table2 ORDER BY COLLECTIONTIME DESC ";
				} else {
					// Without TO_INDEX, MSSQL returns the newest viewLength rows in descending
					// order, and FROM_INDEX plays no part.
					qry = "select Top " + viewLength + "* from ( " + queryBuf.toString() + " ) as temp order by COLLECTIONTIME DESC ";
				}
			}
			ps = con.prepareStatement(qry);
			rs = ps.executeQuery();
		} catch (Exception e) {
			System.out.println("Exception while executing perfmon log qry:" + e);
			e.printStackTrace();
			try { if (ps != null) ps.close(); } catch (Exception e2) { }
			try { if (con != null) con.close(); } catch (Exception e2) { }
		}
		System.out.println(" queryBuf.toString() in ReportsLog " + qry);
		return rs;
	}

	/**
	 * count(*) yields a single row, so the loop reads one value. Any failure, including an empty
	 * table list, leaves the count at 0.
	 */
	private long getTotalCount(ReportParams params) {
		long cnt = 0;
		ResultSet rs = null;
		try {
			rs = getCountQuery(params);
			while (rs.next()) {
				cnt = rs.getLong(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					closeResult(rs);
				}
			} catch (Exception e) {
			}
		}
		return cnt;
	}

	/**
	 * The statement is fetched before the result set is closed, because JDBC may refuse
	 * getStatement on a closed result set. Each close has its own try so that a failure in one
	 * does not skip the other.
	 */
	private void closeResult(ResultSet rs) {
		Statement st = null;
		try {
			st = rs.getStatement();
		} catch (Exception e) {
		}
		try { rs.close(); } catch (Exception e) { }
		try { if (st != null) st.close(); } catch (Exception e) { }
	}

	/**
	 * Builds the same union as getQuery but wraps it only in count(*), with no ordering or paging,
	 * so the total does not depend on the requested page.
	 */
	private ResultSet getCountQuery(ReportParams params) throws DataNotFoundException {
		StringBuffer timeWindowBlock = ReportUtil.getTimeWindowBlock(params, "COLLECTIONTIME", dbType);
		List tableList = DynamicTableHandler.getInstance().getTables("ReportLog", params.time.startTime, params.time.endTime);
		if (tableList.isEmpty()) {
			throw new DataNotFoundException();
		}
		StringBuffer queryBuf = new StringBuffer();

		Iterator it = tableList.iterator();
		if (it.hasNext()) {
			queryBuf.append("select SCHEDULENAME,LOGMESSAGE,LogType.TYPE,COLLECTIONTIME from ");
			queryBuf.append(((String) it.next()));
			queryBuf.append(" AS ReportLog INNER JOIN ScheduleReports ON ReportLog.SCHEDULEID=ScheduleReports.SCHEDULEID INNER JOIN LogType ON ReportLog.TYPE=LogType.ID WHERE ReportLog.COLLECTIONTIME BETWEEN '");
			queryBuf.append(new OpManagerTimeStamp(params.time.startTime));
			queryBuf.append("' AND '");
			queryBuf.append(new OpManagerTimeStamp(params.time.endTime));
			queryBuf.append("'");
			if (timeWindowBlock.length() > 0) {
				queryBuf.append(" AND " + timeWindowBlock);
			}
		}
		while (it.hasNext()) {
			queryBuf.append(" UNION ALL ");
			queryBuf.append("select SCHEDULENAME,LOGMESSAGE,LogType.TYPE,COLLECTIONTIME from ");
			queryBuf.append(((String) it.next()));
			queryBuf.append(" AS ReportLog INNER JOIN ScheduleReports ON ReportLog.SCHEDULEID=ScheduleReports.SCHEDULEID INNER JOIN LogType ON ReportLog.TYPE=LogType.ID WHERE ReportLog.COLLECTIONTIME BETWEEN '");
			queryBuf.append(new OpManagerTimeStamp(params.time.startTime));
			queryBuf.append("' AND '");
			queryBuf.append(new OpManagerTimeStamp(params.time.endTime));
			queryBuf.append("'");
			if (timeWindowBlock.length() > 0) {
				queryBuf.append(" AND " + timeWindowBlock);
			}
		}

		PreparedStatement ps = null;
		NmsUtil.relapi.getConnectionPool();
		Connection con = ConnectionPool.getInstance().getConnection();
		ResultSet rs = null;
		String qry = null;
		try {
			// The derived table needs the alias temp for MySQL and PostgreSQL to accept a subquery
			// in FROM.
			qry = "select count(*) from ( " + queryBuf.toString() + " ) as temp";
			ps = con.prepareStatement(qry);
			rs = ps.executeQuery();

		} catch (Exception e) {
			System.out.println("Exception while executing perfmon log qry:" + e);
			e.printStackTrace();
			try { if (ps != null) ps.close(); } catch (Exception e2) { }
			try { if (con != null) con.close(); } catch (Exception e2) { }
		}
		System.out.println(" queryBuf.toString() in ReportsLog " + qry);
		return rs;
	}
}
