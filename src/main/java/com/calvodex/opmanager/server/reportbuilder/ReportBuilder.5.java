package com.calvodex.opmanager.server.reportbuilder;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.process.ProcessMonitorUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Builds top-N and combined table reports from the stats tables, merging in process-monitor and
 * availability data. unionQueryCount is shared state between query building and parameter binding,
 * so one instance should not build two reports at once.
 */
public class ReportBuilder {

	int unionQueryCount = 0;

	public ReportParams params;
	
	/**
	 * Returns one list of device rows per heading "graph (protocol) - y-axis text". With graph
	 * "CPU", protocol "SNMP" and axis "%", the key is "CPU (SNMP) - %". The LinkedHashMap keeps
	 * headings in the order the query first returns them, which is sorted by val.
	 */
	private Map<String, List<Map<String, String>>> getTopTableReport(List<String> devicesList, List<String> monitorsList,List<String> availabilityList){
		PreparedStatement ps = null;
		ResultSet rs = null;

		List<Map<String, String>> list = null;
		Map<String, List<Map<String, String>>> toReturn = new LinkedHashMap<String, List<Map<String, String>>>();
		String policyName = null;
		if (monitorsList != null && !monitorsList.isEmpty()) {
			try
			{
				// getTopQuery must run before the binding loop, because it resets and sets
				// unionQueryCount. The argument is evaluated before the loop, which gives that
				// order.
				ps = ConnectionPool.getInstance().getPreparedStatement(getTopQuery(devicesList, monitorsList));

				// every UNION ALL sub-query binds the device list followed by the monitor list
				int index=0;
				// The placeholders repeat once per archive table. With 2 tables, 3 devices and 2
				// monitors, that binds 2 × (3 + 2) = 10 parameters in device-then-monitor order.
				for(int i=0;i<unionQueryCount;i++) {
					for(String device : devicesList) {
						ps.setString(++index, device);
					}
					for(String monitor : monitorsList) {
						ps.setString(++index,monitor);
					}
				}

				rs = ps.executeQuery();
				Map<String, String> deviceMap = null;
				// This must match the flag used by getTopQuery, because the column numbers read
				// below depend on it.
				boolean withInstance = params.parameterMap.get("tableView") != null;
				while(rs.next()) {
					if((list = toReturn.get(policyName = NmsUtil.GetString(rs.getString(2)) + " " + ('(' + rs.getString("PROTOCOL") + ')') + " - " + NmsUtil.GetString(rs.getString("YAXISTEXT")))) == null) {
						toReturn.put(policyName, list = new ArrayList<Map<String, String>>());
					}
					deviceMap = new HashMap<String, String>();
					deviceMap.put("deviceName", rs.getString(3));
					deviceMap.put("deviceDisplayName", rs.getString(4));
					// With instances the columns are 1 POLICYNAME, 2 GRAPHDISPLAYNAME, 3
					// DEVICENAME, 4 DEVICEDISPLAYNAME, 5 min, 6 max, 7 val, 8 PDNAME, 9 INSTANCE,
					// 10 GRAPHTYPENAME, 11 YAXISTEXT, 12 PROTOCOL and 13 NUMERICTYPE.
					if(withInstance){
						// Only NUMERICTYPE 3 keeps decimals here; every other type is truncated to
						// a long.
						if(rs.getInt(13)==3){
							deviceMap.put("min", ReportUtil.getGraphDecimalFormat(rs.getDouble(5)));
							deviceMap.put("max", ReportUtil.getGraphDecimalFormat(rs.getDouble(6)));
							deviceMap.put("avg", ReportUtil.getGraphDecimalFormat(rs.getDouble(7)));
						} else {
							deviceMap.put("min", rs.getLong(5)+"");
							deviceMap.put("max", rs.getLong(6)+"");
							deviceMap.put("avg", rs.getLong(7)+"");
						}
						String graphTypeName = rs.getString(10);
						// The instance comes from PDNAME for "multiplenode" graphs and from
						// INSTANCE for "multiple" graphs. A value of "-1" is shown as an empty
						// instance.
						if("multiplenode".equalsIgnoreCase(graphTypeName)) {
							if(rs.getString(8) != null && rs.getString(8).equals("-1")){
								deviceMap.put("instance","");
							} else {
								deviceMap.put("instance",rs.getString(8));
							}
						} else if("multiple".equalsIgnoreCase(graphTypeName)) {
							if(rs.getString(9) != null && rs.getString(9).equals("-1")){
								deviceMap.put("instance","");
							} else {
								deviceMap.put("instance",rs.getString(9));
							}
						}
					} else {
						String graphTypeName = rs.getString(10);
						if("multiplenode".equalsIgnoreCase(graphTypeName)){
							deviceMap.put("min", ReportUtil.getGraphDecimalFormat(rs.getDouble(5)));
							deviceMap.put("max", ReportUtil.getGraphDecimalFormat(rs.getDouble(6)));
							deviceMap.put("avg", ReportUtil.getGraphDecimalFormat(rs.getDouble(7)));    
						} else {
							deviceMap.put("min", rs.getLong(5)+"");
							deviceMap.put("max", rs.getLong(6)+"");
							deviceMap.put("avg", rs.getLong(7)+"");
						}
					}
					list.add(deviceMap);
				}
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				try{
					if(ps!=null)
						ps.close();
					if(rs != null)
						rs.close();
				}catch(SQLException ex) {
					ex.printStackTrace();
				}
			}

			// Process-monitor rows are added to the same map after the database rows, so their
			// headings come later.
			boolean withInstance = params.parameterMap.get("tableView") != null;
			ProcessMonitorUtil.getInstance().getTopTableReport(devicesList, monitorsList, withInstance, toReturn, params.time.startTime, params.time.endTime, params.time.timeWindow);
		}

		if(availabilityList != null){

			// The device list is copied to a String[] for the packet-loss and response-time
			// helper.
			Object[] objNames  = devicesList.toArray();
			String[] list1 = Arrays.copyOf(objNames, objNames.length, String[].class);
			StringBuilder instance = new StringBuilder();
			if(availabilityList.contains("Packet_Loss") || availabilityList.contains("ResponseTime")){

				// Both metrics give "'Device','Packet_Loss'" and ResponseTime alone gives
				// "'Device'". This quoted text is passed on as an instance list.
				if(availabilityList.contains("Packet_Loss") && availabilityList.contains("ResponseTime")){
					instance.append("'Device'").append(",").append("'Packet_Loss'");
				} else if (availabilityList.contains("Packet_Loss"))
					instance.append("'Packet_Loss'");
				else
					instance.append("'Device'");
				getTableReportForPacketLossAndResponseTime(list1, toReturn, params, instance.toString());
			}
		}
		return toReturn;
	}
	
	
	private Map getCombinedTableReport(List<String> devicesList, List<String> monitorsList){
		return getCombinedTableReport(devicesList, monitorsList,null);
	}
	
