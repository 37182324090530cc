/*
 * Answers a few server requests by request ID, and for router interfaces either reads the latest
 * polled values or renames one interface. getInterfaceValues queries the newest stats rows for a
 * device category, takes the interface indexes out of them, and then queries the matching SNMP
 * interfaces. It joins the two result sets in memory through getValuesForTheIndex. The first
 * result set is shared by both helpers and rewound after each full scan, so it must stay
 * scrollable.
 */
package com.adventnet.me.opmanager.server.commlayer;

import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerSuppressAlarm;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Properties;

public class RequestHandler3  implements OpManagerRequestIDs
{
	private static void printLogMessage(int level,Object message,Throwable exp){
		OpManagerLogger.printErr(level,message, exp);
	}

	private static void printLogMessage(int level,Object message){
		OpManagerLogger.printLog(level,message.toString());
	}

	Properties getResultForRequest(Properties reqProps,int requestID)
	{
		Properties resProps = new Properties();
		if(requestID==ALL_CATEGORY_INFO){
			String categ = (String)reqProps.get("key");
			Hashtable hash = new Hashtable();
			resProps.put("ALL_CATEGORY_INFO",hash);
		}
		else if(requestID==SINGLE_CATEGORY_INFO){
			Properties props = new Properties();
			resProps.put("SINGLE_CATEGORY_INFO",props);
		}
		else if(requestID==CATEGORY_PROPERTIES){
			Properties props = new Properties();
			resProps.put("CATEGORY_PROPERTIES",props);
		}
		else if(requestID==ALERT_ACK_INFO) {
			OpManagerServerUtil.updateAlertDB(reqProps);
		}
		else if(requestID==ALERTS_ACK_INFO){
			OpManagerServerUtil.updateAlertsDB(reqProps);
		}
		else if(requestID==ALARM_SUPPRESSION){
			OpManagerSuppressAlarm.setAlarmSuppression(reqProps);
		}
		//to get router interface values from all devices
		else if(requestID==ROUTER_INTERFACES){
			// An empty request means read every router interface; any entries mean rename one
			// interface, using the IPADDRESS and NewDisplayName keys.
			if(reqProps.size()==0) {
				Hashtable hash = getRouterInterfaceValues();
				resProps.put("ROUTER_INTERFACES",hash);
			}	
			else {
				changeRouterInterfaceDisplayName(reqProps);
			}
		}
		return resProps;
	}
	
	/**
	 * Builds the day suffix of a stats table as month_day_year. Calendar.MONTH counts from zero,
	 * hence the +1, and neither part is zero-padded, so the ninth day of the first month gives
	 * 1_9_ followed by the year.
	 */
	public static String getTableName(long currentTime) {
		java.util.Calendar cal=java.util.Calendar.getInstance();
		cal.setTime(new java.util.Date(currentTime));
		String tmp=(cal.get(java.util.Calendar.MONTH)+1)+"_"+(cal.get(java.util.Calendar.DATE))+"_"+cal.get(java.util.Calendar.YEAR);
		return tmp;
	}
	
	public static Hashtable getRouterInterfaceValues() {
		return getInterfaceValues("Router");
	}
	
