package com.adventnet.me.opmanager.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

/**
 * Updates logical group membership, builds the group summary and snapshot properties, and counts
 * alerts and non-clear member statuses per group. The mapping table for each group type comes from
 * getTableNamefromType.
 */
public class LogicalGroupUtil {

    /**
     * Returns 0 on success, a nonzero code from the subgroup loop check or from criteria
     * configuration, or 5000 when no data object could be built. An audit entry is written in the
     * finally block on every path, including early returns and exceptions. An exception leaves
     * proceed at its last value, so the caller can get 0 even when the update stopped partway.
     */
    public int updateLogicalGroupMapping(Properties groupProps, String displayName, LogicalGroupObject logicalGroupObject, JSONObject js, ArrayList groupMembersMOIDList, ArrayList statusNotificationMOListForCache, List updateRemoveList) {
        int proceed = 0;
        Properties auditProps = new Properties();
        HashMap auditDetailsMap = new HashMap();
        HashMap auditOperations = OpManagerServerUtil.auditOperations;
        auditProps.put("TIME", System.currentTimeMillis() + "");
        auditProps.put("LEVEL", 3);
        try {
            long groupID = logicalGroupObject.getGroupID();
            String groupType = logicalGroupObject.getGroupType();
            DataObject dObj = new WritableDataObject();
            // selectionType 1: members are picked explicitly; otherwise they come from criteria rules
            if (String.valueOf((int) groupProps.get("selectionType")).equals("1")) {
                // Loads the current mapping rows so updateLogicalGroupMembers can compute
                // additions and removals as a difference against them, not a full rewrite.
                dObj = getGroupMembersFromMappingTables(groupType, groupID);
                if (groupType.equals("group")) {
                    // For group-type groups the subgroup list is checked for a loop before any row
                    // is touched, so a rejected update leaves the mappings unchanged.
                    proceed = checkallSubGroupsLoop((String) groupProps.get("group"), groupID);
                    if (proceed != 0) {
                        return proceed;
                    }
                }
                dObj = updateLogicalGroupMembers(groupProps, groupID, proceed, dObj, groupMembersMOIDList, updateRemoveList);
                // A null here means updateLogicalGroupMembers hit the loop check itself. Its
                // nonzero result is not passed back, so this returns the earlier proceed value,
                // which is 0 at this point.
                if (dObj == null) {
                    return proceed;
                }
            } else {
                String logicalForm = (String) groupProps.get("logicalForm");
                Properties rules = (Properties) groupProps.get("ruleSet");
                String tableName = getTableNamefromType(groupType);
                // Criteria rules rebuild the membership from scratch, so every existing mapping
                // row for this group is dropped first. If configureMoNamesFromCriteria then fails,
                // the group is left without members.
                DataAccess.delete(new Criteria(new Column(tableName, "GROUPID"), groupID, 0));
                proceed = configureMoNamesFromCriteria(rules, groupID, auditDetailsMap, logicalForm, groupType, logicalGroupObject, js, groupProps, groupMembersMOIDList);
                if (proceed != 0) {
                    return proceed;
                }
                // The cache still holds the membership from before this update. Any old MOID
                // absent from the new list is reported through updateRemoveList, so callers can
                // clear those members.
                Properties prop = (Properties) OpmanagerLogicalGroupCache.getInstance().getObject(groupID);
                if (prop != null && !prop.isEmpty()) {
                    // Assumes the cached properties hold an ArrayList under the group type key. A
                    // missing entry throws here, and the exception is caught below.
                    List oldMOIDList = (ArrayList) prop.get(groupType);
                    for (int i = 0; i < oldMOIDList.size(); i++) {
                        if (!groupMembersMOIDList.contains(oldMOIDList.get(i))) {
                            updateRemoveList.add(oldMOIDList.get(i));
                        }
                    }
                }
            }
            if (dObj != null) {
                DataAccess.update(dObj);
                // Alert mappings are deleted only after the member rows are written, and are then
                // rebuilt from groupProps, so they always follow the new membership.
                DataAccess.delete(new Criteria(new Column("LOGICALGROUPMEMBERTOALERT", "GROUPID"), groupID, 0));
                setAlertConditionForGroup(groupProps, groupID, statusNotificationMOListForCache);
                auditProps.put("OPERATIONID", auditOperations.get("webclient.logicalgroup.update.success") + "");
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.logicalgroup.update.success"), displayName.trim()));
            } else {
                auditProps.put("OPERATIONID", auditOperations.get("webclient.logicalgroup.update.failure") + "");
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.logicalgroup.update.failure"), displayName.trim()));
                return 5000;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            AuditUtil.getInstance().auditEntry(auditProps);
        }
        return proceed;
    }

    public DataObject getGroupMembersFromMappingTables(String groupType, long groupID) {
        DataObject dObj = new WritableDataObject();
        dObj = getGroupDO(groupID, getTableNamefromType(groupType));
        return dObj;
    }

    /**
     * Returns 7501 when the device list fails validation and 7500 when the interface list fails.
     * The device list is checked first, so 7501 wins when both fail. Absent or empty lists are
     * skipped and give 0.
     */
    public int validateJsonObject(Properties groupProps) {
        int code = 0;
        HashMap auditMap = new HashMap();
        String deviceStr = (String) groupProps.get("device");
        if ((deviceStr != null) && (!deviceStr.equals(""))) {
            if (validateGroupElementsMickey(deviceStr, auditMap, "device") != 0) {
                return 7501;
            } else {
                code = 0;
            }
        }
        String intfStr = (String) groupProps.get("interface");
        if ((intfStr != null) && (!intfStr.equals(""))) {
            if (validateGroupElementsMickey(intfStr, auditMap, "interface") != 0) {
                return 7500;
            } else {
                code = 0;
            }
        }
        return code;
    }

    /**
     * Applies the requested subgroup, device and interface lists to dObj for each mapping table.
     * An empty or absent list removes every row of that table and adds each removed MOID to
     * updateRemoveList. Returns null only when the subgroup loop check fails.
     */
    public DataObject updateLogicalGroupMembers(Properties groupProps, long groupid, int proceed, DataObject dObj, ArrayList groupMembersMOIDList, List updateRemoveList) {
        try {
            boolean[] result = new boolean[0];
            String subGroupMembersInGroup = (String) groupProps.get("group");
            if ((subGroupMembersInGroup != null) && (!subGroupMembersInGroup.equals(""))) {
                // The proceed parameter is reassigned locally, so the caller never sees this
                // check's code. Only the null return signals the failure.
                proceed = checkallSubGroupsLoop(subGroupMembersInGroup, groupid);
                if (proceed != 0) {
                    dObj = null;
                    return dObj;
                }
                result = updateMembers("LOGICALGROUPTOSUBGROUP", subGroupMembersInGroup, groupid, dObj, groupMembersMOIDList, updateRemoveList);
            } else {
                Iterator groupRow = dObj.getRows("LOGICALGROUPTOSUBGROUP");
                while (groupRow.hasNext()) {
                    Row r1 = (Row) groupRow.next();
                    updateRemoveList.add(r1.get("MOID"));
                    dObj.deleteRow(r1);
                }
            }
            String deviceMembersInGroup = (String) groupProps.get("device");
            if ((deviceMembersInGroup != null) && (!deviceMembersInGroup.equals(""))) {
                result = updateMembers("LOGICALGROUPTODEVICE", deviceMembersInGroup, groupid, dObj, groupMembersMOIDList, updateRemoveList);
            } else {
                Iterator groupRow = dObj.getRows("LOGICALGROUPTODEVICE");
                while (groupRow.hasNext()) {
                    Row r1 = (Row) groupRow.next();
                    updateRemoveList.add(r1.get("MOID"));
                    dObj.deleteRow(r1);
                }
            }
            String interfaceMembersInGroup = (String) groupProps.get("interface");
            if ((interfaceMembersInGroup != null) && (!interfaceMembersInGroup.equals(""))) {
                result = updateMembers("LOGICALGROUPTOINTERFACE", interfaceMembersInGroup, groupid, dObj, groupMembersMOIDList, updateRemoveList);
            } else {
                Iterator groupRow = dObj.getRows("LOGICALGROUPTOINTERFACE");
                while (groupRow.hasNext()) {
                    Row r1 = (Row) groupRow.next();
                    updateRemoveList.add(r1.get("MOID"));
                    dObj.deleteRow(r1);
                }
            }
            // Only the last non-empty list processed sets result. entriesAdded therefore reflects
            // the interface list if one was given, otherwise the device list, otherwise the
            // subgroup list.
            if (result.length == 2) {
                groupProps.setProperty("entriesAdded", String.valueOf(result[1]));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dObj;
    }

    /**
     * The comma-split string is not used to choose members. Desired members come from
     * groupMembersMOIDList, which is copied so removals here do not change the caller's list.
     * Example: existing rows for MOIDs 1 and 2 with a desired list of 2 and 3 delete row 1 and add
     * row 3. result[0] is always true; result[1] is true when at least one row was added.
     */
    public boolean[] updateMembers(String tableName, String typeBasedMoMembers, long groupId, DataObject dObj, ArrayList groupMembersMOIDList, List updateRemoveList) {
        boolean[] result = new boolean[]{false, false};
        try {
            ArrayList groupMemberMOList = new ArrayList();
            ArrayList groupMemberDeleteMOList = new ArrayList();
            String[] deviceMembersID = typeBasedMoMembers.split(",");
            List deviceMembersList = groupMembersMOIDList;
            Iterator itr = deviceMembersList.iterator();
            while (itr.hasNext()) {
                groupMemberMOList.add(itr.next());
            }
            Row addGrouprow = null;
            Iterator groupRow = dObj.getRows(tableName);
            while (groupRow.hasNext()) {
                Row r1 = (Row) groupRow.next();
                long deviceId = (long) r1.get("MOID");
                // Rows are gathered first and deleted after the loop, so dObj is not changed while
                // its row iterator is still in use.
                if (!groupMemberMOList.contains(deviceId) || groupMemberMOList.isEmpty()) {
                    groupMemberDeleteMOList.add(r1);
                    continue;
                }
                // The cast to Object selects remove(Object) instead of remove(int index), so the
                // matching MOID value is removed, not the element at that position.
                groupMemberMOList.remove((Object) deviceId);
            }
            for (Object deleteMO : groupMemberDeleteMOList) {
                Row r = (Row) deleteMO;
                updateRemoveList.add(r.get("MOID"));
                dObj.deleteRow(r);
            }
            if (!groupMemberMOList.isEmpty()) {
                result[1] = true;
            }
            Iterator itr1 = groupMemberMOList.iterator();
            while (itr1.hasNext()) {
                long id = (long) itr1.next();
                addGrouprow = new Row(tableName);
                addGrouprow.set("MOID", id);
                addGrouprow.set("GROUPID", groupId);
                dObj.addRow(addGrouprow);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        result[0] = true;
        return result;
    }

    public Map getGroupSnapShotProps(String groupName, String period, HttpServletRequest request, HttpServletResponse response, String category) {
        HashMap summaryList = new HashMap();
        try {
            // When no snapType parameter is given, the full summary is built with dashboard
            // availability data. When snapType is present, only the snapshot group properties are
            // returned.
            if (request.getParameter("snapType") == null) {
                summaryList.put("DashBoardDetails", APIUtil.getInstance().getAvailabilityDashboardData(period, groupName, request, response, null));
                summaryList.put("GroupDetails", getGroupPropsForSummary(groupName));
            } else {
                summaryList.put("GroupDetails", getGroupPropsForSnapshot(groupName));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return summaryList;
    }

    public int getGroupAlertCount(String groupName, String groupType) {
        int alertCount = 0;
        String tableName = getTableNamefromType(groupType);
        // The group name is bound to both placeholders, so alerts whose source equals the group
        // name are counted alongside member alerts. The inner query groups by Alert.ID, so the
        // outer count(*) gives distinct alerts with severity below 5. The table name is
        // concatenated into the SQL text and is not bound as a parameter.
        String query = "select count(*) from (select count(Alert.ID) as Names from Alert inner join ManagedObject on  ManagedObject.NAME=Alert.SOURCE or Alert.SOURCE =? inner join " + tableName + " on " + tableName + ".MOID=ManagedObject.MOID inner join LOGICALGROUP on LOGICALGROUP.GROUPID=" + tableName + ".GROUPID where LOGICALGROUP.NAME=?  and Alert.SEVERITY <5  group by Alert.ID) as count";
        int prepareStmtForGetDevicesID = NmsUtil.relapi.getPreparedStatementID(query);
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);
        ResultSet rs = null;
        try {
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            preparedStmt.setString(1, groupName);
            preparedStmt.setString(2, groupName);
            rs = APIDBUtil.getInstance().getResultSet(preparedStmt);
            if (rs != null) {
                if (rs.next()) {
                    alertCount = rs.getInt(1);
                } else if (rs.next()) {
                    alertCount = rs.getInt(1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                // The prepared statement is borrowed from a pool and returned here on every path.
                // A later call with the same query text can reuse it.
                NmsUtil.relapi.returnPreparedStatement(ps);
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        return alertCount;
    }

    public int getGroupMemberStatusCount(String groupName, String groupType) {
        int otherStatusCount = 0;
        String tableName = getTableNamefromType(groupType);
        // Counts distinct member names with a status below 5, using the same grouped-subquery
        // pattern as the alert count.
        String query = "select count(*) from (select ManagedObject.NAME as Names from  ManagedObject inner join " + tableName + " on " + tableName + ".MOID=ManagedObject.MOID inner join LOGICALGROUP on LOGICALGROUP.GROUPID=" + tableName + ".GROUPID where LOGICALGROUP.NAME=?  and ManagedObject.STATUS <5  group by ManagedObject.NAME) as count";
        int prepareStmtForGetDevicesID = NmsUtil.relapi.getPreparedStatementID(query);
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);
        ResultSet rs = null;
        try {
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            preparedStmt.setString(1, groupName);
            rs = APIDBUtil.getInstance().getResultSet(preparedStmt);
            if (rs != null) {
                if (rs.next()) {
                    otherStatusCount = rs.getInt(1);
                } else if (rs.next()) {
                    otherStatusCount = rs.getInt(1);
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
        return otherStatusCount;
    }

    public List getGroupAlertCountAndMemberStatusCount(String groupName, String groupType) {
        List<Integer> alertAndStatusCountList = new ArrayList<>();
        ArrayList psStmtValues = null;
        ArrayList<Integer> psStmtValTypes = null;
        String tableName = getTableNamefromType(groupType);
        // Joining alerts to members means a member is counted only if it also has an alert with
        // severity below 5. These figures therefore differ from the two separate count queries.
        // The list stays empty when the query returns no row or fails.
        String query = "select count(DISTINCT Alert.ID) as alertCount ,count(DISTINCT  ManagedObject.NAME) as statusCount from Alert inner join ManagedObject on  ManagedObject.NAME=Alert.SOURCE or Alert.SOURCE =? inner join " + tableName + " on " + tableName + ".MOID=ManagedObject.MOID inner join LOGICALGROUP on LOGICALGROUP.GROUPID=" + tableName + ".GROUPID where LOGICALGROUP.NAME=?  and Alert.SEVERITY <5 and ManagedObject.STATUS <5  ";
        psStmtValues = new ArrayList<>();
        psStmtValTypes = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            psStmtValues.add(groupName);
            psStmtValTypes.add(TopoDBUtil.STRING);
            psStmtValues.add(groupName);
            psStmtValTypes.add(TopoDBUtil.STRING);
            // ps is still null when it is passed in, so TopoDBUtil creates the statement. The
            // finally block closes only the local reference, which stays null.
            TopoDBUtil.getInstance();
            rs = TopoDBUtil.getResultSet(ps, query, psStmtValues, psStmtValTypes);
            if (rs.next()) {
                alertAndStatusCountList.add(rs.getInt(1));
                alertAndStatusCountList.add(rs.getInt(2));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return alertAndStatusCountList;
    }

    public Properties getGroupProps(String groupName) {
        Properties prop = new Properties();
        // Both placeholders are bound to groupName, so the ManagedObject row shares its name with
        // the group. PolledData is listed but never joined, which multiplies rows, and the GROUP
        // BY collapses them again. Each result row overwrites the same keys, so the last row wins.
        String query = "select LogicalGroup.NAME,LogicalGroup.GROUPID,LogicalGroup.GROUPTYPE,LogicalGroup.DESCRIPTION,ManagedObject.DISPLAYNAME,ManagedObject.POLLINTERVAL,ManagedObject.STATUS FROM LOGICALGROUP,ManagedObject,PolledData where ManagedObject.NAME=? and LogicalGroup.NAME=? group by LogicalGroup.NAME,LogicalGroup.GROUPID,LogicalGroup.GROUPTYPE,LogicalGroup.DESCRIPTION,ManagedObject.DISPLAYNAME,ManagedObject.POLLINTERVAL,ManagedObject.STATUS";
        int prepareStmtForGetDevicesID = NmsUtil.relapi.getPreparedStatementID(query);
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);
        ResultSet rs = null;
        try {
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            preparedStmt.setString(1, groupName);
            preparedStmt.setString(2, groupName);
            rs = APIDBUtil.getInstance().getResultSet(preparedStmt);
            if (rs != null) {
                while (rs.next()) {
                    String id = rs.getString(2);
                    String groupType = rs.getString(3);
                    String status = rs.getString(7);
                    prop.put("groupName", rs.getString(1));
                    prop.put("groupID", id);
                    // Capitalises the first letter for display; "device" becomes "Device". An
                    // empty group type would throw here.
                    String upperGroupType = groupType.substring(0, 1).toUpperCase() + groupType.substring(1);
                    prop.put("groupType", upperGroupType);
                    String desc = rs.getString(4);
                    if (desc != null && !desc.equalsIgnoreCase("NULL") && !desc.equalsIgnoreCase("")) {
                        prop.put("description", desc);
                    } else {
                        prop.put("description", "No Description");
                    }
                    prop.put("groupDisplayName", rs.getString(5));
                    prop.put("status", status);
                    // Status 7 is shown as unmanaged. Any other value is taken as a severity code
                    // to look up its name, and parseInt throws on non-numeric text.
                    if (status.equals("7")) {
                        prop.put("statusLabel", NmsUtil.GetString("webclient.map.view.unmanaged"));
                    } else {
                        prop.put("statusLabel", NmsUtil.GetString(SeverityInfo.getInstance().getName(Integer.parseInt(status))));
                    }
                    prop.put("statusImg", "/images/devices/status" + Integer.parseInt(status) + ".gif");
                    DataObject dObj1 = getGroupDO(Long.parseLong(id), getTableNamefromType(groupType));
                    int count = 0;
                    if (dObj1 != null) {
                        count = dObj1.size(getTableNamefromType(groupType));
                    }
                    // A size of -1 is treated as zero members.
                    if (count == -1) {
                        count = 0;
                    }
                    switch (groupType) {
                        case "group":
                            prop.setProperty("displayGroupType", NmsUtil.GetString("webclient.audit.logicalgroup"));
                            break;
                        case "device":
                            prop.setProperty("displayGroupType", NmsUtil.GetString("webclient.wf.category.device"));
                            break;
                        case "interface":
                            prop.setProperty("displayGroupType", NmsUtil.GetString("webclient.snapshot.desc.interface"));
                            break;
                    }
                    // The key joins the raw and capitalised type, for example
                    // "deviceDevice_Count".
                    prop.put(groupType + upperGroupType + "_Count", String.valueOf(count));
                    prop.put("count", String.valueOf(count));
                    if (groupType.equals("interface")) {
                        // For interface groups the alert count is the size of the getGroupAlerts
                        // list. Other types use the SQL count.
                        List groupAlertMap = getGroupAlerts(Long.parseLong(id), groupType, groupName);
                        prop.put("alertCount", groupAlertMap.size());
                    } else {
                        prop.put("alertCount", getGroupAlertCount(groupName, groupType));
                    }
                    prop.put("statusChangeCount", getGroupMemberStatusCount(groupName, groupType));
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
        return prop;
    }

}
