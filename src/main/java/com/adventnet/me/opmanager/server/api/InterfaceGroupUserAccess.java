/*
 * Decides which API operations an interface-group user may call, using fixed path lists.
 * checkAccess joins the operation's module path and name into one path and allows it if it is in
 * the common list. Otherwise it allows it only if the user holds adminAccess and the path is in
 * the admin list, or holds operatorAccess and the path is in the operator list. The operator list
 * is left empty, so operatorAccess grants nothing beyond the common list. Any path not listed is
 * denied, whatever the role.
 */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.util.ApiOperation;

import java.util.HashSet;
import java.util.Set;

/**
 * Final, with only static members and static state; the lists are filled once when the class
 * loads.
 */
public final class InterfaceGroupUserAccess {
	
	/**
	 * Mutable sets, but private and written only in the static block, so they are fixed after
	 * class loading.
	 */
	private static final Set<String> COMMON_APIS = new HashSet<String>();
	private static final Set<String> ADMIN_APIS;
	private static final Set<String> OPERATOR_APIS;
	
	static {
		// Matching is an exact, case-sensitive string comparison against the joined path, so each
		// entry has to match the module path and name character for character.
		COMMON_APIS.add("/device/listInterfaces");
		COMMON_APIS.add("/businessview/getSelectedView");
		COMMON_APIS.add("/tab/getTabViewDetails");
		COMMON_APIS.add("/ncmclient/getGridColumnChoosers");
		COMMON_APIS.add("/ncmclient/updateGridColumnChooser");
		COMMON_APIS.add("/device/getInterfaceSummary");
		COMMON_APIS.add("/device/getInterfaceNotes");
		COMMON_APIS.add("/admin/listAdditionalFields");
		COMMON_APIS.add("/device/getAvailabilityGraphData");
		COMMON_APIS.add("/device/getOutageHistoryProps");
		COMMON_APIS.add("/device/getOutageHistoryGraphData");
		COMMON_APIS.add("/device/getInterfaceGraphs");
		COMMON_APIS.add("/device/getInterfaceMonitors");
		COMMON_APIS.add("/device/getInterfaceGraphNames");
		COMMON_APIS.add("/device/getIntfAtAGlanceReportDetails");
		COMMON_APIS.add("/device/getIntfBWOutageReportDetails");
		COMMON_APIS.add("/device/exportIntfBWReport");
		COMMON_APIS.add("/admin/listAllLogicalGroups");
		COMMON_APIS.add("/device/getDeviceTree");
		COMMON_APIS.add("/admin/getLogicalGroupInfo");
		COMMON_APIS.add("/admin/getLogicalGroupAlerts");
		COMMON_APIS.add("/admin/listLogicalGroupMembers");
		COMMON_APIS.add("/alarm/listAlarms");
		COMMON_APIS.add("/alarm/alarmProperties");
		COMMON_APIS.add("/alarm/getAlarmActions");
		COMMON_APIS.add("/alarm/exportAlarms");
		COMMON_APIS.add("/reports/getReportsList");
		COMMON_APIS.add("/reports/getReportsData");
		COMMON_APIS.add("/reports/getExportDataForJson");
		COMMON_APIS.add("/admin/listGroupsbasedType");
		COMMON_APIS.add("/reports/scheduleReportDefaultProps");
		COMMON_APIS.add("/admin/getAllProbes");
		COMMON_APIS.add("/reports/addMyFavorite");
		COMMON_APIS.add("/reports/removeMyFavorite");
		COMMON_APIS.add("/dashboard/setDefaultDashboard");
		COMMON_APIS.add("/dashboard/getWidgetsList");
		COMMON_APIS.add("/dashboard/getWidgetData");
		COMMON_APIS.add("/dashboard/getDashboardList");
		COMMON_APIS.add("/dashboard/getOverviewList");
		COMMON_APIS.add("/dashboard/getWidgetPosition");
		COMMON_APIS.add("/dashboard/createDashboard");
		COMMON_APIS.add("/dashboard/showWidgets");
		COMMON_APIS.add("/dashboard/addWidgets");
		COMMON_APIS.add("/dashboard/editWidget");
		COMMON_APIS.add("/dashboard/updateWidget");
		COMMON_APIS.add("/dashboard/getWidgetInterfacesForDevice");
		COMMON_APIS.add("/dashboard/deleteWidget");
		COMMON_APIS.add("/dashboard/deleteDashboard");
		COMMON_APIS.add("/dashboard/saveWidgetPosition");
		COMMON_APIS.add("/dashboard/resetWidgetPosition");
		COMMON_APIS.add("/dashboard/getDashBoardsForCCTV");
		COMMON_APIS.add("/dashboard/addCCTVView");
		COMMON_APIS.add("/dashboard/editCCTVView");
		COMMON_APIS.add("/dashboard/deleteCCTVView");
		COMMON_APIS.add("/dashboard/getCCTVView");
		COMMON_APIS.add("/dashboard/listCCTVView");
		COMMON_APIS.add("/dashboard/updateDashboardLayout");
		COMMON_APIS.add("/nfausers/getDashboardUserList");
		COMMON_APIS.add("/admin/listRoles");
		COMMON_APIS.add("/admin/getTabs");
		COMMON_APIS.add("/admin/updateTabs");
		COMMON_APIS.add("/admin/restoreTabs");
		COMMON_APIS.add("/admin/closeMsgForUser");
		COMMON_APIS.add("/admin/getAPIKey");
		COMMON_APIS.add("/admin/regenerateAPIKey");
		COMMON_APIS.add("/admin/changePassword");
		COMMON_APIS.add("/admin/getLanguageSettings");
		COMMON_APIS.add("/admin/updateLanguageSettings");
		COMMON_APIS.add("/admin/licenseDetails");
		COMMON_APIS.add("/admin/updateLicenseCheck");
		COMMON_APIS.add("/device/getProbeURL");
		COMMON_APIS.add("/enterprise/listProbes");
		COMMON_APIS.add("/alarm/getAnnotation");
		
		// Allowed only for users with adminAccess, in addition to every common API.
		ADMIN_APIS = new HashSet<String>();
		ADMIN_APIS.add("/device/setIntfStatusPoll");
		ADMIN_APIS.add("/admin/saveAdditionalFields");
		ADMIN_APIS.add("/device/UpdateAdditionalFields");
		ADMIN_APIS.add("/device/saveInterfaceProperties");
		ADMIN_APIS.add("/device/updateAvailReason");
		ADMIN_APIS.add("/device/exportAvailabilityGraphData");
		ADMIN_APIS.add("/device/editInterfaceThresholdProps");
		ADMIN_APIS.add("/device/saveInterfaceThreshold");
		ADMIN_APIS.add("/device/enableOrDisableIntfAdminStatus");
		ADMIN_APIS.add("/device/setManaged");
		
		// Empty, so the operatorAccess check below never succeeds.
		OPERATOR_APIS = new HashSet<String>();
	}
	/**
	 * Checks whether the current user may call the given API operation.
	 * @param operation operation being invoked
	 * @return true if the operation is allowed for the user's permissions
	 */
	public static boolean checkAccess(ApiOperation operation) {
		// Example: module path "/device" and name "listInterfaces" give "/device/listInterfaces",
		// which is in the common set. A module path with a trailing slash would produce "//" and
		// match nothing.
		String api = operation.getModulePath() + "/" + operation.getName();
		if (COMMON_APIS.contains(api)) {
			return true;
		}
		// An admin whose path is not in the admin set falls through to the operator check instead
		// of being allowed.
		if (ITOMAAAUtil.checkUserPermission("adminAccess")) {
			if (ADMIN_APIS.contains(api)) {
				return true;
			}
		}
		if (ITOMAAAUtil.checkUserPermission("operatorAccess")) {
			if (OPERATOR_APIS.contains(api)) {
				return true;
			}
		}
		// Reached for every unlisted path, including calls by admins.
		return false;
	}
}
