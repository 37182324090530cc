/*
 * Builds a storage-usage forecast table. For each poll whose policy name ends with the requested
 * graph name, it shows the latest used value and the predicted times for 80, 90 and 100 percent.
 * generateReport gets a union query from getQueryStringForCurVal that picks each poll's newest
 * sample across the hourly or daily archive tables. getUsageData runs that query, then builds a
 * second union query through getQueryString for every sample of those polls, and fits one linear
 * regression per poll. stmtValues and stmtTypes are filled in the same order as the ? placeholders
 * are appended, and both queries use them in turn.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sourceforge.openforecast.DataPoint;
import net.sourceforge.openforecast.DataSet;
import net.sourceforge.openforecast.Observation;
import net.sourceforge.openforecast.models.MultipleLinearRegressionModel;

public class StorageForecastReport implements ReportDataSource {
	/**
	 * Six headers that line up with row columns 1 to 6: display name, name, current value, then
	 * the 80, 90 and 100 threshold cells; row column 0, the agent, has no header.
	 */
	private String[] localisedColumnNames = { NmsUtil.GetString("dashboard.desc.opstor"),
			NmsUtil.GetString("webclient.reports.tags.monitorname"), NmsUtil.GetString("webclient.widget.usedpercen"),
			NmsUtil.GetString("webclient.reports.diskforecast.eighty"),
			NmsUtil.GetString("webclient.reports.diskforecast.ninety"),
			NmsUtil.GetString("webclient.reports.diskforecast.hundred") };

	@Override
	public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) {
		return true;
	}

	@Override
	public ReportResponse generateReport(ReportParams params) throws DataNotFoundException {
		ReportResponse toRet = new ReportResponse();
		ArrayList stmtValues = new ArrayList();
		ArrayList<Integer> stmtTypes = new ArrayList();

		String queryString = this.getQueryStringForCurVal(params, stmtValues, stmtTypes);
		OpManagerLogger.printLog(4, "StorageForecastReport:: qry: " + queryString);

		// getUsageData catches its own exceptions and returns whatever rows it finished, which may
		// be none.
		toRet.reportData = this.getUsageData(queryString, params, stmtValues, stmtTypes);

		if (toRet.reportData != null) {
			HashMap addnlMap = new HashMap();
			ArrayList skipCol = new ArrayList();
			// Column 0 (the agent) is hidden in the data only; the header array's first entry
			// lines up with column 1, the display name, so no header is skipped.
			skipCol.add(new Integer(0));
			addnlMap.put("SKIPCOLUMNS", skipCol);
			ArrayList skipHeaders = new ArrayList();
			addnlMap.put("SKIPHEADERS", skipHeaders);
			toRet.additionalRespData = addnlMap;
		}
		toRet.pageDef = "StorageForecast";
		toRet.headers = new ArrayList(Arrays.asList(this.localisedColumnNames));
		return toRet;
	}

	/**
	 * Logs and returns null when a category, business view or logical group is requested, and also
	 * when no hourly or daily archive table covers the period; generateReport passes that null
	 * query on to getUsageData.
	 */
	public String getQueryStringForCurVal(ReportParams params, ArrayList stmtValues, ArrayList stmtTypes)
			throws DataNotFoundException {
		if (params.category != null) {
			OpManagerLogger.printLog(1, "StorageForecastReport:: category parameter is not supported for this report");
			return null;
		}

		if (params.bview != null) {
			OpManagerLogger.printLog(1, "StorageForecastReport:: bview parameter is not supported for this report");
			return null;
		}
		if (params.logicalGroupId != 0L) {
			OpManagerLogger.printLog(1,
					"StorageForecastReport:: logicalGroup parameter is not supported for this report");
			return null;
		}
		long startTime = params.time.startTime;
		long endTime = params.time.endTime;
		String pdName = (String) params.addnlParams.get("graphName");
		// A time-window span over 3888000000 ms (45 days) is refused: an error message is set on
		// the request and DataNotFoundException stops the report.
		if (params.time.timeWindow && endTime - startTime > 3888000000L) {
			params.request.setAttribute("errorMessage", NmsUtil.GetString("webclient.reports.tags.changePeriod"));
			throw new DataNotFoundException();
		}

		List<String> statsTables = ReportUtil.getInstance().getStatsTables(pdName);

		List tableList = new ArrayList();
		// Only an hourly or daily choice from getStatsTable fills tableList; any other table name
		// leaves it empty.
		String tableName = ReportUtil.getInstance().getStatsTable(startTime, endTime, params.time.timeWindow);
		boolean isDailyTable = tableName.startsWith("STATSDATA_DAILY");
		boolean isHourlyTable = tableName.startsWith("STATSDATA_HOURLY");

		if (isDailyTable) {
			statsTables = ReportUtil.getInstance().changeStatsTableForStorage(statsTables, "_DAILY");
			tableList = ReportUtil.getInstance().getArchiveTableList(statsTables, startTime, endTime);
		}
		else if (isHourlyTable) {
			statsTables = ReportUtil.getInstance().changeStatsTableForStorage(statsTables, "_HOURLY");
			tableList = ReportUtil.getInstance().getArchiveTableList(statsTables, startTime, endTime);
		}

		if (tableList.isEmpty()) {
			return null;
		}

		OpManagerLogger.printLog(4, "StorageForecastReport:: Table list:: " + tableList);
		// Each archive table adds one parenthesised subquery: the first follows an opening bracket
		// and the rest follow UNION ALL. For tables A and B this gives SELECT * FROM ((A-sub)
		// UNION ALL (B-sub)) as temp, then the ORDER BY.
		StringBuilder queryBuf = new StringBuilder("SELECT * FROM ");
		Iterator it = tableList.iterator();
		if (it.hasNext()) {
			tableName = (String) it.next();
			queryBuf.append(" (");
			queryBuf.append(this.getSubQueryForCurVal(params, tableName, pdName, stmtValues, stmtTypes));
		}

		while (it.hasNext()) {
			queryBuf.append(" UNION ALL ");
			tableName = (String) it.next();
			queryBuf.append(this.getSubQueryForCurVal(params, tableName, pdName, stmtValues, stmtTypes));
		}
		queryBuf.append(") as temp");
		queryBuf.append(this.getOrderBy(params));
		return queryBuf.toString();
	}

	/**
	 * The inner LASTTIME query finds each poll's newest TTIME in one table. The join back to the
	 * same table then fetches the value stored at that time, giving columns AGENT, DISPLAYNAME,
	 * Name, val, LastPolled, POLLID.
	 */
	private StringBuffer getSubQueryForCurVal(ReportParams params, String tableName, String pdName,
			ArrayList stmtValues, ArrayList stmtTypes) {
		StringBuffer queryBuf = new StringBuffer(
				"(SELECT LASTTIME.AGENT,DISPLAYNAME,LASTTIME.Name,st.val,LastPolled,st.POLLID FROM ");
		queryBuf.append(
				"(SELECT MAX(TTIME) AS LastPolled,POLLID,PolledData.AGENT,PolledData.NAME,DISPLAYNAME FROM ");
		queryBuf.append(tableName);
		queryBuf.append(
				" AS statsD INNER JOIN PolledData ON statsD.POLLID=PolledData.ID AND PolledData.POLICYNAME like ?");
		// The LIKE pattern is '%' plus the graph name, so it matches any policy name ending with
		// that name. Its value is added first, so it binds before the view-filter and site values,
		// in placeholder order.
		stmtValues.add("%" + pdName);
		stmtTypes.add(ReportUtil.STRING);
		queryBuf.append(" INNER JOIN ManagedObject AS mo ON PolledData.PARENTOBJ=mo.NAME ");
		if (params.userName != null) {
			queryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME", params.userName,
					stmtValues, stmtTypes));
		}

		queryBuf.append(" WHERE ");
		queryBuf.append(ReportUtil.getTimeBlock(params));
		// The site filter binds customerId as a LONG after the policy pattern.
		if (params.customerId != null) {
			queryBuf.append(" and mo.SITEID = ?");
			stmtValues.add(params.customerId);
			stmtTypes.add(ReportUtil.LONG);
		}

		queryBuf.append(" GROUP BY POLLID,PolledData.NAME,PolledData.AGENT,DISPLAYNAME");
		queryBuf.append(") AS LASTTIME");
		queryBuf.append(" INNER JOIN ");
		queryBuf.append(tableName);
		queryBuf.append(" st ON LASTTIME.POLLID=st.POLLID AND LASTTIME.LastPolled=st.TTIME)");
		return queryBuf;
	}

	/**
	 * Returns one row per poll: agent, display name, name and current value, then one cell each
	 * for the 80, 90 and 100 percent thresholds. Every exception is printed and swallowed, so the
	 * result holds only the rows finished before a failure.
	 */
	public List getUsageData(String query, ReportParams params, ArrayList stmtValues, ArrayList stmtTypes) {
		LinkedList<Integer> list = new LinkedList();
		PreparedStatement ps = null;
		PreparedStatement prepstat = null;
		ResultSet rs = null;
		ResultSet rs1 = null;

		List dataList = new ArrayList();
		try {
			ps = NmsUtil.relapi.getPreparedStatement(query);
			ReportUtil.addPreparedStatementValues(ps, stmtValues, stmtTypes);
			OpManagerLogger.printLog(4, "StorageForecastReport:: Query1: " + ps.toString());
			rs = ps.executeQuery();
			DataPoint dp = null;
			DataSet observedData = null;
			HashMap<String, DataSet> pollKeys = new LinkedHashMap();
			HashMap<String, List> dataMap = new HashMap();

			// The map is keyed by POLLID, so if a poll appears in several archive tables, the row
			// read last replaces the earlier ones. Only columns 1 to 4 are kept.
			while (rs.next()) {
				List row = new ArrayList();
				String pollId = rs.getString(6);
				observedData = new DataSet();
				for (int i = 1; i < 5; i++) {
					row.add(rs.getString(i));
				}
				dataMap.put(pollId, row);
			}

			Set set = dataMap.keySet();
			// Set.toString gives text like [12, 15]; stripping the brackets leaves 12, 15, which
			// getSubQuery puts inside POLLID IN (...). With no polls the string is empty and the
			// IN filter is left out.
			String pollIds = set.toString();
			pollIds = pollIds.replace("[", "");
			pollIds = pollIds.replace("]", "");
			// The lists still hold the first query's bindings; they are cleared so the second
			// query's placeholders bind from the start.
			stmtValues.clear();
			stmtTypes.clear();
			String queryString = this.getQueryString(params, pollIds, stmtValues, stmtTypes);
			prepstat = NmsUtil.relapi.getPreparedStatement(queryString);
			ReportUtil.addPreparedStatementValues(prepstat, stmtValues, stmtTypes);
			OpManagerLogger.printLog(4, "StorageForecastReport:: Query2: " + prepstat.toString());
			rs1 = prepstat.executeQuery();
			// In the second query, column 4 is val and column 5 is TTIME. The sample time becomes
			// the observed value and the usage value the independent x, so the model maps a usage
			// level to a time. pollKeys keeps insertion order, so output rows follow each poll's
			// first appearance in the ORDER BY result.
			while (rs1.next()) {
				String pollId = rs1.getString(6);
				if (!pollKeys.containsKey(pollId)) {
					observedData = new DataSet();
				}
				else {
					observedData = pollKeys.get(pollId);
				}
				dp = new Observation(rs1.getDouble(5));
				dp.setIndependentValue("x", rs1.getInt(4));
				observedData.add(dp);
				pollKeys.put(pollId, observedData);
			}

			Iterator it = pollKeys.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry dataSets = (Map.Entry) it.next();
				observedData = (DataSet) dataSets.getValue();
				List row = dataMap.get(dataSets.getKey());
				// The current value is truncated to int, e.g. 89.7 becomes 89, so only the 80
				// threshold counts as reached here.
				int curVal = (int) Double.parseDouble(row.get(3).toString());
				// list is empty on entry, since it is cleared after every poll, so these three
				// calls give [80, 90, 100].
				list.addFirst(Integer.valueOf(80));
				list.add(Integer.valueOf(90));
				list.addLast(Integer.valueOf(100));
				// Each threshold already met gets an already-reached cell and is removed. A value
				// of 100 clears the list; 90 to 99 removes 80 and 90, leaving [100]; 80 to 89
				// removes 80, leaving [90, 100]. A value like 105 takes the last branch, and its
				// 90 and 100 cells still print as reached below because 105 is not below them.
				if (curVal >= 80) {
					if (curVal == 100) {
						row.add(NmsUtil.GetString("webclient.reports.alreadyreached"));
						row.add(NmsUtil.GetString("webclient.reports.alreadyreached"));
						row.add(NmsUtil.GetString("webclient.reports.alreadyreached"));
						list.clear();
					}
					else if (curVal >= 90 && curVal < 100) {
						row.add(NmsUtil.GetString("webclient.reports.alreadyreached"));
						row.add(NmsUtil.GetString("webclient.reports.alreadyreached"));
						list.removeFirst();
						list.remove(0);
					}
					else {
						row.add(NmsUtil.GetString("webclient.reports.alreadyreached"));
						list.removeFirst();
					}
				}
				Iterator iterator = list.iterator();

				// Regress poll time on usage value to forecast when each remaining threshold is reached
				MultipleLinearRegressionModel forecaster = new MultipleLinearRegressionModel(
						new String[] { "x" });
				forecaster.init(observedData);
				while (iterator.hasNext()) {
					int i = (Integer) iterator.next();
					DataPoint dpt = new Observation(0.0);
					dpt.setIndependentValue("x", i);
					// The forecast at x equal to the threshold is a predicted TTIME. A NaN gives
					// the na text. If the raw current value is below the threshold, a predicted
					// time before now gives the data-shrinking text and a later time is formatted
					// as a date; otherwise the cell shows reached.
					Double forecastedValue = forecaster.forecast(dpt);
					row.add(forecastedValue.isNaN() ? NmsUtil.GetString("webclient.reports.diskforecast.na")
							: ((Double.parseDouble(row.get(3) + "") < i) ? ((forecastedValue
									.doubleValue() < System.currentTimeMillis())
											? NmsUtil.GetString("webclient.reports.diskforecast.datashrinking")
											: ReportUtil.getInstance().formatDefaultTime(
													new Date(Math.round(forecastedValue.doubleValue()))))
									: NmsUtil.GetString("webclient.reports.alreadyreached")));
				}

				dataList.add(row);
				// Clearing here makes the next poll's threshold list start empty.
				list.clear();
			}
		}
		catch (Exception exc) {
			exc.printStackTrace();
		}
		finally {
			// Close failures are ignored, so they cannot replace the returned list.
			try {
				if (rs != null) {
					rs.close();
				}
				if (rs1 != null) {
					rs1.close();
				}
			}
			catch (Exception exc) {
			}
		}
		return dataList;
	}

	/**
	 * Builds the all-samples union query for the polls found earlier. It repeats the 45-day check
	 * and table choice, but throws DataNotFoundException instead of returning null when no table
	 * applies; getUsageData catches that and returns an empty list.
	 */
	private String getQueryString(ReportParams params, String pollIds, ArrayList stmtValues, ArrayList stmtTypes)
			throws DataNotFoundException {
		long startTime = params.time.startTime;
		long endTime = params.time.endTime;

		String pdName = (String) params.addnlParams.get("graphName");
		if (params.time.timeWindow && endTime - startTime > 3888000000L) {
			params.request.setAttribute("errorMessage", NmsUtil.GetString("webclient.reports.tags.changePeriod"));
			throw new DataNotFoundException();
		}

		List<String> statsTables = ReportUtil.getInstance().getStatsTables(pdName);

		List tableList = new ArrayList();
		String tableName = ReportUtil.getInstance().getStatsTable(startTime, endTime, params.time.timeWindow);
		boolean isDailyTable = tableName.startsWith("STATSDATA_DAILY");
		boolean isHourlyTable = tableName.startsWith("STATSDATA_HOURLY");

		if (isDailyTable) {
			statsTables = ReportUtil.getInstance().changeStatsTableForStorage(statsTables, "_DAILY");
			tableList = ReportUtil.getInstance().getArchiveTableList(statsTables, startTime, endTime);
		}
		else if (isHourlyTable) {
			statsTables = ReportUtil.getInstance().changeStatsTableForStorage(statsTables, "_HOURLY");
			tableList = ReportUtil.getInstance().getArchiveTableList(statsTables, startTime, endTime);
		}

		if (tableList.isEmpty()) {
			throw new DataNotFoundException();
		}
		StringBuilder queryBuf = new StringBuilder("SELECT * from (");
		
		Iterator it = tableList.iterator();
		if (it.hasNext()) {
			tableName = (String) it.next();
			queryBuf.append(this.getSubQuery(params, tableName, pollIds, pdName, stmtValues, stmtTypes));
		}

		while (it.hasNext()) {
			queryBuf.append(" UNION ALL ");
			tableName = (String) it.next();
			queryBuf.append(this.getSubQuery(params, tableName, pollIds, pdName, stmtValues, stmtTypes));
		}
		queryBuf.append(") AS temp ");
		queryBuf.append(this.getOrderBy(params));
		return queryBuf.toString();
	}

	/**
	 * range.type 1 sorts by value descending, 2 ascending, and any other type by display name.
	 * This orders the outer union of both queries, so it sets the report's row order.
	 */
	private String getOrderBy(ReportParams params) {
		switch (params.range.type) {
			case 1:
				return " order by val DESC ";
			case 2:
				return " order by val ";
			default:
				return " order by DISPLAYNAME";
		}
	}

	/**
	 * Returns every sample of matching polls in one table, as DISPLAYNAME, AGENT, Name, val,
	 * TTIME, POLLID; getUsageData reads these columns by position. Placeholders bind in this
	 * order: policy pattern, view filter, site.
	 */
	private StringBuffer getSubQuery(ReportParams params, String tableName, String pollIds, String pdName,
			ArrayList stmtValues, ArrayList stmtTypes) {
		StringBuffer queryBuf = new StringBuffer();

		queryBuf.append(" SELECT DISPLAYNAME,PolledData.AGENT,PolledData.Name,val,TTIME,POLLID FROM ");
		queryBuf.append(tableName);
		queryBuf.append(
				" AS statsD INNER JOIN PolledData ON statsD.POLLID=PolledData.ID AND PolledData.POLICYNAME like ?");
		stmtValues.add("%" + pdName);
		stmtTypes.add(ReportUtil.STRING);
		queryBuf.append(" INNER JOIN ManagedObject AS mo ON PolledData.PARENTOBJ=mo.NAME ");
		if (params.userName != null) {
			queryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME", params.userName,
					stmtValues, stmtTypes));
		}

		queryBuf.append(" WHERE ");
		queryBuf.append(ReportUtil.getTimeBlock(params));
		if (params.customerId != null) {
			queryBuf.append(" and mo.SITEID = ?");
			stmtValues.add(params.customerId);
			stmtTypes.add(ReportUtil.LONG);
		}

		// The poll ID list is written into the SQL text, not bound, so it adds nothing to
		// stmtValues.
		if (pollIds != null && pollIds.length() != 0) {
			queryBuf.append(" AND POLLID IN (");
			queryBuf.append(pollIds);
			queryBuf.append(")");
		}
		return queryBuf;
	}
}
