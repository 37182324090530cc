/*
 * Carries the settings of one on-demand report request between the code that creates it and the
 * code that runs it. The settings are the report, request and probe-request ids, two module ids,
 * report params, monitor lists, business-hour settings, inventory filters and paired filter type
 * and value lists. Only the constructor sets the ids and params; everything else is filled through
 * setters and stays null, false or 0 until then. Because the class is Serializable, serializing it
 * succeeds only if the ReportParams, lists and maps it refers to can be serialized too.
 */
package com.calvodex.opmanager.server.advancedreports.ondemandreports;

import com.adventnet.me.opmanager.server.reports.ReportParams;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class OnDemandReportBuilder implements Serializable {

    /**
     * reportId and requestId have no setters, so they are fixed at construction. probeRequestId
     * can be replaced later.
     */
    private long reportId;
    private long requestId;
    private long probeRequestId;
    private ReportParams reportParams;
    private List<String> performanceMonitors;
    private List<String> availabilityMonitors;
    private Map<String, List<String>> businessHourRuleConfig;
    /**
     * False until a setter marks that a business-hour filter applies.
     */
    private boolean isBusinessHourFilterExist=false;

    public boolean isBusinessHourFilterExist() {
        return isBusinessHourFilterExist;
    }

    public void setBusinessHourFilterExist(boolean businessHourFilterExist) {
        isBusinessHourFilterExist = businessHourFilterExist;
    }

    public long getRequestId() {
        return requestId;
    }

    /**
     * A single string-to-string rule, separate from businessHourRuleConfig, which maps each key to
     * a list.
     */
    private Map<String, String> businessHourRule;
    public Map<String, String> getBusinessHourRule() {
        return businessHourRule;
    }

    public void setBusinessHourRule(Map<String, String> businessHourRule) {
        this.businessHourRule = businessHourRule;
    }

    private String excludeDays;
    private Map<String, List<OnDemandReportFilterObject>> inventoryFilters;
    private boolean interfaceMonitorsSelected = false;

    private int moduleId;

    /**
     * filterTypes and filterValues are parallel lists: the type at each index pairs with the value
     * at the same index.
     */
    private LinkedList<String> filterTypes;

    private LinkedList<String> filterValues;
	private String centralTimeZone;

    /**
     * Held apart from moduleId, and 0 until set.
     */
    private int advancedReportsModuleId;

    /**
     * Leaves the monitor lists, filter lists, maps and time zone null.
     */
    public OnDemandReportBuilder(long reportId, long requestId, long probeRequestId, int moduleId, ReportParams reportParams) {
        this.reportId = reportId;
        this.probeRequestId = probeRequestId;
        this.moduleId = moduleId;
        this.reportParams = reportParams;
        this.requestId = requestId;
    }

    public long getReportId() {
        return reportId;
    }

    public long getProbeRequestId() {
        return probeRequestId;
    }

    public void setProbeRequestId(long probeRequestId) {
        this.probeRequestId = probeRequestId;
    }

    public ReportParams getReportParams() {
        return reportParams;
    }

    public void setReportParams(ReportParams reportParams) {
        this.reportParams = reportParams;
    }

    public List<String> getPerformanceMonitors() {
        return performanceMonitors;
    }

    public void setPerformanceMonitors(List<String> performanceMonitors) {
        this.performanceMonitors = performanceMonitors;
    }

    public List<String> getAvailabilityMonitors() {
        return availabilityMonitors;
    }

    public void setAvailabilityMonitors(List<String> availabilityMonitors) {
        this.availabilityMonitors = availabilityMonitors;
    }

    public Map<String, List<String>> getBusinessHourRuleConfig() {
        return businessHourRuleConfig;
    }

    public void setBusinessHourRuleConfig(Map<String, List<String>> businessHourRuleConfig) {
        this.businessHourRuleConfig = businessHourRuleConfig;
    }

    /**
     * Appends to both lists so they stay aligned. Both lists must be set first, or this throws
     * NullPointerException.
     */
    public void setFilter(String filterType, String filterValue) {
        this.filterTypes.add(filterType);
        this.filterValues.add(filterValue);
    }

    public void setFilterTypes(LinkedList<String> filterTypes) {
        this.filterTypes = filterTypes;
    }

    public void setFilterValues(LinkedList<String> filterValues) {
        this.filterValues = filterValues;
    }

    public int getModuleId() {
        return moduleId;
    }

    /**
     * Returns the stored list itself, so changes made by a caller are seen here.
     */
    public LinkedList<String> getFilterTypes() {
        return filterTypes;
    }

    public LinkedList<String> getFilterValues() {
        return filterValues;
    }
	
	public void setCentralTimeZone(String centralTimeZone) {
        this.centralTimeZone = centralTimeZone;
    }
	
	public String getCentralTimeZone() {
        return this.centralTimeZone;
    }

    public Map<String, List<OnDemandReportFilterObject>> getInventoryFilters() {
        return inventoryFilters;
    }

    public void setInventoryFilters(Map<String, List<OnDemandReportFilterObject>> inventoryFilters) {
        this.inventoryFilters = inventoryFilters;
    }

    public boolean isInterfaceMonitorsSelected() {
        return interfaceMonitorsSelected;
    }

    public void setInterfaceMonitorsSelected(boolean interfaceMonitorsSelected) {
        this.interfaceMonitorsSelected = interfaceMonitorsSelected;
    }

    public int getAdvancedReportsModuleId() {
        return advancedReportsModuleId;
    }

    public void setAdvancedReportsModuleId(int advancedReportsModuleId) {
        this.advancedReportsModuleId = advancedReportsModuleId;
    }
}
