package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A probe's request, at its first start, for data kept by the central server: the request goes to
 * the central under the module id, and the data it sends back for that module (persistence
 * DataObjects to add or update, or Criteria of rows to delete) is written to the database. The
 * caller waits for the answer at most WAIT_TIME; a server that is not a probe does not wait.
 */
public abstract class StartupDownload implements ModuleListener {

	/**
	 * Ten minutes: 10 × 60 × 1000 = 600,000 ms.
	 */
	private static final long WAIT_TIME = 10 * 60 * 1000L;

	private final int moduleID;
	private final String requestName;
	private volatile boolean dataPopulated = false;

	protected StartupDownload(int moduleID, String requestName) {
		this.moduleID = moduleID;
		this.requestName = requestName;
	}

	/** Asks the central for the data and waits until it has been applied. */
	public void populateDOFromCS() {
		Document doc = XmlParseUtil.createNewDocument();
		Element root = doc.createElement(requestName);
		String regionID = NOCServerCommAPI.getInstance().getRegionID();
		if (regionID != null) {
			root.setAttribute("regionID", regionID);
		}
		doc.appendChild(root);
		Element request = doc.createElement("Element");
		request.setAttribute(requestName, "true");
		request.setAttribute("notificationType", String.valueOf(moduleID));
		root.appendChild(request);

		// Reset before registering, so an answer from an earlier request does not end this wait at
		// once.
		dataPopulated = false;
		// Registered before the request goes out, so an answer arriving right after the send is
		// not missed.
		NOCServerCommAPI.getInstance().registerForNotification(moduleID, this);
		// Priority 0 marks a request the caller waits on. The send fails on a server that is not a
		// probe, so no wait happens there.
		if (!NOCServerCommAPI.getInstance().sendData(DataObjectUtil.getDataObject(root), moduleID, 0)) {
			OpManagerLogger.DISTOUT.log(requestName + " : the request could not be sent to the central server", 3);
			NOCServerCommAPI.getInstance().deRegister(moduleID);
			return;
		}
		OpManagerLogger.DISTOUT.log(requestName + " : data requested from the central server", 3);
		long end = System.currentTimeMillis() + WAIT_TIME;
		// Polls once a second. An interrupt restores the flag and stops the wait.
		while (!dataPopulated && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		if (!dataPopulated) {
			OpManagerLogger.DISTOUT.log(requestName + " : no answer from the central server", 3);
		}
	}

	@Override
	public void setRequest(DataObject dataObject) {
		try {
			Object data = dataObject.getObjectData();
			Properties props = dataObject.getUserProperties();
			// With no Operation property the data is added. Any value other than add updates.
			String operation = props == null ? "add" : props.getProperty("Operation", "add");
			if (data instanceof com.adventnet.persistence.DataObject) {
				if ("add".equalsIgnoreCase(operation)) {
					DataAccess.add((com.adventnet.persistence.DataObject) data);
				} else {
					DataAccess.update((com.adventnet.persistence.DataObject) data);
				}
			} else if (data instanceof Criteria) {
				// Data of any other kind changes nothing, yet still ends the wait.
				DataAccess.delete((Criteria) data);
			}
			// When applying fails the flag stays false, so the caller waits out the full time.
			dataPopulated = true;
			OpManagerLogger.DISTOUT.log(requestName + " : data from the central server applied", 3);
		} catch (Exception e) {
			OpManagerLogger.printErr(1, requestName + " : unable to apply the data from the central server", e);
		}
	}

	@Override
	public int getModuleID() {
		return moduleID;
	}

	@Override
	public void shutDown() {
		NOCServerCommAPI.getInstance().deRegister(moduleID);
	}
}
