package com.me.opmanager.server.util;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.services.noc.CustomerHandler;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ForecastTrendUtil {

    private static boolean isMLInitialized = false;


    /**
     * Returns the numeric, stored performance monitors of one device as poll id mapped to display
     * label, after the same protocol, name and graph exclusions that
     * getPDPropsForPerformanceMonitor uses.
     */
    public Map<Long, String> getPerformanceMonitorsForDevice(Long moid, String siteID, String probeID) {

        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<Long, String> graphs = new HashMap<>();
        try {
            StringBuilder query = new StringBuilder();
            ArrayList<Object> psStmtValues = new ArrayList<Object>();
            ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
            query.append("select distinct temp.graphname,temp.PROTOCOL,temp.pdname,temp.pollid,temp.GRAPHTYPENAME from " +
                    "(select mo.NAME as name,mo.displayname,graph.displayname as graphname,pd.PROTOCOL,pd.ID as pollid,pd.name as pdname,mo.probeid,mo.SITEID,pd.NUMERICTYPE,mo.MOID,pd.SSAVE,gt.GRAPHTYPENAME from GRAPHDETAILS graph " +
                    "inner join GRAPHTOPOLLMAP map on graph.graphid=map.graphid " +
                    "inner join PolledData pd on map.pollid=pd.id " +
                    "inner join ManagedObject mo on pd.AGENT=mo.NAME " +
                    "inner join GRAPHTYPE gt on graph.GRAPHTYPEID=gt.GRAPHTYPEID) as temp ");

            // The customer and probe filters apply only on these central setups and only when both
            // ids are given; "-1" as the site means no single customer and "-1" as the probe means
            // no probe condition.
            if ((NmsUtil.isMSPCentral || NmsUtil.isRMMCentral) && siteID != null && probeID != null) {
                StringBuilder mspCentral = new StringBuilder();
                mspCentral.append("-1".equals(siteID) ? CustomerHandler.getInstance().getCustomerFilter("temp"):
                        CustomerHandler.getInstance().getCustomerFilter("temp", Long.valueOf(siteID).longValue()));

                if (!"-1".equals(probeID)) {
                    mspCentral.append(" WHERE temp.PROBEID=?");
                    psStmtValues.add(Long.valueOf(probeID));
                    psStmtValTypes.add(ReportUtil.LONG);
                }
                query.append(mspCentral.toString());
            } else if(NmsUtil.isOPMCentral && siteID != null){
                query.append(" WHERE temp.SITEID=?");
                psStmtValues.add(Long.valueOf(siteID));
                psStmtValTypes.add(ReportUtil.LONG);
            }

            if(APIUtil.getInstance().getUserName() != null){
                query.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("temp.name",
                        APIUtil.getInstance().getUserName(),psStmtValues, psStmtValTypes));
            }
            // The customer filter, the probe filter or the user filter may already have opened a
            // WHERE clause, so the fixed conditions are joined with AND in that case and start a
            // new WHERE otherwise.
            if(query.indexOf(" WHERE ") != -1){
                query.append(" AND ");
            }else{
                query.append(" WHERE ");
            }

            query.append(" temp.MOID=? AND temp.pdname NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM') " +
                    "AND PROTOCOL IN ('WMI','SNMP','CLI','VIWebService','XenService','VIWMI','PrismAPI','UCS')  " +
                    "AND temp.pollid NOT IN (SELECT pd.ID from PolledData pd INNER JOIN GRAPHTOPOLLMAP gtop on pd.ID=gtop.POLLID WHERE gtop.GRAPHID in (SELECT GRAPHID from MSSQLGRAPHS union all SELECT GRAPHID from ADGRAPHS UNION all  SELECT GRAPHID from XCHGMONITORS)) " +
                    "AND temp.NUMERICTYPE IN (1,3,-1) AND temp.SSAVE='true'");
            // The device id is bound last because its placeholder is the last one in the text; the
            // value list must stay in the same order as the '?' marks in the query.
            psStmtValues.add(moid);
            psStmtValTypes.add(ReportUtil.LONG);

            stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            ReportUtil.addPreparedStatementValues(stmt, psStmtValues,psStmtValTypes);

            OpManagerLogger.printLog(4,
                    "[::ForecastTrendUtil::] getPerformanceMonitorsForDevice query -> "+stmt.toString());

            rs = stmt.executeQuery();
            while (rs.next()) {
                String graphName = rs.getString(3);
                String graphDisplayname = rs.getString(1);
                Long pollid = rs.getLong(4);
                String graphTypeName = rs.getString(5);
                // For multi-node graphs the polled data name is added so that rows sharing one
                // graph display name stay distinct; the protocol is appended in parentheses in
                // both cases.
                if(graphTypeName.equals("multiplenode")){
                    graphDisplayname = NmsUtil.GetString(graphDisplayname)+" - "+graphName+" ("+rs.getString(2)+")";
                }else {
                    graphDisplayname = NmsUtil.GetString(graphDisplayname)+" ("+rs.getString(2)+")";
                }
                // Keys are poll ids, so a later row with the same poll id replaces the label of an
                // earlier one.
                graphs.put(pollid,graphDisplayname);
            }


        } catch (Exception e) {
            // Errors are logged and swallowed; the caller gets whatever rows were read before the
            // failure, possibly an empty map.
            OpManagerLogger.printErr(1,
                    "[::ForecastTrendUtil::] Exception while fetching device vs monitor list "+stmt, e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ee) {
                OpManagerLogger.printErr(1,
                        "[::ForecastTrendUtil::] Exception in finally getMonitorsForForecastTrend", ee);
            }
        }
        return graphs;
    }



    /**
     * Builds the forecast chart payload for one monitor. Every failure returns a map, never null:
     * empty when the edition, the ML setup or the monitor lookup rules it out, and holding an
     * "error" entry for a bad period or too little data.
     */
    public Map<String,Object> getForecastDataForPerformanceMonitor(String customerID, String regionID,
                                                                   String deviceName, String policyName,
                                                                   String index,
                                                                   String period, String fromTime,
                                                                   String toTime) {

        Map<String,Object> toRet = new HashMap<String, Object>();

        if(NmsUtil.isOPMLiteEdition || NmsUtil.isOPMStandardEdition){
            OpManagerLogger.printLog(1,
                    "[ForecastTrendUtil] :: ERROR :::Forecast Trend not supported in lite and standard ");
            return toRet;
        }

        // This flag is static and starts false; until it is set, every call returns an empty map.
        if(!isMLInitialized){
            OpManagerLogger.printLog(1,
                    "[ForecastTrendUtil] :: ERROR :::MLConfigurations are not initialized..So, unable to forecast");
            return toRet;
        }

        Map<String,Object> pdProps = getPDPropsForPerformanceMonitor(customerID,regionID,deviceName,policyName,index);
        if(pdProps == null){
            OpManagerLogger.printLog(1,
                    "[ForecastTrendUtil] :: ERROR :::No such pd "+deviceName+"\t"+policyName+"\t"+index);
            return toRet;
        }
        Long pollid = (Long)pdProps.get("id");
        String unit = (String)pdProps.get("unit");
        Integer numericType = (Integer)pdProps.get("numericType");

        // The returned list is read by position: start time, end time, then the number of points
        // to forecast.
        List<Long> time = getStartAndEndDate(period, fromTime, toTime);
        long startTime = time.get(0);
        long endTime = time.get(1);
        toRet.put("startTime",startTime);
        toRet.put("endTime",endTime);
        toRet.put("numericType",numericType);

        long pointsToForecast = time.get(2);

        long currentTime = ZonedDateTime.now().toInstant().toEpochMilli();

        long forecastStartTime=0l;

        // Both branches return the same error; together they accept only 1 to 340 points to
        // forecast, and anything outside that range never reaches the forecasting call.
        if(pointsToForecast > 340l) {

            OpManagerLogger.printLog(1,
                    "[ForecastTrendUtil] ::Forecasting for more than 14 days is not supported as of now "+ pointsToForecast);

            toRet.put("error","invalid time period");
            return toRet;
        } else if(pointsToForecast < 1l || pointsToForecast > 340l){
            toRet.put("error","invalid time period");
            return toRet;
        }else {
            // The training window is fixed at 1382400000 ms, which is 16 × 86400000 ms, so the
            // model always sees the 16 days before now regardless of the requested display range.
            forecastStartTime = currentTime - 1382400000L;//16 days of training data
        }

        OpManagerLogger.printLog(4, "Training data taken from "+new Date(forecastStartTime)+" to "+new Date(currentTime));

        List<List<Object>> forecastedValues = getForecastedValueForPerformanceMonitor(forecastStartTime,currentTime,pollid,pointsToForecast,numericType);
        // A null result means the model could not produce values and is reported as insufficient
        // data.
        if(forecastedValues == null){
            toRet.put("error","insufficientdata to forecast");
            return toRet;
        }
        toRet.put("forecastedValues",forecastedValues);
        toRet.put("expectedDisplay",NmsUtil.GetString("webclient.opm.reports.forecasttrend.header.expectedvalue"));
        toRet.put("xAxis",NmsUtil.GetString("webclient.devices.intftypes.time"));
        toRet.put("yAxis",NmsUtil.GetString(unit));

        OpManagerLogger.printLog(4, "DataCollected value to display taken from "+new Date(startTime)+" to "+new Date(currentTime));
        // Collected values are fetched only when the requested start lies in the past; a range
        // that starts now or later yields a forecast with no collected series.
        if(startTime < currentTime) {
            List<List<Object>> datacollectedValues = getDataCollectedValueForPerformanceMonitor(startTime, currentTime, pollid,numericType);
            toRet.put("datacollectedValues", datacollectedValues);
            toRet.put("datacollectedDisplay", NmsUtil.GetString("webclient.opm.reports.forecasttrend.header.datacollectedvalue"));
            if(datacollectedValues!=null && !datacollectedValues.isEmpty()) {
                //forecast series starts from the last collected point
                forecastedValues.add(0,datacollectedValues.get(datacollectedValues.size() - 1));
            }
        }

        return toRet;

    }

    /**
     * Looks up one monitor by device, monitor name and policy, and returns its id, axis unit and
     * numeric type, or null when nothing matches or the central ids are missing.
     */
    public Map getPDPropsForPerformanceMonitor(String customerID, String regionID,
                                               String deviceName, String policyName, String index) {

        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<String, Object> pdProps = null;
        ArrayList<Object> psStmtValues = new ArrayList<Object>();
        ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
        try {
            StringBuilder query = new StringBuilder("select temp.ID,temp.YAXISTEXT,temp.NUMERICTYPE from (select pd.ID,graph.YAXISTEXT,mo.PROBEID,mo.NAME,pd.AGENT,pd.NAME as pdname,mo.SITEID,pd.NUMERICTYPE,pd.protocol,pd.SSAVE,pd.POLICYNAME from GRAPHDETAILS graph " +
                    "inner join GRAPHTOPOLLMAP map on graph.graphid=map.graphid " +
                    "inner join PolledData pd on map.pollid=pd.id " +
                    "inner join ManagedObject mo on pd.AGENT=mo.NAME) as temp ");

            if (NmsUtil.isMSPCentral || NmsUtil.isRMMCentral) {
                // On central setups a missing id or the placeholders "Select" and "NA" cannot
                // scope the query, so the lookup gives up rather than searching across customers.
                if (customerID == null || regionID == null || "Select".equals(customerID) || "Select".equals(regionID) || "NA".equals(customerID)|| "NA".equals(regionID)) {
                    OpManagerLogger.printLog(1,
                            "[::ForecastTrendUtil::] Either customerID or probeID is not available ");
                    return null;
                }
                StringBuilder mspCentral = new StringBuilder();
                mspCentral.append("-1".equals(customerID) ? CustomerHandler.getInstance().getCustomerFilter("temp"):
                        CustomerHandler.getInstance().getCustomerFilter("temp", Long.valueOf(customerID).longValue()));

                if (!"-1".equals(regionID)) {
                    mspCentral.append(" WHERE temp.PROBEID=?");
                    psStmtValues.add(Long.valueOf(regionID));
                    psStmtValTypes.add(ReportUtil.LONG);
                }
                query.append(mspCentral.toString());
            }

            if (query.indexOf(" WHERE ") != -1) {
                query.append(" AND ");
            } else {
                query.append(" WHERE ");
            }

            query.append(" temp.AGENT =? AND temp.pdname=? AND temp.POLICYNAME=? AND temp.pdname " +
                    "NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM') " +
                    "AND temp.PROTOCOL IN ('WMI','SNMP','CLI','VIWebService','XenService','VIWMI','PrismAPI','UCS') " +
                    "AND temp.ID NOT IN (SELECT pd.ID from PolledData pd INNER JOIN GRAPHTOPOLLMAP gtop on pd.ID=gtop.POLLID WHERE gtop.GRAPHID in (SELECT GRAPHID from MSSQLGRAPHS union all SELECT GRAPHID from ADGRAPHS UNION all  SELECT GRAPHID from XCHGMONITORS)) " +
                    "AND temp.NUMERICTYPE IN (1,3,-1) " +
                    "AND temp.SSAVE='true'");

            // The bind order is device, index, policy, which matches the placeholders AGENT,
            // pdname and POLICYNAME; the index argument is the monitor name column.
            psStmtValues.add(deviceName);
            psStmtValTypes.add(ReportUtil.STRING);

            psStmtValues.add(index);
            psStmtValTypes.add(ReportUtil.STRING);

            psStmtValues.add(policyName);
            psStmtValTypes.add(ReportUtil.STRING);

            stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            ReportUtil.addPreparedStatementValues(stmt, psStmtValues,psStmtValTypes);
            rs = stmt.executeQuery();

            // Only the first matching row is used, and the order of the rows is not specified.
            if (rs.next()) {
                pdProps = new HashMap<String, Object>();
                pdProps.put("id",rs.getLong(1));
                pdProps.put("unit",rs.getString(2));
                pdProps.put("numericType",rs.getInt(3));
                return pdProps;
            }

        } catch (Exception ex) {
            OpManagerLogger.printErr(1,
                    "[::ForecastTrendUtil::] Exception in getPDProps "+stmt, ex);
            // pdProps is still null whenever an exception reaches this point, so failures also
            // return null.
            return pdProps;
        } finally{
            try{
                if(rs!=null){rs.close();}
                if(stmt!=null){stmt.close();}
            }catch(Exception ee){
                OpManagerLogger.printErr(1,
                        "[::ForecastTrendUtil::] Exception in finally getPDProps", ee);
            }
        }

        return null;
    }
    /**
     * Same lookup as the variant above, but the monitor is picked by poll id instead of name and
     * policy, and there is no policy condition.
     */
    public Map getPDPropsForPerformanceMonitor(String customerID, String regionID,
                                               String deviceName, Long pollID) {

        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<String, Object> pdProps = null;
        ArrayList<Object> psStmtValues = new ArrayList<Object>();
        ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
        try {
            StringBuilder query = new StringBuilder("select temp.ID,temp.YAXISTEXT,temp.NUMERICTYPE from (select pd.ID,graph.YAXISTEXT,mo.PROBEID,mo.NAME,pd.AGENT,pd.NAME as pdname,mo.SITEID,pd.NUMERICTYPE,pd.protocol,pd.SSAVE from GRAPHDETAILS graph " +
                    "inner join GRAPHTOPOLLMAP map on graph.graphid=map.graphid " +
                    "inner join PolledData pd on map.pollid=pd.id " +
                    "inner join ManagedObject mo on pd.AGENT=mo.NAME) as temp ");

            if (NmsUtil.isMSPCentral || NmsUtil.isRMMCentral) {
                if (customerID == null || regionID == null || "Select".equals(customerID) || "Select".equals(regionID) || "NA".equals(customerID)|| "NA".equals(regionID)) {
                    OpManagerLogger.printLog(1,
                            "[::ForecastTrendUtil::] Either customerID or probeID is not available ");
                    return null;
                }
                StringBuilder mspCentral = new StringBuilder();
                mspCentral.append("-1".equals(customerID) ? CustomerHandler.getInstance().getCustomerFilter("temp"):
                        CustomerHandler.getInstance().getCustomerFilter("temp", Long.valueOf(customerID).longValue()));

                if (!"-1".equals(regionID)) {
                    mspCentral.append(" WHERE temp.PROBEID=?");
                    psStmtValues.add(Long.valueOf(regionID));
                    psStmtValTypes.add(ReportUtil.LONG);
                }
                query.append(mspCentral.toString());
            }

            if (query.indexOf(" WHERE ") != -1) {
                query.append(" AND ");
            } else {
                query.append(" WHERE ");
            }

            query.append(" temp.AGENT =? AND temp.ID=? AND temp.pdname " +
                    "NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM') " +
                    "AND temp.PROTOCOL IN ('WMI','SNMP','CLI','VIWebService','XenService','VIWMI','PrismAPI','UCS') " +
                    "AND temp.ID NOT IN (SELECT pd.ID from PolledData pd INNER JOIN GRAPHTOPOLLMAP gtop on pd.ID=gtop.POLLID WHERE gtop.GRAPHID in (SELECT GRAPHID from MSSQLGRAPHS union all SELECT GRAPHID from ADGRAPHS UNION all  SELECT GRAPHID from XCHGMONITORS)) " +
                    "AND temp.NUMERICTYPE IN (1,3,-1) " +
                    "AND temp.SSAVE='true'");

            psStmtValues.add(deviceName);
            psStmtValTypes.add(ReportUtil.STRING);

            // The poll id binds to temp.ID, which comes after the device placeholder in the query
            // text.
            psStmtValues.add(pollID);
            psStmtValTypes.add(ReportUtil.LONG);

            stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            ReportUtil.addPreparedStatementValues(stmt, psStmtValues,psStmtValTypes);
            rs = stmt.executeQuery();

            if (rs.next()) {
                pdProps = new HashMap<String, Object>();
                pdProps.put("id",rs.getLong(1));
                pdProps.put("unit",rs.getString(2));
                pdProps.put("numericType",rs.getInt(3));
                return pdProps;
            }

        } catch (Exception ex) {
            OpManagerLogger.printErr(1,
                    "[::ForecastTrendUtil::] Exception in getPDProps "+stmt, ex);
            return pdProps;
        } finally{
            try{
                if(rs!=null){rs.close();}
                if(stmt!=null){stmt.close();}
            }catch(Exception ee){
                OpManagerLogger.printErr(1,
                        "[::ForecastTrendUtil::] Exception in finally getPDProps", ee);
            }
        }

        return null;
    }


}
