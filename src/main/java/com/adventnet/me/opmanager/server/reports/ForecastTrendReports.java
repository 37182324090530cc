/*
 * Serves a forecast-trend chart in two forms, a dashboard widget and a report, and hands the
 * forecasting, authorization and device or monitor lookups to ForecastTrendUtil. For widgets,
 * associateWidget seeds one AddnlReportParams row per key with "NA", saveEdit overwrites those
 * rows from the edit form, showEdit reads them back under selected* names, and generateWidget
 * takes the same keys from the widget parameters, checks them for the running edition and returns
 * the forecast map. For reports, generateReport gets its selection in one of three ways: from
 * request parameters (saving them to AddnlReportParams so a reload can refill the form), from the
 * saved rows, or from a scheduled parameter string. It then returns graph data or a chart image
 * with table rows. generateWidget, showEdit, saveEdit, associateWidget and generateReport all stop
 * early on Lite and Standard editions. showEdit and setSelectedParamsFromDB share the
 * timeListsDisplay instance list, clearing and refilling it on each call.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.chart.ChartGenerator;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.widgets.DefaultWidgetDataSource;
import com.adventnet.me.opmanager.server.widgets.EditWidgetResponse;
import com.adventnet.me.opmanager.server.widgets.WidgetException;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;
import com.adventnet.me.opmanager.server.widgets.WidgetResponse;
import com.adventnet.me.opmanager.server.widgets.WidgetUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.services.noc.CustomerHandler;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.server.util.ForecastTrendUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Implements both the widget data source contract (generate, edit, save, associate) and the report
 * data source contract (generateReport, copyAs), so one instance backs both the dashboard widget
 * and the report page.
 */
public class ForecastTrendReports extends DefaultWidgetDataSource implements ReportDataSource
{
	/**
	 * Keys stored as AddnlReportParams rows for a widget; associateWidget and saveEdit walk this
	 * array, skipping probeId and customerId on editions that do not use them.
	 */
	String []addnlParams=null;
	String []timeListValues = null;
	/**
	 * Localized time labels rebuilt on every showEdit and setSelectedParamsFromDB call; each
	 * response holds this same list object, so a later call's clear and refill also changes what
	 * an earlier response references.
	 */
	List<String> timeListsDisplay=null;
	/**
	 * Internal time-period values, index-aligned with the labels added to timeListsDisplay, so
	 * position 0 pairs "Next_12_hours" with the next-12-hours label and so on.
	 */
	List<String> timeLists=null;
	
	/**
	 * Fills the widget parameter keys and the six time-period values once per instance; the
	 * display labels are not built here because they are localized per request.
	 */
	public ForecastTrendReports()
	{
		addnlParams=new String[]{"customerId","probeId","deviceID","pollID","fromTime","toTime"};
		this.timeListsDisplay=new ArrayList<String>();
		this.timeLists=new ArrayList<String>();
		// Order matters: these six values must stay in the same order as the label lines in
		// showEdit and setSelectedParamsFromDB, and must match the time regex in saveEdit.
		this.timeLists.add("Next_12_hours");
		this.timeLists.add("Next_24_hours");
		this.timeLists.add("Today");
		this.timeLists.add("This_Week");
		this.timeLists.add("Next_7_days");
		this.timeLists.add("Next_14_days");
	}

