/*
 * Builds a Word (.docx) report with Apache POI and writes it to a file. createDOCXFile is the
 * public entry point, and it fixes the order of the content: page header with logo, footer with
 * rebranded text and page number, bold title, borderless table of filter name/value pairs, a blank
 * line, the main data table from a ReportResponse, then a disclaimer note. generateTable reads
 * column names from resp.headers (a Map's keys or a List of labels) and rows from resp.reportData,
 * whose entries may be ArrayLists, Vectors or Maps. Every helper appends to the same XWPFDocument,
 * so body content appears in call order.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.rebrand.RebrandingUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.poi.util.Units;
import org.apache.poi.xwpf.model.XWPFHeaderFooterPolicy;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHeight;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTabStop;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTbl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTrPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTVerticalJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHdrFtr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTabJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVerticalJc;

public class DOCXUtil
{
    
    /**
     * Creates the default page header holding the logo image. The header's first paragraph gets a
     * left tab stop at 6 × 1440 = 8640 twips, six inches from the margin. It also gets one run
     * with the GIF loaded from the installation's image directory, scaled to 120 × 50 points
     * through Units.toEMU. Any failure, such as a missing image file, is printed and swallowed, so
     * the report is still built.
     */
    private  void addHeader(XWPFDocument doc)
    {
        try
        {
            XWPFParagraph paragraph = doc.createParagraph();
            XWPFRun run = null;
            // Appends a section-properties element to the body; addFooter reuses it when present.
            CTSectPr sectPr = doc.getDocument().getBody().addNewSectPr();
            XWPFHeaderFooterPolicy headerFooterPolicy = new XWPFHeaderFooterPolicy(doc, sectPr);
            XWPFHeader header  = headerFooterPolicy.createHeader(XWPFHeaderFooterPolicy.DEFAULT); 
            // createHeader gives the new header one empty paragraph, and that paragraph is reused
            // here rather than adding another.
            paragraph = header.getParagraphArray(0);
            paragraph.setAlignment(ParagraphAlignment.LEFT);
            CTTabStop tabStop = paragraph.getCTP().getPPr().addNewTabs().addNewTab();
            tabStop.setVal(STTabJc.LEFT);
            int twipsPerInch=1440;
            tabStop.setPos(BigInteger.valueOf(6 * twipsPerInch));
            run = paragraph.createRun();
            String headerimage = NmsUtil.AIM_ROOT + FileConstants.FLUIDICV2_IMG_DIR + "opmanager_logo_report.gif";
            run.addPicture(new FileInputStream(headerimage), 6, headerimage, Units.toEMU(120), Units.toEMU(50));
            
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }

    }
    /**
     * Creates the default footer: a single centred paragraph with the rebranding property
     * pdfFooterText followed by a page-number field. It reuses the section properties that
     * addHeader appended when they exist, so header and footer refer to the same section. Errors
     * are printed and swallowed.
     */
    private  void addFooter(XWPFDocument doc)
    {
        try
        {
            Properties rebrandProps = RebrandingUtil.getInstance().getRebrandProps();
            String pdfFooter = rebrandProps.getProperty("pdfFooterText");
            CTSectPr sectPr = doc.getDocument().getBody().isSetSectPr() ? doc.getDocument().getBody().getSectPr() : doc.getDocument().getBody().addNewSectPr();
            XWPFHeaderFooterPolicy headerFooterPolicy = new XWPFHeaderFooterPolicy(doc, sectPr);
            // The paragraph is built on a standalone CTP and handed to createFooter, rather than
            // made through doc.createParagraph, which would add it to the document body.
            CTP ctp = CTP.Factory.newInstance();
            XWPFParagraph codePara = new XWPFParagraph(ctp, doc);
            XWPFRun run1 = codePara.createRun();
            run1.setText(pdfFooter);
            // A second run holding a PGNUM element makes the page number follow the footer text.
            ctp.addNewR().addNewPgNum();
            XWPFParagraph[] paragraphs = new XWPFParagraph[1];
            paragraphs[0] = codePara;
            codePara.setAlignment(ParagraphAlignment.CENTER);
            headerFooterPolicy.createFooter(STHdrFtr.DEFAULT,paragraphs);
            
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
    }
    
    /**
     * Assembles the whole report and writes it to fileName. pageHdr is a resource key localised
     * through NmsUtil.GetString for the title, and headerMap supplies the filter table. The output
     * stream is opened only after all content is added, so a failure while building the body
     * leaves no file written. Any exception is printed and not rethrown, so callers get no signal
     * of failure.
     */
    public void createDOCXFile(String reportName,String pageHdr,String fileName,ReportResponse resp,Map headerMap)
    {
        try(XWPFDocument doc = new XWPFDocument();)
    	{
            addHeader(doc);
            addFooter(doc);
    	    XWPFParagraph par;
    	    XWPFRun run;
    	    createTitle(doc, NmsUtil.GetString(pageHdr));
            createHeaderTable(doc,headerMap);
    	    // An empty paragraph with a line break keeps the filter table and the data table
    	    // apart.
    	    par = doc.createParagraph();
    	    run = par.createRun();
    	    run.addBreak();
            generateTable(doc,resp);
            addDisclaimer(doc);
    	    try(OutputStream out = new FileOutputStream(fileName);){
    	         doc.write(out);
    	    }
    	}catch (Exception ex)
    	{
            ex.printStackTrace();
    	}
    }
    /**
     * Appends the disclaimer as one left-aligned run: three carriage returns for spacing, a NOTE
     * banner, the localised text of webclient.pdfxls.disclaimer, and a closing line of asterisks,
     * each separated by a carriage return.
     */
    private  void addDisclaimer(XWPFDocument doc)
    {
        XWPFParagraph disclaimerPara = doc.createParagraph();
        disclaimerPara.setAlignment(ParagraphAlignment.LEFT);
        XWPFRun discRun = disclaimerPara.createRun();
        discRun.addCarriageReturn();
        discRun.addCarriageReturn();
        discRun.addCarriageReturn();
        discRun.setText("**********************NOTE*********************");
        discRun.addCarriageReturn();
        discRun.setText(NmsUtil.GetString("webclient.pdfxls.disclaimer"));
        discRun.addCarriageReturn();
        discRun.setText("*************************************************");
        
    }
    /**
     * Adds the centred, bold, 20-point title paragraph; the caller passes text that is already
     * localised.
     */
    private  void createTitle(XWPFDocument doc,String title)
    {
        XWPFParagraph titlePara = doc.createParagraph();
    	titlePara.setAlignment(ParagraphAlignment.CENTER);
    	XWPFRun contenRun = titlePara.createRun();
    	contenRun.setBold(true); //bold
        contenRun.setText(title);
    	contenRun.setFontSize(20);
    }
    /**
     * Fills a borderless, full-width 4 × 4 table with filter entries, two name/value pairs per
     * row. It first adds a Generated At entry with the current formatted time to hdrMap, so the
     * caller's map is changed. Names and values both pass through NmsUtil.GetString, and their
     * order follows the map's iteration order.
     */
    private  void createHeaderTable(XWPFDocument doc,Map hdrMap)
    {
    	XWPFTable filtersTable = doc.createTable(4, 4); 
        filtersTable.getCTTbl().getTblPr().unsetTblBorders();
        CTTbl tblCt = filtersTable.getCTTbl();
        CTTblPr tblPr = tblCt.getTblPr();
        CTTblWidth tblWidth = tblPr.getTblW();
        // Type PCT measures in fiftieths of a percent, so 5000 makes the table span 100% of the
        // text width.
        tblWidth.setW(BigInteger.valueOf(5000));
        tblWidth.setType(STTblWidth.PCT);
        tblPr.setTblW(tblWidth);
        tblCt.setTblPr(tblPr);
        
        hdrMap.put(NmsUtil.GetString("Generated At"),ReportUtil.getInstance().formatDefaultTime(new Date()));
        int rowcnt=0;
        int colcnt;
        for(Iterator it= hdrMap.keySet().iterator();it.hasNext();)
        {
            colcnt=0;
            String hdrName1 = (String)it.next();
            String hdrVal1 = (String)hdrMap.get(hdrName1);
            filtersTable.getRow(rowcnt).getCell(colcnt++).setText(NmsUtil.GetString(hdrName1));
            filtersTable.getRow(rowcnt).getCell(colcnt++).setText(NmsUtil.GetString(hdrVal1));
            String hdrName2 = "";
            String hdrVal2 = "";
            // Entries are paired per row: with three entries, row 0 holds entries one and two
            // across four cells, and row 1 holds entry three in its first two cells.
            if(it.hasNext())
            {
                hdrName2 =  (String)it.next();
                hdrVal2 =  (String)hdrMap.get(hdrName2);
            }
            // The second pair is written only when its value is a non-empty string. When the
            // iterator has run out the value stays empty, and cells 2 and 3 of the row stay blank.
            if(!hdrVal2.equals(""))
            {
                filtersTable.getRow(rowcnt).getCell(colcnt++).setText(NmsUtil.GetString(hdrName2));
                filtersTable.getRow(rowcnt).getCell(colcnt++).setText(NmsUtil.GetString(hdrVal2));
            }
            rowcnt++;
        }   
    }
    
    /**
     * Builds the main data table: one header row plus one row per reportData entry, with the
     * column count taken from the header names. Each cell is vertically centred and shaded, the
     * header row with its own fill and data rows alternating between two fills. The header row
     * repeats on each page. If reportData is not a List, no table is added.
     */
    private  void generateTable(XWPFDocument doc,ReportResponse resp)
    {
        Object hdrObj = resp.headers;
        int hdrLen=0;
        List colNameList = new ArrayList();
        String colNameStr = "";
        // Map headers use the keys as column names without localisation and leave a trailing comma
        // in colNameStr; List headers are localised and joined without one.
        if(hdrObj instanceof Map)
        {
            Map hdrMap = (Map)hdrObj;
            hdrLen = hdrMap.size();
            for(Iterator it = hdrMap.keySet().iterator();it.hasNext();)
            {
                 String colName = (String)it.next();
                 colNameStr+=colName;
                 colNameStr+=",";
                 colNameList.add(colName);
            }
        }
        else if(hdrObj instanceof ArrayList)
        {
            List hdrList = (ArrayList)hdrObj;
            hdrLen = hdrList.size();
            for(int i=0;i<hdrLen;i++)
            {
                String colName = (String)hdrList.get(i);
                colName = NmsUtil.GetString(colName);
                colNameList.add(colName);
                colNameStr+=colName;
                if(i<hdrLen-1)
                {
                    colNameStr+=",";
                }
            }
        }
        
        Object reportData = resp.reportData;
        if(reportData !=null && reportData instanceof List)
        {
	        List repList = (List)reportData;
	       
	        int rowcnt = repList.size();
	        // StringTokenizer drops empty tokens, so the trailing comma from the Map branch adds
	        // no column; for example, keys a and b give "a,b," and two columns.
	        String[] columnNames = tokenizeString(colNameStr);
	        XWPFTable mainTable = doc.createTable(rowcnt+1,columnNames.length);
	        
	        CTTbl tblCt = mainTable.getCTTbl();
	        CTTblPr tblPr = tblCt.getTblPr();
	        CTTblWidth tblWidth = tblPr.getTblW();
	        tblWidth.setW(BigInteger.valueOf(5000));
	        tblWidth.setType(STTblWidth.PCT);
	        tblPr.setTblW(tblWidth);
	        tblCt.setTblPr(tblPr);
	        mainTable.getRow(0).setRepeatHeader(true);
	        List<XWPFTableRow> rows = mainTable.getRows();
	        int indexPos = -1;
	        // indexPos is used as follows. For row 0 it becomes 0, so the header row takes its
	        // cell layout from repList.get(0); it is then reset to -1. Each later row i reads
	        // repList.get(i - 1). So row 1 shows entry 0, row 2 shows entry 1, and so on. With
	        // no entries the header row is left without text.
	        for(int i=0;i<rows.size();i++)
	        {
	            indexPos++;
	            CTTrPr trPr = rows.get(i).getCtRow().addNewTrPr();
	            CTHeight ht = trPr.addNewTrHeight();
	            // 360 twips is a quarter inch at 1440 per inch, applied to every row.
	            ht.setVal(BigInteger.valueOf(360));
	            List<XWPFTableCell> cells = rows.get(i).getTableCells();
	            Object eachObj = repList.isEmpty() ? null : repList.get(indexPos);
	            // hdrLen is reset to the tokenized column count, which the skip rules below
	            // compare each entry's size against.
	            hdrLen = columnNames.length;
	            if(eachObj instanceof ArrayList)
		        {
	                ArrayList eachVec = (ArrayList)repList.get(indexPos);
	                int len = eachVec.size();
                    int cellPos = 0;
                    boolean hasDisp = false;
                    for(int j =0;j<len;j++)
	                {
                        // Entries may carry more values than there are columns. With one or two
                        // extra, index 1 is dropped; with two extra the last index is dropped too;
                        // with three extra, indexes 2 to 4 are dropped. For example, 4 columns and
                        // 6 values keep indexes 0, 2, 3 and 4, while 7 values keep 0, 1, 5 and 6.
                        if(len-hdrLen ==1 || len-hdrLen ==2){
                            hasDisp = true;
                        }
                        if(j==1 && hasDisp)
	                    {
	                        continue;
	                    }
	                    if(len - hdrLen ==2 && (j==len-1))
	                    {
	                        continue;
	                    }
	                    if(len - hdrLen ==3 && (j>=2 && j<=4))
	                    {
	                        continue;
	                    }
	                    // cellPos advances only for values that are kept, so kept values fill
	                    // cells from the left without gaps.
	                    int pos = cellPos++;
	                    CTTcPr tcpr = cells.get(pos).getCTTc().addNewTcPr();
	                    CTVerticalJc va = tcpr.addNewVAlign();
	                    va.setVal(STVerticalJc.CENTER);
	                    CTShd ctshd = tcpr.addNewShd();
	                    ctshd.setColor("auto");
	                    ctshd.setVal(STShd.CLEAR);
	                                        
	                    // Row 0 gets the header fill; data rows alternate, with even indexes
	                    // taking one fill and odd indexes the other, giving banded rows.
	                    if(i==0)
	                    {
	                        ctshd.setFill("A7BFDE");
	                    }else
	                    {
	                        if(i%2 == 0)
	                        {
	                            ctshd.setFill("D3DFEE");
	                        }else
	                        {
	                            ctshd.setFill("EDF2F8");
	                        }
	                    
	                    }
	                    
	                    // The text goes into the first paragraph of the cell instead of a newly
	                    // added one.
	                    XWPFParagraph para = cells.get(pos).getParagraphs().get(0);
	                    para.setWordWrapped(true);
	                    XWPFRun rh = para.createRun();
	                    
	                    if(i==0)
	                    {
	                        // For the header row, the first entry only decides which cells get
	                        // filled; the text comes from colNameList at the same cell position.
	                        rh.setText(colNameList.get(pos).toString());
	                        rh.setBold(true);
	                        para.setAlignment(ParagraphAlignment.CENTER);
	                        indexPos=-1;
	                    }else
	                    {
	                        // Data rows print each kept value's toString into the next free cell.
	                        rh.setText(eachVec.get(j).toString());
	                        para.setAlignment(ParagraphAlignment.LEFT);
	                    }
	                }
	            }else if(eachObj instanceof Vector)
	            {
	                Vector eachVec = (Vector)eachObj;
	                int len = eachVec.size();
                    int cellPos = 0;
                    boolean hasDisp = false;
	                for(int j=0;j<len;j++)
	                {
                        
                        // Vector entries apply only the first rule: with one or two extra values,
                        // index 1 is skipped, and every other value is kept.
                        if(len - hdrLen==1 || len - hdrLen==2)
                        {
                            hasDisp = true;
                        }
                        if(j==1 && hasDisp)
                        {
                            continue;
                        }
	                    int pos = cellPos++;
	                    CTTcPr tcpr = cells.get(pos).getCTTc().addNewTcPr();
	                    CTVerticalJc va = tcpr.addNewVAlign();
	                    va.setVal(STVerticalJc.CENTER);
	                    CTShd ctshd = tcpr.addNewShd();
	                    ctshd.setColor("auto");
	                    ctshd.setVal(STShd.CLEAR);
	                                        
	                    if(i==0)
	                    {
	                        ctshd.setFill("A7BFDE");
	                    }else
	                    {
	                        if(i%2 == 0)
	                        {
	                            ctshd.setFill("D3DFEE");
	                        }else
	                        {
	                            ctshd.setFill("EDF2F8");
	                        }
	                    
	                    }
	                    
	                    XWPFParagraph para = cells.get(pos).getParagraphs().get(0);
	                    para.setWordWrapped(true);
	                    XWPFRun rh = para.createRun();
	                    
	                    if(i==0)
	                    {
	                        rh.setText(colNameList.get(pos).toString());
	                        rh.setBold(true);
	                        para.setAlignment(ParagraphAlignment.CENTER);
	                        indexPos=-1;
	                    }else
	                    {
	                        rh.setText(eachVec.get(j).toString());
	                        para.setAlignment(ParagraphAlignment.LEFT);
	                    }
	                }
	            }else if(eachObj instanceof Map)
	            {
                    // Map entries are read by fixed keys: column j shows the value stored under
                    // avlHdrArr[j], so column order has to match that array, for example column 0
                    // showing displayName and column 7 availability.
                    HashMap hm = (HashMap)eachObj;
                    String[] avlHdrArr = {"displayName","uptime","onHold","maintenance","dependentUnavailable","down","NOTMONITORED","availability"};
                    for(int j=0;j<hdrLen;j++)
                    {
                        CTTcPr tcpr = cells.get(j).getCTTc().addNewTcPr();
                        CTVerticalJc va = tcpr.addNewVAlign();
                        va.setVal(STVerticalJc.CENTER);
                        CTShd ctshd = tcpr.addNewShd();
                        ctshd.setColor("auto");
                        ctshd.setVal(STShd.CLEAR);
                
                        if(i==0)
                        {
	                        ctshd.setFill("A7BFDE");
	                    }else
	                    {
	                        if(i%2 == 0)
	                        {
	                            ctshd.setFill("D3DFEE");
	                        }else
	                        {
	                            ctshd.setFill("EDF2F8");
	                        }
                
	                    }
                
	                    XWPFParagraph para = cells.get(j).getParagraphs().get(0);
	                    para.setWordWrapped(true);
	                    XWPFRun rh = para.createRun();

	                    if(i==0)
	                    {
	                        rh.setText(colNameList.get(j).toString());
	                        rh.setBold(true);
	                        para.setAlignment(ParagraphAlignment.CENTER);
	                        indexPos=-1;
	                    }else
	                    {
	                        // Values are cast to String, so they have to be stored as strings in
	                        // the map.
	                        rh.setText((String)hm.get(avlHdrArr[j]));
	                        para.setAlignment(ParagraphAlignment.LEFT);
	                    }
	                }
	            }
	        }
        }
    }
    private int[] skipcol = null;
    /**
     * Stores the given column indexes in skipcol. Entries that are not Integers leave 0 in their
     * slot, and a null list keeps the previous array.
     */
    public void setSkipColumns(List skipColList)
    {
        if( skipColList!= null){
            skipcol = new int[skipColList.size()];
            for(int skiplen=0;skiplen<skipColList.size();skiplen++){
                Object index = skipColList.get(skiplen);
                if(index instanceof Integer){
                    skipcol [skiplen] = ((Integer)index).intValue();
                }
            }
        }
    }
    /**
     * Splits on commas and drops empty tokens; for example, "a,,b," gives [a, b].
     */
    private String[] tokenizeString(String str)
    {
        StringTokenizer token = new StringTokenizer(str, ",");
        int length = token.countTokens();
        String s[] = new String[length];
        for (int i = 0; i < length; i++)
        {
            s[i] = token.nextToken();
        }
        return s;
    }
}
