package com.adventnet.me.opmanager.server.ucs;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Requests to the XML API of the UCS managers (POST to protocol://address:port/nuova) and the
 * alarms their faults raise.
 */
public class UCSDeviceUtil
{
	private static UCSDeviceUtil util = null;

	private UCSDeviceUtil()
	{
	}

	public static synchronized UCSDeviceUtil getInstance()
	{
		if(util == null) {
			util = new UCSDeviceUtil();
		}
		return util;
	}

	/**
	 * Sends the XML request to the device's UCS manager and answers its reply as a document.
	 * Throws when the manager cannot be reached or does not answer with XML.
	 */
	public Document getDetails(String deviceName, String protocol, Integer port, String inputXml) throws Exception
	{
		String address = APIUtil.getInstance().getPollUsing(deviceName, true);
		if(address == null || address.trim().equals("")) {
			address = deviceName;
		}
		String scheme = protocol == null ? "https" : protocol.toLowerCase();
		URL url = new URL(scheme + "://" + address + ":" + port + "/nuova");
		if("https".equals(scheme)) {
			// The managers answer with their own certificates, taken the way the event channel
			// takes them.
			OPMCertificateManager.getInstance().trustCertificateFromURL(url.toString(), true);
		}
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		if(conn instanceof HttpsURLConnection) {
			((HttpsURLConnection)conn).setHostnameVerifier((hostname, session) -> true);
		}
		try {
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(60000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("content-type", "text/xml");
			OutputStream out = conn.getOutputStream();
			out.write(inputXml.getBytes(StandardCharsets.UTF_8));
			out.close();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for(int n; (n = in.read(buf)) != -1;) {
				reply.write(buf, 0, n);
			}
			in.close();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(reply.toByteArray()));
		} finally {
			conn.disconnect();
		}
	}

	/** The alarm severity of a UCS fault severity (critical, major, minor, warning, info, cleared). */
	private int toSeverity(String ucsSeverity)
	{
		OpManagerUtil opmUtil = OpManagerUtil.getInstance();
		String s = ucsSeverity == null ? "" : ucsSeverity.toLowerCase();
		if(s.equals("critical")) {
			return opmUtil.getCriticalSeverity();
		} else if(s.equals("major")) {
			return opmUtil.getTroubleSeverity();
		} else if(s.equals("minor") || s.equals("warning")) {
			return opmUtil.getAttentionSeverity();
		} else if(s.equals("cleared")) {
			return opmUtil.getClearSeverity();
		}
		return opmUtil.getInfoSeverity();
	}

	/**
	 * Raises the alarm of a fault of the device: its entity is the affected object (dn), its
	 * message the fault's description.
	 */
	public void generateEvent(String deviceName, Properties mesgProps) throws Exception
	{
		TopoAPI topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
		ManagedObject mo = topoAPI.getByName(deviceName);
		String category = mo == null ? "UCS" : String.valueOf(mo.getProperties().getProperty("category", "UCS"));
		String affected = mesgProps.getProperty("affectedObj", "");
		Properties evtProp = new Properties();
		evtProp.put("ALARMCODE", "UCS_FAULT_" + affected);
		evtProp.put("EVENTTYPE", "UCS Fault");
		evtProp.put("displayName", mo == null ? deviceName : mo.getDisplayName());
		long time = Long.parseLong(mesgProps.getProperty("lastTransition", String.valueOf(System.currentTimeMillis())));
		OpManagerServerUtil.generateEvent(deviceName, toSeverity(mesgProps.getProperty("severity")), deviceName + "_" + affected, category, mesgProps.getProperty("descr", affected), evtProp, time);
	}
}
