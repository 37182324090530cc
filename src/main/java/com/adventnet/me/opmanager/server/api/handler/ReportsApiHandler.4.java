package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil;
import com.adventnet.me.opmanager.server.report.ReportConstants;
import com.adventnet.me.opmanager.server.report.ReportDataUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.report.ReportsDataStore;
import com.adventnet.me.opmanager.server.service.NTServicesDBUtil;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.server.util.ScheduleReportUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportsApiHandler extends DefaultAPIHandler{

    /**
     * Loads the definition together with its optional additional criteria and parameter rows, all
     * keyed by the given report ID.
     */
    private DataObject getBaseDetails(Long originalID) throws DataAccessException{

        SelectQuery sq = new SelectQueryImpl(new Table("ReportDefinition"));
        sq.addSelectColumn(new Column("ReportDefinition", "*"));
        sq.addSelectColumn(new Column("ReportAdditionalCriteria", "*"));
        sq.addSelectColumn(new Column("AddnlReportParams", "*"));
        sq.addJoin(new Join("ReportDefinition", "ReportAdditionalCriteria", new String[]{"ID"}, new String[]{"REPORTID"}, 1));
        sq.addJoin(new Join("ReportDefinition", "AddnlReportParams", new String[]{"ID"}, new String[]{"ID"}, 1));
        sq.setCriteria(new Criteria(new Column ("ReportDefinition", "ID"), originalID, 0));
        return DataAccess.get(sq);
    }

    private Object getReportType(String typeName) throws DataAccessException{
        // Expects exactly one matching type. If the name is not found, getRow returns nothing and
        // this throws NullPointerException.
        return DataAccess.get("ReportType", new Criteria(new Column("ReportType","NAME"),typeName,0)).getRow("ReportType").get("ID");
    }

    private void updateFieldParams(DataObject toWrite,Object id, HttpServletRequest request) throws DataAccessException{
        String selectedColumnsStr = request.getParameter("selectedColumnsStr");
        // The columns keep their order from the comma-separated parameter. For "5,c_3" the level
        // is 0 for property 5 and 1 for custom field 3. A null parameter makes the tokenizer
        // throw.
        StringTokenizer st2 = new StringTokenizer(selectedColumnsStr, ",");
        int i=0;
        while(st2.hasMoreElements()){
            Row fieldRow = new Row ("InventoryFieldProps");
            fieldRow.set("ID",addInventoryField(toWrite, id, (String)st2.nextElement()));
            fieldRow.set("LEVEL",new Integer(i));
            toWrite.addRow(fieldRow);
            i++;
        }
    }

    private void updateSummaryField(DataObject toWrite,Object id, HttpServletRequest request, String propKey) throws DataAccessException{
        Row fieldRow = new Row ("InventorySummaryField");
        // The request parameter must be present. A null value fails at startsWith in
        // addInventoryField.
        fieldRow.set("ID",addInventoryField(toWrite, id, request.getParameter(propKey)));
        toWrite.addRow(fieldRow);
    }

    private Object addInventoryField(DataObject toWrite,Object id, String summaryProp) throws DataAccessException{
        Row uRow = new Row ("InventoryFieldUID");
        toWrite.addRow(uRow);
        // The ID is read after the row is added to the data object, so it is the value assigned to
        // the new InventoryFieldUID row. The custom or MO field row below is linked to it.
        Object uid = uRow.get("ID");
        // A "c_" prefix marks a custom field whose integer ID follows, so "c_12" gives FIELDID 12.
        // Any other value must parse as a Long property ID, or this throws NumberFormatException.
        if(summaryProp.startsWith("c_")){
            Row custRow = new Row ("InventoryCustomFields");
            custRow.set("ID", uid);
            custRow.set("REPORTID",id );
            custRow.set("FIELDID", Integer.valueOf(summaryProp.substring(2)));
            toWrite.addRow(custRow);
        }else{
            Row moRow = new Row("InventoryMOFields");
            moRow.set("ID", uid);
            moRow.set("REPORTID",id );
            moRow.set("PROPID", Long.valueOf(summaryProp));
            toWrite.addRow(moRow);
        }
        return uid;
    }

    private Long getGraphID(HttpServletRequest request, int perfRepType){
        String fieldStr = null;
        switch(perfRepType){
            case 3:
                fieldStr = "exchangeMon";
                break;
            case 4:
                fieldStr =  "mssqlMon";
                break;
            case 5:
                fieldStr =  "adMon";
                break;
            default:
                fieldStr = "perfMon";
        }
        // Perf report types 3, 4 and 5 read their graph ID from a monitor-specific parameter, and
        // all other types read "perfMon". A missing or non-numeric value throws
        // NumberFormatException.
        return Long.valueOf(request.getParameter(fieldStr));
    }

    private String getGraphType(Object graphID) throws DataAccessException{
        SelectQuery sqi = new SelectQueryImpl(new Table("GRAPHTYPE"));
        sqi.addSelectColumn(new Column("GRAPHTYPE", "*"));
        sqi.addSelectColumn(new Column("GRAPHDETAILS", "*"));
        sqi.addJoin(new Join("GRAPHTYPE","GRAPHDETAILS", new Criteria(new Column("GRAPHTYPE", "GRAPHTYPEID"), new Column("GRAPHDETAILS", "GRAPHTYPEID"), 0).and(new Column("GRAPHDETAILS", "GRAPHID"), graphID, 0), 2));
        // Takes the type of the first matching graph. A graph ID with no details row leads to a
        // NullPointerException.
        return DataAccess.get(sqi).getRow("GRAPHTYPE").get("GRAPHTYPENAME").toString();
    }

    private Object getDataSource(String dataSrcName) throws DataAccessException{
        // Like getReportType, an unknown data source name fails with NullPointerException rather
        // than returning null.
        return DataAccess.get("ReportDataSource", new Criteria(new Column("ReportDataSource","NAME"),dataSrcName, 0)).getRow("ReportDataSource").get("ID");
    }

    private Long getReportWidgetID() throws DataAccessException{
        DataObject repWidgetDo = new WritableDataObject();
        Row reportWidgetRow = new Row("ReportWidgetID");
        repWidgetDo.addRow(reportWidgetRow);
        // Adding the empty row to the database is what assigns the new widget ID. The row is read
        // back from the returned data object because the ID is only set there.
        repWidgetDo = DataAccess.add(repWidgetDo);
        reportWidgetRow = repWidgetDo.getFirstRow("ReportWidgetID");
        return (Long)reportWidgetRow.get("ID");
    }

    private void setAllServiceMonitors(TreeSet services, Map servMap) {
        // Key "0" stands for the all-services choice and is put first. A service literally named
        // "0" would replace it.
        servMap.put("0", NmsUtil.GetString("webclient.reports.createreport.allservices"));
        Iterator itr = services.iterator();
        while (itr.hasNext()) {
            String service = (String) itr.next();
            servMap.put(service,service);
        }
    }
    
    private void setAllServices(DataObject serviceDO,Map servMap) throws Exception{
        // Service names are the keys and display names the values. A later row with the same name
        // overwrites an earlier one.
        servMap.put("0", NmsUtil.GetString("webclient.reports.createreport.allservices"));
        Iterator itr = serviceDO.getRows("ServicesDefinition");
        while(itr.hasNext()){
            Row serviceRow =(Row) itr.next();
            servMap.put(serviceRow.get("SERVICENAME").toString(),serviceRow.get("DISPLAYNAME").toString());
        }
    }
   
    /**
     * Process display names serve as both key and value, so distinct processes that share a
     * display name collapse into one entry.
     */
    private void setAllProcesses(Map servMap) throws Exception{
        Map procMap = ProcessMonitorDBUtil.getInstance().getProcessDispNameMap();
        Iterator itr = procMap.keySet().iterator();
        servMap.put("0", NmsUtil.GetString("webclient.reports.createreport.allprocesses"));
        while(itr.hasNext()){
            String dispName = (String)itr.next();
            servMap.put(dispName, dispName);
        }
    }
    private void setAllNTservices(Map servMap) throws Exception {
        Iterator iterator;
        // Keys are service IDs mapped to display names, alongside the "0" all-services entry.
        Map allServIDVSDistinctDispName = NTServicesDBUtil.getInstance().getAllServicesIDVsUniqueDispName();
        servMap.put("0", NmsUtil.GetString("webclient.reports.createreport.allservices"));
        for (iterator = allServIDVSDistinctDispName.keySet().iterator(); iterator.hasNext();) {
            String displayName;
            String serviceID = (String) iterator.next();
            displayName = (String) allServIDVSDistinctDispName.get(serviceID);
            servMap.put(serviceID, displayName);
        }
    }

    /**
     * Only graphs whose poll template is numeric are returned for the vendor, sorted by display
     * name.
     */
    private DataObject getVendorMonitors(Long vendorID) throws DataAccessException{

        SelectQuery sq = new SelectQueryImpl(new Table("GRAPHDETAILS"));
        sq.addSelectColumn(new Column("GRAPHDETAILS", "GRAPHID"));
        sq.addSelectColumn(new Column("GRAPHDETAILS", "PROTOCOLID"));
        sq.addSelectColumn(new Column("GRAPHDETAILS", "DISPLAYNAME"));
        sq.addSelectColumn(new Column("POLLDATATEMPLATE", "GRAPHID"));
        sq.addSelectColumn(new Column("POLLDATATEMPLATE", "ISNUMERIC"));
        sq.addSelectColumn(new Column("VENDORGRAPHDETAILS", "*"));
        sq.addSelectColumn(new Column("PROTOCOLDETAILS", "*"));
        sq.addJoin(new Join("GRAPHDETAILS", "VENDORGRAPHDETAILS", new String[]{"GRAPHID"},new String[]{"GRAPHID"},2));
        sq.addJoin(new Join("GRAPHDETAILS", "POLLDATATEMPLATE", new String[]{"GRAPHID"},new String[]{"GRAPHID"},2));
        sq.addJoin(new Join("GRAPHDETAILS", "PROTOCOLDETAILS", new String[]{"PROTOCOLID"},new String[]{"PROTOCOLID"},2));
        Criteria crit = new Criteria(new Column ("VENDORGRAPHDETAILS","VENDORID"),vendorID,0);
        crit = crit.and(new Criteria(new Column ("POLLDATATEMPLATE","ISNUMERIC"),Boolean.TRUE,0));
        sq.setCriteria(crit);
        sq.addSortColumn(new SortColumn("GRAPHDETAILS","DISPLAYNAME", true));
        return DataAccess.get(sq);
    }

    /**
     * Unlike the vendor query, standard monitors are not filtered on numeric poll templates.
     */
    private DataObject getStdMonitors(Long stdID) throws DataAccessException{

        SelectQuery sq = new SelectQueryImpl(new Table("GRAPHDETAILS"));
        sq.addSelectColumn(new Column("GRAPHDETAILS", "GRAPHID"));
        sq.addSelectColumn(new Column("GRAPHDETAILS", "PROTOCOLID"));
        sq.addSelectColumn(new Column("GRAPHDETAILS", "DISPLAYNAME"));
        sq.addSelectColumn(new Column("STANDARDGRAPHDETAILS", "*"));
        sq.addSelectColumn(new Column("PROTOCOLDETAILS", "*"));
        sq.addJoin(new Join("GRAPHDETAILS", "STANDARDGRAPHDETAILS", new String[]{"GRAPHID"}, new String[]{"GRAPHID"}, 2));
        sq.addJoin(new Join("GRAPHDETAILS", "PROTOCOLDETAILS", new String[]{"PROTOCOLID"}, new String[]{"PROTOCOLID"}, 2));
        sq.setCriteria(new Criteria(new Column ("STANDARDGRAPHDETAILS", "STANDARDID"), stdID, 0));
        sq.addSortColumn(new SortColumn("GRAPHDETAILS","DISPLAYNAME", true));
        return DataAccess.get(sq);
    }

    public void getReportsList(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        boolean isFavourite = "true".equalsIgnoreCase(request.getParameter("isFavouriteNeeded"));
	// The user is resolved from the API key. An unknown key fails here before any query is built.
	String userId       = util.getUserDetailsForKey(request.getParameter("apiKey")).getProperty("USERID");
	boolean isUserAuthorized          = UserUtil.getInstance().isUserAuthorized(Long.parseLong(userId));
        
        
        
        boolean isSchedule = "true".equalsIgnoreCase(request.getParameter("isSchedule"));
        Vector toRet = new Vector();
        Map promoMap = new HashMap();
        SelectQuery sqi = new SelectQueryImpl(new Table("ReportDefinition"));
        sqi.addSelectColumn(new Column("ReportDefinition", "*"));
        sqi.addSelectColumn(new Column("ReportType", "*"));
        sqi.addSelectColumn(new Column("CustomReport", "*"));
        sqi.addSelectColumn(new Column("MyFavouriteReports", "*"));

        sqi.addSelectColumn(new Column("ReportDataSource", "*"));
        sqi.addJoin(new Join("ReportDefinition", "ReportType", new String[]{"TYPE"}, new String[]{"ID"}, 2));
        sqi.addJoin(new Join("ReportDefinition", "CustomReport", new String[]{"ID"}, new String[]{"ID"}, 1));

        sqi.addJoin(new Join("ReportDefinition", "ReportDataSource", new String[]{"DATASOURCE"}, new String[]{"ID"}, 1));
        // Downtime maintenance reports are always excluded. Advanced reports are excluded unless
        // the list is for scheduling.
        Criteria criteria = new Criteria(new Column("ReportType", "NAME"), "Downtime Maintenance Report", 1);
        if (!isSchedule) {
            criteria = criteria.and(new Criteria(new Column("ReportType", "NAME"), "Advanced Reports", 1));
        }
        if ("true".equalsIgnoreCase(request.getParameter("hideintegratedReports"))){
            criteria = criteria.and(new Criteria(new Column("ReportType", "NAME"), "Custom Reports", 1));
        }
        if("true".equals(request.getParameter("hideForecastTrendReport"))){
            criteria = criteria.and(new Criteria(new Column("ReportDataSource","CLASSNAME"),"com.adventnet.me.opmanager.server.reports.ForecastTrendReports",1));
        }
        // On a lite central console, a report is kept if its type is an allowed console type or
        // its data source class is allowed.
        if (EEFrameworkUtil.isLiteModeCentral()) {
            Criteria systemInvenAndAdv = new Criteria(new Column("ReportType", "NAME"), ReportUtil.distributeConsoleReportTypes.toArray(), 8);
            Criteria allDataSources = new Criteria(new Column("ReportDataSource", "CLASSNAME"), ReportConstants.ALLOWED_DATASOURCES_FOR_EECONSOLE.toArray(), 8);
            Criteria finalCriteria = systemInvenAndAdv.or(allDataSources);
            criteria = criteria.and(finalCriteria);
        }
        if (NmsUtil.isOPMLiteEdition) {
            criteria = criteria.and(new Criteria(new Column("ReportType", "NAME"), ReportConstants.LITE_EDITION_ALLOWED_REPORT_TYPES, 8));
        }
        if (GroupUserUtil.getInstance().isIntfGroupUser()) {
            criteria = criteria.and(new Criteria(new Column("ReportType", "NAME"), ReportConstants.ALLOWED_REPORT_TYPES_FOR_INTERFACE_USER, 8));
        }
        // The favourite join carries the user ID in its own condition rather than in the query
        // criteria, so reports that are not favourites still come back, just without a
        // MyFavouriteReports row.
        sqi.addJoin(new Join("ReportDefinition", "MyFavouriteReports", new Criteria(new Column("ReportDefinition", "ID"), new Column("MyFavouriteReports", "ID"), 0).and(new Column("MyFavouriteReports", "USERID"), userId, 0), 1));
        
        
        sqi.setCriteria(criteria);
        // Types come in ascending ID order, and reports within each type in descending ID order.
        sqi.addSortColumn(new SortColumn(new Column("ReportType", "ID"),true));
        sqi.addSortColumn(new SortColumn(new Column("ReportDefinition", "ID"),false));
        List apmReportsList = null;
        // The APM check uses the user ID from APIUtil, not the ID looked up from the API key
        // above.
        long userID = APIUtil.getInstance().getUserId();
        boolean status = ReportDataUtil.getInstance().checkAPMStatusForReports(userID);
        if(!status){
            apmReportsList = ReportsDataStore.getInstance().getApmReportNames();
        }
        try {
            DataObject repDO = DataAccess.get(sqi);
            Vector favReports = new Vector();
            String url = "/reports/GenerateReports.do?firstTime=true&reportID=";
            Iterator it = repDO.getRows("ReportType");
            while (it.hasNext()) {
                Row typeRow = (Row) it.next();
                String displayNameStr = (String) typeRow.get("NAME");
                Properties p = new Properties();
                toRet.add(p);
                p.put("displayName", NmsUtil.GetString(displayNameStr));
                p.put("Name", displayNameStr);
                Vector groupList = new Vector();
                p.put("list", groupList);
                Properties grpProps = new Properties();
                groupList.add(grpProps);
                grpProps.setProperty("title", "");
                Vector reportList = new Vector();
                grpProps.put("list", reportList);
                // Report definitions are read back grouped under their type row, so each type's
                // list holds only its own reports, in the descending ID order set below.
                Iterator repIt = repDO.getRows("ReportDefinition", typeRow);
                while (repIt.hasNext()) {
                    Properties repProps = new Properties();
                    Row repDefRow = (Row) repIt.next();
                    try {
                        // A report that fails validation, or whose validation throws, is skipped
                        // alone, so one bad definition never empties the whole listing.
                        if (!(ReportDataUtil.getInstance().validateReportId((Long) repDefRow.get("ID"), request))) {
                            continue;
                        }
                    } catch (Exception ex) {
                        OpManagerLogger.printErr(1, "ReportsApiHandler:: Failed in Validate report id, Report Name: " + repDefRow.get("NAME"), ex);
                        continue;
                    }
                    // Reports named in the APM list are left out only when listing for scheduling
                    // and the APM check at the top returned false; in every other case each
                    // validated report is listed.
                    if (!(isSchedule && apmReportsList!=null &&( apmReportsList.contains(repDefRow.get("NAME").toString())))) {
                        Object reportName = repDefRow.get("NAME");
                        repProps.put("displayName", NmsUtil.GetString((String) reportName));
                        repProps.put("Name", reportName);
                        repProps.put("id", repDefRow.get("ID"));
                        repProps.setProperty("desc", NmsUtil.GetString((String) repDefRow.get("DESCRIPTION")));
                        repProps.setProperty("url", url + repDefRow.get("ID"));
                        reportList.add(repProps);
                        repProps.setProperty("isCustom", Boolean.toString(repDO.getRows("CustomReport", repDefRow).hasNext()));
                        if("True".equalsIgnoreCase(repProps.getProperty("isCustom")))
                            repProps.setProperty("customStatus", "True");
                        else
                            repProps.setProperty("customStatus", "False");
                        // A favourite report's properties object goes both into its type list and
                        // into the favourites list, so both lists hold the same object.
                        if (repDO.getRows("MyFavouriteReports", repDefRow).hasNext()) {
                            repProps.setProperty("isFavourite", "True");
                            favReports.add(repProps);
                        }
                    }
                }
                // Server health and audit entries are added in code, not from the database. They
                // appear only under the type named "System", only for a server role other than 1,
                // and never for interface group users. Audit also needs an authorized user.
                if (displayNameStr.equalsIgnoreCase("System") && NmsUtil.getServerRole() != 1 && !GroupUserUtil.getInstance().isIntfGroupUser()) {
                    Properties serverhealthRepProps = new Properties();
                    serverhealthRepProps.put("displayName", NmsUtil.GetString("webclient.reports.name.dcerrfornctlogs"));
                    serverhealthRepProps.put("id", "ServerHealthReport");
                    serverhealthRepProps.setProperty("desc", NmsUtil.GetString("webclient.reports.desc.dcerrfornctlogs"));
                    reportList.add(serverhealthRepProps);
                }
                if (displayNameStr.equalsIgnoreCase("System") && isUserAuthorized && NmsUtil.getServerRole() != 1 && !GroupUserUtil.getInstance().isIntfGroupUser()) {
                    Properties auditRepProps = new Properties();
                    auditRepProps.put("displayName", NmsUtil.GetString("webclient.auditreport.header"));
                    auditRepProps.put("id", "Audit");
                    auditRepProps.setProperty("desc", NmsUtil.GetString("webclient.auditreport.header"));
                    auditRepProps.setProperty("url", "/reports/AuditReport.do");
                    reportList.add(auditRepProps);
                }
                
            }
            // The favourites section is appended after all type sections, so it is always the last
            // type entry before the promo map.
            if (isFavourite) {
                Properties favP = new Properties();
                toRet.add(favP);
                favP.setProperty("displayName", NmsUtil.GetString("My Favorites"));
                favP.setProperty("Name", "My Favorites");
                Vector favGroup = new Vector();
                favP.put("list", favGroup);
                Properties favGrpProps = new Properties();
                favGroup.add(favGrpProps);
                favGrpProps.setProperty("title", "");
                favGrpProps.put("list", favReports);
            }
            promoMap.put("FavoriteReports",favReports.size()!=8);
            promoMap.put("ScheduleReports",ScheduleReportUtil.getInstance().isScheduleReportConfigured());
            promoMap.put("CustomReports",ReportUtil.getInstance().iscustomReportCreated());
            
            // The promo map is added as the final element of the returned list, after the type
            // sections.
            toRet.add(promoMap);
            params.resp.prop.put("reportsDataList", toRet);
            params.resp.getReportsDataResponse(params, request, response);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    
    
}
