package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.report.ReportDataUtil;
import com.adventnet.me.opmanager.server.report.ReportsDataHelper;
import com.adventnet.me.opmanager.server.report.ReportsDataStore;
import com.adventnet.me.opmanager.server.reports.CustomReportUtil;
import com.adventnet.me.opmanager.server.reports.DataSourceHandler;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.server.advancedreports.ondemandreports.OnDemandReportUtil;
import com.calvodex.opmanager.server.advancedreports.ondemandreports.OnDemandReportsCache;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

public class ReportsApiHandler extends DefaultAPIHandler{
    private Map auditOperations = OpManagerServerUtil.auditOperations;
    Pattern namePattern = Pattern.compile("[\\\\/:*?\"`<>|&;%#,]");
    
    public void deleteReport(APIRequestParams params,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        String isFavRep = request.getParameter("isFavRep");
        boolean status = false;
        String reportID = request.getParameter("reportID");
		if (reportID == null) {
			params.resp.prop.put("params", "reportID");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		} else if (!"".equals(reportID) && util.isNumber(reportID)) {
			if (isFavRep == null) {
				params.resp.prop.put("params", "isFavRep");
				params.resp.sendResponse(response, getResponseData(params.resp, 5003));
				return;
			} else {
				if (EEFrameworkUtil.isLiteModeCentral()) {
					OnDemandReportUtil onDemandReportUtil = OnDemandReportUtil.getInstance();
	                OnDemandReportsCache onDemandReportsCache = onDemandReportUtil.getReportCache(Long.parseLong(reportID));
                    if(onDemandReportsCache != null) {
	                    onDemandReportUtil.deleteFromCache(Long.parseLong(reportID));
	                }
	            }
				DataObject obj = getBaseDetails(Long.valueOf(reportID));
		        String reportName = obj.getRow("ReportDefinition").get("NAME").toString();
		        obj.getRow("ReportDefinition");
		        long userID = APIUtil.getInstance().getUserId();
		        if( !ReportDataUtil.getInstance().checkAPMStatusForReports(userID))
		        {
		            List apmReportsList = ReportsDataStore.getInstance().getApmReportNames();
		            if(apmReportsList != null && apmReportsList.contains(reportName))
		            {
		                params.resp.sendResponse(response, getResponseData(params.resp, 5050));
		                return;
		            }
		        }
				try {
					if("true".equals(isFavRep)){
		                String userId = (String)request.getSession().getAttribute("userId");
		                DataAccess.delete(new Criteria(new Column("MyFavouriteReports","USERID"), new Long(userId), 0)
		                        .and(new Column("MyFavouriteReports","ID"), new Long(reportID), 0));
					}
					else{
						DataAccess.delete(new Criteria(new Column("ReportDefinition","ID"), new Long(reportID), 0));
					}
					status = true;
				} catch (DataAccessException dae) {
					status = false;
					dae.printStackTrace();
				}
				if(status) {
					Map auditOperations = OpManagerServerUtil.auditOperations;
                    AuditUtil.getInstance().doAudit((Long)auditOperations.get("opm.audit.reports.deleted"),MessageFormat.format(NmsUtil.GetString("opm.audit.reports.deleted"),reportName,reportID),
                            3,null);
                    //Remove the reportId from the cache
                    ReportsDataHelper.removeReportIdInCache(Long.valueOf(reportID));
                    //Remove reportname from APM report list
                
                    ReportsDataStore.getInstance().removeApmReportName(reportName);
                    ReportsDataStore.getInstance().removeSpecialAdvancedReport(reportName);
                    CustomReportUtil.getInstance().updateScheduleReportDetails(reportName);
                    
                    params.resp.sendResponse(response, new JSONObject().put("result", new JSONObject().put("message", NmsUtil.GetString("webclient.reports.delete.success"))).toString());
				}
				else {
					params.resp.sendResponse(response, new JSONObject().put("error",NmsUtil.GetString("webclient.vimonitor.powerops.operationfailed")).toString());
				}
			} 
		} else {
			params.resp.prop.put("params", "reportID");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
		}
    }
    
