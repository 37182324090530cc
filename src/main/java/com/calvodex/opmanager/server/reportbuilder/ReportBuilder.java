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
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ReportBuilder {

    int unionQueryCount = 0;

    public static final HashMap<String, String> SUBQUERY_MAP = new HashMap<String, String>();

    OpManagerUtil opmUtil = OpManagerUtil.getInstance();
    boolean needSpeedColumn = false;
    public static final HashMap<String, String> YAXIS_SCALE = new HashMap<String, String>();
    public static final HashMap<String, String> REPORT_NAME = new HashMap<String, String>();
    public static final String SINGLE_QUOTE = "'";
    public static final String COMMA = ",";
    public static final String EXCLUDE_PD_NAMES = " AND pd.NAME NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM')";
    private static final String DB_TYPE = PureServerUtils.getDatabaseName();
    public static final String AVERAGE = "Average";

    static {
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
     * Rebuilds params from scratch on each call, so one instance holds the state of only the
     * latest request and is not safe to share across concurrent requests.
     */
    public void buildReportParams(HttpServletRequest request) {

        params = new ReportParams();

        params.parameterMap = new HashMap<>();
        // The raw parameter map holds String[] values; the three keys below are overwritten with
        // single strings so callers can compare them directly.
        params.parameterMap.putAll(request.getParameterMap());

        params.parameterMap.put("view", request.getParameter("view"));
        params.parameterMap.put("tableView", request.getParameter("tableView"));
        params.parameterMap.put("combinedTable", request.getParameter("combinedTable"));

        String graphReportType = request.getParameter("graphReportType");
        if (graphReportType != null) {
            params.addnlParams = new HashMap<>();
            params.addnlParams.put("graphReportType", graphReportType);
        }

        params.initializeRange();

        // Absent parameters keep the defaults set by initializeRange; a non-numeric value throws
        // NumberFormatException, which getData and getDataFromDB catch and turn into an empty map.
        params.range.type = request.getParameter("rangeType") == null ? params.range.type : Integer.parseInt(request.getParameter("rangeType"));
        params.range.showOnly = request.getParameter("showOnly") == null ? params.range.showOnly : Integer.parseInt(request.getParameter("showOnly"));

        String timePeriod = request.getParameter("timePeriod");
        params.initializeTimeObject();

        // Custom periods are built from the date and hour request parameters; any other value,
        // including null, is resolved by ReportUtil.getDates into "StartTime" and "EndTime"
        // millisecond strings.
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
        // An empty window or "0-24" means the whole day, so timeWindow stays false and no hour
        // filter is applied.
        if(timeWindow != null && !timeWindow.equals("") && !timeWindow.equals("0-24")) {
            try {
                // This parse only tests whether the window is already numeric, like "8-17"; its
                // result is discarded.
                Integer.parseInt(timeWindow.substring(0,timeWindow.indexOf("-")));
            } catch(Exception ex) {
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
                // With no matching label, timeWin stays null and the parse below throws
                // NullPointerException.
                timeWindow = timeWin;
            }
            params.time.timeWindow = true;
            // The window is split at the first '-', so "8-17" gives startHour 8 and endHour 17.
            params.time.startHour =Integer.parseInt(timeWindow.substring(0,timeWindow.indexOf("-")));
            params.time.endHour =Integer.parseInt(timeWindow.substring(timeWindow.indexOf("-")+1));
        }
    }

    protected ReportParams getParams(){
        return this.params;
    }

    public ReportParams params;

    /**
     * Dispatches on view and range: the table view picks combined or top tables, and a chart with
     * range type 0 returns every device's series, while other range types return top-N data. Any
     * exception yields an empty map.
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

    private Map getReportData(List<String> devicesList,List<String> monitorsList)  {
        ResultSet rs = null;
        PreparedStatement ps = null;
        Map toReturn = new HashMap();
        TreeSet<Long> keySet = new TreeSet<Long>();
        Map<String,TreeSet<Long>> policyNameKeySetMap = new HashMap();
        try
        {
            // getQuery is expected to set unionQueryCount; the query repeats the device and
            // monitor placeholders once per union branch, so the binding loop below must walk them
            // in the same order.
            String GetReportData = getQuery(devicesList,monitorsList);
            ps = ConnectionPool.getInstance().getPreparedStatement(GetReportData);
            // Bind indexes are 1-based and shared across all union branches. For 2 devices, 3
            // monitors and 2 unions, that makes 10 parameters.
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
                // Series key is the localized name, the protocol in parentheses and the localized
                // y-axis text, e.g. "CPU (SNMP) - %". Each key gets its own timestamp set.
                if((policyNameMap = (Map) toReturn.get(policyName= NmsUtil.GetString(rs.getString(1)) + " " + '(' + rs.getString("PROTOCOL") + ')' +" - " + NmsUtil.GetString(rs.getString("YAXISTEXT"))))==null)
                {
                    toReturn.put(policyName, policyNameMap = new HashMap() );
                    policyNameKeySetMap.put(policyName, keySet = new TreeSet<Long>());
                }
                String deviceName;
                Map devicePollValMap;
                if((devicePollValMap = (Map) policyNameMap.get(deviceName= rs.getString(2)))== null)
                {
                    policyNameMap.put(deviceName,devicePollValMap= new HashMap());
                }
                // Timestamps are converted from milliseconds to seconds. A repeated timestamp for
                // the same device replaces the earlier point.
                Long xVal = rs.getLong(4)/(1000);
                Properties valProp ;
                devicePollValMap.put(xVal, valProp = new Properties());
                valProp.put("x", xVal);
                valProp.put("y", rs.getLong(5));
                // Every timestamp seen for a policy goes into that policy's shared set, so all its
                // devices can later be aligned to one x axis.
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
                    // A device with no sample at the earliest timestamps is filled with 0 until
                    // its first real value. After that, gaps repeat the last value, so a set
                    // {10,20,30} with data only at 20 (y=5) yields 0,5,5.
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
                    // Replaces the timestamp map with an ordered list while iterating; this only
                    // changes the value of an existing key, so the entry set is not structurally
                    // modified.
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

    public Map getDataFromDB(List<String> devicesList,List<String> monitorList,HttpServletRequest request) {
        try {
            List availabilityList = new ArrayList();
            // Copies monitorList so the caller's list is not altered while the availability
            // pseudo-monitors are split out.
            List<String> monitorsList = new ArrayList<String>(monitorList);
            // These four names are not polled monitors; they are removed from the query list and
            // fetched by the dedicated availability, packet-loss and response-time paths.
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

                    // Process-monitor data is merged into the same result map after the database
                    // series.
                    ProcessMonitorUtil.getInstance().getDataForMonitors(monitorsList,devicesList,resultMap,params.time.startTime,params.time.endTime,params.time.timeWindow);

                    Object[] objNames = devicesList.toArray();
                    String[] list = Arrays.copyOf(objNames, objNames.length, String[].class);

                    if(availabilityList.contains("DevicesAvailability") || availabilityList.contains("InterfacesAvailability")){
                        getAvailabilityReportData(list,resultMap,params,availabilityList);
                    }

                    if(availabilityList.contains("Packet_Loss") || availabilityList.contains("ResponseTime")){
                        // Builds a quoted SQL IN-list fragment: "Device" stands for response time
                        // and "Packet_Loss" for packet loss.
                        String instance = availabilityList.contains("Packet_Loss") && availabilityList.contains("ResponseTime") ? "'Device','Packet_Loss'" : availabilityList.contains("Packet_Loss") ? "'Packet_Loss'" : "'Device'";
                        getPacketLossAndResponseTimeData( list,resultMap,params,instance);
                    }
                    return resultMap;
                } else {
                    // In the top-N branch, the availability entries separated above are not
                    // included.
                    return getTopReportData(devicesList,monitorsList);
                }
            }

        } catch (Exception x) {
            x.printStackTrace();
        }

        return Collections.EMPTY_MAP;
    }

    /**
     * Passes null as the third argument of the three-argument overload.
     */
    public Map getReportDataInArray(List<String> devicesList, List<String> monitorsList) {
        return getReportDataInArray(devicesList, monitorsList, null);
    }
}
