/*
 * Supplies a router buffer-misses area chart as a dashboard widget and handles its edit form.
 * generateWidget calls drawChart, which builds chart properties from the widget params, resolves
 * the device and user, and asks OpManagerChartUtil for the graph. For API version "v2" the
 * per-instance data is turned into series by getZChartData; otherwise the raw data goes on the
 * request. showEdit fills the edit page with the router list from getDevices and the stored device
 * and time range, and saveEdit writes the chosen period and device back to the widget's data
 * object.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.apminteg.CustomerSiteHandler;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerChartUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CiscoBufferMisses extends DefaultWidgetDataSource {

    @Override
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        WidgetResponse response = new WidgetResponse();
        try {
            drawChart(params, response);
        } catch (Exception e) {
            // Any failure in drawChart, including a failed cast or date parse, reaches the caller
            // only as DataNotFoundException, and forward is then left unset.
            throw new DataNotFoundException(e);
        }
        // forward is set even when drawChart returned early or found no data, in which case
        // reportData stays unset.
        response.forward = "ShowImage";
        return response;
    }

    private void drawChart(WidgetParams params, WidgetResponse response) throws Exception {
        Properties prop = new Properties();
        // Height is half the width by integer division, so a width of 401 gives a height of 200.
        prop.setProperty("Height", params.width / 2 + "");
        prop.setProperty("Width", params.width + "");
        prop.setProperty("NewPeriodRanges", "true");
        prop.setProperty("chartType", "AREA");
        prop.setProperty("Type", "AREA");
        prop.setProperty("snapshot", "RouterSnapshot");
        prop.setProperty("startTime", new Long(params.time.startTime).toString());
        prop.setProperty("endTime", new Long(params.time.endTime).toString());
        prop.setProperty("SaveAbsolutes", "true");
        prop.setProperty("graphName", "BufferMisses");
        Properties tempProp = WidgetUtil.getMO(params);
        String nameOfTheMO = tempProp.getProperty("source");
        // In the SP edition, a device outside the selected customer site yields an empty response
        // rather than an error.
        if (IT360Util.isSPEdition && !CustomerSiteHandler.isObjectUnderSelectedCustomerSite(nameOfTheMO)) {
            return;
        }
        String displayName = tempProp.getProperty("displayName");
        prop.setProperty("nameOfTheMO", nameOfTheMO);
        String domainRange = params.time.timePeriod;
        String userName = null;
        // A request without a user name is charted as the super admin.
        if ((userName = params.userName) == null) {
            userName = ITOMAAAUtil.getSuperAdminUserName();
        }
        Properties reqProp = (new OpManagerChartUtil()).getSingleGraphDetails(nameOfTheMO, userName, 1, domainRange, (String)null, prop, params.request.getSession(), (String)null);
        if (reqProp != null) {
            Object buffMiss = reqProp.get("BufferMisses");
            // The entry may be the marker string "NODATA" instead of Properties, so its string
            // form is checked before any cast.
            if (buffMiss != null && !"NODATA".equals(buffMiss.toString())
                    && ((Properties)buffMiss).get("data") != null) {
                Properties dataProp = (Properties)((Properties)buffMiss).get("data");
                if ("v2".equals(params.apiVersion)) {
                    Map toRet =  getZChartData(dataProp );
                    // These localized titles overwrite the "Time"/"Percentage" titles that
                    // getZChartData puts in the map.
                    toRet.put("xyTitles", new String[]{NmsUtil.GetString("webclient.devices.intftypes.time"), NmsUtil.GetString("webclient.devices.router.buffermisses")});
                    response.reportData = toRet;
                    // The device properties from WidgetUtil.getMO are copied so that adding "type"
                    // leaves tempProp unchanged.
                    response.additionalRespData = new HashMap(tempProp);
                    response.additionalRespData.put("type", "Device");
            } else {
                params.request.setAttribute("data", dataProp);
            }
        }
    }
    }

    /**
     * Expects dataProps keyed by instance, each value a Properties whose values are Properties
     * holding "Date" and "Values"; each instance becomes one series map with "seriesname" and a
     * "data" list of [epoch millis, value] pairs.
     */
    protected Map getZChartData(Properties dataProps) throws ParseException {
        List dataList = new ArrayList();
        SimpleDateFormat sdf = ReportUtil.getInstance().getDefaultDateTimeformat();
        Set<Object> instanceSet = dataProps.keySet();
        for (Object instance : instanceSet) {
            List seriesData = new ArrayList();
            Properties data = (Properties) dataProps.get(instance);
            List temp = new ArrayList();
            // Points keep the iteration order of the Properties table; nothing here sorts them by
            // date.
            temp.addAll(data.values());
            seriesData = new ArrayList();
            HashMap newSeriesMap = new HashMap();
            int len = temp.size();
            for (int i = 0; i < len; i++) {
                Properties valueProp = (Properties) temp.get(i);
                String date = valueProp.getProperty("Date");
                String value = valueProp.getProperty("Values");
                Long[] arr = new Long[2];
                // The date is parsed with the report's default date-time format; text it cannot
                // parse throws ParseException out of this method.
                arr[0] = sdf.parse(date).getTime();
                // The value is truncated toward zero, so "12.7" becomes 12 and "-0.5" becomes 0.
                arr[1] = Double.valueOf(value).longValue();
                seriesData.add(arr);
            }
            newSeriesMap.put("seriesname", instance);
            newSeriesMap.put("data", seriesData);
            dataList.add(newSeriesMap);
        }
        Map toRet = new LinkedHashMap();
        toRet.put("chartData", dataList);
        String[] xyTitles = {"Time", "Percentage"};
        toRet.put("xyTitles", xyTitles);
        return toRet;
    }

    @Override
    public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response,
            EditWidgetResponse widgetResponse) throws WidgetException {
        try {
            DataObject widgetDO = WidgetUtil.getDeviceSpecificDO(widgetAssocID);
            widgetResponse.setResponse("devices", getDevices(request));
            WidgetUtil.setMoIDInRequest(widgetAssocID, widgetResponse);
            WidgetUtil.setTimeRangeInRequest(widgetDO, widgetResponse);
            // Only the period and device are edited here, so the time-window entries are dropped
            // from the response; saveEdit stores window "0-24" when it creates a row.
            widgetResponse.removeResponse("timeWindow");
            widgetResponse.removeResponse("timeWindowListValues");
            widgetResponse.removeResponse("timeWindowList");
        } catch (Exception e) {
            // Errors are only printed, and the edit page is still returned with whatever was set
            // before the failure.
            e.printStackTrace();
        }
        widgetResponse.setPage("editLastNHours");
        return widgetResponse;
    }

    @Override
    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {
            String timePeriod = request.getParameter("time");
            DataObject widgetDO = WidgetUtil.getDeviceSpecificDO(widgetAssocID);
            // The existing ReportDefaultTimePeriod row is updated in place; otherwise a new row
            // keyed by widgetAssocID is created with the full-day window "0-24".
            Row timeRow = widgetDO.getRow("ReportDefaultTimePeriod");
            if (timeRow != null) {
                timeRow.set("TIMEPERIOD", timePeriod);
                widgetDO.updateRow(timeRow);
            } else {
                timeRow = new Row("ReportDefaultTimePeriod");
                timeRow.set("REPORTID", widgetAssocID);
                timeRow.set("TIMEPERIOD", timePeriod);
                timeRow.set("TIMEWINDOW", "0-24");
                widgetDO.addRow(timeRow);
            }
            // A missing or non-numeric deviceID throws NumberFormatException, which the
            // DataAccessException handler below does not catch.
            WidgetUtil.setMoIDInDO(widgetDO, widgetAssocID, new Long(request.getParameter("deviceID")));
            // Time-period and device changes are persisted together by this single update.
            DataAccess.update(widgetDO);
        } catch (DataAccessException e) {
            throw new WidgetException(e);
        }

    }

    @Override
    public boolean checkUserAccess(Long widgetAssocID, String userName) {
        // Access depends only on whether the user may see the widget's managed object.
        return WidgetUtil.isMOIDAccessible(widgetAssocID, userName);
    }

    private Map getDevices(HttpServletRequest request) {
        Map toReturn = new LinkedHashMap();
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            StringBuffer query = new StringBuffer();
            // Only devices in the Router category are listed, mapped from MOID to display name and
            // kept in name order by the LinkedHashMap.
            query.append("select mo.MOID,mo.DISPLAYNAME from ManagedObject mo "
                    + "inner join OpManagerObject oo on mo.NAME=oo.NAME "
                    + "inner join CategoryDefinition cd on cd.CATEGORYNAME=oo.CATEGORY and cd.CATEGORYNAME = 'Router' ");
            // For a customer user, the extra joins restrict routers to business views mapped to
            // that login, whose name is bound as parameter 1 below.
            String userName = WidgetUtil.getUserNameIfCustomer(request);
            if (userName != null) {
                query.append(
                        " inner join GroupTable on mo.NAME=GroupTable.MEMBERNAME inner join BusinessViewDetails on GroupTable.NAME=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=? ");
            }
            query.append(" order by mo.NAME");
            OpManagerLogger.printLog(4, "getDevices(request) query: \n" + query);
            NmsUtil.relapi.getConnectionPool();
            ps = com.adventnet.management.transaction.ConnectionPool.getInstance()
                    .getRestAPIConnection().prepareStatement(query.toString());
            if (userName != null) {
                ps.setString(1, userName);
            }
            rs = NmsUtil.relapi.executeQuery(ps);
            while (rs.next()) {
                // A router reachable through several business views appears in several rows but
                // keeps a single map entry, since MOID is the key.
                toReturn.put(rs.getObject(1), rs.getString(2));
            }
        } catch (Exception e) {
            // On a query failure the map is returned with the rows read so far, possibly empty.
            e.printStackTrace();
        } finally {
            // Errors while closing the result set or statement are ignored so the collected map is
            // still returned.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {

            }
        }
        return toReturn;
    }

}
