/*
 * Holds the in-memory report caches that ReportsDataHelper fills: report data by ID, a reverse
 * name-to-ID index kept in step by setReportsData and removeReportsData, lists of special advanced
 * and APM report names, and two schedule-name to user maps. One instance is created on the first
 * getInstance call and shared after that. The list setters and setApmScheduleName ignore names
 * already present, while setReportsData and setSpecialScheduleMap overwrite.
 */
package com.adventnet.me.opmanager.server.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReportsDataStore {

    private Map<Long, ReportData> reportsData = new HashMap<Long, ReportData>();
    /**
     * Reverse index of reportsData; when several reports share a name, it points to the one stored
     * last.
     */
    private Map<String, Long> reportNameVsID = new HashMap<String, Long>();
    private List<String> specialAdvancedReportNames = new ArrayList<String>();
    private List<String> apmReportNames = new ArrayList<String>();
    /**
     * Schedule name to user ID; the first ID stored for a name is kept.
     */
    private Map<String, Long> apmScheduleNames=new HashMap<String, Long>();
    /**
     * Schedule name to user ID as text; each put replaces the previous value.
     */
    private Map<String, String> specialScheduleNameVsUserID = new HashMap<String, String>();
    private static ReportsDataStore reportsDataStore;

    private ReportsDataStore() {

    }

    public static ReportsDataStore getInstance() {
        if (reportsDataStore == null) {
            reportsDataStore = new ReportsDataStore();
        }
        return reportsDataStore;
    }

    public void setReportsData(Long id, ReportData reportData) {
        if (reportData != null) {
            reportsData.put(id, reportData);
            reportNameVsID.put(reportData.reportName, id);
        }
    }

    /**
     * Returns the live map itself, or null when it is empty, so callers must check for null, and
     * any change they make alters the cache.
     */
    public Map<Long, ReportData> getReportsData() {
        if (reportsData != null && !reportsData.isEmpty()) {
            return reportsData;
        }
        return null;
    }

    public void removeReportsData(Long id) {
        if (reportsData != null && !reportsData.isEmpty()) {
            if (reportsData.containsKey(id)) {
                ReportData removed = reportsData.remove(id);
                // The name entry is dropped only if it still points at this ID. Example: reports
                // 10 and 20 both named X leave X mapped to 20; removing 10 keeps X mapped to 20,
                // and removing 20 then drops X.
                if (removed != null && id != null && id.equals(reportNameVsID.get(removed.reportName))) {
                    reportNameVsID.remove(removed.reportName);
                }
            }
        }
    }

    public ReportData getReportsData(Long id) {
        if (reportsData != null && !reportsData.isEmpty()) {
            return reportsData.get(id);
        } else {
            return null;
        }
    }

    public String getReportNameFromId(Long id) {

        // A null ID, an unknown ID or an empty cache all give null.
        if (id != null && reportsData.containsKey(id)) {
            ReportData reportData = getReportsData(id);
            return reportData.reportName;
        } else {
            return null;
        }
    }

    public Long getReportIDFromName(String reportName) {

        if (reportNameVsID != null && reportNameVsID.containsKey(reportName)) {
            return reportNameVsID.get(reportName);
        } else {
            return null;
        }
    }

    public void setSpecialAdvancedReport(String name) {
        if (specialAdvancedReportNames != null) {
            if (!(specialAdvancedReportNames.contains(name))) {
                specialAdvancedReportNames.add(name);
            }
        }
    }

    public List<String> getSpecialAdvancedReportNames() {
        return specialAdvancedReportNames;
    }

    public void removeSpecialAdvancedReport(String name) {
        if ((specialAdvancedReportNames != null) && (!specialAdvancedReportNames.isEmpty())) {
            if (specialAdvancedReportNames.contains(name)) {
                specialAdvancedReportNames.remove(name);
            }
        }
    }

    public void setApmReportName(String name) {
        if (apmReportNames != null) {
            if (!(apmReportNames.contains(name))) {
            	apmReportNames.add(name);
            }
        }
    }

    public List<String> getApmReportNames() {
        return apmReportNames;
    }

    public void removeApmReportName(String name) {
        if ((apmReportNames != null) && (!apmReportNames.isEmpty())) {
            if (apmReportNames.contains(name)) {
            	apmReportNames.remove(name);
            }
        }
    }
    
    public void setApmScheduleName(String name,Long userId){
    	if (apmScheduleNames != null)
    	{
    		if (!(apmScheduleNames.containsKey(name)))
    		{
    			apmScheduleNames.put(name,userId);
    		}
    	}
    }
    /**
     * Returns the map's key view, so removing a name from it also removes that entry.
     */
    public Set getApmScheduleNames(){
    	return apmScheduleNames.keySet();
    }
    public Long getApmScheduleUserID(String scheduleName) {
    	return apmScheduleNames.get(scheduleName);
    }
    public void removeApmScheduleName(String name)
    {
    	if ((apmScheduleNames !=null)&&(!apmScheduleNames.isEmpty()))
		{
    		if(apmScheduleNames.containsKey(name))
    		{
    			apmScheduleNames.remove(name);
    		}
		}
    }
    
    public void setSpecialScheduleMap(String scheduleName,String userID){
    	specialScheduleNameVsUserID.put(scheduleName,userID);
    }

	public String getScheduleUserID(String scheduleName) {

		if(specialScheduleNameVsUserID != null && specialScheduleNameVsUserID.containsKey(scheduleName)) {
			return specialScheduleNameVsUserID.get(scheduleName);
		}
		return null;
	}
	
	/**
	 * Returns the live map, so changes made by callers alter the cache.
	 */
	public Map getSpecialScheduleNameVsUserID(){
        return specialScheduleNameVsUserID;
    }
	public void removeSpecialScheduleMap(String scheduleName){
		specialScheduleNameVsUserID.remove(scheduleName);
	}
}
