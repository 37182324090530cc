/*
 * Builds a WAN link traffic report. For each interface whose physical media is one of the WAN
 * types, it computes average and peak inbound and outbound bit rates over the report window and
 * over working hours, next to the parent device's two PolledData statistics. generateReport fills
 * the per-database IFBLOCK template by text substitution and repeats it once per data/rate table
 * pair, joined with UNION ALL. getDeviceQuery wraps that union with the device subqueries, and
 * getOrderBy adds ordering and limits. getResult binds the filter parameters once per union block,
 * runs the query and turns each row into display cells.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WanLinksUtilReport implements ReportDataSource{

    OpManagerUtil opmUtil = OpManagerUtil.getInstance();
    /**
     * Read once when the object is built and pasted as-is into the IN list by appendWANCriteria,
     * so this instance never sees WAN types added later.
     */
    String wanTypes = IntfTemplatesDBUtil.getInstance().getAllWANTypes();
    /**
     * Query template for one interface data table. $tableName, $rateTableName, $startTime,
     * $endTime, $startHour and $endHour are filled in by text replacement before use. The factor 8
     * turns octets into bits and 1000 scales by DELTATIME. For example, 1,000,000 octets over a
     * DELTATIME of 1000 gives 8,000,000. The WHQ subquery sums and counts the samples whose hour
     * is >= startHour and < endHour. With 8 and 20 that covers 08:00 up to 19:59.
     */
    private static final String IFBLOCK="select mo.NAME as NAME, mo.DISPLAYNAME DISPNAME, max(INOCTETS_MAX*8*1000) MAXIN,max(OUTOCTETS_MAX*8*1000) MAXOUT, sum((INOCTETS*8*1000)/DELTATIME) SUMIN,sum((OUTOCTETS*8*1000)/DELTATIME) SUMOUT, count(comm.ID) COUNTT,sum((INOCTETS+OUTOCTETS)*8000/DELTATIME)/COUNT(comm.ID) AVGG,WHQ.WHSUMIN WHSUMIN,WHQ.WHSUMOUT WHSUMOUT,WHQ.WHCOUNTT WHCOUNTT,ipa.PARENTNODE DEVICENAME,si.IFSPEED IFSPEED from SnmpInterface si INNER JOIN ManagedObject mo ON si.NAME=mo.NAME  INNER JOIN IpAddress ipa ON si.NAME=ipa.NAME INNER JOIN $tableName comm ON mo.MOID=comm.ID INNER JOIN $rateTableName ON comm.COLLECTIONTIME=$rateTableName.COLLECTIONTIME and comm.ID=$rateTableName.ID AND comm.COLLECTIONTIME BETWEEN '$startTime' AND '$endTime' inner join (select ID,SUM((INOCTETS*8000)/DELTATIME) WHSUMIN,SUM((OUTOCTETS*8000)/DELTATIME) WHSUMOUT,COUNT(sumtable.ID) WHCOUNTT from SnmpInterface si inner join ManagedObject mo on si.NAME=mo.NAME inner join $tableName sumtable on mo.MOID=sumtable.ID where sumtable.COLLECTIONTIME BETWEEN '$startTime' AND '$endTime' and HOUR(sumtable.COLLECTIONTIME) >=$startHour AND HOUR(sumtable.COLLECTIONTIME) < $endHour group by ID) as WHQ ON comm.ID=WHQ.ID";
    /**
     * PostgreSQL copy of IFBLOCK that differs only in using EXTRACT (HOUR FROM ...) for the
     * working-hour test; keep the column aliases identical, since the group by and the outer query
     * refer to them by name.
     */
    private static final String IFBLOCKPGSQL="select mo.NAME as NAME, mo.DISPLAYNAME DISPNAME, max(INOCTETS_MAX*8*1000) MAXIN,max(OUTOCTETS_MAX*8*1000) MAXOUT, sum((INOCTETS*8*1000)/DELTATIME) SUMIN,sum((OUTOCTETS*8*1000)/DELTATIME) SUMOUT, count(comm.ID) COUNTT,sum((INOCTETS+OUTOCTETS)*8000/DELTATIME)/COUNT(comm.ID) AVGG,WHQ.WHSUMIN WHSUMIN,WHQ.WHSUMOUT WHSUMOUT,WHQ.WHCOUNTT WHCOUNTT,ipa.PARENTNODE DEVICENAME,si.IFSPEED IFSPEED from SnmpInterface si INNER JOIN ManagedObject mo ON si.NAME=mo.NAME  INNER JOIN IpAddress ipa ON si.NAME=ipa.NAME INNER JOIN $tableName comm ON mo.MOID=comm.ID INNER JOIN $rateTableName ON comm.COLLECTIONTIME=$rateTableName.COLLECTIONTIME and comm.ID=$rateTableName.ID AND comm.COLLECTIONTIME BETWEEN '$startTime' AND '$endTime' inner join (select ID,SUM((INOCTETS*8000)/DELTATIME) WHSUMIN,SUM((OUTOCTETS*8000)/DELTATIME) WHSUMOUT,COUNT(sumtable.ID) WHCOUNTT from SnmpInterface si inner join ManagedObject mo on si.NAME=mo.NAME inner join $tableName sumtable on mo.MOID=sumtable.ID where sumtable.COLLECTIONTIME BETWEEN '$startTime' AND '$endTime' and EXTRACT (HOUR FROM sumtable.COLLECTIONTIME) >=$startHour AND EXTRACT (HOUR FROM sumtable.COLLECTIONTIME) < $endHour group by ID) as WHQ ON comm.ID=WHQ.ID";
    /**
     * SQL Server variant: "Top N" is a marker that generateReport replaces with nothing or a row
     * cap, the hour test uses DATEPART, and the WH columns are selected unqualified.
     */
    private static final String IFBLOCKMSSQL="select Top N mo.NAME NAME, mo.DISPLAYNAME DISPNAME, max(INOCTETS_MAX*8*1000) MAXIN,max(OUTOCTETS_MAX*8*1000) MAXOUT, sum((INOCTETS*8*1000)/DELTATIME) SUMIN,sum((OUTOCTETS*8*1000)/DELTATIME) SUMOUT, count(comm.ID) COUNTT,sum((INOCTETS+OUTOCTETS)*8000/DELTATIME)/COUNT(comm.ID) AVGG,WHSUMIN,WHSUMOUT,WHCOUNTT, ipa.PARENTNODE DEVICENAME,si.IFSPEED IFSPEED from SnmpInterface si INNER JOIN ManagedObject mo ON si.NAME=mo.NAME  INNER JOIN IpAddress ipa ON si.NAME=ipa.NAME INNER JOIN $tableName comm ON mo.MOID=comm.ID INNER JOIN $rateTableName ON comm.COLLECTIONTIME=$rateTableName.COLLECTIONTIME and comm.ID=$rateTableName.ID AND comm.COLLECTIONTIME BETWEEN '$startTime' AND '$endTime' inner join (select ID,SUM((INOCTETS*8000)/DELTATIME) WHSUMIN,SUM((OUTOCTETS*8000)/DELTATIME) WHSUMOUT,COUNT(comm.ID) WHCOUNTT from SnmpInterface si inner join ManagedObject mo on si.NAME=mo.NAME inner join $tableName comm on mo.MOID=comm.ID where comm.COLLECTIONTIME BETWEEN '$startTime' AND '$endTime' and DATEPART(Hh,comm.COLLECTIONTIME) >= $startHour AND DATEPART(Hh,comm.COLLECTIONTIME) < $endHour group by ID) as WHQ ON WHQ.ID=comm.ID";
    
    /**
     * Throws DataNotFoundException when either the stats table list or the interface table map for
     * the window is empty. Each block inner joins the working-hour subquery WHQ, so an interface
     * with no samples between startHour and endHour drops out of the report even if it has samples
     * elsewhere in the window.
     */
    @Override
    public ReportResponse generateReport(ReportParams params) throws DataNotFoundException {
        
        String dbType = PureServerUtils.getDatabaseName();
        ReportResponse toRet = new ReportResponse();
        toRet.pageDef = "wanlinkstraffic";
        long startTime = params.time.startTime;
        long endTime = params.time.endTime;
        // Overwrites the caller's working hours on the passed params object itself, so anything
        // reading params afterwards sees 8 and 20 as well.
        if(!params.time.timeWindow || params.businessRuleID != null) {
            params.time.startHour = 8;
            params.time.endHour = 20;
        }
        List tableList = DynamicTableHandler.getInstance().getTables(startTime, endTime, false);
        Map tableNames = IntfDataTableHandler.getInstance().selectLastingTableForReports(startTime, endTime, true, true);
        if (tableNames.isEmpty() || tableList.isEmpty()) {
            throw new DataNotFoundException();
        }

        // The same map is read twice, with false and then true. The two lists are paired by
        // position when the union is built, so their orders must line up.
        final List tableNamesList = IntfDataTableHandler.getInstance().getTableList(tableNames, false);
        final List rateTables = IntfDataTableHandler.getInstance().getTableList(tableNames, true);

        // The twelve headers match the first twelve cells getResult puts in each row; the two
        // trailing name cells have no header. The repeated avg/max pairs follow the outer select:
        // respQry val and MAXVAL first, then cpuQry.
        toRet.headers = new ArrayList(Arrays.asList(new String[]{NmsUtil.GetString("webclient.common.widgets.devicename"), NmsUtil.GetString("webclient.common.widgets.intfname"), NmsUtil.GetString("webclient.reports.avgin"), NmsUtil.GetString("webclient.reports.avgout"), NmsUtil.GetString("webclient.reports.wrkavgin"), NmsUtil.GetString("webclient.reports.wrkavgout"), NmsUtil.GetString("webclient.reports.maxin"), NmsUtil.GetString("webclient.reports.maxout"), NmsUtil.GetString("webclient.reports.avg"), NmsUtil.GetString("webclient.reports.max"), NmsUtil.GetString("webclient.reports.avg"), NmsUtil.GetString("webclient.reports.max")}));

        StringBuffer queryBuf = new StringBuffer();
        if  (dbType.equals("MYSQL")) {
            queryBuf.append(getInitialPart(params, IFBLOCK));
        } else if (dbType.equals("POSTGRESQL")) {
            queryBuf.append(getInitialPart(params, IFBLOCKPGSQL));
        } else if(dbType.equals("MSSQL")) {
            //In case of range type Top, get the top N rows. range.type = 1. In case of order type Bottom, get the bottom N rows. range.type = 2.
            queryBuf.append(opmUtil.findAndReplaceAll(getInitialPart(params , IFBLOCKMSSQL), "Top N" , (params.range.type == 0 ? "" : "Top "+(params.range.showOnly*10))));
      }
        // Appended directly after the BETWEEN of the rate-table join, so the time-window condition
        // becomes part of that ON clause, ahead of any OpManagerObject join and the WHERE.
        StringBuffer  addBuf = ReportUtil.getTimeWindowBlock(params, "comm.COLLECTIONTIME", dbType);
        if(addBuf.length()>0){
            queryBuf.append(" AND").append(addBuf);
        }

        // Whichever branch is taken here, getResult binds parameters using the same logicalGroupId
        // test, so the two places must stay in step.
        if(params.logicalGroupId!=0){
             addBuf = ReportUtil.getCategoryAndLogicalGroupBlockIntf(params, "ipa");
        }else{
             addBuf = ReportUtil.getCategoryAndBVBlockForPs(params);
        }
        
        if(addBuf.length()>0){
            // The join is only added when there is a filter; the filter text continues the ON
            // clause directly.
            queryBuf.append(" INNER JOIN OpManagerObject ON ipa.PARENTNODE=OpManagerObject.NAME").append(addBuf);
        }        
        // The WHERE must follow every join, which is why it is appended only after the optional
        // OpManagerObject join.
        appendWANCriteria(queryBuf);
        
        String customerId = params.customerId !=null? params.customerId.toString(): null;
        if(customerId!=null && !customerId.isEmpty()) {
            // toIdList re-renders each id as a parsed long, so only digits reach the SQL text; a
            // non-numeric entry throws NumberFormatException out of generateReport.
            queryBuf.append(" and mo.SITEID in("+toIdList(customerId)).append(")");
        }
        // Lists every non-aggregated column of the block. The inner ordering uses magnitude 10: on
        // MySQL with type 1 and showOnly 5, each block keeps its top 50 interfaces by AVGG, and
        // the outer query then keeps 5.
        String groupByIfBlock = " group by mo.NAME,mo.DISPLAYNAME,ipa.PARENTNODE,WHQ.WHSUMIN,WHQ.WHSUMOUT,WHQ.WHCOUNTT,IFSPEED "+getInnerOrderBy(params, 10, dbType);
        queryBuf.append(groupByIfBlock);
         
        String unionSelQuery = queryBuf.toString();
        String rateTableName = "";
        Iterator iter = tableNamesList.iterator();
        Iterator it = rateTables.iterator();
        String tableName;
        // Precondition: both lists hold at least one entry, since the first pair is taken without
        // hasNext and would otherwise throw NoSuchElementException.
        rateTableName = (String) it.next();
        StringBuffer unionQueryBuf = new StringBuffer();
        unionQueryBuf.append("("); 
        tableName=iter.next().toString();
        unionQueryBuf.append(opmUtil.findAndReplaceAll(unionSelQuery,"\\$tableName",tableName));
        String unionStr = unionQueryBuf.toString();
        unionStr = opmUtil.findAndReplaceAll(unionStr, "\\$rateTableName", rateTableName);
        unionQueryBuf = new StringBuffer(unionStr);
        
        // Stops at the shorter list. Each pass yields "(A) UNION ALL (B)". $rateTableName is
        // replaced over the whole accumulated text, which only changes the new block, because
        // earlier blocks no longer contain the placeholder.
        while ((iter.hasNext()) && (it.hasNext())){ 
            rateTableName = (String) it.next();
            tableName = (String) iter.next(); 
            unionQueryBuf.append(") UNION ALL ("); 
            unionQueryBuf.append(opmUtil.findAndReplaceAll(unionSelQuery,"\\$tableName",tableName));
            unionStr = unionQueryBuf.toString();  
            unionStr= opmUtil.findAndReplaceAll(unionStr, "\\$rateTableName", rateTableName);
            unionQueryBuf = new StringBuffer(unionStr);
        }
        unionQueryBuf.append(")");
        String unionQuery = unionQueryBuf.toString();
        String intfTempTableSelQuery="";
        if (dbType.equals("MYSQL")) {
            // Averages across blocks are weighted by sample count. SUMIN 300 over COUNTT 3 in one
            // table and 200 over 1 in another give INAVG 500/4 = 125, not the mean 150 of the
            // per-table averages. getResult reads columns 1 to 15 by position.
            intfTempTableSelQuery="select mo.DISPLAYNAME DISPNAME, temp.DISPNAME as INTFDISPNAME,temp.IFSPEED,round(sum(SUMIN)/sum(COUNTT), 2) INAVG,round(sum(SUMOUT)/sum(COUNTT), 2) OUTAVG,round(sum(WHSUMIN)/sum(WHCOUNTT), 2) WHINAVG,round(sum(WHSUMOUT)/sum(WHCOUNTT), 2) WHOUTAVG,round(max(MAXIN), 2) MAXIN ,round(max(MAXOUT), 2) MAXOUT,respQry.val,respQry.MAXVAL,cpuQry.val,cpuQry.MAXVAL, mo.NAME, temp.NAME,round(sum(SUMIN+SUMOUT)/sum(COUNTT),2) AVGG from ";
            
        }else if(dbType.equals("MSSQL")){            
            // Here Top uses showOnly unscaled, because this is the final row count.
            intfTempTableSelQuery= "select " +(params.range.type == 0 ? "" : "Top " + params.range.showOnly) +  " mo.DISPLAYNAME DISPNAME, temp.DISPNAME as INTFDISPNAME,temp.IFSPEED,round(sum(SUMIN)/sum(COUNTT), 2) INAVG,round(sum(SUMOUT)/sum(COUNTT), 2) OUTAVG,round(sum(WHSUMIN)/sum(WHCOUNTT), 2) WHINAVG,round(sum(WHSUMOUT)/sum(WHCOUNTT), 2) WHOUTAVG,round(max(MAXIN), 2) MAXIN ,round(max(MAXOUT), 2) MAXOUT,respQry.val,respQry.MAXVAL,cpuQry.val,cpuQry.MAXVAL, mo.NAME, temp.NAME,round(sum(SUMIN+SUMOUT)/sum(COUNTT),2) AVGG from ";
        }else if (dbType.equals("POSTGRESQL")){           
            // Casts MAXIN and MAXOUT to numeric because PostgreSQL's two-argument round takes
            // numeric, then casts back to double precision.
            intfTempTableSelQuery="select mo.DISPLAYNAME DISPNAME, temp.DISPNAME as INTFDISPNAME,temp.IFSPEED,round(sum(SUMIN)/sum(COUNTT), 2) INAVG,round(sum(SUMOUT)/sum(COUNTT), 2) OUTAVG,round(sum(WHSUMIN)/sum(WHCOUNTT), 2) WHINAVG,round(sum(WHSUMOUT)/sum(WHCOUNTT), 2) WHOUTAVG,cast(round(cast(max(MAXIN) as numeric), 2) as double precision) MAXIN ,cast(round(cast(max(MAXOUT) as numeric), 2) as double precision) MAXOUT,respQry.val,respQry.MAXVAL,cpuQry.val,cpuQry.MAXVAL, mo.NAME, temp.NAME,round(sum(SUMIN+SUMOUT)/sum(COUNTT),2) AVGG from ";
        }
        // Magnitude 1 here, so on MySQL and PostgreSQL the final LIMIT is showOnly itself.
        String finalQry = getDeviceQuery(params,intfTempTableSelQuery,unionQuery,tableList) + getOrderBy(params, 1, dbType);

        // One union block was built per pair, up to the shorter list, and getResult binds the
        // filter parameters once for each block.
        int tableSize = tableNamesList.size();
        int rateTableSize = rateTables.size();
        if(tableSize > rateTableSize){
            tableSize = rateTableSize;
        }
                        
        toRet.reportData = getResult(finalQry, params, tableSize);
        Map thValues = new HashMap();
        // Fixed values returned under the attentionValue and criticalValue keys.
        thValues.put("attentionValue", new Integer(60));
        thValues.put("criticalValue", new Integer(80));
        toRet.additionalRespData = thValues;
        return toRet;
    }

    /**
     * Fills the four placeholders. Times are rendered by Timestamp.toString into the quotes the
     * template provides, and hours are inserted as bare integers, e.g. startHour 8 gives ">=8".
     */
    private String getInitialPart(ReportParams params, String initBlock) {
        return opmUtil.findAndReplaceAll(
                                    opmUtil.findAndReplaceAll(
                                            opmUtil.findAndReplaceAll(
                                                    opmUtil.findAndReplaceAll(
                                                            initBlock ,
                                                    "\\$startTime", new Timestamp(params.time.startTime).toString())
                                                    ,"\\$endTime", new Timestamp(params.time.endTime).toString()),
                                    "\\$startHour", new Integer(params.time.startHour).toString()),
                            "\\$endHour", new Integer(params.time.endHour).toString());
    }


    /**
     * Does nothing and always reports success.
     */
    @Override
    public boolean copyAs(Object originalID, Object toCopyID,DataObject toWrite) throws ReportException {
            return true;
    }

    /**
     * Binds the filter placeholders block by block in text order. For example, with a logical
     * group, category "Router", a user name and two blocks, positions 1 to 4 get Router, user,
     * Router, user. Exceptions are printed and swallowed, so the caller receives whatever rows
     * were read before the failure, possibly an empty list.
     */
    private List getResult(String unionQuery, ReportParams params, int tableSize) {

        System.out.println(" unionQuery " + unionQuery);
        List toRet = new ArrayList();
        ResultSet rs = null;
        PreparedStatement ps = null;

        try{
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getConnection().prepareStatement(unionQuery);
            int i=1;
            for (int size = 0; size < tableSize; size++) {
                if(params.logicalGroupId!=0){
                    if (params.category != null) { 
                        ps.setString(i++, params.category);
                    }
                    if(params.userName!=null){
                         ps.setString(i++, params.userName);
                    }
                }else{
                    if (params.category != null) { 
                        ps.setString(i++, params.category);
                     }
                     if(params.bview!=null){
                         ps.setString(i++, params.bview);
                     }else if(params.userName!=null){
                          ps.setString(i++, params.userName);                    
                     }
                 }
            }
            rs = ps.executeQuery();
            rs.getMetaData().getColumnCount();
            List row = null;
            while (rs.next()) {                     
                row = new ArrayList();                
                    row.add(rs.getObject(1));
                    String dispName = rs.getString(2);
                    String speed = OpManagerUtil.getInstance().formatIfSpeed(rs.getLong(3));
                    // The interface cell joins its display name and formatted speed, as in
                    // name(speed).
                    row.add(dispName + "(" + speed + ")");
                    String type=(String) params.parameterMap.get("viewAs");
                    // XLS output gets plain digit strings; other views get the rates passed
                    // through getFormattedIfSpeed.
                    if("XLS".equals(type))
                    {
                        row.add(roundOff(rs.getLong(4)));
                        row.add(roundOff(rs.getLong(5)));
                        row.add(roundOff(rs.getLong(6)));
                        row.add(roundOff(rs.getLong(7)));
                        row.add(roundOff(rs.getLong(8)));
                        row.add(roundOff(rs.getLong(9)));
                    }
                    else
                    {
                        row.add(OpManagerUtil.getInstance().getFormattedIfSpeed(rs.getLong(4)));
                        row.add(OpManagerUtil.getInstance().getFormattedIfSpeed(rs.getLong(5)));
                        row.add(OpManagerUtil.getInstance().getFormattedIfSpeed(rs.getLong(6)));
                        row.add(OpManagerUtil.getInstance().getFormattedIfSpeed(rs.getLong(7)));
                        row.add(OpManagerUtil.getInstance().getFormattedIfSpeed(rs.getLong(8)));
                        row.add(OpManagerUtil.getInstance().getFormattedIfSpeed(rs.getLong(9)));
                    }
                    // getString is used to detect SQL NULL from the left-joined device subqueries;
                    // getLong alone returns 0 for NULL, so a device without data would show 0
                    // instead of "-".
                    row.add(rs.getString(10) != null ? rs.getLong(10) : "-");
                    row.add(rs.getString(11) != null ? rs.getLong(11) : "-");
                    row.add(rs.getString(12) != null ? rs.getLong(12) : "-");
                    row.add(rs.getString(13) != null ? rs.getLong(13) : "-");                    
                    // mo.NAME and temp.NAME follow the twelve headered cells.
                    row.add(rs.getObject(14));					
                    row.add(rs.getObject(15)); 
                    toRet.add(row);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            // Separate try blocks, so a failing close of the result set still lets the statement
            // close.
            try{
                if(rs != null) {
                    rs.close();
                }
            }catch(Exception e) {}
            try{
                if(ps !=  null) {
                    ps.close();
                }
            }catch(Exception e) {}
        }
        return toRet;
    }
    /**
     * Builds two per-device subqueries, one for PolledData whose policy name contains
     * CPUUtilization and one for the 'stat' Device instance, each unioned over every stats table.
     * It then joins them by device name to the interface union, wrapped in the outer select.
     */
    private String getDeviceQuery(ReportParams params,String intfTempTableSelQuery,String unionQuery, List tableList) {
        Iterator it = tableList.iterator();
        String tableName = (String) it.next();
        // Only the first table decides: a name without the HOURLY or DAILY marker marks the query
        // for the MAXVALUE/MINVALUE to VAL rewrite below.
        boolean isTodaysTable = (tableName.indexOf("STATSDATA_HOURLY") == -1 && (tableName.indexOf("STATSDATA_DAILY") == -1));
        OpManagerUtil opmUtil = OpManagerUtil.getInstance();
        String selPrefix = "select PolledData.PARENTOBJ,";
        StringBuffer selCPUQueryBuf = new StringBuffer();
        // TTIME is compared with the raw epoch-millisecond longs, unlike the interface blocks,
        // which use timestamp strings.
        selCPUQueryBuf.append("(").append(selPrefix).append("max(MAXVALUE) as max,ROUND(avg(VAL),0) as val from $tableName as statsD INNER JOIN PolledData ON statsD.POLLID=PolledData.ID AND PolledData.POLICYNAME like '%CPUUtilization%' INNER JOIN ManagedObject as mo ON PolledData.PARENTOBJ=mo.NAME WHERE TTIME BETWEEN ").append(params.time.startTime).append( " AND ").append(params.time.endTime).append(" group by PARENTOBJ )");

        StringBuffer selRespQueryBuf = new StringBuffer();
        // Samples with VAL -1 are excluded before averaging.
        selRespQueryBuf.append("(").append(selPrefix).append("max(MAXVALUE) as max,ROUND(avg(VAL),0) as val from $tableName as statsD INNER JOIN PolledData ON statsD.POLLID=PolledData.ID AND PolledData.NAME = 'stat' AND VAL != -1 AND INSTANCE='Device' INNER JOIN ManagedObject as mo ON PolledData.PARENTOBJ=mo.NAME WHERE TTIME BETWEEN ").append(params.time.startTime).append( " AND ").append(params.time.endTime) .append(" group by PARENTOBJ )");

        StringBuffer unionCPUSelQuery = new StringBuffer(opmUtil.findAndReplaceAll(selCPUQueryBuf.toString(),"\\$tableName",tableName));
        StringBuffer unionRespSelQuery = new StringBuffer(opmUtil.findAndReplaceAll(selRespQueryBuf.toString(),"\\$tableName",tableName));

        while (it.hasNext()){ 
            tableName = (String) it.next();
            unionCPUSelQuery.append(" UNION ALL ");
            unionCPUSelQuery.append(opmUtil.findAndReplaceAll(selCPUQueryBuf.toString(), "\\$tableName", tableName));
            unionRespSelQuery.append(" UNION ALL ");
            unionRespSelQuery.append(opmUtil.findAndReplaceAll(selRespQueryBuf.toString(),"\\$tableName",tableName));
        }
        // Per device, takes the maximum of the per-table maxima and an unweighted mean of
        // per-table averages: averages 10 over 100 samples and 30 over 1 sample give 20.
        String qryPrefix = "select PARENTOBJ,max(max) MAXVAL,ROUND(avg(val),0) as val ";
        String cpuQuery = qryPrefix+"from ( "+unionCPUSelQuery.toString()+" ) as temp group by PARENTOBJ";
        String respQuery = qryPrefix+"from ( "+unionRespSelQuery.toString()+" ) as temp group by PARENTOBJ";

        if(isTodaysTable)
        {
            // Rewrites max(MAXVALUE) to max(VAL); the alias MAXVAL does not contain MAXVALUE, so
            // it survives the replacement.
            cpuQuery = opmUtil.findAndReplaceAll(opmUtil.findAndReplaceAll(cpuQuery,"MINVALUE","VAL"),"MAXVALUE","VAL");
            respQuery = opmUtil.findAndReplaceAll(opmUtil.findAndReplaceAll(respQuery,"MAXVALUE","VAL"),"MAXVALUE","VAL");
        }
        // The left joins keep interfaces whose device has no CPU or stat rows (NULLs, later shown
        // as "-"). The inner join on ManagedObject supplies the device display name and drops rows
        // whose DEVICENAME has no ManagedObject.
        String query =intfTempTableSelQuery+"("+unionQuery+") as temp left join ("+cpuQuery+") as cpuQry on temp.DEVICENAME=cpuQry.PARENTOBJ left join ("+respQuery+") as respQry on  temp.DEVICENAME=respQry.PARENTOBJ inner join ManagedObject mo on temp.DEVICENAME=mo.NAME group by mo.DISPLAYNAME,temp.DISPNAME,temp.NAME,mo.NAME,temp.IFSPEED,respQry.val,respQry.MAXVAL,cpuQry.val,cpuQry.MAXVAL ";
        return query;
    }

     /**
      * Example: " 3, 12" becomes "3,12"; an empty or non-numeric entry throws
      * NumberFormatException.
      */
     private String toIdList(String ids) {
        StringBuilder sb = new StringBuilder();
        for (String id : ids.split(",")) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(Long.parseLong(id.trim()));
        }
        return sb.toString();
    }

     private void appendWANCriteria(StringBuffer queryBuf) {
        queryBuf.append(" WHERE si.PHYSMEDIA IN ("+wanTypes+")");
    }

     /**
      * SQL Server gets only an ORDER BY here, because its per-block cap comes from the Top marker;
      * other databases get getOrderBy's LIMIT scaled by magnitude.
      */
     private String getInnerOrderBy(ReportParams params, int magnitude, String dbType) {
        if(dbType.equals("MSSQL")){
            switch (params.range.type) {
                case 0:
                    return "";
                case 1:
                    return " order by AVGG DESC";
                case 2:
                    return " order by AVGG";
                default:
                    return "";
            }
        }else{
            return getOrderBy(params, magnitude, dbType);
        }
    }
     
    /**
     * A long has no fraction; the pattern "0" prints it without grouping separators, e.g. 1234567
     * as "1234567".
     */
    private String roundOff(long value){
        
        NumberFormat formatter = new DecimalFormat("0");
        String val = formatter.format(value);
        return val; 
    }
     /**
      * Type 1 sorts by AVGG descending and type 2 ascending, with DISPNAME as the tie-break, and
      * both limit to showOnly times magnitude on MySQL and PostgreSQL; other types sort by
      * DISPNAME with no limit. An unrecognised database gets an empty string.
      */
     private String getOrderBy(ReportParams params, int magnitude, String dbType) {
        if(dbType.equals("MYSQL")){
            switch (params.range.type) {
                case 1:
                    return " order by AVGG DESC,DISPNAME LIMIT 0, " + params.range.showOnly * magnitude;
                case 2:
                    return " order by AVGG,DISPNAME LIMIT 0, " + params.range.showOnly * magnitude;
                default:
                    return " order by DISPNAME";
            } 
        }else if(dbType.equals("MSSQL")){
             switch (params.range.type) {
                case 0:
                    return " order by DISPNAME";
                case 1:
                    return " order by AVGG DESC,DISPNAME";
                case 2:
                    return " order by AVGG,DISPNAME";
                default:
                    return " order by DISPNAME";
            }  
        }else if (dbType.equals("POSTGRESQL")) {
            switch (params.range.type) {
                case 1:
                    return " order by AVGG DESC,DISPNAME LIMIT "+params.range.showOnly * magnitude+" OFFSET 0" ;
                case 2:
                    return " order by AVGG,DISPNAME LIMIT "+params.range.showOnly * magnitude+" OFFSET 0";
                default:
                    return " order by DISPNAME";
            }
        }
        return "";
    }

}
