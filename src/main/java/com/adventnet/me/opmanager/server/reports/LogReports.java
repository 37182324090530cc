/*
 * Builds paged listings of system-log entries for reports and widgets. A subclass supplies the
 * select list and the join text. The log rows live in one or more SystemLog tables found for the
 * time range by DynamicTableHandler. getQuery joins one sub-query per table with UNION ALL, adds
 * filter joins and a COLLECTIONTIME range, then wraps the result in paging syntax chosen by
 * database type. For a report, getCountQuery first counts the rows, and generateReport passes that
 * count to the page apart from the row data.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.server.widgets.DefaultWidgetDataSource;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;
import com.adventnet.me.opmanager.server.widgets.WidgetResponse;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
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
import java.util.List;
import java.util.Map;

public abstract class LogReports extends DefaultWidgetDataSource implements ReportDataSource {

	/**
	 * Read once when the instance is built; it picks the paging syntax in getQuery and is passed
	 * to the time-window helper.
	 */
	String dbType = PureServerUtils.getDatabaseName();

	/**
	 * getData(params, true) puts the total count, as a string, at index 0 ahead of the rows; it is
	 * moved out into RECORDS so reportData holds only row lists.
	 */
	@Override
    public ReportResponse generateReport(ReportParams params){
		ReportResponse toRet = new ReportResponse();
		initialize(params, toRet);
		List repData = getData(params,true);
		toRet.reportData = repData;
		toRet.pageDef = "eventList";
		if(repData != null){
			Map addnlMap = new HashMap();
			addnlMap.put("RECORDS", repData.get(0));
			repData.remove(0);
			ArrayList skipCol = new ArrayList();
			// Positions 1 and 6 are handed to the page under SKIPCOLUMNS.
			skipCol.add(new Integer(1));
			skipCol.add(new Integer(6));
			addnlMap.put("SKIPCOLUMNS", skipCol);
			toRet.additionalRespData = addnlMap;
		}
		return toRet;
	}

	/**
	 * Copying needs no extra rows here, so it reports success without writing to toWrite.
	 */
	@Override
	public boolean copyAs(Object originalID, Object toCopyID,
			DataObject toWrite) {
		return true;
	}



	/**
	 * Subclass hooks: initialize fills response fields such as headers, getSelectedClause must end
	 * just before the table name, and getSelectedAndWhereClause follows the table name with its
	 * alias and joins.
	 */
	protected abstract void initialize(ReportParams params,ReportResponse resp);
	protected abstract String getSelectedAndWhereClause();
	protected abstract String getWhereClause();
	protected abstract String getSelectedClause();
	
	
	
	/**
	 * Returns a list of row lists; for a report, the count string comes first. Any failure is
	 * printed and whatever was gathered so far is returned.
	 */
	protected List getData(ReportParams params,boolean isReport){
		List reportData = new ArrayList();

		if(isReport){
			long totalCnt = getTotalCount(params);
			System.out.println("tot cnt:"+totalCnt);
			String viewAs = (String)params.parameterMap.get("viewAs");
			// Any viewAs value turns paging off. The range becomes index 1 through the total
			// count, so a count of 0 gives a page length of 0.
			if(viewAs!=null){ // return all rows
				params.parameterMap.put("FROM_INDEX", "1");
				params.parameterMap.put("viewLength",totalCnt+"");
			}
			reportData.add(totalCnt+"");
		}
		ResultSet rs = null;
		try {
			rs = getQuery(params, isReport);
			// If getQuery failed and returned null, rs.next() throws inside this try, and
			// reportData keeps only the count.
			rs = constructReportData(reportData, rs);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// getQuery opens a new statement on each call, so it is closed here through the result
			// set.
			if(rs!=null){
				try {
					Statement st = rs.getStatement();
					rs.close();
					if(st!=null){
						st.close();
					}
				} catch (Exception e) {
				}
			}
		}
		return reportData;
	}

	/**
	 * Each row becomes six values: columns 1 to 5 as read, and column 6 as a formatted time. rs is
	 * returned so the caller can close it and its statement.
	 */
	protected ResultSet constructReportData(List reportData,
			ResultSet rs) throws Exception {
		List dataList = null;

		while (rs.next()) {
			reportData.add(dataList = new ArrayList());
			for (int i = 1; i < 6; i++) {
				dataList.add(rs.getObject(i));
			}
			dataList.add(ReportUtil.getInstance().formatDefaultTime(
					rs.getTimestamp(6)));
		}
		return rs;
	}

	/**
	 * Builds the union query, adds paging and binds the parameters. On a build or execution error
	 * it prints the error and returns null. With no log tables for the range, it throws
	 * DataNotFoundException before any SQL runs.
	 */
	private ResultSet getQuery(ReportParams params, boolean isReport)throws DataNotFoundException{
		StringBuffer timeWindowBlock = ReportUtil.getTimeWindowBlock(params, "COLLECTIONTIME", dbType);
		System.out.println("params map:"+params.parameterMap);
		String viewLength   = (String)params.parameterMap.get("viewLength");
		System.out.println("view lennnnnnnn:"+viewLength);
		String startIndex   = (String)params.parameterMap.get("FROM_INDEX");
		String endIndex =(String)params.parameterMap.get("TO_INDEX");
		System.out.println("start indexxxxxxxxxxx:"+startIndex);
		if(startIndex == null){
			startIndex = "1";
		}
		// Reports use viewLength or 50. Widgets ignore viewLength and use range.showOnly, or 10
		// when that is 0.
		if(viewLength==null && isReport){
			viewLength = "50"; // set default 50 to reports
		}else if(!isReport){
			if(params.range.showOnly != 0){
				viewLength = new Integer(params.range.showOnly).toString();
			}else{
				viewLength = "10"; // set default 10 to widgets
			}
		}
		// FROM_INDEX is 1-based; MySQL and PostgreSQL turn it into a 0-based offset below.
		int stInd = Integer.parseInt(startIndex);
		ArrayList stmtValues = new ArrayList();
		ArrayList<Integer> stmtTypes = new ArrayList<Integer>();
		StringBuffer queryBuf = new StringBuffer();
		String whereClause = getSelectedAndWhereClause();
		String pageDefLocalRef= (String)params.parameterMap.get("pageDefLocalRef");
		if(pageDefLocalRef!=null && "notificationProfile".equals(pageDefLocalRef)){
			String profileId =(String)params.parameterMap.get("profileId");
			// Placeholders in whereClause come before those in criteriaBuf in the text, so their
			// values are added first. The order of stmtValues must match the order of the '?'
			// marks.
			if(profileId != null || (params.addnlParams!=null && (profileId = (String)params.addnlParams.get("profileId")) !=null)){
				whereClause += " and NotificationProfile.PROFILEID =?";
				stmtValues.add(profileId);
				stmtTypes.add(ReportUtil.LONG);
			}

			String deviceName= params.deviceName;
			if(deviceName != null || (params.addnlParams != null && (deviceName = (String)params.addnlParams.get("deviceName")) != null)){
				whereClause += " and ManagedObject.NAME =?";
				stmtValues.add(deviceName);
				stmtTypes.add(ReportUtil.STRING);
			}
		}

		StringBuffer criteriaBuf = new StringBuffer();
		// criteriaBuf is built once and reused in every table's sub-query, so stmtValues holds
		// exactly one table's worth of values.
		String customerId = params.customerId!=null ? params.customerId.toString() : null;
		if (customerId!=null) {
			criteriaBuf.append(" AND ManagedObject.SITEID in("+ReportUtil.inQueryFormation(customerId, stmtValues, stmtTypes) +")");
		}
		if(params.category != null){
			criteriaBuf.append(" AND OpManagerObject.CATEGORY= ? ");
			stmtValues.add(params.category);
			stmtTypes.add(ReportUtil.STRING);
		}
		
        // Only one of logical group, business view or user filter applies, and they are checked in
        // that order.
        if (params.logicalGroupId != 0) {
            criteriaBuf.append(ReportUtil.getInstance().getLogicalGroupQuery(params,stmtValues, stmtTypes));
        }else if(params.bview != null){
			criteriaBuf.append(" INNER JOIN GroupTable as GT ON ManagedObject.NAME=GT.MEMBERNAME AND GT.NAME= ? ");
			stmtValues.add(params.bview);
			stmtTypes.add(ReportUtil.STRING);
		}else if(params.userName !=null && !IT360Util.isSPEdition ){
			criteriaBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", params.userName, stmtValues, stmtTypes));
		}


		List tableList = DynamicTableHandler.getInstance().getTables("SystemLog" ,  params.time.startTime, params.time.endTime);
		if(tableList.isEmpty()){
			throw new DataNotFoundException();
		}
		
		// The first table is written without UNION ALL; every later table repeats the same text
		// behind UNION ALL.
		Iterator it = tableList.iterator();
		if(it.hasNext()){
			queryBuf.append(getSelectedClause());
			queryBuf.append((String)it.next());
			queryBuf.append(" ").append(whereClause);
			if(criteriaBuf.length()>0){
				// criteriaBuf starts with AND, so its conditions extend this ON clause rather than
				// a WHERE.
				queryBuf.append(" INNER JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME").append(criteriaBuf);
			}
			// The time bounds go into the text as literals, not as bound values.
			queryBuf.append(" WHERE SystemLog.COLLECTIONTIME BETWEEN '");
			queryBuf.append(new OpManagerTimeStamp(params.time.startTime));
			queryBuf.append("' AND '");
			queryBuf.append(new OpManagerTimeStamp(params.time.endTime));
			queryBuf.append("'");
			if(timeWindowBlock.length()>0)
				queryBuf.append(" AND ").append(timeWindowBlock);
			String additionalCriteria = ReportUtil.getAdditionalCriteria(params);
			if(additionalCriteria !=null){
				queryBuf.append(" AND ").append(additionalCriteria);
			}
		}
		while(it.hasNext()){
			queryBuf.append(" UNION ALL ");
			queryBuf.append(getSelectedClause());
			queryBuf.append((String)it.next());
			queryBuf.append(" ").append(whereClause);
			if(criteriaBuf.length()>0){
				queryBuf.append(" INNER JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME").append(criteriaBuf);
			}
			queryBuf.append(" WHERE SystemLog.COLLECTIONTIME BETWEEN '");
			queryBuf.append(new OpManagerTimeStamp(params.time.startTime));
			queryBuf.append("' AND '");
			queryBuf.append(new OpManagerTimeStamp(params.time.endTime));
			queryBuf.append("'");
			if(timeWindowBlock.length()>0)
				queryBuf.append(" AND ").append(timeWindowBlock);
			String additionalCriteria = ReportUtil.getAdditionalCriteria(params);
			if(additionalCriteria !=null){
				queryBuf.append(" AND ").append(additionalCriteria);
			}
		}
				
		PreparedStatement ps = null;
		NmsUtil.relapi.getConnectionPool();
		Connection con = ConnectionPool.getInstance().getConnection();
		ResultSet rs = null;
		String qry = null;
		try {
			// only a plain number may go into the query text
			viewLength = Integer.toString(Integer.parseInt(viewLength));
			// The MSSQL branch pages with nested TOP queries; the other two branches use LIMIT.
			if(dbType.equals("MSSQL")){						
				String endIndexPos=null;	
				if(endIndex!=null){
					endIndexPos = "select Top "+endIndex;	
					// Example: FROM_INDEX 51, TO_INDEX 100, viewLength 50 gives diff 49 and limit
					// 50. The query takes the newest 100 rows, then the oldest 50 of those (rows
					// 51 to 100), and returns them newest first.
					int diff = Integer.parseInt(endIndex)-stInd;			
					String limit =diff!=Integer.parseInt(viewLength)?Integer.toString(diff+1):viewLength;
					qry = "select * from (select Top " +limit+" * from ("+endIndexPos+" * from ( " +
					queryBuf.toString() + " ) as temp ORDER BY  COLLECTIONTIME DESC ) as table1  ORDER BY COLLECTIONTIME ) as table2 ORDER BY COLLECTIONTIME DESC ";

				}else{
					endIndexPos = "select Top "+viewLength;					
					qry = endIndexPos+" * from ( " +
					queryBuf.toString() + " ) as temp ORDER BY  COLLECTIONTIME DESC ";        
				}					
			}else if(dbType.equals("MYSQL")){
				// Example: FROM_INDEX 51, viewLength 50 gives "limit 50,50", which skips 50 rows
				// and returns the next 50.
				qry = "select * from ( " +
				queryBuf.toString() + " ) as temp order by COLLECTIONTIME DESC limit "+(--stInd)+","+viewLength;
			}else if(dbType.equals("POSTGRESQL")){
				// Same page as MySQL written as "limit 50 offset 50"; --stInd makes the offset
				// 0-based.
				qry = "select * from ( " +
				queryBuf.toString() + " ) as temp order by COLLECTIONTIME DESC limit "+viewLength+" offset "+(--stInd);
			}
			ps = con.prepareStatement(qry);
			ArrayList finalstmtValues = new ArrayList();
			ArrayList<Integer> finalstmtTypes = new ArrayList<Integer>();
			// Every table's sub-query repeats the same placeholders, so the single set of values
			// is repeated once per table. Example: 3 tables and 2 values give 6 bound values.
			for(int k=0 ; k < tableList.size();k++){
				finalstmtValues.addAll(stmtValues);
				finalstmtTypes.addAll(stmtTypes);
			}
			ReportUtil.addPreparedStatementValues(ps, finalstmtValues, finalstmtTypes);
			
			rs = ps.executeQuery();
		} catch (Exception e) {
			System.out.println("Exception while executing log qry:"+e);
			e.printStackTrace();
		}
		// Logged whether or not the query ran; qry stays null if building the text failed.
		OpManagerLogger.printLog(4, "WidgetID : "+params.reportID+" : "+params.name+ (isReport ? " Report" : " Widget")+" Query : \n"+ qry);

		return rs;
	}

	/**
	 * Reads the single count(*) value. If the query fails or returns nothing, it returns 0.
	 */
	private long getTotalCount(ReportParams params) {
		long cnt = 0;
		ResultSet rs = null;
		try {
			rs = getCountQuery(params);
			while(rs.next()){
				cnt = rs.getLong(1);				
			}					
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(rs!=null){
				try {
					Statement st = rs.getStatement();
					rs.close();
					if(st!=null){
						st.close();
					}
				} catch (Exception e) {
				}
			}
		}
		return cnt;
	}

	/**
	 * Counts the rows of the same joined union, without paging. Unlike getQuery, it rebuilds
	 * criteriaBuf for each table, and it can apply the business-view join together with a
	 * logical-group join.
	 */
	private ResultSet getCountQuery(ReportParams params) throws DataNotFoundException{
		StringBuffer queryBuf = new StringBuffer();		
		String customerId = params.customerId!=null ? params.customerId.toString() : null;
		ArrayList stmtValues = new ArrayList();
		ArrayList<Integer> stmtTypes = new ArrayList<Integer>();
		
		List tableList = DynamicTableHandler.getInstance().getTables("SystemLog" ,  params.time.startTime, params.time.endTime);
		if(tableList.isEmpty()){
			throw new DataNotFoundException();
		}
		StringBuffer timeWindowBlock = ReportUtil.getTimeWindowBlock(params, "COLLECTIONTIME", dbType);
		Iterator it = tableList.iterator();
		String whereClause = getSelectedAndWhereClause();
		String pageDefLocalRef= (String)params.parameterMap.get("pageDefLocalRef");
		if(pageDefLocalRef!=null && "notificationProfile".equals(pageDefLocalRef)){
			String profileId =(String)params.parameterMap.get("profileId");
			if(profileId != null || (params.addnlParams!=null && (profileId = (String)params.addnlParams.get("profileId")) !=null)){
				whereClause += " and NotificationProfile.PROFILEID =?";
				stmtValues.add(profileId);
				stmtTypes.add(ReportUtil.LONG);
			}

			String deviceName= params.deviceName;
			if(deviceName != null || (params.addnlParams != null && (deviceName = (String)params.addnlParams.get("deviceName")) != null)){
				whereClause += " and ManagedObject.NAME =?";
				stmtValues.add(deviceName);
				stmtTypes.add(ReportUtil.STRING);
			}
		}
		if(it.hasNext()){
			queryBuf.append(getSelectedClause());
			queryBuf.append((String)it.next());
			queryBuf.append(" ").append(whereClause);
			StringBuffer criteriaBuf = new StringBuffer();
			if(customerId!=null){
				criteriaBuf.append(" AND ManagedObject.SITEID in("+ReportUtil.inQueryFormation(customerId, stmtValues, stmtTypes) +")");
			}
			if(params.category != null){
				criteriaBuf.append(" AND OpManagerObject.CATEGORY= ? ");
				stmtValues.add(params.category);
				stmtTypes.add(ReportUtil.STRING);
			}
			if(params.bview!=null){
				criteriaBuf.append(" INNER JOIN GroupTable as GT ON ManagedObject.NAME=GT.MEMBERNAME AND GT.NAME= ? ");
				stmtValues.add(params.bview);
				stmtTypes.add(ReportUtil.STRING);
			}
			if(params.logicalGroupId != 0){
                // Here the group join is written inline from selectedGroupIds rather than taken
                // from getLogicalGroupQuery.
                criteriaBuf.append("  INNER JOIN (SELECT DISTINCT ManagedObject.MOID as MANAGEDID from ManagedObject INNER JOIN LOGICALGROUPTODEVICE as LGD ON ManagedObject.MOID=LGD.MOID  INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGD.GROUPID and LG.GROUPID IN ("+ReportUtil.inQueryFormation(params.selectedGroupIds, stmtValues, stmtTypes)+")) as GroupMO ON ManagedObject.MOID=GroupMO.MANAGEDID");
            }else if(params.userName!=null && !IT360Util.isSPEdition){
                criteriaBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", params.userName, stmtValues, stmtTypes));
            }
			if(criteriaBuf.length()>0){
				queryBuf.append(" INNER JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME").append(criteriaBuf);
			}
			queryBuf.append(" WHERE SystemLog.COLLECTIONTIME BETWEEN '");
			queryBuf.append(new OpManagerTimeStamp(params.time.startTime));
			queryBuf.append("' AND '");
			queryBuf.append(new OpManagerTimeStamp(params.time.endTime));
			queryBuf.append("'");
			if(timeWindowBlock.length()>0)
				queryBuf.append(" AND ").append(timeWindowBlock);
			String additionalCriteria = ReportUtil.getAdditionalCriteria(params);
			if(additionalCriteria !=null){
				queryBuf.append(" AND ").append(additionalCriteria);
			}
		}
		// number of statement values bound by a single table's sub-query
		int perTableCount = stmtValues.size();
		while(it.hasNext()){
			queryBuf.append(" UNION ALL ");
			queryBuf.append(getSelectedClause());
			queryBuf.append((String)it.next());
			queryBuf.append(" ").append(whereClause);
			StringBuffer criteriaBuf = new StringBuffer();
			if(customerId!=null){
				criteriaBuf.append(" AND ManagedObject.SITEID in("+ReportUtil.inQueryFormation(customerId, stmtValues, stmtTypes) +")");

			}
			if(params.category != null){
				criteriaBuf.append(" AND OpManagerObject.CATEGORY= ? ");
				stmtValues.add(params.category);
				stmtTypes.add(ReportUtil.STRING);
			}
			if(params.bview!=null){
				criteriaBuf.append(" INNER JOIN GroupTable as GT ON ManagedObject.NAME=GT.MEMBERNAME AND GT.NAME= ? ");
				stmtValues.add(params.bview);
				stmtTypes.add(ReportUtil.STRING);
			}
			if(params.logicalGroupId != 0){
	            criteriaBuf.append("  INNER JOIN (SELECT DISTINCT ManagedObject.MOID as MANAGEDID from ManagedObject INNER JOIN LOGICALGROUPTODEVICE as LGD ON ManagedObject.MOID=LGD.MOID  INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGD.GROUPID and LG.GROUPID IN ("+ReportUtil.inQueryFormation(params.selectedGroupIds, stmtValues, stmtTypes)+")) as GroupMO ON ManagedObject.MOID=GroupMO.MANAGEDID");
	        }else if(params.userName!=null && !IT360Util.isSPEdition){
	            criteriaBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", params.userName, stmtValues, stmtTypes));
	        }
			if(criteriaBuf.length()>0){
				queryBuf.append(" INNER JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME").append(criteriaBuf);
			}
			queryBuf.append(" WHERE SystemLog.COLLECTIONTIME BETWEEN '");
			queryBuf.append(new OpManagerTimeStamp(params.time.startTime));
			queryBuf.append("' AND '");
			queryBuf.append(new OpManagerTimeStamp(params.time.endTime));
			queryBuf.append("'");
			if(timeWindowBlock.length()>0)
				queryBuf.append(" AND ").append(timeWindowBlock);
			String additionalCriteria = ReportUtil.getAdditionalCriteria(params);
			if(additionalCriteria !=null){
				queryBuf.append(" AND ").append(additionalCriteria);
			}
		}
		PreparedStatement ps = null;
		NmsUtil.relapi.getConnectionPool();
		Connection con = ConnectionPool.getInstance().getConnection();
		ResultSet rs = null;
		String qry = null;
		try {

			// The whole union is wrapped so one row holds the total across all tables.
			qry = "select count(*) from ( " +
			queryBuf.toString() + " ) as temp";						


			ps = con.prepareStatement(qry);
			ArrayList finalstmtValues = new ArrayList();
			ArrayList<Integer> finalstmtTypes = new ArrayList<Integer>();
			for(int k=0 ; k < tableList.size();k++){
				// Rebuilding criteriaBuf added another set of values to stmtValues for each later
				// table. Only the first perTableCount values are reused, once per table. Example:
				// 2 tables with 3 values each leave 6 in stmtValues, and the first 3 are bound
				// twice.
				finalstmtValues.addAll(stmtValues.subList(0, perTableCount));
				finalstmtTypes.addAll(stmtTypes.subList(0, perTableCount));
			}
			ReportUtil.addPreparedStatementValues(ps, finalstmtValues, finalstmtTypes);
			
			rs = ps.executeQuery();
		} catch (Exception e) {
			System.out.println("Exception while executing log qry:"+e);
			e.printStackTrace();
		}
		System.out.println(" queryBuf.toString() in LogReports "+qry);
		
		return rs;
	}
	/**
	 * Widgets get an empty response here; only the report path runs the queries.
	 */
	@Override
    public WidgetResponse generateWidget(WidgetParams params)throws DataNotFoundException {
		return new WidgetResponse();
	}
}
