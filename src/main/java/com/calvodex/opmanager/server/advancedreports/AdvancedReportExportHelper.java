/*
 * Writes advanced report tables out either to an XLSX workbook through an SXSSFStream or to PDF,
 * and pushes download or error notices to the browser session that asked for the export. In PDF
 * mode each writeRow call renders one table into its own temporary file under the export temp
 * folder and queues the path in pdfToMerge; mergePDF later joins the queued files into the final
 * document and deletes them. In XLS mode rows go to the sheet named by currSheetName, so a caller
 * must create that sheet and set the name before writeRow, setHeader or the no-data and disclaimer
 * helpers. The viewAs mode read at construction decides which writer helpers the constructors
 * prepare. pdfPageNumber carries the page count from one temporary PDF into the next, so numbering
 * continues across the merged result.
 */
package com.calvodex.opmanager.server.advancedreports;

import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.PDFUtil;
import com.adventnet.me.opmanager.server.util.PdfEventHelper;
import com.adventnet.me.opmanager.server.util.XLUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.calvodex.opmanager.server.advancedreports.ondemandreports.OnDemandReportGenerator;
import com.calvodex.opmanager.server.lazyloading.ReportLazyLoadingTask;
import com.calvodex.opmanager.server.lazyloading.SXSSFStream;
import com.calvodex.server.pns.PNSProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;

public class AdvancedReportExportHelper
{
    /**
     * Task that supplies the view mode, the optional merge workbook and the export session id; the
     * on-demand constructor does not set it.
     */
    public ReportLazyLoadingTask rllo =null;
    /**
     * One of the folders that mergePDF accepts as a destination for the merged PDF.
     */
    protected String scheduleReportDirectory=NmsUtil.AIM_ROOT+"OPMReports"+File.separator;
    /**
     * Root for export output; its temp subfolder holds the per-table PDFs, and initPDF opens only
     * files whose canonical path lies under this folder.
     */
    public static String exportReportDirectory=NmsUtil.AIM_ROOT+"AdvancedReport"+File.separator+"Export"+File.separator;
    public static String onDemandReportParentDirectory = NmsUtil.AIM_ROOT + "AdvancedReport" + File.separator + "OnDemand" + File.separator;
    public SXSSFStream sxssf=null;
    public ReportUtil rep = ReportUtil.getInstance();
    public PdfWriter pdfwriter = null;
    public PDFUtil pdfUtil =null;
    public List<String> pdfToMerge = null;
    public Document pdfDoc=null;
    /**
     * createPdf leaves out any table wider than this and deletes the temporary file already opened
     * for it.
     */
    public static final int MAX_NUMBER_OF_COLUMNS=8;
    /**
     * Path of the PDF currently open in pdfDoc; writeRow and createPdf set it to null when a table
     * is dropped or fails, so the file is not queued for merging.
     */
    public String tempFileName = null;
    public String currSheetName = null;
    public String repName = "Advanced Report";
    /**
     * One past the last page written. initPDF passes pdfPageNumber-1 to setPageCount, so if a
     * table ends on page 3 this becomes 4 and the next file starts its count from 3.
     */
    protected int pdfPageNumber=1;
    public String viewAs;
    public boolean isOnDemandRequest = false;
    public long onDemandRequestId = -1;
    public Exception exceptionInReportGeneration =null;
    
