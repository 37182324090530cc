/*
 * Moves availability-type monitors in stored advanced-report settings from table id "1000" to
 * table id "1001". doMigrate collects the IDs of ReportDefinition rows whose TYPE equals
 * CustomReportUtil.advReportType. It then loads their AddnlReportParams rows keyed
 * "selectedColumns" or "headerSequence" and rewrites the JSON held in VALUECOLUMN.
 * getProperColName decides which entries move, by mapping known name variants to one canonical
 * name and returning null for the rest. Changed rows are collected in one DataObject and written
 * back by a single DataAccess.update, and any exception is logged and not rethrown.
 */
package com.calvodex.opmanager.server.advancedreports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.reports.CustomReportUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdvReportsAvailMonitorsMigration {


    public void doMigrate() {

        try{

            List<String> reportIDs = new ArrayList<>();

            // Loads every report definition of the advanced type; only their IDs are used.
            DataObject obj = DataAccess.get("ReportDefinition", new Criteria(new Column("ReportDefinition", "TYPE"), CustomReportUtil.advReportType, QueryConstants.EQUAL));

            if(!obj.isEmpty()) {

                Iterator<Row> it = obj.getRows("ReportDefinition");

                while (it.hasNext()) {
                    Row report = it.next();
                    reportIDs.add(report.get("ID").toString());
                }
            }

            //If No Adv Report has been created. Then this block will not be executed
            if(!reportIDs.isEmpty()) {
                // The guard above keeps this IN list from being empty.
                Criteria criteria = new Criteria(new Column("AddnlReportParams", "ID"), reportIDs.toArray(), QueryConstants.IN);

                Criteria crit1 = new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "selectedColumns" , QueryConstants.EQUAL);
                Criteria crit2 = new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "headerSequence", QueryConstants.EQUAL);

                // Selects rows with ID in the list AND (KEYCOLUMN "selectedColumns" OR
                // "headerSequence"), so the else branch below only ever sees "selectedColumns".
                Criteria finalCrit = criteria.and(crit1.or(crit2));

                DataObject addnlReportParams = DataAccess.get("AddnlReportParams", finalCrit);
                if (!addnlReportParams.isEmpty()) {
                    Iterator<Row> iteratorRows = addnlReportParams.getRows("AddnlReportParams");
                    while (iteratorRows.hasNext()) {
                        // Created per row so monitors from one report never leak into the next.
                        List availabilityMonitorsToBeAdded = new ArrayList();
                        List perfMonitorsToBeAdded = new ArrayList();

                        Row addlReportRow = iteratorRows.next();
                        String keycolumn = addlReportRow.get("KEYCOLUMN").toString();

                        if (keycolumn.equals("headerSequence")) {

                            String headerSequence = addlReportRow.get("VALUECOLUMN").toString();
                            JSONArray headerArray = new JSONArray(headerSequence);
                            List headerList = APIUtil.getInstance().JSONArrayToList(headerArray);

                            for (int i = 0; i < headerList.size(); i++) {
                                Map header = (Map) headerList.get(i);

                                // Only headers from table "1000" are considered; headers of other
                                // tables, and those with no tableId, stay unchanged.
                                if (header.containsKey("tableId") && header.get("tableId").toString().equals("1000")) {

                                    String value = header.get("value").toString();

                                    // For example, value "Response Time" gives "ResponseTime" and
                                    // becomes the header
                                    // {"tableId":"1001","value":"ResponseTime","parentId":"Availability
                                    // Monitors"}.
                                    String properColName = getProperColName(value);
                                    Map headerTableMap = new HashMap();

                                    if (properColName != null) {
                                        // Removing and inserting at the same index replaces the
                                        // header in place, so column order and the loop index stay
                                        // valid.
                                        headerList.remove(i);
                                        headerTableMap.put("tableId", "1001");
                                        headerTableMap.put("value", properColName);
                                        headerTableMap.put("parentId", "Availability Monitors");
                                        headerList.add(i, headerTableMap);
                                    }
                                } else
                                    continue;
                            }
                            // The headerSequence row is rewritten and marked updated even when no
                            // header changed.
                            JSONArray headerSeqToDump = APIUtil.getInstance().listToJSONArray(headerList);
                            addlReportRow.set("VALUECOLUMN", headerSeqToDump);
                            addnlReportParams.updateRow(addlReportRow);

                        } else {
                            String selectedColumns = addlReportRow.get("VALUECOLUMN").toString();

                            JSONObject selectedColsJson = new JSONObject(selectedColumns);
                            Map selectedColumnsMap = APIUtil.getInstance().JSONObjectToMap(selectedColsJson);

                            // For example, {"1000":["CPU Utilization","Response Time"]} becomes
                            // {"1000":["CPU Utilization"],"1001":["ResponseTime"]}.
                            if (selectedColumnsMap.containsKey("1000")) {
                                List monitors = (List) selectedColumnsMap.get("1000");

                                for (Object monitorName : monitors) {
                                    String properColName = getProperColName(monitorName.toString());
                                    if (properColName != null) {
                                        availabilityMonitorsToBeAdded.add(properColName);
                                    } else {
                                        perfMonitorsToBeAdded.add(monitorName.toString());
                                    }
                                }

                                // The row is only marked updated when at least one monitor moved,
                                // and the put replaces any existing "1001" entry.
                                if (!availabilityMonitorsToBeAdded.isEmpty()) {
                                    selectedColumnsMap.put("1001", availabilityMonitorsToBeAdded);
                                    // When every monitor moved, the "1000" key is dropped rather
                                    // than left as an empty list.
                                    if (perfMonitorsToBeAdded.isEmpty()) {
                                        selectedColumnsMap.remove("1000");
                                    } else {
                                        selectedColumnsMap.put("1000", perfMonitorsToBeAdded);
                                    }

                                    String valueColumn = APIUtil.getInstance().mapToJSON(selectedColumnsMap);

                                    addlReportRow.set("VALUECOLUMN", valueColumn);
                                    addnlReportParams.updateRow(addlReportRow);

                                }
                            }
                            else {
                                continue;
                            }
                        }
                    }
                }
                // Writes back all rows marked by updateRow in one call; it still runs when no
                // parameter rows matched.
                DataAccess.update(addnlReportParams);
            }
        } catch(Exception ex) {
            // The exception is swallowed after logging, so a failed migration leaves the stored
            // rows as they were.
            OpManagerLogger.printErr(1, "Exception occured while migrating Advanced Reports Availability Monitors", ex);
            ex.printStackTrace();
        }
    }

    /**
     * Returns the canonical availability-monitor name, or null for any other name, which callers
     * treat as a performance monitor to keep under "1000". "Response Time" and "ResponseTime" both
     * give "ResponseTime", and "Availability" and "DevicesAvailability" both give "Availability".
     */
    private String getProperColName(String value) {
        switch(value) {
            case "Packet_Loss":
                return "Packet_Loss";
            case "Response Time":
            case "ResponseTime":
                return "ResponseTime";
            case "Availability":
            case "DevicesAvailability":
                return "Availability";
            default:
                return null;
        }
    }
}
