package com.adventnet.me.opmanager.chart;

import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.io.File;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.Legend;
import org.jfree.chart.StandardLegend;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickMarkPosition;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.plot.MeterPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.AreaXYRenderer;
import org.jfree.chart.renderer.ClusteredXYBarRenderer;
import org.jfree.chart.renderer.StackedXYAreaRenderer;
import org.jfree.chart.renderer.StandardXYItemRenderer;
import org.jfree.chart.renderer.XYItemRenderer;
import org.jfree.data.CategoryDataset;
import org.jfree.data.DateRange;
import org.jfree.data.DefaultCategoryDataset;
import org.jfree.data.DefaultPieDataset;
import org.jfree.data.DefaultTableXYDataset;
import org.jfree.data.DefaultValueDataset;
import org.jfree.data.Range;
import org.jfree.data.XYDataset;
import org.jfree.data.XYSeries;
import org.jfree.data.XYSeriesCollection;

/**
 * Draws the performance charts of the pages and reports as PNG images in the temp directory and
 * writes their image maps to the page when a writer is given.
 * <p>
 * The time charts take a Vector of series, each a Properties with "Times" (the collection times
 * in milliseconds, Long[] or Double[]), "Values" (Double[], -1 where no value was collected),
 * "seriesName" and "YAXISTEXT"; and the chart properties: "Width" and "Height", "start" and "end"
 * (the time range in milliseconds), "yaxisLabel", "thresholdPrp" (a Vector of Properties whose
 * "thresholdValue" is drawn as a line), "PrimaryColor" and "SecondaryColor" (the Colors of the
 * first two series), "graphTitle" ("false" to leave the title out), and "trimMinMaxFromSeriesName"
 * or "isCustomReport" ("true" to name the series without their minimum, maximum and average).
 * <p>
 * The legend properties returned by the charts drawn without a legend give, for the series of
 * index i: "seriesName"+i, "minVal"+i, "maxVal"+i, "avgVal"+i, "currVal"+i, "95thperc"+i and
 * "color"+i (#rrggbb).
 */
public class ChartGenerator {

    /**
     * Shared instance of getInstance(). The constructor is public and the generator holds no
     * state, so separate instances behave alike.
     */
    private static ChartGenerator chartGenerator = null;

    /**
     * Used when the chart properties give no size, or a size that is zero, negative or unreadable.
     */
    private static final int DEFAULT_WIDTH = 600;
    private static final int DEFAULT_HEIGHT = 300;

    /**
     * The kinds drawChart and createXYChart tell apart; any value not tested there is drawn as
     * plain lines.
     */
    private static final int AREA = 0;
    private static final int AREA_WITH_SHAPE = 1;
    private static final int LINE = 2;
    private static final int LINE_WITH_SHAPE = 3;
    private static final int STACKED_AREA = 4;
    private static final int BAR = 5;

    private static final Font TITLE_FONT = new Font("Helvetica", Font.BOLD, 11);

    /** The colours of a traffic chart's two series when the chart properties give none. */
    private static final Color TRAFFIC_IN_COLOR = new Color(20, 200, 20);
    private static final Color TRAFFIC_OUT_COLOR = new Color(0, 0, 255);

    public ChartGenerator() {
    }

    public static synchronized ChartGenerator getInstance() {
        if (chartGenerator == null) {
            chartGenerator = new ChartGenerator();
        }
        return chartGenerator;
    }

    /** One series read from the data given: its times, values, name and figures. */
    private static class SeriesData {
        String name;
        String yAxisText;
        Number[] times;
        Double[] values;
        Properties stats;
        Paint color;
    }

    // ---------------------------------------------------------------- time charts

    /** An area chart of the series, with its legend; returns the image's name, or null. */
    public static String generateAreaChart(String title, Vector data, HttpSession session, PrintWriter out, Map chartProps) {
        // The legend is drawn inside the image. Returns null when no series has values or drawing
        // fails.
        return getFileName(drawChart(title, data, session, out, chartProps, AREA, true));
    }

    /** An area chart of the series marking each value, with its legend. */
    public static String generateAreaChartWithShape(String title, Vector data, HttpSession session, PrintWriter out, Map chartProps) {
        return getFileName(drawChart(title, data, session, out, chartProps, AREA_WITH_SHAPE, true));
    }

    /** A line chart of the series marking each value, with its legend. */
    public static String generateLineChartWithShape(String title, Vector data, HttpSession session, PrintWriter out, Map chartProps) {
        return getFileName(drawChart(title, data, session, out, chartProps, LINE_WITH_SHAPE, true));
    }

    /** A line chart of the series, with its legend. */
    public static String generateMultiLineChart(String title, Vector data, HttpSession session, PrintWriter out, Map chartProps) {
        return getFileName(drawChart(title, data, session, out, chartProps, LINE, true));
    }

    /** The series stacked one on the other as areas, with its legend. */
    public static String generateStackedAreaChart(String title, Vector data, HttpSession session, PrintWriter out, Map chartProps) {
        return getFileName(drawChart(title, data, session, out, chartProps, STACKED_AREA, true));
    }

    /** Bars of the series side by side at each collection time, with its legend. */
    public static String generateBarChart(String title, Vector data, HttpSession session, PrintWriter out, Map chartProps) {
        return getFileName(drawChart(title, data, session, out, chartProps, BAR, true));
    }

    /**
     * An area chart without a legend: returns "FileStr" (the image's name) and "LegendProps" (the
     * figures of the series, for the page to show), or null when no series has values.
     */
    public static Properties generateAreaChartWithLegend(String title, Vector data, HttpSession session, PrintWriter out, Map chartProps) {
        return drawChart(title, data, session, out, chartProps, AREA, false);
    }

