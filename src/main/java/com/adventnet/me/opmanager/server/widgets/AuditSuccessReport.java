/*
 * Computes the percentage of successful monitoring polls by left-joining MonitorScheduleLog to
 * MonitorResponseLog, optionally filtered by the stored "device" and "protocol" settings, for both
 * a report page and a dashboard widget. getData creates two parallel lists; getQuery fills them
 * with bind values and their types while choosing one of four query shapes for the current
 * database, and ReportUtil.getResult runs the result. showEdit fills the edit form with the stored
 * device and protocol, the distinct devices in the schedule log and a fixed protocol list.
 * saveEdit writes both settings back as AddnlReportParams rows and then persists the data object.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuditSuccessReport extends DefaultWidgetDataSource
{
	/**
	 * Localised header labels, looked up once per instance and copied into each report response.
	 */
	private String[] localisedColumnNames = new String[]{ NmsUtil.GetString("webclient.widget.devicename"),
															NmsUtil.GetString("webclient.reports.Checks"),
															NmsUtil.GetString("webclient.widget.failpercent")
	};

	public ReportResponse generateReport(ReportParams params) throws DataNotFoundException
	{
		ReportResponse toRet = new ReportResponse();
		toRet.pageDef = "AuditReportSuccessPercentage";
		toRet.reportData = getData(params);
		toRet.headers = new ArrayList<String>(Arrays.asList(localisedColumnNames));
		return toRet;
	}

	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException
	{
		WidgetResponse toRet = new WidgetResponse();
		toRet.reportData = getData(params);
		// The result object is also exposed to the forwarded "AuditSuccess" view as the request
		// attribute "ReportObject".
		params.request.setAttribute("ReportObject", toRet.reportData);
		toRet.forward = "AuditSuccess";
		return toRet;
	}

	/**
	 * Nothing is written into toWrite; the method only reports success.
	 */
	public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) {
		return true;
	}

	private Object getData(ReportParams params) throws DataNotFoundException
	{
		// getQuery appends each bind value together with its type in the order of the ?
		// placeholders, so index i of both lists describes the i-th placeholder. The
		// overall-percentage query leaves both lists empty.
		ArrayList stmtValues = new ArrayList();
		ArrayList<Integer> stmtTypes = new ArrayList<Integer>();
		return ReportUtil.getResult(getQuery(params,stmtValues,stmtTypes),stmtValues,stmtTypes);
	}

	private String getQuery(ReportParams params,ArrayList stmtValues,ArrayList<Integer> stmtTypes)  throws DataNotFoundException
	{
		String device = "";
		String protocol = "";
		String query = "";
		try
		{
			// Both settings are required. If either is absent, toString on null throws
			// NullPointerException, which becomes DataNotFoundException.
			device = params.addnlParams.get("device").toString();
			protocol = params.addnlParams.get("protocol").toString();
		}
		catch(NullPointerException e) {
			throw new DataNotFoundException( "Parameter device is missing");
		}
		
		// Both dialect branches build the same four query shapes and differ only in how they spell
		// the null test and the pattern match.
		String dbType = PureServerUtils.getDatabaseName();

			if((dbType.equals("MYSQL")) || dbType.equals("POSTGRESQL"))
			{
				// "All" means no filter. A specific device with protocol "All" groups by device; a
				// specific protocol with device "All" groups by protocol; both specific filters on
				// both. Everything else, such as both set to "All" or an empty device with
				// protocol "All", falls to the overall query. An empty device with protocol "SNMP"
				// reaches the third branch and binds an empty device name.
				if(device != null && !"".equals(device) && !device.equals("All") && protocol.equals("All"))
					{
						// The inner query counts joined rows per device, protocol and response; a
						// schedule with no response row gets a null response from the left join.
						// The outer ratio is 100 × successes / (successes + null responses +
						// responses starting with 'Failure'), and any other response value counts
						// in neither part. For example, 8 Success, 1 null and 1 'Failure…' give
						// 100*8/10 = 80.
						query = "select temp.devicename,100*(SUM(CASE WHEN temp.response= 'Success' THEN temp.c ELSE 0 END))/(SUM(CASE WHEN temp.response= 'Success' THEN temp.c ELSE 0 END)+SUM(CASE WHEN temp.response isnull THEN temp.c ELSE CASE WHEN temp.response ilike 'Failure%' THEN temp.c ELSE 0 END END)) AS SuccessPercent from (SELECT sch.DEVICENAME,sch.PROTOCOL,res.RESPONSE ,count(*) as c FROM MonitorScheduleLog AS sch LEFT JOIN MonitorResponseLog AS res ON sch.SCHEDULE_ID=res.SCHEDULE_ID GROUP BY DEVICENAME,sch.PROTOCOL,RESPONSE) as temp where temp.devicename=? group by temp.devicename";
						stmtValues.add(device);
						stmtTypes.add(ReportUtil.STRING);
					}
				else if(protocol != null && !"".equals(protocol) && !protocol.equals("All") && device.equals("All"))
					{
						// Same ratio, aggregated across all devices for one protocol.
						query = "select temp.protocol,100*(SUM(CASE WHEN temp.response= 'Success' THEN temp.c ELSE 0 END))/(SUM(CASE WHEN temp.response= 'Success' THEN temp.c ELSE 0 END)+SUM(CASE WHEN temp.response isnull THEN temp.c ELSE CASE WHEN temp.response ilike 'Failure%' THEN temp.c ELSE 0 END END)) AS failurePercent from (SELECT sch.DEVICENAME,sch.PROTOCOL,res.RESPONSE ,count(*) as c FROM MonitorScheduleLog AS sch LEFT JOIN MonitorResponseLog AS res ON sch.SCHEDULE_ID=res.SCHEDULE_ID GROUP BY DEVICENAME,sch.PROTOCOL,RESPONSE) as temp where temp.protocol=? group by temp.protocol";
						stmtValues.add(protocol);
						stmtTypes.add(ReportUtil.STRING);
					}
				else if(!protocol.equals("All") && !device.equals("All"))
				{
					query = "select temp.devicename,100*(SUM(CASE WHEN temp.response= 'Success' THEN temp.c ELSE 0 END))/(SUM(CASE WHEN temp.response= 'Success' THEN temp.c ELSE 0 END)+SUM(CASE WHEN temp.response isnull THEN temp.c ELSE CASE WHEN temp.response ilike 'Failure%' THEN temp.c ELSE 0 END END)) AS SuccessPercent from (SELECT sch.DEVICENAME,sch.PROTOCOL,res.RESPONSE ,count(*) as c FROM MonitorScheduleLog AS sch LEFT JOIN MonitorResponseLog AS res ON sch.SCHEDULE_ID=res.SCHEDULE_ID GROUP BY DEVICENAME,sch.PROTOCOL,RESPONSE) as temp where temp.protocol=? and temp.devicename=? group by temp.devicename";
					// Values are bound protocol first, then device, matching the placeholder order
					// temp.protocol=? and temp.devicename=?.
					stmtValues.add(protocol);
					stmtTypes.add(ReportUtil.STRING);
					stmtValues.add(device);
					stmtTypes.add(ReportUtil.STRING);
				}
				else
				{
					// Successful responses as a share of all schedule rows, with no bind values.
					// For example, 45 successes against 60 schedule rows give 100*45/60 = 75.
					query = "select 'success' as response,(100*count(response)/(select count(*)  from monitorschedulelog)) as percent from monitorresponselog where response='Success'";
				}
			}
		else if(dbType.equals("MSSQL"))
			{

				if(device != null && !"".equals(device) && !device.equals("All") && protocol.equals("All"))
					{
						// Same four shapes as above, but the null test is written "is null" and
						// the pattern match uses like.
						query = "select temp.devicename,100*(SUM(CASE WHEN temp.response= 'Success' THEN temp.c ELSE 0 END))/(SUM(CASE WHEN temp.response= 'Success' THEN temp.c ELSE 0 END)+SUM(CASE WHEN temp.response is null THEN temp.c ELSE CASE WHEN temp.response like 'Failure%' THEN temp.c ELSE 0 END END)) AS SuccessPercent from (SELECT sch.DEVICENAME,sch.PROTOCOL,res.RESPONSE ,count(*) as c FROM MonitorScheduleLog AS sch LEFT JOIN MonitorResponseLog AS res ON sch.SCHEDULE_ID=res.SCHEDULE_ID GROUP BY DEVICENAME,sch.PROTOCOL,RESPONSE) as temp where temp.devicename=? group by temp.devicename";
						stmtValues.add(device);
						stmtTypes.add(ReportUtil.STRING);
					}
				else if(protocol != null && !"".equals(protocol) && !protocol.equals("All") && device.equals("All"))
				        {
				                query = "select temp.protocol,100*(SUM(CASE WHEN temp.response= 'Success' THEN temp.c ELSE 0 END))/(SUM(CASE WHEN temp.response= 'Success' THEN temp.c ELSE 0 END)+SUM(CASE WHEN temp.response is null THEN temp.c ELSE CASE WHEN temp.response like 'Failure%' THEN temp.c ELSE 0 END END)) AS SuccessPercent from (SELECT sch.DEVICENAME,sch.PROTOCOL,res.RESPONSE ,count(*) as c FROM MonitorScheduleLog AS sch LEFT JOIN MonitorResponseLog AS res ON sch.SCHEDULE_ID=res.SCHEDULE_ID GROUP BY DEVICENAME,sch.PROTOCOL,RESPONSE) as temp where temp.protocol=? group by temp.protocol";
				                stmtValues.add(protocol);
				                stmtTypes.add(ReportUtil.STRING);
				        }
				else if(!protocol.equals("All") && !device.equals("All"))
				{
					query = "select temp.devicename,100*(SUM(CASE WHEN temp.response= 'Success' THEN temp.c ELSE 0 END))/(SUM(CASE WHEN temp.response= 'Success' THEN temp.c ELSE 0 END)+SUM(CASE WHEN temp.response is null THEN temp.c ELSE CASE WHEN temp.response like 'Failure%' THEN temp.c ELSE 0 END END)) AS SuccessPercent from (SELECT sch.DEVICENAME,sch.PROTOCOL,res.RESPONSE ,count(*) as c FROM MonitorScheduleLog AS sch LEFT JOIN MonitorResponseLog AS res ON sch.SCHEDULE_ID=res.SCHEDULE_ID GROUP BY DEVICENAME,sch.PROTOCOL,RESPONSE) as temp where temp.protocol=? and temp.devicename=? group by temp.devicename";
					stmtValues.add(protocol);
					stmtTypes.add(ReportUtil.STRING);
					stmtValues.add(device);
					stmtTypes.add(ReportUtil.STRING);
				}
				else
				{
					// The result column is named percentage here, whereas the other dialect branch
					// names it percent.
					query = "select 'success' as response,(100*count(response)/(select count(*)  from monitorschedulelog)) as percentage from monitorresponselog where response='Success'";
				}
			}
		
		return query;
	}
	
	public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException {
	    try {
	      // A DataAccessException from loading or reading the widget's data object is rethrown as
	      // WidgetException.
	      DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
	      setDeviceListInRequest(widgetDO,widgetResponse);
	      setProtocolListInRequest(widgetDO,widgetResponse);
	    }
	    catch(DataAccessException e) {
	      throw new WidgetException(e);
	    }
	    widgetResponse.setPage("editRange");
	    return widgetResponse;
	  }
	  
	  public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
	    try {
	        DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
	        setDeviceName(toUpdate,request);
	        setProtocolInDO(toUpdate,request);
	        DataAccess.update(toUpdate);
	    }
	    catch(DataAccessException e) {
	      throw new WidgetException(e);
	    }
	  }

	  
	  private void setDeviceListInRequest(DataObject widgetDo,EditWidgetResponse widgetResponse) throws DataAccessException{
		    // Defaults to "All" and is replaced by the stored value only when a matching row
		    // exists; only the first matching row is read.
		    widgetResponse.setResponse("device","All");
		    Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "device", QueryConstants.EQUAL));
		    if(typeItr.hasNext()) {
		    	Row typeValRow = (Row)typeItr.next();
		    	widgetResponse.setResponse( "device",typeValRow.get("VALUECOLUMN").toString());
		    }
		    // The device choices are queried fresh each time the edit form opens.
		    widgetResponse.setResponse("DeviceList",getDeviceData());
		  }
	  
	  private void  setProtocolListInRequest(DataObject widgetDo,EditWidgetResponse widgetResponse) throws DataAccessException{
		    // Fixed protocol choices, beginning with "All", which getQuery treats as no protocol
		    // filter.
		    List typeList = new ArrayList();
		    typeList.add("All");
		    typeList.add("WMI");
		    typeList.add("SNMP");
		    typeList.add("INTF");
		    typeList.add("SPOLL");
		    typeList.add("CLI");
		    typeList.add("URL");
		    typeList.add("VIWMI");
		    typeList.add("VI_SPOLL");
		    typeList.add("HWMON");
		    typeList.add("SCRIPT");
		    typeList.add("SNMP_BULK");
		    typeList.add("VIWebService");
		    typeList.add("IPMI");
		    widgetResponse.setResponse("protocol","All");
		    Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "protocol", QueryConstants.EQUAL));
		    if(typeItr.hasNext()) {
		    	Row typeValRow = (Row)typeItr.next();
		    	widgetResponse.setResponse( "protocol",typeValRow.get("VALUECOLUMN").toString());
		    }
		    widgetResponse.setResponse("protocolList", typeList);
		  }

	  /**
	   * Lists each device name that has at least one schedule log entry; the query takes no bind
	   * values.
	   */
	  private Object getDeviceData(){
			return ReportUtil.getResult("select distinct devicename from monitorschedulelog");
		}

		  private void setDeviceName(DataObject widgetDo,HttpServletRequest request ) throws DataAccessException {
		    // Unlike the top-limit setter in AuditReport, this value is stored as received,
		    // without any null or empty check.
		    String device = request.getParameter("device");
		    
		    	// An existing "device" row is updated in place; otherwise a new row keyed by the
		    	// widgetID request parameter is added, and Long.valueOf throws
		    	// NumberFormatException if widgetID is missing or not numeric. The change is
		    	// persisted only by the DataAccess.update call in saveEdit.
		    	Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "device", QueryConstants.EQUAL));
		    	if(typeItr.hasNext()) {
		    		Row typeRow = (Row)typeItr.next();
		    		typeRow.set("VALUECOLUMN", device);
		    		widgetDo.updateRow(typeRow);
		    	}
		    	else {
		    		Row typeRow = new Row("AddnlReportParams");
		    		typeRow.set("ID", Long.valueOf(request.getParameter("widgetID")));
		    		typeRow.set("KEYCOLUMN", "device");
		    		typeRow.set("VALUECOLUMN",device);
		    		widgetDo.addRow(typeRow);
		    	}
		  }
		  private void setProtocolInDO(DataObject widgetDo,HttpServletRequest request) throws DataAccessException {
		    // Follows the same update-or-add pattern as setDeviceName for the "protocol" key,
		    // again storing the request value as received.
		    String protocol = request.getParameter("protocol");
		    
		    	Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "protocol", QueryConstants.EQUAL));
		    	if(typeItr.hasNext()) {
		    		Row typeRow = (Row)typeItr.next();
		    		typeRow.set("VALUECOLUMN", protocol);
		    		widgetDo.updateRow(typeRow);
		    	}
		    	else {
		    		Row typeRow = new Row("AddnlReportParams");
		    		typeRow.set("ID", Long.valueOf(request.getParameter("widgetID")));
		    		typeRow.set("KEYCOLUMN", "protocol");
		    		typeRow.set("VALUECOLUMN",protocol);
		    		widgetDo.addRow(typeRow);
		    	}
	    
		  }
}
