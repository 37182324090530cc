/*
 * Drives one syslog message end to end. The test first clears what an earlier run left: the rule
 * by name and any objects at the device's address. It then adds a device and a rule, stores a free
 * UDP port as the only syslog port, obtains the listener and sends one datagram from the device's
 * own address. It polls the alert store for the alarm whose entity joins the device name, its MoID
 * and the rule's ID, and checks severity, source and text. The finally block puts back the saved
 * ports and removes the alarm, the rule and the device, whether or not the checks pass.
 */
package com.adventnet.me.opmanager.server.syslog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Syslog reception as the start sets it up (the receiver made once the server is up, on the
 * syslog ports of the settings): a message from a managed device that a syslog rule matches (its
 * severities and text) raises the rule's alarm on the device, with the message in its text.
 */
class SysLogJobTest {

    private static final String DEVICE = "parts-syslog-device";
    private static final String RULE = "parts-syslog-rule";
    /** The device's address, a loopback address of its own that the message is sent from. */
    private static final String ADDRESS = "127.0.0.23";

    /**
     * Loads the schema once before the test and sets NmsUtil.webNMSModulesStarted, as the other
     * test classes here do.
     */
    @BeforeAll
    static void schema() throws Exception {
        SchemaLoader.load();
        NmsUtil.webNMSModulesStarted = true;
    }

    /** Removes the objects an earlier run left at the address. */
    private static void removeDevicesAt(TopoAPI topo, String ipAddress) throws Exception {
        Properties criteria = new Properties();
        criteria.setProperty("ipAddress", ipAddress);
        for (Object name : topo.getObjectNamesWithProps(criteria)) {
            ManagedObject mo = topo.getByName((String) name);
            if (mo != null) {
                topo.deleteObject(mo, false, true);
            }
        }
    }

    @Test
    void aMatchingMessageFromADeviceRaisesTheRulesAlarm() throws Exception {
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        AlertAPI alerts = (AlertAPI) NmsUtil.getAPI("AlertAPI");
        // Deleting the rule and the objects at the address first lets the test add them again
        // under the same names after an interrupted run.
        SysLogProcessUtil.getInstance().deleteSysLogRule(RULE);
        removeDevicesAt(topo, ADDRESS);

        OpManagerObject device = new OpManagerObject();
        device.setName(DEVICE);
        device.setIpAddress(ADDRESS);
        device.setType("Unknown");
        device.setCategory("Server");
        device.setClassname(OpManagerObject.class.getName());
        topo.addObject(device, false, false);

        // Worked through the rule: the message below has severity error and the text "link 3 went
        // down", which the pattern link.*down matches; facility "any" lets any facility through.
        Map<String, Object> rule = new HashMap<String, Object>();
        rule.put("ruleName", RULE);
        rule.put("description", "link down");
        rule.put("facilityName", "any");
        rule.put("severityList", new String[] {"error"});
        rule.put("matchString", "link.*down");
        rule.put("alertSeverity", "Critical");
        rule.put("alarmMessage", "Syslog: $Message");
        assertTrue(SysLogProcessUtil.getInstance().addSysLogRule(rule));

        // The configured ports are saved here so finally can write them back after the free port
        // replaces them.
        String[] ports = SysLogDBUtil.getInstance().getSysLogPort();
        int port;
        // Binding port 0 makes the system pick a free port; the socket is closed at once so the
        // listener can bind that number.
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        SysLogDBUtil.getInstance().addSysLogPortInDB(new String[] {String.valueOf(port)});
        // Stays null until the entity is built, so finally skips the alarm lookup when the test
        // fails earlier.
        String entity = null;
        try {
            // Obtained only after the free port is stored, so the port is already in the settings
            // when the listener is fetched.
            SysLogListener.getInstance();
            // The PRI field follows the syslog standard: 11 = facility 1 × 8 + severity 3, and
            // severity 3 is error, the one severity the rule lists.
            byte[] message = "<11>parts: link 3 went down".getBytes(StandardCharsets.UTF_8);
            // The sender binds to the device's address with any port, so the datagram's source is
            // the address the device is stored under; it goes to the loopback address on the
            // chosen port.
            try (DatagramSocket out = new DatagramSocket(new InetSocketAddress(ADDRESS, 0))) {
                out.send(new DatagramPacket(message, message.length, InetAddress.getLoopbackAddress(), port));
            }
            // The rule's ID is read back from its SYSLOGRULESLIST row; for example MoID 42 and
            // rule ID 7 give the entity parts-syslog-device_42_7.
            long ruleId = (Long) SysLogDBUtil.getInstance().getSysLogRuleObject(RULE).getFirstRow("SYSLOGRULESLIST").get("RULEID");
            entity = DEVICE + "_" + topo.getByName(DEVICE).getMoID() + "_" + ruleId;
            Alert alert = null;
            // Polls every 100 ms for at most 100 rounds, about ten seconds, since the alarm is
            // raised after send returns.
            for (int i = 0; i < 100 && alert == null; i++) {
                Thread.sleep(100);
                alert = alerts.getAlert(entity);
            }
            assertNotNull(alert);
            // Severity 1 is what the rule's "Critical" is expected to become.
            assertEquals(1, alert.getSeverity());
            assertEquals(DEVICE, alert.getSource());
            // The alarm text must carry the syslog body after the PRI field; the actual message is
            // passed as the failure text.
            assertTrue(alert.getMessage().contains("parts: link 3 went down"), alert.getMessage());
        } finally {
            // Restored first among the clean-up steps, so the saved ports come back before the
            // alarm, rule and device are removed.
            SysLogDBUtil.getInstance().addSysLogPortInDB(ports);
            if (entity != null && alerts.getAlert(entity) != null) {
                alerts.deleteAlert(entity);
            }
            SysLogProcessUtil.getInstance().deleteSysLogRule(RULE);
            topo.deleteObject(topo.getByName(DEVICE), false, true);
        }
    }
}
