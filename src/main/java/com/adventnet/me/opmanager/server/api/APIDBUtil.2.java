package com.adventnet.me.opmanager.server.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.security.authorization.Coding;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class APIDBUtil {

    private void removeTabDetails(String tabid) {
        try {
            // tabid must parse as an int, otherwise nothing is deleted. If the tabdetails delete
            // throws, the tab_userDetails delete is skipped.
            Criteria delTabCriteria = new Criteria(new Column("tabdetails", "tabID"), Integer.parseInt(tabid),
                    0);
            DataAccess.delete(delTabCriteria);

            Criteria delUserTabCriteria = new Criteria(new Column("tab_userDetails", "tabID"),
                    Integer.parseInt(tabid), 0);
            DataAccess.delete(delUserTabCriteria);
        }

        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives userid its own copy of every template tab and its sub-tabs.
     */
    private void setDefaultTabCopy(String userid) {
        // Only rows with a null defaultTabID act as templates. Each copy stores its template's id
        // in defaultTabID, so copies are not picked up as templates again.
        String tabQuery = "Select * from tabdetails where defaultTabID IS NULL";
        String subtabQuery = "Select * from tabdetails where parentTabID=?";
        int prepareStmtForSubTabID = NmsUtil.relapi.getPreparedStatementID(subtabQuery);
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForSubTabID);
        PreparedStatement preparedStmtSubTabID = ps.getPreparedStatement();
        ResultSet rs = null;
        ResultSet rs1 = null;
        Map trackList = new HashMap();
        try {
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(tabQuery));
            while (rs.next()) {

                int id = rs.getInt("tabID");
                rs.getInt("parentTabID");
                String displayName = rs.getString("displayName");
                String link = rs.getString("tab_link");
                String linktype = rs.getString("linktype");
                String position = rs.getString("tab_position");
                String isVisible = rs.getString("isVisible");
                String defaultTabID = String.valueOf(id);
                String tabIdentifier = rs.getString("tabIdentifier");

                JSONObject subtabs = new JSONObject();
                preparedStmtSubTabID.setInt(1, id);
                rs1 = getResultSet(preparedStmtSubTabID);

                // trackList holds the ids of top-level tabs and of their sub-tabs. A top-level row
                // whose id was already recorded, for example as a sub-tab of an earlier row, is
                // skipped so it is not copied twice.
                if (trackList.get(id) != null) {
                    continue;
                }

                trackList.put(id, displayName);

                while (rs1.next()) {
                    JSONObject subtab = new JSONObject();
                    int sid = rs1.getInt("tabID");
                    subtab.put("tabID", sid);

                    String subtabname = rs1.getString("displayName");
                    trackList.put(sid, subtabname);
                    subtab.put("displayName", NmsUtil.GetString(subtabname));

                    String sublink = rs1.getString("tab_link");
                    // A null or empty link is stored as JSONObject.NULL so the key stays present.
                    // Putting a plain null would remove the key, and the later s.get would throw.
                    if (sublink == null || sublink.isEmpty()) {
                        subtab.put("tab_link", JSONObject.NULL);
                    } else {
                        subtab.put("tab_link", sublink);
                    }

                    String sublinktype = rs1.getString("linktype");
                    if (sublinktype == null || sublinktype.isEmpty()) {
                        subtab.put("linktype", JSONObject.NULL);
                    } else {
                        subtab.put("linktype", sublinktype);
                    }

                    String subdefaultTabID = rs1.getString("defaultTabID");
                    subtab.put("defaultTabID", subdefaultTabID);

                    String subtabIdentifier = rs1.getString("tabIdentifier");
                    subtab.put("tabIdentifier", subtabIdentifier);

                    String subposition = rs1.getString("tab_position");
                    subtab.put("tab_position", subposition);

                    String subisVisible = rs1.getString("isVisible");
                    subtab.put("isVisible", subisVisible);

                    // Sub-tabs are keyed by tabIdentifier, so of two sub-tabs sharing an
                    // identifier only the later one is copied. org.json rejects a null key, and
                    // that exception ends the whole copy through the outer catch.
                    subtabs.put(subtabIdentifier, subtab);

                }

                setNewTabdetails(userid, displayName, link, linktype, subtabs, position, defaultTabID, tabIdentifier,
                        isVisible);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (rs1 != null) {
                    rs1.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    /**
     * Writes back to tabdetails only the fields in objects that differ from the stored row.
     */
    private void editTabdetails(int tabid, JSONObject objects, PreparedStatement preparedStmt) {
        ResultSet rs = null;
        try {
            String displayName = (String) objects.get("displayName");
            String link = (String) objects.get("tab_link");
            String linktype = (String) objects.get("linktype");
            // String.valueOf accepts tab_position as either a number or a string. A missing key
            // makes objects.get throw, so no update runs.
            String position = String.valueOf(objects.get("tab_position"));
            String isVisible = (String) objects.get("isVisible");
            UpdateQuery tabDetailsUpdate = new UpdateQueryImpl("tabdetails");

            // preparedStmt must take the tab id as its only parameter and return the tabdetails
            // columns.
            preparedStmt.setInt(1, tabid);
            rs = getResultSet(preparedStmt);

            // Setting tabID to its own value gives the update at least one column even when no
            // field differs, or when no row was found.
            tabDetailsUpdate.setUpdateColumn("tabID", tabid);

            if (rs.next()) {
                // A column is updated only when the new value differs, ignoring case. An empty
                // displayName, or a link or linktype equal to the text "null", leaves that column
                // unchanged.
                if (!displayName.isEmpty() && !displayName.equalsIgnoreCase(rs.getString("displayName"))) {
                    tabDetailsUpdate.setUpdateColumn("displayName", displayName);
                }
                if (!link.equalsIgnoreCase("null") && !link.equalsIgnoreCase((rs.getString("tab_link")))) {
                    tabDetailsUpdate.setUpdateColumn("tab_link", link);
                }
                if (!linktype.equalsIgnoreCase("null")
                        && !linktype.equalsIgnoreCase((rs.getString("linktype")))) {
                    tabDetailsUpdate.setUpdateColumn("linktype", linktype);
                }
                if (!position.equalsIgnoreCase(rs.getString("tab_position"))) {
                    tabDetailsUpdate.setUpdateColumn("tab_position", position);
                }
                if (!isVisible.equalsIgnoreCase(rs.getString("isVisible"))) {
                    tabDetailsUpdate.setUpdateColumn("isVisible", isVisible);
                }
            }
            Criteria updateCriteria = new Criteria(new Column("tabdetails", "tabID"), tabid, 0);

            tabDetailsUpdate.setCriteria(updateCriteria);
            DataAccess.update(tabDetailsUpdate);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    /**
     * Adds one top-level tab row for the user, then a row for each entry in subtabs.
     */
    private void setNewTabdetails(String userid, String displayName, String link, String linktype, JSONObject subtabs,
            String position, String defaultTabID, String tabIdentifier, String isVisible) {
        DataObject dobj = null;
        Row r = null;
        try {
            SelectQuery DeviceFavouritesQuery = new SelectQueryImpl(Table.getTable("tabdetails"));
            DeviceFavouritesQuery.addSelectColumn(Column.getColumn("tabdetails", "*"));
            dobj = new WritableDataObject();
            r = new Row("tabdetails");
            r.set("displayName", NmsUtil.GetString(displayName));
            r.set("linktype", linktype);
            r.set("tab_link", link);
            r.set("tab_position", position);
            r.set("defaultTabID", defaultTabID);
            r.set("tabIdentifier", tabIdentifier);
            r.set("isVisible", isVisible);
            dobj.addRow(r);
            DataObject d = DataAccess.add(dobj);
            // tabID is generated when the row is added and is read back from the returned
            // DataObject. The parent row must be added first so its id can link the user and
            // become each sub-tab's parentTabID.
            int tabid = (Integer) d.getValue("tabdetails", "tabID", r);

            addToUserTable(userid, tabid);

            // Sub tab add Operation
            if (subtabs.length() > 0) {
                Iterator iterator = subtabs.keys();
                while (iterator.hasNext()) {
                    JSONObject s = subtabs.getJSONObject((String) iterator.next());
                    // "-1" becomes the defaultTabID when the entry has no tabID.
                    String defaultsubTabID = "-1";
                    String defaultsubTabName = (String) s.get("tabIdentifier");
                    if (s.has("tabID")) {
                        defaultsubTabID = s.getString("tabID");
                    }
                    // Each sub-tab catches its own failures, so one bad sub-tab does not stop the
                    // rest. A failure while reading s in this loop does end the remaining
                    // sub-tabs.
                    setNewSubTabdetails(userid, tabid, defaultsubTabID, defaultsubTabName, s);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setNewSubTabdetails(String userid, int parentTabid, String defaultTabID, String tabIdentifier,
            JSONObject s) {
        DataObject sub = new WritableDataObject();
        Row r2 = new Row("tabdetails");
        try {
            if (s.get("tab_link") != null) {
                r2.set("tab_link", s.get("tab_link"));
            }
            if (s.get("linktype") != null) {
                r2.set("linktype", s.get("linktype"));
            }
            r2.set("displayName", NmsUtil.GetString((String) s.get("displayName")));
            r2.set("tab_position", (String) s.get("tab_position"));
            r2.set("defaultTabID", defaultTabID);
            r2.set("tabIdentifier", tabIdentifier);

            r2.set("parentTabID", parentTabid);
            r2.set("isVisible", (String) s.get("isVisible"));

            sub.addRow(r2);
            DataObject getTabIdDO = DataAccess.add(sub);

            int tid = (Integer) getTabIdDO.getValue("tabdetails", "tabID", r2);

            addToUserTable(userid, tid);

        }

        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addToUserTable(String userid, int tabid) {
        // Parsed outside the try, so a non-numeric userid throws to the caller instead of being
        // printed here.
        int user = Integer.parseInt(userid);

        DataObject dobj = new WritableDataObject();
        Row r = null;

        try {
            r = new Row("Tab_UserDetails");
            r.set("USERID", user);
            r.set("tabID", tabid);
            dobj.addRow(r);
            DataAccess.add(dobj);
        }

        catch (Exception e) {
            e.printStackTrace();
        }

    }

    private boolean getProductAndContextcheck(String product, String context) {
        boolean productcheck = false;
        boolean contextcheck = false;
        try {
            // Product names match case-insensitively, and only while the matching NmsUtil flag is
            // set. A null product throws before the context is read, so the result is false.
            if ((NmsUtil.isOPM && product.equalsIgnoreCase("OPM"))
                    || (NmsUtil.isNetFlow && product.equalsIgnoreCase("NFA"))
                    || (NmsUtil.isFWA && product.equalsIgnoreCase("FWA"))
                    || (NmsUtil.isNCM && product.equalsIgnoreCase("NCM"))
                    || (NmsUtil.isOpUtils && product.equalsIgnoreCase("OPUTILS"))
                    || (NmsUtil.isOPMPLUS && product.equalsIgnoreCase("OPMPLUS"))) {
                productcheck = true;
            }
            // Characters 0, 1 and 2 of context are single-digit flags read as essen, central and
            // probe. For example, "101" gives essen=1, central=0 and probe=1. A context shorter
            // than three characters, or one holding a non-digit, throws; the catch leaves
            // contextcheck false, so the method returns false.
            int essen = Integer.parseInt(context.substring(0, (0 + 1)));
            int central = Integer.parseInt(context.substring(1, (1 + 1)));
            int probe = Integer.parseInt(context.substring(2, (2 + 1)));
            // Server role 1 is checked against the central flag, role 2 against the probe flag and
            // role 0 against the essen flag. Any other role never passes.
            if (((NmsUtil.getServerRole() == 1) && central == 1) || ((NmsUtil.getServerRole() == 2) && (probe == 1))
                    || ((NmsUtil.getServerRole() == 0) && essen == 1)) {
                contextcheck = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return productcheck && contextcheck;
    }

    private boolean getRoleCheck(List tabRoleList, String tabid, PreparedStatement preparedStmt) {
        ResultSet rs = null;
        boolean setRole = false;
        try {
            // preparedStmt must already have its parameters bound.
            rs = getResultSet(preparedStmt);

            while (rs.next()) {
                // Column 2 of every row is compared. contains relies on equals, so tabRoleList
                // must hold Integer values for a match. One matching row is enough to return true.
                int userrole = Integer.valueOf(rs.getInt(2));
                if (tabRoleList.contains(userrole)) {
                    setRole = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        return setRole;
    }

    /**
     * Returns column 1 of the first row. No rows and a failed query both give 0.
     */
    public int execAndReturnCount(PreparedStatement stmt) {
        ResultSet rs = null;
        int count = 0;
        try {
            rs = getInstance().getResultSet(stmt);
            if (rs.next()) {
                count = rs.getInt(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return count;
    }

    private static int getMaxDialInSnapShot() {
        // The default is 15 when the parameter is absent. A non-numeric value throws before toRet
        // is assigned, so 15 is kept.
        int toRet = 15;
        try {
            String maxNo = NmsUtil.getParameter("MAX_NO_DIAL_IN_SNAPSHOT_PAGE");
            toRet = (maxNo == null) ? toRet : Integer.parseInt(maxNo);
        } catch (Exception x) {
            x.printStackTrace();
        }
        return toRet;
    }

    public boolean isUserPresent(String userName, String password, String domainName) throws Exception {
        // The stored password is compared in converted form, so the same conversion must be
        // applied to the input. A count above zero means a match.
        String encrypt_pass = Coding.convertToNewBase(password); // encrypted password
        String query = "select count(*) from UserPasswordTable where USERNAME=?  AND DOMAINNAME=? AND  PASSWORD=?";

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
            stmt.setString(1, userName);
            stmt.setString(2, domainName);
            stmt.setString(3, encrypt_pass);
            rs = getResultSet(stmt);
            if (rs.next()) {
                int count = rs.getInt(1);
                if (count > 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                // An exception thrown while closing replaces any exception already leaving the
                // try.
                throw e;
            }
        }
        return false;
    }

    public ResultSet getResultSet(Object query) throws NmsStorageException, UserTransactionException, SQLException {

        OpManagerLogger.printLog(4,
                "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ Query Execution Starts @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
        long startTime = System.currentTimeMillis();
        NmsUtil.relapi.getConnectionPool();
        // String.valueOf turns the argument into SQL text. A PreparedStatement reaches the other
        // overload only when its static type is PreparedStatement.
        ResultSet rs = ConnectionPool.getInstance().getRestAPIConnection().createStatement()
                .executeQuery(String.valueOf(query));
        OpManagerLogger.printLog(4, "Time Taken for executing the Query [" + query + "] is "
                + (System.currentTimeMillis() - startTime) + " milliseconds");
        OpManagerLogger.printLog(4,
                "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ Query Execution Ends @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
        return rs;
    }

    public ResultSet getResultSet(PreparedStatement query)
            throws NmsStorageException, UserTransactionException, SQLException {

        OpManagerLogger.printLog(4,
                "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ Query Execution Starts @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
        long startTime = System.currentTimeMillis();
        // Runs with the parameters already bound. The caller owns closing the returned ResultSet.
        ResultSet rs = query.executeQuery();
        OpManagerLogger.printLog(4, "Time Taken for executing the Query [" + query + "] is "
                + (System.currentTimeMillis() - startTime) + " milliseconds");
        OpManagerLogger.printLog(4,
                "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ Query Execution Ends @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
        return rs;
    }

    public void closeResultSet(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null filters map throws in the branches that read it; the catch then returns the empty
     * list.
     */
    public List getDeviceTree(String groupBy, Map filters) throws Exception {

        List toRet = new ArrayList();
        Map mapData = new HashMap();
        Map mapFilters = new HashMap();
        Map mapParams = new HashMap();
        try {
            // A null or empty groupBy falls back to vendor. An unrecognised groupBy returns the
            // empty list.
            if (groupBy == null || groupBy.isEmpty() || groupBy.equals("")) {
                groupBy = "vendor";
            }
            if (groupBy.equals("group")) {
                String pageName = (String) filters.get("pageName");
                String groupName = (String) filters.get("groupName");
                if (groupName == null) {
                    // With no groupName, only pageName "groups" or "widget" selects the true
                    // variant of the groups summary.
                    if (pageName != null && (pageName.equals("groups") || pageName.equals("widget"))) {
                        toRet = getDeviceTreeforGroupsSummary(true);
                    } else {
                        toRet = getDeviceTreeforGroupsSummary(false);
                    }
                } else {
                    toRet = getDevicesinTree(groupBy, filters);
                }
            } else if (groupBy.equals("bv")) {
                String bvName = (String) filters.get("bvName");
                if (bvName == null) {
                    toRet = getDevicesTreeParent(groupBy, filters);
                } else {
                    toRet = getDevicesinTree(groupBy, filters);
                }
            } else if (groupBy.equals("virtualType")) {
                toRet = getDeviceTreeforVirtualType(filters);
            } else if (groupBy.equals("virtualHierarchy")) {
                toRet = VirtualizationUtil.getDeviceTreeforVirtualHierarchy(filters);
            } else if (groupBy.equals("category")) {
                String category = (String) filters.get("categoryName");
                String deviceType = (String) filters.get("deviceType");
                // Drill-down: with no category the parent list is returned, with a category but no
                // deviceType the list by type, and with both the devices.
                if (category == null) {
                    toRet = getDevicesTreeParent(groupBy, filters);
                } else if (deviceType == null) {
                    toRet = getDevicesTreeByType(groupBy, filters);
                } else {
                    toRet = getDevicesinTree(groupBy, filters);
                }
            } else if (groupBy.equals("vendor")) {
                String vendor = (String) filters.get("vendor");
                String deviceType = (String) filters.get("deviceType");
                // Same drill-down as category, keyed by vendor.
                if (vendor == null) {
                    toRet = getDevicesTreeParent(groupBy, filters);
                } else if (deviceType == null) {
                    toRet = getDevicesTreeByType(groupBy, filters);
                } else {
                    toRet = getDevicesinTree(groupBy, filters);
                }
            } else if (groupBy.equals("probe")) {
                String probeID = (String) filters.get("probeID");
                if (probeID == null) {
                    toRet = getDevicesTreeParent(groupBy, filters);
                } else {
                    toRet = getDevicesinTree(groupBy, filters);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toRet;
    }
}
