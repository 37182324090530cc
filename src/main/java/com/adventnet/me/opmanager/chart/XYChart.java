package com.adventnet.me.opmanager.chart;

import java.awt.Color;
import java.awt.Paint;

import javax.swing.ImageIcon;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.Legend;
import org.jfree.chart.StandardLegend;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.XYItemRenderer;
import org.jfree.data.DateRange;
import org.jfree.data.XYSeriesCollection;

/**
 * A chart of series against time: an XYPlot with a time axis across and an ExtendedNumberAxis
 * up, drawn by the renderer the kind of chart gives. The plot starts with an empty dataset, set by
 * the caller through getXYPlot().
 */
abstract class XYChart {

    /** The colours given to the series in turn by setPlotColors. */
    static final Color[] SERIES_COLORS = {new Color(94, 117, 178), new Color(255, 0, 0), new Color(25, 225, 30),
        new Color(255, 153, 0), new Color(153, 51, 204), new Color(0, 153, 153), new Color(204, 204, 0),
        new Color(102, 51, 0), new Color(255, 102, 204), new Color(128, 128, 128)};

    private final XYPlot plot;
    private final JFreeChart chart;
    private boolean zoomable = true;
    private ImageIcon zoomImage = null;

    XYChart(XYItemRenderer renderer) {
        // The time axis is labelled "Time"; the value axis shortens its ticks with K, M and G.
        plot = new XYPlot(new XYSeriesCollection(), new DateAxis("Time"), new ExtendedNumberAxis(), renderer);
        chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, true);
    }

    public JFreeChart getChart() {
        return chart;
    }

    public XYPlot getXYPlot() {
        return plot;
    }

    /** A rendering info that keeps the areas of the chart, for its image map. */
    public ChartRenderingInfo getChartRenderingInfo() {
        // Each call gives a fresh info, so the one used to save the image must be the one passed
        // to the image map.
        return new ChartRenderingInfo(new StandardEntityCollection());
    }

    public void setBackground(Color color) {
        chart.setBackgroundPaint(color);
    }

    public void setBackgroundImageAlpha(float alpha) {
        chart.setBackgroundImageAlpha(alpha);
    }

    public void setLegendOutlineColor(Paint paint) {
        Legend legend = chart.getLegend();
        // Legends of other kinds, or no legend, are left as they are.
        if (legend instanceof StandardLegend) {
            ((StandardLegend) legend).setOutlinePaint(paint);
        }
    }

    public void setYAxisLabel(String label) {
        plot.getRangeAxis().setLabel(label);
    }

    /**
     * Setting a range turns the axis' auto-range off; autoRangeHorizontal turns it back on.
     */
    public void setXAxisRange(DateRange range) {
        plot.getDomainAxis().setRange(range);
    }

    public void autoRangeHorizontal() {
        plot.getDomainAxis().setAutoRange(true);
    }

    public void autoRangeVertical() {
        plot.getRangeAxis().setAutoRange(true);
    }

    /** Whether the chart may be zoomed where it is shown. */
    public void setZoomable(boolean zoomable) {
        // Only stored here; this class neither zooms nor draws the icon.
        this.zoomable = zoomable;
    }

    public boolean isZoomable() {
        return zoomable;
    }

    /** The icon shown on the chart to zoom it. */
    public void setZoomImage(ImageIcon zoomImage) {
        this.zoomImage = zoomImage;
    }

    public ImageIcon getZoomImage() {
        return zoomImage;
    }

    /** Gives the series the standard colours in turn. */
    public void setPlotColors() {
        // Only the first ten series get a colour; later ones keep the renderer's defaults. Colours
        // go by series index, so they follow the dataset's order.
        for (int i = 0; i < SERIES_COLORS.length; i++) {
            plot.getRenderer().setSeriesPaint(i, SERIES_COLORS[i]);
        }
    }
}