    /** A line chart without a legend, returned as generateAreaChartWithLegend does. */
    public static Properties generateTrafficLineChart(String title, Vector data, HttpSession session, PrintWriter out, Map chartProps) {
        return drawChart(title, data, session, out, chartProps, LINE, false);
    }

    /**
     * A traffic chart without a legend: the first series (in) as an area, the others (out) as
     * lines over it; returned as generateAreaChartWithLegend does. With a single series it is an
     * area chart.
     */
    public static Properties generateTrafficChartWithLegend(String title, Vector data, HttpSession session, PrintWriter out, Map chartProps) {
        // The series are read here only to count them; when there are fewer than two, drawChart
        // reads them again, and with none it returns null.
        List<SeriesData> series = readSeries(data, chartProps);
        if (series.size() < 2) {
            return drawChart(title, data, session, out, chartProps, AREA, false);
        }
        try {
            // Only Paint objects are taken from the properties; a colour given as text falls back
            // to the traffic colours.
            Paint inColor = chartProps != null && chartProps.get("PrimaryColor") instanceof Paint ? (Paint) chartProps.get("PrimaryColor") : TRAFFIC_IN_COLOR;
            Paint outColor = chartProps != null && chartProps.get("SecondaryColor") instanceof Paint ? (Paint) chartProps.get("SecondaryColor") : TRAFFIC_OUT_COLOR;
            // The in colour replaces any "Color" the series gave itself, unlike drawChart, where a
            // series' own colour wins.
            series.get(0).color = inColor;
            XYSeriesCollection inData = new XYSeriesCollection(toXYSeries(series.get(0), chartProps));
            XYItemRenderer inRenderer = new AreaXYRenderer(AreaXYRenderer.AREA);
            inRenderer.setSeriesPaint(0, inColor);
            // The range axis is built from every series, so its tick units also account for the
            // out series.
            XYPlot plot = new XYPlot(inData, createDomainAxis(chartProps), createRangeAxis(series, chartProps), inRenderer);

            XYSeriesCollection outData = new XYSeriesCollection();
            StandardXYItemRenderer outRenderer = new StandardXYItemRenderer(StandardXYItemRenderer.LINES);
            // The out series have their own dataset, indexed from 0, hence i - 1 for their paints.
            for (int i = 1; i < series.size(); i++) {
                SeriesData each = series.get(i);
                // The second series takes the out colour even over its own "Color". Later series
                // keep their own colour or take the palette, never the chart's properties.
                each.color = i == 1 ? outColor : seriesColor(i, each, null);
                outData.addSeries(toXYSeries(each, chartProps));
                outRenderer.setSeriesPaint(i - 1, each.color);
            }
            // The out lines are a second dataset with a line renderer of their own, sharing both
            // axes with the in area.
            plot.setDataset(1, outData);
            plot.setRenderer(1, outRenderer);
            // 0.55 makes the whole plot a little more see-through than the other area charts
            // (0.65).
            formatPlot(plot, 0.55f);
            addThresholds(plot, chartProps);
            JFreeChart chart = new JFreeChart(getTitle(title, chartProps), TITLE_FONT, plot, false);
            chart.setBackgroundPaint(Color.white);
            Properties resProp = new Properties();
            resProp.put("FileStr", save(chart, chartProps, session, out));
            // Read after the colours were set above, so the legend's "color" keys match the drawn
            // series.
            resProp.put("LegendProps", getLegendProps(series));
            return resProp;
        } catch (Exception e) {
            OpManagerLogger.printLog(1, "ChartGenerator :: error while creating the traffic chart " + title + " " + e);
            return null;
        }
    }

    /**
     * A zoom view of many series: one area chart per series, "graph0", "graph1"... (the images'
     * names), then "LegendProps" (the figures of the series).
     */
    public static LinkedHashMap generateZoomAreaChart(String title, Vector data, HttpSession session, PrintWriter out, Map chartProps) {
        return drawZoomCharts(title, data, session, out, chartProps, AREA);
    }

    /** A zoom view of many series as bar charts, returned as generateZoomAreaChart does. */
    public static LinkedHashMap generateZoomBarChart(String title, Vector data, HttpSession session, PrintWriter out, Map chartProps) {
        return drawZoomCharts(title, data, session, out, chartProps, BAR);
    }

    private static LinkedHashMap drawZoomCharts(String title, Vector data, HttpSession session, PrintWriter out, Map chartProps, int kind) {
        LinkedHashMap toReturn = new LinkedHashMap();
        List<SeriesData> series = readSeries(data, chartProps);
        for (int i = 0; i < series.size(); i++) {
            SeriesData each = series.get(i);
            // Colours are assigned from each series' position among all the series, so a series
            // keeps the same colour in the zoom view as in the full chart.
            each.color = seriesColor(i, each, chartProps);
            // A single series is drawn under the chart's title; each of many under its own name.
            String chartTitle = series.size() == 1 ? title : each.name;
            List<SeriesData> one = new ArrayList<SeriesData>();
            one.add(each);
            try {
                JFreeChart chart = createXYChart(chartTitle, one, chartProps, kind, false);
                // A chart that fails is skipped without a key, so the "graph" keys can have gaps.
                // LegendProps still numbers every series by its position.
                toReturn.put("graph" + i, save(chart, chartProps, session, out));
            } catch (Exception e) {
                OpManagerLogger.printLog(1, "ChartGenerator :: error while creating the zoom chart of " + each.name + " " + e);
            }
        }
        // Put last, so in the map's insertion order it follows all the graphs.
        toReturn.put("LegendProps", getLegendProps(series));
        return toReturn;
    }

