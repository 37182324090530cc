package com.adventnet.me.opmanager.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class LogicalGroupUtil {

    // Returns 2 if any of the given members has STATE 2, otherwise 1
    public int getMinState(String groupMoMembers) {
        // Defaults to 1 and stays 1 when the input is empty, no member matches, or the query
        // throws.
        int groupState = 1;
        // A null argument throws here, before the try block, so it reaches the caller. The second
        // test repeats the first.
        if (!groupMoMembers.isEmpty() && !groupMoMembers.equals("")) {
            ResultSet rs = null;
            PreparedStatementWrapper ps = null;
            try {
                String[] groupMoMembersArray = groupMoMembers.split(",");

                // The query keeps only rows with STATE=2, so any returned row yields 2 and the
                // first row is enough.
                String query = "SELECT STATE FROM ManagedObject WHERE NAME IN( ";
                String preparedStatementSuffix = "";
                // Builds one placeholder per member. For "a,b,c" the suffix is "?,?,?," and the
                // finished query ends "IN( ?,?,? ) and STATE=2".
                for (int i = 0; i < groupMoMembersArray.length; i++) {
                    preparedStatementSuffix = preparedStatementSuffix + "?,";
                }
                // The substring drops the trailing comma. The suffix is never empty here, because
                // split on a non-empty string gives at least one element.
                query += preparedStatementSuffix.substring(0, preparedStatementSuffix.length() - 1) + " ) and STATE=2";

                int prepareStmtForGetDevicesID = NmsUtil.relapi.getPreparedStatementID(query);
                ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);
                int index = 1;
                PreparedStatement preparedStmt = (PreparedStatement) ps.getPreparedStatement();
                // Members are bound in split order, starting at index 1, to match the
                // placeholders. Spaces after commas stay part of each name.
                for (String moMember : groupMoMembersArray) {
                    preparedStmt.setString(index++, moMember);
                }

                rs = APIDBUtil.getInstance().getResultSet(preparedStmt);
                if (rs != null && rs.next()) {
                    groupState = rs.getInt(1);
                }

            } catch (Exception x) {
                // Any failure is only printed, and the method returns the default of 1.
                x.printStackTrace();
            } finally {
                // The result set is closed and the statement is returned to the pool on every
                // path, including after an exception.
                try {
                    if (rs != null) {
                        rs.close();
                    }
                    NmsUtil.relapi.returnPreparedStatement(ps);
                } catch (Exception ee) {
                    ee.printStackTrace();
                }

            }
        }

        return groupState;

    }

    // fetch the Group DisplayNames
    public ArrayList getGroupDisplayNameList() {
        ArrayList groupNames = new ArrayList();
        try {
            SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("ManagedObject"));
            addGroupIdSQI.addSelectColumn(new Column("ManagedObject", "*"));
            Criteria crit = new Criteria(new Column("ManagedObject", "TYPE"), "LogicalGroup", 0);
            addGroupIdSQI.setCriteria(crit);
            DataObject addGroupIdDO = DataAccess.get(addGroupIdSQI);
            Iterator groupRow = addGroupIdDO.getRows("ManagedObject");
            while (groupRow.hasNext()) {
                Row r = (Row) groupRow.next();
                // The empty-string concatenation turns a null DISPLAYNAME into the text "null".
                groupNames.add("" + r.get("DISPLAYNAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupNames;
    }

    /**
     * Display names of groups of the given type, plus those whose GROUPTYPE is "group".
     */
    public ArrayList getDisplayNamebasedTypeList(String groupType) {
        ArrayList displayNameList = new ArrayList();
        try {
            SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("LOGICALGROUP"));
            addGroupIdSQI.addSelectColumn(new Column("LOGICALGROUP", "*"));
            addGroupIdSQI.addSelectColumn(new Column("ManagedObject", "*"));
            Criteria crit = new Criteria(new Column("LOGICALGROUP", "GROUPTYPE"), groupType, 0);
            // Rows typed "group" are always included, whatever groupType is passed.
            crit = crit.or(new Criteria(new Column("LOGICALGROUP", "GROUPTYPE"), "group", 0));
            addGroupIdSQI.setCriteria(crit);
            addGroupIdSQI.addJoin(new Join("LOGICALGROUP", "ManagedObject", new String[]{"NAME"}, new String[]{"NAME"}, 2));
            DataObject addGroupIdDO = DataAccess.get(addGroupIdSQI);
            Iterator groupRow = addGroupIdDO.getRows("ManagedObject");
            while (groupRow.hasNext()) {
                Row r = (Row) groupRow.next();
                displayNameList.add("" + r.get("DISPLAYNAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return displayNameList;
    }

    //For fetching group names w.r.t. groupType from DB  
    public ArrayList getGroupNamesbasedOnType(String groupType) {
        ArrayList groupNames = new ArrayList();
        try {
            SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("LOGICALGROUP"));
            addGroupIdSQI.addSelectColumn(new Column("LOGICALGROUP", "*"));
            addGroupIdSQI.addSelectColumn(new Column("ManagedObject", "*"));
            Criteria crit = new Criteria(new Column("LOGICALGROUP", "GROUPTYPE"), groupType, 0);
            crit = crit.or(new Criteria(new Column("LOGICALGROUP", "GROUPTYPE"), "group", 0));
            addGroupIdSQI.setCriteria(crit);
            addGroupIdSQI.addJoin(new Join("LOGICALGROUP", "ManagedObject", new String[]{"NAME"}, new String[]{"NAME"}, 2));
            DataObject addGroupIdDO = DataAccess.get(addGroupIdSQI);
            Iterator groupRow = addGroupIdDO.getRows("ManagedObject");
            while (groupRow.hasNext()) {
                Row r = (Row) groupRow.next();
                groupNames.add(r.get("NAME") + "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupNames;
    }

    //For fetching all group names from DB 
    public ArrayList getGroupNamesList() {
        ArrayList groupNames = new ArrayList();
        try {
            SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("LOGICALGROUP"));
            addGroupIdSQI.addSelectColumn(new Column("LOGICALGROUP", "*"));
            DataObject addGroupIdDO = DataAccess.get(addGroupIdSQI);
            Iterator groupRow = addGroupIdDO.getRows("LOGICALGROUP");
            while (groupRow.hasNext()) {
                Row r = (Row) groupRow.next();
                groupNames.add("" + r.get("NAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupNames;
    }

    //For fetching all group ids based on the groupType
    public ArrayList getGroupIDList(String groupType) {
        ArrayList groupIDs = new ArrayList();
        try {
            SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("LOGICALGROUP"));
            addGroupIdSQI.addSelectColumn(new Column("LOGICALGROUP", "*"));
            Criteria crit = new Criteria(new Column("LOGICALGROUP", "GROUPTYPE"), groupType, 0);
            crit = crit.or(new Criteria(new Column("LOGICALGROUP", "GROUPTYPE"), "group", 0));
            addGroupIdSQI.setCriteria(crit);
            DataObject addGroupIdDO = DataAccess.get(addGroupIdSQI);
            Iterator groupRow = addGroupIdDO.getRows("LOGICALGROUP");
            while (groupRow.hasNext()) {
                Row r = (Row) groupRow.next();
                groupIDs.add("" + r.get("GROUPID"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupIDs;
    }

    //For getting MoId-Displayname Map For Widgets
    public HashMap getMoidGroupNamesForWidget(String groupType, String name) {
        HashMap groupNames = new HashMap();
        try {
            SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("ManagedObject"));
            addGroupIdSQI.addSelectColumn(new Column("ManagedObject", "*"));
            addGroupIdSQI.addSelectColumn(new Column("LOGICALGROUP", "*"));
            addGroupIdSQI.addJoin(new Join("ManagedObject", "LOGICALGROUP", new String[]{"NAME"}, new String[]{"NAME"}, 2));
            Criteria crit = new Criteria(new Column("LOGICALGROUP", "GROUPTYPE"), groupType, 0);
            crit = crit.or(new Criteria(new Column("LOGICALGROUP", "GROUPTYPE"), "group", 0));
            addGroupIdSQI.setCriteria(crit);
            DataObject addGroupIdDO = DataAccess.get(addGroupIdSQI);
            Iterator groupRow = addGroupIdDO.getRows("ManagedObject");
            while (groupRow.hasNext()) {
                Row r = (Row) groupRow.next();
                // Two rows with the same MOID keep only the last display name read.
                groupNames.put(r.get("MOID"), "" + r.get("DISPLAYNAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupNames;
    }

    //For getting MoId-Displayname Map 
    public HashMap getMoidGroupNames() {
        HashMap groupNames = new HashMap();
        try {
            SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("ManagedObject"));
            addGroupIdSQI.addSelectColumn(new Column("ManagedObject", "*"));
            Criteria crit = new Criteria(new Column("ManagedObject", "TYPE"), "LogicalGroup", 0);
            addGroupIdSQI.setCriteria(crit);
            DataObject addGroupIdDO = DataAccess.get(addGroupIdSQI);
            Iterator groupRow = addGroupIdDO.getRows("ManagedObject");
            while (groupRow.hasNext()) {
                Row r = (Row) groupRow.next();
                groupNames.put(r.get("MOID"), "" + r.get("DISPLAYNAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupNames;
    }

    //For getting GroupName-Displayname Map
    public HashMap getGroupandDisplayNames() {
        HashMap groupNames = new HashMap();
        try {
            SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("ManagedObject"));
            addGroupIdSQI.addSelectColumn(new Column("ManagedObject", "*"));
            Criteria crit = new Criteria(new Column("ManagedObject", "TYPE"), "LogicalGroup", 0);
            addGroupIdSQI.setCriteria(crit);
            DataObject addGroupIdDO = DataAccess.get(addGroupIdSQI);
            Iterator groupRow = addGroupIdDO.getRows("ManagedObject");
            while (groupRow.hasNext()) {
                Row r = (Row) groupRow.next();
                groupNames.put(r.get("NAME"), "" + r.get("DISPLAYNAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupNames;
    }

    //For getting "group_"+MoId vs Displayname Map for the given groupType alone
    public HashMap getGroupNameswithDeviceType(String groupType) {
        HashMap groupNames = new HashMap();
        try {
            SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("LOGICALGROUP"));
            addGroupIdSQI.addSelectColumn(new Column("ManagedObject", "*"));
            addGroupIdSQI.addSelectColumn(new Column("LOGICALGROUP", "*"));
            addGroupIdSQI.addJoin(new Join("LOGICALGROUP", "ManagedObject", new String[]{"NAME"}, new String[]{"NAME"}, 2));
            Criteria crit = new Criteria(new Column("LOGICALGROUP", "GROUPTYPE"), groupType, 0);
            addGroupIdSQI.setCriteria(crit);
            DataObject addGroupIdDO = DataAccess.get(addGroupIdSQI);
            Iterator groupRow = addGroupIdDO.getRows("ManagedObject");
            while (groupRow.hasNext()) {
                Row r = (Row) groupRow.next();
                // Keys take the form "group_" plus the MOID. For MOID 42 the key is "group_42".
                groupNames.put("group_" + r.get("MOID"), "" + r.get("DISPLAYNAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupNames;
    }
     //For fetching groupMoName vs GroupDisplayNameMap , to get the groupName by groupDisplayName.
    public HashMap getGroupMONameVsDisplayNameMap() {
        HashMap groupMONameVsDisplayMap = new HashMap();
        try {
            SelectQueryImpl groupSQI = new SelectQueryImpl(new Table("LOGICALGROUP"));
            groupSQI.addSelectColumn(new Column("ManagedObject", "*"));
            groupSQI.addSelectColumn(new Column("LOGICALGROUP", "*"));
            groupSQI.addJoin(new Join("LOGICALGROUP", "ManagedObject", new String[]{"NAME"}, new String[]{"NAME"}, 2));
            DataObject getGroupMONameDO = DataAccess.get(groupSQI);
            Iterator groupRow = getGroupMONameDO.getRows("ManagedObject");
            while (groupRow.hasNext()) {
                Row r = (Row) groupRow.next();
                // Groups sharing a display name collapse to one entry, and the last row read wins.
                groupMONameVsDisplayMap.put("" + r.get("DISPLAYNAME"), "" + r.get("NAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupMONameVsDisplayMap;
    }

    //For fetching LowerCase groupMoName vs GroupDisplayNameMap , to get the groupName by groupDisplayName.
    public HashMap getLowerCaseGroupNameVsDisplayNameMap() {
        HashMap groupMONameVsDisplayMap = new HashMap();
        try {
            SelectQueryImpl groupSQI = new SelectQueryImpl(new Table("LOGICALGROUP"));
            groupSQI.addSelectColumn(new Column("ManagedObject", "*"));
            groupSQI.addSelectColumn(new Column("LOGICALGROUP", "*"));
            groupSQI.addJoin(new Join("LOGICALGROUP", "ManagedObject", new String[]{"NAME"}, new String[]{"NAME"}, 2));
            DataObject getGroupMONameDO = DataAccess.get(groupSQI);
            Iterator groupRow = getGroupMONameDO.getRows("ManagedObject");
            while (groupRow.hasNext()) {
                Row r = (Row) groupRow.next();
                // Display names that differ only in case map to one key, and the last row read
                // wins.
                groupMONameVsDisplayMap.put(("" + r.get("DISPLAYNAME")).toLowerCase(), "" + r.get("NAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupMONameVsDisplayMap;
    }

    /**
     * Same keys as getGroupNameswithDeviceType, but "group" rows are included as well.
     */
    public HashMap getGroupNamesForFilters(String groupType) {
        HashMap groupNames = new HashMap();
        try {
            SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("LOGICALGROUP"));
            addGroupIdSQI.addSelectColumn(new Column("ManagedObject", "*"));
            addGroupIdSQI.addSelectColumn(new Column("LOGICALGROUP", "*"));
            addGroupIdSQI.addJoin(new Join("LOGICALGROUP", "ManagedObject", new String[]{"NAME"}, new String[]{"NAME"}, 2));
            Criteria crit = new Criteria(new Column("LOGICALGROUP", "GROUPTYPE"), groupType, 0);
            crit = crit.or(new Criteria(new Column("LOGICALGROUP", "GROUPTYPE"), "group", 0));
            addGroupIdSQI.setCriteria(crit);
            DataObject addGroupIdDO = DataAccess.get(addGroupIdSQI);
            Iterator groupRow = addGroupIdDO.getRows("ManagedObject");
            while (groupRow.hasNext()) {
                Row r = (Row) groupRow.next();
                groupNames.put("group_" + r.get("MOID"), "" + r.get("DISPLAYNAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupNames;
    }

    /**
     * Devices mapped to one group, together with their ManagedObject rows.
     */
    public DataObject getDevicesDO(long groupID) {
        // On failure the caller gets this empty object rather than null.
        DataObject addGroupIdDO = new WritableDataObject();
        try {
            SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("LOGICALGROUPTODEVICE"));
            addGroupIdSQI.addSelectColumn(new Column("ManagedObject", "*"));
            addGroupIdSQI.addSelectColumn(new Column("LOGICALGROUPTODEVICE", "*"));
            Criteria crit = new Criteria(new Column("LOGICALGROUPTODEVICE", "GROUPID"), Long.valueOf(groupID), 0);
            addGroupIdSQI.setCriteria(crit);
            addGroupIdSQI.addJoin(new Join("LOGICALGROUPTODEVICE", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 1));
            addGroupIdDO = DataAccess.get(addGroupIdSQI);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return addGroupIdDO;
    }

    /**
     * Same as getDevicesDO, but for several group IDs given as strings.
     */
    public DataObject getMultipleGroupsDevicesDO(String[] groupID) {
        DataObject addGroupIdDO = new WritableDataObject();
        try {
            SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("LOGICALGROUPTODEVICE"));
            addGroupIdSQI.addSelectColumn(new Column("ManagedObject", "*"));
            addGroupIdSQI.addSelectColumn(new Column("LOGICALGROUPTODEVICE", "*"));
            // The whole array is passed as the value, so every listed ID is matched in one query.
            Criteria crit = new Criteria(new Column("LOGICALGROUPTODEVICE", "GROUPID"), groupID, 8);
            addGroupIdSQI.setCriteria(crit);
            addGroupIdSQI.addJoin(new Join("LOGICALGROUPTODEVICE", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 1));
            addGroupIdDO = DataAccess.get(addGroupIdSQI);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return addGroupIdDO;
    }

    /**
     * MOIDs are read from the mapping rows and returned as strings.
     */
    public ArrayList getDevices(long groupID) {
        ArrayList deviceList = new ArrayList();
        try {
            DataObject addGroupIdDO = getDevicesDO(groupID);
            Iterator groupRow = addGroupIdDO.getRows("LOGICALGROUPTODEVICE");
            while (groupRow.hasNext()) {
                Row r = (Row) groupRow.next();
                deviceList.add("" + r.get("MOID"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceList;
    }

    /**
     * Resolves the group name to an ID first, then reads device NAMEs from the joined
     * ManagedObject rows.
     */
    public Vector getDeviceNames(String groupName) {
        long groupID = getGroupId(groupName);
        Vector deviceNames = new Vector();
        try {
            DataObject addGroupIdDO = getDevicesDO(groupID);
            Iterator groupRow = addGroupIdDO.getRows("ManagedObject");
            while (groupRow.hasNext()) {
                Row r = (Row) groupRow.next();
                deviceNames.add("" + r.get("NAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceNames;
    }

    /**
     * Takes a comma-separated ID list. For "3,7" it queries groups 3 and 7 together.
     */
    public Vector getDeviceNamesFromMultipleGroups(String groupids) {
        // Spaces around commas stay part of each ID.
        String[] groupID = groupids.split(",");
        Vector deviceNames = new Vector();
        try {
            DataObject addGroupIdDO = getMultipleGroupsDevicesDO(groupID);
            Iterator groupRow = addGroupIdDO.getRows("ManagedObject");
            while (groupRow.hasNext()) {
                Row r = (Row) groupRow.next();
                deviceNames.add("" + r.get("NAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceNames;
    }

    //To get the list of device names of the given groups
    public List getDeviceListFromMultipleGroups(String groupids) {
        String[] groupID = groupids.split(",");
        List deviceNames = new ArrayList();
        try {
            DataObject addGroupIdDO = getMultipleGroupsDevicesDO(groupID);
            Iterator groupRow = addGroupIdDO.getRows("ManagedObject");
            while (groupRow.hasNext()) {
                Row r = (Row) groupRow.next();
                deviceNames.add("" + r.get("NAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceNames;
    }

    /**
     * Interfaces mapped to one group, with their ManagedObject rows. Returns an empty object if
     * the query fails.
     */
    public DataObject getInterfaceDO(long groupID) {
        DataObject addGroupIdDO = new WritableDataObject();
        try {
            SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("LOGICALGROUPTOINTERFACE"));
            addGroupIdSQI.addSelectColumn(new Column("ManagedObject", "*"));
            addGroupIdSQI.addSelectColumn(new Column("LOGICALGROUPTOINTERFACE", "*"));
            Criteria crit = new Criteria(new Column("LOGICALGROUPTOINTERFACE", "GROUPID"), Long.valueOf(groupID), 0);
            addGroupIdSQI.setCriteria(crit);
            addGroupIdSQI.addJoin(new Join("LOGICALGROUPTOINTERFACE", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 1));
            addGroupIdDO = DataAccess.get(addGroupIdSQI);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return addGroupIdDO;
    }

}
