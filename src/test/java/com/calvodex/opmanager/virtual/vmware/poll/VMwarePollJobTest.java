/*
 * Sets up three scenarios for the virtual-machine polling code against the topology and
 * persistence APIs. In the first, a CPU poll for a machine mapped to a manager named VCENTER,
 * which has no session or credential, runs under a started Collector; the manager's session
 * failure count must reach 2 while no value is stored. In the second, unmapping an orphaned
 * machine must leave its poll inactive with an empty reporting server and remove its mapping row.
 * In the third, an SNMP test agent plays an ESX host, and VMwarePoller.test must alarm only the
 * machine that moved from poweredOn to poweredOff. Each test discovers its device by address, and
 * clean removes the rows, polls and devices of all three addresses before and after the tests.
 */
package com.calvodex.opmanager.virtual.vmware.poll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.discovery.DiscoveryJobTest;
import com.adventnet.me.opmanager.server.discovery.NetworkDiscovery;
import com.adventnet.me.opmanager.server.discovery.SnmpTestAgent;
import com.adventnet.me.opmanager.server.poll.GenerateEvent;
import com.adventnet.me.opmanager.server.service.VMwarePoller;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.poll.Collector;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaLoader;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.virtual.vmware.util.VMwareServerObject;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/**
 * The performance poll of a VMware virtual machine whose vCenter gives no session (none is open
 * and no credential reaches it): the host's data poller, as NmsProcessesBE.conf starts it, hands
 * the poll to the provider that polling.conf names for its protocol; the vCenter's session
 * failure is counted and no value is stored.
 */
class VMwarePollJobTest {

    /**
     * Each test owns one address and name, so clean can remove every test's data by them.
     */
    private static final String VM_ADDRESS = "127.0.0.41";
    private static final String VM_NAME = "vmpolljob-vm";
    /**
     * A manager name for which no session or credential is set up, so every poll through it fails
     * to get a session.
     */
    private static final String VCENTER = "vmpolljob-vcenter";
    private static final String ORPHAN_ADDRESS = "127.0.0.143";
    private static final String ORPHAN_NAME = "vmpolljob-orphan";
    private static final String ESX_ADDRESS = "127.0.0.148";

    @BeforeAll
    static void start() throws Exception {
        SchemaLoader.load();
        NmsUtil.webNMSModulesStarted = true;
        clean();
    }

    @AfterAll
    static void stop() throws Exception {
        clean();
    }

