package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.PeerLink;

import java.util.ArrayList;
import java.util.List;

/** The central's link to one probe: when the probe last reported, and the queue of data for it. */
public class SPPNOCSession {

	private final String probeName;
	/**
	 * Fixed when the session is made; a new session is needed to see a later report.
	 */
	private final long lastUpdateTime;

	SPPNOCSession(String probeName, long lastUpdateTime) {
		this.probeName = probeName;
		this.lastUpdateTime = lastUpdateTime;
	}

	/** When the probe last reported to this central server (milliseconds). */
	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	/** Queues the message for the probe; false when it cannot be queued. */
	public boolean sendDataToPeer(DataObject dataObject, int priority) {
		List<DataObject> messages = new ArrayList<DataObject>();
		messages.add(dataObject);
		// Queued in the folder named after the probe, with the priority as the buffer id.
		return PeerLink.queue(probeName, priority, messages);
	}
}
