package com.adventnet.me.opmanager.server.api;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.util.BusinessViewUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.itomee.OpmeeDistributionHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// Database helper methods that build and run queries for the API layer: notification profile lookups,
// business view counts and members, and the grouping of dashboards by product for the CCTV views.
public class APIDBUtil {

    /**
     * Loads the given notification profiles with their association, criteria, time-window and
     * severity rows in one DataObject. Every extra table is joined through ProfileAssociation.
     */
    private DataObject getAssociatedProfilesDOForDevice (Long[] profileIds) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("NotificationProfile"));
        sq.addSelectColumn(new Column("NotificationProfile", "*"));
        sq.addSelectColumn(new Column("ProfileCriteria", "*"));
        sq.addSelectColumn(new Column("ProfileAssociation", "*"));
        sq.addSelectColumn(new Column("NotificationTimeWindow", "*"));
        sq.addSelectColumn(new Column("NotificationSeverity", "*"));
        sq.addJoin(new Join("NotificationProfile", "ProfileAssociation", new String[]{"PROFILEID"}, new String[]{"PROFILEID"}, 1));
        sq.addJoin(new Join("ProfileAssociation", "ProfileCriteria", new String[]{"CRITERIAID"}, new String[]{"CRITERIAID"}, 1));
        sq.addJoin(new Join("ProfileAssociation", "NotificationTimeWindow", new String[]{"ID"}, new String[]{"ID"}, 1));
        sq.addJoin(new Join("ProfileAssociation", "NotificationSeverity", new String[]{"CRITERIAID"}, new String[]{"CRITERIAID"}, 1));
        sq.setCriteria(new Criteria(new Column("NotificationProfile","PROFILEID"),profileIds, 8));
        DataObject dataObject =   DataAccess.get(sq);
        return dataObject;
    }
    
    public int getBusinessViewCount() {
    	ArrayList psStmtValues = new ArrayList();
		ArrayList<Integer> psStmtValTypes = new ArrayList();
		String query = "SELECT COUNT(BusinessViewDetails.ID) FROM BusinessViewDetails inner join MapDB on MapDB.NAME=BusinessViewDetails.NAME";

		// With a known user, only business views mapped to that login are counted; otherwise every
		// view joined to MapDB is counted. The value and type lists must stay parallel, one type
		// per bound parameter.
		String userName = APIUtil.getInstance().getUserName();
		if (userName != null) {
			query = query+" INNER JOIN USERTOBUSINESSVIEWMAPPINGS ON BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID INNER JOIN AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=?";
			psStmtValues.add(userName);
			psStmtValTypes.add(TopoDBUtil.STRING);
		}
		// Appended last so it follows any joins added above.
		query = query+BusinessViewUtil.getInstance().getCentralBVSkipWhereClause();

		return TopoDBUtil.getInstance().execAndReturnCount(query, psStmtValues, psStmtValTypes);
    }
    
    /**
     * Returns the member names stored in grouptable under the given business view name. A null
     * name returns an empty list without a query.
     */
    public List getBusinessViewDevices(String bvName){
    	List<String> toRet = new ArrayList<String>();
    	if(bvName==null) {
    		return toRet;
    	}
    	PreparedStatement query = null;
    	ResultSet rs = null;
    	try{
    		query =  NmsUtil.relapi.getPreparedStatement("Select MEMBERNAME from grouptable where NAME=?");
    		query.setString(1, bvName);
    		rs = getResultSet(query);
    		while(rs.next()) {
    			toRet.add(rs.getString(1));
    		}
    	}catch(Exception e) {
    		e.printStackTrace();
    	}finally {
    		if(rs!=null) {
    			try {
    				rs.close();
    			}catch(Exception e) {
    				//failed to close resultset
    			}
    		}
    		if(query!=null) {
    			try {
    				query.close();
    			}catch(Exception e) {
    				//failed to close preparedstatement
    			}
    		}
    	}
    	return toRet;
    }
    
    /**
     * Builds the dashboard groups for a CCTV view. Each entry has "Name" (a group key) and
     * "dashboards", a list of maps holding dashboardName, displayName and dashboardID. Any
     * exception is printed and whatever groups were built so far are returned, possibly none.
     */
    public List getCCTVDashboards(String cctvID){
        List toRet = new ArrayList();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("Dashboard"));

	    sq.addSelectColumn(new Column("Dashboard", "*"));
	    sq.addSelectColumn(new Column("CctvViews", "*"));
	    sq.addSelectColumn(new Column("DefaultDashboards", "*"));
	    sq.addSelectColumn(new Column("DashboardUserMapping", "*"));
	    sq.addSelectColumn(new Column("DashboardRoleMapping", "*"));  
	     // The cctvID sits in the join condition, not in the query criteria, so it decides which
	     // CctvViews row pairs with a dashboard; the "selected" flag below reads that pairing.
	     Criteria cri = new Criteria(new Column("Dashboard","DASHBOARDID"),new Column("CctvViews","DASHBOARDID"),0);
            cri = cri.and(new Criteria(new Column("CctvViews", "CCTVID"),cctvID ,0));
            sq.addJoin(new Join("Dashboard", "CctvViews",cri,1));
            sq.addJoin(new Join("Dashboard", "DefaultDashboards", new String[]{"DASHBOARDID"}, new String[]{"DASHBOARDID"}, 1));
            sq.addJoin(new Join("Dashboard","DashboardUserMapping",new Criteria(new Column("Dashboard","DASHBOARDID"),new Column("DashboardUserMapping","DASHBOARD_ID"),0),1));
            sq.addJoin(new Join("Dashboard","DashboardRoleMapping",new Criteria(new Column("Dashboard","DASHBOARDID"),new Column("DashboardRoleMapping","DASHBOARD_ID"),0),1));

            String[] skipList = new String[]{"dashboard.name.audit", "dashboard.Helpdesk", "dashboard.name.layer2", "NFADB.across", "NFADB.collector", "NFADB.collAcross", "NFADB.Wan", "dashboard.name.ping","opmee.summary.dashboard","opmee.summary.inventory","opmee.summary.network","opmee.summary.servers","opmee.summary.virtualization","opmee.summary.storage"};
            // Default filter that hides the skip list. Each product branch below replaces it
            // entirely, so the full skip list applies only when no branch matches.
            Criteria cr = new Criteria(new Column("Dashboard","DASHBOARDNAME"),skipList,9);
            
            long userID = APIUtil.getInstance().getUserId();
            Map enabledModules = UserUtil.getInstance().getEnabledModules(userID);
            // A missing key becomes the string "null", which fails the "true" comparison, so an
            // absent module setting counts as disabled.
            String isNCMEnabled = String.valueOf(enabledModules.get("enableNCMModule"));
			String isIPAMEnabled = String.valueOf(enabledModules.get("enableIPAMModule"));

            // NetFlow builds shows NFA plus NCM and OpUtils dashboards when those modules are
            // enabled, always hiding ping. The three cross-collector dashboards are hidden unless
            // this is the DE build.
            if(NmsUtil.isNetFlow) {
				ArrayList<String> modList = new ArrayList();
				modList.add("NFA");
				if(isNCMEnabled != null && "true".equalsIgnoreCase(isNCMEnabled)) {
					modList.add("NCM");
				}
				if(isIPAMEnabled != null && "true".equalsIgnoreCase(isIPAMEnabled)) {
					modList.add("OPUTILS");
				}
				String[] pdName = modList.toArray(new String[modList.size()]);
				cr = new Criteria(new Column("Dashboard","PRODUCT_NAME"), pdName,8);
				cr = cr.and(new Criteria(new Column("Dashboard","DASHBOARDNAME"), new String[] { "dashboard.name.ping" },9));
				if (!NmsUtil.isNetFlowDE) {
					String[] pd = new String[] { "NFADB.across", "NFADB.collector", "NFADB.collAcross" };
					cr = cr.and(new Criteria(new Column("Dashboard","DASHBOARDNAME"), pd,9));
				}
			}else if(NmsUtil.isNCM){
				cr = new Criteria(new Column("Dashboard","PRODUCT_NAME"), "NCM",0);
			}else if(NmsUtil.isFWA){
				cr = new Criteria(new Column("Dashboard","PRODUCT_NAME"), "FWA",0);
				// The standard edition also hides the policy-optimisation and standards
				// dashboards.
				if(NmsUtil.isFWAStdEdition) {
					cr = cr.and(new Criteria(new Column("Dashboard","DASHBOARDNAME"), new String[]{"dashboard.name.firewallpolicyopt", "dashboard.name.firewallstandards"},9));
				}
			}else if(NmsUtil.isOpUtils){
				String[] pdName = new String[]{"OPUTILS"};
				cr = new Criteria(new Column("Dashboard","PRODUCT_NAME"), pdName,8);
			}
            
            // Keeps only dashboards mapped to this user, to the user's first role, or open to all
            // users. An empty role list makes get(0) throw, and the method then returns an empty
            // list.
            cr = cr.and(new Criteria(new Column("DashboardUserMapping", "USER_ID"), Long.valueOf(userID), 0).or(Column.getColumn("DashboardRoleMapping", "ROLE_ID"), AuthUtil.getRoleId((String)UserUtil.getInstance().getRoleListForUser(userID).get(0)), 0).or(Column.getColumn("Dashboard", "ALL_USER_ACCESS"), Boolean.valueOf(true), 0));
            if (cr != null) {
                sq.setCriteria(cr);
            }
			// Users with this permission are further limited to dashboards they created, and
			// further down they receive only the custom group.
			if(ITOMAAAUtil.checkUserPermission("intfGroupRestricted")){
				sq.setCriteria(sq.getCriteria().and(Column.getColumn("Dashboard", "CREATEDBY"),Long.valueOf(APIUtil.getInstance().getUserId()),0));
			}
            
            DataObject dashboardDO = DataAccess.get(sq);
	    List<Map<String,String >> customList = new ArrayList<Map<String,String >>();
	    List<Map<String,String >> vmDashboards = new ArrayList<Map<String,String >>();
	    List<Map<String,String >> nwDashboards= new ArrayList<Map<String,String >>();
	    List<Map<String,String >> sDashboards= new ArrayList<Map<String,String >>();
	    List<Map<String,String >> nfaDashboards= new ArrayList<Map<String,String >>();
	    List<Map<String,String >> ncmDashboards= new ArrayList<Map<String,String >>();
	    List<Map<String,String >> fwaDashboards= new ArrayList<Map<String,String >>();
	    List<Map<String,String >> oputilsDashboards= new ArrayList<Map<String,String >>();
	    List<Map<String,String >> opstorDashboards= new ArrayList<Map<String,String >>();
		List<Map<String,String >> overviewDashboards= new ArrayList<Map<String,String >>();
		// Applied only in lite-mode central.
		ArrayList excludeDashboardList = OpmeeDistributionHandler.getCentralScalabilityExcludeDashboards();

	    // OPM dashboards are sorted into groups by name. A dashboard with no DefaultDashboards row
	    // counts as custom.
	    Iterator<Row> opmItr =  dashboardDO.getRows("Dashboard",new Criteria(new Column("Dashboard","PRODUCT_NAME"),"OPM",0));
	    while(opmItr.hasNext()){
	        Row row = opmItr.next();
	        Row defaultRow = dashboardDO.getRow("DefaultDashboards", row);
	        String dashboardName = (String)row.get("DASHBOARDNAME");
	        Map<String,String> map = new HashMap();
	        map.put("dashboardName",dashboardName);
	        map.put("displayName", NmsUtil.GetString((String)row.get("DASHBOARDNAME")));
	        map.put("dashboardID",String.valueOf(row.get("DASHBOARDID")));
	        // The MSP dashboard is listed only on an MSP central server.
	        if(map.get("dashboardName")!=null && map.get("dashboardName").toString().equals("dashboard.name.mspdashboard")){
	        	if(!NmsUtil.isMSPCentral){
	        		continue;	
	        	}
	        }
			if(EEFrameworkUtil.isLiteModeCentral() && excludeDashboardList.contains(dashboardName))
			{
				continue;
			}
	        // Only OPM dashboards get the "selected" flag; the other product loops never set it.
	        if(dashboardDO.getRow("CctvViews", row) !=null){
	            map.put("selected","true");
	        }
	        
	        if(defaultRow !=null){
	            if(dashboardName.equals("dashboard.name.VirtualizationSummary") 
	            || dashboardName.equals("dashboard.name.VMware") 
	            || dashboardName.equals("dashboard.name.HyperV")
	            || dashboardName.equals("dashboard.name.Xen")
	            || dashboardName.equals("dashboard.name.VMWareCapacityPlanning")
	            || dashboardName.equals("dashboard.name.nutanix")){
	                vmDashboards.add(map);
	            } else if (dashboardName.equals("webclient.tab.network10")
	            || dashboardName.equals("ipsla.WANRTTOverview")
	            || dashboardName.equals("ipsla.VoIPOverview")
	            || dashboardName.equals("dashboard.name.layer2")
	            || dashboardName.equals("opm.wlc.Overview")
	            || dashboardName.equals("opm.meraki.Overview")
	            || dashboardName.equals("opm.sdn.Overview")){
	                nwDashboards.add(map);
	            }else if(dashboardName.equals("webclient.tab.server10")){
	                sDashboards.add(map);
	            } else {
				overviewDashboards.add(map);
			}
	        }else{
	            customList.add(map);
	        }   
	    }
	    
	     Iterator<Row> fwaItr = dashboardDO.getRows("Dashboard",new Criteria(new Column("Dashboard","PRODUCT_NAME"),"FWA",0));
	     while(fwaItr.hasNext()){
		Row row = fwaItr.next();
		Row defaultRow = dashboardDO.getRow("DefaultDashboards", row);
		Map<String,String> map = new HashMap();
		map.put("dashboardName", (String)row.get("DASHBOARDNAME"));
		map.put("displayName", NmsUtil.GetString((String)row.get("DASHBOARDNAME")));
		map.put("dashboardID",String.valueOf(row.get("DASHBOARDID")));
		// When the server role is 1, only the firewall summary is kept, and the loop stops there.
		// Rows after it are not visited, custom ones included.
		if(defaultRow == null){
			customList.add(map);
		} else {
			if (NmsUtil.getServerRole() != 1) {
				fwaDashboards.add(map);
			} else if ("dashboard.name.firewallsummary".equals((String) row.get("DASHBOARDNAME"))) {
				fwaDashboards.add(map);
				break;

			}
		}
		}

	     Iterator<Row> ncmItr = dashboardDO.getRows("Dashboard",new Criteria(new Column("Dashboard","PRODUCT_NAME"),"NCM",0));
	     while(ncmItr.hasNext()){
		Row row = ncmItr.next();
		Row defaultRow = dashboardDO.getRow("DefaultDashboards", row);
		Map<String,String> map = new HashMap();
		map.put("dashboardName", (String)row.get("DASHBOARDNAME"));
		map.put("displayName", NmsUtil.GetString((String)row.get("DASHBOARDNAME")));
		map.put("dashboardID",String.valueOf(row.get("DASHBOARDID")));
		if(defaultRow == null){
			customList.add(map);
		} else {
			// When the role is not 1, every default NCM dashboard except nwconfigee is kept. When
			// the role is 1, only nwconfigee is kept and the loop stops after it.
			if (NmsUtil.getServerRole() != 1) {
				if(!"dashboard.name.nwconfigee".equals((String) row.get("DASHBOARDNAME"))) {
					ncmDashboards.add(map);
				}
			} else if ("dashboard.name.nwconfigee".equals((String) row.get("DASHBOARDNAME"))) {
				ncmDashboards.add(map);
				break;

			}
		}
	     }

	     Iterator<Row> nfaItr = dashboardDO.getRows("Dashboard",new Criteria(new Column("Dashboard","PRODUCT_NAME"),"NFA",0));
	     while(nfaItr.hasNext()){
		Row row = nfaItr.next();
		Row defaultRow = dashboardDO.getRow("DefaultDashboards", row);
		Map<String,String> map = new HashMap();
		map.put("dashboardName", (String)row.get("DASHBOARDNAME"));
		map.put("displayName", NmsUtil.GetString((String)row.get("DASHBOARDNAME")));
		map.put("dashboardID",String.valueOf(row.get("DASHBOARDID")));
		if(defaultRow == null){
			customList.add(map);
		} else {
			// When the role is 1, only the traffic dashboard is kept and the loop stops after it.
			if (NmsUtil.getServerRole() != 1) {
				nfaDashboards.add(map);
			} else if ("NFADB.traffic".equals((String) row.get("DASHBOARDNAME"))) {
				nfaDashboards.add(map);
				break;

			}
		}
		}
	     
	     // Storage dashboards are grouped without any server-role check.
	     Iterator<Row> opstoreItr = dashboardDO.getRows("Dashboard",new Criteria(new Column("Dashboard","PRODUCT_NAME"),"Storage",0));
	     while(opstoreItr.hasNext()){
		Row row = opstoreItr.next();
		Row defaultRow = dashboardDO.getRow("DefaultDashboards", row);
		Map<String,String> map = new HashMap();
		map.put("dashboardName", (String)row.get("DASHBOARDNAME"));
		map.put("displayName", NmsUtil.GetString((String)row.get("DASHBOARDNAME")));
		map.put("dashboardID",String.valueOf(row.get("DASHBOARDID")));
		if(defaultRow != null){
			opstorDashboards.add(map);
		}else{
			customList.add(map);
		}
	     }

	     Iterator<Row> oputilsItr = dashboardDO.getRows("Dashboard",new Criteria(new Column("Dashboard","PRODUCT_NAME"),"OPUTILS",0));
	     while(oputilsItr.hasNext()){
		Row row = oputilsItr.next();
		Row defaultRow = dashboardDO.getRow("DefaultDashboards", row);
		Map<String,String> map = new HashMap();
		map.put("dashboardName", (String)row.get("DASHBOARDNAME"));
		map.put("displayName", NmsUtil.GetString((String)row.get("DASHBOARDNAME")));
		map.put("dashboardID",String.valueOf(row.get("DASHBOARDID")));
		if(defaultRow == null){
			customList.add(map);
		} else {
			// When the role is 1, no default OpUtils dashboard is kept. The first one ends the
			// loop, so custom rows after it are skipped.
			if (NmsUtil.getServerRole() != 1) {
				oputilsDashboards.add(map);
			} else {
				break;
			}
		}
	     }
	     // The custom group is added only when non-empty and always comes first.
	     if(!customList.isEmpty()){
	        Map dashboardMap = new HashMap();
	        dashboardMap.put("dashboards",customList);
	        dashboardMap.put("Name","webclient.dashboard.custom");
	        toRet.add(dashboardMap);
	     }
	     // Restricted users get the custom group and nothing else.
	     if(ITOMAAAUtil.checkUserPermission("intfGroupRestricted")){
		return toRet;
	     }

		 // These groups are added even when empty. Their order here sets the order of the returned
		 // list.
		 if(NmsUtil.isOPM || NmsUtil.isOPMPLUS){
			if(!EEFrameworkUtil.isLiteModeCentral()){
				 Map dashboardMap = new HashMap();
				 dashboardMap.put("dashboards",nwDashboards);
				 dashboardMap.put("Name","webclient.dashboard.network");
				 toRet.add(dashboardMap);

				 dashboardMap = new HashMap();
				 dashboardMap.put("dashboards",vmDashboards);
				 dashboardMap.put("Name","webclient.dashboard.vitualization");
				 toRet.add(dashboardMap);

				 dashboardMap = new HashMap();
				 dashboardMap.put("dashboards",sDashboards);
				 dashboardMap.put("Name","weblient.dashboard.server");
				 toRet.add(dashboardMap);

				 dashboardMap = new HashMap();
				 dashboardMap.put("dashboards",opstorDashboards);
				 dashboardMap.put("Name","dashboard.name.storage");
				 toRet.add(dashboardMap);
			}

			Map dashboardMap = new HashMap();
			dashboardMap.put("dashboards",overviewDashboards);
			dashboardMap.put("Name","dashboard.name.overview");
			toRet.add(dashboardMap);
		 }

		 if(!EEFrameworkUtil.isLiteModeCentral()){
			 if(NmsUtil.isNetFlow || NmsUtil.isNetFlowDE || NmsUtil.isOPM || NmsUtil.isOPMPLUS){
				 Map dashboardMap = new HashMap();
				 dashboardMap.put("dashboards",nfaDashboards);
				 dashboardMap.put("Name","webclient.dashboard.nfa");
				 toRet.add(dashboardMap);
			 }
			 // The NCM group also needs the NCM module enabled for the user.
			 if((NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isOPM || NmsUtil.isOPMPLUS) && "true".equalsIgnoreCase(isNCMEnabled)) {
				 Map dashboardMap = new HashMap();
				 dashboardMap.put("dashboards",ncmDashboards);
				 dashboardMap.put("Name","webclient.dashboard.ncm");
				 toRet.add(dashboardMap);
			 }
			 if(NmsUtil.isFWA || NmsUtil.isOPM || NmsUtil.isOPMPLUS) {
				 Map dashboardMap = new HashMap();
				 dashboardMap.put("dashboards",fwaDashboards);
				 dashboardMap.put("Name","webclient.dashboard.fwa");
				 toRet.add(dashboardMap);
			 }
			 // Unlike the other product groups, the IPAM group is left out when it has no
			 // dashboards.
			 if((NmsUtil.isOpUtils || NmsUtil.isOPM || NmsUtil.isOPMPLUS || (NmsUtil.isNetFlow && !NFAEEUtil.getInstance().isReportingServer())) && !oputilsDashboards.isEmpty()){
				 Map dashboardMap = new HashMap();
				 dashboardMap.put("dashboards",oputilsDashboards);
				 dashboardMap.put("Name","webclient.dashboard.ipam");
				 toRet.add(dashboardMap);
			 }
		 }
	  
        } catch (Exception e){
            e.printStackTrace();
        }
        return toRet;
    }
    
}
