package com.me.opmanager.extranet.remote.communication.di.probe;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;

import java.util.Properties;

import org.w3c.dom.Element;

/** Sends a probe's topology changes (managed objects, polled data, deletions) to its central server. */
public class RegionalTopoListener {

	public static final int TOPO_MODULE = 3;

	private static RegionalTopoListener instance = null;

	private RegionalTopoListener() {
	}

	public static synchronized RegionalTopoListener getInstance() {
		if (instance == null) {
			instance = new RegionalTopoListener();
		}
		return instance;
	}

	/** Sends the topology element, with the given message properties if any; false when not sent. */
	public boolean sendData(Element element, Properties userProperties) {
		// Operation type is not set here, so it stays 0, which marks the change as an add.
		DataObject dObj = DataObjectUtil.getDataObject(element);
		// A null userProperties leaves the message without properties.
		dObj.setUserProperties(userProperties);
		boolean sent = NOCServerCommAPI.getInstance().sendData(dObj, TOPO_MODULE, 1);
		if (!sent) {
			OpManagerLogger.DISTOUT.log("RegionalTopoListener : topology change " + element.getTagName() + " not sent to the central server", 3);
		}
		return sent;
	}
}