    /**
     * When the task asks for an XLS merge, the disclaimer is written into the task's shared
     * workbook first, and that workbook is then wrapped so rows are appended to it. Any mode other
     * than XLS gets a PDFUtil and an empty merge list.
     */
    public AdvancedReportExportHelper(ReportLazyLoadingTask rllo) throws Exception
    {
        viewAs = rllo.getViewAs();        
        // Creates the temp folder up front, because initPDF creates the per-table files inside it.
        File file = new File(exportReportDirectory+"temp"+File.separator);
        if(!file.exists())
        {
            file.mkdirs();
        }
        
        this.rllo = rllo;
        if("XLS".equals(viewAs))
        {
            // Plain XLS without merge leaves sxssf null here; a subclass must create the stream
            // before any rows are written.
            if(rllo.isXLSMerge())
            {
                new XLUtil().addDisclaimerForXls((XSSFWorkbook)rllo.getWbForXlsMerge());
                sxssf= new SXSSFStream("",(XSSFWorkbook)rllo.getWbForXlsMerge());
            }
        }
        else
        {
            pdfUtil = new PDFUtil();
            pdfToMerge=new ArrayList<>();
        }
   }
    
    public AdvancedReportExportHelper(OnDemandReportGenerator reportGenerator) throws Exception
    {
        File file = new File(exportReportDirectory+"temp"+File.separator);
        if(!file.exists())
        {
            file.mkdirs();
        }
        // Only PDF mode prepares helpers here; in any other mode this constructor sets neither the
        // PDF helpers nor sxssf.
        viewAs = reportGenerator.getViewAs();
        isOnDemandRequest = true;
        onDemandRequestId = reportGenerator.getRequestId();
        if(viewAs.equals("PDF"))
        {
            pdfUtil = new PDFUtil();
            pdfToMerge=new ArrayList<>();
        }
    }
    
    /**
     * Both hooks are empty here; AdvancedReportExporter overrides exportAdvancedReport to run a
     * full export.
     */
    public void scheduleAdvancedReport()
    {

    }
    public void exportAdvancedReport()
    {

    } 
    
    /**
     * The map is one whole table, not one row: it holds headers, totalColumns, result and optional
     * grouping and disclaimer keys. In PDF mode each call produces a separate temporary file.
     * After createPdf, the path is appended to pdfToMerge unless the table was dropped or threw an
     * exception.
     */
    public void writeRow(Map map)
    {
        ReportLazyLoadingTask rllo = this.rllo;
        if("PDF".equalsIgnoreCase(viewAs))
        {
                try
                {
                    // A new file is opened when earlier tables are already queued or no file is
                    // open. With an empty queue and a file already opened by the caller, the first
                    // table goes into that file instead.
                    if((!pdfToMerge.isEmpty()||tempFileName==null))
                    {
                        // Named by the current millisecond timestamp; the title argument is null,
                        // so initPDF keeps the repName set by an earlier call.
                        tempFileName = new File(exportReportDirectory+"temp"+File.separator+System.currentTimeMillis()+".pdf").getAbsolutePath();
                        initPDF(tempFileName,null,null);
                    }
                    createPdf(map);
                }
                catch (Exception ex)
                {
                    OpManagerLogger.printErr(1, "Exception occured while generating PDF for Advanced Reports ", ex);
                    // Clearing the path keeps the failed file out of the merge list.
                    tempFileName = null;
                }
                if(tempFileName!=null)
                {
                    pdfToMerge.add(tempFileName);
                }
        }                
        else
        {
            // Any mode other than PDF writes to the XLSX stream under the current sheet name.
            sxssf.writeData(map,currSheetName);
        }     
    }
    
    /**
     * These two helpers act only in XLS mode and only on the sheet named by currSheetName.
     */
    public void addNoDataInXls()
    {
        ReportLazyLoadingTask rllo = this.rllo;
        if("XLS".equalsIgnoreCase(viewAs))
        {
            sxssf.addNoData(sxssf.getSxssfWB(), sxssf.getSheet(currSheetName));
        }
    }
    
    public void addDisclaimerInXls()
    {
        ReportLazyLoadingTask rllo = this.rllo;
        if("XLS".equalsIgnoreCase(viewAs))
        {
            sxssf.addDisclaimerForXls(sxssf.getSxssfWB(), sxssf.getSheet(currSheetName));
        }
    }
    