	/**
	 * Returns {"headers": sorted set of column headings, "result": rows}. The result holds the row
	 * collection, or, for inventory reports, the map keyed by device name.
	 */
	public Map getCombinedTableReport(List<String> devicesList, List<String> monitorsList,List<String> availabilityList){
		PreparedStatement ps = null;
		ResultSet rs = null;

		Map<String, Map<String, String>> toReturn = new LinkedHashMap<>();
		Map<String, String> map = null;
		Set headers =  new TreeSet();
		boolean isAdvancedReport = false;
		// Only a Boolean true counts, because equals(true) compares against Boolean.TRUE. A string
		// "true" does not enable the advanced layout.
		if(params.parameterMap.containsKey("inventoryData") && params.parameterMap.get("inventoryData").equals(true)){
			isAdvancedReport = true;
		}
		if (monitorsList != null && !monitorsList.isEmpty()) {
			try
			{
				ps = ConnectionPool.getInstance().getPreparedStatement(getTopQuery(devicesList, monitorsList));

				// every UNION ALL sub-query binds the device list followed by the monitor list
				int index=0;
				for(int i=0;i<unionQueryCount;i++) {
					for(String device : devicesList) {
						ps.setString(++index, device);
					}
					for(String monitor : monitorsList) {
						ps.setString(++index,monitor);
					}
				}
				rs = ps.executeQuery();
				while(rs.next()) {
					// Rows are grouped by device name (column 3), and the first row of a device
					// creates its entry.
					if((map = toReturn.get(rs.getString(3))) == null) {
						toReturn.put(rs.getString(3), map = new LinkedHashMap<>());
						map.put("deviceName", rs.getString(3));
						map.put("deviceDiplayName", rs.getString(4));
					}


					headers.add(NmsUtil.GetString(rs.getString(2)) + " " + ('(' + rs.getString("PROTOCOL") + ')') + " - " + NmsUtil.GetString(rs.getString("YAXISTEXT")));
					String tempVal="";
					// The average is decimal-formatted only for "multiplenode" graphs; otherwise
					// it is replaced by the truncated long.
					tempVal = ReportUtil.getGraphDecimalFormat(rs.getDouble(7));
					if(!"multiplenode".equalsIgnoreCase(rs.getString(10))){
						tempVal = rs.getLong(7)+"";
					}
					// Inventory reports store Avg, Min and Max under "graph - axis $-$Avg/Min/Max"
					// keys without the protocol. Headers still receive the protocol form.
					if(isAdvancedReport) {
						String min = "";
						String max = "";
						min = ReportUtil.getGraphDecimalFormat(rs.getDouble("MIN"));
						max = ReportUtil.getGraphDecimalFormat(rs.getDouble("MAX"));
						map.put(NmsUtil.GetString(rs.getString(2))+" - "+NmsUtil.GetString(rs.getString("YAXISTEXT"))+" $-$Avg", tempVal);
						map.put(NmsUtil.GetString(rs.getString(2))+" - "+NmsUtil.GetString(rs.getString("YAXISTEXT"))+" $-$Min", min);
						map.put(NmsUtil.GetString(rs.getString(2))+" - "+NmsUtil.GetString(rs.getString("YAXISTEXT"))+" $-$Max", max);
					} else {
						map.put(NmsUtil.GetString(rs.getString(2)) + " " + ('(' + rs.getString("PROTOCOL") + ')') + " - " + NmsUtil.GetString(rs.getString("YAXISTEXT")), tempVal);
					}
				}

			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				try{
					if(ps!=null)
						ps.close();
					if(rs != null)
						rs.close();
				}catch(SQLException ex) {
					ex.printStackTrace();
				}
			}

			// Process-monitor columns are added only to the plain layout.
			if(!isAdvancedReport)
				ProcessMonitorUtil.getInstance().getCombinedTableReport(monitorsList, devicesList, headers, toReturn, params.time.startTime, params.time.endTime, params.time.timeWindow);
		}
		if(availabilityList != null){
			Object[] objNames  = devicesList.toArray();
			String[] list = Arrays.copyOf(objNames, objNames.length, String[].class);
			StringBuilder instance = new StringBuilder();
			if(availabilityList.contains("Packet_Loss") || availabilityList.contains("ResponseTime")){
				if(availabilityList.contains("Packet_Loss") && availabilityList.contains("ResponseTime"))
					instance.append("'Device'").append(",").append("'Packet_Loss'");
				else if (availabilityList.contains("Packet_Loss"))
					instance.append("'Packet_Loss'");
				else
					instance.append("'Device'");
				getCombinedTableReportForPacketLossAndResponseTime(list, toReturn, params, instance.toString(),headers);
				// These entries are removed from the caller's list, so any remaining names go to
				// the generic availability query. The caller sees the shortened list afterwards.
				availabilityList.remove("Packet_Loss");
				availabilityList.remove("ResponseTime");
			}
			if(!availabilityList.isEmpty()){	
				getCombinedTableReportForAvailability(list, toReturn, params, headers,availabilityList);
			}
		}
		Map resultMap = new HashMap();
		resultMap.put("headers", headers);
		if(isAdvancedReport) {
			resultMap.put("result", toReturn);
		}else{
			resultMap.put("result", toReturn.values());
		}
		return resultMap;
	}

	
	
