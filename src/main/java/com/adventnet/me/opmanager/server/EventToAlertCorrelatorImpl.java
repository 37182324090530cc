/*
 * Extends the default event-to-alert correlator so each alert created or updated from an event has
 * its who field set to "Unacknowledge" after the base class builds it.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.DefaultEventToAlertCorrelator;
import com.adventnet.nms.eventdb.Event;

public class EventToAlertCorrelatorImpl extends DefaultEventToAlertCorrelator {

	public EventToAlertCorrelatorImpl() {
		OpManagerLogger.printLog(4, "EventToAlertCorrelatorImpl instance created.");
	}

	/** Makes the 'who' field as 'Unacknowledge' */
	
	public Alert createNewAlert(Event event) 
	{
		Alert alert = super.createNewAlert(event);
		alert.setWho("Unacknowledge");
		return alert;
	}
	
	public Alert createUpdatedAlert(Event event,Alert oldAlert) 
	{
		// The base call's return value is unused; oldAlert itself gets the who value and is
		// returned.
		super.createUpdatedAlert(event,oldAlert);
		oldAlert.setWho("Unacknowledge");
		return oldAlert;
	}
}
