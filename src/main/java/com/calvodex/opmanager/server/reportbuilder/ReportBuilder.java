/*
 * Turns report-builder requests into SQL over time-partitioned statistics, availability,
 * packet-loss and interface tables, runs it, and reshapes the rows into the chart series, top-N
 * lists and per-device tables that the report pages read; it also builds interface traffic charts
 * and spreadsheet exports. Request handling starts in buildReportParams, which fills the params
 * field that every query builder reads, so it (or an overload taking a ReportParams) must run
 * first. The query builders emit one UNION ALL branch per matching table and record the branch
 * count in unionQueryCount. Each caller then binds its device and monitor placeholders that many
 * times, right after building. Graph results from stats, process-monitor, availability and
 * packet-loss sources are merged into one map that is passed from step to step, and
 * needSpeedColumn, once set by getintfTableData, changes the percentile query built later on the
 * same instance.
 */
package com.calvodex.opmanager.server.reportbuilder;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.process.ProcessMonitorUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import com.adventnet.me.opmanager.server.availability.AvailabilityDataTableHandler;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.dataarchiver.DataMgmtHandler;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import java.util.Calendar;
import java.util.Iterator;
import org.apache.commons.lang3.time.DateUtils;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.calvodex.opmanager.server.advancedreports.AdvReportsMonitorsDataUtil;
import com.calvodex.opmanager.server.advancedreports.AdvancedReportsUtil;
import java.util.HashSet;
import java.util.LinkedHashMap;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.reports.InterfaceReports;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.client.report.CustomReportUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.Collection;
import java.util.logging.Level;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.reports.CustomReportParams;
import com.adventnet.me.opmanager.server.api.handler.v2.DeviceV2ApiHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.PDFUtil;
import com.adventnet.me.opmanager.server.util.ScheduleReportUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import java.text.SimpleDateFormat;
import javax.servlet.http.HttpServletResponse;
import com.adventnet.me.opmanager.server.util.XLUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Builds chart data for report-builder graphs. Results are maps keyed by a graph title, and each
 * key holds a list of series maps. A series map has "seriesname", an optional "id" and a "data"
 * list of rows, where each row starts with a millisecond timestamp and a value.
 *
 * Builds top-N and combined table reports from the stats tables, merging in process-monitor and
 * availability data. unionQueryCount is shared state between query building and parameter binding,
 * so one instance should not build two reports at once.
 */
public class ReportBuilder {
    /**
     * Set by getQuery, getTopQuery and getAvgQuery to the number of tables they unioned, then read
     * by the caller's binding loop. Each branch repeats the device and monitor placeholders, so
     * with 2 tables, 3 devices and 1 monitor the loop binds 8 parameters.
     */
    int unionQueryCount = 0;

    /**
     * Maps interface monitor names to the column aliases that getInterfaceQuery places in its
     * outer select and that getintfData reads back with getDouble and getLong. Keys must match the
     * monitor names callers pass, spelled as they stand here.
     */
    public static final HashMap<String, String> SUBQUERY_MAP = new HashMap<String, String>();

    /**
     * Shared helper whose findAndReplaceAll fills the $tableName, $startTime and similar
     * placeholders in the interface queries.
     */
    OpManagerUtil opmUtil = OpManagerUtil.getInstance();
    /**
     * Turned on by getintfTableData when a monitor name contains Utilization; get95hPercentileData
     * then joins SnmpInterface and skips zero-speed interfaces. No method here sets it back to
     * false, so it stays on for later calls on the same instance.
     */
    boolean needSpeedColumn = false;
    /**
     * Localized y-axis unit label for each interface monitor, copied into each series as unit by
     * getintfData.
     */
    public static final HashMap<String, String> YAXIS_SCALE = new HashMap<String, String>();
    /**
     * Resolves a monitor name to the report-definition name that constructInterfaceParams matches,
     * for example Interface Rx Discards to Interfaces by Rx Discards.
     */
    public static final HashMap<String, String> REPORT_NAME = new HashMap<String, String>();
    public static final String SINGLE_QUOTE = "'";
    public static final String COMMA = ",";
    public static final String EXCLUDE_PD_NAMES = " AND pd.NAME NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM')";
    /**
     * Read once when the class loads. getTopQuery compares it with MYSQL to choose between a
     * session-variable counter and a RANK() window.
     */
    private static final String DB_TYPE = PureServerUtils.getDatabaseName();
    public static final String AVERAGE = "Average";

    static {
        // Filled once at class load. Each map is looked up by the monitor name a caller passes, so
        // adding an interface monitor means adding its key to SUBQUERY_MAP and YAXIS_SCALE for
        // graphs and to REPORT_NAME for tables.
        SUBQUERY_MAP.put("Interface Rx Traffic", "intraffic");
        SUBQUERY_MAP.put("Interface Tx Traffic", "outtraffic");
        SUBQUERY_MAP.put("PacketsIN", "inPackets");
        SUBQUERY_MAP.put("Pactesout", "outPackets");
        SUBQUERY_MAP.put("Interface Rx Errors", "INERRORS");
        SUBQUERY_MAP.put("Interface Tx Errors", "OUTERRORS");
        SUBQUERY_MAP.put("Interface Rx Discards", "INDISCARDS");
        SUBQUERY_MAP.put("Interface Tx Discards", "OUTDISCARDS");
        SUBQUERY_MAP.put("Interface Rx Utilization", "inutilization");
        SUBQUERY_MAP.put("Interface Tx Utilization", "oututilization");

        // The unit text is looked up once here rather than on each request.
        YAXIS_SCALE.put("Interface Rx Traffic", NmsUtil.GetString("webclient.devices.intfgraph.traffic"));
        YAXIS_SCALE.put("Interface Tx Traffic", NmsUtil.GetString("webclient.devices.intfgraph.traffic"));
        YAXIS_SCALE.put("PacketsIN", NmsUtil.GetString("webclient.devices.intfgraph.packets"));
        YAXIS_SCALE.put("Pactesout", NmsUtil.GetString("webclient.devices.intfgraph.packets"));
        YAXIS_SCALE.put("Interface Rx Errors", NmsUtil.GetString("webclient.devices.intfgraph.packets"));
        YAXIS_SCALE.put("Interface Tx Errors", NmsUtil.GetString("webclient.devices.intfgraph.packets"));
        YAXIS_SCALE.put("Interface Rx Discards", NmsUtil.GetString("webclient.devices.intfgraph.packets"));
        YAXIS_SCALE.put("Interface Tx Discards", NmsUtil.GetString("webclient.devices.intfgraph.packets"));
        YAXIS_SCALE.put("Interface Rx Utilization", NmsUtil.GetString("webclient.devices.intfgraph.util"));
        YAXIS_SCALE.put("Interface Tx Utilization", NmsUtil.GetString("webclient.devices.intfgraph.util"));

        REPORT_NAME.put("Interface Rx Traffic", "Interfaces by Rx Traffic");
        REPORT_NAME.put("Interface Tx Traffic", "Interfaces by Tx Traffic");
        REPORT_NAME.put("Interface Rx Errors", "Interfaces by Rx Errors");
        REPORT_NAME.put("Interface Tx Errors", "Interfaces by Tx Errors");
        REPORT_NAME.put("Interface Rx Discards", "Interfaces by Rx Discards");
        REPORT_NAME.put("Interface Tx Discards", "Interfaces by Tx Discards");
        REPORT_NAME.put("Interface Rx Utilization", "Interfaces by Rx Utilization");
        REPORT_NAME.put("Interface Tx Utilization", "Interfaces by Tx Utilization");
        REPORT_NAME.put("Total Utilization", "Total Utilization");
        REPORT_NAME.put("Total Traffic", "Total Traffic");
    }

    /**
     * Rebuilds params from scratch on each call, so values from an earlier request never carry
     * over. All request parameters are copied first; view, tableView and combinedTable are then
     * replaced by their single string value or null, which is what getData and the table builders
     * compare against. rangeType and showOnly keep the defaults from initializeRange when absent,
     * and a non-numeric value throws NumberFormatException out of this method.
     */
    public void buildReportParams(HttpServletRequest request) {

        params = new ReportParams();

        params.parameterMap = new HashMap<>();
        // getParameterMap yields String[] values, so every copied key holds an array until a line
        // below replaces it.
        params.parameterMap.putAll(request.getParameterMap());

        params.parameterMap.put("view", request.getParameter("view"));
        params.parameterMap.put("tableView", request.getParameter("tableView"));
        params.parameterMap.put("combinedTable", request.getParameter("combinedTable"));

        // addnlParams is created only when graphReportType is sent, and the average checks
        // elsewhere test addnlParams for null before reading that key.
        String graphReportType = request.getParameter("graphReportType");
        if (graphReportType != null) {
            params.addnlParams = new HashMap<>();
            params.addnlParams.put("graphReportType", graphReportType);
        }

        params.initializeRange();

        params.range.type = request.getParameter("rangeType") == null ? params.range.type : Integer.parseInt(request.getParameter("rangeType"));
        params.range.showOnly = request.getParameter("showOnly") == null ? params.range.showOnly : Integer.parseInt(request.getParameter("showOnly"));

        String timePeriod = request.getParameter("timePeriod");
        params.initializeTimeObject();

        // custom reads startDate with startHour and endDate with endHour from the request. Any
        // other period is resolved by ReportUtil.getDates into StartTime and EndTime strings,
        // which are parsed as longs.
        if ("custom".equals(timePeriod)) {
            Date dt1  =  ReportUtil.getInstance().parseAndSetDateWithHour(new Date(), request.getParameter("startDate"),request.getParameter("startHour"));
            Date dt2  =  ReportUtil.getInstance().parseAndSetDateWithHour(new Date(), request.getParameter("endDate"),request.getParameter("endHour"));

            params.time.startTime = dt1.getTime();
            params.time.endTime = dt2.getTime();

        } else {
            Map<String, String> timeMap = ReportUtil.getInstance().getDates(request.getParameter("timePeriod"));
            params.time.startTime = new Long(timeMap.get("StartTime"));
            params.time.endTime = new Long(timeMap.get("EndTime"));
        }
        String timeWindow = request.getParameter("timeWindow");
        // A window is written as start-end in hours, for example 8-18 gives startHour 8 and
        // endHour 18. An empty value or 0-24 means the whole day and leaves timeWindow off.
        if(timeWindow != null && !timeWindow.equals("") && !timeWindow.equals("0-24")) {
            try {
                // This parse only tests whether the start is numeric; a failure means the request
                // carried a display label rather than an hour range.
                Integer.parseInt(timeWindow.substring(0,timeWindow.indexOf("-")));
            } catch(Exception ex) {
                // Labels are resolved against the current user's time windows, where list holds
                // the range values and displayList holds their labels at matching positions.
                HttpSession session = request.getSession();
                String userName = (String) session.getAttribute("userName");
                Properties timeProps = ReportUtil.getTimeWindows(userName);
                String timeWin = null;
                ArrayList names = (ArrayList)timeProps.get("list");
                ArrayList values = (ArrayList)timeProps.get("displayList");
                for(int ite = 0; ite < values.size(); ite++) {
                    if(timeWindow.equals((String)values.get(ite))) {
                        timeWin = (String) names.get(ite);
                        break;
                    }
                }
                // If no label matches, timeWindow becomes null and the parse below throws a
                // NullPointerException to the caller.
                timeWindow = timeWin;
            }
            // Setting timeWindow also steers the availability builders to hourly tables, because
            // their choice of daily tables requires it to be false.
            params.time.timeWindow = true;
            params.time.startHour =Integer.parseInt(timeWindow.substring(0,timeWindow.indexOf("-")));
            params.time.endHour =Integer.parseInt(timeWindow.substring(timeWindow.indexOf("-")+1));
        }
    }

    protected ReportParams getParams(){
        return this.params;
    }

    /**
     * Settings for the report being built. buildReportParams and the overloads that take a
     * ReportParams replace it, and every query builder and row reader then reads it.
     */
    public ReportParams params;

    /**
     * Chooses the result shape from view and range.type. Table view with combinedTable gives one
     * row per device, and table view without it gives top-N rows per monitor. Graph view with
     * range type 0 gives time series, and any other range type gives top-N lists. Any exception is
     * printed and an immutable empty map is returned.
     */
    public Map getData(List<String> devicesList,List<String> monitorsList,HttpServletRequest request) {
        try {
            buildReportParams(request);
            if("table".equals(params.parameterMap.get("view"))) {
                if(params.parameterMap.get("combinedTable") != null) {
                    return getCombinedTableReport(devicesList,monitorsList);
                } else {
                    return getTopTableReport(devicesList,monitorsList);
                }
            } else {
                if(params.range.type == 0) {
                    return getReportData(devicesList,monitorsList);
                } else {
                    return getTopReportData(devicesList,monitorsList);
                }
            }
        } catch (Exception x) {
            x.printStackTrace();
        }

        return Collections.EMPTY_MAP;
    }

