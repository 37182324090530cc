/*
 * Builds a streamed Excel workbook for report export, one sheet at a time, and writes it to a file
 * inside one of a fixed set of report directories. A caller creates a sheet with optional page
 * header, report name and description rows, then sets the column headers, then writes one row per
 * data map, and may add a no-data message or a disclaimer before generating the file. The map
 * sheetvsRow carries each sheet's row position between these calls, and sheetVsHeaders fixes the
 * column order writeData follows, so setHeader must run before writeData on a sheet. Every public
 * method is synchronized on the instance, and generateXLSX closes and disposes the workbook, so it
 * has to be the last call.
 */
package com.calvodex.opmanager.server.lazyloading;

import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.PDFUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.server.advancedreports.AdvReportsConstants;
import com.calvodex.opmanager.server.advancedreports.AdvancedReportExportHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class SXSSFStream {
	public String currFileName = null;
	private SXSSFWorkbook sxssfWB = null;
	/**
	 * Created once per workbook in initFonts and shared by every cell style built in this class.
	 */
	public Font titleFont, hdrFont,cellFont,disclaimerFont;
	/**
	 * Row position per sheet name: after createSheet or setReportNameandDescription it is the next
	 * free row, after setHeader or writeData it is the last row written.
	 */
	public Map<String, Integer> sheetvsRow = null;
	/**
	 * Grouping state is workbook-wide and set by the most recent setHeader call, so it applies to
	 * whichever sheet writeData is called on next.
	 */
	private boolean groupByExists = false;
	private String gropingCol1=null,gropingCol2=null;
	/**
	 * Header list per sheet name; writeData writes one cell per entry in this order.
	 */
	private Map<String, List> sheetVsHeaders = null;
	/**
	 * Names of sheets that received at least one data row, read by addNoData.
	 */
	private Set<String> sheetsWithData = new HashSet<>();
	/**
	 * One style shared by every data cell, created in initFonts.
	 */
	private CellStyle dataCellStyle=null;
	
	public SXSSFStream(String fileName) throws Exception {
		this.sxssfWB = new SXSSFWorkbook();
		this.currFileName = fileName;
		this.sheetvsRow = new HashMap<>();
		this.sheetVsHeaders = new HashMap<>();
		this.initFonts();

	}
	
	/**
	 * Seeds each sheet's position with its last row index, so writeData continues on the row after
	 * the existing content.
	 */
	public SXSSFStream(String fileName, XSSFWorkbook xssfw) throws Exception {
		this.sxssfWB = new SXSSFWorkbook(xssfw);
		this.currFileName = fileName;
		this.sheetvsRow = new HashMap<>();
		this.sheetVsHeaders = new HashMap<>();
		for (int index = 0; index < sxssfWB.getNumberOfSheets(); index++) {
			SXSSFSheet sheet = this.sxssfWB.getSheetAt(index);
			this.sheetvsRow.put(sheet.getSheetName(), xssfw.getSheetAt(index).getLastRowNum());
		}
		this.initFonts();

	}
	
	
	public synchronized SXSSFWorkbook getSxssfWB(){
		return this.sxssfWB;
	}
	public synchronized SXSSFSheet getSheet(final String sheetName){
		return sxssfWB.getSheet(sheetName);
	}
	
	/**
	 * Returns -1 for a sheet name not in sheetvsRow, so writeData on such a sheet starts at row 0.
	 */
	public synchronized int getLastRow(final String sheetName){
		return this.sheetvsRow.getOrDefault(sheetName, -1);
	}
		
	/**
	 * With a page header the title goes to row 0 and the position becomes 1; without one it stays
	 * 0, and the name and description rows follow from there.
	 */
	public synchronized SXSSFSheet createSheet(final String sheetName, final String pageHeader, final String reportName, final String reportDescription) throws Exception{
		SXSSFSheet sheet = sxssfWB.createSheet(sheetName);
		sheet.setDefaultColumnWidth(20);
		int rowNum = 0;
		//Writing page header 
		if(pageHeader != null) {
			SXSSFRow row = sheet.createRow(rowNum);
			rowNum++;
			createTitleCell(row, 0, HorizontalAlignment.CENTER,
					NmsUtil.GetString(pageHeader));
		}
		// Must be stored before setReportNameandDescription, which reads its start row from
		// sheetvsRow.
		this.sheetvsRow.put(sheet.getSheetName(), rowNum);
		this.setReportNameandDescription(sheet, reportName, reportDescription);
		return sheet;
	}

	public synchronized void setReportNameandDescription(final String sheetName, final String reportName, final String reportDescription) {
		this.setReportNameandDescription(sxssfWB.getSheet(sheetName), reportName, reportDescription);
	}
	/**
	 * Each of name and description takes one row merged across columns 0 to 10 at the stored
	 * position, which advances by one per row written. Example: page header present, both texts
	 * given: rows 1 and 2 are used and 3 is stored. A null sheet does nothing.
	 */
	public synchronized void setReportNameandDescription(final SXSSFSheet sheet, final String reportName, final String reportDescription) {
		if(sheet != null) {
			CellStyle cellStyle1  = sxssfWB.createCellStyle();								
			cellStyle1.setFont(this.cellFont);
			int rowNum = this.getLastRow(sheet.getSheetName());
			if(reportName != null){
				SXSSFRow reportNameRow = sheet.createRow(rowNum);
				// CellRangeAddress(FirstRow, LastRow, FirstColumn,
				// LastColumn) 0 - 0 indicates first row/column, so we
				// increment to merge the cells
				CellRangeAddress mergedRegion = new CellRangeAddress(rowNum, rowNum, 0, 10);								
				sheet.addMergedRegion(mergedRegion);
				rowNum++;
				SXSSFCell cell = reportNameRow.createCell(0);
				cell.setCellValue(reportName);
				cell.setCellStyle(cellStyle1);							
			}
			if(reportDescription != null){
				SXSSFRow reportNameRow = sheet.createRow(rowNum);
				// CellRangeAddress(FirstRow, LastRow, FirstColumn,
				// LastColumn) 0 - 0 indicates first row/column, so we
				// increment to merge the cells
				CellRangeAddress mergedRegion = new CellRangeAddress(rowNum, rowNum, 0, 10);
				sheet.addMergedRegion(mergedRegion);
				rowNum++;
				SXSSFCell cell = reportNameRow.createCell(0);
				cell.setCellValue(reportDescription);
				cell.setCellStyle(cellStyle1);				
			}
			this.sheetvsRow.put(sheet.getSheetName(), rowNum);
		}
	}
	
	
	public synchronized void setHeader(final String sheetName,final List headerList, int groupByCount) {
		this.setHeader(sxssfWB.getSheet(sheetName), headerList, groupByCount);
	}
	
	/**
	 * Leaves blank rows below the stored position, puts the column headers three rows down and a
	 * group row just above them. Example: stored position 3 gives blank rows 3 and 4, group row 5,
	 * header row 6, and 6 is stored, so writeData starts at row 7.
	 */
	public synchronized void setHeader(final  SXSSFSheet sheet,final List headerList, int groupByCount) {
		SXSSFRow primaryHeaderRowForColSpan, datarow;
		try {
			this.sheetVsHeaders.put(sheet.getSheetName(), headerList);
			int rowNum = getLastRow(sheet.getSheetName());
			boolean isColSpanNeeded = false;			
			int colIndex=0;
			//Writing column header
			rowNum += 3;
			primaryHeaderRowForColSpan=sheet.createRow( rowNum - 1);
			datarow = sheet.createRow( rowNum);
			String monitorName = "";
			for (Object key : headerList){
				String headerName = key.toString();
				// A header of the form group$-$column puts column under group; the group label is
				// written only when it differs from the previous one, so consecutive columns of
				// one group share a single label.
				if (headerName.contains("$-$")) {
					 String[] monitorDisplayName = headerName.split("\\$\\-\\$");
					if(!monitorName.equals(monitorDisplayName[0])){
						monitorName = monitorDisplayName[0];
						// The row above the header row is used so that we can
						// merge cells for column grouping
						this.createHeaderCell(primaryHeaderRowForColSpan, (short) colIndex, HorizontalAlignment.CENTER,
								NmsUtil.GetString(monitorName), true, IndexedColors.PALE_BLUE.getIndex());
						CellRangeAddress colSpanMerger;
						// For DownTime History merging only two cells
						if (monitorName.equals(NmsUtil.GetString("opm.advreports.downTimeHistory")+" ")) {
							colSpanMerger = new CellRangeAddress(rowNum - 1, rowNum - 1, colIndex, colIndex + 1);
						} else {
							// CellRangeAddress(FirstRow, LastRow, FirstColumn,
							// LastColumn) 0 - 0 indicates first row/column, so we
							// increment to merge the cells
							colSpanMerger = new CellRangeAddress(rowNum - 1, rowNum - 1, colIndex, colIndex + 2);
						}
						sheet.addMergedRegion(colSpanMerger);
						isColSpanNeeded = true;
					}
					this.createHeaderCell(datarow, (short) colIndex, HorizontalAlignment.CENTER,
							NmsUtil.GetString(monitorDisplayName[1]), true, IndexedColors.PALE_BLUE.getIndex());
				} else {
					// Ungrouped columns still get an empty header-styled cell in the group row,
					// giving that row continuous borders and fill.
					this.createHeaderCell(primaryHeaderRowForColSpan, (short) colIndex, HorizontalAlignment.CENTER,
							"", true, IndexedColors.PALE_BLUE.getIndex());
					this.createHeaderCell(datarow, (short) colIndex, HorizontalAlignment.CENTER,
							NmsUtil.GetString(headerName), true, IndexedColors.PALE_BLUE.getIndex());
				}
				colIndex++;
			}
			// With no grouped header the group row is dropped, leaving three blank rows above the
			// header row.
			if ( !isColSpanNeeded) {
				sheet.removeRow(primaryHeaderRowForColSpan);
			}
			this.sheetvsRow.put(sheet.getSheetName(), rowNum);
		}catch(Exception ex){
			OpManagerLogger.printErr(1, "Exception occured while adding header for XLS Advanced Reports ", ex);
		}
		// When groupByCount is positive the first two headers become the grouping columns, so
		// headerList needs at least two entries; this runs outside the try block.
		if(groupByCount > 0){
			this.gropingCol1 = headerList.get(0).toString();
			this.gropingCol2 = headerList.get(1).toString();
			groupByExists =true;
		}else{
			groupByExists = false;
		}
	}
	
	/**
	 * Called from both constructors before any cell is written, since every style built here reads
	 * these font fields.
	 */
	private synchronized void initFonts() {
		this.titleFont = sxssfWB.createFont();
		this.titleFont.setColor(IndexedColors.ORANGE.getIndex());
		this.titleFont.setBold(true);
		
		this.hdrFont = sxssfWB.createFont();
		this.hdrFont.setColor(IndexedColors.DARK_BLUE.getIndex());
		this.hdrFont.setBold(true);
		
		this.cellFont = sxssfWB.createFont();
		this.cellFont.setColor(IndexedColors.DARK_BLUE.getIndex());
		this.disclaimerFont = sxssfWB.createFont();
		this.disclaimerFont.setFontHeightInPoints(new PDFUtil().getDisclaimerFontSize());
		this.disclaimerFont.setColor(IndexedColors.BLACK.getIndex());
		
		dataCellStyle = sxssfWB.createCellStyle();
		dataCellStyle.setAlignment(HorizontalAlignment.CENTER);
		dataCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
		dataCellStyle.setFont(this.cellFont);
		
		}
	
	/**
	 * A value of NULL in any letter case is written as an empty cell. Each call creates a new
	 * style in wb, using the disclaimer font or the plain cell font.
	 */
	private synchronized void createCell(final  SXSSFWorkbook wb, final SXSSFRow row, final short column, final HorizontalAlignment align, final String val,final boolean isDisclaimerText) {
		SXSSFCell cell = row.createCell(column);
		if("NULL".equalsIgnoreCase(val)) {
			cell.setCellValue("");
		}
		else {
			cell.setCellValue(val);
		}
		CellStyle cellStyle  = wb.createCellStyle();
		cellStyle.setAlignment(align);
		if(isDisclaimerText){
			cellStyle.setFont(this.disclaimerFont);
		}
		else{
			cellStyle.setFont(this.cellFont);
		}
		cell.setCellStyle(cellStyle);
	}
	
	private synchronized void createTitleCell(final  SXSSFRow row, final int column, final HorizontalAlignment align, final String val) {
		SXSSFCell cell = row.createCell(column);
		cell.setCellValue(val);
		CellStyle cellStyle  = sxssfWB.createCellStyle();
		cellStyle.setAlignment(align);
		cellStyle.setFont(titleFont);
		cell.setCellStyle(cellStyle);
	}
	
	/**
	 * Header cells get thin borders on all sides, a solid fill of fgColor and the bold header
	 * font.
	 */
	private synchronized void createHeaderCell(final  SXSSFRow row, final int column, final HorizontalAlignment align, final String val, final boolean fontBold, final short fgColor) {
		SXSSFCell cell = row.createCell(column);
		cell.setCellValue(val);
		CellStyle cellStyle  = sxssfWB.createCellStyle();
		cellStyle.setAlignment(align);
		cellStyle.setBorderBottom(BorderStyle.THIN);
		cellStyle.setBorderTop(BorderStyle.THIN);
		cellStyle.setBorderLeft(BorderStyle.THIN);
		cellStyle.setBorderRight(BorderStyle.THIN);
		cellStyle.setFillForegroundColor(fgColor);
		cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		cellStyle.setFont(hdrFont);
		cell.setCellStyle(cellStyle);
	}
	
	/**
	 * Uses the sheet's own last row index rather than sheetvsRow. Example: a sheet holding only
	 * title, name, description and header rows (last index 6) and no data gets the message at row
	 * 10.
	 */
	public synchronized void addNoData(final SXSSFWorkbook wb,final SXSSFSheet sheet) {
		try {
			int rowNum = sheet.getLastRowNum();
			// The no-data message is written at row 10 only when the sheet has fewer than ten
			// rows and no data row was written to it.
			if(rowNum < 9 && !this.sheetsWithData.contains(sheet.getSheetName())) {
				rowNum = 10;
				SXSSFRow row = sheet.createRow(rowNum++);
				this.createCell(wb, row, (short) 0, HorizontalAlignment.CENTER, NmsUtil.GetString("webclient.reports.view.nodata"), false);
			}
		}catch(Exception ex){
			OpManagerLogger.printErr(1, "Exception occured while adding no data for XLS Advanced Reports ", ex);
		}
	}
	

    public synchronized void writeData(final Map rowDataMap,final String sheetName) {   
        this.writeData(rowDataMap,this.getSheet(sheetName),this.sxssfWB);
    }
    
    /**
     * Writes one row just below the stored position, one cell per header in the order set by
     * setHeader; setHeader must have run for this sheet, since the header list comes from
     * sheetVsHeaders.
     */
    public synchronized void writeData(final Map rowDataMap,final SXSSFSheet sheet, final SXSSFWorkbook wb) {
        int rowNum =  this.getLastRow(sheet.getSheetName());
        Iterator groupingItr;
        Map groupingData;
        Object headerKey;
        SXSSFCell cell;
        DataFormat format;
        Integer rowSpan;
        Boolean groupByAdded= false;
		rowNum++;
		SXSSFRow datarow = sheet.createRow(rowNum);
		int j = 0;
		for (Object key : this.sheetVsHeaders.get(sheet.getSheetName())) {
			cell = datarow.createCell(j);
			Object colValue = null;
			if(rowDataMap.containsKey(key))
			{
				colValue = rowDataMap.get(key);
			}
			// Missing keys and null values both show as a dash.
			if(colValue == null)
				colValue = "-";
			if (colValue instanceof String) {
			    cell.setCellValue(colValue.toString());
			} else if (colValue instanceof Double || colValue instanceof Float || colValue instanceof Long || colValue instanceof BigDecimal) {
				format = wb.createDataFormat();
				dataCellStyle.setDataFormat(format.getFormat("0.00"));
				cell.setCellValue(Double.parseDouble(colValue.toString()));
			}
			else if(colValue instanceof  Integer){
				cell.setCellValue(Integer.parseInt(colValue.toString()));
			}
			else {
				cell.setCellValue(colValue.toString());
			}
				cell.setCellStyle(dataCellStyle);
			// groupingData maps a header name to a map whose rowspan entry says how many rows the
			// value covers. Example: rowNum 7 and rowspan 3 for the first grouping column merge
			// rows 7 to 9 in column 0; a rowspan of 1 merges nothing.
			if (groupByExists &&  rowDataMap.containsKey("groupingData") && !groupByAdded) {
				groupingData = (Map) rowDataMap.get("groupingData");
				groupingItr = groupingData.keySet().iterator();
				while(groupingItr.hasNext()){
				    headerKey = groupingItr.next();
				    rowSpan = Integer.parseInt(((Map) groupingData.get(headerKey)).get("rowspan").toString());
				    CellRangeAddress mergedRegion = null;
				    int lastRow = rowNum + rowSpan - 1;
				    if(rowNum != lastRow) {
				    	if(headerKey.toString().equals(gropingCol1)) {
				    		mergedRegion = new CellRangeAddress(rowNum , lastRow, 0,
				    				0);
				    		sheet.addMergedRegion(mergedRegion);
				    	}else if(headerKey.toString().equals(gropingCol2)) {
				    		mergedRegion = new CellRangeAddress(rowNum , lastRow, 1,
				    				1);
				    		sheet.addMergedRegion(mergedRegion);
				    	}
				    // Set only after an entry with rowspan above one; the while loop still
				    // finishes all entries, so every merge for the row happens in one pass and
				    // later columns skip this block.
				    groupByAdded =true;
				    }
				}
			}
			j++;
		}
		// The position becomes this row and the sheet is marked as having data, which addNoData
		// checks.
		this.sheetvsRow.put(sheet.getSheetName(), rowNum);
		this.sheetsWithData.add(sheet.getSheetName());
    }

    /**
     * Writes only when the canonical output path lies inside one of three report directories;
     * otherwise nothing is written and no error is raised. Either way the workbook is closed and
     * disposed in finally, so it cannot be used afterwards.
     */
    public synchronized void generateXLSX(final SXSSFWorkbook wb, final File outputFile) {
		FileOutputStream fileOut = null;
        try {
        	String srcFolderPath = NmsUtil.AIM_ROOT+"OPMReports" + File.separator;
            File srcExpFolderPath = new File(AdvancedReportExportHelper.exportReportDirectory);
            File srcODRepExpFolder = new File(AdvReportsConstants.ODREPORT_PARENT_DIRECTORY);
            File srcSchFolderPath = new File(srcFolderPath);
            // Canonical paths resolve dot segments and links, so the prefix check compares real
            // locations; the separator appended to each folder stops a sibling folder whose name
            // merely starts with the same text from matching.
            String canonicalExportSrcFolderPath = srcExpFolderPath.getCanonicalPath();
            String canonicalScheduleSrcFolderPath = srcSchFolderPath.getCanonicalPath();
            String srcODRepExpFolderPath = srcODRepExpFolder.getCanonicalPath();
            String canonicalSrcFilePath = outputFile.getCanonicalPath();
            // Only write inside the known report export directories
            if(  canonicalSrcFilePath.startsWith(canonicalExportSrcFolderPath + File.separator) || 
            		canonicalSrcFilePath.startsWith(canonicalScheduleSrcFolderPath + File.separator) || 
            		canonicalSrcFilePath.startsWith(srcODRepExpFolderPath + File.separator)
            		)
            {
            	if(!outputFile.exists()) {
            		outputFile.createNewFile();
            	}
            	fileOut = new FileOutputStream(canonicalSrcFilePath);
                wb.write(fileOut);
            }
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "Exception occured while generating XLS for Advanced Reports ", ex);
		} finally {
			// A failure while closing the stream is printed and does not stop the workbook from
			// being closed.
			if (fileOut != null) {
				try {
					fileOut.flush();
					fileOut.close();
				} catch (Exception exf) {
					exf.printStackTrace();
				}
			}
			// dispose removes the temporary files SXSSF keeps for flushed rows; errors here are
			// ignored.
			if(wb != null){
				try{
					wb.close();
					wb.dispose();
				}
				catch(Exception exe){}
			}
		}
	}

