/*
 * Builds a paged report of alarm suppression rules, one row per rule with the device display name,
 * device name, formatted start time, end time and duration. generateReport calls getData, which
 * first runs getTotalCount and then executes the paged statement built by getQueryResult. Both
 * queries use the same joins and filters, and their placeholder values are collected in order and
 * bound through ReportUtil.addPreparedStatementValues. getData returns the total count as its
 * first element, and generateReport moves it into additionalRespData as RECORDS before returning
 * the remaining rows. The SQL text differs for POSTGRESQL (LIMIT/OFFSET) and MSSQL (nested TOP
 * queries).
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.widgets.WidgetUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AlarmSuppressReports implements ReportDataSource {

	SeverityInfo sevInfo = SeverityInfo.getInstance();
	/**
	 * Four column titles, kept in insertion order by the LinkedHashMap, mapped to width
	 * percentages; each data row carries five values, and column index 1 is listed in SKIPCOLUMNS
	 * in generateReport.
	 */
	Map headers = null;
	String[] evtType = null;

	public AlarmSuppressReports() {
		headers = new LinkedHashMap();
		headers.put(NmsUtil.GetString("webclient.common.widgets.devicename"), "20%");
		headers.put(NmsUtil.GetString("webclient.fwa.widget.col.start.time"), "30%");
		headers.put(NmsUtil.GetString("webclient.admin.archive.endtime"), "30%");
		headers.put(NmsUtil.GetString("webclient.vimonitor.devices.overview.TimePeriod"), "20%");
	}

	@Override
	public ReportResponse generateReport(ReportParams params) {
		ReportResponse toRet=new ReportResponse();
		List repData=getData(params);
		toRet.reportData=repData;
		toRet.pageDef="alarmSup";
		toRet.headers=headers;
		// getData always returns a list whose element 0 is the count string, even when the row
		// query fails, so get(0) and remove(0) leave only row lists in reportData.
		if(repData != null)
		{
			Map addnlMap=new HashMap();
			addnlMap.put("RECORDS", repData.get(0));
			ArrayList skipCol=new ArrayList();
			skipCol.add(new Integer(1));
			addnlMap.put("SKIPCOLUMNS", skipCol);
			repData.remove(0);
			toRet.additionalRespData=addnlMap;
		}
		return toRet;
	}

	@Override
	public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) {
		// Reports nothing to copy and writes nothing to toWrite.
		return true;
	}
	
	private List getData(ReportParams params) 
	{
		List reportData = new ArrayList();
		List dataList = null;

		// The count is taken before paging so that an export request (viewAs set) can ask for
		// every row; for a total of 250 this sets FROM_INDEX "1" and viewLength "250", which
		// getQueryResult then reads.
		long totalCnt=getTotalCount(params);
		if(params.parameterMap != null){
			String viewAs=(String)params.parameterMap.get("viewAs");
			if(viewAs != null){
				params.parameterMap.put("FROM_INDEX","1");
				params.parameterMap.put("viewLength",totalCnt+"");
			}
		}
		// Element 0 holds the total count as a string and is not a row; generateReport strips it
		// out.
		reportData.add(String.valueOf(totalCnt));

		PreparedStatement stmt=null;
		ResultSet rs=null;
		try {			
			stmt = getQueryResult(params);
			rs = stmt.executeQuery();

			String count=null;
			// Each result row becomes a five-element list: DISPLAYNAME, NAME, formatted STARTTIME,
			// formatted ENDTIME or "--", and the duration text.
			while (rs.next()){
				dataList = new ArrayList();
				reportData.add(dataList);
				
				dataList.add(rs.getObject(1));
				dataList.add(rs.getObject(2));
				dataList.add(	ReportUtil.getInstance().formatDefaultTime(rs.getLong(3)));
								
				// An ENDTIME of -1 marks a rule without an end, so the end column shows "--" and
				// the duration shows "Forever"; otherwise the duration comes from
				// formatTimeDiff(start, end).
				if(rs.getLong(4)==-1L){
					dataList.add("--");
					count = "Forever";
				}
				else{
					dataList.add(	ReportUtil.getInstance().formatDefaultTime(rs.getLong(4)));
					count = ReportUtil.getInstance().formatTimeDiff(rs.getLong(3),rs.getLong(4));
				}
				dataList.add(count);
			}
		}
		catch (Exception e) {
			// Failures are only printed, so the caller still gets the count plus any rows read
			// before the error; if getQueryResult returned null, executeQuery throws here and only
			// the count remains.
			e.printStackTrace();
		} finally {
			// The result set is closed before its statement, and close errors on the result set
			// are ignored.
			if (rs != null) try {
				rs.close();
			} catch (Exception e) {}
			if (stmt != null) try {
				stmt.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return reportData;
	}

	/**
	 * Builds and binds the statement but does not execute it; any exception is printed and the
	 * method returns null, which getData must handle.
	 */
	private PreparedStatement getQueryResult(ReportParams params)  {

		String dbType=PureServerUtils.getDatabaseName();
		String viewLength=(String)params.parameterMap.get("viewLength");
		String startIndex = (String) params.parameterMap.get("FROM_INDEX");
	    String endIndex = (String) params.parameterMap.get("TO_INDEX");
		
      	ResultSet rs=null;
      	PreparedStatement stmt=null;
	  	ArrayList stmtValues = new ArrayList();
		ArrayList<Integer> stmtTypes = new ArrayList<>();
		int stInd=1;
      	
		try{
			// viewLength is concatenated into the query, so it must be numeric
			if(viewLength != null && !ReportUtil.isValidLong(viewLength)) {
				throw new IllegalArgumentException("Invalid viewLength");
			}
			// A missing or non-numeric start index falls back to 1, and a non-numeric end index is
			// dropped, which makes the MSSQL branch page by viewLength instead.
			if(startIndex == null || !ReportUtil.isValidLong(startIndex)) {
	            startIndex = "1";
	        } 
	        if(endIndex != null) {
	            endIndex = ReportUtil.isValidLong(endIndex) ? endIndex : null;
	        }
	        stInd = Integer.parseInt(startIndex);
		
	        String additionalCriteria = WidgetUtil.getAdditionalCriteria(params.reportID);
	        
			StringBuffer queryBuf = new StringBuffer();
			// Only these two database names produce a SELECT clause.
			if(dbType.equals("POSTGRESQL")){
				queryBuf.append("select ManagedObject.DISPLAYNAME,ManagedObject.NAME,SuppressAlarmRules.STARTTIME,SuppressAlarmRules.ENDTIME from ManagedObject INNER JOIN SuppressAlarmRules ON ManagedObject.MOID=SuppressAlarmRules.MOID INNER JOIN OpManagerObject ON ManagedObject.Name=OpManagerObject.Name");
			}
			else if(dbType.equals("MSSQL")){
				if(endIndex != null) {
					queryBuf.append("select Top "+endIndex);
				}
				else {
					queryBuf.append("select Top "+viewLength);
				}
				queryBuf.append(" ManagedObject.DISPLAYNAME,ManagedObject.NAME,SuppressAlarmRules.STARTTIME,SuppressAlarmRules.ENDTIME from ManagedObject INNER JOIN SuppressAlarmRules ON ManagedObject.MOID=SuppressAlarmRules.MOID INNER JOIN OpManagerObject ON ManagedObject.Name=OpManagerObject.Name");
			}

			StringBuffer customerQuery = new StringBuffer();

			String customerId = params.customerId != null ? params.customerId.toString() : null;

			if(customerId != null){
				// These conditions are appended to the ON clause of the last join, before WHERE,
				// so the order of entries in stmtValues must match the order of the ? placeholders
				// as they appear in the text.
				queryBuf.append(" AND ManagedObject.SITEID in (" + ReportUtil.inQueryFormation(customerId, stmtValues, stmtTypes) +")");
			}

			if(params.category!=null && !params.category.equals(""))
	        {
	            queryBuf.append(" AND OpManagerObject.CATEGORY=?");
	            stmtValues.add(params.category);
				stmtTypes.add(ReportUtil.STRING);
	        }
	                     
            // At most one scope filter is applied, in this priority: logical group, then business
            // view name, then the user's business view mappings.
            if(params.logicalGroupId!=0) {
                queryBuf.append(ReportUtil.getInstance().getLogicalGroupQuery(params, stmtValues, stmtTypes));
            } else if(params.bview!=null && !params.bview.equals("")) {
				queryBuf.append(" INNER JOIN GroupTable as GT ON ManagedObject.NAME=GT.MEMBERNAME AND GT.NAME=?" );
				stmtValues.add(params.bview);
				stmtTypes.add(ReportUtil.STRING);
            } else if(params.userName != null && !params.userName.equals("")) {
				queryBuf.append(" INNER JOIN GroupTable as GT ON ManagedObject.NAME=GT.MEMBERNAME INNER JOIN BusinessViewDetails on GT.NAME=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=?");
				stmtValues.add(params.userName);
				stmtTypes.add(ReportUtil.STRING);
			}
			queryBuf.append(" WHERE ");

			// The STARTTIME time block is always the first WHERE predicate, so additionalCriteria
			// can safely be prefixed with AND.
			queryBuf.append(ReportUtil.getTimeBlock(params, "STARTTIME"));
			if(additionalCriteria != null){
		        queryBuf.append(" AND ").append(additionalCriteria);
		    }
			if(dbType.equals("MSSQL") )
			{
	            String mssqlQry="";
	            if(endIndex != null){
		                // The inner TOP endIndex query takes rows 1..endIndex in ascending order,
		                // the middle query keeps the last `limit` of them in descending order, and
		                // the outer query restores ascending order. For example, FROM_INDEX 11,
		                // TO_INDEX 20 and viewLength 10 give diff 9 and limit 10, which yields
		                // rows 11–20.
		                int diff = (Integer.parseInt(endIndex)-stInd);
		                String limit = (diff == Integer.parseInt(viewLength))? viewLength: Integer.toString(diff+1);
		                mssqlQry = "select * from (select Top "+limit+" * from "+
                        				"( " +  
                        				queryBuf.toString()+" ORDER BY DISPLAYNAME ASC " +
                        				") as table1 " +
	                                    " ORDER BY DISPLAYNAME DESC ) as table2"+
	                                    " ORDER BY DISPLAYNAME ASC ";
				}
	            else{
	                mssqlQry = queryBuf.append("ORDER BY DISPLAYNAME ASC ").toString();       
				}
	            queryBuf = new StringBuffer();
				queryBuf.append(mssqlQry);
			}
			else if(dbType.equals("POSTGRESQL")){
				queryBuf.append(" ORDER BY DISPLAYNAME");
				// FROM_INDEX is 1-based, so the offset is one less; FROM_INDEX 21 with viewLength
				// 10 becomes "limit 10 offset 20".
				queryBuf.append(" limit "+viewLength+" offset "+(--stInd));
			}
	        OpManagerLogger.printLog(4, "Query to get Suppressed Devices Report :: "+queryBuf);
			stmt= NmsUtil.relapi.getConnection().prepareStatement(queryBuf.toString()); 
			// Values are bound in the order they were collected while the text was built.
			ReportUtil.addPreparedStatementValues(stmt, stmtValues, stmtTypes);
	   }
	   catch(Exception e) {
		    e.printStackTrace();
	   }
	   return stmt;
	}
	
	/**
	 * Counts the rows that match the same joins and filters as getQueryResult, without paging; it
	 * returns 0 if the query fails.
	 */
	private long getTotalCount(ReportParams params) {
	
		ResultSet rs=null;
		long cnt=0L;
	  	PreparedStatement stmt=null;
		ArrayList stmtValues = new ArrayList();
		ArrayList<Integer> stmtTypes = new ArrayList<>();
		try {
			String additionalCriteria = WidgetUtil.getAdditionalCriteria(params.reportID);
			
			// This count query must apply the same filters as getQueryResult to keep RECORDS in
			// line with the rows.
			StringBuffer queryBuf = new StringBuffer("SELECT count(*) from SuppressAlarmRules INNER JOIN ManagedObject ON SuppressAlarmRules.MOID=ManagedObject.MOID INNER JOIN OpManagerObject ON OpManagerObject.NAME=ManagedObject.Name");

			String customerId = params.customerId != null ? params.customerId.toString() : null;
			if(customerId != null){
				queryBuf.append(" AND ManagedObject.SITEID in (" + ReportUtil.inQueryFormation(customerId, stmtValues, stmtTypes) +")");
			}
			
			if(params.category!=null && !params.category.equals(""))
	        {
	            queryBuf.append(" AND OpManagerObject.CATEGORY=?");
	            stmtValues.add(params.category);
				stmtTypes.add(ReportUtil.STRING);
	        }

	        if(params.logicalGroupId!=0) {
                queryBuf.append(ReportUtil.getInstance().getLogicalGroupQuery(params, stmtValues, stmtTypes));
            } else if(params.bview!=null && !params.bview.equals("")) {
				queryBuf.append(" INNER JOIN GroupTable as GT ON ManagedObject.NAME=GT.MEMBERNAME AND GT.NAME=?" );
				stmtValues.add(params.bview);
				stmtTypes.add(ReportUtil.STRING);
            } else if(params.userName != null && !params.userName.equals("")) {
				queryBuf.append(" INNER JOIN GroupTable as GT ON ManagedObject.NAME=GT.MEMBERNAME INNER JOIN BusinessViewDetails on GT.NAME=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=?");
				stmtValues.add(params.userName);
				stmtTypes.add(ReportUtil.STRING);
			}
			queryBuf.append(" WHERE ");

			queryBuf.append(ReportUtil.getTimeBlock(params, "STARTTIME"));
			if(additionalCriteria != null){
		        queryBuf.append(" AND ").append(additionalCriteria);
		    }
	                
	        OpManagerLogger.printLog(4, "Query to get Total count Suppressed Devices Report :: "+queryBuf);
			stmt= NmsUtil.relapi.getConnection().prepareStatement(queryBuf.toString());
			ReportUtil.addPreparedStatementValues(stmt, stmtValues, stmtTypes); 
			
			rs = stmt.executeQuery();
			// count(*) yields a single row, so the loop reads that value once.
			while(rs.next()){
				cnt = rs.getLong(1);
			}
        }
        catch(Exception e) { 
        	e.printStackTrace();
        } finally { 
        	// The result set and statement are closed through the shared helper, whether or not
        	// the query succeeded.
        	OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs,stmt);
        }
        
        return cnt;
	}
}
