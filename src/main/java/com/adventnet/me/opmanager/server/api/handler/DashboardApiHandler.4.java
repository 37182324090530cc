package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.netutils.api.admin.AdminAPIUtil;
import com.adventnet.netutils.fw.i18n.I18nUtil;
import com.adventnet.nms.util.NmsUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;

public class DashboardApiHandler extends DefaultAPIHandler{

	/**
	 * Appends eight NCM cards to dashboards in a fixed order (Overview, Backup, EOL, Config,
	 * Firmware, Change, Compliance, PCI, BaseRunning); each card is a map of display keys, so any
	 * exception from a query call aborts the method after the earlier cards were already added.
	 */
	private void populateNCMOverview(List dashboards, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String apiKey = request.getParameter("apiKey");
		Long loginID = null;
		if (apiKey != null) {
			// The lookup reads the parameter again rather than using apiKey; with no apiKey,
			// loginID stays null and that null is passed to every query below.
			loginID = Long.valueOf(util.getUserDetailsForKey(request.getParameter("apiKey")).getProperty("LOGIN_ID"));			
		}

		long backedup = 0, notBackedup = 0, notStarted = 0;
		List tList = RESTApiQueryUtil.getInstance().backupCount(loginID);

		// Positions 0, 1 and 2 of the backup count list are taken as backed up, not backed up and
		// not started; a list shorter than three entries throws, and a non-Long value throws
		// ClassCastException.
		backedup = ((Long) ((HashMap) tList.get(0)).get("value")).longValue();
		notBackedup = ((Long) ((HashMap) tList.get(1)).get("value")).longValue();
		notStarted = ((Long) ((HashMap) tList.get(2)).get("value")).longValue();

		HashMap conflictMap = (HashMap) RESTApiQueryUtil.getInstance().conflictsCountDetailsforOPM(loginID);
        // A missing "Total" entry counts as 0 instead of throwing, unlike the backup counts above.
        long totalConfig = conflictMap.get("Total") != null ? ((Long) conflictMap.get("Total")).longValue() : 0;
		// Alert counts are looked up by the user name from APIUtil, not by loginID like the NCM
		// queries.
		Map opmAlertData = APIDBUtil.getInstance().getAlertCountWithZCBar(APIUtil.getInstance().getUserName());
		
		int ncmDeviceCount = NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(loginID).size();
		Map dashboard = new HashMap<>();
		dashboard.put("dataDName", "NCM");
		dashboard.put("header", "Overview");
		dashboard.put("dashBoardName", "dashboard.name.nwconfig");
		dashboard.put("value1", ncmDeviceCount);
		dashboard.put("value2", opmAlertData.get("activeAlarmCount"));
		dashboard.put("field1", NmsUtil.GetString("webclient.ncm.dashboard.devies"));
		dashboard.put("field2", NmsUtil.GetString("webclient.devices.details.alarm"));
		dashboard.put("bar", opmAlertData.get("allAlarmBar"));
		HashMap credMap = (HashMap) RESTApiQueryUtil.getInstance().getDevwithCredential(loginID);
		dashboard.put("pie",(ArrayList) credMap.get("pie") );
		dashboard.put("className", "opmDashType-1");
		// The card is marked as a sample page when the user has no NCM devices, so a count of 0
		// shows sample content rather than empty values.
		dashboard.put("isSamplePage",ncmDeviceCount <= 0 ? "true" : "false");
		dashboards.add(dashboard);
		
		//Backup
		dashboard = new HashMap<>();
		dashboard.put("dataDName", "Backup");
		dashboard.put("dashBoardName", "dashboard.name.ncmbackup");
		dashboard.put("header",NmsUtil.GetString("dashboard.name.backup"));
		dashboard.put("value1", backedup);
		dashboard.put("value2", notBackedup);
		dashboard.put("field1", NmsUtil.GetString("widget.status.success"));
		dashboard.put("field2", NmsUtil.GetString("widget.status.failure"));
		dashboard.put("className", "opmDashType-2");
		dashboard.put("pie", RESTApiQueryUtil.getInstance().topBandBackupChart(loginID));
		// The three colours are positional and line up with the entries of the pie data in order;
		// reordering the slices needs the colours reordered too.
		JSONArray colorJson = new JSONArray();
		colorJson.put("#46BB7D");
		colorJson.put("#FA5B5A");
		colorJson.put("#FAAD5A");
		dashboard.put("Color",colorJson);
		dashboards.add(dashboard);
		
		//EOL
		tList = RESTApiQueryUtil.getInstance().eolCount(loginID);
		dashboard = new HashMap<>();
		dashboard.put("dataDName", "EOL");
		dashboard.put("dashBoardName", "dashboard.name.ncmeol");
		dashboard.put("header",NmsUtil.GetString("dashboard.name.ncmeol"));
		// Positions 0 and 1 give the two headline values and position 3 gives the pie data, so the
		// EOL, compliance, PCI and baseline lists must hold at least four entries.
		dashboard.put("value1", ((HashMap) tList.get(0)).get("value"));
		dashboard.put("value2", ((HashMap) tList.get(1)).get("value"));
		dashboard.put("field1", NmsUtil.GetString("jsp.commonstr.eoled"));
		dashboard.put("field2", NmsUtil.GetString("webclient.common.nodata"));
		dashboard.put("className", "opmDashType-2");
		colorJson = new JSONArray();
		colorJson.put("#FA5B5A");
		colorJson.put("#E8DE65");
		colorJson.put("#FAAD5A");
		dashboard.put("Color",colorJson);
		dashboard.put("pie",tList.get(3));
		dashboards.add(dashboard);

		
		// Config
		dashboard = new HashMap<>();
		dashboard.put("dataDName", "Config");
		dashboard.put("dashBoardName", "dashboard.name.ncmconfigconflict");
		dashboard.put("header",NmsUtil.GetString("dashboard.name.configSync"));
		// Missing "Conflict" or "Unchanged" entries are stored as null rather than defaulted to 0.
		dashboard.put("value1", conflictMap.get("Conflict"));
		dashboard.put("value2", conflictMap.get("Unchanged"));
		dashboard.put("field1", NmsUtil.GetString("dashboard.configSync.Conflict"));
		dashboard.put("field2", NmsUtil.GetString("dashboard.configSync.Sync"));
		dashboard.put("className", "opmDashType-2");
		dashboard.put("pie",RESTApiQueryUtil.getInstance().topBandConflictChart(loginID));
		colorJson = new JSONArray();
		colorJson.put("#FA5B5A");
		colorJson.put("#FAAD5A");
		colorJson.put("#46BB7D");
		dashboard.put("Color",colorJson);
		dashboards.add(dashboard);
		
		//firmware
		dashboard = new HashMap<>();
		dashboard.put("dataDName", "Firmware");
		dashboard.put("dashBoardName", "dashboard.name.firmwarevulnerability");
		dashboard.put("header",NmsUtil.GetString("dashboard.name.firmwarevulnerability"));
		dashboard.put("className", "opmDashType-2");
		// The firmware card carries only its name, header and class, with no values, fields or
		// chart.
		dashboards.add(dashboard);
		
		HashMap changesMap = (HashMap) RESTApiQueryUtil.getInstance().getNCMDashBoardCountforOPM(loginID);
		long authorized = 0, unauthorized = 0;
		// Both counts are read only when "ChangeCount" is present; otherwise they stay 0. If
		// "ChangeCount" is present but either count is absent, the unboxing throws.
		if (changesMap.get("ChangeCount") != null) {
			authorized = ((Long) changesMap.get("AuthorizedCount")).longValue();
			unauthorized = ((Long)changesMap.get("UnAuthorizedCount")).longValue();
		}

		// changes
		dashboard = new HashMap<>();
		dashboard.put("dataDName", "Change");
		dashboard.put("dashBoardName", "dashboard.name.ncmchanges");
		dashboard.put("header",NmsUtil.GetString("dashboard.name.ncmchanges"));
		// Unauthorized is value1 and authorized is value2, the reverse of the order in which they
		// are read, so field1 and the first colour belong to the unauthorized count.
		dashboard.put("value1", unauthorized);
		dashboard.put("value2", authorized);
		dashboard.put("field1", NmsUtil.GetString("ncm.ReportPdfUtil.Unauthorized"));
		dashboard.put("field2", NmsUtil.GetString("ncm.ReportPdfUtil.Authorized"));
		dashboard.put("className", "opmDashType-2");
		dashboard.put("pie",changesMap.get("chartdata"));
		colorJson = new JSONArray();
		colorJson.put("#E8DE65");
		colorJson.put("#46BB7D");
		dashboard.put("Color",colorJson);
		dashboards.add(dashboard);

		// Compliance
		dashboard = new HashMap<>();
		dashboard.put("dataDName", "Compliance");
		dashboard.put("dashBoardName", "dashboard.name.ncmcompliance");
		dashboard.put("header",NmsUtil.GetString("dashboard.name.ncmcompliance"));
		tList = RESTApiQueryUtil.getInstance().complianceCountforOPM(loginID);
		dashboard.put("value1", ((HashMap) tList.get(0)).get("value"));
		dashboard.put("value2", ((HashMap) tList.get(1)).get("value"));
		dashboard.put("field1", NmsUtil.GetString("webclient.common.compliant"));
		dashboard.put("field2", NmsUtil.GetString("jsp.commonstr.Violation"));
		dashboard.put("className", "opmDashType-2");
		colorJson = new JSONArray();
		colorJson.put("#46BB7D");
		colorJson.put("#FA5B5A");
		colorJson.put("#FAAD5A");
		dashboard.put("Color",colorJson);
		dashboard.put("pie",tList.get(3));
		dashboards.add(dashboard);

		// The PCI card reuses the compliant and violation labels of the compliance card.
		tList = RESTApiQueryUtil.getInstance().pciReviewStatusforOPM(loginID);

		// PCI
		dashboard = new HashMap<>();
		dashboard.put("dataDName", "PCI");
		dashboard.put("dashBoardName", "dashboard.name.ncmpci");
		dashboard.put("header",NmsUtil.GetString("dashboard.name.ncmpci"));
		dashboard.put("value1", ((HashMap) tList.get(0)).get("value"));
		dashboard.put("value2", ((HashMap) tList.get(1)).get("value"));
		dashboard.put("field1", NmsUtil.GetString("webclient.common.compliant"));
		dashboard.put("field2", NmsUtil.GetString("jsp.commonstr.Violation"));
		dashboard.put("className", "opmDashType-2");
		colorJson = new JSONArray();
		colorJson.put("#46BB7D");
		colorJson.put("#FA5B5A");
		colorJson.put("#FAAD5A");
		dashboard.put("Color",colorJson);
		dashboard.put("pie", tList.get(3));
		dashboards.add(dashboard);

		tList = RESTApiQueryUtil.getInstance().baseRunningconfCount(loginID);
		dashboard = new HashMap<>();
		dashboard.put("dataDName", "BaseRunning");
		dashboard.put("dashBoardName", "dashboard.name.baserunning");
		dashboard.put("header",NmsUtil.GetString("dashboard.name.baselinesync"));
		dashboard.put("value1", ((HashMap) tList.get(0)).get("value"));
		dashboard.put("value2", ((HashMap) tList.get(1)).get("value"));
		dashboard.put("field1", NmsUtil.GetString("dashboard.configSync.Conflict"));
		dashboard.put("field2", NmsUtil.GetString("dashboard.configSync.Sync"));
		dashboard.put("className", "opmDashType-2");
		colorJson = new JSONArray();
		colorJson.put("#FA5B5A");
		colorJson.put("#46BB7D");
		colorJson.put("#FAAD5A");
		dashboard.put("Color",colorJson);
		dashboard.put("pie", tList.get(3));
		dashboards.add(dashboard);
	}

