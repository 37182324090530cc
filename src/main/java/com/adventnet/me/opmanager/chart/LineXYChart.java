package com.adventnet.me.opmanager.chart;

import org.jfree.chart.renderer.StandardXYItemRenderer;

/**
 * A line chart of series against time.
 */
public class LineXYChart extends XYChart {

    public LineXYChart() {
        // The renderer joins each series' points with lines and draws no shapes at them.
        super(new StandardXYItemRenderer(StandardXYItemRenderer.LINES));
    }
}
