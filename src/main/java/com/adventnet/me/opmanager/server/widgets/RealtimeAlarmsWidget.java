/*
 * Builds the realtime alarms widget and handles its edit form. generateWidget fills the report
 * data, then adds the category and a comma-joined severity list read from the WidgetAlarmSeverity
 * rows linked to the widget's association row. showEdit turns those same rows into per-severity
 * flags for the edit page, and saveEdit writes submitted values back before updating severities.
 * The fields type, showPage, editPage and opClear come from the parent class.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RealtimeAlarmsWidget extends RecentAlarmWidget {

	@Override
	public WidgetResponse generateWidget (WidgetParams wParams)
	throws DataNotFoundException{
		WidgetResponse wResponse = new WidgetResponse();
		try{	
			// A "v2" request gets detail data only and sets no request attributes; other versions
			// set viewData, headerList and Show only when the view has rows.
			if("v2".equals(wParams.apiVersion)){
				wResponse.reportData = getViewDataDetails(wParams);
			}else{
				Vector viewData = this.getViewData(wParams);
				if(!viewData.isEmpty()){
					wResponse.reportData = viewData;
					wParams.request.setAttribute("viewData",viewData);
					Vector headerVec = null;
					headerVec = this.getHeaderList();
					wParams.request.setAttribute("headerList",headerVec);
					wParams.request.setAttribute("Show","true");
				}
			}
			
			wResponse.additionalRespData = new HashMap<>();
			// A null category is reported as "All".
			if(wParams.category != null){
				wResponse.additionalRespData.put("category", wParams.category);
			}else{
				wResponse.additionalRespData.put("category", "All");
			}
			DataObject dObj = this.getDataObject(wParams.reportID);
			Row assocRow = dObj.getRow("WidgetAssociation");
			Iterator it = dObj.getRows("WidgetAlarmSeverity",assocRow);
			if(it.hasNext())
			{
				String i = null;
				while(it.hasNext())
				{
					Row dRow = (Row) it.next();
					// The first row starts the string so no leading comma appears; for example,
					// rows with severities 1 and 3 give "1,3".
					if(i == null){
						i = ""+dRow.get("SEVERITY");
					}else{
						i = i+","+dRow.get("SEVERITY");
					}
				}
				wResponse.additionalRespData.put("severity", i);
			}
			else
			{
				//by default show all severities
				wResponse.additionalRespData.put("severity", "1,2,3,4,5");
			}
			
			wResponse.additionalRespData.put("dialHide", true);
		}catch(Exception e){
			e.printStackTrace();
		}
		wParams.request.setAttribute("type",type);
		wResponse.forward = showPage;
		return wResponse;
	}
	
	@Override
	public EditWidgetResponse showEdit(Long widgetAssocID,HttpServletRequest request, HttpServletResponse response, EditWidgetResponse outputResponse) throws WidgetException {
		outputResponse.setResponse("show","1");
		int i;
		try
		{
			DataObject dObj = this.getDataObject(widgetAssocID);
			Row dRow=dObj.getRow("WidgetAssociation");
			Iterator it = dObj.getRows("WidgetAlarmSeverity",dRow);
			// No severity rows means every severity is shown, so the "All" flag is set; a value
			// outside 1 to 5 also sets it.
			if(!it.hasNext())
			{
				outputResponse.setResponse("All","true");
			}
			while(it.hasNext())
			{
				Row associate = (Row) it.next();
				// SEVERITY is cast to Integer and unboxed for the switch.
				i = (Integer)associate.get("SEVERITY");
				switch (i) {
				case 1:
					outputResponse.setResponse("Critical","true");
					break;
				case 2:
					outputResponse.setResponse("Trouble","true");
					break;
				case 3:
					outputResponse.setResponse("Attention","true");
					break;
				case 4:
					outputResponse.setResponse("ServiceDown","true");
					break;
				case 5:
					outputResponse.setResponse("Clear","true");
					break;
				default:
					outputResponse.setResponse("All","true");
					break;
				}
			}
			outputResponse.setResponse("opClear", opClear);
			outputResponse.setResponse("type",type);
			WidgetUtil.setValuesInRequest(widgetAssocID, request, outputResponse);
		} catch (DataAccessException e) {
			WidgetException wEx = new WidgetException(e);
			throw wEx;
		}
		outputResponse.setPage(editPage);
		return outputResponse;
	}
	
	@Override
	public void saveEdit(Long widgetAssocID,HttpServletRequest request,HttpServletResponse response) throws WidgetException {
		try {
			DataObject dObj = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			WidgetUtil.setValuesinDO(dObj, request);
			// The widget row is updated before the severity rows are changed.
			DataAccess.update(dObj);
			this.updateSeverity(request, widgetAssocID);
		} catch (DataAccessException e) {
			WidgetException wEx = new WidgetException(e);
			throw wEx;		
		}
	}
}
