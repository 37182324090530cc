/*
 * Draws an interface's traffic graph for the bandwidth widget: it puts the title, interface name,
 * graph name and parent device's display name in the request, then builds the size, time range and
 * speed details. It passes these with an in/out traffic expression to the inherited
 * setImagePathInRequest.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.util.NmsUtil;

import java.text.MessageFormat;
import java.util.Hashtable;

public class InterfaceTrafficDetils extends IntfBandwidthUtilization{
    
	public InterfaceTrafficDetils(){
	}
	
	@Override
	public void showInterfaceGraph(SnmpInterface obj,WidgetParams params) {	
        long inSpeed = obj.getIfSpeedIn();
        long outSpeed = obj.getIfSpeedOut();
        // Only the title gets the HTML-escaped name; intfName below receives the raw display name.
        String displayName =  obj.getDisplayName().replaceAll("<", "&lt;").replaceAll(">","&gt;");
        Object[] args = {obj.getName(),displayName};
        params.request.setAttribute("title", MessageFormat.format(NmsUtil.GetString("webclient.widgets.intfgraph.traffic"), args));
        params.request.setAttribute("intfName",obj.getDisplayName());
        Hashtable graphDetails = new Hashtable();
        // Height is half the widget width minus 40, so a width of 400 gives 160 and width stays
        // 400.
        graphDetails.put("Height",Integer.toString((params.width/2)-40));
        graphDetails.put("Width",Integer.toString(params.width));
        graphDetails.put("startTimeString",params.time.startTime+"");
        graphDetails.put("endTimeString",params.time.endTime+"");
        graphDetails.put("yAxisText",NmsUtil.GetString("webclient.devices.intfgraph.traffic"));
        graphDetails.put("inSpeedlong",inSpeed+"");
        graphDetails.put("outSpeedlong",outSpeed+"");
        params.request.setAttribute("graphName","Traffic");
		params.request.setAttribute("source",OpManagerDBUtil.getInstance().getDisplayName(obj.getParentNode()));
		String[] titles = {"InTraffic","OutTraffic"};
        // Octets times 8 gives bits, then ×1000 and ÷DELTATIME, rounded to two places; INOCTETS
        // 1000 over DELTATIME 8000 gives 1000. The two expressions match the order of titles,
        // InTraffic then OutTraffic.
        String exp = "round(((INOCTETS*8*1000)/DELTATIME),2),round(((OUTOCTETS*8*1000)/DELTATIME),2)";
		setImagePathInRequest(params, new Long(obj.getMoID()), exp, titles, graphDetails);
	}
}
