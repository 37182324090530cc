/* Stand-in for the host framework's DefaultEventToAlertCorrelator: makes the alarm of a new event,
   or brings the existing alarm of its entity up to date. */
package com.adventnet.nms.alertdb;

import com.adventnet.nms.eventdb.Event;

public class DefaultEventToAlertCorrelator
{
    public Alert createNewAlert(Event event)
    {
        Alert alert = new Alert();
        alert.setEvent(event);
        alert.setCreateTime(event.getTime());
        alert.setPreviousSeverity(event.getSeverity());
        return alert;
    }

    /** Updates the old alarm in place and answers it. */
    public Alert createUpdatedAlert(Event event, Alert oldAlert)
    {
        int previous = oldAlert.getSeverity();
        oldAlert.setEvent(event);
        oldAlert.setPreviousSeverity(previous);
        return oldAlert;
    }
}
