/*
 * Supplies a widget that lists recent alarms for one device and lets users change which device it
 * shows. generateWidget reads the device properties, builds database-specific SQL through getQuery
 * and runs it over a pooled connection. Each row becomes one table, stored both in the response
 * and in the request attribute "viewData". getQuery assembles its SQL from the overridable
 * getColumnsToQuery, getTimeBlock and getCriteria, so a subclass can reuse the same flow for
 * another table. showEdit and saveEdit load and update the widget's stored record for the edit
 * form.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.AlarmApiUtil;
import com.adventnet.me.opmanager.server.apminteg.CustomerSiteHandler;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeviceSpecificAlarms extends DefaultWidgetDataSource {

	/**
	 * Published to the view as the request attribute "type"; subclasses change it in their
	 * constructor.
	 */
	protected String type = "alarms";
	protected int count = 5;
	
	@Override
	public WidgetResponse generateWidget(WidgetParams params)
			throws DataNotFoundException {
		WidgetResponse response = new WidgetResponse();
		Properties prop;
		try
		{
			prop = WidgetUtil.getMO(params);
			String source = prop.getProperty("source");
			// In that edition a device outside the selected customer site yields no data; the
			// exception is caught below and wrapped again as DataNotFoundException.
			if(IT360Util.isSPEdition && !CustomerSiteHandler.isObjectUnderSelectedCustomerSite(source))
			{
				throw new DataNotFoundException();
			}
			List data = new ArrayList();

			Hashtable viewData = null;
			ResultSet rs = null; 
			Statement stmt = null;
			String query = getQuery(params, prop);
			OpManagerLogger.printLog(4,
					"WidgetID : "+params.reportID + " : " + params.name + " Widget Query : \n" + query);
			if(query != null) {
				try {
					stmt = ConnectionPool.getInstance().getConnection().createStatement();
					rs = stmt.executeQuery(query); 
					List row = null;
					// Columns are read by position: 1 severity, 2 entity, 3 message, 4 time, 5
					// acknowledger, 6 alarm ID. Any getColumnsToQuery override must keep that
					// order.
					while (rs.next()) {
						viewData = new Hashtable();
						viewData.put("severity", rs.getObject(1));
						viewData.put("entity", rs.getObject(2));
						viewData.put("message", OpManagerServerUtil.trimAlarmMessage(rs.getString(3)));
						viewData.put("time", formatValue(rs.getObject(4)));
						String ackByStr = rs.getObject(5).toString();
						// The stored value for an unacknowledged alarm is replaced by a localized
						// label before display.
						if ("Unacknowledge".equals(ackByStr)) {
							ackByStr = NmsUtil.GetString("webclient.admin.customgraphs.association.unassigned");
						}
						viewData.put("who", ackByStr);
						viewData.put("alarmId", rs.getObject(6));
						data.add(viewData);                  
					} 
					response.reportData = data;
					response.additionalRespData = new HashMap(prop);
					response.additionalRespData.put("type", "Device");
					params.request.setAttribute("viewData", data );
				} catch (SQLException e) {
					throw new WidgetException(e); 
				} finally { 
					OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
				}
			}
			params.request.setAttribute("type", type);
		}catch(Exception e) {
			throw new DataNotFoundException(e);
		}
		response.forward = "DeviceAlarms";
		
		return response;
	}

	/**
	 * Only Date values, which include SQL timestamps, are formatted with the default time format;
	 * any other value, null included, is returned unchanged.
	 */
	public Object formatValue(Object val){
		if(val instanceof Date){
			val = ReportUtil.getInstance().formatDefaultTime((Date)val);
		}
		return val;
	}

	/**
	 * Loads the widget's device-specific record and fills the device list the form offers. It then
	 * copies the stored device and settings into the response and selects the
	 * "editDeviceAlarmsView" page.
	 */
	public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response,EditWidgetResponse widgetResponse) throws WidgetException {
		try {
			DataObject widgetDO = WidgetUtil.getDeviceSpecificDO(widgetAssocID);
			String userName = WidgetUtil.getUserNameIfCustomer(request);
			Row row = widgetDO.getRow("Widget");
			String widgetName = (String) row.get("WIDGETNAME");
			// The device event log widget offers only the devices filtered with type "1" that the
			// user can access; every other widget lists all devices the user can access.
			if ("widget.name.deviceeventlogs".equals(widgetName)) {
				widgetResponse.setResponse("devices",getMicrosoftDevicesOnly(userName));
			} else {
				widgetResponse.setResponse("devices", OpManagerDBUtil.getInstance().getAllDevicesAndID(userName));
			}
			WidgetUtil.setMoIDInRequest(widgetAssocID, widgetResponse);
			WidgetUtil.setValuesInRequest(widgetDO, request, widgetResponse);
			widgetResponse.setPage("editDeviceAlarmsView"); 
			return widgetResponse;
		} catch (DataAccessException e) {
			throw new WidgetException(e); 
		}
	}

	/**
	 * The filtered device keys are compared with the user's device IDs as strings, so ID 42
	 * matches key "42". retainAll on the key set removes every other entry from the map that was
	 * returned.
	 */
	protected Map getMicrosoftDevicesOnly(String userName) {
		Map devices = OpmCommonUtil.getInstance().getFilteredDevices(String.valueOf(1));
		Set userDevices = new HashSet();
		for (Object moID : OpManagerDBUtil.getInstance().getAllDevicesAndID(userName).keySet()) {
			userDevices.add(String.valueOf(moID));
		}
		devices.keySet().retainAll(userDevices);
		return devices;
	}

	public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
		try {
			DataObject widgetDO = WidgetUtil.getDeviceSpecificDO(widgetAssocID);
			WidgetUtil.setTimeRangeInDO(widgetDO, request);
			// The "deviceID" parameter must be numeric. A missing or non-numeric value throws
			// NumberFormatException, which is not turned into WidgetException.
			WidgetUtil.setMoIDInDO(widgetDO, widgetAssocID, new Long(request.getParameter("deviceID")));
			DataAccess.update(widgetDO);
		} catch (DataAccessException e) {  
			throw new WidgetException(e); 
		}
	}

	public boolean checkUserAccess(Long widgetAssocID, String userName) {
		return WidgetUtil.isMOIDAccessible(widgetAssocID, userName);
	}

	/**
	 * Doubles single quotes so the value can be placed inside a quoted SQL literal.
	 */
	protected static String escapeQuotes(Object value) {
		return value == null ? null : value.toString().replace("'", "''");
	}

	/**
	 * Sets the device name and display name on the request, then builds SQL of the form: select
	 * [TOP n] columns WHERE time AND SOURCE AND product filter, criteria, [limit n].
	 */
	protected String getQuery(WidgetParams params, Properties data) throws WidgetException
	{
		try{
			String source = data.getProperty("source");
			params.request.setAttribute("name", source);
			params.request.setAttribute("displayName", data.getProperty("displayName"));

			String dbType = PureServerUtils.getDatabaseName();
			StringBuffer queryBuf = new StringBuffer("select ");
			// MSSQL takes the row cap here, while MySQL and PostgreSQL take it at the end. A
			// showOnly of 0 means 10, so showOnly 25 gives "select  TOP 25" or "... limit 25".
			if(dbType.equals("MSSQL")){
				if(params.range.showOnly != 0) {
					queryBuf.append(" TOP ").append(params.range.showOnly);
				} else {
					queryBuf.append(" TOP 10 ");
				}
			}
			String selQuery = getColumnsToQuery(dbType);
			queryBuf.append(selQuery);
			queryBuf.append(" WHERE ");
			queryBuf.append(getTimeBlock(params));
			// The source is quoted with its single quotes doubled, so a name a'b becomes 'a''b' in
			// the SQL.
			queryBuf.append(" AND SOURCE = '").append(escapeQuotes(source)).append("' ");

			String productFilter = AlarmApiUtil.getInstance().getProductFilterAlertQuery("AL");
			if(!productFilter.equals(""))
			{
				queryBuf.append(" AND ").append(productFilter);
			}

			queryBuf.append(getCriteria(params));

			if(dbType.equals("MYSQL") || dbType.equals("POSTGRESQL")){
				if(params.range.showOnly != 0) {
					queryBuf.append(" limit ").append(params.range.showOnly);
				} else {
					queryBuf.append(" limit 10");
				}
			}
			return queryBuf.toString();
		}catch(Exception e){
			throw new WidgetException(e);
		}
	}

	/**
	 * MODTIME holds milliseconds, so each dialect divides it by 1000 to get epoch seconds. MSSQL
	 * also shifts the result by the current gap between server local time and UTC; for example,
	 * MODTIME 86400000 becomes 1970-01-02 00:00 UTC plus that gap.
	 */
	protected String getColumnsToQuery(String dbType){
		String toRet = "";
		if(dbType.equals("MSSQL")){
			toRet = " AL.SEVERITY,ENTITY,MMESSAGE,DATEADD(ms, DATEDIFF(ms, GETUTCDATE(), GETDATE()), dateadd(ss,MODTIME/1000,'1970-01-01')),WHO,ID from Alert AL ";
		} else if(dbType.equals("MYSQL")) {
			toRet = " AL.SEVERITY,ENTITY,MMESSAGE,from_unixtime(MODTIME/1000),WHO,ID from Alert AL ";
		} else if(dbType.equals("POSTGRESQL")) {
			toRet = " AL.SEVERITY,ENTITY,MMESSAGE,to_timestamp(MODTIME/1000),WHO,ID from Alert AL ";
		}
		return toRet;
	}

	protected String getCriteria(WidgetParams params){
		// Newest alarms come first, so the row cap keeps the most recent ones.
		String criteria = " order by AL.MODTIME DESC ";
		return criteria;
	}

	/**
	 * Builds the time condition on MODTIME from the widget parameters.
	 */
	protected String getTimeBlock(WidgetParams params){
		return ReportUtil.getTimeBlock(params,"MODTIME");
	}
}
