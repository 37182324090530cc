/*
 * Builds a dashboard widget that lists down interfaces with their parent devices and downtime
 * start. generateWidget checks interface-scope access, then getData runs the SQL text from
 * getQuery and turns each row into a HashMap. The list goes to the "viewData" request attribute
 * and the widget forwards to "InterfacesDown". getQuery changes the query by database type and by
 * the PARENT_INTERFACES_DOWN parameter, and appends filter joins whose "?" placeholders getData
 * binds in the same order. showEdit and saveEdit load and store the widget settings through
 * WidgetUtil.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class InterfacesDown extends DefaultWidgetDataSource {

	@Override
	public WidgetResponse generateWidget(WidgetParams widgetParams) throws DataNotFoundException {
		WidgetResponse widgetResponse = new WidgetResponse();
		try {
			Long intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
			if (intfGrpLoginID != null) {
				// For an interface-scope login, the widget must be scoped to a logical group
				// (nonzero id) that this login is authorised for; a device-wide widget (id 0) is
				// always refused.
				if (widgetParams.logicalGroupId == 0L || !GroupUserUtil.getInstance().isAuthorisedIntfGroup(intfGrpLoginID, widgetParams.logicalGroupId)) {
					throw new DataNotFoundException("No authorised group for Intf Scope user");
				}
			}
			widgetResponse.reportData = getData(widgetParams);
			widgetParams.request.setAttribute("viewData", widgetResponse.reportData);
		} catch (Exception e) {
			// Every failure is wrapped in a new DataNotFoundException, including the authorisation
			// exception thrown above, so callers see a single exception type.
			throw new DataNotFoundException(e);
		}
		// The forward is set only on success, because any exception leaves the method above.
		widgetResponse.forward="InterfacesDown";
		return widgetResponse;
	}

	private List getData(final WidgetParams widgetParams) throws Exception {
		final List data = new ArrayList();
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			String query = getQuery(widgetParams);
			OpManagerLogger.printLog(4,"WidgetID : "+widgetParams.reportID+" : "+widgetParams.name+" Widget Query : " + "\n" +query);
			NmsUtil.relapi.getConnectionPool();
		    Connection conn = ConnectionPool.getInstance().getRestAPIConnection();
		    ps   = conn.prepareStatement(query);
		    // JDBC parameter indexes are 1-based, and i moves forward only for filters that are
		    // present. The bind order here (bview, userName, category) must match the order in
		    // which getQuery appends the matching joins.
		    int i=1;
		    // The business view placeholder is appended only when logicalGroupId is 0, so bview
		    // is bound only in that case.
		    if(widgetParams.logicalGroupId == 0 && widgetParams.bview != null) {
				ps.setString(i++, widgetParams.bview);
			}
		    if(widgetParams.userName != null) {
				ps.setString(i++, widgetParams.userName);
			}
			if(widgetParams.category != null) {
				ps.setString(i++, widgetParams.category);
			}
			rs = APIDBUtil.getInstance().getResultSet(ps);
			HashMap row = null;
			while(rs.next()) {
				row = new HashMap();
				row.put("intfName", rs.getString(1)); //NO I18N
				row.put("intfDisplayName", rs.getString(2)); //NO I18N
				row.put("deviceName", rs.getString(3)); //NO I18N
				row.put("devDisplayName", rs.getString(4)); //NO I18N
				// Column 5 is the interface's STARTTIME. rs.getLong returns 0 for SQL NULL, so an
				// interface with no DownTimeStart row (possible only through the parent-down LEFT
				// JOIN) falls into the first branch. Column 7 is DEVICE_STARTTIME, which only the
				// parent-down query selects.
				long time = rs.getLong(5);
				if(time <= 0)
				{
					// The row shows the parent device's downtime start with the localized "parent
					// down" label on a new line, while modTimeLong keeps the raw number for
					// sorting or later use.
					row.put("time", new DevicesDown().getDowntimeInDateFormat(rs.getLong(7)) + "\r\n("+NmsUtil.GetString("webclient.reports.tags.parentdown")+")");//No I18N
					row.put("modTimeLong", rs.getLong(7));
				}
				else
				{
					row.put("time", new DevicesDown().getDowntimeInDateFormat(rs.getLong(5)));//No I18N
					row.put("modTimeLong", rs.getLong(5));
				}
				data.add(row);
			}
		} catch (final Exception e) {
			e.printStackTrace();
			// The exception is printed and rethrown, so generateWidget wraps it. The finally block
			// still closes the result set and statement.
			throw e;
		} finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs,ps);
        }
		return data;
	}
	
	private String getQuery(final ReportParams params) {
		final String dbType = PureServerUtils.getDatabaseName();
        final StringBuffer queryBuf = new StringBuffer();
        // Parent-down mode is on only when the server parameter is exactly the string "true".
        boolean includeParentDown = "true".equals(NmsUtil.getParameter("PARENT_INTERFACES_DOWN"));  //No I18n
        String topStr="";
        // MSSQL has no LIMIT, so the row cap becomes "TOP n", and only when a range type is set
        // and showOnly is positive. For example, type 1 with showOnly 10 gives "Top 10". In
        // parent-down mode topStr is placed on the outer wrapper query instead of here.
        if(dbType.equals("MSSQL")) {
			if(params.range.type != 0) {
				if(params.range.showOnly > 0) {
					topStr = "Top "+params.range.showOnly;
				}
			}
			// The parent-down variant drops the STATE=2 filter, LEFT JOINs DownTimeStart so
			// interfaces with no downtime row are kept, and also selects mobj.MOID (the parent
			// device's id). The outer wrapper joins on that id.
			if(includeParentDown){
				queryBuf.append("Select temp.NAME, temp.DISPLAYNAME, temp.PARENTNODE,mobj.DISPLAYNAME as PARENTDISPLAYNAME, dts.STARTTIME,mobj.MOID from ManagedObject mobj inner join (select mo.DISPLAYNAME, ia.PARENTNODE, mo.NAME, mo.MOID, mo.MANAGED from SnmpInterface si, IpAddress ia, ManagedObject mo where  ia.NAME=si.NAME and si.NAME=mo.NAME) as temp on temp.PARENTNODE=mobj.NAME left join DownTimeStart dts on temp.MOID =  dts.ELEMENTID ");
			}else{
				queryBuf.append("Select " + topStr + " temp.NAME, temp.DISPLAYNAME, temp.PARENTNODE,mobj.DISPLAYNAME as PARENTDISPLAYNAME, dts.STARTTIME from ManagedObject mobj inner join (select mo.DISPLAYNAME, ia.PARENTNODE, mo.NAME, mo.MOID, mo.MANAGED from SnmpInterface si, IpAddress ia, ManagedObject mo where  ia.NAME=si.NAME and si.NAME=mo.NAME and mo.STATE=2) as temp on temp.PARENTNODE=mobj.NAME inner join DownTimeStart dts on temp.MOID =  dts.ELEMENTID ");
			}
		} else {
			if(includeParentDown){
				queryBuf.append("Select temp.NAME, temp.DISPLAYNAME, temp.PARENTNODE,mobj.DISPLAYNAME as PARENTDISPLAYNAME, dts.STARTTIME,mobj.MOID from ManagedObject mobj inner join (select mo.DISPLAYNAME, ia.PARENTNODE, mo.NAME, mo.MOID, mo.MANAGED from SnmpInterface si, IpAddress ia, ManagedObject mo where  ia.NAME=si.NAME and si.NAME=mo.NAME) as temp on temp.PARENTNODE=mobj.NAME left join DownTimeStart dts on temp.MOID =  dts.ELEMENTID ");			
			}else{
				queryBuf.append("Select temp.NAME, temp.DISPLAYNAME, temp.PARENTNODE,mobj.DISPLAYNAME as PARENTDISPLAYNAME, dts.STARTTIME from ManagedObject mobj inner join (select mo.DISPLAYNAME, ia.PARENTNODE, mo.NAME, mo.MOID, mo.MANAGED from SnmpInterface si, IpAddress ia, ManagedObject mo where  ia.NAME=si.NAME and si.NAME=mo.NAME and mo.STATE=2) as temp on temp.PARENTNODE=mobj.NAME inner join DownTimeStart dts on temp.MOID =  dts.ELEMENTID ");
			}
			
		}
		// Group scoping joins only interfaces mapped to the selected logical groups. The ids are
		// written into the SQL through toIdList instead of being bound, so this branch adds no
		// placeholder.
		if(params.logicalGroupId != 0)
        {
            queryBuf.append(" INNER JOIN (SELECT DISTINCT ManagedObject.MOID as MANAGEDID from ManagedObject INNER JOIN LOGICALGROUPTOINTERFACE as LGI ON ManagedObject.MOID=LGI.MOID " +
            		"INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGI.GROUPID and LG.GROUPID IN (")
            		.append(toIdList(params.selectedGroupIds))
            		.append(")) as GroupMO ON temp.MOID=GroupMO.MANAGEDID"); //NO I18N	
        } else if(params.bview != null) {
			queryBuf.append(" INNER JOIN GroupTable GT ON mobj.NAME=GT.MEMBERNAME AND GT.NAME=?"); //NO I18N	
		} 
		// This join limits the results to parent devices in business views mapped to the given
		// login name.
		if(params.userName != null) {
			queryBuf.append(" INNER JOIN GroupTable ON mobj.NAME=GroupTable.MEMBERNAME INNER JOIN BusinessViewDetails ON GroupTable.NAME=BusinessViewDetails.GROUPNAME INNER JOIN USERTOBUSINESSVIEWMAPPINGS ON BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID INNER JOIN AaaLogin ON AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=?");//No I18n
		}
		if(params.category != null) {
			queryBuf.append(" INNER JOIN OpManagerObject OPMOBJ ON mobj.NAME=OPMOBJ.NAME AND OPMOBJ.CATEGORY=?");//No I18n
		}
		String finalQuery = queryBuf.toString();
		if(includeParentDown){
			// The inner query becomes the derived table "device", LEFT JOINed to the parent
			// device's DownTimeStart. A row is kept when the interface or its parent has a nonzero
			// start time; in SQL a NULL compared with != gives no match, so at least one side must
			// be present and nonzero.
			finalQuery="SELECT "+topStr+" device.*,dts.STARTTIME AS DEVICE_STARTTIME from ("+finalQuery+") device LEFT JOIN DownTimeStart dts on device.MOID =  dts.ELEMENTID WHERE dts.STARTTIME!=0 OR device.STARTTIME!=0";
			finalQuery+=getOrderByForParentDown(params,dbType);
		}else{
			finalQuery+=getOrderBy(params,dbType);
		}
		return finalQuery;
    }
	
	/**
	 * Turns a comma-separated id value into a list of numbers for the IN clause. Blank entries are
	 * skipped and every entry must parse as a long, so only numbers reach the SQL. For example, "
	 * 3, ,12" becomes "3,12". A null input becomes the text "null" and throws
	 * NumberFormatException.
	 */
	private String toIdList(Object ids) {
		StringBuilder list = new StringBuilder();
		for (String id : String.valueOf(ids).split(",")) {
			String value = id.trim();
			if (value.length() == 0) {
				continue;
			}
			if (list.length() > 0) {
				list.append(',');
			}
			list.append(Long.parseLong(value));
		}
		return list.toString();
	}

	/**
	 * Sorts the wrapped parent-down query by the interface start time, then by the parent start
	 * time. Type 2 sorts descending, and any other type sorts ascending. On PostgreSQL, types 1
	 * and 2 also cap the rows, e.g. type 2 with showOnly 5 ends in "DESC LIMIT 5 OFFSET 0". MSSQL
	 * already capped the rows with TOP. Any other database gets no ORDER BY.
	 */
	private String getOrderByForParentDown(ReportParams params,String dbType) {
		
		if(dbType.equals("MSSQL")) {
			switch(params.range.type) {
			case 1:
				return " ORDER BY device.STARTTIME,dts.STARTTIME";//NO i18n
			case 2:
				return " ORDER BY device.STARTTIME DESC,dts.STARTTIME DESC";//NO i18n
			default:
				return " ORDER BY device.STARTTIME,dts.STARTTIME";//NO i18n
			}
		} else if(dbType.equals("POSTGRESQL")) {
			switch(params.range.type) {
			case 1:
				return " ORDER BY device.STARTTIME,dts.STARTTIME LIMIT "+params.range.showOnly+" OFFSET 0"; //no i18n
			case 2:
				return " ORDER BY device.STARTTIME DESC,dts.STARTTIME DESC LIMIT "+params.range.showOnly+" OFFSET 0"; //no i18n
			default:
				return " ORDER BY device.STARTTIME,dts.STARTTIME";//NO i18n
			}
		}
		return "";
	}

	/**
	 * Same rules as getOrderByForParentDown, applied to the single STARTTIME column of the
	 * non-parent query.
	 */
	private String getOrderBy(ReportParams params,String dbType) {
		
		if(dbType.equals("MSSQL")) {
			switch(params.range.type) {
			case 1:
				return " order by STARTTIME";//NO i18n
			case 2:
				return " order by STARTTIME DESC";//NO i18n
			default:
				return " order by STARTTIME";//NO i18n
			}
		} else if(dbType.equals("POSTGRESQL")) {
			switch(params.range.type) {
			case 1:
				return " order by STARTTIME LIMIT "+params.range.showOnly+" OFFSET 0"; //no i18n
			case 2:
				return " order by STARTTIME DESC LIMIT "+params.range.showOnly+" OFFSET 0"; //no i18n
			default:
				return " order by STARTTIME";//NO i18n
			}
		}
		return "";
	}

	@Override
	public EditWidgetResponse showEdit(Long widgetAssocID,
			HttpServletRequest request, HttpServletResponse response,
			EditWidgetResponse widgetResponse) throws WidgetException {
		try {
			// Errors are printed and ignored, so the edit page is returned even when the saved
			// values could not be loaded.
			WidgetUtil.setValuesInRequest(widgetAssocID, request, widgetResponse);
		} catch (Exception e) {
			e.printStackTrace();
		}
		widgetResponse.setPage("editInterfacesDownView"); //No I18n
		return widgetResponse;
	}

	@Override
	public void saveEdit(Long widgetAssocID, HttpServletRequest request,
			HttpServletResponse response) throws WidgetException {
		try {
			// The settings are read, overwritten from the request and written back in one update.
			// Only DataAccessException is converted to WidgetException.
			DataObject dObj = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			WidgetUtil.setValuesinDO(dObj,request);
			DataAccess.update(dObj);
		} catch (DataAccessException e) {
			throw new WidgetException(e);
		}
		
	}

}
