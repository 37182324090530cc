/*
 * Reads and writes dashboard widget settings stored in persistence tables keyed by widget
 * association ID. A WidgetAssociation row links a Widget definition to one placement, and side
 * tables such as ReportDefaultBV, ReportDefaultCategory, ReportDefaultRange,
 * ReportDefaultTimePeriod, ReportDefaultLogicalGroup, PROBEWIDGETS and AddnlReportParams hold that
 * placement's choices. For editing, one DataObject is loaded with getWidgetSQ and the
 * set...InRequest methods copy its rows into an EditWidgetResponse. On save, the set...InDO
 * methods copy request parameters back into that DataObject: they update a row, add one, or delete
 * it when the value is zero or empty. Those methods change the DataObject only in memory, so the
 * caller must write it back. Other helpers build choice lists for edit forms, check whether a
 * user's view reaches a widget's device or monitor, create widgets, copy report-builder monitor
 * rows, and issue embed auth keys kept both in WidgetAuthKey and in the embed widget cache.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.itom.framework.dashboard.embed.EmbedCacheUtil;
import com.adventnet.me.itom.framework.dashboard.embed.EmbedWidgetCache;
import com.adventnet.me.opmanager.exchange.ConfigureExchangeMonitors;
import com.adventnet.me.opmanager.mssql.MSSQLMonitoringUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.UserApiUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.reports.DataSourceHandler;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.me.opmanager.server.service.NTServicesDBUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.BusinessViewUtil;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.MSPUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.server.util.DBQueryUtil;
import com.me.opmanager.itomee.OpmeeHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * @doc   This is the util class which will give widget datasource details to caller
 */
public class WidgetUtil
{
    /**
     * threshTypeDisp and threshTypeVal are parallel arrays: index 0 pairs the localized "over"
     * label with "1", and index 1 pairs "below" with "2". The labels are resolved through
     * NmsUtil.GetString once, when the class loads.
     */
    public static final String[] threshTypeDisp = new String[] { NmsUtil.GetString("webclient.common.widgets.over"), NmsUtil.GetString("webclient.common.widgets.below")};
    public static final String[] threshTypeVal = new String[] {"1","2"};
    /**
     * English labels in the same order as timeList, index for index; for example "Last 24 hours"
     * at index 5 matches "twfourhours". setTimeRangeInRequest uses each label as a key into
     * getTimeListValues to find its resource key, so a label added here needs a matching entry
     * there as well as a code at the same index in timeList.
     */
    public static String[] timeListValue = {"Last 1 hour", "Last 2 hours", "Last 4 hours", "Last 6 hours", "Last 12 hours", "Last 24 hours", "Today", "Yesterday", "This week", "Last week", "This month", "Last 7 days", "Last 30 days", "Last month"};
    /**
     * Localized labels for the eight short periods, in the same order as timeListForVMManagerPlus.
     * They are fixed when the class loads rather than looked up per request.
     */
    public static String[] timeListValueForVMManagerPlus = {NmsUtil.GetString("webclient.reports.timeframe.last1hr"), NmsUtil.GetString("webclient.reports.timeframe.last2hrs"), NmsUtil.GetString("webclient.reports.timeframe.last4hrs"), 
            NmsUtil.GetString("webclient.reports.timeframe.last6hrs"), NmsUtil.GetString("webclient.reports.timeframe.last12hrs"), NmsUtil.GetString("webclient.reports.timeframe.last24hrs"), NmsUtil.GetString("webclient.reports.topN.today"), 
            NmsUtil.GetString("webclient.reports.topN.yesterday")};
    /**
     * Period codes sent to the edit form as timeLists. They are parallel to timeListValue, and
     * "twfourhours" is the default that setTimeRangeInRequest reports when a widget has no stored
     * period.
     */
    public static String[] timeList = {"onehour", "twohours", "fourhours", "sixhours", "twelvehours", "twfourhours", "Today", "Yesterday", "thisweek", "lastweek", "thismonth", "Last_7_Days", "Last_30_Days", "Last_Month"};
    /**
     * Widget definition names (resource keys) that setLogicalGroupInRequest treats as interface
     * widgets, for which it offers interface groups instead of device groups. The test is
     * List.contains, so the match is exact and case-sensitive.
     */
    public static String[] interfaceWidgetsArray = { "widget.name.overntraf", "widget.name.topnbw", "widget.name.errdis", "widget.name.overnbw", "widget.name.topntraf", "widget.name.logicalGroupInterfaces",
        "widget.name.topnwanavail", "widget.name.topnwandown", "widget.name.wanavaildist",	"widget.name.wanavgavail", "widget.name.wanleastavail", "widget.name.interfacesdown", "widget.name.currentinterfacesdown" };
    /**
     * The eight codes parallel to timeListValueForVMManagerPlus. setTimeRangeInRequest uses them
     * instead of timeList when both NmsUtil.isVMManagerPlus and NmsUtil.isFreeEdition are true.
     */
    public static String[] timeListForVMManagerPlus = {"onehour", "twohours", "fourhours", "sixhours", "twelvehours", "twfourhours", "Today","Yesterday"};

    public static boolean doSelfCureDashboardChaos = false;

    public static HashMap<String,String> probeList=new HashMap<>();
    public static HashMap<String,String> probeListInterfaces=new HashMap<>();
    /**
     * One shared EmbedCacheUtil instance, taken when the class loads. getWidgetAuthKey uses it to
     * add embed-cache entries for new auth keys and to remove entries for replaced ones.
     */
    private static EmbedCacheUtil embedCacheUtil = EmbedCacheUtil.getInstance();

