/*
 * Reads time series of polled statistics for a poll data key and a time range, and reshapes them
 * into Properties, CollectedData, vectors or table models for reports and graphs. The data comes
 * either from the statistics tables in the database or from the poll API. The collected-data
 * methods all run through getCollectedDataAsArrayList. That method asks DynamicTableHandler which
 * tables cover the range, has ReportUtil build a parameterized query, and runs the query in
 * fetchData, which turns each row into a four-slot Double array of time, value, minimum and
 * maximum. A separate path, getResultSetForQuery, fills the $ placeholders in a query template
 * with table names, range bounds and column names, and on some databases joins several hourly
 * tables with UNION ALL. Availability and unit scaling are then computed from the fetched arrays,
 * and one shared instance holds the poll API handle until releaseResources clears it.
 */
package com.adventnet.me.opmanager.server.report;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.CollectedData;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.NmsPollException;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.DataFormatException;

import javax.swing.table.DefaultTableModel;

public class ReportingAPI {

    /**
     * Placeholder tokens a query template may contain. getResultSetForQuery replaces them through
     * ReportUtil.replaceKeysByValues with a table name, the range bounds in milliseconds, and the
     * column names VAL, MINVALUE and MAXVALUE.
     */
    public static final String TABLE_NAME_VARIABLE = "$tableName";
    public static final String START_TIME_VARIABLE = "$startTime";
    public static final String END_TIME_VARIABLE = "$endTime";
    public static final String MIN_COLUMN_VARIABLE = "$minColumn";
    public static final String AVG_COLUMN_VARIABLE = "$avgColumn";
    public static final String MAX_COLUMN_VARIABLE = "$maxColumn";

    /**
     * Created on the first getInstance call. releaseResources sets it back to null, so the next
     * getInstance call builds a new instance.
     */
    private static ReportingAPI reportingAPI;

    /**
     * Poll API handle. It supplies the readings when the table handler names "PollAPI" as the
     * source, and it is also used to look up PolledData and instances.
     */
    private PollAPI papi;

    private ReportingAPI() {
        papi = (PollAPI) NmsUtil.getAPI("PollAPI");
    }

    public static ReportingAPI getInstance() {

        // Returns the same object on every call until releaseResources clears the field.
        if (reportingAPI == null) {
            reportingAPI = new ReportingAPI();
        }
        return reportingAPI;
    }

    public Properties getDataForAgent(String instance, String pollDataKey, long startTime, long endTime) {
        // Passes an empty Properties, so SaveAbsolutes is absent and the average, minimum and
        // maximum series all come back.
        return getDataForAgent(instance, pollDataKey, startTime, endTime, new Properties());
    }

    /**
     * This method is used for retrieving both interface and device data.
     * For example, the poll data key may be stat\t<Device IP>\t<data OID>
     * or stat\t<Interface name>\t<data OID>
     * @param pollDataKey
     * @param startTime
     * @param endTime
     * @return Properties containing Times and Values array. <B>Note: </B> Value returned for a single pollDataKey passed
     */
    public Properties getDataForAgent(String instance, String pollDataKey, long startTime, long endTime, Properties pdProps) {
        // Fetches the series first, then rescales the values in place and adds a YAXIS unit label.
        // The scaling only acts on keys that name the octet or database size metrics.
        Properties collData = getCollectedDataForDevice(instance, pollDataKey, startTime, endTime, pdProps);
        customizeDataForSpecialCase(pollDataKey, collData);
        return collData;
    }

    /**
     * This method is used to fetch interface data.
     * @param pollDataKey
     * @param startTime
     * @param endTime
     * @return Properties containing Times and Values array.
     */
    public Properties getDataForInterface(String instance, String pollDataKey, long startTime, long endTime) {
        // Unlike getDataForAgent, no unit scaling is applied here, so octet values come back
        // unscaled and without a YAXIS entry.
        return getCollectedDataForDevice(instance, pollDataKey, startTime, endTime);
    }

    public Properties getCollectedDataForDevice(String instance, String pollDataKey, long startTime, long endTime) {
        return getCollectedDataForDevice(instance, pollDataKey, startTime, endTime, new Properties());
    }

    public Properties getCollectedDataForDevice(String instance, String pollDataKey, long startTime, long endTime, Properties pdProps) {
        return getCollectedDataForDevice(instance, pollDataKey, startTime, endTime, pdProps, false);
    }

