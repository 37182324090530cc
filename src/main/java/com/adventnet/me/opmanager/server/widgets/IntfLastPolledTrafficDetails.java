/*
 * Serves the last-polled traffic widget for one SNMP interface. It reports receive and transmit
 * rates as formatted bits-per-second strings rather than utilization percentages. generateWidget
 * resolves the interface, applies the SP-edition customer-site check and calls
 * showInterfaceTraffic. That method writes the device and interface names and the traffic values
 * into request attributes and into the instance field toRet. The same map is then returned as the
 * report data, so the results live on the widget instance rather than in each call.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.apminteg.CustomerSiteHandler;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class IntfLastPolledTrafficDetails extends IntfLastPolledBandwidthUtil {

    /**
     * Filled by showInterfaceTraffic and returned as reportData. It is created once per instance,
     * so entries stay across calls on the same object until they are overwritten.
     */
    Map toRet = new HashMap();

    @Override
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        WidgetResponse response = new WidgetResponse();
        // Forwards to the Traffic view rather than IntfMonitor.
        response.forward = "Traffic"; //No I18N
        Properties data = WidgetUtil.getMO(params);
        String source = data.getProperty("source");
        String parent = null;
        SnmpInterface obj = null;
        try {
            obj = (SnmpInterface)NmsWrapperUtil.getTopoAPI().getByName(source);
            parent = obj.getParentNode();
        }catch (Exception e){
            e.printStackTrace();
        }
        // If the lookup failed, no report data is set, but the header list is still added to the
        // request.
        if (obj != null) {
            if (IT360Util.isSPEdition) {
                if (!CustomerSiteHandler.isObjectUnderSelectedCustomerSite(parent)) {
                    throw new DataNotFoundException();
                }
            }
            showInterfaceTraffic(obj, params);
            response.reportData = toRet;
        }
        // Four column headers, in display order: device name, interface name, receive traffic and
        // transmit traffic.
        List headers =  new ArrayList(Arrays.asList(NmsUtil.GetString("webclient.widget.devicename"), NmsUtil.GetString("webclient.common.widgets.intfname")
                , NmsUtil.GetString("webclient.common.widgets.rxtraffic"),NmsUtil.GetString("webclient.common.widgets.txtraffic")));
        params.request.setAttribute("headerList",headers); //No I18N
        return response;
    }

    public void showInterfaceTraffic(SnmpInterface obj, WidgetParams params){
        // ifAlias holds the interface display name, while intfName below holds the interface name
        // and deviceName holds the parent node.
        params.request.setAttribute("ifAlias",obj.getDisplayName());//No I18N
        toRet.put("ifAlias",obj.getDisplayName());//No I18N
        String displayName = OpManagerDBUtil.getInstance().getDisplayName(obj.getParentNode());
        params.request.setAttribute("displayName",displayName);//No I18N
        toRet.put("displayName",displayName);//No I18N
        params.request.setAttribute("deviceName",obj.getParentNode());//No I18N
        toRet.put("deviceName",obj.getParentNode());//No I18N
        params.request.setAttribute("intfName",obj.getName());//No I18N
        toRet.put("intfName",obj.getName());//No I18N
        ArrayList psStmtValues = new ArrayList();
        ArrayList<Integer> psStmtValTypes = new ArrayList();
        // Uses the same last-polled query as the bandwidth widget, bound to the interface MO ID as
        // a LONG. Columns 1 to 3 hold the delta time, the in octets and the out octets.
        String query = IntfTemplatesDBUtil.getInstance().getIntfLastPolledDataQuery();
        psStmtValues.add(Long.valueOf(obj.getMoID()));
        psStmtValTypes.add(TopoDBUtil.LONG);
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            rs = TopoDBUtil.getInstance().getResultSet(ps, query, psStmtValues, psStmtValTypes);
            // With no poll row, inTraffic and outTraffic are not set at all, unlike the "NA"
            // values of the utilization widget.
            if (rs.next()) {
                long deltaTime = rs.getLong(1);
                long inOctets = rs.getLong(2);
                long outOctets = rs.getLong(3);
                double inTraffic = IntfTemplatesDBUtil.getInstance().calculateValueForTraffic(inOctets,deltaTime);
                // Each rate is formatted by formatIfSpeed with "bps" appended, and the same string
                // goes to both the request and the map.
                params.request.setAttribute("inTraffic",OpManagerUtil.getInstance().formatIfSpeed(inTraffic) + "bps");//No I18N
                toRet.put("inTraffic", OpManagerUtil.getInstance().formatIfSpeed(inTraffic) + "bps");//No I18N

                double outTraffic = IntfTemplatesDBUtil.getInstance().calculateValueForTraffic(outOctets,deltaTime);
                toRet.put("outTraffic", OpManagerUtil.getInstance().formatIfSpeed(outTraffic) + "bps");//No I18N
                params.request.setAttribute("outTraffic",OpManagerUtil.getInstance().formatIfSpeed(outTraffic) + "bps");//No I18N
            }
        } catch (Exception e) {
            // Query and formatting failures are only printed.
            e.printStackTrace();
        } finally{
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
    }
}
