/*
 * Drives a live traffic graph for one SNMP interface and its edit form. generateWidget calls
 * startRealTimePoll, which uses setRequestAttributes to load the interface, device, speeds, poll
 * interval and time window for the association into request attributes and the response map. It
 * then starts a traffic poll with that request and reads the collected data back. showEdit lists
 * SNMP devices, scoped by an interface-group login or a user name, and marks the saved interface
 * and poll settings. saveEdit stores the chosen interface and the settings, then stops the current
 * poll. Both showEdit and saveEdit load their record through getDeviceSpecificDO.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.RealTimeMonitors;
import com.adventnet.me.opmanager.server.apminteg.CustomerSiteHandler;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RealTimeTrafficWidget extends IntfLastPolledBandwidthUtil {

    public RealTimeTrafficWidget() {
        super();
    }

    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        WidgetResponse response = new WidgetResponse();
        // When either edition flag is set, the response comes back empty and no poll starts.
        if (NmsUtil.isOPMStandardEdition || NmsUtil.isOPMLiteEdition) {
            return response;
        }
        startRealTimePoll(params, response);
        response.forward = "RealTimeTrafficGraph";
        return response;
    }

    /**
     * If setRequestAttributes throws DataNotFoundException (no matching interface row, or a failed
     * site check), the call ends there and startWidgetTrafficPoll is never reached.
     */
    protected void startRealTimePoll(WidgetParams params, WidgetResponse response) throws DataNotFoundException {
        response.additionalRespData = new HashMap();
        // Runs first, so the request passed to startWidgetTrafficPoll already carries intfID,
        // ifIndex, the speeds and the other attributes set there.
        setRequestAttributes(params.reportID, params.request, response.additionalRespData);
        RealTimeMonitors.getInstance().startWidgetTrafficPoll(params.request);
        params.parameterMap.put("time", "seconds");
        response.additionalRespData.put("xAxis", NmsUtil.GetString("webclient.devices.intftypes.time"));
        response.additionalRespData.put("yAxis", NmsUtil.GetString("webclient.devices.intftypes.bps"));
        // Passing true here, where the monitor widgets pass false, selects the traffic form of the
        // collected data for this association id.
        HashMap toRet = RealTimeMonitors.getInstance().getRealTimeCollectedData(params.reportID + "", true);
        // The bps label above is the default. When the request attribute "widgetType" is
        // "BWUtilization", it is replaced with the utilisation unit label.
        if ("BWUtilization".equals(params.request.getAttribute("widgetType"))) {
            response.additionalRespData.put("yAxis", NmsUtil.GetString("weblient.cpuutil.unit"));
        }
        response.reportData = toRet;
    }

    public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request,
            HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException {
        widgetResponse.setResponse("isRealTime", true);
        try {
            // The device list comes from one source, checked in this order: an interface-group
            // login id if one exists, otherwise the SNMP devices for userName if it is non-null,
            // otherwise all SNMP devices.
            String userName = WidgetUtil.getUserNameIfCustomer(request);
            Long intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
            if (intfGrpLoginID != null) {
                Properties customProps = new Properties();
                // Both properties are set to "true" and handed to getAuthorisedParentDevices for
                // this login.
                customProps.setProperty("snmpAlone", "true");
                customProps.setProperty("needProbeName", "true");
                widgetResponse.setResponse("devices", GroupUserUtil.getInstance().getAuthorisedParentDevices(intfGrpLoginID, customProps));
            } else if (userName != null) {
                widgetResponse.setResponse("devices", OpManagerDBUtil.getInstance().getAllSNMPDevicesAndID(userName));
            } else {
                widgetResponse.setResponse("devices", OpManagerDBUtil.getInstance().getAllSNMPDevicesAndID());
            }
            // With no user name, the saved MOIDs are always put on the response. With a user name,
            // they are set only when checkUserAccess passes, so the form opens with no saved
            // selection for a user who fails the check.
            if (userName == null || checkUserAccess(widgetAssocID, userName)) { // check user permission only for Customer.
                WidgetUtil.setMOIDsInRequest(widgetAssocID, widgetResponse);
            }
            // This data object includes RealTimeWidgetDetails, which is where
            // setPollIntervalTimeWindow finds the saved poll interval and time window.
            DataObject widgetDO = getDeviceSpecificDO(widgetAssocID);
            WidgetUtil.setPollIntervalTimeWindow(widgetDO, widgetResponse);
        } catch (DataAccessException e) {
            throw new WidgetException(e);
        }
        widgetResponse.setPage("editIfLastPolledUtil");
        return widgetResponse;
    }

    public void saveEdit(Long widgetAssocID, HttpServletRequest request,
            HttpServletResponse response) throws WidgetException {
        try {
            DataObject widgetDO = getDeviceSpecificDO(widgetAssocID);
            // "moID" is required; if it is missing or not numeric, new Long throws
            // NumberFormatException before anything is changed.
            WidgetUtil.setMoIDInDO(widgetDO, widgetAssocID, new Long(request.getParameter("moID")));
            WidgetUtil.saveRealTimeEditDetails(widgetDO, widgetAssocID, request);
            DataAccess.update(widgetDO);
            // Stopping only after the update succeeds ends the poll for the old interface. The
            // next generateWidget call starts a new one, using the saved values. If the update
            // fails, the old poll keeps running.
            RealTimeMonitors.getInstance().stopPolling(widgetAssocID + "", request);
        } catch (DataAccessException e) {
            throw new WidgetException(e);
        }
    }

    /**
     * Reads one interface row for the association into ten request attributes and five response
     * entries. RealTimeWidgetDetails is left-joined, so pollInterval and timeWindow are null when
     * no real-time row exists. Only the first row is used. Any failure, including the
     * DataNotFoundException thrown inside, leaves as a new DataNotFoundException that wraps it.
     */
    protected void setRequestAttributes(Long widgetAssocID, HttpServletRequest request, Map additionalRespData) throws DataNotFoundException {

        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            String query;
            // With leeEnabled, PolledData is matched only by the name 'IntfStats', without tying
            // PARENTOBJ to the interface. Otherwise it must also belong to the interface's managed
            // object.
            if(NmsUtil.leeEnabled){
                query = "select wmd.MOID,TYPE,rtw.POLLINTERVAL,TIMEWINDOW,AGENT,si.IFINDEX,si.IFSPEEDIN,si.IFSPEEDOUT,mo.NAME,mo.DISPLAYNAME FROM ManagedObject mo,PolledData pd,SnmpInterface si,WidgetMOIDDetails wmd LEFT JOIN RealTimeWidgetDetails rtw on wmd.ID=rtw.ASSOCIATIONID where mo.MOID=wmd.MOID AND si.NAME=mo.NAME and pd.NAME='IntfStats' and wmd.ID="+widgetAssocID;
           }else{
                query = "select wmd.MOID,TYPE,rtw.POLLINTERVAL,TIMEWINDOW,AGENT,si.IFINDEX,si.IFSPEEDIN,si.IFSPEEDOUT,mo.NAME,mo.DISPLAYNAME FROM ManagedObject mo,PolledData pd,SnmpInterface si,WidgetMOIDDetails wmd LEFT JOIN RealTimeWidgetDetails rtw on wmd.ID=rtw.ASSOCIATIONID where mo.MOID=wmd.MOID and pd.PARENTOBJ=mo.NAME AND si.NAME=mo.NAME and pd.NAME='IntfStats' and wmd.ID="+widgetAssocID;
           }
            OpManagerLogger.printLog(4,"WidgetID : " + widgetAssocID + " : Widget Query : \n" + query);
            rs = stmt.executeQuery(query);
            if (rs.next()) {
                // Column 5, AGENT, serves as the device name. In the SP edition, a device outside
                // the selected customer site ends the call as if no data existed.
                String deviceName=rs.getString(5);
                if(IT360Util.isSPEdition && !CustomerSiteHandler.isObjectUnderSelectedCustomerSite(deviceName)){
                    throw new DataNotFoundException();
                }
                
                // Column mapping: 1 is the interface MOID, 5 the device, 6 to 8 the ifIndex and
                // speeds, 9 the interface's managed-object NAME (also "source" below), and 10 its
                // display name.
                request.setAttribute("intfID", rs.getString(1));
                request.setAttribute("type", rs.getString(2));
                request.setAttribute("pollInterval", rs.getString(3));
                request.setAttribute("timeWindow", rs.getString(4));
                request.setAttribute("deviceName", rs.getString(5));
                request.setAttribute("ifIndex", rs.getString(6));
                request.setAttribute("ifInSpeed", rs.getString(7));
                request.setAttribute("ifOutSpeed", rs.getString(8));
                request.setAttribute("intfName", rs.getString(9));
                request.setAttribute("displayName", rs.getString(10));

                additionalRespData.put("source", rs.getString(9));
                additionalRespData.put("displayName", rs.getString(10));
                additionalRespData.put("type", "Interface");
                additionalRespData.put("pollInterval", rs.getString(3));
                additionalRespData.put("timeWindow", rs.getString(4));
            } else {
                throw new DataNotFoundException();
            }
        } catch (Exception e) {
            throw new DataNotFoundException(e);
        } finally {
            // Close errors are swallowed, so they never hide a DataNotFoundException or the
            // attributes already set.
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Every join is a LEFT JOIN from WidgetAssociation, so the association row is returned even
     * when no MOID, range, time-period or real-time row exists yet. WidgetMOIDDetails links
     * through its ID column, the same link setRequestAttributes uses.
     */
    protected DataObject getDeviceSpecificDO(Long widgetAssocID) throws DataAccessException{
        SelectQuery sqi = new SelectQueryImpl(new Table("WidgetAssociation"));
        sqi.addSelectColumn(new Column("WidgetAssociation", "*"));
        sqi.addSelectColumn(new Column("Widget", "*"));
        sqi.addSelectColumn(new Column("ReportDefaultRange", "*"));
        sqi.addSelectColumn(new Column("ReportDefaultTimePeriod", "*"));
        sqi.addSelectColumn(new Column("WidgetMOIDDetails", "*"));
        sqi.addSelectColumn(new Column("RealTimeWidgetDetails", "*"));
        sqi.addJoin(new Join("WidgetAssociation", "Widget", new String[]{"WIDGETID"}, new String[]{"WIDGETID"}, Join.LEFT_JOIN));
        sqi.addJoin(new Join("WidgetAssociation", "ReportDefaultRange", new String[]{"ASSOCIATIONID"}, new String[]{"REPORTID"}, Join.LEFT_JOIN));
        sqi.addJoin(new Join("WidgetAssociation", "ReportDefaultTimePeriod", new String[]{"ASSOCIATIONID"}, new String[]{"REPORTID"}, Join.LEFT_JOIN));
        sqi.addJoin(new Join("WidgetAssociation", "WidgetMOIDDetails", new String[]{"ASSOCIATIONID"}, new String[]{"ID"}, Join.LEFT_JOIN));
        sqi.addJoin(new Join("WidgetAssociation", "RealTimeWidgetDetails", new String[]{"ASSOCIATIONID"}, new String[]{"ASSOCIATIONID"}, Join.LEFT_JOIN));
        sqi.setCriteria(new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), widgetAssocID, QueryConstants.EQUAL));
        return DataAccess.get(sqi);
    }
}