/**
 * Does nothing unless the system setting DisclaimerText equals true in any letter case. Otherwise
 * writes three rows in column 0 with the disclaimer font: a NOTE banner, the localized disclaimer,
 * and a closing banner with NOTE replaced by asterisks.
 */
public synchronized void addDisclaimerForXls(SXSSFWorkbook wb, SXSSFSheet sheet) {
    try {
	String isDsclimrtxtNeeded=(String)OpManagerServerUtil.systemSettingsProps.get("DisclaimerText");
	boolean isDisclaimertextNeeded=isDsclimrtxtNeeded != null && isDsclimrtxtNeeded.equalsIgnoreCase("true");
	if(!isDisclaimertextNeeded)
		return;
	String note="***********************************************************NOTE**************************************************************";
	// Each row index comes from the sheet's current last row, so the block follows whatever was
	// written last. Example: last row 10 puts the banner at 13, the text at 14 and the closing
	// banner at 15.
	SXSSFRow prevrow = sheet.createRow(sheet.getLastRowNum()+3);
	createCell(wb,prevrow,(short)0,HorizontalAlignment.LEFT,note,true);
	SXSSFRow row = sheet.createRow(sheet.getLastRowNum()+1);
	createCell(wb,row,(short)0,HorizontalAlignment.LEFT,NmsUtil.GetString("webclient.pdfxls.disclaimer"),true);
	SXSSFRow nextrow = sheet.createRow(sheet.getLastRowNum()+1);
	createCell(wb,nextrow,(short)0,HorizontalAlignment.LEFT,note.replace("NOTE","*****"),true);
    }catch(Exception e){
	e.printStackTrace();
    }
}
}