    public Properties getCollectedDataForDevice(String instance, String pollDataKey, long startTime, long endTime, Properties pdProps, boolean isGraphView) {
        Properties prop = new Properties();
        // Each element is a Double[4] of time, value, minimum and maximum, unless the list holds
        // the "error" marker for a missing table.
        ArrayList valuesList = getCollectedDataAsArrayList(instance, pollDataKey, startTime, endTime, pdProps, isGraphView);

        if (isGraphView) {
            // In graph view the "error" marker means the needed table is absent, and the caller
            // receives null instead of a Properties.
            if (valuesList.contains("error")) {
                return null;
                
            }
        }
        // The four arrays are parallel, one entry per row. The minimum and maximum are read only
        // when SaveAbsolutes is absent, because rows from the stat sum tables leave those slots
        // null.
        Double[] timeArr = new Double[valuesList.size()];
        Double[] valueArr = new Double[valuesList.size()];
        Double[] maxArr = new Double[valuesList.size()];
        Double[] minArr = new Double[valuesList.size()];
        int i = 0;
        Double[] values = null;
        for (Iterator enu = valuesList.iterator(); enu.hasNext();) {
            values = (Double[]) enu.next();
            timeArr[i] = values[0];
            valueArr[i] = Double.valueOf(values[1] + "");
            if(pdProps.getProperty("SaveAbsolutes") == null) {
                minArr[i] = Double.valueOf(values[2] + "");
                maxArr[i] = Double.valueOf(values[3] + "");
            }
            i++;
        }
        // The arrays always have the same length, so both tests are true together. With no rows
        // the result is an empty Properties with no keys at all.
        if (timeArr.length > 0 && valueArr.length > 0) {
            prop.put("Times", timeArr);
            prop.put("Values", valueArr);
            if(pdProps.getProperty("SaveAbsolutes") == null) {                
                prop.put("maxValues", maxArr);
                prop.put("minValues", minArr);
            }           
        }
        return prop;
    }

    /**
     * Flattens the rows into parallel long arrays of times and values, truncating fractions toward
     * zero, so 12.7 becomes 12. The minimum and maximum slots are dropped.
     */
    public CollectedData getCollectedData(String instance, String pollDataKey, long startTime, long endTime) {
        ArrayList valuesList = getCollectedDataAsArrayList(instance, pollDataKey, startTime, endTime);
        long[] timeArr = new long[valuesList.size()];
        long[] valueArr = new long[valuesList.size()];
        int i = 0;
        Double[] values = null;
        for (Iterator enu = valuesList.iterator(); enu.hasNext();) {
            values = (Double[]) enu.next();
            timeArr[i] = values[0].longValue();
            valueArr[i] = values[1].longValue();
            i++;
        }
        Vector collDataVect = new Vector();
        collDataVect.add(timeArr);
        collDataVect.add(valueArr);
        CollectedData collData = new CollectedData(collDataVect);
        return collData;
    }

    public ArrayList getCollectedDataAsArrayList(String instance, String pollDataKey, long startTime, long endTime) {
        // Uses an empty Properties, so the average tables are used rather than the stat sum
        // tables.
        return getCollectedDataAsArrayList(instance, pollDataKey, startTime, endTime, new Properties());
    }

    public ArrayList getCollectedDataAsArrayList(String instance, String pollDataKey, long startTime, long endTime, Properties pdProps) {
        return getCollectedDataAsArrayList(instance, pollDataKey, startTime, endTime, pdProps, false);
    }

