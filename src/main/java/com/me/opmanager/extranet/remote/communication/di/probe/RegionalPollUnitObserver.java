package com.me.opmanager.extranet.remote.communication.di.probe;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;

import java.util.Properties;

/** Sends the poll units (polled data rows) a probe adds to its central server. */
public class RegionalPollUnitObserver {

	public static final int POLL_UNIT_MODULE = 4;

	private static RegionalPollUnitObserver instance = null;

	private RegionalPollUnitObserver() {
	}

	public static synchronized RegionalPollUnitObserver getInstance() {
		if (instance == null) {
			instance = new RegionalPollUnitObserver();
		}
		return instance;
	}

	/** Sends the rows added on this probe; false when they are not sent. */
	public boolean sendDO(com.adventnet.persistence.DataObject data) {
		DataObject dObj = DataObjectUtil.getDataObject(data);
		Properties props = new Properties();
		// "Operation" add and operation type 0 both mark the rows as added.
		props.setProperty("Operation", "add");
		// These properties replace any user properties the message had.
		dObj.setUserProperties(props);
		dObj.setOperationType(0);
		boolean sent = NOCServerCommAPI.getInstance().sendData(dObj, POLL_UNIT_MODULE, 2);
		if (!sent) {
			OpManagerLogger.DISTOUT.log("RegionalPollUnitObserver : poll units not sent to the central server", 4);
		}
		return sent;
	}
}