    /**
     * Renders one table map into the open pdfDoc and then closes the document, so each temporary
     * file holds exactly one table. Header cells come first, as one or two header rows, followed
     * by the data cells. Each exception is logged and rethrown, so writeRow drops the file from
     * the merge.
     */
    private void createPdf(Map reportMapData) throws Exception
    {
        try
        {
			
            List header = new ArrayList();
            Boolean groupByExists = false;
            List reportData = new ArrayList();
            if(reportMapData.containsKey("headers"))
            {
                header = (List) reportMapData.get("headers");
            }

            // totalColumns must be present and numeric, or the parse fails and the table is lost.
            // The width check uses this value, but the table itself is built from the headers
            // list.
            int numberOfCols = Integer.parseInt(reportMapData.get("totalColumns").toString());
            
            // A table that is too wide is only logged. The document is closed, the file is deleted
            // and tempFileName is cleared, so writeRow queues nothing for this table.
            if(numberOfCols > MAX_NUMBER_OF_COLUMNS)
            {
                File file = new File(tempFileName);
                if(file.exists())
                {
                	tempFileName = null;
                	try 
                	{
                		this.pdfDoc.close();
                	} 
                	catch (Exception ex) {
                		OpManagerLogger.printErr(1, "AdvancedReport :: Exception while closing the file. File: "+file.getPath(), ex);
                	}
                	finally
                	{
                		FileUtils.forceDelete(file);
                	}
                }
                OpManagerLogger.printLog(1, "Cannot generate pdf for Advanced Reports, if number of columns are more than 8");
                return;
            }
            
            if(reportMapData.containsKey("result"))
            {
                reportData = (List) reportMapData.get("result");
            }
            String groupByCount = "";
            // An absent groupByCount or "0" means no grouping; any other value turns on rowspan
            // handling for the first two columns.
            if(reportMapData.containsKey("groupByCount") && !reportMapData.get("groupByCount").toString().equals("0"))
            {
                groupByCount = reportMapData.get("groupByCount").toString();
                groupByExists = true;
            }
            int numberOfRows = reportData.size();
            
            PdfPTable dataTable = new PdfPTable(header.size());
            dataTable.setSpacingBefore(10);
            dataTable.setWidthPercentage(90);
            dataTable.getDefaultCell().setPadding(3);
            dataTable.getDefaultCell().setBorderWidth(1);
            dataTable.getDefaultCell().setHorizontalAlignment(0);
            dataTable.getDefaultCell().setVerticalAlignment(1);
            dataTable.getDefaultCell().setMinimumHeight(15);
            List<PdfPCell> childCells = new ArrayList<>();
            List<PdfPCell> parentCells = new ArrayList<>();
            boolean isColSpanNeeded = false;
            String monitorName= "";
//add headers(with colspan and colname) here 
            for(int i = 0; i < header.size(); i++)
            {
                String key = header.get(i).toString();
                // A header of the form "group$-$column" adds a parent cell the first time its
                // group name appears, and always adds a child cell holding the column part. For
                // example, ["Name","CPU$-$Min","CPU$-$Max","CPU$-$Avg"] gives the parent row "",
                // CPU (spanning 3) and the child row Name, Min, Max, Avg.
                if(key.contains("$-$"))
                {
                    String[] perfMonitorName = key.split("\\$\\-\\$");
                    if(!monitorName.equals(perfMonitorName[0]))
                    {
                        PdfPCell perfMonitorCell;
                        monitorName = perfMonitorName[0];
                        perfMonitorCell = pdfUtil.generateCellForAdvancedReport(new Phrase(NmsUtil.GetString(perfMonitorName[0]),pdfUtil.newCellHeaderFont),true);
                        // A group equal to the translated downtime-history label plus a trailing
                        // space spans 2 columns, and any other group spans 3. Each group therefore
                        // has to supply exactly that many headers for the parent row to line up
                        // with the child row.
                        if(monitorName.equals(NmsUtil.GetString("opm.advreports.downTimeHistory") +" "))
                        {
                             perfMonitorCell.setColspan(2);
                        }
                        else 
                        {
                             perfMonitorCell.setColspan(3);
                        }
                        perfMonitorCell.setHorizontalAlignment(1);
                        perfMonitorCell.setVerticalAlignment(1);
                        parentCells.add(perfMonitorCell);
                        isColSpanNeeded = true;
                    }
                    PdfPCell cell = pdfUtil.generateCellForAdvancedReport(new Phrase(perfMonitorName[1],pdfUtil.newCellHeaderFont),true);
                    childCells.add(cell);
                }
                else
                {
                    // A plain header still adds an empty parent cell, so the parent row keeps one
                    // slot per ungrouped column.
                    PdfPCell parentCell = pdfUtil.generateCellForAdvancedReport(new Phrase("",pdfUtil.newCellHeaderFont),true);
                    parentCells.add(parentCell);
                    PdfPCell childCell = pdfUtil.generateCellForAdvancedReport(new Phrase(NmsUtil.GetString(key),pdfUtil.newCellHeaderFont),true);
                    childCells.add(childCell);
                }
                
            }
            
            List<PdfPCell> allHeaderCells = new ArrayList<>();
            // With iText, setHeaderRows repeats these rows at the top of each new page. Two rows
            // are used only when at least one grouped header was seen.
            if(isColSpanNeeded)
            {
                allHeaderCells.addAll(parentCells);
                allHeaderCells.addAll(childCells);
                dataTable.setHeaderRows(2);
            }
            else
            {
                allHeaderCells.addAll(childCells);
                dataTable.setHeaderRows(1);
            }
            
            for(PdfPCell headerCell : allHeaderCells)
            {
                dataTable.addCell(headerCell);
            }
            
            //for row data
            dataTable.getDefaultCell().setBorderWidth(0.5f);
            
            // An empty result becomes a single "no data" cell spanning all columns.
            if(numberOfRows == 0)
            {
                //add no data row 
                PdfPCell cell = pdfUtil.generateCellForAdvancedReport(new Phrase(NmsUtil.GetString("webclient.reports.view.nodata"),pdfUtil.newCellValueFont),false);
                cell.setColspan(header.size());
                dataTable.addCell(cell);
            }
            
            // Each value holds the row index where the current spanning group cell ends
            // (j+rowspan); 1 is the initial value and means no active span.
            int rowspanForGrpCol1=1;
            int rowspanForGrpCol2=1;
            for(int j=0;j<numberOfRows;j++)
            {
                int columnIndex = 0;
                Map reportColsData = (Map) reportData.get(j);
                for(Object key : header)
                {
                    // A value missing from the row is printed as "-".
                    String columnValue = "-";
                    if(reportColsData.containsKey(key))
                    {
                        columnValue = reportColsData.get(key).toString();
                    }   
                    PdfPCell cell = pdfUtil.generateCellForAdvancedReport(new Phrase(columnValue,pdfUtil.newCellValueFont),false);
                    //Logic for first and second group by cols
                    if(groupByExists && columnIndex < 2)
                    {
                        if(reportColsData.containsKey("groupingData"))
                        {
                            Map groupingData = (Map)reportColsData.get("groupingData");
                            if(groupingData.containsKey(key))
                            {
                                int rowspan = Integer.parseInt(((Map)groupingData.get(key)).get("rowspan").toString());
                                cell.setRowspan(rowspan);
                                dataTable.addCell(cell);
                                // For handling grouping column properly in PDF
                                if(columnIndex == 0)
                                {
                                    rowspanForGrpCol1 = (j+rowspan);
                                }
                                else
                                {
                                    rowspanForGrpCol2 = (j+rowspan);
                                }
                            }
                            else
                            {
                                // A row that has groupingData without an entry for this column
                                // adds the cell only under single-level grouping; with two levels
                                // the cell is left out.
                                if(groupByCount.equals("1"))
                                {
                                    dataTable.addCell(cell);
                                }
                            }
                        }    
                        else
                        {
                            if((columnIndex == 0) && (j<rowspanForGrpCol1) && (rowspanForGrpCol1 != 1))
                            {
                                columnIndex++;
                                continue;
                            }
                            else if(columnIndex == 1)
                            {
                                if((j<rowspanForGrpCol2) && (rowspanForGrpCol2 != 1))
                                {
                                    columnIndex++;
                                    continue;
                                }
                                else
                                {
                                    dataTable.addCell(cell);
                                }
                            }
                        }
                                
                    }
                    else
                    {
                        dataTable.addCell(cell);
                    }
                    columnIndex++;
                }
            }
            // The table is added before the page number is read, so pdfPageNumber reflects the
            // page this table ends on.
            pdfDoc.add(dataTable);
            pdfPageNumber=pdfwriter.getPageNumber()+1;
            if(reportMapData.containsKey("disclaimer"))
            {
                pdfUtil.addNewDisclaimerForPdf(pdfDoc,pdfwriter);
            }
            // Closing flushes the file, which mergePDF must later be able to read.
            pdfDoc.close();
        }
        catch (Exception e)
        {
           OpManagerLogger.printErr(1, "Exception occured while generating PDF for Advanced Reports ", e);
           throw e;
        }
    }
    
