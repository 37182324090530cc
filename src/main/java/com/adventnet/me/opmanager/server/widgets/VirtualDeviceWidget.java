/*
 * Supplies a dashboard widget and a set of fixed reports for virtual infrastructure.
 * generateWidget returns a cached response when one exists. Otherwise getData builds a UNION ALL
 * query across the stats tables for the chosen period and groups min, max and average values per
 * device, and getAddnlReportValues then merges in the widget's stored key/value settings and picks
 * a TopN or Grid load type from the stored graph unit. showEdit and saveEdit read and write those
 * same AddnlReportParams rows (virtualType, entityType, graphName, reportType and graphUnit), and
 * saveEdit evicts the widget from the report cache. generateReport picks one of four inventory
 * reports by report name and fills its headers and rows from the vendor utility classes.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.reports.ReportDataSource;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.OpmanagerReportCache;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.nutanix.NutanixUtil;
import com.calvodex.opmanager.virtual.hyperv.util.HyperVUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import com.calvodex.opmanager.virtual.xen.util.XenUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class VirtualDeviceWidget extends DefaultWidgetDataSource implements ReportDataSource {
    protected String pageDef = "deviceList";
    /**
     * Copied into the forward field of every freshly built widget response.
     */
    protected String widgetForward = "VirtualDeviceWidget";
    /**
     * Three column headers (device name, min value, max value), resolved through NmsUtil.GetString
     * when the instance is created and copied into each new response's headers list.
     */
    protected String[] localisedColumnNames = { NmsUtil.GetString("opmanager.reports.column.header.utilization.devicename"), 
                                                NmsUtil.GetString("opmanager.reports.column.header.utilization.minvalue"),
                                                NmsUtil.GetString("opmanager.reports.column.header.utilization.maxvalue")};
        
    @Override
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        // Standard edition gets an empty response before any cache lookup or query runs.
        if (NmsUtil.isOPMStandardEdition) {
            return new WidgetResponse(); 
        }
        OpmanagerReportCache reportCache = OpmanagerReportCache.getInstance();

        // The cache is keyed by report ID and user name, so each user gets a separate cached copy
        // of the same widget.
        WidgetResponse cachedRep = (WidgetResponse)reportCache.getObject(params.reportID,params.userName);
        if(cachedRep != null) {
          Map graphMap = cachedRep.additionalRespData;
          // A cached response skips getAddnlReportValues, so the load type is derived here from
          // the graphUnit already stored in the cached map. "Percentage" or "%" gives TopN and
          // anything else, including a missing map, gives Grid.
          if(graphMap != null && ("Percentage".equals(graphMap.get("graphUnit"))|| "%".equals(graphMap.get("graphUnit")))){
              params.loadType = "TopN";
          }else {
              params.loadType = "Grid";
          }
          return cachedRep;
        }

        WidgetResponse toRet = new WidgetResponse();
        // A new list is built from the array so later changes to headers do not write through to
        // the shared field.
        toRet.headers = new ArrayList<String>(Arrays.asList(localisedColumnNames));
        // getData must run before the tableNames key is removed below, because getData is the
        // method that stores that list in additionalRespData.
        toRet.reportData = getData(params,toRet);
        getAddnlReportValues(params,toRet);
	toRet.forward = widgetForward;
                
        // The table list is taken out of the response data so it is not sent to the client, and it
        // is then used to link this widget ID to those tables in the cache.
        List tableNames = (List)toRet.additionalRespData.remove("tableNames");

        //Put widgetID associated with tableNames
        OpManagerUtil.getInstance().addWidgetIDAssociatedWithTable(reportCache,toRet,tableNames,params);
        
        return toRet;
    }
    
    /**
     * Builds and runs one aggregate query per call. The inner SELECT is a template with a
     * $tableName placeholder that is stamped out once per stats table and joined with UNION ALL.
     * The outer SELECT regroups the union by device and applies ordering and limits. Prepared
     * statement values are collected in two parallel lists, values and their TopoDBUtil types, and
     * these must stay in the same order as the ? placeholders.
     */
    private List getData(ReportParams params,ReportResponse resp) throws DataNotFoundException {
        long startTime = params.time.startTime;
        long endTime = params.time.endTime;
        // 3888000000 ms is 45 days × 86,400,000 ms. Longer custom windows put the localized
        // message on the request under "errorMessage" and then throw.
        if(params.time.timeWindow && ((endTime - startTime) > 3888000000L)) {//should be within 45 days
            params.request.setAttribute("errorMessage",NmsUtil.GetString("webclient.reports.tags.changePeriod"));
            throw new DataNotFoundException();//No i18N
        }
        String graphName = "",virtualType = "";
        // A missing graphName key, or a null addnlParams map, raises a NullPointerException on
        // toString, which becomes a DataNotFoundException naming the parameter.
        try{
            graphName = params.addnlParams.get("graphName").toString();//No i18N
        }
        catch(NullPointerException e){
            throw new DataNotFoundException("Parameter graphName is missing");
        }
        try{
            virtualType = params.addnlParams.get("virtualType").toString();//No i18N
        }
        catch(NullPointerException e){
           throw new DataNotFoundException("Parameter virtualType is missing");
        }
        // The list covers the period from startTime to endTime. An empty list means there is no
        // data to query.
        List tableList = DynamicTableHandler.getInstance().getTables(startTime,endTime,params.time.timeWindow);
        if(tableList.isEmpty()) {
            throw new DataNotFoundException();
        }
        Iterator it = tableList.iterator();
        String tableName = (String)it.next();
        // Only the first table name sets the granularity. A name that starts with neither the
        // daily nor the hourly prefix is treated as today's raw table, and for that table MINVALUE
        // and MAXVALUE are rewritten to VAL further down.
        boolean isDailyTable = tableName.startsWith("STATSDATA_DAILY");//No i18N
        boolean isTodaysTable = !isDailyTable && !tableName.startsWith("STATSDATA_HOURLY");//No i18N

        OpManagerUtil opmUtil = OpManagerUtil.getInstance();

        String dbType = PureServerUtils.getDatabaseName();
        String selPrefix="";
        boolean isIncludeOrderBy=false;

        String timeBlock = ReportUtil.getTimeBlock(params);
        StringBuffer selQueryBuf=new StringBuffer();
        ArrayList psStmtValues = new ArrayList();
        ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
        // Per-database prefixes are set only for MySQL, PostgreSQL and MSSQL. On MSSQL each inner
        // SELECT is capped at ten times the requested count. With showOnly 5 that is Top 50 per
        // table, and the outer query then applies Top 5.
        if(dbType.equals("MYSQL") || dbType.equals("POSTGRESQL")) {
            selPrefix = "select DISPLAYNAME,PolledData.PARENTOBJ,min(";
        }
        else if(dbType.equals("MSSQL")) {
            String topStr = "";
            // range.type 0 means no top/bottom limit, so MSSQL adds neither the Top clause nor the
            // inner ORDER BY.
            if ( (params.range.type != 0)
                    && params.range.showOnly > 0) {
                topStr = "Top " + params.range.showOnly * 10;
                isIncludeOrderBy = true;
            }
            selPrefix = "select "+topStr+" DISPLAYNAME,PolledData.PARENTOBJ,min(";
        }
        selQueryBuf.append("(")//No i18N
                .append(selPrefix)
                .append("MINVALUE) as min,max(MAXVALUE) as max,ROUND(avg(VAL),2) as val, NUMERICTYPE from ")//No i18N                    
                .append("$tableName as statsD");//No i18N
        //$tableName is replaced by the name of each stats table.
        if(virtualType.equals("All")){
            selQueryBuf.append(" INNER JOIN PolledData ON statsD.POLLID=PolledData.ID and PolledData.POLICYNAME like ? INNER JOIN ManagedObject as mo ON PolledData.PARENTOBJ=mo.NAME");//No i18N 
            psStmtValues.add("%"+graphName);//No i18N
        }
        else{
            selQueryBuf.append(" INNER JOIN PolledData ON statsD.POLLID=PolledData.ID and PolledData.POLICYNAME=? INNER JOIN ManagedObject as mo ON PolledData.PARENTOBJ=mo.NAME");//No i18N 
            psStmtValues.add(graphName);//No i18N
        }
        psStmtValTypes.add(TopoDBUtil.STRING);
        // The customer filter binds customerId as a LONG right after the graph name value,
        // matching the order of the placeholders.
        if(params.customerId != null) {
            selQueryBuf.append(" and mo.SITEID =? ");//NO I18N
            psStmtValues.add(params.customerId);
            psStmtValTypes.add(TopoDBUtil.LONG);
        }
        if(params.userName != null) {
            // The business-view filter clause for this user is appended after the join conditions,
            // and both value lists are passed in with it.
            selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME", params.userName, psStmtValues, psStmtValTypes));
        }
        // The time filter from ReportUtil.getTimeBlock is the only WHERE clause. All other filters
        // sit in the JOIN conditions.
        selQueryBuf.append(" WHERE ").append(timeBlock);//No i18N
        selQueryBuf.append(" group by DISPLAYNAME,PARENTOBJ,NUMERICTYPE");//No i18N
        // The inner ORDER BY is added only when the MSSQL Top clause was set, so the capped rows
        // are the ranked ones.
        if(isIncludeOrderBy) {
            selQueryBuf.append(ReportUtil.getOrderBy(params,10,dbType,"val"));//No i18N
        }
        selQueryBuf.append(")");//No i18N

        // The values for the first table were added above. The loop below adds one more set for
        // each later table, in the same order: graph name, then customerId if set, then userName
        // as a string if set.
        StringBuffer unionSelQuery = new StringBuffer(opmUtil.findAndReplaceAll(selQueryBuf.toString(),"\\$tableName",tableName));//generating query for 1 table
        
        //Generating unified query
        while(it.hasNext()) {
            unionSelQuery.append(" UNION ALL ");
            unionSelQuery.append(opmUtil.findAndReplaceAll(selQueryBuf.toString(),"\\$tableName",(String)it.next()));//No i18N
            if(virtualType.equals("All")){
                psStmtValues.add("%"+graphName);//No i18N
                psStmtValTypes.add(TopoDBUtil.STRING);//No i18N
            }
            else{
                psStmtValues.add(graphName);
                psStmtValTypes.add(TopoDBUtil.STRING);//No i18N
            }
            if(params.customerId != null) {
                psStmtValues.add(params.customerId);
                psStmtValTypes.add(TopoDBUtil.LONG);
            }
            if(params.userName != null) {
                psStmtValues.add(params.userName);//NO I18N
                psStmtValTypes.add(TopoDBUtil.STRING);//NO I18N
            }
        }

        // The outer query aggregates again across the union. min takes the min of the per-table
        // minimums, max the max of the maximums, and val the average of the per-table averages.
        // For example, table averages of 10 and 20 give 15, whatever the sample count in each
        // table.
        String qryPrefix="";
        if(dbType.equals("MYSQL") || dbType.equals("POSTGRESQL")) {
            // For "lastpolled", all three outer columns aggregate the inner val column. MySQL and
            // PostgreSQL round to whole numbers, and MSSQL does not round.
            if((params.time.timePeriod != null) && (params.time.timePeriod.equals("lastpolled"))) {
                qryPrefix = "select DISPLAYNAME, PARENTOBJ, min(VAL) as min, max(VAL) as max, ROUND(avg(VAL)) as val, NUMERICTYPE ";//No i18N                                                                                       
            }
            else {
                qryPrefix = "select DISPLAYNAME,PARENTOBJ,min(min) as min,max(max) as max,ROUND(avg(val),2) as val, NUMERICTYPE ";//No i18N                                                                                      
            }

        }
        else if(dbType.equals("MSSQL")) {
            String topStr = "";
            // On MSSQL the final row limit is this Top clause, since getOrderBy adds no LIMIT for
            // MSSQL.
            if ( (params.range.type != 0)
                    && params.range.showOnly > 0) {
                topStr = "Top " + params.range.showOnly;
            }
            if((params.time.timePeriod != null) && (params.time.timePeriod.equals("lastpolled"))) {
                qryPrefix = "select "+topStr+" DISPLAYNAME, PARENTOBJ, min(VAL) as min, max(VAL) as max, avg(VAL) as val, NUMERICTYPE ";//No i18N                               
            }
            else {
                qryPrefix = "select "+topStr+" DISPLAYNAME,PARENTOBJ,min(min) as min,max(max) as max,ROUND(avg(val),2) as val, NUMERICTYPE ";//No i18N                               
            }

        }
        
        // The grouping key is PARENTOBJ, DISPLAYNAME and NUMERICTYPE, so one device yields one row
        // per numeric type.
        String query = qryPrefix + "from ( " + unionSelQuery.toString() + " ) as temp group by PARENTOBJ,DISPLAYNAME,NUMERICTYPE " + getOrderBy(params,dbType);//No i18N

        // The rewrite applies to the whole assembled query string, including every unioned copy.
        if(isTodaysTable){
          query = OpManagerUtil.getInstance().findAndReplaceAll(query, "MINVALUE", "VAL");//No i18N
          query = OpManagerUtil.getInstance().findAndReplaceAll(query, "MAXVALUE", "VAL");//No i18N
        }

        OpManagerLogger.printLog(4,"WidgetID/ReportID : "+params.reportID +" : "+params.name+" Widget/Report Query : \n" + query);//No i18N

        List data = ReportUtil.getResultWithNumericType(query, psStmtValues, psStmtValTypes);
        // The fallback runs only when the first table was a daily table and the query returned no
        // rows. It rebuilds the union over the hourly tables for the same period from the same
        // template.
        if(data.isEmpty() && isDailyTable){ //Fetch results from STATSDATA_HOURLY table
          tableList = DynamicTableHandler.getInstance().getTables("STATSDATA_HOURLY", startTime, endTime);
          if(tableList.isEmpty()) {
              throw new DataNotFoundException();
          }
          it = tableList.iterator();
          tableName = (String)it.next();
          unionSelQuery = new StringBuffer(opmUtil.findAndReplaceAll(selQueryBuf.toString(),"\\$tableName",tableName));//generating query for 1 table
          while(it.hasNext()){
            unionSelQuery.append(" UNION ALL ");//No i18N
            unionSelQuery.append(opmUtil.findAndReplaceAll(selQueryBuf.toString(),"\\$tableName",(String)it.next()));//No i18N
          }
          // The value lists are rebuilt from scratch because the hourly table count can differ
          // from the daily one, and one full set of values is needed per table.
          psStmtValues = new ArrayList();
          psStmtValTypes = new ArrayList();
          for(int tabIter=0; tabIter<tableList.size(); tabIter++){
            if(virtualType.equals("All")){
               psStmtValues.add("%"+graphName);//No i18N
               psStmtValTypes.add(TopoDBUtil.STRING);//No i18N
            }
            else{
               psStmtValues.add(graphName);
               psStmtValTypes.add(TopoDBUtil.STRING);//No i18N
            }
            if(params.customerId != null) {
               psStmtValues.add(params.customerId);
               psStmtValTypes.add(TopoDBUtil.LONG);
            }
            if(params.userName != null) {
              psStmtValues.add(params.userName);//NO I18N
              psStmtValTypes.add(TopoDBUtil.STRING);//NO I18N
            }
          }

          // This reuses the outer prefix and ordering chosen above. The MINVALUE/VAL rewrite is
          // not applied here, since it is only for today's table.
          query = qryPrefix + "from ( " + unionSelQuery.toString() + " ) as temp group by PARENTOBJ,DISPLAYNAME,NUMERICTYPE " + getOrderBy(params,dbType);//No i18N

          OpManagerLogger.printLog(4,"WidgetID/ReportID : "+params.reportID +" : "+params.name+" Widget/Report Query : \n" + query);//No i18N

          data =  ReportUtil.getResultWithNumericType(query, psStmtValues, psStmtValTypes);
        }
        // API version v2 turns each row vector into a map. Indexes 0 to 4 follow the outer SELECT
        // order: DISPLAYNAME, PARENTOBJ as name, min, max and val.
        if("v2".equals(params.apiVersion))
        {
            Iterator itr = data.iterator();
            List newDataList = new ArrayList();
            while(itr.hasNext())
            {
                Vector rowVec = (Vector)itr.next();
                HashMap rowMap = new HashMap();
                rowMap.put("displayName", rowVec.get(0));
                rowMap.put("name", rowVec.get(1));
                rowMap.put("min", rowVec.get(2));
                rowMap.put("max", rowVec.get(3));
                rowMap.put("value", rowVec.get(4));
                newDataList.add(rowMap);
            }
            data = newDataList;
        }
        
        if(resp.additionalRespData == null)
            resp.additionalRespData = new HashMap();
        
        // After a fallback this holds the hourly table list, so the widget is linked to the tables
        // that actually produced the data.
        resp.additionalRespData.put("tableNames",tableList);
        
	return data;
    }

    /**
     * Gives the outer ORDER BY. range.type 1 sorts by VAL descending (top N) and type 2 ascending
     * (bottom N), both with DISPLAYNAME as tie-breaker. Any other type sorts by name only. MySQL
     * uses "LIMIT 0, n", PostgreSQL uses "LIMIT n OFFSET 0", and MSSQL relies on the Top prefix.
     * Other databases get an empty string.
     */
    private String getOrderBy(ReportParams params,String dbType) {
        if(dbType.equals("MYSQL")) {
            switch(params.range.type){
                case 1 :    return  " order by VAL DESC,DISPLAYNAME LIMIT 0, "+params.range.showOnly;//No i18N
                case 2 :    return  " order by VAL,DISPLAYNAME LIMIT 0, "+params.range.showOnly;//No i18N
                default :   return  " order by DISPLAYNAME";//No i18N
            }
        }
        else if(dbType.equals("MSSQL")) {
            switch(params.range.type){
                case 1 :    return  " order by VAL DESC, DISPLAYNAME";//No i18N
                case 2 :    return  " order by VAL, DISPLAYNAME";//No i18N
                default :   return  " order by DISPLAYNAME";//No i18N
            }
        }
        else if(dbType.equals("POSTGRESQL")) {
            switch(params.range.type){
                case 1 :    return  " order by VAL DESC,DISPLAYNAME LIMIT "+params.range.showOnly+" OFFSET 0";//No i18N
                case 2 :    return  " order by VAL,DISPLAYNAME LIMIT "+params.range.showOnly+" OFFSET 0";//No i18N
                default :   return  " order by DISPLAYNAME";//No i18N
            }
        }
        return "";
    }
    
    
    @Override
    public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response,EditWidgetResponse widgetResponse) throws WidgetException {
    	try {
    		DataObject widgetDo = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            WidgetUtil.setTimeRangeInRequest(widgetDo,widgetResponse);
            setVirtualTypeListInRequest(widgetResponse);
            setVirtualTypeInRequest(widgetDo,widgetResponse);
            setEntityTypeInRequest(widgetDo,widgetResponse);
            setReportTypeInRequest(widgetDo,widgetResponse);
            setGraphNameInRequest(widgetDo,widgetResponse);

            // Coloring values are set only when a reportType row exists and its value is not
            // "table" (case-insensitive). A widget with no reportType row gets no coloring values.
            Iterator typeItr = widgetDo.getRows("AddnlReportParams",new Criteria(new Column("AddnlReportParams","KEYCOLUMN"),"reportType",QueryConstants.EQUAL));//No I18N
            if(typeItr.hasNext()){
              Row typeValRow = (Row) typeItr.next();
              String repType  = typeValRow.get("VALUECOLUMN").toString();
              if(repType == null || !(repType.equalsIgnoreCase("table"))){  //no I18N
                WidgetUtil.setColoringValuesInRequest(widgetDo,widgetResponse);
              }
            }
            
    	} catch (DataAccessException e) {
    		throw new WidgetException(e);
    	}
    	widgetResponse.setPage("editVirtual");//No I18N
    	return widgetResponse;
    }
    
    @Override
    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
    	try {
    		DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            WidgetUtil.setTimeRangeInDO(toUpdate,request);
    		WidgetUtil.setColoringValuesInDO(toUpdate,request);
            setVirtualTypeInDO(toUpdate,request);
            setEntityTypeInDO(toUpdate,request);
            setGraphNameAndTypeInDO(toUpdate,request);
    		DataAccess.update(toUpdate);
            //clear the cached report objects for edited widgetID
            try{
                // Eviction runs only after the update succeeds, so the next generateWidget
                // rebuilds from the new settings. Any eviction failure is only logged, so the
                // saved edit still stands.
                OpmanagerReportCache.getInstance().deleteWidgeIdFromCache(widgetAssocID);
            }
            catch(Exception exception){
                OpManagerLogger.printLog(1, "[OpmanagerReportCache]::VirtualDeviceWidget::could not delete widgetID : "+widgetAssocID+" from the widget cache :"+exception.getMessage());
            }

    	}catch(DataAccessException e) {
    		throw new WidgetException(e);
    	}
        
    }

    /**
     * HyperV is offered only when the server's os.name contains "win" (case-insensitive). The
     * other four entries are always listed.
     */
    private void setVirtualTypeListInRequest(EditWidgetResponse widgetResponse){
      List typeList = new ArrayList();
      typeList.add("All");
      typeList.add("VMware");//No I18N
      if(System.getProperty("os.name").toLowerCase().indexOf("win") !=-1)
        typeList.add("HyperV");// No i18N
      typeList.add("Xen");//No I18N
      typeList.add("Nutanix");//No I18N
      widgetResponse.setResponse("virtualTypeList",typeList);//No I18N
    }

    /**
     * Each of these readers copies the first AddnlReportParams row with the given KEYCOLUMN into
     * the response. When no such row exists, the response key is left unset.
     */
    private void setVirtualTypeInRequest(DataObject widgetDo,EditWidgetResponse widgetResponse) throws DataAccessException{
        Iterator typeItr = widgetDo.getRows("AddnlReportParams",new Criteria(new Column("AddnlReportParams","KEYCOLUMN"),"virtualType",QueryConstants.EQUAL));//No I18N
        if(typeItr.hasNext()){
          Row typeValRow = (Row) typeItr.next();
          widgetResponse.setResponse("selectedVirtualType",typeValRow.get("VALUECOLUMN").toString());//No I18N 
        }
    }

    private void setEntityTypeInRequest(DataObject widgetDo,EditWidgetResponse widgetResponse) throws DataAccessException{
        Iterator typeItr = widgetDo.getRows("AddnlReportParams",new Criteria(new Column("AddnlReportParams","KEYCOLUMN"),"entityType",QueryConstants.EQUAL));//No I18N
        if(typeItr.hasNext()){
          Row typeValRow = (Row) typeItr.next();
          widgetResponse.setResponse("selectedEntityType",typeValRow.get("VALUECOLUMN").toString());//No I18N 
        }
    }

    private void setGraphNameInRequest(DataObject widgetDo,EditWidgetResponse widgetResponse) throws DataAccessException{
        Iterator typeItr = widgetDo.getRows("AddnlReportParams",new Criteria(new Column("AddnlReportParams","KEYCOLUMN"),"graphName",QueryConstants.EQUAL));//No I18N
        if(typeItr.hasNext()){
          Row typeValRow = (Row) typeItr.next();
          widgetResponse.setResponse("selectedGraphName",typeValRow.get("VALUECOLUMN").toString());//No I18N 
        }
    }

    private void setReportTypeInRequest(DataObject widgetDo,EditWidgetResponse widgetResponse) throws DataAccessException{
        Iterator typeItr = widgetDo.getRows("AddnlReportParams",new Criteria(new Column("AddnlReportParams","KEYCOLUMN"),"reportType",QueryConstants.EQUAL));//No I18N
        if(typeItr.hasNext()){
          Row typeValRow = (Row) typeItr.next();
          widgetResponse.setResponse("selectedReportType",typeValRow.get("VALUECOLUMN").toString());//No I18N 
        }
    }

    /**
     * Accepts VMware, HyperV, Xen and All case-insensitively, but Nutanix only with exact case.
     * Any other or empty value is ignored and the stored value stays. Like the other writers, it
     * updates an existing row or else adds one keyed by the widgetID request parameter, and a
     * missing or non-numeric widgetID makes Long.valueOf throw NumberFormatException.
     */
    private void setVirtualTypeInDO(DataObject widgetDo,HttpServletRequest request)throws DataAccessException{
      String type = request.getParameter("virtualType");//No I18N
      if(type != null && (!"".equals(type)) && (type.equalsIgnoreCase("VMWare") || type.equalsIgnoreCase("HyperV") || type.equalsIgnoreCase("Xen") || type.equals("Nutanix") || type.equalsIgnoreCase("All"))){//No I18N
        Iterator typeItr = widgetDo.getRows("AddnlReportParams",new Criteria(new Column("AddnlReportParams","KEYCOLUMN"),"virtualType",QueryConstants.EQUAL));//No I18N
        if(typeItr.hasNext()){
          Row typeRow = (Row) typeItr.next();
          typeRow.set("VALUECOLUMN",type);//No I18N 
          widgetDo.updateRow(typeRow);
        }
        else{
          Row typeRow = new Row("AddnlReportParams");//No I18N
          typeRow.set("ID", Long.valueOf(request.getParameter("widgetID")));//No I18N
          typeRow.set("KEYCOLUMN", "virtualType");typeRow.set("VALUECOLUMN", type);//No I18N
          widgetDo.addRow(typeRow);
        }
      }
    }

    /**
     * Only host, vm and cluster (case-insensitive) are stored. Anything else leaves the existing
     * entityType unchanged.
     */
    private void setEntityTypeInDO(DataObject widgetDo,HttpServletRequest request)throws DataAccessException{
      String eType = request.getParameter("entityType");//No I18N
      if(eType != null && (!"".equals(eType)) && (eType.equalsIgnoreCase("host") || eType.equalsIgnoreCase("vm") || eType.equalsIgnoreCase("cluster"))){//No I18N
        Iterator typeItr = widgetDo.getRows("AddnlReportParams",new Criteria(new Column("AddnlReportParams","KEYCOLUMN"),"entityType",QueryConstants.EQUAL));//No I18N
        if(typeItr.hasNext()){
          Row typeRow = (Row) typeItr.next();
          typeRow.set("VALUECOLUMN",eType);//No I18N 
          widgetDo.updateRow(typeRow);
        }
        else{
          Row typeRow = new Row("AddnlReportParams");//No I18N
          typeRow.set("ID", Long.valueOf(request.getParameter("widgetID")));//No I18N
          typeRow.set("KEYCOLUMN", "entityType");typeRow.set("VALUECOLUMN", eType);//No I18N
          widgetDo.addRow(typeRow);
        }
      }
    }

    /**
     * Stores graphName and derives two more settings from GRAPHDETAILS. reportType becomes "graph"
     * when the Y-axis text is "Percentage" or "%", and "table" otherwise. graphUnit is stored with
     * "%" normalized to "Percentage". getAddnlReportValues and generateWidget later read graphUnit
     * to choose TopN or Grid.
     */
    private void setGraphNameAndTypeInDO(DataObject widgetDo,HttpServletRequest request)throws DataAccessException{
      String graphName = request.getParameter("graphName");//No I18N
      if( graphName != null && (!"".equals(graphName))){//No I18N
        Iterator graphNameItr = widgetDo.getRows("AddnlReportParams",new Criteria(new Column("AddnlReportParams","KEYCOLUMN"),"graphName",QueryConstants.EQUAL));//No I18N
        if(graphNameItr.hasNext()){
          Row typeRow = (Row) graphNameItr.next();
          typeRow.set("VALUECOLUMN",graphName);//No I18N 
          widgetDo.updateRow(typeRow);
        }
        else{
          Row typeRow = new Row("AddnlReportParams");//No I18N
          typeRow.set("ID", Long.valueOf(request.getParameter("widgetID")));//No I18N
          typeRow.set("KEYCOLUMN", "graphName");typeRow.set("VALUECOLUMN", graphName);//No I18N
          widgetDo.addRow(typeRow);
        }

    	  SelectQuery sqi = new SelectQueryImpl(new Table("GRAPHDETAILS"));//No I18N
    	  sqi.addSelectColumn(new Column("GRAPHDETAILS","*"));//No I18N
          // With virtualType "All" the criteria is NOT_CONTAINS on GRAPHNAME. Otherwise it is an
          // exact match. Only the row returned by getRow is used for the unit.
          if ("All".equalsIgnoreCase(request.getParameter("virtualType"))) {
              sqi.setCriteria(new Criteria(new Column("GRAPHDETAILS","GRAPHNAME"),graphName,QueryConstants.NOT_CONTAINS));//No I18N
          }
          else {
              sqi.setCriteria(new Criteria(new Column("GRAPHDETAILS","GRAPHNAME"),graphName,QueryConstants.EQUAL));//No I18N
          }

    	  DataObject graphDO = DataAccess.get(sqi);
    	  // With no matching GRAPHDETAILS row, reportType and graphUnit keep their earlier values.
    	  if(!graphDO.isEmpty()){
            Row graphRow = graphDO.getRow("GRAPHDETAILS");//No I18N
            String unit = graphRow.get("YAXISTEXT").toString();//No I18N
            String reportType = "";
            if(unit.equalsIgnoreCase("Percentage") || unit.equals("%")){//No I18N
              reportType = "graph";//No I18N
              unit = "Percentage";
            }
            else{
              reportType = "table";//No I18N
            }
            Iterator typeItr = widgetDo.getRows("AddnlReportParams",new Criteria(new Column("AddnlReportParams","KEYCOLUMN"),"reportType",QueryConstants.EQUAL));//No I18N
            if(typeItr.hasNext()){
              Row typeRow = (Row) typeItr.next();
              typeRow.set("VALUECOLUMN",reportType);//No I18N 
              widgetDo.updateRow(typeRow);
            }
            else{
              Row typeRow = new Row("AddnlReportParams");//No I18N
              typeRow.set("ID", Long.valueOf(request.getParameter("widgetID")));//No I18N
              typeRow.set("KEYCOLUMN", "reportType");typeRow.set("VALUECOLUMN", reportType);//No I18N
              widgetDo.addRow(typeRow);
            }  
            Iterator unitItr = widgetDo.getRows("AddnlReportParams",new Criteria(new Column("AddnlReportParams","KEYCOLUMN"),"graphUnit",QueryConstants.EQUAL));//No I18N
            if(unitItr.hasNext()){
              Row typeRow = (Row) unitItr.next();
              typeRow.set("VALUECOLUMN",unit);//No I18N 
              widgetDo.updateRow(typeRow);
            }
            else{
              Row typeRow = new Row("AddnlReportParams");//No I18N
              typeRow.set("ID", Long.valueOf(request.getParameter("widgetID")));//No I18N
              typeRow.set("KEYCOLUMN", "graphUnit");typeRow.set("VALUECOLUMN", unit);//No I18N
              widgetDo.addRow(typeRow);
            }  

    	  }
      }
      else{
        // An empty or missing graphName deletes the stored graphName row, but reportType and
        // graphUnit rows are left in place.
        Iterator checkGraphIter = widgetDo.getRows("AddnlReportParams",new Criteria(new Column("AddnlReportParams","KEYCOLUMN"),"graphName",QueryConstants.EQUAL));//No I18N
        if(checkGraphIter.hasNext()) {
          Row graphDelRow = (Row) checkGraphIter.next();
          widgetDo.deleteRow(graphDelRow);
        }
      }
    }


    /**
     * Loads every AddnlReportParams row for this report ID into a KEYCOLUMN to VALUECOLUMN map.
     * For duplicate keys the last row read wins.
     */
    private void getAddnlReportValues(WidgetParams params, WidgetResponse resp) throws DataNotFoundException {
        SelectQuery sqi = new SelectQueryImpl(new Table("AddnlReportParams"));//No I18N
    	  sqi.addSelectColumn(new Column("AddnlReportParams","*"));//No I18N
        sqi.setCriteria(new Criteria(new Column("AddnlReportParams","ID"),params.reportID,QueryConstants.EQUAL));//No I18N
        try {
          DataObject addnlDO = DataAccess.get(sqi);
          Iterator addnlItr = addnlDO.getRows("AddnlReportParams");//No I18N
          Map graphMap = new HashMap();
          while(addnlItr.hasNext()){
            Row addnlRow = (Row) addnlItr.next();
            graphMap.put(addnlRow.get("KEYCOLUMN"),addnlRow.get("VALUECOLUMN"));//No I18N
          }

            // A non-empty existing map, such as one already holding tableNames from getData, is
            // merged into so its entries survive. An empty or null map is replaced outright.
            if(resp.additionalRespData != null && !resp.additionalRespData.isEmpty())//NO I18N
                resp.additionalRespData.putAll(graphMap);
            else
                resp.additionalRespData = graphMap;

            // This sets the same TopN/Grid rule that generateWidget applies to cached responses.
            if("Percentage".equals(graphMap.get("graphUnit"))|| "%".equals(graphMap.get("graphUnit"))){//No I18N
              params.loadType = "TopN";
            }else {
              params.loadType = "Grid";
            }
        }
        catch(DataAccessException dae) {
            throw new DataNotFoundException(dae);
        }
    }

    /**
     * Returns true without writing anything to toWrite.
     */
    @Override
    public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) {
        return true;
    }
    
    @Override
    public ReportResponse generateReport(ReportParams params) {
    	 ReportResponse toRet = new ReportResponse();
        List reptData= null;
        try
    	{
    		String reportName = params.name;
    		Map additionalData = new HashMap();
        	if(reportName.equals(NmsUtil.GetString("webclient.virtual.vmware.datastorevm.report")) || reportName.equals("webclient.virtual.vmware.datastorevm.report")) //datastore to VM Reports
        	{
        		toRet.pageDef = "DatastoreToVMMap";	//No I18N
                additionalData.put("VirtualReportType","DefaultVirtualReports");//No I18N
                additionalData.put("VirtualReportName","DatastoreToVMMap");//No I18N
                additionalData.put("subTableKeys", new String[]{"DISPLAYNAME","POWER STATE","MEMORY_MB"});//No I18N
                toRet.additionalRespData = additionalData;
                toRet.headers = new ArrayList<String>(Arrays.asList(new String[]{NmsUtil.GetString("webclient.vmware.vmname"),NmsUtil.GetString("webclient.ucs.powerstatus"),NmsUtil.GetString("webclient.vmware.memorymb")}));

                // The two datastore mapping reports also tag the response as
                // DefaultVirtualReports, with the report name under VirtualReportName.
                reptData = VMwareUtil.getInstance().getAllDatastoreVMMapping(params.customerId);
        	}
        	else if(reportName.equals(NmsUtil.GetString("webclient.virtual.vmware.datastorehost.report")) || reportName.equals("webclient.virtual.vmware.datastorehost.report")) //datastore to Host Reports
        	{
        		toRet.pageDef = "DatastoreToHostMap";	//No I18N
                additionalData.put("VirtualReportType","DefaultVirtualReports");//No I18N
                additionalData.put("VirtualReportName","DatastoreToHostMap");//No I18N
                additionalData.put("subTableKeys", new String[]{"DISPLAYNAME","MEM_CAPACITY_MB"});//No I18N
                toRet.additionalRespData = additionalData;
                toRet.headers = new ArrayList<String>(Arrays.asList(new String[]{NmsUtil.GetString("webclient.vimonitor.reports.hostname"),NmsUtil.GetString("webclient.reports.capacitymb")}));

                reptData = VMwareUtil.getInstance().getAllDatastoreHostMapping(params.customerId);
        	}
                else if(reportName.equals(NmsUtil.GetString("webclient.virtual.hyperv.hostdisk.report")) || (reportName.equals("webclient.virtual.hyperv.hostdisk.report"))) //hostToDisk Mapping
                {

                    toRet.pageDef = "HyperVHostToDiskMap";        //No I18N
                    additionalData.put("VirtualReportType","DefaultVirtualReports");//No I18N
                    additionalData.put("VirtualReportName","HyperVHostToDiskMap");//No I18N
                    additionalData.put("subTableKeys", new String[]{"DISKNAME","CAPACITY_MB","FREESPACE_MB"});//No I18N
                    toRet.additionalRespData = additionalData;
                    toRet.headers = new ArrayList<String>(Arrays.asList(new String[]{NmsUtil.GetString("webclient.hyperv.diskname"),NmsUtil.GetString("webclient.reports.capacitymb"),NmsUtil.GetString("webclient.reports.freespacemb")}));

                    reptData = HyperVUtil.getInstance().getAllHostsDiskMapping(params.customerId);
                }
                else if(reportName.equals(NmsUtil.GetString("widget.name.vmware.vmsList")) || (reportName.equals("widget.name.vmware.vmsList"))){
                    toRet.pageDef = "ListofAllVMs";        //No I18N

                    additionalData.put("subTableKeys", new String[]{"NAME","IPADDRESS","POWERSTATE","NO_OF_VCPUS","MEMORY","HOST_NAME"});
                    toRet.additionalRespData = additionalData;
                    toRet.headers = new ArrayList<String>(Arrays.asList(new String[]{NmsUtil.GetString("webclient.widget.devicename"),NmsUtil.GetString("webclient.topo.actions.deviceinfo.ipaddress"),NmsUtil.GetString("webclient.ucs.powerstatus"),NmsUtil.GetString("webclient.widget.vcpu.count"),NmsUtil.GetString("webclient.widget.total.memory"),NmsUtil.GetString("webclient.vimonitor.reports.hostname")}));

                    // vtype defaults to vmware when absent. An unrecognized vtype leaves reptData
                    // null, so the response has headers but no reportData.
                    String vtype = null;
                    if(params.addnlParams.get("vtype") != null) {
                        vtype = (String) params.addnlParams.get("vtype");
                    }
                    if(vtype == null || vtype.equals("vmware")) {
                        reptData = VMwareUtil.getInstance().getAllVMList(params.customerId);

                    }
                    else if(vtype != null && vtype.equals("hyperv")) {
                        reptData = HyperVUtil.getInstance().getAllVMList(params.customerId);
                    }
                    else if(vtype != null && vtype.equals("nutanix")) {
                        reptData = NutanixUtil.getInstance().getAllVMList(params.customerId);
                    }
                    else if(vtype != null && vtype.equals("xen")) {
                        reptData = XenUtil.getInstance().getAllVMList(params.customerId);
                    }
                }
                // An unmatched report name also gets here with reptData null, giving an empty
                // response rather than an error.
                if(reptData != null)
                    toRet.reportData = reptData;
                return toRet;
    	} catch (Exception e) {
            e.printStackTrace();
            return toRet;                                                          
        }
    }
}
