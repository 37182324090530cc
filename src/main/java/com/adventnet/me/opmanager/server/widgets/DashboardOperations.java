/*
 * Creates, reads and edits dashboards kept in persistence tables, and attaches widgets to them.
 * createDashboard puts the Dashboard row, any DashboardColumns rows and the user and role mapping
 * rows in one data object and adds them together. It then passes the generated id to
 * associateWidgets, which copies each widget's default report rows under a new association id;
 * addWidgetLevel then pushes existing widgets down and places the new ones first. After creating,
 * associating or renaming, the cache in UserApiUtil is updated. A static block fills the shared
 * preview-image map once, when the class loads, and getPreviewImage reads it.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.api.UserApiUtil;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class DashboardOperations {

    /**
     * Maps a WIDGETID, as a string, to that widget's IMAGELOCATION value; it is filled only by the
     * static block below.
     */
    public static HashMap widgetImageMap = new HashMap();
    
    /**
     * Negative ids; the shortest createDashboard overload passes ALLUSER_DASHBOARD as the creating
     * user id.
     */
    public final static long ALLUSER_DASHBOARD = -1;
    public final static long ADMINISTRATOR_DASHBOARD = -2;
    public final static long OPERATOR_DASHBOARD = -3;
    public final static long GUEST_DASHBOARD = -4;
    /**
     * Has the same value, -2, as ADMINISTRATOR_DASHBOARD.
     */
    public static final long PPM_OLD_DASHBOARD_OWNER = -2;

    static {
        // If the read fails, the trace is printed and the map keeps whatever was put before the
        // failure, possibly nothing.
        try {
            DataObject widgetImageDO = DataAccess.get("Widget", (Criteria) null);
            for (Iterator it = widgetImageDO.getRows("Widget"); it.hasNext();) {
                Row tempRow = (Row) it.next();
                widgetImageMap.put(tempRow.get("WIDGETID").toString(), tempRow.get("IMAGELOCATION"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses an empty tabFrom, so the product name comes only from the NmsUtil flags, and
     * ALLUSER_DASHBOARD as creator, with no extra users or roles.
     */
    public long createDashboard(String dName, String dDesc, int noOfColumns, int colWidths[], Long[] widgetIDArray) throws Exception {
        return createDashboard(dName, dDesc, noOfColumns, colWidths, widgetIDArray, "", ALLUSER_DASHBOARD);
    }

    public long createDashboard(String dName, String dDesc, int noOfColumns, int colWidths[], Long[] widgetIDArray, String tabFrom, long userID) throws Exception {
        return createDashboard(dName, dDesc, noOfColumns, colWidths, widgetIDArray, tabFrom, userID, null, null);
    }

    /**
     * Null user or role sets become empty sets. A non-null user set passed in is changed, because
     * the creator id is added to it; being a set, it holds that id only once.
     */
    public long createDashboard(String dName, String dDesc, int noOfColumns, int colWidths[], Long[] widgetIDArray, String tabFrom, long loggedInUserID,Set<Long> associateUserIDList,Set<Long> associatedRoleIDList) throws Exception {

        if (associateUserIDList == null) {
            associateUserIDList = new HashSet<Long>();
        }
        if (associatedRoleIDList == null) {
            associatedRoleIDList = new HashSet<Long>();
        }

        DataObject dashboardDO = new WritableDataObject();

        //Creating row data for Dashboard table
        Row dashboardRow = new Row("Dashboard");
        dashboardRow.set("DASHBOARDNAME", dName);
        dashboardRow.set("DESCRIPTION", dDesc == null ? "" : dDesc);
        // Picks the first match in the order NFA, FWA, NCM, OPUTILS, else OPM, where a match is
        // the global NmsUtil flag or tabFrom equal ignoring case. Example: tabFrom "ncm" with no
        // flags set gives "NCM", but with isNetFlow set the result is "NFA" whatever tabFrom is.
        String prdName = !NmsUtil.isNetFlow && !"NFA".equalsIgnoreCase(tabFrom) ? (!NmsUtil.isFWA && !"FWA".equalsIgnoreCase(tabFrom) ? (!NmsUtil.isNCM && !"NCM".equalsIgnoreCase(tabFrom) ? (!NmsUtil.isOpUtils && !"OPUTILS".equalsIgnoreCase(tabFrom) ? "OPM" : "OPUTILS") : "NCM") : "FWA") : "NFA";
        dashboardRow.set("PRODUCT_NAME", prdName);
        dashboardRow.set("CREATEDBY", loggedInUserID);
        dashboardDO.addRow(dashboardRow);
        //dashboardID was generated at this point

        //Creating row data for DashboardColumns table
        if (noOfColumns > 1) {
            // Only layouts of two or more columns get rows, numbered from 1, and colWidths needs
            // at least noOfColumns entries. Example: 3 columns with widths {30,40,30} gives
            // COLUMNID 1, 2 and 3.
            for (int i = 0; i < noOfColumns; i++) {
                Row dashboardColumnsRow = new Row("DashboardColumns");
                dashboardColumnsRow.set("DASHBOARDID", dashboardRow.get("DASHBOARDID"));
                dashboardColumnsRow.set("COLUMNID", new Integer(i + 1));
                dashboardColumnsRow.set("COLUMNWIDTH", new Integer(colWidths[i]));
                dashboardDO.addRow(dashboardColumnsRow);
            }
        }

        // the creating user is always associated with the dashboard
        associateUserIDList.add(loggedInUserID);
        // The mapping rows go into the same data object, so they are stored in the same add as the
        // dashboard.
        associateUser(dashboardDO,associateUserIDList,associatedRoleIDList);
        
        // The returned object carries the stored values, so the id is read from it rather than
        // from the row built above.
        dashboardDO = DataAccess.add(dashboardDO);
        long dashboardID = (Long) dashboardDO.getRow("Dashboard").get("DASHBOARDID");
        // Runs only after the dashboard is stored, because addWidgetLevel queries the Dashboard
        // row by this id.
        associateWidgets(dashboardID, widgetIDArray);
        // Gets the sets after the creator has been added to the user set.
        UserApiUtil.getInstance().updateCacheForDashboardCreation(dashboardID,dName,loggedInUserID,widgetIDArray, associateUserIDList, associatedRoleIDList);
        return dashboardID;
    }

    /**
     * Left joins keep a dashboard that has no column rows or no default entry.
     */
    public Properties getDashboardParams(long dashboardID) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("Dashboard"));
        sq.addSelectColumn(new Column("Dashboard", "*"));
        sq.addSelectColumn(new Column("DashboardColumns", "*"));
        sq.addSelectColumn(new Column("DefaultDashboards", "*"));
        sq.addJoin(new Join("Dashboard", "DashboardColumns", new String[]{"DASHBOARDID"}, new String[]{"DASHBOARDID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("Dashboard", "DefaultDashboards", new String[]{"DASHBOARDID"}, new String[]{"DASHBOARDID"}, Join.LEFT_JOIN));
        sq.setCriteria(new Criteria(new Column("Dashboard", "DASHBOARDID"), new Long(dashboardID), QueryConstants.EQUAL));

        DataObject dashboardDetailsDO = DataAccess.get(sq);
        Properties dashboardProps = new Properties();
        Row tempRow = dashboardDetailsDO.getRow("Dashboard");
        dashboardProps.setProperty("dashboardName", (String) tempRow.get("DASHBOARDNAME"));
        dashboardProps.setProperty("dashboardDescription", (String) tempRow.get("DESCRIPTION"));

        // Four slots, one per COLUMNID 1 to 4; a column row is placed at index COLUMNID minus 1.
        int colWidths[] = {0, 0, 0, 0};
        for (Iterator it = dashboardDetailsDO.getRows("DashboardColumns"); it.hasNext();) {
            tempRow = (Row) it.next();
            colWidths[((Integer) tempRow.get("COLUMNID")).intValue() - 1] = ((Integer) tempRow.get("COLUMNWIDTH")).intValue();
        }

        // A single-column dashboard has no column rows, so zero rows is reported as 1 column with
        // all widths 0.
        dashboardProps.setProperty("numberOfColumns", Integer.toString(Math.max(1, dashboardDetailsDO.size("DashboardColumns"))));
        dashboardProps.setProperty("columnWidth1", Integer.toString(colWidths[0]));
        dashboardProps.setProperty("columnWidth2", Integer.toString(colWidths[1]));
        dashboardProps.setProperty("columnWidth3", Integer.toString(colWidths[2]));
        dashboardProps.setProperty("columnWidth4", Integer.toString(colWidths[3]));
        // Set only when a DefaultDashboards row was joined; otherwise the property is left out,
        // not set to "false".
        if (dashboardDetailsDO.containsTable("DefaultDashboards")) {
            dashboardProps.setProperty("isDefault", "true");
        }
        return dashboardProps;
    }

    public void editDashboardLayout(Long dashboardID, String dName, String dDesc, int noOfColumns, int colWidths[]) throws Exception {

        SelectQuery sq = new SelectQueryImpl(new Table("Dashboard"));
        sq.addSelectColumn(new Column("Dashboard", "*"));
        sq.addSelectColumn(new Column("DashboardColumns", "*"));
        sq.addJoin(new Join("Dashboard", "DashboardColumns", new String[]{"DASHBOARDID"}, new String[]{"DASHBOARDID"}, Join.LEFT_JOIN));
        sq.setCriteria(new Criteria(new Column("Dashboard", "DASHBOARDID"), dashboardID, QueryConstants.EQUAL));

        DataObject dashboardDO = DataAccess.get(sq);

        // Reads the current name first so a rename can be detected after the update.
        Row dashboardRow = dashboardDO.getFirstRow("Dashboard");
        String oldDashboardName = (String)dashboardRow.get("DASHBOARDNAME");
        dashboardRow.set("DASHBOARDNAME", dName);
        dashboardRow.set("DESCRIPTION", dDesc);
        // Writes back the stored product name, so an edit never changes PRODUCT_NAME.
        dashboardRow.set("PRODUCT_NAME", dashboardDO.getFirstValue("Dashboard","PRODUCT_NAME"));
        dashboardDO.updateRow(dashboardRow);
        // Old column rows are always removed; new ones are added only for multi-column layouts,
        // so a single-column layout keeps no column rows.
        dashboardDO.deleteRows("DashboardColumns", dashboardRow);
        if (noOfColumns > 1) {
            for (int i = 0; i < noOfColumns; i++) {
                Row dashboardColumnsRow = new Row("DashboardColumns");
                // Uses the given id directly, since the dashboard already exists.
                dashboardColumnsRow.set("DASHBOARDID", dashboardID);
                dashboardColumnsRow.set("COLUMNID", new Integer(i + 1));
                dashboardColumnsRow.set("COLUMNWIDTH", new Integer(colWidths[i]));
                dashboardDO.addRow(dashboardColumnsRow);
            }
        }
        // One update applies the changed Dashboard row, the deleted column rows and the new ones.
        DataAccess.update(dashboardDO);
        // oldDashboardName is dereferenced, so the stored name must not be null; the cache changes
        // only when the name really changed.
        if (!oldDashboardName.equals(dName)) {
          UserApiUtil.getInstance().updateDashboardNameCache(dName, oldDashboardName, dashboardID);
        }
    }

    /**
     * For each entry of widgetIDArray a new ReportWidgetID row supplies a generated ID. It becomes
     * the ASSOCIATIONID and the REPORTID of every default row copied from the widget. A duplicate
     * id in the array therefore gets its own association.
     */
    public Long[] associateWidgets(long dashboardID, Long[] widgetIDArray) throws Exception {

        DataObject widgetParamsDO = getWidgetDO(widgetIDArray);
        DataObject associationDO = new WritableDataObject();
        Row widgetRow = null, tempRow;
        Long widgetID = null;
        // When this login id is set, default business-view rows are not copied, and interface
        // widgets get a default logical group instead.
        Long intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
        List interfacewidgetsList = Arrays.asList(WidgetUtil.interfaceWidgetsArray);
        for (int i = 0; i < widgetIDArray.length; i++) {
            // Takes the Widget row of this id from the joined result; each requested id is
            // expected to be present there.
            widgetRow = (Row) widgetParamsDO.getRows("Widget", new Criteria(new Column("Widget", "WIDGETID"), widgetIDArray[i], QueryConstants.EQUAL)).next();
            Row reportWidgetIDRow = new Row("ReportWidgetID");
            associationDO.addRow(reportWidgetIDRow);

            Row widgetAssociationRow = new Row("WidgetAssociation");
            widgetAssociationRow.set("ASSOCIATIONID", reportWidgetIDRow.get("ID"));
            widgetAssociationRow.set("DASHBOARDID", new Long(dashboardID));
            widgetAssociationRow.set("WIDGETID", (widgetID = (Long) widgetRow.get("WIDGETID")));
            String widgetName;
            widgetAssociationRow.set("NAME", (widgetName = (String) widgetRow.get("WIDGETNAME")));
            widgetAssociationRow.set("DESCRIPTION", widgetRow.get("WIDGETDESCRIPTION"));
            associationDO.addRow(widgetAssociationRow);

            // The data source adds its own rows to associationDO, so they are stored in the same
            // add as the rows built here.
            WidgetUtil.getDataSource(widgetID).associateWidget(reportWidgetIDRow.get("ID"), widgetID, associationDO);
            // Finds the ReportDefaultCategory row joined to this widget in widgetParamsDO, or null
            // if there is none.
            tempRow = widgetParamsDO.getRow("ReportDefaultCategory", widgetRow);
            if (tempRow != null) {
                Row categoryRow = new Row("ReportDefaultCategory");
                categoryRow.set("REPORTID", reportWidgetIDRow.get("ID"));
                categoryRow.set("CATEGORYID", tempRow.get("CATEGORYID"));
                associationDO.addRow(categoryRow);
            }

            tempRow = widgetParamsDO.getRow("ReportDefaultBV", widgetRow);
            // Business-view defaults are copied only when no interface-group login id is present.
            if (tempRow != null && intfGrpLoginID == null) {
                Row bvRow = new Row("ReportDefaultBV");
                bvRow.set("REPORTID", reportWidgetIDRow.get("ID"));
                bvRow.set("MOID", tempRow.get("MOID"));
                bvRow.set("BVNAME", tempRow.get("BVNAME"));
                associationDO.addRow(bvRow);
            }

            tempRow = widgetParamsDO.getRow("ReportDefaultRange", widgetRow);
            if (tempRow != null) {
                Row rangeRow = new Row("ReportDefaultRange");
                rangeRow.set("REPORTID", reportWidgetIDRow.get("ID"));
                rangeRow.set("RANGETYPE", tempRow.get("RANGETYPE"));
                rangeRow.set("RANGEVALUE", tempRow.get("RANGEVALUE"));
                associationDO.addRow(rangeRow);
            }

            tempRow = widgetParamsDO.getRow("ReportDefaultTimePeriod", widgetRow);
            if (tempRow != null) {
                Row rangeRow = new Row("ReportDefaultTimePeriod");
                rangeRow.set("REPORTID", reportWidgetIDRow.get("ID"));
                rangeRow.set("TIMEPERIOD", tempRow.get("TIMEPERIOD"));
                rangeRow.set("TIMEWINDOW", tempRow.get("TIMEWINDOW"));
                associationDO.addRow(rangeRow);
            }

            tempRow = widgetParamsDO.getRow("ReportAdditionalCriteria", widgetRow);
            if (tempRow != null) {
                Row criteriaRow = new Row("ReportAdditionalCriteria");
                criteriaRow.set("REPORTID", reportWidgetIDRow.get("ID"));
                criteriaRow.set("CRITERIABLOCK", tempRow.get("CRITERIABLOCK"));
                associationDO.addRow(criteriaRow);
            }

            Row dataSourceRow = widgetParamsDO.getRow("widgetDataSource", widgetRow);
            if (dataSourceRow != null) {
                String dataSourceName = dataSourceRow.get("DATASOURCENAME").toString();
                // Extra key/value report parameters are copied only for the ReportBuilder data
                // source, compared ignoring case.
                if (dataSourceName != null && "ReportBuilder".equalsIgnoreCase(dataSourceName)) {
                    Iterator itr = widgetParamsDO.getRows("AddnlReportParams", widgetRow);
                    while (itr.hasNext()) {
                        Row keyValueRow = (Row) itr.next();
                        Row graphTyperow = new Row("AddnlReportParams");
                        graphTyperow.set("ID", reportWidgetIDRow.get("ID"));
                        graphTyperow.set("KEYCOLUMN", keyValueRow.get("KEYCOLUMN").toString());
                        graphTyperow.set("VALUECOLUMN", keyValueRow.get("VALUECOLUMN").toString());
                        associationDO.addRow(graphTyperow);
                    }
                }
            }
            // With an interface-group login, a widget whose name is in
            // WidgetUtil.interfaceWidgetsArray gets the first group that login may use as its
            // default; an empty list adds nothing.
            if (intfGrpLoginID != null && interfacewidgetsList.contains(widgetName)) {
                List authorizedIntfGrps = GroupUserUtil.getInstance().getAuthorisedGroupIDs(intfGrpLoginID, "interface");
                if (!authorizedIntfGrps.isEmpty()) {
                    Long groupID = (Long) authorizedIntfGrps.get(0);
                    Row criteriaRow = new Row("ReportDefaultLogicalGroup");
                    criteriaRow.set("REPORTID", reportWidgetIDRow.get("ID"));
                    criteriaRow.set("LOGICALGROUPID", groupID);
                    associationDO.addRow(criteriaRow);
                }
            }
        }
        // One add stores every association, copied default and data-source row built in the loop.
        DataObject rsltDO = DataAccess.add(associationDO);
        List widgetAssocList = new ArrayList();
        // The association ids are read from the stored result, and this order sets the new
        // widgets' levels in addWidgetLevel.
        for (Iterator itr = rsltDO.getRows("WidgetAssociation"); itr.hasNext();) {
            widgetAssocList.add((Long) ((Row) itr.next()).get("ASSOCIATIONID"));
        }
        Long[] widgetAssocIDArray = (Long[]) widgetAssocList.toArray(new Long[0]);
        addWidgetLevel(dashboardID, widgetAssocIDArray);
        // Passes null as the third argument.
        UserApiUtil.getInstance().updateCacheForWidgetAssociation(dashboardID, widgetAssocIDArray,null);
        return widgetAssocIDArray;
    }

    private void addWidgetLevel(long dashboardID, Long[] widgetAssocIDArray) throws Exception {
        // The new associations are already stored but have no WidgetLevel rows yet, so only older
        // widgets are shifted.
        SelectQuery sq = new SelectQueryImpl(new Table("Dashboard"));
        sq.addSelectColumn(new Column("Dashboard", "*"));
        sq.addSelectColumn(new Column("DashboardColumns", "*"));
        sq.addSelectColumn(new Column("WidgetAssociation", "*"));
        sq.addSelectColumn(new Column("WidgetLevel", "*"));
        sq.addJoin(new Join("Dashboard", "DashboardColumns", new String[]{"DASHBOARDID"}, new String[]{"DASHBOARDID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("Dashboard", "WidgetAssociation", new String[]{"DASHBOARDID"}, new String[]{"DASHBOARDID"}, Join.LEFT_JOIN));
        // WidgetLevel rows are joined through the WidgetAssociation ids of this dashboard.
        sq.addJoin(new Join("Dashboard", "WidgetLevel", new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), new Column("WidgetLevel", "ASSOCIATIONID"), QueryConstants.EQUAL), Join.LEFT_JOIN));
        sq.setCriteria(new Criteria(new Column("Dashboard", "DASHBOARDID"), new Long(dashboardID), QueryConstants.EQUAL));

        DataObject widgetLevelDO = DataAccess.get(sq);


        // No column rows means a single column, as in getDashboardParams.
        int noOfColumns = Math.max(1, widgetLevelDO.size("DashboardColumns"));
        // Rounds up the number of layout rows the new widgets fill. Example: 5 new widgets in 2
        // columns gives 5/2 = 2 plus 1 for the remainder, so 3 rows.
        int noOfRowsToDown = widgetAssocIDArray.length / noOfColumns + (widgetAssocIDArray.length % noOfColumns != 0 ? 1 : 0);

        // Shifting the levels of the existing widgets down to make room for the new ones
        for (Iterator itr = widgetLevelDO.getRows("WidgetLevel"); itr.hasNext();) {
            Row toUpdate = (Row) itr.next();
            // Moves each old widget by rows times columns; in the example above 3 × 2 = 6, so an
            // old level 0 becomes 6.
            toUpdate.set("LEVEL", new Integer(((Integer) toUpdate.get("LEVEL")).intValue() + noOfRowsToDown * noOfColumns));
            widgetLevelDO.updateRow(toUpdate);
        }

        // Adding the widget level for the new widgets
        for (int i = 0; i < widgetAssocIDArray.length; i++) {
            Row widgetLevelRow = new Row("WidgetLevel");
            widgetLevelRow.set("ASSOCIATIONID", widgetAssocIDArray[i]);
            // New widgets take levels 0 to length minus 1 in array order. In the example, levels 0
            // to 4 are used and level 5 stays free.
            widgetLevelRow.set("LEVEL", new Integer(i));
            widgetLevelDO.addRow(widgetLevelRow);
        }
        DataAccess.update(widgetLevelDO);
    }

    /**
     * Left joins keep widgets with no default rows; each optional table gives at most the rows
     * linked by WIDGETID, and WidgetDataSource the row of the widget's DATASOURCEID.
     */
    private DataObject getWidgetDO(Long[] widgetIDArray) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("Widget"));
        sq.addSelectColumn(new Column("Widget", "*"));
        sq.addSelectColumn(new Column("ReportDefaultCategory", "*"));
        sq.addSelectColumn(new Column("ReportDefaultBV", "*"));
        sq.addSelectColumn(new Column("ReportDefaultTimePeriod", "*"));
        sq.addSelectColumn(new Column("ReportDefaultRange", "*"));
        sq.addSelectColumn(new Column("ReportAdditionalCriteria", "*"));
        sq.addSelectColumn(new Column("AddnlReportParams", "*"));
        sq.addSelectColumn(new Column("WidgetDataSource", "*"));
        sq.addJoin(new Join("Widget", "ReportDefaultCategory", new String[]{"WIDGETID"}, new String[]{"REPORTID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("Widget", "ReportDefaultBV", new String[]{"WIDGETID"}, new String[]{"REPORTID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("Widget", "ReportDefaultRange", new String[]{"WIDGETID"}, new String[]{"REPORTID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("Widget", "ReportDefaultTimePeriod", new String[]{"WIDGETID"}, new String[]{"REPORTID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("Widget", "ReportAdditionalCriteria", new String[]{"WIDGETID"}, new String[]{"REPORTID"}, Join.LEFT_JOIN));
        // AddnlReportParams links to the widget by its ID column, not by REPORTID.
        sq.addJoin(new Join("Widget", "AddnlReportParams", new String[]{"WIDGETID"}, new String[]{"ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("Widget", "WidgetDataSource", new String[]{"DATASOURCEID"}, new String[]{"DATASOURCEID"}, Join.LEFT_JOIN));
        // An IN match over the array returns one Widget row per distinct id, even if an id is
        // repeated.
        sq.setCriteria(new Criteria(new Column("Widget", "WIDGETID"), widgetIDArray, QueryConstants.IN));
        return DataAccess.get(sq);
    }

    public String getPreviewImage(String widgetID) {
        // Looks up the map filled at class load; an id with no entry makes the toString call throw
        // NullPointerException.
        return widgetImageMap.get(widgetID).toString();
    }
    
	// To check dashboard name is exist or not.
	public boolean checkNameAvailability(String dashboardName) throws DataAccessException {
	
		// Loads every dashboard and compares names in memory, not by query criteria.
		SelectQuery sq = new SelectQueryImpl(new Table("Dashboard"));
		sq.addSelectColumn(new Column("Dashboard", "*"));

		DataObject dashboardDO = DataAccess.get(sq);
		for (Iterator it = dashboardDO.getRows("Dashboard"); it.hasNext();) {

			Row dashRow = (Row) it.next();
			String dashName = dashRow.get("DASHBOARDNAME").toString();
			// A name is taken if it matches, ignoring case, either the stored name or the value
			// NmsUtil.GetString returns for that name; any match returns false at once.
			if (dashName.equalsIgnoreCase(dashboardName) || NmsUtil.GetString(dashName).equalsIgnoreCase(dashboardName)) {
				return false;
			}
		}
		return true;
	}
	
	private void associateUser(DataObject dashboardDO,Set<Long> associateUserIDList, Set<Long> associatedRoleIDList) throws DataAccessException {
		
	        // Uses the id already set on the unsaved Dashboard row, so the mapping rows refer to
	        // the same dashboard.
	        Object dashboardId = dashboardDO.getRow("Dashboard").get("DASHBOARDID");
	        Row usrDashMap;
	        for(Long userID : associateUserIDList){
	        	usrDashMap = new Row("DashboardUserMapping");
	       	 	usrDashMap.set("DASHBOARD_ID", dashboardId);
	       	 	usrDashMap.set("USER_ID", userID);
	       	 	// Rows are only added to the given data object; the caller stores them.
	       	 	dashboardDO.addRow(usrDashMap);
	        }
	        
	        for(Long roleId : associatedRoleIDList){
	        	usrDashMap = new Row("DashboardRoleMapping");
	        	usrDashMap.set("DASHBOARD_ID", dashboardId);
	        	usrDashMap.set("ROLE_ID", roleId);
	        	dashboardDO.addRow(usrDashMap);
	        }
	        
 	}

	
	/**
	 * Returns true when the name is taken, the opposite sense of checkNameAvailability, and
	 * matches the name exactly instead of ignoring case.
	 */
	public boolean isDashBoardNameExist(String dashboardName) {
	    
	    try {
	      SelectQuery sq = new SelectQueryImpl(new Table("Dashboard"));
              sq.addSelectColumn(Column.getColumn("Dashboard", "*"));
              sq.setCriteria(new Criteria(new Column("Dashboard","DASHBOARDNAME"), dashboardName, QueryConstants.EQUAL));
              DataObject dashboardDO = DataAccess.get(sq);
              return !dashboardDO.isEmpty();
        } catch (DataAccessException e) {
            // A data access error is printed and reported as false, the same result as a name that
            // does not exist.
            e.printStackTrace();
        }
	    return false;
	}
}
