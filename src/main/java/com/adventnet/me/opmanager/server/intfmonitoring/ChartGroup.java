/*
 * Holds a group's id and its charts in the order added; getCharts returns the live list, so
 * changes to it change the group.
 */
package com.adventnet.me.opmanager.server.intfmonitoring;

import java.util.ArrayList;

/**
 * A group of charts of the interface at-a-glance report.
 */
public class ChartGroup {

    private String id;
    private ArrayList charts = new ArrayList();

    public ChartGroup(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public ArrayList getCharts() {
        return charts;
    }

    public void addChart(Chart chart) {
        charts.add(chart);
    }
}
