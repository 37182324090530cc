/*
 * Backs the dashboard pages: it builds the session user's menu of dashboard actions, lists the
 * saved dashboards with the two IP SLA overviews placed after the default ones, deletes dashboards
 * and widgets, and stores widget levels sent from the layout editor. Menu and list entries are
 * Properties with a caption and a tgturl, the shape createProp builds. Database failures are
 * printed and swallowed, so callers get an empty or partial list, or a silent no-op, rather than
 * an exception.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class DashboardView {
    /**
     * Class-wide lock, so batches from concurrent savePosition calls on any instance run one after
     * another.
     */
    private static final Object syncObject = new Object();
    /**
     * Returns an empty list unless the session attribute isAuthorized equals "true" ignoring case.
     * Otherwise it holds the add widgets, edit layout and new dashboard entries, plus a delete
     * entry calling the page's confirmDelete script only when isDefault is false.
     */
    public List getActionList(final DashboardDetails dashDetails,final HttpServletRequest request) {
        final List actionList = new ArrayList();
        final HttpSession session = request.getSession();
        final String userId = (String)session.getAttribute("userId");
        final String isAuthorised = (String)session.getAttribute("isAuthorized");
        final String isDemoUser = (String)session.getAttribute("isDemoUser");
        OpManagerUtil.getInstance().getUIProps().getProperty("_dashboard_show_default", "true");
        if (isAuthorised != null && isAuthorised.equalsIgnoreCase("true")) {
            actionList.add(createProp(NmsUtil.GetString("webclient.dashboards.addwidgets"), "/modifyDashboard.do?methodCall=addWidgets&dashboardID=" + dashDetails.getDashboardIDStr()));
            actionList.add(createProp(NmsUtil.GetString("webclient.dashboards.editlayout"), "/modifyDashboard.do?methodCall=editDashboardLayout&dashboardID=" + dashDetails.getDashboardIDStr()));
            actionList.add(createProp(NmsUtil.GetString("webclient.dashboards.newdash"), "/modifyDashboard.do?methodCall=createDashboard"));
            if (!dashDetails.isDefault) {
                actionList.add(createProp(NmsUtil.GetString("webclient.dashboards.delete"), "javascript:confirmDelete()"));
            }
        }
        return actionList;
    }
    
    /**
     * Turns each Dashboard row, ordered by DASHBOARDNAME, into an entry that opens
     * showCustomDashboard for its DASHBOARDID, then lets addIpslaDashboards insert the IP SLA
     * entries. An exception part way through returns the entries built so far.
     */
    public List getAllDashboardList() {
        final List dashboardList = new ArrayList();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("Dashboard"));
            sq.addSelectColumn(new Column("Dashboard", "*"));
            sq.addSortColumn(new SortColumn(new Column("Dashboard", "DASHBOARDNAME"), true));
            final DataObject dashboardNamesDO = DataAccess.get(sq);
            int i = 0;
            final Iterator it = dashboardNamesDO.getRows("Dashboard");
            while (it.hasNext()) {
                final Properties tempProp = new Properties();
                final Row tempRow;
                tempProp.put("caption", (tempRow = (Row) it.next()).get("DASHBOARDNAME").toString());
                tempProp.put("tgturl", "/customDashboard.do?selectedTab=Home&methodCall=showCustomDashboard&dashboardID=" + tempRow.get("DASHBOARDID").toString());
                dashboardList.add(tempProp);
                ++i;
            }
            this.addIpslaDashboards(dashboardList);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return dashboardList;
    }
    
    /**
     * With 3 rows in DefaultDashboards, VoIP goes to index 3 and WAN RTT to index 4, and later
     * entries shift down. List.add throws if the index is beyond the list size. When the count
     * lookup failed (-1), both are appended at the end. The list passed in is changed and
     * returned.
     */
    public List addIpslaDashboards(final List dashboardList) {
        final int defaultListSize = this.getDefaultDashboardsCount();
        final Properties voipProp = new Properties();
        voipProp.put("caption", NmsUtil.GetString("ipsla.VoIPOverview"));
        voipProp.put("tgturl", "/overview.do?operation=showVoipDashboard_ajax&selectedTab=Maps&requestType=AJAX&dashboardView=yes");
        final Properties wanProp = new Properties();
        wanProp.put("caption", NmsUtil.GetString("ipsla.WANRTTOverview"));
        wanProp.put("tgturl", "/overview.do?selectedTab=Maps&requestType=AJAX&period=16&operation=RttDashboard&dashboardView=yes");
        if (defaultListSize != -1) {
            dashboardList.add(defaultListSize, voipProp);
            dashboardList.add(defaultListSize + 1, wanProp);
        }
        else {
            dashboardList.add(voipProp);
            dashboardList.add(wanProp);
        }
        return dashboardList;
    }
    
    /**
     * Returns -1 when the query fails, which addIpslaDashboards treats as append at the end.
     */
    private int getDefaultDashboardsCount() {
        int defaultListSize = -1;
        try {
            final SelectQuery sq = new SelectQueryImpl(new Table("DefaultDashboards"));
            sq.addSelectColumn(new Column("DefaultDashboards", "*"));
            final DataObject dashboardNamesDO = DataAccess.get(sq);
            defaultListSize = dashboardNamesDO.size("DefaultDashboards");
        }
        catch (Exception e) {
            System.out.println("Error:exception while adding ipsla dashboards to dashboard list");
            e.printStackTrace();
        }
        return defaultListSize;
    }
    
    private Properties createProp(final String caption, final String tgturl) {
        final Properties tempProp = new Properties();
        tempProp.setProperty("caption", caption);
        tempProp.setProperty("tgturl", tgturl);
        return tempProp;
    }
    
    /**
     * Failures are only printed, so the caller cannot tell them from success.
     */
    public void deleteDashboard(final Long dashboardID) {
        try {
            final Criteria cr = new Criteria(new Column("Dashboard", "DASHBOARDID"), dashboardID, QueryConstants.EQUAL);
            DataAccess.delete(cr);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void deleteWidget(final Long WidgetID) {
        try {
            final Criteria cr = new Criteria(new Column("ReportWidgetID", "ID"), WidgetID, QueryConstants.EQUAL);
            DataAccess.delete(cr);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * positionStr is a comma list of associationID_level pairs, for example "12_0,15_2". All of
     * the dashboard's levels are read in one query, each pair is checked in memory, and only
     * changed levels are queued.
     */
    public void savePosition(final Long dashboardID, final String positionStr) {
        Statement stmt = null;
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("WidgetAssociation"));
            sq.addSelectColumn(new Column("WidgetAssociation", "*"));
            sq.addSelectColumn(new Column("WidgetLevel", "*"));
            // The left join keeps associations without a WidgetLevel row; the loop finds no level
            // for them and queues nothing, so only existing rows are updated.
            sq.addJoin(new Join("WidgetAssociation", "WidgetLevel", new String[] { "ASSOCIATIONID" }, new String[] { "ASSOCIATIONID" }, Join.LEFT_JOIN));
            sq.setCriteria(new Criteria(new Column("WidgetAssociation", "DASHBOARDID"), dashboardID, QueryConstants.EQUAL));
            final DataObject levelDO = DataAccess.get(sq);
            final String[] posArray = positionStr.split(",");
            final List updateQueryList = new ArrayList();
            Iterator tempIt = null;
            for (int i = 0; i < posArray.length; ++i) {
                final String[] temp = posArray[i].split("_");
                // For "12_0" an update is queued only if association 12 has a level row whose
                // LEVEL text is not "0". A pair without an underscore or with a non-numeric ID
                // throws, and the catch below is reached before any update has run.
                if ((tempIt = levelDO.getRows("WidgetLevel", new Criteria(new Column("WidgetLevel", "ASSOCIATIONID"), Long.valueOf(temp[0]), QueryConstants.EQUAL))).hasNext() && !temp[1].equals(((Row) tempIt.next()).get("LEVEL").toString())) {
                    // values are parsed as numbers so nothing else ends up in the SQL text
                    updateQueryList.add("update WidgetLevel set LEVEL=" + Long.valueOf(temp[1]) + " where ASSOCIATIONID=" + Long.valueOf(temp[0]));
                }
            }
            // An unchanged layout makes no database call.
            if (!updateQueryList.isEmpty()) {
                synchronized (DashboardView.syncObject) {
                    stmt = ConnectionPool.getInstance().getConnection().createStatement();
                    final Iterator it = updateQueryList.iterator();
                    while (it.hasNext()) {
                        stmt.addBatch(it.next().toString());
                    }
                    // If executeBatch throws, the exception is only printed; the statement is
                    // closed in the finally block.
                    stmt.executeBatch();
                    stmt.clearBatch();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Runs whether or not the batch ran; stmt is still null when nothing was queued.
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(null, stmt);
        }
    }
}
