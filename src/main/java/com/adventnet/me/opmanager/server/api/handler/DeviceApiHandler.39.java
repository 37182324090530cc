package com.adventnet.me.opmanager.server.api.handler;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.GraphConstants;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.ThresholdSupport;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles bulk changes to application monitors, per device or on the graph templates, for AD,
 * MSSQL and Exchange categories.
 */
public class DeviceApiHandler extends DefaultAPIHandler
{

    private Map auditOperations = OpManagerServerUtil.auditOperations;

    /**
     * 
     * The method is handled for Bulk Edit Application Monitors
     * @param request,response
     */	
    public void bulkEditApplicationMonitors(APIRequestParams params,HttpServletRequest request,HttpServletResponse response)throws Exception {

	try{
	    PollAPI pollAPI = (PollAPI)NmsUtil.getAPI("PollAPI");
	    String community = "public";
	    String oids = "";
	    boolean updateAgent = false;
	    String desc="";
	    String thresholdName = "";
	    String MonitorList =request.getParameter("MonitorList");
	    String deviceList =request.getParameter("deviceList");
	    String app =request.getParameter("app");                
	    String pollInterval =request.getParameter("pollInterval");
	    String thresholdValues =request.getParameter("thresholdValue");

	    String param[] = {"MonitorList", "deviceList", "app", "pollInterval", "thresholdValue"};
	    List errList = util.getMissingParams(request, param);
	    List<String> cacheHitRatioMonitors = new ArrayList<String>(3);
	    cacheHitRatioMonitors.add("MSSQLBuffercachehitratio");
	    cacheHitRatioMonitors.add("MSSQL2005CacheHitRatio");
	    cacheHitRatioMonitors.add("MSSQLCacheHitRatio");
	    // Missing parameters (5003) are reported before empty ones (5006).
	    if( !errList.isEmpty() ) {
		params.resp.prop.put("params",util.getListAsString(errList));
		params.resp.sendResponse(response, getResponseData(params.resp,5003));
		return;
	    }
	    errList = util.getEmptyParams(request, param);
	    if( !errList.isEmpty() ) 
	    {
		params.resp.prop.put("params",util.getListAsString(errList));
		params.resp.sendResponse(response, getResponseData(params.resp,5006));
		return;
	    }
	    String deviceNameList[] = deviceList.split(",");
	    String arr[] = MonitorList.split(",");
	    String thresholdValueList[] = thresholdValues.split(",");
	    String pollIntervalList[] = pollInterval.split(",");
	    // Every interval is checked before any monitor is touched, so one bad interval (5009)
	    // leaves all devices unchanged.
	    for(String Interval : pollIntervalList)
	    {
		long PollInterval = Long.parseLong(Interval);
		boolean isIntervalWithinDay = util.isIntervalWithinDay(PollInterval);
		if(!isIntervalWithinDay)
		{
		    params.resp.prop.put("param","pollInterval");
		    params.resp.sendResponse(response, getResponseData(params.resp,5009));
		    return;
		}
	    }
	    for(String device: deviceNameList)                           
	    {
		boolean devicePollagent=util.isAgentMonitoredDevice(device);
		// Reset for each device so the agent request below is sent only for devices whose own
		// periods changed.
		updateAgent = false;
		int count=0;
		for(String graph :arr) 
		{
		    List<String> oidArr=getOIDDataObject(device, graph);
		    Iterator oidArrites = oidArr.iterator();

		    // "N/A" turns thresholding off for this monitor instead of giving a number.
		    boolean removeThreshold = thresholdValueList[count].equals("N/A");
		    long resetValue = -1L;
		    int interval;
		    if(!removeThreshold) {
			resetValue = Long.parseLong(thresholdValueList[count]);
		    }
		    interval = Integer.parseInt(pollIntervalList[count]);
		    while(oidArrites.hasNext()) {
			oids = (String)oidArrites.next();
			// Poll key is graph, lowercased device and OID joined by tabs.
			String key = graph+"\t"+ device.toLowerCase() +"\t"+ oids;
			PolledData editPd = null;
			try {

			    // A null result fails on the next line into the inner catch; the finally only
			    // unlocks a non-null PolledData.
			    editPd = pollAPI.checkOutIfAvailable(key);

			    // This must run before setPeriod below, or the period would always look unchanged.
			    // Intervals are minutes and periods seconds, e.g. 5 becomes 300.
			    if(devicePollagent && !updateAgent && (editPd.getPeriod() != (interval*60))) 
			    {
				updateAgent = true;
			    }				
			    editPd.setCommunity(community);
			    editPd.setPeriod(interval * 60);
			    editPd.setSave(true);

			    Vector thresholdvec = new Vector();
			    if(removeThreshold) 
			    {
				editPd.setThreshold(false);
			    } 
			    else 
			    {
				editPd.setThreshold(true);
				// Name is current millis, a random number from 10000 to 99999, then "1", e.g. 123
				// + 45678 + "1" gives "123456781".
				thresholdName = String.valueOf(System.currentTimeMillis()) + String.valueOf(Math.round((Math.random()*89999)+10000)) + "1";
				Properties thresholdProps = new Properties();

				thresholdProps.setProperty("name", thresholdName);
				thresholdProps.setProperty("THRESHOLDNAME", thresholdName);
				// Any app other than AD or MSSQL is treated as Exchange.
				if(app.equals("AD"))
				{
				    thresholdProps.setProperty("category","AD_Threshold");
				}
				else if(app.equals("MSSQL"))
				{
				    thresholdProps.setProperty("category","MSSQL_Threshold");
				}
				else
				{
				    thresholdProps.setProperty("category","Exchange_Threshold");
				}
				thresholdProps.setProperty("thresholdValue", (resetValue + ""));
				thresholdProps.setProperty("kind", "long");
				thresholdProps.setProperty("sendClear","true");
				thresholdProps.setProperty("clrMessage", "$MONITOR is now back to normal, current value is $CURRENTVALUE $UNITS");
				// Cache hit ratio alerts when the value drops below the threshold and rearms one
				// above it, e.g. 90 rearms at 91. Others alert above it and rearm one below, e.g.
				// 90 rearms at 89.
				if ("MSSQL".equals(app) && cacheHitRatioMonitors.contains(editPd.getName())) {
				    thresholdProps.setProperty("clearThresholdType", "max");
				    thresholdProps.setProperty("thresholdType", "min");
				    thresholdProps.setProperty("rearmValue", (resetValue + 1L)+"");
				} else {
				    thresholdProps.setProperty("clearThresholdType", "min");
				    thresholdProps.setProperty("thresholdType", "max");
				    thresholdProps.setProperty("rearmValue", (resetValue - 1L)+"");
				}				  

				thresholdProps.setProperty("checkNumeric","true");
				thresholdProps.setProperty("message", "$MONITOR is $CURRENTVALUE $UNITS, threshold value for this monitor is $THRESHOLDVALUE $UNITS");
				thresholdProps.setProperty("severity","1");             

				ThresholdSupport.getInstance().addThresholdObject(thresholdName, thresholdProps);
				thresholdvec.addElement(thresholdName);
			    }

			    // To Update threshold with new values
			    editPd.setThresholdNames(thresholdvec);                
			    // The finally below unlocks the checked-out PolledData even when this call throws.
			    pollAPI.modifyPoll(editPd, true);			    			   
			    desc =  graph+"-"+NmsUtil.GetString("webclient.api.monitor.update.success");
			    AuditUtil.getInstance().doAudit( (Long) auditOperations.get("webclient.audit.editdt"), desc, 3, Long.toString(MODBUtil.getInstance().getMoID(device)));
			}
			catch(Exception e) {
			    e.printStackTrace();
			}
			finally 
			{
			    try {
				if(editPd != null) {
				    pollAPI.unlock(editPd);
				}
			    } 
			    catch (Exception e) {
				e.printStackTrace();
			    }
			}
		    }
		    count++;
		}
		if(updateAgent) 
		{
		    // Sent once per device, after all its monitors are edited.
		    AgentUtil.sendRequestbyMoName(device);
		}
	    }
	    // Sent even when some OID edits failed, since those failures are only printed.
	    params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.mssql.successmessage")));
	    return;  

	}
	catch(Exception e) 
	{
	    e.printStackTrace();
	}      
    }

