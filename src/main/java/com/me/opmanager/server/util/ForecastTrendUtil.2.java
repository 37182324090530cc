package com.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.dataarchiver.RunArchiveHandler;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.me.opmanager.extranet.remote.services.noc.CustomerHandler;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ForecastTrendUtil {

    /**
     * Values are formatted with no fraction digits and English symbols, so parsing the result back
     * with Double.parseDouble never meets a locale decimal separator.
     */
    private DecimalFormat df = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));

    /**
     * Returns one [time, value] row per hourly timestamp for the poll id in the range. The list is
     * empty when no hourly table covers the range, no rows match, or the query fails.
     */
    private List<List<Object>> getDataCollectedValue(long startTime,
                                                     long endTime,
                                                     Long pollid, Integer numericType) {
        List<List<Object>> datacollectedValues = new ArrayList<List<Object>>();

        List tableList = DynamicTableHandler.getInstance().getTables("STATSDATA_HOURLY", startTime, endTime);

        if (tableList.isEmpty()) {
            OpManagerLogger.printLog(1,"[ForecastTrendUtil] ::No hourly tables available between the time " + new Date(startTime) + " and " + new Date(endTime));
            return datacollectedValues;
        }

        PreparedStatement stmt = getDataFetchingQuery(pollid, tableList, startTime, endTime);
        OpManagerLogger.printLog(4,"[ForecastTrendUtil] ::Query -> getDataCollectedValue is ->" + stmt.toString());

        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            // isBeforeFirst is false for an empty result, so an empty window is logged apart from
            // a failed query; both return an empty list.
            if (!rs.isBeforeFirst()) {
                OpManagerLogger.printLog(1,"[ForecastTrendUtil] ::No data collected for the pollID::" + pollid + " between the time " + new Date(startTime) + " and " + new Date(endTime));
                return datacollectedValues;
            }
            while (rs.next()) {
                List<Object> dcRow = new ArrayList<Object>();
                dcRow.add(rs.getLong(1));
                Double datacollectedValue = rs.getDouble(2);
                // For numeric type 3 the graph decimal format is kept. Every other type is shown
                // without a fraction, so 12.6 becomes 13.0.
                if (numericType == 3) {
                    dcRow.add(Double.parseDouble(ReportUtil.getGraphDecimalFormat(datacollectedValue)));
                } else {
                    dcRow.add(Double.parseDouble(df.format(datacollectedValue)));
                }
                // Adding variant data collected points to parent list
                datacollectedValues.add(dcRow);
            }
            return datacollectedValues;
        } catch (Exception e) {
            OpManagerLogger.printErr(1,"[ForecastTrendUtil] ::Exception forecast().getDataCollectedValue() for the pollid::" + pollid + " between the time " + new Date(startTime) + " and " + new Date(endTime), e);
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
                        "[ForecastTrendUtil] ::Exception in finally forecast().getDataCollectedValue() for the pollid::" + pollid + " between the time " + new Date(startTime) + " and " + new Date(endTime), ee);
            }
        }
        // This is reached only after an exception, so callers always get a list and never null.
        return new ArrayList<List<Object>>();
    }


    /**
     * Same as getDataCollectedValue, except that values not of numeric type 3 are read as long
     * rather than rounded through df.
     */
    private List<List<Object>> getDataCollectedValueForPerformanceMonitor(long startTime, long endTime, Long pollid, Integer numericType) {
        List<List<Object>> datacollectedValues = new ArrayList<List<Object>>();
        List tableList = DynamicTableHandler.getInstance().getTables("STATSDATA_HOURLY", startTime, endTime);

        if (tableList.isEmpty()) {
            OpManagerLogger.printLog(1,"[ForecastTrendUtil] ::No hourly tables available between the time " + new Date(startTime) + " and " + new Date(endTime));
            return datacollectedValues;
        }

        PreparedStatement stmt = getDataFetchingQuery(pollid, tableList, startTime, endTime);
        OpManagerLogger.printLog(4,"[ForecastTrendUtil] ::Query -> getDataCollectedValueForPerformanceMonitor is ->" + stmt.toString());
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            if (!rs.isBeforeFirst()) {
                OpManagerLogger.printLog(1,"[ForecastTrendUtil] ::No data collected for the pollID::" + pollid + " between the time " + new Date(startTime) + " and " + new Date(endTime));
                return datacollectedValues;
            }
            while (rs.next()) {
                List<Object> dcRow = new ArrayList<Object>();
                dcRow.add(rs.getLong(1));
                if (numericType == 3) {
                    dcRow.add(Double.parseDouble(ReportUtil.getGraphDecimalFormat(rs.getDouble(2))));
                } else {
                    // getLong on the averaged column drops any fraction instead of rounding it.
                    dcRow.add(rs.getLong(2));
                }
                // Adding variant data collected points to parent list
                datacollectedValues.add(dcRow);
            }
            return datacollectedValues;
        } catch (Exception e) {
            OpManagerLogger.printErr(1,
                    "[ForecastTrendUtil] ::Exception forecast().getDataCollectedValueForPerformanceMonitor() for the pollid::" + pollid + " between the time " + new Date(startTime) + " and " + new Date(endTime), e);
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
                        "[ForecastTrendUtil] ::Exception in finally forecast().getDataCollectedValueForPerformanceMonitor() for the pollid::" + pollid + " between the time " + new Date(startTime) + " and " + new Date(endTime), ee);
            }
        }
        return new ArrayList<List<Object>>();
    }

    /**
     * Gets interface data collected values
     */
    private List<List<Object>> getDataCollectedValueForInterface(long startTime,long endTime,Long interfaceMOID,String interfaceMOName,String monitorName,long pointsToForecast){
        Map ifTables = new HashMap();
        List<List<Object>> data;
        IntfDataTableHandler.getInstance().getIfTables(new String[]{"IfHCHourly"},ifTables,startTime,endTime);
        // An "error" key from the table lookup is treated the same as no tables at all.
        if (!ifTables.isEmpty() && ifTables.get("error") == null){
            List<String> tableList = (List<String>)ifTables.get("IfHCHourly");
            Timestamp startTimestamp = RunArchiveHandler.getInstance().convertToTimeStamp(startTime);
            Timestamp endTimestamp = RunArchiveHandler.getInstance().convertToTimeStamp(endTime);
            PreparedStatement stmt = getDataFetchingQueryForInterface(interfaceMOID, interfaceMOName, monitorName, tableList, startTimestamp, endTimestamp);
            OpManagerLogger.printLog(4,"[ForecastTrendUtil] ::Query -> getDataFetchingQueryForInterface is ->" + stmt.toString());
            ResultSet rs = null;
            try
            {
                rs = stmt.executeQuery();
                if (!rs.isBeforeFirst())
                {
                    OpManagerLogger.printLog(1,"[ForecastTrendUtil] ::No training data for the interfacemoid::" + interfaceMOID + " between the time " + new Date(startTime) + " and " + new Date(endTime));
                    return new ArrayList<List<Object>>();
                }
                data = new ArrayList<List<Object>>();

                while (rs.next()) {
                    List<Object> row = new ArrayList<Object>();
                    // Timestamps are turned back into epoch millis so these rows match the shape
                    // of the poll-id based lists.
                    Long ttime = rs.getTimestamp(1).getTime();
                    row.add(ttime);
                    row.add(Double.parseDouble(ReportUtil.getGraphDecimalFormat(rs.getDouble(2))));
                    data.add(row);
                }
                return data;
            }
            catch (Exception e)
            {
                OpManagerLogger.printErr(1,"[ForecastTrendUtil] ::Exception forecast().getDataCollectedValue() for the interfaceMOID::" + interfaceMOID + " between the time " + new Date(startTime) + " and " + new Date(endTime), e);
            }
            finally
            {
                try
                {
                    if (rs != null)
                        rs.close();
                    if (stmt != null)
                        stmt.close();
                }
                catch (Exception ee)
                {
                    OpManagerLogger.printErr(1,"[ForecastTrendUtil] ::Exception in finally forecast().getDataCollectedValue() for the interfaceMOID::" + interfaceMOID + " between the time " + new Date(startTime) + " and " + new Date(endTime), ee);
                }
            }
            return new ArrayList<List<Object>>();
        }
        else {
            OpManagerLogger.printLog(1,"[ForecastTrendUtil] ::No hourly tables/unable to fetch hourly tables available between the time " + new Date(startTime) + " and " + new Date(endTime));
        }
        return new ArrayList<List<Object>>();
    }

    private PreparedStatement getDataFetchingQuery(long pollid, List tableList, long startTime, long endTime) {
        StringBuilder query = new StringBuilder();
        PreparedStatement stmt = null;
        String databaseType = PureServerUtils.getDatabaseName();

        // Only POSTGRESQL and MSSQL get the averaging outer SELECT. For any other database name
        // the query starts with the inner SELECT and ends with the outer query's closing text.
        if (databaseType != null && databaseType.equals("POSTGRESQL")) {
            query.append("Select ttime,ROUND(avg(val),2) as avg from (");
        } else if (databaseType != null && databaseType.equals("MSSQL")) {
            query.append("Select ttime,CAST(ROUND(avg(val),2,0) as double precision) as avg from (");
        }

        // Every table in the range adds one more SELECT with three placeholders, joined by UNION
        // ALL so that rows matching in several tables are all kept before the averaging.
        for (int i = 0; i < tableList.size(); i++) {
            if (i == 0) {
                query.append("Select ttime,val from ").append(tableList.get(i)).append(" where pollid = ? and ttime >= ? and ttime <= ?");
            } else {
                query.append(" Union all Select ttime,val from ").append(tableList.get(i)).append(" where pollid = ? and ttime >= ? and ttime <= ?");
            }
        }

        // Rows from all tables are grouped by ttime, so each timestamp yields one averaged value,
        // rounded to two places, in ascending time order.
        query.append(" )as temp group by ttime order by ttime");
        OpManagerLogger.printLog(4,"[::ForecastTrendUtil::] Query for fetching history data is :: " + query.toString());
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            // The placeholder order must follow the query text. The j-th table's pollid, start and
            // end sit at indexes 3j+1, 3j+2 and 3j+3, so with two tables the second table's pollid
            // is bound at index 4.
            for (int j = 0; j < tableList.size(); j++) {
                stmt.setLong(3 * j + 1, pollid);
                stmt.setLong(3 * j + 2, startTime);
                stmt.setLong(3 * j + 3, endTime);
            }
            OpManagerLogger.printLog(4,"[::ForecastTrendUtil::] PreparedStatement for fetching history data is :: " + stmt.toString());
        } catch (Exception ex) {
            OpManagerLogger.printErr(1,"[::ForecastTrendUtil::] Exception in getDataFetchingQuery", ex);
        }
        // This is null when getting the statement throws, and callers call toString on it without
        // a null check.
        return stmt;
    }

    public Map<String, Object> getPDProps(String moid, Long pollID, Long siteID, String userName, String probeID) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<String, Object> pdProps = null;
        ArrayList<Object> psStmtValues = new ArrayList<Object>();
        ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
        try {
            StringBuilder query = new StringBuilder(
                    "select temp.ID,temp.YAXISTEXT,temp.NUMERICTYPE from (select pd.ID,graph.YAXISTEXT,mo.PROBEID,mo.MOID,pd.name as pdname,mo.SITEID,pd.NUMERICTYPE,mo.NAME,pd.SSAVE from GRAPHDETAILS graph inner join GRAPHTOPOLLMAP map on graph.graphid=map.graphid inner join PolledData pd on map.pollid=pd.id inner join ManagedObject mo on pd.AGENT=mo.NAME) as temp ");
            // In MSP or RMM central mode a site id and a real probe id are both needed; "Select"
            // and "NA" stand for nothing chosen. Without them the method returns null and runs no
            // query.
            if (NmsUtil.isMSPCentral || NmsUtil.isRMMCentral) {
                if (siteID == null || probeID == null || "Select".equals(probeID)
                        || "NA".equals(probeID)) {
                    OpManagerLogger.printLog(1,"[::ForecastTrendUtil::] Either siteID or probeID is not available ");
                    return null;
                }
                StringBuilder mspCentral = new StringBuilder();
                if("-1".equals(siteID)){
                    mspCentral.append(CustomerHandler.getInstance().getCustomerFilter("temp"));
                }
                else{
                    mspCentral.append(CustomerHandler.getInstance().getCustomerFilter("temp", Long.valueOf(siteID)));
                }
                // A probe id of -1 means all probes, so no probe condition is added.
                if (!"-1".equals(probeID)) {
                    mspCentral.append(" WHERE temp.PROBEID=?");
                    psStmtValues.add(Long.valueOf(probeID));
                    psStmtValTypes.add(ReportUtil.LONG);
                }
                query.append(mspCentral.toString());
            } else if (NmsUtil.isOPMCentral) {
                if (siteID == null || "Select".equals(siteID) || "NA".equals(siteID)) {
                    OpManagerLogger.printLog(1,"[::ForecastTrendUtil::] siteID is not available ");
                    return null;
                }
                query.append(" WHERE temp.SITEID=?");
                psStmtValues.add(Long.valueOf(siteID));
                psStmtValTypes.add(ReportUtil.LONG);
            }
            // The user filter may add its own bind values to psStmtValues and psStmtValTypes, so
            // it has to run before the MOID and ID values are appended. Otherwise the parameter
            // order would not match the placeholders.
            if (userName != null) {
                query.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("temp.NAME", userName, psStmtValues, psStmtValTypes));
            }
            // Checking for " WHERE " lets the fixed conditions join any earlier filter with AND,
            // or start the clause when there is none.
            if (query.indexOf(" WHERE ") != -1) {
                query.append(" AND ");
            } else {
                query.append(" WHERE ");
            }
            // Only polled data that is saved, has numeric type 1, 3 or -1, is not one of the
            // listed storage or memory helper names, and is not mapped to a graph in the MSSQL, AD
            // or Exchange graph tables is accepted.
            query.append(" temp.MOID=? AND temp.ID=? AND temp.pdname NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM') AND temp.ID NOT IN (SELECT pd.ID from PolledData pd INNER JOIN GRAPHTOPOLLMAP gtop on pd.ID=gtop.POLLID WHERE gtop.GRAPHID in (SELECT GRAPHID from MSSQLGRAPHS union all SELECT GRAPHID from ADGRAPHS UNION all  SELECT GRAPHID from XCHGMONITORS)) AND temp.NUMERICTYPE IN (1,3,-1) AND temp.SSAVE='true'");
            psStmtValues.add(Long.valueOf(moid));
            psStmtValTypes.add(ReportUtil.LONG);
            psStmtValues.add(pollID);
            psStmtValTypes.add(ReportUtil.LONG);

            stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            ReportUtil.addPreparedStatementValues(stmt, psStmtValues, psStmtValTypes);
            rs = stmt.executeQuery();
            // Only the first matching row is used. When no row matches, null is returned rather
            // than an empty map.
            if (rs.next()) {
                pdProps = new HashMap<String, Object>();
                pdProps.put("id", rs.getLong(1));
                pdProps.put("unit", rs.getString(2));
                pdProps.put("numericType", rs.getInt(3));
            }

            return pdProps;
        } catch (Exception ex) {
            // After an exception pdProps can still be null, so callers must handle null on both
            // the failure path and the no-match path.
            OpManagerLogger.printErr(1,"[::ForecastTrendUtil::] Exception in getPDProps " + stmt, ex);
            return pdProps;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ee) {
                OpManagerLogger.printErr(1,"[::ForecastTrendUtil::] Exception in finally getPDProps", ee);
            }
        }
    }

}
