/*
 * Produces chart images and chart-ready data for device snapshot graphs, interface graphs, process
 * graphs and availability bar charts, and returns the results in Properties or maps keyed by graph
 * name. The device paths resolve a snapshot definition through SnapShotInfoParser and turn each
 * series entry into a poll-data request with getChartProperties or getChartInfoProperties. They
 * fetch the values through ReportingAPI, pass the collected Vector of series Properties to
 * ChartGenerator, and attach tabular data from getCSVData. Time windows come from getTimeForGraph
 * for named ranges or from parseAndSetDate for custom ones, and setTimeInChartProps copies them
 * into the chart settings as start and end. Process graphs flow from getDataPropsForGraph through
 * arrangeDODataInArraysForGraph and getXYDataset into generateGraph, while interface graphs build
 * SQL column expressions that IntfTemplatesDBUtil or the local getGraphProperties evaluate.
 */
package com.adventnet.me.opmanager.server.util;
import com.adventnet.me.opmanager.chart.ChartGenerator;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.fe.common.ModuleNotInitializedException;
import com.adventnet.nms.util.NmsUtil;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Vector;
import javax.servlet.http.HttpSession;
import com.adventnet.me.opmanager.server.report.ReportingAPI;
import java.util.Date;
import java.util.StringTokenizer;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfGraphsAndCharts;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.chart.ExtendedNumberAxis;
import com.adventnet.me.opmanager.chart.OpManagerServletUtilities;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil;
import com.adventnet.nms.poll.ExpressionParser;
import com.adventnet.nms.util.PureServerUtils;
import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.renderer.StandardXYItemRenderer;
import org.jfree.chart.renderer.XYAreaRenderer;
import org.jfree.data.XYSeries;
import org.jfree.data.XYSeriesCollection;
import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.sql.Timestamp;
import com.adventnet.me.opmanager.chart.LineXYChart;
import com.adventnet.me.opmanager.server.availability.AvailabilityQueryGenerator;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.NumberFormat;
import java.util.Locale;
import javax.servlet.http.HttpServletResponse;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.annotations.XYPointerAnnotation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickMarkPosition;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.XYItemRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.CategoryDataset;
import org.jfree.data.DateRange;
import org.jfree.data.DefaultCategoryDataset;
import org.jfree.data.XYDataset;
import com.adventnet.me.opmanager.chart.StackedBarChart;
import java.sql.Statement;
import java.util.Calendar;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPosition;
import org.jfree.text.TextBlockAnchor;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.TextAnchor;

/**
 * Keeps no instance state; the only fields are static. Most methods work directly on the
 * Properties, Hashtables and Vectors passed in and add keys to them, so a caller that reuses a
 * settings object will see those added keys on the next call.
 */
public class OpManagerChartUtil {

/**
 * Holds the shared instance that getInstance creates on its first call and returns on every later
 * call.
 */
private static OpManagerChartUtil chartUtil = null;

	/**
	 * Supplies the default time formatting used by getCSVData, getReportTitle, getGraphDataDetails
	 * and the Today title in getTimeForGraph.
	 */
	private static ReportUtil rep = ReportUtil.getInstance();
	/**
	 * Read once when the class loads. getTimeForGraph formats the Yesterday title with it and
	 * passes it along to getReportTitle.
	 */
	private static SimpleDateFormat sdf = rep.getDefaultDateTimeformat();

    /**
     * Creates the shared instance lazily on the first call and returns that same object on later
     * calls.
     */
    public static OpManagerChartUtil getInstance() {
        if (chartUtil == null) {
            chartUtil = new OpManagerChartUtil();
        }
        return chartUtil;
    }