    /**
     * Returns the rows in the order the query produces them, as Double[4] arrays. The list holds
     * the single string "error" instead when no table exists for the range. Any exception,
     * including a malformed key, is logged rather than thrown, and whatever was gathered before
     * the failure is returned.
     */
    public ArrayList getCollectedDataAsArrayList(String instance, String pollDataKey, long startTime, long endTime, Properties pdProps, boolean isGraphView) {
        PureServerUtils.getDatabaseName();
        ArrayList valuesList = new ArrayList();
        List tableList;

        try {
            CollectedData collData = null;
            // A start of -1 means since local midnight today. An end of -1 means now, whether or
            // not the start was given.
            if (startTime == -1) {
                Date today = new Date();
                today.setHours(0);
                today.setMinutes(0);
                today.setSeconds(0);
                startTime = today.getTime();
            }
            if (endTime == -1) {
                endTime = System.currentTimeMillis();
            }

            ArrayList stmtValues;
            ArrayList<Integer> stmtTypes;
            boolean isSaveAbsolutes = false;

            // The SaveAbsolutes property only has to be present. Any value switches the request to
            // the stat sum tables and the SSUM column.
            if (pdProps.getProperty("SaveAbsolutes") != null) {
                isSaveAbsolutes = true;
                tableList = DynamicTableHandler.getInstance().getMoreGranularStatSumTables(startTime, endTime, isGraphView);
            } else {
                tableList = DynamicTableHandler.getInstance().getMoreGranularTables(startTime, endTime, isGraphView);
            }
            
            if(tableList == null) {     // If null means, the table to be queried is not available in DB
                valuesList.add("error");
                return valuesList;
            }
            
            // No table covers the range, so an empty list is returned rather than the "error"
            // marker.
            if (tableList.isEmpty()) {
                return valuesList;
            }


            // Only the first table name decides the source. "PollAPI" sends the request to the
            // poll API; any other name means the whole list is handed to ReportUtil to build a
            // database query.
            String tableName = (String) tableList.iterator().next();
            if (!tableName.equals("PollAPI")) {
                // The key needs at least three tab-separated tokens: name, agent and OID, in that
                // order. For example, "stat\thost1\tX" gives name "stat", agent "host1" and OID
                // "X". Any further tokens are ignored.
                StringTokenizer pollDataKeyTokens = new StringTokenizer(pollDataKey, "\t");
                try {                    
                    String name = pollDataKeyTokens.nextToken();
                    name = OpManagerUtil.getInstance().encodeString(name);
                    String agent = pollDataKeyTokens.nextToken();
                    // The instance value comes from the argument, not from the key.
                    String instanceName = instance;
                    String oid = pollDataKeyTokens.nextToken();
                    String query = "";
                    stmtValues = new ArrayList();
                    stmtTypes = new ArrayList<Integer>();

                    if (isSaveAbsolutes) {
                        query = ReportUtil.getInstance().getQueryStringForStatSum(name, agent, oid, instanceName, startTime, endTime, tableList, stmtValues, stmtTypes);
                    } else {
                        query = ReportUtil.getInstance().getQueryString(name, agent, oid, instanceName, startTime, endTime, tableList, stmtValues, stmtTypes);
                    }
                    OpManagerLogger.printLog(4, "Query to fetch the valueList : " + query);
                    
                    valuesList = fetchData(query, isSaveAbsolutes, stmtValues, stmtTypes);
                    
                    // Only non-graph requests whose first table is a daily table fall back. The
                    // retry covers the same range and always uses getQueryString with the hourly
                    // tables.
                    if(valuesList.isEmpty() && ((tableName.startsWith("STATSDATA_DAILY") && !isGraphView))) {    // If valueList is empty, check for data in hourly table
                        tableList = DynamicTableHandler.getInstance().getTables("STATSDATA_HOURLY", startTime, endTime);        // taking only STATSDATA_HOURLY
                        if(tableList.isEmpty()) {   // If the tableList is empty here, means we have no data at all
                            return valuesList;
                        }
                        query = ReportUtil.getInstance().getQueryString(name, agent, oid, instanceName, startTime, endTime, tableList, stmtValues, stmtTypes);
                        OpManagerLogger.printLog(4, "ValueList is empty. Query again to fetch the valueList : " + query);
                        valuesList = fetchData(query, isSaveAbsolutes, stmtValues, stmtTypes);
                    }
                } catch (NoSuchElementException nsee) {
                    // A missing token ends up here. The outer handler catches the
                    // DataFormatException and logs it, and an empty list is returned.
                    throw new DataFormatException("Wrong poll data key format \"" + pollDataKey + "\"");
                }
            }
            OpManagerLogger.printLog(4, "Table Name after fetching data "+tableName);
            if (tableName.equals("PollAPI")) {
                // With no instance, the key alone selects the values; otherwise the instance
                // narrows them.
                if(instance == null) {
                    collData = papi.getCollectedValues(pollDataKey, startTime, endTime);
                }
                else {
                    collData = papi.getCollectedData(instance, pollDataKey, startTime, endTime);
                }
                if (collData != null) {
                    // Stays 1 when the key has no PolledData, so the values are truncated to whole
                    // numbers.
                    int numericType = 1;
                    PolledData pollData = papi.getPolledData(pollDataKey);
                    if (pollData != null) {
                        numericType = pollData.getNumericType();                        
                    }

                    Double[] times = collData.getTimes();
                    Object valObj = collData.getValues();
                    Double[] values = (Double[]) valObj;
                    Double[] valArr = null;
                    // Poll API data has no separate minimum or maximum, so the same value fills
                    // slots 1 to 3. Type 3 keeps its decimals through getGraphDecimalFormat, while
                    // other types drop them, so 7.9 becomes 7.0.
                    for (int i = 0; i < times.length; i++) {
                        valArr = new Double[4];
                        valArr[0] = times[i];
                        if (numericType == 3) {
                            valArr[1] = Double.parseDouble(ReportUtil.getGraphDecimalFormat(values[i].doubleValue()));
                            valArr[2] = Double.parseDouble(ReportUtil.getGraphDecimalFormat(values[i].doubleValue()));
                            valArr[3] = Double.parseDouble(ReportUtil.getGraphDecimalFormat(values[i].doubleValue()));
                        } else {
                            valArr[1] = new Double((double) (values[i].longValue()));
                            valArr[2] = new Double((double) (values[i].longValue()));
                            valArr[3] = new Double((double) (values[i].longValue()));
                        }
                        valuesList.add(valArr);
                    }
                }
            }

        } catch (Exception e) {
            // Errors are never propagated from here. The caller sees either an empty list or a
            // partly filled one.
            OpManagerLogger.printErr(2, "Exception while fetching values for " + pollDataKey, e);
            e.printStackTrace();
        }
        return valuesList;
    }
    
