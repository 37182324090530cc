package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.ScheduleReports.ScheduleReports;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.availability.AvailabilityReportConstants;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.dataarchiver.DataMgmtHandler;
import com.adventnet.me.opmanager.server.report.ReportDataUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.report.ReportsDataStore;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.DeviceDetailsUtil;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.NotificationHandler;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.ScheduleReportUtil;
import com.adventnet.nms.util.NmsUtil;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportsApiHandler extends DefaultAPIHandler {

	public void scheduleReportEditProps(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
		
		Map responseMap = new HashMap();
		ScheduleReports schreports = new ScheduleReports();
		String scheduleToModify=request.getParameter("name");
		// The permission for the named schedule is checked before any schedule data is read. A
		// user without it gets only the 5050 response from the else branch.
		if(ReportDataUtil.getInstance().validateScheduleReportPermission(scheduleToModify,APIUtil.getInstance().getUserId())){
			String[] hourslist= ((ScheduleReportUtil.getInstance().getHoursList()));
			responseMap.put("HoursList",hourslist); 
			String[] minuteslist= ScheduleReportUtil.getInstance().getMinutesList();
			responseMap.put("MinutesList",minuteslist); 
			String[] reportformatlist= ScheduleReportUtil.getInstance().getReportFormatList();
			responseMap.put("ReportFormatList",reportformatlist);
			String[] DaysList=ScheduleReportUtil.getInstance().getDaysList();
			responseMap.put("DaysList",DaysList);
			long userID=APIUtil.getInstance().getUserId();
			// When the APM status check fails for this user, editing an APM schedule is refused
			// with 5050 before its properties are loaded.
			if(!ReportDataUtil.getInstance().checkAPMStatusForReports(userID)){
			Set apmSchNameList=ReportsDataStore.getInstance().getApmScheduleNames();
			if(apmSchNameList!=null && apmSchNameList.contains(scheduleToModify)){
				params.resp.sendResponse(response,getResponseData(params.resp,5050));
				return;
			}
			}
			Properties modprop = schreports.getAllValuesForScheduleName(scheduleToModify);
			ScheduleReportUtil.getInstance().setFormatAndSendType(modprop, responseMap);
			
			responseMap.put("mailSubject",modprop.getProperty("mailSub"));
	        responseMap.put("mailMsg",modprop.getProperty("mailMsg"));
	        
	        responseMap.put("excludedDays",modprop.get("excludedDays"));

        	// reportType must be a numeric string, otherwise this throws. Types 7, 9 and 10 are
        	// limited to PDF, and so is type 3 when a dataType is stored.
        	long repType = new Long(modprop.getProperty("reportType")).longValue();
              if((repType == 7)||(repType == 9)||(repType == 10)||(((repType == 3) && (modprop.getProperty("dataType")) != null))){
                  responseMap.put("onlyPDF","true");
        }
		String frequency = (String)modprop.getProperty("frequency");
		// frequency must be present, otherwise this throws. Any value other than "Monthly" or
		// "Weekly" is shown as Daily. The hours and minutes are parsed as integers, so non-numeric
		// stored values throw.
		if ((frequency.equals("Monthly"))){
			responseMap.put("HoursMonthly",new Integer(modprop.getProperty("hours")));
                    responseMap.put("MinutesMonthly",new Integer(modprop.getProperty("minutes")));
                    String day=modprop.getProperty("dayString");
               		responseMap.put("Day",new Integer(day));
                	responseMap.put("frqType","Monthly");
                	String monthsstr=(String)modprop.getProperty("months");
                	// A stored months value such as "1,4,7" splits into three entries before
                	// selectmonths is called. The weekdays string below is split the same way.
                	String[] months=monthsstr.split(",");
                	Properties monthsprop=ScheduleReportUtil.getInstance().selectmonths(months);
                	responseMap.put("monthsDisplay",monthsprop);
		}else if((frequency.equals("Weekly"))){
			responseMap.put("HoursWeekly",new Integer(modprop.getProperty("hours")));
			responseMap.put("MinutesWeekly",new Integer(modprop.getProperty("minutes")));
			responseMap.put("frqType","Weekly");
			String daysstr=(String)modprop.getProperty("weekdays");
			String[] weekdays=daysstr.split(",");
			Properties props=ScheduleReportUtil.getInstance().selectDays(weekdays);
			responseMap.put("daysDisplay",props);
		}else{
			responseMap.put("HoursDaily",new Integer(modprop.getProperty("hours")));
			responseMap.put("MinutesDaily",new Integer(modprop.getProperty("minutes")));
			responseMap.put("frqType","Daily");
		}
		
            // scheduleType "1" is a device availability schedule and "2" is a top-N report
            // schedule. Any other value is treated as a per-device graph schedule with its own
            // response keys.
            if ((modprop.getProperty("scheduleType")).equals("1")){
                	responseMap.put("scheduleselected","DEVICESAVAILABILITY");
                	String deviceOpt=modprop.getProperty("deviceOption");
                	responseMap.put("selectedDeviceOption",deviceOpt);
                	responseMap.put("periodSelect", modprop.getProperty("availPeriod"));
                                     responseMap.put("periodList", AvailabilityReportConstants.PERIOD_LIST);
            		responseMap.put("periodListDisp",AvailabilityReportConstants.PERIOD_VALUES);
	            responseMap.put("timeWindows",ReportUtil.timeWindows);
	            responseMap.put("timeWindowsDisplay",ReportUtil.timeWindowsDisplay);
		// The response carries either a business rule id with the rule names, or a time window,
		// never both.
		if (modprop.getProperty("BusinessRuleID")!= null){
        			responseMap.put("BusinessRuleID", (String)modprop.getProperty("BusinessRuleID"));
        			responseMap.put("BusinessRuleNames", ReportUtil.businessRule);
		}else
			responseMap.put("timeWindow",modprop.getProperty("TimeWin"));
		
		// deviceOption is expected to be set for type 1 schedules, otherwise this throws. An
		// unmatched option adds no device lists.
		if(deviceOpt.equalsIgnoreCase("CATEGORY")){
			String category = modprop.getProperty("categoryToSet");
                	responseMap.put("SelectedCategory",category);
                	Properties dispProp = DeviceDetailsUtil.getDeviceLists(category);
                	Vector displayList = (Vector)dispProp.get("list");
                	Vector labelDisplayList = (Vector)dispProp.get("displayList");
                 	responseMap.put("displayList",displayList);
                 	responseMap.put("labelDisplayList",labelDisplayList);
                	responseMap.put("ReportTypeDisplay",ScheduleReportUtil.getInstance().getScheduleNameVsID().get(modprop.getProperty("reportType")));	

		}else if(deviceOpt.equalsIgnoreCase("BVIEW")) {
			Properties businessViews = ScheduleReportUtil.getInstance().getAllBusinessViewList();
			String bvname = modprop.getProperty("businessView");
			Enumeration en = businessViews.keys();
		        // The stored business view name is matched to a known view regardless of case and
		        // replaced with that view's exact name, so device lookup and UI selection use the
		        // stored key. With no match, the stored name is kept unchanged.
		        while(en.hasMoreElements()){
        		    String name = (String)en.nextElement();
		            businessViews.getProperty(name);
		            if(bvname.equalsIgnoreCase(name))
		                bvname = name;
		        }
                responseMap.put("selectedBView",bvname);            	
		        Vector devices = DeviceDetailsUtil.getDevicesInBusinessView(bvname);     	
                responseMap.put("displayList",devices);
                responseMap.put("labelDisplayList",devices);  
		}else if(deviceOpt.equalsIgnoreCase("LOGICALGROUP")) {
			HashMap logicalGroups = LogicalGroupUtil.getInstance().getGroupandDisplayNames();
			String logicalGroupname = modprop.getProperty("logicalGroup");
			String logicalGroupDisplayName = (String) logicalGroups.get(logicalGroupname);
			responseMap.put("selectedGroup",logicalGroupname);
			responseMap.put("selectedLogicalGroupDisplayName", logicalGroupDisplayName);  
			Vector<String> devices = LogicalGroupUtil.getInstance().getDeviceNames(logicalGroupname);
			responseMap.put("displayList",devices);
			responseMap.put("labelDisplayList",devices);  
				
		}else if(deviceOpt.equalsIgnoreCase("MANUAL")) {
			String manualDevices = modprop.getProperty("deviceNames");
			if(manualDevices!=null) {
				String[] test=manualDevices.split(",");
                Vector selectedListmod=new Vector();
				// The stored device order is reversed when the list is built, so "a,b,c" becomes
				// [c, b, a].
				for(int i=test.length - 1;i >= 0;i--) 
					selectedListmod.add(test[i]);
				responseMap.put("selectedDeviceList",selectedListmod);
			}else {
				// With no stored device names, an empty string is sent instead of a list.
				responseMap.put("selectedDeviceList","");
			}
		}
		
		responseMap.put("SCHSELECTED","Devices Availability");
		responseMap.put("CategoryList", CategoryHandler.getInstance().getLocalizedCatMap());
		
            Properties businessViews = ScheduleReportUtil.getInstance().getAllBusinessViewList();
		Properties bvProps = ScheduleReportUtil.getInstance().getBVNamesWithDisplayNames(businessViews);
		// The business view and logical group choices are offered only when at least one exists.
		if(businessViews.size() > 0) {
			responseMap.put("showBView","true");
			responseMap.put("bviewList", (String[])bvProps.get("NamesList"));
			responseMap.put("bviewDisplayList", (String[])bvProps.get("DisplayNamesList"));
		}
            List groupList = LogicalGroupUtil.getInstance().getGroupNamesList();
            if(groupList.size() > 0){
        		responseMap.put("showLogicalGroup","true");
			responseMap.put("logicalGroupList", groupList);
			responseMap.put("logicalGroupDisplayList", LogicalGroupUtil.getInstance().getGroupDisplayNameList());
		}
		
            }else if ((modprop.getProperty("scheduleType")).equals("2")){
                	responseMap.put("scheduleselected","ALLREPORTS");
                	String Range = (String)modprop.getProperty("reportRange");
            responseMap.put("SelectedRange",Range);
				responseMap.put("displayScheduleName",modprop.getProperty("ScheduleName"));
		    String timePeriod = modprop.getProperty("timePeriod");
		    String timeWindow = (String)modprop.getProperty("timeWindow");
		    responseMap.put("TimePeriodRange", timePeriod);
                                 responseMap.put("timeWindows",ReportUtil.timeWindows);
		    responseMap.put("timeWindowsDisplay",ReportUtil.timeWindowsDisplay);
		    responseMap.put("selectedReportList",schreports.getReportNames(scheduleToModify));	
		    if (modprop.getProperty("BusinessRuleID")!= null){
        			responseMap.put("BusinessRuleID", (String)modprop.getProperty("BusinessRuleID"));
        			responseMap.put("BusinessRuleNames", ReportUtil.businessRule);
		    }else
			    responseMap.put("timeWindow",timeWindow);

            ScheduleReportUtil.getInstance().updateTimePeriodList(responseMap);
		responseMap.put("RangeList",ScheduleReportUtil.getInstance().getRangeList());
            responseMap.put("RangeListDisplay",ScheduleReportUtil.getInstance().getRangeListDisplayNames());
		
            Properties businessViews = ScheduleReportUtil.getInstance().getAllBusinessViewList();
		Properties bvProps = ScheduleReportUtil.getInstance().getBVNamesWithDisplayNames(businessViews);
	        String bvname = modprop.getProperty("businessView");
		// RepBusinessViews is reset to null first and set to "BVIEW" only for a specific stored
		// view. An empty value or "all" leaves the report scoped to all views.
		responseMap.put("RepBusinessViews",null);
	        if( bvname!=null && !bvname.isEmpty() && !bvname.equalsIgnoreCase("all")){		
              responseMap.put("RepBusinessViews","BVIEW");
 	       Enumeration en = businessViews.keys();
		        while(en.hasMoreElements()){      
			    String name = (String)en.nextElement();
		            businessViews.getProperty(name);
		            if(bvname.equalsIgnoreCase(name))
	    		        bvname = name;
		        }
		        // The matched view is marked as selected only when business views exist. The full
		        // view lists are added below regardless of whether a view was stored.
		        if(businessViews.size() > 0) {
			    responseMap.put("showBView","true");
			    responseMap.put("selectedBView",bvname);
	            }
	        }
	        
		if(businessViews.size() > 0) {		
				responseMap.put("showBView","true");
		    responseMap.put("bviewList", (String[])bvProps.get("NamesList"));
		    responseMap.put("bviewDisplayList", (String[])bvProps.get("DisplayNamesList"));
		}
	        String logicalGroup = modprop.getProperty("logicalGroup");
        		HashMap groupMap = LogicalGroupUtil.getInstance().getGroupandDisplayNames();
	        // A specific logical group, meaning not empty and not "all", sets RepGroups. The
	        // selection is shown only when groups exist.
	        if(logicalGroup!=null && !logicalGroup.isEmpty() && !logicalGroup.equalsIgnoreCase("all")){
			responseMap.put("RepGroups","GROUP");
			if(groupMap.size()>0){
				responseMap.put("showLogicalGroup","true");
				responseMap.put("selectedGroup",logicalGroup);
			}
		}
		
		if(groupMap.size()>0) {
			List groupList = LogicalGroupUtil.getInstance().getGroupNamesList();
        		responseMap.put("showLogicalGroup","true");
        		responseMap.put("groupList", groupMap);
			responseMap.put("logicalGroupList",groupList );
			responseMap.put("logicalGroupDisplayList", LogicalGroupUtil.getInstance().getGroupDisplayNameList());
		}
		
// END OF Business view and Logical group code
		
            }else{                          
            		responseMap.put("schedulename",scheduleToModify);
                	responseMap.put("scheduleSelected",modprop.getProperty("scheduleType"));
                       if((modprop.getProperty("childNames"))!=null){
                       		// When child names exist, deviceNames is built as "children -
                       		// displayNames"; otherwise only the display names are sent.
                       		responseMap.put("deviceNames",(modprop.getProperty("childNames")+" - "+modprop.getProperty("displayNames")));
                       }else{
                       		responseMap.put("deviceNames",modprop.getProperty("displayNames"));
                       }
                	responseMap.put("graphNames",modprop.getProperty("graphName"));
			Vector daysvector =ScheduleReportUtil.getInstance().getdaysVector();
			responseMap.put("showList",daysvector);
			Vector monthsvector = ScheduleReportUtil.getInstance().getmonthsvector();
			responseMap.put("monthList",monthsvector);
            }
			
		params.resp.sendResponse(response,util.mapToJSON(responseMap));
		
		}else{
			 params.resp.sendResponse(response,getResponseData(params.resp,5050));
		}
	}
	
	public void scheduleReportDefaultProps(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
		
		Map responseMap = new HashMap();
		
		Properties reportTypeProps = new Properties();
		reportTypeProps.setProperty("DEVICESAVAILABILITY",NmsUtil.GetString("webclient.admin.schedulereports.devavailrep"));
		reportTypeProps.setProperty("ALLREPORTS",NmsUtil.GetString("webclient.admin.schedulereports.topnrep"));
		responseMap.put("reportTypeList", reportTypeProps);
		
		// The notification profile list is added only for users who can read notification profiles
		// and are neither customer administrators nor operators.
		if(ITOMAAAUtil.checkUserPermission("notificationProfileRead")							
				&& !ITOMAAAUtil.checkUserPermission("customerAdministrator")
				&& !ITOMAAAUtil.checkUserPermission("customerOperator")){
			responseMap.put("profileList", NotificationHandler.getInstance().getProfileListForReport(null));
		}
		
		// An interface-group user gets only the interface groups linked to that user. Everyone
		// else gets categories, business views and, when permitted, logical groups.
		Long intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
		if(intfGrpLoginID != null){
			responseMap.put("groupList", GroupUserUtil.getInstance().getGroupsAssociatedToUser(intfGrpLoginID, "interface"));
		}else{
			responseMap.put("categoryList", CategoryHandler.getInstance().getLocalizedCatMap());
			// The thread-local user properties must be set for this request, because USERNAME is
			// read from them without a null check.
			Properties userProps = (Properties)APIThreadLocal.get();
			boolean bvRestricted = ITOMAAAUtil.checkUserPermission("bvRestricted");
			String userName = userProps.getProperty("USERNAME");
			// A business-view-restricted user sees only the views tied to that user name and is
			// never offered logical groups. Other users get the full view list.
			if(bvRestricted)
				responseMap.put("bvList", ScheduleReportUtil.getInstance().getBvlist("true",userName));
			else 
				responseMap.put("bvList", ScheduleReportUtil.getInstance().getBvlist(null,null));
			
			if(ITOMAAAUtil.checkUserPermission("deviceAndInterfaceGroupsRead") && !bvRestricted) {
				responseMap.put("groupList", LogicalGroupUtil.getInstance().getAllGroupsExceptSubGroups());
			}
		}
		
		
		responseMap.put("periodList",AvailabilityReportConstants.PERIOD_LIST);
		responseMap.put("periodListDisp",AvailabilityReportConstants.PERIOD_VALUES);
		 
		responseMap.put("timeWindows",ReportUtil.timeWindows);
		responseMap.put("timeWindowsDisplay",ReportUtil.timeWindowsDisplay);
		responseMap.put("BusinessRuleNames", ReportUtil.getBusinessRuleNames());
		
		responseMap.put("RangeList",ScheduleReportUtil.getInstance().getRangeList());
		responseMap.put("RangeListDisplay",ScheduleReportUtil.getInstance().getRangeListDisplayNames());
			
		responseMap.put("HoursList",ScheduleReportUtil.getInstance().getHoursList());
		responseMap.put("MinutesList",ScheduleReportUtil.getInstance().getMinutesList());	
		responseMap.put("ReportFormatList",ScheduleReportUtil.getInstance().getReportFormatList());
		responseMap.put("DaysList",ScheduleReportUtil.getInstance().getDaysList());
		responseMap.put("daysNameList",ScheduleReportUtil.getInstance().getdaysVector());
		responseMap.put("daysDisplay",ScheduleReportUtil.getInstance().getDaysSelected());
		
		// The value for cleanup interval id 2 is passed to the client as hourlyCleanUpInterval.
		responseMap.put("hourlyCleanUpInterval",DataMgmtHandler.getInstance().getCleanupInterval(2));
		
		ScheduleReportUtil.getInstance().updateTimePeriodList(responseMap);
		
		
		params.resp.sendResponse(response,util.mapToJSON(responseMap));
	}
	
	public void showScheduleReportList(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
		
		Map responseMap = new HashMap();
		
		ScheduleReports schreports = new ScheduleReports();
		// Only the language part of the user locale is used. For example, "en_US" becomes "en",
		// and a locale without an underscore is used as it is.
		String locale = (APIUtil.getInstance().getUserLocale().split("_"))[0];
		responseMap.put("scheduleRepList",schreports.getScheduleReportList(locale));
		
		params.resp.sendResponse(response,util.mapToJSON(responseMap));
	}
	/**
     * Enables or disables the selected scheduled reports.
     */
    
    public void enableDisableScheduleReport(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
    	
    	ScheduleReports schreports = new ScheduleReports();
    	Map auditOperations=OpManagerServerUtil.auditOperations;
    	
    	String[] ScheduleNameSelected = request.getParameterValues("ScheduleNameSelected");
		boolean accessSchedule = true;
		Long userId = APIUtil.getInstance().getUserId();
		// Each selected name is checked against the calling user before any change. One failure
		// stops the loop and rejects the whole request, so nothing is enabled or disabled in part.
		// A request without "ScheduleNameSelected" gives a null array here, which throws before
		// any check.
		for(String sn : ScheduleNameSelected ){
			if(!ReportDataUtil.getInstance().validateScheduleReportPermission(sn,userId)){
				accessSchedule=false;
				break;
			}
		}
		if(accessSchedule){
    	
        	// A requestType other than "Enable" or "Disable" changes nothing and writes no audit,
        	// yet the generic action message is still sent. A missing requestType throws here.
        	if ((request.getParameter("requestType")).equals("Enable")) {
                    String[] toenable = ScheduleNameSelected;
                    if(toenable != null){
                        schreports.enable(toenable);
                    }
                    // The audit entry lists every selected name through Arrays.toString, for
                    // example "[a, b]", under the operation id for the enabled message key.
                    AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.schedule.enabled"), MessageFormat.format(NmsUtil.GetString("webclient.audit.schedule.enabled"), Arrays.toString(toenable)), 3,null);
        	}else if((request.getParameter("requestType")).equals("Disable")){
                    String[] todisable = ScheduleNameSelected;
                    if(todisable != null){
                    	long userID=APIUtil.getInstance().getUserId();
        			// When the APM status check fails for this user, disabling is refused if any
        			// selected name is an APM schedule. The 5050 response is sent before
        			// schreports.disable runs, so none of the batch is changed.
        			if(!ReportDataUtil.getInstance().checkAPMStatusForReports(userID)){
        				Set apmSchList=ReportsDataStore.getInstance().getApmScheduleNames();
        				for(String schRepName:todisable){
        			if(apmSchList!=null && apmSchList.contains(schRepName)){
        				params.resp.sendResponse(response,getResponseData(params.resp,5050));
        				return;
        			}
        			}
        			}
        			schreports.disable(todisable);
        	}
                    AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.schedule.disabled"), MessageFormat.format(NmsUtil.GetString("webclient.audit.schedule.disabled"), Arrays.toString(todisable)), 3,null);           
            }
    		
    		// This success message is sent for Enable, Disable and unmatched request types alike.
    		params.resp.sendResponse(response,params.resp.generateResponse(NmsUtil.GetString("webclient.action.message")));
		}else{
			 params.resp.sendResponse(response,getResponseData(params.resp,5050));
		}
    }
}
