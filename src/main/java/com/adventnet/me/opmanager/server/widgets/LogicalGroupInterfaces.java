/*
 * Builds the logical-group interface list widget. It follows the same query-and-pack flow as the
 * device list, but it joins groups to interfaces and tags the response with groupType "interface".
 * Before any database work, generateWidget refuses interface-scoped users who request no group or
 * a group outside their authorised set. The parsed group IDs are bound into an IN list, and each
 * distinct interface row becomes a Properties map. The list is published as the request attribute
 * devList and as the response data. showEdit and saveEdit use WidgetUtil's generic copying of
 * values between the stored widget, the request and DataAccess.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LogicalGroupInterfaces extends LogicalGroups {
	@Override
	public WidgetResponse generateWidget(final WidgetParams params) throws DataNotFoundException {
		final Long intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
		// The scope check runs only when an interface-scoped login ID is present. A group ID of 0,
		// or one that user is not authorised for, is refused. This throw sits outside the try, so
		// it reaches the caller without being wrapped.
		if (intfGrpLoginID != null && (params.logicalGroupId == 0L || !GroupUserUtil.getInstance().isAuthorisedIntfGroup(intfGrpLoginID, params.logicalGroupId))) {
			throw new DataNotFoundException("No authorised group for Intf Scope user");
		}
		final WidgetResponse response = new WidgetResponse();
		ResultSet rs = null;
		PreparedStatementWrapper ps = null;
		try {
			final Vector v = new Vector();
			// For example, "4,9" parses to {4, 9}, and the loop builds "?,?" so every ID gets its
			// own bound marker.
			final long[] groupIds = parseGroupIds(params.selectedGroupIds);
			final StringBuilder placeholders = new StringBuilder();
			for (int i = 0; i < groupIds.length; i++) {
				placeholders.append(i == 0 ? "?" : ",?");
			}
			// The inner joins to SnmpInterface (by name) and to InterfaceDefinitionTemplate (on
			// physical media type) drop any grouped object that lacks either row. MO.TYPE is
			// aliased LABEL, and the template name is returned as column 5 under the alias TYPE.
			final String query = "select  MO.DISPLAYNAME,MO.STATUS,MO.NAME,MO.TYPE AS LABEL,IDT.NAME as TYPE FROM ManagedObject MO INNER JOIN (SELECT DISTINCT ManagedObject.MOID as MANAGEDID from ManagedObject INNER JOIN LOGICALGROUPTOINTERFACE as LGI ON ManagedObject.MOID=LGI.MOID  INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGI.GROUPID and LG.GROUPID IN ( " + placeholders + " )) as GroupMO ON MO.MOID=GroupMO.MANAGEDID INNER JOIN SnmpInterface SI ON MO.NAME=SI.NAME INNER JOIN InterfaceDefinitionTemplate IDT ON IDT.TYPEID=SI.PHYSMEDIA ORDER BY MO.DISPLAYNAME";
			final int prepareStmtForGetDevicesID = NmsUtil.relapi.getPreparedStatementID(query);
			// The pooled statement must be returned in the finally block whether or not the query
			// succeeds.
			ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);
			final PreparedStatement preparedStmt = ps.getPreparedStatement();
			for (int i = 0; i < groupIds.length; i++) {
				// Positions are 1-based, so the first group ID goes to parameter 1.
				preparedStmt.setLong(i + 1, groupIds[i]);
			}
			rs = APIDBUtil.getInstance().getResultSet(preparedStmt);
			OpManagerLogger.printLog(4, "WidgetID : " + params.reportID + " : " + params.name + " Widget Query : \n" + query);
			while (rs.next()) {
				final Properties devProps = new Properties();
				devProps.setProperty("displayname", rs.getString(1));
				final int status = rs.getInt(2);
				// The same severity number drives statusNum, the name in status and statusStr, and
				// the icon path; a status of 2 gives status2.gif.
				final String str = SeverityInfo.getInstance().getName(status);
				devProps.setProperty("status", str);
				devProps.setProperty("statusNum", String.valueOf(status));
				devProps.setProperty("statusStr", str);
				devProps.setProperty("statusimage", "/webclient/devices/images/status" + status + ".gif");
				devProps.setProperty("name", rs.getString(3));
				// The "type" property holds the template name from column 5, and MO.TYPE in column
				// 4 is not read.
				final String type = rs.getString(5);
				devProps.setProperty("type", type);
				devProps.setProperty("typeimage", "webclient/common/images/" + OpManagerUtil.getInstance().getTypeSmallIcon(type, rs.getString(5)));
				v.add(devProps);
			}
			if (!v.isEmpty()) {
				params.request.setAttribute("devList", v);
				response.reportData = v;
				// The header name and display name come from params.logicalGroupId, the group that
				// passed the scope check above.
				final String groupName = LogicalGroupUtil.getInstance().getMoName(params.logicalGroupId);
				final ArrayList values = new ArrayList();
				values.add(groupName);
				final ArrayList<Integer> types = new ArrayList<Integer>();
				types.add(TopoDBUtil.STRING);
				final String groupLabel = TopoDBUtil.getInstance().getDataAsString("SELECT DISPLAYNAME FROM ManagedObject WHERE NAME=?", values, types);
				(response.additionalRespData = new HashMap()).put("groupName", groupName);
				response.additionalRespData.put("displayName", groupLabel);
				response.additionalRespData.put("type", "LOGICALGROUP");
				response.additionalRespData.put("groupType", "interface");
				response.reportData = v;
			} else {
				// This is caught just below and wrapped again in a DataNotFoundException.
				throw new DataNotFoundException("Empty vector.");
			}
		}
		catch (final Exception e) {
			// A group ID that cannot be parsed, a binding error or an SQL error all end up here as
			// a DataNotFoundException.
			throw new DataNotFoundException(e);
		}
		finally {
			// The result set is closed and the statement returned in separate try blocks, so one
			// failing does not skip the other.
			try {
				if (rs != null) {
					rs.close();
				}
			}
			catch (final Exception e) {
				OpManagerLogger.printLog(4, "Unable to close result set : " + e);
			}
			try {
				if (ps != null) {
					NmsUtil.relapi.returnPreparedStatement(ps);
				}
			}
			catch (final Exception e) {
				OpManagerLogger.printLog(4, "Unable to return prepared statement : " + e);
			}
		}
		// The forward target is reached only when rows were found, because the empty case throws.
		response.forward = "LogicalGroupInterfaces";
		return response;
	}

	private static long[] parseGroupIds(final Object ids) {
		// Each comma-separated part is trimmed and parsed. A null or empty value, or a non-numeric
		// part, makes parseLong throw, and that exception is caught in generateWidget.
		final String[] parts = String.valueOf(ids).split(",");
		final long[] result = new long[parts.length];
		for (int i = 0; i < parts.length; i++) {
			result[i] = Long.parseLong(parts[i].trim());
		}
		return result;
	}

	@Override
	public EditWidgetResponse showEdit(final Long widgetAssocID, final HttpServletRequest request, final HttpServletResponse response, final EditWidgetResponse widgetResponse) throws WidgetException {
		try {
			// Delegates to WidgetUtil rather than to the parent's group-and-time editing. Any
			// DataAccessException becomes a WidgetException.
			WidgetUtil.setValuesInRequest(widgetAssocID, request, widgetResponse);
		}
		catch (final DataAccessException e) {
			throw new WidgetException(e);
		}
		widgetResponse.setPage("editGroups");
		return widgetResponse;
	}

	@Override
	public void saveEdit(final Long widgetAssocID, final HttpServletRequest request, final HttpServletResponse response) throws WidgetException {
		try {
			// Reads the widget's stored DataObject, applies the request values to it and persists
			// the whole object in one update.
			final DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			WidgetUtil.setValuesinDO(toUpdate, request);
			DataAccess.update(toUpdate);
		}
		catch (final DataAccessException e) {
			throw new WidgetException(e);
		}
	}

}
