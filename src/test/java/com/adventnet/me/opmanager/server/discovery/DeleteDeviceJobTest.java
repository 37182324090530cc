package com.adventnet.me.opmanager.server.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.me.opmanager.server.util.DiscoverySettingsApi;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;
import com.calvodex.opmanager.server.util.DBConfPopulator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.NavigableMap;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentSkipListMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/**
 * Deleting a device as the API's deleteDevice does (DiscoverySettingsApi.deleteObject, a
 * DeleteObject for each device) by a user who may write discovery: with the system settings of a
 * new installation an SNMP device (a small agent on this machine) leaves the topology, and its
 * polls and its SNMP credential mapping go with it.
 */
class DeleteDeviceJobTest {

    private static final String ADDRESS = "127.0.0.63";

    @BeforeAll
    static void schema() throws Exception {
        SchemaLoader.load();
        new DBConfPopulator().populate();
        NmsUtil.webNMSModulesStarted = true;
        // the settings as the start reads them, after the module's data
        OpManagerServerUtil.getSystemSettings();
    }

    @Test
    void aDeviceDeletedByAUserWhoMayWriteDiscoveryLeavesTheTopologyWithItsPolls() throws Exception {
        NavigableMap<OID, Variable> system = new ConcurrentSkipListMap<OID, Variable>();
        system.put(new OID("1.3.6.1.2.1.1.1.0"), new OctetString("test agent"));
        system.put(new OID("1.3.6.1.2.1.1.2.0"), new OID("1.3.6.1.4.1.99999.1"));
        system.put(new OID("1.3.6.1.2.1.1.5.0"), new OctetString("deleteagent"));
        DiscoveryJobTest.removeDevicesAt(ADDRESS);
        try (SnmpTestAgent agent = new SnmpTestAgent(ADDRESS, system)) {
            NetworkDiscovery.getInstance().startDiscovery(null, null, new ArrayList(Arrays.asList(ADDRESS)),
                new String[] {SnmpTestAgent.credential(agent.port)}, "255.255.255.0", null, false, -1, false);
        }
        Vector names = DiscoveryJobTest.at(ADDRESS);
        assertFalse(names.isEmpty());
        String name = (String) names.get(0);
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        PollAPI polls = (PollAPI) NmsUtil.getAPI("PollAPI");
        long moID = topo.getByName(name).getMoID();
        assertFalse(polls.getPollsForAgent(name).isEmpty());
        assertFalse(CredentialsUtil.getInstance().getSnmpCredMapDO(moID).isEmpty());

        Properties user = new Properties();
        user.put("PERMISSIONS", Collections.singleton("discoveryWrite"));
        APIThreadLocal.set(user);
        try {
            assertEquals(DiscoverySettingsApi.BEING_PROCESSED, DiscoverySettingsApi.deleteObject("admin", "-", name));
        } finally {
            APIThreadLocal.remove();
        }
        for (int i = 0; i < 300 && (topo.getByName(name) != null || !polls.getPollsForAgent(name).isEmpty()); i++) {
            Thread.sleep(100);
        }
        assertNull(topo.getByName(name));
        assertTrue(polls.getPollsForAgent(name).isEmpty());
        assertTrue(CredentialsUtil.getInstance().getSnmpCredMapDO(moID).isEmpty());
    }
}