    /**
     * Returns policy label to device name to a list of Properties points with x and y, where every
     * device of a policy is padded to the same timestamps. Column positions follow getQuery's
     * select list: 1 is the graph name, 2 the device display name, 4 TTIME and 5 VAL.
     */
    private Map getReportData(List<String> devicesList,List<String> monitorsList)  {
        ResultSet rs = null;
        PreparedStatement ps = null;
        Map toReturn = new HashMap();
        // Holds the timestamps of the current row's policy. TreeSet keeps them sorted and drops
        // repeats, which sets the x order of every padded series.
        TreeSet<Long> keySet = new TreeSet<Long>();
        // One sorted timestamp set per policy label, so devices of different policies are not
        // padded to each other's times.
        Map<String,TreeSet<Long>> policyNameKeySetMap = new HashMap();
        try
        {
            // Building the query sets unionQueryCount, which the binding loop below relies on, so
            // the two must stay in this order.
            String GetReportData = getQuery(devicesList,monitorsList);
            ps = ConnectionPool.getInstance().getPreparedStatement(GetReportData);
            int index = 0;
            for(int i=0; i<unionQueryCount; i++)
            {
                for(String device:devicesList)
                {
                    ps.setString(++index, device);
                }
                for(String monitor:monitorsList)
                {
                    ps.setString(++index, monitor);
                }
            }

            rs = ps.executeQuery();
            while(rs.next()) {

                //build name + (protocol) + y-axis text
                String policyName;
                Map policyNameMap ;
                if((policyNameMap = (Map) toReturn.get(policyName= NmsUtil.GetString(rs.getString(1)) + " " + '(' + rs.getString("PROTOCOL") + ')' +" - " + NmsUtil.GetString(rs.getString("YAXISTEXT"))))==null)
                {
                    toReturn.put(policyName, policyNameMap = new HashMap() );
                    // A new policy key gets its own timestamp set at the same moment, so the
                    // lookup at the end of the row always finds one.
                    policyNameKeySetMap.put(policyName, keySet = new TreeSet<Long>());
                }
                String deviceName;
                Map devicePollValMap;
                // Rows are keyed by device display name, so rows of one device with different
                // INSTANCE or polled-data names share this map.
                if((devicePollValMap = (Map) policyNameMap.get(deviceName= rs.getString(2)))== null)
                {
                    policyNameMap.put(deviceName,devicePollValMap= new HashMap());
                }
                // TTIME is divided by 1000 with long arithmetic, so milliseconds become whole
                // seconds, for example 90500 becomes 90.
                Long xVal = rs.getLong(4)/(1000);
                Properties valProp ;
                // Points are keyed by the second, so a later row for the same device and second
                // replaces the earlier point. y is read with getLong, which drops fractions.
                devicePollValMap.put(xVal, valProp = new Properties());
                valProp.put("x", xVal);
                valProp.put("y", rs.getLong(5));
                keySet = policyNameKeySetMap.get(policyName);
                keySet.add(xVal);

            }
            // align every device to the policy's timestamps, filling gaps with the previous value
            for(Map.Entry policyNameEntry :  (Set <Map.Entry>)toReturn.entrySet())
            {
                String policyName = (String)policyNameEntry.getKey();
                Map deviceNameMap = (Map)policyNameEntry.getValue();

                for(Map.Entry deviceNameEntry :  (Set <Map.Entry>)deviceNameMap.entrySet())
                {
                    Map valMap = (Map)deviceNameEntry.getValue();
                    keySet = policyNameKeySetMap.get(policyName);
                    List valList = new ArrayList();
                    // Timestamps before a device's first sample get y 0, and later gaps repeat the
                    // last value. With policy times 60, 120 and 180 and a device sampled only at
                    // 120 with 5, the list becomes (60,0), (120,5), (180,5).
                    Long prevVal = 0L;
                    for(Long key : keySet)
                    {
                        Properties valProp ;
                        if((valProp = (Properties)valMap.get(key)) == null)
                        {
                            valProp = new Properties();
                            valProp.put("x", key);
                            valProp.put("y", prevVal);
                        }
                        else
                        {
                            prevVal = (Long) valProp.get("y");
                        }
                        valList.add(valProp);
                    }
                    // Putting a new value under an existing key is not a structural change to the
                    // HashMap, so the entry-set iteration carries on. Afterwards each device maps
                    // to a List instead of a Map.
                    deviceNameMap.put(deviceNameEntry.getKey(), valList);
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try {
                if(rs!=null) {
                    rs.close();
                }
                if(ps!=null) {
                    ps.close();
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
        return toReturn;
    }

    /**
     * Splits the four built-in pseudo-monitors off the monitor list, runs the stats-table report
     * for the rest and merges the others in. For the time-series graph, the stats rows,
     * process-monitor data, availability and packet-loss or response-time series all land in one
     * map. Top-N graphs, where the range type is not 0, use only the stats monitors.
     */
    public Map getDataFromDB(List<String> devicesList,List<String> monitorList,HttpServletRequest request) {
        try {
            List availabilityList = new ArrayList();
            // Works on a copy, so removing the pseudo-monitors leaves the caller's list unchanged.
            List<String> monitorsList = new ArrayList<String>(monitorList);
            if(monitorList.contains("DevicesAvailability")) {
                availabilityList.add("DevicesAvailability");
                monitorsList.remove("DevicesAvailability");
            }
            if(monitorList.contains("InterfacesAvailability")) {
                availabilityList.add("InterfacesAvailability");
                monitorsList.remove("InterfacesAvailability");
            }
            if(monitorList.contains("Packet_Loss")) {
                availabilityList.add("Packet_Loss");
                monitorsList.remove("Packet_Loss");
            }
            if(monitorList.contains("ResponseTime")) {
                availabilityList.add("ResponseTime");
                monitorsList.remove("ResponseTime");
            }


            // Must run before the builders below, since they read params for times, view and
            // range.
            buildReportParams(request);
            if("table".equals(params.parameterMap.get("view"))) {
                if(params.parameterMap.get("combinedTable") != null) {
                    return getCombinedTableReport(devicesList,monitorsList,availabilityList);
                } else {
                    return getTopTableReport(devicesList,monitorsList,availabilityList);
                }
            } else {
                if(params.range.type == 0) {

                    Map resultMap = getReportDataInArray(devicesList,monitorsList);

                    // Process-monitor series are added into the same resultMap under their own
                    // keys.
                    ProcessMonitorUtil.getInstance().getDataForMonitors(monitorsList,devicesList,resultMap,params.time.startTime,params.time.endTime,params.time.timeWindow);

                    // Arrays.copyOf with String[].class turns the Object[] from toArray into a
                    // typed array; it throws ArrayStoreException if any element is not a String.
                    Object[] objNames = devicesList.toArray();
                    String[] list = Arrays.copyOf(objNames, objNames.length, String[].class);

                    if(availabilityList.contains("DevicesAvailability") || availabilityList.contains("InterfacesAvailability")){
                        getAvailabilityReportData(list,resultMap,params,availabilityList);
                    }

                    if(availabilityList.contains("Packet_Loss") || availabilityList.contains("ResponseTime")){
                        // Response time is stored under the instance name Device. Selecting both
                        // gives 'Device','Packet_Loss', only packet loss gives 'Packet_Loss' and
                        // only response time gives 'Device'. The quotes are part of the text
                        // because it is placed directly into an IN list.
                        String instance = availabilityList.contains("Packet_Loss") && availabilityList.contains("ResponseTime") ? "'Device','Packet_Loss'" : availabilityList.contains("Packet_Loss") ? "'Packet_Loss'" : "'Device'";
                        getPacketLossAndResponseTimeData( list,resultMap,params,instance);
                    }
                    return resultMap;
                } else {
                    return getTopReportData(devicesList,monitorsList);
                }
            }

        } catch (Exception x) {
            x.printStackTrace();
        }

        return Collections.EMPTY_MAP;
    }

    /**
     * Uses whatever params is current, so buildReportParams or another method that sets params
     * must have run.
     */
    public Map getReportDataInArray(List<String> devicesList, List<String> monitorsList) {
        return getReportDataInArray(devicesList, monitorsList, null);
    }

    /**
     * Returns policy label to a list of series maps for charts, and passing params replaces the
     * field for later calls too. There is one series per device and polled object, told apart by
     * seriesname and, outside average mode, also by polled-data id.
     */
    public Map getReportDataInArray(List<String> devicesList, List<String> monitorsList, ReportParams params) {
        if (params != null) {
            this.params = params;
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        Map toReturn = new HashMap();
        ArrayList policylist = new ArrayList();
        ArrayList datalist = new ArrayList();
        // Average mode needs all three of: addnlParams present, graphReportType equal to Average
        // in any case, and the Enable_ReportBuilder_AverageData system property set to true.
        // Otherwise per-device rows from getQuery are used.
        boolean isAverage = (this.params.addnlParams != null && "Average".equalsIgnoreCase(this.params.addnlParams.get("graphReportType").toString()) && "true".equalsIgnoreCase(System.getProperty("Enable_ReportBuilder_AverageData")));
        // A null or empty monitor list returns the empty map without touching the database.
        if((monitorsList!=null) && !monitorsList.isEmpty()){
            try {
                String query;
                if(isAverage){
                    query = getAvgQuery(devicesList,monitorsList);
                }else {
                    query = getQuery(devicesList,monitorsList);
                }
                // The builders return an empty string when no stats table covers the range.
                if(query==null || query.isEmpty()){return toReturn;}
                ps = ConnectionPool.getInstance().prepareStatement(query);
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
                        // Columns are read by alias here because getAvgQuery orders its select
                        // list differently from getQuery.
                        String policyName = NmsUtil.GetString(rs.getString("GRAPHDISPLAYNAME")) + ' ' + '(' + rs.getString("PROTOCOL") + ')' + " - " + NmsUtil.GetString(rs.getString("YAXISTEXT"));
                        Map graphMap;
                        if(toReturn.get(policyName) == null){
                            toReturn.put(policyName, policylist = new ArrayList());
                            policylist.add(graphMap = new HashMap());
                            String monitortype = rs.getString("GRAPHTYPENAME");
                            // For multiplenode graphs the polled-data name is prefixed, so several
                            // nodes under one graph stay separate series.
                            if (monitortype != null && "multiplenode".equals(monitortype)) {
                                graphMap.put("seriesname", rs.getString("PDNAME") + " - " + rs.getString("GRAPHDISPLAYNAME"));
                            } else {
                                graphMap.put("seriesname", rs.getString("GRAPHDISPLAYNAME"));
                            }

                            datalist = new ArrayList();
                            ArrayList templist = new ArrayList();
                            xVal = rs.getLong("TTIME");
                            Date dateval = new Date(xVal.longValue());
                            // DateUtils.round snaps to the nearest minute, so 10:15:29 becomes
                            // 10:15 and 10:15:30 becomes 10:16.
                            templist.add(DateUtils.round(dateval, Calendar.MINUTE).getTime());
                            // getGraphDecimalFormat returns text, which is parsed back so the
                            // chart gets a number with the formatted precision.
                            templist.add(Double.parseDouble(ReportUtil.getGraphDecimalFormat(rs.getDouble("VAL"))));
                            // Average rows carry POLICYNAME as the third element instead of an
                            // instance.
                            templist.add(rs.getString("POLICYNAME"));
                            datalist.add(templist);
                            graphMap.put("data", datalist);
                        } else {
                            // Series are found by a linear scan of the policy's list. A match on
                            // either the plain or the node-prefixed name appends the point to that
                            // series.
                            ArrayList<HashMap> temppollist = (ArrayList)toReturn.get(policyName);
                            boolean flag = false;
                            Iterator<HashMap> ite = temppollist.iterator();
                            while (ite.hasNext()) {
                                HashMap tempo = ite.next();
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
                            // No series matched, so a new one is added to the same policy list.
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
                        // Same label rule as getReportData, with column 1 the graph display name.
                        String policyName = NmsUtil.GetString(rs.getString(1)) + ' ' + '(' + rs.getString("PROTOCOL") + ')' + " - " + NmsUtil.GetString(rs.getString("YAXISTEXT"));
                        Map graphMap;
                        if (toReturn.get(policyName) == null) {
                            toReturn.put(policyName, policylist = new ArrayList());
                            policylist.add(graphMap = new HashMap());
                            // In getQuery's select list, column 10 is the graph type name, 2 the
                            // device display name, 3 the instance and 8 the polled-data name.
                            String monitortype = rs.getString(10);
                            if (monitortype != null && "multiplenode".equals(monitortype)) {
                                graphMap.put("seriesname", rs.getString(8) + " - " + rs.getString(2));
                            } else if (monitortype != null && "multiple".equals(monitortype)) {
                                // multiple graphs are split by instance, for example a row with
                                // instance eth0 on device router1 gives eth0 - router1.
                                graphMap.put("seriesname", rs.getString(3) + " - " + rs.getString(2));
                            } else {
                                graphMap.put("seriesname", rs.getString(2));
                            }

                            // Polled-data id, used together with seriesname to match later rows,
                            // so two polled objects with the same display text stay separate.
                            graphMap.put("id", rs.getString(9));
                            datalist = new ArrayList();
                            ArrayList templist = new ArrayList();
                            Long xVal = rs.getLong(4);
                            Date dateval = new Date(xVal.longValue());
                            templist.add(DateUtils.round(dateval, Calendar.MINUTE).getTime());
                            // Column 11 is NUMERICTYPE. Type 3 keeps decimals through
                            // getGraphDecimalFormat, and every other type is read with getLong,
                            // which drops fractions, for example 7.9 becomes 7.
                            int dataType = rs.getInt(11);
                            if ( dataType == 3) {
                                templist.add(Double.parseDouble(ReportUtil.getGraphDecimalFormat(rs.getDouble(5))));
                            } else {
                                templist.add(rs.getLong(5));
                            }

                            // Multi-instance rows add column 12, POLICYNAME, before the
                            // polled-data name; single rows hold only time, value and polled-data
                            // name.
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
                                // A row joins an existing series when one of the three name forms
                                // matches and the polled-data id is the same.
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

                                    // Whether to add POLICYNAME is decided here from the stored
                                    // series name rather than from column 10.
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
                return toReturn;
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            finally {
                // Each close is skipped when its object is null, and a SQLException from either is
                // printed.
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
     * Convenience overload for devices availability. Any exception is printed and
     * swallowed, so resultMap may be left partly filled.
     */
    public void getAvailabilityReportData(String[] list, Map resultMap, ReportParams rparams){
        try {
            getAvailabilityReportData(list,resultMap,rparams,Arrays.asList("DevicesAvailability"));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Adds availability series to resultMap under one label, Devices Availability or Interfaces
     * Availability followed by Percentage. It picks the daily or hourly availability table family
     * and binds the device names once per table. It keeps one series per managed object (name plus
     * MOID) or, in average mode, a single combined series.
     */
    public void getAvailabilityReportData(String[] list, Map resultMap, ReportParams rparams,List availabilityList) {
        TimeObject tObj = new TimeObject();
        // The argument 2 selects which cleanup interval is read, and the result is compared with
        // the report's age in milliseconds.
        long HOURLY_CLEANUPINTERVAL = DataMgmtHandler.getInstance().getCleanupInterval(2);
        long timeDiff = System.currentTimeMillis() - rparams.time.startTime;
        // Reports reaching back past that interval read daily rows, except with a time window,
        // which needs hourly rows to filter by hour.
        if (timeDiff > HOURLY_CLEANUPINTERVAL && !rparams.time.timeWindow) {
            tObj.tableName = "ElementAvailabilityDaily";
        } else {
            tObj.tableName = "ElementAvailabilityHourly";
        }
        // Lists every partition table of the chosen family that overlaps the range; each becomes
        // one UNION ALL branch.
        tObj.tablesList = AvailabilityDataTableHandler.getInstance().getTableListForTimeFrame(Long.valueOf(rparams.time.startTime), Long.valueOf(rparams.time.endTime), tObj.tableName);
        boolean isAverage = (rparams.addnlParams != null && "Average".equalsIgnoreCase(rparams.addnlParams.get("graphReportType").toString()) && "true".equalsIgnoreCase(System.getProperty("Enable_ReportBuilder_AverageData")));
        String query;
        if(isAverage){
            query= getAvailabilityAvgQuery(list,tObj,rparams,true,availabilityList);
        }else {
            // The four-argument form passes no availability list and so builds the device query.
            query=(availabilityList.contains("InterfacesAvailability"))? getAvailabilityQuery(list,tObj,rparams,true,availabilityList): getAvailabilityQuery(list,tObj,rparams,true);
        }
        if(query == null || query.isEmpty()){
            return;
        }
        ResultSet rs = null;
        PreparedStatement ps = null;
        // The label depends only on whether interfaces were requested; when both devices and
        // interfaces are listed, the interface text is used.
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
            // Shared by every series this call creates, so they all point at the same one-element
            // list [0].
            ArrayList yaxis = new ArrayList();
            yaxis.add(0);
            Map graphMap;
            if (isAverage) {
                while (rs.next()) {
                    // Average rows all go to a single series named by the widget.name.deviceavail
                    // label, so the search below only checks that name.
                    if(resultMap.get(availabilityName) == null){
                        resultMap.put(availabilityName, availList = new ArrayList());
                        availList.add(graphMap = new HashMap());
                        graphMap.put("yaxiscolumnorder", yaxis);
                        graphMap.put("seriesname",NmsUtil.GetString("widget.name.deviceavail"));
                        datalist = new ArrayList();
                        ArrayList templist = new ArrayList();
                        // Average mode reads columns by alias, COLLECTIONTIME and AVAIL.
                        templist.add(Long.valueOf(rs.getTimestamp("COLLECTIONTIME").getTime()));
                        templist.add(Double.valueOf(rs.getDouble("AVAIL")));
                        if(availabilityList.contains("DevicesAvailability")){
                            templist.add("DevicesAvailability");
                        }else {
                            // For non-device lists the tag comes from the field params, not from
                            // rparams.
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
                        // Device form columns are 1 display name, 3 COLLECTIONTIME, 4 percentage
                        // and 5 MOID; the interface form adds 6, the parent device's display name.
                        graphMap.put("seriesname", rs.getString(1));
                        graphMap.put("id", rs.getString(5));
                        datalist = new ArrayList();
                        ArrayList templist = new ArrayList();
                        templist.add(Long.valueOf(rs.getTimestamp(3).getTime()));
                        double avail = rs.getDouble(4);
                        // Negative percentages are shown as 0.
                        avail = (avail < 0.0d) ? 0.0d : avail;
                        templist.add(Double.valueOf(avail));
                        // The third element tags the point: DevicesAvailability, the parent device
                        // for interfaces, or the request's monitorList value.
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
                            // A series matches only on both display name and MOID, so two objects
                            // with the same display name stay separate.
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
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
    }

    /**
     * Passes no availability list, which selects the device form.
     */
    private String getAvailabilityQuery(String[] list,TimeObject tObj,ReportParams rparams,boolean isGraphView) {
        return getAvailabilityQuery(list,tObj,rparams,isGraphView,null);
    }

    /**
     * Builds the availability SQL. Each table branch sums the down, parent-down,
     * dependent-unavailable and uptime counters per object, the middle layer adds the branches
     * together, and the outer select turns the sums into a percentage rounded to 3 places. Graph
     * views keep COLLECTIONTIME in the grouping, so each sample time is one point; table views
     * drop it and give one figure per object. Returns an empty string when the table list is
     * empty.
     */
    private String getAvailabilityQuery(String[] list, TimeObject tObj, ReportParams rparams, boolean isGraphView, List availabilityList) {
        List tablesList = tObj.tablesList;
        if(tablesList.size() == 0){
            OpManagerLogger.printLog(1, "ReportBuilder:: ReportBuilder Query for Availability: No statsTable present for given time period, startTime: " + rparams.time.startTime + ", endTime: " + rparams.time.endTime);
            return "";
        }
        StringBuffer sb = new StringBuffer();
        // Default grouping for the device form; the interface forms replace prefix and grouping
        // together because their select lists differ.
        String groupbyclause = " GROUP BY mo.DISPLAYNAME,mo.NAME,COLLECTIONTIME,mo.MOID";
        String prefix = "select mo.DISPLAYNAME AS DEVICENAME,mo.NAME,COLLECTIONTIME,SUM(ELEMENTDOWN) AS TEMPELEMENTDOWN,SUM(DEPENDENTUNAVAILABLE) AS TEMPDEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS TEMPPARENTDOWN,SUM(UPTIME) AS TEMPUPTIME,mo.MOID from PolledData pd INNER JOIN ManagedObject mo ON mo.NAME=pd.AGENT and pd.NAME='stat' INNER JOIN ";
        if(isGraphView){
            if(availabilityList!=null && availabilityList.contains("InterfacesAvailability")){
                // Percentage = (1 - (down + parent-down + dependent) / (all four + 0.0001)) * 100.
                // With 60 down and 540 up this is (1 - 60/600.0001) * 100, about 90.000. The
                // 0.0001 keeps a row of all zeros from dividing by zero, and such a row gives 100.
                sb.append("select DEVICENAME,NAME,COLLECTIONTIME,ROUND(((1-(((TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE)*1.0)/(TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE+TEMPUPTIME+.0001)))*100), 3) as avail,MOID,PARENTDEVICE from (select DEVICENAME,NAME,COLLECTIONTIME,PARENTDEVICE,SUM (TEMPELEMENTDOWN) AS TEMPELEMENTDOWN , SUM (TEMPPARENTDOWN) AS TEMPPARENTDOWN , SUM (TEMPDEPENDENTUNAVAILABLE) AS TEMPDEPENDENTUNAVAILABLE , SUM (TEMPUPTIME) AS TEMPUPTIME ,MOID from (");
                // Interface form: PolledData rows named IntfStats whose parentobj is the
                // interface, with MO1 the device from AGENT, so each row also carries the parent
                // device's display name.
                prefix="select mo.DISPLAYNAME AS DEVICENAME,mo.NAME,COLLECTIONTIME,SUM(ELEMENTDOWN) AS TEMPELEMENTDOWN,SUM(DEPENDENTUNAVAILABLE) AS TEMPDEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS TEMPPARENTDOWN,SUM(UPTIME) AS TEMPUPTIME,mo.MOID,MO1.DISPLAYNAME As PARENTDEVICE from PolledData pd INNER JOIN ManagedObject mo ON mo.NAME=pd.parentobj and pd.NAME='IntfStats' INNER JOIN ManagedObject MO1 ON MO1.name=pd.AGENT INNER JOIN ";
                groupbyclause=" GROUP BY mo.DISPLAYNAME,mo.NAME,COLLECTIONTIME,mo.MOID,MO1.DISPLAYNAME";
            }else{
                sb.append("select DEVICENAME,NAME,COLLECTIONTIME,ROUND(((1-(((TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE)*1.0)/(TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE+TEMPUPTIME+.0001)))*100), 3) as avail,MOID from (select DEVICENAME,NAME,COLLECTIONTIME,SUM (TEMPELEMENTDOWN) AS TEMPELEMENTDOWN , SUM (TEMPPARENTDOWN) AS TEMPPARENTDOWN , SUM (TEMPDEPENDENTUNAVAILABLE) AS TEMPDEPENDENTUNAVAILABLE , SUM (TEMPUPTIME) AS TEMPUPTIME ,MOID from (");
            }

        }else{
            if(availabilityList!=null && availabilityList.contains("InterfacesAvailability")){
            sb.append("select INTERFACENAME,INTERFACEDISPLAYNAME,DEVICENAME,DEVICEDISPLAYNAME,ROUND(((1-(((TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE)*1.0)/(TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE+TEMPUPTIME+.0001)))*100), 3) as avail,MOID from (select INTERFACENAME,INTERFACEDISPLAYNAME,DEVICENAME,DEVICEDISPLAYNAME,SUM (TEMPELEMENTDOWN) AS TEMPELEMENTDOWN , SUM (TEMPPARENTDOWN) AS TEMPPARENTDOWN , SUM (TEMPDEPENDENTUNAVAILABLE) AS TEMPDEPENDENTUNAVAILABLE , SUM (TEMPUPTIME) AS TEMPUPTIME ,MOID from (");
            // Table view for interfaces keeps both interface and device names and display names,
            // which are the columns getintfTableData reads by position.
            prefix="select mo.NAME As INTERFACENAME,mo.DISPLAYNAME AS INTERFACEDISPLAYNAME,pd.AGENT As DEVICENAME,MO1.DISPLAYNAME As DEVICEDISPLAYNAME,COLLECTIONTIME,SUM(ELEMENTDOWN) AS TEMPELEMENTDOWN,SUM(DEPENDENTUNAVAILABLE) AS TEMPDEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS TEMPPARENTDOWN,SUM(UPTIME) AS TEMPUPTIME,mo.MOID from PolledData pd INNER JOIN ManagedObject mo ON mo.NAME=pd.parentobj and pd.NAME='IntfStats' INNER JOIN ManagedObject MO1 ON MO1.name=pd.AGENT INNER JOIN ";
            groupbyclause=" GROUP BY MO1.DISPLAYNAME,pd.AGENT,mo.DISPLAYNAME,mo.NAME,mo.MOID,COLLECTIONTIME";
            }
            else{
            	// Table view for devices leaves COLLECTIONTIME out of every layer, so the range
            	// collapses to one row per device.
            	sb.append("select DEVICENAME,NAME,ROUND(((1-(((TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE)*1.0)/(TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE+TEMPUPTIME+.0001)))*100), 3) as avail,MOID from (select DEVICENAME,NAME,SUM (TEMPELEMENTDOWN) AS TEMPELEMENTDOWN , SUM (TEMPPARENTDOWN) AS TEMPPARENTDOWN , SUM (TEMPDEPENDENTUNAVAILABLE) AS TEMPDEPENDENTUNAVAILABLE , SUM (TEMPUPTIME) AS TEMPUPTIME ,MOID from (");
            }
        }
        Iterator it = tablesList.iterator();
        String dbType = PureServerUtils.getDatabaseName();
        // Hour-of-day filter from rparams, empty when no time window is set.
        StringBuffer timeWindowBlock = ReportUtil.getAvlTimeWindowBlock(rparams, "COLLECTIONTIME", dbType);
        boolean isFirst = true;
        while (it.hasNext()) {
            if(!isFirst) {
                sb.append(" UNION ALL ");
            }
            sb.append(prefix);
            sb.append(it.next());
            // The start is exclusive and the end inclusive. The timestamps are written into the
            // SQL as quoted text, while device names go in as placeholders.
            sb.append(" ON ELEMENTID=mo.MOID AND COLLECTIONTIME > '");
            sb.append(new OpManagerTimeStamp(rparams.time.startTime));
            sb.append("' AND COLLECTIONTIME <= '");
            sb.append(new OpManagerTimeStamp(rparams.time.endTime));
            sb.append("'");
            if (timeWindowBlock.length() > 0){
                sb.append(" AND ").append(timeWindowBlock);
            }
            // Adds one placeholder per device in every branch, which is why callers bind the
            // device list once per table. A null list leaves the branch unfiltered and without
            // placeholders.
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
        // The closing text must match the opening chosen above, since it closes the same two
        // nested selects.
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
    
    /**
     * Average form: sums the counters of all listed devices per COLLECTIONTIME, so the graph gets
     * one availability line for the whole selection rather than one per device.
     */
    private String getAvailabilityAvgQuery(String[] list, TimeObject tObj, ReportParams rparams, boolean isGraphView, List availabilityList) {
        List tablesList = tObj.tablesList;
        if(tablesList.size() == 0){
            OpManagerLogger.printLog(1, "ReportBuilder:: ReportBuilder Average Query for Availability: No statsTable present for given time period, startTime: " + rparams.time.startTime + ", endTime: " + rparams.time.endTime);
            return "";
        }
        StringBuffer sb = new StringBuffer();
        String groupbyclause = " GROUP BY COLLECTIONTIME";
        String prefix = "select COLLECTIONTIME,SUM(ELEMENTDOWN) AS TEMPELEMENTDOWN,SUM(DEPENDENTUNAVAILABLE) AS TEMPDEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS TEMPPARENTDOWN,SUM(UPTIME) AS TEMPUPTIME from PolledData pd INNER JOIN ManagedObject mo ON mo.NAME=pd.AGENT and pd.NAME='stat' INNER JOIN ";
        // The outer wrapper is only opened when availabilityList contains "DevicesAvailability",
        // or "InterfacesAvailability" in the graph view.
        // Otherwise the result is the bare UNION ALL of inner selects, because the closing text
        // below is skipped by the same test.
        if(isGraphView){
            if(availabilityList!=null && (availabilityList.contains("DevicesAvailability") || availabilityList.contains("InterfacesAvailability"))){
                sb.append("select COLLECTIONTIME,ROUND(((1-(((TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE)*1.0)/(TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE+TEMPUPTIME+.0001)))*100), 3) as avail from (select COLLECTIONTIME,SUM (TEMPELEMENTDOWN) AS TEMPELEMENTDOWN , SUM (TEMPPARENTDOWN) AS TEMPPARENTDOWN , SUM (TEMPDEPENDENTUNAVAILABLE) AS TEMPDEPENDENTUNAVAILABLE , SUM (TEMPUPTIME) AS TEMPUPTIME  from (");
                if(availabilityList.contains("InterfacesAvailability")){
                    // The interface form of the inner select joins IntfStats rows on parentobj and
                    // still groups only by time.
                    prefix = "select COLLECTIONTIME,SUM(ELEMENTDOWN) AS TEMPELEMENTDOWN,SUM(DEPENDENTUNAVAILABLE) AS TEMPDEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS TEMPPARENTDOWN,SUM(UPTIME) AS TEMPUPTIME from PolledData pd INNER JOIN ManagedObject mo ON mo.NAME=pd.parentobj and pd.NAME='IntfStats' INNER JOIN ";
                }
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
        if(isGraphView){
           if(availabilityList!=null && (availabilityList.contains("DevicesAvailability") || availabilityList.contains("InterfacesAvailability"))){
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
     * Applies each map entry with String.replaceAll, so keys are regular expressions and a dollar
     * sign or backslash in a value is read as a replacement reference. Entries run in map
     * iteration order, so one replacement can create text that a later pattern then matches. A
     * null query or map returns the query unchanged.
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
    
    /**
     * Adds packet-loss and response-time series to resultMap under two labels, the localized
     * Packet Loss - Percentage and Response Time - MilliSeconds. instance is the quoted IN list
     * chosen by the caller. Without average mode there is one series per device and polled-data
     * id; in average mode one series per instance covers all devices.
     */
    public void getPacketLossAndResponseTimeData(String[] list,Map resultMap,ReportParams rparams,String instance){
        // Tables are chosen from the report range and the time-window flag. An empty list makes
        // the query builder return an empty string, and this method then returns without changes.
        List tableList = DynamicTableHandler.getInstance().getTables(rparams.time.startTime,rparams.time.endTime,rparams.time.timeWindow,true);
        ResultSet rs = null;
        PreparedStatement ps = null;
        String packetLoss = NmsUtil.GetString("PacketLoss")+ " - " +  NmsUtil.GetString("Percentage");
        String responseTime = NmsUtil.GetString("ResponseTime")+ " - " + NmsUtil.GetString("MilliSeconds");
        boolean isAverage = (rparams.addnlParams != null && "Average".equalsIgnoreCase(rparams.addnlParams.get("graphReportType").toString())) && "true".equalsIgnoreCase(System.getProperty("Enable_ReportBuilder_AverageData"));
        try{
            String query ="";
            if(isAverage){
                query = getAvgQueryForPacketLossAndResponseTime(list,rparams,tableList,instance,true);
            }else{
                query = getQueryForPacketLossAndResponseTime(list,rparams,tableList,instance,true);
            }
            if(query == null || query.isEmpty()){
                return;
            }
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            // set values for place holder in prepared statement
            int index=0;
            Iterator it = tableList.iterator();
            while(it.hasNext()){
                for(String devname : list){
                    index=index+1;
                    ps.setString(index, devname);
                }
                it.next();
            }
            rs = NmsUtil.relapi.executeQuery(ps);
            List availList= new ArrayList();
            List datalist = new ArrayList();
            if(isAverage){
                while(rs.next()){
                    // Any INSTANCE other than Packet_Loss is filed under the response-time label.
                    String policyName= rs.getString("INSTANCE").equals("Packet_Loss") ? packetLoss : responseTime;
                    String seriesName = rs.getString("INSTANCE").equals("Packet_Loss") ? NmsUtil.GetString("PacketLoss") : NmsUtil.GetString("ResponseTime");
                    if(resultMap.get(policyName) == null){
                        resultMap.put(policyName, availList = new ArrayList());
                        Map graphMap = new HashMap();
                        availList.add(graphMap=new HashMap());
                        graphMap.put("seriesname",seriesName);
                        datalist=new ArrayList();
                        ArrayList templist = new ArrayList();
                        // VAL is rounded to 0 places in the SQL before getInt reads it.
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
                while(rs.next()){
                    // Graph form columns are 1 display name, 5 rounded value, 6 INSTANCE, 7
                    // polled-data id and 8 TTIME.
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
                            // Matching needs both the display name and the polled-data id.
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
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
    }
	
	/**
	 * Builds the per-device packet-loss and response-time SQL. Each table branch groups by device,
	 * instance, polled-data id and TTIME. The outer select averages across branches and, in graph
	 * view, keeps TTIME so that each sample time is a point. Table view drops TTIME and returns
	 * one min, max and average per device and instance.
	 */
	private String getQueryForPacketLossAndResponseTime(String[] list, ReportParams rparams, List tableList,String instance,boolean isGraphView) {
		
		if(tableList==null || tableList.isEmpty())
		{
			  // The log message reads the field params, not rparams.
			  OpManagerLogger.printLog(1,"ReportBuilder:: ReportBuilder Query for PacketLoss and ResponeTime: No statsTable present for given time period, startTime: " +params.time.startTime+", endTime: "+params.time.endTime);
				return "";
		}
		
		StringBuffer sb = new StringBuffer();
		Iterator it = tableList.iterator();
		String tableName=(String) it.next();
		// Only the first table's name decides the kind, and the choice applies to every branch.
		boolean isDailyTable = tableName.startsWith("STATSDATA_DAILY");
		// A name that starts with neither STATSDATA_DAILY nor STATSDATA_HOURLY counts as today's
		// table.
		boolean isTodaysTable = (!isDailyTable && (!tableName.startsWith("STATSDATA_HOURLY")));
		
		String timeBlock = ReportUtil.getTimeBlock(rparams);
	
		if(isGraphView==true)
		{
			// Graph view keeps TTIME in the outer select; table view omits it and averages the
			// whole range per device.
			sb.append("select DISPLAYNAME,pObj as DEVICENAME,ROUND(min(min),0) as MIN,ROUND(max(max),0) as MAX,ROUND(avg(val),0) as val,INSTANCE,ID,TTIME from ( ");
		}
		else
		{
			sb.append("select DISPLAYNAME,pObj as DEVICENAME,ROUND(min(min),0) as MIN,ROUND(max(max),0) as MAX,ROUND(avg(val),0) as val,INSTANCE,ID from ( ");
		}
		// Each branch reads min, max and average per device, instance, polled-data id and TTIME
		// from one table.
		String prefix = "select DISPLAYNAME,PolledData.PARENTOBJ as pObj,min(MINVALUE) as min,max(MAXVALUE) as max,ROUND(avg(VAL),0) as val,INSTANCE, PolledData.ID,TTIME from ";
		boolean isFirst = true;
		
		// Today's raw table has no MINVALUE/MAXVALUE columns, so VAL is used instead
		if(isTodaysTable) {
			prefix = OpManagerUtil.getInstance().findAndReplaceAll(prefix, "MINVALUE", "VAL");
			prefix = OpManagerUtil.getInstance().findAndReplaceAll(prefix, "MAXVALUE", "VAL");
		}

		// Adds one placeholder per device, for example three devices give ?,?,?; the suffix
		// repeats them in every branch.
		String deviceNames = "";
		for(int i=0;i<list.length;i++)
		{
			if(i<list.length-1)
			{
				deviceNames +="?,";
			}
			else
			{
				deviceNames +="?";
			}
		}
		
		// instance is joined into the SQL text as given, so callers pass names that are already
		// quoted. Rows with VAL -1 are left out.
		String suffix = " as statsD INNER JOIN PolledData ON statsD.POLLID=PolledData.ID AND PolledData.NAME = 'stat' AND VAL!='-1' AND INSTANCE in("+instance+") INNER JOIN ManagedObject as mo ON PolledData.PARENTOBJ=mo.NAME INNER JOIN OpManagerObject ON PolledData.PARENTOBJ=OpManagerObject.NAME AND PolledData.PARENTOBJ in ("+deviceNames+") WHERE "+timeBlock+" group by PARENTOBJ,DISPLAYNAME,INSTANCE,PolledData.ID,TTIME";

		// The first pass uses the table name already taken from the iterator; later passes take
		// the rest, each preceded by UNION ALL.
		while ( isFirst || it.hasNext()) {
			if(!isFirst)
			{
				sb.append(" UNION ALL ");
				sb.append(prefix);
				sb.append(it.next().toString());
			}
			else
			{
				sb.append(prefix);
				sb.append(tableName);
				isFirst = false;
			}
			sb.append(suffix);
		}
		if(isGraphView==true)
		{
			sb.append(") as temp group by pObj,DISPLAYNAME,INSTANCE,TTIME,ID order by DISPLAYNAME,TTIME");
		}
		else
		{
			sb.append(") as temp group by pObj,DISPLAYNAME,INSTANCE,ID order by DISPLAYNAME");
		}
		
		OpManagerLogger.printLog(1,"ReportBuilder Query for PacketLoss and ResponeTime: "+sb.toString());
		return sb.toString();
		
	}
	
	/**
	 * Average form: groups all listed devices together per instance and TTIME, so the graph gets
	 * one line per instance rather than per device.
	 */
	private String getAvgQueryForPacketLossAndResponseTime(String[] list, ReportParams rparams, List tableList,String instance,boolean isGraphView) {
		
		if(tableList.size()==0)
		{
			OpManagerLogger.printLog(1,"ReportBuilder:: ReportBuilder Average Query for PacketLoss and ResponeTime: No statsTable present for given time period, startTime: " +params.time.startTime+", endTime: "+params.time.endTime);
			return "";
		}
		
		StringBuffer sb = new StringBuffer();
		Iterator it = tableList.iterator();
		String tableName=(String) it.next();
		boolean isDailyTable = tableName.startsWith("STATSDATA_DAILY");
		boolean isTodaysTable = (!isDailyTable && (!tableName.startsWith("STATSDATA_HOURLY")));
		
		String timeBlock = ReportUtil.getTimeBlock(rparams);
	
		if(isGraphView==true)
		{
			sb.append("select ROUND(min(min),0) as MIN,ROUND(max(max),0) as MAX,ROUND(avg(val),0) as val,INSTANCE,TTIME from ( ");
		}
		else
		{
			sb.append("select DISPLAYNAME,pObj as DEVICENAME,ROUND(min(min),0) as MIN,ROUND(max(max),0) as MAX,ROUND(avg(val),0) as val,INSTANCE,ID from ( ");
		}
		

		String prefix = "select min(MINVALUE) as min,max(MAXVALUE) as max,ROUND(avg(VAL),0) as val,INSTANCE,TTIME from ";		
		boolean isFirst = true;
		
		// Today's raw table has no MINVALUE/MAXVALUE columns, so VAL is used instead
		if(isTodaysTable) {
			prefix = OpManagerUtil.getInstance().findAndReplaceAll(prefix, "MINVALUE", "VAL");
			prefix = OpManagerUtil.getInstance().findAndReplaceAll(prefix, "MAXVALUE", "VAL");
		}

		String deviceNames = "";
		for(int i=0;i<list.length;i++)
		{
			if(i<list.length-1)
			{
				deviceNames +="?,";
			}
			else
			{
				deviceNames +="?";
			}
		}
		
		// Grouping only by INSTANCE and TTIME merges every device into one value per sample time.
		String suffix = " as statsD INNER JOIN PolledData ON statsD.POLLID=PolledData.ID AND PolledData.NAME = 'stat' AND VAL!='-1' AND INSTANCE in("+instance+") INNER JOIN ManagedObject as mo ON PolledData.PARENTOBJ=mo.NAME INNER JOIN OpManagerObject ON PolledData.PARENTOBJ=OpManagerObject.NAME AND PolledData.PARENTOBJ in ("+deviceNames+") WHERE "+timeBlock+" group by INSTANCE,TTIME";

		while ( isFirst || it.hasNext()) {
			if(!isFirst)
			{
				sb.append(" UNION ALL ");
				sb.append(prefix);
				sb.append(it.next().toString());
			}
			else
			{
				sb.append(prefix);
				sb.append(tableName);
				isFirst = false;
			}
			sb.append(suffix);
		}
		
		if(isGraphView==true)
		{
			sb.append(") as temp group by INSTANCE,TTIME order by TTIME");
		}
		else
		{
			sb.append(") as temp group by pObj,DISPLAYNAME,INSTANCE,ID order by DISPLAYNAME");
		}
		
		OpManagerLogger.printLog(1,"ReportBuilder Average Query for PacketLoss and ResponeTime: "+sb.toString());
		return sb.toString();
		
	}
	
	/**
	 * Passes no availability list.
	 */
	public void getCombinedTableReportForAvailability(String[] list, Map<String,Map<String, String>> resultMap, ReportParams rparams,Set headers) {
		getCombinedTableReportForAvailability(list, resultMap, rparams, headers, null);
	}

	/**
	 * Fills the combined per-device table. Each device row in resultMap gains an availability
	 * column, and rows without data get -. The column label is added to headers only when the
	 * query returned rows. When inventoryData is present, one readable-duration column per
	 * availabilityList entry is added instead, plus a formatted Availability column if that name
	 * is listed.
	 */
	public void getCombinedTableReportForAvailability(String[] list, Map<String,Map<String, String>> resultMap, ReportParams rparams,Set headers, List availabilityList) {
			
		boolean isAllAvailabilityNeeded = false;
		boolean isAvailMonitorExists =false;
		if(rparams.parameterMap.containsKey("inventoryData")){
			isAllAvailabilityNeeded = true;
	        if(availabilityList.contains("Availability")){
	        	isAvailMonitorExists =true;
	        }
		}
		
		TimeObject tObj = new TimeObject();
		// Same daily or hourly choice as getAvailabilityReportData: a report older than the hourly
		// cleanup interval with no time window reads daily tables.
		long HOURLY_CLEANUPINTERVAL = DataMgmtHandler.getInstance().getCleanupInterval(2);
		long timeDiff = System.currentTimeMillis() - rparams.time.startTime;
		if(timeDiff > HOURLY_CLEANUPINTERVAL && (!rparams.time.timeWindow)){
			tObj.tableName = "ElementAvailabilityDaily";
		} else {
			tObj.tableName = "ElementAvailabilityHourly";
		}
		
		tObj.tablesList = AvailabilityDataTableHandler.getInstance().getTableListForTimeFrame(Long.valueOf(rparams.time.startTime), Long.valueOf(rparams.time.endTime), tObj.tableName);
		
		// Table view (isGraphView false) gives one row per object with no time column.
		String query = getAvailabilityQuery(list,tObj,rparams,false, availabilityList);	
		
		if(query==null || query.isEmpty())
		{
			return;
		}
		
		String availabilityName =NmsUtil.GetString("DevicesAvailability") + " - " + NmsUtil.GetString("Percentage");
		// The label switches to interfaces only when monitorList in the request parameters is
		// exactly InterfacesAvailability.
		if(rparams.parameterMap!=null && rparams.parameterMap.containsKey("monitorList") && "InterfacesAvailability".equals(rparams.parameterMap.get("monitorList")))
		{
			availabilityName = NmsUtil.GetString("Interfaces Availability") + " - " + NmsUtil.GetString("Percentage");
		}
		
		
		ResultSet rs = null;
        PreparedStatement ps = null;
        
        try {
            
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            int index = 0;
            int count = 0;
    		List tablesList = tObj.tablesList;
    		Iterator it = tablesList.iterator();
    		// one set of device parameters for each unioned table
    		while (it.hasNext()) {
    			count++;
    			// When IGNORE_ADVREP_LIMIT is true for an interface report that has an
    			// advRepUtilRef, that helper is given the statement and the branch number to bind,
    			// and the device list is skipped.
    			String isIgnoreLimt = NmsUtil.getParameter("IGNORE_ADVREP_LIMIT");
    			if("true".equals(isIgnoreLimt) && rparams.isIntf && rparams.parameterMap.containsKey("advRepUtilRef")){
    				AdvancedReportsUtil advRepUtilRef = (AdvancedReportsUtil)rparams.parameterMap.get("advRepUtilRef");
    				advRepUtilRef.setPreparedStatementValues(ps, count);
    				it.next();
    				continue;
    			}
    			
    			for(String devname: list) {
    				// Interface reports pass numeric ids, which are bound with setLong;
    				// Long.parseLong throws on any other text.
    				if(rparams.isIntf){
    					index++;
    					ps.setLong(index, Long.parseLong(devname));
    				}
    				else{
    					index++;
    					ps.setString(index, devname);
    				}
    			}
    			it.next();
            }
            rs = NmsUtil.relapi.executeQuery(ps);
            boolean isEmpty =true;
            while (rs.next()) {
            	Map<String, String> deviceMap;
            	// In the device table form, column 2 is the managed-object name, used as the row
            	// key, and column 1 is its display name.
            	String deviceName = rs.getString(2);
            	
            	if((deviceMap=resultMap.get(deviceName))==null)
                {
            		resultMap.put(deviceName, deviceMap = new LinkedHashMap<>());
            		deviceMap.put("deviceName", deviceName);
            		deviceMap.put("deviceDiplayName",rs.getString(1));
                }
            	
            	if(isAllAvailabilityNeeded){
            		for(Iterator it1= availabilityList.iterator();it1.hasNext();){
            			Object monitorName = it1.next();
            			// Each listed monitor is read by its own name as a column and shown as a
            			// readable duration under its display name.
            			deviceMap.put(AdvancedReportsUtil.allAvailabilityMonitorsNamevsDisplayName.get(monitorName.toString()), AdvReportsMonitorsDataUtil.convertSecondsToReadableFormat(rs.getLong(monitorName.toString())));
                	}
            		if(isAvailMonitorExists){
            			String tempVal = ReportUtil.getGraphDecimalFormat(rs.getDouble("Availability")) ;
                		
                		deviceMap.put("webclient.availreport.chartlabel.availability", tempVal);	
            		}
            			        
                }else{
                double avail = rs.getDouble(3);
                		
                		// Negative values become 0, and the double is stored as text, for example
                		// 0.0.
                		avail= avail<0?0:avail;
                		deviceMap.put(availabilityName, avail+"");
                		  
                	}
                isEmpty = false;
            }
            
            if(!isEmpty)
            {
            	if(headers!=null){
            		headers.add(availabilityName);
            }
            	// devices without availability data get a placeholder value
            	Iterator<Map.Entry<String,Map<String, String>>> ite=resultMap.entrySet().iterator();
            	while(ite.hasNext()) {
            		Map.Entry<String,Map<String, String>> entry=ite.next();
            		String devName=entry.getKey();
                    Map<String, String> devicesMap=entry.getValue();
                    if(devicesMap.get(availabilityName)==null) {
                        devicesMap.put(availabilityName,"-");
                        resultMap.put(devName, devicesMap);                    	
                    }
            	}
            }
		}

		catch(Exception ex){ex.printStackTrace();}
        finally
        {
        	OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
	}
		
	/**
	 * Adds packet-loss and response-time columns to the combined table. Each device row gets the
	 * rounded average for its instance, devices with no data get -, and the requested labels go
	 * into headers. The row key is column 2, the device name, and the display name is column 1.
	 */
	public void getCombinedTableReportForPacketLossAndResponseTime(String[] list, Map<String,Map<String, String>> resultMap, ReportParams rparams, String instance, Set headers) {
		
		List tableList = DynamicTableHandler.getInstance().getTables(rparams.time.startTime, rparams.time.endTime, rparams.time.timeWindow, true);
		ResultSet rs=null;
		PreparedStatement ps = null;
		
		try
        {
            String query = getQueryForPacketLossAndResponseTime(list,rparams, tableList, instance,false);
            if(query==null || query.isEmpty())
            {
            	return;
            }
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            int index=0;
            Iterator it = tableList.iterator();
            
            String packetLoss = NmsUtil.GetString("PacketLoss")+" - "+NmsUtil.GetString("Percentage");
            String responseTime = NmsUtil.GetString("ResponseTime")+" - "+NmsUtil.GetString("MilliSeconds");

            // one set of device parameters for each unioned table
            while (it.hasNext()) {
            	
                for(String devname: list) {
                		index++;
                        ps.setString(index, devname);
                   }
                it.next();
            }
            rs = NmsUtil.relapi.executeQuery(ps);
            
            boolean isEmpty = true;
            while (rs.next()) {
            	Map<String, String> deviceMap;
            	String deviceName = rs.getString(2);
                if((deviceMap = resultMap.get(deviceName))==null)
                {
                	resultMap.put(deviceName, deviceMap = new LinkedHashMap<>());
                        deviceMap.put("deviceName", deviceName);
                        deviceMap.put("deviceDiplayName",rs.getString(1));
                }
                // Device rows are response time; everything else is packet loss.
                String monitorName = rs.getString(6).equals("Device")?responseTime:packetLoss;
                // Column 5 is the average rounded in SQL, stored as whole-number text.
                deviceMap.put(monitorName,rs.getLong(5)+"");
                isEmpty = false;
            }
            if(!isEmpty)
            {
            	
            	Iterator<Map.Entry<String,Map<String, String>>> ite=resultMap.entrySet().iterator();
            	while(ite.hasNext()) {
            		Map.Entry<String,Map<String, String>> entry=ite.next();
            		String devName=entry.getKey();
                	Map<String, String> devicesMap=entry.getValue();
                	
                	// A placeholder is added only for instances that were requested, so a report
                	// asking only for packet loss gets no response-time column.
                	if(devicesMap.get(packetLoss)==null && instance.contains("Packet_Loss")) {
                		devicesMap.put(packetLoss,"-");
                		resultMap.put(devName, devicesMap);
                    }   
                	
                	if(devicesMap.get(responseTime)==null && instance.contains("Device")) {
                		devicesMap.put(responseTime,"-");
                		resultMap.put(devName, devicesMap);
                    } 
            	}
            	// Headers are added only when at least one row came back; with none, resultMap and
            	// headers are unchanged.
            	if(instance.contains("Packet_Loss"))
            	{
            		headers.add(packetLoss);
            	}
            	if(instance.contains("Device"))
            	{
            		headers.add(responseTime);
            	}
                
            }
        }
        catch(Exception ex){ex.printStackTrace();}
        finally
        {
        	OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
       	}
	}

	
	/**
	 * Adds top-table style rows. For each label (packet loss or response time) there is a list
	 * with one map per device, holding min, max and avg as whole-number text plus an instance tag.
	 * Rows are appended in query order, which is by display name.
	 */
	public void getTableReportForPacketLossAndResponseTime(String[] list, Map resultMap, ReportParams rparams,String instance) {
		
		List tableList = DynamicTableHandler.getInstance().getTables(rparams.time.startTime, rparams.time.endTime, rparams.time.timeWindow, true);
			
		ResultSet rs=null;
		PreparedStatement ps = null;
		
		try
        {
            String query = getQueryForPacketLossAndResponseTime(list,rparams, tableList, instance,false);
            if(query==null || query.isEmpty())
            {
            	return;
            }
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            int index=0;
            Iterator it = tableList.iterator();
            
            String packetLoss = NmsUtil.GetString("PacketLoss")+" - "+NmsUtil.GetString("Percentage");
            String responseTime = NmsUtil.GetString("ResponseTime")+" - "+NmsUtil.GetString("MilliSeconds");

            // one set of device parameters for each unioned table
            while (it.hasNext()) {
            	
                for(String devname: list) {
                		index++;
                        ps.setString(index, devname);
                   }
                it.next();
            }
            
            rs = APIDBUtil.getInstance().getResultSet(ps);
                while (rs.next()) {
                	List resultlist;
                	String monitorName = rs.getString(6).equals("Device")?responseTime:packetLoss;
                    
                	if((resultlist = (List) resultMap.get(monitorName))==null)
                    {
                		resultMap.put(monitorName, resultlist = new ArrayList());
                    }
                	Map<String,String> deviceMap = new LinkedHashMap();
        			deviceMap.put("deviceName",rs.getString(2));
        			deviceMap.put("deviceDisplayName",rs.getString(1));
        			deviceMap.put("min",rs.getLong(3)+"");
        			deviceMap.put("max",rs.getLong(4)+"");
        			deviceMap.put("avg",rs.getLong(5)+"");
        			if(monitorName.equals(packetLoss)) {
        				deviceMap.put("instance","Packet_Loss");
        			}
        			else {
        				deviceMap.put("instance","ResponseTime");
        			}
        			resultlist.add(deviceMap);
                     
                }
            }
            catch(Exception ex){ex.printStackTrace();}
            finally
            {
            	OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
            }
	}
	
	/**
	 * Returns policy label to rows of device name, device display name, min, max and average, all
	 * as text. The LinkedHashMap keeps labels in the order their first row arrives. Rows stay in
	 * the query's order by average: descending for range type 1, ascending for any other non-zero
	 * type.
	 */
	private Map<String, List<List<String>>> getTopReportData(List<String> devicesList, List<String> monitorsList) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		Map<String, List<List<String>>> toReturn = new LinkedHashMap<String, List<List<String>>>();
		Set<String> deviceSet = new HashSet<String>();
		try {
			ps = ConnectionPool.getInstance().getPreparedStatement(getTopQuery(devicesList, monitorsList));
			int index = 0;
			// device and monitor parameters are repeated for each unioned query
			for(int i=0;i<unionQueryCount;i++)
			{
				for (String device : devicesList) {
					ps.setString(++index, device);
				}
				for (String monitor : monitorsList) {
					ps.setString(++index, monitor);
				}
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				// In getTopQuery's select list, column 2 is GRAPHDISPLAYNAME, 3 and 4 are the
				// device name and display name, and 5 to 7 are min, max and average.
				String policyName = NmsUtil.GetString(rs.getString(2))+ " " + '(' + rs.getString("PROTOCOL") + ')' + " - " + NmsUtil.GetString(rs.getString("YAXISTEXT"));
				List<List<String>> policyNameList = toReturn.get(policyName);
				if (policyNameList == null) {
					toReturn.put(policyName, policyNameList = new ArrayList<List<String>>());
				}
				List<String> deviceList = new ArrayList<String>();
				deviceList.add(rs.getString(3));
				deviceList.add(rs.getString(4));

				// Multiple-node rows keep decimals (column 10 the graph type with tableView, else
				// NUMERICTYPE, where type 3 keeps them); other rows are truncated through getLong.
				if (params.parameterMap.get("tableView") != null ? "multiplenode".equalsIgnoreCase(rs.getString(10)) : rs.getInt(10) == 3) {
					deviceList.add(ReportUtil.getGraphDecimalFormat(rs.getDouble(5)));
					deviceList.add(ReportUtil.getGraphDecimalFormat(rs.getDouble(6)));
					deviceList.add(ReportUtil.getGraphDecimalFormat(rs.getDouble(7)) );
				} else {
					// getLong truncates, for example an average of 12.8 shows as 12.
					deviceList.add(rs.getLong(5) + "");
					deviceList.add(rs.getLong(6) + "");
					deviceList.add(rs.getLong(7) + "");
				}
				policyNameList.add(deviceList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (ps != null)
					ps.close();
				if (rs != null)
					rs.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return toReturn;
	}
	


	private Map<String, List<Map<String, String>>> getTopTableReport(List<String> devicesList, List<String> monitorsList) {
		return getTopTableReport(devicesList, monitorsList, null);
	}
	
	/**
	 * Builds the top table: policy label to a list of device maps with min, max and avg, plus
	 * instance when tableView is set. Process-monitor rows are merged after the stats rows, then
	 * packet-loss and response-time rows under their own labels. Only Packet_Loss and ResponseTime
	 * are read from availabilityList here.
	 */
	private Map<String, List<Map<String, String>>> getTopTableReport(List<String> devicesList, List<String> monitorsList,List<String> availabilityList){
		PreparedStatement ps = null;
		ResultSet rs = null;

		List<Map<String, String>> list = null;
		Map<String, List<Map<String, String>>> toReturn = new LinkedHashMap<String, List<Map<String, String>>>();
		String policyName = null;
		// With no stats monitors the SQL and process-monitor steps are skipped, but the
		// packet-loss part below still runs.
		if (monitorsList != null && !monitorsList.isEmpty()) {
			try
			{
				ps = ConnectionPool.getInstance().getPreparedStatement(getTopQuery(devicesList, monitorsList));

				// every UNION ALL sub-query binds the device list followed by the monitor list
				int index=0;
				for(int i=0;i<unionQueryCount;i++) {
					for(String device : devicesList) {
						ps.setString(++index, device);
					}
					for(String monitor : monitorsList) {
						ps.setString(++index,monitor);
					}
				}

				rs = ps.executeQuery();
				Map<String, String> deviceMap = null;
				// tableView switches the select list: with it, column 8 is PDNAME, 9 INSTANCE, 10
				// GRAPHTYPENAME and 13 NUMERICTYPE.
				boolean withInstance = params.parameterMap.get("tableView") != null;
				while(rs.next()) {
					if((list = toReturn.get(policyName = NmsUtil.GetString(rs.getString(2)) + " " + ('(' + rs.getString("PROTOCOL") + ')') + " - " + NmsUtil.GetString(rs.getString("YAXISTEXT")))) == null) {
						toReturn.put(policyName, list = new ArrayList<Map<String, String>>());
					}
					deviceMap = new HashMap<String, String>();
					deviceMap.put("deviceName", rs.getString(3));
					deviceMap.put("deviceDisplayName", rs.getString(4));
					if(withInstance){
						// NUMERICTYPE 3 keeps decimals; other types are truncated by getLong.
						if(rs.getInt(13)==3){
							deviceMap.put("min", ReportUtil.getGraphDecimalFormat(rs.getDouble(5)));
							deviceMap.put("max", ReportUtil.getGraphDecimalFormat(rs.getDouble(6)));
							deviceMap.put("avg", ReportUtil.getGraphDecimalFormat(rs.getDouble(7)));
						} else {
							deviceMap.put("min", rs.getLong(5)+"");
							deviceMap.put("max", rs.getLong(6)+"");
							deviceMap.put("avg", rs.getLong(7)+"");
						}
						String graphTypeName = rs.getString(10);
						// The instance shown is the polled-data name for multiplenode graphs and
						// INSTANCE for multiple graphs. The value -1 is shown as empty, and other
						// graph types get no instance key.
						if("multiplenode".equalsIgnoreCase(graphTypeName)) {
							if(rs.getString(8) != null && rs.getString(8).equals("-1")){
								deviceMap.put("instance","");
							} else {
								deviceMap.put("instance",rs.getString(8));
							}
						} else if("multiple".equalsIgnoreCase(graphTypeName)) {
							if(rs.getString(9) != null && rs.getString(9).equals("-1")){
								deviceMap.put("instance","");
							} else {
								deviceMap.put("instance",rs.getString(9));
							}
						}
					} else {
						// Without instances column 10 is NUMERICTYPE.
						if(rs.getInt(10)==3){
							deviceMap.put("min", ReportUtil.getGraphDecimalFormat(rs.getDouble(5)));
							deviceMap.put("max", ReportUtil.getGraphDecimalFormat(rs.getDouble(6)));
							deviceMap.put("avg", ReportUtil.getGraphDecimalFormat(rs.getDouble(7)));    
						} else {
							deviceMap.put("min", rs.getLong(5)+"");
							deviceMap.put("max", rs.getLong(6)+"");
							deviceMap.put("avg", rs.getLong(7)+"");
						}
					}
					list.add(deviceMap);
				}
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				try{
					if(ps!=null)
						ps.close();
					if(rs != null)
						rs.close();
				}catch(SQLException ex) {
					ex.printStackTrace();
				}
			}

			boolean withInstance = params.parameterMap.get("tableView") != null;
			// Process-monitor rows are written into the same toReturn map.
			ProcessMonitorUtil.getInstance().getTopTableReport(devicesList, monitorsList, withInstance, toReturn, params.time.startTime, params.time.endTime, params.time.timeWindow);
		}

		if(availabilityList != null){

			Object[] objNames  = devicesList.toArray();
			String[] deviceNameArray = Arrays.copyOf(objNames, objNames.length, String[].class);
			StringBuilder instance = new StringBuilder();
			if(availabilityList.contains("Packet_Loss") || availabilityList.contains("ResponseTime")){

				// Same quoted instance list as getDataFromDB, with response time being the Device
				// instance.
				if(availabilityList.contains("Packet_Loss") && availabilityList.contains("ResponseTime")){
					instance.append("'Device'").append(",").append("'Packet_Loss'");
				} else if (availabilityList.contains("Packet_Loss"))
					instance.append("'Packet_Loss'");
				else
					instance.append("'Device'");
				getTableReportForPacketLossAndResponseTime(deviceNameArray, toReturn, params, instance.toString());
			}
		}
		return toReturn;
	}
	
	
	private Map getCombinedTableReport(List<String> devicesList, List<String> monitorsList){
		return getCombinedTableReport(devicesList, monitorsList,null);
	}
	
	/**
	 * Builds one row per device with a column per metric. Rows are keyed by device name (column 3)
	 * in first-seen order, and headers is a TreeSet, so column labels come out sorted. The result
	 * map holds headers and result; result is the row map itself for advanced reports and the
	 * collection of row maps otherwise.
	 */
	public Map getCombinedTableReport(List<String> devicesList, List<String> monitorsList,List<String> availabilityList){
		PreparedStatement ps = null;
		ResultSet rs = null;

		Map<String, Map<String, String>> toReturn = new LinkedHashMap<>();
		Map<String, String> map = null;
		Set headers =  new TreeSet();
		boolean isAdvancedReport = false;
		// equals(true) compares with Boolean.TRUE, so only a Boolean value turns this on; a String
		// true does not, although getTopQuery parses either through toString.
		if(params.parameterMap.containsKey("inventoryData") && params.parameterMap.get("inventoryData").equals(true)){
			isAdvancedReport = true;
		}
		if (monitorsList != null && !monitorsList.isEmpty()) {
			try
			{
				ps = ConnectionPool.getInstance().getPreparedStatement(getTopQuery(devicesList, monitorsList));

				// every UNION ALL sub-query binds the device list followed by the monitor list
				int index=0;
				for(int i=0;i<unionQueryCount;i++) {
					for(String device : devicesList) {
						ps.setString(++index, device);
					}
					for(String monitor : monitorsList) {
						ps.setString(++index,monitor);
					}
				}
				rs = ps.executeQuery();
				while(rs.next()) {
					if((map = toReturn.get(rs.getString(3))) == null) {
						toReturn.put(rs.getString(3), map = new LinkedHashMap<>());
						map.put("deviceName", rs.getString(3));
						map.put("deviceDiplayName", rs.getString(4));
					}


					// Every metric seen adds its label, including protocol and y-axis text, even
					// in advanced mode, where the row keys leave out the protocol.
					headers.add(NmsUtil.GetString(rs.getString(2)) + " " + ('(' + rs.getString("PROTOCOL") + ')') + " - " + NmsUtil.GetString(rs.getString("YAXISTEXT")));
					String tempVal="";
					// The average is decimal-formatted only for "multiplenode" graphs with tableView
					// (column 10 the graph type) and for numeric type 3 without it (column 10 the
					// numeric type); otherwise it is replaced by the truncated long.
					tempVal = ReportUtil.getGraphDecimalFormat(rs.getDouble(7));
					if(params.parameterMap.get("tableView") != null ? !"multiplenode".equalsIgnoreCase(rs.getString(10)) : rs.getInt(10) != 3){
						tempVal = rs.getLong(7)+"";
					}
					if(isAdvancedReport) {
						String min = "";
						String max = "";
						// Advanced rows read min and max by alias and keep decimals, while the
						// average follows the type rule above.
						min = ReportUtil.getGraphDecimalFormat(rs.getDouble("MIN"));
						max = ReportUtil.getGraphDecimalFormat(rs.getDouble("MAX"));
						// Advanced keys take the form graph - y-axis followed by $-$Avg, $-$Min or
						// $-$Max.
						map.put(NmsUtil.GetString(rs.getString(2))+" - "+NmsUtil.GetString(rs.getString("YAXISTEXT"))+" $-$Avg", tempVal);
						map.put(NmsUtil.GetString(rs.getString(2))+" - "+NmsUtil.GetString(rs.getString("YAXISTEXT"))+" $-$Min", min);
						map.put(NmsUtil.GetString(rs.getString(2))+" - "+NmsUtil.GetString(rs.getString("YAXISTEXT"))+" $-$Max", max);
					} else {
						map.put(NmsUtil.GetString(rs.getString(2)) + " " + ('(' + rs.getString("PROTOCOL") + ')') + " - " + NmsUtil.GetString(rs.getString("YAXISTEXT")), tempVal);
					}
				}

			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				try{
					if(ps!=null)
						ps.close();
					if(rs != null)
						rs.close();
				}catch(SQLException ex) {
					ex.printStackTrace();
				}
			}

			// Process-monitor columns are merged only outside advanced mode.
			if(!isAdvancedReport)
				ProcessMonitorUtil.getInstance().getCombinedTableReport(monitorsList, devicesList, headers, toReturn, params.time.startTime, params.time.endTime, params.time.timeWindow);
		}
		if(availabilityList != null){
			Object[] objNames  = devicesList.toArray();
			String[] list = Arrays.copyOf(objNames, objNames.length, String[].class);
			StringBuilder instance = new StringBuilder();
			if(availabilityList.contains("Packet_Loss") || availabilityList.contains("ResponseTime")){
				if(availabilityList.contains("Packet_Loss") && availabilityList.contains("ResponseTime"))
					instance.append("'Device'").append(",").append("'Packet_Loss'");
				else if (availabilityList.contains("Packet_Loss"))
					instance.append("'Packet_Loss'");
				else
					instance.append("'Device'");
				getCombinedTableReportForPacketLossAndResponseTime(list, toReturn, params, instance.toString(),headers);
				// The two entries are removed from availabilityList itself, so the caller's list
				// loses them; what remains goes to the availability step.
				availabilityList.remove("Packet_Loss");
				availabilityList.remove("ResponseTime");
			}
			if(!availabilityList.isEmpty()){	
				// Passing the remaining list lets an InterfacesAvailability entry select the
				// interface form of the availability query.
				getCombinedTableReportForAvailability(list, toReturn, params, headers,availabilityList);
			}
		}
		Map resultMap = new HashMap();
		resultMap.put("headers", headers);
		if(isAdvancedReport) {
			resultMap.put("result", toReturn);
		}else{
			resultMap.put("result", toReturn.values());
		}
		return resultMap;
	}

	
	
	/**
	 * Builds the per-sample time-series SQL for getReportData and getReportDataInArray. Each
	 * monitor's stats table is mapped to its daily or hourly archive partitions that overlap the
	 * range, depending on which kind getStatsTable picks. Any other table kind leaves the list
	 * empty, and the method logs and returns an empty string. Each partition is one branch with
	 * device placeholders and then monitor placeholders, so 2 tables, 3 devices and 2 monitors
	 * need 10 bound values.
	 */
	private String getQuery(List<String> devicesList, List<String> monitorsList) {
		// Reset first, so an exception during the lookup leaves a count of 0 rather than the
		// previous query's count.
		unionQueryCount = 0;

		List<String> statsTables = ReportUtil.getInstance().getStatsDataTable(monitorsList.toArray(new String[]{}));

		String tableName = ReportUtil.getInstance().getStatsTable(params.time.startTime, params.time.endTime, params.time.timeWindow);
		boolean isDailyTable = tableName.startsWith("STATSDATA_DAILY");
		boolean isHourlyTable = tableName.startsWith("STATSDATA_HOURLY");

		List<String> tables = new ArrayList<String>();

		if(isDailyTable) {
			statsTables = ReportUtil.getInstance().changeStatsTableForStorage(statsTables, "_DAILY");
			tables = ReportUtil.getInstance().getArchiveTableList(statsTables, params.time.startTime, params.time.endTime);
		} else if(isHourlyTable) {
			statsTables= ReportUtil.getInstance().changeStatsTableForStorage(statsTables, "_HOURLY");
			tables = ReportUtil.getInstance().getArchiveTableList(statsTables, params.time.startTime, params.time.endTime);
		}

		unionQueryCount = tables.size();

		if(unionQueryCount == 0) {
			OpManagerLogger.printLog(1, "ReportBuilder:: ReportBuilder Query: No statsTable present for given time period, startTime: "+params.time.startTime+", endTime: "+params.time.endTime);
			return "";
		}

		StringBuffer sb = new StringBuffer();

		boolean firstTable = true;

		for(String statsDataTableName : tables) {
			if(!firstTable) {
				sb.append(" UNION ALL ");
			} else {
				firstTable = false;
			}
			// The select list order is fixed, because getReportDataInArray reads columns 1 to 12
			// by position.
			sb.append("SELECT gd.DISPLAYNAME AS GRAPHDISPLAYNAME,mo.DISPLAYNAME AS DEVICENAME,INSTANCE,TTIME,VAL,YAXISTEXT,PROTOCOL,pd.NAME,pd.ID,gt.GRAPHTYPENAME as GraphtypeName,NUMERICTYPE,pd.POLICYNAME FROM POLLEDDATA pd "
					+ "INNER JOIN GRAPHDETAILS gd ON pd.POLICYNAME=gd.GRAPHNAME "
					+ "INNER JOIN GRAPHTYPE gt ON gt.GRAPHTYPEID=gd.GRAPHTYPEID "
					+ "INNER JOIN MANAGEDOBJECT mo ON pd.AGENT=mo.NAME "
					+ "INNER JOIN ").append(statsDataTableName).
					append(" st ON pd.ID=st.POLLID "
							+ "WHERE AGENT IN (").append(getCriteria(devicesList)).append(") "
							+ "AND POLICYNAME IN (").append(getCriteria(monitorsList)).append(")"
							+ " AND pd.NAME NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM')"
							+   " AND ").append(ReportUtil.getTimeBlock(params));
		}
		// The ORDER BY after the last branch sorts the whole union by device, graph and time.
		if(sb.length() > 0) {
			sb.append(" order by DEVICENAME,GRAPHDISPLAYNAME,TTIME");
		}
		OpManagerLogger.printLog(1,"ReportBuilder:: ReportBuilder Query : "+sb.toString());
		return sb.toString();
	}

	
	/**
	 * Builds the top-N SQL. The innermost branches compute min, max and average for one partition
	 * per policy, device and graph, and also per polled object and instance with tableView. t1
	 * groups those branch rows again, and t2 sorts by average. The average across partitions is an
	 * average of per-partition averages, so partitions with 100 samples at 10 and 1 sample at 20
	 * give 15.
	 */
	private String getTopQuery(List<String> devicesList, List<String> monitorsList) {
		unionQueryCount = 0;
		List<String> statsTables = ReportUtil.getInstance().getStatsDataTable(monitorsList.toArray(new String[]{}));
		boolean isAdvReports = false;
		if(params.parameterMap.containsKey("inventoryData")){
			// inventoryData may arrive as a Boolean or a String; toString makes both work.
			isAdvReports = Boolean.parseBoolean((params.parameterMap.get("inventoryData")).toString());
		}
		String tableName = ReportUtil.getInstance().getStatsTable(params.time.startTime, params.time.endTime, params.time.timeWindow,isAdvReports);
		boolean isDailyTable = tableName.startsWith("STATSDATA_DAILY");
		boolean isHourlyTable = tableName.startsWith("STATSDATA_HOURLY");
		List<String> tables = new ArrayList<String>();

		if(isDailyTable) {
			statsTables = ReportUtil.getInstance().changeStatsTableForStorage(statsTables, "_DAILY");
			tables = ReportUtil.getInstance().getArchiveTableList(statsTables, params.time.startTime, params.time.endTime);
		} else if(isHourlyTable) {
			statsTables= ReportUtil.getInstance().changeStatsTableForStorage(statsTables, "_HOURLY");
			tables = ReportUtil.getInstance().getArchiveTableList(statsTables, params.time.startTime, params.time.endTime);
		}

		unionQueryCount = tables.size();
		StringBuffer sb = new StringBuffer();
		boolean firstTable = true;

		boolean withInstance = params.parameterMap.get("tableView") != null;

		sb.append("SELECT POLICYNAME,GRAPHDISPLAYNAME,DEVICENAME,DEVICEDISPLAYNAME,min,max,val");
		if(withInstance)
			sb.append(",PDNAME,INSTANCE,GRAPHTYPENAME");
		sb.append(",YAXISTEXT,PROTOCOL,NUMERICTYPE")
		.append(" FROM (SELECT POLICYNAME,GRAPHDISPLAYNAME,DEVICENAME,DEVICEDISPLAYNAME,MIN(min) AS min,MAX(max) AS max,AVG(VAL) AS val,");

		if(withInstance)
			sb.append("PDNAME,INSTANCE,GRAPHTYPENAME,");

		sb.append("YAXISTEXT,PROTOCOL,");
		// On MySQL t1 numbers rows through @curRank; elsewhere RANK() ranks devices within each
		// policy by average, highest first for range type 1. The outer select does not read the
		// rank.
		if(DB_TYPE.equals("MYSQL"))
			sb.append("@curRank := @curRank + 1 AS Rank FROM (");
		else {
			sb.append("RANK() OVER (Partition BY POLICYNAME ORDER BY AVG(val) ");
			if(params.range.type == 1)
				sb.append(" DESC ");
			sb.append(") AS Rank,NUMERICTYPE FROM (");
		}

		for(String statsDataTableName : tables) {
			if(!firstTable) {
				sb.append(" UNION ALL ");
			} else {
				firstTable = false;
			}

			sb.append("SELECT POLICYNAME,gd.DISPLAYNAME AS GRAPHDISPLAYNAME,mo.NAME AS DEVICENAME,mo.DISPLAYNAME AS DEVICEDISPLAYNAME,MIN(MINVALUE) as min,MAX(MAXVALUE) as max,AVG(VAL) AS val");
			if(withInstance)
				sb.append(",pd.NAME AS PDNAME,INSTANCE,GRAPHTYPENAME");
			sb.append(",YAXISTEXT,PROTOCOL,NUMERICTYPE")
			.append(" FROM POLLEDDATA pd INNER JOIN GRAPHDETAILS gd ON pd.POLICYNAME=gd.GRAPHNAME INNER JOIN GRAPHTYPE GT ON GD.GRAPHTYPEID=GT.GRAPHTYPEID INNER JOIN ManagedObject mo ON pd.AGENT=mo.NAME INNER JOIN ");

			// MySQL has no RANK(); a session variable initialised here numbers the rows instead
			if(DB_TYPE.equals("MYSQL"))
				sb.append("(SELECT @curRank := 0) r INNER JOIN ");

			sb.append(statsDataTableName).append(" st ON pd.ID=st.POLLID WHERE ");

			// A null devicesList drops the AGENT filter and its placeholders.
			if(devicesList != null) {
				sb.append("AGENT IN (").append(getCriteria(devicesList)).append(") AND ");
			}
			sb.append("POLICYNAME IN (").append(getCriteria(monitorsList)).append(")"
					+ " AND pd.NAME NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM')"
					+  " AND ").append(ReportUtil.getTimeBlock(params));

			if(withInstance)
				sb.append(" GROUP BY POLICYNAME,PROTOCOL,pd.NAME,INSTANCE,gd.DISPLAYNAME,GRAPHTYPENAME,mo.NAME,mo.DISPLAYNAME,YAXISTEXT,NUMERICTYPE");
			else
				sb.append(" GROUP BY POLICYNAME,PROTOCOL,gd.DISPLAYNAME,mo.NAME,mo.DISPLAYNAME,YAXISTEXT,NUMERICTYPE");
		}

		sb.append(") AS t1 GROUP BY ");

		if(withInstance)
			sb.append("POLICYNAME,PDNAME,YAXISTEXT,PROTOCOL,GRAPHDISPLAYNAME,GRAPHTYPENAME,DEVICENAME,DEVICEDISPLAYNAME,INSTANCE,NUMERICTYPE");
		else
			sb.append("POLICYNAME,YAXISTEXT,PROTOCOL,GRAPHDISPLAYNAME,DEVICENAME,DEVICEDISPLAYNAME,NUMERICTYPE");

		// Ordering only by val mixes policies; the callers group rows by label afterwards, keeping
		// each label's rows in this order.
		sb.append(") AS t2 ORDER BY val");

		if(params.range.type == 1)
			sb.append(" DESC ");


		OpManagerLogger.printLog(1,"ReportBuilder Query : "+sb.toString());

		return sb.toString();
	}

    /**
     * Builds the average time-series SQL. Per partition, VAL is averaged over all listed devices
     * for each policy, polled-data name and TTIME, so each graph gets one line per polled object
     * instead of one per device. Table selection and placeholder order are the same as in
     * getQuery.
     */
    private String getAvgQuery(List<String> devicesList, List<String> monitorsList) {

        /*******************************/
        /* Gets the available statstable(s) !*/
        /*******************************/

        this.unionQueryCount = 0;
        List<String> statsTables = ReportUtil.getInstance().getStatsDataTable(monitorsList.toArray(new String[0]));
        boolean isAdvReports = false;
        if (params.parameterMap.containsKey("inventoryData")) {
            isAdvReports = Boolean.parseBoolean(params.parameterMap.get("inventoryData").toString());
        }

        String tableName = ReportUtil.getInstance().getStatsTable(
            params.time.startTime,
            params.time.endTime,
            params.time.timeWindow,
            isAdvReports);

        boolean isDailyTable = tableName.startsWith("STATSDATA_DAILY");
        boolean isHourlyTable = tableName.startsWith("STATSDATA_HOURLY");

        /***************************************/
        /* Gets the available Archive statstable(s) !*/
        /***************************************/

        List<String> tables = new ArrayList<String>();
        if (isDailyTable) {
            statsTables = ReportUtil.getInstance().changeStatsTableForStorage(statsTables,"_DAILY");
            tables = ReportUtil.getInstance().getArchiveTableList(statsTables,params.time.startTime,params.time.endTime);
        } else if (isHourlyTable) {
            statsTables = ReportUtil.getInstance().changeStatsTableForStorage(statsTables,"_HOURLY");
            tables = ReportUtil.getInstance().getArchiveTableList(statsTables,params.time.startTime,params.time.endTime);
        }

        /***************************************************************/
        /* Query for statstable(s)
        /*
        /**************************************************************/

        this.unionQueryCount = tables.size();
        if (unionQueryCount == 0) {
            OpManagerLogger.printLog(1, "ReportBuilder:: ReportBuilder Average Query: No statsTable present for given time period, startTime: " + params.time.startTime + ", endTime: " + params.time.endTime);
            return "";
        }
        StringBuffer sb = new StringBuffer();
        boolean firstTable = true;
        for (String statsDataTableName : tables) {
            if (firstTable == true) {
                firstTable = false;
            } else {
                sb.append(" UNION ALL ");
            }
            sb.append("SELECT gd.DISPLAYNAME AS GRAPHDISPLAYNAME,PROTOCOL,YAXISTEXT,TTIME,AVG(VAL) AS VAL,NUMERICTYPE,POLICYNAME,PD.NAME as PDNAME,gt.GRAPHTYPENAME as GRAPHTYPENAME ");
            sb.append(" FROM POLLEDDATA pd INNER JOIN GRAPHDETAILS gd ON pd.POLICYNAME=gd.GRAPHNAME INNER JOIN GRAPHTYPE gt ON gt.GRAPHTYPEID=gd.GRAPHTYPEID ");
            sb.append(" INNER JOIN ManagedObject mo ON pd.AGENT=mo.NAME INNER JOIN ");
            sb.append(statsDataTableName);
            sb.append(" st ON pd.ID=st.POLLID WHERE ");
            if (devicesList != null) {
                sb.append("AGENT IN (");
                sb.append(getCriteria(devicesList));
                sb.append(")" + " AND ");
            }
            sb.append("POLICYNAME IN (");
            sb.append(getCriteria(monitorsList));
            sb.append(")");
            sb.append(" AND pd.NAME NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM')");
            sb.append(" AND ");
            sb.append(ReportUtil.getTimeBlock(params));
            // PROTOCOL appears twice in the grouping; repeating a column does not change the
            // groups.
            sb.append(" GROUP BY POLICYNAME,gd.DISPLAYNAME,PD.NAME,TTIME,PROTOCOL,YAXISTEXT,PROTOCOL,NUMERICTYPE,GRAPHTYPENAME");
        }
        // The ORDER BY is appended once, after the last UNION ALL segment.
        sb.append(" ORDER BY GRAPHDISPLAYNAME,TTIME ");
        OpManagerLogger.printLog(1, "ReportBuilder:: ReportBuilder Average Query : " + sb.toString());
        return sb.toString();
    }

    /**
     * Returns one ? per element joined by commas, for example three elements give ?,?,? and an
     * empty collection gives an empty string. The elements' values are not used.
     */
    private String getCriteria(Collection<? extends Object> criteriasList){
      StringBuilder sb=new StringBuilder();
      for(Object monitorName : criteriasList){
        sb.append("?").append(",");
      }
      // The regex ,$ removes only the final comma.
      return sb.toString().replaceAll(",$", "");
    }

    /**
     * Merges each report type's result into one map; a repeated type overwrites the earlier entry.
     */
    public Map getNCMReportData(String devices, List<String> reportTypesList) {
        Map toReturn = new HashMap();
        try {
            for (String reportType : reportTypesList) {
                toReturn.putAll(getDataForReportType(reportType, devices));
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
        return toReturn;
    }

    /**
     * Runs one canned NCM report query for the given devices and returns reportType mapped to the
     * rows as Properties. An unrecognized type leaves query null, and that null is passed to
     * getListFromExecutedQuery. A failure is printed and the returned map stays empty.
     */
    public Map getDataForReportType(String reportType, String devices) {
        Map toReturn = new HashMap();
        String query = null;
        List<Properties> props = null;
        // Single quotes are doubled before quoting, so a device name a'b becomes a''b inside the
        // SQL literal.
        String resources = NCMServerUtil.addColumnWithSingleQuotes(devices == null ? null : devices.replace("'", "''"));
        CustomReportUtil cutilref = CustomReportUtil.getInstance();
        try {
            if (reportType.equals("NCM Inventory Report")) {
                List<String> userGroupsList = new ArrayList();
                query = RESTApiQueryUtil.getInstance().getReportBuilderInventoryQuery(resources);
            } else if (reportType.equals("NCM Audit Report")) {
                query = RESTApiQueryUtil.getInstance().getReportBuilderDeviceAuditQuery(resources);
            } else if (reportType.equals("NCM PCI Review")) {
                query = RESTApiQueryUtil.getInstance().getReportBuilderPCIReviewQuery(resources);
            } else if (reportType.equals("NCM Compliance Report")) {
                query = RESTApiQueryUtil.getInstance().getReportBuilderComplianceQuery(resources);
            } else if (reportType.equals("NCM Backup Report")) {
                query = RESTApiQueryUtil.getInstance().getReportBuilderBackupChangesQuery(resources);
            } else if (reportType.equals("NCM EOL / EOS Report")) {
                query = RESTApiQueryUtil.getInstance().getEOLQuery(resources);
            }
            props = NCMServerUtil.getListFromExecutedQuery(query);
            toReturn.put(reportType, props);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return toReturn;
    }

    /**
     * Fills the min, max and average column expressions and the unit for an interface report. Rx
     * and Tx discards use fixed expressions, and other names are looked up in ReportDefinition
     * with its InterfaceReportColumns row. Interfaces Availability leaves all four fields unset.
     */
    public InterfaceReports.InterfaceReportParams constructInterfaceParams( InterfaceReports intfReports , String reportName) {
        InterfaceReports.InterfaceReportParams toRet = intfReports.new InterfaceReportParams();
        if (reportName.equals("Interfaces by Rx Discards")) {

            toRet.minColumn = "INDISCARDS_TIME_MIN*1000";
            toRet.maxColumn = "INDISCARDS_TIME_MAX*1000";
            // Counts times 1000 over DELTATIME give a per-second rate when DELTATIME is in
            // milliseconds, matching the unit: 500 discards over 10000 give 50.
            toRet.avgColumn = "INDISCARDS*1000/(DELTATIME)";
            toRet.unit = "packets per sec";

        } else if (reportName.equals("Interfaces by Tx Discards")) {
            toRet.minColumn = "OUTDISCARDS_TIME_MIN*1000";
            toRet.maxColumn = "OUTDISCARDS_TIME_MAX*1000";
            toRet.avgColumn = "OUTDISCARDS*1000/(DELTATIME)";
            toRet.unit = "packets per sec";
        } else{

            SelectQuery sqi = new SelectQueryImpl(new Table("ReportDefinition"));
            sqi.addSelectColumn(new Column("ReportDefinition", "*"));
            sqi.addSelectColumn(new Column("InterfaceReportColumns", "*"));
            sqi.addJoin(new Join("ReportDefinition", "InterfaceReportColumns", new String[] {
                        "ID"
                    }, new String[] {
                        "REPORTID"
                    }, Join.LEFT_JOIN));

            sqi.setCriteria(new Criteria(new Column("ReportDefinition", "NAME"), reportName, QueryConstants.EQUAL));
            try {
                // Availability reports have no column definitions
                if(reportName.equals("Interfaces Availability")){

                  }else{

                    // DataAccess.get returns the report definition with its column row, and the
                    // four values are copied as text.
                    DataObject reportDO = DataAccess.get(sqi);
                    Row colRow = reportDO.getRow("InterfaceReportColumns");
                    toRet.minColumn = colRow.get("MINCOLUMN").toString();
                    toRet.maxColumn = colRow.get("MAXCOLUMN").toString();
                    toRet.avgColumn = colRow.get("AVGCOLUMN").toString();
                    toRet.unit = colRow.get("UNIT").toString();
                    }
            } catch (DataAccessException dae) {
                // On a lookup failure the fields stay unset and the partly filled object is still
                // returned.
                dae.printStackTrace();
            }
        }
        return toRet;
    }

    /**
     * Fills the five placeholders of a query block in order: the average, max and min column
     * expressions, then start and end written through the timestamp class.
     */
    public String getInitialPart(InterfaceReports.InterfaceReportParams intfParams, String initBlock, long startTime, long endTime) {
        return opmUtil.findAndReplaceAll(opmUtil.findAndReplaceAll(opmUtil.findAndReplaceAll(opmUtil.findAndReplaceAll(opmUtil.findAndReplaceAll(initBlock, "\\$avgColumn", intfParams.avgColumn), "\\$maxColumn", intfParams.maxColumn),
                "\\$minColumn", intfParams.minColumn), "\\$startTime", new OpManagerTimeStamp(startTime).toString()), "\\$endTime", new OpManagerTimeStamp(endTime).toString());
    }

    /**
     * Builds the prepared statement that fetches the 95th percentile values of the given interfaces.
     *
     * @param selectedInterfacesList
     * @param startTime
     * @param endTime
     * @param colVal
     * @param tableNamesList
     * @return
     */
    public PreparedStatement get95hPercentileData(String selectedInterfacesList[] , long startTime,
                                      long endTime, String colVal , List tableNamesList){
         String tableName = "";
         StringBuffer intfQueryBuf = new StringBuffer();
         for(int i =0;i < selectedInterfacesList.length;i++ ){
             if(i < selectedInterfacesList.length - 1 ){
                 intfQueryBuf.append("?").append(",");
             }
             else{
             intfQueryBuf.append("?");
             }
         }
         // One branch per table: each interface's value expression rounded to 2 places within the
         // range, filtered by interface name. The BETWEEN includes both ends.
         String unionQuery = "SELECT ID,DISPLAYNAME,ROUND("+colVal + ",2) AS VAL FROM $tableName comm" //No I18N
                 +" JOIN ManagedObject mo ON comm.ID=mo.MOID AND MO.NAME IN (" + intfQueryBuf.toString()+")" + (needSpeedColumn ? " Join SnmpInterface sn ON sn.NAME=mo.NAME AND IFSPEEDIN!=0 AND IFSPEEDOUT!=0":"") + " WHERE COLLECTIONTIME BETWEEN '$startTime' AND '$endTime'";
         // Times are filled before the table name, so each branch below only swaps $tableName.
         unionQuery = opmUtil.findAndReplaceAll(opmUtil.findAndReplaceAll(unionQuery, "\\$startTime", new OpManagerTimeStamp(startTime).toString()), "\\$endTime", new OpManagerTimeStamp(endTime).toString());
         Iterator iter = tableNamesList.iterator();
         StringBuffer unionQueryBuf = new StringBuffer();
         unionQueryBuf.append("(");
         // The first table is taken unconditionally, so the list must not be empty.
         unionQueryBuf.append(opmUtil.findAndReplaceAll(unionQuery, "\\$tableName", tableName = iter.next().toString()));
         while (iter.hasNext()) {
            tableName = (String) iter.next();
            unionQueryBuf.append(") UNION ALL (").append(opmUtil.findAndReplaceAll(unionQuery, "\\$tableName", tableName));
         }
        unionQueryBuf.append(")");
        String finalQry = "";
        // Percentile syntax differs between MSSQL and PostgreSQL
        String dbType = PureServerUtils.getDatabaseName();
        // PERCENTILE_DISC(0.95) returns the first value whose cumulative share reaches 95%, for
        // example the 19th of 20 sorted values. MSSQL computes it as a window per interface and
        // uses DISTINCT to keep one row; PostgreSQL groups by interface and selects only the
        // value. Any other database leaves the query empty.
        if(dbType.equals("MSSQL")){
            finalQry = "SELECT DISTINCT ID,temp.DISPLAYNAME,PERCENTILE_DISC(0.95) WITHIN GROUP (ORDER BY VAL) OVER (PARTITION BY ID,DISPLAYNAME) AS PERC_95 FROM (" + unionQueryBuf.toString() + ") temp order by temp.DISPLAYNAME";
        }else if(dbType.equals("POSTGRESQL")){
            // Ordered by display name so that getintfTableData can pair these rows with its main
            // rows by position.
            finalQry = "SELECT PERCENTILE_DISC(0.95) WITHIN GROUP (ORDER BY VAL ASC) AS PERC_95 FROM (" + unionQueryBuf.toString() + ") temp GROUP BY temp.ID,temp.DISPLAYNAME order by temp.DISPLAYNAME";
        }
         PreparedStatement ps=null;
        try {
           int index =1;
           Iterator tempIter = tableNamesList.iterator();
           NmsUtil.relapi.getConnectionPool();
           ps = ConnectionPool.getInstance().getRestAPIPreparedStatement(finalQry);
           // The interface names are bound once for each unioned table
           while(tempIter.hasNext() ){
                tempIter.next();
                for(String intfname:selectedInterfacesList){
                    ps.setString(index++,(intfname));
                }
           }
            DefaultLogger.INTF_DEBUG.printLog(Level.FINE,"ReportBuilder.java :: get95hPercentileData : finalQry :"+finalQry);
        }catch (Exception e) {
           DefaultLogger.INTF_DEBUG.printErr(Level.INFO,"Exception",e);
        }
        // The statement is returned unexecuted, and the caller runs and closes it. If binding
        // fails it comes back partly bound or null.
        return ps ;
    }

    public Map getintfTableData(String selectedInterfaces, String timePeriod, String startDate,
                                    String startHour, String endDate, String endHour,
                                    List monitorsList, String viewType) {
        // Passes no ReportParams, so the availability query uses this.params.
        return this.getintfTableData(selectedInterfaces, timePeriod, startDate, startHour, endDate, endHour, monitorsList, viewType,null);
    }

	// Builds the interface report SQL for each selected monitor, runs it and collects the rows
	// into a map keyed by monitor name or by interface display name, depending on viewType.
	public Map getintfTableData(String selectedInterfaces, String timePeriod , String startDate, String startHour, String endDate, String endHour, List monitorsList, String viewType, ReportParams repParams)
	{
		DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "ReportBuilder.java :: getintfTableData : selectedInterfaces :"+selectedInterfaces);
		InterfaceReports intfReports = new InterfaceReports();
		// A viewType of interface groups results by interface display name; anything else,
		// including null, groups them by monitor.
		String view ="monitors";
		if (viewType != null ){
			if(viewType.equals("interface")){
				view ="interface";
			}
		}
		String dbType = PureServerUtils.getDatabaseName();
		Properties timeProps;
		if( "custom".equals(timePeriod) ){
			Date dt1 = ReportUtil.getInstance().parseAndSetDateWithHour(new Date(),startDate,startHour);
			Date dt2 = ReportUtil.getInstance().parseAndSetDateWithHour(new Date(),endDate,endHour);
			timeProps = APIUtil.getInstance().getTimeForGraph(timePeriod, dt1, dt2);
		} else {
			timeProps = APIUtil.getInstance().getTimeForGraph(timePeriod);
		}
		long startTime = Long.valueOf(timeProps.getProperty("startTime"));
		long endTime = Long.valueOf(timeProps.getProperty("endTime"));

		// Finds the interface data tables covering the range; if there are none, the result is
		// empty.
		Map tables = IntfDataTableHandler.getInstance().selectLastingTableForReports(startTime, endTime, false, true);
		HashMap intfMap = new HashMap();
		if(tables.isEmpty())
		{
			DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "ReportBuilder.java :: getintfTableData :  NO TABLES FOUND");
			return intfMap;
		}
		// Two parallel lists, the data tables and their rate tables, paired by position in the
		// union below.
		List tableNamesList = IntfDataTableHandler.getInstance().getTableList(tables,false);
		List rateTables = IntfDataTableHandler.getInstance().getTableList(tables,true);

		// Per-table aggregation block: the min and max of the report's columns, plus sum and count
		// so the outer query can weight the average by samples. Interfaces with zero in or out
		// speed are dropped unless that filter is removed below.
		final String IFBLOCK = "select mo.NAME as NAME, mo.DISPLAYNAME DISPNAME, min($minColumn) MIN, max($maxColumn) MAX, sum($avgColumn) SUMM, count(comm.ID) COUNTT, ipa.PARENTNODE DEVICENAME from SnmpInterface si INNER JOIN ManagedObject mo ON si.NAME=mo.NAME AND IFSPEEDIN!=0 AND IFSPEEDOUT!=0 INNER JOIN IpAddress ipa ON si.NAME=ipa.NAME INNER JOIN $tableName comm ON mo.MOID=comm.ID INNER JOIN $rateTableName ON comm.COLLECTIONTIME=$rateTableName.COLLECTIONTIME and comm.ID=$rateTableName.ID AND comm.COLLECTIONTIME BETWEEN '$startTime' AND '$endTime'";
		// Same block with a Top N token, which is stripped out before use.
		final String IFBLOCKMSSQL =	"select Top N mo.NAME NAME, mo.DISPLAYNAME DISPNAME, min($minColumn) MIN, max($maxColumn) MAX, sum($avgColumn) SUMM, count(comm.ID) COUNTT, ipa.PARENTNODE DEVICENAME from SnmpInterface si INNER JOIN ManagedObject mo ON si.NAME=mo.NAME AND IFSPEEDIN!=0 AND IFSPEEDOUT!=0 INNER JOIN IpAddress ipa ON si.NAME=ipa.NAME INNER JOIN $tableName comm ON mo.MOID=comm.ID INNER JOIN $rateTableName ON comm.COLLECTIONTIME=$rateTableName.COLLECTIONTIME and comm.ID=$rateTableName.ID AND comm.COLLECTIONTIME BETWEEN '$startTime' AND '$endTime'";
		int monitorCount = 0;
		StringBuffer intfQueryBuf = new StringBuffer();
		String[] selectedInterfacesList = null;
		if( selectedInterfaces != null && !"".equals(selectedInterfaces) ){
			selectedInterfacesList = selectedInterfaces.split(",");
		}
		// One placeholder per selected interface, shared by every branch.
		for( int i = 0 ; i < selectedInterfacesList.length ; i++ ){
			if( i < ( selectedInterfacesList.length-1 ) ){
				intfQueryBuf.append( "?," );
			} else {
				intfQueryBuf.append( "?" );
			}
		}
		for(final Iterator<String> ite = monitorsList.iterator(); ite.hasNext(); )
		{
			// 1-based position of the current monitor; in interface view it is the number of
			// entries each interface list may hold at this point.
			monitorCount++;
			final String monitorName = ite.next();
			String interfaceDisplayName = "";
			if(monitorName.contains("Utilization")){
				needSpeedColumn = true;
			}
			StringBuffer queryBuf = new StringBuffer();
			InterfaceReports.InterfaceReportParams intfParams = null;
			// Availability skips the statistics block; its final query is rebuilt from the
			// availability builder further down.
			if(!monitorName.equalsIgnoreCase("InterfacesAvailability"))
			{
				intfParams = constructInterfaceParams(intfReports, REPORT_NAME.get(monitorName) );
				if(dbType.equals("MYSQL") || dbType.equals("POSTGRESQL")){ 
					queryBuf.append(getInitialPart(intfParams,IFBLOCK,startTime,endTime));
				} else if(dbType.equals("MSSQL")){
					queryBuf.append(opmUtil.findAndReplaceAll(getInitialPart(intfParams,IFBLOCKMSSQL,startTime,endTime),"Top N", ""));
				}
			}
			queryBuf.append(" where si.NAME IN (");
			queryBuf.append( intfQueryBuf );
			queryBuf.append( ")" );
			String groupByIfBlock = " group by mo.NAME,mo.DISPLAYNAME,ipa.PARENTNODE ";
			queryBuf.append(groupByIfBlock);
			String unionSelQuery = queryBuf.toString();
			String rateTableName = "";
			Iterator iter = tableNamesList.iterator();
			Iterator it = rateTables.iterator();
			// The first data table is paired with the first rate table, and the loop below stops
			// when either list runs out.
			rateTableName = (String)it.next();
			StringBuffer unionQueryBuf = new StringBuffer();
			unionQueryBuf.append("(");
			String tableName = iter.next().toString();
			unionQueryBuf.append(opmUtil.findAndReplaceAll(unionSelQuery,"\\$tableName",tableName));
			String unionStr = unionQueryBuf.toString();
			unionStr = opmUtil.findAndReplaceAll(unionStr,"\\$rateTableName",rateTableName);
			unionQueryBuf = new StringBuffer(unionStr);
			while(iter.hasNext() && it.hasNext())
			{
				rateTableName = (String)it.next();
				tableName = (String)iter.next();
				unionQueryBuf.append(") UNION ALL (").append(opmUtil.findAndReplaceAll(unionSelQuery,"\\$tableName",tableName));
				unionStr = unionQueryBuf.toString();
				unionStr = opmUtil.findAndReplaceAll(unionStr,"\\$rateTableName",rateTableName);
				unionQueryBuf = new StringBuffer(unionStr);
			}
			unionQueryBuf.append(")");
			String unionQuery = unionQueryBuf.toString();

			String intfTempTableSelQuery = "";
			// AVGG is sum(SUMM)/sum(COUNTT), a sample-weighted average: a sum of 100 over 10
			// samples and 50 over 5 give 150/15 = 10.
			if(dbType.equals("MYSQL"))
			{
				intfTempTableSelQuery = "select mo.DISPLAYNAME DISPNAME, temp.DISPNAME as INTFDISPNAME, round(min(MIN), 2) MINTEMP, round(max(MAX), 2) MAXTEMP, round(sum(SUMM)/sum(COUNTT), 2) AVGG, mo.NAME, temp.NAME from ";
			}
			else if(dbType.equals("MSSQL"))
			{
				intfTempTableSelQuery = "select mo.DISPLAYNAME DISPNAME, temp.DISPNAME as INTFDISPNAME,round(min(MIN), 2) MINTEMP, round(max(MAX), 2) MAXTEMP, round(sum(SUMM)/sum(COUNTT), 2) AVGG, mo.NAME, temp.NAME from ";
			}
			else if(dbType.equals("POSTGRESQL"))
			{
				// PostgreSQL's round with a precision needs numeric, so min and max are cast to
				// numeric and back to double.
				intfTempTableSelQuery = "select mo.DISPLAYNAME DISPNAME, temp.DISPNAME as INTFDISPNAME, cast(round(cast(min(MIN) as numeric), 2) as double precision) MINTEMP, cast(round(cast(max(MAX) as numeric), 2) as double precision) MAXTEMP, round(sum(SUMM)/sum(COUNTT), 2) AVGG, mo.NAME, temp.NAME from ";
			}
			// Branch rows are joined to the parent device by PARENTNODE to get its display name.
			String finalQry =  intfTempTableSelQuery+"("+unionQuery+") as temp, ManagedObject mo where mo.NAME=temp.DEVICENAME group by mo.DISPLAYNAME,temp.DISPNAME,mo.NAME,temp.NAME ORDER BY temp.DISPNAME";
			// The speed filter is removed only while no Utilization monitor has been seen.
			if(!needSpeedColumn){
				finalQry = finalQry.replaceAll("AND IFSPEEDIN!=0 AND IFSPEEDOUT!=0","");
			}
			List bindTablesList = tableNamesList;
			// Availability uses its own table list for binding, with the daily or hourly choice
			// made from the report's age only.
			if(monitorName.equals("InterfacesAvailability"))
			{
				TimeObject tObj = new TimeObject();
				final long HOURLY_CLEANUPINTERVAL = DataMgmtHandler.getInstance().getCleanupInterval(2);
				long timeDiff = System.currentTimeMillis() - startTime;
				if( timeDiff > HOURLY_CLEANUPINTERVAL){
					tObj.tableName = "ElementAvailabilityDaily";
				} else {
					tObj.tableName = "ElementAvailabilityHourly";
				}
				tObj.tablesList = AvailabilityDataTableHandler.getInstance().getTableListForTimeFrame(startTime,endTime,tObj.tableName);
				bindTablesList = tObj.tablesList;
				if(repParams != null){
					// monitorsList contains InterfacesAvailability here, which selects the
					// interface table form of the availability query.
					finalQry = getAvailabilityQuery(selectedInterfacesList, tObj, repParams, false, monitorsList);
				}
				else{
					finalQry = getAvailabilityQuery(selectedInterfacesList, tObj, this.params, false, monitorsList);
				}
				if(finalQry == null || finalQry.isEmpty())
				{
					// Returns what earlier monitors collected and skips the rest.
					return intfMap;
				}
				final String title = NmsUtil.GetString("Interfaces Availability") + " - " + NmsUtil.GetString("Percentage");
			}
    PreparedStatement ps = null;
    ResultSet rs = null;
    PreparedStatement pStmt = null;
    ResultSet rSet = null;
    try
    {
    	NmsUtil.relapi.getConnectionPool();
        ps = ConnectionPool.getInstance().getRestAPIPreparedStatement(finalQry);
		if( !monitorName.equals("InterfacesAvailability") ){
			// The percentile statement uses the average column expression of the same report.
			pStmt = get95hPercentileData( selectedInterfacesList, startTime, endTime, intfParams.avgColumn, tableNamesList );
		}
		int index = 1;
		// Bind the interface names once per unioned table, since every UNION ALL branch carries its
		// own IN list. With 3 tables and 2 interfaces, indexes 1 to 6 get a,b,a,b,a,b. This count
		// matches only if the rate-table list is at least as long, because the union loop stops at
		// the shorter list.
		for(final Iterator tempIter = bindTablesList.iterator(); tempIter.hasNext(); ){
			tempIter.next();
			for( final String intfname : selectedInterfacesList ){
				ps.setString( index++, intfname );
			}
		}
        DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "ReportBuilder.java :: getintfTableData : "+monitorName+" : finalQry:"+finalQry);
        if(monitorName.equals("InterfacesAvailability"))
        {
        	rs = APIDBUtil.getInstance().getResultSet(ps);
        	while (rs.next())
        	{
        		// Columns follow the interface table form: interface name, display name, device
        		// name, device display name and percentage.
        		HashMap intfAvailMap = new HashMap();
        		final String intfName = rs.getString(1);           //interface name
        		final String dispName = rs.getString(2);           //display name
        		final String deviceName = rs.getString(3);         //device name
        		final String deviceDisplayName = rs.getString(4);  //device display name
        		double avail = rs.getDouble(5);                    //Availability of the interface
        		avail = (avail < 0 )? 0 : avail;
        		intfAvailMap.put("interfaceName",intfName);
        		intfAvailMap.put("interfaceDisplayName",dispName);
        		intfAvailMap.put("deviceName",deviceName);
        		intfAvailMap.put("deviceDiplayName",deviceDisplayName);
        		intfAvailMap.put("Availability",avail+"");
        		interfaceDisplayName = (String)intfAvailMap.get("interfaceDisplayName");
        		// Monitor view files every row under the monitor name; interface view files it
        		// under the interface display name.
        		if(view.equals("monitors")){
        			intfAvailMap.put("instance",interfaceDisplayName);
        			if( intfMap.get(monitorName) == null ){
        				intfMap.put(monitorName,new ArrayList());
        			}
        			((ArrayList)intfMap.get(monitorName)).add(intfAvailMap);
        		} else {
        			intfAvailMap.put("instance",monitorName);
        			if( intfMap.get(interfaceDisplayName) == null ){
        				intfMap.put(interfaceDisplayName,new ArrayList());
        			}
        			ArrayList intfArrayList = (ArrayList)intfMap.get(interfaceDisplayName);
        			// A display-name list that already holds monitorCount entries belongs to
        			// another interface with the same name, so the row moves to name_1, name_2 and
        			// so on. With two interfaces named Gi0/1 and one monitor, the second goes to
        			// Gi0/1_1; with a second monitor, the rows fill the lists to size 2 in the
        			// same order.
        			int numberingId = 0;
        			while( intfArrayList.size() == monitorCount ){
        				numberingId++;
        				String modifiedIntfDisplayName = interfaceDisplayName +"_"+ numberingId;
        				if(intfMap.get(modifiedIntfDisplayName) == null){
        					intfMap.put(modifiedIntfDisplayName, new ArrayList());
        				}
        				intfArrayList = (ArrayList)intfMap.get(modifiedIntfDisplayName);
        			}
        			intfArrayList.add(intfAvailMap);
        		}
        	}

        }
        else
        {
        	rs = APIDBUtil.getInstance().getResultSet(ps);
			rSet = APIDBUtil.getInstance().getResultSet(pStmt);
			// Main and percentile rows are read in lockstep and paired by position. Both are
			// ordered by display name, and the loop stops at the shorter result.
			while (rs.next() && rSet.next())
			{
				HashMap minMaxAvg = new HashMap();
				final double min = rs.getDouble("MINTEMP");   //double
				final double max = rs.getDouble("MAXTEMP");   //double
				final double avg = rs.getDouble("AVGG");      //double
				final double perc95th = rSet.getDouble("PERC_95");

				// Each figure picks its own unit from its size and is then scaled and rounded to
				// that unit.
				final String minUnit = APIUtil.getInstance().getIfSpeedUnit(min);
				final String maxUnit = APIUtil.getInstance().getIfSpeedUnit(max);
				final String avgUnit = APIUtil.getInstance().getIfSpeedUnit(avg);
				final String perc95thUnit = APIUtil.getInstance().getIfSpeedUnit(perc95th);

				minMaxAvg.put("min",APIUtil.getInstance().roundOff(APIUtil.getInstance().getFormattedIfSpeed(minUnit, min))+" "+minUnit);
				minMaxAvg.put("max", APIUtil.getInstance().roundOff(APIUtil.getInstance().getFormattedIfSpeed(maxUnit, max))+" "+maxUnit);
				minMaxAvg.put("avg",APIUtil.getInstance().roundOff(APIUtil.getInstance().getFormattedIfSpeed(avgUnit, avg))+" "+avgUnit);
				minMaxAvg.put("perc95th",APIUtil.getInstance().roundOff(APIUtil.getInstance().getFormattedIfSpeed(perc95thUnit, perc95th))+" "+perc95thUnit);
				minMaxAvg.put("deviceDisplayName", rs.getString("DISPNAME"));
				interfaceDisplayName = rs.getString("INTFDISPNAME");
				String monitorWithunit = monitorName+"( "+intfParams.unit+" )";
				if(view.equals("monitors")){
					minMaxAvg.put("instance",interfaceDisplayName);
					if( intfMap.get(monitorName) == null ){
						intfMap.put(monitorName,new ArrayList());
					}
					((ArrayList)intfMap.get(monitorName)).add(minMaxAvg);
				} else {
					minMaxAvg.put("instance",monitorName);
					if( intfMap.get(interfaceDisplayName) == null ){
						intfMap.put(interfaceDisplayName,new ArrayList());
					}
					ArrayList intfArrayList = (ArrayList)intfMap.get(interfaceDisplayName);
					int numberingId = 0;
					while( intfArrayList.size() == monitorCount ){
						numberingId++;
						String modifiedIntfDisplayName = interfaceDisplayName +"_"+ numberingId;
						if(intfMap.get(modifiedIntfDisplayName) == null){
							intfMap.put(modifiedIntfDisplayName, new ArrayList());
						}
						intfArrayList = (ArrayList)intfMap.get(modifiedIntfDisplayName);
					}
					intfArrayList.add(minMaxAvg);
				}
			}

        }
        }
        catch(Exception e)
        {
            DefaultLogger.INTF_DEBUG.printErr(Level.INFO, "Exception", e);
        } finally{
        	try{
        		if ( rs != null ){
	        		rs.close();
	        	}
        		if ( rSet != null ){
	        		rSet.close();
	        	}
	        	if( ps != null ){
	        		ps.close();
	        	}
	        	if( pStmt != null ){
	        		pStmt.close();
	        	}
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        }
      }
		return intfMap;
	}

	/**
	 * Splits the comma-separated monitor list and forwards the custom report settings; repParams
	 * feeds the availability query.
	 */
	public Map getintfTableData(CustomReportParams cusParams, ReportParams repParams) 
	{
		List monitorsList = null;
		String mlist = cusParams.monitorList;
		if(mlist != null){
			monitorsList = new ArrayList<String>(Arrays.asList(mlist.split(",")));
		}
		return getintfTableData( cusParams.devicelist , cusParams.timePeriod, cusParams.startTime, cusParams.startHour, cusParams.endTime, cusParams.endHour, monitorsList,cusParams.tabletypetoView, repParams);
	}

	/**
	 * Builds in, out and total traffic charts for each interface in the report. Values are bits
	 * per second computed from octets: 1250 octets over a DELTATIME of 1000 give 1250*8*1000/1000
	 * = 10000. Each series also gets min, max and 95th percentile figures and a flat
	 * 95th-percentile line. exportPdf true writes a PDF to the response, false returns the details
	 * alone, and any other value returns the chart data with report metadata.
	 */
	public Map getAllTrafficData(HttpServletResponse response,
			CustomReportParams cusParams, String exportPdf) {
		try {
			APIDBUtil dbUtil = new APIDBUtil();
			String intfList = cusParams.devicelist;
			List<String> interfaceList = Arrays.asList(intfList.split(","));
			String period = cusParams.timePeriod;
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm");
			Date startDate = null;
			Date endDate = null;

			HashMap intfMap = new HashMap();
			List<Properties> graphProperty = null;
			List<Long> intfMoid = new ArrayList<>();
			List<Map> interfacesTraffic = new ArrayList<>();

			if ("custom".equalsIgnoreCase(period)) {
				String startDateTemp = cusParams.startTime;
				String endDateTemp = cusParams.endTime;
				// Hours are appended as hour:00 to match the yyyy-MM-dd HH:mm pattern.
				startDateTemp = startDateTemp + " " + cusParams.startHour
						+ ":00";
				endDateTemp = endDateTemp + " " + cusParams.endHour + ":00";
				startDate = formatter.parse(startDateTemp);
				endDate = formatter.parse(endDateTemp);
			}

			Properties timeProps = APIUtil.getInstance().getTimeForGraph(
					period, startDate, endDate);

			for (Object intfName : interfaceList) {
				TopoAPI tApi = (TopoAPI) OpManagerServerUtil.getAPI("TopoAPI");
				ManagedObject intfObj = tApi.getByName((String) intfName);
				// Names not found in the topology are skipped and produce no chart.
				if (intfObj == null) {
					continue;
				}

				Properties interfaceProps = ScheduleReportUtil.getInstance()
						.getInterfaceProps((String) intfName);

				interfaceProps.setProperty("interfaceName", (String) intfName);
				// Interface properties are indexed by MOID, the key each graph result carries as
				// moid.
				Long intfId = new Long(interfaceProps.getProperty("moID"));
				intfMoid.add(intfId);
				intfMap.put(intfId, interfaceProps);
				
			}

			String[] titles = new String[] { "InTraffic", "OutTraffic",
					"Total" };

			long startTime = Long.parseLong(timeProps.getProperty("startTime"));
			long endTime = Long.parseLong(timeProps.getProperty("endTime"));

			graphProperty = IntfTemplatesDBUtil
					.getInstance()
					.getTrafficGraphProperties(
							intfMoid,
							null,
							null,
							"round((INOCTETS*8*1000.0)/DELTATIME,2),round((OUTOCTETS*8*1000.0)/DELTATIME,2),round(((INOCTETS+OUTOCTETS)*8*1000.0)/DELTATIME,2)",
							titles, Long.parseLong(timeProps
									.getProperty("startTime")), Long
									.parseLong(timeProps.getProperty("endTime")),
							false, false,true);

			for (Properties graphData : graphProperty) {
				Long[] collectionTime = (Long[]) graphData
						.remove("CollectionTime");
				String unit = (String) graphData.remove("unit");
				List chartList = new ArrayList();
				List chartListPercentile = new ArrayList();
				ArrayList<Properties> consolidatedProps = new ArrayList<Properties>();
				ArrayList<String> seriesNames = new ArrayList<String>();
				ArrayList<String> seriesNamesPercentile = new ArrayList<String>();
				ArrayList<String> colourCodeList = new ArrayList<String>();

				for (String seriesName : titles) {
					if (seriesName.equalsIgnoreCase("moid")) {
						continue;
					}
					seriesNames.add(seriesName);
					seriesNamesPercentile.add(seriesName + "-95th");
					Double[] valArr = (Double[]) graphData.get(seriesName);
					List<Double> dataList = Arrays.asList(valArr);
					int valArrSize = valArr.length;
					Map seriesMap = new HashMap();
					List seriesData = new ArrayList();
					for (int i = 0; i < valArrSize; i++) {

						// Each point holds the time, the value scaled to the chart unit, a
						// readable speed string and a localized time label.
						Object[] xy = new Object[4];
						xy[0] = collectionTime[i];
						xy[1] = APIUtil.getInstance().getFormattedIfSpeed(unit,
								valArr[i]);
						xy[2] = OpManagerUtil.getInstance()
								.getFormattedIfSpeed(valArr[i].doubleValue());
						long timeinMS = Long.parseLong(String.valueOf(
								collectionTime[i]).trim());
						xy[3] = new PDFUtil().I18nDataAndTime(ReportUtil
								.getInstance().formatDefaultTime(timeinMS));
						
						seriesData.add(xy);
					}
					IntfDataTableHandler.getInstance()
							.selectLastingTableForReports(startTime, endTime,
									false, false,true);

					dbUtil.getInterfaceSpeed((Long) graphData.get("moid"));

					Properties consolidatedValues = null;
					Map allTrafficReport = new HashMap();
					allTrafficReport.put("reportName", "AllTraffic");
					consolidatedValues = dbUtil.getMinMaxAvgValues(seriesName,
							valArr, "interface", dbUtil
									.getInterfaceSpeed((Long) graphData
											.get("moid")), allTrafficReport);
					try {

						// min and max are removed and used to find their collection times through
						// indexOf, which returns the first position. If the parsed text does not
						// equal a stored value exactly, indexOf gives -1, the array access throws,
						// and the catch logs it, leaving the collection times unset.
						String min = (String) consolidatedValues.remove("min");
						String max = (String) consolidatedValues.remove("max");
						if (min != null && max != null) {
							consolidatedValues.setProperty("minCollectionTime",
									String
											.valueOf(collectionTime[dataList
													.indexOf(Double
															.parseDouble(min))]));
							consolidatedValues.setProperty("maxCollectionTime",
									String
											.valueOf(collectionTime[dataList
													.indexOf(Double
															.parseDouble(max))]));
						}
					} catch (Exception e) {
						DefaultLogger.INTF_DEBUG
								.printErr(
										Level.INFO,
										"Exception occured when setting min-max values",
										e);
					}

					consolidatedValues.setProperty("seriesName", seriesName);
					consolidatedValues.setProperty("legendType",
							"intfGraph");
					consolidatedProps.add(consolidatedValues);
					seriesMap.put("seriesname", seriesName);
					seriesMap
							.put("xyTitles", Arrays.asList(new String[] {
									NmsUtil.GetString("webclient.devices.intftypes.time"),
									NmsUtil.GetString("webclient.devices.intfgraph.traffic") }));
					seriesMap.put("data", seriesData);
					chartList.add(seriesMap);
					if (!seriesData.isEmpty()) {
						Map series95 = new HashMap();
						List percentileSeries = new ArrayList();
						// The 95th percentile becomes a two-point series from the first to the
						// last sample time, drawn as a flat line.
						double percentileVal = Double
								.parseDouble(consolidatedValues
										.getProperty("95thpercRawVal"));
						double formattedValue = APIUtil.getInstance()
								.getFormattedIfSpeed(unit, percentileVal);
						String valueWithUnit = OpManagerUtil.getInstance()
								.getFormattedIfSpeed(percentileVal);
						consolidatedValues.setProperty("95thpercVal",
								formattedValue + "");
						percentileSeries.add(new Object[] {
								collectionTime[0], formattedValue,
								valueWithUnit });
						percentileSeries.add(new Object[] {
								collectionTime[valArrSize - 1], formattedValue,
								valueWithUnit });
						series95.put("seriesname", seriesName + "-95th");
						series95
								.put("xyTitles",
										Arrays.asList(new String[] {
												NmsUtil.GetString("webclient.devices.intftypes.time"),
												NmsUtil.GetString("webclient.devices.intfgraph.traffic") }));
						series95.put("data", percentileSeries);
						chartListPercentile.add(series95);
					}
				}
				chartList.addAll(chartListPercentile);
				seriesNames.addAll(seriesNamesPercentile);
				LinkedHashMap toRet = new LinkedHashMap();
				Map displayTable = new HashMap();
				
				Properties intfProps = (Properties) intfMap.get(graphData
						.get("moid"));
				displayTable.put(NmsUtil.GetString("webclient.devices.details.parentname"), intfProps
						.getProperty("name"));
				displayTable.put(NmsUtil.GetString("webclient.devices.details.ifname"), intfProps
						.getProperty("IfName"));
				displayTable.put(NmsUtil.GetString("webclient.devices.details.circuitid"), intfProps
						.getProperty("CircuitID"));
				displayTable.put(NmsUtil.GetString("webclient.map.actions.ifindex"), intfProps
						.getProperty("IfIndex"));
				displayTable.put(NmsUtil.GetString("webclient.map.actions.ifdescr"), intfProps
						.getProperty("IfDesc"));
				displayTable.put(NmsUtil.GetString("webclient.devices.details.ifalias"), intfProps
						.getProperty("IfAlias"));
				toRet.put("interfaceDetails", displayTable);
				toRet.put("consolidatedValues", consolidatedProps);
				toRet.put("suffix", unit);
				toRet.put("repType", 9);
				toRet.put("seriesNames", seriesNames);

				if ("true".equals(exportPdf)) {
					toRet.put("xyTitles", Arrays.asList(new String[] {
							NmsUtil.GetString("webclient.devices.intftypes.time"),
							NmsUtil.GetString("webclient.devices.intfgraph.traffic") }));
					toRet.put("graphData", chartList);
					toRet.put("policyName", "AllTrafficPolicy");
					toRet.put("InterfaceDisplayName", intfProps.getProperty("intfDisplayName")
							+ "("
							+ displayTable.get(NmsUtil.GetString("webclient.devices.details.parentname"))
							+ ")");
					interfacesTraffic.add(toRet);

				} else if ("false".equals(exportPdf)) {

					toRet.put("xyTitles", Arrays.asList(new String[] {
							NmsUtil.GetString("webclient.devices.intftypes.time"),
							NmsUtil.GetString("webclient.devices.intfgraph.traffic") }));
					toRet.put("graphData", chartList);
					toRet.put("policyName", "AllTrafficPolicy");
					toRet.put("InterfaceDisplayName", intfProps.getProperty("intfDisplayName")
							+ "("
							+ displayTable.get(NmsUtil.GetString("webclient.devices.details.parentname"))
							+ ")");

					interfacesTraffic.add(toRet);
				} else {
					// Without an export flag the chart goes under bwChartData along with the
					// interface's own properties.
					toRet.put("bwChartData", chartList);
					toRet.put("InterfaceName", intfProps.getProperty("interfaceName"));
					toRet.put("deviceName", intfProps.getProperty("interfaceName"));
					toRet.put("InterfaceDisplayName", intfProps.getProperty("intfDisplayName")
							+ "("
							+ displayTable.get(NmsUtil.GetString("webclient.devices.details.parentname"))
							+ ")");
					toRet.put("name", intfProps.getProperty("name"));
					toRet.put("CircuitID", intfProps.getProperty("CircuitID"));
					toRet.put("InSpeed", intfProps
							.getProperty("InSpeed"));
					toRet.put("OutSpeed", intfProps
							.getProperty("OutSpeed"));
					toRet.put("IfName", intfProps.getProperty("IfName"));
					toRet.put("IfIndex", intfProps.getProperty("IfIndex"));
					toRet.put("IfDesc", intfProps.getProperty("IfDesc"));
					toRet.put("IfAlias", intfProps.getProperty("IfAlias"));
					interfacesTraffic.add(toRet);
				}
			}

			// After the PDF is written, the method still goes on to build and return the metadata
			// map.
			if ("true".equals(exportPdf)) {
				String periodLabel = null;
				if ("custom".equalsIgnoreCase(period)) {
					periodLabel = cusParams.startTime + " :"
							+ cusParams.startHour + " - " + cusParams.endTime
							+ " :" + cusParams.endHour;
					new DeviceV2ApiHandler().exportIntfTrafficPdf(
							interfacesTraffic, response, period, periodLabel,
							"Alltraffic");
				} else {
					periodLabel = period;
					new DeviceV2ApiHandler().exportIntfTrafficPdf(
							interfacesTraffic, response, period, periodLabel,
							"Alltraffic");
				}
			} else if ("false".equals(exportPdf)) {
				Map intf = new HashMap();
				intf.put("AllTrafficDetails", interfacesTraffic);
				return intf;

			}
			Map returnObj = new HashMap();
			returnObj
					.put("devicesList", Arrays.asList(cusParams.devicelist.split(",")));
			returnObj
					.put("monitorsList", Arrays.asList(cusParams.monitorList.split(",")));
			returnObj.put("tableType", cusParams.tableType);
			returnObj.put("view", cusParams.view);
			returnObj.put("ReportName", cusParams.reportName);
			returnObj.put("timekey", NmsUtil.GetString(cusParams.timePeriod));
			returnObj.put("typeName", "customInterface");
			returnObj.put("graphType", cusParams.graphType);

			if ("custom".equals(cusParams.timePeriod)
					&& cusParams.startTime != null && cusParams.endTime != null) {
				// A custom start written a-b-c becomes c/b/a plus the hour, so yyyy-MM-dd text
				// becomes dd/MM/yyyy hour:00.
				String[] startTimeArray = cusParams.startTime.split("-");
				String startTimeTemp = startTimeArray[2] + "/"
						+ startTimeArray[1] + "/" + startTimeArray[0] + " "
						+ cusParams.startHour + ":00";
				String[] endTimeArray = cusParams.endTime.split("-");
				String endTimeTemp = endTimeArray[2] + "/" + endTimeArray[1]
						+ "/" + endTimeArray[0] + " " + cusParams.endHour
						+ ":00";
				returnObj.put("TimePeriod", "[" + startTimeTemp + " - "
						+ endTimeTemp + "]");
			} else if (com.adventnet.me.opmanager.server.reports.CustomReportUtil.TIMEPERIOD_NAMES.get(
					cusParams.timePeriod).equals("Last 12 hours")) {
				// Periods are matched through TIMEPERIOD_NAMES. A period absent from it makes get
				// return null, the equals call throws, and the outer catch returns an empty map.
				returnObj.put("TimePeriod", NmsUtil.GetString("webclient.reports.timeframe.last12hrs"));
			} else if (com.adventnet.me.opmanager.server.reports.CustomReportUtil.TIMEPERIOD_NAMES.get(
					cusParams.timePeriod).equals("Last month")) {
				returnObj.put("TimePeriod", NmsUtil.GetString("webclient.reports.timeframe.lastmonth"));
			} else if (com.adventnet.me.opmanager.server.reports.CustomReportUtil.TIMEPERIOD_NAMES.get(
					cusParams.timePeriod).equals("Last 24 hours")) {
				returnObj.put("TimePeriod", NmsUtil.GetString("webclient.reports.timeframe.last24hrs"));
			} else if (com.adventnet.me.opmanager.server.reports.CustomReportUtil.TIMEPERIOD_NAMES.get(
					cusParams.timePeriod).equals("Today")) {
				returnObj.put("TimePeriod", NmsUtil.GetString("webclient.devices.graph.Today"));
			} else if (com.adventnet.me.opmanager.server.reports.CustomReportUtil.TIMEPERIOD_NAMES.get(
					cusParams.timePeriod).equals("Yesterday")) {
				returnObj.put("TimePeriod", NmsUtil.GetString("webclient.reports.timeframe.yesterday"));
			} else if (com.adventnet.me.opmanager.server.reports.CustomReportUtil.TIMEPERIOD_NAMES.get(
					cusParams.timePeriod).equals("This Week")) {
				returnObj.put("TimePeriod", NmsUtil.GetString("webclient.reports.topN.thisweek"));
			} else if (com.adventnet.me.opmanager.server.reports.CustomReportUtil.TIMEPERIOD_NAMES.get(
					cusParams.timePeriod).equals("Last week")) {
				returnObj.put("TimePeriod", NmsUtil.GetString("webclient.reports.timeframe.lastweek"));
			} else if (com.adventnet.me.opmanager.server.reports.CustomReportUtil.TIMEPERIOD_NAMES.get(
					cusParams.timePeriod).equals("This month")) {
				returnObj.put("TimePeriod", NmsUtil.GetString("webclient.reports.timeframe.thismonth"));
			} else if (com.adventnet.me.opmanager.server.reports.CustomReportUtil.TIMEPERIOD_NAMES.get(
					cusParams.timePeriod).equals("Last 7 days")) {
				returnObj.put("TimePeriod", NmsUtil.GetString("webclient.reports.timeframe.last7days"));
			} else if (com.adventnet.me.opmanager.server.reports.CustomReportUtil.TIMEPERIOD_NAMES.get(
					cusParams.timePeriod).equals("Last 30 days")) {
				returnObj.put("TimePeriod", NmsUtil.GetString("webclient.reports.timeframe.last30days"));
			}

			returnObj.put("GraphDetails", interfacesTraffic);
			return returnObj;
		} catch (Exception e) {
			e.printStackTrace();
			return new HashMap();
		}
	}

	
	
	/**
	 * Same as the two-argument form, but with no ReportParams.
	 */
	public Map getintfTableData(CustomReportParams cusParams) {
		List monitorsList = null;
		String monList = cusParams.monitorList;
		if (monList != null) {
			monitorsList = new ArrayList<String>(Arrays.asList(monList
					.split(",")));
		}

		return getintfTableData(cusParams.devicelist, cusParams.timePeriod,
				cusParams.startTime, cusParams.startHour, cusParams.endTime,
				cusParams.endHour, monitorsList, cusParams.tabletypetoView);
	}
	
	/**
	 * Builds params first so the availability query can read this.params.
	 */
	public Map getintfTableData(HttpServletRequest request,
			List monitorsList, String viewType) {
		buildReportParams(request);
		return getintfTableData(request.getParameter("deviceList"), request
				.getParameter("timePeriod"), request.getParameter("startDate"),
				request.getParameter("startHour"), request
						.getParameter("endDate"), request
						.getParameter("endHour"), monitorsList, viewType);
	}
	


	
	/**
	 * Passes a fresh list as suffix, so the unit picked in getintfData is not returned to this
	 * caller.
	 */
	public Map getintfData(CustomReportParams cusParams) {
		List monitorsList = null;
		String monList = cusParams.monitorList;
		if (monList != null) {
			monitorsList = new ArrayList<String>(Arrays.asList(monList
					.split(",")));
		}
		return getintfData(cusParams.timePeriod, cusParams.startTime,
				cusParams.startHour, cusParams.endTime, cusParams.endHour,
				cusParams.devicelist, monitorsList, new ArrayList());
	}
	
	
	/**
	 * Replaces params when one is given, then forwards its time fields as decimal text.
	 */
	public Map getintfData(ReportParams paramsNew, String selectedInterfaces,
			List monitorsList, List suffix) {
		if (paramsNew != null) {
			this.params = paramsNew;
		}

		return getintfData(params.time.timePeriod, params.time.startTime + "",
				params.time.startHour + "", params.time.endTime + "",
				params.time.endHour + "", selectedInterfaces, monitorsList,
				suffix);
	}

	public Map getintfData(HttpServletRequest request, List monitorsList) {
		return getintfData(request.getParameter("timePeriod"), request
				.getParameter("startDate"), request.getParameter("startHour"),
				request.getParameter("endDate"), request
						.getParameter("endHour"), request
						.getParameter("deviceList"), monitorsList,
				new ArrayList());
	}

    /**
     * Returns monitor name to a list of series, one per interface display name, with points of
     * time, value and parent node. Every value is then rescaled to one unit per monitor, chosen
     * from that monitor's largest value. The unit of the last monitor iterated is also added to
     * suffix.
     */
    public Map getintfData(String period, String startDate, String startHour, String endDate, String endHour, String selectedInterfaces, List monitorsList, List suffix) {

        PreparedStatement pStmt = null;
        ResultSet rs = null;
        HashMap<String, ArrayList> toreturnobj = new HashMap<String, ArrayList>();
        try{

            Map toRet = new HashMap();

            String temp ="";
            String[] selectedInterfacesList = null;

            // temp is a quoted list used only in the debug log line.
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
            // InterfacesAvailability is removed from the caller's list, so the list changes for
            // the caller too.
            if (monitorsList.contains("InterfacesAvailability")) {
                monitorsList.remove("InterfacesAvailability");
            }

            String query = getInterfaceQuery(period, startDate, startHour, endDate, endHour, selectedInterfacesList, monitorsList, toreturnobj, tableNamesList);

            // EMPTY is the marker getInterfaceQuery returns when no tables cover the range; a new
            // empty map is returned.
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
            DecimalFormat dft = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.ENGLISH));
            while(rs.next()) {

                // Rows arrive ordered by display name and time, so a change of name starts a new
                // series in every monitor's list.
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
                // Every monitor is handled for every row, since each row carries one column per
                // monitor.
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
                            // #.## with English symbols rounds to two places with a dot as
                            // separator, for example 12.346 gives 12.35, which is then parsed back
                            // to a Double.
                            tempdataList.add(new Double( dft.format(rs.getDouble(SUBQUERY_MAP.get(key)) ) ) );// Monitor's data
                        }
                        tempdataList.add(rs.getString("PARENTNODE")); //Parent Node
                        seriesdatalist.add(tempdataList);
                        seriesMap.put("data", seriesdatalist);

                        seriesMap.put("parentDevice", rs.getString("PARENTNODE"));
                        templist.add(seriesMap);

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
                        // Unrounded values, collected only to find the largest one per monitor.
                        values.add(rs.getLong(SUBQUERY_MAP.get(key)));
                    }
                }

            }

            Map<String, String> unitMap = new HashMap<String, String>();
            String unit = null;
            for (String key : valuesToSort.keySet()) {
                List<Long> values = valuesToSort.get(key);
                // Sorting puts the largest value last, and that value picks the unit.
                Collections.sort(values);
                Long max = values.get(values.size() - 1);
                unit = APIUtil.getInstance().getIfSpeedUnit(max);
                unitMap.put(key, unit);
            }
            // suffix gets one unit: that of the key seen last in HashMap order, or null when no
            // rows came back.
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
                        double valueToScale = (Double) tempdataList.get(1);
                        // Each value is scaled in place to its monitor's unit.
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
        return toreturnobj;
    }

    /**
     * This Method builds the query for fetching the interface monitor details
     * @return Query
     */
    public static String getInterfaceQuery(String period, String startDate, String startHour, String endDate, String endHour, String[] interfaceList, List monitorsList, HashMap<String, ArrayList> toreturnobj,List tableNamesList) {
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
        long sTime = Long.valueOf(p.getProperty("startTime"));
        long eTime = Long.valueOf(p.getProperty("endTime"));

        boolean isReportView = true;
        // Null, empty, Today and twelvehours use the five-argument table lookup; other periods use
        // the report form.
        if(period == null || period.equals("") || period.equals("Today") || period.equals("twelvehours")){
            isReportView = false;
        }

        if(isReportView){
            tableMap=IntfDataTableHandler.getInstance().selectLastingTableForReports(sTime,eTime,false,isReportView);
        }else{
            tableMap=IntfDataTableHandler.getInstance().selectLastingTableForReports(sTime,eTime,false,isReportView, true);
        }
        // EMPTY signals that there are no tables, and getintfData checks for it.
        if(tableMap!=null && tableMap.isEmpty()){
            return "EMPTY";
        }
        // tableNamesList is filled for the caller, which binds the interface names once per table.
        tableNamesList.addAll(IntfDataTableHandler.getInstance().getTableList(tableMap, false));

        String prefix ="";
        StringBuilder finalcol = new StringBuilder();
        StringBuilder subqueryCol = new StringBuilder();
        // Each monitor gets an empty list in toreturnobj for getintfData to fill. The inner select
        // takes each monitor's MONITOR_MAP expression and the outer select its SUBQUERY_MAP alias,
        // in the same order.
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

        // Time bucketing depends on the database: MSSQL keeps the raw time, MySQL formats it to an
        // hour string, and PostgreSQL truncates it to the minute. The same expression is repeated
        // in the GROUP BY.
        queryBuf.append("SELECT ");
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
        // The interface placeholders follow, one per name, inside the join condition.
        queryBuf.append(" as dataCollectionTime,ManagedObject.DISPLAYNAME,PARENTNODE,").append(subqueryCol).append(" FROM SnmpInterface inner join IPAddress on SnmpInterface.NAME=IPAddress.NAME inner join ManagedObject on SnmpInterface.Name=ManagedObject.Name AND SNMPInterface.NAME IN (");

        for (int i=0;i<interfaceList.length;i++) {
            if(i<interfaceList.length-1){
                queryBuf.append("?,");
            }else{
                queryBuf.append("?");
            }
        }

        // The time range is inclusive at both ends, and the times are written as quoted text.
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
        // The first table is taken without a check, so the list is expected to be non-empty. Each
        // branch is wrapped in parentheses.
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

    /**
     * Writes the report to an .xlsx file under the temp folder, streams it to the response and
     * returns the path, also on failure. Spaces become underscores and slashes are removed, so Top
     * CPU / Memory becomes Top_CPU__Memory, followed by a date string.
     */
    public String generateXLS(String reportName,Map reportData ,HttpServletRequest request, HttpServletResponse response, boolean isInterface, Map timePeriodFilterProperties, Map servletRequestProperties) {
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

    /**
     * Reads the whole file into memory and sends it as an attachment. A file over
     * Integer.MAX_VALUE bytes, or one that is not fully read, is logged and nothing is sent.
     */
    private void saveFile(String fileName, String fName, HttpServletRequest request, HttpServletResponse response, String fileType) {
        try {
            File file = new File(fileName);
            InputStream is = new FileInputStream(file);
            long length = file.length();
            if (length > Integer.MAX_VALUE) {
                // File is too large
                OpManagerLogger.printLog(1, "File is too large to process");
            } else {
                byte[] bytes = new byte[(int) length];
                int offset = 0;
                int numRead = 0;
                // read may return fewer bytes than requested, so the loop keeps reading until the
                // buffer is full or the stream ends.
                while (offset < bytes.length
                    && (numRead = is.read(bytes, offset, bytes.length
                    - offset)) >= 0) {
                    offset += numRead;
                }
                if (offset < bytes.length) {
                    // Could not completely read file
                    OpManagerLogger.printLog(1, "File is too large to process");
                } else {
                    is.close();

                    response.setContentType(fileType);
                    response.setContentLength(bytes.length);
                    String userAgent = request.getHeader("USER-AGENT");
                    // Firefox user agents get the filename* form and others get filename. Both are
                    // URL-encoded, so spaces appear as +.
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
