package com.adventnet.me.opmanager.ipsla.reports;

import com.adventnet.me.opmanager.chart.ExtendedNumberAxis;
import com.adventnet.me.opmanager.chart.OpManagerServletUtilities;
import com.adventnet.me.opmanager.ipsla.IPSLAUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.chart.labels.PieToolTipGenerator;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DialShape;
import org.jfree.chart.plot.MeterPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.AreaXYRenderer;
import org.jfree.chart.renderer.BarRenderer;
import org.jfree.chart.renderer.StackedBarRenderer;
import org.jfree.chart.renderer.StackedBarRenderer3D;
import org.jfree.chart.renderer.StackedXYAreaRenderer;
import org.jfree.chart.renderer.StandardXYItemRenderer;
import org.jfree.chart.renderer.XYItemRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.urls.CategoryURLGenerator;
import org.jfree.chart.urls.XYURLGenerator;
import org.jfree.data.CategoryDataset;
import org.jfree.data.DefaultCategoryDataset;
import org.jfree.data.DefaultPieDataset;
import org.jfree.data.DefaultTableXYDataset;
import org.jfree.data.DefaultValueDataset;
import org.jfree.data.PieDataset;
import org.jfree.data.Range;
import org.jfree.data.XYDataset;
import org.jfree.data.XYSeries;
import org.jfree.data.XYSeriesCollection;

/**
 * Draws the charts of the IPSLA reports from their chart objects: the rows of the chart object's
 * data (maps of column to value) give the x value under xAxisKey and a series' values under each of
 * yAxisKeys, shown as yAxisDispNames in yAxisSeriesColors. The tool tips follow the chart object's
 * pattern ("$series $value" by default, or the special pattern of the series' name), in which
 * $series, $value, $time (the x value shown) and $key for each of tooltipKeys (the row's value) are
 * replaced. The images are saved in the temp directory; their image map goes to the chart object's
 * imageMapTag.
 */
public class ChartUtil {

    private static final Font SUBTITLE_FONT = new Font("Verdana", Font.PLAIN, 10);

    private ChartUtil() {
    }

    /** The rows of one series drawn over x, in the order of its points (null for a point with no row). */
    private static class SeriesRows {
        final XYSeries series;
        final List<Map> rows = new ArrayList<Map>();

        SeriesRows(XYSeries series) {
            this.series = series;
        }
    }

    // ---------------------------------------------------------------- charts over x

    /** The series as lines. */
    public static JFreeChart createLineChart(IpslaReportChartObject chartObj) {
        return createXYChart(chartObj, new StandardXYItemRenderer(StandardXYItemRenderer.LINES), false);
    }

    /** The series as areas, the first drawn behind the others. */
    public static JFreeChart createAreaXYChart(IpslaReportChartObject chartObj) {
        return createXYChart(chartObj, new AreaXYRenderer(AreaXYRenderer.AREA), false);
    }

    /** The series stacked one on the other as areas. */
    public static JFreeChart createStackedXYAreaChart(IpslaReportChartObject chartObj) {
        return createXYChart(chartObj, new StackedXYAreaRenderer(AreaXYRenderer.AREA), true);
    }

