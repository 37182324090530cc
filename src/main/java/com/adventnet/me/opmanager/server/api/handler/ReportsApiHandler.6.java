package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIResponse;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.APIAccessAuditUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.AttachmentSecurityUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

/**
 * Reports API handler: audit and server health report endpoints, scheduling and
 * range property helpers, and report definition lookup.
 */
public class ReportsApiHandler extends DefaultAPIHandler {

		public void getAuditReports(APIRequestParams params, HttpServletRequest request, HttpServletResponse resp) throws Exception {

			try {

				String reportType = request.getParameter("ReportType");
				// Other report types produce no response at all.
				if ("APIAccess".equalsIgnoreCase(reportType)) {

					UserUtil userUtil = UserUtil.getInstance();
					boolean isUserAuthorized = userUtil.isUserAuthorized();
					if (!isUserAuthorized) {
						params.resp.sendResponse(resp, getResponseData(params.resp, 5050));
						return;
					}

					String userName = null;
					Collection bvAdminPermissions = new HashSet();
					bvAdminPermissions.add("bvRestricted");
					bvAdminPermissions.add("adminAccess");
					// Only a user holding both permissions is narrowed to their own log entries.
					// The username comes from the per-thread API properties. Everyone else passes
					// null to getAPIAccessLog.
					if (ITOMAAAUtil.checkUserHasAllPermission(bvAdminPermissions)) {
						Properties properties = (Properties) APIThreadLocal.get();
						userName = properties.getProperty("USERNAME");
					}
					List logList = APIAccessAuditUtil.getInstance().getAPIAccessLog(userName);
					params.resp.sendResponse(resp, this.util.listToJSON(logList));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}


		}


		private String getBVDisplay(String name)

		{

			// The name is bound as a LIKE pattern, so any wildcard characters in it match. Only
			// the first row's display name is returned, or "" if there are no rows or an error
			// occurs.
			String sql = "select DISPLAYNAME from ManagedObject,ManagedGroupObject where ManagedObject.NAME=ManagedGroupObject.NAME AND ManagedGroupObject.NAME like ?";

			String dispName = "";

			PreparedStatement preparedStatement=null;

			ResultSet rs=null;

			try {

				// Only the result set and statement are closed. The connection from relapi is left
				// open.
				preparedStatement = NmsUtil.relapi.getConnection().prepareStatement(sql);

				preparedStatement.setString(1,name);

				rs = preparedStatement.executeQuery();	

				if (rs.next()) {

					dispName = rs.getString("DISPLAYNAME");

				}



			}

			catch (Exception ex)

			{

				ex.printStackTrace();

			}
			finally
			{
				try
				{
					if(rs!=null)
					{
						rs.close();
					}
					if(preparedStatement!=null)
					{
						preparedStatement.close();
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}

			return dispName;

		}

	public void getServerHealthReport(APIRequestParams params, HttpServletRequest request, HttpServletResponse resp) throws Exception{

		String protocol = (String)request.getParameter("protocol");

		String searchText = (String)request.getParameter("searchText");

		// A null protocol is reported as missing (5003). An empty one is reported as invalid
		// (5009).
		if(protocol == null){

			params.resp.prop.put("params", "protocol");
			params.resp.sendResponse(resp, getResponseData(params.resp, 5003));
			return;
		}

		if("".equals(protocol)){

			params.resp.prop.put("params", "protocol");
			params.resp.sendResponse(resp, getResponseData(params.resp, 5009));
			return;
		}

		APIUtil raUtil = APIUtil.getInstance();

		Properties prop = new Properties();

		prop.put("consecutiveTime", OpManagerServerUtil.systemSettingsProps.get("DIAGNOSTICS_CONSECUTIVE_TIME"));

		prop.put("reportData", raUtil.getServerHealthReport(protocol, searchText));

		params.resp.sendResponse(resp, this.util.mapToJSON(prop));
	}

	public void updateConsecutiveTime(APIRequestParams params, HttpServletRequest request, HttpServletResponse resp) throws Exception {

		String consecutiveTime = (String)request.getParameter("consecutiveTime");

		if(consecutiveTime == null){

			params.resp.prop.put("params", "consecutiveTime");
			params.resp.sendResponse(resp, getResponseData(params.resp, 5003));
			return;
		}

		// The value must be non-empty and numeric before it is stored.
		if("".equals(consecutiveTime) || !(this.util.isNumber(consecutiveTime))){
			params.resp.prop.put("params", "consecutiveTime");
			params.resp.sendResponse(resp, getResponseData(params.resp, 5009));
			return;
		}

		APIUtil util = APIUtil.getInstance();

		boolean status = util.updateConsecutiveTime(consecutiveTime);

		if(status){

			params.resp.sendResponse(resp, new JSONObject().put("message", MessageFormat.format(NmsUtil.GetString("webclient.map.details.update.success"), NmsUtil.GetString("webclient.reports.devicesHealth.consecutiveTime"))).toString());
		}

		else{

			params.resp.sendResponse(resp, new JSONObject().put("error", MessageFormat.format(NmsUtil.GetString("webclient.map.details.update.failure"), NmsUtil.GetString("webclient.reports.devicesHealth.consecutiveTime"))).toString());

		}

	}

	private String getResponseData(APIResponse resp, int respCode){

		String msg = null;

		switch (respCode){

		case 5003:

			msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), resp.prop.get("params"));
			break;

		case 5050:

			msg = NmsUtil.GetString("webclient.general.noprivilege");
			// 5050 returns an error payload built by the response. The other codes return only the
			// formatted message text.
			return resp.getErrorResponse(respCode, msg);

		case 5009:

			// Codes 5009, 7001 and 7002 read the "param" key. Callers here set "params", so the
			// placeholder is filled from whatever "param" holds.
			msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parameterinvalidvalue"), resp.prop.get("param"));
			break;

		case 7001:

			msg = MessageFormat.format(NmsUtil.GetString("webclient.api.PII.PASSWORD.UPDATESUCCESS"), resp.prop.get("param"));
			break;

		case 7002:

			msg = MessageFormat.format(NmsUtil.GetString("webclient.api.PII.PASSWORD.UPDATEFAILED"), resp.prop.get("param"));
			break;
		}

		// Unknown codes return null.
		return msg;

	}


	public void sendReportInMail(Properties mailServerProps,HttpServletRequest request,String fileLocation) throws Exception{

		String temp = "";

		String fromEmailId = request.getParameter("fromEmailid");

		String emailSubject = "";

		String message = (temp = request.getParameter("message")) != null ? temp: NmsUtil.GetString("webclient.reports.default.mailmessage");

		// A missing toEmailid throws NullPointerException here, before any mail is sent.
		StringTokenizer toEmailIds = new StringTokenizer(request.getParameter("toEmailid"), ",");

		int numberOfToIds = toEmailIds.countTokens();

		String[] toIds = new String[numberOfToIds];

		for(int i=0; i< numberOfToIds; i++){

			toIds[i] = (String)toEmailIds.nextToken();

		}

		try
		{

			// With encodeURIString=true, subject and message are URL-decoded as UTF-8. Otherwise
			// they are re-read from ISO-8859-1 bytes as UTF-8, which repairs UTF-8 text that the
			// container decoded as Latin-1.
			if((request.getParameter("encodeURIString") != null) && (request.getParameter("encodeURIString").equals("true")))
			{
				if(request.getParameter("emailSubject") == null){
					emailSubject = NmsUtil.GetString("webclient.reports.default.mailsubject");
				}else {

					emailSubject = java.net.URLDecoder.decode(request.getParameter("emailSubject"), "UTF-8");

				}
				if(request.getParameter("message") == null){
					message = NmsUtil.GetString("webclient.reports.default.mailmessage");
				}else{

					message = java.net.URLDecoder.decode(request.getParameter("message"), "UTF-8");

				}
			}else{

				if(request.getParameter("emailSubject") == null){
					emailSubject = NmsUtil.GetString("webclient.reports.default.mailsubject");
				}else{

					emailSubject = new String(request.getParameter("emailSubject").getBytes("iso-8859-1"),"utf-8");

				}
				if(request.getParameter("message") == null){
					message = NmsUtil.GetString("webclient.reports.default.mailmessage");
				}else{

					message = new String(request.getParameter("message").getBytes("iso-8859-1"),"utf-8");
				}

			}
		}catch (Exception e){ /* ignore.. will send as normal string */ }



		OpManagerUtil.getInstance().sendMail(
				message, null, null,
				null, emailSubject, toIds, fromEmailId,fileLocation);

		try
		{
			// When attachment protection is on, the password goes to the same recipients in a
			// separate mail. Failures there are only printed, since the report mail has already
			// been sent.
			if(AttachmentSecurityUtil.isEnabled)
			{
				String passwordmailSubject = NmsUtil.GetString("webclient.pii.attachemnet.send.email.subject");
				String password = AttachmentSecurityUtil.getInstance().getPassword("Attachment");
				String passwordmailmessage = MessageFormat.format(NmsUtil.GetString("webclient.pii.attachemnet.send.email.message"),new File (fileLocation).getName(),password);
				OpManagerUtil.getInstance().sendMail(
						passwordmailmessage, null, null,
						null, passwordmailSubject, toIds, null, null);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}


	private Properties getGraphProperties(Properties dataProps) {

		Properties newProp = new Properties();

		ArrayList graphProps = new ArrayList();

		Properties pidVsPDProps = new Properties();

		Enumeration en = dataProps.keys();

		while(en.hasMoreElements())

		{

			// Each entry of dataProps must itself be a Properties object. setProperty throws
			// NullPointerException if any of the six fields is absent.
			String name = (String) en.nextElement();

			Properties eachProp = (Properties) dataProps.get(name);

			Properties prop = new Properties();

			prop.setProperty("name", eachProp.getProperty("name"));

			prop.setProperty("oid", eachProp.getProperty("oid"));

			prop.setProperty("dispName", eachProp.getProperty("DISPLAYNAME"));

			prop.setProperty("policyName", eachProp.getProperty("policyName"));

			prop.setProperty("protocol", eachProp.getProperty("Protocol"));

			prop.setProperty("id", eachProp.getProperty("id"));

			graphProps.add(prop);

			// pidVsPDProps is keyed by id, so entries with duplicate ids keep only the last one.
			// graphProps keeps them all.
			pidVsPDProps.put(eachProp.getProperty("id"), prop);

		}

		// A fixed "stat" response-time entry is always appended after the data entries. It
		// overwrites any data entry whose id is "stat".
		Properties statProp = new Properties();

		statProp.setProperty("name","stat");

		statProp.setProperty("oid","2.2.1.16");

		statProp.setProperty("dispName",NmsUtil.GetString( "Response Time"));

		statProp.setProperty("policyName","stat");

		statProp.setProperty("protocol","SNMP");

		statProp.setProperty("id","stat");

		graphProps.add(statProp);

		pidVsPDProps.put("stat",statProp);

		newProp.put("graphProps", graphProps);

		newProp.put("pidVsPDProps",pidVsPDProps);

		return newProp;

	}

	private void populateScheduleProps(HttpServletRequest request, Properties schProps)

	{


		String schFreq = request.getParameter("schFreq");

		// A null schFreq makes setProperty throw NullPointerException. The null checks below never
		// see null.
		schProps.setProperty("scheduleFrequency", schFreq);

		// Unknown frequencies set no time fields.
		if(schFreq!=null && schFreq.equals("Daily"))

		{

			schProps.setProperty("hours", request.getParameter("Hours"));

			schProps.setProperty("minutes", request.getParameter("Minutes"));

		}

		else if(schFreq!=null && schFreq.equals("Weekly"))

		{

			schProps.setProperty("hours", request.getParameter("Hours"));

			schProps.setProperty("minutes", request.getParameter("Minutes"));

			String days = (String)request.getParameter("daysSelected");

			schProps.setProperty("dayOfTheWeek", days);

		}

		else if(schFreq!=null && schFreq.equals("Monthly"))

		{

			schProps.setProperty("hours", request.getParameter("Hours"));

			schProps.setProperty("minutes", request.getParameter("Minutes"));

			schProps.setProperty("dayOfTheMonth", request.getParameter("Day"));

			String months = (String)request.getParameter("monthsSelected");
			schProps.setProperty("monthOfTheYear", months);

		}


		String sendtype = request.getParameter("Sendtype") == null ? "EMAIL" : request.getParameter("Sendtype");

		schProps.setProperty("sendtype", sendtype);

		String reportFormat = request.getParameter("ReportFormatType") == null ? "PDF" : request.getParameter("ReportFormatType");

		schProps.setProperty("reportFormat", reportFormat);


		// Email IDs are used only when the send type is exactly "EMAIL". Every other type uses
		// publish IDs.
		if(sendtype.equals("EMAIL"))

		{

			schProps.setProperty("emailIDs", request.getParameter("Emailto"));

		}

		else

		{

			schProps.setProperty("publishIds", request.getParameter("Publishto") );

		}


	}


	private void setTimeAndRange(HttpServletRequest request, Properties schProps, Properties repDetails)

	{

		String domainRange = request.getParameter("domainRange");

		// An empty request value falls back to the report's TimePeriod, then to "Today" if that is
		// also absent.
		if(domainRange==null || domainRange.equals(""))

		{
			domainRange=repDetails.getProperty("TimePeriod");

		}

		domainRange = (domainRange == null) ? "Today" : domainRange;

		schProps.setProperty("TimePeriod", domainRange);



		String timeWindow = request.getParameter("timeWindow");

		// A missing or empty window defaults to "0-24".
		timeWindow = (timeWindow != null && !timeWindow.equals("")) ? timeWindow : "0-24";

		String timewindowStr = timeWindow;

		int index;

		// The requested window is looked up in the display list, and the entry at the same index
		// in ReportUtil.timeWindows replaces it. The two lists must stay index-aligned. An unknown
		// window is stored as given.
		if((index=ReportUtil.timeWindowsDisplay.indexOf(timeWindow))!=-1)

		{

			timewindowStr = (String)ReportUtil.timeWindows.get(index);

		}

		String range = "All";

		String rangeType = null,rangeValue=null;

		if(request.getParameter("RangeType")!=null)

		{

			rangeType = request.getParameter("RangeType");

		}

		else

		{

			rangeType=repDetails.getProperty("RangeType");

		}

		if(request.getParameter("RangeValue")!=null)

		{

			rangeValue = request.getParameter("RangeValue");

		}

		else

		{

			rangeValue=repDetails.getProperty("RangeValue");

		}

		// The range is built only when both type and value resolve. Each comes from the request
		// first, then the report details. Otherwise Range stays "All".
		if(rangeType!=null && rangeValue!=null)

		{

			// A non-numeric RangeType throws NumberFormatException, which nothing here catches. It
			// reaches the caller.
			int typeInt = Integer.parseInt(rangeType);

			if(typeInt == 0)

			{
				range = "All";

			}

			else

			{
				// Type 0 gives "All", 1 gives "Top" and any other number gives "Bottom". For
				// example, type 2 with value 10 yields "Bottom 10".
				range = ((typeInt==1)?"Top":"Bottom")+" "+rangeValue;

			}

		}

		schProps.setProperty("Range", range);

		schProps.setProperty("TimeWindow", timewindowStr);

	}


	private void updateCategoryAndBview(HttpServletRequest request, Properties schProps)
	{

		// Category "12" is not recorded as a category selection. Site "0" is skipped in both
		// helpers.
		if(request.getParameter("category") != null && !request.getParameter("category").equals("12")){

			schProps.setProperty("DeviceOption", "CATEGORY");

			schProps.setProperty("selectedCategory", request.getParameter("category"));

		}

		if(request.getParameter("site") != null && !request.getParameter("site").equals("0")){

			schProps.setProperty("selectedSite", request.getParameter("site"));

		}

		String bview = request.getParameter("bview");

		if (bview != null && bview.trim().length() > 0)
		{

			schProps.setProperty("isBusinessView","true");

			schProps.setProperty("BusinessView", bview);
		}
		else
		{

			schProps.setProperty("isBusinessView","false");

		}




	}


	private void updateCategoryAndLogicalGroup(HttpServletRequest request, Properties schProps)
	{

		// Unlike updateCategoryAndBview, every non-null category is recorded here, including "12".
		if(request.getParameter("category") != null){

			schProps.setProperty("DeviceOption", "CATEGORY");

			schProps.setProperty("selectedCategory", request.getParameter("category"));

		}

		if(request.getParameter("site") != null && !request.getParameter("site").equals("0")){

			schProps.setProperty("selectedSite", request.getParameter("site"));

		}

		String logicalGroup = request.getParameter("logicalGroup");

		if (logicalGroup != null && logicalGroup.trim().length() > 0)
		{

			schProps.setProperty("isLogicalGroup","true");

			schProps.setProperty("LogicalGroup", logicalGroup);
		}
		else
		{

			schProps.setProperty("isLogicalGroup","false");

		}


	}


	private Properties getReportDetails(String reportID) throws DataNotFoundException

	{

		Properties repProps = new Properties();

		// reportType is always "2" regardless of the definition.
		repProps.setProperty("reportType","2");

		Row defRow = null;

		try

		{

			SelectQuery sqi = new SelectQueryImpl(new Table("ReportDefinition"));

			sqi.addSelectColumn(new Column("ReportDefinition", "*"));

			sqi.addSelectColumn(new Column("ReportDefaultRange", "*"));

			sqi.addSelectColumn(new Column("ReportDefaultTimePeriod", "*"));

			sqi.addSelectColumn(new Column("ReportDefaultCategory", "*"));

			sqi.addSelectColumn(new Column("CategoryDefinition", "*"));

			sqi.addSelectColumn(new Column("ReportType", "*"));

			sqi.addSelectColumn(new Column("ReportDataSource", "*"));

			// Join type 1 is used throughout, so a report with no optional default rows still
			// yields its ReportDefinition row.
			sqi.addJoin(new Join("ReportDefinition", "ReportDefaultCategory", new String[]

					{"ID"}, new String[]{"REPORTID"}, 1));

			sqi.addJoin(new Join("ReportDefinition", "CategoryDefinition", new Criteria(new Column("ReportDefaultCategory", "CATEGORYID"),

					new Column("CategoryDefinition", "CATEGORYID"), 0),1));

			sqi.addJoin(new Join("ReportDefinition", "ReportDefaultBV", new String[]

					{"ID"}, new String[]{"REPORTID"}, 1));

			sqi.addJoin(new Join("ReportDefinition", "ReportDefaultRange", new String[]

					{"ID"}, new String[]{"REPORTID"}, 1));

			sqi.addJoin(new Join("ReportDefinition", "ReportDefaultTimePeriod", new String[]

					{"ID"}, new String[]{"REPORTID"}, 1));

			sqi.addJoin(new Join("ReportDefinition", "ReportType", new String[]

					{"TYPE"},new String[]{"ID"}, 1));

			sqi.addJoin(new Join("ReportDefinition", "ReportDataSource", new String[]

					{"DATASOURCE"},new String[]{"ID"}, 1));

			sqi.setCriteria(new Criteria(new Column("ReportDefinition", "ID"), reportID, 0));

			DataObject repDO = DataAccess.get(sqi);

			defRow = repDO.getRow("ReportDefinition");

			// An unknown ID throws DataNotFoundException. Any other failure is also wrapped into
			// one below.
			if(defRow == null)

				throw new DataNotFoundException();

			Row tempRow = repDO.getRow("ReportDefaultCategory", defRow);

			Row repDataSourceRow=repDO.getRow("ReportDataSource",defRow);

			if(repDataSourceRow != null){

				String repDataSource=(String)repDataSourceRow.get("CLASSNAME");

				if(repDataSource != null){
					repProps.setProperty("ReportDataSource",repDataSource);
				}
			}

			repProps.put("ReportName", defRow.get("NAME"));

			if((tempRow = repDO.getRow("ReportDefaultTimePeriod", defRow)) != null)

				repProps.setProperty("TimePeriod",this.util.getTimeListDisplayValue(tempRow.get("TIMEPERIOD").toString()));

			// The range is applied only when the report is flagged RANGEBASED and has a default
			// range row. RANGETYPE 0 maps to "All", 1 to "Only Top" and any other value to "Only
			// Bottom". RangeValue holds that localized label, not a count.
			if(((Boolean)defRow.get("RANGEBASED")).booleanValue() && (tempRow = repDO.getRow("ReportDefaultRange", defRow)) != null)

			{

				int type = Integer.parseInt(tempRow.get("RANGETYPE").toString());

				String rangeVal = (type == 0) ? NmsUtil.GetString("All") : ((type == 1) ? NmsUtil.GetString("Only Top") : NmsUtil.GetString("Only Bottom"));

				repProps.setProperty("RangeType", tempRow.get("RANGETYPE").toString());

				repProps.setProperty("RangeValue", rangeVal);



			}
			return repProps;

		}

		catch (Exception dae)

		{

			throw new DataNotFoundException(dae);

		}

	}

}
