/*
 * Builds the data for a tree view widget and saves the widget's grouping choice. The grouping is
 * read from the "groupBy" additional parameter and defaults to vendor. generateWidget puts a list
 * into both the request attribute "deviceTree" and the shared response object. That list holds one
 * Properties entry naming the grouping, or is empty when grouping by group is refused. showEdit
 * fills the edit page from stored values, and saveEdit updates or inserts the AddnlReportParams
 * row for the widget association id.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TreeViewWidget extends DefaultWidgetDataSource {

	/**
	 * One response instance belongs to the widget object, and each generateWidget call overwrites
	 * its reportData and additionalRespData instead of building a new one.
	 */
	WidgetResponse response = new WidgetResponse();
	
	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
		String groupBy = new String();
		try {
		    Map groupByMap = params.addnlParams;
			// A null addnlParams map or one without a "groupBy" key makes the tree group by
			// "vendor".
			if(groupByMap != null && groupByMap.containsKey("groupBy")){
				groupBy = (String)groupByMap.get("groupBy");
			}else{
				groupBy = "vendor";
			}
			try{
			
				Map tempMap = new HashMap();
				tempMap.put("fromWidget", "true");
				List deviceTree = null;
			    // Any one of three conditions turns a group-based tree into an empty list: an API
			    // user name is set, the user lacks device and interface group read permission, or
			    // the server runs as MSP central.
			    if(groupBy.equals("group") &&(APIUtil.getInstance().getUserName() != null
			               || !ITOMAAAUtil.checkUserPermission("deviceAndInterfaceGroupsRead") || NmsUtil.isMSPCentral)){
				  deviceTree = new ArrayList();
				  OpManagerLogger.printLog(1,"Group by Groups Tree view Widget :: You are not authorized to Perform this action");

			    }else{
				  // The list does not hold tree nodes; it carries only the grouping choice, for
				  // example a single Properties with groupBy=vendor.
				  Properties groupProps = new Properties();
				  groupProps.setProperty("groupBy", groupBy);
			      deviceTree = new ArrayList();
				  deviceTree.add(groupProps);
			    }
			    // The same list object goes both to the request attribute and to reportData, so
			    // params.request must be non-null here.
			    params.request.setAttribute("deviceTree", deviceTree);
				response.reportData = deviceTree;
				response.additionalRespData = new HashMap();
				response.additionalRespData.put("groupBy", groupBy);
			}catch(Exception e){
				e.printStackTrace();
				throw new DataNotFoundException(e);
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return response;
	}
	
	public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException {
		try{
			// The stored values are loaded into the request first; a DataAccessException becomes a
			// WidgetException and the "TreeView" page is not set.
			WidgetUtil.setValuesInRequest(widgetAssocID, request, widgetResponse);
		}catch(DataAccessException dae) {
			throw new WidgetException(dae);
		}
		widgetResponse.setPage("TreeView");
		return widgetResponse;
	}

	public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException{
		try{
			SelectQuery sqi = new SelectQueryImpl(new Table("AddnlReportParams"));
			sqi.addSelectColumn(new Column("AddnlReportParams", "*"));
			// The criteria match on ID alone, not on KEYCOLUMN, so the update below rewrites
			// VALUECOLUMN of every AddnlReportParams row with this id.
			Criteria criteria = new Criteria(new Column("AddnlReportParams", "ID"),widgetAssocID, QueryConstants.EQUAL);
			sqi.setCriteria(criteria);
			DataObject widgetDO = DataAccess.get(sqi);
			Row widgetAssocRow = widgetDO.getRow("AddnlReportParams");
			// Any existing row for this id leads to an update; with none, a new row keyed
			// "groupBy" is inserted holding the submitted value.
			if(widgetAssocRow != null) {
				//Update the new Values
				UpdateQuery upd = new UpdateQueryImpl("AddnlReportParams");
				upd.setCriteria(criteria);
				upd.setUpdateColumn("VALUECOLUMN", request.getParameter("groupBy"));
				DataAccess.update(upd);
			}else {
				DataObject  addnlParamDO = new WritableDataObject();
				Row addnlReportParamsRow = new Row("AddnlReportParams");
				addnlReportParamsRow.set("ID",widgetAssocID);
				addnlReportParamsRow.set("KEYCOLUMN","groupBy");
				addnlReportParamsRow.set("VALUECOLUMN",request.getParameter("groupBy"));
				addnlParamDO.addRow(addnlReportParamsRow);
				DataAccess.add(addnlParamDO);
			}
		}catch(Exception e){
			e.printStackTrace();
			throw new WidgetException(e);
		}
		
	}
}
