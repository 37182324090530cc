package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.UserApiUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.server.widgets.CCTVUtil;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.itomee.OpmeeDistributionHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// Handles the dashboard and CCTV view API endpoints: fetching a CCTV view with its dashboards,
// listing CCTV views, embedding a CCTV view, and listing the dashboards available to the requesting user.
public class DashboardApiHandler extends DefaultAPIHandler {
	private static ITOMCacheUtil cacheUtil = ITOMCacheUtil.getInstance();

	public void getCCTVView(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {//getCCTVView
		// On MSP central, MSP customer accounts are refused before any work is done; the cached
		// user entry is assumed to be present for the current user id.
		if(NmsUtil.isMSPCentral) {
			OpManagerAPICache apicache = (OpManagerAPICache) cacheUtil.get("userIdcache", util.getUserId());
			if(apicache.isMSPCustomer()) {
				params.resp.sendResponse(response, getResponseData(params.resp, 5050));
				return;
			}
		}
		String cctvID = request.getParameter("cctvID");
		// A missing cctvID and an empty cctvID are answered with different error codes so the
		// client can tell the two cases apart.
		if(cctvID == null) {
			params.resp.prop.put("params", "cctvID");
			params.resp.sendResponse(response,getResponseData(params.resp, 5003));
			return;
		} else if("".equals(cctvID)) {
			params.resp.prop.put("params", "cctvID");
			params.resp.sendResponse(response,getResponseData(params.resp, 5009));
			return;
		} 
		
		Map cctvProps = new HashMap();
		// getCCTVName returns an array where index 0 is the name, 1 the time value and 2 the
		// description; only the name and description are localised.
		String[] cctvName = CCTVUtil.getInstance().getCCTVName(cctvID);
		cctvProps.put("cctvName", NmsUtil.GetString(cctvName[0]));
		cctvProps.put("cctvDescription", NmsUtil.GetString(cctvName[2]));
		cctvProps.put("timeVal", cctvName[1]);
		
		List dashList = new ArrayList();
		SelectQuery sq = new SelectQueryImpl(new Table("Dashboard"));
		sq.addSelectColumn(new Column("Dashboard", "*"));
		sq.addSelectColumn(new Column("CctvViews", "*"));
		// Joining on DASHBOARDID with a fixed CCTVID restricts the rows to dashboards assigned to
		// this CCTV view.
		Criteria cri = new Criteria(new Column("Dashboard", "DASHBOARDID"),new Column("CctvViews", "DASHBOARDID"),0);
		cri = cri.and(new Criteria(new Column("CctvViews", "CCTVID"),cctvID,0));
		sq.addJoin(new Join("Dashboard", "CctvViews",cri,2));
		DataObject dashboardNamesDO = (DataObject)DataAccess.get(sq);
		
		ArrayList excludeDashboardList = OpmeeDistributionHandler.getCentralScalabilityExcludeDashboards();
		
		Iterator it = dashboardNamesDO.getRows("Dashboard");
		while(it.hasNext()) {
			Properties tempProp = new Properties();
			Row tempRow = (Row)it.next();
			// dashboardName keeps the raw key used for filtering, while displayName holds its
			// localised text for the client.
			tempProp.put("dashboardName", tempRow.get("DASHBOARDNAME").toString());
			tempProp.put("displayName", NmsUtil.GetString(tempRow.get("DASHBOARDNAME").toString()));
			// The MSP dashboard is kept only on MSP central; every other name passes. On lite-mode
			// central, names in the central exclude list are also dropped.
			if(tempProp.get("dashboardName") == null || 
					    !tempProp.get("dashboardName").toString().equals("dashboard.name.mspdashboard") || 
						NmsUtil.isMSPCentral) {
				if(EEFrameworkUtil.isLiteModeCentral() && excludeDashboardList.contains(tempProp.get("dashboardName").toString())) {
					continue;
				}
				dashList.add(tempProp);
			}
		}
		cctvProps.put("dashboardList", dashList);
		params.resp.sendResponse(response, util.mapToJSON(cctvProps)); //result
	}//getCCTVView
	
	public void listCCTVView(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {//listCCTVView
		if(NmsUtil.isMSPCentral) {
			OpManagerAPICache apicache = (OpManagerAPICache) cacheUtil.get("userIdcache", util.getUserId());
			if(apicache.isMSPCustomer()) {
				params.resp.sendResponse(response, getResponseData(params.resp, 5050));
				return;
			}
		}
		// Unlike getCCTVView, this takes no parameters; only the MSP customer check can refuse it.
		List cctvList = dbUtil.getCCTVList();
		params.resp.sendResponse(response, util.listToJSON(cctvList)); //result
	}//listCCTVView

	public void embedCCTVView(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {//embedCCTVView
		if(NmsUtil.isMSPCentral) {
			OpManagerAPICache apicache = (OpManagerAPICache) cacheUtil.get("userIdcache", util.getUserId());
			if(apicache.isMSPCustomer()) {
				params.resp.sendResponse(response, getResponseData(params.resp, 5050));
				return;
			}
		}
		Map embedCCTV = util.embedCCTV(request);
		params.resp.sendResponse(response, util.mapToJSON(embedCCTV)); //result
	}//embedCCTVView

	public void getDashboardList(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {//getDashboardList
		List dashboardList = new ArrayList();
		try {
			String reqFrom = request.getParameter("tabFrom") != null ? request.getParameter("tabFrom") : ""; //No I18N
			
			SelectQuery sq = new SelectQueryImpl(new Table("Dashboard"));
			sq.addSelectColumn(new Column("Dashboard", "*"));
			// Results are sorted by DASHBOARDID, so the list comes back in ascending id order.
			sq.addSortColumn(new SortColumn(new Column("Dashboard", "DASHBOARDID"),true));
			
			sq.addSelectColumn(new Column("DefaultDashboards", "*"));
			// DefaultDashboards, user mapping and role mapping are joined so that access checks
			// and the default flag can be evaluated in one query.
			sq.addJoin(new Join("Dashboard", "DefaultDashboards", new String[] {"DASHBOARDID"}, new String[] {"DASHBOARDID"}, 1));
			
			sq.addSelectColumn(new Column("DashboardUserMapping", "*"));
			sq.addSelectColumn(new Column("DashboardRoleMapping", "*"));
			sq.addJoin(new Join("Dashboard", "DashboardUserMapping",new String[] {"DASHBOARDID"},  new String[] {"DASHBOARD_ID"}, 1));
			sq.addJoin(new Join("Dashboard", "DashboardRoleMapping",new String[] {"DASHBOARDID"},  new String[] {"DASHBOARD_ID"}, 1));
			
			// An absent or empty tabFrom makes the product filter follow the installed license
			// flags; a non-empty tabFrom selects the product by name, case-insensitively.
			boolean licBased = "".equals(reqFrom);
			if((licBased && (NmsUtil.isNetFlow || NmsUtil.isNetFlowDE)) || 
					"NFA".equalsIgnoreCase(reqFrom)) {
				if(NFAEEUtil.getInstance().isReportingServer()) {
					String[] dbName = null;
					// Users that pass isUserAuthorized get a different set of NFA dashboard names
					// from other users on a reporting server.
					if(UserUtil.getInstance().isUserAuthorized(request.getParameter("apiKey"))) {
						dbName = new String[] { "NFADB.traffic", "NFADB.qos", "NFADB.attack", "NFADB.wlc", "NFADB.collAcross", "NFADB.collector", "NFADB.collTop", "NFADB.collQos", "NFADB.collAttack", "NFADB.collWLC", "NFADB.topNetworkSnapshot" };
					} else {
						dbName = new String[] { "NFADB.traffic", "NFADB.qos", "NFADB.attack", "NFADB.wlc", "NFADB.across", "NFADB.topNetworkSnapshot", "NFADB.collTop", "NFADB.collQos", "NFADB.collAttack", "NFADB.collWLC", "NFADB.collAcross" };
					}
					sq.setCriteria(new Criteria(new Column("Dashboard", "DASHBOARDNAME"), dbName, 9).and(new Criteria(new Column("Dashboard", "PRODUCT_NAME"), "NFA", 0)));
				} else {
					String[] pdType = { "NFA" };
					String[] dbName = null;
					if(NmsUtil.isNetFlow) {
						dbName = new String[] { "NFADB.traffic", "NFADB.qos", "NFADB.attack", "NFADB.wlc", "NFADB.Apps", "NFADB.Wan", "NFADB.across", "NFADB.collTop", "NFADB.collQos", "NFADB.collAttack", "NFADB.collWLC", "NFADB.collAcross", "NFADB.collector", "NFADB.topNetworkSnapshot" };
					} else {
						dbName = new String[] {"NFADB.across","NFADB.collTop","NFADB.collQos","NFADB.collAttack","NFADB.collWLC","NFADB.collAcross", "NFADB.collector"};
					}
					sq.setCriteria(new Criteria(new Column("Dashboard", "PRODUCT_NAME"), pdType, 8).and(new Criteria(new Column("Dashboard", "DASHBOARDNAME"), dbName, 9)));
				}
			} else if((licBased && NmsUtil.isFWA) || "FWA".equalsIgnoreCase(reqFrom)) {
				sq.setCriteria(new Criteria(new Column("Dashboard", "PRODUCT_NAME"), "FWA", 0));
			} else if((licBased && NmsUtil.isOpUtils) || "OPUtils".equalsIgnoreCase(reqFrom)) {
				// When the request asks for OPUTILS without the OpUtils license, the ping
				// dashboard is handled separately from the other OPUTILS dashboards.
				if(NmsUtil.isOpUtils){
					sq.setCriteria(new Criteria(new Column("Dashboard", "PRODUCT_NAME"), "OPUTILS", 0));
				} else {
				Criteria opuCriteria = (new Criteria(new Column("Dashboard", "PRODUCT_NAME"), "OPUTILS", 0));
				opuCriteria = opuCriteria.and(new Criteria(new Column("Dashboard", "DASHBOARDNAME"), "dashboard.name.ping", 1));
				sq.setCriteria(opuCriteria);
				}
			} else if((licBased && NmsUtil.isNCM) || "NCM".equalsIgnoreCase(reqFrom)) {
				sq.setCriteria(new Criteria(new Column("Dashboard", "PRODUCT_NAME"), "NCM", 0));
			} else {
				String[] dbName = new String[] { "NFADB.across", "NFADB.collTop", "NFADB.collQos", "NFADB.collAttack", "NFADB.collWLC", "NFADB.collAcross", "dashboard.name.OpStorWidgets", "opmee.summary.dashboard", "opmee.summary.inventory", "opmee.summary.network", "opmee.summary.servers", "opmee.summary.virtualization", "opmee.summary.storage" };
				sq.setCriteria(new Criteria(new Column("Dashboard", "DASHBOARDNAME"), dbName, 9));
			}
			
			long userID = APIUtil.getInstance().getUserID(request.getParameter("apiKey"));
			// The user, role and all-users conditions are OR-ed together and then AND-ed onto
			// whatever product criteria the branch above set, so a dashboard must pass both; every
			// branch above sets a criteria, so getCriteria() is never null here. Only the first
			// role in the user's role list is matched.
			sq.setCriteria(sq.getCriteria().and(new Criteria(new Column("DashboardUserMapping", "USER_ID"), userID, 0).or(Column.getColumn("DashboardRoleMapping", "ROLE_ID"), AuthUtil.getRoleId((String) UserUtil.getInstance().getRoleListForUser(userID).get(0)), 0).or(Column.getColumn("Dashboard", "ALL_USER_ACCESS"), true, 0)));
			
			// Interface-group restricted users only see dashboards they created
			if (ITOMAAAUtil.checkUserPermission("intfGroupRestricted")) {
				Criteria cri = new Criteria(new Column("Dashboard", "CREATEDBY"), userID, 0);
				sq.setCriteria(sq.getCriteria().and(cri));
			}

			DataObject dashboardNamesDO = (DataObject) DataAccess.get(sq);
			SelectQuery dq = new SelectQueryImpl(new Table("UserDefaultDashboard"));
			dq.addSelectColumn(new Column("UserDefaultDashboard", "*"));
			dq.setCriteria(new Criteria(new Column("UserDefaultDashboard", "USERID"), userID, 0));
			DataObject dObj = DataAccess.get(dq);
			// A user with no default dashboard gets an empty string, which no DASHBOARDID string
			// matches, so no entry is marked isDefault.
			String defaultDashID = dObj.isEmpty() ? "" : dObj.getFirstValue("UserDefaultDashboard", "DASHBOARDID").toString();
			boolean isAdminPrivilegedUser = UserUtil.getInstance().isUserAuthorized(request.getParameter("apiKey"));
			Iterator it = dashboardNamesDO.getRows("Dashboard");
			while(it.hasNext()) {
				Row row = (Row)it.next();
				Properties prop = new Properties();
				String dashBoardName = row.get("DASHBOARDNAME").toString();
				// The network config dashboard is listed only on an enterprise edition with server
				// role 1, and the MSP dashboard only on MSP central; both are skipped otherwise
				// even though the query returned them.
				if((dashBoardName.equalsIgnoreCase("dashboard.name.nwconfigee") &&
						(!NCMEEUtil.getInstance().isEnterpriseEdition() || NmsUtil.getServerRole() != 1)) || 
						(dashBoardName != null && dashBoardName.equalsIgnoreCase("dashboard.name.mspdashboard") && !NmsUtil.isMSPCentral)) {
					continue;
				}
				prop.put("Name", dashBoardName);
				String dashboardID = row.get("DASHBOARDID").toString();
				if(dashboardID.equals(defaultDashID)) {
					prop.put("isDefault", true);
				}
				prop.put("Id", dashboardID);
				prop.put("Desc", row.get("DESCRIPTION").toString());
				// Ownership is compared against CREATEDBY, so a row with a null CREATEDBY would
				// fail the unboxing here; the surrounding catch would then end the loop and return
				// only the rows collected so far.
				boolean isDashboardOwner = userID == (Long) row.get("CREATEDBY");
				// A matching DefaultDashboards row exists only because of the join on DASHBOARDID,
				// so this lookup depends on that join being kept in the query.
				boolean isDefaultDashboard = dashboardNamesDO.getRow("DefaultDashboards", row) != null;
				// This sets the permission fields on prop from default status, admin privilege and
				// ownership; isDefaultDashboard is written afterwards, so it is always present in
				// the entry.
				UserApiUtil.getInstance().assessDashboardPermission(prop, isDefaultDashboard, isAdminPrivilegedUser, isDashboardOwner);
				prop.put("isDefaultDashboard", isDefaultDashboard);
				dashboardList.add(prop);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		params.resp.prop.put("DashboardList", dashboardList);
		params.resp.getDashboardListResponse(params, request, response);
	}//getDashboardList

}//class
