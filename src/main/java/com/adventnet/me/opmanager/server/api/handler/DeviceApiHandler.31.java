package com.adventnet.me.opmanager.server.api.handler;
import com.adventnet.me.opmanager.mssql.MSSQLMonitoringUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorDBUtil;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorUtil;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.DataCollectionForDevice;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.server.util.OpManagerLicenseUtil;
import com.me.opmanager.server.cache.PolledDataCache;
import com.me.opmanager.server.cache.PolledDataCacheHandler;
import com.me.opmanager.server.cache.PolledDataCacheUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceApiHandler extends DefaultAPIHandler{

        public void saveFolderDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
                         String folderPath = request.getParameter("folderpath");
                         String devicename = request.getParameter("devicename");
                         String interval = request.getParameter("interval");
                         String tempName=request.getParameter("monitorname");
                          if(tempName ==  null){
         					params.resp.prop.put("params", "monitorname");
                      		params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                      		
                      		return;
         		}
         		if(tempName.trim().equals("")){
         			params.resp.prop.put("params", "monitorname");
         			params.resp.sendResponse(response, getResponseData(params.resp, 5006));
         			
         			return;
         		}
         		if(folderPath ==  null){
         			params.resp.prop.put("params", "folderpath");
              		params.resp.sendResponse(response, getResponseData(params.resp, 5003));
              		
              		return;
         		}
         		if(folderPath.trim().equals("")){
         			params.resp.prop.put("params", "folderpath");
         			params.resp.sendResponse(response, getResponseData(params.resp, 5006));
         			
         			return;
         		}
         		if(interval ==  null){
         			params.resp.prop.put("params", "Interval");
              		params.resp.sendResponse(response, getResponseData(params.resp, 5003));
              		
              		return;
         		}
         		if(interval.trim().equals("")){
         			params.resp.prop.put("params", "Interval");
         			params.resp.sendResponse(response, getResponseData(params.resp, 5006));
         			
         			return;
         		}
         		 boolean isIntervalWithinDay = util.isIntervalWithinDay(Long.parseLong(interval));
              if(!isIntervalWithinDay){
        	 	 params.resp.prop.put("param", "Interval");
        	 	  params.resp.sendResponse(response, getResponseData(params.resp, 5009));
        	 	  
        	  		return;
              }
                 boolean monPresent = FileMonitorDBUtil.getInstance().isMonitorNamePresent(tempName,"FOLDER");
                 String msg = null;
         		if (monPresent) {
         			
         			msg = NmsUtil.GetString("webclient.map.filemonitor.monitorname.alreadyexist.alert");
         			params.resp.sendResponse(response,params.resp.getErrorResponse(5000, msg));
         			return;
         		}

         		MODBUtil.getInstance().getMoID(request.getParameter("devicename"));
         		try {
         			OpManagerObject  opmObj = OpManagerDBUtil.getInstance().getMO(devicename);
         			if(opmObj.getAgentType() != null && opmObj.getAgentType().equalsIgnoreCase("MON-AGENT")){
		 				params.resp.sendResponse(response,params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.agent.monitors.notsupported")));
		 				
		 				return;
		 			}
         			HRDetails  hrd = HostResourceAPI.getInstance().getObject(devicename,opmObj.getType());
         			Hashtable<String, String> args = new Hashtable<String, String>();
    	            args.put("folderPath", folderPath);
    	            args.put("operation", String.valueOf(1));
    	            Hashtable dataFetchHash = FileMonitorUtil.getInstance().executeVBScripting(opmObj,hrd,args);

         			     Map dataFetchVal = FileMonitorUtil.getInstance().getMonitorvalues(
         					dataFetchHash);
         			long commonPollId = FileMonitorDBUtil.getInstance().saveFolderInformation(request,
         					dataFetchVal);

 				hrd = null;
         			String paramAsTem = request.getParameter("chksaveAsTemplate");
         			if (paramAsTem != null) {
         				Properties tempProps = new Properties();
         				tempProps.setProperty("tempName",
         						request.getParameter("monitorname"));
         				String description = request.getParameter("tempDesc");
         				if (description != null) {
         					tempProps.setProperty("tempDesc", description);
         				} else {
         					tempProps.setProperty("tempDesc",
         							NmsUtil.GetString("No Description"));
         				}
         				tempProps.setProperty("tempMonPath",
         						request.getParameter("folderpath"));
         				tempProps.setProperty("tempMoninterval",
         						request.getParameter("interval"));
         				tempProps.setProperty("tempWildCard",
         						request.getParameter("wildCard"));
         				if (request.getParameter("chksubfldr") != null) {
         					tempProps.setProperty("isSubFolder",
         							request.getParameter("chksubfldr"));
         				}

         				DataObject templateDO = FileMonitorDBUtil.getInstance().saveTemplate(
         						request, (Properties) tempProps, "FOLDER");
         				FileMonitorDBUtil.getInstance().saveMonAssocTem(request,
         						commonPollId, templateDO);
         			}
         		} catch (Exception ex) {
         			ex.printStackTrace();
         		}
      			params.resp.sendResponse(response,params.resp.generateResponse(NmsUtil.GetString("webclient.devices.details.graphconf")));
                		

        }
	
		public void checkFileExistence(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
							String filePath=  request.getParameter("filepath");
                			String devicename=request.getParameter("devicename");
                			OpManagerObject opmObj = null;
                			 Map dataFetchVal=null;
             				 Map<String,String> responseMap= new HashMap<String, String>();
             				 
							try {
								
								opmObj = OpManagerDBUtil.getInstance().getMO(devicename);
								
								if(opmObj.getAgentType() != null && opmObj.getAgentType().equalsIgnoreCase("MON-AGENT")) {
			         				
			         				dataFetchVal = FileMonitorUtil.getInstance().checkFileExistsUsingAgent(devicename,null,filePath);
			         			}
								else {						
									HRDetails  hrd = HostResourceAPI.getInstance().getObject(devicename,opmObj.getType());
				                	Hashtable dataFetchHash =FileMonitorUtil.getInstance().executeVBScripting(devicename,opmObj,hrd,filePath,"File.vbs",1);

				                	dataFetchVal =FileMonitorUtil.getInstance().getMonitorvalues(dataFetchHash);
				                	hrd = null;
								}
				                  if(dataFetchVal.get("ErrorMsg")!=null)
			    				  {
			    					  responseMap.put("ErrorMessage",(String) dataFetchVal.get("ErrorMsg"));
									if((String) dataFetchVal.get("FileExist")!=null)
									{
										responseMap.put("FileExist",(String) dataFetchVal.get("FileExist"));
									}
									else
									{

										responseMap.put("FileExist",(String) dataFetchVal.get("ErrorMsg"));
									}

								  }
								else
								{
									  responseMap.put("FileExist",(String) dataFetchVal.get("FileExist"));
									  responseMap.put("FilePath", filePath);
									  responseMap.put("LastModifiedDate", (String) dataFetchVal.get("LastModifiedDate"));
								}
             				}catch(Exception e){
             					e.printStackTrace();
             				}
                			
                			
    		            	params.resp.sendResponse(response,util.mapToJSON( responseMap));
                			
                		
		}
	
	
		public void checkFolderExistence(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
                			String folderPath= request.getParameter("folderpath");
                			String devicename=request.getParameter("devicename");
                			OpManagerObject opmObj = null; 
                			Map dataFetchVal;
                			Map<String,String> responseMap= new HashMap<String, String>();
							try {
								opmObj = OpManagerDBUtil.getInstance().getMO(devicename);
								HRDetails  hrd = HostResourceAPI.getInstance().getObject(devicename,opmObj.getType());
			                    Hashtable<String, String> args = new Hashtable<String, String>();
			    	            args.put("folderPath", folderPath);
			    	            args.put("operation", String.valueOf(1));
			    	            Hashtable dataFetchHash =FileMonitorUtil.getInstance().executeVBScripting(opmObj,hrd,args);

			                    	dataFetchVal =FileMonitorUtil.getInstance().getMonitorvalues(dataFetchHash);
			                    	hrd =null;
				                 if(dataFetchVal.get("ErrorMsg")!=null)
			    				  {
				                	if(dataFetchVal.get("ErrorCode")!=null)
				                	{
				                		responseMap.put("ErrorMessage",FileMonitorUtil.getErrorDescription(Integer.valueOf((String) dataFetchVal.get("ErrorCode")), (String) dataFetchVal.get("ErrorMsg")));

				                	}
				                	else
				                	{
				                		responseMap.put("ErrorMessage",(String) dataFetchVal.get("ErrorMsg"));

				                	}
									if((String) dataFetchVal.get("FolderExist")!=null)
									{
										responseMap.put("FolderExist",(String) dataFetchVal.get("FolderExist"));
									}
									else
									{

										responseMap.put("FolderExist",(String) dataFetchVal.get("ErrorMsg"));
									}

								  }
								else
								{
									responseMap.put("FolderExist",(String) dataFetchVal.get("FolderExist"));
									responseMap.put("FolderPath", folderPath);
								}

             				}catch(Exception e){
             					e.printStackTrace();
             				}
                			
                			
    		            	params.resp.sendResponse(response,util.mapToJSON( responseMap));
                			
                		
		}
		public void checkFileFolderNameExistence(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
					Map<String,Object> responseMap= new HashMap<String, Object>();
					String monitorType = request.getParameter("monitorType");
                     try {
                    	  boolean isPresent= FileMonitorDBUtil.getInstance().isMonitorNamePresent(request.getParameter("monitorName"), monitorType);
                    	  
                    	  responseMap.put("isPresent", isPresent );
                    	  responseMap.put("monitorType", monitorType );
     				}catch(Exception e){
     					e.printStackTrace();
     				}
        			
        			
	            	params.resp.sendResponse(response,util.mapToJSON( responseMap));
		}

		public void getMSSQLDashboardData(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
			
				String nameOfTheMO = request.getParameter("name");
				OpManagerObject obj =  util.getMO(nameOfTheMO);
				Map toReturn = new HashMap();
				Map<String, List<Properties>> groupMap = new HashMap<String, List<Properties>>();
				Map lastCollVals = null;
				if (obj == null) {
					 params.resp.prop.put("param", "name");
					 params.resp.sendResponse(response,getResponseData(params.resp, 5009));
					 
					 return;
				}
	                String selectedInstanceName = "";
	                String instanceName = request.getParameter("instanceName");
	                
	                
	                if(instanceName == null  || "".equals(instanceName.trim())){ // when no instance name is selected load the instances below
	                    List instanceList = util.getMSSQLInstanceNames(nameOfTheMO);
	            		// give priority to default instance.
	                    
	                    if(instanceList.contains("DEFAULT")){
	                    	selectedInstanceName = "DEFAULT";
	                    }else
	                    {
	                    	selectedInstanceName = instanceList.get(0).toString();
	                    }
	                }else{
	                    selectedInstanceName = instanceName;
	                }
	    			List statusList = new ArrayList();
				boolean isDefaultInstance = false;
	                if(LicenseUtil.getInstance().isAddonEnabled("MSSQLMonitoring")) { // NO I18N
						Properties mssqlMonStatus;
						
					if(!PolledDataCacheUtil.isCacheEnabled()) {	
						String statsTableName = ReportUtil.getInstance().getTodayRawTableName(obj.getProbeID());
						lastCollVals = DataCollectionForDevice.getLastCollectedValuesForAllMonitors(nameOfTheMO, statsTableName);
					}
				    Vector totSQLAlarms = MSSQLMonitoringUtil.getMSSQLAlarms(nameOfTheMO,selectedInstanceName.trim());
	                 mssqlMonStatus = MSSQLMonitoringUtil.getMSSQLStatus(totSQLAlarms);
					mssqlMonStatus.setProperty("instanceName", selectedInstanceName);
					mssqlMonStatus.setProperty("statusImg", "images/status"+ mssqlMonStatus.getProperty("status")+ ".gif");
					if(mssqlMonStatus != null && !mssqlMonStatus.isEmpty()) {
						statusList.add(mssqlMonStatus);
					}
				    toReturn.putAll(MSSQLMonitoringUtil.getMSSQLDashboardDetails(nameOfTheMO,selectedInstanceName));
					List<String> databaseList = (List<String>)toReturn.get("MSSQLDatabases");
					Properties props =  (Properties)toReturn.get("MSSQLMonitors"); // monitor lists keyed by monitor group
					List dummyList = new ArrayList();
					String policyName = null,oid = null;
					// used to format the collected values
					OpManagerLicenseUtil formatUtil = OpManagerLicenseUtil.getInstance();
					String[] generalMSSQLData = new String[] {"MSSQLAvgLockWaitTimems","MSSQLNumberofDeadlocksPersec","MSSQLSQLCompilationsPersec","MSSQLLoginsPersec",		"MSSQLPageSplitsPersec","MSSQLUserConns","MSSQLCacheHitRatio","MSSQLSQLCacheMemory","MSSQLGrantedWorkspaceMemory","MSSQLTotMemNeeded","MSSQLLazyWritesPerSec","MSSQLPagereadsPersec","MSSQLBuffercachehitratio","MSSQLAverageDiskTimePerRead","MSSQLAverageDiskTimePerWrite"};
					String policyDetails = "[{\"MSSQLAvgLockWaitTimems\":{\"displayName\":\"Average Lock Wait Time\",\"monitorName\":\"Locksrelated\"}}, {\"MSSQLNumberofDeadlocksPersec\":{\"displayName\":\"Number of DeadLocks per sec\",\"monitorName\":\"Locksrelated\"}}, {\"MSSQLSQLCompilationsPersec\":{\"displayName\":\"SQL Compilations per sec\",\"monitorName\":\"General\"}}, {\"MSSQLLoginsPersec\":{\"displayName\":\"Logins per sec\",\"monitorName\":\"General\"}}, {\"MSSQLPageSplitsPersec\":{\"displayName\":\"Page Splits per sec\",\"monitorName\":\"General\"}}, {\"MSSQLUserConns\":{\"displayName\":\"Active Database Connections\",\"monitorName\":\"General\"}}, {\"MSSQLCacheHitRatio\":{\"displayName\":\"Cache Hit Ratio\",\"monitorName\":\"Cache\"}}, {\"MSSQLSQLCacheMemory\":{\"displayName\":\"SQL Cache Memory\",\"monitorName\":\"Memory\"}}, {\"MSSQLGrantedWorkspaceMemory\":{\"displayName\":\"Granted Workspace Memory\",\"monitorName\":\"Memory\"}}, {\"MSSQLTotMemNeeded\":{\"displayName\":\"Excess Total Committed Memory Needed\",\"monitorName\":\"Memory\"}}, {\"MSSQLLazyWritesPerSec\":{\"displayName\":\"Lazy Writes per sec\",\"monitorName\":\"Buffer\"}}, {\"MSSQLPagereadsPersec\":{\"displayName\":\"Page Reads per sec\",\"monitorName\":\"Buffer\"}}, {\"MSSQLBuffercachehitratio\":{\"displayName\":\"Buffer Cache Hit Ratio\",\"monitorName\":\"Buffer\"}}, {\"MSSQLAverageDiskTimePerRead\":{\"displayName\":\"Average Disk time per read\",\"monitorName\":\"Resource Pool Stats\"}}, {\"MSSQLAverageDiskTimePerWrite\":{\"displayName\":\"Average Disk time per write\",\"monitorName\":\"Resource Pool Stats\"}}]";
					JSONArray policyJson = new JSONArray(policyDetails);
					List<String> generalMSSQLList = Arrays.asList(generalMSSQLData);
					// general policies not yet placed in any group
					List<String> dupList = new ArrayList<String>(generalMSSQLList);
					if(props.size()>2){
					    props.remove("Message");
					    props.remove("icon");
						for(Iterator itr = props.keySet().iterator(); itr.hasNext();){
							try{
							List<Properties> monList = new ArrayList<Properties>();
							String key = (String)itr.next();
							List monitorsVect =  (List)props.get(key);
							for(Iterator iterator=monitorsVect.iterator();iterator.hasNext();){
								Properties prop = (Properties)iterator.next();
								Properties monProp = new Properties();
								if((policyName = (String)prop.get("policyName")) != null ){
									if(policyName.equalsIgnoreCase("MSSQLActiveTransactions") || policyName.equalsIgnoreCase("MSSQLLogFilesUsedPercent") || policyName.equalsIgnoreCase("MSSQLDataFilesSizeKB")|| policyName.equalsIgnoreCase("MSSQLTransactionsPersec") || policyName.equalsIgnoreCase("MSSQLLogCacheHitRatio"))
										dummyList.add(prop);
									if(!generalMSSQLList.contains(policyName)) // keep only the general MSSQL dashboard monitors
										continue;
									monProp.put("policyName", policyName = (String)prop.get("policyName"));
									monProp.put("displayName",prop.get("displayName"));
									monProp.put("oid", oid = (String)prop.get("oid"));
									if((String)prop.get("thresholdStatus") != null)
									monProp.put("thresholdSeverity", (String)prop.get("thresholdStatus"));
									Map dataMap =  null;
									if(PolledDataCacheUtil.isCacheEnabled()) {
										long pdId = Long.parseLong(prop.getProperty("ID"));
										String protocol = prop.getProperty("Protocol");
										String groupName = prop.getProperty("groupName");
										PolledDataCache pdc = PolledDataCacheHandler.getInstance().getPolledData(pdId, protocol, groupName);
										if(pdc != null) {
											synchronized (pdc) {
												dataMap=  PolledDataCacheUtil.getInstanceValuesMap(pdc);
											}	
										}
									}else {
										String polledDataKey = new StringBuilder(policyName).append("-").append(nameOfTheMO).append("-").append(oid).toString();
										dataMap = (Map)lastCollVals.get(polledDataKey);	
									}
									
									if(dataMap !=  null){
										if(!dataMap.isEmpty()) {
								    	for(Object value : dataMap.values()){
											monProp.put("value",formatUtil.formatValue(value).toString()+" "+prop.getProperty("YAXISTEXT")); // added y-axis text for MSSQL
								    	}
										}
									}
									else{// no collected value found for this monitor
										monProp.put("value", "N/A");
										if(policyName.equalsIgnoreCase("MSSQLActiveTransactions") || policyName.equalsIgnoreCase("MSSQLLogFilesUsedPercent") || policyName.equalsIgnoreCase("MSSQLDataFilesSizeKB")|| policyName.equalsIgnoreCase("MSSQLTransactionsPersec") || policyName.equalsIgnoreCase("MSSQLLogCacheHitRatio"))
											dummyList.add(prop);
									}
									monList.add(monProp);
									dupList.remove(policyName);
								}

							}
					    if(!monList.isEmpty()){
					    	groupMap.put(key.replaceAll("[^\\w]", ""), monList);
					    }
					} catch(Exception e){
							e.printStackTrace();
						}
					}
					}
			try{
			if(groupMap != null && dupList.size() > 0){
				String monitorName = null;
					           for(Map.Entry< String,List<Properties>> entryGroupMap : groupMap.entrySet()){
							
					           for(int i=0;i<policyJson.length();i++)	{	   
					        	   JSONObject jsonObj = policyJson.getJSONObject(i);
					        	    Iterator keys = jsonObj.keys();
					        	    if(!keys.hasNext())
					        	    	continue;
					        	    String keyStr = (String)keys.next();
					        	    if(!dupList.contains(keyStr))
					        	    	continue;
					        	    JSONObject details = (JSONObject)jsonObj.get(keyStr);
					        	    if((entryGroupMap.getKey().toString()).equals((monitorName =(String)details.get("monitorName") ))){
					        	    	
									Properties propsToAppend = new Properties();// placeholder entry with N/A values
									propsToAppend.put("policyName", keyStr);
									propsToAppend.put("displayName", details.get("displayName"));
									propsToAppend.put("oid", "N/A");
									propsToAppend.put("thresholdSeverity", "NotEnabled");
									propsToAppend.put("value", "N/A");
									entryGroupMap.getValue().add(propsToAppend);
									
									 dupList.remove(keyStr);
					        	}
					        }
				           }
			}
			
				if(dupList.size() > 0){
		            ArrayList<Properties> monitorPropertiesList = new ArrayList<Properties>();
					for(String additionalPolicyNames : dupList){
					
						for(int i=0;i<policyJson.length();i++)	{	   
				        	   JSONObject jsonObj = policyJson.getJSONObject(i);
				        	    Iterator keys = jsonObj.keys();
				        	    if(!keys.hasNext())
				        	    	continue;
				        	    String keyStr = (String)keys.next();
				        	    if(!keyStr.equals(additionalPolicyNames))
				        	    	continue;
				        	    JSONObject details = (JSONObject)jsonObj.get(keyStr);
				        	    	Properties propsToAdd = new Properties();// placeholder entry with N/A values
				        	    	propsToAdd.put("policyName", additionalPolicyNames);
				        	    	propsToAdd.put("displayName", details.get("displayName"));
				        	    	propsToAdd.put("oid", "N/A");
				        	    	propsToAdd.put("thresholdSeverity", "NotEnabled");
				        	    	propsToAdd.put("value", "N/A");
				        	    	List newlyAddedList = new ArrayList();
				        	    	newlyAddedList.add(propsToAdd);
				        	    	groupMap.put((String)details.get("monitorName"), newlyAddedList);
									break;
				        }
					
				}
			}
			}catch(Exception e){
				e.printStackTrace();
			}
					toReturn.put("MSSQLMonitors",groupMap);
					toReturn.put("MSSQLDatabaseMonitors", util.getMSSQLDatabaseMonitors(nameOfTheMO, databaseList, dummyList, lastCollVals));
					toReturn.put("MSSQLStatusList", statusList);
	               }
				params.resp.sendResponse(response, util.mapToJSON(toReturn));
	            }
	
}
