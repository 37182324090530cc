package com.adventnet.me.opmanager.server.api;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.netflow.api.ApiDBUtil;
import com.adventnet.netflow.dashboard.DashboardOperations;
import com.adventnet.netflow.utils.DBQueryUtil;
import com.adventnet.netutils.api.ipam.IPAMAPIUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class APIDBUtil{
    
    /**
     * Stores or replaces the technician key for the login tied to productName, so each login keeps
     * one key. If no FEED_LOGIN_PARAMS row exists for the product, nothing is written. Errors are
     * only printed.
     */
    public void insertAddOnAPIKey(String techKey, String productName) {
	try {
		DataObject dObj = getFeedLoginParamsDO(productName);
		if (!dObj.isEmpty()) {
		Row row = dObj.getRow("FEED_LOGIN_PARAMS");
		long loginID = (Long) row.get("LOGIN_ID");
		
		DataObject techAPIKeyDO = getAddOnAPIKeyDO(loginID);
		if (techAPIKeyDO.isEmpty()) {
		    DataObject techDO = DataAccess.constructDataObject();
		    Row techRow = new Row("AddOnAPIKeyDetails");	
		    techRow.set("LOGIN_ID", loginID);
		    techRow.set("TECHNICIAN_KEY", techKey);
		    techDO.addRow(techRow);
		    DataAccess.add(techDO);
		    } else {
			Row techRow = techAPIKeyDO.getRow("AddOnAPIKeyDetails");
			techRow.set("TECHNICIAN_KEY", techKey);
			techAPIKeyDO.updateRow(techRow);
			DataAccess.update(techAPIKeyDO);
		    }
		}
	    }
    	catch(Exception e) {
		e.printStackTrace();
    	}
    }
	
    /**
     * Returns "" when the login has no stored key or the lookup throws. It reads the original
     * value, which is the value as loaded, not a pending change.
     */
    public String getAddOnAPIKey(Long loginID) {
		String techKey = "";
		try {
		    DataObject techAPIKeyDO = getAddOnAPIKeyDO(loginID);
		    if(!techAPIKeyDO.isEmpty()) {
			Row techKeyRow = techAPIKeyDO.getFirstRow("AddOnAPIKeyDetails");
			techKey = (String) techKeyRow.getOriginalValue("TECHNICIAN_KEY");
		    }
		} catch(Exception e) {
			e.printStackTrace();
		}
		return techKey;
	}
    	
	public void addMapToTable(long opmAssoID, long nfaAssoID) 
	{
		try {
			
			DataObject data = DataAccess.constructDataObject();
			Row row = new Row("OPM_NFA_WidgetMap");
			row.set("OPM_ASSOCIATIONID", opmAssoID);
			row.set("NFA_ASSOCIATIONID", nfaAssoID);
			data.addRow(row);
			DataAccess.add(data);
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true when the query finds at least one row for the comma-separated widget IDs in
	 * wList. A query failure also returns true, the same as a match.
	 */
	public boolean getWidgetCategory(String wList) throws QueryConstructionException
	{
		SelectQuery sq = new SelectQueryImpl(new Table("Widget"));
		sq.addSelectColumn(new Column("Widget", "*"));
		String[] wArr = wList.split(",");
		Criteria cri1 = new Criteria(new Column("Widget", "WIDGETID")
		,wArr, 8);
		Criteria cri2 = new Criteria(new Column("Widget","TYPEID"),
		Integer.valueOf(11),5);
		sq.setCriteria(cri1.and(cri2));
		
		try{
		    	DataObject dObj = DataAccess.get(sq);
			if(!dObj.isEmpty()) {
				return true;
			}
			return false;
		}
		catch(Exception e){
			e.printStackTrace();
			return true;
		}
	}
	
	/**
	 * Returns 0 if any step throws. That includes a wID that does not parse as one integer.
	 */
	public long addNFAWidgetToNFA(String wName) {
		long assoID = 0;
		
		String wID = "0";
		String dbID = ApiDBUtil.getInstance().getDBaordID("opm_nfaz_dashboard");
		ArrayList<String> wList = new ArrayList<String>();
		
		try {

			wID = getNFAWidgetID(wName);

			
			// The shared "opm_nfaz_dashboard" is reused when present. Otherwise it is created with
			// two 50% columns holding the widgets.
			if(dbID != null) {
				assoWidgetToNFA(dbID, wID, wName);
			}
			else {

				HashMap<String, ArrayList<String>> list = 
					ApiDBUtil.getInstance().getWidgetInfo(wID);
				wList = new ArrayList<String>();
				String[] str = wID.split(",");
				for(int i=0; i<str.length; i++) {
					// Each entry has the form "<info[1]>,<id>,<info[0]>" and follows the order of
					// the IDs in wID.
					wList.add(list.get(str[i]).get(1) + "," + str[i] + "," + list.get(str[i]).get(0));
				}
				
				
				int[] cWidth = new int[] { 50, 50 };
				dbID = String.valueOf(DashboardOperations.getInstance().getDashBoardId("opm_nfaz_dashboard", 
										"Hidden Dashboard", 2l, cWidth, wList));
				assoWidgetToNFA(dbID, wID, wName);
			}

			// The association row was just inserted, so it is found again by name, dashboard and
			// widget.
			LinkedList whereCri = new LinkedList();
			whereCri.add(NmsUtil.GetString(NmsUtil.GetString(wName)));
			whereCri.add(Integer.parseInt(dbID));
			whereCri.add(Integer.parseInt(wID));

			String getAssoID = "select ASSOCIATION_ID from NFAWidgetAssociation where NAME= ? and DASHBOARD_ID= ? and WIDGET_ID= ? ";
			assoID = Long.parseLong(DBQueryUtil.getInstance().executeQueryForSingleValue(getAssoID, whereCri)); 
		}
		catch (Exception e){
			e.printStackTrace();
		}
		return assoID;
	
	}

	
	
	private void assoWidgetToNFA(String dbID, String wID, String wName)
	{
		try {
			
			DataObject data = DataAccess.constructDataObject();
			Row WidgetAssoRow = new Row("NFAWidgetAssociation");
			WidgetAssoRow.set("DASHBOARD_ID", Long.valueOf(dbID));
			WidgetAssoRow.set("WIDGET_ID", Long.valueOf(wID));
			WidgetAssoRow.set("NAME", wName);
			WidgetAssoRow.set("DESCRIPTION", "Sample Desc");
			data.addRow(WidgetAssoRow);
			DataAccess.add(data);
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The first matching rule wins. A name containing both "NBA." and "NFAIntfWidget" gets type 1.
	 * Returns whatever the lookup yields for the type and name pair.
	 */
	public String getNFAWidgetID(String name) {
		long typeID;
		
		// widget type is derived from the widget name
		if(name.indexOf("NFADEVWidget") != -1 || name.indexOf("NBA.") != -1) {
			typeID = 1;
		}
		else if(name.indexOf("NFAIntfWidget") != -1) {
			typeID = 2;
		} 
		else if(name.indexOf("NFAIntfGrpWidget") != -1) {
				typeID = 3;
		}
		else typeID = 4;
		
		String qry = "select WIDGET_ID from NFAWidget where TYPEID= ? and WIDGET_NAME= ? ";
		LinkedList whereCri = new LinkedList();
		whereCri.add(typeID);
		whereCri.add(NmsUtil.GetString(name));
		return DBQueryUtil.getInstance().executeQueryForSingleValue(qry, whereCri);

	}
	
	
        /**
         * Authorized users count every unread approval request. Other users count only the ones
         * they requested. If the login name is null, the parameter is left unset. Returns 0 if the
         * first count fails.
         */
        public Integer getNotificationCount(long userId) {
        int count = 0;
        try{
		int UserNotifCount = 0;
		int approvalRequest = 0;
		String query = null;
		PreparedStatement stmt = null;
        
		
		if(UserUtil.getInstance().isUserAuthorized(userId)){  
			query = "SELECT COUNT(*) FROM NCMAPPROVALREQUEST WHERE READ_STATUS='false' "; 
			stmt =  ConnectionPool.getInstance().getPreparedStatement(query);
    		}else{
    			String userName = NCMUserMgmtUtil.getInstance().getLoginNameForUserId(userId);
    			OpManagerLogger.printLog(1, "############# getNotificationCount  username :::::::::::::::::::"+userName);	 
			query = "SELECT COUNT(*) FROM NCMAPPROVALREQUESTAUDIT WHERE REQUESTED_USER = ? AND READ_STATUS='false'"; 
    			stmt =  ConnectionPool.getInstance().getPreparedStatement(query);
			if(userName!=null){
				stmt.setString(1, userName);
			}
		}
		approvalRequest = execAndReturnCount(stmt);
                
		// UserNotifCount is never changed from 0 here, so count equals approvalRequest.
		count = UserNotifCount + approvalRequest;
		// If the IP request count throws, count keeps the approval total already added.
		if(ITOMAAAUtil.checkUserPermission("adminAccess")) {
			IPAMAPIUtil  ipamapi = new IPAMAPIUtil();
			count = count + ipamapi.getPendingIPrequestCount();
		}
                
            }catch(Exception ex){
                ex.printStackTrace();    
            }
            return count;
    }

    public static List<String> getNCMDefaultReportList(){
        String[] monitorTypes={"NCM Inventory Report","NCM Compliance Report","NCM Backup Report","NCM Audit Report","NCM PCI Review Report","NCM EOL / EOS Report"};
        // Arrays.asList gives a fixed-size list, so add or remove on the result throws
        // UnsupportedOperationException.
        List<String> toRet = Arrays.asList(monitorTypes);
        return toRet;
    }
    
    /**
     * Any matching row means a mapping exists. Errors report false. The finally block closes the
     * result set and statement even on the early returns.
     */
    private boolean checkOpmToNCMMapping(Long moID){
		String query = "Select * from OPMToNCMMapping WHERE MOID =?";
		ResultSet rs = null;
		PreparedStatement ps = null;
		try{
			ps = NmsUtil.relapi.getPreparedStatement(query);
			ps.setLong(1,moID);
			rs = getResultSet(ps);
			if(rs.next()){
				return true;
			}
			return false;
		}catch(Exception ex){
    			ex.printStackTrace();
    			return false;
		}finally{
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
	}
    
    /**
     * Keeps the order and duplicates of allMonitorsList. A non-String element stops the loop, and
     * the entries matched so far are returned.
     */
    public static List getSelectedNCMReportsList(List allMonitorsList,List ncmReportTypes){
        List selectedNCMReportList=new ArrayList();
        try{
        Iterator iterator=allMonitorsList.iterator();
        while(iterator.hasNext()){
            String ncmReport=(String) iterator.next();
            if(ncmReportTypes.contains(ncmReport)){
                selectedNCMReportList.add(ncmReport);
            }
        }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return selectedNCMReportList;
    }

    public Map getDefaultDashboardDetails(long userID) throws Exception{
        Map toRet=new HashMap();
        SelectQuery dq = new SelectQueryImpl(new Table("UserDefaultDashboard"));
        dq.addSelectColumn(new Column("UserDefaultDashboard", "*"));
        dq.addSelectColumn(new Column("Dashboard", "*"));
        dq.addJoin(new Join("UserDefaultDashboard", "Dashboard", new String[]{"DASHBOARDID"}, new String[]{"DASHBOARDID"}, 1));
        dq.setCriteria(new Criteria(new Column("UserDefaultDashboard", "USERID"), Long.valueOf(userID), 0));
        DataObject userDefObj = DataAccess.get(dq);
        String dashboardName = "";
        String productName = "";
        // With no default dashboard, both values stay "".
        if (!userDefObj.isEmpty()) {
            dashboardName = userDefObj.getFirstValue("Dashboard","DASHBOARDNAME").toString();
            productName = userDefObj.getFirstValue("Dashboard","PRODUCT_NAME").toString();
            if (dashboardName.equals("dashboard.name.VirtualizationSummary")
                    ||dashboardName.equals("dashboard.name.VMware")
                    ||dashboardName.equals("dashboard.name.HyperV")
                    ||dashboardName.equals("dashboard.name.Xen")
                    ||dashboardName.equals("dashboard.name.VMWareCapacityPlanning")
                    ||dashboardName.equals("dashboard.name.nutanix")){
                productName="Virtual";
            }if (dashboardName.equals("webclient.tab.server10")) {
                productName="Server";
            } else if(dashboardName.equals("webclient.tab.network10")
                    || dashboardName.equals("ipsla.WANRTTOverview") 
                    || dashboardName.equals("ipsla.VoIPOverview")
                    || dashboardName.equals("dashboard.name.layer2")){
                productName="Network";
            } 
        }
        toRet.put("defaultDashboardName", dashboardName);
        toRet.put("defaultDashboardProductName", productName);
        return toRet;
    }

    public Map getDashboardDetails(String productName, Long userID) throws DataAccessException {
        // Delegates with "-1" as the third argument.
        return getDashboardDetails(productName, userID, "-1");
    }

}
