/*
 * Reads the stored log entries of one report from REPORTSLOGGER and returns each as a map with its
 * type, raw and formatted time, message, report id and, when known, report name. Any exception is
 * logged, and the entries collected so far are returned, so the caller gets an empty or partial
 * list instead of an error.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.report.ReportsDataStore;
import com.adventnet.me.opmanager.server.report.ReportsLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReportLogDataSource {

    private ReportsLogger logger;

    public ReportLogDataSource() {
        logger = new ReportsLogger(ReportLogDataSource.class.getName());
    }

    public List generateReport(long reportId) {
        List reportResponse = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(new Table("REPORTSLOGGER"));
            query.addSelectColumn(new Column("REPORTSLOGGER", "*"));
            // Only rows whose REPORTID equals reportId are fetched; the list keeps the order in
            // which the data object's iterator returns them.
            Criteria criteria = new Criteria(new Column("REPORTSLOGGER", "REPORTID"), Long.valueOf(reportId), QueryConstants.EQUAL);
            query.setCriteria(criteria);
            DataObject dataObject = DataAccess.get(query);
            Iterator logRows = dataObject.getRows("REPORTSLOGGER");
            while (logRows.hasNext()) {
                Map eachLogMap = new HashMap();
                Row eachLogEntry = (Row) logRows.next();
                String logtype = eachLogEntry.get("LOGTYPE").toString();
                // A null column makes toString throw here, which ends the loop; rows added before
                // it stay in the result.
                Long loggedTime = Long.parseLong(eachLogEntry.get("LOGGEDTIME").toString());
                String message = eachLogEntry.get("MESSAGE").toString();
                eachLogMap.put("logType", logtype);
                eachLogMap.put("logTime", loggedTime);
                // readableTime is the same instant as logTime, formatted by ReportUtil.
                eachLogMap.put("readableTime", ReportUtil.getInstance().formatDefaultTime(loggedTime.longValue()));
                eachLogMap.put("message", message);
                eachLogMap.put("reportId", reportId);
                // The name is looked up again for each row, and the key is left out when the store
                // has no name for the id.
                String reportName = ReportsDataStore.getInstance().getReportNameFromId(reportId);
                if (reportName != null) {
                    eachLogMap.put("reportName", reportName);
                }
                reportResponse.add(eachLogMap);
            }
        } catch (Exception e) {
            logger.warning("Exception in generateReport for ReportLogDataSource, Message : " + e.getMessage());
            logger.throwing(e);
        }
        return reportResponse;
    }
}
