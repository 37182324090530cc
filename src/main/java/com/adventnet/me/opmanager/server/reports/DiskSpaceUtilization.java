/*
 * Builds the disk partition utilization report and dashboard widget by querying the latest stored
 * value for each polled partition under five partition-detail policies. constructQuery assembles
 * the SQL for the database type and server role, adds customer, category, group, business-hour,
 * excluded-day and time-window conditions, and binds the collected parameters by index.
 * generateReport and the v1 widget path hand the statement to ReportUtil, while the v2 widget path
 * reads it here into property rows. getOrderBy and getThresholdValue are overridable hooks that
 * shape ranking and filtering, and showEdit and saveEdit load and persist the widget's range
 * settings.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.StatsDataDBUtil;
import com.adventnet.me.opmanager.server.widgets.DefaultWidgetDataSource;
import com.adventnet.me.opmanager.server.widgets.EditWidgetResponse;
import com.adventnet.me.opmanager.server.widgets.WidgetException;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;
import com.adventnet.me.opmanager.server.widgets.WidgetResponse;
import com.adventnet.me.opmanager.server.widgets.WidgetUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.server.util.BusinessHoursInReport;
import com.calvodex.opmanager.server.util.ExcludeDaysInReport;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DiskSpaceUtilization extends DefaultWidgetDataSource implements ReportDataSource{

	/**
	 * Report column headers in display order (device, partition, used percentage), resolved from
	 * resource keys once per instance.
	 */
	private String[] localisedColumnNames = { NmsUtil.GetString("webclient.widget.devicename"),NmsUtil.GetString("webclient.reports.tags.Partition"),NmsUtil.GetString("webclient.widget.usedpercen")};
	
	public ReportResponse generateReport(ReportParams params) throws DataNotFoundException {
		ReportResponse toRet=new ReportResponse();
		toRet.pageDef="diskUtilDetails";
		toRet.reportData=getData(params);
		// Copied into a new list so changes made by the caller do not write through to the header
		// array.
		toRet.headers = new ArrayList(Arrays.asList(localisedColumnNames));
		return toRet;
	}
	
	/**
	 * Nothing is duplicated for this source; it reports success without touching toWrite.
	 */
	public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) {
		return true;
	}
	
	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
		WidgetResponse toRet=new WidgetResponse();
		// v2 callers get a list of Properties built here; other callers get the ReportUtil result,
		// which is also put in the request under ReportObject for the diskUtilization page.
		if("v2".equals(params.apiVersion)){
			toRet.reportData = getV2Data(params);
		}else{
			toRet.reportData=getData(params);
			params.request.setAttribute("ReportObject", toRet.reportData);
		}
		
		WidgetUtil.setColoringValuesInMap(params, toRet);
		toRet.forward="diskUtilization";
		return toRet;
	}

	private Object getData(ReportParams params){
		return ReportUtil.getResultWithNumericType(constructQuery(params));
	}
	
	/**
	 * Runs the statement from constructQuery and turns each row into Properties with displayName,
	 * name (the agent), volume (the partition) and value. Any failure, including a null statement
	 * when preparing failed, is printed and the rows gathered so far are returned, so the result
	 * may be empty but is never null.
	 */
	private List getV2Data(ReportParams params){
		List dataList = new ArrayList();
		ResultSet rs =null;
		PreparedStatement stmt = null;
		Properties prop = null;
		try{
			stmt = constructQuery(params);
			OpManagerLogger.printLog(4, "WidgetID : "+params.reportID+" : "+params.name+" Widget Query : \n"+stmt.toString());
			rs = stmt.executeQuery();
			while(rs.next()){
				prop = new Properties();
				// Device Name | Partition | Value
				prop.setProperty("displayName", rs.getString(1));
				// Properties is a Hashtable and rejects null values, so a null agent, partition or
				// value column throws and ends the loop through the catch below, keeping the
				// earlier rows.
				prop.setProperty("name", rs.getString(2));
				prop.setProperty("volume", rs.getString(3));
				
				// fetch value based on Numerical type.
				if(rs.getInt(5) == 3){
					prop.setProperty("value", ReportUtil.getGraphDecimalFormat(rs.getDouble(4)));
				}else{
					prop.setProperty("value",rs.getLong(4)+"");
				}
				dataList.add(prop);
			}
		
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				if(stmt != null) stmt.close();
				if(rs != null) rs.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return dataList;
	}
	
	/**
	 * Builds and prepares the partition query. Role 1 reads the hourly archive table limited to
	 * the previous full hour; other roles read today's raw table and keep only each poll's newest
	 * sample through the maxTimes subquery. Everything appended before the WHERE extends the ON
	 * clause of the final OpManagerObject join. Placeholder indexes are counted in appending order
	 * so the long and string maps can be bound afterwards in any order. Returns null if preparing
	 * the statement fails.
	 */
	private PreparedStatement constructQuery(ReportParams params){
		String dbType = PureServerUtils.getDatabaseName();
		String statsTable = null;
		if(NmsUtil.getServerRole() == 1)
		{
			statsTable = StatsDataDBUtil.getInstance().getArchiveTable("STATSDATA_HOURLY");
		}
		else
		{
			statsTable = ReportUtil.getInstance().getTodayRawTableName();
		}
		// Finds, for each partition poll in the chosen table, the time of its newest sample;
		// joining on POLLID and MAXTIME then keeps one row per partition.
		String subQuery="Select POLLID, MAX(TTIME) as MAXTIME from PolledData pd inner join "+ statsTable+" st on pd.ID=st.POLLID and pd.POLICYNAME IN ('PartitionWiseDiskDetails','WMI-PartitionDetails','CLI-PartitionDetails','WMI-MountedPartition','VMware-vmPartitionDetails') group by POLLID";
		StringBuffer queryBuf=new StringBuffer();
		if(dbType.equals("MYSQL") || dbType.equals("POSTGRESQL") ){
			if(NmsUtil.getServerRole() == 1){
				 queryBuf.append("select DisplayName,PolledData.AGENT, PolledData.NAME,VAL,NUMERICTYPE from PolledData left join "+statsTable+" st ON st.POLLID=PolledData.ID inner join ManagedObject on ManagedObject.NAME = PolledData.agent inner join OpManagerObject on OpManagerObject.NAME = ManagedObject.NAME ");
			 }
			 else{
				 queryBuf.append("select DisplayName,PolledData.AGENT, PolledData.NAME,VAL,NUMERICTYPE from PolledData inner join ")
					.append("(").append(subQuery).append(") as maxTimes on PolledData.ID=maxTimes.POLLID inner join "+statsTable+" st ON st.POLLID=PolledData.ID and st.TTIME=maxTimes.MAXTIME inner join ManagedObject on ManagedObject.NAME = PolledData.agent inner join OpManagerObject on OpManagerObject.NAME = ManagedObject.NAME ");
			 }
		 }
		 else if(dbType.equals("MSSQL")){
			// MSSQL has no LIMIT, so top (1) and bottom (2) ranges cap rows with TOP here and
			// getOrderBy supplies only the sort; for example showOnly 10 gives select Top 10.
			if(1 == params.range.type || 2 == params.range.type){
				queryBuf.append("select Top "+params.range.showOnly);
			}
			else{
				queryBuf.append("select ");
			}
			if(NmsUtil.getServerRole() == 1){
				 queryBuf.append(" DisplayName, PolledData.AGENT, PolledData.NAME,VAL,NUMERICTYPE from PolledData left join "+statsTable+" st ON st.POLLID=PolledData.ID inner join ManagedObject on ManagedObject.NAME = PolledData.agent inner join OpManagerObject on OpManagerObject.NAME = ManagedObject.NAME ");
			}
			else{
				queryBuf.append(" DisplayName, PolledData.AGENT, PolledData.NAME,VAL,NUMERICTYPE from PolledData inner join ")
					.append("(").append(subQuery).append(") as maxTimes on PolledData.ID=maxTimes.POLLID inner join "+statsTable+" st ON st.POLLID=PolledData.ID and st.TTIME=maxTimes.MAXTIME inner join ManagedObject on ManagedObject.NAME = PolledData.agent inner join OpManagerObject on OpManagerObject.NAME = ManagedObject.NAME ");
			}	 
		 }
		// customerId may hold several comma-separated ids, each bound as its own long placeholder:
		// "3,7" yields in(?,?) with index 1 bound to 3 and index 2 to 7. A non-numeric id makes
		// Long.parseLong throw out of this method.
		String customerId = ((params.customerId != null) ? params.customerId.toString() : null);
        LinkedHashMap<Integer,Long> longQueryParams = new LinkedHashMap<Integer,Long>();
        int queryParamsKey = 1;
		if (customerId != null) {
                String[] customerIdArray = customerId.split(",");
                String queryParams = "";
                for (int i = 0; i < customerIdArray.length; i++) {
                    if (i == 0) {
                        queryParams = "?";
                    } else {
                        queryParams += ",?";
                    }
                    longQueryParams.put(queryParamsKey, Long.parseLong(customerIdArray[i]));
                    queryParamsKey++;
                }
                queryBuf.append(" and SITEID in(").append(queryParams).append(")");
            }
		LinkedHashMap<Integer,String> stringQueryParams = new LinkedHashMap<Integer,String>();
		StringBuffer addBuf = new StringBuffer();
		// The fragment from ReportUtil carries placeholders; the keys added below must follow the
		// order of those placeholders, continuing from the index the customer ids stopped at.
		if(params.logicalGroupId!=0){
			addBuf = ReportUtil.getCategoryAndLogicalGroupBlockDevForPreparedStmt(params);
			if(params.category!=null){
				stringQueryParams.put(queryParamsKey, params.category);
				queryParamsKey++;
			}
			if(params.logicalGroupId!=0l){
				if(params.groupSubCategory.equalsIgnoreCase("device") || params.groupSubCategory.equalsIgnoreCase("group")){
		    		queryParamsKey = ReportUtil.populateQueryParamsMapFromIdsList(params.selectedGroupIds,longQueryParams,queryParamsKey);        
		    	} else if(params.groupSubCategory.equalsIgnoreCase("interface") || params.groupSubCategory.equalsIgnoreCase("group")){
		    		queryParamsKey = ReportUtil.populateQueryParamsMapFromIdsList(params.selectedGroupIds,longQueryParams,queryParamsKey);        		
		    	} else {
		    		// The selected group ids are bound twice here, over two consecutive runs of
		    		// indexes.
		    		queryParamsKey = ReportUtil.populateQueryParamsMapFromIdsList(params.selectedGroupIds,longQueryParams,queryParamsKey);        		
		    		queryParamsKey = ReportUtil.populateQueryParamsMapFromIdsList(params.selectedGroupIds,longQueryParams,queryParamsKey);        		
		    	}
			}else if(params.userName!=null){
				stringQueryParams.put(queryParamsKey, params.userName);
				queryParamsKey++;
			}
		}else{
			addBuf = ReportUtil.getCategoryAndBVBlockForPreparedStmt(params);
			if(params.category!=null){
				stringQueryParams.put(queryParamsKey, params.category);
				queryParamsKey++;
			}
			// A business view takes precedence; the user name is bound only when no view is set.
			if( params.bview!=null ){
				stringQueryParams.put(queryParamsKey, params.bview);
				queryParamsKey++;
			}else if(params.userName!=null){
				stringQueryParams.put(queryParamsKey, params.userName);
				queryParamsKey++;
			}
		}
		queryBuf.append(addBuf);
		// Created on demand because the filters below both read flags from it and record flags in
		// it.
		if(params.parameterMap == null)
			params.parameterMap = new HashMap<String, Object>();
		
		try{
			// Business hours apply when either the request parameter or an earlier parameterMap
			// entry says true; the rule id comes from params first, then from the request.
			if(params.request!=null && params.request.getParameter("isBusinessHour")!=null && params.request.getParameter("isBusinessHour").equals("true")){
				params.parameterMap.put("isBusinessHour", "true");
			} 
			if(params.parameterMap.get("isBusinessHour")!=null && params.parameterMap.get("isBusinessHour").equals("true")){
				String businessHourQuery = "";
				if(params.businessRuleID != null){
					businessHourQuery = BusinessHoursInReport.getBusinessConditionQuery(ReportUtil.businessHour.get(params.businessRuleID),"TTIME",true);
				}else{
					String businessRuleID = params.request.getParameter("businessRuleID");
					businessHourQuery = BusinessHoursInReport.getBusinessConditionQuery(ReportUtil.businessHour.get(businessRuleID),"TTIME",true);

				}
				queryBuf.append(" ");
				queryBuf.append(businessHourQuery);
			}
			// Excluded days come from a request attribute, or from parameterMap when no request
			// carries one; both this filter and business hours act on TTIME. An exception in this
			// block is printed and the query is built without the filters not yet appended.
			Object excludedDays = null;
			if(params.request!=null){
				excludedDays = params.request.getAttribute("excludedDays");
				if(excludedDays!=null)
					params.parameterMap.put("excludedDays",excludedDays);
					
			}
			if(params.parameterMap.get("excludedDays")!=null){
				String appendQuery = ExcludeDaysInReport.getExcludeQuery(params.parameterMap.get("excludedDays").toString(),"TTIME",true);
				queryBuf.append(" ");
				queryBuf.append(appendQuery);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// Worked example: at 14:37:12 the calendar is truncated to 14:00:00, so the window is
		// TTIME in (13:00:00, 14:00:00], the last complete hour of the hourly archive.
		if(NmsUtil.getServerRole() == 1){
			Calendar cal=Calendar.getInstance();
			cal.set(Calendar.MINUTE,0);
			cal.set(Calendar.SECOND,0); 
			cal.set(Calendar.MILLISECOND,0);
			
			long millis=cal.getTimeInMillis();
			queryBuf.append(" AND TTIME > "+(millis-3600000l)+" AND TTIME <= "+millis);
		}
		
		queryBuf.append(" WHERE  PolledData.POLICYNAME IN ('PartitionWiseDiskDetails','WMI-PartitionDetails','CLI-PartitionDetails','WMI-MountedPartition','VMware-vmPartitionDetails')");
		// Grouping on every selected column is added only when the category or view fragment is
		// non-empty.
		if(addBuf!=null && addBuf.length()>0)
			queryBuf.append(" group by DisplayName,PolledData.AGENT, PolledData.NAME,VAL,NUMERICTYPE  ");

		queryBuf.append(getOrderBy(params,dbType));

		String query = queryBuf.toString();
		// Subclasses may return a condition; the ordered query is then wrapped as a derived table
		// named root and the condition appended after it.
		String thresholdVal = getThresholdValue(params);
		if(thresholdVal != null) {
			query = "select * from ("+query+") as root"+thresholdVal;
		}
		OpManagerLogger.printLog(4, "WidgetID/ReportID : "+params.reportID+" : "+params.name+" Widget/Report Query : \n"+query);
		PreparedStatement ps=null;
		try{
			ps = ConnectionPool.getInstance().getPreparedStatement(query);
			
			// Indexes come from the map keys, so long and string parameters can be set in separate
			// passes.
			Iterator<Integer> longKeys = longQueryParams.keySet().iterator();
			while(longKeys.hasNext()){
				int	longIndex = longKeys.next();
				ps.setLong(longIndex,longQueryParams.get(longIndex));
			}
			Iterator<Integer> stringKeys = stringQueryParams.keySet().iterator();
			while(stringKeys.hasNext()){
				int	stringIndex = stringKeys.next();
				ps.setString(stringIndex,stringQueryParams.get(stringIndex));
			}
		}	
		catch(Exception e){
			e.printStackTrace();
		}
		return ps;
	}
	
	/**
	 * Hook for subclasses; null here means no outer filter is wrapped around the query.
	 */
	protected String getThresholdValue(ReportParams params){
		return null;
	}

	/**
	 * Range type 0 sorts by display name, 1 takes the showOnly highest VAL rows and 2 the lowest;
	 * MySQL and PostgreSQL limit in this clause (showOnly 5 on MySQL gives order by VAL DESC LIMIT
	 * 0, 5), while MSSQL relies on the TOP added in constructQuery. Any other range type or
	 * database gets no ordering.
	 */
	protected String getOrderBy(ReportParams params, String dbType) {
		if(dbType.equals("MYSQL")){
			 switch(params.range.type) {
			 case 0 : // default
				 return " order by DisplayName ";
			 case 1 : // top
				 return " order by VAL DESC LIMIT 0, "+params.range.showOnly;
			 case 2 : // bottom
				return " order by VAL LIMIT 0, "+params.range.showOnly;
			}
			return "";
		}
		else if(dbType.equals("MSSQL")){
			 switch(params.range.type) {
			 case 0 : // default
				 return " order by DisplayName ";
 
			 case 1 : // top
				 return " order by VAL DESC ";

			 case 2 : // bottom
				return " order by VAL ";
 			}
			return "";
		}
		else if(dbType.equals("POSTGRESQL")){
			switch(params.range.type) {
			case 0 : // default
			 return " order by DisplayName ";
			case 1 : // top
			 return " order by VAL DESC LIMIT "+params.range.showOnly+" OFFSET 0";
			case 2 : // bottom
				return " order by VAL LIMIT "+params.range.showOnly+" OFFSET 0";
			}
			return "";
		}
		return "";
	}
	
	/**
	 * Loads the widget's saved values into the request and routes to the editRange page; data
	 * access failures are rethrown as WidgetException.
	 */
	public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request,HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException {
		try {
			WidgetUtil.setValuesInRequest(widgetAssocID,request,widgetResponse);
		} catch (DataAccessException e) {
			throw new WidgetException(e);
		}
		widgetResponse.setPage("editRange");
		return widgetResponse;
	}
	
	/**
	 * Reads the widget's stored data object, overwrites it with values from the request and writes
	 * it back, wrapping data access failures in WidgetException.
	 */
	public void saveEdit(Long widgetAssocID, HttpServletRequest request,HttpServletResponse response) throws WidgetException {
		try {
			DataObject toUpdate=DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			WidgetUtil.setValuesinDO(toUpdate,request);
			DataAccess.update(toUpdate);
		} catch (DataAccessException e) {
			throw new WidgetException(e);
		}
	}
}
