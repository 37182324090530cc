/*
 * Builds IPSLA report content from database rows: a paged summary table, line charts, dials, a
 * digital meter and an availability pie split for one monitor. Subclasses fill the query maps and
 * widget properties through the empty init hooks. Each create or get method runs initQueries,
 * passes a query map to IPSLADBUtil.executeQuery and wraps the returned rows in
 * IpslaReportChartObject or IpslaReportTableObject. generateReport, the ReportDataSource entry
 * point, works out the time window and builds the subclass named by reportId. It copies paging,
 * user and customer settings onto that subclass and packs its table, headers, pagination and a
 * grouped monitor list into a ReportResponse. The chart list, dial list, summary table and row
 * count are kept in fields after the first build, so one instance serves one report and monitor.
 */
package com.adventnet.me.opmanager.ipsla.reports;

import com.adventnet.me.opmanager.ipsla.IPSLADBUtil;
import com.adventnet.me.opmanager.ipsla.IPSLAUtil;
import com.adventnet.me.opmanager.ipsla.IpslaQueryGenerator;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.reports.ReportDataSource;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;

import java.io.PrintWriter;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class IpslaReportObject implements ReportDataSource{
    /**
     * Report id chosen by the caller. generateReport matches it against the constants below, and
     * getTableData copies it into pdfName and into the table's reportId.
     */
    public String reportId="";
    
    public String pdfName = "";

    /**
     * Report ids compared with reportId in generateReport. Ids starting with topCallPathsBy switch
     * the response to the top reports page. Ids starting with voip make getMonitorList list VoIP
     * jitter monitors instead of collector type 1 monitors.
     */
    public static final String POS_NEGATIVE_JITTER="voipJitterHistory";

    public static final String MIN_MAX_MOS="voipMOSHistory";

    public static final String VOIP_ERRORS="voipErrorsHistory";
    
    public static final String VOIP_PACKETLOSS="voipPacketLossHistory";

    public static final String ONEWAY_LATENCY="voipLatencyHistory";

    public static final String VOIP_RTT="voipRTTHistory";

    public static final String ICMP_RTT="icmpEchoRttHistory";
    
    public static final String ICMP_PATH_RTT="icmpPathEchoRttHistory";

    public static final String ICMP_SLA_VIOLATION="icmpEchoSLAViolation";

    public static final String ICMP_ERRORS="icmpEchoErrorsHistory";

    public static final String IF_UTILIZATION = "IfUtilization";
    
    public static final String TOP_CALLPATHS_BY_JITTER = "topCallPathsByJitter";
    
    public static final String TOP_CALLPATHS_BY_LATENCY = "topCallPathsByLatency";
    
    public static final String TOP_CALLPATHS_BY_MOS = "topCallPathsByMOS";
    
    public static final String TOP_CALLPATHS_BY_PACKETLOSS = "topCallPathsByPacketLoss";
    
    public static final String TOP_CALLPATHS_BY_SLA = "topCallPathsBySLA";
    
    public static final String TOP_CALLPATHS_BY_RTT = "topCallPathsByRTT";
    
    public static final String TOP_CALLPATHS_BY_AVAILABILITY = "topCallPathsByAvailability";
    
    /**
     * Query text per widget. In this class only digitalMeterQuery is read, and only for a log
     * line; the maps below are what actually get executed.
     */
    public String tableDataQuery = "";

    public String chart1Query = "";

    public String chart2Query = "";

    public String dial1Query = "";

    public String dial2Query = "";

    public String dial3Query = "";

    public String digitalMeterQuery = "";

    public String pieChartQuery = "";

    /**
     * Query maps that subclasses fill in initQueries, each passed to IPSLADBUtil.executeQuery.
     * Charts, dials and the digital meter are built only when their map is non-null and holds a
     * non-null "query" entry. tableDataQueryMap may also carry a "param" list, which the row count
     * reuses.
     */
    public Map tableDataQueryMap = null;

    public Map chart1QueryMap = null;

    public Map chart2QueryMap = null;

    public Map dial1QueryMap = null;

    public Map dial2QueryMap = null;

    public Map dial3QueryMap = null;

    public Map digitalMeterQueryMap = null;
    
    public Map pieChartQueryMap = null;

    /**
     * Report window. The pie chart code reads its startTime and endTime, and the line charts
     * receive it as well.
     */
    public TimeObject timeObject = null;

    /**
     * Attribute maps of built charts and dials. A non-empty list is returned unchanged, so their
     * queries run at most once per instance.
     */
    public List chartList = new ArrayList();

    public List dialList = new ArrayList();
    
    /**
     * Built on the first getTableData call and reused after that. generateReport reads its
     * columnNames and parentColHeaders.
     */
    public IpslaReportTableObject summaryTable = null;

    public List tableData = null;

    public String callBackURL = "";

    /**
     * Paging state, taken from request parameters by setIpslaReportTableProps. A null viewLength
     * falls back to pageLengths[0], which is "10". startIndex and pageNumber stay strings until
     * getPageNavigatorAttr copies or parses them.
     */
    public String viewLength = null;

    public String startIndex = "1";

    public String endIndex = null;

    public String range = null;

    public String[] pageLengths = { "10", "25", "50" };

    public int noOfRows = -1;

    public String pageNumber = "1";

    /**
     * Cached total of table rows. -1 means not yet counted, and it stays -1 when the count query
     * yields nothing.
     */
    public int totalRowCount = -1;
    
    public String monitorId = null;

    /**
     * Set by generateReport when the parameters carry a viewAs value.
     */
    public boolean isFromPdfRequest = false;
    
    /**
     * Scope used for the monitor list. generateReport copies both from ReportParams and falls back
     * to APIUtil's user name when none is given.
     */
    public Long customerId = null;
    public String userName=null;
    /**
     * @param timeRange - time range to be considered for the report
     */
    public IpslaReportObject(TimeObject timeRange) {
        this.timeObject = timeRange;
    }

    /**
     * Binds the report to one monitor up front. getChartData and getDials need this id to be
     * non-empty before they build anything.
     */
    public IpslaReportObject(String probeId, TimeObject timeRange) {
        this.monitorId = probeId;
        this.timeObject = timeRange;
    }
    
    public IpslaReportObject () {
    }

    /**
     * Runs chart1QueryMap as it stands, so initQueries must have filled it first; getChartData
     * does this. The rows, window, session and writer go into a new chart object tagged with the
     * report id. The initChart1Props hook then sets the subclass properties.
     */
    public IpslaReportChartObject createChart1(HttpSession session,
            PrintWriter out) {
        IPSLADBUtil.getInstance();
        List dataSD = IPSLADBUtil.executeQuery(this.chart1QueryMap);
        IpslaReportChartObject chartObjSD = new IpslaReportChartObject(dataSD,
                this.timeObject, session, out);
        chartObjSD.reportTag = this.reportId;
        initChart1Props(chartObjSD);
        return chartObjSD;
    }

    /**
     * Same steps as createChart1, using chart2QueryMap and the initChart2Props hook.
     */
    public IpslaReportChartObject createChart2(HttpSession session,
            PrintWriter out) {
        IPSLADBUtil.getInstance();
        List dataDS = IPSLADBUtil.executeQuery(this.chart2QueryMap);
        IpslaReportChartObject chartObjDS = new IpslaReportChartObject(dataDS,
                this.timeObject, session, out);
        chartObjDS.reportTag = this.reportId;
        initChart2Props(chartObjDS);
        return chartObjDS;
    }
    
    /**
     * Re-runs initQueries before reading dial1QueryMap. The dial is then built through createDial
     * and adjusted by initDial1Props; the other two dial builders follow the same order.
     */
    private IpslaReportChartObject createDial1(PrintWriter out) {
        initQueries();
        IpslaReportChartObject dial = createDial(this.dial1QueryMap, out);
        initDial1Props(dial);
        return dial;
    }
    
    private IpslaReportChartObject createDial2(PrintWriter out) {
        initQueries();
        IpslaReportChartObject dial = createDial(this.dial2QueryMap, out);
        initDial2Props(dial);
        return dial;
    }
    private IpslaReportChartObject createDial3(PrintWriter out) {
        initQueries();
        IpslaReportChartObject dial = createDial(this.dial3QueryMap, out);
        initDial3Props(dial);
        return dial;
    }
    /**
     * Dials get no time window or session, only the rows and the writer, plus the monitor id and
     * report tag. chartType is set to 4 here; the digital meter uses 5 and the pie uses 6.
     */
    private IpslaReportChartObject createDial(Map map, PrintWriter out) {
        IPSLADBUtil.getInstance();
        List data = IPSLADBUtil.executeQuery(map);
        IpslaReportChartObject dial = new IpslaReportChartObject(data,
                null, null, out);
        dial.monitorId = this.monitorId;
        dial.reportTag = this.reportId;
        dial.chartType = 4;
        return dial;
    }

    /**
     * @param probeId - id of the WAN monitor whose chart data should be returned
     * @param session
     * @param out
     * @return List of maps containing chart info, could be empty
     */
    public List getChartData(String probeId, HttpSession session,
            PrintWriter out) {
        this.monitorId = probeId;
        return getChartData(session, out);
    }

    /**
     * Builds the chart list once. When the monitor id is set and chartList is still empty, chart 1
     * and then chart 2 are added if their maps hold a query, so their order in the list is fixed.
     * With no monitor id, or on later calls, the current list is returned, possibly empty.
     */
    public List getChartData(HttpSession session, PrintWriter out) {
        if (this.monitorId != null && !this.monitorId.equals("")
                && this.chartList.isEmpty()) {
            initQueries();
            if (this.chart1QueryMap != null
                    && this.chart1QueryMap.get("query") != null) {
                IpslaReportChartObject chartObjSD = createChart1(session, out);
                this.chartList.add(chartObjSD.getAttributes());
            }
            if (this.chart2QueryMap != null
                    && this.chart2QueryMap.get("query") != null) {
                IpslaReportChartObject chartObjDS = createChart2(session, out);
                
                this.chartList.add(chartObjDS.getAttributes());
            }
        }
        return this.chartList;
    }

    public void setDialValue(IpslaReportChartObject dial) {
        double value = -1;
        List data = dial.data;
        // With no rows the dial value stays -1. Otherwise the first row value under dialValueKey
        // is parsed as a double; a missing or null value leaves the dial value at -1.
        boolean hasRecords = data.isEmpty() ? false : true;
        if (hasRecords) {
            Map map = (Map) data.get(0);
            String obj = map.get(dial.dialValueKey) + "";
            if (!obj.equals("null")) {
                // A string that is not a number makes the Double constructor throw
                // NumberFormatException.
                value = new Double(obj).doubleValue();
            }
        }
        dial.dialValue = value;
    }
    
    /**
     * Follows the same once-only pattern as getChartData for up to three dials, in the order 1, 2,
     * 3. setDialValue reads each dial's value from its first row before the dial's attributes are
     * stored.
     */
    public List getDials(PrintWriter out) {
        if (this.monitorId != null && !this.monitorId.equals("")
                && this.dialList.isEmpty()) {
            initQueries();
            if (this.dial1QueryMap != null
                    && this.dial1QueryMap.get("query") != null) {
                IpslaReportChartObject dialSD = createDial1(out);
                setDialValue(dialSD);
                this.dialList.add(dialSD.getAttributes());
            }
            if (this.dial2QueryMap != null
                    && this.dial2QueryMap.get("query") != null) {
                IpslaReportChartObject dialDS = createDial2(out);
                setDialValue(dialDS);
                this.dialList.add(dialDS.getAttributes());
            }
            if (this.dial3QueryMap != null
                    && this.dial3QueryMap.get("query") != null) {
                IpslaReportChartObject dialDS = createDial3(out);
                setDialValue(dialDS);
                this.dialList.add(dialDS.getAttributes());
            }
        }
        return this.dialList;
    }
    
    /**
     * Splits the window into not monitored, unavailable and available shares, using the first row
     * of the total availability query for monitorId and timeObject. Example: a 24 hour window with
     * monitoredHours 18 and completionPerc 90 gives 6 hours and 25% not monitored, 75% monitored,
     * 67.5% available and 7.5% unavailable.
     */
    public Map getPieChart(HttpSession session,PrintWriter out, int type) {
    	this.pieChartQueryMap= IpslaQueryGenerator.getInstance().getTotalAvailability(this.monitorId, this.timeObject);
    	IPSLADBUtil.getInstance();
        List data = IPSLADBUtil.executeQuery(this.pieChartQueryMap);
        List dataSet = new ArrayList();
		// With no rows the data set stays empty, but a pie chart object is still built and its
		// attributes returned.
		if(!data.isEmpty()){
        	Map prop =(Map)data.get(0);
    		// monitoredHours may be any Number, but completionPerc must be a Double or the cast
    		// throws.
    		int monitoredHours=((Number)prop.get("monitoredHours")).intValue();
        	float completionPercCur= ((Double)prop.get("completionPerc")).floatValue();
        	Timestamp startTime = new OpManagerTimeStamp(timeObject.startTime);
            Timestamp endTime = new OpManagerTimeStamp(timeObject.endTime);
    		// The span is the whole window in hours, with a part hour counted as a full hour: a
    		// 10:00 to 14:00 window gives diff 4.
    		int diff=getSpanHours(startTime, endTime);
    		int notMonitoredHrs= diff-monitoredHours;
    		float notMonPerc =0;
    		// A zero-length window leaves notMonPerc at 0, so nothing is divided by zero, and the
    		// whole pie counts as monitored time.
    		if(diff>0){
    			notMonPerc= ((float)notMonitoredHrs/(float)diff)*(float)100.0;
    		}
    		float monitoredPerc=(float)100.0-notMonPerc;
    		// The row's completionPerc is a share of monitored time. Scaling it by monitoredPerc
    		// makes it a share of the whole window, and the rest of monitored time is counted as
    		// unavailable.
    		float completionPerc = (monitoredPerc*(completionPercCur/(float)100.0));
    		float errorPerc=monitoredPerc-completionPerc;
    		// LinkedHashMap keeps the slices in insertion order: not monitored, unavailable,
    		// available.
    		Map pieChartCategories = new LinkedHashMap();
            // The default-locale formatter keeps at most one decimal, so 33.333 prints as 33.3.
            // The same strings appear in the slice labels and serve as the slice values.
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMaximumFractionDigits(1);
            String notMonPercStr= nf.format(notMonPerc);
            String completionPercStr=nf.format(completionPerc);
            String errorPercStr=nf.format(errorPerc);
            pieChartCategories.put(NmsUtil.GetString("ipsla.reports.notMonitored") +" (" + notMonPercStr+ " %) - " + notMonitoredHrs + " hr(s)", notMonPercStr); 
            pieChartCategories.put(  NmsUtil.GetString("ipsla.reports.unavailable")  +" (" + errorPercStr + " %) ", errorPercStr);
        	pieChartCategories.put(NmsUtil.GetString("ipsla.reports.availability") +" (" + completionPercStr+ " %) ", completionPercStr);
        	
            dataSet.add(pieChartCategories);
			}
		IpslaReportChartObject pieChart = new IpslaReportChartObject(dataSet,timeObject, session, out);
		// Type 3 tags the pie as the VoIP errors report; any other type tags it as the ICMP errors
		// report.
		if(type==3)
			pieChart.reportTag = VOIP_ERRORS;
		else
			pieChart.reportTag = ICMP_ERRORS;
		pieChart.chartType  = 6;		 
		return pieChart.getAttributes();
    }
    
    /**
     * Runs the digital meter query on every call, with no caching. The result holds at most one
     * meter's attributes and is empty when the subclass sets no query. The meter gets no window,
     * session or writer.
     */
    public List getDigitalMeter() {
        List meterList = new ArrayList(3);
        initQueries();
        if (this.digitalMeterQueryMap != null && this.digitalMeterQueryMap.get("query") != null) {
        IPSLADBUtil.getInstance();    
	        List data = IPSLADBUtil.executeQuery(this.digitalMeterQueryMap);
	        IpslaReportChartObject digitalMeter = new IpslaReportChartObject(data, null, null, null);
	        digitalMeter.reportTag = this.reportId;
	        initDigitalMeterProps(digitalMeter);
	        digitalMeter.chartType = 5;
	        meterList.add(digitalMeter.getAttributes());
        }
        return meterList;
    }

    /**
     * Sets pdfName to the report id and fills a default page length. The summary table is built
     * only on the first call. Later calls reuse the cached table and rows and only rebuild the
     * pagination attributes, whose row count is itself cached.
     */
    public Map getTableData() {
    	pdfName = this.reportId;
    	initTableProps();
        initQueries();
        if (this.summaryTable == null) {
            this.summaryTable = new IpslaReportTableObject();
            this.summaryTable.reportId = this.reportId;
            IPSLADBUtil.getInstance();
            this.tableData = IPSLADBUtil
                    .executeQuery(this.tableDataQueryMap);
            this.summaryTable.setData(this.tableData);
            initTableProps(this.summaryTable);
        }
        // The pagination attributes go into the table's attribute map under paginationAttr, which
        // generateReport reads back.
        Map tableAttributes = this.summaryTable.getAttributes();
        
        /***********Pagination Block Starts ************/
        Map paginationAttr = getPageNavigatorAttr();
        tableAttributes.put("paginationAttr", paginationAttr);
        /***********Pagination Block Ends ************/
        
        return tableAttributes;
    }

  
    
    protected void initQueries() {
        // override this to initialise the query strings
    }

    protected void initDial1Props(IpslaReportChartObject obj) {
        // override this to initialize dial props
    }
    protected void initDial2Props(IpslaReportChartObject obj) {
        // override this to initialize dial props
    }
    protected void initDial3Props(IpslaReportChartObject obj) {
        // override this to initialize dial props
    }
    
    protected void initDigitalMeterProps(IpslaReportChartObject obj) {
        // override this to initialize digital meter props
    }

    protected void initChart1Props(IpslaReportChartObject obj) {
        // override this to init chart1 props
    }
    protected void initChart2Props(IpslaReportChartObject obj) {
        // override this to init chart2 props
    }
    protected void initTableProps(IpslaReportTableObject obj) {
        // override this to initialise table props
    }

    /**
     * Copies the custom start/end date and hour parameters into urlProp.
     * @param params
     * @param urlProp
     */
    private void setTimeParamsForIPSLAReports(ReportParams params, Properties urlProp) {
          try{
          Map parameterMap = params.parameterMap;
          String selected[] = (String[]) parameterMap.get("startTime");
          String stHr[] = (String[]) parameterMap.get("startHour");
          String endTime[] = (String[]) parameterMap.get("endTime");
          String edHr[] = (String[]) parameterMap.get("endHour");
          // Copies the values only when all four parameters are present, and only the first
          // element of each array is used. Any exception, such as a value that is not a String
          // array failing the cast, is printed and swallowed.
          if(selected!=null && stHr != null && endTime != null && edHr !=null){
          		urlProp.put("widgetsttime", selected[0]);
	           	urlProp.put("widgetentime", endTime[0]);
	           	urlProp.put("widgetsthr", stHr[0]);
	          	urlProp.put("widgetenhr", edHr[0]);
          }
          
      	}catch(Exception e){
			e.printStackTrace();
			System.out.println("Exception while setting time parameters in IpslaReoortsAction");
		}
    }

    /**
     * Entry point for ReportDataSource. This instance only dispatches: a new subclass instance
     * built from reportId does the query work, and only its timeObject is copied back here. The
     * response carries the table rows, the column headers and optional parent headers. It also
     * carries a map of pagination, monitor list, operation, URL time properties and module name.
     */
    @Override
    public ReportResponse generateReport(ReportParams params) {
    	ReportResponse toRet = new ReportResponse();
    	toRet.pageDef = "ipslaReports";
        // This preset window is replaced below for custom ranges and for top call path requests
        // that carry fitstTime.
        TimeObject timeObj = constructTimeQuery(params);
         
        String time = (String) params.parameterMap.get("time");
        Properties urlProp = new Properties();
        urlProp.put("widgettime",time);
        // For a custom range the window is rebuilt from params.time through getTimeObject with
        // period "23". The raw start and end date and hour parameters are kept in urlProp.
        if(time != null && time.equals("custom")){
		  TimeObject tObj=new TimeObject();
		  tObj.startTime = new OpManagerTimeStamp(params.time.startTime);
		  tObj.endTime = new OpManagerTimeStamp(params.time.endTime);
	      timeObj =  getTimeObject("23",tObj);
	      setTimeParamsForIPSLAReports(params,urlProp);
	    }
        
        IpslaReportObject reportObject =null;
        
        // Top call path reports use their own page definition. When the request carries the
        // fitstTime parameter, the window becomes IPSLAUtil's last hour, replacing any preset or
        // custom range.
        if(this.reportId != null && this.reportId.startsWith("topCallPathsBy")){
        	if(params.request !=null && params.request.getParameter("fitstTime") != null){
        		timeObj = IPSLAUtil.getInstance().getLastHour();
        	}
        	toRet.pageDef = "ipslaTopReports";
        }
        
        // Each known report id maps to one subclass, and the top call path subclasses take -1 as
        // their second argument. reportObject is used below without a null check, so reportId has
        // to equal one of these ids.
        if(reportId.equals(TOP_CALLPATHS_BY_JITTER)) {
            reportObject = new IpslaTopCallPathsByJitter(timeObj,-1);
        }else if(reportId.equals(TOP_CALLPATHS_BY_LATENCY)) {
            reportObject = new IpslaTopCallPathsByLatency(timeObj, -1);
        } else if(reportId.equals(TOP_CALLPATHS_BY_PACKETLOSS)){
            reportObject = new IpslaTopCallPathsByPacketLoss(timeObj, -1);
        } else if(reportId.equals(TOP_CALLPATHS_BY_MOS)){
            reportObject = new IpslaTopCallPathsByMOS(timeObj, -1);
        } else if(reportId.equals(TOP_CALLPATHS_BY_SLA)){
            reportObject = new IpslaTopCallPathsBySLA(timeObj, -1);
        } else if(reportId.equals(TOP_CALLPATHS_BY_RTT)){
            reportObject = new IpslaTopCallPathsByRTT(timeObj, -1);
        } else if (reportId.equals(ONEWAY_LATENCY)){
            reportObject = new IpslaLatencyReportObject(timeObj);
        } else if (reportId.equals(POS_NEGATIVE_JITTER)) {
            reportObject = new IpslaJitterReportObject(timeObj);
        } else if (reportId.equals(VOIP_ERRORS)) {
            reportObject = new IpslaVoipErrorsReport(timeObj);
        } else if (reportId.equals(MIN_MAX_MOS)) {
            reportObject = new IpslaMOSReportObject(timeObj);
        } else if (reportId.equals(VOIP_RTT)) {
            reportObject = new IpslaRTTReportObject(timeObj);
        } else if (reportId.equals(ICMP_SLA_VIOLATION)) {
            reportObject = new IpslaEchoSLAViolation(timeObj);
        } else if (reportId.equals(ICMP_RTT)) {
            reportObject = new IpslaEchoRttReport(timeObj);
        } else if (reportId.equals(ICMP_ERRORS)) {
            reportObject = new IpslaEchoErrorsReport(timeObj);
        } else if (reportId.equals(TOP_CALLPATHS_BY_AVAILABILITY)){
        	reportObject = new IpslaTopCallPathsByAvailability(timeObj, -1);
        } else if(reportId.equals(VOIP_PACKETLOSS)){
        	reportObject = new IpslaPacketLossReport(timeObj);
        }
        // The request is dereferenced here, so it has to be non-null whenever customerId is set.
        if(params.customerId!=null)
        {
            reportObject.customerId=params.customerId;
            params.request.setAttribute("customerId",params.customerId);
        }
        if(params.userName!=null)
        {
            reportObject.userName=params.userName;
        }
        else{
            reportObject.userName=APIUtil.getInstance().getUserName();
        }
        // Paging comes from the request only when there is one. Otherwise the subclass keeps its
        // defaults: startIndex "1" and page number "1".
        if(params.request != null){
        	setIpslaReportTableProps(reportObject, params.request, reportId);
        }
        if(params.parameterMap != null){
        	 String viewAs = (String) params.parameterMap.get("viewAs");
			 if (viewAs != null) {
		                // while generating pdf.
		      reportObject.isFromPdfRequest = true;
		     }
        }
        this.timeObject = reportObject.timeObject; 
        // getTableData on the subclass runs its table query and builds pagination. The rows are
        // taken from its dataset attribute.
        Map reportTableAttr = reportObject.getTableData();
        toRet.reportData = (List)reportTableAttr.get("dataset");
        
        List monitorList = null;
        // In the SP edition the request is passed on to the monitor query; otherwise null is
        // passed.
        if(IT360Util.isSPEdition)
        {
            monitorList = getMonitorList(this.reportId,reportObject.customerId,reportObject.userName,params.request);
        }
        else
        {
            monitorList = getMonitorList(this.reportId,reportObject.customerId,reportObject.userName,null);
        }
        // A null probe id keeps the Show All entry visible and selects no monitor.
        List result = setVoipMonitorNameList(null, monitorList);

        Map paginationAttr = (Map)reportTableAttr.get("paginationAttr");
        // additionalRespData is the pagination map itself, extended with the remaining keys.
        toRet.additionalRespData = paginationAttr;
        toRet.additionalRespData.put("monitorList", result);
        toRet.additionalRespData.put("operation", this.reportId);
        toRet.additionalRespData.put("urlProp",urlProp);
        toRet.additionalRespData.put("moduleName", "IPSLA");
        // Parent headers are optional, but columnNames is read without a check, so the subclass's
        // table props must set it.
        if(reportObject.summaryTable.parentColHeaders != null){
        	toRet.additionalRespData.put("parentHeaders",new ArrayList(Arrays.asList(reportObject.summaryTable.parentColHeaders)));
        }
        toRet.headers = new ArrayList(Arrays.asList(reportObject.summaryTable.columnNames));
        return toRet;
    }

    /**
     * Copies nothing and always reports success; toWrite is not touched.
     */
    @Override
    public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) {
        return true;
    }
    
   
    /**
     * Ceiling division on milliseconds. 10:00 to 14:30 is 16,200,000 ms; adding 3,599,999 before
     * dividing by 3,600,000 gives 5. An exact 2 hours stays 2.
     */
    private static int getSpanHours(Timestamp startTime, Timestamp endTime) {
        long oneHour = 60 * 60 * 1000L;
        return (int) ((endTime.getTime() - startTime.getTime() + oneHour - 1) / oneHour);
    }

    /**
     * Applies the same split as getPieChart but returns raw data. The result is a list with one
     * map keyed notMonitored, Unavailable and Availability that holds the formatted percentage
     * strings. It is empty when the availability query returns no rows. No chart object or
     * localized label is built.
     */
    public List getPieChartData(int type) {
		 this.pieChartQueryMap= IpslaQueryGenerator.getInstance().getTotalAvailability(this.monitorId, this.timeObject);
    	IPSLADBUtil.getInstance();
         List data = IPSLADBUtil.executeQuery(this.pieChartQueryMap);
         List dataSet = new ArrayList();
		if(!data.isEmpty()){
         	Map prop =(Map)data.get(0);
    		int monitoredHours=((Number)prop.get("monitoredHours")).intValue();
         	float completionPercCur= ((Double)prop.get("completionPerc")).floatValue();
         	Timestamp startTime = new OpManagerTimeStamp(timeObject.startTime);
             Timestamp endTime = new OpManagerTimeStamp(timeObject.endTime);
    		// The span is worked out as in getPieChart, so the same window gives the same split.
    		int diff=getSpanHours(startTime, endTime);
    		int notMonitoredHrs= diff-monitoredHours;
    		float notMonPerc =0;
    		if(diff>0){
    			notMonPerc= ((float)notMonitoredHrs/(float)diff)*(float)100.0;
    		}
    		float monitoredPerc=(float)100.0-notMonPerc;
    		float completionPerc = (monitoredPerc*(completionPercCur/(float)100.0));
    		float errorPerc=monitoredPerc-completionPerc;
    		Map pieChartCategories = new LinkedHashMap();
             NumberFormat nf = NumberFormat.getInstance();
             nf.setMaximumFractionDigits(1);
             String notMonPercStr= nf.format(notMonPerc);
             String completionPercStr=nf.format(completionPerc);
             String errorPercStr=nf.format(errorPerc);
             pieChartCategories.put("notMonitored", notMonPercStr); 
             pieChartCategories.put("Unavailable", errorPercStr);
         	pieChartCategories.put("Availability", completionPercStr);
             dataSet.add(pieChartCategories);
 			}
 		return dataSet;
     }

    /**
     * Appends plain dial values to dialsList instead of chart objects. The first dial's map is
     * added whenever its query exists, even if it stays empty because there were no rows or the
     * subclass is none of the three checked. The second dial's map is added only when its query
     * returned rows. Keys are renamed on the way, such as avgJitter to avgJitterSD for dial 1 and
     * avgJitterDS for dial 2.
     */
    public void getDialData(List dialsList) {
        initQueries();
        if (this.dial1QueryMap != null
                && this.dial1QueryMap.get("query") != null) {
            OpManagerLogger.printLog(3,"IpslaReportObject:: dial1QueryMap ::"+this.dial1QueryMap);
            IPSLADBUtil.getInstance();
            List<Properties> list= IPSLADBUtil.executeQuery(this.dial1QueryMap);
            Map map = new HashMap();
            if(!list.isEmpty()) {
                Object val = null;
                if(this instanceof IpslaJitterReportObject){
                    val = list.get(0).get("avgJitter");
                    if(val != null){
                        map.put("avgJitterSD", val);
                    }
                } else if(this instanceof IpslaRTTReportObject) {
                    val = list.get(0).get("avgRTT");
                    if(val != null){
                        map.put("avgRTT", val);
                    }
                } else if(this instanceof IpslaEchoRttReport) {
                    // For the echo RTT report all three values come from the first row. Each is
                    // copied only when present, with its key changed from Rtt to RTT.
                    val = list.get(0).get("minRtt");
                    if(val != null){
                        map.put("minRTT", val);
                    }
                    val = list.get(0).get("maxRtt");
                    if(val != null){
                        map.put("maxRTT", val);
                    }
                    val = list.get(0).get("avgRtt");
                    if(val != null){
                        map.put("avgRTT", val);
                    }
                }
            }
            dialsList.add(map);
        }
        if (this.dial2QueryMap != null
                && this.dial2QueryMap.get("query") != null) {
            OpManagerLogger.printLog(3,"IpslaReportObject:: dial2QueryMap ::"+this.dial2QueryMap);
            IPSLADBUtil.getInstance();
            List<Properties> list = IPSLADBUtil.executeQuery(this.dial2QueryMap);
            if(!list.isEmpty()) {
                Map map = new HashMap();
                Object val = null;
                if(this instanceof IpslaJitterReportObject){
                    val = list.get(0).get("avgJitter");
                    if(val != null){
                        map.put("avgJitterDS", val);
                    }
                } 
                dialsList.add(map);
            }
            
        }
    }
    
    /**
     * Fills the caller's map with graphData, xyTitles and graphName for one named chart. This
     * happens only when monitorId is non-empty and chartList is empty; chartList is never filled
     * here. reportName picks the y columns, their display names, the y axis label, and whether
     * chart1QueryMap or chart2QueryMap runs. The x column is COLLECTIONTIME unless a branch
     * changes it.
     */
    public void getChartData(String reportName,String monitorId, Map map) {
        this.monitorId = monitorId;
        IPSLADBUtil dbUtil = IPSLADBUtil.getInstance();
        if (this.monitorId != null
                && !this.monitorId.equals("")
                && this.chartList.isEmpty()) {
            initQueries();
            String columnY =null, columnX = "COLLECTIONTIME", graphName="", displayName="", xAxisLabel="", yAxisLabel="";
            Map queryMap = this.chart1QueryMap;
            
            // displayName and columnY are each split on commas and paired by position, so every
            // branch lists as many names as columns. For example, latencySD pairs Max with maxVal,
            // Avg with avgVal and Min with minVal.
            if(reportName.equals("mosHistory")) {
                columnY = "minMOS,maxMOS";
                displayName="Min,Max";
                graphName="mosHistory";
                yAxisLabel = NmsUtil.GetString("webclient.ipsla.allnodes.mos");
            } else if(reportName.equals("jitterHistorySD")){
                columnY = "minVal,maxVal";
                displayName="Positive Jitter, Negative Jitter";
                graphName="jitterHistorySD";
                yAxisLabel = NmsUtil.GetString("ipsla.reports.jitter(msec)");
            } else if(reportName.equals("jitterHistoryDS")){
                columnY = "minVal,maxVal";
                displayName="Negative Jitter, Positive Jitter";
                queryMap = this.chart2QueryMap;
                yAxisLabel = NmsUtil.GetString("ipsla.reports.jitter(msec)");
            } else if(reportName.equals("packetLossSD")){
                columnY = "packetLoss";
                graphName="packetLossSD";
                displayName="Src-Dst Pack.Loss";
                yAxisLabel = NmsUtil.GetString("ipsla.NumberofPacktets");
            } else if(reportName.equals("packetLossDS")){
                columnY = "packetLoss";
                queryMap = this.chart2QueryMap;
                displayName="Dst-Src Pack.Loss";
                yAxisLabel = NmsUtil.GetString("ipsla.NumberofPacktets");
            } else if(reportName.equals("latencySD")){
                columnY = "maxVal,avgVal,minVal";
                graphName="latencySD";
                displayName="Max,Avg,Min";
                yAxisLabel = NmsUtil.GetString("ipsla.reports.latency(msec)");
            } else if(reportName.equals("latencyDS")){
                columnY = "maxVal,avgVal,minVal";
                queryMap = this.chart2QueryMap;
                graphName="latencyDS";
                displayName="Max,Avg,Min";
                yAxisLabel = NmsUtil.GetString("ipsla.reports.latency(msec)");
            } else if(reportName.equals("callPathAvailability")){
                // Two branches change the x column: this one uses minTime, and wanRttHistory uses
                // latestCollectiontime.
                columnX = "minTime";
                columnY = "successPerc,busy,internalErrors";
                displayName="Success,Busy,Errors";
                graphName = "callPathAvailability";
                yAxisLabel = NmsUtil.GetString("webclient.ipsla.allnodes.availability") + " %";
            } else if(reportName.equals("packetErrorStats")){
                columnY = "lateArrival,MIA,outOfSequence";
                queryMap = this.chart2QueryMap;
                displayName="Packet Late Arrival, MIA, Out Of Sequence";
                yAxisLabel = NmsUtil.GetString("webclient.map.view.errors");
            } else if(reportName.equals("voipRttHistory")){
                columnY = "maxVal,avgVal,minVal";
                graphName="avgRTT";
                displayName="Max,Avg,Min";
                yAxisLabel = NmsUtil.GetString("ipsla.reports.rtt(msec)");
            } else if(reportName.equals("rttThresholdViolationHistory")){
                columnY = "successfulAttempts,overThresholds,unAvailable";
                graphName="rttThresholdViolation";
                displayName="Success, SLA Violation, Failed";
                yAxisLabel = "SLA %";
            } else if(reportName.equals("wanRttHistory")){
                columnX = "latestCollectiontime";
                columnY = "Max,Avg,Min";
                graphName="rttHistory";
                displayName="Max.RTT,Avg.RTT,Min.RTT";
                yAxisLabel = NmsUtil.GetString("ipsla.reports.rtt(msec)");
            } else if(reportName.equals("wanAvailabilityHistory")){
                columnY = "noErrors,verifyErrors,TIMEOUT,totalDrops,sequenceErrors,systemBusy,connectionErrors";
                graphName="availHistory";
                displayName="Available,Data Corrupted,Timeout,Pack. Drop,Sequence Error,System Busy,Connection Error";
                yAxisLabel = " % " + NmsUtil.GetString("webclient.map.view.errors") + " ";
            } else if(reportName.equals("pathHopRttHistory")){
                columnY = "AVERAGE";
                graphName="rttPathHopHistory";
                displayName="Avg.RTT";
                yAxisLabel = NmsUtil.GetString("ipsla.reports.rtt(msec)");
            }
            xAxisLabel = NmsUtil.GetString("webclient.general.time");
            
            OpManagerLogger.printLog(3,"IpslaReportObject:: Query for report "+graphName+"::" +queryMap);
            // executeQueryAndGetData receives the x column plus the paired display name and y
            // column arrays. Its result is stored unchanged as graphData.
            List dataList = dbUtil.executeQueryAndGetData(queryMap, displayName.split(","),columnX,columnY.split(","));
            
            map.put("graphData", dataList);
            // xyTitles holds the x label first, then the y label.
            List xyTiles = new ArrayList();
            xyTiles.add(xAxisLabel);
            xyTiles.add(yAxisLabel);
            map.put("xyTitles", xyTiles);
            map.put("graphName", graphName);
            
            
        }
    }
    
    /**
     * Adds one Properties entry to list when a digital meter query exists. The subclass type picks
     * the entry's key and the column read from the first row, such as Latency from avgLatency and
     * PacketLoss from packetLoss.
     */
    public void getDigitalMeter(List list) {
        String columnName = null;
        String dialName = null;
        initQueries();
        if (this.digitalMeterQueryMap != null && this.digitalMeterQueryMap.get("query") != null) {
            OpManagerLogger.printLog(3,"IpslaReportObject:: digitalMeterQuery: "+this.digitalMeterQuery);
            IPSLADBUtil.getInstance();
            List<Properties> data = IPSLADBUtil.executeQuery(this.digitalMeterQueryMap);
            if(this instanceof IpslaLatencyReportObject) {
                dialName = "Latency";
                columnName = "avgLatency";
            } else if (this instanceof IpslaPacketLossReport) {
                dialName = "PacketLoss";
                columnName = "packetLoss";
            } else if (this instanceof IpslaEchoSLAViolation) {
                dialName = "ThresholdViolation";
                columnName = "overThresholdPerc";
            } else if (this instanceof IpslaEchoErrorsReport) {
                dialName = "Errors";
                columnName = "errorPerc";
            }
            Object val = null;
            if(!data.isEmpty()) {
                val = data.get(0).get(columnName);
            }
            // A missing row or a null column value becomes the Integer 0, so the entry always
            // holds a value.
            val = val == null?0:val;
            Properties map = new Properties();
            map.put(dialName, val);
            list.add(map);
        }
    }
    
    /**
     * Copies paging settings from the request onto reportObject. The page length comes from the
     * viewLength parameter when it is given, otherwise from the reports entry of the session's
     * viewLengthProps. getSession() without arguments creates a session when none exists.
     */
    private void setIpslaReportTableProps(IpslaReportObject reportObject,
            HttpServletRequest request, String operation) {
        HttpSession session = request.getSession();
        Map sessionProps = null;
        if(session != null){
        	sessionProps = (Map) session.getAttribute("viewLengthProps");
        }
        String wanMonitorId = request.getParameter("probeId");
        String viewLen = request.getParameter("viewLength");

        request.setAttribute("viewId", "reports");
        String viewLenInSession = null;
        if (sessionProps != null) {
            // Appending "" turns a missing entry into the string "null". viewLenInSession is
            // therefore null only when the session has no viewLengthProps map.
            viewLenInSession = sessionProps.get("reports") + "";
        }
        // With no session map, viewLen becomes "10" and startIndex "0". A session value of "null",
        // "" or "-1" leaves viewLen null, and getPageLength later turns that into pageLengths[0].
        // Any other session value, say "25", is used with startIndex "0". A request value skips
        // all of this and keeps startIndex.
        if (viewLen == null || viewLen.equals("")) {
            if (viewLenInSession == null) {
                viewLen = "10";
                reportObject.startIndex = "0";
            } else if (viewLenInSession.equals("null")
                    || viewLenInSession.equals("")
                    || viewLenInSession.equals("-1")) {
               // no usable session value, the default view length is used
               viewLen = null;
            } else {
                viewLen = viewLenInSession;
                reportObject.startIndex = "0";
            }
        }
        reportObject.viewLength = viewLen;

        // FROM_INDEX, when sent, overrides any startIndex set above. TO_INDEX and RANGE are copied
        // even when absent, so they may become null.
        String startIndex = request.getParameter("FROM_INDEX");
        if (startIndex != null) {
            reportObject.startIndex = startIndex;
        }
        reportObject.endIndex = request.getParameter("TO_INDEX");
        reportObject.range = request.getParameter("RANGE");

        String pageNumber = request.getParameter("PAGE_NUMBER");
        if (pageNumber != null) {
            reportObject.pageNumber = pageNumber;
        }

       

        String probeIdParam = "";
        if (wanMonitorId != null && !wanMonitorId.equals("")) {

            probeIdParam = "&probeId=" + wanMonitorId;
        }
        
        String customerIdURL = "";
        if(reportObject.customerId != null){
        	customerIdURL = "&customerId="+reportObject.customerId;
        }
        if(customerIdURL.trim().equals("") && request.getAttribute("customerId")!=null){
        	customerIdURL = "&customerId="+request.getAttribute("customerId");
        }
    }

    /**
     * Gets the preset window from AvailRepGenerator, then tags short windows through
     * updateTimeUnit.
     */
    private TimeObject constructTimeQuery(ReportParams params) {
        AvailRepGenerator availRepGen = AvailRepGenerator.getInstance();
        TimeObject timeObj = availRepGen.constructTimeQuery(params);
        timeObj = updateTimeUnit(timeObj);
        return timeObj;
    }

    /**
     * Windows of at most 12 hours get timeUnit 12 put into the TimeObject, which is changed in
     * place and returned. A 6 hour window and an exact 12 hour window get the entry; a 24 hour
     * window does not.
     */
    private TimeObject updateTimeUnit(TimeObject timeObj)
	{
		Timestamp startDate = timeObj.startTime;
		Timestamp endDate = timeObj.endTime;
		long timeDiff = endDate.getTime() - startDate.getTime();
		long msecsIn12Hrs = 12 * 60 * 60 * 1000L;
		if (timeDiff <= msecsIn12Hrs)
		{
			timeObj.put("timeUnit",12);
		}
		return timeObj;
	}
    
    /**
     * Builds the window for a period code through AvailRepGenerator, passing custom_timeObj along,
     * and applies the same short-window tag.
     */
    private TimeObject getTimeObject(String period,TimeObject custom_timeObj)
	{
		TimeObject timeObj = AvailRepGenerator.getTimeObject(period,custom_timeObj);
		timeObj = updateTimeUnit(timeObj);
		return timeObj;
	}
    
    /**
     * Report ids starting with voip list VoIP jitter monitors; all others list monitors whose
     * collector type id is 1. A null or empty user name is first replaced by APIUtil's current
     * user.
     */
    private List getMonitorList(String operation, Long customerId, String userName, HttpServletRequest request)
    {
        List monitorList = null;
        if (userName == null || "".equals(userName))
        {
            userName = APIUtil.getInstance().getUserName();
        }
        if (operation.startsWith("voip"))
        {
            monitorList = getAllVoipMonitors(customerId, userName, request);
        }
        else
        {
            monitorList = getAllWantMonitors(1,customerId, userName,request);
        }
        return monitorList;
    }
    
    /**
     * Lists VoIP jitter probes with their collector, source and target names. Rows are ordered by
     * collector name so setVoipMonitorNameList can group them. The ManagedObject join is added
     * when either customerId or userName is non-null.
     */
    private List getAllVoipMonitors(Long customerId, String userName, HttpServletRequest request)
    {
        String qry = "select ProbeGroup.PROBEGROUP_ID,COLLECTORNAME,PROBE_ID,SOURCENAME,TARGETNAME as \"targetName\" from "
                + "ProbeGroup join IpslaVOIPJitterDetails on IpslaVOIPJitterDetails.PROBEGROUP_ID "
                + "= ProbeGroup.PROBEGROUP_ID join Collector on "
                + "Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID "
                + "join Source on Source.SOURCE_ID = Collector.SOURCE_ID "
                + "join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID";
        String moQuery = customerId == null && userName == null ? "" : " join ManagedObject on Source.SOURCENAME = ManagedObject.NAME ";
        qry += moQuery;
        // The site filter comes right after the ManagedObject join's ON clause, so it becomes part
        // of that join condition rather than a WHERE clause.
        if (customerId != null)
        {
            qry += " and ManagedObject.SITEID = " + customerId;
        }
        if (userName != null)
        {
            qry += IpslaQueryGenerator.getInstance().getBussViewJoinQuery(null,"");
        }
        qry += " ORDER BY COLLECTORNAME;";
        OpManagerLogger.printLog(4, " IPSLAReportObject getAllVoipMonitorQuery ::" + qry);
        Map map = IpslaQueryGenerator.getInstance().getQueryDetails(qry, new ArrayList());
        IPSLADBUtil.getInstance();
        List list = IPSLADBUtil.executeQuery(map);
        return list;
    }
    
    
    /**
     * Lists monitors the same way but without the VoIP jitter join. A WHERE clause limits the rows
     * to those whose COLLECTORTYPE_ID equals probeType.
     */
    private List getAllWantMonitors(int probeType, Long customerId, String userName, HttpServletRequest request)
    {
        /*
         * Adding join condition with bussview 
         */
        String qry = "select ProbeGroup.PROBEGROUP_ID,COLLECTORNAME,PROBE_ID,SOURCENAME,TARGETNAME as \"targetName\" from "
                + "ProbeGroup join Collector on "
                + "Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID "
                + "join Source on Source.SOURCE_ID = Collector.SOURCE_ID "
                + "join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID ";

        /*
         * Checking for Managed object
         */
        String moQuery = customerId == null && userName == null ? "" : " join ManagedObject on Source.SOURCENAME = ManagedObject.NAME ";

        qry += moQuery;

        // As in the VoIP query, this filter joins the ManagedObject ON clause. The business view
        // text follows it, and the WHERE clause comes after both.
        if (customerId != null)
        {
            qry += " and ManagedObject.SITEID = " + customerId;
        }

        if (userName != null)
        {
            qry += IpslaQueryGenerator.getInstance().getBussViewJoinQuery(null,"");
        }
        qry += " where Collector.COLLECTORTYPE_ID = " + probeType
                + " ORDER BY COLLECTORNAME;";
        Map map = IpslaQueryGenerator.getInstance().getQueryDetails(qry, new ArrayList());
        IPSLADBUtil.getInstance();
        List list = IPSLADBUtil.executeQuery(map);
        return list;
    }
    
    
    /**
     * Turns monitor rows into picker entries: a Show All entry first, then one entry per row named
     * "source - target" with its probe id. header is "true" only on the first row of each run of
     * equal collector names. This groups correctly because both queries order by COLLECTORNAME:
     * collectors A, A, B give headers true, false, true.
     */
    private List setVoipMonitorNameList(String probeId, List monitorList)
    {
        int size = monitorList.size();
        List result = new ArrayList(size);
        Map firstItem = new HashMap();
        firstItem.put("collectorname", "");
        firstItem.put("name", NmsUtil.GetString("Show All"));
        firstItem.put("id", "");
        firstItem.put("show", "true");
        // When a probe id is given, the Show All entry is hidden and the matching row gets select
        // "true".
        if (probeId != null)
        {
            firstItem.put("show", "false");
        }
        result.add(firstItem);
        String lastEntry = "";
        String showHeader = "";
        for (int i = 0; i < size; i++)
        {
            Map props = (Map) monitorList.get(i);
            // Appending "" makes each value a string, with "null" for a missing key, so name is
            // never null.
            String name = props.get("COLLECTORNAME") + "";
            String target = props.get("TARGETNAME") + "";
            String source = props.get("SOURCENAME") + "";
            String monitorId = (props.get("PROBE_ID") + "");
            Map monitorProps = new HashMap();
            if (name!=null && !name.equals(lastEntry))
            {
                showHeader = "true";
            }
            monitorProps.put("header", showHeader);
            monitorProps.put("collectorname", name);
            monitorProps.put("name", source + " - " + target);
            monitorProps.put("id", monitorId);
            monitorProps.put("select", "false");
            if(probeId != null && probeId.equals(monitorId)){
                monitorProps.put("select", "true");
            }
            result.add(monitorProps);
            showHeader = "false";
            lastEntry = name;
        }
        return result;
    }


	
	/**
	 * Gives viewLength its default, the first page length, when no request or session value set
	 * it.
	 */
	public void initTableProps(){
		if(viewLength == null){
			viewLength = pageLengths[0];
		}
	}
    
    private int getTotalRowCount(String qryArg) {
        return getTotalRowCount(qryArg,null);
    }
    /**
     * Counts rows once per instance. The generator turns the table query into a count query, which
     * runs with the same parameter list, or an empty one when none is given. The total is read
     * from totalRows, or from totalrows when the alias came back in lower case. If the count query
     * is null or returns no rows, totalRowCount stays -1 and is tried again on the next call.
     */
    private int getTotalRowCount(String qryArg, List param) {
        if (this.totalRowCount < 0) {
        	IpslaQueryGenerator queryGenerator = IpslaQueryGenerator.getInstance();
            String qry = queryGenerator.getTotalRowCountQry(qryArg);
            if (qry != null) {
                if (param == null) {
                	param = new ArrayList();
                }
                IPSLADBUtil.getInstance();
                List list = IPSLADBUtil.executeQuery(queryGenerator.getQueryDetails(qry,param));
                if (list.size() > 0) {
                    Map map = ((Map) list.get(0));
                    Number obj = (Number) map.get("totalRows");
                    if(obj == null){
                        obj = (Number) map.get("totalrows");
                    }
                    this.totalRowCount = obj.intValue();
                    return  this.totalRowCount;
                }
            }
        }
        return this.totalRowCount;
    }
    
	
	/**
	 * Collects what the page navigator needs. RECORDS is present only when a table query exists.
	 * FROM_INDEX repeats startIndex, TO_INDEX is always "2", and PAGE_NUMBER is parsed from
	 * pageNumber, so a non-numeric page number throws NumberFormatException.
	 */
	public Map getPageNavigatorAttr(){
    	Map paginationAttr = new HashMap();
    	if(this.tableDataQueryMap != null && this.tableDataQueryMap.get("query") != null){
    		String query = (String)tableDataQueryMap.get("query");
    		List param = (List)tableDataQueryMap.get("param");
    		paginationAttr.put("RECORDS", new Long(getTotalRowCount(query,param)) );
    	}
    	// getPageLength also stores the default viewLength when it is still null.
    	paginationAttr.put("viewLength", new Integer(getPageLength()));
    	paginationAttr.put("startIndex", startIndex);
    	paginationAttr.put("PAGE_LENGTHS", getAsList(pageLengths));
    	paginationAttr.put("FROM_INDEX", startIndex);
    	paginationAttr.put("PAGE_NUMBER",new Long(pageNumber));
    	paginationAttr.put("TO_INDEX","2");
    	return paginationAttr;
    }
    /**
     * Copies the page length array into a new ArrayList in the same order.
     */
    private List getAsList(String[] arr){
    	int len = arr.length;
    	List list = new ArrayList(len);
    	for(int k = 0; k < len; k++){
    		list.add(arr[k]);
    	}
    	return list;
    }
    
    /**
	 * For getting current page Number
	 */
	public int getPageNumber()
	{
		// Throws NumberFormatException when PAGE_NUMBER held anything other than an integer.
		return Integer.valueOf(pageNumber).intValue();
	}

	/**
	 * Falls back to the first page length and stores it, as initTableProps does. A non-numeric
	 * viewLength from the request throws NumberFormatException.
	 */
	public int getPageLength()
	{
		if(viewLength == null){
			viewLength = pageLengths[0];
		}
		return Integer.valueOf(viewLength).intValue();
	}
    
     /**
      * Both overloads share the cached total, so once a count succeeds, the query passed in no
      * longer changes the result.
      */
     public int getNoOfRecords(String qry)
    	{
    		return getTotalRowCount(qry);
    	}
    	public int getNoOfRecords(String qry,List param)
    	{
    		return getTotalRowCount(qry,param);
    	}

}