    static void clean() throws Exception {
        // Mapping rows are removed by entity name, and the orphan's property row by its UUID.
        DataAccess.delete(new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_NAME"), new String[] {VM_NAME, ORPHAN_NAME}, QueryConstants.IN));
        DataAccess.delete(new Criteria(new Column("VwVMProps", "UUID"), ORPHAN_NAME, QueryConstants.EQUAL));
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        PollAPI polls = (PollAPI) NmsUtil.getAPI("PollAPI");
        for (String address : new String[] {VM_ADDRESS, ORPHAN_ADDRESS, ESX_ADDRESS}) {
            Properties criteria = new Properties();
            criteria.setProperty("ipAddress", address);
            for (Object name : topo.getObjectNamesWithProps(criteria)) {
                // Polls go before the device, and VMACHINE rows keyed by the device's MoID go with
                // it, so none is left pointing at a deleted device.
                for (Object pd : polls.getPollsForAgent((String) name)) {
                    polls.removePoll((PolledData) pd, true);
                }
                ManagedObject mo = topo.getByName((String) name);
                if (mo != null) {
                    DataAccess.delete(new Criteria(new Column("VMACHINE", "ESXID"), mo.getMoID(), QueryConstants.EQUAL));
                    topo.deleteObject(mo, false, true);
                }
            }
        }
    }

    @Test
    void aVmPollOfAVCenterWithoutSessionCountsTheFailureAndStoresNothing() throws Exception {
        NetworkDiscovery.getInstance().startDiscovery(null, null, new ArrayList(Arrays.asList(VM_ADDRESS)), null, "255.255.255.0", null, false, -1, false);
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        Properties criteria = new Properties();
        criteria.setProperty("ipAddress", VM_ADDRESS);
        OpManagerObject vm = null;
        // Keeps the last OpManagerObject found at the address; the assertion fails if discovery
        // added none.
        for (Object name : topo.getObjectNamesWithProps(criteria)) {
            if (topo.getByName((String) name) instanceof OpManagerObject) {
                vm = (OpManagerObject) topo.getByName((String) name);
            }
        }
        assertNotNull(vm);
        // the virtual machine as the vCenter's inventory maps it to its device
        Row mapping = new Row("VwENTITYMOMAPPING");
        mapping.set("MOID", vm.getMoID());
        mapping.set("ENTITY_REFID", "vm-41");
        mapping.set("ENTITY_NAME", VM_NAME);
        mapping.set("ENTITY_TYPE", "VirtualMachine");
        DataObject dobj = new WritableDataObject();
        dobj.addRow(mapping);
        DataAccess.add(dobj);

        PollAPI polls = (PollAPI) NmsUtil.getAPI("PollAPI");
        PolledData pd = new PolledData();
        pd.setName("VMware-vmCPUUtilization");
        pd.setAgent(vm.getName());
        pd.setParentObj(vm.getName());
        pd.setDnsName(vm.getName());
        // Routes the poll through VCENTER, the manager without a session, instead of polling the
        // device itself.
        pd.setReportingServer(VCENTER);
        pd.setOid("cpu.usage.average");
        pd.setProtocol("VIWebService");
        pd.setCommunity("VirtualMachine");
        // A one-second period, so several poll rounds fit in the wait below.
        pd.setPeriod(1);
        pd.setActive(true);
        // Taken before the poll is added, so the later query's window covers every round of this
        // poll.
        long start = System.currentTimeMillis();
        assertTrue(polls.addPoll(pd));
        VMwareServerObject vCenter = VMwareServerObject.getInstance(VCENTER);
        // Called once with true before the collector starts; the checks below read the count with
        // false.
        vCenter.getUpdatedSessionFailureCount(true, false);
        Collector poller = new Collector();
        // Starts the collector with the fault-generation class as its event handler, as the poll
        // engine would.
        poller.callMain(new String[] {"POLL_TO_FAULT", GenerateEvent.class.getName()});
        try {
            // Waits up to 100 rounds of 100 ms, that is 10 seconds, for at least two session
            // failures; a faster count ends the wait early.
            for (int i = 0; i < 100 && vCenter.getUpdatedSessionFailureCount(false, false) < 2; i++) {
                Thread.sleep(100);
            }
            assertTrue(vCenter.getUpdatedSessionFailureCount(false, false) >= 2);
            // No value may be stored between start and now for this poll's key.
            assertEquals(0, polls.getCollectedValues(pd.getKey(), start, System.currentTimeMillis()).getValues().length);
        } finally {
            // Stops the collector even when an assertion fails, so its threads do not keep polling
            // after the test.
            poller.shutDown();
        }
    }

    /**
     * Stopping the monitoring of a virtual machine that the vCenter reports orphaned: its polls
     * stay, released from the vCenter and inactive, and the entity loses its device mapping.
     */
    @Test
    void unmappingAnOrphanedVmReleasesItsPolls() throws Exception {
        NetworkDiscovery.getInstance().startDiscovery(null, null, new ArrayList(Arrays.asList(ORPHAN_ADDRESS)), null, "255.255.255.0", null, false, -1, false);
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        Properties criteria = new Properties();
        criteria.setProperty("ipAddress", ORPHAN_ADDRESS);
        OpManagerObject vm = null;
        for (Object name : topo.getObjectNamesWithProps(criteria)) {
            if (topo.getByName((String) name) instanceof OpManagerObject) {
                vm = (OpManagerObject) topo.getByName((String) name);
            }
        }
        assertNotNull(vm);
        // the orphaned virtual machine as the vCenter's inventory keeps it, mapped to its device
        Row mapping = new Row("VwENTITYMOMAPPING");
        mapping.set("MOID", vm.getMoID());
        mapping.set("ENTITY_REFID", "vm-143");
        mapping.set("ENTITY_NAME", ORPHAN_NAME);
        mapping.set("ENTITY_TYPE", "VirtualMachine");
        DataObject dobj = new WritableDataObject();
        dobj.addRow(mapping);
        Row props = new Row("VwVMProps");
        // The property row takes VM_ID from the mapping row's ENTITY_ID and is added in the same
        // DataObject, which ties the orphaned flag to that entity.
        props.set("VM_ID", mapping.get("ENTITY_ID"));
        props.set("UUID", ORPHAN_NAME);
        props.set("IS_ORPHANED", true);
        dobj.addRow(props);
        DataAccess.add(dobj);
        // The entity id is read back from the database by name, since unMapEntity takes the stored
        // id.
        Long entityId = (Long) DataAccess.get("VwENTITYMOMAPPING", new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_NAME"), ORPHAN_NAME, QueryConstants.EQUAL))
                .getFirstValue("VwENTITYMOMAPPING", "ENTITY_ID");

        PollAPI polls = (PollAPI) NmsUtil.getAPI("PollAPI");
        PolledData pd = new PolledData();
        pd.setName("VMware-vmCPUUtilization");
        pd.setAgent(vm.getName());
        pd.setParentObj(vm.getName());
        pd.setDnsName(vm.getName());
        pd.setReportingServer(VCENTER);
        pd.setOid("cpu.usage.average");
        pd.setProtocol("VIWebService");
        pd.setCommunity("VirtualMachine");
        // A 300-second period, so the poll is not run during the test; only its stored state is
        // checked.
        pd.setPeriod(300);
        pd.setActive(true);
        assertTrue(polls.addPoll(pd));

        // The string VMware-VM is the entity kind passed to the unmap; its result map must say
        // true.
        Map<String, String> result = VMwareUtil.getInstance().unMapEntity(entityId, "VMware-VM");
        assertEquals("true", result.get("result"));
        PolledData released = polls.getPolledData(pd.getKey());
        assertFalse(released.getActive());
        // Released means the poll stays stored but is inactive and its reporting server is set to
        // the empty string.
        assertEquals("", released.getReportingServer());
        // The mapping row for the entity id must be gone after the unmap.
        assertTrue(DataAccess.get("VwENTITYMOMAPPING", new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), entityId, QueryConstants.EQUAL)).isEmpty());
    }

