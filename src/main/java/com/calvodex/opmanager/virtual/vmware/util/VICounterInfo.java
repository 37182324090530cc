package com.calvodex.opmanager.virtual.vmware.util;

/**
 * A vCenter performance counter: its key, its name as group.name.unit and its rollup type.
 */
public class VICounterInfo {

    /**
     * The counter key. counterFormat is read as group.name.unit, for example cpu.usage.percent.
     */
    public int id;
    public String counterFormat;
    public String rollupType;
}
