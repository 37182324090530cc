package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.NotificationUtil;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.server.utils.StatusPollUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportsApiHandler extends DefaultAPIHandler {

  public void getAuditReportFilters(APIRequestParams params ,HttpServletRequest request,HttpServletResponse response)throws Exception{
    OpManagerAPICache apicache = (OpManagerAPICache)( ITOMCacheUtil.getInstance().get(
				"userIdcache",
				 APIUtil.getInstance().getUserId()));	
		if(!(FrameworkUtil.isOPM || FrameworkUtil.isOPMPLUS) || !ITOMAAAUtil.isCustomRole((String)(apicache.getUserRole()
				.get(0))) || !ITOMAAAUtil.checkUserPermission("reportsRead")
				|| (request.getParameter("deviceSnapshotType") != null && request.getParameter("deviceName") != null)){
			long userID = NFAEEUtil.getInstance().getNFACentralUserIDInNFACollector(request);
			if(FrameworkUtil.isNetFlow && !ITOMAAAUtil.checkUserPermission(Long.valueOf(userID), "adminAccess")){
				params.resp.sendResponse(response, getResponseData(params.resp, 5050));
				return;
			}
			String userId = util.getUserDetailsForKey(request.getParameter("apiKey")).getProperty("USERID");
			if(NmsUtil.isFWA){
				if(!ITOMAAAUtil.checkUserPermission(Long.parseLong(userId), "adminAccess")){
					params.resp.sendResponse(response, getResponseData(params.resp, 5050));
					return;
				}
			}
			if ((!FrameworkUtil.isNetFlow && !NmsUtil.isFWA)	|| (request.getParameter("deviceName") == null && request.getParameter("deviceSnapshotType") == null))
			{
				String deviceName = request.getParameter("deviceName");
				request.getParameter("deviceSnapshotType");
				List<String> productFilters = new ArrayList<String>();
				List<String> moduleFilters = new ArrayList<String>();
				if(deviceName != null){
					OpManagerObject obj = util.getMO(deviceName);
					if(obj != null){
						if(NmsUtil.isOPMPLUS){
							Set<Integer> enabledModuleIds = OpManagerServerUtil.getEnabledModuleIds(APIUtil.getInstance().getUserId());
							if(!enabledModuleIds.contains(1))
							{
								params.resp.sendResponse(response, getResponseData(params.resp, 5050));
								return;
							}					
						}
						if(((NmsUtil.isOPM || NmsUtil.isOPMPLUS) && UserUtil.getInstance().isCustomerLogin(APIUtil.getInstance().getUserId())) && (obj.getMoID() != -1 && !APIDBUtil.getInstance().isAuthorisedUsingID(String.valueOf(obj.getMoID()),"moid"))){
							params.resp.sendResponse(response, getResponseData(params.resp, 5050));
							return;
						}
					}
					else{
						params.resp.sendResponse(response, getResponseData(params.resp, 5050));
						return;
					}
					Properties moProps = obj.getProperties();
					String parentCategory = dbUtil.getParentCategory(moProps.getProperty("category"));
					parentCategory = parentCategory != null ? parentCategory : moProps.getProperty("category");
					String vendor = OIDDataUtil.getInstance().getVendorName(deviceName);
					moduleFilters.add("notification");
					moduleFilters.add("alarms");
					if(OpManagerUtil.getInstance().isWinServer() && "Microsoft".equalsIgnoreCase(vendor)){
						moduleFilters.add("eventlog");	
						moduleFilters.add("filefoldertemplate");
						moduleFilters.add("windowsservice");
					}
					if(!AuditUtil.getInstance().getFilterCategories().contains(parentCategory)){
						moduleFilters.add("processtemplate");
					}
					productFilters.add("opmanager");

					if(NmsUtil.isNetFlow || AuditUtil.getInstance().getNetworkCategories().contains(parentCategory)){
						moduleFilters.add("nfa");
						productFilters.add("nfa");
					}
					if(AuditUtil.getInstance().getNetworkCategories().contains(parentCategory)){
						moduleFilters.add("ncm");
						productFilters.add("ncm");
					}
				}
				else{
					Map<String, List<String>> productAndModuleFilters = AuditUtil.getInstance().getProductAndModuleFilters();
					productFilters = productAndModuleFilters.get("productFilters");
					moduleFilters = productAndModuleFilters.get("moduleFilters");	
				}
				HashMap filterOptions= new HashMap();
				OpManagerLogger.printLog(1, "getAuditReportFilters() productFilters :: "+ productFilters + " : moduleFilters : "+moduleFilters);
				filterOptions.put("modulesList",AuditUtil.getInstance().getModulesGroupsAndValues(productFilters,moduleFilters));
				filterOptions.put("timeList",AuditUtil.getInstance().getTimeListValues());
				params.resp.sendResponse(response, util.mapToJSON(filterOptions));
			}
			else{
				params.resp.sendResponse(response, getResponseData(params.resp, 5050));
			}
		}
		else{
			params.resp.sendResponse(response, getResponseData(params.resp, 5050));
		}

	}

	public void getAuditReport(APIRequestParams params ,HttpServletRequest request,HttpServletResponse response) throws Exception {

		try {
			Map repProp = new LinkedHashMap();
			String devicesMOID = request.getParameter("devicesMOID");
			String startIndex = request.getParameter("fromIndex");
			String endIndex = request.getParameter("toIndex");
			String viewLength = request.getParameter("viewLength");
			request.getParameter("pageNumber");
			String[] modulesArr = null;

			repProp.put("fromIndex", startIndex);
			repProp.put("toIndex", endIndex);
			String modules = request.getParameter("modules");

			if (modules != null && !"".equals(modules)) {
				modulesArr = modules.split(",");
			}
			DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH");

			long start = 0;
			long end = 0;
			String startDate = request.getParameter("startDate"); 
			String endDate = request.getParameter("endDate");
			if (startDate == null || endDate == null || startDate.trim().equals("") || endDate.trim().equals("")) {
				end = System.currentTimeMillis();
				Date dt = new Date();
				dt.setHours(0);
				dt.setMinutes(0);
				dt.setSeconds(0);
				start = dt.getTime();
				startDate = df1.format(dt.getTime());
				endDate = startDate;
			} else {
				start = df1.parse(startDate).getTime();
				end = df1.parse(endDate).getTime();
			}
			repProp.put("fromDate", ReportUtil.getInstance().formatDefaultTime(start));
			repProp.put("toDate", ReportUtil.getInstance().formatDefaultTime(end));

			Long userID = Long.parseLong((String)(String)request.getSession().getAttribute("userId"));
			String userName = (String)request.getSession().getAttribute("userName");
			AuditUtil au = AuditUtil.getInstance();
			boolean isMSSql = PureServerUtils.getDatabaseName().equalsIgnoreCase("MSSQL");
			ArrayList psSetValues = new ArrayList();
			ArrayList<Integer> psSetValueTypes = new ArrayList<Integer>();
			String auditQryTemplate = au.getAuditQueryTemplate(start, end, modulesArr, devicesMOID, startIndex, endIndex, viewLength, isMSSql, psSetValues,psSetValueTypes);
			String completeQuery = au.getCompleteQuery(auditQryTemplate, start, end, startIndex, endIndex, viewLength, isMSSql, true, psSetValues, psSetValueTypes);
			boolean isCustomerLogin = Boolean.FALSE;
			if(UserUtil.getInstance().isCustomerLogin(userID)){
				completeQuery = au.getCompleteQuery(auditQryTemplate, start, end, startIndex, endIndex, viewLength, isMSSql, true, userName, psSetValues, psSetValueTypes);
				isCustomerLogin = Boolean.TRUE;
			}	

			if(completeQuery == null){
				params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.auditreport.nodataavailable")));	
				return;
			}
			repProp.put("auditDataCount",new Long(au.getAuditDataCount(completeQuery, psSetValues, psSetValueTypes)));
			String auditDataQuery = "";
			if(isCustomerLogin){
				auditDataQuery = au.getCompleteQuery(auditQryTemplate, start, end, startIndex, endIndex, viewLength, isMSSql, false, userName, psSetValues, psSetValueTypes);
			}
			else{
				auditDataQuery = au.getCompleteQuery(auditQryTemplate, start, end, startIndex, endIndex, viewLength, isMSSql, false, psSetValues, psSetValueTypes);
			}
			List auditData = au.getAuditData(auditDataQuery, psSetValues, psSetValueTypes);
			if(auditData.isEmpty()){
				params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.auditreport.nodataavailable")));
				return;	
			}
			repProp.put("auditData",au.getAuditData(auditDataQuery, psSetValues, psSetValueTypes));
			params.resp.sendResponse(response, util.mapToJSON(repProp));
		} 
		catch (Exception e) {
			e.printStackTrace();			
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.auditreport.exceptionmsg")));
		}
	}

	public void getNPCriteria(APIRequestParams params ,HttpServletRequest request,HttpServletResponse response) throws Exception {
		String criteriaID = request.getParameter("criteriaID");
		if(criteriaID == null && !UserUtil.getInstance().isAdminUser()) {
			params.resp.sendResponse(response, getResponseData(params.resp, 5050));
			return;
		}
		String pName = request.getParameter("profileName");
		Map criteriaMap = getCriteria(criteriaID,pName);
		params.resp.sendResponse(response, util.mapToJSON(criteriaMap));
	}

	public Map getCriteria(String criteriaID,String pName){
		Set criteriaList=null;
		//Map to Maintain Agent Criteria combination.
		HashMap deviceMap = new HashMap();
		try {
			SelectQueryImpl  sqi = new SelectQueryImpl(new Table("ProfileAssociation"));
			sqi.addSelectColumn(new Column("ProfileAssociation", "*"));
			sqi.addSelectColumn(new Column("NotificationProfile", "*")); 
			sqi.addSelectColumn(new Column("ProfileCriteria", "*"));
			Criteria selCrit = new Criteria(new Column("ProfileAssociation", "PROFILEID"), new Column("NotificationProfile", "PROFILEID"), 0);
			sqi.addJoin(new Join("ProfileAssociation", "NotificationProfile", selCrit, 2));
			Criteria selCrit2 = new Criteria(new Column("ProfileAssociation", "CRITERIAID"), new Column("ProfileCriteria", "CRITERIAID"), 0);
			sqi.addJoin(new Join("ProfileAssociation", "ProfileCriteria", selCrit2, 2));

			Criteria devCrit=new Criteria(new Column("NotificationProfile","PROFILENAME"),pName,0,false);
			if(criteriaID!=null)
			{
				devCrit=devCrit.and(new Column("ProfileAssociation","CRITERIAID"), Long.parseLong(criteriaID),0);
			}
			else
			{
				devCrit=devCrit.and(new Column("ProfileCriteria","CRITERIANAME"), new String[]{"GLOBAL_URL","GLOBAL_NETWORKPATH","DEVICE_IPSLA"},9);
			}
			sqi.setCriteria(devCrit);
			DataObject dObj = DataAccess.get(sqi);
			String deviceName = null;
			String profileName = null;
			OpManagerLogger.printLog(4, "Getting Criteria in ViewAssociation :: "+RelationalAPI.getInstance().getSelectSQL(sqi));
			Map<String,String> critMsgMap = NotificationUtil.getCriteriaMap();
			Iterator iterator = dObj.getRows("ProfileAssociation");
			while (iterator.hasNext()) { //Multiple agents are possible in profile Association
				Row profileRow = dObj.getRow("ProfileAssociation", (Row) iterator.next());
				Row notifyRow = dObj.getRow("NotificationProfile", profileRow);
				Row critRow = dObj.getRow("ProfileCriteria", profileRow);
				criteriaList= new HashSet();
				deviceName = (String) profileRow.get("AGENT");
				profileName = (String) notifyRow.get("PROFILENAME");
				List columnList = critRow.getColumns();
				Iterator itr = columnList.iterator();
				String critMsg = null;
				while (itr.hasNext()) {
					String columnName = (String) itr.next();
					if(APIUtil.getInstance().isNPCriteriaRestrictedForStdEdition(columnName)  || columnName.equals("CRITERIADESCRIPTION")){
						continue;
					}
					String columnValue = critRow.get(columnName).toString();
					if (!"no".equalsIgnoreCase(columnValue)) {
						critMsg = NmsUtil.GetString(critMsgMap.get(columnName));
						if(critMsg == null){
							continue;
						}
						if (columnName.equals("STATUSPOLL")) {
							Map devicePollingMap = StatusPollUtil.getDevicePollingConfigurations();
							String statuspollval ="";
							if(columnValue.contains("1")){
								statuspollval += devicePollingMap.get("attentionPollCount")+",";
							}
							if(columnValue.contains("2")){
								statuspollval += devicePollingMap.get("troublePollCount")+",";
							}
							if(columnValue.contains("3")){
								statuspollval += devicePollingMap.get("criticalPollCount")+",";
							}
							critMsg=critMsg+" "+statuspollval.substring(0, statuspollval.length() - 1)+" ";
							critMsg=critMsg+NmsUtil.GetString("webclient.admin.notification.criteria.poll");
						}
						criteriaList.add(new String[]{critMsg});
					}
				}
				deviceMap.put(deviceName+":"+profileName, criteriaList);
				deviceMap.put("criteriaId",critRow.get("CRITERIAID"));
				deviceMap.put("profileId",notifyRow.get("PROFILEID"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return deviceMap;
	}		
}