    private static JFreeChart createXYChart(final IpslaReportChartObject chartObj, XYItemRenderer renderer, boolean stacked) {
        final List<SeriesRows> seriesRows = new ArrayList<SeriesRows>();
        // Without keys the chart has no series.
        String[] keys = chartObj.yAxisKeys != null ? chartObj.yAxisKeys : new String[0];
        for (int i = 0; i < keys.length; i++) {
            // Kept in the data's order (stacked: in x order), so that the n-th point of a series is its n-th row.
            SeriesRows each = new SeriesRows(new XYSeries(getSeriesName(chartObj, i), stacked, !stacked));
            List data = chartObj.data != null ? chartObj.data : new ArrayList();
            // Used only when stacked, where each XYSeries sorts by x and takes no duplicate x;
            // unstacked series take duplicates.
            Set<Double> xValues = new HashSet<Double>();
            for (Object element : data) {
                if (!(element instanceof Map)) {
                    continue;
                }
                Map row = (Map) element;
                Double x = getX(chartObj, row);
                Number y = toNumber(row.get(keys[i]));
                // Stacked areas need one y per x, so of two rows with the same x only the first is
                // kept. A row without an x, or without a number under the key, is left out of this
                // series only.
                if (x == null || y == null || (stacked && !xValues.add(x))) {
                    continue;
                }
                each.series.add(x, y);
                // A stacked series keeps itself sorted by x, so its row goes in where its x
                // landed. For example, x values 30, 10 and 20 leave the rows in the order of 10,
                // 20, 30. An unstacked series keeps the data's order, and the row goes last.
                each.rows.add(stacked ? each.series.indexOf(x) : each.rows.size(), row);
            }
            seriesRows.add(each);
        }
        XYDataset dataset;
        if (stacked) {
            DefaultTableXYDataset table = new DefaultTableXYDataset();
            for (SeriesRows each : seriesRows) {
                table.addSeries(each.series);
            }
            // DefaultTableXYDataset gives every series the x values of all the others, with a null
            // y where the series has no point of its own. Rows with no y were never added, so a
            // null y marks exactly these filled-in points, and a null row is put in at each.
            // Without this the n-th point and the n-th row drift apart, and tool tips and links
            // show another row's values.
            for (SeriesRows each : seriesRows) {
                for (int j = 0; j < each.series.getItemCount(); j++) {
                    if (each.series.getYValue(j) == null) {
                        each.rows.add(j, null);
                    }
                }
            }
            dataset = table;
        } else {
            XYSeriesCollection collection = new XYSeriesCollection();
            for (SeriesRows each : seriesRows) {
                collection.addSeries(each.series);
            }
            dataset = collection;
        }
        for (int i = 0; i < seriesRows.size(); i++) {
            renderer.setSeriesPaint(i, getSeriesColor(chartObj, i));
        }
        renderer.setToolTipGenerator(new XYToolTipGenerator() {
            public String generateToolTip(XYDataset data, int series, int item) {
                List<Map> rows = seriesRows.get(series).rows;
                // An item with no row gets a tool tip with only $series and $value replaced.
                Map row = item < rows.size() ? rows.get(item) : null;
                return getToolTip(chartObj, String.valueOf(data.getSeriesName(series)), data.getYValue(series, item), row);
            }
        });
        if (chartObj.url != null && chartObj.url.length() > 0) {
            renderer.setURLGenerator(new XYURLGenerator() {
                public String generateURL(XYDataset data, int series, int item) {
                    List<Map> rows = seriesRows.get(series).rows;
                    // Points with no row of their own, such as those filled in for stacking, get
                    // no link.
                    return item < rows.size() && rows.get(item) != null ? getURL(chartObj, rows.get(item)) : null;
                }
            });
        }

        ValueAxis domainAxis;
        if (chartObj.useDateAxis) {
            DateAxis dateAxis = new DateAxis(chartObj.xAxisLabel);
            DateFormat format = getTimeFormat(chartObj);
            if (format != null) {
                dateAxis.setDateFormatOverride(format);
            }
            domainAxis = dateAxis;
        } else {
            domainAxis = new NumberAxis(chartObj.xAxisLabel);
        }
        // -1 means no bound; when only the upper bound is set, the axis starts at 0. Without an
        // upper bound, a date axis spans the time object's period if that runs forward; otherwise
        // the range follows the data.
        if (chartObj.xAxisUpperBound != -1) {
            domainAxis.setRange(new Range(chartObj.xAxisLowerBound != -1 ? chartObj.xAxisLowerBound : 0, chartObj.xAxisUpperBound));
        } else if (chartObj.useDateAxis && chartObj.timeObject != null && chartObj.timeObject.startTime != null && chartObj.timeObject.endTime != null
                && chartObj.timeObject.endTime.getTime() > chartObj.timeObject.startTime.getTime()) {
            domainAxis.setRange(new Range(chartObj.timeObject.startTime.getTime(), chartObj.timeObject.endTime.getTime()));
        }
        XYPlot plot = new XYPlot(dataset, domainAxis, createRangeAxis(chartObj), renderer);
        plot.setForegroundAlpha(stacked ? 0.85f : 0.7f);
        plot.setRangeGridlinesVisible(true);
        plot.setRangeGridlinePaint(Color.gray);
        plot.setDomainGridlinesVisible(false);
        return createChart(chartObj, plot);
    }

    // ---------------------------------------------------------------- bars

    /** A stacked bar per row of the data, named by its x value. */
    public static JFreeChart createBarChart(IpslaReportChartObject chartObj) {
        return createCategoryChart(chartObj, new StackedBarRenderer());
    }

