/*
 * Builds an in-memory view of one dashboard from the database: its id, name, description, column
 * layout and the widgets to show, each widget held as a Properties map. Each
 * constructDashboardDetails overload builds a criteria, getDashboardDO runs one joined query, and
 * populateDetails fills the object in a fixed order. Widget filtering gathers a skip list from
 * edition flags, server role, license counts and the current user's roles and permissions, then
 * drops matching widgets. The static widgetTypeIds cache, its execSkipWidgetTypeQuery flag and
 * isPGSQLDB are shared by every instance. When a lookup by name raises a NullPointerException, a
 * one-time self-cure rewrites stored names and the lookup is retried.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.UserApiUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.netflow.credential.NFAScopeHandlerUtil;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.itomee.OpmeeDistributionHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 *
 * Class to hold details of the dashboard 
 * 
 */
public class DashboardDetails {

	public long dashboardID; /*Dashboard Table*/
	public String dashboardName;/*Dashboard Table*/
	public String dashboardDescription;/*Dashboard Table*/
	/**
	 * Starts as the DashboardColumns row count with a floor of 1, and is replaced by the stored
	 * NO_OF_COLUMNS in populateWidgetList when DashboardProperties rows exist for the dashboard
	 * name.
	 */
	public int noOfColumns;/*Dashboard Table*/
	public List columnWidths;/*Dashboard Column Table*/
	public List widgetList; /*Array where each record is a Properties object containing details of each widget in the dashboard*/
	/**
	 * True only when the properties query by name returned DashboardProperties rows; only then can
	 * widget entries receive the x, y, width and height keys.
	 */
	public boolean isDashPropsAvailable;
	/**
	 * Set when the joined query returned at least one DefaultDashboards row; populateWidgetList
	 * reads it to decide whether the compliance and backup widgets are kept.
	 */
	public boolean isDefault;
	/**
	 * Static, so each constructor call overwrites it for all instances; getSysPerfSkipWidgets
	 * reads it to hide the DB connection count widget when the database is not PostgreSQL.
	 */
	private static boolean isPGSQLDB = false;
	public List trunWidgetList; /*Array where each record is a Properties object containing details of each widget in the dashboard without layer2*/
	/**
	 * Once true, getSkipWidgetTypeDetails stops querying WidgetType and reuses widgetTypeIds for
	 * the life of the class.
	 */
	public static boolean execSkipWidgetTypeQuery = false;
	/**
	 * Filled once by getSkipWidgetTypeDetails and never cleared; callers get a copy, so additions
	 * to the returned list do not grow this cache.
	 */
	public static List<Long> widgetTypeIds = new ArrayList<Long>();
	/**
	 * Copied from the CREATEDBY column; stays 0 on an instance that was never populated.
	 */
	public long dashboardOwnerID = 0;
	
	/**
	 * The populate methods are static and run after this constructor, so getSysPerfSkipWidgets
	 * sees the database flag set by the latest construction.
	 */
	public DashboardDetails() {
		isPGSQLDB  = OpmCommonUtil.getInstance().isPgsqlDB();
	}
	
	/**
	 * Returns null when no Dashboard row has the id, or when any step fails (the stack trace is
	 * printed). Because the query uses left joins, a dashboard with no columns or widgets still
	 * yields its Dashboard row.
	 */
	public static DashboardDetails constructDashboardDetails(long dashboardID) {
		DashboardDetails toRet = new DashboardDetails();
		try {
			DataObject dashboardDetailsDO = DashboardDetails.getDashboardDO(new Criteria(new Column("Dashboard","DASHBOARDID"),new Long(dashboardID),QueryConstants.EQUAL));
			if(dashboardDetailsDO.isEmpty()) {
				return null;
			}
			DashboardDetails.populateDetails(toRet,dashboardDetailsDO);
		}catch(Exception e) {
			e.printStackTrace();
			return null;
		}
		return toRet;
	}
	
	/**
	 * Lookup by name, limited to dashboards the user may see. The three overview names also match
	 * their localized text from NmsUtil.GetString, so a dashboard stored under either form is
	 * found.
	 */
	public static DashboardDetails constructDashboardDetails(String dashboardName,long userID) {
		DashboardDetails toRet = new DashboardDetails();
		try {
			DataObject dashboardDetailsDO=null;
			Criteria cr = new Criteria(new Column("Dashboard","DASHBOARDNAME"),dashboardName,QueryConstants.EQUAL);
			if(dashboardName.equals("dashboard.name.overview")||dashboardName.equals("dashboard.name.nwoverview")||dashboardName.equals("dashboard.name.siteoverview")){
				cr = cr.or(new Column("Dashboard", "DASHBOARDNAME"), NmsUtil.GetString(dashboardName),QueryConstants.EQUAL);
			}
			// Visibility is any of three: a DashboardUserMapping for the user, a
			// DashboardRoleMapping for the first role in the user's role list (other roles are not
			// checked), or ALL_USER_ACCESS set true.
			cr = cr.and(new Criteria(new Column("DashboardUserMapping", "USER_ID"), userID, QueryConstants.EQUAL).
					or(Column.getColumn("DashboardRoleMapping", "ROLE_ID"),AuthUtil.getRoleId(UserUtil.getInstance().getRoleListForUser(userID).get(0)), QueryConstants.EQUAL).or(Column.getColumn("Dashboard","ALL_USER_ACCESS"),Boolean.valueOf(true), QueryConstants.EQUAL)) ;
			// For customer users on the MSP dashboard, the ReportSettings ID values of the
			// customers mapped to the user's dashboard user ids become the allowed association
			// ids.
			if(NmsUtil.isMSPCentral && "dashboard.name.mspdashboard".equals(dashboardName) && 
					UserUtil.getInstance().getMSPUserType(userID).equals("Customer")) {
				SelectQuery sq = new SelectQueryImpl(new Table("UserToCustomerMap"));
		        sq.addSelectColumn(new Column("UserToCustomerMap", "*"));
		        sq.addSelectColumn(new Column("ReportSettings", "*"));
		        // Left join, so a customer with no ReportSettings contributes no ID and the
		        // allowed list can come out shorter than the customer list.
		        sq.addJoin(new Join("UserToCustomerMap", "ReportSettings", new String[]{"CUSTOMERID"}, new String[]{"CUSTOMERID"}, Join.LEFT_JOIN));
		        sq.setCriteria(new Criteria(new Column("UserToCustomerMap", "USERID"), UserApiUtil.getInstance().getDashboardUserIDs(userID), QueryConstants.IN));
		        DataObject mspWidgetDetailsDO = DataAccess.get(sq);
		        List<Long> widAssIDs = new ArrayList<Long>();
		        Iterator it=mspWidgetDetailsDO.getRows("ReportSettings");
		        while (it.hasNext()) {
		        	widAssIDs.add((Long)((Row)it.next()).get("ID"));
				}
		        // This filter sits on WidgetAssociation in the where clause, so the dashboard
		        // comes back only with associations whose id is in the list, and no Dashboard row
		        // comes back if none match.
		        cr = cr.and(new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), widAssIDs.toArray(), QueryConstants.IN));
			}
			dashboardDetailsDO = DashboardDetails.getDashboardDO(cr);
			
