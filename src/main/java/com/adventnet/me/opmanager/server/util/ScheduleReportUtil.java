/*
 * Builds the files behind scheduled reports, and supplies the option lists and lookups that the
 * schedule screens use. Each generate entry point takes a schedule ID and reads that schedule's
 * monitored object, time period, name and format from the schedule tables through executeQuery.
 * executeQuery returns only the first row, as Properties keyed by column names the caller chooses.
 * The entry point then gathers chart or table data from the chart, interface and data-collection
 * helpers and writes it as an XLS (through generateAndSendXLS) or a PDF into a folder made by
 * createReportDir. It hands the file and its size to ScheduleReports.sendType. Interface lookups
 * go through getInterfaceProps, which flattens an interface object into string properties that the
 * report builders and request attributes reuse, and many methods print exceptions and carry on
 * instead of throwing.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.ScheduleReports.ScheduleReports;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.commlayer.RequestDispatcher;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfAtAGlanceReports;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfGraphsAndCharts;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.me.opmanager.server.report.AtAGlanceReportImpl;
import com.adventnet.me.opmanager.server.report.ReportConstants;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.CustomReportParams;
import com.adventnet.me.opmanager.server.reports.CustomReportUtil;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Instances can be built with new, as generateIntfReport does, or shared through getInstance. Each
 * instance owns its own pdfUtil and schedRep.
 */
public class ScheduleReportUtil {

    /**
     * Used by generateIntfReport and generateCustomReportPDF. generateProcessMonGraph and
     * generateGraphPDF make a local PDFUtil that shadows this field.
     */
    PDFUtil pdfUtil = new PDFUtil();
    /**
     * Supplies the formatted date used in folder and file names, and delivers each finished file
     * through sendType.
     */
    ScheduleReports schedRep = new ScheduleReports();

    /**
     * Holds the shared instance, created on the first getInstance call and kept for the life of
     * the class.
     */
    private static ScheduleReportUtil intfUtil = null;

    /**
     * Creates the shared instance lazily on first use and returns that same object on every later
     * call.
     */
    public static ScheduleReportUtil getInstance() {
        if (intfUtil == null) {
            intfUtil = new ScheduleReportUtil();
        }
        return intfUtil;
    }