	@Override
	public WidgetResponse generateWidget(WidgetParams params) 
			throws DataNotFoundException {
		WidgetResponse widgetResponse = new WidgetResponse();
		// forward is set before any check, so even the early returns below name the ForecastTrend
		// view.
		widgetResponse.forward = "ForecastTrend";	
		if (NmsUtil.isOPMLiteEdition || NmsUtil.isOPMStandardEdition){
			OpManagerLogger.printLog(1,"[ForecastTrendUtil] :: ERROR :::Forecast Trend not supported in lite and standard ");
			return widgetResponse;
		}

		String moid = null;
		moid = (String) params.addnlParams.get("deviceID");
		// pollID is parsed from the stored string unless it still holds the "NA" placeholder.
		String pollIDValue = (String) params.addnlParams.get("pollID");
		// "NA" is what associateWidget stores before the widget is configured; any other
		// non-numeric text makes Long.parseLong throw NumberFormatException out of this method.
		Long pollID = (pollIDValue == null || "NA".equals(pollIDValue)) ? null : Long.parseLong(pollIDValue);
		String fromTime =  null;
		fromTime = (String) params.addnlParams.get("fromTime");
		String toTime =  null;
		toTime = (String) params.addnlParams.get("toTime");	
		String siteID = null;
		String probeID = null;
		// Central editions take the site from customerId; MSP and RMM Central also need the probe
		// and must pass the per-user site and probe authorization before anything else is checked.
		if(NmsUtil.isOPMCentral){
			siteID = (String) params.addnlParams.get("customerId");
		}
		else if(NmsUtil.isMSPCentral || NmsUtil.isRMMCentral){
			probeID = (String) params.addnlParams.get("probeId");
			siteID = (String) params.addnlParams.get("customerId");
			if (siteID == null || "NA".equals(siteID)) {
				OpManagerLogger.printLog(1,"[::ForecastTrendUtil::] Mandatory param siteID is not available");
				return widgetResponse;
			}
			// siteID is known to be non-null and not "NA" here, so Long.valueOf only fails on
			// non-numeric text; probeID may still be null or "NA" at this point.
			boolean authorization = ForecastTrendUtil.getInstance().isAuthorizedRequest(APIUtil.getInstance().getUserId(), Long.valueOf(siteID), probeID);
			if(!authorization){
				OpManagerLogger.printLog(1,"[::ForecastTrendUtil::] Unauthorized Access");
				return widgetResponse;
			}
		}		

		if (moid == null || "NA".equals(moid)) {
			OpManagerLogger.printLog(1,"[::ForecastTrendUtil::] Mandatory param deviceID is not available");
			return widgetResponse;
		}
		
		if (pollID == null) {
			OpManagerLogger.printLog(1,"[::ForecastTrendUtil::] Mandatory param pollID is not available");
			return widgetResponse;
		}

		// OPM Central already read siteID above but checks it only here, after device and poll
		// checks, so its log reports the first missing parameter in this order.
		if ((NmsUtil.isOPMCentral) && (siteID == null || "NA".equals(siteID))) {
			OpManagerLogger.printLog(1,"[::ForecastTrendUtil::] Mandatory param siteID is not available");
			return widgetResponse;
		}

		// Only the MSP Central flag is tested here, so on RMM Central a null or "NA" probeID
		// passes this check and reaches the forecast call as it is.
		if ((NmsUtil.isMSPCentral) && (siteID == null || probeID == null || "NA".equals(siteID) || "NA".equals(probeID))) {
			OpManagerLogger.printLog(1,"[::ForecastTrendUtil::] Mandatory param probeID or siteID is not available");
			return widgetResponse;
		}

		// fromTime and toTime are needed only for the custom period; for the named periods they
		// are passed through to forecast unchanged, possibly as "NA".
		if (params.time.timePeriod!=null && "custom".equals(params.time.timePeriod)) {
			if (fromTime == null || "NA".equals(fromTime) || toTime == null || "NA".equals(toTime)) {
				OpManagerLogger.printLog(1,"[::ForecastTrendUtil::] Mandatory param from and totime are missing");
				return widgetResponse;
			}
		}			

		Map<String,Object> forecastedGraphData = ForecastTrendUtil.getInstance().forecast(params.userName, moid, pollID, probeID, siteID, params.time.timePeriod, fromTime, toTime);
		Map<String,String> additionalData = ForecastTrendUtil.getInstance().getAdditionalData(moid, pollID, siteID, params.userName, probeID);
		// Replaces the utility's fixed English error strings with localized messages and adds
		// errorcode 1, which marks the map as an error result; an unrecognized error string is
		// passed through unchanged.
		if(forecastedGraphData != null && forecastedGraphData.get("error") !=null && forecastedGraphData.get("error").equals("insufficientdata to forecast")){
	    	forecastedGraphData.put("errorcode", 1);
			forecastedGraphData.put("error", NmsUtil.GetString("webclient.opm.forecasttrend.data.insufficient"));
		}else if(forecastedGraphData != null && forecastedGraphData.get("error") !=null && forecastedGraphData.get("error").equals("invalid time period") ){
	    	forecastedGraphData.put("errorcode", 1);
			forecastedGraphData.put("error", NmsUtil.GetString("webclient.admin.archive.timeerr"));
		}else if(forecastedGraphData != null && forecastedGraphData.get("error") !=null &&forecastedGraphData.get("error").equals("invalid input")){
	    	forecastedGraphData.put("errorcode", 1);
			forecastedGraphData.put("error", NmsUtil.GetString("webclient.reports.healthreport.nodata"));
		}
		
		if(forecastedGraphData==null || forecastedGraphData.isEmpty()){
			OpManagerLogger.printLog(1,"[::ForecastTrendUtil::] empty data");
		}
		
		//Change value on widget is long value every thing should be same
		Integer numericType=(forecastedGraphData==null) ? null : (Integer)forecastedGraphData.get("numericType");
		// A numericType of 1 means the monitor's values are whole numbers, so the doubles in the
		// map are converted to longs in place before they reach the widget.
		if(numericType!=null && numericType==1){		
			ForecastTrendUtil.getInstance().convertDoubleToLong(forecastedGraphData);
		}
		// reportData may be null or empty here; only a log line marks that case, and the view
		// receives it as is.
		widgetResponse.reportData = forecastedGraphData;
		widgetResponse.additionalRespData = additionalData;
		return widgetResponse;
	}