    /**
     * Binds the given values and types to the query, runs it, and turns each row into a Double[4].
     * Stat sum rows fill only the time and SSUM slots and leave the minimum and maximum null. The
     * result set and statement are closed in finally whether or not reading succeeds, and SQL
     * errors propagate to the caller.
     */
    private ArrayList fetchData(String query, boolean isSaveAbsolutes, final ArrayList stmtValues, final ArrayList<Integer> stmtTypes) throws Exception {
        ArrayList valuesList = new ArrayList();
        Double[] valArr = null;
        ResultSet rs = null;
        java.sql.PreparedStatement ps = null;
        try {            
            String dbName = PureServerUtils.getDatabaseName();
            // For MYSQL with a query that contains UNION ALL, the query is wrapped in a derived
            // table named TempStats. Everything from the first lower-case "order by" onward is
            // appended after the wrapper, so the ordering applies to the combined rows.
            if(dbName.equals("MYSQL") && query.indexOf("UNION ALL") != -1){
                int ind = query.indexOf("order by");
                String ordStr= "";
                if (ind != -1) {
                    ordStr = query.substring(ind);
                }
                NmsUtil.relapi.getConnectionPool();
                java.sql.Connection conn = ConnectionPool.getInstance().getConnection();
                String newQry = "select * from (" + query + " ) as TempStats " + ordStr;
                ps = conn.prepareStatement(newQry);
                ReportUtil.addPreparedStatementValues(ps, stmtValues, stmtTypes);
                rs = ps.executeQuery();
            }else{  
                // All other cases prepare and execute the statement through the shared relational
                // API.
                ps = NmsUtil.relapi.getPreparedStatement(query);
                ReportUtil.addPreparedStatementValues(ps, stmtValues, stmtTypes);
                rs = NmsUtil.relapi.executeQuery(ps);
            }
            if (isSaveAbsolutes) {
                while (rs.next()) {
                    valArr = new Double[4];
                    valArr[0] = new Double(rs.getBigDecimal("TTIME").doubleValue());
                    // NUMERICTYPE 3 rows keep the decimals that getGraphDecimalFormat leaves.
                    // Other types are truncated to whole numbers, so an SSUM of 42.8 becomes 42.0.
                    if (rs.getInt("NUMERICTYPE") == 3) {
                        valArr[1] = new Double(ReportUtil.getGraphDecimalFormat(rs.getBigDecimal("SSUM").doubleValue()));
                    } else {
                        valArr[1] = new Double(rs.getBigDecimal("SSUM").longValue());
                    }
                    valuesList.add(valArr);
                }
            } else {
                while (rs.next()) {
                    valArr = new Double[4];
                    valArr[0] = new Double(rs.getBigDecimal("TTIME").doubleValue());
                    // The same rule applies to VAL, MINVALUE and MAXVALUE, each converted on its
                    // own.
                    if (rs.getInt("NUMERICTYPE") == 3) {
                        valArr[1] = new Double(ReportUtil.getGraphDecimalFormat(rs.getBigDecimal("VAL").doubleValue()));
                        valArr[2] = new Double(ReportUtil.getGraphDecimalFormat(rs.getBigDecimal("MINVALUE").doubleValue()));
                        valArr[3] = new Double(ReportUtil.getGraphDecimalFormat(rs.getBigDecimal("MAXVALUE").doubleValue()));
                    } else {
                        valArr[1] = new Double(rs.getBigDecimal("VAL").longValue());
                        valArr[2] = new Double(rs.getBigDecimal("MINVALUE").longValue());
                        valArr[3] = new Double(rs.getBigDecimal("MAXVALUE").longValue());
                    }
                    valuesList.add(valArr);
                }
            }
            OpManagerLogger.printLog(4, "valuesList.size "+valuesList.size());
        } catch(NoSuchElementException nsee){
            // Rethrown unchanged, so it reaches getCollectedDataAsArrayList, which logs it.
            throw nsee;
        }
        finally {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        }
        return valuesList;
    }

    /**
     * The query receives no bind values, so it has to be complete once its placeholders are
     * filled. The daily table is tried first only for old ranges; otherwise the hourly table is
     * used directly.
     */
    public DefaultTableModel getTableModelForQuery(String query, Object[] columnNames, long startTime, long endTime) {
        long currTime = System.currentTimeMillis();
        // Whole days between the start and now, truncated by integer division. For example, a
        // start 45 days ago gives 45 and tries the daily table first, while a start 30.9 days ago
        // gives 30 and goes straight to hourly.
        int dateDifference = (int) ((currTime - startTime) / (1000 * 60 * 60 * 24));

        DefaultTableModel dtm = null;
        ResultSet rs = null;
        if (dateDifference > 30) { // checking from Daily table
            rs = getResultSetForQuery(ReportUtil.getInstance().getDailyTableName(), query, startTime, endTime, new ArrayList(), new ArrayList<Integer>());
            dtm = ReportUtil.getInstance().getResultSetsAsTableModel(rs, columnNames);
            OpManagerDBUtil.closeResultSetAndStmt(rs, null);
        }
        // The hourly table is queried when the daily one was skipped, gave no model or no rows, or
        // has a null or blank first cell after trimming. The hourly result replaces the daily one
        // even if it is empty too.
        if (dtm == null || dtm.getRowCount() <= 0 || dtm.getValueAt(0, 0) == null || dtm.getValueAt(0, 0).toString().trim().equals("")) {
            rs = getResultSetForQuery(ReportUtil.getInstance().getHourlyTableName(), query, startTime, endTime, new ArrayList(), new ArrayList<Integer>());
            dtm = ReportUtil.getInstance().getResultSetsAsTableModel(rs, columnNames);
            OpManagerDBUtil.closeResultSetAndStmt(rs, null);
        }
        return dtm;
    }