    /** The stacked bars of createBarChart drawn in 3D. */
    public static JFreeChart createBarChart3D(IpslaReportChartObject chartObj) {
        return createCategoryChart(chartObj, new StackedBarRenderer3D());
    }

    private static JFreeChart createCategoryChart(final IpslaReportChartObject chartObj, BarRenderer renderer) {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        final List<Map> columnRows = new ArrayList<Map>();
        String[] keys = chartObj.yAxisKeys != null ? chartObj.yAxisKeys : new String[0];
        DateFormat format = getTimeFormat(chartObj);
        Set<String> categories = new HashSet<String>();
        List data = chartObj.data != null ? chartObj.data : new ArrayList();
        for (Object element : data) {
            if (!(element instanceof Map)) {
                continue;
            }
            Map row = (Map) element;
            String category = getXLabel(chartObj, row, format);
            // Two rows shown alike stay two bars.
            String unique = category;
            // Repeated labels get a count: three rows at "10:00" give "10:00", "10:00 (2)" and
            // "10:00 (3)". DefaultCategoryDataset keeps one value per series and column key, so a
            // repeated key would overwrite the earlier bar.
            for (int n = 2; !categories.add(unique); n++) {
                unique = category + " (" + n + ")";
            }
            for (int i = 0; i < keys.length; i++) {
                dataset.addValue(toNumber(row.get(keys[i])), getSeriesName(chartObj, i), unique);
            }
            // Columns are added in the data's order, one per row, so the n-th column's row is the
            // n-th entry here. The tool tips and RowURLGenerator look rows up by that index.
            columnRows.add(row);
        }
        for (int i = 0; i < keys.length; i++) {
            renderer.setSeriesPaint(i, getSeriesColor(chartObj, i));
        }
        renderer.setToolTipGenerator(new CategoryToolTipGenerator() {
            public String generateToolTip(CategoryDataset data, int series, int category) {
                Map row = category < columnRows.size() ? columnRows.get(category) : null;
                return getToolTip(chartObj, String.valueOf(data.getRowKey(series)), data.getValue(series, category), row);
            }
        });
        // A generator set on the chart object takes precedence over the one built from url.
        if (chartObj.urlGenerator != null) {
            renderer.setItemURLGenerator(chartObj.urlGenerator);
        } else if (chartObj.url != null && chartObj.url.length() > 0) {
            renderer.setItemURLGenerator(new RowURLGenerator(chartObj, columnRows));
        }
        CategoryAxis categoryAxis = new CategoryAxis(chartObj.xAxisLabel);
        categoryAxis.setTickLabelFont(new Font("Verdana", Font.PLAIN, 9));
        // Above 12 bars the labels are tilted 45 degrees.
        if (columnRows.size() > 12) {
            categoryAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
        }
        CategoryPlot plot = new CategoryPlot(dataset, categoryAxis, createRangeAxis(chartObj), renderer);
        plot.setOrientation(PlotOrientation.VERTICAL);
        plot.setRangeGridlinesVisible(true);
        plot.setRangeGridlinePaint(Color.gray);
        return createChart(chartObj, plot);
    }

    /** The link of a bar: the chart object's URL with the parameters taken from the bar's row. */
    private static class RowURLGenerator implements CategoryURLGenerator {
        private final IpslaReportChartObject chartObj;
        private final List<Map> columnRows;

        RowURLGenerator(IpslaReportChartObject chartObj, List<Map> columnRows) {
            this.chartObj = chartObj;
            this.columnRows = columnRows;
        }

        public String generateURL(CategoryDataset data, int series, int category) {
            return category < columnRows.size() ? getURL(chartObj, columnRows.get(category)) : null;
        }

        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

    // ---------------------------------------------------------------- pie, dials and meter

