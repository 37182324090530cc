/*
 * Exports one saved custom report as XLSX or PDF for the task held in rllo. It loads the report
 * definition and prepares the output, either a sheet in a new workbook or an opened temporary PDF.
 * It then passes itself to AdvancedReportsUtil.generateReport, which writes tables back through
 * the inherited writer methods. Afterwards it saves or merges the output, notifies the session
 * through downloadReport and records an audit entry, logging any error instead of rethrowing it.
 */
package com.calvodex.opmanager.server.advancedreports;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.reports.CustomReportParams;
import com.adventnet.me.opmanager.server.reports.CustomReportUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.lazyloading.ReportLazyLoadingTask;
import com.calvodex.opmanager.server.lazyloading.SXSSFStream;

import java.awt.AWTError;
import java.io.File;
import java.text.MessageFormat;
import java.util.Map;

public class AdvancedReportExporter extends AdvancedReportExportHelper
{
    
    public AdvancedReportExporter(ReportLazyLoadingTask rllo) throws Exception {
        super(rllo);
    }

    
    @Override
    public void exportAdvancedReport()
    {
        CustomReportParams cusParams = new CustomReportParams();
        DataObject obj = null;
        String reportName = "";
        String reportDescription = null;
        try
        {
            // The ID and NAME columns are read with toString and so must be non-null; DESCRIPTION
            // is optional.
            obj = CustomReportUtil.getInstance().getCustomReportDetails(Long.valueOf(rllo.getReportId()));   
            Row reportDefinition = obj.getRow("ReportDefinition");
            String repID = reportDefinition.get("ID").toString();
            reportName =  reportDefinition.get("NAME").toString();
	    if(reportDefinition.get("DESCRIPTION")!=null)
            {
            	reportDescription =  reportDefinition.get("DESCRIPTION").toString();
            }
            CustomReportUtil.getInstance().getcustomReportParams(cusParams,obj);
            // Binds the task's API context to this worker thread before the user name is looked
            // up.
            APIThreadLocal.set(rllo.getApiThreadLocal());
            String userName = APIUtil.getInstance().getUserName();
            // Makes a file-name-safe name: "CPU / Mem" first becomes "CPU_/_Mem" and then
            // "CPU__Mem". This local shadows the repName field and is also the name used in the
            // audit message.
            String repName = reportName.replaceAll(" ", "_");
            repName = repName.replaceAll("/", "");
            String fileName=null;
            if("XLS".equals(viewAs))
            {
                File file = new File(exportReportDirectory+File.separator+"xlsx"+File.separator);
                if(!file.exists())
                {
                    file.mkdirs();
                }
                fileName=exportReportDirectory+File.separator+"xlsx"+File.separator+repName+"_"+APIUtil.getInstance().getDateString()+".xlsx";
                // Replaces any stream the constructor built, so XLS export always writes a fresh
                // workbook to fileName.
                sxssf= new SXSSFStream(fileName);
                currSheetName = "Advanced Report";
		// The description label is always written, left empty when the report has no description.
		reportDescription = "Report Description : "+(reportDescription==null?"":reportDescription);
                sxssf.createSheet(currSheetName, NmsUtil.GetString("webclient.common.advancedReport"), "Report Name : "+reportName,reportDescription);
                
                new AdvancedReportsUtil().generateReport(cusParams,userName,this);
                sxssf.generateXLSX(sxssf.getSxssfWB(),new File(fileName));
            }   
            else if("PDF".equals(viewAs))
            {
                File file = new File(exportReportDirectory+File.separator+"pdf"+File.separator);
                if(!file.exists())
                {
                    file.mkdirs();
                }
                fileName=exportReportDirectory+File.separator+"pdf"+File.separator+repName+"_"+APIUtil.getInstance().getDateString()+".pdf";
                // Opens the first temporary PDF with reportName as the page title. Because
                // pdfToMerge is still empty, writeRow puts the first table into this file.
                tempFileName = exportReportDirectory+"temp"+File.separator+System.currentTimeMillis()+".pdf";
                initPDF(tempFileName,reportName,reportDescription);
                new AdvancedReportsUtil().generateReport(cusParams,userName,this);
                // Merges the queued temporary files into the final PDF, which also deletes them.
                mergePDF(fileName);
            }
            // The regex strips the last extension, for example "CPU__Mem_date.pdf" becomes
            // "CPU__Mem_date", and the lower-cased view mode is sent as the type.
            super.downloadReport(new File(fileName).getName().replaceFirst("[.][^.]+$", ""),viewAs.toLowerCase());
            // Any mode other than PDF is audited as an XLS export.
            if(viewAs.equalsIgnoreCase("pdf"))
            {
                Map auditOperations = OpManagerServerUtil.auditOperations;
                AuditUtil.getInstance().doAudit((Long)auditOperations.get("opm.audit.advreports.exportPDF"), MessageFormat.format(NmsUtil.GetString("opm.audit.advreports.exportPDF"), repName, repID), 3, null, null,rllo.getApiThreadLocal());
            }
            else
            {
                Map auditOperations = OpManagerServerUtil.auditOperations;
                AuditUtil.getInstance().doAudit((Long)auditOperations.get("opm.audit.advreports.exportXLS"), MessageFormat.format(NmsUtil.GetString("opm.audit.advreports.exportXLS"), repName, repID), 3, null, null,rllo.getApiThreadLocal());
            }
        }
        catch(AWTError er)
        {
            OpManagerLogger.printErr(1, "Exception occured while Exporting Advanced Reports ", er);
        }
        catch(Exception ex)
        {
            OpManagerLogger.printErr(1, "Exception occured while Exporting Advanced Reports ", ex);
        }
    }
    
}
