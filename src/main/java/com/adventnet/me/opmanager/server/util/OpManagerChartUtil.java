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

public class OpManagerChartUtil {

private static OpManagerChartUtil chartUtil = null;

	private static ReportUtil rep = ReportUtil.getInstance();

	private static SimpleDateFormat sdf = rep.getDefaultDateTimeformat();

    /**
     * Lazy singleton without synchronization, so concurrent first calls can create more than one
     * instance.
     */
    public static OpManagerChartUtil getInstance() {
        if (chartUtil == null) {
            chartUtil = new OpManagerChartUtil();
        }
        return chartUtil;
    }

    /**
     * Collects one data series per chart, or per entry of a chart's "Vector" of instances, then
     * renders them as a single chart of the requested type. Height and width default to 300 by
     * 600.
     */
    public Properties getCustomGraphForInstance(String nameOfTheMO, String userName, String domainRange,Properties prop, Vector chartsVect, HttpSession session, PrintWriter out) {

        //Generate Charts
        String chartType = prop.getProperty("chartType");
        String height = prop.getProperty("Height");
        String width = prop.getProperty("Width");
        String isCusReport = prop.getProperty("isCustomReport");
        String deviceDisplayName = prop.getProperty("deviceDisplayName");
        String inst = (String) prop.getProperty("inst");
        String apiVersion = (String) prop.getProperty("apiVersion");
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

                Title = NmsUtil.GetString(Props.getProperty("DISPLAYNAME"));
                // Titles longer than 60 characters are cut to 60 and get "..." appended, e.g. a
                // 75-character name becomes 63 characters.
                Title = Title.length() > 60 ? Title.substring(0, 60) + "..." : Title;
                Object[] fullTitleObj = {Title, deviceDisplayName};
                // The title and deviceDisplayName are the two arguments of the localized pattern
                // looked up by this key.
                fullTitle = MessageFormat.format(NmsUtil.GetString("webclient.devices.realtime.chartTitle"), fullTitleObj);
                // The request-wide YAXISTEXT is overwritten by each chart in turn, so after the
                // loop it holds the last chart's value.
                prop.setProperty("YAXISTEXT", Props.getProperty("YAXISTEXT"));

                //Single Instance
                if (tempVec == null) {
                    String instance = (String) Props.get("instance");
                    // A missing or empty instance is normalised to "-1", which getDataForGraph
                    // treats as "no specific instance" when naming the series.
                    if (instance == null || instance.equals("")) {
                        instance = "-1";
                        }
                    // A non-empty "inst" in the request overrides every per-chart instance,
                    // including one the chart itself carries.
                    if (inst != null && !inst.equals("")) {
                        instance = inst;
                        }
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
                    // The local YAXISTEXT already starts with name, so seriesName below ends up
                    // with the name twice, as name + " " + name + " " + axis text.
                    String YAXISTEXT = name + " " + prop.getProperty("YAXISTEXT");
                    chartProps.setProperty("YAXISTEXT", prop.getProperty("YAXISTEXT"));
                    String displayName = (String) chartProps.get("DISPLAYNAME");
                    // Display names longer than 50 characters are cut to 50 plus "...", and the
                    // shortened value is written back into chartProps.
                    displayName = displayName.length() > 50 ? displayName.substring(0, 50) + "..." : displayName;
                    chartProps.setProperty("DISPLAYNAME", displayName);
                    chartProps.setProperty("seriesName", name + " " + YAXISTEXT);

                    if (instance == null || instance.equals("")) {
                        instance = "-1";
                        }
                    // Series that return no data are skipped, so v only holds charts with values,
                    // and an empty v produces "NODATA".
                    Properties propData = getDataForGraph(nameOfTheMO, userName, 102, domainRange, instance, chartProps, prop);
                    if (propData != null) {
                        v.addElement(propData);
                    }
                }
            }
            // The "graphName" property is the key under which the result is stored in reqProp; if
            // it is null, the setProperty and put calls below throw and the outer catch logs it.
            filename = prop.getProperty("graphName");