    /**
     * A pie of the first row of the data: each entry a slice, named by its key, of its value (a
     * number, or a number in text as the default locale writes it).
     */
    public static JFreeChart createPieChart(final IpslaReportChartObject chartObj) {
        DefaultPieDataset dataset = new DefaultPieDataset();
        // Only the first row is read, and entries that are not numbers are left out of the pie.
        if (chartObj.data != null && !chartObj.data.isEmpty() && chartObj.data.get(0) instanceof Map) {
            Map slices = (Map) chartObj.data.get(0);
            for (Iterator it = slices.entrySet().iterator(); it.hasNext();) {
                Map.Entry slice = (Map.Entry) it.next();
                Number value = toNumber(slice.getValue());
                if (value != null) {
                    dataset.setValue(String.valueOf(slice.getKey()), value);
                }
            }
        }
        PiePlot plot = new PiePlot3D(dataset);
        for (int i = 0; i < dataset.getItemCount(); i++) {
            // A Paint in colorMap under the slice's name takes precedence over the series colours;
            // any other value there is ignored.
            Object color = chartObj.colorMap != null ? chartObj.colorMap.get(dataset.getKey(i)) : null;
            plot.setSectionPaint(i, color instanceof Paint ? (Paint) color : getSeriesColor(chartObj, i));
        }
        plot.setToolTipGenerator(new PieToolTipGenerator() {
            public String generateToolTip(PieDataset data, Comparable key) {
                return getToolTip(chartObj, String.valueOf(key), data.getValue(key), null);
            }
        });
        plot.setOutlinePaint(Color.white);
        plot.setForegroundAlpha(0.8f);
        // No title and no legend; the slices are named in their tool tips.
        JFreeChart chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, false);
        chart.setBackgroundPaint(Color.white);
        return chart;
    }

