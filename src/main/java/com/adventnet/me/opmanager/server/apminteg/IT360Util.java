/*
 * Detects whether the server runs inside IT360 and which edition, keeping both in static fields,
 * and forwards requests to AppManager through the shared ConcurrentHttpClient. isIT360 reads
 * install.txt, or else IT360Info.properties, only when the isConsole system property is set or
 * IT360Configured.lock exists, and it sets edition; isSPEdition compares that edition, so it
 * reports false until isIT360 or setEdition has run. getFilteredDevices and apiCall build the
 * AppManager URL from getAPMInfo's protocol, host and port and pass a PostMethod to postToService
 * or postRequest, releasing the connection afterwards. The other helpers read a device's site ID
 * and read or upsert AddOnProps rows keyed by PROPERTY.
 */
package com.adventnet.me.opmanager.server.apminteg;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.util.ConcurrentHttpClient;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

public class IT360Util {

	public static final String SP_EDITION = "SP_EDITION";
	/**
	 * Only ever set to true in this class, so once detected it stays true for the process.
	 */
	public static boolean isIT360 = false;
    public static boolean isSPEdition = false;
    /**
     * All three paths hang off PureUtils.rootDir; install.txt is looked up in the conf folder
     * beside the parent of that root.
     */
    private static File it360ConfLock = new File(PureUtils.rootDir + java.io.File.separator + "IT360Configured.lock");
    private static File it360InstallTxt = new File(PureUtils.rootDir + java.io.File.separator
    		+ ".."+ java.io.File.separator + "conf"+java.io.File.separator + "install.txt");
    
    private static File it360InfoProps = new File(PureUtils.rootDir + java.io.File.separator+ 
    		"it360temp"+ java.io.File.separator + "IT360Info.properties");
	/**
	 * Starts empty, so isSPEdition answers false until an edition is set.
	 */
	private static String edition = "";
	
	public static void setEdition(String edition1) {
		edition = edition1;
	}
	
	public static String getEdition() {
		return edition;
	}

	public static boolean isSPEdition() {
		// Recomputed on every call, which also refreshes the public isSPEdition field.
		isSPEdition = SP_EDITION.equals(edition);
		return isSPEdition;
	}

	public static boolean isIT360() {
		OpManagerLogger.printLog(3, "Determining isIT360 ");
		OpManagerLogger.printLog(3, "Does IT360Configured.lock exist : "+it360ConfLock.exists());
		OpManagerLogger.printLog(3, "System.getProperty(isConsole) : "+System.getProperty("isConsole"));
		
		if (System.getProperty("isConsole") != null || it360ConfLock.exists()) {
			Properties p = new Properties();
			FileInputStream fis = null;
			try {
				// install.txt wins over IT360Info.properties; if neither exists fis stays null,
				// the load below throws, and isIT360 keeps its previous value.
				if(it360InstallTxt.exists()) {
					fis = new FileInputStream(it360InstallTxt); 
				}
				else if(it360InfoProps.exists()) {
					fis = new FileInputStream(it360InfoProps);
				}
				
			    p.load(fis);
				if (p.size() != 0) {
					isIT360 = true;
					// The "Edition" key is preferred over "edition". PROF maps to PRO_EDITION,
					// ENTERPRISE to EE_EDITION, and any other value to SP_EDITION; if neither key
					// exists equals throws, leaving isIT360 true but the edition unchanged.
					String edition  = (p.getProperty("Edition")== null) ? p.getProperty("edition") :  p.getProperty("Edition");
					if(edition.equals("PROF")){
						setEdition("PRO_EDITION");
					}
					else if(edition.equals("ENTERPRISE")){
						setEdition("EE_EDITION");
					}
					else{
						setEdition(SP_EDITION);	
					}
				}
			}catch(Exception e) {
				e.printStackTrace();
			}finally {
				if(fis != null) {
					try {
						fis.close();
					}catch(Exception e ) {
						
					}
				}
			}
		}
		OpManagerLogger.printLog(3, " isIT360 " + isIT360);
		return isIT360;
	}
	
