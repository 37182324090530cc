/*
 * Wraps a JFreeChart pie chart that can switch between a flat and a 3D plot. One TextTitle is kept
 * across switches, so the title's font and text survive them. set3Deffect replaces both the plot
 * and the chart, so references taken earlier from getChart or getPlot go stale.
 */
package com.adventnet.me.opmanager.chart;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.Legend;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.DefaultPieDataset;

/**
 * A pie chart, flat or 3D. The plot starts with an empty dataset, set by the caller through
 * getPlot().
 */
public class PieChart {

    private PiePlot plot;
    private JFreeChart chart;
    private final TextTitle title = new TextTitle("");

    public PieChart() {
        plot = new PiePlot(new DefaultPieDataset());
        chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, true);
        chart.setTitle(title);
    }

    public JFreeChart getChart() {
        return chart;
    }

    public PiePlot getPlot() {
        return plot;
    }

    /** Draws the pie in 3D (or flat), keeping its dataset. */
    public void set3Deffect(boolean threeD) {
        // Already the wanted kind, so it returns without rebuilding. Otherwise only the dataset,
        // title, background and presence of a legend carry over, not plot settings such as the
        // outline colour.
        if (threeD == (plot instanceof PiePlot3D)) {
            return;
        }
        PiePlot newPlot = threeD ? new PiePlot3D(plot.getDataset()) : new PiePlot(plot.getDataset());
        Legend legend = chart.getLegend();
        Paint background = chart.getBackgroundPaint();
        plot = newPlot;
        // A default legend is made only when the old chart had one; a legend object given to
        // setLegend is not carried over.
        chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, legend != null);
        chart.setTitle(title);
        chart.setBackgroundPaint(background);
    }

    public void setBackground(Color color) {
        chart.setBackgroundPaint(color);
    }

    public void setPlotOutlineColor(Paint paint) {
        plot.setOutlinePaint(paint);
    }

    public void setLegend(Legend legend) {
        chart.setLegend(legend);
    }

    public void setTitleFont(Font font) {
        title.setFont(font);
    }

    public void setTitleText(String text) {
        title.setText(text);
    }
}
