/*
 * Builds the interface utilisation report and dashboard widget from SNMP interface samples spread
 * over several data tables. generateReport and generateWidget both pass through generateResponse.
 * It builds a per-table aggregate query, fills its placeholders through getInitialPart, joins one
 * copy per table with UNION ALL, and wraps the union in an outer query that averages across
 * tables. getResult runs that SQL and turns each row into a list of display values, while
 * getOrderBy supplies database-specific sorting and row limits. The isReport and trafficUtil
 * fields are instance state that decide which row columns and which edit page are produced.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.widgets.DefaultWidgetDataSource;
import com.adventnet.me.opmanager.server.widgets.EditWidgetResponse;
import com.adventnet.me.opmanager.server.widgets.WidgetException;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;
import com.adventnet.me.opmanager.server.widgets.WidgetResponse;
import com.adventnet.me.opmanager.server.widgets.WidgetUtil;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IntfUtilisation extends DefaultWidgetDataSource implements ReportDataSource
{
    /**
     * When true, generateResponse puts a "trafficUtil" flag in the response data and showEdit
     * picks the colour-enabled edit page; being protected, subclasses can change it.
     */
    protected boolean trafficUtil = true;
    /**
     * Decides whether getResult adds formatted in and out speeds to each row; generateWidget sets
     * it false and nothing here sets it back to true.
     */
    private boolean isReport=true;

    protected static final String DBTYPE = PureServerUtils.getDatabaseName();
    /**
     * Per-sample receive utilisation expression; the 0.0001 added to the speed keeps the divisor
     * from being zero. The MSSQL variants below differ only by casting to decimal(19,0) instead of
     * numeric.
     */
    private static final String RCVUTIL = "(CAST(INOCTETS As numeric)*800000/(DELTATIME*(IFSPEEDIN+0.0001)))";
    private static final String TRANSUTIL = "(CAST(OUTOCTETS As numeric)*800000/(DELTATIME*(IFSPEEDOUT+0.0001)))";
    private static final String RCVUTILMSSQL =  "(CAST(INOCTETS As decimal(19,0))*800000/(DELTATIME*(IFSPEEDIN+0.0001)))";//NO I18N
    private static final String TRANSUTILMSSQL = "(CAST(OUTOCTETS As decimal(19,0))*800000/(DELTATIME*(IFSPEEDOUT+0.0001)))";//NO I18N
    protected static final String RCVTRAFFIC =  "CAST(INOCTETS As numeric)*8*1000/(DELTATIME)";//No I18N
    protected static final String TRANSTRAFFIC = "CAST(OUTOCTETS As numeric)*8*1000/(DELTATIME)";//No I18N
    protected static final String RCVTRAFFICMSSQL =  "CAST(INOCTETS As decimal(19,0))*8*1000/(DELTATIME)";//NO I18N
    protected static final String TRANSTRAFFICMSSQL = "CAST(OUTOCTETS As decimal(19,0))*8*1000/(DELTATIME)";//NO I18N
    OpManagerUtil opmUtil=OpManagerUtil.getInstance();

    public boolean copyAs(Object originalID,Object toCopyID,DataObject toWrite) throws ReportException
    {
        return true;
    }

    /**
     * Sets the page definition first, then lets generateResponse add headers and data to the same
     * response object.
     */
    public ReportResponse generateReport(ReportParams params) throws DataNotFoundException
    {
        ReportResponse toRet = new ReportResponse();
        System.out.println("param range type -->"+params.range.type);
        System.out.println("params report id::" + params.reportID);
        toRet.pageDef = this.getPageDef();
        toRet=generateResponse(params, toRet);
        return toRet;
    }

    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException 
    {
        //Check authorisation for Intf scope user
        Long intfGrpLoginID=GroupUserUtil.getInstance().getIntfGroupUserLoginID();
        // An interface-scope user (non-null login ID) may only see a widget bound to a logical
        // group they are authorised for; a group ID of 0 is refused outright.
        if((intfGrpLoginID != null) && ((params.logicalGroupId == 0L)||(!GroupUserUtil.getInstance().isAuthorisedIntfGroup(intfGrpLoginID,params.logicalGroupId))))
        {
            throw new DataNotFoundException("No authorised group for Intf Scope user");//No i18N
        }
        // Must be set before generateResponse runs, because getResult reads it to leave the speed
        // columns out of widget rows.
        isReport=false;
        WidgetResponse toRet = new WidgetResponse();
        toRet= (WidgetResponse)generateResponse(params, toRet);
        toRet.forward = this.getPageDef();
        // Removes the table-name list that generateResponse put into additionalRespData, so it
        // does not go out with the widget response.
        List tableNames = (List)toRet.additionalRespData.remove("tableNames");//No I18N
        return toRet;
    }

    public ReportResponse generateResponse(ReportParams params, ReportResponse toRet) throws DataNotFoundException
    {
        long startTime = params.time.startTime;
        long endTime = params.time.endTime;
        // Time-window requests are limited to 45 days; the trailing 1000L makes the product long,
        // so 3,888,000 times 1000 gives 3,888,000,000 ms without int overflow.
        if(params.time.timeWindow && (endTime - startTime) > 45*24*60*60*1000L){
            params.request.setAttribute("errorMessage",NmsUtil.GetString("webclient.reports.tags.changePeriod"));
            throw new DataNotFoundException();
        }
        // Picks the data tables covering the period; with none there is nothing to query.
        Map tables=IntfDataTableHandler.getInstance().selectLastingTableForReports(startTime,endTime,params.time.timeWindow,true);
        if(tables.isEmpty()){
            throw new DataNotFoundException();
        }
        List tableNamesList=IntfDataTableHandler.getInstance().getTableList(tables,false);
        System.out.println("tableNameList ::"+ tableNamesList);
        toRet.headers = getHeaders();
        StringBuffer queryBuf = new StringBuffer();
        StringBuilder query=new StringBuilder("select");
        // On MSSQL the row limit goes into TOP because getOrderBy adds no LIMIT there, and SQL
        // Server accepts ORDER BY inside a parenthesised subquery only with TOP. With range type 1
        // and showOnly 5, each table contributes TOP 5 rows.
        if(DBTYPE.equals("MSSQL")){
            if(IT360Util.isIT360){
                query.append(" TOP 9223372036854775807");
            }else if(params.range.type != 0 && params.range.showOnly>0){
                query.append(" TOP "+params.range.showOnly);
            }
            else{
                query.append(" TOP 9223372036854775807 ");
            }
            // Each row counts one interface's samples (countt) and sums their utilisation, so the
            // outer query can later divide sums by counts. The $ tokens are placeholders filled by
            // getInitialPart and, for $tableName, once per table below.
            query.append(" count(comm.ID) countt,mo.NAME as NAME, mo.DISPLAYNAME DISPNAME, CAST(sum($avgColumn) As decimal(19,0)) AVGG, ipa.PARENTNODE DEVICENAME, CAST(sum($rcvColumn) As decimal(19,0)) RCV,CAST(sum($transColumn) As decimal(19,0)) TRANS,si.IFSPEEDIN SPEEDIN, si.IFSPEEDOUT SPEEDOUT from SnmpInterface si INNER JOIN ManagedObject mo ON si.NAME=mo.NAME AND IFSPEEDIN!=0 AND IFSPEEDOUT!=0");
        }
        else{
            query.append(" count(comm.ID) countt,mo.NAME as NAME, mo.DISPLAYNAME DISPNAME, sum($avgColumn) AVGG, ipa.PARENTNODE DEVICENAME, sum($rcvColumn) RCV,sum($transColumn) TRANS,si.IFSPEEDIN SPEEDIN, si.IFSPEEDOUT SPEEDOUT from SnmpInterface si INNER JOIN ManagedObject mo ON si.NAME=mo.NAME AND IFSPEEDIN!=0 AND IFSPEEDOUT!=0");
        }
        String customerId=params.customerId !=null?params.customerId.toString():null;
        if(customerId!=null)
        {
           query.append(" and mo.SITEID in(").append(customerId).append(")");//NO I18N
        }
        query.append(" INNER JOIN IpAddress ipa ON si.NAME=ipa.NAME INNER JOIN $tableName comm ON mo.MOID=comm.ID AND COLLECTIONTIME BETWEEN '$startTime' AND '$endTime'");//No I18N
        queryBuf.append(getInitialPart(params,query.toString()));
        // An extra time-window condition from ReportUtil, if any, is ANDed after the data-table
        // join.
        StringBuffer addBuf = ReportUtil.getTimeWindowBlock(params,"COLLECTIONTIME",DBTYPE);
        if(addBuf.length() > 0){
            queryBuf.append(" AND").append(addBuf);
        }
        if(params.logicalGroupId!=0) {
            addBuf = ReportUtil.getCategoryAndLogicalGroupBlockPS(params,"common","");
        } else {
            addBuf = ReportUtil.getCategoryAndBVBlockForPs(params);
        }        
        // The chosen group or category filter block, when non-empty, is attached through a join to
        // OpManagerObject on the interface's parent device name.
        if(addBuf.length() > 0){
            queryBuf.append(" INNER JOIN OpManagerObject ON ipa.PARENTNODE=OpManagerObject.NAME").append(addBuf);
        }
        // Inner ordering uses magnitude 10. With MySQL, range type 1 and showOnly 5, each table
        // returns up to 50 rows (LIMIT 0, 50) before the outer query trims the result to 5.
        String groupByIfBlock = " group by comm.ID,mo.NAME,mo.DISPLAYNAME,ipa.PARENTNODE,si.IFSPEEDIN,si.IFSPEEDOUT "+getOrderBy(params,10,DBTYPE);
        queryBuf.append(groupByIfBlock);
        String unionSelQuery=queryBuf.toString();
        Iterator it=tableNamesList.iterator();
        StringBuffer unionQueryBuf=new StringBuffer();
        // Each table name is put into its own copy of the query, giving for tables A and B "(…A…)
        // UNION ALL (…B…)".
        unionQueryBuf.append("(").append(opmUtil.findAndReplaceAll( unionSelQuery, "\\$tableName",it.next().toString()));//No I18N
        while(it.hasNext()){
            unionQueryBuf.append(") UNION ALL (").append(opmUtil.findAndReplaceAll( unionSelQuery, "\\$tableName",it.next().toString()));//No I18N
        }
        unionQueryBuf.append(")");
        String unionQuery=unionQueryBuf.toString();
        String intfTempTableSelQuery="";
        if(DBTYPE.equals("MYSQL")||DBTYPE.equals("POSTGRESQL")){
            // The outer query averages across tables: for an interface with 10 samples summing 300
            // in one table and 5 summing 150 in another, AVGG is 450/15 = 30, rounded to two
            // decimals.
            intfTempTableSelQuery="select mo.DISPLAYNAME DISPNAME, temp.DISPNAME as INTFDISPNAME,mo.NAME as moname, temp.NAME, round(sum(AVGG)/sum(countt),2) as AVGG ,round(sum(RCV)/sum(countt),2) ,round(sum(TRANS)/sum(countt),2),temp.SPEEDIN,temp.SPEEDOUT from ";
        }else if(DBTYPE.equals("MSSQL")){
            String topStr="";
            // The outer TOP uses showOnly itself; with a non-zero range type and a showOnly of 0
            // or less, no TOP is added.
            if(params.range.type != 0 && params.range.showOnly>0){
                topStr="Top "+params.range.showOnly;
            }
            else if(params.range.type == 0)
            {
               topStr="TOP 9223372036854775807 ";
            }
            intfTempTableSelQuery="select "+topStr+" mo.DISPLAYNAME DISPNAME, temp.DISPNAME as INTFDISPNAME,mo.NAME as moname, temp.NAME, round(CAST(sum(AVGG) As decimal(19,0))/sum(countt),2) as AVGG,round(CAST(sum(RCV) As decimal(19,0))/sum(countt),2) as RCV,round(CAST(sum(TRANS) As decimal(19,0))/sum(countt),2) as TRANS,temp.SPEEDIN,temp.SPEEDOUT from ";
        }
        // Joining ManagedObject on DEVICENAME fetches the parent device's display name, which
        // becomes the first column. Outer ordering uses magnitude 1, so any LIMIT equals showOnly.
        String finalQry= intfTempTableSelQuery+"("+unionQuery+") as temp, ManagedObject mo where mo.NAME=temp.DEVICENAME group by temp.NAME,mo.DISPLAYNAME,temp.DISPNAME,mo.NAME,temp.SPEEDIN,temp.SPEEDOUT "+getOrderBy(params,1,DBTYPE);
        // A non-null threshold from a subclass is appended after the wrapped query aliased root;
        // this class returns null.
        String thresholdVal=getThresholdValue(params);
        if(thresholdVal!=null){
            finalQry = "select * from ("+finalQry+") as root"+thresholdVal;
        }
        OpManagerLogger.printLog(4,("WidgetID/ReportID : "+params.reportID+" : "+params.name+" Widget/Report Query : \n"+finalQry));//No I18N
        DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "IntfUtilisation :: getResult : finalQry : " + finalQry);

        // The table count tells getResult how many times to bind the same parameters, once for
        // each unioned copy.
        toRet.reportData=getResult(finalQry,params,tableNamesList.size());
        // API version v2 turns each positional row into a map, reading the first seven entries by
        // position.
        if("v2".equals(params.apiVersion)){//No I18N
              List intfData=(List)toRet.reportData;
              List newDataList=new ArrayList();
              Iterator itr=intfData.iterator();
              while(itr.hasNext()){
                  List dataList = (List)itr.next();
                  Map dataMap=new HashMap(dataList.size());
                  dataMap.put("displayName", dataList.get(0));//NO I18N
                  dataMap.put("interfaceDisplayName", dataList.get(1));//NO I18N
                  dataMap.put("deviceName", dataList.get(2));//NO I18N
                  dataMap.put("name", dataList.get(3));//NO I18N
                  dataMap.put("avg", dataList.get(4));//NO I18N
                  dataMap.put("rxTraffic", dataList.get(5));//NO I18N
                  dataMap.put("txTraffic", dataList.get(6));//NO I18N

                  newDataList.add(dataMap);
              }
              toRet.reportData = newDataList;
        }
        toRet.additionalRespData = new HashMap();
        if (this.trafficUtil) {
            toRet.additionalRespData.put("trafficUtil","true");//NO I18N
        }
        WidgetUtil.setColoringValuesInMap(params, toRet);
        // Stored so that generateWidget can remove it again; report responses keep it.
        toRet.additionalRespData.put("tableNames",tableNamesList);//NO I18N
        DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "IntfUtilisation :: getResult : toRet.reportData : " + toRet.reportData);
        return toRet;
    }

    /**
     * Replaces $avgColumn with receive plus transmit utilisation, $rcvColumn and $transColumn with
     * each one alone, and the time placeholders with timestamps, using the decimal-cast
     * expressions on MSSQL. $tableName is left for generateResponse to fill per table.
     */
    protected String getInitialPart(ReportParams params,String initBlock)
    {
        if(DBTYPE.equalsIgnoreCase("MSSQL")){
            return opmUtil.findAndReplaceAll(opmUtil.findAndReplaceAll(opmUtil.findAndReplaceAll(opmUtil.findAndReplaceAll(opmUtil.findAndReplaceAll(initBlock,"\\$avgColumn",RCVUTILMSSQL+"+"+TRANSUTILMSSQL),"\\$rcvColumn",RCVUTILMSSQL),"\\$transColumn",TRANSUTILMSSQL),"\\$startTime",new OpManagerTimeStamp(params.time.startTime).toString()),"\\$endTime",new OpManagerTimeStamp(params.time.endTime).toString());//NO i18N
        }
        else
            return opmUtil.findAndReplaceAll(opmUtil.findAndReplaceAll(opmUtil.findAndReplaceAll(opmUtil.findAndReplaceAll(opmUtil.findAndReplaceAll(initBlock,"\\$avgColumn",RCVUTIL+"+"+TRANSUTIL),"\\$rcvColumn",RCVUTIL),"\\$transColumn",TRANSUTIL),"\\$startTime",new OpManagerTimeStamp(params.time.startTime).toString()),"\\$endTime",new OpManagerTimeStamp(params.time.endTime).toString());//NO I18N
    }

    /**
     * Caps a utilisation at 100: 150.0 becomes 100.0, while 42.5 stays 42.5.
     */
    protected Object round(float utilVal)
    {
        return new Float((utilVal<100f)?utilVal:100f);
    }

    /**
     * Hook for subclasses to append a filter to the final query; null means no filter.
     */
    protected String getThresholdValue(ReportParams params)
    {
        return null;
    }

    /**
     * Six localised column titles in the order device name, interface name, in speed, receive
     * percent, out speed, transmit percent.
     */
    protected ArrayList getHeaders()
    {
        return new ArrayList(Arrays.asList(new String[]{NmsUtil.GetString("webclient.reports.tags.DeviceName"),NmsUtil.GetString("webclient.topo.interfaceName"),NmsUtil.GetString("webclient.devices.details.inSpeed"),NmsUtil.GetString("webclient.devices.details.rx.percen"),NmsUtil.GetString("webclient.devices.intftypes.outSpeed"),NmsUtil.GetString("webclient.devices.details.tx.percen")}));//No I18N
    }

    protected String getPageDef()
    {
        return "intfUtilization";
    }

    /**
     * Range type 1 sorts highest AVGG first and type 2 lowest first, adding on MySQL and
     * PostgreSQL a LIMIT of showOnly times magnitude. Other types sort by DISPNAME with no limit,
     * and an unknown database gets an empty string.
     */
    private String getOrderBy(ReportParams params, int magnitude,String dbType)
    {
        if(dbType.equals("MYSQL")){
            switch(params.range.type){
                case 1:
                    return " order by AVGG DESC LIMIT 0, "+params.range.showOnly*magnitude;//No i18N
                case 2:
                    return " order by AVGG LIMIT 0, "+params.range.showOnly*magnitude;//No i18N
                default:
                    return " order by DISPNAME";//No i18N
            }
        }else if(dbType.equals("MSSQL")){
            switch(params.range.type){
                case 1:
                    return " order by AVGG DESC";//No i18N
                case 2:
                    return " order by AVGG";//No i18N
                default:
                    return " order by DISPNAME";//No i18N
            }
        }else if(dbType.equals("POSTGRESQL")){
            switch(params.range.type){
                case 1:
                    return " order by AVGG DESC LIMIT "+params.range.showOnly*magnitude+" OFFSET 0";//No i18N
                case 2:
                    return " order by AVGG LIMIT "+params.range.showOnly*magnitude+" OFFSET 0";//No i18N
                default:
                    return " order by DISPNAME";//No i18N
            }
        }
        return "";
    }

    /**
     * Binds parameters, runs the query and converts each row. Any exception is printed and the
     * rows read so far are returned, so a failure can yield an empty list.
     */
    private List getResult(String unionQuery,ReportParams params,int count)
    {
        List toRet = new ArrayList();
        ResultSet rs = null;
        PreparedStatement ps=null;
        Connection conn = null;
        // With leeEnabled the pool's report connection is used, otherwise its regular connection.
        if (NmsUtil.leeEnabled) {
            NmsUtil.relapi.getConnectionPool();
            conn = ConnectionPool.getInstance().getReportConnection();
        } else {
            NmsUtil.relapi.getConnectionPool();
            conn = ConnectionPool.getInstance().getConnection();
        }
        try{
            ps = conn.prepareStatement(unionQuery);
            int i=1;
            // the same parameters are bound once per unioned table
            do{
                if(params.category !=null)
                {
                    ps.setString(i++, params.category);
                }
                if(params.bview !=null)
                {
                    ps.setString(i++, params.bview);
                } else if(params.userName!=null){
                    ps.setString(i++, params.userName);
                }
            }while(--count>0);
            rs = ps.executeQuery();
            rs.getMetaData().getColumnCount();
            List row = null;
            while(rs.next()){
                row = new ArrayList();
                row.add(rs.getObject(1));   //Displayname of Node
                row.add(rs.getString(2));    //Interface display name
                row.add(rs.getObject(3));    //Device name
				row.add(rs.getObject(4)); //Interface name
                row.add(round(rs.getFloat(5)));   //Average Utilisation.
                // Report rows get nine values, with the formatted in speed before receive
                // utilisation and the out speed before transmit utilisation; widget rows get
                // seven.
                if(isReport){
                    row.add(OpManagerUtil.getInstance().getFormattedIfSpeed(rs.getFloat(8))); //ifspeedin
                }
                row.add(round(rs.getFloat(6)));   // rcvutilisation.
                if(isReport){
                    row.add(OpManagerUtil.getInstance().getFormattedIfSpeed(rs.getFloat(9))); //ifspeedout
                }
                row.add(round(rs.getFloat(7)));   //transmit utilisation.
                toRet.add(row);
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            try{
                if(rs!= null){
                    rs.close();
                }
            }catch(Exception e){}
            try{
                if(ps!= null){
                    ps.close();
                }
            }catch(Exception e){}
        }
        return toRet;
    }

    public EditWidgetResponse showEdit(Long widgetAssocID,HttpServletRequest request, HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException
    {
        try{
            WidgetUtil.setValuesInRequest(widgetAssocID, request,widgetResponse);
            widgetResponse.setPage(this.trafficUtil?"editTimeRangeColor":"editTimeRange");
        }catch(DataAccessException e){
            throw new WidgetException(e);
        }
        return widgetResponse;
    }

    public void saveEdit(Long widgetAssocID,HttpServletRequest request, HttpServletResponse response) throws WidgetException
    {
        try{
            // Loads the widget's stored data object, overwrites it from the request parameters and
            // writes it back; database errors become WidgetException.
            DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            WidgetUtil.setValuesinDO(toUpdate,request);
            DataAccess.update(toUpdate);
        }catch(DataAccessException e){
            throw new WidgetException(e);
        }
    }
}
