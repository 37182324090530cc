package com.adventnet.me.opmanager.chart;

import org.jfree.chart.renderer.AreaXYRenderer;

/**
 * An area chart of series against time.
 */
public class AreaXYChart extends XYChart {

    public AreaXYChart() {
        // AREA fills under each series without marking its points.
        super(new AreaXYRenderer(AreaXYRenderer.AREA));
    }
}
