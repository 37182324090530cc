/*
 * Builds SQL text for advanced reports by composing per-monitor subqueries and appending each one
 * as a LEFT JOIN onto the builder's inventory query. The entry methods check which monitor lists
 * the builder holds. They then call a builder method for performance, response time and packet
 * loss, availability, downtime history or URL and service availability, and join its result on
 * device name, MOID or monitor name. Each method that writes a "?" also pushes a value onto
 * builder.stmtValues and a type onto builder.stmtTypes, so the order of those appends must follow
 * the order of placeholders in the text. The shared params field supplies the time window, and
 * inventoryQueryCriteria or a fixed MOID marker token fills each "mo.MOID in (...)" filter.
 */
package com.calvodex.opmanager.server.advancedreports;

import com.adventnet.me.opmanager.server.availability.AvailabilityDataTableHandler;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.util.GraphConstants;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Holds mutable per-report state in public fields, which the query methods read and update while
 * they build SQL.
 */
public class AdvancedReportQueryHelper {

	/**
	 * Starts at 1 and is incremented once for each extra UNION ALL branch in the response-time
	 * query and once each time the inventory criteria text is inserted; nothing in this class
	 * resets it.
	 */
	public int unionQueryCount=1;
	/**
	 * Report parameters read for the time window (params.time), the range type and the
	 * inventoryData flag; it must be assigned before those methods run, since they dereference it
	 * directly.
	 */
	public ReportParams params;
	public static final String SINGLE_QUOTE = "'";
    public static final String COMMA = ",";
    /**
     * Appended straight after a POLICYNAME IN (...) list; it begins with a space and AND so it
     * extends that WHERE clause, dropping rows for these polled-data names.
     */
    public static final String  EXCLUDE_PD_NAMES = " AND pd.NAME NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM')";
    /**
     * Read once when the class loads and passed to the availability time-window builder; the
     * downtime-history and URL/service methods read the database name again on each call instead.
     */
    private static final String DB_TYPE = PureServerUtils.getDatabaseName();
	/**
	 * SQL text placed inside "mo.MOID in (...)" whenever MOID criteria are not in use, so it must
	 * be a list or subquery yielding MOIDs; if left null, StringBuilder.append writes the word
	 * null into the query.
	 */
	public String inventoryQueryCriteria = null;
    //Adds the column names of the select statement of the query to headerList, prefixed with headerPrefix
	public List<String> getHeaderFromQuery(List<String> headerList,String headerPrefix,String query, String toReplace)
	{
        // Takes everything before the first "from" (matched case-insensitively) as the select
        // list, removes toReplace and splits on commas. For each item the alias after " as " wins,
        // otherwise the text after the first dot; items that then start with ROUND are skipped.
        // Example: "SELECT mo.NAME, mo.TYPE as devtype FROM ..." with toReplace "SELECT" and
        // prefix "inventoryQuery" adds inventoryQuery.NAME and inventoryQuery.devtype. headerList
        // is changed in place and also returned.
        String header=query.substring(0,query.toLowerCase().indexOf("from")).replace(toReplace, "");
        String[] headerArr=header.split(",");
        for(String key:headerArr){
        	if(key.contains(" as ")){
        		key=key.substring(key.toLowerCase().indexOf(" as ")+4);
            }
        	else if(key.contains(".")){
        		key = key.substring(key.toLowerCase().indexOf(".")+1);
            }
        	if(!key.trim().toUpperCase().startsWith("ROUND")) {
        		headerList.add(headerPrefix+"."+key.trim());
        	}
        }
		return headerList;
	}
	//Fills the order by list from the order by statement of the query and returns the query without it
	public String getOrderByFromQuery(List<String> orderByList,String orderByPrefix,String query){
		if(query.toLowerCase().contains("order by")){
			// Only the text after the last "order by" is treated as the sort list, and the query
			// returned is cut just before that same occurrence.
			String orderBy=query.substring(query.toLowerCase().lastIndexOf("order by")+8);
	        String[] orderByArr=orderBy.split(",");
	        String header=query.substring(0,query.toLowerCase().indexOf("from")).replace("SELECT", "");
	        String[] headerArr=header.split(",");
	        // Each sort key is matched against aliased select items: a " asc " or " desc " with
	        // spaces on both sides is set aside, and if a select item starts with the bare key,
	        // the key becomes that item's alias plus the suffix. Example: select item "mo.NAME as
	        // devname" and sort text " mo.NAME asc " give prefix.devname asc; a key with no match
	        // is added as written.
	        for(String key:orderByArr){
	        	for(String headerKey:headerArr){
	        		if(headerKey.contains(" as ")){
	        			String newKey = key;
	        			String suffix = "";
	        			if(newKey.toLowerCase().contains(" asc ")) {
	        				newKey = newKey.replace(" asc ","");
	        				suffix = " asc ";
	        			}
	        			else if(newKey.toLowerCase().contains(" desc ")) {
	        				newKey = newKey.replace(" desc ","");
	        				suffix = " desc ";
	        			}
	        			if(headerKey.trim().startsWith(newKey.trim())){
	        				key=headerKey.substring(headerKey.indexOf(" as ")+3)+suffix;
	        				break;
	        			}
	        		}
	        	}
	        	orderByList.add(orderByPrefix+"."+key.trim());
	        }
	        query=query.substring(0,query.toLowerCase().lastIndexOf("order by"));
		}
		return query;
	}
	public void getDeviceModuleQuery(AdvancedReportBuilder builder) {
		// Performance columns are joined on device name; a failure while building them is logged
		// and the response-time part below still runs.
		if (builder.perfMonitorsList != null && !builder.perfMonitorsList.isEmpty()) {
			try {
				/**
				 * Using Rank() function on average value of polled data
				 */
				String query = getPerformanceMonitorQuery(builder);
				if (query != null) {
					builder.inventoryDataQuery.append(" left join (");
					builder.inventoryDataQuery.append(query);
					builder.inventoryDataQuery.append(") as perfQuery on inventoryQuery.NAME=perfQuery.DEVICENAME");
				}
			} catch (Exception e) {
				OpManagerLogger.printErr(1, "Exception in getDeviceModuleQuery, Message " + e.getMessage(), e);
			}
		}

		if (builder.responseMonitorsList != null) {
			String query = null;
			if (builder.responseMonitorsList.contains("Packet_Loss")
					|| builder.responseMonitorsList.contains("ResponseTime")) {
				String _instance = "";
				// Builds the INSTANCE list as quoted literals: 'Device' rows feed the
				// response_time column and 'Packet_Loss' rows feed packet_loss in
				// getQueryForPacketLossAndResponseTime.
				if (builder.responseMonitorsList.contains("Packet_Loss") && builder.responseMonitorsList.contains("ResponseTime")) {
					_instance = "'Device','Packet_Loss'";
				} else if (builder.responseMonitorsList.contains("Packet_Loss")) {
					_instance = "'Packet_Loss'";
				} else {
					_instance = "'Device'";
				}
				List responseMonitorTableList = new ArrayList();
				// On-demand runs read one fixed detail table; scheduled runs ask the dynamic table
				// handler for the tables covering params.time.
				if(builder.isOnDemandRequest) {
					responseMonitorTableList.add("PR_RESPONSETIMEDETAILS");
				}
				else {
					responseMonitorTableList = DynamicTableHandler.getInstance().getTables(params.time.startTime,params.time.endTime,params.time.timeWindow);
				}
				// tablesSize is assigned here rather than added to, so it replaces any count added
				// by getPerformanceMonitorQuery above.
				builder.tablesSize = (responseMonitorTableList == null ? 0 : responseMonitorTableList.size());
				if (!responseMonitorTableList.isEmpty()) {
					try {
						// The first table's name decides the time-window or business-hour rule: a
						// name containing DAILY switches it off, any other name switches it on.
						params.addTimeWindowOrBHRule = !responseMonitorTableList.get(0).toString().contains("DAILY");
						query = getQueryForPacketLossAndResponseTime(builder,params, responseMonitorTableList, _instance);
					} catch (Exception ex) {
						OpManagerLogger.printErr(1, "Exception in getDeviceModuleQuery, Message " + ex.getMessage(), ex);
					}
				}
				if (query != null) {
					builder.inventoryDataQuery.append(" left join (");
					builder.inventoryDataQuery.append(query);
					builder.inventoryDataQuery.append(") as packetLossQuery on");
					builder.inventoryDataQuery.append(" inventoryQuery.NAME=packetLossQuery.DEVICENAME ");
				}
			}
		}
	}

