/*
 * Tracks the reports of one schedule that are still pending. The constructor copies the given
 * names into a synchronized list, each finished report is removed by name, and allReportsGenerated
 * becomes true once the list is empty. The view type, merge flag, workbook stream and
 * ScheduleReports are plain fields set after construction; they start as null or false.
 */
package com.calvodex.opmanager.server.advancedreports.ondemandreports;

import com.adventnet.me.opmanager.server.ScheduleReports.ScheduleReports;
import com.calvodex.opmanager.server.lazyloading.SXSSFStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The reports of one schedule that are still being generated, with the schedule's format and,
 * when the reports go into one workbook, the stream they are merged into.
 */
public class OnDemandScheduleCache {

    private final long scheduleId;
    private final List<String> reportNames;
    private String scheduleViewType;
    private SXSSFStream sxssfStream;
    private boolean xlsMerge = false;
    private ScheduleReports scheduleReports;

    public OnDemandScheduleCache(long scheduleId, List<String> reportNames) {
        this.scheduleId = scheduleId;
        // Because of the copy, later changes to the caller's list do not reach this one.
        // getReportNames hands out this live list, so iterating it needs the list's own lock.
        this.reportNames = Collections.synchronizedList(new ArrayList<String>(reportNames));
    }

    public long getScheduleId() {
        return scheduleId;
    }

    public List<String> getReportNames() {
        return reportNames;
    }

    public void removeReportNameFromList(String reportName) {
        // Only the first occurrence is removed, and a name not in the list is ignored. For names
        // [A, A], A must be removed twice before allReportsGenerated returns true.
        reportNames.remove(reportName);
    }

    /** True once every report of the schedule is generated. */
    public boolean allReportsGenerated() {
        return reportNames.isEmpty();
    }

    public String getScheduleViewType() {
        return scheduleViewType;
    }

    public void setScheduleViewType(String scheduleViewType) {
        this.scheduleViewType = scheduleViewType;
    }

    public SXSSFStream getSxssfStream() {
        return sxssfStream;
    }

    public void setSxssfStream(SXSSFStream sxssfStream) {
        this.sxssfStream = sxssfStream;
    }

    public boolean isXlsMerge() {
        return xlsMerge;
    }

    public void setXlsMerge(boolean xlsMerge) {
        this.xlsMerge = xlsMerge;
    }

    public ScheduleReports getScheduleReports() {
        return scheduleReports;
    }

    public void setScheduleReports(ScheduleReports scheduleReports) {
        this.scheduleReports = scheduleReports;
    }
}
