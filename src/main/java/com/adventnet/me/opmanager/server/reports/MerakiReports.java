/*
 * Builds Meraki report tables for the reporting framework: generateReport reads a selector key
 * from params.addnlParams, sets the page definition and localized column headers, and hands off to
 * one private query method. Each query method concatenates SQL, splices in the optional group or
 * user join from appendFilterQuery, then binds values through setValueInPreparedStatement, whose
 * binding order has to match the order in which placeholders appear in the SQL. Rows come back as
 * positional lists (for rogue SSIDs, as per-organisation maps) that usually carry a few more
 * entries than there are headers. Any exception is printed and the rows read so far are returned,
 * while the result set and statement are always closed in finally.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.wireless.api.MerakiAPIUtil;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class MerakiReports implements ReportDataSource {
 
    /**
     * Chooses one report by the first addnlParams key whose value is that key followed by
     * "Report", for example "mxdetails" mapped to "mxdetailsReport", and fills the response from
     * the matching query method.
     */
    @Override
    public ReportResponse generateReport(ReportParams params) throws DataNotFoundException {
    	
    	ReportResponse toRet = new ReportResponse();
    	NmsUtil.GetString(params.name);
    	Map additionalData=new HashMap();
    	// Branches are tested in order and only the first match runs; if none matches, pageDef,
    	// headers and reportData keep the ReportResponse defaults, but additionalRespData is still
    	// set to the empty map.
    	if(params.addnlParams != null && params.addnlParams.get("merakiorgSummary") != null && params.addnlParams.get("merakiorgSummary").equals("merakiorgSummaryReport")) {
			toRet.pageDef="organisationSummary";
			toRet.headers=new ArrayList(Arrays.asList(NmsUtil.GetString("webclient.meraki.orgName"),NmsUtil.GetString("webclient.widget.networkcount"),NmsUtil.GetString("webclient.opm.meraki.security"),NmsUtil.GetString("webclient.opm.meraki.switches"),NmsUtil.GetString("webclient.opm.meraki.radios"),NmsUtil.GetString("webclient.opm.meraki.vision"),
			NmsUtil.GetString("webclient.opm.meraki.gateway")));		
			toRet.reportData = getMerakiControllerSummary(params);
		}
		else if(params.addnlParams != null && params.addnlParams.get("mxdetails") != null && params.addnlParams.get("mxdetails").equals("mxdetailsReport")) {
			toRet.pageDef="mxdetails";
			toRet.headers=new ArrayList(Arrays.asList(NmsUtil.GetString("webclient.meraki.orgName"),NmsUtil.GetString("webclient.report.nutanix.header.powerstate"),NmsUtil.GetString("webclient.reports.tags.DeviceName"),NmsUtil.GetString("webclient.admin.ruleaction.deviceprop.name"),NmsUtil.GetString("webclient.report.nutanix.header.ipaddress"),NmsUtil.GetString("webclient.module.piidetails.macAddress"),NmsUtil.GetString("webclient.tabname.Network")));
			// The argument is a SQL LIKE pattern, so "MX%" selects every model whose name starts
			// with MX; the MS, MR, MV and MG branches differ only in this pattern and pageDef.
			toRet.reportData = getMerakiDeviceDetails(params,"MX%");
			
		}else if(params.addnlParams != null && params.addnlParams.get("msdetails") != null && params.addnlParams.get("msdetails").equals("msdetailsReport")) {
			toRet.pageDef="msdetails";
			toRet.headers=new ArrayList(Arrays.asList(NmsUtil.GetString("webclient.meraki.orgName"),NmsUtil.GetString("webclient.report.nutanix.header.powerstate"),NmsUtil.GetString("webclient.reports.tags.DeviceName"),NmsUtil.GetString("webclient.admin.ruleaction.deviceprop.name"),NmsUtil.GetString("webclient.report.nutanix.header.ipaddress"),NmsUtil.GetString("webclient.module.piidetails.macAddress"),NmsUtil.GetString("webclient.tabname.Network")));
			toRet.reportData = getMerakiDeviceDetails(params,"MS%");
			
		}
		else if(params.addnlParams != null && params.addnlParams.get("mrdetails") != null && params.addnlParams.get("mrdetails").equals("mrdetailsReport")) {
			toRet.pageDef="mrdetails";
			toRet.headers=new ArrayList(Arrays.asList(NmsUtil.GetString("webclient.meraki.orgName"),NmsUtil.GetString("webclient.report.nutanix.header.powerstate"),NmsUtil.GetString("webclient.reports.tags.DeviceName"),NmsUtil.GetString("webclient.admin.ruleaction.deviceprop.name"),NmsUtil.GetString("webclient.report.nutanix.header.ipaddress"),NmsUtil.GetString("webclient.module.piidetails.macAddress"),NmsUtil.GetString("webclient.tabname.Network")));
			toRet.reportData = getMerakiDeviceDetails(params,"MR%");
			
		}
		else if(params.addnlParams != null && params.addnlParams.get("mvdetails") != null && params.addnlParams.get("mvdetails").equals("mvdetailsReport")) {
			toRet.pageDef="mvdetails";
			toRet.headers=new ArrayList(Arrays.asList(NmsUtil.GetString("webclient.meraki.orgName"),NmsUtil.GetString("webclient.report.nutanix.header.powerstate"),NmsUtil.GetString("webclient.reports.tags.DeviceName"),NmsUtil.GetString("webclient.admin.ruleaction.deviceprop.name"),NmsUtil.GetString("webclient.report.nutanix.header.ipaddress"),NmsUtil.GetString("webclient.module.piidetails.macAddress"),NmsUtil.GetString("webclient.tabname.Network")));
			toRet.reportData = getMerakiDeviceDetails(params,"MV%");
			
		}
		else if(params.addnlParams != null && params.addnlParams.get("mgdetails") != null && params.addnlParams.get("mgdetails").equals("mgdetailsReport")) {
			toRet.pageDef="mgdetails";
			toRet.headers=new ArrayList(Arrays.asList(NmsUtil.GetString("webclient.meraki.orgName"),NmsUtil.GetString("webclient.report.nutanix.header.powerstate"),NmsUtil.GetString("webclient.reports.tags.DeviceName"),NmsUtil.GetString("webclient.admin.ruleaction.deviceprop.name"),NmsUtil.GetString("webclient.report.nutanix.header.ipaddress"),NmsUtil.GetString("webclient.module.piidetails.macAddress"),NmsUtil.GetString("webclient.tabname.Network")));
			toRet.reportData = getMerakiDeviceDetails(params,"MG%");
			
		}
		else if(params.addnlParams != null && params.addnlParams.get("merakiRogue") != null && params.addnlParams.get("merakiRogue").equals("merakiRogueReport")) {
			toRet.pageDef="merakiRogueSSID";
			toRet.headers=new ArrayList(Arrays.asList(NmsUtil.GetString("webclient.meraki.orgName"),NmsUtil.GetString("webclient.widget.ssidname"),NmsUtil.GetString("webclient.reports.tags.channels"),NmsUtil.GetString("webclient.reports.tags.detectedtime")));
			toRet.reportData = getRogueSSIDDetails(params);
			// Only this branch adds to additionalData, and its reportData is a list of
			// per-organisation maps rather than flat rows.
			additionalData.put("MerakiReportType","MerakiRogueSSIDReport");
		}
		else if(params.addnlParams != null && params.addnlParams.get("apDetails") != null && params.addnlParams.get("apDetails").equals("apDetailsReport")) {
			toRet.pageDef="merakiAPDetails";
			toRet.headers=new ArrayList(Arrays.asList(NmsUtil.GetString("webclient.meraki.orgName"),NmsUtil.GetString("webclient.reports.tags.apName"),NmsUtil.GetString("webclient.reports.tags.ssid"),NmsUtil.GetString("webclient.reports.tags.clients")));
			toRet.reportData = getMerakiAPDetails(params);
		}
		else if(params.addnlParams != null && params.addnlParams.get("merakiDevicedown") != null && params.addnlParams.get("merakiDevicedown").equals("merakiDevicedownReport")) {
			toRet.pageDef="merakiDownDevices";
			toRet.headers=new ArrayList(Arrays.asList(NmsUtil.GetString("webclient.meraki.orgName"),NmsUtil.GetString("webclient.report.nutanix.header.ipaddress"),NmsUtil.GetString("webclient.meraki.networkname"),NmsUtil.GetString("webclient.reports.tags.DeviceName"),NmsUtil.GetString("webclient.admin.devices.DeviceType"),NmsUtil.GetString("webclient.widget.downsince")));		    
			toRet.reportData = getMerakiDownDevices(params);
		}
	    toRet.additionalRespData=additionalData;
        return toRet;
    }
    
    /**
     * Lists advanced-monitored Meraki devices whose model matches the LIKE pattern, optionally
     * limited to one organisation and, for MR patterns, to selected states; each row holds ten
     * entries against seven headers.
     */
    private List getMerakiDeviceDetails(ReportParams params,String deviceModel) 
    {
       java.sql.PreparedStatement ps = null;
       java.sql.ResultSet rs = null;
       List devList = new ArrayList();
       try {
    	   String query="SELECT ctrlr.NAME as OrgName, ctrlr.DISPLAYNAME as OrgDispName, mo.STATUS as PowerState, mo.NAME as DevName, mo.DISPLAYNAME as DevDispName, "
    			   + "md.IPAddress as IPAddress, md.MACADDRESS as macAddress, nw.NETWORKNAME as NetworkName from MerakiDeviceDetails md INNER JOIN ManagedObject mo on md.MOID=mo.MOID "
    			   + "INNER JOIN MerakiCtrlrNetworkDetails nw on md.NETWORKMONAME=nw.NETWORKMONAME INNER JOIN ManagedObject ctrlr on md.CONTROLLERMONAME=ctrlr.NAME ";
    	   // The filter text is JOIN clauses, so it has to precede WHERE; because WHERE is always
    	   // present, every later condition starts with "and".
    	   query += appendFilterQuery(params, "mo")+" WHERE md.ADVANCEMONITORING='true' ";
    	   if ( params.orgMoid != null) {
    		   query += " and ctrlr.MOID=?";
    	   }
    	   if (deviceModel != null) {
    		   query += " and md.MODEL like ? ";
    	   }
    	   // The state filter applies only to MR patterns: downAPs alone adds STATE 2,
    	   // unmanagedAPs alone adds 4 and 5, both together take the union 2, 4, 5, and neither
    	   // leaves state unfiltered.
    	   if(deviceModel.startsWith("MR")) {
    		   if ("true".equals(params.downAPs) && "true".equals(params.unmanagedAPs)) {
	    		   query += " and mo.STATE IN (2,4,5)";
	    		   }
	    	   else if ("true".equals(params.unmanagedAPs)) {
	    		   query += " and mo.STATE IN (4,5)";
	    	   }
	    	   else if ("true".equals(params.downAPs)) {
	    		   query += " and mo.STATE=2";
	    	   }
    	   }
    	   NmsUtil.relapi.getConnectionPool();
    	   ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
    	   // Placeholders appear as filter join, then organisation MOID, then model, and the
    	   // binder fills them in that order; with bview "G1", orgMoid "42" and "MR%", index 1
    	   // gets "G1", 2 gets 42 and 3 gets "MR%".
    	   setValueInPreparedStatement(ps, params, deviceModel);
    	   rs = APIDBUtil.getInstance().getResultSet(ps);
            while (rs.next()) 
            {
                String orgName = rs.getString("OrgName");
                // Row layout: 0 organisation display name, 1 localized state label, 2 raw status
                // number, 3 organisation name, 4 device name, 5 device display name, 6 blank, 7
                // IP, 8 MAC, 9 network name.
                List devProps = new ArrayList();
                devProps.add(0, rs.getString("OrgDispName"));
                int status = rs.getInt("PowerState");
                // Status 7 gets the fixed "UnManaged" label; any other status is turned into a
                // name by SeverityInfo and that name is localized.
                if(status == 7) {
                	devProps.add(1,NmsUtil.GetString("UnManaged"));
                }else {
                	devProps.add(1,NmsUtil.GetString(SeverityInfo.getInstance().getName(status)));
                }
      			devProps.add(2,status);
                devProps.add(3,rs.getString("orgName"));
                devProps.add(4,rs.getString("DevName"));
                devProps.add(5,rs.getString("DevDispName"));
                // The single-space string keeps IP, MAC and network at indices 7 to 9.
                devProps.add(6," ");
                devProps.add(7,rs.getString("IPAddress"));
                devProps.add(8,rs.getString("macAddress"));
                devProps.add(9, rs.getString("NetworkName"));
                devList.add(devProps);
            }
        }
       catch(Exception e){
		   	// A failure midway returns the rows already collected, so callers cannot tell an error
		   	// from a short result.
		   	e.printStackTrace();
	   	}finally{
		   	OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
	   }
       return devList;
    }
    
    /**
     * Lists rogue SSIDs grouped by organisation; each output map has orgName, orgDisplayName,
     * rogueSSID (rows of network, SSID, channels, formatted detection time) and count as a string.
     */
    private List getRogueSSIDDetails(ReportParams params) 
    {
       java.sql.PreparedStatement ps = null;
       java.sql.ResultSet rs = null;
       List<Map> response = new ArrayList<>();
       try {
    	   String query="SELECT mo.NAME as OrgName, mo.DISPLAYNAME as OrgDispName, rogue.SSIDNAME as ssid, rogue.CHANNELS as Channels, rogue.DETECTEDTIME as DetectedTime"
    			   + ", nw.NETWORKNAME as networkName from MerakiCtrlrNWRogueSSID rogue INNER JOIN MerakiCtrlrNetworkDetails nw on rogue.NETWORKMONAME=nw.NETWORKMONAME INNER JOIN "
    			   + "ManagedObject mo on nw.CONTROLLERMONAME=mo.NAME ";
    	   // Here the alias mo is the organisation's ManagedObject, so a group or user filter is
    	   // matched against organisation names, not device names.
    	   query += appendFilterQuery(params, "mo");
    	   if(params.orgMoid != null) {
    		   // WHERE is written only here because this query has no other condition; adding one
    		   // later means switching between WHERE and AND.
    		   query += " WHERE mo.MOID=?";
    	   }	
    	   // Rows arrive newest first and keep that order inside each organisation's list.
    	   query += " ORDER BY rogue.DETECTEDTIME desc";
    	   NmsUtil.relapi.getConnectionPool();
    	   ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
    	   setValueInPreparedStatement(ps, params,null);
    	   rs = APIDBUtil.getInstance().getResultSet(ps);
    	   List rogueList = null;
    	   Map<String,List<Properties>> rogue = new HashMap<>();
    	   Map<String,String> orgDetails = new HashMap<>();
            while (rs.next()) 
            {
            	String orgName = rs.getString("OrgName");
            	String orgDispName = rs.getString("OrgDispName");
                List rogueProps = new ArrayList();
                rogueProps.add(0,rs.getString("networkName"));
                rogueProps.add(1,rs.getString("ssid"));
                rogueProps.add(2,rs.getString("Channels"));
                // DETECTEDTIME is multiplied by 1000 before formatting, whereas
                // getMerakiDownDevices passes STARTTIME unscaled, so a stored 1700000000 is passed
                // on as 1700000000000.
                rogueProps.add(3,MerakiAPIUtil.getInstance().getTimeFormat(rs.getLong("DETECTEDTIME")*1000));
                // Rows are bucketed by organisation name; the list from the map is the same
                // object, so adding to it updates the bucket in place.
                if(rogue.containsKey(orgName)) {
                	rogueList = rogue.get(orgName);
                	rogueList.add(rogueProps);
                	rogue.put(orgName, rogueList);
                }else {
                	rogueList = new ArrayList<>();
                	rogueList.add(rogueProps);
                	rogue.put(orgName, rogueList);
                	// The display name is recorded from the first row seen for each organisation
                	// only.
                	orgDetails.put(orgName, orgDispName);
                }
            }
            // Iterating a HashMap's key set gives no defined order, so organisations can appear in
            // any order in the response.
            for(String org : orgDetails.keySet()) {
            	Map rogueDetails = new HashMap<>();
            	rogueDetails.put("orgName",org);
            	rogueDetails.put("orgDisplayName",orgDetails.get(org));
            	int count=0;
            	rogueList = rogue.get(org);
            	if(rogueList != null) {
            		count = rogueList.size();
            	}
            	rogueDetails.put("rogueSSID",rogueList);
            	// Count is the bucket size stored as text; an organisation with three rogue rows
            	// gets "3".
            	rogueDetails.put("count",String.valueOf(count));
            	response.add(rogueDetails);
            }
        }
       catch(Exception e){
		   	e.printStackTrace();
	   	}finally{
		   	OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
	   }
       return response;
    }
    
    /**
     * Lists Meraki devices that have a DownTimeStart record, newest outage first; each row has
     * eight entries against six headers, the last two being the organisation and device names.
     */
    private List getMerakiDownDevices(ReportParams params) 
    {
       java.sql.PreparedStatement ps = null;
       java.sql.ResultSet rs = null;
       List downDevices = new ArrayList();
       try {
    	   // The inner join on DownTimeStart by MOID is what limits the result to devices
    	   // currently recorded as down.
    	   String query="SELECT ctrlr.NAME as OrgName, ctrlr.DISPLAYNAME as OrgDispName, dev.IPADDRESS as ipAddress, nw.NETWORKNAME as NetworkName, mo.NAME as DeviceName, mo.DISPLAYNAME as DeviceDispName, mo.TYPE as DeviceType, dt.STARTTIME as DownSince "
    			   + "from MerakiDeviceDetails dev INNER JOIN ManagedObject mo on dev.DEVICEMONAME=mo.NAME INNER JOIN MerakiCtrlrNetworkDetails nw on dev.NETWORKMONAME=nw.NETWORKMONAME "
    			   + "INNER JOIN DownTimeStart dt on mo.MOID=dt.ELEMENTID INNER JOIN ManagedObject ctrlr on dev.CONTROLLERMONAME=ctrlr.NAME ";
    	   // In this query mo is the device's ManagedObject, so the filter is matched against
    	   // device names.
    	   query += appendFilterQuery(params, "mo");
    	   if(params.orgMoid != null) {
    		   query += " WHERE ctrlr.MOID=?";
    	   }	
    	   query += " ORDER BY dt.STARTTIME desc";
    	   NmsUtil.relapi.getConnectionPool();
      	   ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
    	   setValueInPreparedStatement(ps, params,null);
    	   rs = APIDBUtil.getInstance().getResultSet(ps);
            while (rs.next()) 
            {
                List devProps = new ArrayList();
                devProps.add(0, rs.getString("OrgDispName"));
                devProps.add(1,rs.getString("ipAddress"));
                devProps.add(2,rs.getString("NetworkName"));
                devProps.add(3,rs.getString("DeviceDispName"));
                devProps.add(4,rs.getString("DeviceType"));
                // The start time is passed to getTimeFormat without scaling.
                devProps.add(5,MerakiAPIUtil.getInstance().getTimeFormat(rs.getLong("DownSince")));
                devProps.add(6,rs.getString("OrgName"));
                devProps.add(7,rs.getString("DeviceName"));
                downDevices.add(devProps);
            }
        }
       catch(Exception e){
		   	e.printStackTrace();
	   }finally{
		   	OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
	   	}
       return downDevices;
    }
    
    /**
     * Counts networks and devices by model family per organisation; each row is display name,
     * name, then network, MX, MS, MR, MV and MG counts, all read as strings.
     */
    private List getMerakiControllerSummary(ReportParams params) 
    {
       java.sql.PreparedStatement ps = null;
       java.sql.ResultSet rs = null;
      List summary = new ArrayList();
       try {
    	   // The LEFT JOIN keeps networks without devices: an organisation with network A (2 MX, 1
    	   // MR) and empty network B gives nwCount 2, mxCount 2, mrCount 1, since B's NULL model
    	   // matches no LIKE and adds 0.
    	   String query="SELECT mo.NAME as OrgName, mo.DISPLAYNAME as OrgDispName, COUNT(distinct(NETWORKNAME)) as nwCount, SUM(CASE WHEN MODEL LIKE 'MX%' THEN 1 ELSE 0 END) mxCount, "
    			   + "SUM(CASE WHEN MODEL LIKE 'MS%' THEN 1 ELSE 0 END) msCount, SUM(CASE WHEN MODEL LIKE 'MR%' THEN 1 ELSE 0 END) mrCount, "
    			   + "SUM(CASE WHEN MODEL LIKE 'MV%' THEN 1 ELSE 0 END) mvCount, SUM(CASE WHEN MODEL LIKE 'MG%' THEN 1 ELSE 0 END) mgCount from "
    			   + "MerakiCtrlrNetworkDetails nw LEFT JOIN MerakiDeviceDetails dev on nw.NETWORKMONAME=dev.NETWORKMONAME INNER JOIN ManagedObject mo on "
    			   + " nw.CONTROLLERMONAME=mo.NAME ";
    	   // mo is the organisation here, so the filter selects whole organisations.
    	   query += appendFilterQuery(params, "mo");
    	   if(params.orgMoid != null) {
    		   query += " WHERE mo.MOID=?";
    	   }	
    	   query += " GROUP BY mo.NAME, mo.DISPLAYNAME";
    	   NmsUtil.relapi.getConnectionPool();
      	   ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
    	   setValueInPreparedStatement(ps, params,null);
    	   rs = APIDBUtil.getInstance().getResultSet(ps);
            while (rs.next()) 
            {
                List devList = new ArrayList();
                devList.add(0, rs.getString("OrgDispName"));
                // Index 1 holds the organisation name, which has no header; the seven headers line
                // up with index 0 and indices 2 to 7.
                devList.add(1,rs.getString("OrgName"));
                devList.add(2,rs.getString("nwCount"));
                devList.add(3,rs.getString("mxCount"));
                devList.add(4,rs.getString("msCount"));
                devList.add(5,rs.getString("mrCount"));
                devList.add(6,rs.getString("mvCount"));
                devList.add(7,rs.getString("mgCount"));
                summary.add(devList);
            }
        }
       catch(Exception e){
		   	e.printStackTrace();
	   	}finally{
		   	OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
	   }
       return summary;
    }
    
    /**
     * Lists access points with their SSIDs and total clients, one row per AP: organisation display
     * name, AP display name, comma-joined SSID names, client total as text, organisation name, AP
     * MO name.
     */
    private List getMerakiAPDetails(ReportParams params) 
    {
       java.sql.PreparedStatement ps = null;
       java.sql.ResultSet rs = null;
       List apDetails = new ArrayList();
       try {
    	   // The distinct subquery collapses repeated SSID rows per device before joining polled
    	   // data, and the LEFT JOIN on mo lets an AP without a ManagedObject still yield a row,
    	   // leaving moDisplayName null.
    	   String query="SELECT ctrlr.NAME as OrgName, ctrlr.DISPLAYNAME as OrgDispName,md.DEVICEMONAME as DevName, mo.DISPLAYNAME as moDisplayName, "
    			   + "md.DISPLAYNAME as DevDispName, mr.SSIDNAME as ssidName, sum(pd.CLIENTCOUNT) as clientCount from MerakiDeviceDetails md LEFT JOIN "
    			   + "ManagedObject mo on md.MOID=mo.MOID INNER JOIN ManagedObject ctrlr on md.CONTROLLERMONAME=ctrlr.NAME INNER JOIN (Select distinct(SSIDNUMBER),SSIDNAME,"
    			   + "DEVICEMONAME from MerakiMRSSIDDetails) mr on md.DEVICEMONAME=mr.DEVICEMONAME INNER JOIN MerakiAPLastPolledData pd on mr.DEVICEMONAME=pd.DEVICEMONAME and "
    			   + "mr.SSIDNUMBER=pd.SSIDNUMBER ";
    	   query += appendFilterQuery(params, "mo");
    	   if(params.orgMoid != null) {
    		   query += " WHERE ctrlr.MOID=?";
    	   }
    	   // Grouping by SSID name sums clients per AP and SSID name, so two SSID numbers sharing
    	   // a name on one AP become a single row.
    	   query += " GROUP BY mr.SSIDNAME, md.DEVICEMONAME,ctrlr.NAME,ctrlr.DISPLAYNAME,mo.DISPLAYNAME,md.DISPLAYNAME ORDER BY clientCount desc";
    	   NmsUtil.relapi.getConnectionPool();
      	   ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
    	   setValueInPreparedStatement(ps, params,null);
    	   rs = APIDBUtil.getInstance().getResultSet(ps);
    	   Map<String, List> apMap = new HashMap<>();
            while (rs.next()) 
            {
                List devProps = null;
                String apName = rs.getString("DevName");
                // Later rows for an AP already seen are merged: rows (Guest, 12) then (Corp, 5)
                // become "Guest, Corp" and "17".
                devProps = apMap.get(apName);
                if(devProps != null) {
                	// remove then add at the same index replaces the value in place, so indices 3
                	// to 5 do not shift.
                	String ssid = devProps.remove(2)+", "+rs.getString("ssidName");
                	devProps.add(2,ssid);
                	// Index 3 always holds a decimal string written by this method, so parsing it
                	// back to long is how the running total is kept.
                	long count = Long.parseLong((String)devProps.remove(3))+rs.getLong("clientCount");
                	devProps.add(3,count+"");
                }else {
                	devProps = new ArrayList();
                	devProps.add(0, rs.getString("OrgDispName"));
                	String deviceDispName = rs.getString("moDisplayName");
                	// Falls back to the MerakiDeviceDetails display name when the LEFT JOIN found
                	// no ManagedObject.
                	if(deviceDispName == null) {
                		devProps.add(1,rs.getString("DevDispName"));
                	}else {
                		devProps.add(1,deviceDispName);
                	}
                	devProps.add(2,rs.getString("ssidName"));
                	devProps.add(3,rs.getLong("clientCount")+"");
                	devProps.add(4,rs.getString("OrgName"));
                	devProps.add(5,apName);
                	// The same list object sits in apMap and apDetails, so merges through the map
                	// change the returned row; list order follows each AP's first, largest SSID
                	// row, not its total.
                	apMap.put(apName, devProps);
                	apDetails.add(devProps);
                }
            }
        }
       catch(Exception e){
		   	e.printStackTrace();
	   }finally{
		   	OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
	   	}
       return apDetails;
    }
    /**
     * Returns JOIN text restricting rows by logical group, business view or user, or an empty
     * string when none applies; columnAlias names the ManagedObject whose NAME is matched against
     * group members.
     */
    private String appendFilterQuery(ReportParams params, String columnAlias)
    {
    	String appendQuery = "";
    	// The branches are exclusive and checked in priority order, so a nonzero logicalGroupId
    	// wins over bview, and bview over userName; the bview and userName joins each add exactly
    	// one placeholder.
    	if (params.logicalGroupId != 0) {
			appendQuery +=  ReportUtil.getLogicalGroupCriteriaForDevice(params,columnAlias);
		}
    	else if(params.bview != null) {
    		appendQuery +=" INNER JOIN GroupTable as GT ON "+columnAlias+".NAME=GT.MEMBERNAME AND GT.NAME=?";
    	}else if(params.userName != null) {
    		appendQuery += " INNER JOIN GroupTable as GT ON "+columnAlias+".NAME=GT.MEMBERNAME inner join BusinessViewDetails on GT.NAME=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=?";
    	}
    	return appendQuery;
    }
    
    /**
     * Binds values in placeholder order: at most one filter value, then the organisation MOID,
     * then the model pattern; for a query with only an orgMoid, that value lands at index 1.
     */
    private void setValueInPreparedStatement(PreparedStatement ps, ReportParams params, String deviceModel) throws Exception {
    	int i = 0;
    	// The bview/userName branch mirrors appendFilterQuery's else-if order. When logicalGroupId
    	// is nonzero the filter SQL comes from ReportUtil instead, so no bview or userName
    	// value is bound here, and both sides agree on which filter applies.
    	if (params.logicalGroupId == 0 && params.bview != null) {
			i++;
			ps.setString(i, params.bview);
		}else if (params.logicalGroupId == 0 && params.userName != null) {
			i++;
			ps.setString(i, params.userName);
		}
    	if (params.orgMoid != null) {
    		i++;
    		// A non-numeric orgMoid throws NumberFormatException here, which the calling method
    		// catches, giving an empty result.
    		ps.setLong(i, Long.parseLong(params.orgMoid));
    	}
    	if (deviceModel != null) {
    		i++;
    		ps.setString(i, deviceModel);
    	}
    }

	/**
	 * Reports success without reading or writing anything.
	 */
	@Override
	public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) throws ReportException {
		return true;
	}
}