	public void getAvailabilityQueryForInventory(AdvancedReportBuilder builder) {
		// availMonitorsList must be non-null; an empty list adds no join. On-demand results are
		// joined on MOID and scheduled ones on device NAME, matching the column each subquery
		// selects.
		if(builder.availMonitorsList.isEmpty()) {
			return;
		}
		if(builder.isOnDemandRequest){
			String availabilityQuery = getAvailabilityQueryForInventoryOnDemand(builder);
			if(availabilityQuery!=null){
				 builder.inventoryDataQuery.append(" LEFT JOIN (");
				 builder.inventoryDataQuery.append(availabilityQuery);
				 builder.inventoryDataQuery.append(") as availabilityQuery ON ManagedObject.MOID=availabilityQuery.MOID");

			}
			return;
		 }
		String availabilityQuery = getAvailabilityQueryForInventory(params, builder, "inventoryQuery");
		
		if(availabilityQuery!=null) {
			builder.inventoryDataQuery.append(" left join (");
			builder.inventoryDataQuery.append(availabilityQuery);
			builder.inventoryDataQuery.append(") as availabilityQuery on ManagedObject.NAME=availabilityQuery.NAME");
		}
	}

	public void getDeviceDownHistoryQueryForInventory(AdvancedReportBuilder builder) {
		// The join is on MOID against elementid, and the subquery yields one row per downtime
		// interval overlapping the window, so a device with several outages appears on several
		// rows.
		if(builder.deviceDownTimeMonitorList.isEmpty()) {
			return;
		}
		String deviceDownHistoryQuery = getDeviceDownHistoryQueryForInventory(params, builder, "inventoryQuery");
		
		if(deviceDownHistoryQuery!=null) {
			builder.inventoryDataQuery.append(" left join (");
			builder.inventoryDataQuery.append(deviceDownHistoryQuery);
			builder.inventoryDataQuery.append(") as deviceDownHistoryQuery on ManagedObject.MOID=deviceDownHistoryQuery.elementid");
		}
	}

	/**
	 * type is passed through as "1" for URLs or "2" for services, and any other value produces no
	 * scheduled availability join. On-demand requests ignore type and use the same MOID join as
	 * device inventory.
	 */
	public void getAvailabilityForURL(AdvancedReportBuilder builder,String type) {
		if(builder.isOnDemandRequest){
			String availabilityQuery = getAvailabilityQueryForInventoryOnDemand(builder);
			if(availabilityQuery!=null){
				 builder.inventoryDataQuery.append(" LEFT JOIN (");
				 builder.inventoryDataQuery.append(availabilityQuery);
				 builder.inventoryDataQuery.append(") as availabilityQuery ON ManagedObject.MOID=availabilityQuery.MOID");
			}
			return;
		 }
		String availQuery = this.getAvailabilityQueryForURLandService(params, type, builder, "inventoryQuery");
		if (availQuery != null) {
			builder.inventoryDataQuery.append(" left join (");
			builder.inventoryDataQuery.append(availQuery);
			builder.inventoryDataQuery.append(") as availabilityQuery on");
			builder.inventoryDataQuery.append(" ManagedObject.NAME=availabilityQuery.moname ");
		}
	}

	public void getInterfaceModuleQuery(AdvancedReportBuilder builder) {

		if (builder.perfMonitorsList != null && !builder.perfMonitorsList.isEmpty()) {

			// The interface speed headers below are added whenever performance monitors exist,
			// even if no query comes back and no join is made.
			AdvReportsMonitorsDataUtil monitorsUtil  = new AdvReportsMonitorsDataUtil();
			String query = null;
			if (builder.isOnDemandRequest) {
				query = monitorsUtil.getInterfacePerfQueryODReports(builder);
			}
			else{
				query = monitorsUtil.getInterfacePerformanceQuery(builder, params);
			}
			builder.headerList.add("perfQuery.IFSPEEDIN");
			builder.headerList.add("perfQuery.IFSPEEDOUT");

			if (query != null) {
				builder.inventoryDataQuery.append(" left join ( ");
				builder.inventoryDataQuery.append(query);
				builder.inventoryDataQuery.append(" ) as perfQuery on inventoryQuery.NAME=perfQuery.INTERFACENAME ");
			}
		}
	}

