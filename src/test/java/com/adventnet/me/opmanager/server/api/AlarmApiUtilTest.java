package com.adventnet.me.opmanager.server.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;

import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The alarm actions of the alarm API (AlarmApiHandler hands them to performOperation): an alarm
 * raised by an event is acknowledged by the user, cleared with the clear code of its event type,
 * and deleted.
 */
class AlarmApiUtilTest {

    @BeforeAll
    static void schema() throws Exception {
        SchemaLoader.load();
        NmsUtil.webNMSModulesStarted = true;
    }

    @Test
    void alarmIsAcknowledgedClearedAndDeleted() throws Exception {
        String host = "alarmops-" + System.nanoTime();
        Event down = new Event();
        down.setSource(host);
        down.setEntity(host + "_status");
        down.setSeverity(1);
        down.setText("Device not responding");
        down.setCategory("Server");
        down.setUserProperty("ALARMCODE", "DEVICE DOWN");
        down.setUserProperty("EVENTTYPE", "Device Down");
        ((EventAPI) NmsUtil.getAPI("EventAPI")).addEvent(down);
        AlertAPI alerts = (AlertAPI) NmsUtil.getAPI("AlertAPI");
        Properties props = alerts.getAlert(host + "_status").getProperties();
        AlarmApiUtil util = AlarmApiUtil.getInstance();

        util.performOperation(host + "_status", "Ack", "admin", props, null);
        assertEquals("admin", alerts.getAlert(host + "_status").getWho());

        util.performOperation(host + "_status", "Clear", "admin", props, null);
        Alert cleared = alerts.getAlert(host + "_status");
        assertEquals(5, cleared.getSeverity());
        assertEquals("DEVICE-DOWN-CLEAR", cleared.getUserProperty("ALARMCODE"));

        util.performOperation(host + "_status", "Delete", "admin", props, null);
        assertNull(alerts.getAlert(host + "_status"));
    }
}
