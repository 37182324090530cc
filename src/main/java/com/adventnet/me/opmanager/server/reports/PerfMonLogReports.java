/*
 * Reports failures of performance monitor data collection, meaning events of type DataCollection
 * Down inside the report's time block. Each event is joined to its device, its polled data and,
 * where one exists, its graph details. getCountSQLQuery builds the count query for the current
 * database, and getQuery builds the row query for one page window, then passes both, with the
 * window bounds, to ReportUtil.getDynamicEventTableQuery. getCountQuery repeats the count over
 * each event table and combines the results with UNION ALL. generateReport returns the header map
 * and an empty row list only when the request has no scope; otherwise it returns an empty
 * response.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.me.opmanager.server.dynamictables.EventTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataObject;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class PerfMonLogReports implements ReportDataSource {

    /**
     * Column titles in display order, with widths that sum to 90%.
     */
    Map headers = null;

    List intfPDs = null;

    public PerfMonLogReports() {
        this.headers = new LinkedHashMap();
        this.headers.put(NmsUtil.GetString("Device/Interface"), "20%");
        this.headers.put(NmsUtil.GetString("Monitor"), "15%");
        this.headers.put(NmsUtil.GetString("Instance"), "15%");
        this.headers.put(NmsUtil.GetString("Message"), "25%");
        this.headers.put(NmsUtil.GetString("Collection Time"), "15%");

        this.intfPDs = new ArrayList();
        this.intfPDs.add("IntfTemplate_PortTraffic");
        this.intfPDs.add("IntfTemplate_PortHcTraffic");
        this.intfPDs.add("IntfTemplate_InterfaceTraffic");
        this.intfPDs.add("IntfTemplate_InterfaceHcTraffic");

    }

    public ReportResponse generateReport(ReportParams params) {
        ReportResponse toRet = new ReportResponse();
        // customerId is turned into a string only to test whether it is absent.
        String customerId = params.customerId != null ? params.customerId.toString() : null;

        // No scope here means no business view, no customer, no user and a logical group id of 0;
        // only then is the eventList page with headers set up.
        if (params.bview == null && customerId == null && params.userName == null && params.logicalGroupId == 0) {
            List repData = new ArrayList();
            toRet.reportData = repData;
            toRet.pageDef = "eventList";
            toRet.headers = headers;

            if (repData != null && !repData.isEmpty()) {
                Map addnlMap = new HashMap();
                addnlMap.put("RECORDS", repData.get(0));
                repData.remove(0);
                toRet.additionalRespData = addnlMap;
            }

        }

        // A scoped request gets back a response with no data, headers or page definition.
        return toRet;
    }

    public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) {
        return true;
    }

    private String getQuery(ReportParams params) throws DataNotFoundException {
        String dbType = PureServerUtils.getDatabaseName();
        System.out.println("params map:"+params.parameterMap);
        String viewLength = (String) params.parameterMap.get("viewLength");
        System.out.println("view lennnnnnnn:"+viewLength);
        String startIndex = (String)params.parameterMap.get("FROM_INDEX");
        String endIndex = (String) params.parameterMap.get("TO_INDEX");
        System.out.println("start indexxxxxxxxxxx:"+startIndex);
        StringBuilder queryBuf = new StringBuilder();

        queryBuf.append("select ");
        String range = "";
        // Without FROM_INDEX or viewLength, the window starts at 1 and spans 50; both values are
        // parsed as ints, so a non-numeric value throws NumberFormatException.
        if (startIndex == null) {
            startIndex = "1";
        }
        if (viewLength == null) {
            viewLength = "50";
        }
        int stInd = Integer.parseInt(startIndex);
        // On MSSQL the literal text limitPrefix follows select, and range holds a Top clause for
        // endIndex rows, or for viewLength when endIndex is absent.
        if (dbType.equals("MSSQL")) {
            if (endIndex != null) {
                range = " Top "+endIndex;
            } else {
                range = " Top "+viewLength;
            }
            queryBuf.append("limitPrefix");
        }

        queryBuf.append(
                " ManagedObject.DISPLAYNAME as MODISPLAYNAME,ManagedObject.NAME as MONAME,"
                        + "TTIME,TEXT,GRAPHDETAILS.DISPLAYNAME,POLICYNAME,PolledData.NAME from "
                        + "ManagedObject ");
        // PolledData.ID is cast to CHAR so that it can be compared with EventTable.ENTITY; events
        // link to polled data through the text form of the id.
        queryBuf.append(
                "INNER JOIN EventTable ON  EventTable.SOURCE=ManagedObject.NAME "
                        + "INNER JOIN PolledData ON cast(PolledData.ID as CHAR)=EventTable.ENTITY ");

        // Left joins keep events whose polled data has no graph mapping; for those, the graph
        // display name comes back null.
        queryBuf.append(
                " LEFT JOIN GRAPHTOPOLLMAP ON PolledData.ID=GRAPHTOPOLLMAP.POLLID LEFT JOIN"
                        + " GRAPHDETAILS ON GRAPHTOPOLLMAP.GRAPHID=GRAPHDETAILS.GRAPHID "
                        + "where EventType = 'DataCollection Down' ");

        queryBuf.append(" AND "+ReportUtil.getTimeBlock(params));

        // Example: with FROM_INDEX 51 and TO_INDEX 100, stInd is 51 and endIdx is 100; with
        // neither given and no viewLength, they are 1 and 50.
        int endIdx = 0;
        if(endIndex!=null)
            endIdx = Integer.parseInt(endIndex);
        else
            endIdx = Integer.parseInt(viewLength);

        String finalCntQry = getCountSQLQuery(params);
        return ReportUtil.getDynamicEventTableQuery(finalCntQry, EventTableHandler.TABLE_COUNT_FOR_REPORY_QRY, stInd, endIdx, params, queryBuf.toString(), null, null);

    }

    private long getTotalCount(ReportParams params) {
        long cnt = 0;
        ResultSet rs = null;
        if (rs != null) {
            try {
                rs.close();
            } catch (Exception e) {}
        }
        return cnt;
    }

    private String getCountQuery(ReportParams params) throws DataNotFoundException{
        String evtCntQuery = getCountSQLQuery(params);

        //Event Query
        List eventTables = ReportUtil.getEventTableList(EventTableHandler.TABLE_COUNT_FOR_REPORY_QRY, params);
        StringBuffer eventQry = new StringBuffer();
        try {
            if (eventTables != null && eventTables.size() > 0) {
                // Each event table name replaces every occurrence of EventTable in the count
                // query, including inside column references such as EventTable.SOURCE. For tables
                // [E1, E2], the result is (count over E1) UNION ALL (count over E2).
                String subQry = Pattern.compile("EventTable").matcher(evtCntQuery).replaceAll((String) eventTables.get(0));
                eventQry.append(" (" + subQry + ") ");
                eventTables.remove(0);
                for (int i = 0; i < eventTables.size(); i++) {
                    subQry =
                            Pattern.compile("EventTable").matcher(evtCntQuery).replaceAll((String) eventTables.get(i));
                    eventQry.append(" UNION ALL (" + subQry + ") ");
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        // Summing the count column of each branch gives the total across all event tables.
        String finalQry = "select SUM(count) from (" + eventQry.toString() + ") as events";
        System.out.println(" queryBuf.toString() in PerfMonLogReports " + finalQry);
        return finalQry;
    }

    private String getCountSQLQuery(ReportParams params) {

        StringBuffer queryBuf = new StringBuffer();
        String dbType = PureServerUtils.getDatabaseName();
        // Only MYSQL, MSSQL and POSTGRESQL produce a select clause, and only POSTGRESQL casts
        // PolledData.ID to CHAR for the ENTITY comparison; for any other database name, only the
        // where clause is appended.
        if (dbType.equals("MYSQL")) {
            queryBuf.append(
                    "select count(*) as count from ManagedObject INNER JOIN EventTable ON  EventTable.SOURCE=ManagedObject.NAME INNER JOIN PolledData ON PolledData.ID=EventTable.ENTITY LEFT JOIN GRAPHTOPOLLMAP ON PolledData.ID=GRAPHTOPOLLMAP.POLLID LEFT JOIN GRAPHDETAILS ON GRAPHTOPOLLMAP.GRAPHID=GRAPHDETAILS.GRAPHID ");
        } else if (dbType.equals("MSSQL")) {
            queryBuf.append(
                    "select count(*) as count from ManagedObject INNER JOIN EventTable ON  EventTable.SOURCE=ManagedObject.NAME INNER JOIN PolledData ON PolledData.ID=EventTable.ENTITY LEFT JOIN GRAPHTOPOLLMAP ON PolledData.ID=GRAPHTOPOLLMAP.POLLID LEFT JOIN GRAPHDETAILS ON GRAPHTOPOLLMAP.GRAPHID=GRAPHDETAILS.GRAPHID ");
        } else if (dbType.equals("POSTGRESQL")) {
            queryBuf.append(
                    "select count(*) as count from ManagedObject INNER JOIN EventTable ON  EventTable.SOURCE=ManagedObject.NAME INNER JOIN PolledData ON cast(PolledData.ID as CHAR)=EventTable.ENTITY LEFT JOIN GRAPHTOPOLLMAP ON PolledData.ID=GRAPHTOPOLLMAP.POLLID LEFT JOIN GRAPHDETAILS ON GRAPHTOPOLLMAP.GRAPHID=GRAPHDETAILS.GRAPHID ");
        }
        StringBuffer criteriaBuf = new StringBuffer();
        if (criteriaBuf.length() > 0) {
            queryBuf.append(" INNER JOIN OpManagerObject ON PolledData.AGENT=OpManagerObject.NAME").append(criteriaBuf);
        }
        queryBuf.append(" where EventType = 'DataCollection Down' AND " + ReportUtil.getTimeBlock(params));
        return queryBuf.toString();
    }

}
