/*
 * Produces per-category alarm counts for an alarm graph widget built on the SLA dashboard widget
 * base. generateWidgetData reads the user's alert counts and takes the configured category list
 * plus two extra categories when they hold alarms. It forms one series per severity other than
 * Clear, with a count for each category. v2 API requests get named series with localized category
 * labels; others get x/y points keyed by severity plus an index-to-category map. Editing stores
 * nothing and only selects the editWidget page.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.nms.fe.alert.AlertCountData;
import com.adventnet.nms.fe.alert.AlertFE;
import com.adventnet.nms.fe.alert.AlertSessionBean;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AlarmsGraph extends SLADashboard {

	@Override
	public String setFileNameAndGetForwardPath(WidgetParams params,
		Properties graphProps, WidgetResponse response) {
		
		// The image width is 30 less than the widget width, passed as a string; for example a
		// widget width of 400 gives "370".
		int width = params.width - 30;
   		params.request.setAttribute("imageWidth", width+"");
		params.request.setAttribute("reportName", "AlarmsGraph");
		String toRet =  "SLAWidgetAction";
		return toRet;
	}

	@Override
	public void generateWidgetData(WidgetParams params, Properties graphParams, WidgetResponse response) {
        try {
        	Map dataMap=new HashMap();
        	String userName = (String) params.request.getSession().getAttribute("userName");
    		AlertSessionBean alertSession = AlertFE.getAlertSession();
        	AlertCountData acd = null;
        	acd = alertSession.getAlertCountData(userName);
        	Map categoryMapDetails = new HashMap();
        	int catIndex = 0;
 			SeverityInfo  severityInfo = SeverityInfo.getInstance();
        	Vector severityNames = severityInfo.getNames(3);
        	int sevSize = severityNames.size();
        	// The returned list is appended to below, and categoryMapDetails maps each position 0,
        	// 1, 2 and so on to its category name, which is how the non-v2 x values are resolved.
        	List categories = CategoryHandler.getInstance().getAllCategories();
        	for(int i=0; i < categories.size(); i++) {
        		categoryMapDetails.put(catIndex, (String)categories.get(i));
        		catIndex++;
        	}
        	// One extra category is added only when it has a Critical alert and the URL category
        	// only when it has a Service Down alert; for example five categories plus both extras
        	// give indices 0 to 6.
        	if(acd.getAlertCount("OpManager", severityInfo.getValue("Critical")) > 0) {
        		categories.add("OpManager");
        		categoryMapDetails.put(catIndex, "OpManager");
        		catIndex++;
        	}
        	if(acd.getAlertCount("URL", severityInfo.getValue("Service Down")) > 0) {
        		categories.add("URL");
        		categoryMapDetails.put(catIndex, "URL");
        		catIndex++;
        	}
        	List graphData =  new ArrayList();
        	for(int j=0; j < sevSize; j++) {
        		String severity = (String)severityNames.elementAt( j ) ;
        		// Clear is skipped, so every other severity name becomes a series.
        		if(!severity.equalsIgnoreCase("Clear")) {
        			ArrayList tempList = new ArrayList();
        			for(int i=0; i< categories.size(); i++) {
        				String category = (String)categories.get(i);
        				int count = acd.getAlertCount(category,severityInfo.getValue(severity));
        				if("v2".equals(params.apiVersion)) {
            				Object temp[] = new Object[2];
            				temp[0] = NmsUtil.GetString(category);//Category
            				temp[1] = count;//Count
            				tempList.add(temp);
        				}else {
        					Properties prop = new Properties();
        					// x is the category's position in the list, which detailsMap turns
        					// back into its name.
        					prop.put("x",i);
        					prop.put("y",count);
        					tempList.add(prop);
        				}
        			}
        			if(true == "v2".equals(params.apiVersion)) {
        				Map newSeriesMap=new LinkedHashMap();
        				newSeriesMap.put("seriesname",NmsUtil.GetString(severity));
        				newSeriesMap.put("data",tempList);
        				graphData.add(newSeriesMap);
        			}else {
        				dataMap.put( severity, tempList);
        			}
        		}
        	}
			// v2 results carry xyTitles and chartData; other versions carry seriesData keyed by
			// severity name and detailsMap.
			Map toRet =new HashMap();
			if(true == "v2".equals(params.apiVersion)) {
	        	String xyTitles[] = {NmsUtil.GetString("Category"),NmsUtil.GetString("webclient.availreport.chartlabel.alarmcount")};
				toRet.put("xyTitles",xyTitles);
			toRet.put("chartData",graphData);
			}else {
				toRet.put("seriesData", dataMap);
				toRet.put("detailsMap", categoryMapDetails);
			}
			response.reportData = toRet;
        }catch(Exception ex) {
        	ex.printStackTrace();
        }
	}
	

	@Override
	public void saveEdit(Long widgetAssocID, HttpServletRequest request,
			HttpServletResponse response) throws WidgetException {

	}

	@Override
	public EditWidgetResponse showEdit(Long widgetAssocID,
			HttpServletRequest request, HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException {
		widgetResponse.setPage("editWidget");
		return widgetResponse;

	}


}