    /**
     * Returns the WidgetDataSource object for the given Widget Association ID
     * @param widgetAssocID  Widget Association ID
     * @return WidgetDataSource
     * @throws DataAccessException
     */
    public static WidgetDataSource getWidgetDataSource(Long widgetAssocID) throws DataAccessException{
        // WidgetAssociation is left-joined to Widget so the association can be looked up by its
        // own ID. The Widget row's DATASOURCEID is then resolved to a WidgetDataSource by
        // DataSourceHandler. The association and its Widget row must exist, because the row is
        // used without a null check.
        SelectQuery sqi = new SelectQueryImpl(new Table("WidgetAssociation"));
        sqi.addSelectColumn(new Column("WidgetAssociation", "*"));
        sqi.addSelectColumn(new Column("Widget", "*"));
        sqi.addJoin(new Join("WidgetAssociation","Widget",new String[]{"WIDGETID"},new String[] {"WIDGETID"},Join.LEFT_JOIN));
        sqi.setCriteria(new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), widgetAssocID, QueryConstants.EQUAL));
        DataObject widgetParamsDO =  DataAccess.get(sqi);
        Row widgetRow = widgetParamsDO.getRow("Widget");
        WidgetDataSource widgetDataSource = DataSourceHandler.getInstance().getWidgetDataSource(widgetRow.get("DATASOURCEID"));
        return widgetDataSource;
    }
    
    /**
     * Maps each English label in timeListValue to its resource key, building a fresh Properties
     * object on every call. Only setTimeRangeInRequest calls it, to localize the labels. A label
     * missing here makes getProperty return null for that entry.
     */
    private static Properties getTimeListValues(){
    	Properties prop = new Properties();
    	prop.put("Last 1 hour", "webclient.reports.timeframe.last1hr");
    	prop.put("Last 2 hours", "webclient.reports.timeframe.last2hrs");
    	prop.put("Last 4 hours", "webclient.reports.timeframe.last4hrs");
    	prop.put("Last 6 hours", "webclient.reports.timeframe.last6hrs");
    	prop.put("Last 12 hours", "webclient.reports.timeframe.last12hrs");
    	prop.put("Last 24 hours", "webclient.reports.timeframe.last24hrs");
    	prop.put("Today", "webclient.reports.topN.today");
    	prop.put("Yesterday", "webclient.reports.topN.yesterday");
    	prop.put("This week", "webclient.reports.timeframe.thisweek");
    	prop.put("Last week", "webclient.reports.timeframe.lastweek");
    	prop.put("This month", "webclient.reports.timeframe.thismonth");
    	prop.put("Last 7 days", "webclient.reports.topN.last7days");
    	prop.put("Last 30 days", "webclient.reports.topN.last30days");
    	prop.put("Last month", "webclient.reports.timeframe.lastmonth");
    	
		return prop;
    }
    
    /**
     * Returns the Data Source Name for the given Widget Association ID
     * @param widgetAssocID  Widget Association ID
     * @return String
     * @throws DataAccessException
     */    
    public static String getDataSourceName(Long widgetAssocID) throws DataAccessException{
        // Two left joins walk from the association to Widget and then to WidgetDataSource, and the
        // name is read from the WidgetDataSource row. The association, its widget and its data
        // source must all exist for toString to have a value.
        SelectQuery sqi = new SelectQueryImpl(new Table("WidgetAssociation"));
        sqi.addSelectColumn(new Column("WidgetAssociation", "*"));
        sqi.addSelectColumn(new Column("Widget", "*"));
        sqi.addSelectColumn(new Column("WidgetDataSource", "*"));
        sqi.addJoin(new Join("WidgetAssociation","Widget",new String[]{"WIDGETID"},new String[] {"WIDGETID"},Join.LEFT_JOIN));
        sqi.addJoin(new Join("Widget","WidgetDataSource",new String[]{"DATASOURCEID"},new String[] {"DATASOURCEID"},Join.LEFT_JOIN));
        sqi.setCriteria(new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), widgetAssocID, QueryConstants.EQUAL));
        DataObject widgetParamsDO =  DataAccess.get(sqi);
        Row widgetDatrSrcRow = widgetParamsDO.getRow("WidgetDataSource");
        return widgetDatrSrcRow.get("DATASOURCENAME").toString();
    }
    
    /**
     * Returns the Data Source Name for the given Widget ID
     * @param widgetId  Widget ID
     * @return String
     * @throws DataAccessException
     */    
    public static String getWidgetDataSourceName(Long widgetId) throws DataAccessException{
        // Works like getDataSourceName but starts from the Widget table, keyed by WIDGETID rather
        // than by association ID. The ID is passed to the criteria as a string.
        SelectQuery sqi = new SelectQueryImpl(new Table("Widget"));
        sqi.addSelectColumn(new Column("Widget", "*"));
        sqi.addSelectColumn(new Column("WidgetDataSource", "*"));
        sqi.addJoin(new Join("Widget","WidgetDataSource",new String[]{"DATASOURCEID"},new String[] {"DATASOURCEID"},Join.LEFT_JOIN));
        sqi.setCriteria(new Criteria(new Column("Widget", "WIDGETID"), widgetId.toString(), QueryConstants.EQUAL));
        DataObject dataobject =  DataAccess.get(sqi);
        Row row = dataobject.getRow("WidgetDataSource");
        return row.get("DATASOURCENAME").toString();
    }
    
    /**
     * Returns the Type Name for the given Widget Association ID
     * @param widgetAssocID  Widget Association ID
     * @return String
     * @throws DataAccessException
     */
    public static String getWidgetTypeName(Long widgetAssocID) throws DataAccessException{
        // The joins walk from the association to Widget and then to WidgetType by TYPEID, and
        // TYPENAME is returned. builderPollIdSetForDuplicateWidget relies on this name to decide
        // which detail table it copies for a duplicated widget.
        SelectQuery sqi = new SelectQueryImpl(new Table("WidgetAssociation"));
        sqi.addSelectColumn(new Column("WidgetAssociation", "*"));
        sqi.addSelectColumn(new Column("Widget", "*"));
        sqi.addSelectColumn(new Column("WidgetType", "*"));
        sqi.addJoin(new Join("WidgetAssociation","Widget",new String[]{"WIDGETID"},new String[] {"WIDGETID"},Join.LEFT_JOIN));
        sqi.addJoin(new Join("Widget","WidgetType",new String[]{"TYPEID"},new String[] {"TYPEID"},Join.LEFT_JOIN));
        sqi.setCriteria(new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), widgetAssocID, QueryConstants.EQUAL));
        DataObject widgetParamsDO =  DataAccess.get(sqi);
        Row widgetDatrSrcRow = widgetParamsDO.getRow("WidgetType");
        return widgetDatrSrcRow.get("TYPENAME").toString();
    }

    /**
     * Looks up the Widget row by WIDGETID, not by association ID, and resolves its DATASOURCEID
     * through DataSourceHandler. A Widget row must match, because getRow's result is used
     * directly.
     */
    public static WidgetDataSource getDataSource(Long widgetID) throws DataAccessException{
        return DataSourceHandler.getInstance().getWidgetDataSource(
                DataAccess.get("Widget", new Criteria(new Column("Widget", "WIDGETID"), widgetID, QueryConstants.EQUAL)).getRow("Widget").get("DATASOURCEID"));
    }

    /**
     * Returns the matching Widget row's DATASOURCEID cast to Long. The widget must exist, because
     * the row is read without a null check.
     */
    public static Long getDataSourceID(Long widgetID) throws DataAccessException{
        return (Long)DataAccess.get("Widget", new Criteria(new Column("Widget", "WIDGETID"), widgetID, QueryConstants.EQUAL)).getRow("Widget").get("DATASOURCEID");
    }

    /**
     * Sets the Basic Properties of the Given WidgetID to the Given WidgetResponse
     * @param widgetResponse  Widget Response Object
     * @param widgetAssocID  Widget Association ID
     * @throws DataAccessException
     */
    public static void setBasicWidgetProps(EditWidgetResponse widgetResponse, Long widgetAssocID)
    throws DataAccessException{
        // ReportSettings is left-joined on ASSOCIATIONID = ReportSettings.ID, so the association
        // is still returned when it has no settings row. The same DataObject later feeds
        // setReportSettings, so the customer choice comes from this single fetch.
        SelectQuery sqi = new SelectQueryImpl(new Table("WidgetAssociation"));
        sqi.addSelectColumn(new Column("WidgetAssociation", "*"));
        sqi.addSelectColumn(new Column("ReportSettings", "*"));
        sqi.addSelectColumn(new Column("Widget", "*"));
        sqi.addJoin(new Join("WidgetAssociation","ReportSettings", new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"),new Column("ReportSettings", "ID"),QueryConstants.EQUAL), Join.LEFT_JOIN));
        sqi.addJoin(new Join("WidgetAssociation","Widget",new String[]{"WIDGETID"},new String[] {"WIDGETID"},Join.LEFT_JOIN));
        sqi.setCriteria(new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), widgetAssocID, QueryConstants.EQUAL));
        DataObject widgetParamsDO =  DataAccess.get(sqi);
        Row widgetAssocRow = widgetParamsDO.getRow("WidgetAssociation");
        // Takes the Widget row related to this association row rather than just the first Widget
        // row in the DataObject.
        Row widgetRow = widgetParamsDO.getRow("Widget",widgetAssocRow);
        widgetResponse.setResponse("name",widgetRow.get("WIDGETNAME").toString());
        // NAME and DESCRIPTION go through NmsUtil.GetString, so a stored resource key is sent as
        // localized text.
        widgetResponse.setResponse("widgetName",NmsUtil.GetString(widgetAssocRow.get("NAME").toString()));
        widgetResponse.setResponse("widgetDescription",NmsUtil.GetString(widgetAssocRow.get("DESCRIPTION").toString()));
        widgetResponse.setResponse("widgetID", widgetAssocID.toString());
        // The value sent as dataSrcID is the Widget row's WIDGETID.
        widgetResponse.setResponse("dataSrcID", widgetRow.get("WIDGETID").toString());
        
        // setReportSettings adds the customer map and customer ID only when the server role is 1;
        // otherwise this call adds nothing.
        setReportSettings(widgetParamsDO, widgetResponse, widgetAssocID);
    }

    /**
     * Returns Vector with the logical Groups Data as follows
     *  v.add(groupName); //[Group Name]
     *  v.add(groupMoid); //[Group ID]
     *  v.add(groupArr);
     */
    public static Vector getLogicalGroups(String groupType)
    {
        // The result is positional: index 0 holds the names, index 1 the IDs, and index 2 an empty
        // list. For an interface-group login, groups come from GroupUserUtil for that login with
        // type "interface", whatever groupType is passed. Otherwise they come from
        // LogicalGroupUtil for groupType.
        Vector toRet=new Vector();

        List groupMoid = null;
        List groupName = null;

        Long intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();

        if(intfGrpLoginID!=null){
            groupMoid = GroupUserUtil.getInstance().getAuthorisedGroupIDs(intfGrpLoginID,"interface");
            groupName = new ArrayList(GroupUserUtil.getInstance().getGroupsAssociatedToUser(intfGrpLoginID,"interface").values());
        }else{
            groupMoid = LogicalGroupUtil.getInstance().getGroupIDList(groupType);
            groupName = LogicalGroupUtil.getInstance().getDisplayNamebasedTypeList(groupType);
        }


        List groupArr = new ArrayList();

        // "0" is appended to the ID list after it is fetched, with no matching name added. The ID
        // list therefore ends up one entry longer than the name list.
        groupMoid.add("0");

        toRet.add(groupName);
        toRet.add(groupMoid);
        toRet.add(groupArr);
        return toRet;
    }
    /**
     * Returns Vector with the device BViews Data as follows
     * v.add(bviewValArr);
     * v.add(bviewArr);
     * v.add(bviewName)
     * v.add(bvDetails);
     */
    public static Vector getBusinessViews(String userName, String isCustomer)
    {
        // Each list starts with a "None" entry (ID "0"), so index 0 is the no-selection choice.
        // Rows appended afterwards keep the three lists aligned by index. bvDetails maps each MOID
        // string to its display name and has no None entry. Callers such as setBVInRequest remove
        // the None entries again.
        Vector toRet=new Vector();
        List bviewValArr=new ArrayList();
        List bviewArr=new ArrayList();
        List bviewName=new ArrayList(); //ManagedObject names of the business views
        HashMap bvDetails=new HashMap();
        ResultSet rs=null;
        StringBuilder sb=new StringBuilder();
        bviewValArr.add("0");
        bviewArr.add(NmsUtil.GetString("webclient.admin.devices.None"));
        bviewName.add(NmsUtil.GetString("webclient.admin.devices.None"));
        try {
            // The customer path selects distinct ManagedObjects filtered for the user by
            // getQueryFilterForBV, and adds the central-BV skip clause only when a user name is
            // known. The other path joins BusinessViewDetails to ManagedObject on the group name
            // and always adds the skip clause. Both paths sort by display name.
            if (isCustomer != null && isCustomer.equals("true")) {
                sb.append("SELECT DISTINCT(ManagedObject.MOID), ManagedObject.DISPLAYNAME, ManagedObject.NAME FROM  ManagedObject")
                .append(OpManagerDBUtil.getInstance().getQueryFilterForBV("ManagedObject.NAME", userName));
                if(userName!=null){
                    sb.append(BusinessViewUtil.getInstance().getCentralBVSkipWhereClause());
                }
                sb.append(" ORDER BY ManagedObject.DISPLAYNAME");
            }
            else {                
                    sb.append("select MOID,DISPLAYNAME,ManagedObject.NAME from BusinessViewDetails inner join ManagedObject on BusinessViewDetails.GROUPNAME = ManagedObject.NAME");
                    sb.append(BusinessViewUtil.getInstance().getCentralBVSkipWhereClause());
                    sb.append (" order by DISPLAYNAME");
                  
            }
            // Both query shapes return MOID, DISPLAYNAME and NAME as columns 1, 2 and 3, so one
            // reading loop serves both.
            rs=NmsUtil.relapi.query(sb.toString());
            while (rs.next()) {
                bviewValArr.add(rs.getObject(1).toString());
                bviewArr.add(rs.getString(2));
                bviewName.add(rs.getString(3));
                bvDetails.put(rs.getObject(1).toString(), rs.getString(2));
            }
        }
        catch (Exception e)
        {
            // Any failure is printed and the lists built so far are still returned. A failing
            // query therefore yields only the None entries, plus any rows read before the error.
            e.printStackTrace();
        } 
        finally {
            // Only the ResultSet is closed here, and errors from closing it are ignored.
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                }
            }
        }        
        toRet.add(bviewValArr);
        toRet.add(bviewArr);
        toRet.add(bviewName);
        toRet.add(bvDetails);
        return toRet;
    }

    /**
     * Returns Vector with the device Categories Data as follows
     * v.add(catList);
     * v.add(catDispList);
     * @throws com.adventnet.persistence.DataAccessException
     */
    public static Vector getCategories() throws DataAccessException
    {
        // Reads every CategoryDefinition row and drops those named in the comma-separated UI
        // property _exclude_categories. The match is exact against CATEGORYNAME with no trimming,
        // so the value "a, b" excludes "a" but not "b", because the second entry is " b".
        Vector toRet=new Vector();
        List categoryList = new ArrayList();
        List categoryDispList = new ArrayList();
        SelectQuery sqi=new SelectQueryImpl(new Table("CategoryDefinition"));
        sqi.addSelectColumn(new Column("CategoryDefinition", "CATEGORYNAME"));
        sqi.addSelectColumn(new Column("CategoryDefinition", "CATEGORYID"));
        sqi.addSelectColumn(new Column("CategoryDefinition", "MAPDISPLAY"));
        Row cateRow = null;
        List catList =new ArrayList();
        String categoriesToExclude = OpManagerUtil.getInstance().getUIProps().getProperty("_exclude_categories");
        if(categoriesToExclude!=null && !categoriesToExclude.equals(""))
        {
            String[] excludeArr = categoriesToExclude.split(",");  
            // Arrays.asList returns a fixed-size view of the split array, and it is only read
            // afterwards.
            catList = Arrays.asList(excludeArr); 
        }
            
            
        for(Iterator it = DataAccess.get(sqi).getRows("CategoryDefinition");it.hasNext();){
                cateRow = (Row) it.next();
            String categoryName= cateRow.get("CATEGORYNAME").toString();
            
            // The second clause repeats the emptiness test. A row is kept when no exclusions are
            // configured or when the list does not name its category.
            if(catList.isEmpty() || (!catList.isEmpty() && !catList.contains(categoryName)))
            {
                categoryList.add(cateRow.get("CATEGORYID").toString());
                categoryDispList.add(NmsUtil.GetString(cateRow.get("MAPDISPLAY").toString()));
            }
        }
        // After filtering, "0" and the all-devices label are inserted at index 0 of both lists.
        // Position 0 therefore always means all categories, and the two lists stay parallel.
        categoryList.add(0, "0");
        categoryDispList.add(0, NmsUtil.GetString("webclient.reports.alldevices.id"));

        toRet.add(categoryList);
        toRet.add(categoryDispList);
        return toRet;
    }

    /**
     * Returns Vector with the Show Types Data as follows
     * v.add(showTypeList);
     * v.add(showTypeValues);
     */
    public static Vector getShowTypes()
    {
        // Two parallel arrays: "0" for all, "1" for top only and "2" for bottom only. These are
        // the codes setTimeRangeInRequest reports as "show", read from the stored RANGETYPE.
        Vector toRet=new Vector();

        String[] showTypeList = {"0", "1", "2"};
        String[] showTypeValues = {NmsUtil.GetString("widget.status.all"), NmsUtil.GetString("webclient.common.only.top"), NmsUtil.GetString("webclient.common.only.bottom")};

        toRet.add(showTypeList);
        toRet.add(showTypeValues);
        return toRet;
    }

    /**
     * Returns ReportSelectQuery object with Widget Association ID joined with Widget, ReportDefaultCategory, CategoryDefinition,
     * ReportDefaultBV, ReportDefaultRange, ReportDefaultTimePeriod, ReportSettings, AddnlReportParams, ReportDefaultLogicalGroup,
     * ReportDefaultSSID and PROBEWIDGETS tables
     * @param widgetAssocID  Widget Association ID
     * @return SelectQuey
     */
    public static SelectQuery getWidgetSQ(Long widgetAssocID)
    {
        // Each side table is left-joined from WidgetAssociation, so the association comes back
        // even when a side table has no row for it. Tables keyed by REPORTID or by ID both join on
        // ASSOCIATIONID. ReportDefaultBV, PROBEWIDGETS, ReportDefaultLogicalGroup and
        // AddnlReportParams can hold several rows per association, which is why callers read them
        // with getRows.
        SelectQuery sqi = new SelectQueryImpl(new Table("WidgetAssociation"));
        sqi.addSelectColumn(new Column("WidgetAssociation", "*"));
        sqi.addSelectColumn(new Column("Widget", "*"));
        sqi.addSelectColumn(new Column("ReportDefaultCategory", "*"));
        sqi.addSelectColumn(new Column("CategoryDefinition", "*"));
        sqi.addSelectColumn(new Column("ReportDefaultBV", "*"));
        sqi.addSelectColumn(new Column("ReportDefaultRange", "*"));
        sqi.addSelectColumn(new Column("ReportDefaultTimePeriod", "*"));
        sqi.addSelectColumn(new Column("AddnlReportParams", "*"));
        sqi.addSelectColumn(new Column("ReportSettings", "*"));
        sqi.addSelectColumn(new Column("ReportDefaultLogicalGroup", "*"));
        sqi.addSelectColumn(new Column("ReportDefaultSSID", "*"));
        sqi.addSelectColumn(new Column("PROBEWIDGETS", "*"));
        sqi.addJoin(new Join("WidgetAssociation","Widget",new String[]{"WIDGETID"},new String[] {"WIDGETID"},Join.LEFT_JOIN));
        sqi.addJoin(new Join("WidgetAssociation","ReportDefaultCategory",new String[]{"ASSOCIATIONID"},new String[] {"REPORTID"},Join.LEFT_JOIN));
        // The join is declared from WidgetAssociation, but its condition compares
        // ReportDefaultCategory.CATEGORYID with CategoryDefinition. It is therefore added after
        // the ReportDefaultCategory join, which brings in the column it refers to.
        sqi.addJoin(new Join("WidgetAssociation","CategoryDefinition", new Criteria(new Column("ReportDefaultCategory", "CATEGORYID"),new Column("CategoryDefinition", "CATEGORYID"),QueryConstants.EQUAL), Join.LEFT_JOIN));
        sqi.addJoin(new Join("WidgetAssociation","ReportDefaultBV",new String[]{"ASSOCIATIONID"},new String[] {"REPORTID"},Join.LEFT_JOIN));
        sqi.addJoin(new Join("WidgetAssociation","ReportDefaultRange",new String[]{"ASSOCIATIONID"},new String[] {"REPORTID"},Join.LEFT_JOIN));
        sqi.addJoin(new Join("WidgetAssociation","ReportDefaultTimePeriod",new String[]{"ASSOCIATIONID"},new String[] {"REPORTID"},Join.LEFT_JOIN));
        sqi.addJoin(new Join("WidgetAssociation","ReportSettings",new String[]{"ASSOCIATIONID"},new String[] {"ID"},Join.LEFT_JOIN));
        sqi.addJoin(new Join("WidgetAssociation","AddnlReportParams",new String[]{"ASSOCIATIONID"},new String[] {"ID"},Join.LEFT_JOIN));
        sqi.addJoin(new Join("WidgetAssociation","ReportDefaultLogicalGroup",new String[]{"ASSOCIATIONID"},new String[] {"REPORTID"},Join.LEFT_JOIN));
        sqi.addJoin(new Join("WidgetAssociation","ReportDefaultSSID",new String[]{"ASSOCIATIONID"},new String[] {"ID"},Join.LEFT_JOIN));
        sqi.addJoin(new Join("WidgetAssociation","PROBEWIDGETS",new String[]{"ASSOCIATIONID"},new String[] {"REPORTID"},Join.LEFT_JOIN));
        sqi.setCriteria(new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), widgetAssocID, QueryConstants.EQUAL));
        return sqi;
    }    

    /**
     * A narrow form of getWidgetSQ that fetches only the association, its Widget row and its
     * ReportDefaultBV rows.
     */
    public static SelectQuery getWidgetSQForBVSummary(Long widgetAssocID)
    {
        SelectQuery sqi = new SelectQueryImpl(new Table("WidgetAssociation"));
        sqi.addSelectColumn(new Column("WidgetAssociation", "*"));
        sqi.addSelectColumn(new Column("Widget", "*"));
        sqi.addSelectColumn(new Column("ReportDefaultBV", "*"));
        sqi.addJoin(new Join("WidgetAssociation","Widget",new String[]{"WIDGETID"},new String[] {"WIDGETID"},Join.LEFT_JOIN));
        sqi.addJoin(new Join("WidgetAssociation","ReportDefaultBV",new String[]{"ASSOCIATIONID"},new String[] {"REPORTID"},Join.LEFT_JOIN));
        sqi.setCriteria(new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), widgetAssocID, QueryConstants.EQUAL));
        return sqi;
    }
    /**
     * Sets the Sort Values from the Request to the AdditionalReportParams Table when adding the widget
     * @param widgetDO  Widget DataObject
     * @param request  HttpServletRequest object
     */
    public static void setSortValuesInDO(DataObject widgetDO, HttpServletRequest request) throws DataAccessException{
        // Nothing changes when sortID is absent. An existing sortValue row in the DataObject gets
        // the new value; otherwise a new row is added, keyed by the widgetID parameter. Only the
        // in-memory DataObject is changed.
        String sortValue = request.getParameter("sortID");
        request.getParameter("widgetID");
        if (sortValue != null) {
            Iterator it = widgetDO.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "sortValue", QueryConstants.EQUAL));
            if (it.hasNext()) {
                Row sortValRow = (Row) it.next();
                sortValRow.set("VALUECOLUMN", sortValue);
                widgetDO.updateRow(sortValRow);
            } else {
                Row sortValRow = new Row("AddnlReportParams");
                // When no row exists yet, widgetID must be present and parse as a long, or
                // Long.valueOf throws here.
                sortValRow.set("ID", Long.valueOf(request.getParameter("widgetID")));
                sortValRow.set("KEYCOLUMN", "sortValue");
                sortValRow.set("VALUECOLUMN", sortValue);
                widgetDO.addRow(sortValRow);
            }
        }
    }

    /**
     * Sets the Sort Values from the DataObject to the WidgetResponse object
     * @param widgetResponse  WidgetResponse object
     * @param widgetDO  Widget DataObject with additional report params
     */
    public static void setSortValuesInRequest(DataObject widgetDO, EditWidgetResponse widgetResponse) throws DataAccessException
    {
        // Only the first stored sortValue row is read. When there is none, sortOrder is sent as
        // "val".
        Iterator sortValItr = widgetDO.getRows("AddnlReportParams",new Criteria(new Column("AddnlReportParams","KEYCOLUMN"),"sortValue",QueryConstants.EQUAL));
        String s="val";
        if(sortValItr.hasNext()){
            Row sortValRow = (Row)sortValItr.next();
            s=sortValRow.get("VALUECOLUMN").toString();
        }
        widgetResponse.setResponse("sortOrder", s);
    }
    
    /**
     * Sets the Category Values from the DataObject to the WidgetResponse object
     * @param widgetResponse  WidgetResponse object
     * @param widgetDO  Widget DataObject with category
     */
    public static void setCategoriesInRequest(DataObject widgetDO, EditWidgetResponse widgetResponse)
    throws DataAccessException{
        //If its Interface Group product then blocking this categories from EditWidgets in Dashboard. 
        Long intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
        // For an interface-group login, no category keys are added to the response at all.
        if(intfGrpLoginID!=null){
            return;
        }
        
        // getCategories supplies the ID list at index 0 and the labels at index 1. Both start with
        // the all-devices "0" entry.
        Vector categories = getCategories();
        widgetResponse.setResponse("categoryList",categories.get(0));//catlist
        widgetResponse.setResponse("categoryDispList",categories.get(1));//catDisplist
        Row tempRow;
        // The stored choice is found through this association's ReportDefaultCategory row and then
        // its CategoryDefinition row. When nothing is stored, "0" (all devices) is sent.
        tempRow = widgetDO.getRow("ReportDefaultCategory",widgetDO.getRow("WidgetAssociation"));
        if(tempRow != null){
            widgetResponse.setResponse("category", widgetDO.getRow("CategoryDefinition",tempRow).get("CATEGORYID").toString());
        }else{
            widgetResponse.setResponse("category", "0");
        }
    }

    /**
     * Sets the BView Values from the DataObject to the WidgetResponse object
     * @param widgetResponse  WidgetResponse object
     * @param widgetDO  Widget DataObject with BV
     */
    public static void setBVInRequest(DataObject widgetDO, HttpServletRequest request, EditWidgetResponse widgetResponse)
    throws DataAccessException{
        //If its Interface Group product then blocking this BV's from EditWidgets in Dashboard. 
        Long intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
        // The method returns before sending any business-view lists for interface-group logins,
        // and for users whose MSP type is Customer when isMSPCentral is set.
        if(intfGrpLoginID!=null){
            return;
        }
        
        if (NmsUtil.isMSPCentral && "Customer".equals(UserUtil.getInstance().getMSPUserType(APIUtil.getInstance().getUserId()))) {
            return;
        }
        
        
        // User details come from the thread-local value for the current API call. Without it,
        // isCustomer and userName stay null and getBusinessViews takes the non-customer query. A
        // missing isCustomer property becomes the string "null" through String.valueOf, which is
        // not "true".
        Properties userProps=(Properties) APIThreadLocal.get();
        String isCustomer = null;
        String userName = null;
        if(userProps!=null)
        {
            isCustomer=String.valueOf(userProps.get("isCustomer"));
            userName=
                userProps.getProperty("USERNAME")!=null?userProps.getProperty("USERNAME"):"";
        }
        
        // The None entries are removed from the ID and label lists right after fetching, so the
        // form lists only real business views. The name list and bvDetails are not sent.
        Vector businessViews = getBusinessViews(userName,isCustomer);
        ((List)businessViews.get(0)).remove("0");//removing NONE
        ((List)businessViews.get(1)).remove(NmsUtil.GetString("webclient.admin.devices.None"));//removing None
        widgetResponse.setResponse("bviewValList",businessViews.get(0));
        widgetResponse.setResponse("bviewList",businessViews.get(1));
        // The legend view is looked up by the widgetID request parameter, which must be present
        // and numeric.
        widgetResponse.setResponse("bvLegend",getLegendViewForBVWidget(Long.valueOf(request.getParameter("widgetID"))));
        Row tempRow;
        // Only one ReportDefaultBV row is read and reported as the single selected view. No bview
        // key is set when nothing is stored; setLogicalGroupInRequest may fill it later.
        tempRow = widgetDO.getRow("ReportDefaultBV",widgetDO.getRow("WidgetAssociation"));
        if(tempRow != null){
            widgetResponse.setResponse("bview", tempRow.get("MOID").toString());
        }
    }
    
    
    /**
     * Sets the Selected BView Values from the DataObject to the WidgetResponse object
     * @param widgetResponse  WidgetResponse object
     * @param widgetDO  Widget DataObject with BV
     */
    public static void setSelectedBVInRequest(DataObject widgetDO, HttpServletRequest request, EditWidgetResponse widgetResponse)
    throws DataAccessException{
        
        // Same user lookup as setBVInRequest, but with no early return for interface-group or
        // customer users.
        Properties userProps=(Properties) APIThreadLocal.get();
        String isCustomer = null;
        String userName = null;
        if(userProps!=null)
        {
            isCustomer=String.valueOf(userProps.get("isCustomer"));
            userName=
                userProps.getProperty("USERNAME")!=null?userProps.getProperty("USERNAME"):"";
        }
        
        Vector businessViews = getBusinessViews(userName,isCustomer);
        // bvDetails is copied into a new map before it goes into the response. It maps every
        // visible view's MOID string to its name and has no None entry.
        HashMap bvDetails = new HashMap((HashMap)businessViews.get(3));
        widgetResponse.setResponse("bviewSummaryList",bvDetails);
        StringBuffer selectbvIds = new StringBuffer("");
        // Joins the stored MOIDs with commas. For example, stored MOIDs 11 and 42 give "11,42"
        // once the trailing comma is cut below.
        for(Iterator<Row> it = widgetDO.getRows("ReportDefaultBV", widgetDO.getRow("WidgetAssociation"));it.hasNext();)
        {
            Row row = it.next();
            selectbvIds.append( row.get("MOID").toString()+",");
        }
        
        // With no stored rows the buffer is empty, nothing is cut, and selectedBviews is sent as
        // "".
        if(selectbvIds.length() > 0){
            selectbvIds.setLength(selectbvIds.length() - 1);
        }
        widgetResponse.setResponse("selectedBviews", selectbvIds.toString());
    }

    /**
     * Sets the Alllogicalgroup Values from the DataObject to the WidgetResponse object for Interface Group product
     * @param widgetResponse  WidgetResponse object
     * @param widgetDO  Widget DataObject from Logical group
     */
    public static void setLogicalGroupInRequest(DataObject widgetDO, EditWidgetResponse widgetResponse)
    throws DataAccessException{
        
        // Same early return as setBVInRequest for customer users when isMSPCentral is set.
        if (NmsUtil.isMSPCentral && "Customer".equals(UserUtil.getInstance().getMSPUserType(APIUtil.getInstance().getUserId()))) {
            return;
        }
        
        // The widget definition name, a resource key such as widget.name.topnbw, decides between
        // interface groups and device groups.
        String name = (String) widgetDO.getFirstValue("Widget","WIDGETNAME");
        Vector LogicalGroups = new Vector();
        Long intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
        
        List interfacewidgetsList = Arrays.asList(interfaceWidgetsArray);
        if(interfacewidgetsList.contains(name))
        {
            LogicalGroups = getLogicalGroups("interface");
            Map LogicalGroupMap = null;
            // For interface widgets, the group ID-to-name map comes from GroupUserUtil for an
            // interface-group login. Otherwise it comes from LogicalGroupUtil, scoped to this
            // widget name.
            if(intfGrpLoginID!=null){
                LogicalGroupMap = GroupUserUtil.getInstance().getGroupIDDisplayMap(intfGrpLoginID,"interface");
            } else {
                LogicalGroupMap = LogicalGroupUtil.getInstance().getMoidGroupNamesForWidget("interface",name);
            }
            
            widgetResponse.setResponse("LogicalGroupMap",LogicalGroupMap);
            widgetResponse.setResponse("LogicalGroupNameList",LogicalGroups.get(0));
            widgetResponse.setResponse("LogicalGroupList",LogicalGroups.get(1));
        }
        else
        {
            //If its Interface Group product don't sets the logical groups.. 
            if(intfGrpLoginID==null){
                // Device groups are offered only when no interface-group login is active. For such
                // logins, non-interface widgets get no group lists.
                LogicalGroups = getLogicalGroups("device");
                HashMap LogicalGroupMap = LogicalGroupUtil.getInstance().getMoidGroupNamesForWidget("device",name);
                widgetResponse.setResponse("LogicalGroupMap",LogicalGroupMap);
                widgetResponse.setResponse("LogicalGroupNameList",LogicalGroups.get(0));
                widgetResponse.setResponse("LogicalGroupList",LogicalGroups.get(1));
            }
        }

        Row tempRow;
        // A stored ReportDefaultLogicalGroup row supplies logicalGroup. Without one, bview is set
        // to "0" only if setBVInRequest has not already set it, so an existing business-view
        // choice is kept.
        tempRow = widgetDO.getRow("ReportDefaultLogicalGroup",widgetDO.getRow("WidgetAssociation"));
        if(tempRow != null){
            widgetResponse.setResponse("logicalGroup", tempRow.get("LOGICALGROUPID").toString());
        }else if(widgetResponse.getResponseValue("bview")==null){
            widgetResponse.setResponse("bview", "0");
        }
    }

    /**
     * Sets the SELECTED BView Values in the table
     * @param widgetDO  Widget DataObject with BV
     * @param request  HttpServletRequest object
     */
    public static void setSelectedBVInDO(DataObject widgetDO, HttpServletRequest request) throws DataAccessException{
        // Every ReportDefaultBV row for the widget is deleted first and then rebuilt from
        // selectedBviews. A missing, blank or "All" value therefore leaves the widget with no
        // business-view rows.
        Long reportID = Long.parseLong(request.getParameter("widgetID"));
        widgetDO.deleteRows("ReportDefaultBV", new Criteria(new Column("ReportDefaultBV", "REPORTID"), reportID, QueryConstants.EQUAL));
        String selectedBview = request.getParameter("selectedBviews");
        if(selectedBview == null||selectedBview.trim().equals("")||selectedBview.equals("All"))
        {
            return;
        }
        
        // The raw IDs are passed as strings to getMoDetailsforID, and rows are built from the map
        // it returns, not from the raw list.
        String[] moidsObj = selectedBview.split(",");
        // Views listed in centralBVs are skipped, so they are never stored for this widget.
        HashMap<Long, String> centralBVs = BusinessViewUtil.getInstance().getCentralUserBVsInProbe();
        HashMap<Long, String> moDetails = MODBUtil.getInstance().getMoDetailsforID(Arrays.asList(moidsObj));
        // widgetID is parsed again from the same parameter as reportID above, so both hold the
        // same value.
        Long widgetID = Long.valueOf(request.getParameter("widgetID"));
        
        Iterator<Map.Entry<Long, String>> iterator = moDetails.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, String> selectedBVObj = iterator.next();
            try {
                
                long moid = selectedBVObj.getKey();
                 
                if(!centralBVs.containsKey(moid))
                {                    
                    Row row = new Row("ReportDefaultBV");
                    row.set("REPORTID",widgetID);
                    row.set("MOID", moid);
                    row.set("BVNAME", selectedBVObj.getValue());
                    widgetDO.addRow(row);                    
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sets the Show type, Range and Time period values from the DataObject to the WidgetResponse object
     * @param widgetDO  Widget DataObject with ReportDefaultRange and ReportDefaultTimePeriod table
     * @param widgetResponse  WidgetResponse object
     */
    public static void setTimeRangeInRequest(DataObject widgetDO, EditWidgetResponse widgetResponse) throws DataAccessException{
        // The Widget row's RANGEBASED and TIMEBASED flags decide which of the two blocks run. Both
        // flags are cast to Boolean and unboxed, so the Widget row must be in the DataObject with
        // non-null flags.
        Row widgetRow = widgetDO.getRow("Widget");
        Row widgetAssocRow = widgetDO.getRow("WidgetAssociation");
        Row tempRow = null;
        if((Boolean)widgetRow.get("RANGEBASED")){
            Vector showTypes = getShowTypes();
            widgetResponse.setResponse("showTypeList",showTypes.get(0));
            widgetResponse.setResponse("showTypeValues",showTypes.get(1));
            widgetResponse.setResponse("topLists",ReportUtil.getInstance().topList);
            // When no range is stored, "show" is sent as "0" (all) and no showOnly key is added.
            if((tempRow = widgetDO.getRow("ReportDefaultRange",widgetAssocRow)) != null){
                widgetResponse.setResponse("show", tempRow.get("RANGETYPE").toString());
                widgetResponse.setResponse("showOnly", tempRow.get("RANGEVALUE").toString());
            }else{
                widgetResponse.setResponse("show", "0");
            }
        }
        if((Boolean)widgetRow.get("TIMEBASED")){
            // When both NmsUtil.isVMManagerPlus and NmsUtil.isFreeEdition are true, only the eight
            // short periods are offered, with labels already localized when the class loaded.
            if(NmsUtil.isVMManagerPlus && NmsUtil.isFreeEdition){
                widgetResponse.setResponse("timeLists",timeListForVMManagerPlus);
                widgetResponse.setResponse("timeListValues",timeListValueForVMManagerPlus);
            }else{
                widgetResponse.setResponse("timeLists",timeList);
                // Each English label is mapped through getTimeListValues to a resource key and
                // then localized. For example, "Last 7 days" becomes
                // webclient.reports.topN.last7days and then its text. The result keeps
                // timeListValue's order, so it lines up with timeList.
                List<String> localizedTimeList = new ArrayList<>();
                Properties timeVal = getTimeListValues();
                for(int i=0;i<timeListValue.length;i++){
                    localizedTimeList.add(NmsUtil.GetString(timeVal.getProperty(timeListValue[i])));
                }
                String[] timeListVal = new String[timeListValue.length];
                localizedTimeList.toArray(timeListVal);
                widgetResponse.setResponse("timeListValues",timeListVal);
            }
            // Time windows come from ReportUtil. Their display names are localized one by one into
            // a new list, so the shared ReportUtil list itself is not changed.
            widgetResponse.setResponse("timeWindowListValues",ReportUtil.getInstance().timeWindows);
            List timeWindowDispList = ReportUtil.getInstance().timeWindowsDisplay;
            List timeWindowsDisplayList = new ArrayList();
            Iterator itr = timeWindowDispList.iterator();
            while(itr.hasNext()){
                timeWindowsDisplayList.add(NmsUtil.GetString((String)itr.next()));
            }
            widgetResponse.setResponse("timeWindowList",timeWindowsDisplayList);
            if((tempRow = widgetDO.getRow("ReportDefaultTimePeriod",widgetAssocRow)) != null){
                widgetResponse.setResponse("time", tempRow.get("TIMEPERIOD").toString());
                widgetResponse.setResponse("timeWindow", tempRow.get("TIMEWINDOW").toString());
            }else{
                // Defaults are period twfourhours and window "0-24" when no
                // ReportDefaultTimePeriod row exists. "0-24" is also the window setTimeRangeInDO
                // stores when none is sent.
                widgetResponse.setResponse("time", "twfourhours");
                widgetResponse.setResponse("timeWindow", "0-24");
            }
        }
    }

    /**
     * Sets the values of the given Widget Association ID to the WidgetResponse object
     * @param widgetAssocID  Widget Association ID
     * @param request  HttpServletRequest object
     * @param widgetResponse  WidgetResponse object
     */
    public static void setValuesInRequest(Long widgetAssocID, HttpServletRequest request, EditWidgetResponse widgetResponse) throws DataAccessException{
        // Loads the full edit DataObject once and fills the response in a fixed order: categories
        // and views, tree-view grouping, probe filters, time and range, colouring values, and
        // logical groups last. Logical groups must come after setBVInRequest, because
        // setLogicalGroupInRequest sets bview to "0" only when it is still unset.
        DataObject widgetDO = DataAccess.get(getWidgetSQ(widgetAssocID));
        // name is the placement's NAME, which may be a resource key or literal text such as
        // "Devices in Group". widgetName is the definition's WIDGETNAME. The view and
        // logical-group exclusions below test name.
        String name = (String) widgetDO.getFirstValue("WidgetAssociation","NAME");
        String widgetName = null;
        if(widgetDO != null){
            widgetName = (String) widgetDO.getFirstValue("Widget","WIDGETNAME");
        }
        Long intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
        if(intfGrpLoginID==null){
            setCategoriesInRequest(widgetDO, widgetResponse);
            // Group widgets (devices in group, all groups, interfaces in group), matched by
            // display text or resource key while ignoring case, get an empty bviewValList instead
            // of business views.
            if(!name.equalsIgnoreCase("Devices in Group") && !name.equalsIgnoreCase("widget.name.logicalGroupDevices")
                    && !name.equalsIgnoreCase("All Groups") && !name.equalsIgnoreCase("widget.name.alllogicalgroup")
                    && !name.equalsIgnoreCase("Interfaces in Group") && !name.equalsIgnoreCase("widget.name.logicalGroupInterfaces")){
                setBVInRequest(widgetDO, request, widgetResponse);
            }else{
                widgetResponse.setResponse("bviewValList", new ArrayList());
            }
        }
        // Tree-view widgets also get their stored grouping, which getCurrentTreeview reads.
        if(!widgetName.isEmpty() && widgetName.equalsIgnoreCase("widget.name.treeView")){
            widgetResponse.setResponse("groupBy", getCurrentTreeview(widgetAssocID));
        }
        // When the server role is 1, the two current-down widgets get the probe ID-to-name map and
        // a comma-joined list of stored PROBEID values. For example, probes 3 and 7 give "3,7",
        // and none stored gives "". Both branches do the same work for their own widget name.
        if(NmsUtil.getServerRole() == 1 && widgetName != null && widgetName.equalsIgnoreCase("widget.name.currentdevicesdown")){
            String probeNames = "";
            Iterator<Row> itr = widgetDO.getRows("PROBEWIDGETS", widgetDO.getRow("WidgetAssociation"));
            List<String> list = new ArrayList<>();
            while(itr.hasNext()){
                Row r = itr.next();
                list.add(r.get("PROBEID").toString());
            }
            if(!list.isEmpty()){
                probeNames = String.join(",", list);
            }
            widgetResponse.setResponse("probeFilter", OpmeeHandler.getInstance().getProbeIDVsDisplayName());
            widgetResponse.setResponse("selectedProbes", probeNames);
        }else if(NmsUtil.getServerRole() == 1 && widgetName != null && widgetName.equalsIgnoreCase("widget.name.currentinterfacesdown")){
            String probeNames = "";
            Iterator<Row> itr = widgetDO.getRows("PROBEWIDGETS", widgetDO.getRow("WidgetAssociation"));
            List<String> list = new ArrayList<>();
            while(itr.hasNext()){
                Row r = itr.next();
                list.add(r.get("PROBEID").toString());
            }
            if(!list.isEmpty()){
                probeNames = String.join(",", list);
            }
            widgetResponse.setResponse("probeFilter", OpmeeHandler.getInstance().getProbeIDVsDisplayName());
            widgetResponse.setResponse("selectedProbes", probeNames);
        }
        setTimeRangeInRequest(widgetDO, widgetResponse);
        setColoringValuesInRequest(widgetDO, widgetResponse);
        try{
            // Logical groups are offered to admin users, operator users and interface-group
            // logins, but never for business-view widgets. A failure here is printed and does not
            // stop the response.
            if((UserUtil.getInstance().isAdminUser() || UserUtil.getInstance().isOPMOperatorUser() || intfGrpLoginID!=null)
                    && !name.equalsIgnoreCase("Business View") && !name.equalsIgnoreCase("widget.name.bv")
                    && !name.equalsIgnoreCase("Devices in Business View") && !name.equalsIgnoreCase("widget.name.bvdevices")){
                setLogicalGroupInRequest(widgetDO, widgetResponse);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the group by value of the tree view widget, "vendor" if none is stored
     * @param widgetAssocID  Widget Association ID
     * @return String
     */
    public static String getCurrentTreeview(Long widgetAssocID){
        // The criteria filters on ID only, so groupBy is the VALUECOLUMN of the first
        // AddnlReportParams row found for this association. "vendor" is returned when the
        // association has no such row.
        String groupBy = "";
        try{
            SelectQuery sqi = new SelectQueryImpl(new Table("AddnlReportParams"));
            sqi.addSelectColumn(new Column("AddnlReportParams", "*"));
            Criteria criteria = new Criteria(new Column("AddnlReportParams", "ID"), widgetAssocID, QueryConstants.EQUAL);
            sqi.setCriteria(criteria);
            DataObject widgetDO = DataAccess.get(sqi);
            Row widgetAssocRow = widgetDO.getRow("AddnlReportParams");
            if(widgetAssocRow != null){
                groupBy = (String) widgetAssocRow.get("VALUECOLUMN");
            }else{
                groupBy = "vendor";
            }
        }catch(Exception e){
            // On a query error the error is printed and "" is returned rather than "vendor".
            e.printStackTrace();
        }
        return groupBy;
    }

    /**
     * Sets the values from the Widget DataObject to the WidgetResponse object
     * @param widgetDO  Widget DataObject
     * @param request  HttpServletRequest object
     * @param widgetResponse  WidgetResponse object
     */
    public static void setValuesInRequest(DataObject widgetDO, HttpServletRequest request, EditWidgetResponse widgetResponse) throws DataAccessException{
        // Follows the same order as the ID-based overload, but starts from a DataObject the caller
        // has already loaded and skips tree-view grouping and probe filters. The name tested here
        // is Widget.WIDGETNAME, not the placement's NAME.
        String name = (String) widgetDO.getFirstValue("Widget","WIDGETNAME");
        Long intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
        if(intfGrpLoginID==null){
            setCategoriesInRequest(widgetDO, widgetResponse);
            if(!name.equalsIgnoreCase("Devices in Group") && !name.equalsIgnoreCase("widget.name.logicalGroupDevices")
                    && !name.equalsIgnoreCase("All Groups") && !name.equalsIgnoreCase("widget.name.alllogicalgroup")
                    && !name.equalsIgnoreCase("Interfaces in Group") && !name.equalsIgnoreCase("widget.name.logicalGroupInterfaces")){
                setBVInRequest(widgetDO, request, widgetResponse);
            }else{
                widgetResponse.setResponse("bviewValList", new ArrayList());
            }
        }
        setTimeRangeInRequest(widgetDO, widgetResponse);
        setColoringValuesInRequest(widgetDO, widgetResponse);
        try{
            if((UserUtil.getInstance().isAdminUser() || UserUtil.getInstance().isOPMOperatorUser() || intfGrpLoginID!=null)
                    && !name.equalsIgnoreCase("Business View") && !name.equalsIgnoreCase("widget.name.bv")
                    && !name.equalsIgnoreCase("Devices in Business View") && !name.equalsIgnoreCase("widget.name.bvdevices")){
                setLogicalGroupInRequest(widgetDO, widgetResponse);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sets the widget name and the customer of the given Widget Association ID in the table
     * @param widgetAssocID  Widget Association ID
     * @param request  HttpServletRequest object
     */
    public static void setNameDescInDO(Long widgetAssocID, HttpServletRequest request) throws DataAccessException{
        // Unlike the other set...InDO methods, this one loads its own DataObject and writes it
        // with DataAccess.update. NAME is set directly from the widgetName parameter, and the
        // description is not touched.
        SelectQuery sqi = new SelectQueryImpl(new Table("WidgetAssociation"));
        sqi.addSelectColumn(new Column("WidgetAssociation", "*"));
        sqi.addSelectColumn(new Column("ReportSettings", "*"));
        sqi.addJoin(new Join("WidgetAssociation","ReportSettings", new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"),new Column("ReportSettings", "ID"),QueryConstants.EQUAL), Join.LEFT_JOIN));
        sqi.setCriteria(new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), widgetAssocID, QueryConstants.EQUAL));
        DataObject widgetDO = DataAccess.get(sqi);
        Row widgetAssocRow = widgetDO.getRow("WidgetAssociation");
        widgetAssocRow.set("NAME", request.getParameter("widgetName"));
        widgetDO.updateRow(widgetAssocRow);
        String customerID = null;
        boolean allowCustomerUpdate = true;
        // The customer changes only when the server role is 1 and a customerId parameter is sent.
        // When isMSPCentral is set, placements on the dashboard named by
        // dashboard.name.mspdashboard keep their current customer.
        if(NmsUtil.getServerRole() == 1 && (customerID = request.getParameter("customerId")) != null){
            if(NmsUtil.isMSPCentral){
                Long associatedDashboardID = UserApiUtil.getInstance().getAssociatedDashboardId(widgetAssocID);
                long mspDashboardID = APIDBUtil.getInstance().getDashboardId("dashboard.name.mspdashboard");
                if(associatedDashboardID.longValue() == mspDashboardID){
                    allowCustomerUpdate = false;
                }
            }
            if(allowCustomerUpdate){
                Long customerId = Long.valueOf(customerID);
                Row ReportSettingsRow = widgetDO.getRow("ReportSettings");
                if(ReportSettingsRow == null){
                    ReportSettingsRow = new Row("ReportSettings");
                    ReportSettingsRow.set("ID", widgetAssocID);
                    // A customerId of 0 stores a null CUSTOMERID, so "0" clears the customer and
                    // "15" stores 15. A ReportSettings row is created only when the association
                    // has none yet.
                    ReportSettingsRow.set("CUSTOMERID", customerId == 0 ? null : customerId);
                    widgetDO.addRow(ReportSettingsRow);
                }else{
                    ReportSettingsRow.set("CUSTOMERID", customerId == 0 ? null : customerId);
                    widgetDO.updateRow(ReportSettingsRow);
                }
            }
        }
        DataAccess.update(widgetDO);
        String hideOption = request.getParameter("categoryHideOption");
        if(hideOption == null || !hideOption.equals("true")){
            hideOption = "false";
        }
    }

    /**
     * Sets the Category Values in the table
     * @param widgetDO  Widget DataObject with BV
     * @param request  HttpServletRequest object
     */
    public static void setCategoryInDO(DataObject widgetDO, HttpServletRequest request) throws DataAccessException{
        // A missing or empty category parameter counts as no category. An existing row is set to a
        // nonzero ID or deleted for none or 0; a row is added only for a nonzero ID. For example,
        // sending "0" deletes the stored category, and setCategoriesInRequest then reports "0"
        // (all devices).
        Long categoryID = null;
        String category = request.getParameter("category");
        if(category != null && !category.equals("")){
            categoryID = Long.valueOf(category);
        }
        Row repDefCategoryRow = widgetDO.getRow("ReportDefaultCategory",widgetDO.getRow("WidgetAssociation"));
        if(repDefCategoryRow != null){
            if(categoryID != null && categoryID!=0){
                repDefCategoryRow.set("CATEGORYID", categoryID);
                widgetDO.updateRow(repDefCategoryRow);
            }else{
                widgetDO.deleteRow(repDefCategoryRow);
            }
        }else if(categoryID != null && categoryID!=0){
            repDefCategoryRow = new Row("ReportDefaultCategory");
            // A new row takes REPORTID from the widgetID parameter, which must parse as a long.
            repDefCategoryRow.set("REPORTID", Long.valueOf(request.getParameter("widgetID")));
            repDefCategoryRow.set("CATEGORYID", categoryID);
            widgetDO.addRow(repDefCategoryRow);
        }
    }
    
    /**
     * Sets the All logical group Values in the table
     * @param widgetDO  Widget DataObject with Logical group
     * @param request  HttpServletRequest object
     */
    public static void setAllLogicalGroupInDO(DataObject widgetDO, HttpServletRequest request) throws DataAccessException{        
        // Replaces all ReportDefaultLogicalGroup rows for the widget with the comma-separated
        // selectedLogicalGroups list; a null or empty value leaves none. Entries that do not parse
        // are printed and skipped, so "4,x,9" stores groups 4 and 9.
        Long reportID = Long.parseLong(request.getParameter("widgetID"));
        widgetDO.deleteRows("ReportDefaultLogicalGroup", new Criteria(new Column("ReportDefaultLogicalGroup", "REPORTID"), reportID, QueryConstants.EQUAL));
        String selectedLogicalGroups = request.getParameter("selectedLogicalGroups");
        if(selectedLogicalGroups == null||"".equals(selectedLogicalGroups))
        {
            return;
        }
        
        String[] groupIDs = selectedLogicalGroups.split(",");        
        Long widgetID = Long.valueOf(request.getParameter("widgetID"));
        for (String ID : groupIDs){
            try {            
                long groupID = Long.parseLong(ID);                 
                Row row = new Row("ReportDefaultLogicalGroup");
                row.set("REPORTID",widgetID);
                row.set("LOGICALGROUPID", groupID);                    
                widgetDO.addRow(row);   
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    
    /**
     * Replaces the widget's PROBEWIDGETS rows with the comma-separated probeIds list. A missing
     * parameter, or "ALL" in any case, leaves no rows. An empty string splits into one empty
     * entry, which fails to parse and is skipped, so it also leaves no rows. Only the DataObject
     * changes.
     */
    public static void setProbes(DataObject widgetDO, HttpServletRequest request) throws DataAccessException{        
        Long reportID = Long.parseLong(request.getParameter("widgetID"));
        widgetDO.deleteRows("PROBEWIDGETS", new Criteria(new Column("PROBEWIDGETS", "REPORTID"), reportID, QueryConstants.EQUAL));
        // The local probeList hides the static field of the same name; only the request value is
        // used here.
        String probeList = request.getParameter("probeIds");
        if(probeList == null||"ALL".equalsIgnoreCase(probeList))
        {
            return;
        }
        
        String[] probeIDs = probeList.split(",");        
        Long widgetID = Long.valueOf(request.getParameter("widgetID"));
        for (String ID : probeIDs){
            try {            
                long probeID = Long.parseLong(ID);                 
                Row row = new Row("PROBEWIDGETS");
                row.set("REPORTID",widgetID);
                row.set("PROBEID", probeID);                    
                widgetDO.addRow(row);   
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Sets the logical group Values in the table
     * @param widgetDO  Widget DataObject with goup
     * @param request  HttpServletRequest object
     */
    public static void setLogicalGroupInDO(DataObject widgetDO, HttpServletRequest request) throws DataAccessException{
        // Single-group form of setAllLogicalGroupInDO, working on the one row related to this
        // association. A missing logicalGroup counts as 0 and deletes the stored row. A nonzero
        // value updates the row, or adds one keyed by the widgetID parameter.
        Long groupID = 0L;
        if(request.getParameter("logicalGroup") != null){
            groupID = Long.valueOf(request.getParameter("logicalGroup"));
        }
        Row repDefLogicalGroupRow = widgetDO.getRow("ReportDefaultLogicalGroup",widgetDO.getRow("WidgetAssociation"));
        if(repDefLogicalGroupRow != null){
            if(groupID!=0){
                repDefLogicalGroupRow.set("LOGICALGROUPID", groupID);
                widgetDO.updateRow(repDefLogicalGroupRow);
            }else{
                widgetDO.deleteRow(repDefLogicalGroupRow);
            }
        }else if(groupID != 0){
            repDefLogicalGroupRow = new Row("ReportDefaultLogicalGroup");
            repDefLogicalGroupRow.set("REPORTID", Long.valueOf(request.getParameter("widgetID")));
            repDefLogicalGroupRow.set("LOGICALGROUPID", groupID);
            widgetDO.addRow(repDefLogicalGroupRow);
        }
    }

    /**
     * Sets the Chart Type in the table
     * @param widgetDO  Widget DataObject with AddnlReportParams table
     * @param request  HttpServletRequest object
     */ 
    public static void setChartTypeInDO(DataObject widgetDO, HttpServletRequest request) throws DataAccessException{
        String chartType = request.getParameter("chartType");
        // The AddnlReportParams row stored under the chartType key is reused when it exists.
        Iterator chartTypeItr = widgetDO.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "chartType", QueryConstants.EQUAL));
        Row addnlReportParams = chartTypeItr.hasNext() ? (Row) chartTypeItr.next() : null;
        // A missing or blank chartType changes nothing, so a stored chart type stays as it is.
        // getAddnlReportParams falls back to "area" when no chartType row exists.
        if(chartType != null && !chartType.trim().equals("")){
            if(addnlReportParams != null){
                addnlReportParams.set("VALUECOLUMN", chartType);
                widgetDO.updateRow(addnlReportParams);
            }else{
                addnlReportParams = new Row("AddnlReportParams");
                // A new row is keyed by the widgetID parameter, which must parse as a long.
                addnlReportParams.set("ID",Long.valueOf(request.getParameter("widgetID")));
                addnlReportParams.set("KEYCOLUMN","chartType");
                addnlReportParams.set("VALUECOLUMN",chartType);
                widgetDO.addRow(addnlReportParams);
            }
        }
    }

    /**
     * Sets the BV in the table
     * @param widgetDO  Widget DataObject with BV
     * @param request  HttpServletRequest object
     */
    public static void setBVInDO(DataObject widgetDO, HttpServletRequest request) throws DataAccessException{
        // A missing bview counts as 0 and deletes the stored view row. A nonzero MOID updates or
        // adds the row, and BVNAME is looked up through MODBUtil at save time, so the stored name
        // is the one current when the widget is saved.
        Long bview = 0L;
        if(request.getParameter("bview") != null){
            bview = Long.valueOf(request.getParameter("bview"));
        }
        Row repDefBVRow = widgetDO.getRow("ReportDefaultBV",widgetDO.getRow("WidgetAssociation"));
        if(repDefBVRow != null){
            if(bview!=0){
                repDefBVRow.set("MOID", bview);
                repDefBVRow.set("BVNAME", MODBUtil.getInstance().getMONameForId(bview));
                widgetDO.updateRow(repDefBVRow);
            }else{
                widgetDO.deleteRow(repDefBVRow);
            }
        }else if(bview != 0){
            repDefBVRow = new Row("ReportDefaultBV");
            repDefBVRow.set("REPORTID", Long.valueOf(request.getParameter("widgetID")));
            repDefBVRow.set("MOID", bview);
            repDefBVRow.set("BVNAME", MODBUtil.getInstance().getMONameForId(bview));
            widgetDO.addRow(repDefBVRow);
        }
    }

    /**
     * Sets the timeRange related values in the table
     * @param widgetDO  Widget DataObject with ReportDefaultRange and ReportDefaultTimePeriod table
     * @param request  HttpServletRequest object
     */
    public static void setTimeRangeInDO(DataObject widgetDO, HttpServletRequest request) throws DataAccessException{
        // Only the blocks whose Widget flags are set run. Range defaults when parameters are
        // absent: RANGETYPE 1 and RANGEVALUE 10, so a form sending only show=2 stores type 2 with
        // value 10. TIMEPERIOD is stored exactly as sent, even when null, and TIMEWINDOW falls
        // back to "0-24".
        Row widgetRow = widgetDO.getRow("Widget");
        Row widgetAssocRow = widgetDO.getRow("WidgetAssociation");
        Row tempRow;
        if((Boolean)widgetRow.get("RANGEBASED")){
            tempRow = widgetDO.getRow("ReportDefaultRange",widgetAssocRow);
            if(tempRow != null){
                tempRow.set("RANGETYPE", request.getParameter("show") != null ? Integer.valueOf(request.getParameter("show")) : 1);
                tempRow.set("RANGEVALUE", request.getParameter("showOnly") != null ? Integer.valueOf(request.getParameter("showOnly")) : 10);
                widgetDO.updateRow(tempRow);
            }else{
                tempRow = new Row("ReportDefaultRange");
                tempRow.set("REPORTID", Long.valueOf(request.getParameter("widgetID")));
                tempRow.set("RANGETYPE", request.getParameter("show") != null ? Integer.valueOf(request.getParameter("show")) : 1);
                tempRow.set("RANGEVALUE", request.getParameter("showOnly") != null ? Integer.valueOf(request.getParameter("showOnly")) : 10);
                widgetDO.addRow(tempRow);
            }
        }
        if((Boolean)widgetRow.get("TIMEBASED")){
            tempRow = widgetDO.getRow("ReportDefaultTimePeriod",widgetAssocRow);
            String timeWindow = request.getParameter("timeWindow");
            if(timeWindow==null){
                timeWindow = "0-24";
            }
            if(tempRow != null){
                tempRow.set("TIMEPERIOD", request.getParameter("time"));
                tempRow.set("TIMEWINDOW", timeWindow);
                widgetDO.updateRow(tempRow);
            }else{
                tempRow = new Row("ReportDefaultTimePeriod");
                tempRow.set("REPORTID", Long.valueOf(request.getParameter("widgetID")));
                tempRow.set("TIMEPERIOD", request.getParameter("time"));
                tempRow.set("TIMEWINDOW", timeWindow);
                widgetDO.addRow(tempRow);
            }
        }
    }

    /**
     * Sets the values from the request to DataObject
     * @param widgetDO  Widget DataObject
     * @param request  HttpServletRequest object
     */
    public static void setValuesinDO(DataObject widgetDO, HttpServletRequest request) throws DataAccessException{
        //If its Interface Group product then restricting BVs to EditWidgets in Dashboard. 
        Long intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
        // Category and business view are written only when no interface-group login is active,
        // matching setValuesInRequest, which does not show them to such logins. Time and range,
        // colouring and the single logical group are always written, and only the DataObject
        // changes.
        if(intfGrpLoginID==null){
            setCategoryInDO(widgetDO, request);
            setBVInDO(widgetDO, request);
        }
        setTimeRangeInDO(widgetDO, request);
        setColoringValuesInDO(widgetDO, request);
        setLogicalGroupInDO(widgetDO, request);
    }

    /**
     * Returns the Additional Criteria string for the given Widget Association ID
     * @param widgetAssocID  Widget Association ID
     * @return String
     */
    public static String getAdditionalCriteria(Long widgetAssocID) throws DataAccessException{
        SelectQuery sqi = new SelectQueryImpl(new Table("ReportAdditionalCriteria"));
        sqi.addSelectColumn(new Column("ReportAdditionalCriteria", "*"));
        sqi.setCriteria(new Criteria(new Column("ReportAdditionalCriteria", "REPORTID"), widgetAssocID, QueryConstants.EQUAL));
        DataObject addiCriDO = DataAccess.get(sqi);
        // Returns the first ReportAdditionalCriteria row's CRITERIABLOCK as text, or null when the
        // association has no row.
        Row addiCriRow = addiCriDO.getRow("ReportAdditionalCriteria");
        if(addiCriRow != null){
            return addiCriRow.get("CRITERIABLOCK").toString();
        }
        return null;
    }
    
    /**
     * Returns the Additional Report Param for the given Widget Association ID for chart typ
     * @param widgetAssocID  Widget Association ID
     * @return String
     */
    public static String getAddnlReportParams(Long widgetAssocID) throws DataAccessException{
        SelectQuery sq = new SelectQueryImpl(new Table("AddnlReportParams"));
        sq.addSelectColumn(new Column("AddnlReportParams","*"));
        // Both ID and KEYCOLUMN "chartType" must match. When no row exists, "area" is returned as
        // the default chart type.
        sq.setCriteria(new Criteria(new Column("AddnlReportParams","ID"), widgetAssocID, QueryConstants.EQUAL).and(new Criteria(new Column("AddnlReportParams","KEYCOLUMN"), "chartType", QueryConstants.EQUAL)));
        Row row = DataAccess.get(sq).getRow("AddnlReportParams");
        
        if(row != null){
            return row.get("VALUECOLUMN").toString();
        }else{
            return "area";
        }
    }
    
    /**
     * Returns the Additional Report Param for the given Widget Association ID and the given Key
     * @param widgetAssocID  Widget Association ID
     * @param key Additional Report Param Key
     * @return String
     */
    public static String getAddnlReportParams(Long widgetAssocID, String key) throws DataAccessException{
        String value = null;
        SelectQuery sq = new SelectQueryImpl(new Table("AddnlReportParams"));
        sq.addSelectColumn(new Column("AddnlReportParams","*"));
        sq.setCriteria(new Criteria(new Column("AddnlReportParams","ID"), widgetAssocID, QueryConstants.EQUAL).and(new Criteria(new Column("AddnlReportParams","KEYCOLUMN"), key, QueryConstants.EQUAL)));
        Row row = DataAccess.get(sq).getRow("AddnlReportParams");
        // Returns null both when no row exists and when VALUECOLUMN is null. The stored value is
        // cast to String.
        if(row != null){
            value = (String)row.get("VALUECOLUMN");
        }
        return value;
    }
    
    /**
     * Sets the Additional Report Param for the given Widget Association ID, Key and Value
     * @param widgetDO  Widget DataObject 
     * @param widgetAssocID  Widget Association ID
     * @param key
     * @param value
     */
    public static void setAddnlReportParams(DataObject widgetDO, Long widgetAssocID, String key, String value) throws DataAccessException{
        // The AddnlReportParams row stored under the given key is reused; the key is written only
        // for a new row.
        Iterator addnlItr = widgetDO.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), key, QueryConstants.EQUAL));
        Row addnlRow = addnlItr.hasNext() ? (Row) addnlItr.next() : null;
        // A null or blank value leaves the DataObject unchanged, and no row is deleted. Rows are
        // matched on KEYCOLUMN only, so the DataObject is expected to hold a single association's
        // AddnlReportParams rows.
        if(value != null && !value.trim().equals("")){
            if(addnlRow != null){
                addnlRow.set("VALUECOLUMN", value);
                widgetDO.updateRow(addnlRow);
            }else{
                addnlRow = new Row("AddnlReportParams");
                addnlRow.set("ID", widgetAssocID);
                addnlRow.set("KEYCOLUMN",key);
                addnlRow.set("VALUECOLUMN",value);
                widgetDO.addRow(addnlRow);
            }
        }
    }
    
    /**
     * Returns true if MOID is accessible - and false otherwise
     * @param widgetAssocID  Widget Association ID
     * @param userName  Logged In User
     */
    public static boolean isMOIDAccessible(Long widgetAssocID, String userName){
        try{
            // When the widget stores no device, access is granted. Otherwise a ManagedObject query
            // combining the user's view filter with the stored MOID is run, and a non-null result
            // from executeQuery counts as accessible. Any exception gives false.
            Row idRow = DataAccess.get("WidgetMOIDDetails",new Criteria(new Column("WidgetMOIDDetails","ID"),widgetAssocID,QueryConstants.EQUAL)).getRow("WidgetMOIDDetails");
            if(idRow != null){
                if(OpManagerDBUtil.getInstance().executeQuery("select * from ManagedObject mo "+OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME", userName)+"AND mo.MOID="+idRow.get("MOID").toString()) != null){
                    return true;
                }else{
                    return false;
                }
            }else{
                //no device stored for the widget
                return true;
            }
        }catch(Exception e){
            return false;
        }
    }

    /**
     * Returns true if MOID is accessible - and false otherwise
     * @param widgetAssocID  Widget Association ID
     * @param userName  Logged In User
     */
    public static boolean isIntfMOIDAccessible(Long widgetAssocID, String userName){
        try{
            // Same pattern as isMOIDAccessible, but IpAddress is joined so the user filter applies
            // to the interface's parent node (ipa.PARENTNODE), while the MOID test applies to the
            // interface itself.
            Row idRow = DataAccess.get("WidgetMOIDDetails",new Criteria(new Column("WidgetMOIDDetails","ID"),widgetAssocID,QueryConstants.EQUAL)).getRow("WidgetMOIDDetails");
            if(idRow != null){
                if(OpManagerDBUtil.getInstance().executeQuery("select * from ManagedObject mo inner join IpAddress ipa on mo.NAME=ipa.NAME "+OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ipa.PARENTNODE", userName)+" AND mo.MOID="+idRow.get("MOID").toString()) != null){
                    return true;
                }else{
                    return false;
                }
            }else{
                //no interface stored for the widget
                return true;
            }
        }catch(Exception e){
            return false;
        }
    }

    /**
     * Returns true if PollID is accessible - and false otherwise
     * @param widgetAssocID  Widget Association ID
     * @param userName  Logged In User
     */
    public static boolean isPollIDAccessible(Long widgetAssocID, String userName){
        try{
            // Monitor variant: the stored MONITORID is checked as a PolledData ID through its
            // parent ManagedObject, under the same user filter. No stored monitor gives true, and
            // any exception gives false.
            Row idRow = DataAccess.get("WidgetMonitorDetails",new Criteria(new Column("WidgetMonitorDetails","ASSOCIATIONID"),widgetAssocID,QueryConstants.EQUAL)).getRow("WidgetMonitorDetails");
            if(idRow != null){
                if(OpManagerDBUtil.getInstance().executeQuery("select * from PolledData pd inner join ManagedObject mo on pd.PARENTOBJ=mo.NAME "+OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME", userName)+"AND pd.ID="+idRow.get("MONITORID").toString())!=null){
                    return true;
                }else{
                    return false;
                }
            }else{
                //no monitor stored for the widget
                return true;
            }
        }catch(Exception e){
            return false;
        }
    }
    
    /**
     * Returns true if the monitor is on a device in the user's view - and false otherwise
     * @param pollID  PolledData ID
     * @param userName  Logged In User
     */
    public static boolean isMonitorAccessible(Long pollID, String userName){
        ArrayList values = new ArrayList();
        // values is passed to the filter builder, which may add bind values for placeholders in
        // the filter. pollID is appended after them because its "?" is the last placeholder in the
        // statement. A non-null result from selectValue means the monitor is visible.
        String filter = OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME", userName, values, new ArrayList());
        values.add(pollID);
        return OpManagerDBUtil.selectValue("select pd.ID from PolledData pd inner join ManagedObject mo on pd.PARENTOBJ=mo.NAME"+filter+" where pd.ID=?", values.toArray()) != null;
    }
    
    /**
     * Returns the Map of Key Display Name andf Values for use in device combo box
     * @param query  Query string
     */
    public static Map getDeviceComboMap(String query) throws SQLException{
        // Runs the caller's SQL text and maps column 1 to a label. The query must return at least
        // three columns, or four when the server role is 1. Values a, b and c give "a(b)" or
        // "a(b)[c]". The LinkedHashMap keeps query order, and a repeated key keeps the last label.
        Map toRet = new LinkedHashMap();
        java.sql.Statement stmt = null;
        ResultSet rs = null;
        try{
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery(query);
            while(rs.next()){
                if(NmsUtil.getServerRole() == 1) {
                    String dispName = rs.getString(2)+"("+rs.getString(3)+")["+rs.getString(4)+ "]";
                    toRet.put(rs.getObject(1),dispName);
                } else {
                    toRet.put(rs.getObject(1),rs.getString(2)+"("+rs.getString(3)+")");
                }
                
            }
        }finally{
            // closeResultSetAndStmt runs in finally, so it is called even when the query or the
            // reading loop fails.
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
        }
        return toRet;
    }
    
    //For device specific widgets only
    /**
     * Sets the MOID in the WidgetResponse object from the Widget DataObject
     * @param widgetResponse  WidgetResponse object 
     * @param widgetAssocID  Widget Association ID
     */
    public static void setMoIDInRequest(Long widgetAssocID, EditWidgetResponse widgetResponse) throws WidgetException{
        try{
            // Loads the device-specific DataObject and sends selectedDevice only when a
            // WidgetMOIDDetails row exists. Persistence errors are rethrown as WidgetException.
            DataObject widgetDO = getDeviceSpecificDO(widgetAssocID);
            Row idRow=widgetDO.getRow("WidgetMOIDDetails");
            if(idRow!=null){
                widgetResponse.setResponse("selectedDevice",idRow.get("MOID"));
            }
        }catch(DataAccessException dae){
            throw new WidgetException(dae);
        }
    }
    
    /**
     * Returns the widget DataObject for Device Specific  tables
     * @param widgetAssocID  Widget Association ID
     * @return DataObject
     */
    public static DataObject getDeviceSpecificDO(Long widgetAssocID) throws DataAccessException{
        // Same left-join pattern as getWidgetSQ, but with WidgetMOIDDetails and without the
        // business-view, category, logical-group and probe tables.
        SelectQuery sqi = new SelectQueryImpl(new Table("WidgetAssociation"));
        sqi.addSelectColumn(new Column("WidgetAssociation", "*"));
        sqi.addSelectColumn(new Column("Widget", "*"));
        sqi.addSelectColumn(new Column("ReportDefaultRange", "*"));
        sqi.addSelectColumn(new Column("ReportDefaultTimePeriod", "*"));
        sqi.addSelectColumn(new Column("WidgetMOIDDetails", "*"));
        sqi.addSelectColumn(new Column("AddnlReportParams", "*"));
        sqi.addJoin(new Join("WidgetAssociation","Widget",new String[]{"WIDGETID"},new String[] {"WIDGETID"},Join.LEFT_JOIN));
        sqi.addJoin(new Join("WidgetAssociation","ReportDefaultRange",new String[]{"ASSOCIATIONID"},new String[] {"REPORTID"},Join.LEFT_JOIN));
        sqi.addJoin(new Join("WidgetAssociation","ReportDefaultTimePeriod",new String[]{"ASSOCIATIONID"},new String[] {"REPORTID"},Join.LEFT_JOIN));
        sqi.addJoin(new Join("WidgetAssociation","WidgetMOIDDetails",new String[]{"ASSOCIATIONID"},new String[] {"ID"},Join.LEFT_JOIN));
        sqi.addJoin(new Join("WidgetAssociation","AddnlReportParams",new String[]{"ASSOCIATIONID"},new String[] {"ID"},Join.LEFT_JOIN));
        sqi.setCriteria(new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), widgetAssocID, QueryConstants.EQUAL));
        return DataAccess.get(sqi);
    }
    
    /**
     * Sets the MOID in the table
     * @param widgetDO  Widget DataObject 
     * @param widgetAssocID  Widget Association ID
     * @param id MOID
     */
    public static void setMoIDInDO(DataObject widgetDO, Long widgetAssocID, Long id) throws DataAccessException{
        // Updates or adds the single WidgetMOIDDetails row related to this association. ID is
        // written again on update as well.
        Row widgetAssocRow = widgetDO.getRow("WidgetAssociation");
        Row sourceRow = widgetDO.getRow("WidgetMOIDDetails",widgetAssocRow);
        if(sourceRow != null){
            sourceRow.set("ID", widgetAssocID);
            sourceRow.set("MOID", id);
            widgetDO.updateRow(sourceRow);
        }else{
            sourceRow = new Row("WidgetMOIDDetails");
            sourceRow.set("ID", widgetAssocID);
            sourceRow.set("MOID", id);
            widgetDO.addRow(sourceRow);
        }
    }
    
    /**
     * Sets the SSID in the table
     * @param widgetDO  Widget DataObject 
     * @param widgetAssocID  Widget Association ID
     * @param deviceID Device ID Selected
     * @param ssidName SSID Name Selected
     */
    public static void setSSIDInDO(DataObject widgetDO, Long widgetAssocID, Long deviceID, String ssidName) throws DataAccessException{
        // Takes the first ReportDefaultSSID row in the DataObject without relating it to the
        // association row, so the DataObject is expected to be loaded for one widget only.
        Row idRow = widgetDO.getRow("ReportDefaultSSID");
        if(idRow==null){
            idRow = new Row("ReportDefaultSSID");
            idRow.set("ID", widgetAssocID);
            idRow.set("MOID", deviceID);
            idRow.set("SSID", ssidName);
            widgetDO.addRow(idRow);
        }else{
            idRow.set("MOID", deviceID);
            idRow.set("SSID", ssidName);
            widgetDO.updateRow(idRow);
        }
    }
    
    /**
     * The subquery goes from the stored MOID through IpAddress to its PARENTNODE, and the outer
     * query finds the ManagedObject with that name. The first row gives selectedDevice (the
     * parent's MOID) and selectedInterface (the stored MOID). devID stays -1 when nothing is found
     * or the query fails, and then no interface list is sent.
     */
    public static void setMOIDsInRequest(Long widgetAssocID, EditWidgetResponse widgetResponse){
        long devID = -1; 
        String query = "select MOID,childid from ManagedObject mo, "+
                               "(select mo.MOID as childid,PARENTNODE from ManagedObject mo INNER JOIN WidgetMOIDDetails wmd on mo.MOID=wmd.MOID "+
                                    "and ID="+widgetAssocID+" INNER JOIN IpAddress ipa on mo.NAME=ipa.NAME) as ChildTable "+
                            "where  (mo.NAME=PARENTNODE)";
        ResultSet rs = null;
        try{
            rs = NmsUtil.relapi.query(query);
            if(rs.next()){
                // devID is set inside this call so that the check after the finally block knows a
                // device was found.
                widgetResponse.setResponse("selectedDevice", new Long(devID=rs.getLong(1)));
                widgetResponse.setResponse("selectedInterface", rs.getObject(2));
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
                if(rs!= null){
                   try{
                    rs.close();
                   }catch(Exception e){}
                }
        }
        if(devID!=-1){
            Long intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
        // Interface-group logins get only the interfaces authorised for them on that device; all
        // other users get every interface of the device.
        if(intfGrpLoginID!=null){
            widgetResponse.setResponse("intfList",GroupUserUtil.getInstance().getAuthorisedIntfs(intfGrpLoginID,devID));
        }else{
            widgetResponse.setResponse("intfList",OpManagerDBUtil.getInstance().getInterfaces(devID));                                           
        }
        }
    }

    /**
     * Returns the MOID, name and display name of the device selected for the widget
     * @param params  Widget params
     * @return Properties
     */
    public static Properties getMO(WidgetParams params) throws DataNotFoundException{
        // Joins WidgetMOIDDetails to ManagedObject for the widget's reportID. "moID" is stored as
        // a Long object, while source and displayName are strings. The not-found exception thrown
        // inside the try is caught by the same handler, so it reaches the caller wrapped in
        // another DataNotFoundException.
        Properties prop = new Properties();
        ResultSet rs = null;
        try{
            rs = NmsUtil.relapi.query("select mo.MOID,mo.NAME,mo.DISPLAYNAME from ManagedObject mo,WidgetMOIDDetails wmd where mo.MOID=wmd.MOID and wmd.ID="+params.reportID);
            if(!rs.next()){
                throw new DataNotFoundException("Element not selected to show alarms.");
            }
            Long moID = new Long(rs.getLong(1));
            prop.put("moID", moID);
            prop.setProperty("source", rs.getString(2));
            prop.setProperty("displayName", rs.getString(3));
        }catch(Exception e){
            throw new DataNotFoundException(e);
        }finally{
            if(rs != null){
                try{
                    rs.close();
                }catch(Exception e){}
            }
        }
        return prop;
    }

    /**
     * Returns the display category of the given monitor: 1 Exchange, 2 MSSQL, 3 Active Directory, 5 Script, 4 otherwise
     * @param monitorID  Poll ID
     * @return String
     */
    public static String getDisplayCategoryID(String monitorID) throws SQLException{
        // The checks run in a fixed order and the first match wins, so a monitor linked in both
        // XCHGMONITORS and MSSQLGRAPHS gives "1". Each check fetches at most one row, because only
        // existence matters.
        if(getResult("XCHGMONITORS", "GRAPHTOPOLLMAP", monitorID)){
            return "1";
        }
        if(getResult("MSSQLGRAPHS", "GRAPHTOPOLLMAP", monitorID)){
            return "2";
        }
        if(getResult("ADGRAPHS", "GRAPHTOPOLLMAP", monitorID)){
            return "3";
        }
        // Script check: GRAPHDETAILS is joined to GRAPHTOPOLLMAP by GRAPHID and to PROTOCOLDETAILS
        // by PROTOCOLID, keeping rows whose protocol name is SCRIPT. Range(1,1) with a sort on
        // GRAPHID fetches a single row.
        SelectQuery sq = new SelectQueryImpl(new Table("GRAPHDETAILS"));
        sq.addJoin(new Join("GRAPHDETAILS","GRAPHTOPOLLMAP", new Criteria(new Column("GRAPHDETAILS", "GRAPHID"),new Column("GRAPHTOPOLLMAP", "GRAPHID"),QueryConstants.EQUAL), Join.INNER_JOIN));
        sq.addJoin(new Join("GRAPHDETAILS","PROTOCOLDETAILS", new Criteria(new Column("GRAPHDETAILS", "PROTOCOLID"),new Column("PROTOCOLDETAILS", "PROTOCOLID"),QueryConstants.EQUAL), Join.INNER_JOIN));
        Criteria crit = new Criteria(new Column("GRAPHTOPOLLMAP", "POLLID"), monitorID, QueryConstants.EQUAL);
        Criteria protocolCrit = new Criteria(new Column("PROTOCOLDETAILS", "PROTOCOLNAME"), "SCRIPT", QueryConstants.EQUAL);
        crit = crit.and(protocolCrit);
        Range colRange = new Range(1, 1);
        sq.setCriteria(crit);
        sq.setRange(colRange);
        SortColumn sortCol = new SortColumn(new Column("GRAPHDETAILS", "GRAPHID"), true);
        sq.addSortColumn(sortCol);
        sq.addSelectColumn(new Column("GRAPHDETAILS", "*"));
        try{
            DataObject sqlDo = DataAccess.get(sq);
            if(sqlDo.isEmpty()){
                return "4";
            }
            return "5";
        }catch(DataAccessException e){
            e.printStackTrace();
            // A query error is printed and treated as "4", the same as no match.
            return "4";
        }
    }

    /**
     * Existence test: tableName1 is joined to tableName2 on GRAPHID and filtered on
     * tableName2.POLLID. It returns true when at least one row comes back, and false when none
     * does or a DataAccessException occurs.
     */
    private static boolean getResult(String tableName1, String tableName2, String monitorID){
        SelectQuery sq = new SelectQueryImpl(new Table(tableName1));
        sq.addJoin(new Join(tableName1, tableName2, new Criteria(new Column(tableName1, "GRAPHID"),new Column(tableName2, "GRAPHID"),QueryConstants.EQUAL), Join.INNER_JOIN));
        Criteria crit = new Criteria(new Column(tableName2, "POLLID"), monitorID, QueryConstants.EQUAL);
        Range colRange = new Range(1, 1);
        sq.setCriteria(crit);
        sq.setRange(colRange);
        SortColumn sortCol = new SortColumn(new Column(tableName1, "GRAPHID"), true);
        sq.addSortColumn(sortCol);
        sq.addSelectColumn(new Column(tableName1, "*"));
        try{
            DataObject sqlDo = DataAccess.get(sq);
            if(sqlDo.isEmpty()){
                return false;
            }
            return true;
        }catch(DataAccessException e){
            e.printStackTrace();
            return false;
        }
    }
    
    //For Real Time Widget(attributes)
    
    /**
     * Sets the poll Data's Name, poll Name(AttributeName), Target, Class Name in the HTTP Request and additionalRespData map
     * @param request  HttpServletRequest Object
     * @param additionalRespData Additional resposne data in case of listener operation for initially loading the chart pats in WidgetResponse
     */
    public static void setRealTimeAttributes(Long widgetAssocID, HttpServletRequest request, Map additionalRespData) throws DataNotFoundException{
        java.sql.Statement stmt = null;
        ResultSet rs = null;
        try{
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            // One query joins PolledData, WidgetMonitorDetails, RealTimeWidgetDetails,
            // GRAPHDETAILS and ManagedObject for this association, and only the first row is used.
            // Its values go both to request attributes and to additionalRespData. No row, or any
            // error, ends in DataNotFoundException.
            String query = "select pd.NAME,POLICYNAME,PARENTOBJ,rtw.POLLINTERVAL,TIMEWINDOW,mo.DISPLAYNAME,gd.DISPLAYNAME,OID,gd.YAXISTEXT "+
                           "from PolledData pd,WidgetMonitorDetails wmd,RealTimeWidgetDetails rtw,GRAPHDETAILS gd,ManagedObject mo " +
                           "where ID=MONITORID and wmd.ASSOCIATIONID=rtw.ASSOCIATIONID and pd.POLICYNAME=gd.GRAPHNAME  "+
                           "and mo.NAME=pd.AGENT and wmd.ASSOCIATIONID="+widgetAssocID;
            rs = stmt.executeQuery(query);
            OpManagerLogger.printLog(4,"WidgetID : "+widgetAssocID+" : Setting up the RealTime Attributes Widget Query : \n"+query+"\n");
            if(rs.next()){
                request.setAttribute("pdName", rs.getString(1));
                request.setAttribute("policyName", rs.getString(2));
                request.setAttribute("deviceName", rs.getString(3));
                request.setAttribute("pollInterval", rs.getString(4));
                request.setAttribute("timeWindow", rs.getString(5));

                // The chart title's first argument is the localized graph DISPLAYNAME (column 7)
                // and the second is the device DISPLAYNAME (column 6). Both are formatted into the
                // chartTitle message pattern.
                Object[] args={NmsUtil.GetString(rs.getString(7)),rs.getString(6)};
                request.setAttribute("chartDispName", MessageFormat.format(NmsUtil.GetString("webclient.devices.realtime.chartTitle"), args));
                request.setAttribute("oid", rs.getString(8));
                request.setAttribute("yAxisText", rs.getString(9));

                additionalRespData.put("source", rs.getString(3));
                // displayName reuses the chart title just stored in the request, so both outputs
                // carry the same text.
                additionalRespData.put("displayName", request.getAttribute("chartDispName"));
                additionalRespData.put("pollInterval", rs.getString(4));
                additionalRespData.put("timeWindow", rs.getString(5));
                additionalRespData.put("type", "Device");
            }else{
                throw new DataNotFoundException();
            }
        }catch(Exception e){
            throw new DataNotFoundException(e);
        }finally{
            try{
                if(stmt != null){
                    stmt.close();
                }
                if(rs != null){
                    rs.close();
                }
            }catch(Exception ignoe){ }
        }
    }

    /**
     * Sets the poll interval and TimeWindow from the DataObject to the WidgetResponse object
     * @param widgetResponse  WidgetResponse object
     * @param addiCritDO  Widget DataObject with Interval and TimeWindow
     */
    public static void setPollIntervalTimeWindow(DataObject addiCritDO, EditWidgetResponse widgetResponse) throws DataAccessException{
        // Defaults of "30" and "5" are sent when the DataObject has no RealTimeWidgetDetails row.
        // Stored values are sent as strings.
        String pollIntval = "30";
        String timeWind = "5";
        Row addiCriRow;
        if((addiCriRow = addiCritDO.getRow("RealTimeWidgetDetails")) != null){
            pollIntval = addiCriRow.get("POLLINTERVAL").toString();
            timeWind = addiCriRow.get("TIMEWINDOW").toString();
        }
        widgetResponse.setResponse("pollInterval", pollIntval);
        widgetResponse.setResponse("timeWindow", timeWind);
    }
    
    /**
     * Store the Poll Interval and Time window values in the DataObject
     * @param monitorDO  Widget DataObject with Interval and TimeWindow
     * @param widgetAssocID  Widget Association ID
     * @param request  HttpServletRequest Object
     */
    public static void saveRealTimeEditDetails(DataObject monitorDO,Long widgetAssocID, HttpServletRequest request) throws WidgetException{
        // pollInterval and timeWindow must both be present and be integers; new Integer throws
        // NumberFormatException for null or non-numeric text. Only the DataObject changes, and
        // persistence errors are rethrown as WidgetException.
        try{
            Row realTimeRow = monitorDO.getRow("RealTimeWidgetDetails");
            if(realTimeRow != null){
                realTimeRow.set("POLLINTERVAL",new Integer(request.getParameter("pollInterval")));
                realTimeRow.set("TIMEWINDOW",new Integer(request.getParameter("timeWindow")));
                monitorDO.updateRow(realTimeRow);
            }else{
                realTimeRow = new Row("RealTimeWidgetDetails");
                realTimeRow.set("ASSOCIATIONID",widgetAssocID);
                realTimeRow.set("POLLINTERVAL",new Integer(request.getParameter("pollInterval")));
                realTimeRow.set("TIMEWINDOW",new Integer(request.getParameter("timeWindow")));
                monitorDO.addRow(realTimeRow);
            }
        }catch(DataAccessException dae){
            throw new WidgetException(dae);
        }
    }


    /**
     * Picks a source of service or process names by availType 31 to 35; any other value returns an
     * empty LinkedHashMap. For 32, 33 and 34, ServicesDefinition rows are copied as SERVICENAME to
     * DISPLAYNAME in row order. For 31 and 35, the helper's map is returned as it is.
     */
    public static Map getServicesMap(int availType) throws Exception{
        Map toRet = new LinkedHashMap();
        switch(availType){
            case 31 : toRet = NTServicesDBUtil.getInstance().getAllServicesIDVsUniqueDispName();
                      break;
            
            // servicesDO and itr are declared in this case and reused by the next two, because all
            // switch cases share one scope.
            case 32 : DataObject servicesDO = MSSQLMonitoringUtil.getAllMSSQLServiceDefinitions();
                      Iterator itr = servicesDO.getRows("ServicesDefinition");
                      while(itr.hasNext()){
                          Row serviceRow = (Row)itr.next();
                          toRet.put(serviceRow.get("SERVICENAME"),serviceRow.get("DISPLAYNAME"));
                      }
                      break;

            case 33 : servicesDO = ConfigureExchangeMonitors.getAllExchangeServiceDefinitions();
                      itr = servicesDO.getRows("ServicesDefinition");
                      while(itr.hasNext()){
                          Row serviceRow = (Row)itr.next();
                          toRet.put(serviceRow.get("SERVICENAME"),serviceRow.get("DISPLAYNAME"));
                      }
                      break;

            case 34 : servicesDO = ConfigureExchangeMonitors.getAllADServiceDefinitions();
                      itr = servicesDO.getRows("ServicesDefinition");
                      while(itr.hasNext()){
                          Row serviceRow = (Row)itr.next();
                          toRet.put(serviceRow.get("SERVICENAME"),serviceRow.get("DISPLAYNAME"));
                      }
                      break;
                      
            case 35 : toRet = ProcessMonitorDBUtil.getInstance().getProcessDispNameMap();
                      break;
        }

        return toRet;
    }
    
    /**
     * Acts only when the server role is 1. customerId is 0 when there is no ReportSettings row or
     * its CUSTOMERID is null. When isMSPCentral is set, a placement on the dashboard named by
     * dashboard.name.mspdashboard that has a stored customer gets a map narrowed to that customer.
     */
    private static void setReportSettings(DataObject widgetDO, EditWidgetResponse widgetResponse, Long widgetAssocID){
        if(NmsUtil.getServerRole() == 1){
            long customerId = 0;
            Row settings = null;
            try {
                settings = widgetDO.getRow("ReportSettings");
            } catch (DataAccessException e1) {
                e1.printStackTrace();
            }
            if(settings != null && settings.get("CUSTOMERID") != null){
                customerId = (Long) settings.get("CUSTOMERID");
            }
            Map customerMap = OpmeeHandler.getInstance().getCustomerMapForWidget();
            if(NmsUtil.isMSPCentral && settings!= null && settings.get("CUSTOMERID") != null) {
                try {
                    Long widgetAssocDashboardId = UserApiUtil.getInstance().getAssociatedDashboardId(widgetAssocID.longValue());
                    long mspDashboardID = APIDBUtil.getInstance().getDashboardId("dashboard.name.mspdashboard");
                    
                    // For example, with both dashboard IDs equal to 5 and a stored customer 12,
                    // customerMap becomes a new map holding only 12 and its name.
                    if(widgetAssocDashboardId == mspDashboardID) {
                        Map selectedCustomerMap = new HashMap();
                        selectedCustomerMap.put(settings.get("CUSTOMERID"), customerMap.get(settings.get("CUSTOMERID")));
                        customerMap = selectedCustomerMap;
                    }
                } catch (DataAccessException e) {
                    e.printStackTrace();
                } 
            }
            
            widgetResponse.setResponse("customerMap", customerMap);
            widgetResponse.setResponse("customerId", customerId);
        }
    }
    
    /**
     * Returns the embed auth key for one association and user, creating one when none is stored;
     * doRegenerate replaces an existing key. Each new key is a random UUID, written to
     * WidgetAuthKey first and then to the embed cache. An audit entry is written only when both
     * the placement name and the dashboard name are non-empty.
     */
    public static String getWidgetAuthKey(String widgetID, long userID, boolean doRegenerate) throws Exception{
        DataObject widgetAuthKeyDO = DataAccess.get("WidgetAuthKey",new Criteria(new Column("WidgetAuthKey","WIDGETID"),widgetID,QueryConstants.EQUAL).and(new Criteria(new Column("WidgetAuthKey","USER_ID"),userID,QueryConstants.EQUAL)));
        Row widgetAuthKeyRow = widgetAuthKeyDO.getRow("WidgetAuthKey");
        
        String widgetName =   getWidgetName(widgetID);
        Long dashboardId = UserApiUtil.getInstance().getAssociatedDashboardId(Long.valueOf(widgetID));
        String dashboardName = getDashboardName(dashboardId);
        // The names are fetched before branching so both the create and regenerate paths can
        // audit. getWidgetName fails when the association is missing, which ends the call before
        // any key is written.
        Boolean canAudit =  widgetName != null && !widgetName.equals("") && dashboardName != null && !dashboardName.equals("") ;
        
        if(widgetAuthKeyRow == null){
            UUID authKey = UUID.randomUUID();
            widgetAuthKeyRow = new Row("WidgetAuthKey");
            widgetAuthKeyRow.set("WIDGETID",Long.valueOf(widgetID));
            widgetAuthKeyRow.set("AUTHKEY",authKey.toString());
            widgetAuthKeyRow.set("USER_ID",userID);
            widgetAuthKeyDO.addRow(widgetAuthKeyRow);
            DataAccess.update(widgetAuthKeyDO);
            embedCacheUtil.setEmbedWidgetCache(authKey.toString(), Long.valueOf(widgetID), userID);
            
            
            if(canAudit){
                
                String desc = java.text.MessageFormat.format(NmsUtil.GetString("webclient.audit.widget.embedwidget.success"),  NmsUtil.GetString(widgetName),NmsUtil.GetString(dashboardName));
                Map auditOperations = OpManagerServerUtil.auditOperations;
               AuditUtil.getInstance(). doAudit((Long)auditOperations.get("webclient.audit.dashboard.widget.embedwidget"), desc, 3, null);
            }
            
            return authKey.toString();
        }else{
            if(doRegenerate){
                UUID authKey = UUID.randomUUID();
                String oldAuthKey = (String)widgetAuthKeyRow.get("AUTHKEY");
                widgetAuthKeyRow.set("AUTHKEY",authKey.toString());
                widgetAuthKeyRow.set("USER_ID",userID);
                widgetAuthKeyDO.updateRow(widgetAuthKeyRow);
                DataAccess.update(widgetAuthKeyDO);
                // The old key's cache entry is removed before the new one is added, so isValidAuth
                // no longer finds the old key.
                embedCacheUtil.deleteEntryInEmbedWidgetCache(oldAuthKey);
                embedCacheUtil.setEmbedWidgetCache(authKey.toString(), Long.valueOf(widgetID), userID);
                
                if(canAudit){
                    String desc = java.text.MessageFormat.format(NmsUtil.GetString("webclient.audit.widget.embedwidget.regenerate_success"),NmsUtil.GetString(widgetName),NmsUtil.GetString(dashboardName));
                    Map auditOperations = OpManagerServerUtil.auditOperations;
                   AuditUtil.getInstance(). doAudit((Long)auditOperations.get("webclient.audit.dashboard.widget.regenerate.embedwidget"), desc, 3, null);
                }
                
                return authKey.toString();
            }else{
                // Without regeneration the stored key is returned as it is, and the cache is not
                // touched.
                return widgetAuthKeyRow.get("AUTHKEY").toString();
            }
        }
    }
    
    public static boolean isValidAuth(String widgetID, String authKey) throws Exception{
        // Only the embed cache is consulted, not the table. A key is valid when it has a cache
        // entry whose widget ID equals widgetID, which must parse as a long.
        EmbedWidgetCache widgetCache = (EmbedWidgetCache) ITOMCacheUtil.getInstance().get("embedWidgetCache", authKey);
        if(widgetCache != null){
            return widgetCache.getWidgetId() == Long.valueOf(widgetID).longValue();
        }
        return false;
    }
    
    public static String getWidgetName(String widgetID) throws Exception{
        
        // Returns the placement's NAME, not the definition's WIDGETNAME. The call fails when no
        // association row matches.
        return DataAccess.get("WidgetAssociation",new Criteria(new Column("WidgetAssociation","ASSOCIATIONID"),widgetID,QueryConstants.EQUAL)).getRow("WidgetAssociation").get("NAME").toString();
    }
    
    public static void setColoringValuesInRequest(DataObject widgetDO, EditWidgetResponse widgetResponse) throws DataAccessException{
        // Sends the stored criticalValue and attentionValue, defaulting to "80" and "60", the same
        // defaults that setColoringValuesInMap uses.
        Iterator criticalValItr = widgetDO.getRows("AddnlReportParams",new Criteria(new Column("AddnlReportParams","KEYCOLUMN"),"criticalValue",QueryConstants.EQUAL));
        if(criticalValItr.hasNext()){
            Row criticalValRow = (Row)criticalValItr.next();
            widgetResponse.setResponse("criticalValue", criticalValRow.get("VALUECOLUMN").toString());
        }else{
            widgetResponse.setResponse("criticalValue", "80");
        }
        
        Iterator attentionValItr = widgetDO.getRows("AddnlReportParams",new Criteria(new Column("AddnlReportParams","KEYCOLUMN"),"attentionValue",QueryConstants.EQUAL));
        if(attentionValItr.hasNext()){
            Row attentionValRow = (Row)attentionValItr.next();
            widgetResponse.setResponse("attentionValue", attentionValRow.get("VALUECOLUMN").toString());
        }else{
            widgetResponse.setResponse("attentionValue", "60");
        }
    }
    
    public static void setColoringValuesInDO(DataObject widgetDO, HttpServletRequest request) throws DataAccessException{
        String criticalValue = request.getParameter("criticalValue");
        String attentionValue = request.getParameter("attentionValue");
        // Both thresholds are written only when both parameters are present; if either is missing,
        // neither is saved. Each key is updated or added in the DataObject, new rows take the
        // widgetID parameter as ID, and values are stored as sent.
        if(criticalValue != null && attentionValue != null){
            Iterator criticalValItr = widgetDO.getRows("AddnlReportParams",new Criteria(new Column("AddnlReportParams","KEYCOLUMN"),"criticalValue",QueryConstants.EQUAL));
            if(criticalValItr.hasNext()){
                Row criticalValRow = (Row)criticalValItr.next();
                criticalValRow.set("VALUECOLUMN", criticalValue);
                widgetDO.updateRow(criticalValRow);
            }else{
                Row criticalValRow = new Row("AddnlReportParams");
                criticalValRow.set("ID", Long.valueOf(request.getParameter("widgetID")));
                criticalValRow.set("KEYCOLUMN","criticalValue");
                criticalValRow.set("VALUECOLUMN",criticalValue);
                widgetDO.addRow(criticalValRow);
            }
            
            Iterator attentionValItr = widgetDO.getRows("AddnlReportParams",new Criteria(new Column("AddnlReportParams","KEYCOLUMN"),"attentionValue",QueryConstants.EQUAL));
            if(attentionValItr.hasNext()){
                Row attentionValRow = (Row)attentionValItr.next();
                attentionValRow.set("VALUECOLUMN", attentionValue);
                widgetDO.updateRow(attentionValRow);
            }else{
                Row attentionValRow = new Row("AddnlReportParams");
                attentionValRow.set("ID", Long.valueOf(request.getParameter("widgetID")));
                attentionValRow.set("KEYCOLUMN","attentionValue");
                attentionValRow.set("VALUECOLUMN",attentionValue);
                widgetDO.addRow(attentionValRow);
            }
        }
    }
    
    public static void setColoringValuesInMap(ReportParams params, ReportResponse resp){
        // additionalRespData is created if it is null. Stored thresholds are used only when both
        // keys are in addnlParams, so criticalValue "90" alone still gives 80 and 60. Stored text
        // is parsed as Integer, so non-numeric values throw NumberFormatException.
        if(resp.additionalRespData==null){
            resp.additionalRespData = new HashMap();
        }
        Map additionalRespData = resp.additionalRespData;
        Map addnlParams = params.addnlParams;
        if(addnlParams!=null && addnlParams.get("criticalValue")!=null && addnlParams.get("attentionValue")!=null){
            additionalRespData.put("criticalValue", new Integer(addnlParams.get("criticalValue").toString()));
            additionalRespData.put("attentionValue", new Integer(addnlParams.get("attentionValue").toString()));
        }else{
            additionalRespData.put("criticalValue", new Integer(80));
            additionalRespData.put("attentionValue", new Integer(60));
        }
    }
    
    public static String getUserNameIfCustomer(HttpServletRequest request){
        // getSession() creates a session when none exists. userName is returned only when the
        // session's isCustomer attribute is the string "true"; otherwise the result is null.
        HttpSession session = request.getSession();
        String customerLoginStr = (String)session.getAttribute("isCustomer");
        if (customerLoginStr != null && customerLoginStr.equals("true")) {
            return session.getAttribute("userName").toString();
        }
        else{
            return null;
        }
    }
    
    public static boolean isNumericPoll(Long pollID){
        // Starts as true and becomes false only when the PolledData row's NUMERICTYPE reads as
        // "2". A missing row or any error leaves it true.
        boolean isNumeric = true;
        
        java.sql.Statement stmt = null;
        ResultSet rs = null;
        try{
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            String query = "select NUMERICTYPE from PolledData where ID="+pollID;
            rs = stmt.executeQuery(query);
            if(rs.next()){
                if(rs.getObject(1).toString().equals("2")){
                    isNumeric = false;
                }
            }
        }catch(Exception e){
            OpManagerLogger.printErr(1, "", e);
        }finally{
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
        }
        return isNumeric;
    }
    
    public static Long getWidgetID(String widgetName) throws Exception{
        // Finds the Widget row by exact WIDGETNAME and returns its ID. The call fails when no row
        // matches.
        return (Long)DataAccess.get("Widget",new Criteria(new Column("Widget","WIDGETNAME"),widgetName,QueryConstants.EQUAL)).getRow("Widget").get("WIDGETID");
    }
    
    public static Long getWidgetTypeID(String typeName) throws DataAccessException{
        // Finds the type ID by exact TYPENAME. createWidget relies on this, so an unknown type
        // name stops widget creation before anything is added.
        return (Long)DataAccess.get("WidgetType",new Criteria(new Column("WidgetType","TYPENAME"),typeName,QueryConstants.EQUAL)).getRow("WidgetType").get("TYPEID");
    }
    
    public static Long getWidgetDataSourceID(String dataSourceName) throws DataAccessException{
        // Finds the data source ID by exact DATASOURCENAME. As with getWidgetTypeID, an unknown
        // name fails before createWidget adds anything.
        return (Long)DataAccess.get("WidgetDataSource",new Criteria(new Column("WidgetDataSource","DATASOURCENAME"),dataSourceName,QueryConstants.EQUAL)).getRow("WidgetDataSource").get("DATASOURCEID");
    }
    
    /**
     * Builds one DataObject with a ReportWidgetID row, the Widget row, and optional
     * ReportDefaultTimePeriod and AddnlReportParams rows, then adds them in one DataAccess.add
     * call. Every row takes its ID from reportWidgetRow.get("ID"), so they share one value. The
     * returned ID is read from the DataObject that the add returns.
     */
    public static Long createWidget(HttpServletRequest request) throws DataAccessException{
        String widgetName = request.getParameter("widgetName");
        String widgetDesc = request.getParameter("widgetDesc");
        String dataSourceName = request.getParameter("dataSourceName");
        String typeName = request.getParameter("typeName");
        String timeBasedStr = request.getParameter("timeBased");
        String rangeBasedStr = request.getParameter("rangeBased");
        String timePeriod = request.getParameter("timePeriod");
        String timeWindow = request.getParameter("timeWindow");
        String chartType = request.getParameter("chartType");
        String graphReportType = request.getParameter("graphReportType");
        
        // A missing or empty flag means false; anything else goes through Boolean.valueOf, so only
        // "true" in any case gives true and "yes" gives false.
        boolean timeBased = (timeBasedStr == null || timeBasedStr.equals("")) ? Boolean.FALSE : Boolean.valueOf(timeBasedStr);
        boolean rangeBased = (rangeBasedStr == null || rangeBasedStr.equals("")) ? Boolean.FALSE : Boolean.valueOf(rangeBasedStr);
        
        DataObject widgetDO = DataAccess.constructDataObject();
        Row reportWidgetRow = new Row("ReportWidgetID");
        widgetDO.addRow(reportWidgetRow);
        
        Row widgetRow = new Row("Widget");
        widgetRow.set("WIDGETID",reportWidgetRow.get("ID"));
        widgetRow.set("WIDGETNAME",widgetName);
        widgetRow.set("WIDGETDESCRIPTION",widgetDesc);
        widgetRow.set("DATASOURCEID",getWidgetDataSourceID(dataSourceName));
        widgetRow.set("TYPEID",getWidgetTypeID(typeName));
        widgetRow.set("TIMEBASED",timeBased);
        widgetRow.set("RANGEBASED",rangeBased);
        widgetRow.set("IMAGELOCATION","/webclient/common/images/widgets/AlarmsGraph.jpg");
        // LOADTYPE is the chart type only for line, bar or area; anything else, including null,
        // becomes CustomGraph.
        List chartTypeList =Arrays.asList(new String[]{"line","bar","area"});
        if(chartTypeList.contains(chartType)){
            widgetRow.set("LOADTYPE",chartType);
        }else{
            widgetRow.set("LOADTYPE","CustomGraph");
        }
        widgetDO.addRow(widgetRow);
        
        // The default period row is added only when both timePeriod and timeWindow are non-null
        // and non-empty.
        if(timePeriod != null && timeWindow != null &  !timePeriod.equals("") && !timeWindow.equals("")){
            Row timePeriodRow = new Row("ReportDefaultTimePeriod");
            timePeriodRow.set("REPORTID",reportWidgetRow.get("ID"));
            timePeriodRow.set("TIMEPERIOD", timePeriod);
            timePeriodRow.set("TIMEWINDOW", timeWindow);
            widgetDO.addRow(timePeriodRow);
        }
        if(graphReportType != null  && !graphReportType.isEmpty()){
            Row graphtyperow = new Row("AddnlReportParams");
            graphtyperow.set("ID",reportWidgetRow.get("ID"));
            graphtyperow.set("KEYCOLUMN", "graphReportType");
            graphtyperow.set("VALUECOLUMN",graphReportType);
            widgetDO.addRow(graphtyperow);
        }
        Long widgetId = (Long) DataAccess.add(widgetDO).getRow("Widget").get("WIDGETID");
        try{
            // The image path is also registered in DashboardOperations.widgetImageMap under the
            // new ID. A failure there is printed and does not undo the insert already made.
            DashboardOperations.widgetImageMap.put(String.valueOf(widgetId),"/webclient/common/images/widgets/AlarmsGraph.jpg");
        }catch(Exception e){ e.printStackTrace();}
        return widgetId;
    }
    
    /**
     * Saves the report builder's choices for one association in a single update. customInterface
     * stores the raw device and policy strings in InterfaceWidgetDetails, and customNetworkPath
     * stores the deviceList text as MOID in WidgetMOIDDetails. Other types store one
     * WidgetMonitorDetails row per PolledData ID matching the devices and policy names.
     */
    public static void saveReportBuilderPollIDDetails(Long widgetAssocID, HttpServletRequest request) throws WidgetException{
        
        try{
            String deviceListStr = request.getParameter("deviceList");
            String monitorsPolicyStr = request.getParameter("policyName");
            String instance = null;
            // deviceList and policyName must both be present; each is split on commas.
            String[] devicesList = deviceListStr.split(",");
            List monitorsList = Arrays.asList(monitorsPolicyStr.split(","));
            
            // Collects the availability policies in a fixed order. For example, policyName
            // "CPU,ResponseTime,DevicesAvailability" gives [DevicesAvailability, ResponseTime].
            List availList = new ArrayList();
            if(monitorsList.contains("DevicesAvailability")){
                availList.add("DevicesAvailability");
            }
            if(monitorsList.contains("Packet_Loss")){
                availList.add("Packet_Loss");
            }
            if(monitorsList.contains("ResponseTime")){
                availList.add("ResponseTime");
            }                
            ArrayList pollID= new ArrayList();
            if(availList != null){
                pollID = getDevicesPollIdList(devicesList);
            }
            
             DataObject  monitorDO= DataAccess.constructDataObject();
            String typeName =request.getParameter("typeName");
            if( typeName != null &&  typeName.equals("widget.typename.customInterface")){
                Row monitorRow = new Row("InterfaceWidgetDetails");   
                monitorRow.set("ASSOCIATIONID",widgetAssocID);
                monitorRow.set("INTERFACESNAME",deviceListStr);
                monitorRow.set("MONITORSNAME",monitorsPolicyStr);
                monitorDO.addRow(monitorRow);                
                }
            else  if( typeName != null &&  typeName.equals("widget.typename.customNetworkPath")){
                Row monitorRow = new Row("WidgetMOIDDetails");   
                monitorRow.set("ID",widgetAssocID);
                monitorRow.set("MOID",deviceListStr);
                monitorDO.addRow(monitorRow);                
                }            
            else{
            
            ArrayList monitorList = getReportBuilderMonitorList(deviceListStr,monitorsPolicyStr);
            for(int i=0;i<monitorList.size();i++)
            {
                Row monitorRow = new Row("WidgetMonitorDetails");   
                monitorRow.set("ASSOCIATIONID",widgetAssocID);
                monitorRow.set("MONITORID",Long.valueOf((String)monitorList.get(i))) ;
                // Ordinary monitor rows carry a null INSTANCE, while the availability rows added
                // below carry the policy name.
                monitorRow.set("INSTANCE",instance);
                monitorDO.addRow(monitorRow);                
            }
            }
                // For each availability policy and each stat poll ID, a row is added with INSTANCE
                // set to the policy name; two policies and three devices with stat polls give six
                // rows. These rows are added for all three widget types.
                for(int i=0;i<availList.size();i++)
                {
                    for(int j=0;j<pollID.size();j++)
                {
                    Row availRow = new Row("WidgetMonitorDetails");   
                    availRow.set("ASSOCIATIONID",widgetAssocID);
                    availRow.set("MONITORID",(Long) pollID.get(j));
                    availRow.set("INSTANCE",availList.get(i));
                    monitorDO.addRow(availRow);
                }
                }
            DataAccess.update(monitorDO);
        }catch(DataAccessException dae){
            throw new WidgetException(dae);
        }
        }
    
    /**
     * Copies report-builder details from the lowest-numbered association of widgetId to every
     * other ID in newAssociationId. customInterface copies its InterfaceWidgetDetails row,
     * customWidget copies every WidgetMonitorDetails row, and other types copy nothing. Each copy
     * is written with its own DataAccess.add.
     */
    public static void builderPollIdSetForDuplicateWidget(Long[] newAssociationId, Long widgetId) throws Exception{
        SelectQuery sq = new SelectQueryImpl(new Table("WidgetAssociation"));
        sq.addSelectColumn(new Column("WidgetAssociation", "*"));
        sq.setCriteria(new Criteria(new Column("WidgetAssociation", "WIDGETID"), (Object)widgetId, QueryConstants.EQUAL));
        sq.addSortColumn(new SortColumn("WidgetAssociation", "ASSOCIATIONID", true));
        DataObject widgetObject = DataAccess.get(sq);
        // After the ascending sort, getFirstRow gives the lowest ASSOCIATIONID; associations 101,
        // 105 and 109 give 101 as the source.
        Row widgetRow = widgetObject.getFirstRow("WidgetAssociation");
        Long associationId = (Long)widgetRow.get("ASSOCIATIONID");
        for(int i=0; i<newAssociationId.length; i++){
            if(!associationId.equals(newAssociationId[i])){
                // to check for Interface Monitor Custom widget
                if(getWidgetTypeName(newAssociationId[i]).equalsIgnoreCase("widget.typename.customInterface")){
                    SelectQuery sqi = new SelectQueryImpl(new Table("InterfaceWidgetDetails"));
            sqi.addSelectColumn(new Column("InterfaceWidgetDetails", "*"));
            sqi.setCriteria(new Criteria(new Column("InterfaceWidgetDetails", "ASSOCIATIONID"), (Object) associationId, QueryConstants.EQUAL));
            DataObject dataobject = DataAccess.get(sqi);
            Row row = dataobject.getRow("InterfaceWidgetDetails");
            DataObject associationDO = (DataObject) new WritableDataObject();
            Row newRow = new Row("InterfaceWidgetDetails");
            newRow.set("ASSOCIATIONID", newAssociationId[i]);
            newRow.set("INTERFACESNAME", row.get("INTERFACESNAME"));
            newRow.set("MONITORSNAME", row.get("MONITORSNAME"));
            associationDO.addRow(newRow);
            DataAccess.add(associationDO);
                }
                //to check for Custom Widget
                else if(getWidgetTypeName(newAssociationId[i]).equalsIgnoreCase("widget.typename.customWidget")){
                    SelectQuery sqi = new SelectQueryImpl(new Table("WidgetMonitorDetails"));
                    sqi.addSelectColumn(new Column("WidgetMonitorDetails", "*"));
                    sqi.setCriteria(new Criteria(new Column("WidgetMonitorDetails", "ASSOCIATIONID"), (Object) associationId, QueryConstants.EQUAL));
                    DataObject dataobject = DataAccess.get(sqi);
                    DataObject associationDO = (DataObject) new WritableDataObject();
                    Iterator it = dataobject.getRows("WidgetMonitorDetails");
                    while(it.hasNext()){
                        Row row = (Row)it.next();
                        Row newRow = new Row("WidgetMonitorDetails");
                        newRow.set("ASSOCIATIONID", newAssociationId[i]);
                        newRow.set("MONITORID", row.get("MONITORID"));
                        newRow.set("INSTANCE", row.get("INSTANCE"));
                        associationDO.addRow(newRow);
                    }
                    DataAccess.add(associationDO);
                }
            }
            else{
                // An entry equal to the source association is skipped; only a log line is written
                // for it.
                OpManagerLogger.printLog(4, "Report Builder Widget:: Parent widget is not present. WidgetId: "+ widgetId);
                }
            }
        
    }
    
    /**
     * Builds one "?" per device, so three devices give "IN ( ?,?,?)". It binds the names in order
     * and collects the IDs of their PolledData rows named stat. Errors are printed, and the IDs
     * read so far are returned.
     */
    private static ArrayList getDevicesPollIdList(String[] devicesList) {
        
        ResultSet rs = null;
        PreparedStatement ps = null;
        List result = new ArrayList();
        try {
            StringBuffer query = new StringBuffer("Select ID from PolledData where AGENT IN ( ");
            for (int i = 0; i < devicesList.length; i++) {
                if (i < devicesList.length - 1) {
                    query.append("?,");
                } else {
                    query.append("?");
                }
            }
            query.append(") and NAME = 'stat'");
            ps = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            int index = 1;
            for (String devname : devicesList) {
                ps.setString(index++, devname);
            }
            rs = APIDBUtil.getInstance().getResultSet(ps);
            while (rs.next()) {
                result.add(rs.getLong(1));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return (ArrayList) result;
    }
    
    /**
     * Devices are bound first and then policy names, matching the order of the two IN lists. For
     * example, "a,b" and "CPU" give "AGENT IN (?,?) AND POLICYNAME IN (?)" with a, b and CPU bound
     * to positions 1 to 3. StringTokenizer skips empty tokens, so "a,,b" yields two devices. The
     * listed PolledData names are excluded.
     */
    private static ArrayList getReportBuilderMonitorList(String deviceListStr, String monitorsPolicyStr){
        
        List<String> devices = new ArrayList<>();
        StringTokenizer devStr = new StringTokenizer(deviceListStr,",");
        String deviceFormatedStr = "";
        while(devStr.hasMoreTokens()){
            devices.add(devStr.nextToken());
            deviceFormatedStr += "?,";
        }
        deviceFormatedStr = deviceFormatedStr.substring(0, deviceFormatedStr.length()-1);
        
        List<String> monitors = new ArrayList<>();
        StringTokenizer monitorStr = new StringTokenizer(monitorsPolicyStr,",");
        String monitorFormatedStr = "";
        while(monitorStr.hasMoreTokens()){
            monitors.add(monitorStr.nextToken());
            monitorFormatedStr += "?,";
        }
        monitorFormatedStr = monitorFormatedStr.substring(0, monitorFormatedStr.length()-1);
        String query = "SELECT ID FROM POLLEDDATA pd WHERE AGENT IN ("+deviceFormatedStr+") AND POLICYNAME IN ("+monitorFormatedStr+") AND pd.NAME NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM')";
        String columnName = "ID";
        
        List result = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            int index = 1;
            for (String device : devices) {
                ps.setString(index++, device);
            }
            for (String monitor : monitors) {
                ps.setString(index++, monitor);
            }
            rs = APIDBUtil.getInstance().getResultSet(ps);
            result = new ArrayList();
            while(rs.next())
            {
                // IDs are collected as strings; saveReportBuilderPollIDDetails parses each one
                // with Long.valueOf.
                result.add(rs.getString(columnName));
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        
        return ((ArrayList)result);
    }
    
    /**
     * Runs the given SQL text as it is and collects the named column as strings in row order. If
     * the SQLException comes before the list is created, null is returned; otherwise the rows read
     * so far are returned.
     */
    public static List executeQueryString(String query,String columnName)
    {
        List result = null;
        ResultSet rs = null;
        Statement stmt = null;
        try {
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery(query);
            result = new ArrayList();
            while(rs.next())
            {
                result.add(rs.getString(columnName));
            }
            
        }catch(SQLException e){
            e.printStackTrace();
        }finally{
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
        }
        return result;
    }
    
    public static void getHideDialValue(Long widgetAssocID, EditWidgetResponse widgetResponse) throws WidgetException{
        try{
            SelectQuery sqi2 = new SelectQueryImpl(new Table("AddnlReportParams"));
            sqi2.addSelectColumn(new Column("AddnlReportParams", "*"));
            // dialHide is sent as a Boolean: the stored text goes through Boolean.parseBoolean, so
            // only "true" in any case gives true. A missing row or null value gives false, and
            // errors are printed, leaving the key unset.
            sqi2.setCriteria(new Criteria(new Column("AddnlReportParams", "ID"), (Object)widgetAssocID, QueryConstants.EQUAL).and(new Column("AddnlReportParams", "KEYCOLUMN"), (Object)"dialHide", QueryConstants.EQUAL));
            DataObject addProps = DataAccess.get(sqi2);
            Row addPropsRow = addProps.getRow("AddnlReportParams");
            if(addPropsRow != null && addPropsRow.get("VALUECOLUMN") != null){
                widgetResponse.setResponse("dialHide", Boolean.parseBoolean(addPropsRow.get("VALUECOLUMN").toString()));
            }else{
                widgetResponse.setResponse("dialHide", false);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    public static void updateHideDial(WidgetParams params, WidgetResponse response){
        try{
            SelectQuery sqi2 = new SelectQueryImpl(new Table("AddnlReportParams"));
            sqi2.addSelectColumn(new Column("AddnlReportParams", "*"));
            sqi2.setCriteria(new Criteria(new Column("AddnlReportParams", "ID"), (Object)params.reportID, QueryConstants.EQUAL).and(new Column("AddnlReportParams", "KEYCOLUMN"), (Object)"dialHide", QueryConstants.EQUAL));
            DataObject addProps = DataAccess.get(sqi2);
            Row addPropsRow = addProps.getRow("AddnlReportParams");
            // additionalRespData is replaced by a new map holding only dialHide, so any earlier
            // entries are lost. The request attribute gets the stored text, or "false".
            response.additionalRespData = new HashMap<>();
            if(addPropsRow != null && addPropsRow.get("VALUECOLUMN") != null){
                response.additionalRespData.put("dialHide", Boolean.parseBoolean(addPropsRow.get("VALUECOLUMN").toString()));
                params.request.setAttribute("dialHide",  addPropsRow.get("VALUECOLUMN").toString());
            }else{
                params.request.setAttribute("dialHide", "false");
                response.additionalRespData.put("dialHide", false);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    
    public static void saveHideDialValue(Long widgetAssocID, HttpServletRequest request) throws WidgetException{
        try{
            // Loads its own dialHide row and writes it at once with DataAccess.update. The value
            // is stored exactly as sent, including null when the parameter is absent. Errors are
            // printed and the call returns normally.
            String hideOption = request.getParameter("dialHide");
            DataObject hideDo = DataAccess.get("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "ID"), (Object)widgetAssocID, QueryConstants.EQUAL).and(new Column("AddnlReportParams", "KEYCOLUMN"), (Object)"dialHide", QueryConstants.EQUAL));
            Row r2 = hideDo.getRow("AddnlReportParams");
            if(r2 !=null){
                r2.set("VALUECOLUMN", hideOption);
                hideDo.updateRow(r2);
            } else {
                r2 = new Row("AddnlReportParams");
                r2.set("ID", widgetAssocID);
                r2.set("KEYCOLUMN", "dialHide");
                r2.set("VALUECOLUMN", hideOption);
                hideDo.addRow(r2);
            }
            DataAccess.update(hideDo);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    public static void updateBVLegendView(HttpServletRequest request){
        try{
            // Acts only when bvLegend is non-blank. The user ID comes from the request's user
            // details and the widget ID from the widgetID parameter. Any error is printed.
            String bvLegendEnabled = request.getParameter("bvLegend");
            if(bvLegendEnabled != null && !bvLegendEnabled.trim().equals("")){
                Properties userProps = APIUtil.getInstance().getUserDetailsFromRequest(request);
                Long userID = Long.valueOf(userProps.getProperty("USERID"));
                Long widgetID = Long.valueOf(request.getParameter("widgetID"));
                if(userID != null && widgetID != null){
                    updateBVLegendView(userID,widgetID,bvLegendEnabled);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    public static void updateBVLegendView(Long userID,Long widgetID,String selectedView) {
        java.sql.PreparedStatement ps = null;
        try{
            // The row is keyed by "BVWidgetLengend-" plus the widget ID, so widget 42 gives
            // "BVWidgetLengend-42". An existing row, detected by getLegendViewForBVWidget
            // returning non-null, is updated by map name alone. Otherwise a row is inserted with
            // user ID, map name and view, in the table's column order.
            String bvName = "BVWidgetLengend-"+widgetID;
            String view = getLegendViewForBVWidget(widgetID);
            if(view != null){
                NmsUtil.relapi.getConnectionPool();
                ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement("UPDATE MapViewConfig SET SELECTEDVIEW=? WHERE MAPNAME=?");
                ps.setString(1, selectedView);
                ps.setString(2, bvName);
            }else{
                NmsUtil.relapi.getConnectionPool();
                ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement("INSERT INTO MapViewConfig VALUES(?,?,?)");
                ps.setLong(1, userID);
                ps.setString(2, bvName);
                ps.setString(3, selectedView);
            }
            ps.executeUpdate();
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            try{
                if(ps != null){ ps.close(); };
            }catch(Exception ex){ ex.printStackTrace(); }
        }
    }
    
    public static String getLegendViewForBVWidget(Long widgetAssocID){
        ResultSet rs = null;
        java.sql.PreparedStatement ps = null;
        String legendEnabled = null;
        try{
            // Returns SELECTEDVIEW for the widget's legend map name, or null when no row exists or
            // the query fails. updateBVLegendView uses that null to choose INSERT over UPDATE.
            String mapName = "BVWidgetLengend-"+widgetAssocID;
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement("SELECT SELECTEDVIEW FROM MapViewConfig WHERE MAPNAME=?");
            ps.setString(1, mapName);        
            rs = APIDBUtil.getInstance().getResultSet(ps);
            if(rs.next()){
                legendEnabled = rs.getString("SELECTEDVIEW");
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            try{
                if(rs != null){ rs.close(); }
                if(ps != null){ ps.close(); };
            }catch(Exception ex){ ex.printStackTrace(); }
        }
        return legendEnabled;
    }
    
    
	/**
	 * Associates the recent alarms and infrastructure snapshot widgets to the MSP dashboard for the given customer
	 * 
	 * @param customerName
	 * @param customerID
	 */
	public static void associateMspDashboardWidget(String customerName, String customerID) throws Exception {
		long mspDashboardID = APIDBUtil.getInstance().getDashboardId("dashboard.name.mspdashboard");
		// WIDGETNAME is matched against both the localized name and the raw resource key, so the
		// widget is found whichever form is stored.
		long recentAlarmsID = DBQueryUtil.getDataAsLong("SELECT WIDGETID FROM Widget WHERE WIDGETNAME='"
				+ NmsUtil.GetString("widget.name.recentalarms") + "' OR WIDGETNAME='widget.name.recentalarms'");
		long infraSnapID = DBQueryUtil.getDataAsLong("SELECT WIDGETID FROM Widget WHERE WIDGETNAME='"
				+ NmsUtil.GetString("widget.name.infrasnap") + "' OR WIDGETNAME='widget.name.infrasnap'");
		Long[] widgetIDArray = new Long[2];
		widgetIDArray[0] = recentAlarmsID;
		widgetIDArray[1] = infraSnapID ;
		// Both widgets are associated to the dashboard in one call. The returned association IDs
		// drive the IN criteria below, so only these new placements are renamed.
		Long[] associationID = new DashboardOperations().associateWidgets(mspDashboardID, widgetIDArray);
		SelectQuery sqi = new SelectQueryImpl(new Table("WidgetAssociation"));
		sqi.addSelectColumn(new Column("WidgetAssociation", "*"));
		sqi.addSelectColumn(new Column("ReportSettings", "*"));

		sqi.addJoin(new Join("WidgetAssociation", "ReportSettings", new Criteria(
				new Column("WidgetAssociation", "ASSOCIATIONID"), new Column("ReportSettings", "ID"),
				QueryConstants.EQUAL), Join.LEFT_JOIN));

		sqi.setCriteria(
				new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), associationID, QueryConstants.IN));
		DataObject widgetDO = DataAccess.get(sqi);
		if (!widgetDO.isEmpty()) {
			Iterator itr = widgetDO.getRows("WidgetAssociation");
			while (itr.hasNext()) {
				Row widgetAssocRow = (Row) itr.next();
				// Each new placement is renamed with the customer prefix: customer name "Site1"
				// gives "Site1 - " followed by the localized widget name. With no customer name,
				// only the localized name is stored.
				widgetAssocRow.set("NAME",(customerName!=null?customerName + " - ":"")
						+ NmsUtil.GetString((String) widgetAssocRow.get("NAME")));
				widgetDO.updateRow(widgetAssocRow);
				// With a customer ID, a new ReportSettings row is added (0 stores null), MSPUtil's
				// customer-to-widget map is updated at once, and the ID is also saved as an
				// additional parameter. A failure of that last step is printed and the loop goes
				// on. Row changes are written together by the single update at the end.
				if (customerID != null) {
					Long customerId = Long.valueOf(customerID);
					Row ReportSettingsRow = new Row("ReportSettings");
					ReportSettingsRow.set("ID", (Long) widgetAssocRow.get("ASSOCIATIONID"));
					ReportSettingsRow.set("CUSTOMERID", customerId == 0 ? null : customerId);
					widgetDO.addRow(ReportSettingsRow);
					MSPUtil.getInstance().setCustomerIDVsWidgetIDMap(customerId,
							(Long) widgetAssocRow.get("ASSOCIATIONID"));
                    Map<String,String> additionalDetails = new HashMap<>();
                    additionalDetails.put("customerID", String.valueOf(customerId));
                    try{
                        ReportUtil.addAddnlParams((Long) widgetAssocRow.get("ASSOCIATIONID"), additionalDetails);
                    } catch(Exception e){
                        e.printStackTrace();
                    }
				}
			}
		}
		DataAccess.update(widgetDO);
	}

	/**
	 * This returns the dashboard name for the given dashboard ID
	 * 
	 * @param dashboardID
	 */
	public static String getDashboardName(Long dashboardID) {
		String dashboardName = null;
		try {
			// Returns DASHBOARDNAME, or null when the dashboard is not found or the query fails;
			// both cases are logged. getWidgetAuthKey skips auditing when this is null or empty.
			DataObject dataObj = DataAccess.get("Dashboard",new Criteria(new Column("Dashboard", "DASHBOARDID"), dashboardID, QueryConstants.EQUAL));
			if (!dataObj.isEmpty()) {
				dashboardName = (String) dataObj.getRow("Dashboard").get("DASHBOARDNAME");
			}
			else {
				OpManagerLogger.printLog(4, "Dashboard with ID " + dashboardID + " doesn't exist in DB");
			}
		}
		catch (Exception e) {
			OpManagerLogger.printErr(4, "Error occured while fetching DashboardName using DashboardId from DB", e);
		}
		return dashboardName;

	}
	
	public static long  getUserIdFromWidgetAuthKey(String authKey) throws Exception{
        // Reads the user ID from the embed cache entry for the key, so the key must have a live
        // cache entry.
        EmbedWidgetCache widgetCache = (EmbedWidgetCache) ITOMCacheUtil.getInstance().get("embedWidgetCache", authKey);
        return widgetCache.getUserId();
    }
	
	public static List<String> getAuthKeysForWidget(Long widgetID) {
        List<String>  authKeys = new ArrayList<>();
        try{
            // Collects every stored auth key for the widget, across all users. On error a log line
            // is written and the keys collected so far are returned, which is an empty list when
            // the query itself failed.
            DataObject dataObj = DataAccess.get("WidgetAuthKey", new Criteria(new Column("WidgetAuthKey", "WIDGETID"), widgetID, QueryConstants.EQUAL));
            if (!dataObj.isEmpty()) {
               Iterator itr = dataObj.getRows("WidgetAuthKey");
                while (itr.hasNext()) {
                   Row authKeyRow = (Row) itr.next(); 
                    authKeys.add((String)authKeyRow.get("AUTHKEY"));
                }
            }
        }catch (Exception e) {
            OpManagerLogger.printLog(4, "Couldn't fetch authKeys associated with the widgetID=" + widgetID + " to clear entries in embedWidgetCache");
        }
        
        return authKeys;
    }

}
