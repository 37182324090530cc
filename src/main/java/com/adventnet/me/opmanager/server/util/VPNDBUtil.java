/*
 * Builds VPN tunnel reports for one device by joining the VPN tunnel table with the polled data
 * whose graphs fall in the "VPN Monitors" subcategory. getVPNDetails and getVPNMonitoringSummary
 * each run that join and keep the first poll of each kind (status, transmit bytes, receive bytes,
 * and for details also uptime). They fetch its last polled values, keyed by tunnel instance, into
 * a scratch map. getVPNCompleteDetails or getVPNSummary then take those entries out of the map,
 * total the bytes and count up and down tunnels. Anything not polled is reported as "NA".
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.poll.OpManagerDataDecoder;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import test.VPNConstants;

public class VPNDBUtil
{
	/**
	 * Lazily created shared instance; getInstance is synchronized so concurrent first calls still
	 * create only one.
	 */
	private static VPNDBUtil vpnDBUtil = null;
	public static synchronized VPNDBUtil getInstance() {
		if(vpnDBUtil == null) {
			vpnDBUtil = new VPNDBUtil();
		}
		return vpnDBUtil;
	}
	
	/**
	 * Returns a map holding "vpnSummary" (a list with one Properties of totals) and "vpnDetails"
	 * (one Properties per tunnel instance). Any exception is printed and the map is returned empty
	 * or partly built.
	 */
	public Map getVPNDetails(String deviceName){   
		ResultSet rs = null;
		PreparedStatement ps = null;
		Map summaryDetails = new HashMap();
		
		try {
			List errorInstance = new ArrayList();
			Map vpnDetails = new HashMap();
			String query = "SELECT pd.NAME, pd.ID, vpn.TUNNELHOSTNAME, vpn.ENCRYPTIONPROTOCOL, vpn.HASHINGPROTOCOL, vpn.INSTANCE FROM VPNTUNNELDETAILS vpn " +
					 	   "INNER JOIN PolledData pd on pd.AGENT=vpn.DEVICENAME " +
					 	   "INNER JOIN GRAPHTOPOLLMAP gpm ON pd.ID=gpm.POLLID " +
					 	   "INNER JOIN VENDORSUBCATEGORYDETAILS sub on gpm.GRAPHID=sub.GRAPHID " +
					 	   "WHERE sub.SUBCATEGORYNAME=? AND pd.AGENT=?";
			
			NmsUtil.relapi.getConnectionPool();
			ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
			// The first parameter limits the join to polls whose graph belongs to the "VPN
			// Monitors" subcategory, so other polls of the same device are left out.
			ps.setString(1,"VPN Monitors");
			ps.setString(2,deviceName);
			rs = APIDBUtil.getInstance().getResultSet(ps);
			
			Set<String> instanceSet = new HashSet<String>();
			
			// Each row is one poll of one tunnel instance, so the same instance usually comes back
			// in several rows, once per poll.
			while(rs.next())
			{
				long pollID = rs.getLong("ID");
				String instance = rs.getString("INSTANCE");
				String pollName = rs.getString("NAME");
				
				String encryption = rs.getString("ENCRYPTIONPROTOCOL");
				if(encryption == null){
					encryption = "NA";
				}
				
				String hash = rs.getString("HASHINGPROTOCOL");
				if(hash == null){
					hash = "NA";
				}
				
				// The else-if chain lets a row feed at most one kind. The containsKey guards keep
				// only the first matching poll of each kind, and later ones are not decoded. The
				// status branch also records the raw value that means "up" for that poll name.
				if(VPNConstants.TUNNEL_STATUS_GRAPHNAMES.contains(pollName) && !summaryDetails.containsKey("statusMap")) {
					summaryDetails.put("statusMap", OpManagerDataDecoder.getLastPolledValueForVPN(pollID));
					summaryDetails.put("tunnelUpState", VPNConstants.TUNNEL_STATUS_UP_VALUE.get(pollName));
				}
				else if(VPNConstants.TUNNEL_TXBYTES_GRAPHNAMES.contains(pollName) && !summaryDetails.containsKey("txMap")) {
					summaryDetails.put("txMap", OpManagerDataDecoder.getLastPolledValueForVPN(pollID));
				}
				else if(VPNConstants.TUNNEL_RXBYTES_GRAPHNAMES.contains(pollName) && !summaryDetails.containsKey("rxMap")) {
					summaryDetails.put("rxMap", OpManagerDataDecoder.getLastPolledValueForVPN(pollID));
				}
				else if(VPNConstants.TUNNEL_UPTIME_GRAPHNAMES.contains(pollName)  && !summaryDetails.containsKey("upTime")) {
					summaryDetails.put("upTime", OpManagerDataDecoder.getLastPolledValueForVPN(pollID));
					summaryDetails.put("upTime_PollName", pollName);
				} 
				
				// Host name and protocols come from the first row seen for an instance; later rows
				// for the same instance only feed the poll maps above.
				if(!instanceSet.contains(instance)) {
					
					instanceSet.add(instance);
					Properties vpnProps = new Properties();
					
					String hostName = rs.getString("TUNNELHOSTNAME");
					vpnProps.setProperty("hostName", hostName != null ? hostName : "NA");
					vpnProps.setProperty("encryptionProtocol", encryption);
					vpnProps.setProperty("hashingProtocol", hash);
					
					vpnDetails.put(instance, vpnProps);
				}
				
			}
			// The scratch map is rewritten in place, since getVPNCompleteDetails removes the poll
			// entries and adds the two result lists. That is why summaryDetails itself is returned
			// below.
			getVPNCompleteDetails(instanceSet,summaryDetails,vpnDetails);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			// Runs on success and on failure, so the statement and result set are closed either
			// way.
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs,ps);
		}
		return summaryDetails;
	}
	
	/**
	 * Expects the scratch entries that getVPNDetails may have put in summaryDetails: Hashtables
	 * keyed by instance whose values are cast to Long. After the removals only the result keys
	 * added at the end remain.
	 */
	public void getVPNCompleteDetails(Set<String> instanceSet,Map summaryDetails,Map<String,Properties> vpnDetails) throws Exception {
		Hashtable statusMap = (Hashtable) summaryDetails.remove("statusMap"),
				  txMap = (Hashtable) summaryDetails.remove("txMap"),
				  rxMap = (Hashtable) summaryDetails.remove("rxMap"),
				  upTime = (Hashtable) summaryDetails.remove("upTime");
		String tunnelUpState = (String) summaryDetails.remove("tunnelUpState"),
			   uptimePollName = (String) summaryDetails.remove("upTime_PollName");
		
		List vpnList = new ArrayList();
		int tunnelUP = 0, tunnelDown = 0;
		Long txBytes = new Long(0), rxBytes = new Long(0);
		List summary = new ArrayList();

		for(String instance : instanceSet){
			Properties props = vpnDetails.get(instance);
			if(props == null){continue;}
			
			// A polled status counts as up when its string form equals tunnelUpState. For example,
			// with tunnelUpState "1", a value of 1L gives status "5" and tunnelUP, while 2L gives
			// "1" and tunnelDown. With no status value the tunnel gets severity 7 and counts in
			// neither tally.
			if(statusMap != null && tunnelUpState!=null && statusMap.get(instance) != null){
				Long status = (Long) statusMap.get(instance);
				if(tunnelUpState.equals(String.valueOf(status))){
					props.setProperty("status", "5");
					props.setProperty("statusStr", VPNConstants.TUNNEL_UP);
					tunnelUP++;
				}
				else{
					props.setProperty("status", "1");
					props.setProperty("statusStr", VPNConstants.TUNNEL_DOWN);
					tunnelDown++;
				}
			}
			else{
				props.setProperty("status", String.valueOf(7));
				props.setProperty("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(7)));
			}
			
			// Each known transmit value is added to the device total and also shown per tunnel in
			// formatted form with a "Bps" suffix.
			if(txMap != null && txMap.get(instance) != null){
				Long tx = (Long) txMap.get(instance);
				txBytes = txBytes+tx;
				
				props.setProperty("txBytes", OpManagerUtil.getInstance().getFormattedIfSpeed(tx) + "Bps");
				
			}else{
				props.setProperty("txBytes", "NA");
			}
			
			if(rxMap != null && rxMap.get(instance) != null){
				Long rx = (Long) rxMap.get(instance);
				rxBytes = rxBytes+rx;
			
				props.setProperty("rxBytes", OpManagerUtil.getInstance().getFormattedIfSpeed(rx) + "Bps");
			}
			else{
				props.setProperty("rxBytes", "NA");
			}

			if(upTime != null && upTime.get(instance) != null){
				// The value is scaled by 1000, so 3600 becomes 3600000, and getUpTime then takes
				// it off the current time.
				props.setProperty("upTime", getUpTime(uptimePollName,((Long) upTime.get(instance)) *1000)); //convert sysUpTime to ms value
			}else{
				props.setProperty("upTime", "NA");
			}
				
			vpnList.add(props);
		}
		
		Properties summaryProps = new Properties();
		// totalHost is the number of distinct tunnel instances returned by the query.
		summaryProps.setProperty("totalHost", instanceSet.size()+"");
		
		// A total is "NA" only when no poll of that kind was found at all. If the map exists but
		// holds no value for any instance, the formatted total of 0 is shown.
		if(txMap != null){
			summaryProps.setProperty("totalOutBandwidth", OpManagerUtil.getInstance().getFormattedIfSpeed(txBytes) + "Bps");
		}else{
			summaryProps.setProperty("totalOutBandwidth", "NA");
		}
		
		if(rxMap != null){
			summaryProps.setProperty("totalINBandwidth", OpManagerUtil.getInstance().getFormattedIfSpeed(rxBytes) + "Bps");
		}else{
			summaryProps.setProperty("totalINBandwidth", "NA");
		}
		
		// tunnelUP plus tunnelDown can be less than totalHost, because instances without a status
		// value are counted in neither.
		if(statusMap != null){
			summaryProps.setProperty("tunnelUP", tunnelUP+"");
			summaryProps.setProperty("tunnelDown", tunnelDown+"");
		}else{
			summaryProps.setProperty("tunnelUP", "NA");
			summaryProps.setProperty("tunnelDown", "NA");
		}
		summary.add(summaryProps);
		
		if(summaryDetails == null) {
			summaryDetails = new HashMap();
		}
		summaryDetails.put("vpnSummary",summary);
		summaryDetails.put("vpnDetails", vpnList);
	}
	
	/**
	 * Runs the same join as getVPNDetails but reads only the poll name, poll id and instance, and
	 * collects no uptime poll. Returns a list with one Properties of totals, or an empty list if
	 * an exception is thrown before getVPNSummary runs.
	 */
	public List getVPNMonitoringSummary(String deviceName) {
		ResultSet rs = null;
		PreparedStatement ps = null;
		List summaryList = new ArrayList();
		try {
			String query = "SELECT pd.NAME, pd.ID, vpn.INSTANCE FROM VPNTUNNELDETAILS vpn " +
						   "INNER JOIN PolledData pd on pd.AGENT=vpn.DEVICENAME " +
						   "INNER JOIN GRAPHTOPOLLMAP gpm ON pd.ID=gpm.POLLID " +
						   "INNER JOIN VENDORSUBCATEGORYDETAILS sub on gpm.GRAPHID=sub.GRAPHID " +
						   "WHERE sub.SUBCATEGORYNAME=? AND pd.AGENT=?";
			
			NmsUtil.relapi.getConnectionPool();
			ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
			ps.setString(1, "VPN Monitors");
			ps.setString(2, deviceName);
			rs = APIDBUtil.getInstance().getResultSet(ps);
			
			Set<String> instanceSet = new HashSet<String>();
			Map cacheMap = new HashMap();
			while(rs.next()) {
				long pollID = rs.getLong("ID");
				String pollName = rs.getString("NAME");
				// Every row's instance is added to the set, so totalHost counts each distinct
				// instance once however many polls it has.
				instanceSet.add(rs.getString("INSTANCE"));
				
				if(VPNConstants.TUNNEL_STATUS_GRAPHNAMES.contains(pollName) && !cacheMap.containsKey("statusMap")) {
					cacheMap.put("statusMap", OpManagerDataDecoder.getLastPolledValueForVPN(pollID));
					cacheMap.put("tunnelUpState", VPNConstants.TUNNEL_STATUS_UP_VALUE.get(pollName));
				}
				else if(VPNConstants.TUNNEL_TXBYTES_GRAPHNAMES.contains(pollName) && !cacheMap.containsKey("txMap")) {
					cacheMap.put("txMap", OpManagerDataDecoder.getLastPolledValueForVPN(pollID));
				}
				else if(VPNConstants.TUNNEL_RXBYTES_GRAPHNAMES.contains(pollName) && !cacheMap.containsKey("rxMap")) {
					cacheMap.put("rxMap", OpManagerDataDecoder.getLastPolledValueForVPN(pollID));
				}
				
			}
			
			summaryList = getVPNSummary(instanceSet,cacheMap);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
		
		return summaryList;
	}
	
	
	/**
	 * Produces the same totals as getVPNCompleteDetails without per-tunnel entries, and empties
	 * the poll entries out of cacheValues in the same way.
	 */
	public List getVPNSummary(Set<String> instanceSet, Map cacheValues) throws Exception {
		List summary = new ArrayList();
		Hashtable statusMap = (Hashtable) cacheValues.remove("statusMap"), 
				  txMap = (Hashtable) cacheValues.remove("txMap"), 
				  rxMap = (Hashtable) cacheValues.remove("rxMap"),
				  upTime = (Hashtable) cacheValues.remove("upTime");
		String tunnelUpState = (String) cacheValues.remove("tunnelUpState");
				
		Properties props = new Properties();
		props.setProperty("totalHost", instanceSet.size()+"");
		
		int tunnelUP = 0, tunnelDown = 0;
		Long txBytes = new Long(0), rxBytes = new Long(0);
		
		for(String instance : instanceSet){
		
			if(txMap != null && txMap.get(instance) != null){
				Long tx = (Long) txMap.get(instance);
				txBytes = txBytes+tx;
			}
			
			if(rxMap != null && rxMap.get(instance) != null){
				Long rx = (Long) rxMap.get(instance);
				rxBytes = rxBytes+rx;
			}
			
			if(statusMap != null && statusMap.get(instance) != null){
				Long status = (Long) statusMap.get(instance);
				// Up or down is decided by comparing the string form of the polled value with
				// tunnelUpState, as in getVPNCompleteDetails.
				if(tunnelUpState.equals(String.valueOf(status))){
					tunnelUP++;
				}
				else
				{
					tunnelDown++;
				}
			}
			
		}
		
		if(txMap != null){
			props.setProperty("totalOutBandwidth", OpManagerUtil.getInstance().getFormattedIfSpeed(txBytes) + "Bps");
		}else{
			props.setProperty("totalOutBandwidth", "NA");
		}
		
		if(rxMap != null){
			props.setProperty("totalINBandwidth", OpManagerUtil.getInstance().getFormattedIfSpeed(rxBytes) + "Bps");
		}else{
			props.setProperty("totalINBandwidth", "NA");
		}
		
		if(statusMap != null){
			props.setProperty("tunnelUP", tunnelUP+"");
			props.setProperty("tunnelDown", tunnelDown+"");
		}else{
			props.setProperty("tunnelUP", "NA");
			props.setProperty("tunnelDown", "NA");
		}
		
		
		summary.add(props);
		return summary;
	}
	
	/**
	 * Converts a whitespace separated hex address (ex: "79 AA 7D 68") to a dotted IPV4 address.
	 * Input that does not have four parts is returned unchanged.
	 * @param ciscoAddress , whitespace separated hex address
	 * @return converted IPV4 address
	 */
	public String convertToIpv4Address(String ciscoAddress) {
		String networkAddress = "";
		try {
			String[] address = ciscoAddress.split("\\s");
			if (address.length != 4) {
				return ciscoAddress;
			} else {
				for (int i = 0; i < address.length; i++) {
					// Only the last part goes in without a trailing dot.
					if (i == address.length - 1) {
						networkAddress = networkAddress.concat(Integer.valueOf(address[i], 16).toString());
					} else {
						networkAddress = networkAddress.concat(Integer.valueOf(address[i], 16).toString() + ".");
					}
				}
			}
		} catch (Exception e) {
			// On a part that is not valid hex the error is logged and the partly built string is
			// returned. For example, "0A 00 ZZ 01" yields "10.0.".
			OpManagerLogger.printErr(1,"Exception while converting Cisco cache address - " + ciscoAddress,e);
		}
		return networkAddress;
	}
	
	/**
	 * Returns "NA" for zero. Otherwise the uptime in milliseconds is taken off the current time to
	 * get the moment the tunnel came up, which is then formatted as a date. The pattern is taken
	 * from the COMMON_TIMEFORMAT system setting when the settings are loaded, and a fixed pattern
	 * is used otherwise.
	 */
	public String getUpTime(String pollName,long time) {
		
		if(time == 0) {
			return "NA";
		}
		
		time = System.currentTimeMillis() - time;
		String format = "d MMM yyyy hh:mm:ss a z";
		if(OpManagerServerUtil.systemSettingsProps != null) {
			format = (String) OpManagerServerUtil.systemSettingsProps.get("COMMON_TIMEFORMAT");
		}
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		Date date = new Date(time);
		return sdf.format(date);
	}
	 
}
