package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.PeerLink;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.FileHandler;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The probe's side of the probe and central communication: the central server this probe reports
 * to and its own region, from conf/nocserverdetails.xml (the Details and CustomerDetails
 * elements), the modules that take the central's messages, and the queue of messages for the
 * central, handed to the communication transport while the central answers. A server that is not
 * a probe has no central server, and a central that does not answer takes nothing: the sends then
 * fail.
 */
public class NOCServerCommAPI {

	private static NOCServerCommAPI instance = null;

	/**
	 * Read once, when the single instance is made, so later edits to the file are not seen.
	 */
	private final Properties details = new Properties();
	private Properties customerInfo = null;
	private final Map<Integer, ModuleListener> listeners = new ConcurrentHashMap<Integer, ModuleListener>();
	private static final int CONNECT_TIMEOUT = 5000;
	private static final long CHECK_INTERVAL = 30 * 1000L;
	/**
	 * Cached reachability. A check time of 0 makes the first call test the central.
	 */
	private boolean centralReachable = false;
	private long centralCheckedTime = 0;

	private NOCServerCommAPI() {
		loadDetails();
	}

	public static synchronized NOCServerCommAPI getInstance() {
		if (instance == null) {
			instance = new NOCServerCommAPI();
		}
		return instance;
	}

	private void loadDetails() {
		File file = new File(FileConstants.NOCSERVERDETAILS_XML);
		// Without the file, or when it does not parse, the details stay empty. getRegionID is then
		// null and this server never counts as a probe.
		if (!file.isFile()) {
			return;
		}
		Element root = XmlParseUtil.getXmlDocument(file, true);
		if (root == null) {
			return;
		}
		NodeList nodes = root.getElementsByTagName("Details");
		// Only the first Details and the first CustomerDetails elements are read.
		if (nodes.getLength() > 0) {
			details.putAll(XmlParseUtil.loadAttributes((Element) nodes.item(0)));
		}
		nodes = root.getElementsByTagName("CustomerDetails");
		if (nodes.getLength() > 0) {
			customerInfo = XmlParseUtil.loadAttributes((Element) nodes.item(0));
		}
	}

	private String detail(String name) {
		String value = details.getProperty(name);
		// Blank values count as unset and others are trimmed, so " probe1 " gives "probe1".
		return value == null || value.trim().length() == 0 ? null : value.trim();
	}

