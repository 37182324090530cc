/*
 * Builds the data for a heat-map widget. When the widget's product is reported as "NFA", the work
 * goes to DashBoardApiHandler, using the WLC variant when the widget is flagged for it. Otherwise
 * one SQL query over managed devices, narrowed by business view, logical groups, user, category
 * and severity, becomes one map per device. The tile size comes from an optional
 * WidgetHeatMapDetails row loaded by getWidgetDO; showEdit reads that row and saveEdit creates or
 * updates it. Each call fills the instance's single WidgetResponse and forwards it to "HeatMap".
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netflow.api.ApiDBUtil;
import com.adventnet.netflow.api.handler.DashBoardApiHandler;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HeatMapWidget extends DefaultWidgetDataSource 
{	
	/**
	 * Shared by every generateWidget call on this instance; each call overwrites reportData and
	 * forward before returning it.
	 */
	WidgetResponse response = new WidgetResponse();

	@Override
	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
		ArrayList deviceList = new ArrayList();
		HashMap propObj =  new HashMap();
		ResultSet rs =null;
		PreparedStatement ps = null;
		String prdName = ApiDBUtil.getInstance().getProductName(params.reportID);
		if("NFA".equalsIgnoreCase(prdName)) {
			HashMap toRet = new HashMap();
			boolean isWLCHeatmap = ApiDBUtil.getInstance().isWlcHeatMap(params.reportID);
			if(!isWLCHeatmap){
				new DashBoardApiHandler().getHeatMapData(params.request, toRet);
			}else{
				new DashBoardApiHandler().getWlcHeatMapData(params.request, toRet);
			}			
			this.response.reportData = toRet;
		}
		else{
			try {
				ArrayList psStmtValues = new ArrayList();
				ArrayList psStmtValTypes = new ArrayList();
				// Status is 8 for any device whose DeviceReachable user property is 'no', and the
				// device's own STATUS otherwise; the left join keeps devices without that
				// property. The columns are name, display name, status, type, category and IP
				// address, in the order the row loop reads them by index.
				String query = "SELECT ManagedObject.NAME as MONAME, ManagedObject.DISPLAYNAME as DEVICENAME, (case when reachablestatus = 'no' then 8 else ManagedObject.STATUS end) as STATUS,ManagedObject.TYPE,OpManagerObject.CATEGORY,TopoObject.IPADDRESS FROM OpManagerObject inner join ManagedObject on OpManagerObject.NAME=ManagedObject.NAME INNER JOIN TopoObject on OpManagerObject.NAME=TopoObject.NAME left join (SELECT NAME, PROPVAL as reachablestatus from TOPOUSERPROPS where PROPNAME = 'DeviceReachable') as REACHABLESTATS on ManagedObject.NAME=REACHABLESTATS.NAME";
				if(params.addnlParams != null && params.addnlParams.get("isFabric") != null) {
					query = query + " INNER JOIN ACIFabricObject fabric ON fabric.ACIFABRICID = ManagedObject.MOID";
				}
				// At most one scope filter applies, checked in this order: business view, then
				// selected logical groups when logicalGroupId is nonzero, then user. Values are
				// appended to psStmtValues in the same order as their ? marks are appended to the
				// query.
				if(params.bview != null){
					query = query+" INNER JOIN GroupTable GT ON ManagedObject.NAME=GT.MEMBERNAME AND GT.NAME=?";
					psStmtValues.add(params.bview);
					psStmtValTypes.add(TopoDBUtil.STRING);
				}else if(params.logicalGroupId != 0){
					query = query+" INNER JOIN LOGICALGROUPTODEVICE LGD ON LGD.MOID=ManagedObject.MOID INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGD.GROUPID AND LG.GROUPID IN ("+TopoDBUtil.getInstance().getQuesCommasforPS(params.selectedGroupIds)+") ";
					TopoDBUtil.getInstance().addPsValueTypeForList(params.selectedGroupIds,psStmtValues,psStmtValTypes,TopoDBUtil.LONG);
				}else if(params.userName != null){
					query = query+APIDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME");
					psStmtValues.add(params.userName);
					psStmtValTypes.add(TopoDBUtil.STRING);
				}
				// Category opens the WHERE clause, so the severity filter below joins with AND
				// when a category is given and with WHERE otherwise.
				if(params.category != null){
					query =query+" WHERE OpManagerObject.Category=?";
					psStmtValues.add(params.category);
					psStmtValTypes.add(TopoDBUtil.STRING);
				}
				// Severity values are bound as INT and compared with the same computed status as
				// the select list, so 8 matches unreachable devices.
				String severity = params.request.getParameter("severity");
				if(severity != null) {
					if(params.category != null) {
						query = query + " AND (case when reachablestatus = 'no' then 8 else ManagedObject.STATUS end) in ";
						query = query + "(" + TopoDBUtil.getInstance().getQuesCommasforPS(severity) + ")";
						TopoDBUtil.getInstance().addPsValueTypeForList(severity,psStmtValues,psStmtValTypes,TopoDBUtil.INT);
					}else {
						query = query + " WHERE (case when reachablestatus = 'no' then 8 else ManagedObject.STATUS end) in ";
						query = query + "(" + TopoDBUtil.getInstance().getQuesCommasforPS(severity) + ")";
						TopoDBUtil.getInstance().addPsValueTypeForList(severity,psStmtValues,psStmtValTypes,TopoDBUtil.INT);
					}
				}			
				
				OpManagerLogger.printLog(4, "WidgetID : "+params.reportID + " : "+params.name +" Widget Query : \n"+query);
				rs = TopoDBUtil.getInstance().getResultSet(ps, query, psStmtValues, psStmtValTypes);
				while (rs.next()) {
					HashMap deviceMap = new HashMap();
					deviceMap.put("deviceName",rs.getString(1));
					deviceMap.put("displayName",rs.getString(2));
					deviceMap.put("numericStatus",rs.getString(3));
					deviceMap.put("status",rs.getString(3));
					deviceMap.put("statusNum",rs.getInt(3));
					String statusStr = SeverityInfo.getInstance().getName(rs.getInt(3));
					// Status 8 is labelled "Device Not Monitored" unless the category is
					// virtualdevice, in which case it keeps the SeverityInfo name.
					if(rs.getInt(3) == 8 && !"virtualdevice".equalsIgnoreCase(rs.getString(5)) ) {
						statusStr = "Device Not Monitored";
					}
					deviceMap.put("statusStr",NmsUtil.GetString(statusStr));
					deviceMap.put("type",rs.getString(4));
					deviceMap.put("category",NmsUtil.GetString(rs.getString(5)));
					deviceMap.put("ipaddress",rs.getString(6));
					deviceList.add(deviceMap);
					// For v2 each status string is counted. For example, two devices with status
					// string S and one unmonitored device give {S=2, Device Not Monitored=1}.
					if ("v2".equals(params.apiVersion)) {
						if (!propObj.containsKey(statusStr)) {
							propObj.put(statusStr, 1);
						} else {
							propObj.put(statusStr, Integer.parseInt(propObj.get(statusStr).toString()) + 1);
						}
					}
				}
				
				// With no WidgetHeatMapDetails row the size defaults to 10.
				DataObject widgetDO = getWidgetDO(params.reportID);
				Row tempRow = null;
				Map map = new HashMap();
				if((tempRow = widgetDO.getRow("WidgetHeatMapDetails")) != null){
					map.put("size", tempRow.get("SIZE"));
					response.additionalRespData = map;
				}else{
					map.put("size", 10);	
					response.additionalRespData = map;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}finally{
				OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs,ps);
			}

			// v2 returns List (the devices) and Details, which holds one Label/Status/Count entry
			// per status string. Other versions return the bare device list.
			if("v2".equals(params.apiVersion)) {
				ArrayList detailsList = new ArrayList();
				Iterator tempPropKeys = propObj.keySet().iterator();
				while(tempPropKeys.hasNext()) {
					String sev = (String) tempPropKeys.next();
					HashMap tProp = new HashMap();
					if("Device Not Monitored".equalsIgnoreCase(sev)) {
						tProp.put("Label",NmsUtil.GetString("webclient.snapshot.notreachable.title"));
					}else {
						tProp.put("Label",NmsUtil.GetString(sev));
					}
					// The synthetic "Device Not Monitored" string is mapped straight to 8 rather
					// than looked up in SeverityInfo.
					if("Device Not Monitored".equalsIgnoreCase(sev)) {
						tProp.put("Status",8);
					}else {
						tProp.put("Status",SeverityInfo.getInstance().getValue(sev));
					}
					tProp.put("Count",propObj.get(sev));
					detailsList.add(tProp);
				}
				HashMap toRet = new HashMap();
				toRet.put("List",deviceList);
				toRet.put("Details",detailsList);
				this.response.reportData = toRet;
			}else {
				this.response.reportData = deviceList;
			}
		}
			this.response.forward="HeatMap";
			return this.response;
	}
	
	@Override
	public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response,
			EditWidgetResponse widgetResponse) throws WidgetException {
		// The size is set as a string only when a WidgetHeatMapDetails row exists.
		try {		
			WidgetUtil.setValuesInRequest(widgetAssocID, request, widgetResponse);
			DataObject widgetDO = getWidgetDO(widgetAssocID);
			Row tempRow = null;
			if((tempRow = widgetDO.getRow("WidgetHeatMapDetails")) != null){
				widgetResponse.setResponse("size", tempRow.get("SIZE").toString());
			}
		} catch (DataAccessException e) {
			throw new WidgetException(e);
		}		
		widgetResponse.setPage("editHeatMap");
		return widgetResponse;
	}

	@Override
	public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response)
			throws WidgetException {
		// The common fields are saved first. A missing or non-numeric size then makes Long.valueOf
		// throw NumberFormatException after that update, and that exception is not wrapped in
		// WidgetException.
		try {
			Row row = null;
			DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			WidgetUtil.setValuesinDO(toUpdate, request);
			DataAccess.update(toUpdate);
			Long size = Long.valueOf(request.getParameter("size")); 
			DataObject widgetDO = getWidgetDO(widgetAssocID);
			row = widgetDO.getRow("WidgetHeatMapDetails");
			// Updates the existing size row, or on the first save adds one keyed by the
			// association ID.
			if(row != null){				
				row.set("SIZE", size);
				widgetDO.updateRow(row);				
			}else{
				row = new Row("WidgetHeatMapDetails");
				row.set("ASSOCIATIONID", widgetAssocID); 
				row.set("SIZE", size);				
				widgetDO.addRow(row);
			}
			DataAccess.update(widgetDO);
		} catch (DataAccessException e) {			
			throw new WidgetException(e);
		}	
	}
	
	/**
	 * Because of the left join, the association row comes back even when no size was ever saved;
	 * getRow("WidgetHeatMapDetails") then returns null.
	 */
	protected DataObject getWidgetDO(Long widgetAssocID) throws DataAccessException{
		SelectQuery sq = new SelectQueryImpl(new Table("WidgetAssociation"));
		sq.addSelectColumn(new Column("WidgetAssociation", "*"));
		sq.addSelectColumn(new Column("WidgetHeatMapDetails","*"));
		sq.addJoin(new Join("WidgetAssociation", "WidgetHeatMapDetails", new String[] {"ASSOCIATIONID"}, new String[] {"ASSOCIATIONID"}, Join.LEFT_JOIN));
		sq.setCriteria(new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"),widgetAssocID,QueryConstants.EQUAL));
		return DataAccess.get(sq);
	}
}
