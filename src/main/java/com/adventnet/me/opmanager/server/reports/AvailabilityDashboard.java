/*
 * Builds the availability dashboard report. generateReport sets the availabilityDashboard page and
 * fills the response through generateReportData. That method turns the request parameters into a
 * TimeObject whose group comes from a logical group, a business view, the plain infrastructure
 * view or the stored availability report type from getTypeID. It then asks the availability
 * generators for table rows. Depending on viewAs it returns rows for XLS, streams a PDF with one
 * chart, or attaches chart data for the web page. generateBVDasboardPDF separately builds a PDF
 * with up to three charts for a business view filter and writes it to the servlet response.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.availability.AvailabilityQueryGenerator;
import com.adventnet.me.opmanager.server.availability.AvailabilityReportConstants;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.OpManagerChartUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;

public class AvailabilityDashboard implements ReportDataSource ,AvailabilityReportConstants {
    
    /**
     * pageDef is set before the data is filled, so the page name is present even when
     * generateReportData returns early for an export.
     */
    public ReportResponse generateReport(ReportParams params){
        ReportResponse toRet=new ReportResponse();
        toRet.pageDef="availabilityDashboard";
        generateReportData(params,toRet);
        return toRet;
    } 

    /**
     * @param originalID the original report's ID which was copied
     * @param toCopyID the ID of newly copied report definition
     * @param toWrite Write this row while copying
     */
    public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) {
        // Reports success without writing anything to toWrite, so copying a dashboard definition
        // adds no extra rows here.
        return true;
    }
    
    // Returns the availability report type of the given report, or -1 when none is defined
    public int getTypeID( Long reportID ) {
    	// The left join keeps the ReportDefinition row when no AvailabilityReport row exists, so a
    	// missing type shows up as a null row rather than an empty result.
    	try {           
    		SelectQuery selQuery=new SelectQueryImpl(new Table("ReportDefinition"));
    		selQuery.addSelectColumn(new Column("ReportDefinition", "*"));
    		selQuery.addSelectColumn(new Column("AvailabilityReport", "*"));            
    		selQuery.addJoin(new Join("ReportDefinition", "AvailabilityReport",
    				new String[] {"ID"}, new String[]{"REPORTID"},
    				Join.LEFT_JOIN));
    		selQuery.setCriteria(new Criteria(new Column("ReportDefinition","ID"),reportID,QueryConstants.EQUAL));
    		DataObject reportDO=DataAccess.get(selQuery);
    		Row availRow= reportDO.getRow("AvailabilityReport");
    		if(availRow==null) {
    			return -1;
    		}
    		// TYPE is unboxed from Integer; a null value fails here and, like any query error,
    		// lands in the catch and yields -1.
    		int typeID= (Integer)availRow.get("TYPE");

    		return typeID;
    	} catch (Exception ex) {
    		ex.printStackTrace();
    		return -1;
    	}
    }
    
    /**
     * Changes both params (a request attribute and parameterMap) and response, and returns
     * nothing: results go into response.reportData, response.headers and
     * response.additionalRespData, or a PDF is written to params.response.
     */
    public void generateReportData(ReportParams params,ReportResponse response) {
    	AvailRepGenerator avr=AvailRepGenerator.getInstance();
        String defaultAvailPeriod = params.time.timePeriod;
        String reportGroup = params.category;
        Long customerId = params.customerId;
        TimeObject timeQuery = new TimeObject();
        int reportID = getTypeID( params.reportID );
        if(params.customerId != null) {
        	 params.request.setAttribute("CUSTOMERID",params.customerId);
        }
        if(reportGroup == null ) {
        	  reportGroup = "12";
        }
        // Only one branch picks the group: a non-zero logicalGroupId wins over bview, and bview
        // wins over the default infrastructure view; only the default branch carries the user
        // name.
        if ( params.logicalGroupId != 0l ) {
 
        	 LogicalGroupUtil.getInstance().getMoName(params.logicalGroupId);
        	 timeQuery = avr.constructTimeQuery(params);
        	 timeQuery.groupID = LOGICALGROUP_INFRASTRUCTURE;
        	 timeQuery.additionalGroups = new String[]{params.selectedGroupIds};
        }else if ( params.bview != null ) {
        	 String bvName = params.bview;
        	 timeQuery = avr.constructTimeQuery(params);
         	 timeQuery.groupID = BV_INFRASTRUCTURE;
         	 timeQuery.additionalGroups = new String[]{bvName}; 
        }else {
        	 timeQuery = avr.constructTimeQuery(params);
        	 timeQuery.groupID = INFRASTRUCTURE;
        	 if( params.userName!=null ) {
        		 timeQuery.userName=params.userName;
        	 }
        }
        // A stored availability report type overrides the branch above; the TimeObject is rebuilt,
        // so additionalGroups and userName set earlier are dropped and only groupID is set.
        if( reportID != -1 ) {
        	timeQuery = avr.constructTimeQuery(params);
        	timeQuery.groupID = reportID;
        }
        // Copies excludedDays from the raw request into timeQuery.params.parameterMap so the query
        // generator sees it; with no request this step is skipped.
        if(timeQuery.params.request != null ) {
        	if(timeQuery.params.request.getParameter("excludedDays") != null) {
        		timeQuery.params.parameterMap.put("excludedDays", timeQuery.params.request.getParameter("excludedDays"));
        	}
        }  
        Map toRet=new HashMap();
        String[] headers=new String[]{NmsUtil.GetString("webclient.reports.tags.DeviceName"),NmsUtil.GetString("webclient.reports.tags.TotalDownTime"),NmsUtil.GetString("webclient.reports.tags.UpTimePercentage")};
        if(params.availabilityRange!=null){
        	timeQuery.availabilityRange=params.availabilityRange;
        }
        if(params.isAvailabilityDashboard){
        	timeQuery.isAvailabilityDashboard=params.isAvailabilityDashboard;
        }
        // The web table and the PDF export both use this one query Properties and TimeObject.
        Properties query = AvailabilityQueryGenerator.getInstance().getAvailReportObject(timeQuery);
		toRet.put( "tableData", AvailRepGenerator.getInstance().getReportObject(query,timeQuery));
		toRet.put( "tableHeaders", headers);
		// parameterMap must hold a viewAs string; PDF and XLS take the export path, and any other
		// value returns chart data for the page.
		String viewAs = (String)params.parameterMap.get("viewAs");
		Map dataMap = null;
		String[] dataTypeArray = (String[])params.parameterMap.get("dataType");
		// Only the first dataType value counts; with none given, or an empty array, the
		// distribution chart is used.
		String dataType = dataTypeArray != null && dataTypeArray.length != 0 ? dataTypeArray[0] : DISTRIBUTION;
		response.additionalRespData = new HashMap();;
		response.additionalRespData.put("dataType",dataType);
		// Exports get the three column headers as a list; XLS returns its rows at once, while PDF
		// goes on to draw one chart.
		if(viewAs.equals("PDF") || viewAs.equals("XLS")) {
			response.headers = new ArrayList(Arrays.asList(headers));
			if(viewAs.equals("XLS")) {
				response.reportData = AvailRepGenerator.getInstance().getReportObjectAsList(query,timeQuery);
				return;
			}
			String fileName = null;
			String imgFile = "";
			Properties graphProp = new Properties();
			graphProp.setProperty("graphType", "StackedBar3D");
			graphProp.setProperty("WIDTH", "385");
			graphProp.setProperty("HEIGHT", "200");
			graphProp.setProperty("drawCategory", "TOP");
			graphProp.setProperty("PDF", "YES");
			graphProp.setProperty("Legend", "true");
			Properties imageProps = new Properties();			
			if(dataType.equals(AVERAGE)) {				
				imgFile = new OpManagerChartUtil().createAverageChart(graphProp, null, null,timeQuery);
				if(imgFile!=null) {
					imageProps.setProperty("GraphHeader",NmsUtil.GetString("webclient.availability.avgavail") );
					imageProps.setProperty("graphPath", imgFile);			
				}
			} else if(dataType.equals(LEAST_AVAILABLE)) {
				// The least-available chart puts its categories below the bars and uses a
				// 270-pixel height, replacing the defaults set above.
				graphProp.setProperty("drawCategory", "BOTTOM_OUT");
				graphProp.setProperty("HEIGHT", "270");
				Properties leastQuery = AvailabilityQueryGenerator.getInstance().getLeastQuery(timeQuery);
				// The TimeObject rides inside the query Properties, because this chart call takes
				// no separate TimeObject argument.
				leastQuery.put("TimeObject", timeQuery);
				imgFile = new OpManagerChartUtil().createLeastAvailableChart(graphProp, null, null,leastQuery);	
				if(imgFile!=null) {
					imageProps.setProperty("GraphHeader",NmsUtil.GetString("webclient.availability.topnleast") );
					imageProps.setProperty("graphPath", imgFile);			
				}
			} else {					
				imgFile = AvailRepGenerator.getInstance().createDistributionChart(graphProp, null, null,timeQuery);
				if(imgFile!=null) {
					imageProps.setProperty("GraphHeader",NmsUtil.GetString("webclient.availability.distribution") );
					imageProps.setProperty("graphPath", imgFile);			
				}
			}
			// The image path is stored even when chart creation returned null; in that case
			// imageProps holds no graph entries for the PDF.
			response.additionalRespData.put("chartImage", imgFile);
			fileName = AvailRepGenerator.getInstance().generateAvailDashboardReportAsPDF( toRet, imageProps,params,timeQuery);
			// Streams the file as application/pdf, named from the report name, an underscore and a
			// date string.
			APIUtil.getInstance().saveFile(fileName,params.name+"_"+APIUtil.getInstance().getDateString()+".pdf",params.request,params.response,"application/pdf");
			return;
		}
		// Web view: the choice matches the PDF chart choice, and any unrecognised dataType falls
		// back to distribution data.
		switch(dataType) {
			case AVERAGE:
				dataMap = avr.getAverageData(null, params.request,params.response,timeQuery);						
				break;
			case LEAST_AVAILABLE:					
				dataMap = avr.getLeastData(params.request,timeQuery);	
				break;
			default:	
				dataMap = avr.getDistributionData(null, params.request,params.response,timeQuery);			
		}
		// chartData is added only when there is something to draw, so the page sees no key for a
		// null or empty map.
		if(dataMap!=null && !dataMap.isEmpty()) {
			toRet.put( "chartData", dataMap);
		}
		response.reportData = toRet;
    }
    
    /**
     * Builds a PDF with an availability table and up to three charts for one business view and
     * writes it to response; any failure, including a custom date that will not parse, is printed
     * and no file is sent.
     */
    public void generateBVDasboardPDF(String period, String filter, HttpServletRequest request, HttpServletResponse response,String category) {
    	 AvailRepGenerator avr=AvailRepGenerator.getInstance();
         TimeObject timeQuery = new TimeObject();
        try {   
        // Only a filter ending in _bv gets a period-based TimeObject and the business view group;
        // otherwise the blank TimeObject created above is used as is.
        if( filter.endsWith("_bv") ) {
        	if(period!=null && CUSTOM_PERIOD.equals(period)){
				// Custom ranges need startTime and endTime request parameters in day/month/year
				// form with 24-hour time.
				SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
				Date startTime = formatter.parse(request.getParameter("startTime"));
				Date endTime = formatter.parse(request.getParameter("endTime"));
				timeQuery = AvailabilityQueryGenerator.getInstance().constructCustomTimeQuery(startTime, endTime,filter);
				timeQuery.reportGroup="12";
			}else{
				timeQuery=avr.getTimeQuery(period, "12",request);
		    }
			timeQuery.groupID = BV_INFRASTRUCTURE;
        }
		timeQuery.additionalGroups=new String[]{filter};
        Map toRet=new HashMap();
        Map dataMap = null;
		Properties graphProp = new Properties();
		graphProp.setProperty("graphType", "StackedBar3D");
		graphProp.setProperty("WIDTH", "385");
		graphProp.setProperty("HEIGHT", "270");
		graphProp.setProperty("drawCategory", "TOP");
		graphProp.setProperty("PDF", "YES");	
		graphProp.setProperty("Legend", "true");
		// drawCategory is set twice; BOTTOM_OUT, the later value, is what every chart in this
		// method receives.
		graphProp.setProperty("drawCategory", "BOTTOM_OUT");
		String[] headers=new String[]{NmsUtil.GetString("webclient.devices.snapshot.options"),NmsUtil.GetString("webclient.devices.snapshot.uptime")};
		Vector list = new Vector();
		// Appends iew.netmap to the filter, so a filter such as Sales_bv becomes the map ID
		// Sales_bview.netmap.
		String vId = filter+"iew.netmap";
		String categoryName=CategoryHandler.getInstance().getCategoryForMap(vId);
		Map availPercent=AvailRepGenerator.getInstance().getAvailPercent(-1L, request,categoryName,filter,vId);
		Iterator entries = availPercent.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry entry = (Map.Entry) entries.next();
			String timeperiod=(String) (entry.getKey());
			// Each value is turned into a float through its string form, so a non-numeric
			// percentage throws and stops the whole export.
			String tempAvail = ""+entry.getValue();  
			float availpercentage = Float.parseFloat(tempAvail);
			Map availPercentmap=new HashMap();
			availPercentmap.put("displayName", timeperiod);
			availPercentmap.put("availpercent", availpercentage);
			list.add(availPercentmap);	
		}
		toRet.put( "tableData", list);
		toRet.put( "tableHeaders", headers);
		String per=request.getParameter("period");
		// Only last 24 hours, today, yesterday and last 12 hours keep the TimeObject's default
		// timeFormat; all other periods switch to day, month, year and time.
		if( ! (LAST_24_HOURS.equals(per) ||  TODAY.equals(per) ||  YESTERDAY.equals(per) || LAST_12_HOURS.equals(per) ) ) {
			timeQuery.timeFormat="dd MMM yy HH:mm" ;
		}
		String imgFile = "";
		List imgProps = new ArrayList();
		// Charts are drawn in the order distribution, least available, average, all sharing
		// graphProp; each is added to imgProps only when created, so the PDF gets zero to three
		// images.
		imgFile = AvailRepGenerator.getInstance().createDistributionChart(graphProp, null, null,timeQuery);
		if(imgFile!=null) {
			Properties imageProps = new Properties();
			imageProps.setProperty("GraphHeader",NmsUtil.GetString("webclient.availability.distribution") );
			imageProps.setProperty("graphPath", imgFile);
			imgProps.add(imageProps);			
		}

		graphProp.setProperty("HEIGHT", "270");
		Properties leastQuery = AvailabilityQueryGenerator.getInstance().getLeastQuery(timeQuery);
		leastQuery.put("TimeObject", timeQuery);
		imgFile = new OpManagerChartUtil().createLeastAvailableChart(graphProp, null, null,leastQuery);	
		if(imgFile!=null) {
			Properties imageProps = new Properties();
			imageProps.setProperty("GraphHeader",NmsUtil.GetString("webclient.availability.topnleast") );
			imageProps.setProperty("graphPath", imgFile);
			imgProps.add(imageProps);			
		}
		imgFile = new OpManagerChartUtil().createAverageChart(graphProp, null, null,timeQuery);
		if(imgFile!=null) {
			Properties imageProps = new Properties();
			imageProps.setProperty("GraphHeader",NmsUtil.GetString("webclient.availability.avgavail") );
			imageProps.setProperty("graphPath", imgFile);
			imgProps.add(imageProps);			
		}	
        // Takes the text before the first _bv and strips any directory part, so maps/Sales_bv
        // gives Sales; that name titles the PDF and names the download.
        String bvName = FilenameUtils.getName(filter.split("_bv")[0]);
		String fileName = AvailRepGenerator.getInstance().getBVAvailDashBoardPDF(imgProps,bvName,timeQuery.subTitle,headers,list);
        APIUtil.getInstance().saveFile(fileName,bvName+"_"+APIUtil.getInstance().getDateString()+".pdf",request,response,"application/pdf");
        
        } catch( Exception e ) {
        	 e.printStackTrace();
        }
    }
	
}