    /**
     * Charts a custom set of monitors for one device. Each entry of chartsVect is either a single
     * series (it has no "Vector" key) or a group whose "Vector" holds one Properties per instance.
     * Every usable series is fetched through getDataForGraph with the fixed request id 102 and
     * collected in v; then one chart type is chosen and the whole set is drawn as one chart. The
     * result maps the graphName of prop to a Properties holding Title, imageFileName and data, or
     * to "NODATA". For zoom charts it is instead a Properties with graph and chartType keys.
     */
    public Properties getCustomGraphForInstance(String nameOfTheMO, String userName, String domainRange,Properties prop, Vector chartsVect, HttpSession session, PrintWriter out) {

        //Generate Charts
        String chartType = prop.getProperty("chartType");
        // Height and Width reach the chart generator as strings. When either is absent, the chart
        // is drawn at 600 by 300.
        String height = prop.getProperty("Height");
        String width = prop.getProperty("Width");
        String isCusReport = prop.getProperty("isCustomReport");
        String deviceDisplayName = prop.getProperty("deviceDisplayName");
        // A non-empty inst value replaces the instance of every single-series entry, so a caller
        // can chart one instance across several monitors.
        String inst = prop.getProperty("inst");
        String apiVersion = prop.getProperty("apiVersion");
        if (deviceDisplayName == null) {
            deviceDisplayName = nameOfTheMO;
            }

        if (height == null) { height = "300"; }
        if (width == null) { width = "600"; }

        String Title = "";
        String filename = "";
        Properties reqProp = new Properties();
        LinkedHashMap reqMap = new LinkedHashMap();
        Vector v = new Vector();

        try {
            String fullTitle = "";
            Enumeration enu = chartsVect.elements();
            while (enu.hasMoreElements()) {
                Properties Props = (Properties) enu.nextElement();
                Vector tempVec = (Vector) Props.get("Vector");

                // Title and fullTitle are reassigned for every entry. After the loop they reflect
                // the last entry in chartsVect, and that title labels the whole chart.
                Title = NmsUtil.GetString(Props.getProperty("DISPLAYNAME"));
                // A name over 60 characters keeps its first 60 characters and gains three dots, so
                // a 75-character name becomes 63 characters long.
                Title = Title.length() > 60 ? Title.substring(0, 60) + "..." : Title;
                Object[] fullTitleObj = {Title, deviceDisplayName};
                // The localized pattern receives the truncated title as argument 0 and the device
                // display name as argument 1.
                fullTitle = MessageFormat.format(NmsUtil.GetString("webclient.devices.realtime.chartTitle"), fullTitleObj);
                // Copies the entry's axis text onto the shared prop. getDataForGraph reads
                // YAXISTEXT from the series Properties it is given, and the grouped branch below
                // reads it back from prop.
                prop.setProperty("YAXISTEXT", Props.getProperty("YAXISTEXT"));

                //Single Instance
                if (tempVec == null) {
                    // A missing or empty instance becomes "-1". getDataForGraph treats "-1" as the
                    // no-instance case when it builds the series name.
                    String instance = (String) Props.get("instance");
                    if (instance == null || instance.equals("")) {
                        instance = "-1";
                        }
                    if (inst != null && !inst.equals("")) {
                        instance = inst;
                        }
                    // Returns null when the poll data cannot be fetched or holds no values. Such
                    // series are dropped, so the chart contains only series that have data.
                    Properties propData = getDataForGraph(nameOfTheMO, userName, 102, domainRange, instance, Props, prop);
                    if (propData != null) {
                        v.addElement(propData);
                    }
                    continue;
                }

                Enumeration en = tempVec.elements();
                while (en.hasMoreElements()) {
                    Properties chartProps = (Properties) en.nextElement();
                    String instance = (String) chartProps.get("instance");
                    String name = (String) chartProps.get("name");
                    // The local YAXISTEXT already begins with the instance name, so the seriesName
                    // stored below repeats it: name "Gi1" with axis text "Traffic" gives "Gi1 Gi1
                    // Traffic". That seriesName is set on the input Properties; getDataForGraph
                    // sets its own seriesName on the Properties it returns.
                    String YAXISTEXT = name + " " + prop.getProperty("YAXISTEXT");
                    chartProps.setProperty("YAXISTEXT", prop.getProperty("YAXISTEXT"));
                    String displayName = (String) chartProps.get("DISPLAYNAME");
                    // Instance display names are capped at 50 characters plus three dots before
                    // getDataForGraph uses DISPLAYNAME to name the series.
                    displayName = displayName.length() > 50 ? displayName.substring(0, 50) + "..." : displayName;
                    chartProps.setProperty("DISPLAYNAME", displayName);
                    chartProps.setProperty("seriesName", name + " " + YAXISTEXT);

                    // Uses the same "-1" default as the single-series branch. The inst override is
                    // not applied to grouped instances.
                    if (instance == null || instance.equals("")) {
                        instance = "-1";
                        }
                    Properties propData = getDataForGraph(nameOfTheMO, userName, 102, domainRange, instance, chartProps, prop);
                    if (propData != null) {
                        v.addElement(propData);
                    }
                }
            }
            // The result is keyed by this graph name, so callers look up the chart under the same
            // graphName they sent.
            filename = prop.getProperty("graphName");

            try {
                Properties graphProps = new Properties();
                graphProps.setProperty("Height", height);
                graphProps.setProperty("Width", width);
                if (isCusReport != null) {
                    graphProps.setProperty("isCustomReport", isCusReport);
                    }
                // Adds start and end millisecond strings for the requested period to graphProps.
                // They come from getTimeForGraph, or from the custom startTime and endTime in
                // prop.
                setTimeInChartProps(domainRange, prop, graphProps);

                String imgFile = "";
                if (v != null && v.size() > 0) {
                    // More than five series switch to the zoomable chart unless apiVersion is
                    // "v2". Six series with no apiVersion become ZOOM, while six series with
                    // apiVersion "v2" keep the requested type.
                    if (v.size() > 5) {
                        if (apiVersion == null || !apiVersion.equals("v2")) {
                            chartType = "ZOOM";
                        }
                    }
                    if (v.size() == 0) {
                        reqProp.put("form", v);
                        return reqProp;
                    }
                    // An absent or blank chartType falls back to the area chart.
                    if (chartType == null || chartType.trim().equals("")) {
                        chartType = "AREA";
                    }
                    if (chartType != null) {
                        Vector<Properties> thPrp = null;
                        // Threshold settings supplied in prop are passed unchanged to the chart
                        // generator inside graphProps.
                        if ((thPrp = (Vector) prop.get("thresholdPrp")) != null) {
                            graphProps.put("thresholdPrp", thPrp);
                        }

                        // Dispatches on the chart type name. Any name not listed here, including
                        // LINE and BAR, ends in the multi-line chart at the bottom.
                        if (chartType.equals("STACKEDAREA")) {
                            imgFile = ChartGenerator.generateStackedAreaChart(fullTitle, v, session, out, graphProps);
                        } else if (chartType.equals("AREA")) {
                            imgFile = ChartGenerator.generateAreaChart(fullTitle, v, session, out, graphProps);
                        } else if (chartType.equals("AREA_DATA_POINT")) {
                            imgFile = ChartGenerator.generateAreaChartWithShape(fullTitle, v, session, out, graphProps);
                        } else if (chartType.equals("ZOOM")) {
                            // With a single series, the zoom chart labels it with fullTitle
                            // instead of the per-series name built by getDataForGraph.
                            if (v.size() == 1 && v.firstElement() instanceof Properties) {
                                ((Properties) v.firstElement()).setProperty("seriesName", fullTitle);
                            }
                            // The zoom branch returns at once with a different shape: the
                            // generator's LinkedHashMap under graph and the marker chartType ZOOM,
                            // with no tabular data. It receives the short Title rather than
                            // fullTitle.
                            reqMap = ChartGenerator.generateZoomAreaChart(Title, v, session, out, graphProps);
                            Properties resProp = new Properties();
                            resProp.put("graph", reqMap);
                            resProp.put("chartType", "ZOOM");
                            return resProp;
                        } else if (chartType.equals("DATAPOINT")) {
                            imgFile = ChartGenerator.generateLineChartWithShape(fullTitle, v, session, out, graphProps);
}						
                        else {
                            imgFile = ChartGenerator.generateMultiLineChart(fullTitle, v, session, out, graphProps);
                        }
                        Properties p = new Properties();
                        // Tabular data is built before the image name is checked, and it is stored
                        // only when an image was produced. getCSVData returns null if any series
                        // has an empty Times array.
                        Properties csv = getCSVData(userName, v);
                        // A null image name from the generator is reported as NODATA under the
                        // graph name rather than as an error.
                        if (imgFile != null) {
                            p.setProperty("Title", Title);
                            p.setProperty("imageFileName", imgFile);
                            p.put("data", csv);
                            reqProp.put(filename, p);
                        } else {
                            reqProp.setProperty(filename, "NODATA");
                        }
                    }
                } else {
                    reqProp.setProperty(filename, "NODATA");
                }
            } catch (Exception e) {
                // A failure while drawing is printed, and the partly filled reqProp is still
                // returned. A failure while collecting series reaches the outer handler and yields
                // null.
                e.printStackTrace();
            }
            return reqProp;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * getSingleGraphDetails for a caller without a page to write to (a widget): the chart of the
     * graph (graphName, else the graphName of chartProp) is only made into an image.
     */
    public Properties getSingleGraphDetails(String nameOfTheMO, String userName, int requestid, String domainRange, String Instance, Properties chartProp, HttpSession session, String graphName) throws ModuleNotInitializedException {
        // The clone is a shallow copy of the caller's Properties. Setting graphName on it does not
        // change the caller's object, although the values inside stay shared.
        if (graphName != null) {
            chartProp = (Properties) chartProp.clone();
            chartProp.setProperty("graphName", graphName);
        }
        // The cast to PrintWriter selects the other overload instead of recursing into this one.
        // No page output stream is supplied.
        return getSingleGraphDetails(nameOfTheMO, userName, requestid, domainRange, Instance, chartProp, session, (PrintWriter) null);
    }

    /**
     * Draws one named chart of a snapshot for a device. It looks up the snapshot named by the
     * snapshot key and processes only the chart whose Name equals graphName. Each ChartInfo series
     * of that chart is fetched through getData, and the series are drawn with the chosen type. The
     * result maps the chart name to Title, imageFileName, data and any legend keys, or to NODATA.
     * It is null when the snapshot is unknown and empty when no chart name matches.
     */
    public Properties getSingleGraphDetails(String nameOfTheMO, String userName, int requestid, String domainRange, String Instance, Properties chartProp, HttpSession session, PrintWriter out) throws ModuleNotInitializedException {
        String height = chartProp.getProperty("Height");
        String width = chartProp.getProperty("Width");
        String chartType = chartProp.getProperty("chartType");
        String snapshotName = chartProp.getProperty("snapshot");
        String graphName = chartProp.getProperty("graphName");
        String deviceDisplayName = chartProp.getProperty("deviceDisplayName");
        if (deviceDisplayName == null) {
            deviceDisplayName = nameOfTheMO;
            }
        if (height == null) { height = "300"; }
        if (width == null) { width = "600"; }

        //Single DataSource
        Vector chartsVect = SnapShotInfoParser.getInstance().getSingleSnapShotInfo(snapshotName);
        String Title = null;
        Properties prop = new Properties();
        // getSingleSnapShotInfo yields null for an unknown snapshot name, and that null is passed
        // on to the caller.
        if (chartsVect == null) {
            return null;
        }
        Enumeration enu = chartsVect.elements();

        //Generate Charts
        while (enu.hasMoreElements()) {
            Properties legendProp = null;
            Hashtable chartProps = (Hashtable) enu.nextElement();

            //Process the data ONLY IF chart name is equal to graphName
            String chartName = (String) chartProps.get("Name");
            // Only the chart whose Name equals graphName is built. If no chart matches, the loop
            // finishes and an empty Properties is returned.
            if (chartName.equals(graphName)) {
                Title = (String) chartProps.get("Title");
                OpManagerLogger.printLog(4, "\nChart name " + chartProps.get("Name"));
                OpManagerLogger.printLog(4, "Chart Type " + chartProps.get("Type"));

                // A requested AREA means "use the snapshot's own type": it is replaced by the
                // chart definition's Type. Any other requested type is kept.
                if (chartType != null && chartType.equals("AREA")) {
                    chartType = (String) chartProps.get("Type");
                    }
                Vector chartInfoVect = (Vector) chartProps.get("ChartInfo");
                Vector v = new Vector();
                String filename = "";
                // The chart Name keys the result. It equals graphName here because of the check
                // above.
                filename = (String) chartProps.get("Name");

                Enumeration enu1 = chartInfoVect.elements();
                while (enu1.hasMoreElements()) {
                    Properties chartInfoProps = (Properties) enu1.nextElement();
                    // Series named "stat" skip the PolledData lookup. For other series,
                    // getPolledDataName may add PolledDataNameForMultiple and oidForMultiple,
                    // which getChartProperties later uses in place of the stored name and OID.
                    if (!chartInfoProps.getProperty("PolledDataName").equals("stat")) {
                        getPolledDataName(nameOfTheMO, chartInfoProps, Instance);
                        }
                    // Custom ranges copy the caller's start and end onto each series. These are
                    // "yyyy-MM-dd HH:mm" strings unless NewPeriodRanges is present; in that case
                    // getChartProperties uses them directly as millisecond values.
                    if (domainRange != null && domainRange.equalsIgnoreCase("CUSTOM")) {
                        chartInfoProps.setProperty("startTime", chartProp.getProperty("startTime"));
                        chartInfoProps.setProperty("endTime", chartProp.getProperty("endTime"));
                        String nPeriodRanges = chartProp.getProperty("NewPeriodRanges");
                        if (nPeriodRanges != null) {
                            chartInfoProps.setProperty("NewPeriodRanges", chartProp.getProperty("NewPeriodRanges"));
                            }
                    }
                    // Series whose fetch fails or returns no values come back null and are left
                    // out of v.
                    Properties p = getData(nameOfTheMO, userName, requestid, domainRange, Instance, chartInfoProps);
                    if (p == null) {
                        continue;
                    }
                    v.addElement(p);
                    OpManagerLogger.printLog(4, "\tChart info PolledDataName " + chartInfoProps.get("PolledDataName"));
                    OpManagerLogger.printLog(4, "\tChart info Color " + chartInfoProps.get("Color") + "\n");
                }

                // Built from the same series Vector before any chart is drawn. The Times arrays of
                // these series must be Double[], because getCSVData casts them to that type.
                Properties csv = getCSVData(userName, v);

                try {
                    String imgFile = "";
                    // Width and Height are stored as strings in the definition Hashtable, which is
                    // also the settings object the generator receives.
                    chartProps.put("Width", width);
                    chartProps.put("Height", height);

                    // Adds the start and end of the period to the chart settings. For CUSTOM
                    // ranges without NewPeriodRanges, the dates are parsed from the caller's
                    // startTime and endTime.
                    setTimeInChartProps(domainRange, chartProp, chartProps);

                    if (v != null && v.size() > 0) {
                        if (chartType == null || chartType.equals("")) {
                            chartType = (String) chartProps.get("Type");
                        }
                        // Response-time snapshots put the instance in the title, for example
                        // "Latency - 10  - router1". Other snapshots read like "CPU Utilization of
                        // router1".
                        if (snapshotName != null && snapshotName.equalsIgnoreCase("responsetime")) {
                            Title = Title + " - " + Instance + "  - " + deviceDisplayName;
                        } else {
                            Title = Title + " of " + deviceDisplayName;
                        }
                        if (chartType != null) {
                            if (chartType.equals("STACKEDAREA")) {
                                imgFile = ChartGenerator.generateStackedAreaChart(Title, v, session, out, chartProps);
                            } else if (chartType.equals("AREA")) {
                                imgFile = ChartGenerator.generateAreaChart(Title, v, session, out, chartProps);
                            } else if (chartType.equals("AREA_DATA_POINT")) {
                                imgFile = ChartGenerator.generateAreaChartWithShape(Title, v, session, out, chartProps);
                            } else if (chartType.equals("BAR")) {
                                chartProps.put("graphTitle", "true");
                                imgFile = ChartGenerator.generateBarChart(Title, v, session, out, chartProps);
                            } else if (chartType.equals("AREAWITHOUTLEGEND")) {
                                // The legend variants return a Properties holding the image name
                                // under FileStr and the legend values under LegendProps. The
                                // legend values are copied into the result below.
                                Properties resProp = ChartGenerator.generateAreaChartWithLegend(Title, v, session, out, chartProps);
                                if (resProp != null) {
                                    imgFile = resProp.getProperty("FileStr");
                                    legendProp = (Properties) resProp.get("LegendProps");
                                }
                            } else if (chartType.equals("COMBINED")) {
                                // COMBINED draws only when there is exactly one series. With more
                                // series, resProp stays an empty Properties, imgFile becomes null,
                                // and the chart is reported as NODATA.
                                Properties resProp = new Properties();
                                if (v != null && v.size() == 1) {
                                    resProp = ChartGenerator.generateAreaChartWithLegend(Title, v, session, out, chartProps);
                                }
                                if (resProp != null) {
                                    imgFile = resProp.getProperty("FileStr");
                                    legendProp = (Properties) resProp.get("LegendProps");
                                }
							} else if (chartType.equals("LINE")) {
                                Properties resProp = ChartGenerator.generateTrafficLineChart(Title, v, session, out, chartProps);
                                if (resProp != null) {
                                    imgFile = resProp.getProperty("FileStr");
                                    legendProp = (Properties) resProp.get("LegendProps");
                                }
							} else if (chartType.equals("DATAPOINT")) {
                                imgFile = ChartGenerator.generateLineChartWithShape(Title, v, session, out, chartProps);
                            } else {
                                imgFile = ChartGenerator.generateMultiLineChart(Title, v, session, out, chartProps);
                            }
                            Properties p = new Properties();
                            if (imgFile != null) {
                                p.setProperty("Title", Title);

                                p.setProperty("imageFileName", imgFile);
                                p.put("data", csv);
                                // Legend entries are copied as flat keys next to Title and
                                // imageFileName. A legend key with either of those names would
                                // replace that value.
                                if (legendProp != null) {
                                    Enumeration en1 = legendProp.keys();
                                    while (en1.hasMoreElements()) {
                                        String keyName = (String) en1.nextElement();
                                        p.setProperty(keyName, legendProp.getProperty(keyName));
                                    }
                                }
                                prop.put(filename, p);
                            } else {
                                prop.setProperty(filename, "NODATA");
                            }
                        }
                    } else {
                        prop.setProperty(filename, "NODATA");
                    }
                } catch (Exception e) {
                    // A drawing error is printed and leaves this chart without an entry in prop.
                    e.printStackTrace();
                }
            }
        }
        return prop;
    }

    /**
     * Zoom-only variant of getCustomGraphForInstance. It gathers the same single or grouped series
     * but always draws a zoomable area chart at 600 by 300. The returned Properties holds, under
     * graph, either the generator's LinkedHashMap (with tabular data under data for small sets) or
     * the string NODATA. Unlike the non-zoom variant, empty instances are not replaced by "-1" and
     * no inst override is applied.
     */
    public Properties getZoomCustomGraphForInstance(String nameOfTheMO, String userName, String domainRange, Properties prop, Vector chartsVect, HttpSession session, PrintWriter out) {

        //Generate Charts
        String chartType = prop.getProperty("chartType");
        String deviceDisplayName = prop.getProperty("deviceDisplayName");

         if(deviceDisplayName == null){
                deviceDisplayName = nameOfTheMO;
            }

        String Title = "";
        String filename = "";
        Properties reqProp = new Properties();
        LinkedHashMap reqMap = new LinkedHashMap();
        Vector csvVec = new Vector();
        Vector v = new Vector();
        String yAxisText ="";
        Properties resProp=new Properties();
		
        try {
            Enumeration enu = chartsVect.elements();
            while (enu.hasMoreElements()) {
                Properties Props = (Properties) enu.nextElement();
                Vector tempVec = (Vector) Props.get("Vector");

                Title = Props.getProperty("DISPLAYNAME");
                // Overwrites YAXISTEXT on the shared prop for each entry; grouped entries then
                // copy it onto their own Properties.
                prop.setProperty("YAXISTEXT", Props.getProperty("YAXISTEXT"));

                //Single Instance
                if (tempVec == null) {
                    // The instance is used exactly as stored. A null or missing instance reaches
                    // getDataForGraph unchanged, which then names the series by its monitor name.
                    String instance = (String) Props.get("instance");
                    Properties propData = getDataForGraph(nameOfTheMO, userName, 102, domainRange, instance, Props, prop);
                    if (propData != null) {
                        v.addElement(propData);
                        // csvVec collects the same series Properties as v and is what getCSVData
                        // reads below.
                        csvVec.addElement(propData);
                    }
                    continue;
                }

                Enumeration en = tempVec.elements();
                while (en.hasMoreElements()) {
                    Properties chartProps = (Properties) en.nextElement();

                    // Only grouped entries set yAxisText, and it becomes the zoom chart's title. A
                    // chart made only of single-series entries is therefore drawn with an empty
                    // title.
                    yAxisText = prop.getProperty("YAXISTEXT");
                    String instance = (String) chartProps.get("instance");
                    chartProps.setProperty("YAXISTEXT", prop.getProperty("YAXISTEXT"));

                    Properties propData = getDataForGraph(nameOfTheMO, userName, 102, domainRange, instance, chartProps, prop);
                    if (propData != null) {
                        v.addElement(propData);
                        csvVec.addElement(propData);
                    }
                }
            }
			        
            filename = prop.getProperty("graphName");
            try {
                Properties graphProps = new Properties();
                graphProps.setProperty("Height", "300");
                graphProps.setProperty("Width", "600");

                setTimeInChartProps(domainRange, prop, graphProps);

                String imgFile = "";
                // An empty series set returns graph as the string NODATA. Callers must check the
                // type of the graph value before treating it as a map.
                if (v == null || v.size() <= 0) {
                    resProp.put("graph", "NODATA");
                    return resProp;
                }
                if (chartType == null || chartType.equals("")) {
                    chartType = "AREA";
                }
                // Whatever the chart type, this method draws the zoom area chart; chartType only
                // gains a default here.
                if (chartType != null) {
                        ChartGenerator chartGen = new ChartGenerator();
                        reqMap = chartGen.generateZoomAreaChart(yAxisText, v, session, out, graphProps);
                    }
            } catch (Exception e) {
                // If drawing fails, reqMap stays the empty LinkedHashMap created above, and it is
                // still returned under graph.
                e.printStackTrace();
            }
            //CSV data is added only for fewer than 5 series
            if (csvVec.size() < 5) {
                Properties csv = getCSVData(userName, csvVec);
                // getCSVData can return null, in which case data maps to null, which a
                // LinkedHashMap accepts.
                reqMap.put("data", csv);
            }
            resProp.put("graph", reqMap);
            return resProp;
        } catch (Exception e) {
            // A failure while collecting series returns null rather than a NODATA marker.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Fetches one series for the custom-graph paths. getChartInfoProperties turns the series
     * settings into a poll-data request, getDataForPlot runs it, and the result must carry a
     * Double[] under Values or null is returned. The returned Properties gain YAXISTEXT and
     * seriesName; with axis text "Traffic", unit "kbps", name "Gi1" and instance "-1", the series
     * name is "Gi1 Traffic kbps".
     */
    public Properties getDataForGraph(String nameOfTheMO, String userName, int requestid, String domainRange, String Instance, Properties chartInfoProps, Properties timeProp) throws ModuleNotInitializedException {
        try {
            String units = "";
            // timeProp supplies startTime, endTime and NewPeriodRanges for custom ranges. The
            // request returned is the series Properties itself, with StartTime, EndTime, Instance
            // and PollDataKey added.
            Properties reqProp = getChartInfoProperties(nameOfTheMO, Instance, chartInfoProps, domainRange, timeProp);
            //Get the values to plot
            Properties toReturn = getDataForPlot(reqProp, 102, 0);
            if (toReturn == null) {
                return null;
            }
            Double[] value = (Double[]) toReturn.get("Values");
            if (value == null) {
                return null;
            }
            // When the fetch reports a unit under YAXIS, it is appended to the axis text.
            // Otherwise units stays empty, which leaves a trailing space at the end of the series
            // name.
            if (toReturn.getProperty("YAXIS") != null) {
                units = toReturn.getProperty("YAXIS");
                toReturn.put("YAXISTEXT", chartInfoProps.getProperty("YAXISTEXT") + " " + units);
            }
            else{
                toReturn.put("YAXISTEXT", chartInfoProps.getProperty("YAXISTEXT"));
            }
            // A real instance names the series by its display name. An instance of "-1" or null
            // uses the monitor name, capped at 50 characters plus three dots.
            if (Instance != null && !Instance.equals("-1")) {
                toReturn.put("seriesName", chartInfoProps.getProperty("DISPLAYNAME") + " " + chartInfoProps.getProperty("YAXISTEXT") + " " + units);
            } else {
                String dispName = chartInfoProps.getProperty("name") + " ";
                dispName = dispName.length() > 50 ? dispName.substring(0, 50) + "..." : dispName;
                toReturn.put("seriesName", dispName + chartInfoProps.getProperty("YAXISTEXT") + " " + units);
            }
            return toReturn;
        } catch (Exception e) {
            // Errors are printed, logged at level 1 and reported as null, which callers treat like
            // a series without data.
            e.printStackTrace();
            OpManagerLogger.printLog(1, "Error while Collecting data for Graph." + nameOfTheMO + " " + e);
            return null;
        }
    }

	    //Get the response time graph details and return props
    public Properties getServiceResponseGraph(String nameOfTheMO, String userName, int requestid, String domainRange, String Instance, Properties chartProp, HttpSession session, PrintWriter out) throws ModuleNotInitializedException {
        Properties prop=new Properties();
        String snapshot = chartProp.getProperty("snapshot");
        String chartType = chartProp.getProperty("chartType");
        String graphName = chartProp.getProperty("graphName");
		 // A non-empty snapshot draws one named chart, zoomable when chartType is ZOOM. Without a
		 // snapshot, getDeviceGraphDetails draws every chart of the ResponseTime snapshot.
		 if (snapshot != null && (!(snapshot.equals("")))) {
         if("ZOOM".equals(chartType)){
             prop = getZoomGraphDetails(nameOfTheMO, userName, requestid, domainRange, Instance, chartProp, session, out);
         }else{
             prop = getSingleGraphDetails(nameOfTheMO, userName, requestid, domainRange, Instance, chartProp, session, out);
         }
     } else {
		 
         prop = getDeviceGraphDetails(nameOfTheMO, userName, requestid, domainRange, Instance, chartProp, session, out, "ResponseTime");
     }
	 return prop;
	}
	 //Get the router graph details and return props
    public Properties getRouterGraphDetails(String nameOfTheMO, String userName, int requestid, String domainRange, String Instance, Properties chartProp, HttpSession session, PrintWriter out) throws ModuleNotInitializedException {
        Properties prop=new Properties();
        String snapshot = chartProp.getProperty("snapshot");
        String chartType = chartProp.getProperty("chartType");
        String graphName = chartProp.getProperty("graphName");
		 // Same routing as the response-time method, except that without a snapshot every chart of
		 // the RouterSnapshot snapshot is drawn.
		 if (snapshot != null && (!(snapshot.equals("")))) {
         if("ZOOM".equals(chartType)){
             prop = getZoomGraphDetails(nameOfTheMO, userName, requestid, domainRange, Instance, chartProp, session, out);
         }else{
             prop = getSingleGraphDetails(nameOfTheMO, userName, requestid, domainRange, Instance, chartProp, session, out);
         }
     } else {
		 
         prop = getDeviceGraphDetails(nameOfTheMO, userName, requestid, domainRange, Instance, chartProp, session, out, "RouterSnapshot");
     }
	 return prop;
	}

  /**
   * Draws every chart of the snapshot named by graphName for one device, with no filtering by
   * chart name. Each chart's ChartInfo series are fetched through getData and drawn with the
   * chart's own Type. The result maps each chart Name to Title, imageFileName and legend keys, or
   * to NODATA. Unlike getSingleGraphDetails, no tabular data is attached.
   */
  public Properties getDeviceGraphDetails(String nameOfTheMO,String userName, int requestid,String domainRange,String Instance, Properties chartProp, HttpSession session, PrintWriter out, String graphName) throws ModuleNotInitializedException 
  {
    String chartType = chartProp.getProperty("chartType");
    String deviceDisplayName = chartProp.getProperty("deviceDisplayName") ;
    if(deviceDisplayName == null){    
      deviceDisplayName = nameOfTheMO;
    }
    // Vector.clone copies only the list. The chart Hashtables and their ChartInfo Properties are
    // the same objects the parser returned, and they are modified in place below.
    Vector chartsVect = (Vector)SnapShotInfoParser.getInstance().getSingleSnapShotInfo(graphName).clone();
    String Title = null;
    Properties prop = new Properties();
    if(chartsVect == null)
    {
      OpManagerLogger.printLog( 1 ,"Error while Collecting Snapshot Graph Info  details. " );
      return null;
    }
    Enumeration enu = chartsVect.elements();
    while(enu.hasMoreElements())
    {
      Properties legendProp = null;
      Hashtable chartProps = (Hashtable)enu.nextElement();

      Vector thPrp = null;
      // Threshold settings from the caller are attached to each chart definition before drawing.
      if( (thPrp = (Vector)chartProp.get("thresholdPrp") ) != null){
        chartProps.put("thresholdPrp", thPrp);
      }
      Title = (String)chartProps.get("Title");
      OpManagerLogger.printLog( 4 ,"\nChart name "+chartProps.get("Name") );
      OpManagerLogger.printLog( 4 ,"Chart Type "+chartProps.get("Type") );
      Vector chartInfoVect =(Vector) chartProps.get("ChartInfo");
      Vector v = new Vector();
      String filename="";
      filename = (String)chartProps.get("Name");
      Enumeration enu1 = chartInfoVect.elements();
      while(enu1.hasMoreElements())
      {
        Properties chartInfoProps = (Properties)enu1.nextElement();
        Properties chartInfoProps2 = new Properties();
        chartInfoProps2 = ( chartInfoProps );
        // Series named "stat" keep their stored poll name. Other names are resolved against the
        // device's PolledData rows by getPolledDataName.
        String name = chartInfoProps2.getProperty("PolledDataName");
        if(!name.equals("stat") ){
          getPolledDataName(nameOfTheMO,chartInfoProps2 ,Instance);
        }
        // Custom start and end are copied onto each series with the same rules as in
        // getSingleGraphDetails.
        if(domainRange != null && domainRange.equalsIgnoreCase("CUSTOM") ){
          chartInfoProps2.setProperty("startTime",chartProp.getProperty("startTime"));
          chartInfoProps2.setProperty("endTime",chartProp.getProperty("endTime"));
          String nPeriodRanges = chartProp.getProperty("NewPeriodRanges");
          if(nPeriodRanges != null){
            chartInfoProps2.setProperty("NewPeriodRanges",chartProp.getProperty("NewPeriodRanges"));            
          }
        }
        // Series without data take the empty branch and are skipped; the rest are added in
        // ChartInfo order.
        Properties p = getData(nameOfTheMO,userName,requestid,domainRange,Instance,chartInfoProps2);
        if(p == null){
        }
        else{
        v.addElement(p);
        OpManagerLogger.printLog( 4 ,"\tChart info PolledDataName "+chartInfoProps.get("PolledDataName") );
        OpManagerLogger.printLog( 4 ,"\tChart info Color "+chartInfoProps.get("Color")+"\n");
        }
      }
      try
      {
        String imgFile="";
        if(v != null && v.size()>0){
          // The requested chartType is replaced by the definition's Type for every chart, so one
          // snapshot can mix chart styles.
          chartType = (String)chartProps.get("Type");
          // Custom ranges take start and end straight from the caller's StartTime and EndTime
          // values. Other ranges compute them with getTimeForGraph at the moment of the call.
          if(domainRange != null && domainRange.equalsIgnoreCase("CUSTOM")){
            Date startDate1 = new Date();
            Date endDate1 = new Date();
            chartProps.put("start",chartProp.getProperty("StartTime"));
            chartProps.put("end",chartProp.getProperty("EndTime"));
          }else{
            Properties timeProp = getTimeForGraph(domainRange);
            chartProps.put("start",timeProp.getProperty("startTime"));
            chartProps.put("end",timeProp.getProperty("endTime"));
          }
          // Instance "device" gives "Title of name". Any other instance, for example "C:", gives
          // "Title - C:  - name", with two spaces before the last dash.
          if(Instance.equals("device")){
            Title = Title+" of "+deviceDisplayName ;
          }else{
            Title = Title+" - "+Instance+"  - "+deviceDisplayName ;
          }
          if(chartType != null ){

            if(chartType.equals("STACKEDAREA"))
            {
              imgFile = ChartGenerator.generateStackedAreaChart(Title,v,session, out,chartProps);
            }
            else if(chartType.equals("AREA"))
            {
              imgFile = ChartGenerator.generateAreaChart(Title,v,session, out,chartProps);
            }
            else if(chartType.equals("AREAWITHOUTLEGEND"))
            {
              Properties resProp = ChartGenerator.generateAreaChartWithLegend(Title,v,session, out,chartProps);
              if(resProp != null) {
                imgFile = resProp.getProperty("FileStr");                
                legendProp = (Properties)resProp.get("LegendProps");
              }              
            }
            else if(chartType.equals("COMBINED"))
            {
              Properties resProp; 
              // COMBINED uses the single-series legend chart for one series and the traffic chart
              // with legend for several.
              if(v != null && v.size()==1){
                resProp = ChartGenerator.generateAreaChartWithLegend(Title,v,session, out,chartProps);
              }else{
                resProp = ChartGenerator.generateTrafficChartWithLegend(Title,v,session, out,chartProps);
              }
              if(resProp != null) {
                imgFile = resProp.getProperty("FileStr");                
                legendProp = (Properties)resProp.get("LegendProps");
              }
            }
            else if(chartType.equals("LINE"))
            {
              Properties resProp = ChartGenerator.generateTrafficLineChart(Title,v,session, out,chartProps);
              if(resProp != null) {
                imgFile = resProp.getProperty("FileStr");     
                legendProp = (Properties)resProp.get("LegendProps");
              }
            }

            else
            {
              // Types not named above, including DATAPOINT and BAR, are drawn as a multi-line
              // chart.
              imgFile = ChartGenerator.generateMultiLineChart(Title,v,session, out,chartProps);
            }
            Properties p = new Properties();

            if(imgFile!= null){
              p.setProperty("Title",Title);
              p.setProperty("imageFileName", imgFile);
              if(legendProp != null){
                Enumeration en1 = legendProp.keys();
                while(en1.hasMoreElements()){
                  String keyName = (String)en1.nextElement();
                  p.setProperty(keyName, legendProp.getProperty(keyName));                  
                }
              }
              prop.put(filename, p);
            }else{
              prop.setProperty(filename,"NODATA" );
            }        
            
          } 
        }else{
          prop.setProperty(filename,"NODATA" );
        }
      }catch(Exception e)
      {
        // A drawing failure is printed and leaves that chart without an entry; the loop continues
        // with the next chart.
        e.printStackTrace();
      }      
    }
    return prop;
  }
  
  /**
   * Builds the zoomable form of one named snapshot chart. It finds the chart whose Name equals
   * graphName, fetches its series through getData, and draws a zoom area or zoom bar chart. That
   * chart's LinkedHashMap is returned under graph, with legend and data entries added to it. The
   * snapshot's chart Name, not its Title, heads the chart title.
   */
  public Properties getZoomGraphDetails(String nameOfTheMO,String userName, int requestid,String domainRange,String Instance, Properties chartProp, HttpSession session, PrintWriter out) throws ModuleNotInitializedException 
  {
    String chartType = chartProp.getProperty("chartType");
    String snapshotName = chartProp.getProperty("snapshot");
    String graphName = chartProp.getProperty("graphName");
    String deviceDisplayName = chartProp.getProperty("deviceDisplayName") ;
    if(deviceDisplayName == null){    
      deviceDisplayName = nameOfTheMO;
    }
    Vector chartsVect = SnapShotInfoParser.getInstance().getSingleSnapShotInfo(snapshotName);
    String Title = null;
    LinkedHashMap prop = new LinkedHashMap();
    Properties p = new Properties();
    Vector csvVec = new Vector();
    if(chartsVect == null)
    {
      return null;
    }
    Enumeration enu = chartsVect.elements();
    while(enu.hasMoreElements())
    {
      Properties legendProp = null;
      Hashtable chartProps =(Hashtable) enu.nextElement();
      String chartName = (String)chartProps.get("Name");
      if(chartName.equals(graphName)){
        OpManagerLogger.printLog( 4 ,"\nChart name "+chartProps.get("Name") );
        OpManagerLogger.printLog( 4 ,"Chart Type "+chartProps.get("Type") );
        if(chartType != null && chartType.equals("AREA")){
          chartType = (String)chartProps.get("Type");
        }
        Vector chartInfoVect = (Vector)chartProps.get("ChartInfo");
       
        Vector v = new Vector();
        Title = (String)chartProps.get("Name");
        String	filename = "";
        Enumeration enu1 = chartInfoVect.elements();
        while(enu1.hasMoreElements())
        {
          Properties chartInfoProps = (Properties)enu1.nextElement();                
          // filename ends up holding the PolledDataName of the last series; only the NODATA marker
          // uses it as a key.
          filename = (String)chartInfoProps.get("PolledDataName");
          if(!filename.equals("stat")){
            getPolledDataName(nameOfTheMO,chartInfoProps ,Instance);
          }          
          if(domainRange != null && domainRange.equalsIgnoreCase("CUSTOM") ){
            chartInfoProps.setProperty("startTime",chartProp.getProperty("startTime"));
            chartInfoProps.setProperty("endTime",chartProp.getProperty("endTime"));
            String nPeriodRanges = chartProp.getProperty("NewPeriodRanges");
            if(nPeriodRanges != null){
              chartInfoProps.setProperty("NewPeriodRanges",chartProp.getProperty("NewPeriodRanges"));           
            }
          }
          Properties chartData = getData(nameOfTheMO,userName,requestid,domainRange,Instance,chartInfoProps);
          if(chartData == null){
          }else{
            v.addElement(chartData);
            csvVec.addElement(chartData);
          }
        }
        // Start and end are added to the definition before drawing, whether or not any series has
        // data.
        setTimeInChartProps(domainRange, chartProp, chartProps);
        try
        {
          String imgFile = "";
          if(v != null && v.size()>0){
            chartType = (String)chartProps.get("Type");
            if(chartType != null ){
              // The area-family types share the zoom area chart. COMBINED and AREAWITHOUTLEGEND
              // then read the generator's LegendProps so the legend can be returned under legend.
              if(chartType.equals("AREA") || chartType.equals("STACKEDAREA") || chartType.equals("COMBINED") || chartType.equals("AREAWITHOUTLEGEND"))
              {
                prop = ChartGenerator.generateZoomAreaChart(Title+" of "+deviceDisplayName,v,session, out,chartProps);
                if(chartType.equals("COMBINED") || chartType.equals("AREAWITHOUTLEGEND")){
                  legendProp =  (Properties) prop.get("LegendProps");
                }
              }
              else if(chartType.equals("BAR")){
                chartProps.put("graphTitle", "true");
                prop = ChartGenerator.generateZoomBarChart(Title+" of "+deviceDisplayName,v,session, out,chartProps );
              }
              else
              {
                imgFile = ChartGenerator.generateMultiLineChart(Title+" of "+deviceDisplayName,v,session, out,chartProps);
              }
              if(legendProp != null){
               if(legendProp.keySet().size() == 24){
                 legendProp.put("ctype", "AREAWITHOUTLEGEND");
               } 
               prop.put("legend", legendProp); 
              }
            }else{
              // A chart definition without a Type is skipped and gets no NODATA entry.
              continue;
            }
            
          }else{
            prop.put(filename, "NODATA");
          }
        }catch(Exception e)
        {
          e.printStackTrace(); 
        }
      }
    }
    // The tabular data covers the series of every matching chart. It is an empty Properties when
    // there are no series, and null when some series has no timestamps.
    Properties csv = getCSVData(userName, csvVec);  
    prop.put("data", csv);
    p.put("graph", prop);
    return p;
  }
  

  /**
   * Fetches one snapshot series. getChartProperties builds the request from the series settings,
   * getDataForRouter runs it, and a result without a Double[] Values array becomes null. The
   * reported unit is appended to YAXISTEXT, so "Traffic" and "kbps" give "Traffic kbps". Unlike
   * getDataForGraph, no seriesName is set here.
   */
  public Properties getData(String nameOfTheMO,String userName,int requestid,String domainRange,String Instance,Properties chartInfoProps)throws ModuleNotInitializedException
  {
    try
    {
      Properties reqProp = getChartProperties(nameOfTheMO,Instance, chartInfoProps, domainRange);
      Properties toReturn = getDataForRouter(reqProp,102,0);
      if(toReturn == null){
        return null;
      }
      Double[] value = (Double[])toReturn.get("Values");
      if(value ==null)
      {
        return null;
      }
      else 
      {
        if(toReturn.getProperty("YAXIS") != null ){
          toReturn.put("YAXISTEXT", chartInfoProps.getProperty("YAXISTEXT")+" "+toReturn.getProperty("YAXIS")); 
        }else{
          toReturn.put("YAXISTEXT", chartInfoProps.getProperty("YAXISTEXT")); 
        }
      }
      return toReturn;
    }
    catch(Exception e )
    {
      // Errors are only logged; the method then falls through and returns null.
      OpManagerLogger.printLog(1 , "Error while Collecting data for Graph." + nameOfTheMO+" "+e);
    }
    return null;
  }
  
  /**
   * Runs the poll-data request built by getChartProperties. PollDataKey is removed from reqProp
   * before reqProp is passed on, so each fetch needs a key freshly set by getChartProperties.
   */
  private Properties getDataForRouter(Properties reqProp, int requestid ,int temp)
  {
    String instance = reqProp.getProperty("Instance");
    String startTime = reqProp.getProperty("StartTime");
    String endTime = reqProp.getProperty("EndTime");
    String pollDataKey = (String)reqProp.remove("PollDataKey");
    try
    {
      // Interface octet counters are converted to kbps
      if(pollDataKey.indexOf("InterfaceInOctets")!= -1 || pollDataKey.indexOf("InterfaceOutOctets")!= -1)
      {
        // Start and end are millisecond strings. A non-numeric value throws NumberFormatException,
        // which is printed and turns into a null result.
        return  getCustomizedDataForAgent (ReportingAPI.getInstance().getDataForInterface(instance,pollDataKey,Long.parseLong(startTime),Long.parseLong(endTime)));
      }
      else
      {
        // Every other poll key goes to getDataForAgent together with the remaining request
        // Properties, such as Instance.
        return  ReportingAPI.getInstance().getDataForAgent(instance,pollDataKey,Long.parseLong(startTime),Long.parseLong(endTime),reqProp);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }
  
  
  /**
   * Rewrites interface values in place: a non-empty Values array is passed through convertValues
   * with 1000 and 2, and the axis unit is set to kbps. An empty or missing Values array leaves the
   * Properties unchanged and sets no YAXIS unit.
   */
  public Properties getCustomizedDataForAgent(Properties prop)
  {
    Double[] val = (Double[])prop.get("Values");
    if( val != null && val.length > 0 ) 
    {
      Double[] values = ReportingAPI.getInstance().convertValues(val,1000L,2) ; 
      prop.put("Values",values);
      prop.put("YAXIS","kbps");
    }
    return prop;
  }

  
  /**
   * Turns a snapshot series definition into a poll-data request by adding StartTime, EndTime,
   * Instance and PollDataKey to reqProp itself, which is also the return value. Any exception is
   * printed and yields null. The key joins the poll name, the lower-cased and trimmed device name,
   * and the OID with tabs, so device "Router1 " becomes "router1" in the middle field.
   */
  public Properties getChartProperties(String nameOfTheMO,String Instance,Properties reqProp,String domainRange)
  { 
	  try{
    	 String MOname = nameOfTheMO.toLowerCase().trim();
        if(domainRange != null && domainRange.equalsIgnoreCase("CUSTOM") ){
            
            // For CUSTOM ranges, NewPeriodRanges means startTime and endTime already hold
            // milliseconds. Otherwise they are "yyyy-MM-dd HH:mm" strings that parseAndSetDate
            // writes onto fresh Dates.
            Date startDateSel= new Date();
            Date endDateSel = new Date();
            
            if(reqProp.getProperty("NewPeriodRanges") != null){
            	reqProp.setProperty("StartTime", reqProp.getProperty("startTime"));
            	reqProp.setProperty("EndTime", reqProp.getProperty("endTime"));
            }else{
                startDateSel = parseAndSetDate(startDateSel,reqProp.getProperty("startTime"));
                endDateSel = parseAndSetDate(endDateSel,reqProp.getProperty("endTime"));
                
                reqProp.setProperty("StartTime", startDateSel.getTime()+"");
            	reqProp.setProperty("EndTime", endDateSel.getTime()+"");
            }
         }else{
        	 Properties timeGraph =  getTimeForGraph(domainRange);
        	 reqProp.setProperty("StartTime",timeGraph.getProperty("startTime"));
        	 reqProp.setProperty("EndTime",timeGraph.getProperty("endTime"));
         }
        String info = "";
        String oid = "";
        // The overrides stored by getPolledDataName are consumed with remove, so they apply to
        // this request only. A later call falls back to PolledDataName and oid.
        if(reqProp.getProperty("PolledDataNameForMultiple")!= null && !reqProp.getProperty("PolledDataNameForMultiple").equals("")){
          info = (String)reqProp.remove("PolledDataNameForMultiple");
        }else{
          info = reqProp.getProperty("PolledDataName");
        }
        if(reqProp.getProperty("oidForMultiple") != null && !reqProp.getProperty("oidForMultiple").equals("") ){
          oid = (String)	reqProp.remove("oidForMultiple");
        }else{
          oid = reqProp.getProperty("oid");
        }
      // "stat" series use a fixed OID suffix and default the instance to "Device" when none is
      // given.
      if(info.equals("stat")){
      
		        if( Instance != null) 
				{
					reqProp.setProperty("Instance",Instance);
				}
				else
				{
					reqProp.setProperty("Instance","Device");
				}
				
		        String PollDataKey = info +"\t"+ MOname +"\t"+"2.2.1.16";
					reqProp.setProperty("PollDataKey",PollDataKey);
				
      }else{
            // A null or empty instance leaves any Instance already present in reqProp untouched.
            if( Instance != null && (!Instance.equals("")) )
		    {
		      // The named usage instances, "device", and the DatabaseUsedSpacePercen poll keep the
		      // instance as given. Any other instance becomes an OID suffix with a leading dot, so
		      // "3" becomes ".3".
		      if((Instance.equals("CPUUSAGE") || Instance.equals("RAMUSAGE")) || Instance.equals("DISKUSAGE"))
		      {
		        reqProp.setProperty("Instance",Instance);
		      }
		      else
		      {
		        if(Instance.equals("device"))
			      {
                reqProp.setProperty("Instance",Instance);
		        }else if(info.equals("DatabaseUsedSpacePercen")){
                reqProp.setProperty("Instance",Instance);
		        }else{
                reqProp.setProperty("Instance","."+Instance);
		        }
		      }
		    }
            
	        String PollDataKey = info +"\t"+ MOname +"\t"+oid;
      	    reqProp.setProperty("PollDataKey",PollDataKey);
        }
      return reqProp;
        }
		    catch(Exception e){
          e.printStackTrace();
        }
        return null;
      }
 
  
  
  /**
   * Routes an interface graph request. With no snapshot, getDeviceGraphDetails draws every chart
   * of the Interface snapshot. With a snapshot, chartType ZOOM selects getZoomGraphDetails and any
   * other value selects getSingleGraphDetails. chartType must be set whenever a snapshot is given,
   * because it is compared without a null check.
   */
  public Properties getInterfaceGraph(String nameOfTheMO,String userName, int requestid,String domainRange,String Instance, Properties chartProp, HttpSession session, PrintWriter out) throws ModuleNotInitializedException 
  {
    Properties prop = new Properties();
    String snapshot  = chartProp.getProperty("snapshot");
    String chartType = chartProp.getProperty("chartType");
    String graphName = chartProp.getProperty("graphName");
    if(snapshot == null || snapshot.equals("")){
      prop  = getDeviceGraphDetails(nameOfTheMO,userName,requestid,domainRange,Instance,chartProp,session,out, "Interface");
    }else{
      if(chartType.equals("ZOOM")){
        prop  = getZoomGraphDetails(nameOfTheMO,userName,requestid,domainRange,Instance, chartProp, session, out);
      }else{
        prop  = getSingleGraphDetails(nameOfTheMO,userName,requestid,domainRange,Instance,chartProp,session,out);
      }    
    }
    return prop;
  }
  
  // Parses "yyyy-MM-dd HH:mm" into the given date
  public Date parseAndSetDate(Date dt, String str){
	  // The date and time parts are split at the first space, and the date part at dashes. "09:05"
	  // gives hour 9 and minute 5, and month "03" becomes setMonth(2) because Date months count
	  // from zero.
	  int i =	str.indexOf(" ");
	  String s1 = str.substring(0,i);
	  String s2 = str.substring(i+1);
	  
	  StringTokenizer tk1 = new StringTokenizer(s1,"-");
	  
	  String yr = tk1.nextToken();
	  String mon = tk1.nextToken();
	  String date = tk1.nextToken();
	  String hr = s2.substring(0,s2.indexOf(":"));
	  String min = s2.substring(s2.indexOf(":")+1);
	  
	  // The year is stored relative to 1900, as the deprecated Date setters require. Seconds and
	  // milliseconds are not touched, so a fresh new Date() keeps the current clock's seconds in
	  // the result.
	  dt.setYear(Integer.parseInt(yr) - 1900);
	  dt.setMonth(Integer.parseInt(mon)-1);
	  dt.setDate(Integer.parseInt(date));
	  dt.setHours(Integer.parseInt(hr));
	  dt.setMinutes(Integer.parseInt(min));
	  
	  return dt;
  }
  
  /**
   * Converts charted series into row tables. Each series becomes a Properties keyed by Integer row
   * index, and each row holds Date (the default-formatted timestamp), Hours ("H:mm") and Values.
   * Tables are keyed by seriesName, or by YAXISTEXT when that is absent, so of two series with the
   * same name only the later one is kept. An empty input returns an empty Properties.
   */
  public Properties getCSVData(String userName, Vector chartData){
	   Vector vc = new Vector();
	   Properties tempProp;
	   Properties p = new Properties();
	   int count = 0;
       String strArr = "";
       String strheader = "";
       int total =  chartData.size();
       String arrStr = "";
       String dateTime = "";
		Enumeration enu = chartData.elements();
		while(enu.hasMoreElements()){
			Vector v = new Vector();
			Properties pr = new Properties();
			Properties prop = (Properties)enu.nextElement();	
			Double[] times = (Double[]) prop.get("Times");
			Double[] values = (Double[])prop.get("Values");
			// Times must be a Double[] of epoch milliseconds. A series with no timestamps makes
			// the whole method return null and discards the tables already built.
			int len = times.length;
			Vector polldata = new Vector();
			Vector list = new Vector();
			if(len <=0){
			 return null;
			}
			
			for(int i =0;i<len ;i++){
				tempProp = new Properties();
			    Date date = new Date( times[i].longValue());
			    String date1 = rep.formatDefaultTime(date);
			    int min = date.getMinutes();
			    String minuteStr = "";
			    // Minutes below 10 get a leading zero while hours do not, which produces values
			    // such as 9:05 and 14:30.
			    if(min < 10){
			    	minuteStr ="0"+min;
			    }else{
                   minuteStr = min+"";
			    }
			    dateTime =  date.getHours()+":"+minuteStr;
			    tempProp.setProperty("Date",date1);
			    tempProp.setProperty("Hours",dateTime);
			    // Values holds the Double's string form, such as "12.5", or "null" when that slot
			    // is empty.
			    tempProp.setProperty("Values",values[i]+"");
			    pr.put(new Integer(i+""),tempProp);
			}
			String col = prop.getProperty("seriesName");
			if(col == null){
				col = prop.getProperty("YAXISTEXT");
			}
			
			p.put(col, pr);
			count++;

		}
		return p;
  }  
	

  /**
   * Appends the localized range text to title, with start and end formatted by ReportUtil's
   * default format.
   */
  public String getReportTitle(String title,Date startTime,Date endTime,SimpleDateFormat sdf)
  {
    Object[] args = {rep.formatDefaultTime( startTime),rep.formatDefaultTime( endTime)};
    return  (  title +  MessageFormat.format( (String) NmsUtil.GetString( "webclient.reports.ataglance.title" ), args ) ); 
    
  }

  /**
   * Sets hour, minute and second on the given Date in place and returns it; the milliseconds keep
   * their old value.
   */
  private Date setDate(Date dt, int hr, int min, int sec){
    dt.setHours(hr);
    dt.setMinutes(min);
    dt.setSeconds(sec);
    
    return dt;
  }

  /**
   * Builds the zoom graph details for an interface, choosing the graph series
   * by name and filling the request and the returned properties.
   */
  public Properties getZoomGraphDetails(String intfName, String timePeriod, Hashtable graphHash, HttpServletRequest request, PrintWriter out, String graphName, String viewAs, boolean isPWriterNeeded) {
      long starttime = 0;
      long endtime = 0;
      String title = (String) graphHash.get("title");
      HttpSession session = (request == null ? null : request.getSession());
      String intfDisplayName = null;
      try {
          // start and end come from graphHash as millisecond strings. A missing or malformed value
          // is printed and leaves that bound at 0.
          starttime = Long.parseLong((String) graphHash.get("start"));
          endtime = Long.parseLong((String) graphHash.get("end"));
      } catch (Exception e) {
          System.err.println("Exception in parsing custom date for Interface Custom graph : ET");
          e.printStackTrace();
      }
      String inIfSpeed = null;
      String outIfSpeed = null;
      String parentName = null;
      ManagedObject intfObj = null;
      String ifIndex = null;
      String ifDesc = null;
      String ifName = null;
      String inSpeed = null;
      String outSpeed = null;
      String circuitId = null;
      String ifAlias = null;
      try {
          // The interface is looked up by name. An unknown name returns null at once, while a
          // lookup exception is printed and processing continues with no object.
          intfObj = NmsWrapperUtil.getTopoAPI().getByName(intfName);
          if(intfObj == null){
        	  return null;
          }
      } catch (Exception e) {
          e.printStackTrace();
      }
      // Only SNMP interfaces supply speeds, index and names. For other objects these stay null,
      // and the text fields below show "-".
      if (intfObj instanceof SnmpInterface) {
          SnmpInterface snmpIntf = (SnmpInterface) intfObj;
          inIfSpeed = snmpIntf.getIfSpeedIn() + "";
          outIfSpeed = snmpIntf.getIfSpeedOut() + "";
          inSpeed = OpManagerUtil.getInstance().formatIfSpeed(snmpIntf.getIfSpeedIn());
          outSpeed = OpManagerUtil.getInstance().formatIfSpeed(snmpIntf.getIfSpeedOut());
          parentName = snmpIntf.getParentNode();
          ifIndex = snmpIntf.getIfIndex() + "";
          ifDesc = snmpIntf.getIfDescr();
          ifName = snmpIntf.getIfName();
          circuitId = snmpIntf.getIfCircuitID();
          ifAlias = snmpIntf.getIfAlias();
      }
      if ((ifName == null) || ifName.equals("")) {
          ifName = "-";
      }
      if ((ifDesc == null) || ifDesc.equals("")) {
          ifDesc = "-";
      }
      if ((circuitId == null) || circuitId.equals("")) {
          circuitId = "-";
      }
      if ((ifAlias == null) || ifAlias.equals("")) {
          ifAlias = "-";
      }
      // Page attributes are set only when a request is given. The returned Properties carries the
      // interface details in its Details map instead.
      if (request != null) {
          request.setAttribute("CircuitID", circuitId);
          request.setAttribute("IfName", ifName);
          request.setAttribute("IfDesc", ifDesc);
          request.setAttribute("parentName", parentName);
          request.setAttribute("isOpm7PPMApplied", IntfTemplatesDBUtil.getInstance().isStatsPolledDataTableEmpty(parentName) + "");
          request.setAttribute("pollInterval", intfObj.getPollInterval() + "");
          request.setAttribute("InterfaceName", intfName);
          request.setAttribute("InterfaceDisplayName", intfObj.getDisplayName());
          request.setAttribute("InSpeed", inSpeed);
          request.setAttribute("OutSpeed", outSpeed);
          request.setAttribute("IfIndex", ifIndex);
          // reportAvailable starts as false and is switched to true after the graph branches only
          // when a data table was produced.
          request.setAttribute("reportAvailable", "false");
          request.setAttribute("IfAlias", ifAlias);
      }
      // The raw speeds travel with graphHash as strings, and every interface zoom graph is drawn
      // at a fixed 650 by 220.
      graphHash.put("inSpeedlong", inIfSpeed);
      graphHash.put("outSpeedlong", outIfSpeed);
      graphHash.put("startTimeString", starttime + "");
      graphHash.put("endTimeString", endtime + "");
      graphHash.put("Width", "650");
      graphHash.put("Height", "220");
      Long intfId = new Long(intfObj.getMoID());
      Properties graphPropForWOP = new Properties();
      String plainStringTitle = "";
      Properties imgProp = new Properties();
      List dataList = null;
      List headers = null;
      int countCol = 0;
      intfDisplayName = intfObj.getDisplayName();
      Object[] displayName = {intfDisplayName};
      try {
          // Each branch chooses the legend names, a SQL column expression over the interface
          // statistics columns, the chart kind and the table headers. A graphName not listed here
          // leaves imgProp empty apart from the fields added at the end.
          if (graphName.equals("Traffic")) {
              String[] legendName = {"InTraffic", "OutTraffic"};
              plainStringTitle = MessageFormat.format(NmsUtil.GetString("webclient.devices.graphtitle.traffic"), displayName);
              // Octets times 8 times 1000, divided by DELTATIME and rounded to two places: 125000
              // octets with a DELTATIME of 1000 give 1000000.
              String exp = "round((INOCTETS*8*1000.0)/(DELTATIME),2),round((OUTOCTETS*8*1000.0)/(DELTATIME),2)";
              graphPropForWOP = IntfTemplatesDBUtil.getInstance().getGraphProperties(intfId, null, null, exp, legendName, starttime, endtime, false, false, true, true);
              if ((graphPropForWOP != null) || (!graphPropForWOP.isEmpty())) {
                  dataList = IntfGraphsAndCharts.getInstance().getIntfGraphData(graphPropForWOP, legendName, viewAs);
                  ArrayList colorString = new ArrayList();
                  graphHash.put("yAxisText", NmsUtil.GetString("webclient.devices.intfgraph.traffic"));
                  // Area graphs take their axis label from yAxisText in graphHash, while the bar
                  // branches set Name instead.
                  imgProp = IntfGraphsAndCharts.getInstance().getIntfAreaGraph(intfId, legendName, out, session, graphHash, graphPropForWOP, isPWriterNeeded, false);
                  imgProp.setProperty("UtilGraph", "false");
                  headers = new ArrayList(Arrays.asList(new String[] { NmsUtil.GetString("webclient.devices.intfgraph.In"), NmsUtil.GetString("webclient.devices.intfgraph.Out") }));
                  // countCol becomes the headerCount attribute. The Traffic table has In and Out
                  // headers and a count of 3.
                  countCol = 3;
              }
          } else if (graphName.equals("Errors")) {
              String[] legendName = {"InErrors", "OutErrors", "InDiscards", "OutDiscards"};
              plainStringTitle = MessageFormat.format(NmsUtil.GetString("webclient.devices.graphtitle.erranddiscards"), displayName);
              String exp = "INERRORS,OUTERRORS,INDISCARDS,OUTDISCARDS";
              // Ranges over one day use summed values, except for XLS export
              if (((endtime - starttime) > (24 * 60 * 60 * 1000L)) && !((viewAs != null) && viewAs.equals("XLS"))) {
                  // Each summed column is aliased with its raw column name. getGraphProperties
                  // reapplies the same expression over the union of its per-table queries, and it
                  // needs the inner result to contain columns named INERRORS and so on.
                  exp = "SUM(INERRORS) INERRORS,SUM(OUTERRORS) OUTERRORS,SUM(INDISCARDS) INDISCARDS,SUM(OUTDISCARDS) OUTDISCARDS";
                  graphPropForWOP = getGraphProperties(intfId, exp, legendName, starttime, endtime);
              } else {
                  graphPropForWOP = IntfTemplatesDBUtil.getInstance().getGraphProperties(intfId, null, null, exp, legendName, starttime, endtime, false, false, true, true);
              }
              if ((graphPropForWOP != null) || (!graphPropForWOP.isEmpty())) {
                  dataList = IntfGraphsAndCharts.getInstance().getIntfGraphData(graphPropForWOP, legendName, viewAs);
                  graphHash.put("Name", NmsUtil.GetString("webclient.devices.intfgraph.erranddiscards"));
                  imgProp = IntfGraphsAndCharts.getInstance().getIntfBarGraph(intfId, legendName, out, session, graphHash, graphPropForWOP, isPWriterNeeded);
                  imgProp.setProperty("UtilGraph", "false");
                  headers = new ArrayList(Arrays.asList(new String[] { NmsUtil.GetString("webclient.devices.intfgraph.InErrors"), NmsUtil.GetString("webclient.devices.intfgraph.OutErrors"), NmsUtil.GetString("webclient.devices.intfgraph.InDiscards"), NmsUtil.GetString("webclient.devices.intfgraph.OutDiscards") }));
                  countCol = 5;
              }
          } else if (graphName.equals("TotalBytes")) {
              String[] legendName = {"InBytes", "OutBytes", "TotalBytes"};
              plainStringTitle = MessageFormat.format(NmsUtil.GetString("webclient.devices.graphtitle.totalbytes"), displayName);
              String exp = "INOCTETS,OUTOCTETS,INOCTETS+OUTOCTETS";
              // One day is 86400000 ms. A two-day window with viewAs null takes the summed path,
              // while the same window with viewAs XLS keeps the raw rows.
              if (((endtime - starttime) > (24 * 60 * 60 * 1000L)) && !((viewAs != null) && viewAs.equals("XLS"))) {
                  // The third sum is aliased TOTAL. The outer query in getGraphProperties
                  // recomputes it from the aliased INOCTETS and OUTOCTETS columns, so the TOTAL
                  // column is not read there.
                  exp = "SUM(INOCTETS) INOCTETS,SUM(OUTOCTETS) OUTOCTETS,SUM(INOCTETS+OUTOCTETS) TOTAL";
                  graphPropForWOP = getGraphProperties(intfId, exp, legendName, starttime, endtime);
              } else {
                  graphPropForWOP = IntfTemplatesDBUtil.getInstance().getGraphProperties(intfId, null, null, exp, legendName, starttime, endtime, false, false, true, true);
              }
              if ((graphPropForWOP != null) || (!graphPropForWOP.isEmpty())) {
                  dataList = IntfGraphsAndCharts.getInstance().getIntfGraphData(graphPropForWOP, legendName, viewAs);
                  graphHash.put("Name", NmsUtil.GetString("webclient.devices.intfgraph.totalbytes"));
                  imgProp = IntfGraphsAndCharts.getInstance().getIntfBarGraph(intfId, legendName, out, session, graphHash, graphPropForWOP, isPWriterNeeded);
                  imgProp.setProperty("UtilGraph", "false");
                  headers = new ArrayList(Arrays.asList(new String[] { NmsUtil.GetString("webclient.devices.intfgraph.In"), NmsUtil.GetString("webclient.devices.intfgraph.Out"), NmsUtil.GetString("webclient.devices.intfgraph.Total") }));
                  countCol = 4;
              }
          } else if (graphName.equals("Packets")) {
              String[] legendName = {"InPackets", "OutPackets"};
              plainStringTitle = MessageFormat.format(NmsUtil.GetString("webclient.devices.graphtitle.packets"), displayName);
              String exp = "round((INUCAST+INDISCARDS+INERRORS+INUNKNOWNPROTOS+HCINMCAST+HCINBCAST)*1000/(DELTATIME),2),round((OUTUCAST+HCOUTMCAST+HCOUTBCAST)*1000/(DELTATIME),2)";
              // Two forms of the packet expression are passed: exp uses the HC multicast and
              // broadcast columns, and oldValue uses the NUCAST columns. The choice between them
              // is made inside IntfTemplatesDBUtil.getGraphProperties.
              String oldValue = "round((INUCAST+INDISCARDS+INERRORS+INUNKNOWNPROTOS+INNUCAST)*1000/(DELTATIME),2),round((OUTUCAST+OUTNUCAST)*1000/(DELTATIME),2)";
              graphPropForWOP = IntfTemplatesDBUtil.getInstance().getGraphProperties(intfId, null, oldValue, exp, legendName, starttime, endtime, false, false, true, true);
              if ((graphPropForWOP != null) || (!graphPropForWOP.isEmpty())) {
                  dataList = IntfGraphsAndCharts.getInstance().getIntfGraphData(graphPropForWOP, legendName, viewAs);
                  graphHash.put("yAxisText", NmsUtil.GetString("webclient.devices.intfgraph.packets"));
                  imgProp = IntfGraphsAndCharts.getInstance().getIntfAreaGraph(intfId, legendName, out, session, graphHash, graphPropForWOP, isPWriterNeeded, false);
                  imgProp.setProperty("UtilGraph", "false");
                  headers = new ArrayList(Arrays.asList(new String[] { NmsUtil.GetString("webclient.devices.intfgraph.In"), NmsUtil.GetString("webclient.devices.intfgraph.Out") }));
                  countCol = 3;
              }
          } else if (graphName.equals("ErrorsRate")) {

              String[] legendName = {"Errors"};
              graphHash.put("yAxisText", NmsUtil.GetString("webclient.devices.intfgraph.errorsrate"));
              plainStringTitle = MessageFormat.format(NmsUtil.GetString("webclient.devices.graphtitle.errorsrate"), displayName);
              // Errors as a percentage of all counted packets. The added 0.001 keeps the divisor
              // above zero, so 5 errors among 1000 packets give round(500/1000.001,2), which is
              // 0.5.
              String exp = "round(((INERRORS+OUTERRORS)*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+HCINMCAST+HCOUTMCAST+HCINBCAST+HCOUTBCAST+0.001),2)";
              String oldValue = "round(((INERRORS+OUTERRORS)*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+INNUCAST+OUTNUCAST+0.001),2)";
              graphPropForWOP = IntfTemplatesDBUtil.getInstance().getGraphProperties(intfId, null, oldValue, exp, legendName, starttime, endtime, false, false, true, true);
              if ((graphPropForWOP != null) || (!graphPropForWOP.isEmpty())) {
                  dataList = IntfGraphsAndCharts.getInstance().getIntfGraphData(graphPropForWOP, legendName, viewAs);
                  imgProp = IntfGraphsAndCharts.getInstance().getIntfAreaGraph(intfId, legendName, out, session, graphHash, graphPropForWOP, isPWriterNeeded, false);
                  imgProp.setProperty("UtilGraph", "true");
                  headers = new ArrayList(Arrays.asList(new String[]  { NmsUtil.GetString("webclient.devices.zoomgraph.errrate") }));
                  countCol = 2;
              }
          } else if (graphName.equals("InErrors")) {
              String[] legendName = {"InErrors"};
              graphHash.put("Name", NmsUtil.GetString("webclient.devices.intfgraph.errors"));
              plainStringTitle = MessageFormat.format(NmsUtil.GetString("webclient.devices.graphtitle.inerrors"), displayName);
              String exp = "INERRORS";
              if (((endtime - starttime) > (24 * 60 * 60 * 1000L)) && !((viewAs != null) && viewAs.equals("XLS"))) {
                  exp = "SUM(INERRORS) INERRORS";
                  graphPropForWOP = getGraphProperties(intfId, exp, legendName, starttime, endtime);
              } else {
                  graphPropForWOP = IntfTemplatesDBUtil.getInstance().getGraphProperties(intfId, null, null, exp, legendName, starttime, endtime, true, false, true, true);
              }
              if ((graphPropForWOP != null) || (!graphPropForWOP.isEmpty())) {
                  dataList = IntfGraphsAndCharts.getInstance().getIntfGraphData(graphPropForWOP, legendName, viewAs);
                  imgProp = IntfGraphsAndCharts.getInstance().getIntfBarGraph(intfId, legendName, out, session, graphHash, graphPropForWOP, isPWriterNeeded);
                  imgProp.setProperty("UtilGraph", "true");
                  headers = new ArrayList(Arrays.asList(new String[]  { NmsUtil.GetString("webclient.devices.zoomgraph.InErrors") }));
                  countCol = 2;
              }
          } else if (graphName.equals("OutErrors")) {
              String[] legendName = {"OutErrors"};
              graphHash.put("Name", NmsUtil.GetString("webclient.devices.intfgraph.errors"));
              plainStringTitle = MessageFormat.format(NmsUtil.GetString("webclient.devices.graphtitle.outerrors"), displayName);
              String exp = "OUTERRORS";
              if (((endtime - starttime) > (24 * 60 * 60 * 1000L)) && !((viewAs != null) && viewAs.equals("XLS"))) {
                  exp = "SUM(OUTERRORS) OUTERRORS";
                  graphPropForWOP = getGraphProperties(intfId, exp, legendName, starttime, endtime);
              } else {
                  graphPropForWOP = IntfTemplatesDBUtil.getInstance().getGraphProperties(intfId, null, null, exp, legendName, starttime, endtime, true, false, true, true);
              }
              if ((graphPropForWOP != null) || (!graphPropForWOP.isEmpty())) {
                  dataList = IntfGraphsAndCharts.getInstance().getIntfGraphData(graphPropForWOP, legendName, viewAs);
                  imgProp = IntfGraphsAndCharts.getInstance().getIntfBarGraph(intfId, legendName, out, session, graphHash, graphPropForWOP, isPWriterNeeded);
                  imgProp.setProperty("UtilGraph", "true");
                  headers = new ArrayList(Arrays.asList(new String[]  { NmsUtil.GetString("webclient.devices.zoomgraph.OutErrors") }));
                  countCol = 2;
              }
          } else if (graphName.equals("InDiscards")) {
              String[] legendName = {"InDiscards"};
              graphHash.put("Name", NmsUtil.GetString("webclient.devices.intfgraph.discards"));
              plainStringTitle = MessageFormat.format(NmsUtil.GetString("webclient.devices.graphtitle.indiscards"), displayName);
              String exp = "INDISCARDS";
              if (((endtime - starttime) > (24 * 60 * 60 * 1000L)) && !((viewAs != null) && viewAs.equals("XLS"))) {
                  exp = "SUM(INDISCARDS) INDISCARDS";
                  graphPropForWOP = getGraphProperties(intfId, exp, legendName, starttime, endtime);
              } else {
                  graphPropForWOP = IntfTemplatesDBUtil.getInstance().getGraphProperties(intfId, null, null, exp, legendName, starttime, endtime, true, false, true, true);
              }
              if ((graphPropForWOP != null) || (!graphPropForWOP.isEmpty())) {
                  dataList = IntfGraphsAndCharts.getInstance().getIntfGraphData(graphPropForWOP, legendName, viewAs);
                  imgProp = IntfGraphsAndCharts.getInstance().getIntfBarGraph(intfId, legendName, out, session, graphHash, graphPropForWOP, isPWriterNeeded);
                  imgProp.setProperty("UtilGraph", "true");
                  headers = new ArrayList(Arrays.asList(new String[]  { NmsUtil.GetString("webclient.devices.zoomgraph.InDiscards") }));
                  countCol = 2;
              }
          } else if (graphName.equals("OutDiscards")) {
              String[] legendName = {"OutDiscards"};
              graphHash.put("Name", NmsUtil.GetString("webclient.devices.intfgraph.discards"));
              plainStringTitle = MessageFormat.format(NmsUtil.GetString("webclient.devices.graphtitle.outdiscards"), displayName);
              if (request != null) {
                  request.setAttribute("GraphTitle", plainStringTitle);
              }
              String exp = "OUTDISCARDS";
              if (((endtime - starttime) > (24 * 60 * 60 * 1000L)) && !((viewAs != null) && viewAs.equals("XLS"))) {
                  exp = "SUM(OUTDISCARDS) OUTDISCARDS";
                  graphPropForWOP = getGraphProperties(intfId, exp, legendName, starttime, endtime);
              } else {
                  graphPropForWOP = IntfTemplatesDBUtil.getInstance().getGraphProperties(intfId, null, null, exp, legendName, starttime, endtime, true, false, true, true);
              }
              if ((graphPropForWOP != null) || (!graphPropForWOP.isEmpty())) {
                  dataList = IntfGraphsAndCharts.getInstance().getIntfGraphData(graphPropForWOP, legendName, viewAs);
                  imgProp = IntfGraphsAndCharts.getInstance().getIntfBarGraph(intfId, legendName, out, session, graphHash, graphPropForWOP, isPWriterNeeded);
                  imgProp.setProperty("UtilGraph", "true");
                  headers = new ArrayList(Arrays.asList(new String[]  { NmsUtil.GetString("webclient.devices.zoomgraph.OutDiscards") }));
                  countCol = 2;
              }
          } else if (graphName.equals("DiscardsRate")) {
              String[] legendName = {"Discards"};
              graphHash.put("yAxisText", NmsUtil.GetString("webclient.devices.intfgraph.discardsrate"));
              plainStringTitle = MessageFormat.format(NmsUtil.GetString("webclient.devices.graphtitle.discardsrate"), displayName);
              // The same percentage form as ErrorsRate, applied to discards, with 0.01 added to
              // the divisor.
              String exp = "round(((INDISCARDS+OUTDISCARDS)*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+HCINMCAST+HCOUTMCAST+HCINBCAST+HCOUTBCAST+0.01),2)";
              String oldValue = "round(((INDISCARDS+OUTDISCARDS)*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+INNUCAST+OUTNUCAST+0.01),2)";
              graphPropForWOP = IntfTemplatesDBUtil.getInstance().getGraphProperties(intfId, null, oldValue, exp, legendName, starttime, endtime, false, false, true, true);
              if ((graphPropForWOP != null) || (!graphPropForWOP.isEmpty())) {
                  dataList = IntfGraphsAndCharts.getInstance().getIntfGraphData(graphPropForWOP, legendName, viewAs);
                  imgProp = IntfGraphsAndCharts.getInstance().getIntfAreaGraph(intfId, legendName, out, session, graphHash, graphPropForWOP, isPWriterNeeded, false);
                  imgProp.setProperty("UtilGraph", "true");
                  headers = new ArrayList(Arrays.asList(new String[]  { NmsUtil.GetString("webclient.devices.zoomgraph.discrate") }));
                  countCol = 2;
              }
          } else if (graphName.equals("InUtilRate")) {
              String[] legendName = {"InUtil"};
              graphHash.put("yAxisText", NmsUtil.GetString("webclient.devices.intfgraph.util"));
              plainStringTitle = MessageFormat.format(NmsUtil.GetString("webclient.devices.graphtitle.inutil"), displayName);
              // Utilization as a percentage. The interface speed is inlined as a number parsed by
              // Long.parseLong, so a missing speed throws and is handled by the catch below. With
              // 125000 octets, a DELTATIME of 1000 and a speed of 10000000, the value is 1e11
              // divided by 1000*10000000.01, about 10.0.
              String exp = "round((CAST(INOCTETS AS numeric)*8*1000*100)/(DELTATIME*(" + Long.parseLong(inIfSpeed) + "+0.01)),2)";
              graphPropForWOP = IntfTemplatesDBUtil.getInstance().getGraphProperties(intfId, null, null, exp, legendName, starttime, endtime, false, false, true, true);
              if ((graphPropForWOP != null) || (!graphPropForWOP.isEmpty())) {
                  dataList = IntfGraphsAndCharts.getInstance().getIntfGraphData(graphPropForWOP, legendName, viewAs);
                  imgProp = IntfGraphsAndCharts.getInstance().getIntfAreaGraph(intfId, legendName, out, session, graphHash, graphPropForWOP, isPWriterNeeded, false);
                  imgProp.setProperty("UtilGraph", "true");
                  headers = new ArrayList(Arrays.asList(new String[]  { NmsUtil.GetString("webclient.devices.zoomgraph.inutilrate") }));
                  countCol = 2;
              }
          } else if (graphName.equals("OutUtilRate")) {
              String[] legendName = {"OutUtil"};
              graphHash.put("yAxisText", NmsUtil.GetString("webclient.devices.intfgraph.util"));
              plainStringTitle = MessageFormat.format(NmsUtil.GetString("webclient.devices.graphtitle.oututil"), displayName);

              String exp = "round((CAST(OUTOCTETS AS numeric)*8*1000*100)/(DELTATIME*(" + Long.parseLong(outIfSpeed) + "+0.01)),2)";
              graphPropForWOP = IntfTemplatesDBUtil.getInstance().getGraphProperties(intfId, null, null, exp, legendName, starttime, endtime, false, false, true, true);
              if ((graphPropForWOP != null) || (!graphPropForWOP.isEmpty())) {
                  dataList = IntfGraphsAndCharts.getInstance().getIntfGraphData(graphPropForWOP, legendName, viewAs);
                  imgProp = IntfGraphsAndCharts.getInstance().getIntfAreaGraph(intfId, legendName, out, session, graphHash, graphPropForWOP, isPWriterNeeded, false);
                  imgProp.setProperty("UtilGraph", "true");
                  headers = new ArrayList(Arrays.asList(new String[]  { NmsUtil.GetString("webclient.devices.zoomgraph.oututilrate") }));
                  countCol = 2;
              }
          } else if (graphName.equals("InTraffic")) {
              String[] legendName = {"InTraffic"};
              graphHash.put("yAxisText", NmsUtil.GetString("webclient.devices.intfgraph.traffic"));
              plainStringTitle = MessageFormat.format(NmsUtil.GetString("webclient.devices.graphtitle.intraffic"), displayName);
              String exp = "round((INOCTETS*8*1000.0)/(DELTATIME),2)";
              graphPropForWOP = IntfTemplatesDBUtil.getInstance().getGraphProperties(intfId, null, null, exp, legendName, starttime, endtime, false, false, true, true);
              if ((graphPropForWOP != null) || (!graphPropForWOP.isEmpty())) {
                  dataList = IntfGraphsAndCharts.getInstance().getIntfGraphData(graphPropForWOP, legendName, viewAs);
                  imgProp = IntfGraphsAndCharts.getInstance().getIntfAreaGraph(intfId, legendName, out, session, graphHash, graphPropForWOP, isPWriterNeeded, false);
                  imgProp.setProperty("UtilGraph", "true");
                  headers = new ArrayList(Arrays.asList(new String[] { NmsUtil.GetString("webclient.devices.intfgraph.InTraffic") }));
                  countCol = 2;
              }
          } else if (graphName.equals("OutTraffic")) {
              String[] legendName = {"OutTraffic"};
              graphHash.put("yAxisText", NmsUtil.GetString("webclient.devices.intfgraph.traffic"));
              plainStringTitle = MessageFormat.format(NmsUtil.GetString("webclient.devices.graphtitle.outtraffic"), displayName);
              String exp = "round((OUTOCTETS*8*1000.0)/(DELTATIME),2)";
              graphPropForWOP = IntfTemplatesDBUtil.getInstance().getGraphProperties(intfId, null, null, exp, legendName, starttime, endtime, false, false, true, true);
              if ((graphPropForWOP != null) || (!graphPropForWOP.isEmpty())) {
                  dataList = IntfGraphsAndCharts.getInstance().getIntfGraphData(graphPropForWOP, legendName, viewAs);
                  imgProp = IntfGraphsAndCharts.getInstance().getIntfAreaGraph(intfId, legendName, out, session, graphHash, graphPropForWOP, isPWriterNeeded, false);
                  imgProp.setProperty("UtilGraph", "true");
                  headers = new ArrayList(Arrays.asList(new String[]  { NmsUtil.GetString("webclient.devices.zoomgraph.OutTraffic") }));
                  countCol = 2;
              }
          } else if (graphName.equals("BandWidth")) {
              String[] legendName = {"InUtil", "OutUtil"};
              graphHash.put("util", "true");
              graphHash.put("yAxisText", NmsUtil.GetString("webclient.devices.intfgraph.util"));
              plainStringTitle = MessageFormat.format(NmsUtil.GetString("webclient.devices.graphtitle.bandwidth"), displayName);
              // Each direction divides by its own speed. The util flag in graphHash and the fixed
              // primary and secondary colours go with this graph.
              String exp = "round((CAST(INOCTETS AS numeric)*8*1000*100)/(DELTATIME*(" + Long.parseLong(inIfSpeed) + "+0.01)),2),round((CAST(OUTOCTETS AS numeric)*8*1000*100)/(DELTATIME*(" + Long.parseLong(outIfSpeed) + "+0.01)),2)";
              graphPropForWOP = IntfTemplatesDBUtil.getInstance().getGraphProperties(intfId, null, null, exp, legendName, starttime, endtime, false, false, true, true);
              if ((graphPropForWOP != null) || (!graphPropForWOP.isEmpty())) {
                  dataList = IntfGraphsAndCharts.getInstance().getIntfGraphData(graphPropForWOP, legendName, viewAs);
                  imgProp = IntfGraphsAndCharts.getInstance().getIntfAreaGraph(intfId, legendName, out, session, graphHash, graphPropForWOP, isPWriterNeeded, false);
                  imgProp.setProperty("UtilGraph", "false");
                  imgProp.put("PrimaryColor", "#00CC00");
                  imgProp.put("SecondaryColor", "#0000FF");
                  headers = new ArrayList(Arrays.asList(new String[]  { NmsUtil.GetString("webclient.devices.intfgraph.In"), NmsUtil.GetString("webclient.devices.intfgraph.Out") }));
                  countCol = 4;
              }
          } else if (graphName.equals("Interface_BandWidth")) {
              String exp = "";
              plainStringTitle = MessageFormat.format(NmsUtil.GetString("webclient.devices.graphtitle.bandwidth"), displayName);
              // Whether the selected tables include an IfHCRaw entry decides between plain
              // averages and the min/max bandwidth query.
              Map resourceIds = IntfDataTableHandler.getInstance().selectLastingTableForReports(starttime, endtime, false, false, true);
              boolean isRaw = resourceIds.containsKey("IfHCRaw");
              if (isRaw) {
                  String[] legend = {"InTraffic", "OutTraffic", "Total"};
                  exp = "round((INOCTETS*8*1000.0)/DELTATIME,2),round((OUTOCTETS*8*1000.0)/DELTATIME,2),round(((INOCTETS+OUTOCTETS)*8*1000.0)/DELTATIME,2)";
                  graphPropForWOP = IntfTemplatesDBUtil.getInstance().getGraphProperties(intfId, null, null, exp, legend, starttime, endtime, false, false, true);

                  if ((graphPropForWOP != null) && !graphPropForWOP.isEmpty()) {
                      dataList = IntfGraphsAndCharts.getInstance().getIntfGraphData(graphPropForWOP, legend, viewAs);

                      imgProp = IntfGraphsAndCharts.getInstance().getLegendProps(intfId, legend, graphHash, graphPropForWOP);
                      imgProp.setProperty("UtilGraph", "false");

                      headers = new ArrayList(Arrays.asList(new String[]  { NmsUtil.GetString("webclient.devices.intfgraph.In"), NmsUtil.GetString("webclient.devices.intfgraph.Out"), NmsUtil.GetString("webclient.devices.intfgraph.Total") }));
                      countCol = 4;
                  }
              } else {
                  String[] legend = {"InTraffic", "OutTraffic", "Total", "InTrafficMax", "InTrafficMin", "OutTrafficMax", "OutTrafficMin"
                  };
                  exp = "round(INOCTETS*8*1000.0/DELTATIME,2),round(OUTOCTETS*8*1000.0/DELTATIME,2),round((INOCTETS+OUTOCTETS)*8*1000.0/DELTATIME,2)";
                  graphPropForWOP = IntfTemplatesDBUtil.getInstance().bandwidthGraphProperties(intfId, null, null, exp, legend, starttime, endtime, false, false, true, true, null);
                  if ((graphPropForWOP != null) && !graphPropForWOP.isEmpty()) {
                      // After fetching, the legend is reordered to In average, minimum, maximum,
                      // Out average, minimum, maximum, then Total, the same order as the seven
                      // headers below.
                      legend = new String[] {
                          "InTraffic", "InTrafficMin", "InTrafficMax", "OutTraffic", "OutTrafficMin", "OutTrafficMax", "Total"
                      };
                      dataList = IntfGraphsAndCharts.getInstance().getIntfGraphData(graphPropForWOP, legend, viewAs);

                      imgProp = IntfGraphsAndCharts.getInstance().getLegendProps(intfId, legend, graphHash, graphPropForWOP);
                      imgProp.setProperty("UtilGraph", "false");

                      headers = new ArrayList(Arrays.asList(new String[]  { NmsUtil.GetString("webclient.devices.intfgraph.InAvg"), NmsUtil.GetString("webclient.devices.intfgraph.InMin"), NmsUtil.GetString("webclient.devices.intfgraph.InMax"), NmsUtil.GetString("webclient.devices.intfgraph.OutAvg"), NmsUtil.GetString("webclient.devices.intfgraph.OutMin"), NmsUtil.GetString("webclient.devices.intfgraph.OutMax"), NmsUtil.GetString("webclient.devices.intfgraph.Total") }));
                      countCol = 8;
                  }
              }
          }
      } catch (Exception e) {
          // An exception with no CollectionTime in the fetched properties is reported as an empty
          // period; other exceptions are printed. In both cases the method continues and returns
          // what was built.
          if (graphPropForWOP.get("CollectionTime") == null) {
              System.err.println("For Interface Zoom Graph, no data found for the selected period.");
          } else {
              e.printStackTrace();
          }
      }
      // The details map keeps insertion order, so the labels appear as parent, name, description,
      // alias, receive and transmit bandwidth, index and circuit ID.
      String dispName = OpManagerDBUtil.getInstance().getDisplayName(parentName);
      Map details = new LinkedHashMap();
      details.put(NmsUtil.GetString("webclient.devices.details.parentname"), dispName);
      details.put(NmsUtil.GetString("webclient.devices.details.ifname"), ifName);
      details.put(NmsUtil.GetString("webclient.map.actions.ifdescr"), ifDesc);
      details.put(NmsUtil.GetString("webclient.devices.details.ifalias"), ifAlias);
      details.put(NmsUtil.GetString("webclient.devices.details.rxbandwidth"), inSpeed);
      details.put(NmsUtil.GetString("webclient.devices.details.txbandwidth"), outSpeed);
      details.put(NmsUtil.GetString("webclient.map.actions.ifindex"), ifIndex);
      details.put(NmsUtil.GetString("webclient.devices.details.circuitid"), circuitId);
      if (request != null) {
          request.setAttribute("name", dispName);
          if (dataList != null) {
              request.setAttribute("dataProps", dataList);
              request.setAttribute("headerCount", countCol + "");
              request.setAttribute("headers", headers);
              request.setAttribute("reportAvailable", "true");
          }
          request.setAttribute("GraphTitle", plainStringTitle);
      }
      imgProp.setProperty("intfDisplayName", intfDisplayName);
      imgProp.setProperty("title", title);
      imgProp.setProperty("graphName", graphName);
      imgProp.put("Details", details);
      imgProp.setProperty("GraphTitle", plainStringTitle);
      // headers and dataList are attached together, and only when a branch produced a table.
      if (headers != null) {
          imgProp.put("headers", headers);
          imgProp.put("dataList", dataList);
      }

      return imgProp;
    }
	
		
	/**
	 * Builds per-day rows for interface counters over a long window. It issues one query per
	 * archive table chosen for bar charts, combines them with UNION ALL, and groups the result by
	 * day again in an outer query that reapplies exp. The result holds CollectionTime as Long[],
	 * one Double[] per name in seriesNames, and a unit chosen from the largest value across all
	 * series. With no rows, an empty Properties is returned. exp must yield exactly
	 * seriesNames.length columns.
	 */
	public Properties getGraphProperties(final Long intfId, final String exp, final String[] seriesNames, final long startTime, final long endTime){
		String tableName = null;
		final Properties prop = new Properties();
		final Map archiveTables = IntfDataTableHandler.getInstance().selectTableForBarCharts(startTime, endTime);
		final List tableList = IntfDataTableHandler.getInstance().getTableList(archiveTables,false);
		final Iterator iter = tableList.iterator();
		final List data[] = new ArrayList[seriesNames.length];
		for(int i = 0, colLength = seriesNames.length; i < colLength; i++){
			data[i] = new ArrayList();
		}
		final List time = new ArrayList();
		// The first table starts the query text, so the table list must not be empty.
		tableName = (String) iter.next();
		String query = null;
		final String dbType = PureServerUtils.getDatabaseName();
		// Each database dialect gets its own day grouping and epoch conversion. Start and end are
		// divided by 1000 because these SQL functions take seconds.
		if(dbType.equals("MYSQL")){
			query = "select COLLECTIONTIME COLTIME,"+exp+" from "+tableName+" where ID="+intfId.longValue()+
					" AND COLLECTIONTIME >= from_unixtime("+startTime+"/1000) AND COLLECTIONTIME <from_unixtime("+endTime+"/1000) group by DATE_FORMAT(COLLECTIONTIME,'%Y-%m-%d 00:00:00.000000000') ";
		}
		else if(dbType.equals("MSSQL")){
			query = "select MAX(COLLECTIONTIME) COLTIME,"+exp+" from "+tableName+" where ID="+intfId.longValue()+
					" AND COLLECTIONTIME>=DATEADD(ms, DATEDIFF(ms, GETUTCDATE(), GETDATE()), dateadd(ss,"+startTime+"/1000,'1970-01-01')) "
					+ "and COLLECTIONTIME <=DATEADD(ms, DATEDIFF(ms, GETUTCDATE(), GETDATE()), dateadd(ss,"+endTime+"/1000,'1970-01-01')) "
					+ "group by DATENAME(day,COLLECTIONTIME)";
		}else if(dbType.equals("POSTGRESQL")){
			query = "select MAX(COLLECTIONTIME) COLTIME,"+exp+" from "+tableName+" where ID="+intfId.longValue()+
					" AND COLLECTIONTIME >= to_timestamp("+startTime+"/1000) AND COLLECTIONTIME <to_timestamp("+endTime+"/1000) group by to_char(COLLECTIONTIME, 'yyyy-mm-dd hh24:mi:ss') ";
		}

		
		final StringBuffer unionQueryBuf = new StringBuffer(query);
		
		while(iter.hasNext()){
			String unionQuery = null;
			tableName = (String) iter.next();
			if(dbType.equals("MYSQL")){
				unionQuery = "select MAX(COLLECTIONTIME) COLTIME,"+exp+" from "+tableName+" where ID="+intfId.longValue()+
						" AND COLLECTIONTIME >= from_unixtime("+startTime+"/1000) AND COLLECTIONTIME <from_unixtime("+endTime+"/1000) group by DATE_FORMAT(COLLECTIONTIME,'%Y-%m-%d 00:00:00.000000000') ";
			}else if(dbType.equals("MSSQL")){
				unionQuery = "select MAX(COLLECTIONTIME) COLTIME,"+exp+" from "+tableName+" where ID="+intfId.longValue()+
						" AND COLLECTIONTIME>=DATEADD(ms, DATEDIFF(ms, GETUTCDATE(), GETDATE()), dateadd(ss,"+startTime+"/1000,'1970-01-01')) "
						+ "and COLLECTIONTIME <=DATEADD(ms, DATEDIFF(ms, GETUTCDATE(), GETDATE()), dateadd(ss,"+endTime+"/1000,'1970-01-01')) "
						+ "group by DATENAME(day,COLLECTIONTIME)";
			}else if(dbType.equals("POSTGRESQL")){
				unionQuery = "select MAX(COLLECTIONTIME) COLTIME,"+exp+" from "+tableName+" where ID="+intfId.longValue()+
						" AND COLLECTIONTIME >= to_timestamp("+startTime+"/1000) AND COLLECTIONTIME <to_timestamp("+endTime+"/1000) group by to_char(COLLECTIONTIME, 'yyyy-mm-dd hh24:mi:ss') ";
			}
			unionQueryBuf.append(" UNION ALL ").append(unionQuery);
		}
		java.sql.Statement stmt = null;
		java.sql.ResultSet rs = null;
		// The outer select repeats exp over the union, so the per-table aliases must carry the raw
		// column names that the expression refers to.
		String selQuery = "select MAX(COLTIME) COLTIME,"+exp+" from ("+unionQueryBuf.toString()+") as temp ";
		if(dbType.equals("MYSQL")){
			selQuery += " group by DATE_FORMAT(COLTIME,'%Y-%m-%d 00:00:00.000000000') ";
		}else if(dbType.equals("MSSQL")){
			selQuery += " group by DATENAME(day,COLTIME) ORDER BY COLTIME";
		}else if(dbType.equals("POSTGRESQL")){
			selQuery += " group by to_char(COLTIME, 'yyyy-mm-dd') ORDER BY COLTIME ";
		}
		try {
			stmt = ConnectionPool.getInstance().getConnection().createStatement();
			rs = stmt.executeQuery(selQuery);
			while(rs.next()){
				// Column 1 is the day's latest timestamp; the series values follow from column 2
				// onward, in exp order.
				time.add(new Long(rs.getTimestamp(1).getTime()));
				for(int i = 0, colLength = seriesNames.length; i < colLength; i++){
					data[i].add(new Double(rs.getDouble(i+2)));
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}finally{
			// The result set and statement are closed here whether the query succeeds or fails.
			OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
		}
		if(time.size() > 0){
			prop.put("CollectionTime", (Long [])time.toArray(new Long[time.size()])); 
			final List dataArr = new ArrayList();
			for(int i = 0, colLength = seriesNames.length; i < colLength; i++){
				dataArr.addAll(data[i]);
				prop.put(seriesNames[i], (Double [])data[i].toArray(new Double[0]));
			}
			// All values are pooled and sorted only to find the largest one. Series [3,7] and
			// [5,2] give a maximum of 7, and that value picks the unit.
			Collections.sort(dataArr);
			final double max = ((Double)dataArr.get(dataArr.size()-1)).doubleValue();
			final String unit = APIUtil.getInstance().getIfSpeedUnit(max);
			prop.put("unit", unit);
		}
		return prop;
		
	}

	/**
	 * Draws one area chart per entry of xmlDataMap, each built by getDataSet from the same
	 * database rows in dbDataMap, and maps the entry key to the saved image name. Properties
	 * rejects null values, so if any chart fails to save, the whole call returns null.
	 */
	public Properties generateIntfAreaCharts(final LinkedHashMap dbDataMap, final LinkedHashMap xmlDataMap, final HttpSession session, final PrintWriter out, final String inSpeed, final String outSpeed, final boolean isPWriterNeeded) {
		try {
			final Iterator iterator = xmlDataMap.keySet().iterator();
			final Properties mapProps = new Properties();
			while (iterator.hasNext()) {
				final String key = (String)iterator.next();
				final LinkedHashMap intfMap = (LinkedHashMap)xmlDataMap.get(key);
				mapProps.setProperty(key,generateIntfAreaChartWithLegend(session,out,isPWriterNeeded,getDataSet(intfMap,key,dbDataMap,inSpeed, outSpeed)));
			}
			return mapProps;
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		}
	}

/**
 * Renders a dataset made by getDataSet. The first series is drawn as an area, and a second series
 * is drawn as a line when graphType is mixed. Colours come from the color0, color1 and bgcolor RGB
 * arrays, and maxValue, when set, fixes the value axis to start at 0 and end at that value.
 * Returns the saved PNG name, writing an image map when isPWriterNeeded, or null on any error or a
 * missing dataset.
 */
public String generateIntfAreaChartWithLegend(final HttpSession session, final PrintWriter out, final boolean isPWriterNeeded, final Properties props){
		
		try{
			final double max = Double.parseDouble((String)props.get("max"));
			final int w = Integer.parseInt(props.getProperty("width")); 
			final int h = Integer.parseInt(props.getProperty("height")); 
			final XYSeriesCollection dataset = (XYSeriesCollection)props.get("dataset");
		
			if (dataset == null) return null;
			
			final org.jfree.data.XYDataset data1 = new XYSeriesCollection(dataset.getSeries(0));
			final org.jfree.chart.renderer.XYItemRenderer renderer1 = new XYAreaRenderer();
			final int[] color0 = (int[])props.get("color0");
			renderer1.setSeriesPaint(0,new Color(color0[0],color0[1],color0[2]));
			final org.jfree.chart.axis.ValueAxis rangeAxis = new ExtendedNumberAxis(props.getProperty("yaxis"));
			final String maxValue = props.getProperty("maxValue");
			if(maxValue!= null && !maxValue.equals("")){
				rangeAxis.setRange(0, Double.parseDouble(maxValue));
			}
			rangeAxis.setStandardTickUnits(ExtendedNumberAxis.createIntegerTickUnits());
			// A positive maximum uses standard tick units, while all-zero data keeps integer
			// ticks.
			if(max>0){
				rangeAxis.setStandardTickUnits(ExtendedNumberAxis.createStandardTickUnits());
			}else{
				rangeAxis.setStandardTickUnits(ExtendedNumberAxis.createIntegerTickUnits());
			}
			final org.jfree.chart.axis.DateAxis domainAxis = new org.jfree.chart.axis.DateAxis(null);
			domainAxis.setTickMarkPosition(org.jfree.chart.axis.DateTickMarkPosition.MIDDLE);
			domainAxis.setVerticalTickLabels(false);
			domainAxis.setUpperMargin(0.0);
			domainAxis.setLowerMargin(0.0);
			final org.jfree.chart.plot.XYPlot plot = new org.jfree.chart.plot.XYPlot(data1,domainAxis,rangeAxis,renderer1);
			
			// graphType must be present; getDataSet always sets it to area or mixed.
			if(props.getProperty("graphType").trim().equalsIgnoreCase("mixed")){		
				final org.jfree.data.XYDataset data2 = new XYSeriesCollection(dataset.getSeries(1));
				plot.setDataset(2,data2);
				final StandardXYItemRenderer renderer2 = new StandardXYItemRenderer(2);
				final int[] color1 = (int[])props.get("color1");
				renderer2.setSeriesPaint(1,new Color(color1[0],color1[1],color1[2]));
				plot.setRenderer(2,renderer2);
			}
			
			plot.setInsets(new Insets(10,5,5,5));
			plot.setDomainGridlinesVisible(false);
			plot.setForegroundAlpha(0.9f);
			plot.setDomainGridlinePaint(java.awt.Color.black);
			plot.setRangeGridlinesVisible(true);
			plot.setRangeGridlinePaint(java.awt.Color.black);
			final org.jfree.chart.ChartRenderingInfo info = new org.jfree.chart.ChartRenderingInfo(new org.jfree.chart.entity.StandardEntityCollection());
			final String title = null;
			// These charts are drawn with no title and no legend.
			final JFreeChart chart = new org.jfree.chart.JFreeChart(title,new java.awt.Font("Helvetica", Font.BOLD, 11),plot,false);	
			final int[] bgColor = (int[])props.get("bgcolor");
			chart.getXYPlot().setBackgroundPaint(new Color(bgColor[0],bgColor[1],bgColor[2]));
			final String RxFilename = OpManagerServletUtilities.saveChartAsPNG(chart, w, h, info, session);
			if(isPWriterNeeded){
				org.jfree.chart.ChartUtilities.writeImageMap(out, RxFilename, info);
				out.flush();
			}
			return RxFilename;
		}catch(final Exception e){
			OpManagerLogger.printLog(1,"Error while Creating Graph."+e);
			e.printStackTrace();
			return null;
		}
		
	}
	
	/**
	 * Evaluates each configured series expression over every collected row. For each entry of
	 * intfMap, yAxisExpressionParser computes the hcExpression per collection time, negative
	 * results are clamped to roundOff(0.0,0.0), and the points form one XYSeries added in intfMap
	 * order. Size, title, maxValue and background are overwritten by each entry, so the last
	 * entry's settings win, while colours are stored per index as color0, color1 and so on.
	 */
	private Properties getDataSet(final LinkedHashMap intfMap,final String name,final LinkedHashMap dataMap, final String inSpeed, final String outSpeed){
		final Set intfSet = intfMap.keySet();
		final Iterator iterator = intfSet.iterator();
		Properties intfProps = null;
		final Properties props = new Properties();
		final XYSeriesCollection dataset = new XYSeriesCollection();
		double max = 0;
		int i = 0;
		props.setProperty("graphType","area");
		while (iterator.hasNext()) {
			final String key = (String)iterator.next();
			intfProps = (Properties)intfMap.get(key);
			props.setProperty("width",intfProps.getProperty("width"));
			props.setProperty("height",intfProps.getProperty("height"));
			props.setProperty("title",intfProps.getProperty("yAxisText"));
			props.setProperty("maxValue",intfProps.getProperty("maxValue"));
			props.put("color"+(i),getColorStringAsInt(intfProps.getProperty("color")));
			props.put("bgcolor",getColorStringAsInt(intfProps.getProperty("bgColor")));
			try {
				double dval = 0;
				// Every series gets the same name, the chart key, and auto-sorting is off, so
				// points stay in dataMap's key order.
				final XYSeries xy = new XYSeries(name, false);	
				final String expr = intfProps.getProperty("hcExpression");
				final Set timeSet = dataMap.keySet();
				final Iterator it = timeSet.iterator();			
				while (it.hasNext()) {
					final String collTime = (String)it.next();
					final Properties valProp = (Properties)dataMap.get(collTime);
					if((dval = yAxisExpressionParser(expr,valProp, inSpeed, outSpeed)) < 0) {
						dval = OpManagerServerUtil.roundOff(0.0,0.0);
					}
					if(dval > max)
						max = dval;
					// dataMap keys are collection times in milliseconds, stored as strings.
					xy.add(Long.parseLong(collTime), new Double(dval));
				}
				dataset.addSeries(xy);
				// The graph becomes mixed once a second series has been added. An entry that fails
				// is printed and does not count.
				if(++i > 1){
					props.setProperty("graphType","mixed");
				}
				
			}catch (final Exception e) {
				e.printStackTrace();
			}
		}
		
		props.put("dataset",dataset);
		props.put("max",max+"");
		return props;
	}
	
	
	/**
	 * Builds the at-a-glance chart data for each key of xmlDataMap from the shared rows in
	 * dbDataMap. The returned HashMap has no defined order, and the whole call returns null if any
	 * entry fails.
	 */
	public Map getIntfAtAGlanceReportChartMap(final LinkedHashMap dbDataMap, final LinkedHashMap xmlDataMap, final String inSpeed, final String outSpeed){
		try {
			final Iterator iterator = xmlDataMap.keySet().iterator();
			final Map toRet = new HashMap();
			for(Iterator<Map.Entry<String, LinkedHashMap>> es = xmlDataMap.entrySet().iterator();es.hasNext();) {
				Map.Entry<String, LinkedHashMap> e = es.next();
				final String key = e.getKey();
				final LinkedHashMap intfMap = e.getValue();
				toRet.put(key,getIntfAtAGlanceReportChartData(intfMap,key,dbDataMap, inSpeed, outSpeed));
			}
			return toRet;
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Turns each configured expression into a list of points of the form [time, value in the
	 * common unit, value in its own unit]. A TreeMap orders the times, the largest value over all
	 * series picks one unit for every point, and an empty dataMap returns an empty list. Series
	 * come out in HashMap key order, which need not match intfMap, and xyTitles use the yAxisText
	 * of the last configured entry.
	 */
	private List getIntfAtAGlanceReportChartData(final LinkedHashMap intfMap,final String name,final LinkedHashMap dataMap, final String inSpeed, final String outSpeed){
		final Set intfSet = intfMap.keySet();
		final Iterator iterator = intfSet.iterator();
		Properties intfProps = null;
		final Properties props = new Properties();
		List chartData = new ArrayList();
		TreeSet<Double> toSort = new TreeSet<>();
		Map<String,Map<Long,Double>> toConvert = new HashMap<>();
		while (iterator.hasNext()) {
			final String key = (String)iterator.next();
			intfProps = (Properties)intfMap.get(key);
			List x = new ArrayList();
			Map<Long,Double> dataList = new HashMap<>();
			double dval = 0;
			final String expr = intfProps.getProperty("hcExpression");
			final Set timeSet = dataMap.keySet();
			final Iterator it = timeSet.iterator();			
			Map<Long,Double> dataSeries = new TreeMap<Long,Double>();
			while (it.hasNext()) {
				final String collTime = (String)it.next();
				final Properties valProp = (Properties)dataMap.get(collTime);
				if((dval = yAxisExpressionParser(expr,valProp,inSpeed, outSpeed)) < 0) {
					dval = OpManagerServerUtil.roundOff(0.0,0.0);
				}
				dataSeries.put(Long.parseLong(collTime), new Double(dval));
				toSort.add(new Double(dval));
				
			}
			toConvert.put(key,dataSeries);
		}
		if(toSort.isEmpty()) {
			return chartData;
		}
		double max = toSort.last().doubleValue();
		String unit = APIUtil.getInstance().getIfSpeedUnit(max);
		for(String seriesName : toConvert.keySet()) {
			HashMap seriesMap = new HashMap();
			List seriesData = new ArrayList();
			Map<Long,Double> dataSeries = toConvert.get(seriesName);
			for(Long time : dataSeries.keySet()) {
				Object xy[] = new Object[3];
				xy[0] = time;
				xy[1] = APIUtil.getInstance().getFormattedIfSpeed(unit, dataSeries.get(time).doubleValue());
				xy[2] = OpManagerUtil.getInstance().getFormattedIfSpeed(dataSeries.get(time).doubleValue());
				seriesData.add(xy);
			}
			// yaxiscolumnorder is a one-element int array holding 0.
			seriesMap.put("yaxiscolumnorder", new int[1]);
			seriesMap.put("seriesname", seriesName);
			seriesMap.put("xyTitles",Arrays.asList(new String[] {"Time", intfProps.getProperty("yAxisText") }));
			seriesMap.put("data", seriesData);
			seriesMap.put("suffix", unit);
			chartData.add(seriesMap);
		}
		return chartData;
	}
	
	
	/* function to return color values from string to integer array */
	private int[] getColorStringAsInt(final String color){
		// Expects "r,g,b": "25,225,30" gives {25,225,30}. Fewer parts leave trailing zeros, and
		// more than three parts throw ArrayIndexOutOfBoundsException.
		final java.util.StringTokenizer strToken = new java.util.StringTokenizer(color,",");
		final int[] colorArr = new int[3];
		int n = 0;
		while(strToken.hasMoreTokens()){
			final String col = strToken.nextToken();
			colorArr[n] = Integer.parseInt(col);
			n++;
		}
		return colorArr;
	}
	
	  /**
	   * Evaluates an interface expression for one row. Invalid syntax returns 0. The $ variables
	   * are bound to the row's counters and the two speeds, and the result is rounded by
	   * roundOffLong with 2.0; a null result also gives 0. A fresh parser is built on each call,
	   * so variable bindings never carry over between rows.
	   */
	  private double yAxisExpressionParser(final String expr,final Properties valProp, final String inSpeed, final String outSpeed)
	  {
	    final ExpressionParser eParser = new ExpressionParser();
	    try
	    {
	      eParser.validateInfixSyntax(expr);
	    }
	    catch (final IllegalArgumentException e)
	    {
	      return 0;
	    }

	    final String postfix_expr = eParser.convert_toPostFix(expr);
	    final Hashtable h = eParser.getVariablesHash();
	    // Row counters are read by their camel-case Properties names, and a counter missing from
	    // the row is bound as null.
	    h.put("$DELTA_TIME", valProp.getProperty("deltaTime"));
	    h.put("$INOCTETS", valProp.getProperty("inOctets"));
	    h.put("$OUTOCTETS", valProp.getProperty("outOctets"));
	    h.put("$IFSPEEDIN", inSpeed);
	    h.put("$IFSPEEDOUT", outSpeed);
	    h.put("$INDISCARDS", valProp.getProperty("inDiscards"));
	    h.put("$OUTDISCARDS", valProp.getProperty("outDiscards"));
	    h.put("$INUNKNOWNPROTOS", valProp.getProperty("inUnknownProtos"));
	    h.put("$INERRORS", valProp.getProperty("inErrors"));
	    h.put("$OUTERRORS", valProp.getProperty("outErrors"));
	    h.put("$INUCAST", valProp.getProperty("inUCast"));
	    h.put("$OUTUCAST", valProp.getProperty("outUCast"));
	    h.put("$INMULTICAST", valProp.getProperty("inMultiCast"));
	    h.put("$OUTMULTICAST", valProp.getProperty("outMultiCast"));
	    h.put("$INBROADCAST", valProp.getProperty("inBroadCast"));
	    h.put("$OUTBROADCAST", valProp.getProperty("outBroadCast"));
	    eParser.setVariablesHash(h);

	    final Double bg_val = eParser.evaluateExpression(postfix_expr);
	    if (bg_val != null)
	    {
	      return OpManagerServerUtil.roundOffLong(bg_val, 2.0);
	    }
	    return 0;
	  }

	  
	  
	 /**
	  * Same as the two-argument form, with absolute memory returned as formatted text.
	  */
	 public static List getGraphDataDetails(final java.util.Vector dataProp){
		return getGraphDataDetails(dataProp, false);
	 }
		
	/**
	 * This method gives details of values in each time instant for graph
	 * @param dataProp
	 * @param orgValue true - to get the original values
	 * @return
	 */
	 public static List getGraphDataDetails(final java.util.Vector dataProp, final boolean orgValue){
		// Pairs the four process series into per-time rows, newest first. Each series is found by
		// its seriesName (CPU, Memory, AbsoluteMemory or IC), so all four must be present. The row
		// count comes from the Times of the last series, which arrangeDODataInArraysForGraph
		// shares across all four.
		final int size = dataProp.size();
		Long colTime[] = null;
		int j;
		j = 0;
		Double cpuVal[] = null;
		Double memVal[] = null;
		Double icVal[] = null;
		Double absMemVal[] = null;
		final List retArrList = new ArrayList();
		
		for(int i=0;i<size;i++){
			final Properties prop = (Properties)dataProp.elementAt(i);
			final String seriesName = prop.getProperty("seriesName");
			colTime = (Long[]) prop.get("Times");
			j = colTime.length;
			if(seriesName.equals("CPU")){
				cpuVal = (Double[])prop.get("Values");
			}else if(seriesName.equals("Memory")){
				memVal = (Double[])prop.get("Values");
			}else if(seriesName.equals("AbsoluteMemory")){
				absMemVal = (Double[])prop.get("Values");
			}else if(seriesName.equals("IC")){
				icVal = (Double[])prop.get("Values");
			}
		}
		
		// Walking k downward lists the latest sample first: with three samples the rows come in
		// index order 2, 1, 0.
		for(int k=j-1;k>=0;k--){
			final LinkedHashMap dataMap = new LinkedHashMap();
			dataMap.put("time",rep.formatDefaultTime(new Date(colTime[k].longValue())));
			dataMap.put("ttime",colTime[k].longValue());
			dataMap.put("cpu",cpuVal[k]);
			dataMap.put("memory",memVal[k]);
			if(orgValue){
				dataMap.put("absmemory",absMemVal[k]);
			}else{
				// Without orgValue, getAbsoluteMemory turns the absolute memory into display text.
				dataMap.put("absmemory",ProcessMonitorDBUtil.getInstance().getAbsoluteMemory(absMemVal[k].toString()));
			}
			dataMap.put("ic",icVal[k]);
			retArrList.add(dataMap);
		}
		return retArrList;
	}

    // --- Process Monitor Graph Methods ---

    public Properties getProcessZoomGraphDetails(Long procId, String TimeKey, HttpServletRequest request, PrintWriter out, boolean isPWriterNeeded) {
        // Resolves a named period into a time map and delegates to the overload below. start, end
        // and title come from getTimeForGraph, timeQuery from the availability period matching
        // TimeKey, and deviceName from the device that owns the process. A parse failure is
        // printed and leaves both bounds at 0.
        String sTime = null;
        String eTime = null;
        long st = 0;
        long et = 0;
        String domainRange = null;
        try {
            Properties timeProp = getTimeForGraph(TimeKey);
            sTime = timeProp.getProperty("startTime");
            eTime = timeProp.getProperty("endTime");
            domainRange = timeProp.getProperty("title");
            st = Long.parseLong(sTime);
            et = Long.parseLong(eTime);
        } catch(Exception e) {
            e.printStackTrace();
        }
        Properties timeMap = new Properties();
        timeMap.put("startTime", st+"");
        timeMap.put("endTime", et+"");
        String availPeriod = AvailRepGenerator.getInstance().getAvailPeriodFromIntfPeriod(TimeKey);
        TimeObject timeQuery = AvailRepGenerator.getInstance().getTimeQuery(availPeriod,null,request);
        timeMap.put("timeQuery",timeQuery);
        timeMap.put("title", domainRange);
        String devicename = getDeviceNameFromProcId(procId);
        timeMap.put("deviceName", devicename);

        return getProcessZoomGraphDetails(procId, timeMap, request, out, isPWriterNeeded);
    }

    /**
     * Assembles the process view: performance data and graphs from getDataPropsForGraph and
     * generateGraph go under perfProp, and availability details with a formatted title go under
     * procAvailProp. A request is required when isPWriterNeeded is true, because its session
     * receives the images and DataList is set on it. timeMap must hold a title.
     */
    public Properties getProcessZoomGraphDetails(Long procId, Properties timeMap, HttpServletRequest request, PrintWriter out, boolean isPWriterNeeded) {
        String customGraphTitle = ProcessMonitorDBUtil.getInstance().getProcessDisplayName(procId);
        // The performance graphs use 400 by 190 and a percent axis label. childDispName carries
        // the process display name through to the availability details.
        timeMap.put("Width","400");
        timeMap.put("Height","190");
        timeMap.put("YaxisLabel","%");
        timeMap.put("childDispName", customGraphTitle);
        long sTime = 0;
        long eTime = 0;
        try{

            // Bounds that cannot be parsed are silently left at 0.
            sTime = Long.parseLong(timeMap.getProperty("startTime"));
            eTime = Long.parseLong(timeMap.getProperty("endTime"));
        }catch(Exception e){}
        Properties procPerfProp = new Properties();
        Vector dataProp = getDataPropsForGraph(procId, sTime, eTime);
        if(dataProp != null) {
            List dataList = getGraphDataDetails(dataProp);
            if(isPWriterNeeded){
                procPerfProp = generateGraph(dataProp, request.getSession(), timeMap, out, isPWriterNeeded);
                request.setAttribute("DataList", dataList);
            }
            else{
                procPerfProp = generateGraph(dataProp, null, timeMap, out, isPWriterNeeded);
            }

            procPerfProp.put("dataList", dataList);
        }
        Properties procProp = new Properties();
        procProp.put("perfProp", procPerfProp);
        // Availability is gathered whether or not performance data exists.
        Properties procAvailProp = getProcessAvailDetails(procId, request, out, timeMap, customGraphTitle);

        // The localized title takes the process display name first and then the device name.
        Object[] args = {customGraphTitle, timeMap.get("deviceName")};
        procAvailProp.setProperty("title", MessageFormat.format(NmsUtil.GetString("webclient.devices.snapshot.processmonitor.graph.title"), args));
        procAvailProp.setProperty("TimeSubTitle", timeMap.get("title").toString());
        procAvailProp.setProperty("dispName", customGraphTitle);

        procProp.put("procAvailProp", procAvailProp);
        if(request != null) {
            request.setAttribute("ProcessGraph", procProp);
        }
        return procProp;
    }

    /**
     * Returns data only, without images: dataList with formatted values, graphDataList with raw
     * values, and the legend figures from getXYDataset. A table selection error is reported as
     * error 8314 alongside an empty perfProp. When there is no data, only an empty perfProp is
     * returned.
     */
    public Properties getProcessZoomGraphDetailsNew(Long procId, Properties timeMap, HttpServletRequest request, PrintWriter out, boolean isGraphView) {
        ProcessMonitorDBUtil.getInstance().getProcessDisplayName(procId);
        long sTime = 0;
        long eTime = 0;
        try{
            sTime = Long.parseLong(timeMap.getProperty("startTime"));
            eTime = Long.parseLong(timeMap.getProperty("endTime"));
        }
        catch(Exception e){
            e.printStackTrace();
        }
        Properties procPerfProp = new Properties();
        Properties procProp = new Properties();
        Vector dataProp = getDataPropsForGraph(procId, sTime, eTime, isGraphView);
        if(dataProp != null) {
            // The error marker from getDataPropsForGraph is a Vector whose only element is the
            // string "error".
            if(dataProp.contains("error")){
                procProp.put("error", 8314);
                procProp.put("perfProp", procPerfProp);
                return procProp;
            }
            List dataList = getGraphDataDetails(dataProp);
            List orgGraphDataList = getGraphDataDetails(dataProp,true);
            Properties prop =getXYDataset(dataProp);

            Properties legendProps = (Properties)prop.get("LegendProps");
            procPerfProp.put("dataList", dataList);
            procPerfProp.put("legendProps",legendProps);
            procProp.put("graphDataList", orgGraphDataList);
        }
        procProp.put("perfProp", procPerfProp);
        return procProp;
    }

    /**
     * Uses the table selection meant for reports.
     */
    public Vector getDataPropsForGraph(Long procId, long sTime, long eTime) {
        return getDataPropsForGraph(procId, sTime, eTime, false);
    }

    /**
     * Collects process statistics rows from the tables that cover the window and flattens them
     * into the four-series Vector of arrangeDODataInArraysForGraph. isGraphView selects the table
     * choice meant for graphs instead of reports. Returns null when no table has rows, and a
     * Vector holding only "error" when the selection signals an error.
     */
    public Vector getDataPropsForGraph(Long procId, long sTime, long eTime, boolean isGraphView) {
        String tableName = null;
        List tableList = null;
        Vector toReturn = null;
        int arraySize = 0;
        LinkedHashMap doMap = new LinkedHashMap();
        DataObject tableDO = null;
        boolean isRawTable = true;
        tableList = new ArrayList();
        if(isGraphView){
            tableList = ProcessMonitorDBUtil.getInstance().selectLastingTableForGraphs(procId, sTime, eTime);
        }else{
            tableList = ProcessMonitorDBUtil.getInstance().selectLastingTableForReports(procId.longValue(), sTime, eTime);
        }
        if(tableList.contains("error")){
            toReturn = new Vector();
            toReturn.add("error");
            return toReturn;
        }
        // Only the raw statistics tables lack stored min/max columns
        if(!tableList.isEmpty()){
            if(!tableList.get(0).toString().startsWith("ProcessStatistics_")){
                isRawTable = false;
            }
        }
        for(Iterator itr = tableList.iterator(); itr.hasNext(); ) {
            tableName = (String)itr.next();

            try{
                // Empty or missing tables are skipped. arraySize sums the row counts so that the
                // arrays can be sized once.
                tableDO = ProcessMonitorDBUtil.getInstance().getDOFromStorageTables(procId, sTime, eTime, tableName);
                if(tableDO==null || tableDO.isEmpty()){
                    continue;
                }
                arraySize +=tableDO.size(tableName);
            }catch(Exception e){
                e.printStackTrace();
            }
            // The LinkedHashMap keeps table order, which is the order in which rows land in the
            // arrays.
            doMap.put(tableName,tableDO);

        }
        if(arraySize <= 0) {
            return toReturn;
        }
        toReturn = arrangeDODataInArraysForGraph(doMap, arraySize, isRawTable);
        return toReturn;
    }

    /**
     * Builds the JFreeChart dataset and legend figures for the process series. For each series it
     * computes minimum, maximum, average and 95th values through getRequiredSeriesNameFromValues,
     * records them with setLegendProps, replaces -1 samples with 0, and adds an XYSeries labelled
     * with those figures. The avg array holds the 95th averages. startTime and endTime come from
     * the last series with timestamps, and an empty Vector returns null.
     */
    public Properties getXYDataset(Vector dataVec) {
        int size = dataVec.size();
        if(size <= 0) {
            return null;
        }
        Properties legendProps = new Properties();
        Properties resData = new Properties();

        Long startTime = null;
        Long endTime = null;
        String[] series = new String[size];
        String[] seriesName = new String[size];
        String[] avg=new String[size];
        String[] max=new String[size];

        String yaxis="";
        XYSeriesCollection dataset = new XYSeriesCollection();

        for(int j=0;j<size;j++){
            Properties prop = (Properties)dataVec.elementAt(j);
            Double values[] = (Double[])prop.get("Values");
            Long time[]= (Long[])prop.get("Times");
            Double zero = new Double(0);

            yaxis = prop.getProperty("YaxisLabel");
            String NameOfSeries = prop.getProperty("seriesName");
            if(NameOfSeries != null){
                seriesName[j] = NameOfSeries;
            }
            else{
                // Without a seriesName, the axis label names the series.
                seriesName[j] = yaxis;
            }
            if ( (values.length == 0) || (values  == null)) {
                continue;
            }

            Properties seriesProp = getRequiredSeriesNameFromValues(NameOfSeries,values);
            legendProps=setLegendProps(seriesName[j],seriesProp,legendProps,prop);
            avg[j]=seriesProp.getProperty("avg");
            max[j]=seriesProp.getProperty("maxVal");
            series[j] =seriesProp.getProperty("seriesName");
            XYSeries xy= new XYSeries(series[j]);
            if(time.length > 0) {
                startTime = time[0];
                endTime = time[time.length-1];
                for ( int i = 0; i < time.length; i++) {
                    Long times = time[i];
                    Double val = values[i];
                    // A -1 sample is plotted as 0.
                    if(val.doubleValue() == -1 ){
                        val = zero;
                    }
                    Date date=new Date(times.longValue());
                    xy.add(date.getTime(), val);
                }
                dataset.addSeries(xy);
            }
        }

        resData.put("seriesName", seriesName);
        resData.put("dataset", dataset);
        resData.put("avg", avg);
        resData.put("max", max);
        resData.put("yaxis", yaxis);
        resData.put("series", series);
        resData.put("startTime",startTime);
        resData.put("endTime",endTime);
        if(legendProps!=null){
            resData.put("LegendProps",legendProps);
        }
        return resData;
    }

    /**
     * Computes the summary figures and a padded label for one series. currVal is the last sample
     * in time order, read before sorting a copy, so the caller's array keeps its order. The 95th
     * average leaves out the top 5% of sorted values: with 20 values the first 19 are averaged,
     * and with one value none are kept and the 95th average stays 0. The array must hold at least
     * one value.
     */
    public Properties getRequiredSeriesNameFromValues(String NameOfSeries,Double values[]){
        int len=values.length;
        double currVal =values[len-1];
        values = values.clone();
        Properties prop=new Properties();
        Arrays.sort(values);
        // Uses integer division: 10 values give 9, and 19 values give 18.
        int _95thLength = (len*95)/100;
        double min=0.0;
        double max=0.0;
        double sum=0.0;
        int noOfNagativeVals=0;
        min=values[noOfNagativeVals];
        max=values[len-1];
        int i=0;
        for(;i<len;i++){
            sum+=values[i];
        }
        // Sum of the top 5% of sorted values, left out of the 95th percentile average
        double discardValuesFor95th = 0.0;
        for(i=_95thLength;i<len;i++)
        {
            discardValuesFor95th += values[i];
        }
        double avg=sum/(len-noOfNagativeVals);
        double avg95th = 0.0;
        if( ( _95thLength - noOfNagativeVals ) > 0){
            avg95th = (sum - discardValuesFor95th)/(_95thLength - noOfNagativeVals) ;
        }


        // A name over 25 characters becomes its first 20 characters, three dots and its last 5
        // characters, 28 characters in all.
        if( NameOfSeries.length()>25){
            NameOfSeries=NameOfSeries.substring(0,20)+"..."+NameOfSeries.substring(NameOfSeries.length()-5,NameOfSeries.length());
        }
        NameOfSeries += " -   "+NmsUtil.GetString("webclient.devices.graph.Min")+" "+OpManagerServerUtil.roundOff(min)+"   "+NmsUtil.GetString("webclient.devices.graph.Max")+" "+OpManagerServerUtil.roundOff(max)+"   "+NmsUtil.GetString("webclient.devices.graph.Avg")+" "+OpManagerServerUtil.roundOff(avg)+"  "+NmsUtil.GetString("webclient.devices.graph.95Avg")+" "+OpManagerServerUtil.roundOff(avg95th);
        // Labels under 100 characters are padded with spaces, plus a third more: a 70-character
        // label gets 30 + 10 = 40 spaces.
        if(NameOfSeries.length()< 100){
            int Remain=100-NameOfSeries.length();
            Remain=Remain+(Remain/3);
            for(i=0; i<Remain;i++){
                NameOfSeries+=" ";
            }
        }
        prop.setProperty("seriesName",NameOfSeries);
        // avg carries the unrounded 95th average, while avgVal is the rounded plain average.
        prop.setProperty("avg",avg95th+"");
        prop.setProperty("minVal",OpManagerServerUtil.roundOff(min)+"");
        prop.setProperty("maxVal",OpManagerServerUtil.roundOff(max)+"");
        prop.setProperty("avgVal",OpManagerServerUtil.roundOff(avg)+"");
        prop.setProperty("currVal",OpManagerServerUtil.roundOff(currVal)+"");
        prop.setProperty("95thperc",OpManagerServerUtil.roundOff(avg95th)+"");
        return prop;
    }

    /**
     * Copies one series' figures into legendProps under keys named for that series, choosing the
     * branch by the prefix of its name: CPU, Memory, IC or AbsoluteMemory. AbsoluteMemory does not
     * start with Memory, so it reaches its own branch. When maxProp carries stored minimum and
     * maximum values from summary tables, they replace the sample-based ones. Unmatched names
     * leave legendProps unchanged.
     */
    public Properties setLegendProps(String NameOfSeries,Properties Prop,Properties legendProps,Properties maxProp){
        if(NameOfSeries.startsWith("CPU")){
            legendProps.setProperty("CPUAvgVal",Prop.getProperty("avgVal"));
            legendProps.setProperty("CPUCurrVal",Prop.getProperty("currVal"));
            legendProps.setProperty("CPU95thPercent",Prop.getProperty("95thperc"));
            if(maxProp.get("minCPU")!=null){
                legendProps.setProperty("CPUMinVal",maxProp.getProperty("minCPU"));
                legendProps.setProperty("CPUMaxVal",maxProp.getProperty("maxCPU"));
                return legendProps;
            }
            legendProps.setProperty("CPUMinVal",Prop.getProperty("minVal"));
            legendProps.setProperty("CPUMaxVal",Prop.getProperty("maxVal"));
        }
        else if(NameOfSeries.startsWith("Memory")){
            legendProps.setProperty("MemAvgVal",Prop.getProperty("avgVal"));
            legendProps.setProperty("MemCurrVal",Prop.getProperty("currVal"));
            legendProps.setProperty("Mem95thPercent",Prop.getProperty("95thperc"));
            if(maxProp.get("minMEM")!=null){
                legendProps.setProperty("MemMinVal",maxProp.getProperty("minMEM"));
                legendProps.setProperty("MemMaxVal",maxProp.getProperty("maxMEM"));
                return legendProps;
            }
            legendProps.setProperty("MemMinVal",Prop.getProperty("minVal"));
            legendProps.setProperty("MemMaxVal",Prop.getProperty("maxVal"));
        }
        else if(NameOfSeries.startsWith("IC")){
            // The IC average and 95th value are rounded, truncated to a whole number, and given a
            // ".0" suffix, so a rounded 3.67 becomes "3.0".
            legendProps.setProperty("ICAvgVal",new Double(OpManagerServerUtil.roundOff(new Double(Prop.getProperty("avgVal")).doubleValue())).intValue()+".0");

            legendProps.setProperty("ICCurrVal",Prop.getProperty("currVal"));
            legendProps.setProperty("IC95thPercent",new Double(OpManagerServerUtil.roundOff(new Double(Prop.getProperty("95thperc")).doubleValue())).intValue()+".0");
            if(maxProp.get("minIC")!=null){
                legendProps.setProperty("ICMinVal",maxProp.getProperty("minIC"));
                legendProps.setProperty("ICMaxVal",maxProp.getProperty("maxIC"));
                return legendProps;
            }
            legendProps.setProperty("ICMinVal",Prop.getProperty("minVal"));
            legendProps.setProperty("ICMaxVal",Prop.getProperty("maxVal"));
        }
        else if(NameOfSeries.startsWith("AbsoluteMemory")){
            // getAbsoluteMemory turns the absolute-memory figures into display text.
            legendProps.setProperty("absMemAvgVal",ProcessMonitorDBUtil.getInstance().getAbsoluteMemory(Prop.getProperty("avgVal")));
            legendProps.setProperty("absMemCurrVal",ProcessMonitorDBUtil.getInstance().getAbsoluteMemory(Prop.getProperty("currVal")));
            legendProps.setProperty("absMem95thPercent",ProcessMonitorDBUtil.getInstance().getAbsoluteMemory(Prop.getProperty("95thperc")));
            if(maxProp.get("minABSMEM")!=null){
                legendProps.setProperty("absMemMinVal",ProcessMonitorDBUtil.getInstance().getAbsoluteMemory(maxProp.getProperty("minABSMEM")));
                legendProps.setProperty("absMemMaxVal",ProcessMonitorDBUtil.getInstance().getAbsoluteMemory(maxProp.getProperty("maxABSMEM")));
                return legendProps;
            }
            legendProps.setProperty("absMemMinVal",ProcessMonitorDBUtil.getInstance().getAbsoluteMemory(Prop.getProperty("minVal")));
            legendProps.setProperty("absMemMaxVal",ProcessMonitorDBUtil.getInstance().getAbsoluteMemory(Prop.getProperty("maxVal")));
        }
        return legendProps;
    }

    /**
     * Flattens process statistics rows into four parallel series that share one time array: CPU,
     * Memory, IC and AbsoluteMemory, in that order, which generateGraph relies on. size must equal
     * the total row count of all tables; rows are appended in map order using one running index.
     * For summary tables, the stored MAX and MIN columns are also scanned and put on the series
     * Properties as maxCPU, minCPU and so on, for setLegendProps.
     */
    public Vector arrangeDODataInArraysForGraph(HashMap doMap, int size, boolean isRawTable) {
        Vector toReturn = new Vector();
        Properties prop1 = new Properties();
        Properties prop2 = new Properties();
        Properties prop3 = new Properties();
        Properties prop4 = new Properties();
        int i = 0;
        Double pcpu[] = new Double[size];
        Double pmem[] = new Double[size];
        Double abspmem[] = new Double[size];
        Double instanceCount[] = new Double[size];
        Long colTime[] = new Long[size];
        String tableName;
        Row procRow; DataObject procDO;
        Set commTables = doMap.keySet();
        for(Iterator itr = commTables.iterator();itr.hasNext();){

            tableName = (String)itr.next();
            procDO = (DataObject) doMap.get(tableName);
            try {
                for(Iterator iter = procDO.getRows(tableName); iter.hasNext();) {
                    procRow = (Row)iter.next();
                    // COLLECTIONTIME becomes epoch milliseconds, and the other columns are parsed
                    // from their string form.
                    colTime[i] = new Long(((Timestamp)procRow.get("COLLECTIONTIME")).getTime());
                    pcpu[i] = new Double(procRow.get("PCPU").toString());
                    pmem[i] = new Double(procRow.get("PMEM").toString());
                    abspmem[i] = new Double(procRow.get("ABSPMEM").toString());
                    instanceCount[i] = new Double(procRow.get("INSTANCECOUNT").toString());
                    i++;
                }
                if(!isRawTable){
                    // Maxima start at 0 and minima at Double.MAX_VALUE, so any row lowers the
                    // minimum.
                    double maxCPU = 0;
                    double maxMEM = 0;
                    double maxABSMEM = 0;
                    double maxIC = 0;
                    double minCPU = Double.MAX_VALUE;
                    double minMEM = Double.MAX_VALUE;
                    double minABSMEM = Double.MAX_VALUE;
                    double minIC = Double.MAX_VALUE;
                    for(Iterator it = procDO.getRows(tableName); it.hasNext();){
                        Row maxRow = (Row)it.next();
                        maxCPU = Math.max(maxCPU, Double.parseDouble(maxRow.get("MAXCPU").toString()));
                        maxMEM = Math.max(maxMEM, Double.parseDouble(maxRow.get("MAXMEM").toString()));
                        maxABSMEM = Math.max(maxABSMEM, Double.parseDouble(maxRow.get("MAXABSMEM").toString()));
                        maxIC = Math.max(maxIC, Double.parseDouble(maxRow.get("MAXIC").toString()));
                        minCPU = Math.min(minCPU, Double.parseDouble(maxRow.get("MINCPU").toString()));
                        minMEM = Math.min(minMEM, Double.parseDouble(maxRow.get("MINMEM").toString()));
                        minABSMEM = Math.min(minABSMEM, Double.parseDouble(maxRow.get("MINABSMEM").toString()));
                        minIC = Math.min(minIC, Double.parseDouble(maxRow.get("MINIC").toString()));
                    }
                    prop1.setProperty("maxCPU",maxCPU+"");
                    prop2.setProperty("maxMEM",maxMEM+"");
                    prop3.setProperty("maxIC",maxIC+"");
                    prop4.setProperty("maxABSMEM",maxABSMEM+"");

                    prop1.setProperty("minCPU",minCPU+"");
                    prop2.setProperty("minMEM",minMEM+"");
                    prop3.setProperty("minIC",minIC+"");
                    prop4.setProperty("minABSMEM",minABSMEM+"");
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        prop1.put("Values", pcpu);
        prop1.put("Times", colTime);
        prop1.setProperty("YaxisLabel", "Percentage");
        prop1.setProperty("seriesName","CPU");
        toReturn.add(prop1);

        prop2.put("Values", pmem);
        prop2.put("Times", colTime);
        prop2.setProperty("YaxisLabel", "Percentage");
        prop2.setProperty("seriesName","Memory");
        toReturn.add(prop2);

        prop3.put("Values", instanceCount);
        prop3.put("Times", colTime);
        prop3.put("YaxisLabel", "Percentage");
        prop3.put("seriesName","IC");
        toReturn.add(prop3);

        prop4.put("Values", abspmem);
        prop4.put("Times", colTime);
        prop4.setProperty("YaxisLabel", "Bytes");
        prop4.setProperty("seriesName","AbsoluteMemory");
        toReturn.add(prop4);


        return toReturn;
    }

    /**
     * This Function generates the graphs of a process.
     * <p/>
     * One graph represents the CPU Utilization for a single Process ID, with a "95th" pointer
     * annotation placed at each of the two annotated values.
     * <p/>
     * Two more graphs represent Instance Count and Absolute Memory utilization over a period of
     * time.
     *
     * @param data       Vector from which the datasets are built.
     * @param session    HttpSession
     * @param chartProps contains startTime, endTime, Height, Width, YaxisLabel.
     * @param out        PrintWriter
     * @return the generated file names, or null when no dataset could be built
     */
    public Properties generateGraph(Vector data, HttpSession session, Hashtable chartProps, PrintWriter out, boolean isPWriterNeeded) {
        Properties resProp = new Properties();
        try {
            // Read chart properties
            String wt = (String) chartProps.get("Width");
            // A missing Width or Height leaves that dimension at 0.
            String ht = (String) chartProps.get("Height");
            int h = 0, w = 0;
            if (ht != null) {
                h = Integer.parseInt(ht);
            }
            if (wt != null) {
                w = Integer.parseInt(wt);
            }
            Date startTime = new Date(Long.parseLong((String) chartProps.get("startTime")));
            Date endTime = new Date(Long.parseLong((String) chartProps.get("endTime")));

            // Prepare data for graph plotting
            Properties prop = getXYDataset(data);
            Properties legendProps = (Properties) prop.get("LegendProps");
            XYSeriesCollection dataset = (XYSeriesCollection) prop.get("dataset");
            String[] avgStr = (String[]) prop.get("avg");
            String[] maxStr = (String[]) prop.get("max");
            String yaxis = (String) chartProps.get("YaxisLabel");
            if (dataset == null) {
                return null;
            }

            // Series indexes follow arrangeDODataInArraysForGraph: 0 is CPU, 1 Memory, 2 IC and 3
            // AbsoluteMemory. With fewer than four series this throws, and the resProp built so
            // far is returned.
            XYDataset data1 = new XYSeriesCollection(dataset.getSeries(0));
            XYDataset data2 = new XYSeriesCollection(dataset.getSeries(1));
            XYDataset data3 = new XYSeriesCollection(dataset.getSeries(2));
            XYDataset data4 = new XYSeriesCollection(dataset.getSeries(3));
            XYItemRenderer renderer1 = new XYAreaRenderer();
            renderer1.setSeriesPaint(0, new Color(255, 193, 27));
            ValueAxis rangeAxis = new ExtendedNumberAxis(yaxis);
            rangeAxis.setStandardTickUnits(ExtendedNumberAxis.createIntegerTickUnits());
            // Standard ticks are used if either the CPU or the Memory maximum is positive;
            // otherwise the axis keeps integer ticks.
            for (int i = 0; i < 2; i++) {
                if (Double.parseDouble(maxStr[i]) > 0) {
                    rangeAxis.setStandardTickUnits(ExtendedNumberAxis.createStandardTickUnits());
                    break;
                }
            }

            // Setting the DateAxis for graph domain axis
            DateAxis domainAxis = new DateAxis();
            domainAxis.setTickMarkPosition(DateTickMarkPosition.MIDDLE);
            // Keep the labels in domain axis horizontal.
            domainAxis.setVerticalTickLabels(false);

            XYPlot plot = null;
            // Memory is the primary dataset, drawn as an area, and CPU is overlaid as a line on
            // dataset 1.
            plot = new XYPlot(data2, domainAxis, rangeAxis, renderer1);
            StandardXYItemRenderer renderer2 = new StandardXYItemRenderer(2);
            renderer2.setSeriesPaint(0, new Color(170, 42, 45));
            plot.setDataset(1, data1);
            plot.setRenderer(1, renderer2);
            plot.setInsets(new Insets(10, 10, 10, 10));
            plot.setWeight(20);
            // Setting Gridlines over the Background.
            plot.setDomainGridlinesVisible(true);
            plot.setForegroundAlpha(0.55f);
            plot.setDomainGridlinePaint(Color.black);
            plot.setRangeGridlinesVisible(true);
            plot.setRangeGridlinePaint(Color.black);
            // Each 95th marker is placed at the window's start time on the x axis, at the height
            // of that series' 95th average. A negative average gets no marker.
            for (int i = 0; i < 2; i++) {
                if (Double.parseDouble(avgStr[i]) >= 0) {
                    plot.addAnnotation(new XYPointerAnnotation("\t95th", startTime.getTime(), Double.parseDouble(avgStr[i]), 270));
                }
            }

            ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
            JFreeChart chart = new JFreeChart(NmsUtil.GetString("webclient.processmonitor.cpugraphtitle"), new Font("Helvetica", Font.BOLD, 11), plot, false);
            chart.setBackgroundPaint(new Color(255, 255, 255));
            chart.setLegend(null);
            String RxFilename = OpManagerServletUtilities.saveChartAsPNG(chart, w, h, info, session);
            resProp.put("FileStr", RxFilename);
            Color ICFileColor = new Color(0, 204, 0);
            Color absMemColor = new Color(0, 0, 255); // Blue color
            // Instance count and absolute memory each get a separate line chart, saved with the
            // same session.
            String ICFilename = getLineChart(data3, startTime, endTime, session, out, isPWriterNeeded, NmsUtil
                            .GetString("webclient.devices.snapshot.editprocessmonitor.inscount"),
                    NmsUtil.GetString("webclient.processmonitor.noofinstance"), ICFileColor);
            String absMemFile = getLineChart(data4, startTime, endTime, session, out, isPWriterNeeded, NmsUtil
                            .GetString("webclient.devices.snapshot.editprocessmonitor.absmem"),
                    NmsUtil.GetString("webclient.processmonitor.absmembytes"), absMemColor);
            resProp.put("ICFileStr", ICFilename);
            resProp.put("absMemFile", absMemFile);
            if (legendProps != null) {
                resProp.put("LegendProps", legendProps);
            }
            return resProp;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resProp;
    }

    /**
     * Draws a 400 by 180 line chart of one dataset with the given title, axis label and colour. It
     * sets the x range to startTime through endTime before auto-ranging both axes, then saves the
     * chart as a PNG. A save failure is printed and yields an empty string.
     */
    public String getLineChart(XYDataset data3, Date startTime, Date endTime, HttpSession session, PrintWriter out, boolean isPWriterNeeded, String title, String label, Color rgb) {
        LineXYChart line = new LineXYChart();
        String ICFilename = "";
        int width = 400;
        int height = 180;
        line.setBackground(new Color(0xffffff));
        line.setBackgroundImageAlpha(1.0f);
        line.setYAxisLabel(label);
        line.setZoomable(false);
        DateAxis extAxis = new DateAxis();
        line.getXYPlot().setDomainAxis(extAxis);
        line.getXYPlot().getRangeAxis().setStandardTickUnits(ExtendedNumberAxis.createIntegerTickUnits());
        line.getXYPlot().setForegroundAlpha(0.65f);
        line.getXYPlot().setDataset(data3);
        line.getXYPlot().setDomainGridlinePaint(Color.black);
        line.getXYPlot().setRangeGridlinesVisible(true);
        line.getXYPlot().setRangeGridlinePaint(Color.black);
        line.getXYPlot().getRenderer().setSeriesPaint(0, rgb);
        JFreeChart chart = line.getChart();
        chart.setBackgroundPaint(Color.white);
        chart.setTitle(new TextTitle(title, new Font("Helvitica", Font.BOLD, 11)));
        chart.setLegend(null);
        line.setXAxisRange(new DateRange(startTime, endTime));
        line.autoRangeVertical();
        line.autoRangeHorizontal();
        ChartRenderingInfo info = line.getChartRenderingInfo();
        try {
            ICFilename = OpManagerServletUtilities.saveChartAsPNG(chart, width, height, info, session);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ICFilename;
    }

    /**
     * This method returns the Properties as follows.
     * <p/>
     * availProps - Availability Properties
     * <p/>
     * AvailDistImage - Properties holding the image path of the Availability Distribution Graph.
     * <p/>
     * StateHistoryProps - List of State History Properties.
     * <p/>
     * Entries may be missing if an exception has occurred.
     *
     * @param procId    id of the process
     * @param request   HttpServletRequest
     * @param out       PrintWriter
     * @param graphHash graph details such as timeQuery, deviceName, childDispName and period
     * @param dispName  display name
     * @return <code>Properties</code>
     */
    public Properties getProcessAvailDetails(Long procId, HttpServletRequest request, PrintWriter out, Properties graphHash, String dispName) {
        Properties procAvailProp = new Properties();
        TimeObject timeQuery = (TimeObject) graphHash.get("timeQuery");
        try {
            Map availProps = AvailRepGenerator.getInstance().getAvailPercent(procId, request, null, null, null);
            // Generating Availability Distribution Props using another class.
            Properties availDistImage = new Properties();
            List stateHistoryProps = AvailRepGenerator.getInstance().getStateHistoryProps(procId.toString(), timeQuery);
            Properties graphProps = new Properties();
            graphProps.setProperty("deviceName", (String) graphHash.get("deviceName"));
            graphProps.setProperty("childDispName", (String) graphHash.get("childDispName"));
            if (request != null) {
                // The period comes from the request's period attribute, falling back to graphHash.
                // For period "23", the explicit start and end values and hours are passed on as
                // well.
                String availPeriod = (String) request.getAttribute("period");
                if (availPeriod == null) {
                    availPeriod = graphHash.getProperty("period");
                }
                graphProps.setProperty("timeRange", availPeriod);
                if (availPeriod.equals("23")) {
                    graphProps.setProperty("startTime", graphHash.getProperty("startTimeVal"));
                    graphProps.setProperty("endTime", graphHash.getProperty("endTimeVal"));
                    graphProps.setProperty("startHour", graphHash.getProperty("startHour"));
                    graphProps.setProperty("endHour", graphHash.getProperty("endHour"));
                }
            }
            // The session is used only when a request exists, and the returned image path is
            // stored under imgPath.
            String imgPath = AvailRepGenerator.getInstance().getChildElementAvailability(procId, null, request != null ? request.getSession() : null, out, timeQuery, true, graphProps);
            availDistImage.setProperty("imgPath", imgPath);

            // Collecting the results
            procAvailProp.put("AvailDistImage", availDistImage);
            procAvailProp.put("StateHistoryProps", stateHistoryProps);
            procAvailProp.put("availProps", availProps);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return procAvailProp;
    }

    /**
     * to get the general average availability chart
     *
     * @param graphProp   -- chart properties (OpenInNewWindow, graphType)
     * @param request     -- can be null
     * @param response    -- can be null
     * @param tObj        -- the Timeobject the average query is built for
     * @return the filePath, or "NODATA"
     */
    public String createAverageChart(Properties graphProp, HttpServletRequest request, HttpServletResponse response, TimeObject tObj) {
        boolean categoryCheck = false;
        AvailabilityQueryGenerator aqg = AvailabilityQueryGenerator.getInstance();
        // The time object is replaced by its adjusted form from AvailabilityQueryGenerator before
        // the data and the query are built.
        tObj = aqg.getModifiedTime(tObj);
        String openInNewWindow = graphProp.getProperty("OpenInNewWindow");
        long l = System.currentTimeMillis();
        String[] seriesNames = {"Available", "Unavailable", "Not Monitored"};
        Float zero = new Float(000000f);
        openInNewWindow = graphProp.getProperty("OpenInNewWindow");
        HashMap linkMap = new HashMap(); // MAP that contains the contextual
        // URLs for bars
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        // A US format with at most three decimals is used so that Float can parse the complement
        // back: 97.25 gives "2.75", and 33.3333 gives "66.667".
        nf.setMaximumFractionDigits(3);
        HashMap dummVal = new HashMap();
        dummVal.put(seriesNames[0], zero);
        dummVal.put(seriesNames[1], zero);
        dummVal.put(seriesNames[2], new Float(100));
        // dataMap starts with placeholder buckets from getDataMap using dummVal, where Not
        // Monitored is 100. Query rows are then put by their Timestamp.
        Map dataMap = AvailRepGenerator.getInstance().getDataMap(zero, seriesNames, tObj, linkMap, dummVal);
        LinkedHashMap tempSortedMap = new LinkedHashMap();
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            Properties query = aqg.getAverageQuery(tObj);
            NmsUtil.relapi.getConnectionPool();
            Connection con = ConnectionPool.getInstance().getConnection();
            if ((query.getProperty("Query") != null) && !(query.getProperty("Query").equals(""))) {
                String newQuery = query.getProperty("Query");
                // Without a temp table, the query is parameterised from tObj when Count is given.
                // With a temp table, Query fills it, SubQuery reads it, and dropQuery removes it
                // after the rows are read.
                if (query.getProperty("TempTable").equals("NO")) {
                    ps = con.prepareStatement(newQuery);
                    String count = query.getProperty("Count");
                    if ((count != null) && (tObj != null)) {
                        aqg.setTableAndCriteriaParams(ps, tObj, Integer.valueOf(count));
                    }
                    rs = ps.executeQuery();
                } else {
                    ps = con.prepareStatement(newQuery);
                    ps.executeUpdate();
                    ps.close();
                    ps = con.prepareStatement(query.getProperty("SubQuery"));
                    rs = ps.executeQuery();
                }
                HashMap toPut;
                float availPercent;
                while (rs.next()) {
                    categoryCheck = true;
                    toPut = new HashMap();
                    // Column 1 is a timestamp string and column 2 the available percent. Not
                    // Monitored is set to 0 for real rows.
                    toPut.put(seriesNames[0], new Float((availPercent = rs.getFloat(2))));
                    toPut.put(seriesNames[1], new Float(nf.format(100f - availPercent)));
                    toPut.put(seriesNames[2], zero);
                    dataMap.put(Timestamp.valueOf(rs.getString(1)), toPut);
                }
                if (query.getProperty("TempTable").equals("YES")) {
                    ps.close();
                    ps = con.prepareStatement(query.getProperty("dropQuery"));
                    ps.executeUpdate();
                }
            }
            if (!categoryCheck) { // not to display the series name "Not Monitored", when there is no data
                if ((tObj != null) && (tObj.reportGroup != null)) {
                    dataMap.clear();
                }
            }
            String[] colors = {"25,225,30", "226,7,0", "88,167,220"};
            String imgFile;
            String graphType = graphProp.getProperty("graphType");
            updateToolTipForAverage(graphProp, tObj);
            if ((graphType != null) && graphType.equals("StackedBar3D")) {
                // The 3D chart returns its result directly, without setting the request attributes
                // that the flat chart sets.
                return ChartGenerator.getInstance().generateStackedBarGraph3D(graphProp, seriesNames, dataMap, null, null, colors, NmsUtil.GetString("webclient.availreport.chartlabel.availability"), tObj.xAxisLabel, tObj.timeFormat, linkMap);
            } else {
                imgFile = ChartGenerator.getInstance().generateStackedBarGraph(seriesNames, dataMap, null, null, colors, NmsUtil.GetString("webclient.availreport.chartlabel.availability"), tObj.xAxisLabel, tObj.timeFormat, linkMap, 400, 200);
            }
            if (imgFile != null) {
                if (request != null) {
                    request.setAttribute("imgFile", imgFile);
                    request.setAttribute("title", tObj.subTitle);
                }
                return imgFile;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception ex) {
                }
            }
            // The tooltip entries added for this chart are removed from graphProp even on failure,
            // so they do not carry over into later charts drawn with the same graphProp.
            graphProp.remove("toolTip");
            graphProp.remove("specialPatterns");
            System.out.println(" time to create availability average chart " + (System.currentTimeMillis() - l));
        }
        if (request != null) {
            request.setAttribute("chartTitle", NmsUtil.GetString("webclient.availability.avgavail"));
        }
        // NODATA is returned when the image name is null or an exception occurs.
        return "NODATA";
    }

    /**
     * Sets per-series tooltip patterns in graphProp. A groupID of 20 selects the links wording and
     * any other group the devices wording for the Available and Unavailable patterns.
     */
    private void updateToolTipForAverage(Properties graphProp, TimeObject tObj) {
        String elementStr = (tObj.groupID == 20) ? NmsUtil.GetString("webclient.availreport.tooltip.links") : NmsUtil.GetString("webclient.availreport.tooltip.devices");
        Object[] args = {elementStr};
        Properties specPatt = new Properties();
        graphProp.put("specialPatterns", specPatt);
        specPatt.setProperty("Available", MessageFormat.format(NmsUtil.GetString("webclient.availreport.tooltip.average.available"), args));
        specPatt.setProperty("Unavailable", MessageFormat.format(NmsUtil.GetString("webclient.availreport.tooltip.average.unavailable"), args));
        specPatt.setProperty("Not Monitored", NmsUtil.GetString("webclient.availreport.seriesnames.notmon"));
    }

    /**
     * to get the general least available chart
     *
     * @param graphProp   -- chart properties (graphType)
     * @param request     -- can be null
     * @param response    -- can be null
     * @param query       -- Properties containing the query details
     * @return the filePath, or "NODATA"
     */
    public String createLeastAvailableChart(Properties graphProp, HttpServletRequest request, HttpServletResponse response, Properties query) {
        // Reads the least-available elements in query order: column 1 is the element id, column 2
        // the name, and column 3 the available percent, with Unavailable set to the US-formatted
        // complement. Temp-table handling matches createAverageChart, and the flat chart is drawn
        // at 395 by 200.
        String imgFile;
        long l = System.currentTimeMillis();
        String[] seriesNames = {"Available", "Unavailable"};
        ArrayList dataList = new ArrayList();
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setMaximumFractionDigits(3);
        Float zero = new Float(000000f);
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            NmsUtil.relapi.getConnectionPool();
            Connection con = ConnectionPool.getInstance().getConnection();
            if ((query.getProperty("Query") != null) && !(query.getProperty("Query").equals(""))) {
                String newQuery = query.getProperty("Query");
                if (query.getProperty("TempTable").equals("NO")) {
                    ps = con.prepareStatement(newQuery);
                    String count = query.getProperty("Count");
                    if ((count != null) && (query.get("TimeObject") != null)) {
                        TimeObject timeQuery = (TimeObject) query.get("TimeObject");
                        AvailabilityQueryGenerator.getInstance().setTableAndCriteriaParams(ps, timeQuery, Integer.valueOf(count));
                    }
                    rs = ps.executeQuery();
                } else {
                    ps = con.prepareStatement(newQuery);
                    ps.executeUpdate();
                    ps.close();
                    ps = con.prepareStatement(query.getProperty("SubQuery"));
                    rs = ps.executeQuery();
                }
                float down;
                while (rs.next()) {
                    HashMap toPut = new HashMap();
                    toPut.put("elementID", new Long(rs.getLong(1)));
                    toPut.put("deviceName", rs.getString(2));
                    toPut.put("displayName", getShortName(rs.getString(2)));
                    toPut.put(seriesNames[0], new Float((down = rs.getFloat(3))));
                    toPut.put(seriesNames[1], new Float(nf.format(100f - down)));
                    dataList.add(toPut);
                }
                if (query.getProperty("TempTable").equals("YES")) {
                    ps.close();
                    ps = con.prepareStatement(query.getProperty("dropQuery"));
                    ps.executeUpdate();
                }
            }
            int width = 395;
            int height = 200;
            String graphType = graphProp.getProperty("graphType");
            Properties specPatt = new Properties();
            graphProp.put("specialPatterns", specPatt);
            specPatt.setProperty("Available", NmsUtil.GetString("webclient.availreport.tooltip.leastavail.available"));
            specPatt.setProperty("Unavailable", NmsUtil.GetString("webclient.availreport.tooltip.leastavail.unavailable"));
            if ((graphType != null) && graphType.equals("StackedBar3D")) {
                return generateLeastAvailabilityGraph3D(graphProp, seriesNames, dataList, null, null, "");
            } else {
                imgFile = generateLeastAvailabilityGraph(seriesNames, dataList, null, null, "", width, height);
            }
            if (imgFile != null) {
                if (request != null) {
                    request.setAttribute("imgFile", imgFile);
                }
                return imgFile;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception ex) {
                }
            }
            // Only toolTip is removed here; the specialPatterns set above remain on graphProp.
            graphProp.remove("toolTip");
            System.out.println(" Time for leastavail chart " + (System.currentTimeMillis() - l));
        }
        if (request != null) {
            request.setAttribute("chartTitle", NmsUtil.GetString("webclient.availability.topnleast"));
        }
        return "NODATA";
    }

    /**
     * returns a chart which shows the devices based on the availability
     *
     * @param graphProp chart properties, may hold the "colors" to use
     * @param dataList contains all the devices to be considered, [Data should
     *                 be arranged as per the display order]
     * @return the generated chart
     */
    public static String generateLeastAvailabilityGraph3D(Properties graphProp, String[] seriesNames, List dataList, HttpSession session, PrintWriter out, String urlPrefix) {
        // Colours come from a String[] under colors in graphProp, falling back to two fixed RGB
        // strings.
        String[] colors = null;
        if (graphProp != null) {
            colors = (String[]) graphProp.get("colors");
        }
        if (colors == null) {
            colors = new String[]{"25,225,30", "255,0,0"};
        }
        HashMap linkMap = new HashMap();
        CategoryDataset dataset = createLeastAvailCategoryDataset(graphProp, seriesNames, dataList, linkMap, urlPrefix);
        return ChartGenerator.getInstance().generateStackedBarGraph3D(graphProp, seriesNames, dataset, session, out, colors, "", "", linkMap);
    }

    /**
     * Builds the category dataset and the click links. Each row becomes a category named by its
     * short display name, with one value per series. linkMap maps the row index to a Properties
     * whose key "1" holds the link for the second series, and OpenInNewWindow set to true wraps
     * that link in an openThisUrl call. Rows with the same short name fall into one category, and
     * DefaultCategoryDataset keeps the later values.
     */
    private static CategoryDataset createLeastAvailCategoryDataset(Properties graphProp, String[] seriesNames, List dataList, Map linkMap, String urlPrefix) {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        String openInNewWindow = graphProp.getProperty("OpenInNewWindow");
        Date collectionTime = null;
        Map valMap = null;
        Number val = null;
        String eachName = null;
        String deviceName = "";
        Iterator it = dataList.iterator();
        int j = 0;
        while (it.hasNext()) {
            valMap = (Map) it.next();
            int k = 1;// to make the second bar alone hyper linked
            Properties seriesNameVsUrl = null;
            for (int i = 0, len = seriesNames.length; i < len; i++) {
                eachName = seriesNames[i];
                if ((val = (Number) valMap.get(eachName)) != null) {
                    dataset.addValue(val, eachName, (String) valMap.get("displayName"));
                    deviceName = (String) valMap.get("deviceName");
                }
                // A new Properties is made for each series, and only the last one is stored in
                // linkMap. With two series, that is the one carrying the link.
                seriesNameVsUrl = new Properties();
                if (i == k) {
                    if (openInNewWindow != null && openInNewWindow.equals("true")) {
                        seriesNameVsUrl.setProperty("" + k, "javascript:openThisUrl('" + urlPrefix + valMap.get("elementID").toString() + "&deviceName=" + deviceName + "');");
                    } else {
                        seriesNameVsUrl.setProperty("" + k, urlPrefix + valMap.get("elementID").toString() + "&deviceName=" + deviceName);
                    }
                }
            }
            linkMap.put(new Integer(j++), seriesNameVsUrl);
        }
        return dataset;
    }
    
	/**
	 * Flat stacked bar chart of the least-available rows with a 3D effect, fixed colours, a
	 * 9-point Verdana axis, and category labels rotated by minus 30 degrees.
	 */
	public static String generateLeastAvailabilityGraph(String[] seriesNames,List dataList,HttpSession session,PrintWriter out,String urlPrefix,int WIDTH,int HEIGHT){
		String[] colors = { "25,225,30","226,7,0"};
		
		HashMap linkMap = new HashMap();
        CategoryDataset dataset = createLeastAvailCategoryDataset(new Properties(), seriesNames, dataList, linkMap, urlPrefix);
		
        String catName = "";
		CategoryAxis catAxis = new CategoryAxis(catName);
        catAxis.setTickLabelFont(new Font("Verdana",Font.PLAIN,9));
        catAxis.setLabelFont(new Font("Verdana",Font.PLAIN,9));
        catAxis.setCategoryMargin( 0.30 );
        CategoryLabelPosition newLabPos=new CategoryLabelPosition(RectangleAnchor.TOP,TextBlockAnchor.TOP_RIGHT,TextAnchor.TOP_RIGHT, -Math.PI / 6.0);
        catAxis.setBottomCategoryLabelPosition(newLabPos);
        
        StackedBarChart stBarChart = new StackedBarChart(null, "Availability(%)", null);
		stBarChart.set3DEffect(true, true);
		stBarChart.setSeriesNames(seriesNames);
		stBarChart.setColors(colors);
		stBarChart.setLegend(null);
		return stBarChart.createChart(session, out, linkMap, dataset, catAxis, WIDTH, HEIGHT);
	}

	public String getShortName(String name){
		// A name under 18 characters is kept as is; a longer one becomes its first 15 characters
		// and three dots, so a 20-character name is shown as 18 characters.
		if(name.length()<18)
			return name;
		return name.substring(0,15)+"...";
	}
	
	/**
	 * Custom-graph counterpart of getChartProperties. It adds StartTime, EndTime, Instance and
	 * PollDataKey to reqProp in place and returns it, or null on any exception. The key uses the
	 * series' name property rather than PolledDataName. A non-null instance is stored exactly as
	 * given, with no dot prefix. "stat" series use the same fixed OID suffix as
	 * getChartProperties.
	 */
	public Properties getChartInfoProperties(String nameOfTheMO,String Instance,Properties reqProp,String domainRange,Properties timeProp){
		try{
			
			String MOname = nameOfTheMO.toLowerCase().trim();
		Properties nProps = reqProp;
		Date startDateSel = new Date();
		Date endDateSel = new Date();
		if(domainRange != null && domainRange.equalsIgnoreCase("CUSTOM")){
		// timeProp holds the caller's request settings, not the series. NewPeriodRanges there
		// means its startTime and endTime are already in milliseconds.
		if(timeProp.getProperty("NewPeriodRanges") != null)
		{
			nProps.setProperty("StartTime",timeProp.getProperty("startTime"));
			nProps.setProperty("EndTime",timeProp.getProperty("endTime"));
		}else{
			startDateSel = parseAndSetDate(startDateSel,timeProp.getProperty("startTime"));
			endDateSel = parseAndSetDate(endDateSel,timeProp.getProperty("endTime"));
			nProps.setProperty("StartTime",startDateSel.getTime()+"");
			nProps.setProperty("EndTime",endDateSel.getTime()+"");
		}

		}else{
			Properties timeGraph = getTimeForGraph(domainRange);
			nProps.setProperty("StartTime",timeGraph.getProperty("startTime"));
			nProps.setProperty("EndTime",timeGraph.getProperty("endTime"));
		}
		
		String info = nProps.getProperty("name");
		String PollDataKey = "";
		if(info.equals("stat")){
			nProps.setProperty("Instance",Instance);
			PollDataKey = info+"\t"+MOname+"\t2.2.1.16";
			nProps.setProperty("PollDataKey",PollDataKey);
		}else
		{
			if (Instance != null) {
				if (Instance.equals("CPUUSAGE") || Instance.equals("RAMUSAGE") || Instance.equals("DISKUSAGE")) {
					nProps.setProperty("Instance", Instance);
				} else {
					nProps.setProperty("Instance", Instance);
				}
			}
			
			
			PollDataKey = info+"\t"+MOname+"\t"+nProps.getProperty("oid");
			nProps.setProperty("PollDataKey",PollDataKey);
		}
		
		
		return nProps;
		}catch(Exception e){e.printStackTrace();}
		return null;
	}
	
	/**
	 * Fetches the series for getDataForGraph. Unlike getDataForRouter, the instance is encoded
	 * with encodeString first and PollDataKey stays in reqProp. Non-numeric times or a fetch error
	 * print a stack trace and give null.
	 */
	private Properties getDataForPlot(Properties reqProp,int requestid,int temp){
		
			String instance = OpManagerUtil.getInstance().encodeString(reqProp.getProperty("Instance"));
			String startTime = reqProp.getProperty("StartTime");
			String endTime = reqProp.getProperty("EndTime");
			String pollDataKey = reqProp.getProperty("PollDataKey");
		try{
			
 			Properties toReturn = ReportingAPI.getInstance().getDataForAgent(instance,pollDataKey, Long.parseLong(startTime), Long.parseLong(endTime), reqProp);
			return toReturn;
		}catch(Exception e){e.printStackTrace();}
		return null;
	}
	
	/**
	 * Resolves which PolledData name a series should use on this device. The first query matches
	 * agent and base OID; if its NAME equals the series' PolledDataName, nothing changes.
	 * Otherwise a second query adds the policy name and the instance-appended OID. When that query
	 * finds a different name, the name and the OID are stored as PolledDataNameForMultiple and
	 * oidForMultiple for getChartProperties. Only the first row of each query is read.
	 */
	public void getPolledDataName(String deviceName, Properties chartInfoProps, String instance)
	{
		String retStr = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		
		ResultSet rs1 = null;
		PreparedStatement stmt1 = null;
		
		try
		{
			String name = chartInfoProps.getProperty("PolledDataName");
			String oid = chartInfoProps.getProperty("oid");//it will return without appending the instance oid..
			
			String polledData = null;
			String query = "SELECT NAME FROM PolledData where AGENT=? AND OID=?";
			stmt = NmsUtil.relapi.getConnection().prepareStatement(query);
			stmt.setString(1, deviceName);
			stmt.setString(2, oid);
			rs = stmt.executeQuery();
			if(rs.next())
			{
				polledData = rs.getString(1);
			}
			
			if(polledData != null && polledData.equals(name))
			{
				retStr = polledData;
			}
			
			oid = OIDDataUtil.getInstance().getInstanceAppendedOID(oid, instance);
			if(retStr == null){//SO WE'LL CHECK ONE MORE TIME WITH oid appended...
				
				query = "SELECT NAME FROM PolledData where AGENT=? AND POLICYNAME=? AND OID=?";
				stmt1 = NmsUtil.relapi.getConnection().prepareStatement(query);
				stmt1.setString(1, deviceName);
				stmt1.setString(2, name);
				stmt1.setString(3, oid);
				rs1 = stmt1.executeQuery();
				if(rs1.next())
				{
					retStr = rs1.getString(1);
					if(!name.equals(retStr))//CHECK IF RESULTSET IS RETURNING SOME OTHER POLL NAME WHEN THE INPUT INSTANCE JUST DOESN'T EXIST
					{
						chartInfoProps.setProperty("PolledDataNameForMultiple", retStr);
						chartInfoProps.setProperty("oidForMultiple", oid);
					}
					
				}
				
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		finally
		{
			// Each close sits in its own try, so closing a result or statement that was never
			// created does not stop the other closes.
			try{rs.close();}catch(Exception e){}
			try{stmt.close();}catch(Exception e){}
			try{rs1.close();}catch(Exception e){}
			try{stmt1.close();}catch(Exception e){}
		}
		
	}
	
	/**
	 * Turns a named period into start and end: startTime and endTime as millisecond strings,
	 * startDate and endDate in Date.toString form, and a localized title. Null, empty or Today
	 * means midnight today until now. An unrecognized name leaves both start and end at the
	 * current time, with an empty title. Relative ranges subtract fixed spans, so onehour at a
	 * clock time of 10:30 starts at 9:30.
	 */
	public Properties getTimeForGraph(String domainRange){
		Calendar cal = Calendar.getInstance();
		Properties timeProp = new Properties();
		Date startDate = new Date(System.currentTimeMillis());
		Date endDate = new Date(System.currentTimeMillis());
		String title ="";
		if(domainRange != null && !domainRange.equals("") && !domainRange.equalsIgnoreCase("Today")){
		if(domainRange.equals("onehour")){
			startDate = new Date(endDate.getTime() - 3600L*1000);
			title = getReportTitle(NmsUtil.GetString("webclient.reports.timeframe.last1hr"), startDate, endDate, sdf);
		}else if(domainRange.equals("twohours")){
			startDate = new Date(endDate.getTime() - 2*3600L*1000);
			title = getReportTitle(NmsUtil.GetString("webclient.reports.timeframe.last2hrs"), startDate, endDate, sdf);
		}else if(domainRange.equals("fourhours")){
			startDate = new Date(endDate.getTime() -4*3600L*1000);
			title = getReportTitle(NmsUtil.GetString("webclient.reports.timeframe.last4hrs"), startDate, endDate, sdf);
		}else if(domainRange.equals("sixhours") ){
			startDate = new Date(endDate.getTime() -6*3600L*1000);
			title = getReportTitle(NmsUtil.GetString("webclient.reports.timeframe.last6hrs"), startDate, endDate, sdf);
        }else if(domainRange.equals("eighthours")){
            startDate = new Date(endDate.getTime() -8*3600L*1000);
            title = getReportTitle(NmsUtil.GetString("webclient.fault.alarmlist.filter.eighthours"), startDate, endDate, sdf);
        }else if(domainRange.equals("twelvehours") || "LAST_12_HOURS".equalsIgnoreCase(domainRange) || "Last 12 hours".equalsIgnoreCase(domainRange)){
			startDate = new Date(endDate.getTime() -12*3600L*1000);
			title = getReportTitle(NmsUtil.GetString("webclient.reports.timeframe.last12hrs"), startDate, endDate, sdf);
		}else if(domainRange.equals("twfourhours") || "LAST_24_HOURS".equalsIgnoreCase(domainRange) || "Last 24 hours".equalsIgnoreCase(domainRange)){
			startDate = new Date(endDate.getTime() - 24*3600L*1000);
			title = getReportTitle(NmsUtil.GetString("webclient.reports.timeframe.last24hrs"), startDate, endDate, sdf);
		}else if(domainRange.equalsIgnoreCase("Last_7_Days") || domainRange.equals("WEEK") || "Last 7 days".equalsIgnoreCase(domainRange)){
			// Day ranges use long arithmetic because 30 days is 2592000000 ms, beyond the int
			// range.
			startDate = new Date(endDate.getTime() -7L*24*3600*1000);
			title = getReportTitle(NmsUtil.GetString("webclient.reports.topN.last7days"), startDate, endDate, sdf);
		}else if(domainRange.equalsIgnoreCase("Last_30_Days") || domainRange.equals("MONTH") || "Last 30 days".equalsIgnoreCase(domainRange)){
			startDate = new Date(endDate.getTime() -30L*24*3600*1000);
			title = getReportTitle(NmsUtil.GetString("webclient.reports.topN.last30days"), startDate, endDate, sdf);
		}else if(domainRange.equals("Last_60_Days")){
			startDate = new Date(endDate.getTime() -60L*24*3600*1000);
			title = getReportTitle(NmsUtil.GetString("webclient.reports.timeframe.last60days"), startDate, endDate, sdf);
		}else if(domainRange.equals("Last_90_Days")){
			startDate = new Date(endDate.getTime() -90L*24*3600*1000);
			title = getReportTitle(NmsUtil.GetString("webclient.reports.timeframe.last90days"), startDate, endDate, sdf);
		}else if(domainRange.equalsIgnoreCase("Yesterday")){
			// Date normalizes day 0 to the last day of the previous month, so on the first of a
			// month Yesterday lands in the prior month.
			int day = startDate.getDate();
			startDate.setDate(day-1);
			startDate = setDate(startDate, 00, 00, 00);
			endDate.setDate(day-1);
			endDate = setDate(endDate, 23, 59, 59);
			title = NmsUtil.GetString("webclient.reports.topN.yesterday")+"("+sdf.format(startDate)+")";
		}else if(domainRange.equals("thisweek") || "THIS_WEEK".equalsIgnoreCase(domainRange) || "This week".equalsIgnoreCase(domainRange)){
			// getDay counts Sunday as 0, so on a Wednesday d is 3 and the start moves back 3 days
			// to midnight. The int product stays in range because d is at most 6.
			int d = startDate.getDay();
			long l = d*24*60*60*1000;
			long sTime = startDate.getTime();
			startDate = new Date(sTime - l);
			setDate(startDate, 00, 00, 00);
			title = getReportTitle(NmsUtil.GetString("webclient.reports.timeframe.thisweek"), startDate, endDate, sdf);
		}else if(domainRange.equals("lastweek") || "LAST_WEEK".equalsIgnoreCase(domainRange) || "Last week".equalsIgnoreCase(domainRange)){
			// Moves the end to the day before this week's Sunday, which is the previous Saturday;
			// the start is then six days earlier.
			endDate.setDate(endDate.getDate()-endDate.getDay()-1);
			// six days before the end date, normalized across month and year boundaries
			startDate = new Date(endDate.getYear(), endDate.getMonth(), endDate.getDate()-6);
			startDate.setHours(00);
			startDate.setMinutes(00);
			startDate.setSeconds(00);
			endDate.setHours(23);
			endDate.setMinutes(59);
			endDate.setSeconds(59);
			title = getReportTitle(NmsUtil.GetString("webclient.reports.timeframe.lastweek"), startDate, endDate, sdf);
		}else if(domainRange.equals("thismonth")|| "THIS_MONTH".equalsIgnoreCase(domainRange) || "This month".equalsIgnoreCase(domainRange)){
			startDate.setDate(1);
			setDate(startDate,00,00,00);
			title = getReportTitle(NmsUtil.GetString("webclient.reports.timeframe.thismonth"), startDate, endDate, sdf);
		}else if(domainRange.equalsIgnoreCase("Last_Month") || "Last month".equalsIgnoreCase(domainRange)){
			cal.get(Calendar.MONTH) ;
			// Calendar is lenient by default, so month -1 in January becomes December of the
			// previous year. The end then uses the actual last day of that month. Calendar.set
			// leaves the millisecond field as it was.
			cal.set(cal.get( Calendar.YEAR ), cal.get(Calendar.MONTH) - 1, 1, 0, 0 ,0);
			startDate = cal.getTime();
			cal.set(cal.get( Calendar.YEAR ), cal.get(Calendar.MONTH) , cal.getActualMaximum( Calendar.DAY_OF_MONTH ), 23 , 59 , 59);
			endDate = cal.getTime();
			title = getReportTitle(NmsUtil.GetString("webclient.reports.timeframe.lastmonth"), startDate, endDate, sdf);
			
		}
		}else{
			// Today starts at midnight, and the milliseconds keep their current value.
			startDate.setHours(00);
			startDate.setMinutes(00);
			startDate.setSeconds(00);
			title = NmsUtil.GetString("webclient.reports.topN.today" ) +"("+rep.formatDefaultTime(startDate)+")";
		}
		timeProp.setProperty("startDate", startDate.toString());
		timeProp.setProperty("endDate", endDate.toString());
		timeProp.setProperty("startTime", startDate.getTime()+"");
		timeProp.setProperty("endTime", endDate.getTime()+"");
		timeProp.setProperty("title", title);
		return timeProp;
	}
	
	/**
	 * Puts start and end millisecond strings into graphProps. CUSTOM ranges take them from prop,
	 * parsing "yyyy-MM-dd HH:mm" unless NewPeriodRanges marks them as milliseconds already. Other
	 * ranges use getTimeForGraph at the moment of the call.
	 */
	private void setTimeInChartProps(String domainRange,Properties prop,Map graphProps){
		
		if(domainRange!=null && domainRange.equalsIgnoreCase("CUSTOM")){
		if(prop.getProperty("NewPeriodRanges") != null)
		{
			graphProps.put("start", prop.getProperty("startTime"));
			graphProps.put("end", prop.getProperty("endTime"));
		}else{
			Date stDate = new Date();Date endDate = new Date();
			stDate = parseAndSetDate(stDate, prop.getProperty("startTime"));
			endDate = parseAndSetDate(endDate, prop.getProperty("endTime"));
			graphProps.put("start", stDate.getTime()+"");
			graphProps.put("end", endDate.getTime()+"");
		}

		}else{
			
			Properties timeProp = getTimeForGraph(domainRange);
			graphProps.put("start", timeProp.getProperty("startTime"));
			graphProps.put("end", timeProp.getProperty("endTime"));
		}
		
	}
	
	
	/**
	 * Returns the display name of the device that owns the process, or an empty string when no row
	 * matches or the query fails.
	 */
	public String getDeviceNameFromProcId(Long procId){
		String deviceName = "";
		
		Statement stmt = null;
        ResultSet rs = null;
		try{
			stmt = ConnectionPool.getInstance().getConnection().createStatement();
		 
			rs = stmt.executeQuery("SELECT mo.DISPLAYNAME FROM ManagedObject AS mo INNER JOIN ProcessDetails AS pd ON pd.DEVICEID=mo.MOID where pd.ID="+procId);
			if(rs.next()){
				deviceName = (rs.getString(1));
			}
			System.out.println("deviceName in getDeviceNameFromProcId :"+deviceName);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs,stmt);
		}

		return deviceName;
	}
}
