package com.calvodex.opmanager.server.reportbuilder;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.XLUtil;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportBuilder {
    public static final HashMap<String, String> SUBQUERY_MAP = new HashMap<>();
    public static final HashMap<String, String> YAXIS_SCALE;

    public Map getintfData(String period, String startDate, String startHour, String endDate, String endHour, String selectedInterfaces, List monitorsList, List suffix) {

        PreparedStatement pStmt = null;
        ResultSet rs = null;
        HashMap<String, ArrayList> toreturnobj = new HashMap<String, ArrayList>();
        try{

            Map toRet = new HashMap();

            String temp ="";
            String[] selectedInterfacesList = null;

            if(selectedInterfaces!=null && !"".equals(selectedInterfaces)){
                selectedInterfacesList = selectedInterfaces.split(",");
                for(int i=0 ; i< selectedInterfacesList.length;i++){
                    if(temp.equals("")){
                        temp ="'"+selectedInterfacesList[i]+"'" ;
                    }
                    else{
                        temp =temp+",'"+selectedInterfacesList[i]+"'" ;
                    }
                }
            }

            List tableNamesList= new ArrayList();
            // InterfacesAvailability is dropped from the caller's list here, so the query never
            // requests it and toreturnobj never gets that key.
            if (monitorsList.contains("InterfacesAvailability")) {
                monitorsList.remove("InterfacesAvailability");
            }

            String query = getInterfaceQuery(period, startDate, startHour, endDate, endHour, selectedInterfacesList, monitorsList, toreturnobj, tableNamesList);

            // "EMPTY" is the marker from getInterfaceQuery when no data table covers the period;
            // an empty map is returned then, not toreturnobj.
            if(query.equals("EMPTY"))
                			return toRet;

            NmsUtil.relapi.getConnectionPool();
            pStmt = ConnectionPool.getInstance().getRestAPIPreparedStatement(query);

            int index=1;
            // the interface parameters are repeated once per unioned table
            for (Iterator iter = tableNamesList.iterator(); iter.hasNext();) {
                iter.next();

                    for(String intfname:selectedInterfacesList){
                        pStmt.setString(index++, intfname);
                    }
            }
            DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "ReportBuilder.java :: getintfData : query :"+pStmt+"\n Interfaces : "+temp);
            rs = APIDBUtil.getInstance().getResultSet(pStmt);

            boolean isFreshSeries = false;
            String seriesname=null;
            HashMap<String,HashMap> tempSeriesHolder = new HashMap<String,HashMap>();
            Map<String, List<Long>> valuesToSort = new HashMap<String, List<Long>>();
            DecimalFormat dft = new DecimalFormat("#.##");
            while(rs.next()) {

                // Rows come ordered by DISPLAYNAME then dataCollectionTime, so a change of
                // DISPLAYNAME marks the start of a new series; without that ordering one interface
                // would be split into several series.
                if(seriesname==null){
                    seriesname = rs.getString("DISPLAYNAME");
                    isFreshSeries = true;
                }
                else if(!seriesname.equals(rs.getString("DISPLAYNAME"))){
                    seriesname= rs.getString("DISPLAYNAME");
                    isFreshSeries = true;
                }else{
                    isFreshSeries = false;
                }
                // Every row feeds every requested monitor key, so each key gets its own series
                // list built from the same rows.
                for (String key:toreturnobj.keySet()) {

                    if(isFreshSeries){                                 // Fresh seriesname

                        ArrayList templist = toreturnobj.get(key);
                        HashMap seriesMap = new HashMap();
                        ArrayList seriesdatalist = new ArrayList();
                        seriesMap.put("seriesname", seriesname);
                        seriesMap.put("unit", YAXIS_SCALE.get(key));
                        ArrayList tempdataList = new ArrayList();
                        tempdataList.add(new Long(rs.getTimestamp("DATACOLLECTIONTIME").getTime())); // dataCollectionTime
                        if(!key.equals("InterfacesAvailability")){
                            // The value is rounded to two decimals through DecimalFormat "#.##"
                            // and parsed back, so 12.3456 is stored as 12.35.
                            tempdataList.add(new Double( dft.format(rs.getDouble(SUBQUERY_MAP.get(key)) ) ) );// Monitor's data
                        }
                        tempdataList.add(rs.getString("PARENTNODE")); //Parent Node
                        seriesdatalist.add(tempdataList);
                        seriesMap.put("data", seriesdatalist);

                        seriesMap.put("parentDevice", rs.getString("PARENTNODE"));
                        templist.add(seriesMap);

                        // tempSeriesHolder keeps only the latest series per key, which is the one
                        // the following rows of the same DISPLAYNAME append to.
                        tempSeriesHolder.put(key, seriesMap);

                    }else{
                        ArrayList templist = toreturnobj.get(key);
                        ArrayList tempdataList = new ArrayList();

                        HashMap seriescontent = tempSeriesHolder.get(key);
                        tempdataList.add(new Long(rs.getTimestamp("DATACOLLECTIONTIME").getTime())); // dataCollectionTime

                        if(!key.equals("InterfacesAvailability")){
                            tempdataList.add(new Double( dft.format(rs.getDouble(SUBQUERY_MAP.get(key)) ) ) );// Monitor's data
                        }
                        tempdataList.add(rs.getString("PARENTNODE"));
                        ArrayList serieslist = (ArrayList) seriescontent.get("data");
                        serieslist.add(tempdataList);

                    }

                    List<Long> values = valuesToSort.get(key);
                    if (values == null) {
                        values = new ArrayList<Long>();
                        valuesToSort.put(key, values);
                    }
                    if(!key.equals("InterfacesAvailability")){
                        // The raw long of the column is kept apart so the largest value per key
                        // can pick the display unit after all rows are read.
                        values.add(rs.getLong(SUBQUERY_MAP.get(key)));
                    }
                }

            }

            Map<String, String> unitMap = new HashMap<String, String>();
            String unit = null;
            for (String key : valuesToSort.keySet()) {
                List<Long> values = valuesToSort.get(key);
                Collections.sort(values);
                // The list is sorted only to take its last element as the maximum; an empty list
                // would throw here and land in the outer catch.
                Long max = values.get(values.size() - 1);
                unit = APIUtil.getInstance().getIfSpeedUnit(max);
                unitMap.put(key, unit);
            }
            // Only the unit of the key handled last is added to suffix, and which key that is
            // depends on HashMap iteration order.
            suffix.add(unit);
            for (String key : toreturnobj.keySet()) {
                unit = unitMap.get(key);
                ArrayList templist = toreturnobj.get(key);
                for (int i = 0; i < templist.size(); i++) {
                    HashMap seriesMap = (HashMap) templist.get(i);
                    ArrayList seriesdatalist = (ArrayList) seriesMap.get("data");
                    seriesMap.put("suffix", unit);
                    for (int j = 0; j < seriesdatalist.size(); j++) {
                        ArrayList tempdataList = (ArrayList) seriesdatalist.get(j);
                        // Index 1 holds the monitor value only for keys other than
                        // InterfacesAvailability; for that key index 1 is the parent node string.
                        double valueToScale = (Double) tempdataList.get(1);
                        tempdataList.set(1, APIUtil.getInstance().getFormattedIfSpeed(unit, valueToScale));
                    }
                }
            }

        }catch(Exception e){
            e.printStackTrace();
        }
        finally{
            try {
                if(rs != null){
                    rs.close();
                    rs= null;
                }
                if(pStmt != null){
                    pStmt.close();
                    pStmt = null;
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        // On any exception the partly filled toreturnobj is still returned.
        return toreturnobj;
    }

    /**
     * This Method builds the query for fetching the interface monitor details
     * @return Query
     */
    public static String getInterfaceQuery(String period, String startDate, String startHour, String endDate, String endHour, String[] interfaceList, List monitorsList, HashMap<String, ArrayList> toreturnobj,List tableNamesList) {
        // Builds an outer select over a UNION ALL of one inner select per data table covering the
        // period, ordered by DISPLAYNAME and dataCollectionTime.
        Map tableMap = null;
        final String DBTYPE = PureServerUtils.getDatabaseName();
        Properties p;
        if("custom".equals(period)){
            Date dt1 = ReportUtil.getInstance().parseAndSetDateWithHour(new Date(),startDate, startHour);
            Date dt2 = ReportUtil.getInstance().parseAndSetDateWithHour(new Date(),endDate, endHour);
            p = APIUtil.getInstance().getTimeForGraph(period,dt1,dt2);
        }
        else{
            p = APIUtil.getInstance().getTimeForGraph(period);
        }
        // startTime and endTime are millisecond times; a missing property makes Long.valueOf
        // throw.
        long sTime = Long.valueOf(p.getProperty("startTime"));
        long eTime = Long.valueOf(p.getProperty("endTime"));

        boolean isReportView = true;
        // Null, empty, "Today" and "twelvehours" use the non-report table selection with its extra
        // flag; every other period uses the report tables.
        if(period == null || period.equals("") || period.equals("Today") || period.equals("twelvehours")){
            isReportView = false;
        }

        if(isReportView){
            tableMap=IntfDataTableHandler.getInstance().selectLastingTableForReports(sTime,eTime,false,isReportView);
        }else{
            tableMap=IntfDataTableHandler.getInstance().selectLastingTableForReports(sTime,eTime,false,isReportView, true);
        }
        // A null tableMap is passed on to getTableList; only an empty one returns "EMPTY".
        if(tableMap!=null && tableMap.isEmpty()){
            return "EMPTY";
        }
        tableNamesList.addAll(IntfDataTableHandler.getInstance().getTableList(tableMap, false));

        String prefix ="";
        StringBuilder finalcol = new StringBuilder();
        StringBuilder subqueryCol = new StringBuilder();
        // The comma prefix is set only after a monitor column is written, so a leading
        // InterfacesAvailability adds no stray comma.
        for(Iterator<String> ite = monitorsList.iterator();ite.hasNext();){
            String tempval = ite.next();
            toreturnobj.put(tempval , new ArrayList());
            if(!tempval.equals("InterfacesAvailability")){
                subqueryCol.append(prefix);
                subqueryCol.append(com.adventnet.me.opmanager.server.reports.CustomReportUtil.MONITOR_MAP.get(tempval));
            }
            finalcol.append(prefix);
            if (!tempval.equals("InterfacesAvailability")) {
                finalcol.append(SUBQUERY_MAP.get(tempval));
                prefix =",";
            }
        }
        StringBuffer queryBuf = new StringBuffer();
        StringBuilder query = new StringBuilder();
        query.append("SELECT dataCollectionTime").append(",").append("DISPLAYNAME").append(",").append("PARENTNODE").append(",").append(finalcol).append(" FROM (");

        queryBuf.append("SELECT ");
        // The collection time expression differs per database and must match the group by clause
        // below, or grouping fails on MYSQL and POSTGRESQL.
        if (DBTYPE.equals("MSSQL")){
            queryBuf.append("intfData.COLLECTIONTIME");
        } else if (DBTYPE.equals("MYSQL")) {
            queryBuf.append("DATE_FORMAT(collectiontime,'%b %c %Y %H')");
        }
        else if(DBTYPE.equals("POSTGRESQL")){
            queryBuf.append("date_trunc('minutes',intfData.collectiontime)");
        }
        else{
            queryBuf.append("COLLECTIONTIME");
        }
        queryBuf.append(" as dataCollectionTime,ManagedObject.DISPLAYNAME,PARENTNODE,").append(subqueryCol).append(" FROM SnmpInterface inner join IPAddress on SnmpInterface.NAME=IPAddress.NAME inner join ManagedObject on SnmpInterface.Name=ManagedObject.Name AND SNMPInterface.NAME IN (");

        // One placeholder per interface; an empty list would leave "IN ()", and a null list throws
        // here.
        for (int i=0;i<interfaceList.length;i++) {
            if(i<interfaceList.length-1){
                queryBuf.append("?,");
            }else{
                queryBuf.append("?");
            }
        }

        // The time range is written into the SQL as timestamp literals, not bound, so only the
        // interface names take parameters.
        queryBuf.append(") inner join OpManagerObject on OpManagerObject.NAME=IPAddress.ParentNode INNER JOIN $tableName intfData on intfData.ID=ManagedObject.MOID and intfData.COLLECTIONTIME BETWEEN '").append(new OpManagerTimeStamp(sTime).toString()).append("' AND '").append(new OpManagerTimeStamp(eTime).toString()).append("' group by ParentNode,INERRORS,OUTERRORS,INDISCARDS,OUTDISCARDS,ManagedObject.DISPLAYNAME,");

        if (DBTYPE.equals("MSSQL")){
            queryBuf.append("intfData.COLLECTIONTIME");
        } else if (DBTYPE.equals("MYSQL")) {
            queryBuf.append("DATE_FORMAT(collectiontime,'%b %c %Y %H')");
        }
        else if(DBTYPE.equals("POSTGRESQL")){
            queryBuf.append("date_trunc('minutes',intfData.collectiontime)");
        }
        else{
            queryBuf.append("COLLECTIONTIME");
        }

        String unionSelQuery=queryBuf.toString();
        Iterator it = tableNamesList.iterator();
        StringBuffer unionQueryBuf = new StringBuffer();
        unionQueryBuf.append("(");
        // The first table is read without a hasNext check; tableNamesList must hold at least one
        // name here.
        unionQueryBuf.append(OpManagerUtil.getInstance().findAndReplaceAll(unionSelQuery, "\\$tableName", it.next().toString()));
        while(it.hasNext())
        {
            unionQueryBuf.append(") UNION ALL (").append(OpManagerUtil.getInstance().findAndReplaceAll(unionSelQuery, "\\$tableName", it.next().toString()));
        }
        unionQueryBuf.append(")");
        String unionQuery=unionQueryBuf.toString();
        query.append(unionQuery);
        query.append(") as intfDetails order by DISPLAYNAME,dataCollectionTime");

        return query.toString();
    }

    public String generateXLS(String reportName,Map reportData ,HttpServletRequest request, HttpServletResponse response, boolean isInterface, Map timePeriodFilterProperties, Map servletRequestProperties) {
        // Spaces become underscores and slashes are removed so the report name cannot add path
        // parts to the file name.
        String repName = reportName.replaceAll(" ","_");
        repName=repName.replaceAll("/","");
        String fName = repName+"_"+APIUtil.getInstance().getDateString() + ".xlsx";
        String fileName = NmsUtil.AIM_ROOT + "temp" +File.separator+ fName ;
        XLUtil xlUtil = new XLUtil();
        try {
            xlUtil.createXLSFileRepBuilder(reportName,NmsUtil.GetString("Report Builder Report"),fileName, reportData, null, isInterface, timePeriodFilterProperties, servletRequestProperties);
            saveFile(fileName, fName, request, response,"application/vnd.ms-excel");
        } catch (Exception e) {
            OpManagerLogger.printErr(1,"Exception occured in GenerateXls for Report Builder , message : " + e.getMessage(), e);
            e.printStackTrace();
        }
        return fileName;
    }

    private void saveFile(String fileName, String fName, HttpServletRequest request, HttpServletResponse response, String fileType) {
        try {
            File file = new File(fileName);
            InputStream is = new FileInputStream(file);
            long length = file.length();
            // A byte array is indexed by int, so files longer than Integer.MAX_VALUE are only
            // logged and nothing is sent.
            if (length > Integer.MAX_VALUE) {
                // File is too large
                OpManagerLogger.printLog(1, "File is too large to process");
            } else {
                byte[] bytes = new byte[(int) length];
                int offset = 0;
                int numRead = 0;
                // read may return fewer bytes than asked, so it loops until the buffer is full or
                // the stream ends with -1.
                while (offset < bytes.length
                    && (numRead = is.read(bytes, offset, bytes.length
                    - offset)) >= 0) {
                    offset += numRead;
                }
                // A short read means the file shrank while being read; it is logged and no
                // response is written.
                if (offset < bytes.length) {
                    // Could not completely read file
                    OpManagerLogger.printLog(1, "File is too large to process");
                } else {
                    is.close();

                    response.setContentType(fileType);
                    response.setContentLength(bytes.length);
                    String userAgent = request.getHeader("USER-AGENT");
                    // Firefox is given the filename* form of the header; other agents get plain
                    // filename, both URL encoded in UTF-8.
                    if (userAgent != null && userAgent.contains("Gecko")
                        && userAgent.contains("Firefox")) {
                        response.setHeader("Content-disposition", "attachment;filename*=\"" + URLEncoder.encode(fName, "UTF-8") + "\"");
                    } else {
                        response.setHeader("Content-disposition", "attachment;filename=\"" + URLEncoder.encode(fName, "UTF-8") + "\"");
                    }
                    OutputStream outi = null;
                    try {
                        outi = response.getOutputStream();
                    } catch (Exception e) {
                    }

                    // If getOutputStream failed above, outi is null and this throws into the outer
                    // catch, which logs it.
                    outi.write(bytes);
                    outi.close();
                }
            }

        } catch (Exception e) {
            OpManagerLogger.printErr(1,"Exception occured in saveFile for Report Builder , message : " + e.getMessage(), e);
            e.printStackTrace();
        }
    }

}
