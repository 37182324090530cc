package com.calvodex.opmanager.server.reportbuilder;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReportBuilder {
    private String getAvailabilityQuery(String[] list, TimeObject tObj, ReportParams rparams, boolean isGraphView, List availabilityList) {
        List tablesList = tObj.tablesList;
        // With no stats tables for the period, the empty string signals that there is nothing to
        // query; callers treat an empty query as no data.
        if(tablesList.size() == 0){
            OpManagerLogger.printLog(1, "ReportBuilder:: ReportBuilder Query for Availability: No statsTable present for given time period, startTime: " + rparams.time.startTime + ", endTime: " + rparams.time.endTime);
            return "";
        }
        StringBuffer sb = new StringBuffer();
        String groupbyclause = " GROUP BY mo.DISPLAYNAME,mo.NAME,COLLECTIONTIME,mo.MOID";
        String prefix = "select mo.DISPLAYNAME AS DEVICENAME,mo.NAME,COLLECTIONTIME,SUM(ELEMENTDOWN) AS TEMPELEMENTDOWN,SUM(DEPENDENTUNAVAILABLE) AS TEMPDEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS TEMPPARENTDOWN,SUM(UPTIME) AS TEMPUPTIME,mo.MOID from PolledData pd INNER JOIN ManagedObject mo ON mo.NAME=pd.AGENT and pd.NAME='stat' INNER JOIN ";
        if(isGraphView){
            if(availabilityList!=null && availabilityList.contains("InterfacesAvailability")){
                // Availability is 100 * (1 - downtime / total), rounded to 3 places. The +.0001
                // keeps the divisor non-zero when a group has no samples. For down=10 and
                // uptime=90 it gives 100*(1-10/100.0001) ≈ 90.0.
                sb.append("select DEVICENAME,NAME,COLLECTIONTIME,ROUND(((1-(((TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE)*1.0)/(TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE+TEMPUPTIME+.0001)))*100), 3) as avail,MOID,PARENTDEVICE from (select DEVICENAME,NAME,COLLECTIONTIME,PARENTDEVICE,SUM (TEMPELEMENTDOWN) AS TEMPELEMENTDOWN , SUM (TEMPPARENTDOWN) AS TEMPPARENTDOWN , SUM (TEMPDEPENDENTUNAVAILABLE) AS TEMPDEPENDENTUNAVAILABLE , SUM (TEMPUPTIME) AS TEMPUPTIME ,MOID from (");
                prefix="select mo.DISPLAYNAME AS DEVICENAME,mo.NAME,COLLECTIONTIME,SUM(ELEMENTDOWN) AS TEMPELEMENTDOWN,SUM(DEPENDENTUNAVAILABLE) AS TEMPDEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS TEMPPARENTDOWN,SUM(UPTIME) AS TEMPUPTIME,mo.MOID,MO1.DISPLAYNAME As PARENTDEVICE from PolledData pd INNER JOIN ManagedObject mo ON mo.NAME=pd.parentobj and pd.NAME='IntfStats' INNER JOIN ManagedObject MO1 ON MO1.name=pd.AGENT INNER JOIN ";
                groupbyclause=" GROUP BY mo.DISPLAYNAME,mo.NAME,COLLECTIONTIME,mo.MOID,MO1.DISPLAYNAME";
            }else{
                sb.append("select DEVICENAME,NAME,COLLECTIONTIME,ROUND(((1-(((TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE)*1.0)/(TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE+TEMPUPTIME+.0001)))*100), 3) as avail,MOID from (select DEVICENAME,NAME,COLLECTIONTIME,SUM (TEMPELEMENTDOWN) AS TEMPELEMENTDOWN , SUM (TEMPPARENTDOWN) AS TEMPPARENTDOWN , SUM (TEMPDEPENDENTUNAVAILABLE) AS TEMPDEPENDENTUNAVAILABLE , SUM (TEMPUPTIME) AS TEMPUPTIME ,MOID from (");
            }

        }else{
            if(availabilityList!=null && availabilityList.contains("InterfacesAvailability")){
            // The non-graph views drop COLLECTIONTIME from the outer select, so each device or
            // interface collapses into one row for the whole period.
            sb.append("select INTERFACENAME,INTERFACEDISPLAYNAME,DEVICENAME,DEVICEDISPLAYNAME,ROUND(((1-(((TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE)*1.0)/(TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE+TEMPUPTIME+.0001)))*100), 3) as avail,MOID from (select INTERFACENAME,INTERFACEDISPLAYNAME,DEVICENAME,DEVICEDISPLAYNAME,SUM (TEMPELEMENTDOWN) AS TEMPELEMENTDOWN , SUM (TEMPPARENTDOWN) AS TEMPPARENTDOWN , SUM (TEMPDEPENDENTUNAVAILABLE) AS TEMPDEPENDENTUNAVAILABLE , SUM (TEMPUPTIME) AS TEMPUPTIME ,MOID from (");
            prefix="select mo.NAME As INTERFACENAME,mo.DISPLAYNAME AS INTERFACEDISPLAYNAME,pd.AGENT As DEVICENAME,MO1.DISPLAYNAME As DEVICEDISPLAYNAME,COLLECTIONTIME,SUM(ELEMENTDOWN) AS TEMPELEMENTDOWN,SUM(DEPENDENTUNAVAILABLE) AS TEMPDEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS TEMPPARENTDOWN,SUM(UPTIME) AS TEMPUPTIME,mo.MOID from PolledData pd INNER JOIN ManagedObject mo ON mo.NAME=pd.parentobj and pd.NAME='IntfStats' INNER JOIN ManagedObject MO1 ON MO1.name=pd.AGENT INNER JOIN ";
            groupbyclause=" GROUP BY MO1.DISPLAYNAME,pd.AGENT,mo.DISPLAYNAME,mo.NAME,mo.MOID,COLLECTIONTIME";
            }
            else{
            	sb.append("select DEVICENAME,NAME,ROUND(((1-(((TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE)*1.0)/(TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE+TEMPUPTIME+.0001)))*100), 3) as avail,MOID from (select DEVICENAME,NAME,SUM (TEMPELEMENTDOWN) AS TEMPELEMENTDOWN , SUM (TEMPPARENTDOWN) AS TEMPPARENTDOWN , SUM (TEMPDEPENDENTUNAVAILABLE) AS TEMPDEPENDENTUNAVAILABLE , SUM (TEMPUPTIME) AS TEMPUPTIME ,MOID from (");
            }
        }
        Iterator it = tablesList.iterator();
        String dbType = PureServerUtils.getDatabaseName();
        StringBuffer timeWindowBlock = ReportUtil.getAvlTimeWindowBlock(rparams, "COLLECTIONTIME", dbType);
        boolean isFirst = true;
        while (it.hasNext()) {
            // Each stats table becomes one UNION ALL branch. UNION ALL keeps duplicate rows, so
            // sums from different tables add up in the outer GROUP BY rather than collapsing.
            if(!isFirst) {
                sb.append(" UNION ALL ");
            }
            sb.append(prefix);
            sb.append(it.next());
            // The window is open at startTime and closed at endTime, so a sample taken exactly at
            // startTime belongs to the previous period and one at endTime is counted here.
            sb.append(" ON ELEMENTID=mo.MOID AND COLLECTIONTIME > '");
            sb.append(new OpManagerTimeStamp(rparams.time.startTime));
            sb.append("' AND COLLECTIONTIME <= '");
            sb.append(new OpManagerTimeStamp(rparams.time.endTime));
            sb.append("'");
            if (timeWindowBlock.length() > 0){
                sb.append(" AND ").append(timeWindowBlock);
            }
            // With a null list no filter is added, so every managed object joined to the stats
            // table is reported. An empty array would produce "IN ()", which is not valid SQL.
            if(list != null){
                sb.append(" WHERE mo.NAME IN (");
                // Emits one "?" per device name with commas between, e.g. three names give
                // "(?,?,?)". The caller binds the names again for every table, because each UNION
                // ALL branch carries its own IN list.
                for(int i=0;i<list.length;i++){
                    if(i < list.length-1){
                        sb.append("?,");
                    }else{
                        sb.append("?");
                    }
                }
                sb.append(")");
            }
            sb.append(groupbyclause);
            isFirst = false;
        }
        // The closing text must match the opening wrapper picked above. The same isGraphView and
        // InterfacesAvailability tests decide both, so a change to one branch needs the matching
        // change here.
        if(isGraphView){
           if(availabilityList!=null && availabilityList.contains("InterfacesAvailability")){
               sb.append(") as temp group by DEVICENAME,NAME,MOID,PARENTDEVICE,COLLECTIONTIME) as final order by DEVICENAME,COLLECTIONTIME");
           }else{
               sb.append(") as temp group by DEVICENAME,NAME,COLLECTIONTIME,MOID) as final order by DEVICENAME,COLLECTIONTIME");
           }
        }else{
            if(availabilityList!=null && availabilityList.contains("InterfacesAvailability")){
                sb.append(") as temp group by DEVICEDISPLAYNAME,DEVICENAME,INTERFACEDISPLAYNAME,INTERFACENAME,MOID) as final order by DEVICENAME");
            }else{
                sb.append(") as temp group by DEVICENAME,NAME,MOID) as final order by DEVICENAME");
            }
        }
        OpManagerLogger.printLog(1, "ReportBuilder:: ReportBuilder Query for Availability : " + sb.toString());
        return sb.toString();
    }
    
    private String getAvailabilityAvgQuery(String[] list, TimeObject tObj, ReportParams rparams, boolean isGraphView, List availabilityList) {
        List tablesList = tObj.tablesList;
        // Returns "" when no stats tables cover the period, the same contract as the per-device
        // query.
        if(tablesList.size() == 0){
            OpManagerLogger.printLog(1, "ReportBuilder:: ReportBuilder Average Query for Availability: No statsTable present for given time period, startTime: " + rparams.time.startTime + ", endTime: " + rparams.time.endTime);
            return "";
        }
        StringBuffer sb = new StringBuffer();
        // The inner branches group only by COLLECTIONTIME, so per table, all selected devices are
        // summed into one row per sample time before the outer regrouping.
        String groupbyclause = " GROUP BY COLLECTIONTIME";
        String prefix = "select COLLECTIONTIME,SUM(ELEMENTDOWN) AS TEMPELEMENTDOWN,SUM(DEPENDENTUNAVAILABLE) AS TEMPDEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS TEMPPARENTDOWN,SUM(UPTIME) AS TEMPUPTIME from PolledData pd INNER JOIN ManagedObject mo ON mo.NAME=pd.AGENT and pd.NAME='stat' INNER JOIN ";
        // The outer wrapper is only opened when availabilityList contains "DevicesAvailability".
        // Otherwise the result is the bare UNION ALL of inner selects, because the closing text
        // below is skipped by the same test.
        if(isGraphView){
            if(availabilityList!=null && availabilityList.contains("DevicesAvailability")){
                sb.append("select COLLECTIONTIME,ROUND(((1-(((TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE)*1.0)/(TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE+TEMPUPTIME+.0001)))*100), 3) as avail from (select COLLECTIONTIME,SUM (TEMPELEMENTDOWN) AS TEMPELEMENTDOWN , SUM (TEMPPARENTDOWN) AS TEMPPARENTDOWN , SUM (TEMPDEPENDENTUNAVAILABLE) AS TEMPDEPENDENTUNAVAILABLE , SUM (TEMPUPTIME) AS TEMPUPTIME  from (");
            }
        }else{
            if(availabilityList!=null && availabilityList.contains("DevicesAvailability")){
                sb.append("select DEVICENAME,NAME,ROUND(((1-(((TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE)*1.0)/(TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE+TEMPUPTIME+.0001)))*100), 3) as avail,MOID from (select DEVICENAME,NAME,SUM (TEMPELEMENTDOWN) AS TEMPELEMENTDOWN , SUM (TEMPPARENTDOWN) AS TEMPPARENTDOWN , SUM (TEMPDEPENDENTUNAVAILABLE) AS TEMPDEPENDENTUNAVAILABLE , SUM (TEMPUPTIME) AS TEMPUPTIME ,MOID from (");
            }
        }
        Iterator it = tablesList.iterator();
        String dbType = PureServerUtils.getDatabaseName();
        StringBuffer timeWindowBlock = ReportUtil.getAvlTimeWindowBlock(rparams, "COLLECTIONTIME", dbType);
        boolean isFirst = true;
        while (it.hasNext()) {
            if(!isFirst) {
                sb.append(" UNION ALL ");
            }
            sb.append(prefix);
            sb.append(it.next());
            sb.append(" ON ELEMENTID=mo.MOID AND COLLECTIONTIME > '");
            sb.append(new OpManagerTimeStamp(rparams.time.startTime));
            sb.append("' AND COLLECTIONTIME <= '");
            sb.append(new OpManagerTimeStamp(rparams.time.endTime));
            sb.append("'");
            if (timeWindowBlock.length() > 0){
                sb.append(" AND ").append(timeWindowBlock);
            }
            if(list != null){
                sb.append(" WHERE mo.NAME IN (");
                for(int i=0;i<list.length;i++){
                    if(i < list.length-1){
                        sb.append("?,");
                    }else{
                        sb.append("?");
                    }
                }
                sb.append(")");
            }
            sb.append(groupbyclause);
            isFirst = false;
        }
        // Must mirror the opening wrapper: the graph view regroups by time for a trend line, while
        // the non-graph view closes with device columns.
        if(isGraphView){
           if(availabilityList!=null && availabilityList.contains("DevicesAvailability")){
               sb.append(") as temp group by COLLECTIONTIME) as final order by COLLECTIONTIME");
           }
        }else{
            if(availabilityList!=null && availabilityList.contains("DevicesAvailability")){
                sb.append(") as temp group by DEVICENAME,NAME,MOID) as final order by DEVICENAME");
            }
        }
        OpManagerLogger.printLog(1, "ReportBuilder:: ReportBuilder Average Query for Availability : " + sb.toString());
        return sb.toString();
    }
    
    /**
     * Each key is used as a regular expression and each value as a replacement string, so a
     * literal '$' or '\' in a value or regex metacharacters in a key change the result. Map
     * iteration order decides which replacement runs first when patterns overlap.
     */
    public String replaceQueryPatternToValue(String query,Map<String,String> queryPatternValueMap) {
        if (query != null && queryPatternValueMap != null) {
            Set<String> queryPatterns = queryPatternValueMap.keySet();
            for (String pattern : queryPatterns) {
                query = query.replaceAll(pattern, queryPatternValueMap.get(pattern));
            }
        }
        return query;
    }
    
    public void getPacketLossAndResponseTimeData(String[] list,Map resultMap,ReportParams rparams,String instance){
        List tableList = DynamicTableHandler.getInstance().getTables(rparams.time.startTime,rparams.time.endTime,rparams.time.timeWindow,true);
        ResultSet rs = null;
        PreparedStatement ps = null;
        String packetLoss = NmsUtil.GetString("PacketLoss")+ " - " +  NmsUtil.GetString("Percentage");
        String responseTime = NmsUtil.GetString("ResponseTime")+ " - " + NmsUtil.GetString("MilliSeconds");
        // Average mode needs both a graphReportType of "Average" and the system property set to
        // "true". If addnlParams exists without graphReportType, toString() throws, and that
        // happens outside the try block.
        boolean isAverage = (rparams.addnlParams != null && "Average".equalsIgnoreCase(rparams.addnlParams.get("graphReportType").toString())) && "true".equalsIgnoreCase(System.getProperty("Enable_ReportBuilder_AverageData"));
        try{
            String query ="";
            if(isAverage){
                query = getAvgQueryForPacketLossAndResponseTime(list,rparams,tableList,instance,true);
            }else{
                query = getQueryForPacketLossAndResponseTime(list,rparams,tableList,instance,true);
            }
            // An empty query means there were no tables to read, and resultMap is left untouched.
            if(query == null || query.isEmpty()){
                return;
            }
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            // set values for place holder in prepared statement
            int index=0;
            // Each table in tableList gets its own UNION ALL branch with one IN (...) list of
            // list.length placeholders, so devices are bound once per table in order. For 3 tables
            // and 2 devices, indexes 1..6 are set as d1,d2,d1,d2,d1,d2. The query builder must
            // emit exactly one IN list per table in the same table order, or binding shifts or
            // fails.
            Iterator it = tableList.iterator();
            while(it.hasNext()){
                // Throws NullPointerException when list is null; the exception is caught below and
                // resultMap stays unchanged.
                for(String devname : list){
                    index=index+1;
                    ps.setString(index, devname);
                }
                it.next();
            }
            rs = NmsUtil.relapi.executeQuery(ps);
            List availList= new ArrayList();
            List datalist = new ArrayList();
            // Average rows are read by column label: INSTANCE, TTIME and VAL. Rows are grouped
            // into one series per metric, named by the localized metric name.
            if(isAverage){
                while(rs.next()){
                    // Any INSTANCE other than "Packet_Loss" is filed under response time.
                    String policyName= rs.getString("INSTANCE").equals("Packet_Loss") ? packetLoss : responseTime;
                    String seriesName = rs.getString("INSTANCE").equals("Packet_Loss") ? NmsUtil.GetString("PacketLoss") : NmsUtil.GetString("ResponseTime");
                    // resultMap maps a metric label to a list of series maps. Each series map
                    // holds "seriesname" and "data", and data is a list of [time, value, instance]
                    // triples.
                    if(resultMap.get(policyName) == null){
                        resultMap.put(policyName, availList = new ArrayList());
                        Map graphMap = new HashMap();
                        availList.add(graphMap=new HashMap());
                        graphMap.put("seriesname",seriesName);
                        datalist=new ArrayList();
                        ArrayList templist = new ArrayList();
                        // VAL is read as an int, so a fractional average is truncated, e.g. 12.7
                        // ms is stored as 12.
                        templist.add(rs.getLong("TTIME"));
                        templist.add(rs.getInt("VAL"));
                        if (policyName.equals(packetLoss)) {
                            templist.add(rs.getString("INSTANCE"));
                        } else {
                            templist.add("ResponseTime");
                        }
                        datalist.add(templist);
                        graphMap.put("data",datalist);
                    } else {
                        List<HashMap> tempResultList=(ArrayList)resultMap.get(policyName);
                        boolean flag = false;
                        // Linear search for an existing series with the same name, so rows of one
                        // series may arrive in any order and still be appended to the right list.
                        Iterator<HashMap> ite = tempResultList.iterator();
                        while(ite.hasNext()){
                            HashMap tempMap = ite.next();
                            if(tempMap.get("seriesname").equals(seriesName)){
                                ArrayList tempDatalist = (ArrayList)tempMap.get("data");
                                ArrayList templist = new ArrayList();
                                templist.add(rs.getLong("TTIME"));
                                templist.add(rs.getInt("VAL"));
                                if(policyName.equals(packetLoss)){
                                    templist.add(rs.getString("INSTANCE"));
                                }else{
                                    templist.add("ResponseTime");
                                }
                                tempDatalist.add(templist);
                                flag = true;
                                break;
                            }
                        }
                        if(!flag){
                            HashMap tempGraphMap = new HashMap();
                            tempResultList.add(tempGraphMap = new HashMap());
                            tempGraphMap.put("seriesname", seriesName);
                            datalist = new ArrayList();
                            ArrayList templist = new ArrayList();
                            templist.add(rs.getLong("TTIME"));
                            templist.add(rs.getInt("VAL"));
                            if(policyName.equals(packetLoss)){
                                templist.add(rs.getString("INSTANCE"));
                            }else{
                                templist.add("ResponseTime");
                            }
                            datalist.add(templist);
                            tempGraphMap.put("data", datalist);
                        }
                    }
                }
            } else{
                // Non-average rows are read by position: 1 series name, 5 value, 6 instance, 7 id,
                // 8 time. The select list of the detail query must keep this order.
                while(rs.next()){
                    String policyName= rs.getString(6).equals("Packet_Loss") ? packetLoss : responseTime;
                    if(resultMap.get(policyName) == null){
                        resultMap.put(policyName, availList = new ArrayList());
                        Map graphMap = new HashMap();
                        availList.add(graphMap=new HashMap());
                        graphMap.put("seriesname",rs.getString(1));
                        graphMap.put("id", rs.getString(7));
                        datalist=new ArrayList();
                        ArrayList templist = new ArrayList();
                        templist.add(rs.getLong(8));
                        templist.add(rs.getInt(5));
                        if(policyName.equals(packetLoss)){
                            templist.add(rs.getString(6));
                        }else{
                            templist.add("ResponseTime");
                        }
                        datalist.add(templist);
                        graphMap.put("data",datalist);
                    }else{
                        List<HashMap> tempResultList = (ArrayList) resultMap.get(policyName);
                        boolean flag = false;
                        Iterator<HashMap> ite = tempResultList.iterator();
                        while (ite.hasNext()) {
                            HashMap tempMap = ite.next();
                            // A series is identified by both name and id, so two devices sharing a
                            // display name still get separate series.
                            if (tempMap.get("seriesname").equals(rs.getString(1)) && tempMap.get("id").equals(rs.getString(7))) {
                                ArrayList tempDatalist = (ArrayList) tempMap.get("data");
                                ArrayList templist = new ArrayList();
                                templist.add(rs.getLong(8));
                                templist.add(rs.getInt(5));
                                if (policyName.equals(packetLoss)) {
                                    templist.add(rs.getString(6));
                                } else {
                                    templist.add("ResponseTime");
                                }
                                tempDatalist.add(templist);
                                flag = true;
                                break;
                            }
                        }
                        if (!flag) {
                            HashMap tempGraphMap = new HashMap();
                            tempResultList.add(tempGraphMap = new HashMap());
                            tempGraphMap.put("seriesname", rs.getString(1));
                            tempGraphMap.put("id", rs.getString(7));
                            datalist = new ArrayList();
                            ArrayList templist = new ArrayList();
                            templist.add(rs.getLong(8));
                            templist.add(rs.getInt(5));
                            if (policyName.equals(packetLoss)) {
                                templist.add(rs.getString(6));
                            } else {
                                templist.add("ResponseTime");
                            }
                            datalist.add(templist);
                            tempGraphMap.put("data", datalist);
                        }
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        finally{
            // Closing in finally releases the statement and result set on every path, including
            // the early return.
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
    }
}
