/*
 * Builds a disk usage forecast report for each polled partition. generateReport first calls
 * getQueryStringForCurVal, which reads the newest hourly stats table from the last two days and
 * selects each poll's value at its last polled time. getData runs that statement and keeps one row
 * per POLLID. It then passes those poll ids to getQueryString, which unions the daily stats tables
 * across the report range to get each poll's history. A linear regression of value against time is
 * fitted per poll, and forecasts for 90, 120 and 360 days ahead are appended to each row.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import net.sourceforge.openforecast.DataPoint;
import net.sourceforge.openforecast.DataSet;
import net.sourceforge.openforecast.Observation;
import net.sourceforge.openforecast.models.MultipleLinearRegressionModel;

public class DiskForecastByTime implements ReportDataSource 
{
	/**
	 * Header labels read from resource keys in the constructor; generateReport copies them into
	 * each response.
	 */
	private String[] localisedColumnNames ;
	/**
	 * Days ahead to forecast, in output order; each entry adds one column to every row in getData.
	 */
	private final int [] period ={90,120,360};

	public DiskForecastByTime()
	{
		localisedColumnNames = new String[]{ NmsUtil.GetString("webclient.widget.devicename"),NmsUtil.GetString("webclient.reports.tags.Partition"),NmsUtil.GetString("webclient.widget.usedpercen")};
	}
	/**
	 * In the Standard edition an empty response is returned, with no headers, page or data. A
	 * DataNotFoundException from the current-value query propagates to the caller.
	 */
	public ReportResponse generateReport(ReportParams params) throws DataNotFoundException
	{
		if(NmsUtil.isOPMStandardEdition){
			return new ReportResponse();
		}

		ReportResponse toRet = new ReportResponse();
		toRet.headers = new ArrayList<>( Arrays.asList(localisedColumnNames));
		toRet.pageDef =getPageReturn();
		// The current-value statement is prepared here, but it is executed and closed inside
		// getData.
		PreparedStatement queryString = getQueryStringForCurVal(params);
		toRet.reportData = getData(queryString,params);
		
		return toRet;
	}
	
	/**
	 * Protected so a subclass can name a different page for the same data.
	 */
	protected String getPageReturn()
	{
		return "diskForecastByTime";
	}
	
	/**
	 * Returns true without writing anything to toWrite.
	 */
	public boolean copyAs(Object originalID , Object toCopyID , DataObject toWrite)
	{
		return true;
	}
	
	/**
	 * Binds every list entry as a POLICYNAME string.
	 */
	protected PreparedStatement getQueryString(ReportParams params,String policyNames) throws DataNotFoundException
	{
		return getQueryString(params, policyNames, false);
	}

	// byPollId: the list holds poll ids, as the disk report's own history query takes them, instead
	// of policy names.
	private PreparedStatement getQueryString(ReportParams params,String policyNames,boolean byPollId) throws DataNotFoundException
	{
		// Both bounds come from the report's time range and choose which daily tables are unioned.
		long startTime = params.time.startTime;
		long endTime = params.time.endTime;
		List tableList = DynamicTableHandler.getInstance().getTables("STATSDATA_DAILY", startTime, endTime);

		if(tableList.isEmpty())
		{
			throw new DataNotFoundException();
		}
		String tableName = "";

		StringBuffer queryBuf = new StringBuffer("SELECT * from (");

		Iterator it = tableList.iterator();
		LinkedHashMap<Integer, String> stringQueryParams = new LinkedHashMap<Integer, String>();
		LinkedHashMap<Integer, Long> longQueryParams = new LinkedHashMap<Integer, Long>();		

		// One running parameter index across all union branches. For example, with a category set,
		// two poll ids and customerId "3", the first table uses 1 (category), 2 and 3 (poll ids)
		// and 4 (site), and the next table starts at 5.
		int queryParamsKey = 1; 
		boolean firstTime=true;
		
		// A comma-separated customer id becomes a SITEID IN filter in every branch; each id is
		// parsed as a long.
		String customerId = params.customerId != null ? params.customerId.toString() : null;
		while(it.hasNext())
		{
			// Branches after the first are joined with UNION ALL, so the same POLLID and TTIME can
			// appear once per table.
			if(!firstTime)
			{
				queryBuf.append(" UNION ALL ");
			}
			firstTime=false;
			tableName  = (String)it.next();
			ArrayList<String> psStmtValues = new ArrayList<String>(1);
			ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>(1);
			// getSubQuery adds the category and bview values before the POLICYNAME or POLLID list,
			// matching the order of its placeholders.
			queryBuf.append(getSubQuery(params,tableName,policyNames,byPollId,psStmtValues,psStmtValTypes));
			// Every value getSubQuery collected, including any from the business view user filter,
			// is bound as a string.
			if(psStmtValues != null && !psStmtValues.isEmpty())
			{
				for (Object value : psStmtValues) {
					stringQueryParams.put(queryParamsKey, (String) value);
					queryParamsKey++;
				}
			}
			// getSubQuery adds one POLICYNAME or POLLID placeholder for each comma-separated entry,
			// so the same number of trimmed values is bound here.
			if(policyNames != null && policyNames.length() != 0 ){
				String[] policyNamesArray = policyNames.split(",");
				for(int i=0; i< policyNamesArray.length; i++){
					if(byPollId){
						longQueryParams.put(queryParamsKey, Long.parseLong(policyNamesArray[i].trim()));
					}else{
						stringQueryParams.put(queryParamsKey, policyNamesArray[i].trim());
					}
					queryParamsKey++;
				}
			}
			if (customerId != null) {
				String[] customerIdArray = customerId.split(",");
				String queryParams = "";
				for (int i = 0; i < customerIdArray.length; i++) {
					if (i == 0) {
						queryParams = "?";
					} else {
						queryParams = queryParams + ",?";
					}
					longQueryParams.put(queryParamsKey, Long.parseLong(customerIdArray[i]));
					queryParamsKey++;
				}
				// Appended after getSubQuery's WHERE clause and before this branch's GROUP BY, so
				// it joins the time block with AND.
				queryBuf.append(" AND mo.SITEID in (").append(queryParams).append(") ");
			}
			queryBuf.append(" GROUP By DISPLAYNAME,PolledData.AGENT,PolledData.Name,TTIME,POLLID");
		}
		// The union is wrapped as a derived table so one ORDER BY covers every branch.
		queryBuf.append(") AS temp ");
		queryBuf.append(getOrderBy(params));
		PreparedStatement stmt = null;
		
		// Binding order does not matter because each value carries its own index. If preparing or
		// binding fails, the trace is printed and the statement is returned as it stands.
		try{
			stmt = ConnectionPool.getInstance().getPreparedStatement(queryBuf.toString());
			for(Map.Entry<Integer, String> entry : stringQueryParams.entrySet()){
				stmt.setString(entry.getKey().intValue(), entry.getValue());
			}
			for(Map.Entry<Integer, Long> entry : longQueryParams.entrySet()){
				stmt.setLong(entry.getKey().intValue(), entry.getValue().longValue());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return stmt;		
	}
	
	/**
	 * Range type 1 sorts by value, highest first; type 2 sorts lowest first; any other type sorts
	 * by display name.
	 */
	protected String getOrderBy(ReportParams params)
	{
		switch(params.range.type)
		{
			case 1:
				return  " order by val DESC ";
			case 2:
				return " order by val ";
			default:
				return " order by DISPLAYNAME";
		}			
	}
	
	/**
	 * Takes ownership of ps and closes it, together with the statement it prepares itself. Any
	 * exception is printed, and the rows built so far are returned.
	 */
	protected List getData(PreparedStatement ps,ReportParams params)
	{
		
		ResultSet rs =null;
		ResultSet rs1 =null;
		PreparedStatement prepstat = null;
		List dataList = new ArrayList();
		
		try{
			rs = ps.executeQuery();
			DataPoint dp = null;
			DataSet observedData = null;
			LinkedHashMap<String, DataSet> pollKeys = new LinkedHashMap<String, DataSet>();
			HashMap<String,Vector> dataMap = new HashMap<String,Vector>();
			while(rs.next())
			{
				// Holds display name, agent, partition name and current value. The forecasts are
				// appended to it later.
				Vector row = new Vector();
				String pollId = rs.getString(6);
				observedData =new DataSet();

				// Copies columns 1 to 4 as strings; column 6 (POLLID) is the key.
				for(int i =1;i<5;i++){
				    row.addElement(rs.getString(i));
				}
					
				// One row per poll id; a later row with the same POLLID replaces an earlier one.
				dataMap.put(pollId, row);
			}
			Set set = (dataMap).keySet();
			// The POLLID key set is turned into a comma list, for example "[12, 40]" becomes "12,
			// 40". It is passed to getQueryString as its policyNames argument, where it is split
			// on commas and bound as POLLID values.
			String str = set.toString();
			str = str.replace("[","");
			str = str.replace("]","");

			prepstat = getQueryString(params,str,true);
			rs1 = prepstat.executeQuery();
			
			while(rs1.next()) 
			{
				// Observations are grouped by POLLID in the order the history rows arrive, which
				// follows getOrderBy. That order decides which rows come first in the report.
				String pollId = rs1.getString(6);
				if(!pollKeys.containsKey(pollId)){
					observedData = new DataSet();
				}else {
					observedData = pollKeys.get(pollId);
				}
				// The dependent value is column 4 (averaged val), read with getInt. The
				// independent "x" is column 5, the TTIME of the sample.
				dp = new Observation(rs1.getInt(4));
				dp.setIndependentValue("x",rs1.getDouble(5));
				observedData.add(dp);
				pollKeys.put(pollId, observedData);
			}
			
			Iterator it = pollKeys.entrySet().iterator();
			// Range type 0 includes every poll. Otherwise the loop stops once showOnly rows are
			// built; for example, showOnly 10 yields at most 10 rows.
			while(it.hasNext() && (params.range.type == 0 || dataList.size() < params.range.showOnly))
			{
				Map.Entry dataSets = (Map.Entry)it.next();
				observedData = (DataSet) dataSets.getValue();
				// The current-value row for this poll receives the forecast columns in place.
				Vector row = dataMap.get(dataSets.getKey());
				
				// A fresh model is fitted per poll, using only the time variable "x".
				MultipleLinearRegressionModel forecaster = new MultipleLinearRegressionModel(new String[] { "x" });
				forecaster.init(observedData);

				// forecast the usage the given number of days ahead
				for(int i:period){  
					DataPoint dpt = new Observation(0);
					// The point to predict is now plus i days in milliseconds; for 90 days that is
					// 90 × 86,400,000 = 7,776,000,000 ms ahead. It lies on the same axis as the
					// TTIME values the model was fitted on.
					dpt.setIndependentValue("x", System.currentTimeMillis() + i * 24L*60*60*1000);
					Double forecastedValue = forecaster.forecast(dpt);
					DecimalFormat df = new DecimalFormat("#.##");
					// A NaN forecast shows the localized "not available" text. A negative one is
					// shown as 0. Others keep at most two decimals, so 87.456 becomes "87.46".
					row.addElement( forecastedValue.isNaN() ? NmsUtil.GetString("webclient.reports.diskforecast.na") : 
						df.format(forecastedValue < 0.00 ? 0.00 : forecastedValue));
				}
                dataList.add(row);
			}
			
			
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// Closes both result sets and both statements; errors while closing are ignored.
			try{
				if(rs!=null)
				{
					rs.close();
				}
				if(rs1 != null)
				{
					rs1.close();
				}
				if(ps!=null)
				{
					ps.close();
				}
				if(prepstat != null)
				{
					prepstat.close() ;
				}
			}catch(Exception e)
			{
			}
		}
		return dataList;
	}
	
	/**
	 * Builds one union branch: the average value per row of the given daily table, joined to
	 * PolledData and ManagedObject. Placeholders appear in this order: category, business view or
	 * user filter, then the POLICYNAME or POLLID list. The caller binds values in that same order.
	 */
	private StringBuffer getSubQuery(ReportParams params , String tableName, String pollIds, boolean byPollId, ArrayList psStmtValues, ArrayList<Integer> psStmtValTypes)
	{
		StringBuffer queryBuf = new StringBuffer();
		queryBuf.append(" SELECT DISPLAYNAME,PolledData.AGENT,PolledData.Name,avg(val) as val,TTIME,POLLID FROM ");
		queryBuf.append(tableName);
		queryBuf.append(" AS statsD INNER JOIN PolledData ON statsD.POLLID=PolledData.ID INNER JOIN ManagedObject AS mo ON PolledData.PARENTOBJ=mo.NAME ");
		// A category filter adds one string placeholder, recorded in psStmtValues.
		if(params.category != null)
		{
			queryBuf.append (" INNER JOIN OpManagerObject as obj ON  obj.NAME=mo.NAME AND obj.CATEGORY=?");
			psStmtValues.add(params.category);
			psStmtValTypes.add(ReportUtil.STRING);
		}
		// A business view takes precedence; the per-user filter is added only when no bview is
		// given.
		if(params.bview != null)
		{
			queryBuf.append(" INNER JOIN GroupTable as GT ON mo.NAME=GT.MEMBERNAME AND GT.NAME=?");
			psStmtValues.add(params.bview) ;
			psStmtValTypes.add(ReportUtil.STRING) ;
		}
		else if(params.userName != null)
		{
			queryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME", params.userName, psStmtValues, psStmtValTypes));
		}
		queryBuf.append(" WHERE ");
		// The time condition always follows WHERE, so any later filter joins it with AND.
		queryBuf.append(ReportUtil.getTimeBlock(params));
		// With no list, no POLICYNAME or POLLID filter is added, and the caller binds nothing more
		// for this table.
		if(pollIds == null || pollIds.length() == 0 )
		return queryBuf;
		String queryParams = "";
		String[] pollIDsArray = pollIds.split(",");
		for(int i=0; i< pollIDsArray.length; i++){
			if(i == 0){
				queryParams = queryParams + "?";
			}
			else{
				queryParams = queryParams + ",?";
			}
		}
		// byPollId filters on statsD.POLLID; otherwise it filters on POLICYNAME.
		queryBuf.append(byPollId ? " AND statsD.POLLID IN (" : " AND POLICYNAME IN (").append(queryParams).append(")");
		return queryBuf;
	}
	
	/**
	 * Passes a null graph list, which selects the fixed partition-policy filter in
	 * getSubQueryForCurVal.
	 */
	protected PreparedStatement getQueryStringForCurVal(ReportParams params ) throws DataNotFoundException
	{
		return getQueryStringForCurVal(params, null);
	}
	
	protected PreparedStatement getQueryStringForCurVal(ReportParams params , String graphNameStr) throws DataNotFoundException
	{
		long startTime = params.time.startTime;
		long endTime = params.time.endTime;
		// only the last two days of hourly tables are considered
		List tableList = DynamicTableHandler.getInstance().getTables("STATSDATA_HOURLY",(endTime-172800000), endTime);

		if(tableList.isEmpty())
		{
			throw new DataNotFoundException();
		}
		int tableIndex = tableList.size();
		// Only the last table in the returned list is queried.
		String tableName = (String)tableList.get(tableIndex -1);

		StringBuffer queryBuf = new StringBuffer("SELECT  DISPLAYNAME,LASTTIME.AGENT,LASTTIME.Name,st.val,LastPolled,st.POLLID FROM ");
		if(graphNameStr != null){
			// For graph names, PROTOCOL is selected instead of Name, and the value is averaged
			// because this form is grouped further down.
			queryBuf = new StringBuffer("SELECT DISPLAYNAME,LASTTIME.AGENT,LASTTIME.PROTOCOL,avg(st.val) as val,LastPolled,st.POLLID FROM ");
		}
		
		LinkedHashMap<Integer, String> stringQueryParams = new LinkedHashMap<Integer, String>();
		LinkedHashMap<Integer, Long> longQueryParams = new LinkedHashMap<Integer, Long>();		

		int queryParamsKey = 1; 
		Map<String, Integer> keyProps = new HashMap<String, Integer>();

		queryBuf.append(getSubQueryForCurVal(params,tableName,graphNameStr,stringQueryParams,queryParamsKey,longQueryParams,keyProps));
		// getSubQueryForCurVal cannot change this local int, so it passes the next free index back
		// through keyProps.
		queryParamsKey = keyProps.get("queryParamsKey"); 
		queryBuf.append ("AS LASTTIME   ");
		queryBuf.append(" INNER JOIN  ") ;
		queryBuf.append (tableName) ;
		// Joining back on POLLID and the last polled time gives each poll's value at its latest
		// sample.
		queryBuf.append (" st ON LASTTIME.POLLID=st.POLLID AND LASTTIME.LastPolled=st.TTIME");
		
		// if LASTTIME.AGENT value is to be used for disk forecasting report, also include LASTTIME.AGENT in the GROUP BY clause
		if( graphNameStr != null)	
			queryBuf.append (" group by st.POLLID,LASTTIME.AGENT,displayname,LASTTIME.PROTOCOL,LASTTIME.LastPolled ");

		queryBuf.append(getOrderBy(params)) ;
		
		OpManagerLogger.printLog(4,"[::Forecast::] Query for finding current value is::: "+queryBuf.toString());
		PreparedStatement stmt = null;
		
		try{
			stmt = ConnectionPool.getInstance().getPreparedStatement(queryBuf.toString());
			for(Map.Entry<Integer, String> entry : stringQueryParams.entrySet()){
				stmt.setString(entry.getKey().intValue(), entry.getValue());
			}
			for(Map.Entry<Integer, Long> entry : longQueryParams.entrySet()){
				stmt.setLong(entry.getKey().intValue(), entry.getValue().longValue());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return stmt;
	}
	
	// builds the sub query for the last polled time of each poll id; the next parameter key is returned in keyProps
	private StringBuffer getSubQueryForCurVal(ReportParams params , String tableName,String graphNameStr,
		LinkedHashMap<Integer, String> stringQueryParams, int queryParamsKey, LinkedHashMap<Integer, Long> longQueryParams, Map<String, Integer> keyProps)
	{
		StringBuffer queryBuf = new StringBuffer();
		if(graphNameStr == null){ // When forecasting of disk report is called
			queryBuf.append("(SELECT MAX(TTIME) AS LastPolled,POLLID,PolledData.AGENT,PolledData.NAME,DISPLAYNAME FROM ");
		}
		else{ // when forecasting of graphs is called
			queryBuf.append("(SELECT MAX(TTIME) AS LastPolled,POLLID,PolledData.AGENT,PolledData.PROTOCOL,DISPLAYNAME FROM ");
		}
		queryBuf.append(tableName);
		// The disk report form uses a fixed inline list of partition policy names, so it needs no
		// placeholders here.
		if(graphNameStr == null){ // When forecasting of disk report is called, only the partition policies are used
			queryBuf.append(" AS statsD INNER JOIN PolledData ON statsD.POLLID=PolledData.ID AND PolledData.POLICYNAME IN ('PartitionWiseDiskDetails','WMI-PartitionDetails','CLI-PartitionDetails','WMI-MountedPartition','VMware-vmPartitionDetails') INNER JOIN ManagedObject AS mo ON PolledData.PARENTOBJ=mo.NAME ");
		}
		else if(graphNameStr != null && graphNameStr.length() != 0 ){ // When forecast is called for the given graph names
			String queryParams = "";
			String[] graphNameStrArray = graphNameStr.split(",");
			for(int i=0; i< graphNameStrArray.length; i++){
				if(i == 0){
					queryParams = queryParams + "?";
					String graphName = graphNameStrArray[i];
					// trimming the first and last character
					if(graphName != null && graphName.length() >= 6){
						graphName = graphName.substring(1, graphName.length() - 1);
					}
					stringQueryParams.put(queryParamsKey, graphName);
					queryParamsKey++;
				}
				else{
					queryParams = queryParams + ",?";
					String graphName = graphNameStrArray[i];
					// trimming the first and last character
					if(graphName != null && graphName.length() >= 6){
						graphName = graphName.substring(1, graphName.length() - 1);
					}
					stringQueryParams.put(queryParamsKey, graphName);
					queryParamsKey++;
				}
			}
			if(queryParams != null && !"".equals(queryParams))
				queryBuf.append(" AS statsD INNER JOIN PolledData ON statsD.POLLID=PolledData.ID AND PolledData.POLICYNAME IN ("+queryParams+") INNER JOIN ManagedObject AS mo ON PolledData.PARENTOBJ=mo.NAME ");
		}
		if(params.category != null)
		{
			queryBuf.append (" INNER JOIN OpManagerObject as obj ON  obj.NAME=mo.NAME AND obj.CATEGORY=?");
			stringQueryParams.put(queryParamsKey, params.category);
			queryParamsKey++;
		}
		if(params.bview != null)
		{
			queryBuf.append(" INNER JOIN GroupTable as GT ON mo.NAME=GT.MEMBERNAME AND GT.NAME=?");
			stringQueryParams.put(queryParamsKey, params.bview);
			queryParamsKey++;
		}
		// A nonzero logical group id restricts devices to the selected groups. ReportUtil builds
		// the placeholders and binds the ids as longs, returning the next index.
		if(params.logicalGroupId != 0l){
			queryBuf.append(" INNER JOIN (SELECT DISTINCT ManagedObject.MOID as MANAGEDID from ManagedObject INNER JOIN LOGICALGROUPTODEVICE as LGD ON ManagedObject.MOID=LGD.MOID  INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGD.GROUPID and LG.GROUPID IN (").append(ReportUtil.getQueryParamsFromIdsList(params.selectedGroupIds)).append(")) as GroupMO ON mo.MOID=GroupMO.MANAGEDID"); 
			queryParamsKey = ReportUtil.populateQueryParamsMapFromIdsList(params.selectedGroupIds, longQueryParams, queryParamsKey);
		}
		else if(params.userName != null)
		{
			ArrayList<String> psStmtValues = new ArrayList<String>() ;
			ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>() ;
			queryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME", params.userName, psStmtValues, psStmtValTypes));
			if(psStmtValues != null && !psStmtValues.isEmpty())
			{
				// Only the first value the user filter collected is bound.
				stringQueryParams.put(queryParamsKey, psStmtValues.get(0));
				queryParamsKey++;
			}
		}
		queryBuf.append(" WHERE ");
		queryBuf.append(ReportUtil.getTimeBlock(params));
		// The grouping columns match the select list chosen above, so MAX(TTIME) is computed per
		// poll.
		if(graphNameStr == null){ // for disk forecast reports
			queryBuf.append(" GROUP BY POLLID,PolledData.NAME,PolledData.AGENT,DISPLAYNAME)");
		}
		else{ // for the given graph names
			queryBuf.append(" GROUP BY POLLID,PolledData.PROTOCOL,PolledData.AGENT,DISPLAYNAME)");
		}
		keyProps.put("queryParamsKey", new Integer(queryParamsKey));
		return queryBuf;
	}

	
	/**
	 * Binds category and then bview, the same order in which getSubQuery adds those placeholders,
	 * and returns the next index. For example, starting at 1 with both set fills 1 and 2 and
	 * returns 3.
	 */
	private int updateQueryParamsMapFromSubQuery(ReportParams params , LinkedHashMap<Integer, String> stringQueryParams, int queryParamsKey){
		
		if(params.category != null)
		{
			stringQueryParams.put(queryParamsKey, params.category);
			queryParamsKey++;
		}
		if(params.bview != null)
		{
			stringQueryParams.put(queryParamsKey, params.bview);
			queryParamsKey++;
		}
		return queryParamsKey;
	}

	/**
	 * Same as the method above, and also binds the selected group ids as longs when a logical
	 * group id is set. This follows the placeholder order of getSubQueryForCurVal.
	 */
	private int updateQueryParamsMapFromSubQueryCurVal(ReportParams params,LinkedHashMap<Integer, String> stringQueryParams, LinkedHashMap<Integer, Long> longQueryParams, int queryParamsKey){
		
		if(params.category != null)
		{
			stringQueryParams.put(queryParamsKey, params.category);
			queryParamsKey++;
		}
		if(params.bview != null)
		{
			stringQueryParams.put(queryParamsKey, params.bview);
			queryParamsKey++;
		}
		if(params.logicalGroupId != 0l){
			queryParamsKey = ReportUtil.populateQueryParamsMapFromIdsList(params.selectedGroupIds, longQueryParams, queryParamsKey);
		}
		return queryParamsKey;
	}
}
