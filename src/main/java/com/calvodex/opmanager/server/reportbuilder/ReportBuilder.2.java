package com.calvodex.opmanager.server.reportbuilder;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.availability.AvailabilityDataTableHandler;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.dataarchiver.DataMgmtHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.util.NmsUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Builds chart data for report-builder graphs. Results are maps keyed by a graph title, and each
 * key holds a list of series maps. A series map has "seriesname", an optional "id" and a "data"
 * list of rows, where each row starts with a millisecond timestamp and a value.
 */
public class ReportBuilder {
    /**
     * Sets how many times the device and monitor parameters are bound, one set per unioned
     * sub-query. It must match the number of sub-queries in the SQL that is prepared, or the
     * placeholder count will not line up.
     */
    int unionQueryCount = 0;

    public ReportParams params;

    /**
     * Returns an empty map when monitorsList is null or empty, when the built query is null or
     * empty, or when any exception is thrown. Partial results collected before an exception are
     * still returned, because toReturn is filled in place.
     */
    public Map getReportDataInArray(List<String> devicesList, List<String> monitorsList, ReportParams params) {
        if (params != null) {
            // A null argument keeps the params from an earlier call, so this.params must already
            // be set in that case.
            this.params = params;
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        Map toReturn = new HashMap();
        ArrayList policylist = new ArrayList();
        ArrayList datalist = new ArrayList();
        // Average mode needs all three conditions: addnlParams present, graphReportType set to
        // "Average" in any case, and the system property set to "true". When addnlParams is
        // non-null, it must contain graphReportType, because toString() is called on it.
        boolean isAverage = (this.params.addnlParams != null && "Average".equalsIgnoreCase(this.params.addnlParams.get("graphReportType").toString()) && "true".equalsIgnoreCase(System.getProperty("Enable_ReportBuilder_AverageData")));
        if((monitorsList!=null) && !monitorsList.isEmpty()){
            try {
                String query;
                if(isAverage){
                    query = getAvgQuery(devicesList,monitorsList);
                }else {
                    query = getQuery(devicesList,monitorsList);
                }
                if(query==null || query.isEmpty()){return toReturn;}
                ps = ConnectionPool.getInstance().prepareStatement(query);
                // JDBC parameters are 1-based, so index is incremented before each set. With 2
                // devices, 3 monitors and unionQueryCount 2, parameters 1-2 and 6-7 get devices
                // and 3-5 and 8-10 get monitors.
                int index = 0;
                // each unioned sub-query takes its own set of device and monitor parameters
                for(int i=0;i<unionQueryCount;i++){
                    for(String device : devicesList){
                        index++;
                        ps.setString(index, device);
                    }
                    for(String module : monitorsList){
                        index++;
                        ps.setString(index, module);
                    }
                }
                rs = ps.executeQuery();
                if (isAverage) {
                    Long xVal;
                    while (rs.next()) {
                        // The title key has the form "<display name> (<protocol>) - <y-axis
                        // text>". Rows that produce the same key are grouped under one title.
                        String policyName = NmsUtil.GetString(rs.getString("GRAPHDISPLAYNAME")) + ' ' + '(' + rs.getString("PROTOCOL") + ')' + " - " + NmsUtil.GetString(rs.getString("YAXISTEXT"));
                        Map graphMap;
                        if(toReturn.get(policyName) == null){
                            toReturn.put(policyName, policylist = new ArrayList());
                            policylist.add(graphMap = new HashMap());
                            String monitortype = rs.getString("GRAPHTYPENAME");
                            // For "multiplenode" types the series name is prefixed with PDNAME, so
                            // several nodes sharing one graph name stay separate series.
                            if (monitortype != null && "multiplenode".equals(monitortype)) {
                                graphMap.put("seriesname", rs.getString("PDNAME") + " - " + rs.getString("GRAPHDISPLAYNAME"));
                            } else {
                                graphMap.put("seriesname", rs.getString("GRAPHDISPLAYNAME"));
                            }

                            datalist = new ArrayList();
                            ArrayList templist = new ArrayList();
                            xVal = rs.getLong("TTIME");
                            Date dateval = new Date(xVal.longValue());
                            // Rounds the timestamp to the nearest minute. For example,
                            // 12:00:29.999 becomes 12:00:00 and 12:00:30 becomes 12:01:00.
                            templist.add(DateUtils.round(dateval, Calendar.MINUTE).getTime());
                            // The value is formatted with the graph decimal format and then parsed
                            // back, so stored doubles carry only that format's precision.
                            templist.add(Double.parseDouble(ReportUtil.getGraphDecimalFormat(rs.getDouble("VAL"))));
                            templist.add(rs.getString("POLICYNAME"));
                            datalist.add(templist);
                            graphMap.put("data", datalist);
                        } else {
                            ArrayList<HashMap> temppollist = (ArrayList)toReturn.get(policyName);
                            boolean flag = false;
                            Iterator<HashMap> ite = temppollist.iterator();
                            while (ite.hasNext()) {
                                HashMap tempo = ite.next();
                                // A row joins an existing series if that series has either the
                                // plain display name or the PDNAME-prefixed form. The first match
                                // in list order wins.
                                if (tempo.get("seriesname").equals(rs.getString("GRAPHDISPLAYNAME")) || tempo.get("seriesname").equals(rs.getString("PDNAME") + " - " + rs.getString("GRAPHDISPLAYNAME"))) {

                                    ArrayList temppolllist = (ArrayList)tempo.get("data");
                                    ArrayList templist = new ArrayList();
                                    xVal = rs.getLong("TTIME");
                                    Date dateval = new Date(xVal.longValue());
                                    templist.add(DateUtils.round(dateval, Calendar.MINUTE).getTime());
                                    templist.add(Double.parseDouble(ReportUtil.getGraphDecimalFormat(rs.getDouble("VAL"))));
                                    templist.add(rs.getString("POLICYNAME"));
                                    temppolllist.add(templist);
                                    flag = true;
                                    break;
                                }
                            }
                            // No series under this title matched, so a new one is added to the
                            // same title list.
                            if (!flag) {
                                HashMap tempgraphMap = new HashMap();
                                temppollist.add(tempgraphMap = new HashMap());
                                String monitortype = rs.getString("GRAPHTYPENAME");
                                if (monitortype != null && "multiplenode".equals(monitortype)) {
                                    tempgraphMap.put("seriesname", rs.getString("PDNAME") + " - " + rs.getString("GRAPHDISPLAYNAME"));
                                } else {
                                    tempgraphMap.put("seriesname", rs.getString("GRAPHDISPLAYNAME"));
                                }
                                datalist = new ArrayList();
                                ArrayList templist = new ArrayList();
                                xVal = rs.getLong("TTIME");
                                Date dateval = new Date(xVal.longValue());
                                templist.add(DateUtils.round(dateval, Calendar.MINUTE).getTime());
                                templist.add(Double.parseDouble(ReportUtil.getGraphDecimalFormat(rs.getDouble("VAL"))));
                                templist.add(rs.getString("POLICYNAME"));
                                datalist.add(templist);
                                tempgraphMap.put("data", datalist);
                            }
                        }
                    }
                }else {
                    while (rs.next()) {
                        // The non-average query is read mostly by column position. Columns 1
                        // through 12 must keep the order the select list uses, because the series
                        // name, id, timestamp, value, data type and extra label all depend on it.
                        String policyName = NmsUtil.GetString(rs.getString(1)) + ' ' + '(' + rs.getString("PROTOCOL") + ')' + " - " + NmsUtil.GetString(rs.getString("YAXISTEXT"));
                        Map graphMap;
                        if (toReturn.get(policyName) == null) {
                            toReturn.put(policyName, policylist = new ArrayList());
                            policylist.add(graphMap = new HashMap());
                            String monitortype = rs.getString(10);
                            if (monitortype != null && "multiplenode".equals(monitortype)) {
                                // "multiplenode" series are prefixed with column 8 and "multiple"
                                // series with column 3. All other types use column 2 alone.
                                graphMap.put("seriesname", rs.getString(8) + " - " + rs.getString(2));
                            } else if (monitortype != null && "multiple".equals(monitortype)) {
                                graphMap.put("seriesname", rs.getString(3) + " - " + rs.getString(2));
                            } else {
                                graphMap.put("seriesname", rs.getString(2));
                            }

                            graphMap.put("id", rs.getString(9));
                            datalist = new ArrayList();
                            ArrayList templist = new ArrayList();
                            Long xVal = rs.getLong(4);
                            Date dateval = new Date(xVal.longValue());
                            templist.add(DateUtils.round(dateval, Calendar.MINUTE).getTime());
                            int dataType = rs.getInt(11);
                            // Data type 3 values are stored as formatted doubles, and every other
                            // type as a long. Mixed types under one series give mixed Number
                            // classes in the data rows.
                            if ( dataType == 3) {
                                templist.add(Double.parseDouble(ReportUtil.getGraphDecimalFormat(rs.getDouble(5))));
                            } else {
                                templist.add(rs.getLong(5));
                            }

                            // Only "multiple" and "multiplenode" rows carry the extra column 12.
                            // Their data rows therefore have four entries, against three for all
                            // others.
                            if (monitortype != null && ("multiple".equals(monitortype) || "multiplenode".equals(monitortype))) {
                                templist.add(rs.getString(12));
                            }

                            templist.add(rs.getString(8));
                            datalist.add(templist);
                            graphMap.put("data", datalist);
                        }else {
                            ArrayList<HashMap> temppollist = (ArrayList)toReturn.get(policyName);
                            boolean flag = false;
                            Iterator<HashMap> ite = temppollist.iterator();
                            while (ite.hasNext()) {
                                HashMap tempo = ite.next();
                                // A match here also needs an equal "id" (column 9). Two series
                                // with the same name but different ids stay separate.
                                if ((tempo.get("seriesname").equals(rs.getString(2)) || tempo.get("seriesname").equals(rs.getString(8) + " - " + rs.getString(2)) || tempo.get("seriesname").equals(rs.getString(3) + " - " + rs.getString(2))) && tempo.get("id").equals(rs.getString(9))) {

                                    ArrayList temppolllist = (ArrayList)tempo.get("data");
                                    ArrayList templist = new ArrayList();
                                    Long xVal = rs.getLong(4);
                                    Date dateval = new Date(xVal.longValue());
                                    templist.add(DateUtils.round(dateval, Calendar.MINUTE).getTime());
                                    int dataType = rs.getInt(11);
                                    if ( dataType == 3) {
                                        templist.add(Double.parseDouble(ReportUtil.getGraphDecimalFormat(rs.getDouble(5))));
                                    } else {
                                        templist.add(rs.getLong(5));
                                    }

                                    // For an existing series, whether column 12 is added depends
                                    // on the stored series name's prefixed form, not on the
                                    // monitor type. The row length then follows the way the series
                                    // was first named.
                                    if (tempo.get("seriesname").equals(rs.getString(3) + " - " + rs.getString(2)) || tempo.get("seriesname").equals(rs.getString(8) + " - " + rs.getString(2))) {
                                        templist.add(rs.getString(12));
                                    }

                                    templist.add(rs.getString(8));
                                    temppolllist.add(templist);
                                    flag = true;
                                    break;
                                }
                            }
                            if (!flag) {

                                HashMap tempgraphMap = new HashMap();
                                temppollist.add(tempgraphMap = new HashMap());
                                String monitortype = rs.getString(10);
                                if (monitortype != null && "multiplenode".equals(monitortype)) {
                                    tempgraphMap.put("seriesname", rs.getString(8) + " - " + rs.getString(2));
                                } else if (monitortype != null && "multiple".equals(monitortype)) {
                                    tempgraphMap.put("seriesname", rs.getString(3) + " - " + rs.getString(2));
                                } else {
                                    tempgraphMap.put("seriesname", rs.getString(2));
                                }
                                tempgraphMap.put("id", rs.getString(9));
                                datalist = new ArrayList();
                                ArrayList templist = new ArrayList();
                                Long xVal = rs.getLong(4);
                                Date dateval = new Date(xVal.longValue());
                                templist.add(DateUtils.round(dateval, Calendar.MINUTE).getTime());
                                int dataType =  rs.getInt(11);
                                if ( dataType == 3 ) {
                                    templist.add(Double.parseDouble(ReportUtil.getGraphDecimalFormat(rs.getDouble(5))));
                                } else {
                                    templist.add(rs.getLong(5));
                                }

                                if (monitortype != null && ("multiple".equals(monitortype) || "multiplenode".equals(monitortype))) {
                                    templist.add(rs.getString(12));
                                }

                                templist.add(rs.getString(8));
                                datalist.add(templist);
                                tempgraphMap.put("data", datalist);
                            }
                        }
                    }
                }
                // Returning from inside try still runs the finally block, so the statement and
                // result set are closed on this path as well.
                return toReturn;
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            finally {
                try {
                    if(ps!=null){
                        ps.close();
                    }
                    if(rs!=null){
                        rs.close();
                    }
                }
                catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return toReturn;
    }

    /**
     * Convenience overload that passes a null availabilityList. Any exception is printed and
     * swallowed, so resultMap may be left partly filled.
     */
    public void getAvailabilityReportData(String[] list, Map resultMap, ReportParams rparams){
        try {
            getAvailabilityReportData(list,resultMap,rparams,null);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Adds availability series into the caller's resultMap under a single title, which is
     * interfaces or devices availability in percent. Nothing is added when the built query is null
     * or empty.
     */
    public void getAvailabilityReportData(String[] list, Map resultMap, ReportParams rparams,List availabilityList) {
        TimeObject tObj = new TimeObject();
        long HOURLY_CLEANUPINTERVAL = DataMgmtHandler.getInstance().getCleanupInterval(2);
        long timeDiff = System.currentTimeMillis() - rparams.time.startTime;
        // Uses the daily table when the start time is older than the hourly cleanup interval and
        // the time is not a time window. Otherwise it uses the hourly table. For example, an
        // interval of 7 days and a start 10 days ago selects the daily table.
        if (timeDiff > HOURLY_CLEANUPINTERVAL && !rparams.time.timeWindow) {
            tObj.tableName = "ElementAvailabilityDaily";
        } else {
            tObj.tableName = "ElementAvailabilityHourly";
        }
        // The query spans every table returned for the start and end range. The binding loop below
        // relies on the same list.
        tObj.tablesList = AvailabilityDataTableHandler.getInstance().getTableListForTimeFrame(Long.valueOf(rparams.time.startTime), Long.valueOf(rparams.time.endTime), tObj.tableName);
        boolean isAverage = (rparams.addnlParams != null && "Average".equalsIgnoreCase(rparams.addnlParams.get("graphReportType").toString()) && "true".equalsIgnoreCase(System.getProperty("Enable_ReportBuilder_AverageData")));
        String query;
        if(isAverage){
            query= getAvailabilityAvgQuery(list,tObj,rparams,true,availabilityList);
        }else {
            // Only interface availability uses the overload that takes availabilityList. Other
            // non-average cases pass none.
            query=(availabilityList.contains("InterfacesAvailability"))? getAvailabilityQuery(list,tObj,rparams,true,availabilityList): getAvailabilityQuery(list,tObj,rparams,true);
        }
        if(query == null || query.isEmpty()){
            return;
        }
        ResultSet rs = null;
        PreparedStatement ps = null;
        String availabilityName = availabilityList.contains("InterfacesAvailability")? NmsUtil.GetString("Interfaces Availability") + " - " + NmsUtil.GetString("Percentage"):NmsUtil.GetString("DevicesAvailability") + " - " + NmsUtil.GetString("Percentage");
        ArrayList availList = new ArrayList();
        ArrayList datalist = new ArrayList();
        try {
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            int index = 0;
            // one set of device parameters per availability table in the time frame
            for (Iterator it = tObj.tablesList.iterator(); it.hasNext(); ) {
                for (String devname : list) {
                    index++;
                    ps.setString(index,devname);
                }
                it.next();
            }
            rs = NmsUtil.relapi.executeQuery(ps);
            ArrayList yaxis = new ArrayList();
            // One y-axis order list, holding just 0, is shared by every series map built in this
            // call.
            yaxis.add(0);
            Map graphMap;
            if (isAverage) {
                while (rs.next()) {
                    if(resultMap.get(availabilityName) == null){
                        resultMap.put(availabilityName, availList = new ArrayList());
                        availList.add(graphMap = new HashMap());
                        graphMap.put("yaxiscolumnorder", yaxis);
                        // In average mode every row goes into a single series named by the
                        // device-availability label, so the title list holds at most that one
                        // series.
                        graphMap.put("seriesname",NmsUtil.GetString("widget.name.deviceavail"));
                        datalist = new ArrayList();
                        ArrayList templist = new ArrayList();
                        templist.add(Long.valueOf(rs.getTimestamp("COLLECTIONTIME").getTime()));
                        templist.add(Double.valueOf(rs.getDouble("AVAIL")));
                        if(availabilityList.contains("DevicesAvailability")){
                            templist.add("DevicesAvailability");
                        }else {
                            // The monitor label comes from this.params, not from rparams, so the
                            // field must be set before this call.
                            templist.add(params.parameterMap.get("monitorList"));
                        }
                        datalist.add(templist);
                        graphMap.put("data", datalist);
                    }else {
                        ArrayList<HashMap> tempResultList = (ArrayList) resultMap.get(availabilityName);
                        boolean flag = false;
                        for (HashMap tempMap : tempResultList) {
                            if (!tempMap.get("seriesname").equals(NmsUtil.GetString("widget.name.deviceavail"))) {
                                continue;
                            }
                            ArrayList tempDatalist = (ArrayList) tempMap.get("data");
                            ArrayList templist = new ArrayList();
                            templist.add(Long.valueOf(rs.getTimestamp("COLLECTIONTIME").getTime()));
                            templist.add(Double.valueOf(rs.getDouble("AVAIL")));
                            if(availabilityList.contains("DevicesAvailability")) {
                                templist.add("DevicesAvailability");
                            }else {
                                templist.add(params.parameterMap.get("monitorList"));
                            }
                            tempDatalist.add(templist);
                            flag = true;
                            break;
                        }
                        if (!flag) {
                            HashMap tempGraphMap = new HashMap();
                            tempResultList.add(tempGraphMap = new HashMap());
                            tempGraphMap.put("yaxiscolumnorder", yaxis);
                            tempGraphMap.put("seriesname", NmsUtil.GetString("widget.name.deviceavail"));
                            datalist = new ArrayList();
                            ArrayList templist = new ArrayList();
                            templist.add(Long.valueOf(rs.getTimestamp("COLLECTIONTIME").getTime()));
                            templist.add(Double.valueOf(rs.getDouble("AVAIL")));
                            if (availabilityList.contains("DevicesAvailability")) {
                                templist.add("DevicesAvailability");
                            } else {
                                templist.add(params.parameterMap.get("monitorList"));
                            }
                            datalist.add(templist);
                            tempGraphMap.put("data", datalist);
                        }
                    }
                }
            }else {
                while (rs.next()) {
                    if (resultMap.get(availabilityName) == null) {
                        resultMap.put(availabilityName, availList = new ArrayList());
                        availList.add(graphMap = new HashMap());
                        graphMap.put("yaxiscolumnorder", yaxis);
                        // Column 1 gives the series name, column 3 the collection time, column 4
                        // the availability, column 5 the id and column 6 the interface label.
                        graphMap.put("seriesname", rs.getString(1));
                        graphMap.put("id", rs.getString(5));
                        datalist = new ArrayList();
                        ArrayList templist = new ArrayList();
                        templist.add(Long.valueOf(rs.getTimestamp(3).getTime()));
                        double avail = rs.getDouble(4);
                        // Negative availability values are stored as 0. For example, -1.0 becomes
                        // 0.0, and 97.5 is kept as is.
                        avail = (avail < 0.0d) ? 0.0d : avail;
                        templist.add(Double.valueOf(avail));
                        if (availabilityList.contains("DevicesAvailability")) {
                            templist.add("DevicesAvailability");
                        } else if (availabilityList.contains("InterfacesAvailability")) {
                            templist.add(rs.getString(6));
                        } else {
                            templist.add(params.parameterMap.get("monitorList"));
                        }
                        datalist.add(templist);
                        graphMap.put("data", datalist);
                    } else {
                        ArrayList<HashMap> tempResultList = (ArrayList) resultMap.get(availabilityName);
                        boolean flag = false;
                        for (HashMap tempMap : tempResultList) {
                            // A row joins a series only when both the name (column 1) and the id
                            // (column 5) match.
                            if (!tempMap.get("seriesname").equals(rs.getString(1)) || !tempMap.get("id").equals(rs.getString(5))) {
                                continue;
                            }
                            ArrayList tempDatalist = (ArrayList) tempMap.get("data");
                            ArrayList templist = new ArrayList();
                            templist.add(Long.valueOf(rs.getTimestamp(3).getTime()));
                            double avail = rs.getDouble(4);
                            avail = (avail < 0.0d) ? 0.0d : avail;
                            templist.add(Double.valueOf(avail));
                            if (availabilityList.contains("DevicesAvailability")) {
                                templist.add("DevicesAvailability");
                            } else if (availabilityList.contains("InterfacesAvailability")) {
                                templist.add(rs.getString(6));
                            } else {
                                templist.add(params.parameterMap.get("monitorList"));
                            }
                            tempDatalist.add(templist);
                            flag = true;
                            break;
                        }
                        if (!flag) {
                            HashMap tempGraphMap = new HashMap();
                            tempResultList.add(tempGraphMap = new HashMap());
                            tempGraphMap.put("yaxiscolumnorder", yaxis);
                            tempGraphMap.put("seriesname", rs.getString(1));
                            tempGraphMap.put("id", rs.getString(5));
                            datalist = new ArrayList();
                            ArrayList templist = new ArrayList();
                            templist.add(Long.valueOf(rs.getTimestamp(3).getTime()));
                            double avail = rs.getDouble(4);
                            avail = (avail < 0.0d) ? 0.0d : avail;
                            templist.add(Double.valueOf(avail));
                            if (availabilityList.contains("DevicesAvailability")) {
                                templist.add("DevicesAvailability");
                            } else if (availabilityList.contains("InterfacesAvailability")) {
                                templist.add(rs.getString(6));
                            } else {
                                templist.add(params.parameterMap.get("monitorList"));
                            }
                            datalist.add(templist);
                            tempGraphMap.put("data", datalist);
                        }
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        finally{
            // Closes both the result set and the prepared statement after success or failure.
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
    }

    /**
     * Forwards with a null availability list to the five-argument overload.
     */
    private String getAvailabilityQuery(String[] list,TimeObject tObj,ReportParams rparams,boolean isGraphView) {
        return getAvailabilityQuery(list,tObj,rparams,isGraphView,null);
    }
}