	public void getServiceAndUrlMonitorQuery(AdvancedReportBuilder builder, String type) {
		AdvReportsMonitorsDataUtil monitorsUtil = new AdvReportsMonitorsDataUtil();
		// responseMonitorsList must be non-null here. The response_time header is registered
		// before the null check, so it is present even when no join is added.
		if (builder.responseMonitorsList.contains("ResponseTime")) {
			String query = monitorsUtil.getResponseTimeQueryForURLandService(params, type, builder.headerList, builder);
			builder.monitorColumnHeaders.put("response_time", "webclient.devices.details.responsetime");
			if (query != null) {
				builder.inventoryDataQuery.append(" left join ( ");
				builder.inventoryDataQuery.append(query);
				builder.inventoryDataQuery.append(" ) as respTimeQuery on inventoryQuery.MOID=respTimeQuery.monitorMOID ");
			}
		}
	}
	public String getPerformanceMonitorQuery(AdvancedReportBuilder builder) {
		if (builder.perfMonitorsList != null) {
			try {
				List<String> tables = new ArrayList<>();
				// On-demand data sits in one detail table. Otherwise getStatsTable picks the
				// granularity for the window and the monitors' stats tables are mapped to the
				// matching _DAILY or _HOURLY archive tables. If the chosen table is neither daily
				// nor hourly, tables stays empty and the method returns null.
				if(builder.isOnDemandRequest) {
					tables.add("PR_PERFORMANCEDETAILS");
				}
				else {
					List<String> statsTables = ReportUtil.getInstance().getStatsDataTable(builder.perfMonitorsList.toArray(new String[0]));
					String tableName = ReportUtil.getInstance().getStatsTable(params.time.startTime, params.time.endTime, params.time.timeWindow, true); 
					boolean isDailyTable = tableName.startsWith("STATSDATA_DAILY");
				    boolean isHourlyTable = tableName.startsWith("STATSDATA_HOURLY");
				    if (isDailyTable) {
				        // For daily tables the time-window or business-hour rule is switched off;
				        // the hourly branch leaves it as it was.
				        params.addTimeWindowOrBHRule = false;
				        statsTables = ReportUtil.getInstance().changeStatsTableForStorage(statsTables, "_DAILY");
				        tables = ReportUtil.getInstance().getArchiveTableList(statsTables, params.time.startTime, params.time.endTime);
				    } else if (isHourlyTable) {
				    	statsTables =  ReportUtil.getInstance().changeStatsTableForStorage(statsTables, "_HOURLY");
				    	tables = ReportUtil.getInstance().getArchiveTableList(statsTables, params.time.startTime, params.time.endTime);
				    }
				}
				OpManagerLogger.printLog(4, "Advanced report Performance monitors : " + Arrays.toString(builder.perfMonitorsList.toArray(new String[0])));
				// Added to tablesSize, so this count accumulates with whatever the builder already
				// held.
				builder.tablesSize += (tables == null ? 0 : tables.size());
				if (tables == null || tables.isEmpty()) {
					OpManagerLogger.printLog(1, "Advanced report Performance Query tables list is empty");
					return null;
				}
				OpManagerLogger.printLog(1, "Advanced report Performance tables list to query : "+tables.toString());
	
				StringBuffer sb = new StringBuffer();
				boolean firstTable = true;
				// Graph details give each monitor its display label. A monitor with no matching
				// GRAPHNAME gets no columns in the outer select, though getCriteria still binds it
				// in the POLICYNAME filter.
				List graphList = GraphInfoDBUtil.getInstance().getGraphDetails(builder.perfMonitorsList.toArray(new String[0]));
	
				sb.append("SELECT DEVICENAME");
	
				for (String monitor : builder.perfMonitorsList) {
					String key = null;
					for (Object obj : graphList) {
						Properties prop = (Properties) obj;
						if (monitor.equals(prop.get(GraphConstants.GRAPHNAME))) {
							// Label form is "<display name> - <y-axis text> $-$", later suffixed
							// with Min, Max or Avg.
							key = NmsUtil.GetString(prop.get(GraphConstants.DISPLAYNAME) + "") + " - " + NmsUtil.GetString(prop.get(GraphConstants.YAXISTEXT) + "") + " $-$";
							break;
						}
					}
					if (key != null) {
						// Each labelled monitor yields three pivot columns: MIN, MAX and AVG taken
						// only from rows whose POLICYNAME equals the bound monitor name. Three "?"
						// are written and three values pushed, in that order, so stmtValues stays
						// aligned with the text.
						String monitorColumn = constructMonitorColumnName(monitor, "MIN",builder.headerList);
						sb.append(",MIN(case when POLICYNAME = ");
						sb.append("?");
						builder.stmtValues.add(monitor);
						builder.stmtTypes.add("STRING");
						sb.append(" then min end) as ");
						sb.append(monitorColumn);
						// Headers are keyed by the alias with its double quotes stripped.
						builder.monitorColumnHeaders.put(monitorColumn.replaceAll("\"",""),key+"Min");
	
						monitorColumn = constructMonitorColumnName(monitor, "MAX",builder.headerList);
						sb.append(",MAX(case when POLICYNAME = ");
						sb.append("?");
						builder.stmtValues.add(monitor);
						builder.stmtTypes.add("STRING");
						sb.append(" then max end) as ");
						sb.append(monitorColumn);
						builder.monitorColumnHeaders.put(monitorColumn.replaceAll("\"",""),key+"Max");
	
						monitorColumn = constructMonitorColumnName(monitor, "VAL",builder.headerList);
						sb.append(",AVG(case when POLICYNAME = ");
						sb.append("?");
						builder.stmtValues.add(monitor);
						builder.stmtTypes.add("STRING");
						sb.append(" then val end) as ");
						sb.append(monitorColumn);
						builder.monitorColumnHeaders.put(monitorColumn.replaceAll("\"",""),key+"Avg");
					}
				}
	
                // The middle level merges rows from all tables per policy and device and ranks
                // devices within each policy by their average, ascending normally and descending
                // when params.range.type is 1.
                sb.append(" FROM (SELECT POLICYNAME,DEVICENAME,MIN(min) AS min,MAX(max) AS max,AVG(VAL) AS val,");
                sb.append("RANK() OVER (Partition BY POLICYNAME ORDER BY AVG(val) ");
				if(params.range.type==1){
					sb.append(" DESC ");
		        }
				sb.append(") AS Rank FROM (");
	
				// One UNION ALL branch per table. Within a branch the placeholders come in the
				// order REQUESTID (on-demand only), then one per monitor from getCriteria, and
				// values are pushed in that same order after the select-list ones above.
				for (String statsDataTableName : tables) {
					if (firstTable) {
						firstTable = false;
					} else {
						sb.append(" UNION ALL ");
					}
					sb.append("SELECT POLICYNAME, gd.DISPLAYNAME AS GRAPHDISPLAYNAME, mo.NAME AS DEVICENAME,MIN(MINVALUE) as min,MAX(MAXVALUE) as max,AVG(VAL) AS val");
					sb.append(" FROM POLLEDDATA pd INNER JOIN GRAPHDETAILS gd ON pd.POLICYNAME=gd.GRAPHNAME INNER JOIN ManagedObject mo ON pd.AGENT=mo.NAME INNER JOIN ");
					sb.append(statsDataTableName);
					sb.append(" st ON pd.ID=st.POLLID WHERE ");
					if(builder.isOnDemandRequest){
						sb.append(" st.REQUESTID = ? AND ");
						builder.stmtValues.add(builder.onDemandRequestId);
						builder.stmtTypes.add("NUMERIC");
					}
					sb.append("POLICYNAME IN (");
					sb.append(getCriteria(builder));
					sb.append(")");
					sb.append(EXCLUDE_PD_NAMES);			
                    // Scheduled runs limit rows with the shared time block; on-demand rows are
                    // limited by the REQUESTID filter instead.
                    if(!builder.isOnDemandRequest){
					    sb.append(" AND (");
					    sb.append(ReportUtil.getTimeBlock(params));
					    sb.append(") ");
                    }
					sb.append(" AND mo.MOID in (");
					// With MOID criteria the fixed marker token is written instead of the criteria
					// text; both end up inside mo.MOID in (...).
					if (builder.moidAsCriteria && builder.criteriaMoid != null) {
						sb.append(getPlaceHolderForMOID(builder));
					}
					else{
						sb.append(getInventoryQueryCriteria());
					}
					sb.append(") GROUP BY POLICYNAME,gd.DISPLAYNAME,mo.NAME,mo.DISPLAYNAME");
				}
				sb.append(") AS t1 GROUP BY ");
				sb.append("POLICYNAME,GRAPHDISPLAYNAME,DEVICENAME");
				// The outer level collapses the per-policy rows to one row per DEVICENAME, where
				// the CASE pivots pick out each monitor's values.
				sb.append(") as topQuery group by DEVICENAME");
	
				OpManagerLogger.printLog(1, "Advanced report Performance Query : " + sb.toString());
	
				return sb.toString();
	
			} catch (Exception ex) {
				// On any exception the stack trace is printed and null is returned, so
				// getDeviceModuleQuery adds no performance join.
				ex.printStackTrace();
			}
	
		}
		return null;
	}
	/**
	 * Replaces -, #, %, space, backslash, / and & with underscores and appends an underscore plus
	 * the suffix; while headerList holds that exact text, another underscore is added. The result
	 * is lowercased, cut to 58 characters when longer (first 20, 20 around length/2, last 18),
	 * double-quoted, added to headerList and returned. Example: a 60-character name keeps
	 * characters 0-19, 20-39 and 42-59. A null or empty policyName returns null.
	 */
	private String constructMonitorColumnName(String policyName, String suffix, List<String> headerList) {
		if (policyName != null && policyName.length() > 0) {
			StringBuffer buffer = new StringBuffer(policyName.replaceAll("-", "_").replaceAll("#", "_").replaceAll("%", "_").replaceAll(" ", "_").replaceAll("\\\\", "_").replaceAll("/", "_").replaceAll("&", "_").trim());
			buffer.append("_");
			buffer.append(suffix);
			while (headerList.contains(buffer.toString())) {
				buffer.append("_");
			}

			String aliasName = buffer.toString().toLowerCase();
			int length = aliasName.length();

			if (length > 58) {
				aliasName = aliasName.substring(0, 20) + aliasName.substring((length / 2 - 10), (length / 2 + 10)) + aliasName.substring(length - 18);
			}
			aliasName = "\"" + aliasName + "\"";
			headerList.add(aliasName);
			return aliasName;
		}
		return null;
	}
	private String getCriteria(AdvancedReportBuilder builder) {
		StringBuilder sb = new StringBuilder();
		// Writes one "?" per performance monitor, joined by commas, and pushes each name as a
		// STRING value; the trailing comma is stripped. It is called once per table branch, so the
		// names are pushed again for every table. An empty list yields empty text.
		for (Object monitorName : builder.perfMonitorsList) {
			sb.append("?").append(COMMA);
			builder.stmtValues.add(monitorName);
			builder.stmtTypes.add("STRING");
		}
		return sb.toString().replaceAll(",$", "");
	}

