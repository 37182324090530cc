/*
 * Builds the data behind report-builder dashboard widgets. generateWidget looks up the widget's
 * type name and sends custom interface widgets to generateWidgetForInterface and network path
 * widgets to NetworkPathWidget. Every other widget reads its monitors joined with PolledData and
 * passes them to ReportBuilder. The result goes into WidgetResponse.reportData along with a
 * forward name. showEdit and saveEdit read and write the widget's stored time range through
 * WidgetUtil.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.server.reportbuilder.ReportBuilder;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportBuilderWidget extends DefaultWidgetDataSource {
    
    /**
     * Reads the stored interface and monitor names for widgetMap's ASSOCIATIONID and writes them
     * into the same map: "interfacesList" as the raw string and "monitorsList" as a mutable list
     * split on commas, so "A,B" gives [A, B]. Only the first row is used, and with no row both
     * keys stay absent. Exceptions are printed and swallowed, leaving the map unchanged.
     */
    public void getInterfaceAndMonitorsList(Map widgetMap){
        ResultSet rs = null;
        PreparedStatement ps=null;
        try{
            String query = "select INTERFACESNAME,MONITORSNAME from InterfaceWidgetDetails where ASSOCIATIONID = ?";
            // The return value is discarded, and ConnectionPool.getInstance() is used on the next
            // line.
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIPreparedStatement(query);
            // ASSOCIATIONID must be a Long in the map; a wrong type or null fails inside the try
            // and is only printed.
            ps.setLong(1, (Long)widgetMap.get("ASSOCIATIONID"));
            rs = APIDBUtil.getInstance().getResultSet(ps);
            if(rs.next()){
                widgetMap.put("interfacesList", rs.getString(1));
                widgetMap.put("monitorsList", new ArrayList<>(Arrays.asList(rs.getString(2).split(","))));
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            // Runs on both the success and the exception path, including when rs was never
            // assigned.
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
        }
    }
    
    /**
     * Builds an interface chart widget with forward "IntfMonitor". The interface and monitor names
     * come from getInterfaceAndMonitorsList, ReportBuilder turns them into chart data, and the
     * first monitor name picks the axis titles.
     */
    public WidgetResponse generateWidgetForInterface(WidgetParams params) throws DataNotFoundException {
	Map widgetMap = new HashMap();
	widgetMap.put("ASSOCIATIONID", params.reportID);
	getInterfaceAndMonitorsList(widgetMap);
        String interfaceList = (String) widgetMap.get("interfacesList");
        ArrayList monitorsList = (ArrayList)widgetMap.get("monitorsList");
	WidgetResponse response = new WidgetResponse();
	ArrayList suffix = new ArrayList();
	// suffix starts empty and is handed to getintfData; its first element is read afterwards.
	Map chartData = new ReportBuilder().getintfData(params, interfaceList, monitorsList,suffix);
	String monitorName = (String) monitorsList.get(0);
	Map widgetData = new HashMap();
	widgetData.put("chartData", chartData);
	widgetData.put("xyTitles", getXYTilesList(monitorName));
	// String.valueOf turns the first suffix entry into text for the client.
	widgetData.put("suffix", String.valueOf(suffix.get(0)));
	// For loadType line, bar or area, the value is stored as "chartType" in additionalRespData
	// before params.loadType is overwritten with "CustomGraph". The copy must come first or the
	// chart type is lost. Other load types pass through unchanged.
	List chartTypeList = Arrays.asList("line", "bar", "area");
        if (chartTypeList.contains(params.loadType)) {
            if (response.additionalRespData == null) {
                response.additionalRespData = new HashMap();
		response.additionalRespData.put("chartType", params.loadType);
                params.loadType = "CustomGraph";
            }
            else{
                response.additionalRespData.put("chartType", params.loadType);
                params.loadType = "CustomGraph";
            }
        }
	// reportData holds chartData, xyTitles and suffix.
	response.reportData = widgetData;
	response.forward = "IntfMonitor";
	return response;
    }
    
    	/**
    	 * Returns the localized time label for the X axis, then a Y label chosen by monitor name.
    	 * Rx/Tx Traffic gives the traffic label, Rx/Tx Utilization the utilization label, and
    	 * errors or discards the packet-count label. Any other name yields a one-element list
    	 * holding only the time label.
    	 */
    	public List getXYTilesList(String monitorName){
		List<String> xyTitlesList=new ArrayList<>();
		xyTitlesList.add(NmsUtil.GetString("webclient.general.time"));
		switch(monitorName){
			case "Interface Rx Traffic":
			case "Interface Tx Traffic":
				xyTitlesList.add(NmsUtil.GetString("webclient.devices.intfgraph.traffic"));
				break;
			case "Interface Rx Utilization":
			case "Interface Tx Utilization":
				xyTitlesList.add(NmsUtil.GetString("webclient.devices.intfgraph.util"));
				break;
			case "Interface Rx Errors":
			case "Interface Tx Errors":
			case "Interface Rx Discards":
			case "Interface Tx Discards":
				xyTitlesList.add(NmsUtil.GetString("ipsla.NumberofPacktets"));
				break;
		}
		return xyTitlesList;
	}
    

    @Override
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        WidgetResponse response = new WidgetResponse();
        Long widgetAssocID = params.reportID;
        String widgetType = "";
        try {
            // If the lookup fails, the error is printed and widgetType stays "", so the generic
            // monitor path below is taken.
            widgetType = WidgetUtil.getWidgetTypeName(widgetAssocID);
        }
        catch (DataAccessException e) {
            e.printStackTrace();
        }
        if ("widget.typename.customInterface".equals(widgetType)) {
            params.loadType = "customInterface";
            return generateWidgetForInterface(params);
        }
        
        if ("widget.typename.customNetworkPath".equals(widgetType)) {
            params.loadType = "customNetworkPath";
            return new NetworkPathWidget().getWidgetResponse(params);
        }
        List devicesList = new ArrayList();
        List monitorsList = new ArrayList();
        String availMonitor=null;
        boolean hasDevicesAvailability=false;
        boolean hasPacketLoss=false;
        boolean hasResponseTime=false;
        List deviceList=new ArrayList();
        Statement stmt = null;
        ResultSet rs = null;
        ResultSet rs1 = null;
        PreparedStatement ps=null;
        try {
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            // Each row gives one monitor's policy name and its agent; the two lists stay
            // index-aligned, so monitorsList entry i belongs to devicesList entry i.
            String query = "select pd.POLICYNAME,pd.AGENT from WidgetMonitorDetails w INNER JOIN PolledData pd ON w.MONITORID=pd.ID where ASSOCIATIONID="+widgetAssocID;
            rs = stmt.executeQuery(query);
            while (rs.next()) {
                monitorsList.add(rs.getString(1));
                devicesList.add(rs.getString(2));
            }
            // Picks only the widget's availability, packet-loss and response-time monitors. One
            // matching row is enough to make availMonitor non-null, which later replaces the
            // generic report path.
            String availQuery="select pd.AGENT, INSTANCE FROM WidgetMonitorDetails w INNER JOIN PolledData pd ON w.MONITORID=pd.ID where INSTANCE IN ('DevicesAvailability','Packet_Loss','ResponseTime') and ASSOCIATIONID = ?";
            ps=ConnectionPool.getInstance().getPreparedStatement(availQuery);
            ps.setLong(1, widgetAssocID);
            rs1 = APIDBUtil.getInstance().getResultSet(ps);
            while(rs1.next()){
                deviceList.add(rs1.getString(1));
                // Each row's instance is noted, so DevicesAvailability, Packet_Loss and
                // ResponseTime rows are all reported. deviceList keeps the agents from all rows.
                availMonitor=rs1.getString(2);
                if("DevicesAvailability".equals(availMonitor)){
                    hasDevicesAvailability=true;
                }
                if("Packet_Loss".equals(availMonitor)){
                    hasPacketLoss=true;
                }
                if("ResponseTime".equals(availMonitor)){
                    hasResponseTime=true;
                }
            }
        }
        catch (Exception e) {
            throw new DataNotFoundException(e);
        }
        finally {
            // stmt is closed before rs, and failures while closing are only printed.
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (rs != null) {
                    rs.close();
                }
                OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs1, ps);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        Map toRet = new LinkedHashMap();
        Map reportData = new HashMap();
        // Non-null only when the second query returned a row; the generic getReportDataInArray
        // path is then skipped even if the widget also holds other monitors.
        if(availMonitor!=null){
            Object[] objNames=deviceList.toArray();
            // The agents are copied into a String[] for the builder calls; an agent appears once
            // per matching monitor row.
            String[] list=Arrays.copyOf(objNames, objNames.length, String[].class);
            List availabilityList=new ArrayList();
            availabilityList.add("DevicesAvailability");
            // the report builder fills reportData in place
            if(hasDevicesAvailability){
                new ReportBuilder().getAvailabilityReportData(list, reportData, params,availabilityList);
            }
            if(hasPacketLoss || hasResponseTime){
                // When the widget holds both Packet_Loss and ResponseTime monitors, both are
                // requested; otherwise the result is 'Packet_Loss' for packet loss and 'Device' for
                // response time, quoted for an SQL IN list.
                String instance=hasPacketLoss&& hasResponseTime?"'Device','Packet_Loss'":hasPacketLoss?"'Packet_Loss'":"'Device'";
                new ReportBuilder().getPacketLossAndResponseTimeData(list, reportData, params,instance);
            }
        }
        else{
            // Replaces the empty map with the one the builder returns.
            reportData =  new ReportBuilder().getReportDataInArray(devicesList, monitorsList, params);
        }
        
        // When reportData is empty, toRet stays empty, with neither chartData nor xyTitles.
        if (!reportData.isEmpty()) {
            Map.Entry<String, String> entry = (Map.Entry) reportData.entrySet().iterator().next();
            // The Y title comes from the first key the map yields. For "Router1 - Response Time"
            // the part after " - " gives "Response Time"; a key without "-" is used whole.
            String[] xyTitles = {NmsUtil.GetString("webclient.general.time"), entry.getKey().contains("-") ? entry.getKey().split(" - ")[1] : entry.getKey().toString()};
            toRet.put("chartData", reportData);
            toRet.put("xyTitles", xyTitles);
        }
        response.reportData = toRet;
        // Generic widgets forward to "ShowImage", unlike interface widgets.
        response.forward = "ShowImage";
        // Same chartType and "CustomGraph" handling as in generateWidgetForInterface.
        List chartTypeList = Arrays.asList("line", "bar", "area");
        if (chartTypeList.contains(params.loadType)) {
            if (response.additionalRespData == null) {
                response.additionalRespData = new HashMap();
                response.additionalRespData.put("chartType",params.loadType);
                params.loadType = "CustomGraph";
            } else {
                response.additionalRespData.put("chartType",params.loadType);
                params.loadType = "CustomGraph";
            }
        }
        return response;
    }

    /**
     * Copies the widget's stored time range into widgetResponse. A failed load is printed, and the
     * "editWidget" page is still returned.
     */
    @Override
    public EditWidgetResponse showEdit(Long widgetAssocID,HttpServletRequest request, HttpServletResponse response,EditWidgetResponse widgetResponse) throws WidgetException {
        try {
            DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            WidgetUtil.setTimeRangeInRequest(widgetDO, widgetResponse);
        } catch (Exception e) {
            e.printStackTrace();
        }
        widgetResponse.setPage("editWidget");
        return widgetResponse;
    }

    @Override
    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {
            DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            WidgetUtil.setTimeRangeInDO(toUpdate, request);
            DataAccess.update(toUpdate);
        } catch (DataAccessException e) {
            throw new WidgetException(e);
        }
    }
    
}
