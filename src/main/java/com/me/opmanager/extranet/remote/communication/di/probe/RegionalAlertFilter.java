package com.me.opmanager.extranet.remote.communication.di.probe;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.Alert;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Passes a probe's alarms on to its central server: the alarm's properties, with its entity and
 * severity, as an Alert element.
 */
public class RegionalAlertFilter {

	public static final int ALERT_MODULE = 1;

	/** Sends the alarm to the central and hands it back unchanged. */
	public Alert filter(Alert alert) {
		if (alert == null) {
			return null;
		}
		// A copy, so the alert's own properties do not get the entity, severity and region set
		// below.
		Properties props = new Properties();
		if (alert.getProperties() != null) {
			props.putAll(alert.getProperties());
		}
		// Set after putAll, so these override same-named keys from the alert's properties.
		props.setProperty("entity", String.valueOf(alert.getEntity()));
		props.setProperty("severity", String.valueOf(alert.getSeverity()));
		String region = NOCServerCommAPI.getInstance().getRegionID();
		// Region is added only when known, since Properties refuses null values.
		if (region != null) {
			props.setProperty("region", region);
		}
		Element element = XmlParseUtil.createDocElement(XmlParseUtil.createNodeFromProperties(props, "Alert"));
		// A failed send is only logged; the alert is returned either way.
		if (!NOCServerCommAPI.getInstance().sendData(DataObjectUtil.getDataObject(element), ALERT_MODULE, 1)) {
			OpManagerLogger.DISTOUT.log("RegionalAlertFilter : alarm " + alert.getEntity() + " not sent to the central server", 4);
		}
		return alert;
	}
}