	 public String getQueryForPacketLossAndResponseTimeOnDemand(AdvancedReportBuilder builder) {
	        // Any monitor other than Packet_Loss is treated as response time. Each column ends
	        // with a comma and the last character is then swapped for " FROM "; with an empty list
	        // that removes the comma after DEVICENAME, giving "SELECT DEVICENAME FROM ...".
	        StringBuffer query = new StringBuffer("SELECT DEVICENAME,");
	        String monitorName = null;
	        for (String strMonitorName : builder.responseMonitorsList) {
	            monitorName = strMonitorName;
	            if (monitorName.equals("Packet_Loss")) {
	                query.append("PACKETLOSS as packetloss "); //No I18N
	                query.append(","); //No I18N
	                builder.headerList.add("packetloss");
	                String packetLoss = NmsUtil.GetString("PacketLoss") + " - "
								        + NmsUtil.GetString("Percentage");
	                builder.monitorColumnHeaders.put("packetloss",packetLoss);
	            } else {
	                query.append("RESPONSETIME as responsetime "); //No I18N
	                query.append(","); //No I18N
	                builder.headerList.add("responsetime");
	                builder.monitorColumnHeaders.put("responsetime",
								     NmsUtil.GetString("ResponseTime") + " - " + NmsUtil.GetString("MilliSeconds"));
	            }
	        }
	        query.replace(query.length() - 1, query.length(), " FROM "); //No I18N
	        query.append("PR_RESPONSETIMEDETAILS");
	        query.append(" WHERE REQUESTID = ? "); //No I18N
	        builder.stmtValues.add(builder.onDemandRequestId);
	        builder.stmtTypes.add("NUMERIC");
	        return query.toString();
	    }	 
	  /**
	   * Inner branches average val per parent object and INSTANCE for each table, skipping -1
	   * values and keeping only stat polled data. The outer select pivots Device and Packet_Loss
	   * into columns, averaging across tables and rounding to whole numbers. instance is pasted
	   * into the IN list as written, so it must already be quoted SQL literals, as
	   * getDeviceModuleQuery builds them.
	   */
	  public String getQueryForPacketLossAndResponseTime(AdvancedReportBuilder builder, ReportParams rparams,List tableList, String instance) {
			StringBuilder sb = new StringBuilder();
			String timeBlock = ReportUtil.getTimeBlock(rparams);
			sb.append("SELECT pobj as DEVICENAME ");
			if(instance.contains("Device")) {
				sb.append(",CAST(ROUND(AVG(case when INSTANCE = 'Device' then val end),0)as decimal ) as response_time ");
				builder.headerList.add("response_time");
				String responseTime = NmsUtil.GetString("ResponseTime") + " - " + NmsUtil.GetString("MilliSeconds");
				builder.monitorColumnHeaders.put("response_time",responseTime);
			}
			if(instance.contains("Packet_Loss")) {
				sb.append(",CAST(ROUND(AVG(case when INSTANCE = 'Packet_Loss' then val end),0) as decimal ) as packet_loss ");
				builder.headerList.add("packet_loss");
				String packetLoss = NmsUtil.GetString("PacketLoss") + " - " + NmsUtil.GetString("Percentage");
				builder.monitorColumnHeaders.put("packet_loss",packetLoss);
			}
			sb.append("FROM( ");
			String prefix = "select PolledData.PARENTOBJ as pobj,ROUND(avg(VAL),0) as val,INSTANCE from ";
			boolean isFirst = true;

			// The same suffix text ends every branch; only the table name placed before it
			// changes.
			StringBuffer suffix = new StringBuffer(" as statsD INNER JOIN PolledData ON statsD.POLLID=PolledData.ID AND PolledData.NAME = 'stat' AND VAL!='-1' AND INSTANCE in(" + instance + ") INNER JOIN ManagedObject as mo ON PolledData.PARENTOBJ=mo.NAME INNER JOIN OpManagerObject ON PolledData.PARENTOBJ=OpManagerObject.NAME ");
			if(builder.isOnDemandRequest){
				suffix.append("WHERE statsD.REQUESTID = ? AND mo.moid in (");
				builder.stmtTypes.add("NUMERIC");
				builder.stmtValues.add(builder.onDemandRequestId);
			}
			else{
				suffix.append("WHERE ("+timeBlock+") AND mo.moid in (");
			}
			Iterator it = tableList.iterator();
			// tableList must hold at least one table, because the first pass calls next() without
			// checking hasNext(). Example: three tables give two UNION ALL and raise
			// unionQueryCount by 2, plus 3 more when inventory criteria fill the MOID filter.
			while (isFirst || it.hasNext()) {
				if (!isFirst) {
					sb.append(" UNION ALL ");
					unionQueryCount++;
					sb.append(prefix);
				} else{
					sb.append(prefix);
					isFirst = false;
				}

				sb.append(it.next().toString());
				sb.append(suffix);
				if (builder.moidAsCriteria && builder.criteriaMoid != null) {
					sb.append(getPlaceHolderForMOID(builder));
				} else {
					sb.append(getInventoryQueryCriteria());
				}
				sb.append(") ");
				sb.append(" group by PARENTOBJ,INSTANCE");
			}
			sb.append(" ) as respPacketQuery GROUP BY pobj");

			OpManagerLogger.printLog(1, "Advanced Report Query for PacketLoss and ResponeTime: " + sb.toString());

			return sb.toString();
		}
	  