    /**
     * Opens a new A4 document on fileName, but only when its canonical path lies inside
     * exportReportDirectory. Otherwise nothing is opened and pdfDoc and pdfwriter keep their
     * earlier values. Errors are only logged. reportName replaces repName only when it is
     * non-null, and reportDescription is not used.
     */
    public void initPDF(String fileName, String reportName, String reportDescription)
    {
        try
        {
        	File srcFilePath = new File(fileName);
        	File srcFolderPath = new File(exportReportDirectory);
        	String canonicalSrcFolderPath = srcFolderPath.getCanonicalPath();
        	String canonicalSrcFilePath = srcFilePath.getCanonicalPath();


        	// Appending the separator before the prefix test keeps a sibling folder whose name
        	// merely starts with the same text from passing the check.
        	if (canonicalSrcFilePath.startsWith(canonicalSrcFolderPath + File.separator)) {
        		if (srcFilePath.exists() == false) {
        			srcFilePath.createNewFile();
        		}
        		
        		pdfDoc = new Document(PageSize.A4, 10.0f, 10.0f, 40.0f, 20.0f);                     
        		pdfwriter = PdfWriter.getInstance(pdfDoc, new java.io.FileOutputStream(canonicalSrcFilePath));
        		repName = reportName != null ? reportName : repName;

        		// The page event draws each page's header and footer with repName as the title.
        		PdfEventHelper event = new PdfEventHelper(pdfDoc, pdfUtil.getPDFFont(), pdfUtil.getPDFHeaderFont(), pdfUtil.getHeaderFontStyle(), repName);
        		pdfwriter.setPageEvent(event);
                pdfDoc.setPageCount(pdfPageNumber-1); // For continuing page count if header with pagination comes in continuation pdf file
        		pdfDoc.open();
        	}
        }
        catch (Exception ex)
        {
                OpManagerLogger.printErr(1, "Exception occured while generating PDF for Advanced Reports ", ex);
        }
    }
    
