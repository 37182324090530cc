package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.iam.xss.XSSUtil;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.MonitoringLogger;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.nms.util.NmsUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceApiHandler extends DefaultAPIHandler{
	
	/**
	 * Lists monitors for the threshold editor. "type" is required; "VMwareDatastoreMonitors"
	 * returns datastore graph definitions, and any other value returns partition and disk polled
	 * data, narrowed by the optional filters. An empty or "all" filter value applies no filter.
	 */
	public void getPerformanceMonitorsForEditThreshold(APIRequestParams paramsObj, HttpServletRequest request, HttpServletResponse response)throws Exception{
		String category = request.getParameter("category");
		// View by param
		String bview = request.getParameter("bview");
		String protocol = request.getParameter("protocol");
		String type =request.getParameter("type");
		String logicalGroup = request .getParameter("logicalGroup");
		PreparedStatement stmt=null;
		ResultSet rs=null;	
		List<Properties> records = new ArrayList<Properties>();
		List<String> args = new ArrayList<String>();
		if(type != null && !"".equals(type)){
		try{
			String query;
			String groupQuery;
			if(type.equals("VMwareDatastoreMonitors")){
				 query = "Select GRAPHID,GRAPHNAME,DESCRIPTION,YAXISTEXT,DISPLAYNAME from GRAPHDETAILS where GraphID in (Select GraphID from VENDORSUBCATEGORYDETAILS where SUBCATEGORYNAME = 'VMware-Datastore Monitors')";
				 stmt = NmsUtil.relapi.getConnectionPool().getConnection().prepareStatement(query);
				 rs = stmt.executeQuery();
				 if(rs == null){
					 paramsObj.resp.sendResponse(response, util.listToJSON(records));
					 return;
				 }
				 while(rs.next()){
					 	Properties props = new Properties();
					 	props.put("id", rs.getLong(1));
					 	props.put("graphName",rs.getString(2));
					 	props.put("description",rs.getString(3));
						props.put("units",rs.getString(4));
						props.put("displayName",rs.getString(5));
						records.add(props);
				 }
			}else{
				query = "Select ID,PolledData.Name,Agent,Protocol,PolledData.POLICYNAME,SSave,GRAPHDETAILS.DISPLAYNAME,ManagedObject.DISPLAYNAME from PolledData inner join OpManagerObject on PolledData.agent = OpManagerObject.NAME inner join GRAPHDETAILS on GRAPHDETAILS.GRAPHNAME = PolledData.POLICYNAME inner join ManagedObject on OpManagerObject.NAME = ManagedObject.NAME";
				// This "?" is the first placeholder, so its value must be the first entry in args.
				groupQuery =" where ID in (select PollID from GRAPHTOPOLLMAP inner join GRAPHDETAILS on GRAPHTOPOLLMAP.graphid=GRAPHDETAILS.graphid where graphName in ('PartitionWiseDiskDetails','CLI-PartitionDetails','WMI-PartitionDetails',?))";
				args.add("VMware-vmPartitionDetails");
				if (category != null && !"".equals(category)	&& !(category.equals("all"))) {
					// This join is added only under the same condition as the CATEGORYID filter
					// below. It must come before groupQuery, because that supplies the WHERE
					// clause.
					query += " inner join CategoryDefinition on OpManagerObject.CATEGORY=CategoryDefinition.CATEGORYNAME";
				}
				query += groupQuery;
				if (util.getUserName() != null)	{
					// This filter adds nothing to args, so placeholder positions stay as they are.
					query = query+ " AND ManagedObject.NAME IN (Select ManagedObject.NAME from ManagedObject " + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", util.getUserName()) + ") ";
				}
				if (protocol != null && !"".equals(protocol) && !(protocol.equals("all"))) {
					query += " AND Protocol =?";
					args.add(protocol);
				}
				if (category != null && !"".equals(category) && !(category.equals("all"))) {
					query += " AND CATEGORYID=?";
					// Drops the first three characters of the category value and binds the rest. A
					// value of three characters or fewer throws, and the request returns an empty
					// list.
					args.add(category.substring(3));
				}
				if (bview != null && !"".equals(bview) && !(bview.equals("all"))) {
					query += "AND Agent in (select MEMBERNAME  from GroupTable Inner Join ManagedObject on  GroupTable.MEMBERNAME=ManagedObject.NAME where  ManagedObject.TYPE NOT IN('MOGroup','Rack','Floor') and GroupTable.NAME=?)";
					args.add(bview);
				}
				if (logicalGroup != null && !"".equals(logicalGroup)&& !(logicalGroup.equals("all"))) {
					// Drops the first six characters of the logicalGroup value and parses the rest
					// as a long.
					String groupids =LogicalGroupUtil.getInstance().getLogicalGroupChildGroups(Long.parseLong(logicalGroup.substring(6)));
					query += "AND Agent in (select ManagedObject .NAME  from ManagedObject Inner Join LOGICALGROUPTODEVICE on  LOGICALGROUPTODEVICE.MOID=ManagedObject.MOID  Inner Join LOGICALGROUP ON LOGICALGROUPTODEVICE.GROUPID=LOGICALGROUP.GROUPID where  ManagedObject.TYPE NOT IN('MOGroup','Rack','Floor') and LOGICALGROUP.GROUPID IN (?))";
					args.add(groupids);
				}
				stmt = ConnectionPool.getInstance().getPreparedStatement(query);
				// numeric arguments are bound as long, the rest as string
				for(int i = 0; i < args.size(); i++){
					try{
						Long id = Long.parseLong(args.get(i));
						stmt.setLong(i+1,id);
					}catch(Exception e){
						try{
							stmt.setString(i+1, args.get(i));
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
				}
				rs = stmt.executeQuery();
				if(rs != null){
					 while(rs.next()){
						 	Properties props = new Properties();
						 	props.put("id", rs.getLong(1));
						 	props.put("monitorName",rs.getString(2));
						 	props.put("deviceName",rs.getString(3));
							props.put("protocol",rs.getString(4));
							props.put("POLICYNAME",rs.getString(5));
							props.put("SSave",rs.getString(6));
							// Builds the display name as graph display name, then "-", then
							// monitor name.
							props.put("displayName", rs.getString(7)+"-"+rs.getString(2));
							props.put("devDispName", rs.getString(8));
							records.add(props);
					 }
				}else{
					paramsObj.resp.sendResponse(response, util.listToJSON(records));
					return;
				}
			}
		}catch(Exception e){
			// Failures are only logged. Whatever rows were collected before the failure, possibly
			// none, are still sent below.
			e.printStackTrace();
		}finally{
			OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs,stmt);
		}
		paramsObj.resp.sendResponse(response, util.listToJSON(records));
		return;
	}else{
		// A missing or empty "type" is answered with error 5009, naming "type" as the bad
		// parameter.
		paramsObj.resp.prop.put("param", "type");
		paramsObj.resp
				.sendResponse(response, getResponseData(paramsObj.resp, 5009));
		return;
	}
	}
	/**
	 * Applies one set of threshold parameters from the request to every graph in "selectedGraphs".
	 * Graphs saved before a later validation failure stay saved.
	 */
	public void updateThresholdForPerfMonitors(APIRequestParams paramsObj, HttpServletRequest request, HttpServletResponse response)throws Exception {
		String graphDataStr =request.getParameter("selectedGraphs");
		List errList = new ArrayList();
		String message = "";
		boolean failed = false;
		// Only "3" is honoured; any other value, or none, gives "1".
		String numericType = "1";
		if(request.getParameter("numericType") != null && request.getParameter("numericType").equals("3")){
			numericType = "3";
		}
		if(XSSUtil.detectXSS(request.getParameter("oid"))){
			paramsObj.resp.prop.put("param", "oid");
			paramsObj.resp.sendResponse(response, getResponseData(
					paramsObj.resp, 5009));
			return;
		}
		try{
			JSONArray graphDataJSON = new JSONArray(graphDataStr);
			JSONObject[] graphDetailsList = new JSONObject[graphDataJSON.length()];
			for (int i = 0; i < graphDetailsList.length; i++) {
				graphDetailsList[i] = graphDataJSON.getJSONObject(i);
				String sSave = (String)graphDetailsList[i].get("isGraphNeeded");
				String policyName = (String)graphDetailsList[i].get("policyName");
				String deviceName = (String)graphDetailsList[i].get("name");
				String graphName = (String)graphDetailsList[i].get("graphName");
				if(deviceName == null)
					errList.add("name");
				if(policyName == null)
					errList.add("policyName");
				if(sSave == null && !Boolean.parseBoolean(sSave))
					errList.add("isGraphNeeded");
				String[] graphs = {"THRESHOLDNAME", "YAXISTEXT", "type", "interval", "FAILURETHRESHOLD","timeAvg"};
				String[] beanProps = {"thresholdName", "yaxisText", "type", "interval", "failureThreshold","timeAvg"};
				for (int k = 0; k < beanProps.length; k++) {
					if (request.getParameter(beanProps[k]) == null) {
						errList.add(beanProps[k]);
					}
				}
				// errList is never cleared, so the first missing field ends the whole request.
				if (!errList.isEmpty()) {
					paramsObj.resp.prop.put("params", util.getListAsString(errList));
					paramsObj.resp.sendResponse(response, getResponseData(
							paramsObj.resp, 5003));
					return;
				}
				// A non-numeric interval throws and falls to the generic failure response in the
				// catch.
				long PollInterval = Long.parseLong(request.getParameter("interval"));
				boolean isIntervalWithinDay = util.isIntervalWithinDay(PollInterval);
		    	if(!isIntervalWithinDay){
		    		paramsObj.resp.prop.put("param", "interval");
					paramsObj.resp.sendResponse(response, getResponseData(
							paramsObj.resp, 5009));
					return;
		    	}
		    	Properties p = new Properties();
				p.setProperty("deviceName", deviceName);
				p.setProperty("policyName", policyName);
				p.setProperty("name", graphName);
				p.setProperty("sSave", sSave);
				p.put("checkNumeric", "true");
				p.put("numericType", numericType);
				String fieldExceeds = "";

				// Collects a threshold only for severities that have a non-blank value or text
				// value. REARM is never added; only its clear message length is checked.
				Set<Properties> thresholdSet = new HashSet<Properties>();
				for (OpmCommonUtil.Severity severity : OpmCommonUtil.Severity.values()) {
		            if (severity == OpmCommonUtil.Severity.REARM) {
		                if (request.getParameter("rearmValue") != null && request.getParameter("rearmTextValue") != null && request.getParameter("clrMessage") != null
		                        && request.getParameter("clrMessage").length() > 250) {
		                    fieldExceeds += "clrMessage, ";
		                }
		            } else {
		                String sevInLowCase = severity.toString().toLowerCase();
		                if ((request.getParameter(sevInLowCase + "ThresholdValue") != null && !request.getParameter(sevInLowCase + "ThresholdValue").toString().trim().equals(""))
		                        || (request.getParameter(sevInLowCase + "ThresholdTextValue") != null && !request.getParameter(sevInLowCase + "ThresholdTextValue").toString().trim().equals(""))) {
		                    thresholdSet.add(APIUtil.getInstance().getThresholdPropertyForSeverity(severity, request));
		                    if (request.getParameter(sevInLowCase + "Message") != null && request.getParameter(sevInLowCase + "Message").length() > 250) {
		                        fieldExceeds += sevInLowCase + "Message, ";
		                    }
		                }
		            }
		        }
				if (!"".equals(fieldExceeds)) {
		            paramsObj.resp.sendResponse(response, paramsObj.resp.getErrorResponse(5008,
		                    MessageFormat.format(NmsUtil.GetString("webclient.admin.url.name.length"), fieldExceeds.substring(0, fieldExceeds.length() - 2), 250)));
		            return;
		        }
		        if (thresholdSet.isEmpty()) {
		            p.put("THRESHOLDENABLED", "false");
		        } else {
		            p.put("thresholdSet", thresholdSet);
		            p.put("THRESHOLDENABLED", "true");
		        }
		        // graphs and beanProps are parallel arrays. Request parameter beanProps[j] is
		        // stored under graphs[j], so "thresholdName" is stored as "THRESHOLDNAME". Both
		        // arrays must keep the same length and order.
		        for (int j = 0; j < graphs.length; j++) {
					String str = graphs[j];
					p.setProperty(str, request.getParameter(beanProps[j]));
				}

		        MonitoringLogger.printLog(1, "updateThresholdForPerfMonitors API : updating the monitor threshold props -> " + p);
		        message = util.saveMonitorThreshold(p);
		        MonitoringLogger.printLog(1, "updateThresholdForPerfMonitors API : message -> " + message);
		        // A null result marks failure, but the loop goes on to the remaining graphs. One
		        // failure response is sent at the end; otherwise the last message is returned.
		        if (message == null) {
		            MonitoringLogger.printLog(4, "DeviceApiHandler:: Threshold details configuring failed for " + deviceName + " graph Name :" + policyName);
		            if (!failed) {
		                failed = true;
		            }
		        }
			}
			if (failed) {
				paramsObj.resp.sendResponse(response,
						paramsObj.resp.getErrorResponse(5000,
								NmsUtil.GetString("webclient.vimonitor.threshold.update.failure")));
				return;
			}
			paramsObj.resp.sendResponse(response, paramsObj.resp.generateResponse(message));
		}catch(Exception e){
			paramsObj.resp.sendResponse(response,
					paramsObj.resp.getErrorResponse(5000,
							NmsUtil.GetString("webclient.vimonitor.threshold.update.failure")));
			e.printStackTrace();
		}
	
	}

}
