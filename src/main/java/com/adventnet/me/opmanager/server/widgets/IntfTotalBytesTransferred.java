/*
 * Builds the total-bytes graph data for one SNMP interface widget, following the same flow as the
 * errors-and-discards widget it extends. showInterfaceGraph sets the title, sizing and names, then
 * passes three octet series to setImagePathInRequest. That method picks the per-poll or aggregated
 * source by the window's length and stores the Properties as the data request attribute.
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

public class IntfTotalBytesTransferred extends IntfErrorsAndDisCards {

    @Override
    public void showInterfaceGraph(SnmpInterface obj, WidgetParams params){
        String displayName = obj.getDisplayName().replaceAll("<","&lt;").replaceAll(">","&gt;");
        Object[] args = {obj.getName(),displayName};
        // The interface name fills placeholder {0} of the total-bytes title pattern, and the
        // escaped display name fills {1}.
        params.request.setAttribute("title", MessageFormat.format(NmsUtil.GetString("webclient.widgets.intfgraph.totalbytes"), args) );
        Hashtable graphDetails = new Hashtable();
        // Height is half the width, so a 600-wide widget gets a height of 300.
        graphDetails.put("Height",Integer.toString(params.width/2));
        graphDetails.put("Width",Integer.toString(params.width));
        graphDetails.put("start",params.time.startTime+"");
        graphDetails.put("end",params.time.endTime+"");
        graphDetails.put("Name", NmsUtil.GetString("webclient.devices.details.totalbytes"));
        graphDetails.put("graphTitle", "false");
        // Titles match the columns in exp by position. The third series, TotalBytes, is computed
        // per row as INOCTETS+OUTOCTETS.
        String[] titles = {"InBytes","OutBytes","TotalBytes"};
        String exp = "INOCTETS,OUTOCTETS,INOCTETS+OUTOCTETS";
        params.request.setAttribute("intfName",obj.getDisplayName());
        params.request.setAttribute("graphName","TotalBytes");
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
            // Windows of up to 86400000 ms (24 hours) use the per-poll expressions. Longer windows
            // use SUM aggregates aliased INOCTETS, OUTOCTETS and TOTAL.
            if (params.time.endTime - params.time.startTime <= 86400000) {
                prop = IntfTemplatesDBUtil.getInstance().getGraphProperties(moID,null,exp,titles,params.time.startTime,params.time.endTime,true);
            } else {                
                prop = new OpManagerChartUtil().getGraphProperties(moID,"SUM(INOCTETS) INOCTETS,SUM(OUTOCTETS) OUTOCTETS,SUM(INOCTETS+OUTOCTETS) TOTAL", titles,params.time.startTime,params.time.endTime);                
            }  
            // The data attribute is set only for a non-empty result, and the y-axis text comes
            // from the total-bytes Name in graphDetails.
            if (!prop.isEmpty()) {
            params.request.setAttribute("data",prop);
            }
            prop.put("yAxisText",graphDetails.get("Name"));
        } catch (Exception e){
            // Any error is printed, and the request is left without a data attribute.
            e.printStackTrace();
        }
    }

}