	/**
	 * Maps each device name to a table keyed by interface description, whose values hold polled
	 * values plus DISPLAYNAME and IPADDRESS. On any exception the error is logged and whatever was
	 * collected so far is returned.
	 */
	public static Hashtable getInterfaceValues(String category) {
		Hashtable ifValues = new Hashtable();
		java.sql.PreparedStatement stmt1 = null, stmt2 = null;
		ResultSet rs1 = null, rs2 = null;
		try{
			String statTableName = "STATSDATA"+RequestHandler3.getTableName(System.currentTimeMillis());
			// For each poll ID of devices in the category, the derived table keeps the latest
			// TTIME. The outer query then keeps only rows at that time, so each poll contributes
			// only its newest value.
			String maxTimesSubQuery = "(Select ID, max(TTIME) as MAXTIME from OpManagerObject oo inner join PolledData pd on oo.NAME=pd.AGENT and oo.CATEGORY=? inner join "+statTableName+" st on pd.ID=st.POLLID group by ID) as maxTimes";
			String query1 = "select st.instance,st.val,po.Name,om.Name from OpManagerObject om,"+statTableName+ " st,"+maxTimesSubQuery+",PolledData po where po.id=st.pollid AND maxTimes.ID=st.POLLID and st.ttime = maxTimes.MAXTIME AND po.agent=om.Name";
			// Scroll-insensitive so that the helpers can call beforeFirst and rescan rs1 once per
			// interface row.
			stmt1 = NmsUtil.relapi.getConnectionPool().getInstance().getRestAPIConnection().prepareStatement(query1, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			stmt1.setString(1,category);											//No I18N
			rs1 = stmt1.executeQuery();
			// Instances look like .N, so instances .3 and .12 give the string 3,12.
			String indices = RequestHandler3.getUniqueIndices(rs1);
			if(indices == null) {
				return new Hashtable();
			}
			StringBuilder sb = new StringBuilder();
			String[] indicesArr = indices.split(",");							//No I18N
			for(String index : indicesArr) {
				sb.append("?,");												//No I18N
			}
			sb.setLength(sb.length() - 1);
			String query2 = "select IFINDEX,IFDESCR,OpManagerObject.NAME,ManagedObject.DISPLAYNAME,TopoObject.IPADDRESS from SnmpInterface,IpAddress,OpManagerObject,ManagedObject,TopoObject where IFINDEX in ("+sb.toString()+") AND ManagedObject.NAME=SnmpInterface.NAME AND SnmpInterface.NAME=TopoObject.NAME AND SnmpInterface.NAME=IpAddress.NAME AND IpAddress.PARENTNODE=OpManagerObject.NAME AND OpManagerObject.category=?"; //No I18N
			stmt2 = NmsUtil.relapi.getConnectionPool().getInstance().getRestAPIConnection().prepareStatement(query2);
			// JDBC parameter indices start at 1
			int i = 1;
			for(String index : indicesArr) {
				stmt2.setInt(i,Integer.parseInt(index));
				i++;
			}
			// After the loop, i is one past the last index placeholder, which is the category
			// parameter; with two indices the category is parameter 3.
			stmt2.setString(i,category);
			rs2 = stmt2.executeQuery();
			Hashtable hash1 = new Hashtable();
			Hashtable  hash2 = new Hashtable();
			String devicename = null;
			while(rs2.next()) {
				// hash1 is replaced at the end of every pass, so this test holds for each row and
				// each row is looked up in rs1.
				if(!hash1.containsKey(rs2.getString(2))) {
					hash2 = RequestHandler3.getValuesForTheIndex(rs2.getString(3),rs2.getString(1),rs2.getString(4),rs2.getString(5),rs1);
					
				    if(hash2!=null) {
				    	hash1.put(rs2.getString(2),hash2);
				    }
					devicename = rs2.getString(3);
				}
				// A device's first usable row stores hash1 as its table, and later rows add their
				// entry to that stored table. A row whose lookup returned null adds nothing.
				if(!ifValues.containsKey(rs2.getString(3))) {
					if(hash1.size()>0)
						ifValues.put(devicename,hash1);
					hash1 = new Hashtable();
					hash2 = new Hashtable();
				}
				else {
					Hashtable temp = (Hashtable )ifValues.get(devicename);
					if(hash2!=null) {
						temp.put(rs2.getString(2),hash2);
					}
					ifValues.put(devicename,temp);
					temp = new Hashtable();
					hash1 = new Hashtable();
					hash2 = new Hashtable();
				}
			}
		}catch(Exception ex){
			OpManagerLogger.printLog(4, "Exception while getting collected data "+ex);
		}finally{
			try{
				if(stmt1 != null) stmt1.close();
				if(stmt2 != null) stmt2.close();
				if(rs1 != null) rs1.close();
				if(rs2 != null) rs2.close();
			}catch(Exception e){}
		}
		return ifValues;
	}
	
	/**
	 * Scans all of rs for rows of devName whose instance is the index with a leading dot, so index
	 * 3 matches .3, and maps each row's poll name to its value. Afterwards the cursor is rewound
	 * for the next call. Returns null when nothing matched, so the caller skips the interface.
	 */
	private static Hashtable getValuesForTheIndex(String devName,String index,String displayName,String ipAddress,ResultSet rs) {
		 Hashtable hash2 = new Hashtable();
		try {
			while(rs.next()) {
				if(devName.equals(rs.getString(4))) {
					if(("."+index).equals(rs.getString(1))) {
						hash2.put(rs.getString(3),rs.getString(2));
					}	
				}
			}
			rs.beforeFirst();
		}catch(java.sql.SQLException ex) {
			OpManagerLogger.printLog(4, "SQLException : "+ex);
		}
		if(hash2.size()>0) {
			hash2.put("DISPLAYNAME", displayName);
			hash2.put("IPADDRESS", ipAddress);
			return hash2;
		}
		else
			return null;
	}
	
	/**
	 * Joins the instance column of rows starting with a dot, without the dot, using commas;
	 * repeats are kept. The final substring removes the last comma.
	 */
	private static String getUniqueIndices(ResultSet rs) {
		StringBuffer indices = new StringBuffer();
		String index = null;
		int count = 1; 
		try{
			while(rs.next()) {
				if((rs.getString(1).trim()).startsWith(".")) {
					index = (rs.getString(1)).substring(1,rs.getString(1).length())+",";
					indices.append(index);
				}
			}
			rs.beforeFirst();
			index = indices.toString();
			index = index.substring(0,index.length()-1);
		}catch(java.sql.SQLException ex) {
			OpManagerLogger.printLog(4, "SQLException : "+ex);
		}
		return index;
	}
	
	/**
	 * Finds the interface object with this IP address whose name starts with IF-; if several
	 * match, the last row read is used. The object is checked out, renamed, updated and then
	 * unlocked.
	 */
	public void changeRouterInterfaceDisplayName(Properties reqProps) {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String query = "select NAME from TopoObject where TopoObject.IPADDRESS=? AND NAME like 'IF-%'";
			stmt = NmsUtil.relapi.getConnectionPool().getConnection().prepareStatement(query); 
			stmt.setString(1,(String)reqProps.get("IPADDRESS"));
			rs = stmt.executeQuery();
			String ifName = null;
			while(rs.next()) {
				ifName = rs.getString(1);
			}
			TopoAPI topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
			ManagedObject mo = topoAPI.checkOut(ifName);
			mo.setDisplayName((String)reqProps.get("NewDisplayName"));
			topoAPI.updateObject(mo,true,false);
			topoAPI.unlock(mo);
		}catch(Exception e) {
			OpManagerLogger.printLog(4, "RH3 : changeRouterInterfaceName method : exception "+e);
			e.printStackTrace();
		}finally {
			try{
				if(stmt != null) stmt.close();
				if(rs != null) rs.close();
			}catch(Exception e){}
		}
	}
}