    private static String getFileName(Properties result) {
        return result == null ? null : result.getProperty("FileStr");
    }

    /** Draws the chart of the kind given; returns "FileStr" and "LegendProps", or null. */
    private static Properties drawChart(String title, Vector data, HttpSession session, PrintWriter out, Map chartProps, int kind, boolean legend) {
        List<SeriesData> series = readSeries(data, chartProps);
        // readSeries has already dropped series without data, so null here means nothing at all
        // was drawable.
        if (series.isEmpty()) {
            OpManagerLogger.printLog(2, "ChartGenerator :: no values to draw the chart " + title);
            return null;
        }
        try {
            for (int i = 0; i < series.size(); i++) {
                // Colours are fixed before drawing, so the chart and the legend properties agree.
                series.get(i).color = seriesColor(i, series.get(i), chartProps);
            }
            JFreeChart chart = createXYChart(title, series, chartProps, kind, legend);
            Properties resProp = new Properties();
            resProp.put("FileStr", save(chart, chartProps, session, out));
            resProp.put("LegendProps", getLegendProps(series));
            return resProp;
        } catch (Exception e) {
            OpManagerLogger.printLog(1, "ChartGenerator :: error while creating the chart " + title + " " + e);
            return null;
        }
    }

    private static JFreeChart createXYChart(String title, List<SeriesData> series, Map chartProps, int kind, boolean legend) {
        XYDataset dataset;
        XYItemRenderer renderer;
        float alpha = 0.65f;
        if (kind == STACKED_AREA) {
            // A table dataset is needed for stacking: the renderer adds the series' values time by
            // time.
            DefaultTableXYDataset table = new DefaultTableXYDataset();
            for (SeriesData each : series) {
                // A stacked dataset needs one value per time in every series: no duplicate times.
                XYSeries xy = new XYSeries(getSeriesLabel(each, chartProps), true, false);
                // addPoints drops repeated times, so this series, which refuses duplicates, does
                // not throw.
                addPoints(xy, each);
                table.addSeries(xy);
            }
            dataset = table;
            renderer = new StackedXYAreaRenderer(AreaXYRenderer.AREA);
        } else {
            XYSeriesCollection collection = new XYSeriesCollection();
            for (SeriesData each : series) {
                collection.addSeries(toXYSeries(each, chartProps));
            }
            if (kind == BAR) {
                // The x values are milliseconds, so the interval width is one too; see
                // getBarWidth.
                collection.setIntervalWidth(getBarWidth(series));
                renderer = new ClusteredXYBarRenderer(0.0, false);
                // Bars and lines are drawn opaque; only the areas keep 0.65, so overlapping areas
                // stay visible.
                alpha = 1.0f;
            } else if (kind == AREA) {
                renderer = new AreaXYRenderer(AreaXYRenderer.AREA);
            } else if (kind == AREA_WITH_SHAPE) {
                renderer = new AreaXYRenderer(AreaXYRenderer.AREA_AND_SHAPES);
            } else if (kind == LINE_WITH_SHAPE) {
                renderer = new StandardXYItemRenderer(StandardXYItemRenderer.SHAPES_AND_LINES);
                alpha = 1.0f;
            } else {
                renderer = new StandardXYItemRenderer(StandardXYItemRenderer.LINES);
                alpha = 1.0f;
            }
            dataset = collection;
        }
        for (int i = 0; i < series.size(); i++) {
            // Paints go by index, which matches the order the series were added to the dataset.
            renderer.setSeriesPaint(i, series.get(i).color);
        }
        XYPlot plot = new XYPlot(dataset, createDomainAxis(chartProps), createRangeAxis(series, chartProps), renderer);
        formatPlot(plot, alpha);
        addThresholds(plot, chartProps);
        JFreeChart chart = new JFreeChart(getTitle(title, chartProps), TITLE_FONT, plot, legend);
        chart.setBackgroundPaint(Color.white);
        Legend chartLegend = chart.getLegend();
        // getLegend() is null when legend is false; the instanceof test covers that.
        if (chartLegend instanceof StandardLegend) {
            ((StandardLegend) chartLegend).setOutlinePaint(Color.white);
        }
        return chart;
    }

    private static void formatPlot(XYPlot plot, float alpha) {
        plot.setForegroundAlpha(alpha);
        plot.setDomainGridlinesVisible(true);
        plot.setDomainGridlinePaint(Color.black);
        plot.setRangeGridlinesVisible(true);
        plot.setRangeGridlinePaint(Color.black);
    }

    /** The time axis, over the range of the chart properties when they give one. */
    private static DateAxis createDomainAxis(Map chartProps) {
        DateAxis domainAxis = new DateAxis(null);
        domainAxis.setTickMarkPosition(DateTickMarkPosition.MIDDLE);
        domainAxis.setVerticalTickLabels(false);
        long start = getLong(chartProps, "start");
        long end = getLong(chartProps, "end");
        // The range is set only when both are given, start is positive and end is after it.
        // Otherwise the axis fits the data.
        if (start > 0 && end > start) {
            domainAxis.setRange(new DateRange(new Date(start), new Date(end)));
        }
        return domainAxis;
    }

