/*
 * Manages URL monitors and URL templates that are held as topology objects. It reads them through
 * the topology API or SQL into Properties, JSON or lists for callers, and it creates, updates and
 * deletes them. It also clones a template into a per-device monitor. Each creation path builds or
 * clones a UrlObject, adds it through the topology API, then fetches its status poll by a key made
 * from the lower-cased object name and sets the poll period to the interval times 60. Templates
 * taken with checkOut are unlocked in finally blocks, and the update and delete methods unlock on
 * failure. One lazily created instance holds the topology and poll APIs, and releaseResources
 * clears them.
 */
package com.adventnet.me.opmanager.urlmonitor;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.ServiceResponseTime;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.availability.AvailabilityReportConstants;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.NotificationHandler;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class UrlDataUtils {

	/**
	 * Both API handles are looked up by name in the constructor; getMapProperties also reassigns
	 * topoAPI on every call.
	 */
	private TopoAPI topoAPI = null;
	private PollAPI pollAPI = null;
	/**
	 * Shared instance; getInstance creates it and releaseResources sets it back to null.
	 */
	private static UrlDataUtils urlDataUtils;
	/**
	 * Audit operation ids, loaded once per instance; the key "webclient.audit.addUrl" is read from
	 * it to fill OPERATIONID in audit entries.
	 */
	private HashMap auditOperations = OpManagerServerUtil.getAllAuditOperations();

	/**
	 * Private, so instances come only from getInstance.
	 */
	private UrlDataUtils() {
		this.topoAPI = (TopoAPI) OpManagerServerUtil.getAPI("TopoAPI");
		this.pollAPI = (PollAPI) OpManagerServerUtil.getAPI("PollAPI");
	}

	/**
	 * Builds the instance on first use, and builds it again after releaseResources has cleared it.
	 */
	public static UrlDataUtils getInstance() {
		if (urlDataUtils == null) {
			urlDataUtils = new UrlDataUtils();
		}
		return urlDataUtils;
	}
	
	/**
	 * Returns template rows and the URL rows whose display name matches a template's. Rows are
	 * ordered by display name, then type, and 'URL' sorts before 'URLTEMPLATE'. So the monitors
	 * cloned from a template come just before that template's row, which getURLTemplates depends
	 * on.
	 */
	private static final String TEMPLATESLISTQUERY = "select ManagedObject.NAME,DISPLAYNAME,URL,TYPE from ManagedObject inner join UrlObject on ManagedObject.NAME=UrlObject.NAME where DISPLAYNAME in (select DISPLAYNAME from ManagedObject where TYPE='URLTEMPLATE') and TYPE='URL' or TYPE='URLTEMPLATE' order by DISPLAYNAME,TYPE";
	/**
	 * Finds the parent devices of the URL monitors that carry the given display name.
	 */
	private static final String TEMPLATEDEVICESQUERY = "select NAME,DISPLAYNAME from ManagedObject where NAME in (select PARENTKEY from ManagedObject where TYPE='URL' and DISPLAYNAME=?)";

	/**
	 * Both statement ids are registered once at class load; each call fetches a pooled statement
	 * by id and returns it in finally.
	 */
	private static final int TEMPLATESLISTID = NmsUtil.relapi.getPreparedStatementID(TEMPLATESLISTQUERY);
	private static final int TEMPLATEDEVICELISTID = NmsUtil.relapi.getPreparedStatementID(TEMPLATEDEVICESQUERY);

	/**
	 * Combines the object's properties with its notification profiles and parent device. Any
	 * failure, including an unknown name, is logged and yields null.
	 */
	public Properties getURLDetails(String url) {
		try {
			UrlObject empObj = (UrlObject) this.topoAPI.getByName(url);
			Properties p = empObj.getProperties();
			Vector v = NotificationHandler.getInstance().getAssociatedProfile(url);
			if (v != null && v.size() > 0) {
				// Profile names are joined with a trailing comma, e.g. profiles "P1" and "P2" give
				// "P1,P2,". The full profile vector is also stored under profileList.
				String profileName = "";
				for (int i = 0; i < v.size(); i++) {
					Properties p2 = (Properties) v.elementAt(i);
					profileName += p2.getProperty("profileName");
					profileName += ",";
				}
				p.setProperty("profile", profileName);
				p.put("profileList", v);
			}
			// An empty string stands for no parent, so callers always find a deviceName key.
			if (empObj.getParentKey() != null) {
				p.setProperty("deviceName", empObj.getParentKey());
			} else {
				p.setProperty("deviceName", "");
			}
			return p;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Builds one JSON object with NAME and DISPLAYNAME per parent device. On a query error the
	 * array gathered so far is returned, possibly empty.
	 */
	public JSONArray getAssociatedDevices(String templateDisplayName) {
		JSONArray jArray = new JSONArray();
		PreparedStatementWrapper psw = NmsUtil.relapi.fetchPreparedStatement(TEMPLATEDEVICELISTID);
		ResultSet rs = null;
		try{
			PreparedStatement ps = psw.getPreparedStatement();
			ps.setString(1, templateDisplayName);
			rs = NmsUtil.relapi.executeQuery(ps);
			JSONObject jObject = new JSONObject();
			while (rs.next()) {
				jObject.put("NAME", rs.getString("NAME"));
				jObject.put("DISPLAYNAME", rs.getString("DISPLAYNAME"));
				jArray.put(jObject);
				// A fresh object per row keeps the array entries from sharing one instance.
				jObject = new JSONObject();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally{
			if(rs!=null){
				try{
					rs.close();
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
			NmsUtil.relapi.returnPreparedStatement(psw);
		}
		return jArray;
	}
	
	/**
	 * Produces one Properties per template and counts its monitors by walking the ordered rows.
	 * URL rows only raise count, and each template row records count and then resets it. For
	 * example, rows URL, URL, URLTEMPLATE under display name "Web" give the Web template a count
	 * of 2.
	 */
	public Vector getURLTemplates() {
		Vector resVec = new Vector();
		PreparedStatementWrapper psw = NmsUtil.relapi.fetchPreparedStatement(TEMPLATESLISTID);
		ResultSet rs = null;
		try{
			PreparedStatement ps = psw.getPreparedStatement();
			rs = NmsUtil.relapi.executeQuery(ps);
			int count=0;
			while (rs.next()) {
				String type=rs.getString("TYPE");
				if(type.equals("URL")){
					count++;
					continue;
				}
				Properties prop = new Properties();
				// The template's object name fills url, name and encodedurl alike.
				prop.setProperty("url", rs.getString("NAME"));
				prop.setProperty("urlAddress", rs.getString("URL"));
				prop.setProperty("name", rs.getString("NAME"));
				prop.setProperty("encodedurl", rs.getString("NAME"));
				prop.setProperty("displayName", rs.getString("DISPLAYNAME"));
				prop.setProperty("urlName", rs.getString("DISPLAYNAME"));
				prop.setProperty("count", count+"");
				resVec.addElement(prop);
				count=0;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally{
			if(rs!=null){
				try{
					rs.close();
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
			NmsUtil.relapi.returnPreparedStatement(psw);
		}
		return resVec;
	}

	/**
	 * Lists URL monitors that have a parent device, together with the parent's display name.
	 * Server role 1 outside the MSP edition gets an empty list.
	 */
	public ArrayList getAllDevicesSpecificURLs() {
		ArrayList resArr = new ArrayList();
		if ((NmsUtil.getServerRole() == 1) && !NmsUtil.isMSPEdition) {
			return resArr;
		}
		// The inner join with the parent row, together with PARENTKEY != 'NULL', drops global
		// monitors. Parentless monitors store the literal string 'NULL' rather than SQL null.
		StringBuffer query = new StringBuffer("SELECT URLMONAME, URLDISPLAYNAME, PARENTDEVICENAME, parentmo.DISPLAYNAME as PARENTDISPLAYNAME, URLSTATUS, URLADDRESS from (SELECT ManagedObject.NAME as URLMONAME, DISPLAYNAME as URLDISPLAYNAME, PARENTKEY as PARENTDEVICENAME, STATUS AS URLSTATUS, URL AS URLADDRESS from UrlObject INNER JOIN ManagedObject ON URLObject.NAME = ManagedObject.NAME where PARENTKEY != 'NULL' and TYPE = 'URL') as urltable inner join ManagedObject parentmo on parentmo.NAME = PARENTDEVICENAME");
		// Appends a row filter on the parent device name for the current API user; the order
		// clause has to follow it.
		query.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("parentmo.NAME",APIUtil.getInstance().getUserName()));
		query.append(" order by URLDISPLAYNAME");
		ResultSet rs = null;
		Statement stmt = null;
		try {
			stmt = ConnectionPool.getInstance().getConnection().createStatement();
			rs = stmt.executeQuery(query.toString());
			while (rs.next()) {
				Properties prop = new Properties();
				prop.setProperty("name", rs.getString("URLMONAME"));
				prop.setProperty("urlName", rs.getString("URLDISPLAYNAME"));
				prop.setProperty("parentName", rs.getString("PARENTDEVICENAME"));
				prop.setProperty("parentDispName", rs.getString("PARENTDISPLAYNAME"));
				prop.setProperty("status", rs.getString("URLSTATUS"));
				prop.setProperty("statusNum", rs.getString("URLSTATUS"));
				// status and statusNum both hold the raw status number, and stringstatus holds its
				// severity name.
				prop.setProperty("stringstatus", SeverityInfo.getInstance().getName(rs.getInt("URLSTATUS")));
				prop.setProperty("url", rs.getString("URLADDRESS"));
				resArr.add(prop);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return resArr;
	}
	/**
	 * Lists every URL monitor, global or device-specific, with its availability and latest
	 * response time. A left join keeps the monitors that have no parent row.
	 */
	public ArrayList getAllURLs() {
		List toReturn = new ArrayList();
		PreparedStatementWrapper ps = null;
		ResultSet rs = null;
		try { 
			StringBuffer query = new StringBuffer("SELECT URLMONAME, URLDISPLAYNAME, PARENTDEVICENAME, parentmo.DISPLAYNAME as PARENTDISPLAYNAME, URLSTATUS, URLADDRESS, URLMOID "
					+ " from (SELECT ManagedObject.NAME as URLMONAME, DISPLAYNAME as URLDISPLAYNAME, PARENTKEY as PARENTDEVICENAME, STATUS AS URLSTATUS, URL AS URLADDRESS, MOID AS URLMOID " 
					+ "from UrlObject INNER JOIN ManagedObject ON URLObject.NAME = ManagedObject.NAME where TYPE = 'URL') as urltable " 
					+ "left join ManagedObject parentmo on parentmo.NAME = PARENTDEVICENAME");
			query.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("parentmo.NAME",APIUtil.getInstance().getUserName()));
			query.append(" order by URLDISPLAYNAME");
			// The statement id is derived from the full query text, which includes the per-user
			// filter.
			int preparedStmtID = NmsUtil.relapi.getPreparedStatementID(query.toString());
			ps = NmsUtil.relapi.fetchPreparedStatement(preparedStmtID);
			PreparedStatement preparedStmt = ps.getPreparedStatement();
		
			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			while (rs.next()) {
				Properties urlList = new Properties();
				// Availability is looked up by the monitor's MOID (column 7), and only the value
				// for PERIOD_VALUES[2] is kept.
				Map availPercent = AvailRepGenerator.getInstance().getAvailPercent(rs.getLong(7), null, null, null, null);
				urlList.put("availPercentage", ((Double)availPercent.get(AvailabilityReportConstants.PERIOD_VALUES[2])).toString());
				// For status values other than 4, the recorded response time is shown, with -1
				// becoming "NA". Status 4 shows a fixed localized text instead.
				if(Integer.parseInt(rs.getString(5))!=4) {	
					long resTime = ServiceResponseTime.getURLResponseTime(rs.getString(1));
					if(resTime == -1) {
						urlList.put("RESPONSETIME", "NA");
					}
					else {
						urlList.put("RESPONSETIME", ""+resTime);
					}
				}
				else {
					urlList.put("RESPONSETIME",NmsUtil.GetString("webclient.map.url.response"));
				}
				// A parent key of the literal "NULL" marks a global monitor, which gets "-" as
				// parent display name and the global category label.
				if(!rs.getString(3).equals("NULL")) {
					urlList.put("parentName", rs.getString(3));
					urlList.put("parentDispName", rs.getString(4));
					urlList.put("category", NmsUtil.GetString("webclient.opm.perf.settings.monitoring.url.device.specific"));
				}
				else {
					urlList.put("parentDispName", "-");
					urlList.put("category", NmsUtil.GetString("webclient.opm.perf.settings.monitoring.url.global"));
				}
				urlList.put("name", rs.getString(1));
				urlList.put("urlName", rs.getString(2));
				urlList.put("displayName", rs.getString(2));
				urlList.put("stringstatus", SeverityInfo.getInstance().getName(rs.getInt(5)));
				urlList.put("statusNum", rs.getString(5));
				urlList.put("url", (rs.getString(6)));
				toReturn.add(urlList);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			if (ps != null) {
				NmsUtil.relapi.returnPreparedStatement(ps);
			}
		}
		return (ArrayList) toReturn;
	}

	/**
	 * Lists all URL-type objects, unsorted, with their name as both url and encodedurl.
	 */
	public Vector getURLList() {
		Vector resVec = new Vector();
		try {
			Properties p = new Properties();
			p.setProperty("type", "URL");
			Vector v = this.topoAPI.getObjects("UrlObject", p);
			for (int i = 0; i < v.size(); i++) {
				UrlObject url = (UrlObject) v.elementAt(i);
				Properties prop = new Properties();
				prop.setProperty("url", url.getName());
				prop.setProperty("encodedurl", url.getName());
				prop.setProperty("displayName", url.getDisplayName());
				resVec.addElement(prop);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resVec;
	}

	/**
	 * Lists the monitors of one device, or the global monitors when deviceName is null or empty,
	 * sorted by display name ignoring case.
	 */
	public Vector getURLList(String deviceName) {
		Vector resVec = new Vector();
		try {
			Properties p = new Properties();
			p.setProperty("type", "URL");
			if ((deviceName != null) && (!deviceName.equals(""))) {
				p.setProperty("parentKey", deviceName);
			} else {
				p.setProperty("parentKey", "NULL");
			}
			Vector v = this.topoAPI.getObjects("UrlObject", p);
			// Bubble sort with n-1 passes over adjacent pairs. With zero or one object the bound
			// is at most 0, so no pass runs.
			int sortTheStrings = v.size() - 1;
			for (int a = 0; a < sortTheStrings; a++) {
				for (int b = 0; b < sortTheStrings; b++) {
					if (((UrlObject) v.get(b)).getDisplayName().compareToIgnoreCase(((UrlObject) v.get(b + 1)).getDisplayName()) > 0) {
						UrlObject temp = (UrlObject) v.get(b);
						v.setElementAt(v.get(b + 1), b);
						v.setElementAt(temp, b + 1);
					}
				}
			}
			for (int i = 0; i < v.size(); i++) {
				UrlObject url = (UrlObject) v.elementAt(i);
				Properties prop = new Properties();
				prop.setProperty("url", url.getName());
				prop.setProperty("encodedurl", url.getName());
				prop.setProperty("displayName", url.getDisplayName());
				resVec.addElement(prop);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resVec;
	}

	/**
	 * Stores a template object named urlName + "_URLTEMPLATE" with the plain urlName as its
	 * display name. Status polling is off and the tester and class are empty, so no poll is
	 * adjusted. The caller's Properties gain type URLTEMPLATE. A missing or non-numeric
	 * pollInterval throws before anything is added, and that exception propagates to the caller.
	 */
	public String addURLTemplate(Properties p) throws Exception {
		Properties prop = new Properties();
		prop.putAll(p);
		String name = p.getProperty("urlName");
		String agent = name + "_URLTEMPLATE";
		int poll = Integer.parseInt(p.getProperty("pollInterval"));
		p.setProperty("type", "URLTEMPLATE");

		UrlObject urlObj = new UrlObject();
		urlObj.setName(name + "_URLTEMPLATE");
		urlObj.setDisplayName(name);
		urlObj.setTester("");
		urlObj.setUClass("");
		urlObj.setStatusPollEnabled(false);
		urlObj.setProperties(p);
		String result = this.topoAPI.addObject(urlObj, true, false);
		return result;
	}

	/**
	 * Clones a template into a monitor for one device, named from the device's DNS name looked up
	 * in the database. When the add does not report a duplicate, it sets the poll period and
	 * writes an audit entry. Exceptions propagate, and the template is unlocked in finally.
	 */
	public void addURLviaRuleEngine(OpManagerObject opmObject, String urlTemplate) throws Exception {
		UrlObject tempObj = null;
		try {
			tempObj = (UrlObject) this.topoAPI.checkOut(urlTemplate, 5);
			UrlObject urlObject = (UrlObject) tempObj.clone();
			String url = urlObject.getUrl();
			String dnsName = OpManagerDBUtil.getInstance().getDNSName(opmObject.getName());
			// Placeholder tokens in the template URL become the device's DNS name and IP address.
			urlObject.setUrl(url.replace("$DEVICENAME$", dnsName).replace("$IPADDRESS$", opmObject.getIpAddress()));
			Properties prop = new Properties();
			String deviceName = opmObject.toString();
			prop.setProperty("deviceName", deviceName);
			prop.setProperty("failureThreshold", urlObject.getProperties().getProperty("failureThreshold", "1"));
			String urlTemplateName = urlObject.getName();
			// Removes the suffix to get the display name. For example, template "Web_URLTEMPLATE"
			// on host "host1" gives display name "Web" and object name "Web_host1_URL".
			String displayName = urlTemplateName.substring(0, urlTemplateName.lastIndexOf("_URLTEMPLATE"));
			String agent = getMOName(displayName + "_" + dnsName);
			// MOID -1 lets the clone be added as a new object rather than keep the template's id.
			urlObject.setMoID(-1L);
			urlObject.setName(agent);
			urlObject.setDisplayName(displayName);
			urlObject.setType("URL");
			urlObject.setTester("usertest");
			urlObject.setUClass("com.adventnet.me.opmanager.statuspoll.OpManagerUrlStatusPoller");
			urlObject.setStatusPollEnabled(false);
			urlObject.setProperties(prop);

			((ManagedObject) urlObject).setParentKey(deviceName);
			String result = this.topoAPI.addObject(urlObject, true, true);

			// The poll record exists only once the object has been added, so tuning and auditing
			// are skipped for duplicates.
			if (result.indexOf("Already Exists in database") == -1) {
				String key = "stat\t" + agent.toLowerCase().trim() + "\t2.2.1.16";
				PolledData pd = this.pollAPI.getPolledData(key);
				// The template's poll interval is multiplied by 60, e.g. 5 becomes a period of
				// 300.
				pd.setPeriod(urlObject.getPollInterval() * 60);
				this.pollAPI.modifyPoll(pd);

				String desc = displayName
						+ " - " + NmsUtil.GetString("weblcient.audit.urltemplate.associate.success");

				String moID = Long.toString(opmObject.getMoID());
				Properties auditProps = new Properties();
				auditProps.put("OPERATIONID",this.auditOperations.get("webclient.audit.addUrl") + "");
				auditProps.put("TIME", System.currentTimeMillis() + "");
				auditProps.put("DESCRIPTION", desc);
				auditProps.put("MOID", moID);
				auditProps.put("LEVEL", 3);
				// "System" and the local host name are used when there is no thread-local audit
				// map, or when it has neither USERNAME nor CLIENTADDRESS; otherwise no user fields
				// are set here.
				Properties auditMap = (Properties) APIThreadLocal.get();
				if ((auditMap == null)
						|| ((auditMap != null) && (!auditMap.containsKey("USERNAME")) && (!auditMap.containsKey("CLIENTADDRESS")))) {
					auditProps.put("USERNAME", "System");
					auditProps.put("CLIENTADDRESS", InetAddress.getLocalHost().getCanonicalHostName());
				}
				AuditUtil.getInstance().auditEntry(auditProps);
			}
		} finally {
			try {
				if (tempObj != null) {
					this.topoAPI.unlock(tempObj);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Appends "_URL", and on an MSP probe inserts "." plus the probe key first. For example, "Web"
	 * becomes "Web_URL", or "Web.<probeKey>_URL" on a probe.
	 */
	public String getMOName(String name) {
		String moName = name;
		if (NmsUtil.isMSPProbe) {
			String probeKey = com.adventnet.nms.util.NmsUtil.getProbeKey();
			moName = name + "." + probeKey;
		}
		return moName + "_URL";
	}

	/**
	 * Defaults to not coming from a monitor profile, no template properties, and overwriting an
	 * existing monitor.
	 */
	public void assocURLTempToDevice(OpManagerObject opmObject, String urlTemplate) throws Exception {
		assocURLTempToDevice(opmObject, urlTemplate, false, null,true);
	}

	/**
	 * Clones the template for the device using the device object's own DNS name and name.
	 * Exceptions are logged and rethrown, and both checked-out objects are unlocked in finally.
	 */
	public void assocURLTempToDevice(OpManagerObject opmObject, String urlTemplate,boolean isFromMonitorProfile, Properties templateProps,boolean overwriteExisting) throws Exception {
		UrlObject tempObj = null;
		UrlObject checkURLobjExists = null;
		try {
			tempObj = (UrlObject) this.topoAPI.checkOut(urlTemplate, 5);
			UrlObject urlObject = (UrlObject) tempObj.clone();

			String url = urlObject.getUrl();
			urlObject.setUrl(url.replace("$DEVICENAME$", opmObject.getDnsName()).replace("$IPADDRESS$", opmObject.getIpAddress()));

			Properties prop = new Properties();
			prop.setProperty("deviceName", opmObject.getName());
			prop.setProperty("failureThreshold", urlObject.getProperties().getProperty("failureThreshold", "1"));

			String urlTemplateName = urlObject.getName();
			String displayName = urlTemplateName.substring(0, urlTemplateName.lastIndexOf("_URLTEMPLATE"));
			String agent = getMOName(displayName + "_" + opmObject.getDnsName());
			urlObject.setMoID(-1L);
			urlObject.setName(agent);
			urlObject.setDisplayName(displayName);
			urlObject.setType("URL");
			urlObject.setTester("usertest");
			urlObject.setUClass("com.adventnet.me.opmanager.statuspoll.OpManagerUrlStatusPoller");
			urlObject.setStatusPollEnabled(false);
			urlObject.setProperties(prop);

			((ManagedObject) urlObject).setParentKey(opmObject.getName());
			
			// Checking out the target name detects an existing monitor. If none exists the clone
			// is added. If one exists and overwrite is set, the existing object takes the new
			// properties and keeps its MOID. Otherwise the existing monitor is left as it is.
			checkURLobjExists = (UrlObject)this.topoAPI.checkOut(agent, 5);
			
			if(checkURLobjExists == null){ //associate the monitor
				this.topoAPI.addObject(urlObject, true, true);
			}
			else if(overwriteExisting){
				urlObject.setMoID(checkURLobjExists.getMoID());
				checkURLobjExists.setProperties(urlObject.getProperties());
				this.topoAPI.updateObject(checkURLobjExists, true, true);
			}
			
			// The poll period is reset in every case that reaches this point, including when an
			// existing monitor was kept.
			String key = "stat\t" + agent.toLowerCase().trim() + "\t2.2.1.16";
			PolledData pd = this.pollAPI.getPolledData(key);
			pd.setPeriod(urlObject.getPollInterval() * 60);
			this.pollAPI.modifyPoll(pd);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (tempObj != null) {
					this.topoAPI.unlock(tempObj);
				}
			} catch (Exception e) {
			}
			try {
				if (checkURLobjExists != null) {
					this.topoAPI.unlock(checkURLobjExists);
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Creates a monitor whose object name comes from getMOName and whose display name is urlName.
	 * It returns the topology API's result, a duplicate message, or null after any exception. The
	 * caller's Properties gain type URL.
	 */
	public String addURL(Properties p) {
		try {
			String name = p.getProperty("urlName");
			String deviceName = p.getProperty("deviceName");
			String agent = getMOName(name);
			int poll = Integer.parseInt(p.getProperty("pollInterval"));
			p.setProperty("type", "URL");

			UrlObject urlObj = new UrlObject();
			urlObj.setName(agent);
			urlObj.setDisplayName(name);
			urlObj.setTester("usertest");
			urlObj.setUClass("com.adventnet.me.opmanager.statuspoll.OpManagerUrlStatusPoller");
			urlObj.setStatusPollEnabled(false);
			urlObj.setProperties(p);

			// A null deviceName or a single space leaves the monitor without a parent.
			if ((deviceName != null) && (!deviceName.equals(" "))) {
				((ManagedObject) urlObj).setParentKey(deviceName);
			}
			// The duplicate check matches display names through checkURLName, and any non-null
			// match stops the add.
			if (checkURLName(name) != null) {
				return "Already Exists in the database";
			}
			String result = this.topoAPI.addObject(urlObj, true, true);
			if (result.indexOf("Already Exists in database") == -1) {
				String key = "stat\t" + agent.toLowerCase().trim() + "\t2.2.1.16";
				PolledData pd = this.pollAPI.getPolledData(key);
				// A pollInterval of 10 gives a period of 600. This value was parsed before the
				// object was built, so bad input fails early.
				pd.setPeriod(poll * 60);
				this.pollAPI.modifyPoll(pd);
			}

			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The name property must be the monitor's object name. Its properties are replaced, and the
	 * poll period is updated when a poll record exists. It returns the update result, or false
	 * after unlocking when any step throws.
	 */
	public boolean modifyURL(Properties p) {
		Properties prop = new Properties();
		prop.putAll(p);
		boolean isUrl = true;
		UrlObject urlObj = null;
		try {
			String name = p.getProperty("name");
			int poll = Integer.parseInt(p.getProperty("pollInterval"));
			urlObj = (UrlObject) this.topoAPI.checkOut(name, 5);

			urlObj.setProperties(p);
			isUrl = this.topoAPI.updateObject(urlObj, true, true);
			String key = "stat\t" + name.toLowerCase().trim() + "\t2.2.1.16";
			PolledData pd = this.pollAPI.getPolledData(key);
			if (pd != null) {
				pd.setPeriod(poll * 60);
				this.pollAPI.modifyPoll(pd);
			}
		} catch (Exception e) {
			if (urlObj != null) {
				try {
					this.topoAPI.unlock(urlObj);
				} catch (Exception e1) {
				}
			}
			e.printStackTrace();
			isUrl = false;
		}

		return isUrl;
	}

	/**
	 * Deletes by object name only, with no device name for the fallback lookup.
	 */
	public boolean deleteURL(String urlName) {
		return deleteURL(urlName, null);
	}

	/**
	 * Returns false at once unless isUrlMonitor confirms a URL-type object, so templates are never
	 * deleted here. It also returns false when the delete throws.
	 */
	public boolean deleteURL(String urlName, String deviceName) {
		boolean isUrl = true;
		UrlObject urlObj = null;

		boolean urlExists = isUrlMonitor(urlName);
		if (!urlExists) {
			return false;
		}
		try {
			urlObj = (UrlObject) this.topoAPI.checkOut(urlName, 5);
			if (urlObj == null) {
				// Fallback name: the text before the last "_", plus "_" and deviceName, passed
				// through getMOName. For example, "Web_host1_URL" with deviceName "dev2" gives
				// "Web_host1_dev2_URL".
				String urlNameToDlt = getMOName(urlName.substring(0, urlName.lastIndexOf("_")) + "_" + deviceName);
				urlObj = (UrlObject) this.topoAPI.checkOut(urlNameToDlt);
			}
			this.topoAPI.deleteObject(urlObj, true, true);
		} catch (Exception e) {
			if (urlObj != null) {
				try {
					this.topoAPI.unlock(urlObj);
				} catch (Exception e1) {
				}
			}
			e.printStackTrace();
			isUrl = false;
		}
		return isUrl;
	}

	/**
	 * Deletes the template, then every object sharing its display name through deleteURL, which
	 * acts only on URL-type objects. The result reflects the template deletion and the lookup
	 * only; each deleteURL result is ignored.
	 */
	public boolean deleteURLTemplate(String urlTemplate) {
		boolean isUrl = true;
		UrlObject urlObj = null;
		try {
			urlObj = (UrlObject) this.topoAPI.checkOut(urlTemplate, 5);
			String dispName = urlObj.getDisplayName();
			this.topoAPI.deleteObject(urlObj, true, true);
			Properties p = new Properties();
			p.setProperty("displayName", dispName);
			Vector v = this.topoAPI.getObjects("UrlObject", p);
			int i = 0;
			while (i < v.size()) {
				UrlObject url = (UrlObject) v.elementAt(i);
				deleteURL(url.getName());
				i++;
			}
		} catch (Exception e) {
			if (urlObj != null) {
				try {
					this.topoAPI.unlock(urlObj);
				} catch (Exception e1) {
				}
			}
			e.printStackTrace();
			isUrl = false;
		}
		return isUrl;
	}

	/**
	 * Builds the poll key from "stat", a tab, the lower-cased trimmed name, a tab and a fixed
	 * suffix, the same form the other methods build inline.
	 */
	private String getKey(String name) {
		String key = "stat\t" + name.toLowerCase().trim() + "\t2.2.1.16";
		return key;
	}

	/**
	 * Runs the stored monitor through UrlDataHandler; on failure an empty Properties is returned.
	 */
	public Properties testUrl(String urlName) {
		Properties resProp = new Properties();
		try {
			UrlObject urlObj = (UrlObject) this.topoAPI.getByName(urlName);
			resProp = UrlDataHandler.getInstance().getUrlData(urlObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resProp;
	}

	/**
	 * Checks unsaved URL settings through UrlDataHandler, returning empty Properties on failure.
	 */
	public Properties checkUrl(Properties p) {
		Properties resProp = new Properties();
		try {
			resProp = UrlDataHandler.getInstance().checkUrlData(p);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resProp;
	}

	/**
	 * Clears the API handles and the shared instance. A reference obtained earlier keeps the
	 * cleared handles, while the next getInstance builds a fresh instance.
	 */
	public void releaseResources() {
		this.topoAPI = null;
		this.pollAPI = null;
		if(urlDataUtils != null){
			urlDataUtils = null;
		}
	}

	public Vector getGlobalURLList() {
		Vector resVec = new Vector();
		// Global monitors are those whose PARENTKEY holds the literal string 'NULL'.
		String query = "SELECT NAME,DISPLAYNAME FROM ManagedObject WHERE TYPE='URL' AND PARENTKEY='NULL' ";
		ResultSet rs = null;
		Statement stmt = null;
		try {
			stmt = ConnectionPool.getInstance().getConnection().createStatement();
			rs = stmt.executeQuery(query);
			while (rs.next()) {
				Properties prop = new Properties();
				prop.setProperty("url", rs.getString(1));
				prop.setProperty("displayName", rs.getString(2));
				resVec.addElement(prop);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
		return resVec;
	}

	/**
	 * True when the query yields null or the literal "NULL", which covers global monitors and
	 * names with no matching row.
	 */
	public boolean showProfile(String urlName) {
		// escape single quotes so the name stays a literal inside the query
		String safeUrlName = urlName == null ? null : urlName.replace("'", "''");
		String deviceName = OpManagerDBUtil.getInstance().executeQuery("select PARENTKEY from ManagedObject where NAME='" + safeUrlName + "'");
		return (deviceName == null) || (deviceName.equals("NULL"));
	}

	/**
	 * Finds a URL object by display name; addURL treats any non-null result as a duplicate.
	 */
	public String checkURLName(String url) {
		String criteriaStr = "=";
		// On PostgreSQL, ilike makes the match case-insensitive and treats % and _ as wildcards.
		// Other databases use plain equality.
		if (PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL")) {
			criteriaStr = " ilike ";
		}
		// escape single quotes so the name stays a literal inside the query
		String safeUrl = url == null ? null : url.replace("'", "''");
		String urlName = OpManagerDBUtil.getInstance().executeQuery(
				"SELECT ManagedObject.NAME FROM ManagedObject,UrlObject WHERE ManagedObject.NAME=UrlObject.NAME" + " AND ManagedObject.DISPLAYNAME" + criteriaStr 
						+ "'" + safeUrl+ "'");
		return urlName;
	}

	/**
	 * Reads the probe name, probe id and site id for a managed object, the last stored under
	 * CUSTOMERID. The map is empty when no row matches, and null if an error occurs before it is
	 * created.
	 */
	public Map getProbeDetails(String name) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		Map<String, Object> probeDetails = null;
		try {
			String query = "select rs.NAME, mo.PROBEID, mo.SITEID from managedobject mo inner join RegionalServerInfo rs on mo.probeid=rs.startid where mo.name = ?";
			ps = ConnectionPool.getInstance().getPreparedStatement(query);
			ps.setString(1, name);
			rs = ps.executeQuery();
			probeDetails = new HashMap<>();
			if (rs.next()) {
				probeDetails.put("PROBENAME", rs.getString(1));
				probeDetails.put("PROBEID", rs.getLong(2));
				probeDetails.put("CUSTOMERID", rs.getLong(3));
			}
		} catch (Exception e) {
			OpManagerLogger.printLog(1, "Error occured in getProbeDetails : " + e.getMessage());
		} finally {
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
		return probeDetails;
	}

	/**
	 * True only when a UrlObject row exists and its type is URL ignoring case. Templates, unknown
	 * names and errors give false.
	 */
	public boolean isUrlMonitor(String name) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean isUrl = false;
		try {
			String query = "select TYPE from ManagedObject INNER JOIN UrlObject ON ManagedObject.NAME=UrlObject.NAME and UrlObject.NAME=?";
			ps = ConnectionPool.getInstance().getPreparedStatement(query);
			ps.setString(1, name);
			rs = ps.executeQuery();
			if (rs.next()) {
				isUrl = rs.getString(1).equalsIgnoreCase("URL");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
		return isUrl;
	}

	/**
	 * Accepts either the object name or the display name of a device and returns the first
	 * matching object name, or null.
	 */
	public String checkDeviceName(String name) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		String devname = null;

		try {
			String query = "SELECT mo.NAME FROM ManagedObject mo,OpManagerObject oo WHERE mo.NAME=oo.NAME AND (mo.NAME=? or mo.DISPLAYNAME =?)";
			ps = ConnectionPool.getInstance().getPreparedStatement(query);
			ps.setString(1, name);
			ps.setString(2, name);
			rs = ps.executeQuery();
			if (rs.next()) {
				devname = rs.getString(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
		return devname;
	}

	/**
	 * Builds the map-view rows for the URL monitors of the requested device, or the global
	 * monitors when no deviceName is given. The rows are sorted by display name and carry icon,
	 * compact URL, availability and response time.
	 */
	public Vector getMapProperties(HttpServletRequest request) {
		Vector resVec = new Vector();
		try {
			this.topoAPI = (TopoAPI) OpManagerServerUtil.getAPI("TopoAPI");
			Properties criteriaProp = new Properties();
			criteriaProp.setProperty("type", "URL");
			if (request.getParameter("deviceName") != null) {
				criteriaProp.setProperty("parentKey", request.getParameter("deviceName"));
			} else {
				criteriaProp.setProperty("parentKey", "NULL");
			}
			// On server role 1, a siteID other than "0" narrows the monitors to that site.
			if (NmsUtil.getServerRole() == 1) {
				String siteId = request.getParameter("siteID");
				if ((siteId != null) && (!siteId.equals("0"))) {
					criteriaProp.setProperty("SITEID", siteId);
				}
			}

			Vector v = this.topoAPI.getObjects("UrlObject", criteriaProp);
			int sortTheStrings = v.size() - 1;
			for (int a = 0; a < sortTheStrings; a++) {
				for (int b = 0; b < sortTheStrings; b++) {
					if (((UrlObject) v.get(b)).getDisplayName().compareToIgnoreCase(((UrlObject) v.get(b + 1)).getDisplayName()) > 0) {
						UrlObject temp = (UrlObject) v.get(b);
						v.setElementAt(v.get(b + 1), b);
						v.setElementAt(temp, b + 1);
					}
				}
			}
			for (int i = 0; i < v.size(); i++) {
				UrlObject url = (UrlObject) v.elementAt(i);
				// The object's own Properties are extended in place with the display-only keys.
				Properties prop = url.getProperties();
				prop.setProperty("smallIconName", "/webclient/devices/images/URLListViewSmall.gif");
				String compactURL = getCompactURL(prop.getProperty("url"));
				prop.setProperty("compactURL", compactURL);
				Map p = AvailRepGenerator.getInstance().getAvailPercent(MODBUtil.getInstance().getMoID(url.getName()), request, null, null, null);
				prop.setProperty("availPercentage", ((Double)p.get(AvailabilityReportConstants.PERIOD_VALUES[2])).toString());
				if(Integer.parseInt(prop.getProperty("status"))!=4) {	
					long resTime = ServiceResponseTime.getURLResponseTime(url.getName());
					if(resTime == -1) {
						prop.put("RESPONSETIME", "NA");
					}
					else {
						prop.put("RESPONSETIME", ""+resTime);
					}
				}
				else {
					prop.put("RESPONSETIME",NmsUtil.GetString("webclient.map.url.response"));
				}
				resVec.addElement(prop);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resVec;
	}

	/**
	 * Cuts the label at the first '&' if it is not at position 0, then shortens anything over 30
	 * characters to 29 plus "...". For example, a 40-character URL becomes 32 characters.
	 */
	private String getCompactURL(String label) {
		String smartName = "";
		int index = label.indexOf('&');
		if (index > 0) {
			smartName = label.substring(0, index);
		} else {
			smartName = label;
		}
		int length = smartName.length();
		if (length > 30) {
			smartName = smartName.substring(0, 29) + "...";
		}
		return smartName;
	}

	/**
	 * Associates each template in the map with each listed device and writes one audit entry per
	 * device attempt. Errors outside the per-device step are logged and end the run.
	 */
	public void associateFromMonitorProfile(Map urlMonitorsMap,List<String> devicesList,boolean overwriteExisting){
		try{
			Iterator itr = urlMonitorsMap.keySet().iterator();
			while(itr.hasNext()){
				String urlName = itr.next().toString();
				Properties props = (Properties)urlMonitorsMap.get(urlName);
				// The license check runs once per template. When the count is exceeded, the whole
				// run stops and the remaining templates are skipped.
				if(LicenseQueryUtil.getInstance().isURLModuleCountExceeded(true)){
					return ;
				}
				// Keys may be given with or without the template suffix; both resolve to the
				// template object name.
				if(urlName.indexOf("_URLTEMPLATE") == -1){
					urlName = urlName + "_URLTEMPLATE";
				}
				for(String devName : devicesList){
					Properties auditProps = new Properties();
					auditProps.put("TIME", System.currentTimeMillis()+"");
					auditProps.put("LEVEL", 3);
					auditProps.put("MOID", MODBUtil.getInstance().getMoID(devName)+"");
					auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.addUrl") + "");
					String urlTemplateName = urlName.substring(0, urlName.lastIndexOf("_URLTEMPLATE"));
					try{
						boolean isAgentDevice = APIUtil.getInstance().isAgentMonitoredDevice(devName);
						
						// Agent-monitored devices are skipped before any audit entry is written
						// for them.
						if(isAgentDevice){
							continue;
						}
						
						UrlDataUtils.getInstance().assocURLTempToDevice(OpManagerDBUtil.getInstance().getMO(devName), urlName,true,props,overwriteExisting);
						auditProps.put("DESCRIPTION", urlTemplateName + " - " + NmsUtil.GetString("webclient.audit.url.associate.success"));
					}
					catch(Exception e){
						OpManagerLogger.printErr(1,"Exception occured while associating URL Template "+urlName + " to the device "+devName , e);
						auditProps.put("DESCRIPTION", urlTemplateName + " - " + NmsUtil.GetString("webclient.audit.url.associate.failure"));
					}
					AuditUtil.getInstance().auditEntry(auditProps);
				}
			}
		}
		catch(Exception ex){
			OpManagerLogger.printErr(1,"MonitorProfile:: Error occured while associating URL monitors ",ex);
		}
	}

	  /**
	   * Scans the stream line by line and returns true at the first line containing '<' or '>'.
	   * End of input or a read error gives false, and the stream is closed in either case.
	   */
	  public boolean isAnyHTMLContentPresent(InputStream input)
	  {
	    BufferedReader buffer = null;
	    // Flag 32 is Pattern.DOTALL. For example, "a < b" matches and "plain text" does not.
	    Pattern htmlPattern = Pattern.compile(".*[><].*", 32);
	    try
	    {
	      String line = "";
	      buffer = new BufferedReader(new InputStreamReader(input));
	      while ((line = buffer.readLine()) != null)
	      {
	        boolean match = htmlPattern.matcher(line).matches();
	        if (match)
	        {
	          return true;
	        }
	      }
	      return false;
	    }
	    catch (Exception ex)
	    {
	      ex.printStackTrace();
	    }
	    finally
	    {
	      try
	      {
	        if (buffer != null)
	        {
	          buffer.close();
	        }
	      }
	      catch (Exception ex)
	      {
	        ex.printStackTrace();
	      }
	    }
	    return false;
	  }
}
