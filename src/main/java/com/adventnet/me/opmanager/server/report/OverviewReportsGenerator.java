/*
 * Builds a single-series, vertically stacked bar chart as a PNG image, with one bar per device,
 * from rows of report data. The generateChart overloads turn a Vector or a List of rows into an
 * insertion-ordered map from device key to a Hashtable holding a display name and a float value.
 * They pass that map to generateStackedBarGraph, which builds the dataset, the per-bar link map
 * and the series color, then saves the image. It returns a file name, an encoded image, or null on
 * failure. Callers share one instance through getInstance, including its colorMap and its
 * colorCode counter.
 */
package com.adventnet.me.opmanager.server.report;

import com.adventnet.me.opmanager.chart.BarChart;
import com.adventnet.me.opmanager.chart.OpManagerServletUtilities;
import com.adventnet.me.opmanager.server.availability.AvailabilityColors;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;

import java.awt.Color;
import java.io.File;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.urls.StandardCategoryURLGenerator;
import org.jfree.data.CategoryDataset;

/**
 * Generates stacked bar graphs for the overview reports
 *
 */
public class OverviewReportsGenerator {

    /**
     * Created lazily on the first getInstance call and then reused for every caller.
     */
    private static OverviewReportsGenerator handle = null;
    /**
     * Maps the keys "0" to "4" to "r,g,b" strings. The generateChart overloads pass this map in,
     * but generateStackedBarGraph reads colors only from its own parameter, so any map given there
     * needs the same keys and format.
     */
    public HashMap colorMap = null;
    /**
     * Index of the next colorMap entry to use; it is reset to 0 once it passes 4.
     */
    private int colorCode = 0;

    /**
     * The class lock ensures that two concurrent first calls cannot build two instances.
     */
    public static synchronized OverviewReportsGenerator getInstance() {
        if (handle != null) {
            return handle;
        }
        return handle = new OverviewReportsGenerator();
    }
    
    private void initialize(){
	    colorMap = new HashMap();
        colorMap.put("0", "205,51,215");
        colorMap.put("1", "93,182,255");
        colorMap.put("2", "71,73,151");
        colorMap.put("3", "71,140,47");
        colorMap.put("4", "252,77,38");	    
    }

    private OverviewReportsGenerator() {
        initialize();
    }

    /**
     * Delegates with encoding off, so a successful call returns the saved file name.
     */
    public String generateChart(Vector dataVector, String unitAsRangeLabel, String graphName, HttpSession session, PrintWriter out) {
        return generateChart(dataVector, unitAsRangeLabel, graphName, session, out, false);
    }

    /**
     * Reads each row as a List: index 0 is the display name, index 3 is the value as a numeric
     * string, and index 4 is the map key.
     */
    public String generateChart(Vector dataVector, String unitAsRangeLabel, String graphName, HttpSession session, PrintWriter out, boolean isBase64EncodingNeeded) {
        LinkedHashMap graphVsData = new LinkedHashMap();
        // Removes the first element from the caller's vector, so the vector is one shorter
        // afterwards; an empty vector throws ArrayIndexOutOfBoundsException here.
        dataVector.remove(0);
        Enumeration it = dataVector.elements();
        List headerArray = null;
        while (it.hasMoreElements()) {
            headerArray = (List) it.nextElement();
            Hashtable keyVsVal = new Hashtable();
            keyVsVal.put("displayName", headerArray.get(0));
            // A non-numeric string throws NumberFormatException, which is not caught in this
            // method; for example "42.5" becomes 42.5f.
            keyVsVal.put("value", new Float((String) headerArray.get(3)));            
            // A repeated key replaces the earlier row's data but keeps that key's first position
            // in the map order.
            graphVsData.put(headerArray.get(4),keyVsVal );
        }
        return generateStackedBarGraph(new String[]{graphName}, graphVsData, session, out,colorMap, unitAsRangeLabel, graphName, isBase64EncodingNeeded);
    }

    public String generateChart(List dataList, String unitAsRangeLabel, String graphName, HttpSession session, PrintWriter out) {
        return generateChart(dataList, unitAsRangeLabel, graphName, session, out, false);
    }

    /**
     * Same as the Vector form, but reads the key from index 1 and the value from index 4, and
     * leaves the list unmodified.
     */
    public String generateChart(List dataList, String unitAsRangeLabel, String graphName, HttpSession session, PrintWriter out, boolean isBase64EncodingNeeded) {
        LinkedHashMap graphVsData = new LinkedHashMap();

        Iterator it = dataList.iterator();
        List headerArray = null;
        while (it.hasNext()) {
            headerArray = (List) it.next();
            Hashtable keyVsVal = new Hashtable();
            keyVsVal.put("displayName", headerArray.get(0));
            keyVsVal.put("value", new Float((String) headerArray.get(4)));            
            graphVsData.put(headerArray.get(1), keyVsVal);
           
        }
        return generateStackedBarGraph(new String[]{graphName}, graphVsData, session, out,colorMap, unitAsRangeLabel, graphName, isBase64EncodingNeeded);
    }