    /** The value axis, labelled from the chart properties or the series; whole ticks while no value exceeds 0. */
    private static ValueAxis createRangeAxis(List<SeriesData> series, Map chartProps) {
        String label = null;
        if (chartProps != null && chartProps.get("yaxisLabel") != null) {
            label = String.valueOf(chartProps.get("yaxisLabel"));
        }
        if (label == null) {
            for (SeriesData each : series) {
                if (each.yAxisText != null) {
                    label = each.yAxisText;
                    break;
                }
            }
        }
        ValueAxis rangeAxis = new ExtendedNumberAxis(label);
        // Integer units by default; the first series with a maximum above 0 switches to decimal
        // units. A series with no collected value has no "max" and counts as 0.
        rangeAxis.setStandardTickUnits(ExtendedNumberAxis.createIntegerTickUnits());
        for (SeriesData each : series) {
            if (Double.parseDouble(each.stats.getProperty("max", "0")) > 0d) {
                rangeAxis.setStandardTickUnits(ExtendedNumberAxis.createStandardTickUnits());
                break;
            }
        }
        return rangeAxis;
    }

    /** Draws the thresholds of the chart properties ("thresholdPrp") as lines across the chart. */
    private static void addThresholds(XYPlot plot, Map chartProps) {
        Object thresholds = chartProps == null ? null : chartProps.get("thresholdPrp");
        // Anything but a List (a Vector is one) is ignored.
        if (!(thresholds instanceof List)) {
            return;
        }
        for (Object each : (List) thresholds) {
            if (!(each instanceof Map)) {
                continue;
            }
            Map threshold = (Map) each;
            Object value = threshold.get("thresholdValue");
            try {
                // An absent value becomes the text "null", which fails to parse; the threshold is
                // logged and skipped.
                double thresholdValue = Double.parseDouble(String.valueOf(value).trim());
                ValueMarker marker = new ValueMarker(thresholdValue);
                Color color = toColor(threshold.get("color") == null ? null : String.valueOf(threshold.get("color")));
                // Red when no colour is given. An unreadable colour text gives grey, from toColor.
                marker.setPaint(color != null ? color : Color.red);
                marker.setStroke(new BasicStroke(1.5f));
                Object name = threshold.get("thresholdName");
                // Without a name, the label is the value's own text, as given.
                marker.setLabel(name != null ? String.valueOf(name) : String.valueOf(value));
                plot.addRangeMarker(marker);
            } catch (NumberFormatException e) {
                OpManagerLogger.printLog(3, "ChartGenerator :: threshold without a value " + threshold);
            }
        }
    }

    private static String getTitle(String title, Map chartProps) {
        if (title == null || title.trim().length() == 0) {
            return null;
        }
        // Only the exact text "false" hides the title; "FALSE" keeps it.
        if (chartProps != null && "false".equals(String.valueOf(chartProps.get("graphTitle")))) {
            return null;
        }
        return title;
    }

    /** Saves the chart at the size of the chart properties and writes its image map to out. */
    private static String save(JFreeChart chart, Map chartProps, HttpSession session, PrintWriter out) throws Exception {
        int width = getInt(chartProps, "Width", DEFAULT_WIDTH);
        int height = getInt(chartProps, "Height", DEFAULT_HEIGHT);
        // Collects the drawn items' areas, which the image map below is made from.
        ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
        String fileName = OpManagerServletUtilities.saveChartAsPNG(chart, width, height, info, session);
        if (out != null) {
            // The map is named after the image file so the page can pair them.
            ChartUtilities.writeImageMap(out, fileName, info);
            out.flush();
        }
        return fileName;
    }

    /** Reads the series of the data that have values, with their figures. */
    private static List<SeriesData> readSeries(Vector data, Map chartProps) {
        List<SeriesData> series = new ArrayList<SeriesData>();
        if (data == null) {
            return series;
        }
        for (Object element : data) {
            if (!(element instanceof Properties)) {
                continue;
            }
            Properties prop = (Properties) element;
            Object values = prop.get("Values");
            Object times = prop.get("Times");
            // Values must be exactly Double[]; times may be Long[], Double[] or any Number[].
            // Other types are skipped without a log.
            if (!(values instanceof Double[]) || !(times instanceof Number[])) {
                continue;
            }
            SeriesData each = new SeriesData();
            each.values = (Double[]) values;
            each.times = (Number[]) times;
            // Empty arrays are dropped, so no series is drawn empty.
            if (each.values.length == 0 || each.times.length == 0) {
                continue;
            }
            Object name = prop.get("seriesName");
            each.yAxisText = prop.getProperty("YAXISTEXT");
            // The name falls back to YAXISTEXT, then to "".
            each.name = name != null ? String.valueOf(name) : (each.yAxisText != null ? each.yAxisText : "");
            Double[] minValues = prop.get("minValues") instanceof Double[] ? (Double[]) prop.get("minValues") : null;
            Double[] maxValues = prop.get("maxValues") instanceof Double[] ? (Double[]) prop.get("maxValues") : null;
            // The figures use every value, even when there are fewer times than values.
            each.stats = getRequiredSeriesNameFromValues(each.name, each.values, minValues, maxValues);
            Object color = prop.get("Color");
            if (color instanceof Paint) {
                each.color = (Paint) color;
            } else if (color != null) {
                // A colour given as text goes through toColor; unreadable text gives grey.
                each.color = toColor(String.valueOf(color));
            }
            series.add(each);
        }
        return series;
    }

