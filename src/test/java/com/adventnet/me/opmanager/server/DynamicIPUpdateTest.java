/*
 * Each test discovers one loopback address as a device, switches it to polling by DNS name with a
 * chosen DNS name, runs a single DynamicIPUpdate pass on the test thread, and checks where the
 * device ends up. The device keeps the name it was discovered by, so getByName(name) and
 * getPollsForAgent(name) still find it after its address changes. Every test uses its own address,
 * and its finally block removes the device's polls and then the device, so the tests can share one
 * database.
 */
package com.adventnet.me.opmanager.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.me.opmanager.server.discovery.NetworkDiscovery;
import com.adventnet.me.opmanager.server.discovery.SnmpTestAgent;
import com.adventnet.me.opmanager.server.snmp.OPMSNMPUtils;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;
import com.adventnet.snmp.beans.SnmpTarget;
import com.calvodex.opmanager.server.util.DBConfPopulator;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The address update that the start sets going for the devices polled by their DNS names, a pass
 * every DYNAMICIPTIMER hours of the module's system settings: a device polled by its name, whose
 * name now resolves to another address, is moved to that address with its status poll; one of an
 * SNMPv3 user with authentication gets its agent's answers at that address.
 */
class DynamicIPUpdateTest {

    @Test
    void aDevicePolledByItsNameMovesToTheAddressOfItsName() throws Exception {
        // Each test repeats this setup instead of sharing a @BeforeAll, so any one of them can run
        // alone.
        SchemaLoader.load();
        new DBConfPopulator().populate();
        NmsUtil.webNMSModulesStarted = true;
        OpManagerServerUtil.getSystemSettings();
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        PollAPI polls = (PollAPI) NmsUtil.getAPI("PollAPI");
        String name = "127.0.0.46";
        NetworkDiscovery.getInstance().startDiscovery(null, null, new ArrayList(Arrays.asList(name)), null,
            "255.255.255.0", null, false, -1, false);
        try {
            // checkOut and unlock pair up around the edit; the changes are saved with updateObject
            // while the object is still checked out.
            OpManagerObject device = (OpManagerObject) topo.checkOut(name);
            device.setPollUsingIPAddress("false");
            device.setDnsName("localhost");
            topo.updateObject(device, false, true);
            topo.unlock(device);

            // Calling run directly makes one pass now, instead of waiting for the timer.
            DynamicIPUpdate.getInstance().run();

            assertEquals("127.0.0.1", ((OpManagerObject) topo.getByName(name)).getIpAddress());
            assertEquals("127.0.0.1", polls.getPolledData("stat\t" + name + "\t2.2.1.16").getDnsName());
        } finally {
            for (Object pd : polls.getPollsForAgent(name)) {
                polls.removePoll((PolledData) pd, true);
            }
            topo.deleteObject(topo.getByName(name), false, true);
        }
    }

    /** A device of an SNMPv3 user with authentication, moved so, gets its agent's answers at the new address. */
    @Test
    void anSnmpV3DeviceMovedToTheAddressOfItsNameGetsAnswersThere() throws Exception {
        SchemaLoader.load();
        new DBConfPopulator().populate();
        NmsUtil.webNMSModulesStarted = true;
        OpManagerServerUtil.getSystemSettings();
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        PollAPI polls = (PollAPI) NmsUtil.getAPI("PollAPI");
        String name = "127.0.5.33";
        try (SnmpTestAgent before = new SnmpTestAgent(name, 0, SnmpTestAgent.system("v3moved"), "opmv3user", "opmv3authpass");
             SnmpTestAgent after = new SnmpTestAgent("127.0.0.1", before.port, SnmpTestAgent.system("v3moved"), "opmv3user", "opmv3authpass")) {
            // The one credential string names the first agent's port and its v3 user and password.
            NetworkDiscovery.getInstance().startDiscovery(null, null, new ArrayList(Arrays.asList(name)),
                new String[] {SnmpTestAgent.v3Credential(before.port, "opmv3user", "opmv3authpass")}, "255.255.255.0", null, false, -1, false);
            try {
                OpManagerObject device = (OpManagerObject) topo.checkOut(name);
                device.setPollUsingIPAddress("false");
                device.setDnsName("localhost");
                topo.updateObject(device, false, true);
                topo.unlock(device);

                DynamicIPUpdate.getInstance().run();

                SnmpTarget target = OPMSNMPUtils.getSnmpTarget(topo.getByName(name));
                target.setObjectID(".1.3.6.1.2.1.1.5.0");
                // Both agents carry "v3moved", so this checks that a target built from the moved
                // device still authenticates and gets an answer; .1.3.6.1.2.1.1.5.0 is MIB-II
                // sysName.
                assertEquals("v3moved", target.snmpGet());
            } finally {
                for (Object pd : polls.getPollsForAgent(name)) {
                    polls.removePoll((PolledData) pd, true);
                }
                topo.deleteObject(topo.getByName(name), false, true);
            }
        }
    }

    @Test
    void aDevicePolledByItsNameWithNoNameKeepsItsAddress() throws Exception {
        SchemaLoader.load();
        new DBConfPopulator().populate();
        NmsUtil.webNMSModulesStarted = true;
        OpManagerServerUtil.getSystemSettings();
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        PollAPI polls = (PollAPI) NmsUtil.getAPI("PollAPI");
        String name = "127.0.0.47";
        NetworkDiscovery.getInstance().startDiscovery(null, null, new ArrayList(Arrays.asList(name)), null,
            "255.255.255.0", null, false, -1, false);
        try {
            OpManagerObject device = (OpManagerObject) topo.checkOut(name);
            device.setPollUsingIPAddress("false");
            // Same steps as the first test, except that the DNS name is left empty.
            device.setDnsName("");
            topo.updateObject(device, false, true);
            topo.unlock(device);

            DynamicIPUpdate.getInstance().run();

            // The address must still equal the one the device was discovered by.
            assertEquals(name, ((OpManagerObject) topo.getByName(name)).getIpAddress());
        } finally {
            for (Object pd : polls.getPollsForAgent(name)) {
                polls.removePoll((PolledData) pd, true);
            }
            topo.deleteObject(topo.getByName(name), false, true);
        }
    }
}
