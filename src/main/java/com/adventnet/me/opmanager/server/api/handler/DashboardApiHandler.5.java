package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.fa.server.api.FwaApiDBUtil;
import com.adventnet.fa.server.api.util.FWAWidgetUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.netutils.api.admin.AdminAPIUtil;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;
import com.me.opstor.integration.helper.report.SummaryReportHelper;
import com.me.opstor.integration.helper.report.SummaryReportHelperImpl;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;

public class DashboardApiHandler extends DefaultAPIHandler {

    public static Map apiKeyVsUserIdMap = null;

    private void populateFWAOverview(List dashboards, HttpServletRequest request, HttpServletResponse response) {    	
    	String apiKey = request.getParameter("apiKey");
    	// The user id map is rebuilt when it is absent or lacks this apiKey, so a key added after
    	// the first load is still found; getApiKeyVsUserDetails must fill apiKeyVsUserIdMap, since
    	// the next line reads it without a null check.
    	if (apiKeyVsUserIdMap == null || apiKeyVsUserIdMap.get(apiKey) == null) {
            getApiKeyVsUserDetails();
        }
    	
        // Unboxing cast: if the key is still not in the map after the reload, get returns null and
        // this line throws NullPointerException.
        long userId = (long) apiKeyVsUserIdMap.get(apiKey);
        Map overviewMap = FWAWidgetUtil.getInstance().getFWAOverviewMap(userId); 
        Map dashboard = new HashMap();
        // The overview map must hold "devCount" as an Integer; a missing entry throws
        // NullPointerException here, and a value of another numeric type throws
        // ClassCastException.
        int fwaDevCount = (int) overviewMap.get("devCount");
        // A firewall count of zero marks every FWA tile as a sample page, so all tiles share one
        // flag taken from the device count.
        boolean fwaSamplePage = fwaDevCount == 0 ? true : false;
        ResourceBundle bundle = ProductBundle.getInstance().getBundle();
        dashboard.put("dataDName", "FWA");
        dashboard.put("header", NmsUtil.GetString("dashboard.name.overview"));
        dashboard.put("value1", overviewMap.get("devCount"));
        dashboard.put("value2", overviewMap.get("alarmCount"));
        dashboard.put("field1", bundle.getString("ViewPage.Device"));
        dashboard.put("field2", NmsUtil.GetString("webclient.audit.alarms"));
        dashboard.put("className", "info opm_overview");
        dashboard.put("dashBoardName", "dashboard.name.firewallsummary");
        dashboard.put("activeClass", "active");
        dashboard.put("imageSrc", "/apiclient/fluidicv2/img/samples/images/dashborad-overview.png");
        // Only this first tile carries activeClass, so it is the one shown as selected.
        dashboard.put("isSamplePage", fwaSamplePage);
        dashboards.add(dashboard);
        
        // The live traffic tile is left out for operators, so the list for an operator holds one
        // tile fewer and its later tiles move up one place.
        if (!FwaApiDBUtil.getInstance().isOperator(userId)) {
            dashboard = new HashMap();
            dashboard.put("dataDName", "LiveTraffic");
            dashboard.put("header", NmsUtil.GetString("dashboard.name.firewallLive"));
            dashboard.put("value1", overviewMap.get("intfCount"));
            dashboard.put("value2", overviewMap.get("totalBytes"));
            dashboard.put("field1", NmsUtil.GetString("NFAWidget.routVia"));
            // The traffic unit is added to the label text because value2 is a bare number; for
            // example a traffic unit of "MB" gives a label ending in "(MB)".
            dashboard.put("field2", NmsUtil.GetString("NFAWidget.trfc") + "(" + overviewMap.get("traffUnit") + ")");
            dashboard.put("className", "info");
            dashboard.put("dashBoardName", "dashboard.name.firewallLive");
            dashboard.put("imageSrc", "/apiclient/fluidicv2/img/samples/images/dashborad-overview.png");
            dashboard.put("isSamplePage", fwaSamplePage);
            dashboards.add(dashboard);
        }
        dashboard = new HashMap();
        dashboard.put("dataDName", "CloudControl");
        dashboard.put("header", NmsUtil.GetString("dashboard.name.firewallcloud"));
        dashboard.put("value1", overviewMap.get("cloudService"));
        dashboard.put("value2", overviewMap.get("cloudCat"));
        dashboard.put("field1", NmsUtil.GetString("webclient.audit.service"));
        dashboard.put("field2", bundle.getString("Application.ColHeader2"));
        dashboard.put("className", "info");
        dashboard.put("dashBoardName", "dashboard.name.firewallcloud");
        dashboard.put("imageSrc", "/apiclient/fluidicv2/img/samples/images/dashborad-server.png");
        dashboard.put("isSamplePage", fwaSamplePage);
        dashboards.add(dashboard);

        dashboard = new HashMap();
        dashboard.put("dataDName", "Users");
        dashboard.put("header", NmsUtil.GetString("dashboard.name.firewallUser"));
        dashboard.put("value1", overviewMap.get("deniedUser"));
        dashboard.put("value2", overviewMap.get("vpnUser"));
        dashboard.put("field1", bundle.getString("dashboard.user.failedlogin"));
        dashboard.put("field2", bundle.getString("dashboard.user.vpnuser"));
        dashboard.put("className", "info");
        dashboard.put("dashBoardName", "dashboard.name.firewallUser");
        dashboard.put("imageSrc", "/apiclient/fluidicv2/img/samples/images/dashborad-server.png");
        dashboard.put("isSamplePage", fwaSamplePage);
        dashboards.add(dashboard);

        dashboard = new HashMap();
        dashboard.put("dataDName", "VPN");
        dashboard.put("header", NmsUtil.GetString("dashboard.name.firewallvpn"));
        dashboard.put("value1", overviewMap.get("liveVpn"));
        dashboard.put("value2", overviewMap.get("vpnTraffic"));
        dashboard.put("field1", bundle.getString("dashboard.vpn.user"));
        dashboard.put("field2", bundle.getString("Home.Dash.Traffic.Total") + "(" + overviewMap.get("vpnUnit") + ")");
        dashboard.put("className", "info");
        dashboard.put("dashBoardName", "dashboard.name.firewallvpn");
        dashboard.put("imageSrc", "/apiclient/fluidicv2/img/samples/images/dashborad-netflow.png");
        dashboard.put("isSamplePage", fwaSamplePage);
        dashboards.add(dashboard);

        // Rule management and compliance tiles appear only when isFWAStdEdition is false; the
        // standard edition gets neither.
        if (!NmsUtil.isFWAStdEdition) {
            dashboard = new HashMap();
            dashboard.put("dataDName", "RuleMgmt");
            dashboard.put("header", NmsUtil.GetString("dashboard.name.firewallpolicyopt"));
            dashboard.put("value1", overviewMap.get("unusedObj"));
            dashboard.put("value2", overviewMap.get("anomalies"));
            dashboard.put("field1", bundle.getString("dashboard.policyopt.obj"));
            dashboard.put("field2", bundle.getString("dashboard.policyopt.anomaly"));
            dashboard.put("className", "info");
            dashboard.put("dashBoardName", "dashboard.name.firewallpolicyopt");
            dashboard.put("imageSrc", "/apiclient/fluidicv2/img/samples/images/dashborad-netflow.png");
            dashboard.put("isSamplePage", fwaSamplePage);
            dashboards.add(dashboard);
        }

        dashboard = new HashMap();
        dashboard.put("dataDName", "Security");
        dashboard.put("header", NmsUtil.GetString("dashboard.name.firewallsecurity"));
        dashboard.put("value1", overviewMap.get("attacks"));
        dashboard.put("value2", overviewMap.get("virus"));
        dashboard.put("field1", bundle.getString("fsecurity.Attacks"));
        dashboard.put("field2", bundle.getString("fsecurity.Virus"));
        dashboard.put("className", "info");
        dashboard.put("dashBoardName", "dashboard.name.firewallsecurity");
        dashboard.put("imageSrc", "/apiclient/fluidicv2/img/samples/images/dashborad-netflow.png");
        dashboard.put("isSamplePage", fwaSamplePage);
        dashboards.add(dashboard);

        if (!NmsUtil.isFWAStdEdition) {

            dashboard = new HashMap();
            dashboard.put("dataDName", "FWACompliance");
            dashboard.put("header", NmsUtil.GetString("dashboard.name.firewallstandards"));
            dashboard.put("value1", overviewMap.get("totalCon"));
            dashboard.put("value2", overviewMap.get("failureCon"));
            dashboard.put("field1", bundle.getString("dashboard.std.configured"));
            dashboard.put("field2", bundle.getString("dashboard.std.failed"));
            dashboard.put("className", "info");
            dashboard.put("dashBoardName", "dashboard.name.firewallstandards");
            dashboard.put("imageSrc", "/apiclient/fluidicv2/img/samples/images/dashborad-netflow.png");
            dashboard.put("isSamplePage", fwaSamplePage);
            dashboards.add(dashboard);
        }

    }
    