	/**
	 * Appends the OpUtils tool cards (IPAM, SPM, Rogue, and Ping only when NmsUtil.isOpUtils is
	 * set) to dashboards.
	 */
	private void populateOputilsOverview(List dashboards, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		request.getSession();
		// tabView is fixed to "horizontal", so isVerticalView is always false here and the
		// short-name headers below are never applied.
		String tabView = "horizontal";
		boolean isVerticalView = false;
		if(tabView != null && !tabView.equalsIgnoreCase("horizontal")) {
			isVerticalView = true;
		}

		Map dashboard = new HashMap<>();
		dashboard.put("dataDName", "IPAM");
		dashboard.put("header",I18nUtil.getMsg("opu.tools.IP_ADDRESS_MANAGER"));

		if(isVerticalView) {
			dashboard.put("header", "IPAM");
		}

		dashboard.put("value1", AdminAPIUtil.getOverViewCount("ipam_total"));
		dashboard.put("value2", AdminAPIUtil.getOverViewCount("ipam_free"));

		dashboard.put("field1", I18nUtil.getMsg("opu.ipam.IPAddresses"));
		dashboard.put("field2", NmsUtil.GetString("webclient.oputils.fieldname.freeip"));

		dashboard.put("className", "opmDashType-2");
		dashboard.put("activeClass", "active");
		dashboard.put("dashBoardName", "dashboard.name.ipam");
		// The chart is built from the string form of the two counts just stored, so value1 and
		// value2 must be set before this call.
		JSONArray chartDataJSON = AdminAPIUtil.getDashBoardChartDataForIPAM(dashboard.get("value1").toString(),
				dashboard.get("value2").toString());
		dashboard.put("pie", chartDataJSON);
		dashboards.add(dashboard);

		dashboard = new HashMap<>();
		dashboard.put("dataDName", "SPM");
		dashboard.put("header",I18nUtil.getMsg("opu.tools.SWITCH_PORT_MAPPER"));

		if(isVerticalView) {
			dashboard.put("header", "SPM");
		}

		dashboard.put("value1", AdminAPIUtil.getOverViewCount("spm_total"));
		dashboard.put("value2", AdminAPIUtil.getOverViewCount("spm_free"));
		dashboard.put("field1", I18nUtil.getMsg("opu.spm.Ports"));
		dashboard.put("field2", I18nUtil.getMsg("opu.spm.Freeports"));
		dashboard.put("className", "opmDashType-2");
		dashboard.put("dashBoardName", "dashboard.name.spm");
		chartDataJSON = AdminAPIUtil.getDashBoardChartDataForSPM(dashboard.get("value1").toString(),
				dashboard.get("value2").toString());
		dashboard.put("pie", chartDataJSON);
		dashboards.add(dashboard);

		dashboard = new HashMap<>();
		dashboard.put("dataDName", "Rogue");
		dashboard.put("header",I18nUtil.getMsg("opu.tools.ROGUE_DETECTION"));

		if(isVerticalView) {
			dashboard.put("header", "Rogue");
		}
		dashboard.put("value1", AdminAPIUtil.getOverViewCount("rogue_discovered"));		
		dashboard.put("value2", AdminAPIUtil.getOverViewCount("rogue_trusted"));
		dashboard.put("field1", I18nUtil.getMsg("opu.common.DISCOVERED"));
		dashboard.put("field2", I18nUtil.getMsg("opu.common.TRUSTED"));

		dashboard.put("className", "opmDashType-2");
		dashboard.put("dashBoardName", "dashboard.name.rouge");
		// The Rogue card stores its chart under "bar", while the other OpUtils cards use "pie".
		chartDataJSON = AdminAPIUtil.getDashBoardChartDataForRogue(dashboard.get("value1").toString(),dashboard.get("value2").toString());
		dashboard.put("bar", chartDataJSON);
		dashboards.add(dashboard);

		if (NmsUtil.isOpUtils) {
			dashboard = new HashMap<>();
			dashboard.put("dataDName", "Ping");
			dashboard.put("header", I18nUtil.getMsg("opu.tools.NETWORK_MONITOR"));

			if (isVerticalView) {
				dashboard.put("header", "Ping");
			}

			// For Ping, value2 is read from "ping_free" but is labelled as failures.
			dashboard.put("value1", AdminAPIUtil.getOverViewCount("ping_total"));		
			dashboard.put("value2", AdminAPIUtil.getOverViewCount("ping_free"));
			dashboard.put("field1", I18nUtil.getMsg("opu.views.TOTAL"));
			dashboard.put("field2", I18nUtil.getMsg("opu.common.Failure"));

			dashboard.put("className", "opmDashType-2");
			dashboard.put("dashBoardName", "dashboard.name.ping");
			chartDataJSON = AdminAPIUtil.getDashBoardChartData(dashboard.get("value1").toString(),dashboard.get("value2").toString());
			dashboard.put("pie", chartDataJSON);
			dashboards.add(dashboard);
		}
	}

}