    /**
     * 
     * The method is handled for Bulk Add/Modification of Application Monitors
     * @param request,response
     */	
    public void bulkSaveApplicationMonitors(APIRequestParams params,HttpServletRequest request,HttpServletResponse response)throws Exception {

	boolean isUpdated = false;
	try{
	    PollAPI pollAPI = (PollAPI)NmsUtil.getAPI("PollAPI");
	    String MonitorList =request.getParameter("MonitorList");
	    String app =request.getParameter("app");          
	    String pollInterval =request.getParameter("pollInterval");
	    String thresholdValues =request.getParameter("thresholdValue");

	    OpManagerLogger.printLog(1,"bulkSaveApplicationMonitors - app - "+app);
	    OpManagerLogger.printLog(1,"bulkSaveApplicationMonitors - MonitorList -->"+ MonitorList+", thresholdValues --> "+thresholdValues+", --> pollInterval-"+pollInterval);

	    String param[] = {"MonitorList", "app", "pollInterval", "thresholdValue"};
	    List errList = util.getMissingParams(request, param);
	    if( !errList.isEmpty() ) {
		params.resp.prop.put("params",util.getListAsString(errList));
		params.resp.sendResponse(response, getResponseData(params.resp,5003));
		return;
	    }
	    errList = util.getEmptyParams(request, param);
	    if( !errList.isEmpty() ) {
		params.resp.prop.put("params",util.getListAsString(errList));
		params.resp.sendResponse(response, getResponseData(params.resp,5006));
		return;
	    }

	    String arr[] = MonitorList.split(",");
	    String thresholdValueList[] = thresholdValues.split(",");
	    String pollIntervalList[] = pollInterval.split(",");
	    for(String Interval : pollIntervalList)
	    {
		long PollInterval = Long.parseLong(Interval);
		boolean isIntervalWithinDay = util.isIntervalWithinDay(PollInterval);
		if(!isIntervalWithinDay)
		{
		    params.resp.prop.put("param","pollInterval");
		    params.resp.sendResponse(response, getResponseData(params.resp,5009));
		    return;
		}
	    }

	    List<String> cacheHitRatioMonitors = new ArrayList<String>(3);
	    cacheHitRatioMonitors.add("MSSQLBuffercachehitratio");
	    cacheHitRatioMonitors.add("MSSQL2005CacheHitRatio");
	    cacheHitRatioMonitors.add("MSSQLCacheHitRatio");
	    String addonTableName = "",category="";

	    // Any app other than AD or MSSQL is treated as Exchange.
	    if(app.equals("AD"))
	    {
		addonTableName="ADGRAPHS";
		category="AD_Threshold";
	    }
	    else if(app.equals("MSSQL"))
	    {
		addonTableName="MSSQLGRAPHS";
		category="MSSQL_Threshold";
	    }
	    else
	    {
		addonTableName="XCHGMONITORS";
		category="Exchange_Threshold";
	    }    
	    if("".equals(addonTableName))
	    {
		OpManagerLogger.printLog(1,"bulkSaveApplicationMonitors - addonTableName is Empty");
		return;
	    }

	    DataObject appMonitor = GraphInfoDBUtil.getInstance().getAllApplicationMonitorsDAO(addonTableName);
	    // Incremented at the top of the loop so the continue statements below cannot leave count
	    // out of step with the graph names.
	    int count = -1;

	    for(String graphname : arr) {
		isUpdated = false;
		count++;
		OpManagerLogger.printLog(4,"----------------------------------------------------------");
		OpManagerLogger.printLog(4,"bulkSaveApplicationMonitors - Updating properties of graph ->"+graphname);
		String thresholdOperation = "";
		String thresholdName = "",clearThresholdType , thresholdType, rearmValue = "";
		long graphid = -1l,oldResetValue = -1l, interval = -1L,resetValue = -1L;

		Iterator graphDetails = appMonitor.getRows("GRAPHDETAILS", new Criteria( new Column("GRAPHDETAILS", "GRAPHNAME"), graphname, 0));					
		if( graphDetails.hasNext() ) 
		{
		    Row graphDetailsRow = (Row)graphDetails.next();								
		    graphid = Long.parseLong(graphDetailsRow.get("GRAPHID").toString());									
		}
		// An unknown graph name ends the whole request without a response; graphs earlier in the
		// list stay saved.
		if(graphid == -1l)
		{
		    OpManagerLogger.printLog(1,"bulkSaveApplicationMonitors - Problem while getting graphid of "+app+"-"+graphname);
		    return;
		}
		OpManagerLogger.printLog(4,"bulkSaveApplicationMonitors - graphid of graph ->"+graphid);	
		/***Modifying Default Poll Interval of Graph***/
		interval = Long.parseLong(pollIntervalList[count]);
		OpManagerLogger.printLog(4,"bulkSaveApplicationMonitors - new interval -->"+interval);	
		Iterator iterPolldataTemp = appMonitor.getRows("POLLDATATEMPLATE", new Criteria( new Column("GRAPHDETAILS", "GRAPHNAME"), graphname, 0));					
		if( iterPolldataTemp.hasNext() ) {
		    Row pollDataTempRow = (Row)iterPolldataTemp.next();
		    long oldInterval = Long.parseLong(pollDataTempRow.get("TIMEINTERVAL").toString());
		    // TIMEINTERVAL holds seconds, so the new interval in minutes is scaled first, e.g. 10
		    // minutes compares against 600.
		    if(oldInterval != (interval*60)) {
			OpManagerLogger.printLog(4,"bulkSaveApplicationMonitors - updating interval for graph "+graphname);			
			Properties polldataProperties = new Properties();				
			long protcolID = Long.parseLong(pollDataTempRow.get(GraphConstants.getColumnAlias(GraphConstants.PROTOCOLID)).toString());
			polldataProperties.setProperty(GraphConstants.OID,pollDataTempRow.get(GraphConstants.getColumnAlias(GraphConstants.OID)).toString());
			polldataProperties.setProperty(GraphConstants.TIMEINTERVAL,(interval*60)+"");
			polldataProperties.setProperty(GraphConstants.TIMEAVG,pollDataTempRow.get(GraphConstants.getColumnAlias(GraphConstants.TIMEAVG)).toString());
			polldataProperties.setProperty(GraphConstants.SAVEABSOLUTES,pollDataTempRow.get(GraphConstants.getColumnAlias(GraphConstants.SAVEABSOLUTES)).toString());
			polldataProperties.setProperty(GraphConstants.sSAVE,pollDataTempRow.get(GraphConstants.getColumnAlias(GraphConstants.sSAVE)).toString());
			GraphInfoDBUtil.getInstance().updatePollTemplateRow(polldataProperties,graphid,protcolID);
			OpManagerLogger.printLog(4,"bulkSaveApplicationMonitors - interval Updated for graph "+graphname+" from "+oldInterval+" to "+(interval*60));
			isUpdated = true;
		    } else {
			OpManagerLogger.printLog(4,"bulkSaveApplicationMonitors - no change in interval hence skipping ");
		    }
		}
		/***Modifying and adding threshold of Graph***/
		boolean removeThreshold = false;
		// "Skip" is kept when there is no existing threshold and the value is "N/A", so neither
		// branch below runs.
		thresholdOperation = "Skip";
		removeThreshold = thresholdValueList[count].equals("N/A");
		resetValue = (removeThreshold) ? -1L : Long.parseLong(thresholdValueList[count]);
		OpManagerLogger.printLog(4,"bulkSaveApplicationMonitors - thresholdValue -->"+resetValue);	
		Iterator oldThresholdObj = appMonitor.getRows("THRESHOLDOBJECTS", new Criteria( new Column("THRESHOLDTEMPLATE", "GRAPHID"), graphid, 0));
		if( oldThresholdObj.hasNext() ) {
		    /* If already threshold set and then new thresholdvalue coming then update this threshloodproperties*/
		    Row oldThresholdRow = (Row)oldThresholdObj.next();
		    // Stored value is parsed as a double and truncated, e.g. "90.0" and "90.7" both become
		    // 90, before comparing with the new value.
		    oldResetValue = (long)Double.parseDouble(oldThresholdRow.get("THRESHOLDVALUE").toString());
		    thresholdName = oldThresholdRow.get("NAME").toString();
		    if(removeThreshold) {
			try {
			    OpManagerLogger.printLog(4,"bulkSaveApplicationMonitors - Given threshold value is N/A hence removing THRESHOLDTEMPLATE entry for - "+thresholdName);
			    DataAccess.delete("THRESHOLDTEMPLATE", new Criteria( new Column("THRESHOLDTEMPLATE", "THRESHOLDNAME"), thresholdName, 0));
			} catch(Exception e) {
			    OpManagerLogger.printErr(1,"bulkSaveApplicationMonitors - Unable to remove THRESHOLDTEMPLATE entry for - "+thresholdName, e);
			}
			// Only the THRESHOLDTEMPLATE link is deleted. This continue, like the one below, also
			// skips the audit, even if the interval was changed above.
			continue;
		    } else {
			if(oldResetValue == resetValue) {
			    OpManagerLogger.printLog(4,"bulkSaveApplicationMonitors - no change in thresholdValue so skipping");
			    continue;
			}
			OpManagerLogger.printLog(4,"bulkSaveApplicationMonitors - thresholdValue change in old & new thresholdValue -"+oldResetValue+" & "+resetValue);
			thresholdOperation = "Update";
			isUpdated = true;
		    }
		} else if(!removeThreshold) {
		    /* new thresholdvalue coming then set it*/
		    thresholdOperation = "Add";
		    OpManagerLogger.printLog(4,"bulkSaveApplicationMonitors - thresholdValue not set already adding new one");
		    isUpdated = true;
		}

		// Unlike the edit method, this checks the graph name rather than a PolledData name. The
		// rearm value is computed even when the operation is "Skip", and is then unused.
		if ("MSSQL".equals(app) && cacheHitRatioMonitors.contains(graphname)) {
		    clearThresholdType = "max";
		    thresholdType = "min";
		    rearmValue = (resetValue + 1L) + "";
		} else {
		    clearThresholdType = "min";
		    thresholdType = "max";
		    rearmValue = (resetValue - 1L) + "";
		}


		// Edits the existing threshold in place, keeping its name and template link.
		if("Update".equals(thresholdOperation)){						
		    Properties existingThresholdProps = ThresholdSupport.getInstance().getThresholdObjectProps(thresholdName);
		    existingThresholdProps.setProperty("clearThresholdType",clearThresholdType);
		    existingThresholdProps.setProperty("thresholdValue",resetValue + "");
		    existingThresholdProps.setProperty("thresholdType",thresholdType);
		    existingThresholdProps.setProperty("rearmValue",rearmValue);
		    existingThresholdProps.setProperty("sendClear","true");
		    ThresholdSupport.getInstance().editDefaultThreshold(existingThresholdProps);
		    OpManagerLogger.printLog(4,"bulkSaveApplicationMonitors - thresholdValue updated for graph "+graphname+" from "+oldResetValue+" to "+resetValue);
		} else if("Add".equals(thresholdOperation)){
		    Vector thresholdvec = new Vector();
		    thresholdName = String.valueOf(System.currentTimeMillis()) + String.valueOf(Math.round((Math.random()*89999)+10000)) + "1";
		    Properties thresholdProps = new Properties();
		    thresholdProps.setProperty("name", thresholdName);
		    thresholdProps.setProperty("THRESHOLDNAME", thresholdName);	
		    thresholdProps.setProperty("category",category);
		    thresholdProps.setProperty("thresholdValue", (resetValue + ""));
		    thresholdProps.setProperty("kind", "long");
		    thresholdProps.setProperty("sendClear","true");
		    thresholdProps.setProperty("clrMessage", "$MONITOR is now back to normal, current value is $CURRENTVALUE $UNITS");
		    thresholdProps.setProperty("clearThresholdType", clearThresholdType);
		    thresholdProps.setProperty("thresholdType", thresholdType);
		    thresholdProps.setProperty("rearmValue", rearmValue);
		    thresholdProps.setProperty("checkNumeric","true");
		    thresholdProps.setProperty("message", "$MONITOR is $CURRENTVALUE $UNITS, threshold value for this monitor is $THRESHOLDVALUE $UNITS");
		    thresholdProps.setProperty("severity","1");                  
		    ThresholdSupport.getInstance().addThresholdObject(thresholdName, thresholdProps);

		    thresholdvec.addElement(thresholdName);
		    OpManagerLogger.printLog(4,"bulkSaveApplicationMonitors -new thresholdValue added newThresholdName -"+thresholdName);

		    // Links the new threshold to the graph, enabled, so the graph's monitors pick it up.
		    DataObject thresholdTempDAO = DataAccess.constructDataObject();
		    Row thresholdTempRow =  new Row("THRESHOLDTEMPLATE");
		    thresholdTempRow.set("GRAPHID",graphid);
		    thresholdTempRow.set("THRESHOLDNAME",thresholdName);
		    thresholdTempRow.set("THRESHOLDENABLED","true");                    
		    thresholdTempDAO.addRow(thresholdTempRow);
		    DataAccess.add(thresholdTempDAO);
		    OpManagerLogger.printLog(4,"bulkSaveApplicationMonitors -new thresholdValue added in THRESHOLDTEMPLATE -"+thresholdName);
		}
		if(isUpdated) {
		    String desc= graphname+" - "+NmsUtil.GetString("UpdatedSuccessFully");
		    // Audited with "-1" as the object id because the change is to the template, not to one
		    // device.
		    AuditUtil.getInstance().doAudit( (Long) auditOperations.get("webclient.audit.editdt"), desc, 3, "-1");
		}
	    }

	    params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.mssql.successmessage")));
	    return;  

	}
	catch(Exception ex) 
	{
	    ex.printStackTrace();
	}
    }

}