	/**
	 * Builds a raw-sample query over every archive table in the time range. It returns "" when no
	 * table exists and sets unionQueryCount for binding.
	 */
	private String getQuery(List<String> devicesList, List<String> monitorsList) {
		unionQueryCount = 0;

		List<String> statsTables = ReportUtil.getInstance().getStatsDataTable(monitorsList.toArray(new String[]{}));

		String tableName = ReportUtil.getInstance().getStatsTable(params.time.startTime, params.time.endTime, params.time.timeWindow);
		// Only daily or hourly source tables produce archive tables. Any other table name leaves
		// the list empty and unionQueryCount at 0.
		boolean isDailyTable = tableName.startsWith("STATSDATA_DAILY");
		boolean isHourlyTable = tableName.startsWith("STATSDATA_HOURLY");

		List<String> tables = new ArrayList<String>();

		if(isDailyTable) {
			statsTables = ReportUtil.getInstance().changeStatsTableForStorage(statsTables, "_DAILY");
			tables = ReportUtil.getInstance().getArchiveTableList(statsTables, params.time.startTime, params.time.endTime);
		} else if(isHourlyTable) {
			statsTables= ReportUtil.getInstance().changeStatsTableForStorage(statsTables, "_HOURLY");
			tables = ReportUtil.getInstance().getArchiveTableList(statsTables, params.time.startTime, params.time.endTime);
		}

		unionQueryCount = tables.size();

		if(unionQueryCount == 0) {
			OpManagerLogger.printLog(1, "ReportBuilder:: ReportBuilder Query: No statsTable present for given time period, startTime: "+params.time.startTime+", endTime: "+params.time.endTime);
			return "";
		}

		StringBuffer sb = new StringBuffer();

		boolean firstTable = true;

		for(String statsDataTableName : tables) {
			if(!firstTable) {
				sb.append(" UNION ALL ");
			} else {
				firstTable = false;
			}
			sb.append("SELECT gd.DISPLAYNAME AS GRAPHDISPLAYNAME,mo.DISPLAYNAME AS DEVICENAME,INSTANCE,TTIME,VAL,YAXISTEXT,PROTOCOL,pd.NAME,pd.ID,gt.GRAPHTYPENAME as GraphtypeName,NUMERICTYPE,pd.POLICYNAME FROM POLLEDDATA pd "
					+ "INNER JOIN GRAPHDETAILS gd ON pd.POLICYNAME=gd.GRAPHNAME "
					+ "INNER JOIN GRAPHTYPE gt ON gt.GRAPHTYPEID=gd.GRAPHTYPEID "
					+ "INNER JOIN MANAGEDOBJECT mo ON pd.AGENT=mo.NAME "
					+ "INNER JOIN ").append(statsDataTableName).
					append(" st ON pd.ID=st.POLLID "
							+ "WHERE AGENT IN (").append(getCriteria(devicesList)).append(") "
							+ "AND POLICYNAME IN (").append(getCriteria(monitorsList)).append(")"
							+ " AND pd.NAME NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM')"
							+   " AND ").append(ReportUtil.getTimeBlock(params));
		}
		if(sb.length() > 0) {
			// Ordering by device, graph and time groups each series together for the caller.
			sb.append(" order by DEVICENAME,GRAPHDISPLAYNAME,TTIME");
		}
		OpManagerLogger.printLog(1,"ReportBuilder:: ReportBuilder Query : "+sb.toString());
		return sb.toString();
	}

	
	/**
	 * Builds the ranked min/max/avg query. Each archive table is aggregated on its own, and the
	 * outer query merges the results. The SQL keeps its shape even when no tables are found.
	 */
	private String getTopQuery(List<String> devicesList, List<String> monitorsList) {
		unionQueryCount = 0;
		List<String> statsTables = ReportUtil.getInstance().getStatsDataTable(monitorsList.toArray(new String[]{}));
		boolean isAdvReports = false;
		if(params.parameterMap.containsKey("inventoryData")){
			// Unlike getCombinedTableReport, this accepts any value whose string form parses as
			// "true".
			isAdvReports = Boolean.parseBoolean((params.parameterMap.get("inventoryData")).toString());
		}
		String tableName = ReportUtil.getInstance().getStatsTable(params.time.startTime, params.time.endTime, params.time.timeWindow,isAdvReports);
		boolean isDailyTable = tableName.startsWith("STATSDATA_DAILY");
		boolean isHourlyTable = tableName.startsWith("STATSDATA_HOURLY");
		List<String> tables = new ArrayList<String>();

		if(isDailyTable) {
			statsTables = ReportUtil.getInstance().changeStatsTableForStorage(statsTables, "_DAILY");
			tables = ReportUtil.getInstance().getArchiveTableList(statsTables, params.time.startTime, params.time.endTime);
		} else if(isHourlyTable) {
			statsTables= ReportUtil.getInstance().changeStatsTableForStorage(statsTables, "_HOURLY");
			tables = ReportUtil.getInstance().getArchiveTableList(statsTables, params.time.startTime, params.time.endTime);
		}

		unionQueryCount = tables.size();
		StringBuffer sb = new StringBuffer();
		boolean firstTable = true;

		boolean withInstance = params.parameterMap.get("tableView") != null;

		sb.append("SELECT POLICYNAME,GRAPHDISPLAYNAME,DEVICENAME,DEVICEDISPLAYNAME,min,max,val");
		if(withInstance)
			sb.append(",PDNAME,INSTANCE,GRAPHTYPENAME");
		sb.append(",YAXISTEXT,PROTOCOL,NUMERICTYPE")
		.append(" FROM (SELECT POLICYNAME,GRAPHDISPLAYNAME,DEVICENAME,DEVICEDISPLAYNAME,MIN(min) AS min,MAX(max) AS max,AVG(VAL) AS val,");

		if(withInstance)
			sb.append("PDNAME,INSTANCE,GRAPHTYPENAME,");

		sb.append("YAXISTEXT,PROTOCOL,");
		if(DB_TYPE.equals("MYSQL"))
			sb.append("@curRank := @curRank + 1 AS Rank FROM (");
		else {
			// Ranks are computed per policy. range.type 1 ranks the highest averages first.
			sb.append("RANK() OVER (Partition BY POLICYNAME ORDER BY AVG(val) ");
			if(params.range.type == 1)
				sb.append(" DESC ");
			sb.append(") AS Rank,NUMERICTYPE FROM (");
		}

		for(String statsDataTableName : tables) {
			if(!firstTable) {
				sb.append(" UNION ALL ");
			} else {
				firstTable = false;
			}

			sb.append("SELECT POLICYNAME,gd.DISPLAYNAME AS GRAPHDISPLAYNAME,mo.NAME AS DEVICENAME,mo.DISPLAYNAME AS DEVICEDISPLAYNAME,MIN(MINVALUE) as min,MAX(MAXVALUE) as max,AVG(VAL) AS val");
			if(withInstance)
				sb.append(",pd.NAME AS PDNAME,INSTANCE,GRAPHTYPENAME");
			sb.append(",YAXISTEXT,PROTOCOL,NUMERICTYPE")
			.append(" FROM POLLEDDATA pd INNER JOIN GRAPHDETAILS gd ON pd.POLICYNAME=gd.GRAPHNAME INNER JOIN GRAPHTYPE GT ON GD.GRAPHTYPEID=GT.GRAPHTYPEID INNER JOIN ManagedObject mo ON pd.AGENT=mo.NAME INNER JOIN ");

			// MySQL has no RANK(); a session variable initialised here numbers the rows instead
			if(DB_TYPE.equals("MYSQL"))
				sb.append("(SELECT @curRank := 0) r INNER JOIN ");

			sb.append(statsDataTableName).append(" st ON pd.ID=st.POLLID WHERE ");

			if(devicesList != null) {
				sb.append("AGENT IN (").append(getCriteria(devicesList)).append(") AND ");
			}
			sb.append("POLICYNAME IN (").append(getCriteria(monitorsList)).append(")"
					+ " AND pd.NAME NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM')"
					+  " AND ").append(ReportUtil.getTimeBlock(params));

			// Grouping by pd.NAME and INSTANCE keeps one row per instance. Without it, instances
			// of a device collapse into one row.
			if(withInstance)
				sb.append(" GROUP BY POLICYNAME,PROTOCOL,pd.NAME,INSTANCE,gd.DISPLAYNAME,GRAPHTYPENAME,mo.NAME,mo.DISPLAYNAME,YAXISTEXT,NUMERICTYPE");
			else
				sb.append(" GROUP BY POLICYNAME,PROTOCOL,gd.DISPLAYNAME,mo.NAME,mo.DISPLAYNAME,YAXISTEXT,NUMERICTYPE");
		}

		sb.append(") AS t1 GROUP BY ");

		if(withInstance)
			sb.append("POLICYNAME,PDNAME,YAXISTEXT,PROTOCOL,GRAPHDISPLAYNAME,GRAPHTYPENAME,DEVICENAME,DEVICEDISPLAYNAME,INSTANCE,NUMERICTYPE");
		else
			sb.append("POLICYNAME,YAXISTEXT,PROTOCOL,GRAPHDISPLAYNAME,DEVICENAME,DEVICEDISPLAYNAME,NUMERICTYPE");

		// The final order matches the rank direction. Ascending order is used unless range.type is
		// 1.
		sb.append(") AS t2 ORDER BY val");

		if(params.range.type == 1)
			sb.append(" DESC ");


		OpManagerLogger.printLog(1,"ReportBuilder Query : "+sb.toString());

		return sb.toString();
	}
	
	

	private static final String DB_TYPE;

}
