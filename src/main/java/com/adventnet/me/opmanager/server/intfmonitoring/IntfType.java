package com.adventnet.me.opmanager.server.intfmonitoring;

import java.util.ArrayList;

/**
 * An interface type of the at-a-glance report and its chart groups.
 */
public class IntfType {

    private String name;
    private ArrayList chartGroups = new ArrayList();

    public IntfType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The list itself is returned, so callers that add to it change this type's chart groups.
     */
    public ArrayList getChartGroups() {
        return chartGroups;
    }

    public void addChartGroup(ChartGroup group) {
        chartGroups.add(group);
    }
}