	/**
	 * Names that are not availability monitors are skipped. With isPGSQL the alias and header key
	 * are lowercased, since PostgreSQL folds unquoted identifiers to lowercase, keeping the result
	 * column name and its header key equal. The trailing comma becomes " FROM "; if no monitor
	 * qualifies, the comma after MOID is replaced instead.
	 */
	public String getAvailabilityQueryForInventoryOnDemand(AdvancedReportBuilder builder){
			StringBuffer query = new StringBuffer("SELECT MOID,");
			for (String availMonitor : builder.availMonitorsList) {
				if (!isAvailabilityMonitor(availMonitor)) {
					continue;
				}
				query.append(availMonitor);
				query.append(" as ");
				if(builder.isPGSQL) {
					query.append(availMonitor.toLowerCase());
					builder.monitorColumnHeaders.put(availMonitor.toLowerCase(), AdvancedReportsUtil.allAvailabilityMonitorsNamevsDisplayName.get(availMonitor));
				}
				else {
					query.append(availMonitor);
					builder.monitorColumnHeaders.put(availMonitor, AdvancedReportsUtil.allAvailabilityMonitorsNamevsDisplayName.get(availMonitor));
				}
				query.append(COMMA);
			}
			query.replace(query.length() - 1, query.length(), " FROM ");
			query.append("PR_AVAILABILITYDETAILS");
			query.append(" WHERE REQUESTID = ? ");
			builder.stmtValues.add(builder.onDemandRequestId);
			builder.stmtTypes.add("NUMERIC");
			return query.toString();
	 }
	 
	 /**
	  * Lists the DownTime tables covering the start and end times; only tableName and tablesList
	  * are filled.
	  */
	 public TimeObject getDownTimeObject(ReportParams rparams) throws Exception {
	        TimeObject tObj= new TimeObject();
	        tObj.tableName = "DownTime";
	        tObj.tablesList = AvailabilityDataTableHandler.getInstance().getTableListForTimeFrame(Long.valueOf(rparams.time.startTime), Long.valueOf(rparams.time.endTime),tObj.tableName);
	        return tObj;
	    }
	 	 
