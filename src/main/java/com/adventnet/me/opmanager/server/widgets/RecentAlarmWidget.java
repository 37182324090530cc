/*
 * Supplies a dashboard widget that lists the latest alarms from the Alert table and lets users
 * choose which alarm severities it shows. generateWidget builds the SQL with getQuery and runs it
 * through getViewData or getViewDataDetails. getQuery appends joins and filters and pushes each
 * bind value and its type onto two parallel lists. showEdit and saveEdit read and write the
 * widget's WidgetAlarmSeverity rows, which getQuery later turns into an inner join. Subclasses
 * change behaviour through the protected fields and the getCriteria and joinQuery hooks.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.AlarmApiUtil;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.services.noc.CustomerHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RecentAlarmWidget extends DefaultWidgetDataSource
{
    /**
     * When true and no showOnly count is set, getQuery adds no TOP or limit clause; when false the
     * default cap is 10 rows.
     */
    protected boolean all = false;
    /**
     * Sent to the edit page as the opClear response value; RecentEvents sets it to "true".
     */
    protected String opClear = "false";
    /**
     * Page that showEdit sets on the edit response.
     */
    protected String editPage= "editAlarmView"; 
     /**
      * Published as the type request attribute in generateWidget and as the type value in
      * showEdit.
      */
     protected String type = "alarms";
     /**
      * Forward target that generateWidget sets on every response.
      */
     protected String showPage = "RecentAlarms";
    
    public RecentAlarmWidget()
    {
        
    }
    
    /**
     * Callers with apiVersion "v2" get a Hashtable of severity counts and rows as reportData;
     * others get a Vector of rows plus request attributes for the page. Any exception, including a
     * WidgetException from the query, is printed and swallowed, so the hide-dial value, type and
     * forward target are still set.
     */
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException
    {
        WidgetResponse response = new WidgetResponse();
        try{
    		if("v2".equals(params.apiVersion)){
                response.reportData = getViewDataDetails(params);
            }else{
                Vector viewData = getViewData(params);
                // The page attributes, including Show, are set only when at least one row came
                // back; an empty result leaves reportData null.
                if(!viewData.isEmpty()) {
                    response.reportData = viewData;
                    params.request.setAttribute("viewData", viewData);
                    Vector headerVec = null;
                    headerVec = getHeaderList();
                    params.request.setAttribute("headerList", headerVec);
                    params.request.setAttribute("Show", "true");
                }
    		}
        }
        catch(Exception e){
            e.printStackTrace();
        }
        WidgetUtil.updateHideDial(params,response);
        params.request.setAttribute("type", this.type);
        response.forward = this.showPage;
        return response;
    }

    /**
     * Translates the stored severity rows into checkbox flags for the edit page. Because
     * getDataObject uses a left join, a widget with no severity rows yields an empty iterator and
     * "All" is set. Codes 1 to 5 each set their own flag, and any other code also sets "All".
     * Example: stored rows 1 and 3 set Critical and Attention.
     */
    public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException
    {
        widgetResponse.setResponse("show", "1");
        try{
            DataObject dObj = getDataObject(widgetAssocID);
            Iterator it = dObj.getRows("WidgetAlarmSeverity",dObj.getRow("WidgetAssociation"));
            if(!it.hasNext()){
                widgetResponse.setResponse("All", "true");
            }
            while(it.hasNext()){
                Row severityRow = (Row)it.next();
                int severity = ((Integer)severityRow.get("SEVERITY")).intValue();
                switch(severity){
                    case 1:
                        widgetResponse.setResponse("Critical", "true");
                        break;
                    case 2:
                        widgetResponse.setResponse("Trouble", "true");
                        break;
                    case 3:
                        widgetResponse.setResponse("Attention", "true");
                        break;
                    case 4:
                        widgetResponse.setResponse("ServiceDown", "true");
                        break;
                    case 5:
                        widgetResponse.setResponse("Clear", "true");
                        break;
                    default:
                        widgetResponse.setResponse("All", "true");
                        break;   
                }
            }
            WidgetUtil.getHideDialValue(widgetAssocID, widgetResponse);
            widgetResponse.setResponse("opClear",this.opClear);
            widgetResponse.setResponse("type", this.type);
            WidgetUtil.setValuesInRequest(widgetAssocID,request,widgetResponse);
        }catch(DataAccessException e){
            throw new WidgetException(e);
        }
        widgetResponse.setPage(editPage);
        return widgetResponse;
    }
   
    /**
     * Writes the generic widget settings first, then the severity rows, then the hide-dial value.
     * updateSeverity loads its own DataObject, so it reads the association after the update above
     * has been persisted.
     */
    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException
    {
        try{
            DataObject dObj = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            WidgetUtil.setValuesinDO(dObj,request);
            DataAccess.update(dObj);
            RecentAlarmWidget.updateSeverity(request, widgetAssocID);
            WidgetUtil.saveHideDialValue(widgetAssocID,request);
        }
        catch(DataAccessException e){
            throw new WidgetException(e);
        }
        
        
    }
    
    
    /**
     * Runs the getQuery SQL and returns a Hashtable with two entries. "List" holds one Hashtable
     * per alarm row, in query order. "Details" holds a count of rows per severity name from
     * SeverityInfo. Example: rows of severity 1, 1 and 2 give counts of 2 and 1 under the names
     * for those two codes.
     */
    public Hashtable getViewDataDetails(WidgetParams params) throws WidgetException {
        Vector data = new Vector();
        Hashtable viewData = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        Hashtable propObj = new Hashtable();
        Hashtable toRet = new Hashtable();
        ArrayList stmtValues = new ArrayList();
        ArrayList<Integer> stmtTypes = new ArrayList<>();
        try {
            String query = getQuery(params,stmtValues,stmtTypes);
            OpManagerLogger.printLog(
                    4,
                    "WidgetID : " + params.reportID + " : " + params.name
                    + " Widget Query : \n" + query);
            stmt = NmsUtil.relapi.getConnection().prepareStatement(query);
            // Binds stmtValues with the matching stmtTypes entries, in the order getQuery appended
            // them to the SQL.
            ReportUtil.addPreparedStatementValues(stmt,stmtValues,stmtTypes);
            rs = stmt.executeQuery();
            while (rs.next()) {
                viewData = new Hashtable();
                // Column positions follow the select list in getQuery: 1 SOURCE, 2 CATEGORY, 3
                // ENTITY, 4 DISPLAYNAME, 5 SEVERITY, 6 MMESSAGE, 7 MODTIME, 8 ID, 9 POLLID.
                String source = rs.getObject(1).toString();
                String category = rs.getObject(2).toString();
                // For NetworkPath alarms, the source text is replaced by the managed object ID
                // that MODBUtil resolves for it, turned into a string.
                if("NetworkPath".equals(category)){
                    source = MODBUtil.getInstance().getMoID(source)+"";
                }
                viewData.put("source", source);
                viewData.put("category", category);
                viewData.put("entity", rs.getString(3));
                viewData.put("displayName", rs.getString(4));
                viewData.put("severity", rs.getInt(5));
                // The status icon path embeds the numeric severity, so severity 2 gives
                // status2.gif.
                viewData.put("imgsrc", "/webclient/devices/images/status" + rs.getInt(5) + ".gif");
                viewData.put("message", OpManagerServerUtil.trimAlarmMessage(rs.getString(6)));
                // MODTIME is read as a long and formatted with the default time format.
                viewData.put("ttime", ReportUtil.getInstance().formatDefaultTime(rs.getLong(7)));
                viewData.put("alarmId", rs.getObject(8));
                viewData.put("pollID", rs.getObject(9));
                String severity =SeverityInfo.getInstance().getName(rs.getInt(5));
                // propObj counts rows per severity name; the stored count is read back through
                // toString before one is added.
                if(propObj.containsKey(severity)){
                    propObj.put(severity,Integer.parseInt(propObj.get(severity).toString())+1);
                }else{
                    propObj.put(severity,1);
                }
                data.add(viewData);
            }
        } catch (SQLException e) {
            throw new WidgetException(e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
        }
            // Both keys are always present, even when the query returned no rows.
            toRet.put("Details", propObj);
            toRet.put("List", data);
        return toRet;
    }
    
    /**
     * Uses the same query and column order as getViewDataDetails but returns a plain Vector of row
     * Hashtables with no severity counts. It keeps raw column objects and adds the untrimmed
     * message as tooltipmessage.
     */
    public Vector getViewData(WidgetParams params) throws WidgetException {
        Vector data = new Vector();
        Hashtable viewData = null;
        ResultSet rs = null;        
        PreparedStatement stmt = null;
        ArrayList stmtValues = new ArrayList();
        ArrayList<Integer> stmtTypes = new ArrayList<>();
        try {
            String query = getQuery(params,stmtValues,stmtTypes);
            OpManagerLogger.printLog(
                    4,
                    "WidgetID : " + params.reportID + " : " + params.name
                    + " Widget Query : \n" + query);
            stmt = NmsUtil.relapi.getConnection().prepareStatement(query);
            ReportUtil.addPreparedStatementValues(stmt,stmtValues,stmtTypes);
            rs = stmt.executeQuery();
            while (rs.next()) {
                viewData = new Hashtable();
                String source = rs.getObject(1).toString();
                String category = rs.getObject(2).toString();
                if("NetworkPath".equals(category)){
                    source = MODBUtil.getInstance().getMoID(source)+"";
                }
                viewData.put("source", source);
                viewData.put("category", category);
                viewData.put("entity", rs.getObject(3));
                viewData.put("displayName", rs.getObject(4));
                viewData.put("severity", rs.getObject(5));
                viewData.put("imgsrc", "/webclient/devices/images/status" + rs.getInt(5) + ".gif");
                viewData.put("message", OpManagerServerUtil.trimAlarmMessage(rs.getString(6)));
                viewData.put("tooltipmessage", rs.getObject(6));
                // MODTIME is cast to Long here, so the driver must return that column as a Long
                // object or a ClassCastException follows.
                viewData.put("ttime", ReportUtil.getInstance().formatDefaultTime(((Long) rs.getObject(7)).longValue()));
                viewData.put("alarmId", rs.getObject(8));
                viewData.put("pollID", rs.getObject(9));
                data.add(viewData);
            }
        } catch (SQLException e) {
            throw new WidgetException(e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
        }
        return data;
    }

    /**
     * Assembles the alarm SQL and fills stmtValues and stmtTypes in step with each ? it writes, so
     * the two lists must start empty and stay in placeholder order. Joins come first, then the
     * severity join, then the WHERE text from getCriteria and the optional filters, then ordering
     * and the row cap.
     */
    protected String getQuery(WidgetParams params,ArrayList stmtValues,ArrayList<Integer> stmtTypes){
        String queryStr;
        String dbType = PureServerUtils.getDatabaseName();
        StringBuffer queryBuf = new StringBuffer("select ");
        // MSSQL takes its row cap as TOP right after select; MySQL and PostgreSQL get a limit
        // clause at the end, and any other database name gets no cap. Example: showOnly 25 gives
        // TOP 25 on MSSQL and limit 25 on PostgreSQL; showOnly 0 with all false gives 10.
        if(dbType.equals("MSSQL")){
            if(params.range.showOnly !=0){
                queryBuf.append(" TOP " ).append(params.range.showOnly);
            } else if(!this.all){
                queryBuf.append(" TOP 10 ");
            }
        }
        queryBuf.append(" SOURCE,CATEGORY,AL.ENTITY,AL.DISPLAYNAME,AL.SEVERITY,MMESSAGE,MODTIME,");
        queryBuf.append("AL.ID,AL.POLLID from Alert AL");
        // A customer id, or site ids in the SP edition, limits alarms to managed objects in those
        // sites; in the SP edition the siteIds string replaces the customer id.
        if (params.customerId != null || (IT360Util.isSPEdition && params.siteIds != null)) {
            String tempSiteId = params.customerId+"";
            if(IT360Util.isSPEdition) {
                tempSiteId = params.siteIds;
            }
            queryBuf.append(" INNER JOIN ManagedObject as MO ON AL.SOURCE=MO.NAME AND MO.SITEID in (" + ReportUtil.inQueryFormation(tempSiteId,stmtValues,stmtTypes)+") ");
        }
// In MSP central mode a customer filter on the MO alias is appended; a customer id of -1 uses the
// overload that takes no customer id.
if(NmsUtil.isMSPCentral && params.customerId!= null && !"".equals((String.valueOf(params.customerId)).trim())) {
                String mspCentral = "";
                
					mspCentral = "-1".equals(String.valueOf(params.customerId))?CustomerHandler.getInstance().getCustomerFilter("MO"):CustomerHandler.getInstance().getCustomerFilter("MO", Long.valueOf(params.customerId));
                queryBuf.append(mspCentral+" ");
}
        // Business view filter: keeps only sources that are members of the named group.
        if (params.bview != null) {
            queryBuf.append(" INNER JOIN GroupTable GT ON AL.SOURCE=GT.MEMBERNAME AND GT.NAME=? ");
            stmtValues.add(params.bview);
            stmtTypes.add(ReportUtil.STRING);
        }
        // The logical group filter joins ManagedObject without an alias, then keeps only objects
        // linked through LOGICALGROUPTODEVICE to one of the selected group ids.
        if (params.logicalGroupId != 0) {
            queryBuf.append("  INNER JOIN ManagedObject on AL.SOURCE=ManagedObject.NAME INNER JOIN (SELECT DISTINCT ManagedObject.MOID as MANAGEDID from ManagedObject").append(" INNER JOIN LOGICALGROUPTODEVICE as LGD ON ManagedObject.MOID=LGD.MOID ").append(" INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGD.GROUPID and LG.GROUPID IN (").append(ReportUtil.inQueryFormation(params.selectedGroupIds,stmtValues,stmtTypes)).append(")) as GroupMO ON ManagedObject.MOID=GroupMO.MANAGEDID");
        }
        boolean fromSDN = false;
        // Any non-null fromSDNWidget entry in addnlParams turns on the SDN restriction; its value
        // is not read.
        if (params.addnlParams != null && params.addnlParams.get("fromSDNWidget") != null) {
        	fromSDN = true;
        }
        if(fromSDN) {
        	// The SDN criterion below refers to ManagedObject.MOID, so the unaliased ManagedObject
        	// join is added here unless the logical group branch already added it.
        	if (queryBuf.indexOf("INNER JOIN ManagedObject on") == -1) {
        		queryBuf.append(" INNER JOIN ManagedObject on AL.SOURCE = ManagedObject.NAME");
        	}
        }
        // joinQuery returns no text here; subclasses can add joins before the severity join and
        // the WHERE clause.
        queryBuf.append(joinQuery(params));
        // Restrict to the severities selected for this widget, if any
        try{
            DataObject dObj = getDataObject(params.reportID);
            Iterator it = dObj.getRows("WidgetAlarmSeverity",dObj.getRow("WidgetAssociation"));
            // The inner join is added only when the widget has stored severities, and it keeps
            // just alarms whose severity is among them. With none stored, every severity passes
            // except those getCriteria excludes.
            if(it.hasNext()){
                queryBuf.append(" INNER JOIN WidgetAlarmSeverity ws ON AL.SEVERITY=ws.SEVERITY AND ws.ID=? ");
                stmtValues.add(params.reportID);
                stmtTypes.add(ReportUtil.LONG);
            }
        }
        catch(DataAccessException dae){
            dae.printStackTrace();
        }
        // The criteria text decides whether each optional filter below opens with WHERE or AND.
        // Here it always starts with WHERE, so those filters use AND.
        String criteria = getCriteria(params);
        queryBuf.append(criteria);
        // The NCM trap alarm widget keeps only NCM event types. On NCM builds, a login that is not
        // an admin is further limited to the sources RESTApiQueryUtil allows.
        if (params.widgetName.equalsIgnoreCase("widget.name.ncmtrapalarms")){
            queryBuf.append(" AND AL.EVENTTYPE LIKE 'NCM%'");
            try{
                if(NmsUtil.isNCM || NmsUtil.isNCMEE){
                    if(!NCMUserMgmtUtil.getInstance().isAdminServer(APIUtil.getInstance().getLoginId())){
                        if(criteria.equals("")){
                            queryBuf.append(" WHERE ");
                        }else{
                            queryBuf.append(" AND ");
                        }
                        String allowedSources = RESTApiQueryUtil.getInstance().getAllowedSourcesForAlarms(null);
                        queryBuf.append(" AL.SOURCE IN (").append(RESTApiQueryUtil.inQueryFormationStr(allowedSources, stmtValues,stmtTypes)).append(")");
                    }
                }
            }catch(Exception e){
                throw new RuntimeException(e);
            }
            
        }
        if(params.category != null) {
            if(criteria.equals("")){
                queryBuf.append(" WHERE ");
            }else{
                queryBuf.append(" AND ");
            }
            queryBuf.append(" AL.CATEGORY=? ");
            stmtValues.add(params.category);
            stmtTypes.add(ReportUtil.STRING);
        }
        // A severity request parameter adds a further IN filter on top of the widget's stored
        // severities.
        String severity = params.request.getParameter("severity");
        if(severity != null) {
            if(criteria.equals("")){
                queryBuf.append(" WHERE ");
            }else{
                queryBuf.append(" AND ");
            }
            queryBuf.append(" AL.SEVERITY IN ("+ReportUtil.inQueryFormation(severity,stmtValues,stmtTypes)+")");
        }
        if (fromSDN) {
        	if(criteria.equals("")){
        		queryBuf.append(" WHERE ");
        	}else{
        		queryBuf.append(" AND ");
        	}
        	// Keeps only managed objects that appear as ACI, APIC or ACI fabric objects.
        	queryBuf.append("(ManagedObject.MOID IN (SELECT ACIID FROM ACIObject) OR "
        			+ "ManagedObject.MOID IN (SELECT APICID FROM APICObject) OR "
        			+ "ManagedObject.MOID IN (SELECT ACIFABRICID from ACIFabricObject))");
        }
        // Newest modification time comes first, so the row cap keeps the most recent alarms.
        queryBuf.append(" order by AL.MODTIME DESC");
        if(dbType.equals("MYSQL") || dbType.equals("POSTGRESQL")){
            if(params.range.showOnly !=0){
                queryBuf.append(" limit ").append(params.range.showOnly);
            } else if(!this.all){
                queryBuf.append(" limit 10");
            }
        }
        queryStr = queryBuf.toString() ;
        return queryStr;
    }
    
    /**
     * Loads a widget association row with its WidgetAlarmSeverity children, joined where ID equals
     * ASSOCIATIONID. The left join returns the association even when it has no severity rows,
     * which callers read as all severities.
     */
    public static DataObject getDataObject(Long widgetAssocID ) throws DataAccessException{
         SelectQuery sqi = new SelectQueryImpl(new Table("WidgetAssociation"));
        sqi.addSelectColumn(new Column("WidgetAssociation", "*"));
        sqi.addSelectColumn(new Column("WidgetAlarmSeverity", "*"));
        sqi.addJoin(new Join("WidgetAssociation","WidgetAlarmSeverity",new String[]{"ASSOCIATIONID"},new String[]{"ID"},Join.LEFT_JOIN));
        sqi.setCriteria(new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), widgetAssocID, QueryConstants.EQUAL));

        return DataAccess.get(sqi);
    }
   
    /**
     * Brings the stored severity rows in line with the edit form's checkboxes. With no All
     * parameter, each code from 1 to 5 is added when its box is on and not yet stored, and handled
     * as a removal when its box is off and stored. With All present, every severity row is
     * deleted, which showEdit and getQuery treat as no restriction. Example: with 1 stored and
     * Critical and Attention on, only 3 is added.
     */
    public static void updateSeverity(HttpServletRequest request,Long widgetAssocID ) throws DataAccessException{
        DataObject dObj = getDataObject(widgetAssocID);
         Row widgetAssocRow = dObj.getRow("WidgetAssociation");
         // The association row is marked as updated in the same DataObject that is saved at the
         // end.
         dObj.updateRow(widgetAssocRow);
            Iterator it = dObj.getRows("WidgetAlarmSeverity",widgetAssocRow);
            // Holds the codes already stored, used to skip duplicates when adding.
            Vector severityVec = new Vector();
            while(it.hasNext()){
                Row severityRow = (Row)it.next();
                Integer temp = (Integer)severityRow.get("SEVERITY");
                severityVec.add(temp);
            }
            if(request.getParameter("All") == null){
                // A box counts as on only when its parameter equals "on"; any other value, or no
                // parameter, counts as off.
                if(request.getParameter("Critical") != null && request.getParameter("Critical").equals("on")){
                    if(!severityVec.contains(new Integer(1))){
                        setSeverityInDo(dObj,new Integer(1),request);
                    }
                }else if(severityVec.contains(new Integer(1))){
                    Row severityRow = dObj.getRow("WidgetAlarmSeverity",widgetAssocRow);
                    severityRow.set("SEVERITY",new Integer(1));
                    dObj.deleteRow(severityRow);
                }
                if(request.getParameter("Trouble") != null && request.getParameter("Trouble").equals("on")){
                    if(!severityVec.contains(new Integer(2))){
                        setSeverityInDo(dObj,new Integer(2),request);
                    }
                }else if(severityVec.contains(new Integer(2))){
                    Row severityRow = dObj.getRow("WidgetAlarmSeverity",widgetAssocRow);
                    severityRow.set("SEVERITY",new Integer(2));
                    dObj.deleteRow(severityRow);
                }
                if(request.getParameter("Attention") != null && request.getParameter("Attention").equals("on")){
                    if(!severityVec.contains(new Integer(3))){
                        setSeverityInDo(dObj,new Integer(3),request);
                    }
                }else if(severityVec.contains(new Integer(3))){
                    Row severityRow = dObj.getRow("WidgetAlarmSeverity",widgetAssocRow);
                    severityRow.set("SEVERITY",new Integer(3));
                    dObj.deleteRow(severityRow);
                }
                if(request.getParameter("ServiceDown") != null && request.getParameter("ServiceDown").equals("on")){
                    if(!severityVec.contains(new Integer(4))){
                        setSeverityInDo(dObj,new Integer(4),request);
                    }
                }else if(severityVec.contains(new Integer(4))){
                    Row severityRow = dObj.getRow("WidgetAlarmSeverity",widgetAssocRow);
                    severityRow.set("SEVERITY",new Integer(4));
                    dObj.deleteRow(severityRow);
                }
                if(request.getParameter("Clear") != null && request.getParameter("Clear").equals("on")){
                    if(!severityVec.contains(new Integer(5))){
                        setSeverityInDo(dObj,new Integer(5),request);
                    }
                }else if(severityVec.contains(new Integer(5))){
                    Row severityRow = dObj.getRow("WidgetAlarmSeverity",widgetAssocRow);
                    severityRow.set("SEVERITY",new Integer(5));
                    dObj.deleteRow(severityRow);
                }
            }else{
                dObj.deleteRows("WidgetAlarmSeverity", widgetAssocRow);
            }     
            // All additions and deletions are persisted together in this one update.
            DataAccess.update(dObj);
    }
    
    /**
     * Adds one severity row to the DataObject. Its ID comes from the request's widgetID parameter,
     * parsed with Long.valueOf, so a missing or non-numeric value throws NumberFormatException.
     */
    private static void setSeverityInDo(DataObject dObj,Integer severity,HttpServletRequest request)
    throws DataAccessException
    {
        Row tempRow = new Row("WidgetAlarmSeverity");
        tempRow.set("ID",Long.valueOf(request.getParameter("widgetID")));
        tempRow.set("SEVERITY",severity);
        dObj.addRow(tempRow);
    }
    
    /**
     * Six column keys that generateWidget hands to the page as headerList for requests that are
     * not v2.
     */
    public static Vector getHeaderList(){
        Vector headers = new Vector();
        headers.add("source");
        headers.add("message");
        headers.add("severity");
        headers.add("who");
        headers.add("category");
        headers.add("modTime");
        return headers;
    }
    /**
     * Base filter for every alarm query: drops severity 5, the code that showEdit labels Clear,
     * and appends the product filter from AlarmApiUtil when that filter is not empty. A subclass
     * returning an empty string makes getQuery's optional filters open with WHERE.
     */
    protected String getCriteria(WidgetParams params){
        String criteria = " WHERE AL.SEVERITY!=5 ";
        String productFilter = AlarmApiUtil.getInstance().getProductFilterAlertQuery("AL");
        if(!productFilter.equals("")) {
            criteria += " AND " + productFilter;
        }
        return criteria;
    }
    
    /**
     * Hook for extra joins; it adds nothing here.
     */
    protected String joinQuery(WidgetParams params){
    return "";    
    }
}
