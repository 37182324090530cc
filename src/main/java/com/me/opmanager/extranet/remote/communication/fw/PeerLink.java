package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.utils.server.FileHandler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The link to one peer of a distributed setup: a folder per peer (a probe's name, or on a probe
 * its own region id for its central server) under state/communication, into which the messages
 * and files for that peer are queued for the communication transport.
 */
public class PeerLink {

	/**
	 * For example, peer "probe1" maps to communication/probe1 under the folder FileHandler
	 * resolves.
	 */
	public static String getPeerFolder(String peerName) {
		return FileHandler.getFilePath("communication" + File.separator + peerName);
	}

	/** The class that starts the communication on this server, from the communication settings. */
	public static String getInitImpl() {
		return SPPCommParser.getInstance().getInitImpl();
	}

	/**
	 * Blank names are rejected, as are any containing "..", "/" or "\", so the folder always sits
	 * directly under communication. For example, "../conf" is refused.
	 */
	private static boolean isValidPeer(String peerName) {
		return peerName != null && peerName.trim().length() > 0 && !peerName.contains("..")
				&& peerName.indexOf('/') < 0 && peerName.indexOf('\\') < 0;
	}

	/** Queues the messages for the peer; false when they cannot be written. */
	public static boolean queue(String peerName, int bufferId, List<DataObject> messages) {
		if (!isValidPeer(peerName)) {
			return false;
		}
		// The buffer id is the priority the callers pass, so each priority has its own buffer in
		// the peer's folder.
		DataObjectBuffer buffer = new DataObjectBuffer(getPeerFolder(peerName), bufferId);
		try {
			// An empty list still opens and closes the buffer and returns true.
			for (DataObject message : messages) {
				buffer.add(message);
			}
			buffer.close();
			return true;
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "Unable to queue the data for " + peerName, e);
			return false;
		}
	}

	/**
	 * Copies the files into the peer's folder and queues a message for the module naming them
	 * (fileNames, comma separated) and, for bulk table data, the table (tableName).
	 */
	public static boolean queueFiles(String peerName, int moduleID, int priority, List<File> files, String tableName) {
		if (!isValidPeer(peerName)) {
			return false;
		}
		File folder = new File(getPeerFolder(peerName), "files");
		List<String> names = new ArrayList<String>();
		try {
			folder.mkdirs();
			for (File file : files) {
				// The module id and time prefix keep a file of the same name from an earlier send
				// from being overwritten. For example, module 6 and a.csv give "6_<millis>_a.csv".
				String name = moduleID + "_" + System.currentTimeMillis() + "_" + file.getName();
				Files.copy(file.toPath(), new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
				names.add(name);
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "Unable to queue the files " + files + " for " + peerName, e);
			return false;
		}
		Properties props = new Properties();
		// The receiver finds the copies by these names. An empty file list gives "".
		props.setProperty("fileNames", String.join(",", names));
		if (tableName != null) {
			props.setProperty("tableName", tableName);
		}
		DataObject message = DataObjectUtil.getDataObject(props);
		// The notification type carries the module id for the receiver.
		message.setNotificationType(moduleID);
		List<DataObject> messages = new ArrayList<DataObject>();
		messages.add(message);
		return queue(peerName, priority, messages);
	}
}
