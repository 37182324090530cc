/*
 * Builds a storage growth-trend table by comparing each polled metric's statistics on the day
 * holding the report's start time with those on the day holding its end time. generateReport calls
 * getData, which runs getQuery and getQueryResult once per day to fetch per-poll MIN, MAX and AVG
 * from daily or hourly archive tables, then pairs the start and end rows by poll ID. For each pair
 * it appends the percent growth, the growth per day over the span between the two days, and a
 * forecast of utilisation after noOfDaysToForeCast days, all computed by SANReportUtil.
 * Unsupported filters, a non-comparison condition or an exception thrown inside getData make it
 * return null instead of a table.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataObject;
import com.me.opstor.utils.QueryUtil;
import com.me.opstor.utils.SANReportUtil;

import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class GrowthTrendReport implements ReportDataSource {

    /**
     * Header labels in display order, resolved from resource keys when the report object is
     * created; generateReport copies them into a new list on each call.
     */
    private String[] localisedColumnNames = {
        NmsUtil.GetString("dashboard.desc.opstor"),
        NmsUtil.GetString("webclient.reports.tags.monitorname"),
        NmsUtil.GetString("webclient.report.startutilmin"),
        NmsUtil.GetString("webclient.report.startutilmax"),
        NmsUtil.GetString("webclient.report.startutilavg"),
        NmsUtil.GetString("webclient.report.endutilmin"),
        NmsUtil.GetString("webclient.report.endutilmax"),
        NmsUtil.GetString("webclient.report.endutilavg"),
        NmsUtil.GetString("webclient.report.growthratepercent"),
        NmsUtil.GetString("webclient.report.growthperdat"),
        NmsUtil.GetString("webclient.report.futureutilavg"),
    };

	/**
	 * Headers and pageDef are set even when getData returns null, and only the skip lists depend
	 * on having data. Index 0 of each data row holds moName.
	 */
	@Override
	public ReportResponse generateReport(ReportParams params) throws DataNotFoundException {
		ReportResponse toRet=new ReportResponse();
        toRet.reportData = this.getData(params);

        if(toRet.reportData != null){
            HashMap addnlMap = new HashMap();
            ArrayList skipCol = new ArrayList();
            skipCol.add(new Integer(0));
            addnlMap.put("SKIPCOLUMNS", skipCol);
            ArrayList skipHeaders = new ArrayList();
            skipHeaders.add(new Integer(0));
            addnlMap.put("SKIPHEADERS", skipHeaders);
            toRet.additionalRespData = addnlMap;
        }
        toRet.pageDef = "StorageGrowthTrend";
        toRet.headers = new ArrayList<String>(Arrays.asList(localisedColumnNames));
        return toRet;
	}

	/**
	 * Writes nothing to toWrite and always returns true.
	 */
	@Override
	public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) {
		return true;
	}
	
    /**
     * Returns a list of rows, an empty list when either day yields no rows, or null for rejected
     * parameters or an exception. category, bview and logicalGroupId must be unset, since the
     * queries built here do not use them.
     */
    public Object getData(ReportParams params) throws DataNotFoundException {
        try{
        	if (params.category != null) {
                OpManagerLogger.printLog(1, "GrowthTrendReport:: category parameter is not supported for this report");
                return null;
            }
            if (params.bview != null) {
                OpManagerLogger.printLog(1, "GrowthTrendReport:: bview parameter is not supported for this report");
                return null;
            }
            if (params.logicalGroupId != 0) {
                OpManagerLogger.printLog(1, "GrowthTrendReport:: logicalGroup parameter is not supported for this report");
                return null;
            }   
            String pdName = (String)params.addnlParams.get("graphName");
            String condition = (String)params.addnlParams.get("condition");
            // condition is later written straight into the HAVING clause as an operator, so only
            // the seven operators accepted by isComparisonOperator pass. A null condition skips
            // this check.
            if (condition != null && !isComparisonOperator(condition.trim())) {
                OpManagerLogger.printLog(1, "GrowthTrendReport:: condition parameter is not a comparison operator");
                return null;
            }
            String criteriaCount = (String)params.addnlParams.get("criteriaCount");
            // A missing or non-numeric noOfDaysToForeCast throws here and, through the catch at
            // the end, makes getData return null.
            int noOfDaysToForeCast = Integer.valueOf((String)params.addnlParams.get("noOfDaysToForeCast"));
            long startTime = params.time.startTime;
            long endTime = params.time.endTime;
            OpManagerLogger.printLog(4, "GrowthTrendReport:: Start time :: " + startTime + " :: End time:: " + endTime);
            // statsTables lists the base stats tables for pdName. Each pass below works on its own
            // copy, so both passes start from the same base list.
            List<String> statsTables = ReportUtil.getInstance().getStatsTables(pdName);
            OpManagerLogger.printLog(4, "GrowthTrendReport:: StatsTable list :: " + statsTables);
            // Two one-day windows: index 0 covers the day holding startTime and index 1 the day
            // holding endTime. The loop runs once for each, and i tells the passes apart.
            ArrayList<long []> timeList = new ArrayList<long []>();
            timeList.add(SANReportUtil.findDayStartAndEndTimeInMillis(startTime));
            timeList.add(SANReportUtil.findDayStartAndEndTimeInMillis(endTime));
            int i = 0;
            List<Map<String,Object>> startList = new ArrayList<Map<String,Object>>();
            List<Map<String,Object>> endList = new ArrayList<Map<String,Object>>();
            List<List> finalList = new ArrayList<List>();
            for(long[] trendTimePeriod : timeList){
            	List<String> tableList = new ArrayList<String>();
            	OpManagerLogger.printLog(4, "GrowthTrendReport::trend Start time :: " + startTime + " ::trend End time:: " + endTime);
                // The time window picks between daily, hourly or raw tables; for raw tables
                // tableList stays empty and getQuery returns null, so the pass finds no rows.
                String tableName = ReportUtil.getInstance().getStatsTable(trendTimePeriod[0], trendTimePeriod[1], params.time.timeWindow);
                OpManagerLogger.printLog(4, "GrowthTrendReport:: table name :: " + tableName);
                // The prefix of the chosen table decides which suffix is handed to
                // changeStatsTableForStorage, and so which archive tables are queried.
                boolean isDailyTable = tableName.startsWith("STATSDATA_DAILY");
                boolean isHourlyTable = tableName.startsWith("STATSDATA_HOURLY");
                List<String> statsCopy = new ArrayList<String>();
                statsCopy.addAll(statsTables);
                if (isDailyTable) {
                    statsCopy = ReportUtil.getInstance().changeStatsTableForStorage(statsCopy, "_DAILY");
                    tableList = ReportUtil.getInstance().getArchiveTableList(statsCopy, trendTimePeriod[0], trendTimePeriod[1]);
                }
                else if (isHourlyTable) {
                	statsCopy = ReportUtil.getInstance().changeStatsTableForStorage(statsCopy, "_HOURLY");
                    tableList = ReportUtil.getInstance().getArchiveTableList(statsCopy, trendTimePeriod[0], trendTimePeriod[1]);
                }

                OpManagerLogger.printLog(4, "GrowthTrendReport:: Table list :: " + tableList);
                // showOnly caps the rows fetched per day; getQuery passes it into the limit
                // clause.
                int limit = params.range.showOnly;
                ArrayList stmtValues = new ArrayList();
                ArrayList<Integer> stmtTypes = new ArrayList<Integer>();
                String qry = getQuery(params, tableList, pdName, trendTimePeriod[0], trendTimePeriod[1], limit,condition,criteriaCount, stmtValues, stmtTypes);
                OpManagerLogger.printLog(4, "GrowthTrendReport:: Query :: " + qry);
                // A null query, whether from an empty table list or from a failure in getQuery,
                // gives an empty list for that day.
                List<Map<String,Object>> list = qry == null ? new ArrayList<Map<String,Object>>() : getQueryResult(qry,limit,stmtValues,stmtTypes);
                if(i == 0){
                	if(!list.isEmpty()){
                		startList.addAll(list);
                    }
                }else{
                	if(!list.isEmpty()){
                		endList.addAll(list);
                    }
                }
                i++;
            }
            // Only polls present on both days are reported; with either day empty the result is
            // an empty list.
            if(!startList.isEmpty() && !endList.isEmpty()){
            	// Rows are first laid out as [moName, displayName, pollID, pollName, startMin,
            	// startMax, startAvg]. Start rows without a moName are dropped.
            	for (Map<String,Object> map : startList) {
            		String moName = (String)map.get("moName");
            		if(moName != null){
            			List list = new ArrayList();
                    	list.add(moName);
                    	list.add(map.get("displayName"));
                    	list.add(map.get("pollID"));
                    	list.add(map.get("pollName"));
                    	list.add(map.get("min"));
                    	list.add(map.get("max"));
                    	list.add(map.get("avg"));
                    	finalList.add(list);
            		}
            	}
            	if(!finalList.isEmpty()){
    		    	for(Iterator<List> rows = finalList.iterator(); rows.hasNext();){
    		    		List list = rows.next();
    		    		// Removing pollID leaves [moName, displayName, pollName, startMin,
    		    		// startMax, startAvg], six entries, so appending the three end-day values
    		    		// makes nine.
    		    		long pollID = (Long) list.remove(2);
    		    		// Linear scan for the first end-day row with the same poll ID; any later
    		    		// row with that ID is ignored.
    		    		for (Map<String,Object> endMap : endList) {
    		    			long endPollID = (Long) endMap.get("pollID");
                            if (pollID == endPollID) {
                            	list.add(endMap.get("min"));
                            	list.add(endMap.get("max"));
                            	list.add(endMap.get("avg"));
                            	break;
                            }
                    	}
    		    		// A poll without values on the end day has no growth and is left out.
    		    		if (list.size() < 9) {
    		    			rows.remove();
    		    			continue;
    		    		}
    		    		
    		    		BigInteger pastUtilization = BigInteger.ZERO;
    		    		BigInteger presentUtilization = BigInteger.ZERO;
    		    		// Index 5 is the start-day average and index 8 the end-day average; both
    		    		// are Longs because getQueryResult reads AVG with getLong.
    		    		pastUtilization = BigInteger.valueOf( (Long) list.get(5));
    		    		presentUtilization = BigInteger.valueOf((Long)list.get(8));
    		    		
    		    		float percentGrowthRate = 0f;
    		    		double growthRatePerDay = 0D;
    		    		
    		    		// Growth is measured on the two averages only. The min and max values are
    		    		// shown but take no part in any calculation.
    		    		percentGrowthRate = SANReportUtil.findPercentGrowthRate(presentUtilization, pastUtilization);
    		    		list.add(percentGrowthRate);  // Growth Rate percentage over period
    		    		
    		    		// Days between the two day starts, rounded and never below 1. A start day
    		    		// of the 1st and an end day of the 31st give 30; both times on the same
    		    		// day give 0, which is raised to 1. Rounding also absorbs a gap that is
    		    		// not a whole number of days, so 29.96 becomes 30.
    		    		int periodDays = (int) Math.max(1L, Math.round((timeList.get(1)[0] - timeList.get(0)[0]) / (double) TimeUnit.DAYS.toMillis(1)));
    		    		growthRatePerDay = SANReportUtil.findGrowthRatePerDay(presentUtilization.doubleValue(), pastUtilization.doubleValue(), periodDays);
    		    		list.add(growthRatePerDay);  // Average growth rate per day
    		    		
    		    		BigInteger futureUtilization = presentUtilization;
    		    		// The forecast extends present utilisation at the per-day rate for
    		    		// noOfDaysToForeCast days. After this the row holds twelve entries.
    		    		futureUtilization = SANReportUtil.projectUtilizationAtRateAfterDays(presentUtilization, growthRatePerDay, noOfDaysToForeCast);
    		    		list.add(futureUtilization);
    		    	}
            	}
            	
            }
            return finalList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Exact match against the seven SQL comparison operators; the caller trims the value before
     * checking it.
     */
    private static boolean isComparisonOperator(String op) {
        return Arrays.asList("=", "<>", "!=", "<", ">", "<=", ">=").contains(op);
    }
    
    /**
     * Runs the prepared query and maps each row by column position into pollID, pollName, moName,
     * displayName, min, max and avg, so the query's select list must keep that order. SQL errors
     * are printed and the rows read so far are returned, so a failure shows up as fewer rows or
     * none.
     */
    private List < Map <String,Object>> getQueryResult (String qry,int limit,ArrayList stmtValues, ArrayList stmtTypes){
    	List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
    	ResultSet rs = null;
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = NmsUtil.relapi.getPreparedStatement(qry);
            // Values bind to the ? placeholders in list order, which is why getQuery adds each
            // value at the moment it appends the matching placeholder.
            ReportUtil.addPreparedStatementValues(preparedStatement, stmtValues, stmtTypes);
            OpManagerLogger.printLog(4, "GrowthTrendReport:: Query: " + preparedStatement.toString());
            rs = NmsUtil.relapi.executeQuery(preparedStatement);
            Map<String,Object> map;
            while(rs.next()) {
            	map = new HashMap<String,Object>();
            	
            	map.put("pollID", rs.getObject(1));
            	map.put("pollName", rs.getObject(2));
            	map.put("moName", rs.getObject(3));
            	map.put("displayName", rs.getObject(4));
            	map.put("min", rs.getObject(5));
            	map.put("max", rs.getObject(6));
            	// SQL NULL is read as 0 here.
            	map.put("avg", rs.getLong(7));
            	
            	list.add(map);
            }
        }catch(NmsStorageException | UserTransactionException | SQLException e ){
        	 e.printStackTrace();
        } finally {
        	try { if (rs != null) { rs.close(); } }catch(Exception e){ };
            try { if (preparedStatement != null) { preparedStatement.close(); } } catch(Exception e) { e.printStackTrace(); }
        }
    	return list;
    }
    
    /**
     * Builds one SELECT per archive table and joins them with UNION. Each SELECT aggregates a
     * poll's values between fromTime and toTime for polls whose name ends with pollName, and a row
     * limit is then appended. stmtValues and stmtTypes are filled in step with the placeholders.
     * Returns null for an empty table list or on any exception.
     */
    private String getQuery(ReportParams params,List<String> tableList, String pollName, long fromTime, long toTime, int limit,String condition,String criteriaCount, ArrayList stmtValues, ArrayList stmtTypes) {
        try {
            StringBuilder finalQueryBuffer = new StringBuilder();
            String finalQuery = null;

            if (tableList.isEmpty()) {
                return null;
            }
            boolean isFirstTable = true;
            for (String tableName : tableList) {
                if (!isFirstTable) {
                    finalQueryBuffer.append(" union ");
                }
                StringBuffer selectQueryBuffer = new StringBuffer("");
                // For daily and hourly tables, MIN and MAX come from MINVALUE and MAXVALUE and AVG
                // from VAL.
                if (tableName.contains("DAILY") || tableName.contains("HOURLY"))
                {
                    selectQueryBuffer.append("SELECT PolledData.ID, PolledData.NAME AS POLLNAME, ManagedObject.NAME,ManagedObject.DISPLAYNAME,MIN(");
                    selectQueryBuffer.append(tableName).append(".MINVALUE) AS MIN, MAX(");
                    selectQueryBuffer.append(tableName).append(".MAXVALUE) AS MAX, AVG(");
                    selectQueryBuffer.append(tableName).append(".VAL) AS AVG FROM ");
                    selectQueryBuffer.append(tableName).append(" INNER JOIN ");
                    selectQueryBuffer.append("PolledData ON ");
                    selectQueryBuffer.append(tableName).append(".POLLID=").append("PolledData.ID INNER JOIN ");
                    selectQueryBuffer.append("ManagedObject ON PolledData.AGENT=ManagedObject.NAME ");
                    // The business-view filter text sits before WHERE, so any values it adds to
                    // stmtValues come ahead of the time bounds, matching placeholder order.
                    if (params.userName != null) {
                        selectQueryBuffer.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", params.userName, stmtValues, stmtTypes));
                    }
                    selectQueryBuffer.append(" WHERE (");
                    selectQueryBuffer.append(tableName).append(".TTIME > ?");
                    stmtValues.add(fromTime);
                    stmtTypes.add(ReportUtil.LONG);
                    selectQueryBuffer.append(") and (");
                    selectQueryBuffer.append(tableName).append(".TTIME < ?");
                    stmtValues.add(toTime);
                    stmtTypes.add(ReportUtil.LONG);
                    selectQueryBuffer.append(") and (");
                    // Case-insensitive suffix match. A pollName of "Size" binds "%size", which
                    // matches both "DiskSize" and "disksize".
                    selectQueryBuffer.append("lower(PolledData.NAME) like ?");
                    stmtValues.add("%" + pollName.toLowerCase());
                    stmtTypes.add(ReportUtil.STRING);
                    selectQueryBuffer.append(") ");
                    
                    // A customerId restricts the rows to managed objects of that site.
                    if (params.customerId != null) {
                    	selectQueryBuffer.append(" and ManagedObject.SITEID = ?");
                    	stmtValues.add(params.customerId);
                        stmtTypes.add(ReportUtil.LONG);
                    }
                    
                    selectQueryBuffer.append(" GROUP BY PolledData.ID, PolledData.NAME, ManagedObject.NAME,ManagedObject.DISPLAYNAME");
                    // The HAVING filter applies only when both condition and criteriaCount are
                    // given. For example, ">" with "80" keeps polls whose average VAL in this
                    // table exceeds 80.
                    if(condition != null && criteriaCount != null){
                    	selectQueryBuffer.append(" HAVING (AVG(").append(tableName).append(".VAL) ").append(condition);
                        selectQueryBuffer.append(" ?");
                        stmtValues.add(criteriaCount);
                        stmtTypes.add(ReportUtil.LONG);
                        selectQueryBuffer.append(")");
                    }
                } else {
                    // In this branch MIN, MAX and AVG are all taken from VAL.
                    selectQueryBuffer.append("SELECT PolledData.ID, PolledData.NAME AS POLLNAME, ManagedObject.NAME,ManagedObject.DISPLAYNAME,MIN(");
                    selectQueryBuffer.append(tableName).append(".VAL) AS MIN, MAX(");
                    selectQueryBuffer.append(tableName).append(".VAL) AS MAX, AVG(");
                    selectQueryBuffer.append(tableName).append(".VAL) AS AVG FROM ");
                    selectQueryBuffer.append(tableName).append(" INNER JOIN ");
                    selectQueryBuffer.append("PolledData ON ");
                    selectQueryBuffer.append(tableName).append(".POLLID=").append("PolledData.ID INNER JOIN ");
                    selectQueryBuffer.append("ManagedObject ON PolledData.AGENT=ManagedObject.NAME ");
                    if (params.userName != null) {
                        selectQueryBuffer.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", params.userName, stmtValues, stmtTypes));
                    }
                    selectQueryBuffer.append(" WHERE (");
                    selectQueryBuffer.append(tableName).append(".TTIME > ?");
                    stmtValues.add(fromTime);
                    stmtTypes.add(ReportUtil.LONG);
                    selectQueryBuffer.append(") and (?");
                    stmtValues.add(tableName);
                    stmtTypes.add(ReportUtil.STRING);
                    selectQueryBuffer.append(".TTIME < ?");
                    stmtValues.add(toTime);
                    stmtTypes.add(ReportUtil.LONG);
                    selectQueryBuffer.append(") and (");
                    selectQueryBuffer.append("lower(PolledData.NAME) like ?");
                    stmtValues.add("%" + pollName.toLowerCase());
                    stmtTypes.add(ReportUtil.STRING);
                    selectQueryBuffer.append("'").append(") ");
                    if (params.customerId != null) {
                    	selectQueryBuffer.append(" and ManagedObject.SITEID = ?");
                    	stmtValues.add(params.customerId);
                        stmtTypes.add(ReportUtil.LONG);
                    }
                    selectQueryBuffer.append(" GROUP BY PolledData.ID, PolledData.NAME, ManagedObject.NAME,ManagedObject.DISPLAYNAME");
                    selectQueryBuffer.append(" HAVING (AVG(").append(tableName).append(".VAL) ").append("?");
                    selectQueryBuffer.append(condition).append(" ?");
                    stmtValues.add(criteriaCount);
                    stmtTypes.add(ReportUtil.LONG);
                    selectQueryBuffer.append(")");
                }

                finalQueryBuffer.append(selectQueryBuffer);
                isFirstTable = false;
            }
            finalQuery = finalQueryBuffer.toString();
            finalQuery = QueryUtil.addLimit(finalQuery, 0, limit, false, "AVG");                    

            // PostgreSQL gets two more values after all the others, limit then offset. MSSQL gets
            // the row range offset+1 to offset+limit. With a limit of 10 that is 10 and 0, or 1
            // and 10. Other databases get no extra values.
            String db = PureServerUtils.getDatabaseName().toLowerCase();
            // The offset is fixed at 0, so only the first page of rows is fetched.
            int offset = 0;
            if (db.equals("postgresql")) {
                stmtValues.add(limit);
                stmtTypes.add(ReportUtil.LONG);
                stmtValues.add(offset);
                stmtTypes.add(ReportUtil.LONG);
            } else if (db.equals("mssql")) {
                stmtValues.add(offset + 1);
                stmtTypes.add(ReportUtil.LONG);
                stmtValues.add(offset + limit);
                stmtTypes.add(ReportUtil.LONG);
            }
            return finalQuery;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
