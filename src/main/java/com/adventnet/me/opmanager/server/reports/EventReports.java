/*
 * Supplies event-log rows for dashboard widgets and reports by querying EventTable joined to
 * ManagedObject, filtered by category, site, group or business view, user, event type, time block,
 * stored widget criteria and product filter. getData returns rows as lists, and in report mode
 * puts a total-count string first. getV2Data returns row maps together with a per-severity tally.
 * The evtType field is set from the request parameters at the start of getData and getV2Data and
 * is then read by getQuery and getCountSQLQuery, so those two only see the value from the latest
 * data call. Row totals come from a SUM over a UNION ALL of the same count query run against each
 * event table that ReportUtil lists.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.me.opmanager.server.api.AlarmApiUtil;
import com.adventnet.me.opmanager.server.dynamictables.EventTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.widgets.DefaultWidgetDataSource;
import com.adventnet.me.opmanager.server.widgets.EditWidgetResponse;
import com.adventnet.me.opmanager.server.widgets.RecentAlarmWidget;
import com.adventnet.me.opmanager.server.widgets.WidgetException;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;
import com.adventnet.me.opmanager.server.widgets.WidgetResponse;
import com.adventnet.me.opmanager.server.widgets.WidgetUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EventReports extends DefaultWidgetDataSource implements ReportDataSource {
	
	/**
	 * Turns the numeric severity codes read from EventTable.SEVERITY into display names.
	 */
	SeverityInfo sevInfo = SeverityInfo.getInstance();
	/**
	 * Maps header label to column width; LinkedHashMap keeps the columns in the order they are
	 * put.
	 */
	Map headers = null;
	/**
	 * Event-type filter shared across calls on this instance; when null or empty, no EVENTTYPE
	 * clause is added to either query.
	 */
	String evtType = null;
	/**
	 * Used only for the NCM trap alarms widget on the v2 API path.
	 */
	RecentAlarmWidget recentAlarms=new RecentAlarmWidget();
	
	public EventReports(){
		
		// The five widths add up to 100%: 20 + 40 + 10 + 10 + 20.
		headers = new LinkedHashMap();
		headers.put(NmsUtil.GetString("webclient.common.widgets.devicename"),"20%");
		headers.put(NmsUtil.GetString("webclient.common.widgets.message"), "40%");
		headers.put(NmsUtil.GetString("webclient.common.widgets.severity"), "10%");
		headers.put(NmsUtil.GetString("webclient.common.widgets.category"), "10%");
		headers.put(NmsUtil.GetString("webclient.common.widgets.eventtime"), "20%");
	}

	/**
	 * @see com.adventnet.me.opmanager.server.reports.ReportDataSource#generateReport(com.adventnet.me.opmanager.server.reports.ReportParams)
	 */
	public ReportResponse generateReport(ReportParams params)  {
		
		ReportResponse toRet=new ReportResponse();
		// In report mode, element 0 of the list is the total count as a string, and every later
		// element is one row list.
		List repData = getData(params,true);
		toRet.reportData = repData;
		toRet.pageDef="eventList";
		// Adds a blank-labelled 10% column; because headers is an instance field, later calls
		// reuse the same "" key, so only one such entry exists.
		headers.put("","10%");
		toRet.headers=headers;
		if(repData != null)
		{
			Map addnlMap =new HashMap();
			// Moves the total count into the extra response data and removes it at 74, so
			// reportData holds only row lists.
			addnlMap.put("RECORDS", repData.get(0));
			ArrayList skipCol = new ArrayList();
			// Column indexes handed to the renderer to skip; each report row from getData holds
			// eight values: display name, name, text, severity name, category, formatted time,
			// entity, raw time.
			skipCol.add(new Integer("1"));
			skipCol.add(new Integer("6"));
			skipCol.add(new Integer("7"));
			addnlMap.put("SKIPCOLUMNS", skipCol);
			repData.remove(0);
			toRet.additionalRespData=addnlMap;
		}
		return toRet;
	}

	/**
	 * @see com.adventnet.me.opmanager.server.reports.ReportDataSource#copyAs(java.lang.Object, java.lang.Object, com.adventnet.persistence.DataObject)
	 */
	public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) {
		// Returns true and writes nothing to toWrite.
		return true;
	}
	
	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
		WidgetResponse response = new WidgetResponse();
		// v2 requests get map-shaped data; any exception is printed and the response goes out with
		// reportData unset.
		if("v2".equals(params.apiVersion)){
			try {
				if(params.widgetName.equalsIgnoreCase("widget.name.ncmtrapalarms")){
					response.reportData=recentAlarms.getViewDataDetails(params);
				}
				else{
				// Passing false selects widget mode, so no count query runs and the row limit
				// comes from params.range.showOnly.
				response.reportData = getV2Data(params,false);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		else{
			// In widget mode the list has no count element, so an empty list means no matching
			// events and no request attributes are set.
			List data = getData(params,false);
			if(!data.isEmpty()) {
				response.reportData = data;
				params.request.setAttribute("viewData", data);
				params.request.setAttribute("headerList", headers);
				params.request.setAttribute("eventLogs", data);
			}
		}
		// Both API paths reach this point and forward to the same "EventLogs" view.
		WidgetUtil.updateHideDial(params, response);
		response.forward="EventLogs";
		return response;
	}
	
	
	public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException{
		try{
			// Loads the hide-dial flag and stored widget settings into the edit response before
			// the edit page is chosen; data-access failures are rethrown wrapped in
			// WidgetException.
			WidgetUtil.getHideDialValue(widgetAssocID, widgetResponse);
			WidgetUtil.setValuesInRequest(widgetAssocID, request, widgetResponse);
			widgetResponse.setPage("editLogsPage");
			return widgetResponse;
		}
		catch (DataAccessException e) {
			throw new WidgetException(e);
			
		}
	}
	
	public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException{
		try{
			// Loads the widget's stored row, copies the request values into it and writes it back;
			// the hide-dial value is saved separately afterwards.
			DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			WidgetUtil.setValuesinDO(toUpdate, request);
			DataAccess.update(toUpdate);
			WidgetUtil.saveHideDialValue(widgetAssocID, request);
		}
		catch (DataAccessException e) {
			throw new WidgetException(e);
			
		}
	}
	
	private HashMap getV2Data(ReportParams params, boolean isReport){
		// Tallies rows per severity name; rows with severities Critical, Major, Critical give
		// {Critical=2, Major=1}.
		HashMap propObj = new HashMap();
		List reportData = new ArrayList();
		List dataList = new ArrayList();
		evtType = (String) params.parameterMap.get("eventType");
		if(isReport)
		{
			// When viewAs is present, paging is reset to start at index 1 with a length equal to
			// the total, so a single fetch covers every counted row.
			long totalCnt = getTotalCount(params);
			if(params.parameterMap != null){
				String viewAs = (String)params.parameterMap.get("viewAs");
				if(viewAs != null){
					params.parameterMap.put("FROM_INDEX", "1");
					params.parameterMap.put("viewLength", totalCnt+"");
				}
			}
			reportData.add(totalCnt+"");
		}
		ResultSet rs = null;
		PreparedStatement ps =null;

		try{
			
			ps = getQuery(params,isReport);
			rs=ps.executeQuery();
			
			while(rs.next()){
				Map dataMap = new HashMap();
				dataMap.put("displayName",rs.getString(1));
				dataMap.put("source", rs.getString(2));
				dataMap.put("message", OpManagerServerUtil.trimAlarmMessage(rs.getString(3)));
				String severity = sevInfo.getName(rs.getInt(4));
				// The row keeps the numeric severity while the tally at 174 is keyed by its name.
				dataMap.put("severity",rs.getInt(4));
				if(propObj.containsKey(severity)){
					// Counts are stored as Integer, so the current value is read back through
					// toString and parsed before adding one.
					propObj.put(severity, Integer.parseInt(propObj.get(severity).toString())+1);
				}
				else{
					propObj.put(severity,1);
				}
				
				dataMap.put("category", NmsUtil.GetString(rs.getString(5)));
				dataMap.put("ttime", ReportUtil.getInstance().formatDefaultTime(rs.getLong(6)));
				dataMap.put("entity", rs.getString(7));
				dataList.add(dataMap);
			}
		}
			catch(Exception e){
				// Rows read before an exception stay in dataList, so a failure mid-read returns a
				// partial list rather than throwing.
				e.printStackTrace();
			}
			finally{
				// Close failures are ignored so they cannot replace the result being returned.
				if(ps!=null){try{ps.close();}catch(Exception e){}}
				if(rs != null){try{rs.close();}catch(Exception e){}}
			}
			// The result has two keys: "Details" holds the severity tally and "List" holds the row
			// maps.
			HashMap toRet = new HashMap();
		 toRet.put("Details",propObj);
		 toRet.put("List",dataList);
		return toRet;
	}

	private List getData(ReportParams params,boolean isReport){
		List reportData = new ArrayList();
		List dataList =null;
		evtType = (String) params.parameterMap.get("eventType");
		if(isReport)
		{
			long totalCnt = getTotalCount(params);
			if(params.parameterMap != null){
				String viewAs = (String)params.parameterMap.get("viewAs");
				if(viewAs != null){
					params.parameterMap.put("FROM_INDEX", "1");
					params.parameterMap.put("viewLength", totalCnt+"");
				}
			}
			System.out.println("tot cnt:"+totalCnt);
			reportData.add(totalCnt+"");
		}
		ResultSet rs = null;
		PreparedStatement ps =null;

		try{
			
			ps = getQuery(params,isReport);
			rs=ps.executeQuery();
			
			while(rs.next()){
				// The new row list is added to the result first and then filled through the same
				// reference.
				reportData.add(dataList = new ArrayList());
				dataList.add(rs.getObject(1));
				dataList.add(rs.getObject(2));
				// Widget rows carry both the trimmed message and the full text, making eight
				// values per row; report rows carry only the full text and get the raw time
				// appended at 245, which also gives eight.
				if(!isReport)
				{
					dataList.add(OpManagerServerUtil.trimAlarmMessage(rs.getString(3)));
					dataList.add(rs.getString(3));
				}
				else
				{
					dataList.add(rs.getString(3));
				}
				dataList.add(sevInfo.getName(rs.getInt(4)));
				dataList.add(NmsUtil.GetString(rs.getString(5)));
				dataList.add(ReportUtil.getInstance().formatDefaultTime(rs.getLong(6)));
				dataList.add(rs.getObject(7));
				
				if(isReport)
				{
					// The raw value of column 6 goes after the formatted one, so report rows keep
					// the unformatted event time as their last element.
					dataList.add(rs.getLong(6));
				}
			}
		}
			catch(Exception e){
				e.printStackTrace();
			}
			finally{
				if(ps!=null){try{ps.close();}catch(Exception e){}}
				if(rs != null){try{rs.close();}catch(Exception e){}}
			}
		return reportData;
	}
	
	/**
	 * Returns 0 when getCountQuery yields null (no event tables or a prepare failure) or when the
	 * query throws; the SUM query gives one row, so the loop keeps that value.
	 */
	private long getTotalCount(ReportParams params){
		long cnt = 0;
		ResultSet rs = null;
		PreparedStatement ps = null;
		try{
				ps = getCountQuery(params);
				if(ps != null)
				{
					rs = ps.executeQuery();
					while(rs.next())
					{
						cnt = rs.getLong(1);
					}
				}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally{
			if(ps!=null){try{ps.close();}catch(Exception e){}}
			if(rs != null){try{rs.close();}catch(Exception e){}}
		}
		return cnt;
	}
	
	
    /**
     * Works out the row window and builds the select text; the bind lists are filled only by
     * getCountSQLQuery at 380, and ReportUtil.getDynamicEventTableQuery receives the count query,
     * the select text, the window and those lists together.
     */
    private PreparedStatement getQuery(ReportParams params, boolean isReport) throws Exception {

        ArrayList stmtValues = new ArrayList();
        ArrayList<Integer> stmtTypes = new ArrayList<Integer>();
        PreparedStatement ps = null;

        String range = "";
        String widgetName = null;
        try {
            String dbType = PureServerUtils.getDatabaseName();
            String viewLength = (String) params.parameterMap.get("viewLength");
            String startIndex = (String) params.parameterMap.get("FROM_INDEX");
            String endIndex = (String) params.parameterMap.get("TO_INDEX");

            if (startIndex == null) {
                // With no FROM_INDEX the window starts at 0.
                startIndex = "0";
            }

            if (isReport) {
                String showRecordsType = (String) params.parameterMap.get("showRecordsType");
                // Reports are capped at 1000 rows unless showRecordsType is exactly "0", in which
                // case TO_INDEX or viewLength sets the end.
                if (showRecordsType == null || !"0".equalsIgnoreCase(showRecordsType)) {
                    endIndex = "1000";
                }
            } else if (!isReport) {
                if (params.range.showOnly != 0) {
                    viewLength = new Integer(params.range.showOnly).toString();
                } else {
                    // A widget with showOnly 0 and no TO_INDEX shows 10 rows, so endIdx at 377
                    // becomes 10.
                    viewLength = "10";
                }
            }

            int stInd = Integer.parseInt(startIndex);

            StringBuilder queryBuf = new StringBuilder();
            queryBuf.append("select ");
            // The literal "limitPrefix" marker is appended only on MSSQL.
            if (dbType.equals("MSSQL")) {
                if (endIndex != null) {
                    range = " Top " + endIndex;
                } else {
                    range = " Top " + viewLength;
                }

                queryBuf.append("limitPrefix");
            }

            // Columns 1 to 7 are the ones read by getData and getV2Data; the left join keeps
            // events with no category mapping, and COALESCE then falls back to the raw category.
            queryBuf.append(
                    " ManagedObject.DISPLAYNAME,ManagedObject.NAME, EventTable.TEXT, EventTable.SEVERITY, COALESCE(CategoryDefinition.MAPDISPLAY,EventTable.CATEGORY) AS CATEGORY, EventTable.TTIME, EventTable.ENTITY, EventTable.ALARMCODE, EventTable.SOURCE from  EventTable LEFT JOIN CategoryDefinition on CategoryDefinition.CATEGORYNAME=EventTable.CATEGORY INNER JOIN ManagedObject ON EventTable.SOURCE=ManagedObject.NAME ");

            if (params.category != null && !params.category.equals("")) {
                queryBuf.append(" AND EventTable.CATEGORY= ? ");
            }

            String customerId = params.customerId != null ? params.customerId.toString() : null;
            if (customerId != null) {
                queryBuf.append(" AND ManagedObject.SITEID = ? ");
            }

            // At most one of the logical group, business view or user join is added, checked in
            // that order.
            if (params.logicalGroupId != 0) {

                queryBuf.append(" INNER JOIN (SELECT DISTINCT ManagedObject.MOID as MANAGEDID from ManagedObject INNER JOIN LOGICALGROUPTODEVICE as LGD ON ManagedObject.MOID=LGD.MOID  INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGD.GROUPID and LG.GROUPID = ?) as GroupMO ON ManagedObject.MOID=GroupMO.MANAGEDID");

            } else if (params.bview != null && !params.bview.equals("")) {
                queryBuf.append(" INNER JOIN GroupTable as GT ON ManagedObject.NAME=GT.MEMBERNAME AND GT.NAME= ? ");
            } else if (params.userName != null && !params.userName.equals("")) {
                queryBuf.append(" inner join GroupTable on ManagedObject.NAME=GroupTable.MEMBERNAME inner join BusinessViewDetails on GroupTable.NAME=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME= ? ");
            }
            // The optional event-type clause ends in AND, so the time block from ReportUtil must
            // follow it.
            queryBuf.append(" WHERE ");
            if (dbType.equals("MSSQL")) {
            }

            if (evtType != null && !evtType.equals("")) {
                queryBuf.append(" EventTable.EVENTTYPE = ? AND ");
            }

            queryBuf.append(ReportUtil.getTimeBlock(params));

            try {
                String additionalCriteria = WidgetUtil.getAdditionalCriteria(params.reportID);
                if (additionalCriteria != null) {
                    // Every "Event" substring in the stored criteria becomes "EventTable"; for
                    // example "Event.SEVERITY=1" becomes "EventTable.SEVERITY=1".
                    Pattern pat = Pattern.compile("Event");
                    Matcher mat = pat.matcher(additionalCriteria);
                    additionalCriteria = mat.replaceAll("EventTable");
                    queryBuf.append(" AND ").append(additionalCriteria);
                }
            } catch (DataAccessException dae) {
                dae.printStackTrace();
            }
            int endIdx = 0;
            // TO_INDEX takes precedence over viewLength as the end of the window; a non-numeric
            // value throws NumberFormatException here.
            if (endIndex != null) {
                endIdx = Integer.parseInt(endIndex);
            } else {
                endIdx = Integer.parseInt(viewLength);
            }

            String finalCntQry = getCountSQLQuery(params, stmtValues, stmtTypes);
            String productFilter = AlarmApiUtil.getInstance().getProductFilterAlertQuery("EventTable", params.userId);
            // The product filter is appended only when it is non-empty.
            if (!productFilter.equals("")) {
                queryBuf.append(" AND ").append(productFilter);
            }
            String dynamicEventTableQuery = ReportUtil.getDynamicEventTableQuery(finalCntQry, EventTableHandler.TABLE_COUNT_FOR_REPORY_QRY, stInd, endIdx, params, queryBuf.toString(), stmtValues, stmtTypes);
            ps = NmsUtil.relapi.getConnection().prepareStatement(dynamicEventTableQuery);
            ReportUtil.addPreparedStatementValues(ps, stmtValues, stmtTypes);
            OpManagerLogger.printLog(4, "WidgetID : " + params.reportID + " : " + params.name + (isReport ? " Report" : " Widget") + " Query : \n" + dynamicEventTableQuery);

        } catch (Exception ex) {

            ex.printStackTrace();
            // Rethrown after printing, so callers see the failure in their own catch block and
            // return what they have collected.
            throw ex;
        }

        return ps;
    }
	
	
	/**
	 * Builds the count SQL once against EventTable, then makes one copy per event table by
	 * renaming EventTable and joins the copies with UNION ALL. Each copy needs its own bind
	 * values, so the value list is appended once per table; two tables with two placeholders each
	 * bind four values. Returns null when no tables are listed or when preparing fails.
	 */
	private PreparedStatement getCountQuery(ReportParams params){
		

		ArrayList stmtValues = new ArrayList();
		ArrayList<Integer> stmtTypes = new ArrayList<Integer>();
		ArrayList stmtValues1 = new ArrayList();
		ArrayList<Integer> stmtTypes1 = new ArrayList<Integer>();
		PreparedStatement ps =null;

		String eventCntQuery = getCountSQLQuery(params,stmtValues1, stmtTypes1);
                List eventTables=ReportUtil.getEventTableList(EventTableHandler.TABLE_COUNT_FOR_REPORY_QRY, params);
                StringBuffer eventQry = new StringBuffer();
		try
		{
                    if(eventTables==null || eventTables.size()<=0)
                        {
                            return null;
                        }
			String subQry = Pattern.compile("EventTable").matcher(eventCntQuery).replaceAll((String)eventTables.get(0));
                        eventQry.append(" (").append(subQry).append(") ");
			stmtValues.addAll(stmtValues1);
			stmtTypes.addAll(stmtTypes1);
			for(int i = 1 ; i < eventTables.size() ; i++){
				subQry = Pattern.compile("EventTable").matcher(eventCntQuery).replaceAll((String)eventTables.get(i));
				eventQry.append(" UNION ALL (").append(subQry).append(") ");
				stmtValues.addAll(stmtValues1);
				stmtTypes.addAll(stmtTypes1);
			}
                        // The outer query adds up the per-table counts; the derived table needs an
                        // alias, here "events".
                        String finalQry ="select SUM(count) from ("+eventQry.toString()+") as events";
                        ps = NmsUtil.relapi.getConnection().prepareStatement(finalQry);
                        ReportUtil.addPreparedStatementValues(ps, stmtValues, stmtTypes);
		}
		catch(Exception exp){
			exp.printStackTrace();
		}
		return ps;
	}
	
        /**
         * Appends a placeholder for each filter and adds its value and type to the lists in the
         * same order as the ? marks. The customer id is bound as its string form with the LONG
         * type. Unlike getQuery, the business view join is independent of the logical group and
         * user filters and can be combined with either one.
         */
        private String getCountSQLQuery(ReportParams params, ArrayList stmtValues, ArrayList<Integer> stmtTypes) {

            StringBuffer queryBuf = new StringBuffer("select count(*) as count from EventTable INNER JOIN ManagedObject ON EventTable.SOURCE=ManagedObject.NAME ");

            if (params.category != null && !params.category.equals("")) {
                queryBuf.append(" AND EventTable.CATEGORY= ? ");
                stmtValues.add(params.category);
                stmtTypes.add(ReportUtil.STRING);
            }

            String customerId = params.customerId != null ? params.customerId.toString() : null;
            if (customerId != null) {
                queryBuf.append(" AND ManagedObject.SITEID = ? ");
                stmtValues.add(customerId);
                stmtTypes.add(ReportUtil.LONG);
            }

            if (params.bview != null && !params.bview.equals("")) {
                queryBuf.append(" INNER JOIN GroupTable as GT ON ManagedObject.NAME=GT.MEMBERNAME AND GT.NAME= ? ");
                stmtValues.add(params.bview);
                stmtTypes.add(ReportUtil.STRING);
            }

            if (params.logicalGroupId != 0) {
                // The ReportUtil and OpManagerDBUtil helpers add their own bind values to the same
                // lists, keeping the order of the placeholders.
                queryBuf.append(ReportUtil.getInstance().getLogicalGroupQuery(params, stmtValues, stmtTypes));
            } else if (params.userName != null && !params.userName.equals("")) {
                queryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", params.userName, stmtValues, stmtTypes));
            }

            queryBuf.append(" WHERE ");

            // Reads the evtType field, so it must be called after getData or getV2Data has set it.
            if (evtType != null && !evtType.equals("")) {
                queryBuf.append(" EventTable.EVENTTYPE = ? AND ");
                stmtValues.add(evtType);
                stmtTypes.add(ReportUtil.STRING);
            }

            queryBuf.append(ReportUtil.getTimeBlock(params));
            try {
                String additionalCriteria = WidgetUtil.getAdditionalCriteria(params.reportID);
                if (additionalCriteria != null) {
                    Pattern pat = Pattern.compile("Event");
                    Matcher mat = pat.matcher(additionalCriteria);
                    additionalCriteria = mat.replaceAll("EventTable");
                    queryBuf.append(" AND ").append(additionalCriteria);
                }
            } catch (DataAccessException dae) {
                dae.printStackTrace();
            }
            return queryBuf.toString();
        }

}
