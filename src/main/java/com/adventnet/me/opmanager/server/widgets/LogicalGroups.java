/*
 * Supplies the logical-groups summary widget and its edit form. generateWidget fetches per-group
 * availability properties. Outside server role 1, it reorders them so groups with an availability
 * figure come first and the rest follow. showEdit fills the edit page with the time-period
 * choices, the stored group selection and every selectable group. For an interface-scoped user,
 * both the selection and the choices are narrowed to that user's interface groups. saveEdit writes
 * the time period and the group selection back into the widget's DataObject and persists it with
 * one update.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LogicalGroups extends DefaultWidgetDataSource {

	@SuppressWarnings("unchecked")
	@Override
	public WidgetResponse generateWidget(final WidgetParams params) throws DataNotFoundException {
		final WidgetResponse response = new WidgetResponse();
		try {
			final AvailRepGenerator repGen = AvailRepGenerator.getInstance();
			final TimeObject timeObj = repGen.constructTimeQuery(params);
			// Group properties are keyed by a string group key, and the same keys are used to
			// match entries in the availability map below.
			final HashMap<String, Properties> groupsMap = LogicalGroupUtil.getInstance().getLogicalGroupsAvailability(params, false);
			List groups = null;
			// When getServerRole() returns 1, the groups are listed as fetched and no availability
			// property is set here.
			if (NmsUtil.getServerRole() == 1) {
				groups = new ArrayList(groupsMap.values());
			}else {
			final LinkedHashMap<String, Float> availability = LogicalGroupUtil.getInstance().getAvailabilityForGroups(timeObj, params);
			final LinkedHashMap<String, Properties> availabilityGroupsMap = new LinkedHashMap<String, Properties>();
			// Groups that have an availability figure come first, in the order of that
			// LinkedHashMap, and each is removed from groupsMap so the putAll below adds only the
			// others. For example, availability {A=99.5} with groups A and B gives A (availability
			// "99.5") followed by B. Availability keys with no matching group are skipped.
			for (final String key: availability.keySet()) {
				final Properties prop = groupsMap.get(key);
				if (prop != null) {
					prop.setProperty("availability", (availability != null && !availability.isEmpty() && availability.containsKey(key)) ? String.valueOf(availability.get(key)) : "NA");
					availabilityGroupsMap.put(key, prop);
					groupsMap.remove(key);
				}
			}
			// Groups without an availability figure follow in groupsMap's iteration order, with no
			// availability property set here.
			availabilityGroupsMap.putAll(groupsMap);
			groups = new ArrayList(availabilityGroupsMap.values());
			}

			params.request.setAttribute("devList", groups);
			response.reportData = groups;
		}
		catch (final Exception e) {
			e.printStackTrace();
			// Any failure is printed and then rethrown as a DataNotFoundException, so no partial
			// list reaches the request.
			throw new DataNotFoundException(e);
		}
		response.forward = "LogicalGroup";
		return response;
	}

	@Override
	public EditWidgetResponse showEdit(final Long widgetAssocID, final HttpServletRequest request, final HttpServletResponse response, final EditWidgetResponse widgetResponse) throws WidgetException {
		try {
			final DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			final Row widgetRow = widgetDO.getRow("Widget");
			Row tempRow = null;
			// Time options are offered only for time-based widgets. When no period is stored, the
			// value defaults to twfourhours.
			if ((Boolean)widgetRow.get("TIMEBASED")) {
				widgetResponse.setResponse("timeLists", ReportUtil.timeList);
				widgetResponse.setResponse("timeListValues", ReportUtil.timeListValue);
				tempRow = widgetDO.getRow("ReportDefaultTimePeriod");
				if (tempRow != null) {
					widgetResponse.setResponse("time", tempRow.get("TIMEPERIOD").toString());
				}
				else {
					widgetResponse.setResponse("time", "twfourhours");
				}
			}
			final  Long intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
			HashMap intfUserGroups = null;
			Set intfUserGroupIDs = null;
			if (intfGrpLoginID != null){
				// For an interface-scoped user, that user's interface groups (group ID to display
				// name) limit both which stored selections are kept and which groups are offered.
				intfUserGroups = new HashMap(GroupUserUtil.getInstance().getGroupIDDisplayMap(intfGrpLoginID, "interface"));
				intfUserGroupIDs = intfUserGroups.keySet();

			}
			String selectedlogicalGroups = "";
			// Iterates the logical groups stored for this widget association.
			final Iterator<Row> itr = widgetDO.getRows("ReportDefaultLogicalGroup", widgetDO.getRow("WidgetAssociation"));
			final List<String> list = new ArrayList<String>();
			while (itr.hasNext()) {
				final Row r = itr.next();
				final Long groupID = (Long)r.get("LOGICALGROUPID");
				if (intfGrpLoginID != null){
					if (intfUserGroupIDs.contains(groupID))							
						list.add(String.valueOf(groupID));
				}else
					list.add(String.valueOf(groupID));
			}
			
			if (!list.isEmpty()) {
				// The IDs are joined with commas, so 3 and 7 give "3,7"; with no selection the
				// value stays empty.
				selectedlogicalGroups = String.join(",", list);
			}
			widgetResponse.setResponse("selectedLogicalGroups", selectedlogicalGroups);
			HashMap allLogicalGroups = new HashMap();
			if (intfGrpLoginID != null){
				allLogicalGroups = new HashMap(intfUserGroups);
			}
			else{
				// Without interface scope, every logical group is offered, keyed by MOID with its
				// display name.
				final DataObject allGrpsDObj = LogicalGroupUtil.getInstance().getGroupDO("", true);
				if (allGrpsDObj != null && !allGrpsDObj.isEmpty()) {
					final Iterator groupRow = allGrpsDObj.getRows("ManagedObject");
					
					while (groupRow.hasNext()) {
						final Row r = (Row) groupRow.next();
						allLogicalGroups.put(r.get("MOID"), String.valueOf(r.get("DISPLAYNAME")));
					}
				}
			}
			
			widgetResponse.setResponse("allLogicalGroups", allLogicalGroups);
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
			final DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			final Row widgetRow = widgetDO.getRow("Widget");
			final Row widgetAssocRow = widgetDO.getRow("WidgetAssociation");
			if ((Boolean)widgetRow.get("TIMEBASED")) {
				// An existing period row is updated in place. Otherwise a new row is added, with
				// REPORTID taken from the widgetID parameter, where a missing or non-numeric value
				// throws NumberFormatException.
				final Row repDefTimeRow = widgetDO.getRow("ReportDefaultTimePeriod", widgetAssocRow);
				if (repDefTimeRow != null) {
					repDefTimeRow.set("TIMEPERIOD", request.getParameter("time"));
					widgetDO.updateRow(repDefTimeRow);
				}
				else {
					final Row timeRow = new Row("ReportDefaultTimePeriod");
					timeRow.set("REPORTID", Long.valueOf(request.getParameter("widgetID")));
					timeRow.set("TIMEPERIOD", request.getParameter("time"));
					widgetDO.addRow(timeRow);
				}
			}
			// The group selection is copied from the request into the same DataObject before it is
			// written.
			WidgetUtil.setAllLogicalGroupInDO(widgetDO, request);
			// This single update persists both the time period and the group changes.
			DataAccess.update(widgetDO);
		}
		catch (final DataAccessException e) {
			throw new WidgetException(e);
		}
	}

}
