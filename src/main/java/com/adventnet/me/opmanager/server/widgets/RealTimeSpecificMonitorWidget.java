/*
 * Drives a dashboard widget that plots live polled values for one chosen monitor, together with
 * that widget's edit form. generateWidget loads real-time attributes for the widget association
 * into the request and the response map, starts a monitor poll with that request, and then reads
 * back the collected data under the association id. showEdit takes the form that the parent class
 * builds, drops devices whose agent type is MON-AGENT, and preselects the device that owns the
 * saved monitor. saveEdit writes the monitor id and instance, plus the real-time settings, in a
 * single DataAccess update.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.RealTimeMonitors;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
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

public class RealTimeSpecificMonitorWidget extends SpecificMonitorsPolledValues{

    public RealTimeSpecificMonitorWidget(){
        super();
    }

    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        WidgetResponse response = new WidgetResponse();
        // When either edition flag is set, an empty response comes back: no data, no forward page,
        // and no poll is started.
        if (NmsUtil.isOPMStandardEdition || NmsUtil.isOPMLiteEdition) {
            return response;
        }
        response.additionalRespData = new HashMap();
        // This runs before the poll starts, so the request handed to startWidgetMonitorPoll
        // already carries whatever attributes it sets.
        WidgetUtil.setRealTimeAttributes(params.reportID, params.request, response.additionalRespData);
        RealTimeMonitors.getInstance().startWidgetMonitorPoll(params.request);
        // Marks the x axis unit as seconds for whoever renders the graph from parameterMap.
        params.parameterMap.put("time", "seconds");
        // The key is the association id as a string (for example 1205 becomes "1205"). The monitor
        // widgets pass false here, while the traffic widget passes true.
        HashMap toRet=RealTimeMonitors.getInstance().getRealTimeCollectedData(params.reportID+"",false);
        response.additionalRespData.put("xAxis",NmsUtil.GetString("webclient.devices.intftypes.time"));
        // Requires a "yAxisText" request attribute; if it is absent, toString throws
        // NullPointerException and no response is returned.
        response.additionalRespData.put("yAxis",params.request.getAttribute("yAxisText").toString());
        response.reportData = toRet;
        response.forward = "RealTimeGraph";
        return response;
    }

    public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request,
                                       HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException {
        // Set before delegating, so the flag is already on the response object that the parent's
        // showEdit receives and returns.
        widgetResponse.setResponse("isRealTime",true);
        widgetResponse = super.showEdit(widgetAssocID,request,response,widgetResponse);
        OpManagerLogger.printLog(4,"RealTimeSpecificMonitorWidget ::: WIDGET RESPONSE ::: "+widgetResponse);
        // The parent's device map is filtered in place and stored again under the same key.
        Map devices = excludeAgentMonitoringDevices((Map)widgetResponse.getResponseValue("devices"));
        widgetResponse.setResponse("devices", devices);

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try{
            // Maps this association's saved monitor to its AGENT through
            // WIDGETMONITORDETAILS.MONITORID = POLLEDDATA.ID. Only the first row is read, and its
            // agent name is turned into a MOID for "selDev". When no row exists, "selDev" is never
            // set.
            String query="select AGENT from POLLEDDATA pd inner join WIDGETMONITORDETAILS wd on pd.ID=wd.MONITORID where ASSOCIATIONID=?";
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            stmt.setLong(1,widgetAssocID.longValue());
            
            rs = stmt.executeQuery();
            if(rs.next()){
                widgetResponse.setResponse("selDev", MODBUtil.getInstance().getMoID( rs.getObject(1).toString() ) );
            }
        }
        catch(Exception e){
            // Any failure, including a SQL error or a failed MOID lookup, reaches the caller as a
            // WidgetException.
            throw new WidgetException(e);
        }finally {
            // Errors while closing are only printed, so they never replace the response or the
            // exception already on its way.
            try{
                if(stmt != null){
                    stmt.close();
                }
                if(rs != null){
                    rs.close();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        return widgetResponse;
    }

    public void saveEdit(Long widgetAssocID, HttpServletRequest request,HttpServletResponse response) throws WidgetException {
        // "monID" is required: if it is missing or not numeric, Long.valueOf throws
        // NumberFormatException before any database work. "instID" is stored as given, even when
        // null.
        Long monitorID=Long.valueOf(request.getParameter("monID"));
        String instance=request.getParameter("instID");
        try {
            DataObject monitorDO=getMonitorDO(widgetAssocID, request);
            // Updates an existing WidgetMonitorDetails row in the data object; otherwise it adds a
            // new one keyed by the association id.
            Row monitorRow= monitorDO.getRow("WidgetMonitorDetails");
            if(monitorRow!=null){
                monitorRow.set("MONITORID",monitorID);
                monitorRow.set("INSTANCE",instance);
                monitorDO.updateRow(monitorRow);
            }else{
                monitorRow = new Row("WidgetMonitorDetails");
                monitorRow.set("ASSOCIATIONID",widgetAssocID);
                monitorRow.set("MONITORID",monitorID);
                monitorRow.set("INSTANCE",instance);
                monitorDO.addRow(monitorRow);
            }
            // The real-time settings go into the same data object, so the single update below
            // saves them together with the monitor row.
            WidgetUtil.saveRealTimeEditDetails(monitorDO, widgetAssocID, request);
            DataAccess.update(monitorDO);
        } catch (DataAccessException dae) {
            throw new WidgetException(dae);
        }
    }

    /**
     * Removes every key in devices that equals the MOID of an object whose agent type is
     * MON-AGENT. The map is changed in place and also returned. Keys must be Long to match, so an
     * Integer key 42 is not removed by a Long MOID 42. If an error occurs, the stack trace is
     * printed and the map comes back with only the removals made so far.
     */
    public Map excludeAgentMonitoringDevices(Map devices) {
        ResultSet rs = null;
        PreparedStatement ps = null;
        try{
            String query = "Select MOID from ManagedObject mo inner join OpManagerObject opm on mo.NAME=opm.NAME where opm.AGENTTYPE='MON-AGENT'";
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            rs = ps.executeQuery();
            while(rs.next()){                
                Long moid=(Long)rs.getObject(1);
                if(devices.containsKey(moid)){
                    devices.remove(moid);                    
                }
            }    
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            try{
                if(ps != null){
                    ps.close();
                }
                if(rs != null){
                    rs.close();
                }                                
            }catch(Exception e){
                e.printStackTrace();
            }            
        }
        return devices;
    }
}
