/*
 * Builds the alert history report from one PostgreSQL query. generateReport checks the start time,
 * the enable_alerthistory setting and the database type, then runs the SQL text from getAlertQuery
 * and turns each result row into a list of display values in graphHeaders order. getAlertQuery
 * selects alerts that cleared inside the period or are still open, and joins device, group,
 * topology, note and flap data. It then appends extra time criteria from
 * getTimeBlockForAddnlCriteria and a row LIMIT. Both helpers write into the caller's params:
 * getAlertQuery stores a default showOnly, and getTimeBlockForAddnlCriteria may create or fill
 * parameterMap.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.server.advancedreports.AdvReportsMonitorsDataUtil;
import com.calvodex.opmanager.server.util.BusinessHoursInReport;
import com.calvodex.opmanager.server.util.ExcludeDaysInReport;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlertHistoryDataSource implements ReportDataSource
{
    /**
     * Column titles shared by every response, filled once in the static block. The first four come
     * from localized resource keys and the rest are fixed English text. The same list object is
     * assigned to each response.
     */
    public static List<String> graphHeaders=new ArrayList<String>();

    static
    {
        graphHeaders.add(NmsUtil.GetString("webclient.reports.tags.DeviceName"));
        graphHeaders.add(NmsUtil.GetString("webclient.admin.ruleaction.deviceprop.ipaddress"));
        graphHeaders.add(NmsUtil.GetString("webclient.common.widgets.message"));
        graphHeaders.add(NmsUtil.GetString("webclient.fault.alarm.operator"));
        graphHeaders.add("Event Start time");
        graphHeaders.add("Event Clear time");
        graphHeaders.add("Alert Duration");
        graphHeaders.add("Business View");
        graphHeaders.add("Monitor Name");
        graphHeaders.add("Notes");
        graphHeaders.add("Notes Added By");
        graphHeaders.add("Notes Modified Time");
        graphHeaders.add("Notes Count");
        graphHeaders.add("Business hours alert duration");
        graphHeaders.add("Poll count per alarm life");
        graphHeaders.add("Flap Count");
    }
    @Override
    public ReportResponse generateReport(ReportParams params) throws DataNotFoundException
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        Connection con = null;
        ReportResponse reportResponse=new ReportResponse();

        long currentTimeInMillis=System.currentTimeMillis();
        // A period that starts in the future returns an empty row list at once, with no page
        // definition or headers set.
        if(params.time.startTime > currentTimeInMillis){
            reportResponse.reportData=new ArrayList<>();
            return reportResponse;
        }
        reportResponse.pageDef="AlertHistoryReport";
        reportResponse.headers=graphHeaders;
        try {

            // Rows are produced only when this server parameter parses as true and the database is
            // PostgreSQL. Otherwise only a log line is written and reportData stays unassigned.
            boolean enable_alerthistory = Boolean.parseBoolean(NmsUtil.getParameter("enable_alerthistory"));
            if(enable_alerthistory == true) {
                Map additionalRespData= new HashMap();
                List colsToSkip=new ArrayList();
                // Lists column index 1 under SKIPCOLUMNS in the response's additional data.
                colsToSkip.add(1);
                additionalRespData.put("SKIPCOLUMNS",colsToSkip);
                reportResponse.additionalRespData=additionalRespData;
                String databaseName=PureServerUtils.getDatabaseName();
                // The query uses the PostgreSQL functions string_agg, to_char and TO_TIMESTAMP, so
                // any other database only gets a log line.
                if(databaseName.equalsIgnoreCase("POSTGRESQL")) {
                    String alertQuery = getAlertQuery(params,false);
                    OpManagerLogger.printLog(4, "Alert History Query : : "+alertQuery);
                    con = RelationalAPI.getInstance().getConnection();
                    // With auto-commit off, the PostgreSQL driver honours the fetch size and reads
                    // rows through a cursor in batches of 1000 instead of loading the whole
                    // result. The finally block commits and restores auto-commit before closing.
                    con.setAutoCommit(false);
                    ps = con.prepareStatement(alertQuery,ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
                    ps.setFetchSize(1000);
                    rs = ps.executeQuery();
                    List<List<String>> tableData=new ArrayList<List<String>>();
                    // Each row becomes a list in header order, and null device name, IP address,
                    // business view, monitor and note fields are shown as --. tableData is
                    // published only after the loop, so an exception part-way leaves reportData
                    // unset and the rows read so far are dropped.
                    while(rs.next()){
                        List reportValues=new ArrayList<>();
                        reportValues.add(rs.getString("DISPLAYNAME"));
                        String devicename = rs.getString("DEVICENAME");
                        if(devicename!=null) {
                            reportValues.add(devicename);
                        }else{
                            reportValues.add("--");
                        }
                        String ipaddress = rs.getString("IPADDRESS");
                        if(ipaddress!=null) {
                            reportValues.add(ipaddress);
                        }else{
                            reportValues.add("--");
                        }
                        reportValues.add(rs.getString("MESSAGE"));
                        String acknoledgedBy=rs.getString("WHO");
                        // The stored WHO value Unacknowledge marks an alert nobody acknowledged,
                        // and it is shown as --.
                        if(acknoledgedBy.equals("Unacknowledge")){
                            reportValues.add("--");
                        }
                        else
                        {
                            reportValues.add(acknoledgedBy);
                        }
                        String startTime = rs.getString("STARTTIME");
                        reportValues.add(ReportUtil.getInstance().formatDefaultTime(Long.parseLong(startTime)));
                        String endTime = rs.getString("ENDTIME");

                        // ENDTIME -1 marks an alert that has not cleared, so both the clear time
                        // and the duration cells show --.
                        if(endTime.equals("-1")){
                            reportValues.add("--");
                            reportValues.add("--");
                        }
                        else {
                            reportValues.add(ReportUtil.getInstance().formatDefaultTime(Long.parseLong(endTime)));

                            // Holds seconds, not milliseconds. For example, start 5,000 and end
                            // 95,000 give 90, which the utility turns into readable text.
                            Long durationInMs=(Long.parseLong(endTime)-Long.parseLong(startTime))/1000;
                            String alertDuration= AdvReportsMonitorsDataUtil.convertSecondsToReadableFormat(durationInMs);
                            reportValues.add(alertDuration);
                        }
                        String bvName = rs.getString("NAME");
                        if(bvName!=null) {
                            reportValues.add(bvName);
                        }else{
                            reportValues.add("--");
                        }
                        String monitorName=rs.getString("MONITOR");
                        if(monitorName!=null) {
                            reportValues.add(monitorName);
                        }else{
                            reportValues.add("--");
                        }

                        rs.getString("ENTITY");
                        String notes=rs.getString("NOTES");
                        if(notes!=null) {
                            reportValues.add(notes);
                        }else{
                            reportValues.add("--");
                        }
                        String notesAddedBy=rs.getString("notesaddedby");
                        if(notesAddedBy!=null) {
                            reportValues.add(notesAddedBy);
                        }else{
                            reportValues.add("--");
                        }
                        String notesAddedTime=rs.getString("notesaddedtime");
                        if(notesAddedTime!=null) {
                            reportValues.add(notesAddedTime);
                        }else{
                            reportValues.add("--");
                        }
                        reportValues.add(rs.getInt("COUNT"));

                        // OHDURATION is read as milliseconds and divided down to seconds before
                        // formatting, the same way as the alert duration above.
                        Long ohduration=Long.parseLong(rs.getString("OHDURATION"))/1000;

                        reportValues.add(AdvReportsMonitorsDataUtil.convertSecondsToReadableFormat(ohduration));
                        reportValues.add(rs.getInt("REINSTATES"));
                        // flapcount comes from a left-joined subquery, so it is null when the
                        // alert's poll ID has no match there (poll ID -1, for instance). In that
                        // case it is shown as 0.
                        String flapcount=rs.getString("flapcount");
                        if(flapcount!=null) {
                            reportValues.add(Integer.parseInt(flapcount));
                        }else{
                            reportValues.add(0);
                        }
                        tableData.add(reportValues);
                    }
                    reportResponse.reportData=tableData;
                }
                else{
                    OpManagerLogger.printLog(1, "Alert History Report is supported only for pgsql, please verify the database");
                }
            }
            else{
                OpManagerLogger.printLog(1, "enable_alerthistory is false, hence returing null");
            }

        } catch (Exception e) {
            // Any failure, including a non-numeric time or count string, is logged and swallowed,
            // and the partly filled response is still returned.
            OpManagerLogger.printLog(1, "Exception occured in generateReport , AlertHistoryDataSource... , Message : "+e.getMessage());
            OpManagerLogger.printErr(1,"Exception occured in generateReport",e);
        }
        finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException throwables) {
                    throwables.printStackTrace();
                }
            }
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException throwables) {
                    throwables.printStackTrace();
                }
            }

            if (con != null) {
                try {
                    // The commit ends the read transaction opened by setAutoCommit(false).
                    // Auto-commit is then restored before the connection is closed.
                    con.commit();
                    con.setAutoCommit(true);
                    con.close();
                } catch (SQLException throwables) {
                    throwables.printStackTrace();
                }
            }
        }

        return reportResponse;
    }

    /**
     * Builds the report SQL. The inner select yields one row per alert per group membership per
     * note. The outer select groups these back into one row per alert: it joins notes with
     * string_agg, counts non-null notes, and adds the monitor name and flap count from a subquery
     * that counts AlertHistory rows per poll ID (excluding -1). Results are ordered newest start
     * first. isSchedule only matters outside XLS export, where true drops the LIMIT.
     */
    public String getAlertQuery(ReportParams params,boolean isSchedule) {


        StringBuffer queryBuf = new StringBuffer();
        // A showOnly of 0 means no page size was given. The value 1000 is written back into
        // params, so later readers of params see it too.
        if(params.range.showOnly==0){
            params.range.showOnly=1000;
        }
        queryBuf.append("Select tempTable.DISPLAYNAME,tempTable.DeviceNAme,tempTable.IPADDRESS,tempTable.MESSAGE,tempTable.WHO,tempTable.STARTTIME,tempTable.ENDTIME,tempTable.NAME , PD.MonitorName as MONITOR , pd.flapcount as flapcount, tempTable.ENTITY,String_agg(tempTable.NOTES, ',') as Notes,String_agg(tempTable.addedby , ',') as notesaddedby, String_agg(to_char((TO_TIMESTAMP(tempTable.addedtime/1000)), 'MM-DD-YYYY HH24:MI:SS'), ',') as notesaddedtime, count(notes) as count,tempTable.OHDURATION,tempTable.REINSTATES from (select ManagedObject.DISPLAYNAME,ManagedObject.NAME as DeviceNAme,TopoObject.IPADDRESS,AlertHistory.MESSAGE,AlertHistory.WHO,AlertHistory.STARTTIME,AlertHistory.ENDTIME,GT.NAME , AlertHistory.POLLID , AlertHistory.ENTITY,AO.NOTES,AO.who as addedby,AO.modtime as addedtime,AlertHistory.OHDURATION,AlertHistory.REINSTATES from AlertHistory LEFT JOIN ManagedObject ON AlertHistory.SOURCE=ManagedObject.NAME LEFT JOIN GroupTable as GT ON ManagedObject.NAME=GT.MEMBERNAME  LEFT JOIN TOPOOBJECT ON TOPOOBJECT.NAME=ManagedObject.NAME LEFT JOIN AlertNotes AO ON AlertHistory.ENTITY=AO.ENTITY where ");

        // An alert qualifies if it cleared inside the period, or if it started before the period
        // end and is still open. For a period of 100 to 200, an alert ending at 150 matches, an
        // open alert (ENDTIME -1) starting at 180 matches, and one ending at 90 does not.
        queryBuf.append("( ( AlertHistory.ENDTIME BETWEEN ");
        queryBuf.append(params.time.startTime);
        queryBuf.append(" AND ");
        queryBuf.append(params.time.endTime);
        queryBuf.append(" ) OR ( AlertHistory.STARTTIME < ");
        queryBuf.append(params.time.endTime);
        queryBuf.append(" AND ENDTIME = -1 ) ) ");
        // Extra criteria are applied to the alert start time. The daily-window part begins with
        // AND, so it narrows the condition above.
        queryBuf.append(this.getTimeBlockForAddnlCriteria(params, "AlertHistory.STARTTIME"));
        queryBuf.append("  ORDER BY STARTTIME ) as temptable left join (SELECT count(alerthistory.pollid) as FLAPCOUNT,pollid,displayname as MonitorName from alerthistory inner join polleddata on alerthistory.pollid = polleddata.id inner join graphdetails on graphdetails.graphname = polleddata.policyname where alerthistory.pollid <> -1 GROUP BY displayname,pollid) as pd on pd.pollid=temptable.pollid group by tempTable.DISPLAYNAME,tempTable.DeviceNAme,tempTable.IPADDRESS,tempTable.MESSAGE,tempTable.WHO,tempTable.STARTTIME,tempTable.ENDTIME,tempTable.NAME , PD.MonitorName, tempTable.ENTITY,tempTable.OHDURATION,tempTable.REINSTATES,pd.flapcount  ORDER BY temptable.STARTTIME DESC ");
        // For XLS export, the row cap comes from the Alert_History_XLS_LIMIT server parameter
        // instead of showOnly, and an unset or empty parameter means no LIMIT. A non-numeric value
        // throws NumberFormatException out of this method.
        if(params.parameterMap.containsKey("isXLSExport") && params.parameterMap.get("isXLSExport").toString().equals("true")){
            String alert_history_xls_limit = NmsUtil.getParameter("Alert_History_XLS_LIMIT");
            OpManagerLogger.printLog(1, "ALERT HISTORY XLS LIMIT WHILE GENERATING ALERT HISTORY REPORT IS ::: "+alert_history_xls_limit);
            if(alert_history_xls_limit != null && !alert_history_xls_limit.equals("")) {
                queryBuf.append(" LIMIT ");
                queryBuf.append(Integer.parseInt(alert_history_xls_limit));
            }
        }
        else{
            // Scheduled runs outside XLS export get no LIMIT, while interactive ones are capped at
            // showOnly.
            if(!isSchedule) {
                queryBuf.append(" LIMIT ");
                queryBuf.append(params.range.showOnly);
            }
        }
        return queryBuf.toString();
    }

    /**
     * Returns SQL text, beginning with a space, that narrows timeColumn. If business hours are
     * requested, it adds only the business-hour criteria and returns at once. Otherwise it adds
     * excluded-day criteria and then, when params.time.timeWindow is set, an OR list of daily hour
     * windows. The request parameters isBusinessHour and excludedDays are copied into
     * params.parameterMap, so later calls made without a request still see them. Failures in the
     * first two steps are printed, and the method carries on.
     */
    public static String getTimeBlockForAddnlCriteria(ReportParams params, String timeColumn) {
        StringBuffer sb = new StringBuffer(" ");
        if (params.parameterMap == null) {
            params.parameterMap = new HashMap();
        }

        try {
            if (params.request != null && params.request.getParameter("isBusinessHour") != null && params.request.getParameter("isBusinessHour").equals("true")) {
                params.parameterMap.put("isBusinessHour", "true");
            }

            if (params.parameterMap.get("isBusinessHour") != null && params.parameterMap.get("isBusinessHour").equals("true")) {
                String businessHourQuery = "";
                if (params.businessRuleID != null) {
                    businessHourQuery = BusinessHoursInReport.getBusinessConditionQuery(ReportUtil.businessHour.get(params.businessRuleID), timeColumn, true);
                } else {
                    // Without a rule ID in params, the request must supply businessRuleID. A null
                    // request throws here and is caught below, which falls through to the
                    // excluded-days step.
                    String businessRuleID = params.request.getParameter("businessRuleID");
                    businessHourQuery = BusinessHoursInReport.getBusinessConditionQuery(ReportUtil.businessHour.get(businessRuleID), timeColumn, true);
                }
                sb.append(businessHourQuery);
                return sb.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            Object excludedDays = null;
            if (params.request != null) {
                excludedDays = params.request.getParameter("excludedDays");
                if (excludedDays != null) {
                    params.parameterMap.put("excludedDays",excludedDays);
                }
            }

            if (params.parameterMap.get("excludedDays") != null) {
                String appendQuery = ExcludeDaysInReport.getExcludeQuery(params.parameterMap.get("excludedDays").toString(), timeColumn, true);
                sb.append(" ");
                sb.append(appendQuery);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!params.time.timeWindow) {
            return sb.toString();
        } else {
            int startHour = params.time.startHour;
            int endHour = params.time.endHour;
            // A window that crosses midnight, for example 22 to 6, becomes 22 to 30.
            // Date.setHours(30) rolls over to 06:00 on the following day.
            if (startHour > endHour) {
                endHour += 24;
            }

            sb.append(" AND (");
            long startTime = params.time.startTime;
            // The Date hour setters work in the JVM default time zone, so window edges are local
            // wall-clock hours on each day.
            Date dt = new Date(startTime);
            dt.setHours(startHour);
            dt.setMinutes(0);
            dt.setSeconds(0);
            sb.append(timeColumn).append(" BETWEEN ").append(dt.getTime());
            // startTime is moved to the first window's start, so the loop steps whole days from
            // there. For example, with the period starting at 09:00 on day 1, window 8 to 17 and
            // period end at noon on day 3, windows are added for days 1, 2 and 3.
            startTime = dt.getTime();
            dt.setHours(endHour);
            sb.append(" AND ").append(dt.getTime());

            // one hour window per day until the end of the report period
            for(startTime += 86400000L; params.time.endTime > startTime; startTime += 86400000L) {
                sb.append(" OR ");
                dt = new Date(startTime);
                // Each later date comes from startTime, which already sits on the start hour with
                // zero minutes and seconds, so only the hours need setting.
                dt.setHours(startHour);
                sb.append(timeColumn).append(" BETWEEN ").append(dt.getTime());
                dt.setHours(endHour);
                sb.append(" AND ").append(dt.getTime());
            }

            sb.append(")");
            return sb.toString();
        }
    }



    @Override
    public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) throws ReportException {
        // Copying is not supported: this always returns false and leaves toWrite untouched.
        return false;
    }

}
