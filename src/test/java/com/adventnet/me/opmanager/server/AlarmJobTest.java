package com.adventnet.me.opmanager.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Alarms: an event recorded through the event API raises an alarm through the program's
 * correlator (named in conf/serverparameters.conf), which marks it unacknowledged.
 */
class AlarmJobTest {

    @BeforeAll
    static void schema() throws Exception {
        SchemaLoader.load();
    }

    private static Event event(String entity, int severity, String text) {
        Event event = new Event();
        event.setSource("alarmjob-host");
        event.setEntity(entity);
        event.setSeverity(severity);
        event.setText(text);
        event.setCategory("Server");
        event.setTime(System.currentTimeMillis());
        return event;
    }

    @Test
    void eventRaisesThenUpdatesAnUnacknowledgedAlarm() throws Exception {
        String entity = "alarmjob-host_" + System.nanoTime();
        EventAPI events = (EventAPI) NmsUtil.getAPI("EventAPI");
        AlertAPI alerts = (AlertAPI) NmsUtil.getAPI("AlertAPI");

        events.addEvent(event(entity, 1, "Device not responding"));
        Alert raised = alerts.getAlert(entity);
        assertNotNull(raised);
        assertEquals(1, raised.getSeverity());
        assertEquals("Unacknowledge", raised.getWho());

        events.addEvent(event(entity, 3, "Device responding slowly"));
        Alert updated = alerts.getAlert(entity);
        assertEquals(3, updated.getSeverity());
        assertEquals("Unacknowledge", updated.getWho());
    }
}
