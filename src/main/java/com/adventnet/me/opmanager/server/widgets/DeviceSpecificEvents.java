/*
 * Reuses the device alarm widget flow to list events for one device from the event table. It swaps
 * in event columns, a TTIME time condition and no ordering clause. getQuery builds a count query
 * and a row query with getSQLQuery, then hands both to ReportUtil.getDynamicEventTableQuery along
 * with the row cap.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.api.AlarmApiUtil;
import com.adventnet.me.opmanager.server.dynamictables.EventTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.nms.util.PureServerUtils;

import java.util.Properties;

/**
 * Overrides DeviceSpecificAlarms to retrieve events. 
 */
public class DeviceSpecificEvents extends DeviceSpecificAlarms {

	/**
	 * The inherited generateWidget publishes "events" as the request attribute "type".
	 */
	public DeviceSpecificEvents(){
		type = "events";
		count = 4;
	}

	@Override
	protected String getColumnsToQuery(String dbType){
		String toRet = "";
		if(dbType.equals("MSSQL")){
			toRet = "SEVERITY,ENTITY,TEXT,DATEADD(ms, DATEDIFF(ms, GETUTCDATE(), GETDATE()), dateadd(ss,TTIME/1000,'1970-01-01')) as time, EventTable.TTIME,ID from EventTable";
		} else if(dbType.equals("MYSQL")) {
			toRet = "SEVERITY,ENTITY,TEXT,from_unixtime(TTIME/1000) as time, TTIME, ID from EventTable";
		} else if(dbType.equals("POSTGRESQL")) {
			toRet = "SEVERITY,ENTITY,TEXT,to_timestamp(TTIME/1000) as time, TTIME, ID from EventTable";
		}
		return toRet;
	}

	protected String getCriteria(WidgetParams params){
		String criteria = "";
		return criteria;
	}

	protected String getTimeBlock(WidgetParams params){
		return ReportUtil.getTimeBlock(params,"TTIME");
	}

	/**
	 * With isCountQry true, the select becomes count(*) over EventTable with the same WHERE
	 * conditions. Otherwise, on MSSQL only, the placeholder text limitPrefix is inserted right
	 * after select.
	 */
	protected String getSQLQuery(boolean isCountQry,WidgetParams params){
		String dbType = PureServerUtils.getDatabaseName();
		StringBuffer queryBuf = new StringBuffer("select ");
		if(dbType.equals("MSSQL")) {
			if(!isCountQry) {
				queryBuf.append("limitPrefix");
			}
		}

		String selQuery = getColumnsToQuery(dbType);
		if(isCountQry){
			selQuery = " count(*) from EventTable ";
		}

		queryBuf.append(selQuery);
		queryBuf.append(" WHERE ");
		queryBuf.append(getTimeBlock(params));
		// Reads the source name that getQuery stored in the request, so getQuery must set the
		// "name" attribute before calling this method.
		queryBuf.append(" AND SOURCE = '").append(escapeQuotes(params.request.getAttribute("name"))).append("' ");

		String productFilter = AlarmApiUtil.getInstance().getProductFilterAlertQuery("EventTable");
		if(!productFilter.equals(""))
		{
			queryBuf.append(" AND ").append(productFilter);
		}
		queryBuf.append(getCriteria(params));

		return queryBuf.toString();
	}

	@Override
	protected String getQuery(WidgetParams params, Properties data) throws WidgetException {

		try{
			String source = data.getProperty("source");
			params.request.setAttribute("name", source);
			params.request.setAttribute("displayName", data.getProperty("displayName"));
			// A showOnly of 0 means 10 rows.
			int range = params.range.showOnly != 0 ? params.range.showOnly : 10;

			String finalQry = ReportUtil.getDynamicEventTableQuery(getSQLQuery(true, params),EventTableHandler.TABLE_COUNT_FOR_REPORY_QRY,0,range,params,getSQLQuery(false, params),null,null);
			System.out.println(" DeviceSpecificEvents Query  : "+finalQry);
			return finalQry;
		} catch (Exception e) {
			throw new WidgetException(e);
		}
	}
}