    /** The name a series is shown under: with its figures unless the chart properties ask for the bare name. */
    private static String getSeriesLabel(SeriesData each, Map chartProps) {
        // Either flag set to "true" (exact case) gives the bare name.
        if (chartProps != null && ("true".equals(String.valueOf(chartProps.get("trimMinMaxFromSeriesName")))
                || "true".equals(String.valueOf(chartProps.get("isCustomReport"))))) {
            return each.name;
        }
        return each.stats.getProperty("seriesName", each.name);
    }

    private static XYSeries toXYSeries(SeriesData each, Map chartProps) {
        XYSeries xy = new XYSeries(getSeriesLabel(each, chartProps));
        addPoints(xy, each);
        return xy;
    }

    /** Adds the points of a series; a time without a value (-1) is drawn at 0, keeping the area whole. */
    private static void addPoints(XYSeries xy, SeriesData each) {
        // With arrays of different lengths, the extra entries of the longer one are ignored.
        int count = Math.min(each.times.length, each.values.length);
        Set<Long> added = new HashSet<Long>();
        for (int i = 0; i < count; i++) {
            if (each.times[i] == null) {
                continue;
            }
            long time = each.times[i].longValue();
            // The first value at a time wins; later values at the same time are dropped.
            if (!added.add(time)) {
                continue;
            }
            Double value = each.values[i];
            // Only null and exactly -1 are drawn at 0. Other negatives are drawn as they are,
            // though the figures leave out every value of -1 or less.
            if (value == null || value.doubleValue() == -1.0) {
                value = Double.valueOf(0);
            }
            xy.add(time, value);
        }
    }

    /** The width of the bars: most of the shortest step between two times of a series. */
    private static double getBarWidth(List<SeriesData> series) {
        long step = Long.MAX_VALUE;
        for (SeriesData each : series) {
            // A null time counts as 0. Its gap to real times is large, so it hardly ever sets the
            // step.
            long[] times = new long[each.times.length];
            for (int i = 0; i < times.length; i++) {
                times[i] = each.times[i] == null ? 0 : each.times[i].longValue();
            }
            Arrays.sort(times);
            for (int i = 1; i < times.length; i++) {
                // Equal times are passed over, so repeats do not make the step 0.
                if (times[i] > times[i - 1]) {
                    step = Math.min(step, times[i] - times[i - 1]);
                }
            }
        }
        if (step == Long.MAX_VALUE) {
            // One minute when no series has two different times.
            step = 60 * 1000L;
        }
        // 80% of the step leaves gaps between bars: a 300000 ms (5 minute) step gives 240000 ms
        // bars.
        return step * 0.8;
    }

    private static Paint seriesColor(int index, SeriesData each, Map chartProps) {
        // A series' own colour wins; then PrimaryColor for the first series and SecondaryColor for
        // the second, as Paint only; then the palette, cycling by index.
        if (each.color != null) {
            return each.color;
        }
        if (chartProps != null) {
            Object color = index == 0 ? chartProps.get("PrimaryColor") : (index == 1 ? chartProps.get("SecondaryColor") : null);
            if (color instanceof Paint) {
                return (Paint) color;
            }
        }
        return XYChart.SERIES_COLORS[index % XYChart.SERIES_COLORS.length];
    }

