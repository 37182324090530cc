/*
 * Runnable that handles the timeout of one on-demand report request. It marks the cached report as
 * timed out and partially generated, and logs the probes that have not responded. It then asks
 * OnDemandReportUtil to generate the report from what has arrived. If any exception occurs, it
 * instead deletes the report's cache entry and cleans up the request.
 */
package com.calvodex.opmanager.server.advancedreports.ondemandreports;

import com.adventnet.me.opmanager.server.report.ReportsLogger;
import com.adventnet.me.opmanager.server.reports.CustomReportUtil;
import com.adventnet.nms.util.NmsUtil;

import java.text.MessageFormat;
import java.util.List;

public class OnDemandReportChecker implements Runnable {


    private long requestId;
    private long reportId;
    private ReportsLogger logger = new ReportsLogger(OnDemandReportInitiator.class.getName());
    private ReportsLogHandler logHandler = null;
    private OnDemandReportUtil util =null;

    public OnDemandReportChecker(long requestId, long reportId) {
        this.requestId = requestId;
        this.reportId = reportId;
        this.logHandler = ReportsLogHandler.getInstance();
        this.util = OnDemandReportUtil.getInstance();
    }

    @Override
    public void run() {
        OnDemandReportUtil instance = OnDemandReportUtil.getInstance();
        try{
            OnDemandReportsCache reportCache = instance.getReportCache(this.reportId);
            // With no cache entry the task returns without generating or cleaning anything.
            if(reportCache==null){
                logger.info("OnDemandReportChecker:: reportCache is retuned null for reportId and requestId : " + reportId + " :: " + requestId);
                return;
            }
            // These flags are set before generation so that generateReport sees the report as
            // timed out and partial.
            reportCache.setRequestTimedOut(true);
            reportCache.setPartiallyGenerated(true);
            List<String> probes = reportCache.getProbesToRespond();
            if(!probes.isEmpty()){
                StringBuffer commaSeperatedProbes = new StringBuffer("");
                for(String eachProbe:probes){
                    commaSeperatedProbes.append(eachProbe).append(",");
                }
                // Drops the final comma, so probes P1 and P2 give "P1,P2".
                String probeList=commaSeperatedProbes.replace(commaSeperatedProbes.length()-1,commaSeperatedProbes.length(),"").toString();
                String message = MessageFormat.format(NmsUtil.GetString("opmanager.advreports.probesNotResponded"), probeList);
                // generation type 3: scheduled report
                if(reportCache.getGenerationType()==3)
                    message=(NmsUtil.GetString("webclient.module.pii.scheduledReports")) + " - "+ message;
                logHandler.addLogEntry(reportId, CustomReportUtil.advReportType, message, "ERROR");
            }
            logger.info("Report Timedout and scheduler is starting for reportId and requestId : " + reportId + " , " + requestId);
            // Generates the report even when every probe has responded. The log entry above is
            // written only when some have not.
            instance.generateReport(this.reportId, this.requestId);
        }catch(Exception e){
            logger.warning("Exception in OnDemandReportChecker :: run , Message: "+e.getMessage());
            logger.throwing(e);
            // Any failure in the steps above, including in generation, removes the cache entry and
            // then cleans up the request.
            instance.deleteFromCache(this.reportId);
            instance.cleanUpRequest(this.reportId);
        }
    }
}