    public void addMyFavorite(APIRequestParams params,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        String reportID = request.getParameter("reportID");
		if (reportID == null) {
			params.resp.prop.put("params", "reportID");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		} else if (!"".equals(reportID) && util.isNumber(reportID)) {
			boolean status = false;
			try {
				DataObject toWrite = new WritableDataObject();
				Row favRow = new Row("MyFavouriteReports");
				favRow.set("ID", new Long(reportID));
				favRow.set("USERID", Long.valueOf(APIUtil.getInstance().getUserId()));
				toWrite.addRow(favRow);
				DataAccess.add(toWrite);
				status = true;
			} catch (DataAccessException dae) {
				status = false;
				dae.printStackTrace();
			}
			if(status){
				MessageProvider msgProvider = MessageProvider.getInstance();
				msgProvider.hideMessageForAction("REPORTS_ACTION3");
				params.resp.sendResponse(response, new JSONObject().put("result", new JSONObject().put("message", NmsUtil.GetString("webclient.reports.addtofavorite"))).toString());
			}
			else{
				params.resp.sendResponse(response, new JSONObject().put("error",NmsUtil.GetString("webclient.vimonitor.powerops.operationfailed")).toString());

			}
			
		} else {
			params.resp.prop.put("params", "reportID");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
		}
    }
    
    public void removeMyFavorite(APIRequestParams params,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        String reportID = request.getParameter("reportID");
		if (reportID == null) {
			params.resp.prop.put("params", "reportID");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		} else if (!"".equals(reportID) && util.isNumber(reportID)) {
			boolean status = false;
			try {
				DataAccess.delete(new Criteria(new Column("MyFavouriteReports", "ID"), new Long(reportID), 0)
						.and(new Column("MyFavouriteReports", "USERID"), Long.valueOf(APIUtil.getInstance().getUserId()),
								0));
				status = true;
			} catch (DataAccessException dae) {
				status = false;
				dae.printStackTrace();
			}
			if(status){
				MessageProvider msgProvider = MessageProvider.getInstance();
				msgProvider.hideMessageForAction("REPORTS_ACTION3");
				params.resp.sendResponse(response, new JSONObject().put("result", new JSONObject().put("message", NmsUtil.GetString("webclient.reports.removefromfavorite"))).toString());
			}
			else{
				params.resp.sendResponse(response, new JSONObject().put("error",NmsUtil.GetString("webclient.vimonitor.powerops.operationfailed")).toString());

			}
		} else {
			params.resp.prop.put("params", "reportID");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
		}
    }
    