	@Override
	public EditWidgetResponse showEdit(Long widgetAssoID, HttpServletRequest request,
			HttpServletResponse response, EditWidgetResponse editWidgetResponse)
			throws WidgetException {
			try {
			String pageName = "editForecastTrend";
			editWidgetResponse.setPage(pageName);
			if (NmsUtil.isOPMLiteEdition || NmsUtil.isOPMStandardEdition){
				OpManagerLogger.printLog(1,"[ForecastTrendUtil] :: ERROR :::Forecast Trend not supported in lite and standard ");
				return editWidgetResponse;
			}

			// Default used when the association has no ReportDefaultTimePeriod row; it also drives
			// the fromTime and toTime filter below.
			String time = "Today";
			DataObject widgetDO = DataAccess.get( ForecastTrendUtil.getInstance().getWidgetSQForShowEdit(widgetAssoID));
			Row assocRow = widgetDO.getRow("WidgetAssociation");
			// Looks up the time-period row linked to the association row, so only this widget's
			// saved period is read.
			Row reportTimePeriod = widgetDO.getRow("ReportDefaultTimePeriod", assocRow);
			if(reportTimePeriod != null){
				time=reportTimePeriod.get("TIMEPERIOD").toString();
				editWidgetResponse.setResponse("time", time);
			}
			else{
				editWidgetResponse.setResponse("time", time);//default value
			}
			Map<Object, Object> addnlParams=ReportUtil.getReportAddnlParams(widgetDO);

			Iterator<Map.Entry<Object,Object>> itr=addnlParams.entrySet().iterator();
			while(itr.hasNext())
			{
				Map.Entry<Object, Object> entry=itr.next();
				String addnlParam=(String)entry.getKey();

				// Skips probeId outside MSP and RMM Central and customerId outside the three
				// central editions, mirroring the keys that associateWidget and saveEdit write.
				if(!NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral && addnlParam.equals("probeId")){
					continue;		
				}
				if(!NmsUtil.isOPMCentral && !NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral && addnlParam.equals("customerId")){
					continue;		
				}			
				String addnlParamValue=(String)entry.getValue();
				if(addnlParamValue==null)
				{
					// A null stored value is shown as "NA", the same placeholder associateWidget
					// writes, so the form treats both as "not chosen".
					addnlParamValue="NA";
				}

				// From and to times are sent only when the saved period is "custom"; for "Today"
				// both keys are left out of the response.
				if(!time.equals("custom") && (addnlParam.equals("fromTime") || addnlParam.equals("toTime")))
				{
					continue;
				}
				// Renames storage keys to the names the edit page reads, e.g. deviceID becomes
				// selectedDevice; keys without a mapping (fromTime, toTime) keep their own names.
				if(addnlParam.equals("deviceID")){
					addnlParam="selectedDevice";					
				}
				else if(addnlParam.equals("pollID")){
					addnlParam="selectedpollID";
				} 
				else if(addnlParam.equals("customerId")){
					addnlParam="selectedSite";
				}			
				else if(addnlParam.equals("probeId")){
					addnlParam="selectedProbe";
				}
				editWidgetResponse.setResponse(addnlParam, addnlParamValue);
			}

			// Only the standalone edition gets a device list here; the central editions offer site
			// and probe filters instead.
			if(!NmsUtil.isOPMCentral && !NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral){
				Map devices=ForecastTrendUtil.getInstance().getDevicesForForecastTrend();
				editWidgetResponse.setResponse("devices", devices);
			}

			// Labels are rebuilt in the same order as timeLists, so the page can pair
			// timeListValues[i] with timeLists[i].
			timeListsDisplay.clear();
			timeListsDisplay.add(NmsUtil.GetString("webclient.opm.dashboard.forecasttrend.next12hours"));
			timeListsDisplay.add(NmsUtil.GetString("webclient.opm.dashboard.forecasttrend.next24hours"));
			timeListsDisplay.add(NmsUtil.GetString("webclient.devices.graph.Today"));
			timeListsDisplay.add(NmsUtil.GetString("webclient.reports.timeframe.thisweek"));
			timeListsDisplay.add(NmsUtil.GetString("webclient.opm.dashboard.forecasttrend.next7days"));
			timeListsDisplay.add(NmsUtil.GetString("webclient.opm.dashboard.forecasttrend.next14days"));
			editWidgetResponse.setResponse("timeListValues", timeListsDisplay);
			editWidgetResponse.setResponse("timeLists", timeLists);
			if(NmsUtil.isMSPCentral || NmsUtil.isRMMCentral){
				editWidgetResponse.setResponse("customerFilter", CustomerHandler.getInstance().getCustomerNames());
			}
			else if(NmsUtil.isOPMCentral){
				editWidgetResponse.setResponse("probeFilter", OpmeeHandler.getInstance().getProbeList());
			}

			// Removes any time-window entries already in the response map; this data source sends
			// its own time lists instead.
			editWidgetResponse.getResponseMap().remove("timeWindowList");
			editWidgetResponse.getResponseMap().remove("timeWindowListValues");
			editWidgetResponse.getResponseMap().remove("timeWindow");

			return editWidgetResponse;

		} catch (DataAccessException e) {
			throw new WidgetException(e);
		}
	}

