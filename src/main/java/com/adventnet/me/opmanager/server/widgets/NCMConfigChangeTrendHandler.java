/*
 * Builds a widget showing the configuration-change trend of the devices in the group named "All
 * Devices Group" that the caller can see. generateWidget calls getData, which resolves the
 * caller's login from the apiKey parameter and the group's resource IDs. getData then builds a
 * time criterion through getTimeCriteria and getTimeDuration and stores the trend map from
 * RESTApiQueryUtil as reportData. showEdit and saveEdit read and write the widget's time range
 * through WidgetUtil.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.client.components.devicechooser.DeviceChooserUtil;
import com.adventnet.ncm.client.report.ReportUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NCMConfigChangeTrendHandler extends DefaultWidgetDataSource
{
    /**
     * Forward target set on every generated response; it is a protected, non-final field, so it
     * can be reassigned.
     */
    protected String widgetForward = "NCMWidget";
    @Override
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException
    {
        WidgetResponse toRet=new WidgetResponse();
        this.getData(params, toRet);

        toRet.forward = widgetForward;
        return toRet;
    }

    /**
     * Puts the config change trend of the devices visible to the user into resp.reportData.
     *
     * @param params - widget request parameters
     * @param resp - response that receives the trend map
     * @return an empty list
     * @throws DataNotFoundException
     */
    private List getData(ReportParams params, ReportResponse resp) throws DataNotFoundException {
        
        List data = new ArrayList<>();

        try {
            String apiKey = params.request.getParameter("apiKey");
            Long loginID = null;
            // loginID stays null when there is no apiKey or the key is "EmbedView", and null is
            // then passed to the per-user resource lookup.
            if ((apiKey != null) && (!"EmbedView".equalsIgnoreCase(apiKey))){
                loginID = Long.valueOf((String) APIUtil.getInstance().getUserDetailsForKey(apiKey).get("LOGIN_ID"));
            }

            ReportUtil ncmRepUtil = ReportUtil.getInstance();
            
            DeviceChooserUtil deviceChooserUtil = DeviceChooserUtil.getInstance();
            List resIdList = new ArrayList();
            // Group ID 1 is used when the named group is absent or its lookup throws; lookup
            // exceptions are ignored.
            long dg_id = Long.valueOf("1");
            try {
                DataObject dObj = DataAccess.get("NCMDeviceGroup", new Criteria(new Column("NCMDeviceGroup", "DEVICE_GROUP_NAME"), "All Devices Group", QueryConstants.EQUAL));
                if (dObj.containsTable("NCMDeviceGroup")) {
                    Row row = dObj.getFirstRow("NCMDeviceGroup");
                    if (row != null) {
                        dg_id = new Long(row.get("DEVICE_GROUP_ID").toString());
                    }
                }                
            }
            catch (Exception ex) {
            }

            long queryId = DeviceChooserUtil.getInstance().getDeviceGroupSelectQueryID(dg_id);

            resIdList = deviceChooserUtil.getAssociatedResourceIdsUsingSQForUser(queryId,loginID);
            // The resource IDs become an IN criterion; an empty list yields an empty array.
            Criteria resCriteria = new Criteria(new Column("NCMDevices", "RESOURCEID"), (Long[]) resIdList.toArray(new Long[resIdList.size()]), QueryConstants.IN);

            Criteria timeCriteria = this.getTimeCriteria(params, ncmRepUtil.getConfigFileTableProperties());

            LinkedHashMap dateMap = RESTApiQueryUtil.getInstance().getV2ConfigChangeTrendMap(resCriteria, timeCriteria);
            // The trend map is delivered through resp.reportData, while the returned list always
            // stays empty.
            resp.reportData = dateMap;

            return data;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            OpManagerLogger.printLog(1, "NCM config Widget Exception:::" + ex);
            // Any failure, including a bad period or a missing user for the key, becomes a
            // DataNotFoundException without its cause.
            throw new DataNotFoundException();
        }
    }
       
    @Override
    public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException {
        
		try {
			DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			// The stored time range is copied into the response for the editRange page; saveEdit
			// writes the edited range back into the same widget object.
			WidgetUtil.setTimeRangeInRequest(widgetDO, widgetResponse);
		} 
		catch (DataAccessException e) {
			throw new WidgetException(e);
		}
		widgetResponse.setPage("editRange");
		return widgetResponse;
	}
    
    @Override
    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {

		try {
			DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			WidgetUtil.setTimeRangeInDO(toUpdate, request);
			DataAccess.update(toUpdate);
		}
        catch (DataAccessException e) {
            throw new WidgetException(e);
        }
    }
    
    public Criteria getTimeCriteria(ReportParams params, Properties prop) throws Exception {
        
        // The widget's time period is used, or "last_7_days" when it is null or empty.
        final String DEFAULT_PREDEFINED_TIME = params.time.timePeriod != null && !"".equals(params.time.timePeriod) ? params.time.timePeriod : "last_7_days";
        String timeDuration = "";
        // timeDuration starts as "", and "".split(",") has one element, so the range is always
        // computed from the predefined period.
        if (timeDuration == null || timeDuration.split(",").length != 2) {
            HashMap map =  new HashMap();
            map.put("IS_PREDEFINED", true);
            map.put("PREDEFINED_TIME", DEFAULT_PREDEFINED_TIME);
            timeDuration = this.getTimeDuration(map);
        }
        
        String tableName = prop.getProperty("TIME_CRITERIA_TABLE_NAME");
        String columnName = prop.getProperty("TIME_CRITERIA_COLUMN_NAME");

        // A period other than the four handled in getTimeDuration returns "", and reading
        // values[1] then throws; getData turns that into DataNotFoundException.
        String values[] = timeDuration.split(",");
        long startTime = new Long(values[0]);
        long endTime = new Long(values[1]);

        // Both bounds are strict, so changes exactly at the start or end instant are excluded.
        Criteria criteria = new Criteria(new Column(tableName, columnName), new Timestamp(startTime), QueryConstants.GREATER_THAN);
        criteria = criteria.and(new Criteria(new Column(tableName, columnName), new Timestamp(endTime), QueryConstants.LESS_THAN));
        return criteria;
    }
    
    /**
     * Returns "start,end" as epoch milliseconds; an unrecognised predefined name returns an empty
     * string.
     */
    public String getTimeDuration(HashMap map) throws Exception
    {
        boolean isPredefined = (Boolean) map.get("IS_PREDEFINED");
        String result_str = "";
        Calendar calendar = Calendar.getInstance();

        if (isPredefined) {
            String pre_value = (String) map.get("PREDEFINED_TIME");
            // "today" runs from midnight of the current day up to the current time.
            if (pre_value.equals("today")) {
                long current_time = calendar.getTimeInMillis();
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                long start_time = calendar.getTimeInMillis();
                result_str = start_time + "," + current_time;
            }
            else if (pre_value.equals("yesterday")) {
                // "yesterday" steps back 24 hours and then spans that day from 00:00:00 to
                // 23:59:59.
                long before_time = calendar.getTimeInMillis() - (24L * 60 * 60 * 1000);
                Calendar temp = Calendar.getInstance();
                temp.setTime(new Date(before_time));
                temp.set(Calendar.HOUR_OF_DAY, 0);
                temp.set(Calendar.MINUTE, 0);
                temp.set(Calendar.SECOND, 0);
                long start_time = temp.getTimeInMillis();
                temp.set(Calendar.HOUR_OF_DAY, 23);
                temp.set(Calendar.MINUTE, 59);
                temp.set(Calendar.SECOND, 59);
                long end_time = temp.getTimeInMillis();
                result_str = start_time + "," + end_time;
            }
            else if (pre_value.equals("last_7_days")) {

                long current_time = calendar.getTimeInMillis();
                // Six days are subtracted, so the range is the current moment minus 518,400,000
                // ms; "last_30_days" below subtracts 29 days, which is 2,505,600,000 ms.
                long start_time = current_time - (6L * 24 * 60 * 60 * 1000);
                result_str = start_time + "," + current_time;
                
            }
            else if (pre_value.equals("last_30_days")) {
                long current_time = calendar.getTimeInMillis();
                long start_time = current_time - (29L * 24 * 60 * 60 * 1000);
                result_str = start_time + "," + current_time;
            }
        }
        else {
            // Custom dates are read by position as MM?DD?YYYY: characters 0 to 1 give the month, 3
            // to 4 the day and 6 onward the year. The separators are never checked, and month "03"
            // becomes Calendar index 2.
            String startTime = (String) map.get("START_TIME");
            String endTime = (String) map.get("END_TIME");
            
            int month = (new Integer(startTime.substring(0, 2)).intValue()) - 1;
            int date = new Integer(startTime.substring(3, 5)).intValue();
            int year = new Integer(startTime.substring(6, startTime.length())).intValue();

            calendar.set(year, month, date, 0, 0, 0);
            long start_time = calendar.getTimeInMillis();

            month = (new Integer(endTime.substring(0, 2)).intValue()) - 1;
            date = new Integer(endTime.substring(3, 5)).intValue();
            year = new Integer(endTime.substring(6, endTime.length())).intValue();
            // The same calendar is reused, so the end is 23:59:59 on the end date.
            calendar.set(year, month, date, 23, 59, 59);
            long end_time = calendar.getTimeInMillis();

            result_str = start_time + "," + end_time;
        }

        return result_str;
    }

}
