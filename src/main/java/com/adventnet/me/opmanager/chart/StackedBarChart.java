package com.adventnet.me.opmanager.chart;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.awt.Color;
import java.io.File;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.Legend;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.BarRenderer;
import org.jfree.chart.renderer.StackedBarRenderer;
import org.jfree.chart.renderer.StackedBarRenderer3D;
import org.jfree.chart.urls.CategoryURLGenerator;
import org.jfree.data.CategoryDataset;

/**
 * A stacked bar chart of categories, flat or 3D, whose bars link to the URLs of the link map in
 * the image map written with it. The link map is keyed by the category's index (an Integer) or by
 * the category itself; its value is either the URL of the whole bar or Properties mapping a series'
 * index ("0", "1"...) to the URL of that part of the bar.
 */
public class StackedBarChart {

    private final String title;
    private final String yAxisLabel;
    private final String xAxisLabel;
    private boolean threeD = false;
    private boolean vertical = true;
    private String[] colors = null;
    private String[] seriesNames = null;
    private boolean legend = true;
    /**
     * Keyed by series name; a series with no entry uses the default pattern.
     */
    private Properties toolTipPatterns = null;
    private File destinationDir = null;

    public StackedBarChart(String title, String yAxisLabel, String xAxisLabel) {
        this.title = title;
        this.yAxisLabel = yAxisLabel;
        this.xAxisLabel = xAxisLabel;
    }

    public void set3DEffect(boolean threeD, boolean vertical) {
        this.threeD = threeD;
        this.vertical = vertical;
    }

    /** The colours of the series, each "r,g,b". */
    public void setColors(String[] colors) {
        this.colors = colors;
    }

    /** The series the colours belong to, in the colours' order. */
    public void setSeriesNames(String[] seriesNames) {
        this.seriesNames = seriesNames;
    }

    /** With null, the chart has no legend. */
    public void setLegend(Legend legend) {
        this.legend = legend != null;
    }

    /**
     * The tool tips of the bars by series name: each a MessageFormat pattern given the series name,
     * the category and the value ({0}, {1}, {2}).
     */
    void setToolTipPatterns(Properties toolTipPatterns) {
        this.toolTipPatterns = toolTipPatterns;
    }

    /** The directory the image is saved to, instead of the temp directory. */
    void setDestinationDir(File destinationDir) {
        this.destinationDir = destinationDir;
    }

    /** The URL of a bar's part from the link map, or null. */
    static String getLink(Map linkMap, CategoryDataset data, int series, int category) {
        if (linkMap == null) {
            return null;
        }
        // The index key is tried first; the category key is looked up only when nothing is under
        // the index.
        Object link = linkMap.get(Integer.valueOf(category));
        if (link == null) {
            link = linkMap.get(data.getColumnKey(category));
        }
        // Properties is itself a Map, so it is tested first; its series URLs are found by index
        // only, and a value that is not a String reads as null.
        if (link instanceof Properties) {
            return ((Properties) link).getProperty(String.valueOf(series));
        }
        if (link instanceof Map) {
            // A plain Map is tried by series index, then by the series' row key; a value found is
            // turned into a String.
            Object seriesLink = ((Map) link).get(String.valueOf(series));
            if (seriesLink == null) {
                seriesLink = ((Map) link).get(data.getRowKey(series));
            }
            return seriesLink == null ? null : String.valueOf(seriesLink);
        }
        // Any other value is the URL of the whole bar, the same for every series.
        return link == null ? null : String.valueOf(link);
    }

    /**
     * Draws the chart of the dataset, saves it and writes its image map to out; returns the image
     * file's name, or null when it could not be saved.
     */
    public String createChart(HttpSession session, PrintWriter out, final HashMap linkMap, CategoryDataset dataset, CategoryAxis axis,
            int width, int height) {
        BarRenderer renderer = threeD ? new StackedBarRenderer3D() : new StackedBarRenderer();
        if (colors != null) {
            // With series names, each colour goes to the row of its name, whatever the dataset's
            // row order; without, the colours go to the rows in turn.
            for (int i = 0; i < colors.length; i++) {
                // Colours past the last series name are skipped, so rows beyond them keep the
                // renderer's own paint.
                int row = i;
                if (seriesNames != null) {
                    row = i < seriesNames.length ? dataset.getRowIndex(seriesNames[i]) : -1;
                }
                if (row >= 0) {
                    renderer.setSeriesPaint(row, ChartGenerator.toColor(colors[i]));
                }
            }
        }
        // With no links the renderer gets no URL generator and the bars link nowhere.
        if (linkMap != null && !linkMap.isEmpty()) {
            renderer.setItemURLGenerator(new CategoryURLGenerator() {
                public String generateURL(CategoryDataset data, int series, int category) {
                    return getLink(linkMap, data, series, category);
                }

                public Object clone() throws CloneNotSupportedException {
                    return super.clone();
                }
            });
        }
        // Patterns are taken now; a later setToolTipPatterns does not change this chart.
        final Properties patterns = toolTipPatterns;
        renderer.setToolTipGenerator(new CategoryToolTipGenerator() {
            public String generateToolTip(CategoryDataset data, int series, int category) {
                String name = String.valueOf(data.getRowKey(series));
                Number value = data.getValue(series, category);
                String pattern = patterns != null ? patterns.getProperty(name) : null;
                if (pattern == null) {
                    // Series CPU, category Mon, value 42 gives "CPU (Mon) : 42"; a missing value
                    // shows as empty.
                    pattern = "{0} ({1}) : {2}";
                }
                // MessageFormat treats a single quote as quoting, so a literal apostrophe in a
                // pattern is written as two.
                return MessageFormat.format(pattern, new Object[]{name, String.valueOf(data.getColumnKey(category)),
                    value == null ? "" : String.valueOf(value)});
            }
        });
        // A caller's axis keeps its own label; xAxisLabel is used only for the axis made here.
        CategoryAxis categoryAxis = axis != null ? axis : new CategoryAxis(xAxisLabel);
        CategoryPlot plot = new CategoryPlot(dataset, categoryAxis, new ExtendedNumberAxis(yAxisLabel), renderer);
        plot.setOrientation(vertical ? PlotOrientation.VERTICAL : PlotOrientation.HORIZONTAL);
        JFreeChart chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, legend);
        chart.setBackgroundPaint(Color.white);
        try {
            ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
            String fileName = destinationDir != null ? OpManagerServletUtilities.saveChartAsPNG(chart, width, height, info, session, destinationDir)
                : OpManagerServletUtilities.saveChartAsPNG(chart, width, height, info, session);
            // The map is written only after the image is saved, and is named by the image file's
            // name.
            if (out != null) {
                ChartUtilities.writeImageMap(out, fileName, info);
                out.flush();
            }
            return fileName;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "StackedBarChart :: cannot save chart " + title, e);
            return null;
        }
    }
}