    public void copyReport(APIRequestParams params,HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        String originalID = request.getParameter("reportID");
        String repName = request.getParameter("repName");
        String repFwdName = request.getParameter("repFwdName");
        if (isReportPresent(repName)) {
            params.resp.sendResponse(response,params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.reports.name.exists")));
            return;
        }
        // a missing name is reported below
        Matcher matcher = namePattern.matcher(repName == null ? "" : repName);
        if (matcher.find()){
         params.resp.sendResponse(response,new JSONObject().put("error", new JSONObject().put("message", NmsUtil.GetString("webclient.reports.Reportname"))).toString());
         return;
      }
        if (originalID == null) {
            params.resp.prop.put("params", "reportID");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        } else if (!"".equals(originalID) && util.isNumber(originalID)) {
            if (repName == null) {
                params.resp.prop.put("params", "repName");
                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                return;
            }
            List errList = new ArrayList();
            List invalidList = new ArrayList();
            String description = request.getParameter("description");
            String category = request.getParameter("category");
            Boolean isAdvancedReports =Boolean.parseBoolean(request.getParameter("isAdvancedReports"));
            
            DataObject origDO = this.getBaseDetails(Long.valueOf(originalID));
            Row origRow = origDO.getRow("ReportDefinition");
            String origRepName = origRow.get("NAME").toString();
            long userID = APIUtil.getInstance().getUserId(); 
            if( !ReportDataUtil.getInstance().checkAPMStatusForReports(userID))
            {
                List apmReportsList = ReportsDataStore.getInstance().getApmReportNames();
                if(apmReportsList != null && apmReportsList.contains(origRepName))
                {
                    params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                    return;
                }
            }
            DataObject toWrite = new WritableDataObject();
            Long repWidgetId = null;
            try{
            	 repWidgetId = this.getReportWidgetID();
            }
            catch(DataAccessException dae){
            	dae.printStackTrace();
            }
            Row defRow = new Row("ReportDefinition");
            defRow.set("ID", repWidgetId);
            defRow.set("NAME", repName);
            defRow.set("DESCRIPTION", description);
            defRow.set("TYPE", origRow.get("TYPE"));
            defRow.set("DATASOURCE", origRow.get("DATASOURCE"));
            defRow.set("TIMEBASED", origRow.get("TIMEBASED"));
            defRow.set("RANGEBASED", origRow.get("RANGEBASED"));
            toWrite.addRow(defRow);
            
            Object id = defRow.get("ID");
            
            Row customRow = new Row("CustomReport");
            customRow.set("ID", id);
            toWrite.addRow(customRow);

            DataSourceHandler.getInstance().getDataSource(origRow.get("DATASOURCE")).copyAs(Long.valueOf(originalID), id, toWrite);
            Row origACRow = origDO.getRow("ReportAdditionalCriteria", origRow);
            if (origACRow != null) {
                Row acRow = new Row("ReportAdditionalCriteria");
                acRow.set("REPORTID", id);
                acRow.set("CRITERIABLOCK", origACRow.get("CRITERIABLOCK"));
                
                toWrite.addRow(acRow);
            }
            
            if(repFwdName != null && repFwdName.equals("notificationProfile")) {
                String profileId = request.getParameter("profileId");
                String deviceName = request.getParameter("deviceName");
                if(profileId != null && !profileId.equals("")) {
                    Row addProfNameRow = new Row("AddnlReportParams");
                    addProfNameRow.set("ID", id);
                    addProfNameRow.set("KEYCOLUMN", "profileId");
                    addProfNameRow.set("VALUECOLUMN", profileId);
                    
                    toWrite.addRow(addProfNameRow);
            	}
                if(deviceName != null && !deviceName.equals("")) {
                    Row addDevNameRow = new Row("AddnlReportParams");
                    addDevNameRow.set("ID", id);
                    addDevNameRow.set("KEYCOLUMN", "deviceName");
                    addDevNameRow.set("VALUECOLUMN", deviceName);
                    
                    toWrite.addRow(addDevNameRow);
            	}
            }
            else {
	            Iterator origIte = origDO.getRows("AddnlReportParams", origRow);
	            while (origIte.hasNext()) {
	                Row origAddnlRow = (Row) origIte.next();
	                if (origAddnlRow == null) {
	                    continue;
	                }
	                Row addCritRow = new Row("AddnlReportParams");
	                addCritRow.set("ID", id);
	                addCritRow.set("KEYCOLUMN", origAddnlRow.get("KEYCOLUMN"));
	                addCritRow.set("VALUECOLUMN", origAddnlRow.get("VALUECOLUMN"));
	                
	                toWrite.addRow(addCritRow);
	            }
            }
            if (!Integer.toString(0).equals(category)) {
                if (category == null) {
                    errList.add("category");
                } else {
                    Row cateRow = new Row("ReportDefaultCategory");
                    cateRow.set("REPORTID", id);
                    cateRow.set("CATEGORYID", CategoryHandler.getInstance().getCategoryID(category));

                    toWrite.addRow(cateRow);
                }
            }
            String bvName = request.getParameter("bview");
            if ((bvName != null) && !bvName.equals("All")) {
                if (bvName == null) {
                    errList.add("bview");
                } else {
                    Row bvRow = new Row("ReportDefaultBV");
                    bvRow.set("REPORTID", id);
                    bvRow.set("MOID", MODBUtil.getInstance().getIdForMOName(bvName));
                    bvRow.set("BVNAME", bvName);

                    toWrite.addRow(bvRow);
                }
            }
            
            String businessRuleID = request.getParameter("businessRuleID");
            if ((businessRuleID != null)) {
                Row brRow = new Row("ReportDefaultBusinessRule");
                brRow.set("REPORTID", id);
                brRow.set("RULEID", businessRuleID);
                toWrite.addRow(brRow);
            }
            String logicalGroup = request.getParameter("logicalGroup");
            if ((logicalGroup != null) && !logicalGroup.equals("All")) {
                if (logicalGroup == null) {
                    errList.add("logicalGroup");
                } else {
                    Row groupRow = new Row("ReportDefaultLogicalGroup");
                    groupRow.set("REPORTID", id);
                    groupRow.set("LOGICALGROUPID", MODBUtil.getInstance().getIdForMOName(logicalGroup));
                    
                    toWrite.addRow(groupRow);
                }
            }
            if(!isAdvancedReports && NmsUtil.getServerRole() == 1){
               String siteParam = request.getParameter("site");
               Long site = siteParam == null ? null : Long.valueOf(siteParam);
               if (site == null || site != 0L) {
                  if (site == null) {
                     errList.add("site");
                  } else {
                     Row siteRow = new Row("ReportSettings");
                     siteRow.set("ID", id);
                     siteRow.set("CUSTOMERID",site);
                     toWrite.addRow(siteRow);
                  }
               }
            }
            if ((Boolean) defRow.get("TIMEBASED")) {
                String time = request.getParameter("time");
                String timeWindow = request.getParameter("timeWindow");
                if (time == null) {
                    errList.add("time");
                } else if (timeWindow == null) {
                    errList.add("timeWindow");
                } else {
                    Row timeRow = new Row("ReportDefaultTimePeriod");
                    timeRow.set("REPORTID", id);
                    timeRow.set("TIMEPERIOD", time);
                    timeRow.set("TIMEWINDOW", timeWindow);
                    
                    toWrite.addRow(timeRow);
                }
            }
            if ((Boolean) defRow.get("RANGEBASED")) {
                String show = request.getParameter("show");
                if (show == null) {
                    errList.add("show");
                }
                else if("".equals(show) || !util.isNumber(show)){
                    invalidList.add("show");
                }
                String showOnly = request.getParameter("showOnly");
                if (showOnly == null) {
                    errList.add("showOnly");
                }
                else if("".equals(showOnly) || !util.isNumber(showOnly)){
                    invalidList.add("showOnly");
                }
                if(errList.isEmpty() && invalidList.isEmpty()){
                    Integer range = Integer.valueOf(show);
                    Row rangeRow = new Row("ReportDefaultRange");
                    rangeRow.set("REPORTID", id);
                    rangeRow.set("RANGETYPE", range);
                    if (range.intValue() != 0) {
                        rangeRow.set("RANGEVALUE", Integer.valueOf(showOnly));
                    }
                    toWrite.addRow(rangeRow);
                }
                
            }
            if(!isAdvancedReports){
            if (!errList.isEmpty()) {
                
                params.resp.prop.put("params", util.getListAsString(errList));
                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                return;
            } 
            else if(!invalidList.isEmpty()){
                params.resp.prop.put("params", util.getListAsString(invalidList));
                params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                return;
            }
            }
            DataObject dObj = DataAccess.add(toWrite);
            
            //Add the new reportId to the cache
            ReportsDataHelper.addCopiedReportIdInCache(Long.valueOf(originalID), repWidgetId, repName);
            List apmReportsList = ReportsDataStore.getInstance().getApmReportNames();
            String reportName = ReportsDataStore.getInstance().getReportNameFromId(Long.parseLong(originalID));
            if(apmReportsList != null && apmReportsList.contains(reportName))
            {
                ReportsDataStore.getInstance().setApmReportName(repName);
            }
            List specialAdvancedReportsList = ReportsDataStore.getInstance().getSpecialAdvancedReportNames();
            if(specialAdvancedReportsList != null && specialAdvancedReportsList.contains(reportName))
            {
                ReportsDataStore.getInstance().setSpecialAdvancedReport(repName);
            }
            Map auditOperations = OpManagerServerUtil.auditOperations;
            AuditUtil.getInstance().doAudit((Long)auditOperations.get("opm.audit.reports.created"),MessageFormat.format(NmsUtil.GetString("opm.audit.reports.copied"),repName,repWidgetId.toString(),origRepName,originalID),
                    3,null);
            params.resp.sendResponse(response, getSuccessResponse(dObj));
        } else {
            params.resp.prop.put("params", "reportID");
            params.resp.sendResponse(response,getResponseData(params.resp, 5009));
        }
    }

	public void getReportsData(APIRequestParams params, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
		getReportsData(params, request, response, false);
	}

	public void emailThisReport(APIRequestParams params, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
		getReportsData(params, request, response, true);
	}
	}