    /**
     * Same 30-day rule as getTableModelForQuery. The same bind lists are passed to both attempts,
     * and hourly is used when the daily result is null or empty.
     */
    public Vector getResultVector(String query, long startTime, long endTime, ArrayList stmtValues, ArrayList<Integer> stmtTypes) {
        Vector v = null;
        long currTime = System.currentTimeMillis();

        int dateDifference = (int) ((currTime - startTime) / (1000 * 60 * 60 * 24));
        if (dateDifference > 30) { // checking from Daily table
            v = getResultVector(ReportUtil.getInstance().getDailyTableName(), query, startTime, endTime, stmtValues, stmtTypes);
        }
        if (v == null || v.size() == 0) {

            v = getResultVector(ReportUtil.getInstance().getHourlyTableName(), query, startTime, endTime, stmtValues, stmtTypes);
        }
        return v;
    }

    /**
     * Returns each row as a vector of strings. If a numerictype column exists, it is left out of
     * each row. Columns named max, min or val in any case then become decimal strings for type 3
     * and whole-number strings otherwise, and all other columns are copied with getString. Without
     * numerictype every column is copied as is. A null result set throws inside the try and is
     * caught, so an empty vector comes back.
     */
    public Vector getResultVector(String tableName, String query, long startTime, long endTime, ArrayList stmtValues, ArrayList<Integer> stmtTypes) {
        ResultSet rs = null;
        Vector v = new Vector();
        try {
            rs = getResultSetForQuery(tableName, query, startTime, endTime, stmtValues, stmtTypes);
            ResultSetMetaData metaData = rs.getMetaData();
            int columnCount = metaData.getColumnCount();
            List clmnIndex = new ArrayList();
            int j;
            boolean isNumericFound = false;
            int numericTypeCol = -1;
            for (j = 1; j <= columnCount; j++) {
                // Names are matched case-insensitively. For example, a row with VAL 12.34 and
                // numerictype 1 yields "12" in that position.
                if (metaData.getColumnName(j).equalsIgnoreCase("max") || metaData.getColumnName(j).equalsIgnoreCase("min") ||
                                                                                               metaData.getColumnName(j).equalsIgnoreCase("val")) {
                    clmnIndex.add(Integer.valueOf(j));
                }
                if (metaData.getColumnName(j).equalsIgnoreCase("numerictype")) {
                    isNumericFound = true;
                    numericTypeCol = j;
                }

            }
            if (!isNumericFound) {
                while (rs.next()) {
                    Vector row = new Vector();
                    for (int i = 1; i <= columnCount; i++) {
                        row.addElement(rs.getString(i));
                    }
                    v.addElement(row);
                }
            } else {
                while (rs.next()) {
                    Vector row = new Vector();                    
                    for (int i = 1; i <= columnCount; i++) {
                        if (i != numericTypeCol) {
                            if (clmnIndex.contains(Integer.valueOf(i))) {
                                if (rs.getInt(numericTypeCol) == 3) {
                                    row.addElement(ReportUtil.getInstance().getGraphDecimalFormat(rs.getDouble(i)));
                                } else {
                                    row.addElement(rs.getLong(i) + "");
                                }                                
                            } else {
                                row.addElement(rs.getString(i));
                            }
                        }
                    }
                    v.addElement(row);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e1) {
            }
        }
        return v;
    }

    /**
     * Fills the template's placeholders and runs it, returning the open result set or null on any
     * exception. A range spread over several hourly tables on MYSQL or POSTGRESQL becomes a UNION
     * ALL of one copy of the template per table.
     */
    public ResultSet getResultSetForQuery(String tableNameToQuery, String query, long startTime, long endTime, ArrayList stmtValues, ArrayList<Integer> stmtTypes) {
        Calendar cal = Calendar.getInstance();
        Date currStartDate = new Date(startTime);
        cal.setTime(currStartDate);

        String originalTableName = tableNameToQuery;
        OpManagerLogger.printLog(4, "Table name "+originalTableName);
        String oriQuery = "";
        int n = 0;
        String ordStr = "";
        String dbName = PureServerUtils.getDatabaseName();
        
        // The bind lists start with one copy of the caller's values. Each extra UNION ALL branch
        // appends another copy so the number of parameters matches the placeholders; three hourly
        // tables give three copies.
        ArrayList resultantStmtValues = new ArrayList();
        ArrayList<Integer> resultantStmtTypes = new ArrayList<Integer>();
        resultantStmtValues.addAll(stmtValues);
        resultantStmtTypes.addAll(stmtTypes);
        
        // The multi-table expansion runs only for MYSQL or POSTGRESQL, for the STATSDATA_HOURLY
        // table, and for a query containing $tableName. Every other case uses the single table
        // named by the caller.
        if((dbName.equals("MYSQL") || dbName.equals("POSTGRESQL")) && (originalTableName.equals("STATSDATA_HOURLY")) && (query.indexOf(TABLE_NAME_VARIABLE) != -1)) {
            // The template's order-by suffix, matched in lower case only, is kept so it can be
            // applied again after the union is wrapped.
            int ordInd = query.indexOf("order by");
            if (ordInd != -1) {
                ordStr = query.substring(ordInd);
            }
            java.util.List tableList = DynamicTableHandler.getInstance().getTables(originalTableName, startTime, endTime);
            if (tableList != null && tableList.size() > 0) {                
                n = tableList.size();
                Iterator it = tableList.iterator();
                // With only one table, $tableName is replaced and the query keeps its own order
                // by.
                if (n == 1) {
                    String temp = (String) it.next();
                    Properties repProp = new Properties();
                    repProp.setProperty(TABLE_NAME_VARIABLE, temp);
                    query = ReportUtil.getInstance().replaceKeysByValues(query, repProp);
                } else {
                    StringBuffer sb = new StringBuffer();
                    if (it.hasNext()) {
                        String temp = (String) it.next();
                        Properties repProp = new Properties();
                        repProp.setProperty(TABLE_NAME_VARIABLE, temp);
                        String qry = ReportUtil.getInstance().replaceKeysByValues(query, repProp);
                        String q = qry;
                        // Each branch loses its order by, matched in any case, because the order
                        // is applied once outside the union.
                        int ind = q.toLowerCase().indexOf("order by");
                        if (ind != -1) {
                            qry = q.substring(0, ind);
                        }
                        sb.append(qry);
                    }
                    while (it.hasNext()) {
                        sb.append(" UNION ALL ");                        
                        Properties repProp = new Properties();
                        repProp.setProperty(TABLE_NAME_VARIABLE, (String)it.next());
                        String qry = ReportUtil.getInstance().replaceKeysByValues(query, repProp);
                        String q = qry;
                        int ind = q.toLowerCase().indexOf("order by");
                        if (ind != -1) {
                            qry = q.substring(0, ind);
                        }
                        sb.append(qry);
                        resultantStmtValues.addAll(stmtValues);
                        resultantStmtTypes.addAll(stmtTypes);
                    }
                    query = sb.toString();
                }
            }
            Properties repProp = new Properties();
            // When no hourly tables cover the range, $tableName falls back to the name passed in.
            if (tableList == null || tableList.isEmpty()) {
                repProp.setProperty(TABLE_NAME_VARIABLE, tableNameToQuery);
            }
            // A start or end of zero leaves that placeholder untouched in the query text.
            if (startTime != 0) {
                repProp.setProperty(START_TIME_VARIABLE, startTime + "");
            }
            if (endTime != 0) {
                repProp.setProperty(END_TIME_VARIABLE, endTime + "");
            }            
            repProp.setProperty(AVG_COLUMN_VARIABLE, "VAL");
            repProp.setProperty(MIN_COLUMN_VARIABLE, "MINVALUE");
            repProp.setProperty(MAX_COLUMN_VARIABLE, "MAXVALUE");
            oriQuery = ReportUtil.getInstance().replaceKeysByValues(query, repProp);
        }else{
            // Outside the expansion case, placeholders are filled only if ReportUtil reports that
            // the table exists; otherwise oriQuery keeps its empty initial value.
            if (ReportUtil.getInstance().isTableExist(originalTableName)) {                
                Properties repProp = new Properties();
                if (query.indexOf(TABLE_NAME_VARIABLE) != -1) {
                    repProp.setProperty(TABLE_NAME_VARIABLE, originalTableName);
                }
                if (startTime != 0) {
                    repProp.setProperty(START_TIME_VARIABLE, startTime + "");
                }
                if (endTime != 0) {
                    repProp.setProperty(END_TIME_VARIABLE, endTime + "");
                }
                repProp.setProperty(AVG_COLUMN_VARIABLE, "VAL");
                repProp.setProperty(MIN_COLUMN_VARIABLE, "MINVALUE");
                repProp.setProperty(MAX_COLUMN_VARIABLE, "MAXVALUE");
                oriQuery = ReportUtil.getInstance().replaceKeysByValues(query, repProp);
            }
        }
        ResultSet rs = null;

        try {            
            java.sql.PreparedStatement ps;
            // n stays 0 unless the expansion ran over two or more tables, so single-table queries
            // always run directly, and MSSQL always takes this path.
            if (dbName.equals("MSSQL") || n <= 1) {
                OpManagerLogger.printLog(4,"Query executed is " + oriQuery);
                ps = NmsUtil.relapi.getPreparedStatement(oriQuery);                
                ReportUtil.addPreparedStatementValues(ps, resultantStmtValues, resultantStmtTypes);
                rs = ps.executeQuery();
            } else {
                // Several tables were joined with UNION ALL, so group and order over the combined result
                java.sql.Connection conn = null;
                NmsUtil.relapi.getConnectionPool();
                conn = ConnectionPool.getInstance().getConnection();
                String newQry = "";
                newQry = newQry + "select * from ( " + oriQuery + ") as Temp1Stats ";

                String grp = "";
                // The wrapper adds the text from the last "group by" onward, then the saved
                // order-by suffix. For example, branches ending in "group by TTIME" with the
                // suffix "order by TTIME" give "select * from ( ... ) as Temp1Stats group by TTIME
                // order by TTIME".
                int grpInd = oriQuery.lastIndexOf("group by");
                if (grpInd != -1) {
                    grp = oriQuery.substring(grpInd);
                }
                newQry = newQry + grp + " " + ordStr;
                ps = conn.prepareStatement(newQry);
                ReportUtil.addPreparedStatementValues(ps, resultantStmtValues, resultantStmtTypes);
                rs = ps.executeQuery();
            }
            // The callers close only the result set; the statement closes with it.
            ps.closeOnCompletion();
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "Exception while getting result set for query " + oriQuery, e);
            e.printStackTrace();
        }
        // May be null. Callers own the result set and must close it.
        return rs;
    }