            try {
                Properties graphProps = new Properties();
                graphProps.setProperty("Height", height);
                graphProps.setProperty("Width", width);
                if (isCusReport != null) {
                    graphProps.setProperty("isCustomReport", isCusReport);
                    }
                setTimeInChartProps(domainRange, prop, graphProps);

                String imgFile = "";
                if (v != null && v.size() > 0) {
                    // More than five series forces the ZOOM chart regardless of the requested
                    // chartType, unless the caller asked for apiVersion "v2". For example, six
                    // series with chartType "AREA" and no apiVersion render as ZOOM.
                    if (v.size() > 5) {
                        if (apiVersion == null || !apiVersion.equals("v2")) {
                            chartType = "ZOOM";
                        }
                    }
                    // Unreachable as written: the enclosing branch already requires v.size() > 0,
                    // so the "form" result is never returned from here.
                    if (v.size() == 0) {
                        reqProp.put("form", v);
                        return reqProp;
                    }
                    if (chartType == null || chartType.trim().equals("")) {
                        chartType = "AREA";
                    }
                    if (chartType != null) {
                        Vector<Properties> thPrp = null;
                        if ((thPrp = (Vector) prop.get("thresholdPrp")) != null) {
                            graphProps.put("thresholdPrp", thPrp);
                        }

                        if (chartType.equals("STACKEDAREA")) {
                            imgFile = ChartGenerator.generateStackedAreaChart(fullTitle, v, session, out, graphProps);
                        } else if (chartType.equals("AREA")) {
                            imgFile = ChartGenerator.generateAreaChart(fullTitle, v, session, out, graphProps);
                        } else if (chartType.equals("AREA_DATA_POINT")) {
                            imgFile = ChartGenerator.generateAreaChartWithShape(fullTitle, v, session, out, graphProps);
                        } else if (chartType.equals("ZOOM")) {
                            // With a single series, its series name is replaced by the full title
                            // so the zoom chart labels it with both chart and device name.
                            if (v.size() == 1 && v.firstElement() instanceof Properties) {
                                ((Properties) v.firstElement()).setProperty("seriesName", fullTitle);
                            }
                            // The zoom chart gets the truncated display title, not fullTitle,
                            // unlike the image chart types above.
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
                        Properties csv = getCSVData(userName, v);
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
                e.printStackTrace();
            }
            return reqProp;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the chart from the snapshot named by "snapshot" whose "Name" equals graphName, and
     * returns its result keyed by that name. Returns null if the snapshot is unknown.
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
            // A chart entry without a "Name" throws NullPointerException here, and the exception
            // propagates to the caller.
            if (chartName.equals(graphName)) {
                Title = (String) chartProps.get("Title");
                OpManagerLogger.printLog(4, "\nChart name " + chartProps.get("Name"));
                OpManagerLogger.printLog(4, "Chart Type " + chartProps.get("Type"));

                // A requested "AREA" is treated as "use the snapshot's own type", so the chart
                // definition's Type takes precedence.
                if (chartType != null && chartType.equals("AREA")) {
                    chartType = (String) chartProps.get("Type");
                    }
                Vector chartInfoVect = (Vector) chartProps.get("ChartInfo");
                Vector v = new Vector();
                String filename = "";
                filename = (String) chartProps.get("Name");

                Enumeration enu1 = chartInfoVect.elements();
                while (enu1.hasMoreElements()) {
                    Properties chartInfoProps = (Properties) enu1.nextElement();
                    // Items whose PolledDataName is "stat" keep their configured data name; the
                    // others get it resolved for this MO and instance first.
                    if (!chartInfoProps.getProperty("PolledDataName").equals("stat")) {
                        getPolledDataName(nameOfTheMO, chartInfoProps, Instance);
                        }
                    // Only a CUSTOM range copies explicit start/end times and optional period
                    // ranges from the request into each chart item.
                    if (domainRange != null && domainRange.equalsIgnoreCase("CUSTOM")) {
                        chartInfoProps.setProperty("startTime", chartProp.getProperty("startTime"));
                        chartInfoProps.setProperty("endTime", chartProp.getProperty("endTime"));
                        String nPeriodRanges = chartProp.getProperty("NewPeriodRanges");
                        if (nPeriodRanges != null) {
                            chartInfoProps.setProperty("NewPeriodRanges", chartProp.getProperty("NewPeriodRanges"));
                            }
                    }
                    Properties p = getData(nameOfTheMO, userName, requestid, domainRange, Instance, chartInfoProps);
                    if (p == null) {
                        continue;
                    }
                    v.addElement(p);
                    OpManagerLogger.printLog(4, "\tChart info PolledDataName " + chartInfoProps.get("PolledDataName"));
                    OpManagerLogger.printLog(4, "\tChart info Color " + chartInfoProps.get("Color") + "\n");
                }

                Properties csv = getCSVData(userName, v);

                try {
                    String imgFile = "";
                    chartProps.put("Width", width);
                    chartProps.put("Height", height);

                    setTimeInChartProps(domainRange, chartProp, chartProps);

                    if (v != null && v.size() > 0) {
                        if (chartType == null || chartType.equals("")) {
                            chartType = (String) chartProps.get("Type");
                        }
                        // Response-time snapshots include the instance in the title, e.g. "Latency
                        // - 80  - host1"; other snapshots use "<title> of <device>".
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
                                Properties resProp = ChartGenerator.generateAreaChartWithLegend(Title, v, session, out, chartProps);
                                if (resProp != null) {
                                    imgFile = resProp.getProperty("FileStr");
                                    legendProp = (Properties) resProp.get("LegendProps");
                                }
                            } else if (chartType.equals("COMBINED")) {
                                Properties resProp = new Properties();
                                // COMBINED only renders when there is exactly one series.
                                // Otherwise resProp stays empty and imgFile becomes null, which
                                // yields "NODATA".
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
                                // Legend entries from the generator are merged flat into the
                                // result properties next to Title and imageFileName.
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
                    e.printStackTrace();
                }
            }
        }
        return prop;
    }

    /**
     * Zoom variant that always renders a zoom area chart at a fixed 300 by 600 size, and returns
     * its map under "graph", or "NODATA" when no series has data.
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
                prop.setProperty("YAXISTEXT", Props.getProperty("YAXISTEXT"));

                //Single Instance
                if (tempVec == null) {
                    String instance = (String) Props.get("instance");
                    Properties propData = getDataForGraph(nameOfTheMO, userName, 102, domainRange, instance, Props, prop);
                    if (propData != null) {
                        v.addElement(propData);
                        csvVec.addElement(propData);
                    }
                    continue;
                }

                Enumeration en = tempVec.elements();
                while (en.hasMoreElements()) {
                    Properties chartProps = (Properties) en.nextElement();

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
                // Fixed size: Height and Width in the request are ignored here.
                graphProps.setProperty("Height", "300");
                graphProps.setProperty("Width", "600");

                setTimeInChartProps(domainRange, prop, graphProps);

                String imgFile = "";
                if (v == null || v.size() <= 0) {
                    resProp.put("graph", "NODATA");
                    return resProp;
                }
                if (chartType == null || chartType.equals("")) {
                    chartType = "AREA";
                }
                if (chartType != null) {
                        ChartGenerator chartGen = new ChartGenerator();
                        // The y-axis text is taken only from instance vectors, so for
                        // single-instance charts it stays empty.
                        reqMap = chartGen.generateZoomAreaChart(yAxisText, v, session, out, graphProps);
                    }
            } catch (Exception e) {
                e.printStackTrace();
            }
            //CSV data is added only for fewer than 5 series
            if (csvVec.size() < 5) {
                Properties csv = getCSVData(userName, csvVec);
                reqMap.put("data", csv);
            }
            resProp.put("graph", reqMap);
            return resProp;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Fetches plot values for one series and labels it. Returns null when there is no plot data,
     * no "Values" array, or any exception.
     */
    public Properties getDataForGraph(String nameOfTheMO, String userName, int requestid, String domainRange, String Instance, Properties chartInfoProps, Properties timeProp) throws ModuleNotInitializedException {
        try {
            String units = "";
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
            if (toReturn.getProperty("YAXIS") != null) {
                units = toReturn.getProperty("YAXIS");
                toReturn.put("YAXISTEXT", chartInfoProps.getProperty("YAXISTEXT") + " " + units);
            }
            else{
                toReturn.put("YAXISTEXT", chartInfoProps.getProperty("YAXISTEXT"));
            }
            // A real instance gets its series named from DISPLAYNAME. The "-1" or null instance
            // uses "name", truncated to 50 characters plus "...", counting its trailing space.
            if (Instance != null && !Instance.equals("-1")) {
                toReturn.put("seriesName", chartInfoProps.getProperty("DISPLAYNAME") + " " + chartInfoProps.getProperty("YAXISTEXT") + " " + units);
            } else {
                String dispName = chartInfoProps.getProperty("name") + " ";
                dispName = dispName.length() > 50 ? dispName.substring(0, 50) + "..." : dispName;
                toReturn.put("seriesName", dispName + chartInfoProps.getProperty("YAXISTEXT") + " " + units);
            }
            return toReturn;
        } catch (Exception e) {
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
		 // A non-empty snapshot selects the snapshot-based charts, zoom or single. Otherwise the
		 // device-level "ResponseTime" graphs are used.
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
		 // Same dispatch as getServiceResponseGraph, but the fallback uses the "RouterSnapshot"
		 // device graphs.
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
}