	@Override
	public void saveEdit(Long widgetAssoID, HttpServletRequest request,	HttpServletResponse response) throws WidgetException {
		
		try {
			if (NmsUtil.isOPMLiteEdition || NmsUtil.isOPMStandardEdition){
				OpManagerLogger.printLog(1,"[ForecastTrendUtil] :: ERROR :::Forecast Trend not supported in lite and standard ");
				return;
			}

			DataObject toUpdate = DataAccess.get(ForecastTrendUtil.getInstance().getWidgetSQForSaveEdit(widgetAssoID));
			// Called before the time check, so if the check fails the exception is thrown before
			// DataAccess.update and nothing is written.
			WidgetUtil.setTimeRangeInDO(toUpdate, request);
			
			String time=request.getParameter("time");
			// Accepts only the six values in timeLists; "custom" is not in this list, so a custom
			// period is rejected with a WidgetException.
			boolean matches=Pattern.matches("^(Next_7_days|Next_14_days|Next_12_hours|Next_24_hours|This_Week|Today)$", time);
			if(!matches){
				OpManagerLogger.printLog(1,"[::ForecastTrendUtil::] time does not match the pattern");
				throw new WidgetException(new Exception("The param 'time' does not match the specified pattern"));
			}
			
			// A null request value is written as is, not turned into "NA"; showEdit later shows
			// such a null as "NA".
			for(String addnlParam:addnlParams)
			{
				String addnlParamValue=request.getParameter(addnlParam);
				if((!NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral)&& addnlParam.equals("probeId")){
					continue;		
				}
				if((!NmsUtil.isOPMCentral && !NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral) && addnlParam.equals("customerId")){
					continue;		
				}
				
				// Because the regex above already rejected everything but the six named periods,
				// time is never "custom" here, so fromTime and toTime are always skipped and keep
				// their stored values.
				if(time!=null && !time.equals("custom") && (addnlParam.equals("fromTime") || addnlParam.equals("toTime")))
				{
					continue;
				}

				// Updates the existing row for this key, so the rows from associateWidget must
				// already be in toUpdate.
				updateAddnlReportParamsForWidget(toUpdate, widgetAssoID, addnlParam,addnlParamValue);
			}
			DataAccess.update(toUpdate);
		} catch (DataAccessException e) {
			throw new WidgetException(e);
		}
	}

	@Override
	public void associateWidget(Object widgetAssocID, Long widgetID,	DataObject dataObject) throws WidgetException {
		try {
			if (NmsUtil.isOPMLiteEdition || NmsUtil.isOPMStandardEdition){
				OpManagerLogger.printLog(1,"[ForecastTrendUtil] :: ERROR :::Forecast Trend not supported in lite and standard ");
				return;
			}
			for(String addnlParam:addnlParams)
			{
				if((!NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral)&& addnlParam.equals("probeId")){
					continue;		
				}
				if((!NmsUtil.isOPMCentral && !NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral) && addnlParam.equals("customerId")){
					continue;		
				}
				// Rows are only added to the given DataObject; nothing is written to the database
				// in this method.
				insertAddnlReportParams(dataObject, widgetAssocID, addnlParam,"NA");
			}
		} catch (DataAccessException e) {
			throw new WidgetException(e);
		}
	}


	/**
	 * Builds one AddnlReportParams row that links a key and value to the given widget association
	 * ID and adds it to widgetDO.
	 */
	public void insertAddnlReportParams(DataObject widgetDO, Object widgetAssoID, String key, String value) throws DataAccessException {
		
		Row addnlRow = new Row("AddnlReportParams");
		addnlRow.set("ID",widgetAssoID);
		addnlRow.set("KEYCOLUMN", key);
		addnlRow.set("VALUECOLUMN", value);
		
		widgetDO.addRow(addnlRow);
	}
	
	/**
	 * Finds the row by key within addnlDO, which holds only this report's rows, and stores a null
	 * value as "Select", the placeholder setSelectedParamsFromDB and the API path treat as "not
	 * chosen".
	 */
	private void updateAddnlReportParamsForReport(DataObject addnlDO, String key, String value, Long reportID) throws DataAccessException {

		Row addnlRow = addnlDO.getRow("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), key,QueryConstants.EQUAL));
		
		if(value==null){
			value="Select";
		}
		
		addnlRow.set("VALUECOLUMN", value);
		
		addnlDO.updateRow(addnlRow);
	}

	/**
	 * Creates and saves the report's seven parameter rows, all set to "Select", and returns the
	 * same DataObject so the caller can update them and save again.
	 */
	private DataObject createAddnlReportParams(Long reportID) throws DataAccessException
	{
		DataObject addnlDO = new WritableDataObject();
		// Report rows use deviceName and include time, unlike the widget keys which use deviceID
		// and store the period elsewhere.
		String[] addnlReportParams={"customerId","probeId","deviceName","pollID","fromTime","toTime","time"};
		for(String addnlParam:addnlReportParams)
		{
			Row addnlRow = new Row("AddnlReportParams");
			addnlRow.set("ID",reportID);
			addnlRow.set("KEYCOLUMN", addnlParam);
			addnlRow.set("VALUECOLUMN", "Select");
			
			addnlDO.addRow(addnlRow);	
		}
		DataAccess.add(addnlDO);
		return addnlDO;
	}
	
	/**
	 * Reads this report's saved parameter rows into additionalData under "Selected" plus the key,
	 * and always adds the time lists, even when no rows exist.
	 */
	private void setSelectedParamsFromDB(Map additionalData,Long reportID) throws DataAccessException
	{
		Criteria idCrit = new Criteria(new Column("AddnlReportParams", "ID"), reportID, QueryConstants.EQUAL);
		Criteria keyCrit = new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), new String[]{"customerId","probeId","deviceName","pollID","time","fromTime","toTime"}, QueryConstants.IN);
		