    /**
     * Prepares an interface's at-a-glance charts for a page or export. It classifies the interface
     * as WAN or LAN and reads the window from timeProps (startTime, endTime and title in
     * milliseconds). When request is non-null, it copies the interface details into request
     * attributes. If no stored samples exist, it returns Properties holding only the display name,
     * title and category. Otherwise it returns the chart image properties plus a Details map of
     * localized label to value.
     */
    public Properties getAtAGlanceImagesInProperties(String intfName, Properties timeProps, HttpServletRequest request) {
        Properties props = getInterfaceProps(intfName);
        String startTime = null;
        String endTime = null;
        String title = null;
        // The type property comes from getInterfaceProps. A non-SNMP object carries type "1",
        // which isWANType then judges.
        String interfaceCat = IntfTemplatesDBUtil.getInstance().isWANType(new Long(props.getProperty("type"))) ? "WAN" : "LAN";
        String intfDisplayName = props.getProperty("intfDisplayName");
        long startMillis = 0;
        long endMillis = 0;
        // Both bounds must parse as long milliseconds. If parsing fails, the error is printed and
        // any bound not yet parsed stays 0, so the fetch below still runs with that zero.
        try {
            startTime = timeProps.getProperty("startTime");
            endTime = timeProps.getProperty("endTime");
            title = timeProps.getProperty("title");
            startMillis = Long.parseLong(startTime);
            endMillis = Long.parseLong(endTime);
        } catch (Exception e) {
            System.err.println("Exception in parsing custom date for Interface Custom graph : ET");
            e.printStackTrace();
        }
        // reportAvailable starts as "false" so that a page reading it after the early no-data
        // return sees no report. It switches to "true" only once charts are built.
        if (request != null) {
            request.setAttribute("CircuitID", props.getProperty("CircuitID"));
            request.setAttribute("IfName", props.getProperty("IfName"));
            request.setAttribute("IfAlias", props.getProperty("IfAlias"));
            request.setAttribute("IfDesc", props.getProperty("IfDesc"));
            request.setAttribute("InterfaceDisplayName", intfDisplayName);
            request.setAttribute("InSpeed", props.getProperty("InSpeed"));
            request.setAttribute("OutSpeed", props.getProperty("OutSpeed"));
            request.setAttribute("IfIndex", props.getProperty("IfIndex"));
            request.setAttribute("name", props.getProperty("name"));
            request.setAttribute("InterfaceCategory", interfaceCat);
            request.setAttribute("InterfaceName", intfName);
            request.setAttribute("InterfaceDisplayName", props.getProperty("intfDisplayName"));
            request.setAttribute("reportAvailable", "false");
        }

        LinkedHashMap intfMap = null;
        try {
            // Reads stored interface samples for the object's moID between the two millisecond
            // bounds.
            intfMap = IntfAtAGlanceReports.getInstance().fetchInterfaceDataFromStorageTables(new Long(props.getProperty("moID")), startMillis, endMillis);
            // With no samples, the method skips chart generation. The caller gets the three
            // descriptive keys and no image entries.
            if ((intfMap == null) || (intfMap.isEmpty())) {
                Properties imgProp = new Properties();
                imgProp.setProperty("intfDisplayName", props.getProperty("intfDisplayName"));
                imgProp.setProperty("title", title);
                imgProp.setProperty("InterfaceCategory", interfaceCat);
                return imgProp;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Loads the chart layout for the category just chosen, so WAN and LAN interfaces get
        // different report sets.
        LinkedHashMap intfReportMap = IntfAtAGlanceReports.getInstance().getReportDataFromXml(interfaceCat);

        // Passes the raw numeric speeds (ifinspeed and ifoutspeed), not the formatted InSpeed and
        // OutSpeed strings, so the chart helper can scale against real bandwidth values.
        Properties imgProp = new OpManagerChartUtil().generateIntfAreaCharts(intfMap, intfReportMap, null, null, props.getProperty("ifinspeed"), props.getProperty("ifoutspeed"), false);
        imgProp.setProperty("intfDisplayName", props.getProperty("intfDisplayName"));
        imgProp.setProperty("title", title);
        imgProp.setProperty("InterfaceCategory", interfaceCat);
        if (request != null) {
            request.setAttribute("reportAvailable", "true");
        }
        // LinkedHashMap keeps this insertion order, so the details table lists parent, name,
        // description, alias, receive and transmit bandwidth, index and circuit ID in that order.
        // The bandwidth rows use the formatted speed strings.
        Map intfHeaders = new LinkedHashMap();
        intfHeaders.put(NmsUtil.GetString("webclient.devices.details.parentname"), props.getProperty("name"));
        intfHeaders.put(NmsUtil.GetString("webclient.devices.details.ifname"), props.getProperty("IfName"));
        intfHeaders.put(NmsUtil.GetString("webclient.map.actions.ifdescr"), props.getProperty("IfDesc"));
        intfHeaders.put(NmsUtil.GetString("webclient.devices.details.ifalias"), props.getProperty("IfAlias"));
        intfHeaders.put(NmsUtil.GetString("webclient.devices.details.rxbandwidth"), props.getProperty("InSpeed"));
        intfHeaders.put(NmsUtil.GetString("webclient.devices.details.txbandwidth"), props.getProperty("OutSpeed"));
        intfHeaders.put(NmsUtil.GetString("webclient.map.actions.ifindex"), props.getProperty("IfIndex"));
        intfHeaders.put(NmsUtil.GetString("webclient.devices.details.circuitid"), props.getProperty("CircuitID"));

        // Uses put rather than setProperty because the value is a Map, and setProperty accepts
        // only strings.
        imgProp.put("Details", intfHeaders);

        return imgProp;
    }
    
    /**
     * Builds at-a-glance data as plain maps for JSON export rather than images. It returns null
     * when no samples exist. It returns the fetched map itself when that map carries an "error"
     * key, so callers see the error entry. Otherwise it returns title, category, repType,
     * graphData and the same Details header map that the image version builds.
     */
    public Map getIntfAtAGlanceReportData(String intfName, Properties timeProps,boolean isGraphView) {
        Properties props = getInterfaceProps(intfName);
        String startTime = null;
        String endTime = null;
        String title = null;
        String interfaceCat = IntfTemplatesDBUtil.getInstance().isWANType(new Long(props.getProperty("type"))) ? "WAN" : "LAN";
        String intfDisplayName = props.getProperty("intfDisplayName");
        long startMillis = 0;
        long endMillis = 0;
        try {
            startTime = timeProps.getProperty("startTime");
            endTime = timeProps.getProperty("endTime");
            title = timeProps.getProperty("title");
            startMillis = Long.parseLong(startTime);
            endMillis = Long.parseLong(endTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        LinkedHashMap intfMap = null;
        try {
            // Forwards isGraphView to the fetch, which the image variant does not do.
            intfMap = IntfAtAGlanceReports.getInstance().fetchInterfaceDataFromStorageTables(new Long(props.getProperty("moID")), startMillis, endMillis,isGraphView);
            if ((intfMap == null) || (intfMap.isEmpty())) {
                return null;
            }
            else if(intfMap.get("error") != null)
            {
                return intfMap;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LinkedHashMap intfReportMap = IntfAtAGlanceReports.getInstance().getReportDataFromXml(interfaceCat);
        
        Map chartDataMap=new HashMap();
         // Uses the raw speeds, as the image variant does, so utilisation figures can be derived
         // from real bandwidth.
         Map graphData = new OpManagerChartUtil().getIntfAtAGlanceReportChartMap(intfMap, intfReportMap,  props.getProperty("ifinspeed"), props.getProperty("ifoutspeed"));
        chartDataMap.put("intfDisplayName", props.getProperty("intfDisplayName"));
        chartDataMap.put("title", title);
        chartDataMap.put("InterfaceCategory", interfaceCat);
        // Report type 7 is the ID that getScheduleNameVsID labels as the at-a-glance report.
        chartDataMap.put("repType", 7);
        chartDataMap.put("graphData", graphData);
       
        Map intfHeaders = new LinkedHashMap();
        intfHeaders.put(NmsUtil.GetString("webclient.devices.details.parentname"), props.getProperty("name"));
        intfHeaders.put(NmsUtil.GetString("webclient.devices.details.ifname"), props.getProperty("IfName"));
        intfHeaders.put(NmsUtil.GetString("webclient.map.actions.ifdescr"), props.getProperty("IfDesc"));
        intfHeaders.put(NmsUtil.GetString("webclient.devices.details.ifalias"), props.getProperty("IfAlias"));
        intfHeaders.put(NmsUtil.GetString("webclient.devices.details.rxbandwidth"), props.getProperty("InSpeed"));
        intfHeaders.put(NmsUtil.GetString("webclient.devices.details.txbandwidth"), props.getProperty("OutSpeed"));
        intfHeaders.put(NmsUtil.GetString("webclient.map.actions.ifindex"), props.getProperty("IfIndex"));
        intfHeaders.put(NmsUtil.GetString("webclient.devices.details.circuitid"), props.getProperty("CircuitID"));

        chartDataMap.put("Details", intfHeaders);

        return chartDataMap;
    }

    /**
     * Public entry point for callers that do not need the request-aware overload.
     */
    public Properties getInterfaceProps(String intfName) {
        return getInterfaceProps(intfName, null);
    }

    /**
     * Looks the interface up by name through the topology API and turns it into string Properties.
     * For an SNMP interface it records media type, both formatted and raw speeds, index,
     * description, name, circuit ID, parent node and alias, and it sets deviceType to "interface".
     * Any other object gets type "1" and no speed or index keys. moID, IfName, IfAlias, CircuitID,
     * IfDesc, intfDisplayName and type are always written. Blank text fields become "-".
     */
    private Properties getInterfaceProps(String intfName, HttpServletRequest request) {

        ManagedObject intfObj = null;
        Long intfId = null;
        String intfDisplayName = null;
        try {
            intfObj = NmsWrapperUtil.getTopoAPI().getByName(intfName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        intfId = new Long(intfObj.getMoID());

        String type = null;
        String inSpeed = null;
        String outSpeed = null;
        String ifIndex = null;
        String ifDesc = null;
        String ifName = null;
        String rxBandwidth = null;
        String txBandwidth = null;
        String circuitId = null;
        String deviceName = null;
        String ifAlias = null;
        Properties reportProp = new Properties();
        if (intfObj instanceof SnmpInterface) {
            SnmpInterface snmpIntf = (SnmpInterface) intfObj;
            type = snmpIntf.getPhysMedia();
            // Formatted speeds go under InSpeed and OutSpeed for display. The raw values, turned
            // into strings by concatenation (for example 100000000 becomes "100000000"), go under
            // ifinspeed and ifoutspeed for calculation.
            rxBandwidth = OpManagerUtil.getInstance().formatIfSpeed(snmpIntf.getIfSpeedIn());
            txBandwidth = OpManagerUtil.getInstance().formatIfSpeed(snmpIntf.getIfSpeedOut());
            inSpeed = snmpIntf.getIfSpeedIn() + "";
            outSpeed = snmpIntf.getIfSpeedOut() + "";
            ifIndex = String.valueOf(snmpIntf.getIfIndex());
            ifDesc = snmpIntf.getIfDescr();
            ifName = snmpIntf.getIfName();
            circuitId = snmpIntf.getIfCircuitID();
            deviceName = snmpIntf.getParentNode();
            reportProp.setProperty("deviceType", "interface");
            ifAlias = snmpIntf.getIfAlias();
        } else {
            type = "1"; // not an SNMP interface
        }
        // Properties extends Hashtable, whose put rejects null values. The optional fields are
        // therefore written only when they were found.
        if (rxBandwidth != null) {
            reportProp.setProperty("InSpeed", rxBandwidth);
        }
        if (txBandwidth != null) {
            reportProp.setProperty("OutSpeed", txBandwidth);
        }
        if (inSpeed != null) {
            reportProp.setProperty("ifinspeed", inSpeed);
        }
        if (outSpeed != null) {
            reportProp.setProperty("ifoutspeed", outSpeed);
        }
        reportProp.setProperty("moID", intfObj.getMoID() + "");
        // An empty name, description, circuit ID or alias becomes "-", so report tables show a
        // dash instead of a blank cell.
        if ((ifName == null) || ifName.equals("")) {
            ifName = "-";
        }
        if ((ifDesc == null) || (ifDesc.equals(""))) {
            ifDesc = "-";
        }
        if ((circuitId == null) || (circuitId.equals(""))) {
            circuitId = "-";
        }
        if((ifAlias == null)||(ifAlias.equals(""))){
            ifAlias = "-";
        }
        // Resolves the display name of the parent device. For a non-SNMP object, deviceName is
        // still null here.
        String dispName = OpManagerDBUtil.getInstance().getDisplayName(deviceName);
        intfDisplayName = intfObj.getDisplayName();
        reportProp.setProperty("IfName", ifName);
        reportProp.setProperty("IfAlias", ifAlias);
        // The name key is written only when the parent device has a display name, so callers may
        // find it absent.
        if (dispName != null) {
            reportProp.setProperty("name", dispName);
        }
        reportProp.setProperty("CircuitID", circuitId);
        if (ifIndex != null) {
            reportProp.setProperty("IfIndex", ifIndex);
        }
        reportProp.setProperty("IfDesc", ifDesc);
        reportProp.setProperty("intfDisplayName", intfDisplayName);
        reportProp.setProperty("type", type);

        return reportProp;
    }

    /**
     * Gathers everything needed for an interface bandwidth history report. It takes the interface
     * properties, the state history for the timeQuery (a TimeObject) held in timeProps, an
     * availability image, and a traffic area graph. It returns the enriched interface properties.
     * It returns null only when the topology lookup or the availability image call throws.
     * timeProps must carry startTime, endTime, title and timeQuery, and may carry timeWindow.
     */
    public Properties getBandWidthReportImages(String intfName, Properties timeProps, HttpServletRequest request, PrintWriter out, boolean isPWriterNeeded) {
        Properties intfProps = getInterfaceProps(intfName);
        String startTime = null;
        String endTime = null;
        String title = null;
        long startMillis = 0;
        long endMillis = 0;
        TimeObject timeQuery = null;
        try {
            startTime = timeProps.getProperty("startTime");
            endTime = timeProps.getProperty("endTime");
            title = timeProps.getProperty("title");
            startMillis = Long.parseLong(startTime);
            endMillis = Long.parseLong(endTime);
            // The state history depends on the TimeObject. If anything in this block fails, the
            // history is left out but the report continues with whatever times were parsed.
            timeQuery = (TimeObject) timeProps.get("timeQuery");
            LinkedList stateHistoryProps = (LinkedList) AvailRepGenerator.getInstance().getStateHistoryProps(intfProps.getProperty("moID"), timeQuery);
            if (stateHistoryProps != null) {
                intfProps.put("stateHistoryProps", stateHistoryProps);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String availImagePath = null;
        ManagedObject mObj = null;
        try {
            mObj = NmsWrapperUtil.getTopoAPI().getByName(intfName);
            // Computes the availability image path from the interface moID and the same
            // TimeObject, leaving the other filters null.
            availImagePath = AvailRepGenerator.getInstance().getAvailabilityForAvailPopUp(Long.parseLong(intfProps.getProperty("moID")), null, null, null, timeQuery);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Graph settings: a 600 by 250 image in history-report mode, labelled with the localized
        // traffic axis text, over the parsed millisecond window.
        Hashtable graphHash = new Hashtable();
        graphHash.put("inSpeedlong", intfProps.getProperty("ifinspeed"));
        graphHash.put("outSpeedlong", intfProps.getProperty("ifoutspeed"));
        graphHash.put("startTimeString", startMillis + "");
        graphHash.put("endTimeString", endMillis + "");
        graphHash.put("Width", "600");
        graphHash.put("Height", "250");
        graphHash.put("HistoryReport", "true");
        graphHash.put("yAxisText", NmsUtil.GetString("webclient.devices.intfgraph.traffic"));
        intfProps.setProperty("title", title);
        intfProps.setProperty("ImagePath", availImagePath);
        Properties imgProp = null;
        Properties prop = null;
        // These three titles pair by position with the three comma-separated expressions in the
        // column list below.
        String[] titles = {"InTraffic", "OutTraffic", "Total"};

        // Each expression converts octet counts to a rate: octets times 8 times 1000, divided by
        // DELTATIME, rounded to two places. For example, 1250 input octets with DELTATIME 1000
        // gives 10000.00. The time window is joined onto an empty string, so a missing timeWindow
        // arrives as the text "null".
        prop = IntfTemplatesDBUtil.getInstance().getGraphProperties(new Long(intfProps.getProperty("moID")), null, null, "round((INOCTETS*8*1000.0)/DELTATIME,2),round((OUTOCTETS*8*1000.0)/DELTATIME,2),round(((INOCTETS+OUTOCTETS)*8*1000.0)/DELTATIME,2)", titles, startMillis, endMillis, false, false, true, false, timeProps.get("timeWindow") + "");
        // The graph is drawn only when the query returned series data. Otherwise ImgProp is never
        // added.
        if (!prop.isEmpty()) {
            try {
                HttpSession session = null;
                // A session is taken only when a request exists, so scheduled runs without a
                // request pass a null session.
                if (request != null) {
                    session = request.getSession();
                }
                imgProp = IntfGraphsAndCharts.getInstance().getIntfAreaGraph(new Long(intfProps.getProperty("moID")), titles, out, session, graphHash, prop, isPWriterNeeded, true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            intfProps.put("ImgProp", imgProp);
        }
        // Copies interface details into request attributes for the page. FileStr and ImagePath are
        // set only when a graph image was produced.
        if (request != null) {
            request.setAttribute("InterfaceName", intfName);
            request.setAttribute("deviceName", intfName);
            request.setAttribute("InterfaceDisplayName", intfProps.getProperty("intfDisplayName"));
            request.setAttribute("name", intfProps.getProperty("name"));
            request.setAttribute("CircuitID", intfProps.getProperty("CircuitID"));
            request.setAttribute("InSpeed", intfProps.getProperty("InSpeed"));
            request.setAttribute("OutSpeed", intfProps.getProperty("OutSpeed"));
            request.setAttribute("IfName", intfProps.getProperty("IfName"));
            request.setAttribute("IfIndex", intfProps.getProperty("IfIndex"));
            request.setAttribute("IfDesc", intfProps.getProperty("IfDesc"));
            request.setAttribute("IfAlias", intfProps.getProperty("IfAlias"));
            request.setAttribute("title", timeProps.getProperty("title"));

            if (imgProp != null) {
                request.setAttribute("FileStr", imgProp.getProperty("FileStr"));
                request.setAttribute("ImagePath", availImagePath);
            }
        }
        return intfProps;
    }

    /**
     * Writes a process monitor PDF named ProcossMonitor_<process>_<date>.pdf into the schedule's
     * report folder and passes it to sendType with its size. Failures are printed, not thrown.
     */
    public void generateProcessMonGraph(Properties imgProp, String scheduleName, String scheduleID, String procName) {
        try {
            PDFUtil pdfUtil = new PDFUtil();
            String dirName = createReportDir(scheduleID, scheduleName);
            // The date part comes from getProperDateFormat applied to the numeric schedule ID.
            String fName = "ProcossMonitor_" + procName + "_" + schedRep.getProperDateFormat(Long.parseLong(scheduleID)) + ".pdf";
            String fileName = dirName + File.separator + fName;
            pdfUtil.getProcessStatisticsGraphPDF(fileName, imgProp);
            File file = new File(fileName);
            schedRep.sendType(new Long(scheduleID), dirName, fileName, file.length());
        } catch (Exception exp) {
            System.out.println(" Unable to generate PDF." + exp.getMessage());
            exp.printStackTrace();
        }
    }

    /**
     * Runs a scheduled process monitor report. One joined query fetches the process ID, period,
     * schedule name, format and owning device's display name. The zoom graph details for the
     * process are then built for that period. Any format starting with "XLS", which includes
     * XLSMERGE, goes to the spreadsheet path. Every other format becomes a PDF.
     */
    public void generateProcessMonReports(String scheduleID) {
        String query = "select sm.MOID , srtd.TimePeriod, sr.SCHEDULENAME, ss.ReportFormat, mo.DISPLAYNAME from ScheduledMOIDs sm INNER JOIN ScheduleReportTypeDetails srtd ON  sm.SCHEDULEID= srtd.SCHEDULEID INNER JOIN ScheduleReports sr ON  srtd.SCHEDULEID= sr.SCHEDULEID INNER JOIN ScheduleSettings ss ON sr.SCHEDULEID=ss.SCHEDULEID INNER JOIN ProcessDetails pd ON pd.ID=sm.MOID INNER JOIN ManagedObject mo on mo.MOID=pd.DEVICEID AND sr.SCHEDULEID=?";
        String[] columns = {"moid", "timePeriod", "scheduleName", "reportFormat", "displayName"};
        // executeQuery keeps only the first row. A schedule linked to several processes therefore
        // reports just one of them, and a schedule with no row yields null, which fails inside the
        // try below.
        Properties props = executeQuery(query, new Long[]{new Long(scheduleID)}, columns);
        try {
            Properties imgProp = new OpManagerChartUtil().getProcessZoomGraphDetails(new Long(props.getProperty("moid")), props.getProperty("timePeriod"), null, null, false);
            if ((props.getProperty("reportFormat") != null) && (props.getProperty("reportFormat").startsWith("XLS"))) {
                Properties xlsProps = new Properties();
                xlsProps.put("imgProp", imgProp);
                xlsProps.put("nameOfTheMO", props.getProperty("displayName"));
                xlsProps.put("deviceDisplayName", props.getProperty("displayName"));
                // Tags the spreadsheet properties with request type "process" and graph name
                // ProcessMonitor. The title joins the localized prefix with the chart title.
                xlsProps.put("requestid", "process");
                xlsProps.put("domainRange", props.getProperty("timePeriod"));
                xlsProps.put("scheduleName", props.getProperty("scheduleName"));
                xlsProps.put("graphName", "ProcessMonitor");
                xlsProps.put("title", NmsUtil.GetString("webclient.devices.snapshot.processmonitor.graph.title") + " " + imgProp.get("title"));
                generateAndSendXLS(xlsProps, scheduleID);
            } else {
                generateProcessMonGraph(imgProp, props.getProperty("scheduleName"), scheduleID, props.getProperty("displayName"));
            }

        } catch (Exception pro) {
            pro.printStackTrace();
            System.out.println(" Unable to geneate Process Monitor Report.");
        }
    }

    /**
     * Runs a scheduled monitor graph report. Type 14 is the ID that getScheduleNameVsID labels as
     * forecast trend, and it stops early on the standard and lite editions. When the scheduled
     * polled-data instance is an interface graph, the schedule is read with getInterfaceDetails
     * and flagged isForecastInterface. Otherwise getGraphDetails also resolves the graph from the
     * database. XLS formats go to generateGraphXLS. Other formats build charts, from the forecast
     * helper or from generateChartsFor, and write a PDF.
     */
    public void generateMonitorsGraph(String scheduleID, int scheduleRepType) {
        try {
			if( scheduleRepType == 14 && (NmsUtil.isOPMStandardEdition || NmsUtil.isOPMLiteEdition) ){
				OpManagerLogger.printLog(1,"[ForecastTrendUtil] :: ERROR :::ScheduleReportUtil -> Forecast Trend not supported in standard ");
				return;
			}
            String scheduledPDInstance = com.me.opmanager.server.util.ForecastTrendUtil.getInstance().getScheduledPDInstance(Long.valueOf(scheduleID)); //No I18N
            Properties graphProps = null;
            if( com.me.opmanager.server.util.ForecastTrendUtil.getInstance().getInterfaceGraphNames().contains(scheduledPDInstance) ){
                long moid = com.me.opmanager.server.util.ForecastTrendUtil.getInstance().getInterfaceMOID(Long.valueOf(scheduleID));
                String intfName = MODBUtil.getInstance().getMONameForId(moid);
                // The interface path does not look up a graph name, so the scheduled instance name
                // is set as graphName here.
                graphProps = getInterfaceDetails(scheduleID, scheduleRepType);
				graphProps.setProperty("graphName", scheduledPDInstance);
				// generateGraphPDF uses the name key as the PDF header and file name prefix, so it
				// is set to the device display name.
				graphProps.setProperty("name", graphProps.getProperty("deviceDisplayName"));
                graphProps.setProperty("isForecastInterface", "true");
            }
            else{
                graphProps = getGraphDetails(scheduleID, scheduleRepType);
                graphProps.setProperty("name", graphProps.getProperty("deviceDisplayName"));
            }
            // isForecast later selects the forecast date header in generateAndSendXLS.
            if(scheduleRepType == 14){
                graphProps.setProperty("isForecast", "true");
            }
            if ((graphProps.getProperty("reportFormat") != null) && (graphProps.getProperty("reportFormat").startsWith("XLS"))) {
                generateGraphXLS(graphProps, scheduleID,scheduleRepType);
            } else {
                Properties chartProps = null;
                if(scheduleRepType == 14){
                    String isForecastInterface = graphProps.getProperty("isForecastInterface");
                    if(isForecastInterface != null && "true".equals(isForecastInterface)){
                        chartProps = com.me.opmanager.server.util.ForecastTrendUtil.getInstance().generateForecastChartsForInterfaceGraph(graphProps);
                    }
                    else{
                        chartProps = com.me.opmanager.server.util.ForecastTrendUtil.getInstance().generateForecastChartsForGraph(graphProps);
                    }
                }
                else{
                    chartProps = generateChartsFor(graphProps);
                }
                generateGraphPDF(graphProps.getProperty("scheduleName"), scheduleID, graphProps.getProperty("graphName"), chartProps);
            }

        } catch (Exception exp) {
            exp.printStackTrace();
            System.out.println("Unable to generate PDF report.");
        }
    }
    /**
     * Builds and sends the spreadsheet for a monitor graph schedule. It resolves the device
     * display name, sets title to "<graph> of <device>", and picks a data source. Response time,
     * packet loss and router snapshot graphs use the service response graph. Forecast schedules
     * use the forecast helper. All others use the device's data collection instances. A null
     * instance vector throws, which is caught and printed, so no file is sent in that case.
     */
    public void generateGraphXLS(Properties props, String scheduleID, int scheduleRepType) {
        String graphName = props.getProperty("graphName");
        String snapshot = props.getProperty("snapshot");
        Properties chartProps = null;
        int requestid = 102;
        String deviceName=OpManagerDBUtil.getInstance().getDisplayName(props.getProperty("nameOfTheMO"));
        String title=graphName + " of " + deviceName;
        props.put("title",title);
        try {
            String userName = ITOMAAAUtil.getSuperAdminUserName();
            // Graph names are compared without regard to case. snapshot is null-checked before use
            // because only some schedules set it.
            if (graphName.equalsIgnoreCase("responsetime")||(graphName.equalsIgnoreCase("packet_loss"))||(snapshot != null && snapshot.equalsIgnoreCase("RouterSnapshot"))) {

                chartProps = new OpManagerChartUtil().getServiceResponseGraph(props.getProperty("nameOfTheMO"), userName, requestid, props.getProperty("domainRange"), props.getProperty("Instance"), props, null, null);
                props.setProperty("requestid", "device");
                props.put("data", chartProps);
            } 
            else {
                if(scheduleRepType==14){
                    String isForecastInterface = props.getProperty("isForecastInterface");
                    if(isForecastInterface != null && "true".equals(isForecastInterface)){
                        chartProps=com.me.opmanager.server.util.ForecastTrendUtil.getInstance().generateForecastDataForInterfaceXLS(props);                        
                        props.put("data", chartProps);
                    }
                    else{
                        chartProps=com.me.opmanager.server.util.ForecastTrendUtil.getInstance().generateForecastDataForXLS(props);                        
                        props.put("data", chartProps);
                    }
                }
                else{
                    Vector v = DataCollectionForDevice.getInstance().getInstanceForDevice(props);
                    Properties moDetails = new Properties();
                    ArrayList messages = new ArrayList(2);
                    if (v == null) {
                        throw new Exception(" Unable to get the required props.");
                    }
                    // With no instances, only a message is recorded, no data entry is added, and
                    // the empty spreadsheet is still generated.
                    if (v.size() == 0) {
                        messages.add(NmsUtil.GetString("webclient.devices.graph.notassign"));
                    } else {
                        // More than five instances force a ZOOM chart; for example, six disk
                        // partitions give ZOOM. Five or fewer keep the chart type from the
                        // schedule.
                        if (v.size() > 5) {
                            props.setProperty("chartType", "ZOOM");
                        }
                        if ((props.getProperty("chartType") != null) && (props.getProperty("chartType").equals("ZOOM"))) {
                            chartProps = OpManagerChartUtil.getInstance().getZoomCustomGraphForInstance(props.getProperty("nameOfTheMO"), userName, props.getProperty("domainRange"), props, v, null, null);
                        } else {
                            chartProps = OpManagerChartUtil.getInstance().getCustomGraphForInstance(props.getProperty("nameOfTheMO"), userName, props.getProperty("domainRange"), props, v, null, null);
                        }
                        props.put("data", chartProps);
                        props.put("requestid", "DynamicGraph");

                    }
                }
            }
            // Overwrites deviceDisplayName with the name resolved above, so the header and file
            // name of the spreadsheet use it.
            props.put("deviceDisplayName",deviceName);
            generateAndSendXLS(props, scheduleID);
        } catch (Exception exp) {
            System.out.println(" Unable to generate XLS.");
            exp.printStackTrace();
        }
    }

    /**
     * Builds the chart properties for a monitor graph PDF and adds GraphTitle. Response time,
     * packet loss and router snapshot graphs come from generateChartsForResponseTime. Everything
     * else comes from getCustomGraphChartsForMonitors.
     */
    public Properties generateChartsFor(Properties props) throws Exception {

        String graphName = props.getProperty("graphName");
        String snapshot = props.getProperty("snapshot");
        Properties chartProps = null;
        if (graphName.equalsIgnoreCase("responsetime") || (graphName.equalsIgnoreCase("packet_loss")) || (snapshot != null && snapshot.equalsIgnoreCase("RouterSnapshot"))) {
            chartProps = generateChartsForResponseTime(props);
            boolean instanceReq = false;
            if (!snapshot.equalsIgnoreCase("RouterSnapshot")) {
                // Finds the display name of the parent of any object whose name matches
                // "<MO>_<Instance>_%". This gives the service's own name instead of the device's.
                Properties serviceNames = executeQuery("select DISPLAYNAME from ManagedObject where NAME=( select PARENTKEY from ManagedObject where NAME like ?)", new String[]{props.getProperty("nameOfTheMO") + "_" + props.getProperty("Instance") + "_%"}, new String[]{"displayName"});
                if (serviceNames != null) {
                    props.setProperty("deviceDisplayName", serviceNames.getProperty("displayName"));
                }
                // The instance appears in the title unless it is Device or Packet_Loss.
                if (!(props.getProperty("Instance").equalsIgnoreCase("Device") || props.getProperty("Instance").equalsIgnoreCase("Packet_Loss"))) {
                    instanceReq = true;
                }
            }
            // With instance Instance "HTTP" on device "dev1", the title becomes "<header> - HTTP -
            // dev1". Without an instance it is "<header> of dev1". The header is looked up in the
            // RouterSnapshot or ResponseTime snapshot definitions.
            chartProps.put("GraphTitle", getGraphHeader((snapshot.equals("RouterSnapshot")) ? "RouterSnapshot" : "ResponseTime", graphName) + ((instanceReq) ? (" - " + props.getProperty("Instance") + " - ") : " of ") + props.getProperty("deviceDisplayName"));
        } else {
            chartProps = getCustomGraphChartsForMonitors(props);
            // Here the title uses the graphName returned by the chart builder, which may already
            // be the display name taken from GRAPHDETAILS.
            chartProps.put("GraphTitle", chartProps.getProperty("graphName") + " of " + props.getProperty("deviceDisplayName"));
        }

        return chartProps;
    }

    /**
     * Looks through the named snapshot's chart definitions for the first one whose Name equals
     * graphName and returns its Title. It falls back to graphName when the snapshot is unknown or
     * has no match.
     */
    private String getGraphHeader(String snapshotName, String graphName) {
        Vector chartsVect = SnapShotInfoParser.getInstance().getSingleSnapShotInfo(snapshotName);
        if (chartsVect == null) {
            return graphName;
        }
        Enumeration enu = chartsVect.elements();
        while (enu.hasMoreElements()) {
            Hashtable chartProps = (Hashtable) enu.nextElement();
            String chartName = (String) chartProps.get("Name");
            if (chartName.equals(graphName)) {
                return (String) chartProps.get("Title");
            }
        }
        return graphName;
    }

    /**
     * Turns a service response graph result into the image properties that the PDF writer expects.
     * If the entry keyed by graphName is a String, it yields an imageFileName of NODATA and a
     * default title. If that entry is Properties, it is used as is. If a "graph" map is present,
     * its image names become a String array. domainRange, name and graphName are then added. Any
     * exception is printed and returns whatever was built.
     */
    protected Properties generateChartsForResponseTime(Properties prop) {
        Properties imageProps = new Properties();
        Properties graphDetails = null;
        try {
            int requestid = 102;
            String userName = ITOMAAAUtil.getSuperAdminUserName();
            graphDetails = new OpManagerChartUtil().getServiceResponseGraph(prop.getProperty("nameOfTheMO"),
                    userName, requestid, prop.getProperty("domainRange"), prop.getProperty("Instance"),
                    prop, null, null);
            if (graphDetails.get(prop.getProperty("graphName")) != null) {
                if (graphDetails.get(prop.getProperty("graphName")) instanceof String) {
                    imageProps.setProperty("imageFileName", "NODATA");
                    imageProps.setProperty("Title", prop.getProperty("graphName") + " of " + prop.getProperty("deviceDisplayName"));
                } else {
                    imageProps = (Properties) graphDetails.get(prop.getProperty("graphName"));
                }

            } else if (graphDetails.get("graph") instanceof Map) {
                // Reads keys graph0 up to graph(size-2), which assumes one extra entry besides the
                // images. A map with graph0, graph1 and data has size 3, so graph0 and graph1 are
                // collected.
                String imgFileName;
                Map map = (Map) graphDetails.get("graph");
                Vector vec = new Vector();
                for (int i = 0; i < map.size() - 1; i++) {
                    imgFileName = (String) map.get("graph" + i);
                    if (imgFileName != null) {
                        vec.add(imgFileName);
                    }
                }
                String[] imgFiles = new String[vec.size()];
                for (int i = 0; i < vec.size(); i++) {
                    imgFiles[i] = new String((String) vec.get(i));
                }
                imageProps.put("imageFileName", imgFiles);
                // The title is the first key of the data map, if any.
                if (map.get("data") != null) {
                    Map dataProps = (Map) map.get("data");
                    Iterator dataIterator = dataProps.keySet().iterator();
                    if (dataIterator.hasNext()) {
                        imageProps.setProperty("Title", (String) dataIterator.next());
                    }
                }
            }
            // This inner try keeps the image entries when one of these values is null, since
            // setProperty rejects null values.
            try {
                imageProps.setProperty("domainRange", prop.getProperty("domainRange"));
                // Falls back to the object's internal name when no display name is known.
                String name = (prop.getProperty("deviceDisplayName") == null) ? prop.getProperty("nameOfTheMO") : prop.getProperty("deviceDisplayName");
                imageProps.setProperty("name", name);
                imageProps.setProperty("graphName", prop.getProperty("graphName"));
            } catch (Exception exp) {
                exp.printStackTrace();
            }

        } catch (Exception exp) {
            exp.printStackTrace();
        }

        return imageProps;
    }

    /**
     * Reads a graph schedule's first row: object ID, period, name and format. It derives start and
     * end times from the period, looks up the object's name and display name, and maps the stored
     * chart ID to a chart type. It then resolves the graph itself through getGraphDetailsFromDB.
     * With no schedule row it returns empty Properties. Any failure while building is printed and
     * rethrown as "Data Not Sufficient.".
     */
    private Properties getGraphDetails(String scheduleID, int scheduleRepType) throws Exception {
        String query = "select sm.MOID , srtd.TimePeriod, sr.SCHEDULENAME, ss.ReportFormat from ScheduledMOIDs sm INNER JOIN ScheduleReportTypeDetails srtd ON  sm.SCHEDULEID= srtd.SCHEDULEID INNER JOIN ScheduleReports sr ON  srtd.SCHEDULEID= sr.SCHEDULEID INNER JOIN ScheduleSettings ss ON sr.SCHEDULEID=ss.SCHEDULEID AND sr.SCHEDULEID=?";
        String[] columns = {"moid", "timePeriod", "scheduleName", "repFormat"};
        Properties scheduleProps = new Properties();
        Properties props = executeQuery(query, new Long[]{new Long(scheduleID)}, columns);
        try {
            if (props != null) {
                query = " select NAME, DISPLAYNAME from ManagedObject where MOID=?";
                columns = new String[]{"name", "displayname"};
                // Start and end times are stored as millisecond strings, so the XLS header and
                // forecast code can parse them later.
                Properties timeProps = OpManagerChartUtil.getInstance().getTimeForGraph(props.getProperty("timePeriod"));
                Long startTime = new Long(timeProps.getProperty("startTime"));
                Long endTime = new Long(timeProps.getProperty("endTime"));
                Properties moProp = executeQuery(query, new Long[]{Long.parseLong(props.getProperty("moid"))}, columns);
                scheduleProps.setProperty("domainRange", props.getProperty("timePeriod"));
                scheduleProps.setProperty("NewPeriodRanges", "true");
                String nameOfTheMO = moProp.getProperty("name");
                scheduleProps.setProperty("nameOfTheMO", nameOfTheMO);
                scheduleProps.setProperty("deviceDisplayName", moProp.getProperty("displayname"));
                String chartType = getChartTypeFromDB(scheduleID);
                scheduleProps.setProperty("scheduleName", props.getProperty("scheduleName"));
                scheduleProps.setProperty("chartType", chartType);
                // The format is read under the repFormat column name but stored as reportFormat,
                // the key that callers test.
                scheduleProps.setProperty("reportFormat", props.getProperty("repFormat"));
                scheduleProps.setProperty("startTime", String.valueOf(startTime));
                scheduleProps.setProperty("endTime", String.valueOf(endTime));
                scheduleProps.setProperty("timePeriod", props.getProperty("timePeriod"));
                scheduleProps = getGraphDetailsFromDB(scheduleProps, scheduleID, scheduleRepType);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            throw new Exception("Data Not Sufficient.");
        }
        return scheduleProps;
    }
    /**
     * Builds the same schedule properties as getGraphDetails but skips the graph lookup. The
     * caller sets graphName itself, from the scheduled interface instance.
     */
    private Properties getInterfaceDetails(String scheduleID, int scheduleRepType) throws Exception {
		String query = "select sm.MOID , srtd.TimePeriod, sr.SCHEDULENAME, ss.ReportFormat from ScheduledMOIDs sm INNER JOIN ScheduleReportTypeDetails srtd ON  sm.SCHEDULEID= srtd.SCHEDULEID INNER JOIN ScheduleReports sr ON  srtd.SCHEDULEID= sr.SCHEDULEID INNER JOIN ScheduleSettings ss ON sr.SCHEDULEID=ss.SCHEDULEID AND sr.SCHEDULEID=?"; //NO I18n		
		String[] columns = {"moid", "timePeriod", "scheduleName", "repFormat"}; //No18n
		Properties scheduleProps = new Properties();
		Properties props = executeQuery(query, new Long[]{new Long(scheduleID)}, columns);
		try {
			if (props != null) {
				query = " select NAME, DISPLAYNAME from ManagedObject where MOID=?"; //No I18N
				columns = new String[]{"name", "displayname"}; //NO I18N
				Properties timeProps = OpManagerChartUtil.getInstance().getTimeForGraph(props.getProperty("timePeriod"));
				Long startTime = new Long(timeProps.getProperty("startTime"));
				Long endTime = new Long(timeProps.getProperty("endTime"));
				Properties moProp = executeQuery(query, new Long[]{Long.parseLong(props.getProperty("moid"))}, columns);
				scheduleProps.setProperty("domainRange", props.getProperty("timePeriod"));
				scheduleProps.setProperty("NewPeriodRanges", "true"); //No I18N
				String nameOfTheMO = moProp.getProperty("name");
				scheduleProps.setProperty("nameOfTheMO", nameOfTheMO);
				scheduleProps.setProperty("deviceDisplayName", moProp.getProperty("displayname")); //No18n
				String chartType = getChartTypeFromDB(scheduleID);
				scheduleProps.setProperty("scheduleName", props.getProperty("scheduleName")); //No18n
				scheduleProps.setProperty("chartType", chartType); //NO I18N
				scheduleProps.setProperty("reportFormat", props.getProperty("repFormat")); //No18n
				scheduleProps.setProperty("startTime", String.valueOf(startTime)); //NO I18N
				scheduleProps.setProperty("endTime", String.valueOf(endTime)); //No18n
				scheduleProps.setProperty("timePeriod", props.getProperty("timePeriod")); //No18n
			}
		}
		catch (Exception exp) {
			exp.printStackTrace();
			throw new Exception("Data Not Sufficient."); //NO I18N
		}

		return scheduleProps;
    }

    /**
     * Maps the stored CHARTID back to a name by scanning getChartMap. For example, 101 gives ZOOM.
     * It returns AREA when the schedule has no chart row or the ID matches no entry.
     */
    private String getChartTypeFromDB(String scheduleID) throws Exception {
        Properties chartProp = executeQuery("select CHARTID from ScheduleChartIDs where SCHEDULEID=?", new Long[]{new Long(scheduleID)}, new String[]{"chartid"});
        String chartType = "AREA";
        if (chartProp != null) {
            Iterator keys = getChartMap().keySet().iterator();
            int i = 0;
            while (keys.hasNext()) {
                String key = (String) keys.next();
                int value = ((Integer) getChartMap().get(key)).intValue();
                if (value == Integer.parseInt(chartProp.getProperty("chartid"))) {
                    chartType = key;
                    break;
                }
                i++;
            }
        }
        return chartType;
    }

    /**
     * Resolves which graph a schedule draws. For types other than 8, it first reads the scheduled
     * polled-data row (NAME as index, OID, POLICYNAME as graphName). Failing that, it splits the
     * stored instance at its last '-' into graphName and snapshot, so "Disk-Usage-Snap" gives
     * "Disk-Usage" and "Snap". A BAR data type then forces BAR and SaveAbsolutes. Type 8, labelled
     * the response and packet loss report in getScheduleNameVsID, splits the instance into
     * graphName and Instance, sets snapshot to ResponseTime and looks up the service's display
     * name.
     */
    private Properties getGraphDetailsFromDB(Properties prop, String scheduleID, int scheduleRepType) throws Exception {
        Properties pdProp;
        if (scheduleRepType != 8) {
            String[] columns = {"index", "oid", "graphName"};
            pdProp = executeQuery("select NAME, OID, POLICYNAME from PolledData where ID=(select POLLID from ScheduledPDIds where SCHEDULEID=?)", new Long[]{new Long(scheduleID)}, columns);
            if (pdProp == null) {
                columns = new String[]{"instance"};
                // Assumes an instance row exists when no polled-data row does. Without either row,
                // pdProp is null and the caller reports "Data Not Sufficient.".
                pdProp = executeQuery("select INSTANCE from  ScheduledPDInstances where SCHEDULEID=?", new Long[]{new Long(scheduleID)}, columns);
                String instance = pdProp.getProperty("instance");
                prop.setProperty("graphName", instance.substring(0, instance.lastIndexOf("-")));
                prop.setProperty("snapshot", instance.substring(instance.lastIndexOf("-") + 1, instance.length()));
            } else {
                prop.setProperty("graphName", pdProp.getProperty("graphName"));
                prop.setProperty("oid", pdProp.getProperty("oid"));
                if (prop.getProperty("graphName").equals("PartitionWiseDiskDetails")) {
                    prop.setProperty("index", pdProp.getProperty("index"));
                }
                // index is copied whenever the polled-data row had a name, not only for partition
                // disk graphs.
                if (pdProp.get("index") != null) {
                    prop.setProperty("index", pdProp.getProperty("index"));
                }
            }
            Integer datatype = GraphInfoDBUtil.getInstance().getDataType(prop.getProperty("graphName"));
            // Keeps the chart type already chosen from the schedule, with AREA as the default,
            // unless the graph's data type is BAR.
            String chartType = (prop.getProperty("chartType") != null) ? prop.getProperty("chartType") : "AREA";
            if ((datatype != null) && (datatype.intValue() == GraphConstants.BAR)) {
                chartType = "BAR";
                prop.setProperty("SaveAbsolutes", "true");
            }
            prop.setProperty("chartType", chartType);
        } else {
            String[] columns = {"instance"};
            pdProp = executeQuery("select INSTANCE from  ScheduledPDInstances where SCHEDULEID=?", new Long[]{new Long(scheduleID)}, columns);
            String instance = pdProp.getProperty("instance");
            prop.setProperty("graphName", instance.substring(0, instance.lastIndexOf("-")));
            prop.setProperty("Instance", instance.substring(instance.lastIndexOf("-") + 1, instance.length()));
            prop.setProperty("snapshot", "ResponseTime");
            // The lookup is the same parent-name pattern used in generateChartsFor: objects named
            // "<MO>_<Instance>_%" and their parent's display name.
            Properties nameProps = executeQuery("select DISPLAYNAME from ManagedObject where NAME=( select PARENTKEY from ManagedObject where NAME like ?)", new String[]{prop.getProperty("nameOfTheMO") + "_" + prop.getProperty("Instance") + "_%"}, new String[]{"displayName"});
            if (nameProps != null) {
                prop.setProperty("deviceDisplayName", nameProps.getProperty("displayName"));
            }
        }
        return prop;
    }

    /**
     * Draws custom monitor charts for every data collection instance of the graph. It returns null
     * when the instance vector is null. It returns NODATA properties with a localized message when
     * there are no instances. Otherwise it reads the chart helper's result in the same three
     * shapes as generateChartsForResponseTime. The graph name is replaced by its GRAPHDETAILS
     * display name when one exists.
     */
    private Properties getCustomGraphChartsForMonitors(Properties prop) {

        Vector v = DataCollectionForDevice.getInstance().getInstanceForDevice(prop);
        Properties moDetails = new Properties();
        ArrayList messages = new ArrayList(2);
        if (v != null) {
            if (v.size() == 0) {
                messages.add(NmsUtil.GetString("webclient.devices.graph.notassign"));
                moDetails.setProperty("imageFileName", "NODATA");
                moDetails.setProperty("Title", String.valueOf(messages.get(0)));
                moDetails.setProperty("domainRange", prop.getProperty("domainRange", ""));
                moDetails.setProperty("name", prop.getProperty("deviceDisplayName", prop.getProperty("nameOfTheMO", "")));
                moDetails.setProperty("graphName", prop.getProperty("graphName", ""));
                return moDetails;
            } else {
                // As in the spreadsheet path, more than five instances switch the chart to ZOOM.
                if (v.size() > 5) {
                    prop.setProperty("chartType", "ZOOM");
                }
                // Stays empty if the administrator name cannot be read; the chart call still runs.
                String userName = "";
                try {
                    userName = ITOMAAAUtil.getSuperAdminUserName();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                String graphName = prop.getProperty("graphName");
                // Hashtable.clone makes a shallow copy. Keys the chart helper adds to graphs
                // therefore do not show up in prop.
                Properties graphs = (Properties) prop.clone();
                moDetails = new OpManagerChartUtil().getCustomGraphForInstance(prop.getProperty("nameOfTheMO"), userName, prop.getProperty("domainRange"), graphs, v, null, null);
                Properties chartprop = (Properties) moDetails.clone();
                Properties imageProps = new Properties();
                imageProps.put("data", chartprop);
                // When the per-graph entry is Properties, it replaces imageProps entirely, so the
                // "data" copy put just above is not carried along.
                if (moDetails.get(prop.getProperty("graphName")) != null) {
                    if (moDetails.get(prop.getProperty("graphName")) instanceof String) {
                        imageProps.setProperty("imageFileName", "NODATA");
                        imageProps.setProperty("Title", prop.getProperty("graphName") + " of " + prop.getProperty("deviceDisplayName"));
                    } else {
                        imageProps = (Properties) moDetails.get(prop.getProperty("graphName"));
                    }
                } else if (moDetails.get("graph") instanceof Map) {
                    String imgFileName;
                    Map map = (Map) moDetails.get("graph");
                    Vector vec = new Vector();
                    // Same bound as in the response time method: entries graph0 to graph(size-2)
                    // are read, leaving room for one non-image entry.
                    for (int i = 0; i < map.size() - 1; i++) {
                        imgFileName = (String) map.get("graph" + i);
                        if (imgFileName != null) {
                            vec.add(imgFileName);
                        }
                    }
                    String[] imgFiles = new String[vec.size()];
                    for (int i = 0; i < vec.size(); i++) {
                        imgFiles[i] = new String((String) vec.get(i));
                    }
                    imageProps.put("imageFileName", imgFiles);
                }

                try {
                    imageProps.setProperty("domainRange", prop.getProperty("domainRange"));
                    imageProps.setProperty("name", prop.getProperty("deviceDisplayName"));
                    Properties graphNames = executeQuery("select DISPLAYNAME from GRAPHDETAILS WHERE GRAPHNAME=?", new String[]{prop.getProperty("graphName")}, new String[]{"graphName"});
                    imageProps.setProperty("graphName", (graphNames != null) ? graphNames.getProperty("graphName") : prop.getProperty("graphName"));
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
                return imageProps;
            }
        }
        return null;
    }

    /**
     * Writes one monitor graph PDF into the schedule folder as "<name>_<graphName>.pdf" and sends
     * it. A PDF error is printed but sendType still runs. For a file that was never written,
     * File.length returns 0.
     */
    protected void generateGraphPDF(String scheduleName, String scheduleID, String graphName, Properties graphDetails) {
        try {
            PDFUtil pdfUtil = new PDFUtil();
            String dirName = createReportDir(scheduleID, scheduleName);
            String header = graphDetails.getProperty("name");
            String title = graphDetails.getProperty("graphName");
            // The character class replaces quote, backslash, slash, question mark, colon,
            // asterisk, greater-than and bar with underscores, so "Disk C:/" becomes "Disk C__".
            String fullFileName = dirName + File.separator + header + "_" + graphName.replaceAll("['\\\\''/''?'':''*''>''>''|']", "_") + ".pdf";
            try {
                pdfUtil.generateMonitorGraphPDF(graphDetails, header, title, fullFileName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            File file = new File(fullFileName);
            schedRep.sendType(new Long(scheduleID), dirName, fullFileName, file.length());
        } catch (Exception exp) {
            System.out.println(" Unable to generate PDF." + exp.getMessage());
            exp.printStackTrace();
        }
    }

    /**
     * Builds the folder path as SCHEDULE_REPORT_HOME plus "<scheduleName>-<formatted schedule
     * date>" and creates it when missing. If the canonical path does not start with the home
     * folder's canonical path, it logs and returns null without creating anything. A schedule name
     * such as "../../x" gives null.
     */
    public String createReportDir(String scheduleID, String scheduleName) throws Exception {
        String dirName = ReportConstants.SCHEDULE_REPORT_HOME + scheduleName + "-" + schedRep.getProperDateFormat(Long.parseLong(scheduleID));
        File dfile = new File(dirName);
        if (!dfile.getCanonicalPath().startsWith(new File(ReportConstants.SCHEDULE_REPORT_HOME).getCanonicalPath())){
        	 	OpManagerLogger.printLog(1, "schedule report creation skipped, since input filepath is invalid/out of scope");		
        	return null;
        }
        if (!dfile.exists()) {
            dfile.mkdirs();
        }
        return dirName;
    }

    /**
     * Reads an interface schedule's first row. Type 6 also selects the scheduled instance through
     * a ScheduledPDInstances join. Type 9 also selects the time window. Column names are given in
     * the same order as the select list, so for type 9 the sixth column lands under timeWindow.
     */
    private Properties getIntfReportProps(String scheduleID, int reportType) {
        String[] columns = null;
        StringBuffer queryBuf = new StringBuffer("select sm.MOID, mo.NAME, srtd.TimePeriod, sr.SCHEDULENAME, ss.ReportFormat ");
        if (reportType == 6) {
            queryBuf.append(", spi.INSTANCE ");
        } else if (reportType == 9) {
            queryBuf.append(",srtd.Timewindow  ");
        }
        queryBuf.append(" from ScheduleReportTypeDetails srtd INNER JOIN ScheduleReports sr ON  srtd.SCHEDULEID=sr.SCHEDULEID INNER JOIN ScheduledMOIDs sm ON sm.SCHEDULEID = sr.SCHEDULEID");
        if (reportType == 6) {
            queryBuf.append(" INNER JOIN ScheduledPDInstances spi ON sm.SCHEDULEID=spi.SCHEDULEID ");
        }
        queryBuf.append(" INNER JOIN ScheduleSettings ss ON sr.SCHEDULEID=ss.SCHEDULEID  AND sm.SCHEDULEID=? JOIN ManagedObject mo ON mo.MOID=sm.MOID");
        columns = (reportType == 6) ? new String[]{"moid", "name", "period", "scheduleName", "reportFormat", "instance"} : (reportType == 9) ? new String[]{"moid", "name", "period", "scheduleName", "reportFormat", "timeWindow"} : new String[]{"moid", "name", "period", "scheduleName", "reportFormat"};
        return executeQuery(queryBuf.toString(), new Long[]{new Long(scheduleID)}, columns);
    }

    /**
     * Runs an interface schedule of type 6, 7 or 9, which getScheduleNameVsID labels interface,
     * at-a-glance and interface bandwidth reports. It loads the schedule row and the interface or
     * device properties. It computes the time window, with a title suffix for partial-day windows.
     * Each type then writes either an XLS, which sends itself and returns, or a PDF. The PDF is
     * sent after the switch. Exceptions inside are printed.
     */
    public void generateIntfReport(String scheduleID, int reportType) {

        Properties scheduleProps = getIntfReportProps(scheduleID, reportType);
        if (scheduleProps != null) {
            String period = scheduleProps.getProperty("period");
            Long intfId = new Long(scheduleProps.getProperty("moid"));
            String intfName = scheduleProps.getProperty("name");
            ScheduleReportUtil obj = new ScheduleReportUtil();
            String scheduleName = scheduleProps.getProperty("scheduleName");

            Properties props = null;
            if (reportType == 7) {
                // At-a-glance schedules can target a whole device, so getDeviceProps is used. It
                // falls back to interface properties for SNMP interfaces.
                props = getDeviceProps(intfName);
            } else {
                props = getInterfaceProps(intfName);
            }
            try {
                String graphName = scheduleProps.getProperty("instance");

                String dirName = createReportDir(scheduleID, scheduleName);
                String fileName = null;

                // Derives the start, end and title from the period name. The Title copy keeps the
                // title before any time window suffix is added below.
                Properties timeProps = OpManagerChartUtil.getInstance().getTimeForGraph(period);
                timeProps.put("Title", timeProps.get("title"));

                // Converts the interface period into an availability period so a TimeObject can be
                // built for it.
                String availPeriod = AvailRepGenerator.getInstance().getAvailPeriodFromIntfPeriod(period);//NO I18N
                TimeObject timeQuery = AvailRepGenerator.getInstance().getTimeQuery(availPeriod, null, null);

                timeProps.put("timeQuery", timeQuery);
                Hashtable graphHash = new Hashtable();
                graphHash.put("start", timeProps.getProperty("startTime"));
                graphHash.put("end", timeProps.getProperty("endTime"));
                graphHash.put("title", timeProps.getProperty("title"));
                if (scheduleProps.getProperty("timeWindow") != null) {
                    timeProps.put("timeWindow", scheduleProps.getProperty("timeWindow"));
                }
                String timeWindow = scheduleProps.getProperty("timeWindow");
                // A window other than the full day "0-24" is added to the title; for example,
                // "9-17" gives "<title> Time Window  (9-17  )".
                if (timeWindow != null && !(timeWindow.equals("0-24"))) {
                    String tempTitle = "" + timeProps.getProperty("title");
                    tempTitle += " Time Window  (" + timeWindow + "  )";
                    timeProps.put("title", tempTitle);
                }
                Map dataMap;
                switch (reportType) {

                    // Interface graph report. An XLS format builds zoom graph details, copies any
                    // dataList and headers, sends and returns. A PDF format fetches the interface
                    // data as a map, converts it to JSON and lets generateZChart write the file.
                    // generateZChart's return value becomes the path that is sent.
                    case 6:
                        String repName = "Interface_" + graphName + "_" + intfName + "_" + schedRep.getProperDateFormat(Long.parseLong(scheduleID)) + "_Report";

                        fileName = dirName + File.separator + repName + ".pdf";
                        if ((scheduleProps.getProperty("reportFormat") != null) && (scheduleProps.getProperty("reportFormat").startsWith("XLS"))) {
                            Properties xlsProps = new Properties();
                            Properties imgProps = new OpManagerChartUtil().getZoomGraphDetails(intfName, period, graphHash, null, null, graphName, scheduleProps.getProperty("reportFormat"), false);
                            xlsProps.put("data", imgProps);
                            xlsProps.put("graphName", graphName);
                            xlsProps.put("requestid", "interface");
                            if (imgProps.get("dataList") != null) {
                                xlsProps.put("dataList", imgProps.get("dataList"));
                                xlsProps.put("headers", imgProps.get("headers"));
                            }
                            xlsProps.put("scheduleName", scheduleProps.getProperty("scheduleName"));
                            xlsProps.put("deviceDisplayName", props.getProperty("name"));
                            generateAndSendXLS(xlsProps, scheduleID);
                            return;
                        } else {
                            dataMap = APIDBUtil.getInstance().getInterfaceDataFromDB(intfName, graphName, period, new Date(), new Date(), true);
                            CustomReportParams cs = new CustomReportParams();
                            cs.policyName = graphName;
                            cs.reportName = repName;
                            cs.timeToDisplay = period;
                            cs.tabletypetoView = null;
                            cs.timeKey = period;
                            cs.inventorysnapType = "MonitoringInterface";
                            cs.moduleTypeForExport = "10";
                            // The record count for the PDF is worked out from the same map that is
                            // serialized just below.
                            cs.dataCount = pdfUtil.formatJSONDataForPDF(dataMap);
                            String data = APIUtil.getInstance().mapToJSON(dataMap);
                            File file = new File(fileName);
                            file.createNewFile();
                            fileName = CustomReportUtil.getInstance().generateZChart(new JSONObject(data), file, cs);
                            break;
                        }

                    // At-a-glance report. deviceType is set only for SNMP interfaces, which get
                    // the JSON chart export. Other devices are drawn through AtAGlanceReportImpl
                    // charts and snapshot graphs and written by getCustomPDF.
                    case 7:
                        repName = "At_a_Glance_Report_" + intfName + "_" + schedRep.getProperDateFormat(Long.parseLong(scheduleID));
                        fileName = dirName + File.separator + repName + ".pdf";
                        if (props.getProperty("deviceType") != null) {
                            CustomReportParams cs = new CustomReportParams();
                            cs.reportName = "Interface At-A-Glance";
                            cs.policyName = "InterfaceAt-A-Glance";
                            cs.timeKey = period;
                            cs.timeToDisplay = period;
                            cs.inventorysnapType = "MonitoringInterface";
                            cs.moduleTypeForExport = "4";
                            Map reportData = getIntfAtAGlanceReportData(intfName, timeProps, true);
                            String data = APIUtil.getInstance().mapToJSON(reportData);
                            File file = new File(fileName);
                            file.createNewFile();
                            fileName = CustomReportUtil.getInstance().generateZChart(new JSONObject(data), file, cs);
                            break;
                        } else {
                            String time = timeProps.getProperty("title");
                            long stTime = Long.parseLong(timeProps.getProperty("startTime"));
                            long endTime = Long.parseLong(timeProps.getProperty("endTime"));
                            HashMap timeHash = new HashMap();
                            timeHash.put("StartTime", new Long(stTime));
                            timeHash.put("EndTime", new Long(endTime));
                            timeHash.put("StartDate", ReportUtil.getInstance().formatDefaultTime(new Date(stTime)));
                            timeHash.put("EndDate", ReportUtil.getInstance().formatDefaultTime(new Date(endTime)));
                            AtAGlanceReportImpl newReportImplInst = new AtAGlanceReportImpl(intfName, stTime, endTime, null, null, null, scheduleProps.getProperty("period"));
                            LinkedHashMap nameVsImageProps = newReportImplInst.getChart();
                            nameVsImageProps = newReportImplInst.getSnapshotGraphs(nameVsImageProps, false);
                            Hashtable interfaceProps = newReportImplInst.getInterfaceData();
                            String displayNameIs = props.getProperty("displayName");
                            // When the MOALIAS parameter is "true", the internal name follows the
                            // display name in brackets, for example "Router [ r1 ]".
                            if (NmsUtil.getParameter("MOALIAS") != null && NmsUtil.getParameter("MOALIAS").equals("true")) {
                                displayNameIs = displayNameIs + " [ " + intfName + " ]";
                            }
                            Object[] args = {displayNameIs};
                            String ReportHeader = MessageFormat.format(NmsUtil.GetString("webclient.reports.ataglance.header"), args);
                            String generatedAt = ReportUtil.getInstance().formatDefaultTime(new Date());
                            String timePeriod = NmsUtil.GetString("webclient.reports.ataglance.reportperiod") + " " + timeProps.getProperty("title") + " " + NmsUtil.GetString("webclient.reports.ataglance.genat") + generatedAt;
                            fileName = pdfUtil.getCustomPDF(fileName, nameVsImageProps, null, timePeriod, ReportHeader, interfaceProps);
                            break;
                        }

                    // Bandwidth report. XLS uses the fixed graph name Interface_BandWidth and
                    // sends itself. PDF reads utilisation data from the archive tables chosen for
                    // the window, with raw mode when an IfHCRaw table is among them, and renders
                    // it through generateZChart.
                    case 9:
                        if ((scheduleProps.getProperty("reportFormat") != null) && (scheduleProps.getProperty("reportFormat").startsWith("XLS"))) {
                            graphName = "Interface_BandWidth";
                            Properties imgProps = new OpManagerChartUtil().getZoomGraphDetails(intfName, scheduleProps.getProperty("period"), graphHash, null, null, graphName, scheduleProps.getProperty("reportFormat"), false);
                            Properties xlsProps = new Properties();
                            xlsProps.put("data", imgProps);
                            xlsProps.put("graphName", graphName);
                            xlsProps.put("requestid", "interface");
                            if (imgProps.get("dataList") != null) {
                                xlsProps.put("dataList", imgProps.get("dataList"));
                                xlsProps.put("headers", imgProps.get("headers"));
                            }
                            xlsProps.put("scheduleName", scheduleProps.getProperty("scheduleName"));
                            xlsProps.put("deviceDisplayName", props.getProperty("name"));
                            generateAndSendXLS(xlsProps, scheduleID);
                            return;
                        } else {
                            repName = "Bandwidth Report_" + intfName + "_" + schedRep.getProperDateFormat(Long.parseLong(scheduleID));
                            fileName = dirName + File.separator + repName + ".pdf";
                            long startTime = Long.parseLong(timeProps.getProperty("startTime"));
                            long endTime = Long.parseLong(timeProps.getProperty("endTime"));
                            List chartList = new ArrayList();
							ArrayList<String> chartNames = new ArrayList<>();
                            List seriesDataXLS = new ArrayList();
                            Map archiveTables = IntfDataTableHandler.getInstance().selectLastingTableForGraphs(startTime, endTime);
                            boolean isRaw = (archiveTables.containsKey("IfHCRaw"));
                            Properties intfProps = ScheduleReportUtil.getInstance().getInterfaceProps(intfName);
                            dataMap = APIDBUtil.getInstance().getIntfBWUtilData(intfId, intfProps, startTime, endTime, isRaw, false, true, archiveTables, chartList, chartNames, seriesDataXLS);
                            CustomReportParams cs = new CustomReportParams();
                            cs.reportName = "Interface Bandwidth";
                            cs.policyName = "IntfaceBandwidth";
                            cs.timeKey = period;
                            cs.timeToDisplay = period;
                            cs.inventorysnapType = "MonitoringInterface";
                            cs.dataCount = pdfUtil.formatJSONDataForPDF(dataMap);
                            cs.moduleTypeForExport = "10";
                            String data = APIUtil.getInstance().mapToJSON(dataMap);
                            File file = new File(fileName);
                            file.createNewFile();
                            fileName = CustomReportUtil.getInstance().generateZChart(new JSONObject(data), file, cs);
                            break;
                        }
                }
                // Only the PDF paths reach this point, because both XLS paths return after
                // generateAndSendXLS has already sent their file.
                File file = new File(fileName);
                schedRep.sendType(new Long(scheduleID), dirName, fileName, file.length());

            } catch (Exception exp) {
                exp.printStackTrace();
            }

        }

    }

    /**
     * Returns interface properties plus deviceType "interface" for an SNMP interface. For any
     * other object it returns only displayName. The object is looked up through the TopoAPI
     * obtained from NmsUtil.
     */
    private Properties getDeviceProps(String deviceName) {

        ManagedObject deviceObject = null;
        Properties p = new Properties();

        try {
            TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            deviceObject = topoAPI.getByName(deviceName);
        } catch (Exception noMoException) {
            noMoException.printStackTrace();
        }
        if (deviceObject instanceof com.adventnet.nms.topodb.SnmpInterface) {
            p = getInterfaceProps(deviceName);
            p.setProperty("deviceType", "interface");
        } else {
            String displayNameIs = deviceObject.getDisplayName();
            p.setProperty("displayName", displayNameIs);
        }

        return p;
    }

    /**
     * Runs a custom report schedule. It collects the scheduled instance names and then the
     * scheduled poll IDs into one list, in that order. It reads the device and period, builds
     * every graph through generateCustomGraphs, and writes CustomReport_<date>.pdf with a start,
     * end and device header. The file is then sent.
     */
    public void generateCustomReportPDF(String scheduleID) {
        String graphQuery = "select INSTANCE  from ScheduledPDInstances where SCHEDULEID=?";
        try {
            Connection conn = ConnectionPool.getInstance().getConnection();
            PreparedStatement stmt = conn.prepareStatement(graphQuery);
            stmt.setLong(1, new Long(scheduleID));
            List graphList = new ArrayList();
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                graphList.add(rs.getString("INSTANCE"));
            }
            stmt = conn.prepareStatement("select POLLID from ScheduledPDIds where SCHEDULEID=?");
            stmt.setLong(1, new Long(scheduleID));
            rs = stmt.executeQuery();
            while (rs.next()) {
                graphList.add(rs.getString("POLLID"));
            }
            String[] graphNames = new String[graphList.size()];
            graphList.toArray(graphNames);
            String userName = ITOMAAAUtil.getSuperAdminUserName();
            String query = "select sm.MOID, srtd.TimePeriod, sr.SCHEDULENAME, mo.NAME, mo.DISPLAYNAME from ScheduledMOIDs sm INNER JOIN ScheduleReportTypeDetails srtd ON  sm.SCHEDULEID= srtd.SCHEDULEID INNER JOIN ScheduleReports sr ON  srtd.SCHEDULEID= sr.SCHEDULEID INNER JOIN ManagedObject mo ON mo.MOID=sm.MOID AND sr.SCHEDULEID=?";
            String[] columns = {"moid", "timePeriod", "scheduleName", "name", "displayName"};
            Properties scheduleProps = executeQuery(query, new Long[]{new Long(scheduleID)}, columns);
            Map customMap;
            if (scheduleProps != null) {
                String deviceName = scheduleProps.getProperty("name");
                Properties timeProps = OpManagerChartUtil.getInstance().getTimeForGraph(scheduleProps.getProperty("timePeriod"));
                Long startTime = new Long(timeProps.getProperty("startTime"));
                Long endTime = new Long(timeProps.getProperty("endTime"));
                customMap = generateCustomGraphs(userName, deviceName, graphNames, scheduleProps.getProperty("timePeriod"), null, null, null, scheduleID, scheduleProps.getProperty("displayName"), String.valueOf(startTime), String.valueOf(endTime));
                Map hdrMap = new LinkedHashMap();
                hdrMap.put("start", new Date(startTime.longValue()));
                hdrMap.put("end", new Date(endTime.longValue()));
                hdrMap.put("deviceName", scheduleProps.getProperty("displayName"));
                String scheduleName = scheduleProps.getProperty("scheduleName");
                String dirName = createReportDir(scheduleID, scheduleName);
                String fName = "CustomReport_" + schedRep.getProperDateFormat(Long.parseLong(scheduleID)) + ".pdf";
                String fileName = dirName + File.separator + fName;
                // The cast to TreeMap holds because generateCustomGraphs always builds its result
                // as a TreeMap.
                pdfUtil.getCustomPDF(fileName, (TreeMap) customMap, dirName, hdrMap, ReportConstants.SCHEDULE_REPORT_HOME);
                File file = new File(fileName);
                schedRep.sendType(new Long(scheduleID), dirName, fileName, file.length());
            }

        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Draws each requested graph for a device and returns a TreeMap sorted by key. ZOOM charts are
     * stored under the parameter name. Other charts are stored as title to image file name. Graphs
     * that fail with NODATA are stored as display name to NODATA. Every parameter other than
     * "stat" is treated as a PolledData ID and replaced by its policy name. iVal optionally limits
     * which interface instances are drawn. Any exception ends the loop, and the map built so far
     * is returned.
     */
    public Map generateCustomGraphs(String userName, String deviceName, String[] params, String domainRange, HttpServletResponse response, HttpSession session, String[] iVal, String scheduleID, String displayName, String startTime, String endTime) {
        Vector utilVec = new Vector();
        Properties prop = new Properties();
        // Chart defaults for every graph in the report: new period ranges, AREA charts, 400 by 300
        // images, and the given start and end strings.
        prop.setProperty("NewPeriodRanges", "true");
        prop.setProperty("domainRange", domainRange);
        prop.setProperty("chartType", "AREA");
        prop.setProperty("deviceDisplayName", displayName);
        prop.setProperty("nameOfTheMO", deviceName);
        prop.setProperty("Height", "300");
        prop.setProperty("Width", "400");
        prop.setProperty("startTime", startTime);
        prop.setProperty("endTime", endTime);
        // Graphs named in this list are always drawn from the first five instances and never
        // filtered by iVal.
        utilVec.addElement("CPUUtilization");
        utilVec.addElement("DiskUtilization");
        utilVec.addElement("PhysicalMemoryUtilization");
        utilVec.addElement("MemoryUtilization");
        utilVec.addElement("VirtualMemoryUtilization");

        Map nProp = new java.util.TreeMap();
        String fileName;
        OpManagerChartUtil chartutil = new OpManagerChartUtil();
        PrintWriter out = null;
        try {
            if(response != null){
                out = response.getWriter();
            }
            Properties dataProps = DataCollectionForDevice.getInstance().getAllDataCollPropsAssociatedWithAgent_New(deviceName, null, null);
            for (int i = 0; i < params.length; i++) {
                String paramter = params[i];
                // A PolledData ID is resolved to its policy name. That name is written into the
                // shared prop and becomes the key for this graph.
                if (!params[i].equalsIgnoreCase("stat")) {
                    String[] columns = {"index", "oid", "graphName"};
                    Properties pdProp = executeQuery("select NAME, OID, POLICYNAME from PolledData where ID=?", new Object[]{params[i]}, columns);
                    prop.setProperty("graphName", pdProp.getProperty("graphName"));
                    prop.setProperty("oid", pdProp.getProperty("oid"));
                    if (prop.getProperty("graphName").equals("PartitionWiseDiskDetails")) {
                        prop.setProperty("index", pdProp.getProperty("index"));
                    }
                    paramter = prop.getProperty("graphName");
                }
                prop.setProperty("graphName", paramter);
                Vector dataVec = DataCollectionForDevice.getInstance().getInstanceForDevice(prop);
                Properties graphImgProp = null;
                Properties dProps = DataCollectionForDevice.getInstance().getAllDataCollPropsAssociatedWithAgent_New(deviceName, null, null);
                Properties repProp = getPolicyNamesVsDisplay(dProps);
                Properties resProp = getInterfaceDataForGraph(deviceName, paramter);
                Vector resVec = (Vector) resProp.get("Vector");
				boolean pktLoss = false;
                // For "stat", only the Device instance of the response time series is kept. That
                // series is wrapped as an extra "Response Time" entry on the instance vector, and
                // pktLoss marks that this happened.
                if (paramter.equals("stat")) {
                    //for Pkt loss do with vector created newly
                    Vector newCustVec = new Vector();
                    Enumeration en = resVec.elements();
                    while (en.hasMoreElements()) {
                        Properties prop1 = (Properties) en.nextElement();
                        String propName = prop1.getProperty("name");
                        if (propName.equals("stat")) {
                            pktLoss = true;
                            if (prop1.getProperty("instance").equals("Device")) {
                                newCustVec.addElement(prop1);
                            }
                            resVec = newCustVec;
                        }
                    }
                    Properties statProp = new Properties();
                    statProp.put("Vector", resVec);
                    statProp.setProperty("DISPLAYNAME", "Response Time");
                    statProp.setProperty("YAXISTEXT", "Response Time (in ms)");
                    dataVec.addElement(statProp);
                }

                // With no interface filter, a utilization graph, or at most one result series, the
                // first five instances are used; for example, eight instances give the first five.
                // Otherwise the instances are narrowed to iVal unless this is the packet loss
                // graph.
                if ((iVal == null || (iVal.length == 1 && "".equals(iVal[0]))) || (paramter != null && utilVec.contains(paramter)) || (resVec == null || resVec.size() == 1)) {
                    Vector newCustVec = new Vector();
                    if (dataVec != null && !dataVec.isEmpty() && dataVec.size() > 5) {
                        Properties newProp = new Properties();
                        for (int c = 0; c < 5; c++) {
                            newProp = (Properties) dataVec.elementAt(c);
                            newCustVec.addElement(newProp);
                        }
                    } else {
                        newCustVec = dataVec;
                    }
                    graphImgProp = chartutil.getCustomGraphForInstance(deviceName, userName, domainRange, prop, newCustVec, session, out);
                } else {
					if(!pktLoss){
                    Vector intfDataVec = processInterfacesData(dataVec, iVal);
                    graphImgProp = chartutil.getCustomGraphForInstance(deviceName, userName, domainRange, prop, intfDataVec, session, out);
					}
                }
                try {
                    String cType = graphImgProp.getProperty("chartType");
                    // A ZOOM result stores its whole graph Properties under the parameter. Other
                    // results store a single title to file pair, and only when both values exist.
                    if (cType != null && !cType.equals("null")) {
                        if (cType.equals("ZOOM")) {
                            String showMult = "Yes";
                            Properties subProp = (Properties) graphImgProp.get("graph");
                            if (subProp == null) {
                                Properties eachProp = (Properties) dataProps.get(paramter);
                                String disp = eachProp.getProperty("DISPLAYNAME");
                                subProp.put(disp, "NODATA");
                            }
                            if (subProp != null) {
                                nProp.put(paramter, subProp);
                            }
                        }
                    } else {
                        Properties subProp = (Properties) graphImgProp.get(paramter);
                        fileName = null;
                        String title = null;
                        if (subProp != null) {
                            fileName = subProp.getProperty("imageFileName");
                            title = subProp.getProperty("Title");
                        }
                        if (fileName != null && title != null) {
                            nProp.put(title, fileName);
                        }
                    }
                } catch (Exception e) {
                    String res = graphImgProp.getProperty(paramter);
                    if (res != null && res.equals("NODATA")) {
                        if (repProp != null) {
                            String disp = (String) repProp.get(paramter);
                            if (disp != null) {
                                nProp.put(disp, res);
                            } else {
                                nProp.put(paramter, res);
                            }
                        } else {
                            nProp.put(paramter, res);
                        }
                    }
                }

            }
        } catch (Exception e) {
            System.out.println("Exception while getting PrintWriter for Custom Reports" + e);
            e.printStackTrace();
        }
        return nProp;
    }

    /**
     * Maps each data collection entry's policyName to its DISPLAYNAME. If two entries share a
     * policy name, the one enumerated last wins.
     */
    public Properties getPolicyNamesVsDisplay(Properties dataProps) {
        Hashtable p = new Hashtable();
        ArrayList pol = new ArrayList();
        ArrayList disp = new ArrayList();
        Properties newProp = new Properties();
        Properties eachProp = new Properties();
        Enumeration en = dataProps.keys();
        while (en.hasMoreElements()) {
            String dataName = (String) en.nextElement();
            eachProp = (Properties) dataProps.get(dataName);
            newProp.setProperty(eachProp.getProperty("policyName"), eachProp.getProperty("DISPLAYNAME"));
        }
        return newProp;
    }

    /**
     * Builds a data request for one graph on a device and sends it through RequestDispatcher.
     * "stat", or an entry whose name is "stat", uses the fixed stat name and OID. A node-type
     * entry uses its own name. Any other entry uses its policy name. A dispatch failure is printed
     * and an empty Properties is returned.
     */
    public Properties getInterfaceDataForGraph(String deviceName, String grName) {
        Properties p = new Properties();
        Properties dProps = DataCollectionForDevice.getInstance().getAllDataCollPropsAssociatedWithAgent_New(deviceName, null, null);
        Properties nameProp = getPolicyNamesVsNames(dProps);
        Properties tempProp = new Properties();
        tempProp.setProperty("AgentName", deviceName);
        if (grName.equals("stat")) {
            tempProp.setProperty("PolledDataName", "stat");
            tempProp.setProperty("OID", "2.2.1.16");
        } else {
            // The graph parameter is a policy name, so it is first mapped back to the data
            // collection key that holds the entry's details.
            String dataName = nameProp.getProperty(grName);
            Properties eachProp = (Properties) dProps.get(dataName);
            if (eachProp.getProperty("name").equals("stat")) {
                tempProp.setProperty("PolledDataName", "stat");
                tempProp.setProperty("OID", "2.2.1.16");
            } else {
                if (eachProp.getProperty("type").equals("node")) {
                    tempProp.setProperty("PolledDataName", eachProp.getProperty("name"));
                    tempProp.setProperty("OID", eachProp.getProperty("oid"));
                } else {
                    tempProp.setProperty("PolledDataName", eachProp.getProperty("policyName"));
                    tempProp.setProperty("OID", eachProp.getProperty("oid"));
                }
            }
        }
        try {
            p = RequestDispatcher.getInstance().getResultForRequest(tempProp, 116, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return p;
    }

    /**
     * Builds the reverse lookup used above: policyName to data collection key, with later
     * duplicates overwriting earlier ones.
     */
    public Properties getPolicyNamesVsNames(Properties dataProps) {
        Hashtable p = new Hashtable();
        ArrayList pol = new ArrayList();
        ArrayList name = new ArrayList();
        Properties newProp = new Properties();
        Properties eachProp = new Properties();
        Enumeration en = dataProps.keys();
        while (en.hasMoreElements()) {
            String dataName = (String) en.nextElement();
            eachProp = (Properties) dataProps.get(dataName);
            newProp.setProperty(eachProp.getProperty("policyName"), dataName);
        }
        return newProp;
    }

    /**
     * Keeps only the sub-entries whose instance appears in intVal; for example, {"eth0"} drops
     * eth1 and keeps eth0. Each graph's "Vector" is replaced in the Properties objects passed in,
     * so the input vector sees the change too. The returned vector holds those same objects.
     * Sub-entries with no instance are dropped.
     */
    public Vector processInterfacesData(Vector dataVec, String[] intVal) {
        Vector newDataVec = new Vector();
        for (int i = 0; i < dataVec.size(); i++) {
            Properties eachProp = (Properties) dataVec.elementAt(i);
            Vector intVec = (Vector) eachProp.get("Vector");
            Vector newIntVec = new Vector();
            for (int j = 0; j < intVec.size(); j++) {
                Properties dataProp = (Properties) intVec.elementAt(j);
                String keyVal = dataProp.getProperty("instance");
                if (keyVal != null) {
                    if (hasString(intVal, keyVal)) {
                        newIntVec.add(dataProp);
                    }
                }
            }
            eachProp.put("Vector", newIntVec);
            newDataVec.addElement(eachProp);
        }
        return newDataVec;
    }

    /**
     * Exact, case-sensitive linear search. It returns false for an empty array.
     */
    public boolean hasString(String[] src, String strToCheck) {
        for (int i = 0; i < src.length; i++) {
            if (src[i].equals(strToCheck)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chart type name to stored chart ID. A new map is built on each call, in a fixed insertion
     * order that getChartTypeFromDB scans.
     */
    public Map getChartMap() {
        Map chartMap = new LinkedHashMap();
        chartMap.put("AREA", new Integer(104));
        chartMap.put("BAR", new Integer(102));
        chartMap.put("LINE", new Integer(103));
        chartMap.put("ZOOM", new Integer(101));
        return chartMap;
    }

    /**
     * Splits on commas. StringTokenizer skips empty tokens, so "a,,b" gives {"a","b"}.
     */
    private String[] tokenizeString(String str) {
        StringTokenizer token = new StringTokenizer(str, ",");
        int length = token.countTokens();
        String s[] = new String[length];
        for (int i = 0; i < length; i++) {
            s[i] = token.nextToken();
        }
        return s;
    }

    /**
     * Splits on commas and parses each token as an int, so "1,2" gives {1,2}. A token with spaces
     * or letters throws NumberFormatException.
     */
    private int[] tokenizeInt(String str) {
        StringTokenizer token = new StringTokenizer(str, ",");
        int length = token.countTokens();
        int flt[] = new int[length];
        for (int i = 0; i < length; i++) {
            String s = token.nextToken();
            if (s != null) {
                flt[i] = Integer.parseInt(s);
            }
        }
        return flt;
    }

    /**
     * Runs a parameterized query and returns only its first row, with column i stored under
     * columns[i-1]. Long and Integer parameters are bound as numbers and everything else as a
     * String. Null values and the literal text "null" are left out. No row, or an SQLException,
     * gives null. The result set and statement are closed in finally.
     */
    public Properties executeQuery(String query, Object[] paramArr, String[] columns) {
        Properties result = null;

        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            for (int i = 1; i <= paramArr.length; i++) {
                if (paramArr[i - 1] instanceof Long) {
                    ps.setLong(i, ((Long) paramArr[i - 1]).longValue());
                } else if (paramArr[i - 1] instanceof Integer) {
                    ps.setInt(i, ((Integer) paramArr[i - 1]).intValue());
                } else {
                    ps.setString(i, (String) paramArr[i - 1]);
                }
            }
            // Prints every query to standard output before it runs.
            System.out.println(" Query " + query);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = new Properties();
                for (int i = 1; i <= columns.length; i++) {
                    if ((rs.getString(i) != null) && (!rs.getString(i).equalsIgnoreCase("null"))) {
                        result.setProperty(columns[i - 1], rs.getString(i));
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
        }
        return result;
    }

    /**
     * Report type ID, as a string, to localized label, in type order 1 to 14. Other methods branch
     * on these IDs, such as 7, 8, 9 and 14. IDs 12 and 13 pass plain text to GetString instead of
     * a resource key.
     */
    public Map getScheduleNameVsID() {
        Map scheduleNameVsID = new LinkedHashMap();
        scheduleNameVsID.put(Integer.toString(1), NmsUtil.GetString("webclient.admin.schedulereports.deviceavailrep"));
        scheduleNameVsID.put(Integer.toString(2), NmsUtil.GetString("webclient.admin.schedulereports.allrep"));
        scheduleNameVsID.put(Integer.toString(3), NmsUtil.GetString("webclient.admin.schedulereports.availrep"));
        scheduleNameVsID.put(Integer.toString(4), NmsUtil.GetString("webclient.admin.schedulereports.processmonrep"));
        scheduleNameVsID.put(Integer.toString(5), NmsUtil.GetString("webclient.admin.schedulereports.graphrep"));
        scheduleNameVsID.put(Integer.toString(6), NmsUtil.GetString("webclient.admin.schedulereports.interfacerep"));
        scheduleNameVsID.put(Integer.toString(7), NmsUtil.GetString("webclient.admin.schedulereports.ataglancerep"));
        scheduleNameVsID.put(Integer.toString(8), NmsUtil.GetString("webclient.admin.schedulereports.respacketlossrep"));
        scheduleNameVsID.put(Integer.toString(9), NmsUtil.GetString("webclient.admin.schedulereports.intfbandwidthrep"));
        scheduleNameVsID.put(Integer.toString(10), NmsUtil.GetString("webclient.admin.schedulereports.customreports"));
        scheduleNameVsID.put(Integer.toString(11), NmsUtil.GetString("webclient.admin.schedulereports.vmwarereports"));
        scheduleNameVsID.put(Integer.toString(12), NmsUtil.GetString("Custom Reports"));
        scheduleNameVsID.put(Integer.toString(13), NmsUtil.GetString("Advanced Reports"));
        scheduleNameVsID.put(Integer.toString(14), NmsUtil.GetString("webclient.opm.reports.forecasttrend.name"));
        return scheduleNameVsID;
    }

    /**
     * Availability data type code to localized label. "0" is inserted last, so it is listed last.
     */
    public Map getAvailabilityDataTypeVsID() {
        Map availabilityDataTypeVsID = new LinkedHashMap();
        availabilityDataTypeVsID.put("1", NmsUtil.GetString("webclient.admin.schedulereports.distavairep"));
        availabilityDataTypeVsID.put("2", NmsUtil.GetString("webclient.admin.schedulereports.leastavailrep"));
        availabilityDataTypeVsID.put("0", NmsUtil.GetString("webclient.admin.schedulereports.avgavailrep"));
        return availabilityDataTypeVsID;
    }

    /**
     * Cleans schedules for the comma-separated object names. Each "?" in the template becomes one
     * placeholder per name, and the names are bound once for each of the three IN lists; for
     * example, "a,b" binds a,b,a,b,a,b. Rows with TYPEID above 2 delete the whole schedule. TYPEID
     * 1 or 2 (device availability and all-devices reports in getScheduleNameVsID) only removes the
     * object ID from ScheduledMOIDs. Errors are logged and the method still returns true.
     */
    public boolean deleteReportsForMO(String nodeName) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String[] deviceNames = nodeName.split(",");
            StringBuffer psToReplaceChars = new StringBuffer("");
            for (int i = 0; i < deviceNames.length; i++) {
                psToReplaceChars.append("?" + ",");
            }
            String queryBuf = "SELECT TYPEID, sr.SCHEDULEID , mo.MOID AS count FROM  ScheduleReports AS sr INNER JOIN ScheduledMOIDs AS mo ON mo.SCHEDULEID=sr.SCHEDULEID AND mo.MOID IN ( SELECT MOID from ManagedObject mobj where mobj.NAME IN ( select ip.NAME from IpAddress ip INNER JOIN SnmpInterface si ON ip.NAME=si.NAME where ip.PARENTNODE IN (?)) OR mobj.NAME IN (?) OR PARENTKEY IN (?))";
            // String.replace swaps every "?", so all three IN lists receive the same placeholder
            // list.
            queryBuf = queryBuf.replace("?", psToReplaceChars.substring(0, psToReplaceChars.length() - 1));
            stmt = NmsUtil.relapi.getPreparedStatement(queryBuf);
            int counter = 1;
            for (int i = 0; i < 3; i++) {
                for (String deviceName : deviceNames) {
                    stmt.setString(counter, deviceName);
                    counter++;
                }
            }
            rs = stmt.executeQuery();
            StringBuffer scheduleIDs = new StringBuffer();
            StringBuffer deleteMoIDsFor = new StringBuffer();
            while (rs.next()) {
                if (rs.getLong("TYPEID") > 2) {
                    scheduleIDs.append(rs.getString("SCHEDULEID") + ",");
                } else {
                    // the MOID is selected under the name count
                    deleteMoIDsFor.append(rs.getString("count") + ",");
                }
            }
            if (scheduleIDs.toString().endsWith(",")) {
                OpManagerLogger.printLog(1, "Deleting schedulereports as device is deleted , moids " + scheduleIDs);
                // The trailing comma is turned into a space so the ID list can be placed straight
                // into the IN clause.
                scheduleIDs.setCharAt(scheduleIDs.length() - 1, ' ');
                NmsUtil.relapi.execute(" DELETE from ScheduleReports where SCHEDULEID IN ( " + scheduleIDs.toString() + " )");
            }
            if (deleteMoIDsFor.toString().endsWith(",")) {
                OpManagerLogger.printLog(1, "Deleting moids from ScheduledMoids table, moids : " + deleteMoIDsFor);
                deleteMoIDsFor.setCharAt(deleteMoIDsFor.length() - 1, ' ');
                NmsUtil.relapi.execute(" DELETE from ScheduledMOIDs where MOID IN ( " + deleteMoIDsFor.toString() + " )");
            }
        } catch (Exception exp) {
            OpManagerLogger.printErr(1, "Exception while deleting moids from Scheduledmoids or while deleting scheduledreports when device(s) is deleted", exp);
            exp.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception ex) {

                }
            }
        }
        return true;
    }

    /**
     * Period key to localized label. The map is a LinkedHashMap, so putting "Today" a second time
     * replaces its label but keeps its first position.
     */
    public Map getTimeListVsDisplayNameMap() {
        Map timeListVsDisplayNames = new LinkedHashMap();
        timeListVsDisplayNames.put("twelvehours", NmsUtil.GetString("webclient.reports.timeframe.last12hrs"));
        timeListVsDisplayNames.put("twfourhours", NmsUtil.GetString("webclient.reports.timeframe.last24hrs"));
        timeListVsDisplayNames.put("Today", NmsUtil.GetString("webclient.reports.topN.today"));
        timeListVsDisplayNames.put("Yesterday", NmsUtil.GetString("webclient.reports.topN.yesterday"));
        timeListVsDisplayNames.put("Last_7_Days", NmsUtil.GetString("webclient.reports.topN.last7days"));
        timeListVsDisplayNames.put("Last_30_Days", NmsUtil.GetString("webclient.reports.topN.last30days"));
        timeListVsDisplayNames.put("thisweek", NmsUtil.GetString("webclient.reports.timeframe.thisweek"));
        timeListVsDisplayNames.put("thismonth", NmsUtil.GetString("webclient.reports.timeframe.thismonth"));
        timeListVsDisplayNames.put("lastweek", NmsUtil.GetString("webclient.reports.timeframe.lastweek"));
        timeListVsDisplayNames.put("Last_Month", NmsUtil.GetString("webclient.reports.timeframe.lastmonth"));
        timeListVsDisplayNames.put("custom", NmsUtil.GetString("webclient.reports.topN.custperiod"));
        timeListVsDisplayNames.put("Next_12_hours", NmsUtil.GetString("webclient.opm.dashboard.forecasttrend.next12hours"));
        timeListVsDisplayNames.put("Next_24_hours", NmsUtil.GetString("webclient.opm.dashboard.forecasttrend.next24hours"));
        timeListVsDisplayNames.put("Today", NmsUtil.GetString("webclient.devices.graph.Today"));
        timeListVsDisplayNames.put("This_Week", NmsUtil.GetString("webclient.reports.timeframe.thisweek"));
        timeListVsDisplayNames.put("Next_7_days", NmsUtil.GetString("webclient.opm.dashboard.forecasttrend.next7days"));
        timeListVsDisplayNames.put("Next_14_days", NmsUtil.GetString("webclient.opm.dashboard.forecasttrend.next14days"));

        return timeListVsDisplayNames;
    }

    /**
     * Writes and sends a spreadsheet. The header lists device, period, start and end. Forecast
     * reports take dates from startTime and endTime, which may be String or Long. Forecast
     * interface reports also replace the device row with interface and monitor rows. Other reports
     * derive dates from the period. The file is "<deviceDisplayName>_<graphName>.xlsx", with the
     * same characters replaced as in PDF names. A generation error is printed and the file is
     * still passed to sendType.
     */
    public void generateAndSendXLS(Properties graphProps, String scheduleID) {
        try {
            XLUtil xlUtil = new XLUtil();
            LinkedHashMap hdrMap = new LinkedHashMap();
            hdrMap.put("Device Name", graphProps.getProperty("deviceDisplayName"));
            
            //isForecast
            String isForecast = graphProps.getProperty("isForecast");
            Properties prop = null;
            if("true".equals(isForecast)){
                String isInterface = graphProps.getProperty("isForecastInterface", "");
                if(isInterface.equals("true")){
                    hdrMap.remove("Device Name");
                    hdrMap.put(NmsUtil.GetString("webclient.topo.interfaceName"), graphProps.getProperty("deviceDisplayName"));
                    hdrMap.put(NmsUtil.GetString("webclient.reports.tags.monitorname"), graphProps.getProperty("graphName"));
                }
                prop = new Properties();
                Long startLong = 0L;
                Long endLong = 0L;
                if(graphProps.get("startTime") instanceof String){
                    startLong = Long.valueOf((String) graphProps.get("startTime"));
                }
                else{
                    startLong = (Long) graphProps.get("startTime");
                }
                if(graphProps.get("endTime") instanceof String){
                    endLong = Long.valueOf((String) graphProps.get("endTime"));
                }
                else{
                    endLong = (Long) graphProps.get("endTime");
                }
                prop.put("startDate", ReportUtil.getInstance().formatDefaultTime(new Date(startLong))); //No I18N
                prop.put("endDate", ReportUtil.getInstance().formatDefaultTime(new Date(endLong))); //No I18N
            }
            else{
                prop = OpManagerChartUtil.getInstance().getTimeForGraph(graphProps.getProperty("domainRange"));
            }
            // Yields a null Period entry when domainRange is not a key of the period map.
            hdrMap.put("Period", getTimeListVsDisplayNameMap().get(graphProps.getProperty("domainRange")));
            hdrMap.put("Start Time", prop.get("startDate"));
            hdrMap.put("End Time", prop.get("endDate"));
            graphProps.put("headerMap", hdrMap);
            String dirName = createReportDir(scheduleID, graphProps.getProperty("scheduleName"));
            String fullFileName = dirName + File.separator + graphProps.getProperty("deviceDisplayName") + "_" + graphProps.getProperty("graphName").replaceAll("['\\\\''/''?'':''*''>''>''|']", "_") + ".xlsx";
            graphProps.put("fullFilePath", fullFileName);
            File file = new File(fullFileName);
            try {
                xlUtil.generateXLSReport(graphProps);
            } catch (Exception e) {
                e.printStackTrace();
            }
            schedRep.sendType(new Long(scheduleID), dirName, fullFileName, file.length());
        } catch (Exception exp) {
            System.out.println(" Unable to generate XLS." + exp.getMessage());
            exp.printStackTrace();
        }
    }

    /**
     * Builds the interface details header from stored image properties. The interface name row
     * shows intfDisplayName instead of IfName. Missing keys become null values, which a
     * LinkedHashMap accepts.
     */
    public Map getInterfDetailsFromImgProps(Properties intfProps) {
        try {
            Map intfHeaders = new LinkedHashMap();
            intfHeaders.put(NmsUtil.GetString("webclient.devices.details.parentname"), intfProps.get("name"));
            intfHeaders.put(NmsUtil.GetString("webclient.devices.details.ifname"), intfProps.get("intfDisplayName"));
            intfHeaders.put(NmsUtil.GetString("webclient.map.actions.ifdescr"), intfProps.get("IfDesc"));
            intfHeaders.put(NmsUtil.GetString("webclient.map.actions.ifindex"), intfProps.get("IfIndex"));
            intfHeaders.put(NmsUtil.GetString("webclient.devices.details.rxbandwidth"), intfProps.get("InSpeed"));
            intfHeaders.put(NmsUtil.GetString("webclient.devices.details.txbandwidth"), intfProps.get("OutSpeed"));
            intfHeaders.put(NmsUtil.GetString("webclient.devices.details.circuitid"), intfProps.get("CircuitID"));
            return intfHeaders;
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the scheduled instance and its mapped entity ID for a schedule. It sets perVM to
     * "true" when the instance contains "PerVM", and always records the device ID and report type
     * in the parameter map.
     */
    public void fillVMWareReportDetail(ReportParams params, long scheduleId) {
        StringBuffer selectQry = new StringBuffer("select INSTANCE,ENTITY_ID from ScheduledPDInstances join ScheduledMOIDs on ScheduledMOIDs.SCHEDULEID=ScheduledPDInstances.SCHEDULEID join VIEntityMOMap on VIEntityMOMap.MO_ID=ScheduledMOIDs.MOID where ScheduledMOIDs.SCHEDULEID=?");

        String[] columns = new String[]{"INSTANCE", "ENTITY_ID"};
        Properties details = executeQuery(selectQry.toString(), new Long[]{(Long) scheduleId}, columns);
        String repType = details.getProperty("INSTANCE");
        if (repType != null && repType.indexOf("PerVM") != -1) {
            params.parameterMap.put("perVM", "true");
        }
        params.parameterMap.put("vmDeviceId", details.getProperty("ENTITY_ID"));
        params.parameterMap.put("vmReportType", repType);
    }

    /**
     * Range filter keys. The eleven entries line up by index with the eleven labels from
     * getRangeListDisplayNames.
     */
    public String[] getRangeList() {
        String rangeList[] = {"All", "Top 10", "Top 25", "Top 50", "Top 100", "Top 1000", "Bottom 10", "Bottom 25", "Bottom 50", "Bottom 100", "Bottom 1000"};
        return rangeList;
    }

    public String[] getRangeListDisplayNames() {
        String rangeDisplayList[] = {NmsUtil.GetString("widget.status.all"), NmsUtil.GetString("webclient.report.range.top10"), NmsUtil.GetString("webclient.report.range.top25"), NmsUtil.GetString("webclient.report.range.top50"), NmsUtil.GetString("webclient.report.range.top100"), NmsUtil.GetString("webclient.report.range.top1000"), NmsUtil.GetString("webclient.report.range.bottom10"), NmsUtil.GetString("webclient.report.range.bottom25"), NmsUtil.GetString("webclient.report.range.bottom50"), NmsUtil.GetString("webclient.report.range.bottom100"), NmsUtil.GetString("webclient.report.range.bottom1000")};
        return rangeDisplayList;
    }

    /**
     * Lists every MOGroup object as name to display name. A failure is printed and whatever was
     * read is returned.
     */
    public Properties getAllBusinessViewList() {
        Properties p = new Properties();
        Statement stmt = null;
        ResultSet rs = null;
        try {
            String query = "SELECT NAME,DISPLAYNAME from ManagedObject where TYPE='MOGroup'";
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery(query);
            while (rs.next()) {
                p.setProperty(rs.getString(1), rs.getString(2));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ee) {
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ee) {
            }
        }
        return p;
    }

    /**
     * Lists business view group names with their map labels. When customerLogin is "true", the
     * query joins the user-to-view mapping and AaaLogin, limited to userName, which is then the
     * only bound parameter. The central view skip clause is always appended, and the query runs on
     * the report connection.
     */
    public Properties getBvlist(String customerLogin, String userName) {
        Properties viewProp = new Properties();
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            StringBuffer selectQuery = new StringBuffer();
            String dbString = PureServerUtils.getDatabaseName();
            selectQuery.append("SELECT BusinessViewDetails.GROUPNAME,MapDB.LABEL FROM BusinessViewDetails inner join MapDB on MapDB.NAME=BusinessViewDetails.NAME");
            boolean isParamAdded = false;
            if (customerLogin != null && customerLogin.equals("true")) {
                selectQuery.append(" inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=? ");
                isParamAdded = true;
            }
            selectQuery.append(BusinessViewUtil.getInstance().getCentralBVSkipWhereClause());
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getReportConnection().prepareStatement(selectQuery.toString());
            if (isParamAdded) {
                ps.setString(1, userName);
            }
            rs = ps.executeQuery();
            while (rs.next()) {
                viewProp.setProperty(rs.getString(1), rs.getString(2));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        return viewProp;
    }

    /**
     * Fills delivery settings from the form. PDF blanks Publishto. XLSMERGE is tested before XLS
     * because it also starts with "XLS". The send type then overwrites one target: for example,
     * XLS with Email ends with Publishto as publishmails, Emailto as mails and Sendtype EMAIL.
     */
    public void setFormatAndSendType(Properties modprop, Map responseMap) {
        String reportFormatType = modprop.getProperty("ReportFormatType");
        if (reportFormatType.startsWith("PDF")) {
            responseMap.put("Publishto", " ");
            responseMap.put("ReportFormatType", "PDF");
        } else if (reportFormatType.startsWith("XLSMERGE")) {
            responseMap.put("Publishto", modprop.getProperty("publishmails"));
            responseMap.put("Emailto", " ");
            responseMap.put("ReportFormatType", "XLSMERGE");
        } else if (reportFormatType.startsWith("XLS")) {
            responseMap.put("Publishto", modprop.getProperty("publishmails"));
            responseMap.put("Emailto", " ");
            responseMap.put("ReportFormatType", "XLS");
        }

        String sendType = modprop.getProperty("sendType");
        if (sendType.equals("Email")) {
            responseMap.put("Emailto", modprop.getProperty("mails"));
            responseMap.put("Sendtype", "EMAIL");
        } else if (sendType.equals("Publish")) {
            responseMap.put("Publishto", modprop.getProperty("publishmails"));
            responseMap.put("Sendtype", "PUBLISH");
        }
    }

    /**
     * The publish and attach messages turn each newline into "%0A", the percent-encoded line feed.
     * mailMsg keeps its raw newlines.
     */
    public void setMailSubjectAndMsg(Map responseMap) {
        responseMap.put("mailSubject", NmsUtil.GetString("webclient.admin.schedulerep.mailsub"));
        responseMap.put("mailMsg", NmsUtil.GetString("webclient.admin.schedulerep.mailmes5"));
        responseMap.put("publishMailMsg", ((NmsUtil.GetString("webclient.admin.schedulerep.mailmes4")).replaceAll("\n", "%0A")));
        responseMap.put("attachMailMsg", ((NmsUtil.GetString("webclient.admin.schedulerep.mailmes5")).replaceAll("\n", "%0A")));
    }

    /**
     * Offers only past periods. It removes custom, the forecast periods and This_Week, leaving ten
     * keys in insertion order, from twelvehours to Last_Month. These become parallel key and label
     * arrays.
     */
    public void updateTimePeriodList(Map responseMap) {
        Map timePeriodMap = getInstance().getTimeListVsDisplayNameMap();
        timePeriodMap.remove("custom");
        timePeriodMap.remove("Next_12_hours");
        timePeriodMap.remove("Next_24_hours");
        timePeriodMap.remove("This_Week");
        timePeriodMap.remove("Next_7_days");
        timePeriodMap.remove("Next_14_days");
        String[] periodList = new String[timePeriodMap.size()];
        String[] periodDispList = new String[timePeriodMap.size()];
        int i = 0;
        Iterator ite = timePeriodMap.keySet().iterator();
        while (ite.hasNext()) {
            periodList[i] = (String) ite.next();
            periodDispList[i] = (String) timePeriodMap.get(periodList[i]);
            i++;
        }
        responseMap.put("TimePeriodList", periodList);
        responseMap.put("TimePeriodDispList", periodDispList);
    }

    /**
     * Splits the view map into parallel arrays: NamesList holds names and DisplayNamesList holds
     * labels at the same index. The order follows Hashtable enumeration and is not sorted.
     */
    public Properties getBVNamesWithDisplayNames(Properties bvProps) {

        Properties props = new Properties();
        int len = bvProps.size();

        String[] bviewArr = new String[len];
        String[] bviewValArr = new String[len];

        int i = 0;
        Enumeration en = bvProps.keys();
        while (en.hasMoreElements()) {
            String bvName = (String) en.nextElement();
            String bvDispName = bvProps.getProperty(bvName);
            bviewArr[i] = bvDispName;
            bviewValArr[i] = bvName;
            i++;
        }
        props.put("NamesList", bviewValArr);
        props.put("DisplayNamesList", bviewArr);

        return props;
    }

    /**
     * Hour choices 0 to 23 as strings.
     */
    public String[] getHoursList() {
        String hourlist[] = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23"};
        return hourlist;
    }

    /**
     * Minute choices in five-minute steps from "00" to "55".
     */
    public String[] getMinutesList() {
        String minuteslist[] = {"00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"};
        return minuteslist;
    }

    /**
     * Format labels shown in the schedule form.
     */
    public String[] getReportFormatList() {
        String reportformatlist[] = {"PDF (.pdf, Portable Document Format)", "HTML (.html,webpage)", "CSV (.csv, Comma Separated Values)"};
        return reportformatlist;
    }

    /**
     * Day-of-month choices 1 to 31 as strings.
     */
    public String[] getDaysList() {
        String dayslist[] = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31"};
        return dayslist;
    }

    /**
     * Returns the seven localized weekday names, Monday first, at indexes 0 to 6.
     */
    public Vector getdaysVector() {
        Vector daysvector = new Vector();

        daysvector.add(0, NmsUtil.GetString("webclient.admin.scheduledt.monday"));
        daysvector.add(1, NmsUtil.GetString("webclient.admin.scheduledt.tuesday"));
        daysvector.add(2, NmsUtil.GetString("webclient.admin.scheduledt.wednesday"));
        daysvector.add(3, NmsUtil.GetString("webclient.admin.scheduledt.thursday"));
        daysvector.add(4, NmsUtil.GetString("webclient.admin.scheduledt.friday"));
        daysvector.add(5, NmsUtil.GetString("webclient.admin.scheduledt.saturday"));
        daysvector.add(6, NmsUtil.GetString("webclient.admin.scheduledt.sunday"));

        String[] daysarray = {
            NmsUtil.GetString("webclient.admin.scheduledt.monday"),
            NmsUtil.GetString("webclient.admin.scheduledt.tuesday"),
            NmsUtil.GetString("webclient.admin.scheduledt.wednesday"),
            NmsUtil.GetString("webclient.admin.scheduledt.thursday"),
            NmsUtil.GetString("webclient.admin.scheduledt.friday"),
            NmsUtil.GetString("webclient.admin.scheduledt.saturday"),
            NmsUtil.GetString("webclient.admin.scheduledt.sunday")
        };

        for (int i = 0; i < daysarray.length - 1; i++) {
            daysvector.set(i, daysarray[i]);
        }
        return daysvector;
    }

    /**
     * English weekday keys, all unchecked, for the schedule form.
     */
    public Properties getDaysSelected() {
        Properties p = new Properties();
        p.setProperty("Monday", "");
        p.setProperty("Tuesday", "");
        p.setProperty("Wednesday", "");
        p.setProperty("Thursday", "");
        p.setProperty("Friday", "");
        p.setProperty("Saturday", "");
        p.setProperty("Sunday", "");
        return p;
    }

    /**
     * Returns the twelve localized month names, January first, at indexes 0 to 11.
     */
    public Vector getmonthsvector() {
        Vector monthsvector = new Vector();
        monthsvector.add(0, NmsUtil.GetString("webclient.admin.scheduledt.january"));
        monthsvector.add(1, NmsUtil.GetString("webclient.admin.scheduledt.february"));
        monthsvector.add(2, NmsUtil.GetString("webclient.admin.scheduledt.march"));
        monthsvector.add(3, NmsUtil.GetString("webclient.admin.scheduledt.april"));
        monthsvector.add(4, NmsUtil.GetString("webclient.admin.scheduledt.may"));
        monthsvector.add(5, NmsUtil.GetString("webclient.admin.scheduledt.june"));
        monthsvector.add(6, NmsUtil.GetString("webclient.admin.scheduledt.july"));
        monthsvector.add(7, NmsUtil.GetString("webclient.admin.scheduledt.august"));
        monthsvector.add(8, NmsUtil.GetString("webclient.admin.scheduledt.september"));
        monthsvector.add(9, NmsUtil.GetString("webclient.admin.scheduledt.october"));
        monthsvector.add(10, NmsUtil.GetString("webclient.admin.scheduledt.november"));
        monthsvector.add(11, NmsUtil.GetString("webclient.admin.scheduledt.december"));

        String[] monthsarray = {
            NmsUtil.GetString("webclient.admin.scheduledt.january"),
            NmsUtil.GetString("webclient.admin.scheduledt.february"),
            NmsUtil.GetString("webclient.admin.scheduledt.march"),
            NmsUtil.GetString("webclient.admin.scheduledt.april"),
            NmsUtil.GetString("webclient.admin.scheduledt.may"),
            NmsUtil.GetString("webclient.admin.scheduledt.june"),
            NmsUtil.GetString("webclient.admin.scheduledt.july"),
            NmsUtil.GetString("webclient.admin.scheduledt.august"),
            NmsUtil.GetString("webclient.admin.scheduledt.september"),
            NmsUtil.GetString("webclient.admin.scheduledt.october"),
            NmsUtil.GetString("webclient.admin.scheduledt.november"),
            NmsUtil.GetString("webclient.admin.scheduledt.december")
        };
        for (int i = 0; i < monthsarray.length - 1; i++) {
            monthsvector.set(i, monthsarray[i]);
        }
        return monthsvector;
    }

    /**
     * English month keys, all unchecked.
     */
    public Properties getMonths() {
        Properties p = new Properties();
        p.put("January", "");
        p.put("February", "");
        p.put("March", "");
        p.put("April", "");
        p.put("May", "");
        p.put("June", "");
        p.put("July", "");
        p.put("August", "");
        p.put("September", "");
        p.put("October", "");
        p.put("November", "");
        p.put("December", "");
        return p;
    }

    /**
     * Marks each month that appears in months as "checked" and the rest as "". The match is
     * case-sensitive, so {"March"} checks March but "march" checks nothing.
     */
    public Properties selectmonths(String[] months) {
        String[] allmonths = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
        Properties props = new Properties();
        for  (int i=0;i<allmonths.length;i++){
            boolean tocheck = false;
            for (int j=0;j<months.length;j++){
                if(allmonths[i].equals(months[j])){
                    tocheck = true;
                    break;
                }
            }
            if(tocheck){
                props.put(allmonths[i],"checked");
            }else props.put(allmonths[i],"");
        }
        return props;
    }
    /**
     * Same marking for weekdays, but case-insensitive, so "monday" checks Monday.
     */
    public Properties selectDays(String[] weekdays) {
        String[] days = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
        Properties props = new Properties();
        for  (int i=0;i<days.length;i++){
            boolean tocheck = false;
            for (int j=0;j<weekdays.length;j++){
                if(days[i].equalsIgnoreCase(weekdays[j])){
                    tocheck = true;
                    break;
                }
            }
            if(tocheck){
                props.put(days[i], "checked");
            }
            else props.put(days[i], "");
        }
        return props;
    }
    
     /**
      * Returns the schedules whose time lies after startTime and at or before endTime, keyed by
      * schedule ID. A schedule with several times in the range keeps the last row read. On error,
      * the entries collected so far are returned.
      */
     public Map<Long, ScheduleObject> getScheduleObjects(long startTime, long endTime) {
        Map<Long, ScheduleObject> scheduleObjects = new HashMap<Long, ScheduleObject>();
        try {
            SelectQuery schtime = new SelectQueryImpl(new Table("ScheduleTime"));
            schtime.addSelectColumn(new Column("ScheduleTime", "*"));
            Criteria first = new Criteria(new Column("ScheduleTime", "Time"), new Long(startTime), QueryConstants.GREATER_THAN);
            Criteria finalone = first.and(new Column("ScheduleTime", "Time"), new Long(endTime), QueryConstants.LESS_EQUAL);
            schtime.setCriteria(finalone);
            DataObject dObj = DataAccess.get(schtime);
            Iterator<Row> itr = dObj.getRows("ScheduleTime");
            while (itr.hasNext()) {
                Row scheduleRow = itr.next();
                Long scheduleID = (Long) scheduleRow.get("SCHEDULEID");
                ScheduleObject schInstance = new ScheduleObject((Long) scheduleRow.get("Time"), (String) scheduleRow.get("ScheduleFrequency"), scheduleID);
                scheduleObjects.put(scheduleID, schInstance);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return scheduleObjects;
    }
     /**
      * Holds one schedule's time in milliseconds, frequency and ID. All fields are final.
      */
     public static final class ScheduleObject {

        final long time;
        final long scheduleID;
        final String scheduleFqny;

        ScheduleObject(long time, String scheduleFqny, long scheduleID) {
            this.time = time;
            this.scheduleID = scheduleID;
            this.scheduleFqny = scheduleFqny;
        }

        public long getTime() {
            return time;
        }

        public String getFrequency() {
            return scheduleFqny;
        }

        /**
         * Produces text such as "ScheduleObject-5-<date> - Frequency - Daily".
         */
        @Override
        public String toString() {
            StringBuilder str = new StringBuilder("ScheduleObject-");
            str.append(scheduleID).append("-").append(new Date(time));
            str.append(" - Frequency - " + getFrequency());
            return str.toString();
        }
    }
     /**
      * Returns true when ScheduleReports holds at least one row. An empty table or a query error
      * gives false.
      */
     public boolean isScheduleReportConfigured() {
        try {
            SelectQuery schTableRow = new SelectQueryImpl(new Table("ScheduleReports"));
            schTableRow.addSelectColumn(new Column("ScheduleReports", "*"));
            DataObject schDO = DataAccess.get(schTableRow);
            if (!schDO.isEmpty()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
