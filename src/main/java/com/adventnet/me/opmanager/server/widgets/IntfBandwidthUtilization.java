/*
 * Renders a bandwidth-utilization graph widget for one SNMP interface. generateWidget looks up the
 * interface named by the widget's "source", and showInterfaceGraph sets request attributes (title,
 * source, graphName). setImagePathInRequest then fetches the in/out utilization series into the
 * "data" attribute. For apiVersion "v2", generateWidget reads "graphName" and "data" back from the
 * request and getZChartData converts them into chart series, so these request attributes are the
 * state the methods share. showEdit and saveEdit manage the chosen interface, time range and chart
 * type.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.apminteg.CustomerSiteHandler;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IntfBandwidthUtilization extends DefaultWidgetDataSource {

	@Override
	public WidgetResponse generateWidget(WidgetParams widgetParams) throws DataNotFoundException {
		WidgetResponse widgetResponse = new WidgetResponse();
		widgetResponse.forward = "IntfMonitor";
		Properties data = WidgetUtil.getMO(widgetParams);
		String source = (String)data.get("source");
		String parent = null;
		SnmpInterface obj = null;
		try {
			// When the lookup fails, obj stays null: no graph attributes are set, but the
			// timePeriod and name attributes below are still set.
			obj = (SnmpInterface) NmsWrapperUtil.getTopoAPI().getByName(source);
			parent = obj.getParentNode();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(obj != null)
		{
			// In the SP edition, an interface whose parent device is outside the selected customer
			// site yields no data.
			if(IT360Util.isSPEdition && !CustomerSiteHandler.isObjectUnderSelectedCustomerSite(parent)) {
		      throw new DataNotFoundException();
		    }
			showInterfaceGraph(obj, widgetParams);
		}
		widgetParams.request.setAttribute("timePeriod", widgetParams.time.timePeriod);
		widgetParams.request.setAttribute("name", source);
		String graphName = (String) widgetParams.request.getAttribute("graphName");
		if("v2".equals(widgetParams.apiVersion)) {
			// getZChartData returns null when "data" was never set, which happens when the lookup
			// failed or the fetched properties were empty.
			widgetResponse.reportData = getZChartData((Properties)widgetParams.request.getAttribute("data"), graphName);
			widgetResponse.additionalRespData = new HashMap(data);
			widgetResponse.additionalRespData.put("type","Interface");
		} 
		try{
			// The saved chart type is added only when a nonblank widget id is in the request. Any
			// error here is printed and does not stop the response.
			String widgetAssocID = (String)widgetParams.request.getAttribute("wID");
			if(widgetAssocID != null && !widgetAssocID.trim().equals("")) {
			  widgetResponse.additionalRespData.put("chartType",WidgetUtil.getAddnlReportParams(Long.valueOf(widgetAssocID)));
		   }
		}catch(Exception ex){
		   ex.printStackTrace();
		}
		return widgetResponse;
	}

	@Override
	public EditWidgetResponse showEdit(Long widgetAssocID,
			HttpServletRequest request, HttpServletResponse response,
			EditWidgetResponse widgetResponse) throws WidgetException {
		try {
			// The three time-window entries are removed again after setTimeRangeInRequest, so they
			// never reach the edit page.
			widgetResponse.setResponse("timeWindow","0-24");
			widgetResponse.setResponse("chartType",WidgetUtil.getAddnlReportParams(widgetAssocID));
			String userName = WidgetUtil.getUserNameIfCustomer(request);
			// The device list depends on the login. An interface-scope login gets only its
			// authorised SNMP parent devices, with probe names. A customer user gets the devices
			// for that user name, and everyone else gets all SNMP devices.
			Long intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
			if (intfGrpLoginID != null) {
				Properties customProps = new Properties();
				customProps.setProperty("snmpAlone","true");
				customProps.setProperty("needProbeName","true");
				widgetResponse.setResponse("devices",GroupUserUtil.getInstance().getAuthorisedParentDevices(intfGrpLoginID, customProps));
			} else if(userName != null) {
        		widgetResponse.setResponse("devices",OpManagerDBUtil.getInstance().getAllSNMPDevicesAndID(userName));
        	} else {
        		widgetResponse.setResponse("devices",OpManagerDBUtil.getInstance().getAllSNMPDevicesAndID());
        	}
			// The saved interface ids go into the response only for non-customer users, or for
			// customers who can access that interface.
			if(userName == null || checkUserAccess(widgetAssocID,userName)) {
				WidgetUtil.setMOIDsInRequest(widgetAssocID,widgetResponse);
			}
			DataObject widgetDO = WidgetUtil.getDeviceSpecificDO(widgetAssocID);
			WidgetUtil.setTimeRangeInRequest(widgetDO, widgetResponse);
			widgetResponse.removeResponse("timeWindow");
			widgetResponse.removeResponse("timeWindowList");
			widgetResponse.removeResponse("timeWindowListValues");
		} catch (DataAccessException e) {
			throw new WidgetException(e);
		}
		widgetResponse.setPage("editIntfGraph"); //No I18n
		return widgetResponse;
	}

	@Override
	public void saveEdit(Long widgetAssocID, HttpServletRequest request,
			HttpServletResponse response) throws WidgetException {
		try {
			DataObject widgetDO = WidgetUtil.getDeviceSpecificDO(widgetAssocID);
			WidgetUtil.setTimeRangeInDO(widgetDO,request);
			// The "moID" parameter is parsed with new Long. A missing or non-numeric value throws
			// NumberFormatException, which is not wrapped in WidgetException.
			WidgetUtil.setMoIDInDO(widgetDO, widgetAssocID, new Long(request.getParameter("moID")));
			WidgetUtil.setChartTypeInDO(widgetDO, request);
			DataAccess.update(widgetDO);
		} catch (DataAccessException e) {
			throw new WidgetException(e);
		}
	}
	
	@Override
	public boolean checkUserAccess(Long widgetAssocID, String userName) {
		return WidgetUtil.isIntfMOIDAccessible(widgetAssocID, userName);
	}
	
	public void showInterfaceGraph(SnmpInterface obj,WidgetParams widgetParams)
    {
        long inSpeed = obj.getIfSpeedIn();
        long outSpeed = obj.getIfSpeedOut();
        String parentNode = obj.getParentNode();
        Hashtable graphDetails = new Hashtable();
        // The graph is half as tall as it is wide; for example, width 400 gives Height "200".
        graphDetails.put("Height",Integer.toString(widgetParams.width/2));   //No I18n
        graphDetails.put("Width",Integer.toString(widgetParams.width));   //No I18n
        graphDetails.put("startTimeString",widgetParams.time.startTime+"");
        graphDetails.put("endTimeString",widgetParams.time.endTime+"");	//No I18N
        graphDetails.put("yAxisText",NmsUtil.GetString("webclient.devices.intfgraph.util"));	//No I18N
        graphDetails.put("util","true");	//No I18N
        graphDetails.put("inSpeedlong",inSpeed+""); //No I18n
        graphDetails.put("outSpeedlong",outSpeed+"");	//No I18n
        String titles[] = {"InUtil","OutUtil"}; //No I18n
        // Utilization percent per sample, rounded to 2 places: octets are turned into bits (*8),
        // and the speed gets +0.01 so the divisor is never zero. For example, INOCTETS 1250000,
        // DELTATIME 1000 and inSpeed 100000000 give about 10.0. The two expressions line up with
        // the titles InUtil and OutUtil in that order.
        String exp ="round((INOCTETS/(DELTATIME*("+inSpeed+"+0.01)))*8*1000*100,2),round((OUTOCTETS/(DELTATIME*("+outSpeed+"+0.01)))*8*1000*100,2)"; //No I18n
        // Angle brackets are escaped only for the HTML title; intfName below gets the raw display
        // name.
        String displayName = obj.getDisplayName().replaceAll("<", "&lt;").replaceAll(">" , "&gt;");
        Object args[] = { obj.getName(), displayName };
        widgetParams.request.setAttribute("title", MessageFormat.format(NmsUtil.GetString("webclient.widgets.intfgraph.bwutil"), args));	//No I18N
        widgetParams.request.setAttribute("source",OpManagerDBUtil.getInstance().getDisplayName(parentNode));	//No I18N
		widgetParams.request.setAttribute("intfName",obj.getDisplayName());
        widgetParams.request.setAttribute("graphName","BandWidth");	//No I18N
		setImagePathInRequest(widgetParams, new Long(obj.getMoID()), exp, titles, graphDetails);
    }
	
	public void setImagePathInRequest(final WidgetParams widgetParams,final Long moID, final String exp, final String[] titles, final Hashtable graphDetails) {
		try {
	   		PrintWriter out = null;
			boolean isPWriterNeeded = false;
			// A response writer is obtained only when the request has no apiKey parameter.
			if (widgetParams.request.getParameter("apiKey") == null) {
				out = widgetParams.response.getWriter();
			    isPWriterNeeded = true;
			}
			Properties prop = IntfTemplatesDBUtil.getInstance().getGraphProperties(moID, null, exp, titles, widgetParams.time.startTime,
					widgetParams.time.endTime,false);
			// "data" is set only when series were returned. yAxisText is then added to the same
			// Properties object, so the request attribute also carries it for getZChartData.
			if (!prop.isEmpty()) {
				widgetParams.request.setAttribute("data",prop);
			}
			prop.put("yAxisText", graphDetails.get("yAxisText"));
	    } catch (Exception e) {
        	e.printStackTrace();
        }
	}
	
	/**
	 * Removes CollectionTime, yAxisText and unit from prop, which changes the request's own
	 * Properties, so only series keys remain. The titles are chosen from graphName, and any
	 * unknown name falls back to the byte series. Each point takes its time from the same index in
	 * CollectionTime.
	 */
	protected Map getZChartData(Properties prop, String graphName) {	
		if (prop == null) {
			return null;
		}
		List<Map> dataList = new ArrayList();
		List times = Arrays.asList(((Long[])prop.remove("CollectionTime")));
        String yAxisText = (String) prop.remove("yAxisText");	//No I18N
        String unit = (String) prop.remove("unit");	//No I18N
        prop.keySet().iterator();
        String seriesName = null;
        Map newSeriesMap = null;
        List<String> titles = null;
		if (graphName != null) {
			if (graphName.equals("Traffic")) { //NO I18n
				titles = Arrays.asList(new String[]{"InTraffic","OutTraffic"});	//No I18N			
			} else if (graphName.equals("BandWidth")) { //NO I18n
				titles = Arrays.asList(new String[]{"InUtil","OutUtil"});	//No I18N
			} else if (graphName.equals("Errors")) { //NO I18n
				titles = Arrays.asList(new String[]{"InErrors","OutErrors","InDiscards","OutDiscards"});	//No I18N
			} else {
				titles = Arrays.asList(new String[]{"InBytes","OutBytes","TotalBytes"});	//No I18N
			}
		}
		for (String title : titles) {
	      int i = 0;
	      seriesName = title;
	      List<Object[]> seriesData = new ArrayList<Object[]>();
	      Object[] arr = null;
	      // Utilization points are [time, value]. Other series are [time, value formatted for the
	      // unit, value formatted as an interface speed].
	      if (("InUtil").equals(title) || ("OutUtil").equals(title)){
			    Double[] values = (Double[]) prop.get(title);
			    for (Double val : values) {
				  arr = new Object[2];
				  arr[0] = Long.valueOf(times.get(i++).toString());
				  arr[1] = val;
				  seriesData.add(arr);
			    }
		  } else {
				Double[] values = (Double[]) prop.get(title);
				for (Double val : values) {
					arr = new Object[3];
					arr[0] = Long.valueOf(times.get(i++).toString());
					arr[1] = APIUtil.getInstance().getFormattedIfSpeed(unit, val);
					arr[2] = OpManagerUtil.getInstance().getFormattedIfSpeed(val.doubleValue());
					seriesData.add(arr);
				}
		  }
		newSeriesMap = new HashMap();
		newSeriesMap.put("seriesname",seriesName);
		newSeriesMap.put("data",seriesData);
		dataList.add(newSeriesMap);
		}
		// The LinkedHashMap keeps chartData, suffix and xyTitles in this order; xyTitles pairs the
		// localized time label with the y-axis text.
		Map toRet = new LinkedHashMap();
		toRet.put("chartData",dataList);
        toRet.put("suffix",unit);	//No I18N
        String titled[] = new String[2];
        titled[0] = NmsUtil.GetString("webclient.devices.intftypes.time");
        titled[1] = yAxisText;
        toRet.put("xyTitles", titled);
		return toRet;
	}
}
