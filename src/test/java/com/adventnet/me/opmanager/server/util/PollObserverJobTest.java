/*
 * Adds a device without notification, saves an SNMP poll for it through APIUtil.savePolledData as
 * the device API does, and reads GRAPHTOPOLLMAP through TableStore. The table must hold one row
 * with graph ID 7 for the poll's ID, and none after removePoll. Polls and a device left under the
 * same name by an earlier run are removed first.
 */
package com.adventnet.me.opmanager.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TableStore;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.SchemaLoader;

import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The program's poll unit observer (named by the pollUnitObservers entry of the server's settings):
 * a monitor associated to a device as the device API does it reaches OpManagerPollObserver, which
 * maps the poll to its graph (GRAPHTOPOLLMAP); the poll removed, the observer removes the mapping.
 */
class PollObserverJobTest {

    private static final String DEVICE = "observers-poll-device";

    @BeforeAll
    static void schema() throws Exception {
        SchemaLoader.load();
        NmsUtil.webNMSModulesStarted = true;
    }

    /**
     * Counts GRAPHTOPOLLMAP rows for the poll ID: 1 while mapped, 0 after removal.
     */
    private static long mapped(long pollId) throws Exception {
        return TableStore.count("GRAPHTOPOLLMAP", "POLLID", Long.valueOf(pollId));
    }

    @Test
    void aPollAddedIsMappedToItsGraphAndUnmappedWhenRemoved() throws Exception {
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        PollAPI polls = (PollAPI) NmsUtil.getAPI("PollAPI");
        // Polls are removed before the device they belong to.
        for (Object pd : polls.getPollsForAgent(DEVICE)) {
            polls.removePoll((PolledData) pd, true);
        }
        ManagedObject old = topo.getByName(DEVICE);
        if (old != null) {
            topo.deleteObject(old, false, true);
        }
        OpManagerObject device = new OpManagerObject();
        device.setName(DEVICE);
        device.setIpAddress("127.0.0.14");
        device.setType("Unknown");
        device.setCategory("Server");
        device.setClassname(OpManagerObject.class.getName());
        topo.addObject(device, false, false);

        // Monitor settings: name ObserverMon, graph ID 7, polled OID, interval 5, SNMP, threshold
        // off and failure threshold 1; 7 is the graph ID the map must hold.
        Properties graph = new Properties();
        graph.setProperty(GraphConstants.GRAPHNAME, "ObserverMon");
        graph.setProperty(GraphConstants.GRAPHID, "7");
        graph.setProperty(GraphConstants.OID, "1.3.6.1.2.1.1.3.0");
        graph.setProperty(GraphConstants.TIMEINTERVAL, "5");
        graph.setProperty(GraphConstants.GRAPHTYPENAME, "node");
        graph.setProperty(GraphConstants.PROTOCOLNAME, "SNMP");
        graph.setProperty("THRESHOLDENABLED", "false");
        graph.setProperty(GraphConstants.FAILURETHRESHOLD, "1");
        // savePolledData returns the graphconf message string on success, which is compared
        // directly.
        assertEquals(NmsUtil.GetString("webclient.devices.details.graphconf"), APIUtil.getInstance().savePolledData(DEVICE, graph));
        // The poll's key joins graph name, device and OID with tabs, for example ObserverMon,
        // observers-poll-device and 1.3.6.1.2.1.1.3.0.
        PolledData pd = polls.getPolledData("ObserverMon\t" + DEVICE + "\t1.3.6.1.2.1.1.3.0");
        assertNotNull(pd);
        assertEquals(1, mapped(pd.getId()));
        // The map row's graphid column, compared as text.
        assertEquals("7", String.valueOf(TableStore.query("SELECT GRAPHID FROM GRAPHTOPOLLMAP WHERE POLLID=?", Long.valueOf(pd.getId())).get(0).get("graphid")));

        // removePoll must succeed before the unmapping is checked; the device is deleted last.
        assertTrue(polls.removePoll(pd, true));
        assertEquals(0, mapped(pd.getId()));
        topo.deleteObject(topo.getByName(DEVICE), false, true);
    }
}