			if(dashboardDetailsDO.isEmpty()) {
				return null;
			}
			DashboardDetails.populateDetails(toRet,dashboardDetailsDO);
		}catch(NullPointerException npe) {
			OpManagerLogger.printErr(1, "Dashboard '"+dashboardName+"' is not found.", null);
			if(WidgetUtil.doSelfCureDashboardChaos) {
				 OpManagerLogger.printErr(1, "Going to cure dashboard not found issue", null);
				 // Clearing the flag before recursing limits the cure and retry to one run; a
				 // second NullPointerException in the retry lands here with the flag false and
				 // simply returns.
				 WidgetUtil.doSelfCureDashboardChaos = false;
				 selfCureDashboardChaos();
				 toRet = constructDashboardDetails(dashboardName, userID);
			 }
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}
		return toRet;
	}
	
	/**
	 * One query pulls the dashboard and all related tables through left joins, so the returned
	 * DataObject holds rows of every table for the populate steps. Rows are sorted by WidgetLevel
	 * LEVEL when NmsUtil.isNCM or enterprise edition is set, else by COLUMNID.
	 */
	private static DataObject getDashboardDO(Criteria dashCriteria) throws Exception {
		SelectQuery sq=new SelectQueryImpl(new Table("Dashboard"));
		sq.addSelectColumn(new Column("Dashboard", "*"));
		sq.addSelectColumn(new Column("DashboardColumns", "*"));
		sq.addSelectColumn(new Column("DefaultDashboards", "*"));
		sq.addSelectColumn(new Column("WidgetAssociation", "*"));
		sq.addSelectColumn(new Column("Widget", "*"));
		sq.addSelectColumn(new Column("DashboardUserMapping", "*"));
		sq.addSelectColumn(new Column("DashboardRoleMapping", "*"));
		
		if(NmsUtil.isNCM || NCMEEUtil.getInstance().isEnterpriseEdition()){
			sq.addSortColumn(new SortColumn(new Column("WidgetLevel","LEVEL"), true));
		}else{
			sq.addSortColumn(new SortColumn(new Column("DashboardColumns","COLUMNID"), true));
		}
		sq.addJoin(new Join("Dashboard","DashboardColumns",new String[] {"DASHBOARDID"}, new String[] {"DASHBOARDID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("Dashboard","DefaultDashboards",new String[] {"DASHBOARDID"}, new String[] {"DASHBOARDID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("Dashboard", "WidgetAssociation", new String[] { "DASHBOARDID" }, new String[] { "DASHBOARDID" }, Join.LEFT_JOIN));
		// Joined under the same condition as the LEVEL sort above, so the sort column always
		// refers to a joined table.
		if(NmsUtil.isNCM || NCMEEUtil.getInstance().isEnterpriseEdition()){
			sq.addJoin(new Join("WidgetAssociation","WidgetLevel",new String[] {"ASSOCIATIONID"}, new String[] {"ASSOCIATIONID"}, Join.LEFT_JOIN));
		}
		// Widget is joined through a column-to-column criteria on WidgetAssociation WIDGETID, so
		// only widgets placed on the dashboard come back.
		sq.addJoin(new Join("Dashboard", "Widget", new Criteria(new Column("Widget", "WIDGETID"), new Column("WidgetAssociation", "WIDGETID"), QueryConstants.EQUAL), Join.LEFT_JOIN));
		// The user and role mapping joins exist so the visibility criteria built in the by-name
		// overload can reference those tables.
		sq.addJoin(new Join("Dashboard","DashboardUserMapping",new Criteria(new Column("Dashboard", "DASHBOARDID"), new Column("DashboardUserMapping", "DASHBOARD_ID"),QueryConstants.EQUAL), Join.LEFT_JOIN));
		sq.addJoin(new Join("Dashboard","DashboardRoleMapping",new Criteria(new Column("Dashboard", "DASHBOARDID"), new Column("DashboardRoleMapping", "DASHBOARD_ID"),QueryConstants.EQUAL), Join.LEFT_JOIN));
		sq.setCriteria(dashCriteria);

		DataObject dashboardDetailsDO = DataAccess.get(sq);
		return dashboardDetailsDO;
	}
	
	/**
	 * Order matters: column widths depend on noOfColumns from the props step, and the widget step
	 * reads dashboardName and isDefault set by it.
	 */
	private static void populateDetails(DashboardDetails toRet, DataObject dashboardDetailsDO) throws Exception {
		DashboardDetails.populateDashboardProps(toRet, dashboardDetailsDO);
		DashboardDetails.populateColWidths(toRet, dashboardDetailsDO);
		DashboardDetails.populateWidgetList(toRet, dashboardDetailsDO);
	}
	
	/**
	 * Only the first Dashboard row is used. noOfColumns example: zero DashboardColumns rows give
	 * max(1, 0) = 1, three rows give 3.
	 */
	private static void populateDashboardProps(DashboardDetails toRet, DataObject dashboardDetailsDO) throws Exception {
		Row tempRow = dashboardDetailsDO.getRow("Dashboard");
		toRet.dashboardID = ((Long)tempRow.get("DASHBOARDID")).longValue();
		toRet.dashboardName = tempRow.get("DASHBOARDNAME").toString();
		// toString on a null DESCRIPTION throws NullPointerException, as does unboxing a null
		// CREATEDBY below.
		toRet.dashboardDescription = tempRow.get("DESCRIPTION").toString();
		toRet.noOfColumns = Math.max(1,dashboardDetailsDO.size("DashboardColumns"));
	   	Iterator it =  dashboardDetailsDO.getRows("DefaultDashboards");
	   	toRet.isDefault = it.hasNext();
		toRet.dashboardOwnerID = ((Long)tempRow.get("CREATEDBY"));
	}
	
	/**
	 * Each stored column becomes a Properties pair of colID and colWidth strings, in the row order
	 * of the query.
	 */
	private static void populateColWidths(DashboardDetails toRet, DataObject dashboardDetailsDO) throws Exception {
		Row tempRow=null;
		toRet.columnWidths = new ArrayList();
		for(Iterator it = dashboardDetailsDO.getRows("DashboardColumns");it.hasNext();) {
			Properties tempProp = new Properties();
			tempRow = (Row)it.next();
			tempProp.put("colID", tempRow.get("COLUMNID").toString());
			tempProp.put("colWidth", tempRow.get("COLUMNWIDTH").toString());
			toRet.columnWidths.add(tempProp);
		}
		// With noOfColumns 1 a default column 1 at width 100 is appended: zero stored rows give
		// one entry, while exactly one stored row gives two entries.
		if(toRet.noOfColumns == 1) {
			Properties tempProp = new Properties();
			tempProp.put("colID", "1");
			tempProp.put("colWidth", "100");
			toRet.columnWidths.add(tempProp);
		}
	}
	/**
	 * Inner joins (type 2) mean only dashboards with stored properties and positions return rows.
	 * The lookup is by name, so a dashboard sharing its name with others merges their properties.
	 * On failure this returns null, and the caller then treats the properties as unavailable.
	 */
	private static DataObject getDashPropertiesDO(String dashboardName){
		DataObject dashPropsDO=null;
		try {
			SelectQuery sq=new SelectQueryImpl(new Table("Dashboard"));
			sq.addSelectColumn(new Column("DashboardProperties", "*"));
			sq.addSelectColumn(new Column("DashboardPosition", "*"));
			sq.addSelectColumn(new Column("Dashboard", "*"));
			Criteria crit = new Criteria(new Column("Dashboard", "DASHBOARDNAME"),dashboardName,QueryConstants.EQUAL);
			sq.setCriteria(crit);
			sq.addJoin(new Join("Dashboard","DashboardProperties",new String[] {"DASHBOARDID"}, new String[] {"DASHBOARDID"}, Join.INNER_JOIN));
			sq.addJoin(new Join("DashboardProperties","DashboardPosition",new String[] {"DASH_PROP_ID"}, new String[] {"DASH_PROP_ID"}, Join.INNER_JOIN));
			dashPropsDO = DataAccess.get(sq);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return dashPropsDO;
	}
	/**
	 * Builds widgetList and trunWidgetList from the WidgetAssociation rows, dropping any widget
	 * whose type id is excluded or whose name is on one of the skip lists gathered first.
	 */
	private static void populateWidgetList(DashboardDetails toRet, DataObject dashboardDetailsDO) throws Exception {
		Row tempLevelRow=null,tempAssociaRow=null,dashPropsRow,widgetRow=null;
		toRet.widgetList = new ArrayList();
		toRet.trunWidgetList = new ArrayList<Properties>();
		// Base skip list, used unless the server-role branch below replaces it.
		List<String> skipWidgets = new ArrayList<String>(Arrays.asList("widget.name.randomtip","widget.name.topsubnetusage","widget.name.topswitchusage","widget.name.auditfail"));//widget.name.randomtip is skipped
		DataObject dashPropsDO = getDashPropertiesDO(toRet.dashboardName);
		toRet.isDashPropsAvailable = false;
		// NO_OF_COLUMNS comes from the first DashboardProperties row and overrides the count
		// already used by populateColWidths, so columnWidths can disagree with noOfColumns
		// afterwards.
		if(dashPropsDO != null && dashPropsDO.size("DashboardProperties")>0){
			toRet.isDashPropsAvailable = true;
			toRet.noOfColumns= (Integer)dashPropsDO.getRow("DashboardProperties").get("NO_OF_COLUMNS");
		}
		// On a non-enterprise installation with server role 1, a longer list replaces the base
		// list entirely rather than extending it.
		if(!NCMEEUtil.getInstance().isEnterpriseEdition() && NmsUtil.getServerRole()==1){
			skipWidgets = new ArrayList<String>(Arrays.asList("widget.name.randomtip","widget.name.auditfail","widget.name.layer2map","widget.name.lastpolledcpu","widget.name.lastpolleddisk", "widget.name.lastpolledmem" , "widget.name.lastpolledperf","widget.name.lastpolledbw" , "widget.name.lastpolledbw","widget.name.lastpolledtraf" , "NFADEVWidget.TopApp", "widget.name.backupcountstatus","widget.name.current.compliancestatus", "widget.name.ncmconfigchangesummary","widget.name.ipamsummary","NFAAttack.Attacks","widget.name.rtcpu","widget.name.rtmem","NFADEVWidget.TopIntfByUtil","widget.name.ipamTopTenSubnetsOccupied","widget.name.topsubnetusage","widget.name.topswitchusage","widget.name.actualPolls","widget.name.nfaFlowRate","widget.name.ncmBackUpRate","widget.name.fwaLogsRate","widget.name.meraki.downDevices","widget.name.meraki.downAPs"));
			// The compliance and backup summary widgets stay visible on the nwconfigee dashboard
			// of a valid installation, and on every non-default dashboard.
			if((NCMEEUtil.getInstance().isValidInstallation() && toRet.dashboardName != null && toRet.dashboardName.equalsIgnoreCase("dashboard.name.nwconfigee") ) || toRet.isDefault == false){
				skipWidgets.remove("widget.name.current.compliancestatus");
				skipWidgets.remove("widget.name.backupcountstatus");
			}
		}
		// Rack and floor widgets are hidden only when the setting exists and is not "true"; a
		// missing setting leaves them visible.
		String isRackFloorEnabled = (String)OpManagerServerUtil.systemSettingsProps.get("rackFloorEnabled");
		if(isRackFloorEnabled!=null && !isRackFloorEnabled.equalsIgnoreCase("true"))
		{
			skipWidgets.addAll(new ArrayList(Arrays.asList("widget.name.rackdetails","widget.name.floordetails","widget.name.rackcapacity","widget.name.rackassetdetails","widget.name.viewRack","widget.name.viewFloor")));
		}
		if(NmsUtil.isOPMStandardEdition){
			skipWidgets.addAll(new ArrayList(Arrays.asList("widget.name.layer2map","widget.name.googlemaps","widget.name.vmOverAllocatedCPU","widget.name.vmUnderAllocatedCPU","widget.name.vmOverAllocatedMemory","widget.name.vmUnderAllocatedMemory","widget.name.virtualTopN","widget.name.mssqlserviceavailability","widget.name.mssqlserviceavail","widget.name.exchangeserviceavail","widget.name.exchangeserviceavailability","widget.name.adserviceavail","widget.name.adserviceavailability","widget.name.customhtml","widget.name.rtbw","widget.name.rtcpu","widget.name.rtmem","widget.name.rttraf","widget.name.rtmon")));
		}
		if(NmsUtil.isFWAStdEdition){
			skipWidgets.addAll(Arrays.asList("widget.name.firewallpolicycorrelation","widget.name.firewallpolicygeneralization","widget.name.firewallpolicygrouping","widget.name.firewallpolicyredundancy","widget.name.firewallpolicyshadow","widget.name.firewallstandardsans","widget.name.firewallstandardnist","widget.name.firewallstandardpcidss","widget.name.firewallstandardiso","widget.name.firewallstandardnerccip","widget.name.firewallstandardsox","widget.name.firewallstandardhipaa","widget.name.firewallstandardgdpr","widget.name.firewallstandardglba","widget.name.firewallstandardbaselii"));
		}
		// Logical group widgets are hidden outside an API request, or for users who are neither
		// admin nor operator.
		if(APIThreadLocal.get() == null || (!(UserUtil.getInstance().isAdminUser()) && !(UserUtil.getInstance().isOPMOperatorUser()))){
			 skipWidgets.addAll(new ArrayList(Arrays.asList("widget.name.alllogicalgroup","widget.name.logicalGroupDevices","widget.name.logicalGroupInterfaces")));
		}
		// Without mapsRead, map, rack, floor and business view widgets are hidden; the logical
		// group and interface widgets are also hidden unless an interface group login id exists.
		if(!(ITOMAAAUtil.checkUserPermission("mapsRead"))) {
			skipWidgets.addAll(new ArrayList(Arrays.asList("widget.name.rackdetails","widget.name.floordetails","widget.name.rackcapacity","widget.name.rackassetdetails","widget.name.viewRack","widget.name.viewFloor","widget.name.layer2map","widget.name.bvsummary","widget.name.bv","widget.name.bvdevices","widget.name.googlemaps","widget.name.logicalGroupDevices")));
			if(GroupUserUtil.getInstance().getIntfGroupUserLoginID() == null) {
				skipWidgets.addAll(new ArrayList(Arrays.asList("widget.name.alllogicalgroup","widget.name.logicalGroupInterfaces")));
			}
		}
		if(!(ITOMAAAUtil.checkUserPermission("reportsRead"))) {
			skipWidgets.addAll(new ArrayList(Arrays.asList("widget.name.favreports")));
		}
		if(!NFAEEUtil.getInstance().isReportingServer()){
			skipWidgets.add("nfadb.collDetails");
		}
		// Traffic widget is hidden when NmsUtil.isOPM is set and getAllowedModuleCount(10) returns
		// 0.
		if(LicenseFrameWorkAPI.getInstance().getAllowedModuleCount(10) == 0 && NmsUtil.isOPM){
			skipWidgets.add("NFAWidget.trfc");
		}
		if((!NFAScopeHandlerUtil.getInstance().isReqFromAdminUser() || LicenseFrameWorkAPI.getInstance().getAllowedModuleCount(10) == 0) && NmsUtil.isOPM) {
			skipWidgets.add("nfa.widget.security.title");
		}
		// With NmsUtil.isNetFlow set, whole widget groups are hidden per module visibility flag of
		// the current user, and controller and security widgets for non-admin requests.
		if(NmsUtil.isNetFlow) {
			if(!UserUtil.getInstance().isModuleVisible("isNCMVisible")) {
				skipWidgets.addAll(new ArrayList(Arrays.asList("widget.name.ncmcompliance", "widget.name.mainNCMDashboards", 
						"widget.name.ncmconfigchanges", "widget.name.ncmrecentbackup", 
						"widget.name.ncmdeviceslist","widget.name.ncm.eolsummary",
						"widget.name.current.compliancestatus", "widget.name.current.confifConflictstatus",
						"widget.name.current.pcistatus", "widget.name.ncmtrapalarms",
						"widget.name.pending.configuploadreq","widget.name.ncmconfigchangesummary",
						"widget.name.ncmeolandannounced","widget.name.backupcountstatus","widget.name.ncmconfigchangeTrendsummary","widget.name.firmVulHighRiskVulnerabilities","widget.name.firmVulHighRiskFirmwares","widget.name.firmVulHighVulDevices","widget.name.firmVulSeveritySummary","widget.name.firmVulnAgeMatrix","widget.name.firmVulOverTime","widget.name.ncmSysLogPeriodicCount")));
			}
			if(!UserUtil.getInstance().isModuleVisible("isIPAMVisible")) {
				skipWidgets.addAll(new ArrayList(Arrays.asList("widget.name.spmsummaryheatmap", 
						"widget.name.pingmonitorcritical", "widget.name.pingmonitorslowresponsedevices", 
						"widget.name.roguetrusted","widget.name.rogueguest",
						"widget.name.roguedevices", "widget.name.roguediscovered",
						"widget.name.spmsummary","widget.name.spmTopTenGroupsWithFree",
						"widget.name.spmTopTenSwitchesWithFree","widget.name.spmTopTenGroupsOccupied",
						"widget.name.spmTopTenSwitchesOccupied", "widget.name.devicetypewidget",
						"widget.name.adstatuswidget","widget.name.nictypewidget", 
						"widget.name.dnsstatuswidget", "widget.name.ipavailabilityheatmap",
						"widget.name.ipamsummary","widget.name.ipamTopTenGroupsOccupied",
						"widget.name.ipamTopTenSubnetsOccupied")));
			}
			if(!UserUtil.getInstance().isModuleVisible("isDPIVisible")) {
				skipWidgets.addAll(new ArrayList(Arrays.asList("NFADB.DPI.appNrt", "NFADB.DPI.appArt",
						"NFADB.DPI.appVol", "NFADB.DPI.urlNrt","NFADB.DPI.urlArt","NFADB.DPI.urlVol","NFADB.DPI.traffic")));
			}
			if(!NFAScopeHandlerUtil.getInstance().isReqFromAdminUser()) {
				skipWidgets.add("webclient.snapshot.desc.controller");
				skipWidgets.add("nfa.widget.security.title");
			}
		}
		// Both lists are computed per call; the type list comes from a static cache after the
		// first query.
		List<String> skipSysPerfWidgets = DashboardDetails.getSysPerfSkipWidgets();
	 	List<Long> skipWidgetType = DashboardDetails.getSkipWidgetTypeDetails();
	 	// Outside the isNetFlow branch, firmVulOverTime is hidden for API users not in the
	 	// Administrator role.
	 	if(APIThreadLocal.get() != null && !UserUtil.getInstance().isCurrentUserInRole("Administrator")) {
	 		skipWidgets.add("widget.name.firmVulOverTime");
	 	}
	 	// Customer users on MSP central lose logical group, rack, floor, business view, map and
	 	// down-device widgets on every dashboard.
	 	if(NmsUtil.isMSPCentral && 
				"Customer".equals(UserUtil.getInstance().getMSPUserType(APIUtil.getInstance().getUserId()))){
	 		skipWidgets.addAll(new ArrayList(Arrays.asList("widget.name.alllogicalgroup","widget.name.logicalGroupDevices",
	 				"widget.name.logicalGroupInterfaces","widget.name.rackdetails",
	 				"widget.name.floordetails", "widget.name.rackcapacity",
	 				"widget.name.rackassetdetails", "widget.name.viewRack", "widget.name.viewFloor","widget.name.bvsummary",
	 				"widget.name.bv", "widget.name.bvdevices", "widget.name.googlemaps", "widget.name.meraki.downDevices",
	 				"widget.name.meraki.downAPs")));
		}
	 	if(NmsUtil.isMSPCentral || NmsUtil.getServerRole() == 1){
	 		skipWidgets.add("widget.name.spineLeafConn");
	 	}
	 	if(NmsUtil.getServerRole() == 2 && !NFAScopeHandlerUtil.getInstance().isReqFromAdminUser()){
	 		skipWidgets.add("webclient.snapshot.desc.controller");
	 	}
	 	if(!UserUtil.getInstance().isModuleVisible("isIPAMVisible")) {
	 		skipWidgets.addAll(new ArrayList(Arrays.asList("widget.name.ipamTopTenSubnetsOccupied",
					"widget.name.ipamsummary")));
		}
		// skipWidgets is shared across iterations, so a name added inside the loop also hides
		// later widgets of that name on this dashboard.
		for(Iterator it = dashboardDetailsDO.getRows("WidgetAssociation");it.hasNext();) {
			tempLevelRow = (Row)it.next();
			Properties widgetProp = new Properties();
			// Looks the association up again by its own id, so tempAssociaRow is the first
			// WidgetAssociation row with that id.
			tempAssociaRow = getAssociationRow(dashboardDetailsDO, tempLevelRow.get("ASSOCIATIONID"));
			widgetRow = getWidgetFromAssociationRow(dashboardDetailsDO,tempAssociaRow);
			// For API users holding BVAdmin or BVOperator whose tree view on this association is
			// "group", the tree view widget name is added to the skip list; because the check
			// below uses that list, this widget is dropped, and so are later tree view widgets.
			if(widgetRow.get("WIDGETNAME").toString().equals("widget.name.treeView") || widgetRow.get("WIDGETNAME").toString().equalsIgnoreCase("Tree View")) {
				if(APIThreadLocal.get() != null){
					 if(UserUtil.getInstance().getRoleListForUser(APIUtil.getInstance().getUserId()).contains("BVAdmin") || UserUtil.getInstance().getRoleListForUser(APIUtil.getInstance().getUserId()).contains("BVOperator")){
						 String treeview =	WidgetUtil.getCurrentTreeview(Long.valueOf((tempLevelRow.get("ASSOCIATIONID")).toString()));
							if(treeview.equalsIgnoreCase("group")){
								skipWidgets.add("widget.name.treeView");
							}
					 }
				 }	
			}
			// TYPEID is cast to long through Long unboxing before the lookup in the excluded type
			// ids.
			if(skipWidgetType.contains((long)widgetRow.get("TYPEID")) || skipWidgets.contains(widgetRow.get("WIDGETNAME").toString()) || skipSysPerfWidgets.contains(widgetRow.get("WIDGETNAME").toString())){
				continue;
			}
			// Stored keys: id is the association id, name the localized association name, type the
			// widget LOADTYPE, plus the unique widget name, the association description and the
			// widget id.
			widgetProp.setProperty("id", tempLevelRow.get("ASSOCIATIONID").toString());
			long typeid = (long)widgetRow.get("TYPEID");	
			widgetProp.setProperty("name",NmsUtil.GetString(tempAssociaRow.get("NAME").toString()));
			widgetProp.setProperty("type",widgetRow.get("LOADTYPE").toString());
			widgetProp.setProperty("widgetUniqueName",widgetRow.get("WIDGETNAME").toString());
			widgetProp.setProperty("desc",tempAssociaRow.get("DESCRIPTION").toString());
			widgetProp.setProperty("widgetID",tempAssociaRow.get("WIDGETID").toString());
			// The forecast trend widget is dropped in standard and lite editions; the check runs
			// after its properties were built.
			if( (NmsUtil.isOPMStandardEdition || NmsUtil.isOPMLiteEdition)  &&  ("webclient.opm.reports.forecasttrend.name").equals(widgetProp.getProperty("widgetUniqueName",""))){
				  continue;
			}else{
					if(toRet.isDashPropsAvailable) {
						// Position is matched by association id in the properties result; when no
						// row matches, the widget gets no x, y, width or height keys.
						dashPropsRow = dashPropsDO.getRow("DashboardPosition",new Criteria(new Column("DashboardPosition", "ASSOCIATIONID"),tempLevelRow.get("ASSOCIATIONID"),QueryConstants.EQUAL));
						boolean isCustomerUsers = false;
						// For customer users on the MSP dashboard stored positions are never
						// applied, so those widgets carry no position keys.
						if(NmsUtil.isMSPCentral && "dashboard.name.mspdashboard".equals(toRet.dashboardName)){
							isCustomerUsers = UserUtil.getInstance().getMSPUserType(APIUtil.getInstance().getUserId()).equals("Customer");//NO I18N
						}
						if(!isCustomerUsers){
							if(dashPropsRow!=null){
								widgetProp.setProperty("x",dashPropsRow.get("ROW_POSITION").toString());
								widgetProp.setProperty("y",dashPropsRow.get("COLUMN_POSITION").toString());
								widgetProp.setProperty("width",dashPropsRow.get("WIDTH").toString());
								widgetProp.setProperty("height",dashPropsRow.get("HEIGHT").toString());
							}
						} else {
							toRet.isDashPropsAvailable = true;
						}
					}
					//Storage tree view widget is not editable
					if(tempAssociaRow.get("NAME").toString().equals("widget.storage.treeview")){
						widgetProp.setProperty("isEditable","false");
					}
					// The same Properties object goes into both lists, so a change made through
					// one list is seen in the other.
					toRet.widgetList.add(widgetProp);
					// trunWidgetList holds every kept widget except the layer2 map and the heat
					// map.
					if(!widgetRow.get("WIDGETNAME").toString().equals("widget.name.layer2map") && !widgetRow.get("WIDGETNAME").toString().equals("widget.name.heatmap")){
						toRet.trunWidgetList.add(widgetProp);
					}
			}
		}
		
	}

	private static Row getAssociationRow(DataObject assocDO,Object associationID) throws Exception {
		Row toRet = null;
		toRet = (Row)assocDO.getRows("WidgetAssociation",new Criteria(new Column("WidgetAssociation","ASSOCIATIONID"),associationID,QueryConstants.EQUAL)).next();
		return toRet;
	}
	
	/**
	 * Asks the DataObject for the Widget row related to the given association row through the
	 * query's joins.
	 */
	private static Row getWidgetFromAssociationRow(DataObject dashboardDO, Row associationRow) throws Exception{
		Row toRet = null;
		toRet = (Row)dashboardDO.getRow("Widget",associationRow);
		return toRet;
	}
	/**
	 * Builds the list of system performance widget names to hide, from product flags, server role
	 * and, in API requests, the user's enabled modules. Example: an NmsUtil.isFWA product that is
	 * not OPM, OPM plus or server role 1 gets the three log and poll names plus the flow rate and
	 * backup rate names, five in all, and six with the DB connection count on a non-PostgreSQL
	 * database.
	 */
	private static List<String> getSysPerfSkipWidgets() {
		List<String> skipWidgets = new ArrayList<String>();
		if(NmsUtil.getServerRole() == 1 || NmsUtil.isOpUtils || (NmsUtil.isNetFlowDE && !NFAEEUtil.getInstance().isReportingServer() )){
		  skipWidgets = new ArrayList<String>(Arrays.asList("widget.name.actualPolls","widget.name.nfaFlowRate","widget.name.ncmBackUpRate","widget.name.fwaLogsRate","widget.name.monitorDataCollectionLog","widget.name.deviceDataCollectionLog"));
		} else if(NmsUtil.isOPM || NmsUtil.isOPMPLUS){
		  // Outside an API request no module-based names are added in this branch.
		  if(APIThreadLocal.get() != null){
              Long userId = APIUtil.getInstance().getUserId();
              Map enabledModules  =  UserUtil.getInstance().getEnabledModules(userId);
              // monitor collection , device collection log
              if(NmsUtil.isOPMPLUS && !Boolean.valueOf(enabledModules.get("enableOPMModule").toString())){
			   skipWidgets.add("widget.name.deviceDataCollectionLog");
               skipWidgets.add("widget.name.monitorDataCollectionLog");
              }
              if(!Boolean.valueOf(enabledModules.get("enableNCMModule").toString())){
               skipWidgets.add("widget.name.ncmBackUpRate");
              }
              if(!Boolean.valueOf(enabledModules.get("enableNFAModule").toString())){
               skipWidgets.add("widget.name.nfaFlowRate");
              }
              if(!Boolean.valueOf(enabledModules.get("enableFWAModule").toString())){
                skipWidgets.add("widget.name.fwaLogsRate");
              }
          }
		}else{
           skipWidgets = new ArrayList<String>(Arrays.asList("widget.name.monitorDataCollectionLog","widget.name.deviceDataCollectionLog","widget.name.actualPolls"));
		   if(NmsUtil.isFWA){
		    skipWidgets.add("widget.name.nfaFlowRate");
		    skipWidgets.add("widget.name.ncmBackUpRate");
		  }else if(NmsUtil.isNCM){
		    skipWidgets.add("widget.name.nfaFlowRate");
		    skipWidgets.add("widget.name.fwaLogsRate");
		  }else if(NmsUtil.isNetFlow){
		   if(APIThreadLocal.get() != null){
                Long userId = APIUtil.getInstance().getUserId();
                Map enabledModules  =  UserUtil.getInstance().getEnabledModules(userId);
                if(!Boolean.valueOf(enabledModules.get("enableNCMModule").toString())){
                 skipWidgets.add("widget.name.ncmBackUpRate");
                }
            }
            skipWidgets.add("widget.name.fwaLogsRate");
          }
	  }
	  // isPGSQLDB is the static flag set by the most recent constructor call.
	  if(!isPGSQLDB){
		skipWidgets.add("widget.name.dbConnectionCount");
	  }
		return skipWidgets;
	}
	
	/**
	 * Meant for populated instances; on a bare new instance columnWidths is null and this throws
	 * NullPointerException.
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("\n***** Dashboard Details *****");
		sb.append("\nDashboard ID: ").append(dashboardID);
		sb.append("\nDashboard Name: ").append(dashboardName);
		sb.append("\nDescription: ").append(dashboardDescription);
		sb.append("\nisDefault: ").append(isDefault);
		sb.append("\nNo of Columns: ").append(noOfColumns);
		sb.append("\nColumn Widths: ").append(columnWidths.toString());
		sb.append("\nWidgets list with properties: ").append(widgetList.toString());
		return sb.toString();
	}
	
	public String getDashboardIDStr(){
		return new Long(dashboardID).toString();
	}
	
	public String getNoOfColumnsStr(){
		return new Integer(noOfColumns).toString();
	}
	/**
	 * For each of six tables, reads every row and rewrites one or two text columns: the first two
	 * characters and the last character are removed, and the rest passes through
	 * NmsUtil.GetString. Example: a 10-character value keeps indexes 2 to 8, seven characters.
	 * Each table is written with its own DataAccess.update, so a failure in a later table leaves
	 * earlier tables rewritten.
	 */
	private static void selfCureDashboardChaos() {
		try {
			// A not-equal-null criteria on the key column selects every row of the table.
			DataObject  widgetTypeDO = DataAccess.get("WidgetType", new Criteria(new Column("WidgetType", "TYPEID"), null, QueryConstants.NOT_EQUAL));
			Iterator itr = widgetTypeDO.getRows("WidgetType");
			
			while(itr.hasNext()) {
				Row widgetTypeRow = (Row) itr.next();
				String typeName = widgetTypeRow.get("TYPENAME").toString();
				// A value shorter than three characters makes substring throw, which jumps to the
				// outer catch and ends the cure for this and all later tables.
				widgetTypeRow.set("TYPENAME", NmsUtil.GetString(typeName.substring(2, typeName.length()-1)));
				widgetTypeDO.updateRow(widgetTypeRow);
			}
			DataAccess.update(widgetTypeDO);
			
			DataObject widgetDO = DataAccess.get("Widget", new Criteria(new Column("Widget", "WIDGETID"), null, QueryConstants.NOT_EQUAL));
			Iterator itr1 = widgetDO.getRows("Widget");
			
			while(itr1.hasNext()) {
				Row widgetRow = (Row) itr1.next();
				String widgetName = widgetRow.get("WIDGETNAME").toString();
				widgetRow.set("WIDGETNAME", NmsUtil.GetString(widgetName.substring(2, widgetName.length()-1)));
				widgetDO.updateRow(widgetRow);
			}
			DataAccess.update(widgetDO);
			
			DataObject dashboardDO = DataAccess.get("Dashboard", new Criteria(new Column("Dashboard", "DASHBOARDID"), null, QueryConstants.NOT_EQUAL));
			Iterator itr2 = dashboardDO.getRows("Dashboard");
			
			while(itr2.hasNext()) {
				Row dashboardRow = (Row) itr2.next();
				String dashboardName = dashboardRow.get("DASHBOARDNAME").toString();
				dashboardRow.set("DASHBOARDNAME", NmsUtil.GetString(dashboardName.substring(2, dashboardName.length()-1)));
				String dashboardDesc = dashboardRow.get("DESCRIPTION").toString();
				dashboardRow.set("DESCRIPTION", NmsUtil.GetString(dashboardDesc.substring(2, dashboardDesc.length()-1)));
				dashboardDO.updateRow(dashboardRow);
			}
			DataAccess.update(dashboardDO);
			
			DataObject widgetAssocDO = DataAccess.get("WidgetAssociation", new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), null, QueryConstants.NOT_EQUAL));
			Iterator itr3 = widgetAssocDO.getRows("WidgetAssociation");
			
			while(itr3.hasNext()) {
				Row widgetAssocRow = (Row) itr3.next();
				String widgetName = widgetAssocRow.get("NAME").toString();
				widgetAssocRow.set("NAME", NmsUtil.GetString(widgetName.substring(2, widgetName.length()-1)));
				widgetAssocDO.updateRow(widgetAssocRow);
			}
			DataAccess.update(widgetAssocDO);
			
			DataObject customHtmlTextDO = DataAccess.get("CustomHtmlText", new Criteria(new Column("CustomHtmlText", "ID"), null, QueryConstants.NOT_EQUAL));
			Iterator itr4 = customHtmlTextDO.getRows("CustomHtmlText");
			
			while(itr4.hasNext()) {
				Row customHtmlTextRow = (Row) itr4.next();
				String htmlText = customHtmlTextRow.get("HTMLTEXT").toString();
				// HTML text also passes through parseBackToXMLChar after localization.
				customHtmlTextRow.set("HTMLTEXT", OpManagerUtil.getInstance().parseBackToXMLChar(NmsUtil.GetString(htmlText.substring(2, htmlText.length()-1))));
				customHtmlTextDO.updateRow(customHtmlTextRow);
			}
			DataAccess.update(customHtmlTextDO);
			
			DataObject cctvDO = DataAccess.get("Cctv", new Criteria(new Column("Cctv", "ID"), null, QueryConstants.NOT_EQUAL));
			Iterator itr5 = cctvDO.getRows("Cctv");
			
			while(itr5.hasNext()) {
				Row cctvRow = (Row) itr5.next();
				String cctvName = cctvRow.get("NAME").toString();
				cctvRow.set("NAME", NmsUtil.GetString(cctvName.substring(2, cctvName.length()-1)));
				String cctvDesc = cctvRow.get("DESCRIPTION").toString();
				cctvRow.set("DESCRIPTION", NmsUtil.GetString(cctvDesc.substring(2, cctvDesc.length()-1)));
				cctvDO.updateRow(cctvRow);
			}
			DataAccess.update(cctvDO);
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "Exception occureed in dashboard self cure", e);
		}
	}
	
	/**
	 * Returns the WIDGETID of each Widget whose name is in the array; names with no match add
	 * nothing, and an empty result gives an empty list.
	 */
	public static List<Long> getWidgetsID(String[] widgetNameArr) throws Exception{
		List<Long> widgetIds = new ArrayList<Long>();
		SelectQuery sq = new SelectQueryImpl(new Table("Widget"));
	 	sq.addSelectColumn(new Column("Widget","*"));
	 	Criteria widgetCriteria = new Criteria(new Column("Widget", "WIDGETNAME"),widgetNameArr, QueryConstants.IN);
	 	sq.setCriteria(widgetCriteria);
	 	DataObject widgetDetailsDO = DataAccess.get(sq);
	 	if(!widgetDetailsDO.isEmpty()){
	 		Iterator iter = widgetDetailsDO.getRows("Widget");
			while(iter.hasNext()){
				Row widRow = (Row)iter.next();
				widgetIds.add((Long)widRow.get("WIDGETID"));
			}
	 	}
		return widgetIds;
	}
	/**
	 * First call queries WidgetType for the deviceexpert type name, caches the type ids in
	 * widgetTypeIds and sets execSkipWidgetTypeQuery, so later calls skip the query; each call
	 * returns a fresh copy.
	 */
	private static List<Long> getSkipWidgetTypeDetails() throws Exception{
		if(!DashboardDetails.execSkipWidgetTypeQuery)
		{
			String[] typeNameArr = {"widget.typename.deviceexpert"};
		 	SelectQuery sq = new SelectQueryImpl(new Table("WidgetType"));
		 	sq.addSelectColumn(new Column("WidgetType","*"));
		 	Criteria widgetCriteria = new Criteria(new Column("WidgetType", "TYPENAME"),typeNameArr, QueryConstants.IN);
		 	sq.setCriteria(widgetCriteria);
		 	DataObject widgetDetailsDO = DataAccess.get(sq);
		 	if(!widgetDetailsDO.isEmpty()){
		 		Iterator iter = widgetDetailsDO.getRows("WidgetType");
				while(iter.hasNext()){
					Row widRow = (Row)iter.next();
					DashboardDetails.widgetTypeIds.add((Long)widRow.get("TYPEID"));
				}
		 	}
		 	DashboardDetails.execSkipWidgetTypeQuery = true;
		}
		List<Long> excludedWidgetTypes = new ArrayList<Long>();
		excludedWidgetTypes.addAll(DashboardDetails.widgetTypeIds);
		// Lite mode central exclusions are added to the copy only, so the cached list never holds
		// them.
		if(EEFrameworkUtil.isLiteModeCentral()){
			excludedWidgetTypes.addAll(OpmeeDistributionHandler.getCentralScalabilityExcludeWidgets());
		}
		return excludedWidgetTypes;
	}
}