	 public String getAvailabilityQueryForInventory(ReportParams rparams, AdvancedReportBuilder builder, String headerPrefix) {

	        try {
	            // No tables for the window means no availability join, signalled by returning
	            // null.
	            TimeObject tObj = ReportUtil.getTimeObject(rparams);

	            if (tObj.tablesList == null || tObj.tablesList.isEmpty()) {
	                return null;
	            }
	            boolean availMonitor = false;
	            StringBuffer sb = new StringBuffer();
	            // Default per-row availability is the percentage of time not down; the .0001 in
	            // the denominator makes an all-zero row give 100 instead of dividing by zero.
	            // Example: ELEMENTDOWN 10, PARENTDOWN 0, DEPENDENTUNAVAILABLE 0 and UPTIME 90 give
	            // (1 - 10/100.0001)*100, rounded to 90.
	            String prefix = "select mo.DISPLAYNAME AS DEVICENAME,mo.NAME,ROUND(((1-(((SUM(ELEMENTDOWN)+SUM(PARENTDOWN)+SUM(DEPENDENTUNAVAILABLE))*1.0)/(SUM(ELEMENTDOWN)+SUM(PARENTDOWN)+SUM(DEPENDENTUNAVAILABLE)+SUM(UPTIME)+.0001)))*100), 0) as val,mo.MOID from PolledData pd INNER JOIN ManagedObject mo ON mo.NAME=pd.AGENT and pd.NAME='stat' INNER JOIN "; //No I18N
				
                // With inventoryData each chosen monitor is summed twice: per collection time in
                // the innermost branches, then per device in the middle level. The outer level
                // selects those sums and, if Availability was asked for, computes it from the four
                // summed components to three decimals.
                if(rparams.parameterMap.containsKey("inventoryData"))
                {
                	 String availabilityStringForPrefix = "";
                     String availabilityStringForQuery = "";
                     StringBuffer monitorsToAppendInPrefix = new StringBuffer("");
    				StringBuffer monitorsToAppendInQuery = new StringBuffer("");
    				if (builder.availMonitorsList != null && builder.availMonitorsList.contains("Availability")) {
                    	availabilityStringForPrefix = " SUM(ELEMENTDOWN) AS ELEMENTDOWN,SUM(DEPENDENTUNAVAILABLE) AS DEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS PARENTDOWN,SUM(UPTIME) AS UPTIME, ";
                    	availabilityStringForQuery = " ROUND(((1-(((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)*1.0)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100), 3) as availability, ";
                    	// Availability is removed from the builder's own list, so later calls on
                    	// the same builder no longer see it; availMonitor records that the four
                    	// components are already summed by availabilityStringForPrefix.
                    	builder.availMonitorsList.remove("Availability");
                    	if(builder.isPGSQL) {
                    		builder.monitorColumnHeaders.put("availability", "webclient.availreport.chartlabel.availability");	
                    	}
                    	else {
                    		builder.monitorColumnHeaders.put("Availability", "webclient.availreport.chartlabel.availability");
                    	}
                    	availMonitor = true;
                    }

                    for (Object monitorName : builder.availMonitorsList) {
                        if (!isAvailabilityMonitor(monitorName)) {
                            continue;
                        }

                        monitorsToAppendInQuery.append(monitorName.toString());
                        monitorsToAppendInQuery.append(" , ");
                        if(builder.isPGSQL) {
                        	builder.monitorColumnHeaders.put(monitorName.toString().toLowerCase(), AdvancedReportsUtil.allAvailabilityMonitorsNamevsDisplayName.get(monitorName.toString()));
                        }
                        else {
                        	builder.monitorColumnHeaders.put(monitorName.toString(), AdvancedReportsUtil.allAvailabilityMonitorsNamevsDisplayName.get(monitorName.toString()));
                        }

                        // The four components already come from availabilityStringForPrefix, so
                        // they are not summed a second time; they still go into the outer select
                        // list above.
                        if (availMonitor && (monitorName.toString().equals("ELEMENTDOWN") ||
                        		monitorName.toString().equals("DEPENDENTUNAVAILABLE") ||
                        		monitorName.toString().equals("PARENTDOWN") ||
                        		monitorName.toString().equals("UPTIME"))) {
                            continue;
                        }
                        monitorsToAppendInPrefix.append("SUM (");
                        monitorsToAppendInPrefix.append(monitorName.toString());
                        monitorsToAppendInPrefix.append(") AS ");
                        monitorsToAppendInPrefix.append(monitorName.toString());
                        monitorsToAppendInPrefix.append(" , ");
                    }
                    monitorsToAppendInPrefix.append(availabilityStringForPrefix);
                    monitorsToAppendInQuery.append(availabilityStringForQuery);

                    sb.append("select NAME,  ");
                    sb.append(monitorsToAppendInQuery);
                    sb.append(" MOID  from ( select DEVICENAME,NAME,");
                    sb.append(monitorsToAppendInPrefix);
                    sb.append(" MOID  from ( ");

                    StringBuffer localPrefix = new StringBuffer(" select mo.DISPLAYNAME AS DEVICENAME,mo.NAME,COLLECTIONTIME, ");
                    localPrefix.append(monitorsToAppendInPrefix);
                    // Interface reports join polled data by parent object under IntfStats; device
                    // reports join by agent under stat.
                    if (rparams.isIntf) {
                        localPrefix.append(" mo.MOID from PolledData pd INNER JOIN ManagedObject mo ON mo.NAME=pd.ParentObj and pd.NAME='IntfStats' INNER JOIN ");
                    } else {
                        localPrefix.append(" mo.MOID from PolledData pd INNER JOIN ManagedObject mo ON mo.NAME=pd.AGENT and pd.NAME='stat' INNER JOIN ");
                    }
                    prefix = localPrefix.toString();
                }
                else
                {
                	// Without inventoryData the prefix above supplies DEVICENAME and a val per
                	// row, which the closing text averages per device.
                	sb.append("select NAME,val,MOID from ( select DEVICENAME,NAME,ROUND(avg(val),0) as val,MOID from (");
                }
               
	            List tablesList = tObj.tablesList;
	            Iterator it = tablesList.iterator();
	            // Each branch keeps COLLECTIONTIME after the start and up to and including the
	            // end, plus the time-window block when it is not empty.
	            StringBuffer timeWindowBlock =  ReportUtil.getAvlTimeWindowBlock(rparams, "COLLECTIONTIME", DB_TYPE);

	            boolean isFirst = true;
	            while (it.hasNext()) {

	                if (!isFirst) {
	                    sb.append(" UNION ALL "); //No I18N
	                }
	                sb.append(prefix);
	                sb.append(it.next());
	                sb.append(" ON ELEMENTID=mo.MOID AND COLLECTIONTIME > '"); //No I18N
	                sb.append(new OpManagerTimeStamp(rparams.time.startTime));
	                sb.append("' AND COLLECTIONTIME <= '"); //No I18N
	                sb.append(new OpManagerTimeStamp(rparams.time.endTime));
	                sb.append("'"); //No I18N
	                if (timeWindowBlock.length() > 0) {
	                    sb.append(" AND ").append(timeWindowBlock); //No I18N
	                }
	                isFirst = false;
	                // Grouping by COLLECTIONTIME keeps one row per sample time, which the middle
	                // level then sums or averages per device.
	                sb.append(" GROUP BY mo.DISPLAYNAME,mo.NAME,COLLECTIONTIME,mo.MOID");
	            }
	            sb.append(") as temp group by DEVICENAME,NAME,MOID) as final");
	            OpManagerLogger.printLog(1, "AdvancedReport Query for Availability : " + sb.toString());

	            return sb.toString();
	        } catch (Exception ex) {
	            ex.printStackTrace();
	        }
	        return null;
	 }
	 
