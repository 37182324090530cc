package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.msp.MSPAllocatedLicenseQueryUtil;
import com.adventnet.me.opmanager.server.api.APIKeyGenerator;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.AlarmApiUtil;
import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataSourceHandler;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;
import com.adventnet.me.opmanager.server.widgets.WidgetUtil;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.netutils.api.ipam.IPAMAPIUtil;
import com.adventnet.nfaee.util.NFAEEConstants;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.json.JSONObject;

public class DashboardApiHandler extends DefaultAPIHandler
{
    public static Map apiKeyVsUserIdMap = null;
    public static Map userIdVsUserNameMap = null;
    public WidgetParams getWidgetParams(HttpServletRequest request) throws Exception {
        int rangeType = 0, showOnly = 0;
        String time = "twfourhours", timeWindow = null;
        final WidgetParams widgetParams = new WidgetParams();
        widgetParams.apiCall = true;
        widgetParams.parameterMap = new Hashtable();
        // wID must be set as a request attribute. A missing attribute becomes "null", and new Long
        // then throws NumberFormatException.
        final String widgetAssocIDStr = String.valueOf(request.getAttribute("wID"));
        final Long widgetAssocID = new Long(widgetAssocIDStr);
        widgetParams.reportID = widgetAssocID;
        widgetParams.width = Integer.parseInt("587");
        final HttpSession session = request.getSession();
        final String customerLoginStr = (String)session.getAttribute("isCustomer");
        // Customer logins take the user name from the session. All other logins take it from the
        // API key's user.
        if (customerLoginStr != null && customerLoginStr.equals("true")){
            widgetParams.userName = (String)session.getAttribute("userName");
        }else{
            widgetParams.userName = APIUtil.getInstance().getUserName();
        }
        final DataObject widgetParamsDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
        final Row widgetAssocRow = widgetParamsDO.getRow("WidgetAssociation");
        // A missing WidgetAssociation row means the wID does not resolve, so the method fails
        // instead of returning partial params.
        if (widgetAssocRow == null) {
            throw new Exception();
        }
        Row tempRow = widgetParamsDO.getRow("ReportDefaultCategory", widgetAssocRow);
        if (tempRow != null) {
            widgetParams.category = widgetParamsDO.getRow("CategoryDefinition", tempRow).get("CATEGORYNAME").toString();
        }
        tempRow = widgetParamsDO.getRow("ReportDefaultBV", widgetAssocRow);
        if (tempRow != null) {
            widgetParams.bview = tempRow.get("BVNAME").toString();
        }
        tempRow = widgetParamsDO.getRow("ReportDefaultSSID", widgetAssocRow);
        if (tempRow != null) {
            widgetParams.ssidName = tempRow.get("SSID").toString();
        }
        tempRow = widgetParamsDO.getRow("ReportDefaultLogicalGroup", widgetAssocRow);
        if (tempRow != null) {
            widgetParams.logicalGroupId = (Long) tempRow.get("LOGICALGROUPID");
            widgetParams.groupSubCategory = LogicalGroupUtil.getInstance().getGroupType(widgetParams.logicalGroupId);
            // widgetName is set here so the interface-widget check can run before the
            // unconditional assignment further down.
            Row widgetRow = widgetParamsDO.getRow("Widget");
            widgetParams.widgetName = widgetRow.get("WIDGETNAME").toString();
            List interfacewidgetsList = Arrays.asList(WidgetUtil.interfaceWidgetsArray);
            if(interfacewidgetsList.contains(widgetParams.widgetName)){
                widgetParams.selectedGroupIds = LogicalGroupUtil.getInstance().getInterfaceLogicalGroupChildGroups(widgetParams.logicalGroupId);
                widgetParams.groupSubCategory="interface";
            }
            else{
                widgetParams.selectedGroupIds = LogicalGroupUtil.getInstance().getLogicalGroupChildGroups(widgetParams.logicalGroupId);
            }
        }
        tempRow = widgetParamsDO.getRow("ReportDefaultRange", widgetAssocRow);
        if (tempRow != null) {
            rangeType = Integer.parseInt(tempRow.get("RANGETYPE").toString());
            showOnly = Integer.parseInt(tempRow.get("RANGEVALUE").toString());
        }
        final Row widgetRow = widgetParamsDO.getRow("Widget");
        widgetParams.widgetName = widgetRow.get("WIDGETNAME").toString();
        widgetParams.loadType = widgetRow.get("LOADTYPE").toString();
        // Role 1 is the only role for which probe ids are gathered. PROBEID values are joined with
        // commas, and probeId stays null when no PROBEWIDGETS rows exist.
        if(NmsUtil.getServerRole() == 1 && widgetParams.widgetName != null && widgetParams.widgetName.equalsIgnoreCase("widget.name.currentdevicesdown")){
            String probeNames=null;
            Iterator<Row> itr=widgetParamsDO.getRows("PROBEWIDGETS",widgetParamsDO.getRow("WidgetAssociation"));
            List<String> list=new ArrayList<String>();
            while(itr.hasNext()){
                Row r=itr.next();
                list.add(r.get("PROBEID").toString());
            }
            if(!list.isEmpty()){
                probeNames=String.join(",", list);
            }
            widgetParams.probeId = probeNames;
        }
        else if(NmsUtil.getServerRole() == 1 && widgetParams.widgetName != null && widgetParams.widgetName.equalsIgnoreCase("widget.name.currentinterfacesdown")){
            String probeNames=null;
            Iterator<Row> itr=widgetParamsDO.getRows("PROBEWIDGETS",widgetParamsDO.getRow("WidgetAssociation"));
            List<String> list=new ArrayList<String>();
            while(itr.hasNext()){
                Row r=itr.next();
                list.add(r.get("PROBEID").toString());
            }
            if(!list.isEmpty()){
                probeNames=String.join(",", list);
            }
            widgetParams.probeId = probeNames;
        }
        // The range is applied only for range-based widgets. The defaults of 0 and 0 are used when
        // no ReportDefaultRange row exists.
        if ((boolean)widgetRow.get("RANGEBASED")) {
        	updateRange(widgetParams, rangeType, showOnly);
        }
        tempRow = widgetParamsDO.getRow("ReportDefaultTimePeriod", widgetAssocRow);
        if (tempRow != null) {
            time = tempRow.get("TIMEPERIOD").toString();
            timeWindow = tempRow.get("TIMEWINDOW").toString();
        }
        // "time" goes into parameterMap even for widgets that are not time-based, and defaults to
        // "twfourhours".
        widgetParams.parameterMap.put("time", time);
        if ((boolean)widgetRow.get("TIMEBASED")) {
        	updateTime(widgetParams, time, timeWindow);
        }
        widgetParams.name = (String) widgetAssocRow.get("NAME");
        widgetParams.widgetDataSource = DataSourceHandler.getInstance().getWidgetDataSource(widgetRow.get("DATASOURCEID"));
        tempRow = widgetParamsDO.getRow("ReportSettings", widgetAssocRow);
        if (tempRow != null && tempRow.get("CUSTOMERID") != null) {
            widgetParams.customerId = (Long)tempRow.get("CUSTOMERID");
        }
        widgetParams.addnlParams = ReportUtil.getReportAddnlParams(widgetParamsDO);

        // Such widgets are processed by handleNCMWidget; the caller gets no params back
        if(NFAEEUtil.getInstance().allowForInternalColl() && NFAEEConstants.dataSrcID != (Long)widgetRow.get("DATASOURCEID") && !NFAEEConstants.skippedWidgetDataSrcList.containsKey((Long)widgetRow.get("DATASOURCEID")) && !"-1".equals(request.getParameter("collOpt"))){
            handleNCMWidget(widgetParams);
            return null;
        }
        return widgetParams;
    }
    private boolean sendReqToColl(String assoID) {
        SelectQuery sq = new SelectQueryImpl(new Table("NFAWidgetInfo"));
        sq.addSelectColumn(new Column("NFAWidgetInfo", "*"));
        sq.setCriteria(new Criteria(new Column("NFAWidgetInfo", "ASSOCIATIONID"), Long.parseLong(assoID), 0));
        try {
            DataObject dObj = DataAccess.get(sq);
            if(dObj.isEmpty())
                return false;
            Row data = dObj.getRow("NFAWidgetInfo");
            // A COLLECTOR_ID other than "-1" means a remote collector is associated, so the
            // request is forwarded. Any lookup or parse failure is treated as not forwarding.
            if(!((String)data.get("COLLECTOR_ID")).equalsIgnoreCase("-1")) // i.e remote device is associated
                return true;
            if(Long.parseLong((String)data.get("DEVICE_ID")) == -1L && Long.parseLong((String)data.get("DEVICE_ID")) == 1L)
                return false;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void updateTime(WidgetParams params, String time, String timeWindow) {

        params.initializeTimeObject();

        Date dt1 = new Date();
        Date dt2 = new Date();

        params.time.timePeriod = time;

        // If time is empty, startTime and endTime are left as initializeTimeObject set them. Only
        // timePeriod is recorded.
        if (time != null && !time.equals("")) {
            final HashMap dates = getDates(time);
            dt1 = new Date(Long.parseLong((String) dates.get("StartTime")));
            dt2 = new Date(Long.parseLong((String) dates.get("EndTime")));
            params.time.startTime = dt1.getTime();
            params.time.endTime = dt2.getTime();
        }
        // "0-24" counts as the whole day, so no hour window is set. A value without "-" makes
        // indexOf return -1 and substring throw.
        if (timeWindow != null && !timeWindow.equals("") && !timeWindow.equals("0-24")) {
            params.time.timeWindow = true;
            params.time.startHour = Integer.parseInt(timeWindow.substring(0, timeWindow.indexOf("-")));
            params.time.endHour = Integer.parseInt(timeWindow.substring(timeWindow.indexOf("-") + 1));
        }
    }

    private void updateRange(WidgetParams params, int type, int showOnly) {

        params.initializeRange();
    	params.range.type = type;
    	params.range.showOnly = showOnly;
    }

    public Date setDate(Date dt, int hr, int min, int sec) {
        dt.setHours(hr);
        dt.setMinutes(min);
        dt.setSeconds(sec);
        return dt;
    }

    public HashMap getDates(String time) {
        final HashMap dateHash = new HashMap();
        final long currTime = System.currentTimeMillis();
        final Date currDay = new Date();
        final long currDayInLong = currDay.getTime();
        long startTime = 0L;
        long endTime = currTime;
        Date date = new Date();
        final SimpleDateFormat standardDateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
        // A null time falls through to the else branch and means today from local midnight. An
        // unrecognised label leaves startTime at 0 and endTime at now, so the range covers
        // everything up to now.
        if (time != null && !time.equals("Today")) {
            // "onehour" and "lastpolled" share the one-hour window handled in the final else.
            if (!time.equals("onehour") && !time.equals("lastpolled")) {
                if (time.equals("twohours")) {
                    startTime = currTime - 2 * 60 * 60 * 1000L;
                }
                else if (time.equals("fourhours")) {
                    startTime = currTime - 4 * 60 * 60 * 1000L;
                }
                else if (time.equals("sixhours")) {
                    startTime = currTime - 6 * 60 * 60 * 1000L;
                }
                else if (time.equals("twelvehours")) {
                    startTime = currTime - 12 * 60 * 60 * 1000L;
                }
                else if (time.equals("twfourhours")) {
                    startTime = currTime - 24 * 60 * 60 * 1000L;
                }
                else if (time.equals("Last_7_Days")) {
                    endTime = currDayInLong;
                    final Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(endTime);
                    // Calendar field 5 is DAY_OF_MONTH, so this steps back six days. Setting it
                    // below 1 rolls into the previous month because Calendar is lenient by
                    // default. Together with today, this gives seven calendar days that start at
                    // midnight.
                    cal.set(5, cal.get(5) - 6);
                    // Fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND. Zeroing
                    // them moves the start to local midnight, while the end stays at the current
                    // instant.
                    cal.set(11, 0);
                    cal.set(12, 0);
                    cal.set(13, 0);
                    cal.set(14, 0);
                    startTime = cal.getTimeInMillis();
                }
                else if (time.equals("Last_30_Days")) {
                    endTime = currDayInLong;
                    final Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(endTime);
                    // This steps back 29 days, which gives 30 calendar days counting today. For
                    // example, on the 30th the window starts at midnight on the 1st.
                    cal.set(5, cal.get(5) - 29);
                    cal.set(11, 0);
                    cal.set(12, 0);
                    cal.set(13, 0);
                    cal.set(14, 0);
                    startTime = cal.getTimeInMillis();
                }
                else if (time.equals("Yesterday")) {
                    final Calendar start = Calendar.getInstance();
                    // The start and end are built from two separate Calendar instances, each
                    // stepped back one day on its own. The window is yesterday from 00:00:00.000
                    // to 23:59:59.000 local time.
                    start.set(5, start.get(5) - 1);
                    start.set(11, 0);
                    start.set(12, 0);
                    start.set(13, 0);
                    start.set(14, 0);
                    final Calendar end = Calendar.getInstance();
                    end.set(5, end.get(5) - 1);
                    end.set(11, 23);
                    end.set(12, 59);
                    end.set(13, 59);
                    end.set(14, 0);
                    startTime = start.getTimeInMillis();
                    endTime = end.getTimeInMillis();
                }
                else if (time.equals("thisweek")) {
                    final Calendar start2 = Calendar.getInstance();
                    // Field 7 is DAY_OF_WEEK. Its actual minimum is Calendar.SUNDAY, so the week
                    // starts on Sunday whatever the locale's first day is. Milliseconds are not
                    // zeroed here, so the start keeps the current millisecond.
                    start2.set(7, start2.getActualMinimum(7));
                    start2.set(11, 0);
                    start2.set(12, 0);
                    start2.set(13, 0);
                    startTime = start2.getTimeInMillis();
                    endTime = currTime;
                }
                else if (time.equals("lastweek")) {
                    final Timestamp endTimeIs = AvailRepGenerator.getInstance().getCurrentDay();
                    // getDay() is 0 for Sunday, so date minus day minus 1 is the previous
                    // Saturday. For example, on Wednesday the 10th, getDay() is 3, which gives the
                    // 6th. The start is six days before that, the Sunday the 31st or the month's
                    // earlier equivalent. The time of day comes from getCurrentDay().
                    endTimeIs.setDate(endTimeIs.getDate() - endTimeIs.getDay() - 1);
                    // The start is cloned before the end gets its 23:59:59 time. This keeps the
                    // start at the time of day that getCurrentDay() returned.
                    final Timestamp startTimeIs = (Timestamp)endTimeIs.clone();
                    startTimeIs.setDate(startTimeIs.getDate() - 6);
                    startTime = startTimeIs.getTime();
                    endTimeIs.setHours(23);
                    endTimeIs.setMinutes(59);
                    endTimeIs.setSeconds(59);
                    endTime = endTimeIs.getTime();
                }
                else if (time.equals("thismonth")) {
                    final Calendar start2 = Calendar.getInstance();
                    // Fields 1 and 2 are YEAR and MONTH. This is the first of this month at
                    // 00:00:00, and the milliseconds of the current instant are kept.
                    start2.set(start2.get(1), start2.get(2), 1, 0, 0, 0);
                    startTime = start2.getTimeInMillis();
                    endTime = currTime;
                }
                else if (time.equals("Last_Month")) {
                    final Calendar cal2 = Calendar.getInstance();
                    final int month = cal2.get(2);
                    // MONTH minus 1 in January gives -1, which a lenient Calendar turns into
                    // December of the previous year. The unused variable month holds the original
                    // month index.
                    cal2.set(cal2.get(1), cal2.get(2) - 1, 1, 0, 0, 0);
                    startTime = cal2.getTimeInMillis();
                    // The end is re-read from the Calendar after it has moved to the previous
                    // month. getActualMaximum(5) is that month's last day, for example 29 for
                    // February in a leap year.
                    cal2.set(cal2.get(1), cal2.get(2), cal2.getActualMaximum(5), 23, 59, 59);
                    endTime = cal2.getTimeInMillis();
                }
            }
            else {
                startTime = currTime - 1 * 60 * 60 * 1000L;
            }
        }
        else {
            date = new Date();
            date = setDate(date, 0, 0, 0);
            startTime = date.getTime();
        }
        // Both values are stored as decimal strings of epoch milliseconds. updateTime parses them
        // back with Long.parseLong.
        dateHash.put("StartTime", startTime + "");
        dateHash.put("EndTime", endTime + "");
        return dateHash;
    }
    public void clearUserNotification(final APIRequestParams params, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        try {
            Properties userDetails = this.util.getUserDetailsForKey(request.getParameter("apiKey"));//No I18N
            RESTApiQueryUtil.getInstance().setApprovedRequestRead(Long.valueOf(userDetails.getProperty("LOGIN_ID")));
        } catch (Exception e) {
            e.printStackTrace();
            // Failures are reported with code 5000 and a localized message. The success response
            // is skipped by the return.
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.socialit.notification.read.failure")));
            return;
        }
        params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.socialit.notification.read.success")));
    }
    
    /**
     * This method rebuilds both static maps from scratch. It is synchronized so that two rebuilds
     * do not interleave their puts. Readers can still see the new, still-empty maps while the load
     * is running. If the query fails, the maps stay empty rather than null.
     */
    public static synchronized void getApiKeyVsUserDetails() {
        try {
            final SelectQuery sq = new SelectQueryImpl(new Table("AaaLogin"));//No I18N
            sq.addSelectColumn(new Column("AaaLogin", "*"));//No I18N
            sq.addSelectColumn(new Column("ApiKeyToUserMap", "*"));//No I18N
            sq.addSelectColumn(new Column("ApiKey", "*"));//No I18N
            final Join join1 = new Join("AaaLogin", "ApiKeyToUserMap", new String[]{ "USER_ID" }, new String[]{ "USERID" }, 2);//No I18N
            final Join join2 = new Join("ApiKeyToUserMap", "ApiKey", new String[]{ "APIKEYID" }, new String[]{ "APIKEYID" }, 2);//No I18N
            sq.addJoin(join1);
            sq.addJoin(join2);
            apiKeyVsUserIdMap = new HashMap();
            userIdVsUserNameMap = new HashMap();
            final DataObject obj = DataAccess.get(sq);
            if (!obj.isEmpty()) {
                final Iterator<Row> itr = obj.getRows("AaaLogin");//No I18N
                while (itr.hasNext()) {
                    final Row userRow = itr.next();
                    final long userId = (long)userRow.get("USER_ID"); // NO I18N
                    final String userName = (String)userRow.get("NAME"); // NO I18N
                    // Every AaaLogin row is assumed to have a mapping row and an ApiKey row. If
                    // one is missing, a NullPointerException aborts the rest of the load, and the
                    // exception is only logged.
                    final Row apiUserMapRow = obj.getFirstRow("ApiKeyToUserMap", userRow);//No I18N
                    final Row apiRow = obj.getFirstRow("ApiKey", apiUserMapRow);//No I18N
                    final  String apiKeyFromDB = (String)apiRow.get("APIKEY");//No I18N
                    // Keys are stored decrypted, so lookups must use the plain key exactly as the
                    // client sends it.
                    final  String  apiKey = new APIKeyGenerator().decryptAPIKey(apiKeyFromDB);
                    apiKeyVsUserIdMap.put(apiKey, userId);
                    userIdVsUserNameMap.put(userId, userName);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public void getUserNotification(final APIRequestParams params, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final Map notifMaps = new HashMap();
        try {
            final String apiKey = request.getParameter("apiKey");
            // An unknown key triggers a full reload, so a key created after the last load is
            // picked up on first use. If the key is still absent after the reload, unboxing the
            // null throws. The catch then sends an empty notification map.
            if (apiKeyVsUserIdMap == null || apiKeyVsUserIdMap.get(apiKey) == null) {
                getApiKeyVsUserDetails();
            }
            final long userId = (long)apiKeyVsUserIdMap.get(apiKey);
            final List webAlarmsNotifList = new ArrayList();
            final HashMap filters = new HashMap();
            filters.put("viewId", "WebAlarms");//No I18N
            filters.put("userID", String.valueOf(userId));//No I18N
            // The value is quoted, so the filter string carries its own SQL quotes.
            filters.put("hideNotification", "'false'");//No I18N
            filters.put("sortByType", "asc");//No I18N
            final List webAlarmsList = AlarmApiUtil.getInstance().getAlarms(filters);
            final Iterator webAlarmsItr = webAlarmsList.iterator();
            while (webAlarmsItr.hasNext()) {
                final Map alarmProp = (Map)webAlarmsItr.next();
                // The alarm fields are renamed in place to the names the notification client
                // reads. remove() returns null when a field is absent, and the renamed key is then
                // stored with null.
                alarmProp.put("Content", alarmProp.remove("message"));//No I18N
                alarmProp.put("Read", alarmProp.remove("mute"));//No I18N
                alarmProp.put("Time", alarmProp.remove("modTimeLong"));//No I18N
                webAlarmsNotifList.add(alarmProp);
            }
            notifMaps.put("webAlarmNotifications", webAlarmsNotifList);//No I18N
            Properties userDetails = this.util.getUserDetailsForKey(request.getParameter("apiKey"));//No I18N
            List ncmRequestList = new ArrayList();
            // Authorized users get pending NCM requests as approvers, and all other users get
            // their own approved requests. The IPAM list is filled only for authorized users.
            if(UserUtil.getInstance().isUserAuthorized(userId))
                ncmRequestList.addAll(RESTApiQueryUtil.getInstance().getPendingRequestForAdmin(Long.valueOf(userDetails.getProperty("LOGIN_ID"))));
            else {
               ncmRequestList.addAll(RESTApiQueryUtil.getInstance().getApprovedRequestForOperator(Long.valueOf(userDetails.getProperty("LOGIN_ID"))));
            }
            notifMaps.put("ncmRequestNotifications", ncmRequestList);//No I18N
	    		IPAMAPIUtil ipamapiutil = new IPAMAPIUtil();
            List opuRequestList = new ArrayList();
            if(UserUtil.getInstance().isUserAuthorized(userId)) {
                opuRequestList.addAll(ipamapiutil.getPendingIPRequestForAdmin());
            }
            notifMaps.put("opuRequestNotifications", opuRequestList);
            // The MSP threshold entry is added only on MSP central servers that are not RMM
            // central, and only when an alarm object exists.
            if(NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral) {
                JSONObject notifObj = MSPAllocatedLicenseQueryUtil.getInstance().getAlarmObject();
                if (notifObj !=null) {
                    notifMaps.put("mspThresholdNotification",notifObj);
                }
        	}
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // A response is always sent, possibly with partial maps, because every failure above is
        // only logged.
        params.resp.sendResponse(response, this.util.mapToJSON(notifMaps));
    }
}
