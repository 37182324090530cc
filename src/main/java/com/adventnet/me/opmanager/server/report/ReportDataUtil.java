/*
 * Decides whether the current user may open a cached report or a scheduled report.
 * validateReportId looks the report up in the ReportsDataStore singleton, applies the console
 * restriction in central lite mode, then goes through module access, user permissions and
 * request-driven hiding rules, each returning false at the first failing check. A separate chain
 * gates the APM reports on edition, installation, build compatibility, per-user cache flags and
 * APM role. validateScheduleReportPermission combines that APM gate with an owner comparison for
 * schedules kept in the special schedule map.
 */
package com.adventnet.me.opmanager.server.report;

import com.adventnet.me.appmanager.AppManagerAuthUtil;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.BusinessViewUtil;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.UserCacheUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.text.MessageFormat;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class ReportDataUtil {
	/**
	 * Created on the first getInstance call; the private constructor leaves getInstance as the
	 * only way to obtain it.
	 */
	private static ReportDataUtil dataUtil = null;

	public static ReportDataUtil getInstance()
	{
		if(dataUtil == null)
		{
			dataUtil = new ReportDataUtil();
		}
		return dataUtil;	
	}
	private ReportDataUtil()
	{
		
	}
	/**
	 * Returns null on a cache miss after logging it, so callers must handle null.
	 */
	public ReportData getReportDataFromCache(Long reportId)
	{
		ReportsDataStore dataStore = ReportsDataStore.getInstance();
		
		ReportData reportData = dataStore.getReportsData(reportId);
		if(reportData == null)
		{
			OpManagerLogger.printLog(1, "Report Data not available in cache for report Id "+reportId );
		}
		return reportData;
	}
	
	/**
	 * A report missing from the store is rejected before any permission lookup is made.
	 */
	public boolean validateReportId(Long reportId, HttpServletRequest request) throws Exception
	{
		ReportsDataStore dataStore = ReportsDataStore.getInstance();

		ReportData reportData = dataStore.getReportsData(reportId);
		if (reportData == null) 
		{
			return false;
		}
		// The distributed-console restriction applies only in central lite mode; elsewhere only
		// module access decides.
		if(EEFrameworkUtil.isLiteModeCentral())
		{
			String dataSourceName = reportData.dataSourceName;
			String reportType = reportData.reportType;
			boolean isValid = validateDistributedConsoleReports(reportType,dataSourceName);
			if (!isValid) 
			{
				return false;
			}
		}
		return validateModuleAccessForReport(reportData, request);
	}
	
	/**
	 * Fails only when both lists miss: an unlisted report type still passes if its data source is
	 * in the allowed console set.
	 */
	public boolean validateDistributedConsoleReports(String reportType,String dataSourceName)
	{
		if (!ReportUtil.distributeConsoleReportTypes
				.contains(reportType)
				&& !ReportConstants.ALLOWED_DATASOURCES_FOR_EECONSOLE
						.contains(dataSourceName)) {
			return false;
		}
		return true;
	}
	
	public boolean validateModuleAccessForReport (ReportData reportData, HttpServletRequest request) throws Exception
	{
		// Module id 1 alone is enough; module id 4 grants access only when isOPMPLUS is false, and
		// with neither the report is denied.
		boolean isOPMEnabled = OpManagerServerUtil.getEnabledModuleIds(APIUtil.getInstance().getUserId()).contains(1);
		boolean isNCMEnabled = OpManagerServerUtil.getEnabledModuleIds(APIUtil.getInstance().getUserId()).contains(4);
		if(isOPMEnabled) 
		{
			return validateUserPermissionsForReport(reportData, request);
		}
		else if(isNCMEnabled && (!NmsUtil.isOPMPLUS)) 
		{
			return validateUserPermissionsForReport(reportData, request);
		}
		return false;
	}
	
	/**
	 * The checks run in a fixed order and the first failure returns false;
	 * validateReportPermissions runs only after all of them pass.
	 */
	public boolean validateUserPermissionsForReport(ReportData reportData, HttpServletRequest request)throws Exception
	{
		if (("com.adventnet.me.opmanager.server.reports.ReportsLog")
				.equals(reportData.dataSourceName)
				||
		// Adv reports
				("Advanced Reports").equals(reportData.reportType)) 
		{
			// Requires adminAccess while holding neither bvRestricted nor customerAdminAccess; any
			// other user is denied.
			if (!(ITOMAAAUtil.checkUserPermission("adminAccess") && !ITOMAAAUtil.checkUserPermission("bvRestricted") && !ITOMAAAUtil.checkUserPermission("customerAdminAccess")))
			{
				return false;
			}
		}	
		if (("Custom Reports").equals(reportData.reportType)) 
		{
			// Denies a user holding customerAdminAccess or customerOperator unless they also hold
			// both adminAccess and operatorAccess; a user with neither customer permission always
			// passes this check.
			if (!((ITOMAAAUtil.checkUserPermission("adminAccess") && ITOMAAAUtil.checkUserPermission("operatorAccess")))
					&& (ITOMAAAUtil.checkUserPermission("customerAdminAccess") || ITOMAAAUtil.checkUserPermission("customerOperator"))) 
			{
				return false; 
			}
		}
		
		if(("com.adventnet.me.opmanager.server.reports.RunBookLogs").equals(reportData.dataSourceName))
		{
			if (!(ITOMAAAUtil.checkUserPermission("workflowRead"))) 
			{
				return false;
			}
		}
		//validate BV permissions for reports
		String bvName = request != null ? request.getParameter("bview") : null;
		// A bvRestricted user may name only "All" (any case) or an authorised view; otherwise, on
		// server role 2, naming a view that isCentralUserBV reports is denied.
		if (ITOMAAAUtil.checkUserPermission("bvRestricted"))
	    {
			if (bvName != null && !bvName.equalsIgnoreCase("All") && !APIDBUtil.getInstance().isBVAuthorised(bvName)) 
			{
				return false;
			}
	    }
		else if (NmsUtil.getServerRole() == 2 && 
				(bvName != null && !bvName.equalsIgnoreCase("All") && BusinessViewUtil.getInstance().isCentralUserBV(bvName))) 
	    {
	  	  return false;
	    }
		
		
		// Any bview or category parameter denies an interface group user; without them, the data
		// source or the report name must appear in one of the two interface allow lists.
		if (GroupUserUtil.getInstance().isIntfGroupUser() && request != null) 
	    {
	  	  if((request.getParameter("bview") != null || request.getParameter("category") != null || 
	  			  (!ReportConstants.ALLOWED_DATASOURCES_FOR_INTERFACE_USER.contains(reportData.dataSourceName) && 
	  					  !ReportConstants.ALLOWED_REPORTS_FOR_INTERFACE_USER.contains(reportData.reportName))))
	          {
	        	   return false;
	          }
	    }
		return validateReportPermissions(reportData, request);
	}

	/**
	 * The first two checks depend on request parameters and are skipped when request is null.
	 */
	public boolean validateReportPermissions(ReportData reportData, HttpServletRequest request) throws Exception
	{
		if(request != null && "true".equalsIgnoreCase(request.getParameter("isSchedule")) && ReportConstants.HIDE_REPORTS_DATASOURCE_IN_SCHEDULE.contains(reportData.dataSourceName))
		{
			return false;
		}
		if(request != null && "true".equalsIgnoreCase(request.getParameter("hideHardwareReport")) && ("com.calvodex.opmanager.hardwaremonitoring.reports.HardwareReport").equals(reportData.dataSourceName))
		{
			return false;
		}
		// hide the alert history advanced report when alert history is not enabled
		if (("com.adventnet.me.opmanager.server.reports.AlertHistoryDataSource").equals(reportData.dataSourceName) && (NmsUtil.getParameter("enable_alerthistory")==null||"false".equalsIgnoreCase( NmsUtil.getParameter("enable_alerthistory"))))
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Because && binds tighter than ||, this reads as (admin without customer admin, or operator
	 * without customer operator) and not bvRestricted; an operator-only user without
	 * customerOperator or bvRestricted gets true.
	 */
	public boolean checkUserPermissionForAdvReportExport(long userId) 
	{
		if((ITOMAAAUtil.checkUserPermission(userId, "adminAccess") &&  !ITOMAAAUtil.checkUserPermission(userId, "customerAdminAccess")|| 
		   ITOMAAAUtil.checkUserPermission(userId, "operatorAccess") && !ITOMAAAUtil.checkUserPermission(userId, "customerOperator")) &&
		   !ITOMAAAUtil.checkUserPermission(userId, "bvRestricted")) 
		{
			return true;
		}
		return false;
	}
	
	//APM Advanced Report Module Check Methods
	
	public  boolean checkAPMStatusForReports(Long userId)
	{
		// Short-circuit order means the installation check and the per-user lookups run only on a
		// compatible edition.
		return checkAPMReportsCompatibleEditions() && AppManagerAuthUtil.isAppManagerInstalled() && checkAPMAuthorizationForReports(userId);
	}
	
	public  boolean checkAPMReportsCompatibleEditions()
	{
		// isOPMPLUS alone is enough; otherwise isOPM must hold with none of the lite, MSP, RMM or
		// free edition flags set.
		if(((NmsUtil.isOPM && !NmsUtil.isOPMLiteEdition && !NmsUtil.isMSPEdition && !NmsUtil.isRMMEdition && !NmsUtil.IsFreeEdition()) || NmsUtil.isOPMPLUS))
		{
			return true;
		}
		return false;
	}
	
	public  boolean checkAPMAuthorizationForReports(Long userId)
	{
		// Runs the build compatibility and visibility checks as well as the module flag.
		return checkAPMAuthorizationForReports(userId,true,true);
	}
	
	public  boolean checkAPMAuthorizationForReports(Long userId,boolean checkAPMCompatible, boolean checkAPMVisible)
	{
		 if(checkAPMCompatible && !verifyAdvAPMOPMCompatibility()){ 
			 return false; 
		 }
		    boolean status = true;
			// Per-user flags come from the "userIdcache" entry; the module flag is always checked,
			// the visibility flag only when asked, and the APM role check runs last.
			OpManagerAPICache apicache = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("userIdcache",userId);
	    	Boolean isAPMEnabled = apicache.getUserModuleMap().get("enableAPMModule");
	    	if (!isAPMEnabled) 
	    	{
	    		OpManagerLogger.printLog(4,"APM AdvancedReport ::APM Module is disabled for this user ");
		    	return false;
	  		}
	    	
	  		status = (status && isAPMEnabled);
	    	
	    	if(checkAPMVisible)
	    	{
	    		Boolean isAPMVisible = apicache.getVisibleModuleMap().get("isAPMVisible");
		    	if (!isAPMVisible) 
		    	{
		    		OpManagerLogger.printLog(4,"APM AdvancedReport ::APM Visible is disabled for this user");
			    	return false;
		  		}
		    	status = (status && isAPMVisible);
	    	}
	    	status = (status && checkAPMPermissionForReports(userId));
		return status;
	}
	
	public  boolean checkAPMPermissionForReports(Long userID) 
    {
		// Super admins pass outright; anyone else needs an APM role equal to "ADMIN", compared
		// case-sensitively.
		if (ITOMAAAUtil.isSuperAdmin(userID)) 
		{
			return true;
		}
		String userName = APIUtil.getInstance().getUserNameWithDomainName(userID);
        String APMRole = UserCacheUtil.getInstance().getAPMRole(userID,userName);
        if ((APMRole != null) && APMRole.equals("ADMIN")) 
        {
        	return true;
    	}
        return false;
    }
	
	public boolean verifyAdvAPMOPMCompatibility()
	{
		String opmBuildNumber = OpManagerUtil.getInstance().getBuildNumber();
		String apmBuildNo = AppManagerAuthUtil.getInstance().getAPMBuildNumber();
		// Both build strings must be present and meet their own minimum; a null on either side
		// falls through to the incompatibility log and false.
		if(opmBuildNumber != null && apmBuildNo != null && Integer.parseInt(opmBuildNumber)>=126256 && Integer.parseInt(apmBuildNo)>=16270 )
		{
			 return true;
		}
		else
		{
			OpManagerLogger.printLog(1,"APM AdvancedReport:: APM_PLUGIN :: INCOMPATIBLE :: The OPM build Number "+opmBuildNumber+" is not compatible with the APM Build Number "+apmBuildNo);
		}
		return false;
	}
	
	
	/**
	 * Super admins, schedules with no recorded owner and the owner themself pass straight away;
	 * others must hold every module the owner has, plus the module-specific checks below.
	 */
	public boolean isScheduleReportAccessible(String scheduleName,Long currentUser)
	{
		if(ITOMAAAUtil.isSuperAdmin(currentUser))
		{
			return true;
		}
		String scheduleUser = ReportsDataStore.getInstance().getScheduleUserID(scheduleName);
		if(scheduleUser == null || scheduleUser.isEmpty())
		{
			return true;
		}
		if(Long.parseLong(scheduleUser) == currentUser) 
		{
			return true;
		}
		
		Set<Integer> cuEnabledModuleIds = OpManagerServerUtil.getEnabledModuleIds(currentUser);
		Set<Integer> suEnabledModuleIds = OpManagerServerUtil.getEnabledModuleIds(Long.parseLong(scheduleUser));
		// A superset test: an owner with modules {1, 4} and a current user with {1} fails, while a
		// user with {1, 4, 8} passes the set check.
		if(cuEnabledModuleIds.containsAll(suEnabledModuleIds))
		{
			// With App Manager installed and module 8 among the owner's modules, the current user
			// must have the APM role "ADMIN".
			if(AppManagerAuthUtil.isAppManagerInstalled() && suEnabledModuleIds.contains(8))
			{
				String userName = APIUtil.getInstance().getUserNameWithDomainName(currentUser);
				String apmRole = UserCacheUtil.getInstance().getAPMRole(currentUser, userName);
				if(apmRole != null && apmRole.equals("ADMIN"))
				{
					//do nothing
				}
				else
				{
					OpManagerLogger.printLog(4, MessageFormat.format("[{0}] is not an APM admin user, hence cannot access the [{1}] schedule report",currentUser,scheduleName));
					return false;

				}
			}
			// For module 4 the current user's device list is fetched by login id; a device group,
			// specific device or tag selection means restricted scope and denies, and any
			// exception during the lookup also denies.
			if(suEnabledModuleIds.contains(4))
			{
				try
				{
					Long loginID = ((OpManagerAPICache) ITOMCacheUtil.getInstance().get("userIdcache", currentUser)).getLoginId();
					Map ncmUserMap =  RESTApiQueryUtil.getInstance().getNCMDevicesListforUserId(String.valueOf(loginID));
					if(ncmUserMap != null && ((Boolean)ncmUserMap.get("IsDeviceGroupSelected") || (Boolean)ncmUserMap.get("isSpecificDevice")||(Boolean)ncmUserMap.get("isTagsSelected")))
					{
						OpManagerLogger.printLog(4, MessageFormat.format("[{0}] is not an NCM admin user, hence cannot access the [{1}] schedule report",currentUser,scheduleName));
						return false;
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					OpManagerLogger.printLog(1, MessageFormat.format("[{0}] is not an NCM admin user, hence cannot access the [{1}] schedule report - "+e.getMessage(),currentUser,scheduleName));
					return false;
				}
			}
		}
		else
		{
			OpManagerLogger.printLog(4, MessageFormat.format("[{0}] user does not has the enabled modules of the scheduled user [{1}], hence cannot access the [{2}] schedule report - Current user enabled modules: "+cuEnabledModuleIds+", Scheduled user enabled modules: "+suEnabledModuleIds, currentUser, scheduleUser, scheduleName));
			return false;
		}
		return true;
	}
	
	/**
	 * APM schedule names are refused to users failing the APM gate; only schedules in the special
	 * map get the owner comparison, and all others are allowed.
	 */
	public boolean validateScheduleReportPermission(String reportName,Long userId) throws Exception
	{
		ReportDataUtil rdu = ReportDataUtil.getInstance();
		//APM validation
		if(!rdu.checkAPMStatusForReports(userId))
		{
			Set apmSchList = ReportsDataStore.getInstance().getApmScheduleNames();
			if(apmSchList != null && apmSchList.contains(reportName))
			{
				return false;
			}
		}
		if(ReportsDataStore.getInstance().getSpecialScheduleNameVsUserID().containsKey(reportName)) 
		{
			return rdu.isScheduleReportAccessible(reportName,userId);
		}
		return true;
	}
}
