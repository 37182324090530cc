package com.adventnet.me.opmanager.server.api.handler;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.UserApiUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardApiHandler extends DefaultAPIHandler{

	/*
	 Input param "type":
	 	Value can be either "dashboard" or "cctv"
	 Input param "name":
	 	Value is the dashboard name
	 Input param "id":
	 	Value is the cctv id
	 */
	public void getWidgetPosition(APIRequestParams params,HttpServletRequest request, 	HttpServletResponse response ) throws Exception {
		try {
			String type = request.getParameter("type");
			if (type == null) {
				params.resp.prop.put("params", "type");
				params.resp.sendResponse(response, getResponseData(
						params.resp, 5003));
				return;
			} else if ("".equals(type)) {
				params.resp.prop.put("params", "type");
				params.resp.sendResponse(response, getResponseData(
						params.resp, 5006));
				return;
			} else if (!("dashboard".equals(type) || "cctv".equals(type))) {
				params.resp.prop.put("params", "type");
				params.resp.sendResponse(response, getResponseData(
						params.resp, 5009));
				return;
			}
			
			if (type.equals("dashboard")) {
				String dashboardName = request.getParameter("name");
				if (dashboardName == null) {
					params.resp.prop.put("params", "name");
					params.resp.sendResponse(response, getResponseData(
							params.resp, 5003));
					return;
				} else if ("".equals(dashboardName)) {
					params.resp.prop.put("params", "name");
					params.resp.sendResponse(response, getResponseData(
							params.resp, 5006));
					return;
				} else {
					SelectQuery sq = new SelectQueryImpl(new Table("Dashboard"));
					sq.addSelectColumn(new Column("DashboardProperties", "*"));
					sq.addSelectColumn(new Column("DashboardPosition", "*"));
					sq.addSelectColumn(new Column("Dashboard",
							"*"));
					Criteria crit = new Criteria(new Column(
							"Dashboard", "DASHBOARDNAME"), dashboardName,
							0);
					sq.setCriteria(crit);
					sq.addJoin(new Join("Dashboard", "DashboardProperties",
							new String[] { "DASHBOARDID" },
							new String[] { "DASHBOARDID" }, 2));
					sq.addJoin(new Join("DashboardProperties",
							"DashboardPosition",
							new String[] { "DASH_PROP_ID" },
							new String[] { "DASH_PROP_ID" }, 2));
					DataObject obj = DataAccess.get(sq);
					Map toRet = new HashMap();
					List widgetList = new ArrayList();

					Iterator itr = obj.getRows("DashboardProperties");

					if (itr.hasNext()) {
						Row r = (Row) itr.next();
						int noOfColumns = (Integer) r.get("NO_OF_COLUMNS");
						toRet.put("numberOfCols", noOfColumns);
						toRet.put("dashboardName", dashboardName);
						Iterator wItr = obj.getRows("DashboardPosition", r);

						while (wItr.hasNext()) {
							Row wRow = (Row) wItr.next();

							Map widgetMap = new HashMap();
							widgetMap.put("x", wRow.get("ROW_POSITION"));
							widgetMap.put("y",
									wRow.get("COLUMN_POSITION"));
							widgetMap.put("width", wRow.get("WIDTH"));
							widgetMap.put("height", wRow.get("HEIGHT"));
							widgetMap.put("wid", wRow.get("ASSOCIATIONID"));
							widgetMap.put("wtype", wRow.get("WIDGET_TYPE"));
							widgetList.add(widgetMap);
						}
						toRet.put("widgetProps", widgetList);
					}
					params.resp.sendResponse(response, util.mapToJSON(toRet));
				}
			} else if (type.equals("cctv")) {
				String cctvid = request.getParameter("id");
				if (cctvid == null) {
					params.resp.prop.put("params", "id");
					params.resp.sendResponse(response, getResponseData(
							params.resp, 5003));
					return;
				} else if ("".equals(cctvid)) {
					params.resp.prop.put("params", "id");
					params.resp.sendResponse(response, getResponseData(
							params.resp, 5006));
					return;
				} else {
					SelectQuery sq = new SelectQueryImpl(new Table(
							"CCTVProperties"));
					sq.addSelectColumn(new Column("CCTVProperties", "*"));
					sq.addSelectColumn(new Column("CCTVPosition", "*"));
					Criteria crit = new Criteria(new Column(
							"CCTVProperties", "CCTVID"), Long.valueOf(cctvid),
							0);
					sq.setCriteria(crit);
					sq.addJoin(new Join("CCTVProperties", "CCTVPosition",
							new String[] { "CCTV_PROP_ID" },
							new String[] { "CCTV_PROP_ID" }, 2));
					DataObject obj = DataAccess.get(sq);
					Map toRet = new HashMap();
					Map widgetList = new HashMap();

					Iterator itr = obj.getRows("CCTVProperties");
					List widArr = new ArrayList();
					if (itr.hasNext()) {
						Row r = (Row) itr.next();
						int noOfColumns = (Integer) r.get("NO_OF_COLUMNS");
						int zoom = (Integer) r.get("ZOOM");
						String theme = (String) r.get("THEME");
						toRet.put("numberOfCols", noOfColumns);
						toRet.put("theme", theme);
						toRet.put("zoom", zoom);
						toRet.put("cctvid", Long.valueOf(cctvid));
						Iterator wItr = obj.getRows("CCTVPosition", r);
						// fetching dashboard names associated with the CCTVID, keyed by dashboard id
						Map dashMap = dbUtil.getDashboardNamesForCCTV(cctvid);
						while (wItr.hasNext()) {
							Row wRow = (Row) wItr.next();

							Map widgetMap = new HashMap();
							widgetMap.put("x", wRow.get("ROW_POSITION"));
							widgetMap.put("y",
									wRow.get("COLUMN_POSITION"));
							widgetMap.put("width", wRow.get("WIDTH"));
							widgetMap.put("height", wRow.get("HEIGHT"));
							widgetMap.put("wid", wRow.get("ASSOCIATIONID"));
							widgetMap.put("wtype", wRow.get("WIDGET_TYPE"));
							String dashId = wRow.get("DASHBOARDID").toString();
							if ((widArr = (List) widgetList.get((String) dashMap
									.get(dashId))) == null) {
								widArr = new ArrayList();
								widgetList.put((String) dashMap.get(dashId),
										widArr);
							}
							widArr.add(widgetMap);
						}
						toRet.put("widgetProps", widgetList);
					}
					params.resp.sendResponse(response, util.mapToJSON(toRet));
				}
			} else {
				return;
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/*
	 Input param "type":
	 	Value can be either "dashboard" or "cctv"
	 Input param "data":
	 	Data stored in the JSONObject format for dashboard:
	 			{
				    "numberOfCols":"3",
				    "dashboardName":"Home",
				    "widgetProps": [{
				    	"x":"0",
				    	"y":"1",
				    	"width":"1",
				    	"height":"1",
				    	"wid":"known widget id",
				    	"wtype":"opm1,opm2,msp"
				    },{
				    	"x":"1",
				    	"y":"1",
				    	"width":"1",
				    	"height":"1",
				    	"wid":"known widget id",
				    	"wtype":"opm1,opm2,msp"
				    }]
				}
		
		  Data stored in JSONObject format for CCTV view:
				{
				    "numberOfCols":"3",
				    "cctvid":"cctv id",
				    "zoom":"cctv view zoom id",
				    "theme":"cctv view theme",
				    "widgetProps": {
				    "dashboardname1": [{
				    	"x":"0",
				    	"y":"1",
				    	"width":"1",
				    	"height":"1",
				    	"wid":"known widget id",
				    	"wtype":"opm1,opm2,msp"
				    },{
				    	"x":"1",
				    	"y":"1",
				    	"width":"1",
				    	"height":"1",
				    	"wid":"known widget id",
				    	"wtype":"opm1,opm2,msp"
				    }],
				    "dashboardname2":[{"wid":"widget id" , "wtype":"widget type", ...},{}]
				    }
				 }
	 */
	public void saveWidgetPosition(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			String type = request.getParameter("type");
			if (type == null) {
				params.resp.prop.put("params", "type");
				params.resp.sendResponse(response, getResponseData(
						params.resp, 5003));
				return;
			} else if ("".equals(type)) {
				params.resp.prop.put("params", "type");
				params.resp.sendResponse(response, getResponseData(
						params.resp, 5006));
				return;
			} else if (!("dashboard".equals(type) || "cctv".equals(type))) {
				params.resp.prop.put("params", "type");
				params.resp.sendResponse(response, getResponseData(
						params.resp, 5009));
				return;
			}
			String jsondata = request.getParameter("data");
			if (jsondata == null) {
				params.resp.prop.put("params", "data");
				params.resp.sendResponse(response, getResponseData(
						params.resp, 5003));
				return;
			}
			JSONObject json = new JSONObject(jsondata);
			Long dashboardId = -1L;
			long cctvID = -1;
			int zoom = 100;
			String theme = "Dark";
			int noOfColumns = json.getInt("numberOfCols");
			Long userID = Long.valueOf(util.getUserDetailsForKey(
					request.getParameter("apiKey")).getProperty("USERID"));
			DataObject obj = DataAccess.constructDataObject();
			if (type.equals("dashboard")) {
				String dashboardName = json.getString("dashboardName");
				dashboardId = dbUtil.getDashboardId(dashboardName);
				boolean isMSPCustomerUsers = false;
				if(NmsUtil.isMSPCentral && "dashboard.name.mspdashboard".equals(dashboardName)) {
					isMSPCustomerUsers = UserUtil.getInstance().getMSPUserType(APIUtil.getInstance().getUserId()).equals("Customer"); 
				}
				if(!UserApiUtil.getInstance().isUserAuthorizedForDashboard(dashboardId) || isMSPCustomerUsers){
					params.resp.sendResponse(response,params.resp.getErrorResponse(5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction")));
					return;
				}
				DataAccess.delete("DashboardProperties", new Criteria(
						new Column("DashboardProperties", "DASHBOARDID"),
						dashboardId, 0));

				Row dashRow = new Row("DashboardProperties");
				dashRow.set("USER_ID", userID);
				dashRow.set("DASHBOARDID", dashboardId);
				dashRow.set("NO_OF_COLUMNS", noOfColumns);
				obj.addRow(dashRow);

				JSONArray widgetArr = (JSONArray) json.get("widgetProps");
				for (int i = 0; i < widgetArr.length(); i++) {
					JSONObject widgetJSON = (JSONObject) widgetArr.get(i);
					Row r = new Row("DashboardPosition");
					r.set("DASH_PROP_ID",
							obj.getFirstValue("DashboardProperties",
									"DASH_PROP_ID"));
					r.set("ROW_POSITION", widgetJSON.getInt("x"));
					r.set("COLUMN_POSITION", widgetJSON.getInt("y"));
					r.set("WIDTH", widgetJSON.getInt("width"));
					r.set("HEIGHT", widgetJSON.getInt("height"));
					r.set("ASSOCIATIONID", widgetJSON.getLong("wid"));
					r.set("WIDGET_TYPE", widgetJSON.getString("wtype"));
					obj.addRow(r);
				}
				obj = DataAccess.add(obj);
				params.resp.sendResponse(response,params.resp.generateResponse(NmsUtil
								.GetString("webclient.api.widget.position.update.success")));
			} else if (type.equals("cctv")) {
				cctvID = json.getLong("cctvid");
				zoom = json.getInt("zoom");
				theme = json.getString("theme");
				DataAccess.delete("CCTVProperties", new Criteria(
						new Column("CCTVProperties", "CCTVID"), cctvID,
						0));

				Row cctvRow = new Row("CCTVProperties");
				cctvRow.set("USER_ID", userID);
				cctvRow.set("CCTVID", cctvID);
				cctvRow.set("NO_OF_COLUMNS", noOfColumns);
				cctvRow.set("THEME", theme);
				cctvRow.set("ZOOM", zoom);
				obj.addRow(cctvRow);

				JSONObject widgetList = (JSONObject) json.get("widgetProps");
				Iterator<String> keys = widgetList.keys();
				// fetching dashboards associated with the given CCTVID as
				// name to id pairs
				Map dashMap = dbUtil.getDashboardIdsForCCTV(String
						.valueOf(cctvID));
				while (keys.hasNext()) {
					String dashName = keys.next();
					if (dashMap.get(dashName) == null) {
						continue;
					}
					long dashId = Long.valueOf((String) dashMap
							.get(dashName)).longValue();
					JSONArray widgetArr = (JSONArray) widgetList.get(dashName);
					for (int i = 0; i < widgetArr.length(); i++) {
						JSONObject widgetJSON = (JSONObject) widgetArr.get(i);
						Row r = new Row("CCTVPosition");
						r.set("CCTV_PROP_ID",obj.getFirstValue("CCTVProperties","CCTV_PROP_ID"));
						r.set("ROW_POSITION", widgetJSON.getInt("x"));
						r.set("COLUMN_POSITION", widgetJSON.getInt("y"));
						r.set("WIDTH", widgetJSON.getInt("width"));
						r.set("HEIGHT", widgetJSON.getInt("height"));
						r.set("ASSOCIATIONID", widgetJSON.getLong("wid"));
						r.set("DASHBOARDID", dashId);
						r.set("WIDGET_TYPE", widgetJSON.getString("wtype"));
						obj.addRow(r);
					}
				}
				obj = DataAccess.add(obj);
				params.resp.sendResponse(response,params.resp.generateResponse(NmsUtil
								.GetString("webclient.configuration.updatedsuccessfully")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 Input param "type":
	 	Value can be either "dashboard" or "cctv"
	 Input param "name":
	 	Value is the dashboard name
	 Input param "id":
	 	Value is the cctv id
	 Input param "isAll":
	 	Value can be either true or false
	 */
	public void resetWidgetPosition(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			String type = request.getParameter("type");
			
			if (type == null) {
				params.resp.prop.put("params", "type");
				params.resp.sendResponse(response, getResponseData(
						params.resp, 5003));
				return;
			} else if ("".equals(type)) {
				params.resp.prop.put("params", "type");
				params.resp.sendResponse(response, getResponseData(
						params.resp, 5006));
				return;
			} else if (!("dashboard".equals(type) || "cctv".equals(type))) {
				params.resp.prop.put("params", "type");
				params.resp.sendResponse(response, getResponseData(
						params.resp, 5009));
				return;
			}
			
			if (type.equals("dashboard")) {
				String dashboardName = request.getParameter("name");
				if (dashboardName == null) {
					params.resp.prop.put("params", "name");
					params.resp.sendResponse(response, getResponseData(
							params.resp, 5003));
					return;
				} else if ("".equals(dashboardName)) {
					params.resp.prop.put("params", "name");
					params.resp.sendResponse(response, getResponseData(
							params.resp, 5006));
					return;
				} else {
					long dashboardId = dbUtil.getDashboardId(dashboardName);
					if(!UserApiUtil.getInstance().isUserAuthorizedForDashboard(Long.valueOf(dashboardId))){
						params.resp.sendResponse(response,params.resp.getErrorResponse(5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction")));
						return;
					}
					DataAccess.delete("DashboardProperties", new Criteria(
							new Column("DashboardProperties", "DASHBOARDID"),
							Long.valueOf(dashboardId),
							0));
					List widgetList = dbUtil.getWidgetList(dashboardId);
					if (!widgetList.isEmpty()) {
						DataAccess.delete("BVIEWZOOM", new Criteria(new Column(
								"BVIEWZOOM", "ASSOCIATIONID"),
								widgetList.toArray(),
								8));
					}
				}
			} else if (type.equals("cctv")) {
				String cctvid = request.getParameter("id");
				if (cctvid == null) {
					params.resp.prop.put("params", "id");
					params.resp.sendResponse(response, getResponseData(
							params.resp, 5003));
					return;
				} else if ("".equals(cctvid)) {
					params.resp.prop.put("params", "id");
					params.resp.sendResponse(response, getResponseData(
							params.resp, 5006));
					return;
				} else {
					DataAccess.delete("CCTVProperties", new Criteria(
							new Column("CCTVProperties", "CCTVID"), Long
									.valueOf(cctvid),
									0));
					String isAllDashboard = request.getParameter("isAll");
					if (isAllDashboard == null) {
						params.resp.prop.put("params", "isAll");
						params.resp.sendResponse(response, getResponseData(
								params.resp, 5003));
						return;
					}
					if (!isAllDashboard.equalsIgnoreCase("true")) {
						String dashboardName = request.getParameter("name");
						if (dashboardName == null) {
							params.resp.prop.put("params", "name");
							params.resp.sendResponse(response, getResponseData(
									params.resp, 5003));
							return;
						}
						// fetching dashboard id for the given dashboard name
						long dashboardId = dbUtil
								.getDashboardId(dashboardName);
						List widgetList = dbUtil.getWidgetList(dashboardId);
						if (!widgetList.isEmpty()) {
							DataAccess.delete(
									"CCTVZOOM",
									new Criteria(new Column("CCTVZOOM", "CCTVID"), Long
											.valueOf(cctvid),
											0).and(new Column(
											"CCTVZOOM", "ASSOCIATIONID"),
											widgetList.toArray(),
											8));
						}
					} else {
						// Reset zoom settings of all dashboards in this CCTV view
						DataAccess.delete("CCTVZOOM", new Criteria(new Column(
								"CCTVZOOM", "CCTVID"), Long.valueOf(cctvid),
								0));
					}
				}
			}
			params.resp.sendResponse(response,params.resp.generateResponse(NmsUtil
							.GetString("webclient.api.widget.position.reset")));
		} catch (Exception e) {
			throw e;
		}
	}
}
