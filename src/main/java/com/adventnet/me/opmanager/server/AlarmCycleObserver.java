/*
 * Forwards alert changes to AlarmNotesHandler.handleAlarmCycle, passing each alert's properties:
 * once per alert for a batch update, once for a single change. An exception stops the rest of the
 * batch and is printed and logged at level 2.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.me.opmanager.server.alert.AlarmNotesHandler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertActionInformer;
import com.adventnet.nms.alertdb.AlertListener;
import com.adventnet.nms.util.XMLNode;

import java.util.Enumeration;
import java.util.Vector;

public class AlarmCycleObserver implements AlertListener{
	
	public void listenAlert(AlertActionInformer actionInformer) {
			try {
				Alert alt = null;
				if(actionInformer.isBatchUpdate()) {
					Vector alertVectors = actionInformer.getAlertList();
					Enumeration e = alertVectors.elements();
					while(e.hasMoreElements()) {
					    alt = (Alert)e.nextElement();
					    AlarmNotesHandler.getInstance().handleAlarmCycle(alt.getProperties());
					}
				}
				else {
					alt = actionInformer.getAlert();
					AlarmNotesHandler.getInstance().handleAlarmCycle(alt.getProperties());
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
				OpManagerLogger.printLog(2, "Exception in AlarmCycleObserver " + ex.getMessage());
			}
	}

	/**
	 * XML updates are ignored; no state is kept.
	 */
	public void update(XMLNode node) {
	}

}
