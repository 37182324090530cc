/*
 * Serves the HTTP API for listing, searching and rewriting personally identifiable information
 * (PII) held by the product's modules. Each public handler first calls isValidUser and stops if it
 * fails. It then reads request parameters and delegates to PrivacyHandlerUtil,
 * NCMPrivacyHandlerUtil, NFAPrivacyHandlerUtil or a per-module DefaultPrivacyHandler found through
 * PrivacyDataSourceHandler. The static edition flags on NmsUtil (MSP, NCM) and the
 * collector-server status narrow which modules may be searched or changed. The update path
 * validates the module list, runs each module's handler, pushes the list to collectors, audits any
 * success and reports the modules that failed.
 */
package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nfaee.cs.NFAEEMigration;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.server.privacy.NCMPrivacyHandlerUtil;
import com.calvodex.opmanager.server.privacy.NFAPrivacyHandlerUtil;
import com.calvodex.opmanager.server.privacy.PrivacyHandlerUtil;
import com.calvodex.opmanager.server.privacy.handler.DefaultPrivacyHandler;
import com.calvodex.opmanager.server.privacy.handler.PrivacyDataSourceHandler;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public class PrivacyAPIHandler extends DefaultAPIHandler{
      

	
	/**
	 * Sends the whole PII list from PrivacyHandlerUtil as JSON once the privilege check passes.
	 */
	public void getAllPIIDetails(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception{
		if(!isValidUser(params,response)){
			return;
		}
		
		params.resp.sendResponse(response, util.mapToJSON(PrivacyHandlerUtil.getInstance().getPIIList()));	
	}
	
	public void searchPIIModuleList(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception{
		if(!isValidUser(params,response)){
			return;
		}
		
		String piiType=request.getParameter("piiType");
		String searchPIIText=request.getParameter("searchPIIText");
		// Default modules to search; under NCM this is narrowed to "OPM,NCM" below.
		String moduleStr="OPM,NFA,NCM,FWA,OpUtils";
		String excludeModuleList=null;
		
		// On a collector server, a request carrying reqFrm=CServ (any case) leaves out
		// userManagement.
		if(NFAEEUtil.getInstance().isCollectorServer() && "CServ".equalsIgnoreCase(request.getParameter("reqFrm"))){
			excludeModuleList = "userManagement";
		}
		if(NmsUtil.isMSPEdition){
			// Exclusions are appended, not replaced, so earlier ones survive; a collector in MSP
			// edition ends with "userManagement,sdpIntegration,agentMonitoring,Integration".
			excludeModuleList = (excludeModuleList == null) ? "sdpIntegration,agentMonitoring,Integration" : excludeModuleList+",sdpIntegration,agentMonitoring,Integration";
		}
		
		if (NmsUtil.isNCM) {
			moduleStr="OPM,NCM";
			String ncmBlockedList = NCMPrivacyHandlerUtil.getInstance().getBlockedModulesAsCommaString();	
			// NCM's blocked modules are appended the same way, or become the whole list if nothing
			// was excluded yet.
			excludeModuleList = (excludeModuleList != null) ? excludeModuleList+","+ncmBlockedList : ncmBlockedList;	
		}
		 List moduleList = PrivacyHandlerUtil.getInstance().searchPIIModule(piiType,searchPIIText,moduleStr,excludeModuleList);
		
		params.resp.sendResponse(response, util.listToJSON(moduleList));	
	}
	
	 public void updatePIIValues(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception{
		if(!isValidUser(params,response)){
			return;
		}
		
		List<String> moduleDetails=new ArrayList<>();
		String piiType=request.getParameter("piiType");
		String searchPIIText=request.getParameter("searchPIIText");
		String replacePIIText=request.getParameter("replacePIIText");
		String modules=request.getParameter("moduleList");
		// moduleList must be JSON array text; a malformed value makes the constructor throw, so
		// the method exits before any module is touched.
		JSONArray modulesJson= new JSONArray(modules);
		 List<String> list = new ArrayList<>();
         for(int i=0;i<modulesJson.length();i++){
        	 list.add(modulesJson.get(i).toString());
        }
         // A client array ["OPM","NFA"] becomes "OPM,NFA"; an empty array gives "", which skips
         // the block below and ends in the success response with no audit entry.
         String moduleList = String.join(",", list);
        
        List<String> updatedModuleList = new ArrayList<>(); 
		if(moduleList!=null && !moduleList.equals("")){
			
		 	// The check runs on the lowercased joined string with contains, so in MSP edition any
		 	// module name containing "integration" rejects the whole request.
		 	if(NmsUtil.isMSPEdition && (moduleList.toLowerCase().contains("sdpintegration") || moduleList.toLowerCase().contains("agentmonitoring") || moduleList.toLowerCase().contains("integration"))){
	            params.resp.sendResponse(response, params.resp.getErrorResponse(5009, MessageFormat.format(NmsUtil.GetString("webclient.api.parameterinvalidvalue"), "moduleList")));
	            return ;
        	}
		 	String[] moduleListStr=moduleList.split(",");
			
		 	if (NmsUtil.isNCM){
		 		ArrayList<String> tempModuleList = new ArrayList<>(Arrays.asList(moduleListStr));
		 		ArrayList ncmAllowedModules = (ArrayList)NCMPrivacyHandlerUtil.getInstance().getAllowedModules();
		 		ArrayList ncmAllowedPIITypes = (ArrayList)NCMPrivacyHandlerUtil.getInstance().getAllowedPIITypes();
		 		
		 		// After removeAll only requested modules outside the NCM allowed list remain; any
		 		// leftover rejects the request before updates start.
		 		tempModuleList.removeAll(ncmAllowedModules);
		 		if(tempModuleList.size()!=0){
		            params.resp.sendResponse(response, params.resp.getErrorResponse(5009, MessageFormat.format(NmsUtil.GetString("webclient.api.parameterinvalidvalue"), "moduleList")));
		            return ;
		 		}
		 		// Under NCM the piiType must be present and in the allowed list.
		 		if(piiType == null || !ncmAllowedPIITypes.contains(piiType)){
		            params.resp.sendResponse(response, params.resp.getErrorResponse(5009, MessageFormat.format(NmsUtil.GetString("webclient.api.parameterinvalidvalue"), "piiType")));
		            return ;
		 		}
		 	}
	 		// The NetFlow helper returns an error message or null; a message ends the request with
	 		// code 5000.
	 		String netflowDEError = NFAPrivacyHandlerUtil.getInstance().validateForNetFlowDE(moduleListStr, request);
	 		if(netflowDEError != null){
	 			params.resp.sendResponse(response, params.resp.getErrorResponse(5000, netflowDEError));              
	            return ;
	 		}
			// A non-null array from the collector helper replaces the client's list; this swap
			// happens after the MSP, NCM and NetFlow checks above.
			String tempModuleListStr[] = NFAPrivacyHandlerUtil.getInstance().getModuleListForNetFlowCollector(request);
			if(tempModuleListStr != null){
				moduleListStr = tempModuleListStr;	
				OpManagerLogger.printLog(1, "Col, Request from CS with ModuleList:"+Arrays.toString(moduleListStr));
			}
			String nfaDEreqFrm = request.getParameter("reqFrm");
			// Each module is updated independently: a module with no handler, or whose update
			// returns false, goes into moduleDetails as a failure, while successes record their
			// display name for the audit text, and a failure does not stop the loop.
			for(String subModule:moduleListStr)
			{	
				
				DefaultPrivacyHandler privacyHandler = (DefaultPrivacyHandler)PrivacyDataSourceHandler.getInstance().getModuleDataSource(subModule);
				boolean status = false;	
				if(privacyHandler != null)
				{			
					status = privacyHandler.updatePIIValues(piiType,searchPIIText,replacePIIText,subModule,nfaDEreqFrm);
				}
				if(!status)
					moduleDetails.add(subModule);
				else
					updatedModuleList.add(PrivacyHandlerUtil.getInstance().getModuleDisplayName(subModule)); 
			}
			// Runs once after the loop with the final module list, including modules that failed.
			NFAPrivacyHandlerUtil.getInstance().sendConfToAllCollector(moduleListStr);
		}
		// An audit entry is written only if at least one module was updated; any exception while
		// auditing is printed and swallowed, so it never changes the response.
		if(updatedModuleList.size()>0){
			try {
				Map auditOperations = OpManagerServerUtil.auditOperations;
				Properties auditProps = new Properties();
				auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.privacy.updatepiidata") + "");
				auditProps.put("TIME", System.currentTimeMillis() + "");
				auditProps.put("LEVEL", 3);
				auditProps.put("MOID", -1);
				auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.updatepiidata.success"), PrivacyHandlerUtil.getInstance().getPiiTypeDisplayName(piiType),
						StringUtils.join(updatedModuleList.toArray(new String[updatedModuleList.size()]), ','),searchPIIText,replacePIIText));
				AuditUtil.getInstance().auditEntry(auditProps);
			} catch (Exception e) { e.printStackTrace(); }
		}
		
		// Success is reported only when no module failed; otherwise code 5000 lists the failed
		// names joined by commas, even though other modules may already have been changed and
		// audited.
		if(moduleDetails.size()==0)
		{
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.pii.status.success")));
		}
		else
		{
			params.resp.sendResponse(response, params.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.pii.status.failure"),StringUtils.join(moduleDetails.toArray(new String[moduleDetails.size()]), ','))));  
		}
		
		
	}
	
	
	 /**
	  * Checks moduleName against the edition rules, then lets the handler registered under the
	  * numeric handlerId write the response; when handlerId is absent or empty nothing is sent,
	  * and a non-numeric value makes Long.valueOf throw.
	  */
	 public void getModuleData(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception{
			if(!isValidUser(params,response)){
				return;
			}
		String handlerIdStr = request.getParameter("handlerId");	
		
		if(NmsUtil.isMSPEdition){
			String moduleName = request.getParameter("moduleName");
			// Here the MSP check is an exact case-insensitive name match, unlike the substring
			// test in updatePIIValues.
			if(moduleName!=null && !moduleName.isEmpty() && (moduleName.equalsIgnoreCase("sdpIntegration") || moduleName.equalsIgnoreCase("agentMonitoring") ||moduleName.equalsIgnoreCase("Integration"))){
				params.resp.sendResponse(response, params.resp.getErrorResponse(5009, MessageFormat.format(NmsUtil.GetString("webclient.api.parameterinvalidvalue"), "moduleList")));
				return ;
			}
		}
		
		if (NmsUtil.isNCM){
			String moduleName = request.getParameter("moduleName");
			String piiType = request.getParameter("piiType");
	 		ArrayList ncmAllowedModules = (ArrayList)NCMPrivacyHandlerUtil.getInstance().getAllowedModules();
	 		ArrayList ncmAllowedPIITypes = (ArrayList)NCMPrivacyHandlerUtil.getInstance().getAllowedPIITypes();
	 		// Under NCM both moduleName and piiType are required and must appear in the allowed
	 		// lists.
	 		if(moduleName == null || !ncmAllowedModules.contains(moduleName)){
	            params.resp.sendResponse(response, params.resp.getErrorResponse(5009, MessageFormat.format(NmsUtil.GetString("webclient.api.parameterinvalidvalue"), "moduleName")));
	            return ;
	 		}
	 		if(piiType == null || !ncmAllowedPIITypes.contains(piiType)){
	            params.resp.sendResponse(response, params.resp.getErrorResponse(5009, MessageFormat.format(NmsUtil.GetString("webclient.api.parameterinvalidvalue"), "piiType")));
	            return ;
	 		}
		 	
	 	}
		
		if(handlerIdStr!=null && !handlerIdStr.equals(""))
		{
			Long handlerId=Long.valueOf(handlerIdStr);
			
			DefaultPrivacyHandler privHandler = (DefaultPrivacyHandler)PrivacyDataSourceHandler.getInstance().getDataSource(handlerId);
			if(privHandler == null)
			{
				params.resp.sendResponse(response, params.resp.getErrorResponse(5009,MessageFormat.format(NmsUtil.GetString("webclient.api.parameterinvalidvalue"),"handlerId")));
				return;
			}
			privHandler.getModuleData(params,request,response);
		}
	 }
	 
	 
	 public void getModulesAssociatedToType(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception{
		if(!isValidUser(params,response)){
			return;
		}
		// Passes reqFrm through unchanged together with the result of
		// NFAEEMigration.isReqToInterColl on collOpt, and sends the resulting map as JSON.
		params.resp.sendResponse(response, util.mapToJSON(PrivacyHandlerUtil.getInstance().getModulesAssociatedToType(request.getParameter("reqFrm"), NFAEEMigration.getInstance().isReqToInterColl(request.getParameter("collOpt")))));	
	}
	 
	 

	 /**
	  * Allows the current API user only when all modules are enabled for them; otherwise it writes
	  * error 5050 itself and returns false, so callers must return at once without writing another
	  * response.
	  */
	 private boolean isValidUser(APIRequestParams params,HttpServletResponse response) throws Exception{

			Long userId = APIUtil.getInstance().getUserId();
			if(!UserUtil.getInstance().isAllModulesEnabled(userId)){
				params.resp.sendResponse(response, params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));              
				return false;
			}
		return true;
		
	}

}
