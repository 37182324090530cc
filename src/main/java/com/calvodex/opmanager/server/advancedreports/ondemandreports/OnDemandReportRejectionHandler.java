/*
 * Fails an on-demand report when a ThreadPoolExecutor refuses to run it. The rejected Runnable is
 * cast to OnDemandReportInitiator and the report id is read from advancedReportsData. An error is
 * logged against that report, failed status 3 goes to the UI when the generation type is 1, and
 * the report is removed from the cache. One lazily created instance is shared through getInstance.
 */
package com.calvodex.opmanager.server.advancedreports.ondemandreports;

import com.adventnet.me.opmanager.server.report.ReportsLogger;
import com.adventnet.me.opmanager.server.reports.CustomReportUtil;
import com.adventnet.nms.util.NmsUtil;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public class OnDemandReportRejectionHandler implements RejectedExecutionHandler {

    private ReportsLogger logger = new ReportsLogger(OnDemandReportRejectionHandler.class.getName());
    protected static OnDemandReportRejectionHandler rejectionHandler = null;

    private OnDemandReportRejectionHandler() {
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    protected static OnDemandReportRejectionHandler getInstance() {
        if (rejectionHandler == null) {
            rejectionHandler = new OnDemandReportRejectionHandler();
        }
        return rejectionHandler;
    }

    @Override
    public void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {

        try {
            logger.info("OnDemandReport is Rejected by the ThreadPool :: details :: ");

            // A Runnable of any other type throws ClassCastException here, which the catch below
            // only logs.
            OnDemandReportInitiator reportInitiator = (OnDemandReportInitiator) runnable;

            // Reads the "reportId" entry of advancedReportsData, not the reportID field the
            // initiator parses; when it is absent the rejection is only logged.
            if (reportInitiator.customReportParams.advancedReportsData.get("reportId") != null) {
                OnDemandReportUtil instance = OnDemandReportUtil.getInstance();
                Long reportId = Long.parseLong(reportInitiator.customReportParams.advancedReportsData.get("reportId").toString());
                OnDemandReportsCache reportCache = instance.getReportCache(Long.parseLong(reportId.toString()));
                logger.info("Report Id : " + reportId);
                logger.info("Generation Type : " + reportCache.getGenerationType());
                String message = NmsUtil.GetString("opmanager.advreports.reportGenerationFailedInternalError");
                ReportsLogHandler.getInstance().addLogEntry(reportId, CustomReportUtil.advReportType, message, "ERROR");
                if (reportCache.getGenerationType() == 1) {
                    instance.sendReportStatusToUI(3L, reportId);
                }
                instance.deleteFromCache(reportId);
            } else {
                logger.info("Report Id is null ");
            }
        } catch (Exception e) {
            logger.warning("Exception in rejectedExecution ::: Message :: " + e.getMessage());
            logger.throwing(e);
        }
    }
}