    public String generateStackedBarGraph(String[] seriesNames, LinkedHashMap graphVsData, HttpSession session, PrintWriter out, HashMap colorMap, String rangeLabel, String chartLabel, boolean isBase64EncodingNeeded) {
        
        // The number of distinct keys, which decides the axis margins through getWidths.
        int barCnt = graphVsData.size();

        CategoryDataset dataset = createCategoryDataset(seriesNames, graphVsData);
        BarChart stBarChart = new BarChart();
        stBarChart.setStacked(true);
        stBarChart.setVertical(true);
        stBarChart.setTitle((TextTitle) null);
        // Color(-1) packs 0xFFFFFFFF and so gives white.
        stBarChart.setPlotOutlineColor(new Color(-1));    
        stBarChart.setBackground(new Color(-1));
        stBarChart.setLegendOutlineColor(new Color(-1));
        stBarChart.setPlotForegroundAlpha((float) 0.7);
        stBarChart.setBackgroundImageAlpha((float) 1.0);
        stBarChart.setEnabled(true);
        stBarChart.getCategoryPlot().getRangeAxis().setLabel(rangeLabel);
        String catName = " ";
        // The single-space name leaves the category axis without a visible title; the bar labels
        // are rotated to vertical below.
        CategoryAxis catAxis = new CategoryAxis(catName);
        catAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_90);
        catAxis.setCategoryMargin(0.2);
        stBarChart.getCategoryPlot().setDomainAxis(catAxis);
        // For example, 4 bars give a lower margin of 0.12 and an upper margin of 0.24 of the axis
        // length.
        double[] widthArr = getWidths(barCnt);
        stBarChart.getCategoryPlot().getDomainAxis().setLowerMargin(widthArr[0]);
        stBarChart.getCategoryPlot().getDomainAxis().setUpperMargin(widthArr[1]);
        stBarChart.getCategoryPlot().setDomainGridlinePaint(new Color(153, 153, 153));
        stBarChart.getCategoryPlot().setDomainGridlinesVisible(true);
        stBarChart.getCategoryPlot().setRangeGridlinesVisible(true);
        // Index i in linkMap lines up with dataset column i because both walk the same map in the
        // same order with the same 15-character trimmed labels.
        HashMap linkMap = getBarLink(graphVsData);

        stBarChart.getCategoryPlot().getRenderer().setItemURLGenerator(new AtAGReportURLGenerator(linkMap));

        // This is an exact, case-sensitive match; availability charts paint series 0 and 1 with
        // the availability up and down colors instead of drawing from colorMap.
        if (chartLabel.equals("Availability")) {
            stBarChart.getCategoryPlot().getRenderer().setSeriesPaint(0, AvailabilityColors.UP);
            stBarChart.getCategoryPlot().getRenderer().setSeriesPaint(1, AvailabilityColors.DOWN);
        } else {
            // Non-availability charts cycle through the five colorMap entries in call order, so
            // successive charts on one page differ in color; the counter is shared across all
            // callers of the singleton and is guarded by the instance lock.
            int code;
            synchronized (this) {
                if (colorCode > 4) {
                    colorCode = 0;
                }
                code = colorCode;
                colorCode++;
            }
            // Reads the colorMap parameter. A value that is not three comma-separated integers
            // from 0 to 255 throws NumberFormatException or IllegalArgumentException before the
            // try block, so the exception reaches the caller.
            String rgbStr = (String) colorMap.get(code + "");
            String[] rgbArr = rgbStr.split(",");
            Color c = new Color(Integer.parseInt(rgbArr[0]), Integer.parseInt(rgbArr[1]), Integer.parseInt(rgbArr[2]));
            stBarChart.getCategoryPlot().getRenderer().setSeriesPaint(0, c);
        }


        stBarChart.getCategoryPlot().setDataset(dataset);
        JFreeChart chart = stBarChart.getChart();
        chart.setBackgroundPaint(Color.white);
        // The title is chartLabel passed through NmsUtil.GetString, in bold 11-point type; the
        // legend is dropped because there is one series.
        chart.setTitle(new org.jfree.chart.title.TextTitle(NmsUtil.GetString(chartLabel), new java.awt.Font("Helvitica", java.awt.Font.BOLD, 11)));
        chart.setLegend(null);

        //Autoranging the bar graph
        stBarChart.autoRangeHorizontal();
        stBarChart.autoRangeVertical();