    /**
     * The SNMP status poll of an ESX host's virtual machines (VMwarePoller): a machine powered off
     * since the last poll raises its trouble alarm and its new state is stored; one that reports a
     * state other than powered on, powered off or suspended raises no alarm.
     */
    @Test
    void theVmStatusPollOfAnEsxHostAlarmsOnlyTheStatesItKnows() throws Exception {
        // The agent's base system values, to which each machine adds three values under its row
        // index: the index itself, its state string and its name.
        NavigableMap<OID, Variable> values = SnmpTestAgent.system("vmpolljob-esx");
        // Each row holds the index, the state the agent reports and the machine's name: one
        // poweredOff and one unknown state.
        String[][] vms = {{"1", "poweredOff", "vmpolljob-off"}, {"2", "unknown", "vmpolljob-other"}};
        for (String[] vm : vms) {
            values.put(new OID("1.3.6.1.4.1.6876.2.1.1.7." + vm[0]), new Integer32(Integer.parseInt(vm[0])));
            values.put(new OID("1.3.6.1.4.1.6876.2.1.1.6." + vm[0]), new OctetString(vm[1]));
            values.put(new OID("1.3.6.1.4.1.6876.2.1.1.2." + vm[0]), new OctetString(vm[2]));
        }
        // The agent is closed when the block ends, even on a failed assertion.
        try (SnmpTestAgent agent = new SnmpTestAgent(ESX_ADDRESS, values)) {
            String name = DiscoveryJobTest.discover(ESX_ADDRESS, new String[] {SnmpTestAgent.credential(agent.port)});
            assertNotNull(name);
            TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            OpManagerObject esx = (OpManagerObject) topo.getByName(name);
            // the host's machines as its discovery stored them, both powered on at the last poll
            long[] ids = new long[vms.length];
            DataObject dobj = new WritableDataObject();
            for (int i = 0; i < vms.length; i++) {
                // Row ids are the host's MoID times 10 plus the position: with MoID 52 they are
                // 520 and 521. They are distinct for up to ten machines, and clean removes them
                // through ESXID.
                ids[i] = esx.getMoID() * 10 + i;
                Row vm = new Row("VMACHINE");
                vm.set("ID", ids[i]);
                vm.set("ESXID", esx.getMoID());
                vm.set("VMID", Integer.valueOf(vms[i][0]));
                vm.set("VMNAME", vms[i][2]);
                // Both machines are stored as poweredOn, so the agent's states count as changes
                // since the last poll.
                vm.set("VMSTATE", "poweredOn");
                dobj.addRow(vm);
            }
            DataAccess.add(dobj);

            new VMwarePoller().test(esx, topo);

            AlertAPI alerts = (AlertAPI) NmsUtil.getAPI("AlertAPI");
            // The alarm's entity is the row id followed by _POLL.
            Alert off = alerts.getAlert(ids[0] + "_POLL");
            assertNotNull(off);
            assertEquals(OpManagerUtil.getInstance().getTroubleSeverity(), off.getSeverity());
            assertEquals("poweredOff", DataAccess.get("VMACHINE", new Criteria(new Column("VMACHINE", "ID"), ids[0], QueryConstants.EQUAL)).getFirstValue("VMACHINE", "VMSTATE"));
            // The machine in the unknown state must raise no alarm.
            assertNull(alerts.getAlert(ids[1] + "_POLL"));
        }
    }
}