		DataObject addnlDO = DataAccess.get("AddnlReportParams",idCrit.and(keyCrit));
		if(!addnlDO.isEmpty())
		{
			Iterator outputIter = addnlDO.getRows("AddnlReportParams");
			// Copy the stored values into the response as "Selected<key>"
			while(outputIter.hasNext())
			{
				Row addnlRow = (Row)outputIter.next();
				
				String value=(String)addnlRow.get("VALUECOLUMN");
				if(value==null){
					value="Select";
				}
				String key=(String)addnlRow.get("KEYCOLUMN");
				// pollID is stored as text and returned as a Long so callers can cast it directly;
				// for example "42" becomes SelectedpollID = 42L, while "Select" stays a String.
				if(key.equals("pollID") && !value.equals("Select")){
					additionalData.put("Selected"+(String)addnlRow.get("KEYCOLUMN"), Long.parseLong(value));
				}
				else{
					additionalData.put("Selected"+(String)addnlRow.get("KEYCOLUMN"), value);
				}
				
			}
		}
		timeListsDisplay.clear();
		timeListsDisplay.add(NmsUtil.GetString("webclient.opm.dashboard.forecasttrend.next12hours"));
		timeListsDisplay.add(NmsUtil.GetString("webclient.opm.dashboard.forecasttrend.next24hours"));
		timeListsDisplay.add(NmsUtil.GetString("webclient.devices.graph.Today"));
		timeListsDisplay.add(NmsUtil.GetString("webclient.reports.timeframe.thisweek"));
		timeListsDisplay.add(NmsUtil.GetString("webclient.opm.dashboard.forecasttrend.next7days"));
		timeListsDisplay.add(NmsUtil.GetString("webclient.opm.dashboard.forecasttrend.next14days"));
		additionalData.put("timeListValues", timeListsDisplay);
		additionalData.put("timeLists", timeLists);
	
	}
	
	/**
	 * Matches on KEYCOLUMN only, so widgetDO must already be limited to this widget's rows;
	 * widgetAssoID is not used in the lookup.
	 */
	public void updateAddnlReportParamsForWidget(DataObject widgetDO, Object widgetAssoID, String key, String value) throws DataAccessException {
				
		Row addnlRow = widgetDO.getRow("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), key,QueryConstants.EQUAL));
		addnlRow.set("VALUECOLUMN", value);
		
		widgetDO.updateRow(addnlRow);
	}

	@Override
	public ReportResponse generateReport(ReportParams params) throws DataNotFoundException 
	{
		String time = (String)params.parameterMap.get("time");
		ReportResponse reportResponse = new ReportResponse();
		String pageDef = "webclient.opm.reports.forecasttrend.name";
		reportResponse.pageDef =pageDef;
		
		List<String> headers = new ArrayList<>();
		// Headers are set before the edition check, so even an unsupported edition returns a
		// response with column headers.
		headers.add(NmsUtil.GetString("webclient.reports.devicesHealth.dateAndTime"));
		headers.add(NmsUtil.GetString("webclient.opm.reports.forecasttrend.header.datacollectedvalue"));
		headers.add(NmsUtil.GetString("webclient.opm.reports.forecasttrend.header.expectedvalue"));
		reportResponse.headers = headers;
		if (NmsUtil.isOPMLiteEdition || NmsUtil.isOPMStandardEdition){
			OpManagerLogger.printLog(1,"[ForecastTrendUtil] :: ERROR :::Forecast Trend not supported in lite and standard ");
			return reportResponse;
		}
			
		String moid = null;
		Long pollID = null;
		String fromTime =  null;
		String toTime =  null;
		String probeID = null;
		String siteID = null;
		
		boolean exportingData = false;
		
		// Only requests that flag Apiclient as "true" take this path; everything else is treated
		// as a scheduled run.
		if(params.parameterMap.get("Apiclient") != null && params.parameterMap.get("Apiclient").equals("true"))
		{
			try
			{
				reportResponse.additionalRespData=new HashMap();
				// Loads any previously saved selection first; the branch below relies on it when
				// no new device is submitted.
				setSelectedParamsFromDB(reportResponse.additionalRespData,params.reportID);
				
				// for html showing only
				if(params.parameterMap.get("listComponent") == null)
				{
					String moidFromDB=(String)reportResponse.additionalRespData.get("SelecteddeviceName");
					if(moidFromDB == null || "Select".equals(moidFromDB)) {
						OpManagerLogger.printLog(1,"[::ForecastTrendUtil::] Mandatory param listComponent is not available");
						return reportResponse;
					}
					
					// Safe to cast because setSelectedParamsFromDB turns a numeric pollID into a
					// Long; a stored "Select" would be a String here.
					Long pollIDFromDB=(Long)reportResponse.additionalRespData.get("SelectedpollID");
					String timeFromDB=(String)reportResponse.additionalRespData.get("Selectedtime");
					String customerIdFromDB=(String)reportResponse.additionalRespData.get("SelectedcustomerId");
					String probeIdFromDB=(String)reportResponse.additionalRespData.get("SelectedprobeId");
					String fromTimeFromDB=(String)reportResponse.additionalRespData.get("SelectedfromTime");
					String toTimeFromDB=(String)reportResponse.additionalRespData.get("SelectedtoTime");
					
					Map<String,Object> forecastedGraphData = ForecastTrendUtil.getInstance().forecast(params.userName, moidFromDB, pollIDFromDB, probeIdFromDB, customerIdFromDB, timeFromDB, fromTimeFromDB, toTimeFromDB);
					Map<String,String> additionalData = ForecastTrendUtil.getInstance().getAdditionalData(moidFromDB, pollIDFromDB, customerIdFromDB, params.userName, probeIdFromDB);
					reportResponse.additionalRespData.putAll(additionalData);
					
					List<List<String>> forecastedTableData = ForecastTrendUtil.getInstance().convertGraphDataToTableData(forecastedGraphData, additionalData.get("yAxis"));
					// Table rows are stored inside the graph map so the HTML view can show both
					// the chart and the table from one object.
					forecastedGraphData.put("tableData", forecastedTableData);
					
					if(forecastedGraphData != null && forecastedGraphData.get("error") !=null && forecastedGraphData.get("error").equals("insufficientdata to forecast")){
				    	forecastedGraphData.put("errorcode", 1);
						forecastedGraphData.put("error", NmsUtil.GetString("webclient.opm.forecasttrend.data.insufficient"));
					}else if(forecastedGraphData != null && forecastedGraphData.get("error") !=null && forecastedGraphData.get("error").equals("invalid time period") ){
				    	forecastedGraphData.put("errorcode", 1);
						forecastedGraphData.put("error", NmsUtil.GetString("webclient.admin.archive.timeerr"));
					}else if(forecastedGraphData != null && forecastedGraphData.get("error") !=null &&forecastedGraphData.get("error").equals("invalid input")){
				    	forecastedGraphData.put("errorcode", 1);
						forecastedGraphData.put("error", NmsUtil.GetString("webclient.reports.healthreport.nodata"));
					}		
					
					reportResponse.reportData = forecastedGraphData;
					
					// A toEmailid parameter switches this response to the mail format: the table
					// data is taken out of the graph map, a chart image is rendered, and the table
					// becomes reportData.
					String toEmail = params.request.getParameter("toEmailid");//sendMail process
					if (toEmail != null)
					{		
                        forecastedGraphData.remove("tableData");
                        Hashtable chartProps = new Hashtable();
                        chartProps.put("Width", "850");
                        chartProps.put("Height", "400");
                        // start and end carry the same current timestamp; the chart's x values
                        // come from the series data.
                        long dummyParam = System.currentTimeMillis();
                        chartProps.put("start", dummyParam + "");
                        chartProps.put("end", dummyParam + "");
                        chartProps.put("yaxisLabel", additionalData.get("yAxis"));
                        chartProps.put("isForecastTrendReport",true);
                        chartProps.put("trimMinMaxFromSeriesName","true");
                        Vector<Properties> graphDataForExporting = ForecastTrendUtil.getInstance().parseGraphDataForExporting(forecastedGraphData,additionalData.get("yAxis"));
						String imageFileName = "";
						if(graphDataForExporting!=null && !graphDataForExporting.isEmpty())
						{
							imageFileName =	ChartGenerator.generateMultiLineChart("", graphDataForExporting, null, null, chartProps);
						}
							
						// An empty name or "nodataareachart.png" counts as no chart, which sets
						// noData to "true" and clears reportData.
						if(imageFileName!=null && !imageFileName.equals("") && !imageFileName.equals("nodataareachart.png"))
						{
							imageFileName = "temp" + File.separator + imageFileName;
							reportResponse.additionalRespData.put("noData", "false");
							reportResponse.additionalRespData.put("chartImage",imageFileName);
							reportResponse.reportData=forecastedTableData;
						}
						else
						{	
							reportResponse.additionalRespData.put("noData", "true");
							reportResponse.reportData=null;
						}
					}	
							
					return reportResponse; 
				}
						
				// Request parameters arrive as String arrays, so the first element of each is
				// used.
				moid = ((String[])params.parameterMap.get("listComponent"))[0];
				if (params.parameterMap.get("pollID") == null) {
					OpManagerLogger.printLog(1,"[::ForecastTrendUtil::] Mandatory param pollID is not available");
					return reportResponse;
				}
				pollID = Long.parseLong(((String[])params.parameterMap.get("pollID"))[0]);
	
				if(time!=null && time.equals("custom")) {
					if (params.parameterMap.get("fromTime") == null) {
						OpManagerLogger.printLog(1,"[::ForecastTrendUtil::] Mandatory param fromTime for Custom is not available");
						return reportResponse;
					}
					fromTime = ((String[])params.parameterMap.get("fromTime"))[0];					
					if (params.parameterMap.get("toTime") == null) {
						OpManagerLogger.printLog(1,"[::ForecastTrendUtil::] Mandatory param toTime for Custom is not available");
						return reportResponse;
					}
					toTime = ((String[])params.parameterMap.get("toTime"))[0];
				}
									
				if(NmsUtil.isOPMCentral){
					if (params.parameterMap.get("customerId") == null) {
						OpManagerLogger.printLog(1,"[::ForecastTrendUtil::] Mandatory param customerId is not available");
						return reportResponse;
					}
					siteID = ((String[])params.parameterMap.get("customerId"))[0];			
				}
				else if(NmsUtil.isMSPCentral || NmsUtil.isRMMCentral){
					// On MSP and RMM Central the site and probe may instead come from the
					// selCustomerID and regionID request parameters used by the managed-services
					// view.
					if (params.parameterMap.get("customerId") != null) {
						siteID = ((String[])params.parameterMap.get("customerId"))[0];
					}					
					else//ManagedServices tab
					{
						siteID=params.request.getParameter("selCustomerID");
						if(siteID==null){
							OpManagerLogger.printLog(1,"[::ForecastTrendUtil::] Mandatory param customerId is not available");
							return reportResponse;	
						}			
					}
	
					if (params.parameterMap.get("probeId") != null) {
						probeID = ((String[])params.parameterMap.get("probeId"))[0];
					}
					else//ManagedServices tab
					{
						probeID = params.request.getParameter("regionID");
						if(probeID==null){
							OpManagerLogger.printLog(1,"[::ForecastTrendUtil::] Mandatory param probeId is not available");
							return reportResponse;	
						}
						
					}
					boolean authorization = ForecastTrendUtil.getInstance().isAuthorizedRequest(APIUtil.getInstance().getUserId(), Long.valueOf(siteID), probeID);
					if(!authorization){
						OpManagerLogger.printLog(1,"[::ForecastTrendUtil::] Unauthorized Access");
						return reportResponse;
					}		
				}
									
				// Unlike saveEdit, this check also accepts "custom"; a period outside the list
				// returns only headers.
				boolean matches=Pattern.matches("^(Next_7_days|Next_14_days|Next_12_hours|Next_24_hours|This_Week|Today|custom)$", time);
				if(!matches){
					OpManagerLogger.printLog(1,"[::ForecastTrendUtil::] time does not match the pattern "+time);
					return reportResponse;
				}
	
				String viewAs = (String)params.parameterMap.get("viewAs");
				// A missing viewAs or an XLS, PDF or DOCX export sends the result through the
				// chart-and-table export branch below instead of the HTML branch.
				if(viewAs == null || viewAs.equals("XLS") || viewAs.equals("PDF") || viewAs.equals("DOCX"))
				{
					exportingData = true;
				}
	
				Long siteIDLong=null;
				if(siteID!=null){
					siteIDLong=Long.valueOf(siteID);
				}
				// added for security validation
				Map validationSuccess = ForecastTrendUtil.getInstance().getPDProps(moid, pollID, siteIDLong, APIUtil.getInstance().getUserName(), probeID);
				if(validationSuccess == null){
					OpManagerLogger.printLog(1,"[::ForecastTrendUtil::] Issue or vulnerability in UI params.. So not storing the data");
					return reportResponse;
				}
				else{
					//to fill in the selected options of params if page is reloaded
					DataObject addnlDO = DataAccess.get("AddnlReportParams",new Criteria(new Column("AddnlReportParams", "ID"), params.reportID, QueryConstants.EQUAL));
					if (addnlDO == null || addnlDO.isEmpty())
					{
						// First run for this report: the seven placeholder rows are created and
						// saved so the updates below have rows to change.
						addnlDO=createAddnlReportParams(params.reportID);
					}
					updateAddnlReportParamsForReport(addnlDO,"deviceName",moid,params.reportID);
					updateAddnlReportParamsForReport(addnlDO,"customerId",siteID,params.reportID);
					updateAddnlReportParamsForReport(addnlDO,"probeId",probeID,params.reportID);
					// pollID is saved as text, e.g. 42 becomes "42"; null site, probe or time
					// values are saved as "Select".
					updateAddnlReportParamsForReport(addnlDO,"pollID",pollID+"",params.reportID);
					updateAddnlReportParamsForReport(addnlDO,"time",time,params.reportID);			
					updateAddnlReportParamsForReport(addnlDO,"fromTime",fromTime,params.reportID);
					updateAddnlReportParamsForReport(addnlDO,"toTime",toTime,params.reportID);
					
					DataAccess.update(addnlDO);
				}

			}
			catch (Exception ex) {
				OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception while generating forecast trend report", ex);
				return reportResponse;
			}
			
		}		
		else{

			String forecastTrendParams = (String)params.addnlParams.get("forecastTrendParams");
			if(forecastTrendParams == null) {
				OpManagerLogger.printLog(1,"[::ForecastTrendUtil::] During scheduleReports no forecastTrendParams are available");
				return reportResponse;
			}
			
			// Each token is a key, one separator character and the value, so the substring offsets
			// are the key length plus one, e.g. "pollID" (6) plus 1 gives substring(7).
			String [] tokens = forecastTrendParams.split("##,");
			
			for(String param : tokens)
			{
				if(param == null || "".equals(param))
				{
					continue;
				}
				
				// Tokens are tested in this order with indexOf, so the first matching key name
				// wins; keys not listed, such as fromTime, are ignored.
				if(param.indexOf("deviceName") != -1)
				{
					moid = param.substring(11);
				}
				else if(param.indexOf("pollID") != -1)
				{
					pollID = Long.parseLong(param.substring(7));
				}
				else if(param.indexOf("time") != -1)
				{
					time = param.substring(5);
				}
				else if(param.indexOf("customerId") != -1)
				{
					siteID = param.substring(11);
				}
				else if(param.indexOf("probeId") != -1)
				{
					probeID = param.substring(8);
				}
			}
			
			// Scheduled runs accept only the six named periods; "custom" is rejected because this
			// path never parses fromTime and toTime.
			boolean matches=Pattern.matches("^(Next_7_days|Next_14_days|Next_12_hours|Next_24_hours|This_Week|Today)$", time);
			if(!matches){
				OpManagerLogger.printLog(1,"[::ForecastTrendUtil::] time does not match the pattern "+time);
				return reportResponse;
			}

			if (moid == null) {
				OpManagerLogger.printLog(1,"[::ForecastTrendUtil::] Mandatory param deviceName is not available");
				return reportResponse;
			}

			if (pollID == null) {
				OpManagerLogger.printLog(1,"[::ForecastTrendUtil::] Mandatory param pollID is not available");
				return reportResponse;
			}

			if(NmsUtil.isOPMCentral ){
				if (siteID == null ) {
					OpManagerLogger.printLog(1,"[::ForecastTrendUtil::] Mandatory param siteID is not available");
					return reportResponse;
				}
			}
			if(NmsUtil.isMSPCentral){
				if(siteID == null || probeID == null)
				{
					OpManagerLogger.printLog(1,"[::ForecastTrendUtil::] Mandatory param probeID or siteID is not available");
					return reportResponse;
				}	
			}
			// Scheduled output is always exported as a chart image and table, never as HTML graph
			// data.
			exportingData=true;
		}
		
		// Reached from the API path when a new selection was submitted and from the scheduled
		// path; fromTime and toTime are non-null only for a custom API request.
		Map<String,Object> forecastedGraphData = ForecastTrendUtil.getInstance().forecast(params.userName, moid, pollID, probeID, siteID, time, fromTime, toTime);
		Map<String,String> additionalData = ForecastTrendUtil.getInstance().getAdditionalData(moid, pollID, siteID, params.userName, probeID);
		if(reportResponse.additionalRespData == null)
		{
			reportResponse.additionalRespData=new HashMap();
		}
		reportResponse.additionalRespData.putAll(additionalData);
		
		// additionalRespData already holds the device details at this point, so an empty forecast
		// still returns them with the headers.
		if(forecastedGraphData==null || forecastedGraphData.isEmpty()){
			OpManagerLogger.printLog(1,"[::ForecastTrendUtil::] empty data");
			return reportResponse;
		}
		if(exportingData)
		{	
			if(forecastedGraphData==null || forecastedGraphData.isEmpty()){
				OpManagerLogger.printLog(1,"[::ForecastTrendUtil::] empty data");
				return reportResponse;
			}	
			List<List<String>> forecastedTableData = ForecastTrendUtil.getInstance().convertGraphDataToTableData(forecastedGraphData, additionalData.get("yAxis"));//for excel
			Hashtable chartProps = new Hashtable();
			chartProps.put("Width", "850");
			chartProps.put("Height", "400");
			long dummyParam=System.currentTimeMillis();
			chartProps.put("start", dummyParam+"");
			chartProps.put("end", dummyParam+"");				
			chartProps.put("yaxisLabel", additionalData.get("yAxis"));
			chartProps.put("isForecastTrendReport",true);
			chartProps.put("trimMinMaxFromSeriesName","true");
			Vector<Properties> graphDataForExporting = ForecastTrendUtil.getInstance().parseGraphDataForExporting(forecastedGraphData,additionalData.get("yAxis"));
			String imageFileName = "";
			if(graphDataForExporting!=null && !graphDataForExporting.isEmpty()){
				imageFileName = ChartGenerator.generateMultiLineChart("", graphDataForExporting,null, null, chartProps);
			}
			if (imageFileName!=null && !imageFileName.equals("") && !imageFileName.equals("nodataareachart.png")) {
				imageFileName = "temp" + File.separator + imageFileName;
				reportResponse.additionalRespData.put("noData", "false"); //sendMail process	
				reportResponse.additionalRespData.put("chartImage",imageFileName);
				// For exports reportData becomes the table rows, and the chart is referred to by
				// its file name under the temp folder.
				reportResponse.reportData=forecastedTableData;
			}
			else
			{
				reportResponse.additionalRespData.put("noData", "true"); //sendMail process
				reportResponse.reportData=null;
			}
		}
		else{
			//only for Html so no need to store in DB during schedule 
			try {
				setSelectedParamsFromDB(reportResponse.additionalRespData, params.reportID);
			}
			catch (Exception e) {
				OpManagerLogger.printErr(1,"[::ForecastTrendUtil::] Exception while setSelectedParamsFromDB ",e);
			}
			List<List<String>> forecastedTableData = ForecastTrendUtil.getInstance().convertGraphDataToTableData(forecastedGraphData, additionalData.get("yAxis"));//for excel
			forecastedGraphData.put("tableData", forecastedTableData);//for excel and html
			
			if(forecastedGraphData != null && forecastedGraphData.get("error") !=null && forecastedGraphData.get("error").equals("insufficientdata to forecast")){
		    	forecastedGraphData.put("errorcode", 1);
				forecastedGraphData.put("error", NmsUtil.GetString("webclient.opm.forecasttrend.data.insufficient"));
			}else if(forecastedGraphData != null && forecastedGraphData.get("error") !=null && forecastedGraphData.get("error").equals("invalid time period") ){
		    	forecastedGraphData.put("errorcode", 1);
				forecastedGraphData.put("error", NmsUtil.GetString("webclient.admin.archive.timeerr"));
			}else if(forecastedGraphData != null && forecastedGraphData.get("error") !=null &&forecastedGraphData.get("error").equals("invalid input")){
		    	forecastedGraphData.put("errorcode", 1);
				// In this HTML branch the "invalid input" error is shown with the invalid-request
				// message key rather than the no-data key used in the other branches.
				forecastedGraphData.put("error", NmsUtil.GetString("webclient.tpi.jira.invalidrequest"));
			}		
			reportResponse.reportData = forecastedGraphData;
		}		
		return reportResponse;
	}

	@Override
	public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite)
			throws ReportException {
		return true;
	}
	
}
