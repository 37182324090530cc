package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIResponse;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.me.opmanager.server.lan.PortManager;
import com.adventnet.me.opmanager.server.util.InterfaceHandlingDBUtil;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.OpManagerPing;
import com.adventnet.persistence.DataObject;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeviceApiHandler extends DefaultAPIHandler
{
	private Map auditOperations = OpManagerServerUtil.auditOperations;

    public void getTraceResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
		
		String deviceName = request.getParameter("deviceName");

            if(deviceName == null) {
            	params.resp.prop.put("params", "deviceName");
                params.resp.sendResponse(response,getResponseData(params.resp,5003));
                return;
                }
		 
            if(deviceName != null && !deviceName.trim().equals("") && deviceName.indexOf(" ") == -1){
            	DataObject dataObj = dbUtil.getDeviceDO(deviceName);
                if(dataObj.isEmpty()){
					params.resp.prop.put("deviceName", deviceName);
					params.resp.sendResponse(response,getResponseData(params.resp,5051));
					return;
					}
            	String maxhops = "30";
                String timeout = "60";
                deviceName = OpManagerServerUtil.getDnsName(deviceName);
				Properties prop = OpManagerPing.traceRoute(deviceName,maxhops,timeout);
				String result = prop.getProperty("output");
	
				if( result!=null && result.length()>0)
				{
					result = OpManagerUtil.getInstance().findAndReplaceAll(result,"\\r", "");
				}
	
				else
				{
					result = NmsUtil.GetString("webclient.discovery.trace.result");
				}
				
				params.resp.prop.put("getTrace",result);
				params.resp.getTraceResponse(params,request,response);
                }
				else{
					params.resp.sendResponse(response,params.resp.generateResponse(NmsUtil.GetString("webclient.discovery.device.invalid")));
					}
				    
    }//end of getTraceResponse
	
	private String getResponseData(APIResponse resp,int respCode){
		String msg = null;
	             switch(respCode){
		             case 5003:
						msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"),resp.prop.get("params"));
						break;
		             case 5006:
		            	msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parameterempty"),resp.prop.get("params"));
						break;
		             case 5008:
		            	msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parameterlengthexceed"),resp.prop.get("param1"),resp.prop.get("param2"));
						break;
		             case 5009:
		            	msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parameterinvalidvalue"),resp.prop.get("param"));
		                break;
		             case 5010:
		            	msg = MessageFormat.format(NmsUtil.GetString("webclient.api.wrongdatatype"),resp.prop.get("param"));
		                break;
		             case 5014:
		            	msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parametersizeexceed"),resp.prop.get("param1"),resp.prop.get("param2"));
		                break;
					case 5007:
						msg = MessageFormat.format(NmsUtil.GetString("webclient.api.unsupportedchars"),resp.prop.get("param1"),resp.prop.get("param2"));
						break;
		             case 5050:
		            	msg = NmsUtil.GetString("webclient.general.noprivilege");
		                break;
		             case 8314:
		            	msg = NmsUtil.GetString("webclient.graphdisplaystats.outofrange.message");
		                break;  
					case 3008:
		            	return resp.generateResponse(NmsUtil.GetString("webclient.api.device.addnotes.successmsg"));
			        case 5146:
		            	msg = NmsUtil.GetString("webclient.api.device.addnotes.fieldnotmatch");
		                break;
			        case 5192:
		            	msg = NmsUtil.GetString("webclient.snapshot.procstats.chgpwd");
		                break;
			        case 5015:
		            	msg = MessageFormat.format(NmsUtil.GetString("webclient.agent.logfile.format.notsupport"),resp.prop.get("param1"));
		                break;
			        case 5016:
		            	msg = MessageFormat.format(NmsUtil.GetString("webclient.agent.filePath.format.notsupport"),resp.prop.get("param1"));
		                break;
			        case 5242:
		            	msg = NmsUtil.GetString("webclient.login.loginfailed.message");
		                break;
			        case 5283:
			        	msg = NmsUtil.GetString("webclient.agent.monitors.notsupported");
			            break;
			        case 5051:
		            	msg = MessageFormat.format(NmsUtil.GetString("webclient.api.opmanager.devicenotexist"),resp.prop.get("deviceName"));
			            break;	                
				
			        case 5302:
			            return resp.generateResponse(NmsUtil.GetString("webclient.api.processtemplate.associate.success"));
			        case 5303:
			        	msg = NmsUtil.GetString("webclient.api.processtemplate.associate.failed");
			            break;	             
					case 5382:
				        msg = NmsUtil.GetString("webclient.api.eventlogrule.associate.success");
				        break;	
					case 5383:
				        msg = NmsUtil.GetString("webclient.api.eventlogrule.associate.failed");
				        break;	
					case 5384:
				        msg = NmsUtil.GetString("webclient.api.dependency.associate.failed");
				        break;	
					case 5385:
				        msg = NmsUtil.GetString("webclient.api.dependency.associate.success");
				        break;	
					case 5386:
				        msg = NmsUtil.GetString(NmsUtil.GetString("webclient.freevm.alert"));
				        break;	
					case 5900:
					msg = NmsUtil.GetString("webclient.api.freeEdition.block.wlc");
					break;
					case 8100:
					msg = NmsUtil.GetString("webclient.api.xml.blockedurl.agent.liteedition");
					break;
					case 8200:
					msg = NmsUtil.GetString("webclient.api.xml.blockedurl.agent.standardedition");
					break;
					case 5404:
					msg=NmsUtil.GetString("webclient.admin.downtimeschedule.time.exceeded");
					break;
					case 7507:
					msg = NmsUtil.GetString("webclient.logicalgroup.group.count.exceeded");				    			
					break;
					case 11011:
					msg = NmsUtil.GetString("webclient.device.addexchange.errormsg");				    			
					break;					
		            default:
		            	break;	                
	}
	             return resp.getErrorResponse(respCode,msg);
}
	
	/**
	 * Toggle Interface Admin Status
	 */
	
	public void enableOrDisableIntfAdminStatus(APIRequestParams params, HttpServletRequest request, HttpServletResponse response)throws Exception{
			
			String operation = request.getParameter("operation");
			
		        if(operation == null) {
		        	params.resp.prop.put("params", "operation");
		            params.resp.sendResponse(response,getResponseData(params.resp,5003));
		            return;
		        }//end of if
			    
			    String moID = request.getParameter("intfID");
			    if(moID == null) {
			    	params.resp.prop.put("params", "intfID");
			        params.resp.sendResponse(response,getResponseData(params.resp,5003));
			        return;
			    }//end of if
			    
			    String intfName = MODBUtil.getInstance().getMoNameForMoid(moID);
			    if(intfName == null){
			        params.resp.prop.put("param", "intfID");
			        params.resp.sendResponse(response,getResponseData(params.resp,5009));
			        return;
			    }//end of if 
			    ManagedObject intfObj = null;
			    SnmpInterface intf = null;
			    TopoAPI tApi = (TopoAPI)OpManagerServerUtil.getAPI("TopoAPI");
			    try{			    	
			    	intfObj = tApi.getByName(intfName);
			    	intf = (SnmpInterface) intfObj;
			    }catch(Exception e){
			    	e.printStackTrace();
			    }      
		     			    
			    // the ID does not point to a known interface
			    if(intf == null){
			        params.resp.prop.put("param", "intfID");
			        params.resp.sendResponse(response,getResponseData(params.resp,5009));
			        return;
			    }//end of if
			    
			    String devName = intf.getParentNode();
			    
			    DataObject dataObj = dbUtil.getDevicesDO(devName.split(","));
			     
		        if(dataObj.isEmpty()){
		        	params.resp.prop.put("param", "deviceName");
		            params.resp.sendResponse(response,getResponseData(params.resp,5009));
		            return;
		        }//end of if
		        
		        String index = intf.getIfIndex()+"";
		        
		        PortManager pm = com.adventnet.me.opmanager.server.lan.PortManager.getInstance();
		        boolean bStat = false;
		        // used for audit..
		        Properties auditProps = new Properties();
		        String msg="";
		        if (operation.equals("Enable")){						
						try{							
							bStat = pm.enablePort(devName,index,intfName);
							
							if (bStat) {						
								msg = "webclient.devices.port.enable.success";
								params.resp.sendResponse(response,params.resp.generateResponse(NmsUtil.GetString(msg)));
								
							}//end of if
							
							else{
								msg = "webclient.devices.port.enable.failure";
					            params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString(msg)));
								
					        }//end of else 						
					      		
						}catch(Exception e){
							msg = "webclient.devices.port.enable.failure";
				            params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString(msg)));
							
				        }						
					
				
				}//end of if
				else
				{
					
						try{
							bStat = pm.disablePort(devName,index,intfName);
							
							if (bStat) {	
								msg = "webclient.devices.port.disable.success";
								params.resp.sendResponse(response,params.resp.generateResponse(NmsUtil.GetString(msg)));
								
							}//end of if
							
							else{
								msg = "webclient.devices.port.disable.failure";
					            params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString(msg)));
								
					        }						
								
						}catch(Exception e){		
							msg = "webclient.devices.port.disable.failure";
				            params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString(msg)));
							
				        }						
				
				}						
				 // audit updation..
				auditProps.put("OPERATIONID", auditOperations.get( msg ) + "");
				Map<String, ArrayList<String>> IntfDetails = MODBUtil.getInstance().getDisplayNamesForNames(intfName.split(","));
				ArrayList<String> list = IntfDetails.get(intfName);
				msg = NmsUtil.GetString(msg) + NmsUtil.GetString("webclient.common.widgets.intfname") + " : " + list.get(0); 
				auditProps.put("MOID", MODBUtil.getInstance().getMoID(devName) + "");
				auditProps.put("TIME", System.currentTimeMillis() + "");
				auditProps.put("DESCRIPTION", msg );
				AuditUtil.getInstance().auditEntry(auditProps);							        
		
		}//end of enableOrDisableIntfAdminStatus()
	
	public void editInterfaceThresholdProps(APIRequestParams params, HttpServletRequest request, HttpServletResponse response)throws Exception{
       
	    String intfName   = request.getParameter("interfaceName");
	    if(intfName == null) {
	    	params.resp.prop.put("params", "interfaceName");
	        params.resp.sendResponse(response,getResponseData(params.resp,5003));
	        return;
	    }//end of if
	   
	    
	    String devName   = request.getParameter("deviceName");
	    if(devName == null) {
	    	params.resp.prop.put("params", "deviceName");
	        params.resp.sendResponse(response,getResponseData(params.resp,5003));
	        return;
	    }//end of if
	    
	   
	    
	    String typeID   = request.getParameter("interfaceTypeID");
	    if(typeID == null) {
	    	params.resp.prop.put("params", "interfaceTypeID");
	        params.resp.sendResponse(response,getResponseData(params.resp,5003));
	        return;
	    }//end of if
	    
	    ManagedObject intfObj = null;
	    TopoAPI tApi = (TopoAPI)OpManagerServerUtil.getAPI("TopoAPI");
	    try{			    	
	    	intfObj = tApi.getByName(intfName.trim());
	    	
	    }catch(Exception e){
	    	e.printStackTrace();
	    }     
	    
	    if(intfObj == null){
	        params.resp.prop.put("params", "interfaceName");
	        params.resp.sendResponse(response,getResponseData(params.resp,5009));
	        return;
	    }//end of if
	    
	    Properties info = new Properties();
	    String deviceName = util.getDeviceAndPopulateInfo(intfObj,info);
	    
	    
	    if(!deviceName.equalsIgnoreCase(devName.trim()) || tApi.getByName(deviceName) == null){
	    	params.resp.prop.put("params", "interfaceName");
	        params.resp.sendResponse(response,getResponseData(params.resp,5009));
	        return;
	     }//end of if
	    
	    if((util.getUserName() != null) && (!(dbUtil.isAuthorised(deviceName))))
		{
			params.resp.sendResponse(response,params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
			return;
		}
	    
		Map map = new HashMap();
		if (intfObj== null) {
			map.put ( "message", NmsUtil.GetString("webclient.admin.intf.notpresent") + " " + intfName );
		}
		else
		{
			map.put("deviceName",devName);
			Long moID = new Long(intfObj.getMoID());
			
			map.put ("intfEnabled",Boolean.toString( intfObj.getManaged() ));
			map.put ( "statusPollEnabled", intfObj.getStatusPollEnabled() );
			
			if(!(NmsUtil.leeEnabled)){
		          try{
		        	  PollAPI pollAPI= (PollAPI)NmsUtil.getAPI("PollAPI");
		        	  Properties props = new Properties();
			              props.setProperty("name","IntfStats");
				          props.setProperty("agent",devName);
				          props.setProperty("parentObj",intfObj.getName());	
				          Vector pdatas = pollAPI.getObjects("PolledData",props);
				          if(!pdatas.isEmpty()){
					          PolledData pd = (PolledData)pdatas.get(0);
					          map.put("pollInterval",pd.getPeriod()+"");
		        	  }}catch(Exception e){
		        		  e.printStackTrace();
		        	  }
		          	
		          }else{		        	  
		        	  map.put("pollInterval",intfObj.getPollInterval());
		          
		          }
		          map.put("statusPollFailureThreshold",intfObj.getFailureThreshold());
		          map.putAll ( IntfTemplatesDBUtil.getInstance().getInterfaceThresholdProps(intfObj, moID, typeID));
		
	
		}
    //populating all values in a map to send it as a JSON object.
	    DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "API RESPONSE FOR editInterfaceThresholdProps FOR INTERFACE "+intfName+" : "+map);
	    params.resp.sendResponse(response,util.mapToJSON(map));
	    
	}//end of editInterfaceThresholdProps
	
	/**
	 * Save interface threshold values in DataBase
	 */
	
	public void saveInterfaceThreshold(APIRequestParams params, HttpServletRequest request, HttpServletResponse response)throws Exception{
		
		String intfName         = request.getParameter("interfaceName");
	    if(intfName == null) {
	    	 DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "DEBUG :: DeviceApiHandler : saveInterfaceThreshold intfName == null");
	    	params.resp.prop.put("params", "interfaceName");
	        params.resp.sendResponse(response,getResponseData(params.resp,5003));
	        return;
	    }//end of if
	    
	    String failureThreshold  = request.getParameter("failureThreshold");
	    if(failureThreshold == null) {
	    	 DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "DEBUG :: DeviceApiHandler : saveInterfaceThreshold failureThreshold == null");
	    	params.resp.prop.put("params", "failureThreshold");
	        params.resp.sendResponse(response,getResponseData(params.resp,5003));
	        return;
	    }//end of if
	    
	    String pollInterval      = request.getParameter("interval");
	    if(!NmsUtil.leeEnabled && pollInterval != null && !util.isNumber(pollInterval)){
	    	 DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "DEBUG :: DeviceApiHandler : saveInterfaceThreshold !NmsUtil.leeEnabled && pollInterval != null && !util.isNumber(pollInterval)");
	    	params.resp.sendResponse(response,getResponseData(params.resp,5009));
	        return;
	    }//end of if
	    
	    String statusPoll            = request.getParameter("statusPollEnabled");
	    String intfActive            = request.getParameter("intfEnabled");
	    String statusPollThreshold   = request.getParameter("statusPollFailureThreshold");
	    DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "DEBUG :: DeviceApiHandler : saveInterfaceThreshold statusPoll : "+statusPoll);
	    DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "DEBUG :: DeviceApiHandler : saveInterfaceThreshold intfActive : "+intfActive);
	    DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "DEBUG :: DeviceApiHandler : saveInterfaceThreshold statusPollThreshold : "+statusPollThreshold);
	    
	    ManagedObject intfObj = null;
	    Long moID   = null;
	    TopoAPI tApi = (TopoAPI)OpManagerServerUtil.getAPI("TopoAPI");
	    try{			    	
	    	intfObj = tApi.getByName(intfName.trim());
	    	
	    }catch(Exception e){
	    	e.printStackTrace();
	    }     
	    
	    if(intfObj == null){
	    	DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "DEBUG :: DeviceApiHandler : saveInterfaceThreshold intfObj == null");
	        params.resp.prop.put("params", "interfaceName");
	        params.resp.sendResponse(response,getResponseData(params.resp,5009));
	        return;
	    }//end of if
	    
	    if ( intfObj instanceof SnmpInterface ) {
	
	    	long moid = intfObj.getMoID();
	        // state 5 means the interface is under maintenance
	        boolean isOnMaintenance = (intfObj.getState() == 5) ? true: false;
	
	        SnmpInterface snmpIntf = (SnmpInterface)intfObj;
	        String parentNode = snmpIntf.getParentNode();
	        boolean isSubInterface = snmpIntf.getIsSubInterface();
	
	        boolean prevManaged = intfObj.getManaged();
	        Set<Long> interfacesMOID = new HashSet<Long>();
	        interfacesMOID.add(moid);
	        if ( "true".equals(intfActive)) {
	        	if(!prevManaged && !isSubInterface) {
	        		if(!isOnMaintenance && (InterfaceHandlingDBUtil.checkIfCountExceeds())){
        				DefaultLogger.INTF_DEBUG.printLog(Level.INFO, "INTERFACE COUNT EXCEEDED. UNMANAGE / DELETE SOME INTERFACES TO MANAGE THIS INTERFACE");
        			}
        			else if(!isOnMaintenance && (InterfaceHandlingDBUtil.isDevIntfExceedsMax(parentNode))){
        				DefaultLogger.INTF_DEBUG.printLog(Level.INFO, "Interfaces count per device exceeded the MAX_INTFCOUNT_PER_DEVICE for the device : " + parentNode + " >>> Unmanage / Delete some interfaces to manage this interface.");
        			}
        			else {
        				intfObj.setManaged(true);	
        				if (!isOnMaintenance){
        					InterfaceHandlingDBUtil.incrementIntfCount();
        					InterfaceHandlingDBUtil.incrementDevIntfCount(parentNode);
        				}
        				Properties idleIntfProps = new Properties();
        				idleIntfProps.setProperty ("fromManaged", "true");
        				dbUtil.removeIdleInterfaces ( interfacesMOID , idleIntfProps );
        			}
	            }//end of if
	          } else {
	        	  if(prevManaged){
	        		  intfObj.setManaged(false);
	        		  InterfaceHandlingDBUtil.decrementIntfCount();
	    			  InterfaceHandlingDBUtil.decrementDevIntfCount(parentNode);
	        	  }
	          }//end of else
	    }
	
	    if ("true".equals(statusPoll)){
		      intfObj.setStatusPollEnabled(true);
		      intfObj.setFailureThreshold(Integer.parseInt(statusPollThreshold));
	    }
	    else{
	      intfObj.setStatusPollEnabled(false);
	    }
	    
	    intfObj.setPollInterval(Integer.parseInt(pollInterval));

	    DataObject dataObj = IntfTemplatesDBUtil.getInstance().getInterfaceTemplateDOForInterface(moID=  new Long(intfObj.getMoID()));
	    boolean updateInDB = dbUtil.compareAndSaveInterfaceThreshold(intfObj.getName(),dataObj, ((SnmpInterface)intfObj).getParentNode(),moID, Long.valueOf(failureThreshold),pollInterval,request);
	    tApi.updateObject(intfObj);
	    String msg;
	    if( updateInDB )
	    {
	       msg = NmsUtil.GetString ( "webclient.vimonitor.threshold.update.success" );
	       params.resp.sendResponse(response,params.resp.generateResponse(msg));
	    }//end of if 
	    else
	    {
	       	msg = NmsUtil.GetString ( "webclient.vimonitor.threshold.update.failure" );        		
	    	params.resp.sendResponse(response,params.resp.getErrorResponse(5000,msg));
	     }//end of else 	
	    DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "DEBUG :: DeviceApiHandler : saveInterfaceThreshold response for : "+intfName+" : "+msg);
	}//end of saveInterfaceThreshold
	
    public void editGroupInterfaceThresholdProps(APIRequestParams params, HttpServletRequest request, HttpServletResponse response)throws Exception{
    	String groupName = request.getParameter("groupName");
    	if(groupName == null) {
	    	params.resp.prop.put("params", "groupName");
	        params.resp.sendResponse(response,getResponseData(params.resp,5003));
	        return;
	    }//end of if
	    
	    Map responseMap = LogicalGroupUtil.getInstance().getGroupThreshold( groupName );
	    Connection conn = null;
        DataSet dataSet = null;
        try{
	         conn = RelationalAPI.getInstance().getConnection();
             dataSet = LogicalGroupUtil.getInstance().getGroupEditIntfThresholdDObjForInterface(LogicalGroupUtil.getInstance().getGroupId(groupName),conn);
	        if (dataSet != null){
		             responseMap.putAll(IntfTemplatesDBUtil.getInstance().showValuesForInterfaceThreshold(dataSet, LogicalGroupUtil.getInstance().getGroupId(groupName)));
            			if (((String)responseMap.get("failureThreshold")).equals("")){ 
            	    		responseMap.put("failureThreshold", "1");
            		}  
            }
        }catch(Exception ex){
            		ex.printStackTrace();
	        }
			finally{
			  		 if(dataSet != null){
				         dataSet.close();
				        }
				        if(conn != null){
				           conn.close(); 
				        }
            }
        
        params.resp.sendResponse(response, util.mapToJSON(responseMap));
    }//end of editGroupInterfaceThresholdProps 
}//end of DeviceApiHandler
