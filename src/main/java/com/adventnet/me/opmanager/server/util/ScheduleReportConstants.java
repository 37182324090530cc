/*
 * Integer codes for scheduled reports, in two non-overlapping ranges: report types run from 1 to
 * 14, and chart scale or style values from 101 to 104.
 */
package com.adventnet.me.opmanager.server.util;

public class ScheduleReportConstants {
    
    /**
     * Devices report type identification value
     * 
     */
    public static final int DEVICES_AVAILABILITY = 1;
    
    /**
     * All reports available identification value
     * 
     */    
    public static final int ALL_REPORTS = 2;
    
    /**
     * Report Type Identification value
     * 
     */
    public static final int AVAILABILITY_REPORTS = 3;
    /**
     * The remaining report types continue the sequence one by one up to 14, so each code stays
     * unique.
     */
    public static final int PROCESS_MONITORING = 4; 
    public static final int GRAPHS = 5;    
    public static final int INTERFACE_REPORTS = 6;
    public static final int AT_A_GLANCE_REPORTS = 7; 
    public static final int RESPONSE_PACKETLOSS = 8;
    public static final int INTERFACE_BANDWIDTH = 9;
    public static final int CUSTOM_REPORTS = 10;
    public static final int VMWARE_REPORTS = 11;
    public static final int BUILDER_REPORTS = 12;
    public static final int ADVANCED_REPORTS = 13;
    public static final int FORECAST_TREND_REPORTS = 14;
    
    /**
     * Scale Identification Value
     */
    public static final int ZOOM = 101;
    /**
     * BAR, LINE and AREA follow ZOOM one by one within the 101-based range.
     */
    public static final int BAR = 102;
    public static final int LINE = 103;
    public static final int AREA = 104;
    
}
