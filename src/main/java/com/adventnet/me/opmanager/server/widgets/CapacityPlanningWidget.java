/*
 * Builds capacity-planning rows for virtual machines, for both a dashboard widget and a report.
 * Each path averages one polled metric per agent across the daily stats tables in the time range
 * (getQuery, then getDeviceVsVal). doPlanning then loads a CapacityPlanningTemplate row and a
 * per-device configured value, and calculate turns each average into a recommendation message.
 * Idle-VM widgets take another path: a CPU query filtered by a HAVING threshold, then a network
 * query limited to the matching agents, merged in processIdleData. The edit handlers write the
 * AddnlReportParams keys that generateWidget later reads, then evict the widget from the report
 * cache. The prepared-statement value lists are passed in and filled in place, so their order must
 * match the placeholders in the built SQL.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.reports.ReportDataSource;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.OpmanagerReportCache;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Generates widget data based on the graphName and the type given by the user.
 * This widget specifically deals with boundary and scale related logic for planning i.e finding Over or Under allocated boxes.
 * This widget and the report use the same query.
 *
 */
public class CapacityPlanningWidget extends com.adventnet.me.opmanager.server.widgets.DefaultWidgetDataSource implements ReportDataSource {

	/**
	 * Returns an empty response in the standard edition. Otherwise it turns the stored additional
	 * parameters into range settings, serves a cached response when there is one, and builds a new
	 * response whose rows come from getData. The tables that getData reads are registered with the
	 * cache, tied to this widget.
	 */
	@Override
	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
		if (NmsUtil.isOPMStandardEdition) {
			return new WidgetResponse();
		} else {
			if (params.addnlParams != null) {
				String range = (String) params.addnlParams.get("range");
				String magnitude = (String) params.addnlParams.get("magnitude");
				// "top" maps to range type 1 and "bottom" to 2; any other value, null included,
				// maps to 0. getQuery and getOrderBy read these codes to choose TOP or LIMIT
				// clauses. magnitude defaults to 10 rows when absent.
				params.range.type = "top".equals(range) ? 1 : "bottom".equals(range) ? 2 : 0;
				params.range.showOnly = (magnitude != null ? Integer.parseInt(magnitude) : 10);
			}
			final OpmanagerReportCache reportCache = OpmanagerReportCache.getInstance();
			// The cache is keyed by report ID and user name. A hit is returned as stored, so it
			// does not reflect the range values just set above.
			final WidgetResponse cachedRep = (WidgetResponse) reportCache.getObject(params.reportID, params.userName);
			if (cachedRep != null) {
				return cachedRep;
			}
			final com.adventnet.me.opmanager.server.widgets.WidgetResponse toRet = new com.adventnet.me.opmanager.server.widgets.WidgetResponse();
			final List<String> tableNames = new ArrayList<String>();
			if (params.addnlParams != null) {
				// The stored headers value is split on "," only, so every entry after the first
				// keeps the space that follows the comma in values such as those written by
				// setTypeInDO.
				toRet.headers = new ArrayList<String>((Arrays.asList(params.addnlParams.get("headers").toString().split(","))));
				toRet.reportData = getData(params, (String) params.addnlParams.get("graphName"), (String) params.addnlParams.get("type"), tableNames);
			}
			toRet.forward = "vmCapacityPlanning";
			// tableNames holds the daily tables that getData read. Registering them links the
			// cached response to those tables.
			OpManagerUtil.getInstance().addWidgetIDAssociatedWithTable(reportCache, toRet, tableNames, params);
			return toRet;
		}
	}

	/**
	 * Overload for the report path, which has no table list to fill.
	 */
	private List getIdleVMData(final ReportParams params) throws DataNotFoundException {
		return getIdleVMData(params, null);
	}

	/**
	 * Finds VMs whose average CPU stays below cpuIdleMaxValue and pairs each with its average
	 * network usage. The first query's HAVING clause selects the idle agents. Their names then
	 * become the IN filter of a second query on the network policy. A DataNotFoundException is
	 * rethrown; any other exception is printed and the method returns null.
	 */
	private List getIdleVMData(final ReportParams params, final List<String> tableNames) throws DataNotFoundException {
		try {
			final List tablesList = DynamicTableHandler.getInstance().getTables("STATSDATA_DAILY", params.time.startTime,
					params.time.endTime);
			if (tableNames != null && tablesList != null && !(tablesList.isEmpty())) {
				tableNames.addAll(tablesList);
			}
			// With no cpuIdleMaxValue parameter the threshold is 2, so only agents averaging below
			// 2 are kept.
			int cpuIdleMaxValue = 2;
			String virtualType = null;
			if (params.addnlParams != null) {
				cpuIdleMaxValue = (params.addnlParams.get("cpuIdleMaxValue") != null
						? Integer.parseInt(params.addnlParams.get("cpuIdleMaxValue").toString())
						: 2);
				virtualType = ((String) params.addnlParams.get("virtualType"));

			}
			String policyName = "VMware-vmCPUUtilization";
			String vwPolicyName = "VMware-vmNetUsageAverage";
			// Only the exact second virtual-type string switches both policies; null or any other
			// value keeps the default pair.
			if (virtualType != null && virtualType.equals("HyperV")) {
				policyName = "HyperV-vmCPUUtilization";
				vwPolicyName = "HyperV-vmNetUsageAverage";
			}
			ArrayList psStmtValues = new ArrayList(5);
			ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>(5);
			// Passing cpuIdleMaxValue as maxVal makes getQuery add "having avg(VAL) < ?" and
			// append the threshold as the last bound value.
			String query = getQuery(tablesList, params, policyName, cpuIdleMaxValue, null, psStmtValues, psStmtValTypes);
			Map<String, Properties> cpuData = getDeviceVsVal(query, psStmtValues, psStmtValTypes);
			Map<String, Properties> nwData = null;
			// When no agent is idle, nwData stays null. processIdleData never reads it in that
			// case, because its loop runs over the empty cpuData and then throws
			// DataNotFoundException.
			if (!cpuData.isEmpty()) {
				// getQuery appends to these lists, so they are cleared first; otherwise the CPU
				// query's values would be bound to the network query.
				psStmtValues.clear();
				psStmtValTypes.clear();
				ArrayList moNamepsStmtValues = new ArrayList(10);
				ArrayList<Integer> moNamepsStmtValTypes = new ArrayList<Integer>(10);
				// The agent-name values go in separate lists so that getQuery can append them
				// inside each per-table sub-select, right after the user filter values. They are
				// then repeated for every UNION ALL branch along with the rest.
				final String nwQuery = getQuery(tablesList, params, vwPolicyName, -1,
						getCPUCriteriaForPreparedStmt(cpuData.keySet().toArray(new String[cpuData.size()]),
								moNamepsStmtValues, moNamepsStmtValTypes),
						psStmtValues, psStmtValTypes, moNamepsStmtValues, moNamepsStmtValTypes);
				nwData = getDeviceVsVal(nwQuery, psStmtValues, psStmtValTypes);
			}
			return processIdleData(cpuData, nwData);
		} catch (DataNotFoundException ex) {
			throw new DataNotFoundException();
		} catch (Exception ex) {
			ex.printStackTrace();
			return (null);
		}
	}

	/**
	 * Joins the two maps on agent name. Each row holds display name, agent name, IP address, CPU
	 * average and network average, in that order. Agents with no network result are dropped. If no
	 * row is left, it throws DataNotFoundException.
	 */
	private List processIdleData(final Map<String, Properties> cpuData, final Map<String, Properties> nwData) throws DataNotFoundException {
		final List<List> toRet = new ArrayList<List>();
		for (final Map.Entry<String, Properties> entry : cpuData.entrySet()) {
			final String deviceName = entry.getKey();
			if (nwData.get(deviceName) == null) {
				continue;
			}
			final Properties cpuPrp = entry.getValue();
			final String displayName = cpuPrp.getProperty("displayName");
			final String ipAddress = cpuPrp.getProperty("ipAddress");
			final String cpuVal = cpuPrp.getProperty("val");
			final Properties nwPrp = nwData.get(deviceName);
			// The empty-string default only applies if the network properties lack a val key;
			// getDeviceVsVal always sets one.
			final String nwVal = nwPrp.getProperty("val", "");
			final List valVec = new ArrayList<String>(4);
			valVec.add(displayName);
			valVec.add(deviceName);
			valVec.add(ipAddress);
			valVec.add(cpuVal);
			valVec.add(nwVal);
			toRet.add(valVec);
		}
		if (toRet.isEmpty()) {
			throw new DataNotFoundException();
		}
		return toRet;
	}

	/**
	 * Widget path for one metric. Idle-VM widgets are sent to getIdleVMData; every other widget
	 * averages policyName with no HAVING filter and hands the map to doPlanning with the template
	 * type.
	 */
	private List getData(final WidgetParams params, final String policyName, final String type, final List<String> tableNames) throws DataNotFoundException {
		// idle VMs are handled separately
		if (params.widgetName.contains("idleVms")) {
			return getIdleVMData(params, tableNames);
		}
		final Map<String, Properties> displayNameMap = new HashMap<String, Properties>();
		try {
			final List tablesList = DynamicTableHandler.getInstance().getTables("STATSDATA_DAILY", params.time.startTime,
					params.time.endTime);
			// Unlike the idle path, this adds to tableNames without a null check, so callers must
			// pass a list.
			if (tablesList != null && !(tablesList.isEmpty())) {
				tableNames.addAll(tablesList);
			}
			ArrayList psStmtValues = new ArrayList(5);
			ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>(5);
			// A maxVal of -1 tells getQuery to leave out the HAVING clause.
			final String query = getQuery(tablesList, params, policyName, -1, null, psStmtValues, psStmtValTypes);
			final Map<String, Properties> data = getDeviceVsVal(query, psStmtValues, psStmtValTypes);
			return doPlanning(data, policyName, type);
		} catch (Exception x) {
			x.printStackTrace();
		}
		return null;
	}

	/**
	 * Looks up the template row by GRAPHNAME and TYPE (case-insensitive criteria) and runs its
	 * DBQUERY, with one bound placeholder per agent, to get each device's configured value. It
	 * then hands everything to calculate. Empty data throws before any SQL is built, so no empty
	 * IN list is produced. If no template row matches or the query fails, the exception is printed
	 * and null is returned.
	 */
	private List doPlanning(final Map<String, Properties> data, final String graphName, final String type) throws DataNotFoundException {
		if (data.isEmpty()) {
			throw new DataNotFoundException();
		}
		PreparedStatement stmt = null;
		try {
			final DataObject dObj = DataAccess.get("CapacityPlanningTemplate",
					new Criteria(new Column("CapacityPlanningTemplate", "GRAPHNAME"), (Object) graphName, QueryConstants.EQUAL, true)
							.and(new Criteria(new Column("CapacityPlanningTemplate", "TYPE"), (Object) type, QueryConstants.EQUAL, true)));
			final Row cpRow = dObj.getRow("CapacityPlanningTemplate");
			final String dbQuery = (String) cpRow.get("DBQUERY");
			final String[] deviceNames = data.keySet().toArray(new String[data.size()]);
			final String agentCriteria = getCriteriaForPreparedStmt(deviceNames);
			// DBQUERY must contain the marker #deviceNames where the placeholder list goes. For
			// three agents it becomes "?,?,?".
			final String query = dbQuery.replaceAll("#deviceNames", agentCriteria);
			stmt = ConnectionPool.getInstance().getPreparedStatement(query);
			// Placeholders are 1-based, and the agents are bound in the same array order used to
			// build the marker text.
			for (int i = 0; i < deviceNames.length; i++) {
				stmt.setString(i + 1, deviceNames[i]);
			}
			OpManagerLogger.printLog(4,
					"capacityplanning::data : " + data + " \ngraphName: " + graphName + " type : \n" + type + "\nquery:" + stmt.toString());
			// getDefaultValues closes stmt, so it must not be reused after this call.
			final Map<String, Long> defaultValMap = getDefaultValues(stmt);
			return calculate(data, defaultValMap, cpRow, graphName);
		} catch (Exception x) {
			x.printStackTrace();
		}
		return null;
	}

	/**
	 * For each agent, compares the truncated average with the template's bounds and keeps only the
	 * rows that the template type calls out. For CPU graphs the recommendation is a count; for
	 * other graphs it is a size in MB, shown in GB when it is an exact multiple of 1024. A failure
	 * on one entry is printed and skips only that agent.
	 */
	private List<List> calculate(final Map<String, Properties> data, final Map<String, Long> defaultValMap, final Row cpRow, final String graphName) {
		final List<List> toRet = new ArrayList<List>();
		for (final Map.Entry<String, Properties> entry : data.entrySet()) {
			try {
				final String deviceName = entry.getKey();
				final Properties prp = entry.getValue();
				// Fractional averages are truncated, not rounded: "37.8" becomes 37.
				Long valInPercent = (long) (Double.parseDouble(prp.getProperty("val")));
				// An agent missing from defaultValMap yields null here, and the arithmetic below
				// then throws; the per-entry catch drops that agent.
				final Long configVal = defaultValMap.get(deviceName);
				final String normalCondition = (String) cpRow.get("BOUNDARY");
				final String message = (String) cpRow.get("MESSAGE");
				final String type = (String) cpRow.get("TYPE");
				final int scale = (Integer) cpRow.get("SCALE");
				// BOUNDARY is expected as "LowerBound=30,UpperBound=70". A value with no comma
				// throws on index 1 and the agent is dropped. split never returns null, so the 30
				// and 70 defaults are always replaced.
				final String[] conditionArr = normalCondition.split(",");
				int lowerBound = 30, upperBound = 70;
				if (conditionArr != null) {
					final String lowerBoundStr = conditionArr[0];
					final String upperBoundStr = conditionArr[1];
					lowerBound = Integer.parseInt(lowerBoundStr.replace("LowerBound=", "").trim());
					upperBound = Integer.parseInt(upperBoundStr.replace("UpperBound=", "").trim());
				}
				boolean skip = false;
				boolean cpuGraph = graphName.toLowerCase().contains("cpu");
				// Values strictly between the bounds are skipped first. With bounds 30 and 70, an
				// UNDER_ALLOCATION template also skips values below 30, keeping 30 and anything at
				// or above 70. OVER_ALLOCATION also skips values above 70, keeping 70 and anything
				// at or below 30. Any other type keeps everything outside the open range.
				skip = (valInPercent > lowerBound && valInPercent < upperBound);
				skip = skip ? skip
						: (type.equalsIgnoreCase("UNDER_ALLOCATION")) ? (valInPercent < lowerBound)
								: (type.equalsIgnoreCase("OVER_ALLOCATION")) ? (valInPercent > upperBound)
										: false;
				OpManagerLogger.printLog(4, "capacityplanning::calculate :valInPercent:" + valInPercent + "\n cpRow:" + cpRow + "\n skip: " + skip);
				if (skip) {
					continue;
				}
				String remedyMsg = "";
				if (cpuGraph) {
					// UNDER_ALLOCATION multiplies the current value: scale 2 and 4 CPUs gives 8.
					// Otherwise integer division runs first: scale 4, 25% and 4 CPUs gives
					// (100/100)*4 = 4, while scale 2, 20% and 4 CPUs gives (40/100)*4 = 0.
					long recommendedVal = (type.equalsIgnoreCase("UNDER_ALLOCATION")) ? (scale * configVal)
							: ((scale * valInPercent) / 100 * configVal);
					// A zero result, as in the 20% case above, is raised to 1.
					recommendedVal = (recommendedVal < 1) ? 1 : recommendedVal;// should not be zero
					// When the recommendation equals the current value, no change is suggested and
					// the agent is left out.
					if (configVal == recommendedVal) {
						continue;
					}
					remedyMsg = message.replaceAll("#recommendedVal", recommendedVal + "");
					remedyMsg = remedyMsg.replaceAll("#actualValue", configVal + "");
				} else {
					// Memory example: 25% of 4096 MB gives actualVal 1024 and div 4.
					// OVER_ALLOCATION with scale 1 computes 4096/4 = 1024, which roundOff turns
					// into 2048. Math.max keeps div from dividing by zero when actualVal is 0.
					final long actualVal = (valInPercent * configVal) / 100;
					final long div = configVal / Math.max(actualVal, 1);
					final long recommendedVal = (type.equalsIgnoreCase("UNDER_ALLOCATION")) ? (scale * configVal)
							: (roundOff((configVal / div) * scale));
					if (configVal == recommendedVal) {
						continue;
					}
					// 8192 is shown as "8GB", while 1536 is not a multiple of 1024 and stays
					// "1536MB".
					final String recom_msg_with_unit = recommendedVal >= 1024 && recommendedVal % 1024 == 0 ? recommendedVal / 1024 + "GB"
							: recommendedVal + "MB";
					final String actual_msg_with_unit = configVal >= 1024 && configVal % 1024 == 0 ? configVal / 1024 + "GB" : configVal + "MB";
					remedyMsg = message.replaceAll("#recommendedVal", recom_msg_with_unit);
					remedyMsg = remedyMsg.replaceAll("#actualValue", actual_msg_with_unit);
				}
				// Row layout: display name, agent name, IP address, truncated percentage as a
				// Long, and message. generateReport skips column index 1 for display.
				final List planMap = new ArrayList<String>(5);
				final String displayName = prp.getProperty("displayName");
				final String ipAddress = prp.getProperty("ipAddress");
				planMap.add(displayName);
				planMap.add(deviceName);
				planMap.add(ipAddress);
				planMap.add(valInPercent);
				planMap.add(remedyMsg);
				toRet.add(planMap);
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
		return toRet;
	}

	/**
	 * Rounds a size in MB up to a step. 3000 gives (2+1)*1024 = 3072; 700 gives 1024; 300 gives
	 * 512; 100 gives 256. At 1024 and above it always adds a whole 1024, so 2048 becomes 3072.
	 */
	private long roundOff(final long val) {
		long toRet, x;
		toRet = ((x = val / 1024) >= 1) ? ((x + 1) * 1024)
				: ((val / 512) >= 1) ? ((x = 1024))
						: ((val / 256) >= 1) ? ((x = 512)) : (x = 256);
		return toRet;
	}

	/**
	 * Expects column 1 to hold the configured value and column 2 the agent name. A repeated agent
	 * keeps its last value. On failure the rows read so far are returned, and both the result set
	 * and the statement are closed.
	 */
	private Map<String, Long> getDefaultValues(final PreparedStatement stmt) {
		final Map<String, Long> toRet = new HashMap<String, Long>();
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			while (rs.next()) {
				final Long val = rs.getLong(1);
				final String agentName = rs.getString(2);
				toRet.put(agentName, val);
			}
		} catch (final Exception x) {
			x.printStackTrace();
		} finally {
			OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
		}
		return toRet;
	}

	/**
	 * Builds a quoted, comma-separated literal list, such as 'a','b', with the trailing comma
	 * removed.
	 */
	private String getCriteria(final String[] agents) {
		final StringBuilder buff = new StringBuilder();
		for (final String agent : agents) {
			buff.append("'").append(agent).append("',");
		}
		return (buff.toString().replaceAll(",$", ""));
	}

	/**
	 * Returns one "?" per agent joined by commas: three agents give "?,?,?", and an empty array
	 * gives "".
	 */
	private String getCriteriaForPreparedStmt(final String[] agents) {
		final StringBuilder buff = new StringBuilder();
		for (final String agent : agents) {
			buff.append("?,");
		}
		return (buff.toString().replaceAll(",$", ""));
	}

	/**
	 * Same placeholder text as above, but also appends each name as a STRING value, in array
	 * order, so the bound values follow the placeholders.
	 */
	private String getCPUCriteriaForPreparedStmt(final String[] cpus, final ArrayList psStmtValues, final ArrayList<Integer> psStmtValTypes) {
		final StringBuilder buff = new StringBuilder();
		for (final String cpu : cpus) {
			buff.append("?,");
			psStmtValues.add(cpu);// No I18N
			psStmtValTypes.add(ReportUtil.STRING);
		}
		return (buff.toString().replaceAll(",$", ""));
	}

	/**
	 * Overload for queries with no extra agent-name values to bind.
	 */
	private String getQuery(final List tablesList, final ReportParams params, final String policyName, final int maxVal, final String moNames,
			final ArrayList psStmtValues, final ArrayList<Integer> psStmtValTypes) {
		return getQuery(tablesList, params, policyName, maxVal, moNames, psStmtValues, psStmtValTypes, null, null);
	}

	/**
	 * Builds one sub-select per daily stats table, joins them with UNION ALL, and averages the
	 * result again per agent. The order in which placeholders are added must match the order in
	 * which values are appended to psStmtValues: policy, then business view, then the user filter,
	 * then moNames, then customerId, repeated per table, then maxVal for the outer query. tablesList
	 * must hold at least one table, because
	 * the first table is read without a check.
	 */
	private String getQuery(final List tablesList, final ReportParams params, final String policyName, final int maxVal, final String moNames,
			final ArrayList psStmtValues, final ArrayList<Integer> psStmtValTypes, final ArrayList moNamepsStmtValues, final ArrayList<Integer> moNamepsStmtValTypes) {
		// Only the three dialect names handled below produce a select prefix; any other name
		// leaves both prefixes empty.
		String dbType = PureServerUtils.getDatabaseName();
		final String timeBlock = ReportUtil.getTimeBlock(params);
		final OpManagerUtil opmUtil = OpManagerUtil.getInstance();
		String selPrefix = "";
		boolean isIncludeOrderBy = false;
		final StringBuilder selQueryBuf = new StringBuilder();
		final Iterator it = tablesList.iterator();
		final String tableName = (String) it.next();
		final String bview = params.bview;
		final String userName = params.userName;
		final String bvBlock = " INNER JOIN GroupTable as GT ON mo.NAME=GT.MEMBERNAME AND GT.NAME=?";
		final Long customerId = params.customerId;
		if (dbType.equals("MYSQL") || dbType.equals("POSTGRESQL")) {
			selPrefix = "select DISPLAYNAME,PolledData.AGENT, avg(VAL)";
		} else if (dbType.equals("MSSQL")) {
			String topStr = "";
			// With a range set, each per-table sub-select on this dialect is capped at ten times
			// the final row count and ordered. For showOnly 10 that is Top 100 per table, then Top
			// 10 in the outer query.
			if (params.range.type != 0 && params.range.showOnly > 0) {
				topStr = "Top " + (params.range.showOnly * 10);
				isIncludeOrderBy = true;
			}
			selPrefix = "select " + topStr + " DISPLAYNAME,PolledData.AGENT, avg(VAL)";
		}
		// $tableName is a literal marker replaced per table below. The metric itself is bound as a
		// LIKE pattern.
		selQueryBuf.append("(").append(selPrefix).append(" as val ,IPADDRESS,NUMERICTYPE from $tableName as statsD");
		// With a business view, the member join binds the view name right after the policy name,
		// which gives two values instead of one.
		if (bview != null && !(bview.equals(""))) {
			selQueryBuf.append(
					" INNER JOIN PolledData ON statsD.POLLID=PolledData.ID AND PolledData.POLICYNAME like ").append("?")
					.append(" INNER JOIN ManagedObject as mo ON PolledData.AGENT=mo.NAME"
							+ " INNER JOIN TopoObject ON TopoObject.NAME = mo.NAME "+bvBlock);// No I18N
			psStmtValues.add(policyName);// No I18N
			psStmtValTypes.add(ReportUtil.STRING);
			psStmtValues.add(bview);// No I18N
			psStmtValTypes.add(ReportUtil.STRING);
		} else {
			selQueryBuf.append(
					" INNER JOIN PolledData ON statsD.POLLID=PolledData.ID AND PolledData.POLICYNAME like ").append("?")
					.append(" INNER JOIN ManagedObject as mo ON PolledData.AGENT=mo.NAME"
							+ " INNER JOIN TopoObject ON TopoObject.NAME = mo.NAME");// No I18N
			psStmtValues.add(policyName);// No I18N
			psStmtValTypes.add(ReportUtil.STRING);
		}
		// The filter text and its values come from one call, so they are appended in matching
		// order.
		if (userName != null) {
			selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME", userName, psStmtValues, psStmtValTypes));// No I18N
		}
		selQueryBuf.append(" WHERE ").append(timeBlock);// No I18N
		// moNames is already placeholder text. Its values are appended only when the separate list
		// is non-empty, so the caller must keep the two in step.
		if (moNames != null && !moNames.equals("")) {
			selQueryBuf.append(" AND mo.NAME IN ").append("(").append(moNames).append(")");
			if (moNamepsStmtValues != null && !moNamepsStmtValues.isEmpty()) {
				psStmtValues.addAll(moNamepsStmtValues);
				psStmtValTypes.addAll(moNamepsStmtValTypes);
			}
		}
		if (customerId != null) {
			selQueryBuf.append(" AND mo.SITEID=?");
			psStmtValues.add(customerId);
			psStmtValTypes.add(ReportUtil.LONG);
		}
		selQueryBuf.append(" group by AGENT, DISPLAYNAME,IPADDRESS,NUMERICTYPE");
		if (isIncludeOrderBy) {
			selQueryBuf.append(ReportUtil.getOrderBy(params, params.range.showOnly, dbType, "val"));
		}
		selQueryBuf.append(")");
		// The first table yields the first branch. The values collected so far belong to exactly
		// one branch.
		final StringBuffer unionSelQuery = new StringBuffer(
				opmUtil.findAndReplaceAll(selQueryBuf.toString(), "\\$tableName", tableName));
		// each table's sub query needs its own copy of the parameters
		final ArrayList singleQueryValues = new ArrayList(psStmtValues);
		final ArrayList<Integer> singleQueryValTypes = new ArrayList<Integer>(psStmtValTypes);
		// Each extra table adds a UNION ALL branch and one more copy of the per-branch values.
		// With 3 values per branch and 3 tables, 9 values are bound before any HAVING value.
		while (it.hasNext()) {
			unionSelQuery.append(" UNION ALL ");
			unionSelQuery.append(opmUtil.findAndReplaceAll(selQueryBuf.toString(), "\\$tableName", (String) it.next()));
			psStmtValues.addAll(singleQueryValues);
			psStmtValTypes.addAll(singleQueryValTypes);
		}
		String havingStr = "";
		// The threshold is appended last because the HAVING placeholder comes after every union
		// branch in the final text.
		if (maxVal != -1) {
			havingStr = " having avg(VAL) < ? ";
			psStmtValues.add(maxVal);
			psStmtValTypes.add(ReportUtil.INT);
		}
		String qryPrefix = "";
		if (dbType.equals("MYSQL") || dbType.equals("POSTGRESQL")) {
			qryPrefix = "select DISPLAYNAME, AGENT, avg(VAL) as val,IPADDRESS,NUMERICTYPE ";
		} else if (dbType.equals("MSSQL")) {
			String topStr = "";
			// The outer TOP uses showOnly itself; on this dialect, getOrderBy gives no row limit.
			if (params.range.type != 0 && params.range.showOnly > 0) {
				topStr = "Top " + (params.range.showOnly);
			}
			qryPrefix = "select " + topStr + " DISPLAYNAME, AGENT, avg(VAL) as val,IPADDRESS,NUMERICTYPE ";
		}
		// The outer query averages the branch averages per agent, so each table's daily average
		// counts equally, whatever its row count.
		final String query = qryPrefix + "from ( " + unionSelQuery.toString()
				+ " ) as temp group by AGENT,DISPLAYNAME,IPADDRESS,NUMERICTYPE " + havingStr + getOrderBy(params, dbType);
		OpManagerLogger.printLog(4, "WidgetID/ReportID : " + params.reportID + " : " + params.name + " Widget/Report Query : \n" + query);
		return query;
	}

	/**
	 * Gives the final ORDER BY, and for two dialects the row limit. Type 1 sorts highest first,
	 * type 2 lowest first, and any other type sorts by display name only. An unrecognised dialect
	 * gets no clause.
	 */
	private String getOrderBy(final ReportParams params, final String dbType) {
		if (dbType.equals("MYSQL")) {
			switch (params.range.type) {
			case 1:
				return (" order by VAL DESC,DISPLAYNAME LIMIT 0, " + params.range.showOnly);
			case 2:
				return (" order by VAL,DISPLAYNAME LIMIT 0, " + params.range.showOnly);
			default:
				return (" order by DISPLAYNAME");
			}
		} else if (dbType.equals("MSSQL")) {
			switch (params.range.type) {
			case 1:
				return (" order by VAL DESC, DISPLAYNAME");
			case 2:
				return (" order by VAL, DISPLAYNAME");
			default:
				return (" order by DISPLAYNAME");
			}
		} else if (dbType.equals("POSTGRESQL")) {
			switch (params.range.type) {
			case 1:
				return (" order by VAL DESC,DISPLAYNAME LIMIT " + params.range.showOnly + " OFFSET 0");
			case 2:
				return (" order by VAL,DISPLAYNAME LIMIT " + params.range.showOnly + " OFFSET 0");
			default:
				return (" order by DISPLAYNAME");
			}
		}
		return ("");
	}

	/**
	 * Binds the values with their type codes and maps agent name to a Properties object holding
	 * displayName, val and ipAddress. Columns are read by position: display name, agent, value, IP
	 * address, numeric type. A repeated agent keeps its last row. On failure the rows read so far
	 * are returned.
	 */
	private Map<String, Properties> getDeviceVsVal(final String query, final ArrayList psStmtValues, final ArrayList<Integer> psSetValueTypes) {
		final Map<String, Properties> toRet = new HashMap<String, Properties>();
		ResultSet rs = null;
		PreparedStatement pStmt = null;
		try {
			pStmt = ConnectionPool.getInstance().getPreparedStatement(query);
			ReportUtil.addPreparedStatementValues(pStmt, psStmtValues, psSetValueTypes);
			rs = pStmt.executeQuery();
			while (rs.next()) {
				final String agentName = rs.getString(2);
				final Properties prp = new Properties();
				prp.setProperty("displayName", rs.getString(1));
				// numeric type 3 holds decimal values
				if (rs.getInt(5) == 3) {
					prp.setProperty("val", ReportUtil.getGraphDecimalFormat(rs.getDouble(3)));
				} else {
					prp.setProperty("val", rs.getLong(3) + "");
				}
				prp.setProperty("ipAddress", rs.getString(4));
				toRet.put(agentName, prp);
			}
		} catch (final Exception x) {
			x.printStackTrace();
		} finally {
			OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
		}
		return toRet;
	}

	/**
	 * Loads the widget's data object and puts the stored virtual type and the list of choices into
	 * the edit response, then sends it to the editWidget page.
	 */
	@Override
	public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException {
		try {
			DataObject widgetDo = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			setTypeInRequest(widgetDo, widgetResponse);
			setTypeListInRequest(widgetResponse);
		} catch (DataAccessException e) {
			throw new WidgetException(e);
		}
		widgetResponse.setPage("editWidget");
		return widgetResponse;
	}

	/**
	 * Writes the chosen virtual type and its derived parameters into the widget's data object. For
	 * a time-based widget it also makes sure a default time-period row exists, then persists
	 * everything and evicts the widget from the report cache.
	 */
	@Override
	public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {

		try {
			DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			setTypeInDO(widgetDO, request);
			Row widgetRow = widgetDO.getRow("Widget");
			Row widgetAssocRow = widgetDO.getRow("WidgetAssociation");
			// A time-based widget without a time-period row gets one for the last 7 days over the
			// full 0-24 window, keyed by the widgetID request parameter.
			if ((Boolean) widgetRow.get("TIMEBASED")) {
				Row repDefTimeRow = widgetDO.getRow("ReportDefaultTimePeriod", widgetAssocRow);
				if (repDefTimeRow == null) {
					repDefTimeRow = new Row("ReportDefaultTimePeriod");
					repDefTimeRow.set("REPORTID", Long.valueOf(request.getParameter("widgetID")));
					repDefTimeRow.set("TIMEPERIOD", "Last_7_Days");
					repDefTimeRow.set("TIMEWINDOW", "0-24");
					widgetDO.addRow(repDefTimeRow);
				}
			}
			DataAccess.update(widgetDO);
			//To save changes imediately we remove the widgetID 
			//from the cache object
			try {
				OpmanagerReportCache.getInstance().deleteWidgeIdFromCache(widgetAssocID);
			} catch (Exception exception) {
				//just log the error
				OpManagerLogger.printLog(1, "[OpmanagerReportCache]::CapacityPlanningWidget::could not delete widgetID : " + widgetAssocID + " from the widget cache :" + exception.getMessage());//No I18N
			}
		} catch (DataAccessException e) {
			throw new WidgetException(e);
		}

	}

	/**
	 * Takes the first virtualType parameter row; when there is none, the selection defaults to the
	 * first entry of the type list.
	 */
	private void setTypeInRequest(DataObject widgetDo, EditWidgetResponse widgetResponse) throws DataAccessException {
		Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), (Object) "virtualType", QueryConstants.EQUAL));
		if (typeItr.hasNext()) {
			Row typeValRow = (Row) typeItr.next();
			widgetResponse.setResponse("selectedVirtualType", typeValRow.get("VALUECOLUMN").toString());
		} else {
			widgetResponse.setResponse("selectedVirtualType", "VMware");
		}
	}

	/**
	 * The two entries match the values that setTypeInDO accepts.
	 */
	private void setTypeListInRequest(EditWidgetResponse widgetResponse) {
		List typeList = new ArrayList();
		typeList.add("VMware");
		typeList.add("HyperV");
		widgetResponse.setResponse("vmCapacityTypeList", typeList);
	}

	/**
	 * Stores the selected virtual type and the parameters matching the widget in AddnlReportParams.
	 * 
	 * @param widgetDo
	 */
	private void setTypeInDO(DataObject widgetDo, HttpServletRequest request) throws DataAccessException {
		// Any value other than the two listed types, null or empty included, leaves the data
		// object unchanged.
		String selectedVirtualType;
		selectedVirtualType = request.getParameter("selectedVirtualType");
		Row widgetAssocRow = widgetDo.getRow("WidgetAssociation");
		Row widgetRow = widgetDo.getRow("Widget", widgetAssocRow);
		String widgetName = widgetRow.get("WIDGETNAME").toString();
		if (selectedVirtualType != null && !"".equals(selectedVirtualType) && (selectedVirtualType.equals("HyperV") || selectedVirtualType.equals("VMware"))) {
			List addnlList = new ArrayList();
			addnlList.add("virtualType");
			addnlList.add("headers");
			// Idle-VM widgets store only a threshold beyond the type and headers; other widgets
			// store graph name, range, type and magnitude.
			if (widgetName.indexOf("idleVms") > -1) {
				addnlList.add("cpuIdleMaxValue");
			} else {
				addnlList.add("graphName");
				addnlList.add("range");
				addnlList.add("type");
				addnlList.add("magnitude");
			}
			Map addnlMap = new HashMap();
			addnlMap.put("virtualType", selectedVirtualType);
			// The widget name picks the values by substring. A name matching no branch still gets
			// every key in addnlList written, with null values for all but virtualType.
			if (widgetName.indexOf("vmUnderAllocatedCPU") > -1) {
				if (selectedVirtualType.equals("HyperV")) {
					addnlMap.put("graphName", "HyperV-vmCPUUtilization");
				} else {
					addnlMap.put("graphName", "VMware-vmCPUUtilization");
				}
				addnlMap.put("magnitude", "10");
				addnlMap.put("range", "bottom");
				addnlMap.put("type", "UNDER_ALLOCATION");
				addnlMap.put("headers", "weblcient.vwwidget.devicename, weblcient.vwwidget.cpupercent, weblcient.vwwidget.cpumsg");
			} else if (widgetName.indexOf("vmOverAllocatedCPU") > -1) {
				if (selectedVirtualType.equals("HyperV")) {
					addnlMap.put("graphName", "HyperV-vmCPUUtilization");
				} else {
					addnlMap.put("graphName", "VMware-vmCPUUtilization");
				}
				addnlMap.put("magnitude", "10");
				addnlMap.put("range", "top");
				addnlMap.put("type", "OVER_ALLOCATION");
				addnlMap.put("headers", "weblcient.vwwidget.devicename, weblcient.vwwidget.cpupercent, weblcient.vwwidget.cpumsg");
			} else if (widgetName.indexOf("vmUnderAllocatedMemory") > -1) {
				if (selectedVirtualType.equals("HyperV")) {
					addnlMap.put("graphName", "HyperV-vmMemoryUtilization");
				} else {
					addnlMap.put("graphName", "VMware-vmMemoryUtilization");
				}
				addnlMap.put("magnitude", "10");
				addnlMap.put("range", "bottom");
				addnlMap.put("type", "UNDER_ALLOCATION");
				addnlMap.put("headers", "weblcient.vwwidget.devicename, weblcient.vwwidget.mempercent, weblcient.vwwidget.memmsg");
			} else if (widgetName.indexOf("vmOverAllocatedMemory") > -1) {
				if (selectedVirtualType.equals("HyperV")) {
					addnlMap.put("graphName", "HyperV-vmMemoryUtilization");
				} else {
					addnlMap.put("graphName", "VMware-vmMemoryUtilization");
				}
				addnlMap.put("magnitude", "10");
				addnlMap.put("range", "top");
				addnlMap.put("type", "OVER_ALLOCATION");
				addnlMap.put("headers", "weblcient.vwwidget.devicename, weblcient.vwwidget.mempercent, weblcient.vwwidget.memmsg");
			} else if (widgetName.indexOf("idleVms") > -1) {
				addnlMap.put("cpuIdleMaxValue", "2");
				addnlMap.put("headers", "weblcient.vwwidget.devicename, weblcient.vwwidget.cpupercent, weblcient.vwwidget.cpumsg");
			}
			// Each key is updated in place if a row exists, or otherwise added as a new row whose
			// ID is the widgetID request parameter.
			Iterator itr = addnlList.iterator();
			while (itr.hasNext()) {
				String keyName = (String) itr.next();
				Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), (Object) keyName, QueryConstants.EQUAL));
				if (typeItr.hasNext()) {
					Row addlnRow = (Row) typeItr.next();
					addlnRow.set("VALUECOLUMN", addnlMap.get(keyName));
					widgetDo.updateRow(addlnRow);
				} else {
					Row addlnRow = new Row("AddnlReportParams");
					addlnRow.set("ID", Long.valueOf(request.getParameter("widgetID")));
					addlnRow.set("KEYCOLUMN", keyName);
					addlnRow.set("VALUECOLUMN", addnlMap.get(keyName));
					widgetDo.addRow(addlnRow);
				}
			}
		}
	}

	/**
	 * Fills in the time range when it is missing, reads the report's policyName and repType from
	 * AddnlReportParams, builds the rows through the report-side getData, and sets localised
	 * headers from the report or definition name. Column index 1 holds the display name, which is
	 * skipped in display and removed from the headers for PDF, email and XLS output.
	 */
	@Override
	public ReportResponse generateReport(final ReportParams params) throws DataNotFoundException {
		final ReportResponse toRet = new ReportResponse();
		final String reportName = params.name;
		final String reportDefName = (String) params.parameterMap.get("defName");
		if (params.time == null) {
			params.initializeTimeObject();
			final HashMap timeDet = ReportUtil.getInstance().getDates((String) params.parameterMap.get("time"));
			params.time.startTime = Long.parseLong((String) timeDet.get("StartTime"));
			params.time.endTime = Long.parseLong((String) timeDet.get("EndTime"));
		}
		// This entry is written into the caller's parameter map before the data is built.
		params.parameterMap.put("rtype", "OVER_ALLOCATION");//No I18N
		ResultSet rs = null;
		// Columns 2 and 3 of each row are read as key and value.
		String query = "SELECT * from AddnlReportParams where ID=" + params.reportID;
		final Properties prp = new Properties();
		try {
			rs = NmsUtil.relapi.query(query);
			while (rs.next()) {
				String keyName = rs.getString(2);
				String keyVal = rs.getString(3);
				prp.setProperty(keyName, keyVal);
			}
		} catch (final Exception x) {
			x.printStackTrace();
		} finally {
			OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
		}
		// A missing key becomes "", which is then used as the template graph name or type.
		final String policyName = prp.get("policyName") == null ? "" : (String) prp.get("policyName");
		final String repType = prp.get("repType") == null ? "" : (String) prp.get("repType");// OVER Or UNDER allocation
		toRet.reportData = getData(params, policyName, repType);
		toRet.pageDef = "vmSprawlReport";
		// The empty second header stands for the display-name column, which the SKIPCOLUMNS entry
		// below hides.
		if ((reportName != null && reportName.indexOf("vmUnderAllocatedCPU") > -1) || (reportDefName != null && reportDefName.indexOf("vmUnderAllocatedCPU") > -1)) {//No I18N
			final String[] headers = { NmsUtil.GetString("webclient.widget.devicename"), "",
					NmsUtil.GetString("webclient.topo.actions.deviceinfo.ipaddress"),
					NmsUtil.GetString("webclient.dashboard.cpu%"), NmsUtil.GetString("webclient.dashboard.cpurecommendation") };
			toRet.headers = new ArrayList<String>((Arrays.asList(headers)));
		} else if ((reportName != null && reportName.indexOf("vmOverAllocatedCPU") > -1) || (reportDefName != null && reportDefName.indexOf("vmOverAllocatedCPU") > -1)) {
			final String[] headers = { NmsUtil.GetString("webclient.widget.devicename"), "",
					NmsUtil.GetString("webclient.topo.actions.deviceinfo.ipaddress"),
					NmsUtil.GetString("webclient.dashboard.cpu%"), NmsUtil.GetString("webclient.dashboard.cpurecommendation") };
			toRet.headers = new ArrayList<String>((Arrays.asList(headers)));
		} else if ((reportName != null && reportName.indexOf("vmUnderAllocatedMemory") > -1) || (reportDefName != null && reportDefName.indexOf("vmUnderAllocatedMemory") > -1)) {//No I18N
			final String[] headers = { NmsUtil.GetString("webclient.widget.devicename"), "",
					NmsUtil.GetString("webclient.topo.actions.deviceinfo.ipaddress"),
					NmsUtil.GetString("webclient.dashboard.memory%"), NmsUtil.GetString("webclient.dashboard.memoryrecommendation") };
			toRet.headers = new ArrayList<String>((Arrays.asList(headers)));
		} else if ((reportName != null && reportName.indexOf("vmOverAllocatedMemory") > -1) || (reportDefName != null && reportDefName.indexOf("vmOverAllocatedMemory") > -1)) {
			final String[] headers = { NmsUtil.GetString("webclient.widget.devicename"), "",
					NmsUtil.GetString("webclient.topo.actions.deviceinfo.ipaddress"),
					NmsUtil.GetString("webclient.dashboard.memory%"), NmsUtil.GetString("webclient.dashboard.memoryrecommendation") };
			toRet.headers = new ArrayList<String>((Arrays.asList(headers)));
		} else if ((reportName != null && reportName.indexOf("idleVms") > -1) || (reportDefName != null && reportDefName.indexOf("idleVms") > -1)) {
			final String[] headers = { NmsUtil.GetString("webclient.widget.devicename"), "",
					NmsUtil.GetString("webclient.topo.actions.deviceinfo.ipaddress"),
					NmsUtil.GetString("webclient.dashboard.cpu%"), NmsUtil.GetString("webclient.dashboard.weekavgn/wutilization(kBps)") };
			toRet.headers = new ArrayList<String>((Arrays.asList(headers)));

		}
		final String viewAs = (String) params.parameterMap.get("viewAs");
		if (viewAs != null && (viewAs.equalsIgnoreCase("PDF") || viewAs.equalsIgnoreCase("EMAIL") || viewAs
				.equalsIgnoreCase("XLS"))) {
			((ArrayList) toRet.headers).remove(1);//For Removing Display Name Header
		}
		final HashMap addnlMap = new HashMap();
		final ArrayList skipCol = new ArrayList();
		skipCol.add(new Integer(1));//DispLayName To Be Skipped
		addnlMap.put("SKIPCOLUMNS", skipCol);//No I18N
		toRet.additionalRespData = addnlMap;
		return toRet;
	}

	/**
	 * Report path. Idle-VM reports, matched by report name or definition name, go to
	 * getIdleVMData; a null result is returned as null. Other reports average the policy with no
	 * HAVING filter and plan it with doPlanning.
	 */
	private List getData(final ReportParams params, final String policyName, final String type) throws DataNotFoundException {
		List toRet = new ArrayList<List>();
		final Map<String, Properties> displayNameMap = new HashMap<String, Properties>();
		if (params.name.contains("idleVms") || (params.parameterMap.get("defName") != null && ((String) params.parameterMap.get("defName")).contains("idleVms"))) {
			toRet = getIdleVMData(params);
			if (toRet != null) {
				if (toRet.isEmpty()) {
					throw new DataNotFoundException();
				}
			}
			return toRet;
		} else {
			try {
				// The table list is not recorded here; only the widget path collects tables for
				// the cache.
				final List tablesList = DynamicTableHandler.getInstance().getTables("STATSDATA_DAILY", params.time.startTime,
						params.time.endTime);
				ArrayList psStmtValues = new ArrayList(5);
				ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>(5);
				final String query = getQuery(tablesList, params, policyName, -1, null, psStmtValues, psStmtValTypes);
				final Map<String, Properties> data = getDeviceVsVal(query, psStmtValues, psStmtValTypes);
				toRet = doPlanning(data, policyName, type);
				if (toRet.isEmpty()) {
					throw new DataNotFoundException();
				}
				return toRet;
			} catch (final Exception x) {
				x.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Reports success without writing anything to toWrite.
	 */
	@Override
	public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) {
		return true;
	}
}
