/*
 * Wraps a JFreeChart category plot whose renderer and orientation can be switched after
 * construction. Each setter reaches through to either the chart or the plot it changes. The
 * dataset starts empty and the range axis is an ExtendedNumberAxis; callers fill in the data
 * through getCategoryPlot. The enabled flag is only stored here, for callers to read.
 */
package com.adventnet.me.opmanager.chart;

import java.awt.Color;
import java.awt.Paint;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.Legend;
import org.jfree.chart.StandardLegend;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.BarRenderer;
import org.jfree.chart.renderer.StackedBarRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.DefaultCategoryDataset;

/**
 * A bar chart of categories: a CategoryPlot with bars drawn side by side or stacked, vertical or
 * horizontal. The plot starts with an empty dataset, set by the caller through getCategoryPlot().
 */
public class BarChart {

    private final CategoryPlot plot;
    private final JFreeChart chart;
    private boolean enabled = true;

    public BarChart() {
        // The category axis has no label, and the chart is built with no title but with a legend;
        // setTitle can add a title later.
        plot = new CategoryPlot(new DefaultCategoryDataset(), new CategoryAxis(null), new ExtendedNumberAxis(), new BarRenderer());
        plot.setOrientation(PlotOrientation.VERTICAL);
        chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, true);
    }

    public JFreeChart getChart() {
        return chart;
    }

    public CategoryPlot getCategoryPlot() {
        return plot;
    }

    public void setStacked(boolean stacked) {
        // A new renderer replaces the old one, so series paints or other renderer settings made
        // through getCategoryPlot before this call are lost; call setStacked before styling the
        // series.
        plot.setRenderer(stacked ? new StackedBarRenderer() : new BarRenderer());
    }

    public void setVertical(boolean vertical) {
        plot.setOrientation(vertical ? PlotOrientation.VERTICAL : PlotOrientation.HORIZONTAL);
    }

    /** Whether the chart is drawn; a disabled chart is not. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTitle(TextTitle title) {
        chart.setTitle(title);
    }

    public void setBackground(Color color) {
        chart.setBackgroundPaint(color);
    }

    public void setBackgroundImageAlpha(float alpha) {
        chart.setBackgroundImageAlpha(alpha);
    }

    public void setPlotForegroundAlpha(float alpha) {
        plot.setForegroundAlpha(alpha);
    }

    public void setPlotOutlineColor(Paint paint) {
        plot.setOutlinePaint(paint);
    }

    public void setLegendOutlineColor(Paint paint) {
        Legend legend = chart.getLegend();
        // Only a StandardLegend has an outline paint; with any other legend, or with none, the
        // call does nothing.
        if (legend instanceof StandardLegend) {
            ((StandardLegend) legend).setOutlinePaint(paint);
        }
    }

    /**
     * Turns on auto-range for the value axis only when the plot is horizontal, so the axis is then
     * laid out horizontally; in a vertical plot nothing changes, and autoRangeVertical handles the
     * mirror case.
     */
    public void autoRangeHorizontal() {
        if (plot.getOrientation() == PlotOrientation.HORIZONTAL) {
            plot.getRangeAxis().setAutoRange(true);
        }
    }

    public void autoRangeVertical() {
        if (plot.getOrientation() == PlotOrientation.VERTICAL) {
            plot.getRangeAxis().setAutoRange(true);
        }
    }
}
