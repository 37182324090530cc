/*
 * Runs the add-service discovery action: each service name configured for a discovery template is
 * associated with the device through ServiceEditingAPI, and a message is logged for each one.
 * Before doAction runs, removeInvalidnDuplicateTemplates empties the list for ESX, UCS or
 * MON-AGENT devices and then drops names missing from the supported-services Properties, which map
 * a service name to its port. getDispArray4Property and getActionsMap turn that same map into
 * display entries shaped "name (port)" with URL-encoded ids. When no list is given,
 * getServicesInDT supplies this action type's definitions mapped to a template.
 */
package com.calvodex.opmanager.server.re.actions.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.service.ServicesUtil;
import com.adventnet.me.opmanager.server.services.ServiceEditingAPI;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.re.LogBuffer;
import com.calvodex.opmanager.server.re.actions.ActionTypes;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceActionHandler implements ActionHandler
{
	@Override
	public void doAction(OpManagerObject opmObject, List properties, LogBuffer logBuffer, Object dTId)
	{
		// Each entry is a service name taken from an action's PROPERTIES, and the try sits inside
		// the loop, so a failure for one service is printed and the loop goes on to the next.
		for(Object serviceName : properties)
		{
			try {
				// The boolean result of addServiceForDevice decides which of the two localized
				// messages is logged against the service name.
				if(ServiceEditingAPI.getInstance().addServiceForDevice(opmObject.toString(), serviceName.toString()))
				{
					logBuffer.add2ActionBuffer(serviceName, NmsUtil.GetString("webclient.admin.re.rerun.service.asso"), dTId);
				}
				else
				{
					logBuffer.add2ActionBuffer(serviceName, NmsUtil.GetString("webclient.admin.re.rerun.service.alasso"), dTId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public JSONArray getDispArray4Property() throws Exception {
		JSONArray jArray = new JSONArray();
		// A fresh JSONObject is created after each put, so every array element is its own object
		// rather than one instance reused for every entry.
		JSONObject jObject = new JSONObject();
		Properties list = ServicesUtil.getInstance().getSupportedServices();
		for (Map.Entry entry : list.entrySet()) {
			String serviceName = (String) entry.getKey();
			String port = (String) entry.getValue();
			// The service name is URL-encoded for the id, so a name such as "Web Server" gives tId
			// "Web+Server" and dispName "Web Server (port)".
			jObject.put("tId", URLEncoder.encode(serviceName));
			jObject.put("dispName", serviceName + " (" + port + ")");
			jArray.put(jObject);
			jObject = new JSONObject();
		}
		// One fixed entry is appended after all services; its tId is a settings path rather than a
		// service name.
		jObject.put("tId", "Settings/Monitors/SubMonitors/services/Add");
		jObject.put("dispName", NmsUtil.GetString("webclient.admin.re.addnewservice"));
		jArray.put(jObject);
		return jArray;
	}

	@Override
	public void removeInvalidnDuplicateTemplates(OpManagerObject opmObject,
			List templates, Object dTId, LogBuffer logBuffer) {
		// removeInvalidTemplates may clear the list, so the supported-services check only runs
		// when names remain.
		removeInvalidTemplates(opmObject,templates,dTId,logBuffer);
		if(!templates.isEmpty()){
			removeandReturnUnavailableTemplates(templates,dTId);//removes services that are no longer supported
		}
	}

	
	/**
	 * Collects the services that are no longer among the supported services. When templates are given,
	 * those services are also removed from them; otherwise the services of the discovery template are checked.
	 */
	@Override
	public List removeandReturnUnavailableTemplates(List templates,Object dTId) 
	{
		List unavailableTemplates = new LinkedList();
		try
		{
			Properties servicesList = ServicesUtil.getInstance().getSupportedServices();
			// With a list, unsupported names are collected and then removed from the caller's list
			// in place. With null, the template's rows are only checked and nothing is removed.
			if (templates != null) 
			{
				for (Object obj : templates) 
				{
					if(!servicesList.containsKey(obj))
					{
						unavailableTemplates.add(obj);
					}
				}
				// The removal comes after the for-each loop because removing while iterating the
				// same list would throw ConcurrentModificationException.
				templates.removeAll(unavailableTemplates);	
			} 
			else 
			{
				DataObject dO = getServicesInDT(dTId);
				// getServicesInDT returns null when its query failed, and then an empty list is
				// returned.
				if (dO != null) 
				{
					Iterator itr = dO.getRows("ACTIONDEFINITION");
					while (itr.hasNext())
					{
						Row row = (Row) itr.next();
						Object obj = row.get("PROPERTIES");
						// The row's PROPERTIES value is used directly as the lookup key into the
						// supported-services map.
						if(!servicesList.containsKey(obj))
						{
							unavailableTemplates.add(obj);
						}
					}
				}
			}	
		} catch(Exception e) {
			// On an exception, the services collected so far are still returned.
			e.printStackTrace();
		}
		return unavailableTemplates;
	}
	
	/**
	 * Get a list of all services associated with the given discovery template
	 * @param dTId - Discovery template ID
	 */
	private DataObject getServicesInDT(Object dTId) {
		try {
			String actionIds[] = { "ACTIONID" };
			SelectQuery selQ = new SelectQueryImpl(new Table("ACTIONDEFINITION"));
			selQ.addSelectColumn(new Column("ACTIONDEFINITION", "*"));
			selQ.addSelectColumn(new Column("DISCOVERYRULESACTIONMAPPING", "*"));
			// The left join on ACTIONID is combined with a criterion on the mapping table's DTID.
			// Only definitions mapped to dTId come back, so unmapped rows drop out.
			selQ.addJoin(new Join("ACTIONDEFINITION", "DISCOVERYRULESACTIONMAPPING", actionIds, actionIds, Join.LEFT_JOIN));
			selQ.setCriteria(new Criteria(new Column("ACTIONDEFINITION", "ACTIONTYPEID"), ActionTypes.ADDSERVICE.getValue(), QueryConstants.EQUAL)
					.and(new Column("DISCOVERYRULESACTIONMAPPING", "DTID"), dTId, QueryConstants.EQUAL));
			return DataAccess.get(selQ);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null tells removeandReturnUnavailableTemplates that the query failed.
		return null;
	}
	
	/**
	 * Removes unsupported services for different types of devices. Check for Device type &  Agent type. 
	 */
	private void removeInvalidTemplates(OpManagerObject opmObject,List templates, Object dTId, LogBuffer logBuffer) {
		// A device counts as unsupported when its type is ESXServer or UCS System, or its agent
		// type is MON-AGENT, all compared ignoring case. One message is logged with no service
		// name, and the list is cleared so no service is associated.
		if ("ESXServer".equalsIgnoreCase(opmObject.getType())
				|| ("UCS System".equalsIgnoreCase(opmObject.getType()))
				|| ("MON-AGENT".equalsIgnoreCase(opmObject.getAgentType()) )) {
			logBuffer.add2ActionBuffer(null, NmsUtil.GetString("webclient.admin.re.rerun.service.notasso"),dTId);
			templates.clear();
		}
	}
	
	@Override
	public void getActionsMap(Map actionsMap,
			java.util.Iterator actionIte, Object dTId) throws Exception {
		Properties servicesList = ServicesUtil.getInstance().getSupportedServices();
		while (actionIte.hasNext()) {
			Row actionRow = (Row) actionIte.next();
			// getProperty returns null for a name that is not supported, and such rows are left
			// out of actionsMap.
			String port = servicesList.getProperty(actionRow.get("PROPERTIES").toString());
			
			if(port != null) {
				Object actionId = actionRow.get("ACTIONID");
				Properties prop = new Properties();
				prop.put("actionTypeId", ActionTypes.ADDSERVICE.getValue());
				prop.put("actionTypeDispName",NmsUtil.GetString("webclient.admin.re.actions.associateservice"));
				prop.put("tId", URLEncoder.encode(actionRow.get("PROPERTIES").toString()));
				prop.put("dispName", actionRow.get("PROPERTIES")+" ("+port+")");
				prop.put("actionId", actionId);
				// Entries are keyed by ACTIONID, so a repeated id replaces the earlier entry.
				actionsMap.put(actionId, prop);
			}
		}
	}
}
