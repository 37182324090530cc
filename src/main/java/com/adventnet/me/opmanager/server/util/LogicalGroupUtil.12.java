package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.availability.AvailabilityHandler;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

// Updates the state, status and alerts of logical groups.
public class LogicalGroupUtil {

	private TopoAPI topoAPI = null;

	public static String defaultAlertType = "STATUS";

	public static boolean alertNotificationProfileEnabled = false;

	public static boolean disableGroupALarms = false;

	private String upMessage = NmsUtil.GetString("webclient.logicalgroup.currently.up");

	private String downMessage = NmsUtil.GetString("webclient.logicalgroup.currently.down");

	public void updateGroupStateDetails(LogicalGroupObject mo, Vector keysModified) {
		if (keysModified.contains("state")) {

			int state = mo.getState();
			mo.getMoID();
			String moName = mo.getName();
			int status = mo.getStatus();
			// Cache keyed by member name. Its "statusList" holds the ids of the groups the member
			// belongs to.
			Properties props = ((Properties) OpmanagerLogicalGroupCache.getInstance().getObject(moName));
			if (props != null) {
				ArrayList statusList = (ArrayList) props.get("statusList");
				updateGroupState(statusList, status, state);
			}
		}
	}

	public int getOLDMOstate(long id) {
		int state = 0;
		try {
			SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("ManagedObject"));
			addGroupIdSQI.addSelectColumn(new Column("ManagedObject", "*"));
			Criteria crit = new Criteria(new Column("ManagedObject", "MOID"), Long.valueOf(id), 0);
			addGroupIdSQI.setCriteria(crit);
			DataObject addGroupIdDO = DataAccess.get(addGroupIdSQI);
			if (addGroupIdDO != null && !addGroupIdDO.isEmpty()) {
				// With no matching row, 0 is returned, which is also what a failed query returns.
				state = (Integer) (addGroupIdDO.getFirstValue("ManagedObject", "STATE"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return state;
	}

	/**
	 * These overloads pass state 1 into the three-argument update.
	 */
	public void updateGroupState(String moName){
		updateGroupState(moName, 1, null);
	}

	public void updateGroupState(String moName, String moCategory) {
		updateGroupState(moName, 1, moCategory);
	}


	public void updateGroupState(String moName, int moState, String moCategory) {
		Properties prop = ((Properties) OpmanagerLogicalGroupCache.getInstance().getObject(moName));
		if (prop == null || prop.isEmpty()) {
			return;
		}
		List groupIDList = (List) prop.get("statusList");
		if (groupIDList == null || groupIDList.isEmpty()) {
			return;
		}
		// Group states are recomputed as if moName had already been removed, so a member being
		// deleted no longer counts toward its groups.
		Map groupVsStateMap = getMinStateAfterMoDeletion(groupIDList, moName);
		Map statusVsGroupIdMap = getInstance().getMinStatusOfGroup(groupIDList,false);
		Map alertProps = getAlertProps(groupIDList);

		for (int i = 0; i < groupIDList.size(); i++) {
			int state = 1;
			long groupID = (Long) groupIDList.get(i);

			// Unboxing assumes every group in the list has an entry in the status map. A missing
			// entry throws here and stops the remaining groups.
			int severity = (Integer)statusVsGroupIdMap.get(groupID);

			// Groups with an alert profile follow the threshold rules in updateGroupStateAlert.
			// All others take the minimum state of their members.
			if (alertNotificationProfileEnabled && alertProps != null && alertProps.containsKey(groupID)) {

					updateGroupStateAlert(groupID, moState, alertProps, moCategory, severity);

			} else {

				if (groupVsStateMap.containsKey(groupID)) {
					state = (Integer) groupVsStateMap.get(groupID);
				}
				Properties groupProp = (Properties) OpmanagerLogicalGroupCache.getInstance()
						.getObject(Long.valueOf(groupID));

				String name = "";
				int oldState = 1;
				boolean isEnabled = true;

				// Without cached properties the group is treated as up and enabled, with an empty
				// name.
				if (groupProp != null && !groupProp.isEmpty()) {
					oldState = (Integer) groupProp.get("state");
					name = (String) groupProp.get("groupName");
					isEnabled = (Boolean) groupProp.get("isEnabled");
				}

				// State 2 is treated as down. Entering it opens an availability down period and
				// sets severity 1; leaving it closes the period and sets severity 5. An alert is
				// raised only when the default alert type is "STATE".
				if (state == 2 && oldState != 2) {
					AvailabilityHandler.getInstance().startDownState(groupID, System.currentTimeMillis());
					severity=1;
					if(defaultAlertType.equalsIgnoreCase("STATE")) {
						generateAlert(groupID, name, severity, name + "_STATE","GROUP_MEMBER_DOWN", downMessage);
					}
				} else if (state != 2 && oldState == 2) {
					severity=5;
					AvailabilityHandler.getInstance().endDownState(groupID, System.currentTimeMillis());
					if(defaultAlertType.equalsIgnoreCase("STATE")) {
						generateAlert(groupID, name,severity,name + "_STATE","GROUP_MEMBER_UP", upMessage);
					}

				}
				LogicalGroupObject logicalGroupObject = null;
				try {
					// The group object is checked out before it is modified. The finally block
					// releases it even if the update throws, and the cache is updated only after
					// the topology update succeeds.
					logicalGroupObject = (LogicalGroupObject) topoAPI.checkOut(name, 5);
					logicalGroupObject.setState(state);
					logicalGroupObject.setStatus(severity);
					logicalGroupObject.setIsEnabled(isEnabled);
					topoAPI.updateObject(logicalGroupObject, true, false);
					OpmanagerLogicalGroupCache.getInstance().updateStateInCache(groupID, state);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs even when checkOut failed and the object is still null.
					unlockTopo(logicalGroupObject);
				}
			}
		}
	}

	public void updateGroupState(ArrayList groupIDs, int status, int state) {
		try {
			if (groupIDs == null || groupIDs.isEmpty()) {
				return;
			}
			long[] groupIDsArray = new long[groupIDs.size()];
			Map groupVsStateMap = getMinStateOfGroup(groupIDs);
			Map statusVsGroupIdMap = getMinStatusOfGroup(groupIDs, false);
			for (int i = 0; i < groupIDs.size(); i++) {
				groupIDsArray[i] = (Long) groupIDs.get(i);
				long groupID = groupIDsArray[i];

				// state and status are parameters reused across iterations. A group missing from a
				// map inherits the value used for the previous group, or the caller's value for
				// the first.
				if (groupVsStateMap.containsKey(groupID)) {
					state = (Integer) groupVsStateMap.get(groupID);
				}
				if(statusVsGroupIdMap.containsKey(groupID)){
				 status = (Integer)statusVsGroupIdMap.get(groupID);
				}

				updateGroupState(groupID, status, state);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void updateGroupState(long groupID, int severity, int state) {
		try {

			Properties groupProp = (Properties) OpmanagerLogicalGroupCache.getInstance()
					.getObject(Long.valueOf(groupID));

			String name = getMoName(groupID);
			int oldState = 1;
			boolean isEnabled = true;

			if (groupProp != null && !groupProp.isEmpty()) {

				oldState = (Integer) groupProp.get("state");

				isEnabled = (Boolean) groupProp.get("isEnabled");

			}

			// Same transition rule as the name-based update, except severity is forced to 1 only
			// when the alert type is "STATE". Otherwise the computed status is kept on a down
			// transition.
			if (state == 2 && oldState != 2) {
				AvailabilityHandler.getInstance().startDownState(groupID, System.currentTimeMillis());
				if(defaultAlertType.equalsIgnoreCase("STATE")) {
					severity=1;
					generateAlert(groupID, name,severity, name + "_STATE","GROUP_MEMBER_DOWN",downMessage);
				}
			} else if (state != 2 && oldState == 2) {
				severity=5;
				AvailabilityHandler.getInstance().endDownState(groupID, System.currentTimeMillis());
				if(defaultAlertType.equalsIgnoreCase("STATE")) {
					generateAlert(groupID, name, severity, name + "_STATE", "GROUP_MEMBER_UP", upMessage);
				}
			}

			LogicalGroupObject logicalGroupObject = null;
			try {
				// The group name comes from getMoName here, not from the cached properties, so it
				// is set even when the cache holds no entry for the group.
				logicalGroupObject = (LogicalGroupObject) topoAPI.checkOut(name, 5);
				logicalGroupObject.setState(state);
				logicalGroupObject.setStatus(severity);
				logicalGroupObject.setIsEnabled(isEnabled);
				topoAPI.updateObject(logicalGroupObject, true, false);
				OpmanagerLogicalGroupCache.getInstance().updateStateInCache(groupID, state);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				unlockTopo(logicalGroupObject);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void checkAndUpdateSeverity(String moCategory, Map alertProps, int severity,
			long groupID, String groupName) {
		try {
			Properties prop = (Properties) alertProps.get(groupID);
			if (prop == null) {
				return;
			}

			String alertCategory = (String) prop.get("ALERTCATEGORY");
			// The profile applies only to members of its alert category, compared
			// case-insensitively. Other categories leave the group untouched.
			if (moCategory.equalsIgnoreCase(alertCategory)) {
				// ALERTCOUNT is stored as a string. A missing or non-numeric value throws, and the
				// catch below turns that into a no-op.
				int alertCount = Integer.parseInt((String) prop.get("ALERTCOUNT"));

				Map groupVsStateMap = getAlertCountvsState(groupID, alertCategory);
				if (groupVsStateMap == null || groupVsStateMap.isEmpty()) {
					return;
				}
				int currentCount = (Integer) groupVsStateMap.get("CURRENTCOUNT");
				// At or past the threshold, the group takes the worst member status counted under
				// the profile. Below it, the group is shown as 5.
				if (currentCount >= alertCount) {
					// The severity passed in is replaced here, and that replaced value is what
					// goes into the cache.
					severity = getMinStatusofAlertProfile(groupID, false,alertCategory, alertCount);
					if (severity!=5){
						topoAPI.updateStatus(groupName, 1);
					}
					OpmanagerLogicalGroupCache.getInstance().updateStatusInCache(groupID, severity);
				} else if (currentCount < alertCount) {
					topoAPI.updateStatus(groupName, 5);
					OpmanagerLogicalGroupCache.getInstance().updateStatusInCache(groupID, severity);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public int getMinElementStatusofAlertProfile(long groupId, String alertCategory, int alertCount, String selectedMembers) {
		int severity = 5;
		ResultSet rs = null;
		PreparedStatementWrapper ps = null;
		try {
			if(selectedMembers==null){
				return severity;
			}
			// Each comma-separated name gets its own placeholder. Names are bound as parameters,
			// never concatenated into the SQL text.
			String[] groupMoMembersArray = selectedMembers.split(",");
			// The inner query counts members per status, excluding status 5. The outer query takes
			// the lowest status only when the counts together reach the alert count; otherwise no
			// row comes back and 5 is returned.
			String query = "Select min(status) as STATUS from (Select status,count(status) as COUNT from ManagedObject MO INNER JOIN OpManagerObject OO on OO.Name=MO.Name "
					+ "where lower(OO.Category) = ? and status != 5 and MO.NAME IN (";
			String preparedStatementSuffix = "";
			for (int i = 0; i < groupMoMembersArray.length; i++) {
				preparedStatementSuffix = preparedStatementSuffix + "?,";
			}
			// Drops the trailing comma from the run of placeholders. For three members the list is
			// "?,?,?" and the query gets one category parameter, three name parameters and then
			// the count parameter.
			query = query + preparedStatementSuffix.substring(0, preparedStatementSuffix.length() - 1) ;
			query = query + ") group by status) as STATUS having sum(COUNT) >= ? ";

			int prepareStmtForGetDevicesID = NmsUtil.relapi.getPreparedStatementID(query);
			ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);
			PreparedStatement preparedStmt = ps.getPreparedStatement();

			int index = 1;
			preparedStmt.setString(index++, alertCategory);
			for (String moMember : groupMoMembersArray) {
				preparedStmt.setString(index++, moMember);
			}
			// index now points just past the last member name, so the count always binds to the
			// final placeholder.
			preparedStmt.setLong(index, alertCount);

			rs = APIDBUtil.getInstance().getResultSet(preparedStmt);

			if (rs != null) {
				// Only the last row read is kept. The aggregate yields at most one row, so this is
				// the minimum status or nothing.
				while (rs.next()) {
					severity = rs.getInt("STATUS");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				NmsUtil.relapi.returnPreparedStatement(ps);
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
		return severity;
	}

	public int getMinStatusofAlertProfile(long groupId, boolean isManage, String alertCategory, int alertCount) {
		int severity = 5;
		ResultSet rs = null;
		PreparedStatementWrapper ps = null;
		try {

			// Same threshold rule as for selected members, but membership comes from
			// LOGICALGROUPMEMBERTOALERT for this group.
			String query = "Select min(status) as STATUS from (Select status,count(status) as COUNT from ManagedObject MO INNER JOIN OpManagerObject OO on OO.Name=MO.Name "
					    + "inner join LOGICALGROUPMEMBERTOALERT LG on LG.MEMBERID=MO.MOID where lower(OO.Category) = ? and LG.GROUPID = ? and status != 5 "
					    + "group by status) as STATUS having sum(COUNT) >= ? ";
			if (isManage) {
				query = "select LG.GROUPID, case when max(status)=7 then 7 else min(status) end as STATUS from ManagedObject MO INNER JOIN "
						+ "LOGICALGROUPMEMBERTOALERT LG on LG.MEMBERID=MO.MOID where lower(OO.Category)  = ? and LG.GROUPID = ? group by LG.GROUPID";
			}

			int prepareStmtForGetDevicesID = NmsUtil.relapi.getPreparedStatementID(query);
			ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);
			PreparedStatement preparedStmt = ps.getPreparedStatement();

			// Binds category, group and count in that order at positions 1 to 3, matching the
			// default query's placeholders.
			preparedStmt.setString(1, alertCategory);
			preparedStmt.setLong(2, groupId);
			preparedStmt.setLong(3, alertCount);

			rs = APIDBUtil.getInstance().getResultSet(preparedStmt);

			if (rs != null) {
				while (rs.next()) {
					severity = rs.getInt("STATUS");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				NmsUtil.relapi.returnPreparedStatement(ps);
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
		return severity;
	}

	public void checkAndupdateGroupStateAlert(List groupIDs, Map alertProps, int moState, int moStatus, String moCategory) {
		try {
			Map groupVsStateMap = getMinStateOfGroup(groupIDs);
			Map statusVsGroupIdMap = getMinStatusOfGroup(groupIDs,false);
			for (int i = 0; i < groupIDs.size(); i++) {
				long groupID = (Long) groupIDs.get(i);
				int severity = moStatus;
				if (alertNotificationProfileEnabled && alertProps != null && alertProps.containsKey(groupID)) {

						updateGroupStateAlert(groupID, moState, alertProps, moCategory, severity);

				} else {
					// Each group starts from the member's own state and status, replaced by the
					// group minimum when one is known.
					int state = moState;
					if (groupVsStateMap.containsKey(groupID)) {
						state = (Integer) groupVsStateMap.get(groupID);
					}
					if(statusVsGroupIdMap.containsKey(groupID)){
						 severity = (Integer)statusVsGroupIdMap.get(groupID);
					}

					updateGroupState(groupID, severity, state);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void updateGroupStateAlert(long groupID, int state, Map alertProps, String moCategory, int severity) {
		try {

			Properties prop = (Properties) alertProps.get(groupID);
			if (prop == null || prop.isEmpty()) {
				return;
			}

			String alertCategory = (String) prop.get("ALERTCATEGORY");
			if (moCategory.equalsIgnoreCase(alertCategory)) {
				int alertCount = Integer.parseInt((String) prop.get("ALERTCOUNT"));
				String alertType = (String) prop.get("ALERTTYPE");
				Map groupVsStateMap = getAlertCountvsState(groupID, alertCategory);

				Properties groupProp = (Properties) OpmanagerLogicalGroupCache.getInstance()
						.getObject(Long.valueOf(groupID));

				int oldState = 1;
				int currentState = 1;
				boolean isEnabled = true;
				String name = null;

				if (groupProp != null && !groupProp.isEmpty()) {
					oldState = (Integer) groupProp.get("state");
					isEnabled = (Boolean) groupProp.get("isEnabled");
					name = (String) groupProp.get("groupName");
				}
				boolean toUpdateState = false;
				// The profile only marks the group down once enough members of the alert category
				// are counted. It brings the group back up once the count falls below the
				// threshold, or no count is returned, while the cached state is 2.
				if (groupVsStateMap != null && !groupVsStateMap.isEmpty()) {
					int currentCount = (Integer) groupVsStateMap.get("CURRENTCOUNT");
					if (currentCount >= alertCount) {
						currentState = (Integer) groupVsStateMap.get("CURRENTSTATE");
						// Down is raised only on the transition into state 2, so repeated updates
						// while already down start no second down period or alert.
						if (currentState == 2 && oldState != 2) {
							severity=1;
							toUpdateState = true;
							AvailabilityHandler.getInstance().startDownState(groupID, System.currentTimeMillis());
							if(alertType.equalsIgnoreCase("STATE")) {

								generateAlert(groupID, name, severity, name + "_STATE","GROUP_MEMBER_DOWN",downMessage);

							}

						}
					} else if (currentCount < alertCount && oldState == 2) {
						currentState = 1;
						toUpdateState = true;
						severity=5;
						AvailabilityHandler.getInstance().endDownState(groupID, System.currentTimeMillis());
						if(alertType.equalsIgnoreCase("STATE")) {

							generateAlert(groupID, name, severity, name + "_STATE", "GROUP_MEMBER_UP", upMessage);

						}
					}
				} else if ((groupVsStateMap == null || groupVsStateMap.isEmpty()) && oldState == 2) {
						currentState = 1;
						toUpdateState = true;
						severity=5;
					AvailabilityHandler.getInstance().endDownState(groupID, System.currentTimeMillis());
						if(alertType.equalsIgnoreCase("STATE")) {
							generateAlert(groupID, name, severity, name + "_STATE", "GROUP_MEMBER_UP", upMessage);
						}

				}
				// The topology object and cache are written only on a state transition. Otherwise
				// the group's stored state and status are left as they are.
				if (toUpdateState) {
					LogicalGroupObject logicalGroupObject = null;
					try {
						logicalGroupObject = (LogicalGroupObject) topoAPI.checkOut(name, 5);
						logicalGroupObject.setState(currentState);
						logicalGroupObject.setStatus(severity);
						logicalGroupObject.setIsEnabled(isEnabled);
						topoAPI.updateObject(logicalGroupObject, true, false);
						OpmanagerLogicalGroupCache.getInstance().updateStateInCache(groupID, currentState);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						unlockTopo(logicalGroupObject);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void generateAlert(long groupId, String groupName, int state,
			String entity, String eventType, String message) {
		// Group alarms can be switched off globally; state updates still happen.
		if(!disableGroupALarms) {
			OpManagerServerUtil.generateEvent(groupName, state, entity,
					"LogicalGroup", message, "GROUP_STATE",
					(getDisplayName(groupName)), eventType,(String.valueOf(groupId)));
		}
	}

	public String getRuleSet() {
		String ruleIDs = "";
		try {
			SelectQueryImpl getGroupDO = new SelectQueryImpl(new Table("LOGICALGROUP"));
			getGroupDO.addSelectColumn(new Column("RULESET", "*"));
			getGroupDO.addSelectColumn(new Column("LOGICALGROUP", "*"));
			getGroupDO.addJoin(new Join("LOGICALGROUP", "RULESET", new String[]{"NAME"}, new String[]{"NAME"},
					2));
			DataObject addGroupIdDO = DataAccess.get(getGroupDO);

			Iterator groupRow = addGroupIdDO.getRows("RULESET");
			while (groupRow.hasNext()) {
				Row r = (Row) groupRow.next();
				// Each id is prefixed with a comma, and the leading one is removed below. For ids
				// 4 and 9 this gives "4,9"; with no rows the result is the empty string.
				ruleIDs += "," + ((Long) r.get("SETID")).longValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(ruleIDs != null && !ruleIDs.isEmpty()) {
			return ruleIDs.substring(1);
		}
		return ruleIDs;
	}
}
