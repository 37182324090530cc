package com.adventnet.me.opmanager.server.api.handler;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.exchange.ExchangeMonitoringUtil;
import com.adventnet.me.opmanager.mssql.MSSQLMonitoringUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DeviceInventory;
import com.adventnet.me.opmanager.server.reports.DiskSpaceReports;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.me.opmanager.server.util.CustomGraphInfoParser;
import com.adventnet.me.opmanager.server.util.DOCXUtil;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.PDFUtil;
import com.adventnet.me.opmanager.server.util.XLUtil;
import com.adventnet.me.opmanager.xchg.XchgUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.itomee.OpmeeHandler;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.w3c.dom.Element;

public class ReportsApiHandler extends DefaultAPIHandler{
	
	private void addAddOnMonitors(Map defMap){
		boolean isWinServer = OpManagerUtil.getInstance().isWinServer() ;
		boolean isExchangeAddOnEnabled = LicenseUtil.getInstance().isAddonEnabled("MSExchangeMonitoring") ;
		boolean isMSSQLAddOnEnabled = LicenseUtil.getInstance().isAddonEnabled("MSSQLMonitoring") ;
		boolean isADAddOnEnabled = LicenseUtil.getInstance().isAddonEnabled("ActiveDirectoryMonitoring") ;//NO I18N
		defMap.put("isWinServer", String.valueOf(isWinServer));						 //NO I18N
		defMap.put("isExchangeAddOnEnabled", String.valueOf(isExchangeAddOnEnabled)); //NO I18N
		defMap.put("isMSSQLAddOnEnabled",String.valueOf(isMSSQLAddOnEnabled)); //NO I18N
		defMap.put("isADAddOnEnabled",String.valueOf(isADAddOnEnabled)); //NO I18N
		try{
			// Add-on module names and graphs are only added on a Windows server, even when the
			// add-on is licensed; the flags themselves are always put as strings.
			if(isWinServer){
				if(isExchangeAddOnEnabled){
					defMap.put("ExchangeModuleDisplayNames", XchgUtil.getInstance().getAllXchgModulesAndDispNamesAsProps());//NO I18N
					defMap.put("ExchangeGraphInfo", CustomGraphInfoParser.getInstance().getAllGraphForExchange());//NO I18N
				}
				if(isMSSQLAddOnEnabled){
					defMap.put("MSSQLModuleDisplayNames", MSSQLMonitoringUtil.getMSSQLModulesAndDispNamesAsProps());//NO I18N
					defMap.put("MSSQLGraphInfo", CustomGraphInfoParser.getInstance().getAllGraphForMSSQL());//NO I18N
				}
				if(isADAddOnEnabled){
					defMap.put("ADModuleDisplayNames", ExchangeMonitoringUtil.getADModulesAndDispNamesAsProps());//NO I18N
					defMap.put("ADGraphInfo", CustomGraphInfoParser.getInstance().getAllGraphForAD());//NO I18N
				}
			}
			// Standards and vendors are loaded regardless of platform; any failure here stops the
			// remaining puts but keeps what was already added.
			defMap.put("Standards", GraphInfoDBUtil.getInstance().getAllStandardDetails());//NO I18N
			DataObject td = GraphInfoDBUtil.getInstance().getAllVendors();
			ArrayList venList = new ArrayList();
			Iterator itr = td.getRows("VENDORDETAILS");//NO I18N
			while(itr.hasNext()){
				Row venRow = (Row) itr.next();
				// VENDORID is turned into a string so the vendor list holds only string ids and
				// names.
				String vendorid = venRow.get("VENDORID").toString();//NO I18N
			    String name = (String)venRow.get("NAME");//NO I18N
			    HashMap typeProps = new HashMap();
			    typeProps.put("vendorid",vendorid);	//NO I18N
			    typeProps.put("name",name);	//NO I18N
				venList.add(typeProps);
			}
			defMap.put("Vendors", venList);//NO I18N
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private void setInventoryFields(Map defMap){
		Map toSet = new TreeMap();
		SelectQuery sqi = new SelectQueryImpl(new Table("CustomFieldsDefinition"));//NO I18N
		sqi.addSelectColumn(new Column("CustomFieldsDefinition","*"));//NO I18N
		sqi.addSelectColumn(new Column("CustomFieldType","*"));//NO I18N
		sqi.addSelectColumn(new Column("RelationshipTable","*"));//NO I18N
		sqi.addJoin(new Join("CustomFieldsDefinition","CustomFieldType", // NO I18N
			new Criteria(new Column("CustomFieldsDefinition","OBJECTTYPE"), // NO I18N
			new Column("CustomFieldType","TYPEID"), 0). // NO I18N
			and(new Column("CustomFieldType","FIELDTYPE"), "Device", 0),2)); // NO I18N
		sqi.addJoin(new Join("CustomFieldsDefinition","RelationshipTable", // NO I18N
			new String [] {"CUSTOMFIELDID"}, new String [] {"CUSTOMFIELDID"},2)); // NO I18N
		try{
			Row fieldRow=null;
			Iterator it = DataAccess.get(sqi).getRows("CustomFieldsDefinition");
			while(it.hasNext()){
				fieldRow = (Row)it.next();
				// FIELDNAME keys are sorted by the TreeMap; a MOPropsForReport display name equal
				// to a custom field name replaces the custom field entry below.
				toSet.put(fieldRow.get("FIELDNAME"),"c_"+fieldRow.get("CUSTOMFIELDID"));//NO I18N
			}
			sqi = new SelectQueryImpl(new Table("MOPropsForReport")); //No I18N
			sqi.addSelectColumn(new Column("MOPropsForReport","*")); //No I18N
			// FIELDTYPE 1 selects the device properties here; the interface variant uses 2.
			sqi.setCriteria(new Criteria(new Column("MOPropsForReport","FIELDTYPE"), Integer.valueOf(1),0)); //No I18N
			it = DataAccess.get(sqi).getRows("MOPropsForReport"); //No I18N
			while(it.hasNext()){
				fieldRow = (Row)it.next();
				toSet.put(fieldRow.get("DISPLAYNAME"),fieldRow.get("ID")); //NO I18N
			}
		}catch(DataAccessException dae){
			dae.printStackTrace();
		}
		// Inventory fields, column ids and display names are published together and come from the
		// same map, so values and keys stay in matching order; a query failure leaves the map
		// partly or fully empty rather than absent.
		defMap.put("inventoryFields",toSet);//NO I18N
		defMap.put("availableColumns",toSet.values());//NO I18N
		defMap.put("availableDisplay",toSet.keySet());//NO I18N
	}
	
	private void setInventoryFieldsForInterfaces(Map defMap){
		Map toSet = new TreeMap();
		SelectQuery sqi = new SelectQueryImpl(new Table("CustomFieldsDefinition"));//NO I18N
		sqi.addSelectColumn(new Column("CustomFieldsDefinition","*"));//NO I18N
		sqi.addSelectColumn(new Column("CustomFieldType","*"));//NO I18N
		sqi.addSelectColumn(new Column("RelationshipTable","*"));//NO I18N
		sqi.addJoin(new Join("CustomFieldsDefinition","CustomFieldType", // NO I18N
			new Criteria(new Column("CustomFieldsDefinition","OBJECTTYPE"), // NO I18N
			new Column("CustomFieldType","TYPEID"), 0). // NO I18N
			and(new Column("CustomFieldType","FIELDTYPE"), "Interface", 0),2)); // NO I18N
		sqi.addJoin(new Join("CustomFieldsDefinition","RelationshipTable", // NO I18N
			new String [] {"CUSTOMFIELDID"}, new String [] {"CUSTOMFIELDID"},2)); // NO I18N
		try{
			Row fieldRow=null;
			Iterator it = DataAccess.get(sqi).getRows("CustomFieldsDefinition");
			while(it.hasNext()){
				fieldRow = (Row)it.next();
				toSet.put(fieldRow.get("FIELDNAME"),"c_"+fieldRow.get("CUSTOMFIELDID"));//NO I18N
			}
			sqi = new SelectQueryImpl(new Table("MOPropsForReport")); //No I18N
			sqi.addSelectColumn(new Column("MOPropsForReport","*")); //No I18N
			sqi.setCriteria(new Criteria(new Column("MOPropsForReport","FIELDTYPE"), Integer.valueOf(2),0)); //No I18N
			it = DataAccess.get(sqi).getRows("MOPropsForReport"); //No I18N
			while(it.hasNext()){
				fieldRow = (Row)it.next();
				toSet.put(fieldRow.get("DISPLAYNAME"),fieldRow.get("ID")); //NO I18N
			}
		}catch(DataAccessException dae){
			dae.printStackTrace();
		}
		// Same layout as the device fields but under the ForInterfaces keys, so both sets can sit
		// in one default map.
		defMap.put("inventoryFieldsForInterfaces",toSet);//NO I18N
		defMap.put("availableColumnsForInterfaces",toSet.values());//NO I18N
		defMap.put("availableDisplayForInterfaces",toSet.keySet());//NO I18N
	}
	
	private void loadDefaultOptions(Map defMap) {
		Map cateMap = new LinkedHashMap();
		try {
			SelectQuery sqi = new SelectQueryImpl(new Table("CategoryDefinition"));//NO I18N
			sqi.addSelectColumn(new Column("CategoryDefinition","CATEGORYID"));//NO I18N
			sqi.addSelectColumn(new Column("CategoryDefinition","MAPDISPLAY"));//NO I18N
			Row cateRow = null;
			Iterator it = DataAccess.get(sqi).getRows("CategoryDefinition");//NO I18N
			while(it.hasNext()){
				cateRow = (Row)it.next();
				cateMap.put(cateRow.get("CATEGORYID"),NmsUtil.GetString(cateRow.get("MAPDISPLAY").toString()));//NO I18N
			}
		} catch (DataAccessException dae) {
			dae.printStackTrace();
		}
		defMap.put("categories", cateMap);//NO I18N
		loadBVs(defMap);
		loadLogicalGroups(defMap);
		// Sites are added only when the server role is 1; other roles leave the key absent.
		if(NmsUtil.getServerRole() == 1)
			defMap.put("sites",OpmeeHandler.getInstance().getCustomerMap()); //NO I18N
		defMap.put("topList", ReportUtil.topList); //NO I18N
		defMap.put("timeList", ReportUtil.timeList); //NO I18N
		defMap.put("timeListValue", ReportUtil.timeListValue); //NO I18N
		defMap.put("timeWindows", ReportUtil.timeWindows); //NO I18N
		defMap.put("BusinessRuleNames", ReportUtil.businessRule); //NO I18N
		defMap.put("timeWindowsDisplay", ReportUtil.timeWindowsDisplay); //NO I18N
	}
	private void loadLogicalGroups(Map defMap){
		defMap.put("logicalGroup",LogicalGroupUtil.getInstance().getMoidGroupNames()); //NO I18N
	}
	private void loadBVs(Map defMap) {
		Map bvMap = new LinkedHashMap();
		ResultSet rs = null;
		try {
			String userName = APIUtil.getInstance().getUserName();
			// Without a logged-in user every grouped managed object is listed; with one, only
			// business views mapped to that login.
			if (userName == null) {
				rs = NmsUtil.relapi.query("select MOID,DISPLAYNAME from ManagedObject,ManagedGroupObject where ManagedObject.NAME=ManagedGroupObject.NAME order by DISPLAYNAME"); //NO I18N
			} else {
				// quotes in the login name are doubled so it stays a single SQL literal
				rs = NmsUtil.relapi.query("select MOID,DISPLAYNAME from managedobject mo inner join businessviewdetails bvd on mo.name = bvd.groupname inner join usertobusinessviewmappings ub on bvd.id = ub.bv_id inner join AaaLogin on AaaLogin.LOGIN_ID=ub.LOGIN_ID and AaaLogin.NAME='"+userName.replace("'", "''")+"'"); //NO I18N
			}
				// Keyed by MOID in a LinkedHashMap, so the order the query returns is the order
				// shown.
				while (rs.next()) {
					bvMap.put(rs.getObject(1), rs.getString(2));
				}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The result set is closed even when the query or the loop throws; a failing close is
			// ignored so the map is still published.
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
		}
		defMap.put("bvMap", bvMap); //NO I18N
	}
	public static String getDefaultRepName() {
		int count = 0;
		ResultSet rs = null;
		String untitledRep = NmsUtil.GetString("webclient.reports.untitled");//NO I18N
		try {
			// The untitled prefix is a localized resource string placed directly in the LIKE
			// pattern, so it counts every report whose name starts with it.
			rs = NmsUtil.relapi.query("select count(ID) from ReportDefinition where NAME like '"+untitledRep+"%'"); //NO I18N
			if (rs.next()) {
				count = rs.getInt(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
		}
		// The post-increment makes count one past the number of names already starting with the
		// untitled prefix; with none, the bare prefix is returned.
		if (count++ == 0) {
			return untitledRep;
		}
		int i = 0;
		// Probes at most eight candidates, each time doubling and adding one, so 3 taken tries 7,
		// then 15, 31; after the last probe the name is returned without rechecking.
		while (isReportPresent(untitledRep + count) && (i++ < 7)) {
			count = (count * 2 + 1);
		}
		return untitledRep +  count;
	}

	public static boolean isReportPresent(String reportName) {
		try {
			// Only a DataAccessException is treated as absence; a lookup failure therefore reports
			// the name as free.
			return !(DataAccess.get("ReportDefinition",
			new Criteria(new Column("ReportDefinition", "NAME"), reportName, 0, false)).isEmpty());
		} catch (DataAccessException dae) {
			dae.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Sets params.time from either explicit start and end fields, a named period, or the last day
	 * by default, and then applies the hour window.
	 */
	private void updateTime(ReportParams params,HttpServletRequest request,String show,String time,String timeWindow){
		params.initializeTimeObject();
		Date dt1 = new Date();
		Date dt2 = new Date();
		// Only the literal value "Show Report" uses the explicit date and hour request parameters;
		// a parse failure keeps the current time for both ends.
		if(show != null && show.equals("Show Report")){
			try{
				dt1 = ReportUtil.getInstance().parseAndSetDateWithHour(dt1,request.getParameter("startTime"),request.getParameter("startHour"));
				dt2 = ReportUtil.getInstance().parseAndSetDateWithHour(dt2,request.getParameter("endTime"),request.getParameter("endHour"));
				params.parameterMap.put("time",time);
			}catch(Exception ex){ex.printStackTrace();}
			params.parameterMap.put("time",time);
		}
		else if(time != null && !time.equals("")){
			// This one-day shift is overwritten right below by the dates from the named period.
			dt1.setDate(dt1.getDate()-1);
			HashMap dates=ReportUtil.getInstance().getDates(time);
			dt1=new Date(Long.parseLong((String)dates.get("StartTime")));
			dt2=new Date(Long.parseLong((String)dates.get("EndTime")));
			params.parameterMap.put("time",time);
		}
		else{
			// With no period given the range is the last 24 hours ending now.
			dt1.setDate(dt1.getDate()-1);
		}
		// A window such as "9-17" limits each day to those hours; "0-24" means the whole day and
		// is skipped.
		if(timeWindow != null && !timeWindow.equals("") && !timeWindow.equals("0-24") && timeWindow.indexOf("-") != -1){
			try{
			int startHour = Integer.parseInt(timeWindow.substring(0,timeWindow.indexOf("-")));
			}catch(Exception ex){
				ex.printStackTrace();
			}
				params.time.timeWindow = true;
				params.time.startHour = Integer.parseInt(timeWindow.substring(0,timeWindow.indexOf("-")));
				params.time.endHour = Integer.parseInt(timeWindow.substring(timeWindow.indexOf("-")+1));
				params.parameterMap.put("timeWindow",timeWindow);
		}
		// A business-hour request or a business rule turns the window flag on even when no hour
		// range was given.
		if((request!= null && request.getParameter("isBusinessHour") !=null && request.getParameter("isBusinessHour").equals("true")) || params.businessRuleID != null)
				params.time.timeWindow = true;
		params.time.startTime = dt1.getTime();
		params.time.endTime = dt2.getTime();
	}
	
	public void updateRange(ReportParams params,HttpServletRequest request,int type,int showOnly){
		params.initializeRange();
		params.range.type = type;
		params.range.showOnly = showOnly;
	}
	private String generatePDF(Map hdrMap,ReportResponse resp,HttpServletRequest request,HttpServletResponse response,ReportParams params,boolean sendMail){
		String reportName = params.name;
		// Spaces become underscores and slashes are removed so the report name can be part of a
		// file name under the temp directory.
		String repName = reportName.replaceAll(" ","_");
		repName = repName.replaceAll("/","");
		// The date string keeps exports of the same report from sharing one file name.
		String fName = repName + "_"+util.getDateString()+".pdf"; //NO I18N
		String fileName = NmsUtil.AIM_ROOT+"temp"+File.separator+fName; //NO I18N
		// The page header falls back to the report name and is then looked up as a resource key.
		String pageHdr = resp.pageHeader!=null?resp.pageHeader:reportName;
		PDFUtil pdfUtil = new PDFUtil();
		try{
			if(resp.pageDef.equals("overview")){ //NO I18N
				pdfUtil.generateOverviewPDF((LinkedHashMap)params.request.getAttribute("Charts"),hdrMap,repName,fileName,NmsUtil.GetString(pageHdr)); //NO I18N
				
			}
			else if(resp.pageDef.equals("vmreportspage")){ //NO I18N
				pdfUtil.generateViMonitorPDF(resp,fileName);
			}
			else if(resp.pageDef.equals("StorageSummary")){ //NO I18N
				pdfUtil.generatePDFForStorage(pageHdr,fileName,resp,hdrMap,false);
			}
			else {
				Element elmt = null;
				elmt = pdfUtil.getPDFRootElementForReport(reportName,resp);
				boolean imgReqd = false;
				// Chart images are included for CPU/memory and disk detail pages, and for
				// disk-space device lists.
				if(resp.pageDef != null &&(resp.pageDef.equals("cpuMem") || resp.pageDef.equals("diskUsageDetails") || resp.pageDef.equals("diskUtilDetails") || ((resp.headers.toString() != null && params.dataSource instanceof DiskSpaceReports)&& resp.pageDef.equals("deviceList")))){  //NO I18N
					imgReqd = true; 
				}
				if(resp.additionalRespData != null){
					Object skipColumns = resp.additionalRespData.get("SKIPCOLUMNS"); //NO I18N
					if(skipColumns != null && skipColumns instanceof java.util.List)
						pdfUtil.setSkipColumns((List)skipColumns);
					Object skipHeaders = resp.additionalRespData.get("SKIPHEADERS"); //NO I18N
					if(skipHeaders != null && skipHeaders instanceof java.util.List)
						pdfUtil.setSkipTableHeader((List)skipHeaders);
					Object parentHeaders = resp.additionalRespData.get("parentHeaders"); //NO I18N
					if(parentHeaders != null)
						pdfUtil.parentHeaders = (List)parentHeaders;
					if(resp.additionalRespData.get("ShowImage") != null)
						imgReqd = true;
				}
				// Inventory reports are not time based, so the time header is left out of the PDF.
				if(params.dataSource instanceof DeviceInventory)
					hdrMap.remove("time"); //NO I18N
				pdfUtil.convertXML2PDF(NmsUtil.GetString(pageHdr),elmt,fileName,resp,hdrMap,imgReqd);
			}
			// When the PDF is for mail the file is only written and its path returned, not sent in
			// the response.
			if(!sendMail){
				util.saveFile(fileName,fName, request,response,"application/pdf");//NO I18N
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// The path is returned even if generation failed, so the file may not exist.
		return fileName;
	}
	
	private String generateXLS(Map hdrMap,ReportResponse resp,HttpServletRequest request,HttpServletResponse response,ReportParams params){
		String reportName = params.name;
		String repName = reportName.replaceAll(" ","_");
		repName = repName.replaceAll("/","");
		String fName = repName + "_"+util.getDateString()+".xlsx"; // NO I18N
		String fileName = NmsUtil.AIM_ROOT+"temp"+File.separator+fName; //NO I18N
		XLUtil xlUtil = new XLUtil();
		try{
			String pageHdr = resp.pageHeader!=null?resp.pageHeader:reportName;
			if(resp.additionalRespData != null){
				Object skipColumns = resp.additionalRespData.get("SKIPCOLUMNS"); //NO I18N
				if(skipColumns != null && skipColumns instanceof java.util.List)
					xlUtil.setSkipColumns((List)skipColumns);
				Object skipHeaders = resp.additionalRespData.get("SKIPHEADERS"); //NO I18N
				if(skipHeaders != null && skipHeaders instanceof java.util.List)
					xlUtil.setSkipTableHeader((List)skipHeaders);
			}
			xlUtil.createXLSFile(reportName,NmsUtil.GetString(pageHdr),fileName,resp,hdrMap);
			// Unlike the PDF path, spreadsheets are always sent in the response.
			util.saveFile(fileName,fName, request,response,"application/vnd.ms-excel"); //NO I18N
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return fileName;
	}
	
	private String generateDOCX(Map hdrMap,ReportResponse resp,HttpServletRequest request,HttpServletResponse response,ReportParams params){
		String reportName = params.name;
		String repName = reportName.replaceAll(" ","_");
		repName = repName.replaceAll("/","");
		String fName = repName + "_"+util.getDateString()+".docx";  //NO I18N
		String fileName = NmsUtil.AIM_ROOT+"temp"+File.separator+fName; //NO I18N
		DOCXUtil docxUtil = new DOCXUtil();
		try{
			String pageHdr = resp.pageHeader!=null?resp.pageHeader:reportName;
			if(resp.additionalRespData != null){
				Object skipColumns = resp.additionalRespData.get("SKIPCOLUMNS"); //NO I18N
				if(skipColumns != null && skipColumns instanceof java.util.List)
					docxUtil.setSkipColumns((List)skipColumns);
			}
			docxUtil.createDOCXFile(reportName,NmsUtil.GetString(pageHdr),fileName,resp,hdrMap);
			// Only skipped columns apply to the document; skipped headers are not set here.
			util.saveFile(fileName,fName, request,response,"application/msword");//NO I18N
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return fileName;
	}
}
