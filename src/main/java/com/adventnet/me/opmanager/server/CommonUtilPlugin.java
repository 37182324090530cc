/*
 * Reads and writes settings for linked external products: add-on key/value pairs in AddOnProps,
 * and per-product login details and feed URLs in FEED_LOGIN_PARAMS. Methods reach the database
 * three ways: DataAccess select queries, raw SQL through NmsUtil.relapi, and DBPersistence wrapped
 * around a relapi connection. The class holds no state, so each call stands alone. Most methods
 * catch their exceptions, print the trace and return a fallback such as null, false, 0 or an empty
 * collection. checkConnections makes a live feed request and stores nothing.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.rss.db.DBAdaptor;
import com.adventnet.rss.db.DBPersistence;
import com.adventnet.rss.reader.FeedLoginParams;
import com.adventnet.rss.reader.FeedObject;
import com.adventnet.rss.reader.FeedURL;
import com.adventnet.rss.reader.RetrieveFeed;
import com.adventnet.rss.utils.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

public class CommonUtilPlugin
{
	/**
	 * Any failure ends in a printed trace and a null return, including an absent row for the
	 * property or a null VALUE.
	 */
	public String getAddonPropValue(String prop) {
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("AddOnProps"));
			sq.addSelectColumn(new Column("AddOnProps", "*"));
			Criteria selCrit = new Criteria(new Column("AddOnProps", "PROPERTY"), prop, QueryConstants.EQUAL);
			sq.setCriteria(selCrit);

			DataObject dobj = DataAccess.get(sq);
			Row dtRow = dobj.getRow("AddOnProps");

			return dtRow.get("VALUE").toString();

		} catch (Exception ee) {
			ee.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns true when AssetidMoidMap has at least one row for the MOID. A failed query also
	 * returns false, so callers cannot tell an unmapped device from a failed lookup.
	 */
	public Boolean isDeviceToUpdate(String moid) {
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("AssetidMoidMap"));
			sq.addSelectColumn(new Column("AssetidMoidMap", "*"));
			Criteria selCrit = new Criteria(new Column("AssetidMoidMap", "MOID"), moid, QueryConstants.EQUAL);
			sq.setCriteria(selCrit);

			DataObject dobj = DataAccess.get(sq);
			if(dobj.isEmpty()){
				return false;
			}
			return true;
		} catch (Exception ee) {
				return false;
		}
	}

	/**
	 * Only the first DeviceExpert row is read. Columns are read by position, in the order of the
	 * select list. With no row or a failed query the result is an empty Properties, so callers
	 * must check for keys. A null column makes setProperty throw; that is caught, leaving only the
	 * keys set before it.
	 */
	public Properties getDeviceExpertParams() {
		Properties prop = new Properties();
		ResultSet rs = null;
		long loginID = 0;
		String query = "select PROTOCOL, HOST, PORT, USERNAME, PASSWORD from FEED_LOGIN_PARAMS where PRODUCT_NAME = 'DeviceExpert'";
		try {			
			rs = (ResultSet) (NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query)));
			if(rs.next()){
				prop.setProperty("protocol", rs.getString(1));
				prop.setProperty("host", rs.getString(2));
				prop.setProperty("port", rs.getString(3));
				prop.setProperty("userName", rs.getString(4));
				// The stored password is passed through Utils.convertFromBase before it is
				// returned.
				prop.setProperty("password", Utils.convertFromBase(rs.getString(5)));
			}
			
			}
			catch(Exception exp){
				exp.printStackTrace();
			}
			finally{
				try {
					// Only the ResultSet is closed here.
					if(rs != null) rs.close();
				}catch(Exception ee){
					ee.printStackTrace();
				}
				
			}
			
			return prop;
	}
	
	/**
	 * Runs the full query text as an update. Failures are printed and otherwise ignored.
	 */
	private void executeQuery(String query){
		Properties prop = new Properties();
			try {
				NmsUtil.relapi.executeUpdate(NmsUtil.relapi.getPreparedStatement(query));
			}
			catch(Exception exp){
				exp.printStackTrace();
			}
	}
	public void addDeviceExpertFeedLoginParameters(Properties prop) {
	    String PRODUCT_NAME = "DeviceExpert";
		try {
		    FeedLoginParams feedLogin = new FeedLoginParams();
		    long feedLoginID = feedLogin.getFeedLoginId(); //Newly Created Feed Login Id
		    String host = prop.getProperty("host");
		    int port = new Integer(prop.getProperty("port"));
		    String userName = prop.getProperty("userName");
		    String password = prop.getProperty("password");
		    long proxyID = 0;
		    String protocol = prop.getProperty("protocol");
		    String loginURL = protocol+"://"+host+":"+ port+ "/NCMContainer.cc?autologin=true";
		    feedLogin.setProductName(PRODUCT_NAME); 
		    feedLogin.setRemoteHost(host);
		    feedLogin.setRemotePort(port);
		    feedLogin.setProtocol(protocol);
		    feedLogin.setUserName(userName);
		    feedLogin.setPassword(password);
		    feedLogin.setContextPath("/");
		    feedLogin.setActionClass("/j_security_check");
		    feedLogin.setLabelUser("j_username");
		    feedLogin.setLabelPass("j_password");
		    feedLogin.setProxyID(proxyID);
		    feedLogin.setLoginUrl(loginURL);
		    DBAdaptor dbadapt = new DBAdaptor(NmsUtil.relapi.getConnection());
		    DBPersistence dbpers = new DBPersistence(dbadapt);
		    String feedUrlStr = protocol+"://"+host+":"+ port + "/RssFeedCreator";
		    FeedURL feedUrl=new FeedURL();
		    feedUrl.setFeedLoginID(feedLoginID);
		    feedUrl.setFeedUrl(feedUrlStr);
		    feedUrl.setFeedName("DeviceExpert");	
		    FeedLoginParams params= (FeedLoginParams)dbpers.getRowObject("FEED_LOGIN_PARAMS","PRODUCT_NAME",PRODUCT_NAME);
		    if(params != null){
		      feedLogin.setFeedLoginID(params.getFeedLoginId());
		      dbpers.updateFeedLoginParams(feedLogin);
		      feedUrl.setFeedLoginID(params.getFeedLoginId());
		      dbpers.updateFeedUrl(feedUrl);
		    }else{
		      dbpers.addFeedLoginParams(feedLogin);
		      // The ID is read after addFeedLoginParams, so the feed URL takes whatever ID the
		      // login object holds at that point.
		      feedUrl.setFeedLoginID(feedLogin.getFeedLoginId());
		      dbpers.addFeedUrl(feedUrl);
		    }
		}
		catch(Exception ex){
		    ex.printStackTrace();	
		}
	    }
	
	/**
	 * Each AddOnProps row becomes a Properties with keys "Property" and "Value"; columns are read
	 * by name. A null value makes put throw, which is caught, so only rows added before it are
	 * returned. An empty table or a failed query gives an empty Vector.
	 */
	public  Vector  getSDPAddonValues(){
		Vector<Properties> sdInfo = new Vector<Properties>() ; 
		ResultSet rs = null;
		String query = "select * from AddOnProps";
		try{
			rs = (ResultSet) (NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query)));
			while(rs.next()){
				Properties sdpProps = new Properties();
				String property = rs.getString("property");
				sdpProps.put("Property",property);
				
				String value = rs.getString("value");
				sdpProps.put("Value",value);
				sdInfo.add(sdpProps);
			}
		}catch(Exception exp){
			exp.printStackTrace();
		}finally{
			OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
		}
		return sdInfo;
		
	}
	
	/**
	 * Returns true only if exactly one row was deleted, so a missing product or duplicate rows
	 * both give false. Only SQLException is caught; other exceptions reach the caller.
	 */
	public boolean deletePlugin(String productName){
		PreparedStatement ps = null;
		int result = -1;
		String query = "delete from FEED_LOGIN_PARAMS where PRODUCT_NAME = ?";
		try{
		NmsUtil.relapi.getConnectionPool();
		ps = ConnectionPool.getInstance().getConnection().prepareStatement(query);
		ps.setString(1, productName);
		result = ps.executeUpdate();
		if(result != 1) return false;
		else return true;
		}catch(SQLException exp){
			exp.printStackTrace();
		}finally{
			OpManagerDBUtil.getInstance().closeResultSetAndStmt(null, ps);
		}
		return false;
	}
	
	/**
	 * Returns 0 when no row matches or the query fails, so 0 means "not found".
	 */
	private long getFeedLoginIDForProduct(String productName){
		ResultSet rs = null;
		long loginID = 0;
		String query = "select LOGIN_ID from FEED_LOGIN_PARAMS where PRODUCT_NAME = ?";
		try{
			PreparedStatement stmt = NmsUtil.relapi.getPreparedStatement(query);
			stmt.setString(1, productName);
			rs = (ResultSet) (NmsUtil.relapi.executeQuery(stmt));
			if(rs.next()){
				loginID = rs.getLong(1);	
			}
		}catch(Exception exp){
			exp.printStackTrace();
		}finally{
			OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
		}
		return loginID;
	}
	
	/**
	 * Builds a temporary NetFlowAnalyzer login, opens connections and fetches and parses one feed.
	 * It returns true only if every step completes without an exception. A missing userName key,
	 * or a missing or non-numeric netflowPort or pollInterval, throws, so the method returns
	 * false.
	 */
	public boolean checkConnections(Properties prop){ //only for checking connection to netflow
		boolean flag = false;
		RetrieveFeed rf =  null;
		try{
			FeedLoginParams feedLogin = new FeedLoginParams();
			String host = prop.getProperty("netflowServer");
			int port = new Integer(prop.getProperty("netflowPort")); 
			String userName = prop.getProperty("userName");
			String password = prop.getProperty("password");
			String opmanagerProtocol = prop.getProperty("OpmProtocol");
			int pollInterval = new Integer(prop.getProperty("pollInterval")); 
			long proxyID = 0;
			String protocol = prop.getProperty("nfaprotocol");
			String productName = "NetFlowAnalyzer";
			String loginURL    = protocol+"://"+host+":"+port+"/netflow/jspui/NetworkSnapShot.jsp?callP=false";
		    feedLogin.setProductName("NetFlowAnalyzer"); 
		    feedLogin.setRemoteHost(host);
		    feedLogin.setRemotePort(port);
		    feedLogin.setProtocol(protocol);
		    // The literal text "null" (in any case) or an empty user name is treated as no user
		    // name.
		    if(userName.equalsIgnoreCase("null") || userName.equalsIgnoreCase("")){
		    	userName = null;
		    }
		    feedLogin.setUserName(userName);
		    feedLogin.setPassword(password);
		    feedLogin.setContextPath("/netflow");
		    feedLogin.setActionClass("/netflow/j_security_check");
		    feedLogin.setLabelUser("j_username");
		    feedLogin.setLabelPass("j_password");
		    feedLogin.setProxyID(proxyID);
		    feedLogin.setLoginUrl(loginURL);
		    FeedObject fo = new FeedObject();
		    fo.setFeedLoginParams(feedLogin);
			rf = new RetrieveFeed(fo);
			rf.initializeConnections();
			String serverhost = prop.getProperty("serverhost");
			String serverport = prop.getProperty("serverport");
			String urlStr="overview.do";
			String feedUrlStr = protocol+"://"+host+":"+port + "/netflow"+"/servlet/RssFeedServlet?"+"host="+serverhost+"&"+"port="+serverport+"&uriComp="+urlStr+ "&protocol="+opmanagerProtocol;
			FeedURL feedUrl = new FeedURL();  
		    feedUrl.setFeedName("NetFlowInterfaceFeed");
		    feedUrl.setFeedUrl(feedUrlStr);
			rf.getDataAndParse(feedUrl);
			flag = true;
		}catch(Exception e){
		    e.printStackTrace();	
		}finally{
			// Connections are released whether the fetch succeeded or failed, provided rf was
			// created.
			if(rf != null){
				rf.releaseConnection();
			}
		}
		return flag;
	}
	
	
	/**
	 * Returns null when the product has no stored row. Nothing is caught here, so persistence
	 * errors reach the caller. A null stored field makes setProperty throw.
	 */
	public java.util.Properties getPluginProps(String productName){
		Properties props = null;
		DBAdaptor dbadapt = new DBAdaptor(NmsUtil.relapi.getConnection());
		DBPersistence dbpers = new DBPersistence(dbadapt);
		FeedLoginParams feedLogin = (FeedLoginParams)dbpers.getRowObject("FEED_LOGIN_PARAMS","PRODUCT_NAME",productName);
		if(feedLogin != null){
			props = new Properties();
		    props.setProperty("host",feedLogin.getRemoteHost());
		    props.setProperty("port",Integer.toString(feedLogin.getRemotePort()));
		    props.setProperty("loginUrl",feedLogin.getLoginUrl());
		    props.setProperty("contextPath",feedLogin.getContextPath());
		    props.setProperty("protocol",feedLogin.getProtocol());
		}
		return props;
	}
}
