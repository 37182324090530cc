package com.adventnet.me.opmanager.server.api;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Database lookups for the API that group monitor and interface data by device name.
 */
public class APIDBUtil {

    /**
     * Collects the monitors of the given devices into deviceVsMonitorsMap, one map per monitor,
     * appended to the list stored under its device name. monDevQuery is a comma-separated list of
     * device names. Every device name a query returns must already map to a list, or get() yields
     * null and add() throws. selectedMonType is either "All" or text tested with contains(), so
     * "urlMonitors,processMonitors" selects both types. A null selectedMonType selects nothing,
     * and the map comes back unchanged.
     */
    private Map getDeviceVsMonitorsMap( String monDevQuery, String selectedMonType, Map<String, ArrayList> deviceVsMonitorsMap)
    {
		new StringBuffer();
		ResultSet rs = null;
		PreparedStatement ps = null;
		// The database name is read once, and only the server monitor query depends on it.
		String dbType = PureServerUtils.getDatabaseName();
		try{
			OpManagerLogger.printLog(4, "Device Monitors View monDevQuery:"+monDevQuery);
			if(selectedMonType != null) {
				// Names are split on commas without trimming, so spaces around a name stay part of
				// it.
				String[] nameArray = monDevQuery.split(",");
				//performanceMonitors View
				if ((selectedMonType.equals("All"))||(selectedMonType.contains("performanceMonitors")))
				{
					// The LEFT JOINs with IS NULL drop graphs that belong to AD, Exchange or
					// MSSQL. PROTOCOL!='SCRIPT' drops script monitors. Each of these therefore
					// appears only under its own type. min() folds all alerts of one poll into a
					// single row; a poll with no alert gets null there from the LEFT JOIN.
					String perfQuery = "SELECT min(ALERT.SEVERITY) as severity, PolledData.NAME as monitorName, GRAPHDETAILS.DISPLAYNAME as monitorDispName, PolledData.AGENT as deviceName, ManagedObject.DISPLAYNAME as DeviceDispName, PolledData.POLICYNAME as policyName, PolledData.PROTOCOL as protocol, PolledData.THRESHOLD as threshold, PolledData.ID as pollid from GRAPHTOPOLLMAP INNER JOIN PolledData ON GRAPHTOPOLLMAP.POLLID=PolledData.ID LEFT JOIN ADGRAPHS ON ADGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID LEFT JOIN XCHGMONITORS ON XCHGMONITORS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID LEFT JOIN MSSQLGRAPHS ON MSSQLGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID INNER JOIN GRAPHDETAILS ON GRAPHDETAILS.GRAPHID=GRAPHTOPOLLMAP.GRAPHID INNER JOIN MANAGEDOBJECT ON PolledData.AGENT=ManagedObject.NAME LEFT JOIN ALERT on PolledData.id=ALERT.pollid where ADGRAPHS.GRAPHID is NULL and XCHGMONITORS.GRAPHID is NULL and MSSQLGRAPHS.GRAPHID is NULL and PROTOCOL!='SCRIPT' and PolledData.NAME NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM') and ManagedObject.NAME in ( "+ReportUtil.getQueryParamsFromIdsList(monDevQuery)+") group by PolledData.NAME, GRAPHDETAILS.DISPLAYNAME, PolledData.AGENT, ManagedObject.DISPLAYNAME, PolledData.POLICYNAME, PolledData.PROTOCOL, PolledData.THRESHOLD, PolledData.ID";
					OpManagerLogger.printLog(4,"Device Monitors View performanceMonitors query:"+perfQuery);
					ps = ConnectionPool.getInstance().getPreparedStatement(perfQuery);
					// Parameters are bound in the order of the split names. The IN list built from
					// the same string must therefore hold one placeholder per name.
					for(int i = 0; i < nameArray.length; i++){
						ps.setString((i+1), nameArray[i]);
					}
					rs = getResultSet(ps);
					while(rs.next()) {
						Map perfMap = new HashMap();
						if(rs.getString(1) != null) {
							perfMap.put("monSeverity",rs.getString(1)+"");
							// The severity text is parsed with new Integer; a non-numeric value
							// throws and ends the whole scan.
							perfMap.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(new Integer(rs.getString(1)))));
						}
						else {
							// A poll with no alert has no severity and is reported with severity
							// 5.
							perfMap.put("monSeverity","5");
							perfMap.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(5)));	
						}						
						perfMap.put("monitorName",rs.getString(2)+"");
						// Appending "" turns a null column into the text "null" rather than a null
						// value.
						String displayName = rs.getString(3)+"";
						// When the policy name differs from the monitor name, the monitor name is
						// appended to the graph title. For example, title "Disk Usage" with
						// monitor name "C" gives "Disk Usage-C". The policy name column must be
						// non-null for this comparison.
						if(!rs.getString(6).equals(rs.getString(2))) {
							displayName = displayName+"-"+rs.getString(2);
						}	
						perfMap.put("monitorDispName",displayName);
						perfMap.put("deviceName",rs.getString(4)+"");
						perfMap.put("displayName",rs.getString(5)+"");
						perfMap.put("protocol",rs.getString(7)+"");
						perfMap.put("pollID",rs.getString(9));
						perfMap.put("monitorType","performanceMonitors");
						// Column 4 is PolledData.AGENT, the device name that keys the map.
						deviceVsMonitorsMap.get(rs.getString(4)).add(perfMap);
					}
				}
				//ntServiceMonitors View
				if((System.getProperty("os.name").toLowerCase().indexOf("win")!=-1) && ((selectedMonType.equals("All"))||(selectedMonType.contains("ntServiceMonitors"))))
				{
					String ntServiceQuery = "SELECT NTServices.status as severity, NTServicesDefinition.serviceName as monitorName, NTServicesDefinition.name as MonitorDispName, ManagedObject.NAME as deviceName, ManagedObject.DISPLAYNAME as DeviceDispName, NTServices.MOID as servMOID from NTServices INNER JOIN NTServicesDefinition on NTServices.ntServiceID=NTServicesDefinition.ID INNER JOIN ManagedObject on NTServices.deviceMoid=Managedobject.MOID where ManagedObject.NAME in ( "+ReportUtil.getQueryParamsFromIdsList(monDevQuery)+")";
					OpManagerLogger.printLog(4,"Device Monitors View ntServiceMonitors query:"+ntServiceQuery);
					ps = ConnectionPool.getInstance().getPreparedStatement(ntServiceQuery);
					for(int i = 0; i < nameArray.length; i++){
						ps.setString((i+1), nameArray[i]);
					}
					rs = getResultSet(ps);
					while(rs.next()) {
						Map ntServMap = new HashMap();	
						String severity = rs.getString(1);
						// Only service status "1" maps to severity 4; any other status, including
						// null, maps to 5.
						if(severity != null && severity.equals("1")) {
							ntServMap.put("monSeverity","4");
							ntServMap.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(new Integer(4))));
						}
						else {
							ntServMap.put("monSeverity","5");
							ntServMap.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(5)));
						}
						ntServMap.put("monitorName",rs.getString(2));
						ntServMap.put("monitorDispName",rs.getString(3));
						ntServMap.put("deviceName",rs.getString(4));
						ntServMap.put("displayName",rs.getString(5));
						ntServMap.put("servMOID",rs.getString(6));
						ntServMap.put("monitorType","ntServiceMonitors");
						deviceVsMonitorsMap.get(rs.getString(4)).add(ntServMap);
					}
				}
				//scriptMonitors View
				if ((selectedMonType.equals("All"))||(selectedMonType.contains("scriptMonitors")))
				{
					String scriptQuery = "SELECT min(ALERT.SEVERITY) as severity, PolledData.PREVIOUSSEVERITY as prevSeverity, PolledData.NAME as monitorName, GRAPHDETAILS.DISPLAYNAME as MonitorDispName, PolledData.AGENT as deviceName, ManagedObject.DISPLAYNAME as DeviceDispName, PolledData.THRESHOLD as threshold, PolledData.ID as pollID from GRAPHTOPOLLMAP INNER JOIN PolledData on GRAPHTOPOLLMAP.POLLID=PolledData.ID LEFT JOIN GRAPHDETAILS on GRAPHTOPOLLMAP.GRAPHID=GRAPHDETAILS.GRAPHID INNER JOIN ManagedObject on PolledData.AGENT=ManagedObject.NAME LEFT JOIN ALERT on PolledData.id=ALERT.pollid where PolledData.PROTOCOL='SCRIPT' and ManagedObject.NAME in ( "+ReportUtil.getQueryParamsFromIdsList(monDevQuery)+") group by PolledData.PREVIOUSSEVERITY, PolledData.NAME, GRAPHDETAILS.DISPLAYNAME, PolledData.AGENT, ManagedObject.DISPLAYNAME, PolledData.Threshold, PolledData.ID";
					OpManagerLogger.printLog(4,"Device Monitors View scriptMonitors query:"+scriptQuery);
					ps = ConnectionPool.getInstance().getPreparedStatement(scriptQuery);
					for(int i = 0; i < nameArray.length; i++){
						ps.setString((i+1), nameArray[i]);
					}
					rs = getResultSet(ps);
					while(rs.next()) {
						Map scriptMap = new HashMap();
						// Severity starts at 5 and becomes 4 when the previous severity was 4. It
						// is replaced by the alert severity only when thresholds are enabled and
						// an alert exists. For example, previous 4 with threshold "false" gives 4,
						// while previous 4 with threshold "true" and alert 2 gives 2.
						String monSeverity = "5";
						String prevSeverity = rs.getString(2);
						if((prevSeverity != null && prevSeverity.equals("4"))) {
							monSeverity = prevSeverity;						
						}
						String threshold = rs.getString(7);
						if(threshold!=null && (threshold.equalsIgnoreCase("true"))) {
							if(rs.getString(1) != null) {
								monSeverity = rs.getString(1);
							}													
						}
						scriptMap.put("monSeverity",monSeverity);
						scriptMap.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(new Integer(monSeverity))));
						scriptMap.put("monitorName",rs.getString(3));
						scriptMap.put("monitorDispName",rs.getString(4));
						scriptMap.put("deviceName",rs.getString(5));
						scriptMap.put("displayName",rs.getString(6));
						scriptMap.put("pollID",rs.getString(8));
						scriptMap.put("monitorType","scriptMonitors");
						deviceVsMonitorsMap.get(rs.getString(5)).add(scriptMap);
					}
				}
				//urlMonitors View
				if ((selectedMonType.equals("All"))||(selectedMonType.contains("urlMonitors")))
				{
					// PARENTKEY is compared with the text 'NULL', not with SQL NULL. For URL
					// monitors the device name is the URL object's parent key.
					String urlQuery = "SELECT ManagedObject.STATUS as severity, ManagedObject.NAME as monitorName, ManagedObject.DISPLAYNAME as monitorDispName, ManagedObject.PARENTKEY as deviceName, UrlObject.URL AS url from UrlObject INNER JOIN ManagedObject ON URLObject.NAME = ManagedObject.NAME where PARENTKEY != 'NULL' and TYPE = 'URL' and ManagedObject.PARENTKEY in ( "+ReportUtil.getQueryParamsFromIdsList(monDevQuery)+")";
					OpManagerLogger.printLog(4,"Device Monitors View urlMonitors query:"+urlQuery);
					ps = ConnectionPool.getInstance().getPreparedStatement(urlQuery);
					for(int i = 0; i < nameArray.length; i++){
						ps.setString((i+1), nameArray[i]);
					}
					rs = getResultSet(ps);
					while(rs.next()) {
						Map urlMap = new HashMap();
						urlMap.put("monSeverity",rs.getString(1));
						// getInt returns 0 for a null status, while monSeverity keeps the null.
						urlMap.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(rs.getInt(1))));
						urlMap.put("monitorName",rs.getString(2));
						urlMap.put("monitorDispName",rs.getString(3));
						urlMap.put("deviceName",rs.getString(4));
						urlMap.put("url",rs.getString(5));
						// The name is lowercased and its dots are turned into underscores, e.g.
						// "Web.Portal" becomes "web_portal".
						urlMap.put("urlUnique",rs.getString(2).toLowerCase().replace('.','_'));
						urlMap.put("monitorType","urlMonitors");
						deviceVsMonitorsMap.get(rs.getString(4)).add(urlMap);
					}
				}
				//fileMonitors View
				if(System.getProperty("os.name").toLowerCase().indexOf("win")!=-1){
					if ((selectedMonType.equals("All"))||(selectedMonType.contains("fileMonitors")))
					{
						String fileQuery = "SELECT min(filemonitorstatus.status) as severity, filemonitors.monitorname as MonitorDispName, ManagedObject.NAME as deviceName, ManagedObject.DISPLAYNAME as displayName, filemonitors.filemonitorid as fileID from filemonitors INNER JOIN filemonitorsvsmoid on filemonitors.filemonitorid=filemonitorsvsmoid.filefoldermonitorid INNER JOIN filemonitorstatus on filemonitors.filemonitorid=filemonitorstatus.filemonitorid INNER JOIN MANAGEDOBJECT on filemonitorsvsmoid.deviceid=ManagedObject.moid where ManagedObject.NAME in ( "+ReportUtil.getQueryParamsFromIdsList(monDevQuery)+") GROUP by filemonitors.filemonitorid, filemonitors.monitorname, ManagedObject.NAME, ManagedObject.DISPLAYNAME";
						OpManagerLogger.printLog(4,"Device Monitors View fileMonitors query:"+fileQuery);
						ps = ConnectionPool.getInstance().getPreparedStatement(fileQuery);
						for(int i = 0; i < nameArray.length; i++){
							ps.setString((i+1), nameArray[i]);
						}
						rs = getResultSet(ps);
						while(rs.next()) {
							Map fileMap = new HashMap();
							fileMap.put("monSeverity",rs.getString(1));
							fileMap.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(rs.getInt(1))));
							fileMap.put("monitorDispName",rs.getString(2));
							fileMap.put("deviceName",rs.getString(3));
							fileMap.put("displayName",rs.getString(4));
							fileMap.put("fileID",rs.getString(5));
							fileMap.put("monitorType","fileMonitors");
							deviceVsMonitorsMap.get(rs.getString(3)).add(fileMap);
						}
					}
				//folderMonitors View
				if ((selectedMonType.equals("All"))||(selectedMonType.contains("folderMonitors")))
				{
					// This block is still inside the Windows check above, so folder monitors are
					// also listed only on Windows. Folder status is read from filemonitorstatus,
					// matched by the folder monitor's ID in its filemonitorid column.
					String folderQuery = "select min(filemonitorstatus.status) as severity, foldermonitors.monitorname as MonitorDispName, ManagedObject.NAME as deviceName, ManagedObject.DISPLAYNAME as displayName, foldermonitors.foldermonitorid as folderID from foldermonitors INNER JOIN filemonitorsvsmoid on foldermonitors.foldermonitorid=filemonitorsvsmoid.filefoldermonitorid INNER JOIN filemonitorstatus on foldermonitors.foldermonitorid=filemonitorstatus.filemonitorid INNER JOIN MANAGEDOBJECT on filemonitorsvsmoid.deviceid=ManagedObject.moid where ManagedObject.NAME in ( "+ReportUtil.getQueryParamsFromIdsList(monDevQuery)+") GROUP by foldermonitors.foldermonitorid, foldermonitors.monitorname, ManagedObject.NAME, ManagedObject.DISPLAYNAME";				
					OpManagerLogger.printLog(4,"Device Monitors View folderMonitors query:"+folderQuery);
					ps = ConnectionPool.getInstance().getPreparedStatement(folderQuery);
					for(int i = 0; i < nameArray.length; i++){
						ps.setString((i+1), nameArray[i]);
					}
					rs = getResultSet(ps);
					while(rs.next()) {
						Map folderMap = new HashMap();
						folderMap.put("monSeverity",rs.getString(1));
						folderMap.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(rs.getInt(1))));
						folderMap.put("monitorDispName",rs.getString(2));
						folderMap.put("deviceName",rs.getString(3));
						folderMap.put("displayName",rs.getString(4));
						folderMap.put("folderID",rs.getString(5));
						folderMap.put("monitorType","folderMonitors");
						deviceVsMonitorsMap.get(rs.getString(3)).add(folderMap);
					}
				}
				}
				//serverMonitors View
				if ((selectedMonType.equals("All"))||(selectedMonType.contains("serverMonitors")))
				{
					// The outer query lists every service under the given devices. The LEFT JOIN
					// adds an alert severity only where a 'stat' poll with thresholds enabled has
					// an alert whose entity is "<poll ID>_<type>". For example, poll 42 of type
					// HTTP matches entity "42_HTTP". A service that matches several alerts yields
					// one row per alert.
					String serviceQuery = "SELECT alertTable.alertSeverity as alertSeverity, serviceTable.serviceStatus as serviceStatus, serviceTable.monitorName as MonitorName, serviceTable.type as MonitorDispName, serviceTable.deviceName as deviceName, serviceTable.portNo as portNo, serviceTable.moid as moid from (select InetService.NAME as monitorName,ManagedObject.STATUS as serviceStatus, ManagedObject.MOID as moid, InetService.INTERFACENAME as interfaceName, InetService.PORTNO as portNo, ManagedObject.TYPE as type, ManagedObject.PARENTKEY as deviceName from InetService INNER JOIN ManagedObject on InetService.NAME=ManagedObject.NAME where ManagedObject.PARENTKEY in ( "+ReportUtil.getQueryParamsFromIdsList(monDevQuery)+")) as serviceTable LEFT JOIN (SELECT InetService.NAME as serviceName, Alert.SEVERITY as alertSeverity from InetService INNER JOIN ManagedObject on InetService.NAME=ManagedObject.NAME INNER JOIN PolledData on InetService.INTERFACENAME=PolledData.AGENT INNER JOIN ALERT on InetService.INTERFACENAME=Alert.SOURCE where PolledData.NAME='stat' and Alert.ENTITY=";
					// MSSQL builds the entity text with CAST and +, while other databases use
					// concat(). Both forms must produce the same "<poll ID>_<type>" text.
					if(dbType.equalsIgnoreCase("MSSQL")) {
						serviceQuery += " CAST(PolledData.ID as varchar)+'_'+ManagedObject.TYPE ";
					}
					else {
						serviceQuery += " concat(PolledData.ID,'_',ManagedObject.TYPE) ";
					}					
					serviceQuery += " and PolledData.THRESHOLD='true') AS alertTable on alertTable.serviceName=serviceTable.monitorName";
					OpManagerLogger.printLog(4,"Device Monitors View serverMonitors query:"+serviceQuery);
					ps = ConnectionPool.getInstance().getPreparedStatement(serviceQuery);
					for(int i = 0; i < nameArray.length; i++){
						ps.setString((i+1), nameArray[i]);
					}
					rs = getResultSet(ps);
					while(rs.next()) {
						Map serverMap = new HashMap();
						String alertSeverity = rs.getString(1);
						String monSeverity = rs.getString(2);
						// The alert severity overrides the service status unless it is null or
						// "5".
						if(alertSeverity!= null && !(alertSeverity.equals("5"))) {
							monSeverity = alertSeverity;
						}
						serverMap.put("monSeverity",monSeverity);
						serverMap.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(new Integer(monSeverity))));
						serverMap.put("monitorName",rs.getString(3));
						serverMap.put("monitorDispName",rs.getString(4));
						serverMap.put("deviceName",rs.getString(5));
						serverMap.put("portNo",rs.getString(6));
						// Column 7 is the service's ManagedObject MOID, and it is stored under
						// pollID.
						serverMap.put("pollID",rs.getString(7));
						serverMap.put("monitorType","serverMonitors");
						deviceVsMonitorsMap.get(rs.getString(5)).add(serverMap);
					}
				}
				//processMonitors View
				if ((selectedMonType.equals("All"))||(selectedMonType.contains("processMonitors")))
				{
					String processQuery = "select ProcessStatus.STATUS as severity, ProcessDetails.PROCESSNAME as monitorName, ProcessDetails.PROCESSNAME as MonitorDispName, ManagedObject.NAME as deviceName, ManagedObject.DISPLAYNAME as DeviceDispName, ProcessDetails.ID as procID from ProcessDetails INNER JOIN ProcessStatus on ProcessDetails.ID=ProcessStatus.ID INNER JOIN ManagedObject on ProcessDetails.DEVICEID=ManagedObject.MOID where ManagedObject.NAME in ( "+ReportUtil.getQueryParamsFromIdsList(monDevQuery)+")";
					OpManagerLogger.printLog(4,"Device Monitors View processMonitors query:"+processQuery);
					ps = ConnectionPool.getInstance().getPreparedStatement(processQuery);
					for(int i = 0; i < nameArray.length; i++){
						ps.setString((i+1), nameArray[i]);
					}
					rs = getResultSet(ps);
					while(rs.next()) {
						Map processMap = new HashMap();
						processMap.put("monSeverity",rs.getString(1));
						processMap.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(rs.getInt(1))));
						processMap.put("monitorName",rs.getString(2));
						processMap.put("monitorDispName",rs.getString(3));
						processMap.put("deviceName",rs.getString(4));
						processMap.put("displayName",rs.getString(5));
						processMap.put("procID",rs.getString(6));
						processMap.put("monitorType","processMonitors");
						deviceVsMonitorsMap.get(rs.getString(4)).add(processMap);
					}
				}
				// The AD, Exchange and MSSQL monitor and service sections run only when os.name
				// contains "win".
				if(System.getProperty("os.name").toLowerCase().indexOf("win")!=-1)
				{
					//adMonitors View
					if ((selectedMonType.equals("All"))||(selectedMonType.contains("adMonitors")))
					{
						String adQuery = "SELECT min(ALERT.SEVERITY) as severity, PolledData.NAME as monitorName, GRAPHDETAILS.DISPLAYNAME as MonitorDispName, PolledData.AGENT as deviceName, ManagedObject.DISPLAYNAME as DeviceDispName, PolledData.THRESHOLD as threshold, PolledData.ID as pollID from GRAPHTOPOLLMAP INNER JOIN PolledData ON GRAPHTOPOLLMAP.POLLID=PolledData.ID INNER JOIN ADGRAPHS ON ADGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID INNER JOIN GRAPHDETAILS on GRAPHDETAILS.GRAPHID=GRAPHTOPOLLMAP.GRAPHID INNER JOIN MANAGEDOBJECT ON PolledData.AGENT=ManagedObject.NAME LEFT JOIN ALERT on PolledData.id=ALERT.pollid where ManagedObject.NAME in ( "+ReportUtil.getQueryParamsFromIdsList(monDevQuery)+") group by PolledData.NAME, GRAPHDETAILS.DISPLAYNAME, PolledData.AGENT, ManagedObject.DISPLAYNAME, PolledData.THRESHOLD, PolledData.ID";
						OpManagerLogger.printLog(4,"Device Monitors View adMonitors query:"+adQuery);
						ps = ConnectionPool.getInstance().getPreparedStatement(adQuery);
						for(int i = 0; i < nameArray.length; i++){
							ps.setString((i+1), nameArray[i]);
						}
						rs = getResultSet(ps);
						while(rs.next()) {
							Map adMap = new HashMap();
							String threshold = rs.getString(6);
							// The alert severity counts only when thresholds are enabled for the
							// poll. Otherwise, or when there is no alert, severity is 5.
							if(threshold!=null && (threshold.equalsIgnoreCase("true"))) {
								if(rs.getString(1) != null) {
									adMap.put("monSeverity",rs.getString(1)+"");
									adMap.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(new Integer(rs.getString(1)))));
								}
								else {
									adMap.put("monSeverity","5");
									adMap.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(5)));
								}	
							}
							else {
								adMap.put("monSeverity","5");
								adMap.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(5)));
							}
							adMap.put("monitorName",rs.getString(2));
							adMap.put("monitorDispName",rs.getString(3));
							adMap.put("deviceName",rs.getString(4));
							adMap.put("displayName",rs.getString(5));
							adMap.put("pollID",rs.getString(7));
							adMap.put("monitorType","adMonitors");
							deviceVsMonitorsMap.get(rs.getString(4)).add(adMap);
						}
					}
					//exchangeMonitors View
					if ((selectedMonType.equals("All"))||(selectedMonType.contains("exchangeMonitors")))
					{
						String exQuery = "SELECT min(ALERT.SEVERITY) as severity, PolledData.NAME as monitorName, GRAPHDETAILS.DISPLAYNAME as MonitorDispName, PolledData.AGENT as deviceName, ManagedObject.DISPLAYNAME as DeviceDispName, PolledData.THRESHOLD as threshold, PolledData.ID as pollID from GRAPHTOPOLLMAP INNER JOIN PolledData ON GRAPHTOPOLLMAP.POLLID=PolledData.ID INNER JOIN XCHGMONITORS ON XCHGMONITORS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID INNER JOIN GRAPHDETAILS on GRAPHDETAILS.GRAPHID=GRAPHTOPOLLMAP.GRAPHID INNER JOIN MANAGEDOBJECT ON PolledData.AGENT=ManagedObject.NAME LEFT JOIN ALERT on PolledData.id=ALERT.pollid where ManagedObject.NAME in ( "+ReportUtil.getQueryParamsFromIdsList(monDevQuery)+") group by PolledData.NAME, GRAPHDETAILS.DISPLAYNAME, PolledData.AGENT, ManagedObject.DISPLAYNAME, PolledData.THRESHOLD, PolledData.ID";
						OpManagerLogger.printLog(4,"Device Monitors View exchangeMonitors query:"+exQuery);
						ps = ConnectionPool.getInstance().getPreparedStatement(exQuery);
						for(int i = 0; i < nameArray.length; i++){
							ps.setString((i+1), nameArray[i]);
						}
						rs = getResultSet(ps);
						while(rs.next()) {
							Map exchMap = new HashMap();
							String threshold = rs.getString(6);
							// The same threshold rule as for AD monitors applies: an alert
							// severity is used only when thresholds are enabled.
							if(threshold!=null && (threshold.equalsIgnoreCase("true"))) {
								if(rs.getString(1) != null) {
									exchMap.put("monSeverity",rs.getString(1)+"");
									exchMap.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(new Integer(rs.getString(1)))));
								}
								else {
									exchMap.put("monSeverity","5");
									exchMap.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(5)));
								}	
							}
							else {
								exchMap.put("monSeverity","5");
								exchMap.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(5)));
							}
							exchMap.put("monitorName",rs.getString(2));
							exchMap.put("monitorDispName",rs.getString(3));
							exchMap.put("deviceName",rs.getString(4));
							exchMap.put("displayName",rs.getString(5));
							exchMap.put("pollID",rs.getString(7));
							exchMap.put("monitorType","exchangeMonitors");
							deviceVsMonitorsMap.get(rs.getString(4)).add(exchMap);
						}
					}
					//mssqlMonitors View
					if ((selectedMonType.equals("All"))||(selectedMonType.contains("mssqlMonitors")))
					{
						String mssqlQuery = "SELECT min(ALERT.SEVERITY) as severity, PolledData.NAME as monitorName, GRAPHDETAILS.DISPLAYNAME as MonitorDispName, PolledData.AGENT as deviceName, ManagedObject.DISPLAYNAME as DeviceDispName, PolledData.THRESHOLD as threshold, PolledData.ID as pollID from GRAPHTOPOLLMAP INNER JOIN PolledData ON GRAPHTOPOLLMAP.POLLID=PolledData.ID INNER JOIN MSSQLGRAPHS ON MSSQLGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID INNER JOIN GRAPHDETAILS on GRAPHDETAILS.GRAPHID=GRAPHTOPOLLMAP.GRAPHID INNER JOIN MANAGEDOBJECT ON PolledData.AGENT=ManagedObject.NAME LEFT JOIN ALERT on PolledData.id=ALERT.pollid where ManagedObject.NAME in ( "+ReportUtil.getQueryParamsFromIdsList(monDevQuery)+") group by PolledData.NAME, GRAPHDETAILS.DISPLAYNAME, PolledData.AGENT, ManagedObject.DISPLAYNAME, PolledData.THRESHOLD, PolledData.ID";
						OpManagerLogger.printLog(4,"Device Monitors View mssqlMonitors query:"+mssqlQuery);
						ps = ConnectionPool.getInstance().getPreparedStatement(mssqlQuery);
						for(int i = 0; i < nameArray.length; i++){
							ps.setString((i+1), nameArray[i]);
						}
						rs = getResultSet(ps);
						while(rs.next()) {
							Map mssqlMap = new HashMap();
							String threshold = rs.getString(6);
							// The same threshold rule as for AD monitors applies: an alert
							// severity is used only when thresholds are enabled.
							if(threshold!=null && (threshold.equalsIgnoreCase("true"))) {
								if(rs.getString(1) != null) {
									mssqlMap.put("monSeverity",rs.getString(1)+"");
									mssqlMap.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(new Integer(rs.getString(1)))));	
								}
								else {
									mssqlMap.put("monSeverity","5");
									mssqlMap.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(5)));	
								}
							}
							else {
								mssqlMap.put("monSeverity","5");
								mssqlMap.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(5)));	
							}
							mssqlMap.put("monitorName",rs.getString(2));
							mssqlMap.put("monitorDispName",rs.getString(3));
							mssqlMap.put("deviceName",rs.getString(4));
							mssqlMap.put("displayName",rs.getString(5));
							mssqlMap.put("pollID",rs.getString(7));
							mssqlMap.put("monitorType","mssqlMonitors");
							deviceVsMonitorsMap.get(rs.getString(4)).add(mssqlMap);
						}
					}
					//adServices View
					if ((selectedMonType.equals("All"))||(selectedMonType.contains("adServices")))
					{
						// A service counts as an AD service only when its definition ID is listed
						// in ADServicesDefinition.
						String adServQuery = "SELECT Services.STATUS as severity, ServicesDefinition.SERVICENAME as monitorName, ServicesDefinition.DISPLAYNAME as monitorDispName, Services.PARENTDEVICENAME as deviceName, ManagedObject.DISPLAYNAME as deviceDispName, Services.MOID as servMOID from Services INNER JOIN ADServicesDefinition on Services.SERVICEDEFINITIONID=ADServicesDefinition.SERVICEDEFINITIONID INNER JOIN ServicesDefinition on ServicesDefinition.SERVICEDEFINITIONID=ADServicesDefinition.SERVICEDEFINITIONID INNER JOIN ManagedObject on Services.PARENTDEVICENAME=ManagedObject.NAME where ManagedObject.NAME in ( "+ReportUtil.getQueryParamsFromIdsList(monDevQuery)+")";						
						OpManagerLogger.printLog(4,"Device Monitors View adServices query:"+adServQuery);
						ps = ConnectionPool.getInstance().getPreparedStatement(adServQuery);
						for(int i = 0; i < nameArray.length; i++){
							ps.setString((i+1), nameArray[i]);
						}
						rs = getResultSet(ps);
						while(rs.next()) {
							Map adServMap = new HashMap();
							adServMap.put("monSeverity",rs.getString(1));
							adServMap.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(rs.getInt(1))));
							adServMap.put("monitorName",rs.getString(2));
							adServMap.put("monitorDispName",rs.getString(3));
							adServMap.put("deviceName",rs.getString(4));
							adServMap.put("displayName",rs.getString(5));
							adServMap.put("servMOID",rs.getString(6));
							adServMap.put("monitorType","adServices");
							deviceVsMonitorsMap.get(rs.getString(4)).add(adServMap);
						}
					}
					//exchangeServices View
					if ((selectedMonType.equals("All"))||(selectedMonType.contains("exchangeServices")))
					{
						// The join on OpManagerObject.Exchange = XCHGSERVICES.VERSION keeps only
						// the service definitions for the Exchange version recorded for the
						// device.
						String exServQuery = "SELECT Services.STATUS as severity, ServicesDefinition.SERVICENAME as monitorName, ServicesDefinition.DISPLAYNAME as monitorDispName, Services.PARENTDEVICENAME as deviceName, ManagedObject.DISPLAYNAME as deviceDispName, Services.MOID as servMOID from XCHGSERVICES INNER JOIN Services on Services.SERVICEDEFINITIONID=XCHGSERVICES.SERVICEDEFINITIONID INNER JOIN ServicesDefinition on ServicesDefinition.SERVICEDEFINITIONID=Services.SERVICEDEFINITIONID INNER JOIN ManagedObject on Services.PARENTDEVICENAME=ManagedObject.NAME INNER JOIN OpManagerObject on Services.PARENTDEVICENAME=OpManagerObject.NAME where OpManagerObject.Exchange=XCHGSERVICES.VERSION and ManagedObject.NAME in ( "+ReportUtil.getQueryParamsFromIdsList(monDevQuery)+")";
						OpManagerLogger.printLog(4,"Device Monitors View exchangeServices query:"+exServQuery);
						ps = ConnectionPool.getInstance().getPreparedStatement(exServQuery);
						for(int i = 0; i < nameArray.length; i++){
							ps.setString((i+1), nameArray[i]);
						}
						rs = getResultSet(ps);
						while(rs.next()) {
							Map exchServMap = new HashMap();
							exchServMap.put("monSeverity",rs.getString(1));
							exchServMap.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(rs.getInt(1))));
							exchServMap.put("monitorName",rs.getString(2));
							exchServMap.put("monitorDispName",rs.getString(3));
							exchServMap.put("deviceName",rs.getString(4));
							exchServMap.put("displayName",rs.getString(5));
							exchServMap.put("servMOID",rs.getString(6));
							exchServMap.put("monitorType","exchangeServices");
							deviceVsMonitorsMap.get(rs.getString(4)).add(exchServMap);
						}
					}
					//mssqlServices View
					if ((selectedMonType.equals("All"))||(selectedMonType.contains("mssqlServices")))
					{
						// A service counts as an MSSQL service only when its definition ID is
						// listed in MSSQLServicesDefinition.
						String mssqlServQuery = "SELECT Services.STATUS as severity, ServicesDefinition.SERVICENAME as monitorName, ServicesDefinition.DISPLAYNAME as monitorDispName, Services.PARENTDEVICENAME as deviceName, ManagedObject.DISPLAYNAME as deviceDispName, Services.MOID as servMOID from Services INNER JOIN MSSQLServicesDefinition on Services.SERVICEDEFINITIONID=MSSQLServicesDefinition.SERVICEDEFINITIONID INNER JOIN ServicesDefinition on ServicesDefinition.SERVICEDEFINITIONID=MSSQLServicesDefinition.SERVICEDEFINITIONID INNER JOIN ManagedObject on Services.PARENTDEVICENAME=ManagedObject.NAME where ManagedObject.NAME in ( "+ReportUtil.getQueryParamsFromIdsList(monDevQuery)+")";
						OpManagerLogger.printLog(4,"Device Monitors View mssqlServices query:"+mssqlServQuery);
						ps = ConnectionPool.getInstance().getPreparedStatement(mssqlServQuery);
						for(int i = 0; i < nameArray.length; i++){
							ps.setString((i+1), nameArray[i]);
						}
						rs = getResultSet(ps);
						while(rs.next()) {
							Map mssqlServMap = new HashMap();
							mssqlServMap.put("monSeverity",rs.getString(1));
							mssqlServMap.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(rs.getInt(1))));
							mssqlServMap.put("monitorName",rs.getString(2));
							mssqlServMap.put("monitorDispName",rs.getString(3));
							mssqlServMap.put("deviceName",rs.getString(4));
							mssqlServMap.put("displayName",rs.getString(5));
							mssqlServMap.put("servMOID",rs.getString(6));
							mssqlServMap.put("monitorType","mssqlServices");
							deviceVsMonitorsMap.get(rs.getString(4)).add(mssqlServMap);
						}
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
			return deviceVsMonitorsMap;
		}
		finally{
			OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs,ps);
		}	
		return deviceVsMonitorsMap;
	}
	/**
	 * Returns the interface maps whose device name equals devName. Because the map is keyed by
	 * interface, every entry is scanned. A null or empty devName gives an empty list. Any failure
	 * is printed, and the list built so far is returned. The result order follows the map's key
	 * iteration order.
	 */
	private List getInterfacesForDevice(Map<Map,String> devVsIntfMap,String devName) {
		List intfList = new ArrayList();
		try {
			if(devName != null && !"".equals(devName)) 
			{
				for(Map key : devVsIntfMap.keySet())
				{
					if(devName.equals(devVsIntfMap.get(key)))
					{
						intfList.add(key);
					}
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return intfList;
	}

}
