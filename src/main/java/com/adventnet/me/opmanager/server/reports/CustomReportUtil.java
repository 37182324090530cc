/*
 * Loads saved custom and advanced report definitions and turns them into data for charts, tables
 * and exported files. Key/value rows from AddnlReportParams are read into a CustomReportParams,
 * which getReportParams converts into a ReportParams with a millisecond time range. Query builders
 * create one UNION ALL block per stats table and record the block count in unionQueryCount. Their
 * callers bind every device and monitor name once per block, then fold the rows into series maps
 * for graphs or row maps for tables. The PhantomJS exporters load a page from this server, call a
 * page function with a JSON object of variables, and return the path of the written PDF.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.appmanager.AppManagerAuthUtil;
import com.adventnet.me.appmanager.AppManagerRequestUtil;
import com.adventnet.me.opmanager.server.ScheduleReports.ScheduleReports;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.process.ProcessMonitorUtil;
import com.adventnet.me.opmanager.server.report.ReportDataUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.report.ReportsDataStore;
import com.adventnet.me.opmanager.server.report.ReportsLogger;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.PDFUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.server.util.XLUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.advancedreports.AdvReportsConstants;
import com.calvodex.opmanager.server.advancedreports.AdvancedReportsDataStore;
import com.calvodex.opmanager.server.advancedreports.AdvancedReportsUtil;
import com.calvodex.opmanager.server.advancedreports.Module;
import com.calvodex.opmanager.server.advancedreports.ondemandreports.OnDemandReportUtil;
import com.calvodex.opmanager.server.advancedreports.ondemandreports.ProbeRequestConstants;
import com.calvodex.opmanager.server.reportbuilder.ReportBuilder;
import com.calvodex.opmanager.server.util.BusinessHoursInReport;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.phantomjs.export.api.CustomExport;
import com.phantomjs.export.api.CustomExportUtil;
import com.phantomjs.export.api.PDFConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one shared instance reached through getInstance. Raw collections are used throughout, so
 * the unchecked and raw-type warnings are suppressed for the whole class.
 */
@SuppressWarnings({"rawtypes","unchecked"})
public class CustomReportUtil {
	// This is set again by every query builder before it returns. The callers build the query and
	// copy this count in one block synchronized on the instance, and their binding loops use the
	// copy, because another query built in between would change it.
	int unionQueryCount=0;//Number of tables joined with UNION ALL in the last built query
	// ID of the ReportDataSource row whose CLASSNAME is the CustomReports class. It is looked up
	// once in the static block below and stays null if that lookup throws.
	public static Long customreportID = null;
	// Host name that every export URL prefers. When it is null or blank, the export methods fall
	// back to the canonical name of the local host.
	public static String hostName = NmsUtil.getParameter("report_alias_name");
	// ID of the "Advanced Reports" ReportType. getcustomReportParams compares a definition's TYPE
	// with it to choose between advanced and custom parsing, and getAllAdvancedReports filters on
	// it.
	public static Long advReportType = null;
	// Used only by deleteCreatedFile; the other methods log through OpManagerLogger.
	private ReportsLogger logger = new ReportsLogger(CustomReportUtil.class.getName());
	// ID of the "Custom Reports" ReportType, which getReportList uses as its filter.
	public static Long reportType = null;
	static {
		// Each of the three lookups has its own try block, so a failed lookup does not skip the
		// others. Any exception is printed and leaves that field null.
		try{
			customreportID = (Long)DataAccess.get("ReportDataSource",new Criteria(new Column("ReportDataSource", "CLASSNAME"),"com.adventnet.me.opmanager.server.reports.CustomReports",QueryConstants.EQUAL)).getRow("ReportDataSource").get("ID");}
		catch(Exception e){e.printStackTrace();}
		
        try{
        			reportType = (Long)DataAccess.get("ReportType",new Criteria(new Column("ReportType", "NAME"),"Custom Reports",QueryConstants.EQUAL)).getRow("ReportType").get("ID");}
        catch(Exception e){e.printStackTrace();}
        try{
        			advReportType = (Long)DataAccess.get("ReportType",new Criteria(new Column("ReportType", "NAME"),"Advanced Reports",QueryConstants.EQUAL)).getRow("ReportType").get("ID");}
	       catch(Exception e){e.printStackTrace();}
	}
	
	/**
	 * Maps the interface monitor names to the column expressions used in the sub query of the interface report.
	 */
	public static final HashMap<String, String> MONITOR_MAP = new HashMap<String,String>();
	static {
		// Each value is a select expression for the interface sub query, and its alias matches the
		// SUBQUERY_MAP value for the same key. Traffic is octets times 8 times 1000 divided by
		// DELTATIME. For example, 1,500,000 octets with DELTATIME 60000 gives 200,000.
		MONITOR_MAP.put("Interface Rx Traffic", "SUM(((INOCTETS*8*1000)/DELTATIME)) as intraffic");
		MONITOR_MAP.put("Interface Tx Traffic", "SUM(((OUTOCTETS*8*1000)/DELTATIME)) as outtraffic");
		MONITOR_MAP.put("PacketsIN", "round(SUM(((INUCAST+INDISCARDS+INERRORS+INUNKNOWNPROTOS+HCINMCAST+HCINBCAST)/DELTATIME)*1000),2) as inPackets");
		MONITOR_MAP.put("Pactesout", "round(SUM(((OUTUCAST+HCOUTMCAST+HCOUTBCAST)/DELTATIME)*1000),2) as outPackets");
		// The error and discard entries are bare columns, not aggregates. getinterfacedata lists
		// these four columns in its GROUP BY, so they can be selected next to the SUM expressions.
		MONITOR_MAP.put("Interface Rx Errors", "INERRORS");
		MONITOR_MAP.put("Interface Tx Errors", "OUTERRORS");
		MONITOR_MAP.put("Interface Rx Discards", "INDISCARDS");
		MONITOR_MAP.put("Interface Tx Discards", "OUTDISCARDS");
		// The CAST makes the division run in numeric rather than integer arithmetic, and adding
		// 0.01 to the speed keeps a zero speed from dividing by zero. For example, 750,000 octets,
		// DELTATIME 60000 and IFSPEEDIN 100000 give about 100.00 percent.
		MONITOR_MAP.put("Interface Rx Utilization", "round(SUM((CAST(INOCTETS AS numeric)*8*1000*100)/(DELTATIME*(IFSPEEDIN+0.01))),2) as inutilization");
		MONITOR_MAP.put("Interface Tx Utilization", "round(SUM((CAST(OUTOCTETS AS numeric)*8*1000*100)/(DELTATIME*(IFSPEEDOUT+0.01))),2) as oututilization");
	}

	// Maps the stored time-period codes (TIMEPERIOD of ReportDefaultTimePeriod) to localized
	// labels. getParamsFromDB shows the label directly, while getdata compares the label with
	// English text to choose its display key.
	public static final HashMap<String,String> TIMEPERIOD_NAMES = new HashMap<String,String>();
	static {
		TIMEPERIOD_NAMES.put("twelvehours", NmsUtil.GetString("webclient.reports.timeframe.last12hrs"));
		TIMEPERIOD_NAMES.put("Today", NmsUtil.GetString("webclient.reports.timeframe.today"));
		TIMEPERIOD_NAMES.put("Yesterday", NmsUtil.GetString("webclient.reports.timeframe.yesterday"));
		TIMEPERIOD_NAMES.put("thisweek", NmsUtil.GetString("webclient.reports.timeframe.thisweek"));
		TIMEPERIOD_NAMES.put("lastweek", NmsUtil.GetString("webclient.reports.timeframe.lastweek"));
		TIMEPERIOD_NAMES.put("thismonth",NmsUtil.GetString("webclient.reports.timeframe.thismonth"));
		TIMEPERIOD_NAMES.put("Last_7_Days", NmsUtil.GetString("webclient.reports.timeframe.last7days"));
		TIMEPERIOD_NAMES.put("Last_30_Days", NmsUtil.GetString("webclient.reports.timeframe.last30days"));
		TIMEPERIOD_NAMES.put("Last_Month", NmsUtil.GetString("webclient.reports.timeframe.lastmonth"));
		TIMEPERIOD_NAMES.put("twfourhours", NmsUtil.GetString("webclient.reports.timeframe.last24hrs"));	
		TIMEPERIOD_NAMES.put("custom", NmsUtil.GetString("webclient.reports.topN.custperiod"));
	}

	/**
	 * Maps the interface monitor names to the column aliases of the sub query, as read by the outer query.
	 */
	public static final HashMap<String, String> SUBQUERY_MAP = new HashMap<String,String>();
	static {
		// Each value must equal the alias or column named by MONITOR_MAP for the same key.
		// getinterfacedata uses it both to list the outer select columns and to read each value
		// from the result set.
		SUBQUERY_MAP.put("Interface Rx Traffic", "intraffic");
		SUBQUERY_MAP.put("Interface Tx Traffic", "outtraffic");
		SUBQUERY_MAP.put("PacketsIN", "inPackets");
		SUBQUERY_MAP.put("Pactesout", "outPackets");
		SUBQUERY_MAP.put("Interface Rx Errors", "INERRORS");
		SUBQUERY_MAP.put("Interface Tx Errors", "OUTERRORS");
		SUBQUERY_MAP.put("Interface Rx Discards", "INDISCARDS");
		SUBQUERY_MAP.put("Interface Tx Discards", "OUTDISCARDS");
		SUBQUERY_MAP.put("Interface Rx Utilization", "inutilization");
		SUBQUERY_MAP.put("Interface Tx Utilization", "oututilization");
	}
	public static final String FS = File.separator;
	public static final String OPM_HOME = PureUtils.rootDir;
	// Directory for temporary export files. initializeWEBKit creates it when it is missing, and
	// the export methods create their temp files in it.
	public static File exportLocation= new File(OPM_HOME + FS + "Export"+FS+ "output");
	// Properties file that updatePropertyFile rewrites and that CustomExportUtil.startCustomExport
	// reads when the export service starts.
	public static final String CE_PROPERTY = OPM_HOME + FS + "Export" + FS + "customExport.properties";
    public static final String SCRIPT_LOCATION = OPM_HOME + FS + "Export"+FS+ "script"+FS;
    // JSON file written by updateSLLConfiguration only when the server protocol is https.
    public static final String SSLCONFIG_LOCATION = SCRIPT_LOCATION + FS + "config.json";
    // Path of the PhantomJS executable. On non-Windows servers the static block checks that this
    // file exists.
    public static final String WEBKIT_LOCATION = OPM_HOME + FS + "Export" + FS + "phantomJs" + FS
        + "phantomjs";
	public static final String SINGLE_QUOTE = "'";
	// Separator used by getCriteria to join placeholders.
	public static final String COMMA = ",";

	// Appended to the WHERE clause of every stats query built here, so polled-data entries with
	// these names never reach a report. It starts with " AND", so it must follow a complete
	// condition.
	public static final String EXCLUDE_PD_NAMES = " AND pd.NAME NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType',"
            + "'hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM')";
	
	// Read once at class load. getTopQuery uses it to choose between MySQL user-variable ranking
	// and the RANK() window function.
	private static final String DB_TYPE = PureServerUtils.getDatabaseName();
	// Compared case-insensitively with the graphReportType in addnlParams to switch
	// getReportDataInArray to averaged data.
	private static final String AVERAGE="Average";//$NON-NLS-1$
	// Starts true. It becomes false when the executable is missing on a non-Windows server, or
	// when the check itself throws.
	public static boolean webkitExistence = true;

