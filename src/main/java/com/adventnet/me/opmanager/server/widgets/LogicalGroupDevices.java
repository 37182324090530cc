/*
 * Builds the logical-group device list widget. generateWidget turns a comma-separated list of
 * group IDs into a parameterised SQL IN list and reads each distinct managed object linked to
 * those groups, with its status and vendor. Each row becomes a Properties map, and the list goes
 * into both the request attribute devList and the response, together with the group's name and
 * display name. showEdit and saveEdit override the parent's group and time-period editing with
 * WidgetUtil's generic copying of values between the stored widget, the request and DataAccess.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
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

public class LogicalGroupDevices extends LogicalGroups {

	@Override
	public WidgetResponse generateWidget(final WidgetParams params) throws DataNotFoundException {
		final WidgetResponse response = new WidgetResponse();
		ResultSet rs = null;
		PreparedStatementWrapper ps = null;
		try {
			final Vector v = new Vector();
			// The IDs are parsed first so the number of placeholders matches them. For example,
			// "3, 7" gives {3, 7}, and the loop below builds "?,?".
			final long[] groupIds = parseGroupIds(params.selectedGroupIds);
			final StringBuilder placeholders = new StringBuilder();
			for (int i = 0; i < groupIds.length; i++) {
				placeholders.append(i == 0 ? "?" : ",?");
			}
			// Only '?' markers are spliced into the SQL text, and the IDs are bound below. The
			// DISTINCT subquery stops a device that belongs to several selected groups from
			// appearing twice. The LEFT JOIN keeps devices with no vendor row, whose VENDOR column
			// is then null.
			final String query = "select  MO.DISPLAYNAME,MO.STATUS,MO.NAME,MO.TYPE,VD.NAME as VENDOR FROM ManagedObject MO INNER JOIN (SELECT DISTINCT ManagedObject.MOID as MANAGEDID from ManagedObject INNER JOIN LOGICALGROUPTODEVICE as LGD ON ManagedObject.MOID=LGD.MOID  INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGD.GROUPID and LG.GROUPID IN ( " + placeholders + " )) as GroupMO ON MO.MOID=GroupMO.MANAGEDID INNER JOIN OpManagerObject OPMOBJ ON MO.NAME=OPMOBJ.NAME LEFT JOIN VENDORDETAILS VD ON OPMOBJ.VENDORID=VD.VENDORID ORDER BY MO.DISPLAYNAME";
			final int prepareStmtForGetDevicesID = NmsUtil.relapi.getPreparedStatementID(query);
			// The statement is taken from a pool keyed by the query text, and the finally block
			// hands it back through returnPreparedStatement.
			ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);
			final PreparedStatement preparedStmt = ps.getPreparedStatement();
			for (int i = 0; i < groupIds.length; i++) {
				// JDBC parameters are 1-based, so ID i is bound at position i+1.
				preparedStmt.setLong(i + 1, groupIds[i]);
			}
			rs = APIDBUtil.getInstance().getResultSet(preparedStmt);
			OpManagerLogger.printLog(4, "WidgetID : " + params.reportID + " : " + params.name + " Widget Query : \n" + query);
			while (rs.next()) {
				final Properties devProps = new Properties();
				devProps.setProperty("displayname", rs.getString(1));
				final int status = rs.getInt(2);
				// The numeric severity is stored as statusNum and also forms the icon path, so a
				// status of 5 gives status5.gif. Its severity name fills both status and
				// statusStr.
				final String str = SeverityInfo.getInstance().getName(status);
				devProps.setProperty("status", str);
				devProps.setProperty("statusNum", String.valueOf(status));
				devProps.setProperty("statusStr", str);
				devProps.setProperty("statusimage", "/webclient/devices/images/status" + status + ".gif");
				devProps.setProperty("name", rs.getString(3));
				final String type = rs.getString(4);
				devProps.setProperty("type", type);
				// The small icon is chosen from both the device type and the vendor column.
				devProps.setProperty("typeimage", "webclient/common/images/" + OpManagerUtil.getInstance().getTypeSmallIcon(type, rs.getString(5)));
				v.add(devProps);
			}
			if (!v.isEmpty()) {
				params.request.setAttribute("devList", v);
				response.reportData = v;
				// The header label uses params.logicalGroupId, not selectedGroupIds. The group's
				// name is looked up first, and its display name is then read from ManagedObject by
				// that name.
				final String groupName = LogicalGroupUtil.getInstance().getMoName(params.logicalGroupId);
				final ArrayList values = new ArrayList();
				values.add(groupName);
				final ArrayList<Integer> types = new ArrayList<Integer>();
				types.add(TopoDBUtil.STRING);
				final String groupLabel = TopoDBUtil.getInstance().getDataAsString("SELECT DISPLAYNAME FROM ManagedObject WHERE NAME=?", values, types);
				(response.additionalRespData = new HashMap()).put("groupName", groupName);
				response.additionalRespData.put("displayName", groupLabel);
				response.additionalRespData.put("type", "LOGICALGROUP");
				response.additionalRespData.put("groupType", "device");
				response.reportData = v;
			} else {
				// The handler below catches this and wraps it, so callers receive a
				// DataNotFoundException that wraps this one.
				throw new DataNotFoundException("Empty vector.");
			}
		}
		catch (final Exception e) {
			// Any failure, including a group ID that cannot be parsed or an SQL error, reaches the
			// caller as a DataNotFoundException.
			throw new DataNotFoundException(e);
		}
		finally {
			// Each cleanup step has its own try, so a failure while closing the result set still
			// lets the statement go back to the pool.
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
		// The forward target is set only on success, because every failure path throws before this
		// point.
		response.forward = "LogicalGroupDevices";
		return response;
	}

	/**
	 * The input is split on commas and each part is trimmed. A null input becomes the text "null",
	 * and an empty string yields one empty part; in both cases Long.parseLong throws
	 * NumberFormatException.
	 */
	private static long[] parseGroupIds(final Object ids) {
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
			// Copies the stored widget values into the request and the edit response, and the edit
			// page is set only if that succeeds.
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
			// Loads the widget's stored rows, overwrites them from the request parameters and
			// writes the whole DataObject back in a single update.
			final DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			WidgetUtil.setValuesinDO(toUpdate, request);
			DataAccess.update(toUpdate);
		}
		catch (final DataAccessException e) {
			throw new WidgetException(e);
		}
	}
}