    /**
     * Asks the poll API for the instances of the key's polled data. When the poll API has none and
     * both time strings are given, it parses them as milliseconds and searches the daily stats
     * tables, then the hourly ones. A null or unknown key gives an empty vector. A
     * UserTransactionException is ignored and poll or remote errors are printed; in each of these
     * cases whatever is held at that point is returned, which is null if the poll API returned
     * null.
     */
    public Vector getPolldataInstances(String pollDataKey, String startTime, String endTime) {
        Vector instances = new Vector();
        if (pollDataKey != null) {
            try {
                PolledData pollData = papi.getPolledData(pollDataKey);
                if (pollData != null) {
                    MultiplePolledData mulPollData = new MultiplePolledData();
                    mulPollData.setProperties(pollData.getProperties());
                    mulPollData.setId(pollData.getId());
                    instances = papi.getInstances(mulPollData);
                    if (startTime != null && endTime != null) {
                        if (instances == null || instances.size() < 1) {
                            instances = getInstanceFromStatsTable(mulPollData, DynamicTableHandler.getInstance().getTables("STATSDATA_DAILY", Long.parseLong(startTime), Long.parseLong(endTime)));
                        }
                        if (instances == null || instances.size() < 1) {
                            instances = getInstanceFromStatsTable(mulPollData, DynamicTableHandler.getInstance().getTables("STATSDATA_HOURLY", Long.parseLong(startTime), Long.parseLong(endTime)));
                        }
                    }
                }
            } catch (UserTransactionException e) {
            } catch (NmsPollException npe) {
                npe.printStackTrace();
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        }
        return instances;
    }

    /**
     * Runs one distinct-instance query per table, joined to PolledData on the agent and name,
     * which are bound as parameters while the table name is concatenated in. An instance present
     * in several tables is added once per table. An error is printed and the instances found so
     * far are returned.
     */
    public Vector getInstanceFromStatsTable(MultiplePolledData pd, java.util.List tableList) {
        Vector instances = new Vector();
        String agentName = pd.getAgent();
        String pdName = pd.getName();
        PreparedStatement preStat = null;
        ResultSet rs = null;
        try {
            Iterator it = tableList.iterator();
            while (it.hasNext()) {
                String tableName = (String) it.next();
                String query = "select distinct(INSTANCE) from " + tableName + " s, PolledData pd where pd.ID=s.POLLID and pd.AGENT=? and pd.NAME=?";
                OpManagerLogger.printLog(4,"query " + query);
                preStat = NmsUtil.relapi.getPreparedStatement(query);
                preStat.setString(1, agentName);
                preStat.setString(2, pdName);
                rs = NmsUtil.relapi.executeQuery(preStat);
                while (rs.next()) {
                    String instance = rs.getString(1);
                    instances.addElement(instance);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (preStat != null) {
                    preStat.close();
                }
            } catch (SQLException se) {
                se.printStackTrace();
            }
        }
        OpManagerLogger.printLog(4,"instances " + instances);
        return instances;
    }

    public Properties getAvailability(String agentName, long startTime, long endTime) {
        // Builds the key from the agent name and a fixed OID, and reads it under the instance
        // "Device".
        String pollDataKey = "stat\t" + agentName + "\t2.2.1.16";
        CollectedData cData = getCollectedData("Device", pollDataKey, startTime, endTime);
        long oriStartTime = startTime;
        // The reported end is always the current time, whatever endTime was passed in.
        long oriEndTime = System.currentTimeMillis();
        int availability = -1;
        // The fetch resolves -1 only internally, so the midnight start is computed again here for
        // the availability baseline and the reported StartTime.
        if (startTime == -1) {
            Date date = new Date();
            date.setHours(0);
            date.setMinutes(0);
            date.setSeconds(0);
            oriStartTime = date.getTime();
        }

        // With no samples, availability is reported as 100.
        if (cData == null || cData.getTimes().length < 1) {
            availability = 100;
            OpManagerLogger.printLog(4,"Status is not available for the requested interval");
        } else {
            Double[] times = cData.getTimes();
            Double[] values = (Double[]) cData.getValues();
            availability = getAvailabilityFromCollData(times, values, oriStartTime, oriEndTime, pollDataKey);

        }

        Properties availProps = new Properties();
        availProps.setProperty("Availability", availability + "");
        availProps.setProperty("StartTime", oriStartTime + "");
        availProps.setProperty("EndTime", oriEndTime + "");

        return availProps;
    }

    /**
     * Walks the samples in order, starting from the range start with an assumed up state. Each
     * sample whose value is 1 adds the time since the previous sample, or since the start, to the
     * down time. After the loop, if the last value is 0, the time from the last sample to the end
     * is added. The percentage is truncated to an int. Example: start 0, end 1000, times 200 and
     * 600 with values 1 and 0 give a down time of 200 + 400 = 600, so availability is 40. An equal
     * start and end divides by zero; that exception is caught and -1 is returned.
     */
    public int getAvailabilityFromCollData(Double[] times, Double[] values, long startTime, long endTime, String pollDataKey) {
        int availability = -1;
        try {
            long lastStatusChangeTime = startTime;
            long lastStatus = 1; // Assuming status as UP in the beginning
            long totalDownTime = 0;
            long newStatusChangeTime = 0;
            long newStatus = 0;
            for (int i = 0; i < times.length; i++) {
                newStatusChangeTime = times[i].longValue();
                newStatus = values[i].longValue();
                if (newStatus == 1) {
                    totalDownTime += (newStatusChangeTime - lastStatusChangeTime);
                }
                lastStatus = newStatus;
                lastStatusChangeTime = newStatusChangeTime;
            }
            if (lastStatus == 0) {
                totalDownTime += (endTime - lastStatusChangeTime);
            }
            long totalPeriod = (endTime - startTime);
            availability = (int) ((totalPeriod - totalDownTime) * 100 / totalPeriod);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return availability;
    }

    /**
     * Puts the times and values arrays under Times and Values. Null data or a null array leaves
     * the Properties empty.
     */
    private Properties getCollectedAsProperties(CollectedData collData) {
        Properties prop = new Properties();
        if (collData != null) {
            Double[] times = collData.getTimes();
            Object valObj = collData.getValues();
            Double[] values = (Double[]) valObj;
            if (times != null && values != null) {
                prop.put("Times", times);
                prop.put("Values", values);
            }
        }
        return prop;
    }

    /**
     * For keys that name the octet or database size metrics, replaces Values inside prop with a
     * scaled copy and sets YAXIS; any other key leaves prop unchanged. The maximum is taken over
     * truncated long values starting from 0, so data that is all negative counts as a maximum of
     * 0.
     */
    public void customizeDataForSpecialCase(String pollDataKey, Properties prop) {
        if (pollDataKey.indexOf("InterfaceInOctets") != -1 || pollDataKey.indexOf("InterfaceOutOctets") != -1) {
            Double[] val = (Double[]) prop.get("Values");
            if (val != null && val.length > 0) {
                Double[] values;
                long min = 0;
                long max = 0;
                for (int i = 0; i < val.length; i++) {
                    if (val[i].longValue() > max) {
                        max = val[i].longValue();
                    }
                }

                // Decimal steps. A maximum of 999 keeps the values unchanged with the label bps,
                // while 2,500,000 reaches Mbps and becomes 2.5.
                if (max < 1000) { // means bps
                    prop.put("YAXIS", "bps");
                } else if (max >= 1000000) { // means Mbps
                    values = convertValues(val, 1000000, 2);
                    prop.put("Values", values);
                    prop.put("YAXIS", "Mbps");
                } else { // means Kbps
                    values = convertValues(val, 1000, 2);
                    prop.put("Values", values);
                    prop.put("YAXIS", "Kbps");
                }
            }
        } else if (pollDataKey.indexOf("DatabaseFreeSpace") != -1 || pollDataKey.indexOf("DatabaseSize") != -1 || pollDataKey.indexOf("DatabaseFileSize") != -1) {
            Double[] val = (Double[]) prop.get("Values");
            // An empty array passes this check, unlike in the octet branch. Its maximum stays 0,
            // so only the Bytes label is set.
            if (val != null) {
                Double[] values;
                long max = 0;
                for (int i = 0; i < val.length; i++) {
                    if (val[i].longValue() > max) {
                        max = val[i].longValue();
                    }
                }
                // Binary steps. For example, a maximum of 5,000,000 is at least 1,048,576 but
                // below 1,073,741,824, so every value is divided by 1,048,576 and labeled MB, and
                // 5,000,000 becomes 4.77.
                if (max < 1024) { // means Bytes
                    prop.put("YAXIS", "Bytes");
                } else if (max < 1048576) { // means KB
                    values = convertValues(val, 1024, 2);
                    prop.put("Values", values);
                    prop.put("YAXIS", "KB");
                } else if (max < 1073741824) {
                    values = convertValues(val, 1048576, 2);
                    prop.put("Values", values);
                    prop.put("YAXIS", "MB");
                } else {
                    values = convertValues(val, 1073741824, 2);
                    prop.put("Values", values);
                    prop.put("YAXIS", "GB");
                }
            }
        }
    }

    /**
     * Returns a new array and leaves the input untouched. Each value is divided by div and rounded
     * to deci places through roundOff, so 1536 with div 1024 and deci 2 gives 1.5.
     */
    public Double[] convertValues(Double[] val, long div, int deci) {
        Double[] values = new Double[val.length];
        for (int i = 0; i < val.length; i++) {
            double temp = val[i].doubleValue() / div;
            temp = OpManagerServerUtil.roundOff(temp, deci);
            values[i] = new Double(temp);
        }
        return values;
    }

    /**
     * Drops the poll API handle and the shared instance. Any reference still held to the old
     * instance then has a null poll API, while getInstance builds a fresh one.
     */
    public void releaseResources() {
        papi = null;
        if (reportingAPI != null) {
            reportingAPI = null;
        }
    }
}