        try {
            ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
            // The image is 310 by 275 pixels. The info object collects each bar's area so the
            // image map below can carry the URLs from AtAGReportURLGenerator.
            String RxFilename = OpManagerServletUtilities.saveChartAsPNG(chart, 310, 275, info, session);

            if (out != null) {
                // The image map is written only when a writer is given and is named after the
                // saved file.
                ChartUtilities.writeImageMap(out, RxFilename, info);
                out.flush();
            }

            if (!isBase64EncodingNeeded) {
                return RxFilename;
            }

            // The file is looked up under OPM_TEMP_DIR. If it is missing, the plain file name is
            // returned even though encoding was requested, so the caller may receive either form.
            File imgFile = new File(FileConstants.OPM_TEMP_DIR + RxFilename);
            if (!imgFile.exists()) {
                return RxFilename;
            }
            return OpManagerUtil.getInstance().encodeImage(imgFile);
        } catch (Exception e) {
            // Any failure while saving or encoding is logged, and null is returned instead of a
            // name.
            OpManagerLogger.printLog(1, "Error while Creating Graph." + e);
            return null;
        }
    }

    /**
     * Returns the lower and upper domain margins as fractions of the axis. Sizes 1 to 5 each have
     * their own pair, 6 or more get 0.05 each, and 0 leaves both at 0.0.
     */
    private double[] getWidths(int size) {
        double[] widthArr = new double[2];
        if (size == 1) {
            widthArr[0] = 0.45;
            widthArr[1] = 0.45;
        }
        if (size == 2) {
            widthArr[0] = 0.32;
            widthArr[1] = 0.32;
        }
        if (size == 3) {
            widthArr[0] = 0.22;
            widthArr[1] = 0.22;
        }
        if (size == 4) {
            widthArr[0] = 0.12;
            widthArr[1] = 0.24;
        }
        if (size == 5) {
            widthArr[0] = 0.10;
            widthArr[1] = 0.16;
        }
        if (size >= 6) {
            widthArr[0] = 0.05;
            widthArr[1] = 0.05;
        }

        return widthArr;
    }

    /**
     * Adds one value per map entry for each series name, using the trimmed display name as the
     * column key.
     */
    private CategoryDataset createCategoryDataset(String[] seriesNames, LinkedHashMap graphVsData) {
        Double zero = new Double(0.0);
        org.jfree.data.DefaultCategoryDataset dataset = new org.jfree.data.DefaultCategoryDataset();
        java.util.Set timeSet = null;
        Iterator it = null;
        for (int i = 0; i < seriesNames.length; i++) {
            String eachName = seriesNames[i];

            timeSet = graphVsData.keySet();
            it = timeSet.iterator();
            String deviceName = null;
            while (it.hasNext()) {
                deviceName = (String) it.next();
                Hashtable keyVsVal = (Hashtable)graphVsData.get(deviceName);
                Double dval = new Double(((Float)keyVsVal.get("value")).doubleValue());
                // Negative values are clamped, so -3.0 is plotted as 0.0.
                if (dval < 0) {
                    dval = zero;
                }

                // Devices whose names trim to the same 15 characters share one column, and the
                // last value added wins.
                dataset.addValue(dval, seriesNames[i], OpManagerDBUtil.getInstance().trimName((String)keyVsVal.get("displayName"), 15));
                // For an "Unavailable" series the second addValue with the same row and column
                // keys replaces the value, so an input of 30 is plotted as 70.
                if (seriesNames[i].equals("Unavailable")) {
                    dataset.addValue(100 - dval.doubleValue(), seriesNames[i], OpManagerDBUtil.getInstance().trimName((String)keyVsVal.get("displayName"), 15));
                }
            }

        }
        return dataset;
    }

    /**
     * Maps each bar's column index to a link that opens the at-a-glance report for that device.
     */
    static class AtAGReportURLGenerator extends StandardCategoryURLGenerator {

        HashMap linkMap = null;

        public AtAGReportURLGenerator(HashMap linkMap) {
            this.linkMap = linkMap;
        }

        /**
         * Only the category index is used, so every series in a column gets the same link.
         */
        public String generateURL(CategoryDataset dataset, int series, int category) {
            String link = "";
            String deviceName = (String) linkMap.get(String.valueOf(category));
            // Encode the device name so it cannot break out of the link
            if (deviceName != null) {
                try {
                    deviceName = URLEncoder.encode(deviceName, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    OpManagerLogger.printLog(1, "Error while encoding device name." + e);
                }
            }
            // The domain range in the link is always fixed to twfourhours.
            link = "/reports/AtAGlanceReports.do?deviceName="+deviceName+"&domainRange=twfourhours";
            return link;
        }
    }

    /**
     * Builds a map from column index, as a string, to device key, using the same label trimming as
     * createCategoryDataset.
     */
    private HashMap getBarLink(LinkedHashMap graphVsData) {
        HashMap linkMap = new HashMap();

        java.util.Set timeSet = graphVsData.keySet();
        Iterator it = timeSet.iterator();
        String deviceName = null;
        LinkedHashMap labelVsDevice = new LinkedHashMap();
        while (it.hasNext()) {
            deviceName = (String) it.next();
            String label = OpManagerDBUtil.getInstance().trimName((String) ((Hashtable) graphVsData.get(deviceName)).get("displayName"), 15);
            // A duplicate label replaces the earlier device but keeps the label's first position,
            // which matches how the dataset column behaves.
            labelVsDevice.put(label, deviceName);
        }
        int i = 0;
        Iterator li = labelVsDevice.values().iterator();
        while (li.hasNext()) {
            linkMap.put(i + "", li.next());
            i++;
        }
        return linkMap;
    }


}
