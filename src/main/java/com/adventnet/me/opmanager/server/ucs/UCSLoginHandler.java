package com.adventnet.me.opmanager.server.ucs;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Sessions with the UCS managers: the cookie of each device's login (aaaLogin of the XML API)
 * with the protocol and port it was made on, from the device's UCS credential.
 */
public class UCSLoginHandler
{
	private static UCSLoginHandler handler = null;

	private final Map<String, Properties> sessions = new ConcurrentHashMap<String, Properties>();

	private UCSLoginHandler()
	{
	}

	public static synchronized UCSLoginHandler getInstance()
	{
		if(handler == null) {
			handler = new UCSLoginHandler();
		}
		return handler;
	}

	/**
	 * Makes a value fit inside a double-quoted XML attribute. The & is replaced first so that the
	 * entities added after it are not escaped again. A null value becomes an empty attribute.
	 */
	private static String escape(String value)
	{
		return value == null ? "" : value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Logs in; the cookie, or null when the manager refuses or does not answer. */
	private String login(String deviceName, String userName, String password, String protocol, int port)
	{
		try {
			// The user name and password are escaped so that a quote, ampersand or angle bracket
			// in them cannot break the aaaLogin element.
			Document doc = UCSDeviceUtil.getInstance().getDetails(deviceName, protocol, Integer.valueOf(port), "<aaaLogin inName=\"" + escape(userName) + "\" inPassword=\"" + escape(password) + "\" />");
			Element root = doc == null ? null : doc.getDocumentElement();
			// getAttribute returns "" for an attribute that is absent, so any answer without a
			// cookie counts as a refusal.
			if(root == null || root.getAttribute("outCookie").equals("")) {
				OpManagerLogger.printLog(2, "UCSLoginHandler : login to " + deviceName + " refused: " + (root == null ? "no answer" : root.getAttribute("errorDescr")));
				return null;
			}
			return root.getAttribute("outCookie");
		} catch(Exception e) {
			OpManagerLogger.printLog(2, "UCSLoginHandler : login to " + deviceName + " failed: " + e);
			return null;
		}
	}

	/** Logs in with the credential given; a session it opens is kept for the device. */
	public boolean ucsTestCredential(String deviceName, String userName, String password, String protocol, int port)
	{
		String cookie = login(deviceName, userName, password, protocol, port);
		if(cookie == null) {
			return false;
		}
		Properties props = new Properties();
		props.setProperty("cookie", cookie);
		props.setProperty("protocol", protocol);
		props.setProperty("port", String.valueOf(port));
		// The new session is in the map before the old one is logged out, so lookups after this
		// point never get the cookie being closed.
		Properties old = sessions.put(deviceName, props);
		if(old != null) {
			logout(deviceName, old);
		}
		return true;
	}

	/**
	 * The device's session (cookie, protocol, port), logged in with its UCS credential when it
	 * has none; null when it has no credential or the login fails.
	 */
	public Properties getUCSLoggedProps(String deviceName)
	{
		// There is no lock here. Two callers that both find no session each log in, and the later
		// put logs out the earlier session.
		Properties props = sessions.get(deviceName);
		if(props != null) {
			return props;
		}
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("UCSCredentialMap"));
			sq.addSelectColumn(new Column("UCSCredentialMap", "*"));
			sq.addSelectColumn(new Column("UCSCredential", "*"));
			sq.addJoin(new Join("UCSCredentialMap", "UCSCredential", new String[]{"CRED_ID"}, new String[]{"CRED_ID"}, Join.INNER_JOIN));
			sq.addJoin(new Join("UCSCredentialMap", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
			sq.setCriteria(new Criteria(new Column("ManagedObject", "NAME"), deviceName, QueryConstants.EQUAL));
			DataObject dobj = DataAccess.get(sq);
			if(dobj.isEmpty()) {
				OpManagerLogger.printLog(3, "UCSLoginHandler : no UCS credential for " + deviceName);
				return null;
			}
			Row cred = dobj.getFirstRow("UCSCredential");
			String protocol = (String)cred.get("PROTOCOL");
			// A null PORT throws here and is logged below as an unreadable credential.
			int port = ((Number)cred.get("PORT")).intValue();
			if(ucsTestCredential(deviceName, (String)cred.get("USERNAME"), (String)cred.get("PASSWORD"), protocol, port)) {
				// This is the map's current entry, which a concurrent login may already have
				// replaced.
				return sessions.get(deviceName);
			}
		} catch(Exception e) {
			OpManagerLogger.printErr(2, "UCSLoginHandler : cannot read the UCS credential of " + deviceName, e);
		}
		return null;
	}

	private void logout(String deviceName, Properties props)
	{
		try {
			UCSDeviceUtil.getInstance().getDetails(deviceName, props.getProperty("protocol"), Integer.valueOf(props.getProperty("port")), "<aaaLogout inCookie=\"" + escape(props.getProperty("cookie")) + "\" />");
		} catch(Exception e) {
			OpManagerLogger.printLog(4, "UCSLoginHandler : logout from " + deviceName + " failed: " + e);
		}
	}

	/** Logs out of the device's session and forgets it. */
	public void removeUCSSession(String deviceName)
	{
		// The session is removed before logging out, so no caller gets a cookie that is being
		// closed.
		Properties props = sessions.remove(deviceName);
		if(props != null) {
			logout(deviceName, props);
		}
	}
}