    /**
     * Joins every queued temporary PDF that still exists, in queue order, into pdfFileName. This
     * happens only when the target lies inside the export, schedule or on-demand folder. The
     * queued files are then deleted whether or not the merge ran or succeeded, but the pdfToMerge
     * list itself is not cleared.
     */
    public void mergePDF(String pdfFileName)
    {
        FileOutputStream fos = null;
        try
        {
            File srcFilePath = new File(pdfFileName);
            File srcExpFolderPath = new File(exportReportDirectory);
            File srcSchFolderPath = new File(scheduleReportDirectory);
            File srcODRepExpFolder =new File(AdvReportsConstants.ODREPORT_PARENT_DIRECTORY);
            String canonicalExportSrcFolderPath = srcExpFolderPath.getCanonicalPath();
            String canonicalScheduleSrcFolderPath = srcSchFolderPath.getCanonicalPath();
            String srcODRepExpFolderPath = srcODRepExpFolder.getCanonicalPath();
            String canonicalSrcFilePath = srcFilePath.getCanonicalPath();

            if((canonicalSrcFilePath.startsWith(canonicalExportSrcFolderPath + File.separator)) || (canonicalSrcFilePath.startsWith(canonicalScheduleSrcFolderPath + File.separator)) || (canonicalSrcFilePath.startsWith(srcODRepExpFolderPath + File.separator)))
             {
                 fos  = new FileOutputStream(canonicalSrcFilePath);
                 PDFMergerUtility merger = new PDFMergerUtility();
                 merger.setDestinationStream(fos);
                 for(String fileName : pdfToMerge)
                 {
                     File file = new File(fileName);
                     if(file.exists())
                     {
                         merger.addSource(file);
                     }
                 }
                 // Main-memory-only mode keeps all source documents in heap memory while merging.
                 merger.mergeDocuments(MemoryUsageSetting.setupMainMemoryOnly());
                 fos.flush();
             }
        }
        catch (Exception ex)
        {
            OpManagerLogger.printErr(1, "Exception occured while Merging PDF for Advanced Reports ", ex);        
        }
        finally
        {
            try {
                if(fos!=null)
                {
                    fos.close();
                }        
            } catch (Exception e) {
            }
        }
        // Deletion is per file, so one failure is logged and the remaining files are still
        // removed.
        for(String fileName : pdfToMerge)
        {
            try
            {    
                File file = new File(fileName);
                if(file.exists())
                {   
                    FileUtils.forceDelete(file);
                }
            }
            catch (Exception ex)
            {
                OpManagerLogger.printErr(1, "Exception occured while Deleting temporary PDF for Advanced Reports ", ex);        
            }
        }
    }
   
