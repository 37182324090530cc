package com.adventnet.me.opmanager.server;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.topodb.ElementStateIfc;
import com.adventnet.nms.topodb.ManagedObject;

import java.util.Properties;

/**
 * Whenever a managedobject is added onto the topology
 * <code>changeState()</code> method is invoked
 * 
 */
public class ElementStateImpl implements ElementStateIfc {
	/**
	 * Overrides the default <code>changeState()</code> method Checks the
	 * whether the object is managed or not managed If managed, Gets the
	 * deboucne count for the corresponding event-alert
	 * <p>
	 * a) If debounce count == -1 then events for object is disabled
	 * <p>
	 * b) If debounce count == 5 then then events for the object is
	 * instantaneous <br>
	 * Based on the value of the debounce count the state of the object is set
	 * Else
	 * <p>
	 * Check whether the mo is onhold or in maintance Set-State the state
	 */
	@Override
	public void changeState(ManagedObject mo) {
		// Sets the initial state of an object added to the topology.
		if (mo.getManaged()) {
			if (mo instanceof OpManagerObject) {
				int debCount = ((OpManagerObject) mo).getDebounceCount();
				// A debounce count of -1 sets state 3, the same state ElementStateHandler treats
				// as dependent unavailable.
				if (debCount == -1) {
					mo.setState(3);
				} else if (debCount == 5) {
					mo.setState(2);
				} else if (debCount > 0) {
					// For counts between 1 and 4, the object starts down only if the alert named
					// "<name>_Poll" has one of the listed alarm codes; any other code, a missing
					// alert or an exception leaves it at state 1.
					Properties alertProps = new Properties();
					try {
						alertProps = EventMgr.getFaultMgr().getPropertiesOfAlert(
								mo.getName() + "_Poll");
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					if (alertProps != null) {
						if ("ONE POLL".equals(alertProps.getProperty("ALARMCODE"))
								|| "THREE POLL".equals(alertProps.getProperty("ALARMCODE"))
								|| "DEVICE DOWN".equals(alertProps.getProperty("ALARMCODE"))){
							mo.setState(2);
							return;
						}
					}
					mo.setState(1);
				} else {
					mo.setState(1);
				}
			} else {
				mo.setState(1);
			}
		} else {
			// Objects in maintenance (state 5) or state 7 keep their current state
			if (mo.getState() != 5 && mo.getState() != 7)
			{
				// Every other unmanaged object is set to state 4.
				mo.setState(4);
			}
   		}
	}

}