	static
	{
		try {
			// On Windows the file check is skipped, so the flag stays true there.
			if(!OpManagerUtil.getInstance().isWinServer() && !new File( WEBKIT_LOCATION).isFile())
			{
				webkitExistence=false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			webkitExistence=false;
		}
	}

	// This is a single shared instance. Since unionQueryCount is a field of it, concurrent report
	// requests share that counter and read it under a lock on the instance.
	private static  CustomReportUtil util = new CustomReportUtil();
	// Private so that all callers share the single instance, and with it the unionQueryCount
	// field.
	private CustomReportUtil() {}

	public static CustomReportUtil getInstance() {
		return util;
	}

	// Returns one map with ReportId and Name for each ReportDefinition whose TYPE equals
	// reportType. The result is an empty list when there are no rows or when the lookup throws, so
	// callers cannot tell those two cases apart.
	public ArrayList getReportList(){
		ArrayList list = new ArrayList();
		try {
			DataObject obj = DataAccess.get("ReportDefinition", new Criteria(new Column("ReportDefinition", "TYPE"),reportType,QueryConstants.EQUAL));
			if(obj.isEmpty()){
				return list;
			}
			Iterator<Row> it = obj.getRows("ReportDefinition");
			while(it.hasNext()) {
				Map map = new HashMap();
				Row report = it.next();
				map.put("ReportId", report.get("ID"));
				map.put("Name", report.get("NAME"));
				list.add(map);
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	/**
	 * Returns the report definition, default time period and additional params of the report with the given id
	 * @param originalID
	 * @return
	 * @throws DataAccessException
	 */
	public DataObject getCustomReportDetails(Long originalID) throws DataAccessException {
		// Left joins keep a definition that has no default time period or no extra parameter rows.
		// AddnlReportParams holds one row per key/value pair, so a report usually brings several
		// such rows.
		SelectQuery sq = new SelectQueryImpl(new Table("ReportDefinition"));
		sq.addSelectColumn(new Column("ReportDefinition", "*"));
		sq.addSelectColumn(new Column("ReportDefaultTimePeriod", "*"));
		sq.addSelectColumn(new Column("AddnlReportParams", "*"));
		sq.addJoin(new Join("ReportDefinition","ReportDefaultTimePeriod",new String[]{"ID"},new String[]{"REPORTID"},Join.LEFT_JOIN));
		sq.addJoin(new Join("ReportDefinition","AddnlReportParams",new String[]{"ID"},new String[]{"ID"},Join.LEFT_JOIN));//No i18n
		sq.setCriteria(new Criteria(new Column("ReportDefinition", "ID"),originalID,QueryConstants.EQUAL));
		return DataAccess.get(sq);

	}

	/**
	 * Returns the report definition, default time period and additional params of the report with the given name
	 * @param repName
	 * @return
	 * @throws DataAccessException
	 */
	public DataObject getCustomReportDetails(String repName) throws DataAccessException {
		// Same query shape as the ID lookup, filtered on NAME. scheduleAdvancedReport uses it
		// because schedules store report names rather than IDs.
		SelectQuery sq = new SelectQueryImpl(new Table("ReportDefinition"));
		sq.addSelectColumn(new Column("ReportDefinition", "*"));
		sq.addSelectColumn(new Column("ReportDefaultTimePeriod", "*"));
		sq.addSelectColumn(new Column("AddnlReportParams", "*"));
		sq.addJoin(new Join("ReportDefinition","ReportDefaultTimePeriod",new String[]{"ID"},new String[]{"REPORTID"},Join.LEFT_JOIN));
		sq.addJoin(new Join("ReportDefinition","AddnlReportParams",new String[]{"ID"},new String[]{"ID"},Join.LEFT_JOIN));//No i18n
		sq.setCriteria(new Criteria(new Column("ReportDefinition", "NAME"),repName,QueryConstants.EQUAL));
		return DataAccess.get(sq);

	}

   

	// Builds the ReportParams that the query builders read. view, tableView and combinedTable go
	// into parameterMap. graphReportType goes into addnlParams only when it is set, and
	// getReportDataInArray checks addnlParams for null before reading from it. The time range is
	// then set in milliseconds.
	public ReportParams getReportParams(CustomReportParams cusParams){
		ReportParams params = new ReportParams();
		params.parameterMap= new HashMap<>();
		params.parameterMap.put("view", cusParams.view);
		params.parameterMap.put("tableView", cusParams.tableview);
		params.parameterMap.put("combinedTable", cusParams.combinedTable);
		if(cusParams.graphReportType != null){
			params.addnlParams = new HashMap<>();
			params.addnlParams.put("graphReportType", cusParams.graphReportType);
		}
		params.initializeTimeObject();
		// A "custom" period combines the saved start and end dates with their hours. Any other
		// code is resolved by ReportUtil.getDates into StartTime and EndTime strings, which are
		// parsed into Longs.
		if("custom".equals(cusParams.timePeriod)){
			
			Date dt1 = ReportUtil.getInstance().parseAndSetDateWithHour(new Date(), cusParams.startTime, cusParams.startHour);
			Date dt2 = ReportUtil.getInstance().parseAndSetDateWithHour(new Date(), cusParams.endTime, cusParams.endHour);
			params.time.startTime = dt1.getTime();
			params.time.endTime = dt2.getTime();			
		} else{
			Map<String,String> timeMap =  ReportUtil.getInstance().getDates(cusParams.timePeriod);
			params.time.startTime = new Long( timeMap.get("StartTime"));
			params.time.endTime =   new Long(timeMap.get("EndTime"));
		}
		// The window has the form "start-end" in hours. Null, empty and "0-24" all mean the whole
		// day and leave timeWindow off.
		String timeWindow = cusParams.timeWindow;
		if(timeWindow != null && !timeWindow.equals("")  && !timeWindow.equals("0-24")) {
			try {
				Integer.parseInt(timeWindow.substring(0,timeWindow.indexOf("-")));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			params.time.timeWindow = true;

			// For "9-18", the text before the dash gives startHour 9 and the text after it gives
			// endHour 18.
			params.time.startHour = Integer.parseInt(timeWindow.substring(0,timeWindow.indexOf("-")));
			params.time.endHour = Integer.parseInt(timeWindow.substring(timeWindow.indexOf("-")+1));
		}
		return params;
	}
	/**
	 * Starts the PhantomJS export.
	 * creates temporary folder for storing the Temporary PDF
	 */
	public void initializeWEBKit(){
		// The order matters: the property file is rewritten first so that startCustomExport reads
		// the current executable and script paths. The output directory is created before export
		// starts, and the SSL file is written last. Exceptions are printed, not thrown.
		try {
			//updating the property file with code parameters
			updatePropertyFile();
			
			// mkdir creates only the last directory level, so the Export directory above it must
			// already exist.
			if(!exportLocation.exists())
			{
				try {
					exportLocation.mkdir();
				} catch (Exception e) {

					e.printStackTrace();
				}
			}
			CustomExportUtil.startCustomExport(null, CE_PROPERTY);
		} catch (Exception e) {
			e.printStackTrace();
		}
		//supporting https URL for export
		if("https".equals(NmsUtil.getProtocolName())){
			updateSLLConfiguration();
		}
	}
	/**
	 * This method will modify the customExport property file with dynamic parameters like command location and scripts location
	 */
	private void updatePropertyFile() {
		// Loads the existing properties, replaces only COMMANDLOCATION and SCRIPTLOCATION, and
		// stores everything back, so other keys survive. Loading must finish before the
		// FileOutputStream opens, because opening it truncates the file.
		FileInputStream propsIn=null;
		FileOutputStream propsOut=null;
		try {
			propsIn= new FileInputStream(CE_PROPERTY);
			Properties props= new Properties();
			props.load(propsIn);
			props.setProperty("COMMANDLOCATION", WEBKIT_LOCATION);
			props.setProperty("SCRIPTLOCATION", SCRIPT_LOCATION);
			propsOut= new FileOutputStream(CE_PROPERTY);
			props.store(propsOut, "");
		} 
		catch (IOException io) {
			io.printStackTrace();
		}
		finally{
			// Each stream is closed in its own try block, so a failure closing the input still
			// lets the output be closed.
			try{
				if(propsIn!=null){
				propsIn.close();}
			}catch(Exception e){
				e.printStackTrace();
			}
			try{
				if(propsOut!=null){
				propsOut.close();}
			}catch(Exception e){
				e.printStackTrace();
			}

		}
	}
	// A string of only spaces counts as valid here; only null and the empty string are rejected.
	private boolean isValidInput(String value)
	{
		return (value!=null && !value.equals("")); //No i18n
	}

	/**
	 * Converts a length in pixels to a PDF page dimension, including the margins on both sides.
	 * @param length
	 * @param margin
	 * @param dpi
	 * @return
	 */
	private double getPDFDimension(double length,double margin,double dpi)
	{
		// Page dimension is the length divided by dpi plus the margin on both sides. For example,
		// 1000 at 71.8 dpi with margin 0.5 gives 13.93 + 1.0 = 14.93.
		return length/dpi+margin*2;
	}

	// Renders a chart or table into a PDF with PhantomJS. It loads export.html from this server,
	// runs generatePDF with the variables chosen by cs.moduleTypeForExport, and captures
	// #zchartgraph once the page sets window.canvasLoded. It returns the absolute path of the
	// written file, or null if any step throws.
	public String generateZChart(JSONObject data, File destination, CustomReportParams cs){

		try{
			double canvasWidth = 1000; // Default Width
			double canvasHeight = 250; // Default Height
			double pdfMargin = 0.5;
			// Passed only to the at-a-glance and availability setters (modules 4 and 5).
			boolean plotOnly = false;
			// The type is fixed to "pdf", so the PDF branch below is the one that sets the page
			// size.
			String type = "pdf";//No i18n
			String function =  "";//No i18n
			File outFile= null;
			if(destination==null){
				// A temp file in exportLocation is removed when the JVM exits. A destination
				// supplied by the caller is left in place.
				outFile = File.createTempFile("chart", "tmp."+type,exportLocation);
				outFile.deleteOnExit();
			} else {
				outFile = destination;
			}			

			com.phantomjs.export.api.CustomExport ce = new com.phantomjs.export.api.CustomExport();
			ce.addViewPortWidth((int)canvasWidth);

			if (type.equals("pdf"))//No i18n
			{
				double dpi = 71.8; //DPI Value
				double length = 20.0d; // Max Length
				// PHANTOM_DPI_VALUE replaces the dpi, and the page length is then recomputed as
				// 1180/dpi plus twice the margin. For example, dpi 100 gives 11.8 + 1.0 = 12.8.
				// Without the parameter the length stays 20.
				if(NmsUtil.getParameter("PHANTOM_DPI_VALUE")!=null){
					dpi = Double.parseDouble(NmsUtil.getParameter("PHANTOM_DPI_VALUE"));
					length = 1180/dpi+pdfMargin*2;
				}

				// With the default dpi 71.8, the 1000-wide canvas gives a page width of 14.93.
				double pdfWidth = getPDFDimension(canvasWidth, pdfMargin, dpi);
				PDFConfig pdfConfig = new PDFConfig(pdfWidth, length);
				pdfConfig.addMargin(pdfMargin);
				ce.addPdfParams(pdfConfig);
			} else if(type.equals("png"))//No i18n
			{
				ce.addQuality(50);
			} else if(type.equals("jpg"))//No i18n
			{
				ce.addQuality(95);
			}

			String port = NmsUtil.getWebServerPort();
			String protocol = NmsUtil.getProtocolName() + "://";//No i18n
			String aliasHostName = "";

			// The configured alias is preferred so that the rendering process reaches the server
			// under a name it can resolve.
			if(hostName!=null && !hostName.trim().isEmpty()){
				aliasHostName = hostName;
			}else{
				aliasHostName = InetAddress.getLocalHost().getCanonicalHostName();
			}
			// A fully qualified name that ends with "." loses that final dot before it goes into
			// the URL.
			aliasHostName = aliasHostName.endsWith(".")? aliasHostName.substring(0,aliasHostName.length()-1):aliasHostName;//No i18n//removes the '.' at the end of the hostname

			// The page is served by this same server, on its own protocol and web port.
			String url = protocol +  aliasHostName + ":" +  port + "/apiclient/fluidicv2/export.html";//No i18n

			// The disclaimer is added only when the system setting DisclaimerText equals "true",
			// ignoring case. The "dis" variable then holds the NOTE prefix followed by the
			// localized disclaimer.
			String isDsclimrtxtNeeded = (String)OpManagerServerUtil.systemSettingsProps.get("DisclaimerText");// to checked for enable disclaimer text or not.
			boolean isDisclaimertextNeeded = isDsclimrtxtNeeded!=null&&isDsclimrtxtNeeded.equalsIgnoreCase("true")?true:false;
			StringBuffer disclaimerText = new StringBuffer("*** NOTE ::: ");
			disclaimerText.append(NmsUtil.GetString("webclient.pdfxls.disclaimer"));
			Properties jsVariables = new Properties();
			if(isDisclaimertextNeeded)jsVariables.setProperty("dis",disclaimerText.toString());

			// A missing module type is only logged. Processing continues and reaches the switch
			// below.
			if(cs.moduleTypeForExport != null && !cs.moduleTypeForExport.equals("")){
				jsVariables.setProperty("module", cs.moduleTypeForExport);
			}else{
				OpManagerLogger.printErr(1, "CustomReportUtil::: generateZChart::: Module Type For Export is not defined. Export / Schedule failed", new Exception("Export Failed"));
			}

			// Selects the page variables for each module code. A null code makes this string
			// switch throw a NullPointerException, which the outer catch turns into a null return.
			// Codes without a case send only module and, when enabled, dis.
			switch(cs.moduleTypeForExport){

			case "1":

				setRCAJsVariables(cs,data, jsVariables);
				break;

			case "2":

				setReportBuilderGraphJsVariables(cs, data,jsVariables);
				break;

			case "3":

				setReportBuilderTableJsVariables(cs, data,jsVariables);
				break;

			case "4":

				setIntfAtaGlanceJsVariables(cs, data,jsVariables,canvasWidth,canvasHeight,plotOnly);
				break;

			case "5":

				setAvailabilityGraphJsVariables(cs, data,jsVariables,canvasWidth,canvasHeight,plotOnly);
				break;

			case "8":

				setDevAtAGlanceJsVariables(cs, data, jsVariables);
				break;

			case "9":

				setMonitorSnapshotDetailsJsVariables(cs, data, jsVariables);
				break;

			// Codes 10, 11 and 12 share one set of variables; the page tells them apart by module.
			case "10" :
			case "12" :
			case "11" :
				setDefaultPolicyNameJsVariables(cs, data, jsVariables);
				break;
			}

			// Only the element with this id is captured, not the whole page.
			ce.addSelector("#zchartgraph");
			ce.addFileName(outFile.getAbsolutePath());//No i18n
			ce.addURL(url);
			ce.addOutType(type);

			// The script is "var jsVariables = {...};generatePDF(jsVariables)". The page sets
			// window.canvasLoded when drawing is done, and the export waits for that flag up to
			// the limit given below.
			StringBuffer functionBody = new StringBuffer(" var jsVariables = " );
			functionBody.append(APIUtil.getInstance().mapToJSONObject(jsVariables));
			functionBody.append(";generatePDF(jsVariables)" );
			function = functionBody.toString();
			ce.addJSExecution(null, function);
			ce.addWaitFor("window.canvasLoded");
			ce.addMaxWaitingTimeForCondition(50000);
			File exportedFile = (File)CustomExportUtil.exportFromPhantomjs(ce);
			return exportedFile.getAbsolutePath();//No i18n

		} catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	// Variables for module 1. Properties rejects null values, so rcaName, rcaDescription,
	// rcaEventsData and timeToDisplay must all be set. generatedTime is the current epoch time in
	// milliseconds, as text.
	private void setRCAJsVariables(CustomReportParams cs,JSONObject data, Properties jsVariables) {

		jsVariables.setProperty("module", cs.moduleTypeForExport);

		jsVariables.setProperty("rcaName", cs.rcaName);
		
		jsVariables.setProperty("rcaDescription",cs.rcaDescription);

		jsVariables.setProperty("rcaGraphData", data.toString());

		jsVariables.setProperty("rcaEventsData", cs.rcaEventsData.toString());

		jsVariables.setProperty("generatedTime", String.valueOf(System.currentTimeMillis()));
		
		jsVariables.setProperty("timePeriod", cs.timeToDisplay);
	}
	// Variables for module 2. timekey and graphType fall back to "" because Properties.setProperty
	// throws on a null value. The other fields used here must therefore be non-null.
	private void setReportBuilderGraphJsVariables(CustomReportParams cs,
			JSONObject data, Properties jsVariables) {

		jsVariables.setProperty("module", cs.moduleTypeForExport);
		
		jsVariables.setProperty("data", data.toString());
		
		jsVariables.setProperty("repname", cs.reportName);
		
		jsVariables.setProperty("timeperiod", cs.timeToDisplay);
		
		jsVariables.setProperty("genString", NmsUtil.GetString("webclient.reports.ataglance.genat") + "  "+ ReportUtil.getInstance().formatDefaultTime(new Date()));
		
		if(cs.timePeriod != null){
			jsVariables.setProperty("timekey", cs.timePeriod);
		}else{
			jsVariables.setProperty("timekey", "");
		}
		if(cs.graphType != null){
			jsVariables.setProperty("graphType", cs.graphType);
		}else{
			jsVariables.setProperty("graphType", "");
		}

	}
	// Variables for module 3. list tells the page whether the rows are interfaces: it is
	// "Interface" for the customInterface category and "NA" otherwise.
	private void setReportBuilderTableJsVariables(CustomReportParams cs,
			JSONObject data, Properties jsVariables) {
		
		jsVariables.setProperty("response", data.toString());
		
		jsVariables.setProperty("repname", cs.reportName);
		
		jsVariables.setProperty("timeperiod", cs.timeToDisplay);
		
		jsVariables.setProperty("tableView", cs.tabletypetoView);
		
		jsVariables.setProperty("genString", NmsUtil.GetString("webclient.reports.ataglance.genat") + " "+ ReportUtil.getInstance().formatDefaultTime(new Date()));
		
		if("customInterface".equals(cs.reportCategory))
		{
			jsVariables.setProperty("list", "Interface");
		}
		else
		{
			jsVariables.setProperty("list", "NA");
		}
		

	}

	// Variables for module 4. The canvas size and plotOnly flag are passed as text, for example
	// "1000.0" and "false".
	private void setIntfAtaGlanceJsVariables(CustomReportParams cs,
			JSONObject data, Properties jsVariables, double canvasWidth,
			double canvasHeight, boolean plotOnly) {

		jsVariables.setProperty("data", data.toString());
		
		jsVariables.setProperty("policyName", cs.policyName);
		
		jsVariables.setProperty("genAT", NmsUtil.GetString("webclient.reports.ataglance.genat")+" "+ ReportUtil.getInstance().formatDefaultTime(new Date()));
		
		jsVariables.setProperty("reptimeperiod", cs.timeKey);
		
		jsVariables.setProperty("inventorysnapType", cs.inventorysnapType);
		
		jsVariables.setProperty("repName", cs.reportName);
		
		jsVariables.setProperty("repTime", cs.timeToDisplay);
		
		jsVariables.setProperty("width", String.valueOf(canvasWidth));
		
		jsVariables.setProperty("height", String.valueOf(canvasHeight));
		
		jsVariables.setProperty("plotOnly", String.valueOf(plotOnly));

	}

	// Variables for module 5. tableDataJson carries the saved tableview text beside the graph
	// data.
	private void setAvailabilityGraphJsVariables(CustomReportParams cs,
			JSONObject data, Properties jsVariables, double canvasWidth,
			double canvasHeight, boolean plotOnly) {

		jsVariables.setProperty("data", data.toString());
		
		jsVariables.setProperty("tableDataJson", cs.tableview);
		
		jsVariables.setProperty("repName", cs.reportName);
		
		jsVariables.setProperty("genAT",NmsUtil.GetString("webclient.reports.ataglance.genat")+" "+ ReportUtil.getInstance().formatDefaultTime(new Date()));
		
		jsVariables.setProperty("width", String.valueOf(canvasWidth));
		
		jsVariables.setProperty("height", String.valueOf(canvasHeight));
		
		jsVariables.setProperty("plotOnly", String.valueOf(plotOnly));
		
		

	}

	// Variables for module 8, including two localized labels the page shows for interface details.
	private void setDevAtAGlanceJsVariables(CustomReportParams cs,
			JSONObject data, Properties jsVariables) {

		jsVariables.setProperty("data", data.toString());
		
		jsVariables.setProperty("policyName", cs.policyName);
		
		jsVariables.setProperty("genAT",NmsUtil.GetString("webclient.reports.ataglance.genat") + "  "+ ReportUtil.getInstance().formatDefaultTime(new Date()));
		
		jsVariables.setProperty("reptimeperiod", cs.timeKey);
		
		jsVariables.setProperty("inventorysnapType", cs.inventorysnapType);
		
		jsVariables.setProperty("repName", cs.reportName);
		
		jsVariables.setProperty("repTime", cs.timeToDisplay);
		
		jsVariables
				.setProperty("InterfaceDetails", NmsUtil.GetString("webclient.devices.details.intf.details"));
		jsVariables.setProperty("Time", NmsUtil.GetString("webclient.devices.intftypes.time"));
	}
	
	// Variables for module 9: data, table JSON, report name and generation time.
	private void setMonitorSnapshotDetailsJsVariables(CustomReportParams cs,JSONObject data, Properties jsVariables)
	{
		jsVariables.setProperty("data", data.toString());
		jsVariables.setProperty("tableDataJson", cs.tableview);
		jsVariables.setProperty("repName", cs.reportName);
		jsVariables.setProperty("genAT",NmsUtil.GetString("webclient.reports.ataglance.genat") + "  "+ ReportUtil.getInstance().formatDefaultTime(new Date()));
	}
	
	// Variables for modules 10, 11 and 12. module is set again here so that the page can tell the
	// three codes apart.
	private void setDefaultPolicyNameJsVariables(CustomReportParams cs,JSONObject data, Properties jsVariables){
		
		jsVariables.setProperty("data", data.toString());
		jsVariables.setProperty("policyName", cs.policyName);
		jsVariables.setProperty("genAT", NmsUtil.GetString("webclient.reports.ataglance.genat")+ "  "+ ReportUtil.getInstance().formatDefaultTime(new Date()));
		jsVariables.setProperty("reptimeperiod", cs.timeKey);
		jsVariables.setProperty("inventorysnapType", cs.inventorysnapType);
		jsVariables.setProperty("repName", cs.reportName);
		jsVariables.setProperty("repTime", cs.timeToDisplay);
		jsVariables.setProperty("module", cs.moduleTypeForExport);
	}

	/**
	 * Writes the PhantomJS SSL configuration so that exports over https ignore SSL errors.
	 */
	private void updateSLLConfiguration() {
		// Overwrites config.json with {"ignoreSslErrors":true}. The finally block flushes and
		// closes the writer even when writing fails.
		FileWriter file=null;
		try {
			JSONObject obj = new JSONObject();
			obj.put("ignoreSslErrors", true);//No i18n
			file = new FileWriter(SSLCONFIG_LOCATION);//No i18n
			file.write(obj.toString());
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			try{
				if(file!=null){
					file.flush();
					file.close();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	public void downloadFile(String fileName,HttpServletResponse response){
		// Uses "Report" as the download name, so the browser receives Report.pdf.
		downloadFile(fileName, response,"Report");
	}
	// Reads the whole file into memory and sends it as a PDF attachment named name plus ".pdf".
	// Nothing is sent when the file is longer than Integer.MAX_VALUE or when reading ends early.
	// Errors are printed.
	public void downloadFile(String fileName,HttpServletResponse response,String name){
		try{
			File file =new File(fileName);
			InputStream is = new FileInputStream(file);

			// Get the size of the file
			long length = file.length();

			// Create the byte array to hold the data
			//here it should be an integer since size limitation for the byte array
			if(length > Integer.MAX_VALUE) {
				OpManagerLogger.printLog(1, "File is too large to process " );
			} else {
				byte[] bytes = new byte[(int)length];

				// Read in the bytes
				int offset = 0;
				int numRead = 0;
				// read may return fewer bytes than asked, so the loop keeps reading at the next
				// offset until the array is full or the stream ends. For example, 10,000 bytes may
				// arrive as 8,192 and then 1,808.
				while (offset < bytes.length
						&& (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
					offset += numRead;
				}

				// Ensure all the bytes have been read in
				if (offset < bytes.length) {
					OpManagerLogger.printLog( 1, "File is too large to process " );
				} else {
					//Setting the content type as pdf
					response.setContentType("application/pdf");//No i18n
					response.setContentLength(bytes.length);//setting the content length
					response.setHeader("Content-disposition","attachment; filename="+name+".pdf");//No i18n

					//Getting the output stream and writing the content
					OutputStream out = response.getOutputStream();
					out.write(bytes);
					out.flush();
					is.close();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * 
	 * 
	 * new way for devicedata which always return the devicedata in the array
	 */

	public Map getDataFromDB(List<String> devicesList,List<String> monitorsList,ReportParams paramsNew) // FETCHING PD REALTED TO REPORT
	{
		// Delegates with a null availability list.
		return getDataFromDB(devicesList,monitorsList,null,paramsNew);
	}


	public Map getDataFromDB(List<String> devicesList,List<String> monitorsList,List<String> availList,ReportParams paramsNew) // FETCHING PD REALTED TO REPORT
	{
		// Routes by view. Table view goes to the combined or the top table, unless interface
		// availability was asked for. Otherwise graph series come from the stats query,
		// ProcessMonitorUtil adds process monitor series to the same map, and ReportBuilder adds
		// availability, packet loss and response time series.
		try
		{
			if("table".equals(paramsNew.parameterMap.get("view")) && !(availList.contains("InterfacesAvailability"))) //No i18n
			{
				if("true".equals(paramsNew.parameterMap.get("combinedTable")))//No i18n
				{
					return getCombinedTableReport(devicesList,monitorsList,availList,paramsNew);

				}
				else
				{
					return  getTopTableReport(devicesList,monitorsList,availList,paramsNew);
				}
			}

			Map resultMap = getReportDataInArray(devicesList,monitorsList,paramsNew);//gets the monitor,PD related data
			ProcessMonitorUtil.getInstance().getDataForMonitors(monitorsList, devicesList, resultMap, paramsNew.time.startTime,paramsNew.time.endTime,paramsNew.time.timeWindow);

			if(availList!=null && !availList.isEmpty())
			{
				// The ReportBuilder methods take a String array, so the device list is copied into
				// one.
				Object[] objNames = devicesList.toArray();
				String[] list=Arrays.copyOf(objNames, objNames.length, String[].class);
				if(availList.contains("DevicesAvailability"))
				{
					new ReportBuilder().getAvailabilityReportData(list,resultMap,paramsNew,availList);
				}
				else if(availList.contains("InterfacesAvailability"))
				{
					new ReportBuilder().getAvailabilityReportData(list,resultMap,paramsNew,availList);
				}
				if(availList.contains("Packet_Loss") || availList.contains("ResponseTime"))
				{
					// Builds the quoted SQL literal list for ReportBuilder. Both names give
					// "'Device','Packet_Loss'", only Packet_Loss gives "'Packet_Loss'", and only
					// ResponseTime gives "'Device'".
					String instance = (availList.contains("Packet_Loss") && availList.contains("ResponseTime")) ? "'Device','Packet_Loss'":(availList.contains("Packet_Loss") ? "'Packet_Loss'":"'Device'");
					new ReportBuilder().getPacketLossAndResponseTimeData(list,resultMap,paramsNew,instance);
				}
			}

			return resultMap;

		}
		catch(Exception x)
		{
			x.printStackTrace();
		}
		// Collections.EMPTY_MAP is immutable, so a caller that gets this result after an error
		// cannot add to it.
		return Collections.EMPTY_MAP;
	}


	// Returns a map keyed by "graph name (protocol) - y-axis text". Each value is a list of series
	// maps holding seriesname and a data list of points, each point starting with the
	// minute-rounded time and the value. The map is empty when there are no monitors, no tables
	// for the range, or an error.
	public Map getReportDataInArray(List<String> devicesList,List<String> monitorsList,ReportParams paramsNew) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		Map toReturn = new HashMap();
		List policylist =null ;
		List datalist =null ;
		ArrayList yaxis =new ArrayList();
		// This one list [0] is shared by every series map as yaxiscolumnorder in non-average mode.
		yaxis.add(0);

		if(monitorsList==null || monitorsList.isEmpty()){
			return toReturn;
		}

		try {

			String query =null;
			// Average mode needs all three conditions: addnlParams present, a graphReportType of
			// "Average", and the system property Enable_ReportBuilder_AverageData set to "true".
			boolean count = paramsNew.addnlParams != null && AVERAGE.equalsIgnoreCase(paramsNew.addnlParams.get("graphReportType").toString()) && "true".equalsIgnoreCase(System.getProperty("Enable_ReportBuilder_AverageData"));
			int queryCount;
			// Only the building of the string and the copy of the count are inside the lock.
			// Preparing, binding and executing happen after it is released.
			synchronized(this) {
				if(count)
				{
					query = getAvgQuery(devicesList,monitorsList,paramsNew);
				}else
				{
					query = getQuery(devicesList,monitorsList,paramsNew);
				}
				queryCount = unionQueryCount;
			}
			// The builders return "" when no table covers the range.
			if(query==null || query.isEmpty())
			{
				return toReturn;
			}
			ps = ConnectionPool.getInstance().prepareStatement(query);
			int index = 0;
			// The binding order follows the SQL: each UNION ALL block has AGENT IN (devices) and
			// then POLICYNAME IN (monitors). For example, 2 tables, 3 devices and 2 monitors bind
			// devices at 1-3, monitors at 4-5, devices at 6-8 and monitors at 9-10.
			for(int i=0; i<queryCount; i++)
			{
				for (String device : devicesList)
				{
					index++;
					ps.setString(index, device);
				}
				for (String monitor : monitorsList)
				{
					index++;
					ps.setString(index, monitor);
				}

			}

			rs = ps.executeQuery();
			//runs thorugh each result set and formats in a preset data structure that's dealt by graph and other stuff
			if(count)
			{
				while(rs.next()){

					// The key has the same format as in non-average mode, so consumers treat
					// averaged and raw results the same way.
					String policyName = NmsUtil.GetString(rs.getString("GRAPHDISPLAYNAME"))+" "+'('+rs.getString("PROTOCOL")+')'+ " - " + NmsUtil.GetString(rs.getString("YAXISTEXT"));
					if(toReturn.get(policyName)==null){

						policylist = new ArrayList();
						toReturn.put(policyName, policylist);
						Map graphMap = new HashMap();
						policylist.add(graphMap);
						String monitortype = rs.getString("GRAPHTYPENAME");

						// For multiplenode graphs the polled-data name is put in front, so each
						// polled entry becomes its own series.
						if(monitortype !=null && "multiplenode".equals(monitortype)){

							graphMap.put("seriesname",rs.getString("PDNAME")+" - "+rs.getString("GRAPHDISPLAYNAME"));

						}else{

							graphMap.put("seriesname",rs.getString("GRAPHDISPLAYNAME"));
						}
						datalist = new ArrayList();
						ArrayList templist = new ArrayList();
						Long xVal = rs.getLong("TTIME");
						Date dateval=new Date(xVal);
						// Rounds to the nearest minute, so a sample at 10:15:31 is plotted at
						// 10:16:00.
						templist.add(DateUtils.round(dateval, java.util.Calendar.MINUTE).getTime());
						templist.add(Double.parseDouble(ReportUtil.getGraphDecimalFormat(rs.getDouble("VAL"))));
						templist.add(rs.getString("POLICYNAME"));
						datalist.add(templist);
						graphMap.put("data",datalist);

					}else{

						ArrayList<HashMap> temppollist =(ArrayList)toReturn.get(policyName);
						boolean flag=false;
						Iterator<HashMap> ite =temppollist.iterator();
						while(ite.hasNext()){

							HashMap tempo=ite.next();
							// The row joins the first series whose name matches either the plain
							// or the PDNAME-prefixed form. If none matches, a new series map is
							// added below.
							if(tempo.get("seriesname").equals(rs.getString("GRAPHDISPLAYNAME")) || tempo.get("seriesname").equals(rs.getString("PDNAME")+" - "+rs.getString("GRAPHDISPLAYNAME"))){
								ArrayList temppolllist=(ArrayList)tempo.get("data");
								ArrayList templist = new ArrayList();
								Long xVal = rs.getLong("TTIME");
								Date dateval=new Date(xVal);
								templist.add(DateUtils.round(dateval, java.util.Calendar.MINUTE).getTime());
								templist.add(Double.parseDouble(ReportUtil.getGraphDecimalFormat(rs.getDouble("VAL"))));
								templist.add(rs.getString("POLICYNAME"));

								temppolllist.add(templist);
								flag = true;
								break;
							}
						}
						if(!flag){
							HashMap tempgraphMap = new HashMap();
							temppollist.add(tempgraphMap);
							String monitortype = rs.getString("GRAPHTYPENAME");

							if(monitortype!=null&&"multiplenode".equals(monitortype)){

								tempgraphMap.put("seriesname",rs.getString("PDNAME")+" - "+rs.getString("GRAPHDISPLAYNAME"));

							}else {

								tempgraphMap.put("seriesname",rs.getString("GRAPHDISPLAYNAME"));
							}
							datalist = new ArrayList();
							ArrayList templist = new ArrayList();
							Long xVal = rs.getLong("TTIME");
							Date dateval=new Date(xVal);
							templist.add(DateUtils.round(dateval, java.util.Calendar.MINUTE).getTime());
							templist.add(Double.parseDouble(ReportUtil.getGraphDecimalFormat(rs.getDouble("VAL"))));
							templist.add(rs.getString("POLICYNAME"));
							datalist.add(templist);
							tempgraphMap.put("data",datalist);

						}

					}



				}
			}else
			{
				while (rs.next()) {
					// Columns are read by position from getQuery's select: 1 graph name, 2 device,
					// 3 instance, 4 time, 5 value, 6 y-axis text, 7 protocol, 8 polled-data name,
					// 9 polled-data ID, 10 graph type, 11 numeric type, 12 policy name. Changing
					// that select means changing these indexes too.
					String policyName = NmsUtil.GetString(rs.getString(1))+" "+'('+rs.getString("PROTOCOL")+')'+ " - " + NmsUtil.GetString(rs.getString("YAXISTEXT"));
					if (toReturn.get(policyName) == null) {
						policylist = new ArrayList();
						toReturn.put(policyName, policylist);
						Map graphMap = new HashMap();
						policylist.add(graphMap);
						graphMap.put("yaxiscolumnorder", yaxis);
						String monitortype=rs.getString(10);
						// The series name depends on the graph type: multiplenode uses the
						// polled-data name and the device, multiple uses the instance and the
						// device, and any other type uses the device alone.
						if(monitortype!=null&& "multiplenode".equals(monitortype) )
						{
							graphMap.put("seriesname",rs.getString(8)+" - "+rs.getString(2));

						}			    		  
						else if(monitortype !=null && "multiple".equals(monitortype))
						{
							graphMap.put("seriesname",rs.getString(3)+" - "+rs.getString(2));
						}
						else{

							graphMap.put("seriesname",rs.getString(2));
						}
						// The polled-data ID is stored so that later rows must match both name and
						// ID. Two polled entries with the same display name then stay in separate
						// series.
						graphMap.put("id",rs.getString(9));
						datalist = new ArrayList();
						ArrayList templist = new ArrayList();
						Long xVal = rs.getLong(4);
						Date dateval=new Date(xVal);
						templist.add(DateUtils.round(dateval, java.util.Calendar.MINUTE).getTime());
						// Numeric type 3 keeps decimals through the graph format. Any other type
						// is read with getLong, which drops the fraction.
						if(rs.getInt(11)==3){
							templist.add(Double.parseDouble(ReportUtil.getGraphDecimalFormat(rs.getDouble(5))));	
						}else{
							templist.add(rs.getLong(5));
						}
						// Points of multi-instance graphs carry the policy name before the
						// polled-data name, so they have four elements instead of three.
						if(monitortype != null && ("multiple".equals(monitortype) || "multiplenode".equals(monitortype))){
							templist.add(rs.getString(12));
						}
						templist.add(rs.getString(8));
						datalist.add(templist);
						graphMap.put("data",datalist);

					}
					else
					{
						ArrayList<HashMap> temppollist =(ArrayList)toReturn.get(policyName);
						boolean flag=false;
						Iterator<HashMap> ite = temppollist.iterator();
						while(ite.hasNext())
						{
							HashMap tempo =ite.next();
							if((tempo.get("seriesname").equals(rs.getString(2))|| 
									tempo.get("seriesname").equals(rs.getString(8)+" - "+rs.getString(2)) ||tempo.get("seriesname").equals(rs.getString(3)+" - "+rs.getString(2))) && tempo.get("id").equals(rs.getString(9)))
							{


								ArrayList temppolllist=(ArrayList)tempo.get("data");
								ArrayList templist = new ArrayList();
								Long xVal = rs.getLong(4);
								Date dateval=new Date(xVal);
								templist.add(DateUtils.round(dateval, java.util.Calendar.MINUTE).getTime());

								if(rs.getInt(11)==3){
									templist.add(Double.parseDouble(ReportUtil.getGraphDecimalFormat(rs.getDouble(5))));	
								}else{
									templist.add(rs.getLong(5));
								}
								// Here the extra element is chosen by the form of the matched
								// series name, which follows the same graph-type rule used when
								// the series was created.
								if(tempo.get("seriesname").equals(rs.getString(3)+" - "+rs.getString(2))||tempo.get("seriesname").equals(rs.getString(8)+" - "+rs.getString(2)))
								{
									templist.add(rs.getString(12));
								}
								templist.add(rs.getString(8));
								temppolllist.add(templist);
								flag = true;
								break;
							}
						}
						if(!flag)
						{
							HashMap tempgraphMap = new HashMap();

							temppollist.add(tempgraphMap);
							tempgraphMap.put("yaxiscolumnorder", yaxis);

							String tmpstr=rs.getString(10);
							if(tmpstr!=null&& "multiplenode".equals(tmpstr))
							{
								tempgraphMap.put("seriesname",rs.getString(8)+" - "+rs.getString(2));
							}			    		  
							else if(tmpstr != null && "multiple".equals(tmpstr)){
								tempgraphMap.put("seriesname",rs.getString(3)+" - "+rs.getString(2));
							}
							else{
								tempgraphMap.put("seriesname",rs.getString(2));
							}
							tempgraphMap.put("id",rs.getString(9));
							datalist = new ArrayList();
							ArrayList templist = new ArrayList();
							Long xVal = rs.getLong(4);
							Date dateval=new Date(xVal);
							templist.add(DateUtils.round(dateval, java.util.Calendar.MINUTE).getTime());
							if(rs.getInt(11)==3){
								templist.add(Double.parseDouble(ReportUtil.getGraphDecimalFormat(rs.getDouble(5))));	
							}else{
								templist.add(rs.getLong(5));
							}
							if(tmpstr != null && ("multiple".equals(tmpstr)|| "multiplenode".equals(tmpstr))){
								templist.add(rs.getString(12));}
							templist.add(rs.getString(8));

							datalist.add(templist);
							tempgraphMap.put("data",datalist);



						}


					}	
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			try {
				if (ps != null) {
					// Both the statement and the result set are closed in finally, whether the
					// query succeeded or failed.
					ps.close();
				}
				if (rs != null) {
					rs.close();
				}

			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
		return toReturn;
	}
	/**
	 * new way for topntable which always return the returnmap in the array
	 */

	private Map<String,List<Map<String,String>>> getTopTableReport(List<String> devicesList,List<String> monitorsList,ReportParams parmas)
	{
		// Delegates with a null availability list, so only the query and process monitor rows are
		// returned.
		return getTopTableReport(devicesList,monitorsList,null,parmas);
	}
	// Returns one row map per device, or per device and instance, under each "graph (protocol) -
	// y-axis" key. A LinkedHashMap keeps the ascending order of the average values. Process
	// monitor rows and packet loss or response time rows are then added to the same map.
	private Map<String,List<Map<String,String>>> getTopTableReport(List<String> devicesList,
			List<String> monitorsList,List<String> availabilityList, ReportParams params) 
	 {
		PreparedStatement ps = null;
		ResultSet rs = null;		
		List<Map<String, String>> policyNameList;
		Map<String,List<Map<String,String>>> toReturn = new LinkedHashMap<String,List<Map<String,String>>>();
		if (monitorsList != null && (!monitorsList.isEmpty())) {
			try {
				int queryCount;
				synchronized(this) {
					// The statement is prepared inside the lock, so the count read next belongs to
					// this query.
					ps = ConnectionPool.getInstance().getPreparedStatement(
							getTopQuery(devicesList, monitorsList,params));
					queryCount = unionQueryCount;
				}
				int index = 0;
				for (int i = 0; i < queryCount; i++) {
					for (String device : devicesList) {
						index++;
						ps.setString(index, device);
					}
					for (String monitor : monitorsList) {
						index++;
						ps.setString(index, monitor);
					}
				}
				rs = ps.executeQuery();
				while (rs.next()) {
					// Columns come from getTopQuery: 1 policy, 2 graph name, 3 device, 4 device
					// display name, 5 min, 6 max, 7 average. With instances, 8-10 are polled-data
					// name, instance and graph type, and 11-13 are y-axis text, protocol and
					// numeric type. Without instances, y-axis text, protocol and numeric type are
					// at 8-10.
					String policyName = NmsUtil.GetString(rs.getString(2)) + " " + '('+rs.getString("PROTOCOL")+')'
							+ " - " + NmsUtil.GetString(rs.getString("YAXISTEXT"));
					policyNameList = toReturn.get(policyName);
					if (policyNameList == null) {
						policyNameList = new ArrayList<Map<String, String>>();
						toReturn.put(policyName, policyNameList);
					}
					Map<String, String> deviceMap = new HashMap<String, String>();
					// This uses the same test as getTopQuery, so the column positions read here
					// match the query that was built.
					boolean withInstance = params.parameterMap.get("tableView") != null;
					deviceMap.put("deviceName", rs.getString(3));
					deviceMap.put("deviceDisplayName", rs.getString(4));
					// The numeric type is column 13 with the instance columns present and column
					// 10 without them; 3 means the value is shown with decimals. Otherwise the
					// values are truncated to whole numbers.
					if ((withInstance && (rs.getInt(13) == 3))
							|| (!withInstance && (rs.getInt(10) == 3))) 
					{
						deviceMap.put("min", ReportUtil
								.getGraphDecimalFormat(rs.getDouble(5)));
						deviceMap.put("max", ReportUtil
								.getGraphDecimalFormat(rs.getDouble(6)));
						deviceMap.put("avg", ReportUtil
								.getGraphDecimalFormat(rs.getDouble(7)));
					} 
					else {
						// The long cast truncates toward zero, so 12.9 shows as "12" and -1.5 as
						// "-1".
						deviceMap.put("min", "" + (long) rs.getDouble(5));
						deviceMap.put("max", "" + (long) rs.getDouble(6));
						deviceMap.put("avg", "" + (long) rs.getDouble(7));
					}
					// The instance comes from the polled-data name for multiplenode graphs and
					// from INSTANCE for multiple graphs. Other graph types get no instance key.
					if (withInstance) {
						String graphTypeName = rs.getString(10);
						if ("multiplenode".equalsIgnoreCase(graphTypeName)) {
							deviceMap.put("instance", rs.getString(8));
						} else if ("multiple".equalsIgnoreCase(graphTypeName)) {
							deviceMap.put("instance", rs.getString(9));
						}
					}
					policyNameList.add(deviceMap);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (ps != null) {
						ps.close();
					}
					if (rs != null) {
						rs.close();
					}

				} catch (SQLException ex) {
					ex.printStackTrace();
				}
			}

			boolean withInstance = params.parameterMap.get("tableView") != null;
			// Process monitor rows are added after the query rows, including when the query failed
			// and printed its exception.
			ProcessMonitorUtil.getInstance().getTopTableReport(devicesList, monitorsList, withInstance, toReturn, params.time.startTime,params.time.endTime,params.time.timeWindow);
		}
		if(availabilityList!=null){
			Object[] objNames = devicesList.toArray();
			String[] list=Arrays.copyOf(objNames, objNames.length, String[].class);
			if(availabilityList.contains("Packet_Loss") || availabilityList.contains("ResponseTime"))
			{
				// Same literal list as in getDataFromDB: both names, only Packet_Loss, or only
				// ResponseTime as 'Device'.
				String instance = (availabilityList.contains("Packet_Loss") && availabilityList.contains("ResponseTime")) ? "'Device','Packet_Loss'":(availabilityList.contains("Packet_Loss") ? "'Packet_Loss'":"'Device'");
				new ReportBuilder().getTableReportForPacketLossAndResponseTime(list,toReturn,params,instance);
			}
		}
		
		return toReturn;
	}
	/**
	 * new way for combined table table which always return the returnmap in the array
	 */

	private Map getCombinedTableReport(List<String> devicesList,List<String> monitorsList,List<String> availList,ReportParams parmas )
	{
		// Pivots the query rows into one row per device, with one column per "graph (protocol) -
		// y-axis" header holding its average. It returns "headers", a sorted set of unique column
		// names, and "result", the row maps in the order their devices first appear.
		PreparedStatement ps = null;
		ResultSet rs=null;
		Map<String,Map<String,String>> toReturn=new LinkedHashMap<String, Map<String,String>>();
		Set headers=new TreeSet();
		if(monitorsList!=null && !monitorsList.isEmpty()){
			try
			{

				int queryCount;
				synchronized(this) {
					ps=ConnectionPool.getInstance().getPreparedStatement(getTopQuery(devicesList,monitorsList,parmas));
					queryCount = unionQueryCount;
				}
				int index = 0;
				for(int i=0; i<queryCount; i++)
				{
					for (String device : devicesList)
					{
						index++;
						ps.setString(index, device);
					}

					for (String monitor : monitorsList)
					{
						index++;
						ps.setString(index, monitor);
					}
				}
				rs=ps.executeQuery();
				String deviceName;
				Map<String,String> deviceMap;
				boolean withInstance = parmas.parameterMap.get("tableView")!=null;
				while (rs.next())
				{
					deviceName = rs.getString(3);
					deviceMap = toReturn.get(deviceName);
					if (deviceMap==null)
					{
						// The first row seen for a device creates its map with the name fields.
						// Later rows for that device only add columns.
						toReturn.put(deviceName, deviceMap=new LinkedHashMap<String, String>());
						deviceMap.put("deviceName", deviceName);
						deviceMap.put("deviceDiplayName", rs.getString(4));
					}
					headers.add(NmsUtil.GetString(rs.getString(2))+" "+'('+rs.getString("PROTOCOL")+')'+ " - " + NmsUtil.GetString(rs.getString("YAXISTEXT")));
					// Only column 7, the average, is shown. It keeps decimals for numeric type 3
					// and is truncated to a whole number otherwise.
					if((withInstance && (rs.getInt(13)==3)) || (!withInstance && (rs.getInt(10)==3)) ){
						deviceMap.put(NmsUtil.GetString(rs.getString(2))+" "+'('+rs.getString("PROTOCOL")+')'+ " - " + NmsUtil.GetString(rs.getString("YAXISTEXT")),ReportUtil.getGraphDecimalFormat(rs.getDouble(7)));
					}
					else{

						deviceMap.put(NmsUtil.GetString(rs.getString(2))+" "+'('+rs.getString("PROTOCOL")+')'+ " - " + NmsUtil.GetString(rs.getString("YAXISTEXT")),""+(long)rs.getDouble(7));

					}

				}	
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				try 
				{
					if(ps!=null)
					{
						ps.close();
					}
					if(rs!=null)
					{
						rs.close();
					}

				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

			// Process monitor data adds its own headers and values to the same set and rows.
			ProcessMonitorUtil.getInstance().getCombinedTableReport(monitorsList,devicesList,headers,toReturn,parmas.time.startTime,parmas.time.endTime,parmas.time.timeWindow);
		}
		if(availList!=null && !availList.isEmpty())
		{
			Object[] objNames = devicesList.toArray();
			String[] list=Arrays.copyOf(objNames, objNames.length, String[].class);
			if(availList.contains("DevicesAvailability"))
			{
				new ReportBuilder().getCombinedTableReportForAvailability(list,toReturn,parmas,headers,availList);
			}
			if(availList.contains("Packet_Loss") || availList.contains("ResponseTime"))
			{
				String instance = (availList.contains("Packet_Loss") && availList.contains("ResponseTime")) ? "'Device','Packet_Loss'":(availList.contains("Packet_Loss") ? "'Packet_Loss'":"'Device'");
				new ReportBuilder().getCombinedTableReportForPacketLossAndResponseTime(list,toReturn,parmas,instance,headers);
			}
		}
		Map resultMap=new HashMap();
		resultMap.put("headers",headers);
		// values() is a live view of the LinkedHashMap, so the rows keep their insertion order.
		resultMap.put("result", toReturn.values());
		return resultMap;
	}
	
	// Builds an averaged query over the daily or hourly archive tables that cover the range. It
	// writes unionQueryCount, so callers must call it inside the instance lock, as
	// getReportDataInArray does. When the chosen stats table is neither daily nor hourly, the
	// table list stays empty and the method returns "".
	public String getAvgQuery(List<String> devicesList,List<String> monitorsList,ReportParams customParams){
		unionQueryCount = 0;
		List<String> statsTables = ReportUtil.getInstance().getStatsDataTable(monitorsList.toArray(new String[0]));
		boolean isAdvReports = false;
		// An inventoryData flag in parameterMap is passed to getStatsTable, which uses it when
		// choosing the table.
		if(customParams.parameterMap.containsKey("inventoryData")){
			isAdvReports = Boolean.parseBoolean(customParams.parameterMap.get("inventoryData").toString());
		}
		String tableName =ReportUtil.getInstance().getStatsTable(customParams.time.startTime,customParams.time.endTime, customParams.time.timeWindow, isAdvReports);

		boolean isDailyTable = tableName.startsWith("STATSDATA_DAILY");
		boolean isHourlyTable = tableName.startsWith("STATSDATA_HOURLY");

		List<String> tables = new ArrayList<String>();
		if(isDailyTable){
			// Table names get the _DAILY or _HOURLY suffix first, and then the archive tables for
			// the range are listed.
			statsTables = ReportUtil.getInstance().changeStatsTableForStorage(statsTables, "_DAILY");
			tables = ReportUtil.getInstance().getArchiveTableList(statsTables, customParams.time.startTime, customParams.time.endTime);
		}else if(isHourlyTable){
			statsTables = ReportUtil.getInstance().changeStatsTableForStorage(statsTables, "_HOURLY");
			tables = ReportUtil.getInstance().getArchiveTableList(statsTables, customParams.time.startTime, customParams.time.endTime);
		}
		unionQueryCount = tables.size();
		if(unionQueryCount == 0) {
			OpManagerLogger.printLog(1, "CustomReportUtil:: ReportBuilder Average Query: No statsTable present for given time period, startTime: "+customParams.time.startTime+", endTime: "+customParams.time.endTime); //No i18n
			return "";
		}
		StringBuffer sb = new StringBuffer();
		boolean firstTable = true;
		for(String statsDataTableName : tables) {
			if(firstTable){

				firstTable = false;
			} else {
				sb.append(" UNION ALL ");
			}

			// Each block averages VAL per time stamp, grouped by policy, polled-data name and
			// graph fields, so points from several polled entries at one time stay apart.
			sb.append("SELECT gd.DISPLAYNAME AS GRAPHDISPLAYNAME,PROTOCOL,YAXISTEXT,TTIME,AVG(VAL) AS VAL,NUMERICTYPE,POLICYNAME,PD.NAME as PDNAME,gt.GRAPHTYPENAME as GRAPHTYPENAME  FROM POLLEDDATA pd INNER JOIN GRAPHDETAILS gd ON pd.POLICYNAME=gd.GRAPHNAME INNER JOIN GRAPHTYPE gt ON gt.GRAPHTYPEID=gd.GRAPHTYPEID  INNER JOIN ManagedObject mo ON pd.AGENT=mo.NAME INNER JOIN ")
			.append(statsDataTableName)
			.append(" st ON pd.ID=st.POLLID WHERE ");
			// With a null device list the AGENT condition is left out entirely.
			if(devicesList!=null){
				sb.append( "AGENT IN (")
				.append(getCriteria(devicesList)).append(") AND ");
			}
			sb.append("POLICYNAME IN (").append(getCriteria(monitorsList)).append(")");
			sb.append(EXCLUDE_PD_NAMES);
			sb.append(" AND ")
			.append(ReportUtil.getTimeBlock(customParams))
			.append(" GROUP BY POLICYNAME,gd.DISPLAYNAME,PD.NAME,TTIME,PROTOCOL,YAXISTEXT,PROTOCOL,NUMERICTYPE,GRAPHTYPENAME");

		}
		// Placed after the last block, so this ORDER BY sorts the whole union.
		sb.append(" ORDER BY GRAPHDISPLAYNAME,TTIME ");
		OpManagerLogger.printLog(1, "CustomReportUtil:: ReportBuilder Average Query : "+sb.toString()); // No I18N
		return sb.toString();
	}

	// Builds a raw-value query with one UNION ALL block for each table that DynamicTableHandler
	// returns for the range and window. The count is written before the early return, so callers
	// see 0 together with "".
	private String getQuery(List<String> devicesList,List<String> monitorsList,ReportParams customParams) {

		unionQueryCount = 0;
		List<String> tables = DynamicTableHandler.getInstance().getTables(customParams.time.startTime,customParams.time.endTime, customParams.time.timeWindow);
		unionQueryCount = tables.size();

		if(unionQueryCount == 0) {
			OpManagerLogger.printLog(1, "CustomReportUtil:: ReportBuilder  Query: No statsTable present for given time period, startTime: "+customParams.time.startTime+", endTime: "+customParams.time.endTime); //No i18n
			return "";
		}
		StringBuffer sb = new StringBuffer();
		boolean firstTable = true;
		for(String statsDataTableName : tables) {
			if(!firstTable) {
				sb.append(" UNION ALL ");
			} else {
				firstTable = false;
			}
			// The select order here fixes the column positions that getReportDataInArray reads in
			// non-average mode.
			sb.append("SELECT gd.DISPLAYNAME AS GRAPHDISPLAYNAME,mo.DISPLAYNAME AS DEVICENAME,INSTANCE,TTIME,VAL,YAXISTEXT,PROTOCOL,pd.NAME,pd.ID,gt.GRAPHTYPENAME as GraphtypeName,NUMERICTYPE,pd.POLICYNAME FROM POLLEDDATA pd INNER JOIN GRAPHDETAILS gd ON pd.POLICYNAME=gd.GRAPHNAME INNER JOIN GRAPHTYPE gt ON gt.GRAPHTYPEID=gd.GRAPHTYPEID INNER JOIN MANAGEDOBJECT mo ON pd.AGENT=mo.NAME INNER JOIN ")
			.append(statsDataTableName)
			.append(" st ON pd.ID=st.POLLID WHERE AGENT IN (")
			.append(getCriteria(devicesList)).append(") AND POLICYNAME IN (")
			.append(getCriteria(monitorsList)).append(")")
			.append(EXCLUDE_PD_NAMES)
			.append(" AND ")
			.append(ReportUtil.getTimeBlock(customParams));
		}
		if(sb.length() > 0) {
			// The buffer is always non-empty at this point, because the method returned earlier
			// when there were no tables.
			sb.append(" order by DEVICENAME,GRAPHDISPLAYNAME,TTIME");
		}

		OpManagerLogger.printLog(1, "CustomReportUtil:: ReportBuilder Query : "+sb.toString()); // No I18N
		return sb.toString();
	}

	// Builds a query in three levels. Each table block computes min, max and average per policy
	// and device (and instance). Level t1 merges the blocks with MIN of mins, MAX of maxes and AVG
	// of averages, and adds a rank. The outer level rounds the average to getRoundOffVal places
	// and sorts ascending. Each table's average counts as one value in the merge.
	private String getTopQuery(List<String> devicesList,List<String> monitorsList,ReportParams customParams) {

		unionQueryCount = 0;
		List<String> tables = DynamicTableHandler.getInstance().getTables(customParams.time.startTime,customParams.time.endTime, customParams.time.timeWindow);
		unionQueryCount = tables.size();
		StringBuffer sb = new StringBuffer();
		boolean firstTable = true;
		boolean withInstance = customParams.parameterMap.get("tableView")!=null;
		sb.append("SELECT POLICYNAME,GRAPHDISPLAYNAME,DEVICENAME,DEVICEDISPLAYNAME,min,max,ROUND(val,"+ReportUtil.getInstance().getRoundOffVal()+") AS val");
		if(withInstance){
			sb.append(",PDNAME,INSTANCE,GRAPHTYPENAME");
		}
		sb.append(",YAXISTEXT,PROTOCOL,NUMERICTYPE ");
		sb.append(" FROM (SELECT POLICYNAME,GRAPHDISPLAYNAME,DEVICENAME,DEVICEDISPLAYNAME,MIN(min) AS min,MAX(max) AS max,AVG(VAL) AS val,");
		if(withInstance){
			sb.append("PDNAME,INSTANCE,GRAPHTYPENAME,");
		}
		sb.append("YAXISTEXT,PROTOCOL,NUMERICTYPE,");
		// MySQL numbers rows with the @curRank user variable. Other databases use RANK() within
		// each POLICYNAME, ordered by average.
		if(DB_TYPE.equals("MYSQL")){
			sb.append("@curRank := @curRank + 1 AS Rank FROM (");
		}else{
			sb.append("RANK() OVER (Partition BY POLICYNAME ORDER BY AVG(val) ");
			sb.append(") AS Rank FROM (");
		}
		for(String statsDataTableName : tables) {
			if(firstTable) {
				firstTable = false;
			}else {
				sb.append(" UNION ALL ");
			}
			sb.append("SELECT POLICYNAME,gd.DISPLAYNAME AS GRAPHDISPLAYNAME,mo.NAME AS DEVICENAME,mo.DISPLAYNAME AS DEVICEDISPLAYNAME,MIN(MINVALUE) as min,MAX(MAXVALUE) as max,AVG(VAL) AS val");
			if(withInstance) {
				sb.append(",pd.NAME AS PDNAME,INSTANCE,GRAPHTYPENAME");
			}
			sb.append(",YAXISTEXT,PROTOCOL,NUMERICTYPE ")
			.append(" FROM POLLEDDATA pd INNER JOIN GRAPHDETAILS gd ON pd.POLICYNAME=gd.GRAPHNAME INNER JOIN GRAPHTYPE GT ON gd.GRAPHTYPEID=GT.GRAPHTYPEID INNER JOIN ManagedObject mo ON pd.AGENT=mo.NAME INNER JOIN ");

			if(DB_TYPE.equals("MYSQL")){
				// Joining the derived table r sets @curRank to 0 inside every block.
				sb.append("(SELECT @curRank := 0) r INNER JOIN ");
			}
			sb.append(statsDataTableName)
			.append(" st ON pd.ID=st.POLLID")
			.append(" WHERE AGENT IN (")
			.append(getCriteria(devicesList)).append(") AND POLICYNAME IN (")
			.append(getCriteria(monitorsList)).append(")" )
			.append(EXCLUDE_PD_NAMES)
			.append(" AND ").append(ReportUtil.getTimeBlock(customParams));
			// GROUP BY must list every non-aggregated column selected, so instance mode adds the
			// polled-data name, instance and graph type.
			if(withInstance) {
				sb.append(" GROUP BY POLICYNAME,PROTOCOL,pd.NAME,INSTANCE,gd.DISPLAYNAME,GRAPHTYPENAME,mo.NAME,mo.DISPLAYNAME,YAXISTEXT,NUMERICTYPE ");
			} else {
				sb.append(" GROUP BY POLICYNAME,PROTOCOL,gd.DISPLAYNAME,mo.NAME,mo.DISPLAYNAME,YAXISTEXT,NUMERICTYPE ");
			}
		}
		sb.append(") AS t1 GROUP BY ");
		if(withInstance) {
			sb.append("POLICYNAME,PDNAME,YAXISTEXT,PROTOCOL,GRAPHDISPLAYNAME,GRAPHTYPENAME,DEVICENAME,DEVICEDISPLAYNAME,INSTANCE,NUMERICTYPE ");
		}else {
			sb.append("POLICYNAME,YAXISTEXT,PROTOCOL,GRAPHDISPLAYNAME,DEVICENAME,DEVICEDISPLAYNAME,NUMERICTYPE ");
		}
		// The ascending order by average is what the LinkedHashMap in both table methods
		// preserves.
		sb.append(") AS t2 ORDER BY val");
		OpManagerLogger.printLog(1, "ReportBuilder Query : "+sb.toString()); // No I18N
		return sb.toString();
	}

	private String getCriteria(Collection<? extends Object> criteriasList)
	{
		// Returns one "?" per element, joined by commas: three elements give "?,?,?" and an empty
		// collection gives "". The values themselves are bound later, never written into the SQL.
		StringBuilder sb=new StringBuilder();
		for(Object monitorName:criteriasList)
		{
			sb.append("?").append(COMMA);
		}
		// The regex removes only the final comma.
		return sb.toString().replaceAll(",$", ""); //No i18n
	}
	private Map getParamsFromDB(CustomReportParams cusParams,DataObject obj) {


		// Reads the parameters from an already loaded DataObject and returns GraphDetails together
		// with the lists, view, report name and time-period label. Pseudo-monitor names are
		// handled as in getdata, but without the user filter. An empty map is returned on any
		// error.
		Map returnObj = new HashMap();
		try {

			getcustomReportParams(cusParams, obj);
			ReportParams repParams = getReportParams(cusParams);
			// Arrays.asList returns a fixed-size list, so copies are made below before names are
			// removed.
			List devicesList = Arrays.asList(cusParams.devicelist.split(",")); //No i18n
			List monitorList = Arrays.asList(cusParams.monitorList.split(",")); //No i18n
			if("Interface".equals(cusParams.reportCategory))//No i18n
			{
				returnObj.put("GraphDetails", getinterfacedata(cusParams));//$NON-NLS-1$
			}
			else if("customInterface".equals(cusParams.reportCategory))
			{
				// remove on the fixed-size list would throw UnsupportedOperationException, hence
				// this ArrayList copy.
				List monitorsList=new ArrayList(monitorList);
				List availList = new ArrayList();
				if(monitorList.contains("InterfacesAvailability"))
				{
					availList.add("InterfacesAvailability");
					monitorsList.remove("InterfacesAvailability");
				}
				Map intfAvailMap = new HashMap();
				Map intfPerfMap = null;
				Map intfGraphMap = new HashMap();
				cusParams.tableType = cusParams.tabletypetoView;
				// Interface availability goes through getDataFromDB only in graph view. In table
				// view ReportBuilder receives repParams instead.
				if(availList.contains("InterfacesAvailability") && cusParams.view.equals("graph")) //No i18n
				{
					intfAvailMap = getInstance().getDataFromDB(devicesList, monitorsList,availList,repParams);
				}
				if(cusParams.view.equals("table")) //No i18n
				{
					if(availList.contains("InterfacesAvailability"))
					{
						intfAvailMap =new ReportBuilder().getintfTableData(cusParams, repParams);
					}
					else
					{
						intfPerfMap =new ReportBuilder().getintfTableData(cusParams);
					}
					returnObj.put("list", "Interface");
				}
				else
				{
					intfPerfMap =new ReportBuilder().getintfData(cusParams);
				}
				// The availability map is merged first, so performance entries replace
				// availability entries that use the same key.
				if(intfAvailMap!=null)
				{
					intfGraphMap.putAll(intfAvailMap);
				}
				if(intfPerfMap!=null)
				{
					intfGraphMap.putAll(intfPerfMap);
				}
				returnObj.put("GraphDetails", intfGraphMap);//$NON-NLS-1$
			}
			else
			{
				List availabilityList = new ArrayList();
				List monitorsList=new ArrayList(monitorList);
				if(monitorList.contains("DevicesAvailability"))
				{
					availabilityList.add("DevicesAvailability");
					monitorsList.remove("DevicesAvailability");
				}

				if(monitorList.contains("Packet_Loss"))
				{
					availabilityList.add("Packet_Loss");
					monitorsList.remove("Packet_Loss");
				}
				if(monitorList.contains("ResponseTime"))
				{
					availabilityList.add("ResponseTime");
					monitorsList.remove("ResponseTime");
				}
				
				returnObj.put("GraphDetails", getDataFromDB(devicesList,monitorsList,availabilityList,repParams));//$NON-NLS-1$
			}
			returnObj.put("devicesList",devicesList);//$NON-NLS-1$
			returnObj.put("monitorsList",monitorList);//$NON-NLS-1$
			returnObj.put("tableType",cusParams.tableType);//$NON-NLS-1$
			returnObj.put("view",cusParams.view);//$NON-NLS-1$
			returnObj.put("ReportName",obj.getRow("ReportDefinition").get("NAME"));//$NON-NLS-1$ //$NON-NLS-2$
			// The label comes straight from TIMEPERIOD_NAMES for the stored code.
			returnObj.put("TimePeriod",TIMEPERIOD_NAMES.get(obj.getRow("ReportDefaultTimePeriod").get("TIMEPERIOD").toString()));//$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$
			return returnObj;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return  new HashMap();
	}
	/**
	 * Used By reports schedule
	 * @param obj
	 * @param repName
	 * @param schID
	 * @return
	 */
	public JSONObject getScheduledData(DataObject obj,String repName,long schID)
	{
		// Builds the parameters from the given definition and returns only GraphDetails, converted
		// to JSON. It returns an empty JSONObject on error.
		try
		{
			CustomReportParams cusParams= new CustomReportParams();
			Map reportparams=getParamsFromDB(cusParams, obj);
			Map o = (Map)reportparams.get("GraphDetails");
			return APIUtil.getInstance().mapToJSONObject(o);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return new JSONObject();
	}

	/**
	 * This method is responsible for getting params from db based on the report id passed.
	 * @param cusParams
	 * @param obj
	 * @return
	 */
	public CustomReportParams getcustomReportParams(CustomReportParams cusParams,DataObject obj){

		// The object starts as advanced. A TYPE other than advReportType reads the default time
		// period and switches it to custom. The AddnlReportParams rows are then copied into
		// advancedReportsData or into the custom fields, and unknown keys are ignored. The same
		// object is returned.
		cusParams.advancedReports =true;
		try {
			Row row = obj.getRow("ReportDefinition");
			// TYPE is parsed from its text form, so it may be stored as a number or as numeric
			// text.
			Long  reptype = Long.parseLong(row.get("TYPE").toString());
			cusParams.reportID = row.get("ID").toString();
			cusParams.reportName = row.get("NAME").toString();
			// Long.equals(null) is false, so if the advReportType lookup failed, every report is
			// parsed as custom.
			if(!reptype.equals(advReportType)){
				Row timeRow = obj.getRow("ReportDefaultTimePeriod");
				cusParams.timePeriod = timeRow.get("TIMEPERIOD").toString();
				cusParams.timeWindow = timeRow.get("TIMEWINDOW").toString();
				cusParams.advancedReports = false;
			}
			Row temp;
			Iterator<Row> it = obj.getRows("AddnlReportParams");
			if(cusParams.advancedReports){
				// Advanced values are stored as the raw column objects, without toString.
				while(it.hasNext()) {
					temp = it.next();
					Object key = temp.get("KEYCOLUMN");
					if(key.equals("moduleId")) {
						cusParams.advancedReportsData.put("moduleId", temp.get("VALUECOLUMN"));
					}else if(key.equals("selectedColumns")) {
						cusParams.advancedReportsData.put("selectedColumns", temp.get("VALUECOLUMN"));
					}
					else if(key.equals("criteria")) {
						cusParams.advancedReportsData.put("criteria", temp.get("VALUECOLUMN"));
					}
					else if(key.equals("groupBy")) {
						cusParams.advancedReportsData.put("groupBy", temp.get("VALUECOLUMN"));
					}
					else if(key.equals("headerSequence")) {
						cusParams.advancedReportsData.put("headerSequence", temp.get("VALUECOLUMN"));
					}
					else if(key.equals("reportFormat")) {
						cusParams.advancedReportsData.put("reportFormat", temp.get("VALUECOLUMN"));
					}
				}
			} else{
				while(it.hasNext()) {
					temp = it.next();
					Object key = temp.get("KEYCOLUMN");
					if(key.equals("deviceList")) {
						cusParams.devicelist = temp.get("VALUECOLUMN").toString();
					}else if(key.equals("monitorList")) {
						cusParams.monitorList = temp.get("VALUECOLUMN").toString();
					}
					else if(key.equals("tableview")) {
						cusParams.tableview = temp.get("VALUECOLUMN").toString();
					}
					else if(key.equals("view")) {
						cusParams.view = temp.get("VALUECOLUMN").toString();
					}
					else if(key.equals("combinedTable")) {
						cusParams.combinedTable = temp.get("VALUECOLUMN").toString();
					}
					else if(key.equals("startHour")) {
						cusParams.startHour = temp.get("VALUECOLUMN").toString();
					}
					else if(key.equals("endHour")) {
						cusParams.endHour = temp.get("VALUECOLUMN").toString();
					}
					else if(key.equals("startTime")) {
						cusParams.startTime = temp.get("VALUECOLUMN").toString();
					}
					else if(key.equals("endTime")) {
						cusParams.endTime = temp.get("VALUECOLUMN").toString();
					}
					else if(key.equals("tableType")) {
						cusParams.tableType = temp.get("VALUECOLUMN").toString();
					}
					else if(key.equals("ReportCategory")) {
						cusParams.reportCategory = temp.get("VALUECOLUMN").toString();
					}
					else if(key.equals("graphType")) {
						cusParams.graphType = temp.get("VALUECOLUMN").toString();
					}
					else if(key.equals("graphReportType")) {
						cusParams.graphReportType = temp.get("VALUECOLUMN").toString();
					}
				}
				// A graph view exports as module 2 with tabletypetoView "graph". Any other view,
				// null included, exports as module 3 with the saved table view.
				if("graph".equals(cusParams.view)){
					cusParams.tabletypetoView = cusParams.view;
					cusParams.moduleTypeForExport = "2";
				}else{
					cusParams.tabletypetoView = cusParams.tableview;
					cusParams.moduleTypeForExport = "3";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return cusParams;
	}
	/**
	 * This method is responsible for getting report params and get the data
	 * @param repID
	 * @param userName It cannot be NULL if user is ReportOnly
	 * @return
	 */
	public Map getdata(String repID,String userName){
		// Delegates without a request.
		return getdata(repID, userName, null);
	}
	// Loads a report by ID and returns its data plus display metadata. When a user name is given,
	// the device list is first narrowed to valid names. Interface categories are checked without
	// the user, and the others by that user. Pseudo-monitor names are moved to an availability
	// list before the data is fetched by category. An empty map is returned on error.
	public Map getdata(String repID,String userName, HttpServletRequest request){
		Map returnObj = new HashMap();
		try { 
			CustomReportParams cusParams= new CustomReportParams();
			DataObject obj = getCustomReportDetails(Long.parseLong(repID));
			getcustomReportParams(cusParams,obj);
			// contains on the raw comma-joined text, so any monitor name containing "All Traffic"
			// takes this path.
			if( cusParams.monitorList!=null && cusParams.monitorList.contains("All Traffic")){
				return new ReportBuilder().getAllTrafficData(null, cusParams, null);
			}
			if(userName!=null){
				if("Interface".equals(cusParams.reportCategory) || "customInterface".equals(cusParams.reportCategory)){
					cusParams.devicelist = UserUtil.getInstance().getValidInterfaceNames(cusParams.devicelist);
				}else{
					cusParams.devicelist = UserUtil.getInstance().getValidDeviceNames(userName,cusParams.devicelist);
				}
			}

			ReportParams repParams = getReportParams(cusParams);
			List devicesList = Arrays.asList(cusParams.devicelist.split(",")); //No i18n
			List monitorList = Arrays.asList(cusParams.monitorList.split(",")); //No i18n			


			List availList = new ArrayList();
			List monitorsList = new ArrayList(monitorList);
			Map intfAvailMap = new HashMap();
			Map intfPerfMap = null;
			Map intfGraphsMap = new HashMap();
			// These four names are handled by the availability code rather than the stats query,
			// so they are removed from monitorsList. The unfiltered list is still returned as
			// "monitorsList".
			if(monitorList.contains("DevicesAvailability"))
			{
				availList.add("DevicesAvailability");
				monitorsList.remove("DevicesAvailability");
			}
			if(monitorList.contains("InterfacesAvailability"))
			{
				availList.add("InterfacesAvailability");
				monitorsList.remove("InterfacesAvailability");
			}

			if(monitorList.contains("Packet_Loss"))
			{
				availList.add("Packet_Loss");
				monitorsList.remove("Packet_Loss");
			}
			if(monitorList.contains("ResponseTime"))
			{
				availList.add("ResponseTime");
				monitorsList.remove("ResponseTime");
			}
			if("Interface".equals(cusParams.reportCategory))//No i18n
			{
				returnObj.put("GraphDetails", getinterfacedata(cusParams));//$NON-NLS-1$
			}
			else if("customInterface".equals(cusParams.reportCategory))
			{
				if(availList.contains("InterfacesAvailability") && cusParams.view.equals("graph")) //No i18n
				{
					intfAvailMap = getDataFromDB(devicesList, monitorsList,availList,repParams);
				}
				if(cusParams.view.equals("table")) //No i18n
				{
					if(availList.contains("InterfacesAvailability"))
					{
						intfPerfMap =new ReportBuilder().getintfTableData(cusParams, repParams);
					}
					else
					{
						intfPerfMap =new ReportBuilder().getintfTableData(cusParams);
					}
					returnObj.put("list", "Interface");
				}
				else
				{
					intfPerfMap =new ReportBuilder().getintfData(cusParams);
					returnObj.put("timeWindow",cusParams.timeWindow);
					returnObj.put("typeName","customInterface");
				}
				// Here performance data is merged first, so availability entries replace
				// performance entries with the same key. getParamsFromDB uses the opposite order.
				if(intfPerfMap!=null)
				{
					intfGraphsMap.putAll(intfPerfMap);
				}
				if(intfAvailMap!=null)
				{
					intfGraphsMap.putAll(intfAvailMap);
				}
				returnObj.put("GraphDetails", intfGraphsMap);//$NON-NLS-1$
			}
			else
			{
				returnObj.put("GraphDetails", getDataFromDB(devicesList,monitorsList,availList,repParams));//$NON-NLS-1$
			}
			returnObj.put("devicesList",devicesList);//$NON-NLS-1$
			returnObj.put("monitorsList",monitorList);//$NON-NLS-1$
			returnObj.put("tableType",cusParams.tableType);//$NON-NLS-1$
			returnObj.put("view",cusParams.view);//$NON-NLS-1$
			returnObj.put("ReportName",cusParams.reportName);//$NON-NLS-1$
			returnObj.put("timekey",NmsUtil.GetString(cusParams.timePeriod));//$NON-NLS-1$
			returnObj.put("timeWindow",cusParams.timeWindow);
			returnObj.put("graphType",cusParams.graphType);//$NON-NLS-1$
			returnObj.put("graphReportType",cusParams.graphReportType);//$NON-NLS-1$
			// Stored dates a-b-c with hour h are shown as "c/b/a h:00", and both ends are wrapped
			// in brackets.
			if("custom".equals(cusParams.timePeriod) && cusParams.startTime!=null && cusParams.endTime!=null)
			{
				String startTimeArray[] = cusParams.startTime.split("-");
				String startTime = startTimeArray[2]+"/"+startTimeArray[1]+"/"+startTimeArray[0]+" "+cusParams.startHour+":00";
				String endTimeArray[] = cusParams.endTime.split("-");
				String endTime = endTimeArray[2]+"/"+endTimeArray[1]+"/"+endTimeArray[0]+" "+cusParams.endHour+":00";
				returnObj.put("TimePeriod","["+startTime+" - "+endTime+"]");//$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$
			}
			else if(TIMEPERIOD_NAMES.get(cusParams.timePeriod).equals("Last 12 hours")){

				returnObj.put("TimePeriod",NmsUtil.GetString("webclient.reports.timeframe.last12hrs"));//$NON-NLS-1$
			} else if(TIMEPERIOD_NAMES.get(cusParams.timePeriod).equals("Last month")){

				returnObj.put("TimePeriod",NmsUtil.GetString("webclient.reports.timeframe.lastmonth"));//$NON-NLS-1$
			} else if(TIMEPERIOD_NAMES.get(cusParams.timePeriod).equals("Last 24 hours")) {
				returnObj.put("TimePeriod",NmsUtil.GetString("webclient.reports.timeframe.last24hrs"));//$NON-NLS-1$
			} else if(TIMEPERIOD_NAMES.get(cusParams.timePeriod).equals("Today")) {
				returnObj.put("TimePeriod",NmsUtil.GetString("webclient.devices.graph.Today"));//$NON-NLS-1$
			} else if(TIMEPERIOD_NAMES.get(cusParams.timePeriod).equals("Yesterday")) {
				returnObj.put("TimePeriod",NmsUtil.GetString("webclient.reports.timeframe.yesterday"));//$NON-NLS-1$
			}else if(TIMEPERIOD_NAMES.get(cusParams.timePeriod).equals("This Week")) {
				returnObj.put("TimePeriod",NmsUtil.GetString("webclient.reports.topN.thisweek"));//$NON-NLS-1$
			} else if(TIMEPERIOD_NAMES.get(cusParams.timePeriod).equals("Last week")) {
				returnObj.put("TimePeriod",NmsUtil.GetString("webclient.reports.timeframe.lastweek"));//$NON-NLS-1$
			} else if(TIMEPERIOD_NAMES.get(cusParams.timePeriod).equals("This month")) {
				returnObj.put("TimePeriod",NmsUtil.GetString("webclient.reports.timeframe.thismonth"));//$NON-NLS-1$
			}else if(TIMEPERIOD_NAMES.get(cusParams.timePeriod).equals("Last 7 days")) {
				returnObj.put("TimePeriod",NmsUtil.GetString("webclient.reports.timeframe.last7days"));//$NON-NLS-1$
			}else if(TIMEPERIOD_NAMES.get(cusParams.timePeriod).equals("Last 30 days")) {
				returnObj.put("TimePeriod",NmsUtil.GetString("webclient.reports.timeframe.last30days"));//$NON-NLS-1$
			}
			return returnObj;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return  new HashMap();
	}

	/**
	 * To check if the string passed is JSONObject or JSONArray
	 * @param test string which needs to be validated
	 * @return boolean
	 */
	public boolean isJSONValid(String test) {
		// Tries a JSON object first and then a JSON array. Each failed parse prints its stack
		// trace, so a valid array still prints one trace.
		try {
			new JSONObject(test);
		} catch (JSONException ex) {
			ex.printStackTrace();
			try {
				new JSONArray(test);
			} catch (JSONException ex1) {
				ex1.printStackTrace();
				return false;
			}
		}
		return true;
	}

	// Returns one list per monitor. Each list holds one series per interface display name, whose
	// points are [time, scaled value, parent node]. The values are scaled to one unit chosen from
	// that monitor's largest value. The map is empty when no interface data table covers the
	// range.
	public Map getinterfacedata(CustomReportParams params){

		ResultSet rs=null;
		PreparedStatement ps=null;
		HashMap<String,ArrayList> toreturnobj = new HashMap<String,ArrayList>();
		try {

			String DBTYPE = PureServerUtils.getDatabaseName();

			Map toRet = new HashMap();
			String period = params.timePeriod;
			Properties timeProps;
			if("custom".equals(period)) {
				Date dt1 = ReportUtil.getInstance().parseAndSetDateWithHour(new Date(), params.startTime, params.startHour);
				Date dt2 = ReportUtil.getInstance().parseAndSetDateWithHour(new Date(), params.endTime, params.endHour);
				timeProps = APIUtil.getInstance().getTimeForGraph(period, dt1, dt2);
			} else  {
				timeProps = APIUtil.getInstance().getTimeForGraph(period);
			}
			long prevTime = Long.valueOf(timeProps.getProperty("startTime"));
			long now = Long.valueOf(timeProps.getProperty("endTime"));
			boolean isReportView = true;
			// A null, empty, Today or twelvehours period is passed as a non-report view when the
			// interface data tables are chosen.
			if((period==null) || (period.equals("")) || (period.equals("Today")) || (period.equals("twelvehours")) ) {
				isReportView = false;
			}
			Map tables = IntfDataTableHandler.getInstance().selectLastingTableForReports(prevTime,now,false,isReportView);
			if(tables.isEmpty()){
				return toRet;
			}
			List tableNamesList = IntfDataTableHandler.getInstance().getTableList(tables,false);
			String selectedInterfaces = params.devicelist;
			StringBuffer temp=new StringBuffer("");
			// One placeholder per interface, with the trailing comma cut off, so "a,b,c" gives
			// "?,?,?".
			if(selectedInterfaces != null && !"".equals(selectedInterfaces)){
				String[] list = selectedInterfaces.split(",");
				for(int i=0;i<list.length;i++)
				{
					temp.append("?,");
				}
				temp.replace(temp.length()-1, temp.length() ,"");
			}
			String prefix = "";
			StringBuilder finalcol  = new  StringBuilder();
			StringBuilder subqueryCol  = new  StringBuilder();
			// The monitor order sets both the sub query and outer column order. A monitor missing
			// from the maps would put the text "null" into the SQL.
			for(String tempval : Arrays.asList(params.monitorList.split(",")))
			{
				toreturnobj.put(tempval, new ArrayList());

				subqueryCol.append(prefix);
				subqueryCol.append( MONITOR_MAP.get(tempval));

				finalcol.append(prefix);
				finalcol.append( SUBQUERY_MAP.get(tempval)) ;
				prefix = ",";
			}
			StringBuffer queryBuf = new StringBuffer();
			StringBuilder query = new StringBuilder("SELECT dataCollectionTime,DISPLAYNAME,PARENTNODE,").append(finalcol).append(" FROM (");
			queryBuf.append("SELECT ");
			// The time expression depends on the database: MSSQL and the default use the raw time,
			// MySQL takes MIN per hour bucket, and PostgreSQL truncates to the minute. The GROUP
			// BY below uses the matching expression.
			if(DBTYPE.equals("MSSQL")) {
				queryBuf.append("intfData.COLLECTIONTIME");
			}
			else if(DBTYPE.equals("MYSQL")) {
				queryBuf.append("MIN(collectiontime)");
			}
			else if(DBTYPE.equals("POSTGRESQL")) {
				queryBuf.append("date_trunc('minutes',collectiontime)");
			}
			else {
				queryBuf.append("COLLECTIONTIME");
			}
			// $tableName is replaced once per table below. The time range is written into the SQL
			// as timestamp text, while the interface names are bound as parameters.
			queryBuf.append(" as dataCollectionTime,ManagedObject.DISPLAYNAME,PARENTNODE,").append(subqueryCol).append(" FROM SnmpInterface inner join IPAddress on SnmpInterface.NAME=IPAddress.NAME inner join ManagedObject on SnmpInterface.Name=ManagedObject.Name AND SNMPInterface.NAME IN (").append(temp).append(")inner join OpManagerObject on OpManagerObject.NAME=IPAddress.ParentNode INNER JOIN $tableName intfData on intfData.ID=ManagedObject.MOID and COLLECTIONTIME BETWEEN '");
			queryBuf.append( new OpManagerTimeStamp(prevTime).toString());
			queryBuf.append("' AND '").append(new OpManagerTimeStamp(now).toString());
			queryBuf.append("' group by ParentNode,INERRORS,OUTERRORS,INDISCARDS,OUTDISCARDS,ManagedObject.DISPLAYNAME,");
			if(DBTYPE.equals("MSSQL")) {
				queryBuf.append("intfData.COLLECTIONTIME");
			}
			else if(DBTYPE.equals("MYSQL")) {
				queryBuf.append("DATE_FORMAT(collectiontime,'%b %c %Y %H')");
			}
			else if(DBTYPE.equals("POSTGRESQL")) {
				queryBuf.append("date_trunc('minutes',collectiontime)");
			}
			else {
				queryBuf.append("COLLECTIONTIME");
			}
			String unionSelQuery = queryBuf.toString();

			Iterator it = tableNamesList.iterator();
			StringBuffer unionQueryBuf = new StringBuffer();
			unionQueryBuf.append("(");
			// The first table has no UNION ALL before it, each later one is prefixed with it, and
			// every part is wrapped in parentheses.
			unionQueryBuf.append(OpManagerUtil.getInstance().findAndReplaceAll(unionSelQuery, "\\$tableName", it.next().toString()));
			while (it.hasNext()) 
			{
				unionQueryBuf.append(") UNION ALL (").append(OpManagerUtil.getInstance().findAndReplaceAll(unionSelQuery, "\\$tableName", it.next().toString()));
			}
			unionQueryBuf.append(")");
			String unionQuery = unionQueryBuf.toString();
			query.append(unionQuery);
			query.append(" )as intfDetails order by DISPLAYNAME,dataCollectionTime");
			ps = NmsUtil.relapi.getPreparedStatement(query.toString());
			// The same interface names are bound once per table, in table order, to match the IN
			// clause in each union part. For example, 2 tables and 3 interfaces bind 6 parameters.
			if(selectedInterfaces != null && !"".equals(selectedInterfaces)){
				Iterator tempIter = tableNamesList.iterator();
				int index = 1;
				while(tempIter.hasNext() ) {
					tempIter.next();
					String[] list = selectedInterfaces.split(",");
					for(String intfname : list)
					{
						ps.setString(index++, intfname);
					}
				}
			}
			rs = APIDBUtil.getInstance().getResultSet(ps); //Actually fetching the value that need to be transffered

			boolean isFreshSeries = false;
			String seriesname = null;
			HashMap<String, HashMap> tempSeriesHolder = new HashMap<String,HashMap>();
			Map<String, List<Long>> valuesToSort = new HashMap<String, List<Long>>();
			while(rs.next()){

				//a new data series starts whenever the interface display name changes, one series per monitor
				if(seriesname==null){
					seriesname = rs.getString("DISPLAYNAME");
					isFreshSeries = true;
				}
				else if(!(seriesname.equals(rs.getString("DISPLAYNAME")))){
					seriesname = rs.getString("DISPLAYNAME");
					isFreshSeries = true;
				}else{
					isFreshSeries = false;
				}            	
				for(String key : toreturnobj.keySet()){
					if(isFreshSeries){
						ArrayList templist = toreturnobj.get(key);
						HashMap seriesMap = new HashMap();
						ArrayList seriesdatalist = new ArrayList();
						seriesMap.put("seriesname", seriesname);
						// An int[1] holds 0, the same y-axis order that the other series maps use.
						seriesMap.put("yaxiscolumnorder", new int[1]);

						ArrayList tempdataList = new ArrayList();
						tempdataList.add(new Long(rs.getTimestamp("DATACOLLECTIONTIME").getTime()));
						tempdataList.add(rs.getDouble(SUBQUERY_MAP.get(key)));
						tempdataList.add(rs.getString("PARENTNODE"));
						seriesdatalist.add(tempdataList);
						seriesMap.put("data",seriesdatalist);
						templist.add(seriesMap);
						tempSeriesHolder.put(key, seriesMap);
					}
					else{
						ArrayList templist = toreturnobj.get(key);
						ArrayList tempdataList = new ArrayList();
						HashMap seriescontent = tempSeriesHolder.get(key);
						tempdataList.add(new Long(rs.getTimestamp("DATACOLLECTIONTIME").getTime()));
						tempdataList.add(rs.getDouble(SUBQUERY_MAP.get(key)));
						tempdataList.add(rs.getString("PARENTNODE"));

						ArrayList serieslist = (ArrayList)seriescontent.get("data");
						serieslist.add(tempdataList);
					}
					List<Long> values = valuesToSort.get(key);
					if(values == null) {
						values = new ArrayList<Long>();
						valuesToSort.put(key, values);
					}

					// Whole-number copies of the values are gathered per monitor only to choose
					// the unit.
					values.add(rs.getLong(SUBQUERY_MAP.get(key)));
				}
			}
			// To convert values
			Map<String, String> unitMap = new HashMap<String, String>();
			// After the ascending sort the last element is the maximum, and getIfSpeedUnit picks
			// the unit from it. Every point is then rescaled to that unit, and each series gets
			// the unit as its suffix.
			for(String key : valuesToSort.keySet()) {
				List<Long> values = valuesToSort.get(key);
				Collections.sort(values);
				Long max = values.get(values.size()-1);
				String unit = APIUtil.getInstance().getIfSpeedUnit(max);
				unitMap.put(key, unit);
			}

			for(String key : toreturnobj.keySet()){
				String unit = unitMap.get(key);
				ArrayList templist = toreturnobj.get(key);
				for(int i=0;i<templist.size();i++){
					HashMap seriesMap = (HashMap)templist.get(i);
					ArrayList seriesdatalist =(ArrayList) seriesMap.get("data");
					seriesMap.put("suffix",unit);
					for(int j=0;j<seriesdatalist.size();j++) {
						ArrayList tempdataList = (ArrayList)seriesdatalist.get(j);
						// The value is truncated to a long before scaling.
						Long valueToScale = ((Number) tempdataList.get(1)).longValue();
						tempdataList.set(1, APIUtil.getInstance().getFormattedIfSpeed(unit, valueToScale));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try{if(ps!=null){ps.close();}}catch(Exception e){e.printStackTrace();}
			try{if(rs!=null){rs.close();}}
			catch(Exception e){e.printStackTrace();}
		}
		return toreturnobj;


	} 

	/**
	 * Returns the given report params unchanged.
	 * @param params
	 * @return
	 */
	public ReportParams getReportParams(ReportParams params) {	
		// Returns the argument unchanged.
		return params;
	}


	/**
	 * This method edit the advanced report params stored in db
	 */
	public void saveEditedAdvancedReport(String reportId,String reportName,String reportDescription,String moduleId,String selectedColumns,String criteria,
			String groupBy,String headerSequence,String reportFormat) {

		// Updates an advanced report's parameter rows, name and description in one
		// DataAccess.update. A null criteria or groupBy deletes its row; an absent row with a
		// non-null value is added. reportFormat is added only in lite-mode central and only when
		// no such row existed. Only DataAccessException is caught here.
		DataObject obj = null;

		try {
			boolean reportFormatUpdated = false;
			obj = getCustomReportDetails(Long.parseLong(reportId));
			// Rows are read from a clone so that updating or deleting them in obj does not change
			// the rows being iterated.
			DataObject clonedObj = (DataObject)obj.clone();
			Iterator<Row> it = clonedObj.getRows("AddnlReportParams");
			Boolean criteriaExists = false;
			Boolean groupByExists = false;
			Row temp;
			while(it.hasNext()) {
				temp = it.next();
				Object key = temp.get("KEYCOLUMN");
				if(key.equals("moduleId")) {
					temp.set("VALUECOLUMN",moduleId);
					obj.updateRow(temp);
				}else if(key.equals("selectedColumns")) {
					temp.set("VALUECOLUMN",selectedColumns);
					obj.updateRow(temp);
				}
				else if(key.equals("criteria")) {
					criteriaExists = true;
					if (criteria != null) {
						temp.set("VALUECOLUMN", criteria);
						obj.updateRow(temp);
					} else {
						obj.deleteRow(temp);
					}
				}
				else if(key.equals("groupBy")) {
					groupByExists = true;
					if (groupBy != null) {
						temp.set("VALUECOLUMN", groupBy);
						obj.updateRow(temp);
					} else {
						obj.deleteRow(temp);
					}
				}else if(key.equals("headerSequence")) {
					temp.set("VALUECOLUMN", headerSequence);
					obj.updateRow(temp);
				} else if(key.equals("reportFormat")) {
					temp.set("VALUECOLUMN", reportFormat);
					obj.updateRow(temp);
					reportFormatUpdated = true;
				}
			}

			if (!groupByExists && groupBy != null) {
				Row temp1 = new Row("AddnlReportParams");
				// New rows take the report ID as given, in its text form.
				temp1.set("ID", reportId);
				temp1.set("KEYCOLUMN", "groupBy");
				temp1.set("VALUECOLUMN", groupBy);
				obj.addRow(temp1);
			}
			if (!criteriaExists && criteria != null) {
				Row temp1 = new Row("AddnlReportParams");
				temp1.set("ID", reportId);
				temp1.set("KEYCOLUMN", "criteria");
				temp1.set("VALUECOLUMN", criteria);
				obj.addRow(temp1);
			}

			if(reportFormat != null && EEFrameworkUtil.isLiteModeCentral() && !reportFormatUpdated) {
				Row temp1 = new Row("AddnlReportParams");
				temp1.set("ID", reportId);
				temp1.set("KEYCOLUMN","reportFormat");
				temp1.set("VALUECOLUMN", reportFormat);
				obj.addRow(temp1);
			}

			Row reportDefinition = obj.getRow("ReportDefinition");
			reportDefinition.set("NAME", reportName);
			reportDefinition.set("DESCRIPTION", reportDescription);
			obj.updateRow(reportDefinition);
			DataAccess.update(obj);

		} catch (DataAccessException e) {
			e.printStackTrace();
		}

	}

	/**
	 * This method is responsible to get the advance reports saved params and save it in map to display inthe edit UI
	 * @param cusParams params of the report for which edit UI to be displayed
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Map editAdvancedReport(CustomReportParams cusParams) {
		// Builds the edit-UI map for an advanced report: selected group-by, filters with a
		// columnId added to each, the module's column data, the header sequence with display
		// names, and the module ID. In lite-mode central the report format is added too,
		// defaulting to "XLS". Returns null for non-advanced reports or when column processing
		// fails.
		if(cusParams.advancedReports){
			Map toRet =  new HashMap();

			//Set the groupBy

			if(cusParams.advancedReportsData.get("groupBy") != null) { //No i18n
				String groupBy = cusParams.advancedReportsData.get("groupBy").toString();
				toRet.put("selectedGroupBy", groupBy);//No i18n
			}

			//Saves the filters selected on the UI
			String moduleId = cusParams.advancedReportsData.get("moduleId").toString();
			if(cusParams.advancedReportsData.get("criteria") != null) {
				JSONObject criteria = new JSONObject(cusParams.advancedReportsData.get("criteria").toString()); //No i18n
				if (criteria.has("filters")) { //No i18n
					try {
						JSONObject selectedCriteria = (JSONObject) criteria.get("filters"); //No i18n
						Module module = AdvancedReportsDataStore.getInstance().getModuleData(Integer.parseInt(moduleId));
						Iterator keys = selectedCriteria.keys();
						while (keys.hasNext()) {
							Integer componentId = Integer.parseInt(keys.next().toString());
							List filterList = APIUtil.getInstance().JSONArrayToList((JSONArray) selectedCriteria.get(componentId.toString()));
							for (int i = 0; i < filterList.size(); i++) {
								Map filtersMap = (Map) filterList.get(i);
								String columnName = (String) filtersMap.get("columnName");
								String columnId = "";
								// The column ID comes from the module's inventory data when the
								// component is known, and is the column name itself otherwise.
								if (module.componentData.containsKey(componentId)) {
									columnId = module.componentData.get(componentId).inventoryData.get(columnName).columnID;
								} else {
									columnId = columnName;
								}
								((Map)filterList.get(i)).put("columnId", columnId);
							}
							selectedCriteria.put(String.valueOf(componentId), filterList);
						}
						criteria.put("filters", selectedCriteria);
					}catch (Exception e){
						OpManagerLogger.printErr(4,"CustomReportUtil ::: Issue in column Id set for Advanced Report filters ",e);
					}
				}
				toRet.put("selectedFilters", criteria.toString());//No i18n
			}

			//Call the method in util to prepare the displayname and column names selected by the user to save the report
			String selectedColumns = cusParams.advancedReportsData.get("selectedColumns").toString();
			String headerSequence = cusParams.advancedReportsData.get("headerSequence").toString();
			try {
				Map selectedColumnsData = new HashMap();
				JSONObject selectedCols = new JSONObject(selectedColumns);
				Iterator keys = selectedCols.keys();
				while(keys.hasNext()) {
					Integer componentId = Integer.parseInt(keys.next().toString());
					List columnNames = APIUtil.getInstance().JSONArrayToList((JSONArray) selectedCols.get(componentId.toString()));
					selectedColumnsData.put(componentId, columnNames);
				}
				AdvancedReportsUtil advUtil = new AdvancedReportsUtil();
				Module moduleData = new Module();
				// getModuleData also fills moduleData, which the header loop below reads.
				toRet.putAll(advUtil.getModuleData(moduleId,selectedColumnsData,moduleData));

				//Persisting the header sequence
				List headerSeq = APIUtil.getInstance().JSONArrayToList(new JSONArray(headerSequence));
				List headersToRet = new ArrayList();
				for (Object headerDataMap : headerSeq) {
					Map headersMap = (Map)headerDataMap;
					String tableId = headersMap.get("tableId").toString();
					String columnName = headersMap.get("value").toString();
					// Header entries whose table or column is not in moduleData are left out of
					// the result.
					if(moduleData.componentData.containsKey(Integer.parseInt(tableId))) {
						if (moduleData.componentData.get(Integer.parseInt(tableId)).inventoryData.containsKey(columnName)) {
							headersMap.put("displayName", NmsUtil.GetString(moduleData.componentData.get(Integer.parseInt(tableId)).inventoryData.get(columnName).displayName));
							headersMap.put("isSelected", "true");
							headersMap.put("columnId", moduleData.componentData.get(Integer.parseInt(tableId)).inventoryData.get(columnName).columnID);
							headersToRet.add(headersMap);
						} else{
							OpManagerLogger.printLog(3,"Column Name not found in the inventory Properties Object , hence not adding in headers : ");
							continue;
						}
					} else{
						continue;
					}
				}
				toRet.put("headerSequence", headersToRet);//No i18n
				toRet.put("moduleID", moduleId);
				if(EEFrameworkUtil.isLiteModeCentral()){
					Object reportFormat = cusParams.advancedReportsData.get("reportFormat");
					if(reportFormat == null){
						reportFormat = "XLS";
					}
					toRet.put("reportFormat", reportFormat.toString());
				}

				return toRet;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}
	/**
	 * This method generates the data of advanced report for the report with paramaters stored in cusParams
	 * @param cusParams for which the advanced report data is generated
	 * @return
	 */

	public Map getAdvancedReportData(CustomReportParams cusParams,Properties paginationProps, boolean getOnlyColumnDetails,HttpServletRequest request) {
		// Returns report data, or a map whose "error" holds a message. Non-advanced reports get an
		// API error message. In lite-mode central, requests that are not client requests are
		// refused, and the others are queued. Everywhere else the report is generated directly for
		// the current user.
		Map advReportData = new HashMap();
		String userName = APIUtil.getInstance().getUserName();
		try {
			if(cusParams.advancedReports) {
				AdvancedReportsUtil advancedReportsUtil = new AdvancedReportsUtil(paginationProps,getOnlyColumnDetails);
				if(EEFrameworkUtil.isLiteModeCentral()){
					Properties props = (Properties) APIThreadLocal.get();
					Boolean isClientRequest = Boolean.parseBoolean(props.get("isClientRequest").toString());
					if(!isClientRequest){
						String message = "External API Access for getAdvancedReport is not supported for this Edition";
						Map messageMap = new HashMap();
						messageMap.put("message",message);
						advReportData.put("error",messageMap);
						return advReportData;
					}
					OnDemandReportUtil onDemandUtil = OnDemandReportUtil.getInstance();
					long userId = APIUtil.getInstance().getUserId();
					int generationType = onDemandUtil.addReportToQueue(cusParams,1,request.getSession().getId(),userId);
					// -1 leaves the map empty. Code 1 reports generation in progress via "UI", and
					// any other code reports it via "schedule".
					if(generationType != -1) {
						String via = "schedule";
						if(generationType == 1){
							via = "UI";
						}
						String message = MessageFormat.format(NmsUtil.GetString("opmanager.advreports.reportGenerationInProgress"),via);
						Map messageMap = new HashMap();
						messageMap.put("message",message);
						advReportData.put("error",messageMap);
					}
					return advReportData;
				}else{
					advReportData = advancedReportsUtil.generateReport(cusParams, userName, null);
				}
			} else {
				Map messageMap = new HashMap();
				messageMap.put("message",NmsUtil.GetString("opm.advreports.apierrormessage1"));
				advReportData.put("error",messageMap);
			}
			return advReportData;
		}
		catch(Exception e){
			OpManagerLogger.printErr(1," [CustomReportUtil][getAdvancedReportData] Exception occured in getting Advnaced Report",e);
			Map messageMap = new HashMap();
			messageMap.put("message",NmsUtil.GetString("webclient.general.unknownerror"));
			advReportData.put("error", messageMap);
			return advReportData;
		}
	}
	/**
	 * This method is used to get the api string
	 * @param cusParams
	 * @return
	 * @throws DataAccessException
	 */
	public String advReportDataString(CustomReportParams cusParams) throws DataAccessException {
		return advReportDataString(cusParams, false);
	}

	// Builds the request body used to fetch data for module "7": moduleId, selectedColumns,
	// headerSequence and, when present, filtersData and groupBy, joined as key=value pairs with
	// "&". The values are appended as they are, without URL encoding. Any other module returns "".
	public String advReportDataString(CustomReportParams cusParams, boolean isEdit) throws DataAccessException {

		StringBuffer apiString = new StringBuffer();
		// equals is called on the String "7", so a stored value matches only if it is that same
		// text.
		if ("7".equals(cusParams.advancedReportsData.get("moduleId"))) {
			apiString.append("moduleId=").append(cusParams.advancedReportsData.get("moduleId"));
			apiString.append("&selectedColumns=").append(cusParams.advancedReportsData.get("selectedColumns"));
			apiString.append("&headerSequence=").append(cusParams.advancedReportsData.get("headerSequence"));
			if(cusParams.advancedReportsData.get("criteria") != null) {
				JSONObject filter = new JSONObject(cusParams.advancedReportsData.get("criteria").toString());
				// Outside edit mode a businessRuleID filter is replaced by the rule's timeSettings
				// under businessRuleData. In edit mode the saved criteria are sent unchanged.
				if(filter.keySet().contains("businessRuleID") && !isEdit){
					String bhRuleId = filter.get("businessRuleID").toString();
					Map bhRuleData = BusinessHoursInReport.getBusinessRuleDetails(bhRuleId);
					filter.remove("businessRuleID");
					if(bhRuleData.containsKey("timeSettings")){
						filter.put("businessRuleData",bhRuleData.get("timeSettings"));
					}
					apiString.append("&filtersData=").append(filter);
				}else{
					apiString.append("&filtersData=").append(cusParams.advancedReportsData.get("criteria"));
				}
			}
			if(cusParams.advancedReportsData.get("groupBy") != null) {
				apiString.append("&groupBy=").append(cusParams.advancedReportsData.get("groupBy"));
			}
		}
		return apiString.toString(); 
	}


	/**
	 * This method exports the report in PDF or XLS to download
	 * @param obj report object from DB
	 * @param advancedReportData Report data obtained from DB
	 * @param viewAs PDF or XLS
	 * @param request
	 * @param response
	 */
	public void exportAdvancedReport(DataObject obj,Map advancedReportData,String viewAs,HttpServletRequest request,HttpServletResponse response) {

		// Writes the report to an XLSX or PDF file under AIM_ROOT/AdvancedReport/Export, then
		// streams it through APIUtil.saveFile. Any other viewAs value does nothing. Errors are
		// logged.
		String reportName = "";
		String reportDescription = "";
		try {
			Row reportDefinition = obj.getRow("ReportDefinition");
			reportName = reportDefinition.get("NAME").toString();
			reportDescription = reportDefinition.get("DESCRIPTION").toString();
			// Spaces become underscores and slashes are removed, so "CPU / Disk" becomes
			// "CPU__Disk" before the date string is added.
			String repName=reportName.replaceAll(" ", "_");
			repName = repName.replaceAll("/", "");
			String dirName = NmsUtil.AIM_ROOT+"AdvancedReport" + File.separator + "Export"+  File.separator;
			if(viewAs.equals("XLS")) {
				String fName = repName+"_"+APIUtil.getInstance().getDateString()+".xlsx";
				File file = new File(dirName + File.separator + "xlsx");
				if (!file.exists()) {
					file.mkdirs();
				}
				String fileName = dirName + "xlsx" + File.separator + fName;
				XLUtil xlUtil = new XLUtil();
				xlUtil.createXlsForAdvReport(advancedReportData,NmsUtil.GetString("webclient.common.advancedReport"),fileName,reportName,reportDescription);
				APIUtil.getInstance().saveFile(fileName,fName ,request, response,"application/vnd.ms-excel");
			} else if (viewAs.equals("PDF")) {
				String fName = repName+"_"+APIUtil.getInstance().getDateString()+".pdf";
				File file = new File(dirName + File.separator + "pdf");
				if (!file.exists()) {
					file.mkdirs();
				}
				String fileName = dirName + "pdf" + File.separator + fName;
				PDFUtil pdfUtil = new PDFUtil();
				pdfUtil.createPdfForAdvReports(advancedReportData,reportName,reportDescription,fileName);
				APIUtil.getInstance().saveFile(fileName,fName,request,response,"application/pdf");
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1,"Exception occured while export AdvancedReport ",e);
		}
	}

	/**
	 * Display the reports available in the DB
	 * @return Map with reportId and Name parameters in it
	 */
	public List getAllAdvancedReports() {
		// Lists advanced reports as maps of ID, name, description and an APM flag. Lite-mode
		// central adds the report's status code and label. When the APM edition, install or
		// authorization check fails, the inner join keeps only reports that have a moduleId row
		// whose value is not "7".
		ArrayList list = new ArrayList();
		try {
			SelectQuery query = new SelectQueryImpl(new Table("ReportDefinition"));
			query.addSelectColumn(new Column("ReportDefinition", "ID"));
			query.addSelectColumn(new Column("ReportDefinition", "NAME"));
			query.addSelectColumn(new Column("ReportDefinition", "DESCRIPTION"));
			if(EEFrameworkUtil.isLiteModeCentral()) {
				Criteria joinCriteria = new Criteria(new Column("ReportDefinition", "ID"), new Column("REPORTTOSTATUS", "REPORTID"), QueryConstants.EQUAL);
				Join join = new Join("ReportDefinition", "REPORTTOSTATUS", joinCriteria, Join.LEFT_JOIN);
				query.addJoin(join);
				query.addSelectColumn(new Column("REPORTTOSTATUS", "*"));
			}
			Criteria criteria = new Criteria(new Column("ReportDefinition", "TYPE"), advReportType, QueryConstants.EQUAL);
			long userID = APIUtil.getInstance().getUserId();
			if(!ReportDataUtil.getInstance().checkAPMReportsCompatibleEditions()  || !AppManagerAuthUtil.isAppManagerInstalled() ||
					!ReportDataUtil.getInstance().checkAPMAuthorizationForReports(userID, true, false)){
				query.addSelectColumn(new Column("AddnlReportParams", "*"));
				// The inner join plus the key criteria drop reports that have no moduleId row at
				// all.
				query.addJoin(new Join("ReportDefinition", "AddnlReportParams", new String[]{"ID"}, new String[]{"ID"}, Join.INNER_JOIN));
				criteria = criteria.and(new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"),"moduleId", QueryConstants.EQUAL)
						.and(new Criteria(new Column("AddnlReportParams", "VALUECOLUMN"),"7", QueryConstants.NOT_EQUAL)) );
			}
			query.setCriteria(criteria);

			DataObject obj = DataAccess.get(query);
			if(obj.isEmpty()){
				return list;
			}
			Iterator<Row> it = obj.getRows("ReportDefinition");
			List apmReportsList = ReportsDataStore.getInstance().getApmReportNames();
			while(it.hasNext()) {
				Map map = new HashMap();
				Row report = it.next();
				map.put("ReportId", report.get("ID"));
				map.put("Name", report.get("NAME"));
				if(EEFrameworkUtil.isLiteModeCentral()){
					Row statusRow = obj.getRow("REPORTTOSTATUS",report);
					// 2 is used when the report has no status row.
					long statusCode = 2L;
					if(statusRow != null) {
						statusCode = (Long) statusRow.get("STATUSCODE");
					}
					map.put("StatusCode",statusCode);
					map.put("Status", NmsUtil.GetString(ProbeRequestConstants.STATUSCODEVSSTATUS.get(statusCode).toString()));
				}
				map.put("Description",report.get("DESCRIPTION"));
				if(apmReportsList != null && apmReportsList.contains(report.get("NAME").toString())) {
					map.put("isAPMReport", true);
				}else{
					map.put("isAPMReport",false);
				}
				list.add(map);

			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	// Renders the VPN summary as module 7 with PhantomJS. A 1400-wide canvas at dpi 99.8 with no
	// margin gives a page width of 14.03. No selector is set, so the page is exported without the
	// #zchartgraph capture that generateZChart uses.
	public String generateVPNReport(JSONArray data,JSONArray header,File file){
		try{
			double canvasWidth = 1400; // Default Width
			double canvasHeight = 250; // Default Height
			double pdfMargin =  0.0;
			boolean plotOnly = false;
			String type = "pdf";//No i18n

			// The sub-grid column titles are localized here and sent to the page as a JSON array.
			List subGrid=new ArrayList(Arrays.asList(NmsUtil.GetString("webclient.report.nutanix.header.host.name"),NmsUtil.GetString("webclient.opm.report.tunnelStatus"),NmsUtil.GetString("webclient.opm.report.encryption"),NmsUtil.GetString("webclient.opm.report.hashing"),NmsUtil.GetString("Rx Traffic"),NmsUtil.GetString("Tx Traffic"),NmsUtil.GetString("webclient.opm.report.since")));//No I18N
			JSONArray subGridHeader = APIUtil.getInstance().listToJSONArray(subGrid);
			File outFile= null;
			if(file==null){
				outFile = File.createTempFile("vpnReport", "temp."+type, exportLocation);
				outFile.deleteOnExit();
			} else {
				outFile = file;
			}

			com.phantomjs.export.api.CustomExport ce = new com.phantomjs.export.api.CustomExport();
			ce.addViewPortWidth((int)canvasWidth);
			double dpi = 99.8; //DPI Value
			double pdfWidth = getPDFDimension(canvasWidth, pdfMargin, dpi);
			double length = 20.0d; // Max Length
			PDFConfig pdfConfig = new PDFConfig(pdfWidth, length);
			pdfConfig.addMargin(pdfMargin);
			ce.addPdfParams(pdfConfig);		
			String port = NmsUtil.getWebServerPort();
			String protocol = NmsUtil.getProtocolName() + "://";//No i18n
			String aliasHostName = "";

			if(hostName!=null && !hostName.trim().isEmpty()){
				aliasHostName = hostName;
			}else{
				aliasHostName = InetAddress.getLocalHost().getCanonicalHostName();
			}
			aliasHostName = aliasHostName.endsWith(".")? aliasHostName.substring(0,aliasHostName.length()-1):aliasHostName;

			String url = protocol +  aliasHostName + ":" +  port + "/apiclient/fluidicv2/export.html";
			String time = ReportUtil.getInstance().formatDefaultTime(new Date());

			Properties jsVariables = new Properties();

			jsVariables.setProperty("module", "7");

			jsVariables.setProperty("jsonData", data.toString());

			jsVariables.setProperty("genString", NmsUtil.GetString("webclient.reports.ataglance.genat") + "  "+ time);

			jsVariables.setProperty("repHeader", NmsUtil.GetString("webclient.opm.reports.vpnSummary"));

			jsVariables.setProperty("header", header.toString());

			jsVariables.setProperty("subGridHeader", subGridHeader.toString());

			ce.addFileName(outFile.getAbsolutePath());
			ce.addURL(url);
			ce.addOutType(type);

			StringBuffer functionBody = new StringBuffer(" var jsVariables = " );
			functionBody.append(APIUtil.getInstance().mapToJSONObject(jsVariables));
			functionBody.append(";generatePDF(jsVariables)" );

			ce.addJSExecution(null, functionBody.toString());
			ce.addWaitFor("window.canvasLoded");
			ce.addMaxWaitingTimeForCondition(50000);

			File exportedFile = (File)CustomExportUtil.exportFromPhantomjs(ce);
			return exportedFile.getAbsolutePath();//No i18n
		} catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Removes the deleted report from the schedules and disables the schedules that had only this report.
	 * @param reportName
	 * @throws DataAccessException
	 */
	public void updateScheduleReportDetails(String reportName) throws DataAccessException{
		// Removes every ScheduleReportTypes row naming the report and writes all changes in one
		// update at the end. A schedule whose only row was this report is set to Disabled and
		// audited. Errors are logged, not thrown.
		DataObject schObj = null;
		String scheduleName=null;
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("ScheduleReports"));
			sq.addSelectColumn(new Column("ScheduleReports","SCHEDULEID"));
			sq.addSelectColumn(new Column("ScheduleReports","SCHEDULENAME"));
			sq.addSelectColumn(new Column("ScheduleReports","SCHEDULESTATUS"));
			sq.addSelectColumn(new Column("ScheduleReportTypes", "*"));//No i18n
			sq.addJoin(new Join("ScheduleReports","ScheduleReportTypes", new String[] {"SCHEDULEID"}, new String[] {"SCHEDULEID"}, Join.INNER_JOIN));
			schObj = DataAccess.get(sq);
			Iterator schNames = schObj.getRows("ScheduleReports");
			while(schNames.hasNext()){
				Row schRow = (Row)schNames.next();
				scheduleName = schRow.get("SCHEDULENAME").toString();
				int count = 0;
				boolean isReportDeleted = false;
				Iterator reportNames = schObj.getRows("ScheduleReportTypes",schRow);
				while(reportNames.hasNext()){
					Row repRow = (Row) reportNames.next();
					if(reportName!=null && reportName.equals(repRow.get("REPORTNAMES").toString())){
						schObj.deleteRow(repRow);
						OpManagerLogger.printLog(1,"ScheduleReports :: The report was deleted, hence deleted the report in the scheduleReportTypes table, Schedule Name: "+scheduleName+", Report Name: "+reportName); //No i18n
						isReportDeleted = true;
					}
					// The count includes the deleted row, so it is the schedule's report count
					// before deletion.
					count = count+1;
				}
				// Only a schedule left with no report is disabled; schedules with other reports
				// keep running.
				if(isReportDeleted &&  count == 1){
					schRow.set("SCHEDULESTATUS","Disabled");
					schObj.updateRow(schRow);
					AuditUtil.getInstance().doAudit((Long) OpManagerServerUtil.auditOperations.get("webclient.audit.schedule.disabled"),
							MessageFormat.format(NmsUtil.GetString("webclient.audit.schedule.disabled"),scheduleName),3,null); /* No I18N */
					OpManagerLogger.printLog(1,"ScheduleReports :: The report configured in this schedule was deleted, hence disabled the schedule report, Schedule Name: "+ scheduleName +", Report Name: "+reportName);  /* No I18N */
				}
			}
			DataAccess.update(schObj);

		} catch (Exception e) {
			OpManagerLogger.printErr(1,"ScheduleReports:: Exception while getting schedule report details ",e);
		}
	}

	// Writes one advanced report for a schedule. Module "7" data comes from an external API after
	// edition, install, token, plugin and user checks, and each failed check logs and returns. The
	// file goes into a per-schedule directory and is recorded on the ScheduleReports. When a
	// workbook is given, XLS output is added to it instead of a file.
	public void scheduleAdvancedReport(long schId, Map schProps,XSSFWorkbook wb) {
		try{
			boolean xlsMerge = false;
			if(wb != null){
				xlsMerge = true;
			}
			String reportformat=schProps.get("REPORTFORMAT").toString();
			String reportName = schProps.get("REPORTNAMES").toString();
			DataObject customReportDetails = getCustomReportDetails(reportName);
			String reportDescription = customReportDetails.getRow("ReportDefinition").get("DESCRIPTION").toString();
			CustomReportParams cusParams = new CustomReportParams();
			getcustomReportParams(cusParams, customReportDetails);
			Map advancedReportData = null;
			if("7".equals(cusParams.advancedReportsData.get("moduleId"))){
				OpManagerLogger.printLog(1,"APM AdvancedReport:: ScheduleReports : Going to fetch APM data for Schedule Id:  "+schId+" , Report Name: "+reportName );
				if(!ReportDataUtil.getInstance().checkAPMReportsCompatibleEditions()){
					OpManagerLogger.printLog(1,"APM AdvancedReport:: Edition not compatible for fetch data from Applications Manager for scheduleadvancedreport. ScheduleId: "+schId+", Report Name: "+reportName);
					return;
				}
				if(!AppManagerAuthUtil.isAppManagerInstalled()){
					OpManagerLogger.printLog(1,"APM AdvancedReport:: ScheduleReports : Applications Manager not installed, Hence not scheduled the report. ScheduleId: "+schId+", Report Name: "+reportName );
					return;
				}
				if(!AppManagerAuthUtil.isLoadUserTokenSuccess){
					OpManagerLogger.printLog(1,"APM AdvancedReport [checkAPMStatusForReports]:: User tokens are not loaded for scheduleadvancedreport. ScheduleId: "+schId+", Report Name: "+reportName);
					return;
				}
				if(!AppManagerAuthUtil.isAuthTokenBasedAPMPlugin){
					OpManagerLogger.printLog(1,"APM AdvancedReport:: ScheduleReports : Applications Manager not started, Hence not scheduled the report. ScheduleId: "+schId+", Report Name: "+reportName );
					return;
				}
				Long userID = ReportsDataStore.getInstance().getApmScheduleUserID((String)schProps.get("SCHEDULENAME"));
				if(!ReportDataUtil.getInstance().checkAPMAuthorizationForReports(userID,true,false)){
					OpManagerLogger.printLog(1,"APM AdvancedReport::  Not authorized to get data from Applications Manager for scheduleadvancedreport. ScheduleId: "+schId+", Report Name: "+reportName);
					return;
				}
				String jsonString = AppManagerRequestUtil.getAPIResponseUsingUserToken(AppManagerAuthUtil.advReportDataApi,advReportDataString(cusParams),"POST", APIUtil.getInstance().getUserNameWithDomainName(userID),"localhost","APM AdvancedReport");
				String respData ="";
				if(jsonString == null || jsonString.isEmpty()){
					OpManagerLogger.printLog(1,"APM AdvancedReport:: Response not return from Applications Manager for scheduleadvancedreport. ScheduleId: "+schId+", Report Name: "+reportName);
					return;
				}else if(jsonString.equals("unauthorized")){
					OpManagerLogger.printLog(1,"APM AdvancedReport::  User not authorized to get data from Applications Manager for scheduleadvancedreport. ScheduleId: "+schId+", Report Name: "+reportName);
					return;
				}
				JSONObject jsonObject =new JSONObject(jsonString);
				if (jsonObject.has("data")){
					// Only the first element of the data array is used; an empty element ends the
					// run.
					respData = jsonObject.getJSONArray("data").get(0).toString();
					if (respData.isEmpty()){
						OpManagerLogger.printLog(1,"APM AdvancedReport:: No data returned from Applications Manager for scheduleadvancedreport. ScheduleId: "+schId+", Report Name: "+reportName);
						return;
					}else{
						advancedReportData = APIUtil.getInstance().JSONObjectToMap(new JSONObject(respData));
					}
				}else{
					OpManagerLogger.printLog(1,"APM AdvancedReport:: Data not return from Applications Manager for scheduleadvancedreport. ScheduleId: "+schId+", Report Name: "+reportName);
					return;
				}
			}
			ScheduleReports schReports = new ScheduleReports();
			// A ScheduleReports passed in schProps lets one schedule gather its file names and
			// total size across reports.
			if(schProps.containsKey("ScheduleObject")){
				schReports = (ScheduleReports)schProps.get("ScheduleObject");
			}
			String proper = schReports.getProperDateFormat(schId);
			String dirName =  NmsUtil.AIM_ROOT+"OPMReports"+ File.separator + schProps.get("SCHEDULENAME") +"-"+proper + File.separator + "APMReports";
			// checkLFI must accept the directory before anything is created.
			if(!ReportUtil.getInstance().checkLFI(dirName)){
				OpManagerLogger.printLog(1,"ScheduleReports :: File path doesn't match with directory path, Hence doesn't create the directory."); /* NO I18N */
				return;
			}
			schReports.setDirName(dirName);
			File dfile = new File(dirName);
			if(!dfile.exists()){
				dfile.mkdirs();
			}
			if(reportformat.equals("PDF")){
				String fileName = dirName+File.separator+schProps.get("SCHEDULENAME")+" - "+reportName+" - "+proper+".pdf";
				new PDFUtil().createPdfForAdvReports(advancedReportData,reportName,reportDescription,fileName);
				setFileAttributes(schReports,fileName);
			}else if(reportformat.equals("XLS")){
				if(!xlsMerge){
					String fileName = dirName+File.separator+schProps.get("SCHEDULENAME")+" - "+reportName+" - "+proper+".xlsx";
					new XLUtil().createXlsForAdvReport(advancedReportData,NmsUtil.GetString("webclient.common.advancedReport"),fileName,reportName,reportDescription);
					setFileAttributes(schReports,fileName);
				}else{
					new XLUtil().createXlsForAdvReport(advancedReportData,NmsUtil.GetString("webclient.common.advancedReport"),null,reportName,reportDescription,wb);
				}
			}
		} catch(Exception e){
			OpManagerLogger.printErr(1,"Exception  while generating AdvancedReport for Schedule",e);
		}
	}

	// Puts the new file at the front of the comma-joined name list and adds its size to the total.
	// For example, "b.pdf" with total 500 plus a 200-byte "a.pdf" gives "a.pdf,b.pdf" and 700. A
	// missing file is only logged.
	private void setFileAttributes(ScheduleReports schReports,
			String fileName) throws IOException {
		if(!ReportUtil.getInstance().checkLFI(fileName)){
			OpManagerLogger.printLog(1,"ScheduleReports :: File path doesn't match with directory path, setFileAttributes method"); /* NO I18N */
			return;
		}			
		File file = new File(fileName);
		if(file.exists()){
			/*
			 * Holds the names of all the files generated for the schedule, joined with ",".
			 * */

			String fullfile =fileName+","+schReports.getFullfileNameforRep();

			schReports.setfullFileNameforRep(fullfile);
			long filelength = file.length();
			filelength +=schReports.getlengthofReportFiles();
			schReports.setlengthofReportFiles(filelength);

		}else
		{
			OpManagerLogger.printLog( 4,"ScheduleReports :: File doesn't exists, Hence not scheduled this report. FileName: "+fileName.toString()); /* No I18N */
		}
	}

	// Renders the dependency tree as module 6. The header is prefixed with the schedule name and "
	// - " when one is given. No viewport or PDF settings are set, so the export library's defaults
	// apply.
	public  String generateTreeViewPDFFile(JSONArray data,String scheduleName){
		try{
			String type = "pdf";
			File outFile= File.createTempFile("treeview", "temp."+type, exportLocation);
			outFile.deleteOnExit();
			com.phantomjs.export.api.CustomExport ce = new com.phantomjs.export.api.CustomExport();

			String port = NmsUtil.getWebServerPort();
			String protocol = NmsUtil.getProtocolName() + "://";//No i18n
			String aliasHostName = "";

			if(hostName!=null && !hostName.trim().isEmpty()){
				aliasHostName = hostName;
			}else{
				aliasHostName = InetAddress.getLocalHost().getCanonicalHostName();
			}
			aliasHostName = aliasHostName.endsWith(".")? aliasHostName.substring(0,aliasHostName.length()-1):aliasHostName;
			String url = protocol +  aliasHostName + ":" +  port + "/apiclient/fluidicv2/export.html";
			String time = ReportUtil.getInstance().formatDefaultTime(new Date());

			Properties jsVariables = new Properties();

			jsVariables.setProperty("module", "6");

			jsVariables.setProperty("jsonData", data.toString());

			jsVariables.setProperty("genString", NmsUtil.GetString("webclient.reports.ataglance.genat") + "  "+ time);

			String repHeader = "";
			if(scheduleName != null){
				repHeader = scheduleName+" - ";
			}
			jsVariables.setProperty("repHeader", repHeader+NmsUtil.GetString("webclient.reports.downtime.treeview.dependencydetails"));

			ce.addFileName(outFile.getAbsolutePath());
			ce.addURL(url);
			ce.addOutType(type);

			StringBuffer functionBody = new StringBuffer(" var jsVariables = " );
			functionBody.append(APIUtil.getInstance().mapToJSONObject(jsVariables));
			functionBody.append(";generatePDF(jsVariables)" );

			ce.addJSExecution(null, functionBody.toString());
			ce.addWaitFor("window.canvasLoded");
			ce.addMaxWaitingTimeForCondition(50000);

			File exportedFile = (File)CustomExportUtil.exportFromPhantomjs(ce);
			return exportedFile.getAbsolutePath();
		} catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	// Renders an invoice from MSP-bill-pdf.html by calling generateMSPBill, which signals
	// readiness through window.canvasLoaded. Unlike the other exporters it throws its exceptions
	// instead of returning null.
	public String generateInvoiceBillPDF(JSONObject billDetailsText , JSONObject billDetailsValue) throws Exception
	{
		double canvasWidth = 1400; // Default Width
		double canvasHeight = 250; // Default Height
		double pdfMargin =  0.0;
		boolean plotOnly = false;
		String type = "pdf";
		File outFile= null;
		outFile = File.createTempFile("msp_invoice_bill_", "."+type, exportLocation);
		outFile.deleteOnExit();
		com.phantomjs.export.api.CustomExport ce = new com.phantomjs.export.api.CustomExport();
		ce.addViewPortWidth((int)canvasWidth);
		double dpi = 99.8;
		double pdfWidth = getPDFDimension(canvasWidth, pdfMargin, dpi);
		double length = 20.0d;
		PDFConfig pdfConfig = new PDFConfig(pdfWidth, length);
		pdfConfig.addMargin(pdfMargin);
		ce.addPdfParams(pdfConfig);
		String port = NmsUtil.getWebServerPort();
		String protocol = NmsUtil.getProtocolName() + "://";//No i18n
		String aliasHostName = "";
		if(hostName !=null && !hostName.trim().isEmpty())
		{
			aliasHostName =hostName;
		}
		else
		{
			aliasHostName =InetAddress.getLocalHost().getCanonicalHostName();
		}

		aliasHostName=aliasHostName.endsWith(".")? aliasHostName.substring(0,aliasHostName.length()-1):aliasHostName;

		String url = protocol + aliasHostName +":" + port +"/apiclient/fluidicv2/MSP-bill-pdf.html";                              // NO I18N
		// Both JSON objects are written into the script as object literals.
		String function = "var billDetailsText = "+billDetailsText+"; var billDetailsValue = "+billDetailsValue+"; generateMSPBill(billDetailsText, billDetailsValue)";  // No I18N

		ce.addFileName(outFile.getAbsolutePath());//No i18n
		ce.addURL(url);
		ce.addOutType(type);
		ce.addJSExecution(null, function);
		ce.addWaitFor("window.canvasLoaded");//No I18N

		ce.addMaxWaitingTimeForCondition(50000);

		File exportedFile = (File)CustomExportUtil.exportFromPhantomjs(ce);
		return exportedFile.getAbsolutePath();

	}
	// Lists the files generated for a report and linked to the current user. A user ID of -1 gives
	// an empty list. A file is listed only when its canonical path lies under the parent
	// directory, and its name is the text after the last '/'.
	public List listGeneratedAdvancedReportsForReportId(long reportId) {
		List filesDataCreatedForReport = new ArrayList();
		try {
			File parentDirectory = new File(AdvReportsConstants.ODREPORT_PARENT_DIRECTORY);
			String parentCannonicalPath = parentDirectory.getCanonicalPath();
			SelectQuery query = new SelectQueryImpl(new Table("GENERATEDREPORTFILES"));
			query.addSelectColumn(new Column("GENERATEDREPORTFILES", "*"));
			Criteria criteria = new Criteria(new Column("GENERATEDREPORTFILES","REPORTID"),reportId, QueryConstants.EQUAL);
			long userId = APIUtil.getInstance().getUserId();
			if(userId == -1){
				return filesDataCreatedForReport;
			}
			Criteria joinCriteria = new Criteria(new Column("GENERATEDREPORTFILES", "ID"), new Column("REPORTFILESTOUSER", "FILEID"),QueryConstants.EQUAL);
			Join userTableJoin = new Join("GENERATEDREPORTFILES", "REPORTFILESTOUSER", joinCriteria, Join.INNER_JOIN);
			query.addJoin(userTableJoin);
			criteria = criteria.and(new Criteria(new Column("REPORTFILESTOUSER","USERID"), userId, QueryConstants.EQUAL));
			query.setCriteria(criteria);
			DataObject dataObject = DataAccess.get(query);
			Row eachFileRow;
			Iterator fileRows = dataObject.getRows("GENERATEDREPORTFILES");
			while(fileRows.hasNext()) {
				eachFileRow = (Row) fileRows.next();
				String filepath = eachFileRow.get("FILEPATH").toString();
				// The path is the parent directory, then the report ID, then the stored FILEPATH,
				// joined without a separator.
				String file = AdvReportsConstants.ODREPORT_PARENT_DIRECTORY + reportId + filepath;
				File eachFile = new File(file);
				String eachFileCanonicalPath = eachFile.getCanonicalPath();
				if(eachFileCanonicalPath.startsWith(parentCannonicalPath)) {
					Map fileMetaData = new HashMap();
					String fileName = filepath.substring(filepath.lastIndexOf('/') + 1);
					fileMetaData.put("fileId", Long.parseLong(eachFileRow.get("ID").toString()));
					fileMetaData.put("fileName", fileName);
					fileMetaData.put("createdTime", Long.parseLong(eachFileRow.get("GENERATEDTIME").toString()));
					fileMetaData.put("readableTime", ReportUtil.getInstance().formatDefaultTime(Long.parseLong(eachFileRow.get("GENERATEDTIME").toString())));
					filesDataCreatedForReport.add(fileMetaData);
				}else{
					OpManagerLogger.printLog(1,"LFI Exists while listGeneratedAdvancedReportsForReportId for fileName : "+filepath);
				}
			}
		}catch(Exception e){
			OpManagerLogger.printErr(1,"Exception in listGeneratedAdvancedReportsForReportId, Message : "+e.getMessage(),e);
		}
		return filesDataCreatedForReport;
	}

	// Resolves a file ID to a File for the current user. It returns null when the user ID is -1 or
	// when the canonical path falls outside the parent directory. The report ID and a separator
	// are placed between the directory and FILEPATH.
	public File getFileForFileId(long fileId) throws Exception{
		SelectQuery query = new SelectQueryImpl(new Table("GENERATEDREPORTFILES"));
		query.addSelectColumn(new Column("GENERATEDREPORTFILES","*"));
		Criteria criteria = new Criteria(new Column("GENERATEDREPORTFILES", "ID"), fileId, QueryConstants.EQUAL);
		long userId = APIUtil.getInstance().getUserId();
		if(userId == -1){
			return null;
		}
		Criteria joinCriteria = new Criteria(new Column("GENERATEDREPORTFILES", "ID"), new Column("REPORTFILESTOUSER", "FILEID"),QueryConstants.EQUAL);
		Join userTableJoin = new Join("GENERATEDREPORTFILES", "REPORTFILESTOUSER", joinCriteria, Join.INNER_JOIN);
		query.addJoin(userTableJoin);
		criteria = criteria.and(new Criteria(new Column("REPORTFILESTOUSER","USERID"), userId, QueryConstants.EQUAL));
		query.setCriteria(criteria);
		DataObject dObj = DataAccess.get(query);
		Row fileMetaData = dObj.getFirstRow("GENERATEDREPORTFILES");
		String filepath = fileMetaData.get("FILEPATH").toString();
		String reportId = fileMetaData.get("REPORTID").toString();
		String completeFilePath = AdvReportsConstants.ODREPORT_PARENT_DIRECTORY + reportId + File.separator + filepath;
		File completeFile = new File(completeFilePath);
		File dirFile = new File(AdvReportsConstants.ODREPORT_PARENT_DIRECTORY);
		if(completeFile.getCanonicalPath().startsWith(dirFile.getCanonicalPath())){
			return completeFile;
		}else{
			return null;
		}
	}

	// Deletes the file and then its GENERATEDREPORTFILES row, and returns STATUS and MESSAGE. A
	// file that cannot be deleted now is marked for deletion at exit, and its row is still
	// removed. A null file keeps the row and reports failure.
	public Map deleteCreatedFile(long fileId){
		Map responseMap = new HashMap();
		try {
			// The criteria match on file ID only; the user check is done inside getFileForFileId.
			Criteria criteria = new Criteria(new Column("GENERATEDREPORTFILES", "ID"), fileId, QueryConstants.EQUAL);
			File completeFile = getFileForFileId(fileId);
			if(completeFile != null){
				boolean isDeleted = completeFile.delete();
				if(!isDeleted){
					completeFile.deleteOnExit();
				}
				DeleteQuery deleteQuery = new DeleteQueryImpl("GENERATEDREPORTFILES");
				deleteQuery.setCriteria(criteria);
				DataAccess.delete(deleteQuery);
				responseMap.put("STATUS", "SUCCESS");
				responseMap.put("MESSAGE", NmsUtil.GetString("opmanager.advreports.fileDeletedSuccess"));
			}else{
				logger.warning("LFI Exists for file in deleteCreatedFile, Not deleting the file.");
				responseMap.put("STATUS", "FAILURE");
				responseMap.put("MESSAGE", NmsUtil.GetString("opmanager.advreports.fileDeletedFailure"));
			}
		}catch(Exception e){
			logger.warning("Exception in deleteCreatedFile, Message  "+e.getMessage());
			logger.throwing(e);
			responseMap.put("STATUS", "FAILURE");
			responseMap.put("MESSAGE", NmsUtil.GetString("opmanager.advreports.fileDeletedFailure"));
		}
		return responseMap;
	}
}