    /** A dial of the chart object's value, its bands from the warning and error limits. */
    public static JFreeChart createDial(IpslaReportChartObject chartObj) {
        MeterPlot plot = new MeterPlot(getDialDataset(chartObj));
        setDialRanges(plot, chartObj);
        plot.setDialShape(DialShape.CHORD);
        plot.setUnits(chartObj.dialUnit);
        plot.setDialBackgroundPaint(Color.white);
        plot.setNeedlePaint(Color.darkGray);
        plot.setValuePaint(Color.black);
        plot.setTickLabelFont(new Font("Verdana", Font.PLAIN, 8));
        JFreeChart chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, false);
        chart.setBackgroundPaint(Color.white);
        return chart;
    }

    /** The dial of createDial drawn as a pie dial with graded bands and a status arc. */
    public static JFreeChart createDialMeterChart(IpslaReportChartObject chartObj) {
        ExtendedMeterPlot plot = new ExtendedMeterPlot(getDialDataset(chartObj));
        setDialRanges(plot, chartObj);
        plot.setUnits(chartObj.dialUnit);
        plot.setDialBackgroundPaint(Color.white);
        plot.setNeedlePaint(Color.darkGray);
        plot.setValuePaint(Color.black);
        plot.setTickLabelFont(new Font("Verdana", Font.PLAIN, 8));
        JFreeChart chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, false);
        chart.setBackgroundPaint(Color.white);
        return chart;
    }

    /** The dial's value; none (no needle) while there is no value (-1). */
    private static DefaultValueDataset getDialDataset(IpslaReportChartObject chartObj) {
        // A negative value means there is no value; 0 still shows the needle at 0.
        return new DefaultValueDataset(chartObj.dialValue < 0 ? null : Double.valueOf(chartObj.dialValue));
    }

    /**
     * The dial runs from 0 to a quarter above the larger of the value and the error limit; it is
     * normal up to the lower limit, warning up to the higher and critical above it.
     */
    private static void setDialRanges(MeterPlot plot, IpslaReportChartObject chartObj) {
        // Example: warning 80, error 100 and value 50 give low 80, high 100 and an upper end of
        // ceil(125) = 125. The bands are then normal 0 to 80, warning 80 to 100 and critical 100
        // to 125. Either limit may be the larger one, and a negative limit counts as 0.
        double low = Math.max(0, Math.min(chartObj.warningLimit, chartObj.errorLimit));
        double high = Math.max(0, Math.max(chartObj.warningLimit, chartObj.errorLimit));
        // The upper end is at least 1, so the dial never has an empty range. A value above the
        // error limit still fits on the dial: value 200 with limit 100 gives 250.
        double upper = Math.max(Math.max(chartObj.dialValue, high) * 1.25, 1);
        upper = Math.ceil(upper);
        plot.setRange(new Range(0, upper));
        // Without a positive limit the whole dial is normal, and the warning and critical bands
        // are empty ranges at its end.
        if (high <= 0) {
            plot.setNormalRange(new Range(0, upper));
            plot.setWarningRange(new Range(upper, upper));
            plot.setCriticalRange(new Range(upper, upper));
        } else {
            plot.setNormalRange(new Range(0, low));
            plot.setWarningRange(new Range(low, high));
            plot.setCriticalRange(new Range(high, upper));
        }
    }

    /**
     * The value of the digital meter, from the first row of the data under the key given:
     * "meterValue" (up to two decimals, "-" without a value) and "meterUnit".
     */
    public static Map getDigitalMeter(List data, String key, String unit) {
        Map meterProps = new HashMap();
        String value = "-";
        if (data != null && !data.isEmpty() && data.get(0) instanceof Map) {
            Number number = toNumber(((Map) data.get(0)).get(key));
            if (number != null) {
                // Shows up to two decimals without trailing zeros: 7.0 gives "7" and 1.234 gives
                // "1.23".
                value = new DecimalFormat("0.##").format(number.doubleValue());
            }
        }
        meterProps.put("meterValue", value);
        meterProps.put("meterUnit", unit != null ? unit : "");
        return meterProps;
    }

    // ---------------------------------------------------------------- saving

    /**
     * Saves the chart at the chart object's size in the temp directory and returns the image's
     * name (null when there is no chart or it cannot be saved); the image map goes to the chart
     * object's imageMapTag.
     */
    public static String saveAsImage(JFreeChart chart, IpslaReportChartObject chartObj, HttpSession session, PrintWriter out) {
        if (chart == null) {
            OpManagerLogger.printLog(2, "IPSLA ChartUtil :: no chart to save for " + chartObj.reportTag);
            return null;
        }
        try {
            ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
            String fileName = OpManagerServletUtilities.saveChartAsPNG(chart, chartObj.width, chartObj.height, info, session);
            // The image name is kept on the chart object as well as returned.
            chartObj.imagePath = fileName;
            chartObj.imageMapTag = ChartUtilities.getImageMap(fileName, info);
            return fileName;
        } catch (Exception e) {
            OpManagerLogger.printLog(1, "IPSLA ChartUtil :: cannot save the chart of " + chartObj.reportTag + " " + e);
            return null;
        }
    }

    // ---------------------------------------------------------------- helpers

    private static JFreeChart createChart(IpslaReportChartObject chartObj, org.jfree.chart.plot.Plot plot) {
        JFreeChart chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, false);
        chart.setBackgroundPaint(Color.white);
        if (chartObj.chartSubtitle != null && chartObj.chartSubtitle.length() > 0) {
            chart.addSubtitle(new TextTitle(chartObj.chartSubtitle, SUBTITLE_FONT));
        }
        return chart;
    }

    private static ValueAxis createRangeAxis(IpslaReportChartObject chartObj) {
        ValueAxis rangeAxis = new ExtendedNumberAxis(chartObj.yAxisLabel);
        if (chartObj.yAxisUpperBound != -1) {
            rangeAxis.setRange(new Range(chartObj.yAxisLowerBound != -1 ? chartObj.yAxisLowerBound : 0, chartObj.yAxisUpperBound));
        }
        return rangeAxis;
    }

    private static String getSeriesName(IpslaReportChartObject chartObj, int index) {
        if (chartObj.yAxisDispNames != null && index < chartObj.yAxisDispNames.length && chartObj.yAxisDispNames[index] != null) {
            return chartObj.yAxisDispNames[index];
        }
        // Falls back to the key when no display name is given for the index.
        return chartObj.yAxisKeys[index];
    }

    private static Paint getSeriesColor(IpslaReportChartObject chartObj, int index) {
        if (chartObj.yAxisSeriesColors != null && index < chartObj.yAxisSeriesColors.length && chartObj.yAxisSeriesColors[index] != null) {
            return chartObj.yAxisSeriesColors[index];
        }
        if (chartObj.rgbColorList != null && !chartObj.rgbColorList.isEmpty()) {
            // Colours repeat through rgbColorList: with 3 colours, the series at index 4 takes the
            // one at index 1.
            return (Paint) chartObj.rgbColorList.get(index % chartObj.rgbColorList.size());
        }
        return Color.gray;
    }

    /** The format of the times shown: the time object's, else none (the axis's own). */
    private static DateFormat getTimeFormat(IpslaReportChartObject chartObj) {
        if (chartObj.timeObject != null && chartObj.timeObject.timeFormat != null && chartObj.timeObject.timeFormat.length() > 0) {
            try {
                // An invalid pattern is logged, and the axis's own format or the short default is
                // used instead.
                return new SimpleDateFormat(chartObj.timeObject.timeFormat);
            } catch (IllegalArgumentException e) {
                OpManagerLogger.printLog(3, "IPSLA ChartUtil :: bad time format " + chartObj.timeObject.timeFormat);
            }
        }
        return null;
    }

    /** The x value of a row: its time in milliseconds on a date axis, else its number. */
    private static Double getX(IpslaReportChartObject chartObj, Map row) {
        Object x = row.get(chartObj.xAxisKey);
        if (x == null) {
            return null;
        }
        if (chartObj.useDateAxis) {
            try {
                // A value that getTimestamp rejects drops the row from the series.
                return Double.valueOf(IPSLAUtil.getInstance().getTimestamp(x).getTime());
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        Number number = toNumber(x);
        return number == null ? null : Double.valueOf(number.doubleValue());
    }

    /** The x value of a row as shown: a time in the chart's format, else as it is. */
    private static String getXLabel(IpslaReportChartObject chartObj, Map row, DateFormat format) {
        Object x = row.get(chartObj.xAxisKey);
        if (x instanceof Date) {
            // Without a chart format, a Date shows in the locale's short date and time. Other
            // values, numbers or text, show as they are.
            return format != null ? format.format((Date) x) : DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format((Date) x);
        }
        return String.valueOf(x);
    }

    /** A number, or a number in text (plain or as the default locale writes it); null otherwise. */
    private static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value == null) {
            return null;
        }
        String text = String.valueOf(value).trim();
        if (text.length() == 0) {
            return null;
        }
        // Plain text is tried first, so "1.5" and "1e3" read the same in every locale. Otherwise
        // the locale's format reads grouped text such as "1,234" (in an English locale). It also
        // drops trailing text, so "12 ms" gives 12.
        try {
            return Double.valueOf(text);
        } catch (NumberFormatException e) {
            try {
                return NumberFormat.getInstance().parse(text);
            } catch (ParseException pe) {
                return null;
            }
        }
    }

    private static String getToolTip(IpslaReportChartObject chartObj, String seriesName, Number value, Map row) {
        String pattern = null;
        Properties special = chartObj.tooltipSplPattern;
        if (special != null) {
            pattern = special.getProperty(seriesName);
        }
        if (pattern == null) {
            pattern = chartObj.tooltipPattern != null ? chartObj.tooltipPattern : "$series $value";
        }
        String valueText = value == null ? "-" : new DecimalFormat("0.##").format(value.doubleValue());
        String text = pattern.replace("$series", seriesName).replace("$value", valueText);
        if (row != null) {
            // Only done when there is a row. Pie slices, and stacked points without a row of their
            // own, keep $time and the key placeholders as written.
            text = text.replace("$time", getXLabel(chartObj, row, getTimeFormat(chartObj)));
            if (chartObj.tooltipKeys != null) {
                for (String key : chartObj.tooltipKeys) {
                    Object keyValue = row.get(key);
                    // Each key replaces "$" followed by the key, in the order of tooltipKeys. So a
                    // key that begins another one (such as "rtt" and "rttMax") must come after it,
                    // or it takes over the longer key's placeholder.
                    text = text.replace("$" + key, keyValue == null ? "-" : String.valueOf(keyValue));
                }
            }
        }
        return text;
    }

    /** The chart object's URL with each of urlParams set to the row's value under the matching urlParamKeys. */
    private static String getURL(IpslaReportChartObject chartObj, Map row) {
        StringBuilder url = new StringBuilder(chartObj.url);
        if (chartObj.urlParams != null && chartObj.urlParamKeys != null) {
            // Example: url "report.do?id=1" with urlParams {"a", "b"} gives
            // "report.do?id=1&a=…&b=…". Without a "?" in the url, the first separator is "?".
            char separator = chartObj.url.indexOf('?') >= 0 ? '&' : '?';
            // A param without a matching key, or a key without a param, is ignored.
            for (int i = 0; i < chartObj.urlParams.length && i < chartObj.urlParamKeys.length; i++) {
                Object value = row.get(chartObj.urlParamKeys[i]);
                try {
                    // Values are URL-encoded in UTF-8, and a missing value gives an empty
                    // parameter.
                    url.append(separator).append(chartObj.urlParams[i]).append('=')
                        .append(java.net.URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    url.append(separator).append(chartObj.urlParams[i]).append('=').append(value);
                }
                separator = '&';
            }
        }
        return url.toString();
    }
}