    /** The figures of the series for the page's legend. */
    private static Properties getLegendProps(List<SeriesData> series) {
        Properties legendProps = new Properties();
        for (int i = 0; i < series.size(); i++) {
            SeriesData each = series.get(i);
            legendProps.setProperty("seriesName" + i, each.name);
            String[] keys = {"minVal", "maxVal", "avgVal", "currVal", "95thperc"};
            for (String key : keys) {
                String value = each.stats.getProperty(key);
                // Figures a series lacks are shown as "-"; a totally down series has only its
                // name.
                legendProps.setProperty(key + i, value != null ? value : "-");
            }
            // Only a plain Color gets a "color" key; another Paint, such as a gradient, leaves it
            // out.
            if (each.color instanceof Color) {
                Color color = (Color) each.color;
                // For example, (20, 200, 20) gives "#14c814".
                legendProps.setProperty("color" + i, String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue()));
            }
        }
        return legendProps;
    }

    /**
     * The figures of a series' values, leaving out the times without a value (-1): "min", "max",
     * "avg" (the 95th percentile) as collected, "minVal", "maxVal", "avgVal" (the mean), "currVal"
     * (the last value) and "95thperc" rounded, and "seriesName" (the name, cut to 28 characters, with
     * the minimum, maximum, average and 95th percentile). When the minimums and maximums of the
     * samples are given (rolled-up data), the minimum and maximum come from them. A series without
     * any value is named as totally down, with "avg" -1.
     */
    public static Properties getRequiredSeriesNameFromValues(String seriesName, Double[] values, Double[] minValues, Double[] maxValues) {
        Properties prop = new Properties();
        if (seriesName == null) {
            seriesName = "";
        }
        List<Double> collected = new ArrayList<Double>();
        if (values != null) {
            for (Double value : values) {
                // Every value of -1 or less is left out, not only -1; 0 counts.
                if (value != null && value.doubleValue() > -1) {
                    collected.add(value);
                }
            }
        }
        if (collected.isEmpty()) {
            // With no collected value, only "seriesName" and "avg" are set.
            prop.setProperty("seriesName", seriesName + " -" + NmsUtil.GetString("webclient.devices.graph.totallydown"));
            prop.setProperty("avg", "-1");
            return prop;
        }
        // The last value, or, when it is null or -1 or less, the last collected one: [5, 7, -1]
        // gives 7.
        double currVal = values[values.length - 1] != null ? values[values.length - 1].doubleValue() : -1;
        if (currVal <= -1) {
            currVal = collected.get(collected.size() - 1).doubleValue();
        }
        Double[] sorted = collected.toArray(new Double[collected.size()]);
        // Sorted ascending for the minimum, maximum and percentile.
        Arrays.sort(sorted);
        int count = sorted.length;
        double min = sorted[0].doubleValue();
        double max = sorted[count - 1].doubleValue();
        double sum = 0;
        for (Double value : sorted) {
            sum += value.doubleValue();
        }
        double avg = sum / count;
        // The 95th percentile by nearest rank: of 20 values, the 19th smallest.
        int rank = (int) Math.ceil(0.95 * count);
        // For 20 values, the rank is ceil(19.0) = 19, so sorted[18].
        double percentile95th = sorted[Math.max(rank, 1) - 1].doubleValue();
        // Rolled-up minimums and maximums replace only min and max; the mean and the percentile
        // still come from the values.
        Double rolledMin = extreme(minValues, true);
        if (rolledMin != null) {
            min = rolledMin.doubleValue();
        }
        Double rolledMax = extreme(maxValues, false);
        if (rolledMax != null) {
            max = rolledMax.doubleValue();
        }

        String shortName = seriesName;
        // Names over 25 characters become the first 20, "..." and the last 5, 28 in all; a
        // 30-character name loses its characters 21 to 25.
        if (shortName.length() > 25) {
            shortName = shortName.substring(0, 20) + "..." + shortName.substring(shortName.length() - 5);
        }
        prop.setProperty("seriesName", shortName + " -   " + NmsUtil.GetString("webclient.devices.graph.Min") + " " + OpManagerServerUtil.roundOff(min)
                + "   " + NmsUtil.GetString("webclient.devices.graph.Max") + " " + OpManagerServerUtil.roundOff(max)
                + "   " + NmsUtil.GetString("webclient.devices.graph.Avg") + " " + OpManagerServerUtil.roundOff(avg)
                + "   " + NmsUtil.GetString("webclient.devices.graph.95Avg") + " " + OpManagerServerUtil.roundOff(percentile95th));
        // min and max are stored unrounded; the rounded forms are minVal and maxVal.
        prop.setProperty("min", String.valueOf(min));
        prop.setProperty("max", String.valueOf(max));
        // "avg" holds the 95th percentile, not the mean; the mean is "avgVal".
        prop.setProperty("avg", String.valueOf(percentile95th));
        prop.setProperty("minVal", String.valueOf(OpManagerServerUtil.roundOff(min)));
        prop.setProperty("maxVal", String.valueOf(OpManagerServerUtil.roundOff(max)));
        prop.setProperty("avgVal", String.valueOf(OpManagerServerUtil.roundOff(avg)));
        prop.setProperty("currVal", String.valueOf(OpManagerServerUtil.roundOff(currVal)));
        prop.setProperty("95thperc", String.valueOf(OpManagerServerUtil.roundOff(percentile95th)));
        return prop;
    }

    /** The smallest (or largest) collected value of the array, or null when it has none. */
    private static Double extreme(Double[] values, boolean smallest) {
        Double result = null;
        if (values == null) {
            return null;
        }
        for (Double value : values) {
            // Null and values of -1 or less are skipped. When all are skipped, null keeps the
            // figure computed from the values.
            if (value == null || value.doubleValue() <= -1) {
                continue;
            }
            if (result == null || (smallest ? value.doubleValue() < result.doubleValue() : value.doubleValue() > result.doubleValue())) {
                result = value;
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- stacked bars

    /**
     * A stacked bar per time of the data map (a Map of collection Timestamp to a Map of series
     * name to value), the times shown in the time format given; the bars link to the URLs of the
     * link map (by time or by the bar's index). Returns the image's name, or null when there is
     * nothing to draw.
     */
    public String generateStackedBarGraph(String[] seriesNames, Map dataMap, HttpSession session, PrintWriter out, String[] colors, String yLabel,
            String xLabel, String timeFormat, HashMap linkMap, int width, int height) {
        // Filled by the dataset builder with links keyed by column index, the keys the chart
        // reads.
        HashMap indexLinks = new HashMap();
        CategoryDataset dataset = createTimeCategoryDataset(seriesNames, dataMap, timeFormat, linkMap, indexLinks);
        // No columns means nothing is saved and null is returned.
        if (dataset.getColumnCount() == 0) {
            return null;
        }
        StackedBarChart chart = new StackedBarChart(null, yLabel, xLabel);
        chart.setSeriesNames(seriesNames);
        chart.setColors(colors);
        return chart.createChart(session, out, indexLinks, dataset, null, width, height);
    }

    /**
     * The stacked bars of generateStackedBarGraph drawn in 3D, at the size and with the options of
     * the graph properties (see the dataset form).
     */
    public String generateStackedBarGraph3D(Properties graphProp, String[] seriesNames, Map dataMap, HttpSession session, PrintWriter out, String[] colors,
            String yLabel, String xLabel, String timeFormat, HashMap linkMap) {
        HashMap indexLinks = new HashMap();
        CategoryDataset dataset = createTimeCategoryDataset(seriesNames, dataMap, timeFormat, linkMap, indexLinks);
        // An empty dataset is handled by the overload, which returns null.
        return generateStackedBarGraph3D(graphProp, seriesNames, dataset, session, out, colors, yLabel, xLabel, indexLinks);
    }

    /**
     * A 3D stacked bar chart of the dataset. The graph properties give "WIDTH" and "HEIGHT",
     * "Legend" ("true" to draw the legend), "drawCategory" ("BOTTOM_OUT" to turn the categories'
     * names down, for long names), "OpenInNewWindow" ("true" to open the bars' links in a new
     * window), "specialPatterns" (the bars' tool tips by series name) and "destinationDir" (where
     * to save the image instead of the temp directory). Returns the image's name, or null when
     * there is nothing to draw.
     */
    public String generateStackedBarGraph3D(Properties graphProp, String[] seriesNames, CategoryDataset dataset, HttpSession session, PrintWriter out,
            String[] colors, String yLabel, String xLabel, HashMap linkMap) {
        // Checked before any default is applied, so an empty chart saves nothing.
        if (dataset == null || dataset.getColumnCount() == 0) {
            return null;
        }
        if (graphProp == null) {
            graphProp = new Properties();
        }
        // 400 by 200 when absent, unreadable or not positive.
        int width = getInt(graphProp, "WIDTH", 400);
        int height = getInt(graphProp, "HEIGHT", 200);
        CategoryAxis axis = new CategoryAxis(xLabel);
        axis.setTickLabelFont(new Font("Verdana", Font.PLAIN, 9));
        // Only the exact text turns the labels; any other value keeps them level.
        if ("BOTTOM_OUT".equals(graphProp.getProperty("drawCategory"))) {
            axis.setCategoryLabelPositions(CategoryLabelPositions.DOWN_45);
        }
        HashMap links = linkMap;
        // The links are rewritten into a new map; linkMap itself is left unchanged.
        if ("true".equals(graphProp.getProperty("OpenInNewWindow")) && linkMap != null) {
            links = openInNewWindow(linkMap);
        }
        StackedBarChart chart = new StackedBarChart(null, yLabel, xLabel);
        chart.set3DEffect(true, true);
        chart.setSeriesNames(seriesNames);
        chart.setColors(colors);
        // The legend is drawn only for the exact text "true".
        if (!"true".equals(graphProp.getProperty("Legend"))) {
            chart.setLegend(null);
        }
        if (graphProp.get("specialPatterns") instanceof Properties) {
            chart.setToolTipPatterns((Properties) graphProp.get("specialPatterns"));
        }
        String destinationDir = graphProp.getProperty("destinationDir");
        if (destinationDir != null && destinationDir.trim().length() > 0) {
            chart.setDestinationDir(new File(destinationDir));
        }
        return chart.createChart(session, out, links, dataset, axis, width, height);
    }

    /** The links made to open in a new window, those already scripted left as they are. */
    private static HashMap openInNewWindow(Map linkMap) {
        HashMap links = new HashMap();
        for (Iterator it = linkMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            Object link = entry.getValue();
            // Per-series links (a Properties) are each rewritten; other values are rewritten as
            // their text.
            if (link instanceof Properties) {
                Properties seriesLinks = new Properties();
                for (String key : ((Properties) link).stringPropertyNames()) {
                    seriesLinks.setProperty(key, scriptedLink(((Properties) link).getProperty(key)));
                }
                links.put(entry.getKey(), seriesLinks);
            } else if (link != null) {
                links.put(entry.getKey(), scriptedLink(String.valueOf(link)));
            }
        }
        return links;
    }

    private static String scriptedLink(String url) {
        // Links already starting with "javascript:" are kept, so rewriting twice does not wrap
        // them again.
        if (url == null || url.startsWith("javascript:")) {
            return url;
        }
        // The URL goes between quotes as given: "/a?b=1" becomes
        // "javascript:openThisUrl('/a?b=1');".
        return "javascript:openThisUrl('" + url + "');";
    }

    /**
     * The dataset of the data map, a column per time in time order; the links of the link map
     * (by time or by index) are put into indexLinks by the column's index.
     */
    private static CategoryDataset createTimeCategoryDataset(String[] seriesNames, Map dataMap, String timeFormat, Map linkMap, Map indexLinks) {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        if (dataMap == null || seriesNames == null) {
            return dataset;
        }
        Map ordered = dataMap;
        boolean comparable = true;
        for (Object key : dataMap.keySet()) {
            if (!(key instanceof Comparable)) {
                comparable = false;
                break;
            }
        }
        // Keys are sorted when all of them are Comparable, a Timestamp among them. A LinkedHashMap
        // keeps the order it was filled in, and a map with other keys keeps its own iteration
        // order.
        if (comparable && !(dataMap instanceof LinkedHashMap)) {
            ordered = new TreeMap(dataMap);
        }
        // Without a format, the locale's short date and time is used.
        DateFormat format = timeFormat != null && timeFormat.length() > 0 ? new SimpleDateFormat(timeFormat) : DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        Set<String> categories = new HashSet<String>();
        int column = 0;
        for (Iterator it = ordered.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            Object key = entry.getKey();
            // Non-Date keys are shown as their text; a Timestamp is a Date.
            String category = key instanceof Date ? format.format((Date) key) : String.valueOf(key);
            // Two times shown alike stay two bars.
            String unique = category;
            // Repeated labels get a number: a second "X" becomes "X (2)", a third "X (3)". The
            // label is taken even when the entry is skipped below.
            for (int n = 2; !categories.add(unique); n++) {
                unique = category + " (" + n + ")";
            }
            if (!(entry.getValue() instanceof Map)) {
                // A skipped entry does not advance column, so link indexes stay those of the drawn
                // columns.
                continue;
            }
            Map values = (Map) entry.getValue();
            for (String seriesName : seriesNames) {
                Object value = values.get(seriesName);
                // A missing or non-number value is added as null, so every series has every
                // column.
                dataset.addValue(value instanceof Number ? (Number) value : null, seriesName, unique);
            }
            if (linkMap != null) {
                // A link is looked up by the entry's key first, then by the column's index; either
                // way it is stored under the index.
                Object link = linkMap.get(key);
                if (link == null) {
                    link = linkMap.get(Integer.valueOf(column));
                }
                if (link != null) {
                    indexLinks.put(Integer.valueOf(column), link);
                }
            }
            column++;
        }
        return dataset;
    }

    // ---------------------------------------------------------------- dial and pie

    /**
     * A pie of a percentage (a disk's use): the used and the free part. Returns the image's name,
     * or null when the value is not a number.
     */
    public static String createPieChart(String name, String value, String userName, String key, HttpSession session, PrintWriter out) {
        // parsePercent holds the value between 0 and 100, so used and free add up to 100.
        double used = parsePercent(value);
        if (Double.isNaN(used)) {
            OpManagerLogger.printLog(2, "ChartGenerator :: no value to draw the pie of " + name + " " + value);
            return null;
        }
        try {
            DefaultPieDataset dataset = new DefaultPieDataset();
            dataset.setValue(NmsUtil.GetString("Used"), Double.valueOf(used));
            dataset.setValue(NmsUtil.GetString("Free"), Double.valueOf(100 - used));
            PieChart pie = new PieChart();
            pie.set3Deffect(true);
            PiePlot plot = pie.getPlot();
            plot.setDataset(dataset);
            // Section 0 is Used and section 1 Free, in the order they were added.
            plot.setSectionPaint(0, new Color(226, 7, 0));
            plot.setSectionPaint(1, new Color(25, 225, 30));
            pie.setBackground(Color.white);
            pie.setPlotOutlineColor(Color.white);
            JFreeChart chart = pie.getChart();
            // The size is given as text, which getInt parses: a fixed 250 by 200.
            Map size = new HashMap();
            size.put("Width", "250");
            size.put("Height", "200");
            return save(chart, size, session, out);
        } catch (Exception e) {
            OpManagerLogger.printLog(1, "ChartGenerator :: error while creating the pie of " + name + " " + e);
            return null;
        }
    }

    /**
     * A dial of a percentage (a utilization) from 0 to 100. Returns the image's name, or null when
     * the value is not a number.
     */
    public static String createCustomMeterChart(String name, String value, String userName, String key, HttpSession session, PrintWriter out) {
        double percent = parsePercent(value);
        if (Double.isNaN(percent)) {
            OpManagerLogger.printLog(2, "ChartGenerator :: no value to draw the dial of " + name + " " + value);
            return null;
        }
        try {
            MeterPlot plot = new MeterPlot(new DefaultValueDataset(Double.valueOf(percent)));
            // The dial's range matches parsePercent's bounds.
            plot.setRange(new Range(0, 100));
            plot.setUnits("%");
            plot.setDialBackgroundPaint(Color.white);
            plot.setNeedlePaint(Color.darkGray);
            plot.setValuePaint(Color.black);
            plot.setTickLabelFont(new Font("Verdana", Font.PLAIN, 9));
            JFreeChart chart = new JFreeChart(null, TITLE_FONT, plot, false);
            chart.setBackgroundPaint(Color.white);
            // A fixed 200 by 170, read by getInt.
            Map size = new HashMap();
            size.put("Width", "200");
            size.put("Height", "170");
            return save(chart, size, session, out);
        } catch (Exception e) {
            OpManagerLogger.printLog(1, "ChartGenerator :: error while creating the dial of " + name + " " + e);
            return null;
        }
    }

    /** The percentage of a value, held between 0 and 100; NaN when it is not a number. */
    private static double parsePercent(String value) {
        if (value == null) {
            return Double.NaN;
        }
        try {
            // "%" is removed wherever it is: "85.5 %" gives 85.5, "120" gives 100 and "-3" gives
            // 0. "NaN" parses and stays NaN through min and max, so it counts as not a number.
            double percent = Double.parseDouble(value.replace("%", "").trim());
            return Math.max(0, Math.min(100, percent));
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    // ---------------------------------------------------------------- helpers

    /** The colour of "r,g,b" or "#rrggbb"; null when none is given, grey when it cannot be read. */
    public static Color toColor(String color) {
        if (color == null || color.trim().length() == 0) {
            return null;
        }
        String value = color.trim();
        try {
            if (value.startsWith("#")) {
                // The digits are read as one number without alpha: "#14c814" gives (20, 200, 20),
                // while "#fff" gives (0, 15, 255).
                return new Color(Integer.parseInt(value.substring(1), 16));
            }
            String[] parts = value.split(",");
            if (parts.length == 3) {
                // Parts outside 0 to 255 make Color throw IllegalArgumentException, which is not
                // caught here and reaches the caller.
                return new Color(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
            }
        } catch (NumberFormatException e) {
            OpManagerLogger.printLog(3, "ChartGenerator :: unreadable colour " + color);
        }
        // Any other form, such as two or four parts, gives grey as well.
        return Color.gray;
    }

    private static int getInt(Map props, String key, int defaultValue) {
        Object value = props == null ? null : props.get(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            int result = Integer.parseInt(String.valueOf(value).trim());
            // Zero and negative values fall back to the default too.
            return result > 0 ? result : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static long getLong(Map props, String key) {
        Object value = props == null ? null : props.get(key);
        if (value == null) {
            // -1 for absent or unreadable; createDomainAxis treats anything up to 0 as no range.
            return -1;
        }
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
