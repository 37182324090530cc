package com.adventnet.me.opmanager.server.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;

import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The alarm actions of the alarm API (AlarmApiHandler hands them to performOperation): an alarm
 * raised by an event is acknowledged by the user, cleared with the clear code of its event type,
 * and deleted; its properties name its severity, and its device takes the severity of the worst
 * alarm it has left, also when the program removes an alarm through AlertAPI itself.
 */
class AlarmApiUtilTest {

    @BeforeAll
    static void schema() throws Exception {
        SchemaLoader.load();
        NmsUtil.webNMSModulesStarted = true;
    }

    private static void raise(String host, String suffix, int severity, String text, String alarmCode, String eventType) throws Exception {
        Event event = new Event();
        event.setSource(host);
        event.setEntity(host + suffix);
        event.setSeverity(severity);
        event.setText(text);
        event.setCategory("Server");
        event.setUserProperty("ALARMCODE", alarmCode);
        event.setUserProperty("EVENTTYPE", eventType);
        ((EventAPI) NmsUtil.getAPI("EventAPI")).addEvent(event);
    }

    private static TopoAPI addDevice(String host) throws Exception {
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        OpManagerObject device = new OpManagerObject();
        device.setName(host);
        device.setClassname(OpManagerObject.class.getName());
        topo.addObject(device, false, false);
        return topo;
    }

    @Test
    void alarmIsAcknowledgedClearedAndDeleted() throws Exception {
        String host = "alarmops-" + System.nanoTime();
        TopoAPI topo = addDevice(host);
        raise(host, "_slow", 3, "Device responding slowly", "RESPONSE TIME", "Response Time");
        raise(host, "_status", 1, "Device not responding", "DEVICE DOWN", "Device Down");
        AlertAPI alerts = (AlertAPI) NmsUtil.getAPI("AlertAPI");
        Properties props = alerts.getAlert(host + "_status").getProperties();
        AlarmApiUtil util = AlarmApiUtil.getInstance();
        assertEquals("Critical", util.getAlertProperties("admin", host + "_status").getProperty("stringseverity"));
        assertEquals(1, topo.getByName(host).getStatus());

        util.performOperation(host + "_status", "Ack", "admin", props, null);
        assertEquals("admin", alerts.getAlert(host + "_status").getWho());

        util.performOperation(host + "_status", "Clear", "admin", props, null);
        Alert cleared = alerts.getAlert(host + "_status");
        assertEquals(5, cleared.getSeverity());
        assertEquals("DEVICE-DOWN-CLEAR", cleared.getUserProperty("ALARMCODE"));
        assertEquals(3, topo.getByName(host).getStatus());

        util.performOperation(host + "_status", "Delete", "admin", props, null);
        assertNull(alerts.getAlert(host + "_status"));
        util.performOperation(host + "_slow", "Delete", "admin", alerts.getAlert(host + "_slow").getProperties(), null);
        assertEquals(5, topo.getByName(host).getStatus());
        topo.deleteObject(topo.getByName(host), false, true);
    }

    /** The alarm of a monitor, removed with the monitor (OpManagerUtil.removeAlert, through AlertAPI). */
    @Test
    void alarmRemovedThroughAlertApiLeavesItsDeviceClear() throws Exception {
        String host = "alarmremove-" + System.nanoTime();
        TopoAPI topo = addDevice(host);
        raise(host, "_monitor", 2, "Memory above threshold", "THRESHOLD", "Threshold");
        assertEquals(2, topo.getByName(host).getStatus());

        OpManagerUtil.getInstance().removeAlert(host + "_monitor");
        assertNull(((AlertAPI) NmsUtil.getAPI("AlertAPI")).getAlert(host + "_monitor"));
        assertEquals(5, topo.getByName(host).getStatus());
        topo.deleteObject(topo.getByName(host), false, true);
    }
}
