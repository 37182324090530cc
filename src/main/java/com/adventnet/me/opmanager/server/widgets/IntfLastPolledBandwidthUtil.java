/*
 * Serves the last-polled bandwidth utilization widget for one SNMP interface. generateWidget looks
 * up the interface named in the widget's MO properties, applies the customer-site check in the SP
 * edition, and calls showInterfaceGraph. showInterfaceGraph records the names and delegates to
 * setIntfDetailsInRequest. That method reads the interface's latest poll row, turns the octet
 * deltas into receive and transmit utilization percentages, and calls createUtilizationGraph to
 * draw one meter chart per direction. Results go both into servlet request attributes and into a
 * map that becomes the widget's report data; showEdit and saveEdit pick and store the interface MO
 * ID.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.chart.ChartGenerator;
import com.adventnet.me.opmanager.server.apminteg.CustomerSiteHandler;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class IntfLastPolledBandwidthUtil extends DefaultWidgetDataSource {

    /**
     * Generates the widget content to be displayed
     * @param params the widget parameters
     * @return the widget response
     */
    @Override
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        WidgetResponse response = new WidgetResponse();
        Map toRet = new HashMap();
        response.forward = "IntfMonitor";
        Properties data = WidgetUtil.getMO(params);
        String source = data.getProperty("source");
        SnmpInterface obj = null;
        String parent = null;
        try {
           // A failed lookup, including a ClassCastException, is only printed. obj then stays null
           // and no report data is set, but the name and DialGraph attributes are still added.
           obj = (SnmpInterface)NmsWrapperUtil.getTopoAPI().getByName(source);
           parent = obj.getParentNode();
        }catch (Exception e){
            e.printStackTrace();
        }
        if (obj != null) {
            // In the SP edition, an interface whose parent device lies outside the selected
            // customer site is reported as no data.
            if (IT360Util.isSPEdition) {
                if (!CustomerSiteHandler.isObjectUnderSelectedCustomerSite(parent)) {
                    throw new DataNotFoundException();
                }
            }
            showInterfaceGraph(obj, params, toRet);
            // The v2 API receives a list of two maps holding value, unit and displayName, transmit
            // first and receive second. Each value is the string stored by
            // setIntfDetailsInRequest, or "NA" when no poll row exists.
            if("v2".equals(params.apiVersion)) {//No I18N
				List dataList = new ArrayList();
				HashMap txUtilMap = new HashMap();
				txUtilMap.put("value", toRet.get("txUtil"));//No I18N
				txUtilMap.put("unit", "%"); //No I18N
				txUtilMap.put("displayName", NmsUtil.GetString("webclient.devices.details.tx"));//No I18N
				dataList.add(txUtilMap);
				HashMap rxUtilMap = new HashMap();
				rxUtilMap.put("value", toRet.get("rxUtil"));//No I18N
				rxUtilMap.put("unit", "%"); //No I18N
				rxUtilMap.put("displayName", NmsUtil.GetString("webclient.devices.details.rx"));//No I18N
				dataList.add(rxUtilMap);
				response.reportData = dataList;

				// The extra response data starts as a copy of the MO properties, with type set to
				// Interface.
				response.additionalRespData = new HashMap(data);
				response.additionalRespData.put("type", "Interface");//No I18N
            }else {
                // Other API versions receive the raw map holding whatever keys showInterfaceGraph
                // filled.
                response.reportData = toRet;
            }
        }
        params.request.setAttribute("name", source);
        params.request.setAttribute("DialGraph", "true");
        return response;
    }

    @Override
    public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException {
        String userName = WidgetUtil.getUserNameIfCustomer(request);
        Long intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
        // The device list has three branches. An interface group user gets its authorised parent
        // devices, fetched with the snmpAlone and needProbeName flags. A customer user gets its
        // own SNMP devices. Everyone else gets all SNMP devices.
        if(intfGrpLoginID != null){
            Properties customProps = new Properties();
            customProps.setProperty("snmpAlone", "true");//No I18N
            customProps.setProperty("needProbeName", "true");//NO I18N
            widgetResponse.setResponse("devices",GroupUserUtil.getInstance().getAuthorisedParentDevices(intfGrpLoginID,customProps));
        }else if(userName != null){
             widgetResponse.setResponse("devices",OpManagerDBUtil.getInstance().getAllSNMPDevicesAndID(userName));//No I18N
        }
        else{
             widgetResponse.setResponse("devices",OpManagerDBUtil.getInstance().getAllSNMPDevicesAndID());//No I18N
        }
        // The stored MO IDs go back to the edit page only for non-customer requests, or when the
        // customer passes checkUserAccess.
        if((userName == null) || checkUserAccess(widgetAssocID,userName)){
          WidgetUtil.setMOIDsInRequest(widgetAssocID,widgetResponse);
        }
        widgetResponse.setPage("editIfLastPolledUtil");//No I18N
        return widgetResponse;
    }

    @Override
    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
            try {
                DataObject widgetDO = WidgetUtil.getDeviceSpecificDO(widgetAssocID);
                // The moID request parameter must be numeric; otherwise new Long throws
                // NumberFormatException, which is not wrapped in WidgetException.
                WidgetUtil.setMoIDInDO(widgetDO, widgetAssocID, new Long(request.getParameter("moID")));//No I18N
                DataAccess.update(widgetDO);
            } catch (DataAccessException e){
               throw new WidgetException(e);
            }
    }

    @Override
    public boolean checkUserAccess(Long widgetAssocID,String userName) {
        return WidgetUtil.isIntfMOIDAccessible(widgetAssocID,userName);
    }

    public void showInterfaceGraph(SnmpInterface obj, WidgetParams params, Map toRet){
        params.request.setAttribute("intfName",obj.getDisplayName());//No I18N
        String displayName = OpManagerDBUtil.getInstance().getDisplayName(obj.getParentNode());
        params.request.setAttribute("displayName",displayName);//No I18N
        toRet.put("intfName", obj.getDisplayName());//No I18N
        toRet.put("displayName", displayName);//No I18N
        // The interface name and display name fill placeholders {0} and {1} of the localized
        // last-polled title.
        Object[] args = {obj.getName(),obj.getDisplayName()};
        params.request.setAttribute("title", MessageFormat.format(NmsUtil.GetString("webclient.widgets.intfgraph.lastpolledBW"), args) );
        setIntfDetailsInRequest(params,obj,toRet);
    }

    public void setIntfDetailsInRequest(WidgetParams params,SnmpInterface intfObj,Map toRet){
        ArrayList psStmtValues = new ArrayList();
        ArrayList<Integer> psStmtValTypes = new ArrayList();
        // The query takes one LONG parameter, the interface MO ID. In its first row, columns 1 to
        // 3 hold the delta time, the in octets and the out octets.
        String query = IntfTemplatesDBUtil.getInstance().getIntfLastPolledDataQuery();
        psStmtValues.add(Long.valueOf(intfObj.getMoID()));
        psStmtValTypes.add(TopoDBUtil.LONG);
        OpManagerLogger.printLog(4, "WidgetID : " + params.reportID+" : "+params.name + " Widget Query : \n" + query);//No I18N
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            rs = TopoDBUtil.getInstance().getResultSet(ps, query, psStmtValues, psStmtValTypes);
            if (rs.next()) {
                long deltaTime = rs.getLong(1);
                long inOctets = rs.getLong(2);
                long outOctets = rs.getLong(3);
                // Inbound traffic comes from the octet count over deltaTime. It is then taken as a
                // percentage of the inbound interface speed and rounded.
                double inTraffic = IntfTemplatesDBUtil.getInstance().calculateValueForTraffic(inOctets,deltaTime);
                Double rxUtil = new Double(OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(inTraffic,intfObj.getIfSpeedIn())));
                // The meter gets the value truncated to a long, so a rounded 42.7 shows as 42,
                // while the rxUtil attribute and map entry keep "42.7".
                createUtilizationGraph(intfObj,rxUtil.longValue(),params,"InterfaceInUtilization");//NO I18N
                params.request.setAttribute("rxUtil",rxUtil.toString());//No I18N
                toRet.put("rxUtil", rxUtil.toString());//No I18N
                // Transmit utilization repeats the receive steps, using the outbound octets and
                // the outbound interface speed.
                double outTraffic = IntfTemplatesDBUtil.getInstance().calculateValueForTraffic(outOctets,deltaTime);
                Double txUtil = new Double(OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(outTraffic,intfObj.getIfSpeedOut())));
                createUtilizationGraph(intfObj,txUtil.longValue(),params,"InterfaceOutUtilization");//NO I18N
                params.request.setAttribute("txUtil",txUtil.toString());//No I18N
                toRet.put("txUtil", txUtil.toString());//No I18N
                params.request.setAttribute("InterfaceName", intfObj.getName());//No I18N
            }else {
                // With no poll row, both values become "NA" and both meter image paths become
                // NODATA; an exception instead leaves them unset.
                toRet.put("txUtil", "NA");//No I18N
                toRet.put("rxUtil", "NA");//No I18N
                params.request.setAttribute("rxImagePath","NODATA");//No I18N
                params.request.setAttribute("txImagePath","NODATA");//No I18N
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally{
        // Closes the result set and statement whether or not the read succeeded.
        OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
    }

    /**
     * Draws one meter chart and stores its path as rxImagePath for the InterfaceInUtilization key,
     * or txImagePath for any other key. A null path is stored as NODATA.
     */
    private void createUtilizationGraph(ManagedObject intfObj,long value,WidgetParams params,String utilKey) {
        String userName = params.userName;
        HttpSession session = params.request.getSession();
        PrintWriter out = null;
        try {
            params.response.setContentType("text/html; charset=utf-8");
            // The response writer is fetched only when no apiKey parameter is present; API-key
            // requests pass a null writer to the chart generator.
            if( params.request.getParameter("apiKey") == null){
                out = params.response.getWriter();
            }
            String imagePath = "";
            imagePath = ChartGenerator.getInstance().createCustomMeterChart(intfObj.getName()
                    , ""+value, userName, utilKey, session, out);

            if(imagePath != null) {
                if(utilKey.equalsIgnoreCase("InterfaceInUtilization")) {
                params.request.setAttribute("rxImagePath",imagePath);
                } else {
                params.request.setAttribute("txImagePath",imagePath);
                }
            }else {
                if(utilKey.equalsIgnoreCase("InterfaceInUtilization")) {
                 params.request.setAttribute("rxImagePath","NODATA");//No I18N
               } else {
                 params.request.setAttribute("txImagePath","NODATA");//No I18N
               }
            }
        }
        catch(Exception ex) {
            // A chart failure is printed and leaves that direction's image path attribute unset.
            ex.printStackTrace();
        }
    }
}