	 private String getDeviceDownHistoryQueryForInventory(ReportParams rparams, AdvancedReportBuilder builder, String headerPrefix) {

	        try {
	        	// deviceDownTimeMonitorList needs at least two entries: the first is labelled
	        	// start of downtime and the second end of downtime, with the keys lowercased when
	        	// isPGSQL is set.
	        	TimeObject tObj = getDownTimeObject(rparams);
						
	            String downTimeStart = NmsUtil.GetString("opm.advreports.downTimeHistory") + " $-$" + NmsUtil.GetString("webclient.availreport.seriesnames.startdowntime");
	            String downTimeEnd = NmsUtil.GetString("opm.advreports.downTimeHistory") + " $-$" + NmsUtil.GetString("webclient.availreport.seriesnames.enddowntime");
	            if(builder.isPGSQL){
	            	builder.monitorColumnHeaders.put(builder.deviceDownTimeMonitorList.get(0).toLowerCase(),downTimeStart);
	            	builder.monitorColumnHeaders.put(builder.deviceDownTimeMonitorList.get(1).toLowerCase(),downTimeEnd);
	            }
	            else{
	            	builder.monitorColumnHeaders.put(builder.deviceDownTimeMonitorList.get(0),downTimeStart);
	            	builder.monitorColumnHeaders.put(builder.deviceDownTimeMonitorList.get(1),downTimeEnd);
	            }
	            // Local zone offset in seconds at the moment of the call, e.g. 3,600,000 ms for
	            // UTC+01:00 becomes 3600. The MSSQL branches add it after converting epoch
	            // seconds, shifting the window limits to local time.
	            int offSet= (TimeZone.getDefault().getOffset(System.currentTimeMillis()))/1000;
	            
	            StringBuilder sb = new StringBuilder();
	            StringBuilder prefix = new StringBuilder();
	            StringBuilder tablequery1 = new StringBuilder();
	            StringBuilder tablequery2 = new StringBuilder();
	            
	            String dbType = PureServerUtils.getDatabaseName();

	            // Three select lists are built in step: sb reads the named columns as stored,
	            // prefix clamps them to the window for rows from DOWNTIMESTART, and tablequery2
	            // turns DOWNTIMESTART's epoch-millisecond STARTTIME into a timestamp.
	            sb.append("SELECT elementid");
	            prefix.append("SELECT elementid");
	            tablequery2.append("SELECT elementid");
	            
	            for (String columnName : builder.deviceDownTimeMonitorList){
	            	sb.append(", ");
	            	sb.append(columnName);
	            	
	            	prefix.append(", ");
	            	tablequery2.append(", ");
	            	
	            	// A STARTTIME earlier than the window start is replaced by the window start.
	            	// The rparams times are in milliseconds, so /1000L turns e.g. 1700000000123
	            	// into 1700000000 seconds.
	            	if(columnName.equalsIgnoreCase("STARTTIME")) {
	            		if(dbType.equals("MSSQL")){
							prefix.append(" CASE WHEN (STARTTIME < DATEADD(s, "+offSet+", DATEADD(s,"+rparams.time.startTime/1000L+",'01-01-1970 00:00:00.000'))) THEN DATEADD(s, "+offSet+", DATEADD(s,"+rparams.time.startTime/1000L+",'01-01-1970 00:00:00.000')) ELSE STARTTIME END AS STARTTIME ");	            			
	            		}
	            		else{
	            			prefix.append(" CASE WHEN (STARTTIME < to_timestamp("+rparams.time.startTime/1000L+")) THEN to_timestamp("+rparams.time.startTime/1000L+") ELSE STARTTIME END AS STARTTIME ");	            					            			
	            		}	            		
	            		if(dbType.equals("MSSQL")){	            			
	            			tablequery2.append("DATEADD(s, "+offSet+", DATEADD(s,STARTTIME/1000,'01-01-1970 00:00:00.000')) as STARTTIME");
	            		}
	            		else{
	            			tablequery2.append("to_timestamp(STARTTIME/1000) as STARTTIME");	            					            			
	            		}	            		
						}
	            	else if(columnName.equalsIgnoreCase("ENDTIME")) {						
						// Rows from DOWNTIMESTART take the window end as ENDTIME, in both prefix
						// and tablequery2, instead of any stored value.
						if(dbType.equals("MSSQL")){	            			
	            			prefix.append("DATEADD(s, "+offSet+", DATEADD(s,"+rparams.time.endTime/1000L+",'01-01-1970 00:00:00.000')) as ").append(columnName);
	            			tablequery2.append("DATEADD(s, "+offSet+", DATEADD(s,"+rparams.time.endTime/1000L+",'01-01-1970 00:00:00.000')) as ENDTIME");
	            		}
	            		else{
	            			prefix.append("to_timestamp("+rparams.time.endTime/1000L+") as ").append(columnName);	            					            			
	            			tablequery2.append("to_timestamp("+rparams.time.endTime/1000L+") as ENDTIME");
	            		}				
						}
	            }
				
	            prefix.append(" FROM (");
	            tablequery2.append(" FROM DOWNTIMESTART");
				
				StringBuilder downTimeStartQuery = new StringBuilder();
				// Wraps the DOWNTIMESTART select so the converted times can be filtered, keeping
				// rows whose span overlaps the window: ENDTIME at or after the start and STARTTIME
				// at or before the end.
				downTimeStartQuery.append(prefix.toString()).append(tablequery2.toString()).append(") as downTimeStartQuery");
				downTimeStartQuery.append(" WHERE ").append("ENDTIME >= '"); //No I18N
				downTimeStartQuery.append(new OpManagerTimeStamp(rparams.time.startTime));
				downTimeStartQuery.append("' AND STARTTIME <= '"); //No I18N
				downTimeStartQuery.append(new OpManagerTimeStamp(rparams.time.endTime)); 
				downTimeStartQuery.append(SINGLE_QUOTE);
				
	            // Outages from each DownTime table are kept with the same overlap test. A trailing
	            // UNION ALL links them to the DOWNTIMESTART query, which is always appended, so
	            // with no tables the history holds only DOWNTIMESTART rows.
	            if (tObj.tablesList != null && !tObj.tablesList.isEmpty()) {
		            boolean isFirst = true;
		            List tablesList = tObj.tablesList;
		            Iterator it = tablesList.iterator();
		            
		            while (it.hasNext()) {
		                if (!isFirst) {
		                	tablequery1.append(" UNION ALL ");
		                }
		                tablequery1.append(sb.toString());
		                tablequery1.append(" FROM ");
		                tablequery1.append(it.next());
		                tablequery1.append(" WHERE ").append("STARTTIME <= '"); //No I18N
		                tablequery1.append(new OpManagerTimeStamp(rparams.time.endTime));
		                tablequery1.append("' AND ENDTIME >= '"); //No I18N
		                tablequery1.append( new OpManagerTimeStamp(rparams.time.startTime));
		                tablequery1.append(SINGLE_QUOTE); //No I18N
		                isFirst = false;		                
		            }
		            tablequery1.append(" UNION ALL ");		            
	            }
	            
	            // sb already holds the outer select list; the union is placed beneath it as
	            // DOWNTIMEHISTORY.
	            sb.append(" FROM (");
	            tablequery1.append(downTimeStartQuery.toString());
	            sb.append(tablequery1.toString());
	            sb.append(") AS DOWNTIMEHISTORY");
	            OpManagerLogger.printLog(1, "AdvancedReport Query for Device DownTime History : " + sb.toString());
	            return sb.toString();
	        }
	        catch (Exception ex) {
	            ex.printStackTrace();
	        }
	        return null;
	 }
	 
