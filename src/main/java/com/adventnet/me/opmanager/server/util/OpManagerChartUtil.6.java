package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.chart.ChartGenerator;
import com.adventnet.me.opmanager.chart.ExtendedNumberAxis;
import com.adventnet.me.opmanager.chart.LineXYChart;
import com.adventnet.me.opmanager.chart.OpManagerServletUtilities;
import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.availability.AvailabilityQueryGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.nms.util.NmsUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYPointerAnnotation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickMarkPosition;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.StandardXYItemRenderer;
import org.jfree.chart.renderer.XYAreaRenderer;
import org.jfree.chart.renderer.XYItemRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.CategoryDataset;
import org.jfree.data.DateRange;
import org.jfree.data.DefaultCategoryDataset;
import org.jfree.data.XYDataset;
import org.jfree.data.XYSeriesCollection;

public class OpManagerChartUtil {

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
        // Properties returned to the caller. An exception part way through leaves only the keys
        // stored up to that point, so callers must cope with missing "ICFileStr" or "absMemFile".
        Properties resProp = new Properties();
        try {
            // Read chart properties
            String wt = (String) chartProps.get("Width");
            String ht = (String) chartProps.get("Height");
            // A missing Width or Height stays 0 and is passed to the PNG writer as is. A
            // non-numeric value throws, and that throw is caught below.
            int h = 0, w = 0;
            if (ht != null) {
                h = Integer.parseInt(ht);
            }
            if (wt != null) {
                w = Integer.parseInt(wt);
            }
            // startTime and endTime must be epoch milliseconds held as Strings. A missing key
            // throws here and the method returns an empty resProp.
            Date startTime = new Date(Long.parseLong((String) chartProps.get("startTime")));
            Date endTime = new Date(Long.parseLong((String) chartProps.get("endTime")));

            // Prepare data for graph plotting
            Properties prop = getXYDataset(data);
            Properties legendProps = (Properties) prop.get("LegendProps");
            XYSeriesCollection dataset = (XYSeriesCollection) prop.get("dataset");
            String[] avgStr = (String[]) (String[]) prop.get("avg");
            String[] maxStr = (String[]) (String[]) prop.get("max");
            String yaxis = (String) chartProps.get("YaxisLabel");
            // No dataset means there is nothing to draw, so null is returned rather than an empty
            // Properties. Callers must tell null apart from a partial result.
            if (dataset == null) {
                return null;
            }

            // The collection must hold at least four series. 0 is the line overlay, 1 is the
            // filled area, 2 is the instance count and 3 is absolute memory.
            XYDataset data1 = new XYSeriesCollection(dataset.getSeries(0));
            XYDataset data2 = new XYSeriesCollection(dataset.getSeries(1));
            XYDataset data3 = new XYSeriesCollection(dataset.getSeries(2));
            XYDataset data4 = new XYSeriesCollection(dataset.getSeries(3));
            XYItemRenderer renderer1 = new XYAreaRenderer();
            renderer1.setSeriesPaint(0, new Color(255, 193, 27));
            ValueAxis rangeAxis = new ExtendedNumberAxis(yaxis);
            // Integer ticks are the default. They are swapped for fractional ticks as soon as
            // either of the first two maxima is above zero. Both "max" entries must parse as
            // numbers.
            rangeAxis.setStandardTickUnits(ExtendedNumberAxis.createIntegerTickUnits());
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
            // Series 1 is the primary dataset, drawn as a translucent area. Series 0 is added as
            // dataset 1 with a line renderer, so the line is drawn over the area.
            plot = new XYPlot(data2, domainAxis, rangeAxis, renderer1);
            StandardXYItemRenderer renderer2 = new StandardXYItemRenderer(2);
            renderer2.setSeriesPaint(0, new Color(170, 42, 45));
            plot.setDataset(1, data1);
            plot.setRenderer(1, renderer2);
            plot.setInsets(new Insets(10, 10, 10, 10));
            plot.setWeight(20);
            // Setting Gridlines over the Background.
            plot.setDomainGridlinesVisible(true);
            // Alpha below 1 keeps the gridlines visible through the filled area.
            plot.setForegroundAlpha(0.55f);
            plot.setDomainGridlinePaint(Color.black);
            plot.setRangeGridlinesVisible(true);
            plot.setRangeGridlinePaint(Color.black);
            // A "95th" marker is placed at the left edge (startTime) at the height of each of the
            // first two "avg" values. A negative value suppresses its marker.
            for (int i = 0; i < 2; i++) {
                if (Double.parseDouble(avgStr[i]) >= 0) {
                    plot.addAnnotation(new XYPointerAnnotation("\t95th", startTime.getTime(), Double.parseDouble(avgStr[i]), 270));
                }
            }

            ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
            JFreeChart chart = new JFreeChart(NmsUtil.GetString("webclient.processmonitor.cpugraphtitle"), new Font("Helvetica", Font.BOLD, 11), plot, false);
            chart.setBackgroundPaint(new Color(255, 255, 255));
            chart.setLegend(null);
            // Only the CPU chart uses the caller's size. The two line charts below use the fixed
            // size in getLineChart.
            String RxFilename = OpManagerServletUtilities.saveChartAsPNG(chart, w, h, info, session);
            resProp.put("FileStr", RxFilename);
            Color ICFileColor = new Color(0, 204, 0);
            Color absMemColor = new Color(0, 0, 255); // Blue color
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
     * Draws one series as a 400x180 line chart over exactly startTime to endTime. It returns the
     * saved file name, or "" if saving throws.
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
        // The x range is set before the auto-range calls so the chart spans the full requested
        // period even where data is sparse.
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
        // All three keys are put only after every step succeeds. Any exception therefore returns
        // an empty Properties, not a partial one.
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
                // A "period" request attribute takes precedence over the value in graphHash.
                String availPeriod = (String) request.getAttribute("period");
                if (availPeriod == null) {
                    availPeriod = graphHash.getProperty("period");
                }
                graphProps.setProperty("timeRange", availPeriod);
                // Period "23" is the only one that copies explicit start and end values and hours
                // into graphProps. Other periods pass just the range id.
                if (availPeriod.equals("23")) {
                    graphProps.setProperty("startTime", graphHash.getProperty("startTimeVal"));
                    graphProps.setProperty("endTime", graphHash.getProperty("endTimeVal"));
                    graphProps.setProperty("startHour", graphHash.getProperty("startHour"));
                    graphProps.setProperty("endHour", graphHash.getProperty("endHour"));
                }
            }
            // A null request gives a null session to the availability image generator.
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
        // The time object is replaced by its adjusted form before anything else uses it, including
        // the query built below.
        tObj = aqg.getModifiedTime(tObj);
        String openInNewWindow = graphProp.getProperty("OpenInNewWindow");
        long l = System.currentTimeMillis();
        String[] seriesNames = {"Available", "Unavailable", "Not Monitored"};
        // dummVal is the placeholder row used by getDataMap: 0 available, 0 unavailable, 100 not
        // monitored. A period with no rows is therefore drawn as fully unmonitored.
        Float zero = new Float(000000f);
        openInNewWindow = graphProp.getProperty("OpenInNewWindow");
        HashMap linkMap = new HashMap(); // MAP that contains the contextual
        // URLs for bars
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setMaximumFractionDigits(3);
        HashMap dummVal = new HashMap();
        dummVal.put(seriesNames[0], zero);
        dummVal.put(seriesNames[1], zero);
        dummVal.put(seriesNames[2], new Float(100));
        Map dataMap = AvailRepGenerator.getInstance().getDataMap(zero, seriesNames, tObj, linkMap, dummVal);
        LinkedHashMap tempSortedMap = new LinkedHashMap();
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            Properties query = aqg.getAverageQuery(tObj);
            NmsUtil.relapi.getConnectionPool();
            Connection con = ConnectionPool.getInstance().getConnection();
            // A null or empty query skips the database entirely, leaving the placeholder rows from
            // getDataMap.
            if ((query.getProperty("Query") != null) && !(query.getProperty("Query").equals(""))) {
                String newQuery = query.getProperty("Query");
                // With "NO", the query is run directly, with parameters bound when "Count" is
                // present. With "YES", Query fills a temporary table, SubQuery reads it, and
                // dropQuery removes it after the rows are read.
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
                    ps = con.prepareStatement(query.getProperty("SubQuery"));
                    rs = ps.executeQuery();
                }
                HashMap toPut;
                float availPercent;
                while (rs.next()) {
                    categoryCheck = true;
                    toPut = new HashMap();
                    toPut.put(seriesNames[0], new Float((availPercent = rs.getFloat(2))));
                    toPut.put(seriesNames[1], new Float(nf.format(100f - availPercent)));
                    toPut.put(seriesNames[2], zero);
                    // Column 1 must be in JDBC timestamp form (yyyy-mm-dd hh:mm:ss) so that rows
                    // overwrite the placeholder entries keyed by the same Timestamp. Column 2 is
                    // the available percentage.
                    dataMap.put(Timestamp.valueOf(rs.getString(1)), toPut);
                }
                if (query.getProperty("TempTable").equals("YES")) {
                    ps = con.prepareStatement(query.getProperty("dropQuery"));
                    ps.executeUpdate();
                }
            }
            // Clearing the map for report groups with no rows produces an empty chart instead of
            // bars that are all "Not Monitored".
            if (!categoryCheck) { // not to display the series name "Not Monitored", when there is no data
                if ((tObj != null) && (tObj.reportGroup != null)) {
                    dataMap.clear();
                }
            }
            // The colors are in series order: available green, unavailable red, not monitored
            // blue.
            String[] colors = {"25,225,30", "226,7,0", "88,167,220"};
            String imgFile;
            String graphType = graphProp.getProperty("graphType");
            // The tooltip patterns are put into graphProp for the chart generator. The finally
            // block removes them again, so graphProp leaves this method without them on every
            // path.
            updateToolTipForAverage(graphProp, tObj);
            if ((graphType != null) && graphType.equals("StackedBar3D")) {
                // The 3D branch returns directly and does not set the request attributes.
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
            // This cleanup runs on every path, including the early 3D return and exceptions.
            graphProp.remove("toolTip");
            graphProp.remove("specialPatterns");
            System.out.println(" time to create availability average chart " + (System.currentTimeMillis() - l));
        }
        if (request != null) {
            request.setAttribute("chartTitle", NmsUtil.GetString("webclient.availability.avgavail"));
        }
        // "NODATA" is returned when no image was produced or an exception occurred. In that case
        // the request only gets a chart title.
        return "NODATA";
    }

    private void updateToolTipForAverage(Properties graphProp, TimeObject tObj) {
        // groupID 20 selects the wording for links. Every other group uses the wording for
        // devices. The chosen word fills the {0} placeholder of the two message patterns.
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
        // Unlike the average chart, no placeholder data exists here. Without rows the list stays
        // empty.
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
                    // Parameters are bound only when both "Count" and a "TimeObject" are present
                    // in the query Properties.
                    if ((count != null) && (query.get("TimeObject") != null)) {
                        TimeObject timeQuery = (TimeObject) query.get("TimeObject");
                        AvailabilityQueryGenerator.getInstance().setTableAndCriteriaParams(ps, timeQuery, Integer.valueOf(count));
                    }
                    rs = ps.executeQuery();
                } else {
                    ps = con.prepareStatement(newQuery);
                    ps.executeUpdate();
                    ps = con.prepareStatement(query.getProperty("SubQuery"));
                    rs = ps.executeQuery();
                }
                float down;
                // Expected columns are: 1 element id, 2 device name, 3 percentage stored as
                // "Available". "Unavailable" is its complement to 100, formatted to at most 3
                // decimals as in the average chart.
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
                    ps = con.prepareStatement(query.getProperty("dropQuery"));
                    ps.executeUpdate();
                }
            }
            int width = 395;
            int height = 200;
            String graphType = graphProp.getProperty("graphType");
            Properties specPatt = new Properties();
            // Only "toolTip" is removed in finally. The "specialPatterns" entry set here stays in
            // graphProp after the call.
            graphProp.put("specialPatterns", specPatt);
            specPatt.setProperty("Available", NmsUtil.GetString("webclient.availreport.tooltip.leastavail.available"));
            specPatt.setProperty("Unavailable", NmsUtil.GetString("webclient.availreport.tooltip.leastavail.unavailable"));
            if ((graphType != null) && graphType.equals("StackedBar3D")) {
                // The 3D branch returns directly without setting the request attribute.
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
        // Colors come from graphProp's "colors" when given. Otherwise green and red are used for
        // the two series.
        String[] colors = null;
        if (graphProp != null) {
            colors = (String[]) graphProp.get("colors");
        }
        if (colors == null) {
            colors = new String[]{"25,225,30", "255,0,0"};
        }
        HashMap linkMap = new HashMap();
        // linkMap is filled while the dataset is built, with one entry per row in dataList order.
        CategoryDataset dataset = createLeastAvailCategoryDataset(graphProp, seriesNames, dataList, linkMap, urlPrefix);
        return ChartGenerator.getInstance().generateStackedBarGraph3D(graphProp, seriesNames, dataset, session, out, colors, "", "", linkMap);
    }

    /**
     * graphProp must be non-null here, because OpenInNewWindow is read from it unconditionally.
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
            // Only series index 1 (the second bar segment) gets a URL.
            int k = 1;// to make the second bar alone hyper linked
            Properties seriesNameVsUrl = null;
            for (int i = 0, len = seriesNames.length; i < len; i++) {
                eachName = seriesNames[i];
                // A missing series value adds no data. deviceName then keeps the value from an
                // earlier series or row, and that value is used in the URL.
                if ((val = (Number) valMap.get(eachName)) != null) {
                    dataset.addValue(val, eachName, (String) valMap.get("displayName"));
                    deviceName = (String) valMap.get("deviceName");
                }
                // A new Properties is created for every series, so only the one from the last pass
                // reaches linkMap. The link survives only while the linked index is the last
                // series, as it is with two series.
                seriesNameVsUrl = new Properties();
                if (i == k) {
                    if (openInNewWindow != null && openInNewWindow.equals("true")) {
                        // The element id is appended straight after urlPrefix, so urlPrefix must
                        // end where an id value is expected. For example, prefix "x?id=" and id 5
                        // give "x?id=5&deviceName=...".
                        seriesNameVsUrl.setProperty("" + k, "javascript:openThisUrl('" + urlPrefix + valMap.get("elementID").toString() + "&deviceName=" + deviceName + "');");
                    } else {
                        seriesNameVsUrl.setProperty("" + k, urlPrefix + valMap.get("elementID").toString() + "&deviceName=" + deviceName);
                    }
                }
            }
            // The key is the row index, counted from 0, matching the category order in the
            // dataset.
            linkMap.put(new Integer(j++), seriesNameVsUrl);
        }
        return dataset;
    }
}