	public static String getSiteID(String objName){
		// quotes are doubled so the name cannot end the SQL string literal
		String safeName = (objName == null) ? null : objName.replace("'", "''");
		// Example: objName O'Hara becomes NAME='O''Hara'; a null objName becomes the text
		// NAME='null'.
		String siteIDQuery = "select SITEID from ManagedObject where NAME='"+safeName+"'";
		String siteID = OpManagerUtil.getInstance().getSingleStringValueFromDB(siteIDQuery);
		
		return siteID;
	}
	
	/**
	 * Example: "12_cpu" parses 12 and returns OpManagerServerUtil.getAttrName(12); "cpu_x" fails
	 * to parse and is returned unchanged. A null entityStr throws from split.
	 */
	public static String getAttrName(String entityStr)
	{
		String attrName = entityStr;
		int IntegerEntity = 0;
		String[] ent = entityStr.split("_");
		String entity = ent[0];
		try {
			IntegerEntity = Integer.parseInt(entity);
			attrName =OpManagerServerUtil.getAttrName(IntegerEntity);   
		}catch(NumberFormatException e)
		{
		}
		
		return attrName;
	}
	
	/**
	 * Returns null when AppManager info is missing, when the reply status is not 200, or on any
	 * failure.
	 */
	public static Properties getFilteredDevices(String filterID) {
		Properties resultProps = null;
		PostMethod method = null;
		try {
			OpManagerLogger.printLog(4, "getFilteredDevices Request is being forwarded to APM ");
			Properties apmInfo = OpManagerUtil.getInstance().getAPMInfo();
			if(apmInfo != null && !apmInfo.isEmpty()) {
				StringBuffer apmUrl = new StringBuffer(apmInfo.getProperty("protocol"));
				apmUrl.append("://").append(apmInfo.getProperty("host")).append(":").append(apmInfo.getProperty("port"));
				apmUrl.append("/servlet/OPMRequestHandlerServlet");
				method = new PostMethod(apmUrl.toString());
				method.addParameter("OPERATION_TYPE", "GET_FILTERED_DEVICES");
				method.addParameter("FILTER_ID",filterID);
				try{
					resultProps = postToService(method);
					OpManagerLogger.printLog(4, "resultProps===" + resultProps);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}finally{
			// Releasing in finally returns the connection to the shared client whatever happened
			// above.
			if(method != null) {
				method.releaseConnection();
			}
		}
		return resultProps;
	}
	/**
	 * Executes the method with its own host configuration on the shared client and parses a 200
	 * body as Properties; any other status or an exception gives null. The caller is left to
	 * release the connection.
	 */
	public static Properties postToService(PostMethod method) {
		OpManagerLogger.printLog(4, "postToService called... ");
		InputStream ic = null;
		Properties resultProps = null;
		try{
			HostConfiguration hostConfig = method.getHostConfiguration();		
			int respCode = -1;
			try{
				respCode = ConcurrentHttpClient.getHttpClient().executeMethod(hostConfig, method);
				OpManagerLogger.printLog(4,"[postToService] - respCode ::: "+respCode);
				if(respCode == 200) {
					ic = method.getResponseBodyAsStream();
					resultProps = new Properties();
					resultProps.load(ic);
					OpManagerLogger.printLog(4,"[postToService] - resultProps ::: --->"+resultProps);
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return resultProps;
	}
	
	/**
	 * Returns "" when AppManager info is missing, the reply text from postRequest (itself "" for a
	 * non-200 status), or a message when building the request throws.
	 */
	public static String apiCall(NameValuePair[] params){
		String resStr = ""; 
		PostMethod method = null;
		InputStream ins = null;
		HttpsURLConnection urlc = null;
		try{
			Properties apmInfo = OpManagerUtil.getInstance().getAPMInfo();
			if(apmInfo != null && !apmInfo.isEmpty()) {
				StringBuffer apmUrl = new StringBuffer(apmInfo.getProperty("protocol"));
				apmUrl.append("://").append(apmInfo.getProperty("host")).append(":").append(apmInfo.getProperty("port"));
				apmUrl.append("/AppManager/json/ExecuteWorkflowTask");
				method = new PostMethod(apmUrl.toString());
				method.addParameters(params);
				resStr = postRequest(method);
			}
		}catch(Exception ee){
			ee.printStackTrace();
			// A connection-refused message is replaced by a hint to check AppManager; any other
			// exception returns its own message, which may be null.
			if(ee.getMessage() != null && ee.getMessage().startsWith("Connection refused")){
				resStr = "Check if the AppManager is Up and try again.";
			} else {
				resStr = ee.getMessage();
			}
		}
		finally{
			if(method != null) {
				method.releaseConnection();
			}
		}
		return resStr;
	}
	
	/**
	 * Same execution path as postToService but returns the body as text; lines are joined without
	 * separators, so "a" and "b" become "ab", and a non-200 status gives "".
	 */
	public static String postRequest(PostMethod method) {
		OpManagerLogger.printLog(4, "postToService called... ");
		InputStream ic = null;
		String fullStr = "";
		try{
			HostConfiguration hostConfig = method.getHostConfiguration();		
			int respCode = -1;
			try{
				respCode = ConcurrentHttpClient.getHttpClient().executeMethod(hostConfig, method);
				OpManagerLogger.printLog(4,"[postToService] - respCode ::: "+respCode);
				if(respCode == 200) {
					ic = method.getResponseBodyAsStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(ic));
					String ss = null;
					while((ss=br.readLine()) != null)
					{
						fullStr += ss;
					}
					OpManagerLogger.printLog(4,"[postToService] - fullStr ::: --->"+fullStr);
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return fullStr;
	}
	
	/**
	 * Returns the VALUE of the first AddOnProps row whose PROPERTY is APM_PLUGIN_API_KEY, or null
	 * when no such row exists or the read fails.
	 */
	public static String getAPMAPIKey() {
		String apiKey = null;
		try {
			SelectQuery queryImpl = new SelectQueryImpl(new Table("AddOnProps"));
			queryImpl.addSelectColumn(new Column("AddOnProps", "*"));
			Criteria cri = new Criteria(new Column("AddOnProps", "PROPERTY"), "APM_PLUGIN_API_KEY",
					QueryConstants.EQUAL);
			queryImpl.setCriteria(cri);
			DataObject dObj = DataAccess.get(queryImpl);
			if (dObj.containsTable("AddOnProps")) {
				Row r = dObj.getFirstRow("AddOnProps");
				apiKey = (String) r.get("VALUE");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return apiKey;
	}
	
	public static void updateAPIKey(String propertyValue, String newAPIKey){
		try{
			SelectQuery queryImpl = new SelectQueryImpl(new Table("AddOnProps"));
			queryImpl.addSelectColumn(new Column("AddOnProps","*"));
			Criteria cri = new Criteria(new Column("AddOnProps","PROPERTY"), propertyValue, QueryConstants.EQUAL);
			queryImpl.setCriteria(cri);
			DataObject dObj =  DataAccess.get(queryImpl);
			// No row for propertyValue means a new PROPERTY/VALUE row is added; otherwise the
			// VALUE of the row returned by getRow is overwritten and saved.
			if(!dObj.containsTable("AddOnProps")){
				DataObject dataObject = new WritableDataObject();
				Row apiKeyRow = new Row("AddOnProps");
				apiKeyRow.set("PROPERTY",propertyValue);
				apiKeyRow.set("VALUE",newAPIKey);
				dataObject.addRow(apiKeyRow);
				DataAccess.add(dataObject);
			} else {
				Row r = dObj.getRow("AddOnProps");
				r.set("VALUE",newAPIKey);
				dObj.updateRow(r);
				DataAccess.update(dObj);
			}
		}
		catch(Exception ex){
			// Failures are logged and printed but not thrown, so callers cannot tell whether the
			// key was stored.
			OpManagerLogger.printLog(4, "Exception in adding/editing  apikey to AddOnProps table.");
			ex.printStackTrace();
		}
	}
}