	 public String getAvailabilityQueryForURLandService(ReportParams rparams, String type, AdvancedReportBuilder builder, String headerPrefix) {
	        try {
	            TimeObject tObj = ReportUtil.getTimeObject(rparams);
	            if (tObj.tablesList == null || tObj.tablesList.isEmpty()) {
	                return null;
	            }
	            StringBuffer sb = new StringBuffer();
	            String prefix = "";
	       
				String availabilityStringForPrefix = "";
				String availabilityStringForQuery = "";
				StringBuffer monitorsToAppendInPrefix = new StringBuffer("");
				StringBuffer monitorsToAppendInQuery = new StringBuffer("");
				// Unlike the inventory version, the per-row level here computes availability to
				// whole percent and lists the raw component columns, while the outer level sums
				// the components and averages val. Availability is again removed from the
				// builder's list.
				if (builder.availMonitorsList != null && builder.availMonitorsList.contains("Availability")) {
					availabilityStringForPrefix = " ROUND(((1-(((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)*1.0)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100), 0) as val, ";
					availabilityStringForQuery = " CAST(ROUND(avg(val),0) as decimal) as availability, ";
					builder.availMonitorsList.remove("Availability");
					if (builder.isPGSQL) {
						builder.monitorColumnHeaders.put("availability", "webclient.availreport.chartlabel.availability");
					} else {
						builder.monitorColumnHeaders.put("Availability", "webclient.availreport.chartlabel.availability");
					}
				}

				for (Object monitorName : builder.availMonitorsList) {
					if (!isAvailabilityMonitor(monitorName)) {
						continue;
					}
					monitorsToAppendInPrefix.append(monitorName.toString());
					monitorsToAppendInPrefix.append(" , ");
					monitorsToAppendInQuery.append("SUM (");
					monitorsToAppendInQuery.append(monitorName.toString());
					monitorsToAppendInQuery.append(") AS ");
					monitorsToAppendInQuery.append(monitorName.toString());
					monitorsToAppendInQuery.append(" , ");
					if (builder.isPGSQL) {
						builder.monitorColumnHeaders.put(monitorName.toString().toLowerCase(), AdvancedReportsUtil.allAvailabilityMonitorsNamevsDisplayName.get(monitorName.toString()));
					} else {
						builder.monitorColumnHeaders.put(monitorName.toString(), AdvancedReportsUtil.allAvailabilityMonitorsNamevsDisplayName.get(monitorName.toString()));
					}
				}
	            monitorsToAppendInPrefix.append(availabilityStringForPrefix);
	            monitorsToAppendInQuery.append(availabilityStringForQuery);

	            sb.append(" select monitorname, devicename, moname, ");
	            sb.append(monitorsToAppendInQuery);
	            sb.append( " parentmoname from ( ");
	            
	            // type "2" reads InetService objects and inner-joins their parent device, so
	            // services without a matching parent are dropped. type "1" reads URL objects and
	            // left-joins the parent, so a URL keeps its row with a null devicename. Any other
	            // type returns null.
	            if (type.equals("2")) {
	            	/**
	            	 *  <temp1> contains information about services. Query is performed to get their parent moname
	            	 *  <temp2>  contains parent device name and parent displayname.
	            	 */
	            	prefix = "select monitorname, devicename,eId, COLLECTIONTIME , "
	            	+ monitorsToAppendInPrefix
	            	+ " moname,parentmoname from ( select temp1.moname as moname, eId, monitorname, "
	            	+ "managedobject.displayname as devicename, parentmoname from ( select managedobject.type as monitorname, "
	            	+"managedobject.name as moname, managedobject.parentkey as parentmoname, managedobject.moid as eId from ManagedObject where classname='InetService' ) as temp1 "
	            	+ "inner join managedobject on managedobject.name = temp1.parentmoname ) as temp2 inner join ";
				} else if (type.equals("1")) {
					/**
					 * <managedobject> contains device and url information <urlobject> contains the information about url, its
					 * display name and its site name i.e URLObject.NAME. The site name is used to find the parent device.
					 */
					prefix = "select temp2.devicename,temp2.eId,COLLECTIONTIME, temp2.urlmonitor as monitorname, "
							+ monitorsToAppendInPrefix
							+ " temp2.moname,parentmoname from ( "
							+ "select managedobject.displayname as devicename , temp1.moid as eId, temp1.moname as moname, temp1.displayname as urlmonitor,parentmoname from "
							+ "( select moid,type,parentkey as parentmoname,displayname,managedobject.name as moName from urlobject inner join managedobject on managedobject.name = urlobject.name ) as temp1 "
							+ "left join managedobject on managedobject.name=temp1.parentmoname ) as temp2 inner join ";
				} else {
					return null;
				}
	            List tablesList = tObj.tablesList;
	            Iterator it = tablesList.iterator();
	            String dbType = PureServerUtils.getDatabaseName();
	            StringBuffer timeWindowBlock =  ReportUtil.getAvlTimeWindowBlock(rparams, "COLLECTIONTIME", dbType);

	            boolean isFirst = true;
	            while (it.hasNext()) {

	                if (!isFirst) {
	                    sb.append(" UNION ALL "); //No I18N
	                }
	                sb.append(prefix);
	                sb.append(it.next());
	                // Each table is joined on ELEMENTID to the monitor's MOID (eId) with an
	                // exclusive start and inclusive end. Branches are not grouped, so the closing
	                // GROUP BY does all the aggregation.
	                sb.append(" ON ELEMENTID=temp2.eId AND COLLECTIONTIME > '"); //No I18N
	                sb.append(new OpManagerTimeStamp(rparams.time.startTime));
	                sb.append("' AND COLLECTIONTIME <= '"); //No I18N
	                sb.append(new OpManagerTimeStamp(rparams.time.endTime));
	                sb.append("'"); //No I18N
	                if (timeWindowBlock.length() > 0) {
	                    sb.append(" AND ").append(timeWindowBlock); //No I18N
	                }
	                isFirst = false;
	            }
	            sb.append(") as temp3 group by monitorname, devicename, moname,parentmoname"); //No I18N
	            return sb.toString();
	        } catch (Exception ex) {
	            ex.printStackTrace();
	        }
	        return null;
	    }
	    
	 private String getInventoryQueryCriteria() {
		    // Each use of the criteria text bumps unionQueryCount, so the count rises once per
		    // placement in the SQL.
		    unionQueryCount++;
	        return inventoryQueryCriteria;
	}
	 /**
	  * Returns the same marker token on every call regardless of builder; it stands where a MOID
	  * list belongs inside mo.MOID in (...).
	  */
	 private String getPlaceHolderForMOID(AdvancedReportBuilder builder){
			return "#moidToReplace#";
		}
	 /**
	  * False for null; otherwise true only when the name is a key of the availability
	  * name-to-display-name map, which also supplies the header labels.
	  */
	 private boolean isAvailabilityMonitor(Object monitorName) {
			return monitorName != null && AdvancedReportsUtil.allAvailabilityMonitorsNamevsDisplayName.containsKey(monitorName.toString());
		}
	 
}
