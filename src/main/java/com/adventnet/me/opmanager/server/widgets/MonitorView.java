/*
 * Feeds a monitor grid widget. generateWidget records the widget id under the session's
 * PNS_SESSION_ID in a shared static map. It then returns the device-list API URL, optional
 * filters, and the widget's key/value rows from AddnlReportParams. showEdit and saveEdit read and
 * write the widget's "selectedMonType" and "hideEmptyDevices" rows. The two static methods remove
 * a widget or a whole session from the map.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MonitorView extends DefaultWidgetDataSource 
{
	/**
	 * generateWidget fills and returns this one instance field on every call rather than a new
	 * object.
	 */
	WidgetResponse response = new WidgetResponse();
	/**
	 * Maps a PNS session id to an ArrayList of widget id strings. The map calls are synchronized,
	 * but the lists inside are plain ArrayLists.
	 */
	public static Map monViewMap = Collections.synchronizedMap(new HashMap());
	@Override
	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException 
	{
		try {
			HttpServletRequest request = params.request;
			String widgetID = request.getParameter("widgetID");
			// Both the widget id and the session attribute are needed to register; without them
			// the miss is logged and the widget data is still built.
			if( widgetID != null && request.getSession().getAttribute("PNS_SESSION_ID") != null ) {
				String pnsSessionID = request.getSession().getAttribute("PNS_SESSION_ID").toString();
				ArrayList widgetList = (ArrayList)monViewMap.get(pnsSessionID);
				if( widgetList == null ) {
					widgetList = new ArrayList();
					widgetList.add(widgetID);
					monViewMap.put( pnsSessionID, widgetList );
				}else if( widgetList != null ) {
					// The contains check keeps each widget id once per session, so one remove in
					// removeUnusedSessionsForMonitorView can empty the list.
					if( !widgetList.contains(widgetID) ) {
						widgetList.add(widgetID);
					}
				}
			}else{
				OpManagerLogger.MSERR.log("**** Device Health Summary : PNS_SESSION_ID is null for :: "+request.getParameter("widgetID"), 3);
			}
		} catch(Exception ex ) {
			ex.printStackTrace();
		}
		Map widgeData = new HashMap();
		widgeData.put("apiUrl", "/client/api/json/v2/device/listDevices?getMonitors=true");
		if (params.category != null) 
		{
			widgeData.put("category", params.category);
		}
		if (params.bview != null) 
		{
			String bView = params.bview;
			// Strips a trailing "_bv", so "Servers_bv" becomes "Servers".
			if (bView.endsWith("_bv")) 
			{
				bView = bView.substring(0, bView.length() - 3);
			}
			widgeData.put("bvName", bView);
		}
		// A logicalGroupId of 0 means no group, and then no groupName is sent.
		if (params.logicalGroupId != 0) 
		{

			widgeData.put("groupName", LogicalGroupUtil.getInstance().getMoName(params.logicalGroupId));
		}
		// params.range must be non-null here, or this line throws.
		widgeData.put("showOnly", params.range.showOnly);
		// Puts the widget's stored key/value rows into response.additionalRespData.
		getAddnlReportValues(params, response);
		response.reportData = widgeData;
		response.forward = "Grid";
		return response;
	}

	@Override
  public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request,
      HttpServletResponse response, EditWidgetResponse widgetResponse)
      throws WidgetException
  {
	try
		{
			// The same widget DataObject feeds both request setters below, which read its
			// AddnlReportParams rows.
			DataObject widgetDo = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			WidgetUtil.setValuesInRequest(widgetAssocID, request, widgetResponse);
			setMonitorTypeListInRequest(widgetResponse);
		setMonitorTypeInRequest(widgetDo, widgetResponse);
		setEmptyDeviceValueInRequest(widgetDo, widgetResponse);
	}
		catch (DataAccessException e)
	{
		throw new WidgetException(e);
	}
		// The edit page is set only after every read has succeeded; a DataAccessException is
		// rethrown as WidgetException instead.
		widgetResponse.setPage("editMonitorsView");
		return widgetResponse;
  }

	@Override
	public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException 
	{
		try
		{
			// The setters change only the in-memory DataObject; nothing is written until
			// DataAccess.update runs on all changes together.
			DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			WidgetUtil.setValuesinDO(toUpdate, request);
			setOpmMonitorTypeInDO(toUpdate, request);
			setOpmHideEmptyDevicesInDO(toUpdate,request);
			DataAccess.update(toUpdate);
			
		} 
		catch (DataAccessException e) 
		{
			throw new WidgetException(e);
		}
	}
	
	/**
	 * Updates the first stored "selectedMonType" row, or adds one if none exists. A missing or
	 * empty parameter leaves the stored value as it is. A new row takes its ID from the "widgetID"
	 * parameter, so Long.valueOf throws if that parameter is missing or not numeric.
	 */
	private void setOpmMonitorTypeInDO(DataObject widgetDo, HttpServletRequest request)
			throws DataAccessException 
	{
		String type = request.getParameter("selectedMonType");
		if(type != null && !"".equals(type))
		{
			Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "selectedMonType", QueryConstants.EQUAL));
			if(typeItr.hasNext())
			{
				Row typeRow = (Row) typeItr.next();
				typeRow.set("VALUECOLUMN", type);
				widgetDo.updateRow(typeRow);
			}
			else
			{
				Row typeRow = new Row("AddnlReportParams");
				typeRow.set("ID", Long.valueOf(request.getParameter("widgetID")));
				typeRow.set("KEYCOLUMN", "selectedMonType");
				typeRow.set("VALUECOLUMN", type);
				widgetDo.addRow(typeRow);
			}
		}
	}
	
	/**
	 * Same update-or-add logic as setOpmMonitorTypeInDO, for the "hideEmptyDevices" key.
	 */
	private void setOpmHideEmptyDevicesInDO(DataObject widgetDo, HttpServletRequest request)
			throws DataAccessException
	{
		String devVal = request.getParameter("hideEmptyDevices");
		if(devVal != null && !"".equals(devVal))
		{
			Iterator devValItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "hideEmptyDevices", QueryConstants.EQUAL));
			if(devValItr.hasNext())
			{
				Row devValRow = (Row) devValItr.next();
				devValRow.set("VALUECOLUMN", devVal);
				widgetDo.updateRow(devValRow);
			}
			else
			{
				Row devValRow = new Row("AddnlReportParams");
				devValRow.set("ID", Long.valueOf(request.getParameter("widgetID")));
				devValRow.set("KEYCOLUMN", "hideEmptyDevices");
				devValRow.set("VALUECOLUMN", devVal);
				widgetDo.addRow(devValRow);
			}
		}
	}
	
	private void setMonitorTypeListInRequest(EditWidgetResponse widgetResponse) 
	{
		List typeList = new ArrayList();
		typeList.add("performanceMonitors");
		// The Windows-only types are added when os.name contains "win" in any case, between
		// performanceMonitors and serverMonitors.
		if(System.getProperty("os.name").toLowerCase().indexOf("win") != -1)
		{
			typeList.add("ntServiceMonitors");
			typeList.add("fileMonitors");
			typeList.add("folderMonitors");
			typeList.add("exchangeMonitors");
			typeList.add("exchangeServices");
			typeList.add("adServices");
			typeList.add("adMonitors");
			typeList.add("mssqlServices");
			typeList.add("mssqlMonitors");
		}
		typeList.add("serverMonitors");
		typeList.add("urlMonitors");
		typeList.add("scriptMonitors");
		typeList.add("processMonitors");
		widgetResponse.setResponse("opmMonitorTypeList", typeList);
	}

	private void setMonitorTypeInRequest(DataObject widgetDo,
			EditWidgetResponse widgetResponse) throws DataAccessException
	{
		// Only the first matching row is used. If there is none, selectedMonType is left unset.
		Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "selectedMonType", QueryConstants.EQUAL));
		if(typeItr.hasNext())
		{
			Row typeValRow = (Row) typeItr.next();
			widgetResponse.setResponse("selectedMonType", typeValRow.get("VALUECOLUMN").toString());
		}
	}
	
	private void setEmptyDeviceValueInRequest(DataObject widgetDo,
			EditWidgetResponse widgetResponse) throws DataAccessException
	{
		Iterator emptyItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "hideEmptyDevices", QueryConstants.EQUAL));
		if(emptyItr.hasNext())
		{
			Row typeValRow = (Row) emptyItr.next();
			widgetResponse.setResponse("hideEmptyDevices", typeValRow.get("VALUECOLUMN").toString());
		}
	}
	
	/**
	 * Reads every AddnlReportParams row for this report into a map keyed by KEYCOLUMN. A later row
	 * with the same key overwrites an earlier one, and a stored "type" key would replace
	 * "OpmRemoteGrid".
	 */
	private void getAddnlReportValues(WidgetParams params, WidgetResponse resp) throws DataNotFoundException {
        Map graphMap= new HashMap();
        graphMap.put("type", "OpmRemoteGrid");
        SelectQuery sqi = new SelectQueryImpl(new Table("AddnlReportParams"));
        sqi.addSelectColumn(new Column("AddnlReportParams", "*"));
        sqi.setCriteria(new Criteria(new Column("AddnlReportParams", "ID"), params.reportID, QueryConstants.EQUAL));
        try {
            DataObject addnlDO = DataAccess.get(sqi);
            Iterator addnlItr = addnlDO.getRows("AddnlReportParams");
            while (addnlItr.hasNext())
            {
                Row addnlRow = (Row) addnlItr.next();
                graphMap.put(addnlRow.get("KEYCOLUMN"), addnlRow.get("VALUECOLUMN"));
            }
            resp.additionalRespData = graphMap;
        }
        catch (DataAccessException dae) {
            throw new DataNotFoundException(dae);
        }
    }
	
	/**
	 * Removes one widget id from its session's list and drops the session entry once the list is
	 * empty, so the map does not keep empty lists.
	 */
	public static void removeUnusedSessionsForMonitorView(String widgetID, HttpServletRequest request)
	{
		try 
		{
			if(widgetID != null && request.getSession().getAttribute("PNS_SESSION_ID") != null ) 
			{
				String pnsSessionID = request.getSession().getAttribute("PNS_SESSION_ID").toString();
				ArrayList widgetList = (ArrayList)monViewMap.get(pnsSessionID);
				if( widgetList == null ) 
				{
					OpManagerLogger.MSERR.log("**** Device Health Summary :: removeUnusedSessionsForMonitorView null for widgetID: "+widgetID+"\t pnsSessionID:"+pnsSessionID, 3);
				}
				else if( widgetList != null ) 
				{
					if(widgetList.remove(widgetID))
					{
						OpManagerLogger.MSERR.log("**** Device Health Summary :: removeUnusedSessionsForMonitorView removed the widgetID:"+widgetID+"\t pnsSessionID:"+pnsSessionID, 3);
						if(widgetList.isEmpty()) 
						{
							monViewMap.remove(pnsSessionID);
							OpManagerLogger.MSERR.log("**** Device Health Summary :: removeUnusedSessionsForMonitorView removed the pnsSession as no reference for this pnsSessionID:"+pnsSessionID, 3);
						}
					}
					else 
					{
						OpManagerLogger.MSERR.log("**** Device Health Summary :: removeUnusedSessionsForMonitorView unable to remove the widgetID:"+widgetID+"\t pnsSessionID:"+pnsSessionID, 3);
					}
				}
			}
		} catch(Exception ex) 
		{
			OpManagerLogger.MSERR.log("**** Device Health Summary :: exception while removeUnusedSessionsForMonitorView :"+ex, 3);
			ex.printStackTrace();
		}
	}
	
	/**
	 * Drops a session and all its widget ids at once; an unknown id changes nothing.
	 */
	public static void remPNSSessForMonitorView(String pnsSessionID) 
	{
		try 
		{
			if(monViewMap.get(pnsSessionID) != null ) 
			{
				monViewMap.remove(pnsSessionID);
				OpManagerLogger.MSERR.log("**** Device Health Summary :: removed the pnsSessionID and its widgets for :"+pnsSessionID, 3);
			}
		} catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}	
}
