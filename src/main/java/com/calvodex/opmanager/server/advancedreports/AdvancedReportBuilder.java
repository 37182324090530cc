/*
 * Holds the state for building one advanced report: selected columns, monitor lists split by kind,
 * filter values and the time parameters in params. setSelectedColumnsData and moduleId must be set
 * before processPerformanceData. That call moves the "1000" and "1001" monitor groups out of
 * selectedColumnData into perfMonitorsList and availMonitorsList, fills the time range from the
 * filters and then sets moidAsCriteria. The load methods move specific entries out of
 * availMonitorsList into their own lists. setSubQueryMoid substitutes the moid list into a query
 * within a length limit, keeping the rest in criteriaMoid for a later call.
 */
package com.calvodex.opmanager.server.advancedreports;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.nms.util.PureServerUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdvancedReportBuilder {
    public StringBuffer inventoryDataQuery = new StringBuffer("");
    public Map<String,String> monitorColumnHeaders = new HashMap<String,String> ();
    public List<String> headerList = new ArrayList<>();
    public List<String> orderByList = new ArrayList<>();
    public Map groupByAndOrderBy = new HashMap();
    public List<String> responseMonitorsList = new ArrayList<String>();
    public List<String> availMonitorsList = new ArrayList<String>();
    public List<String> deviceDownTimeMonitorList = new ArrayList<>();
    public List<String> perfMonitorsList = new ArrayList<String>();
    public boolean isScheduleReport;
    public boolean hasAvailablityFilter = false;
    public boolean isPerfNeeded = false;
    public boolean moidAsCriteria = false;
    public String moduleId;
    public String criteria;
    public String groupBy;
    public String repName;
    public String repID;
    public String userName;
    public String headerSequence;
    public String timePeriod = null;
    public String timeWindow = null;
    public String criteriaMoid = null;
    public JSONObject selectedColumnData;
    /**
     * Number of placeholder copies assumed per query; setSubQueryMoid multiplies the moid list
     * length by it.
     */
    public int tablesSize = 0;
    /**
     * Used as a regular expression by replaceAll; it contains no regex metacharacters, so it
     * matches literally.
     */
    public final String moidPlaceHolderPattern = "#moidToReplace#";
    public ReportParams params = new ReportParams();
    public boolean isPGSQL = true;
    protected static final String STRING = "STRING";
    protected static final String NUMERIC = "NUMERIC";

    protected List stmtValues = new ArrayList();
    protected List stmtTypes = new ArrayList();

    public Long userId = null;
    public boolean isOnDemandRequest = false;
    public long onDemandRequestId = -1;
    public Set<String> defaultFilterCompInQuery = new HashSet();
    public Set<String> defaultFilterCompInFilter = new HashSet();
    public HashMap<String, Set<String>> defaultFilterComponentVsColumnNames = new HashMap();

    public AdvancedReportBuilder(){
        // Case-insensitive check of the configured database name; the true default above is
        // overwritten here.
        isPGSQL = PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL");
    }

    public List inventoryList = new ArrayList();

    public void setSelectedColumnsData(String selectedColumns) {
        this.selectedColumnData = new JSONObject(selectedColumns);
    }

    /**
     * Moves "ResponseTime" and "Packet_Loss" from the availability list to the response list;
     * because each is removed, a second call adds nothing.
     */
    public void loadResponseMonitorsList(){
        if(availMonitorsList.contains("ResponseTime")){
            responseMonitorsList.add("ResponseTime");
            availMonitorsList.remove("ResponseTime");
        }
        if(availMonitorsList.contains("Packet_Loss")){
            responseMonitorsList.add("Packet_Loss");
            availMonitorsList.remove("Packet_Loss");
        }
    }

    public void loadDeviceDownTimeMonitorsList(){
        if(availMonitorsList.contains("DownTimeHistory")){
            // The single "DownTimeHistory" monitor is expanded into two columns, STARTTIME and
            // ENDTIME.
            deviceDownTimeMonitorList.addAll(Arrays.asList(new String[]{"STARTTIME", "ENDTIME"}));
            availMonitorsList.remove("DownTimeHistory");
        }
    }

    public void setMoidAsCriteria(){
        // True only when some performance or response data and some availability data or filter
        // are both needed, and the module is not alarms. After processPerformanceData,
        // isPerfNeeded is already true.
        if((isPerfNeeded || !responseMonitorsList.isEmpty()) && (hasAvailablityFilter || !availMonitorsList.isEmpty()) && !AdvReportsConstants.ALARM_MODULE_ID.equals(moduleId) ){
            moidAsCriteria = true;
        }
    }

    public void processPerformanceData(JSONObject filters) throws Exception {
        // Replaced on every call, so parameters from an earlier call are lost.
        params.parameterMap = new HashMap();
        // The key is removed after reading, so selectedColumnData is left with only non-monitor
        // tables; moduleId must be non-null here.
        if(selectedColumnData.has(AdvReportsConstants.PERFORMANCE_MONITORS_ID) && !moduleId.equals(AdvReportsConstants.ALARM_MODULE_ID)) {
            perfMonitorsList = APIUtil.getInstance().JSONArrayToList((JSONArray)selectedColumnData.get(AdvReportsConstants.PERFORMANCE_MONITORS_ID));
            selectedColumnData.remove(AdvReportsConstants.PERFORMANCE_MONITORS_ID);
        }
        if(selectedColumnData.has(AdvReportsConstants.AVAILABILTY_MONITORS_ID)  && !moduleId.equals(AdvReportsConstants.ALARM_MODULE_ID)) {
            availMonitorsList = APIUtil.getInstance().JSONArrayToList((JSONArray)selectedColumnData.get(AdvReportsConstants.AVAILABILTY_MONITORS_ID));
            selectedColumnData.remove(AdvReportsConstants.AVAILABILTY_MONITORS_ID);
        }

        isPerfNeeded = true;
        if (filters.has("timePeriod")) {
            timePeriod = filters.get("timePeriod").toString();
        }
        if (filters.has("hasAvailability")) {
            // Boolean.valueOf gives true only for "true" in any case, but "Availability" is added
            // whenever the key is present, even when the flag is false.
            hasAvailablityFilter = Boolean.valueOf(filters.get("hasAvailability").toString());
            if(!availMonitorsList.contains("Availability")) {
                availMonitorsList.add("Availability");
            }
        }
        if (filters.has("timeWindow")) {
            timeWindow = filters.get("timeWindow").toString();
        }
        if (filters.has("businessRuleID")) {
            params.parameterMap.put("isBusinessHour","true");
            params.businessRuleID = filters.get("businessRuleID").toString();
        }
        if (filters.has("excludedDays")) {
            params.parameterMap.put("excludedDays", filters.get("excludedDays"));
        }
        params.initializeTimeObject();
        params.parameterMap.put("inventoryData",true);
        // A custom period requires startDate, startHour, endDate and endHour in the filters;
        // JSONObject.get throws if any is missing.
        if ("custom".equals(timePeriod)) {
            Date dt1 = ReportUtil.getInstance().parseAndSetDateWithHour(new Date(), filters.get("startDate").toString(), filters.get("startHour").toString());
            Date dt2 = ReportUtil.getInstance().parseAndSetDateWithHour(new Date(), filters.get("endDate").toString(), filters.get("endHour").toString());
            params.time.startTime = dt1.getTime();
            params.time.endTime = dt2.getTime();
        }
        else {
            // Preset periods are resolved to StartTime and EndTime values, which are parsed as
            // longs.
            Map timeMap = ReportUtil.getInstance().getDates(timePeriod);
            params.time.startTime = new Long(timeMap.get("StartTime").toString());
            params.time.endTime = new Long(timeMap.get("EndTime").toString());
        }
        params.initializeRange();
        // An empty value or "0-24" means the whole day, so no window is set; for example, "9-17"
        // gives startHour 9 and endHour 17.
        if (timeWindow != null && !timeWindow.equals("") && !timeWindow.equals("0-24")) {
            try {
                Integer.parseInt(timeWindow.substring(0, timeWindow.indexOf("-")));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            params.time.timeWindow = true;
            params.time.startHour = Integer.parseInt(timeWindow.substring(0, timeWindow.indexOf("-")));
            params.time.endHour = Integer.parseInt(timeWindow.substring(timeWindow.indexOf("-") + 1));
        }
        setMoidAsCriteria();
    }

    /**
     * Substitutes as much of criteriaMoid as fits, leaves the remainder in criteriaMoid and sets
     * it to null once nothing is left. With query length 63992, tablesSize 2 and "1,2,3,4": 8 are
     * available and 14 required, so the list is halved at a comma to "1". The query gets "1" and
     * criteriaMoid becomes "2,3,4".
     */
    public String setSubQueryMoid(String finalQuery){
        // room left for the moid list within a query length of 64000 characters
        int availableLength  = 64000 - finalQuery.length();
        if(finalQuery.contains(moidPlaceHolderPattern)) {
            int totalLengthRequired = tablesSize * criteriaMoid.length();
            if (totalLengthRequired < availableLength) {
                finalQuery = finalQuery.replaceAll(moidPlaceHolderPattern, criteriaMoid);
                criteriaMoid = null;
            } else {
                String temp = criteriaMoid;
                while (totalLengthRequired > availableLength) {
                    // Cuts at the last comma within the first half of the current candidate, so
                    // only whole moids are kept.
                    int index = criteriaMoid.substring(0, temp.length() / 2).lastIndexOf(",");
                    temp = criteriaMoid.substring(0, index);
                    totalLengthRequired = tablesSize * temp.length();
                }
                finalQuery = finalQuery.replaceAll(moidPlaceHolderPattern, temp);
                criteriaMoid = criteriaMoid.substring(temp.length());
                // Drops the separator left at the front of the remaining moids.
                if (criteriaMoid.startsWith(","))
                    criteriaMoid = criteriaMoid.replaceFirst(",", "");
            }
        }
        else
        {
            // With no placeholder there is nothing to substitute, so the remainder is cleared.
            criteriaMoid = null;
        }
        return finalQuery;
    }
}