    /**
     * Delegates to the stream for the current sheet; groupByCount is passed through for the
     * grouped columns.
     */
    public void setHeader(List header,int groupByCount)
    {
        sxssf.setHeader(currSheetName, header, groupByCount);
    }
    
    /**
     * fileName is the base name without its extension, and type is that extension. The JSON
     * {"downloadAdvancedReport":{fileName,type}} is pushed to the export session. Only when the
     * send succeeds is the file named fileName.type marked for deletion at JVM exit.
     */
    protected void downloadReport(String fileName,String type) throws Exception
    {
        JSONObject downloadObj = new JSONObject();
        Map map = new HashMap();
        map.put("fileName", fileName);
        map.put("type", type);
        downloadObj.put("downloadAdvancedReport", map);
        boolean sentSuccess = PNSProvider.sendToSessionByModule(downloadObj.toString(),"exportAdvancedReport",rllo.getExportSessionId());
        if(sentSuccess)
        {
            OpManagerLogger.printLog(1, "Initiated Download for ::: "+fileName+"."+type);
            new File(fileName+"."+type).deleteOnExit();
        }
    }
    
    /**
     * Uses the same downloadAdvancedReport envelope with a message key in place of fileName and
     * type; the send result is ignored.
     */
    protected void sendError(String message)
    {
        JSONObject downloadObj = new JSONObject();
        Map map = new HashMap();
        map.put("message", message);
        downloadObj.put("downloadAdvancedReport", map);
        PNSProvider.sendToSessionByModule(downloadObj.toString(),"exportAdvancedReport",rllo.getExportSessionId());
    }
    
    /**
     * Writes a blank line into the open pdfDoc, so it has to run before createPdf closes that
     * document.
     */
    protected void addLineinPDF() throws Exception
    {
        Chunk newLine=Chunk.NEWLINE;
        pdfDoc.add(newLine);
    }   
}
