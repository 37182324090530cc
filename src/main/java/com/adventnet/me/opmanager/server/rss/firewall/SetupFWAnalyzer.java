/*
 * Reads and updates the firewall integration settings. Login parameters come from the
 * FEED_LOGIN_PARAMS row whose PRODUCT_NAME column equals the PRODUCT_NAME field. The polling
 * interval comes from a PollingParams element in FirewallIntegrationParams.xml under the
 * configuration directory. getFirewallParams merges both into one Properties object by calling
 * getPollingInterval, while setPollingInterval rewrites the matching XML attribute and saves the
 * file.
 */
package com.adventnet.me.opmanager.server.rss.firewall;

import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.rss.utils.Utils;

import java.io.File;
import java.sql.ResultSet;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class contains methods for reading the OpMgr Firewall
 * parameters like protocol, host, port, userName, password, pollingInterval
 * from the FEED_LOGIN_PARAMS table and the polling configuration file
 *
 *
 */

public class SetupFWAnalyzer {

	private static SetupFWAnalyzer fwall = null;
	/**
	 * Public and non-final; its value goes into the WHERE clause of getFirewallParams, so changing
	 * it changes which row is read.
	 */
	public static String PRODUCT_NAME = "FirewallAnalyzer";

	private SetupFWAnalyzer(){
	}

	/**
	 * Builds the instance on the first call and returns that same instance afterwards.
	 */
	public static SetupFWAnalyzer getInstance(){
		if(fwall != null){
			return fwall;
		}
		fwall = new SetupFWAnalyzer();
		return fwall;
	}

	/**
	 * This method is used for retrieving the firewall parameters from the table
	 * and return them as  the Properties
	 * @return Properties
	 */
	public Properties getFirewallParams() {
		// Stays empty when the query finds no row or fails, so callers then get null from
		// getProperty for every key.
		Properties props = new Properties();

		ResultSet rs = null;
		ResultSet rs2 = null;
		long loginID = 0;
		String query = "select PROTOCOL, HOST, PORT, USERNAME, "
			+"PASSWORD from FEED_LOGIN_PARAMS where PRODUCT_NAME = '"+PRODUCT_NAME+"'";
		try {
			rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
			// Only the first matching row is used, and the password column is passed through
			// Utils.convertFromBase before being stored.
			if(rs.next()) {
				props.setProperty("protocol",rs.getString(1));
				props.setProperty("host",rs.getString(2));
				props.setProperty("port",rs.getString(3));
				props.setProperty("userName",rs.getString(4));
				props.setProperty("password",Utils.convertFromBase(rs.getString(5)));
				// The interval lookup uses the literal product name rather than PRODUCT_NAME, so
				// the two agree only while the field keeps its initial value.
				props.setProperty("pollInterval",Integer.toString(getPollingInterval("FirewallAnalyzer")));
			}
		} catch(Exception exp) {
			System.err.println("Exceptions while retrieving Firewall Analyzer params");
			exp.printStackTrace();
		}finally{
			try {
				// Close failures are ignored so they cannot replace the Properties being returned.
				if(rs!=null){rs.close();}
			}catch(Exception e){}
		}
		return props;
	}

	/**
	 * This method is used for retrieving the login id for the feed
	 * of the given product
	 * @param productName
	 * @return the login id, or 0 if none is found
	 */

	private long getFeedLoginIDForProduct(String productName) {
		ResultSet rs = null;
		long loginID = 0;
		String query = "select LOGIN_ID from FEED_LOGIN_PARAMS where PRODUCT_NAME = '"+productName + "'";
		try {
			rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
			// A missing row and a failed query both leave loginID at 0, so a caller cannot tell
			// the two cases apart.
			if(rs.next()) {
				loginID = rs.getLong(1);
			}
		} catch(Exception exp) {
			System.err.println("Exception while retrieving the login details from feed login params table");
			exp.printStackTrace();
		}finally{
			try{
				if(rs!=null){rs.close();}
			}catch(Exception e){}
		}
		return loginID;
	}

	/**
	 * Runs a data-changing statement; any exception is dropped, so the caller gets no sign of
	 * whether it took effect.
	 */
	private void executeQuery(String query) {
		Properties props = new Properties();
		try {
			NmsUtil.relapi.executeUpdate(NmsUtil.relapi.getPreparedStatement(query));
		} catch(Exception exp) {
		}
	}

	public int getPollingInterval(String prodName){
		// Returned unchanged when no PollingParams element matches prodName.
		int pollInt = 3;
		String dir = FileConstants.CONF_DIR;
		String indexFileName = "FirewallIntegrationParams.xml";
		Element root = null ;
		try{
			root = XmlUtil.getElement(dir+File.separator+indexFileName, false);
		}catch(Exception e){
			e.printStackTrace();
		}
		NodeList list = root.getElementsByTagName("PollingParams");
		int len = list.getLength();
		for(int i=0 ; i < len ; i++){
			Node n = list.item(i);
			if(n.getNodeType() == Node.ELEMENT_NODE){
				Element e = (Element)n;
				String productName = e.getAttribute("ProductName");
				// Names compare case-insensitively and the first match wins; for example, prodName
				// abc matches ProductName ABC.
				if(productName!=null && productName.equalsIgnoreCase(prodName)){
					// A non-numeric PollingInterval attribute makes parseInt throw
					// NumberFormatException out of this method.
					pollInt = Integer.parseInt(e.getAttribute("PollingInterval"));
					break;
				}
			}
		}
		return pollInt;
	}

	public void setPollingInterval(int pollInterval,String prodName){

		int pollInt = 3;
		// Zero means unset and becomes the default 3; for example, setPollingInterval(0, name)
		// writes 3, while 10 writes 10.
		if(pollInterval != 0){
			pollInt = pollInterval;
		}
		String dir = FileConstants.CONF_DIR;
		String indexFileName = "FirewallIntegrationParams.xml";
		Document  doc = null;
		Element root = null ;
		try{
			// Parses the whole file into a Document so that the edited tree can be written back to
			// the same path.
			doc = XmlUtil.createDocument(dir+File.separator+indexFileName);
		}catch(Exception e){
			e.printStackTrace();
		}
		NodeList list = doc.getElementsByTagName("PollingParams");
		int len = list.getLength();
		for(int i=0 ; i < len ; i++){
			Node n = list.item(i);
			if(n.getNodeType() == Node.ELEMENT_NODE){
				Element e = (Element)n;
				String productName = e.getAttribute("ProductName");
				if(productName!=null && productName.equalsIgnoreCase(prodName)){
					// Only the first matching element is changed; if none matches, the loop ends
					// and the file is still saved.
					e.setAttribute("PollingInterval",String.valueOf(pollInt));
					break;
				}
			}
		}
		XmlUtil.saveDocument(doc,dir+File.separator+indexFileName);
	}
}