	private static int port(String value) {
		try {
			// For example, " 8060 " gives 8060, while a missing or non-numeric value gives -1.
			return value == null ? -1 : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** This probe's name (its region id); null when this server is not a probe. */
	public String getRegionID() {
		return detail("DMSID");
	}

	/** The name this probe is shown with: its display name, else its region id. */
	public String getRegionDisplayName() {
		String displayName = detail("DisplayName");
		return displayName != null ? displayName : getRegionID();
	}

	public String getNOCServerName() {
		return detail("NOCServerName");
	}

	/** The central's web server port; -1 when none is configured. */
	public int getNOCServerPort() {
		return port(detail("NOCServerPort"));
	}

	public String getStandByNOCServerName() {
		return detail("StandByNOCServerName");
	}

	/** The standby central's web server port; -1 when none is configured. */
	public int getStandByNOCServerPort() {
		return port(detail("StandByNOCServerPort"));
	}

	/** http or https: as configured, else https when the communication starts over HTTPS. */
	public String getNOCProtocol() {
		String protocol = detail("NOCProtocol");
		if (protocol != null) {
			return protocol;
		}
		String initImpl = PeerLink.getInitImpl();
		// Any InitImpl containing HTTPS, in any case, gives https. When none is set the result is
		// http.
		return initImpl != null && initImpl.toUpperCase().contains("HTTPS") ? "https" : "http";
	}

	/** The customer (site) details of this probe; null when none are configured. */
	public Properties getCustomerInfo() {
		return customerInfo;
	}

	/**
	 * Checks the central details that a probe needs to start: the result's ErrorMessage is empty
	 * when they are complete, else it names what is missing.
	 */
	public Properties checkStartupNocProperties() {
		Properties result = new Properties();
		List<String> errors = new ArrayList<String>();
		if (!new File(FileConstants.NOCSERVERDETAILS_XML).isFile()) {
			errors.add(FileConstants.NOCSERVERDETAILS_XML + " is not present");
		} else {
			if (getNOCServerName() == null) {
				errors.add("The central server name is not configured");
			}
			if (getNOCServerPort() <= 0) {
				errors.add("The central server port is not configured");
			}
			if (getRegionID() == null) {
				errors.add("The probe name is not configured");
			}
		}
		// Errors are joined with ". ". A missing name and port give "The central server name is
		// not configured. The central server port is not configured", and no errors give "".
		result.setProperty("ErrorMessage", String.join(". ", errors));
		result.setProperty("NOCServerName", getNOCServerName() == null ? "" : getNOCServerName());
		// An unset port shows as "-1".
		result.setProperty("NOCServerPort", String.valueOf(getNOCServerPort()));
		result.setProperty("RegionID", getRegionID() == null ? "" : getRegionID());
		return result;
	}

	public void registerForNotification(int moduleID, ModuleListener listener) {
		// One listener per module id; registering again replaces the earlier one.
		listeners.put(moduleID, listener);
	}

	public void deRegister(int moduleID) {
		listeners.remove(moduleID);
	}

	private boolean isProbe() {
		// All three must hold: the probe role, a region id and a central server name.
		return NmsUtil.getServerRole() == 2 && getRegionID() != null && getNOCServerName() != null;
	}

	private static boolean answers(String host, int port) {
		if (host == null || port <= 0) {
			return false;
		}
		try (Socket socket = new Socket()) {
			// Only opens and closes a TCP connection, waiting at most 5 seconds.
			socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Whether the central (or its standby) answers on its web server port; checked at most every half minute. */
	private synchronized boolean isCentralReachable() {
		long now = System.currentTimeMillis();
		// Failures are cached too, so a central that comes back is seen up to 30 seconds later. A
		// check may try both servers, about 10 seconds of connect timeouts, while other senders
		// wait on this lock.
		if (now - centralCheckedTime > CHECK_INTERVAL) {
			centralReachable = answers(getNOCServerName(), getNOCServerPort()) || answers(getStandByNOCServerName(), getStandByNOCServerPort());
			centralCheckedTime = now;
			if (!centralReachable) {
				OpManagerLogger.DISTOUT.log("NOCServerCommAPI : the central server " + getNOCServerName() + ":" + getNOCServerPort() + " does not answer", 3);
			}
		}
		return centralReachable;
	}

	/**
	 * Queues the message for the central server under the module id; priority 0 is a request the
	 * caller waits on, 1 high and 2 normal. False when this server is not a probe, the central does
	 * not answer or the message cannot be queued.
	 */
	public boolean sendData(DataObject dataObject, int moduleID, int priority) {
		if (!isProbe()) {
			OpManagerLogger.DISTOUT.log("NOCServerCommAPI : not a probe, no central server to send module " + moduleID + " data to", 3);
			return false;
		}
		if (!isCentralReachable()) {
			return false;
		}
		// Sets the region and module id on the caller's object itself.
		dataObject.setRegionID(getRegionID());
		dataObject.setNotificationType(moduleID);
		List<DataObject> messages = new ArrayList<DataObject>();
		messages.add(dataObject);
		// Queued in the folder named after this probe's own region id.
		return PeerLink.queue(getRegionID(), priority, messages);
	}

	/** Queues rows (a persistence DataObject) for the central server under the module id. */
	public boolean sendData(com.adventnet.persistence.DataObject data, int moduleID, int priority) {
		return sendData(DataObjectUtil.getDataObject(data), moduleID, priority);
	}

	/**
	 * Queues the files (names in the archive data folder, or full paths) for the central server
	 * under the module id. False when this server is not a probe or a file cannot be queued.
	 */
	public boolean sendFiles(Vector<String> fileNames, int moduleID, int priority) {
		if (!isProbe()) {
			OpManagerLogger.DISTOUT.log("NOCServerCommAPI : not a probe, no central server to send files to", 3);
			return false;
		}
		if (!isCentralReachable()) {
			return false;
		}
		// Relative names resolve here, so "a.csv" becomes communication/archivedata/data/a.csv.
		// Absolute paths are used as given.
		String dataDir = FileHandler.getFilePath("communication" + File.separator + "archivedata" + File.separator + "data");
		List<File> files = new ArrayList<File>();
		for (String name : fileNames) {
			File file = new File(name);
			files.add(file.isAbsolute() ? file : new File(dataDir, name));
		}
		return PeerLink.queueFiles(getRegionID(), moduleID, priority, files, null);
	}

	/**
	 * Queues a copy of a bulk data file of the table for the central server, which loads it into
	 * the same table.
	 */
	public boolean copyAndSendHPFile(String fileName, String tableName, int moduleID, int priority) {
		// Unlike sendFiles, a refusal here is not logged.
		if (!isProbe() || !isCentralReachable()) {
			return false;
		}
		List<File> files = new ArrayList<File>();
		files.add(new File(fileName));
		// The table name goes with the file so the central loads it into the same table.
		return PeerLink.queueFiles(getRegionID(), moduleID, priority, files, tableName);
	}
}
