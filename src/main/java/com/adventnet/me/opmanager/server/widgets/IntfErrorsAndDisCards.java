/*
 * Builds the errors-and-discards graph data for one SNMP interface widget. showInterfaceGraph sets
 * the title, names and graph sizing as request attributes, then passes four counter series to
 * setImagePathInRequest. That method reads the series for the widget's time window from one of two
 * sources, chosen by how long the window is. It stores the resulting Properties as the data
 * request attribute.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerChartUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.util.NmsUtil;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Properties;

public class IntfErrorsAndDisCards extends IntfBandwidthUtilization {

    @Override
    public void showInterfaceGraph(SnmpInterface obj, WidgetParams params){
        String displayName = obj.getDisplayName().replaceAll("<","&lt;").replaceAll(">","&gt;");
        // The interface name fills placeholder {0} of the localized title pattern, and the
        // HTML-escaped display name fills {1}.
        Object[] args = {obj.getName(),displayName};
        params.request.setAttribute("title", MessageFormat.format(NmsUtil.GetString("webclient.widgets.intfgraph.errors"), args) );
        Hashtable graphDetails = new Hashtable();
        // Height is half the widget width, so a width of 600 gives a height of 300.
        graphDetails.put("Height",Integer.toString(params.width/2));
        graphDetails.put("Width",Integer.toString(params.width));
        graphDetails.put("start",params.time.startTime+"");
        graphDetails.put("end",params.time.endTime+"");
        graphDetails.put("Name", NmsUtil.GetString("webclient.devices.intfgraph.erranddiscards"));
        graphDetails.put("graphTitle", "false");
        // The titles and the comma-separated columns in exp match by position: InErrors labels
        // INERRORS, and so on up to OutDiscards for OUTDISCARDS.
        String[] titles = {"InErrors","OutErrors","InDiscards","OutDiscards"};
        String exp = "INERRORS,OUTERRORS,INDISCARDS,OUTDISCARDS";
        params.request.setAttribute("intfName",obj.getDisplayName());
        params.request.setAttribute("graphName","Errors");
        params.request.setAttribute("source", OpManagerDBUtil.getInstance().getDisplayName(obj.getParentNode()));
        setImagePathInRequest(params,new Long(obj.getMoID()),exp,titles,graphDetails);
    }

    @Override
    public void setImagePathInRequest(WidgetParams params, Long moID, String exp, String[] titles,Hashtable graphDetails) {
        try {
            PrintWriter out = null;
            if( params.request.getParameter("apiKey") == null){
                out = params.response.getWriter();
            }
            Properties prop = null;
            // 86400000 ms is 24 hours. Windows of up to one day read the per-poll columns, and
            // longer windows pass SUM aggregates of the same four columns to OpManagerChartUtil.
            if (params.time.endTime - params.time.startTime <= 86400000) {                
                prop = IntfTemplatesDBUtil.getInstance().getGraphProperties(moID,null,exp,titles,params.time.startTime,params.time.endTime,true);
            } else {                
                prop = new OpManagerChartUtil().getGraphProperties(moID,"SUM(INERRORS) INERRORS,SUM(OUTERRORS) OUTERRORS,SUM(INDISCARDS) INDISCARDS,SUM(OUTDISCARDS) OUTDISCARDS", titles,params.time.startTime,params.time.endTime);                
            }            
            // An empty result leaves the data attribute unset, yet yAxisText is still added from
            // the graph Name.
            if (!prop.isEmpty()) {
            params.request.setAttribute("data",prop);
            }
            prop.put("yAxisText",graphDetails.get("Name"));
        } catch (Exception e){
            // Any failure is only printed, so the request is left without a data attribute.
            e.printStackTrace();
        }
    }
}
