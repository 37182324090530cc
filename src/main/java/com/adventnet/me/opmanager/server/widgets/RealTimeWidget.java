/*
 * Drives a live graph of one polled monitor on any device, with the utilisation unit on the y
 * axis, and its edit form. generateWidget loads real-time attributes, starts a monitor poll with
 * the request, and returns the data collected for the association id. showEdit builds a monitor
 * list from PolledData joined to managed objects, limited by the association's extra criteria and,
 * for a named user, a name filter. It removes MON-AGENT monitors and preselects the saved monitor
 * and poll settings. saveEdit stores the monitor id and the real-time settings, then stops the
 * running poll.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.RealTimeMonitors;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RealTimeWidget extends MonitorsPolledValues{

    public RealTimeWidget(){
        super();
    }

    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        WidgetResponse response = new WidgetResponse();
        // When either edition flag is set, an empty response is returned and nothing is polled.
        if (NmsUtil.isOPMStandardEdition || NmsUtil.isOPMLiteEdition) {
            return response;
        }
        response.additionalRespData = new HashMap();
        // Runs before the poll starts, so the request handed to startWidgetMonitorPoll already
        // carries what it sets.
        WidgetUtil.setRealTimeAttributes(params.reportID, params.request, response.additionalRespData);
        RealTimeMonitors.getInstance().startWidgetMonitorPoll(params.request);
        params.parameterMap.put("time", "seconds");
        response.additionalRespData.put("xAxis",NmsUtil.GetString("webclient.devices.intftypes.time"));
        // A fixed unit label; unlike the specific-monitor widget, no request attribute is read for
        // the y axis.
        response.additionalRespData.put("yAxis",NmsUtil.GetString("weblient.cpuutil.unit"));
        response.reportData = RealTimeMonitors.getInstance().getRealTimeCollectedData(params.reportID+"",false);
        response.forward = "RealTimeGraph";
        return response;
    }

    public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request,
                                       HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException {
        widgetResponse.setResponse("isRealTime",true);
         try {
            StringBuffer query = new StringBuffer();
            String addnCriteria = WidgetUtil.getAdditionalCriteria(widgetAssocID);
            // The additional criteria text follows "and" directly, so it has to be a complete SQL
            // condition. The result lists PolledData.ID, DISPLAYNAME and PROTOCOL, ordered by
            // display name, and feeds getDeviceComboMap.
            query.append("select PolledData.ID,DISPLAYNAME,PolledData.PROTOCOL from ManagedObject mo inner join PolledData on mo.NAME=PolledData.PARENTOBJ and ");
            query.append(addnCriteria);
            String userName = WidgetUtil.getUserNameIfCustomer(request);
            if (userName != null) {
                query.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME",userName));
            }
            query.append(" order by DISPLAYNAME");            
            // The same criteria are passed on, so the exclusion query only considers monitors
            // drawn from the same set.
            Map deviceComboMap = excludeAgentMonitoringPDs(WidgetUtil.getDeviceComboMap(query.toString()),addnCriteria);            
            widgetResponse.setResponse("devices",deviceComboMap);
            DataObject addiCritDO = getMonitorDO(widgetAssocID, request);
            // "selectedDevice" is null when the association has no WidgetMonitorDetails row yet.
            widgetResponse.setResponse("selectedDevice", getMonitorID(addiCritDO));
            WidgetUtil.setPollIntervalTimeWindow(addiCritDO, widgetResponse);
        } catch (Exception e) {
            throw new WidgetException(e);
        }
        widgetResponse.setPage("editMonPolVal");
        return widgetResponse;
    }

    public void saveEdit(Long widgetAssocID, HttpServletRequest request,HttpServletResponse response) throws WidgetException {

        // "deviceID" is required and parsed as the MONITORID value; if it is missing or not
        // numeric, NumberFormatException is thrown before any database work. INSTANCE is left
        // untouched here.
        Long monitorID=Long.valueOf(request.getParameter("deviceID"));
        try {
            DataObject monitorDO=getMonitorDO(widgetAssocID, request);
            Row monitorRow= monitorDO.getRow("WidgetMonitorDetails");
            if(monitorRow!=null){
                monitorRow.set("MONITORID",monitorID);
                monitorDO.updateRow(monitorRow);
            }else{
                monitorRow = new Row("WidgetMonitorDetails");
                monitorRow.set("ASSOCIATIONID",widgetAssocID);
                monitorRow.set("MONITORID",monitorID);
                monitorDO.addRow(monitorRow);
            }
            WidgetUtil.saveRealTimeEditDetails(monitorDO, widgetAssocID, request);
            DataAccess.update(monitorDO);
            // Stops the old poll only after a successful update; the next generateWidget call
            // starts polling again with the saved settings.
            RealTimeMonitors.getInstance().stopPolling(widgetAssocID+"", request);
        } catch (DataAccessException dae) {
            throw new WidgetException(dae);
        }
    }

    /**
     * Returns null when no WidgetMonitorDetails row exists. The value goes through toString, so
     * any numeric column type parses: a stored 77 gives 77L.
     */
    private Long getMonitorID(DataObject addiCriDO) throws DataAccessException {
        Long monitorID=null;
        Row addiCriRow=addiCriDO.getRow("WidgetMonitorDetails");
        if(addiCriRow!=null){
            monitorID=Long.valueOf(addiCriRow.get("MONITORID").toString());
        }
        return monitorID;
    }

    /**
     * Removes from the map each key that matches the ID of an SNMP or WMI monitor on a MON-AGENT
     * object. When the extra criteria are non-empty, they are ANDed into the query. The map is
     * changed in place and returned. Keys must be Long to match. On error, the stack trace is
     * printed and the map comes back only partly filtered.
     */
    public Map excludeAgentMonitoringPDs(Map deviceComboMap,String additionalCrit) {
        ResultSet rs = null;
        try{
            StringBuffer query = new StringBuffer();
            query.append("select PolledData.ID from ManagedObject mo inner join PolledData on mo.NAME=PolledData.PARENTOBJ inner join OpManagerObject opm on mo.NAME=opm.NAME where opm.AGENTTYPE='MON-AGENT' and PolledData.PROTOCOL in ('WMI','SNMP')");
            if(additionalCrit != null && !additionalCrit.equals("")){
                query.append(" and ");
                query.append(additionalCrit);
            }
            PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            rs = ps.executeQuery();            
            while(rs.next()){
                Long pollId=(Long)rs.getObject(1);
                if(deviceComboMap.containsKey(pollId)){
                    deviceComboMap.remove(pollId);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }                
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return deviceComboMap;
    }
 }
