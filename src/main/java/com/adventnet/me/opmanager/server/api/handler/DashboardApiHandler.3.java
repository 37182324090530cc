package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.dpi.db.DPIDataDumper;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.netflow.credential.NFACredentialThreadLocal;
import com.adventnet.netflow.flow.collector.NbaServiceUtil;
import com.adventnet.nfaee.util.CollectorDetails;
import com.adventnet.nfaee.util.NFAEEThreadLocal;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DashboardApiHandler extends DefaultAPIHandler {

    /**
     * Appends overview cards to the caller's list, one map per card, in display order. Which cards
     * appear depends on server role, user role, the collOpt parameter and the NBA license.
     */
    private void populateNetflowOverview(final List dashboards, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final HashMap nfa = com.adventnet.netflow.api.APIUtil.getInstance().getNFAOverviewData(request, response);
        Map dashboard = new HashMap();
        dashboard.put("dataDName", "NFA");
        dashboard.put("header", NmsUtil.GetString("dashboard.name.overview"));
        dashboard.put("value1", nfa.get("intfCount"));
        dashboard.put("value2", nfa.get("alert"));
        dashboard.put("field1", NmsUtil.GetString("NFAWidget.routVia"));
        dashboard.put("field2", NmsUtil.GetString("webclient.widget.catlist.alarms"));
        dashboard.put("className", "opmDashType-2");
        dashboard.put("activeClass", "active");
        dashboard.put("imageSrc", "/apiclient/fluidicv2/img/samples/images/dashborad-overview.png");
        // The card is flagged as a sample page when the interface count reads "0". This needs a
        // non-null count, since toString on a missing value throws.
        dashboard.put("isSamplePage", "0".equals(dashboard.get("value1").toString()));
        // The apiKey parameter gives the user whose saved default dashboard fills the overview
        // slot.
        final long userID = APIUtil.getInstance().getUserID(request.getParameter("apiKey"));
        String dBoardName = (String)APIDBUtil.getInstance().getDefaultDashboardDetails(userID).get("defaultDashboardName");
        // Pick the overview dashboard depending on server role, user role and the selected collector
        if (NFAEEUtil.getInstance().isReportingServer() && NFACredentialThreadLocal.isUserRole("Administrator") && "-1".equalsIgnoreCase(request.getParameter("collOpt"))) {
            // On a reporting server with collOpt "-1", an empty saved name falls back to
            // NFADB.across for administrators and NFADB.collAcross for others. A non-empty saved
            // name is kept.
            dBoardName = ("".equals(dBoardName) ? "NFADB.across" : dBoardName);
        }
        else if (NFAEEUtil.getInstance().isReportingServer() && !NFACredentialThreadLocal.isUserRole("Administrator") && "-1".equalsIgnoreCase(request.getParameter("collOpt"))) {
            dBoardName = ("".equals(dBoardName) ? "NFADB.collAcross" : dBoardName);
        }
        else if (NFAEEUtil.getInstance().isReportingServer() && !"-1".equalsIgnoreCase(request.getParameter("collOpt"))) {
            // On a reporting server with a collector chosen (collOpt not "-1"), the saved default
            // is ignored and NFADB.traffic is always used.
            dBoardName = "NFADB.traffic";
        }
        else {
            // On any other server an empty saved name falls back to NFADB.traffic.
            dBoardName = ("".equals(dBoardName) ? "NFADB.traffic" : dBoardName);
        }
        dashboard.put("dashBoardID", APIDBUtil.getInstance().getDashboardId(dBoardName));
        dashboard.put("dashBoardName", dBoardName);
        dashboards.add(dashboard);
        // Apps, QoS and WAN cards go only to administrators. On a collector server reached with
        // reqFrm "CServ", the CSUser thread-local value must also be absent or "Administrator".
        // Any one of the four clauses is enough.
        if (NFACredentialThreadLocal.isUserRole("Administrator") && (!NFAEEUtil.getInstance().isCollectorServer() || !"CServ".equalsIgnoreCase(request.getParameter("reqFrm")) || NFAEEThreadLocal.getVal("CSUser") == null || "Administrator".equalsIgnoreCase((String)NFAEEThreadLocal.getVal("CSUser")))) {
            dashboard = new HashMap();
            dashboard.put("dataDName", "Apps");
            dashboard.put("header", NmsUtil.GetString("NFADB.Apps"));
            dashboard.put("value1", nfa.get("l4"));
            dashboard.put("value2", nfa.get("l7"));
            dashboard.put("field1", NmsUtil.GetString("nfa.overview.l4"));
            dashboard.put("field2", NmsUtil.GetString("nfa.overview.l7"));
            dashboard.put("className", "opmDashType-2");
            dashboard.put("imageSrc", "/apiclient/fluidicv2/img/samples/images/dashborad-overview.png");
            // The sample flag follows the interface count, not this card's own L4/L7 values, so it
            // matches the overview card.
            dashboard.put("isSamplePage", "0".equals(nfa.get("intfCount").toString()));
            dashboard.put("dashBoardID", APIDBUtil.getInstance().getDashboardId("NFADB.Apps"));
            dashboard.put("dashBoardName", "NFADB.Apps");
            dashboards.add(dashboard);
            dashboard = new HashMap();
            dashboard.put("dataDName", "Qos");
            dashboard.put("header", NmsUtil.GetString("nfa.overview.Qos"));
            dashboard.put("value1", nfa.get("qos"));
            dashboard.put("value2", "-");
            dashboard.put("field1", NmsUtil.GetString("nfa.overview.Qos"));
            dashboard.put("field2", "-");
            dashboard.put("className", "opmDashType-2");
            dashboard.put("imageSrc", "/apiclient/fluidicv2/img/samples/images/dashborad-server.png");
            dashboard.put("isSamplePage", "0".equals(nfa.get("intfCount").toString()));
            dashboard.put("dashBoardID", APIDBUtil.getInstance().getDashboardId("NFADB.qos"));
            dashboard.put("dashBoardName", "NFADB.qos");
            dashboards.add(dashboard);
            // The WAN card is left out when collOpt is "-1", meaning all collectors. Its sample
            // flag is never set.
            if (!"-1".equalsIgnoreCase(request.getParameter("collOpt"))) {
                dashboard = new HashMap();
                dashboard.put("dataDName", "WAN");
                dashboard.put("header", NmsUtil.GetString("WAN Monitors"));
                dashboard.put("value1", nfa.get("sla"));
                dashboard.put("value2", "-");
                dashboard.put("field1", NmsUtil.GetString("nfa.overview.monitors"));
                dashboard.put("field2", NmsUtil.GetString("nfa.overview.availability"));
                dashboard.put("className", "opmDashType-2");
                dashboard.put("imageSrc", "/apiclient/fluidicv2/img/samples/images/dashborad-netflow.png");
                dashboard.put("isSamplePage", false);
                dashboard.put("dashBoardID", APIDBUtil.getInstance().getDashboardId("NFADB.Wan"));
                dashboard.put("dashBoardName", "NFADB.Wan");
                dashboards.add(dashboard);
            }
        }
        // WLC, security, NCM and DPI cards appear unless this is a reporting server viewing across
        // all collectors.
        if (!NFAEEUtil.getInstance().isReportingServer() || !"-1".equalsIgnoreCase(request.getParameter("collOpt"))) {
            dashboard = new HashMap();
            dashboard.put("dataDName", "WLC");
            dashboard.put("header", NmsUtil.GetString("NFADB.wlc"));
            dashboard.put("value1", nfa.get("wlc"));
            dashboard.put("value2", nfa.get("controller"));
            dashboard.put("field1", NmsUtil.GetString("nfa.overview.controllers"));
            dashboard.put("field2", NmsUtil.GetString("NFAWidget.WLSSID"));
            dashboard.put("className", "opmDashType-2");
            dashboard.put("imageSrc", "/apiclient/fluidicv2/img/samples/images/dashborad-netflow.png");
            // This reads back the value1 just stored, so a missing "wlc" entry throws here.
            dashboard.put("isSamplePage", "0".equals(dashboard.get("value1").toString()));
            dashboard.put("dashBoardID", APIDBUtil.getInstance().getDashboardId("NFADB.wlc"));
            dashboard.put("dashBoardName", "NFADB.wlc");
            dashboards.add(dashboard);
            // This is the same administrator and collector-server user test as the Apps/QoS block
            // above.
            if (NFACredentialThreadLocal.isUserRole("Administrator") && (!NFAEEUtil.getInstance().isCollectorServer() || !"CServ".equalsIgnoreCase(request.getParameter("reqFrm")) || NFAEEThreadLocal.getVal("CSUser") == null || "Administrator".equalsIgnoreCase((String)NFAEEThreadLocal.getVal("CSUser")))) {
                if (LicenseFrameWorkAPI.getInstance().isNetFlowNBAAvailable()) {
                    dashboard = new HashMap();
                    dashboard.put("dataDName", "Attacks");
                    dashboard.put("header", NmsUtil.GetString("nfa.widget.security.title"));
                    dashboard.put("value1", nfa.get("asam"));
                    dashboard.put("value2", nfa.get("attacks"));
                    dashboard.put("field1", NmsUtil.GetString("NFAWidget.routVia"));
                    dashboard.put("field2", NmsUtil.GetString("nfa.widget.security.title"));
                    dashboard.put("className", "opmDashType-2");
                    dashboard.put("imageSrc", "/apiclient/fluidicv2/img/samples/images/dashborad-netflow.png");
                    // Inside this branch the license check always passes. The sample flag
                    // therefore depends only on whether the NBA engine is running.
                    dashboard.put("isSamplePage", !LicenseFrameWorkAPI.getInstance().isNetFlowNBAAvailable() || !NbaServiceUtil.isNbaEngineRunning());
                    dashboard.put("dashBoardID", APIDBUtil.getInstance().getDashboardId("NFADB.attack"));
                    dashboard.put("dashBoardName", "NFADB.attack");
                    dashboards.add(dashboard);
                }
                final String apiKey = request.getParameter("apiKey");
                Long loginID = null;
                if (apiKey != null) {
                    // The login ID stays null when there is no apiKey. The NCM count query below
                    // is called with null in that case.
                    loginID = Long.valueOf(util.getUserDetailsForKey(request.getParameter("apiKey")).getProperty("LOGIN_ID"));
                }
                final HashMap ncmMap = (HashMap)RESTApiQueryUtil.getInstance().getNCMDashBoardCountforOPM(loginID);
                dashboard = new HashMap();
                dashboard.put("dataDName", "NCM");
                dashboard.put("header", NmsUtil.GetString("webclient.ncm.header"));
                dashboard.put("value1", ncmMap.get("DeviceCount"));
                dashboard.put("value2", ncmMap.get("ChangeCount"));
                dashboard.put("field1", NmsUtil.GetString("webclient.widget.catlist.devices"));
                dashboard.put("field2", NmsUtil.GetString("dashboard.name.ncmchanges"));
                dashboard.put("className", "opmDashType-3");
                // Only this card uses opmDashType-3. It carries the percentage and isPositive
                // fields and has no imageSrc.
                dashboard.put("percentage", ncmMap.get("changePercent"));
                dashboard.put("isPositive", ncmMap.get("isPositive"));
                dashboard.put("isSamplePage", "0".equals(dashboard.get("value1").toString()));
                dashboard.put("dashBoardID", APIDBUtil.getInstance().getDashboardId("dashboard.name.nwconfig"));
                dashboard.put("dashBoardName", "dashboard.name.nwconfig");
                dashboards.add(dashboard);
                dashboard = new HashMap();
                dashboard.put("dataDName", "DPI");
                dashboard.put("header", NmsUtil.GetString("webclient.dpi.header"));
                dashboard.put("value1", nfa.get("DPI_APP"));
                dashboard.put("value2", nfa.get("DPI_URL"));
                dashboard.put("field1", NmsUtil.GetString("NFADB.Apps"));
                dashboard.put("field2", NmsUtil.GetString("dpi.urls"));
                dashboard.put("className", "opmDashType-2");
                dashboard.put("imageSrc", "/apiclient/fluidicv2/img/samples/images/dashborad-netflow.png");
                // DPI is a sample only when no applications are counted and DPI is also disabled.
                // Either condition alone keeps the live dashboard.
                dashboard.put("isSamplePage", "0".equals(dashboard.get("value1").toString()) && !DPIDataDumper.dpiEnabled);
                dashboard.put("dashBoardID", APIDBUtil.getInstance().getDashboardId("NFADB.dpi"));
                dashboard.put("dashBoardName", "NFADB.dpi");
                dashboards.add(dashboard);
            }
        }
        // The collector card appears only on a reporting server viewing all collectors. Its count
        // is the size of the collector details collection, and it is never a sample.
        if (NFAEEUtil.getInstance().isReportingServer() && "-1".equalsIgnoreCase(request.getParameter("collOpt"))) {
            dashboard = new HashMap();
            dashboard.put("dataDName", "Collectors");
            dashboard.put("header", NmsUtil.GetString("nfa.overview.collector"));
            dashboard.put("value1", CollectorDetails.getAllCollDetails().size());
            dashboard.put("value2", "-");
            dashboard.put("field1", NmsUtil.GetString("nfa.overview.collector"));
            dashboard.put("field2", "-");
            dashboard.put("className", "opmDashType-2");
            dashboard.put("imageSrc", "/apiclient/fluidicv2/img/samples/images/dashborad-server.png");
            dashboard.put("isSamplePage", false);
            dashboard.put("dashBoardID", APIDBUtil.getInstance().getDashboardId("NFADB.collector"));
            dashboard.put("dashBoardName", "NFADB.collector");
            dashboards.add(dashboard);
        }
    }
}
