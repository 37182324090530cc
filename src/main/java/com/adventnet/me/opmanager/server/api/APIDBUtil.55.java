package com.adventnet.me.opmanager.server.api;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.NotificationUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.netflow.credential.NFACredentialThreadLocal;
import com.adventnet.nfaee.cs.NFAEEMigration;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.itomee.OpmeeDistributionHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.me.opmanager.server.recurring.RecurringDBUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class APIDBUtil
{
	/**
	 * Dashboard names read from the Dashboard table. They are loaded on the first
	 * getDashboardDetails call and reused for the life of this instance, so dashboards added later
	 * are not seen until a new instance is made.
	 */
	List<String> defaultDashboardsfromDB = null;
	
	/**
	 * Returns a map that always has "customDashboards". It has "defaultDashboards" only when the
	 * user lacks "intfGroupRestricted". It also gets the user's default-dashboard details when
	 * that dashboard is among the listed ones. "Virtual", "Network" and "Server" give only their
	 * fixed built-in lists, with no custom dashboards.
	 */
	public Map getDashboardDetails(String productName, Long userID,String collOpt) throws DataAccessException {
    	
    	if(defaultDashboardsfromDB == null){
    		getDefaultDashboardsfromDB();
    	}
    	// HyperV dashboards are offered only when the host OS name contains "win".
    	String sysOS = System.getProperty("os.name").toLowerCase();
    	boolean isAdminPrivilegedUser = UserUtil.getInstance().isUserAuthorized(userID.longValue());
        String[] products = {"OPM","FWA","NCM","NFA","Storage","OPUTILS"};
        HashMap toRet = new HashMap(); 
        List<Properties> customDashboards = new ArrayList<Properties>();
        List<Properties> defaultDashboards = new ArrayList<Properties>();
        List<String> virtualDashboards = new ArrayList<String>();
        virtualDashboards.add("dashboard.name.VirtualizationSummary");
        virtualDashboards.add("dashboard.name.VMware");
        virtualDashboards.add("dashboard.name.HyperV");
        virtualDashboards.add("dashboard.name.Xen");
        virtualDashboards.add("dashboard.name.nutanix");
        virtualDashboards.add("dashboard.name.VMWareCapacityPlanning");
        List<String> networkDashboards = new ArrayList<String>();
        networkDashboards.add("webclient.tab.network10");
        networkDashboards.add("ipsla.WANRTTOverview");
        networkDashboards.add("ipsla.VoIPOverview");
        networkDashboards.add("opm.wlc.Overview");
        networkDashboards.add("opm.meraki.Overview");
        networkDashboards.add("opm.sdn.Overview");
        List<String> serverDashboards = new ArrayList<String>();
        serverDashboards.add("webclient.tab.server10");
        if("Virtual".equals(productName)){
        	for(String dashboardName :  virtualDashboards){
        		if(sysOS.toLowerCase().indexOf("win") != -1 || !"dashboard.name.HyperV".equals(dashboardName)){
					Properties prop = new Properties();
					prop.setProperty("dashboardName", dashboardName);
					prop.setProperty("displayName", NmsUtil.GetString(dashboardName));
					if(defaultDashboardsfromDB.contains(dashboardName))
						defaultDashboards.add(prop);
        		}
    		}
        }
        else if("Network".equals(productName)){
        	for(String dashboardName :  networkDashboards){
    			Properties prop = new Properties();
    			prop.setProperty("dashboardName", dashboardName);
    			prop.setProperty("displayName", NmsUtil.GetString(dashboardName));
    			if(defaultDashboardsfromDB.contains(dashboardName))
    				defaultDashboards.add(prop);
    		}
        }
        else if("Server".equals(productName)){
        	for(String dashboardName :  serverDashboards){
        		Properties prop = new Properties();
    			prop.setProperty("dashboardName", dashboardName);
    			prop.setProperty("displayName", NmsUtil.GetString(dashboardName));
    			if(defaultDashboardsfromDB.contains(dashboardName))
    				defaultDashboards.add(prop);
    		}
        }
        else {
        	// A comma-separated productName replaces the default product list used for the query.
        	// Null keeps all six products.
        	if(productName!=null) { products = productName.split(",");	} 
			if(NmsUtil.isFWA){
				// The firewall summary is added only when productName is exactly "FWA", not a list
				// containing it.
				if("FWA".equals(productName)){
					Properties prop = new Properties();
					String dashboardName = "dashboard.name.firewallsummary";
					prop.setProperty("dashboardName", dashboardName);
					prop.setProperty("displayName", NmsUtil.GetString(dashboardName));
					prop.setProperty("productName", productName);
					if(defaultDashboardsfromDB.contains(dashboardName))
						defaultDashboards.add(prop);
				}
			} else if(NmsUtil.isNetFlow && (productName == null || "NFA".equals(productName))){
        		Properties prop = new Properties();
        		// On a reporting server with collOpt "-1", Administrators get NFADB.across and
        		// other users NFADB.collAcross. Otherwise NFADB.traffic is used, together with the
        		// top network snapshot below.
        		String dashboardName = NFAEEUtil.getInstance().isReportingServer()&&"-1".equals(collOpt)?
        				(NFACredentialThreadLocal.isUserRole("Administrator")?"NFADB.across":"NFADB.collAcross"):"NFADB.traffic";
        		prop.setProperty("dashboardName", dashboardName);
        		prop.setProperty("displayName", NmsUtil.GetString(dashboardName));
        		prop.setProperty("productName", productName);
        		if(defaultDashboardsfromDB.contains(dashboardName))
        			defaultDashboards.add(prop);
        		if(!NFAEEUtil.getInstance().isReportingServer() || !"-1".equals(collOpt)){
					prop = new Properties();
					dashboardName = "NFADB.topNetworkSnapshot";
        			prop.setProperty("dashboardName", dashboardName);
					prop.setProperty("displayName", NmsUtil.GetString(dashboardName));
					prop.setProperty("productName", productName);
					if(defaultDashboardsfromDB.contains(dashboardName))
						defaultDashboards.add(prop);
        		}
			}
            try
            {
                DataObject dObj = getDashboardDO(products,userID.longValue(),collOpt);
                if(!dObj.isEmpty())
                {
                    Iterator<Row> itr = dObj.getRows("Dashboard");
                    // Exclusion list: any dashboard row whose name is in dbName is dropped in the
                    // loop below.
                    ArrayList dbName = new ArrayList();
                    ArrayList centralDashList = new ArrayList();
                    if(NmsUtil.isNetFlow||NmsUtil.isOPM||NmsUtil.isOPMPLUS){
                    	if(NmsUtil.isOPM || NmsUtil.isOPMPLUS){
                    		dbName.add("NFADB.Wan");
                    		dbName.add("NFADB.collector");
                    		dbName.add("NFADB.dpi");
                    	}
                    	dbName.add("dashboard.name.layer2");
                    	dbName.add("NFADB.across");
                    	dbName.add("NFADB.collQos");
                    	dbName.add("NFADB.collTop");
                    	dbName.add("NFADB.collAttack");
                    	dbName.add("NFADB.collAcross");
						dbName.add("NFADB.collWLC");
                        // The attack dashboard is excluded for users who do not have
                        // "attacksRead".
                        if(!ITOMAAAUtil.checkUserPermission("attacksRead")){
                    		dbName.add("NFADB.attack");
                    	}
                    	if(!ITOMAAAUtil.checkUserPermission("adminAccess")){
                    		dbName.add("NFADB.Apps");
                    		dbName.add("NFADB.qos");
                    	}
                    }else if(NmsUtil.isNetFlowDE){
						dbName.add("NFADB.traffic");
						dbName.add("NFADB.qos");
						dbName.add("NFADB.attack");
						dbName.add("NFADB.wlc");
						dbName.add("NFADB.Apps");
						dbName.add("NFADB.Wan");
						if(NFAEEUtil.getInstance().isCollectorServer() || NFAEEMigration.getInstance().isInternalColl()){
							dbName.add("NFADB.topNetworkSnapshot");
						}
					} else if(NmsUtil.isNCM && !(NCMEEUtil.getInstance().isEnterpriseEdition() && NmsUtil.getServerRole() == 1)){
						dbName.add("dashboard.name.ncmconfigconflict");
						dbName.add("dashboard.name.ncmchanges");
						dbName.add("dashboard.name.ncmcompliance");
						dbName.add("dashboard.name.firmwarevulnerability");
						dbName.add("dashboard.name.ncmpci");
						dbName.add("dashboard.name.ncmbackup");
						dbName.add("dashboard.name.ncmeol");
						dbName.add("dashboard.name.baserunning");
					}
                    if(NmsUtil.isFWAStdEdition){
                    	dbName.add("dashboard.name.firewallpolicyopt");
                    	dbName.add("dashboard.name.firewallstandards");
					}
                    if (!NmsUtil.isOpUtils) {
                    	dbName.add("dashboard.name.ping");
                	}
                    // These lists are used only when getServerRole() is 1 and productName is NCM,
                    // NFA or FWA. In that case a row is kept only if its name is in
                    // centralDashList.
                    if(NmsUtil.getServerRole() == 1){
                    	if("NCM".equals(productName)){
                    		centralDashList.add("dashboard.name.nwconfigee");
                    	}else if("NFA".equals(productName)){
                    		centralDashList.add("NFADB.traffic");
                    	}else if("FWA".equals(productName)){
                    		centralDashList.add("dashboard.name.firewallsummary");
                    	}
                    }
					if (!NmsUtil.isMSPCentral) {
						dbName.add("dashboard.name.mspdashboard");
					}
					if (EEFrameworkUtil.isLiteModeCentral()) {
						dbName.addAll(OpmeeDistributionHandler.getCentralScalabilityExcludeDashboards());
					}
                    dbName.add("opmee.summary.dashboard"); //summary dashboard
                    dbName.add("opmee.summary.inventory"); //inventory dashboard
                    dbName.add("opmee.summary.network"); //network dashboard
                    dbName.add("opmee.summary.servers"); //server dashboard
                    dbName.add("opmee.summary.virtualization"); //virtualization dashboard
                    dbName.add("opmee.summary.storage"); //storage dashboard
					
					while(itr.hasNext())
                    {
                        Row dshRow = itr.next();
                        // A non-null row marks a built-in default dashboard. Null means a
                        // user-created custom dashboard.
                        Row defaultDashRow = dObj.getRow("DefaultDashboards", dshRow);
                        Properties prop = new Properties();
                        String dashboardName = dshRow.get("DASHBOARDNAME").toString();
                        // skip excluded dashboards, HyperV on non-Windows hosts and dashboards hidden from MSP customers
                        if(!(dbName.contains(dashboardName) || ((sysOS.indexOf("win") == -1 && dashboardName.equals("dashboard.name.HyperV")) || (NmsUtil.isMSPCentral
                        		&& (UserUtil.getInstance().getMSPUserType(userID).equals("Customer"))
                        		&& !("dashboard.name.mspdashboard".equals(dashboardName)) && defaultDashRow != null) ||
                        		 (NmsUtil.isMSPCentral && (dashboardName.equals("dashboard.name.livedashboard")))))) {
                        String pName = dshRow.get("PRODUCT_NAME").toString();
                        String dashboardID = dshRow.get("DASHBOARDID").toString();
                        if(NmsUtil.getServerRole() == 1 && ("NCM".equals(productName) || "NFA".equals(productName) || "FWA".equals(productName))){
                        	if(centralDashList.contains(dashboardName)){
        						prop.setProperty("dashboardName", dashboardName);
        						prop.setProperty("dashboardId", dashboardID);
        						prop.setProperty("displayName", NmsUtil.GetString(dashboardName));
								prop.setProperty("productName", pName);
								defaultDashboards.add(prop);
        					}
                        }else{
                        	// The nwconfigee dashboard is listed only in NCM enterprise edition.
                        	if (!NCMEEUtil.getInstance().isEnterpriseEdition()) {
								if (dashboardName.equalsIgnoreCase("dashboard.name.nwconfigee")) {
									continue;
								}
                        	}
							prop.setProperty("dashboardName", dashboardName);
							prop.setProperty("dashboardId", dashboardID);
							prop.setProperty("displayName", NmsUtil.GetString(dashboardName));
							prop.setProperty("productName", pName);
	                        // Virtual, network and server dashboards are skipped here. They appear
	                        // only when their own productName is requested.
	                        if(virtualDashboards.contains(dashboardName) || networkDashboards.contains(dashboardName) || serverDashboards.contains(dashboardName))
								continue;
	                        if(defaultDashRow != null) {
	                        	//default dashboard is not allowed for these devices
								if (NmsUtil.isFWA || (NmsUtil.isNetFlow && (productName == null || "NFA".equalsIgnoreCase(productName)))) {
									continue;
								}
								if (NmsUtil.isMSPCentral && "dashboard.name.mspdashboard".equals(dashboardName)) {
									// The MSP dashboard is put first in the default list.
									defaultDashboards.add(0, prop);
								} else {
									defaultDashboards.add(prop);
                        		}
                        		continue;
                        	}
                        	// Ownership is one input to the permission flags set on the dashboard
                        	// properties.
                        	boolean isDashboardOwner = userID.longValue() == ((Long)dshRow.get("CREATEDBY")).longValue();
                        	UserApiUtil.getInstance().assessDashboardPermission(prop, false, isAdminPrivilegedUser, isDashboardOwner);
                        	customDashboards.add(prop);
                        }
                    }
                    }
                }
            }
            catch (DataAccessException dae) {
				// A query failure leaves whatever was collected so far, and the method still
				// returns.
				dae.printStackTrace();
            }
            
            // The system performance dashboard is added outside OPM and OPM Plus. NCM and OPUTILS
            // get it only without NetFlow. matches() needs the whole string to match, so a
            // comma-separated productName never gets it. On a reporting server it is added only
            // for collOpt "-1".
            if (productName != null 
					&& (!NmsUtil.isOPM && !NmsUtil.isOPMPLUS)
            		&& (productName.matches("FWA|NFA") || (productName.matches("NCM|OPUTILS")&& !NmsUtil.isNetFlow ))
            		//NFA reporting Engine 
            		&& (!NFAEEUtil.getInstance().isReportingServer() || "-1".equals(collOpt))) {
            	Properties p = new Properties();
            	String sysPerfDashboard = "dashboard.name.systemPerformancedashboard";
    			p.setProperty("dashboardName", sysPerfDashboard);
    			p.setProperty("displayName", NmsUtil.GetString(sysPerfDashboard));
    			p.setProperty("productName", productName);
    			defaultDashboards.add(p);
            }
        }
        try {
        	Map defaultDashDetails = getDefaultDashboardDetails(userID);
			String defaultDashName = (String) defaultDashDetails.get("defaultDashboardName");
			Properties defaultDashboard = null;
        	// Both lists are searched. The break leaves only the inner loop, so a match in
        	// customDashboards replaces one found in defaultDashboards.
        	for (List<Properties> dashboards : new List[] {defaultDashboards, customDashboards}) {
        		for (Properties dashProp : dashboards) {
        			if (dashProp.getProperty("dashboardName").equals(defaultDashName)) {
        				defaultDashboard = dashProp;
        				break;
        			}
        		}
        	}
        	// Default details are merged only when the user's default dashboard is among those
        	// returned.
        	if (defaultDashboard != null) {
        		defaultDashboard.put("isDefault", true);
        		toRet.putAll(defaultDashDetails);
        	}
        }
        catch (Exception e) {
			OpManagerLogger.printLog(1, "Error occured while fetching default dashboard for the userid: "+userID);
        	e.printStackTrace();
        }
        if (!ITOMAAAUtil.checkUserPermission("intfGroupRestricted")) {
        	UserApiUtil.getInstance().assesDefaultDashboardPermission(defaultDashboards, isAdminPrivilegedUser);
        	toRet.put("defaultDashboards", defaultDashboards);
        }
        toRet.put("customDashboards", customDashboards);        
        return toRet;
        
    }

	/**
	 * The list is reset before querying, so a failed query leaves it empty rather than null, and
	 * it is not reloaded on later calls.
	 */
	public void getDefaultDashboardsfromDB() 
	{
		defaultDashboardsfromDB = new ArrayList<String>();
		SelectQuery dq = new SelectQueryImpl(new Table("Dashboard"));
        dq.addSelectColumn(new Column("Dashboard","*"));
        try
        {
			DataObject userDefObj = DataAccess.get(dq);
			if(!userDefObj.isEmpty()){
				Iterator<Row> itr = userDefObj.getRows("Dashboard");
				while(itr.hasNext())
				{
					Row r = itr.next();
					String dName = (String) r.get("DASHBOARDNAME");
					defaultDashboardsfromDB.add(dName);
				}
			}
        } catch (DataAccessException e)
        {
	        e.printStackTrace();
        }
	
	}
	
	/**
	 * Associates each given notification profile with deviceName by copying the profile's existing
	 * association row, its time window, recurring settings and severities. Returns the names of
	 * the profiles that could not be associated.
	 */
	public List associateNotificationProfiles(String deviceName,Long[] profileIds) {
		
		List<String>errorList = new ArrayList<String>();
		List<String>successList = new ArrayList<String>();
		List<Long>profilesWithActualCriteria = new ArrayList<Long>();
		Map<Long, String>profilesWithAdditionalCriteria = new HashMap<Long, String>();
		// A mutable copy is made because remove() is called on it below.
		List<Long> profileIdList = new ArrayList<Long>(Arrays.asList(profileIds));
		try {
			Map<Long, Properties> recurringMap = new HashMap<Long, Properties>();
			DataObject dataObj = getAssociatedProfilesDOForDevice(profileIds);
        	 DataObject writeObj = DataAccess.constructDataObject(); //to store all records to be inserted 
        	 Map<Long,List<String>>sevCriteriaMap = new HashMap<Long, List<String>>();
        	 Map<Long,Boolean>twCriteriaMap = new HashMap<Long, Boolean>();
        	 
        	 Iterator<Row> ite = dataObj.getRows("NotificationProfile");
        	 while(ite.hasNext()) {
        		Row notifRow = ite.next();
        		String profileName = notifRow.get("PROFILENAME").toString();
        		Long profileId = (Long) notifRow.get("PROFILEID");
        		Row assoRow = dataObj.getRow("ProfileAssociation",notifRow);
            	// A profile with no association row has no criteria to copy, so it fails at once.
            	if(assoRow == null) {
            		errorList.add(profileName);
            		profileIdList.remove(profileId);
					//auditing
					NotificationUtil.auditNotificationProfileChanges(profileId, MessageFormat.format(NmsUtil.GetString("webclient.audit.npassociate.fail.nocriteria"),profileName)+ " "+NmsUtil.GetString("webclient.devices.snapshot.statto")+" "+deviceName, "NP_ASSOCIATE");
            		continue;
            	}
            	Row critRow = dataObj.getRow("ProfileCriteria",assoRow);
				String criteriaName = (String) critRow.get("CRITERIANAME");
				/** Profiles that doesn't have actual criteria like Device down, Service down will be 
            	 * associated in the first pass so that if there are any profile that 
            	 * requires additional criteria like gloal URL, global network path monitor, 
            	 * additional check would be done in the second pass.
            	 */
				if(criteriaName.matches("GLOBAL_URL|GLOBAL_NETWORKPATH|DEVICE_IPSLA")){
            		// A profile seen only with these criteria is reported as failed after the
            		// insert. It is not treated as failed if the same profile also has an ordinary
            		// criteria row.
            		profilesWithAdditionalCriteria.put(profileId, profileName);
					continue;
				
				}else {
					profilesWithActualCriteria.add(profileId);
            		Long criteriaId = (Long) critRow.get("CRITERIAID");
            		Criteria crit1 = new Criteria(new Column("ProfileAssociation", "CRITERIAID"),criteriaId, 0);
                	Criteria crit2 = new Criteria(new Column("ProfileAssociation", "AGENT"),deviceName, 0);
                	Row assocRow = dataObj.getRow("ProfileAssociation",(crit1.and(crit2)));
                	// Existing associations are skipped without being counted as success or error.
                	// The profile still gets a success audit from profileIdList below.
                	if(assocRow!=null){
                		OpManagerLogger.printLog(4, "Profile already associated to the device. DeviceName="+deviceName+", profileName="+profileName);
                		continue;
                	}
                	assocRow = new Row("ProfileAssociation");
                	assocRow.set("PROFILEID", profileId);
                	assocRow.set("CRITERIAID", criteriaId);
                	assocRow.set("AGENT", deviceName);
                	writeObj.addRow(assocRow);  
                	successList.add(profileName);
                	Row twRow = dataObj.getRow("NotificationTimeWindow",assoRow);
                  	if(twRow!=null){
	                  	Row newTWRow = new Row("NotificationTimeWindow");
	                  	newTWRow.setAll(twRow.getValues());
	                  	// The copied time window takes the new association's ID, so both rows are
	                  	// written by the same DataAccess.add.
	                  	newTWRow.set("ID", assocRow.get("ID"));
	                  	writeObj.addRow(newTWRow);
						twCriteriaMap.put(criteriaId,true);
                  	}else {
                  		twCriteriaMap.put(criteriaId,false);
                  	}
                  	// Recurring details come from the profile's existing association. They are
                  	// cloned so the later puts do not change the fetched properties.
                  	Properties recurProp = RecurringDBUtil.getInstance().getRecurringDetails(profileId.longValue(), (Long) assoRow.get("ID"),null);
                  	if(recurProp!=null){
                  		recurringMap.put(profileId, (Properties)recurProp.clone());
                  	}
                  	Iterator itr = dataObj.getRows("NotificationSeverity",critRow);
                  	List<String> severityList = new ArrayList<String>();
                  	while (itr.hasNext()){
                  		Row r = (Row) itr.next(); 
                  		severityList.add((String) r.get("SEVERITY"));
                  	}
                  	// Severities are keyed by criteria ID, so the second pass can look them up for
                  	// each new association.
                  	sevCriteriaMap.put(criteriaId, severityList);
				}					
            }
        	// All new associations and time windows are written in one call, before any audit and
        	// before the recurring updates below.
        	DataAccess.add(writeObj);
        	
        	//auditing for failure status
			for (Long profileID : profilesWithAdditionalCriteria.keySet()){
				// Profiles whose only criteria were additional ones are reported as failed here.
				if (!profilesWithActualCriteria.contains(profileID)) {
					String profilename = profilesWithAdditionalCriteria.get(profileID);
					errorList.add(profilename);
					profileIdList.remove(profileID);
					NotificationUtil.auditNotificationProfileChanges(profileID, MessageFormat.format(NmsUtil.GetString("webclient.audit.npassociate.fail.nocriteria"),profilename)+ " "+NmsUtil.GetString("webclient.devices.snapshot.statto")+" "+deviceName, "NP_ASSOCIATE");
				}
			}
			// auditing for success case
			for(Long pId : profileIdList) {
				 NotificationUtil.auditNotificationProfileChanges(pId, NmsUtil.GetString("webclient.api.profile.associate.success")+" "+NmsUtil.GetString("webclient.devices.snapshot.statto")+" "+deviceName, "NP_ASSOCIATE");
			}
			
        	/**From here it reads the recurring map created above and add recurring notifications if it is enabled for that profile.
        	 * It gets the severity list from sevCriteriaMap and add status poll to NotificationSeverity.
        	 * If timewindow is added, it adds the timewindow details pertaining to that device.*/
        	ite = writeObj.getRows("ProfileAssociation");
        	while(ite.hasNext()) {
        		Row assocRow = ite.next();
        		Long profileId = (Long) assocRow.get("PROFILEID");
        		Long assocId = (Long) assocRow.get("ID");
        		Properties recurProp = recurringMap.get(profileId);
        		if(recurProp==null){
        			OpManagerLogger.printLog(4, "Recurring Map is null for the profile "+profileId);
        			continue;
        		}
            	recurProp.put("profileId", profileId);
        		recurProp.put("associationId",assocId);
        		recurProp.put("deviceName",deviceName);
        		RecurringDBUtil.getInstance().associateRecurringNotification(recurProp,false);			
        		List<String>sevList = sevCriteriaMap.get((Long) assocRow.get("CRITERIAID"));//since there is only one criteria it will get the values for that specific criteria id
        		Row criRow = dataObj.getRow("ProfileCriteria",assocRow);
        		RecurringDBUtil.getInstance().updateSeverityListAndStatusPoll(assocId,sevList,criRow.get("STATUSPOLL").toString());
        		// Every criteria ID that reached writeObj has an entry, set to true or false when
        		// the row was added.
        		boolean isTWEnabled = twCriteriaMap.get((Long) assocRow.get("CRITERIAID")).booleanValue();
        		if(isTWEnabled){
        			RecurringDBUtil.getInstance().updateTimeWindow(assocId,isTWEnabled);
        		}
        	}
        	// Device-level audit entries list the failed and successful profile names separately.
        	Map auditOperations=OpManagerServerUtil.auditOperations;
        	// Audit actions
        	if (errorList.size() > 0) {
				String desc = MessageFormat.format(NmsUtil.GetString("webclient.audit.npassociate.fail.nocriteria"), APIUtil.getInstance().getListAsString(errorList));
                AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.associatenotification"), desc, 3, MODBUtil.getInstance().getMoID(deviceName)+"");
			}
        	if (successList.size() > 0) {
				String desc = MessageFormat.format(NmsUtil.GetString("webclient.audit.npassociate.success"), APIUtil.getInstance().getListAsString(successList));
                AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.associatenotification"), desc, 3, MODBUtil.getInstance().getMoID(deviceName)+"");
			}
		}
		catch(Exception ex){
			// Any exception ends processing, and the errors collected so far are returned.
			ex.printStackTrace();
		}
		return errorList;
	}

}
