/*
 * Builds a VPN tunnel summary report. generateReport sets the page, headers and a report-type
 * marker, then takes its rows from getVPNSummary. getVPNSummary runs one SQL query that joins VPN
 * tunnel rows with device, topology, poll and stats tables, then folds the rows into one map per
 * device holding a list per tunnel instance. The SQL filter text from appendFilterQuery and the
 * values bound by setValueInPreparedStatement must line up placeholder for placeholder.
 * getVPNPolledData fills the status, traffic and uptime slots of a tunnel list from single polled
 * values.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.VPNDBUtil;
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
import java.util.Set;

import test.VPNConstants;

public class VPNReports implements ReportDataSource {
	
	/**
	 * Returns true without reading or changing appdb, so copying always reports success.
	 */
	@Override
	public boolean copyAs(Object originalID, Object toCopyID, DataObject appdb) throws ReportException {
		return true;
	}

	@Override
	public ReportResponse generateReport(ReportParams params) throws DataNotFoundException {
		ReportResponse toRet = new ReportResponse();
		toRet.pageDef = "vpnSummary";
		// Header order is device name, status, IP, type, tunnels and route; the client page named
		// above reads the row maps.
		toRet.headers = new ArrayList(Arrays.asList(NmsUtil.GetString("webclient.reports.tags.DeviceName"), NmsUtil.GetString("webclient.topo.actions.deviceinfo.status"), NmsUtil.GetString("webclient.report.nutanix.header.ipaddress"), NmsUtil.GetString("webclient.admin.devices.DeviceType"),NmsUtil.GetString("webclient.opm.report.tunnels"), NmsUtil.GetString("NFAWidget.routVia")));
		
		Map additionalData = new HashMap();
		additionalData.put("vpnReportType", "VPNSummaryReport");
		toRet.additionalRespData = additionalData;
		toRet.reportData = getVPNSummary(params);
		return toRet;
	}
	
	/**
	 * Returns one map per device, holding name, display name, status string, IP, type, interface
	 * count, tunnelCount and vpnDetails. On any exception the stack trace is printed and whatever
	 * list was built so far is returned, usually an empty one.
	 */
	private List getVPNSummary(ReportParams params) {
		PreparedStatement ps= null;
		ResultSet rs =null;
		List response = new ArrayList();
		try
		{
			String statsTableName = ReportUtil.getInstance().getTodayRawTableName();
			String query = null;
			// Picks between two query shapes by server role; the first reads today's raw table,
			// the second reads the current hourly stats tables.
			if(!NmsUtil.isMSPCentral && 1!= NmsUtil.getServerRole())
			{
				// For each poll ID of a matching VPN device, finds the latest sample time in
				// today's raw table. Its own placeholder comes first in the final SQL.
				String subQuery  = "(Select pd.ID, max(st.TTIME) as MAXTIME from VPNTUNNELDETAILS vpn INNER JOIN ManagedObject mo on vpn.DEVICENAME=mo.NAME INNER JOIN"
						+ " TopoObject topo on mo.NAME=topo.NAME INNER JOIN PolledData pd on mo.NAME=pd.AGENT INNER JOIN GRAPHTOPOLLMAP map on pd.ID=map.POLLID INNER JOIN"
			   			+ " VENDORSUBCATEGORYDETAILS vendor on map.GRAPHID=vendor.GRAPHID and vendor.SUBCATEGORYNAME=? inner join "+statsTableName+" st on pd.ID=st.POLLID group by pd.ID) as maxTimes";
				// Each row is one tunnel paired with one poll of its device. The LEFT JOINs keep
				// tunnels with no stats sample, so VALUE can be NULL. INTFCOUNT counts a node's IP
				// addresses that also have an SnmpInterface row.
				query = "SELECT mo.NAME, mo.DISPLAYNAME, mo.STATUS, topo.IPADDRESS, mo.TYPE, IntfDetails.INTFCOUNT, vpn.TUNNELHOSTNAME, vpn.ENCRYPTIONPROTOCOL, vpn.HASHINGPROTOCOL, vpn.INSTANCE, IntfDetails.INTFCOUNT, "
			   			+ "pd.ID, pd.NAME as PDNAME, stats.VAL as VALUE from VPNTUNNELDETAILS vpn INNER JOIN ManagedObject mo on vpn.DEVICENAME=mo.NAME INNER JOIN TopoObject topo on mo.NAME=topo.NAME INNER JOIN"
			   			+ " PolledData pd on mo.NAME=pd.AGENT INNER JOIN GRAPHTOPOLLMAP map on pd.ID=map.POLLID INNER JOIN VENDORSUBCATEGORYDETAILS vendor on "
			   			+ "map.GRAPHID=vendor.GRAPHID LEFT JOIN "+subQuery+" ON pd.ID=maxTimes.ID LEFT JOIN "+statsTableName+" stats on pd.ID=stats.POLLID AND stats.INSTANCE=vpn.INSTANCE AND stats.TTIME=maxTimes.MAXTIME LEFT JOIN (SELECT IpAddress.PARENTNODE, "			   			
			   			+ "count(IpAddress.NAME) as INTFCOUNT from IpAddress inner join SnmpInterface on SnmpInterface.NAME=IpAddress.NAME  group by IpAddress.PARENTNODE) as IntfDetails "
			   			+ "on IntfDetails.PARENTNODE=mo.NAME "+appendFilterQuery(params,"mo")+" WHERE vendor.SUBCATEGORYNAME=? ";
				NmsUtil.relapi.getConnectionPool();
				ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
				// Passing true binds the subquery's placeholder before the filter and WHERE
				// placeholders.
				setValueInPreparedStatement(ps, params, true);
			}
			else
			{
				long endTime = System.currentTimeMillis(); 
				// 3600000 ms is one hour, so only samples from the last hour up to now are joined.
				long startTime = endTime -3600000l;//for last one hour.
				statsTableName = DynamicTableHandler.getInstance().getCurrentHourlyStatsTables();
				// The time bounds go into the SQL as numbers, not placeholders, so the bindings
				// below don't change.
				String statsCriteria = " AND stats.TTIME BETWEEN "+startTime+" AND "+endTime+" ";
				query = "SELECT mo.NAME, mo.DISPLAYNAME, mo.STATUS, topo.IPADDRESS, mo.TYPE, IntfDetails.INTFCOUNT, vpn.TUNNELHOSTNAME, vpn.ENCRYPTIONPROTOCOL, vpn.HASHINGPROTOCOL, vpn.INSTANCE, IntfDetails.INTFCOUNT, "
			   			+ "pd.ID, pd.NAME as PDNAME, stats.VAL as VALUE from VPNTUNNELDETAILS vpn INNER JOIN ManagedObject mo on vpn.DEVICENAME=mo.NAME INNER JOIN TopoObject topo on mo.NAME=topo.NAME INNER JOIN"
			   			+ " PolledData pd on mo.NAME=pd.AGENT INNER JOIN GRAPHTOPOLLMAP map on pd.ID=map.POLLID INNER JOIN VENDORSUBCATEGORYDETAILS vendor on "
			   			+ "map.GRAPHID=vendor.GRAPHID LEFT JOIN "+statsTableName+" stats on pd.ID=stats.POLLID AND stats.INSTANCE=vpn.INSTANCE "+statsCriteria+" LEFT JOIN (SELECT IpAddress.PARENTNODE, "			   			
			   			+ "count(IpAddress.NAME) as INTFCOUNT from IpAddress inner join SnmpInterface on SnmpInterface.NAME=IpAddress.NAME  group by IpAddress.PARENTNODE) as IntfDetails "
			   			+ "on IntfDetails.PARENTNODE=mo.NAME "+appendFilterQuery(params,"mo")+" WHERE vendor.SUBCATEGORYNAME=? ";
				NmsUtil.relapi.getConnectionPool();
				ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
				setValueInPreparedStatement(ps, params, false);
				
			}
			rs=APIDBUtil.getInstance().getResultSet(ps);
			// Keyed by device NAME. Each value is the device map, whose "vpnDetails" entry maps a
			// tunnel INSTANCE to its seven-slot list.
			Map resultMap = new HashMap();
			while(rs.next())
			{
				Map<String,List> vpnDetails = new HashMap<String,List>();
				Map fwDevDetails = new HashMap();				
				rs.getLong("ID");
				String name = rs.getString("NAME");
				String instance = rs.getString("INSTANCE");
				// The first row for a device builds its map; later rows either add a new tunnel
				// instance or update an existing one.
				if(resultMap.containsKey(name)){
					
					fwDevDetails = (Map)resultMap.get(name);
					vpnDetails = (Map<String, List>)fwDevDetails.get("vpnDetails");
					List vpnList = new ArrayList();
					if(!vpnDetails.containsKey(instance)){						
						vpnList.add(0, rs.getString("TUNNELHOSTNAME"));
						String encryption = rs.getString("ENCRYPTIONPROTOCOL");
						if(encryption == null) {
							encryption = "NA";
						}
						String hash = rs.getString("HASHINGPROTOCOL");;
						if(hash == null) {
							hash = "NA";
						}
						vpnList.add(1, encryption);
						vpnList.add(2, hash);
						// Slots start as host, encryption, hash, the display name of severity code
						// 7, then "NA" three times. Polled values may later replace slots 3 to 6.
						vpnList.add(3, NmsUtil.GetString(SeverityInfo.getInstance().getName(7)));
						vpnList.add(4, "NA");
						vpnList.add(5, "NA");
						vpnList.add(6, "NA");
						// getLong gives 0 for SQL NULL, so wasNull is checked to skip rows without
						// a stats sample rather than treat them as the value 0.
						Long value = rs.getLong("VALUE");
						if(!rs.wasNull())
							getVPNPolledData(rs.getString("PDNAME"), vpnList, value);
						
						vpnDetails.put(instance, vpnList);										
					}
					else
					{
						// A repeat instance comes from a different poll of the same tunnel, so
						// only the slot tied to that poll changes.
						vpnList = vpnDetails.get(instance);
						Long value = rs.getLong("VALUE");
						if(!rs.wasNull())
							getVPNPolledData(rs.getString("PDNAME"), vpnList, value);
						vpnDetails.put(instance, vpnList);					
					}
					resultMap.put(name, fwDevDetails);
				}
				else{					
					fwDevDetails.put("name", name);
					fwDevDetails.put("displayName", rs.getString("DISPLAYNAME"));
					fwDevDetails.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(rs.getInt("STATUS"))));
					fwDevDetails.put("ipAddress", rs.getString("IPADDRESS"));
					fwDevDetails.put("type", rs.getString("TYPE"));
					// getInt gives 0 when the device has no counted interfaces, so this becomes
					// "0".
					fwDevDetails.put("interfaces", rs.getInt("INTFCOUNT")+"");					
					List vpnList = new ArrayList();
					String encryption = rs.getString("ENCRYPTIONPROTOCOL");
					if(encryption == null) {
						encryption = "NA";
					}
					String hash = rs.getString("HASHINGPROTOCOL");;
					if(hash == null) {
						hash = "NA";
					}
					vpnList.add(0, rs.getString("TUNNELHOSTNAME"));
					vpnList.add(1, encryption);
					vpnList.add(2, hash);
					vpnList.add(3, NmsUtil.GetString(SeverityInfo.getInstance().getName(7)));
					vpnList.add(4, "NA");
					vpnList.add(5, "NA");
					vpnList.add(6, "NA");
					
					Long value = rs.getLong("VALUE");
					if(!rs.wasNull())
						getVPNPolledData(rs.getString("PDNAME"), vpnList, value);
					
					vpnDetails.put(instance, vpnList);
					fwDevDetails.put("vpnDetails", vpnDetails);					
					resultMap.put(name, fwDevDetails);
				}
			}
			// Second pass: each device's instance map becomes a plain list of tunnel lists, and
			// tunnelCount is its size, e.g. instances A and B give "2". HashMap order means the
			// device and tunnel order is not fixed.
			Set<String> keys = resultMap.keySet();
			for(String device : keys){
				Map deviceMap = (Map)resultMap.get(device);
				Map<String,List> vpnMap = (Map<String,List>)deviceMap.remove("vpnDetails");
				Set<String> vpnKeys = vpnMap.keySet();
				deviceMap.put("tunnelCount", vpnKeys.size()+"");
				List tempList = new ArrayList();
				for(String instance : vpnKeys){
					tempList.add(vpnMap.get(instance));
				}
				deviceMap.put("vpnDetails", tempList);
				response.add(deviceMap);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}		
		return response;
	}

	/**
	 * Slot layout is 0 host, 1 encryption, 2 hash, 3 status, 4 received, 5 transmitted, 6 uptime.
	 * Each branch removes and re-adds at the same index, so the list keeps seven entries. A poll
	 * name found in no set leaves the list unchanged, and the first set that matches wins.
	 */
	private void getVPNPolledData(String pollName, List vpnList, Long value) {
		if(VPNConstants.TUNNEL_STATUS_GRAPHNAMES.contains(pollName)){
			vpnList.remove(3);
			// Compares the value's decimal text with the expected up value for this poll, e.g.
			// value 1 becomes "1". Any other value marks the tunnel down.
			if(VPNConstants.TUNNEL_STATUS_UP_VALUE.get(pollName).equals(String.valueOf(value))){
				vpnList.add(3, VPNConstants.TUNNEL_UP);
			}
			else{
				vpnList.add(3, VPNConstants.TUNNEL_DOWN);
			}
		}
		else if(VPNConstants.TUNNEL_TXBYTES_GRAPHNAMES.contains(pollName)){
			vpnList.remove(5);
			vpnList.add(5, OpManagerUtil.getInstance().getFormattedIfSpeed(value) + "Bps");
		}
		else if(VPNConstants.TUNNEL_RXBYTES_GRAPHNAMES.contains(pollName)){
			vpnList.remove(4);
			vpnList.add(4, OpManagerUtil.getInstance().getFormattedIfSpeed(value) + "Bps");
		}
		else if(VPNConstants.TUNNEL_UPTIME_GRAPHNAMES.contains(pollName)){
			vpnList.remove(6);
			// The polled value is multiplied by 1000 before it is handed to the uptime formatter.
			vpnList.add(6, VPNDBUtil.getInstance().getUpTime(pollName, value * 1000));
		}
		
	}
	
	/**
	 * Returns extra SQL that goes before the WHERE clause. A logical group wins over a business
	 * view, which wins over a user name. If none is set, it returns an empty string and no devices
	 * are filtered out.
	 */
	private String appendFilterQuery(ReportParams params, String columnAlias) {
		String appendQuery="";
		if(params.logicalGroupId !=0)
		{
			appendQuery += ReportUtil.getLogicalGroupCriteriaForDevice(params,columnAlias);
		}
		else if(params.bview!=null)
		{
			// Adds one placeholder, the view name, which is bound after the subquery's value.
			appendQuery += " INNER JOIN GroupTable as GT ON "+columnAlias+".NAME=GT.MEMBERNAME AND GT.NAME=?";
		}
		else if(params.userName!=null)
		{
			// Keeps devices in any business view mapped to the login given by the one placeholder.
			appendQuery += " INNER JOIN GroupTable as GT ON "+columnAlias+".NAME=GT.MEMBERNAME inner join BusinessViewDetails on GT.NAME=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on "
					+ "BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=?";
		}
		return appendQuery;
	}
	
	/**
	 * i tracks the next 1-based placeholder index, so values are bound in the order they appear in
	 * the SQL: subquery, then filter, then WHERE.
	 */
	private void setValueInPreparedStatement(PreparedStatement ps, ReportParams params, boolean subQuery) throws Exception {
		int i =0;
		if(subQuery){
			i++;ps.setString(i, "VPN Monitors");
		}
		if(params.bview!=null)
		{
			i++;ps.setString(i, params.bview);
		}
		else if(params.userName!=null)
		{
			i++;ps.setString(i, params.userName);
		}
		// The last placeholder is always the WHERE clause's subcategory.
		i++;ps.setString(i, "VPN Monitors");
	}

}