    /**
     * Exactly one product flag picks the tile set, checked in this order: NetFlow, NDP, NCM,
     * OpUtils, FWA, then the default overview. If several flags are true, the first one in this
     * order wins.
     */
    public void getOverviewList(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws java.lang.Exception {
        List dashboards = new ArrayList();
        if ((NmsUtil.isNetFlow)) {
        	this.populateNetflowOverview(dashboards, request, response);
        } else if ((NmsUtil.isNDP)) {
        	this.populateNDPOverview(dashboards, request, response);
        }else if ((NmsUtil.isNCM)) {
			this.populateNCMOverview(dashboards, request, response);
        } else if ((NmsUtil.isOpUtils)) {
		    this.populateOputilsOverview(dashboards, request, response);
        } else if ((NmsUtil.isFWA)) {
            this.populateFWAOverview(dashboards, request, response);
        } else {
            populateOpmOverview(dashboards, request, response);
        }
        params.resp.sendResponse(params.response, util.listToJSON(dashboards));
    }
    
    /**
     * Builds a single attack tile. The header and field labels are fixed English strings, not
     * bundle lookups.
     */
    private void populateNDPOverview(List dashboards, HttpServletRequest request, HttpServletResponse response) {
        // The time zone comes from the device handler so that the attack counts use the same zone
        // as the request.
        String tZone = new com.adventnet.netflow.api.handler.DeviceApiHandler().getTZone(request, response);
        HashMap oView = new HashMap();
        // getAttackData fills oView in place; asam and attacks are read back from it below.
        com.adventnet.netflow.api.APIUtil.getInstance().getAttackData(oView, tZone);
        Map dashboard = new HashMap();
        dashboard.put("dataDName", "Attacks");
        dashboard.put("header", "Overview");
        dashboard.put("value1", oView.get("asam"));
        dashboard.put("value2", oView.get("attacks"));
        dashboard.put("field1", "Interfaces");
        dashboard.put("field2", "Alarms");
        dashboard.put("className", "info opm_overview");
        dashboard.put("activeClass", "active");
        dashboard.put("imageSrc", "/apiclient/fluidicv2/img/samples/images/dashborad-overview.png");
        dashboards.add(dashboard);
    }
    
   /**
    * This method will aggregate the data reqd for the dashboard
    */
    private void populateOpmOverview(List dashboards, HttpServletRequest req, HttpServletResponse res) throws java.lang.Exception {

    	// All counts for the first four tiles come from one query scoped to the current user name.
    	Map opmOverviewMap = APIDBUtil.getInstance().getOverViewCount(APIUtil.getInstance().getUserName());
        // LinkedHashMap keeps keys in insertion order, so these tiles serialise in a fixed key
        // order. The NFA, NCM, FWA, DPI and OpUtils tiles further down use HashMap and have no set
        // order.
        Map dashboard = new LinkedHashMap();
        dashboard.put("dataDName", "Overview");
        dashboard.put("header", NmsUtil.GetString("dashboard.name.overview"));
        dashboard.put("value1", opmOverviewMap.get("allDeviceCount"));
        dashboard.put("value2", opmOverviewMap.get("activeAlarmCount"));
        dashboard.put("field1", NmsUtil.GetString("webclient.widget.catlist.devices"));
        dashboard.put("field2", NmsUtil.GetString("webclient.widget.catlist.alarms"));

        dashboard.put("className", "opmDashType-1");
        dashboard.put("bar", opmOverviewMap.get("allAlarmBar"));
        dashboard.put("pie", opmOverviewMap.get("allDevicesPie"));
        // value1 is compared as a string, so a count of 0 of any numeric type marks a sample page.
        // A null count throws NullPointerException from toString.
        dashboard.put("isSamplePage", ("0".equals(dashboard.get("value1").toString())) ? true : false);
        dashboards.add(dashboard);

        dashboard = new LinkedHashMap();
        dashboard.put("dataDName", "Network");
        dashboard.put("header", NmsUtil.GetString("webclient.dashboard.header.network"));
        dashboard.put("value1", opmOverviewMap.get("networkCount"));
        dashboard.put("value2", opmOverviewMap.get("nwkAlertCount"));
        dashboard.put("field1", NmsUtil.GetString("webclient.widget.catlist.devices"));
        dashboard.put("field2", NmsUtil.GetString("webclient.widget.catlist.alarms"));

        dashboard.put("bar", opmOverviewMap.get("networkAlarmBar"));
        dashboard.put("pie", opmOverviewMap.get("networkDevicesPie"));
        dashboard.put("className", "opmDashType-2");
        dashboard.put("isSamplePage", ("0".equals(dashboard.get("value1").toString())) ? true : false);
        dashboards.add(dashboard);

        dashboard = new LinkedHashMap();
        dashboard.put("dataDName", "Server");
        dashboard.put("header", NmsUtil.GetString("Servers"));
        dashboard.put("value1", opmOverviewMap.get("serverCount"));
        dashboard.put("value2", opmOverviewMap.get("alertServerCount"));
        dashboard.put("field1", NmsUtil.GetString("webclient.reports.servers.id"));
        dashboard.put("field2", NmsUtil.GetString("webclient.widget.catlist.alarms"));
        dashboard.put("bar", opmOverviewMap.get("serverAlarmBar"));
        dashboard.put("pie", opmOverviewMap.get("serverDevicesPie"));
        dashboard.put("className", "opmDashType-2");
        dashboard.put("isSamplePage", ("0".equals(dashboard.get("value1").toString())) ? true : false);
        dashboards.add(dashboard);

        dashboard = new LinkedHashMap();
        dashboard.put("dataDName", "Virtual");
        dashboard.put("header", NmsUtil.GetString("webclient.dashboard.header.virtual"));
        dashboard.put("value1", opmOverviewMap.get("virtualDevCount"));
        dashboard.put("value2", opmOverviewMap.get("virtualAlertCount"));
        dashboard.put("field1", NmsUtil.GetString("webclient.widget.catlist.devices"));
        dashboard.put("field2", NmsUtil.GetString("webclient.widget.catlist.alarms"));

        dashboard.put("className", "opmDashType-2");
        dashboard.put("bar", opmOverviewMap.get("virtualAlertBar"));
        dashboard.put("pie", opmOverviewMap.get("virtualDevPie"));
        dashboard.put("isSamplePage", ("0".equals(dashboard.get("value1").toString())) ? true : false);
        dashboards.add(dashboard);

        dashboard = new LinkedHashMap();
        dashboard.put("dataDName", "Storage");
        dashboard.put("header", NmsUtil.GetString("dashboard.desc.opstor"));
        SummaryReportHelper helper = new SummaryReportHelperImpl();
        Map<String, Integer> diskStatusInfo = helper.getDiskSummaryListForOverview(APIUtil.getInstance().getUserName());
        dashboard.put("className", "opmDashType-1");
        dashboard.put("field1", NmsUtil.GetString("dashboard.opstor.total.disks.header"));
        // Converting through toString and parseInt turns the stored count into an int. A missing
        // "totalDisks" entry throws NullPointerException.
        dashboard.put("value1", Integer.parseInt(diskStatusInfo.get("totalDisks").toString()));
        dashboard.put("pie", helper.getDiskCountBySeverity(APIUtil.getInstance().getUserName()));
        dashboards.add(dashboard);

        // When the server role is 1, the NFA, NCM and FWA tiles are built from license counts and
        // alarm totals by event type. Any other role uses the per-module overview calls in the
        // else branch.
        if (NmsUtil.getServerRole() == 1) {
        	dashboard = new HashMap();
        	dashboard.put("dataDName", "NFA");
        	dashboard.put("header", NmsUtil.GetString("webclient.netflow.header"));
        	dashboard.put("value1", LicenseQueryUtil.getManagedNfaIntfCount());
        	dashboard.put("value2", OpmCommonUtil.getAlarmsCountFromEventType("NFA"));
            dashboard.put("field1", NmsUtil.GetString("NFAWidget.routVia"));
            dashboard.put("field2", NmsUtil.GetString("webclient.widget.catlist.alarms"));
        	dashboard.put("className", "opmDashType-2");
            dashboard.put("isSamplePage", ("0".equals(dashboard.get("value1").toString())) ? true : false);
        	dashboards.add(dashboard);
        	
        	dashboard = new HashMap();
        	dashboard.put("dataDName", "NCM");
        	dashboard.put("header", NmsUtil.GetString("webclient.ncm.header"));
        	// The module count is requested with id 11 here and id 12 for the FWA tile below.
        	dashboard.put("value1",  LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(11));
        	dashboard.put("value2",OpmCommonUtil.getAlarmsCountFromEventType("NCM"));
        	dashboard.put("field1", NmsUtil.GetString("webclient.widget.catlist.devices"));
        	dashboard.put("field2", NmsUtil.GetString("webclient.widget.catlist.alarms"));
        	dashboard.put("className", "opmDashType-2");
            dashboard.put("isSamplePage", ("0".equals(dashboard.get("value1").toString())) ? true : false);
        	dashboards.add(dashboard);
        	
        	dashboard = new HashMap();
        	dashboard.put("dataDName", "FWA");
        	dashboard.put("header", NmsUtil.GetString("webclient.firewallanalyser.header"));
        	dashboard.put("value1",  LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(12));
        	dashboard.put("field1", NmsUtil.GetString("webclient.firewall.header"));
        	dashboard.put("value2", OpmCommonUtil.getAlarmsCountFromEventType("FWA"));
        	// This label is a fixed English string, unlike the bundle lookup used for the same
        	// field on the tiles above.
        	dashboard.put("field2", "Alarms");
        	dashboard.put("className", "opmDashType-2");
            dashboard.put("isSamplePage", ("0".equals(dashboard.get("value1").toString())) ? true : false);
        	dashboards.add(dashboard);
        		
        } else {

            HashMap temp = com.adventnet.netflow.api.APIUtil.getInstance().getNFAOverviewForOPM(req, res);
            dashboard = new HashMap();
            dashboard.put("dataDName", "NFA");
            dashboard.put("header", NmsUtil.GetString("webclient.netflow.header"));
            dashboard.put("value1", temp.get("intfCount"));
            dashboard.put("value2", temp.get("LastUnitVolume"));
            dashboard.put("field1", NmsUtil.GetString("NFAWidget.routVia"));
            dashboard.put("field2", NmsUtil.GetString("webclient.netflow.fieldname.transfered"));
            dashboard.put("className", "opmDashType-2");
            dashboard.put("isSamplePage", ("0".equals(dashboard.get("value1").toString())) ? true : false);
            dashboards.add(dashboard);
            
            // The apiKey request parameter identifies the user for the NCM and FWA tiles.
            String apiKey = req.getParameter("apiKey");
    		// loginID stays null when apiKey is absent, and it is then passed to getOPMTabDetails
    		// as null.
    		Long loginID=null;
    		if (apiKey != null) {
    			loginID = Long.valueOf(APIUtil.getInstance().getUserDetailsForKey(apiKey).getProperty("USERID"));
    		}
            // This lookup is not guarded by the null check above, so it runs even when apiKey is
            // null. It reads LOGIN_ID, while loginID above is taken from USERID.
            HashMap ncmMap = (HashMap) RESTApiQueryUtil.getInstance().getNCMDashBoardCountforOPM(Long.valueOf(APIUtil.getInstance().getUserDetailsForKey(apiKey).getProperty("LOGIN_ID")));
            dashboard = new HashMap();
            dashboard.put("dataDName", "NCM");
            dashboard.put("header", NmsUtil.GetString("webclient.ncm.header"));
            dashboard.put("value1", ncmMap.get("DeviceCount"));
            dashboard.put("value2", ncmMap.get("ChangeCount"));
            dashboard.put("field1", NmsUtil.GetString("webclient.widget.catlist.devices"));
            dashboard.put("field2", NmsUtil.GetString("dashboard.name.ncmchanges"));
            dashboard.put("className", "opmDashType-2");
            dashboard.put("pie", ncmMap.get("chartdata"));
            dashboard.put("Authorized", ncmMap.get("AuthorizedCount"));
            dashboard.put("Color", ncmMap.get("Color"));
            // The NCM tile also carries the authorized count and a colour from the same map, next
            // to its pie data.
            dashboard.put("isSamplePage", ("0".equals(dashboard.get("value1").toString())) ? true : false);
            dashboards.add(dashboard);
            Map overviewMap = FWAWidgetUtil.getInstance().getOPMTabDetails(loginID);
            dashboard = new HashMap();
            dashboard.put("dataDName", "FWA");
            dashboard.put("header", NmsUtil.GetString("webclient.firewallanalyser.header"));
            dashboard.put("value1", overviewMap.get("devCount"));
            dashboard.put("value2", overviewMap.get("blockedUrls"));
            dashboard.put("field1", NmsUtil.GetString("webclient.firewall.header"));
            dashboard.put("field2", NmsUtil.GetString("webclient.firewall.fieldname.blockedurls"));
            dashboard.put("className", "opmDashType-2");
            dashboard.put("pie", overviewMap.get("chartdata"));
            dashboard.put("isSamplePage", ("0".equals(dashboard.get("value1").toString())) ? true : false);
            dashboards.add(dashboard);

            HashMap nfa = com.adventnet.netflow.api.APIUtil.getInstance().getDPIOverviewForOPM(req, res);
            dashboard = new HashMap();
            dashboard.put("dataDName", "DPI");
            dashboard.put("header", NmsUtil.GetString("webclient.dpi.header"));
            dashboard.put("value1", nfa.get("DPI_APP"));
            dashboard.put("value2", nfa.get("DPI_URL"));
            dashboard.put("field1", NmsUtil.GetString("NFADB.Apps"));
            dashboard.put("field2", NmsUtil.GetString("dpi.urls"));
            dashboard.put("className", "opmDashType-2");
            dashboard.put("imageSrc", "/apiclient/fluidicv2/img/samples/images/dashborad-netflow.png");
            dashboard.put("isSamplePage", ("0".equals(dashboard.get("value1").toString())) ? true : false);
            // Only the DPI tile carries a dashboard id, found by the key "NFADB.dpi".
            dashboard.put("dashBoardID", APIDBUtil.getInstance().getDashboardId("NFADB.dpi"));
            dashboards.add(dashboard);
        }
        // The OpUtils tile is added for every server role, after the role-specific tiles.
        dashboard = new HashMap();
        dashboard.put("dataDName", "OPUTILS");
        dashboard.put("header", NmsUtil.GetString("webclient.oputils.header"));
        dashboard.put("value1", AdminAPIUtil.getOverViewCount("ipam_total"));
        dashboard.put("value2", AdminAPIUtil.getOverViewCount("ipam_free"));
        dashboard.put("field1", NmsUtil.GetString("webclient.switchport.header.ips"));
        dashboard.put("field2", NmsUtil.GetString("webclient.oputils.fieldname.freeip"));
        dashboard.put("className", "opmDashType-2");
        dashboard.put("dashBoardName", "dashboard.name.ipam");
        dashboard.put("isSamplePage", ("0".equals(dashboard.get("value1").toString())) ? true : false);
        // The chart is built from the string forms of the total and free IP counts. Both must be
        // non-null, or toString throws NullPointerException.
        JSONArray chartDataJSON = AdminAPIUtil.getDashBoardChartData(dashboard.get("value1").toString(),dashboard.get("value2").toString());
        dashboard.put("pie", chartDataJSON);
        dashboards.add(dashboard);
        
    }
        
}
